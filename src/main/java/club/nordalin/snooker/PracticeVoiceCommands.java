/*
 * Turns recognizer transcripts into practice answers: a spoken yes or no becomes SUCCESS or FAIL,
 * and a spoken visit score followed by "next" becomes a number from 0 to 147. Both paths clean up
 * the text and then look it up in precomputed word sets or a score-name map, so only exact phrases
 * match. The final-result methods apply a confidence floor of 0.58 to the top transcript. They
 * also reject the result if any of up to four other alternatives disagrees. Gate tracks one turn
 * token at a time, so each turn's result is used at most once.
 */
package club.nordalin.snooker;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Pure local parser for the two-option Practice voice commands. */
public final class PracticeVoiceCommands {
    /** Exact terms only, compared after normalisation. */
    private static final Set<String> YES = words("yes|yeah|yep");
    private static final Set<String> NO = words("no|nope");

    /**
     * Indexed directly by values 0..19 in numberWords, and by single digits when building
     * digit-by-digit score names.
     */
    private static final String[] SMALL = {
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
            "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
            "nineteen"
    };
    /**
     * Indexed by the tens digit; the two empty entries are never reached because numberWords
     * handles values below 20 through SMALL.
     */
    private static final String[] TENS = {
            "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
    };

    private PracticeVoiceCommands() {
    }

    /**
     * Normalises each term with the same routine parse uses, so the set entries and the lookup key
     * always have the same form.
     */
    private static Set<String> words(String list) {
        Set<String> result = new HashSet<>();
        for (String term : list.split("\\|")) result.add(normalize(term));
        return result;
    }

    /**
     * NFKC, root-locale lower-case, remove combining marks introduced by NFD, strip leading and
     * trailing punctuation and collapse whitespace.
     */
    static String normalize(String value) {
        // Null or over-long input becomes the empty string, which matches no yes/no term.
        if (value == null || value.length() > 128) return "";
        String text = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        // Decomposing after lower-casing lets accents be stripped, so "Yés!" ends up as "yes".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("^[\\p{P}\\p{Z}\\s]+|[\\p{P}\\p{Z}\\s]+$", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public static Result parse(String value) {
        String text = normalize(value);
        boolean yes = YES.contains(text);
        boolean no = NO.contains(text);
        // True when neither set matches; both matching would also be treated as unknown.
        if (yes == no) return Result.UNKNOWN;
        return yes ? Result.SUCCESS : Result.FAIL;
    }

    /** Android final ASR gate: only the top transcript needs to clear 58%. */
    public static Result finalResult(List<String> alternatives, float[] scores) {
        if (alternatives == null || alternatives.isEmpty()) return Result.UNKNOWN;
        Result primary = parse(alternatives.get(0));
        if (primary == Result.UNKNOWN) return primary;
        // A missing or empty score array skips the confidence check; negative finite scores also
        // pass, since only values from 0 up to just under 0.58 are rejected.
        if (scores != null && scores.length > 0) {
            float confidence = scores[0];
            if (Float.isNaN(confidence) || Float.isInfinite(confidence)
                    || confidence >= 0f && confidence < 0.58f) {
                return Result.UNKNOWN;
            }
        }
        // Only indices 1 to 4 are examined. Example: ["yes", "yeah", "no"] returns UNKNOWN because
        // the third alternative gives FAIL, while ["yes", "maybe"] returns SUCCESS because
        // unrecognised alternatives are ignored.
        for (int i = 1; i < Math.min(5, alternatives.size()); i++) {
            Result other = parse(alternatives.get(i));
            if (other != Result.UNKNOWN && other != primary) return Result.UNKNOWN;
        }
        return primary;
    }

    /**
     * Examples: 47 gives "forty seven", 100 gives "one hundred", 103 gives "one hundred and three"
     * and 120 gives "one hundred and twenty"; values outside 0..147 throw.
     */
    static String numberWords(int n) {
        if (n < 0 || n > 147) throw new IllegalArgumentException("Invalid visit");
        if (n < 20) return SMALL[n];
        if (n < 100) return TENS[n / 10] + (n % 10 == 0 ? "" : " " + SMALL[n % 10]);
        if (n == 100) return "one hundred";
        return "one hundred and " + numberWords(n - 100);
    }

