/*
 * Derives per-seat counts of free balls and of certain fouls from match journal entries. Entries
 * are fed to accept one at a time, each with the engine state from before it. Counters are
 * snapshotted under the engine's replay checkpoint identities so that an UNDO entry can roll them
 * back. Per-frame base copies let a rerack return the counts to where they stood when the frame
 * began. A correction other than a single-red adjustment stops counting, and from then on both
 * getters return null.
 */
package club.nordalin.snooker;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;

final class JournalBallProjection {
    /**
     * Indexed by seat 0 or 1; the two base arrays hold the totals as they stood when the current
     * frame began.
     */
    private long[] free = new long[2];
    private long[] fouls = new long[2];
    private long[] freeBase = new long[2];
    private long[] foulBase = new long[2];
    private boolean complete = true;
    private boolean baseComplete = true;
    /**
     * Seat whose foul on the final black still waits on the frame's outcome; -1 when there is
     * none.
     */
    private int pendingFinalBlackOffender = -1;
    /**
     * Each snapshot packs free, fouls, freeBase and foulBase, then a row holding complete,
     * baseComplete and the pending seat. order keeps insertion order, so the oldest snapshots are
     * evicted first and only the newest can be undone.
     */
    private final IdentityHashMap<Object, long[][]> checkpoints = new IdentityHashMap<>();
    private final ArrayDeque<Object> order = new ArrayDeque<>();

    void accept(MatchEngine engine, MatchEngine.State previous, Object marker, String type,
            boolean redundant) {
        Object checkpoint = engine.markerReplayCheckpointIdentity();
        if ("UNDO".equals(type)) {
            long[][] restored = checkpoints.remove(marker);
            // UNDO must name the newest stored checkpoint; an older or already evicted one throws.
            if (restored == null || order.peekLast() != marker) {
                throw new IllegalStateException("Unknown ball-fact checkpoint");
            }
            order.removeLast();
            free = restored[0].clone();
            fouls = restored[1].clone();
            freeBase = restored[2].clone();
            foulBase = restored[3].clone();
            complete = restored[4][0] != 0;
            baseComplete = restored[4][1] != 0;
            pendingFinalBlackOffender = (int) restored[4][2];
            return;
        }
        // When the engine's checkpoint is the marker itself, no snapshot is taken; otherwise the
        // counters from before this entry are stored and the map is trimmed to the engine's
        // checkpoint count.
        if (checkpoint != marker) {
            if (checkpoint == null) throw new IllegalStateException("Missing ball-fact checkpoint");
            checkpoints.put(checkpoint, new long[][] {
                    free.clone(), fouls.clone(), freeBase.clone(), foulBase.clone(),
                    new long[] {complete ? 1 : 0, baseComplete ? 1 : 0,
                            pendingFinalBlackOffender}
            });
            order.addLast(checkpoint);
            while (order.size() > engine.markerReplayCheckpointCount()) {
                checkpoints.remove(order.removeFirst());
            }
        }
        MatchEngine.State current = engine.getState();
        // A new frame promotes the running totals to the frame base, while a rerack outside the
        // respotted black drops everything this frame added.
        if (current.frameNumber != previous.frameNumber) {
            freeBase = free.clone();
            foulBase = fouls.clone();
            baseComplete = complete;
            pendingFinalBlackOffender = -1;
        } else if (("RERACK".equals(type) || "RERACK_V2".equals(type))
                && previous.phase != MatchEngine.Phase.RESPOTTED_BLACK) {
            free = freeBase.clone();
            fouls = foulBase.clone();
            complete = baseComplete;
            pendingFinalBlackOffender = -1;
        }
        // Once cleared, complete only becomes true again through an UNDO, or through a rerack
        // whose frame base was complete.
        if (current.correctionCount != previous.correctionCount
                && !knownRedAdjustment(previous, current, type)) complete = false;
        if (!complete) return;
        if ("FREE_BALL".equals(type) || "FREE_BALL_POT".equals(type)
                || "QUICK_FREE_BALL".equals(type)) free[previous.currentPlayer]++;
        if (pendingFinalBlackOffender >= 0) {
            if (current.frameComplete && current.frameWinner == 1 - pendingFinalBlackOffender)
                fouls[pendingFinalBlackOffender]++;
            if (!current.frameDecisionPending || current.frameComplete)
                pendingFinalBlackOffender = -1;
        }
        // Fouls are counted only from redundant entries within one frame, by comparing each seat's
        // foul count before and after.
        if (!redundant || current.frameNumber != previous.frameNumber) return;
        for (int seat = 0; seat < 2; seat++) {
            if (current.foulCount[seat] <= previous.foulCount[seat]) continue;
            // A foul counts when, in regular play, it turns the seat's margin from zero or more to
            // negative. Example: REDS with 2 reds left has 43 available, so going from 40 behind
            // to 45 behind moves the margin from 3 to -2.
            boolean hangingFree = regular(previous) && regular(current)
                    && margin(previous, seat) >= 0 && margin(current, seat) < 0;
            boolean finalBlack = previous.phase == MatchEngine.Phase.RESPOTTED_BLACK
                    || (previous.phase == MatchEngine.Phase.COLORS
                    && previous.nextColor == 7);
            // On the final black, the foul counts at once if the frame ends won by the other seat,
            // or is parked as pending while the frame decision is open.
            if (hangingFree || (finalBlack && current.frameComplete
                    && current.frameWinner == 1 - seat)) fouls[seat]++;
            else if (finalBlack && current.frameDecisionPending) pendingFinalBlackOffender = seat;
        }
    }

