/*
 * Runs the referee side of a phone remote, either through a server-relayed session or through a
 * direct host. In server mode, reconnect bumps generation, resets state and runs create on the io
 * thread, which posts an invite and starts a long-poll loop on the poller thread. A heartbeat
 * every 2 s pushes the current context and board, and observe() updates pairing and the lease.
 * Polled intents go to the main thread through receive(), then to the listener, and are
 * acknowledged once complete() is called, with results cached for duplicates. When directScope is
 * set, openDirect builds a DirectRefereeHost and most calls delegate to it. Each async task
 * captures generation and drops its writes if a newer connection has started.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneRemoteMasterClient implements AutoCloseable {
    /**
     * changed is always posted through the main-thread handler and skipped once closed; in server
     * mode input also arrives on the main thread via receive(), while in direct mode it comes from
     * the host listener; details is a no-op unless overridden.
     */
    interface Listener {
        void changed();
        void input(Input input);
        default void details(JSONObject reading) {}
    }

    /**
     * An immutable snapshot of one remote intent, tagged with the match, session and generation
     * current when it arrived, so complete() can discard it after a reconnect.
     */
    static final class Input {
        final String id;
        final String context;
        final String action;
        final String matchId;
        final String sessionId;
        final long generation;
        final long validUntilElapsed;
        final boolean queryOnly;
        final JSONObject payload;

        /**
         * Built from a polled server intent; the validity window is measured from receivedElapsed
         * on the elapsedRealtime clock rather than from the server's absolute timestamps.
         */
        Input(JSONObject body, String match, String session, long expected,
              long receivedElapsed, long serverNow) throws Exception {
            id = body.getString("intentId");
            // The UUID result is discarded; the call only rejects a malformed id by throwing,
            // which makes the whole constructor fail.
            UUID.fromString(id);
            context = body.getString("contextId");
            UUID.fromString(context);
            // valueOf throws for any name outside SnookerRemote.Action, so only known actions are
            // accepted; storing name() keeps the canonical spelling.
            action = SnookerRemote.Action.valueOf(body.getString("action")).name();
            matchId = match;
            sessionId = session;
            generation = expected;
            // Using the later of the two server times shortens the window when the local estimate
            // is ahead, e.g. expiresAt 10000, serverTime 8000, serverNow 8500 gives remaining
            // 1500.
            long remaining = body.getLong("expiresAtMs")
                    - Math.max(body.getLong("serverTimeMs"), serverNow);
            // Clamped to 0..3000 ms, so 1500 makes the input valid until receivedElapsed + 1500,
            // and an already expired intent is never fresh.
            validUntilElapsed = receivedElapsed + Math.max(0, Math.min(3000, remaining));
            queryOnly = false;
            payload = null;
        }

        /**
         * Built from a direct-host body; the deadline is used as given but capped at now + 3000
         * ms, and a missing deadline gives 0, so fresh() is false at once. payload may be null.
         */
        Input(JSONObject body, String match, String session, long expected,
              boolean direct) throws Exception {
            id = body.getString("intentId");
            UUID.fromString(id);
            context = body.getString("contextId");
            UUID.fromString(context);
            action = SnookerRemote.Action.valueOf(body.getString("action")).name();
            matchId = match;
            sessionId = session;
            generation = expected;
            validUntilElapsed = Math.min(SystemClock.elapsedRealtime() + 3000,
                    body.optLong("deadline", 0));
            queryOnly = direct;
            payload = body.optJSONObject("payload");
        }

        boolean fresh() {
            return SystemClock.elapsedRealtime() < validUntilElapsed;
        }
    }

    /**
     * Immutable context triple, swapped as a whole through the volatile field so readers never see
     * an id mixed with another context's actions; actions is cloned so later caller edits don't
     * leak in.
     */
    private static final class ContextState {
        final String id;
        final String[] actions;
        final boolean dialog;

        ContextState(String id, String[] actions, boolean dialog) {
            this.id = id;
            this.actions = actions.clone();
            this.dialog = dialog;
        }
    }

    /**
     * The status string goes verbatim into the ack request body.
     */
    private static final class Result {
        final String status;
        final String reason;

        Result(boolean applied, String reason) {
            status = applied ? "APPLIED" : "REJECTED";
            this.reason = reason;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread for heartbeats, create, renew, acks and server disconnects, so these requests
     * run one at a time and in submission order.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "referee-phone-status"));
    /**
     * Kept separate so the 25 s long poll never delays heartbeats or acks.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "referee-phone-input"));
    private final MarkerTransport.Authorization accounts;
    private final PhoneRemoteTransport transport;
    private final Listener listener;
    /**
     * Insertion order lets complete() trim the oldest receipts first; receive() uses it to re-ack
     * duplicates without asking the listener again.
     */
    private final LinkedHashMap<String, Result> receipts = new LinkedHashMap<>();
    /**
     * Starts with a random id and no actions until the caller supplies a real context.
     */
    private volatile ContextState context = new ContextState(UUID.randomUUID().toString(),
            new String[0], false);
    private volatile boolean closed;
    // Bumped on every (re)connect so that stale async work can detect it is outdated.
    private volatile long generation;
    /**
     * An empty string means not set; an empty session in particular makes heartbeats, acks and
     * context pushes skip.
     */
    private volatile String node = "", session = "", epoch = "", match = "";
    private volatile MarkerTransport.Credential credential;
    private volatile boolean paired, busy, everClaimed, boardSupported, renewSupported;
    /**
     * All three are elapsedRealtime milliseconds, with 0 meaning none.
     */
    private volatile long connectedUntil, expiresElapsed, nextRenewElapsed;
    /**
     * Anchor pair mapping local time to server time: serverNow is estimated as serverAnchor + (now
     * − localAnchor).
     */
    private volatile long serverAnchor, localAnchor;
    private volatile PhoneRemoteTransport.Cancellation polling;
    /**
     * handling holds the id of the intent currently with the listener, so a repeated poll of the
     * same id is not delivered twice.
     */
    private volatile String invite = "", manualCode = "", message = "", handling = "";
    private volatile JSONObject board;
    private Context deviceContext;
    private DirectRefereeHost direct;
    private SyncStore.Config directScope;
    private DirectLocalHub localHub;
    private final PhoneRemoteBinding directBindings = new PhoneRemoteBinding();
    private boolean foreground = true;
    /**
     * Guarded by this: observe() is synchronized and reconnect resets them inside a synchronized
     * block.
     */
    private long observedVersion = -1, observedServerTime;
    /**
     * True while an early heartbeat is scheduled, so bursts of context changes queue only one.
     */
    private final AtomicBoolean contextQueued = new AtomicBoolean();

    /**
     * Only this constructor sets deviceContext, so only clients built this way can switch to
     * direct mode; useDirect throws otherwise.
     */
    PhoneRemoteMasterClient(Context context, Listener listener) {
        this(new MarkerAccountAuthorization(context), null, listener, appVersion(context));
        deviceContext = context.getApplicationContext();
    }

    /**
     * Takes an injected transport; when it is null a new PhoneRemoteTransport is built with the
     * fixed version value.
     */
    PhoneRemoteMasterClient(MarkerTransport.Authorization authorization,
                            PhoneRemoteTransport transport, Listener listener) {
        this(authorization, transport, listener, 82);
    }

    /**
     * The heartbeat starts 2 s after construction even with no session; heartbeat() returns early
     * until a session and credential exist.
     */
    private PhoneRemoteMasterClient(MarkerTransport.Authorization authorization,
                                    PhoneRemoteTransport transport, Listener listener,
                                    long version) {
        accounts = authorization;
        this.transport = transport == null
                ? new PhoneRemoteTransport(authorization, version) : transport;
        this.listener = listener;
        io.scheduleWithFixedDelay(this::heartbeat, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Uses the long version code on API 28 and later and the int versionCode before; any failure
     * becomes IllegalStateException, so construction fails.
     */
    private static long appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception failure) {
            throw new IllegalStateException("App version unavailable.");
        }
    }

    /**
     * In direct mode the new context id is bound to the current match so later host input maps
     * back to it; in server mode a real id change triggers an early heartbeat.
     */
    void context(String contextId, String[] actions, boolean dialog) {
        boolean changed = !contextId.equals(context.id);
        context = new ContextState(contextId, actions, dialog);
        if (direct != null) {
            directBindings.bind(contextId, match);
            direct.context(contextId, actions, dialog);
            return;
        }
        // Coalesce rapid context changes into a single early heartbeat.
        if (changed && !session.isEmpty() && !closed
                && contextQueued.compareAndSet(false, true)) {
            // The flag is cleared before the heartbeat runs, so a change arriving during that
            // request queues another push instead of being lost.
            io.schedule(() -> {
                contextQueued.set(false);
                heartbeat();
            }, 60, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Deep-copies through a JSON string round trip so later edits to the caller's object don't
     * change what is sent; parse failures surface as IllegalArgumentException.
     */
    void board(JSONObject state) {
        try {
            board = state == null ? null : new JSONObject(state.toString());
            if (direct != null) direct.board(board);
        } catch (Exception failure) {
            throw new IllegalArgumentException("Invalid remote board.", failure);
        }
    }

    /**
     * Direct mode restarts the host once an unclaimed invitation reaches 0 s. Server mode asks the
     * server to renew an expired, never-claimed invite, if renewal is supported.
     */
    void renewExpiredInvitation() {
        if (direct != null) {
            if (!direct.claimed() && direct.remainingSeconds() == 0) {
                reconnect(node, match);
            }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (closed || busy || everClaimed || session.isEmpty() || !renewSupported
                || expiresElapsed <= 0 || now < expiresElapsed
                || now < nextRenewElapsed) return;
        busy = true;
        // The 10 s throttle is set before the request, so even a failed renewal waits before the
        // next try.
        nextRenewElapsed = now + 10_000;
        long expected = generation;
        String currentSession = session;
        MarkerTransport.Credential currentCredential = credential;
        changed();
        io.execute(() -> {
            try {
                long sent = SystemClock.elapsedRealtime();
                JSONObject response = transport.request(currentCredential, "POST",
                        "/v1/remote/sessions/" + currentSession + "/renew",
                        new JSONObject());
                // A reconnect or close during the request makes this response stale, so nothing is
                // written.
                if (expected != generation || closed) return;
                if (response.optBoolean("renewed", false)) {
                    PhoneRemoteInvite fresh = PhoneRemoteInvite.parse(
                            response.getString("qr"));
                    // The renewed QR must name the same node and session; anything else is treated
                    // as a failure and only sets the message.
                    if (!node.equals(fresh.node) || !currentSession.equals(
                            response.getString("sessionId"))) {
                        throw new IllegalStateException("Unexpected invitation.");
                    }
                    invite = fresh.webText();
                    manualCode = PhoneRemoteInvite.normalizeCode(
                            response.getString("code"));
                    // Clamped to 0..300000 ms, e.g. expiresAtMs − serverTimeMs = 120000 gives
                    // expiry at sent + 120 s.
                    expiresElapsed = sent + Math.max(0, Math.min(300_000,
                            response.getLong("expiresAtMs")
                                    - response.getLong("serverTimeMs")));
                    message = "";
                } else observe(response, sent);
            } catch (Exception failure) {
                if (expected == generation) message = safe(failure);
            } finally {
                if (expected == generation) {
                    busy = false;
                    changed();
                }
            }
        });
    }

    String contextId() { return context.id; }
    String matchId() { return match; }

    /**
     * Direct mode only; a non-UUID match throws. On a switch it clears the board and calls
     * context() with a fresh random id bound to the new match.
     */
    boolean followMatch(String nextMatch) {
        if (closed || direct == null || nextMatch == null || nextMatch.isEmpty()) {
            return false;
        }
        UUID.fromString(nextMatch);
        if (match.equals(nextMatch)) return true;
        match = nextMatch;
        board = null;
        direct.board(null);
        context(UUID.randomUUID().toString(), new String[0], false);
        return true;
    }

    String node() { return node; }
    /**
     * In server mode the credential must still be current according to the authorization provider.
     */
    boolean authenticated() {
        if (direct != null) return !closed && directScope != null;
        MarkerTransport.Credential value = credential;
        return value != null && accounts.stillCurrent(value);
    }

    /**
     * Direct mode compares every scope field with the stored config; server mode also requires an
     * account-session config whose token matches the credential.
     */
    boolean authenticated(SyncStore.Config config) {
        if (direct != null) {
            return config != null && directScope != null
                    && Objects.equals(config.origin, directScope.origin)
                    && Objects.equals(config.accountId, directScope.accountId)
                    && Objects.equals(config.deviceId, directScope.deviceId)
                    && config.accountSession == directScope.accountSession
                    && config.connectionEpoch == directScope.connectionEpoch;
        }
        MarkerTransport.Credential value = credential;
        return config != null && config.accountSession && value != null
                && value.savedScope.equals(config.origin)
                && value.accountId.equals(config.accountId)
                && value.deviceId.equals(config.deviceId)
                && value.matches(config.token) && accounts.stillCurrent(value);
    }

    /**
     * An existing host is torn down only when the new config differs; once directScope is set, the
     * next reconnect takes the direct path.
     */
    void useDirect(SyncStore.Config config) {
        if (deviceContext == null) throw new IllegalStateException("Bluetooth context unavailable");
        if (direct != null && !authenticated(config)) disconnect();
        directScope = config;
    }

    void useLocalHub(DirectLocalHub hub) {
        if (localHub == hub) return;
        if (direct != null) disconnect();
        localHub = hub;
    }

    void setForeground(boolean active) {
        foreground = active;
        if (direct != null) direct.setActive(active);
    }

    boolean direct() { return directScope != null; }
    String qr() { return invite; }
    String code() { return manualCode; }
    String message() { return direct != null ? direct.message() : message; }
    boolean busy() { return busy; }
    /**
     * In server mode this needs a paired response, a current credential and an unexpired lease,
     * which observe() caps at 12 s.
     */
    boolean connected() {
        return direct != null ? direct.connected() : !closed && paired && authenticated()
                && SystemClock.elapsedRealtime() < connectedUntil;
    }
    boolean claimed() { return direct != null ? direct.claimed() : everClaimed; }
    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 0 or less gives
     * 0.
     */
    long remainingSeconds() {
        return direct != null ? direct.remainingSeconds() : Math.max(0, (expiresElapsed
                - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /**
     * Posted to the main thread and re-checked against closed when it runs, since close() may
     * happen in between.
     */
    private void changed() { main.post(() -> { if (!closed) listener.changed(); }); }

    /**
     * A live direct host on the same node only follows the new match. Otherwise the same node and
     * match with a session, or with one being created, is left alone.
     */
    void open(String nextNode, String nextMatch) {
        if (closed) return;
        if (direct != null && node.equals(nextNode) && followMatch(nextMatch)) {
            direct.setActive(foreground);
            return;
        }
        if (node.equals(nextNode) && match.equals(nextMatch)
                && (!session.isEmpty() || busy)) return;
        reconnect(nextNode, nextMatch);
    }

    private long nextInviteElapsed;
    private long nextDirectRetryElapsed;

    void reconnect(String nextNode, String nextMatch) {
        if (closed || busy) return;
        // A host on the same node that is still claimed or inviting is retried instead of rebuilt,
        // at most once per second.
        if (direct != null && node.equals(nextNode)
                && (direct.claimed() || direct.remainingSeconds() > 0)) {
            long now = SystemClock.elapsedRealtime();
            if (now < nextDirectRetryElapsed) return;
            nextDirectRetryElapsed = now + 1000;
            if (followMatch(nextMatch)) direct.retry();
            return;
        }
        if (directScope != null) {
            openDirect(nextNode, nextMatch);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // New invites are throttled to one every 10 s; the stamp is set before validation, so a
        // bad argument also waits.
        if (now < nextInviteElapsed) return;
        nextInviteElapsed = now + 10_000;
        if (closed || busy) return;
        PhoneRemoteInvite.origin(nextNode);
        // Throws on a malformed match id before any state is reset.
        UUID.fromString(nextMatch);
        // Bumped before anything is cleared, so in-flight create, poll, heartbeat and ack tasks
        // see the mismatch and discard their results.
        generation++;
        cancelPoll();
        session = "";
        paired = false;
        everClaimed = false;
        boardSupported = false;
        renewSupported = false;
        connectedUntil = 0;
        nextRenewElapsed = 0;
        invite = "";
        manualCode = "";
        handling = "";
        receipts.clear();
        // Same lock as observe(), so a heartbeat response can't write the version pair half way
        // through the reset.
        synchronized (this) {
            observedVersion = -1;
            observedServerTime = 0;
        }
        node = nextNode;
        match = nextMatch;
        // A fresh epoch per connection; observe() rejects any response that still carries the
        // previous one.
        epoch = UUID.randomUUID().toString();
        // A new operation id is sent with each invite request made by create().
        operation = UUID.randomUUID().toString();
        busy = true;
        message = "";
        long expected = generation;
        changed();
        io.execute(() -> create(expected));
    }

    /**
     * Replaces any existing host and clears bindings and the server credential, so heartbeats stop
     * (they need a credential) and only the host carries traffic.
     */
    private void openDirect(String nextNode, String nextMatch) {
        if (closed) return;
        UUID.fromString(nextMatch);
        if (direct != null) direct.close();
        directBindings.clear();
        generation++;
        cancelPoll();
        credential = null;
        node = nextNode;
        match = nextMatch;
        busy = false;
        message = "";
        manualCode = "";
        handling = "";
        receipts.clear();
        long expected = generation;
        // Each callback checks the generation captured here, so a closed or replaced host can't
        // reach the listener.
        DirectRefereeHost.Listener hostListener = new DirectRefereeHost.Listener() {
            @Override
            public void changed() {
                if (expected == generation) PhoneRemoteMasterClient.this.changed();
            }

            @Override
            public void details(JSONObject reading) {
                if (expected == generation && direct != null) {
                    listener.details(reading);
                }
            }

            @Override
            public void input(JSONObject body, boolean queryOnly) {
                if (expected != generation || direct == null) return;
                try {
                    // Input is accepted only for a context id bound to a match; an unbound id is
                    // answered with CONTEXT_CHANGED.
                    String boundMatch = directBindings.match(body.getString("contextId"));
                    if (boundMatch.isEmpty()) {
                        direct.complete(body.optString("intentId"), false, "CONTEXT_CHANGED");
                        return;
                    }
                    // session here is the host's invitation session, set below, so complete()
                    // accepts this input.
                    listener.input(new Input(body, boundMatch, session, expected, queryOnly));
                } catch (Exception failure) {
                    // Malformed ids or unknown actions make the Input constructor throw; the
                    // intent is then rejected as INVALID_INPUT.
                    direct.complete(body.optString("intentId"), false, "INVALID_INPUT");
                }
            }
        };
        direct = localHub == null ? new DirectRefereeHost(deviceContext, hostListener)
                : new DirectRefereeHost(deviceContext, localHub, hostListener);
        session = direct.invitation.sessionId;
        invite = direct.invitation.qrText();
        directBindings.bind(context.id, match);
        direct.board(board);
        direct.context(context.id, context.actions, context.dialog);
        direct.setActive(foreground);
        changed();
    }

    void details(JSONObject reading, JSONObject average, String warning) {
        if (direct != null) direct.details(reading, average, warning);
    }

    private String operation = "";

    /**
     * Runs on io: requests an invite, checks it, then publishes the session and starts polling;
     * any failure only sets the message and clears busy.
     */
    private void create(long expected) {
        try {
            MarkerTransport.Credential account = accounts.current(node);
            JSONObject body = contextBody(context)
                    .put("operationId", operation).put("matchId", match);
            long sent = SystemClock.elapsedRealtime();
            JSONObject response = transport.request(account, "POST",
                    "/v1/remote/invites", body);
            PhoneRemoteInvite parsed = PhoneRemoteInvite.parse(response.getString("qr"));
            String fallbackCode = response.optString("code", "");
            if (!fallbackCode.isEmpty()) fallbackCode = PhoneRemoteInvite.normalizeCode(fallbackCode);
            // Rejects an invitation that points at a different node than the credential's.
            if (!account.node.equals(parsed.node)) throw new IllegalStateException("Unexpected invitation server.");
            String sessionId = response.getString("sessionId");
            UUID.fromString(sessionId);
            // The generation is checked only after the network call and before any state is
            // written, so a late response can't overwrite a newer connection.
            if (closed || expected != generation) return;
            credential = account;
            session = sessionId;
            // The board is sent only when the node equals "NL" and the server reports boardVersion
            // 1.
            boardSupported = "NL".equals(node) && response.optInt("boardVersion") == 1;
            renewSupported = response.optInt("renewVersion") == 1;
            invite = parsed.webText();
            manualCode = fallbackCode;
            message = "";
            serverAnchor = response.getLong("serverTimeMs");
            localAnchor = sent;
            expiresElapsed = sent + Math.max(0, Math.min(300_000,
                    response.getLong("expiresAtMs") - response.getLong("serverTimeMs")));
            // Polling starts from version 0 with the same credential and session captured here.
            poller.execute(() -> poll(expected, sessionId, account, 0));
        } catch (Exception failure) {
            if (expected == generation) message = safe(failure);
        } finally {
            if (expected == generation) {
                busy = false;
                changed();
            }
        }
    }

    /**
     * Snapshot of a context for heartbeats and invites; the board is copied again so the shared
     * field can be replaced while the request is built.
     */
    private JSONObject contextBody(ContextState state) throws Exception {
        JSONObject output = new JSONObject().put("masterEpoch", epoch)
                .put("contextId", state.id)
                .put("actions", new JSONArray(state.actions))
                .put("dialogContext", state.dialog);
        JSONObject current = board;
        if (boardSupported && "NL".equals(node) && current != null) {
            output.put("board", new JSONObject(current.toString()));
        }
        return output;
    }

    /**
     * Returns true only when the server answered and observe() accepted the response; sendAck
     * relies on this to confirm the context before acknowledging.
     */
    private boolean heartbeat() {
        String currentSession = session;
        long expected = generation;
        MarkerTransport.Credential account = credential;
        if (closed || currentSession.isEmpty() || account == null) return false;
        try {
            long sent = SystemClock.elapsedRealtime();
            JSONObject response = transport.request(account, "POST",
                    "/v1/remote/sessions/" + currentSession + "/heartbeat",
                    contextBody(context));
            if (expected != generation) return false;
            observe(response, sent);
            return true;
        } catch (Exception failure) {
            if (expected == generation) {
                connectionFailure(failure);
                changed();
            }
            return false;
        }
    }

    /**
     * One long-poll round, waiting up to 25000 ms. It reschedules itself at once after success or
     * after 1500 ms on failure, and stops once the generation changes or the client closes.
     */
    private void poll(long expected, String currentSession,
                      MarkerTransport.Credential account, long afterVersion) {
        if (closed || expected != generation) return;
        PhoneRemoteTransport.Cancellation cancellation = new PhoneRemoteTransport.Cancellation();
        // Published so cancelPoll() can abort this request from another thread.
        polling = cancellation;
        long after = afterVersion;
        long nextPollDelay = 0;
        try {
            JSONObject response = transport.request(account, "GET",
                    "/v1/remote/sessions/" + currentSession + "/poll?after=" + after
                            + "&waitMs=25000", null, cancellation);
            long received = SystemClock.elapsedRealtime();
            if (closed || expected != generation) return;
            after = response.getLong("version");
            // Passing 0 keeps the clock anchors, since a long wait makes the send time unusable
            // for estimating server time.
            observe(response, 0);
            JSONObject body = response.optJSONObject("intent");
            // Only DELIVERED and UNCERTAIN intents reach the listener; other statuses just advance
            // the version.
            if (body != null && ("DELIVERED".equals(body.optString("status"))
                    || "UNCERTAIN".equals(body.optString("status")))) {
                Input input = new Input(body, match, currentSession, expected,
                        received, serverAnchor + Math.max(0, received - localAnchor));
                main.post(() -> receive(expected, input));
            }
        } catch (Exception failure) {
            if (!closed && expected == generation) {
                connectionFailure(failure);
                changed();
            }
            nextPollDelay = 1500;
        } finally {
            // Cleared only if cancelPoll or a newer round hasn't already replaced it.
            if (polling == cancellation) polling = null;
        }
        // After a failure, after still holds the last good version, so the retry resumes from
        // there.
        if (!closed && expected == generation) {
            long afterForNext = after;
            poller.schedule(() -> poll(expected, currentSession, account,
                    afterForNext), nextPollDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Throws when the session, match or epoch differ; callers treat that as a connection failure.
     * Otherwise it updates pairing, claim and lease.
     */
    private synchronized void observe(JSONObject response, long sentElapsed) throws Exception {
        if (!session.equals(response.getString("sessionId")) || !match.equals(
                response.getString("matchId")) || !epoch.equals(
                response.getString("masterEpoch"))) throw new IllegalStateException("Remote session changed.");
        long version = response.getLong("version");
        long server = response.getLong("serverTimeMs");
        long now = SystemClock.elapsedRealtime();
        // Ignore responses that are older than or identical to the last one seen.
        if (version < observedVersion || server < observedServerTime) return;
        if (version == observedVersion && server == observedServerTime) return;
        observedVersion = version;
        observedServerTime = server;
        // Anchors move only when the send time is known, i.e. for heartbeat and renew responses.
        if (sentElapsed > 0) {
            serverAnchor = server;
            localAnchor = sentElapsed;
        }
        // The larger of the reported time and the anchored estimate is used, so a stale response
        // can't extend the lease.
        long serverNow = Math.max(server, serverAnchor + Math.max(0, now - localAnchor));
        // Sticky: once claimed, it stays true until reconnect resets it.
        everClaimed |= response.optBoolean("claimed", false)
                || response.optBoolean("remoteOnline", false);
        paired = response.optBoolean("connected", false) && authenticated();
        // Lease is clamped to 0..12000 ms, e.g. connectedUntilMs − serverNow = 20000 still gives
        // now + 12 s.
        connectedUntil = now + Math.max(0, Math.min(12_000,
                (response.has("connectedUntilMs") ? response.getLong("connectedUntilMs")
                        : response.getLong("leaseUntilMs")) - serverNow));
        message = "";
        changed();
    }

    /**
     * Runs on the main thread: a known id gets its stored result acked again, and an id already
     * with the listener is ignored.
     */
    private void receive(long expected, Input input) {
        if (closed || expected != generation) return;
        Result previous = receipts.get(input.id);
        if (previous != null) {
            sendAck(expected, input.id, previous);
            return;
        }
        if (input.id.equals(handling)) return;
        handling = input.id;
        listener.input(input);
    }

    /**
     * Drops results from an older generation or session. In direct mode the host acks; otherwise
     * the result is stored and acked.
     */
    void complete(Input input, boolean applied, String reason) {
        if (closed || input.generation != generation || !input.sessionId.equals(session)) return;
        if (direct != null) {
            direct.complete(input.id, applied, reason);
            return;
        }
        if (!match.equals(input.matchId)) return;
        Result result = new Result(applied, reason);
        receipts.put(input.id, result);
        while (receipts.size() > 4096) receipts.remove(receipts.keySet().iterator().next());
        if (input.id.equals(handling)) handling = "";
        sendAck(generation, input.id, result);
    }

    /**
     * Runs a heartbeat first so the server has the current context before the ack, and retries
     * every second until it succeeds or the generation changes.
     */
    private void sendAck(long expected, String inputId, Result result) {
        if (closed || expected != generation || session.isEmpty()) return;
        io.execute(() -> {
            if (closed || expected != generation) return;
            try {
                if (!heartbeat() || expected != generation) {
                    throw new IOException("Context not confirmed.");
                }
                transport.request(credential, "POST",
                        "/v1/remote/sessions/" + session + "/ack", new JSONObject()
                                .put("intentId", inputId)
                                .put("status", result.status)
                                .put("reason", result.reason));
            } catch (Exception failure) {
                if (!closed && expected == generation) {
                    message = "Waiting to confirm the last input.";
                    changed();
                    io.schedule(() -> sendAck(expected, inputId, result), 1000,
                            TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Bumps generation so all pending work becomes stale. Direct mode closes the host; server mode
     * also tells the server, in the background.
     */
    void disconnect() {
        if (direct != null) {
            generation++;
            direct.close();
            direct = null;
            directBindings.clear();
            session = "";
            match = "";
            invite = "";
            manualCode = "";
            handling = "";
            busy = false;
            changed();
            return;
        }
        String oldSession = session;
        MarkerTransport.Credential oldCredential = credential;
        generation++;
        cancelPoll();
        session = "";
        paired = false;
        invite = "";
        manualCode = "";
        handling = "";
        message = "";
        busy = false;
        changed();
        // Best-effort server notice using the old session and credential, captured before they
        // were cleared; failures are ignored.
        if (!oldSession.isEmpty() && oldCredential != null) {
            io.execute(() -> {
                try {
                    transport.request(oldCredential, "POST",
                            "/v1/remote/sessions/" + oldSession + "/disconnect",
                            new JSONObject());
                } catch (Exception ignored) {}
            });
        }
    }

    private void cancelPoll() {
        PhoneRemoteTransport.Cancellation value = polling;
        if (value != null) value.cancel();
        polling = null;
    }

    /**
     * Authentication errors, 404 and the listed remote codes unpair at once; other failures keep
     * pairing until the lease runs out.
     */
    private void connectionFailure(Exception failure) {
        message = safe(failure);
        if (!authenticated()) paired = false;
        if (failure instanceof PhoneRemoteTransport.Failure) {
            PhoneRemoteTransport.Failure cause = (PhoneRemoteTransport.Failure) failure;
            if (cause.status == 401 || cause.status == 403 || cause.status == 404
                    || "REMOTE_CLOSED".equals(cause.code) || "REMOTE_CONTROLLER_CHANGED".equals(cause.code)
                    || "REMOTE_EPOCH_CHANGED".equals(cause.code)) {
                paired = false;
            }
        }
    }

    /**
     * Only transport failures carry a message shown to the user; anything else gets a generic
     * hint.
     */
    private static String safe(Exception failure) {
        return failure instanceof PhoneRemoteTransport.Failure
                ? failure.getMessage() : "Check the server connection and sign-in, then try again.";
    }

    /**
     * shutdown lets the already queued disconnect request run, while the poller is interrupted;
     * pending main-thread callbacks are dropped.
     */
    @Override
    public void close() {
        if (closed) return;
        disconnect();
        closed = true;
        io.shutdown();
        poller.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
