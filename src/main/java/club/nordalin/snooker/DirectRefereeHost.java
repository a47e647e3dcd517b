/*
 * Hosts the phone end of a direct referee remote link. It registers an endpoint with a local hub
 * under an invitation and binds one peer through a HELLO handshake. Incoming INPUT and QUERY
 * commands are validated, deduplicated by intent id and passed to the listener one at a time; the
 * listener reports back through complete, which stores an ACK and sends it with fresh state. A 1.5
 * second pulse pushes STATE and resets the link after 6 seconds of silence. A generation counter
 * makes callbacks and delayed restarts from a replaced endpoint do nothing.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the invitation, and also the hub when built through the two-argument constructor; close
 * releases what it owns.
 */
final class DirectRefereeHost implements AutoCloseable {
    /**
     * changed follows status or message changes; input gets a validated command; details gets a
     * request whose context and action are current, and the empty default leaves that request
     * pending until its 5 second window lapses.
     */
    interface Listener {
        void changed();

        void input(JSONObject message, boolean query);

        default void details(JSONObject request) {}
    }

    private final Context context;
    private final Listener listener;
    private final DirectLocalHub hub;
    private final boolean ownsHub;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps intent id to its ACK in insertion order, so the oldest can be evicted, and replays of a
     * finished intent resend it.
     */
    private final LinkedHashMap<String, JSONObject> receipts = new LinkedHashMap<>();
    /**
     * Maps intent id to "contextId|action[|payloadKey]"; reusing an intent id with a different
     * identity is rejected.
     */
    private final LinkedHashMap<String, String> commandIdentity = new LinkedHashMap<>();
    /**
     * Five-minute claim window from construction; once a peer has claimed the invitation it no
     * longer gates connections.
     */
    private final long expires = SystemClock.elapsedRealtime() + 300_000L;
    final LocalRefereeInvite invitation;
    private DirectLocalHub.Endpoint transport;

    private boolean active;
    private boolean retryRequired;
    private boolean connected;
    private boolean claimed;
    private boolean closed;
    private long connectionStarted;
    private long lastPacket;
    private int controlsVersion;
    /**
     * Bumped on every start and stop; callbacks and delayed restarts compare a captured value
     * against it.
     */
    private long transportGeneration;
    /**
     * Empty until the first HELLO; afterwards only the same peer UUID can connect.
     */
    private String peer = "";
    private String contextId = "";
    /**
     * Intent id currently given to listener.input, empty when idle; while set, other inputs get
     * BUSY and STATE reports busy.
     */
    private String handling = "";
    private String message = "";
    private String detailRequest = "";
    private long detailStarted;
    private String[] actions = new String[0];
    private boolean dialog;
    private JSONObject board;

    DirectRefereeHost(Context context, Listener listener) {
        this(context, new DirectLocalHub(context), listener, true);
    }

    DirectRefereeHost(Context context, DirectLocalHub hub, Listener listener) {
        this(context, hub, listener, false);
    }

    private DirectRefereeHost(
            Context context,
            DirectLocalHub hub,
            Listener listener,
            boolean ownsHub
    ) {
        this.context = context;
        this.listener = listener;
        this.hub = hub;
        this.ownsHub = ownsHub;
        invitation = LocalRefereeInvite.create(hub.serviceUuid());
    }

    void start() {
        setActive(true);
    }

    void setActive(boolean enabled) {
        // Ignoring repeats means listener.changed fires only on real transitions.
        if (closed || active == enabled) return;
        active = enabled;
        if (!enabled) {
            // Drops the pulse and any pending 250 ms restart.
            main.removeCallbacksAndMessages(null);
            stopTransport();
            if (ownsHub) hub.setActive(false);
            // A failure that demands a manual retry keeps its own message so the user still sees
            // the cause.
            if (!retryRequired) message = "Return to the match to reconnect the referee remote.";
        } else if (!retryRequired) {
            message = "";
            startTransport();
            main.postDelayed(pulse, 1_500);
        }
        listener.changed();
    }

    void retry() {
        if (closed || !active) return;
        retryRequired = false;
        main.removeCallbacksAndMessages(null);
        stopTransport();
        message = "";
        hub.retryIfUnavailable();
        startTransport();
        main.postDelayed(pulse, 1_500);
        listener.changed();
    }

