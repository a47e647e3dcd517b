/*
 * Runs practice voice input as a series of turns, each listening through either the local
 * PracticeMicrophone or the Android SpeechRecognizer. A turn yields a yes/no answer, or a visit
 * score when a maximum is set. That value goes to the Listener, which must call confirm or
 * confirmVisit with the same value. A spoken confirmation then plays through BundledGoogleReferee,
 * and the next turn is scheduled only after it ends. Stale callbacks are filtered by generation,
 * which stop bumps, and by the per-turn token in the Gate; all public entry points must run on the
 * main thread.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Practice-only voice controller. */
public final class PracticeVoiceInput implements AutoCloseable {
    public enum Mode {
        OFFLINE,
        ANDROID
    }

    public interface Listener {
        void stateChanged(String label, boolean listening, boolean enabled);

        /**
         * Receives the answer; no new turn starts until confirm is called with the same value, or
         * until the 10-second save timeout switches voice off.
         */
        void result(boolean success);

        /** Already parsed and bounded to the active attempt's remaining maximum. */
        default void visit(int score) {}

        void notice(String reason);
    }

    /**
     * Ten minutes; the idle timer is posted at start and re-posted each time a result is handed
     * over.
     */
    private static final long IDLE_STOP_MS = 600_000L;

    /**
     * Holds the application context taken in the constructor, which the recognizer, the
     * preferences and the microphone all use.
     */
    private final android.content.Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PracticeMicrophone microphone;
    /**
     * Issues one token per turn; callbacks compare against it, so a turn's result is acted on at
     * most once.
     */
    private final PracticeVoiceCommands.Gate gate = new PracticeVoiceCommands.Gate();
    /**
     * Identity object passed to the speech voice on submit, cancel and release.
     */
    private final Object voiceOwner = new Object();
    /**
     * Posted by start and by waitingForSave; when it fires, voice is switched off through fail.
     */
    private final Runnable idle = () -> fail("Voice input paused after 10 minutes without a result.");
    private final Runnable restart = this::beginTurn;
    /**
     * Posted by waitingForSave and removed by playConfirmation or stop, so it fires only if no
     * matching confirm arrives within 10 seconds.
     */
    private final Runnable saveTimeout =
            () -> fail("Could not confirm the saved result. Check the attempt count before trying again.");

    private SpeechRecognizer recognizer;
    private Mode mode;
    private BundledGoogleReferee voice;
    /**
     * The 90-second timeout of the current Android turn, kept so it can be removed once the turn
     * ends.
     */
    private Runnable systemTimeout;
    private boolean enabled;
    private boolean foreground;
    private boolean listening;
    private boolean closed;
    /**
     * True while the confirmation speech plays; beginTurn refuses to start a turn meanwhile.
     */
    private boolean awaitingSpeech;
    /**
     * Non-null while a yes/no answer awaits confirm, which also blocks new turns.
     */
    private Boolean pendingResult;
    private Integer pendingVisit;
    /**
     * Counts unclassified recognizer errors in a row; start and each handed-over result reset it.
     */
    private int failures;
    /**
     * Bumped by stop; callbacks capture it and ignore themselves once it changes.
     */
    private long generation;
    /**
     * Per-turn token passed to the gate, incremented for every turn.
     */
    private long turn;
    /** -1 means yes/no commands; otherwise only visit scores 0..this value are accepted. */
    private int maximumVisit = -1;

