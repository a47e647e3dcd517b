/*
 * Builds the ball-by-ball view of the break in progress, keeping the newest MAX_VISIBLE balls with
 * their free-ball flags and a count of older ones left out. A missing state, a state not
 * mid-break, malformed pot events, or events whose credited points don't sum to the current break
 * all give EMPTY.
 */
package club.nordalin.snooker;

final class BreakSequence {
    static final int MAX_VISIBLE = 48;
    static final BreakSequence EMPTY = new BreakSequence(new int[0], new boolean[0], 0L);
    final int[] balls;
    final boolean[] free;
    final long omitted;

    private BreakSequence(int[] balls, boolean[] free, long omitted) {
        this.balls = balls;
        this.free = free;
        this.omitted = omitted;
    }

    static BreakSequence from(MatchEngine.State state) {
        if (state == null || !state.visitHistoryAvailable
                || state.currentBreak <= 0 || state.frameComplete
                || state.matchComplete || state.visitPots == null) return EMPTY;
        long credited = 0L;
        long total = 0L;
        for (MatchEngine.PotEvent event : state.visitPots) {
            if (event == null || event.count < 1 || event.creditedPoints < 0
                    || event.ballValue < 0 || event.ballValue > 7
                    || (event.ballValue == 0 && !event.freeBall)) return EMPTY;
            credited += event.creditedPoints;
            total += event.count;
        }
        if (credited != state.currentBreak || total == 0L) return EMPTY;
        // With 50 balls potted, 48 are kept and omitted is 2.
        int visible = (int) Math.min((long) MAX_VISIBLE, total);
        int[] balls = new int[visible];
        boolean[] free = new boolean[visible];
        int remaining = visible;
        // Fill from the newest pot backwards so only the latest balls are kept.
        for (int index = state.visitPots.length - 1; index >= 0 && remaining > 0; --index) {
            MatchEngine.PotEvent event = state.visitPots[index];
            // An event with count above 1 fills that many slots, but only as many as remain.
            for (int slot = Math.min(remaining, event.count); slot-- > 0; ) {
                balls[--remaining] = event.ballValue;
                free[remaining] = event.freeBall;
            }
        }
        return new BreakSequence(balls, free, total - visible);
    }
}
