/*
 * Keeps the latest remote board and extrapolates its frame and shot clocks from the time elapsed
 * since that board was sampled, capping the elapsed time at 4 seconds. When a new board arrives
 * soon after the last one, with the same non-empty context and matching match state, the gap
 * between the old extrapolated value and the new board value becomes an offset. That offset is
 * only kept if it is within 500 ms, and it fades out over the next second so the displayed clock
 * does not jump. Until update has supplied a timed board, frame and shot return -1.
 */
package club.nordalin.snooker;

/** Smooths phone-side clock readings between remote board updates. */
final class PhoneRemoteClock {
    private PhoneRemoteBoard board;
    private long sampledAt;
    private boolean live;
    private String context = "";
    private double frameOffset;
    private double shotOffset;
    private long frozenAge;

    void update(PhoneRemoteBoard next, long phoneNow, boolean currentGeneration) {
        update(next, phoneNow, currentGeneration, "");
    }

    void update(PhoneRemoteBoard next, long phoneNow, boolean currentGeneration, String clockContext) {
        String safeContext = clockContext == null ? "" : clockContext;
        if (board != next) {
            // A boundary only counts as seamless when the previous sample is still live, at most 4
            // s old, shares a non-empty context and compatible() finds the scoring state
            // unchanged.
            boolean sameBoundary = currentGeneration && live && phoneNow - sampledAt <= 4_000L
                    && !safeContext.isEmpty() && context.equals(safeContext)
                    && compatible(board, next);
            // The offsets must be computed before board is replaced, because frame() and shot()
            // still extrapolate from the old board here.
            double nextFrameOffset = sameBoundary && next.details.frameClockRunning
                    ? offset(frame(phoneNow), next.remainingMillis) : 0.0d;
            double nextShotOffset = sameBoundary && next.details.shotClockRunning
                    ? offset(shot(phoneNow), next.details.shotRemainingMillis) : 0.0d;
            board = next;
            sampledAt = phoneNow;
            frameOffset = nextFrameOffset;
            shotOffset = nextShotOffset;
            frozenAge = 0L;
        } else if (live && !currentGeneration) {
            frozenAge = age(phoneNow);
        }
        // A context change drops any offset, even when the board object itself is unchanged.
        if (!context.equals(safeContext)) {
            frameOffset = 0.0d;
            shotOffset = 0.0d;
        }
        context = safeContext;
        live = currentGeneration;
    }

    long age(long phoneNow) {
        // For example, a sample taken 6 s ago yields 4000, and a phone clock that moved backwards
        // yields 0.
        return live ? Math.min(4_000L, Math.max(0L, phoneNow - sampledAt)) : frozenAge;
    }

    private boolean timed() {
        return board != null && ("SHOOT_OUT".equals(board.mode) || "SNOOKER_900".equals(board.mode));
    }

    long frame(long phoneNow) {
        return !timed() ? -1L : value(board.frameRemaining(age(phoneNow)), frameOffset, age(phoneNow));
    }

    long shot(long phoneNow) {
        return !timed() ? -1L : value(board.shotRemaining(age(phoneNow)), shotOffset, age(phoneNow));
    }

    private static double offset(long local, long boundary) {
        long difference = local - boundary;
        // For example, local 30200 and boundary 30000 give an offset of 200; a difference of 700,
        // or a stopped reading of -1 or 0, gives 0.
        return local < 0 || boundary <= 0 || Math.abs(difference) > 500L ? 0.0d : difference;
    }

    private static long value(long extrapolated, double offset, long age) {
        // Zero or negative values, meaning expired or untimed, are returned without the offset.
        if (extrapolated <= 0L) return extrapolated;
        // For example, offset 200 at age 250 has scale 0.75, which adds 150; from age 1000 onward
        // the scale is 0.
        double scale = Math.max(0.0d, 1.0d - age / 1_000.0d);
        return Math.max(0L, Math.round(extrapolated + offset * scale));
    }

    private static boolean compatible(PhoneRemoteBoard first, PhoneRemoteBoard second) {
        if (first == null || second == null) return false;
        return first.p1.equals(second.p1)
                && first.p2.equals(second.p2)
                && first.mode.equals(second.mode)
                && first.status.equals(second.status)
                && first.points1 == second.points1 && first.points2 == second.points2
                && first.frames1 == second.frames1 && first.frames2 == second.frames2
                && first.activePlayer == second.activePlayer
                && first.details.decisionKind.equals(second.details.decisionKind)
                && first.details.shotState.equals(second.details.shotState)
                && first.details.frameClockRunning == second.details.frameClockRunning
                && first.details.shotClockRunning == second.details.shotClockRunning;
    }
}
