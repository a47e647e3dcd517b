/*
 * Plays counted warning trains and single cues as 16-bit mono PCM at 24 kHz, each through a
 * reusable static AudioTrack. Playback state is changed on one audio thread, except that cancel
 * pauses a terminal track directly. Entry points run under the object lock, raise a generation
 * counter and post work. Every posted task, marker, periodic check and timeout compares its
 * captured generation and play id with the current ones, so a newer call retires older work.
 * Completion callbacks go to the main thread, and while no timed frame is active, tracks not in
 * use are released.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Plays the match cues through AudioTracks on the media stream from a dedicated audio thread. */
final class TimedCueSound {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Handler audio;
    private final short[][] sounds = new short[TimedCuePcm.Sound.values().length][];
    private final AudioTrack[] prepared = new AudioTrack[TimedCuePcm.Sound.values().length];
    private final short[][] warningPcm = new short[5][];
    private final short[][] expiryPcm = new short[5][];
    /**
     * Raised by each cancel, scheduleWarnings and play call; work that captured an older value
     * does nothing.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Generation whose playback is terminal, which cancelTransient leaves running; -1 when there
     * is none.
     */
    private final AtomicLong terminalOwner = new AtomicLong(-1);
    private AudioTrack track;
    /**
     * Written on the audio thread but read by cancel on the caller's thread, so a terminal sound
     * can be paused without waiting for the audio queue.
     */
    private volatile AudioTrack terminalTrack;
    private int activeFrames;
    private TimedExpiryCue activeExpiry;
    /**
     * Frame position within the current train at or past which stopPlayback marks its expiry cue
     * started.
     */
    private int expiryOffset;
    private volatile boolean timedFrameActive;
    private AudioTrack preparedTrain;
    private int preparedCount;
    private boolean preparedWithExpiry;
    private Runnable warning;
    /**
     * Play id, raised by every playOutput and stopPlayback so that callbacks of an earlier play
     * are ignored.
     */
    private long playback;
    private Runnable timeout;
    private Runnable expiryCompleted;
    private BooleanSupplier expiryCurrent;
    TimedCueSound(Context context) {
        this.context = context.getApplicationContext();
        for (TimedCuePcm.Sound sound : TimedCuePcm.Sound.values()) {
            sounds[sound.ordinal()] = TimedCuePcm.render(sound);
        }
        HandlerThread thread = new HandlerThread("match-cue-audio",
                android.os.Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        audio = new Handler(thread.getLooper());
        // Posted first on the audio looper, so the bundled expiry PCM replaces the rendered one
        // before any task can prepare a track from it.
        audio.post(this::loadExpiry);
    }

    synchronized void setTimedFrameActive(boolean active) {
        if (timedFrameActive == active) return;
        timedFrameActive = active;
        // Deactivation frees idle tracks; activation pre-builds both expiry tracks so a later play
        // reuses them.
        audio.post(() -> {
            if (!timedFrameActive) {
                releaseIdleTracks(null);
                return;
            }
            prepare(TimedCuePcm.Sound.SHOT_EXPIRED);
            prepare(TimedCuePcm.Sound.FRAME_EXPIRED);
        });
    }

    private void loadExpiry() {
        byte[] bytes;
        try (var in = context.getAssets().open("audio/shot-expired133.pcm")) {
            bytes = new byte[20832];
            int length = 0;
            while (length < bytes.length) {
                int read = in.read(bytes, length, bytes.length - length);
                if (read <= 0) break;
                length += read;
            }
            // Exactly 20832 bytes are required, which is 10416 little-endian 16-bit samples or 434
            // ms at 24 kHz. On a short, long or unreadable asset, the rendered sound stays in
            // place.
            if (length != bytes.length || in.read() != -1) throw new IOException("Invalid expiry PCM length");
        } catch (IOException e) {
            Log.e("TimedCueSound", "Bundled expiry sound unavailable", e);
            return;
        }
        short[] pcm = new short[bytes.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // The low byte is masked to avoid sign extension, while the high byte's sign becomes
            // the sample's sign.
            pcm[i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8));
        }
        sounds[TimedCuePcm.Sound.SHOT_EXPIRED.ordinal()] = pcm;
        sounds[TimedCuePcm.Sound.FRAME_EXPIRED.ordinal()] = pcm;
    }

    synchronized void cancelTransient() {
        // A terminal cue owned by the current generation survives; anything else is cancelled.
        if (terminalOwner.get() != generation.get()) cancel();
    }

