/*
 * accept must be called after every engine event, with the state and checkpoint identity taken
 * just before that event. Each new engine checkpoint stores a snapshot of the counters, and UNDO
 * pops the newest one back. A frame change or a re-rack moves the per-frame base, and corrections
 * mark the counts unreliable. counts hands out a copy only while the tally is known to be
 * complete.
 */
package club.nordalin.snooker;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

/**
 * Counts frames won on a re-spotted black. Each engine checkpoint keeps a copy
 * of the counts so an UNDO restores them, and the counts are withheld once
 * they may be incomplete.
 */
final class RespottedBlackProjection {
    private long[] wins = new long[]{0L, 0L};
    /**
     * Wins as they stood when the current frame began, restored by a re-rack.
     */
    private long[] frameBase = new long[]{0L, 0L};
    private boolean complete = true;
    private boolean frameBaseComplete = true;
    /**
     * Matched by reference, not equals, because the engine's checkpoint objects are the keys.
     * order mirrors the engine's checkpoint stack.
     */
    private final IdentityHashMap<Object, long[][]> checkpoints = new IdentityHashMap<>();
    private final ArrayDeque<Object> order = new ArrayDeque<>();

    void accept(MatchEngine engine, MatchEngine.State before, Object beforeCheckpoint, String type) {
        Object afterCheckpoint = engine.markerReplayCheckpointIdentity();
        if ("UNDO".equals(type)) {
            long[][] previous = checkpoints.remove(beforeCheckpoint);
            // UNDO must pop exactly the newest snapshot. Anything else means this tally is out of
            // step with the engine, and it throws.
            if (previous == null || order.peekLast() != beforeCheckpoint)
                throw new IllegalStateException("Unknown re-spotted-black checkpoint");
            order.removeLast();
            wins = previous[0].clone();
            frameBase = previous[1].clone();
            // The two flags are stored as 1 or 0 in the third row of the snapshot.
            complete = previous[2][0] != 0L;
            frameBaseComplete = previous[2][1] != 0L;
            return;
        }
        if (afterCheckpoint != beforeCheckpoint) {
            if (afterCheckpoint == null) throw new IllegalStateException("Missing re-spotted-black checkpoint");
            checkpoints.put(afterCheckpoint, new long[][]{wins.clone(), frameBase.clone(),
                    {complete ? 1L : 0L, frameBaseComplete ? 1L : 0L}});
            // The oldest snapshots are dropped once there are more than the engine's checkpoint
            // count, which keeps both collections the same size.
            order.addLast(afterCheckpoint);
            while (order.size() > engine.markerReplayCheckpointCount()) checkpoints.remove(order.removeFirst());
        }
        MatchEngine.State after = engine.getState();
        // A new frame starts a new base. A re-rack that did not start in the re-spotted-black
        // phase rolls wins back to that base.
        if (after.frameNumber != before.frameNumber) {
            frameBase = wins.clone();
            frameBaseComplete = complete;
        } else if (("RERACK".equals(type)
                || "RERACK_V2".equals(type))
                && before.phase != MatchEngine.Phase.RESPOTTED_BLACK) {
            wins = frameBase.clone();
            complete = frameBaseComplete;
        }
        // After a correction the tally is unreliable. Only an UNDO snapshot or a re-rack base
        // restores the earlier flag.
        if (after.correctionCount != before.correctionCount) complete = false;

        // A frame that ends from a re-spotted black credits its winner.
        if (complete && after.mode == MatchEngine.Mode.SNOOKER
                && !before.frameComplete && after.frameComplete
                && after.frameNumber == before.frameNumber
                && respotted(before.phase)) {
            // Exactly one new completed frame is expected. Any other change leaves the winner
            // uncertain, so the tally is withheld.
            if (before.completedFrames == null || after.completedFrames == null
                    || after.completedFrames.length != before.completedFrames.length + 1) {
                complete = false;
                return;
            }
            MatchEngine.CompletedFrame frame =
                    after.completedFrames[after.completedFrames.length - 1];
            if (frame.number != after.frameNumber || frame.winner < 0 || frame.winner > 1) {
                complete = false;
                return;
            }
            // Example: wins {2, 1} and winner 1 give {2, 2}.
            wins[frame.winner]++;
        }
    }

    private static boolean respotted(MatchEngine.Phase phase) {
        return phase == MatchEngine.Phase.RESPOT_PENDING || phase == MatchEngine.Phase.RESPOTTED_BLACK;
    }

    /**
     * Returns null unless the tally is complete, the mode is snooker and MatchStatistics reports
     * scoring as known. Callers get a copy they may change.
     */
    long[] counts(MatchEngine.State state) {
        return complete && state.mode == MatchEngine.Mode.SNOOKER && MatchStatistics.scoringKnown(state)
                ? wins.clone() : null;
    }
}