    private void startTransport() {
        if (closed || !active || retryRequired || transport != null) return;
        // Each registration captures its generation so its callbacks go quiet once the transport
        // is stopped or replaced.
        long generation = ++transportGeneration;
        transport = hub.registerReferee(invitation, new DirectLocalHub.Listener() {
            private boolean current() {
                return !closed && active && generation == transportGeneration;
            }

            @Override
            public boolean allowConnect() {
                // Before a claim, connections are refused once the window hits zero; the claimed
                // peer may reconnect at any time.
                return current() && (claimed || remainingSeconds() > 0);
            }

            @Override
            public void connected() {
                if (current()) connectionStarted = SystemClock.elapsedRealtime();
            }

            @Override
            public void message(byte[] value) {
                if (current()) receive(value);
            }

            @Override
            public void disconnected(String reason) {
                if (!current()) return;
                clearChannel();
                message = RefereeBluetoothFailure.message(reason);
                listener.changed();
            }

            @Override
            public void failed(String reason) {
                if (current()) transportFailed(reason);
            }
        });
        if (ownsHub) hub.setActive(true);
    }

    private void stopTransport() {
        // Incremented before close so any callback fired during close already counts as stale.
        transportGeneration++;
        DirectLocalHub.Endpoint ending = transport;
        transport = null;
        if (ending != null) ending.close();
        clearChannel();
    }

    private void transportFailed(String reason) {
        // A failure classed as needing retry stops everything and waits for retry(); any other
        // failure restarts after 250 ms and resumes the pulse.
        retryRequired = RefereeBluetoothFailure.retryRequired(reason);
        main.removeCallbacks(pulse);
        if (retryRequired) {
            stopTransport();
            message = RefereeBluetoothFailure.message(reason);
            listener.changed();
            return;
        }
        resetTransport(RefereeBluetoothFailure.message(reason));
        main.postDelayed(pulse, 1_500);
    }

    private void resetTransport(String text) {
        stopTransport();
        message = text;
        listener.changed();
        // Captured after stopTransport, so the restart runs only if nothing else started or
        // stopped the transport within the 250 ms.
        long generation = transportGeneration;
        main.postDelayed(
                () -> {
                    if (!closed
                            && active
                            && !retryRequired
                            && generation == transportGeneration
                            && transport == null) {
                        startTransport();
                    }
                },
                250
        );
    }

    private void clearChannel() {
        detailRequest = "";
        connected = false;
        connectionStarted = 0;
    }

    void context(String id, String[] visible, boolean openDialog) {
        contextId = id;
        // Cloned so later edits to the caller's array do not change the advertised actions.
        actions = visible.clone();
        dialog = openDialog;
        // While a command is in flight, the next STATE goes out with its receipt in complete
        // instead.
        if (connected && handling.isEmpty()) sendState();
    }

    void board(JSONObject value) {
        board = value;
    }

    boolean connected() {
        // Also requires a packet within 6 seconds, so a silent link reads as disconnected before
        // the pulse resets it.
        return !closed && active && connected && SystemClock.elapsedRealtime() - lastPacket < 6_000;
    }

    boolean claimed() {
        return claimed;
    }

    String message() {
        return message;
    }

    long remainingSeconds() {
        // Rounds up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1; 500 ms overdue gives
        // 499 / 1000 = 0.
        return Math.max(0, (expires - SystemClock.elapsedRealtime() + 999) / 1_000);
    }

    void complete(String intentId, boolean applied, String reason) {
        if (closed) return;
        try {
            JSONObject receipt = new JSONObject()
                    .put("kind", "ACK")
                    .put("intentId", intentId)
                    .put("applied", applied)
                    .put("reason", reason);
            String identity = commandIdentity.get(intentId);
            // Thrown for an intent never received or already evicted; the catch then resets the
            // transport.
            if (identity == null) throw new IllegalStateException("Missing command identity");
            // Identity has the form contextId|action[|payloadKey].
            int contextEnd = identity.indexOf('|');
            // For "c|A|k", contextEnd is 1 and actionEnd 3, giving action "A" and payloadKey "k";
            // for "c|A", actionEnd is -1 and the action runs to the end.
            int actionEnd = identity.indexOf('|', contextEnd + 1);
            receipt.put("contextId", identity.substring(0, contextEnd))
                    .put(
                            "action",
                            identity.substring(
                                    contextEnd + 1,
                                    actionEnd < 0 ? identity.length() : actionEnd
                            )
                    );
            if (actionEnd >= 0) {
                receipt.put("payloadKey", identity.substring(actionEnd + 1));
            }
            receipts.put(intentId, receipt);
            // Evicts the oldest entry from both maps to bound memory; an evicted intent seen again
            // is treated as new.
            if (receipts.size() > 4_096) {
                String old = receipts.keySet().iterator().next();
                receipts.remove(old);
                commandIdentity.remove(old);
            }
            // Only the in-flight intent clears busy; BUSY or CONTEXT_CHANGED receipts for other
            // intents leave it set.
            if (intentId.equals(handling)) handling = "";
            if (connected) {
                // State goes first so the remote sees busy cleared alongside the receipt.
                sendState();
                send(receipt);
            }
        } catch (Exception error) {
            resetTransport("Bluetooth confirmation failed. Reconnect to check the last input.");
        }
    }

