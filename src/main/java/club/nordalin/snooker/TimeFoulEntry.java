/*
 * Snapshots the match, revision, frame, attempt, player and minimum points when a timed frame's
 * shot clock has reached zero, and later checks a time-foul entry against that snapshot. matches()
 * re-captures from the current engine, so any change to those values or to the clock state
 * invalidates the entry.
 */
package club.nordalin.snooker;

/**
 * A short-lived authority to accept one time-foul score, captured while the
 * shot clock has run out in a live timed frame.
 */
public final class TimeFoulEntry {
    public final String matchId;
    public final long revision;
    public final int frame;
    public final int attempt;
    public final int player;
    public final int minimum;

    private TimeFoulEntry(String matchId, long revision, MatchEngine.State state,
                          int minimum) {
        this.matchId = matchId;
        this.revision = revision;
        frame = state.frameNumber;
        attempt = state.frameAttempt;
        player = state.currentPlayer;
        this.minimum = minimum;
    }

    public static TimeFoulEntry capture(String matchId, long revision,
                                        MatchEngine engine) {
        // Returns null unless the frame is live and idle with the shot clock exactly at zero; if
        // the frame clock is also at zero, it captures only when the shot timeout comes first.
        if (matchId == null || engine == null || !engine.isTimed()) return null;
        MatchEngine.State state = engine.getState();
        if (!state.frameStarted || state.paused || state.timerReviewRequired
                || state.clockRecoveryRequired || state.frameComplete
                || state.matchComplete || !state.shotClockRunning || state.shotInProgress
                || state.phase == MatchEngine.Phase.BLUE_PENDING
                || state.phase == MatchEngine.Phase.BLUE_SHOOTOUT
                || state.phase == MatchEngine.Phase.RESPOT_PENDING
                || engine.shotTimeRemainingMillis() != 0
                || (engine.frameTimeRemainingMillis() == 0
                && !engine.shotTimeoutPrecedesFrame())) return null;
        return new TimeFoulEntry(matchId, revision, state, engine.minimumTimeFoulPoints());
    }

    /**
     * Accepts values from the minimum up to 7 inclusive; with a minimum of 4, values 4 to 7 pass.
     */
    public boolean accepts(int points) {
        return points >= minimum && points <= 7;
    }

    /**
     * A null other compares unequal, so a failed re-capture rejects the entry.
     */
    public boolean same(TimeFoulEntry other) {
        return other != null && matchId.equals(other.matchId) && revision == other.revision
                && frame == other.frame && attempt == other.attempt
                && player == other.player && minimum == other.minimum;
    }

    public boolean matches(String currentMatchId, long currentRevision,
                           MatchEngine currentEngine) {
        return same(capture(currentMatchId, currentRevision, currentEngine));
    }
}
