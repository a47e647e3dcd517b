/*
 * Builds the built-in practice exercises as JSON objects in a fixed order. Break layouts start
 * from PracticeExercises.base with scoring fields, the six colours on their spots and a cue ball,
 * and each routine then appends its reds. Ready-made PracticeExercises layouts pass through
 * card(), which strips several keys and replaces the kind and description. index() maps an
 * exercise back to its position in IDS by its id.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeCatalogue {
    /**
     * The position in this list is the value index() returns.
     */
    private static final List<String> IDS = Arrays.asList(
            "practice282-blue", "practice282-lineup", "practice282-t",
            "practice370-t-max", "black-spot",
            "five-black", "colours-clearance", "five-threes",
            "academy-selby", "academy-ronnie");

    /**
     * The layouts are fixed data, so a JSONException is rethrown unchecked rather than handled by
     * callers.
     */
    static List<JSONObject> builtins() {
        try {
            List<JSONObject> exercises = new ArrayList<>();

            JSONObject blue = PracticeExercises.base("practice282-blue", "BLUE", "Long pot", false,
                    "Pot the blue into the opposite corner. Choose any of the four positions; each position has its own results.");
            blue.getJSONArray("balls").put(ball("cue", 0, 1181, 737)).put(ball("blue", 5, 889, 1784.5));
            blue.put("target", new JSONObject().put("x", 0).put("y", 1));
            exercises.add(blue);

            JSONObject line = breakLayout("practice282-lineup", "LINE-UP", "Classic 15 reds",
                    "Alternate reds and colours without moving another red. Colours are re-spotted. A miss or contact with another red ends the visit.");
            /* Each row: start y, end y and number of reds spaced evenly between them. */
            double[][] rows = {
                    {3245, 3569, 2}, {2676.75, 3245, 4},
                    {1784.5, 2676.75, 7}, {737, 1784.5, 2}
            };
            // The counter runs across all rows, giving red-1 to red-15 because 2 + 4 + 7 + 2 = 15.
            int red = 0;
            for (double[] row : rows) for (int column = 1; column <= row[2]; column++) {
                JSONArray balls = line.getJSONArray("balls");
                red++;
                // Reds are spaced evenly strictly between the row's ends. For example, row {3245,
                // 3569, 2} spreads 324 units over three gaps, placing reds at y 3353 and 3461.
                balls.put(ball("red-" + red, 1, 889, row[0] + (row[1] - row[0]) * column / (row[2] + 1)));
            }
            exercises.add(line);

            JSONObject lineUp = breakLayout("practice282-t", "T EXERCISE", "15 reds around the pink",
                    "Five reds on either side of the pink, five towards the black. Alternate reds and colours. End the visit on a miss or if you disturb another red.");
            // The fifth step of x is 889 · 5/6. For example, item 3 puts reds at x 444.5 and
            // 1333.5 on y 2676.75, and another at x 889 with y 2960.875.
            for (int item = 1; item <= 5; item++) {
                double x = 889 * item / 6.0;
                lineUp.getJSONArray("balls").put(ball("red-left-" + item, 1, x, 2676.75));
                lineUp.getJSONArray("balls").put(ball("red-right-" + item, 1, 889 + x, 2676.75));
                lineUp.getJSONArray("balls").put(ball("red-top-" + item, 1, 889, 2676.75 + 568.25 * item / 6));
            }
            exercises.add(lineUp);

            exercises.add(maximumT());

            exercises.add(card(PracticeExercises.angledBlacks(), "Three cuts to the corner",
                    "Use each of the three cue-ball positions in turn. Pot the spotted black in the far left corner and record the shot. Re-spot the black for the next angle."));
            exercises.add(card(PracticeExercises.fiveRedsBlack(), "Five red\u2013black pairs",
                    "Put a red on each colour spot except the black. Play a black after every red and re-spot it. Clear all five pairs in one visit for 40."));
            exercises.add(card(PracticeExercises.coloursClearance(), "Yellow through black",
                    "Set the six colours on their spots. Place the cue ball for the yellow and play from where it finishes. Clear the colours in order for 27."));
            exercises.add(card(PracticeExercises.fiveThrees(), "Five rows of three",
                    "Play through five rows of three reds. Alternate reds with colours and finish yellow to black. Fifteen blacks before the colours give you 147."));
            exercises.add(card(PracticeExercises.selbyBreak(), "Six reds in the pack",
                    "Set six reds in a triangle and nine loose. Use the loose reds to build position, then open the pack. Play a colour after each red and clear the colours."));
            exercises.add(card(PracticeExercises.ronnieBreak(), "Ten reds in the pack",
                    "Start with ten reds in a triangle and five loose. Choose your opening red and plan the split. Alternate reds and colours, then clear yellow to black."));

            return exercises;
        } catch (JSONException invalid) {
            throw new IllegalStateException(invalid);
        }
    }

    /**
     * Overrides the colour value of 0 set by breakLayout with 7. The nine reds in a row run from x
     * 309 to 1469 in steps of 145 at y 2850, and six more sit at x 889 from y 2550 down to 1950.
     * The counter continues, so the ids run red-1 to red-15.
     */
    private static JSONObject maximumT() throws JSONException {
        JSONObject exercise = breakLayout("practice370-t-max", "T-MAX", "Fifteen red\u2013black pairs",
                "Set nine reds across the table between pink and black. Run six down the centre towards blue. Take a black with every red and finish with the six colours for 147.");
        exercise.put("colour", 7);
        exercise.put("source", "https://www.cuestarsacademy.co.uk/line-up-routines/");
        JSONArray balls = exercise.getJSONArray("balls");
        int red = 0;
        for (int item = -4; item <= 4; item++)
            balls.put(ball("red-" + (++red), 1, item * 145 + 889, 2850));
        for (int item = 0; item < 6; item++)
            balls.put(ball("red-" + (++red), 1, 889, 2550 - item * 120));
        return exercise;
    }

    /**
     * Changes and returns the same object. It removes any of the listed keys that are present,
     * drops the criterion only when it is "POT", removes fixedSpot from every ball, and then
     * overwrites kind and description.
     */
    private static JSONObject card(JSONObject exercise, String title, String description)
            throws JSONException {
        for (String key : Arrays.asList("orientationMask", "attribution", "sourceVerified",
                "sourceRoutine", "coordinateBasis", "cuePlacement", "packRows",
                "resetCueEachShot")) exercise.remove(key);
        if ("POT".equals(exercise.optString("criterion"))) exercise.remove("criterion");
        JSONArray balls = exercise.getJSONArray("balls");
        for (int item = 0; item < balls.length(); item++) balls.getJSONObject(item).remove("fixedSpot");
        exercise.put("kind", title).put("description", description);
        return exercise;
    }


    private static JSONObject breakLayout(String id, String title, String kind, String description)
            throws JSONException {
        JSONObject exercise = PracticeExercises.base(id, title, kind, false, description);
        // Every break layout starts with 15 reds and colour 0, and callers may override these
        // afterwards, as maximumT does.
        exercise.put("scoring", "BREAK").put("reds", 15).put("colour", 0).put("clearance", true);
        for (int number = 2; number <= 7; number++) {
            PracticeGeometry.Point point = PracticeGeometry.spot(number);
            exercise.getJSONArray("balls").put(ball("colour-" + number, number, point.x, point.y));
        }
        // The cue ball follows the six colours, so the reds that callers append come after it in
        // the balls array.
        exercise.getJSONArray("balls").put(ball("cue", 0, 560, 2190));
        return exercise;
    }

    private static JSONObject ball(String id, int colour, double x, double y) throws JSONException {
        return PracticeExercises.ball(id, colour, x, y);
    }

    static int index(JSONObject exercise) {
        // Returns -1 for a null exercise or for an id that is not in IDS.
        return exercise == null ? -1 : IDS.indexOf(exercise.optString("id"));
    }
}
