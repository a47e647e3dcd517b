package club.nordalin.snooker;

import java.io.Serializable;
import java.util.Arrays;

public final class MatchEngine implements Serializable {

	private State state;

	public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }
	public enum Format { BEST_OF, TOTAL }
	public enum Phase {
		REDS,
		COLOR_AFTER_RED,
		COLORS,
		RESPOT_PENDING,
		RESPOTTED_BLACK,
		BLUE_PENDING,
		BLUE_SHOOTOUT
	}

	/**
	 * Brings a State whose newer fields are null, zero or never initialised to a usable shape,
	 * filling defaults without overwriting values already present.
	 */
	private static void initialiseMissingExtensions(State s) {
		// The flags are read before any block runs, so each group's reset depends on the state as
		// received, not on what an earlier block changed.
		boolean legacyBreakComposition = s.highestBreakCompositionVersion == 1;
		boolean hadPotStatistics = s.potStatisticsInitialized;
		boolean hadBreakHistory = s.breakHistoryInitialized;
		boolean hadSafetyStatistics = s.safetyStatisticsInitialized;
		boolean hadPotSuccess = s.potSuccessInitialized;
		boolean hadFrameBallStatistics = s.frameBallStatisticsInitialized;
		boolean hadFrameBallAllStatistics = s.frameBallAllStatisticsInitialized;
		boolean hadCreditedBallStatistics = s.creditedBallStatisticsInitialized;
		boolean hadComebackStatistics = s.comebackStatisticsInitialized;
		boolean hadPointsWithoutReply = s.pointsWithoutReplyInitialized;
		boolean hadBreakOffStatistics = s.breakOffStatisticsInitialized;
		// On first coverage setup, scoring statistics take over the single older availability
		// flag, and the observed normal boundary starts unavailable.
		if (!s.statisticsCoverageInitialized) {
			s.scoringStatisticsAvailable = s.statisticsAvailable;
			s.statisticsCoverageInitialized = true;
			s.observedNormalBoundaryAvailable = false;
		}
		if (s.observedNormalShots == null)
			s.observedNormalShots = new int[2];
		if (s.observedNormalHandoverShots == null)
			s.observedNormalHandoverShots = new int[2];
		if (s.observedNormalShotTimeMillis == null)
			s.observedNormalShotTimeMillis = new long[2];
		if (s.handicap == null) s.handicap = new int[2];
		if (s.estimatedTimedShots == null) s.estimatedTimedShots = new int[2];
		if (s.playerCountries == null) s.playerCountries = new String[]{"", ""};
		if (s.breaks30 == null)
			s.breaks30 = new int[2];
		if (s.qualifyingBreakCount == null)
			s.qualifyingBreakCount = new int[2];
		if (s.qualifyingBreakPoints == null)
			s.qualifyingBreakPoints = new long[2];
		if (s.completedFrames == null)
			s.completedFrames = new CompletedFrame[0];
		if (s.lastShotMillis == null)
			s.lastShotMillis = new long[]{-1, -1};
		if (s.lastPotMatchMillis == null)
			s.lastPotMatchMillis = new long[]{-1, -1};
		if (s.lastShotEstimated == null) s.lastShotEstimated = new boolean[2];
		// Zero means unset here, so rulesVersion and frameAttempt start at 1.
		if (s.rulesVersion == 0) s.rulesVersion = 1;
		if (s.frameAttempt == 0)
			s.frameAttempt = 1;
		if (s.statisticsNote == null)
			s.statisticsNote = "";
		if (s.matchEndReason == null)
			s.matchEndReason = "";
		if (s.retainMemberAfterVisit == null)
			s.retainMemberAfterVisit = new boolean[2];
		if (s.penaltyCount == null)
			s.penaltyCount = new int[2];
		if (s.penaltyPointsReceived == null)
			s.penaltyPointsReceived = new int[2];
		// No mode means a plain best-of snooker match with one-member teams built from players,
		// which must already hold two names.
		if (s.mode == null) {
			s.mode = Mode.SNOOKER;
			s.format = Format.BEST_OF;
			s.teams = new String[][]{new String[]{s.players[0]},
					new String[]{s.players[1]}};
			s.frameStarted = true;
		}
		if (s.teamMember == null) s.teamMember = new int[2];
		if (s.frameFirstMembers == null) s.frameFirstMembers = new int[2];
		if (s.timedShots == null)
			initialiseStatistics(s, false);
		if (s.blueAttempts == null)
			s.blueAttempts = new int[2];
		if (s.bluePots == null)
			s.bluePots = new int[2];
		if (s.blueLastResults == null)
			s.blueLastResults = new int[]{-1, -1};
		if (s.blueDecidingPoints == null)
			s.blueDecidingPoints = new int[2];
		// Each statistics group is rebuilt when its flag was false or any of its arrays is null.
		// Version 0 and complete false keep the group unavailable, because the availability checks
		// require version 1.
		if (!hadPotStatistics || s.singleReds == null
				|| s.longestClosedPotDroughtMillis == null) {
			s.potStatisticsVersion = 0;
			s.potStatisticsInitialized = true;
			s.potDroughtClockComplete = false;
			s.singleReds = new int[2];
			s.longestClosedPotDroughtMillis = new long[2];
		}
		if (!hadBreakHistory) {
			s.breakHistoryVersion = 0;
			s.breakHistoryInitialized = true;
			s.breakHistoryComplete = false;
		}
		// Only a value of exactly 1 survives; any other value becomes 0.
		if (!legacyBreakComposition)
			s.highestBreakCompositionVersion = 0;
		if (!hadSafetyStatistics || s.safetyAttempts == null
				|| s.safetySuccesses == null) {
			s.safetyStatisticsVersion = 0;
			s.safetyStatisticsInitialized = true;
			s.safetyStatisticsComplete = false;
			s.safetyAttempts = new int[2];
			s.safetySuccesses = new int[2];
			s.safetyPendingPlayer = -1;
			s.safetySuppressHandover = false;
		}
		if (!hadCreditedBallStatistics || s.creditedPotCountByBall == null) {
			s.creditedBallStatisticsVersion = 0;
			s.creditedBallStatisticsInitialized = true;
			s.creditedBallStatisticsComplete = false;
			s.creditedPotCountByBall = new int[2][7];
		}
		if (!hadPotSuccess || s.potAttempts == null
				|| s.potSuccesses == null) {
			s.potSuccessVersion = 0;
			s.potSuccessInitialized = true;
			s.potSuccessComplete = false;
			s.potAttempts = new int[2];
			s.potSuccesses = new int[2];
			s.potSuccessPendingPlayer = -1;
		}
		if (!hadFrameBallStatistics || s.frameBalls == null) {
			s.frameBallStatisticsVersion = 0;
			s.frameBallStatisticsInitialized = true;
			s.frameBallStatisticsComplete = false;
			s.frameBalls = new int[2][7];
		}
		if (!hadFrameBallAllStatistics || s.allFrameBalls == null) {
			s.frameBallAllStatisticsVersion = 0;
			s.frameBallAllStatisticsInitialized = true;
			s.frameBallAllStatisticsComplete = false;
			s.allFrameBalls = new int[2][7];
		}
		if (!hadComebackStatistics || s.largestComeback == null
				|| s.frameLargestDeficit == null) {
			s.comebackStatisticsVersion = 0;
			s.comebackStatisticsInitialized = true;
			s.comebackStatisticsComplete = false;
			s.largestComeback = new int[2];
			s.frameLargestDeficit = new int[2];
		}
		if (!hadPointsWithoutReply || s.pointsWithoutReplyMax == null) {
			s.pointsWithoutReplyVersion = 0;
			s.pointsWithoutReplyInitialized = true;
			s.pointsWithoutReplyComplete = false;
			s.pointsWithoutReplyMax = new long[2];
			s.currentPointsWithoutReplyPlayer = -1;
			s.currentPointsWithoutReply = 0;
		}
		if (!hadBreakOffStatistics || s.breakOffAttempts == null
				|| s.breakOffSuccesses == null) {
			s.breakOffStatisticsVersion = 0;
			s.breakOffStatisticsInitialized = true;
			s.breakOffStatisticsComplete = false;
			s.breakOffAttempts = new int[2];
			s.breakOffSuccesses = new int[2];
			s.breakOffPendingPlayer = -1;
			s.breakOffEligible = false;
			s.breakOffOpeningStroke = false;
		}
		// Rederives the result from frames won: bestOf 7 needs 7/2+1 = 4 frames. The result is
		// never cleared here, and if both players qualify, player 1 is recorded last and wins.
		if (s.format == Format.BEST_OF) {
			int needed = s.bestOf / 2 + 1;
			for (int i = 0; i < 2; i++)
				if (s.framesWon[i] >= needed) {
					s.matchComplete = true;
					s.matchWinner = i;
				}
		}
	}

	public synchronized boolean isTimed() {
		return state.mode != Mode.SNOOKER;
	}
	/**
	 * SHOOT_OUT allows 600000 ms, SNOOKER_900 allows 900000 ms, and untimed play returns -1.
	 */
	public synchronized long frameLimitMillis() {
		return state.mode == Mode.SHOOT_OUT ? 10L * 60_000L : state.mode == Mode.SNOOKER_900 ?
				15L * 60_000L : -1L;
	}
	/**
	 * Clamped at 0 once the limit is passed; -1 when untimed.
	 */
	public synchronized long frameTimeRemainingMillis() {
		refreshClock();
		return isTimed() ? Math.max(0L, frameLimitMillis() - state.activeFrameMillis) : -1L;
	}
	public synchronized long shotTimeRemainingMillis() {
		refreshClock();
		return isTimed() ? Math.max(0L, state.shotLimitMillis - state.shotElapsedMillis) : -1L;
	}
	/**
	 * Returns -1 before any timed shot; integer division truncates, so 3 shots over 10000 ms give
	 * 3333.
	 */
	public synchronized long averageShotMillis(int player) {
		player(player);
		return state.timedShots[player] == 0 ? -1L : state.shotTimeMillis[player] / state.timedShots[player];
	}
	/**
	 * A visit with at least two pots counts as a break in progress. Two finished breaks of 130
	 * points plus a current 40 give 170/3 ≈ 56.7. Returns -1 when there are no breaks or the
	 * statistics are unavailable.
	 */
	public synchronized double averageBreak(int player) {
		player(player);
		if (!state.breakStatisticsAvailable)
			return -1;
		int frames = state.qualifyingBreakCount[player];
		long points = state.qualifyingBreakPoints[player];
		if (player == state.currentPlayer && state.visitHistoryAvailable && visitPotCount() >= 2) {
			frames++;
			points += state.currentBreak;
		}
		return frames == 0 ? -1 : points / (double) frames;
	}
	/**
	 * The current visit counts once a stroke has been played in it.
	 */
	public synchronized int[] visitsIncludingCurrent() {
		int[] value = state.visits.clone();
		if (state.visitHasStroke)
			value[state.currentPlayer]++;
		return value;
	}

	/**
	 * Any inconsistency hides the group: wrong version, incomplete data, bad lengths, a pending
	 * player outside -1..1, negative counts or more successes than attempts. The accessors then
	 * return -1.
	 */
	public synchronized boolean safetyStatisticsAvailable() {
		if (state.safetyStatisticsVersion != 1 || !state.safetyStatisticsComplete
				|| !state.scoringStatisticsAvailable
				|| state.safetyAttempts == null || state.safetySuccesses == null
				|| state.safetyAttempts.length != 2 || state.safetySuccesses.length != 2
				|| state.safetyPendingPlayer < -1 || state.safetyPendingPlayer > 1)
			return false;
		for (int i = 0; i < 2; i++)
			if (state.safetyAttempts[i] < 0 || state.safetySuccesses[i] < 0
					|| state.safetySuccesses[i] > state.safetyAttempts[i])
				return false;
		return true;
	}
	public synchronized int[] safetyAttempts() {
		return safetyStatisticsAvailable() ? state.safetyAttempts.clone() : new int[]{-1, -1};
	}
	public synchronized int[] safetySuccesses() {
		return safetyStatisticsAvailable() ? state.safetySuccesses.clone() : new int[]{-1, -1};
	}
	public synchronized int safetyPendingPlayer() {
		return safetyStatisticsAvailable() ? state.safetyPendingPlayer : -1;
	}

	public synchronized boolean potSuccessAvailable() {
		return state.potSuccessAvailable();
	}
	public synchronized int[] potAttempts() {
		return state.potAttempts();
	}
	public synchronized int[] potSuccesses() {
		return state.potSuccesses();
	}
	public synchronized int potSuccessPendingPlayer() {
		return state.potSuccessPendingPlayer();
	}
	public synchronized boolean frameBallStatisticsAvailable() {
		return state.frameBallStatisticsAvailable();
	}
	public synchronized int[][] frameBalls() {
		return state.frameBalls();
	}
	public synchronized boolean frameBallAllStatisticsAvailable() {
		return state.frameBallAllStatisticsAvailable();
	}
	public synchronized int[][] allFrameBalls() {
		return state.allFrameBalls();
	}
	public synchronized boolean pointsWithoutReplyAvailable() {
		return state.pointsWithoutReplyAvailable();
	}
	public synchronized long[] pointsWithoutReply() {
		return state.pointsWithoutReply();
	}
	public synchronized int currentPointsWithoutReplyPlayer() {
		return state.currentPointsWithoutReplyPlayer();
	}
	public synchronized long currentPointsWithoutReply() {
		return state.currentPointsWithoutReply();
	}
	public synchronized boolean breakOffStatisticsAvailable() {
		return state.breakOffStatisticsAvailable();
	}
	public synchronized int[] breakOffAttempts() {
		return state.breakOffAttempts();
	}
	public synchronized int[] breakOffSuccesses() {
		return state.breakOffSuccesses();
	}
	public synchronized int breakOffPendingPlayer() {
		return state.breakOffPendingPlayer();
	}

	private void cancelBreakOffObservation() {
		state.breakOffPendingPlayer = -1;
		state.breakOffEligible = false;
		state.breakOffOpeningStroke = false;
	}
	/**
	 * At Integer.MAX_VALUE the counter stops and the group becomes incomplete rather than
	 * overflowing. The observation is cleared in every case, even when the statistics are
	 * unavailable.
	 */
	private void resolveBreakOff(int player, boolean success) {
		if (breakOffStatisticsAvailable() && player >= 0 && player <= 1) {
			if (state.breakOffAttempts[player] == Integer.MAX_VALUE)
				state.breakOffStatisticsComplete = false;
			else {
				state.breakOffAttempts[player]++;
				if (success)
					state.breakOffSuccesses[player]++;
			}
		}
		cancelBreakOffObservation();
	}
	/**
	 * An opponent's pot while a break-off is pending is a failure for the breaker; the breaker's
	 * pot on the opening stroke is a success.
	 */
	private void observeBreakOffPot() {
		if (!breakOffStatisticsAvailable())
			return;
		if (state.breakOffPendingPlayer >= 0 && state.breakOffPendingPlayer != state.currentPlayer)
			resolveBreakOff(state.breakOffPendingPlayer, false);
		else if (state.breakOffOpeningStroke && state.currentPlayer == state.breaker)
			resolveBreakOff(state.breaker, true);
	}
	/**
	 * An opponent's foul stroke while a break-off is pending is a success for the breaker. A
	 * breaker's foul on the opening stroke, or before any frame stroke, is a failure. Any other
	 * foul just drops the observation.
	 */
	private void observeBreakOffFoul(boolean stroke) {
		if (!breakOffStatisticsAvailable())
			return;
		if (stroke && state.breakOffPendingPlayer >= 0 && state.breakOffPendingPlayer != state.currentPlayer)
			resolveBreakOff(state.breakOffPendingPlayer, true);
		else if (stroke && state.currentPlayer == state.breaker && safetyFrameActive()
				&& (state.breakOffOpeningStroke || state.breakOffEligible && state.frameStrokes == 0))
			resolveBreakOff(state.breaker, false);
		else if (state.breakOffPendingPlayer >= 0 || state.breakOffEligible || state.breakOffOpeningStroke)
			cancelBreakOffObservation();
	}
	/**
	 * When the breaker hands the table to the opponent after the opening stroke, the break-off
	 * becomes pending. If the table comes back to the breaker with no pot or foul in between, it
	 * is a success.
	 */
	private void observeBreakOffHandover(int nextPlayer) {
		if (nextPlayer == state.currentPlayer || !breakOffStatisticsAvailable())
			return;
		if (!safetyFrameActive()) {
			if (state.frameStarted)
				cancelBreakOffObservation();
			return;
		}
		if (state.breakOffPendingPlayer >= 0) {
			if (state.breakOffPendingPlayer == nextPlayer && state.currentPlayer != nextPlayer)
				resolveBreakOff(nextPlayer, true);
			else
				cancelBreakOffObservation();
		} else if (state.breakOffOpeningStroke && state.currentPlayer == state.breaker
				&& nextPlayer == 1 - state.breaker) {
			state.breakOffPendingPlayer = state.breaker;
			state.breakOffOpeningStroke = false;
			state.breakOffEligible = false;
		} else if (state.breakOffEligible)
			cancelBreakOffObservation();
	}

	/**
	 * A run continues only while the same player keeps scoring; another player's points restart it
	 * from zero.
	 */
	private void observePointsWithoutReply(int player, int points) {
		if (points <= 0 || !pointsWithoutReplyAvailable())
			return;
		long run = state.currentPointsWithoutReplyPlayer == player ? state.currentPointsWithoutReply : 0L;
		long added = points;
		// Keeps the run within the largest integer a double represents exactly.
		if (run > 9007199254740991L - added) {
			state.pointsWithoutReplyComplete = false;
			return;
		}
		state.currentPointsWithoutReplyPlayer = player;
		state.currentPointsWithoutReply = run + added;
		state.pointsWithoutReplyMax[player] = Math.max(state.pointsWithoutReplyMax[player],
				state.currentPointsWithoutReply);
	}

	/**
	 * Counts colours only (balls 2..7). The lead before the pot is at most the ball's value and
	 * after it exceeds what is left: a lead of 5, a pink potted (6) and 11 > 7 with only the black
	 * left counts.
	 */
	private void observeFrameBall(int player, int ball, long leadBefore, int ballValue) {
		if (!frameBallStatisticsAvailable() || ball < 2 || ball > 7)
			return;
		long lead = (long) state.scores[player] - state.scores[1 - player];
		if (leadBefore <= ballValue && lead > remainingPoints()) {
			int index = ball - 1;
			if (state.frameBalls[player][index] == Integer.MAX_VALUE) {
				state.frameBallStatisticsComplete = false;
				return;
			}
			state.frameBalls[player][index]++;
		}
	}

	/** Points still available to the opponent; a colour earned by a red is not counted. */
	private int opponentRemainingPoints() {
		// With 3 reds left this gives 3*8+27 = 51; 27 is the sum of the six colours.
		return state.phase == Phase.COLOR_AFTER_RED && !state.frameComplete ? state.redsRemaining * 8 + 27
				: remainingPoints();
	}

	/**
	 * Like observeFrameBall but reds count too, and the colour owed after a red is excluded from
	 * what the opponent can still score.
	 */
	private void observeAllFrameBall(int player, int ball, long leadBefore, int ballValue) {
		if (!frameBallAllStatisticsAvailable() || ball < 1 || ball > 7)
			return;
		long lead = (long) state.scores[player] - state.scores[1 - player];
		if (leadBefore <= ballValue && lead > opponentRemainingPoints()) {
			int index = ball - 1;
			if (state.allFrameBalls[player][index] == Integer.MAX_VALUE) {
				state.frameBallAllStatisticsComplete = false;
				return;
			}
			state.allFrameBalls[player][index]++;
		}
	}

	private void cancelPotSuccessPending() {
		state.potSuccessPendingPlayer = -1;
	}
	/**
	 * A successful pot leaves the potter pending, so that losing the table without another pot
	 * records the next attempt as a miss.
	 */
	private void observePotAttempt(boolean potted) {
		if (!potSuccessAvailable())
			return;
		int player = state.currentPlayer;
		if (state.potAttempts[player] == Integer.MAX_VALUE) {
			state.potSuccessComplete = false;
			cancelPotSuccessPending();
			return;
		}
		state.potAttempts[player]++;
		if (potted)
			state.potSuccesses[player]++;
		state.potSuccessPendingPlayer = potted ? player : -1;
	}
	/**
	 * The miss is recorded only while the frame and match are still live.
	 */
	private void observePotHandover(int nextPlayer) {
		if (nextPlayer == state.currentPlayer)
			return;
		if (state.potSuccessPendingPlayer == state.currentPlayer && state.frameStarted
				&& !state.frameComplete && !state.matchComplete)
			observePotAttempt(false);
		cancelPotSuccessPending();
	}
	private void observePotFoul(boolean stroke) {
		if (stroke && state.potSuccessPendingPlayer == state.currentPlayer)
			observePotAttempt(false);
		cancelPotSuccessPending();
	}

	/**
	 * Deep copy so callers cannot change the stored rows; null rows stay null.
	 */
	private static int[][] copyCreditedBalls(int[][] balls) {
		if (balls == null)
			return null;
		int[][] copy = new int[balls.length][];
		for (int i = 0; i < balls.length; i++)
			copy[i] = balls[i] == null ? null : balls[i].clone();
		return copy;
	}

	/**
	 * Counts are known only when each player's eight per-ball counts are non-negative and add up
	 * to potCount. The sum is kept in a long so large counts cannot wrap.
	 */
	private boolean physicalPotCountsKnown() {
		if (!state.scoringStatisticsAvailable || state.potCountByBall == null || state.potCountByBall.length != 2
				|| state.potCount == null || state.potCount.length != 2)
			return false;
		for (int i = 0; i < 2; i++) {
			int[] counts = state.potCountByBall[i];
			if (counts == null || counts.length != 8)
				return false;
			long total = 0L;
			for (int count : counts) {
				if (count < 0)
					return false;
				total += count;
			}
			if (state.potCount[i] < 0 || total != state.potCount[i])
				return false;
		}
		return true;
	}
	public synchronized int[] unknownNominatedPotCount() {
		return physicalPotCountsKnown() ? new int[]{state.potCountByBall[0][0], state.potCountByBall[1][0]}
				: new int[]{-1, -1};
	}
	public synchronized boolean physicalBallStatisticsAvailable() {
		// Per-ball statistics hold only when nothing was recorded in slot 0.
		return physicalPotCountsKnown() && state.potCountByBall[0][0] == 0 && state.potCountByBall[1][0] == 0;
	}
	public synchronized boolean creditedBallStatisticsAvailable() {
		if (state.creditedBallStatisticsVersion != 1 || !state.creditedBallStatisticsComplete
				|| !state.scoringStatisticsAvailable || state.creditedPotCountByBall == null
				|| state.creditedPotCountByBall.length != 2 || state.potCount == null || state.potCount.length != 2)
			return false;
		for (int i = 0; i < 2; i++) {
			int[] counts = state.creditedPotCountByBall[i];
			if (counts == null || counts.length != 7)
				return false;
			long total = 0L;
			for (int count : counts) {
				if (count < 0)
					return false;
				total += count;
			}
			if (state.potCount[i] < 0 || total != state.potCount[i])
				return false;
		}
		return true;
	}
	public synchronized int[][] creditedPotCountByBall() {
		if (creditedBallStatisticsAvailable())
			return copyCreditedBalls(state.creditedPotCountByBall);
		// Unavailable statistics come back as a 2 by 7 grid of -1.
		int[][] unknown = new int[2][7];
		for (int[] row : unknown)
			Arrays.fill(row, -1);
		return unknown;
	}
}