    synchronized void cancel() {
        final long cancelId = generation.incrementAndGet();
        terminalOwner.set(-1);
        AudioTrack snapshot = terminalTrack;
        // Pausing here silences a terminal sound at once, before the posted stop gets to run.
        if (snapshot != null) try { snapshot.pause(); } catch (RuntimeException ignored) {}
        // If a newer call has taken over, its own task already stops playback.
        audio.post(() -> { if (generation.get() == cancelId) stop(); });
    }

    synchronized void scheduleWarnings(TimedCueSchedule schedule, BooleanSupplier current) {
        scheduleWarnings(schedule, current, null);
    }

    synchronized void scheduleWarnings(TimedCueSchedule schedule, BooleanSupplier current,
            TimedExpiryCue expiry) {
        final long owner = generation.incrementAndGet();
        terminalOwner.set(-1);
        audio.post(() -> {
            if (generation.get() != owner) return;
            stop();
            if (!timedFrameActive || !current.getAsBoolean()) return;
            warning = new Runnable() {
                @Override public void run() {
                    // Each run re-checks the frame, the generation and the caller, so a stale
                    // chain ends by not reposting.
                    if (!timedFrameActive || generation.get() != owner || !current.getAsBoolean()) return;
                    long deadline = schedule.nextDeadlineMillis();
                    if (deadline < 0) return;
                    long now = SystemClock.elapsedRealtime();
                    TimedCueSchedule.Train train = schedule.dueTrain(now);
                    if (train != null) {
                        boolean terminal = expiry != null && train.endsAtShotExpiry();
                        // Each warning is 24000 frames, one second. For example, a five-warning
                        // train with the bundled expiry sound totals 10416 + 120000 frames, about
                        // 5.43 s.
                        int warningFrames = train.count * 24000;
                        AudioTrack output = prepareTrain(train.count, terminal);
                        int expiryOffset = terminal
                                ? sounds[TimedCuePcm.Sound.SHOT_EXPIRED.ordinal()].length
                                : 0;
                        int totalFrames = expiryOffset + warningFrames;
                        // The train is refused if it would start more than MAX_LATENESS_MILLIS
                        // late. A muted stream counts as played, so the schedule still advances.
                        if (playOutput(output, totalFrames, owner, null, current,
                                train.deadlineMillis + TimedCueSchedule.MAX_LATENESS_MILLIS,
                                () -> discardTrain(), terminal ? expiry : null, warningFrames)) {
                            // The followers are consumed only after a successful start. On failure
                            // they stay queued and the code below waits for the next deadline.
                            schedule.started(train);
                            return;
                        }
                    }
                    deadline = schedule.nextDeadlineMillis();
                    if (deadline < 0 || !timedFrameActive || generation.get() != owner
                            || !current.getAsBoolean()) return;
                    // Builds the train for all remaining warnings ahead of time, so an on-time run
                    // finds it cached under the same count and expiry flag.
                    prepareTrain(schedule.remainingWarnings(),
                            expiry != null && schedule.includesShotExpiry());
                    audio.postDelayed(this, Math.max(0, deadline - SystemClock.elapsedRealtime()));
                }
            };
            // With no warnings at all, any leftover train track is released.
            if (schedule.nextDeadlineMillis() >= 0) warning.run(); else discardTrain();
        });
    }

    void play(TimedCuePcm.Sound sound, boolean terminal, Runnable ended) {
        play(sound, terminal, ended, () -> true);
    }

    synchronized void play(TimedCuePcm.Sound sound, boolean terminal, Runnable ended, BooleanSupplier current) {
        final long owner = generation.incrementAndGet();
        // Marking a terminal cue keeps cancelTransient from cutting it.
        terminalOwner.set(terminal ? owner : -1);
        audio.post(() -> {
            if (generation.get() != owner) return;
            stop();
            if (!current.getAsBoolean()) return;
            // Long.MAX_VALUE disables the lateness cutoff for single cues.
            playPrepared(sound, owner, ended, current, Long.MAX_VALUE);
        });
    }

    synchronized void finishExpiry(TimedExpiryCue expiry, Runnable ended, BooleanSupplier current) {
        audio.post(() -> {
            if (!current.getAsBoolean()) return;
            // The expiry is not playing in the current train. If its sound already began, only
            // completion is reported; otherwise it is played alone as a terminal cue.
            if (activeExpiry != expiry || track == null) {
                if (expiry.started()) main.post(() -> { if (current.getAsBoolean()) ended.run(); });
                else play(TimedCuePcm.Sound.SHOT_EXPIRED, true, ended, current);
                return;
            }
            // From here on, finish posts the expiry completion instead of the train's own
            // callback, and cancelTransient spares this playback.
            terminalOwner.set(generation.get());
            expiryCompleted = ended;
            expiryCurrent = current;
            try {
                // Covers a train whose head has already reached its end before the marker callback
                // ran.
                if (track.getPlaybackHeadPosition() >= activeFrames) finish(generation.get(), playback, null, current);
            } catch (RuntimeException failed) {
                stopPlayback();
                // stopPlayback has cleared track, so the retry takes the branch above and either
                // reports completion or replays the expiry.
                finishExpiry(expiry, ended, current);
            }
        });
    }

