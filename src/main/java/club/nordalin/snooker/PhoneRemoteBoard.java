/*
 * Validates and holds an immutable scoreboard snapshot for a phone remote, and projects
 * `MatchEngine` state into the clock, break and result details it carries. The shorter
 * constructors chain into the last one and fill in defaults: mode "SNOOKER", no frame clock (-1),
 * no decision, decision points equal to the live points, an empty `Details` and -1 reds. The final
 * constructor rejects any out-of-range value with `IllegalArgumentException`. `decisionKind`,
 * `pointer` and `project` are used when the snapshot is built. `frameRemaining`, `shotRemaining`
 * and `matchElapsed` extrapolate the sampled clocks by the time since sampling, and `time` and
 * `frameClock` format the results.
 */
package club.nordalin.snooker;

import java.util.Locale;

/** Validated scoreboard snapshot shown on a remote phone. */
public final class PhoneRemoteBoard {
    public final int points1;
    /**
     * -1 when the shorter constructors supply no reds count; otherwise 0 to 15.
     */
    public final int redsRemaining;
    public final int points2;
    public final int frames1;
    public final int frames2;
    public final int maxFrames;
    /**
     * -1 to 1; -1 makes `showPointer` return false.
     */
    public final int activePlayer;
    public final boolean bestOf;
    public final String p1;
    public final String p2;
    public final String flag1;
    public final String flag2;
    public final String status;
    public final String mode;
    /**
     * -1 means there is no frame clock, and `frameClock` then shows a dash.
     */
    public final long remainingMillis;
    public final Details details;
    public final String decisionTitle;
    public final int decisionWinner;
    /**
     * When not given, these equal `points1` and `points2` (see the constructor that passes them
     * through).
     */
    public final int decisionPoints1;
    public final int decisionPoints2;

