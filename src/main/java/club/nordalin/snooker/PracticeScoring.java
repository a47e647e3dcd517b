/*
 * Applies snooker potting order for practice routines: reds alternate with colours, and the
 * routine can end with the colours in order from yellow to black. State tracks the current visit
 * and running statistics. fold replays stored attempts through the same transitions used live, so
 * a rebuilt state matches the one that was played. Ball numbers 1 to 7 are red to black by value,
 * and the value 0 stands for "a colour".
 */
package club.nordalin.snooker;

import java.util.List;

import org.json.JSONObject;

/** Snooker scoring rules for practice routines, also used to rebuild state from recorded attempts. */
final class PracticeScoring {
    static boolean isBreak(JSONObject routine) {
        return "BREAK".equals(routine.optString("scoring"));
    }

    /**
     * Any attempt that breaks the rules makes pot, recordTotal or nextVisit throw
     * IllegalArgumentException, which aborts the whole replay.
     */
    static State fold(JSONObject routine, List<PracticeStore.Attempt> attempts) {
        State state = new State(routine);
        for (PracticeStore.Attempt attempt : attempts) {
            switch (attempt.action) {
                case "POT" -> state.pot(attempt.ballValue);
                case "MISS" -> state.miss();
                case "VISIT" -> state.recordTotal(attempt.ballValue);
                case "RESET" -> state.nextVisit();
                default -> {
                    // Other actions do not affect the score.
                }
            }
        }
        return state;
    }

    static String name(int ball) {
        return new String[]{"COLOUR", "RED", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK"}
                // Out-of-range values are clamped, so 9 names BLACK and -1 names COLOUR.
                [Math.max(0, Math.min(7, ball))];
    }

    /**
     * A colour of 0 means any colour, counted as black for the maximum. Each red is worth 1 plus
     * that colour, and a clearance adds 2+3+4+5+6+7 = 27. For example, 15 reds with any colour and
     * a clearance give 15×8+27 = 147, and 6 reds on blue with no clearance give 6×6 = 36.
     */
    static int maximum(JSONObject routine) {
        int reds = routine.optInt("reds", 0);
        int colour = routine.optInt("colour", 0);
        if (colour == 0) colour = 7;
        return reds * (colour + 1)
                + (routine.optBoolean("clearance", false) ? 27 : 0);
    }

    static final class State {
        final int initialReds;
        final int colour;
        final boolean clearance;
        final int maximum;
        int reds;
        /**
         * 1 means a red is due, 0 means a colour after a red, and 2 to 7 mean that colour in
         * clearance order.
         */
        int next;
        /**
         * points is the current visit's score, while totalPoints accumulates across every visit
         * and is never reset.
         */
        int points;
        int totalPoints;
        int best;
        int visits;
        int pots;
        int misses;
        int clearances;
        boolean completed;
        boolean visitStarted;
        int lastVisitTotal = -1;

        State(JSONObject routine) {
            initialReds = routine.optInt("reds", 0);
            colour = routine.optInt("colour", 0);
            clearance = routine.optBoolean("clearance", false);
            maximum = PracticeScoring.maximum(routine);
            reset();
        }

        void reset() {
            reds = initialReds;
            // With no reds, the visit starts straight on the clearance with yellow.
            next = reds > 0 ? 1 : 2;
            points = 0;
            completed = false;
            visitStarted = false;
        }

        boolean accepts(int ball) {
            if (completed) return false;
            if (next != 0) return ball == next;
            // After a red, a routine with colour 0 accepts any colour from yellow to black;
            // otherwise only its configured colour is accepted.
            return ball >= 2 && ball <= 7 && (colour == 0 || ball == colour);
        }

        void pot(int ball) {
            if (!accepts(ball))
                throw new IllegalArgumentException("Choose the next legal ball");
            if (!visitStarted) {
                ++visits;
                visitStarted = true;
            }
            ++pots;
            points += ball;
            totalPoints += ball;
            best = Math.max(best, points);
            // For example, with 1 red, any colour and a clearance: red (next 0), black (no reds
            // left, so next 2), then yellow through black, and black completes the visit on 1+7+27
            // = 35.
            if (ball == 1) {
                --reds;
                next = 0;
            } else if (next != 0) {
                if (ball < 7) next = ball + 1;
                else complete();
            } else if (reds > 0) {
                next = 1;
            } else if (clearance) {
                next = 2;
            } else {
                complete();
            }
        }

        /**
         * The state stays completed, accepting no pots, until recordTotal or nextVisit resets it.
         */
        void complete() {
            completed = true;
            lastVisitTotal = points;
            ++clearances;
        }

        void miss() {
            // A miss before any pot still counts as a visit; the points scored so far become the
            // visit total.
            if (!visitStarted) ++visits;
            ++misses;
            lastVisitTotal = points;
            reset();
        }

        /** A completed clearance must match its points; otherwise any total from the current points to the maximum. */
        boolean canRecordTotal(int total) {
            // A completed clearance must match its points; otherwise any total from the current
            // points to the maximum.
            return completed ? total == points : total >= points && total <= maximum;
        }

        void recordTotal(int total) {
            if (!canRecordTotal(total))
                throw new IllegalArgumentException("Enter a score from " + points + " to " + maximum);
            // The pots of a completed clearance were already counted, so the total only starts the
            // next visit.
            if (completed) {
                nextVisit();
                return;
            }
            if (!visitStarted) ++visits;
            // Only the part not already added by pot is added: with 9 points potted and a total of
            // 25, totalPoints grows by 16.
            totalPoints += total - points;
            best = Math.max(best, total);
            lastVisitTotal = total;
            // A routine whose maximum is 0 never counts a clearance here.
            if (maximum > 0 && total == maximum) ++clearances;
            reset();
        }

        void nextVisit() {
            if (!completed)
                throw new IllegalArgumentException("Finish this attempt first");
            reset();
        }

        String nextLabel() {
            if (completed) return "CLEARANCE COMPLETE";
            // After a red, the label shows the configured colour; with colour 0 it asks the player
            // to choose one.
            int value = next == 0 ? colour : next;
            if (value == 0) return "CHOOSE A COLOUR";
            return name(value);
        }
    }
}
