/*
 * Counts a signed-in account as online only when its connection state resolves to SYNCED or
 * PENDING; signed out always counts as offline.
 */
package club.nordalin.snooker;

final class AccountPresencePresentation {
    static boolean online(boolean signedIn, String state, String publicId) {
        if (!signedIn) return false;
        String connection = AccountConnectionState.connectionState(state, publicId);
        return "SYNCED".equals(connection) || "PENDING".equals(connection);
    }
    private AccountPresencePresentation() { }
}
