/*
 * Keeps a running count of frame-ball attempts for each of two players, fed by accept after every
 * successful engine operation. observe adds one attempt for the current player when
 * FrameBallOpportunity reports live play, known scoring and a non-zero mask. The counted flag
 * allows at most one attempt per approach. A quick foul that hands the table over defers counting
 * until a later operation confirms the approach. frameBase snapshots the counts at each new frame
 * so a rerack can roll them back, and a full snapshot is filed under each new checkpoint identity
 * so UNDO restores exact values. complete becomes false after an unexplained correction, and from
 * then on counts returns null.
 */
package club.nordalin.snooker;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Counts per-player frame-ball attempts across engine operations.
 *
 * <p>A copy of the counters and flags is kept per engine checkpoint, bounded by the engine's
 * marker-replay checkpoint count, so that UNDO can restore them.
 */
final class FrameBallAttemptProjection {
    /**
     * Attempts, indexed by player 0 or 1.
     */
    private long[] attempts = new long[2];
    private long[] frameBase = new long[2];
    private boolean complete = true;
    private boolean frameBaseComplete = true;
    private boolean counted;
    /**
     * Set after a quick foul changes the player. The next confirming operation decides whether the
     * waiting approach counts.
     */
    private boolean awaitingFoulChoice;

    /**
     * Keyed by object identity, so two checkpoints with equal contents keep separate snapshots.
     */
    private final IdentityHashMap<Object, long[][]> checkpoints = new IdentityHashMap<>();
    /**
     * Checkpoint identities, oldest first. UNDO may only pop the newest.
     */
    private final ArrayDeque<Object> order = new ArrayDeque<>();

    FrameBallAttemptProjection(MatchEngine engine) {
        // A starting state that already offers a frame ball counts once here.
        observe(engine, engine.getState());
    }

    /**
     * Apply one already-successful engine operation. [beforeCheckpoint] is the engine checkpoint
     * identity before the operation; [requestedPlay] allows a pending quick-foul choice to be
     * counted as an attempt.
     */
    void accept(MatchEngine engine, MatchEngine.State before,
                Object beforeCheckpoint, String operation,
                boolean requestedPlay) {
        Object afterCheckpoint = engine.markerReplayCheckpointIdentity();
        if ("UNDO".equals(operation)) {
            long[][] previous = checkpoints.remove(beforeCheckpoint);
            // Only the newest checkpoint can be undone. Any other identity throws.
            if (previous == null || order.peekLast() != beforeCheckpoint) {
                throw new IllegalStateException("Unknown frame-ball checkpoint");
            }
            order.removeLast();
            attempts = previous[0].clone();
            frameBase = previous[1].clone();
            // The flags are stored as 0 or 1 in the third row of the snapshot.
            counted = previous[2][0] != 0;
            awaitingFoulChoice = previous[2][1] != 0;
            complete = previous[2][2] != 0;
            frameBaseComplete = previous[2][3] != 0;
            return;
        }

        if (afterCheckpoint != beforeCheckpoint) {
            if (afterCheckpoint == null) {
                throw new IllegalStateException("Missing frame-ball checkpoint");
            }
            // The snapshot holds the values from before this operation and is filed under the
            // checkpoint it produced, so UNDO of that checkpoint restores them.
            checkpoints.put(afterCheckpoint, new long[][]{
                    attempts.clone(), frameBase.clone(), {
                    counted ? 1L : 0L, awaitingFoulChoice ? 1L : 0L,
                    complete ? 1L : 0L, frameBaseComplete ? 1L : 0L}});
            order.addLast(afterCheckpoint);
            // Keeps no more snapshots than the engine keeps checkpoints. For example, a limit of 3
            // with 4 entries drops the oldest.
            while (order.size() > engine.markerReplayCheckpointCount()) {
                checkpoints.remove(order.removeFirst());
            }
        }

        MatchEngine.State after = engine.getState();
        if (awaitingFoulChoice && confirmsCurrentApproach(operation)) {
            awaitingFoulChoice = false;
            // The deferred attempt is charged to the player and opportunity from before the
            // operation, and only if the caller requested a play.
            if (complete && !counted && requestedPlay
                    && FrameBallOpportunity.scoringKnown(before)
                    && FrameBallOpportunity.mask(before) != 0) {
                attempts[before.currentPlayer]++;
                counted = true;
            }
        }

        boolean reracked = ("RERACK".equals(operation) || "RERACK_V2".equals(operation))
                && before.phase != MatchEngine.Phase.RESPOTTED_BLACK;
        if (after.frameNumber != before.frameNumber) {
            frameBase = attempts.clone();
            counted = false;
            awaitingFoulChoice = false;
            frameBaseComplete = complete;
        } else if (reracked) {
            attempts = frameBase.clone();
            counted = false;
            awaitingFoulChoice = false;
            complete = frameBaseComplete;
        } else if (before.currentPlayer != after.currentPlayer
                || !Arrays.equals(before.visits, after.visits)
                || "FOUL_REPLACE".equals(operation)
                || "FOUL_NO_STROKE".equals(operation)
                || "FOUL".equals(operation) || "FOUL_V2".equals(operation)
                || "CORRECT".equals(operation)) {
            counted = false;
            awaitingFoulChoice = false;
        }

        if (("QUICK_FOUL".equals(operation) || "QUICK_FOUL_V2".equals(operation))
                && before.currentPlayer != after.currentPlayer) {
            awaitingFoulChoice = true;
            counted = false;
        } else if (awaitingFoulChoice && startsApproach(operation)) {
            awaitingFoulChoice = false;
        }

        if (after.correctionCount != before.correctionCount) {
            // An unexplained correction marks the counts incomplete. Only UNDO or a rerack can
            // restore complete from a saved value.
            if (!JournalBallProjection.knownRedAdjustment(before, after, operation)) {
                complete = false;
            }
        }

        // Observing last means an opportunity created by this operation is counted at once.
        observe(engine, after);
    }