    /**
     * Defaults to mode "SNOOKER" with `remainingMillis` -1, so the board shows no frame clock.
     */
    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status) {
        this(player1Name, player2Name, player1Flag, player2Flag, points1, points2, frames1, frames2,
                maxFrames, bestOf, activePlayer, status, "SNOOKER", -1);
    }

    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status, String mode, long remainingMillis) {
        this(player1Name, player2Name, player1Flag, player2Flag, points1, points2, frames1, frames2, maxFrames,
                bestOf, activePlayer, status, mode, remainingMillis, "", -1);
    }

    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status, String mode, long remainingMillis, String decisionTitle, int decisionWinner) {
        // Reuses the live points as the decision points.
        this(player1Name, player2Name, player1Flag, player2Flag, points1, points2, frames1, frames2, maxFrames,
                bestOf, activePlayer, status, mode, remainingMillis, decisionTitle, decisionWinner, points1, points2);
    }

    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status, String mode, long remainingMillis, String decisionTitle, int decisionWinner,
            int decisionPoints1, int decisionPoints2) {
        // Supplies a `Details` with both clocks at -1, no clock running and empty labels; that
        // `Details` constructor in turn fills an empty shot state, a zero break and no result.
        this(player1Name, player2Name, player1Flag, player2Flag, points1, points2, frames1, frames2, maxFrames,
                bestOf, activePlayer, status, mode, remainingMillis, decisionTitle, decisionWinner,
                decisionPoints1, decisionPoints2, new Details(-1, -1, false, false, false, "", "", "", ""));
    }

    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status, String mode, long remainingMillis, String decisionTitle, int decisionWinner,
            int decisionPoints1, int decisionPoints2, Details details) {
        this(player1Name, player2Name, player1Flag, player2Flag, points1, points2, frames1, frames2, maxFrames,
                bestOf, activePlayer, status, mode, remainingMillis, decisionTitle, decisionWinner,
                decisionPoints1, decisionPoints2, details, -1);
    }

    public PhoneRemoteBoard(String player1Name, String player2Name, String player1Flag, String player2Flag,
            int points1, int points2, int frames1, int frames2, int maxFrames, boolean bestOf, int activePlayer,
            String status, String mode, long remainingMillis, String decisionTitle, int decisionWinner,
            int decisionPoints1, int decisionPoints2, Details details, int redsRemaining) {
        // Checks run in field order, so when several values are bad the exception message names
        // the first failing check.
        if (details == null) throw new IllegalArgumentException("Missing remote clock details");
        this.details = details;
        this.redsRemaining = range(redsRemaining, -1, 15);
        p1 = name(player1Name);
        p2 = name(player2Name);
        flag1 = flag(player1Flag);
        flag2 = flag(player2Flag);
        this.points1 = range(points1, 0, 1_000_000);
        this.points2 = range(points2, 0, 1_000_000);
        this.frames1 = range(frames1, 0, 9_999);
        this.frames2 = range(frames2, 0, 9_999);
        // At least one frame, unlike the frame counts, which may be 0.
        this.maxFrames = range(maxFrames, 1, 9_999);
        this.activePlayer = range(activePlayer, -1, 1);
        this.bestOf = bestOf;
        // `String.matches` requires the whole string to match, so only these exact values pass;
        // both "CANCELED" and "CANCELLED" are accepted.
        if (status == null || !status.matches("READY|IN_PLAY|PAUSED|FRAME_INTERVAL|FINISHED"
                + "|CANCELED|CANCELLED|ABANDONED")) {
            throw new IllegalArgumentException("Invalid remote board status");
        }
        this.status = status;
        // `remainingMillis` ranges from -1 (no frame clock) to 900_000 ms, which is 15 minutes.
        if (mode == null || !mode.matches("SNOOKER|SHOOT_OUT|SNOOKER_900") ||
                remainingMillis < -1 || remainingMillis > 900_000) {
            throw new IllegalArgumentException("Invalid remote board mode or clock");
        }
        this.mode = mode;
        this.remainingMillis = remainingMillis;
        // The empty first alternative lets an empty title through, meaning no decision is shown.
        if (decisionTitle == null || !decisionTitle.matches("|END FRAME|END MATCH") || decisionWinner < -1
                || decisionWinner > 1) {
            throw new IllegalArgumentException("Invalid remote decision");
        }
        this.decisionTitle = decisionTitle;
        this.decisionWinner = decisionWinner;
        // The cap is 1_000_005, five above the live-points cap, so decision points may exceed the
        // live maximum by up to five.
        this.decisionPoints1 = range(decisionPoints1, 0, 1_000_005);
        this.decisionPoints2 = range(decisionPoints2, 0, 1_000_005);
    }

    /**
     * Returns the value unchanged. Every field checked here, including `activePlayer` and
     * `maxFrames`, fails with the same "score" message.
     */
    private static int range(int value, int min, int max) {
        if (value < min || value > max) throw new IllegalArgumentException("Invalid remote board score");
        return value;
    }

    /**
     * Rejects null, blank-after-trim, over-128-character names and any ISO control character such
     * as a tab or newline. An accepted name is returned untrimmed.
     */
    private static String name(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 128) {
            throw new IllegalArgumentException("Invalid remote board name");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException("Invalid remote board name");
            }
        }
        return value;
    }

    /**
     * Absent gives ""; present but null or empty gives "zz"; anything else must pass `flag`
     * validation.
     */
    static String displayFlag(boolean present, String flag) {
        return !present ? "" : flag == null || flag.isEmpty() ? "zz" : flag(flag);
    }

    /**
     * Accepts "" (the whole group is optional), any two letters, or "gb-" plus one of the four
     * listed suffixes, ignoring case. Lowercasing with `Locale.ROOT` turns "GB-SCT" into "gb-sct"
     * whatever the device locale.
     */
    private static String flag(String value) {
        if (value == null || !value.matches(
                "(?i)(?:[a-z]{2}|gb-(?:eng|sct|wls|nir))?")) {
            throw new IllegalArgumentException("Invalid remote board flag");
        }
        return value.toLowerCase(Locale.ROOT);
    }
    /**
     * "READY" becomes "READY!"; other statuses swap underscores for spaces, e.g. "FRAME_INTERVAL"
     * becomes "FRAME INTERVAL".
     */
    public String statusLabel() {
        return "READY".equals(status) ? "READY!" : status.replace('_', ' ');
    }

    /** Names the pending ball decision of an unfinished frame, or "" if there is none. */
    static String decisionKind(MatchEngine.State state) {
        // Completion is checked before phase, so a finished frame never reports a ball decision.
        if (state.matchComplete || state.frameComplete) return "";
        if (state.phase == MatchEngine.Phase.BLUE_PENDING) return "BLUE_STARTER";
        if (state.phase == MatchEngine.Phase.RESPOT_PENDING) return "BLACK_STARTER";
        if (state.phase == MatchEngine.Phase.BLUE_SHOOTOUT && !state.frameDecisionPending)
            return "BLUE_SHOOTOUT";
        if (state.phase == MatchEngine.Phase.RESPOTTED_BLACK) return "RESPOTTED_BLACK";
        return "";
    }

    /** Builds the remote clock and break details from the engine state. */
    static Details project(MatchEngine engine, String decisionKind, String playLabel) {
        // Untimed engines give -1 for both, which `Details` treats as no clock.
        long frame = engine.isTimed() ? engine.frameTimeRemainingMillis() : -1;
        long shot = engine.isTimed() ? engine.shotTimeRemainingMillis() : -1;
        long match = engine.elapsedMatchMillis();
        MatchEngine.State state = engine.getState();
        // While one of these phases is active, the frame and shot clocks are held.
        boolean ballDecision = state.phase == MatchEngine.Phase.BLUE_PENDING
                || state.phase == MatchEngine.Phase.BLUE_SHOOTOUT
                || state.phase == MatchEngine.Phase.RESPOT_PENDING
                || state.phase == MatchEngine.Phase.RESPOTTED_BLACK;
        boolean terminal = state.frameComplete || state.matchComplete;
        boolean framePaused = state.paused || state.timerReviewRequired || state.clockRecoveryRequired
                || terminal || state.frameDecisionPending;
        // An untimed frame value of -1 still passes `frame != 0`, which is why the `Details`
        // argument below also requires `engine.isTimed()`.
        boolean frameClock = !framePaused && !state.frameTimeExpired && state.frameStarted
                && state.timingAvailable && !ballDecision && frame != 0;
        // Requiring `frame > 0` turns the shot clock off both when the frame clock is absent (-1)
        // and when it has run out (0).
        boolean shotActive = engine.isTimed() && !ballDecision && !terminal
                && !state.frameDecisionPending && !state.frameTimeExpired
                && frame > 0 && state.frameStarted && (state.shotClockRunning
                || state.shotClockPaused || state.shotInProgress);
        // Returns "" when the shot clock is inactive and "STOPPED" while a shot is in progress.
        // With nothing pausing it, the state is "RUNNING", or "EXPIRED" once `shot` reaches 0.
        // Otherwise it is "PAUSED", e.g. when `shotClockPaused` is set with no shot in progress.
        String shotState = !shotActive ? ""
                : state.shotInProgress ? "STOPPED"
                : !state.paused && !state.timerReviewRequired && !state.clockRecoveryRequired
                        && !state.shotClockPaused
                ? shot == 0 ? "EXPIRED" : "RUNNING"
                : "PAUSED";
        // A finished frame or match shows no current break.
        int visit = !terminal && state.currentBreak > 0 ? state.currentBreak : 0;
        int[] balls = creditedBalls(state, visit);
        boolean blueResult = state.frameDecisionPending && "BLUE_RESULT".equals(state.frameDecisionReason);
        // Priority is blue result, then match, then frame. `result` follows the same order and is
        // empty whenever `winner < 0`, matching the `Details` rule that the label is empty exactly
        // when the winner is negative.
        int winner = blueResult ? engine.blueWinner() : state.matchComplete ? state.matchWinner
                : state.frameComplete ? state.frameWinner : -1;
        String result = winner < 0 ? "" : blueResult ? "BLUE BALL WON"
                : state.matchComplete ? "MATCH WON" : "FRAME WON";
        // Blue history is exposed only during a ball decision, a blue result or a finished frame.
        // A null array becomes {-1, -1} because `Details` rejects null.
        int[] blueHistory = ballDecision || blueResult || terminal ? state.blueLastResults
                : new int[]{-1, -1};
        if (blueHistory == null) blueHistory = new int[]{-1, -1};
        // Highest breaks are shown only once play is finished and `MatchStatistics.scoringKnown`
        // accepts the state.
        int[] highest = terminal && MatchStatistics.scoringKnown(state) ? state.highestBreak
                : new int[]{-1, -1};
        // The shot time is sent only while the shot clock is active, and match time only when
        // timing is available. The break figure appears on the current player's side only above 1,
        // e.g. a visit of 1 shows "" on both sides. The shot limit is -1 when untimed.
        return new Details(shotActive ? shot : -1, state.timingAvailable ? match : -1,
                engine.isTimed() && frameClock, shotActive && frameClock && state.shotClockRunning
                && !state.shotClockPaused, frameClock,
                state.currentPlayer == 0 && visit > 1 ? String.valueOf(visit) : "",
                state.currentPlayer == 1 && visit > 1 ? String.valueOf(visit) : "",
                decisionKind, playLabel, shotState, visit, balls,
                engine.isTimed() ? state.shotLimitMillis : -1, blueHistory, highest, result, winner);
    }

    /**
     * Returns -1 to hide the pointer while a frame decision is pending, after a frame or match
     * ends, and in the blue or respot pending phases; otherwise returns the current player.
     */
    static int pointer(MatchEngine.State state) {
        return state.frameDecisionPending || state.frameComplete || state.matchComplete
                || state.phase == MatchEngine.Phase.BLUE_PENDING
                || state.phase == MatchEngine.Phase.RESPOT_PENDING ? -1
                : state.currentPlayer;
    }

    /** Counts the visit's pots per ball value; empty when the pots do not add up to the break. */
    private static int[] creditedBalls(MatchEngine.State state, int visit) {
        // Failures return an empty array rather than throwing; `Details` accepts only 0 or 7
        // entries.
        if (visit <= 0 || !state.visitHistoryAvailable || state.visitPots == null) return new int[0];
        int[] balls = new int[7];
        long points = 0;
        for (MatchEngine.PotEvent pot : state.visitPots) {
            // Each pot needs a positive count and positive credited points that divide evenly by
            // the count.
            if (pot == null || pot.count < 1 || pot.creditedPoints < 1 ||
                    pot.creditedPoints % pot.count != 0) return new int[0];
            // Example: 14 credited points over 2 balls gives value 7, so `balls[6]` grows by 2.
            int value = pot.creditedPoints / pot.count;
            // A normal pot's ball value must equal the derived value, while a free ball only needs
            // `ballValue` between 0 and 7. The last test keeps every count within the 1_000_000
            // bound that `Details` enforces.
            if (value < 1 || value > 7 || (!pot.freeBall && pot.ballValue != value) ||
                    (pot.freeBall && (pot.ballValue < 0 || pot.ballValue > 7)) ||
                    balls[value - 1] > 1_000_000 - pot.count) return new int[0];
            balls[value - 1] += pot.count;
            points += pot.creditedPoints;
        }
        // Example: pots worth 8 points for a visit of 9 return an empty array.
        return points == visit ? balls : new int[0];
    }

    /**
     * Rounds up to whole seconds, e.g. 61_001 ms becomes 62 s, shown as "01:02". Minutes are not
     * wrapped, so 900_000 ms shows "15:00".
     */
    public String frameClock() {
        if (remainingMillis < 0) return "—";
        long seconds = (remainingMillis + 999) / 1_000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }



    /**
     * Clocks are shown only for "READY", "IN_PLAY" and "PAUSED".
     */
    public boolean showClocks() { return "READY".equals(status) || "IN_PLAY".equals(status) || "PAUSED".equals(status); }
    public boolean showPointer() { return activePlayer >= 0 && showClocks(); }

    /**
     * Returns -1 for a null board, negative elapsed time, a status other than "IN_PLAY" or a
     * stopped shot clock, and 2 for the first 5_000 ms. After that it returns 0 or 1; e.g. in
     * "SNOOKER", 9_500 ms gives 0 and 7_000 ms gives 1.
     */
    static int shotWarning(PhoneRemoteBoard board, long elapsed) {
        if (board == null || elapsed < 0 || !"IN_PLAY".equals(board.status)
                || !board.details.shotClockRunning) return -1;
        if (elapsed <= 5_000) return 2;
        boolean shootOut = "SHOOT_OUT".equals(board.mode);
        // `&&` binds tighter than `||`: this is a 10_000 ms limit, or no limit with at most
        // 300_000 ms of frame time left.
        boolean victoryTap = shootOut && (board.details.shotLimitMillis == 10_000
                || board.details.shotLimitMillis < 0 && board.remainingMillis <= 300_000);
        // The threshold after which 0 is returned: 10_000 ms in "SNOOKER_900", 9_000 ms in any
        // other mode.
        long advance = "SNOOKER_900".equals(board.mode) ? 10_000 : 9_000;
        return victoryTap || elapsed > advance ? 0 : 1;
    }

    /** Frame time left after the given elapsed milliseconds; the clock only moves while running. */
    public long frameRemaining(long elapsed) {
        // Example: 60_000 ms with the frame clock running and 1_500 ms elapsed gives 58_500;
        // negative elapsed counts as 0 and the result never drops below 0.
        return remainingMillis < 0 ? -1
                : Math.max(0, remainingMillis - (details.frameClockRunning ? Math.max(0, elapsed) : 0));
    }
    /**
     * Counts down like `frameRemaining`, from the sampled shot time, and returns -1 when there is
     * no shot clock.
     */
    public long shotRemaining(long elapsed) {
        return details.shotRemainingMillis < 0 ? -1
                : Math.max(0, details.shotRemainingMillis -
                        (details.shotClockRunning ? Math.max(0, elapsed) : 0));
    }
    /**
     * Counts up without a cap, and returns -1 when match time is unavailable.
     */
    public long matchElapsed(long elapsed) {
        return details.matchElapsedMillis < 0 ? -1
                : details.matchElapsedMillis +
                        (details.matchClockRunning ? Math.max(0, elapsed) : 0);
    }

    /**
     * Rounds up to whole seconds and switches to h:mm:ss from one hour, e.g. 3_600_000 gives
     * "1:00:00" and 59_001 gives "01:00"; negative input gives "".
     */
    public static String time(long milliseconds) {
        if (milliseconds < 0) return "";
        long seconds = (milliseconds + 999) / 1_000;
        return seconds >= 3_600
                ? String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3_600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Holds the clock, break and result details. The three array arguments are copied on
     * construction.
     */
    public static final class Details {
        public final long shotRemainingMillis, matchElapsedMillis;
        public final boolean frameClockRunning, shotClockRunning, matchClockRunning;
        public final String breaks1, breaks2, decisionKind, playLabel;
        public final String shotState;
        public final int breakPoints;
        public final long shotLimitMillis;
        /**
         * `breakBalls` has 0 or 7 entries, where index i counts balls of value i + 1; the two
         * pairs always have 2 entries, with -1 meaning no value.
         */
        public final int[] breakBalls, blueLastResults, highestBreaks;
        public final String resultLabel;
        public final int resultWinner;

        /**
         * Defaults to an empty shot state and a zero break with no ball counts.
         */
        public Details(long shotRemainingMillis, long matchElapsedMillis,
                boolean frameClockRunning, boolean shotClockRunning, boolean matchClockRunning,
                String breaks1, String breaks2, String decisionKind, String playLabel) {
            this(shotRemainingMillis, matchElapsedMillis, frameClockRunning, shotClockRunning, matchClockRunning,
                    breaks1, breaks2, decisionKind, playLabel, "", 0, new int[0]);
        }

        /**
         * Defaults to no shot limit (-1), {-1, -1} pairs and no result.
         */
        public Details(long shotRemainingMillis, long matchElapsedMillis,
                boolean frameClockRunning, boolean shotClockRunning, boolean matchClockRunning,
                String breaks1, String breaks2, String decisionKind, String playLabel, String shotState,
                int breakPoints, int[] breakBalls) {
            this(shotRemainingMillis, matchElapsedMillis, frameClockRunning, shotClockRunning,
                    matchClockRunning, breaks1, breaks2, decisionKind, playLabel, shotState,
                    breakPoints, breakBalls, -1, new int[]{-1, -1}, new int[]{-1, -1}, "", -1);
        }

        public Details(long shotRemainingMillis, long matchElapsedMillis, boolean frameClockRunning,
                boolean shotClockRunning, boolean matchClockRunning, String breaks1, String breaks2,
                String decisionKind, String playLabel, String shotState, int breakPoints, int[] breakBalls,
                long shotLimitMillis, int[] blueLastResults, int[] highestBreaks,
                String resultLabel, int resultWinner) {
            // 31_536_000_000 ms is 365 days.
            if (shotRemainingMillis < -1 || shotRemainingMillis > 900_000 || matchElapsedMillis < -1
                    || matchElapsedMillis > 31_536_000_000L) throw new IllegalArgumentException("Invalid remote clock");
            if (!decisionKind.matches("|CLOCK_REVIEW|BLUE_STARTER|BLACK_STARTER|BLUE_SHOOTOUT"
                    + "|RESPOTTED_BLACK") || !playLabel.matches("|PLAY|SWITCH|RESUME|NEXT FRAME|REVIEW CLOCKS"
                    + "|END FRAME|END MATCH")) throw new IllegalArgumentException("Invalid remote label");
            if (shotState == null || !shotState.matches("|READY|RUNNING|STOPPED|PAUSED|EXPIRED")
                    || breakPoints < 0 || breakPoints > 1_000_000 || breakBalls == null
                    || breakBalls.length != 0 && breakBalls.length != 7) {
                throw new IllegalArgumentException("Invalid remote detail");
            }
            // Checks that the ball counts add up to the break, e.g. one 1-ball and one 7-ball
            // weigh 8, so `breakPoints` must be 8. An empty array skips this check.
            long weightedPoints = 0;
            for (int i = 0; i < breakBalls.length; i++) {
                if (breakBalls[i] < 0 || breakBalls[i] > 1_000_000) throw new IllegalArgumentException("Invalid remote balls");
                weightedPoints += (long) (i + 1) * breakBalls[i];
            }
            if (breakBalls.length == 7 && weightedPoints != breakPoints)
                throw new IllegalArgumentException("Invalid remote break points");
            // `resultLabel.isEmpty() != (resultWinner < 0)` ties the label to the winner: a label
            // requires a winner of 0 or 1, and no label requires -1.
            if (shotLimitMillis < -1 || shotLimitMillis > 900_000 || blueLastResults == null || blueLastResults.length != 2
                    || highestBreaks == null || highestBreaks.length != 2 || resultLabel == null
                    || !resultLabel.matches("|BLUE BALL WON|FRAME WON|MATCH WON")
                    || resultWinner < -1 || resultWinner > 1 || resultLabel.isEmpty() != (resultWinner < 0))
                throw new IllegalArgumentException("Invalid remote result");
            for (int i = 0; i < 2; i++) if (blueLastResults[i] < -1 || blueLastResults[i] > 1
                    || highestBreaks[i] < -1 || highestBreaks[i] > 1_000_000) throw new IllegalArgumentException("Invalid remote result values");
            this.shotLimitMillis = shotLimitMillis; this.blueLastResults = blueLastResults.clone();
            this.highestBreaks = highestBreaks.clone(); this.resultLabel = resultLabel; this.resultWinner = resultWinner;
            this.shotState = shotState; this.breakPoints = breakPoints; this.breakBalls = breakBalls.clone();
            this.shotRemainingMillis = shotRemainingMillis; this.matchElapsedMillis = matchElapsedMillis;
            this.frameClockRunning = frameClockRunning; this.shotClockRunning = shotClockRunning;
            this.matchClockRunning = matchClockRunning; this.breaks1 = breaks(breaks1);
            this.breaks2 = breaks(breaks2); this.decisionKind = decisionKind; this.playLabel = playLabel;
        }

        /**
         * Allows only digits, spaces, commas, plus signs, middle dots, en dashes, em dashes and
         * hyphens, up to 128 characters; an empty string is allowed.
         */
        private static String breaks(String value) {
            if (value == null || value.length() > 128 || !value.matches("[0-9 ,+·–—-]*"))
                throw new IllegalArgumentException("Invalid remote breaks");
            return value;
        }
    }
}
