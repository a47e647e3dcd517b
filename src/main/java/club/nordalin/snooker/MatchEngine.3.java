package club.nordalin.snooker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MatchEngine implements Serializable {
    /** Serialises fallback reads that need a worker thread with a larger stack. */
    private static final Object LEGACY_READ_LOCK = new Object();

    /** Classes that saved match data may contain: this package and the platform's java types. */
    private static final ObjectInputFilter SAVED_CLASSES =
            ObjectInputFilter.Config.createFilter("club.rauschen.snooker.**;java.**;!*");

    private State state;
    private boolean shotTimeV2Commands;

    public enum Phase {
        REDS,
        COLOR_AFTER_RED,
        COLORS,
        RESPOT_PENDING,
        RESPOTTED_BLACK,
        BLUE_PENDING,
        BLUE_SHOOTOUT
    }

    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int ballValue;
        public final int creditedPoints;
        public final int count;
        public final boolean freeBall;

        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // Because && binds tighter than ||, a value of 0 passes only for a free ball. Every
            // other case needs a value from 1 to 7.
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
            // Copied so that later changes to the caller's array cannot alter a recorded break.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }

    /**
     * Counts are per player, with ball value v stored at index v - 1. An unknown value, a count
     * below 1, or a sum that would pass Integer.MAX_VALUE marks the statistics incomplete rather
     * than storing a wrong number.
     */
    private void observeCreditedBall(int ballValue, int count) {
        if (!creditedBallStatisticsAvailable()) {
            state.creditedBallStatisticsComplete = false;
            return;
        }
        if (ballValue >= 1 && ballValue <= 7 && count >= 1) {
            int[] counts = state.creditedPotCountByBall[state.currentPlayer];
            int index = ballValue - 1;
            // Written as a subtraction so the check itself cannot overflow.
            if (counts[index] <= Integer.MAX_VALUE - count) {
                counts[index] += count;
                return;
            }
        }
        state.creditedBallStatisticsComplete = false;
    }

    public synchronized boolean largestComebackAvailable() {
        // Every condition must hold, or largestComeback reports {-1, -1}.
        if (state.comebackStatisticsVersion != 1 || !state.comebackStatisticsComplete
                || !state.scoringStatisticsAvailable
                || state.largestComeback == null || state.largestComeback.length != 2
                || state.frameLargestDeficit == null || state.frameLargestDeficit.length != 2) {
            return false;
        }
        for (int player = 0; player < 2; player++) {
            if (state.largestComeback[player] < 0 || state.frameLargestDeficit[player] < 0) {
                return false;
            }
        }
        return true;
    }

    public synchronized int[] largestComeback() {
        return largestComebackAvailable()
                ? state.largestComeback.clone() : new int[] {-1, -1};
    }

    private void observeFrameDeficit() {
        if (!largestComebackAvailable() || state.frameComplete || state.matchComplete) {
            return;
        }
        for (int player = 0; player < 2; player++) {
            // A player's deficit is the opponent's score minus their own, floored at 0. For
            // example, scores of 20 and 45 give player 0 a deficit of 25 and player 1 a deficit of
            // 0. The maximum seen so far in the frame is kept.
            state.frameLargestDeficit[player] = Math.max(state.frameLargestDeficit[player],
                    Math.max(0, state.scores[1 - player] - state.scores[player]));
        }
    }

    /**
     * Combines the completed-break chain with the current visit. It returns null as soon as any
     * part cannot be trusted to give a count.
     */
    private int[] knownMostBallsInVisit() {
        CompletedBreak[] breaks = completedBreaks();
        if (breaks == null) {
            return null;
        }
        int[] most = new int[2];
        for (CompletedBreak completedBreak : breaks) {
            if (completedBreak.pots < 1) {
                return null;
            }
            most[completedBreak.player] = Math.max(most[completedBreak.player], completedBreak.pots);
        }
        if (state.currentBreak > 0 || state.visitPots.length > 0) {
            if (!state.visitHistoryAvailable) {
                return null;
            }
            // Summed in long so that many events cannot wrap before the Integer.MAX_VALUE check.
            // For example, event counts of 1, 1 and 2 give 4 balls.
            long visitBalls = 0L;
            for (PotEvent event : state.visitPots) {
                if (event.count < 1) {
                    return null;
                }
                visitBalls += event.count;
            }
            if (visitBalls > Integer.MAX_VALUE) {
                return null;
            }
            most[state.currentPlayer] = Math.max(most[state.currentPlayer], (int) visitBalls);
        }
        return most;
    }

    public synchronized boolean mostBallsInVisitAvailable() {
        return knownMostBallsInVisit() != null;
    }

    public synchronized int[] mostBallsInVisit() {
        int[] most = knownMostBallsInVisit();
        return most == null ? new int[] {-1, -1} : most;
    }

    private boolean safetyFrameActive() {
        return state.frameStarted && !state.frameComplete && !state.matchComplete
                && state.phase != Phase.RESPOT_PENDING
                && state.phase != Phase.RESPOTTED_BLACK
                && state.phase != Phase.BLUE_PENDING
                && state.phase != Phase.BLUE_SHOOTOUT;
    }

    private void cancelSafetyPending() {
        state.safetyPendingPlayer = -1;
    }

    private void resolveSafetyPending(boolean successful) {
        // The pending safety is resolved only once the table has passed to the other player. When
        // attempts are at Integer.MAX_VALUE, the statistics are marked incomplete instead of
        // wrapping. Successes only move together with attempts.
        int pendingPlayer = state.safetyPendingPlayer;
        if (safetyStatisticsAvailable() && pendingPlayer >= 0
                && pendingPlayer != state.currentPlayer) {
            if (state.safetyAttempts[pendingPlayer] == Integer.MAX_VALUE) {
                state.safetyStatisticsComplete = false;
            } else {
                state.safetyAttempts[pendingPlayer]++;
                if (successful) {
                    state.safetySuccesses[pendingPlayer]++;
                }
            }
        }
        cancelSafetyPending();
    }

    /**
     * Runs while currentPlayer is still the outgoing player. The break-off and pot observers come
     * first. A pending foul-safety choice overrides the normal path: the chosen side settles the
     * offender's attempt, and the next handover is suppressed.
     */
    private void observeSafetyHandover(int nextPlayer) {
        if (nextPlayer == state.currentPlayer) {
            return;
        }
        observeBreakOffHandover(nextPlayer);
        observePotHandover(nextPlayer);
        if (state.foulSafetyChoicePending) {
            selectFoulSafetySide(nextPlayer);
            cancelSafetyPending();
            state.safetySuppressHandover = true;
            return;
        }
        if (safetyStatisticsAvailable() && safetyFrameActive() && !state.safetySuppressHandover) {
            resolveSafetyPending(true);
            if (safetyStatisticsAvailable()) {
                // The outgoing player's shot becomes the pending safety. It is resolved at the
                // next handover, or dropped at a foul.
                state.safetyPendingPlayer = state.currentPlayer;
            }
        } else {
            cancelSafetyPending();
        }
        // Suppression covers exactly one handover.
        state.safetySuppressHandover = false;
    }

    /**
     * An answered foul in an active frame counts the pending safety as successful. Either way, the
     * following handover is not treated as a new safety.
     */
    private void observeSafetyFoul(boolean answered) {
        if (answered && safetyFrameActive()) {
            resolveSafetyPending(true);
        } else {
            cancelSafetyPending();
        }
        state.safetySuppressHandover = true;
    }

    private void failedSafety(int player) {
        if (!safetyStatisticsAvailable()) {
            return;
        }
        if (state.safetyAttempts[player] == Integer.MAX_VALUE) {
            state.safetyStatisticsComplete = false;
        } else {
            state.safetyAttempts[player]++;
        }
    }

    private void selectFoulSafetySide(int player) {
        if (!state.foulSafetyChoicePending || !safetyStatisticsAvailable()) {
            return;
        }
        // When the opponent of the offender plays on, the offender's safety counts as a failed attempt.
        boolean opponentPlays = player != state.foulSafetyChoiceOffender;
        if (opponentPlays && !state.foulSafetyChoiceCounted) {
            failedSafety(state.foulSafetyChoiceOffender);
            state.foulSafetyChoiceCounted = true;
        } else if (!opponentPlays && state.foulSafetyChoiceCounted) {
            // Undoes the failed attempt when the choice flips back, so switching sides repeatedly
            // counts it at most once. foulSafetyChoiceCounted records whether the attempt is
            // currently applied.
            state.safetyAttempts[state.foulSafetyChoiceOffender]--;
            state.foulSafetyChoiceCounted = false;
        }
    }

    private void finishFoulSafetyChoice() {
        state.foulSafetyChoicePending = false;
        state.foulSafetyChoiceCounted = false;
    }

    private boolean openingFoulSafety() {
        return safetyFrameActive() && state.currentPlayer == state.breaker
                && state.phase == Phase.REDS
                && (state.breakOffOpeningStroke
                        || state.breakOffEligible && state.frameStrokes == 0);
    }

    /**
     * countNow records the failed safety at once. Otherwise the outcome waits on who plays next,
     * starting from the current player's side.
     */
    private void establishFoulSafetyChoice(int offender, boolean safetyShot, boolean countNow) {
        if (!safetyShot || !safetyStatisticsAvailable()) {
            return;
        }
        if (countNow) {
            failedSafety(offender);
            return;
        }
        state.foulSafetyChoicePending = true;
        state.foulSafetyChoiceCounted = false;
        state.foulSafetyChoiceOffender = offender;
        selectFoulSafetySide(state.currentPlayer);
    }

    public synchronized boolean breakHistoryAvailable() {
        return completedBreaks() != null;
    }

    /**
     * Walks the chain newest first. Serials must count down by one from completedBreakSerial to
     * exactly 1; for example, serial 3 expects 3, 2, 1 and then null. Each break needs player 0 or
     * 1 and positive points, and the tallies must match breaks30, breaks50 and breaks100. Any
     * mismatch returns null, and the result is ordered oldest first.
     */
    public synchronized CompletedBreak[] completedBreaks() {
        if (state.breakHistoryVersion != 1 || !state.breakHistoryComplete
                || !state.scoringStatisticsAvailable || !state.breakStatisticsAvailable) {
            return null;
        }
        List<CompletedBreak> newestFirst = new ArrayList<>();
        int expectedSerial = state.completedBreakSerial;
        // Rows: breaks of 30+, 50+ and 100+; columns: players.
        int[][] milestones = new int[3][2];
        CompletedBreak completedBreak = state.lastCompletedBreak;
        while (completedBreak != null) {
            // Also stops a chain that is longer than the serial says, including a cyclic one.
            if (expectedSerial < 1) {
                return null;
            }
            if (completedBreak.serial != expectedSerial
                    || completedBreak.player < 0 || completedBreak.player > 1
                    || completedBreak.points <= 0) {
                return null;
            }
            newestFirst.add(completedBreak);
            // A break of 100 or more counts in all three rows.
            if (completedBreak.points >= 30) {
                milestones[0][completedBreak.player]++;
            }
            if (completedBreak.points >= 50) {
                milestones[1][completedBreak.player]++;
            }
            if (completedBreak.points >= 100) {
                milestones[2][completedBreak.player]++;
            }
            completedBreak = completedBreak.previous;
            expectedSerial--;
        }
        if (expectedSerial != 0) {
            return null;
        }
        for (int player = 0; player < 2; player++) {
            if (milestones[0][player] != state.breaks30[player]
                    || milestones[1][player] != state.breaks50[player]
                    || milestones[2][player] != state.breaks100[player]) {
                return null;
            }
        }
        int size = newestFirst.size();
        CompletedBreak[] breaks = new CompletedBreak[size];
        for (int index = 0; index < size; index++) {
            breaks[index] = newestFirst.get(size - 1 - index);
        }
        return breaks;
    }

    /**
     * Each event's value per ball is creditedPoints / count, which must divide evenly. For
     * example, creditedPoints 3 with count 3 adds 3 balls of value 1. A free ball is counted at
     * its credited value, whatever ballValue it holds. The totals must add up to points.
     */
    private static int[] creditedBreakPalette(PotEvent[] events, int points) {
        if (events == null || points < 0) {
            return null;
        }
        int[] palette = new int[7];
        long total = 0L;
        for (PotEvent event : events) {
            if (event == null || event.count < 1 || event.creditedPoints < 1
                    || event.creditedPoints % event.count != 0) {
                return null;
            }
            int value = event.creditedPoints / event.count;
            if (value < 1 || value > 7
                    || !event.freeBall && event.ballValue != value
                    || event.freeBall && (event.ballValue < 0 || event.ballValue > 7)) {
                return null;
            }
            if (palette[value - 1] > Integer.MAX_VALUE - event.count) {
                return null;
            }
            palette[value - 1] += event.count;
            total += event.creditedPoints;
        }
        return total == points ? palette : null;
    }

    /**
     * For example, {2, 0, 0, 0, 0, 0, 2} gives 2*1 + 2*7 = 16 points from 4 pots. Sums use long to
     * avoid overflow.
     */
    private static boolean validBreakPalette(int[] palette, int points, int pots) {
        if (palette == null || palette.length != 7) {
            return false;
        }
        long total = 0L;
        long balls = 0L;
        for (int index = 0; index < 7; index++) {
            if (palette[index] < 0) {
                return false;
            }
            total += (long) palette[index] * (index + 1);
            balls += palette[index];
        }
        return total == points && balls == pots;
    }

    public synchronized int[][] highestBreakBallCounts() {
        if (state.highestBreakCompositionVersion != 1
                || state.highestBreak == null || state.highestBreak.length != 2) {
            return null;
        }
        CompletedBreak[] breaks = completedBreaks();
        if (breaks == null) {
            return null;
        }
        int[][] palettes = new int[2][7];
        int[] best = new int[2];
        for (CompletedBreak completedBreak : breaks) {
            if (!validBreakPalette(completedBreak.creditedBalls,
                    completedBreak.points, completedBreak.pots)) {
                return null;
            }
            // The strict > keeps the earliest break among equal highs. A player with no breaks
            // keeps an all-zero palette and a best of 0.
            if (completedBreak.points > best[completedBreak.player]) {
                best[completedBreak.player] = completedBreak.points;
                palettes[completedBreak.player] = completedBreak.creditedBalls.clone();
            }
        }
        // The live break replaces a completed one only when it is strictly higher.
        if (state.currentBreak > best[state.currentPlayer]) {
            if (!state.visitHistoryAvailable) {
                return null;
            }
            int[] current = creditedBreakPalette(state.visitPots, state.currentBreak);
            if (current == null) {
                return null;
            }
            best[state.currentPlayer] = state.currentBreak;
            palettes[state.currentPlayer] = current;
        }
        // The derived bests must agree with the stored highestBreak, otherwise the result is null.
        return Arrays.equals(best, state.highestBreak) ? palettes : null;
    }

    public synchronized long[] totalPoints() {
        long[] totals = new long[2];
        boolean currentFrameRecorded = false;
        for (CompletedFrame completedFrame : state.completedFrames) {
            for (int player = 0; player < 2; player++) {
                totals[player] += completedFrame.scores[player];
            }
            // Once the current frame number is recorded, the live scores are not added again.
            if (completedFrame.number == state.frameNumber) {
                currentFrameRecorded = true;
            }
        }
        if (!currentFrameRecorded) {
            for (int player = 0; player < 2; player++) {
                totals[player] += state.scores[player];
            }
        }
        return totals;
    }

    public synchronized int timedCompletedFrames() {
        int timed = 0;
        for (CompletedFrame completedFrame : state.completedFrames) {
            if (completedFrame.durationMillis >= 0L) {
                timed++;
            }
        }
        return timed;
    }

    public synchronized long averageFrameMillis() {
        long total = 0L;
        int timed = 0;
        for (CompletedFrame completedFrame : state.completedFrames) {
            if (completedFrame.durationMillis >= 0L) {
                total += completedFrame.durationMillis;
                timed++;
            }
        }
        // Untimed frames have negative durations and are skipped. Division truncates; for example,
        // 1,000,000 ms over 3 frames gives 333,333.
        return timed == 0 ? -1L : total / timed;
    }

    public synchronized long[] lastPotAgeMillis() {
        refreshClock();
        long[] ages = new long[2];
        Arrays.fill(ages, -1L);
        if (!state.timingAvailable || state.timerReviewRequired
                || state.clockRecoveryRequired) {
            return ages;
        }
        for (int player = 0; player < 2; player++) {
            // A negative lastPotMatchMillis means no pot yet, so the age stays -1.
            if (state.lastPotMatchMillis[player] >= 0L) {
                ages[player] = Math.max(0L,
                        state.activeMatchMillis - state.lastPotMatchMillis[player]);
            }
        }
        return ages;
    }

    public synchronized boolean singleRedsAvailable() {
        return state.potStatisticsVersion == 1
                && state.scoringStatisticsAvailable && state.frameHistoryComplete;
    }

    public synchronized int[] singleReds() {
        return singleRedsAvailable()
                ? state.singleReds.clone() : new int[] {-1, -1};
    }

    public synchronized boolean potDroughtAvailable() {
        return singleRedsAvailable() && state.potDroughtClockComplete
                && state.timingAvailable && !state.timerReviewRequired
                && !state.clockRecoveryRequired;
    }

    public synchronized long[] longestPotDroughtMillis() {
        refreshClock();
        if (!potDroughtAvailable()) {
            return new long[] {-1L, -1L};
        }
        long[] droughts = state.longestClosedPotDroughtMillis.clone();
        for (int player = 0; player < 2; player++) {
            // A player without a pot yet is measured from the start of the match clock.
            droughts[player] = Math.max(droughts[player], Math.max(0L,
                    state.activeMatchMillis - Math.max(0L, state.lastPotMatchMillis[player])));
        }
        return droughts;
    }

    public synchronized long currentShotAgeMillis() {
        refreshClock();
        if (!state.timingAvailable || state.timerReviewRequired
                || state.clockRecoveryRequired || !state.frameStarted
                || state.frameComplete || state.matchComplete) {
            return -1L;
        }
        // These phases always report -1, even when a clock value exists.
        if (state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING
                || state.phase == Phase.BLUE_SHOOTOUT) {
            return -1L;
        }
        // A running or paused shot clock takes precedence over the automatic estimate.
        if (state.shotClockRunning || state.shotClockPaused) {
            return state.shotElapsedMillis;
        }
        if (state.shotInProgress || isTimed()
                || !state.automaticShotAgeAvailable) {
            return -1L;
        }
        return Math.max(0L, state.activeMatchMillis
                - state.automaticShotStartedMatchMillis);
    }

    /**
     * True only when an age exists and it comes from the automatic estimate.
     */
    public synchronized boolean currentShotEstimated() {
        return currentShotAgeMillis() >= 0L
                && !state.shotClockRunning && !state.shotClockPaused;
    }

    public synchronized long observedNormalShotAgeMillis() {
        refreshClock();
        if (isTimed() || state.shotClockRunning || state.shotClockPaused
                || state.shotInProgress || !state.timingAvailable
                || state.timerReviewRequired || state.clockRecoveryRequired
                || !state.frameStarted || state.frameComplete || state.matchComplete
                || state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING
                || state.phase == Phase.BLUE_SHOOTOUT
                || !state.observedNormalBoundaryAvailable
                || state.observedNormalBoundaryPlayer != state.currentPlayer) {
            return -1L;
        }
        return Math.max(0L, state.activeMatchMillis
                - state.observedNormalBoundaryMatchMillis);
    }

    /**
     * Also moves the observed-normal boundary to the same moment, provided its own conditions
     * hold.
     */
    private void observeAutomaticShotBoundary() {
        if (isTimed() || !state.timingAvailable
                || state.timerReviewRequired || state.clockRecoveryRequired) {
            return;
        }
        state.automaticShotAgeAvailable = true;
        state.automaticShotStartedMatchMillis = state.activeMatchMillis;
        observeNormalShotBoundary();
    }

    /**
     * Reads saved data; deeply nested histories that overflow the caller's stack are retried
     * on a worker thread with a larger stack.
     */
    public static <T> T readSaved(final byte[] bytes, final Class<T> type)
            throws IOException, ClassNotFoundException {
        try {
            return readSavedDirect(bytes, type);
        } catch (StackOverflowError ignored) {
            // Only one fallback worker runs at a time. Other callers whose direct read also
            // overflowed wait here in turn.
            synchronized (LEGACY_READ_LOCK) {
                final Object[] result = new Object[1];
                final Throwable[] failure = new Throwable[1];
                // The retry reads the same bytes again from the start. The 8_388_608-byte stack
                // size is a request that the platform may round or ignore.
                Thread worker = new Thread(null, new Runnable() {
                    @Override public void run() {
                        try { result[0] = readSavedDirect(bytes, type); }
                        catch (Throwable cause) { failure[0] = cause; }
                    }
                }, "Saved-match-reader", 8_388_608L);
                // A daemon worker does not keep the JVM alive at exit if it is still reading.
                worker.setDaemon(true);
                worker.start();
                boolean interrupted = false;
                // Join is retried until the worker has finished, so result and failure are never
                // read while it still runs. An interruption is remembered and restored afterwards
                // rather than abandoning the read.
                for (;;) {
                    try {
                        worker.join();
                        break;
                    } catch (InterruptedException ignoredJoinInterruption) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Failures are rethrown with their own type where the signature allows. A second
                // stack overflow becomes an IOException, and any other Throwable is wrapped in
                // one.
                Throwable cause = failure[0];
                if (cause instanceof StackOverflowError) {
                    throw new IOException("Saved match history could not be read within "
                            + "the supported depth.", cause);
                }
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause != null) {
                    throw new IOException("Saved match data could not be read.", cause);
                }
                return type.cast(result[0]);
            }
        }
    }

    private static <T> T readSavedDirect(byte[] bytes, Class<T> type)
            throws IOException, ClassNotFoundException {
        try (ObjectInputStream input = new ObjectInputStream(
                new ByteArrayInputStream(bytes))) {
            // The filter has to be in place before any object is read from the stream.
            input.setObjectInputFilter(SAVED_CLASSES);
            // A root object of another type fails here with ClassCastException, and a null root
            // comes back as null.
            return type.cast(input.readObject());
        }
    }

    private void observeNormalShotBoundary() {
        // Boundaries are kept only for rulesVersion 3 and later.
        if (state.rulesVersion < 3
                || isTimed() || !state.timingAvailable
                || state.timerReviewRequired || state.clockRecoveryRequired) {
            return;
        }
        state.observedNormalBoundaryAvailable = true;
        state.observedNormalBoundaryPlayer = state.currentPlayer;
        state.observedNormalBoundaryMatchMillis = state.activeMatchMillis;
    }

    /**
     * Counts only when the boundary belongs to the current player. Negative intervals are clamped
     * to 0.
     */
    private void recordObservedNormalShot() {
        if (state.rulesVersion < 3
                || isTimed() || state.shotClockRunning
                || state.shotClockPaused || state.shotInProgress
                || !state.timingAvailable || state.timerReviewRequired
                || state.clockRecoveryRequired
                || !state.observedNormalBoundaryAvailable
                || state.observedNormalBoundaryPlayer != state.currentPlayer) {
            return;
        }
        long interval = Math.max(0L, state.activeMatchMillis
                - state.observedNormalBoundaryMatchMillis);
        // With shotTimeV2Commands set, an out-of-range interval is dropped rather than clamped.
        if (shotTimeV2Commands && !validNormalShotInterval(interval)) {
            return;
        }
        state.observedNormalShots[state.currentPlayer]++;
        state.observedNormalShotTimeMillis[state.currentPlayer]
                += interval;
    }

    /**
     * From 2,000 to 300,000 ms, both bounds inclusive.
     */
    private static boolean validNormalShotInterval(long millis) {
        return millis >= 2_000L
                && millis <= 300_000L;
    }
}
