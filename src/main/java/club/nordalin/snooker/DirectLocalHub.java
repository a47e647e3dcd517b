/*
 * Runs the host side of local Bluetooth links. One DirectLocalBleHost advertises a random service
 * UUID and serves at most one Endpoint per role, each keyed by its invitation session id. Each
 * connecting peer gets a Peer record. Its first message is a handshake hello that binds it to the
 * matching Endpoint and opens an encrypted channel, and admit() then runs a quota challenge before
 * any app message reaches that Endpoint's Listener. All calls and timers run on the main thread. A
 * generation counter marks the current host so that callbacks from a stopped host are dropped, and
 * retryRequired keeps the host stopped until retry().
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

final class DirectLocalHub implements AutoCloseable {
    interface Listener {
        boolean allowConnect();
        void connected();
        void message(byte[] message);
        void disconnected(String reason);
        void failed(String reason);
    }

    private final Context context;
    /**
     * New for each hub. register() accepts only invitations naming this UUID, so invitations for
     * another hub are rejected.
     */
    private final UUID service = UUID.randomUUID();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by session id, which is how a peer's first hello finds its Endpoint.
     */
    private final LinkedHashMap<String, Endpoint> endpoints = new LinkedHashMap<>();
    /**
     * Keyed by the host's peer id. A peer stays here from connected until clearPeer(), whether or
     * not it ever binds to an Endpoint.
     */
    private final LinkedHashMap<String, Peer> peers = new LinkedHashMap<>();
    private DirectLocalBleHost raw;
    private long generation;
    private boolean active;
    private boolean closed;
    private boolean retryRequired;

    DirectLocalHub(Context context) {
        checkMain();
        this.context = context.getApplicationContext();
    }

    UUID serviceUuid() { return service; }

    Endpoint registerReferee(LocalRefereeInvite invitation, Listener listener) {
        // The key array obtained here is zeroed once the new invite has been built from it. The
        // hub registers that new invite, which register() closes on failure and the Endpoint
        // closes when it is closed.
        byte[] key = invitation.key();
        try {
            return register("REFEREE", new LocalRefereeInvite(invitation.serviceUuid,
                    invitation.sessionId, key), null, null, listener);
        } finally {
            Arrays.fill(key, (byte)0);
        }
    }

    Endpoint registerMarker(LocalMarkerInvite invitation, Listener listener) {
        // Marker endpoints also keep the domain, used by the handshake, and the whole invite, used
        // to record the admission.
        return register("MARKER", invitation.pairing(), invitation.domain(), invitation, listener);
    }

    private Endpoint register(String role, LocalRefereeInvite invitation, String domain,
                              LocalMarkerInvite marker, Listener listener) {
        checkMain();
        try {
            // On any rejection, including a duplicate role or session id below, the invitation
            // passed in is closed before rethrowing, so a failed register leaves it closed.
            if(closed || listener==null || !service.equals(invitation.serviceUuid)) {
                throw new IllegalStateException("Local role scope is unavailable.");
            }
            for(Endpoint endpoint : endpoints.values()) {
                if(endpoint.role.equals(role) ||
                        endpoint.invitation.sessionId.equals(invitation.sessionId)) {
                    throw new IllegalStateException("Local role already registered.");
                }
            }
            Endpoint endpoint = new Endpoint(role, invitation, domain, marker, listener);
            endpoints.put(invitation.sessionId, endpoint);
            // Registering the first endpoint starts the host if the hub is already active.
            startRaw();
            return endpoint;
        } catch (RuntimeException e) {
            invitation.close();
            throw e;
        }
    }

    void setActive(boolean value) {
        checkMain();
        if(closed || active==value) return;
        active = value;
        if(active) startRaw(); else stopRaw("INACTIVE");
    }

    void retry() {
        checkMain();
        if(closed) return;
        retryRequired = false;
        stopRaw("RECONNECTING");
        startRaw();
    }

    void retryIfUnavailable() {
        checkMain();
        // Retries only when no host is running or a failure has blocked restarts; a running host
        // is left alone.
        if(raw==null || retryRequired) retry();
    }

    private void startRaw() {
        // The host runs only while the hub is active, unblocked and has at least one endpoint. A
        // call while a host exists does nothing.
        if(closed || !active || retryRequired || raw!=null || endpoints.isEmpty()) return;
        long own = ++generation;
        raw = new DirectLocalBleHost(context, service, new DirectLocalBleHost.Listener() {
            // Callbacks from a stopped host are ignored.
            private boolean current() { return !closed && active && own==generation; }
            @Override public void connected(String id) {
                if(!current()) return;
                Peer peer = new Peer(id);
                peers.put(id, peer);
                // A peer without a valid hello within 6 s is dropped. The check
                // peers.get(id)==peer skips a newer peer that reuses the same id.
                main.postDelayed(() -> {
                    if(current() && peers.get(id)==peer && peer.endpoint==null) {
                        raw.disconnect(id, "AUTH_TIMEOUT");
                    }
                }, 6000L);
            }
            @Override public void message(String id, byte[] value) {
                if(current()) receive(id, value);
            }
            @Override public void disconnected(String id, String reason) {
                if(current()) clearPeer(id, reason);
            }
            @Override public void failed(String reason) {
                if(!current()) return;
                // After the host is torn down, stopRaw() has already reported each bound peer as
                // disconnected, and every live endpoint then hears failed(). Only failures that
                // need no user action restart the host after 600 ms, and only if the generation is
                // unchanged.
                retryRequired = RefereeBluetoothFailure.retryRequired(reason);
                stopRaw(reason);
                for(Endpoint endpoint : new ArrayList<>(endpoints.values())) {
                    if(!endpoint.ended) endpoint.listener.failed(reason);
                }
                final long expected = generation;
                if(!retryRequired) main.postDelayed(() -> {
                    if(!closed && active && expected==generation) startRaw();
                }, 600L);
            }
        });
        raw.start();
    }

    private void receive(String id, byte[] value) {
        Peer peer = peers.get(id);
        if(peer==null || raw == null) return;
        try {
            if(peer.endpoint==null) {
                // First message from a peer is its handshake hello naming the session.
                String session = LocalRefereeCodec.helloSession(value);
                Endpoint endpoint = endpoints.get(session);
                // The hello is refused when its session is unknown, ended or disabled, already has
                // a peer, or the listener declines. The exception drops the peer with AUTH_FAILED,
                // keeping one peer per endpoint.
                if(endpoint==null || endpoint.ended || !endpoint.enabled
                        || !endpoint.peer.isEmpty() || !endpoint.listener.allowConnect()) {
                    throw new IllegalStateException("Role unavailable");
                }
                // Marker endpoints carry a domain and use the three-argument accept.
                LocalRefereeCodec.ServerHandshake handshake = endpoint.domain==null
                        ? LocalRefereeCodec.accept(endpoint.invitation, value)
                        : LocalRefereeCodec.accept(endpoint.invitation, value, endpoint.domain);
                peer.channel = handshake.channel();
                peer.endpoint = endpoint;
                endpoint.peer = id;
                // The host gives priority to the referee's link and not to the marker's.
                raw.priority(id, "REFEREE".equals(endpoint.role));
                if(!raw.send(id, handshake.reply())) throw new IllegalStateException("Reply unavailable");
                // Counting from the hello, admission has 45 s to finish before the peer is denied.
                main.postDelayed(() -> {
                    if(peers.get(id)==peer && !peer.admitted && !peer.declined) {
                        denyQuota(peer, "Update both devices to connect this remote.");
                    }
                }, 45_000L);
                return;
            }
            Endpoint endpoint = peer.endpoint;
            // A bound peer of a disabled or closed endpoint is dropped with AUTH_FAILED on its
            // next message.
            if(endpoint.ended || !endpoint.enabled) {
                throw new IllegalStateException("Role inactive");
            }
            byte[] plain = peer.channel.decode(value);
            try {
                // Until admission, every decoded message belongs to the quota exchange. After it,
                // messages reach the listener only while the account snapshot taken at QUOTA_HELLO
                // still matches.
                if(!peer.admitted) admit(peer, plain);
                else if(accountCurrent(peer)) endpoint.listener.message(plain);
                else raw.disconnect(id, "ACCOUNT_CHANGED");
            } finally {
                Arrays.fill(plain, (byte)0);
            }
        } catch (Exception e) {
            if(raw != null) raw.disconnect(id, "AUTH_FAILED");
        }
    }

    /**
     * Two steps. First, QUOTA_HELLO with the remote's nonce: the host checks the plan, snapshots
     * the account and replies QUOTA_CHALLENGE with its own fresh nonce and a host proof. Second,
     * QUOTA_ADMIT with a remote proof for that nonce: it is verified, QUOTA_READY is sent and the
     * peer is admitted. Any other kind or order, such as a second hello, ends in denyQuota().
     */
    private void admit(Peer peer, byte[] plain) {
        // Once declined, further quota messages are ignored while the peer waits to be dropped.
        if(peer.declined) return;
        try {
            Endpoint endpoint = peer.endpoint;
            JSONObject message = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if(message.optInt("version")!=1 || !endpoint.role.equals(message.optString("role","")) ||
                    !endpoint.invitation.sessionId.equals(message.optString("session",""))) {
                throw new Exception("Update both devices to connect this remote.");
            }
            CloudSync sync = CloudSync.get(context);
            QuotaAccess access = sync.quotaAccess();
            String kind = message.optString("kind","");
            if("QUOTA_HELLO".equals(kind) && peer.quotaNonce.isEmpty()) {
                String nonce = message.getString("nonce");
                // The remote nonce must be exactly 43 characters, using only letters, digits,
                // underscore or hyphen.
                if(!nonce.matches("[A-Za-z0-9_-]{43}")) {
                    throw new Exception("Remote challenge could not be verified.");
                }
                QuotaGrant mine = access.cached(sync.store, "MASTER", "");
                // The plan of the cached MASTER grant must allow the requested role.
                if("MARKER".equals(endpoint.role)
                        ? !PlanPolicy.of(mine.plan, 0L, 0L).marker
                        : !PlanPolicy.of(mine.plan, 0L, 0L).referee) {
                    throw new Exception("Referee Remote requires PLUS; Marker Remote requires PRO.");
                }
                // These three values form the account snapshot that accountCurrent() compares
                // against for the rest of the link.
                peer.quotaScope = sync.store.config();
                peer.boundCloud = sync;
                peer.roleGeneration = sync.workRoleGeneration();
                peer.quotaNonce = QuotaAccess.freshChallenge();
                sendQuota(peer, new JSONObject().put("kind","QUOTA_CHALLENGE").put("version",1)
                        .put("role", endpoint.role).put("session", endpoint.invitation.sessionId)
                        .put("nonce", peer.quotaNonce)
                        .put("host", access.proveHost(sync.store, nonce,
                                endpoint.invitation.sessionId)));
                return;
            }
            // QUOTA_ADMIT is valid only after a challenge has been sent and while the snapshot
            // still holds.
            if(!"QUOTA_ADMIT".equals(kind) || peer.quotaNonce.isEmpty() || !accountCurrent(peer)) {
                throw new Exception("The controlling account changed. Scan a fresh invitation.");
            }
            access.verifyRemote(sync.store, endpoint.role, peer.quotaNonce,
                    endpoint.invitation.sessionId, message.getJSONObject("remote"));
            if(endpoint.markerInvite != null) {
                access.rememberMarkerAdmission(sync.store, endpoint.markerInvite, peer.quotaNonce,
                        message.getJSONObject("remote"));
            }
            sendQuota(peer, new JSONObject().put("kind","QUOTA_READY").put("version",1)
                    .put("session", endpoint.invitation.sessionId));
            // The peer is marked admitted only after QUOTA_READY has been queued. Clearing the
            // nonce spends the challenge.
            peer.admitted = true;
            peer.quotaNonce = "";
            endpoint.listener.connected();
        } catch(Exception e) {
            denyQuota(peer, DirectQuotaClient.message(e));
        }
    }

    private void sendQuota(Peer peer, JSONObject message) throws Exception {
        // Any failure to queue, including a stopped host or a missing channel, becomes an
        // exception so callers share one error path.
        if(raw==null || peer.channel==null || !raw.send(peer.id,
                peer.channel.encode(message.toString().getBytes(StandardCharsets.UTF_8)))) {
            throw new Exception("Bluetooth activation queue is unavailable.");
        }
    }

    private static boolean accountCurrent(Peer peer) {
        // Returns false before QUOTA_HELLO, because no cloud is bound yet. After that it returns
        // false once the role generation or the local store context differs from the snapshot.
        return peer.boundCloud != null
                && peer.roleGeneration == peer.boundCloud.workRoleGeneration()
                && peer.boundCloud.store.isSameLocalContext(peer.quotaScope);
    }

    private void denyQuota(Peer peer, String reason) {
        // Runs at most once per peer, and only for the peer currently stored under its id.
        if(peer.declined || peers.get(peer.id) != peer) return;
        peer.declined = true;
        try {
            sendQuota(peer, new JSONObject().put("kind","QUOTA_ERROR").put("message", reason));
        } catch(Exception ignored) {}
        // Give the error message time to reach the remote before dropping it.
        main.postDelayed(() -> {
            // The recheck ensures that a peer already removed is neither reported nor disconnected
            // again.
            if(peers.get(peer.id) != peer) return;
            if(peer.endpoint!=null) peer.endpoint.listener.failed("QUOTA: "+reason);
            if(raw!=null && peers.get(peer.id)==peer) {
                raw.disconnect(peer.id, "QUOTA: "+reason);
            }
        }, 1_200L);
    }

    private void clearPeer(String id, String reason) {
        Peer peer = peers.remove(id);
        if(peer==null) return;
        if(peer.channel!=null) peer.channel.close();
        Endpoint endpoint = peer.endpoint;
        // Only the endpoint's bound peer frees the slot and reports disconnected; peers that never
        // bound are removed silently.
        if(endpoint!=null && id.equals(endpoint.peer)) {
            endpoint.peer = "";
            endpoint.listener.disconnected(reason);
        }
    }

    private void stopRaw(String reason) {
        // Bumping the generation first makes the old host's callbacks stale. The id list is copied
        // because clearPeer() removes entries.
        generation++;
        DirectLocalBleHost old = raw;
        raw = null;
        if(old!=null) old.close();
        for(String id : new ArrayList<>(peers.keySet())) clearPeer(id, reason);
    }

    @Override public void close() {
        checkMain();
        if(closed) return;
        closed = true;
        active = false;
        main.removeCallbacksAndMessages(null);
        stopRaw("CLOSED");
        // Endpoints are marked ended so any handle still held refuses further use, and their
        // invitations are closed.
        for(Endpoint endpoint : new ArrayList<>(endpoints.values())) {
            endpoint.ended = true;
            endpoint.invitation.close();
        }
        endpoints.clear();
    }

    /**
     * Handle returned to the caller for one role, sharing the hub's state; send, setActive,
     * disconnect and close must run on the main thread.
     */
    final class Endpoint implements AutoCloseable {
        private final String role;
        private final LocalRefereeInvite invitation;
        private final String domain;
        private final LocalMarkerInvite markerInvite;
        private final Listener listener;
        /**
         * Host id of the bound peer, or empty when none. receive() accepts a new hello for this
         * endpoint only while it is empty.
         */
        private String peer = "";
        private boolean enabled = true;
        private boolean ended;

        private Endpoint(String role, LocalRefereeInvite invitation, String domain,
                         LocalMarkerInvite marker, Listener listener) {
            this.role = role;
            this.invitation = invitation;
            this.domain = domain;
            this.markerInvite = marker;
            this.listener = listener;
        }

        boolean connected() {
            Peer value = peers.get(peer);
            // Requires the endpoint and the hub both to be active, and the bound peer to be
            // admitted with its account snapshot still current.
            return !ended && enabled && active && value!=null && value.admitted
                    && accountCurrent(value);
        }

        boolean send(byte[] payload) {
            checkMain();
            if(!connected() || raw==null) return false;
            Peer value = peers.get(peer);
            try {
                boolean queued = value.channel!=null && raw.send(peer,value.channel.encode(payload));
                // A full queue or an encoding failure drops the peer.
                if(!queued) disconnect("WRITE_QUEUE_FULL");
                return queued;
            } catch(Exception e) {
                disconnect("INVALID_MESSAGE");
                return false;
            }
        }

        void setActive(boolean value) {
            checkMain();
            if(ended || enabled==value) return;
            enabled = value;
            // Disabling drops the current peer; enabling starts the host if it is not running.
            if(!enabled) disconnect("INACTIVE");
            else startRaw();
        }

        void disconnect(String reason) {
            checkMain();
            // Only asks the host to drop the peer; the peer record and the endpoint slot are
            // cleared in clearPeer().
            if(!peer.isEmpty() && raw!=null) raw.disconnect(peer, reason);
        }

        @Override public void close() {
            checkMain();
            if(ended) return;
            ended = true;
            disconnect("REVOKED");
            endpoints.remove(invitation.sessionId);
            invitation.close();
            // The last endpoint to close stops the host, since startRaw() does nothing without
            // endpoints.
            if(endpoints.isEmpty()) stopRaw("INACTIVE");
        }
    }

    /**
     * Per-connection state. quotaNonce is empty until a challenge is sent and again after
     * admission; boundCloud, roleGeneration and quotaScope form the snapshot made at QUOTA_HELLO.
     */
    private static final class Peer {
        private final String id;
        private LocalRefereeCodec.Channel channel;
        private Endpoint endpoint;
        private boolean admitted;
        private boolean declined;
        private String quotaNonce = "";
        private CloudSync boundCloud;
        private long roleGeneration;
        private SyncStore.Config quotaScope;

        private Peer(String id) { this.id = id; }
    }

    private static void checkMain() {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Local link requires main thread.");
        }
    }
}
