/*
 * Issues marker transport credentials from the saved account store by mapping a node to its scope
 * and reading that scope's server config. cached needs only an explicitly authorized saved
 * assignment, while current also needs an account session that the store reports as current.
 * locallyCurrent and stillCurrent rebuild those credentials and compare them with a presented one,
 * returning false instead of throwing. Store lookup failures surface as IOException through
 * config.
 */
package club.nordalin.snooker;

import android.content.Context;

import java.io.IOException;

/** Grants marker transport sessions from the complete local account assignment. */
public final class MarkerAccountAuthorization implements MarkerAccounts {
    private final SyncStore store;

    public MarkerAccountAuthorization(Context context) {
        try {
            // The constructor cannot throw IOException, so a failed read of the shared store
            // becomes an unchecked exception.
            store = CloudSync.get(context.getApplicationContext()).store;
        } catch (IOException exception) {
            throw new IllegalStateException("Saved account state could not be read.", exception);
        }
    }

    /**
     * Takes a store directly instead of the application-wide one and rejects null.
     */
    MarkerAccountAuthorization(SyncStore store) {
        if (store == null)
            throw new IllegalArgumentException("Account store required.");
        this.store = store;
    }

    /**
     * Recovers a credential only from an explicitly authorized saved assignment.
     */
    @Override
    public MarkerTransport.Credential cached(String node) throws IOException {
        SyncStore.Config session = config(node);
        if (!session.cachedAccountAuthorized())
            throw new IOException("Sign in to the original marker account. "
                + "Saved entries are kept.");
        return new MarkerTransport.Credential(node, session.accountId,
            session.deviceId, session.token, session.origin);
    }

    @Override
    public boolean locallyCurrent(MarkerTransport.Credential authorization) {
        if (authorization == null)
            return false;
        try {
            MarkerTransport.Credential saved = cached(authorization.node);
            // Compares scope, account and device but not the token, so a credential can remain
            // locally current after its token changes.
            return saved.savedScope.equals(authorization.savedScope)
                && saved.accountId.equals(authorization.accountId)
                && saved.deviceId.equals(authorization.deviceId);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Proves that the stored token maps to a currently active account/device.
     */
    @Override
    public MarkerTransport.Credential current(String node) throws IOException {
        SyncStore.Config active = config(node);
        if (!active.accountSession || !store.isAccountCurrent(active))
            throw new IOException("Sign in to " + node + " before joining this marker session.");
        return new MarkerTransport.Credential(node, active.accountId,
            active.deviceId, active.token, active.origin);
    }

    @Override
    public boolean stillCurrent(MarkerTransport.Credential authorization) {
        if (authorization == null)
            return false;
        try {
            SyncStore.Config active = config(authorization.node);
            // Stricter than locallyCurrent: the session must still be an account session that the
            // store reports as current, and the token must match through authorization.matches.
            return active.origin.equals(authorization.savedScope)
                && active.accountSession
                && store.isAccountCurrent(active)
                && active.accountId.equals(authorization.accountId)
                && active.deviceId.equals(authorization.deviceId)
                && authorization.matches(active.token);
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public boolean signedIn(String node) {
        try {
            // True only when current would actually issue a credential for the node.
            current(node);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public String preferredNode() {
        String origin = store.config().origin;
        // With no saved origin the node defaults to "NL".
        return origin.isEmpty() ? "NL" : TrustedOrigins.node(origin);
    }

    @Override
    public String label(String node) {
        try {
            SyncStore.AccountProfile profile = store.accountProfile(store.scopeForNode(node));
            // A non-blank display name is preferred, then the email; a missing profile or a store
            // error gives an empty label.
            return profile == null ? ""
                : profile.displayName != null && !profile.displayName.trim().isEmpty()
                    ? profile.displayName : profile.email;
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    private SyncStore.Config config(String node) throws IOException {
        try {
            // Wraps the IllegalStateException that scope lookup or config loading can throw into
            // an IOException with the same message.
            return store.serverConfig(store.scopeForNode(node));
        } catch (IllegalStateException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }
}
