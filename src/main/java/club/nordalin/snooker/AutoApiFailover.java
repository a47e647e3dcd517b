/*
 * Controls automatic fallback to the other API server for one account session. failed() counts
 * consecutive failures per session, and begin() grants one running lease once two are counted.
 * finish() ends that lease and either resets or sets a growing delay that retryInMillis reports.
 * All instance state is read and written under this object's lock. The static checks run under the
 * SyncStore lock and confirm this device still controls the selected match before and during a
 * switch.
 */
package club.nordalin.snooker;

import java.io.IOException;

/** Synchronised state for automatic fallback to the other API server. */
final class AutoApiFailover {
    /**
     * nextAt is the earliest time begin() may start another round; 0 means no wait.
     */
    private long nextAt;
    private boolean running;
    /**
     * failedRounds counts unpromoted rounds, capped at 3, and sets the backoff length.
     */
    private int failedRounds;
    private int consecutiveFailures;
    /**
     * failureSession is the session whose failures are being counted. session is the one that owns
     * the lease and backoff, and the two may differ.
     */
    private SyncStore.Config failureSession;
    private SyncStore.Config session;

    /**
     * Compares configs by value over five fields, so a fresh Config object for the same session
     * matches. A null on either side never matches.
     */
    private static boolean same(SyncStore.Config a, SyncStore.Config b) {
        return a != null && b != null
                && a.origin.equals(b.origin) && a.token.equals(b.token)
                && a.deviceId.equals(b.deviceId) && a.accountId.equals(b.accountId)
                && a.connectionEpoch == b.connectionEpoch;
    }

    /** Record one failure against the exact server and account session. */
    synchronized void failed(SyncStore.Config config) {
        // Failures are counted only for ready account sessions.
        if (config == null || !config.accountSession || !config.ready()) return;
        // A different session restarts the count, so failures on one server or account never add
        // up with another's.
        if (!same(failureSession, config)) {
            failureSession = config;
            consecutiveFailures = 0;
        }
        // The count is capped at 2, exactly the threshold begin() requires.
        consecutiveFailures = Math.min(2, consecutiveFailures + 1);
    }

    /** One genuine response clears current-server evidence without affecting another account. */
    synchronized void reachable(SyncStore.Config config) {
        if (same(failureSession, config)) {
            consecutiveFailures = 0;
            failureSession = null;
        }
        // Backoff is reset only while no round is running, so an in-flight round's finish() still
        // sets its own delay.
        if (same(session, config) && !running) {
            failedRounds = 0;
            nextAt = 0L;
        }
    }

    /** Starts one fallback lease only after two consecutive current-server failures. */
    synchronized boolean begin(SyncStore.Config config,
                               long now,
                               boolean alive,
                               boolean otherConfigured) {
        // Refuses when the caller is gone, no other server is configured, a lease is already held,
        // or this session has fewer than two counted failures.
        if (!alive || !otherConfigured || config == null || !config.accountSession || !config.ready()
                || running || !same(failureSession, config) || consecutiveFailures < 2) {
            return false;
        }
        // Moving to a new session drops the old session's backoff.
        if (!same(session, config)) {
            session = config;
            failedRounds = 0;
            nextAt = 0L;
        }
        // Still inside the backoff window: no lease yet.
        if (now < nextAt) return false;
        running = true;
        return true;
    }

    /** Releases one round and schedules the next fallback with a delay of at most fifteen seconds. */
    synchronized void finish(SyncStore.Config config, long now, boolean promoted) {
        // A finish for another session is ignored and leaves the current lease held.
        if (!same(session, config)) return;
        running = false;
        if (promoted) {
            failedRounds = 0;
            nextAt = 0L;
            if (same(failureSession, config)) {
                failureSession = null;
                consecutiveFailures = 0;
            }
            return;
        }
        // Delay grows by 5 s per failed round: 5 s, then 10 s, then 15 s for the third and every
        // later round.
        failedRounds = Math.min(3, failedRounds + 1);
        nextAt = now + failedRounds * 5_000L;
    }

    /** Remaining retry delay for this session; zero when no delay is pending. */
    synchronized long retryInMillis(SyncStore.Config config, long now) {
        // Another session has no pending delay here.
        if (!same(session, config)) return 0L;
        return Math.max(0L, nextAt - now);
    }

    synchronized boolean running() { return running; }

    /** Proves a local controller is the selected, fresh, conflict-free live match for the account. */
    static void requireLocalOwner(SyncStore store,
                                  SyncStore.Config config,
                                  SyncStore.Config target,
                                  String matchId) throws IOException {
        // Holding the store lock keeps every check reading one consistent snapshot of the store.
        synchronized (store) {
            if (!store.mayContinueOnOrigin(config, target) || !matchId.equals(store.currentId())) {
                throw new IOException("The account or selected match changed. Saved actions are kept.");
            }
            SyncStore.Session session = store.current();
            if (session == null || session.externalArchive != null || !store.canScore(matchId)
                    || session.historyReadOnly || !session.error.isEmpty()) {
                throw new IOException("Automatic API switching needs local match control. Choose Continue to review this match.");
            }
            // With a known controller, the controller device must be this config's device. With no
            // known controller, a match imported from another origin is refused.
            if (session.controllerKnown) {
                if (!config.deviceId.equals(session.controllerDeviceId)) {
                    throw new IOException("Another device controls this match. Choose Continue to review it.");
                }
            } else if (session.importedOrigin != null && !session.importedOrigin.isEmpty()) {
                throw new IOException("Imported match control needs review before automatic API switching.");
            }
        }
    }

    /** Rechecks controller ownership on the switch target before a resumed switch. */
    static void requireTargetController(SyncStore store,
                                        SyncStore.Config config,
                                        SyncStore.Config target,
                                        String matchId,
                                        String accountId,
                                        String raw,
                                        long version,
                                        boolean historical) throws IOException {
        synchronized (store) {
            requireLocalOwner(store, config, target, matchId);
            SyncStore.Session session = store.current();
            // An unknown controller counts as generation 0.
            long knownVersion = session.controllerKnown ? session.controllerGeneration : 0L;
            // The account id must be 1 to 64 letters, digits, underscores or hyphens.
            if (version < 0L || accountId == null
                    || !accountId.matches("[A-Za-z0-9_-]{1,64}")) {
                throw new IOException("The API controller identity could not be verified.");
            }
            // Historical records must name the target's device and be no older than the known
            // generation. Live records must read accountId:deviceId, for example "a1:d9", at
            // exactly the known generation.
            if (target.deviceId.equals(raw) && historical && version >= knownVersion) return;
            if (!historical && (accountId + ":" + config.deviceId).equals(raw)
                    && version == knownVersion) return;
            throw new IOException("Another device or a newer session controls this match. "
                    + "Automatic switching is paused; choose Continue to review it.");
        }
    }
}
