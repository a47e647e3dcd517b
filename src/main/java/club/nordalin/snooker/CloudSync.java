/*
 * Runs one process-wide sync engine that owns the persisted SyncStore and a single daemon worker
 * thread. Public entry points queue work on that thread, send HTTP steps through request() against
 * a Config snapshot, hand the replies to the store and post callbacks to the main looper. round()
 * is the central pass: token revocations, the account check and command uploads, then account-only
 * steps (removed receipts, legacy creates, preferences, library visibility, publish, switch
 * notices, guest imports and history). A transport failure posts one delayed retry and may move
 * the account to its other server. Fields shared with the main thread are volatile or guarded by
 * the instance monitor, and files are replaced through a forced temporary file and an atomic move.
 */
package club.nordalin.snooker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide owner of the persisted SyncStore and the worker that talks to the app's API server.
 * Network steps run on one worker thread against a Config snapshot and hand their results back to
 * the store, which refuses stale ones. Callbacks run on the main thread.
 */
public final class CloudSync {
    /** What the account screens show for one origin. */
    public static final class SyncStatus {
        /**
         * One of SIGNED_OUT, ACCOUNT_BLOCKED, UPDATE_REQUIRED, RESTRICTED, API_OFF, OFFLINE,
         * REVIEW_REQUIRED, CHECKING, CONNECTING, PENDING or SYNCED, picked by syncStatus in that
         * order of precedence.
         */
        public final String state;
        public final boolean signedIn;
        /**
         * Copied from historyActive when the status is built, so it reflects the transfer at that
         * moment and is not updated afterwards.
         */
        public final boolean historyLoading;
        public final String historyDetail;
        public final String origin;
        /**
         * Only queued match commands are counted here; queued visibility changes can make the
         * state PENDING but are not carried as a separate count.
         */
        public final int pendingActions;
        public final int pendingPreferences;

        /**
         * syncStatus fills every field from one ConnectionSnapshot, so the counts and the state
         * agree with each other.
         */
        SyncStatus(String state, boolean signedIn, boolean historyLoading, String historyDetail,
                   String origin, int pendingActions, int pendingPreferences) {
            this.state = state;
            this.signedIn = signedIn;
            this.historyLoading = historyLoading;
            this.historyDetail = historyDetail;
            this.origin = origin;
            this.pendingActions = pendingActions;
            this.pendingPreferences = pendingPreferences;
        }
    }

    /** A null error means success. */
    public interface Checked { void done(String error); }
    /**
     * Exactly one of the two methods is called for each ensureWorkRoleAsync call, always on the
     * main thread: success with the grant when no exception was raised, failure with the mapped
     * message otherwise.
     */
    public interface QuotaCallback { void success(QuotaGrant grant); void failure(String error); }
    public interface PlayersCallback { void done(PlayerStats.Book book, String error); }
    public interface BenefitsCallback { void done(JSONObject body, String error); }

    /**
     * An HTTP refusal: the status and the code of the {"error":{"code":…}} body, with the message
     * the user sees.
     */
    static final class Failure extends IOException implements AdmissionOutcome.ServerFailure {
        /**
         * The HTTP status of the refusal; for a 401 reported through HttpRetryException it comes
         * from that exception, with no code and no body.
         */
        final int status;
        /**
         * Either a code matching [A-Z0-9_]{1,64} or "", so comparisons such as
         * "PLAYER_LIMIT_REACHED".equals(code) never see arbitrary server text.
         */
        final String code;
        /**
         * The whole parsed reply of the refusal, or null when none was read; controlMoved and
         * visibility read error.current from it.
         */
        final JSONObject body;

        /**
         * The message is the user-facing text from UserFacingError.backend, so message() can
         * return getMessage() unchanged for any Failure.
         */
        Failure(int status, String code, JSONObject body) {
            super(UserFacingError.backend(code, status));
            this.status = status;
            this.code = code;
            this.body = body;
        }

        /**
         * These two getters expose the code and status through AdmissionOutcome.ServerFailure for
         * callers that only know that interface.
         */
        @Override public String responseCode() { return code; }
        @Override public int responseStatus() { return status; }
    }

    /**
     * Runs and tests point the code's fixed API origins at one local server with
     * -Dsnooker.api.origin=http://127.0.0.1:PORT.
     */
    static final String ORIGIN_PROPERTY = "snooker.api.origin";

    /**
     * Volatile so the unlocked fast path in get() and peek() sees a fully built instance published
     * inside the synchronized block.
     */
    private static volatile CloudSync instance;

    public final SyncStore store;
    private final Context context;
    /**
     * Defaults to 1 when package info cannot be read; it is sent as X-App-Version-Code on every
     * request and checked against the access policy's update and block rules.
     */
    private final long versionCode;
    /**
     * Every callback of this class is posted through this handler, so UI code never runs on the
     * worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs all queued work in submission order, so two rounds, a sign-in and a
     * player write never touch the network or the store at the same time; the daemon flag keeps it
     * from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "cloud-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the per-session account check state that checkAccount updates and syncStatus and the
     * manual profile refresh read.
     */
    private final AccountConnectionState accountCheck = new AccountConnectionState();
    /**
     * Per-origin cache of the access policy the server returns with sign-in and profile replies;
     * cleared for an origin on sign-out.
     */
    private final AccountAccessCache access;
    /**
     * Set from any thread by setAppUpdateRequired; while true, round sends nothing and syncStatus
     * reports UPDATE_REQUIRED.
     */
    private volatile boolean appUpdateRequired;
    /**
     * Written on the worker and read from the UI through historyTransferActive and syncStatus,
     * hence volatile.
     */
    private volatile boolean historyActive;
    private volatile String historyDetail = "";
    /**
     * Guarded by the instance monitor through the synchronized roleChanged and workRoleGeneration.
     */
    private long workRoleGeneration;
    /**
     * Built lazily by the synchronized quotaAccess(); stays null while construction fails, so each
     * later call tries again.
     */
    private QuotaAccess quota;
    /**
     * Guarded by the instance monitor; true while one delayed retry is posted, so repeated
     * failures post only one.
     */
    private boolean retryPosted;
    private final AccountServices accountServices = new AccountServices(this::request);
    private final ManualAccountSync manualSync;
    /**
     * Set by pauseHistoryTransfer from the UI and cleared by a manual history refresh or a new
     * sign-in; waits() and the history gate in round read it.
     */
    private volatile boolean historyPaused;
    /**
     * Long.MIN_VALUE means the history check is due now; otherwise the elapsed-realtime millis of
     * the last check.
     */
    private long historyCheckedAt = Long.MIN_VALUE;
    private final HistoryPageCache pages;
    private final BackgroundHistoryPriority historyPriority = new BackgroundHistoryPriority();
    private final MarkerStatisticsHistory markerStatistics = new MarkerStatisticsHistory();
    private final LiveUploadPriority liveUploads = new LiveUploadPriority();
    private final AutoApiFailover failover = new AutoApiFailover();
    /** When the posted retry runs, and the connection it was posted for. */
    private volatile long retryAt;
    /**
     * -1 matches no connection epoch, so before any retry is posted round passes 0 as the retry
     * time and does not wait.
     */
    private volatile long retryEpoch = -1L;
    /**
     * Built on first use by legacyCreates() and kept for the life of this instance.
     */
    private LegacyCreateSnapshot legacyCreates;
    /**
     * Starts at -1 so the first account round of any connection always runs the legacy snapshot
     * step.
     */
    private long legacyEpoch = -1L;

