/*
 * Builds a string key from the connection snapshot that differs whenever the controls shown for a
 * category would differ; equal keys mean the same inputs. For the API category the key also
 * includes the config, the racing flag and the account profile.
 */
package club.nordalin.snooker;

final class ControlsRenderState {
    // Builds a key that changes whenever the rendered controls for the category need rebuilding.
    static String key(SyncStore.ConnectionSnapshot snapshot, String category,
            boolean racing) {
        // A missing snapshot gives a fixed key.
        if (snapshot == null) return "unavailable";
        SyncStore.Status match = snapshot.currentStatus;
        String base = match == null ? "none" : match.id + ":" +
                match.localRevision + ":" + snapshot.currentCanScore;
        // Only API controls depend on connection and account details; other tabs use the match
        // part alone.
        if (!"API".equals(category)) return base;
        SyncStore.AccountProfile profile = snapshot.accountProfile;
        return base + ":" + snapshot.config.origin + ":" +
                snapshot.config.connectionEpoch + ":" +
                snapshot.config.ready() + ":" + racing + ":" +
                (profile == null ? "" : profile.accountId + ":" +
                        profile.email + ":" + profile.signedIn);
    }
}
