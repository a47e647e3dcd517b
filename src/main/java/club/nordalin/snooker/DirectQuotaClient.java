/*
 * Runs the remote side of a quota handshake over a byte pipe. start sends a hello carrying a fresh
 * nonce. receive then accepts a single host challenge, verifies the host's proof and plan,
 * activates the work role asynchronously, and replies with an admit message carrying a remote
 * proof. A later ready message completes admission only if the account scope and role generation
 * bound during activation are unchanged. Every failure goes through deny, which closes the client
 * once and reports through the pipe.
 */
package club.nordalin.snooker;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DirectQuotaClient {
    static final String UPDATE = "Update both devices to connect this remote.";
    interface Pipe {
        boolean send(byte[] bytes);
        void admitted(QuotaGrant grant);
        void denied(String error);
    }

    private final Context context;
    private final String role;
    private final String session;
    private final Pipe pipe;
    /**
     * Created once per client, so the hello and both host-proof verifications check against the
     * same nonce.
     */
    private final String nonce = QuotaAccess.freshChallenge();
    private boolean challengeReceived;
    private boolean activating;
    private boolean closed;
    private QuotaGrant admittedGrant;
    private long boundRoleGeneration;
    private boolean ready;
    private CloudSync boundCloud;
    private SyncStore.Config boundScope;

    DirectQuotaClient(Context context, String role, String session, Pipe pipe) {
        this.context = context.getApplicationContext();
        this.role = role;
        this.session = session;
        this.pipe = pipe;
    }

    void start() {
        try {
            CloudSync cloud = CloudSync.get(context);
            // Without a signed account the client is denied before anything is sent.
            if (!QuotaAccess.signedAccount(cloud.store)) { deny(RemoteAccessPolicy.signIn(role)); return; }
            send(new JSONObject().put("kind", "QUOTA_HELLO").put("version", 1).put("role", role).put("session", session).put("nonce", nonce));
        } catch (Exception e) { deny(message(e)); }
    }

    boolean ready() {
        return ready && !closed;
    }

    boolean accountCurrent() {
        return ready() && boundAccountCurrent();
    }

    /**
     * Always false before a challenge is accepted, because boundCloud is still null.
     */
    private boolean boundAccountCurrent() {
        return boundCloud != null && boundCloud.workRoleGeneration() == boundRoleGeneration
                && boundCloud.store.isSameLocalContext(boundScope);
    }

    boolean challengeReceived() { return challengeReceived; }

    void receive(byte[] bytes) {
        // Once ready or closed, further messages are ignored rather than denied.
        if (closed || ready) return;
        try {
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String kind = value.optString("kind", "");
            if ("QUOTA_ERROR".equals(kind)) { deny(value.optString("message", UPDATE)); return; }
            if ("QUOTA_CHALLENGE".equals(kind)) {
                // A second challenge, or a mismatched version, session or role, is treated as a
                // protocol mismatch.
                if (challengeReceived || value.getInt("version") != 1 || !session.equals(value.getString("session"))
                        || !role.equals(value.getString("role"))) throw new Exception(UPDATE);
                String hostNonce = value.getString("nonce");
                // The host nonce must be exactly 43 letters, digits, underscores or hyphens.
                if (!hostNonce.matches("[A-Za-z0-9_-]{43}")) throw new Exception("The controlling device challenge is invalid.");
                CloudSync cloud = CloudSync.get(context);
                QuotaAccess access = cloud.quotaAccess();
                JSONObject proof = value.getJSONObject("host");
                QuotaGrant host = access.verifyHostChallenge(cloud.store, nonce, session, proof);
                // A MARKER role needs a host plan with the marker feature, and any other role
                // needs the referee feature.
                if ("MARKER".equals(role) ? !PlanPolicy.of(host.plan, 0, 0).marker : !PlanPolicy.of(host.plan, 0, 0).referee) {
                    throw new Exception(RemoteAccessPolicy.required(role));
                }
                // These flags and the bound cloud and scope are set before the asynchronous call.
                // A repeated challenge is then rejected, and the ready check compares against this
                // scope.
                challengeReceived = true;
                activating = true;
                SyncStore.Config scope = cloud.store.config();
                boundCloud = cloud;
                boundScope = scope;
                cloud.ensureWorkRoleAsync(role, host.installationKey, new CloudSync.QuotaCallback() {
                    @Override public void success(QuotaGrant grant) {
                        // close clears activating, so a callback that arrives after close does
                        // nothing.
                        if (closed || !activating) return;
                        try {
                            long roleGeneration = cloud.workRoleGeneration();
                            if (!cloud.store.isSameLocalContext(scope)) throw new Exception("Account changed while connecting. Sign in to the controlling account and retry.");
                            // The host proof is verified again after activation. The grant must
                            // name this host installation and this role.
                            QuotaGrant current = access.verifyHostProof(cloud.store, nonce, session, proof);
                            if (!current.installationKey.equals(grant.hostKey) || !role.equals(grant.role)) {
                                throw new Exception("The remote activation belongs to another controlling device.");
                            }
                            JSONObject remote = access.proveRemote(cloud.store, role, current.installationKey, hostNonce, session);
                            // The generation is read before proving, so a role change during
                            // proving refuses the admit.
                            if (roleGeneration != cloud.workRoleGeneration()) {
                                throw new Exception("This device's role changed while connecting. Retry the connection.");
                            }
                            // activating is cleared before send. If send fails, deny still closes
                            // the client.
                            admittedGrant = grant;
                            boundRoleGeneration = roleGeneration;
                            activating = false;
                            send(new JSONObject().put("kind", "QUOTA_ADMIT").put("version", 1).put("session", session)
                                    .put("role", role).put("remote", remote));
                        } catch (Exception e) { deny(message(e)); }
                    }
                    @Override public void failure(String error) {
                        // The release-role error is reworded for a remote that is bound to another
                        // controller.
                        if (!closed) deny("Release this device's current role before changing it.".equals(error)
                                ? "Disconnect this remote before connecting it to a different controlling device."
                                : error);
                    }
                });
                return;
            }
            if ("QUOTA_READY".equals(kind)) {
                // Ready is accepted only after the admit was produced, meaning activating is false
                // and a grant is stored.
                if (!challengeReceived || activating || admittedGrant == null || value.getInt("version") != 1
                        || !session.equals(value.getString("session"))) throw new Exception(UPDATE);
                if (!boundAccountCurrent()) throw new Exception("The account or device role changed while connecting. Reconnect using the original account.");
                ready = true;
                pipe.admitted(admittedGrant);
                return;
            }
            // Any other kind, including an empty kind when the field is absent, is denied.
            throw new Exception(UPDATE);
        } catch (Exception e) { deny(message(e)); }
    }

    private void send(JSONObject value) throws Exception {
        // Sending after close counts as a failure, so callers take the deny path.
        if (closed || !pipe.send(value.toString().getBytes(StandardCharsets.UTF_8))) {
            throw new Exception("Bluetooth activation could not be sent. Retry the connection.");
        }
    }

    private void deny(String error) {
        // Only the first denial reaches the pipe.
        if (closed) return;
        closed = true;
        pipe.denied(UserFacingError.display(error));
    }

    static String message(Exception e) {
        return UserFacingError.message(e);
    }

    /**
     * Closing reports nothing to the pipe. It only stops later messages and pending callbacks.
     */
    void close() { closed = true; activating = false; }
}
