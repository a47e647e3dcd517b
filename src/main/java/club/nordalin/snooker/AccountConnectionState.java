/*
 * Tracks one account verification check per server origin. Each check is tied to the session that
 * started it and to a generation number, so results from superseded checks or sessions are
 * dropped. begin throttles automatic checks with a retry time, beginManual always starts a new
 * one, and finish records the outcome and the next retry time. Static helpers merge a peer state
 * with this account state into one connection state. They then turn it into a label, a profile
 * status, a warning and the busy flag used by the connection glyph.
 */
package club.nordalin.snooker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AccountConnectionState {
    /**
     * After a success the next automatic check is due 60 s later; after a failure, 15 s later.
     */
    static final long VERIFIED_MS = 60_000L;
    static final long RETRY_MS = 15_000L;

    private static final class Check {
        final SyncStore.Config session;
        final long generation;
        long retryAt;
        /**
         * A brand-new check starts as CHECKING and pending until finish records a result.
         */
        String state = "CHECKING";
        String error = "";
        boolean pending = true;

        Check(SyncStore.Config session, long generation) {
            this.session = session;
            this.generation = generation;
        }
    }

    private final Map<String, Check> checks = new HashMap<>();
    private long nextGeneration;

    private static boolean same(SyncStore.Config left, SyncStore.Config right) {
        // Two sessions match only when origin, token, account id and device id are all equal; null
        // never matches.
        return left != null && right != null
                && left.origin.equals(right.origin)
                && left.token.equals(right.token)
                && left.accountId.equals(right.accountId)
                && left.deviceId.equals(right.deviceId);
    }

    private Check current(SyncStore.Config config) {
        // A stored check counts only for the same session, so a sign-in change hides the old
        // state.
        Check check = config == null ? null : checks.get(config.origin);
        return check == null || !same(check.session, config) ? null : check;
    }

    synchronized boolean begin(SyncStore.Config config, long now, boolean force) {
        if (config == null || !config.accountSession || !config.ready()) return false;
        Check existing = current(config);
        // begin refuses while a check is pending, or before retryAt unless forced; force does not
        // override a pending check.
        if (existing != null && (existing.pending || (!force && now < existing.retryAt))) {
            return false;
        }
        // Each new check gets a higher generation. The previous state and error are carried over,
        // so the UI keeps the last result while re-checking.
        Check check = new Check(config, ++nextGeneration);
        if (existing != null) {
            check.state = existing.state;
            check.error = existing.error;
        }
        checks.put(config.origin, check);
        return true;
    }

    synchronized long generation(SyncStore.Config config) {
        Check check = current(config);
        return check == null ? 0L : check.generation;
    }

    synchronized long beginManual(SyncStore.Config config) {
        // Returns 0 when ineligible. Generations start at 1, so 0 never matches a real check.
        if (config == null || !config.accountSession || !config.ready()) return 0L;
        Check existing = current(config);
        // Unlike begin, this replaces even a pending check. The old check's finish then fails the
        // generation compare.
        Check check = new Check(config, ++nextGeneration);
        if (existing != null) {
            check.state = existing.state;
            check.error = existing.error;
        }
        checks.put(config.origin, check);
        return check.generation;
    }

    synchronized boolean finish(SyncStore.Config config, SyncStore.Config active,
                                long now, String error) {
        // Finishes whichever check is current for the session, using that check's generation.
        return finish(config, active, generation(config), now, error);
    }

    synchronized boolean finish(SyncStore.Config config, SyncStore.Config active,
                                long generation, long now, String error) {
        Check check = current(config);
        // Stale results are ignored: an unknown or replaced check, a session that no longer
        // matches active, or a check already finished.
        if (check == null || check.generation != generation || !same(config, active)
                || !check.pending) return false;
        check.pending = false;
        check.error = error == null ? "" : error;
        // Example: finishing at now=1000 with error "timed out" and a ready session gives OFFLINE
        // with retryAt 16000. A null error gives VERIFIED with retryAt 61000.
        check.state = !active.ready() ? "SIGNED_OUT" : error == null ? "VERIFIED" : "OFFLINE";
        check.retryAt = now + (error == null ? VERIFIED_MS : RETRY_MS);
        return true;
    }

    synchronized String state(SyncStore.Config config) {
        if (config == null || !config.accountSession || !config.ready()) return "SIGNED_OUT";
        Check check = current(config);
        // An empty string means no check has run yet for this exact session.
        return check == null ? "" : check.state;
    }

    synchronized String error(SyncStore.Config config) {
        Check check = current(config);
        return check == null ? "" : check.error;
    }

    synchronized void clear() {
        checks.clear();
    }

    static String connectionState(String peerState, String accountState) {
        // A non-empty account state always wins. Otherwise peer VERIFIED becomes SYNCED,
        // SIGNED_OUT and OFFLINE pass through, and anything else, null included, becomes
        // CONNECTING.
        if (accountState != null && !accountState.isEmpty()) return accountState;
        if ("VERIFIED".equals(peerState)) return "SYNCED";
        if ("SIGNED_OUT".equals(peerState) || "OFFLINE".equals(peerState)) return peerState;
        return "CONNECTING";
    }

    static String profileStatus(String peerState, String accountState,
                                boolean localSyncPending) {
        String state = connectionState(peerState, accountState);
        if ("SYNCED".equals(state)) return localSyncPending ? "SYNCING…" : "ONLINE";
        return ApiStatusPresentation.state(state);
    }

    static String profileWarning(String peerState, String accountError) {
        // A warning appears only when the peer is OFFLINE and an error exists. "timed out" is
        // matched without regard to case.
        if (!"OFFLINE".equals(peerState) || accountError == null || accountError.isEmpty()) {
            return "";
        }
        return accountError.toLowerCase(Locale.ROOT).contains("timed out")
                ? "Profile update timed out. Saved details shown."
                : "Profile update failed. Saved details shown.";
    }

    static String label(String peerState, String accountState, boolean localSyncPending) {
        String state = connectionState(peerState, accountState);
        // Restriction states are tested before localSyncPending, so a pending local sync never
        // hides a blocked or restricted state. States not listed fall through to the
        // cached-offline label.
        if ("SIGNED_OUT".equals(state)) return "SIGN IN";
        if ("ACCOUNT_BLOCKED".equals(state)) return "ACCOUNT BLOCKED";
        if ("UPDATE_REQUIRED".equals(state)) return "UPDATE REQUIRED";
        if ("RESTRICTED".equals(state)) return "RESTRICTED";
        if ("API_OFF".equals(state)) return "API OFF";
        if ("OFFLINE".equals(state)) return "OFFLINE · CACHED";
        if ("REVIEW_REQUIRED".equals(state)) return "NEEDS ATTENTION";
        if (localSyncPending) return "SYNCING";
        if ("SYNCED".equals(state)) return "SYNCED";
        if ("PENDING".equals(state)) return "SYNCING";
        if ("CONNECTING".equals(state) || "CHECKING".equals(state)) return "CONNECTING";
        return "OFFLINE · CACHED";
    }

    static boolean busy(boolean signedIn, String peerState, String accountState,
                        boolean localSyncPending) {
        String state = connectionState(peerState, accountState);
        // Example: SYNCED with localSyncPending true is busy, while OFFLINE or any restriction
        // state is never busy.
        return signedIn && !"OFFLINE".equals(state) && !"SIGNED_OUT".equals(state)
                && !"ACCOUNT_BLOCKED".equals(state)
                && !"UPDATE_REQUIRED".equals(state)
                && !"RESTRICTED".equals(state)
                && !"REVIEW_REQUIRED".equals(state)
                && (localSyncPending || "PENDING".equals(state)
                || "CHECKING".equals(state) || "CONNECTING".equals(state));
    }
}
