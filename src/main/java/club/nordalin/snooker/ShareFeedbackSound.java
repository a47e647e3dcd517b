/*
 * Plays a short share sound through a process-wide SoundPool limited to one stream. The sample
 * loads asynchronously; a play request made before the load finishes waits up to 350 ms and is
 * honoured from the load callback. isPlaying reports whether the last started sound should still
 * be audible, based on the sample's length read from the asset.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

final class ShareFeedbackSound {
  private static ShareFeedbackSound instance;

  static synchronized ShareFeedbackSound get(Context context) {
    // Holds the application context, so the singleton does not keep an activity alive.
    if (instance == null) instance = new ShareFeedbackSound(context.getApplicationContext());
    return instance;
  }

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SoundPool pool;
  private int sample;
  private boolean loaded;
  private boolean pending;
  private long pendingUntil;
  private long duration;
  private long until;

  private ShareFeedbackSound(Context context) {
    this.context = context;
    pool = new SoundPool.Builder().setMaxStreams(1)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    pool.setOnLoadCompleteListener((ignored, id, status) -> handler.post(() -> {
      // Load results are ignored for any other id, and sample stays 0 when the asset could not be
      // opened.
      if (id != sample) return;
      loaded = status == 0;
      // A play request waiting for the load is honoured only within its window.
      if (pending && loaded && SystemClock.elapsedRealtime() <= pendingUntil) start();
      pending = false;
    }));
    try (AssetFileDescriptor descriptor = context.getAssets().openFd("interface/share.wav");
         InputStream input = context.getAssets().open("interface/share.wav")) {
      // Read through a separate stream of the same asset; it is used only to compute until.
      duration = InterfaceSoundDuration.read(input);
      sample = pool.load(descriptor, 1);
    } catch (IOException ignored) {
      // A zero sample makes play a no-op apart from running its action.
      sample = 0;
    }
  }

  boolean isPlaying() {
    return SystemClock.elapsedRealtime() < until;
  }

  void play(Runnable action) {
    // The action always runs first, whether or not the sound plays.
    if (action != null) action.run();
    // Repeat taps are dropped while the sound is playing or a load-wait is pending.
    if (!allowed() || sample == 0 || isPlaying() || pending) return;
    if (loaded) start();
    else {
      pending = true;
      pendingUntil = SystemClock.elapsedRealtime() + 350;
      // Clearing one millisecond after the window closes lets later taps queue again if the load
      // never completes.
      handler.postDelayed(() -> pending = false, 351);
    }
  }

  private boolean allowed() {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Requires the app setting plus an unmuted music stream with volume above zero.
    return InterfaceSounds.enabled(context) && audio != null
        && !audio.isStreamMute(AudioManager.STREAM_MUSIC) && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
  }

  private void start() {
    // Checked again because start can run later from the load callback, after settings or volume
    // may have changed.
    if (!allowed()) return;
    long now = SystemClock.elapsedRealtime();
    // play returns 0 on failure, so until advances only on success. For example, duration 400 sets
    // until to now + 500.
    if (pool.play(sample, 0.65f, 0.65f, 2, 0, 1) != 0) until = now + duration + 100;
  }
}
