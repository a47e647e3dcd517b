/*
 * Turns a JSON tree into one canonical string and digests it, so equal content gives the same
 * digest whatever the key order. Object keys are sorted, arrays keep their order, and only
 * integral numbers within ±(2^53−1) are accepted. Floats, doubles and other types raise the
 * IOException from invalid().
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Digest over a canonical JSON form with sorted keys and only safe integers. */
final class GuestHistoryDigest {
    /**
     * 2^53−1, the largest integer that a double and JavaScript numbers hold exactly.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    private GuestHistoryDigest() {}

    static String digest(JSONObject value) throws Exception {
        return ExternalArchiveJson.digest(canonical(value));
    }

    static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            // Copying the keys into a TreeSet sorts them in natural String order, so {"b":…,"a":…}
            // is always written with a before b.
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            StringBuilder built = new StringBuilder("{");
            for (String key : keys) {
                // The builder holds only "{" before the first pair, so a comma goes before every
                // later pair.
                if (built.length() > 1) built.append(',');
                built.append(ExternalArchiveJson.canonical(key)).append(':')
                        .append(canonical(object.get(key)));
            }
            return built.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder built = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) built.append(',');
                built.append(canonical(array.get(index)));
            }
            return built.append(']').toString();
        }
        if (value instanceof Number number) {
            // Rejects Double, Float and other Number types even when they hold a whole value, such
            // as 2.0.
            if (!(value instanceof Byte) && !(value instanceof Short)
                    && !(value instanceof Integer) && !(value instanceof Long)) throw invalid();
            long safe = number.longValue();
            // For example 9_007_199_254_740_992 is rejected, while 9_007_199_254_740_991 prints as
            // is.
            if (safe < -MAX_SAFE_INTEGER || safe > MAX_SAFE_INTEGER) throw invalid();
            return Long.toString(safe);
        }
        if (value == null || value == JSONObject.NULL
                || value instanceof String || value instanceof Boolean) {
            return ExternalArchiveJson.canonical(value);
        }
        throw invalid();
    }

    /**
     * Returns rather than throws, so each caller writes "throw invalid()" and the compiler sees
     * the branch end.
     */
    private static IOException invalid() {
        return new IOException(
                "The local typed history could not be verified. Saved actions are kept.");
    }
}
