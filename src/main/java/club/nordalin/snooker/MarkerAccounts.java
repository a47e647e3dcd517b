package club.nordalin.snooker;

import java.io.IOException;

interface MarkerAccounts extends MarkerTransport.Authorization {
    /**
     * Returns the saved credential for replay. By default this is the
     * {@link #current} credential.
     */
    default MarkerTransport.Credential cached(String node) throws IOException {
        return current(node);
    }

    /**
     * Defaults to the full stillCurrent check, so implementations without a separate local test
     * treat both alike.
     */
    default boolean locallyCurrent(MarkerTransport.Credential authorization) {
        return stillCurrent(authorization);
    }

    boolean signedIn(String node);

    String label(String node);
    String preferredNode();
}
