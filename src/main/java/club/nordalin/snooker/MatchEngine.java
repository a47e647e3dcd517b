package club.nordalin.snooker;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;

/**
 * Rules and state for a two-sided match, with an undo history of state snapshots
 * and active-time accounting.
 */
public final class MatchEngine implements Serializable {

    /** One pot credited during a visit. */
    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int ballValue;
        public final int creditedPoints;
        public final int count;
        public final boolean freeBall;

        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // The && conditions bind before ||. A value of 0 is accepted only together with
            // freeBall; otherwise 1 to 7 is required.
            MatchEngine.require(ballValue >= 1 && ballValue <= 7 || ballValue == 0 && freeBall,
                    "Unknown physical colour is only valid for a free ball");
            this.ballValue = ballValue;
            this.creditedPoints = creditedPoints;
            this.count = count;
            this.freeBall = freeBall;
        }
    }

    /** Source of time for elapsed-time accounting. */
    public interface Clock {
        long nowMillis();
    }

    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }
    public enum Format { BEST_OF, TOTAL }

    private static final class FixedClock implements Clock {
        private final long at;
        FixedClock(long at) { this.at = at; }
        @Override public long nowMillis() { return at; }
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

    /** Metadata for a completed break and, where available, the balls credited in order. */
    public static final class CompletedBreak implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int player;
        public final int points;
        public final int pots;
        public final int serial;
        public final boolean improvedPersonalBest;
        public final boolean reachedOpponentBest;
        /** Reference to the immediately previous completed break only. */
        private final CompletedBreak previous;
        /** Null when the ball order is unavailable; otherwise a private copy. */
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
            // The copy keeps later changes to the caller's array out of the stored history.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }

    /**
     * 2^53 − 1, the largest integer a double holds exactly.
     */
    private static final long MAX_EXACT_POINTS = 9007199254740991L;
    private static final int MAX_JOURNAL = 80;
    private static final int MAX_UNDO = 512;
    private static final long serialVersionUID = 1L;
    private static final Object LEGACY_READ_LOCK = new Object();
    private static final String[] FLAG_COUNTRIES = "AD AE AF AG AI AL AM AO AQ AR AS AT AU AW AX AZ BA BB BD BE BF BG BH BI BJ BL BM BN BO BQ BR BS BT BV BW BY BZ CA CC CD CF CG CH CI CK CL CM CN CO CR CU CV CW CX CY CZ DE DJ DK DM DO DZ EC EE EG EH ER ES ET FI FJ FK FM FO FR GA GB GB-ENG GB-NIR GB-SCT GB-WLS GD GE GF GG GH GI GL GM GN GP GQ GR GS GT GU GW GY HK HM HN HR HT HU ID IE IL IM IN IO IQ IR IS IT JE JM JO JP KE KG KH KI KM KN KP KR KW KY KZ LA LB LC LI LK LR LS LT LU LV LY MA MC MD ME MF MG MH MK ML MM MN MO MP MQ MR MS MT MU MV MW MX MY MZ NA NC NE NF NG NI NL NO NP NR NU NZ OM PA PE PF PG PH PK PL PM PN PR PS PT PW PY QA RE RO RS RU RW SA SB SC SD SE SG SH SI SJ SK SL SM SN SO SR SS ST SV SX SY SZ TC TD TF TG TH TJ TK TL TM TN TO TR TT TV TW TZ UA UG UM US UY UZ VA VC VE VG VI VN VU WF WS YE YT ZA ZM ZW"
            .split(" ");
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nowMillis() {
            return System.currentTimeMillis();
        }
    };

    /** Flat list of every referenced break, filled only while writeObject runs. */
    private CompletedBreak[] aCompletedBreaks;
    /**
     * A deserialised object does not run field initialisers, so a save written without this field
     * reads it as 0, and readObject treats that as having no usable timing.
     */
    private int timingSchemaVersion = 1;
    /** Restored to the system clock after deserialisation. */
    private transient Clock clock = SYSTEM_CLOCK;
    private final Deque<State> history = new ArrayDeque<>();
    private State state;
    private int commandSemanticsVersion;
    private boolean shotTimeV2Commands;
    /** Millisecond boundary already accounted by refreshClock(). */
    private long clockSavedAt;

    public static int statisticsCoverageVersion() {
        return 1;
    }

    public static boolean quickFreeBallSupported() {
        return true;
    }

    public static boolean timeFoulPointsSupported() {
        return true;
    }

    public static boolean timedQuickFoulSupported() {
        return true;
    }

    public static boolean foulSafetyV2Supported() {
        return true;
    }

    public static boolean rerackV2Supported() {
        return true;
    }

    public static boolean refereeDecisionsSupported() {
        return true;
    }

    public static boolean refereeShotAlertsSupported() {
        return true;
    }

    public static boolean blueResultConfirmationSupported() {
        return true;
    }

    public static boolean immediateBlueResultSupported() {
        return true;
    }

    public static String[] flagCountryCodes() {
        // A copy, so callers cannot alter the shared table.
        return FLAG_COUNTRIES.clone();
    }

    /** Deep copy of another engine, including its undo history, driven by the given clock. */
    private MatchEngine(MatchEngine engine, Clock clock) {
        this.state = new State(engine.state);
        timingSchemaVersion = engine.timingSchemaVersion;
        commandSemanticsVersion = engine.commandSemanticsVersion;
        shotTimeV2Commands = engine.shotTimeV2Commands;
        clockSavedAt = engine.clockSavedAt;
        this.clock = clock;
        for (State snapshot : engine.history) {
            history.addLast(new State(snapshot));
        }
    }

    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock, int rulesVersion, int[] handicap) {
        require(clock != null, "A clock is required");
        require(rulesVersion >= 1 && rulesVersion <= 3, "Unsupported rules version");
        require(handicap != null && handicap.length == 2, "Choose a handicap for each side");
        for (int points : handicap) {
            require(points >= 0 && points <= 1000000, "Handicap must be from 0 to 1000000");
        }
        // Nonzero handicaps are accepted only with rules version 3. Versions 1 and 2 need 0 for
        // both sides.
        require(rulesVersion >= 3 || handicap[0] == 0 && handicap[1] == 0,
                "Handicap requires the current match workflow");
        this.clock = clock;
        // The first refresh measures from construction.
        clockSavedAt = clock.nowMillis();
        require(mode != null && format != null, "Choose a game type and match format");
        // Odd counts are required only for BEST_OF. TOTAL also accepts even counts from 1 to 35.
        require(bestOf >= 1 && bestOf <= 35 && (format == Format.TOTAL || bestOf % 2 == 1),
                "Best of must be odd; choose 1 to 35 frames");
        require(redsAtStart == 1 || redsAtStart == 6 || redsAtStart == 10 || redsAtStart == 15,
                "Choose 1, 6, 10 or 15 reds");
        require(mode == Mode.SNOOKER || redsAtStart == 15, "Timed games use 15 reds");
        // Shoot-out accepts only BEST_OF with bestOf 1.
        require(mode != Mode.SHOOT_OUT || format == Format.BEST_OF && bestOf == 1, "Shoot-Out is one 10-minute frame");
        require(teams != null && teams.length == 2 && teams[0] != null && teams[1] != null
                && (teams[0].length == 1 || teams[0].length == 2) && teams[0].length == teams[1].length,
                "Choose singles or two players on each side");
        // Only the outer arrays are cloned, so normalising names does not write into the caller's
        // arrays.
        String[][] copiedTeams = {teams[0].clone(), teams[1].clone()};
        for (int side = 0; side < 2; side++) {
            String[] team = copiedTeams[side];
            for (int member = 0; member < team.length; member++) {
                team[member] = playerName(team[member]);
            }
        }
        player(startingPlayer);
        state = new State();
        state.rulesVersion = rulesVersion;
        state.teams = copiedTeams;
        state.mode = mode;
        state.format = format;
        state.doubles = copiedTeams[0].length == 2;
        state.players = new String[]{teamLabel(copiedTeams[0]), teamLabel(copiedTeams[1])};
        state.scores = new int[2];
        state.handicap = handicap.clone();
        state.framesWon = new int[2];
        state.highestBreak = new int[2];
        state.bestOf = bestOf;
        state.redsAtStart = redsAtStart;
        state.startingPlayer = startingPlayer;
        state.frameNumber = 1;
        state.timingAvailable = true;
        initialiseStatistics(state, true);
        state.teamMember = new int[2];
        state.blueAttempts = new int[2];
        state.bluePots = new int[2];
        initialiseVisits(state, true);
        resetFrame();
        state.lastAction = new StringBuilder()
                .append(rulesVersion >= 3 ? "Match ready. Break-off: " : "Match started. Break-off: ")
                .append(state.players[state.breaker]).toString();
    }

    public MatchEngine(String player1, String player2, int bestOf, int redsAtStart, int startingPlayer) {
        this(player1, player2, bestOf, redsAtStart, startingPlayer, SYSTEM_CLOCK);
    }

    MatchEngine(String player1, String player2, int bestOf, int redsAtStart, int startingPlayer, Clock clock) {
        this(new String[][]{{player1}, {player2}}, Mode.SNOOKER, Format.BEST_OF, bestOf, redsAtStart,
                startingPlayer, clock);
    }

    public MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer) {
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, SYSTEM_CLOCK);
    }

    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock) {
        // Callers that give no rules version get version 2.
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, clock, 2);
    }

    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock, int rulesVersion) {
        // A zero handicap, which passes the version check for rules versions below 3.
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, clock, rulesVersion, new int[2]);
    }

    public synchronized State getState() {
        refreshClock();
        // Refreshed first so the times are current. The caller gets a new State built from the
        // live one, not the live object.
        return new State(state);
    }

    static MatchEngine legacyCreate(String[] names, int bestOf, int redsAtStart, int startingPlayer, Clock clock) {
        require(names != null && names.length == 2, "Two players required");
        // Unlike the main constructor, legacy games reject a single red.
        require(redsAtStart == 6 || redsAtStart == 10 || redsAtStart == 15, "Legacy games use 6, 10 or 15 reds");
        String[] trimmed = new String[2];
        for (int side = 0; side < 2; side++) {
            require(names[side] != null && !names[side].trim().isEmpty(), "Enter a player name");
            for (int index = 0; index < names[side].length(); index++) {
                // Rejects characters below a space, and DEL.
                require(names[side].charAt(index) >= ' ' && names[side].charAt(index) != '\u007f',
                        "Player names cannot contain control characters");
            }
            trimmed[side] = names[side].trim();
            // The limit applies to the trimmed name.
            require(trimmed[side].length() <= 80, "Legacy names are limited to 80 characters");
        }
        // Built with placeholder names, which are then replaced by the legacy names unchecked.
        MatchEngine engine = new MatchEngine("Legacy A", "Legacy B", bestOf, redsAtStart, startingPlayer, clock);
        // Overrides the rules version 2 engine built above, and marks the frame as started.
        engine.state.rulesVersion = 1;
        engine.state.frameStarted = true;
        engine.state.players = trimmed;
        engine.state.teams = new String[][]{{trimmed[0]}, {trimmed[1]}};
        // Rebuilt, because the constructor's message names a placeholder.
        engine.state.lastAction = "Match started. Break-off: " + trimmed[startingPlayer];
        return engine;
    }

    public synchronized MatchEngine copyAt(long atMillis) {
        if (atMillis < 0L) {
            throw new IllegalArgumentException("Invalid event time");
        }
        // The copy's clock is frozen. Its refreshes add time only up to atMillis, and nothing at
        // all when atMillis is before the copied boundary.
        return new MatchEngine(this, new FixedClock(atMillis));
    }

    public synchronized void useSystemClock() {
        clock = SYSTEM_CLOCK;
    }

    public synchronized void useClock(Clock clock) {
        require(clock != null, "A clock is required");
        this.clock = clock;
    }

    public synchronized boolean requiresStatistics165Commands() {
        return commandSemanticsVersion >= 165;
    }

    public synchronized boolean requiresShotTimeV2Commands() {
        return shotTimeV2Commands;
    }

    public synchronized void pause() {
        if (state.paused) {
            return;
        }
        // Refresh before setting paused, so the time up to the pause is still counted.
        activeFrame();
        refreshClock();
        state.paused = true;
        state.redStrokeOpen = false;
    }

    public synchronized void resume() {
        // Cleared on every call, including when nothing was paused.
        state.redStrokeOpen = false;
        if (!state.paused && !state.timerReviewRequired) {
            return;
        }
        // Moving the boundary to now drops the paused interval from every clock.
        clockSavedAt = clock.nowMillis();
        state.paused = false;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
    }

    public synchronized long elapsedMatchMillis() {
        refreshClock();
        // -1 means the timing is unknown, for example after loading a save without a timing
        // schema. It does not mean zero.
        return state.timingAvailable ? state.activeMatchMillis : -1L;
    }

    public synchronized long elapsedFrameMillis() {
        refreshClock();
        return state.timingAvailable ? state.activeFrameMillis : -1L;
    }

    /**
     * Adds the time since the last refresh to the running clocks. Frame and table time only
     * run while a frame is in play outside the blue phases, capped at the limit for timed frames.
     */
    private void refreshClock() {
        long nowMillis = clock.nowMillis();
        // A clock that reads earlier than the saved boundary adds nothing. For example, saved
        // 10000 and now 9000 give a delta of 0.
        long delta = Math.max(0L, nowMillis - clockSavedAt);
        if (state.timingAvailable && !state.paused && !state.timerReviewRequired && !state.frameComplete
                && !state.matchComplete && !state.frameDecisionPending) {
            if (state.shotClockRunning) {
                // Shot time takes the uncapped delta and runs even before the frame starts or
                // during the blue phases.
                state.shotElapsedMillis += delta;
            }
            // Frame, match and table time stop during the blue phases and before the frame starts.
            if (state.frameStarted && state.phase != Phase.BLUE_PENDING && state.phase != Phase.BLUE_SHOOTOUT) {
                if (isTimed()) {
                    // Caps timed frames at their limit. For example, a limit of 600000, 599000
                    // already used and a delta of 5000 add only 1000. The outer max keeps the
                    // delta at 0 when the frame is already at or past its limit.
                    delta = Math.min(delta, Math.max(0L, frameLimitMillis() - state.activeFrameMillis));
                }
                state.activeMatchMillis += delta;
                state.activeFrameMillis += delta;
                // All table time in the interval goes to whoever is current at refresh time.
                // Refresh before changing currentPlayer so the earlier time stays with the earlier
                // player.
                state.tableTimeMillis[state.currentPlayer] += delta;
                if (state.shotClockPaused && isTimed()) {
                    // While the shot clock is paused in a timed frame, the deadline moves with
                    // frame time, so the remaining shot time does not shrink.
                    state.shotDeadlineFrameMillis += delta;
                }
            }
        }
        // The boundary never moves backwards. In the example above it stays at 10000, so a later
        // reading of 10500 adds only 500. Time that passes while the clocks are not running is
        // still consumed here and is never counted later.
        clockSavedAt = Math.max(clockSavedAt, nowMillis);
    }

    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        refreshClock();
        ArrayList<CompletedBreak> list = new ArrayList<>();
        // Breaks are matched by reference, so a chain shared by several snapshots is collected
        // once.
        IdentityHashMap<CompletedBreak, Boolean> seen = new IdentityHashMap<>();
        collectBreaks(this.state, list, seen);
        for (State snapshot : history) {
            collectBreaks(snapshot, list, seen);
        }
        // Default serialisation writes object fields in name order, so this array goes out before
        // history and state. Because it is ordered oldest first, each break's previous is already
        // written when the break itself is written, and the chain is never serialised by deep
        // recursion.
        aCompletedBreaks = list.toArray(new CompletedBreak[list.size()]);
        try {
            stream.defaultWriteObject();
        } finally {
            // Cleared even when writing fails, so the array only ever holds data during
            // writeObject.
            aCompletedBreaks = null;
        }
    }

    private static void collectBreaks(State state, ArrayList<CompletedBreak> list,
            IdentityHashMap<CompletedBreak, Boolean> seen) {
        collectBreakChain(state.lastCompletedBreak, list, seen);
        if (state.frameBaseline != null) {
            collectBreakChain(state.frameBaseline.lastBreak, list, seen);
        }
    }

    /** Appends the not yet seen part of a break chain, oldest break first. */
    private static void collectBreakChain(CompletedBreak completedBreak, ArrayList<CompletedBreak> list,
            IdentityHashMap<CompletedBreak, Boolean> seen) {
        ArrayList<CompletedBreak> newest = new ArrayList<>();
        // Walks back until it meets a break already collected; that break's older links were
        // listed before it, so the walk stops there.
        for (; completedBreak != null && !seen.containsKey(completedBreak); completedBreak = completedBreak.previous) {
            newest.add(completedBreak);
        }
        // Reversed so the oldest break comes first. For example, a chain C → B → A with A already
        // seen appends B, then C.
        for (int index = newest.size() - 1; index >= 0; index--) {
            CompletedBreak item = newest.get(index);
            list.add(item);
            seen.put(item, Boolean.TRUE);
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        aCompletedBreaks = null;
        // The clock is transient and is null after reading, so it must be set before any timing
        // call.
        clock = SYSTEM_CLOCK;
        // Saves without a timing schema carry no usable timing.
        boolean legacyTiming = timingSchemaVersion == 0;
        // Saves missing either visit array get fresh, empty visits marked as having no history.
        initialiseMissingVisits(this.state);
        for (State snapshot : history) {
            initialiseMissingVisits(snapshot);
        }
        initialiseMissingExtensions(this.state);
        for (State snapshot : history) {
            initialiseMissingExtensions(snapshot);
        }
        if (legacyTiming) {
            this.state.timingAvailable = false;
            for (State snapshot : history) {
                snapshot.timingAvailable = false;
            }
            clockSavedAt = clock.nowMillis();
            // Marks the object as current, so a later save is not treated as legacy again.
            timingSchemaVersion = 1;
        }
    }

    private static void initialiseMissingVisits(State state) {
        // If either array is missing, every visit field is reset, not just the missing one.
        if (state.visitPots == null || state.lastVisitPots == null) {
            initialiseVisits(state, false);
        }
    }

    private static void initialiseVisits(State state, boolean visitHistoryAvailable) {
        state.visitPots = new PotEvent[0];
        state.visitHistoryAvailable = visitHistoryAvailable;
        state.lastVisitPots = new PotEvent[][]{new PotEvent[0], new PotEvent[0]};
        state.lastVisitBreak = new int[2];
        state.lastVisitHistoryAvailable = new boolean[]{visitHistoryAvailable, visitHistoryAvailable};
    }

    /**
     * The flag only sets the availability and completeness markers. Every counter array is
     * allocated either way.
     */
    private static void initialiseStatistics(State state, boolean statisticsAvailable) {
        state.statisticsAvailable = statisticsAvailable;
        state.scoringStatisticsAvailable = statisticsAvailable;
        state.statisticsCoverageVersion = 1;
        state.statisticsCoverageInitialized = true;
        state.potStatisticsVersion = 1;
        state.potStatisticsInitialized = true;
        state.potDroughtClockComplete = statisticsAvailable;
        state.singleReds = new int[2];
        state.longestClosedPotDroughtMillis = new long[2];
        state.breakHistoryVersion = 1;
        state.breakHistoryInitialized = true;
        state.breakHistoryComplete = statisticsAvailable;
        state.highestBreakCompositionVersion = 1;
        state.safetyStatisticsVersion = 1;
        state.safetyStatisticsInitialized = true;
        state.safetyStatisticsComplete = statisticsAvailable;
        state.safetyAttempts = new int[2];
        state.safetySuccesses = new int[2];
        // -1 means no player is pending.
        state.safetyPendingPlayer = -1;
        state.safetySuppressHandover = false;
        state.potSuccessVersion = 1;
        state.potSuccessInitialized = true;
        state.potSuccessComplete = statisticsAvailable;
        state.potAttempts = new int[2];
        state.potSuccesses = new int[2];
        state.potSuccessPendingPlayer = -1;
        state.frameBallStatisticsVersion = 1;
        state.frameBallStatisticsInitialized = true;
        state.frameBallStatisticsComplete = statisticsAvailable;
        state.frameBalls = new int[2][7];
        state.frameBallAllStatisticsVersion = 1;
        state.frameBallAllStatisticsInitialized = true;
        state.frameBallAllStatisticsComplete = statisticsAvailable;
        state.allFrameBalls = new int[2][7];
        state.creditedBallStatisticsVersion = 1;
        state.creditedBallStatisticsInitialized = true;
        state.creditedBallStatisticsComplete = statisticsAvailable;
        state.creditedPotCountByBall = new int[2][7];
        state.comebackStatisticsVersion = 1;
        state.comebackStatisticsInitialized = true;
        state.comebackStatisticsComplete = statisticsAvailable;
        state.largestComeback = new int[2];
        state.frameLargestDeficit = new int[2];
        state.pointsWithoutReplyVersion = 1;
        state.pointsWithoutReplyInitialized = true;
        state.pointsWithoutReplyComplete = statisticsAvailable;
        state.pointsWithoutReplyMax = new long[2];
        state.currentPointsWithoutReplyPlayer = -1;
        state.currentPointsWithoutReply = 0L;
        state.breakOffStatisticsVersion = 1;
        state.breakOffStatisticsInitialized = true;
        state.breakOffStatisticsComplete = statisticsAvailable;
        state.breakOffAttempts = new int[2];
        state.breakOffSuccesses = new int[2];
        state.breakOffPendingPlayer = -1;
        state.breakOffEligible = false;
        state.breakOffOpeningStroke = false;
        state.observedNormalShots = new int[2];
        state.observedNormalShotTimeMillis = new long[2];
        state.observedNormalHandoverShots = new int[2];
        state.timedShots = new int[2];
        state.recordedStrokes = new int[2];
        state.potCount = new int[2];
        state.estimatedTimedShots = new int[2];
        state.potCountByBall = new int[][]{new int[8], new int[8]};
        state.foulCount = new int[2];
        state.pointsScored = new int[2];
        state.foulPointsReceived = new int[2];
        state.penaltyCount = new int[2];
        state.penaltyPointsReceived = new int[2];
        state.visits = new int[2];
        state.breaks50 = new int[2];
        state.breaks100 = new int[2];
        state.shotTimeMillis = new long[2];
        state.tableTimeMillis = new long[2];
        state.breakStatisticsAvailable = statisticsAvailable;
        state.frameHistoryComplete = statisticsAvailable;
        state.breaks30 = new int[2];
        state.qualifyingBreakCount = new int[2];
        state.qualifyingBreakPoints = new long[2];
        state.completedFrames = new CompletedFrame[0];
        // -1 means no shot recorded yet.
        state.lastShotMillis = new long[]{-1L, -1L};
        state.lastPotMatchMillis = new long[]{-1L, -1L};
        state.lastShotEstimated = new boolean[2];
        state.playerCountries = new String[]{"", ""};
    }
}
