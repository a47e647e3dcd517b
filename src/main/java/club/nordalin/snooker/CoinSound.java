/*
 * Plays two short bundled coin clips, a flick and a catch, each through a new low-latency static
 * AudioTrack. The decoded clips are held once per process in a cache guarded by a lock, and
 * `preload` can fill that cache early on a daemon thread. Each instance owns at most one track at
 * a time, and `play` always closes the previous one first. A track is freed when its end marker
 * fires, or by a delayed fallback runnable on the main-thread handler, or by `close`.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class CoinSound {
    private static final int RATE = 44_100;
    private static final Object sampleLock = new Object();
    /**
     * Volatile so that `samples` can read it without the lock; it is only ever written inside
     * `sampleLock`.
     */
    private static volatile Samples cached;
    /**
     * Guarded by `sampleLock`; it stops a second preload thread from starting while one is still
     * decoding.
     */
    private static boolean loading;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Interleaved left/right 16-bit samples, so a valid array has an even length; an empty array
     * means loading failed.
     */
    private final short[] flick, catchSound;
    private AudioTrack track;
    private Runnable release;

    CoinSound(Context context) {
        this.context = context.getApplicationContext();
        // Decoding runs while `sampleLock` is held, so if a preload is still running this blocks
        // the calling thread until it finishes.
        Samples samples = samples(this.context);
        flick = samples.flick;
        catchSound = samples.catchSound;
    }

    /** Decodes the bundled samples on a background daemon thread. */
    static void preload(Context context) {
        // A cheap check without the lock; the locked check below covers races.
        if (cached != null) return;
        Context app = context.getApplicationContext();
        synchronized (sampleLock) {
            if (cached != null || loading) return;
            loading = true;
        }
        Thread loader = new Thread(() -> {
            try {
                samples(app);
            } finally {
                // Cleared in `finally` so a later `preload` can retry if decoding throws and
                // `cached` stays null.
                synchronized (sampleLock) { loading = false; }
            }
        }, "coin-sound-preload");
        loader.setDaemon(true);
        loader.start();
    }

    private static Samples samples(Context context) {
        // Reads the volatile field once into a local, so the fast path returns without locking.
        Samples cached = CoinSound.cached;
        if (cached != null) return cached;
        synchronized (sampleLock) {
            // Creating the cache inside the lock makes concurrent callers wait and reuse one
            // decode rather than run two.
            if (CoinSound.cached == null) CoinSound.cached = new Samples(context);
            return CoinSound.cached;
        }
    }

    void launch() { play(flick, 0.92f); }
    void landing() { play(catchSound, 0.88f); }

    /** Cancels the pending release and frees the current track; the shared sample cache is kept. */
    void close() {
        // Removing the pending fallback stops it from firing later against a track created by a
        // newer `play`.
        if (release != null) {
            handler.removeCallbacks(release);
            release = null;
        }
        releaseTrack();
    }

    private void play(short[] source, float level) {
        // Only one clip plays at a time, so starting a new clip stops and frees whatever is still
        // playing.
        close();
        // Rejects failed loads and partial stereo frames; for example, 88,200 shorts make 44,100
        // frames, which is one second at `RATE`.
        if (source.length < 2 || source.length % 2 != 0) return;
        int frames = source.length / 2;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A muted or zero-volume music stream means nothing is played and no track is created.
        if (audio == null || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || audio.isStreamMute(AudioManager.STREAM_MUSIC)) return;
        try {
            // The buffer size is `source.length * 2` bytes because each short takes two bytes, so
            // the whole clip fits in one static buffer.
            AudioTrack current = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(source.length * 2)
                    .build();
            // Stored before the checks so that `close()` can free a track that fails to
            // initialize.
            track = current;
            if (current.getState() == AudioTrack.STATE_UNINITIALIZED) {
                close();
                return;
            }
            // In static mode the whole clip must be written before `play`; a short write or a
            // state change abandons the track.
            if (current.write(source, 0, source.length) != source.length || current.getState() != AudioTrack.STATE_INITIALIZED) {
                close();
                return;
            }
            current.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override public void onMarkerReached(AudioTrack completed) {
                    // The identity check ignores a marker from a track that a later `play` has
                    // already replaced.
                    if (track == completed) close();
                }
                @Override public void onPeriodicNotification(AudioTrack completed) {}
            }, handler);
            // The marker sits on the last frame, so it fires when playback ends.
            current.setNotificationMarkerPosition(frames);
            current.setVolume(level);
            current.play();
            release = () -> { if (track == current) close(); };
            // A fallback in case the marker never arrives: clip length plus 1.5 s, so 44,100
            // frames gives 1,000 + 1,500 = 2,500 ms.
            handler.postDelayed(release, frames * 1_000L / RATE + 1_500L);
        } catch (RuntimeException error) {
            close();
        }
    }

    private void releaseTrack() {
        if (track != null) {
            // Guarded separately so that `release` still runs even if `stop` throws on a track
            // that is not playing.
            try { track.stop(); } catch (RuntimeException ignored) {}
            try { track.release(); } catch (RuntimeException ignored) {}
            track = null;
        }
    }

    /** Reads a raw little-endian 16-bit stereo PCM asset. */
    private static short[] load(Context context, String name) {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
                // Assets larger than 200,000 bytes give an empty array, which `play` then ignores.
                if (output.size() + count > 200_000) return new short[0];
                output.write(chunk, 0, count);
            }
            byte[] data = output.toByteArray();
            // Only whole 4-byte stereo frames are accepted.
            if (data.length < 4 || data.length % 4 != 0) return new short[0];
            short[] flat = new short[data.length / 2];
            for (int index = 0; index < flat.length; index++) {
                // Little-endian: the low byte is masked to unsigned, and the high byte keeps its
                // sign when shifted.
                flat[index] = (short) (data[index * 2] & 0xff | data[index * 2 + 1] << 8);
            }
            // Skip near-silent leading frames, keeping a short lead-in before the first audible one.
            int first = 0;
            // A frame counts as silent when both channels are below 128 in magnitude; the index
            // steps one stereo frame at a time.
            while (first + 1 < flat.length && Math.max(Math.abs((int) flat[first]), Math.abs((int) flat[first + 1])) < 128) {
                first += 2;
            }
            // 176 shorts are 88 stereo frames, about 2 ms at 44.1 kHz, kept before the first
            // audible frame.
            int start = Math.max(0, first - 176);
            // If every frame is silent, `first` ends equal to `flat.length`, and the untrimmed
            // array is returned.
            return start > 0 && first < flat.length ? Arrays.copyOfRange(flat, start, flat.length) : flat;
        } catch (IOException ignored) {
            return new short[0];
        }
    }

    /** Process-wide decoded samples shared by all instances. */
    private static final class Samples {
        final short[] flick, catchSound;
        Samples(Context context) {
            flick = load(context, "audio/coin-flick.pcm");
            catchSound = load(context, "audio/coin-catch.pcm");
        }
    }
}
