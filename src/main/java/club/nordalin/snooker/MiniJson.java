/*
 * Parses JSON text into plain Java collections with a recursive-descent reader and writes such
 * values back as compact JSON. parse makes one reader whose position walks forward through the
 * text. value dispatches on the first non-blank character to object, array, string, word or
 * number, and each of these consumes exactly its own token, leaving the next separator for its
 * caller to check. After the top value, parse skips whitespace and requires the end of the text.
 * write recurses over a value the other way and quotes strings through MarkerCodec.quote.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small strict JSON reader and compact writer. Objects read as LinkedHashMap in document order,
 * arrays as ArrayList, integers without fraction or exponent as Long, other numbers as Double.
 */
public final class MiniJson {
    private final String text;
    /**
     * Index of the next unread character, shared by all reading methods and only ever moved
     * forward.
     */
    private int position;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * Throws IllegalArgumentException on anything that is not exactly one JSON value, optionally
     * surrounded by whitespace.
     */
    public static Object parse(String text) {
        MiniJson reader = new MiniJson(text);
        Object value = reader.value();
        reader.space();
        // Rejects trailing content: for "1 2" the reader stops at the 2 and throws.
        if (reader.position != text.length()) throw bad();
        return value;
    }

    /**
     * Compact text without spaces. Maps keep their iteration order, so a LinkedHashMap fixes the
     * key order of hashed text. Accepts null, String, Boolean, finite Number, Map with String keys
     * and List.
     */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) out.append("null");
        else if (value instanceof String) out.append(MarkerCodec.quote((String) value));
        else if (value instanceof Boolean) out.append(value);
        else if (value instanceof Number) {
            // Only floating types can be NaN or infinite, which JSON cannot express; other Number
            // types are written with their toString.
            if (value instanceof Double || value instanceof Float) {
                if (!Double.isFinite(((Number) value).doubleValue())) throw bad();
            }
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A non-String key throws mid-write, and the partial builder is dropped with the
                // exception.
                if (!(entry.getKey() instanceof String)) throw bad();
                // A comma goes before every entry but the first, so an empty map writes {}.
                if (!first) out.append(',');
                first = false;
                out.append(MarkerCodec.quote((String) entry.getKey())).append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else throw bad();
    }

    private Object value() {
        space();
        if (position >= text.length()) throw bad();
        // Any character that opens no structure, string or literal is tried as a number, which
        // throws unless it is a minus or a digit.
        return switch (text.charAt(position)) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> word("true", Boolean.TRUE);
            case 'f' -> word("false", Boolean.FALSE);
            case 'n' -> word("null", null);
            default -> number();
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Skips the opening brace that value already saw.
        position++;
        space();
        // Handles {} up front so the loop always expects a key.
        if (peek() == '}') {
            position++;
            return result;
        }
        while (true) {
            space();
            if (peek() != '"') throw bad();
            String key = string();
            space();
            expect(':');
            // A repeated key overwrites the earlier value but keeps the earlier key's place in the
            // order.
            result.put(key, value());
            space();
            if (peek() == '}') {
                position++;
                return result;
            }
            // Anything but a comma here, including the end of text, throws; a trailing comma then
            // fails at the key check.
            expect(',');
        }
    }

    private List<Object> array() {
        List<Object> result = new ArrayList<>();
        position++;
        space();
        // Empty array first. After that a value must follow each comma, so [1,] fails when value
        // meets the bracket.
        if (peek() == ']') {
            position++;
            return result;
        }
        while (true) {
            result.add(value());
            space();
            if (peek() == ']') {
                position++;
                return result;
            }
            expect(',');
        }
    }

    private String string() {
        // Skips the opening quote.
        position++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (position >= text.length()) throw bad();
            char c = text.charAt(position++);
            // An unescaped quote ends the string, leaving the position just past it.
            if (c == '"') return out.toString();
            // Raw control characters must be escaped in JSON.
            if (c < 0x20) throw bad();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (position >= text.length()) throw bad();
            char e = text.charAt(position++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    // Exactly four hex digits must follow the u.
                    if (position + 4 > text.length()) throw bad();
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        char hex = text.charAt(position++);
                        int digit = Character.digit(hex, 16);
                        // Character.digit also takes non-ASCII digits, which sit above 'f'.
                        if (digit < 0 || hex > 'f') throw bad();
                        code = code * 16 + digit;
                    }
                    // Each escape yields one UTF-16 unit, so a character outside the Basic
                    // Multilingual Plane arrives as two escapes appended one unit each.
                    out.append((char) code);
                }
                default -> throw bad();
            }
        }
    }

    /** RFC 8259 grammar: no leading zeros, no bare dot, no plus sign. */
    private Number number() {
        int start = position;
        boolean integral = true;
        if (peek() == '-') position++;
        // A leading zero takes no further digits, so in "01" the number ends after the 0 and the 1
        // then fails in the caller.
        if (peek() == '0') position++;
        else if (!digits()) throw bad();
        if (peek() == '.') {
            integral = false;
            position++;
            // A dot needs at least one digit after it, so "1." throws.
            if (!digits()) throw bad();
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false;
            position++;
            if (peek() == '+' || peek() == '-') position++;
            if (!digits()) throw bad();
        }
        String literal = text.substring(start, position);
        // Integers beyond the long range fall back to Double.
        if (integral) {
            try {
                // Example: 9223372036854775807 fits and becomes a Long, while 9223372036854775808
                // fails here and is read as a Double.
                return Long.valueOf(literal);
            } catch (NumberFormatException ignored) {
                // Falls through.
            }
        }
        return Double.valueOf(literal);
    }

    private boolean digits() {
        int start = position;
        // Only ASCII digits count.
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
            position++;
        }
        return position > start;
    }

    private Object word(String word, Object value) {
        // Checks the whole word, so "nul" throws; any text right after the word is left for the
        // caller to reject.
        if (!text.startsWith(word, position)) throw bad();
        position += word.length();
        return value;
    }

    private void space() {
        while (position < text.length()) {
            char c = text.charAt(position);
            // Only the four JSON whitespace characters are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            position++;
        }
    }

    /** Returns 0 at the end of the text, which no caller accepts. */
    private char peek() {
        return position < text.length() ? text.charAt(position) : 0;
    }

    private void expect(char c) {
        if (peek() != c) throw bad();
        position++;
    }

    private static IllegalArgumentException bad() {
        // Every error gets the same message, without the position.
        return new IllegalArgumentException("Invalid JSON.");
    }
}
