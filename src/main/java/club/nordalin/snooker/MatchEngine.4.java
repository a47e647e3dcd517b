package club.nordalin.snooker;

import java.io.Serializable;
import java.util.Arrays;

public final class MatchEngine implements Serializable {

    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }

    public enum Phase { REDS, COLOR_AFTER_RED, COLORS, RESPOT_PENDING, RESPOTTED_BLACK, BLUE_PENDING, BLUE_SHOOTOUT }

    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int ballValue;

        public final int creditedPoints;

        public final int count;

        public final boolean freeBall;

        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // ballValue must be 1 to 7, and 0 is accepted only for a free ball.
            require(ballValue >= 1 && ballValue <= 7 || ballValue == 0 && freeBall,
                    "Unknown physical colour is only valid for a free ball");
            this.ballValue = ballValue;
            this.creditedPoints = creditedPoints;
            this.count = count;
            this.freeBall = freeBall;
        }
    }

    private State state;

    private boolean shotTimeV2Commands;

    public synchronized void enableNormalTimingV2() {
        ensure(!isTimed() && state.rulesVersion >= 3
                        && !state.matchComplete,
                "Ordinary shot timing requires a current ordinary match");
        refreshClock();
        shotTimeV2Commands = true;
    }

    public synchronized void setPlayerFlags(boolean includeFlags, String a, String b) {
        require(validCountry(a) && validCountry(b),
                "Choose a supported country code or leave the side blank");
        // redStrokeOpen is read before checkpoint() and written back after it, so updating flags
        // leaves that value as it was, whatever checkpoint() does to it.
        boolean breakOpen = state.redStrokeOpen;
        checkpoint();
        state.redStrokeOpen = breakOpen;
        state.playerFlagsEnabled = includeFlags;
        state.playerCountries = new String[]{a, b};
        state.lastAction = "Player flags updated";
    }

    private static boolean validCountry(String value) {
        // Null is rejected and the empty string means no country. binarySearch relies on
        // FLAG_COUNTRIES being sorted.
        return value != null && (value.isEmpty() || Arrays.binarySearch(FLAG_COUNTRIES, value) >= 0);
    }

    private static CompletedFrame[] copyFrames(CompletedFrame[] source) {
        // A null source yields an empty array, so callers never get null.
        if (source == null) {
            return new CompletedFrame[0];
        }
        CompletedFrame[] copied = new CompletedFrame[source.length];
        for (int i = 0; i < source.length; i++) {
            // Each frame is copied separately. A null element would throw here.
            copied[i] = source[i].copy();
        }
        return copied;
    }

    private int visitPotCount() {
        int total = 0;
        for (PotEvent event : state.visitPots) {
            total += event.count;
        }
        return total;
    }

    private void captureLastShot(boolean estimated) {
        // -1 records a shot whose time could not be measured.
        state.lastShotMillis[state.currentPlayer] = state.timingAvailable ? state.shotElapsedMillis : -1L;
        state.lastShotEstimated[state.currentPlayer] = estimated;
    }

    public synchronized boolean shotTimeoutPrecedesFrame() {
        refreshClock();
        // A shot timeout counts as first only when the shot limit is reached and either the frame
        // is not started or the shot deadline fell before the frame limit.
        return isTimed() && state.shotClockRunning
                && state.shotElapsedMillis >= state.shotLimitMillis
                && (!state.frameStarted
                || state.shotDeadlineFrameMillis < frameLimitMillis());
    }

    public synchronized String currentPlayerName() {
        // teamMember holds, per side, the index of the member now at the table.
        return state.teams[state.currentPlayer][state.teamMember[state.currentPlayer]];
    }

    public synchronized boolean canPlay() {
        return canPlay(state.refereeShotAlertsVersion > 0);
    }

    public synchronized boolean canPlayWithRefereeShotAlerts() {
        return canPlay(true);
    }

    private boolean canPlay(boolean refereeShotAlertsEnabled) {
        if (state.frameDecisionPending || state.rulesVersion < 3
                || !tableAdjustmentAvailable() || state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING || state.phase == Phase.BLUE_SHOOTOUT) {
            return false;
        }
        // Untimed frames use Play only to open the frame.
        if (!isTimed()) return !state.frameStarted;
        if (state.frameStarted && frameTimeRemainingMillis() == 0) return false;
        if (state.shotClockRunning) {
            // With referee shot alerts, a running shot clock can still be played after it reaches
            // zero. Without them, some time must remain.
            return refereeShotAlertsEnabled || shotTimeRemainingMillis() > 0L;
        }
        return !state.shotClockPaused && !state.shotInProgress;
    }

    public synchronized void play() {
        ensure(canPlay(), "Play is not available at this stage");
        // With the shot clock already running, Play records the cue strike instead of starting a
        // new shot.
        if (state.shotClockRunning) {
            shotPlayed();
            return;
        }
        checkpoint();
        boolean openingShot = !state.frameStarted;
        state.frameStarted = true;
        state.selectionNeedsAdvance = false;
        state.foulSelectionOpen = false;
        if (openingShot) {
            state.frameTimingEstimated = false;
            state.breaker = state.currentPlayer;
            // startingPlayer alternates by frame from the breaker. Breaker 0 in frame 1 gives 0,
            // breaker 0 in frame 2 gives 1, and breaker 1 in frame 2 gives 0.
            state.startingPlayer = (state.breaker + state.frameNumber - 1) % 2;
        }
        if (isTimed()) {
            beginShotClock();
        } else {
            state.normalStrokePending = true;
            state.ballInHand = false;
            observeAutomaticShotBoundary();
        }
        state.lastAction = openingShot ? "Frame " + state.frameNumber + " started. "
                + currentPlayerName() + " to break"
                : "Shot clock started: " + currentPlayerName();
    }

    public synchronized boolean canSelectPlayer(int player) {
        return canSelectPlayer(player, state.refereeShotAlertsVersion > 0);
    }

    public synchronized boolean canSelectPlayerWithRefereeShotAlerts(int player) {
        return canSelectPlayer(player, true);
    }

    private boolean canSelectPlayer(int player, boolean refereeShotAlertsEnabled) {
        if (state.frameDecisionPending || player < 0 || player > 1 || player == state.currentPlayer
                || state.rulesVersion < 3
                || !tableAdjustmentAvailable() || state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING || state.phase == Phase.BLUE_SHOOTOUT) {
            return false;
        }
        if (!isTimed()) return true;
        // Timed selection needs an unpaused clock. An expired running shot is allowed only with
        // referee alerts. Once the frame time is gone, selection is allowed only to settle a
        // stroke already in progress.
        return !state.shotClockPaused && (!state.shotClockRunning || refereeShotAlertsEnabled
                || shotTimeRemainingMillis() != 0L)
                && (!state.frameStarted || frameTimeRemainingMillis() > 0L
                || state.shotInProgress);
    }

    public synchronized void selectPlayer(int player) {
        player(player);
        ensure(canSelectPlayer(player), "Player selection is not available at this stage");
        checkpoint();
        // Both flags are taken before recordStrokeResult() and endVisit() run. They reflect the
        // state when the selection was asked for, not what those calls leave behind.
        boolean completingShot = state.shotClockRunning || state.shotInProgress || state.normalStrokePending;
        boolean ordinaryShotBoundary = completingShot || state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0 || state.selectionNeedsAdvance;
        if (completingShot) recordStrokeResult();
        boolean endingVisit = state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0;
        if (endingVisit) endVisit();
        if (!completingShot && !endingVisit) {
            if (state.foulSelectionOpen) {
                // The side order is restored from the snapshot taken at the foul. If the chosen
                // player is not the offender, the offender's team switches to its other member
                // (index 0 ↔ 1).
                state.teamMember = state.foulSelectionMembers.clone();
                if (player != state.foulSelectionOffender) {
                    state.teamMember[state.foulSelectionOffender] =
                            1 - state.teamMember[state.foulSelectionOffender];
                }
                observeSafetyHandover(player);
                state.currentPlayer = player;
            } else if (state.selectionNeedsAdvance) {
                changeSide();
            } else {
                observeSafetyHandover(player);
                state.currentPlayer = player;
            }
        } else {
            observeAutomaticShotBoundary();
            if (state.phase == Phase.COLOR_AFTER_RED) endColourChoice();
            changeSide();
        }
        if (ordinaryShotBoundary) {
            observeNormalShotBoundary();
        } else if (state.observedNormalBoundaryPlayer != state.currentPlayer) {
            state.observedNormalBoundaryAvailable = false;
        }
        state.selectionNeedsAdvance = false;
        // Before the frame starts, selecting a player also chooses the breaker.
        if (!state.frameStarted) state.breaker = player;
        state.lastAction = "At the table: " + currentPlayerName();
        if (completingShot || endingVisit) afterStrokeResult();
    }

    public synchronized void selectPlayerWithShotTime(int player) {
        player(player);
        ensure(canSelectPlayer(player), "Player selection is not available at this stage");
        boolean ordinaryShotInProgress = !isTimed() && state.frameStarted && !state.paused
                && !state.frameComplete
                && !state.matchComplete && !state.timerReviewRequired
                && !state.clockRecoveryRequired;
        // The outgoing player and the shot age are captured before selectPlayer() changes
        // currentPlayer. The counters below must credit the player who took the shot.
        int retainedPlayer = state.currentPlayer;
        long shotAgeMillis = ordinaryShotInProgress
                ? observedNormalShotAgeMillis() : -1L;
        // A shot is counted only when no ordinary stroke is pending. An age of -1 from an unready
        // observation is passed to validNormalShotInterval() for checking.
        boolean countedShot = ordinaryShotInProgress && !state.normalStrokePending;
        // The flag is set before selectPlayer() so that call runs with shot-time commands on.
        shotTimeV2Commands = true;
        selectPlayer(player);
        if (countedShot && validNormalShotInterval(shotAgeMillis)) {
            state.observedNormalShots[retainedPlayer]++;
            state.observedNormalHandoverShots[retainedPlayer]++;
            state.observedNormalShotTimeMillis[retainedPlayer] += shotAgeMillis;
        }
        // The boundary is re-observed after the counters update, so the next shot's age starts
        // from this selection.
        if (ordinaryShotInProgress) observeNormalShotBoundary();
    }

    public synchronized void startFrame() {
        playing();
        ensure(!isTimed(), "Use Cue strike to start a timed frame");
        ensure(!state.frameStarted, "The frame has already started");
        checkpoint();
        state.frameStarted = true;
        state.frameTimingEstimated = false;
        observeAutomaticShotBoundary();
        state.ballInHand = false;
        state.lastAction = "Opening stroke: " + currentPlayerName();
    }

    public synchronized void reviewClocks() {
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        checkpoint();
        state.timerReviewRequired = true;
        state.clockRecoveryRequired = true;
        state.potDroughtClockComplete = false;
        state.lastPotMatchMillis = new long[]{-1L, -1L};
        state.automaticShotAgeAvailable = false;
        state.observedNormalBoundaryAvailable = false;
        state.frameTimingEstimated = true;
        markStatisticsIncomplete("Clock recovery was required; time away needs referee review");
        state.lastAction = "Clocks held for referee review";
    }

    public synchronized void correctClocks(int frameMillis, int shotMillis) {
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        ensure(state.paused || state.timerReviewRequired,
                "Pause or review clocks before adjusting them");
        // Untimed matches accept up to one day of elapsed time
        long limit = 86400000L;
        require(frameMillis >= 0 && frameMillis <= (isTimed() ? frameLimitMillis() : limit),
                "Invalid elapsed frame time");
        require(shotMillis >= 0 && shotMillis <= (isTimed() ? state.shotLimitMillis : limit),
                "Invalid elapsed shot time");
        checkpoint();
        // The match total moves by the same amount as the frame correction, floored at 0. For
        // example, match 600000 and frame 200000 corrected to 150000 gives 550000.
        state.activeMatchMillis = Math.max(0L, state.activeMatchMillis
                + (long) frameMillis - state.activeFrameMillis);
        state.potDroughtClockComplete = false;
        state.activeFrameMillis = frameMillis;
        state.shotElapsedMillis = shotMillis;
        // The deadline is the frame time at which the shot limit runs out. Frame 120000, limit
        // 15000 and shot 5000 give 130000. With a limit of 0 the deadline equals the frame time.
        state.shotDeadlineFrameMillis = state.activeFrameMillis
                + Math.max(0L, state.shotLimitMillis - shotMillis);
        state.frameTimeExpired = false;
        // Only a decision held because the frame clock expired is cleared; other pending decisions
        // stay.
        if ("TIME".equals(state.frameDecisionReason)) {
            state.frameDecisionPending = false;
            state.frameDecisionReason = "";
            state.frameDecisionBallPotted = false;
        }
        // Nonzero frame time marks the frame started, but a correction to 0 never un-starts it.
        if (frameMillis > 0) state.frameStarted = true;
        state.frameTimingEstimated = true;
        markStatisticsIncomplete(
                "Referee adjusted elapsed time; historical timing is incomplete");
        state.lastPotMatchMillis = new long[]{-1L, -1L};
        state.automaticShotAgeAvailable = false;
        state.observedNormalBoundaryAvailable = false;
        state.lastAction = "Referee clock correction: frame " + frameMillis
                + " ms, shot " + shotMillis + " ms";
    }

    public synchronized void startShot() {
        playing();
        refreshClock();
        ensure(state.rulesVersion < 3 || state.frameStarted,
                "Press Play to start the frame");
        ensure(!state.shotClockRunning && !state.shotClockPaused && !state.shotInProgress,
                "Complete the current stroke first");
        ensure(!isTimed() || !state.frameStarted || frameTimeRemainingMillis() > 0,
                "The frame time has expired");
        checkpoint();
        beginShotClock();
        state.lastAction = "Shot clock started: " + currentPlayerName();
    }

    private void beginShotClock() {
        state.shotClockRunning = true;
        state.shotClockPaused = false;
        state.selectionNeedsAdvance = false;
        state.foulSelectionOpen = false;
        state.shotElapsedMillis = 0L;
        // Shoot-out allows longer shots during the first five minutes of the frame
        state.shotLimitMillis = state.mode == Mode.SHOOT_OUT
                ? (state.activeFrameMillis < 300000L ? 15000 : 10000)
                : state.mode == Mode.SNOOKER_900 ? 20000L
                : 0L;
        state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
    }

    public synchronized void shotPlayed() {
        playing();
        refreshClock();
        ensure(state.shotClockRunning, "Start the shot clock when the balls are ready");
        // Referee alerts allow an expired shot to be recorded as played rather than forcing a time
        // foul.
        ensure(!isTimed() || state.refereeShotAlertsVersion > 0
                        || state.shotElapsedMillis < state.shotLimitMillis,
                "Shot time expired: record the time foul");
        ensure(!isTimed() || !state.frameStarted || frameTimeRemainingMillis() > 0,
                "The frame time has expired");
        checkpoint();
        state.timedShots[state.currentPlayer]++;
        state.shotTimeMillis[state.currentPlayer] += state.shotElapsedMillis;
        captureLastShot(false);
        state.shotClockRunning = false;
        state.shotInProgress = true;
        state.frameStarted = true;
        state.ballInHand = false;
        state.lastAction = "Cue strike: " + currentPlayerName();
    }

    public synchronized void pauseShot() {
        activeFrame();
        ensure(state.shotClockRunning, "The shot clock is not running");
        checkpoint();
        state.shotClockRunning = false;
        state.shotClockPaused = true;
        state.lastAction = "Shot clock paused";
    }

    public synchronized void resumeShot() {
        activeFrame();
        ensure(state.shotClockPaused, "The shot clock is not paused");
        checkpoint();
        state.shotClockPaused = false;
        state.shotClockRunning = true;
        state.lastAction = "Shot clock resumed";
    }

    public synchronized void resetShot() {
        activeFrame();
        ensure(state.shotClockRunning || state.shotClockPaused, "No shot clock to reset");
        checkpoint();
        state.shotElapsedMillis = 0L;
        state.lastAction = "Shot clock reset by referee";
        // The running or paused state is unchanged. Only the elapsed time and deadline restart
        // from the current frame time.
        state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
    }

    public synchronized void expireFrameTime() {
        activeFrame();
        ensure(isTimed() && state.frameStarted, "No timed frame is running");
        ensure(frameTimeRemainingMillis() == 0L, "The frame clock has not expired");
        ensure(state.refereeShotAlertsVersion > 0
                        || !shotTimeoutPrecedesFrame(),
                "Record the earlier shot time foul before ending the frame");
        ensure(!state.frameTimeExpired, "Frame expiry is already recorded");
        checkpoint();
        state.timerReviewRequired = false;
        state.frameTimeExpired = true;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.lastAction = "Frame time expired";
        // A stroke already played is settled first. Otherwise the expiry goes to a referee
        // decision if those are enabled, or ends the frame.
        if (!state.shotInProgress) {
            if (state.refereeDecisionsVersion > 0) {
                holdFrameDecision("TIME");
            } else {
                finishTimedFrame();
            }
        } else {
            state.lastAction += ": awaiting the stroke already played";
        }
    }

    public synchronized void enableRefereeDecisions() {
        ensure(!state.matchComplete, "The match is already complete");
        // Enabling is idempotent; a second call leaves the version unchanged.
        if (state.refereeDecisionsVersion > 0) {
            return;
        }
        refreshClock();
        state.refereeDecisionsVersion = 1;
    }

    public synchronized void enableRefereeShotAlerts() {
        ensure(!state.matchComplete, "The match is already complete");
        ensure(isTimed() && state.rulesVersion >= 3,
                "Shot alerts require a current-workflow timed match");
        if (state.refereeShotAlertsVersion > 0) {
            return;
        }
        refreshClock();
        state.refereeShotAlertsVersion = 1;
    }

    private void holdFrameDecision(String reason) {
        // If a decision is already pending, its original reason is kept and only the hold is
        // reapplied.
        if (!state.frameDecisionPending) {
            state.frameDecisionReason = reason;
            state.frameDecisionBallPotted = false;
        }
        state.frameDecisionPending = true;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.normalStrokePending = false;
        state.selectionNeedsAdvance = false;
        state.foulSelectionOpen = false;
        state.lastAction += ". Awaiting referee decision";
    }

    public synchronized void refereeTiebreak() {
        activeFrame();
        ensure(state.refereeDecisionsVersion > 0 && state.frameDecisionPending,
                "No referee decision is pending");
        ensure(state.scores[0] == state.scores[1], "Scores must be tied for a tiebreak");
        ensure(!"BLUE_RESULT".equals(state.frameDecisionReason),
                "The blue-ball result is already decided");
        checkpoint();
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        cancelBreakOffObservation();
        cancelSafetyPending();
        cancelPotSuccessPending();
        // Any open visit is ended before the phase changes for the tiebreak.
        if (state.visitHasStroke || state.currentBreak > 0 || state.visitPots.length > 0) {
            endVisit();
        }
        // A timed tie goes to a blue-ball shootout with no reds left, the blue (5) on and ball in
        // hand. An untimed tie re-spots the black (7).
        if (isTimed()) {
            state.phase = Phase.BLUE_PENDING;
            state.redsRemaining = 0;
            state.nextColor = 5;
            state.ballInHand = true;
            state.lastAction = "Referee: blue-ball shootout";
        } else {
            state.phase = Phase.RESPOT_PENDING;
            state.nextColor = 7;
            state.lastAction = "Referee: re-spotted black";
        }
    }

    public synchronized void timeFoul(int ballOn) {
        activeFrame();
        ensure(isTimed() && state.shotClockRunning && !state.shotInProgress, "No running timed shot");
        ensure(shotTimeRemainingMillis() == 0, "The shot clock has not expired");
        ensure(!state.frameStarted || frameTimeRemainingMillis() > 0
                        || shotTimeoutPrecedesFrame(),
                "The frame clock expired before this shot clock");
        require(ballOn >= 1 && ballOn <= 7, "Choose the ball on");
        // The ball on must match the phase: a red in REDS, the next colour in COLORS, and any
        // colour after a red.
        if (state.phase == Phase.REDS) require(ballOn == 1, "A red is the ball on");
        if (state.phase == Phase.COLORS) {
            require(ballOn == state.nextColor, "Choose the current colour");
        }
        if (state.phase == Phase.COLOR_AFTER_RED) require(ballOn >= 2, "Nominate the colour on");
        // The penalty is the value of the ball on, but at least 5 in shoot-out and 4 otherwise.
        // Ball on 7 gives 7.
        recordFoul(Math.max(state.mode == Mode.SHOOT_OUT ? 5 : 4, ballOn), 0, false, true);
        state.lastAction = "Time foul. " + state.lastAction;
    }

    public synchronized int minimumTimeFoulPoints() {
        int colour = state.phase == Phase.COLORS ? state.nextColor
                : state.phase == Phase.RESPOTTED_BLACK ? 7 : 0;
        // The floor is 4, raised to the colour on in COLORS and to 7 on a re-spotted black. Other
        // phases give 4.
        return Math.max(4, colour);
    }

    public synchronized void timeFoulPoints(int points) {
        activeFrame();
        ensure(isTimed() && state.shotClockRunning && !state.shotInProgress, "No running timed shot");
        ensure(shotTimeRemainingMillis() == 0, "The shot clock has not expired");
        ensure(!state.frameStarted || frameTimeRemainingMillis() > 0
                        || shotTimeoutPrecedesFrame(),
                "The frame clock expired before this shot clock");
        int minimum = minimumTimeFoulPoints();
        // The upper bound is 7 for every phase.
        require(points >= minimum && points <= 7,
                "Time foul penalty must be from " + minimum + " to 7 points");
        recordFoul(points, 0, false, true);
        state.lastAction = "Time foul. " + state.lastAction;
    }
}
