/*
 * Freezes the legacy create candidates, keyed by UUID string, so later reads see the same set. A
 * JSON copy already saved in preferences is used when present. Otherwise the store's current
 * candidates are taken and are written out on the first call to frozen.
 */
package club.nordalin.snooker;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class LegacyCreateSnapshot {
    private final SharedPreferences saved;
    private final Map<String, String> original;
    private boolean persisted;

    LegacyCreateSnapshot(SharedPreferences preferences, SyncStore store) throws Exception {
        saved = preferences;
        original = new LinkedHashMap<>();
        if (saved.contains("candidates")) {
            JSONObject old = new JSONObject(saved.getString("candidates", ""));
            Iterator<String> keys = old.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that isn't a UUID throws here, so construction fails.
                UUID.fromString(key);
                original.put(key, old.getString(key));
            }
            persisted = true;
        } else {
            original.putAll(store.legacyCreateCandidates());
        }
    }

    synchronized Map<String, String> frozen() throws Exception {
        if (!persisted) {
            JSONObject old = new JSONObject();
            for (Map.Entry<String, String> entry : original.entrySet())
                old.put(entry.getKey(), entry.getValue());
            // commit writes synchronously; if it fails, persisted stays false and the next call
            // tries again.
            if (!saved.edit().putString("candidates", old.toString()).commit()) {
                throw new Exception("Could not preserve saved match uploads for this update. "
                        + "Saved matches are kept.");
            }
            persisted = true;
        }
        return new LinkedHashMap<>(original);
    }
}
