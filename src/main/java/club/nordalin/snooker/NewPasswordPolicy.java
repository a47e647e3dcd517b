/*
 * Checks a new password with four separate tests: length, letter, number and symbol. valid
 * combines all four and also rejects control characters and unpaired surrogates anywhere in the
 * password. require turns a failure into an IllegalArgumentException, and confirmed also needs an
 * exact match with the repeated entry. Every check returns false for null.
 */
package club.nordalin.snooker;

import java.nio.charset.StandardCharsets;

/** Rules a newly chosen password has to meet. */
final class NewPasswordPolicy {
    static final String HELP = "6–256 characters · a letter · a number · a symbol";

    private NewPasswordPolicy() {}

    /**
     * Length is counted in code points, so a surrogate-pair emoji counts once. The extra 512-byte
     * UTF-8 cap means 256 four-byte characters (1024 bytes) still fail.
     */
    static boolean length(String password) {
        return password != null
                && password.codePointCount(0, password.length()) >= 6
                && password.codePointCount(0, password.length()) <= 256
                && password.getBytes(StandardCharsets.UTF_8).length <= 512;
    }

    static boolean letter(String password) {
        return password != null && password.codePoints().anyMatch(Character::isLetter);
    }

    static boolean number(String password) {
        return password != null && password.codePoints().anyMatch(Character::isDigit);
    }

    static boolean symbol(String password) {
        // A symbol is any code point that is not a letter, a decimal, letter or other number,
        // whitespace or a space character, U+FEFF, a control character or a surrogate, so a space
        // alone never satisfies it.
        return password != null && password.codePoints().anyMatch(cp -> {
            int type = Character.getType(cp);
            return !Character.isLetter(cp)
                    && type != Character.DECIMAL_DIGIT_NUMBER
                    && type != Character.LETTER_NUMBER
                    && type != Character.OTHER_NUMBER
                    && !Character.isWhitespace(cp)
                    && !Character.isSpaceChar(cp)
                    && cp != 0xFEFF
                    && !Character.isISOControl(cp)
                    && type != Character.SURROGATE;
        });
    }

    static boolean valid(String password) {
        return length(password)
                && letter(password)
                && number(password)
                && symbol(password)
                && password.codePoints().noneMatch(cp ->
                        Character.isISOControl(cp) || Character.getType(cp) == Character.SURROGATE);
    }

    static boolean confirmed(String password, String confirmation) {
        return valid(password) && password.equals(confirmation);
    }

    static void require(String password) {
        if (!valid(password)) {
            throw new IllegalArgumentException("Use 6–256 characters with a letter, a number and a symbol. No control characters.");
        }
    }
}
