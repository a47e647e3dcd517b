/*
 * Keeps the rules, scores, clocks and statistics of a two-sided snooker match in one mutable
 * State, and each public command checks it with require or ensure before editing it. Commands that
 * change play first call checkpoint(), which brings the clocks up to date and pushes a deep copy
 * of State onto a history capped at 512 snapshots; undo() pops one back and carries forward the
 * time already spent. refreshClock() takes the time since clockSavedAt from the pluggable Clock
 * and adds it to the shot, frame, match and table counters. Each statistics family has version and
 * completeness flags, and its accessors answer -1 when those checks fail. readObject() fills in
 * the fields that older saves lack.
 */
package club.nordalin.snooker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules and state for a two-sided match, with an undo history of state snapshots
 * and active-time accounting.
 */
public final class MatchEngine implements Serializable {
    /** One pot credited during a visit. */
    public static final class PotEvent implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Physical ball value from 1 (red) to 7 (black). It is 0 only for a free ball whose
         * nominated colour was not given, as potFreeBallOn records it.
         */
        public final int ballValue;
        /**
         * Points this event added to the score and to the break. For a multi-red stroke this
         * equals count, and creditedBreakPalette derives the ball value as creditedPoints / count.
         */
        public final int creditedPoints;
        /**
         * Number of balls in the event. potReds stores all reds of one stroke as a single event,
         * and addRed rebuilds that event with count + 1.
         */
        public final int count;
        /**
         * Marks a ball credited as the ball on rather than by its own value. recordPot then
         * credits the red or nextColor instead of ballValue.
         */
        public final boolean freeBall;

        /**
         * Private, so only engine code creates events. Instances are never changed after
         * construction, which lets State copies share them.
         */
        private PotEvent(int ballValue, int creditedPoints, int count, boolean freeBall) {
            // The precedence is (1..7) || (0 && freeBall). So ballValue 0 passes only for a free
            // ball, and any value above 7 or below 0 throws IllegalArgumentException.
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
        /**
         * Milliseconds on any fixed origin. refreshClock clamps a backwards step to zero and never
         * moves clockSavedAt back, so a clock that jumps backwards adds no time.
         */
        long nowMillis();
    }
    /**
     * isTimed() treats every mode except SNOOKER as timed. frameLimitMillis gives SHOOT_OUT 10
     * minutes and SNOOKER_900 15 minutes per frame.
     */
    public enum Mode { SNOOKER, SHOOT_OUT, SNOOKER_900 }
    /**
     * BEST_OF ends the match once a side reaches bestOf / 2 + 1 frames; TOTAL plays exactly bestOf
     * frames and can end in a draw (see completeFrame).
     */
    public enum Format { BEST_OF, TOTAL }
    /**
     * Clock that always answers the same instant. copyAt installs it so that the copy's counters
     * freeze at that time instead of following the system clock.
     */
    private static final class FixedClock implements Clock {
        private final long at;
        FixedClock(long at) { this.at = at; }
        @Override public long nowMillis() { return at; }
    }
    /**
     * Stage of the current frame. remainingPoints, pot and the foul methods switch on it to decide
     * the ball on, the points left and the next stage.
     */
    public enum Phase {
        /**
         * At least one red remains and a red is on; a potted red moves the frame to
         * COLOR_AFTER_RED.
         */
        REDS,
        /**
         * A red was just potted, so any colour from 2 to 7 is on. endColourChoice returns to REDS,
         * or to COLORS when no reds are left.
         */
        COLOR_AFTER_RED,
        /**
         * Colours are taken in order starting at nextColor; potting the black (7) goes to
         * finalBlackScored.
         */
        COLORS,
        /**
         * Scores are tied after the final black of an untimed frame, and a starter must be chosen
         * before play continues.
         */
        RESPOT_PENDING,
        /**
         * Re-spotted black in play; only the black (7) scores and any foul settles the frame.
         */
        RESPOTTED_BLACK,
        /**
         * Timed frame tied at the end; a side must be chosen to start the blue-ball shootout.
         */
        BLUE_PENDING,
        /**
         * Blue-ball shootout under way; blueAttempt records each attempt until the sides separate.
         */
        BLUE_SHOOTOUT
    }
    /** Metadata for a completed break and, where available, the balls credited in order. */
    public static final class CompletedBreak implements Serializable {
        /**
         * Version marker for Java serialization of this nested class.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Side index, 0 or 1; completedBreaks rejects any other value.
         */
        public final int player;
        /**
         * Break total in points; completedBreaks rejects 0 or less and counts the 30/50/100
         * thresholds from it.
         */
        public final int points;
        /**
         * Total balls credited in the visit, taken as the sum of PotEvent counts;
         * validBreakPalette checks that the palette ball total equals this value.
         */
        public final int pots;
        /**
         * Position in the chain, starting at 1. endVisit assigns ++completedBreakSerial, so a
         * complete chain read newest to oldest runs n, n-1, …, 1.
         */
        public final int serial;
        /**
         * True when the break exceeded the player's highest break as it stood when the visit's
         * first pot was scored (visitPreviousHighest).
         */
        public final boolean improvedPersonalBest;
        /**
         * True when the opponent already had a positive highest break and this break at least
         * equalled it; an opponent with no break yet never triggers it.
         */
        public final boolean reachedOpponentBest;
        /** Reference to the immediately previous completed break only. */
        private final CompletedBreak previous;
        /** Null when the ball order is unavailable; otherwise a private copy. */
        private final int[] creditedBalls;

