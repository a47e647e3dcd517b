/*
 * Turns match events into queued offline referee speech and keeps every live instance in step with
 * shared voice settings. Preparation, playback and failure recovery all go through one
 * BundledGoogleReferee. Generation and utterance counters make late callbacks from superseded
 * attempts do nothing, and main-looper timeouts turn stalls into problem(). Announcements flow
 * enqueue → drain → play → resolveParts one at a time, and each completion drains the next.
 * Settings changes write SharedPreferences and then fan out to every registered client, while
 * timed speech and the countdown use their own owner tokens so they can be cancelled apart from
 * announcements.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.Transliterator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public final class TalkingReferee {
    /**
     * Weak registry of every constructed instance; clients() prunes entries that were collected or
     * closed, so settings fan-out only reaches live referees.
     */
    private static final ArrayList<WeakReference<TalkingReferee>> CLIENTS = new ArrayList<>();

    private final SharedPreferences preferences;
    private final BundledGoogleReferee audio;
    private final TimedVoiceCountdown countdown;
    /**
     * Separate owner tokens let timed speech and countdown preparation be cancelled or released
     * without touching announcement playback, which is submitted with this instance as owner.
     */
    private final Object timedOwner = new Object();
    private final Object countdownPreparationOwner = new Object();
    /**
     * Bumped on every enabled or profile change and exposed through timedVoiceVersion, so callers
     * can tell that timed voice was scheduled under older settings; volatile so a read on another
     * thread sees the latest value.
     */
    private volatile long countdownSettingsVersion;
    /**
     * Incremented by stopAnnouncements; deferredSpeech snapshots it so actions wrapped before a
     * stop do nothing.
     */
    private volatile long cancellationVersion;
    private volatile String countdownProfile = "Male";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<RefereeSpeech.Announcement> pending = new ArrayDeque<>();
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    private boolean ready, initialized, speaking, previewing, closed;
    /**
     * utterance tags each playback so a completion from a cancelled one is ignored; generation
     * does the same for preparation attempts.
     */
    private long utterance, generation;
    /**
     * Counts failures since the last successful playback or settings change; only the first
     * failure schedules an automatic retry.
     */
    private int recoveries;
    private volatile boolean countdownEnabled;
    private String notice = "";
    private Runnable initTimeout, retry;
    /**
     * Armed by play for 85 s and cleared on completion or stop, so a submission that never reports
     * back is treated as a failure.
     */
    private final Runnable speechTimeout = () -> problem("Voice playback timed out. Try Preview again.");

    public TalkingReferee(Context context) {
        preferences = context.getSharedPreferences("talking-referee-v1", Context.MODE_PRIVATE);
        audio = BundledGoogleReferee.get(context.getApplicationContext());
        countdown = new TimedVoiceCountdown(context, audio::reserveCountdown);
        // Cached copies of the settings that the countdown suppliers read without going to
        // preferences.
        countdownEnabled = enabled();
        countdownProfile = profile();
        synchronized (CLIENTS) {
            CLIENTS.add(new WeakReference<>(this));
        }
        prepare();
    }

    /**
     * Walks the registry backwards so removing index i does not shift entries still to be visited,
     * and returns a snapshot so callers iterate without holding the lock.
     */
    private static ArrayList<TalkingReferee> clients() {
        ArrayList<TalkingReferee> live = new ArrayList<>();
        synchronized (CLIENTS) {
            for (int i = CLIENTS.size() - 1; i >= 0; i--) {
                TalkingReferee client = CLIENTS.get(i).get();
                if (client == null || client.closed) CLIENTS.remove(i);
                else live.add(client);
            }
        }
        return live;
    }

    /**
     * Starts a fresh attempt: the new generation turns the callbacks and the 45 s timeout of
     * earlier attempts into no-ops, and ready stays false until this attempt's success callback
     * runs, which also warms the countdown phrases.
     */
    private void prepare() {
        if (closed) return;
        clearPreparation();
        long started = ++generation;
        ready = false;
        initialized = false;
        initTimeout = () -> {
            if (!closed && started == generation && !ready) problem("Voice preparation timed out. Try Preview again.");
        };
        main.postDelayed(initTimeout, 45_000);
        audio.prepare(this, () -> {
            if (closed || started != generation) return;
            clearPreparation();
            ready = true;
            initialized = true;
            notice = "";
            warmCountdown();
            changed();
        }, reason -> {
            if (closed || started != generation) return;
            problem("Voice unavailable. Turn Talking referee off and on to retry.");
        });
    }

    private void clearPreparation() {
        if (initTimeout != null) {
            main.removeCallbacks(initTimeout);
            initTimeout = null;
        }
        if (retry != null) {
            main.removeCallbacks(retry);
            retry = null;
        }
    }

    /**
     * Records a failure: stops speech, advances generation so any in-flight preparation callback
     * is dropped, and shows the message. Example: a preparation timeout with recoveries at 0
     * schedules prepare() 400 ms later; if that attempt also fails, recoveries is 1 and the notice
     * stays until a settings change or a successful playback resets it.
     */
    private void problem(String message) {
        if (closed) return;
        stop();
        generation++;
        clearPreparation();
        ready = false;
        // initialized true with ready false makes status() report unavailable rather than
        // preparing.
        initialized = true;
        notice = message;
        if (recoveries++ == 0) {
            long current = generation;
            retry = () -> {
                retry = null;
                // Skips the retry if a newer attempt or failure has advanced generation in the
                // meantime.
                if (!closed && current == generation) prepare();
            };
            main.postDelayed(retry, 400);
        }
        changed();
    }

    public boolean enabled() {
        return preferences.getBoolean("enabled", false);
    }

    /**
     * Writes the shared preference, then applies it to every live client: each one stops, clears
     * its notice and failure count, and when enabling either prepares or re-warms its countdown.
     */
    public void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).apply();
        syncAccountPreference();
        for (TalkingReferee client : clients()) {
            client.stop();
            client.countdownEnabled = value;
            client.countdownSettingsVersion++;
            client.recoveries = 0;
            client.notice = "";
            // An already ready client only needs its countdown phrases warmed; disabling leaves
            // the voice prepared.
            if (value && !client.ready) client.prepare();
            else if (value) client.warmCountdown();
            client.changed();
        }
    }

    /**
     * Any stored value other than Female reads as Male.
     */
    public String profile() {
        return "Female".equals(preferences.getString("profile", "Male")) ? "Female" : "Male";
    }

    /**
     * Values other than Male and Female are ignored. Unlike setEnabled, a client that is not ready
     * starts preparing even while the referee is disabled.
     */
    public void setProfile(String value) {
        if (!"Male".equals(value) && !"Female".equals(value)) return;
        preferences.edit().putString("profile", value).apply();
        syncAccountPreference();
        for (TalkingReferee client : clients()) {
            client.stop();
            client.countdownProfile = value;
            client.countdownSettingsVersion++;
            client.recoveries = 0;
            client.notice = "";
            if (!client.ready) client.prepare();
            else client.warmCountdown();
            client.changed();
        }
    }

    /**
     * Publishes the combined setting as, for example, v1:on:Female, but only when a CloudSync
     * instance exists.
     */
    private void syncAccountPreference() {
        CloudSync sync = CloudSync.peek();
        if (sync != null) sync.refereePreferenceChanged("v1:" + (enabled() ? "on" : "off")
                + ":" + profile());
    }

    /**
     * Applies a synced value in the v1:on|off:profile form that syncAccountPreference writes; an
     * empty result from validation drops it. When the stored pair already matches, no client is
     * stopped or re-prepared.
     */
    static void applyAccountPreference(Context context, String value) {
        value = SyncStore.validRefereeVoice(value);
        if (value.isEmpty()) return;
        String[] parts = value.split(":");
        // Any second field other than on means disabled.
        boolean enabled = "on".equals(parts[1]);
        String profile = parts[2];
        SharedPreferences preferences = context.getSharedPreferences("talking-referee-v1",
                Context.MODE_PRIVATE);
        if (preferences.getBoolean("enabled", false) == enabled
                && profile.equals(preferences.getString("profile", "Male"))) return;
        preferences.edit().putBoolean("enabled", enabled).putString("profile", profile).apply();
        for (TalkingReferee client : clients()) {
            client.stop();
            client.countdownEnabled = enabled;
            client.countdownProfile = profile;
            client.countdownSettingsVersion++;
            client.recoveries = 0;
            client.notice = "";
            if (enabled && !client.ready) client.prepare();
            else if (enabled) client.warmCountdown();
            client.changed();
        }
    }

    public boolean ready() { return ready && !closed; }
    public boolean previewing() { return previewing; }

    public String activeLabel() { return profile() + " · British English"; }

    /**
     * Priority order is closed, then a pending notice, then the not-ready states, so a failure
     * message stays visible while a retry is preparing.
     */
    public String status() {
        if (closed) return "Voice unavailable";
        if (!notice.isEmpty()) return notice;
        if (!ready) return initialized ? "Voice unavailable" : "Preparing British voices…";
        return "British English · Offline";
    }

    /**
     * Empty only when ready with no notice, so settings screens show text only for problems or
     * preparation.
     */
    public String settingsNotice() {
        return ready && notice.isEmpty() ? "" : status();
    }

    public void listen(Runnable listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unlisten(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Iterates a copy so a listener can listen or unlisten during dispatch.
        ArrayList<Runnable> current = new ArrayList<>(listeners);
        for (Runnable listener : current) listener.run();
    }

    public String nameLanguage(String name) {
        return preferences.getString("name-language:" + name, "auto");
    }

    public String namePronunciation(String name) {
        return preferences.getString("name-pronunciation:" + name, "");
    }

    /**
     * Blank names are ignored and unknown languages become auto. A pronunciation over 100 code
     * points is rejected without saving; counting code points treats a surrogate pair as one
     * character.
     */
    public void setNamePronunciation(String name, String language, String pronunciation) {
        if (name == null || name.trim().isEmpty()) return;
        if (!"en".equals(language) && !"ru".equals(language) && !"zh".equals(language)) language = "auto";
        pronunciation = pronunciation == null ? "" : pronunciation.trim();
        if (pronunciation.codePointCount(0, pronunciation.length()) > 100) return;
        preferences.edit()
                .putString("name-language:" + name, language)
                .putString("name-pronunciation:" + name, pronunciation)
                .apply();
        notice = "";
        changed();
    }

    /**
     * UNDO stops queued and current announcements on every live client, even when the referee is
     * disabled, but leaves any scheduled countdown in place.
     */
    public void announce(MatchEngine.State old, MatchEngine.State current, String event, Object... details) {
        if ("UNDO".equals(event)) {
            for (TalkingReferee client : clients()) client.stopAnnouncements();
            return;
        }
        if (!enabled()) return;
        enqueue(RefereeSpeech.policy(old, current, event, details));
    }

    public void announceStart(MatchEngine.State state) {
        if (!enabled()) return;
        enqueue(RefereeSpeech.start(state));
    }

    public void announceStart(MatchEngine.State state, boolean plural) {
        if (!enabled()) return;
        enqueue(RefereeSpeech.start(state, plural));
    }

    public void say(String text) {
        if (!enabled()) return;
        enqueue(RefereeSpeech.plain(text));
    }

    static void stopAll() {
        for (TalkingReferee client : clients()) client.stop();
    }

    /**
     * Plays one phrase at a fixed moment on the monotonic clock, under the timed owner so it
     * replaces any earlier timed phrase. The delay is capped: a 10,000 ms request plays 4,500 ms
     * from now. current is checked here and also passed to the audio layer; success and failure
     * are ignored.
     */
    void sayTimed(String text, long delayMillis, BooleanSupplier current,
                  boolean interrupt) {
        // Cancels first, so even a rejected request clears the previous timed phrase.
        cancelTimedSpeech();
        if (!enabled() || !ready() || text == null || text.isEmpty()
                || delayMillis <= 0 || !current.getAsBoolean()) return;
        ArrayList<BundledGoogleReferee.Part> parts = new ArrayList<>();
        parts.add(new BundledGoogleReferee.Part(text, 0));
        audio.submitTimed(timedOwner, profile(), parts,
                SystemClock.elapsedRealtime() + Math.min(4_500, delayMillis), current, interrupt, () -> { },
                failure -> { });
    }

    /**
     * Asks the audio layer for countdown phrases in the current profile. The result reaches the
     * countdown only if the referee is still open, enabled and on that profile, so phrases
     * prepared for a superseded profile are dropped.
     */
    private void warmCountdown() {
        if (closed || !ready() || !enabled()) return;
        String profile = profile();
        countdownProfile = profile;
        countdownEnabled = true;
        audio.prepareCountdown(countdownPreparationOwner, profile,
                phrases -> {
                    if (!closed && countdownEnabled && profile.equals(countdownProfile)) {
                        countdown.prepare(phrases);
                    }
                }, warning -> Log.w("TalkingReferee", warning));
    }

    /**
     * Captures the profile at scheduling time; the supplier given to the countdown turns false
     * once the referee closes, is disabled, changes profile, or current turns false.
     */
    void scheduleCountdown(long deadline, long generation, BooleanSupplier current) {
        String profile = countdownProfile;
        countdown.schedule(deadline, generation, () -> !closed && countdownEnabled
                && profile.equals(countdownProfile) && current.getAsBoolean());
    }

    long timedVoiceVersion() {
        return countdownSettingsVersion;
    }

    void cancelTimedSpeech() {
        audio.cancel(timedOwner);
    }

    void cancelTimed() {
        cancelTimedSpeech();
        countdown.cancel();
    }

    /**
     * Wraps an action so it runs only if no stopAnnouncements happened between wrapping and
     * running; for example, an action wrapped before an UNDO is dropped.
     */
    Runnable deferredSpeech(Runnable action) {
        long frameGeneration = cancellationVersion;
        return () -> {
            if (!closed && frameGeneration == cancellationVersion) action.run();
        };
    }

    /**
     * Previews bypass the enabled setting but still need a ready voice; stop() first clears the
     * queue.
     */
    public void preview() {
        stop();
        play(RefereeSpeech.preview("en"), true);
    }

    public void previewName(String name) {
        stop();
        play(RefereeSpeech.namePreview(name), true);
    }

    public void cancelPreview() {
        if (previewing) stop();
    }

    /**
     * A trailing running-score announcement still waiting in the queue is replaced by whatever
     * arrives next: [A, score] plus B becomes [A, B], so a stale score is not read out.
     */
    private void enqueue(RefereeSpeech.Announcement announcement) {
        if (announcement.isEmpty() || !ready() || closed) return;
        if (!pending.isEmpty() && pending.peekLast().runningScore) pending.removeLast();
        pending.addLast(announcement);
        drain();
    }

    /**
     * The speaking flag keeps playback to one announcement at a time; play's completion callback
     * calls drain again.
     */
    private void drain() {
        if (!speaking && !pending.isEmpty()) play(pending.removeFirst(), false);
    }

    /**
     * Resolves the announcement to audio parts, arms the 85 s timeout and submits the parts under
     * a new utterance number. If every segment was dropped, it reports the warning and moves
     * straight to the next queued item.
     */
    private void play(RefereeSpeech.Announcement announcement, boolean preview) {
        if (!ready() || announcement.isEmpty()) return;
        notice = "";
        ArrayList<BundledGoogleReferee.Part> timed = resolveParts(announcement,
                audio.nameDictionary(), this::namePronunciation, TalkingReferee::romanize,
                warning -> notice = warning);
        if (timed.isEmpty()) {
            changed();
            drain();
            return;
        }
        long current = ++utterance;
        speaking = true;
        previewing = preview;
        main.removeCallbacks(speechTimeout);
        main.postDelayed(speechTimeout, 85_000);
        audio.submit(this, profile(), timed,
                () -> {
                    if (closed || current != utterance) return;
                    main.removeCallbacks(speechTimeout);
                    speaking = false;
                    previewing = false;
                    recoveries = 0;
                    drain();
                    changed();
                }, reason -> {
                    if (!closed && current == utterance) problem("Voice playback failed. Try Preview again.");
                });
        changed();
    }

    /**
     * Chooses the spoken text for each name segment in order of preference: a stored
     * pronunciation, then a dictionary entry, then romanization for names not detected as English.
     * A name that cannot be romanized is skipped with a warning. A part with zero pause merges
     * with the next segment, so segments A(200), B(0), C(0) give part A with 200 and part BC with
     * 0.
     */
    static ArrayList<BundledGoogleReferee.Part> resolveParts(RefereeSpeech.Announcement announcement,
                                                            NamePronunciationDictionary dictionary,
                                                            Function<String, String> overrides,
                                                            Function<String, String> romanizer,
                                                            Consumer<String> warning) {
        ArrayList<BundledGoogleReferee.Part> parts = new ArrayList<>();
        for (RefereeSpeech.Segment segment : announcement.segments) {
            String spoken = segment.text;
            SpeechText directRomaji = null;
            if (segment.name != null) {
                String override = overrides.apply(segment.name);
                SpeechText dictionarySpeech = dictionary.speech(segment.name, romanizer);
                if (override != null && !override.isEmpty()) {
                    spoken = RefereeSpeech.spokenName(override);
                } else if (dictionarySpeech != null) {
                    directRomaji = dictionarySpeech;
                } else if (!"en".equals(RefereeSpeech.languageOf(spoken))) {
                    String romanized = romanizer.apply(spoken);
                    if (romanized == null) {
                        warning.accept("Check this name's spoken form for British English.");
                        continue;
                    }
                    spoken = RefereeSpeech.spokenName(romanized);
                }
            }
            SpeechText speech = directRomaji != null ? directRomaji
                    : SpeechText.plain(RefereeSpeech.playbackText(segment, spoken));
            if (!parts.isEmpty() && parts.get(parts.size() - 1).pauseAfterMillis == 0) {
                speech = parts.remove(parts.size() - 1).speech.append(speech);
            }
            parts.add(new BundledGoogleReferee.Part(speech, segment.pauseAfterMillis));
        }
        return parts;
    }

    /**
     * Returns null below API 29, where this Transliterator class is not available, or if ICU
     * throws, so resolveParts falls back to a warning.
     */
    private static String romanize(String value) {
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            return LatinNames.CONVERTER.transliterate(value);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Holder class, so the transliterator is created only on first use, after the API check in
     * romanize.
     */
    private static final class LatinNames {
        // Converts names in any script to plain ASCII Latin.
        static final Transliterator CONVERTER =
                Transliterator.getInstance("Any-Latin; Latin-ASCII");
    }

    /**
     * Cancels timed voice and the countdown, then announcements; UNDO uses only the announcement
     * half.
     */
    public void stop() {
        cancelTimed();
        stopAnnouncements();
    }

    private void stopAnnouncements() {
        cancelTimedSpeech();
        // Bumping cancellationVersion and utterance invalidates deferred actions and the callback
        // of any playback in progress.
        cancellationVersion++;
        utterance++;
        pending.clear();
        main.removeCallbacks(speechTimeout);
        // The audio layer is only asked to cancel when this instance could have submitted
        // something.
        if (ready || speaking) audio.cancel(this);
        speaking = false;
        previewing = false;
        changed();
    }

    /**
     * Repeated calls do nothing. Marks closed first so every callback check bails out, releases
     * all three owner registrations, and calls clients() to prune this instance from the registry.
     */
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        clearPreparation();
        stop();
        ready = false;
        audio.release(this);
        audio.release(timedOwner);
        audio.release(countdownPreparationOwner);
        countdown.release();
        listeners.clear();
        clients();
    }
}
