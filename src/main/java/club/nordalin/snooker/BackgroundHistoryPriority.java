package club.nordalin.snooker;

/** Decides when background history work should wait for live scoring on the same session. */
final class BackgroundHistoryPriority {
    private static final long SAMPLE_CATCHUP_MILLIS = 500L;
    /**
     * Read and written across threads without a lock. Each Sample is immutable, so a reader always
     * sees one whole sample.
     */
    private volatile Sample sample;
    private volatile SyncStore.Config completedSession;

    private static final class Sample {
        final SyncStore.Config session;
        final String matchId;
        final long revision;
        final long observedAt;
        final boolean inPlay;

        Sample(SyncStore.Config session, String matchId, long revision,
               MatchEngine.State state, long observedAt) {
            this.session = session;
            this.matchId = matchId;
            this.revision = revision;
            this.observedAt = observedAt;
            // A null state is never in play. Play also stops once any pause, completion, pending
            // decision or review flag is set.
            this.inPlay = state != null && state.frameStarted && !state.paused
                    && !state.frameComplete && !state.matchComplete
                    && !state.frameDecisionPending && !state.timerReviewRequired
                    && !state.clockRecoveryRequired;
        }
    }

    /** Remembers the session whose background work last completed. */
    void completed(SyncStore.Config session) { completedSession = session; }

    /** Records the latest scoring revision and state of a match. */
    void observe(SyncStore.Config session, String matchId, long revision,
                 MatchEngine.State state, long now) {
        sample = new Sample(session, matchId, revision, state, now);
    }

    void clearScoring() { sample = null; }

    /**
     * True while the same match is in play on this session and the local revision equals the
     * observed one or passed it within the catch-up window.
     */
    boolean defer(SyncStore.Config session, String matchId, long localRevision,
                  boolean appInForeground, long now) {
        Sample observed = sample;
        // Defers only in the foreground, after background work has completed on this session, and
        // for a sample of the same session and match.
        if (!appInForeground || !sameSession(session, completedSession) || observed == null
                || !observed.inPlay || !sameSession(session, observed.session)
                || !observed.matchId.equals(matchId)) return false;
        // With revision 10 observed at 1000, local 10 defers, and local 11 defers until 1499 but
        // not at 1500. A local revision below the observed one never defers.
        return observed.revision == localRevision
                || (localRevision > observed.revision && now >= observed.observedAt
                    && now - observed.observedAt < SAMPLE_CATCHUP_MILLIS);
    }

    private static boolean sameSession(SyncStore.Config left, SyncStore.Config right) {
        return left != null && right != null && left.connectionEpoch == right.connectionEpoch
                && left.origin.equals(right.origin) && left.accountId.equals(right.accountId)
                && left.deviceId.equals(right.deviceId) && left.token.equals(right.token);
    }
}
