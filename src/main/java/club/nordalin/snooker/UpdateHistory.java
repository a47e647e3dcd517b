/*
 * Loads the release-signing key and the signed release history from the app's assets. Each history
 * entry is verified with UpdateRelease, and the list is sorted newest first. The result is cached
 * for the rest of the process. Any failure, including one bad entry, yields an empty list, and
 * that empty list is cached too.
 */
package club.nordalin.snooker;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** Signed release history bundled in every application version. */
final class UpdateHistory {
    /**
     * Shared by every caller; the method is synchronized, so it is filled only once.
     */
    private static List<UpdateRelease> cached;

    /** Loads and caches the verified history; any failure yields an empty list. */
    static synchronized List<UpdateRelease> read(Context context) {
        if (cached != null) return cached;
        ArrayList<UpdateRelease> result = new ArrayList<>();
        try {
            byte[] key;
            try (InputStream stream =
                         context.getAssets().open("update-release-key.der")) {
                // Passes a byte limit of 2,048 and a deadline two seconds ahead on the
                // System.nanoTime clock.
                key = UpdateTransport.read(stream, 2_048,
                        System.nanoTime() + 2_000_000_000L);
            }
            String signed;
            try (InputStream stream =
                         context.getAssets().open("release-history.json")) {
                // The history may be up to 262,144 bytes and has its own two-second deadline.
                signed = new String(UpdateTransport.read(stream, 262_144,
                        System.nanoTime() + 2_000_000_000L), StandardCharsets.UTF_8);
            }
            JSONArray entries = new JSONArray(signed);
            for (int index = 0; index < entries.length(); index++)
                result.add(UpdateRelease.verify(entries.getJSONObject(index).toString(),
                        context.getPackageName(), key));
            // Sorted by descending versionCode, so index 0 is the newest release.
            result.sort((first, second) ->
                    Long.compare(second.versionCode, first.versionCode));
        } catch (Exception ignored) {
            // Cleared so that entries verified before the failure are not returned.
            result.clear();
        }
        cached = Collections.unmodifiableList(result);
        return cached;
    }
}
