/*
 * Runs a phone as a remote referee input for a controlling device. It claims a remote session from
 * an invite, long-polls the server for state, and sends one button action at a time, tracking its
 * receipt until the action is applied, rejected or judged not received. Network calls run on a
 * two-thread daemon pool, and their results are posted back to the main looper. There, a
 * generation counter and the current cancellation token drop replies that belong to an older
 * request. The session id, operation id, unconfirmed input and presence sequence are saved to
 * shared preferences under a per-account, per-invite key, so they can be reloaded later. Nothing
 * connects until open has supplied an invite and setActive(true) has been called, and each change
 * reaches the listener as a State snapshot.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneRemoteSessionClient {
    /**
     * Called after each change with a new snapshot. For network replies and timers this happens on
     * the main looper.
     */
    interface Listener {
        void changed(State state);
    }

    /**
     * Immutable view of the client for the UI. `ready` and `actions` are computed by notifyState,
     * and `actions` is empty whenever `ready` is false.
     */
    static final class State {
        final int detailsVersion;
        final String node;
        final String stage;
        final String message;
        final String contextId;
        final String result;
        final boolean ready;
        final boolean signIn;
        final boolean pending;
        final boolean dialogContext;
        final long resultSerial;
        final EnumSet<SnookerRemote.Action> actions;

        /**
         * Chains to the full constructor with no board and detailsVersion 0.
         */
        State(String node, String stage, String message, String contextId,
              String result, boolean ready, boolean signIn, boolean pending,
              boolean dialogContext, long resultSerial,
              EnumSet<SnookerRemote.Action> actions) {
            this(node, stage, message, contextId, result, ready, signIn,
                    pending, dialogContext, resultSerial, actions, null);
        }

        final PhoneRemoteBoard board;

        /**
         * Chains to the full constructor with detailsVersion 0.
         */
        State(String node, String stage, String message, String contextId,
              String result, boolean ready, boolean signIn, boolean pending,
              boolean dialogContext, long resultSerial,
              EnumSet<SnookerRemote.Action> actions, PhoneRemoteBoard board) {
            this(node, stage, message, contextId, result, ready, signIn,
                    pending, dialogContext, resultSerial, actions, board, 0);
        }

        State(String node, String stage, String message, String contextId,
              String result, boolean ready, boolean signIn, boolean pending,
              boolean dialogContext, long resultSerial,
              EnumSet<SnookerRemote.Action> actions, PhoneRemoteBoard board,
              int detailsVersion) {
            this.detailsVersion = detailsVersion;
            this.node = node;
            this.stage = stage;
            this.message = message;
            this.contextId = contextId;
            this.result = result;
            this.ready = ready;
            this.signIn = signIn;
            this.pending = pending;
            this.dialogContext = dialogContext;
            this.resultSerial = resultSerial;
            // The set is cloned because notifyState passes the client's live `allowed` set.
            // Without the copy, a published snapshot would change when that set is later cleared.
            this.actions = actions.clone();
            this.board = board;
        }
    }

    /**
     * Runs on the main looper with the parsed response. Any exception it throws is routed to
     * failed.
     */
    private interface Reply {
        void accept(JSONObject response) throws Exception;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads let a fire-and-forget presence leave run beside a request. Daemon threads do not
     * keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "phone-referee-input");
        thread.setDaemon(true);
        return thread;
    });
    private final Listener listener;
    private final MarkerTransport.Authorization accounts;
    private final SharedPreferences preferences;
    private final PhoneRemoteTransport transport;
    private PhoneRemoteInvite invite;
    private String node = "NL";
    /**
     * Stays empty until connect builds it. While it is empty, persist refuses to write and throws.
     */
    private String storageKey = "";
    private MarkerTransport.Credential credential;
    /**
     * Sent with every claim. Because it is persisted and reloaded, a repeated claim for the same
     * saved state carries the same id.
     */
    private String operationId = "";
    private String sessionId = "";
    private String contextId = "";
    /**
     * Last state version seen. It is sent as `after=` on polls, and applyEnvelope rejects any
     * response that would lower it.
     */
    private long version;
    /**
     * Sequence number for the next input. It is always taken from the server, never incremented
     * locally.
     */
    private long nextSequence = 1;
    /**
     * Together with serverReceivedAt, estimates the server clock as serverTime plus the elapsed
     * time since receipt. For example, 1,000,000 received 500 ms ago gives 1,000,500.
     */
    private long serverTime;
    private long serverReceivedAt;
    /**
     * Deadline on the elapsedRealtime clock. Sending is allowed only while the current time is
     * before it.
     */
    private long leaseDeadline;
    /**
     * The one unconfirmed input. While it is non-null no new input can be sent. It is persisted so
     * its receipt can still be checked after a reload.
     */
    private JSONObject pending;
    /**
     * Raised and saved before each presence message, so the server sees increasing values.
     */
    private long presenceSequence;
    private boolean presenceSupported;
    private boolean active;
    private boolean closed;
    private boolean signIn;
    private boolean masterOnline;
    private PhoneRemoteBoard board;
    private boolean dialogContext;
    private final EnumSet<SnookerRemote.Action> allowed = EnumSet.noneOf(SnookerRemote.Action.class);
    private String lastResult = "";
    /**
     * Incremented on every finished input, so the UI can tell two results with the same text
     * apart.
     */
    private long resultSerial;
    /**
     * Bumped by open, setActive, send and close. Posted callbacks capture it and do nothing if it
     * has moved on.
     */
    private long generation;
    private String stage = "CONNECTING";
    private String message = "Connecting to the controlling device…";
    /**
     * Allows only one request at a time; request returns without sending while this is set.
     */
    private boolean inFlight;
    private PhoneRemoteTransport.Cancellation cancellation;

    /**
     * Uses the production account authorization, a transport built from the app version, and a
     * private preferences file.
     */
    PhoneRemoteSessionClient(Context context, Listener listener) {
        this(context, listener, new MarkerAccountAuthorization(context), null,
                context.getSharedPreferences("phone-remote148", Context.MODE_PRIVATE));
    }

    PhoneRemoteSessionClient(Context context, Listener listener,
                             MarkerTransport.Authorization accounts,
                             PhoneRemoteTransport transport,
                             SharedPreferences preferences) {
        // Stays 1 if the package lookup throws.
        long versionCode = 1;
        this.listener = listener;
        this.accounts = accounts;
        this.preferences = preferences;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28. Older releases fall back to the int
            // versionCode.
            versionCode = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
        }
        // A null transport means "build the default one". Passing a transport in skips the
        // version-code wiring.
        this.transport = transport == null
                ? new PhoneRemoteTransport(this.accounts, versionCode) : transport;
    }

    /**
     * Drops every piece of per-invite state and bumps the generation, so a late reply for the
     * previous invite is ignored. Setting credential to null makes the next connect rebuild the
     * storage key and reload saved state.
     */
    void open(PhoneRemoteInvite nextInvite) {
        cancelRequest();
        generation++;
        invite = nextInvite;
        node = invite.node;
        credential = null;
        storageKey = "";
        operationId = "";
        sessionId = "";
        contextId = "";
        version = 0;
        nextSequence = 1;
        pending = null;
        board = null;
        presenceSupported = false;
        presenceSequence = 0;
        allowed.clear();
        masterOnline = false;
        lastResult = "";
        signIn = false;
        stage = "CONNECTING";
        message = "Connecting to the controlling device…";
        notifyState();
        if (active) connect();
    }

    /**
     * Repeated calls with the same value are ignored. Going inactive first sends a presence leave,
     * then cancels the current request, bumps the generation and clears the controls.
     */
    void setActive(boolean nextActive) {
        if (closed || active == nextActive) return;
        if (!nextActive) leavePresence();
        active = nextActive;
        generation++;
        cancelRequest();
        allowed.clear();
        masterOnline = false;
        if (active) {
            stage = "CONNECTING";
            message = "Checking the remote connection…";
            notifyState();
            connect();
        } else {
            notifyState();
        }
    }

    /**
     * Ignored while a request is in flight, so a repeated tap cannot start a second request.
     */
    void retry() {
        if (!active || closed || inFlight) return;
        signIn = false;
        stage = "CONNECTING";
        message = "Checking the remote connection…";
        notifyState();
        connect();
    }

    /**
     * Chooses the next step: claim when there is no session, resume presence when the server
     * supports it, fetch the receipt of an unconfirmed input, or poll otherwise. Any exception
     * thrown before the request starts leads to the sign-in state.
     */
    private void connect() {
        if (!active || closed || invite == null || inFlight) return;
        try {
            MarkerTransport.Credential next = accounts.current(node);
            // A null credential, as left by open, always counts as a change. So does any
            // difference in account, device or saved scope.
            boolean changedAccount = credential == null
                    || !credential.accountId.equals(next.accountId)
                    || !credential.deviceId.equals(next.deviceId)
                    || !credential.savedScope.equals(next.savedScope);
            credential = next;
            // Saved session state is reloaded only when the signed-in account changes.
            if (changedAccount) {
                // For example, node "NL", account "a", device "d" and invite identity "k" give
                // "session:NL:a:d:k".
                storageKey = "session:" + node + ":"
                        + next.accountId + ":" + next.deviceId + ":" + invite.identityKey();
                load();
            }
            if (sessionId.isEmpty()) claim();
            else if (presenceSupported) resumePresence();
            else if (pending != null) receipt();
            else poll(0);
        } catch (Exception e) {
            signIn = true;
            stage = "SIGN IN";
            message = "Sign in on " + ProfileView.serverLabel(
                    PhoneRemoteInvite.origin(node)) + " to use this remote.";
            notifyState();
        }
    }

    /**
     * Starts from a fresh random operation id and no session, then overwrites these with any
     * stored values. Stored ids are validated, so malformed saved data throws to connect. Writing
     * the result back saves a new operation id before any claim uses it.
     */
    private void load() throws Exception {
        String raw = preferences.getString(storageKey, "");
        operationId = UUID.randomUUID().toString();
        sessionId = "";
        version = 0;
        pending = null;
        presenceSequence = 0;
        presenceSupported = false;
        if (!raw.isEmpty()) {
            JSONObject stored = new JSONObject(raw);
            presenceSequence = stored.optLong("presenceSequence", 0);
            presenceSupported = stored.optBoolean("presenceSupported", false);
            operationId = id(stored.getString("operationId"));
            sessionId = stored.optString("sessionId", "");
            // id is called only to validate. An empty session id skips the check.
            if (!sessionId.isEmpty()) id(sessionId);
            // A stored JSON null yields null here, meaning no pending input.
            pending = stored.optJSONObject("pending");
            if (pending != null) validatePending(pending);
        }
        persist();
    }

    /**
     * Uses commit rather than apply so the write is finished before the method returns. If the
     * write fails, it throws, and send stops before the input goes out.
     */
    private void persist() throws Exception {
        JSONObject stored = new JSONObject()
                .put("operationId", operationId)
                .put("sessionId", sessionId)
                .put("pending", pending == null ? JSONObject.NULL : pending)
                .put("presenceSequence", presenceSequence)
                .put("presenceSupported", presenceSupported);
        if (storageKey.isEmpty() || !preferences.edit().putString(
                storageKey, stored.toString()).commit()) {
            throw new IOException("The pending input could not be saved. No new input was sent.");
        }
    }

    /**
     * A manual invite sends its code; otherwise the invite id and secret are sent. On success the
     * new session id is saved and a poll follows after the minimum 80 ms delay.
     */
    private void claim() throws Exception {
        JSONObject body = new JSONObject()
                .put("operationId", operationId);
        if (invite.isManual()) body.put("code", invite.codeForRequest());
        else body.put("inviteId", invite.inviteId)
                .put("secret", invite.secretForRequest());
        request("POST", "/v1/remote/claim", body, response -> {
            applyEnvelope(response);
            persist();
            schedulePoll(0);
        });
    }

    /**
     * All of the following must hold: active, open, nothing pending, a session, the controlling
     * device online, an unexpired lease, and the action currently allowed.
     */
    boolean canSend(SnookerRemote.Action action) {
        return active && !closed && pending == null && !sessionId.isEmpty()
                && masterOnline && SystemClock.elapsedRealtime() < leaseDeadline
                && allowed.contains(action);
    }

    /**
     * When sending is refused, the state is still republished so the UI picks up, for example, a
     * lease that has just expired.
     */
    void send(SnookerRemote.Action action) {
        if (!canSend(action)) {
            notifyState();
            return;
        }
        // Cancels the running poll and bumps the generation, so the poll's reply cannot overwrite
        // the new pending state.
        cancelRequest();
        generation++;
        try {
            // The expiry is the estimated server time plus 3 s. For example, serverTime 1,000,000
            // received 500 ms ago gives 1,003,500.
            long localExpiry = serverTime + Math.max(0, SystemClock.elapsedRealtime()
                    - serverReceivedAt) + 3000L;
            pending = new JSONObject()
                    .put("intentId", UUID.randomUUID().toString())
                    .put("sequence", nextSequence)
                    .put("contextId", contextId)
                    .put("action", action.name())
                    .put("clientExpiresAtMs", localExpiry);
            // The input is saved before it is sent. If the save fails, the catch below shows
            // OFFLINE and no request is made.
            persist();
            stage = "WAITING";
            message = "Waiting for the controlling device…";
            lastResult = "";
            notifyState();
            // A copy is sent, so the worker thread reads its own object rather than the one held
            // as pending.
            JSONObject body = new JSONObject(pending.toString());
            request("POST", "/v1/remote/sessions/" + sessionId + "/intents", body,
                    response -> {
                        applyReceipt(response);
                        // poll caps the wait at 2000 ms while an input is pending.
                        poll(25000);
                    });
        } catch (Exception e) {
            stage = "OFFLINE";
            message = "Input is unconfirmed. Check the controlling device.";
            notifyState();
            scheduleRetry();
        }
    }

    /**
     * Asks the server for the receipt of the pending input. If there is none and the server's own
     * clock has passed the input's expiry, the input is treated as not received, and the server's
     * next sequence is adopted. Otherwise it keeps waiting and polls.
     */
    private void receipt() {
        if (pending == null) {
            poll(0);
            return;
        }
        String intentId = pending.optString("intentId");
        request("GET", "/v1/remote/sessions/" + sessionId + "/receipts/"
                + intentId, null, response -> {
            JSONObject receipt = response.optJSONObject("intent");
            if (receipt != null) applyReceipt(receipt);
            else if (response.getLong("serverTimeMs")
                    >= pending.getLong("clientExpiresAtMs")) {
                long nextServer = response.getLong("nextSequence");
                if (nextServer < 1) throw new IOException("Invalid remote receipt sequence.");
                nextSequence = nextServer;
                finishPending("NOT_RECEIVED",
                        "Input was not received. Check the table, then try again.");
            }
            poll(25000);
        });
    }

    /**
     * Long-polls for any state after `version`. While an input is pending, the wait is cut to at
     * most 2000 ms, so schedulePoll soon checks its expiry. For example, a requested 25000 becomes
     * 2000.
     */
    private void poll(final int requestedWait) {
        if (!active || closed || sessionId.isEmpty() || inFlight) return;
        int waitMs = pending == null
                ? requestedWait : Math.min(requestedWait, 2000);
        request("GET", "/v1/remote/sessions/" + sessionId + "/poll?after="
                + version + "&waitMs=" + waitMs, null, response -> {
            applyEnvelope(response);
            schedulePoll(0);
        });
    }

    /**
     * Every field is read and checked before any client field is assigned, so a rejected response
     * leaves the session state unchanged. An unreadable board is the only part tolerated.
     */
    private void applyEnvelope(JSONObject response) throws Exception {
        String response_session = id(response.getString("sessionId"));
        // Once a session is known, the response must belong to it.
        if (!sessionId.isEmpty() && !sessionId.equals(response_session))
            throw new IOException("The remote session changed.");
        if (!"REMOTE".equals(response.getString("role"))
                || !node.equals(response.getString("nodeId")))
            throw new IOException("Invalid remote role.");
        String nextContext = id(response.getString("contextId"));
        long nextVersion = response.getLong("version");
        long nextInput = response.getLong("nextSequence");
        long nextServerTime = response.getLong("serverTimeMs");
        long nextLease = response.getLong("leaseUntilMs");
        // Equal versions are accepted, so a repeated state is allowed, but a lower one is not.
        if (nextVersion < version || nextInput < 1 || nextServerTime <= 0)
            throw new IOException("Invalid remote state.");
        EnumSet<SnookerRemote.Action> nextAllowed = EnumSet.noneOf(SnookerRemote.Action.class);
        JSONArray actions = response.getJSONArray("actions");
        // Caps the count at the number of actions. valueOf throws on an unknown name, and
        // duplicates just collapse in the set.
        if (actions.length() > SnookerRemote.Action.values().length)
            throw new IOException("Invalid remote actions.");
        for (int i = 0; i < actions.length(); i++)
            nextAllowed.add(SnookerRemote.Action.valueOf(actions.getString(i)));

        sessionId = response_session;
        contextId = nextContext;
        version = nextVersion;
        nextSequence = nextInput;
        serverTime = nextServerTime;
        serverReceivedAt = SystemClock.elapsedRealtime();
        // Clamps the lease to 0–12000 ms. A lease 20 s ahead of server time gives 12000. A lease
        // already behind server time gives 0, which makes the deadline now.
        long ttl = Math.max(0, Math.min(12000L,
                nextLease - nextServerTime));
        leaseDeadline = serverReceivedAt + ttl;
        dialogContext = response.optBoolean("dialogContext", false);
        signIn = false;
        presenceSupported = response.optInt("presenceVersion") == 1;
        JSONObject boardPayload = response.optJSONObject("board");
        // An absent board keeps the previous one, while a board that fails to decode clears it.
        if (boardPayload != null) {
            try {
                board = PhoneRemoteBoardCodec.read(boardPayload);
            } catch (Exception invalid) {
                board = null;
            }
        }

        // Fires 1 ms after the lease runs out. It is skipped if a later envelope has moved the
        // deadline or the generation has changed. Otherwise it turns controls off and polls again.
        final long currentGeneration = generation;
        final long currentLease = leaseDeadline;
        main.postDelayed(() -> {
            if (closed || !active || generation != currentGeneration
                    || leaseDeadline != currentLease
                    || SystemClock.elapsedRealtime() < currentLease) return;
            masterOnline = false;
            allowed.clear();
            stage = "OFFLINE";
            message = "Checking the controlling device…";
            notifyState();
            if (!inFlight) schedulePoll(0);
        }, Math.max(1, currentLease - SystemClock.elapsedRealtime() + 1));

        // A receipt carried with the envelope is applied only if it names the pending input.
        JSONObject receipt = response.optJSONObject("intent");
        if (pending != null && receipt != null
                && pending.optString("intentId").equals(receipt.optString("intentId")))
            applyReceipt(receipt);

        // Assigned after applyReceipt, so this value replaces the false that finishPending sets.
        masterOnline = response.getBoolean("masterOnline")
                && response.getBoolean("connected");
        allowed.clear();
        allowed.addAll(nextAllowed);
        // Pending input takes precedence, then online status, when choosing the label.
        if (pending != null) {
            stage = "WAITING";
            message = "Waiting for the controlling device…";
        } else if (masterOnline) {
            stage = "CONNECTED";
            message = "REFEREE REMOTE";
        } else {
            stage = "WAITING";
            message = "The controlling device is offline.";
        }
        notifyState();
    }

    /**
     * Checks that the receipt matches the pending input in id, context, action and sequence.
     * Applied or rejected statuses finish the input, in-progress statuses keep waiting, and an
     * unknown status throws.
     */
    private void applyReceipt(JSONObject receipt) throws Exception {
        if (pending == null) return;
        for (String field : new String[]{"intentId", "contextId", "action"}) {
            if (!pending.getString(field).equals(receipt.getString(field)))
                throw new IOException("The input receipt does not match this button press.");
        }
        if (pending.getLong("sequence") != receipt.getLong("sequence"))
            throw new IOException("The input receipt sequence changed.");
        String status = receipt.getString("status");
        if ("APPLIED".equals(status)) {
            finishPending(status, "Applied");
        } else if ("REJECTED".equals(status)
                || "EXPIRED".equals(status)
                || "NOT_DELIVERED".equals(status)) {
            // Falls back to the status itself when the receipt gives no reason.
            finishPending(status, rejectionMessage(
                    receipt.optString("reason", status)));
        } else if ("QUEUED".equals(status)
                || "DELIVERED".equals(status)
                || "UNCERTAIN".equals(status)
                || "AWAITING_MASTER".equals(status)) {
            stage = "WAITING";
            message = "UNCERTAIN".equals(status)
                    || "AWAITING_MASTER".equals(status)
                    ? "Checking the last input. Do not repeat it."
                    : "Waiting for the controlling device…";
            notifyState();
        } else {
            throw new IOException("Invalid input receipt status.");
        }
    }

    /**
     * Clears and saves the pending input, then turns controls off until the next envelope
     * re-enables them.
     */
    private void finishPending(String result, String text) throws Exception {
        pending = null;
        persist();
        masterOnline = false;
        allowed.clear();
        lastResult = result;
        resultSerial++;
        message = text;
        notifyState();
    }

    /**
     * Maps each known reason to a message. Any other reason gets the generic "not applied" text.
     */
    private static String rejectionMessage(String reason) {
        return "CONTEXT_CHANGED".equals(reason)
                ? "Controls changed. Check the table, then try again."
                : "NOT_DELIVERED".equals(reason)
                || "EXPIRED".equals(reason)
                ? "Input expired before reaching the controlling device."
                : "INPUT_UNAVAILABLE".equals(reason)
                ? "This action is unavailable in the current match state."
                : "NOT_SAVED".equals(reason)
                ? "Input could not be saved on the controlling device."
                : "Input was not applied. Check the controlling device.";
    }

    /**
     * Captures the generation, a new cancellation token and the credential. The result is posted
     * to the main looper and dropped if any of these has changed or the client is closed or
     * inactive. A dropped reply leaves inFlight as cancelRequest set it.
     */
    private void request(String method, String path, JSONObject body, Reply reply) {
        if (!active || closed || inFlight) return;
        inFlight = true;
        final long currentGeneration = generation;
        final PhoneRemoteTransport.Cancellation current = new PhoneRemoteTransport.Cancellation();
        cancellation = current;
        // Captured so that a credential replaced by a later connect does not change this request.
        final MarkerTransport.Credential currentCredential = credential;
        worker.execute(() -> {
            JSONObject response = null;
            Exception error = null;
            try {
                response = transport.request(
                        currentCredential, method, path, body, current);
            } catch (Exception e) {
                error = e;
            }
            final Exception finalError = error;
            final JSONObject finalResponse = response;
            main.post(() -> {
                if (currentGeneration != generation || closed
                        || !active || cancellation != current) return;
                inFlight = false;
                cancellation = null;
                if (finalError == null) {
                    try {
                        reply.accept(finalResponse);
                    } catch (Exception e) {
                        failed(e);
                    }
                } else failed(finalError);
            });
        });
    }

    /**
     * Turns controls off. A pending input ends as REJECTED for the listed server codes. The stage
     * is then set from the failure: 401 means sign in, 403, 404 or a closing code means closed,
     * and anything else means offline. A retry follows unless the stage is sign-in or closed.
     */
    private void failed(Exception error) {
        allowed.clear();
        masterOnline = false;
        if (pending != null && error instanceof PhoneRemoteTransport.Failure) {
            String code = ((PhoneRemoteTransport.Failure) error).code;
            if (Arrays.asList(
                    "REMOTE_CONTEXT_CHANGED",
                    "REMOTE_INPUT_EXPIRED",
                    "REMOTE_CLOCK_REFRESH",
                    "REMOTE_MASTER_OFFLINE",
                    "REMOTE_SEQUENCE_CHANGED",
                    "REMOTE_WAIT_FOR_ACK").contains(code)) {
                // If the rejection cannot be saved, it reports that and retries, skipping the
                // status handling below.
                try {
                    finishPending("REJECTED", error.getMessage());
                } catch (Exception saveError) {
                    stage = "OFFLINE";
                    message = "Input confirmation could not be saved.";
                    notifyState();
                    scheduleRetry();
                    return;
                }
            }
        }
        if (error instanceof PhoneRemoteTransport.Failure) {
            PhoneRemoteTransport.Failure failure = (PhoneRemoteTransport.Failure) error;
            if (failure.status == 401) {
                signIn = true;
                stage = "SIGN IN";
            } else if (failure.status == 403 || failure.status == 404
                    || "REMOTE_CLOSED".equals(failure.code)
                    || "REMOTE_RECONNECT_REQUIRED".equals(failure.code)
                    || "REMOTE_CONTROLLER_CHANGED".equals(failure.code)
                    || "REMOTE_EPOCH_CHANGED".equals(failure.code)) {
                stage = "CLOSED";
            } else stage = "OFFLINE";
            message = "CLOSED".equals(stage)
                    ? "Open the referee QR on the controlling device and scan it again."
                    : failure.getMessage();
        } else {
            stage = "OFFLINE";
            // With an input still pending, the user is warned not to repeat it, because it may
            // have been applied.
            message = pending == null
                    ? "Connection lost. Controls are paused."
                    : "Last input is unconfirmed. Do not repeat it.";
        }
        notifyState();
        if (!signIn && !"CLOSED".equals(stage)) scheduleRetry();
    }

    /**
     * Waits at least 80 ms. If the pending input's estimated expiry has passed, it fetches the
     * receipt; otherwise it starts a 25 s long poll.
     */
    private void schedulePoll(long delayMs) {
        final long currentGeneration = generation;
        main.postDelayed(() -> {
            if (currentGeneration != generation || !active || closed || inFlight) return;
            long localNow = serverTime
                    + Math.max(0, SystemClock.elapsedRealtime() - serverReceivedAt);
            if (pending != null && localNow >= pending.optLong("clientExpiresAtMs"))
                receipt();
            else poll(25000);
        }, Math.max(80, delayMs));
    }

    /**
     * Reconnects after 1.8 s unless the generation changed or another request started.
     */
    private void scheduleRetry() {
        final long currentGeneration = generation;
        main.postDelayed(() -> {
            if (currentGeneration != generation || !active
                    || closed || inFlight) return;
            connect();
        }, 1800);
    }

    /**
     * `ready` repeats canSend's conditions without the action check. The live `allowed` set is
     * passed only when ready, and State copies it.
     */
    private void notifyState() {
        boolean ready = active && !closed && pending == null && !sessionId.isEmpty()
                && masterOnline && SystemClock.elapsedRealtime() < leaseDeadline;
        listener.changed(new State(node, stage, message, contextId, lastResult,
                ready, signIn, pending != null, dialogContext, resultSerial,
                ready ? allowed
                        : EnumSet.noneOf(SnookerRemote.Action.class), board));
    }

    /**
     * Resets inFlight so the next request can start at once. The old reply is later filtered out
     * because its token no longer matches.
     */
    private void cancelRequest() {
        if (cancellation != null) cancellation.cancel();
        cancellation = null;
        inFlight = false;
    }

    /**
     * The sequence is raised and saved before the body is built, so every presence message, even
     * one sent after a reload, carries a higher number.
     */
    private JSONObject presenceBody(boolean presenceActive) throws Exception {
        presenceSequence++;
        persist();
        return new JSONObject()
                .put("sequence", presenceSequence)
                .put("active", presenceActive);
    }

    /**
     * After the envelope is applied, the pending input's receipt is fetched first; otherwise
     * polling continues.
     */
    private void resumePresence() throws Exception {
        request("POST", "/v1/remote/sessions/" + sessionId + "/presence",
                presenceBody(true), response -> {
            applyEnvelope(response);
            if (pending != null) receipt();
            else schedulePoll(0);
        });
    }

    /**
     * Sent outside request, so it ignores inFlight and the generation, and its outcome and any
     * error are discarded.
     */
    private void leavePresence() {
        if (!presenceSupported || sessionId.isEmpty() || credential == null) return;
        try {
            JSONObject body = presenceBody(false);
            MarkerTransport.Credential current = credential;
            String current_session = sessionId;
            worker.execute(() -> {
                try {
                    transport.request(current, "POST",
                            "/v1/remote/sessions/" + current_session
                                    + "/presence", body);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Repeated calls do nothing. The presence leave is queued before shutdown, which still runs
     * already-submitted tasks. All posted timers are then removed.
     */
    void close() {
        if (closed) return;
        leavePresence();
        closed = true;
        active = false;
        generation++;
        cancelRequest();
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        allowed.clear();
    }

    // Accepts only UUIDs in their canonical string form.
    private static String id(String value) throws IOException {
        try {
            // The round trip rejects strings that parse but print differently, such as upper-case
            // hex, which prints in lower case.
            if (!UUID.fromString(value).toString().equals(value)) throw new Exception();
            return value;
        } catch (Exception e) {
            throw new IOException("Invalid remote identity.");
        }
    }

    /**
     * Checks a stored pending input as send wrote it. Any bad field throws, which makes load fail.
     */
    private static void validatePending(JSONObject value) throws Exception {
        id(value.getString("intentId"));
        id(value.getString("contextId"));
        SnookerRemote.Action.valueOf(value.getString("action"));
        if (value.getLong("sequence") < 1 || value.getLong("clientExpiresAtMs") <= 0)
            throw new IOException("Invalid saved input receipt.");
    }
}
