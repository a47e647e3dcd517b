package club.nordalin.snooker;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class MatchEngine implements Serializable {

    private transient Clock clock = SYSTEM_CLOCK;
    private final Deque < State > history = new ArrayDeque< State >();
    private State state;
    private long clockSavedAt;

    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }

    public enum Format { BEST_OF, TOTAL }

    public enum Phase {
        REDS, COLOR_AFTER_RED, COLORS, RESPOT_PENDING, RESPOTTED_BLACK,
        BLUE_PENDING, BLUE_SHOOTOUT
    }

    public synchronized void correctFrame(int firstScore, int secondScore, int redsRemaining, Phase phase,
            int nextColor, int currentPlayer) {
        activeFrame();
        require(firstScore >= 0 && firstScore <= 1_000_000 && secondScore >= 0
                && secondScore <= 1_000_000, "Scores must be from 0 to 1000000");
        // Reds cannot exceed the count the frame started with.
        require(redsRemaining >= 0 && redsRemaining <= state.redsAtStart, "Invalid number of reds remaining");
        require(phase != null, "Choose the stage of the frame");
        require(phase != Phase.BLUE_PENDING && phase != Phase.BLUE_SHOOTOUT,
                "Use the blue-ball shootout controls for a timed tie");
        // && binds tighter than ||, so the re-spot stages are rejected only in timed modes.
        require(!isTimed() || phase != Phase.RESPOT_PENDING && phase != Phase.RESPOTTED_BLACK,
                "Timed ties use a blue-ball shootout");
        player(currentPlayer);
        if (phase == Phase.REDS)
            require(redsRemaining > 0, "This stage requires at least one red on the table");
        if (phase == Phase.COLORS)
            require(redsRemaining == 0 && nextColor >= 2 && nextColor <= 7,
                    "During the colours, no reds remain and the ball on must be from 2 to 7");
        if (phase == Phase.RESPOT_PENDING || phase == Phase.RESPOTTED_BLACK)
            require(redsRemaining == 0 && firstScore == secondScore, "A re-spotted black requires level scores");
        // The checkpoint comes after validation, so a rejected correction leaves no undo entry.
        checkpoint();
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        initialiseVisits(state, true);
        state.scores[0] = firstScore;
        state.scores[1] = secondScore;
        state.comebackStatisticsComplete = false;
        state.redsRemaining = redsRemaining;
        state.phase = phase;
        // The ball on is only chosen freely during the colours
        state.nextColor = phase == Phase.COLORS ? nextColor
                : phase == Phase.RESPOT_PENDING || phase == Phase.RESPOTTED_BLACK ? 7 : 2;
        state.currentPlayer = currentPlayer;
        state.redRestorationAllowed = false;
        state.currentBreak = 0;
        state.visitHasStroke = false;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.breakStatisticsAvailable = false;
        state.visitBreakBaselineKnown = false;
        state.automaticShotAgeAvailable = false;
        state.observedNormalBoundaryAvailable = false;
        state.correctionCount++;
        markScoringStatisticsIncomplete("Score or table was corrected manually; full scoring statistics are unavailable");
        clearMissSequence();
        state.lastAction = "Referee correction: " + firstScore + ":" + secondScore
                + ", reds remaining: " + redsRemaining;
    }

    public synchronized boolean canCorrectScore() {
        // Tie-break stages depend on level scores, so a plain score correction is refused there.
        return tableAdjustmentAvailable() && state.phase != Phase.RESPOT_PENDING
                && state.phase != Phase.RESPOTTED_BLACK && state.phase != Phase.BLUE_PENDING
                && state.phase != Phase.BLUE_SHOOTOUT;
    }

    public synchronized void correctScore(int firstScore, int secondScore) {
        ensure(canCorrectScore(), "Score correction is not available at this stage");
        require(firstScore >= 0 && firstScore <= 1_000_000 && secondScore >= 0
                && secondScore <= 1_000_000, "Scores must be from 0 to 1000000");
        checkpoint();
        cancelBreakOffObservation();
        state.scores[0] = firstScore;
        state.scores[1] = secondScore;
        state.comebackStatisticsComplete = false;
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.correctionCount++;
        state.lastAction = "Score correction: " + firstScore + ":" + secondScore;
    }

    private boolean undoingMatchEnd() {
        return state.matchComplete && state.matchEndedEarly
                && !history.isEmpty() && !history.peekLast().matchComplete;
    }

    public synchronized boolean canUndo() {
        return (!state.paused || undoingMatchEnd()) && !history.isEmpty();
    }

    public synchronized boolean canUndoToReadyShot() {
        State previous = history.peekLast();
        // Only a single stroke with at least one pot by the same player, in the same frame
        // attempt, qualifies. The checkpoint's shot clock must have been running, unpaused and not
        // yet expired.
        if (previous == null || !isTimed() || state.rulesVersion < 3 || !ordinaryTimedUndoState(state)
                || !ordinaryTimedUndoState(previous) || state.frameNumber != previous.frameNumber
                || state.frameAttempt != previous.frameAttempt
                || state.currentPlayer != previous.currentPlayer || state.shotClockRunning
                || state.shotClockPaused || state.shotInProgress || !previous.shotClockRunning
                || previous.shotClockPaused || previous.shotInProgress
                || previous.shotLimitMillis <= 0L || previous.shotElapsedMillis >= previous.shotLimitMillis
                || state.frameStrokes != previous.frameStrokes + 1
                || state.recordedStrokes[state.currentPlayer]
                        != previous.recordedStrokes[state.currentPlayer] + 1
                || state.potCount[state.currentPlayer] <= previous.potCount[state.currentPlayer])
            return false;
        long remainingFrameMillis = frameLimitMillis() - state.activeFrameMillis;
        // Elapsed time since the clock was saved is clamped at 0. It must still fit inside the
        // frame's remaining time.
        return remainingFrameMillis > 0 && Math.max(0L, clock.nowMillis() - clockSavedAt) < remainingFrameMillis;
    }

    private static boolean ordinaryTimedUndoState(State value) {
        return value.frameStarted && !value.paused && !value.timerReviewRequired
                && !value.clockRecoveryRequired && !value.frameTimeExpired
                && !value.frameDecisionPending && !value.frameComplete && !value.matchComplete
                && (value.phase == Phase.REDS || value.phase == Phase.COLOR_AFTER_RED
                        || value.phase == Phase.COLORS);
    }

    public synchronized boolean undoWithReadyShot() {
        // Evaluated before undo because undo replaces state and history.
        boolean readyShot = canUndoToReadyShot();
        if (!undo())
            return false;
        if (readyShot && ordinaryTimedUndoState(state)
                && state.activeFrameMillis < frameLimitMillis()) {
            state.shotClockRunning = false;
            state.shotClockPaused = false;
            state.shotInProgress = false;
            state.shotElapsedMillis = 0;
            // Rearms the shot clock from the restored frame time. With activeFrameMillis 60000 and
            // shotLimitMillis 15000, the deadline becomes 75000.
            state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
        }
        return true;
    }

    synchronized Object markerReplayCheckpointIdentity() { return history.peekLast(); }
    synchronized int markerReplayCheckpointCount() { return history.size(); }

    public synchronized boolean undo() {
        // Undoing an early match end works even while paused. The checkpoint is restored without
        // carrying the clocks forward.
        if (undoingMatchEnd()) {
            refreshClock();
            boolean droughtClockComplete = state.potDroughtClockComplete;
            state = history.removeLast();
            // potDroughtClockComplete is sticky, so undoing can never clear it.
            state.potDroughtClockComplete |= droughtClockComplete;
            return true;
        }
        notPaused();
        if (history.isEmpty()) return false;
        refreshClock();
        boolean droughtClockComplete = state.potDroughtClockComplete;
        State previous = history.removeLast();
        previous.potDroughtClockComplete |= droughtClockComplete;
        // The match clock is not rolled back by undo. The restored state takes the current total
        // plus any growth in rerackDiscardedMillis since the checkpoint, and that growth is never
        // negative.
        previous.activeMatchMillis = state.activeMatchMillis + Math.max(0L,
                state.rerackDiscardedMillis - previous.rerackDiscardedMillis);
        boolean returningToNewFrameAttempt = previous.frameNumber == state.frameNumber
                && previous.frameAttempt != state.frameAttempt;
        boolean draftEntryUndone = state.rulesVersion >= 3
                && !previous.frameStarted && state.frameStarted;
        // Table time keeps its current values unless undo returns to an earlier frame attempt or
        // before a version-3 frame start. In those cases the checkpoint's values stand.
        if (!returningToNewFrameAttempt && !draftEntryUndone)
            previous.tableTimeMillis = state.tableTimeMillis.clone();
        if (previous.frameNumber == state.frameNumber && !returningToNewFrameAttempt
                && !draftEntryUndone)
            previous.activeFrameMillis = state.activeFrameMillis;
        previous.paused = false;
        previous.clockRecoveryRequired |= state.clockRecoveryRequired;
        // clockRecoveryRequired is sticky across undo. A timed frame that had expired, reached its
        // limit, or overran its shot clock under refereeShotAlertsVersion 0 forces a timer review.
        previous.timerReviewRequired = previous.clockRecoveryRequired
                || isTimed() && (state.timerReviewRequired || state.frameTimeExpired
                || (state.frameStarted && state.activeFrameMillis >= frameLimitMillis())
                || (state.refereeShotAlertsVersion == 0 && state.shotClockRunning
                        && state.shotElapsedMillis >= state.shotLimitMillis));
        if (previous.clockRecoveryRequired) {
            previous.frameTimingEstimated = true;
            previous.statisticsAvailable = false;
            previous.observedNormalBoundaryAvailable = false;
            previous.statisticsNote = "Clock recovery was required; time away needs referee review";
        }
        state = previous;
        return true;
    }

    public synchronized int remainingPoints() {
        if (state.frameComplete) return 0;
        if (state.frameDecisionPending && state.frameDecisionBallPotted) return 0;
        switch (state.phase) {
            // Each red is worth 1 plus a following black of 7, so 8 per red, plus 27 for the
            // colours 2 to 7. With 15 reds this gives 8 * 15 + 27 = 147.
            case REDS: return 8 * state.redsRemaining + 27;
            // A colour is still owed after the red just potted, so 7 more than in REDS. With 0
            // reds left this gives 34 = 7 + 27.
            case COLOR_AFTER_RED: return 8 * state.redsRemaining + 34;
            case COLORS:
                int total = 0;
                // Sums the colours from the ball on up to black. With nextColor 5 this gives 5 + 6
                // + 7 = 18.
                for (int color = state.nextColor; color <= 7; color++) total += color;
                return total;
            case RESPOTTED_BLACK:
            case RESPOT_PENDING: return 7;
            case BLUE_PENDING:
            case BLUE_SHOOTOUT: return 0;
            default: throw new IllegalStateException("Unknown stage of the frame");
        }
    }

    public synchronized boolean matchBlueStatisticsAvailable() {
        return matchBlueTotals() != null;
    }

    public synchronized int[] matchBlueAttempts() {
        int[][] totals = matchBlueTotals();
        // The pair -1, -1 signals that blue statistics are unavailable.
        return totals == null ? new int[]{-1, -1} : totals[0];
    }

    public synchronized int[] matchBluePots() {
        int[][] totals = matchBlueTotals();
        return totals == null ? new int[]{-1, -1} : totals[1];
    }

    private int[][] matchBlueTotals() {
        long[] attempts = new long[2];
        long[] pots = new long[2];
        boolean currentIncluded = false;
        for (CompletedFrame frame : state.completedFrames) {
            if (!addBlueTotals(attempts, pots, frame.blueAttempts, frame.bluePots)) return null;
            // Once the current frame is completed it already appears in completedFrames, so it
            // must not be added twice.
            currentIncluded |= frame.number == state.frameNumber;
        }
        if (!currentIncluded && !addBlueTotals(attempts, pots, state.blueAttempts, state.bluePots))
            return null;
        return new int[][]{{(int) attempts[0], (int) attempts[1]},
                {(int) pots[0], (int) pots[1]}};
    }

    private static boolean addBlueTotals(long[] attempts, long[] pots, int[] frameAttempts,
            int[] framePots) {
        if (frameAttempts == null || framePots == null || frameAttempts.length != 2
                || framePots.length != 2)
            return false;
        for (int seat = 0; seat < 2; seat++) {
            // Any record with negative counts or more pots than attempts makes the whole match
            // total unavailable.
            if (frameAttempts[seat] < 0 || framePots[seat] < 0 || framePots[seat] > frameAttempts[seat])
                return false;
            attempts[seat] += frameAttempts[seat];
            pots[seat] += framePots[seat];
            // Sums are kept in long and rejected past Integer.MAX_VALUE, so the int casts below
            // lose nothing.
            if (attempts[seat] > Integer.MAX_VALUE || pots[seat] > Integer.MAX_VALUE)
                return false;
        }
        return true;
    }

    public synchronized String[] journal() {
        List < String > actions = new ArrayList< String >();
        // At most 80 entries are returned: the newest saved actions plus the current one. With 100
        // checkpoints, skipped is 21, so 79 saved actions and the current one are listed.
        int skipped = Math.max(0, history.size() + 1 - 80);
        int position = 0;
        for (State saved : history) {
            if (position++ >= skipped) actions.add(saved.lastAction);
        }
        actions.add(state.lastAction);
        return actions.toArray(new String[actions.size()]);
    }

    private void checkpoint() {
        refreshClock();
        observeFrameDeficit();
        // The snapshot is taken before redStrokeOpen is cleared, so the saved copy keeps its
        // value.
        history.addLast(new State(state));
        state.redStrokeOpen = false;
        // Only the newest 512 checkpoints are kept, so undo cannot reach further back.
        if (history.size() > 512) history.removeFirst();
    }

    private void resetFrame() {
        finishFoulSafetyChoice();
        cancelBreakOffObservation();
        cancelSafetyPending();
        state.safetySuppressHandover = false;
        cancelPotSuccessPending();
        state.frameBaseline = new FrameStatistics(state);
        state.breakOffEligible = breakOffStatisticsAvailable();
        state.frameLargestDeficit = new int[2];
        state.activeFrameMillis = 0;
        state.paused = false;
        initialiseVisits(state, true);
        // Frames start from the handicap, not from zero.
        state.scores[0] = state.handicap[0];
        state.scores[1] = state.handicap[1];
        state.currentBreak = 0;
        state.visitBreakBaselineKnown = false;
        state.redsRemaining = state.redsAtStart;
        state.nextColor = 2;
        state.phase = Phase.REDS;
        state.redStrokeOpen = false;
        state.redRestorationAllowed = false;
        state.normalStrokePending = false;
        state.selectionNeedsAdvance = false;
        state.foulSelectionOpen = false;
        // The break alternates each frame. With startingPlayer 1, frame 2 is broken by (1 + 2 - 1)
        // % 2 = 0.
        state.breaker = (state.startingPlayer + state.frameNumber - 1) % 2;
        state.currentPlayer = state.breaker;
        state.frameWinner = -1;
        state.frameComplete = false;
        // A frame is started automatically only when untimed and under rulesVersion below 2.
        state.frameStarted = !isTimed() && state.rulesVersion < 2;
        state.frameTimeExpired = false;
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        state.automaticShotAgeAvailable = state.frameStarted && state.timingAvailable;
        state.automaticShotStartedMatchMillis = state.activeMatchMillis;
        state.observedNormalBoundaryAvailable = false;
        state.frameTimingEstimated = false;
        state.frameAttempt = 1;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.shotElapsedMillis = 0;
        // The shot limit is 15 s for shoot-out and 20 s for SNOOKER_900. A value of 0 means plain
        // snooker has none.
        state.shotLimitMillis = state.mode == Mode.SHOOT_OUT ? 15_000
                : state.mode == Mode.SNOOKER_900 ? 20_000 : 0;
        state.ballInHand = true;
        state.visitHasStroke = false;
        state.frameStrokes = 0;
        state.teamMember = new int[2];
        state.blueAttempts = new int[2];
        state.bluePots = new int[2];
        state.blueLastResults = new int[]{-1, -1};
        state.blueDecidingPoints = new int[2];
        state.frameFirstMembers = new int[2];
        // Frame time restarts at 0, so the first deadline is exactly one shot limit.
        state.shotDeadlineFrameMillis = state.shotLimitMillis;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
        state.retainMemberAfterVisit = new boolean[2];
        state.tieStartingSide = -1;
        clearMissSequence();
    }

    private void endColourChoice() {
        // After the colour that follows a red, play returns to reds if any remain, otherwise the
        // colours start from yellow.
        state.phase = state.redsRemaining > 0 ? Phase.REDS : Phase.COLORS;
        state.nextColor = 2;
        state.redRestorationAllowed = state.phase == Phase.COLORS;
    }

    private void scorePot(int points) {
        // The highest-break baselines are captured at the first pot of each break.
        if (state.currentBreak == 0) {
            state.visitPreviousHighest = state.highestBreak[state.currentPlayer];
            state.visitPreviousOpponentHighest = state.highestBreak[1 - state.currentPlayer];
            state.visitBreakBaselineKnown = true;
        }
        state.scores[state.currentPlayer] += points;
        observePointsWithoutReply(state.currentPlayer, points);
        state.currentBreak += points;
        state.highestBreak[state.currentPlayer] = Math.max(
                state.highestBreak[state.currentPlayer], state.currentBreak);
    }

    private void finalBlackScored(boolean ballPotted) {
        // Under referee decisions the final black is held for a ruling. Otherwise timed frames go
        // to timed resolution, an untimed tie re-spots the black, and the higher score wins.
        if (state.refereeDecisionsVersion > 0) {
            holdFrameDecision("FINAL_BLACK");
            state.frameDecisionBallPotted = ballPotted;
        } else if (isTimed()) finishTimedFrame();
        else if (state.scores[0] == state.scores[1]) {
            cancelSafetyPending();
            cancelPotSuccessPending();
            state.phase = Phase.RESPOT_PENDING;
            state.nextColor = 7;
            // The visit is closed before the re-spot, so the black begins a new visit.
            if (state.currentBreak > 0 || state.visitPots.length > 0) endVisit();
            state.lastAction = state.lastAction + ". Scores tied: re-spotted black";
        } else completeFrame(state.scores[0] > state.scores[1] ? 0 : 1);
    }

    private void completeFrame(int side) {
        cancelBreakOffObservation();
        refreshClock();
        observeFrameDeficit();
        if (largestComebackAvailable())
            state.largestComeback[side] = Math.max(state.largestComeback[side],
                state.frameLargestDeficit[side]);
        cancelSafetyPending();
        cancelPotSuccessPending();
        if (state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0) endVisit();
        CompletedFrame[] records = new CompletedFrame[state.completedFrames.length + 1];
        System.arraycopy(state.completedFrames, 0, records, 0, state.completedFrames.length);
        // Frame duration is recorded as -1 when timing is unavailable, the frame never started, or
        // the clock awaits review.
        records[records.length - 1] = new CompletedFrame(state.frameNumber, state.scores, side,
                state.timingAvailable && state.frameStarted
                        && !state.timerReviewRequired && !state.clockRecoveryRequired
                        ? state.activeFrameMillis : -1, state.frameTimingEstimated,
                state.blueDecidingPoints, state.blueAttempts, state.bluePots);
        state.completedFrames = records;
        state.frameComplete = true;
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        state.frameWinner = side;
        state.framesWon[side]++;
        state.currentBreak = 0;
        // TOTAL plays exactly bestOf frames. BEST_OF ends at a majority, for example 4 frames when
        // bestOf is 7.
        state.matchComplete = state.format == Format.TOTAL
                ? state.frameNumber >= state.bestOf
                : state.framesWon[side] >= state.bestOf / 2 + 1;
        state.matchDraw = state.matchComplete && state.framesWon[0] == state.framesWon[1];
        state.matchWinner = !state.matchComplete || state.matchDraw ? -1 : state.framesWon[0] > state.framesWon[1] ? 0 : 1;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.ballInHand = false;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
        state.lastAction = state.lastAction + ". Frame winner: " + state.players[side];
        if (state.matchComplete) state.lastAction = state.lastAction
                + (state.matchDraw ? ". Match drawn" : ". Match winner: " + state.players[state.matchWinner]);
    }

    public synchronized int blueWinner() {
        // The result is -1 until both sides have equal, non-zero attempts with different pot
        // counts.
        if (state.phase != Phase.BLUE_SHOOTOUT || state.blueAttempts[0] == 0
                || state.blueAttempts[0] != state.blueAttempts[1]
                || state.bluePots[0] == state.bluePots[1]) return -1;
        return state.bluePots[0] > state.bluePots[1] ? 0 : 1;
    }

    private void finishTimedFrame() {
        cancelBreakOffObservation();
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        // A timed frame with unequal scores is decided outright. A tie goes to a blue-ball
        // shootout with blue on, ball in hand and no reds.
        if (state.scores[0] != state.scores[1]) {
            completeFrame(state.scores[0] > state.scores[1] ? 0 : 1);
            return;
        }
        if (state.visitHasStroke || state.currentBreak > 0 || state.visitPots.length > 0)
            endVisit();
        state.phase = Phase.BLUE_PENDING;
        state.redsRemaining = 0;
        state.nextColor = 5;
        state.ballInHand = true;
        state.lastAction = state.lastAction + ". Scores tied: blue-ball shootout";
    }
}
