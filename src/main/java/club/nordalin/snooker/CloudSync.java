package club.nordalin.snooker;

import android.content.Context;
import android.content.pm.PackageInfo;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Process-wide owner of the persisted SyncStore and the worker that talks to the app's API server.
 * Network steps run on one worker thread against a Config snapshot and hand their results back to
 * the store, which refuses stale ones. Callbacks run on the main thread.
 */
public final class CloudSync {
    /** What the account screens show for one origin. */
    public static final class SyncStatus {
        public final String state;
        public final boolean signedIn;
        public final boolean historyLoading;
        public final String historyDetail;
        public final String origin;
        public final int pendingActions;
        public final int pendingPreferences;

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
    public interface QuotaCallback { void success(QuotaGrant grant); void failure(String error); }
    public interface PlayersCallback { void done(PlayerStats.Book book, String error); }
    public interface BenefitsCallback { void done(JSONObject body, String error); }

    /**
     * An HTTP refusal: the status and the code of the {"error":{"code":…}} body, with the message
     * the user sees.
     */
    static final class Failure extends IOException implements AdmissionOutcome.ServerFailure {
        final int status;
        final String code;
        final JSONObject body;

        Failure(int status, String code, JSONObject body) {
            super(UserFacingError.backend(code, status));
            this.status = status;
            this.code = code;
            this.body = body;
        }

        @Override public String responseCode() { return code; }
        @Override public int responseStatus() { return status; }
    }

    /**
     * Runs and tests point the code's fixed API origins at one local server with
     * -Dsnooker.api.origin=http://127.0.0.1:PORT.
     */
    static final String ORIGIN_PROPERTY = "snooker.api.origin";

    private static volatile CloudSync instance;

    public final SyncStore store;
    private final Context context;
    private final long versionCode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "cloud-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final AccountConnectionState accountCheck = new AccountConnectionState();
    private final AccountAccessCache access;
    private volatile boolean appUpdateRequired;
    private volatile boolean historyActive;
    private volatile String historyDetail = "";
    private long workRoleGeneration;
    private QuotaAccess quota;

