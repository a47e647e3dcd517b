/*
 * Runs microphone capture on a single worker thread, feeding 16 kHz mono PCM chunks either to a
 * keyword spotter for yes/no answers or to a visit decoder for spoken totals, and posts the
 * outcome to the main thread. The volatile generation counter is the shared state: each listen
 * call bumps it and hands its value to the queued task as a token, and stop and close bump it too.
 * A capture loop whose token is stale then exits, and callbacks already posted for it are dropped.
 * Both recognisers are created lazily on the worker and kept between captures.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Captures 16 kHz microphone audio on a worker thread and reports yes/no answers or visit totals. */
final class PracticeMicrophone implements AutoCloseable {
    /**
     * Callbacks arrive on the main thread through post, and only while the capture that produced
     * them is still the current generation.
     */
    interface Listener {
        void ready();
        void result(boolean yes);
        default void visit(int total) {}
        void failed();
    }

    private static final int RATE = 16_000;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PracticeKeywordSpotter model;
    private PracticeVisitDecoder visitDecoder;
    /**
     * Written by listen, listenVisits and stop, and read by the worker loop and by posted
     * callbacks; volatile so the worker sees a stop without other synchronisation.
     */
    private volatile long generation;

    PracticeMicrophone(Context context) { this.context = context.getApplicationContext(); }

    void listen(Listener listener) {
        // A newer listen makes this token stale, so a task still queued behind the current one
        // returns at its first check without opening the microphone.
        final long token = ++generation;
        worker.execute(() -> capture(token, listener, -1));
    }

    /**
     * Passing reds as visitReds (always -1 from listen) is what selects the visit path inside
     * capture: any value of zero or more decodes totals.
     */
    void listenVisits(int reds, Listener listener) {
        final long token = ++generation;
        worker.execute(() -> capture(token, listener, reds));
    }
    void stop() { ++generation; }

    /**
     * The token is checked again after the possibly slow model loading, so a stop during loading
     * skips opening the recorder.
     */
    private void capture(long token, Listener listener, int visitReds) {
        if (token != generation) return;
        int result = 0;
        int visit = -1;
        boolean failed = false;
        AudioRecord recorder = null;
        try {
            if (visitReds >= 0) {
                if (visitDecoder == null) visitDecoder = new PracticeVisitDecoder(context);
                if (token != generation) return;
                visitDecoder.begin();
            } else if (model == null) {
                try (InputStream asset = context.getAssets().open("practice/yes-no-kws.bin")) {
                    model = new PracticeKeywordSpotter(asset);
                }
            }
            if (token != generation) return;
            // The spotter is reused across captures, so its state from the previous session is
            // cleared before new audio arrives.
            if (visitReds < 0) model.reset();
            recorder = openRecorder();
            // Ready is posted only after openRecorder has confirmed the recorder is actually
            // recording.
            post(token, listener::ready);
            // 320 samples is 20 ms of audio at 16 kHz.
            short[] buffer = new short[320];
            long lastRead = android.os.SystemClock.elapsedRealtime();
            for (;;) {
                if (token != generation) return;
                // A non-blocking read lets the loop re-check the token about every 10 ms instead
                // of waiting inside read; zero means no samples yet.
                int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
                if (read < 0) throw new IOException("Microphone read failed");
                if (read == 0) {
                    // Five seconds without any samples is treated as a failed microphone rather
                    // than silence.
                    if (android.os.SystemClock.elapsedRealtime() - lastRead > 5_000L)
                        throw new IOException("Microphone stopped delivering audio");
                    Thread.sleep(10);
                    continue;
                }
                lastRead = android.os.SystemClock.elapsedRealtime();
                if (visitReds >= 0) {
                    // A non-negative return is a recognised total and ends the capture.
                    visit = visitDecoder.accept(buffer, read, visitReds);
                    if (visit >= 0) break;
                } else {
                    // Zero keeps listening; 1 is posted as yes and 2 as no, while any other
                    // non-zero value ends the capture without a callback.
                    result = model.accept(buffer, read);
                    if (result != 0) break;
                }
            }
        } catch (IOException | RuntimeException | LinkageError error) {
            failed = true;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit, including the early returns for a stale token, so the recorder
            // is never left open.
            release(recorder);
            if (visitReds >= 0 && visitDecoder != null) visitDecoder.end();
        }
        // A return inside the try skips these posts, so only captures that finished reading or
        // failed reach them.
        if (failed) post(token, listener::failed);
        else if (visit >= 0) {
            final int recognised = visit;
            post(token, () -> listener.visit(recognised));
        }
        else if (result == 1 || result == 2) {
            final boolean yes = result == 1;
            post(token, () -> listener.result(yes));
        }
    }

    /**
     * Tries VOICE_RECOGNITION first, then MIC. The buffer is at least 8,000 bytes, which is 4,000
     * 16-bit samples or 250 ms at 16 kHz.
     */
    private static AudioRecord openRecorder() throws IOException {
        int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IOException("16 kHz microphone unavailable");
        final int[] sources = {MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC};
        for (final int source : sources) {
            AudioRecord candidate = null;
            boolean ready = false;
            try {
                candidate = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 8_000));
                if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                    candidate.startRecording();
                    ready = candidate.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                }
                if (ready) return candidate;
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // Try the next audio source.
            } finally {
                // Every candidate that did not reach the recording state is released here; the
                // returned one is left to the caller.
                if (!ready) release(candidate);
            }
        }
        throw new IOException("Microphone unavailable");
    }

    private static void release(AudioRecord recorder) {
        if (recorder == null) return;
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                recorder.stop();
        } catch (RuntimeException ignored) {
            // Stopping failed; the recorder is still released below.
        } finally {
            // Release always happens, even when stop threw.
            recorder.release();
        }
    }

    private void post(long token, Runnable work) {
        // The token is compared when the runnable runs, not when it is posted, so a stop in
        // between suppresses the callback.
        main.post(() -> { if (token == generation) work.run(); });
    }

    @Override public void close() {
        // Bumping the generation ends any running loop at its next check. The decoder is closed on
        // the worker so that this happens after the capture that uses it has returned. After
        // shutdown, queued tasks still run, but the executor rejects any new listen.
        stop();
        worker.execute(() -> {
            if (visitDecoder != null) {
                visitDecoder.close();
                visitDecoder = null;
            }
        });
        worker.shutdown();
    }
}