        /**
         * Private; only endVisit builds breaks, chaining each new break to the previous
         * lastCompletedBreak so the history forms a singly linked list.
         */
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
            // Cloned so that later changes to the visit's palette array cannot alter a stored
            // break; null stays null when creditedBreakPalette could not build a palette.
            this.creditedBalls = creditedBalls == null ? null : creditedBalls.clone();
        }
    }
    /**
     * Equals 2^53 − 1, the largest integer a double holds exactly. The points-without-reply checks
     * use this same bound as a literal.
     */
    private static final long MAX_EXACT_POINTS = 9007199254740991L;
    /**
     * Equal to the 80-entry window that journal() returns.
     */
    private static final int MAX_JOURNAL = 80;
    /**
     * Equal to the 512-snapshot cap that checkpoint() applies to history.
     */
    private static final int MAX_UNDO = 512;
    private static final long serialVersionUID = 1L;
    /**
     * readSaved takes this lock for its large-stack retry, so that only one retry worker thread
     * runs at a time across all callers.
     */
    private static final Object LEGACY_READ_LOCK = new Object();
    /**
     * validCountry looks values up with Arrays.binarySearch, so this list must stay in ascending
     * String order for lookups to succeed.
     */
    private static final String[] FLAG_COUNTRIES = "AD AE AF AG AI AL AM AO AQ AR AS AT AU AW AX AZ BA BB BD BE BF BG BH BI BJ BL BM BN BO BQ BR BS BT BV BW BY BZ CA CC CD CF CG CH CI CK CL CM CN CO CR CU CV CW CX CY CZ DE DJ DK DM DO DZ EC EE EG EH ER ES ET FI FJ FK FM FO FR GA GB GB-ENG GB-NIR GB-SCT GB-WLS GD GE GF GG GH GI GL GM GN GP GQ GR GS GT GU GW GY HK HM HN HR HT HU ID IE IL IM IN IO IQ IR IS IT JE JM JO JP KE KG KH KI KM KN KP KR KW KY KZ LA LB LC LI LK LR LS LT LU LV LY MA MC MD ME MF MG MH MK ML MM MN MO MP MQ MR MS MT MU MV MW MX MY MZ NA NC NE NF NG NI NL NO NP NR NU NZ OM PA PE PF PG PH PK PL PM PN PR PS PT PW PY QA RE RO RS RU RW SA SB SC SD SE SG SH SI SJ SK SL SM SN SO SR SS ST SV SX SY SZ TC TD TF TG TH TJ TK TL TM TN TO TR TT TV TW TZ UA UG UM US UY UZ VA VC VE VG VI VN VU WF WS YE YT ZA ZM ZW"
            .split(" ");
    /**
     * Default clock for public constructors; readObject also reinstalls it because the clock field
     * is transient.
     */
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long nowMillis() {
            return System.currentTimeMillis();
        }
    };
    /** Flat list of every referenced break, filled only while writeObject runs. */
    private CompletedBreak[] aCompletedBreaks;
    /**
     * New engines write 1. Field initialisers do not run during deserialisation, so a save from a
     * class without this field reads 0, and readObject treats that as having no usable timing.
     */
    private int timingSchemaVersion = 1;
    /** Restored to the system clock after deserialisation. */
    private transient Clock clock = SYSTEM_CLOCK;
    /**
     * Snapshots from oldest to newest: checkpoint adds at the end, undo takes from the end, and
     * the oldest is dropped once more than 512 are held.
     */
    private final Deque<State> history = new ArrayDeque<>();
    /**
     * The live match state; getState hands out copies only, so outside code cannot change it.
     */
    private State state;
    /**
     * Set to 165 by quickFoulV2, foulV2 and rerackV2 and never lowered;
     * requiresStatistics165Commands reports whether it has been reached.
     */
    private int commandSemanticsVersion;
    /**
     * Once true, recordObservedNormalShot keeps only intervals from 2 to 300 seconds.
     * enableNormalTimingV2 and selectPlayerWithShotTime set it, and nothing clears it.
     */
    private boolean shotTimeV2Commands;
    /** Millisecond boundary already accounted by refreshClock(). */
    private long clockSavedAt;
    /**
     * Fixed capability answers; none of these static probes reads engine state.
     */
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
    /**
     * Returns a clone so callers cannot reorder the shared table that binarySearch depends on.
     */
    public static String[] flagCountryCodes() {
        return FLAG_COUNTRIES.clone();
    }
    /** Deep copy of another engine, including its undo history, driven by the given clock. */
    private MatchEngine(MatchEngine engine, Clock clock) {
        // Copies the live state deeply, but the break chain and frame baseline are shared by
        // reference, as the State copy constructor shows; neither is changed after creation.
        this.state = new State(engine.state);
        timingSchemaVersion = engine.timingSchemaVersion;
        commandSemanticsVersion = engine.commandSemanticsVersion;
        shotTimeV2Commands = engine.shotTimeV2Commands;
        // Carrying over the accounted boundary means the copy's first refresh measures from the
        // same instant. With a FixedClock at atMillis it adds max(0, atMillis − clockSavedAt).
        clockSavedAt = engine.clockSavedAt;
        this.clock = clock;
        // Each snapshot is copied again, so undo on the copy never touches the original engine's
        // history.
        for (State snapshot : engine.history) {
            history.addLast(new State(snapshot));
        }
    }
    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock, int rulesVersion, int[] handicap) {
        // The clock is checked first because clockSavedAt is read from it before any other field
        // is set.
        require(clock != null, "A clock is required");
        // Only rules versions 1 to 3 exist. Several commands require 3 (play, quickFoul,
        // selectPlayer), and resetFrame starts untimed version-1 frames as already started.
        require(rulesVersion >= 1 && rulesVersion <= 3, "Unsupported rules version");
        require(handicap != null && handicap.length == 2, "Choose a handicap for each side");
        // Each side's handicap must be 0 to 1,000,000. resetFrame copies it into that side's
        // opening score for every frame.
        for (int points : handicap) {
            require(points >= 0 && points <= 1000000, "Handicap must be from 0 to 1000000");
        }
        // A nonzero handicap is accepted only with rules version 3; for example rulesVersion 2
        // with handicap {0, 7} throws IllegalArgumentException.
        require(rulesVersion >= 3 || handicap[0] == 0 && handicap[1] == 0,
                "Handicap requires the current match workflow");
        this.clock = clock;
        // Starting the accounted boundary at construction means the first refreshClock counts only
        // time after the engine exists.
        clockSavedAt = clock.nowMillis();
        require(mode != null && format != null, "Choose a game type and match format");
        // bestOf must be from 1 to 35 and odd only for BEST_OF: TOTAL with 4 passes, while BEST_OF
        // with 4 fails.
        require(bestOf >= 1 && bestOf <= 35 && (format == Format.TOTAL || bestOf % 2 == 1),
                "Best of must be odd; choose 1 to 35 frames");
        require(redsAtStart == 1 || redsAtStart == 6 || redsAtStart == 10 || redsAtStart == 15,
                "Choose 1, 6, 10 or 15 reds");
        // SHOOT_OUT and SNOOKER_900 must start with 15 reds; only SNOOKER accepts 1, 6 or 10.
        require(mode == Mode.SNOOKER || redsAtStart == 15, "Timed games use 15 reds");
        // SHOOT_OUT must be a single BEST_OF frame; any other combination is rejected here.
        require(mode != Mode.SHOOT_OUT || format == Format.BEST_OF && bestOf == 1, "Shoot-Out is one 10-minute frame");
        // Both sides must be present and hold the same number of players, one each for singles or
        // two each for doubles.
        require(teams != null && teams.length == 2 && teams[0] != null && teams[1] != null
                && (teams[0].length == 1 || teams[0].length == 2) && teams[0].length == teams[1].length,
                "Choose singles or two players on each side");
        // The team arrays are cloned so that normalising names never writes into the caller's
        // arrays.
        String[][] copiedTeams = {teams[0].clone(), teams[1].clone()};
        for (int side = 0; side < 2; side++) {
            String[] team = copiedTeams[side];
            for (int member = 0; member < team.length; member++) {
                // playerName trims the name and rejects any that break its rules, so construction
                // fails on the first bad name.
                team[member] = playerName(team[member]);
            }
        }
        // Checks that startingPlayer is 0 or 1 before resetFrame uses it to derive the breaker.
        player(startingPlayer);
        state = new State();
        state.rulesVersion = rulesVersion;
        state.teams = copiedTeams;
        state.mode = mode;
        state.format = format;
        // The earlier check forces equal team sizes, so side 0's size decides singles or doubles
        // for both.
        state.doubles = copiedTeams[0].length == 2;
        // Display labels: the single name, or "first / second" for doubles (see teamLabel).
        state.players = new String[]{teamLabel(copiedTeams[0]), teamLabel(copiedTeams[1])};
        state.scores = new int[2];
        // Cloned so later changes to the caller's array cannot shift the opening scores.
        state.handicap = handicap.clone();
        state.framesWon = new int[2];
        state.highestBreak = new int[2];
        state.bestOf = bestOf;
        state.redsAtStart = redsAtStart;
        state.startingPlayer = startingPlayer;
        state.frameNumber = 1;
        state.timingAvailable = true;
        // All statistic arrays must exist before resetFrame, because the FrameStatistics baseline
        // it builds clones them and would fail on null.
        initialiseStatistics(state, true);
        state.teamMember = new int[2];
        state.blueAttempts = new int[2];
        state.bluePots = new int[2];
        // Visit arrays are set before resetFrame for the same reason; resetFrame then
        // reinitialises them for frame 1.
        initialiseVisits(state, true);
        // Sets scores to the handicap and 15/10/6/1 reds on the table. With frameNumber 1 the
        // breaker is (startingPlayer + 0) % 2, which is startingPlayer.
        resetFrame();
        // Version-3 matches start unplayed until play() or a stroke, hence "ready" rather than
        // "started".
        state.lastAction = new StringBuilder()
                .append(rulesVersion >= 3 ? "Match ready. Break-off: " : "Match started. Break-off: ")
                .append(state.players[state.breaker]).toString();
    }
    public MatchEngine(String player1, String player2, int bestOf, int redsAtStart, int startingPlayer) {
        // Public entry point: system clock, singles, ordinary SNOOKER, BEST_OF format, and through
        // the constructor chain rules version 2 with a zero handicap.
        this(player1, player2, bestOf, redsAtStart, startingPlayer, SYSTEM_CLOCK);
    }
    MatchEngine(String player1, String player2, int bestOf, int redsAtStart, int startingPlayer, Clock clock) {
        // Wraps each name as a one-player team and fixes mode and format; the chain continues to
        // rules version 2.
        this(new String[][]{{player1}, {player2}}, Mode.SNOOKER, Format.BEST_OF, bestOf, redsAtStart,
                startingPlayer, clock);
    }
    public MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer) {
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, SYSTEM_CLOCK);
    }
    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock) {
        // Without an explicit rules version the engine uses version 2.
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, clock, 2);
    }
    MatchEngine(String[][] teams, Mode mode, Format format, int bestOf, int redsAtStart, int startingPlayer,
            Clock clock, int rulesVersion) {
        // Without an explicit handicap both sides start level from zero.
        this(teams, mode, format, bestOf, redsAtStart, startingPlayer, clock, rulesVersion, new int[2]);
    }
    public synchronized State getState() {
        // Refreshes first so the returned copy includes time up to this call.
        refreshClock();
        return new State(state);
    }
    /**
     * Builds a version-1 engine using looser name rules than playerName: any non-control
     * characters, up to 80 after trimming, and at least one non-space.
     */
    static MatchEngine legacyCreate(String[] names, int bestOf, int redsAtStart, int startingPlayer, Clock clock) {
        require(names != null && names.length == 2, "Two players required");
        // Legacy games do not accept a single red, unlike the main constructor.
        require(redsAtStart == 6 || redsAtStart == 10 || redsAtStart == 15, "Legacy games use 6, 10 or 15 reds");
        String[] trimmed = new String[2];
        for (int side = 0; side < 2; side++) {
            require(names[side] != null && !names[side].trim().isEmpty(), "Enter a player name");
            for (int index = 0; index < names[side].length(); index++) {
                // Rejects characters below space and DEL, matching playerName's control-character
                // rule, but script and length are checked differently.
                require(names[side].charAt(index) >= ' ' && names[side].charAt(index) != '\u007f',
                        "Player names cannot contain control characters");
            }
            trimmed[side] = names[side].trim();
            require(trimmed[side].length() <= 80, "Legacy names are limited to 80 characters");
        }
        // Built with placeholder names, which are then replaced by the legacy names unchecked.
        MatchEngine engine = new MatchEngine("Legacy A", "Legacy B", bestOf, redsAtStart, startingPlayer, clock);
        // The placeholder engine was built with rules version 2, so resetFrame left the frame
        // unstarted; version-1 frames are set as started here.
        engine.state.rulesVersion = 1;
        engine.state.frameStarted = true;
        // The validated names replace the placeholder names, labels and teams directly, without
        // playerName's 32-character and script limits.
        engine.state.players = trimmed;
        engine.state.teams = new String[][]{{trimmed[0]}, {trimmed[1]}};
        // lastAction is rebuilt because the constructor's text named the placeholder player.
        engine.state.lastAction = "Match started. Break-off: " + trimmed[startingPlayer];
        return engine;
    }
    public synchronized MatchEngine copyAt(long atMillis) {
        // Negative instants are rejected; zero is accepted.
        if (atMillis < 0L) {
            throw new IllegalArgumentException("Invalid event time");
        }
        // The copy shares no mutable state with this engine, and its clock never advances unless
        // useClock later replaces it.
        return new MatchEngine(this, new FixedClock(atMillis));
    }
    public synchronized void useSystemClock() {
        // clockSavedAt is left as is, so the next refresh measures from the last boundary using
        // the new clock's reading, clamped at zero.
        clock = SYSTEM_CLOCK;
    }
    public synchronized void useClock(Clock clock) {
        // A null clock would make every refresh throw, so it is rejected here.
        require(clock != null, "A clock is required");
        this.clock = clock;
    }
    public synchronized boolean requiresStatistics165Commands() {
        // Becomes true after any call of quickFoulV2, foulV2 or rerackV2, since only those set the
        // value 165.
        return commandSemanticsVersion >= 165;
    }
    public synchronized boolean requiresShotTimeV2Commands() {
        return shotTimeV2Commands;
    }
    public synchronized void pause() {
        // A second pause changes nothing and pushes no history.
        if (state.paused) {
            return;
        }
        // Pausing a finished frame or match throws here before any clock is touched.
        activeFrame();
        // Accounts time up to the pause; while paused, refreshClock adds nothing.
        refreshClock();
        state.paused = true;
        // Ends the chance for addRed to extend the last red stroke.
        state.redStrokeOpen = false;
    }
    public synchronized void resume() {
        // Cleared even when nothing else changes, so resume always closes an open red stroke.
        state.redStrokeOpen = false;
        if (!state.paused && !state.timerReviewRequired) {
            return;
        }
        // Moving the boundary to now makes sure the paused interval is never added to any counter.
        clockSavedAt = clock.nowMillis();
        state.paused = false;
        state.timerReviewRequired = false;
        // Resuming also clears the recovery hold, which otherwise blocks every playing() command.
        state.clockRecoveryRequired = false;
    }
    public synchronized long elapsedMatchMillis() {
        refreshClock();
        // -1 signals that the save carried no usable timing (timingAvailable false after a legacy
        // read).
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
        // A backwards clock step gives zero. For example, clockSavedAt 1000 and now 800 add
        // nothing, and the boundary stays at 1000 because of the max below.
        long delta = Math.max(0L, nowMillis - clockSavedAt);
        // Nothing accrues while paused, under review, after the frame or match is over, or while a
        // referee decision is held.
        if (state.timingAvailable && !state.paused && !state.timerReviewRequired && !state.frameComplete
                && !state.matchComplete && !state.frameDecisionPending) {
            // The shot clock keeps counting before the frame starts and during blue phases, since
            // this check sits outside the frame test.
            if (state.shotClockRunning) {
                state.shotElapsedMillis += delta;
            }
            // Frame, match and table time stop during BLUE_PENDING and BLUE_SHOOTOUT, so a
            // shootout does not lengthen the frame.
            if (state.frameStarted && state.phase != Phase.BLUE_PENDING && state.phase != Phase.BLUE_SHOOTOUT) {
                if (isTimed()) {
                    // Timed frames never pass their limit. With a 600,000 ms limit, 599,000 ms
                    // used and a 5,000 ms delta, only 1,000 ms is added.
                    delta = Math.min(delta, Math.max(0L, frameLimitMillis() - state.activeFrameMillis));
                }
                state.activeMatchMillis += delta;
                state.activeFrameMillis += delta;
                // Table time goes to whichever side is currentPlayer at refresh, so callers
                // refresh before switching sides (checkpoint does).
                state.tableTimeMillis[state.currentPlayer] += delta;
                if (state.shotClockPaused && isTimed()) {
                    // While the shot clock is paused, moving the deadline forward by the same
                    // delta keeps the remaining shot allowance measured in frame time.
                    state.shotDeadlineFrameMillis += delta;
                }
            }
        }
        // The boundary only moves forward, so a clock that runs backwards adds nothing until it
        // passes the old boundary.
        clockSavedAt = Math.max(clockSavedAt, nowMillis);
    }
    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        // Refreshes so that the saved counters include time up to the moment of saving.
        refreshClock();
        ArrayList<CompletedBreak> list = new ArrayList<>();
        IdentityHashMap<CompletedBreak, Boolean> seen = new IdentityHashMap<>();
        // Live state first, then each snapshot; the shared seen map makes sure every break appears
        // once even when many snapshots reference the same chain.
        collectBreaks(this.state, list, seen);
        for (State snapshot : history) {
            collectBreaks(snapshot, list, seen);
        }
        // Java default serialization writes object fields in name order, so this array is written
        // before history and state. Breaks are listed oldest first, so each previous link already
        // points at a written object and the chain is not written by deep recursion.
        aCompletedBreaks = list.toArray(new CompletedBreak[list.size()]);
        try {
            stream.defaultWriteObject();
        } finally {
            // Cleared in finally so the array never outlives the write, even when it throws.
            aCompletedBreaks = null;
        }
    }
    private static void collectBreaks(State state, ArrayList<CompletedBreak> list,
            IdentityHashMap<CompletedBreak, Boolean> seen) {
        collectBreakChain(state.lastCompletedBreak, list, seen);
        // A frame baseline holds its own chain head, which rerack can bring back; it must be
        // collected too, or a later restore would point at breaks outside the flat list.
        if (state.frameBaseline != null) {
            collectBreakChain(state.frameBaseline.lastBreak, list, seen);
        }
    }
    /** Appends the not yet seen part of a break chain, oldest break first. */
    private static void collectBreakChain(CompletedBreak completedBreak, ArrayList<CompletedBreak> list,
            IdentityHashMap<CompletedBreak, Boolean> seen) {
        ArrayList<CompletedBreak> newest = new ArrayList<>();
        // Walks newer to older and stops at the first break already listed, so shared tails are
        // taken once. For chain C→B→A with A seen, it gathers [C, B].
        for (; completedBreak != null && !seen.containsKey(completedBreak); completedBreak = completedBreak.previous) {
            newest.add(completedBreak);
        }
        // Appends in reverse, oldest first, so the flat list keeps the oldest-to-newest order
        // writeObject relies on; the example appends B then C.
        for (int index = newest.size() - 1; index >= 0; index--) {
            CompletedBreak item = newest.get(index);
            list.add(item);
            seen.put(item, Boolean.TRUE);
        }
    }
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Reads all non-transient fields, including the flat break array that writeObject wrote.
        stream.defaultReadObject();
        // The array only served to rebuild break references during reading and is dropped at once.
        aCompletedBreaks = null;
        // The transient clock comes back as null, so the system clock is reinstalled before any
        // refresh runs.
        clock = SYSTEM_CLOCK;
        // Saves without a timing schema carry no usable timing.
        boolean legacyTiming = timingSchemaVersion == 0;
        // Visits come before extensions; the whole live state and every snapshot are brought to
        // the same shape, so undo never restores a partly upgraded state.
        initialiseMissingVisits(this.state);
        for (State snapshot : history) {
            initialiseMissingVisits(snapshot);
        }
        initialiseMissingExtensions(this.state);
        for (State snapshot : history) {
            initialiseMissingExtensions(snapshot);
        }
        if (legacyTiming) {
            // Legacy saves have no reliable time, so timing readers return -1 for the live state
            // and all snapshots.
            this.state.timingAvailable = false;
            for (State snapshot : history) {
                snapshot.timingAvailable = false;
            }
            // The boundary restarts at load time, so the time the match spent stored is not added.
            clockSavedAt = clock.nowMillis();
            timingSchemaVersion = 1;
        }
    }
    private static void initialiseMissingVisits(State state) {
        // Either array missing means the save predates visit history, so all visit fields are
        // rebuilt empty and marked unavailable.
        if (state.visitPots == null || state.lastVisitPots == null) {
            initialiseVisits(state, false);
        }
    }
    private static void initialiseVisits(State state, boolean visitHistoryAvailable) {
        // Empty current visit; recordPot grows this array by one event per pot.
        state.visitPots = new PotEvent[0];
        state.visitHistoryAvailable = visitHistoryAvailable;
        state.lastVisitPots = new PotEvent[][]{new PotEvent[0], new PotEvent[0]};
        state.lastVisitBreak = new int[2];
        // Marks each side's previous visit as known or not, following the argument.
        state.lastVisitHistoryAvailable = new boolean[]{visitHistoryAvailable, visitHistoryAvailable};
    }
    private static void initialiseStatistics(State state, boolean statisticsAvailable) {
        // Every complete flag below follows this argument, so a new match starts trusted and an
        // upgraded save starts untrusted.
        state.statisticsAvailable = statisticsAvailable;
        state.scoringStatisticsAvailable = statisticsAvailable;
        state.statisticsCoverageVersion = 1;
        // Initialised flags are set true so that initialiseMissingExtensions sees these families
        // as already present.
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
        // -1 means no safety awaits its outcome; observeSafetyHandover later sets a side index
        // here.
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
        // Seven columns indexed by ball value − 1; observeFrameBall only uses the columns for
        // colours 2 to 7.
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
        // -1 with a zero run is the only state pointsWithoutReplyAvailable accepts before any
        // points are scored.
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
        // Eight columns indexed by ball value; column 0 counts free balls nominated without a
        // colour.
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
        // Completed frames grow by one record in completeFrame.
        state.completedFrames = new CompletedFrame[0];
        // -1 marks that a side has no recorded shot or pot time yet.
        state.lastShotMillis = new long[]{-1L, -1L};
        state.lastPotMatchMillis = new long[]{-1L, -1L};
        state.lastShotEstimated = new boolean[2];
        // Empty strings mean no country chosen; validCountry accepts them.
        state.playerCountries = new String[]{"", ""};
    }
	private static void initialiseMissingExtensions(State s) {
		// Captured first because later blocks overwrite versions and Initialized flags; a boolean
		// absent from an older save reads false.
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
		// The coverage flag was absent, so scoring availability follows the older general flag,
		// and the per-player normal-shot boundary is treated as unknown.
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
		// A save from before handicaps starts both sides at zero.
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
		// A saved version of 0 means the save predates versions and is treated as version 1.
		if (s.rulesVersion == 0) s.rulesVersion = 1;
		// Frame attempts count from 1; rerack increments them.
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
		// No mode means a save from before modes, so it is taken as a started singles SNOOKER
		// frame with teams built from the player labels.
		if (s.mode == null) {
			s.mode = Mode.SNOOKER;
			s.format = Format.BEST_OF;
			s.teams = new String[][]{new String[]{s.players[0]},
					new String[]{s.players[1]}};
			s.frameStarted = true;
		}
		if (s.teamMember == null) s.teamMember = new int[2];
		if (s.frameFirstMembers == null) s.frameFirstMembers = new int[2];
		// A missing timedShots array means the whole statistics block is absent; it is rebuilt
		// with every complete flag false, and the had* values captured above still decide the
		// per-family versions.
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
		// A family counts as present only when it was initialised and its arrays exist. Otherwise
		// version 0 makes its availability check fail while zeroed arrays keep copying code free
		// of nulls.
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
		// Only version 1 compositions are trusted; any other value becomes 0, which makes
		// highestBreakBallCounts return null.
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
		// Rechecks a best-of match against its frames won. For bestOf 7, reaching 4 frames marks
		// the match complete with that side as winner.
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
		// Every mode except SNOOKER is timed.
		return state.mode != Mode.SNOOKER;
	}
	public synchronized long frameLimitMillis() {
		// SHOOT_OUT 600,000 ms, SNOOKER_900 900,000 ms, and -1 for untimed frames, which callers
		// guard with isTimed.
		return state.mode == Mode.SHOOT_OUT ? 10L * 60_000L : state.mode == Mode.SNOOKER_900 ?
				15L * 60_000L : -1L;
	}
	public synchronized long frameTimeRemainingMillis() {
		refreshClock();
		// Clamped at zero, so a capped frame reports 0 remaining rather than a negative value.
		return isTimed() ? Math.max(0L, frameLimitMillis() - state.activeFrameMillis) : -1L;
	}
	public synchronized long shotTimeRemainingMillis() {
		refreshClock();
		// Remaining shot allowance, clamped at zero; -1 for untimed matches.
		return isTimed() ? Math.max(0L, state.shotLimitMillis - state.shotElapsedMillis) : -1L;
	}
	public synchronized long averageShotMillis(int player) {
		player(player);
		// Integer average in milliseconds, rounded down; -1 before the first timed shot.
		return state.timedShots[player] == 0 ? -1L : state.shotTimeMillis[player] / state.timedShots[player];
	}
	public synchronized double averageBreak(int player) {
		player(player);
		// -1 when break statistics were lost, for example after correctFrame.
		if (!state.breakStatisticsAvailable)
			return -1;
		int frames = state.qualifyingBreakCount[player];
		long points = state.qualifyingBreakPoints[player];
		// The current visit counts as a provisional qualifying break once it has at least two
		// balls: qualifying breaks totalling 90 points over 3, plus a current 12 with 2 balls,
		// give 102 / 4 = 25.5.
		if (player == state.currentPlayer && state.visitHistoryAvailable && visitPotCount() >= 2) {
			frames++;
			points += state.currentBreak;
		}
		return frames == 0 ? -1 : points / (double) frames;
	}
	public synchronized int[] visitsIncludingCurrent() {
		// visits only grows in endVisit, so a visit still at the table is added here once it has a
		// stroke.
		int[] value = state.visits.clone();
		if (state.visitHasStroke)
			value[state.currentPlayer]++;
		return value;
	}
	public synchronized boolean safetyStatisticsAvailable() {
		// Trusts the counts only for version 1, with complete flags, two-element arrays, a pending
		// side from -1 to 1, and successes never above attempts.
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
		// These delegates answer from State's checks, which give -1 placeholders when a statistic
		// fails its consistency test.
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
		// Clears the pending side and both opening flags, so no later event can resolve this
		// frame's break-off.
		state.breakOffPendingPlayer = -1;
		state.breakOffEligible = false;
		state.breakOffOpeningStroke = false;
	}
	private void resolveBreakOff(int player, boolean success) {
		if (breakOffStatisticsAvailable() && player >= 0 && player <= 1) {
			// At Integer.MAX_VALUE the family is marked incomplete rather than allowed to wrap;
			// the observation is cancelled either way.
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
	private void observeBreakOffPot() {
		if (!breakOffStatisticsAvailable())
			return;
		// An opponent's pot while the breaker's break-off is pending counts as a failed break-off;
		// a pot made by the breaker on the opening stroke counts as a success.
		if (state.breakOffPendingPlayer >= 0 && state.breakOffPendingPlayer != state.currentPlayer)
			resolveBreakOff(state.breakOffPendingPlayer, false);
		else if (state.breakOffOpeningStroke && state.currentPlayer == state.breaker)
			resolveBreakOff(state.breaker, true);
	}
	private void observeBreakOffFoul(boolean stroke) {
		if (!breakOffStatisticsAvailable())
			return;
		// A foul stroke by the opponent while the break-off is pending counts as a success. A foul
		// by the breaker on the opening stroke counts as a failure, and any other foul just
		// cancels.
		if (stroke && state.breakOffPendingPlayer >= 0 && state.breakOffPendingPlayer != state.currentPlayer)
			resolveBreakOff(state.breakOffPendingPlayer, true);
		else if (stroke && state.currentPlayer == state.breaker && safetyFrameActive()
				&& (state.breakOffOpeningStroke || state.breakOffEligible && state.frameStrokes == 0))
			resolveBreakOff(state.breaker, false);
		else if (state.breakOffPendingPlayer >= 0 || state.breakOffEligible || state.breakOffOpeningStroke)
			cancelBreakOffObservation();
	}
	private void observeBreakOffHandover(int nextPlayer) {
		// Only real side changes matter, and nothing happens once the family is unavailable.
		if (nextPlayer == state.currentPlayer || !breakOffStatisticsAvailable())
			return;
		// Outside an active frame stage (respot, blue phases, finished frame), an unresolved
		// observation is dropped.
		if (!safetyFrameActive()) {
			if (state.frameStarted)
				cancelBreakOffObservation();
			return;
		}
		if (state.breakOffPendingPlayer >= 0) {
			// The table returning to the breaker from the opponent, with no pot in between (a pot
			// would already have resolved it), counts as a successful break-off.
			if (state.breakOffPendingPlayer == nextPlayer && state.currentPlayer != nextPlayer)
				resolveBreakOff(nextPlayer, true);
			else
				cancelBreakOffObservation();
		} else if (state.breakOffOpeningStroke && state.currentPlayer == state.breaker
				&& nextPlayer == 1 - state.breaker) {
			// The opening stroke ended with the table passing to the opponent, so the break-off
			// now waits for the opponent's visit to resolve it.
			state.breakOffPendingPlayer = state.breaker;
			state.breakOffOpeningStroke = false;
			state.breakOffEligible = false;
		} else if (state.breakOffEligible)
			cancelBreakOffObservation();
	}
	private void observePointsWithoutReply(int player, int points) {
		if (points <= 0 || !pointsWithoutReplyAvailable())
			return;
		// A run continues only for the side that scored last; any other side starts from zero. For
		// example, A at 4 who receives a 5-point foul reaches 9, and a pot by B then starts B at
		// 1.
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
	private void observeFrameBall(int player, int ball, long leadBefore, int ballValue) {
		// Only colours 2 to 7 are counted. Callers pass the points remaining before the stroke in
		// the ballValue parameter.
		if (!frameBallStatisticsAvailable() || ball < 2 || ball > 7)
			return;
		long lead = (long) state.scores[player] - state.scores[1 - player];
		// Counts the pot that made the lead unassailable. For example, with pink on (13 remaining)
		// and a lead of 10, potting pink gives 16 against 7 remaining, so pink's column (index 5)
		// grows.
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
		// After a red, remainingPoints includes the colour the potter is earning, which the
		// opponent cannot take. For example, 3 reds left gives 58 total but 51 for the opponent.
		return state.phase == Phase.COLOR_AFTER_RED && !state.frameComplete ? state.redsRemaining * 8 + 27
				: remainingPoints();
	}
	private void observeAllFrameBall(int player, int ball, long leadBefore, int ballValue) {
		// Same rule as observeFrameBall, but reds (ball 1) count and the opponent's reachable
		// points are used.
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
		// -1 means no successful pot awaits a following missed attempt.
		state.potSuccessPendingPlayer = -1;
	}
	private void observePotAttempt(boolean potted) {
		if (!potSuccessAvailable())
			return;
		int player = state.currentPlayer;
		// At the int limit the family is marked incomplete and the pending marker cleared, rather
		// than letting the count wrap.
		if (state.potAttempts[player] == Integer.MAX_VALUE) {
			state.potSuccessComplete = false;
			cancelPotSuccessPending();
			return;
		}
		state.potAttempts[player]++;
		if (potted)
			state.potSuccesses[player]++;
		// After a pot, the potter becomes pending, so a later handover or foul stroke can add that
		// missed next attempt.
		state.potSuccessPendingPlayer = potted ? player : -1;
	}
	private void observePotHandover(int nextPlayer) {
		if (nextPlayer == state.currentPlayer)
			return;
		// The pending potter left the table without another pot, so their last attempt counts as a
		// miss, but only while a frame is in play.
		if (state.potSuccessPendingPlayer == state.currentPlayer && state.frameStarted
				&& !state.frameComplete && !state.matchComplete)
			observePotAttempt(false);
		cancelPotSuccessPending();
	}
	private void observePotFoul(boolean stroke) {
		// A foul stroke right after a successful pot counts as a failed attempt by the same
		// player.
		if (stroke && state.potSuccessPendingPlayer == state.currentPlayer)
			observePotAttempt(false);
		cancelPotSuccessPending();
	}
	private static int[][] copyCreditedBalls(int[][] balls) {
		if (balls == null)
			return null;
		// Copies row by row and keeps null rows null, so copies never alias the source's inner
		// arrays.
		int[][] copy = new int[balls.length][];
		for (int i = 0; i < balls.length; i++)
			copy[i] = balls[i] == null ? null : balls[i].clone();
		return copy;
	}
	private boolean physicalPotCountsKnown() {
		// Eight columns per side (0 for a free ball without a colour, then 1 to 7); each row must
		// be non-negative and add up to the side's potCount.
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
		// Column 0 per side, or -1 for both when the per-ball rows are inconsistent.
		return physicalPotCountsKnown() ? new int[]{state.potCountByBall[0][0], state.potCountByBall[1][0]}
				: new int[]{-1, -1};
	}
	public synchronized boolean physicalBallStatisticsAvailable() {
		// Physical counts are only complete when no free ball was nominated without a colour.
		return physicalPotCountsKnown() && state.potCountByBall[0][0] == 0 && state.potCountByBall[1][0] == 0;
	}
	public synchronized boolean creditedBallStatisticsAvailable() {
		// Credited counts use seven columns (ball − 1) and must also add up to potCount, because
		// every pot credits exactly one ball on.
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
		// Answers a deep copy, or a grid of -1s when the check fails.
		if (creditedBallStatisticsAvailable())
			return copyCreditedBalls(state.creditedPotCountByBall);
		int[][] unknown = new int[2][7];
		for (int[] row : unknown)
			Arrays.fill(row, -1);
		return unknown;
	}
    /** Classes that saved match data may contain: this package and the platform's java types. */
    private static final ObjectInputFilter SAVED_CLASSES =
            ObjectInputFilter.Config.createFilter("club.nordalin.snooker.**;java.**;!*");
    private void observeCreditedBall(int ballValue, int count) {
        // Once unavailable the family stays incomplete; this call does not attempt to repair it.
        if (!creditedBallStatisticsAvailable()) {
            state.creditedBallStatisticsComplete = false;
            return;
        }
        // Ball values outside 1–7, a count below 1 or an int overflow make the family incomplete
        // instead of recording a wrong count.
        if (ballValue >= 1 && ballValue <= 7 && count >= 1) {
            int[] counts = state.creditedPotCountByBall[state.currentPlayer];
            int index = ballValue - 1;
            if (counts[index] <= Integer.MAX_VALUE - count) {
                counts[index] += count;
                return;
            }
        }
        state.creditedBallStatisticsComplete = false;
    }
    public synchronized boolean largestComebackAvailable() {
        // Trusted only for version 1, complete, with both arrays of length 2 and no negative
        // entries.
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
        // Deficits are not updated after the frame or match has ended.
        if (!largestComebackAvailable() || state.frameComplete || state.matchComplete) {
            return;
        }
        for (int player = 0; player < 2; player++) {
            // Keeps each side's worst deficit in the frame. At 10–40, side 0's deficit is 30;
            // completeFrame later turns the winner's deficit into a comeback.
            state.frameLargestDeficit[player] = Math.max(state.frameLargestDeficit[player],
                    Math.max(0, state.scores[1 - player] - state.scores[player]));
        }
    }
    private int[] knownMostBallsInVisit() {
        // Starts from the verified break chain and gives null when it is missing or inconsistent.
        CompletedBreak[] breaks = completedBreaks();
        if (breaks == null) {
            return null;
        }
        int[] most = new int[2];
        for (CompletedBreak completedBreak : breaks) {
            // A break with no balls cannot be right, so the whole figure is withheld.
            if (completedBreak.pots < 1) {
                return null;
            }
            most[completedBreak.player] = Math.max(most[completedBreak.player], completedBreak.pots);
        }
        // The open visit counts too, but only when its pot history is known and each event has at
        // least one ball.
        if (state.currentBreak > 0 || state.visitPots.length > 0) {
            if (!state.visitHistoryAvailable) {
                return null;
            }
            long visitBalls = 0L;
            for (PotEvent event : state.visitPots) {
                if (event.count < 1) {
                    return null;
                }
                visitBalls += event.count;
            }
            // A visit total beyond int range makes the figure unknown rather than wrapped.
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
        // Safety, break-off and pot statistics are only tracked in a started, unfinished frame
        // outside the respot and blue stages.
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
        // The pending side is the one that handed the table over. Its attempt resolves when the
        // opponent pots (fail), fouls or hands back (success).
        int pendingPlayer = state.safetyPendingPlayer;
        if (safetyStatisticsAvailable() && pendingPlayer >= 0
                && pendingPlayer != state.currentPlayer) {
            // At the int limit the family goes incomplete; the pending marker is cleared in every
            // case.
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
    private void observeSafetyHandover(int nextPlayer) {
        if (nextPlayer == state.currentPlayer) {
            return;
        }
        // Break-off and pot observers run before the switch because they compare against the side
        // still at the table.
        observeBreakOffHandover(nextPlayer);
        observePotHandover(nextPlayer);
        // After a foul with a safety choice, this handover only decides whose side plays on; it
        // does not start a new safety observation.
        if (state.foulSafetyChoicePending) {
            selectFoulSafetySide(nextPlayer);
            cancelSafetyPending();
            state.safetySuppressHandover = true;
            return;
        }
        // A handover resolves the earlier pending safety as a success, and the side leaving the
        // table becomes pending. For example, A hands to B so A is pending; B hands back, so A's
        // safety succeeds and B becomes pending.
        if (safetyStatisticsAvailable() && safetyFrameActive() && !state.safetySuppressHandover) {
            resolveSafetyPending(true);
            if (safetyStatisticsAvailable()) {
                state.safetyPendingPlayer = state.currentPlayer;
            }
        } else {
            cancelSafetyPending();
        }
        // The suppression lasts for one handover only.
        state.safetySuppressHandover = false;
    }
    private void observeSafetyFoul(boolean answered) {
        // A foul after a real stroke answers the pending safety as a success; a foul without a
        // stroke simply drops it.
        if (answered && safetyFrameActive()) {
            resolveSafetyPending(true);
        } else {
            cancelSafetyPending();
        }
        // Stops the handover that follows a foul from starting a new safety observation.
        state.safetySuppressHandover = true;
    }
    private void failedSafety(int player) {
        if (!safetyStatisticsAvailable()) {
            return;
        }
        // Counts an attempt without a success; at the int limit the family goes incomplete
        // instead.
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
        // The failure is counted only while the offender's opponent is chosen to play. If A fouled
        // and B plays, A gains an attempt; if the choice switches back to A, that attempt is
        // removed again.
        if (opponentPlays && !state.foulSafetyChoiceCounted) {
            failedSafety(state.foulSafetyChoiceOffender);
            state.foulSafetyChoiceCounted = true;
        } else if (!opponentPlays && state.foulSafetyChoiceCounted) {
            state.safetyAttempts[state.foulSafetyChoiceOffender]--;
            state.foulSafetyChoiceCounted = false;
        }
    }
    private void finishFoulSafetyChoice() {
        // Called on every legal stroke and at frame reset, which freezes the last choice's effect.
        state.foulSafetyChoicePending = false;
        state.foulSafetyChoiceCounted = false;
    }
    private boolean openingFoulSafety() {
        // The breaker's first stroke of the frame, either already recorded as the opening stroke
        // or still eligible with no strokes played.
        return safetyFrameActive() && state.currentPlayer == state.breaker
                && state.phase == Phase.REDS
                && (state.breakOffOpeningStroke
                        || state.breakOffEligible && state.frameStrokes == 0);
    }
    private void establishFoulSafetyChoice(int offender, boolean safetyShot, boolean countNow) {
        if (!safetyShot || !safetyStatisticsAvailable()) {
            return;
        }
        // A foul on the opening stroke counts as a failed safety at once, with no later choice.
        if (countNow) {
            failedSafety(offender);
            return;
        }
        state.foulSafetyChoicePending = true;
        state.foulSafetyChoiceCounted = false;
        state.foulSafetyChoiceOffender = offender;
        // Evaluated against whoever is at the table now, since the foul may already have handed
        // over.
        selectFoulSafetySide(state.currentPlayer);
    }
    public synchronized boolean breakHistoryAvailable() {
        // Uses the same chain check as completedBreaks.
        return completedBreaks() != null;
    }
    public synchronized CompletedBreak[] completedBreaks() {
        // The chain is trusted only for version 1 with complete, scoring and break statistics all
        // available.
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
            // More links than serials means the chain is inconsistent.
            if (expectedSerial < 1) {
                return null;
            }
            // Serials must fall by exactly one at each step, and each break must name side 0 or 1
            // with positive points.
            if (completedBreak.serial != expectedSerial
                    || completedBreak.player < 0 || completedBreak.player > 1
                    || completedBreak.points <= 0) {
                return null;
            }
            newestFirst.add(completedBreak);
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
        // Every serial must be accounted for. Serial 3 needs exactly three links, which ends the
        // count at 0.
        if (expectedSerial != 0) {
            return null;
        }
        // Recounted thresholds must match the running 30/50/100 counters, or the chain is missing
        // breaks.
        for (int player = 0; player < 2; player++) {
            if (milestones[0][player] != state.breaks30[player]
                    || milestones[1][player] != state.breaks50[player]
                    || milestones[2][player] != state.breaks100[player]) {
                return null;
            }
        }
        int size = newestFirst.size();
        CompletedBreak[] breaks = new CompletedBreak[size];
        // Reversed so callers get the oldest break first.
        for (int index = 0; index < size; index++) {
            breaks[index] = newestFirst.get(size - 1 - index);
        }
        return breaks;
    }
    private static int[] creditedBreakPalette(PotEvent[] events, int points) {
        // A negative target or missing events gives null.
        if (events == null || points < 0) {
            return null;
        }
        int[] palette = new int[7];
        long total = 0L;
        for (PotEvent event : events) {
            // Each event's points must divide evenly by its count to give one ball value.
            if (event == null || event.count < 1 || event.creditedPoints < 1
                    || event.creditedPoints % event.count != 0) {
                return null;
            }
            int value = event.creditedPoints / event.count;
            // A normal pot must be credited at its own value; a free ball may have been nominated
            // as any colour 0–7 while being credited as the ball on.
            if (value < 1 || value > 7
                    || !event.freeBall && event.ballValue != value
                    || event.freeBall && (event.ballValue < 0 || event.ballValue > 7)) {
                return null;
            }
            if (palette[value - 1] > Integer.MAX_VALUE - event.count) {
                return null;
            }
            // For example, one event of 3 reds and a black credited 7 gives [3,0,0,0,0,0,1]
            // totalling 10 points.
            palette[value - 1] += event.count;
            total += event.creditedPoints;
        }
        // The palette counts only when its events add up exactly to the break.
        return total == points ? palette : null;
    }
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
            // Weighted by ball value: [3,0,0,0,0,0,1] gives 3×1 + 1×7 = 10 points over 4 balls,
            // which must equal the break's points and pots.
            total += (long) palette[index] * (index + 1);
            balls += palette[index];
        }
        return total == points && balls == pots;
    }
    public synchronized int[][] highestBreakBallCounts() {
        // Only version 1 compositions are trusted; this is the engine-side copy of the State
        // logic.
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
            // The strict comparison keeps the earliest break among equal best breaks.
            if (completedBreak.points > best[completedBreak.player]) {
                best[completedBreak.player] = completedBreak.points;
                palettes[completedBreak.player] = completedBreak.creditedBalls.clone();
            }
        }
        // An open visit that beats the stored best supplies its own palette from its events.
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
        // The palettes are returned only when the bests found agree with the recorded highest
        // breaks.
        return Arrays.equals(best, state.highestBreak) ? palettes : null;
    }
    public synchronized long[] totalPoints() {
        long[] totals = new long[2];
        boolean currentFrameRecorded = false;
        for (CompletedFrame completedFrame : state.completedFrames) {
            for (int player = 0; player < 2; player++) {
                totals[player] += completedFrame.scores[player];
            }
            // A finished frame already has a record until nextFrame resets the scores, so its live
            // scores must not be counted twice.
            if (completedFrame.number == state.frameNumber) {
                currentFrameRecorded = true;
            }
        }
        if (!currentFrameRecorded) {
            // Totals include each frame's handicap, because resetFrame starts scores from it.
            for (int player = 0; player < 2; player++) {
                totals[player] += state.scores[player];
            }
        }
        return totals;
    }
    public synchronized int timedCompletedFrames() {
        int timed = 0;
        for (CompletedFrame completedFrame : state.completedFrames) {
            // A frame stored with -1 duration had no trustworthy timing.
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
        // Integer mean of the timed frames, rounded down; -1 when no frame was timed.
        return timed == 0 ? -1L : total / timed;
    }
    public synchronized long[] lastPotAgeMillis() {
        refreshClock();
        long[] ages = new long[2];
        Arrays.fill(ages, -1L);
        // Pot ages are withheld while clock values await review or recovery.
        if (!state.timingAvailable || state.timerReviewRequired
                || state.clockRecoveryRequired) {
            return ages;
        }
        for (int player = 0; player < 2; player++) {
            if (state.lastPotMatchMillis[player] >= 0L) {
                // Age on the match clock, clamped at zero; a side that has not potted stays -1.
                ages[player] = Math.max(0L,
                        state.activeMatchMillis - state.lastPotMatchMillis[player]);
            }
        }
        return ages;
    }
    public synchronized boolean singleRedsAvailable() {
        // Needs version 1 pot statistics, scoring statistics and a complete frame history.
        return state.potStatisticsVersion == 1
                && state.scoringStatisticsAvailable && state.frameHistoryComplete;
    }
    public synchronized int[] singleReds() {
        return singleRedsAvailable()
                ? state.singleReds.clone() : new int[] {-1, -1};
    }
    public synchronized boolean potDroughtAvailable() {
        // Drought times also need trustworthy timing, so any review or recovery hides them.
        return singleRedsAvailable() && state.potDroughtClockComplete
                && state.timingAvailable && !state.timerReviewRequired
                && !state.clockRecoveryRequired;
    }
    public synchronized long[] longestPotDroughtMillis() {
        refreshClock();
        if (!potDroughtAvailable()) {
            return new long[] {-1L, -1L};
        }
        // Closed droughts are the longest gaps already ended by a pot.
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
        // Returns -1 when there is no trustworthy clock or no live frame.
        if (!state.timingAvailable || state.timerReviewRequired
                || state.clockRecoveryRequired || !state.frameStarted
                || state.frameComplete || state.matchComplete) {
            return -1L;
        }
        if (state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING
                || state.phase == Phase.BLUE_SHOOTOUT) {
            return -1L;
        }
        // A running or paused shot clock gives its exact elapsed time.
        if (state.shotClockRunning || state.shotClockPaused) {
            return state.shotElapsedMillis;
        }
        // Untimed matches fall back to match time since the last automatic shot boundary;
        // currentShotEstimated marks that value as estimated.
        if (state.shotInProgress || isTimed()
                || !state.automaticShotAgeAvailable) {
            return -1L;
        }
        return Math.max(0L, state.activeMatchMillis
                - state.automaticShotStartedMatchMillis);
    }
    public synchronized boolean currentShotEstimated() {
        // Estimated means the age came from the automatic boundary, not from a shot clock.
        return currentShotAgeMillis() >= 0L
                && !state.shotClockRunning && !state.shotClockPaused;
    }
    public synchronized long observedNormalShotAgeMillis() {
        refreshClock();
        // The observed interval applies only in untimed frames with reliable clocks, and only when
        // the boundary belongs to the side now at the table.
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
    private void observeAutomaticShotBoundary() {
        // Timed matches measure shots with the shot clock instead.
        if (isTimed() || !state.timingAvailable
                || state.timerReviewRequired || state.clockRecoveryRequired) {
            return;
        }
        state.automaticShotAgeAvailable = true;
        // Starts the estimate from the current match time; the rules-3 observed boundary is taken
        // at the same instant.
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
            // Most saves read on the caller's thread; only a stack overflow leads to the retry
            // below.
            return readSavedDirect(bytes, type);
        } catch (StackOverflowError ignored) {
            // Held while the worker runs, so concurrent callers take their retries in turn.
            synchronized (LEGACY_READ_LOCK) {
                final Object[] result = new Object[1];
                final Throwable[] failure = new Throwable[1];
                // Retries the same bytes on a thread created with a requested 8 MiB stack (8 ×
                // 1024 × 1024 bytes), capturing the result or any throwable.
                Thread worker = new Thread(null, new Runnable() {
                    @Override public void run() {
                        try { result[0] = readSavedDirect(bytes, type); }
                        catch (Throwable cause) { failure[0] = cause; }
                    }
                }, "Saved-match-reader", 8_388_608L);
                // A daemon worker does not keep the JVM alive if the process is shutting down.
                worker.setDaemon(true);
                worker.start();
                boolean interrupted = false;
                // Keeps waiting until the worker ends even when interrupted, so the result is
                // always collected before returning.
                for (;;) {
                    try {
                        worker.join();
                        break;
                    } catch (InterruptedException ignoredJoinInterruption) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    // Restores the interrupt flag that was swallowed while waiting.
                    Thread.currentThread().interrupt();
                }
                Throwable cause = failure[0];
                // A second overflow even with the larger stack is reported as an IOException.
                if (cause instanceof StackOverflowError) {
                    throw new IOException("Saved match history could not be read within "
                            + "the supported depth.", cause);
                }
                // IOException and ClassNotFoundException are rethrown as they are, matching the
                // method's declared exceptions.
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
                // Any other checked throwable is wrapped, since it cannot be rethrown directly.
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
            // The filter admits this package and java.* classes and rejects every other class in
            // the stream.
            input.setObjectInputFilter(SAVED_CLASSES);
            // A stream holding another type fails here with ClassCastException.
            return type.cast(input.readObject());
        }
    }
    private void observeNormalShotBoundary() {
        // Observed normal timing is a rules-3 untimed feature and needs clocks that are not under
        // review.
        if (state.rulesVersion < 3
                || isTimed() || !state.timingAvailable
                || state.timerReviewRequired || state.clockRecoveryRequired) {
            return;
        }
        // Records which side and at what match time the next ordinary shot began.
        state.observedNormalBoundaryAvailable = true;
        state.observedNormalBoundaryPlayer = state.currentPlayer;
        state.observedNormalBoundaryMatchMillis = state.activeMatchMillis;
    }
    private void recordObservedNormalShot() {
        // A counted interval needs a boundary for the same side and no shot-clock activity.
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
        // With V2 commands, intervals under 2 s or over 5 min are treated as unreliable and
        // skipped.
        if (shotTimeV2Commands && !validNormalShotInterval(interval)) {
            return;
        }
        state.observedNormalShots[state.currentPlayer]++;
        state.observedNormalShotTimeMillis[state.currentPlayer]
                += interval;
    }
    private static boolean validNormalShotInterval(long millis) {
        // 2,000 to 300,000 ms inclusive.
        return millis >= 2_000L
                && millis <= 300_000L;
    }
    public synchronized void enableNormalTimingV2() {
        // Only a current (rules 3) ordinary match that is still open may turn this on.
        ensure(!isTimed() && state.rulesVersion >= 3
                        && !state.matchComplete,
                "Ordinary shot timing requires a current ordinary match");
        // Time up to now is accounted before the switch.
        refreshClock();
        shotTimeV2Commands = true;
    }
    public synchronized void setPlayerFlags(boolean includeFlags, String a, String b) {
        require(validCountry(a) && validCountry(b),
                "Choose a supported country code or leave the side blank");
        // checkpoint clears redStrokeOpen, so the value is kept and restored, letting addRed still
        // extend the last red after a flag change.
        boolean breakOpen = state.redStrokeOpen;
        checkpoint();
        state.redStrokeOpen = breakOpen;
        state.playerFlagsEnabled = includeFlags;
        state.playerCountries = new String[]{a, b};
        state.lastAction = "Player flags updated";
    }
    private static boolean validCountry(String value) {
        // Empty means no flag; any other value must be in the sorted table.
        return value != null && (value.isEmpty() || Arrays.binarySearch(FLAG_COUNTRIES, value) >= 0);
    }
    private static CompletedFrame[] copyFrames(CompletedFrame[] source) {
        // Missing frames in older snapshots become an empty array.
        if (source == null) {
            return new CompletedFrame[0];
        }
        CompletedFrame[] copied = new CompletedFrame[source.length];
        for (int i = 0; i < source.length; i++) {
            copied[i] = source[i].copy();
        }
        return copied;
    }
    private int visitPotCount() {
        // Counts balls, not events: one 3-red event plus a black gives 4.
        int total = 0;
        for (PotEvent event : state.visitPots) {
            total += event.count;
        }
        return total;
    }
    private void captureLastShot(boolean estimated) {
        // -1 when timing is unavailable; otherwise the shot clock's elapsed time for the side at
        // the table.
        state.lastShotMillis[state.currentPlayer] = state.timingAvailable ? state.shotElapsedMillis : -1L;
        state.lastShotEstimated[state.currentPlayer] = estimated;
    }
    public synchronized boolean shotTimeoutPrecedesFrame() {
        refreshClock();
        // True when the shot clock expired before the frame clock would have. With a 600,000 ms
        // frame limit and a 590,000 ms shot deadline, the time foul comes first.
        return isTimed() && state.shotClockRunning
                && state.shotElapsedMillis >= state.shotLimitMillis
                && (!state.frameStarted
                || state.shotDeadlineFrameMillis < frameLimitMillis());
    }
    public synchronized String currentPlayerName() {
        // The side's label is not used; the name comes from the member of that side currently at
        // the table.
        return state.teams[state.currentPlayer][state.teamMember[state.currentPlayer]];
    }
    public synchronized boolean canPlay() {
        // Shot alerts come from the state unless the caller asks for them explicitly.
        return canPlay(state.refereeShotAlertsVersion > 0);
    }
    public synchronized boolean canPlayWithRefereeShotAlerts() {
        return canPlay(true);
    }
    private boolean canPlay(boolean refereeShotAlertsEnabled) {
        // Play is never offered before rules version 3, during a held decision, while clocks are
        // held, or in respot and blue stages.
        if (state.frameDecisionPending || state.rulesVersion < 3
                || !tableAdjustmentAvailable() || state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING || state.phase == Phase.BLUE_SHOOTOUT) {
            return false;
        }
        // An untimed frame uses play() only to start the frame.
        if (!isTimed()) return !state.frameStarted;
        // A timed frame that has run out cannot continue.
        if (state.frameStarted && frameTimeRemainingMillis() == 0) return false;
        if (state.shotClockRunning) {
            // A running shot clock means play() will record the cue strike; with alerts on, an
            // expired shot may still be played.
            return refereeShotAlertsEnabled || shotTimeRemainingMillis() > 0L;
        }
        // Otherwise a timed shot can start only when nothing is paused or in flight.
        return !state.shotClockPaused && !state.shotInProgress;
    }
    public synchronized void play() {
        ensure(canPlay(), "Play is not available at this stage");
        // A running shot clock makes play() act as shotPlayed, which pushes its own checkpoint.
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
            // The side at the table for the opening stroke becomes this frame's breaker.
            state.breaker = state.currentPlayer;
            // Stored so resetFrame's formula (startingPlayer + frameNumber − 1) % 2 gives this
            // breaker now and alternates later: frame 3 with breaker 0 stores 0, so frame 4 gets
            // breaker 1.
            state.startingPlayer = (state.breaker + state.frameNumber - 1) % 2;
        }
        if (isTimed()) {
            // Timed frames start the shot clock at once; untimed frames mark a stroke as pending.
            beginShotClock();
        } else {
            // The pending stroke lets selectPlayer complete it as a shot result later.
            state.normalStrokePending = true;
            state.ballInHand = false;
            observeAutomaticShotBoundary();
        }
        state.lastAction = openingShot ? "Frame " + state.frameNumber + " started. "
                + currentPlayerName() + " to break"
                : "Shot clock started: " + currentPlayerName();
    }
    public synchronized boolean canSelectPlayer(int player) {
        // Uses the state's shot-alert setting.
        return canSelectPlayer(player, state.refereeShotAlertsVersion > 0);
    }
    public synchronized boolean canSelectPlayerWithRefereeShotAlerts(int player) {
        return canSelectPlayer(player, true);
    }
    private boolean canSelectPlayer(int player, boolean refereeShotAlertsEnabled) {
        // Selecting the side already at the table, or selecting during holds, respot and blue
        // stages, is refused.
        if (state.frameDecisionPending || player < 0 || player > 1 || player == state.currentPlayer
                || state.rulesVersion < 3
                || !tableAdjustmentAvailable() || state.phase == Phase.RESPOT_PENDING
                || state.phase == Phase.BLUE_PENDING || state.phase == Phase.BLUE_SHOOTOUT) {
            return false;
        }
        if (!isTimed()) return true;
        // Timed selection needs an unpaused shot clock, and either shot time, alerts or an
        // unstarted frame, plus frame time left unless a stroke is in flight.
        return !state.shotClockPaused && (!state.shotClockRunning || refereeShotAlertsEnabled
                || shotTimeRemainingMillis() != 0L)
                && (!state.frameStarted || frameTimeRemainingMillis() > 0L
                || state.shotInProgress);
    }
    public synchronized void selectPlayer(int player) {
        player(player);
        ensure(canSelectPlayer(player), "Player selection is not available at this stage");
        checkpoint();
        // A shot or pending stroke is completed by this selection; the flags are read after
        // checkpoint so the snapshot holds them unchanged.
        boolean completingShot = state.shotClockRunning || state.shotInProgress || state.normalStrokePending;
        // Marks whether this selection ends an ordinary shot, which decides below whether a new
        // observed boundary starts.
        boolean ordinaryShotBoundary = completingShot || state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0 || state.selectionNeedsAdvance;
        if (completingShot) recordStrokeResult();
        boolean endingVisit = state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0;
        if (endingVisit) endVisit();
        // With no stroke to close, the selection is either a post-foul choice, a deferred side
        // advance, or a plain switch.
        if (!completingShot && !endingVisit) {
            if (state.foulSelectionOpen) {
                // Members are restored to their state at the foul; the offender's side rotates its
                // member only when the other side is chosen.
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
            // A new automatic shot starts, and an unused colour choice ends before the table
            // changes side.
            observeAutomaticShotBoundary();
            if (state.phase == Phase.COLOR_AFTER_RED) endColourChoice();
            changeSide();
        }
        if (ordinaryShotBoundary) {
            // A real shot ended, so the incoming side's observed timing starts here; otherwise a
            // boundary held by the other side is no longer valid.
            observeNormalShotBoundary();
        } else if (state.observedNormalBoundaryPlayer != state.currentPlayer) {
            state.observedNormalBoundaryAvailable = false;
        }
        state.selectionNeedsAdvance = false;
        // Before the frame starts, the selected side becomes the breaker.
        if (!state.frameStarted) state.breaker = player;
        state.lastAction = "At the table: " + currentPlayerName();
        // Only a stroke result can end a timed frame on time, so the check runs only then.
        if (completingShot || endingVisit) afterStrokeResult();
    }
    public synchronized void selectPlayerWithShotTime(int player) {
        player(player);
        ensure(canSelectPlayer(player), "Player selection is not available at this stage");
        // Normal shot timing is measured only in untimed frames that are in play.
        boolean ordinaryShotInProgress = !isTimed() && state.frameStarted && !state.paused
                && !state.frameComplete
                && !state.matchComplete && !state.timerReviewRequired
                && !state.clockRecoveryRequired;
        int retainedPlayer = state.currentPlayer;
        // Read before selectPlayer, because selectPlayer moves the observed boundary to the new
        // side.
        long shotAgeMillis = ordinaryShotInProgress
                ? observedNormalShotAgeMillis() : -1L;
        // A pending stroke is counted by recordStrokeResult inside selectPlayer, so this method
        // only counts the other case, to avoid counting it twice.
        boolean countedShot = ordinaryShotInProgress && !state.normalStrokePending;
        // Set before selectPlayer so its interval check already applies the 2 s to 5 min rule.
        shotTimeV2Commands = true;
        selectPlayer(player);
        // A 12,000 ms interval passes and is added to the side that left; 1,500 ms is ignored.
        if (countedShot && validNormalShotInterval(shotAgeMillis)) {
            state.observedNormalShots[retainedPlayer]++;
            state.observedNormalHandoverShots[retainedPlayer]++;
            state.observedNormalShotTimeMillis[retainedPlayer] += shotAgeMillis;
        }
        // The boundary is reset for the incoming side whenever normal timing applies.
        if (ordinaryShotInProgress) observeNormalShotBoundary();
    }
    public synchronized void startFrame() {
        playing();
        // Timed frames start through play() or shotPlayed instead.
        ensure(!isTimed(), "Use Cue strike to start a timed frame");
        ensure(!state.frameStarted, "The frame has already started");
        checkpoint();
        state.frameStarted = true;
        state.frameTimingEstimated = false;
        // An untimed start begins the automatic shot estimate at the current match time.
        observeAutomaticShotBoundary();
        state.ballInHand = false;
        state.lastAction = "Opening stroke: " + currentPlayerName();
    }
    public synchronized void reviewClocks() {
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        checkpoint();
        // Both holds block play until resume() clears them.
        state.timerReviewRequired = true;
        state.clockRecoveryRequired = true;
        state.potDroughtClockComplete = false;
        // Pot times are unknown after recovery, so droughts and pot ages stop.
        state.lastPotMatchMillis = new long[]{-1L, -1L};
        state.automaticShotAgeAvailable = false;
        state.observedNormalBoundaryAvailable = false;
        state.frameTimingEstimated = true;
        markStatisticsIncomplete("Clock recovery was required; time away needs referee review");
        state.lastAction = "Clocks held for referee review";
    }
    public synchronized void correctClocks(int frameMillis, int shotMillis) {
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        // Clocks may only be set while paused or held for review.
        ensure(state.paused || state.timerReviewRequired,
                "Pause or review clocks before adjusting them");
        // Untimed matches accept up to one day of elapsed time
        long limit = 86400000L;
        // Timed frames cannot exceed their frame limit, and shot times cannot exceed the current
        // shot limit.
        require(frameMillis >= 0 && frameMillis <= (isTimed() ? frameLimitMillis() : limit),
                "Invalid elapsed frame time");
        require(shotMillis >= 0 && shotMillis <= (isTimed() ? state.shotLimitMillis : limit),
                "Invalid elapsed shot time");
        checkpoint();
        // Match time moves by the same amount as frame time: 1,000,000 match with 200,000 frame
        // corrected to 150,000 gives 950,000.
        state.activeMatchMillis = Math.max(0L, state.activeMatchMillis
                + (long) frameMillis - state.activeFrameMillis);
        state.potDroughtClockComplete = false;
        state.activeFrameMillis = frameMillis;
        state.shotElapsedMillis = shotMillis;
        // The shot deadline is recalculated from the corrected frame time so the remaining
        // allowance stays the same.
        state.shotDeadlineFrameMillis = state.activeFrameMillis
                + Math.max(0L, state.shotLimitMillis - shotMillis);
        state.frameTimeExpired = false;
        // A held time decision no longer applies once time is corrected.
        if ("TIME".equals(state.frameDecisionReason)) {
            state.frameDecisionPending = false;
            state.frameDecisionReason = "";
            state.frameDecisionBallPotted = false;
        }
        // Any elapsed frame time implies the frame has begun.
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
        // Version-3 frames must be started with play() first.
        ensure(state.rulesVersion < 3 || state.frameStarted,
                "Press Play to start the frame");
        // Only one shot may be timed at a time.
        ensure(!state.shotClockRunning && !state.shotClockPaused && !state.shotInProgress,
                "Complete the current stroke first");
        // No new shot starts after the frame clock reaches zero.
        ensure(!isTimed() || !state.frameStarted || frameTimeRemainingMillis() > 0,
                "The frame time has expired");
        checkpoint();
        beginShotClock();
        state.lastAction = "Shot clock started: " + currentPlayerName();
    }
    private void beginShotClock() {
        // Starting a shot clears any pending selection and foul member choice.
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
        // Deadline on the frame clock; refreshClock moves it forward while the shot clock is
        // paused.
        state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
    }
    public synchronized void shotPlayed() {
        playing();
        refreshClock();
        ensure(state.shotClockRunning, "Start the shot clock when the balls are ready");
        // Without referee shot alerts, an expired shot must be recorded as a time foul instead.
        ensure(!isTimed() || state.refereeShotAlertsVersion > 0
                        || state.shotElapsedMillis < state.shotLimitMillis,
                "Shot time expired: record the time foul");
        ensure(!isTimed() || !state.frameStarted || frameTimeRemainingMillis() > 0,
                "The frame time has expired");
        checkpoint();
        // Shot timing is counted once, here, at the cue strike.
        state.timedShots[state.currentPlayer]++;
        state.shotTimeMillis[state.currentPlayer] += state.shotElapsedMillis;
        captureLastShot(false);
        state.shotClockRunning = false;
        // The stroke is in flight until a result command clears shotInProgress.
        state.shotInProgress = true;
        state.frameStarted = true;
        state.ballInHand = false;
        state.lastAction = "Cue strike: " + currentPlayerName();
    }
    public synchronized void pauseShot() {
        // Requires a live, unpaused frame; the shot must be running.
        activeFrame();
        ensure(state.shotClockRunning, "The shot clock is not running");
        checkpoint();
        state.shotClockRunning = false;
        state.shotClockPaused = true;
        state.lastAction = "Shot clock paused";
    }
    public synchronized void resumeShot() {
        activeFrame();
        // Only a paused shot can resume.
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
        // The elapsed time restarts at zero, and the deadline is measured again from the current
        // frame time.
        state.shotElapsedMillis = 0L;
        state.lastAction = "Shot clock reset by referee";
        state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
    }
    public synchronized void expireFrameTime() {
        activeFrame();
        ensure(isTimed() && state.frameStarted, "No timed frame is running");
        // Only an actually exhausted frame clock can be expired.
        ensure(frameTimeRemainingMillis() == 0L, "The frame clock has not expired");
        // Without alerts, an earlier shot timeout must be recorded as a foul first.
        ensure(state.refereeShotAlertsVersion > 0
                        || !shotTimeoutPrecedesFrame(),
                "Record the earlier shot time foul before ending the frame");
        ensure(!state.frameTimeExpired, "Frame expiry is already recorded");
        checkpoint();
        // Clearing the review hold lets the frame end follow.
        state.timerReviewRequired = false;
        state.frameTimeExpired = true;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.lastAction = "Frame time expired";
        // With no stroke in flight the frame ends or waits for a referee decision now; otherwise
        // the pending stroke's result ends it through afterStrokeResult.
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
        // Turning it on twice changes nothing; there is no command here that turns it off.
        if (state.refereeDecisionsVersion > 0) {
            return;
        }
        refreshClock();
        state.refereeDecisionsVersion = 1;
    }
    public synchronized void enableRefereeShotAlerts() {
        ensure(!state.matchComplete, "The match is already complete");
        // Alerts apply only to version-3 timed matches.
        ensure(isTimed() && state.rulesVersion >= 3,
                "Shot alerts require a current-workflow timed match");
        if (state.refereeShotAlertsVersion > 0) {
            return;
        }
        refreshClock();
        state.refereeShotAlertsVersion = 1;
    }
    private void holdFrameDecision(String reason) {
        // The first reason wins when a decision is already held.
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
        // All shot and selection activity stops until the decision is made.
        state.lastAction += ". Awaiting referee decision";
    }
    public synchronized void refereeTiebreak() {
        activeFrame();
        ensure(state.refereeDecisionsVersion > 0 && state.frameDecisionPending,
                "No referee decision is pending");
        // A tiebreak needs level scores.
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
        // The open visit closes so its break is recorded before the tie stage.
        if (state.visitHasStroke || state.currentBreak > 0 || state.visitPots.length > 0) {
            endVisit();
        }
        // Timed ties use the blue-ball shootout with blue on and ball in hand; untimed ties wait
        // for a re-spotted black starter.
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
        // A time foul needs a running, unplayed timed shot whose clock has run out.
        ensure(isTimed() && state.shotClockRunning && !state.shotInProgress, "No running timed shot");
        ensure(shotTimeRemainingMillis() == 0, "The shot clock has not expired");
        ensure(!state.frameStarted || frameTimeRemainingMillis() > 0
                        || shotTimeoutPrecedesFrame(),
                "The frame clock expired before this shot clock");
        require(ballOn >= 1 && ballOn <= 7, "Choose the ball on");
        // The nominated ball must fit the phase: red in REDS, the current colour in COLORS, any
        // colour after a red.
        if (state.phase == Phase.REDS) require(ballOn == 1, "A red is the ball on");
        if (state.phase == Phase.COLORS) {
            require(ballOn == state.nextColor, "Choose the current colour");
        }
        if (state.phase == Phase.COLOR_AFTER_RED) require(ballOn >= 2, "Nominate the colour on");
        // Penalty = max(5 for SHOOT_OUT or 4 otherwise, ball on); pink in SHOOT_OUT gives 6, red
        // gives 5. cueBallHeld = true marks no stroke.
        recordFoul(Math.max(state.mode == Mode.SHOOT_OUT ? 5 : 4, ballOn), 0, false, true);
        state.lastAction = "Time foul. " + state.lastAction;
    }
    public synchronized int minimumTimeFoulPoints() {
        // Colours count at their value, and the re-spotted black at 7; otherwise the minimum is 4.
        // With brown on it is 4, with pink 6.
        int colour = state.phase == Phase.COLORS ? state.nextColor
                : state.phase == Phase.RESPOTTED_BLACK ? 7 : 0;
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
        // The referee may pick from the minimum up to 7.
        require(points >= minimum && points <= 7,
                "Time foul penalty must be from " + minimum + " to 7 points");
        recordFoul(points, 0, false, true);
        state.lastAction = "Time foul. " + state.lastAction;
    }
    public synchronized void cushionFoul(int ballOn) {
        scoring();
        // Only timed games have this rule.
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
        // Same penalty formula as timeFoul, but the foul counts as struck when a shot is in
        // progress.
        recordFoul(Math.max(state.mode == Mode.SHOOT_OUT ? 5 : 4, ballOn), 0, false, false);
        state.lastAction = "No cushion or pot. " + state.lastAction;
    }
    public synchronized void chooseBlueStarter(int side) {
        player(side);
        // Keeps the side's current member as the starter.
        chooseBlueStarter(side, state.teamMember[side]);
    }
    public synchronized void chooseBlueStarter(int side, int member) {
        activeFrame();
        player(side);
        ensure(state.phase == Phase.BLUE_PENDING, "No blue-ball shootout is pending");
        // The member must exist in that side's team.
        require(member >= 0 && member < state.teams[side].length, "Unknown team member");
        checkpoint();
        state.currentPlayer = side;
        state.phase = Phase.BLUE_SHOOTOUT;
        // In doubles, the opponent's member is aligned with the rotation implied by the chosen
        // starter.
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
            // The V2 call may only add the deciding 5 points once, from level scores.
            ensure(state.scores[0] == state.scores[1] && state.blueDecidingPoints[0] == 0
                    && state.blueDecidingPoints[1] == 0, "The deciding blue is already recorded");
            require(state.scores[0] <= Integer.MAX_VALUE - 5, "Score limit exceeded");
        }
        checkpoint();
        int currentPlayer = state.currentPlayer;
        // Attempts and pots are counted before the decision is checked.
        state.blueAttempts[currentPlayer]++;
        if (potted) {
            state.bluePots[currentPlayer]++;
        }
        state.blueLastResults[currentPlayer] = potted ? 1 : 0;
        state.lastAction = "Blue-ball attempt: " + currentPlayerName() + (potted ? " potted" : " missed");
        // The shootout is decided once both sides have had equal attempts with different results.
        if (state.blueAttempts[0] == state.blueAttempts[1] && state.bluePots[0] != state.bluePots[1]) {
            if (awardDecidingBlue) {
                // The V2 path adds 5 points for the winner here, and confirmBlueResult accepts
                // that award.
                int winner = state.bluePots[0] > state.bluePots[1] ? 0 : 1;
                state.scores[winner] += 5;
                state.blueDecidingPoints[winner] = 5;
            }
            if (state.refereeDecisionsVersion > 0) {
                holdFrameDecision("BLUE_RESULT");
            } else {
                // Pots differ here, so the side with more pots wins.
                completeFrame(state.bluePots[0] <= state.bluePots[1] ? 1 : 0);
            }
        } else {
            // The other side takes the next attempt; doubles members rotate through changeSide.
            changeSide();
        }
    }
    public synchronized void confirmBlueResult() {
        activeFrame();
        ensure(state.refereeDecisionsVersion > 0 && state.frameDecisionPending
                && "BLUE_RESULT".equals(state.frameDecisionReason), "No blue-ball result is pending");
        // -1 when attempts are unequal or pots level.
        int blueWinner = blueWinner();
        ensure(blueWinner >= 0, "Complete equal blue-ball attempts before confirming the result");
        int opponent = 1 - blueWinner;
        // The deciding blue may already have been added when the attempt was recorded.
        boolean alreadyAwarded = state.blueDecidingPoints[blueWinner] == 5
                && state.blueDecidingPoints[opponent] == 0
                && state.scores[blueWinner] == state.scores[opponent] + 5L;
        // Otherwise scores and deciding points must still be level and untouched.
        ensure(alreadyAwarded || state.scores[0] == state.scores[1] && state.blueDecidingPoints[0] == 0
                && state.blueDecidingPoints[1] == 0, "The deciding blue does not match the recorded result");
        if (!alreadyAwarded) {
            require(state.scores[blueWinner] <= Integer.MAX_VALUE - 5, "Score limit exceeded");
        }
        checkpoint();
        // The 5 points are added only if not already awarded.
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
        // The order may be changed only before the opening stroke, while scores still equal the
        // handicap.
        ensure(state.frameStrokes == 0 && state.scores[0] == state.handicap[0] && state.scores[1] == state.handicap[1]
                && !state.visitHasStroke && !state.shotClockRunning && !state.shotInProgress
                && state.currentPlayer == state.breaker && (state.rulesVersion < 2 || !state.frameStarted),
                "Choose doubles order before the opening stroke");
        checkpoint();
        state.teamMember[0] = firstMember;
        state.teamMember[1] = secondMember;
        // Remembered so rerack can restore these members for a new attempt.
        state.frameFirstMembers[0] = firstMember;
        state.frameFirstMembers[1] = secondMember;
        state.lastAction = "Doubles order set. Break-off: " + currentPlayerName();
    }
    private void recordPot(int ballValue, int creditedPoints, int count, boolean freeBall) {
        // Observers run before the event is added, using the state as it was before this pot.
        observeBreakOffPot();
        // A pot answers the opponent's pending safety as a failure.
        resolveSafetyPending(false);
        if (potDroughtAvailable()) {
            int currentPlayer = state.currentPlayer;
            // The gap since this side's previous pot (or match start) is closed and kept if it is
            // the longest.
            state.longestClosedPotDroughtMillis[currentPlayer] = Math.max(state.longestClosedPotDroughtMillis[currentPlayer],
                    Math.max(0L, state.activeMatchMillis - Math.max(0L, state.lastPotMatchMillis[currentPlayer])));
        }
        // The event list is copied into a new array, so snapshots keep their own arrays.
        PotEvent[] events = new PotEvent[state.visitPots.length + 1];
        System.arraycopy(state.visitPots, 0, events, 0, state.visitPots.length);
        events[events.length - 1] = new PotEvent(ballValue, creditedPoints, count, freeBall);
        state.visitPots = events;
        // A free ball is credited as the ball on.
        int creditedBall;
        if (freeBall) {
            // A free ball counts as a red in REDS and as nextColor otherwise.
            creditedBall = state.phase != Phase.REDS ? state.nextColor : 1;
        } else {
            creditedBall = ballValue;
        }
        observeCreditedBall(creditedBall, count);
        state.potCount[state.currentPlayer] += count;
        // Physical counts use the nominated value, which is 0 for a free ball without a colour.
        state.potCountByBall[state.currentPlayer][ballValue] += count;
        state.pointsScored[state.currentPlayer] += creditedPoints;
        // -1 marks the pot time as unknown while timing is missing or in recovery.
        state.lastPotMatchMillis[state.currentPlayer] = state.timingAvailable && !state.clockRecoveryRequired
                ? state.activeMatchMillis : -1L;
    }
    private void endVisit() {
        int currentPlayer = state.currentPlayer;
        // Trailing reds are read before the visit's events are cleared below.
        recordSingleRedsAtVisitEnd();
        int visitPotCount = visitPotCount();
        if (state.currentBreak >= 30) {
            state.breaks30[currentPlayer]++;
        }
        // Breaks of two or more balls count towards the average.
        if (state.visitHistoryAvailable && visitPotCount >= 2) {
            state.qualifyingBreakCount[currentPlayer]++;
            state.qualifyingBreakPoints[currentPlayer] += (long) state.currentBreak;
        }
        // A break is recorded only when its events and starting highest breaks are known.
        if (state.currentBreak > 0 && state.visitHistoryAvailable && state.visitBreakBaselineKnown) {
            // Each new break links to the previous one and takes the next serial; a 45 after a
            // personal best of 40 sets improvedPersonalBest.
            state.lastCompletedBreak = new CompletedBreak(currentPlayer, state.currentBreak, visitPotCount,
                    ++state.completedBreakSerial, state.currentBreak > state.visitPreviousHighest,
                    state.visitPreviousOpponentHighest > 0 && state.currentBreak >= state.visitPreviousOpponentHighest,
                    state.lastCompletedBreak, creditedBreakPalette(state.visitPots, state.currentBreak));
        } else if (state.currentBreak > 0) {
            // A scoring visit without a baseline breaks the chain's completeness.
            state.breakHistoryComplete = false;
        }
        state.visitBreakBaselineKnown = false;
        // Only visits with a stroke count as visits.
        if (state.visitHasStroke) {
            state.visits[currentPlayer]++;
        }
        if (state.currentBreak >= 100) {
            state.breaks100[currentPlayer]++;
        }
        if (state.currentBreak >= 50) {
            state.breaks50[currentPlayer]++;
        }
        // The finished visit is kept per side before the current visit is cleared.
        state.lastVisitPots[currentPlayer] = state.visitPots.clone();
        state.lastVisitBreak[currentPlayer] = state.currentBreak;
        state.lastVisitHistoryAvailable[currentPlayer] = state.visitHistoryAvailable;
        state.visitPots = new PotEvent[0];
        // Each new visit starts with known history.
        state.visitHistoryAvailable = true;
        state.currentBreak = 0;
        state.visitHasStroke = false;
    }
    /** Counts the plain reds at the end of the visit's pot history. */
    private void recordSingleRedsAtVisitEnd() {
        if (!state.visitHistoryAvailable) {
            return;
        }
        // Counts the reds that end the visit without a following colour: red, black, red, 2 reds
        // counts 3.
        for (int index = state.visitPots.length - 1; index >= 0; index--) {
            PotEvent event = state.visitPots[index];
            if (event.freeBall || event.ballValue != 1) {
                break;
            }
            state.singleReds[state.currentPlayer] += event.count;
        }
    }
    public synchronized void ensureEnglishHistory() {
        // Translates the live line and every snapshot line; unmatched lines stay as they are.
        this.state.lastAction = englishAction(this.state.lastAction, this.state.players);
        for (State saved : history) {
            saved.lastAction = englishAction(saved.lastAction, saved.players);
        }
    }
    public synchronized void pot(int ballValue) {
        // A red goes through potReds as a one-red stroke.
        if (ballValue == 1) {
            potReds(1);
            return;
        }
        scoring();
        require(ballValue >= 1 && ballValue <= 7, "Ball value must be from 1 to 7");
        // Each phase allows one ball on; RESPOT_PENDING and the blue stages throw.
        switch (state.phase) {
            case REDS:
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
        // Checks for score and break overflow before anything changes.
        checkScoreAddition(state.currentPlayer, ballValue);
        int currentPlayer = state.currentPlayer;
        // Points remaining and the lead are read before the pot, for the frame-ball tests below.
        int remainingPoints = remainingPoints();
        int opponentRemainingPoints = opponentRemainingPoints();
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
            // Any colour potted in COLORS ends the chance to restore a red.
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
        // Frame-ball checks compare the earlier lead with the points left after the phase update.
        observeFrameBall(currentPlayer, ballValue, lead, remainingPoints);
        observeAllFrameBall(currentPlayer, ballValue, lead, opponentRemainingPoints);
        // May end a timed frame whose time ran out during the stroke.
        afterStrokeResult();
    }
    public synchronized void potReds(int count) {
        scoring();
        require(state.phase == Phase.REDS, "A red is not the ball on");
        // Up to all reds left on the table.
        require(count >= 1 && count <= state.redsRemaining, "Invalid number of reds potted");
        checkScoreAddition(state.currentPlayer, count);
        int currentPlayer = state.currentPlayer;
        int opponentRemainingPoints = opponentRemainingPoints();
        long lead = (long) state.scores[currentPlayer] - state.scores[1 - currentPlayer];
        checkpoint();
        recordStrokeResult();
        observePotAttempt(true);
        // Each red scores 1 and is stored as one event of count reds.
        scorePot(count);
        recordPot(1, count, count, false);
        state.redsRemaining -= count;
        state.phase = Phase.COLOR_AFTER_RED;
        state.lastAction = redsAction(state.players[state.currentPlayer], count);
        // Lets addRed extend this stroke until the next checkpoint.
        state.redStrokeOpen = true;
        observeAllFrameBall(currentPlayer, 1, lead, opponentRemainingPoints);
        afterStrokeResult();
    }
    public synchronized boolean canAddRed() {
        // Extension is allowed only right after a red stroke, with reds left and no shot activity.
        if (tableAdjustmentAvailable() && state.redStrokeOpen && state.phase == Phase.COLOR_AFTER_RED
                && state.redsRemaining > 0 && !state.shotClockRunning && !state.shotClockPaused && !state.shotInProgress
                && state.visitPots.length != 0) {
            PotEvent event = state.visitPots[state.visitPots.length - 1];
            // The last event must be a plain red stroke, with room for one more point.
            return event.ballValue == 1 && !event.freeBall && event.count > 0 && event.creditedPoints == event.count
                    && state.scores[state.currentPlayer] < Integer.MAX_VALUE && state.currentBreak < Integer.MAX_VALUE;
        }
        return false;
    }
    public synchronized void addRed(int count) {
        require(count == 1, "Add one red at a time");
        // canAddRed also requires the open red stroke.
        ensure(canAddRed(), "An additional red can only extend the last red stroke before the next action");
        checkScoreAddition(state.currentPlayer, 1);
        PotEvent event = state.visitPots[state.visitPots.length - 1];
        int currentPlayer = state.currentPlayer;
        int opponentRemainingPoints = opponentRemainingPoints();
        long lead = (long) state.scores[currentPlayer] - state.scores[1 - currentPlayer];
        // The snapshot lets undo remove the extra red alone.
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
        // checkpoint closed the red stroke, so it is reopened for further additions.
        state.redStrokeOpen = true;
        observeAllFrameBall(currentPlayer, 1, lead, opponentRemainingPoints);
    }
    private boolean tableAdjustmentAvailable() {
        // Table edits need an unpaused, unheld live frame with no side at the winning count.
        return !state.paused && !state.timerReviewRequired && !state.clockRecoveryRequired && !state.frameComplete
                && !state.matchComplete && (state.format != Format.BEST_OF
                || Math.max(state.framesWon[0], state.framesWon[1]) < state.bestOf / 2 + 1);
    }
    public synchronized boolean canAdjustReds(int delta) {
        if (delta != -1 && delta != 1 || !tableAdjustmentAvailable()) {
            return false;
        }
        int adjusted = state.redsRemaining + delta;
        // The result must stay between 0 and redsAtStart.
        if (adjusted >= 0 && adjusted <= state.redsAtStart) {
            if (state.phase != Phase.REDS && state.phase != Phase.COLOR_AFTER_RED) {
                // A red can only be restored before the yellow has been potted.
                return delta == 1 && state.phase == Phase.COLORS && state.nextColor == 2 && state.redRestorationAllowed;
            }
            return true;
        }
        return false;
    }
    /**
     * Only ±1 is accepted.
     */
    public synchronized void adjustReds(int delta) {
        require(delta == -1 || delta == 1, "Adjust one red at a time");
        ensure(canAdjustReds(delta), "Reds cannot be adjusted at this stage");
        checkpoint();
        state.redsRemaining += delta;
        // Removing the last red starts the colours with yellow on and restoration allowed.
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
        // The switch counts as the end of a stroke and of the visit.
        recordStrokeResult();
        endVisit();
        // An unused colour choice ends before the other side plays.
        if (state.phase == Phase.COLOR_AFTER_RED) {
            endColourChoice();
        }
        changeSide();
        state.lastAction = "At the table: " + state.players[state.currentPlayer];
        afterStrokeResult();
    }
    public synchronized void quickFoul(int penalty, int ballsPotted) {
        // Without automatic handover, the side at the table stays until selectPlayer.
        quickFoul(penalty, ballsPotted, false);
    }
    public synchronized void timedQuickFoul(int penalty, int ballsPotted) {
        ensure(isTimed(), "Automatic foul handover belongs to timed games");
        // Timed games may hand over automatically.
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
        // Values are read before quickFoul changes the side, phase and stroke state.
        int currentPlayer = state.currentPlayer;
        boolean timed = isTimed();
        // A timed foul with no shot activity cannot be a safety; otherwise any live-frame foul may
        // be.
        boolean safetyChoice = !(timed && !state.shotClockRunning && !state.shotInProgress) && safetyFrameActive();
        boolean openingSafety = safetyChoice && openingFoulSafety();
        quickFoul(penalty, ballsPotted, automaticHandover);
        establishFoulSafetyChoice(currentPlayer, safetyChoice, openingSafety);
        // Marks the engine as having used the V2 semantics.
        commandSemanticsVersion = 165;
    }
    // Foul entered in the current workflow; the table changes side only when handOver is set.
    private void quickFoul(int penalty, int actualRedsPotted, boolean handOver) {
        playing();
        // Only started version-3 frames accept quick fouls.
        ensure(state.rulesVersion >= 3 && state.frameStarted,
                "Start the current-workflow frame before entering a foul");
        int minimumPenalty = 4;
        require(penalty >= 4 && penalty <= 7,
                "A foul penalty must be from 4 to 7 points");
        require(actualRedsPotted >= 0 && actualRedsPotted <= state.redsRemaining,
                "Invalid number of reds removed");
        // The minimum rises to the ball on during the colours and to 7 on the re-spotted black.
        if (state.phase == Phase.COLORS) {
            minimumPenalty = Math.max(4, state.nextColor);
        } else if (state.phase == Phase.RESPOTTED_BLACK) {
            minimumPenalty = 7;
        }
        require(penalty >= minimumPenalty, "Minimum foul penalty: " + minimumPenalty);
        // A running timed shot must still have shot time (unless alerts are on) and frame time.
        if (isTimed() && state.shotClockRunning) {
            ensure(state.refereeShotAlertsVersion > 0 || shotTimeRemainingMillis() > 0L,
                    "Shot time expired: record the time foul");
            ensure(frameTimeRemainingMillis() > 0L, "The frame time has expired");
        }
        ensure(!isTimed() || frameTimeRemainingMillis() > 0L || state.shotInProgress,
                "The frame time has expired");

        int offender = state.currentPlayer;
        int opponent = 1 - offender;
        checkScoreAddition(opponent, penalty);
        // A foul on the final black or the re-spotted black settles the frame.
        boolean awardsFrame = state.phase == Phase.RESPOTTED_BLACK ||
                state.phase == Phase.COLORS && state.nextColor == 7;
        // Untimed fouls count as strokes; timed fouls only with shot activity.
        boolean strokeBegan = !isTimed() || state.shotClockRunning || state.shotInProgress;
        checkpoint();
        // The stroke is recorded before the observers, which read the opening-stroke flag it sets.
        recordStrokeResult(strokeBegan);
        observeBreakOffFoul(strokeBegan);
        observeSafetyFoul(strokeBegan);
        observePotFoul(strokeBegan);
        state.foulCount[offender]++;
        state.foulPointsReceived[opponent] += penalty;
        state.scores[opponent] += penalty;
        observePointsWithoutReply(opponent, penalty);
        // An open visit ends, and the following selection must advance the side.
        boolean visitStarted = state.visitHasStroke || state.currentBreak > 0 ||
                state.visitPots.length > 0;
        if (visitStarted) endVisit();
        state.selectionNeedsAdvance = visitStarted;
        // In doubles, the selection also picks which member plays next.
        state.foulSelectionOpen = state.doubles && visitStarted;
        state.foulSelectionOffender = offender;
        state.foulSelectionMembers = state.teamMember.clone();
        state.redsRemaining -= actualRedsPotted;
        state.lastAction = "Foul: " + state.players[offender] + ", +" +
                penalty + " points to opponent" +
                (actualRedsPotted > 0 ? ", reds removed: " + actualRedsPotted : "");
        if (handOver) {
            // An automatic handover changes side now, so no selection is left pending.
            changeSide();
            state.selectionNeedsAdvance = false;
            state.foulSelectionOpen = false;
        }
        if (awardsFrame) {
            finalBlackScored(false);
        } else if (state.phase == Phase.COLOR_AFTER_RED || state.phase == Phase.REDS) {
            // The colour choice after a red ends; REDS stays REDS.
            endColourChoice();
        }
        // Timed play gives ball in hand after a foul unless the frame is over.
        state.ballInHand = isTimed() && !state.frameComplete;
        afterStrokeResult();
        // Nothing is left to select once the frame ends or waits for a tie starter.
        if (state.frameComplete || state.phase == Phase.RESPOT_PENDING ||
                state.phase == Phase.BLUE_PENDING) {
            state.selectionNeedsAdvance = false;
            state.foulSelectionOpen = false;
        }
    }
    private void recordFoul(int penalty, int actualRedsPotted,
                            boolean playAgain, boolean cueBallHeld) {
        // The foul counts as struck unless the cue ball was held, and in timed play only when a
        // shot was in progress.
        recordFoul(penalty, actualRedsPotted, playAgain, cueBallHeld,
                !cueBallHeld && (!isTimed() || state.shotInProgress));
    }
    private void recordFoul(int penalty, int actualRedsPotted,
                            boolean playAgain, boolean cueBallHeld,
                            boolean strokeBegan) {
        playing();
        // A timed foul needs a shot context unless the cue ball was held.
        ensure(!isTimed() || cueBallHeld || state.shotInProgress ||
                state.shotClockRunning || state.shotClockPaused,
                "Start the timed shot before recording a foul");
        // Timed games never let the offender play again.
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
        // Overflow is checked for the side receiving the penalty.
        checkScoreAddition(opponent, penalty);
        boolean awardsFrame = state.phase == Phase.RESPOTTED_BLACK ||
                state.phase == Phase.COLORS && state.nextColor == 7;
        checkpoint();
        recordStrokeResult(strokeBegan);
        // A held cue ball still counts for break-off resolution.
        observeBreakOffFoul(strokeBegan || cueBallHeld);
        observeSafetyFoul(strokeBegan);
        observePotFoul(strokeBegan);
        state.foulCount[offender]++;
        state.foulPointsReceived[opponent] += penalty;
        state.scores[opponent] += penalty;
        observePointsWithoutReply(opponent, penalty);
        // A foul always ends the offender's visit.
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
            // playAgain keeps the offender at the table.
            if (!playAgain) changeSide();
        }
        state.ballInHand = isTimed() && !state.frameComplete;
        afterStrokeResult();
    }
    public synchronized void foul(int penalty, int reds, boolean keepTurn) {
        // The plain foul counts the stroke by default.
        recordFoul(penalty, reds, keepTurn, false);
    }
    public synchronized void foulV2(int penalty, int reds, boolean keepTurn) {
        int offender = state.currentPlayer;
        // A foul can be a safety in any live untimed frame, or in timed play during a shot.
        boolean safetyFoul = (!isTimed() || state.shotInProgress) && safetyFrameActive();
        boolean openingFoulSafety = safetyFoul && openingFoulSafety();
        recordFoul(penalty, reds, keepTurn, false);
        establishFoulSafetyChoice(offender, safetyFoul, openingFoulSafety);
        commandSemanticsVersion = 165;
    }
    public synchronized void foulWithoutStroke(int penalty, int reds,
                                               boolean keepTurn) {
        // A recorded cue strike must be undone first.
        ensure(!state.shotInProgress,
                "A cue strike is already recorded; undo it before choosing no stroke");
        // strokeBegan false: the foul does not count as a stroke.
        recordFoul(penalty, reds, keepTurn, false, false);
    }
    public synchronized void foulAndReplace(int penalty, boolean miss) {
        playing();
        ensure(!isTimed(), "Timed games do not use foul-and-miss replacement");
        ensure(miss || !state.shotInProgress,
                "A cue strike is recorded; choose Foul and a miss or undo" +
                        " that strike first");
        // A foul on the final black ends the frame and cannot be replaced.
        ensure(state.phase != Phase.RESPOTTED_BLACK &&
                        (state.phase != Phase.COLORS ||
                                state.nextColor != 7),
                "A foul on the final black settles the frame");
        // Phase and ball on are kept because recordFoul's endColourChoice may move them.
        Phase selectedPhase = state.phase;
        int selectedTarget = state.nextColor;
        int offender = state.currentPlayer;
        // The sequence continues only for the same offender; recordFoul's clearMissSequence resets
        // it, so it is read first.
        int missSequence = state.missOffender == offender ? state.missSequence : 0;
        int warningAt = state.missOffender == offender ? state.missWarningAt : 0;
        // The offender keeps the table, and the stroke counts only for a miss.
        recordFoul(penalty, 0, true, false, miss);
        state.phase = selectedPhase;
        state.nextColor = selectedTarget;
        // Only misses extend the sequence: 2 becomes 3.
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
        // A warning needs at least two consecutive replaced misses.
        ensure(!isTimed() && state.lastWasMissReplacement &&
                state.missSequence >= 2,
                "A miss sequence with replacement is required before this warning");
        ensure(state.missWarningAt == 0,
                "The miss warning has already been recorded");
        checkpoint();
        // Stores the count at warning; forfeitForMiss needs a higher count later.
        state.missWarningAt = state.missSequence;
        state.lastAction = "Referee warning: another qualifying miss will forfeit" +
                " the frame";
    }
    public synchronized void forfeitForMiss() {
        playing();
        // Forfeit needs one further miss by the same offender after the warning.
        ensure(!isTimed() && state.lastWasMissReplacement &&
                state.missWarningAt > 0 &&
                state.missSequence > state.missWarningAt &&
                state.missOffender == state.currentPlayer,
                "A further qualifying miss after a recorded warning is required");
        checkpoint();
        state.lastAction = "Frame forfeited after referee miss warning";
        // The non-offending side wins the frame.
        completeFrame(1 - state.missOffender);
    }
    public synchronized void refereePenalty(int player, int penalty, String reason) {
        activeFrame();
        player(player);
        require(penalty >= 4 &&
                penalty <= 7,
                "Penalty must be from 4 to 7 points");
        // Only the four listed reasons are accepted.
        require("NON_STRIKER".equals(reason) || "CONSULTATION".equals(reason) ||
                "CONDUCT".equals(reason) || "OTHER".equals(reason),
                "Choose a penalty reason");
        int opponent = 1 - player;
        checkScoreAddition(opponent, penalty);
        checkpoint();
        // Points go straight to the opponent without ending the visit or changing side.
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
        // The named member must not be the one whose turn it was.
        ensure(player != state.teamMember[state.currentPlayer],
                "This partner was already at turn");
        int offendingTeam = state.currentPlayer;
        recordFoul(penalty, reds, playAgain, false);
        // The offending member stays as the side's member.
        state.teamMember[offendingTeam] = player;
        // When play continues, changeSide will skip one member rotation for this side.
        state.retainMemberAfterVisit[offendingTeam] = playAgain && !state.frameComplete;
        state.lastAction = "Doubles foul: " + state.teams[offendingTeam][player] +
                " played out of turn; partner loses the turn. " + state.lastAction;
    }
    public synchronized void awardFreeBall(int value) {
        // A nominated colour with no actual ball on also potted.
        potFreeBall(value, 0);
    }
    public synchronized void potFreeBallOn() {
        scoring();
        require(state.phase == Phase.REDS ||
                        state.phase == Phase.COLORS && state.nextColor < 7,
                "A free ball cannot be recorded at this stage");
        // Nominated value 0 marks a free ball without a named colour.
        applyFreeBallPot(0, 0);
    }
    public synchronized void potFreeBall(int nominatedValue, int actualBallsPotted) {
        scoring();
        require(nominatedValue >= 2 &&
                nominatedValue <= 7, "Nominate a colour");
        require(state.phase == Phase.REDS || state.phase == Phase.COLORS,
                "A free ball cannot be recorded at this stage");
        if (state.phase == Phase.COLORS) {
            // During the colours only a later colour may be nominated.
            require(nominatedValue > state.nextColor,
                    "Nominate a different colour that is still on the table");
        }
        // In REDS any number of reds may also go down; in COLORS at most the ball on.
        require(actualBallsPotted >= 0 && actualBallsPotted <= (state.phase == Phase.REDS
                        ? state.redsRemaining : 1),
                "Invalid number of actual balls on potted with the free ball");
        applyFreeBallPot(nominatedValue, actualBallsPotted);
    }
    private void applyFreeBallPot(int nominatedValue, int actualBallsPotted) {
        int physicalValue = state.phase == Phase.REDS ? 1 : state.nextColor;
        // In REDS each ball scores 1, so a free ball plus 2 reds gives 3; in COLORS the score is
        // the ball on's value.
        int value = state.phase == Phase.REDS ? actualBallsPotted + 1 : physicalValue;
        checkScoreAddition(state.currentPlayer, value);
        int player = state.currentPlayer;
        int before = remainingPoints();
        int opponentBefore = opponentRemainingPoints();
        long differenceBefore = (long) state.scores[player] - state.scores[1 - player];
        // Remaining points and the lead are read before the pot for the frame-ball tests.
        checkpoint();
        recordStrokeResult();
        observePotAttempt(true);
        scorePot(value);
        // With the ball on also potted in COLORS, the free-ball event scores 0 and the second
        // event carries the points, so the value is counted once.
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
        // A free ball in REDS counts as a red, so a colour is on next.
        if (state.phase == Phase.REDS) {
            state.redsRemaining -= actualBallsPotted;
            state.phase = Phase.COLOR_AFTER_RED;
        } else if (actualBallsPotted > 0) {
            // The black potted with a free ball under referee decisions goes to the final-black
            // handling.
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
        // Awards the frame straight to the named side.
        activeFrame();
        player(winner);
        checkpoint();
        state.lastAction = "Frame awarded to: " + state.players[winner];
        completeFrame(winner);
    }
    public synchronized boolean canRerack() {
        // Untimed only, with no hold, and a tie starter known for the re-spotted black.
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
        // At the spot only the re-spotted black is replayed; otherwise the whole frame restarts.
        boolean atSpot = state.phase == Phase.RESPOTTED_BLACK;
        if (atSpot) ensure(state.tieStartingSide >= 0,
                "Original black starter is unavailable for this upgraded frame");
        checkpoint();
        int breaker = atSpot ? state.tieStartingSide : state.breaker;
        int[] firstMembers = state.frameFirstMembers.clone();
        int tieMember = state.tieStartingMember;
        int frameAttempt = state.frameAttempt + 1;
        int rerackCount = state.rerackCount + 1;
        // The match time budget before any discard.
        long frameBudget = state.activeMatchMillis;
        // V2 removes the abandoned frame's time from the match clock and remembers it so undo can
        // add it back. For example, 3,000,000 with 400,000 frame time leaves 2,600,000.
        if (discardElapsed && !atSpot) {
            long discarded = Math.min(state.activeMatchMillis, state.activeFrameMillis);
            frameBudget -= discarded;
            state.rerackDiscardedMillis += discarded;
        }
        FrameStatistics frameBaseline = state.frameBaseline;
        // The baseline rewinds the frame's statistics to their values at frame start.
        if (!atSpot && frameBaseline != null) frameBaseline.restore(state);
        if (!atSpot) {
            // Set before resetFrame, which starts the automatic shot estimate from this value.
            state.activeMatchMillis = frameBudget;
            resetFrame();
            state.activeMatchMillis = frameBudget;
            state.frameFirstMembers = firstMembers.clone();
            // The restarted frame begins with the original opening members.
            state.teamMember = firstMembers.clone();
            state.currentPlayer = breaker;
            state.breaker = breaker;
            // Without a baseline, the earlier frame's statistics cannot be rewound and are marked
            // incomplete.
            if (frameBaseline == null) {
                markScoringStatisticsIncomplete(
                        "The original frame statistics are unavailable after re-rack");
            }
        } else {
            // Re-spotted black: replay it from the original starter with fresh visits and clocks.
            initialiseVisits(state, true);
            // Visits and shot state restart, while score and phase stay at the re-spotted black.
            state.currentBreak = 0;
            state.visitHasStroke = false;
            cancelSafetyPending();
            state.safetySuppressHandover = false;
            cancelPotSuccessPending();
            state.automaticShotAgeAvailable = false;
            state.observedNormalBoundaryAvailable = false;
            state.currentPlayer = breaker;
            // The original starter and the matching doubles members take the table.
            setTieStarter(breaker, tieMember);
            state.shotClockRunning = false;
            state.shotClockPaused = false;
            state.shotInProgress = false;
            state.shotElapsedMillis = 0L;
            state.ballInHand = true;
            clearMissSequence();
        }
        // Attempt and re-rack counts survive resetFrame because they were read before it.
        state.frameAttempt = frameAttempt;
        state.rerackCount = rerackCount;
        state.lastAction = "Re-rack: frame " + state.frameNumber + ", attempt " +
                frameAttempt + ". " + currentPlayerName() + " to play" +
                (atSpot ? " on re-spotted black" : " the opening stroke");
    }
    // A conceded match has a winner; a match ended without result has none.
    public synchronized void endMatch(String reason, int winner) {
        // NO_RESULT needs winner -1; CONCEDED needs 0 or 1.
        require("NO_RESULT".equals(reason) || "CONCEDED".equals(reason),
                "Choose how to end the match");
        require("NO_RESULT".equals(reason) ? winner == -1 :
                winner == 0 || winner == 1, "Choose a winner only for a conceded match");
        ensure(!state.matchComplete, "The match is already complete");
        checkpoint();
        cancelBreakOffObservation();
        // Trailing reds count before the match closes.
        recordSingleRedsAtVisitEnd();
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.matchComplete = true;
        // matchEndedEarly lets undo restore the match end through its special path.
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
        // Another frame remains only below bestOf and below the winning count.
        ensure(state.frameNumber < state.bestOf && (state.format != Format.BEST_OF ||
                        Math.max(state.framesWon[0], state.framesWon[1]) <
                                state.bestOf / 2 + 1),
                "The match is already complete");
        checkpoint();
        state.frameNumber++;
        // resetFrame alternates the breaker from frameNumber.
        resetFrame();
        state.lastAction = "Frame " + state.frameNumber + ". Break-off: " +
                state.players[state.breaker];
    }
    public synchronized void chooseRespottedBlackStarter(int player) {
        player(player);
        // Keeps the side's current member.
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
        // The starter is kept so rerack can replay the black from this side.
        state.tieStartingSide = player;
        state.tieStartingMember = member;
        // The respotted black starts a fresh visit.
        state.currentBreak = 0;
        state.visitPots = new PotEvent[0];
        state.visitHistoryAvailable = true;
        state.phase = Phase.RESPOTTED_BLACK;
        observeNormalShotBoundary();
        state.lastAction = "Re-spotted black. At the table: " + state.players[player];
    }
    public synchronized void correctFrame(int firstScore, int secondScore, int redsRemaining, Phase phase,
            int nextColor, int currentPlayer) {
        activeFrame();
        require(firstScore >= 0 && firstScore <= 1_000_000 && secondScore >= 0
                && secondScore <= 1_000_000, "Scores must be from 0 to 1000000");
        // The reds count must fit the frame's starting total.
        require(redsRemaining >= 0 && redsRemaining <= state.redsAtStart, "Invalid number of reds remaining");
        require(phase != null, "Choose the stage of the frame");
        require(phase != Phase.BLUE_PENDING && phase != Phase.BLUE_SHOOTOUT,
                "Use the blue-ball shootout controls for a timed tie");
        // Timed ties use the blue shootout, not the respot.
        require(!isTimed() || phase != Phase.RESPOT_PENDING && phase != Phase.RESPOTTED_BLACK,
                "Timed ties use a blue-ball shootout");
        player(currentPlayer);
        if (phase == Phase.REDS)
            require(redsRemaining > 0, "This stage requires at least one red on the table");
        if (phase == Phase.COLORS)
            require(redsRemaining == 0 && nextColor >= 2 && nextColor <= 7,
                    "During the colours, no reds remain and the ball on must be from 2 to 7");
        // A respot stage needs level scores and no reds.
        if (phase == Phase.RESPOT_PENDING || phase == Phase.RESPOTTED_BLACK)
            require(redsRemaining == 0 && firstScore == secondScore, "A re-spotted black requires level scores");
        checkpoint();
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        // Visit history restarts as known.
        initialiseVisits(state, true);
        state.scores[0] = firstScore;
        state.scores[1] = secondScore;
        // Comeback figures can no longer be trusted after an arbitrary score.
        state.comebackStatisticsComplete = false;
        state.redsRemaining = redsRemaining;
        state.phase = phase;
        // The ball on is only chosen freely during the colours
        state.nextColor = phase == Phase.COLORS ? nextColor
                : phase == Phase.RESPOT_PENDING || phase == Phase.RESPOTTED_BLACK ? 7 : 2;
        state.currentPlayer = currentPlayer;
        state.redRestorationAllowed = false;
        state.currentBreak = 0;
        state.visitHasStroke = false;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        // Break statistics and the break baseline are lost.
        state.breakStatisticsAvailable = false;
        state.visitBreakBaselineKnown = false;
        state.automaticShotAgeAvailable = false;
        state.observedNormalBoundaryAvailable = false;
        state.correctionCount++;
        // All scoring statistics families are marked incomplete at once.
        markScoringStatisticsIncomplete("Score or table was corrected manually; full scoring statistics are unavailable");
        clearMissSequence();
        state.lastAction = "Referee correction: " + firstScore + ":" + secondScore
                + ", reds remaining: " + redsRemaining;
    }
    public synchronized boolean canCorrectScore() {
        // Score corrections are refused in tie stages.
        return tableAdjustmentAvailable() && state.phase != Phase.RESPOT_PENDING
                && state.phase != Phase.RESPOTTED_BLACK && state.phase != Phase.BLUE_PENDING
                && state.phase != Phase.BLUE_SHOOTOUT;
    }
    public synchronized void correctScore(int firstScore, int secondScore) {
        ensure(canCorrectScore(), "Score correction is not available at this stage");
        require(firstScore >= 0 && firstScore <= 1_000_000 && secondScore >= 0
                && secondScore <= 1_000_000, "Scores must be from 0 to 1000000");
        checkpoint();
        cancelBreakOffObservation();
        state.scores[0] = firstScore;
        state.scores[1] = secondScore;
        // Unlike correctFrame, only comebacks lose completeness here.
        state.comebackStatisticsComplete = false;
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.correctionCount++;
        state.lastAction = "Score correction: " + firstScore + ":" + secondScore;
    }
    private boolean undoingMatchEnd() {
        // True when the match was ended early and the newest snapshot is still open.
        return state.matchComplete && state.matchEndedEarly
                && !history.isEmpty() && !history.peekLast().matchComplete;
    }
    public synchronized boolean canUndo() {
        // Undo is blocked while paused unless it reverses an early match end.
        return (!state.paused || undoingMatchEnd()) && !history.isEmpty();
    }
    public synchronized boolean canUndoToReadyShot() {
        State previous = history.peekLast();
        // Requires the previous snapshot to have a running, unexpired shot clock, and the current
        // one exactly one more stroke by the same side with at least one more pot.
        if (previous == null || !isTimed() || state.rulesVersion < 3 || !ordinaryTimedUndoState(state)
                || !ordinaryTimedUndoState(previous) || state.frameNumber != previous.frameNumber
                || state.frameAttempt != previous.frameAttempt
                || state.currentPlayer != previous.currentPlayer || state.shotClockRunning
                || state.shotClockPaused || state.shotInProgress || !previous.shotClockRunning
                || previous.shotClockPaused || previous.shotInProgress
                || previous.shotLimitMillis <= 0L || previous.shotElapsedMillis >= previous.shotLimitMillis
                || state.frameStrokes != previous.frameStrokes + 1
                || state.recordedStrokes[state.currentPlayer]
                        != previous.recordedStrokes[state.currentPlayer] + 1
                || state.potCount[state.currentPlayer] <= previous.potCount[state.currentPlayer])
            return false;
        long remainingFrameMillis = frameLimitMillis() - state.activeFrameMillis;
        // The unaccounted time since the last refresh must still fit in the remaining frame time.
        return remainingFrameMillis > 0 && Math.max(0L, clock.nowMillis() - clockSavedAt) < remainingFrameMillis;
    }
    private static boolean ordinaryTimedUndoState(State value) {
        return value.frameStarted && !value.paused && !value.timerReviewRequired
                && !value.clockRecoveryRequired && !value.frameTimeExpired
                && !value.frameDecisionPending && !value.frameComplete && !value.matchComplete
                && (value.phase == Phase.REDS || value.phase == Phase.COLOR_AFTER_RED
                        || value.phase == Phase.COLORS);
    }
    public synchronized boolean undoWithReadyShot() {
        // Checked before undo, which changes the state it tests.
        boolean readyShot = canUndoToReadyShot();
        if (!undo())
            return false;
        // The restored shot clock starts fresh: zero elapsed, and the deadline measured from the
        // current frame time.
        if (readyShot && ordinaryTimedUndoState(state)
                && state.activeFrameMillis < frameLimitMillis()) {
            state.shotClockRunning = false;
            state.shotClockPaused = false;
            state.shotInProgress = false;
            state.shotElapsedMillis = 0;
            state.shotDeadlineFrameMillis = state.activeFrameMillis + state.shotLimitMillis;
        }
        return true;
    }
    /**
     * Returns the snapshot object itself, so comparing identities shows whether a later command
     * pushed a checkpoint, even at the 512 cap where the count stays fixed.
     */
    synchronized Object markerReplayCheckpointIdentity() { return history.peekLast(); }
    synchronized int markerReplayCheckpointCount() { return history.size(); }
    public synchronized boolean undo() {
        if (undoingMatchEnd()) {
            // An early match end is reversed by restoring the snapshot as it was, keeping only
            // drought completeness.
            refreshClock();
            boolean droughtClockComplete = state.potDroughtClockComplete;
            state = history.removeLast();
            state.potDroughtClockComplete |= droughtClockComplete;
            return true;
        }
        // Normal undo is refused while paused.
        notPaused();
        if (history.isEmpty()) return false;
        refreshClock();
        boolean droughtClockComplete = state.potDroughtClockComplete;
        State previous = history.removeLast();
        previous.potDroughtClockComplete |= droughtClockComplete;
        // Match time already played carries over, plus any frame time a later V2 re-rack removed:
        // 0 against 400,000 discarded adds 400,000 back.
        previous.activeMatchMillis = state.activeMatchMillis + Math.max(0L,
                state.rerackDiscardedMillis - previous.rerackDiscardedMillis);
        // A snapshot from before a re-rack or before the first entry keeps its own table and frame
        // time.
        boolean returningToNewFrameAttempt = previous.frameNumber == state.frameNumber
                && previous.frameAttempt != state.frameAttempt;
        boolean draftEntryUndone = state.rulesVersion >= 3
                && !previous.frameStarted && state.frameStarted;
        if (!returningToNewFrameAttempt && !draftEntryUndone)
            previous.tableTimeMillis = state.tableTimeMillis.clone();
        if (previous.frameNumber == state.frameNumber && !returningToNewFrameAttempt
                && !draftEntryUndone)
            previous.activeFrameMillis = state.activeFrameMillis;
        // A restored state is never paused.
        previous.paused = false;
        previous.clockRecoveryRequired |= state.clockRecoveryRequired;
        // Timed undo holds the clocks for review when the undone state had expired time.
        previous.timerReviewRequired = previous.clockRecoveryRequired
                || isTimed() && (state.timerReviewRequired || state.frameTimeExpired
                || (state.frameStarted && state.activeFrameMillis >= frameLimitMillis())
                || (state.refereeShotAlertsVersion == 0 && state.shotClockRunning
                        && state.shotElapsedMillis >= state.shotLimitMillis));
        // Recovery marks the restored timing as estimated and statistics incomplete.
        if (previous.clockRecoveryRequired) {
            previous.frameTimingEstimated = true;
            previous.statisticsAvailable = false;
            previous.observedNormalBoundaryAvailable = false;
            previous.statisticsNote = "Clock recovery was required; time away needs referee review";
        }
        state = previous;
        return true;
    }
    public synchronized int remainingPoints() {
        if (state.frameComplete) return 0;
        // A held decision after the final ball leaves nothing to score.
        if (state.frameDecisionPending && state.frameDecisionBallPotted) return 0;
        switch (state.phase) {
            // Each red is worth 1 plus a black (7), plus 27 for the colours.
            case REDS: return 8 * state.redsRemaining + 27;
            // The extra 7 is the colour the potter is now on.
            case COLOR_AFTER_RED: return 8 * state.redsRemaining + 34;
            case COLORS:
                int total = 0;
                // Sum from the ball on to black: nextColor 5 gives 5 + 6 + 7 = 18.
                for (int color = state.nextColor; color <= 7; color++) total += color;
                return total;
            case RESPOTTED_BLACK:
            case RESPOT_PENDING: return 7;
            case BLUE_PENDING:
            case BLUE_SHOOTOUT: return 0;
            default: throw new IllegalStateException("Unknown stage of the frame");
        }
    }
    public synchronized boolean matchBlueStatisticsAvailable() {
        return matchBlueTotals() != null;
    }
    public synchronized int[] matchBlueAttempts() {
        int[][] totals = matchBlueTotals();
        return totals == null ? new int[]{-1, -1} : totals[0];
    }
    public synchronized int[] matchBluePots() {
        int[][] totals = matchBlueTotals();
        return totals == null ? new int[]{-1, -1} : totals[1];
    }
    private int[][] matchBlueTotals() {
        long[] attempts = new long[2];
        long[] pots = new long[2];
        boolean currentIncluded = false;
        // Each completed frame must hold valid blue counts, or the totals are unknown.
        for (CompletedFrame frame : state.completedFrames) {
            if (!addBlueTotals(attempts, pots, frame.blueAttempts, frame.bluePots)) return null;
            currentIncluded |= frame.number == state.frameNumber;
        }
        // The current frame is added unless it already has a record.
        if (!currentIncluded && !addBlueTotals(attempts, pots, state.blueAttempts, state.bluePots))
            return null;
        return new int[][]{{(int) attempts[0], (int) attempts[1]},
                {(int) pots[0], (int) pots[1]}};
    }
    private static boolean addBlueTotals(long[] attempts, long[] pots, int[] frameAttempts,
            int[] framePots) {
        // Rejects missing arrays, negative counts and pots above attempts.
        if (frameAttempts == null || framePots == null || frameAttempts.length != 2
                || framePots.length != 2)
            return false;
        for (int seat = 0; seat < 2; seat++) {
            if (frameAttempts[seat] < 0 || framePots[seat] < 0 || framePots[seat] > frameAttempts[seat])
                return false;
            attempts[seat] += frameAttempts[seat];
            pots[seat] += framePots[seat];
            // Running totals beyond int range make the figures unknown.
            if (attempts[seat] > Integer.MAX_VALUE || pots[seat] > Integer.MAX_VALUE)
                return false;
        }
        return true;
    }
    public synchronized String[] journal() {
        List < String > actions = new ArrayList< String >();
        // Keeps the newest 80 lines: with 100 snapshots, 21 are skipped, so 79 snapshot lines plus
        // the live line remain.
        int skipped = Math.max(0, history.size() + 1 - 80);
        int position = 0;
        for (State saved : history) {
            if (position++ >= skipped) actions.add(saved.lastAction);
        }
        actions.add(state.lastAction);
        return actions.toArray(new String[actions.size()]);
    }
    private void checkpoint() {
        // Time is accounted before the copy so the snapshot holds current counters.
        refreshClock();
        observeFrameDeficit();
        history.addLast(new State(state));
        // Any new checkpoint closes the red stroke; callers that want it open set it again.
        state.redStrokeOpen = false;
        // The oldest snapshot goes once the history exceeds 512.
        if (history.size() > 512) history.removeFirst();
    }
    private void resetFrame() {
        finishFoulSafetyChoice();
        cancelBreakOffObservation();
        cancelSafetyPending();
        state.safetySuppressHandover = false;
        cancelPotSuccessPending();
        // The baseline is taken after pending markers are cleared, so rerack restores a clean
        // state.
        state.frameBaseline = new FrameStatistics(state);
        state.breakOffEligible = breakOffStatisticsAvailable();
        state.frameLargestDeficit = new int[2];
        state.activeFrameMillis = 0;
        state.paused = false;
        initialiseVisits(state, true);
        // Each frame starts from the handicap.
        state.scores[0] = state.handicap[0];
        state.scores[1] = state.handicap[1];
        state.currentBreak = 0;
        state.visitBreakBaselineKnown = false;
        state.redsRemaining = state.redsAtStart;
        state.nextColor = 2;
        state.phase = Phase.REDS;
        state.redStrokeOpen = false;
        state.redRestorationAllowed = false;
        state.normalStrokePending = false;
        state.selectionNeedsAdvance = false;
        state.foulSelectionOpen = false;
        // Alternates each frame: startingPlayer 1 gives breaker 0 in frame 2.
        state.breaker = (state.startingPlayer + state.frameNumber - 1) % 2;
        state.currentPlayer = state.breaker;
        state.frameWinner = -1;
        state.frameComplete = false;
        // Only untimed version-1 frames start without an explicit start.
        state.frameStarted = !isTimed() && state.rulesVersion < 2;
        state.frameTimeExpired = false;
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        // The automatic estimate starts now only when the frame is already started.
        state.automaticShotAgeAvailable = state.frameStarted && state.timingAvailable;
        state.automaticShotStartedMatchMillis = state.activeMatchMillis;
        state.observedNormalBoundaryAvailable = false;
        state.frameTimingEstimated = false;
        state.frameAttempt = 1;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.shotElapsedMillis = 0;
        // Timed frames begin with a 15,000 or 20,000 ms shot limit.
        state.shotLimitMillis = state.mode == Mode.SHOOT_OUT ? 15_000
                : state.mode == Mode.SNOOKER_900 ? 20_000 : 0;
        state.ballInHand = true;
        state.visitHasStroke = false;
        state.frameStrokes = 0;
        state.teamMember = new int[2];
        state.blueAttempts = new int[2];
        state.bluePots = new int[2];
        state.blueLastResults = new int[]{-1, -1};
        state.blueDecidingPoints = new int[2];
        state.frameFirstMembers = new int[2];
        // The first deadline is the limit itself, since the frame clock is at zero.
        state.shotDeadlineFrameMillis = state.shotLimitMillis;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
        state.retainMemberAfterVisit = new boolean[2];
        state.tieStartingSide = -1;
        clearMissSequence();
    }
    private void endColourChoice() {
        // Reds remaining decide REDS or COLORS; colours always start at yellow.
        state.phase = state.redsRemaining > 0 ? Phase.REDS : Phase.COLORS;
        state.nextColor = 2;
        state.redRestorationAllowed = state.phase == Phase.COLORS;
    }
    private void scorePot(int points) {
        // The first points of a visit record both sides' highest breaks for the break record.
        if (state.currentBreak == 0) {
            state.visitPreviousHighest = state.highestBreak[state.currentPlayer];
            state.visitPreviousOpponentHighest = state.highestBreak[1 - state.currentPlayer];
            state.visitBreakBaselineKnown = true;
        }
        state.scores[state.currentPlayer] += points;
        observePointsWithoutReply(state.currentPlayer, points);
        state.currentBreak += points;
        // The highest break updates during the visit.
        state.highestBreak[state.currentPlayer] = Math.max(
                state.highestBreak[state.currentPlayer], state.currentBreak);
    }
    private void finalBlackScored(boolean ballPotted) {
        // With referee decisions, the final black is held instead of settled.
        if (state.refereeDecisionsVersion > 0) {
            holdFrameDecision("FINAL_BLACK");
            state.frameDecisionBallPotted = ballPotted;
        } else if (isTimed()) finishTimedFrame();
        else if (state.scores[0] == state.scores[1]) {
            cancelSafetyPending();
            cancelPotSuccessPending();
            state.phase = Phase.RESPOT_PENDING;
            state.nextColor = 7;
            if (state.currentBreak > 0 || state.visitPots.length > 0) endVisit();
            state.lastAction = state.lastAction + ". Scores tied: re-spotted black";
        } else completeFrame(state.scores[0] > state.scores[1] ? 0 : 1);
    }
    private void completeFrame(int side) {
        cancelBreakOffObservation();
        // Time is counted before the frame closes so its duration is current.
        refreshClock();
        observeFrameDeficit();
        // The winner's worst deficit in the frame becomes a comeback if it is larger.
        if (largestComebackAvailable())
            state.largestComeback[side] = Math.max(state.largestComeback[side],
                state.frameLargestDeficit[side]);
        cancelSafetyPending();
        cancelPotSuccessPending();
        // The open visit closes before the frame is recorded.
        if (state.visitHasStroke || state.currentBreak > 0
                || state.visitPots.length > 0) endVisit();
        CompletedFrame[] records = new CompletedFrame[state.completedFrames.length + 1];
        System.arraycopy(state.completedFrames, 0, records, 0, state.completedFrames.length);
        // Duration is -1 when the frame was never started or its clocks were uncertain.
        records[records.length - 1] = new CompletedFrame(state.frameNumber, state.scores, side,
                state.timingAvailable && state.frameStarted
                        && !state.timerReviewRequired && !state.clockRecoveryRequired
                        ? state.activeFrameMillis : -1, state.frameTimingEstimated,
                state.blueDecidingPoints, state.blueAttempts, state.bluePots);
        state.completedFrames = records;
        state.frameComplete = true;
        state.frameDecisionPending = false;
        state.frameDecisionReason = "";
        state.frameDecisionBallPotted = false;
        state.frameWinner = side;
        state.framesWon[side]++;
        state.currentBreak = 0;
        // TOTAL ends after frame bestOf; BEST_OF ends at the majority. For example, TOTAL bestOf 4
        // at 2–2 ends drawn.
        state.matchComplete = state.format == Format.TOTAL
                ? state.frameNumber >= state.bestOf
                : state.framesWon[side] >= state.bestOf / 2 + 1;
        state.matchDraw = state.matchComplete && state.framesWon[0] == state.framesWon[1];
        // No winner while the match is open or drawn.
        state.matchWinner = !state.matchComplete || state.matchDraw ? -1 : state.framesWon[0] > state.framesWon[1] ? 0 : 1;
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        state.ballInHand = false;
        state.timerReviewRequired = false;
        state.clockRecoveryRequired = false;
        state.lastAction = state.lastAction + ". Frame winner: " + state.players[side];
        if (state.matchComplete) state.lastAction = state.lastAction
                + (state.matchDraw ? ". Match drawn" : ". Match winner: " + state.players[state.matchWinner]);
    }
    public synchronized int blueWinner() {
        // A winner exists only in the shootout, after equal attempts with different pots.
        if (state.phase != Phase.BLUE_SHOOTOUT || state.blueAttempts[0] == 0
                || state.blueAttempts[0] != state.blueAttempts[1]
                || state.bluePots[0] == state.bluePots[1]) return -1;
        return state.bluePots[0] > state.bluePots[1] ? 0 : 1;
    }
    private void finishTimedFrame() {
        cancelBreakOffObservation();
        cancelSafetyPending();
        cancelPotSuccessPending();
        state.shotClockRunning = false;
        state.shotClockPaused = false;
        state.shotInProgress = false;
        // Unequal scores settle the timed frame directly.
        if (state.scores[0] != state.scores[1]) {
            completeFrame(state.scores[0] > state.scores[1] ? 0 : 1);
            return;
        }
        if (state.visitHasStroke || state.currentBreak > 0 || state.visitPots.length > 0)
            endVisit();
        // A tie moves to the blue shootout with blue on.
        state.phase = Phase.BLUE_PENDING;
        state.redsRemaining = 0;
        state.nextColor = 5;
        state.ballInHand = true;
        state.lastAction = state.lastAction + ". Scores tied: blue-ball shootout";
    }
    /** A finished frame. */
    public static final class CompletedFrame implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Frame number within the match.
         */
        public final int number;
        /**
         * Final scores including handicap and any deciding blue.
         */
        public final int[] scores;
        public final int winner;
        /**
         * -1 when timing was not trustworthy.
         */
        public final long durationMillis;
        public final boolean timingEstimated;
        /**
         * Points awarded for the deciding blue, per side.
         */
        public final int[] blueDecidingPoints;
        private final int[] blueAttempts;
        private final int[] bluePots;
        private CompletedFrame(int number, int[] scores, int winner,
                long durationMillis, boolean timingEstimated,
                int[] blueDecidingPoints,
                int[] blueAttempts, int[] bluePots) {
            this.number=number;
            // Cloned so later score changes do not alter the record.
            this.scores=scores.clone();
            this.winner=winner;
            this.durationMillis=durationMillis;
            this.timingEstimated=timingEstimated;
            // Missing deciding points become zeros.
            this.blueDecidingPoints = blueDecidingPoints==null
                    ? new int[2] : blueDecidingPoints.clone();
            // Blue counts stay null for records without them, which matchBlueTotals treats as
            // unknown.
            this.blueAttempts=blueAttempts==null ? null : blueAttempts.clone();
            this.bluePots=bluePots==null ? null : bluePots.clone();
        }
        /** Deep copy so nested arrays cannot alias live state. */
        private CompletedFrame copy() {
            // The constructor clones every array, so the copy shares none.
            return new CompletedFrame(number, scores, winner,
                    durationMillis, timingEstimated, blueDecidingPoints,
                    blueAttempts, bluePots);
        }

        /** Defensive copy of the blue-ball attempts, or null when not recorded. */
        public int[] blueAttempts() {
            // Returns a clone, or null when the record has no counts.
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
         * -1 until completeFrame names a side.
         */
        public int frameWinner = -1;
        /**
         * -1 while the match is open, drawn or ended without result.
         */
        public int matchWinner = -1;
        public String matchEndReason = "";
        /**
         * Side whose safety awaits its outcome, or -1.
         */
        private int safetyPendingPlayer = -1;
        private int potSuccessPendingPlayer = -1;
        public String statisticsNote = "";
        public String frameDecisionReason = "";
        /**
         * Display labels, one per side.
         */
        public String[] players;
        /**
         * Frame scores including the handicap.
         */
        public int[] scores;
        public int[] framesWon;
        public int[] highestBreak;
        public int[] handicap;
        public boolean playerFlagsEnabled;
        public String[] playerCountries;
        public int bestOf;
        public int redsAtStart;
        /**
         * resetFrame derives the breaker from this and the frame number.
         */
        public int startingPlayer;
        public int frameNumber;
        /**
         * Side that broke off this frame.
         */
        public int breaker;
        public int currentPlayer;
        /**
         * Points of the open visit.
         */
        public int currentBreak;
        public int redsRemaining;
        /**
         * Colour on during the colours; 7 at the respot, 5 in the blue stages.
         */
        public int nextColor;
        /**
         * True just after a red stroke; lets addRed extend it.
         */
        private boolean redStrokeOpen;
        /**
         * True only while the last red may be put back before the yellow is potted.
         */
        private boolean redRestorationAllowed;
        /**
         * A stroke was started by play() in an untimed frame and awaits its result.
         */
        private boolean normalStrokePending;
        /**
         * A foul that ended a visit left the side change to selectPlayer.
         */
        private boolean selectionNeedsAdvance;
        /**
         * In doubles, selectPlayer may choose members after a foul.
         */
        private boolean foulSelectionOpen;
        private int foulSelectionOffender;
        /**
         * Members as they were at the foul, restored by selectPlayer.
         */
        private int[] foulSelectionMembers;
        public Phase phase;
        public boolean frameComplete;
        public boolean matchComplete;
        public boolean matchEndedEarly;
        public String lastAction;
        public boolean paused;
        public boolean timingAvailable;
        public boolean visitHistoryAvailable;
        /**
         * Time played across the match.
         */
        private long activeMatchMillis;
        /**
         * Frame time removed by V2 re-racks; undo adds back the difference.
         */
        private long rerackDiscardedMillis;
        /**
         * Time played in the current frame.
         */
        private long activeFrameMillis;
        /** Pots made in the current visit. */
        public PotEvent[] visitPots;
        /**
         * Last finished visit per side.
         */
        public PotEvent[][] lastVisitPots;
        public int[] lastVisitBreak;
        public boolean[] lastVisitHistoryAvailable;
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
        /**
         * Side that committed the foul, for the foul-safety choice.
         */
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
        /**
         * Credited pots per side and ball (ball − 1).
         */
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
        private int currentPointsWithoutReplyPlayer = -1;
        public int breakOffStatisticsVersion;
        private boolean breakOffStatisticsInitialized;
        private boolean breakOffStatisticsComplete;
        private int[] breakOffAttempts;
        private int[] breakOffSuccesses;
        private int breakOffPendingPlayer = -1;
        private boolean breakOffEligible;
        private boolean breakOffOpeningStroke;
        public boolean scoringStatisticsAvailable;
        public int rulesVersion;
        public int correctionCount;
        public int frameAttempt;
        public int rerackCount;
        public boolean frameTimingEstimated;
        /**
         * Consecutive replaced misses by missOffender.
         */
        public int missSequence;
        /**
         * Sequence count when the warning was given, or 0 for none.
         */
        public int missWarningAt;
        public int missOffender = -1;
        public boolean lastWasMissReplacement;
        /** Team member currently at the table for each side. */
        public int[] teamMember;
        /**
         * Opening members, kept for re-racks and tie seating.
         */
        public int[] frameFirstMembers;
        /**
         * Side that started the re-spotted black, or -1.
         */
        private int tieStartingSide = -1;
        public boolean frameStarted;
        public boolean frameTimeExpired;
        public int refereeDecisionsVersion;
        /** Play is blocked until the frame result is confirmed. */
        public boolean frameDecisionPending;
        public int refereeShotAlertsVersion;
        /**
         * The final ball was potted while the decision is held.
         */
        public boolean frameDecisionBallPotted;
        public boolean shotClockRunning;
        public boolean shotClockPaused;
        public boolean shotInProgress;
        public boolean ballInHand;
        /**
         * Current shot limit; 0 for untimed play.
         */
        public long shotLimitMillis;
        public long shotElapsedMillis;
        /**
         * Frame-clock time at which the shot expires.
         */
        public long shotDeadlineFrameMillis;
        public boolean timerReviewRequired;
        /** Play is blocked until the recovered clocks are reviewed. */
        public boolean clockRecoveryRequired;
        public int[] timedShots;
        public int[] recordedStrokes;
        public int[] estimatedTimedShots;
        public int[] potCount;
        public int[] foulCount;
        /**
         * Physical pots per side and ball value 0–7.
         */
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
        /**
         * Newest break; the chain runs through previous.
         */
        public CompletedBreak lastCompletedBreak;
        public long[] lastShotMillis;
        public long[] lastPotMatchMillis;
        public boolean[] lastShotEstimated;
        /**
         * Serial of the newest break.
         */
        private int completedBreakSerial;
        private int visitPreviousHighest;
        private int visitPreviousOpponentHighest;
        /**
         * True once the visit's first points recorded the highest breaks.
         */
        private boolean visitBreakBaselineKnown;
        private boolean automaticShotAgeAvailable;
        private long automaticShotStartedMatchMillis;
        private boolean observedNormalBoundaryAvailable;
        private int observedNormalBoundaryPlayer;
        private long observedNormalBoundaryMatchMillis;
        private boolean visitHasStroke;
        private int frameStrokes;
        /**
         * Statistics at frame start, used by rerack.
         */
        private FrameStatistics frameBaseline;
        /**
         * Per side, skip the next doubles rotation once.
         */
        private boolean[] retainMemberAfterVisit;
        /**
         * Member who started the re-spotted black.
         */
        private int tieStartingMember;
        private State() {
        }
        // Deep copy; arrays missing from older saved states get default values.
        private State(State original) {
            // Arrays are cloned; null arrays from older saves get defaults where shown.
            players = original.players.clone();
            scores = original.scores.clone();
            framesWon = original.framesWon.clone();
            highestBreak = original.highestBreak.clone();
            handicap = original.handicap == null ? new int[2] : original.handicap.clone();
            playerFlagsEnabled = original.playerFlagsEnabled;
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
            // Event arrays are copied; the events themselves are shared.
            visitPots = original.visitPots.clone();
            lastVisitPots = new PotEvent[][] {
                original.lastVisitPots[0].clone(), original.lastVisitPots[1].clone() };
            lastVisitBreak = original.lastVisitBreak.clone();
            lastVisitHistoryAvailable = original.lastVisitHistoryAvailable.clone();
            activeMatchMillis = original.activeMatchMillis;
            rerackDiscardedMillis = original.rerackDiscardedMillis;
            activeFrameMillis = original.activeFrameMillis;
            mode = original.mode;
            format = original.format;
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
            // The break chain is shared by reference.
            lastCompletedBreak = original.lastCompletedBreak;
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
            // The baseline is shared by reference.
            frameBaseline = original.frameBaseline;
            retainMemberAfterVisit = original.retainMemberAfterVisit == null
                    ? new boolean[2] : original.retainMemberAfterVisit.clone();
            tieStartingSide = original.tieStartingSide;
            tieStartingMember = original.tieStartingMember;
        }
        public boolean safetyStatisticsAvailable() {
            // Same consistency test as the engine, for holders of a State copy.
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
            return safetyStatisticsAvailable()
                    ? safetyAttempts.clone() : new int[]{-1, -1};
        }
        public int[] safetySuccesses() {
            return safetyStatisticsAvailable()
                    ? safetySuccesses.clone() : new int[]{-1, -1};
        }
        public boolean creditedBallStatisticsAvailable() {
            // The seven per-ball columns must add up to potCount.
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
            int[][] balls = new int[2][7];
            for (int[] row : balls) Arrays.fill(row, -1);
            return balls;
        }
        public boolean largestComebackAvailable() {
            // Both arrays are needed, with no negative entries.
            if (comebackStatisticsVersion != 1
                    || !comebackStatisticsComplete
                    || !scoringStatisticsAvailable
                    || largestComeback == null
                    || largestComeback.length != 2
                    || frameLargestDeficit == null
                    || frameLargestDeficit.length != 2)
                return false;
            for (int player = 0; player < 2; player++) {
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
            // The same chain check as the engine applies.
            if (breakHistoryVersion != 1 || !breakHistoryComplete
                    || !scoringStatisticsAvailable
                    || !breakStatisticsAvailable) return null;
            List<CompletedBreak> ascending = new ArrayList<>();
            int expectedSerial = completedBreakSerial;
            int[][] threshold = new int[3][2];
            for (CompletedBreak item = lastCompletedBreak; item != null;
                 item = item.previous) {
                // Serials must step down by one from the newest.
                if (expectedSerial < 1 || item.serial != expectedSerial--
                        || item.player < 0 || item.player > 1
                        || item.points <= 0) return null;
                ascending.add(item);
                if (item.points >= 30) threshold[0][item.player]++;
                if (item.points >= 50) threshold[1][item.player]++;
                if (item.points >= 100) threshold[2][item.player]++;
            }
            if (expectedSerial != 0) return null;
            for (int player = 0; player < 2; player++)
                if (threshold[0][player] != breaks30[player]
                        || threshold[1][player] != breaks50[player]
                        || threshold[2][player] != breaks100[player])
                    return null;
            CompletedBreak[] completed
                    = new CompletedBreak[ascending.size()];
            for (int i = 0; i < completed.length; i++)
                completed[i] = ascending.get(completed.length - 1 - i);
            return completed;
        }
        /**
         * Same palette rule as the engine.
         */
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
                if (visit.points > best[visit.player]) {
                    best[visit.player] = visit.points;
                    counts[visit.player] = visit.creditedBalls.clone();
                }
            }
            if (currentBreak > best[currentPlayer]) {
                if (!visitHistoryAvailable) return null;
                int[] palette = creditedBreakPalette(
                        visitPots, currentBreak);
                if (palette == null) return null;
                best[currentPlayer] = currentBreak;
                counts[currentPlayer] = palette;
            }
            return Arrays.equals(best, highestBreak) ? counts : null;
        }
        public boolean potSuccessAvailable() {
            // Successes may never exceed attempts.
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
            return potSuccessAvailable() ? potSuccessPendingPlayer : -1;
        }
        public boolean frameBallStatisticsAvailable() {
            if (frameBallStatisticsVersion != 1
                    || !frameBallStatisticsComplete
                    || !scoringStatisticsAvailable || frameBalls == null
                    || frameBalls.length != 2) return false;
            for (int[] side : frameBalls) {
                // The red column must stay zero, since only colours are counted.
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
            // All seven columns may be counted.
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
            // Runs are limited to 2^53 − 1.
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
            // With no side, everything is zero; otherwise the current run is positive and no
            // larger than that side's maximum.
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
            // Same pattern as the safety check.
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
            // Deep copy for package code.
            return new State(this);
        }
    }
    private void scoring() {
        // Scoring needs a live, unheld frame.
        playing();
        if (state.rulesVersion >= 3) {
            ensure(state.frameStarted, "Press Play to start the frame");
            // A running timed shot must still have shot and frame time.
            if (isTimed() && state.shotClockRunning) {
                ensure(state.refereeShotAlertsVersion>0 || shotTimeRemainingMillis()>0,
                        "Shot time expired: record the time foul");
                ensure(frameTimeRemainingMillis()>0, "The frame time has expired");
            }
        }
        // Timed scoring needs a shot in progress, or in version 3 a running shot clock.
        ensure(!isTimed() || state.shotInProgress || state.rulesVersion >= 3 && state.shotClockRunning,
                state.rulesVersion >= 3 ? "Press Play to start the shot clock"
                        : "Mark Cue strike before recording the stroke result");
    }
    private void recordStrokeResult() { recordStrokeResult(true); }
    /**
     * legallyStruck is false for fouls without a stroke.
     */
    private void recordStrokeResult(boolean legallyStruck) {
        // A legal stroke fixes any foul-safety choice.
        if (legallyStruck) finishFoulSafetyChoice();
        // The first legal stroke decides whether the opening break-off is observed.
        if (legallyStruck && state.breakOffEligible) {
            state.breakOffOpeningStroke = state.frameStrokes == 0
                    && state.currentPlayer == state.breaker
                    && state.phase == Phase.REDS
                    && !state.frameComplete && !state.matchComplete;
            state.breakOffEligible=false;
        }
        if (legallyStruck) state.safetySuppressHandover=false;
        clearMissSequence();
        if (legallyStruck) recordObservedNormalShot();
        // Version 3 counts the shot time here when the clock runs.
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
        // Only legal strokes count as recorded strokes.
        if (legallyStruck) state.recordedStrokes[state.currentPlayer]++;
        if (legallyStruck) observeAutomaticShotBoundary();
        // Versions below 3 count every foul as a frame stroke.
        if (legallyStruck || state.rulesVersion < 3) {
            state.frameStrokes++; state.visitHasStroke=true;
        }
        // Every result clears shot and selection state.
        state.normalStrokePending=false; state.selectionNeedsAdvance=false;
        state.foulSelectionOpen=false; state.shotInProgress=false;
        state.shotClockRunning=false; state.shotClockPaused=false; state.ballInHand=false; state.timerReviewRequired=false;
    }
    /** Ends or holds a timed frame whose frame time ran out with the stroke. */
    private void afterStrokeResult() {
        // Only live timed frames with no time left are ended here.
        if (isTimed() && !state.frameComplete && state.phase != Phase.BLUE_PENDING
                && state.phase != Phase.BLUE_SHOOTOUT && state.frameStarted
                && frameTimeRemainingMillis()==0) {
            state.frameTimeExpired=true;
            if (state.refereeDecisionsVersion>0) {
                // With decisions on, the frame waits instead of ending.
                if (!state.frameDecisionPending) holdFrameDecision("TIME");
            } else finishTimedFrame();
        }
    }
    private void changeSide() {
        // Safety and pot observers run before the side changes.
        observeSafetyHandover(1-state.currentPlayer);
        if (state.doubles) {
            // A retained member is kept once, and the flag is cleared.
            if (state.retainMemberAfterVisit[state.currentPlayer]) {
                state.retainMemberAfterVisit[state.currentPlayer]=false;
            } else {
                state.teamMember[state.currentPlayer]=1-state.teamMember[state.currentPlayer];
            }
        }
        state.currentPlayer = 1 - state.currentPlayer;
        // The new side's observed timing starts.
        observeNormalShotBoundary();
    }
    private void clearMissSequence() { state.missSequence=0; state.missWarningAt=0; state.missOffender=-1; state.lastWasMissReplacement=false; }
    private void markStatisticsIncomplete(String note) {
        // General statistics are marked unavailable with a reason.
        state.statisticsAvailable=false; state.statisticsNote=note;
    }
    private void markScoringStatisticsIncomplete(String note) {
        // Every scoring family goes incomplete and its pending markers clear.
        state.scoringStatisticsAvailable=false;
        state.safetyStatisticsComplete=false; cancelSafetyPending();
        state.potSuccessComplete=false;
        cancelPotSuccessPending();
        state.frameBallStatisticsComplete=false;
        state.frameBallAllStatisticsComplete=false;
        state.pointsWithoutReplyComplete=false;
        state.breakOffStatisticsComplete=false; cancelBreakOffObservation();
        state.creditedBallStatisticsComplete=false;
        state.comebackStatisticsComplete=false;
        markStatisticsIncomplete(note);
    }
    /** Tie-only seat alignment for a known opening player. */
    private void setTieStarter(int starter, int starterMember) {
        state.teamMember[starter]=starterMember;
        if (!state.doubles) return;
        // Seats 0–3 run breaker first, opponent first, breaker second, opponent second; the
        // starter's seat is found from that.
        int openerSeat=(starter==state.breaker ? 0 : 1)
                + (starterMember ^ state.frameFirstMembers[starter])*2;
        // The next seat decides the opponent's member.
        openerSeat=(openerSeat+1)%4;
        // Example: breaker side starting with its second member is seat 2, so the next seat is 3
        // and the opponent plays its second member.
        state.teamMember[1-starter]=state.frameFirstMembers[1-starter]^(openerSeat/2);
    }
    private void notPaused() { ensure(!state.paused, "Resume the match before recording an action"); }
    private void activeFrame() {
        notPaused();
        // A finished frame or match refuses commands.
        ensure(!state.frameComplete && !state.matchComplete, "The frame is already complete");
        // A majority in frames won also counts as finished.
        ensure(state.format != Format.BEST_OF || Math.max(state.framesWon[0], state.framesWon[1]) < state.bestOf/2 + 1, "The match is already complete");
    }
    private void playing() {
        activeFrame();
        // A held decision blocks play.
        ensure(!state.frameDecisionPending,
                "Confirm the frame result or choose the tiebreak");
        ensure(!state.clockRecoveryRequired,
                "Review the recovered clocks and resume before recording play");
        ensure(state.phase != Phase.RESPOT_PENDING, "Choose who plays first on the re-spotted black");
        ensure(state.phase != Phase.BLUE_PENDING && state.phase != Phase.BLUE_SHOOTOUT, "Use the blue-ball shootout controls");
    }
    private void checkScoreAddition(int side, int points) {
        // Both the score and the break must stay within int range.
        require(state.scores[side] <= Integer.MAX_VALUE - points, "Score limit exceeded");
        require(state.currentBreak <= Integer.MAX_VALUE - points, "Break limit exceeded");
    }
    public static String playerName(String name) {
        // Null and blank names are rejected.
        require(name != null && !name.trim().isEmpty(), "Enter a player name");
        for (int i=0; i<name.length(); i++) {
            char c=name.charAt(i);
            require(c>=0x20 && c!=0x7F,
                    "Player names cannot contain tabs, line breaks or control characters");
        }
        String t=name.trim();
        // At most 32 code points after trimming.
        require(t.codePointCount(0,t.length())<=32,
                "Player names must be no longer than 32 characters");
        boolean hasLetter=false;
        for (int i=0; i<t.length();) {
            int cp=t.codePointAt(i); i+=Character.charCount(cp);
            Character.UnicodeScript script=Character.UnicodeScript.of(cp);
            // Letters must be Latin or Cyrillic.
            boolean letter=Character.isLetter(cp) && (script==Character.UnicodeScript.LATIN
                    || script==Character.UnicodeScript.CYRILLIC);
            // Only letters, space, dot and two apostrophe forms are allowed.
            require(letter || cp=='.' || cp==' ' || cp=='\'' || cp=='\u2019',
                    "Use Latin or Cyrillic letters, spaces, dots or apostrophes only");
            hasLetter |= letter;
        }
        // A name needs at least one letter.
        require(hasLetter, "Enter a player name containing a letter");
        return t;
    }
    private static void player(int p) { require(p==0||p==1, "Unknown player"); }
    /**
     * Bad arguments throw IllegalArgumentException.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    /**
     * Bad state throws IllegalStateException.
     */
    private static void ensure(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private static String teamLabel(String[] team) {
        return team.length == 1 ? team[0] : team[0] + " / " + team[1];
    }
    private static String ballName(int value) {
        // Index value − 1; values outside 1–7 throw.
        return new String[]{"red","yellow","green","brown","blue","pink","black"}[value-1];
    }
    private static String potAction(String team, int value) {
        return team + ": " + ballName(value) + " potted (+" + value + ")";
    }
    private static String redsAction(String team, int count) {
        return team + ": " + count + (count == 1 ? " red" : " reds") + " potted (+" + count + ")";
    }
    private static String freeBallAction(String team, int color, int points) {
        // Colour 0 means a free ball without a named colour.
        if (color == 0) return team + ": free ball potted (+" + points + ")";
        return team + ": free ball potted (" + ballName(color) + ", +" + points + ")";
    }
    /** Translates a Russian action line into English; unknown lines are returned unchanged. */
    private static String englishAction(String action, String[] teams) {
        // Null stays null.
        if (action==null) return null;
        String translated=englishBaseAction(action, teams);
        if (translated!=null) return translated;
        String tied=". Равный счёт: переставленный чёрный";
        // A tie suffix is translated with its base line.
        if (action.endsWith(tied)) {
            translated=englishBaseAction(action.substring(0,
                    action.length()-tied.length()), teams);
            if (translated!=null) return translated+". Scores tied: re-spotted black";
        }
        // Then a frame-winner suffix for each team.
        for (String team : teams) {
            String winner=". Победитель фрейма: "+team;
            if (action.endsWith(winner)) {
                translated=englishBaseAction(action.substring(
                        0, action.length()-winner.length()), teams);
                if (translated!=null) return translated+". Frame winner: "+team;
            }
        }
        // Unmatched lines stay unchanged.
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
            // Quoting keeps regex characters in names literal.
            String name = Pattern.quote(team);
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
        // null means no pattern matched.
        return null;
    }
    /*
     * Copy of a State's statistics that can be written back later. On restore, arrays missing
     * from older snapshots fall back to empty defaults.
     */
    private static final class FrameStatistics implements Serializable {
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

        FrameStatistics(State state) {
            // Every array is cloned; the break chain is shared.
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
            // The chain head is kept so rerack restores the break history.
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

        void restore(State state) {
            // Restore writes clones back into the state.
            state.highestBreak = highest.clone();
            state.timedShots = timed.clone();
            state.recordedStrokes = strokes.clone();
            // Missing older arrays become defaults.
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
            state.potCountByBall = new int[][]{byBall[0].clone(), byBall[1].clone()};
            state.shotTimeMillis = shotTime.clone();
            state.tableTimeMillis = tableTime.clone();
            state.statisticsAvailable = available;
            state.statisticsNote = note;
            // Older baselines without a coverage version fall back to the general flag.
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
            // Pending sides are kept only for version 1.
            state.safetyPendingPlayer = safetyVersion == 1 ? safetyPending : -1;
            state.safetySuppressHandover = safetySuppressed;
            state.potSuccessVersion = potSuccessVersion;
            state.potSuccessComplete = potSuccessComplete;
            state.potAttempts = potAttemptCounts == null
                    ? new int[2] : potAttemptCounts.clone();
            state.potSuccesses = potSuccessCounts == null
                    ? new int[2] : potSuccessCounts.clone();
            state.potSuccessPendingPlayer = potSuccessVersion == 1 ? potSuccessPending : -1;
            state.frameBallStatisticsVersion = frameBallVersion;
            state.frameBallStatisticsComplete = frameBallComplete;
            state.frameBalls = copyCreditedBalls(frameBallCounts);
            state.frameBallAllStatisticsVersion = frameBallAllVersion;
            state.frameBallAllStatisticsComplete = frameBallAllComplete;
            state.allFrameBalls = copyCreditedBalls(frameBallAllCounts);
            state.creditedBallStatisticsVersion = creditedBallVersion;
            state.creditedBallStatisticsComplete = creditedBallComplete;
            state.creditedPotCountByBall = creditedBalls == null
                    ? new int[2][7] : copyCreditedBalls(creditedBalls);
            state.comebackStatisticsVersion = comebackVersion;
            state.comebackStatisticsComplete = comebackComplete;
            state.largestComeback = comebackCounts == null ? new int[2] : comebackCounts.clone();
            state.pointsWithoutReplyVersion = replyVersion;
            state.pointsWithoutReplyComplete = replyComplete;
            // The reply side is kept only for version 1.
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
            // Break-off observation always restarts cleared.
            state.breakOffPendingPlayer = -1;
            state.breakOffEligible = false;
            state.breakOffOpeningStroke = false;
        }
    }
}
