/*
 * Turns marker state into the fixed English labels shown on the scoreboard: countdowns, frame and
 * ball names, shot outcomes, detail flags and game mode.
 */
package club.nordalin.snooker;

import java.util.Locale;

/** Text labels for the marker scoreboard. */
final class MarkerPresentation {
    private MarkerPresentation() { }

    static String remainingTime(long deadlineElapsed, long nowElapsed) {
        // Remaining time rounds up to whole seconds and stops at zero; e.g. 61001 ms gives 62 s
        // and 01:02, and minutes never roll into hours, so an hour shows 60:00.
        long remaining = deadlineElapsed <= nowElapsed ? 0L : deadlineElapsed - nowElapsed;
        long seconds = remaining / 1_000L + (remaining % 1_000L == 0L ? 0L : 1L);
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    static String frameLabel(int frameNumber) {
        return frameNumber > 0 ? "FRAME " + frameNumber : "FRAME";
    }

    static String ballName(int value) {
        // Values 1 to 7 map in order from red to black; anything else is BALL.
        return value >= 1 && value <= 7
                ? new String[] { "RED", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK" }[value - 1]
                : "BALL";
    }

    static String outcomeLabel(MarkerDraft draft) {
        // A missing draft or outcome gives the prompt; a foul is labelled by the intended shot,
        // and any intent other than attack or safety reads as other shot.
        if (draft == null || draft.outcome == null) return "CHOOSE THE SHOT RESULT";
        switch (draft.outcome) {
            case POT: return ballName(draft.creditedBall) + " POTTED";
            case MISS: return "POT MISSED";
            case SAFETY_GOOD: return "SUCCESSFUL SAFETY";
            case SAFETY_BAD: return "UNSUCCESSFUL SAFETY";
            case FOUL:
                return "FOUL · " + (draft.intent == MarkerObservation.Intent.ATTACK
                        ? "POT ATTEMPT"
                        : draft.intent == MarkerObservation.Intent.SAFETY ? "SAFETY ATTEMPT" : "OTHER SHOT");
            // Any other outcome throws.
            default: throw new IllegalArgumentException("Unknown marker outcome");
        }
    }

    static String flagLabel(MarkerObservation.Flag flag) {
        switch (flag) {
            case UNDER_PRESSURE: return "PRESSURE";
            case SNOOKER_MADE: return "SNOOKER MADE";
            case SNOOKER_ESCAPE: return "ESCAPE";
            // Flags without a short label show their enum name.
            default: return flag.name();
        }
    }

    static String flagHelp(MarkerObservation.Flag flag) {
        switch (flag) {
            case UNDER_PRESSURE: return "The player faced a pressure shot.";
            case SNOOKER_MADE: return "The shot left the opponent snookered.";
            case SNOOKER_ESCAPE: return "The player was attempting to escape a snooker.";
            case LONG: return "A long-distance pot attempt.";
            case SPLIT: return "The shot opened a cluster of balls.";
            case PLANT: return "One object ball was played onto another.";
            case REST: return "The player used a mechanical rest.";
            case FLUKE: return "An unintended ball or pocket produced the pot.";
            case KICK: return "A heavy contact affected the shot.";
            case LUCK: return "A fortunate result affected the shot. Replaces UNLUCK.";
            case UNLUCK: return "An unfortunate result affected the shot. Replaces LUCK.";
            // A flag not listed throws.
            default: throw new IllegalArgumentException("Unknown marker flag");
        }
    }

    static String flagSummary(MarkerDraft draft) {
        // Flags are joined in the draft's iteration order, separated by a middle dot; with no
        // flags the optional hint is shown.
        if (draft == null || draft.flags.isEmpty()) return "Optional · tap to add details";
        StringBuilder result = new StringBuilder();
        for (MarkerObservation.Flag flag : draft.flags) {
            if (result.length() > 0) result.append(" · ");
            result.append(flagLabel(flag));
        }
        return result.toString();
    }

    static String modeLabel(String mode) {
        // Any other mode, including null, shows as SNOOKER.
        return "SHOOT_OUT".equals(mode) ? "SHOOT-OUT" : "SNOOKER_900".equals(mode) ? "SNOOKER 900" : "SNOOKER";
    }
}
