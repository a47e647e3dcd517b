package club.nordalin.snooker;
import java.io.Serializable;

public final class MatchEngine implements Serializable {

    /**
     * Snapshot of one finished break. Every field is final and set once by the private
     * constructor, so a record cannot change after creation except through the private
     * creditedBalls array.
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
         * Points to an earlier break record, or is null. This lets records link back through
         * earlier breaks, and every State copy holding this record shares that whole chain.
         */
        private final CompletedBreak previous;
        private final int[] creditedBalls;

        /**
         * Private, so only code inside MatchEngine can build a record and assign its serial and
         * the two best-break flags.
         */
        private CompletedBreak(int player, int points, int pots, int serial,
                boolean improvedPersonalBest, boolean reachedOpponentBest, CompletedBreak previous,
                int[] creditedBalls) {
            this.player = player;
            this.points = points;
            this.pots = pots;
            this.serial = serial;
            this.improvedPersonalBest = improvedPersonalBest;
            this.reachedOpponentBest = reachedOpponentBest;
            this.previous = previous;
            // Cloned so that later changes to the caller's array do not change this record. Null
            // stays null rather than becoming an empty array.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }

    /**
     * Mutable match snapshot. Per-player arrays hold two entries, indexed by player 0 or 1, as the
     * two-element defaults in the copy constructor show.
     */
    public static final class State implements Serializable {
        /**
         * Starts at -1 until a winner index is set. The pending-player, offender and tie-start
         * fields in this class also start at -1.
         */
        public int frameWinner = -1;
        public int matchWinner = -1;
        public String matchEndReason = "";
        private int safetyPendingPlayer = -1;
        private int potSuccessPendingPlayer = -1;
        private int currentPointsWithoutReplyPlayer = -1;
        private int breakOffPendingPlayer = -1;
        public String statisticsNote = "";
        public int missOffender = -1;
        public String frameDecisionReason = "";
        private int tieStartingSide = -1;
        public String[] players;
        public int[] scores;
        public int[] framesWon;
        public int[] highestBreak;
        public int[] handicap;
        public boolean playerFlagsEnabled;
        public String[] playerCountries;
        public int bestOf;
        public int redsAtStart;

        public int startingPlayer;
        public int frameNumber;
        public int breaker;
        public int currentPlayer;
        public int currentBreak;
        public int redsRemaining;
        public int nextColor;
        private boolean redStrokeOpen;
        private boolean redRestorationAllowed;
        private boolean normalStrokePending;
        private boolean selectionNeedsAdvance;
        private boolean foulSelectionOpen;
        private int foulSelectionOffender;
        private int[] foulSelectionMembers;
        public Phase phase;
        public boolean frameComplete;
        public boolean matchComplete;
        public boolean matchEndedEarly;
        public String lastAction;
        public boolean paused;
        public boolean timingAvailable;
        public boolean visitHistoryAvailable;
        public PotEvent[] visitPots;
        public PotEvent[][] lastVisitPots;
        public int[] lastVisitBreak;
        public boolean[] lastVisitHistoryAvailable;

        private long activeMatchMillis;
        private long rerackDiscardedMillis;
        private long activeFrameMillis;

        public Mode mode;
        public Format format;
        public String[][] teams;
        public boolean doubles;
        public boolean matchDraw;
        public boolean statisticsAvailable;
        public int statisticsCoverageVersion;
        private boolean statisticsCoverageInitialized;
        public int potStatisticsVersion;
        private boolean potStatisticsInitialized;
        private boolean potDroughtClockComplete;
        public int[] singleReds;
        private long[] longestClosedPotDroughtMillis;
        public int breakHistoryVersion;
        private boolean breakHistoryInitialized;
        public int highestBreakCompositionVersion;
        private boolean breakHistoryComplete;
        public int safetyStatisticsVersion;
        private boolean safetyStatisticsInitialized;
        private boolean safetyStatisticsComplete;
        private boolean safetySuppressHandover;
        private int[] safetyAttempts;
        private int[] safetySuccesses;
        private boolean foulSafetyChoicePending;
        private boolean foulSafetyChoiceCounted;
        private int foulSafetyChoiceOffender;
        public int potSuccessVersion;
        private boolean potSuccessInitialized;
        private boolean potSuccessComplete;
        private int[] potAttempts;
        private int[] potSuccesses;
        public int frameBallStatisticsVersion;
        private boolean frameBallStatisticsInitialized;
        private boolean frameBallStatisticsComplete;
        private int[][] frameBalls;
        public int frameBallAllStatisticsVersion;
        private boolean frameBallAllStatisticsInitialized;
        private boolean frameBallAllStatisticsComplete;
        private int[][] allFrameBalls;
        public int creditedBallStatisticsVersion;
        private boolean creditedBallStatisticsInitialized;
        private boolean creditedBallStatisticsComplete;
        public int[][] creditedPotCountByBall;
        public int comebackStatisticsVersion;
        private boolean comebackStatisticsInitialized;
        private boolean comebackStatisticsComplete;
        private int[] largestComeback;
        private int[] frameLargestDeficit;
        public int pointsWithoutReplyVersion;
        private boolean pointsWithoutReplyInitialized;
        private boolean pointsWithoutReplyComplete;
        private long[] pointsWithoutReplyMax;
        private long currentPointsWithoutReply;
        public int breakOffStatisticsVersion;
        private boolean breakOffStatisticsInitialized;
        private boolean breakOffStatisticsComplete;
        private int[] breakOffAttempts;
        private int[] breakOffSuccesses;
        private boolean breakOffEligible;
        private boolean breakOffOpeningStroke;
        public boolean scoringStatisticsAvailable;
        public int rulesVersion;
        public int correctionCount;
        public int missSequence;
        public int[] recordedStrokes;
        public int[] estimatedTimedShots;
        public int[] potCount;
        public int[] foulCount;
        public int[][] potCountByBall;
        public int[] pointsScored;
        public int[] foulPointsReceived;
        public int[] penaltyCount;
        public int[] penaltyPointsReceived;
        public int[] visits;
        public int[] breaks50;
        public int[] breaks100;
        public long[] shotTimeMillis;
        public long[] tableTimeMillis;
        public long[] observedNormalShotTimeMillis;
        public int[] observedNormalShots;
        public int[] observedNormalHandoverShots;
        public int[] blueAttempts;
        public int[] bluePots;
        public int[] blueLastResults;
        public int[] blueDecidingPoints;
        public boolean breakStatisticsAvailable;
        public boolean frameHistoryComplete;
        public int[] breaks30;
        public int[] qualifyingBreakCount;
        public long[] qualifyingBreakPoints;
        public CompletedFrame[] completedFrames;
        public CompletedBreak lastCompletedBreak;
        public long[] lastShotMillis;
        public long[] lastPotMatchMillis;
        public boolean[] lastShotEstimated;
        private int completedBreakSerial;
        private int visitPreviousHighest;
        private int visitPreviousOpponentHighest;
        private boolean visitBreakBaselineKnown;
        private boolean automaticShotAgeAvailable;
        private long automaticShotStartedMatchMillis;
        private boolean observedNormalBoundaryAvailable;
        private int observedNormalBoundaryPlayer;
        private long observedNormalBoundaryMatchMillis;
        private boolean visitHasStroke;
        private int frameStrokes;
        private FrameStatistics frameBaseline;
        private boolean[] retainMemberAfterVisit;
        private int tieStartingMember;

        /**
         * Private, so a State is only created inside MatchEngine, by this constructor or the
         * copying one.
         */
        private State() {
        }

        // Deep copy; arrays missing from older saved states get default values.
        private State(State original) {
            // These arrays are cloned without a null check, so a source state lacking any of them
            // makes this constructor throw NullPointerException. Only the fields with a null guard
            // may be absent.
            players = original.players.clone();
            scores = original.scores.clone();
            framesWon = original.framesWon.clone();
            highestBreak = original.highestBreak.clone();
            // An absent handicap becomes zero for both players.
            handicap = original.handicap == null ? new int[2] : original.handicap.clone();
            playerFlagsEnabled = original.playerFlagsEnabled;
            // Absent countries become one empty string per player, so the copy never holds a null
            // country array.
            playerCountries = original.playerCountries == null ? new String[]{"", ""}
                    : original.playerCountries.clone();
            bestOf = original.bestOf;
            redsAtStart = original.redsAtStart;
            startingPlayer = original.startingPlayer;
            frameNumber = original.frameNumber;
            breaker = original.breaker;
            currentPlayer = original.currentPlayer;
            currentBreak = original.currentBreak;
            redsRemaining = original.redsRemaining;
            nextColor = original.nextColor;
            redStrokeOpen = original.redStrokeOpen;
            redRestorationAllowed = original.redRestorationAllowed;
            normalStrokePending = original.normalStrokePending;
            selectionNeedsAdvance = original.selectionNeedsAdvance;
            foulSelectionOpen = original.foulSelectionOpen;
            foulSelectionOffender = original.foulSelectionOffender;
            foulSelectionMembers = original.foulSelectionMembers == null ? null
                    : original.foulSelectionMembers.clone();
            frameWinner = original.frameWinner;
            matchWinner = original.matchWinner;
            phase = original.phase;
            frameComplete = original.frameComplete;
            matchComplete = original.matchComplete;
            matchEndedEarly = original.matchEndedEarly;
            matchEndReason = original.matchEndReason;
            lastAction = original.lastAction;
            paused = original.paused;
            timingAvailable = original.timingAvailable;
            visitHistoryAvailable = original.visitHistoryAvailable;
            // This copies the array but not its PotEvent elements, so both states refer to the
            // same event objects.
            visitPots = original.visitPots.clone();
            // Only rows 0 and 1 are copied, one per player. A source with fewer rows throws
            // ArrayIndexOutOfBoundsException, and any further rows are dropped. Each row clone is
            // shallow, so the PotEvent objects are shared with the original.
            lastVisitPots = new PotEvent[][] {
                original.lastVisitPots[0].clone(), original.lastVisitPots[1].clone() };
            lastVisitBreak = original.lastVisitBreak.clone();
            lastVisitHistoryAvailable = original.lastVisitHistoryAvailable.clone();
            activeMatchMillis = original.activeMatchMillis;
            rerackDiscardedMillis = original.rerackDiscardedMillis;
            activeFrameMillis = original.activeFrameMillis;
            mode = original.mode;
            format = original.format;
            // Assumes exactly two teams and copies only the member arrays. The names can be shared
            // because Java Strings are immutable.
            teams = new String[][] { original.teams[0].clone(), original.teams[1].clone() };
            doubles = original.doubles;
            matchDraw = original.matchDraw;
            statisticsAvailable = original.statisticsAvailable;
            statisticsCoverageVersion = original.statisticsCoverageVersion;
            statisticsCoverageInitialized = original.statisticsCoverageInitialized;
            potStatisticsVersion = original.potStatisticsVersion;
            potStatisticsInitialized = original.potStatisticsInitialized;
            potDroughtClockComplete = original.potDroughtClockComplete;
            singleReds = original.singleReds == null ? new int[2]
                    : original.singleReds.clone();
            longestClosedPotDroughtMillis = original.longestClosedPotDroughtMillis == null ? new long[2]
                    : original.longestClosedPotDroughtMillis.clone();
            breakHistoryVersion = original.breakHistoryVersion;
            breakHistoryInitialized = original.breakHistoryInitialized;
            highestBreakCompositionVersion = original.highestBreakCompositionVersion;
            breakHistoryComplete = original.breakHistoryComplete;
            safetyStatisticsVersion = original.safetyStatisticsVersion;
            safetyStatisticsInitialized = original.safetyStatisticsInitialized;
            safetyStatisticsComplete = original.safetyStatisticsComplete;
            safetySuppressHandover = original.safetySuppressHandover;
            safetyAttempts = original.safetyAttempts == null ? new int[2] : original.safetyAttempts.clone();
            safetySuccesses = original.safetySuccesses == null ? new int[2] : original.safetySuccesses.clone();
            safetyPendingPlayer = original.safetyPendingPlayer;
            foulSafetyChoicePending = original.foulSafetyChoicePending;
            foulSafetyChoiceCounted = original.foulSafetyChoiceCounted;
            foulSafetyChoiceOffender = original.foulSafetyChoiceOffender;
            potSuccessVersion = original.potSuccessVersion;
            potSuccessInitialized = original.potSuccessInitialized;
            potSuccessComplete = original.potSuccessComplete;
            potAttempts = original.potAttempts == null ? new int[2] : original.potAttempts.clone();
            potSuccesses = original.potSuccesses == null ? new int[2] : original.potSuccesses.clone();
            potSuccessPendingPlayer = original.potSuccessPendingPlayer;
            frameBallStatisticsVersion = original.frameBallStatisticsVersion;
            frameBallStatisticsInitialized = original.frameBallStatisticsInitialized;
            frameBallStatisticsComplete = original.frameBallStatisticsComplete;
            // The same helper copies all three two-level ball tables (frameBalls, allFrameBalls
            // and creditedPotCountByBall), so all three follow one copying rule.
            frameBalls = copyCreditedBalls(original.frameBalls);
            frameBallAllStatisticsVersion = original.frameBallAllStatisticsVersion;
            frameBallAllStatisticsInitialized =
                    original.frameBallAllStatisticsInitialized;
            frameBallAllStatisticsComplete =
                    original.frameBallAllStatisticsComplete;
            allFrameBalls = copyCreditedBalls(original.allFrameBalls);
            creditedBallStatisticsVersion = original.creditedBallStatisticsVersion;
            creditedBallStatisticsInitialized = original.creditedBallStatisticsInitialized;
            creditedBallStatisticsComplete = original.creditedBallStatisticsComplete;
            creditedPotCountByBall = copyCreditedBalls(original.creditedPotCountByBall);
            comebackStatisticsVersion = original.comebackStatisticsVersion;
            comebackStatisticsInitialized = original.comebackStatisticsInitialized;
            comebackStatisticsComplete = original.comebackStatisticsComplete;
            largestComeback = original.largestComeback == null ? new int[2]
                    : original.largestComeback.clone();
            frameLargestDeficit = original.frameLargestDeficit == null ? new int[2]
                    : original.frameLargestDeficit.clone();
            pointsWithoutReplyVersion = original.pointsWithoutReplyVersion;
            pointsWithoutReplyInitialized = original.pointsWithoutReplyInitialized;
            pointsWithoutReplyComplete = original.pointsWithoutReplyComplete;
            pointsWithoutReplyMax = original.pointsWithoutReplyMax == null ? new long[2]
                    : original.pointsWithoutReplyMax.clone();
            currentPointsWithoutReplyPlayer = original.currentPointsWithoutReplyPlayer;
            currentPointsWithoutReply = original.currentPointsWithoutReply;
            breakOffStatisticsVersion = original.breakOffStatisticsVersion;
            breakOffStatisticsInitialized =
                    original.breakOffStatisticsInitialized;
            breakOffStatisticsComplete =
                    original.breakOffStatisticsComplete;
            breakOffAttempts = original.breakOffAttempts == null ? new int[2]
                    : original.breakOffAttempts.clone();
            breakOffSuccesses = original.breakOffSuccesses == null ? new int[2]
                    : original.breakOffSuccesses.clone();
            breakOffPendingPlayer = original.breakOffPendingPlayer;
            breakOffEligible = original.breakOffEligible;
            breakOffOpeningStroke = original.breakOffOpeningStroke;
            scoringStatisticsAvailable = original.scoringStatisticsAvailable;
            rulesVersion = original.rulesVersion;
            correctionCount = original.correctionCount;
            frameAttempt = original.frameAttempt;
            rerackCount = original.rerackCount;
            statisticsNote = original.statisticsNote;
            frameTimingEstimated = original.frameTimingEstimated;
            missSequence = original.missSequence;
            missWarningAt = original.missWarningAt;
            missOffender = original.missOffender;
            lastWasMissReplacement = original.lastWasMissReplacement;
            teamMember = original.teamMember.clone();
            frameFirstMembers = original.frameFirstMembers.clone();
            frameStarted = original.frameStarted;
            frameTimeExpired = original.frameTimeExpired;
            refereeDecisionsVersion = original.refereeDecisionsVersion;
            frameDecisionPending = original.frameDecisionPending;
            refereeShotAlertsVersion = original.refereeShotAlertsVersion;
            frameDecisionBallPotted = original.frameDecisionBallPotted;
            // A null reason is stored as an empty string, so the copy's frameDecisionReason is
            // never null.
            frameDecisionReason = original.frameDecisionReason != null
                    ? original.frameDecisionReason : "";
            shotClockRunning = original.shotClockRunning;
            shotClockPaused = original.shotClockPaused;
            shotInProgress = original.shotInProgress;
            ballInHand = original.ballInHand;
            shotLimitMillis = original.shotLimitMillis;
            shotElapsedMillis = original.shotElapsedMillis;
            shotDeadlineFrameMillis = original.shotDeadlineFrameMillis;
            timerReviewRequired = original.timerReviewRequired;
            clockRecoveryRequired = original.clockRecoveryRequired;
            timedShots = original.timedShots.clone();
            recordedStrokes = original.recordedStrokes.clone();
            estimatedTimedShots = original.estimatedTimedShots == null ? new int[2] : original.estimatedTimedShots.clone();
            potCount = original.potCount.clone();
            foulCount = original.foulCount.clone();
            // Only the first two rows are copied, one per player. Each row of per-ball counts is
            // cloned, so the copy's counts can change without touching the original.
            potCountByBall = new int[][] {
                original.potCountByBall[0].clone(), original.potCountByBall[1].clone() };
            pointsScored = original.pointsScored.clone();
            foulPointsReceived = original.foulPointsReceived.clone();
            penaltyCount = original.penaltyCount.clone();
            penaltyPointsReceived = original.penaltyPointsReceived.clone();
            visits = original.visits.clone();
            breaks50 = original.breaks50.clone();
            breaks100 = original.breaks100.clone();
            shotTimeMillis = original.shotTimeMillis.clone();
            tableTimeMillis = original.tableTimeMillis.clone();
            observedNormalShotTimeMillis = original.observedNormalShotTimeMillis == null ? new long[2]
                    : original.observedNormalShotTimeMillis.clone();
            observedNormalShots = original.observedNormalShots == null ? new int[2]
                    : original.observedNormalShots.clone();
            observedNormalHandoverShots = original.observedNormalHandoverShots == null ? new int[2]
                    : original.observedNormalHandoverShots.clone();
            blueAttempts = original.blueAttempts.clone();
            bluePots = original.bluePots.clone();
            // Unlike most per-player defaults, an absent value becomes -1 for both players, not 0.
            blueLastResults = original.blueLastResults == null ? new int[]{-1, -1}
                    : original.blueLastResults.clone();
            blueDecidingPoints = original.blueDecidingPoints == null ? new int[2]
                    : original.blueDecidingPoints.clone();
            breakStatisticsAvailable = original.breakStatisticsAvailable;
            frameHistoryComplete = original.frameHistoryComplete;
            breaks30 = original.breaks30 == null ? new int[2] : original.breaks30.clone();
            qualifyingBreakCount = original.qualifyingBreakCount == null ? new int[2]
                    : original.qualifyingBreakCount.clone();
            qualifyingBreakPoints = original.qualifyingBreakPoints == null ? new long[2]
                    : original.qualifyingBreakPoints.clone();
            completedFrames = copyFrames(original.completedFrames);
            // The record is shared rather than copied. CompletedBreak fields are final and its
            // creditedBalls array was cloned when it was built, so both states reach the same
            // chain of records through previous.
            lastCompletedBreak = original.lastCompletedBreak;
            // Absent timestamps become -1 for both players rather than the 0 that new long[2]
            // would give. The next two arrays follow the same rule.
            lastShotMillis = original.lastShotMillis == null ? new long[]{-1, -1}
                    : original.lastShotMillis.clone();
            lastPotMatchMillis = original.lastPotMatchMillis == null ? new long[]{-1, -1}
                    : original.lastPotMatchMillis.clone();
            lastShotEstimated = original.lastShotEstimated == null ? new boolean[2]
                    : original.lastShotEstimated.clone();
            completedBreakSerial = original.completedBreakSerial;
            visitPreviousHighest = original.visitPreviousHighest;
            visitPreviousOpponentHighest = original.visitPreviousOpponentHighest;
            visitBreakBaselineKnown = original.visitBreakBaselineKnown;
            automaticShotAgeAvailable = original.automaticShotAgeAvailable;
            automaticShotStartedMatchMillis = original.automaticShotStartedMatchMillis;
            observedNormalBoundaryAvailable = original.observedNormalBoundaryAvailable;
            observedNormalBoundaryPlayer = original.observedNormalBoundaryPlayer;
            observedNormalBoundaryMatchMillis = original.observedNormalBoundaryMatchMillis;
            visitHasStroke = original.visitHasStroke;
            frameStrokes = original.frameStrokes;
            // This copies the reference only, so the original and the copy use the same
            // frameBaseline object.
            frameBaseline = original.frameBaseline;
            retainMemberAfterVisit = original.retainMemberAfterVisit == null
                    ? new boolean[2] : original.retainMemberAfterVisit.clone();
            tieStartingSide = original.tieStartingSide;
            tieStartingMember = original.tieStartingMember;
        }
    }

}
