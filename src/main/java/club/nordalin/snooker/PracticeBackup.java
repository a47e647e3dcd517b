/*
 * Keeps practice records in step between the local PracticeStore and the account's server, in
 * cycles that run one at a time on a single background thread. sync() schedules a cycle. Each
 * cycle first uploads pending records in batches and marks them done only after the server
 * acknowledges every id in order, then downloads pages from the stored cursor and restores them.
 * Before and after each network step, requireScope checks that the plan, the store's account, the
 * signed-in account and the credential are all unchanged, so a switch mid-cycle aborts before the
 * store is touched. Status text goes to a listener on the main thread, and failures either stop or
 * retry with backoff.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Backs up practice records to the signed-in account and restores them from it. */
public final class PracticeBackup implements AutoCloseable {
    /**
     * Called on the main thread only, and only while the backup is open.
     */
    public interface Listener { void changed(String status); }

    private final Context context;
    private final PracticeStore store;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, cycles never overlap. The daemon flag means the thread does not
     * keep the process alive on its own.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "practice-backup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because the worker thread, the main thread and callers of close() all read these
     * fields.
     */
    private volatile Listener listener;
    private volatile boolean closed;
    /**
     * Guarded by this. True while a cycle is scheduled but has not started, so repeated sync()
     * calls and retries never stack up duplicates.
     */
    private boolean queued;
    /**
     * Earliest elapsedRealtime for the next cycle started by sync(). It is set 12 seconds after
     * each cycle begins.
     */
    private long nextCycleMs;
    /**
     * Consecutive failed cycles, touched only on the worker thread. It drives the backoff and is
     * reset after a successful cycle.
     */
    private int failures;
    private volatile String status = "SAVED ON THIS DEVICE";