    /**
     * Order matters: the directory must exist before the clock anchor and store files are opened,
     * and the store must be recovered before any worker task can read it; a missing directory
     * makes get() throw.
     */
    private CloudSync(Context context) throws IOException {
        this.context = context;
        // The no-backup directory keeps the store, journal and clock anchor out of Android's
        // automatic backup, so a restored device does not resume another installation's queues.
        File directory = new File(context.getNoBackupFilesDir(), "cloud-sync");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Saved cloud state is unavailable.");
        }
        // Elapsed realtime, wall time and a boot id feed SessionClock; the boot id is the global
        // boot count, or "unknown" when reading it throws.
        SessionClock clock = new SessionClock(new SessionClock.Source() {
            @Override public long elapsedMillis() { return SystemClock.elapsedRealtime(); }
            @Override public long wallMillis() { return System.currentTimeMillis(); }
            @Override public String bootId() {
                try {
                    return String.valueOf(Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.BOOT_COUNT));
                } catch (Exception unknown) {
                    return "unknown";
                }
            }
        }, new FileBytes(new File(directory, "clock.anchor")));
        // The snapshot and the journal live beside each other; syncDirectory is handed to the
        // persistence layer so it can make its own file changes durable in the directory.
        store = new SyncStore(new SyncJournalPersistence(
                new FileBytes(new File(directory, "store.snapshot")),
                new File(directory, "store.journal"), CloudSync::syncDirectory), clock);
        // A clock that lost its boot needs review before running matches go on, and a long
        // journal tail is folded into the snapshot.
        store.recoverRunningClocks();
        store.checkpointJournal();
        access = new AccountAccessCache(context);
        pages = new HistoryPageCache(directory);
        // Falls back to 1 when the package manager lookup throws.
        long code = 1L;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = info.getLongVersionCode();
        } catch (Exception ignored) {
        }
        versionCode = code;
        // Each backend method moves its work onto the worker and posts the outcome to the main
        // thread, so ManualAccountSync itself never blocks.
        manualSync = new ManualAccountSync(new ManualAccountSync.Backend() {
            @Override public boolean current(SyncStore.Config session) {
                return store.isAccountCurrent(session);
            }
            @Override public void profile(SyncStore.Config session, ManualAccountSync.Done done) {
                worker.execute(() -> {
                    String error;
                    try {
                        // A check that found no network reports its error; a rejected session
                        // reports the sign-in message.
                        error = checkAccount(session, true) ? null : accountCheck.error(session);
                        // An empty error means the server rejected the session rather than being
                        // unreachable; it is shown as the backend's 401 message.
                        if (error != null && error.isEmpty()) error = UserFacingError.backend("", 401);
                    } catch (Exception failure) {
                        error = message(failure);
                    }
                    String result = error;
                    main.post(() -> done.done(result));
                });
            }
            @Override public void preferences(SyncStore.Config session, ManualAccountSync.Done done) {
                worker.execute(() -> report(done, () -> CloudSync.this.preferences(session)));
            }
            @Override public void uploads(SyncStore.Config session, ManualAccountSync.Done done) {
                worker.execute(() -> report(done, () -> CloudSync.this.uploads(session)));
            }
            @Override public void history(SyncStore.Config session, ManualAccountSync.HistoryDone done) {
                worker.execute(() -> {
                    // A manual refresh clears a pause first, so a transfer the user stopped runs
                    // again when they ask for it.
                    historyPaused = false;
                    boolean ongoing = false;
                    String error = null;
                    try {
                        ongoing = CloudSync.this.history(session);
                    } catch (Exception failure) {
                        error = message(failure);
                    }
                    // The outcome is copied into effectively final locals because the lambda
                    // posted to the main thread can only capture those.
                    boolean result = ongoing;
                    String message = error;
                    main.post(() -> done.done(message, result));
                });
            }
        });
    }

    /** Password recovery and the account's device list, sent through this instance's requests. */
    AccountServices accountServices() {
        return accountServices;
    }

    /** The manual refresh round (profile, preferences, uploads, history) of the account screens. */
    ManualAccountSync manualSync() {
        return manualSync;
    }

    /**
     * Same shape as finish, but for ManualAccountSync's Done callback, which is always present;
     * the step's exception becomes the reported message.
     */
    private void report(ManualAccountSync.Done done, Step step) {
        String error = null;
        try {
            step.run();
        } catch (Exception failure) {
            error = message(failure);
        }
        String result = error;
        main.post(() -> done.done(result));
    }

    /** Creates the one instance on first use; later calls return it. */
    public static CloudSync get(Context context) throws IOException {
        // One instance per application, so a new application object (a new process) gets its own.
        Context application = context.getApplicationContext();
        // The unlocked read returns the existing instance only when it was built for this same
        // application context.
        CloudSync current = instance;
        if (current != null && current.context == application) return current;
        synchronized (CloudSync.class) {
            // Checked again under the lock, so two threads arriving together build only one
            // instance for the application.
            if (instance == null || instance.context != application) instance = new CloudSync(application);
            return instance;
        }
    }

    /** The instance, or null while none was created (guest and offline use). */
    public static CloudSync peek() {
        return instance;
    }

    /**
     * Where a request for origin goes. With -Dsnooker.api.origin set, the code's fixed origins
     * (the documentation addresses https://203.0.113.x of DeploymentConfig, TrustedOrigins and
     * ServerPickerView, and the *.example public origins of TrustedOrigins) go to that origin
     * instead, with /RU kept in the path for the RU node's origins so that one local server can
     * answer as either node; any other origin, such as a local server the user entered, is used
     * as it is.
     */
    static String endpoint(String origin) {
        // With the property unset or empty, every origin is returned unchanged; request() appends
        // the path to whatever this returns.
        String local = System.getProperty(ORIGIN_PROPERTY, "");
        if (local.isEmpty() || origin == null) return origin;
        // The operator precedence makes this a prefix test, or an https origin ending in
        // ".example"; either counts as one of the code's fixed origins.
        boolean fixed = origin.startsWith("https://203.0.113.")
                || origin.startsWith("https://") && origin.endsWith(".example");
        boolean ru = TrustedOrigins.acceptsReply(TrustedOrigins.origin("RU"), origin);
        // With the property set to a local origin L, a fixed origin accepted for the RU node
        // becomes L + "/RU", another fixed origin becomes L, and any other origin is left as it
        // is.
        return fixed ? local + (ru ? "/RU" : "") : origin;
    }

    /** Creates an account on origin with email and password, and signs this device in to it. */
    public void register(String origin, String email, String password, Checked callback) {
        // Abandoning other attempts and the store's registration check run before the password
        // policy, so a blocked origin or email is reported before a weak password; any exception
        // is reported through finish.
        worker.execute(() -> finish(callback, () -> {
            abandonOtherAttempts(email);
            store.checkAccountRegistration(origin, email);
            NewPasswordPolicy.require(password);
            signIn("/v1/account/register", origin, email, password);
        }));
    }

    /**
     * Signs this device in to an existing account on origin. When the server asks for a code sent
     * to the email instead, the challenge is saved (store.pendingAccountChallenge), the callback
     * reports no error and verifyAccountChallenge finishes the sign-in.
     */
    public void signIn(String origin, String email, String password, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            // Unlike register, no password policy is applied here, so existing accounts with older
            // passwords can still sign in.
            abandonOtherAttempts(email);
            store.checkAccountSignIn(origin, email);
            signIn("/v1/account/sign-in", origin, email, password);
        }));
    }

    /** Finishes the saved sign-in attempt with the code from the email of its challenge. */
    public void verifyAccountChallenge(SyncStore.AccountChallenge challenge, String code, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            // Throws when the challenge is no longer the saved one, so a stale code screen cannot
            // finish an attempt that was replaced or cancelled.
            SyncStore.PendingAccountLogin pending = challengedAttempt(challenge);
            // A wrong or expired code leaves the attempt and its challenge as they are.
            JSONObject reply = request(pending.origin, null, "POST", "/v1/account/challenges/verify",
                    new JSONObject().put("challengeId", challenge.id).put("installationId", pending.installationId)
                            .put("code", code).put("trustedDeviceToken", store.trustedDeviceToken(pending.origin)));
            signedIn(pending, reply);
        }));
    }

    /** Asks the server to send the challenge's code again; the new challenge replaces it. */
    public void resendAccountChallenge(SyncStore.AccountChallenge challenge, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            SyncStore.PendingAccountLogin pending = challengedAttempt(challenge);
            JSONObject reply = request(pending.origin, null, "POST", "/v1/account/challenges/resend",
                    new JSONObject().put("challengeId", challenge.id).put("installationId", pending.installationId));
            // The reply's challenge is saved over the old one, so only its id is accepted by
            // verify afterwards.
            store.saveAccountChallenge(challenge(pending.origin, reply.getJSONObject("challenge")), pending, null);
        }));
    }

    /** The sign-in attempt a still saved challenge belongs to. */
    private SyncStore.PendingAccountLogin challengedAttempt(SyncStore.AccountChallenge challenge) throws IOException {
        SyncStore.PendingAccountLogin pending = store.pendingAccountLogin(challenge.origin);
        SyncStore.AccountChallenge saved = store.pendingAccountChallenge(challenge.origin);
        // Comparing ids refuses a challenge object that the UI kept after a resend or a new
        // sign-in replaced it.
        if (pending == null || saved == null || !saved.id.equals(challenge.id)) {
            throw new IOException("This sign-in attempt is no longer current.");
        }
        return pending;
    }

    /**
     * A sign-in with another email gives up an unfinished attempt (one whose reply never came), so
     * it does not block every later sign-in; its token is revoked.
     */
    private void abandonOtherAttempts(String email) throws IOException {
        // The store decides which attempts conflict with email; each is cancelled so the new
        // attempt can begin.
        for (SyncStore.PendingAccountLogin attempt : store.conflictingAccountAttempts(email)) {
            store.cancelAccountAttempt(attempt);
        }
    }

    /** Signs out locally at once; the session token is revoked on the server when it is reached. */
    public void signOut(String origin, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            // The local sign-out happens first so the device is signed out even offline;
            // revocations then tries the queued token now, and one that cannot be sent stays
            // queued for a later round.
            store.signOutAccount(origin);
            access.clear(SyncStore.normalizeOrigin(origin));
            revocations();
        }));
    }

    /** Sends what the store has queued for the selected server. */
    public void sync() {
        // The scoring step is noted on the calling thread before the round is queued, so history
        // priority sees a new step at once.
        observeScoring();
        worker.execute(this::round);
    }

    /**
     * Notes the selected match's scoring step, so the history transfer waits while it is in play
     * (BackgroundHistoryPriority).
     */
    private void observeScoring() {
        // Any failure to read the current match clears the scoring mark, so an unreadable state
        // never holds the history transfer back.
        try {
            SyncStore.Status live = store.currentStatus();
            MatchEngine engine = live == null ? null : store.currentEngine();
            if (engine == null) historyPriority.clearScoring();
            else historyPriority.observe(store.config(), live.id, live.localRevision, engine.getState(),
                    SystemClock.elapsedRealtime());
        } catch (Exception unreadable) {
            historyPriority.clearScoring();
        }
    }

    /** Legacy connection: pairs this device with the one-time code the server gave, without an account. */
    public void connect(String origin, String code, String deviceName, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            // The pending pairing, with its device-made token, is saved before the request, so a
            // lost reply can be sent again with the same token.
            SyncStore.PendingConnection pending = store.beginConnection(origin, code);
            JSONObject reply = request(pending.origin, null, "POST", "/v1/devices/pair", new JSONObject()
                    .put("code", pending.code).put("deviceToken", pending.token).put("deviceName", deviceName));
            store.configure(pending.origin, pending.token, reply.getString("deviceId"), deviceName);
            // Called on the worker, sync only queues a round behind this task; it does not run it
            // inline.
            sync();
        }));
    }

    /** Selects another saved server; its own queue is sent from then on. */
    public void switchServer(String origin, Checked callback) {
        worker.execute(() -> finish(callback, () -> {
            store.switchServer(origin);
            sync();
        }));
    }

    public void changePassword(String current, String replacement, Checked callback) {
        // The config is captured on the calling thread, so the change is tied to the session
        // selected when the user asked for it.
        SyncStore.Config config = store.config();
        worker.execute(() -> finish(callback, () -> {
            NewPasswordPolicy.require(replacement);
            // The operation id is saved before the request, so a reply that is lost can be matched
            // to the same operation later.
            String operation = store.beginPasswordChange(config);
            JSONObject reply;
            try {
                reply = request(config.origin, config.token, "POST", "/v1/account/password", new JSONObject()
                        .put("operationId", operation).put("currentPassword", current)
                        .put("newPassword", replacement));
            } catch (Failure refused) {
                // Only a client refusal drops the operation; a server error or a network failure
                // keeps it pending.
                if (refused.status < 500) store.rejectPasswordChange(config, operation);
                throw refused;
            }
            store.finishPasswordChange(config, operation, profile(config.origin, reply.getJSONObject("account")));
        }));
    }

    private interface Step { void run() throws Exception; }

    /**
     * The callback may be null, so fire-and-forget callers still get the step run and its
     * exception swallowed into a message.
     */
    private void finish(Checked callback, Step step) {
        String error = null;
        try {
            step.run();
        } catch (Exception failure) {
            error = message(failure);
        }
        String result = error;
        if (callback != null) main.post(() -> callback.done(result));
    }

    /**
     * The attempt (installation id and device-made bearer token) is saved before the request, so
     * a lost reply is retried with the same token; a refusal drops it.
     */
    private void signIn(String path, String origin, String email, String password) throws Exception {
        // The attempt is persisted before anything is sent; this is what makes a retry after a
        // lost reply reuse the same installation id and token.
        SyncStore.PendingAccountLogin pending = store.beginAccountLogin(origin, email);
        // A device that once entered an emailed code sends its trusted token, so it is not asked again.
        JSONObject body = new JSONObject().put("email", pending.email).put("password", password)
                .put("installationId", pending.installationId).put("deviceToken", pending.token)
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                .put("trustedDeviceToken", store.trustedDeviceToken(pending.origin));
        // The legacy token and device id are sent only when the store holds them, letting the
        // server link an earlier pairing to the account.
        if (!pending.legacyToken.isEmpty()) body.put("legacyDeviceToken", pending.legacyToken);
        if (!pending.deviceId.isEmpty()) body.put("deviceId", pending.deviceId);
        JSONObject reply;
        try {
            reply = request(pending.origin, null, "POST", path, body);
        } catch (Failure refused) {
            // A 4xx refusal drops the attempt; a 5xx or a network failure keeps it, so the next
            // try sends the same token.
            if (refused.status < 500) store.rejectAccountLogin(pending);
            throw refused;
        }
        JSONObject challenge = reply.optJSONObject("challenge");
        if (challenge != null) {
            // The server sent a code to the email; the attempt waits for it.
            store.saveAccountChallenge(challenge(pending.origin, challenge), pending, null);
            return;
        }
        signedIn(pending, reply);
    }

    /** An emailed-code request of the server as SyncStore's AccountChallenge for origin. */
    private static SyncStore.AccountChallenge challenge(String origin, JSONObject challenge) throws Exception {
        // id, purpose, expiresAtMs and deliveryStatus are required and a missing one throws, which
        // finish reports as the error; maskedEmail and resendAfterMs default to "" and 0.
        return new SyncStore.AccountChallenge(challenge.getString("id"), origin, challenge.getString("purpose"),
                challenge.optString("maskedEmail", ""), challenge.getLong("expiresAtMs"),
                challenge.optLong("resendAfterMs"), challenge.getString("deliveryStatus"));
    }

    /** Saves the session the server opened for the attempt and starts syncing it. */
    private void signedIn(SyncStore.PendingAccountLogin pending, JSONObject reply) throws Exception {
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        // The saved config is read back after configureAccount, so the access policy and the check
        // below use the session the store just recorded.
        store.configureAccount(pending, reply.getString("deviceId"), deviceName,
                profile(pending.origin, reply.getJSONObject("account")));
        SyncStore.Config config = store.serverConfig(pending.origin);
        access.accept(config, reply.optJSONObject("access"));
        long now = SystemClock.elapsedRealtime();
        // When a manual check could begin, it is finished at once with no error, since the sign-in
        // reply itself proved the session; the first round then need not fetch the profile again.
        if (accountCheck.beginManual(config) != 0L) accountCheck.finish(config, config, now, null);
        historyPaused = false;
        // Both resets make the new session's first round compare account history with this device
        // immediately.
        historyCheckedAt = Long.MIN_VALUE;
        try {
            // A grant saved before this sign-in is used again only after the server renews it.
            quotaAccess().requireLoginRevalidation(store, config);
        } catch (IllegalStateException noAuthority) {
            // Without the activation authority no grant can be saved.
        }
        sync();
    }

    /** The server's account object as SyncStore's AccountProfile for origin. */
    static SyncStore.AccountProfile profile(String origin, JSONObject account) throws Exception {
        // accountId, email, expiresAtMs and plan are required; every other field is optional, with
        // "" strings, false flags, 0 numbers and the "club" overlay theme as defaults.
        String displayName = account.optString("displayName", "");
        return new SyncStore.AccountProfile(origin, account.getString("accountId"),
                account.getString("email"), displayName, account.optString("overlayUrl", ""),
                account.optString("publicApiUrl", ""), account.optString("eventsUrl", ""),
                account.getLong("expiresAtMs"), true, account.getString("plan"),
                account.optBoolean("fullFeatures"), account.optString("federationId", ""),
                account.optString("globalAccountId", ""))
                .withDetails(displayName, account.optBoolean("emailVerified"),
                        account.optBoolean("emailSignInEnabled"), account.optLong("passwordChangedAtMs"),
                        account.optString("overlayTheme", "club"), account.optBoolean("flagsEnabled"),
                        account.optLong("preferencesRevision"), account.optLong("playerPreferencesRevision"))
                .withCapabilities(account.optInt("accountSecurityVersion"), account.optBoolean("emailCodeAvailable"))
                .withProExpiry(account.optLong("proExpiresAtMs"))
                .withRefereeVoice(account.optString("refereeVoice", ""));
    }

    /**
     * One pass over the selected server: revocations, the account check, uploads and receipts of
     * removed matches, then for an account the legacy create snapshot, preferences, library
     * visibility, the broadcast match, a switch notice, guest matches and account history. A
     * network failure leaves everything queued and tries again after AccountConnectionState.RETRY_MS
     * (LiveUploadPriority lets a new scoring step go once earlier); two in a row may move the
     * account to its other server (AutoApiFailover).
     */
    private void round() {
        // Read before the try so the catch block has a config for failover even when revocations
        // throws.
        SyncStore.Config config = store.config();
        try {
            revocations();
            // Read again after revocations so the rest of the pass works on the store's current
            // selection.
            config = store.config();
            // Nothing is sent and no retry is posted while the server is not configured, the API
            // toggle is off or an app update is required.
            if (!config.ready() || !store.apiEnabled() || appUpdateRequired) return;
            SyncStore.Status live = store.currentStatus();
            // For example "m7/42" for match m7 at local revision 42, or "" with no selected match;
            // a new scoring step changes the segment.
            String segment = live == null ? "" : live.id + "/" + live.localRevision;
            // The pending retry time is passed only when it belongs to this connection; another
            // connection passes 0, so a server switch is not held back by the old server's retry.
            if (!liveUploads.mayAttempt(SystemClock.elapsedRealtime(),
                    retryEpoch == config.connectionEpoch ? retryAt : 0L, segment)) return;
            liveUploads.attempting(segment);
            // A session that is not verified stops the pass after a failover attempt and a retry,
            // so queued work is never sent under an unchecked session.
            if (config.accountSession && !checkAccount(config, false)) {
                autoSwitch(config);
                retryLater();
                return;
            }
            // An access policy that blocks sync for this version ends the pass quietly, with no
            // retry posted.
            if (access.get(config).blocks("sync", versionCode)) return;
            uploads(config);
            if (config.accountSession) {
                removedReceipts(config);
                legacyCreates(config);
                preferences(config);
                visibility(config);
                publish(config);
                notices(config);
                long now = SystemClock.elapsedRealtime();
                // Account history is compared with this device at most once per verified interval.
                if (!historyPaused && (historyCheckedAt == Long.MIN_VALUE
                        || now - historyCheckedAt >= AccountConnectionState.VERIFIED_MS)) {
                    historyCheckedAt = now;
                    guestImports(config);
                    // A transfer that waited for live scoring is tried again on the next round.
                    if (history(config)) historyCheckedAt = Long.MIN_VALUE;
                }
            }
            // The checkpoint runs only after a full successful pass, folding the journal tail into
            // the snapshot.
            liveUploads.succeeded();
            store.checkpointJournal();
        } catch (Exception failure) {
            // Only a transport failure counts towards failover; a server refusal or a malformed
            // reply still retries but never moves the account.
            boolean transport = unreachable(failure);
            liveUploads.failed(transport);
            if (transport) {
                failover.failed(config);
                autoSwitch(config);
            }
            retryLater();
        }
    }

    /** The server was not reached at all (no answer, timeout or no secure connection). */
    private static boolean unreachable(Exception failure) {
        // A Failure means the server answered, so it is never treated as unreachable.
        if (failure instanceof Failure) return false;
        String text = UserFacingError.message(failure);
        return UserFacingError.TIMEOUT.equals(text) || UserFacingError.UNREACHABLE.equals(text)
                || UserFacingError.SECURE.equals(text);
    }

    /**
     * The first caller posts the retry; later calls do nothing until it has run, so a burst of
     * failures gives one retry after RETRY_MS.
     */
    private void retryLater() {
        synchronized (this) {
            if (retryPosted) return;
            retryPosted = true;
            retryAt = SystemClock.elapsedRealtime() + AccountConnectionState.RETRY_MS;
            retryEpoch = store.config().connectionEpoch;
        }
        main.postDelayed(() -> {
            // The flag is cleared before sync queues the next round, so a failure in that round
            // can post the following retry.
            synchronized (this) { retryPosted = false; }
            sync();
        }, AccountConnectionState.RETRY_MS);
    }

    /** Sends each queued token revocation; a token the server no longer knows is done too. */
    private void revocations() throws Exception {
        // Success or a 4xx refusal finishes a revocation; a 5xx or any IOException leaves it
        // queued for a later pass, and other exceptions propagate to the caller.
        for (SyncStore.AccountRevocation revocation : store.accountRevocations()) {
            try {
                request(revocation.origin, revocation.token, "POST", "/v1/account/sign-out", new JSONObject());
            } catch (Failure refused) {
                if (refused.status >= 500) continue;
            } catch (IOException offline) {
                continue;
            }
            store.finishAccountRevocation(revocation);
        }
    }

    /**
     * Fetches the profile and access policy at most once per AccountConnectionState interval;
     * true while the account counts as reached. A rejected session signs the account out.
     */
    private boolean checkAccount(SyncStore.Config config, boolean force) throws Exception {
        // accountCheck.begin decides whether a fetch is due, with force skipping the interval;
        // when none is due, the last recorded state answers.
        long now = SystemClock.elapsedRealtime();
        if (accountCheck.begin(config, now, force)) {
            String error = null;
            try {
                JSONObject reply = request(config.origin, config.token, "GET", "/v1/account/profile", null);
                // Any answer from the server, even a refusal, marks the origin reachable for
                // failover.
                failover.reachable(config);
                store.updateAccount(config, profile(config.origin, reply.getJSONObject("account")));
                access.accept(config, reply.optJSONObject("access"));
            } catch (Failure refused) {
                failover.reachable(config);
                liveUploads.failed(false);
                // A 401 signs the account out with no error recorded; any other refusal keeps its
                // user-facing message as the check's error.
                if (refused.status == 401) store.invalidateAccount(config);
                else error = refused.getMessage();
            } catch (Exception failure) {
                // Only transport failures count against the origin and make live uploads wait; a
                // malformed reply is recorded without doing either.
                if (unreachable(failure)) {
                    failover.failed(config);
                    liveUploads.failed(true);
                }
                error = message(failure);
            }
            // The check is finished with both the config it ran for and the store's current config
            // for that origin.
            accountCheck.finish(config, store.serverConfig(config.origin), now, error);
        }
        return "VERIFIED".equals(accountCheck.state(config));
    }

    /**
     * Uploads queued commands in the store's order. Each receipt must match the local engine after
     * the command (CommandReceiptVerifier) before the command is acknowledged, and may bring the
     * match's own scoreboard link; a refused command or a mismatched receipt blocks its match for
     * review, and one refused because another device controls the match makes it read-only.
     */
    private void uploads(SyncStore.Config config) throws Exception {
        // The cursor carries the expected engine state from one command to the next within this
        // pass.
        CommandReceiptVerifier.Cursor cursor = new CommandReceiptVerifier.Cursor();
        String last = null;
        // The loop also stops when the store returns the same command twice in a row, since that
        // head was neither acknowledged nor blocked; without this a stuck head would loop forever.
        for (SyncStore.Command command = store.next(config); command != null && !command.id.equals(last);
                command = store.next(config)) {
            last = command.id;
            // The request body is saved first and the saved text is what is sent, so a resend
            // after a lost reply carries identical bytes.
            String saved = store.prepareCommandRequest(config, command, commandRequest(command).toString());
            JSONObject receipt;
            try {
                receipt = request(config.origin, config.token, "POST",
                        "/v1/matches/" + command.matchId + "/commands", new JSONObject(saved));
            } catch (Failure refused) {
                // A 401 signs the account out and ends the uploads without an error; the queue
                // stays for the next session.
                if (refused.status == 401) {
                    store.invalidateAccount(config);
                    return;
                }
                // Server errors and 429 are thrown so the round retries later with the command
                // still queued.
                if (refused.status >= 500 || refused.status == 429) throw refused;
                // Any other refusal settles this command: the match turns read-only when control
                // moved, otherwise the command is blocked for review.
                if (!controlMoved(config, command.matchId, refused)) {
                    store.block(config, command.id, refused.getMessage());
                }
                continue;
            }
            try {
                // A receipt that does not match the replayed local engine blocks the command
                // instead of acknowledging it.
                CommandReceiptVerifier.verify(command, cursor.expected(store, command), receipt);
            } catch (CommandReceiptVerifier.Mismatch mismatch) {
                store.blockReceiptMismatch(config, command.id, mismatch.getMessage());
                continue;
            }
            // matchOverlayUrl is passed as null when the receipt lacks it, unlike the other links,
            // so the store can tell a missing link from an empty one.
            store.acknowledge(config, command.id, command.matchId, receipt.getLong("revision"),
                    receipt.optString("overlayUrl", ""), receipt.optString("publicApiUrl", ""),
                    receipt.optString("eventsUrl", ""),
                    receipt.has("matchOverlayUrl") ? receipt.getString("matchOverlayUrl") : null);
        }
    }

    /**
     * A refusal saying that another device controls the match now (MATCH_CONTROL_IN_USE,
     * CONTROL_CHANGED): the match turns read-only with its saved actions kept, under the controller
     * the error's "current" names. False for any other refusal.
     */
    private boolean controlMoved(SyncStore.Config config, String matchId, Failure refused) throws IOException {
        // Only these two codes mean control moved; without an error.current object the controller
        // is recorded as "" with generation -1.
        if (!"MATCH_CONTROL_IN_USE".equals(refused.code) && !"CONTROL_CHANGED".equals(refused.code)) return false;
        JSONObject error = refused.body == null ? null : refused.body.optJSONObject("error");
        JSONObject current = error == null ? null : error.optJSONObject("current");
        store.controlChanged(config, matchId, current == null ? "" : current.optString("controllerDeviceId", ""),
                current == null ? -1L : current.optLong("controllerGeneration", -1L));
        return true;
    }

    /**
     * A command in the form AccountHistoryJson reads back from history: CREATE as the match
     * snapshot (id, players, bestOf, redsAtStart, startingPlayer, mode, format, teams, rulesVersion,
     * handicap), any other as baseRevision, type and scalar args.
     */
    static JSONObject commandRequest(SyncStore.Command command) throws Exception {
        // CREATE args by index: 0 and 1 player names, 2 bestOf, 3 redsAtStart, 4 startingPlayer, 5
        // and 6 player ids, 7 mode, 8 format, 9 teams, 10 rulesVersion, 11 handicap.
        JSONObject item = new JSONObject().put("commandId", command.id)
                .put("occurredAtMs", command.occurredAtMs)
                .put("clockProtocolVersion", command.clockProtocolVersion);
        Object[] args = command.args;
        if (!"CREATE".equals(command.type)) {
            return item.put("baseRevision", command.baseRevision).put("type", command.type)
                    .put("args", new JSONArray(args));
        }
        item.put("id", command.matchId)
                .put("players", new JSONArray()
                        .put(new JSONObject().put("name", args[0]).put("id", args[5]))
                        .put(new JSONObject().put("name", args[1]).put("id", args[6])))
                .put("bestOf", args[2]).put("redsAtStart", args[3]).put("startingPlayer", args[4]);
        // For example a CREATE with 7 args is sent with legacy true and no mode; 10 args add mode,
        // format and teams; 12 args add rulesVersion and handicap too.
        if (args.length == 7) return item.put("legacy", true);
        item.put("mode", args[7]).put("format", args[8]).put("teams", new JSONArray(args[9]));
        if (args.length > 10) item.put("rulesVersion", args[10]);
        if (args.length > 11) item.put("handicap", new JSONArray(args[11]));
        return item;
    }

    /**
     * Sends queued preference changes one at a time. A player over the plan's allowance is held
     * until the allowance changes; another refusal blocks the queue for review. Then the player
     * directory is read back, with the places of the plan's player allowance the server counts.
     */
    private void preferences(SyncStore.Config config) throws Exception {
        // Runs once per account on this device, before the first queued preference is sent, so
        // guest settings go out ahead of later edits.
        if (!store.preferencesBootstrapped(config.origin)) {
            // Once per account on this device: the players, the flag setting and the referee voice
            // kept here as a guest are offered as the account's baseline.
            PlayerHistory local = new PlayerHistory(context);
            for (SyncStore.PlayerPreference baseline : local.legacyRegistry()) {
                store.queueBootstrapPlayerRegistry(config.origin, baseline);
            }
            Boolean flags = local.legacyFlagsEnabled();
            if (flags != null) store.queueLegacyFlags(config.origin, flags);
            String voice = localRefereeVoice();
            if (!voice.isEmpty()) store.queueLegacyRefereeVoice(config, voice);
            store.finishPreferenceBootstrap(config);
        }
        String last = null;
        for (SyncStore.PreferenceMutation mutation = store.nextPreference(config);
                mutation != null && !mutation.commandId.equals(last); mutation = store.nextPreference(config)) {
            last = mutation.commandId;
            // putOpt skips null values, so only the fields this mutation sets are sent.
            JSONObject body = new JSONObject().put("commandId", mutation.commandId)
                    .put("expectedRevision", mutation.expectedRevision).put("bootstrap", mutation.bootstrap)
                    .putOpt("playerName", mutation.playerName).putOpt("countryCode", mutation.countryCode)
                    .putOpt("flagsEnabled", mutation.flagsEnabled).putOpt("overlayTheme", mutation.overlayTheme)
                    .putOpt("displayName", mutation.displayName).putOpt("refereeVoice", mutation.refereeVoice)
                    .putOpt("playerDisplayName", mutation.playerDisplayName)
                    .putOpt("playerDeleted", mutation.playerDeleted);
            // Aliases are added only when the mutation carries them, so an absent list is not sent
            // as an empty one.
            if (mutation.playerAliases != null) body.put("playerAliases", new JSONArray(mutation.playerAliases));
            JSONObject reply;
            try {
                reply = request(config.origin, config.token, "POST", "/v1/account/preferences", body);
            } catch (Failure refused) {
                if (refused.status == 401) {
                    store.invalidateAccount(config);
                    return;
                }
                if (refused.status >= 500 || refused.status == 429) throw refused;
                // A player over the allowance is held rather than blocked, so it can go out once
                // the allowance grows; any other 4xx blocks it for review.
                if ("PLAYER_LIMIT_REACHED".equals(refused.code)) store.holdPlayerLimitMutation(config, mutation.commandId);
                else store.blockPreference(config, mutation.commandId, refused.getMessage());
                continue;
            }
            JSONObject player = reply.optJSONObject("player");
            JSONObject account = reply.optJSONObject("account");
            // Either part of the reply may be missing; the store receives null for the part the
            // server did not send.
            store.acknowledgePreference(config, mutation.commandId, player == null ? null : player(player),
                    account == null ? null : profile(config.origin, account));
        }
        // The directory is read back on every preference pass, even when nothing was queued, so
        // other devices' edits arrive too.
        JSONObject directory = request(config.origin, config.token, "GET", "/v1/account/players", null);
        JSONArray players = directory.getJSONArray("players");
        SyncStore.PlayerPreference[] list = new SyncStore.PlayerPreference[players.length()];
        for (int i = 0; i < list.length; i++) list[i] = player(players.getJSONObject(i));
        store.acceptPlayerPreferences(config, list, directory.getLong("revision"));
        JSONObject capacity = directory.optJSONObject("capacity");
        // Capacity is optional; when present, its plan, used count and player keys are handed to
        // the store.
        if (capacity != null) {
            JSONArray held = capacity.getJSONArray("players");
            String[] keys = new String[held.length()];
            for (int i = 0; i < keys.length; i++) keys[i] = held.getString(i);
            store.acceptPlayerCapacity(config, capacity.getString("plan"), capacity.getInt("used"), keys);
        }
    }

    /**
     * The referee voice set on this device, in TalkingReferee's account form ("v1:on:Male"), or ""
     * while it was never set.
     */
    private String localRefereeVoice() {
        // For example enabled true with profile "Female" gives "v1:on:Female"; any other profile,
        // or none, gives Male; with neither key stored the result is "" and nothing is
        // bootstrapped.
        SharedPreferences voice = context.getSharedPreferences("talking-referee-v1",
                Context.MODE_PRIVATE);
        if (!voice.contains("enabled") && !voice.contains("profile")) return "";
        return "v1:" + (voice.getBoolean("enabled", false) ? "on" : "off") + ":"
                + ("Female".equals(voice.getString("profile", "Male")) ? "Female" : "Male");
    }

    private static SyncStore.PlayerPreference player(JSONObject player) throws Exception {
        // aliases, name, revision and displayName are required; countryCode, deleted,
        // registryVersion and mergedInto default to "", false, 0 and "".
        JSONArray aliases = player.getJSONArray("aliases");
        String[] names = new String[aliases.length()];
        for (int i = 0; i < names.length; i++) names[i] = aliases.getString(i);
        return new SyncStore.PlayerPreference(player.getString("name"), player.optString("countryCode", ""),
                player.getLong("revision"), player.getString("displayName"), names,
                player.optBoolean("deleted"), player.optInt("registryVersion"), player.optString("mergedInto", ""));
    }

    /** Sends queued library visibility changes, then reads the account's library state back. */
    private void visibility(SyncStore.Config config) throws Exception {
        String last = null;
        // The same repeated-head guard as uploads and preferences ends the loop when an operation
        // is not settled.
        for (SyncStore.VisibilityMutation mutation = store.nextVisibility(config);
                mutation != null && !mutation.operationId.equals(last); mutation = store.nextVisibility(config)) {
            last = mutation.operationId;
            JSONObject reply;
            try {
                reply = request(config.origin, config.token, "POST", "/v1/account/library", new JSONObject()
                        .put("operationId", mutation.operationId).put("kind", mutation.kind)
                        .put("id", mutation.id).put("removed", mutation.removed)
                        .put("expectedHeads", new JSONArray(mutation.expectedHeads)));
            } catch (Failure refused) {
                if (refused.status == 401) {
                    store.invalidateAccount(config);
                    return;
                }
                if (refused.status >= 500 || refused.status == 429) throw refused;
                // The server's current entry, when the refusal carries one, is passed so the
                // blocked change can be shown against it.
                JSONObject error = refused.body == null ? null : refused.body.optJSONObject("error");
                JSONObject current = error == null ? null : error.optJSONObject("current");
                store.blockVisibility(config, mutation.operationId, refused.getMessage(),
                        current == null ? null : entry(current));
                continue;
            }
            store.acknowledgeVisibility(config, mutation.operationId, entry(reply.getJSONObject("request")),
                    entry(reply.getJSONObject("result")));
        }
        // The full library is read back after the queue is drained, so the store ends with the
        // server's view.
        JSONArray entries = request(config.origin, config.token, "GET", "/v1/account/library", null)
                .getJSONArray("entries");
        List<SyncStore.VisibilityEntry> list = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) list.add(entry(entries.getJSONObject(i)));
        store.acceptVisibilitySnapshot(config, list);
    }

    /**
     * heads, kind, id and removed are required; concurrent defaults to false.
     */
    private static SyncStore.VisibilityEntry entry(JSONObject entry) throws Exception {
        JSONArray heads = entry.getJSONArray("heads");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < heads.length(); i++) list.add(heads.getString(i));
        return new SyncStore.VisibilityEntry(entry.getString("kind"), entry.getString("id"),
                entry.getBoolean("removed"), list, entry.optBoolean("concurrent"));
    }

    /** Tells the server which synchronized match this device broadcasts. */
    private void publish(SyncStore.Config config) throws Exception {
        SyncStore.BroadcastTarget target = store.broadcastTarget();
        // Publishing is skipped unless a match is chosen, publishing was requested and the target
        // is ready.
        if (target.matchId == null || !target.requested || !target.ready) return;
        SyncStore.PendingPublish pending = store.beginPublish(config, target.matchId,
                store.controllerGeneration(target.matchId), target.epoch);
        // beginPublish returns null when there is nothing to send for this match and generation.
        if (pending == null) return;
        try {
            request(config.origin, config.token, "POST", "/v1/matches/" + pending.matchId + "/publish",
                    new JSONObject().put("commandId", pending.commandId)
                            .put("generation", pending.expectedGeneration));
        } catch (Failure refused) {
            if (refused.status >= 500 || refused.status == 429) throw refused;
            // Every client refusal rejects the publish; controlMoved may also turn the match
            // read-only when another device took control.
            controlMoved(config, pending.matchId, refused);
            store.rejectPublish(config, pending.commandId);
            return;
        }
        store.finishPublish(config, pending.commandId);
    }

    /**
     * Saves on this device the account matches that it lacks or holds at an older revision,
     * while HistoryDownloadService keeps the transfer running. Each listed match first gets its
     * summary card, then its full history; the account's external archives come along, and then
     * the Marker statistics and journals of the listed matches. True when it stopped before the
     * end (paused, the session changed, or waiting for live scoring).
     */
    private boolean history(SyncStore.Config config) throws Exception {
        Listing listing = listing(config);
        List<String> wanted = new ArrayList<>();
        Map<String, Long> versions = new HashMap<>();
        // Every listed match is marked as owned and has its revision recorded, even when it is not
        // downloaded.
        for (JSONObject match : listing.matches) {
            String id = match.getString("id");
            // Listed under this account, the match is proven to be the account's own.
            store.markVisibilityOwnership(config, id);
            versions.put(id, match.getLong("revision"));
            SyncStore.Session local = store.receiptSnapshot(id);
            // A match is fetched only when it is not removed, has no queued commands and is
            // missing locally, lacks an engine or is older; for example local revision 10 against
            // listed 12 is fetched, 12 against 12 is not, and any pending command skips it so
            // local work is not overwritten.
            if (!store.isRemoved(id) && store.pendingCount(id) == 0 && (local == null || local.engine == null
                    || local.revision < match.getLong("revision"))) {
                summary(config, id, match);
                wanted.add(id);
            }
            // The match's own scoreboard link, also for matches other devices uploaded.
            String link = match.optString("matchOverlayUrl", "");
            if (!link.isEmpty()) store.saveMatchOverlayUrl(config, id, link);
        }
        // Archives are read on every pass, whether or not any match is wanted.
        archives(config);
        // The foreground service is started only when there is something to download.
        if (!wanted.isEmpty()) transferRunning();
        try {
            for (int i = 0; i < wanted.size(); i++) {
                // Checked before each match, so a session change, a pause or live scoring stops
                // the transfer between matches and the method reports it as unfinished.
                if (!store.isCurrent(config) || waits(config)) return true;
                // For example the third of ten wanted matches shows "Saving account match 3 of 10
                // on this device."
                historyDetail = "Saving account match " + (i + 1) + " of " + wanted.size() + " on this device.";
                importMatch(config, wanted.get(i));
            }
            try {
                // An unforced pass: it resumes where the last one stopped, and one that fails or
                // pauses is tried again on a later transfer.
                markerStatistics.refresh(context, store, config, versionCode, versions,
                        () -> !waits(config), false, this::transferRunning);
            } catch (Exception later) {
            }
        } finally {
            // The flags are cleared on every exit, including an early return or an exception, so
            // the UI never shows a transfer that stopped.
            historyActive = false;
            historyDetail = "";
        }
        // Only a pass that reached the end marks the listing's pages complete; an unfinished one
        // leaves them for the next transfer to reuse.
        pages.complete(listing.identity);
        historyPriority.completed(config);
        return false;
    }

    /** Shows the transfer as running, with HistoryDownloadService keeping it going. */
    private void transferRunning() {
        // The flag is set before the service starts, so the status shows the transfer even when
        // starting the service fails.
        historyActive = true;
        try {
            // Named, so this class does not wait for the service's own dependencies.
            context.startForegroundService(new Intent().setClassName(context,
                    "club.nordalin.snooker.HistoryDownloadService"));
        } catch (RuntimeException notAllowed) {
            // Without the service the transfer still runs while the app is open.
        }
    }

    /** Paused, or waiting while live scoring of this session goes first (BackgroundHistoryPriority). */
    private boolean waits(SyncStore.Config config) {
        SyncStore.Status live = store.currentStatus();
        // With no selected match only the pause counts; otherwise BackgroundHistoryPriority
        // decides from the live step, whether the app is in the foreground and the current time.
        return historyPaused || live != null && historyPriority.defer(config, live.id, live.localRevision,
                foreground(), SystemClock.elapsedRealtime());
    }

    private static boolean foreground() {
        // Importance at or below IMPORTANCE_VISIBLE means the process is in the foreground or
        // visible to the user.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** The account's match list and the HistoryPageCache identity of its pages. */
    private static final class Listing {
        final List<JSONObject> matches = new ArrayList<>();
        String identity;
    }

    /**
     * Reads the account's match list, 50 a page from skip=N. The first page names the listing
     * (total and latest); later pages of the same listing are read from HistoryPageCache when a
     * transfer that stopped before the end starts again.
     */
    private Listing listing(SyncStore.Config config) throws Exception {
        Listing listing = new Listing();
        // The first page is always fetched from the server, because its total and latest define
        // which cached pages are still valid.
        JSONObject page = request(config.origin, config.token, "GET", "/v1/matches?skip=0", null);
        SyncStore.AccountProfile profile = store.accountProfile(config.origin);
        // The identity combines account, email, token, total and latest, so a new match or a new
        // session gives a new identity and older cached pages are not reused.
        listing.identity = HistoryPageCache.identity(config.accountId, profile == null ? "" : profile.email,
                config.token, page.getLong("total"), page.getString("latest"));
        while (true) {
            JSONArray matches = page.getJSONArray("matches");
            for (int i = 0; i < matches.length(); i++) listing.matches.add(matches.getJSONObject(i));
            if (page.isNull("nextSkip")) return listing;
            long skip = page.getLong("nextSkip");
            // nextSkip must equal the number of matches collected so far; for example after a
            // first page of 50 it must be 50, and anything else is treated as a malformed reply.
            if (skip != listing.matches.size()) throw new IOException(UserFacingError.RESPONSE);
            // A cached page of the same listing is used instead of a request; a fetched page is
            // saved so a restarted transfer can skip it.
            String saved = pages.read(listing.identity, skip);
            if (saved != null) {
                page = new JSONObject(saved);
            } else {
                page = request(config.origin, config.token, "GET", "/v1/matches?skip=" + skip, null);
                pages.save(listing.identity, skip, page.toString());
            }
        }
    }

    /** A listed match's card from its latest state, until its full history is saved. */
    private void summary(SyncStore.Config config, String id, JSONObject match) throws Exception {
        JSONObject state = match.optJSONObject("state");
        // A listed match without state gets no card and waits for its full history.
        if (state == null) return;
        store.importAccountSummary(config, id, AccountHistoryJson.summary(state), state.toString(),
                match.getLong("revision"), match.getLong("lastEventMs"),
                AccountHistoryJson.summaryClock(state, "elapsedMatchMillis"),
                AccountHistoryJson.summaryClock(state, "averageFrameMillis"),
                AccountHistoryJson.summaryClock(state, "elapsedFrameMillis"),
                match.getString("controllerDeviceId"), match.getLong("controllerGeneration"));
    }

    /** A saved match's history as the server holds it, with its controller. */
    private static final class History {
        final ArrayList<SyncStore.Command> journal = new ArrayList<>();
        long revision;
        String controllerDeviceId;
        long controllerGeneration;
    }

    /** Reads a match's history pages (items as AccountHistoryJson reads them). */
    private History readHistory(SyncStore.Config config, String matchId) throws Exception {
        // after is the number of items read so far, so each page continues where the previous one
        // ended.
        History history = new History();
        JSONObject page;
        do {
            page = request(config.origin, config.token, "GET",
                    "/v1/matches/" + matchId + "/history?after=" + history.journal.size(), null);
            JSONArray items = page.getJSONArray("items");
            // A page with no items that still names a next page would repeat the same request
            // forever, so it is refused as a malformed reply.
            if (items.length() == 0 && !page.isNull("nextAfter")) throw new IOException(UserFacingError.RESPONSE);
            for (int i = 0; i < items.length(); i++) {
                // Each item is numbered by its position in the journal, starting at 0.
                history.journal.add(AccountHistoryJson.command(matchId, history.journal.size(), items.getJSONObject(i)));
            }
        } while (!page.isNull("nextAfter"));
        // Revision and controller come from the last page read.
        history.revision = page.getLong("revision");
        history.controllerDeviceId = page.getString("controllerDeviceId");
        history.controllerGeneration = page.getLong("controllerGeneration");
        return history;
    }

    private boolean importMatch(SyncStore.Config config, String matchId) throws Exception {
        // The journal is replayed into an engine before the store receives it alongside the raw
        // history.
        History history = readHistory(config, matchId);
        return store.importAccountHistory(config, matchId, history.journal,
                AccountHistory.replay(matchId, history.journal, history.revision), history.revision,
                history.controllerDeviceId, history.controllerGeneration);
    }

    /**
     * Queued commands of matches removed from the library are settled against the server's
     * history: those it already holds are dropped (removal receipts).
     */
    private void removedReceipts(SyncStore.Config config) throws Exception {
        for (String id : store.removedPendingHistoryIds(config)) {
            History history;
            try {
                // A 404 means the server holds no history for the match, so its queued commands
                // are left as they are; other failures propagate.
                history = readHistory(config, id);
            } catch (Failure refused) {
                if (refused.status == 404) continue;
                throw refused;
            }
            store.reconcileRemovedHistoryReceipts(config, id, history.journal, history.revision,
                    history.controllerDeviceId, history.controllerGeneration);
        }
    }

    /** Archives of other systems held by the account, each checked against its SHA-256. */
    private void archives(SyncStore.Config config) throws Exception {
        JSONObject reply = request(config.origin, config.token, "GET", "/v1/account/archives", null);
        JSONArray listed = reply.getJSONArray("archives");
        List<ExternalMatchArchive> archives = new ArrayList<>();
        List<String> hashes = new ArrayList<>();
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            // Each archive is decoded together with its SHA-256, and the hash list keeps the same
            // order as the archive list.
            archives.add(ExternalArchiveJson.decode(entry.getJSONObject("archive"), entry.getString("sha256")));
            hashes.add(entry.getString("sha256"));
        }
        store.importExternalArchives(config, reply.getString("ownerGlobalId"), archives, hashes);
    }

    /**
     * Offers this device's guest matches to the account. beginGuestAdoption saves the intent before
     * the journal is sent; the receipt must carry the GuestHistoryDigest of exactly that request.
     * A full allowance holds the match until the capacity changes.
     */
    private void guestImports(SyncStore.Config config) throws Exception {
        Set<String> offered = new HashSet<>();
        // Ids already offered in this pass are excluded, so each batch of up to 16 brings new
        // candidates and the loop ends once the store returns an empty batch.
        for (SyncStore.GuestAdoptionCandidate[] batch; (batch = store.guestAdoptionCandidates(config, 16, offered))
                .length > 0; ) {
            for (SyncStore.GuestAdoptionCandidate candidate : batch) {
                offered.add(candidate.id);
                SyncStore.Session source = store.beginGuestAdoption(config, candidate);
                // beginGuestAdoption returns null when the candidate has nothing to adopt, and
                // then it is skipped.
                if (source == null) continue;
                JSONArray items = new JSONArray();
                for (SyncStore.Command command : source.journal) items.put(commandRequest(command));
                JSONObject body = new JSONObject().put("matchId", candidate.id)
                        .put("localRevision", candidate.localRevision).put("items", items);
                // The digest is taken from the exact body before it is sent, so the receipt can be
                // checked against what this device sent.
                String digest = GuestHistoryDigest.digest(body);
                JSONObject receipt;
                try {
                    receipt = request(config.origin, config.token, "POST", "/v1/account/guest-imports", body);
                } catch (Failure refused) {
                    if (refused.status == 401) {
                        store.invalidateAccount(config);
                        return;
                    }
                    if (refused.status >= 500 || refused.status == 429) throw refused;
                    // A client refusal holds the match with the server's code, so it is offered
                    // again once the capacity changes.
                    store.holdGuestCapacity(config, candidate, refused.code);
                    continue;
                }
                // A receipt for another body fails the whole round, leaving the adoption intent
                // saved for the next pass.
                if (!digest.equals(receipt.getString("importDigest"))) throw new IOException(UserFacingError.RESPONSE);
                store.adoptGuestMatch(config, candidate, digest, receipt.getString("historyHead"));
            }
        }
    }

    /**
     * Keeps the uploads of matches created before admissions existed: their ids are frozen once
     * (LegacyCreateSnapshot) and QuotaAccess saves a signed record for those of this account.
     */
    private void legacyCreates(SyncStore.Config config) throws Exception {
        // Once per connection: QuotaAccess itself keeps one snapshot per account.
        if (legacyEpoch == config.connectionEpoch) return;
        // Marked before the step runs, so a failure below does not repeat it within the same
        // connection.
        legacyEpoch = config.connectionEpoch;
        QuotaAccess quota;
        try {
            quota = quotaAccess();
        } catch (IllegalStateException noAuthority) {
            // Without the activation authority no record can be signed; uploads go on.
            return;
        }
        if (legacyCreates == null) {
            legacyCreates = new LegacyCreateSnapshot(
                    context.getSharedPreferences("legacy-create-snapshot-v1", Context.MODE_PRIVATE), store);
        }
        // Only the frozen legacy creates that the store finds owned by this account are recorded.
        quota.snapshotLegacyCreates(store, config, store.legacyCreatesOwnedBy(config, legacyCreates.frozen()));
    }

    /** A notice of an automatic switch is delivered to the server it switched to, then dropped. */
    private void notices(SyncStore.Config config) throws Exception {
        SyncStore.ApiSwitchNotice notice = store.pendingApiSwitchNotice();
        // A notice is sent only to the server the account switched to; on any other server it
        // waits.
        if (notice == null || !notice.targetOrigin.equals(config.origin)) return;
        try {
            request(config.origin, config.token, "POST", "/v1/account/api-switch-notices", new JSONObject()
                    .put("eventId", notice.eventId).put("sourceOrigin", notice.sourceOrigin)
                    .put("matchId", notice.matchId == null ? "" : notice.matchId)
                    .put("createdAtMs", notice.createdAtMs));
        } catch (Failure refused) {
            if (refused.status == 401) {
                store.invalidateAccount(config);
                return;
            }
            // Any other client refusal falls through and drops the notice, as a success does.
            if (refused.status >= 500 || refused.status == 429) throw refused;
        }
        store.acknowledgeApiSwitchNotice(notice.eventId);
    }

    /**
     * With automatic switching on, two failed rounds in a row on the selected server move the
     * account to its other server when that one is ready and holds the same linked account.
     */
    private void autoSwitch(SyncStore.Config config) {
        try {
            String node = TrustedOrigins.node(config.origin);
            // Only an account session on a known node with automatic switching on can move.
            if (node.isEmpty() || !config.accountSession || !store.autoApiSwitchEnabled()) return;
            // The target is the saved config of the other node's origin, and it must be signed in
            // to the same linked account and ready.
            SyncStore.Config target = store.serverConfig(TrustedOrigins.origin(TabletMatchWitness.other(node)));
            if (!target.accountSession || !target.ready() || !store.mayContinueOnOrigin(config, target)) return;
            boolean alive;
            try {
                // The health probe goes without a token; any failure of it counts as the target
                // being down.
                alive = "Ready".equals(ServerHealthProbe.classify(request(target.origin, null, "GET", "/healthz", null)));
            } catch (Exception offline) {
                alive = false;
            }
            long now = SystemClock.elapsedRealtime();
            // AutoApiFailover decides from the failure count, the time and the probe whether a
            // switch starts now.
            if (!failover.begin(config, now, alive, true)) return;
            boolean promoted = false;
            try {
                continueOn(config, target);
                promoted = true;
            } catch (Exception refused) {
                // The account stays on the selected server; the next failure tries again later.
            } finally {
                // The outcome is always recorded, so a failed switch is counted before the next
                // attempt.
                failover.finish(config, now, promoted);
            }
            // After a switch the new server's queue is sent by a fresh round.
            if (promoted) sync();
        } catch (Exception unavailable) {
            // No other server to continue on.
        }
    }

    /**
     * Moves to target. A selected match must be controlled here; target's history must extend
     * the saved one, and control there is either already this device's or is requested first
     * (origin continuation).
     */
    private void continueOn(SyncStore.Config config, SyncStore.Config target) throws Exception {
        String matchId = config.selectedMatchId;
        // With no selected match the account moves without any history replay.
        if (matchId == null) {
            store.switchServerWithoutReplay(config, target, true);
            return;
        }
        AutoApiFailover.requireLocalOwner(store, config, target, matchId);
        History history = readHistory(target, matchId);
        // When the target already names this device as controller, the saved history is verified
        // and adopted without asking for control.
        if (target.deviceId.equals(history.controllerDeviceId)) {
            AutoApiFailover.requireTargetController(store, config, target, matchId, target.accountId,
                    history.controllerDeviceId, history.controllerGeneration, true);
            store.finishVerifiedOriginContinuation(config, target, matchId, history.journal, history.revision,
                    history.controllerDeviceId, history.controllerGeneration, true);
            return;
        }
        // The control request is saved before it is sent, so a lost reply can be matched to it.
        SyncStore.PendingControl pending = store.beginOriginContinuation(config, target, matchId,
                history.journal, history.revision, history.controllerGeneration);
        JSONObject reply;
        try {
            reply = request(target.origin, target.token, "POST", "/v1/matches/" + matchId + "/control",
                    new JSONObject().put("commandId", pending.commandId).put("revision", pending.revision)
                            .put("generation", pending.generation));
        } catch (Failure refused) {
            // The pending request is kept by the target's server state.
            if (refused.status < 500) store.rejectOriginContinuation(target, pending);
            // The servers hold different histories of the match: it waits for review.
            if ("FEDERATION_CONFLICT".equals(refused.code)) store.federationReview(config, matchId);
            // The refusal is rethrown so autoSwitch records a failed switch.
            throw refused;
        }
        // The controller in the reply, not the one read before, is recorded, since the server just
        // assigned it.
        store.finishOriginContinuation(config, target, matchId, history.journal, history.revision,
                reply.getString("controllerDeviceId"), reply.getLong("controllerGeneration"), pending, true);
    }

    public SyncStatus syncStatus(String origin) {
        SyncStore.ConnectionSnapshot snapshot = store.connectionSnapshot(origin);
        SyncStore.Config config = snapshot.config;
        AccountAccess.Policy policy = access.get(config);
        String state;
        // Checks run from strongest to weakest: signed out, account blocked, update required,
        // policy restriction, API off, then the account check.
        if (!snapshot.signedIn) {
            state = "SIGNED_OUT";
        } else if (policy.accountBlocked) {
            state = "ACCOUNT_BLOCKED";
        } else if (appUpdateRequired || policy.updateRequired(versionCode)) {
            state = "UPDATE_REQUIRED";
        } else if (policy.blocks("sync", versionCode)) {
            state = "RESTRICTED";
        } else if (!snapshot.apiEnabled) {
            state = "API_OFF";
        } else {
            // The account check of this session decides between offline, checking and reached.
            String check = accountCheck.state(config);
            // OFFLINE wins over review errors, and review errors win over CHECKING; for example a
            // pending preference error while the check is still running gives REVIEW_REQUIRED.
            if ("OFFLINE".equals(check)) state = "OFFLINE";
            else if (!snapshot.syncError.isEmpty() || !snapshot.preferenceError.isEmpty()
                    || !snapshot.visibilityError.isEmpty()) state = "REVIEW_REQUIRED";
            else if ("CHECKING".equals(check)) state = "CHECKING";
            else if (check.isEmpty()) state = "CONNECTING";
            else if (snapshot.pendingActions + snapshot.pendingPreferences
                    + snapshot.pendingVisibility > 0) state = "PENDING";
            else state = "SYNCED";
        }
        return new SyncStatus(state, snapshot.signedIn, historyActive, historyDetail,
                config.origin, snapshot.pendingActions, snapshot.pendingPreferences);
    }

    public SyncStore.AccountProfile presentationProfile(String origin) {
        return store.accountPresentationProfile(origin);
    }

    /**
     * One account request for the PRO, benefits and announcements screens, sent with the saved
     * session of origin.
     */
    public void benefits(String origin, String method, String path, JSONObject body,
                         BenefitsCallback callback) {
        worker.execute(() -> {
            JSONObject result = null;
            String error = null;
            try {
                SyncStore.Config config = store.serverConfig(origin);
                // Only a signed-in session that the store still holds as current may send these
                // requests.
                if (!config.accountSession || !store.isAccountCurrent(config)) {
                    throw new IOException("Sign in to use PRO.");
                }
                result = request(config.origin, config.token, method, path, body);
            } catch (Exception failure) {
                error = message(failure);
            }
            JSONObject reply = result;
            String message = error;
            main.post(() -> callback.done(reply, message));
        });
    }

    public void checkRemoteAccess(String role, Checked callback) {
        // The config is captured on the calling thread, so the answer is for the session selected
        // at the time of the call.
        SyncStore.Config config = store.config();
        worker.execute(() -> {
            String error = remoteAccessMessage(config, role);
            main.post(() -> callback.done(error));
        });
    }

    /** Null when the plan of the saved account allows the role's remote. */
    public String remoteAccessMessage(SyncStore.Config config, String role) {
        SyncStore.AccountProfile profile = config == null ? null : store.accountProfile(config.origin);
        // Access counts as signed in only for a current account session whose saved profile is
        // signed in and not expired.
        boolean signedIn = config != null && config.accountSession && store.isAccountCurrent(config)
                && profile != null && profile.signedIn && !profile.isExpired();
        // Without a profile the plan is taken as FREE with no PRO expiry; a null result means the
        // role is allowed.
        return RemoteAccessPolicy.denial(signedIn, profile == null ? "FREE" : profile.plan, false,
                profile == null ? 0L : profile.proExpiresAtMs, System.currentTimeMillis(), role);
    }

    /**
     * Releases the device's current work role so another can be prepared; a controlling device
     * pauses its match first.
     */
    public void prepareRemoteRoleAsync(String currentRole, Checked callback) {
        SyncStore.Config config = store.config();
        worker.execute(() -> {
            String error = null;
            try {
                // A device releasing MASTER with a current match pauses that match before the role
                // goes, so play is not left running without its controller.
                if (QuotaAccess.MASTER.equals(currentRole) && store.currentId() != null) {
                    store.pauseOwnedMatchForRoleChange(config, store.currentId(), store.now());
                }
                quotaAccess().releaseRole(store, currentRole, this::postWork);
                // The generation is raised only after a release that did not throw.
                roleChanged();
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = error;
            main.post(() -> callback.done(result));
        });
    }

    public void releaseWorkRoleAsync(String role, Checked callback) {
        worker.execute(() -> {
            String error = null;
            try {
                // Without a signed account no role can be held.
                if (QuotaAccess.signedAccount(store)) {
                    quotaAccess().releaseRole(store, role, this::postWork);
                    roleChanged();
                }
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = error;
            main.post(() -> callback.done(result));
        });
    }

    public void ensureWorkRoleAsync(String role, String hostKey, QuotaCallback callback) {
        worker.execute(() -> {
            QuotaGrant grant = null;
            String error = null;
            try {
                // Ensure never replaces a held role (QuotaAccess refuses that), so the generation
                // stays.
                grant = quotaAccess().ensure(store, role, hostKey, this::postWork);
            } catch (Exception failure) {
                error = message(failure);
            }
            QuotaGrant result = grant;
            String message = error;
            main.post(() -> {
                if (message == null) callback.success(result);
                else callback.failure(message);
            });
        });
    }

    /** Raised whenever this device's work role was released or changed. */
    public synchronized long workRoleGeneration() {
        return workRoleGeneration;
    }

    private synchronized void roleChanged() {
        // Any caller that saved the previous value can tell the role changed by comparing it with
        // workRoleGeneration.
        workRoleGeneration++;
    }

    /**
     * Built on first use. Its grants are checked against the asset quota-authority-public.spki;
     * without that asset no role can be activated.
     */
    public synchronized QuotaAccess quotaAccess() {
        // A construction failure is wrapped as IllegalStateException, which callers such as
        // signedIn and legacyCreates catch to go on without quotas.
        if (quota == null) {
            try {
                quota = new QuotaAccess(context);
            } catch (Exception unavailable) {
                throw new IllegalStateException("Invalid activation authority.", unavailable);
            }
        }
        return quota;
    }

    private JSONObject postWork(String origin, String token, JSONObject body) throws Exception {
        // Handed to QuotaAccess as its transport, so role requests use the same connection rules
        // and error mapping as the rest of this class.
        return request(origin, token, "POST", QuotaAccess.ROUTE, body);
    }

    /** Queued player changes are sent by the next preference round. */
    public void playerPreferencesChanged() {
        // Runs on the worker behind any queued task, so the change reaches the queue before it is
        // sent.
        worker.execute(this::preferenceRound);
    }

    public void queueAccountPreferences(String origin, boolean flags, String theme, Checked callback) {
        worker.execute(() -> {
            String error = null;
            try {
                // The change is queued before the round, so it stays saved when the network step
                // fails.
                store.queueAccountPreferences(origin, flags, theme, null);
                preferenceRound();
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = error;
            if (callback != null) main.post(() -> callback.done(result));
        });
    }

    public void projectPlayersAsync(PlayerHistory history, PlayerStats.Book base, PlayersCallback callback) {
        worker.execute(() -> {
            PlayerStats.Book book = null;
            String error = null;
            try {
                // Runs on the worker so projection is ordered with player writes; any failure
                // gives one fixed message with a null book.
                book = history.project(base);
                history.prepareViewSnapshot(book);
            } catch (Exception exception) {
                error = "Player list could not be refreshed. Reopen Players.";
            }
            PlayerStats.Book result = book;
            String message = error;
            main.post(() -> callback.done(result, message));
        });
    }

    /**
     * Player writes run on the worker in submission order; one submitted for another session is
     * refused.
     */
    public void playerWriteAsync(SyncStore.Config scope, Callable<String> work, Consumer<String> callback) {
        worker.execute(() -> {
            String error;
            try {
                // A write submitted for a session that is no longer the local context is refused
                // before its work runs.
                if (!store.isSameLocalContext(scope)) {
                    throw new IllegalStateException("The account session changed. Open the player again.");
                }
                // The work returns its own error text, or null for success, and that is what the
                // callback receives.
                error = work.call();
            } catch (Exception exception) {
                error = message(exception);
            }
            String result = error;
            main.post(() -> callback.accept(result));
        });
    }

    /** Queues the referee voice for the signed-in account; guests keep it locally only. */
    public void refereePreferenceChanged(String refereeVoice) {
        // The config is captured on the calling thread, so a voice change made under one account
        // is not queued for another.
        SyncStore.Config config = store.config();
        worker.execute(() -> {
            try {
                if (!store.isAccountCurrent(config)) return;
                store.queueRefereeVoice(config, refereeVoice);
                preferenceRound();
            } catch (Exception ignored) {
                // The preference stays on this device and is offered again on the next change.
            }
        });
    }

    public boolean historyTransferActive() {
        return historyActive;
    }

    public String historyTransferDetail() {
        return historyDetail;
    }

    /** Stops the running transfer; a manual refresh or a new sign-in starts it again. */
    public void pauseHistoryTransfer() {
        // Read between matches and by the Marker statistics predicate, so the current match
        // finishes before the transfer stops.
        historyPaused = true;
    }

    public void setAppUpdateRequired(boolean required) {
        // Volatile, so the next round and status read on any thread see the change.
        appUpdateRequired = required;
    }

    public boolean autoApiSwitchEnabled() {
        return store.autoApiSwitchEnabled();
    }

    /** Turning it on needs a plan with the second server; a refusal leaves it off. */
    public void setAutoApiSwitchEnabled(boolean enabled) {
        try {
            // A refusal keeps the previous saved value.
            store.setAutoApiSwitchEnabled(enabled);
        } catch (IOException refused) {
            // The switch view reads the saved value back.
        }
    }

    /** The API toggle: off pauses every request to the server (API_OFF). */
    public boolean broadcastEnabled() {
        return store.apiEnabled();
    }

    public void setBroadcastEnabled(boolean enabled) {
        try {
            store.setApiEnabled(enabled);
        } catch (IOException refused) {
            // The toggle reads the saved value back.
        }
    }

    public Context markerApplicationContext() {
        return context;
    }

    /**
     * The saved marker continuity binding of a match, or null. SyncStore keeps no binding: its
     * fields are those of a TabletMatchWitness head (LocalMarkerContinuity rebuilds one from a head),
     * which holds a ticket only after the server issued one checked against QuotaAccess's
     * activation authority. No ticket is issued to this device, so there is none to return.
     */
    public JSONObject markerContinuity(String matchId) {
        return null;
    }

    /** Signs with this installation's work-device key. */
    public String signMarkerContinuity(byte[] canonical) throws Exception {
        // A new QuotaIdentity is made on each call and signs the given bytes.
        return new QuotaIdentity().sign(canonical);
    }

    /** Sends queued preferences when the account is reached; they stay queued otherwise. */
    private void preferenceRound() {
        try {
            // Preferences are sent only for an account session with the API on and a verified
            // check; otherwise they stay queued.
            SyncStore.Config config = store.config();
            if (config.accountSession && store.apiEnabled() && checkAccount(config, false)) preferences(config);
        } catch (Exception failure) {
            // A failure posts the usual delayed retry, which runs a whole round and sends the
            // preferences then.
            retryLater();
        }
    }

    /**
     * One JSON request in the style of MarkerTransport: no redirects, the bearer token, the app
     * version, and error bodies {"error":{"code":…}} turned into a Failure.
     */
    JSONObject request(String origin, String token, String method, String path, JSONObject body)
            throws Exception {
        // endpoint() may redirect the fixed origins to the local server named by the system
        // property; the path is appended unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint(origin) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Four seconds to connect and ten to read keep a stalled server from holding the single
        // worker for long.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // Unauthenticated calls such as pairing, sign-in and the health probe pass a null token,
        // and no Authorization header is sent.
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-App-Version-Code", Long.toString(versionCode));
        try {
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the body without buffering it, which is also why a
                // 401 can arrive as HttpRetryException.
                connection.setFixedLengthStreamingMode(out.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(out); }
            }
            int status;
            try {
                status = connection.getResponseCode();
            } catch (HttpRetryException refused) {
                // The JVM's connection answers a 401 to a streamed body this way, without the body.
                throw new Failure(refused.responseCode(), "", null);
            }
            // Any 3xx is refused, since redirects are off and a redirected reply would carry no
            // JSON of this API.
            if (status >= 300 && status < 400) throw new IOException("Server redirects are not allowed.");
            // Non-2xx replies are read from the error stream, which may be null; that leaves an
            // empty body.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (input != null) try (InputStream stream = input) {
                byte[] chunk = new byte[8192];
                for (int read; (read = stream.read(chunk)) != -1; ) {
                    // The reply is capped at 4 MiB; for example 4,190,000 bytes already read plus
                    // a full 8192-byte chunk exceeds 4,194,304 and fails.
                    if (raw.size() + read > 4 * 1024 * 1024) throw new IOException("Server response is too large.");
                    raw.write(chunk, 0, read);
                }
            }
            JSONObject json;
            try {
                // Error replies must be JSON too; an empty or non-JSON body, even with a 500
                // status, becomes the generic response error rather than a Failure.
                json = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception invalid) {
                throw new IOException(UserFacingError.RESPONSE);
            }
            if (status < 200 || status >= 300) {
                JSONObject error = json.optJSONObject("error");
                String code = error == null ? "" : error.optString("code", "");
                // The status stays exact while the code is kept only when it matches the pattern;
                // the whole reply rides along as the Failure's body.
                throw new Failure(status, code.matches("[A-Z0-9_]{1,64}") ? code : "", json);
            }
            return json;
        } finally {
            // The connection is released on every path, including refusals and parse errors.
            connection.disconnect();
        }
    }

    /**
     * Text for the user: a server refusal keeps its mapped message, the store's own refusals
     * (IllegalArgumentException, IllegalStateException) are shown when they read as plain text, and
     * anything else is mapped by UserFacingError.
     */
    static String message(Throwable error) {
        // A Failure already carries mapped text, so it is returned as it is.
        if (error instanceof Failure) return error.getMessage();
        if (error instanceof IllegalArgumentException || error instanceof IllegalStateException) {
            // The store's own argument and state refusals are passed through
            // UserFacingError.display, which decides how they are shown.
            return UserFacingError.display(error.getMessage());
        }
        return UserFacingError.message(error);
    }

    /** The snapshot and the clock anchor, each one file replaced atomically. */
    private static final class FileBytes implements SyncStore.SnapshotPersistence, SessionClock.Disk {
        private final File file;

        FileBytes(File file) {
            this.file = file;
        }

        @Override public byte[] read() throws IOException {
            // A missing file reads as null rather than throwing.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }

        @Override public void write(byte[] value) throws IOException {
            writeAtomic(file.toPath(), out -> out.write(value));
        }

        /**
         * The snapshot is written with Java serialization inside the same atomic replacement as
         * raw writes.
         */
        @Override public void writeSnapshot(Serializable snapshot) throws IOException {
            writeAtomic(file.toPath(), out -> {
                ObjectOutputStream stream = new ObjectOutputStream(out);
                stream.writeObject(snapshot);
                stream.flush();
            });
        }
    }

    private interface Writer { void write(OutputStream out) throws IOException; }

    /** As MarkerStore writes: a forced temporary file beside the target, then an atomic move. */
    private static void writeAtomic(Path target, Writer writer) throws IOException {
        // The temporary file sits in the target's directory, so the move stays on one file system
        // and can be atomic.
        Path temporary = Files.createTempFile(target.getParent(), "cloud-", ".pending");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                OutputStream out = Channels.newOutputStream(channel);
                writer.write(out);
                out.flush();
                // Contents are forced to storage before the move, so the renamed file never holds
                // partly written data after a crash.
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Syncing the directory makes the rename itself durable.
            syncDirectory(target.getParent().toFile());
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    private static void syncDirectory(File directory) {
        // Opening the directory for reading and forcing it flushes its entries where the platform
        // allows; where it does not, the write still stands.
        try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Directory sync is unavailable on some platforms.
        }
    }
}
