/*
 * Trims names for input and accepts one only when the trimmed text is non-empty, at most 32 code
 * points so a surrogate pair counts once, and free of ISO control characters.
 */
package club.nordalin.snooker;

final class DisplayNamePolicy {
    static final int MAX_CODE_POINTS = 32;

    private DisplayNamePolicy() {}

    static String normalizeForInput(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean valid(String value) {
        String candidate = normalizeForInput(value);
        if (candidate.isEmpty()) return false;
        if (candidate.codePointCount(0, candidate.length()) > MAX_CODE_POINTS) {
            return false;
        }
        return candidate
                .codePoints()
                .noneMatch(Character::isISOControl);
    }
}