    public PracticeBackup(Context context, PracticeStore store) {
        // Keeps only the application context, so this long-lived object holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public String status() { return status; }

    public synchronized void sync() {
        // Does nothing when closed, when a cycle is already pending, or when the plan has no
        // practice.
        if (closed || queued || !PracticeEntitlements.available()) return;
        queued = true;
        // Spaces cycles at least 12 s apart by start time. For example, if the last cycle started
        // 3 s ago the delay is 9000 ms. If it started 20 s ago the difference is negative and the
        // 500 ms floor applies.
        long delay = Math.max(500, nextCycleMs - SystemClock.elapsedRealtime());
        worker.schedule(this::cycle, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The field updates at once. The listener is read when the posted task runs, so a listener
     * cleared by close() or replaced in the meantime is respected.
     */
    private void publish(String value) {
        status = value;
        main.post(() -> {
            Listener current = listener;
            if (!closed && current != null) current.changed(value);
        });
    }

    /**
     * Returns "" when sync is absent, the session is not an account session, the account is not
     * current, or any call throws. Otherwise it prefers a non-empty globalAccountId and falls back
     * to origin and accountId joined by "|", so origin "o" with account "a" gives "o|a".
     */
    public static String accountScope(Context context) {
        CloudSync sync = CloudSync.peek();
        if (sync == null) return "";
        try {
            SyncStore.Config config = sync.store.config();
            if (!config.accountSession || !sync.store.isAccountCurrent(config)) return "";
            SyncStore.AccountProfile profile = sync.store.accountProfile(config.origin);
            return profile != null && profile.globalAccountId != null && !profile.globalAccountId.isEmpty()
                    ? profile.globalAccountId : config.origin + "|" + config.accountId;
        } catch (Exception ignored) {
            return "";
        }
    }

    private void cycle() {
        synchronized (this) {
            queued = false;
            // Cleared before any work, so a sync() during this cycle can queue the next one, and
            // that one waits out the 12 s spacing.
            nextCycleMs = SystemClock.elapsedRealtime() + 12000L;
        }
        if (closed) return;
        String scope = accountScope(context);
        // Records are only exchanged when the store belongs to the same account that is signed in
        // now.
        if (!PracticeEntitlements.available() || scope.isEmpty() || !scope.equals(store.account())) {
            publish("SAVED ON THIS DEVICE");
            return;
        }
        try {
            MarkerAccountAuthorization authorization = new MarkerAccountAuthorization(context);
            String node = authorization.preferredNode();
            // Captured once per cycle. requireScope compares every later step against this
            // credential, so a refreshed or replaced credential aborts the cycle.
            MarkerTransport.Credential credential = authorization.current(node);
            publish("BACKING UP PRACTICE…");

            // At most 4 batches of 100, so each cycle uploads up to 400 records.
            for (int pushes = 0; !closed && pushes < 4; pushes++) {
                requireScope(authorization, credential, scope);
                JSONArray batch = store.pending(scope, node, 100);
                if (batch.length() == 0) break;
                JSONObject response = request(authorization, credential, scope, "POST",
                        "/v1/account/practice", new JSONObject().put("records", batch));
                JSONArray accepted = response.optJSONArray("acknowledged");
                // The receipt must list exactly the batch's ids in the same order. Any mismatch
                // throws before acknowledge, so those records stay pending and are sent again
                // later.
                if (accepted == null || accepted.length() != batch.length()) throw new IOException("Incomplete practice receipt");
                for (int index = 0; index < accepted.length(); index++) {
                    if (!accepted.optString(index).equals(batch.optJSONObject(index).optString("id")))
                        throw new IOException("Invalid practice receipt");
                }
                // Checked again after the round trip so that records are never acknowledged under
                // an account that changed during the request.
                requireScope(authorization, credential, scope);
                store.acknowledge(scope, node, batch);
            }

            boolean hasMore;
            int pages = 0;
            do {
                requireScope(authorization, credential, scope);
                long after = store.cursor(scope, node);
                JSONObject response = request(authorization, credential, scope, "GET",
                        "/v1/account/practice?after=" + after + "&limit=100", null);
                JSONArray records = response.optJSONArray("records");
                long nextAfter = response.optLong("nextAfter", -1);
                hasMore = response.optBoolean("hasMore");
                // Rejects pages that break the cursor contract. A missing nextAfter reads as -1
                // and falls below any cursor. With after 50, a reply of hasMore true and nextAfter
                // 50 is rejected because the cursor made no progress.
                if (records == null || records.length() > 100 || nextAfter < after ||
                        (hasMore && (records.length() == 0 || nextAfter == after))) {
                    throw new IOException("Invalid practice page");
                }
                requireScope(authorization, credential, scope);
                // Stores the records together with the new cursor, and the next page starts from
                // that cursor.
                store.restore(scope, node, records, nextAfter);
                pages++;
            } while (!closed && hasMore && pages < 4);
            requireScope(authorization, credential, scope);
            failures = 0;
            // If pages remain or records are still waiting, another cycle is queued through
            // sync(), which keeps the 12 s spacing.
            if (hasMore || store.waiting(node) > 0) {
                publish("BACKING UP PRACTICE…");
                sync();
            } else {
                publish("BACKED UP · " + ("NL".equals(node) ? "SERVER 1" : "SERVER 2"));
            }
        } catch (Exception failure) {
            if (closed) return;
            if (failure instanceof Unavailable) {
                // This local status shadows the field of the same name.
                int status = ((Unavailable) failure).status;
                if (status == 401 || status == 403) publish("SAVED ON THIS DEVICE · SIGN IN TO BACK UP");
                else if (status == 409) publish("SAVED ON THIS DEVICE · BACKUP NEEDS REVIEW");
                else if (status == 413) publish("SAVED ON THIS DEVICE · BACKUP STORAGE FULL");
                else publish("SAVED ON THIS DEVICE · BACKUP WILL RETRY");
                // Sign-in, conflict and storage-full responses schedule no retry. Only a later
                // sync() call tries again.
                if (status == 401 || status == 403 || status == 409 || status == 413) return;
            } else {
                publish("SAVED ON THIS DEVICE · BACKUP WILL RETRY");
            }
            // Exponential backoff: 15, 30, 60, then capped at 120 seconds.
            int exponent = Math.min(3, failures++);
            int delay = Math.min(120, 15 * (1 << exponent));
            synchronized (this) {
                // Skipped if sync() already queued a cycle or close() ran after the failure.
                if (!closed && !queued) {
                    queued = true;
                    worker.schedule(this::cycle, delay, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Throws a plain IOException, so cycle treats an account change like any other retryable
     * failure and starts the backoff.
     */
    private void requireScope(MarkerAccountAuthorization authorization, MarkerTransport.Credential credential, String scope) throws IOException {
        if (closed || !PracticeEntitlements.available() || !scope.equals(store.account())
                || !scope.equals(accountScope(context)) || !authorization.stillCurrent(credential)) {
            throw new IOException("Practice account changed");
        }
    }

    private JSONObject request(MarkerAccountAuthorization authorization, MarkerTransport.Credential credential,
                               String scope, String method, String path, JSONObject body) throws Exception {
        requireScope(authorization, credential, scope);
        // Only these two routes are allowed. The GET cursor must be 1 to 16 digits, so a negative
        // or longer value fails the pattern.
        boolean validRequest = ("POST".equals(method) && "/v1/account/practice".equals(path))
                || ("GET".equals(method) && path.matches(
                        "/v1/account/practice\\?after=[0-9]{1,16}&limit=100"));
        if (!validRequest) throw new IllegalArgumentException("Invalid practice route");
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // Caps the upload body at 32768 bytes of UTF-8 and fails before any connection is opened.
        if (bytes != null && bytes.length > 32768) {
            throw new IOException("Practice batch too large");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TrustedOrigins.endpoint(credential.node) + path).openConnection();
        // Redirects are not followed, so a 3xx response surfaces as a non-200 status below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", credential.authorizationHeader());
        connection.setRequestProperty("Accept", "application/json");
        try {
            // The version header is best effort. If the package lookup fails, the request is sent
            // without it.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28, and older releases use the int
            // versionCode.
            long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            connection.setRequestProperty("X-App-Version-Code", Long.toString(version));
        } catch (Exception ignored) { }
        try {
            if (bytes != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // A fixed-length streaming mode sends the known byte count without buffering the
                // body again.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Every status other than 200 becomes Unavailable, and cycle uses that status to
            // choose the message and whether to retry.
            if (status != 200) throw new Unavailable(status);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; (read = stream.read(chunk)) != -1; ) {
                    // Stops reading once the buffered response would exceed 300000 bytes.
                    if (response.size() + read > 300000) {
                        throw new IOException("Practice response too large");
                    }
                    response.write(chunk, 0, read);
                }
            }
            requireScope(authorization, credential, scope);
            JSONObject result = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
            // optInt returns 0 when the field is absent, so a reply without practiceVersion 1 is
            // rejected.
            if (result.optInt("practiceVersion") != 1) {
                throw new IOException("Practice backup version unavailable");
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public synchronized void close() {
        // Set under the same lock as sync() and the retry scheduling, so neither can queue work
        // after this. shutdownNow also interrupts a running cycle.
        closed = true;
        listener = null;
        worker.shutdownNow();
    }

    /**
     * Carries the HTTP status of a non-200 reply so cycle can tell sign-in, conflict and
     * storage-full responses from other errors.
     */
    private static final class Unavailable extends IOException {
        final int status;
        Unavailable(int status) {
            super("Practice backup unavailable");
            this.status = status;
        }
    }
}
