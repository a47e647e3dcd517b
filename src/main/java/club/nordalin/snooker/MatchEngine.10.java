package club.nordalin.snooker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MatchEngine implements Serializable {

    public interface Clock {
        long nowMillis();
    }

    private static final class FixedClock implements Clock {
        private final long at;

        FixedClock(long at) {
            this.at = at;
        }

        @Override
        public long nowMillis() {
            // The same instant is returned on every call.
            return at;
        }
    }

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
     * A completed visit, linked to the visit completed before it.
     */
    public static final class CompletedBreak implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int player;
        public final int points;
        public final int pots;
        public final int serial;
        public final boolean improvedPersonalBest;
        public final boolean reachedOpponentBest;
        /**
         * This links to the break completed before this one and is null for the first, so the
         * breaks form a chain from newest to oldest.
         */
        private final CompletedBreak previous;
        private final int[] creditedBalls;

        private CompletedBreak(int player, int points, int pots, int serial,
                               boolean improvedPersonalBest, boolean reachedOpponentBest,
                               CompletedBreak previous, int[] balls) {
            this.player = player;
            this.points = points;
            this.pots = pots;
            this.serial = serial;
            this.improvedPersonalBest = improvedPersonalBest;
            this.reachedOpponentBest = reachedOpponentBest;
            this.previous = previous;
            // The array is copied so that later writes to the caller's array do not change a
            // recorded break. A null array stays null.
            this.creditedBalls = balls == null ? null : balls.clone();
        }
    }

    public static final class State implements Serializable {
        public int currentPlayer;
        public int currentBreak;
        public PotEvent[] visitPots;
        public boolean visitHistoryAvailable;
        public int breakHistoryVersion;
        public int highestBreakCompositionVersion;
        private boolean breakHistoryComplete;
        public int safetyStatisticsVersion;
        private boolean safetyStatisticsComplete;
        private int[] safetyAttempts;
        private int[] safetySuccesses;
        private int safetyPendingPlayer;
        public int potSuccessVersion;
        private boolean potSuccessComplete;
        private int[] potAttempts;
        private int[] potSuccesses;
        private int potSuccessPendingPlayer;
        public int frameBallStatisticsVersion;
        private boolean frameBallStatisticsComplete;
        private int[][] frameBalls;
        public int frameBallAllStatisticsVersion;
        private boolean frameBallAllStatisticsComplete;
        private int[][] allFrameBalls;
        public int creditedBallStatisticsVersion;
        private boolean creditedBallStatisticsComplete;
        public int[][] creditedPotCountByBall;
        public int comebackStatisticsVersion;
        private boolean comebackStatisticsComplete;
        private int[] largestComeback;
        private int[] frameLargestDeficit;
        public int pointsWithoutReplyVersion;
        private boolean pointsWithoutReplyComplete;
        private long[] pointsWithoutReplyMax;
        private int currentPointsWithoutReplyPlayer;
        private long currentPointsWithoutReply;
        public int breakOffStatisticsVersion;
        private boolean breakOffStatisticsComplete;
        private int[] breakOffAttempts;
        private int[] breakOffSuccesses;
        private int breakOffPendingPlayer;
        public boolean scoringStatisticsAvailable;
        public int[] potCount;
        public int[] breaks30;
        public int[] breaks50;
        public int[] breaks100;
        public boolean breakStatisticsAvailable;
        public int[] highestBreak;
        /**
         * This is the newest break in the chain, and its serial must equal completedBreakSerial.
         */
        public CompletedBreak lastCompletedBreak;
        private int completedBreakSerial;

        public boolean safetyStatisticsAvailable() {
            // Usable only at version 1 with the complete flag and scoring statistics set.
            // safetyPendingPlayer may be -1 for none, or 0 or 1, and successes may never exceed
            // attempts.
            if (safetyStatisticsVersion != 1 || !safetyStatisticsComplete
                    || !scoringStatisticsAvailable || safetyAttempts == null
                    || safetySuccesses == null || safetyAttempts.length != 2
                    || safetySuccesses.length != 2 || safetyPendingPlayer < -1
                    || safetyPendingPlayer > 1) return false;
            for (int player = 0; player < 2; player++)
                if (safetyAttempts[player] < 0 || safetySuccesses[player] < 0
                        || safetySuccesses[player] > safetyAttempts[player])
                    return false;
            return true;
        }

        public int[] safetyAttempts() {
            // Callers get a copy, or {-1, -1} when the figures fail validation, so the stored
            // array cannot be changed from outside.
            return safetyStatisticsAvailable()
                    ? safetyAttempts.clone() : new int[]{-1, -1};
        }

        public int[] safetySuccesses() {
            return safetyStatisticsAvailable()
                    ? safetySuccesses.clone() : new int[]{-1, -1};
        }

        public boolean creditedBallStatisticsAvailable() {
            if (creditedBallStatisticsVersion != 1
                    || !creditedBallStatisticsComplete
                    || !scoringStatisticsAvailable
                    || creditedPotCountByBall == null
                    || creditedPotCountByBall.length != 2
                    || potCount == null || potCount.length != 2)
                return false;
            for (int player = 0; player < 2; player++) {
                int[] balls = creditedPotCountByBall[player];
                if (balls == null || balls.length != 7) return false;
                // The seven counts are summed in a long so the total cannot overflow before it is
                // compared.
                long total = 0L;
                for (int count : balls) {
                    if (count < 0) return false;
                    total += count;
                }
                // Per-ball counts must add up to the player's pot count.
                if (potCount[player] < 0 || total != potCount[player])
                    return false;
            }
            return true;
        }

        public int[][] creditedPotCountByBall() {
            if (creditedBallStatisticsAvailable())
                return copyCreditedBalls(creditedPotCountByBall);
            // Every cell is -1 when the figures fail validation, so callers can tell that apart
            // from a zero count.
            int[][] balls = new int[2][7];
            for (int[] row : balls) Arrays.fill(row, -1);
            return balls;
        }

        public boolean largestComebackAvailable() {
            if (comebackStatisticsVersion != 1
                    || !comebackStatisticsComplete
                    || !scoringStatisticsAvailable
                    || largestComeback == null
                    || largestComeback.length != 2
                    || frameLargestDeficit == null
                    || frameLargestDeficit.length != 2)
                return false;
            for (int player = 0; player < 2; player++) {
                // Only non-negativity is checked, with no relation between the comeback and the
                // deficit.
                if (largestComeback[player] < 0
                        || frameLargestDeficit[player] < 0) return false;
            }
            return true;
        }

        public int[] largestComeback() {
            return largestComebackAvailable()
                    ? largestComeback.clone() : new int[]{-1, -1};
        }

        /**
         * Returns the completed breaks oldest first, or null when the chain
         * of serials or the 30/50/100 break counts do not match.
         */
        public CompletedBreak[] completedBreaks() {
            if (breakHistoryVersion != 1 || !breakHistoryComplete
                    || !scoringStatisticsAvailable
                    || !breakStatisticsAvailable) return null;
            List<CompletedBreak> ascending = new ArrayList<>();
            int expectedSerial = completedBreakSerial;
            int[][] threshold = new int[3][2];
            for (CompletedBreak item = lastCompletedBreak; item != null;
                 item = item.previous) {
                // The post-decrement runs only after the expectedSerial < 1 check, so serials must
                // fall by exactly one per link: with completedBreakSerial 3 the chain must read 3,
                // 2, 1.
                if (expectedSerial < 1 || item.serial != expectedSerial--
                        || item.player < 0 || item.player > 1
                        || item.points <= 0) return null;
                ascending.add(item);
                // The thresholds nest, so a break of 120 counts once in each of the 30, 50 and 100
                // rows.
                if (item.points >= 30) threshold[0][item.player]++;
                if (item.points >= 50) threshold[1][item.player]++;
                if (item.points >= 100) threshold[2][item.player]++;
            }
            // A chain that ends before serial 1 leaves expectedSerial above zero and is rejected.
            // A zero serial with no chain yields an empty array.
            if (expectedSerial != 0) return null;
            // The recounted thresholds must match the stored breaks30, breaks50 and breaks100
            // exactly, or no history is returned.
            for (int player = 0; player < 2; player++)
                if (threshold[0][player] != breaks30[player]
                        || threshold[1][player] != breaks50[player]
                        || threshold[2][player] != breaks100[player])
                    return null;
            CompletedBreak[] completed
                    = new CompletedBreak[ascending.size()];
            // The chain was read newest first, so it is reversed here to put the oldest break
            // first.
            for (int i = 0; i < completed.length; i++)
                completed[i] = ascending.get(completed.length - 1 - i);
            return completed;
        }

        public int[][] highestBreakBallCounts() {
            if (highestBreakCompositionVersion != 1
                    || highestBreak == null || highestBreak.length != 2)
                return null;
            CompletedBreak[] completed = completedBreaks();
            if (completed == null) return null;
            int[][] counts = new int[2][7];
            int[] best = new int[2];
            for (CompletedBreak visit : completed) {
                if (!validBreakPalette(visit.creditedBalls,
                        visit.points, visit.pots)) return null;
                // The comparison is strict, so of two equal best breaks the earlier one keeps its
                // ball counts. A player with no break keeps best 0 and a row of zeros.
                if (visit.points > best[visit.player]) {
                    best[visit.player] = visit.points;
                    counts[visit.player] = visit.creditedBalls.clone();
                }
            }
            // The visit still in progress counts as a break when it beats the player's completed
            // best. currentPlayer must be 0 or 1 here.
            if (currentBreak > best[currentPlayer]) {
                if (!visitHistoryAvailable) return null;
                int[] palette = creditedBreakPalette(
                        visitPots, currentBreak);
                if (palette == null) return null;
                best[currentPlayer] = currentBreak;
                counts[currentPlayer] = palette;
            }
            // The counts are returned only when the recomputed bests agree with highestBreak for
            // both players.
            return Arrays.equals(best, highestBreak) ? counts : null;
        }

        public boolean potSuccessAvailable() {
            // This uses the same rules as the safety figures: version 1, complete, pending player
            // -1 to 1, and successes no more than attempts.
            if (potSuccessVersion != 1 || !potSuccessComplete
                    || !scoringStatisticsAvailable || potAttempts == null
                    || potSuccesses == null || potAttempts.length != 2
                    || potSuccesses.length != 2 || potSuccessPendingPlayer < -1
                    || potSuccessPendingPlayer > 1) return false;
            for (int player = 0; player < 2; player++)
                if (potAttempts[player] < 0 || potSuccesses[player] < 0
                        || potSuccesses[player] > potAttempts[player])
                    return false;
            return true;
        }

        public int[] potAttempts() {
            return potSuccessAvailable()
                    ? potAttempts.clone() : new int[]{-1, -1};
        }

        public int[] potSuccesses() {
            return potSuccessAvailable()
                    ? potSuccesses.clone() : new int[]{-1, -1};
        }

        public int potSuccessPendingPlayer() {
            // When the figures fail validation this returns -1, the same value used for no pending
            // player.
            return potSuccessAvailable() ? potSuccessPendingPlayer : -1;
        }

        public boolean frameBallStatisticsAvailable() {
            if (frameBallStatisticsVersion != 1
                    || !frameBallStatisticsComplete
                    || !scoringStatisticsAvailable || frameBalls == null
                    || frameBalls.length != 2) return false;
            for (int[] side : frameBalls) {
                // Index 0 of each side must be zero here, while allFrameBalls accepts any
                // non-negative value at that index.
                if (side == null || side.length != 7
                        || side[0] != 0) return false;
                for (int count : side)
                    if (count < 0) return false;
            }
            return true;
        }

        public int[][] frameBalls() {
            return frameBallStatisticsAvailable()
                    ? copyCreditedBalls(frameBalls)
                    : new int[][]{
                            {-1, -1, -1, -1, -1, -1, -1},
                            {-1, -1, -1, -1, -1, -1, -1}
                    };
        }

        public boolean frameBallAllStatisticsAvailable() {
            if (frameBallAllStatisticsVersion != 1
                    || !frameBallAllStatisticsComplete
                    || !scoringStatisticsAvailable || allFrameBalls == null
                    || allFrameBalls.length != 2) return false;
            for (int[] side : allFrameBalls) {
                if (side == null || side.length != 7)
                    return false;
                for (int count : side)
                    if (count < 0) return false;
            }
            return true;
        }

        public int[][] allFrameBalls() {
            return frameBallAllStatisticsAvailable()
                    ? copyCreditedBalls(allFrameBalls)
                    : new int[][]{
                            {-1, -1, -1, -1, -1, -1, -1},
                            {-1, -1, -1, -1, -1, -1, -1}
                    };
        }

        public boolean pointsWithoutReplyAvailable() {
            if (pointsWithoutReplyVersion != 1
                    || !pointsWithoutReplyComplete
                    || !scoringStatisticsAvailable
                    || pointsWithoutReplyMax == null
                    || pointsWithoutReplyMax.length != 2
                    || currentPointsWithoutReplyPlayer < -1
                    || currentPointsWithoutReplyPlayer > 1
                    || currentPointsWithoutReply < 0
                    || currentPointsWithoutReply > 9007199254740991L)
                return false;
            for (long count : pointsWithoutReplyMax)
                if (count < 0 || count > 9007199254740991L) return false;
            // With no player on a run (-1), the current run and both maxima must all be zero.
            // Otherwise the current run must be positive and no larger than that player's recorded
            // maximum.
            return currentPointsWithoutReplyPlayer == -1
                    ? currentPointsWithoutReply == 0L
                            && pointsWithoutReplyMax[0] == 0L
                            && pointsWithoutReplyMax[1] == 0L
                    : currentPointsWithoutReply > 0L && currentPointsWithoutReply
                            <= pointsWithoutReplyMax[currentPointsWithoutReplyPlayer];
        }

        public long[] pointsWithoutReply() {
            return pointsWithoutReplyAvailable()
                    ? pointsWithoutReplyMax.clone() : new long[]{-1L, -1L};
        }

        public int currentPointsWithoutReplyPlayer() {
            return pointsWithoutReplyAvailable()
                    ? currentPointsWithoutReplyPlayer : -1;
        }

        public long currentPointsWithoutReply() {
            return pointsWithoutReplyAvailable()
                    ? currentPointsWithoutReply : -1L;
        }

        public boolean breakOffStatisticsAvailable() {
            // This uses the same rules as the safety figures: version 1, complete, pending player
            // -1 to 1, and successes no more than attempts.
            if (breakOffStatisticsVersion != 1
                    || !breakOffStatisticsComplete
                    || !scoringStatisticsAvailable
                    || breakOffAttempts == null || breakOffSuccesses == null
                    || breakOffAttempts.length != 2
                    || breakOffSuccesses.length != 2
                    || breakOffPendingPlayer < -1
                    || breakOffPendingPlayer > 1) return false;
            for (int player = 0; player < 2; player++)
                if (breakOffAttempts[player] < 0
                        || breakOffSuccesses[player] < 0
                        || breakOffSuccesses[player] > breakOffAttempts[player])
                    return false;
            return true;
        }

        public int[] breakOffAttempts() {
            return breakOffStatisticsAvailable()
                    ? breakOffAttempts.clone() : new int[]{-1, -1};
        }

        public int[] breakOffSuccesses() {
            return breakOffStatisticsAvailable()
                    ? breakOffSuccesses.clone() : new int[]{-1, -1};
        }

        public int breakOffPendingPlayer() {
            return breakOffStatisticsAvailable() ? breakOffPendingPlayer : -1;
        }

        State detachedLibraryCopy() {
            return new State(this);
        }
    }
}
