package club.nordalin.snooker;

import java.io.Serializable;
import java.util.Locale;

public final class MatchEngine implements Serializable {
    private State state;
    private int commandSemanticsVersion;

    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int ballValue;
        public final int creditedPoints;
        public final int count;
        public final boolean freeBall;

        private PotEvent(int ballValue, int creditedPoints, int count,
                         boolean freeBall) {
            // A ballValue of 0 is accepted only for a free-ball event; potFreeBallOn reaches
            // recordPot with a nominated value of 0.
            require(ballValue >= 1 && ballValue <= 7 ||
                    ballValue == 0 && freeBall,
                    "Unknown physical colour is only valid for a free ball");
            this.ballValue = ballValue;
            this.creditedPoints = creditedPoints;
            this.count = count;
            this.freeBall = freeBall;
        }
    }

    public enum Format {BEST_OF, TOTAL}

    public enum Phase {
        REDS, COLOR_AFTER_RED, COLORS, RESPOT_PENDING, RESPOTTED_BLACK,
        BLUE_PENDING, BLUE_SHOOTOUT
    }

    // Foul entered in the current workflow; the table changes side only when handOver is set.
    private void quickFoul(int penalty, int actualRedsPotted, boolean handOver) {
        playing();
        ensure(state.rulesVersion >= 3 && state.frameStarted,
                "Start the current-workflow frame before entering a foul");
        int minimumPenalty = 4;
        require(penalty >= 4 && penalty <= 7,
                "A foul penalty must be from 4 to 7 points");
        require(actualRedsPotted >= 0 && actualRedsPotted <= state.redsRemaining,
                "Invalid number of reds removed");
        // On the colours the penalty is at least the value of the ball on, for example 6 when
        // nextColor is 6. On the re-spotted black it is always 7.
        if (state.phase == Phase.COLORS) {
            minimumPenalty = Math.max(4, state.nextColor);
        } else if (state.phase == Phase.RESPOTTED_BLACK) {
            minimumPenalty = 7;
        }
        require(penalty >= minimumPenalty, "Minimum foul penalty: " + minimumPenalty);
        if (isTimed() && state.shotClockRunning) {
            ensure(state.refereeShotAlertsVersion > 0 || shotTimeRemainingMillis() > 0L,
                    "Shot time expired: record the time foul");
            ensure(frameTimeRemainingMillis() > 0L, "The frame time has expired");
        }
        ensure(!isTimed() || frameTimeRemainingMillis() > 0L || state.shotInProgress,
                "The frame time has expired");

        int offender = state.currentPlayer;
        int opponent = 1 - offender;
        // All checks come before checkpoint(), so a rejected foul leaves no snapshot and no
        // partial change.
        checkScoreAddition(opponent, penalty);
        // Taken before any state change: a foul on the last black or the re-spotted black settles
        // the frame, and the phase may change further down.
        boolean awardsFrame = state.phase == Phase.RESPOTTED_BLACK ||
                state.phase == Phase.COLORS && state.nextColor == 7;
        // Untimed games always count the foul as a stroke. Timed games count it only once the shot
        // clock or a strike is recorded.
        boolean strokeBegan = !isTimed() || state.shotClockRunning || state.shotInProgress;
        checkpoint();
        recordStrokeResult(strokeBegan);
        observeBreakOffFoul(strokeBegan);
        observeSafetyFoul(strokeBegan);
        observePotFoul(strokeBegan);
        state.foulCount[offender]++;
        state.foulPointsReceived[opponent] += penalty;
        state.scores[opponent] += penalty;
        observePointsWithoutReply(opponent, penalty);
        // The visit is closed only if something happened in it. An empty visit leaves the
        // selection where it is.
        boolean visitStarted = state.visitHasStroke || state.currentBreak > 0 ||
                state.visitPots.length > 0;
        if (visitStarted) endVisit();
        state.selectionNeedsAdvance = visitStarted;
        state.foulSelectionOpen = state.doubles && visitStarted;
        state.foulSelectionOffender = offender;
        // A copy is stored so later member changes do not alter the recorded offender's team at
        // the time of the foul.
        state.foulSelectionMembers = state.teamMember.clone();
        state.redsRemaining -= actualRedsPotted;
        state.lastAction = "Foul: " + state.players[offender] + ", +" +
                penalty + " points to opponent" +
                (actualRedsPotted > 0 ? ", reds removed: " + actualRedsPotted : "");
        // The hand-over clears the selection state set just above, because the side has already
        // changed.
        if (handOver) {
            changeSide();
            state.selectionNeedsAdvance = false;
            state.foulSelectionOpen = false;
        }
        if (awardsFrame) {
            finalBlackScored(false);
        } else if (state.phase == Phase.COLOR_AFTER_RED || state.phase == Phase.REDS) {
            endColourChoice();
        }
        // Ball in hand applies only in timed games, and never after the frame has ended.
        state.ballInHand = isTimed() && !state.frameComplete;
        afterStrokeResult();
        // A finished frame or a pending re-spot or blue decision takes precedence over choosing
        // the next member.
        if (state.frameComplete || state.phase == Phase.RESPOT_PENDING ||
                state.phase == Phase.BLUE_PENDING) {
            state.selectionNeedsAdvance = false;
            state.foulSelectionOpen = false;
        }
    }

    private void recordFoul(int penalty, int actualRedsPotted,
                            boolean playAgain, boolean cueBallHeld) {
        recordFoul(penalty, actualRedsPotted, playAgain, cueBallHeld,
                !cueBallHeld && (!isTimed() || state.shotInProgress));
    }

    private void recordFoul(int penalty, int actualRedsPotted,
                            boolean playAgain, boolean cueBallHeld,
                            boolean strokeBegan) {
        playing();
        ensure(!isTimed() || cueBallHeld || state.shotInProgress ||
                state.shotClockRunning || state.shotClockPaused,
                "Start the timed shot before recording a foul");
        // Timed play gives ball in hand to the opponent, so the offender may not be asked to play
        // again.
        require(!isTimed() || !playAgain, "Timed games use ball in hand," +
                " not play again");
        int minimumPenalty = 4;
        require(penalty >= 4 &&
                penalty <= 7,
                "A foul penalty must be from 4 to 7 points");
        require(actualRedsPotted >= 0 && actualRedsPotted <= state.redsRemaining,
                "Invalid number of reds removed");
        if (state.phase == Phase.COLORS) {
            minimumPenalty = Math.max(4, state.nextColor);
        } else if (state.phase == Phase.RESPOTTED_BLACK) {
            minimumPenalty = 7;
        }
        require(penalty >= minimumPenalty, "Minimum foul penalty: " + minimumPenalty);

        int offender = state.currentPlayer;
        int opponent = 1 - offender;
        checkScoreAddition(opponent, penalty);
        boolean awardsFrame = state.phase == Phase.RESPOTTED_BLACK ||
                state.phase == Phase.COLORS && state.nextColor == 7;
        checkpoint();
        recordStrokeResult(strokeBegan);
        // Holding the cue ball still counts for the break-off check even though no stroke began.
        observeBreakOffFoul(strokeBegan || cueBallHeld);
        observeSafetyFoul(strokeBegan);
        observePotFoul(strokeBegan);
        state.foulCount[offender]++;
        state.foulPointsReceived[opponent] += penalty;
        state.scores[opponent] += penalty;
        observePointsWithoutReply(opponent, penalty);
        endVisit();
        state.redsRemaining -= actualRedsPotted;
        state.lastAction = "Foul: " + state.players[offender] + ", +" +
                penalty + " points to opponent" +
                (actualRedsPotted > 0 ? ", reds removed: " + actualRedsPotted : "");
        if (awardsFrame) {
            finalBlackScored(false);
        } else {
            if (state.phase == Phase.COLOR_AFTER_RED || state.phase == Phase.REDS) {
                endColourChoice();
            }
            if (!playAgain) changeSide();
        }
        state.ballInHand = isTimed() && !state.frameComplete;
        afterStrokeResult();
    }
    public synchronized void foul(int penalty, int reds, boolean keepTurn) {
        recordFoul(penalty, reds, keepTurn, false);
    }
    public synchronized void foulV2(int penalty, int reds, boolean keepTurn) {
        // The offender and the safety state are read before recordFoul, which may change side and
        // end the visit.
        int offender = state.currentPlayer;
        boolean safetyFoul = (!isTimed() || state.shotInProgress) && safetyFrameActive();
        boolean openingFoulSafety = safetyFoul && openingFoulSafety();
        recordFoul(penalty, reds, keepTurn, false);
        establishFoulSafetyChoice(offender, safetyFoul, openingFoulSafety);
        // This marks that the newer command semantics have been used.
        commandSemanticsVersion = 165;
    }
    public synchronized void foulWithoutStroke(int penalty, int reds,
                                               boolean keepTurn) {
        ensure(!state.shotInProgress,
                "A cue strike is already recorded; undo it before choosing no stroke");
        recordFoul(penalty, reds, keepTurn, false, false);
    }
    public synchronized void foulAndReplace(int penalty, boolean miss) {
        playing();
        ensure(!isTimed(), "Timed games do not use foul-and-miss replacement");
        ensure(miss || !state.shotInProgress,
                "A cue strike is recorded; choose Foul and a miss or undo" +
                        " that strike first");
        // Excluded because recordFoul would end the frame on this foul, and the replacement could
        // not then be applied.
        ensure(state.phase != Phase.RESPOTTED_BLACK &&
                        (state.phase != Phase.COLORS ||
                                state.nextColor != 7),
                "A foul on the final black settles the frame");
        // recordFoul may move the phase on (endColourChoice), so the phase and target are saved
        // here and put back, because the balls are replaced.
        Phase selectedPhase = state.phase;
        int selectedTarget = state.nextColor;
        int offender = state.currentPlayer;
        // The miss count and warning carry over only while the same player keeps offending; a new
        // offender starts from 0. Only fouls flagged as a miss add to the count.
        int missSequence = state.missOffender == offender ? state.missSequence : 0;
        int warningAt = state.missOffender == offender ? state.missWarningAt : 0;
        // playAgain is true so the offender stays at the table. The stroke counts as begun only
        // for a miss.
        recordFoul(penalty, 0, true, false, miss);
        state.phase = selectedPhase;
        state.nextColor = selectedTarget;
        state.missSequence = missSequence + (miss ? 1 : 0);
        state.missWarningAt = warningAt;
        state.missOffender = offender;
        state.lastWasMissReplacement = true;
        state.lastAction = (miss ? "Foul and a miss" : "Foul before stroke") +
                ": " + currentPlayerName() + ", +" + penalty +
                " points. Balls replaced; offender plays again";
    }
    public synchronized void warnMissForfeit() {
        playing();
        ensure(!isTimed() && state.lastWasMissReplacement &&
                state.missSequence >= 2,
                "A miss sequence with replacement is required before this warning");
        ensure(state.missWarningAt == 0,
                "The miss warning has already been recorded");
        checkpoint();
        // The warning stores the count it was given at. forfeitForMiss needs a later miss: a
        // warning at 2 needs missSequence 3.
        state.missWarningAt = state.missSequence;
        state.lastAction = "Referee warning: another qualifying miss will forfeit" +
                " the frame";
    }
    public synchronized void forfeitForMiss() {
        playing();
        ensure(!isTimed() && state.lastWasMissReplacement &&
                state.missWarningAt > 0 &&
                state.missSequence > state.missWarningAt &&
                state.missOffender == state.currentPlayer,
                "A further qualifying miss after a recorded warning is required");
        checkpoint();
        state.lastAction = "Frame forfeited after referee miss warning";
        completeFrame(1 - state.missOffender);
    }
    public synchronized void refereePenalty(int player, int penalty, String reason) {
        activeFrame();
        player(player);
        require(penalty >= 4 &&
                penalty <= 7,
                "Penalty must be from 4 to 7 points");
        require("NON_STRIKER".equals(reason) || "CONSULTATION".equals(reason) ||
                "CONDUCT".equals(reason) || "OTHER".equals(reason),
                "Choose a penalty reason");
        int opponent = 1 - player;
        checkScoreAddition(opponent, penalty);
        checkpoint();
        // A referee penalty changes only scores and penalty counters. It does not end the visit,
        // count as a foul or change the player at the table.
        state.scores[opponent] += penalty;
        observePointsWithoutReply(opponent, penalty);
        state.penaltyCount[player]++;
        state.penaltyPointsReceived[opponent] += penalty;
        state.lastAction = "Referee penalty (" + reason.toLowerCase(Locale.ENGLISH)
                .replace('_', ' ') + "): " + state.players[player] + ", +" +
                penalty + " points; order of play unchanged";
    }
    public synchronized void doublesOutOfTurn(int player, int penalty, int reds,
                                              boolean playAgain) {
        playing();
        ensure(state.doubles, "This is a singles match");
        player(player);
        ensure(player != state.teamMember[state.currentPlayer],
                "This partner was already at turn");
        // The team is taken before recordFoul changes side. The out-of-turn partner then becomes
        // the team's current member.
        int offendingTeam = state.currentPlayer;
        recordFoul(penalty, reds, playAgain, false);
        state.teamMember[offendingTeam] = player;
        // The member is kept for the next visit only when the team plays again and the frame goes
        // on.
        state.retainMemberAfterVisit[offendingTeam] = playAgain && !state.frameComplete;
        // This is prefixed to the foul message that recordFoul has just written.
        state.lastAction = "Doubles foul: " + state.teams[offendingTeam][player] +
                " played out of turn; partner loses the turn. " + state.lastAction;
    }
    public synchronized void awardFreeBall(int value) {
        potFreeBall(value, 0);
    }
    public synchronized void potFreeBallOn() {
        scoring();
        require(state.phase == Phase.REDS ||
                        state.phase == Phase.COLORS && state.nextColor < 7,
                "A free ball cannot be recorded at this stage");
        applyFreeBallPot(0, 0);
    }
    public synchronized void potFreeBall(int nominatedValue, int actualBallsPotted) {
        scoring();
        require(nominatedValue >= 2 &&
                nominatedValue <= 7, "Nominate a colour");
        require(state.phase == Phase.REDS || state.phase == Phase.COLORS,
                "A free ball cannot be recorded at this stage");
        if (state.phase == Phase.COLORS) {
            // In the colours phase the nominated colour must be a higher value than the ball on,
            // so it is still on the table.
            require(nominatedValue > state.nextColor,
                    "Nominate a different colour that is still on the table");
        }
        // Several reds can go down with the free ball, but only one ball on in the colours phase.
        require(actualBallsPotted >= 0 && actualBallsPotted <= (state.phase == Phase.REDS
                        ? state.redsRemaining : 1),
                "Invalid number of actual balls on potted with the free ball");
        applyFreeBallPot(nominatedValue, actualBallsPotted);
    }
    /**
     * In the reds phase the free ball scores as a red and each actual red potted with it adds 1,
     * so free ball plus 2 reds scores 3. In the colours phase it scores the value of the ball on,
     * whatever colour was nominated.
     */
    private void applyFreeBallPot(int nominatedValue, int actualBallsPotted) {
        int physicalValue = state.phase == Phase.REDS ? 1 : state.nextColor;
        int value = state.phase == Phase.REDS ? actualBallsPotted + 1 : physicalValue;
        checkScoreAddition(state.currentPlayer, value);
        int player = state.currentPlayer;
        // These are taken before scorePot so the frame-ball checks compare against the position
        // before this pot. The difference is a long so subtracting two ints cannot overflow.
        int before = remainingPoints();
        int opponentBefore = opponentRemainingPoints();
        long differenceBefore = (long) state.scores[player] - state.scores[1 - player];
        checkpoint();
        recordStrokeResult();
        observePotAttempt(true);
        scorePot(value);
        // The first event credits 0 when an actual colour was also potted, and the second event
        // then credits it. This keeps the total equal to value: in reds 1 + actualBallsPotted, in
        // colours physicalValue once.
        recordPot(nominatedValue,
                actualBallsPotted > 0 && state.phase == Phase.COLORS ? 0 : physicalValue,
                1, true);
        if (actualBallsPotted > 0) {
            recordPot(physicalValue, state.phase == Phase.REDS ? actualBallsPotted : physicalValue,
                    actualBallsPotted, false);
        }
        state.lastAction = freeBallAction(state.players[state.currentPlayer], nominatedValue,
                physicalValue);
        if (actualBallsPotted > 0) state.lastAction += ", actual balls on potted: " +
                actualBallsPotted;
        // A free ball in the reds phase always leads to a colour, even with no actual red potted.
        // In the colours phase the sequence only advances when the actual ball on was also potted.
        if (state.phase == Phase.REDS) {
            state.redsRemaining -= actualBallsPotted;
            state.phase = Phase.COLOR_AFTER_RED;
        } else if (actualBallsPotted > 0) {
            // With a pot on the final black, the frame is settled only when referee decisions are
            // enabled. Otherwise nextColor moves past 7.
            if (physicalValue == 7 && state.refereeDecisionsVersion > 0) {
                finalBlackScored(true);
            } else {
                state.nextColor++;
            }
            state.redRestorationAllowed = false;
        }
        observeFrameBall(player, physicalValue, differenceBefore, before);
        observeAllFrameBall(player, physicalValue, differenceBefore, opponentBefore);
        afterStrokeResult();
    }
    public synchronized void finishFrame(int winner) {
        activeFrame();
        player(winner);
        checkpoint();
        state.lastAction = "Frame awarded to: " + state.players[winner];
        completeFrame(winner);
    }
    public synchronized boolean canRerack() {
        // This mirrors the checks in rerack, so a true result means rerack will not reject the
        // call.
        return !state.frameDecisionPending && tableAdjustmentAvailable() && !isTimed() &&
                state.phase != Phase.RESPOT_PENDING &&
                (state.phase != Phase.RESPOTTED_BLACK || state.tieStartingSide >= 0);
    }
    public synchronized void rerack() {
        rerack(false);
    }
    public synchronized void rerackV2() {
        rerack(true);
        commandSemanticsVersion = 165;
    }
    private void rerack(boolean discardElapsed) {
        activeFrame();
        ensure(!isTimed(), "Re-rack requires a referee ruling outside timed formats");
        ensure(!state.frameDecisionPending, "Undo the last result before re-racking");
        ensure(!state.clockRecoveryRequired,
                "Review and resume the recovered clocks before re-rack");
        ensure(state.phase != Phase.RESPOT_PENDING,
                "Choose the original re-spotted-black starter first");
        boolean atSpot = state.phase == Phase.RESPOTTED_BLACK;
        if (atSpot) ensure(state.tieStartingSide >= 0,
                "Original black starter is unavailable for this upgraded frame");
        checkpoint();
        // These values are captured before resetFrame, which would otherwise overwrite them.
        int breaker = atSpot ? state.tieStartingSide : state.breaker;
        int[] firstMembers = state.frameFirstMembers.clone();
        int tieMember = state.tieStartingMember;
        int frameAttempt = state.frameAttempt + 1;
        int rerackCount = state.rerackCount + 1;
        long frameBudget = state.activeMatchMillis;
        // A re-rack on the re-spotted black keeps all elapsed time and only replays that black.
        if (discardElapsed && !atSpot) {
            // The current frame's time is removed from the match budget, capped so the result
            // never goes below 0. For example, 10 min played with 3 min in this frame leaves 7
            // min.
            long discarded = Math.min(state.activeMatchMillis, state.activeFrameMillis);
            frameBudget -= discarded;
            state.rerackDiscardedMillis += discarded;
        }
        FrameStatistics frameBaseline = state.frameBaseline;
        if (!atSpot && frameBaseline != null) frameBaseline.restore(state);
        if (!atSpot) {
            // The budget is set before resetFrame and set again after it, so the value stands
            // whatever resetFrame does with it.
            state.activeMatchMillis = frameBudget;
            resetFrame();
            state.activeMatchMillis = frameBudget;
            state.frameFirstMembers = firstMembers.clone();
            state.teamMember = firstMembers.clone();
            state.currentPlayer = breaker;
            state.breaker = breaker;
            // Without a baseline the statistics cannot be wound back, so they are flagged instead.
            if (frameBaseline == null) {
                markScoringStatisticsIncomplete(
                        "The original frame statistics are unavailable after re-rack");
            }
        } else {
            // Re-spotted black: replay it from the original starter with fresh visits and clocks.
            initialiseVisits(state, true);
            state.currentBreak = 0;
            state.visitHasStroke = false;
            cancelSafetyPending();
            state.safetySuppressHandover = false;
            cancelPotSuccessPending();
            state.automaticShotAgeAvailable = false;
            state.observedNormalBoundaryAvailable = false;
            state.currentPlayer = breaker;
            setTieStarter(breaker, tieMember);
            state.shotClockRunning = false;
            state.shotClockPaused = false;
            state.shotInProgress = false;
            state.shotElapsedMillis = 0L;
            state.ballInHand = true;
            clearMissSequence();
        }
        state.frameAttempt = frameAttempt;
        state.rerackCount = rerackCount;
        state.lastAction = "Re-rack: frame " + state.frameNumber + ", attempt " +
                frameAttempt + ". " + currentPlayerName() + " to play" +
                (atSpot ? " on re-spotted black" : " the opening stroke");
    }
    // A conceded match has a winner; a match ended without result has none.
    public synchronized void endMatch(String reason, int winner) {
        require("NO_RESULT".equals(reason) || "CONCEDED".equals(reason),
                "Choose how to end the match");
        // A winner of -1 is required for no result, and 0 or 1 for a concession.
        require("NO_RESULT".equals(reason) ? winner == -1 :
                winner == 0 || winner == 1, "Choose a winner only for a conceded match");
        ensure(!state.matchComplete, "The match is already complete");
        checkpoint();
        cancelBreakOffObservation();
        recordSingleRedsAtVisitEnd();
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.matchComplete = true;
        state.matchEndedEarly = true;
        state.matchEndReason = reason;
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        state.matchWinner = winner;
        state.matchDraw = false;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
        state.lastAction = winner < 0 ? "Match ended without result" :
                "Match conceded. Winner: " + state.players[winner];
    }
    public synchronized void nextFrame() {
        notPaused();
        ensure(state.frameComplete, "Finish the current frame first");
        ensure(!state.matchComplete, "The match is already complete");
        // In best-of format a player needs bestOf / 2 + 1 frames, for example 4 of 7. Total format
        // plays all bestOf frames.
        ensure(state.frameNumber < state.bestOf && (state.format != Format.BEST_OF ||
                        Math.max(state.framesWon[0], state.framesWon[1]) <
                                state.bestOf / 2 + 1),
                "The match is already complete");
        checkpoint();
        state.frameNumber++;
        resetFrame();
        state.lastAction = "Frame " + state.frameNumber + ". Break-off: " +
                state.players[state.breaker];
    }
    public synchronized void chooseRespottedBlackStarter(int player) {
        player(player);
        // With no member given, the team's current member starts.
        chooseRespottedBlackStarter(player, state.teamMember[player]);
    }
    public synchronized void chooseRespottedBlackStarter(int player, int member) {
        activeFrame();
        player(player);
        require(member >= 0 && member < state.teams[player].length,
                "Unknown team member");
        ensure(state.phase == Phase.RESPOT_PENDING,
                "A re-spotted black is not awaiting a starting player");
        checkpoint();
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.currentPlayer = player;
        setTieStarter(player, member);
        state.tieStartingSide = player;
        state.tieStartingMember = member;
        state.currentBreak = 0;
        state.visitPots = new PotEvent[0];
        state.visitHistoryAvailable = true;
        state.phase = Phase.RESPOTTED_BLACK;
        observeNormalShotBoundary();
        state.lastAction = "Re-spotted black. At the table: " + state.players[player];
    }
}
