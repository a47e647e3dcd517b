package club.nordalin.snooker;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MatchEngine implements Serializable {

    private State state;

    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }
    public enum Format { BEST_OF, TOTAL }

    /** Frame phase. */
    public enum Phase { REDS, COLOR_AFTER_RED, COLORS, RESPOT_PENDING, RESPOTTED_BLACK, BLUE_PENDING, BLUE_SHOOTOUT }

    public interface Clock {
        long nowMillis();
    }

    /** A pot recorded during a visit; count covers several reds potted with one stroke. */
    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int ballValue;
        public final int creditedPoints;
        public final int count;
        public final boolean freeBall;
        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // && binds tighter than ||, so ballValue 0 passes only when freeBall is set; 1 to 7
            // always passes.
            require(ballValue >= 1 && ballValue <= 7 || ballValue == 0 && freeBall,
                    "Unknown physical colour is only valid for a free ball");
            this.ballValue=ballValue;
            this.creditedPoints=creditedPoints;
            this.count=count;
            this.freeBall=freeBall;
        }
    }

    /** A finished frame. */
    public static final class CompletedFrame implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int number;
        public final int[] scores;
        public final int winner;
        public final long durationMillis;
        public final boolean timingEstimated;
        public final int[] blueDecidingPoints;
        private final int[] blueAttempts;
        private final int[] bluePots;
        private CompletedFrame(int number, int[] scores, int winner,
                long durationMillis, boolean timingEstimated,
                int[] blueDecidingPoints,
                int[] blueAttempts, int[] bluePots) {
            this.number=number;
            // Copies here mean a later change to the caller's arrays cannot alter a finished
            // frame.
            this.scores=scores.clone();
            this.winner=winner;
            this.durationMillis=durationMillis;
            this.timingEstimated=timingEstimated;
            // A missing array becomes a zero pair, so blueDecidingPoints is never null; the
            // attempt and pot arrays keep null to mean "not recorded".
            this.blueDecidingPoints = blueDecidingPoints==null
                    ? new int[2] : blueDecidingPoints.clone();
            this.blueAttempts=blueAttempts==null ? null : blueAttempts.clone();
            this.bluePots=bluePots==null ? null : bluePots.clone();
        }
        /** Deep copy so nested arrays cannot alias live state. */
        private CompletedFrame copy() {
            // The constructor clones every array, so passing the fields back through it gives a
            // copy that shares no arrays.
            return new CompletedFrame(number, scores, winner,
                    durationMillis, timingEstimated, blueDecidingPoints,
                    blueAttempts, bluePots);
        }

        /** Defensive copy of the blue-ball attempts, or null when not recorded. */
        public int[] blueAttempts() {
            return blueAttempts==null ? null : blueAttempts.clone();
        }

        /** Defensive copy of the blue-ball pots, or null when not recorded. */
        public int[] bluePots() {
            return bluePots==null ? null : bluePots.clone();
        }
    }

    // --- State ---------------------------------------------------------
    /** Complete mutable match state. */
    public static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * -1 means no winner yet.
         */
        public int frameWinner = -1;
        public int matchWinner = -1;
        public String matchEndReason;
        private int safetyPendingPlayer;
        private int potSuccessPendingPlayer;
        public String statisticsNote;
        public String frameDecisionReason;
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
        private boolean redStrokeOpen, redRestorationAllowed;
        private boolean normalStrokePending, selectionNeedsAdvance, foulSelectionOpen;
        private int foulSelectionOffender;
        private int[] foulSelectionMembers;
        public Phase phase;
        public boolean frameComplete, matchComplete, matchEndedEarly;
        public String lastAction;
        public boolean paused;
        public boolean timingAvailable;
        public boolean visitHistoryAvailable;
        private long activeMatchMillis, rerackDiscardedMillis, activeFrameMillis;
        /** Pots made in the current visit. */
        public PotEvent[] visitPots;
        public PotEvent[][] lastVisitPots;
        public int[] lastVisitBreak;
        public boolean[] lastVisitHistoryAvailable;
        public Mode mode;
        public Format format;
        public String[][] teams; public boolean doubles; public boolean matchDraw;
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
        private boolean safetyStatisticsInitialized, safetyStatisticsComplete;
        private boolean safetySuppressHandover;
        private int[] safetyAttempts, safetySuccesses;
        private boolean foulSafetyChoicePending;
        private boolean foulSafetyChoiceCounted;
        private int foulSafetyChoiceOffender;
        public int potSuccessVersion;
        private boolean potSuccessInitialized, potSuccessComplete;
        private int[] potAttempts, potSuccesses;
        public int frameBallStatisticsVersion;
        private boolean frameBallStatisticsInitialized, frameBallStatisticsComplete;
        private int[][] frameBalls;
        public int frameBallAllStatisticsVersion;
        private boolean frameBallAllStatisticsInitialized, frameBallAllStatisticsComplete;
        private int[][] allFrameBalls;
        public int creditedBallStatisticsVersion;
        private boolean creditedBallStatisticsInitialized, creditedBallStatisticsComplete;
        public int[][] creditedPotCountByBall;
        public int comebackStatisticsVersion;
        private boolean comebackStatisticsInitialized, comebackStatisticsComplete;
        private int[] largestComeback;
        private int[] frameLargestDeficit;
        public int pointsWithoutReplyVersion;
        private boolean pointsWithoutReplyInitialized, pointsWithoutReplyComplete;
        private long[] pointsWithoutReplyMax;
        private long currentPointsWithoutReply;
        private int currentPointsWithoutReplyPlayer;
        public int breakOffStatisticsVersion;
        private boolean breakOffStatisticsInitialized, breakOffStatisticsComplete;
        private int[] breakOffAttempts, breakOffSuccesses;
        private int breakOffPendingPlayer;
        private boolean breakOffEligible, breakOffOpeningStroke;
        public boolean scoringStatisticsAvailable;

        public int rulesVersion;
        public int correctionCount;
        public int frameAttempt, rerackCount;
        public boolean frameTimingEstimated;
        public int missSequence, missWarningAt;
        public int missOffender;
        public boolean lastWasMissReplacement;
        /** Team member currently at the table for each side. */
        public int[] teamMember;
        public int[] frameFirstMembers;
        private int tieStartingSide;
        public boolean frameStarted, frameTimeExpired;
        public int refereeDecisionsVersion;
        /** Play is blocked until the frame result is confirmed. */
        public boolean frameDecisionPending;
        public int refereeShotAlertsVersion;
        public boolean frameDecisionBallPotted;
        public boolean shotClockRunning, shotClockPaused;
        public boolean shotInProgress;
        public boolean ballInHand;
        public long shotLimitMillis, shotElapsedMillis;
        public long shotDeadlineFrameMillis;
        public boolean timerReviewRequired;
        /** Play is blocked until the recovered clocks are reviewed. */
        public boolean clockRecoveryRequired;
        public int[] timedShots;
    }

    private void scoring() {
        playing();
        if (state.rulesVersion >= 3) {
            ensure(state.frameStarted, "Press Play to start the frame");
            // Frame time is checked only while the shot clock runs. The shot-time check is skipped
            // when referee shot alerts are on, so play can continue until the referee acts.
            if (isTimed() && state.shotClockRunning) {
                ensure(state.refereeShotAlertsVersion>0 || shotTimeRemainingMillis()>0,
                        "Shot time expired: record the time foul");
                ensure(frameTimeRemainingMillis()>0, "The frame time has expired");
            }
        }
        // Untimed frames always pass. Timed frames need a marked cue strike, or, from rules
        // version 3, a running shot clock. The message depends on which of these applies.
        ensure(!isTimed() || state.shotInProgress || state.rulesVersion >= 3 && state.shotClockRunning,
                state.rulesVersion >= 3 ? "Press Play to start the shot clock"
                        : "Mark Cue strike before recording the stroke result");
    }
    private void recordStrokeResult() { recordStrokeResult(true); }
    private void recordStrokeResult(boolean legallyStruck) {
        // Only a legal stroke settles pending choices and counts toward statistics. A non-legal
        // result still clears the miss sequence and resets the per-stroke flags below.
        if (legallyStruck) finishFoulSafetyChoice();
        if (legallyStruck && state.breakOffEligible) {
            // This must run before frameStrokes is incremented below: only a legal first stroke by
            // the breaker on the reds counts as the break-off.
            state.breakOffOpeningStroke = state.frameStrokes == 0
                    && state.currentPlayer == state.breaker
                    && state.phase == Phase.REDS
                    && !state.frameComplete && !state.matchComplete;
            // Cleared after the first legal stroke, so the break-off is judged only once per
            // frame.
            state.breakOffEligible=false;
        }
        if (legallyStruck) state.safetySuppressHandover=false;
        clearMissSequence();
        if (legallyStruck) recordObservedNormalShot();
        if (legallyStruck && state.rulesVersion >= 3 && state.shotClockRunning) {
            state.timedShots[state.currentPlayer]++;
            state.estimatedTimedShots[state.currentPlayer]++;
            state.shotTimeMillis[state.currentPlayer]+=state.shotElapsedMillis;
            captureLastShot(true);
        }
        // Untimed frames start with their first recorded stroke; the timing is only an estimate.
        if (legallyStruck && !state.frameStarted && !isTimed()) {
            state.frameStarted=true; state.frameTimingEstimated=true;
        }
        if (legallyStruck) state.recordedStrokes[state.currentPlayer]++;
        if (legallyStruck) observeAutomaticShotBoundary();
        // Before rules version 3, a stroke that is not legally struck still counts toward the
        // frame's strokes.
        if (legallyStruck || state.rulesVersion < 3) {
            state.frameStrokes++; state.visitHasStroke=true;
        }
        // The stroke is finished, so every per-stroke flag and the shot clock are reset, legal or
        // not.
        state.normalStrokePending=false; state.selectionNeedsAdvance=false;
        state.foulSelectionOpen=false; state.shotInProgress=false;
        state.shotClockRunning=false; state.shotClockPaused=false; state.ballInHand=false; state.timerReviewRequired=false;
    }
    /** Ends or holds a timed frame whose frame time ran out with the stroke. */
    private void afterStrokeResult() {
        if (isTimed() && !state.frameComplete && state.phase != Phase.BLUE_PENDING
                && state.phase != Phase.BLUE_SHOOTOUT && state.frameStarted
                && frameTimeRemainingMillis()==0) {
            state.frameTimeExpired=true;
            // With referee decisions enabled, the frame is held for confirmation instead of ended.
            // An existing hold is not reopened.
            if (state.refereeDecisionsVersion>0) {
                if (!state.frameDecisionPending) holdFrameDecision("TIME");
            } else finishTimedFrame();
        }
    }
    private void changeSide() {
        // Runs while currentPlayer is still the outgoing side, with the incoming side as argument.
        observeSafetyHandover(1-state.currentPlayer);
        if (state.doubles) {
            // The retain flag keeps the same team member for one change of side only, then is
            // cleared; otherwise members alternate 0 and 1.
            if (state.retainMemberAfterVisit[state.currentPlayer]) {
                state.retainMemberAfterVisit[state.currentPlayer]=false;
            } else {
                state.teamMember[state.currentPlayer]=1-state.teamMember[state.currentPlayer];
            }
        }
        state.currentPlayer = 1 - state.currentPlayer;
        // Runs after the switch, so the boundary belongs to the incoming player.
        observeNormalShotBoundary();
    }
    private void clearMissSequence() { state.missSequence=0; state.missWarningAt=0; state.missOffender=-1; state.lastWasMissReplacement=false; }

    private void markStatisticsIncomplete(String note) {
        state.statisticsAvailable=false; state.statisticsNote=note;
    }
    private void markScoringStatisticsIncomplete(String note) {
        state.scoringStatisticsAvailable=false;
        // Pending safety, pot-success and break-off observations are dropped so no half-counted
        // stroke is added later.
        state.safetyStatisticsComplete=false; cancelSafetyPending();
        state.potSuccessComplete=false;
        cancelPotSuccessPending();
        state.frameBallStatisticsComplete=false;
        state.frameBallAllStatisticsComplete=false;
        state.pointsWithoutReplyComplete=false;
        state.breakOffStatisticsComplete=false; cancelBreakOffObservation();
        state.creditedBallStatisticsComplete=false;
        state.comebackStatisticsComplete=false;
        // This also clears statisticsAvailable and sets the note.
        markStatisticsIncomplete(note);
    }

    /** Tie-only seat alignment for a known opening player. */
    private void setTieStarter(int starter, int starterMember) {
        // Set even in singles before the early return.
        state.teamMember[starter]=starterMember;
        if (!state.doubles) return;
        // Seats run 0 to 3: the side offset is 0 for the breaker and 1 for the other side, and 2
        // is added when the starter is not its side's first member. The next seat gives the
        // opponent. For example, a breaker's second member gives seat 2, so the next seat is 3,
        // and 3/2 = 1 flips the opponent to its second member.
        int openerSeat=(starter==state.breaker ? 0 : 1)
                + (starterMember ^ state.frameFirstMembers[starter])*2;
        openerSeat=(openerSeat+1)%4;
        state.teamMember[1-starter]=state.frameFirstMembers[1-starter]^(openerSeat/2);
    }

    private void notPaused() { ensure(!state.paused, "Resume the match before recording an action"); }
    private void activeFrame() {
        notPaused();
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        // A best-of match ends at a majority: bestOf 7 needs 4 frames, bestOf 8 needs 5. TOTAL
        // format has no such limit.
        ensure(state.format != Format.BEST_OF || Math.max(state.framesWon[0], state.framesWon[1]) < state.bestOf/2 + 1, "The match is already complete");
    }
    private void playing() {
        activeFrame();
        // The order of these checks decides which message is shown when several apply.
        ensure(!state.frameDecisionPending,
                "Confirm the frame result or choose the tiebreak");
        ensure(!state.clockRecoveryRequired,
                "Review the recovered clocks and resume before recording play");
        ensure(state.phase != Phase.RESPOT_PENDING, "Choose who plays first on the re-spotted black");
        ensure(state.phase != Phase.BLUE_PENDING && state.phase != Phase.BLUE_SHOOTOUT, "Use the blue-ball shootout controls");
    }

    private void checkScoreAddition(int side, int points) {
        // Comparing against MAX_VALUE minus points avoids forming the sum, which could wrap. Both
        // score and break are checked because both receive the points.
        require(state.scores[side] <= Integer.MAX_VALUE - points, "Score limit exceeded");
        require(state.currentBreak <= Integer.MAX_VALUE - points, "Break limit exceeded");
    }

    public static String playerName(String name) {
        require(name != null && !name.trim().isEmpty(), "Enter a player name");
        // Checked on the untrimmed name because trim() would silently drop tabs and line breaks at
        // the ends.
        for (int i=0; i<name.length(); i++) {
            char c=name.charAt(i);
            require(c>=0x20 && c!=0x7F,
                    "Player names cannot contain tabs, line breaks or control characters");
        }
        String t=name.trim();
        // The limit counts code points, so a character outside the BMP counts once.
        require(t.codePointCount(0,t.length())<=32,
                "Player names must be no longer than 32 characters");
        boolean hasLetter=false;
        for (int i=0; i<t.length();) {
            int cp=t.codePointAt(i); i+=Character.charCount(cp);
            Character.UnicodeScript script=Character.UnicodeScript.of(cp);
            boolean letter=Character.isLetter(cp) && (script==Character.UnicodeScript.LATIN
                    || script==Character.UnicodeScript.CYRILLIC);
            require(letter || cp=='.' || cp==' ' || cp=='\'' || cp=='\u2019',
                    "Use Latin or Cyrillic letters, spaces, dots or apostrophes only");
            hasLetter |= letter;
        }
        // Rejects names made only of dots, spaces or apostrophes.
        require(hasLetter, "Enter a player name containing a letter");
        return t;
    }
    private static void player(int p) { require(p==0||p==1, "Unknown player"); }
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    private static void ensure(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    private static String teamLabel(String[] team) {
        // A one-element array is a singles side; otherwise the first two names are joined.
        return team.length == 1 ? team[0] : team[0] + " / " + team[1];
    }

    private static String ballName(int value) {
        // Values 1 to 7 map red to black. Any other value throws, which is why freeBallAction
        // handles colour 0 itself.
        return new String[]{"red","yellow","green","brown","blue","pink","black"}[value-1];
    }

    private static String potAction(String team, int value) {
        return team + ": " + ballName(value) + " potted (+" + value + ")";
    }

    private static String redsAction(String team, int count) {
        return team + ": " + count + (count == 1 ? " red" : " reds") + " potted (+" + count + ")";
    }

    private static String freeBallAction(String team, int color, int points) {
        if (color == 0) return team + ": free ball potted (+" + points + ")";
        return team + ": free ball potted (" + ballName(color) + ", +" + points + ")";
    }

    /** Translates a Russian action line into English; unknown lines are returned unchanged. */
    private static String englishAction(String action, String[] teams) {
        if (action==null) return null;
        // The whole line is tried first. Then a known suffix is stripped, the rest translated, and
        // the suffix appended in English.
        String translated=englishBaseAction(action, teams);
        if (translated!=null) return translated;
        String tied=". Равный счёт: переставленный чёрный";
        if (action.endsWith(tied)) {
            translated=englishBaseAction(action.substring(0,
                    action.length()-tied.length()), teams);
            if (translated!=null) return translated+". Scores tied: re-spotted black";
        }
        for (String team : teams) {
            String winner=". Победитель фрейма: "+team;
            if (action.endsWith(winner)) {
                translated=englishBaseAction(action.substring(
                        0, action.length()-winner.length()), teams);
                if (translated!=null) return translated+". Frame winner: "+team;
            }
        }
        // Unknown lines come back unchanged; only a null action returns null.
        return action;
    }
    private static String englishBaseAction(String action, String[] teams) {
        for (String team : teams) {
            if (action.equals("Матч создан. Разбивает: " + team))
                return "Match started. Break-off: " + team;
            if (action.equals("Ход: " + team))
                return "At the table: " + team;
            if (action.equals("Фрейм присуждён: " + team))
                return "Frame awarded to: " + team;
            if (action.equals("Переставленный чёрный. Ход: " + team))
                return "Re-spotted black. At the table: " + team;
            // Quoting lets names with dots or other regex characters match literally.
            String name = Pattern.quote(team);
            // Digit ranges follow the recorded values: a ball 1 to 7, reds 1 to 15, a free-ball
            // colour 2 to 7, a foul 4 to 7. Anything else leaves the line untranslated.
            Matcher pot = Pattern.compile(name+": шар \\+([1-7])")
                    .matcher(action);
            if (pot.matches()) return potAction(team, Integer.parseInt(pot.group(1)));
            Matcher reds = Pattern.compile(name+": красных одним ударом \\+([1-9]|1[0-5])")
                    .matcher(action);
            if (reds.matches()) return redsAction(team, Integer.parseInt(reds.group(1)));
            Matcher free = Pattern.compile(name+": свободный шар ([2-7]), зачтено \\+([1-7])")
                    .matcher(action);
            if (free.matches()) return freeBallAction(team,
                    Integer.parseInt(free.group(1)), Integer.parseInt(free.group(2)));
            Matcher frame = Pattern.compile("Фрейм ([0-9]+)\\. Разбивает: "+name)
                    .matcher(action);
            if (frame.matches())
                return "Frame " + frame.group(1) + ". Break-off: " + team;
            Matcher foul = Pattern.compile("Фол: "+name+
                    ", \\+([4-7]) сопернику(?:, красных убрано: ([1-9]|1[0-5]))?")
                    .matcher(action);
            if (foul.matches()) return "Foul: " + team + ", +" + foul.group(1)
                    + " points to opponent"
                    + (foul.group(2) == null ? "" : ", reds removed: " + foul.group(2));
        }
        Matcher score=Pattern.compile(
                "Коррекция судьи: ([0-9]+):([0-9]+), красных ([0-9]+)").matcher(action);
        if (score.matches())
            return "Referee correction: " + score.group(1) + ":" + score.group(2)
                    + ", reds remaining: " + score.group(3);
        // null, not the input, so englishAction can still try the suffix forms.
        return null;
    }
}
