/*
 * Works out, from one engine state alone, which next balls give the current player a frame-ball
 * chance. It also says whether the state is live play and whether its statistics count as known
 * scoring.
 */
package club.nordalin.snooker;

/**
 * Pure definition of a player's snooker frame-ball opportunity for a single engine state.
 */
public final class FrameBallOpportunity {
    private FrameBallOpportunity() {}

    /**
     * Bit (ball - 1) is set for each ball value the current player may pot next that would leave
     * the frame winnable by the remaining regular points.
     */
    public static int mask(MatchEngine.State state) {
        // Invalid or out-of-range fields give 0 instead of throwing.
        if (state == null || state.currentPlayer < 0 || state.currentPlayer > 1
                || state.scores == null || state.scores.length != 2
                || state.scores[0] < 0 || state.scores[1] < 0
                || state.redsRemaining < 0 || state.redsRemaining > 15) return 0;
        // The current player's score minus the opponent's, so a lead is positive.
        long deficit = (long) state.scores[state.currentPlayer] - state.scores[1 - state.currentPlayer];
        long maxRegularRemainder;
        int first;
        int last;
        int forcedNextColor;
        if (state.phase == MatchEngine.Phase.REDS) {
            if (state.redsRemaining == 0) return 0;
            // 27 is the sum of the colours 2 to 7, and each red left can be worth 8 (red plus
            // black).
            maxRegularRemainder = 27L + 8L * state.redsRemaining;
            first = 1;
            last = 1;
            forcedNextColor = 8;
        } else if (state.phase == MatchEngine.Phase.COLOR_AFTER_RED) {
            maxRegularRemainder = 27L + 8L * state.redsRemaining;
            first = 2;
            last = 7;
            forcedNextColor = 0;
        } else if (state.phase == MatchEngine.Phase.COLORS) {
            if (state.nextColor < 2 || state.nextColor > 7) return 0;
            long possible = 0;
            // For example, nextColor 5 gives 5 + 6 + 7 = 18.
            for (int ball = state.nextColor; ball <= 7; ball++) possible += ball;
            maxRegularRemainder = possible;
            first = state.nextColor;
            last = state.nextColor;
            forcedNextColor = state.nextColor;
        } else {
            return 0;
        }
        if (deficit > maxRegularRemainder) return 0;
        int result = 0;
        for (int ball = first; ball <= last; ball++) {
            // A ball qualifies if, after it, the lead is more than what remains less the forced
            // next colour. For example, REDS with 1 red and a score of 40 to 10 gives deficit 30
            // and remainder 35, and 30 + 1 > 35 - 8, so the mask is 1.
            if (deficit + ball > maxRegularRemainder - forcedNextColor) result |= 1 << (ball - 1);
        }
        return result;
    }

    public static boolean active(MatchEngine engine, MatchEngine.State state) {
        // Every blocking flag must be clear, and modes other than SNOOKER also need frame time
        // left.
        return !state.frameComplete && !state.matchComplete && !state.paused
                && !state.frameDecisionPending && !state.timerReviewRequired
                && !state.clockRecoveryRequired
                && !state.frameTimeExpired
                && (state.rulesVersion < 3 || state.frameStarted)
                && (state.mode == MatchEngine.Mode.SNOOKER
                || engine.frameTimeRemainingMillis() > 0L);
    }

    public static boolean scoringKnown(MatchEngine.State state) {
        // Statistics coverage version 1 reads scoringStatisticsAvailable, and any other version
        // reads statisticsAvailable.
        return state.statisticsCoverageVersion == 1
                ? state.scoringStatisticsAvailable : state.statisticsAvailable;
    }
}
