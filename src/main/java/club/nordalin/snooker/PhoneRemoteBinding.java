/*
 * Keeps a bounded map from controller scope strings to match nodes and rejects any attempt to
 * rebind a scope to a different match. controllerScope joins its inputs with newlines, so any
 * change in token, node, instance, follow flag or update time yields a new scope.
 */
package club.nordalin.snooker;

import java.util.LinkedHashMap;

/** Remembers the match each controller scope is bound to; a scope cannot switch matches. */
final class PhoneRemoteBinding {
    private final LinkedHashMap<String, String> contexts = new LinkedHashMap<>();

    static String controllerScope(String token, String controllerNode, String controlInstance,
                                  boolean follow, long updated) {
        return token + '\n' + controllerNode + '\n' + controlInstance + '\n' + follow + '\n' + updated;
    }

    void bind(String controllerScope, String matchNode) {
        if (controllerScope == null || controllerScope.isEmpty()
                || matchNode == null || matchNode.isEmpty()) {
            throw new IllegalArgumentException("Missing remote binding");
        }
        String previous = contexts.get(controllerScope);
        if (previous != null && !previous.equals(matchNode)) {
            throw new IllegalStateException("Remote context cannot change match");
        }
        contexts.put(controllerScope, matchNode);
        // Above 4096 entries the oldest inserted scope is evicted; binding an existing key again
        // keeps its original place in the LinkedHashMap's insertion order.
        if (contexts.size() > 4096) contexts.remove(contexts.keySet().iterator().next());
    }

    String match(String controllerScope) {
        String value = contexts.get(controllerScope);
        // An unknown scope maps to an empty string rather than null.
        return value == null ? "" : value;
    }

    static boolean receiptMatches(String receiptNonce, String sentAt,
                                  String nonce, String receivedAt) {
        // Both pairs must match exactly, and a null receipt nonce or send time never matches.
        return receiptNonce != null && sentAt != null
                && receiptNonce.equals(nonce) && sentAt.equals(receivedAt);
    }

    void clear() { contexts.clear(); }
}