    /** Returns 0..max only when the full ASR result is entirely one score plus "next"; otherwise -1. */
    static int parseVisit(String value, int max) {
        if (value == null || value.length() > 90 || max < 0 || max > 147) return -1;
        // Trailing sentence punctuation is dropped, hyphens between letters become spaces and
        // commas or semicolons become spaces, so "Twenty-five, next." reduces to "twenty five
        // next". Unlike normalize, accents and other punctuation are kept.
        String text = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).trim()
                .replaceAll("[.!?]+$", "")
                .replaceAll("(?<=[a-z])[-\u2010\u2011](?=[a-z])", " ")
                // Commas and semicolons become plain spaces.
                .replaceAll("[,;]\\s*", " ")
                .replaceAll("\\s+", " ").trim();
        // Requires a score before "next"; "next" on its own has no leading space and returns -1.
        if (!text.endsWith(" next")) return -1;
        // Removes the five characters of " next", leaving the score phrase, such as "twenty five".
        String score = text.substring(0, text.length() - 5);
        Integer strict = Scores.NAMES.get(score);
        // A recognised score above max, such as "140 next" with max 100, still gives -1.
        return strict != null && strict <= max ? strict : -1;
    }

    static int finalVisit(List<String> alternatives, float[] scores, int max) {
        if (alternatives == null || alternatives.isEmpty()) return -1;
        // Unlike finalResult, the confidence check runs before the top transcript is parsed.
        if (scores != null && scores.length > 0
                && (!Float.isFinite(scores[0]) || scores[0] >= 0f && scores[0] < 0.58f)) {
            return -1;
        }
        int first = parseVisit(alternatives.get(0), max);
        if (first < 0) return -1;
        // Other alternatives are checked against the full 0..147 range for ambiguity;
        // the maximum only applies to the top alternative above.
        for (int i = 1; i < Math.min(alternatives.size(), 5); i++) {
            int other = parseVisit(alternatives.get(i), 147);
            if (other >= 0 && other != first) return -1;
        }
        return first;
    }

    public enum Result {
        SUCCESS,
        FAIL,
        UNKNOWN
    }

    /**
     * Nested holder, so the name map is built on the first use by parseVisit, after the outer
     * arrays are already set.
     */
    private static final class Scores {
        static final Map<String, Integer> NAMES = new HashMap<>();

        static {
            // Each value gets its digits and its full words, and values from 100 up add variants.
            // For 103 these are "one hundred three", "a hundred and three", "a hundred three",
            // "hundred and three", "hundred three", "one zero three" and "one oh three".
            for (int value = 0; value <= 147; value++) {
                String words = numberWords(value);
                NAMES.put(Integer.toString(value), value);
                NAMES.put(words, value);
                if (value >= 100) {
                    NAMES.put(words.replace(" and ", " "), value);
                    NAMES.put(words.replace("one hundred", "a hundred"), value);
                    NAMES.put(words.replace("one hundred", "a hundred")
                            .replace(" and ", " "), value);
                    // substring(4) drops the leading "one " from the words.
                    NAMES.put(words.substring(4), value);
                    NAMES.put(words.substring(4).replace(" and ", " "), value);
                    String spoken = "one " + SMALL[(value / 10) % 10] + " "
                            + SMALL[value % 10];
                    NAMES.put(spoken, value);
                    NAMES.put(spoken.replace("zero", "oh"), value);
                    // From 110 the remainder has its own words, so 125 is also reached from "one
                    // twenty five".
                    if (value >= 110) {
                        NAMES.put("one " + numberWords(value - 100), value);
                    }
                }
            }
        }
    }

    /** Generation/token state that enforces one active turn and final-result consumption. */
    public static final class Gate {
        /**
         * Starts with no active token and marked consumed, so current returns false until begin is
         * called.
         */
        private long active = Long.MIN_VALUE;
        private boolean consumed = true;

        public void begin(long generation) {
            active = generation;
            consumed = false;
        }

        public void cancel() {
            consumed = true;
            active = Long.MIN_VALUE;
        }

        public boolean current(long generation) {
            return !consumed && generation == active;
        }

        /**
         * Marks the turn consumed before parsing, so a second call for the same token returns
         * UNKNOWN without parsing.
         */
        public Result consume(long generation, List<String> alternatives, float[] scores) {
            if (!current(generation)) return Result.UNKNOWN;
            consumed = true;
            return finalResult(alternatives, scores);
        }

        /**
         * Returns true only once per begun token; later finish or consume calls for it are
         * refused.
         */
        public boolean finish(long generation) {
            if (!current(generation)) return false;
            consumed = true;
            return true;
        }
    }
}
