/*
 * Plays short bundled interface tones through a SoundPool that allows one stream at a time,
 * turning event tags into samples and leaving some kinds of event silent. The constructor loads
 * each WAV asset and records its length. A sample can play only after the pool's load listener
 * adds it to ready. A sample requested with replace before that is remembered for up to 1.5
 * seconds and started when its load completes. While the welcome tone is active, other sounds are
 * held back, an alert is kept to play afterward, and afterWelcome callbacks wait on the
 * main-thread handler. closeAfterPlayback lets the audible tone run out before close releases the
 * pool.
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
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bundled UI sounds played through a single-stream sound pool; coin, timer and
 * countdown events stay silent here.
 */
final class InterfaceSounds implements AutoCloseable {
    private final Context context;
    private final SoundPool pool;
    /**
     * Ids the pool reported as loaded with status 0. This set is also the lock shared by the load
     * listener, play and close.
     */
    private final Set<Integer> ready = new HashSet<>();
    /**
     * Sample length in milliseconds, measured by InterfaceSoundDuration and keyed by pool id. It
     * is used to estimate when playback ends.
     */
    private final Map<Integer, Long> durations = new HashMap<>();
    private final int choice;
    private final int action;
    private final int back;
    private final int update;
    private final int alert;
    private final int offline;
    private final int keyInput;
    private final int keyDelete;
    private final int closeWindow;
    private final int autoSwitch;
    private final ArrayList<Runnable> welcomeComplete = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable welcomeFinished = this::finishWelcome;
    /**
     * The sample asked for with replace before it had loaded; 0 means none. Only one can wait, so
     * a newer request overwrites an older one.
     */
    private int pendingSample;
    /**
     * Deadline in elapsedRealtime after which a late load no longer plays the pending sample.
     */
    private long pendingUntil;
    private int afterWelcomeSample;
    /**
     * Start time of the last tone, used by the 70 ms throttle in play.
     */
    private long last;
    /**
     * Current stream id, which is stopped before the next start.
     */
    private int stream;
    /**
     * Estimated end of the audible tone, which closeAfterPlayback waits for.
     */
    private long playingUntil;
    private long welcomeUntil;
    private boolean closed;
    /**
     * Set by closeAfterPlayback: no new sounds start, but the pool stays alive until close runs.
     */
    private boolean closing;
    private boolean welcomeActive;

    InterfaceSounds(Context context) {
        this.context = context.getApplicationContext();
        // Initialize the shared feedback sound up front.
        ShareFeedbackSound.get(this.context);
        pool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Marking an id ready is done under the lock. The pending check is posted to the main
        // looper, so it touches pendingSample and calls play on the same thread as the handler's
        // other callbacks. For example, a welcome requested at 1000 gets pendingUntil 2500: if it
        // loads at 1800 it plays, and if it loads at 2600 it is ignored.
        pool.setOnLoadCompleteListener((p, id, status) -> {
            synchronized (ready) {
                if (!closed && status == 0) ready.add(id);
            }
            handler.post(() -> {
                if (!closed && !closing && status == 0 && pendingSample == id &&
                        SystemClock.elapsedRealtime() < pendingUntil) {
                    pendingSample = 0;
                    play(id, true);
                }
            });
        });
        // load returns 0 for a missing asset, and play ignores id 0, so an unavailable sound is
        // silent.
        choice = load("choice");
        action = load("action");
        back = load("back");
        update = load("update");
        alert = load("alert");
        offline = load("offline-welcome");
        keyInput = load("keyboard-input");
        keyDelete = load("keyboard-backspace");
        closeWindow = load("close-window");
        autoSwitch = load("auto-switch");
    }

    /**
     * The setting defaults to true when it was never stored. play reads it on every call, so a
     * change takes effect at once.
     */
    static boolean enabled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("interface-feedback", Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
    }

