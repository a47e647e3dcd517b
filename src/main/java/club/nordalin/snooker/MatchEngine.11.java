package club.nordalin.snooker;
import java.io.Serializable;

public final class MatchEngine implements Serializable {
    private State state;

    /**
     * Record of one finished break. previous links to the break completed before it, so one
     * reference reaches the whole chain.
     */
    public static final class CompletedBreak implements Serializable {
        /**
         * A fixed serialVersionUID keeps snapshots written before fields were added readable.
         */
        private static final long serialVersionUID = 1L;

        public final int player;
        public final int points;
        public final int pots;
        public final int serial;
        public final boolean improvedPersonalBest;
        public final boolean reachedOpponentBest;
        private final CompletedBreak previous;
        private final int[] creditedBalls;

        private CompletedBreak(int player, int points, int pots, int serial, boolean improvedPersonalBest,
                boolean reachedOpponentBest, CompletedBreak previous, int[] creditedBalls) {
            this.player = player;
            this.points = points;
            this.pots = pots;
            this.serial = serial;
            this.improvedPersonalBest = improvedPersonalBest;
            this.reachedOpponentBest = reachedOpponentBest;
            this.previous = previous;
            // Cloned so that a caller's array cannot change the record afterwards. A null array
            // stays null.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }

    /*
     * Copy of a State's statistics that can be written back later. On restore, arrays missing
     * from older snapshots fall back to empty defaults.
     */
    private static final class FrameStatistics implements Serializable {
        /**
         * A fixed serialVersionUID lets older snapshots deserialize with the newer fields left at
         * their defaults, which restore() then handles.
         */
        private static final long serialVersionUID = 1L;

        final int[] highest;
        final int[] timed;
        final int[] strokes;
        final int[] estimated;
        final int[] pots;
        final int[] fouls;
        final int[] points;
        final int[] penalties;
        final int[] visits;
        final int[] fifties;
        final int[] centuries;
        final int[] nonStrokePenalties;
        final int[] nonStrokePoints;
        final int[][] byBall;
        final long[] shotTime;
        final long[] tableTime;
        final boolean available;
        final String note;
        final boolean scoringAvailable;
        final int coverageVersion;
        final int[] normalShots;
        final long[] normalShotTime;
        final int[] normalHandoverShots;
        final int potVersion;
        final int[] singleRedCounts;
        final long[] closedPotDrought;
        final int[] thirties;
        final int[] qualifying;
        final long[] breakPoints;
        final long[] lastShot;
        final long[] lastPot;
        final boolean[] lastShotEstimate;
        final boolean breakAvailable;
        final CompletedBreak lastBreak;
        final int breakSerial;
        final int breakHistoryVersion;
        final boolean breakHistoryComplete;
        final int highestBreakCompositionVersion;
        final int safetyVersion;
        final boolean safetyComplete;
        final int[] safetyAttemptCounts;
        final int[] safetySuccessCounts;
        final int safetyPending;
        final boolean safetySuppressed;
        final int potSuccessVersion;
        final boolean potSuccessComplete;
        final int[] potAttemptCounts;
        final int[] potSuccessCounts;
        final int potSuccessPending;
        final int frameBallVersion;
        final boolean frameBallComplete;
        final int[][] frameBallCounts;
        final int frameBallAllVersion;
        final boolean frameBallAllComplete;
        final int[][] frameBallAllCounts;
        final int creditedBallVersion;
        final boolean creditedBallComplete;
        final int[][] creditedBalls;
        final int comebackVersion;
        final boolean comebackComplete;
        final int[] comebackCounts;
        final int replyVersion;
        final boolean replyComplete;
        final int replyPlayer;
        final long replyPoints;
        final long[] replyMaximum;
        final int openingVersion;
        final boolean openingComplete;
        final int[] openingAttempts;
        final int[] openingSuccesses;

        /**
         * Takes a copy of the State's statistics. Each array is cloned so that later changes to
         * the State leave the snapshot unchanged.
         */
        FrameStatistics(State state) {
            highest = state.highestBreak.clone();
            timed = state.timedShots.clone();
            strokes = state.recordedStrokes.clone();
            estimated = state.estimatedTimedShots.clone();
            pots = state.potCount.clone();
            fouls = state.foulCount.clone();
            points = state.pointsScored.clone();
            penalties = state.foulPointsReceived.clone();
            visits = state.visits.clone();
            fifties = state.breaks50.clone();
            centuries = state.breaks100.clone();
            nonStrokePenalties = state.penaltyCount.clone();
            nonStrokePoints = state.penaltyPointsReceived.clone();
            // clone() on a two-dimensional array copies only the outer array. Each player's row is
            // cloned separately so the rows are not shared with the State.
            byBall = new int[][]{state.potCountByBall[0].clone(), state.potCountByBall[1].clone()};
            shotTime = state.shotTimeMillis.clone();
            tableTime = state.tableTimeMillis.clone();
            available = state.statisticsAvailable;
            note = state.statisticsNote;
            scoringAvailable = state.scoringStatisticsAvailable;
            coverageVersion = state.statisticsCoverageVersion;
            normalShots = state.observedNormalShots.clone();
            normalShotTime = state.observedNormalShotTimeMillis.clone();
            normalHandoverShots = state.observedNormalHandoverShots.clone();
            potVersion = state.potStatisticsVersion;
            singleRedCounts = state.singleReds.clone();
            closedPotDrought = state.longestClosedPotDroughtMillis.clone();
            thirties = state.breaks30.clone();
            qualifying = state.qualifyingBreakCount.clone();
            breakPoints = state.qualifyingBreakPoints.clone();
            lastShot = state.lastShotMillis.clone();
            lastPot = state.lastPotMatchMillis.clone();
            lastShotEstimate = state.lastShotEstimated.clone();
            breakAvailable = state.breakStatisticsAvailable;
            // The completed break is shared, not copied. Its fields are final and its ball array
            // is cloned on construction.
            lastBreak = state.lastCompletedBreak;
            breakSerial = state.completedBreakSerial;
            breakHistoryVersion = state.breakHistoryVersion;
            breakHistoryComplete = state.breakHistoryComplete;
            highestBreakCompositionVersion = state.highestBreakCompositionVersion;
            safetyVersion = state.safetyStatisticsVersion;
            safetyComplete = state.safetyStatisticsComplete;
            safetyAttemptCounts = state.safetyAttempts.clone();
            safetySuccessCounts = state.safetySuccesses.clone();
            safetyPending = state.safetyPendingPlayer;
            safetySuppressed = state.safetySuppressHandover;
            potSuccessVersion = state.potSuccessVersion;
            potSuccessComplete = state.potSuccessComplete;
            potAttemptCounts = state.potAttempts.clone();
            potSuccessCounts = state.potSuccesses.clone();
            potSuccessPending = state.potSuccessPendingPlayer;
            frameBallVersion = state.frameBallStatisticsVersion;
            frameBallComplete = state.frameBallStatisticsComplete;
            frameBallCounts = copyCreditedBalls(state.frameBalls);
            frameBallAllVersion = state.frameBallAllStatisticsVersion;
            frameBallAllComplete = state.frameBallAllStatisticsComplete;
            frameBallAllCounts = copyCreditedBalls(state.allFrameBalls);
            creditedBallVersion = state.creditedBallStatisticsVersion;
            creditedBallComplete = state.creditedBallStatisticsComplete;
            creditedBalls = copyCreditedBalls(state.creditedPotCountByBall);
            comebackVersion = state.comebackStatisticsVersion;
            comebackComplete = state.comebackStatisticsComplete;
            comebackCounts = state.largestComeback.clone();
            replyVersion = state.pointsWithoutReplyVersion;
            replyComplete = state.pointsWithoutReplyComplete;
            replyPlayer = state.currentPointsWithoutReplyPlayer;
            replyPoints = state.currentPointsWithoutReply;
            replyMaximum = state.pointsWithoutReplyMax.clone();
            openingVersion = state.breakOffStatisticsVersion;
            openingComplete = state.breakOffStatisticsComplete;
            openingAttempts = state.breakOffAttempts.clone();
            openingSuccesses = state.breakOffSuccesses.clone();
        }

        /**
         * Writes the snapshot back into the given State. Every array is cloned again, so the
         * snapshot can be restored more than once and later play cannot change it. Fields absent
         * from an older serialized form come back as null, 0 or false. Each array that may be
         * absent gets a zeroed two-player default. The arrays used without a null check are
         * expected in every snapshot.
         */
        void restore(State state) {
            state.highestBreak = highest.clone();
            state.timedShots = timed.clone();
            state.recordedStrokes = strokes.clone();
            // Older snapshots lack this array, so a zeroed pair is used instead.
            state.estimatedTimedShots = estimated == null ? new int[2] : estimated.clone();
            state.potCount = pots.clone();
            state.foulCount = fouls.clone();
            state.pointsScored = points.clone();
            state.foulPointsReceived = penalties.clone();
            state.visits = visits.clone();
            state.breaks50 = fifties.clone();
            state.breaks100 = centuries.clone();
            state.penaltyCount = nonStrokePenalties.clone();
            state.penaltyPointsReceived = nonStrokePoints.clone();
            // Rebuilt row by row for the same reason as in the constructor, since a shallow clone
            // would share the rows.
            state.potCountByBall = new int[][]{byBall[0].clone(), byBall[1].clone()};
            state.shotTimeMillis = shotTime.clone();
            state.tableTimeMillis = tableTime.clone();
            state.statisticsAvailable = available;
            state.statisticsNote = note;
            // Snapshots taken before coverage was versioned read coverageVersion as 0. For them,
            // scoring availability mirrors the overall availability flag.
            state.scoringStatisticsAvailable = coverageVersion > 0 ? scoringAvailable : available;
            state.statisticsCoverageVersion = coverageVersion;
            state.potStatisticsVersion = potVersion;
            state.singleReds = singleRedCounts == null ? new int[2] : singleRedCounts.clone();
            state.longestClosedPotDroughtMillis = closedPotDrought == null
                    ? new long[2] : closedPotDrought.clone();
            state.observedNormalShots = normalShots == null ? new int[2] : normalShots.clone();
            state.observedNormalHandoverShots = normalHandoverShots == null
                    ? new int[2] : normalHandoverShots.clone();
            state.observedNormalShotTimeMillis = normalShotTime == null
                    ? new long[2] : normalShotTime.clone();
            state.breaks30 = thirties == null ? new int[2] : thirties.clone();
            state.qualifyingBreakCount = qualifying == null ? new int[2] : qualifying.clone();
            state.qualifyingBreakPoints = breakPoints == null ? new long[2] : breakPoints.clone();
            state.breakStatisticsAvailable = breakAvailable;
            // Unlike the other missing arrays, these default to -1 for both players rather than 0.
            state.lastShotMillis = lastShot == null
                    ? new long[]{-1L, -1L} : lastShot.clone();
            state.lastPotMatchMillis = lastPot == null
                    ? new long[]{-1L, -1L} : lastPot.clone();
            state.lastShotEstimated = lastShotEstimate == null
                    ? new boolean[2] : lastShotEstimate.clone();
            state.lastCompletedBreak = lastBreak;
            state.completedBreakSerial = breakSerial;
            state.breakHistoryVersion = breakHistoryVersion;
            state.breakHistoryComplete = breakHistoryComplete;
            state.highestBreakCompositionVersion = highestBreakCompositionVersion;
            state.safetyStatisticsVersion = safetyVersion;
            state.safetyStatisticsComplete = safetyComplete;
            state.safetyAttempts = safetyAttemptCounts == null
                    ? new int[2] : safetyAttemptCounts.clone();
            state.safetySuccesses = safetySuccessCounts == null
                    ? new int[2] : safetySuccessCounts.clone();
            // A pending safety player is kept only for version 1 snapshots. For any other version,
            // -1 is restored instead.
            state.safetyPendingPlayer = safetyVersion == 1 ? safetyPending : -1;
            state.safetySuppressHandover = safetySuppressed;
            state.potSuccessVersion = potSuccessVersion;
            state.potSuccessComplete = potSuccessComplete;
            state.potAttempts = potAttemptCounts == null
                    ? new int[2] : potAttemptCounts.clone();
            state.potSuccesses = potSuccessCounts == null
                    ? new int[2] : potSuccessCounts.clone();
            // Same rule as the safety pending player: the pending value is trusted only when the
            // version is 1.
            state.potSuccessPendingPlayer = potSuccessVersion == 1 ? potSuccessPending : -1;
            state.frameBallStatisticsVersion = frameBallVersion;
            state.frameBallStatisticsComplete = frameBallComplete;
            // These tables go through copyCreditedBalls without a separate null default, unlike
            // creditedPotCountByBall below.
            state.frameBalls = copyCreditedBalls(frameBallCounts);
            state.frameBallAllStatisticsVersion = frameBallAllVersion;
            state.frameBallAllStatisticsComplete = frameBallAllComplete;
            state.allFrameBalls = copyCreditedBalls(frameBallAllCounts);
            state.creditedBallStatisticsVersion = creditedBallVersion;
            state.creditedBallStatisticsComplete = creditedBallComplete;
            // A missing credited-ball table is rebuilt as 2 players by 7 ball slots.
            state.creditedPotCountByBall = creditedBalls == null
                    ? new int[2][7] : copyCreditedBalls(creditedBalls);
            state.comebackStatisticsVersion = comebackVersion;
            state.comebackStatisticsComplete = comebackComplete;
            state.largestComeback = comebackCounts == null ? new int[2] : comebackCounts.clone();
            state.pointsWithoutReplyVersion = replyVersion;
            state.pointsWithoutReplyComplete = replyComplete;
            // The current run owner is restored only for version 1 snapshots, otherwise -1. The
            // run total itself is copied as stored.
            state.currentPointsWithoutReplyPlayer = replyVersion == 1 ? replyPlayer : -1;
            state.currentPointsWithoutReply = replyPoints;
            state.pointsWithoutReplyMax = replyMaximum == null ? new long[2]
                    : replyMaximum.clone();
            state.breakOffStatisticsVersion = openingVersion;
            state.breakOffStatisticsComplete = openingComplete;
            state.breakOffAttempts = openingAttempts == null ? new int[2]
                    : openingAttempts.clone();
            state.breakOffSuccesses = openingSuccesses == null ? new int[2]
                    : openingSuccesses.clone();
            // Break-off pending state is never part of the snapshot. It is always cleared on
            // restore, whatever the break-off statistics version.
            state.breakOffPendingPlayer = -1;
            state.breakOffEligible = false;
            state.breakOffOpeningStroke = false;
        }
    }
}
