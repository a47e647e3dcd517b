/*
 * Builds match engines with a fixed clock and applies named commands to them, turning each type
 * string and untyped argument array into one engine method call. apply hands dispatch the engine
 * returned by copyAt at the event time. applyReplayInPlace fixes the clock of the engine it is
 * given and changes that engine directly. Both go through dispatch, which checks the argument
 * count and the Java type of each argument before calling the engine method, so a malformed
 * command throws IllegalArgumentException.
 */
package club.nordalin.snooker;

/** Dispatches named commands with their arguments to a match engine. */
public final class MatchCommands {
    private MatchCommands() {}

    /**
     * Two-player shortcut. Each name becomes a one-player side with mode SNOOKER and format
     * BEST_OF; bestOf is passed as firstTo, handicap as black, and firstBreakMs as 1.
     */
    public static MatchEngine create(String[] names, int bestOf, int handicap, int seconds, long now) {
        if (names == null || names.length != 2 || now < 0) throw new IllegalArgumentException("Invalid match");
        return create(new String[][]{{names[0]}, {names[1]}}, MatchEngine.Mode.SNOOKER,
                MatchEngine.Format.BEST_OF, bestOf, handicap, seconds, now, 1);
    }

    public static MatchEngine create(String[][] sides, MatchEngine.Mode mode,
                                     MatchEngine.Format format, int firstTo, int black, int seconds, long now) {
        // Fills firstBreakMs with 1.
        return create(sides, mode, format, firstTo, black, seconds, now, 1);
    }

    public static MatchEngine create(String[][] sides, MatchEngine.Mode mode,
                                     MatchEngine.Format format, int firstTo, int black, int seconds, long now,
                                     int firstBreakMs) {
        // Fills preMatchPotsMs with a new int[2] of zeros.
        return create(sides, mode, format, firstTo, black, seconds, now, firstBreakMs, new int[2]);
    }

    public static MatchEngine create(String[][] sides, MatchEngine.Mode mode,
                                     MatchEngine.Format format, int firstTo, int black, int seconds, long now,
                                     int firstBreakMs, int[] preMatchPotsMs) {
        // Negative event times are rejected; the clock built here returns now on every call.
        if (now < 0) throw new IllegalArgumentException("Invalid event time");
        return new MatchEngine(sides, mode, format, firstTo, black, seconds,
                new MatchEngine.Clock() { public long nowMillis() { return now; } }, firstBreakMs, preMatchPotsMs);
    }

    /** Creates an engine through the legacy factory with a fixed clock. */
    public static MatchEngine createLegacy(String[] names, int bestOf, int handicap,
                                           int seconds, long now) {
        // Applies the same non-negative check as the other factories before handing a fixed clock
        // to legacyCreate.
        if (now < 0) throw new IllegalArgumentException("Invalid event time");
        return MatchEngine.legacyCreate(names, bestOf, handicap, seconds,
                new MatchEngine.Clock() { public long nowMillis() { return now; } });
    }

    public static MatchEngine apply(MatchEngine source, String type, Object[] arguments, long now) {
        if (source == null || type == null || arguments == null) throw new IllegalArgumentException("Invalid command");
        // Commands act on the engine that copyAt returns, and that engine is the result; the
        // source itself is not passed to dispatch.
        MatchEngine engine = source.copyAt(now);
        return dispatch(engine, type, arguments);
    }

    /**
     * Applies one command to the given engine itself, without copying it,
     * with its clock fixed at the command's event time.
     */
    static MatchEngine applyReplayInPlace(MatchEngine source, String type,
                                          Object[] arguments, long now) {
        if (source == null || type == null || arguments == null || now < 0)
            throw new IllegalArgumentException("Invalid replay command");
        // The clock is replaced before dispatch and stays fixed at now afterwards, even if the
        // command throws.
        source.useClock(new MatchEngine.Clock() {
            @Override public long nowMillis() { return now; }
        });
        return dispatch(source, type, arguments);
    }

