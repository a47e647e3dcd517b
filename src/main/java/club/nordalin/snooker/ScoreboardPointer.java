/*
 * Lists the allowed scoreboard marker shapes and maps any other token to "triangle".
 */
package club.nordalin.snooker;

/** Shape choices for the scoreboard marker. */
final class ScoreboardPointer {
    static final String[] OPTIONS = {"chevron", "triangle", "dot", "bar", "diamond"};

    private ScoreboardPointer() { }

    static boolean valid(String token) {
        for (String option : OPTIONS) if (option.equals(token)) return true;
        return false;
    }

    static String normalize(String token) {
        // A null or unknown token falls back to "triangle", because valid finds no match.
        return valid(token) ? token : "triangle";
    }
}