    /**
     * True only for ADJUST_REDS changing reds by exactly one within 0..redsAtStart, with exactly
     * one added correction and frame, attempt, player and scores unchanged.
     */
    static boolean knownRedAdjustment(MatchEngine.State before, MatchEngine.State after,
            String type) {
        int delta = after.redsRemaining - before.redsRemaining;
        return "ADJUST_REDS".equals(type)
                && (delta == -1 || delta == 1)
                && after.correctionCount == before.correctionCount + 1
                && after.redsAtStart == before.redsAtStart
                && after.redsRemaining >= 0
                && after.redsRemaining <= after.redsAtStart
                && after.frameNumber == before.frameNumber
                && after.frameAttempt == before.frameAttempt
                && after.currentPlayer == before.currentPlayer
                && Arrays.equals(after.scores, before.scores);
    }

    private static boolean regular(MatchEngine.State state) {
        return state.phase == MatchEngine.Phase.REDS
                || state.phase == MatchEngine.Phase.COLOR_AFTER_RED
                || state.phase == MatchEngine.Phase.COLORS;
    }

    /**
     * The seat's lead plus the points still available. In the red phases each red is worth 8, plus
     * 27 for the colours, and a seat on a colour after a red may take 7 more. In COLORS, nextColor
     * 5 gives 5+6+7 = 18. Every other phase returns Long.MIN_VALUE.
     */
    static long margin(MatchEngine.State state, int seat) {
        long available;
        if (state.phase == MatchEngine.Phase.REDS
                || state.phase == MatchEngine.Phase.COLOR_AFTER_RED) {
            available = 8L * state.redsRemaining + 27;
            if (state.phase == MatchEngine.Phase.COLOR_AFTER_RED
                    && state.currentPlayer == seat) available += 7;
        } else if (state.phase == MatchEngine.Phase.COLORS) {
            available = 0;
            for (int ball = state.nextColor; ball <= 7; ball++) available += ball;
        } else return Long.MIN_VALUE;
        return (long) state.scores[seat] - state.scores[1 - seat] + available;
    }

    /**
     * Returns a copy, or null while counting is incomplete or the frame's scoring isn't known.
     */
    long[] freeBalls(MatchEngine.State state) {
        return complete && FrameBallOpportunity.scoringKnown(state) ? free.clone() : null;
    }

    long[] frameFouls(MatchEngine.State state) {
        return complete && FrameBallOpportunity.scoringKnown(state) ? fouls.clone() : null;
    }
}