    private void receive(byte[] value) {
        if (closed || !active) return;
        try {
            JSONObject message = new JSONObject(new String(value, StandardCharsets.UTF_8));
            String kind = message.getString("kind");
            // Set only after the JSON parses and carries a kind.
            lastPacket = SystemClock.elapsedRealtime();
            // Before the handshake only HELLO is accepted; anything else throws and resets the
            // transport.
            if (!connected) {
                if (!"HELLO".equals(kind)) throw new IllegalStateException();
                String helloPeer = message.getString("peer");
                UUID.fromString(helloPeer);
                // && binds tighter than ||: rejected when a different peer follows a recorded one,
                // or when unclaimed and the window has run out.
                if (!this.peer.isEmpty()
                        && !this.peer.equals(helloPeer)
                        || !claimed && remainingSeconds() == 0) {
                    throw new IllegalStateException();
                }
                controlsVersion = message.optInt("controlsVersion", 0);
                this.peer = helloPeer;
                claimed = true;
                connected = true;
                this.message = "";
                sendState();
                listener.changed();
                return;
            }
            if ("PING".equals(kind)) {
                sendState();
                return;
            }
            if ("DETAILS_REQUEST".equals(kind)) {
                // Detail requests need controls version 3 or higher.
                if (controlsVersion < 3) throw new IllegalStateException("Unsupported details");
                RefereeDetails.request(message);
                // A pending request under 5 seconds old silently suppresses new ones; an older one
                // is replaced.
                if (!detailRequest.isEmpty()
                        && SystemClock.elapsedRealtime() - detailStarted < 5_000) {
                    return;
                }
                detailRequest = message.getString("requestId");
                detailStarted = SystemClock.elapsedRealtime();
                boolean contextCurrent = contextId.equals(message.getString("contextId"));
                boolean actionCurrent =
                        contextCurrent
                                && Arrays.asList(actions)
                                .contains(
                                        RefereeDetails.action(message.getString("type"))
                                );
                // Stale requests are answered at once; details() accepts this because
                // detailRequest was just set to this id.
                if (!contextCurrent || !actionCurrent) {
                    details(
                            message,
                            null,
                            "The match changed. Close this draft and open it again."
                    );
                    return;
                }
                listener.details(message);
                return;
            }
            if (!"INPUT".equals(kind) && !"QUERY".equals(kind)) throw new IllegalStateException();
            String intent = message.getString("intentId");
            // Malformed UUIDs or unknown action names throw, which resets the transport.
            UUID.fromString(intent);
            UUID.fromString(message.getString("contextId"));
            SnookerRemote.Action.valueOf(message.getString("action"));
            if (!DirectRefereeCapabilities.permits(
                    message.getString("action"),
                    controlsVersion
            )) {
                throw new IllegalStateException("Unsupported direct control");
            }
            String identity =
                    message.getString("contextId")
                            + "|"
                            + message.getString("action");
            // Only score edits may carry a payload, and its key joins the identity, so the same
            // intent id with a different payload conflicts.
            if ("CONTROL_EDIT_SCORE".equals(message.getString("action"))) {
                identity +=
                        "|"
                                + RefereeDetails.payloadKey(message.getJSONObject("payload"));
            } else if (message.has("payload")) {
                throw new IllegalStateException("Unexpected payload");
            }
            String existingIdentity = commandIdentity.get(intent);
            if (existingIdentity != null && !existingIdentity.equals(identity)) {
                throw new IllegalStateException();
            }
            commandIdentity.put(intent, identity);
            // A completed intent is never run again; the stored receipt is resent.
            JSONObject receipt = receipts.get(intent);
            if (receipt != null) {
                sendState();
                send(receipt);
                return;
            }
            // A repeat of the in-flight intent is ignored; its receipt follows when complete runs.
            if (intent.equals(handling)) return;
            if (!handling.isEmpty()) {
                // This stores a BUSY receipt, so later retries of the same intent replay BUSY
                // instead of running.
                complete(intent, false, "BUSY");
                return;
            }
            boolean query = "QUERY".equals(kind);
            long deadline = message.optLong("deadline", 0);
            long now = SystemClock.elapsedRealtime();
            // Inputs need a deadline in (now, now + 3200] and the current context: at now 10000,
            // deadlines 10001 to 13200 pass. A missing deadline becomes 0 and fails; queries skip
            // the check.
            if (!query
                    && (deadline <= now
                            || deadline > now + 3_200
                            || !contextId.equals(message.getString("contextId")))) {
                complete(intent, false, "CONTEXT_CHANGED");
                return;
            }
            handling = intent;
            listener.input(message, query);
        } catch (Exception error) {
            // Any parse, validation or send failure lands here and restarts the transport.
            resetTransport("Bluetooth pairing could not be verified. Scan the QR again.");
        }
    }