    public PracticeVoiceInput(android.content.Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        microphone = new PracticeMicrophone(this.context);
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean listening() {
        return listening;
    }

    // Voice input is English-only.
    public static String[] languageTags() {
        return new String[] { "en-GB" };
    }

    public static String[] languageNames() {
        return new String[] { "English" };
    }

    public static String defaultLanguage() {
        return "en-GB";
    }

    /**
     * Ignores its argument and returns the same hint for every tag, including in visit mode.
     */
    public static String commandHint(String languageTag) {
        return "YES / NO";
    }

    public void setForeground(boolean value) {
        assertMain();
        // Leaving the foreground always stops voice input; returning to it does not restart it.
        foreground = value;
        if (!value) stop();
    }

    public void start(Mode newMode) {
        start(newMode, false, 0);
    }

    /**
     * @param maximum highest total a single attempt may save, when {@code visitMode} is true.
     */
    public void start(Mode newMode, boolean visitMode, int maximum) {
        assertMain();
        if (closed) return;
        // Stopping first bumps generation, so callbacks from an earlier session are ignored.
        stop();
        if (!foreground) {
            listener.notice("Open the exercise before enabling voice input.");
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            listener.notice("Allow microphone access to use voice input.");
            return;
        }
        mode = newMode;
        if (visitMode) {
            // An invalid maximum throws after voice has already been stopped, leaving it off.
            if (maximum < 0 || maximum > 147) {
                throw new IllegalArgumentException("Invalid visit maximum");
            }
            maximumVisit = maximum;
        } else {
            maximumVisit = -1;
        }
        enabled = true;
        failures = 0;
        // The idle timer runs from start, and only a handed-over result pushes it back, so ten
        // minutes without a recognised command switches voice off.
        main.postDelayed(idle, IDLE_STOP_MS);
        beginTurn();
    }

    public void stop() {
        assertMain();
        // Invalidates every request value captured by pending callbacks and timeouts.
        generation++;
        enabled = false;
        listening = false;
        awaitingSpeech = false;
        pendingResult = null;
        pendingVisit = null;
        maximumVisit = -1;
        // Cancelling the gate makes current false for any token, so the old turn's ready and
        // listening callbacks are ignored too.
        gate.cancel();
        main.removeCallbacks(restart);
        main.removeCallbacks(idle);
        main.removeCallbacks(saveTimeout);
        clearSystemTimeout();
        microphone.stop();
        destroyRecognizer();
        if (voice != null) voice.cancel(voiceOwner);
        state("VOICE OFF");
    }

    private void beginTurn() {
        // No new turn starts while a save is pending or the confirmation speech plays; those paths
        // schedule the turn themselves once they finish.
        if (!active() || pendingResult != null || pendingVisit != null || awaitingSpeech) return;
        // Every turn gets a new token, so stale callbacks stay ignored.
        long request = generation;
        long token = ++turn;
        gate.begin(token);
        listening = false;
        if (mode == Mode.OFFLINE) {
            state("STARTING OFFLINE VOICE");
            // Each callback checks both the captured generation and the token, and finish lets
            // only the first of result, visit and failed through.
            PracticeMicrophone.Listener local = new PracticeMicrophone.Listener() {
                @Override
                public void ready() {
                    if (!current(request, token)) return;
                    listening = true;
                    state("LISTENING · OFFLINE");
                }

                @Override
                public void result(boolean success) {
                    if (!active(request) || !gate.finish(token)) return;
                    save(success);
                }

                @Override
                public void visit(int score) {
                    if (!active(request) || !gate.finish(token)) return;
                    saveVisit(score);
                }

                @Override
                public void failed() {
                    if (!active(request) || !gate.finish(token)) return;
                    fail("Offline voice input is unavailable. Choose Android or use the result buttons.");
                }
            };
            // Visit mode passes the current maximum to the microphone; otherwise the microphone
            // listens for yes/no.
            if (maximumVisit >= 0) microphone.listenVisits(maximumVisit, local);
            else microphone.listen(local);
        } else {
            beginSystemTurn(request, token);
        }
    }

    private void beginSystemTurn(long request, long token) {
        try {
            // The recognizer is destroyed after every result or error, so normally a fresh one is
            // created for each turn.
            if (recognizer == null) {
                if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                    fail("Android speech recognition is unavailable. Choose Offline or use the result buttons.");
                    return;
                }
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            }
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    // Uses current rather than finish, so the turn stays open for its final
                    // callback.
                    if (!current(request, token)) return;
                    listening = true;
                    state("LISTENING · ANDROID");
                }

                @Override
                public void onBeginningOfSpeech() {
                    if (current(request, token)) state("LISTENING…");
                }

                @Override
                public void onRmsChanged(float rmsdB) {}

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {
                    if (!current(request, token)) return;
                    listening = false;
                    state("CHECKING RESULT…");
                }

                @Override
                public void onPartialResults(Bundle partial) {}

                @Override
                public void onEvent(int eventType, Bundle params) {}

                @Override
                public void onResults(Bundle results) {
                    // current already fails if the timeout or an error finished this turn first.
                    if (!current(request, token)) return;
                    if (maximumVisit >= 0) {
                        // finish consumes the token before parsing, so a repeated onResults for
                        // this turn is dropped.
                        if (!gate.finish(token)) return;
                        int visit = PracticeVoiceCommands.finalVisit(
                                results == null ? null : results.getStringArrayList(
                                        SpeechRecognizer.RESULTS_RECOGNITION),
                                results == null ? null
                                        : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES),
                                maximumVisit);
                        clearSystemTimeout();
                        listening = false;
                        destroyRecognizer();
                        // Example: "twenty five next" with a maximum of 20 gives -1, so the prompt
                        // is shown and a new turn starts after 800 ms.
                        if (visit < 0) {
                            state("SAY SCORE, THEN NEXT");
                            schedule(800);
                        } else {
                            saveVisit(visit);
                        }
                        return;
                    }
                    // consume both marks the turn finished and applies the confidence and
                    // agreement checks in one step.
                    PracticeVoiceCommands.Result parsed = gate.consume(token,
                            results == null ? null : results.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION),
                            results == null ? null
                                    : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES));
                    clearSystemTimeout();
                    listening = false;
                    destroyRecognizer();
                    if (parsed == PracticeVoiceCommands.Result.UNKNOWN) {
                        state("SAY YES / NO");
                        schedule(800);
                    } else {
                        save(parsed == PracticeVoiceCommands.Result.SUCCESS);
                    }
                }

                @Override
                public void onError(int error) {
                    // Uses active plus finish rather than current, so an error that arrives after
                    // results, when the token is already consumed, is ignored.
                    if (!active(request) || !gate.finish(token)) return;
                    clearSystemTimeout();
                    listening = false;
                    destroyRecognizer();
                    handleSystemError(error);
                }
            });
            Intent request_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            request_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            request_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    defaultLanguage());
            request_intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            // Five alternatives matches the five that finalResult and finalVisit inspect.
            request_intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            request_intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
            // Biasing strings are added only on API level 33 and above.
            if (Build.VERSION.SDK_INT >= 33) {
                request_intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
                        maximumVisit >= 0
                                ? new ArrayList<>(Arrays.asList("zero next", "twenty five next",
                                        "one hundred and three next"))
                                : new ArrayList<>(Arrays.asList("yes", "no")));
            }
            state("CHECKING ANDROID VOICE");
            // The timeout also goes through gate.finish, so it does nothing once a result or an
            // error has arrived.
            final Runnable timeout = systemTimeout = () -> {
                if (!active(request) || !gate.finish(token)) return;
                fail("Android voice did not respond. Choose Offline or tap the microphone to retry.");
            };
            main.postDelayed(timeout, 90_000);
            recognizer.startListening(request_intent);
        } catch (RuntimeException exception) {
            fail("Could not start Android voice. Choose Offline or use the result buttons.");
        }
    }

    /** Hands the result to the listener and waits for it to confirm the save. */
    private void save(boolean success) {
        // Set before the listener is called, so a confirm issued synchronously inside
        // listener.result already finds a matching pending value.
        pendingResult = success;
        waitingForSave();
        try {
            listener.result(success);
        } catch (RuntimeException exception) {
            fail("Could not confirm the result. Check the attempt count before trying again.");
        }
    }

    private void saveVisit(int score) {
        // Out-of-range scores are dropped silently; in yes/no mode maximumVisit is -1, so every
        // visit is dropped.
        if (score < 0 || score > maximumVisit) return;
        pendingVisit = score;
        waitingForSave();
        try {
            listener.visit(score);
        } catch (RuntimeException exception) {
            fail("Could not confirm this visit. Check your saved visits.");
        }
    }

    private void waitingForSave() {
        listening = false;
        // A recognized command counts as activity: reset failures and restart the idle timer
        // while waiting for the save to be confirmed.
        failures = 0;
        main.removeCallbacks(idle);
        main.postDelayed(idle, IDLE_STOP_MS);
        state("SAVING RESULT…");
        // Removed by playConfirmation when the matching confirm arrives; otherwise it fires fail.
        main.postDelayed(saveTimeout, 10_000);
    }

    /** Confirms that the pending result was saved; ignored unless it matches. */
    public void confirm(boolean success) {
        assertMain();
        // A mismatching or late confirm, such as confirm(false) while true is pending, is ignored
        // and the save timeout keeps running.
        if (!active() || pendingResult == null || pendingResult != success) return;
        pendingResult = null;
        playConfirmation(success, null);
    }

    public void confirmVisit(int score) {
        assertMain();
        if (!active() || pendingVisit == null || pendingVisit != score) return;
        pendingVisit = null;
        playConfirmation(false, score);
    }

    private void playConfirmation(boolean success, Integer visit) {
        // No new turn starts until the confirmation speech has ended.
        awaitingSpeech = true;
        main.removeCallbacks(saveTimeout);
        // Example labels: "SUCCESS", "FAIL", or "25 · NEXT VISIT" for a visit of 25.
        state(visit == null ? success ? "SUCCESS" : "FAIL" : visit + " · NEXT VISIT");
        // Captured so that a confirmation callback arriving after a stop or a restart does
        // nothing.
        long request = generation;
        String profile = context.getSharedPreferences("talking-referee-v1", Context.MODE_PRIVATE)
                .getString("profile", "Male");
        // Any stored value other than "Female" falls back to "Male".
        if (!"Female".equals(profile)) profile = "Male";
        try {
            if (voice == null) voice = BundledGoogleReferee.get(context);
            // The no-argument callback ends normally, and the one-argument callback reports the
            // speech as unavailable.
            if (visit == null) {
                voice.submitPracticeConfirmation(voiceOwner, profile, success,
                        () -> confirmationEnded(request, false), unused -> confirmationEnded(request, true));
            } else {
                // Example: 1 gives "one point. Next visit active." and 25 gives "twenty five
                // points. Next visit active."
                String phrase = PracticeVoiceCommands.numberWords(visit)
                        + (visit == 1 ? " point." : " points.")
                        + " Next visit active.";
                voice.submit(voiceOwner, profile, Collections.<BundledGoogleReferee.Part>singletonList(
                        new BundledGoogleReferee.Part(phrase, 0)),
                        () -> confirmationEnded(request, false), unused -> confirmationEnded(request, true));
            }
        } catch (RuntimeException exception) {
            // A failure to get or start the voice is treated as unavailable speech, so the next
            // turn is still scheduled.
            confirmationEnded(request, true);
        }
    }

    private void confirmationEnded(long request, boolean unavailable) {
        // The awaitingSpeech check lets only the first of the two callbacks continue.
        if (!active(request) || !awaitingSpeech) return;
        awaitingSpeech = false;
        if (unavailable) listener.notice("Result saved. Voice confirmation is unavailable.");
        // The next turn starts 650 ms after the speech ends.
        schedule(650);
    }

    public void discard() {
        assertMain();
        if (!active() || pendingResult == null && pendingVisit == null) return;
        // A pending save can no longer be confirmed, so voice input is switched off.
        stop();
    }

    /**
     * No match and speech timeout retry after 1.2 s without counting as failures, while a set of
     * specific errors switches voice off at once with a tailored notice.
     */
    private void handleSystemError(int error) {
        if (error == SpeechRecognizer.ERROR_NO_MATCH
                || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            schedule(1_200);
            return;
        }
        if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
            fail("Android English recognition is unavailable. Choose Offline or use the result buttons.");
            return;
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            fail("Microphone permission is required for voice input.");
            return;
        }
        if (error == SpeechRecognizer.ERROR_NETWORK
                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            fail("Android voice needs a connection. Choose Offline or use the result buttons.");
            return;
        }
        if (error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS) {
            fail("Android voice needs a pause. Choose Offline or use the result buttons.");
            return;
        }
        // Other errors back off: the first retries after 1600 ms, the second after 3200 ms, and
        // the third switches voice off.
        if (++failures > 2) {
            fail("Voice input stopped. Tap the microphone to retry.");
            return;
        }
        state("RECONNECTING VOICE…");
        schedule(1_600L * failures);
    }

    private void clearSystemTimeout() {
        if (systemTimeout != null) main.removeCallbacks(systemTimeout);
        systemTimeout = null;
    }

    private void destroyRecognizer() {
        // Clearing the field first means a nested call sees null and does nothing; cancel and
        // destroy are guarded separately, so one throwing does not skip the other.
        SpeechRecognizer subject = recognizer;
        recognizer = null;
        if (subject == null) return;
        try {
            subject.cancel();
        } catch (RuntimeException ignored) {
        }
        try {
            subject.destroy();
        } catch (RuntimeException ignored) {
        }
    }

    private void schedule(long delayMs) {
        // Only one restart is ever queued; a later schedule replaces the earlier delay.
        main.removeCallbacks(restart);
        if (active()) main.postDelayed(restart, delayMs);
    }

    private boolean active() {
        return !closed && enabled && foreground;
    }

    /**
     * Matches only callbacks from the current session, that is, since the last stop.
     */
    private boolean active(long request) {
        return generation == request && active();
    }

    private boolean current(long request, long token) {
        return active(request) && gate.current(token);
    }

    private void fail(String reason) {
        // Stopping first means the listener sees the VOICE OFF state before the notice.
        stop();
        listener.notice(reason);
    }

    private void state(String label) {
        listener.stateChanged(label, listening, enabled);
    }

    private static void assertMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Practice voice must run on the main thread");
        }
    }

    @Override
    public void close() {
        assertMain();
        // A second close does nothing, and once closed, start returns at once.
        if (closed) return;
        stop();
        closed = true;
        microphone.close();
        if (voice != null) {
            voice.release(voiceOwner);
            voice = null;
        }
    }
}
