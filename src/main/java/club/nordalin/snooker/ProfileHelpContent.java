/*
 * Holds a fixed walkthrough script of six chapter names and twelve ordered steps. Each step
 * carries the index of its chapter in CHAPTERS, a screen key, a target key, and its action and
 * result text. The static helpers navigate the script: chapter maps a step to its chapter, first
 * finds the opening step of a chapter, and next moves by a delta while clamping at both ends.
 */
package club.nordalin.snooker;

final class ProfileHelpContent {
    static final String[] CHAPTERS = {"START", "CREATE", "SCORE", "CORRECT", "FINISH", "REVIEW"};
    /**
     * Steps are stored in chapter order, two per chapter, and first relies on this order to return
     * the start of each chapter.
     */
    static final Step[] STEPS = {
            new Step(0, "START A LOCAL MATCH", "welcome", "offline",
                    "Tap CONTINUE OFFLINE to start without an account.",
                    "This first-match walkthrough works offline."),
            new Step(0, "CHOOSE TWO PLAYERS", "setup", "players",
                    "Set PLAYER ONE against PLAYER TWO.",
                    "This example uses SNOOKER, 15 reds and BEST OF 5."),
            new Step(1, "CREATE THE MATCH", "setup", "create",
                    "Tap CREATE MATCH after choosing the breaker.",
                    "READY means the frame has not started yet."),
            new Step(1, "START THE FRAME", "ready", "play",
                    "Tap PLAY when the frame begins.",
                    "Scoring and timing begin for the selected breaker."),
            new Step(2, "RECORD EACH POT", "score", "ball1",
                    "Tap the ball that was potted.",
                    "A red followed by a black adds 8 points to the current break."),
            new Step(2, "CHANGE THE PLAYER", "score", "switch",
                    "Tap the other player's name when the visit ends.",
                    "The pointer moves to the player now at the table."),
            new Step(3, "RECORD A FOUL", "foul", "penalty",
                    "Tap the foul penalty after setting REDS REMOVED.",
                    "The tap applies the penalty immediately and awards it to the opponent."),
            new Step(3, "UNDO A WRONG INPUT", "score", "undo",
                    "Use UNDO to remove the last wrong input.",
                    "Check the restored score and current player before continuing."),
            new Step(4, "END THE FRAME", "score", "end-frame",
                    "Choose END FRAME and confirm its winner.",
                    "Continue with NEXT FRAME after the interval."),
            new Step(4, "END THE MATCH", "controls", "end-match",
                    "Tap END MATCH in CONTROLS when play is complete.",
                    "Confirm the result before leaving the scoring screen."),
            new Step(5, "REVIEW THE POINTS", "stats-points", "points",
                    "Swipe to POINTS in STATISTICS.",
                    "Compare points scored and penalty points for this match."),
            new Step(5, "REVIEW THE BALLS", "stats-balls", "balls",
                    "Swipe to BALLS for the separate ball-by-ball page.",
                    "Ball totals and frame balls are shown together here.")
    };

    private ProfileHelpContent() {}

    /**
     * An index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    static int chapter(int step) { return STEPS[step].chapter; }

    /**
     * Scans from the front, so it returns the earliest step of the chapter. Example: first(3)
     * returns 6, the RECORD A FOUL step. A chapter with no steps falls back to 0, the first step.
     */
    static int first(int chapter) {
        for (int index = 0; index < STEPS.length; index++) if (STEPS[index].chapter == chapter) {
            return index;
        }
        return 0;
    }

    /**
     * Clamps rather than wraps: next(10, 5) gives 11, and next(0, -1) gives 0.
     */
    static int next(int step, int delta) {
        return Math.max(0, Math.min(STEPS.length - 1, step + delta));
    }

    /**
     * Immutable record of one step. chapter indexes CHAPTERS, and the remaining fields are read
     * directly by callers.
     */
    static final class Step {
        final int chapter;
        final String title;
        final String screen;
        final String target;
        final String action;
        final String result;

        Step(int chapter, String title, String screen, String target, String action, String result) {
            this.chapter = chapter;
            this.title = title;
            this.screen = screen;
            this.target = target;
            this.action = action;
            this.result = result;
        }
    }
}