    static void setEnabled(Context context, boolean value) {
        context.getApplicationContext()
                .getSharedPreferences("interface-feedback", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", value).apply();
    }

    /**
     * The asset is opened twice: as a descriptor for the pool and as a stream for measuring its
     * length. The duration is stored under the id the pool returns.
     */
    private int load(String name) {
        try (AssetFileDescriptor file =
                     context.getAssets().openFd("interface/" + name + ".wav");
             InputStream raw = context.getAssets().open("interface/" + name + ".wav")) {
            long millis = InterfaceSoundDuration.read(raw);
            int id = pool.load(file, 1);
            durations.put(id, millis);
            return id;
        } catch (IOException error) {
            Log.e("InterfaceSounds", "Bundled UI sound unavailable: " + name,
                    error);
            return 0;
        }
    }

    /**
     * The checks run in order and most use contains, so the first match wins. "TIMER_END" stays
     * silent because TIMER is tested before END, "MATCH_END" plays the action tone, and an unknown
     * or null event falls through to the choice tone.
     */
    void feedback(String tag) {
        String event = InterfaceSoundEvent.resolve(tag);
        String descriptor = event == null ? "" : event.toUpperCase(Locale.ROOT);
        if (descriptor.equals("HAPTIC_ONLY")) {
            // Haptic-only events have no sound.
        } else if (descriptor.contains("COIN") || descriptor.contains("TIMER") ||
                descriptor.contains("COUNTDOWN")) {
            // Coin, timer and countdown events stay silent.
        } else if (descriptor.equals("KEY_INPUT")) {
            play(keyInput);
        } else if (descriptor.equals("KEY_DELETE")) {
            play(keyDelete);
        } else if (descriptor.contains("KEY")) {
            // Other key events stay silent.
        } else if (descriptor.equals("ALERT")) {
            play(alert);
        } else if (descriptor.equals("OFFLINE_WELCOME")) {
            welcome();
        } else if (descriptor.equals("SHARE")) {
            share(null);
        } else if (descriptor.equals("AUTO_SWITCH")) {
            play(autoSwitch, true);
        } else if (descriptor.contains("CLOSE")) {
            play(closeWindow);
        } else if (descriptor.contains("BACK") || descriptor.equals("UNDO")) {
            back();
        } else if (descriptor.contains("UPDATE")) {
            update();
        } else if (descriptor.contains("OPEN") || descriptor.contains("START") || descriptor.contains("CREATE") ||
                descriptor.contains("CONFIRM") || descriptor.contains("END") || descriptor.contains("FINISH")) {
            action();
        } else {
            play(choice);
        }
    }

    /** Plays the share sound; once closing, runs completion directly. */
    void share(Runnable completion) {
        if (closed || closing) {
            if (completion != null) completion.run();
            return;
        }
        // The share sound comes from ShareFeedbackSound, not from this pool, so closing this
        // object does not cut it short.
        ShareFeedbackSound.get(context).play(completion);
    }

    /** Plays the offline welcome tone. */
    void welcome() {
        play(offline, true);
    }

    /** Runs completion after any startup welcome tone has finished. */
    void afterWelcome(Runnable completion) {
        // Once closing has started, the completion is dropped without running, unlike share, which
        // still runs it.
        if (completion == null || closed || closing) return;
        if (welcomeActive) welcomeComplete.add(completion);
        else completion.run();
    }

    void action() {
        play(action);
    }

    void back() {
        play(back);
    }

    void update() {
        play(update);
    }

    private void play(int id) {
        play(id, false);
    }

    private void play(int id, boolean replace) {
        // replace lets a call skip the 70 ms throttle and queue itself while its sample is still
        // loading.
        if (closed || closing || id == 0 || !enabled(context)) return;
        // Only the welcome, alert and auto-switch tones may sound while the
        // share sound is playing.
        if (id != offline && id != alert && id != autoSwitch &&
                ShareFeedbackSound.get(context).isPlaying()) {
            return;
        }
        // Nothing plays when the music stream is muted or at zero volume.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null || audio.isStreamMute(AudioManager.STREAM_MUSIC) ||
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return;
        // Keep the startup welcome isolated, but retain an alert to play
        // immediately afterward.
        if (welcomeActive && id != offline) {
            // Only an alert survives the welcome, and only the latest one; every other sound
            // requested meanwhile is discarded.
            if (id == alert) afterWelcomeSample = id;
            return;
        }
        synchronized (ready) {
            if (!ready.contains(id)) {
                if (replace) {
                    pendingSample = id;
                    pendingUntil = SystemClock.elapsedRealtime() + 1500L;
                    // A welcome still loading blocks other sounds until it
                    // plays or its wait expires.
                    if (id == offline) holdWelcomeUntil(pendingUntil);
                }
                return;
            }
        }
        long now = SystemClock.elapsedRealtime();
        // A tap throttle: with a tone at 1000, another at 1050 is dropped and one at 1075 plays.
        if (!replace && now - last < 70L) return;
        last = now;
        // Stopping the previous stream keeps to one tone even before the pool's stream limit acts.
        if (stream != 0) pool.stop(stream);
        stream = pool.play(id, .65F, .65F, 1, 0, 1F);
        // A stream id of 0 means the start failed, so nothing is counted as audible. Otherwise,
        // for example, a 400 ms sample started at 1000 gives 1450.
        playingUntil = stream == 0 ? now : now +
                durations.getOrDefault(id, 0L) + 50L;
        if (id == offline) {
            // A welcome that failed to start ends at once, so it cannot block other sounds.
            if (stream == 0) finishWelcome();
            else holdWelcomeUntil(playingUntil);
        }
    }

    /**
     * Keeps one scheduled finish: calling again moves the deadline, for example from the load wait
     * to the actual end of playback.
     */
    private void holdWelcomeUntil(long deadline) {
        welcomeActive = true;
        welcomeUntil = deadline;
        handler.removeCallbacks(welcomeFinished);
        handler.postDelayed(welcomeFinished,
                Math.max(0L, deadline - SystemClock.elapsedRealtime()));
    }

    /**
     * Copying and clearing the lists before acting means a completion that calls afterWelcome runs
     * immediately rather than being added to the list being iterated. The kept alert plays with
     * replace so the throttle cannot drop it.
     */
    private void finishWelcome() {
        if (closed || closing) return;
        welcomeActive = false;
        welcomeUntil = 0L;
        handler.removeCallbacks(welcomeFinished);
        // Drop a welcome that is still waiting to load.
        if (pendingSample == offline) pendingSample = 0;
        int selected = afterWelcomeSample;
        afterWelcomeSample = 0;
        ArrayList<Runnable> completions = new ArrayList<>(welcomeComplete);
        welcomeComplete.clear();
        if (selected != 0) play(selected, true);
        for (Runnable completion : completions) completion.run();
    }

    /** Stops queued feedback but lets a tone that is already audible decay. */
    void closeAfterPlayback() {
        if (closed || closing) return;
        closing = true;
        pendingSample = 0;
        welcomeComplete.clear();
        // This cancels any scheduled welcome finish, so afterWelcome callbacks never run after
        // closing begins.
        handler.removeCallbacksAndMessages(null);
        long remaining = Math.max(0L, playingUntil - SystemClock.elapsedRealtime());
        // When no tone is audible, for example the last start failed or its end estimate has
        // passed, the pool is closed at once.
        if (remaining == 0L) close();
        else handler.postDelayed(this::close, remaining);
    }

    @Override
    public void close() {
        // Clearing ready under the lock stops a load callback that races with close from adding an
        // id afterward. The closed flag makes a second close return before pool.release.
        synchronized (ready) {
            if (closed) return;
            closed = true;
            ready.clear();
            pendingSample = 0;
        }
        welcomeComplete.clear();
        handler.removeCallbacksAndMessages(null);
        pool.release();
    }
}
