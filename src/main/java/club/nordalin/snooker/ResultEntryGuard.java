/*
 * Decides whether a confirmation, made of a presented token and a snapshot of MatchEngine.State,
 * may still be applied to the live engine. current first matches the token, then compares the
 * snapshot field by field with the engine's present state, then applies extra gates that depend on
 * the purpose. scoreEditCurrent adds the engine's own score-correction check to the OTHER case,
 * while needsExpiredDecision and clockFreeBlue read only live state and take no token.
 */
package club.nordalin.snooker;

import java.util.Arrays;

/** Verifies that a confirmation still belongs to the exact active match state. */
final class ResultEntryGuard {
    enum Purpose { FRAME_RESULT, STROKE_RESULT, OTHER }

    /**
     * A null engine, a null snapshot or a token that differs from the active one gives false.
     * OTHER passes once the snapshot matches. FRAME_RESULT also needs an open, unpaused frame
     * without clock recovery and no blocking timer review. STROKE_RESULT also needs no timer
     * review and, in a timed frame with no pending decision, live clocks.
     */
    static boolean current(
            String presented,
            String active,
            MatchEngine.State presentedState,
            MatchEngine liveEngine,
            Purpose purpose) {
        if (liveEngine == null || presentedState == null) return false;
        if (presented == null || !presented.equals(active)) return false;

        MatchEngine.State current = liveEngine.getState();
        // Arrays.equals treats two null arrays as equal, so a snapshot with null scores matches
        // only a live state whose scores are also null.
        if (!(current.frameNumber == presentedState.frameNumber
                && current.frameAttempt == presentedState.frameAttempt
                && current.currentPlayer == presentedState.currentPlayer
                && current.phase == presentedState.phase
                && current.frameComplete == presentedState.frameComplete
                && current.matchComplete == presentedState.matchComplete
                && current.paused == presentedState.paused
                && current.frameDecisionPending == presentedState.frameDecisionPending
                && current.frameTimeExpired == presentedState.frameTimeExpired
                && current.shotClockRunning == presentedState.shotClockRunning
                && current.shotInProgress == presentedState.shotInProgress
                && current.clockRecoveryRequired == presentedState.clockRecoveryRequired
                && current.timerReviewRequired == presentedState.timerReviewRequired
                && Arrays.equals(current.scores, presentedState.scores)
                && Arrays.equals(current.framesWon, presentedState.framesWon))) {
            return false;
        }
        if (purpose == Purpose.OTHER) return true;
        if (current.frameComplete || current.matchComplete
                || current.paused || current.clockRecoveryRequired) {
            return false;
        }
        if (purpose == Purpose.FRAME_RESULT) return !clockReviewBlocksDecision(current);
        if (current.timerReviewRequired) {
            return false;
        }
        // For example, a timed frame at 0 ms left with no shot in progress rejects a stroke
        // result, while a shot already under way is still accepted.
        if (liveEngine.isTimed() && !current.frameDecisionPending) {
            // A running shot clock blocks only when no referee shot alert has been recorded and no
            // shot time is left.
            return (liveEngine.frameTimeRemainingMillis() > 0L || current.shotInProgress)
                    && (!current.shotClockRunning || current.refereeShotAlertsVersion > 0
                    || liveEngine.shotTimeRemainingMillis() > 0L);
        }
        return true;
    }

    /**
     * True only for a timed frame whose clock reads exactly zero but is not yet flagged expired,
     * with a timer review open and play otherwise idle in REDS, COLOR_AFTER_RED or COLORS. The
     * shot alert version or the engine's timeout order must also allow the decision.
     */
    static boolean needsExpiredDecision(MatchEngine liveEngine) {
        if (liveEngine == null || !liveEngine.isTimed()) return false;
        MatchEngine.State state = liveEngine.getState();
        return state.refereeDecisionsVersion > 0
                && state.frameStarted
                && state.timerReviewRequired && !state.clockRecoveryRequired
                && !state.paused && !state.frameComplete && !state.matchComplete
                && !state.frameTimeExpired
                && !state.frameDecisionPending && !state.shotInProgress
                && !state.shotClockPaused
                && (state.phase == MatchEngine.Phase.REDS
                || state.phase == MatchEngine.Phase.COLOR_AFTER_RED
                || state.phase == MatchEngine.Phase.COLORS)
                && liveEngine.frameTimeRemainingMillis() == 0L
                && (state.refereeShotAlertsVersion > 0
                || !liveEngine.shotTimeoutPrecedesFrame());
    }

    static boolean scoreEditCurrent(
            String presented,
            String active,
            MatchEngine.State presentedState,
            MatchEngine liveEngine) {
        // The && short-circuits, so canCorrectScore is called only after current has confirmed
        // that liveEngine is not null.
        return current(presented, active, presentedState, liveEngine, Purpose.OTHER)
                && liveEngine.canCorrectScore();
    }

    /** Whether an open timer review blocks entering a frame decision. */
    static boolean clockReviewBlocksDecision(MatchEngine.State state) {
        // With no timer review open, nothing is blocked.
        if (!state.timerReviewRequired) return false;
        // An open review lets a decision through only when a decision is pending on an expired
        // frame clock, clock recovery is off, no shot or shot clock is active, and the reason is
        // TIME or BLUE_RESULT. A null reason blocks, because equals returns false.
        return state.clockRecoveryRequired
                || !state.frameDecisionPending
                || !state.frameTimeExpired
                || state.shotClockRunning
                || state.shotClockPaused
                || state.shotInProgress
                || (!"TIME".equals(state.frameDecisionReason)
                && !"BLUE_RESULT".equals(state.frameDecisionReason));
    }
    /**
     * A null state gives false. Otherwise true only in the two blue phases while the frame and
     * match are open and unpaused and neither the shot clock nor a shot is active.
     */
    static boolean clockFreeBlue(MatchEngine.State state) {
        return state != null && !state.clockRecoveryRequired
                && !state.paused && !state.frameComplete && !state.matchComplete
                && (state.phase == MatchEngine.Phase.BLUE_PENDING
                || state.phase == MatchEngine.Phase.BLUE_SHOOTOUT)
                && !state.shotClockRunning && !state.shotClockPaused && !state.shotInProgress;
    }
}
