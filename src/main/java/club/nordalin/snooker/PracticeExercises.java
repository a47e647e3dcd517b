/*
 * Supplies the built-in practice exercises as JSON objects and adapts any exercise to a chosen
 * side of the table and to a single guided shot. builtins() parses a fixed, ordered set of JSON
 * literals, some of them taken from the static factory methods, into new objects on every call.
 * oriented() deep-copies an exercise and passes its balls, target, zones, paths, lines and shot
 * variants through PracticeGeometry.mirror. The side it uses is allowed both by the exercise's
 * orientation mask and by the caller's mask. shot() picks a cue ball, object ball and target for
 * an attempt number and returns null whenever the layout cannot give a plausible pot. Stored
 * coordinates are fractions, written back by dividing scaled points by 1778 and 3569.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static methods only; there is no instance state, so every method works purely on the JSON
 * objects passed in or built here.
 */
final class PracticeExercises {

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * methods.
     */
    private PracticeExercises() {
    }

    /**
     * Builds each entry anew on every call by parsing string literals, so callers may change the
     * returned list and objects without affecting later calls. Entries come back in the fixed
     * order of the calls below, and nothing is deduplicated by id. Any JSONException from a
     * literal or factory method aborts the whole list and is rethrown as IllegalStateException, so
     * one malformed literal makes every call fail rather than return a partial list.
     */
    static List<JSONObject> builtins() {
        try {
            ArrayList<JSONObject> list = new ArrayList<>();
            // Every entry has the same shape: a cue ball with value 0, object balls with values 1
            // to 7, an empty lines array, a scoring mode and, in most entries, an explicit
            // orientationMask. Here mask 3 lets oriented() mirror the cue ball and target to any
            // selected side. The blue's fixedSpot flag keeps it in place, and the target is a
            // corner given as the fractions 0.0 and 1.0.
            list.add(new JSONObject("{\"id\":\"long-pot-1\",\"title\":\"LONG POT 1\",\"kind\":\"POTTING\",\"description\":\"Pot the blue into the far corner. Reset both balls after each shot. Mirror the layout to train all four sides.\",\"version\":3,\"proOnly\":false,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.6642294713160855,\"y\":0.20650042028579435},{\"id\":\"b1\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true}],\"lines\":[],\"scoring\":\"ATTEMPTS\",\"target\":{\"x\":0.0,\"y\":1.0},\"orientationMask\":3,\"attribution\":\"CUEHALL.EXAMPLE original routine\"}"));
            // The cue ball, blue and target all share y 0.5, and the target lies midway along the
            // x 0.0 edge, so every selected side yields a straight-line layout.
            list.add(new JSONObject("{\"id\":\"blue-middle\",\"title\":\"STRAIGHT BLUE\",\"kind\":\"POTTING\",\"description\":\"Pot the straight blue into the middle pocket. Reset after each attempt and compare your four mirrored positions.\",\"version\":3,\"proOnly\":false,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.8155230596175478,\"y\":0.5},{\"id\":\"b1\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true}],\"lines\":[],\"scoring\":\"ATTEMPTS\",\"target\":{\"x\":0.0,\"y\":0.5},\"orientationMask\":3,\"attribution\":\"CUEHALL.EXAMPLE original routine\"}"));
            // Factory-built entries are still evaluated inside this try, so a JSONException they
            // declare is wrapped in the same way as one from the literals.
            list.add(fiveRedsBlack());
            list.add(angledBlacks());
            // shotVariants give shot() one cue position, object-ball id and target per attempt.
            // With three variants, attempts 0, 1, 2 and 3 pick variants 0, 1, 2 and 0 again.
            // orientationMask 0 makes permittedSide() return 0 for any selection. resetCueEachShot
            // and criterion are not read in this class.
            list.add(new JSONObject("{\"id\":\"long-green\",\"title\":\"HIGGINS POT\",\"kind\":\"LONG-POTTING\",\"description\":\"Reset white on the green spot for each red. Pot the three reds into the far right corner. Record each pot separately.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.335770528684,\"y\":0.206500420286},{\"id\":\"r1\",\"value\":1,\"x\":0.806,\"y\":0.755},{\"id\":\"r2\",\"value\":1,\"x\":0.748,\"y\":0.798},{\"id\":\"r3\",\"value\":1,\"x\":0.689,\"y\":0.84}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-long-potting/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"shotVariants\":[{\"cue\":{\"x\":0.335770528684,\"y\":0.206500420286},\"ballId\":\"r1\",\"target\":{\"x\":1.0,\"y\":1.0}},{\"cue\":{\"x\":0.335770528684,\"y\":0.206500420286},\"ballId\":\"r2\",\"target\":{\"x\":1.0,\"y\":1.0}},{\"cue\":{\"x\":0.335770528684,\"y\":0.206500420286},\"ballId\":\"r3\",\"target\":{\"x\":1.0,\"y\":1.0}}],\"target\":{\"x\":1.0,\"y\":1.0},\"criterion\":\"POT\",\"resetCueEachShot\":true}"));
            // The two variants send different reds to opposite targets (x 1.0 and x 0.0, both at y
            // 0.0), so alternate attempts alternate reds. The top-level target only matters when
            // there are no variants, because shot() takes the variant's target whenever a variant
            // exists.
            list.add(new JSONObject("{\"id\":\"reverse-long\",\"title\":\"DOHERTY POT\",\"kind\":\"LONG-POTTING\",\"description\":\"Reset white on the black spot. Pot each baulk-line red into its nearest baulk corner. Alternate the two reds.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.5,\"y\":0.909218268423},{\"id\":\"r1\",\"value\":1,\"x\":0.84,\"y\":0.206500420286},{\"id\":\"r2\",\"value\":1,\"x\":0.16,\"y\":0.206500420286}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-long-potting/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"shotVariants\":[{\"cue\":{\"x\":0.5,\"y\":0.909218268423},\"ballId\":\"r1\",\"target\":{\"x\":1.0,\"y\":0.0}},{\"cue\":{\"x\":0.5,\"y\":0.909218268423},\"ballId\":\"r2\",\"target\":{\"x\":0.0,\"y\":0.0}}],\"target\":{\"x\":1.0,\"y\":0.0},\"criterion\":\"POT\",\"resetCueEachShot\":true}"));
            // This entry has neither a target nor shotVariants, so shot() returns null at its
            // target check even if the earlier checks let it through. The keys reds, colour,
            // cuePlacement and samePocket are not read here.
            list.add(new JSONObject("{\"id\":\"red-black-link\",\"title\":\"HENDRY POT\",\"kind\":\"LONG-POTTING\",\"description\":\"Start white inside the D. Pot the red from the blue spot, then position for black into the same corner. One red and one black complete the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.36,\"y\":0.185486130569},{\"id\":\"r1\",\"value\":1,\"x\":0.5,\"y\":0.5},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-long-potting/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":1,\"colour\":7,\"clearance\":false,\"cuePlacement\":\"D\",\"samePocket\":true}"));
            // The red has value 1 and no fixedSpot flag, so under mask 3 it goes through mirror()
            // with the same side as the cue ball and target.
            list.add(new JSONObject("{\"id\":\"straight-pot\",\"title\":\"STRAIGHT RED\",\"kind\":\"POTTING\",\"description\":\"Keep the cue on the straight line and pot the red. Reset after each attempt; compare consistency between mirrored positions.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.562429696287964,\"y\":0.4763239002521715},{\"id\":\"b1\",\"value\":1,\"x\":0.281214848143982,\"y\":0.7381619501260858}],\"lines\":[],\"scoring\":\"ATTEMPTS\",\"target\":{\"x\":0.0,\"y\":1.0},\"orientationMask\":3,\"attribution\":\"CUEHALL.EXAMPLE original routine\"}"));
            // orientationMask 0 is stated explicitly. Without the key, orientationMask() would
            // still return 0 here because of the pink's value 6.
            list.add(new JSONObject("{\"id\":\"pink-middle\",\"title\":\"PINK TO MIDDLE\",\"kind\":\"POTTING\",\"description\":\"Pot pink into the middle pocket. Start with a controlled pace and keep the white on the table.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.8098987626546682,\"y\":0.8671896889885122},{\"id\":\"b1\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true}],\"lines\":[],\"scoring\":\"ATTEMPTS\",\"target\":{\"x\":0.0,\"y\":0.5},\"orientationMask\":0,\"attribution\":\"CUEHALL.EXAMPLE original routine\"}"));
            // zone carries x, y and r. oriented() mirrors only x and y through place() and leaves
            // the radius r as written; criterion STOP is not interpreted in this class.
            list.add(new JSONObject("{\"id\":\"stun-blue\",\"title\":\"STUN BLUE\",\"kind\":\"POTTING\",\"description\":\"Pot the blue and stop the white within one ball diameter of its contact position. YES requires both the pot and the stop.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.8155230596175478,\"y\":0.5},{\"id\":\"b1\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true}],\"lines\":[],\"scoring\":\"ATTEMPTS\",\"criterion\":\"STOP\",\"zone\":{\"x\":0.5295275590551181,\"y\":0.5,\"r\":0.02952755905511811},\"target\":{\"x\":0.0,\"y\":0.5},\"orientationMask\":3,\"attribution\":\"CUEHALL.EXAMPLE original routine\"}"));
            // The blue's id is colour-5 rather than b1. With no variants, shot() ignores ids and
            // falls back to the first non-cue ball, so the id does not change which ball is
            // chosen.
            list.add(new JSONObject("{\"id\":\"follow-blue\",\"title\":\"BLUE FOLLOW-IN\",\"kind\":\"LEARNING\",\"description\":\"Play the straight blue into the middle pocket with top spin. Success requires blue and white to enter that same pocket. This deliberate in-off is the exercise.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.79,\"y\":0.5},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-learning/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"FOLLOW\",\"target\":{\"x\":0.0,\"y\":0.5}}"));
            // Because cuePath is present, shot() returns null immediately, while oriented()
            // mirrors each cuePath point like any other x/y object. The path starts and ends at
            // the cue ball's position on x 0.5, and the sixteen reds stand in two columns at x
            // 0.418 and 0.582 on either side of it.
            list.add(new JSONObject("{\"id\":\"straight-delivery\",\"title\":\"CENTRE-LINE RETURN\",\"kind\":\"LEARNING\",\"description\":\"Use centre-ball striking to send white up and back along the spots. Success means white returns through all eight red gates without touching a red.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.5,\"y\":0.206500420286},{\"id\":\"r1\",\"value\":1,\"x\":0.418447694038,\"y\":0.206500420286},{\"id\":\"r2\",\"value\":1,\"x\":0.581552305962,\"y\":0.206500420286},{\"id\":\"r3\",\"value\":1,\"x\":0.418447694038,\"y\":0.297001961334},{\"id\":\"r4\",\"value\":1,\"x\":0.581552305962,\"y\":0.297001961334},{\"id\":\"r5\",\"value\":1,\"x\":0.418447694038,\"y\":0.389464836089},{\"id\":\"r6\",\"value\":1,\"x\":0.581552305962,\"y\":0.389464836089},{\"id\":\"r7\",\"value\":1,\"x\":0.418447694038,\"y\":0.479125805548},{\"id\":\"r8\",\"value\":1,\"x\":0.581552305962,\"y\":0.479125805548},{\"id\":\"r9\",\"value\":1,\"x\":0.418447694038,\"y\":0.574390585598},{\"id\":\"r10\",\"value\":1,\"x\":0.581552305962,\"y\":0.574390585598},{\"id\":\"r11\",\"value\":1,\"x\":0.418447694038,\"y\":0.664051555057},{\"id\":\"r12\",\"value\":1,\"x\":0.581552305962,\"y\":0.664051555057},{\"id\":\"r13\",\"value\":1,\"x\":0.418447694038,\"y\":0.762118240403},{\"id\":\"r14\",\"value\":1,\"x\":0.581552305962,\"y\":0.762118240403},{\"id\":\"r15\",\"value\":1,\"x\":0.418447694038,\"y\":0.854581115158},{\"id\":\"r16\",\"value\":1,\"x\":0.581552305962,\"y\":0.854581115158}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-learning/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"GATE\",\"cuePath\":[{\"x\":0.5,\"y\":0.206500420286},{\"x\":0.5,\"y\":0.992644998599},{\"x\":0.5,\"y\":0.206500420286}],\"diagram\":\"CENTRE_LINE_RETURN\"}"));
            // Every object ball is fixedSpot, so ballPoint() returns each of them unmirrored and
            // only the cue ball's position goes through mirror().
            list.add(new JSONObject("{\"id\":\"five-pink\",\"title\":\"FIVE REDS · PINK\",\"kind\":\"CONTROL\",\"description\":\"Start white anywhere. Alternate the five spotted reds with pink. Respot the colour after each pot. A miss ends the visit; reset the layout.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r2\",\"value\":1,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r3\",\"value\":1,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r4\",\"value\":1,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-control/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":5,\"colour\":6,\"clearance\":false,\"cuePlacement\":\"ANYWHERE\"}"));
            // The layout matches the pink entry except that the blue takes the centre position at
            // y 0.5, and the red that sat there moves to y 0.75.
            list.add(new JSONObject("{\"id\":\"five-blue\",\"title\":\"FIVE REDS · BLUE\",\"kind\":\"CONTROL\",\"description\":\"Start white anywhere. Alternate the five spotted reds with blue. Respot the colour after each pot. A miss ends the visit; reset the layout.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r2\",\"value\":1,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r3\",\"value\":1,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r4\",\"value\":1,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-control/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":5,\"colour\":5,\"clearance\":false,\"cuePlacement\":\"ANYWHERE\"}"));
            list.add(coloursClearance());
            // Fifteen value-1 reds, b1 to b15, stand in a column on x 0.5, and the six colours
            // with values 2 to 7 are fixedSpot. reds 15 with clearance true fits the stated
            // maximum: 15 × (1 + 7) + (2 + 3 + 4 + 5 + 6 + 7) = 120 + 27 = 147.
            list.add(new JSONObject("{\"id\":\"line-up\",\"title\":\"STANDARD LINE-UP\",\"kind\":\"BREAK BUILDING\",\"description\":\"Alternate reds and colours, then clear yellow to black. Place white only for the first shot. A miss resets the drill. Maximum 147.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.281214848143982,\"y\":0.6724572709442421},{\"id\":\"b1\",\"value\":1,\"x\":0.5,\"y\":0.2801905295601009},{\"id\":\"b2\",\"value\":1,\"x\":0.5,\"y\":0.31101148781171195},{\"id\":\"b3\",\"value\":1,\"x\":0.5,\"y\":0.3418324460633231},{\"id\":\"b4\",\"value\":1,\"x\":0.5,\"y\":0.37265340431493416},{\"id\":\"b5\",\"value\":1,\"x\":0.5,\"y\":0.40347436256654523},{\"id\":\"b6\",\"value\":1,\"x\":0.5,\"y\":0.43429532081815636},{\"id\":\"b7\",\"value\":1,\"x\":0.5,\"y\":0.46511627906976744},{\"id\":\"b8\",\"value\":1,\"x\":0.5,\"y\":0.5323620061641916},{\"id\":\"b9\",\"value\":1,\"x\":0.5,\"y\":0.5631829644158027},{\"id\":\"b10\",\"value\":1,\"x\":0.5,\"y\":0.5940039226674139},{\"id\":\"b11\",\"value\":1,\"x\":0.5,\"y\":0.6248248809190249},{\"id\":\"b12\",\"value\":1,\"x\":0.5,\"y\":0.655645839170636},{\"id\":\"b13\",\"value\":1,\"x\":0.5,\"y\":0.6864667974222471},{\"id\":\"b14\",\"value\":1,\"x\":0.5,\"y\":0.7929391986550854},{\"id\":\"b15\",\"value\":1,\"x\":0.5,\"y\":0.8461753992715046},{\"id\":\"b16\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b17\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b18\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b19\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b20\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b21\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://www.cuestars.co.uk/line-ups-100-challenge/\",\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"orientationMask\":0}"));
            // Nine reds form the bar at y 0.7985, spaced about 0.084 apart in x. Six more form the
            // stem along x 0.5, from y 0.546 to 0.714.
            list.add(new JSONObject("{\"id\":\"t-line-up\",\"title\":\"T LINE-UP\",\"kind\":\"BREAK BUILDING\",\"description\":\"Fifteen reds in a T, with the colours spotted. Build a single visit, then clear the colours. Choose white position only at the start. Maximum 147.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.281214848143982,\"y\":0.6724572709442421},{\"id\":\"b1\",\"value\":1,\"x\":0.1687289088863892,\"y\":0.7985430092462875},{\"id\":\"b2\",\"value\":1,\"x\":0.2530933633295838,\"y\":0.7985430092462875},{\"id\":\"b3\",\"value\":1,\"x\":0.3374578177727784,\"y\":0.7985430092462875},{\"id\":\"b4\",\"value\":1,\"x\":0.421822272215973,\"y\":0.7985430092462875},{\"id\":\"b5\",\"value\":1,\"x\":0.5,\"y\":0.7985430092462875},{\"id\":\"b6\",\"value\":1,\"x\":0.578177727784027,\"y\":0.7985430092462875},{\"id\":\"b7\",\"value\":1,\"x\":0.6625421822272216,\"y\":0.7985430092462875},{\"id\":\"b8\",\"value\":1,\"x\":0.7469066366704162,\"y\":0.7985430092462875},{\"id\":\"b9\",\"value\":1,\"x\":0.8312710911136107,\"y\":0.7985430092462875},{\"id\":\"b10\",\"value\":1,\"x\":0.5,\"y\":0.5463715326421967},{\"id\":\"b11\",\"value\":1,\"x\":0.5,\"y\":0.5799943961894088},{\"id\":\"b12\",\"value\":1,\"x\":0.5,\"y\":0.613617259736621},{\"id\":\"b13\",\"value\":1,\"x\":0.5,\"y\":0.647240123283833},{\"id\":\"b14\",\"value\":1,\"x\":0.5,\"y\":0.6808629868310451},{\"id\":\"b15\",\"value\":1,\"x\":0.5,\"y\":0.7144858503782572},{\"id\":\"b16\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b17\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b18\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b19\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b20\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b21\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://www.cuestars.co.uk/line-ups-100-challenge/\",\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"orientationMask\":0}"));
            // From the apex red at x 0.5, y 0.801, each following pair steps outwards by about
            // 0.048 in x and down the table by 0.0185 in y, tracing the V.
            list.add(new JSONObject("{\"id\":\"v-line-up\",\"title\":\"V LINE-UP\",\"kind\":\"BREAK BUILDING\",\"description\":\"Work around a V of reds between pink and black. Alternate colours, then clear yellow to black. Reset after a miss. Maximum 147.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.281214848143982,\"y\":0.6724572709442421},{\"id\":\"b1\",\"value\":1,\"x\":0.5,\"y\":0.8013449145418885},{\"id\":\"b2\",\"value\":1,\"x\":0.45219347581552305,\"y\":0.8198374894928552},{\"id\":\"b3\",\"value\":1,\"x\":0.547806524184477,\"y\":0.8198374894928552},{\"id\":\"b4\",\"value\":1,\"x\":0.4043869516310461,\"y\":0.8383300644438219},{\"id\":\"b5\",\"value\":1,\"x\":0.5956130483689539,\"y\":0.8383300644438219},{\"id\":\"b6\",\"value\":1,\"x\":0.3565804274465692,\"y\":0.8568226393947884},{\"id\":\"b7\",\"value\":1,\"x\":0.6434195725534309,\"y\":0.8568226393947884},{\"id\":\"b8\",\"value\":1,\"x\":0.30877390326209225,\"y\":0.8753152143457551},{\"id\":\"b9\",\"value\":1,\"x\":0.6912260967379078,\"y\":0.8753152143457551},{\"id\":\"b10\",\"value\":1,\"x\":0.2609673790776153,\"y\":0.8938077892967218},{\"id\":\"b11\",\"value\":1,\"x\":0.7390326209223848,\"y\":0.8938077892967218},{\"id\":\"b12\",\"value\":1,\"x\":0.21316085489313835,\"y\":0.9123003642476885},{\"id\":\"b13\",\"value\":1,\"x\":0.7868391451068616,\"y\":0.9123003642476885},{\"id\":\"b14\",\"value\":1,\"x\":0.16535433070866143,\"y\":0.9307929391986551},{\"id\":\"b15\",\"value\":1,\"x\":0.8346456692913385,\"y\":0.9307929391986551},{\"id\":\"b16\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b17\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b18\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b19\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b20\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b21\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://www.cuestars.co.uk/line-ups-100-challenge/\",\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"orientationMask\":0}"));
            // The five-rows layout is built by its own factory method, which declares
            // JSONException like the others.
            list.add(fiveThrees());
            // Nine reds lie on the x 0.5 axis and six more on the y 0.658 axis, with b6 sitting at
            // the point where the two axes cross.
            list.add(new JSONObject("{\"id\":\"cross-line-up\",\"title\":\"CROSS LINE-UP\",\"kind\":\"BREAK BUILDING\",\"description\":\"Work both axes of the cross, alternating reds and colours. Keep the white in position for the next red. Finish with the colours. Maximum 147.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.281214848143982,\"y\":0.6724572709442421},{\"id\":\"b1\",\"value\":1,\"x\":0.5,\"y\":0.322219108994116},{\"id\":\"b2\",\"value\":1,\"x\":0.5,\"y\":0.3782572149061362},{\"id\":\"b3\",\"value\":1,\"x\":0.5,\"y\":0.43429532081815636},{\"id\":\"b4\",\"value\":1,\"x\":0.5,\"y\":0.5463715326421967},{\"id\":\"b5\",\"value\":1,\"x\":0.5,\"y\":0.6024096385542169},{\"id\":\"b6\",\"value\":1,\"x\":0.5,\"y\":0.658447744466237},{\"id\":\"b7\",\"value\":1,\"x\":0.5,\"y\":0.7144858503782572},{\"id\":\"b8\",\"value\":1,\"x\":0.5,\"y\":0.7985430092462875},{\"id\":\"b9\",\"value\":1,\"x\":0.5,\"y\":0.8545811151583077},{\"id\":\"b10\",\"value\":1,\"x\":0.1968503937007874,\"y\":0.658447744466237},{\"id\":\"b11\",\"value\":1,\"x\":0.2980877390326209,\"y\":0.658447744466237},{\"id\":\"b12\",\"value\":1,\"x\":0.39932508436445446,\"y\":0.658447744466237},{\"id\":\"b13\",\"value\":1,\"x\":0.6006749156355455,\"y\":0.658447744466237},{\"id\":\"b14\",\"value\":1,\"x\":0.7019122609673791,\"y\":0.658447744466237},{\"id\":\"b15\",\"value\":1,\"x\":0.8031496062992126,\"y\":0.658447744466237},{\"id\":\"b16\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b17\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b18\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b19\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b20\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b21\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://www.cuestars.co.uk/line-ups-100-challenge/\",\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"orientationMask\":0}"));
            // demonstration SETUP_ONLY makes shot() return null, so no guided shot is built for
            // this layout; goal is not read in this class.
            list.add(new JSONObject("{\"id\":\"academy-safety-thin\",\"title\":\"THIN CONTACT\",\"kind\":\"SAFETY\",\"description\":\"Clip the red thinly. Keep red in baulk while sending white towards the black end. Success requires both positional goals.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.81,\"y\":0.75},{\"id\":\"r1\",\"value\":1,\"x\":0.77,\"y\":0.065},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-safety/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"SAFETY\",\"goal\":\"RED_BAULK_CUE_TOP\",\"demonstration\":\"SETUP_ONLY\"}"));
            // Same structure as the previous safety entry, with the opposite goal code and the cue
            // ball starting near y 0.19.
            list.add(new JSONObject("{\"id\":\"academy-safety-double\",\"title\":\"TWO-CUSHION RED\",\"kind\":\"SAFETY\",\"description\":\"Send red across both side cushions towards the black spot. Return white to baulk. Success requires both positional goals.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.41,\"y\":0.189688988512},{\"id\":\"r1\",\"value\":1,\"x\":0.88,\"y\":0.73},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-safety/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"SAFETY\",\"goal\":\"RED_TOP_CUE_BAULK\",\"demonstration\":\"SETUP_ONLY\"}"));
            // Reuses the goal code of the first safety entry, from a different start position for
            // the cue ball and the red.
            list.add(new JSONObject("{\"id\":\"academy-safety-return\",\"title\":\"RED BACK TO BAULK\",\"kind\":\"SAFETY\",\"description\":\"Use the side cushion to send red into baulk while white travels towards the black end. Success requires both positional goals.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.17,\"y\":0.86},{\"id\":\"r1\",\"value\":1,\"x\":0.34,\"y\":0.38},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-safety/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"SAFETY\",\"goal\":\"RED_BAULK_CUE_TOP\",\"demonstration\":\"SETUP_ONLY\"}"));
            // kind here is spelled BREAK-BUILDING with a hyphen, while the line-up entries use
            // BREAK BUILDING with a space. Anything that compares kinds as strings will see these
            // as two different values.
            list.add(new JSONObject("{\"id\":\"academy-shovel\",\"title\":\"SHOVEL BREAK\",\"kind\":\"BREAK-BUILDING\",\"description\":\"Place white anywhere to start. Build your highest break from this red pattern, alternating reds and colours; finish with the colours in order. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.75572519084,\"y\":0.559278350515},{\"id\":\"r2\",\"value\":1,\"x\":0.75572519084,\"y\":0.610824742268},{\"id\":\"r3\",\"value\":1,\"x\":0.75572519084,\"y\":0.690721649485},{\"id\":\"r4\",\"value\":1,\"x\":0.75572519084,\"y\":0.75},{\"id\":\"r5\",\"value\":1,\"x\":0.278625954198,\"y\":0.559278350515},{\"id\":\"r6\",\"value\":1,\"x\":0.278625954198,\"y\":0.610824742268},{\"id\":\"r7\",\"value\":1,\"x\":0.278625954198,\"y\":0.701030927835},{\"id\":\"r8\",\"value\":1,\"x\":0.278625954198,\"y\":0.75},{\"id\":\"r9\",\"value\":1,\"x\":0.637404580153,\"y\":0.75},{\"id\":\"r10\",\"value\":1,\"x\":0.381679389313,\"y\":0.75},{\"id\":\"r11\",\"value\":1,\"x\":0.5,\"y\":0.787463121982},{\"id\":\"r12\",\"value\":1,\"x\":0.5,\"y\":0.8186823903},{\"id\":\"r13\",\"value\":1,\"x\":0.5,\"y\":0.848340695202},{\"id\":\"r14\",\"value\":1,\"x\":0.5,\"y\":0.877999000104},{\"id\":\"r15\",\"value\":1,\"x\":0.5,\"y\":0.959652563743},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-break-building/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\"}"));
            // Four reds lie on the y 0.2065 row shared by the colours 2, 3 and 4, nine on the x
            // 0.5 centre line, and two more beside r13 at y 0.960.
            list.add(new JSONObject("{\"id\":\"academy-ireland\",\"title\":\"IRELAND BREAK\",\"kind\":\"BREAK-BUILDING\",\"description\":\"Place white anywhere to start. Build your highest break from this red pattern, alternating reds and colours; finish with the colours in order. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.856060606061,\"y\":0.206500420286},{\"id\":\"r2\",\"value\":1,\"x\":0.621212121212,\"y\":0.206500420286},{\"id\":\"r3\",\"value\":1,\"x\":0.382575757576,\"y\":0.206500420286},{\"id\":\"r4\",\"value\":1,\"x\":0.174242424242,\"y\":0.206500420286},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.372479492952},{\"id\":\"r6\",\"value\":1,\"x\":0.5,\"y\":0.437251813992},{\"id\":\"r7\",\"value\":1,\"x\":0.5,\"y\":0.561170212766},{\"id\":\"r8\",\"value\":1,\"x\":0.5,\"y\":0.625},{\"id\":\"r9\",\"value\":1,\"x\":0.5,\"y\":0.688829787234},{\"id\":\"r10\",\"value\":1,\"x\":0.5,\"y\":0.784876382607},{\"id\":\"r11\",\"value\":1,\"x\":0.5,\"y\":0.825818223058},{\"id\":\"r12\",\"value\":1,\"x\":0.5,\"y\":0.868276427971},{\"id\":\"r13\",\"value\":1,\"x\":0.5,\"y\":0.959652563743},{\"id\":\"r14\",\"value\":1,\"x\":0.768939393939,\"y\":0.959652563743},{\"id\":\"r15\",\"value\":1,\"x\":0.223484848485,\"y\":0.959652563743},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-break-building/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\"}"));
            // Six reds, r7 to r12, share the pink's row at y 0.75, leaving the pink's own position
            // at x 0.5 free.
            list.add(new JSONObject("{\"id\":\"academy-thailand\",\"title\":\"THAILAND BREAK\",\"kind\":\"BREAK-BUILDING\",\"description\":\"Place white anywhere to start. Build your highest break from this red pattern, alternating reds and colours; finish with the colours in order. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.62213740458,\"y\":0.206500420286},{\"id\":\"r2\",\"value\":1,\"x\":0.381679389313,\"y\":0.206500420286},{\"id\":\"r3\",\"value\":1,\"x\":0.5,\"y\":0.334020927334},{\"id\":\"r4\",\"value\":1,\"x\":0.5,\"y\":0.592857142857},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.640476190476},{\"id\":\"r6\",\"value\":1,\"x\":0.5,\"y\":0.685714285714},{\"id\":\"r7\",\"value\":1,\"x\":0.797709923664,\"y\":0.75},{\"id\":\"r8\",\"value\":1,\"x\":0.709923664122,\"y\":0.75},{\"id\":\"r9\",\"value\":1,\"x\":0.606870229008,\"y\":0.75},{\"id\":\"r10\",\"value\":1,\"x\":0.412213740458,\"y\":0.75},{\"id\":\"r11\",\"value\":1,\"x\":0.309160305344,\"y\":0.75},{\"id\":\"r12\",\"value\":1,\"x\":0.202290076336,\"y\":0.75},{\"id\":\"r13\",\"value\":1,\"x\":0.5,\"y\":0.788957661423},{\"id\":\"r14\",\"value\":1,\"x\":0.5,\"y\":0.829609134211},{\"id\":\"r15\",\"value\":1,\"x\":0.5,\"y\":0.870260607},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-break-building/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\"}"));
            list.add(selbyBreak());
            // packRows 4 matches the first ten reds: r1 to r10 form rows of 1, 2, 3 and 4 starting
            // at y 0.767, just beyond the pink at y 0.75. The other five reds are loose.
            list.add(new JSONObject("{\"id\":\"academy-hendry\",\"title\":\"HENDRY BREAK\",\"kind\":\"PRO-BREAKS\",\"description\":\"Start white anywhere. Develop the small red pack and keep the break going with the loose reds. Alternate reds and colours, then clear the colours. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.5,\"y\":0.766951527038},{\"id\":\"r2\",\"value\":1,\"x\":0.485095613048,\"y\":0.779812089213},{\"id\":\"r3\",\"value\":1,\"x\":0.514904386952,\"y\":0.779812089213},{\"id\":\"r4\",\"value\":1,\"x\":0.470191226097,\"y\":0.792672651387},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.792672651387},{\"id\":\"r6\",\"value\":1,\"x\":0.529808773903,\"y\":0.792672651387},{\"id\":\"r7\",\"value\":1,\"x\":0.455286839145,\"y\":0.805533213562},{\"id\":\"r8\",\"value\":1,\"x\":0.485095613048,\"y\":0.805533213562},{\"id\":\"r9\",\"value\":1,\"x\":0.514904386952,\"y\":0.805533213562},{\"id\":\"r10\",\"value\":1,\"x\":0.544713160855,\"y\":0.805533213562},{\"id\":\"r11\",\"value\":1,\"x\":0.5,\"y\":0.646666666667},{\"id\":\"r12\",\"value\":1,\"x\":0.799242424242,\"y\":0.82756787436},{\"id\":\"r13\",\"value\":1,\"x\":0.193181818182,\"y\":0.82756787436},{\"id\":\"r14\",\"value\":1,\"x\":0.5,\"y\":0.875197270896},{\"id\":\"r15\",\"value\":1,\"x\":0.5,\"y\":0.957775938801},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-pro-breaks/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\",\"packRows\":4}"));
            // Last entry; the list then holds twenty-nine exercises, in the order added.
            list.add(ronnieBreak());
            return list;
        } catch (JSONException exception) {
            // Re-thrown unchecked so that callers of builtins() need not handle JSONException.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The three variants share the black and the target and differ only in cue y (0.846, 0.880 and
     * 0.933), so successive attempts cycle through three cut angles into the same corner at x 0.0,
     * y 1.0.
     */
    static JSONObject angledBlacks() throws JSONException {
        return new JSONObject("{\"id\":\"black-spot\",\"title\":\"ANGLED BLACKS\",\"kind\":\"LEARNING\",\"description\":\"Pot black into the far left corner from each of the three white positions. Reset black on its spot and change the cut after each attempt.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.74,\"y\":0.846175399272},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-learning/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":2,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"ATTEMPTS\",\"criterion\":\"POT\",\"target\":{\"x\":0.0,\"y\":1.0},\"shotVariants\":[{\"cue\":{\"x\":0.74,\"y\":0.846175399272},\"ballId\":\"colour-7\",\"target\":{\"x\":0.0,\"y\":1.0}},{\"cue\":{\"x\":0.74,\"y\":0.879798262819},\"ballId\":\"colour-7\",\"target\":{\"x\":0.0,\"y\":1.0}},{\"cue\":{\"x\":0.74,\"y\":0.933034463435},\"ballId\":\"colour-7\",\"target\":{\"x\":0.0,\"y\":1.0}}]}");
    }

    /**
     * Of the three five-red control entries this is the only one with proOnly false. The reds
     * occupy the three baulk-line positions and the y 0.5 and y 0.75 centre positions, with the
     * value-7 ball at y 0.909.
     */
    static JSONObject fiveRedsBlack() throws JSONException {
        return new JSONObject("{\"id\":\"five-black\",\"title\":\"FIVE REDS · BLACK\",\"kind\":\"CONTROL\",\"description\":\"Start white anywhere. Alternate the five spotted reds with black. Respot the colour after each pot. A miss ends the visit; reset the layout.\",\"version\":3,\"proOnly\":false,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r2\",\"value\":1,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r3\",\"value\":1,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"r4\",\"value\":1,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-control/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":5,\"colour\":7,\"clearance\":false,\"cuePlacement\":\"ANYWHERE\"}");
    }

    /**
     * reds 0 with clearance true leaves only the colours 2 to 7, whose values sum to 27, the
     * maximum given in the description. The cue ball starts at x 0.821, y 0.154.
     */
    static JSONObject coloursClearance() throws JSONException {
        return new JSONObject("{\"id\":\"colours-clearance\",\"title\":\"COLOURS CLEARANCE\",\"kind\":\"BREAK BUILDING\",\"description\":\"Clear yellow through black in order. Choose white position only for the first shot. A miss resets the colours; maximum 27.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.8211473565804275,\"y\":0.15410479125805548},{\"id\":\"b1\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b2\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b3\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b4\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b5\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b6\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://wpbsa.com/rules/\",\"scoring\":\"BREAK\",\"reds\":0,\"colour\":0,\"clearance\":true,\"orientationMask\":0}");
    }

    /**
     * Five rows at y 0.378, 0.462, 0.574, 0.658 and 0.827 each hold three reds, at x 0.371, 0.5
     * and 0.629, before the six fixed colours.
     */
    static JSONObject fiveThrees() throws JSONException {
        return new JSONObject("{\"id\":\"five-threes\",\"title\":\"FIVE THREES\",\"kind\":\"BREAK BUILDING\",\"description\":\"Five rows of three reds test position changes across the table. Alternate reds and colours, then clear the colours. Maximum 147.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.281214848143982,\"y\":0.6724572709442421},{\"id\":\"b1\",\"value\":1,\"x\":0.3712035995500562,\"y\":0.3782572149061362},{\"id\":\"b2\",\"value\":1,\"x\":0.5,\"y\":0.3782572149061362},{\"id\":\"b3\",\"value\":1,\"x\":0.6287964004499438,\"y\":0.3782572149061362},{\"id\":\"b4\",\"value\":1,\"x\":0.3712035995500562,\"y\":0.46231437377416645},{\"id\":\"b5\",\"value\":1,\"x\":0.5,\"y\":0.46231437377416645},{\"id\":\"b6\",\"value\":1,\"x\":0.6287964004499438,\"y\":0.46231437377416645},{\"id\":\"b7\",\"value\":1,\"x\":0.3712035995500562,\"y\":0.5743905855982068},{\"id\":\"b8\",\"value\":1,\"x\":0.5,\"y\":0.5743905855982068},{\"id\":\"b9\",\"value\":1,\"x\":0.6287964004499438,\"y\":0.5743905855982068},{\"id\":\"b10\",\"value\":1,\"x\":0.3712035995500562,\"y\":0.658447744466237},{\"id\":\"b11\",\"value\":1,\"x\":0.5,\"y\":0.658447744466237},{\"id\":\"b12\",\"value\":1,\"x\":0.6287964004499438,\"y\":0.658447744466237},{\"id\":\"b13\",\"value\":1,\"x\":0.3712035995500562,\"y\":0.8265620622022976},{\"id\":\"b14\",\"value\":1,\"x\":0.5,\"y\":0.8265620622022976},{\"id\":\"b15\",\"value\":1,\"x\":0.6287964004499438,\"y\":0.8265620622022976},{\"id\":\"b16\",\"value\":2,\"x\":0.6642294713160855,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b17\",\"value\":3,\"x\":0.3357705286839145,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b18\",\"value\":4,\"x\":0.5,\"y\":0.20650042028579435,\"fixedSpot\":true},{\"id\":\"b19\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"b20\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"b21\",\"value\":7,\"x\":0.5,\"y\":0.9092182684225273,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://www.cuestars.co.uk/line-ups-100-challenge/\",\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"orientationMask\":0}");
    }

    /**
     * packRows 3: reds r1 to r6 form rows of 1, 2 and 3 from y 0.767. The other nine reds are
     * spread on both sides of the centre line, with r15 alone at y 0.958.
     */
    static JSONObject selbyBreak() throws JSONException {
        return new JSONObject("{\"id\":\"academy-selby\",\"title\":\"SELBY BREAK\",\"kind\":\"PRO-BREAKS\",\"description\":\"Start white anywhere. Develop the small red pack and keep the break going with the loose reds. Alternate reds and colours, then clear the colours. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.5,\"y\":0.766951527038},{\"id\":\"r2\",\"value\":1,\"x\":0.485095613048,\"y\":0.779812089213},{\"id\":\"r3\",\"value\":1,\"x\":0.514904386952,\"y\":0.779812089213},{\"id\":\"r4\",\"value\":1,\"x\":0.470191226097,\"y\":0.792672651387},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.792672651387},{\"id\":\"r6\",\"value\":1,\"x\":0.529808773903,\"y\":0.792672651387},{\"id\":\"r7\",\"value\":1,\"x\":0.590909090909,\"y\":0.66},{\"id\":\"r8\",\"value\":1,\"x\":0.412878787879,\"y\":0.66},{\"id\":\"r9\",\"value\":1,\"x\":0.708333333333,\"y\":0.777216798021},{\"id\":\"r10\",\"value\":1,\"x\":0.32196969697,\"y\":0.766330078813},{\"id\":\"r11\",\"value\":1,\"x\":0.799242424242,\"y\":0.830289554162},{\"id\":\"r12\",\"value\":1,\"x\":0.234848484848,\"y\":0.830289554162},{\"id\":\"r13\",\"value\":1,\"x\":0.606060606061,\"y\":0.861588871886},{\"id\":\"r14\",\"value\":1,\"x\":0.397727272727,\"y\":0.861588871886},{\"id\":\"r15\",\"value\":1,\"x\":0.5,\"y\":0.957775938801},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-pro-breaks/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":1,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\",\"packRows\":3}");
    }

    /**
     * Uses the same ten-red, four-row pack as the four-row entry in builtins(). The loose reds
     * come as pairs at x 0.795 and 0.235, on rows y 0.75 and 0.845, plus r15 at y 0.958.
     */
    static JSONObject ronnieBreak() throws JSONException {
        return new JSONObject("{\"id\":\"academy-ronnie\",\"title\":\"RONNIE BREAK\",\"kind\":\"PRO-BREAKS\",\"description\":\"Start white anywhere. Develop the small red pack and keep the break going with the loose reds. Alternate reds and colours, then clear the colours. A miss ends the visit.\",\"version\":3,\"proOnly\":true,\"balls\":[{\"id\":\"b0\",\"value\":0,\"x\":0.224971878515,\"y\":0.364247688428},{\"id\":\"r1\",\"value\":1,\"x\":0.5,\"y\":0.766951527038},{\"id\":\"r2\",\"value\":1,\"x\":0.485095613048,\"y\":0.779812089213},{\"id\":\"r3\",\"value\":1,\"x\":0.514904386952,\"y\":0.779812089213},{\"id\":\"r4\",\"value\":1,\"x\":0.470191226097,\"y\":0.792672651387},{\"id\":\"r5\",\"value\":1,\"x\":0.5,\"y\":0.792672651387},{\"id\":\"r6\",\"value\":1,\"x\":0.529808773903,\"y\":0.792672651387},{\"id\":\"r7\",\"value\":1,\"x\":0.455286839145,\"y\":0.805533213562},{\"id\":\"r8\",\"value\":1,\"x\":0.485095613048,\"y\":0.805533213562},{\"id\":\"r9\",\"value\":1,\"x\":0.514904386952,\"y\":0.805533213562},{\"id\":\"r10\",\"value\":1,\"x\":0.544713160855,\"y\":0.805533213562},{\"id\":\"r11\",\"value\":1,\"x\":0.795454545455,\"y\":0.75},{\"id\":\"r12\",\"value\":1,\"x\":0.234848484848,\"y\":0.75},{\"id\":\"r13\",\"value\":1,\"x\":0.795454545455,\"y\":0.845258793073},{\"id\":\"r14\",\"value\":1,\"x\":0.234848484848,\"y\":0.845258793073},{\"id\":\"r15\",\"value\":1,\"x\":0.5,\"y\":0.957775938801},{\"id\":\"colour-2\",\"value\":2,\"x\":0.664229471316,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-3\",\"value\":3,\"x\":0.335770528684,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-4\",\"value\":4,\"x\":0.5,\"y\":0.206500420286,\"fixedSpot\":true},{\"id\":\"colour-5\",\"value\":5,\"x\":0.5,\"y\":0.5,\"fixedSpot\":true},{\"id\":\"colour-6\",\"value\":6,\"x\":0.5,\"y\":0.75,\"fixedSpot\":true},{\"id\":\"colour-7\",\"value\":7,\"x\":0.5,\"y\":0.909218268423,\"fixedSpot\":true}],\"lines\":[],\"source\":\"https://147academy.com/practice-routines-pro-breaks/\",\"attribution\":\"147 Academy / R. T. Marsh\",\"sourceRoutine\":3,\"sourceVerified\":\"2026-10-27\",\"coordinateBasis\":\"Regulation spots; other positions adapted from the public schematic.\",\"orientationMask\":0,\"scoring\":\"BREAK\",\"reds\":15,\"colour\":0,\"clearance\":true,\"cuePlacement\":\"ANYWHERE\",\"packRows\":4}");
    }

    /**
     * Starts an exercise with the shared keys and empty balls and lines arrays, chaining put calls
     * because JSONObject.put returns the same object. It writes version 1, whereas every literal
     * in builtins() carries version 3.
     */
    static JSONObject base(String id, String title, String kind, boolean proOnly, String description) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("kind", kind).put("proOnly", proOnly).put("version", 1)
                .put("description", description).put("balls", new JSONArray()).put("lines", new JSONArray());
    }

