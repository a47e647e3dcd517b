/*
 * Speaks the last seconds of a countdown from one static AudioTrack that holds ten one-second word
 * slots. Every track and plan change runs on a dedicated audio-priority HandlerThread. Callers
 * only bump the generation counter, so a request superseded before it runs does nothing. prepare
 * loads the samples and schedule stores a plan and an activity check. arm then posts a wake for
 * the next number's deadline, which seeks to that word and plays on to the end. release stops
 * everything and quits the thread.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Plays a prebuilt PCM countdown on a dedicated audio thread. */
final class TimedVoiceCountdown {
    private final Context context;
    /**
     * Receives a check that stays true while this countdown is playing, so the caller can hold the
     * audio output for it.
     */
    private final Consumer<BooleanSupplier> reserve;
    private final HandlerThread thread;
    private final Handler audio;
    /**
     * Bumped by every schedule, cancel and release on the caller's thread; a posted task whose
     * value is no longer current returns early.
     */
    private final AtomicLong generation = new AtomicLong();
    private AudioTrack track;
    private BooleanSupplier current;
    private TimedVoicePcm.Plan plan;
    private Runnable wake;
    /**
     * Generation whose plan is loaded; valid() requires it to still be current.
     */
    private long owner;
    private boolean playing;

    TimedVoiceCountdown(Context context, Consumer<BooleanSupplier> reserve) {
        this.context = context.getApplicationContext();
        this.reserve = reserve;
        thread = new HandlerThread("countdown-pcm", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        audio = new Handler(thread.getLooper());
    }

    void prepare(short[] samples) {
        // Copied before posting, so later changes to the caller's array do not reach the track.
        short[] prepared = samples.clone();
        // Stop and release any older track before replacing it.
        audio.post(() -> {
            stop();
            if (track != null) {
                track.release();
                track = null;
            }
            try {
                AudioTrack created = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(TimedVoicePcm.RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(prepared.length * 2).build();
                // Any failure to initialise or to write every sample releases the new track and
                // leaves none loaded.
                if (created.getState() == AudioTrack.STATE_UNINITIALIZED
                        || created.write(prepared, 0, prepared.length) != prepared.length
                        || created.getState() != AudioTrack.STATE_INITIALIZED) {
                    created.release();
                    return;
                }
                track = created;
                // Re-arms an existing plan against the new track.
                arm();
            } catch (RuntimeException e) {
                Log.e("TimedVoiceCountdown", "Countdown output unavailable", e);
            }
        });
    }

    void schedule(long startedAt, long remainingMillis, BooleanSupplier active) {
        long requested = generation.incrementAndGet();
        TimedVoicePcm.Plan next = new TimedVoicePcm.Plan(startedAt, remainingMillis);
        audio.post(() -> {
            if (generation.get() != requested) return;
            stop();
            owner = requested;
            plan = next;
            current = active;
            arm();
        });
    }

    void cancel() {
        long requested = generation.incrementAndGet();
        audio.post(() -> {
            if (generation.get() != requested) return;
            stop();
            plan = null;
            current = null;
        });
    }

    void release() {
        generation.incrementAndGet();
        audio.post(() -> {
            stop();
            plan = null;
            current = null;
            if (track != null) {
                track.release();
                track = null;
            }
            thread.quitSafely();
        });
    }

    private boolean valid() {
        return owner == generation.get() && current != null && current.getAsBoolean();
    }

    private void arm() {
        if (track == null || plan == null || !valid()) return;
        long expected = owner;
        int number = plan.numberAt(SystemClock.elapsedRealtime());
        // Zero means nothing is left to say.
        if (number <= 0) return;
        wake = () -> {
            if (expected != owner || !valid()) return;
            long now = SystemClock.elapsedRealtime();
            int due = plan.numberAt(now);
            if (due <= 0) return;
            long start = plan.deadline(due);
            // When woken early, the task reposts itself for the exact deadline.
            if (now < start) {
                audio.postDelayed(wake, start - now);
                return;
            }
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Skip playback while media volume is off or muted.
            if (audioManager == null || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                    || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) return;
            try {
                // Word n sits in slot 10 - n, so three seeks to 7 × 24,000 = 168,000 frames and
                // plays three, two and one to the end.
                track.setPlaybackHeadPosition((10 - due) * TimedVoicePcm.RATE);
                // Checks validity every 1,200 frames (50 ms) and stops once the schedule is
                // cancelled or inactive.
                track.setPositionNotificationPeriod(TimedVoicePcm.RATE / 20);
                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override public void onMarkerReached(AudioTrack marker) {}
                    @Override public void onPeriodicNotification(AudioTrack progress) {
                        if (!valid()) stop();
                    }
                }, audio);
                if (!valid()) return;
                reserve.accept(() -> expected == generation.get() && valid()
                        && SystemClock.elapsedRealtime() < plan.endMillis);
                track.play();
                playing = true;
                // Stops playback 500 ms after the countdown ends, unless a newer schedule has
                // taken over.
                audio.postDelayed(() -> {
                    if (expected == owner) stop();
                }, Math.max(0L, plan.endMillis - now) + 500L);
            } catch (RuntimeException e) {
                stop();
            }
        };
        audio.postDelayed(wake, Math.max(0L, plan.deadline(number) - SystemClock.elapsedRealtime()));
    }

    private void stop() {
        if (wake != null) {
            audio.removeCallbacks(wake);
            wake = null;
        }
        // Only a playing track is paused and stopped; errors are ignored so the state still
        // resets.
        if (track != null && playing) {
            try {
                track.pause();
                track.stop();
            } catch (RuntimeException ignored) {}
        }
        playing = false;
    }
}
