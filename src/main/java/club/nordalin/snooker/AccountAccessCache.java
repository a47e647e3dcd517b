/*
 * Keeps the latest account access policy for each server origin in private shared preferences,
 * with an in-memory map in front. The key is the SHA-256 hex of the origin. Each record ties the
 * policy to the account id and to a SHA-256 hash of the session token. As a result, get returns a
 * restriction only to the same account with the same token and ALLOWED otherwise. accept checks
 * and stores a new policy, and clear drops one origin. get, accept and clear all synchronize on
 * the instance.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AccountAccessCache {
    private final SharedPreferences preferences;
    private final Map<String, JSONObject> memory = new HashMap<>();

    AccountAccessCache(Context context) {
        preferences = context.getSharedPreferences("account-access-v1", Context.MODE_PRIVATE);
    }

    synchronized AccountAccess.Policy get(SyncStore.Config config) {
        // Sessions that are not account sessions, or that have an empty token, are never
        // restricted by a cached policy.
        if (!config.accountSession || config.token.isEmpty()) return AccountAccess.ALLOWED;
        try {
            String key = hash(config.origin);
            JSONObject record = memory.get(key);
            // On a memory miss the stored string is parsed and memoized; an empty string means
            // nothing is stored yet.
            if (record == null) {
                String stored = preferences.getString(key, "");
                if (stored.isEmpty()) return AccountAccess.ALLOWED;
                record = new JSONObject(stored);
                memory.put(key, record);
            }
            // A record written for another account or another token is ignored, so a policy from
            // an earlier session never carries over.
            if (!config.accountId.equals(record.getString("accountId"))
                    || !hash(config.token).equals(record.getString("sessionHash"))) {
                return AccountAccess.ALLOWED;
            }
            return AccountAccess.parse(record.getJSONObject("policy"));
        } catch (Exception error) {
            return AccountAccess.ALLOWED;
        }
    }

    synchronized void accept(SyncStore.Config config, JSONObject body) throws Exception {
        if (!config.accountSession || !config.ready() || body == null) return;
        // parse throws on an invalid body before anything is written, so a bad body leaves the
        // existing record in place.
        AccountAccess.Policy policy = AccountAccess.parse(body);
        String key = hash(config.origin);
        JSONObject record = new JSONObject()
                .put("accountId", config.accountId)
                .put("sessionHash", hash(config.token))
                .put("policy", policy.json());
        memory.put(key, record);
        // The write is skipped when the stored string is already identical. commit writes
        // synchronously.
        if (!record.toString().equals(preferences.getString(key, ""))) {
            preferences.edit().putString(key, record.toString()).commit();
        }
    }

    synchronized void clear(String origin) {
        try {
            String key = hash(origin);
            memory.remove(key);
            preferences.edit().remove(key).commit();
        } catch (Exception ignored) {
        }
    }

    private static String hash(String value) throws Exception {
        // Hex-encodes the raw SHA-256 digest of the UTF-8 bytes.
        return UpdateTransport.hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