    private static MatchEngine dispatch(
            MatchEngine engine, String type, Object[] args) {

        // Each case checks the count, converts arguments with integer, bool or string, then makes
        // one engine call. Type strings must match exactly, since an unknown type throws.
        switch (type) {
            case "ENABLE_NORMAL_TIMING_V2":
                count(args, 0); engine.enableNormalTimingV2(); break;
            case "ENABLE_REFEREE_DECISIONS":
                count(args, 0); engine.enableRefereeDecisions(); break;
            case "ENABLE_REFEREE_SHOT_ALERTS":
                count(args, 0); engine.enableRefereeShotAlerts(); break;
            case "REFEREE_TIEBREAK":
                count(args, 0); engine.refereeTiebreak(); break;
            case "CONFIRM_BLUE_RESULT":
                count(args, 0); engine.confirmBlueResult(); break;
            case "POT":
                count(args, 1); engine.pot(integer(args[0])); break;
            case "POT_REDS":
                count(args, 1); engine.potReds(integer(args[0])); break;
            case "ADD_RED":
                count(args, 1); engine.addRed(integer(args[0])); break;
            case "ADJUST_REDS":
                count(args, 1); engine.adjustReds(integer(args[0])); break;
            case "PLAY":
                count(args, 0); engine.play(); break;
            case "SELECT_PLAYER":
                count(args, 1); engine.selectPlayer(integer(args[0])); break;
            case "SELECT_PLAYER_V2":
                count(args, 1); engine.selectPlayerWithShotTime(integer(args[0])); break;
            case "QUICK_FOUL":
                count(args, 2); engine.quickFoul(integer(args[0]), integer(args[1])); break;
            case "TIMED_QUICK_FOUL":
                count(args, 2); engine.timedQuickFoul(integer(args[0]), integer(args[1])); break;
            case "QUICK_FOUL_V2":
                count(args, 2); engine.quickFoulV2(integer(args[0]), integer(args[1])); break;
            case "TIMED_QUICK_FOUL_V2":
                count(args, 2); engine.timedQuickFoulV2(integer(args[0]), integer(args[1])); break;
            case "CORRECT_SCORE":
                count(args, 2); engine.correctScore(integer(args[0]), integer(args[1])); break;
            case "SET_PLAYER_FLAGS":
                // Arguments are in the order boolean, string, string.
                count(args, 3); engine.setPlayerFlags(bool(args[0]), string(args[1]), string(args[2])); break;
            case "END_VISIT":
                count(args, 0); engine.switchPlayer(); break;
            case "FOUL":
                count(args, 3); engine.foul(integer(args[0]), integer(args[1]), bool(args[2])); break;
            case "FOUL_V2":
                count(args, 3); engine.foulV2(integer(args[0]), integer(args[1]), bool(args[2])); break;
            case "FOUL_NO_STROKE":
                count(args, 3); engine.foulWithoutStroke(integer(args[0]), integer(args[1]), bool(args[2])); break;
            case "FOUL_REPLACE":
                count(args, 2); engine.foulAndReplace(integer(args[0]), bool(args[1])); break;
            case "FREE_BALL":
                count(args, 1); engine.awardFreeBall(integer(args[0])); break;
            case "FREE_BALL_POT":
                count(args, 2); engine.potFreeBall(integer(args[0]), integer(args[1])); break;
            case "QUICK_FREE_BALL":
                count(args, 0); engine.potFreeBallOn(); break;
            case "PENALTY":
                count(args, 3); engine.refereePenalty(integer(args[0]), integer(args[1]), string(args[2])); break;
            case "RERACK":
                count(args, 0); engine.rerack(); break;
            case "RERACK_V2":
                count(args, 0); engine.rerackV2(); break;
            case "MISS_WARNING":
                count(args, 0); engine.warnMissForfeit(); break;
            case "MISS_FORFEIT":
                count(args, 0); engine.forfeitForMiss(); break;
            case "AWARD_FRAME":
                count(args, 1); engine.finishFrame(integer(args[0])); break;
            case "END_MATCH":
                count(args, 2); engine.endMatch(string(args[0]), integer(args[1])); break;
            case "NEXT_FRAME":
                count(args, 0); engine.nextFrame(); break;
            case "RESPOT_START":
                // Accepts one or two integers, calling the engine overload that matches; any other
                // count fails in count.
                if (args.length == 2) engine.chooseRespottedBlackStarter(integer(args[0]), integer(args[1]));
                else { count(args, 1); engine.chooseRespottedBlackStarter(integer(args[0])); }
                break;
            case "CORRECT":
                count(args, 6);
                // The fourth argument names a Phase constant; valueOf throws
                // IllegalArgumentException for an unknown or differently cased name, like the
                // other validation errors.
                engine.correctFrame(integer(args[0]), integer(args[1]), integer(args[2]),
                        MatchEngine.Phase.valueOf(string(args[3])), integer(args[4]), integer(args[5]));
                break;
            case "PAUSE":
                count(args, 0); engine.pause(); break;
            case "RESUME":
                count(args, 0); engine.resume(); break;
            case "UNDO": {
                boolean undone;
                // With no argument a plain undo runs; with one argument it must be exactly
                // "READY_SHOT_V1" to select the ready-shot undo.
                if (args.length == 0) undone = engine.undo();
                else {
                    count(args, 1);
                    if (!"READY_SHOT_V1".equals(string(args[0])))
                        throw new IllegalArgumentException("Invalid Undo mode");
                    undone = engine.undoWithReadyShot();
                }
                // An undo that finds nothing to reverse is reported as an error instead of
                // returning the engine unchanged.
                if (!undone) throw new IllegalArgumentException("Nothing to undo");
                break;
            }
            case "SHOT_START":
                count(args, 0); engine.startShot(); break;
            case "FRAME_START":
                count(args, 0); engine.startFrame(); break;
            case "CLOCK_REVIEW":
                count(args, 0); engine.reviewClocks(); break;
            case "SET_CLOCKS":
                count(args, 2); engine.correctClocks(integer(args[0]), integer(args[1])); break;
            case "SHOT_PLAYED":
                count(args, 0); engine.shotPlayed(); break;
            case "SHOT_PAUSE":
                count(args, 0); engine.pauseShot(); break;
            case "SHOT_RESUME":
                count(args, 0); engine.resumeShot(); break;
            case "SHOT_RESET":
                count(args, 0); engine.resetShot(); break;
            case "SHOT_TIMEOUT":
                count(args, 1); engine.timeFoul(integer(args[0])); break;
            case "TIME_FOUL_POINTS":
                count(args, 1); engine.timeFoulPoints(integer(args[0])); break;
            case "CUSHION_FOUL":
                count(args, 1); engine.cushionFoul(integer(args[0])); break;
            case "FRAME_TIME_EXPIRED":
                count(args, 0); engine.expireFrameTime(); break;
            case "BLUE_START":
                // Like RESPOT_START, accepts one or two integers, calling the matching overload.
                if (args.length == 2) engine.chooseBlueStarter(integer(args[0]), integer(args[1]));
                else { count(args, 1); engine.chooseBlueStarter(integer(args[0])); }
                break;
            case "BLUE_ATTEMPT":
                count(args, 1); engine.blueAttempt(bool(args[0])); break;
            case "BLUE_ATTEMPT_V2":
                count(args, 1); engine.blueAttemptV2(bool(args[0])); break;
            case "DOUBLES_ORDER":
                count(args, 2); engine.doublesOrder(integer(args[0]), integer(args[1])); break;
            case "DOUBLES_FOUL":
                count(args, 4);
                engine.doublesOutOfTurn(integer(args[0]), integer(args[1]), integer(args[2]), bool(args[3]));
                break;
            default:
                throw new IllegalArgumentException("Unknown command type");
        }
        // Both elapsed readings run after every command that did not throw; their return values
        // are not used here.
        engine.elapsedMatchMillis();
        engine.elapsedFrameMillis();
        return engine;
    }

    /**
     * The count must match exactly, so extra trailing arguments are rejected, not ignored.
     */
    private static void count(Object[] args, int expected) {
        if (args.length != expected) throw new IllegalArgumentException("Invalid argument count");
    }

    /**
     * Accepts any Number with a whole value in int range, so values decoded as Double or Long
     * work. 3.0 and 3L both give 3, while 2.5, NaN and 2^31 are rejected.
     */
    private static int integer(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Integer required");
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.rint(number)
                || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Integer required");
        return (int) number;
    }

    /**
     * Only an actual Boolean is accepted; the string "true" or the numbers 0 and 1 fail.
     */
    private static boolean bool(Object value) {
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Boolean required");
        return (Boolean) value;
    }

    /**
     * Requires an actual String; null fails the instanceof check and is rejected.
     */
    private static String string(Object value) {
        if (!(value instanceof String)) throw new IllegalArgumentException("String required");
        return (String) value;
    }
}