    void details(
            JSONObject request,
            JSONObject data,
            String errorMessage
    ) {
        // Responses that do not match the pending request id are dropped, including late ones
        // after a reconnect cleared it.
        if (closed
                || !connected
                || !detailRequest.equals(
                        request.optString("requestId")
                )) {
            return;
        }
        // Cleared before sending so the next request is accepted at once.
        detailRequest = "";
        try {
            boolean contextCurrent = contextId.equals(
                    request.getString("contextId")
            );
            String outcome = "";
            if (!contextCurrent) {
                outcome = "The match changed. Close this draft and open it again.";
            } else if (errorMessage != null) {
                outcome = RefereeDetails.text(errorMessage);
            }
            JSONObject response =
                    new JSONObject()
                            .put("kind", "DETAILS_RESPONSE")
                            .put(
                                    "requestId",
                                    request.getString("requestId")
                            )
                            .put(
                                    "contextId",
                                    request.getString("contextId")
                            )
                            .put(
                                    "type",
                                    request.getString("type")
                            )
                            .put("error", outcome)
                            .put(
                                    "data",
                                    !contextCurrent
                                                    || errorMessage != null
                                                    || data == null
                                            ? JSONObject.NULL
                                            : data
                            );
            // More than 12288 bytes throws and resets the transport instead of sending.
            if (RefereeDetails.bytes(response) > 12_288) {
                throw new IllegalArgumentException("Oversized details");
            }
            send(response);
        } catch (Exception error) {
            resetTransport("Match details unavailable. Reconnect the remote.");
        }
    }

    private void sendState() {
        // Without a handshake there is no peer to inform.
        if (!connected) return;
        try {
            send(
                    new JSONObject()
                            .put("kind", "STATE")
                            .put("contextId", contextId)
                            .put("clock", SystemClock.elapsedRealtime())
                            .put("receiptVersion", 2)
                            .put("detailsVersion", 1)
                            .put(
                                    "actions",
                                    new JSONArray(
                                            DirectRefereeCapabilities.visible(
                                                    actions,
                                                    controlsVersion
                                            )
                                    )
                            )
                            .put("dialog", dialog)
                            .put("busy", !handling.isEmpty())
                            .put(
                                    "board",
                                    board == null
                                            ? JSONObject.NULL
                                            : PhoneRemoteBoardCodec.at(
                                                    board,
                                                    SystemClock.elapsedRealtime()
                                            )
                            )
            );
        } catch (Exception error) {
            resetTransport("Bluetooth state unavailable. Reconnect the remote.");
        }
    }

    private void send(JSONObject message) throws Exception {
        // A missing transport or a refused queue both throw; callers catch this and reset.
        if (transport == null
                || !transport.send(
                        message.toString().getBytes(StandardCharsets.UTF_8)
                )) {
            throw new IllegalStateException("Bluetooth queue unavailable");
        }
    }

    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (closed || !active || retryRequired) return;
            long now = SystemClock.elapsedRealtime();
            // connectionStarted is nonzero only after the endpoint connects, and clearChannel
            // zeroes it: no HELLO within 6 seconds, or no packet for 6 seconds after it, resets
            // the link.
            if (connectionStarted > 0
                    && (
                    !connected && now - connectionStarted > 6_000
                    || connected && now - lastPacket > 6_000
            )) {
                resetTransport("Bluetooth connection lost. Reconnecting…");
            }
            if (connected) sendState();
            // The pulse reschedules itself; resetTransport leaves it queued, so checks continue
            // through reconnects.
            if (active && !closed && !retryRequired) main.postDelayed(this, 1_500);
        }
    };

    @Override
    public void close() {
        if (closed) return;
        // Flags are set before removing callbacks and stopping, so late callbacks and restarts see
        // the host as closed.
        closed = true;
        active = false;
        main.removeCallbacksAndMessages(null);
        stopTransport();
        if (ownsHub) hub.close();
        invitation.close();
        receipts.clear();
        commandIdentity.clear();
    }
}