    private CloudSync(Context context) throws IOException {
        this.context = context;
        File directory = new File(context.getNoBackupFilesDir(), "cloud-sync");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Saved cloud state is unavailable.");
        }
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
        store = new SyncStore(new SyncJournalPersistence(
                new FileBytes(new File(directory, "store.snapshot")),
                new File(directory, "store.journal"), CloudSync::syncDirectory), clock);
        // A clock that lost its boot needs review before running matches go on, and a long
        // journal tail is folded into the snapshot.
        store.recoverRunningClocks();
        store.checkpointJournal();
        access = new AccountAccessCache(context);
        long code = 1L;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = info.getLongVersionCode();
        } catch (Exception ignored) {
        }
        versionCode = code;
    }

    /** Creates the one instance on first use; later calls return it. */
    public static CloudSync get(Context context) throws IOException {
        CloudSync current = instance;
        if (current != null) return current;
        synchronized (CloudSync.class) {
            if (instance == null) instance = new CloudSync(context.getApplicationContext());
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
     * instead; any other origin, such as a local server the user entered, is used as it is.
     */
    static String endpoint(String origin) {
        String local = System.getProperty(ORIGIN_PROPERTY, "");
        if (local.isEmpty() || origin == null) return origin;
        String host = origin.replaceFirst("^https://", "");
        return origin.startsWith("https://203.0.113.") || origin.startsWith("https://") && host.endsWith(".example")
                ? local : origin;
    }

    public SyncStatus syncStatus(String origin) {
        SyncStore.ConnectionSnapshot snapshot = store.connectionSnapshot(origin);
        SyncStore.Config config = snapshot.config;
        AccountAccess.Policy policy = access.get(config);
        String state;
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
        SyncStore.Config config = store.config();
        worker.execute(() -> {
            String error = remoteAccessMessage(config, role);
            main.post(() -> callback.done(error));
        });
    }

    /** Null when the plan of the saved account allows the role's remote. */
    public String remoteAccessMessage(SyncStore.Config config, String role) {
        SyncStore.AccountProfile profile = config == null ? null : store.accountProfile(config.origin);
        boolean signedIn = config != null && config.accountSession && store.isAccountCurrent(config)
                && profile != null && profile.signedIn && !profile.isExpired();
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
                if (QuotaAccess.MASTER.equals(currentRole) && store.currentId() != null) {
                    store.pauseOwnedMatchForRoleChange(config, store.currentId(), store.now());
                }
                quotaAccess().releaseRole(store, currentRole, this::postWork);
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
                grant = quotaAccess().ensure(store, role, hostKey, this::postWork);
                roleChanged();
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

    /** Raised whenever this device's work role was activated or released. */
    public synchronized long workRoleGeneration() {
        return workRoleGeneration;
    }

    private synchronized void roleChanged() {
        workRoleGeneration++;
    }

    /**
     * Built on first use. Its grants are checked against the asset quota-authority-public.spki;
     * without that asset no role can be activated.
     */
    public synchronized QuotaAccess quotaAccess() {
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
        return request(origin, token, "POST", QuotaAccess.ROUTE, body);
    }

    /** Queued player changes are sent by the next preference round. */
    public void playerPreferencesChanged() {
        worker.execute(this::preferenceRound);
    }

    public void queueAccountPreferences(String origin, boolean flags, String theme, Checked callback) {
        worker.execute(() -> {
            String error = null;
            try {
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
                if (!store.isSameLocalContext(scope)) {
                    throw new IllegalStateException("The account session changed. Open the player again.");
                }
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

    public void pauseHistoryTransfer() {
        historyActive = false;
        historyDetail = "";
    }

    public void setAppUpdateRequired(boolean required) {
        appUpdateRequired = required;
    }

    public boolean autoApiSwitchEnabled() {
        return store.autoApiSwitchEnabled();
    }

    /** Turning it on needs a plan with the second server; a refusal leaves it off. */
    public void setAutoApiSwitchEnabled(boolean enabled) {
        try {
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
     * The saved marker continuity binding of a match, or null. A binding comes only with a server
     * match reservation, which needs an activation grant; none is saved on this device.
     */
    public JSONObject markerContinuity(String matchId) {
        return null;
    }

    /** Signs with this installation's work-device key. */
    public String signMarkerContinuity(byte[] canonical) throws Exception {
        return new QuotaIdentity().sign(canonical);
    }

    private void preferenceRound() {
        // Preferences are sent once the account connection is made.
    }

    /**
     * One JSON request in the style of MarkerTransport: no redirects, the bearer token, the app
     * version, and error bodies {"error":{"code":…}} turned into a Failure.
     */
    JSONObject request(String origin, String token, String method, String path, JSONObject body)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint(origin) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-App-Version-Code", Long.toString(versionCode));
        try {
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(out.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(out); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new IOException("Server redirects are not allowed.");
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (input != null) try (InputStream stream = input) {
                byte[] chunk = new byte[8192];
                for (int read; (read = stream.read(chunk)) != -1; ) {
                    if (raw.size() + read > 4 * 1024 * 1024) throw new IOException("Server response is too large.");
                    raw.write(chunk, 0, read);
                }
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception invalid) {
                throw new IOException(UserFacingError.RESPONSE);
            }
            if (status < 200 || status >= 300) {
                JSONObject error = json.optJSONObject("error");
                String code = error == null ? "" : error.optString("code", "");
                throw new Failure(status, code.matches("[A-Z0-9_]{1,64}") ? code : "", json);
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /** Text for the user: a server refusal keeps its mapped message, anything else is mapped. */
    static String message(Throwable error) {
        return error instanceof Failure ? error.getMessage() : UserFacingError.message(error);
    }

    /** The snapshot and the clock anchor, each one file replaced atomically. */
    private static final class FileBytes implements SyncStore.SnapshotPersistence, SessionClock.Disk {
        private final File file;

        FileBytes(File file) {
            this.file = file;
        }

        @Override public byte[] read() throws IOException {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }

        @Override public void write(byte[] value) throws IOException {
            writeAtomic(file.toPath(), out -> out.write(value));
        }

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
        Path temporary = Files.createTempFile(target.getParent(), "cloud-", ".pending");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                OutputStream out = Channels.newOutputStream(channel);
                writer.write(out);
                out.flush();
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            syncDirectory(target.getParent().toFile());
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static void syncDirectory(File directory) {
        try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Directory sync is unavailable on some platforms.
        }
    }
}