    private AudioTrack prepare(TimedCuePcm.Sound sound) {
        int index = sound.ordinal();
        // Each sound's track is built once and reused until it is discarded.
        if (prepared[index] == null) prepared[index] = preparePcm(sounds[index]);
        return prepared[index];
    }

    private AudioTrack prepareTrain(int count, boolean withExpiry) {
        // Reuse requires the same count and expiry flag; any other request releases the cached
        // train first.
        if (preparedTrain != null && count == preparedCount && withExpiry == preparedWithExpiry) return preparedTrain;
        discardTrain();
        // count must be 1 to 5; the rendered PCM stays cached per count and flag for the object's
        // lifetime.
        int index = count - 1;
        short[][] store = withExpiry ? expiryPcm : warningPcm;
        if (store[index] == null) store[index] = withExpiry
                ? TimedCuePcm.renderWarningsWithExpiry(count,
                sounds[TimedCuePcm.Sound.SHOT_EXPIRED.ordinal()])
                : TimedCuePcm.renderWarnings(count);
        preparedCount = count;
        preparedWithExpiry = withExpiry;
        preparedTrain = preparePcm(store[index]);
        return preparedTrain;
    }

    private AudioTrack preparePcm(short[] pcm) {
        AudioTrack output = null;
        try {
            output = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(24000)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length * 2)
                    .build();
            // Static mode needs the whole PCM written before play. Any shortfall or bad state
            // becomes a null return through the catch below.
            if (output.getState() == AudioTrack.STATE_UNINITIALIZED
                    || output.write(pcm, 0, pcm.length) != pcm.length
                    || output.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("Cue PCM unavailable");
            }
            // A loop count of 0 means the buffer plays once.
            output.setLoopPoints(0, pcm.length, 0);
            output.setVolume(0.85f);
            return output;
        } catch (RuntimeException failed) {
            if (output != null) try { output.release(); } catch (RuntimeException ignored) {}
            return null;
        }
    }

    private void playPrepared(TimedCuePcm.Sound sound, long owner, Runnable ended,
            BooleanSupplier current, long deadline) {
        playOutput(prepare(sound), sounds[sound.ordinal()].length, owner, ended, current,
                deadline, () -> discard(sound));
    }

    private void playOutput(AudioTrack output, int frames, long owner, Runnable ended,
            BooleanSupplier current, long deadline, Runnable failed) {
        playOutput(output, frames, owner, ended, current, deadline, failed, null, 0);
    }

    private boolean playOutput(AudioTrack output, int frames, long owner, Runnable ended,
            BooleanSupplier current, long deadline, Runnable failed, TimedExpiryCue expiry,
            int activeOffset) {
        // Passing output keeps the track that is about to play from being released when no frame
        // is active.
        stopPlayback(output);
        long playId = ++playback;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A silent music stream skips playback but still finishes and reports success, so callers
        // treat the cue as done.
        if (audioManager == null || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            finish(owner, playId, ended, current);
            return true;
        }
        // A track that could not be built finishes without sound and reports failure.
        if (output == null) {
            finish(owner, playId, ended, current);
            return false;
        }
        boolean playing = false;
        try {
            try {
                // Rewinding lets a reused static track play again. The marker at frames triggers
                // finish, and the 1200-frame period, 50 ms, polls for cancellation.
                output.setPlaybackHeadPosition(0);
                output.setNotificationMarkerPosition(frames);
                output.setPositionNotificationPeriod(1200);
                output.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override public void onMarkerReached(AudioTrack finished) {
                        // Only the track still playing may finish, and finish itself also checks
                        // owner and play id.
                        if (track == output) finish(owner, playId, ended, current);
                    }

                    @Override public void onPeriodicNotification(AudioTrack active) {
                        // Once finishExpiry registers a completion, that caller's check decides
                        // whether playback continues.
                        BooleanSupplier token = activeExpiry != null && expiryCurrent != null
                                ? expiryCurrent : current;
                        if (playback == playId && track == output
                                && (generation.get() != owner || !token.getAsBoolean()))
                            stopPlayback();
                    }
                }, audio);
                // Checking the generation and starting under the lock keeps cancel from slipping
                // between the two. cancel either sees the new terminalTrack and pauses it, or
                // raises the generation first.
                synchronized (this) {
                    if (generation.get() != owner || !current.getAsBoolean()
                            || SystemClock.elapsedRealtime() > deadline) return false;
                    track = output;
                    activeExpiry = expiry;
                    expiryOffset = activeOffset;
                    activeFrames = frames;
                    terminalTrack = expiry == null ? null : output;
                    output.play();
                }
                playing = true;
                long startedAt = SystemClock.elapsedRealtime();
                // Backstop for a missing marker, first checked 25 ms after the nominal end and
                // then every 25 ms, giving up 5 s late. For example, 120000 frames is 5000 ms, so
                // failure comes at 10000 ms.
                timeout = new Runnable() {
                    @Override public void run() {
                        if (generation.get() != owner || playback != playId || track != output) return;
                        try {
                            if (output.getPlaybackHeadPosition() >= frames) {
                                finish(owner, playId, ended, current);
                                return;
                            }
                            long timeoutMillis = frames * 1000L / 24000L + 5000;
                            if (SystemClock.elapsedRealtime() - startedAt >= timeoutMillis) {
                                failed.run();
                                finish(owner, playId, ended, current);
                                return;
                            }
                            audio.postDelayed(this, 25);
                        } catch (RuntimeException reset) {
                            failed.run();
                            finish(owner, playId, ended, current);
                        }
                    }
                };
                audio.postDelayed(timeout, frames * 1000L / 24000L + 25);
                return true;
            } catch (RuntimeException failure) {
                failed.run();
                finish(owner, playId, ended, current);
                // True only if play() had already been called, since the sound may then be
                // audible.
                return playing;
            }
        } finally {
            // Keeps the playing track but frees the rest once the frame is inactive.
            if (!timedFrameActive) releaseIdleTracks(null);
        }
    }

    private void finish(long owner, long playId, Runnable ended, BooleanSupplier current) {
        // A stale owner or play id means a newer call took over, so nothing is reported.
        if (generation.get() != owner || playback != playId) return;
        // Both are read before stopPlayback clears them.
        Runnable expiry = expiryCompleted;
        BooleanSupplier expiryToken = expiryCurrent;
        stopPlayback();
        // Clears terminal ownership only if this play still holds it.
        terminalOwner.compareAndSet(owner, -1);
        if (expiry != null) main.post(() -> {
            if (generation.get() == owner && expiryToken.getAsBoolean()) expiry.run();
        });
        else if (ended != null) main.post(() -> { if (generation.get() == owner && current.getAsBoolean()) ended.run(); });
    }

    private void stop() { if (warning != null) { audio.removeCallbacks(warning); warning = null; } stopPlayback(); }

    private void stopPlayback() { stopPlayback(null); }

    private void stopPlayback(AudioTrack nextPrepared) {
        // Invalidates the marker, periodic and timeout callbacks of the play being stopped.
        playback++;
        if (timeout != null) { audio.removeCallbacks(timeout); timeout = null; }
        if (track != null) {
            try {
                track.pause();
                // Pausing first freezes the head, so the check sees where playback actually
                // stopped.
                if (activeExpiry != null && track.getPlaybackHeadPosition() >= expiryOffset) {
                    activeExpiry.markStarted();
                }
                track.stop();
            }
            catch (RuntimeException ignored) {}
            track = null;
        }
        terminalTrack = null;
        activeExpiry = null;
        expiryCompleted = null;
        expiryCurrent = null;
        if (!timedFrameActive) releaseIdleTracks(nextPrepared);
    }

    private void releaseIdleTracks(AudioTrack retained) {
        for (TimedCuePcm.Sound sound : TimedCuePcm.Sound.values()) {
            AudioTrack candidate = prepared[sound.ordinal()];
            // The playing track and the retained one survive; every other prepared track is
            // released.
            if (candidate != track && candidate != retained) discard(sound);
        }
        if (preparedTrain != track && preparedTrain != retained) discardTrain();
    }

    private void discard(TimedCuePcm.Sound sound) {
        AudioTrack old = prepared[sound.ordinal()];
        prepared[sound.ordinal()] = null;
        if (old != null) try { old.release(); } catch (RuntimeException ignored) {}
    }

    private void discardTrain() {
        AudioTrack old = preparedTrain;
        preparedTrain = null;
        if (old != null) try { old.release(); } catch (RuntimeException ignored) {}
    }
}
