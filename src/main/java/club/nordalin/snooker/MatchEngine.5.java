package club.nordalin.snooker;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

public final class MatchEngine implements Serializable {
    private final Deque<State> history = new ArrayDeque<>();
    private State state;
    private int commandSemanticsVersion;

    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }

    public enum Format { BEST_OF, TOTAL }

    public enum Phase { REDS, COLOR_AFTER_RED, COLORS, RESPOT_PENDING, RESPOTTED_BLACK, BLUE_PENDING, BLUE_SHOOTOUT }

    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Physical ball value; zero only for a free ball of unknown colour. */
        public final int ballValue;
        /** Points credited for this pot. */
        public final int creditedPoints;
        public final int count;
        public final boolean freeBall;

        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // Because && binds tighter than ||, value 0 is accepted only together with freeBall.
            require(ballValue >= 1 && ballValue <= 7 || ballValue == 0 && freeBall,
                    "Unknown physical colour is only valid for a free ball");
            this.ballValue = ballValue;
            this.creditedPoints = creditedPoints;
            this.count = count;
            this.freeBall = freeBall;
        }
    }

    public static final class CompletedBreak implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int player;
        public final int points;
        public final int pots;
        public final int serial;
        public final boolean improvedPersonalBest;
        public final boolean reachedOpponentBest;
        private final CompletedBreak previous;
        private final int[] creditedBalls;

        private CompletedBreak(int player, int points, int pots, int serial,
                boolean improvedPersonalBest, boolean reachedOpponentBest,
                CompletedBreak previous, int[] creditedBalls) {
            this.player = player;
            this.points = points;
            this.pots = pots;
            this.serial = serial;
            this.improvedPersonalBest = improvedPersonalBest;
            this.reachedOpponentBest = reachedOpponentBest;
            this.previous = previous;
            // The array is cloned, so the caller's array and the break's own copy can change
            // independently.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }

    public synchronized void cushionFoul(int ballOn) {
        scoring();
        ensure(isTimed(), "The cushion rule belongs to timed games");
        require(ballOn >= 1 && ballOn <= 7, "Choose the ball on");
        if (state.phase == Phase.REDS) {
            require(ballOn == 1, "A red is the ball on");
        }
        if (state.phase == Phase.COLORS) {
            require(ballOn == state.nextColor, "Choose the current colour");
        }
        if (state.phase == Phase.COLOR_AFTER_RED) {
            require(ballOn >= 2, "Nominate the colour on");
        }
        // The penalty is the value of the ball on, with a floor of 4, or 5 in a shoot-out. For
        // example, snooker with the pink on gives 6, snooker with the yellow on gives 4, and a
        // shoot-out with the yellow on gives 5.
        recordFoul(Math.max(state.mode == Mode.SHOOT_OUT ? 5 : 4, ballOn), 0, false, false);
        // This runs after recordFoul has set lastAction, so the cushion note is put in front of
        // that text.
        state.lastAction = "No cushion or pot. " + state.lastAction;
    }

    public synchronized void chooseBlueStarter(int side) {
        player(side);
        chooseBlueStarter(side, state.teamMember[side]);
    }

    public synchronized void chooseBlueStarter(int side, int member) {
        activeFrame();
        player(side);
        ensure(state.phase == Phase.BLUE_PENDING, "No blue-ball shootout is pending");
        require(member >= 0 && member < state.teams[side].length, "Unknown team member");
        checkpoint();
        state.currentPlayer = side;
        state.phase = Phase.BLUE_SHOOTOUT;
        setTieStarter(side, member);
        state.lastAction = "Blue-ball shootout. First attempt: " + currentPlayerName();
    }

    public synchronized void blueAttempt(boolean potted) {
        blueAttempt(potted, false);
    }

    public synchronized void blueAttemptV2(boolean potted) {
        blueAttempt(potted, true);
    }

    private void blueAttempt(boolean potted, boolean awardDecidingBlue) {
        activeFrame();
        ensure(state.phase == Phase.BLUE_SHOOTOUT, "No blue-ball shootout is running");
        ensure(!state.frameDecisionPending, "Confirm the blue-ball result first");
        if (awardDecidingBlue) {
            // The deciding blue can only be awarded on a level frame where neither side has one
            // yet. Because the scores are equal, checking scores[0] covers both sides.
            ensure(state.scores[0] == state.scores[1] && state.blueDecidingPoints[0] == 0
                    && state.blueDecidingPoints[1] == 0, "The deciding blue is already recorded");
            require(state.scores[0] <= Integer.MAX_VALUE - 5, "Score limit exceeded");
        }
        checkpoint();
        int currentPlayer = state.currentPlayer;
        state.blueAttempts[currentPlayer]++;
        if (potted) {
            state.bluePots[currentPlayer]++;
        }
        state.blueLastResults[currentPlayer] = potted ? 1 : 0;
        state.lastAction = "Blue-ball attempt: " + currentPlayerName() + (potted ? " potted" : " missed");
        // The shootout is decided once both sides have had equal attempts with different results.
        if (state.blueAttempts[0] == state.blueAttempts[1] && state.bluePots[0] != state.bluePots[1]) {
            if (awardDecidingBlue) {
                int winner = state.bluePots[0] > state.bluePots[1] ? 0 : 1;
                state.scores[winner] += 5;
                state.blueDecidingPoints[winner] = 5;
            }
            // With referee decisions on, the frame waits for confirmBlueResult instead of ending
            // here.
            if (state.refereeDecisionsVersion > 0) {
                holdFrameDecision("BLUE_RESULT");
            } else {
                // The pot counts differ at this point, so this picks the side with more pots.
                completeFrame(state.bluePots[0] <= state.bluePots[1] ? 1 : 0);
            }
        } else {
            changeSide();
        }
    }

    public synchronized void confirmBlueResult() {
        activeFrame();
        ensure(state.refereeDecisionsVersion > 0 && state.frameDecisionPending
                && "BLUE_RESULT".equals(state.frameDecisionReason), "No blue-ball result is pending");
        int blueWinner = blueWinner();
        ensure(blueWinner >= 0, "Complete equal blue-ball attempts before confirming the result");
        int opponent = 1 - blueWinner;
        // The deciding blue may already have been added when the attempt was recorded.
        boolean alreadyAwarded = state.blueDecidingPoints[blueWinner] == 5
                && state.blueDecidingPoints[opponent] == 0
                && state.scores[blueWinner] == state.scores[opponent] + 5L;
        // Otherwise the frame must still be level with no deciding blue recorded, so the 5 points
        // are added exactly once.
        ensure(alreadyAwarded || state.scores[0] == state.scores[1] && state.blueDecidingPoints[0] == 0
                && state.blueDecidingPoints[1] == 0, "The deciding blue does not match the recorded result");
        if (!alreadyAwarded) {
            // The overflow check comes before checkpoint so that a rejected call leaves no undo
            // entry.
            require(state.scores[blueWinner] <= Integer.MAX_VALUE - 5, "Score limit exceeded");
        }
        checkpoint();
        if (!alreadyAwarded) {
            state.scores[blueWinner] += 5;
            state.blueDecidingPoints[blueWinner] = 5;
        }
        state.lastAction = "Blue-ball shootout won by: " + state.players[blueWinner];
        completeFrame(blueWinner);
    }

    public synchronized void doublesOrder(int firstMember, int secondMember) {
        activeFrame();
        require(state.doubles, "This is a singles match");
        player(firstMember);
        player(secondMember);
        ensure(state.frameStrokes == 0 && state.scores[0] == state.handicap[0] && state.scores[1] == state.handicap[1]
                && !state.visitHasStroke && !state.shotClockRunning && !state.shotInProgress
                && state.currentPlayer == state.breaker && (state.rulesVersion < 2 || !state.frameStarted),
                "Choose doubles order before the opening stroke");
        checkpoint();
        state.teamMember[0] = firstMember;
        state.teamMember[1] = secondMember;
        state.frameFirstMembers[0] = firstMember;
        state.frameFirstMembers[1] = secondMember;
        state.lastAction = "Doubles order set. Break-off: " + currentPlayerName();
    }

    private void recordPot(int ballValue, int creditedPoints, int count, boolean freeBall) {
        observeBreakOffPot();
        resolveSafetyPending(false);
        if (potDroughtAvailable()) {
            int currentPlayer = state.currentPlayer;
            // This keeps the longest gap between pots. A stored -1, meaning the time is unknown,
            // is clamped to 0, so the gap runs from 0. For example, now 90000 and last pot 30000
            // give 60000, while a last pot of -1 gives 90000.
            state.longestClosedPotDroughtMillis[currentPlayer] = Math.max(state.longestClosedPotDroughtMillis[currentPlayer],
                    Math.max(0L, state.activeMatchMillis - Math.max(0L, state.lastPotMatchMillis[currentPlayer])));
        }
        PotEvent[] events = new PotEvent[state.visitPots.length + 1];
        System.arraycopy(state.visitPots, 0, events, 0, state.visitPots.length);
        events[events.length - 1] = new PotEvent(ballValue, creditedPoints, count, freeBall);
        state.visitPots = events;
        // A free ball is credited as the ball on.
        int creditedBall;
        if (freeBall) {
            // Outside the reds, a free ball counts as the next colour; during the reds it counts
            // as a red.
            creditedBall = state.phase != Phase.REDS ? state.nextColor : 1;
        } else {
            creditedBall = ballValue;
        }
        observeCreditedBall(creditedBall, count);
        state.potCount[state.currentPlayer] += count;
        // This is indexed by physical value, so an unknown free ball lands in slot 0 and each row
        // needs 8 entries.
        state.potCountByBall[state.currentPlayer][ballValue] += count;
        state.pointsScored[state.currentPlayer] += creditedPoints;
        // -1 marks that no reliable match time was available for this pot.
        state.lastPotMatchMillis[state.currentPlayer] = state.timingAvailable && !state.clockRecoveryRequired
                ? state.activeMatchMillis : -1L;
    }

    private void endVisit() {
        int currentPlayer = state.currentPlayer;
        // This must run before visitPots is cleared further down, because it reads the visit's pot
        // history.
        recordSingleRedsAtVisitEnd();
        int visitPotCount = visitPotCount();
        // The break thresholds are cumulative, so a 120 break counts in breaks30, breaks50 and
        // breaks100.
        if (state.currentBreak >= 30) {
            state.breaks30[currentPlayer]++;
        }
        // A break qualifies only with a known pot history and at least two pots.
        if (state.visitHistoryAvailable && visitPotCount >= 2) {
            state.qualifyingBreakCount[currentPlayer]++;
            state.qualifyingBreakPoints[currentPlayer] += (long) state.currentBreak;
        }
        if (state.currentBreak > 0 && state.visitHistoryAvailable && state.visitBreakBaselineKnown) {
            // The serial is pre-incremented, so the first recorded break is 1 higher than the
            // stored start. A personal best needs a strictly higher total. Matching the opponent's
            // best counts, but only when that best is above 0.
            state.lastCompletedBreak = new CompletedBreak(currentPlayer, state.currentBreak, visitPotCount,
                    ++state.completedBreakSerial, state.currentBreak > state.visitPreviousHighest,
                    state.visitPreviousOpponentHighest > 0 && state.currentBreak >= state.visitPreviousOpponentHighest,
                    state.lastCompletedBreak, creditedBreakPalette(state.visitPots, state.currentBreak));
        } else if (state.currentBreak > 0) {
            // A scoring visit that could not be recorded marks the break list as incomplete.
            state.breakHistoryComplete = false;
        }
        // The baseline has to be re-established for every visit.
        state.visitBreakBaselineKnown = false;
        if (state.visitHasStroke) {
            state.visits[currentPlayer]++;
        }
        if (state.currentBreak >= 100) {
            state.breaks100[currentPlayer]++;
        }
        if (state.currentBreak >= 50) {
            state.breaks50[currentPlayer]++;
        }
        state.lastVisitPots[currentPlayer] = state.visitPots.clone();
        state.lastVisitBreak[currentPlayer] = state.currentBreak;
        state.lastVisitHistoryAvailable[currentPlayer] = state.visitHistoryAvailable;
        state.visitPots = new PotEvent[0];
        state.visitHistoryAvailable = true;
        state.currentBreak = 0;
        state.visitHasStroke = false;
    }

    /** Counts the plain reds at the end of the visit's pot history. */
    private void recordSingleRedsAtVisitEnd() {
        if (!state.visitHistoryAvailable) {
            return;
        }
        // This walks backwards and stops at the first free ball or non-red. For example, red,
        // black, then two reds in one stroke adds 2.
        for (int index = state.visitPots.length - 1; index >= 0; index--) {
            PotEvent event = state.visitPots[index];
            if (event.freeBall || event.ballValue != 1) {
                break;
            }
            state.singleReds[state.currentPlayer] += event.count;
        }
    }

    /**
     * Saved states are rewritten as well, so an undo restores English text too.
     */
    public synchronized void ensureEnglishHistory() {
        this.state.lastAction = englishAction(this.state.lastAction, this.state.players);
        for (State saved : history) {
            saved.lastAction = englishAction(saved.lastAction, saved.players);
        }
    }

    public synchronized void pot(int ballValue) {
        // Reds go through potReds, which allows several reds in one stroke.
        if (ballValue == 1) {
            potReds(1);
            return;
        }
        scoring();
        require(ballValue >= 1 && ballValue <= 7, "Ball value must be from 1 to 7");
        switch (state.phase) {
            case REDS:
                // Since red pots return early above, any pot in the reds phase fails here.
                require(ballValue == 1, "A red is the ball on");
                break;
            case COLOR_AFTER_RED:
                require(ballValue >= 2, "A colour is the ball on after a red");
                break;
            case COLORS:
                require(ballValue == state.nextColor, "Next colour: " + ballName(state.nextColor));
                break;
            case RESPOTTED_BLACK:
                require(ballValue == 7, "The re-spotted black is the ball on");
                break;
            default:
                throw new IllegalStateException("Choose who plays first on the re-spotted black");
        }
        // All checks and captured values come before checkpoint, so a rejected pot leaves no
        // history entry. The observers below see the lead and remaining points from before this
        // pot.
        checkScoreAddition(state.currentPlayer, ballValue);
        int currentPlayer = state.currentPlayer;
        int remainingPoints = remainingPoints();
        int opponentRemainingPoints = opponentRemainingPoints();
        // The difference is computed as a long, so extreme scores cannot overflow.
        long lead = (long) state.scores[currentPlayer] - state.scores[1 - currentPlayer];
        checkpoint();
        recordStrokeResult();
        state.lastAction = potAction(state.players[state.currentPlayer], ballValue);
        observePotAttempt(true);
        scorePot(ballValue);
        recordPot(ballValue, ballValue, 1, false);
        if (state.phase == Phase.REDS) {
            state.redsRemaining--;
            state.phase = Phase.COLOR_AFTER_RED;
        } else if (state.phase == Phase.COLOR_AFTER_RED) {
            endColourChoice();
        } else if (state.phase == Phase.COLORS) {
            // Once a colour is potted in the clearance, a red can no longer be restored.
            state.redRestorationAllowed = false;
            if (ballValue == 7) {
                finalBlackScored(true);
            } else {
                state.nextColor++;
            }
        } else if (state.refereeDecisionsVersion > 0) {
            holdFrameDecision("FINAL_BLACK");
            state.frameDecisionBallPotted = true;
        } else {
            completeFrame(state.currentPlayer);
        }
        observeFrameBall(currentPlayer, ballValue, lead, remainingPoints);
        observeAllFrameBall(currentPlayer, ballValue, lead, opponentRemainingPoints);
        afterStrokeResult();
    }

    public synchronized void potReds(int count) {
        scoring();
        require(state.phase == Phase.REDS, "A red is not the ball on");
        require(count >= 1 && count <= state.redsRemaining, "Invalid number of reds potted");
        checkScoreAddition(state.currentPlayer, count);
        int currentPlayer = state.currentPlayer;
        int opponentRemainingPoints = opponentRemainingPoints();
        long lead = (long) state.scores[currentPlayer] - state.scores[1 - currentPlayer];
        checkpoint();
        recordStrokeResult();
        observePotAttempt(true);
        scorePot(count);
        // Several reds in one stroke form a single event, with credited points equal to the count.
        recordPot(1, count, count, false);
        state.redsRemaining -= count;
        state.phase = Phase.COLOR_AFTER_RED;
        state.lastAction = redsAction(state.players[state.currentPlayer], count);
        // Keeping the red stroke open lets addRed extend it until the next action.
        state.redStrokeOpen = true;
        observeAllFrameBall(currentPlayer, 1, lead, opponentRemainingPoints);
        afterStrokeResult();
    }

    public synchronized boolean canAddRed() {
        if (tableAdjustmentAvailable() && state.redStrokeOpen && state.phase == Phase.COLOR_AFTER_RED
                && state.redsRemaining > 0 && !state.shotClockRunning && !state.shotClockPaused && !state.shotInProgress
                && state.visitPots.length != 0) {
            PotEvent event = state.visitPots[state.visitPots.length - 1];
            // Only an unmodified plain red stroke may be extended, and both the score and the
            // break must have room for one more point.
            return event.ballValue == 1 && !event.freeBall && event.count > 0 && event.creditedPoints == event.count
                    && state.scores[state.currentPlayer] < Integer.MAX_VALUE && state.currentBreak < Integer.MAX_VALUE;
        }
        return false;
    }

    public synchronized void addRed(int count) {
        require(count == 1, "Add one red at a time");
        ensure(canAddRed(), "An additional red can only extend the last red stroke before the next action");
        // addRed updates the counters directly rather than through recordPot, so no new stroke or
        // pot event is created.
        checkScoreAddition(state.currentPlayer, 1);
        PotEvent event = state.visitPots[state.visitPots.length - 1];
        int currentPlayer = state.currentPlayer;
        int opponentRemainingPoints = opponentRemainingPoints();
        long lead = (long) state.scores[currentPlayer] - state.scores[1 - currentPlayer];
        checkpoint();
        scorePot(1);
        observeCreditedBall(1, 1);
        state.potCount[state.currentPlayer]++;
        state.potCountByBall[state.currentPlayer][1]++;
        state.pointsScored[state.currentPlayer]++;
        // Extend the last red stroke instead of recording a new one.
        state.visitPots[state.visitPots.length - 1] = new PotEvent(1, event.creditedPoints + 1, event.count + 1, false);
        state.redsRemaining--;
        state.lastAction = redsAction(state.players[state.currentPlayer], event.count + 1);
        state.redStrokeOpen = true;
        observeAllFrameBall(currentPlayer, 1, lead, opponentRemainingPoints);
    }

    private boolean tableAdjustmentAvailable() {
        return !state.paused && !state.timerReviewRequired && !state.clockRecoveryRequired && !state.frameComplete
                && !state.matchComplete && (state.format != Format.BEST_OF
                || Math.max(state.framesWon[0], state.framesWon[1]) < state.bestOf / 2 + 1);
    }

    public synchronized boolean canAdjustReds(int delta) {
        if (delta != -1 && delta != 1 || !tableAdjustmentAvailable()) {
            return false;
        }
        int adjusted = state.redsRemaining + delta;
        // The reds count must stay between 0 and the number of reds at the start of the frame.
        if (adjusted >= 0 && adjusted <= state.redsAtStart) {
            if (state.phase != Phase.REDS && state.phase != Phase.COLOR_AFTER_RED) {
                // A red can only be restored before the yellow has been potted.
                return delta == 1 && state.phase == Phase.COLORS && state.nextColor == 2 && state.redRestorationAllowed;
            }
            return true;
        }
        return false;
    }

    public synchronized void adjustReds(int delta) {
        require(delta == -1 || delta == 1, "Adjust one red at a time");
        ensure(canAdjustReds(delta), "Reds cannot be adjusted at this stage");
        checkpoint();
        state.redsRemaining += delta;
        // Removing the last red during the reds moves play to the colours with yellow next, and
        // still allows a red to be restored.
        if (state.phase == Phase.REDS && state.redsRemaining == 0) {
            state.phase = Phase.COLORS;
            state.nextColor = 2;
            state.redRestorationAllowed = true;
        } else if (state.phase == Phase.COLORS) {
            state.phase = Phase.REDS;
            state.nextColor = 2;
            state.redRestorationAllowed = false;
        }
        state.correctionCount++;
        clearMissSequence();
        state.lastAction = "Table correction: reds remaining " + state.redsRemaining;
    }

    public synchronized void switchPlayer() {
        scoring();
        checkpoint();
        recordStrokeResult();
        endVisit();
        // A colour that was due after a red but not taken ends the colour choice before the
        // handover.
        if (state.phase == Phase.COLOR_AFTER_RED) {
            endColourChoice();
        }
        changeSide();
        state.lastAction = "At the table: " + state.players[state.currentPlayer];
        afterStrokeResult();
    }

    public synchronized void quickFoul(int penalty, int ballsPotted) {
        quickFoul(penalty, ballsPotted, false);
    }

    public synchronized void timedQuickFoul(int penalty, int ballsPotted) {
        ensure(isTimed(), "Automatic foul handover belongs to timed games");
        quickFoul(penalty, ballsPotted, true);
    }

    public synchronized void quickFoulV2(int penalty, int ballsPotted) {
        quickFoulV2(penalty, ballsPotted, false);
    }

    public synchronized void timedQuickFoulV2(int penalty, int ballsPotted) {
        ensure(isTimed(), "Automatic foul handover belongs to timed games");
        quickFoulV2(penalty, ballsPotted, true);
    }

    private void quickFoulV2(int penalty, int ballsPotted, boolean automaticHandover) {
        int currentPlayer = state.currentPlayer;
        boolean timed = isTimed();
        // These are read before quickFoul changes the side and the clock, because the safety
        // choice belongs to the player who fouled. No choice is offered on a timed table when the
        // clock is stopped and no shot is in progress.
        boolean safetyChoice = !(timed && !state.shotClockRunning && !state.shotInProgress) && safetyFrameActive();
        boolean openingSafety = safetyChoice && openingFoulSafety();
        quickFoul(penalty, ballsPotted, automaticHandover);
        establishFoulSafetyChoice(currentPlayer, safetyChoice, openingSafety);
        commandSemanticsVersion = 165;
    }
}