    /** Projection counts only when every counted action had a fully known amount. */
    long[] counts(MatchEngine.State state) {
        return complete && FrameBallOpportunity.scoringKnown(state) ? attempts.clone() : null;
    }

    private void observe(MatchEngine engine, MatchEngine.State state) {
        if (complete && !counted && !awaitingFoulChoice
                && FrameBallOpportunity.scoringKnown(state)
                && FrameBallOpportunity.active(engine, state)
                && FrameBallOpportunity.mask(state) != 0) {
            attempts[state.currentPlayer]++;
            counted = true;
        }
    }

    private static boolean startsApproach(String operation) {
        return "PLAY".equals(operation) || "FRAME_START".equals(operation)
                || "SHOT_START".equals(operation) || "END_VISIT".equals(operation)
                || "SELECT_PLAYER".equals(operation) || "SELECT_PLAYER_V2".equals(operation)
                || "POT".equals(operation) || "POT_REDS".equals(operation)
                || "FREE_BALL".equals(operation)
                || "FREE_BALL_POT".equals(operation)
                || "QUICK_FREE_BALL".equals(operation);
    }

    private static boolean confirmsCurrentApproach(String operation) {
        // && binds tighter than ||, so this is (starts an approach and is not a player selection)
        // or any foul operation.
        return startsApproach(operation) && !"SELECT_PLAYER".equals(operation)
                && !"SELECT_PLAYER_V2".equals(operation)
                || "FOUL".equals(operation) || "FOUL_V2".equals(operation)
                || "FOUL_REPLACE".equals(operation)
                || "QUICK_FOUL".equals(operation) || "QUICK_FOUL_V2".equals(operation)
                || "TIMED_QUICK_FOUL".equals(operation)
                || "TIMED_QUICK_FOUL_V2".equals(operation);
    }
}