    /**
     * Converts absolute coordinates to the fractions stored in exercises: x 889, y 1784.5 becomes
     * 0.5, 0.5. There is no range check, so inputs outside 0..1778 or 0..3569 give fractions
     * outside 0..1, which shot() later rejects.
     */
    static JSONObject ball(String id, int value, double x, double y) throws JSONException {
        return new JSONObject().put("id", id).put("value", value).put("x", x / 1778.0).put("y", y / 3569.0);
    }

    /**
     * Replaces any existing balls array with a new one holding the arguments in order. The objects
     * are stored as given, so later changes to them show up in the shot; with no arguments the
     * array is empty.
     */
    private static void balls(JSONObject shot, JSONObject... balls) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject ball : balls) array.put(ball);
        shot.put("balls", array);
    }

    /**
     * Overwrites target using the same 1778 and 3569 divisors as ball(), so x 0, y 3569 becomes
     * the corner 0.0, 1.0.
     */
    private static void target(JSONObject shot, double x, double y) throws JSONException {
        shot.put("target", new JSONObject().put("x", x / 1778.0).put("y", y / 3569.0));
    }

    /**
     * Makes a deep copy by serialising and reparsing, so nested balls, lines and variants share
     * nothing with the source; oriented() relies on this to change its copy freely. A null source
     * fails on toString(), and a JSONException is rethrown as IllegalArgumentException.
     */
    static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Masks the argument to its two low bits, so every int maps to one of the four labels without
     * an index exception. For example, 5 & 3 = 1 gives BAULK · LEFT and -1 & 3 = 3 gives TOP ·
     * LEFT.
     */
    static String sideName(int side) {
        return new String[]{"BAULK · RIGHT", "BAULK · LEFT", "TOP · RIGHT", "TOP · LEFT"}[side & 3];
    }

    /**
     * Reads x and y with optDouble, which yields NaN for a missing or non-numeric key, and passes
     * them to PracticeGeometry.normalized. shot() checks the resulting coordinates and rejects any
     * that are not finite.
     */
    static PracticeGeometry.Point point(JSONObject object) {
        return PracticeGeometry.normalized(object.optDouble("x"), object.optDouble("y"));
    }

    /**
     * Decides which sides an exercise may be mirrored to, returning a value in 0..3; the first
     * matching rule below wins, and a null exercise gives 0.
     */
    static int orientationMask(JSONObject exercise) {
        if (exercise == null) return 0;
        // An explicit key always wins and is masked to 0..3, so 7 gives 3 and -2 gives 2. A value
        // that optInt cannot read as a number falls back to 0.
        if (exercise.has("orientationMask")) return exercise.optInt("orientationMask", 0) & 3;
        // Without the key, a custom exercise, marked by the custom flag or by kind CUSTOM, may use
        // every side.
        if (exercise.optBoolean("custom") || "CUSTOM".equals(exercise.optString("kind"))) return 3;
        // Without the key, an exercise that PracticeScoring treats as a break is never mirrored.
        if (PracticeScoring.isBreak(exercise)) return 0;
        JSONArray array = exercise.optJSONArray("balls");
        // Any ball with value 2, 3, 4, 6 or 7 pins the layout, so a pink with value 6 makes the
        // result 0. A layout of only the cue ball, reds and blue falls through to 3; null entries
        // and a missing balls array are skipped.
        if (array != null) for (int index = 0; index < array.length(); index++) {
            JSONObject ball = array.optJSONObject(index);
            if (ball != null && ball.optInt("value") >= 2 && ball.optInt("value") != 5) return 0;
        }
        return 3;
    }

    /**
     * Intersects the exercise's mask with the caller's selection: mask 3 with selection 2 gives 2,
     * and mask 0 gives 0 for any selection. Because the exercise mask is at most 3 and never
     * negative, the result always lies in 0..3.
     */
    static int permittedSide(JSONObject exercise, int selectedMask) {
        return orientationMask(exercise) & selectedMask;
    }

    /**
     * Returns where a ball should appear for the side allowed by the exercise and the selection.
     * The ball's stored fractions are read through point(), and the result is in the same scaled
     * units.
     */
    static PracticeGeometry.Point ballPoint(JSONObject exercise, JSONObject ball, int selectedMask) {
        PracticeGeometry.Point location = point(ball);
        // A ball flagged fixedSpot is never moved, whatever the side.
        if (ball.optBoolean("fixedSpot")) return location;
        int value = ball.optInt("value");
        // A colour with value 2 to 7 in a non-custom exercise counts as spotted when it lies
        // within 1.0 unit of PracticeGeometry.spot for its value, even without the flag, so it is
        // not mirrored. Reds, the cue ball, off-spot colours and every ball in a custom exercise
        // are mirrored instead.
        boolean fixed = !exercise.optBoolean("custom") && !"CUSTOM".equals(exercise.optString("kind"))
                && value >= 2 && value <= 7 && location.minus(PracticeGeometry.spot(value)).length() < 1.0;
        return fixed ? location : PracticeGeometry.mirror(location, permittedSide(exercise, selectedMask));
    }

    /**
     * Stores a scaled point back as fractions by dividing by 1778 and 3569. Only x and y are
     * written, so keys such as r, ballId or value on the same object are left untouched.
     */
    private static void place(JSONObject object, PracticeGeometry.Point point) throws JSONException {
        object.put("x", point.x / 1778.0); object.put("y", point.y / 3569.0);
    }

    /**
     * Silently skips null objects and any object lacking either coordinate, so an optional target,
     * zone or variant cue may be missing without error.
     */
    private static void reflect(JSONObject object, int side) throws JSONException {
        if (object == null || !object.has("x") || !object.has("y")) return;
        place(object, PracticeGeometry.mirror(point(object), side));
    }

    /**
     * Mirrors every point of a path array in place; a null path, or null entries within it, are
     * ignored through reflect().
     */
    private static void reflectPath(JSONArray path, int side) throws JSONException {
        if (path == null) return;
        for (int index = 0; index < path.length(); index++) reflect(path.optJSONObject(index), side);
    }

    /**
     * Returns a mirrored deep copy and leaves the exercise passed in unchanged. The side is
     * computed once from the original, for example side 2 for mask 3 with selection 2. Balls go
     * through ballPoint() so that spotted colours stay put. Target, zone, zones, cuePath,
     * objectPath, line ends and each variant's cue and target are all mirrored with that same
     * side, so they stay lined up with the balls. JSON errors surface as IllegalArgumentException.
     */
    static JSONObject oriented(JSONObject exercise, int selectedMask) {
        JSONObject oriented = copy(exercise);
        int side = permittedSide(exercise, selectedMask);
        try {
            JSONArray balls = oriented.optJSONArray("balls");
            if (balls != null) for (int index = 0; index < balls.length(); index++) {
                JSONObject ball = balls.optJSONObject(index);
                // side is passed to ballPoint() as its mask. Since side is already a subset of the
                // exercise's mask, the permittedSide() call inside returns the same value (3 & 2 =
                // 2). The ball read is the copy's, which still holds the original coordinates at
                // this point.
                if (ball != null) place(ball, ballPoint(exercise, ball, side));
            }
            reflect(oriented.optJSONObject("target"), side);
            reflect(oriented.optJSONObject("zone"), side);
            // Each point in either path is mirrored in place; a path that is missing is skipped.
            reflectPath(oriented.optJSONArray("cuePath"), side);
            reflectPath(oriented.optJSONArray("objectPath"), side);
            JSONArray zones = oriented.optJSONArray("zones");
            // Each zone in the optional zones array is treated like the single zone above: x and y
            // are mirrored and any other key is kept.
            if (zones != null) for (int index = 0; index < zones.length(); index++) reflect(zones.optJSONObject(index), side);
            JSONArray lines = oriented.optJSONArray("lines");
            if (lines != null) for (int index = 0; index < lines.length(); index++) {
                JSONObject line = lines.optJSONObject(index);
                if (line == null) continue;
                // Line ends are stored under x1/y1 and x2/y2 rather than x/y, which reflect() does
                // not handle, so each end is normalised, mirrored and written back here using the
                // same divisors as place().
                PracticeGeometry.Point first = PracticeGeometry.mirror(PracticeGeometry.normalized(line.optDouble("x1"), line.optDouble("y1")), side);
                PracticeGeometry.Point second = PracticeGeometry.mirror(PracticeGeometry.normalized(line.optDouble("x2"), line.optDouble("y2")), side);
                line.put("x1", first.x / 1778.0).put("y1", first.y / 3569.0).put("x2", second.x / 1778.0).put("y2", second.y / 3569.0);
            }
            JSONArray variants = oriented.optJSONArray("shotVariants");
            if (variants != null) for (int index = 0; index < variants.length(); index++) {
                JSONObject variant = variants.optJSONObject(index);
                // A variant's ballId is left as it is. The object ball's position comes from the
                // balls array already oriented above, so cue, object ball and target are all moved
                // with the same side.
                if (variant != null) { reflect(variant.optJSONObject("cue"), side); reflect(variant.optJSONObject("target"), side); }
            }
            return oriented;
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /**
     * Builds the one guided shot for an attempt, or returns null. Null results come from break
     * scoring, a cuePath, a SETUP_ONLY demonstration, a missing balls array, a missing cue or
     * object ball, or a missing target. Non-finite or out-of-range points, balls too close
     * together and cuts that are too thin also give null. Any int is accepted as attempt.
     */
    static PracticeGeometry.Shot shot(JSONObject exercise, int attempt) {
        if (PracticeScoring.isBreak(exercise) || exercise.has("cuePath") || "SETUP_ONLY".equals(exercise.optString("demonstration"))) return null;
        JSONArray balls = exercise.optJSONArray("balls");
        if (balls == null) return null;
        JSONArray variants = exercise.optJSONArray("shotVariants");
        // floorMod keeps the index in range for any attempt: with 3 variants, attempt 4 picks
        // index 1 and attempt -1 picks index 2. An empty shotVariants array behaves as if there
        // were none.
        JSONObject variant = variants != null && variants.length() > 0
                ? variants.optJSONObject(Math.floorMod(attempt, variants.length())) : null;
        // ballId names the object ball the variant aims at, matched against each ball's id in the
        // loop below.
        String wantedObject = variant == null ? "" : variant.optString("ballId");
        JSONObject cueBall = null;
        JSONObject objectBall = null;
        ArrayList<JSONObject> object = new ArrayList<>();
        for (int index = 0; index < balls.length(); index++) {
            JSONObject ball = balls.optJSONObject(index);
            if (ball == null) continue;
            // Value 0 marks the cue ball, and if several balls have it the last one wins. optInt
            // returns 0 when value is missing, so a ball without a value is also taken as the cue
            // ball.
            if (ball.optInt("value") == 0) cueBall = ball;
            else {
                object.add(ball);
                // If more than one ball carries the wanted id, the last one in the array wins.
                if (wantedObject.equals(ball.optString("id"))) objectBall = ball;
            }
        }
        // A cue ball and at least one object ball are both required.
        if (cueBall == null || object.isEmpty()) return null;
        // When the variant names no present ball, an exercise whose id is exactly five-reds steps
        // through the object balls by attempt; attempt 7 with 6 object balls picks index 1. Every
        // other exercise uses the first object ball in array order.
        if (objectBall == null) objectBall = object.get("five-reds".equals(exercise.optString("id"))
                ? Math.floorMod(attempt, object.size()) : 0);
        // Once a variant exists it alone supplies the target. If it has none, the method returns
        // null rather than falling back to the exercise's own target.
        JSONObject target = variant == null ? exercise.optJSONObject("target") : variant.optJSONObject("target");
        if (target == null) return null;
        // A variant's cue position overrides the cue ball's own, so one layout can offer several
        // starting positions while the balls array keeps a single cue ball.
        JSONObject cue = variant == null ? null : variant.optJSONObject("cue");
        PracticeGeometry.Point cueBallPoint = point(cue == null ? cueBall : cue);
        PracticeGeometry.Point objectBallPoint = point(objectBall);
        PracticeGeometry.Point targetPoint = point(target);
        // All three points must be finite and lie within 0..1778 in x and 0..3569 in y, the same
        // extents that place() divides by.
        for (PracticeGeometry.Point point : new PracticeGeometry.Point[]{cueBallPoint, objectBallPoint, targetPoint}) {
            if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || point.x < 0 || point.x > 1778
                    || point.y < 0 || point.y > 3569) return null;
        }
        // A cue ball closer than 52.5 units to the object ball, or a target closer than 26.25
        // units (half of 52.5) to it, gives null. In the next check, the dot product of two unit
        // vectors is the cosine of the angle between them, so 0.15 allows up to about 81 degrees:
        // a straight shot gives 1 and a perpendicular one 0.
        if (cueBallPoint.minus(objectBallPoint).length() < 52.5 || targetPoint.minus(objectBallPoint).length() < 26.25) return null;
        // Reject cuts too thin: the cue's line to the ghost ball must roughly follow the object ball's path.
        if (PracticeGeometry.ghost(objectBallPoint, targetPoint).minus(cueBallPoint).unit()
                .dot(targetPoint.minus(objectBallPoint).unit()) < 0.15) return null;
        // The points are passed in cue, object, target order, in scaled units rather than the
        // stored fractions.
        return new PracticeGeometry.Shot(cueBallPoint, objectBallPoint, targetPoint);
    }
}
