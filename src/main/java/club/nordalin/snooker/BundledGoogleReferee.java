/*
 * Plays referee announcements through an on-device text-to-speech composer and writes the result
 * as 24 kHz mono 16-bit PCM to an AudioTrack, all on one daemon worker thread. Each caller passes
 * an owner token; submitting new speech, cancel and release advance that owner's epoch, so older
 * requests turn stale and stop at their next check. Jobs normally run in queue order, but
 * milestone timed speech is pushed to the head of the queue and interrupts ordinary speech, and a
 * reserved countdown window interrupts any active request that has parts. Before the first
 * synthesis the voice archive is checked against a manifest, unpacked into no-backup storage and
 * loaded into the native composer. Each request reports to its caller at most once, on the main
 * thread, through its completion or error callback, with a watchdog bounding how long a job may
 * run.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.google.android.apps.speech.tts.googletts.local.greco3.AndroidComposerImpl;
import com.google.android.apps.speech.tts.googletts.util.SsmlHandler;
import com.google.android.apps.speech.tts.googletts.util.SsmlToLucidParserResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundledGoogleReferee {
    private static final String ASSET = "voice/google-gb/en-gb-x-multi-r57.zvoice";
    private static final String MANIFEST = "voice/google-gb/resources.json";
    private static final String DIRECTORY = "referee-google-gb-r57-20240319";
    private static final String MODEL_SHA =
            "39fca660b3b765cc76a1f7e345367244abad8f89ae3ee55b823fa249533a9661";
    /**
     * Upper bound on synthesised PCM for one request, counting inserted pauses: 1,440,000 /
     * (24,000 samples per second × 2 bytes) = 30 seconds of audio.
     */
    private static final long MAX_PCM_BYTES = 1_440_000L;
    /**
     * Delay, in milliseconds, after which the watchdog ends a request with a timeout error.
     */
    private static final long JOB_TIMEOUT = 40_000L;
    /**
     * Size passed to the composer and the largest chunk used when writing silence.
     */
    private static final int BUFFER_BYTES = 4_096;
    /**
     * Bytes per mono 16-bit sample; with RATE this turns milliseconds into byte counts.
     */
    private static final int CHANNEL_BYTES = 2;
    private static final int RATE = 24_000;
    private static BundledGoogleReferee instance;
    /**
     * One announcement segment, with silence inserted after it when another part follows; text is
     * the plain form of the speech and is what length limits and blank checks use.
     */
    public static final class Part {
        final SpeechText speech;
        public final String text;
        public final int pauseAfterMillis;
        public Part(String text, int pauseAfterMillis) {
            this(SpeechText.plain(text), pauseAfterMillis);
        }
        Part(SpeechText speech, int pauseAfterMillis) {
            // Pauses are limited to 0 to 5,000 ms, which bounds the silence one part can add to
            // 5,000 × 24,000 × 2 / 1,000 = 240,000 bytes.
            if (pauseAfterMillis < 0 || pauseAfterMillis > 5_000) {
                throw new IllegalArgumentException("Invalid speech pause");
            }
            if (speech == null) {
                throw new IllegalArgumentException("Speech text required");
            }
            this.speech = speech;
            this.text = speech.plainText();
            this.pauseAfterMillis = pauseAfterMillis;
        }
    }

    private final Context context;
    /**
     * Callbacks and the watchdog are posted here so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards owners, active and the order of the job queue; when both locks are needed, audioGate
     * is taken first, because stopStaleAudioFor holds audioGate while current takes gate.
     */
    private final Object gate = new Object();
    /**
     * Guards track and trackOwner, which the worker sets and other threads read to stop playback.
     */
    private final Object audioGate = new Object();
    /**
     * Keyed by identity, so two owner tokens that are equal but distinct objects keep separate
     * epochs.
     */
    private final IdentityHashMap<Object, Owner> owners = new IdentityHashMap<>();
    /**
     * Joined countdown PCM per profile; read and written only by jobs on the single worker thread.
     */
    private final HashMap<String, short[]> countdownPcm = new HashMap<>();
    /**
     * The executor's own work queue, kept as a deque so milestone jobs can be inserted at the
     * front and polled out of order.
     */
    private final LinkedBlockingDeque<Runnable> jobs = new LinkedBlockingDeque<>();
    /**
     * One core and one maximum thread, so jobs never overlap and the composer is used by one
     * thread at a time; the thread is a daemon so it does not keep the process alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, jobs, (Runnable task) -> {
                Thread thread = new Thread(task, "bundled-referee");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * The request currently running on the worker, or null; read under gate by the preemption
     * paths.
     */
    private Request active;
    /**
     * The track being written and the request that owns it; both change only under audioGate.
     */
    private AudioTrack track;
    private Request trackOwner;
    /**
     * modelDirectory, libraryLoaded and composer are touched only from jobs on the worker thread.
     */
    private File modelDirectory;
    private boolean libraryLoaded;
    private AndroidComposerImpl composer;
    /**
     * Volatile because it is set on the worker and read by isReady on any thread; true only while
     * a composer is open.
     */
    private volatile boolean ready;
    /**
     * Loaded once by ensureNames on the worker and read by nameDictionary from other threads.
     */
    private volatile NamePronunciationDictionary names;
    /**
     * Consulted just before playback; when it returns true the request is treated as preempted by
     * the countdown.
     */
    private volatile BooleanSupplier countdownWindow = () -> false;
    /**
     * lastAudioFinished and lastRoute record when and where the last full playback ended, and feed
     * the warm-up lead of the next one.
     */
    private long lastAudioFinished;
    private int lastRoute = -1;

    /**
     * Lazily creates one shared instance; it keeps the application context, so the caller's own
     * context is not retained.
     */
    public static synchronized BundledGoogleReferee get(Context context) {
        if (instance == null) {
            instance = new BundledGoogleReferee(context.getApplicationContext());
        }
        return instance;
    }

    private BundledGoogleReferee(Context context) {
        this.context = context;
    }

    public boolean isReady() { return ready; }

    /**
     * Throws until ensureNames has run, which first happens when a job calls ensureComposer.
     */
    NamePronunciationDictionary nameDictionary() {
        NamePronunciationDictionary value = names;
        if (value == null) throw new IllegalStateException("Voice names are not prepared");
        return value;
    }

    /**
     * Stores the window for later jobs and interrupts the speech playing now; a preparation
     * request has no parts, so it is left to finish.
     */
    void reserveCountdown(BooleanSupplier window) {
        countdownWindow = window;
        Request preempted;
        synchronized (gate) {
            preempted = active != null && !active.parts.isEmpty() ? active : null;
            if (preempted != null) preempted.preemptedByCountdown = true;
        }
        // Audio is stopped outside gate to keep the audioGate-before-gate order.
        if (preempted != null) stopAudio(preempted);
    }

    /**
     * Loads the voice without advancing the epoch, so queued speech for the same owner stays
     * current; the empty parts list means run skips play.
     */
    public void prepare(Object owner, Runnable completed, Consumer<String> error) {
        Request request = request(owner, null, new ArrayList<>(), completed, error, false);
        worker.execute(new SpeechJob(request, true));
    }

    public void submit(Object owner, String profile, List<Part> parts,
            Runnable completed, Consumer<String> error) {
        // Copying first means an oversized list is rejected before the profile check.
        ArrayList<Part> copied = copyParts(parts);
        if (!"Male".equals(profile) && !"Female".equals(profile)) {
            throw new IllegalArgumentException("Unknown fixed voice");
        }
        Request request = request(owner, profile, copied, completed, error, true);
        // Called after the epoch advance, so any track still playing an older request of this
        // owner is paused and flushed at once.
        stopStaleAudioFor(owner);
        worker.execute(new SpeechJob(request, false));
    }

    /**
     * Plays a recorded success or fail clip instead of synthesised speech; the single placeholder
     * part only keeps parts non-empty, so play does not return early and the request can be
     * preempted.
     */
    void submitPracticeConfirmation(Object owner, String profile,
            boolean success, Runnable completed, Consumer<String> error) {
        if (!"Male".equals(profile) && !"Female".equals(profile)) {
            throw new IllegalArgumentException("Unknown fixed voice");
        }
        ArrayList<Part> placeholder = new ArrayList<>(1);
        placeholder.add(new Part(success ? "Success" : "Fail", 0));
        Request request = request(owner, profile, placeholder, completed, error, true);
        String gender = "Male".equals(profile) ? "male" : "female";
        // Example: a Female profile with success false gives audio/practice/female-fail.pcm.
        request.confirmationAsset = "audio/practice/" + gender
                + (success ? "-success.pcm" : "-fail.pcm");
        stopStaleAudioFor(owner);
        worker.execute(new SpeechJob(request, false));
    }

    /**
     * A non-milestone request is queued like submit; a milestone request must be startable now and
     * is then placed at the head of the queue ahead of older jobs.
     */
    void submitTimed(Object owner, String profile, List<Part> parts,
            long startBeforeElapsed, BooleanSupplier valid, boolean milestone,
            Runnable completed, Consumer<String> error) {
        ArrayList<Part> copied = copyParts(parts);
        if (!"Male".equals(profile) && !"Female".equals(profile)) {
            throw new IllegalArgumentException("Unknown fixed voice");
        }
        if (valid == null) throw new IllegalArgumentException("Timed speech context required");
        Request request = request(owner, profile, copied, completed, error, true);
        // play stops before writing audio once elapsed realtime reaches this value, and valid is
        // checked before every step.
        request.startBeforeElapsed = startBeforeElapsed;
        request.valid = valid;
        request.milestone = milestone;
        stopStaleAudioFor(owner);
        if (!milestone) {
            worker.execute(new SpeechJob(request, false));
            return;
        }
        Request preempted = null;
        synchronized (gate) {
            // A milestone that is already too late or invalid, or that was superseded, completes
            // at once without being queued.
            if (!mayStart(request) || !current(request)) {
                finish(request, null);
                return;
            }
            // Only ordinary speech is interrupted; a running milestone is allowed to finish.
            if (active != null && !active.parts.isEmpty() && !active.milestone) {
                preempted = active;
                preempted.preemptedByMilestone = true;
            }
            // addFirst bypasses execute, so the pool never creates a thread for it on its own.
            jobs.addFirst(new SpeechJob(request, false));
        }
        // Starts the worker thread if none exists yet so the job inserted directly is picked up;
        // it returns false and does nothing when the thread already runs.
        worker.prestartCoreThread();
        // Stopping the track makes the preempted job's next write or check fail, which frees the
        // worker for the milestone.
        if (preempted != null) stopAudio(preempted);
    }

    /**
     * Copies the list and enforces the limits: at most 32 parts, 4,096 text characters and 8,192
     * metadata units; null input gives an empty list.
     */
    static ArrayList<Part> copyParts(List<Part> parts) {
        ArrayList<Part> copied = new ArrayList<>();
        if (parts == null) return copied;
        int characters = 0;
        int metadata = 0;
        for (Part part : parts) {
            // Null entries are dropped and do not count towards any limit.
            if (part == null) continue;
            characters += part.text.length();
            metadata += part.speech.metadataLength();
            // The size test runs before the add, so the 33rd non-null part throws; example: 32
            // parts of 100 characters total 3,200 and pass.
            if (copied.size() >= 32 || characters > 4_096 || metadata > 8_192) {
                throw new IllegalArgumentException("Announcement is too long");
            }
            copied.add(new Part(part.speech, part.pauseAfterMillis));
        }
        return copied;
    }

    // Synthesises the words one to ten once per voice and caches the joined PCM.
    void prepareCountdown(Object owner, String profile, Consumer<short[]> ready,
            Consumer<String> error) {
        // Callers receive a copy, so changing the array cannot alter the cached PCM shared by
        // later calls.
        if (!"Male".equals(profile) && !"Female".equals(profile)) {
            throw new IllegalArgumentException("Unknown fixed voice");
        }
        // Single-slot holder that the completion lambda can read after the worker fills it.
        final short[][] result = new short[1][];
        // Advances the epoch, so earlier speech for this owner becomes stale.
        Request request = request(owner, profile, new ArrayList<>(), () -> ready.accept(result[0].clone()), error, true);
        // Runs as a bare Runnable, not a SpeechJob, so run's milestone reordering never pulls it
        // ahead.
        worker.execute(() -> {
            if (!current(request)) return;
            main.postDelayed(request.watchdog, JOB_TIMEOUT);
            try {
                ensureComposer();
                check(request);
                short[] pcm = countdownPcm.get(profile);
                if (pcm == null) {
                    // Indexes 1 to 10 match the words synthesised; index 0 is never filled here.
                    short[][] words = new short[11][];
                    byte[] params = parameters("Male".equals(profile) ? "rjs" : "gba",
                            "Male".equals(profile) ? "male" : "female");
                    for (int i = 1; i <= 10; i++) {
                        check(request);
                        SsmlToLucidParserResult parsed = SsmlHandler.nativeSsmlToLucid(
                                "<speak>" + TimedVoicePcm.WORDS[i] + "</speak>");
                        if (parsed == null || !parsed.success
                                || parsed.lucid == null || parsed.lucid.length == 0) {
                            throw new IOException("Countdown text unavailable");
                        }
                        // Marked open before setup so a cancel or failure after this point closes
                        // the composer rather than reusing one left mid-utterance.
                        request.nativeSessionOpen = true;
                        if (!composer.setup(parsed.lucid, params)) {
                            throw new IOException("Countdown setup failed");
                        }
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        int reads = 0;
                        while (true) {
                            check(request);
                            // reads is reset for each word, so each word may take at most 200
                            // composer reads.
                            if (++reads > 200) throw new IOException("Countdown read bound");
                            int status = composer.read();
                            byte[] chunk = composer.consume();
                            // Status 2 ends the word and closes the native session; status 3 means
                            // more chunks follow; any other status fails.
                            if (status == 2) request.nativeSessionOpen = false;
                            check(request);
                            // Each word is capped at 144,000 bytes, three seconds at 24 kHz
                            // 16-bit.
                            if (output.size() + chunk.length > 144_000) {
                                throw new IOException("Countdown PCM bound");
                            }
                            output.write(chunk);
                            if (status == 2) {
                                words[i] = TimedVoicePcm.phrase(output.toByteArray());
                                break;
                            }
                            if (status != 3) throw new IOException("Countdown read failed");
                        }
                    }
                    pcm = TimedVoicePcm.sequence(words);
                    // Cached only after all ten words succeed, so a cancelled or failed run leaves
                    // nothing cached.
                    countdownPcm.put(profile, pcm);
                }
                check(request);
                result[0] = pcm;
                finish(request, null);
            } catch (Cancelled ignored) {
                if (request.nativeSessionOpen) closeComposer();
            } catch (Exception | LinkageError ignored) {
                if (request.nativeSessionOpen) closeComposer();
                if (current(request)) finish(request, "Countdown voice unavailable");
            } finally {
                main.removeCallbacks(request.watchdog);
            }
        });
    }

    /**
     * Advancing the epoch makes every pending and running request of this owner stale; they end
     * without callbacks at their next check.
     */
    public void cancel(Object owner) {
        synchronized (gate) {
            Owner value = owners.get(owner);
            if (value != null) value.epoch++;
        }
        stopStaleAudioFor(owner);
    }

    /**
     * Removes the owner and, once no owners are left, closes the composer.
     */
    public void release(Object owner) {
        synchronized (gate) {
            Owner value = owners.remove(owner);
            if (value != null) value.epoch++;
        }
        stopStaleAudioFor(owner);
        // Queued on the worker, so the composer is closed only after jobs queued before it, never
        // while one is synthesising.
        worker.execute(() -> {
            synchronized (gate) {
                // An owner registered in the meantime keeps the composer open.
                if (!owners.isEmpty()) return;
            }
            closeComposer();
        });
    }

    /**
     * Looks up or creates the owner record; with advance true the epoch is incremented, so
     * requests made earlier for this token stop being current.
     */
    private Request request(Object token, String profile, ArrayList<Part> parts,
            Runnable completed, Consumer<String> error, boolean advance) {
        if (token == null) throw new IllegalArgumentException("Speech owner is required");
        synchronized (gate) {
            Owner owner = owners.get(token);
            if (owner == null) {
                owner = new Owner();
                owners.put(token, owner);
            }
            if (advance) owner.epoch++;
            return new Request(token, owner, owner.epoch, profile, parts,
                    completed, error);
        }
    }

    /**
     * Per-call state shared by the worker, the watchdog on the main thread and the preemption
     * paths; the preemption flags and timedOut are volatile because those paths set them from
     * other threads.
     */
    private final class Request {
        final Object token;
        final Owner owner;
        final long epoch;
        final String profile;
        final ArrayList<Part> parts;
        final Runnable completed;
        final Consumer<String> error;
        String confirmationAsset;
        volatile boolean preemptedByCountdown;
        volatile boolean preemptedByMilestone;
        volatile boolean timedOut;
        boolean milestone;
        /**
         * Long.MAX_VALUE means an untimed request never misses its start deadline.
         */
        long startBeforeElapsed = Long.MAX_VALUE;
        BooleanSupplier valid = () -> true;
        /**
         * Ensures finish delivers at most one callback, whether it comes from the worker, a cancel
         * or the watchdog.
         */
        final AtomicBoolean terminal = new AtomicBoolean();
        /**
         * True while the composer holds an unfinished session for this request; failure paths
         * close the composer when it is set.
         */
        boolean nativeSessionOpen;
        /**
         * Runs on the main thread after JOB_TIMEOUT; it does nothing when the request is stale or
         * already finished.
         */
        final Runnable watchdog = () -> {
            if (current(this) && !terminal.get()) {
                timedOut = true;
                stopAudio(this);
                finish(this, "Voice playback timed out. Try Preview again.");
            }
        };
        Request(Object token, Owner owner, long epoch, String profile,
                ArrayList<Part> parts, Runnable completed, Consumer<String> error) {
            this.token = token;
            this.owner = owner;
            this.epoch = epoch;
            this.profile = profile;
            this.parts = parts;
            this.completed = completed;
            this.error = error;
        }
    }

    /**
     * Epoch counter per token; only changed under gate.
     */
    private static final class Owner {
        long epoch;
    }

    /**
     * Thrown by check to unwind a job that must stop; it carries no message.
     */
    private static final class Cancelled extends Exception {}

    /**
     * Comparing the Owner object as well as the epoch keeps an old request stale after release and
     * re-registration, even though the new owner's epoch may again reach the same value.
     */
    private boolean current(Request request) {
        synchronized (gate) {
            return owners.get(request.token) == request.owner
                    && request.owner.epoch == request.epoch;
        }
    }

    /**
     * Stop conditions are tested in this order; any one makes the job unwind through Cancelled.
     */
    private void check(Request request) throws Cancelled {
        if (request.timedOut) throw new Cancelled();
        if (request.preemptedByCountdown) throw new Cancelled();
        if (request.preemptedByMilestone) throw new Cancelled();
        if (!current(request)) throw new Cancelled();
        if (!request.valid.getAsBoolean()) throw new Cancelled();
    }

    /**
     * Wraps a request for the executor; the run loop inspects the queued SpeechJob at the head to
     * find milestones.
     */
    private final class SpeechJob implements Runnable {
        final Request request;
        final boolean preparation;

        SpeechJob(Request request, boolean preparation) {
            this.request = request;
            this.preparation = preparation;
        }

        @Override
        public void run() { BundledGoogleReferee.this.run(request, preparation); }
    }

    /**
     * Before starting, an ordinary request hands over to any milestone job at the head of the
     * queue by running it inline on this thread, then looks again.
     */
    private void run(Request request, boolean preparation) {
        while (true) {
            SpeechJob expulsive;
            synchronized (gate) {
                if (!current(request)) return;
                // Only a SpeechJob at the head counts; the countdown and release runnables are
                // left in place.
                Runnable first = jobs.peekFirst();
                if (preparation || request.milestone
                        || !(first instanceof SpeechJob)
                        || !((SpeechJob) first).request.milestone) {
                    active = request;
                    break;
                }
                // Polled under gate so the job cannot be taken twice; it runs outside gate because
                // it takes the lock itself.
                expulsive = (SpeechJob) jobs.pollFirst();
            }
            expulsive.run();
        }
        // The watchdog starts only once the request becomes active, so waiting behind an inline
        // milestone does not count towards the timeout.
        main.postDelayed(request.watchdog, JOB_TIMEOUT);
        try {
            // A request past its deadline or no longer valid ends with a success callback and no
            // audio.
            if (preparation || mayStart(request)) {
                // A recorded confirmation clip needs no composer, so it still plays when the voice
                // cannot load.
                if (request.confirmationAsset == null) ensureComposer();
                check(request);
                // Rechecked here because the countdown window may have been reserved while this
                // job was queued.
                if (!preparation && countdownWindow.getAsBoolean()) {
                    request.preemptedByCountdown = true;
                    check(request);
                }
                if (!preparation) play(request);
                check(request);
                finish(request, null);
            } else finish(request, null);
        } catch (Cancelled ignored) {
            // A cancelled session may still be mid-utterance, so the composer is discarded and a
            // later job builds a fresh one.
            if (request.nativeSessionOpen) closeComposer();
            // Preemption or a lapsed valid condition counts as normal completion; a superseded or
            // timed-out request gets no further callback.
            if ((request.preemptedByCountdown || request.preemptedByMilestone
                    || !request.valid.getAsBoolean())
                    && !request.timedOut && current(request)) finish(request, null);
        } catch (Exception | LinkageError ignored) {
            // After any failure of synthesis the composer is closed, so the next job loads it
            // again.
            if (request.confirmationAsset == null) closeComposer();
            if (current(request) && !request.timedOut) {
                finish(request, "Offline voice could not play. Try Preview again.");
            }
        } finally {
            main.removeCallbacks(request.watchdog);
            // Runs in every outcome, so the track is released and active cleared even after a
            // cancel or error.
            releaseAudio(request);
            synchronized (gate) {
                if (active == request) active = null;
            }
        }
    }

    /**
     * True while the start deadline has not passed and the request's validity condition holds.
     */
    private static boolean mayStart(Request request) {
        return SystemClock.elapsedRealtime() < request.startBeforeElapsed
                && request.valid.getAsBoolean();
    }

    /**
     * error null selects the completion callback, otherwise the error callback receives the
     * message.
     */
    private void finish(Request request, String error) {
        // Only the first call for a request proceeds.
        if (!request.terminal.compareAndSet(false, true)) return;
        main.removeCallbacks(request.watchdog);
        main.post(() -> {
            // Checked again on the main thread, so a request superseded between finish and
            // delivery calls nothing.
            if (!current(request)) return;
            if (error == null) {
                if (request.completed != null) request.completed.run();
            } else if (request.error != null) request.error.accept(error);
        });
    }

    /**
     * Loads the pronunciation names once; an unreadable asset leaves an empty dictionary, so
     * nameDictionary stops throwing either way.
     */
    private void ensureNames() {
        if (names != null) return;
        try (InputStream input = context.getAssets().open("voice/name-pronunciations-v2.json")) {
            names = NamePronunciationDictionary.loadOrEmpty(input);
        } catch (IOException ignored) { names = NamePronunciationDictionary.empty(); }
    }

    /**
     * Builds the composer lazily: names, then the unpacked model directory, then the native
     * library, each reused once obtained.
     */
    private void ensureComposer() throws Exception {
        ensureNames();
        if (composer != null) return;
        if (modelDirectory == null) modelDirectory = prepareResources();
        if (!libraryLoaded) {
            System.loadLibrary("tts_android");
            libraryLoaded = true;
        }
        // The composer is given the same buffer size and sample rate used by playback.
        AndroidComposerImpl next = new AndroidComposerImpl(context, BUFFER_BYTES, RATE);
        try (ParcelFileDescriptor pipeline = ParcelFileDescriptor.open(
                new File(modelDirectory, "pipeline.pb"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            next.initialize(pipeline, modelDirectory.getAbsolutePath());
            // composer and ready are set only after initialisation succeeds; on failure the
            // half-built composer is closed and the error passed on.
            composer = next;
            ready = true;
        } catch (Exception | LinkageError error) {
            next.close();
            throw error;
        }
    }

    /**
     * ready is cleared first, so isReady reports false before the composer is closed.
     */
    private void closeComposer() {
        ready = false;
        AndroidComposerImpl old = composer;
        composer = null;
        if (old != null) {
            try { old.close(); } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /**
     * Synthesises every part into one PCM buffer before any audio starts, then plays it in one
     * pass; a request with no parts plays nothing.
     */
    private void play(Request request) throws Exception {
        if (request.parts.isEmpty()) return;
        // The clip is read whole, at most 144,000 bytes, and must be non-empty and even in length
        // because each sample takes two bytes.
        if (request.confirmationAsset != null) {
            try (InputStream input = context.getAssets().open(request.confirmationAsset)) {
                byte[] pcm = read(input, 144_000);
                if (pcm.length == 0 || (pcm.length & 1) != 0) {
                    throw new IOException("Invalid practice confirmation");
                }
                playPcm(request, pcm);
            }
            return;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] parameters = parameters("Male".equals(request.profile) ? "rjs" : "gba",
                "Male".equals(request.profile) ? "male" : "female");
        long bytes = 0L;
        boolean native_ = false;
        boolean audible = false;
        int reads = 0;
        for (int part = 0; part < request.parts.size(); part++) {
            Part current = request.parts.get(part);
            check(request);
            // Blank parts skip synthesis but can still add their pause.
            if (!current.text.trim().isEmpty()) {
                SsmlToLucidParserResult parsed = SsmlHandler.nativeSsmlToLucid(
                        current.speech.ssml());
                // When phoneme markup fails to parse, the part is retried as plain SSML; plain
                // text gets no second attempt.
                if (current.speech.hasPhonemes() && (parsed == null || !parsed.success
                        || parsed.lucid == null || parsed.lucid.length == 0)) {
                    parsed = SsmlHandler.nativeSsmlToLucid(current.speech.plainSsml());
                }
                if (parsed == null || !parsed.success || parsed.lucid == null
                        || parsed.lucid.length == 0) {
                    throw new IOException("Speech text was not parsed");
                }
                // Marked open before setup, so a failure or cancel during reading leads the run
                // method to close the composer.
                request.nativeSessionOpen = true;
                if (!composer.setup(parsed.lucid, parameters)) {
                    throw new IOException("Native speech setup failed");
                }
                while (true) {
                    check(request);
                    // reads is not reset between parts, so the 10,000-read limit covers the whole
                    // request.
                    if (++reads > 10_000) throw new IOException("Native read bound exceeded");
                    int status = composer.read();
                    byte[] chunk = composer.consume();
                    // Status 2 ends this part and the native session; status 3 continues; any
                    // other status fails the request.
                    if (status == 2) request.nativeSessionOpen = false;
                    check(request);
                    // Scans for a non-zero byte only until the first one is found.
                    if (!audible) for (byte sample : chunk) {
                        if (sample != 0) {
                            audible = true;
                            break;
                        }
                    }
                    bytes += chunk.length;
                    if (bytes > MAX_PCM_BYTES) {
                        throw new IOException("Speech length bound exceeded");
                    }
                    output.write(chunk);
                    if (status == 2) {
                        native_ = true;
                        break;
                    }
                    if (status != 3) throw new IOException("Native read failed");
                }
            }
            // Silence goes between parts, never after the last one; example: 500 ms gives 500 ×
            // 24,000 × 2 / 1,000 = 24,000 bytes.
            if (current.pauseAfterMillis > 0 && part + 1 < request.parts.size()) {
                int pause = current.pauseAfterMillis * RATE * CHANNEL_BYTES / 1_000;
                bytes += pause;
                if (bytes > MAX_PCM_BYTES) {
                    throw new IOException("Speech length bound exceeded");
                }
                // Silence is written in chunks of at most BUFFER_BYTES from one zero buffer.
                byte[] silence = new byte[Math.min(BUFFER_BYTES, pause)];
                while (pause > 0) {
                    int length = Math.min(pause, silence.length);
                    output.write(silence, 0, length);
                    pause -= length;
                }
            }
        }
        // Native output made only of zero bytes is treated as a failure rather than played as
        // silence.
        if (native_ && !audible) throw new IOException("Native speech returned no audible PCM");
        playPcm(request, output.toByteArray());
    }

    /**
     * Plays mono 16-bit PCM in streaming mode, padded with silence before and after, and returns
     * only once the playback head reaches the end of the padded audio.
     */
    private void playPcm(Request request, byte[] pcm) throws Exception {
        // The deadline and validity are checked again because synthesis may take long enough for
        // the start time to pass; a late request simply plays nothing.
        if (!mayStart(request)) return;
        int minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size means the platform cannot open this format.
        if (minimum <= 0) throw new IOException("No PCM output");
        AudioTrack output = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(minimum, 8192))
                .build();
        // Published before the state check, so the finally block of run releases the track even
        // when it failed to initialise.
        synchronized (audioGate) {
            track = output;
            trackOwner = request;
        }
        if (output.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IOException("PCM output failed");
        }
        check(request);
        output.play();
        // The first 80 ms of silence always precede the speech; AudioWarmupPolicy may ask for a
        // longer lead.
        writeSilence(output, 80, request);
        AudioDeviceInfo route = output.getRoutedDevice();
        // When the platform reports no routed device, any connected Bluetooth output is taken as
        // the route.
        boolean bluetooth = route != null
                ? AudioWarmupPolicy.bluetoothType(route.getType()) : bluetoothConnected();
        int routeId = route == null ? -1 : route.getId();
        int lead = AudioWarmupPolicy.leadMillis(bluetooth, routeId, lastRoute,
                SystemClock.elapsedRealtime(), lastAudioFinished);
        // Only the part of the lead beyond the 80 ms already written is added.
        if (lead > 80) writeSilence(output, lead - 80, request);
        write(output, pcm, request);
        // The trailing silence gives the output time to play the last samples before the track is
        // released.
        int tail = bluetooth ? 120 : 40;
        writeSilence(output, tail, request);
        long frames = pcm.length / CHANNEL_BYTES;
        // Frames to wait for; example: 48,000 bytes of speech are 24,000 frames, and with an 80 ms
        // lead and a 40 ms tail 120 × 24 = 2,880 frames more, 26,880 in all.
        long target = frames + ((long) Math.max(80, lead) + tail) * RATE / 1_000L;
        // The head position is read as an unsigned 32-bit count; check during the wait lets a stop
        // or cancel end playback early.
        while ((output.getPlaybackHeadPosition() & 0xffffffffL) < target) {
            check(request);
            SystemClock.sleep(5);
        }
        // Updated only after a full playback, so an interrupted one does not affect the next
        // warm-up lead.
        lastAudioFinished = SystemClock.elapsedRealtime();
        lastRoute = routeId;
    }

    /**
     * True if any output device reported by AudioManager is of a Bluetooth type.
     */
    private boolean bluetoothConnected() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return false;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (AudioWarmupPolicy.bluetoothType(device.getType())) return true;
        }
        return false;
    }

    /**
     * Converts milliseconds into bytes of silence and writes them; zero millis writes nothing.
     */
    private void writeSilence(AudioTrack output, int millis, Request request) throws Exception {
        // Example: 80 ms is 80 × 24,000 × 2 / 1,000 = 3,840 bytes, written as one 3,840-byte
        // buffer.
        int remaining = millis * RATE * CHANNEL_BYTES / 1_000;
        byte[] zeros = new byte[Math.min(BUFFER_BYTES, remaining)];
        while (remaining > 0) {
            int length = Math.min(remaining, zeros.length);
            // The shared zero buffer is reused for full chunks; only a shorter final chunk needs
            // its own array.
            write(output, length == zeros.length ? zeros : new byte[length], request);
            remaining -= length;
        }
    }

    /**
     * Non-blocking writes keep check running between chunks, so a cancel or preemption stops
     * playback within about 5 ms instead of blocking on a full buffer.
     */
    private void write(AudioTrack output, byte[] pcm, Request request) throws Exception {
        int offset = 0;
        while (offset < pcm.length) {
            check(request);
            int written = output.write(pcm, offset, pcm.length - offset, AudioTrack.WRITE_NON_BLOCKING);
            if (written < 0) throw new IOException("PCM write failed");
            // A full track buffer returns 0; the loop sleeps and retries rather than spinning.
            if (written == 0) SystemClock.sleep(5); else offset += written;
        }
    }

    /**
     * Pauses and flushes the track only if it belongs to this owner and to a request that is no
     * longer current; the track is left for the owning job to release.
     */
    private void stopStaleAudioFor(Object owner) {
        synchronized (audioGate) {
            if (track == null || trackOwner == null
                    || trackOwner.token != owner || current(trackOwner)) return;
            try {
                track.pause();
                track.flush();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Stops the track only while the given request owns it, so a newer request's audio is never
     * cut.
     */
    private void stopAudio(Request request) {
        synchronized (audioGate) {
            if (track == null || trackOwner != request) return;
            try {
                track.pause();
                track.flush();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Clears the slot and releases the track only for its owning request, so a late call from an
     * older job cannot free a newer track.
     */
    private void releaseAudio(Request request) {
        synchronized (audioGate) {
            if (trackOwner != request) return;
            AudioTrack output = track;
            track = null;
            trackOwner = null;
            if (output != null) {
                try {
                    output.pause();
                    output.flush();
                } catch (IllegalStateException ignored) {}
                output.release();
            }
        }
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Builds the composer's parameter message in protocol-buffer wire format: voice and language
     * become fields 1 and 2 of a nested message stored as field 14 of the outer one.
     */
    private static byte[] parameters(String voice, String language) {
        ByteArrayOutputStream client = new ByteArrayOutputStream();
        field(client, 1, voice.getBytes(StandardCharsets.UTF_8));
        field(client, 2, language.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream root = new ByteArrayOutputStream();
        varint(root, 16); varint(root, 1);
        varint(root, 24); varint(root, 2048);
        field(root, 14, client.toByteArray());
        return root.toByteArray();
    }

    private static void field(ByteArrayOutputStream output, int id, byte[] bytes) {
        // Tag (id << 3) | 2 marks a length-delimited field, followed by the byte length and the
        // bytes; example: id 14 gives tag 114.
        varint(output, (id << 3) | 2);
        varint(output, bytes.length);
        output.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the value seven bits at a time, low bits first, with the high bit set on every byte
     * but the last; example: 2048 becomes 0x80 then 0x10.
     */
    private static void varint(ByteArrayOutputStream output, int value) {
        while ((value & ~0x7f) != 0) {
            output.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }

    /**
     * Returns a directory of voice files checked against the manifest, reusing the installed copy
     * when it still verifies and otherwise unpacking the archive into staging and moving it into
     * place.
     */
    private File prepareResources() throws Exception {
        JSONObject manifest;
        try (InputStream input = context.getAssets().open(MANIFEST)) {
            manifest = new JSONObject(new String(read(input, 65_536), StandardCharsets.UTF_8));
        }
        // The manifest must name this exact archive digest before any of its file list is used.
        if (!MODEL_SHA.equals(manifest.getString("archiveSha256"))) {
            throw new IOException("Unexpected voice manifest");
        }
        JSONArray files = manifest.getJSONArray("files");
        // The manifest must list between 1 and 100 files.
        if (files.length() == 0 || files.length() > 100) throw new IOException("Voice manifest bound");
        File root = context.getNoBackupFilesDir().getCanonicalFile();
        File live = owned(root, DIRECTORY);
        File staging = owned(root, DIRECTORY + "-staging");
        // A complete and matching install is reused without reading the archive again.
        if (validResources(live, files)) return live;
        // Removes staging left by an earlier failed attempt, so mkdir can create it afresh.
        clearFlat(staging);
        if (!staging.mkdir()) throw new IOException("Cannot stage voice data");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = context.getAssets().open(ASSET)) {
            byte[] buffer = new byte[65_536];
            long read = 0L;
            int count;
            while ((count = input.read(buffer)) != -1) {
                read += count;
                // The whole archive, at most 12,000,000 bytes, is hashed before any entry is
                // unpacked.
                if (read > 12_000_000L) throw new IOException("Voice archive bound");
                digest.update(buffer, 0, count);
            }
        }
        if (!MODEL_SHA.equals(hex(digest.digest()))) throw new IOException("Voice archive checksum mismatch");
        int entries = 0;
        long written = 0L;
        try (ZipInputStream input = new ZipInputStream(context.getAssets().open(ASSET))) {
            byte[] buffer = new byte[65_536];
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                // Only flat file names are accepted, at most 100 entries; a directory entry or a
                // path with separators fails the whole unpack.
                if (entry.isDirectory() || !simpleName(name) || ++entries > 100) {
                    throw new IOException("Unexpected voice archive entry");
                }
                File output = owned(staging, name);
                // An entry name seen twice fails rather than overwriting the first file.
                if (output.exists()) throw new IOException("Duplicate voice archive entry");
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        written += count;
                        if (written > 25_000_000L) throw new IOException("Voice unpack bound");
                        stream.write(buffer, 0, count);
                    }
                    // Each file is flushed to disk before staging is verified and renamed.
                    stream.getFD().sync();
                }
            }
        }
        // Staging must hold exactly the listed files with matching sizes and digests before it
        // replaces the live copy.
        if (entries != files.length() || !validResources(staging, files)) {
            throw new IOException("Voice resources failed verification");
        }
        clearFlat(live);
        // The live directory appears only through this rename, so it never holds a partial unpack;
        // a failure leaves only staging, which the next attempt clears.
        if (!staging.renameTo(live)) throw new IOException("Cannot install verified voice data");
        return live;
    }

    /**
     * Accepts a single path component: non-empty, not . or .., and free of /, backslash and colon.
     */
    private static boolean simpleName(String value) {
        return value != null && !value.isEmpty() && !value.equals(".") && !value.equals("..")
                && !value.contains("/") && !value.contains("\\") && !value.contains(":");
    }

    /**
     * Resolves a name inside parent and rejects it unless the path is already canonical and its
     * canonical parent is parent.
     */
    private static File owned(File parent, String name) throws IOException {
        if (!simpleName(name)) throw new IOException("Invalid owned resource path");
        File file = new File(parent, name);
        // A symbolic link in the path makes the absolute and canonical forms differ, so such a
        // path is rejected.
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile())
                || !file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) {
            throw new IOException("Voice resource path escaped");
        }
        return file;
    }

    /**
     * Passes only if the directory holds exactly as many entries as the manifest lists, each
     * listed file has the stated size and SHA-256, and pipeline.pb exists.
     */
    private static boolean validResources(File directory, JSONArray files) throws Exception {
        if (!directory.isDirectory()) return false;
        String[] names = directory.list();
        // An extra or missing file fails the count before any file is hashed.
        if (names == null || names.length != files.length()) return false;
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            File file = owned(directory, entry.getString("name"));
            if (!file.isFile() || file.length() != entry.getLong("size")) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            if (!entry.getString("sha256").equals(hex(digest.digest()))) return false;
        }
        return new File(directory, "pipeline.pb").isFile();
    }

    /**
     * Deletes a directory that holds only plain files, at most 100; a subdirectory or an
     * undeletable file throws instead of leaving a mixed state.
     */
    private static void clearFlat(File directory) throws IOException {
        if (!directory.exists()) return;
        if (!directory.isDirectory()) throw new IOException("Unexpected voice resource root");
        File[] children = directory.listFiles();
        if (children == null || children.length > 100) throw new IOException("Unexpected voice resource children");
        for (File child : children) {
            File owned = owned(directory, child.getName());
            if (!owned.isFile() || !owned.delete()) {
                throw new IOException("Cannot clear stale voice resource");
            }
        }
        if (!directory.delete()) throw new IOException("Cannot clear stale voice directory");
    }

    /**
     * Reads the whole stream into memory, allowing exactly limit bytes and throwing as soon as the
     * total would exceed it.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("Resource size bound");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so a byte of -1 becomes ff;
        // Locale.ROOT keeps the digits plain whatever the device locale.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
