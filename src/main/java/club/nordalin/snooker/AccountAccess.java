/*
 * Checks a version-1 JSON account access policy and turns it into an immutable Policy, and writes
 * a Policy back in the same shape so the output parses again. Policy answers two questions. First,
 * whether the whole app is restricted, which is true when the account is blocked or the installed
 * version code is below the minimum. Second, whether a named feature is blocked; a whole-app
 * restriction blocks every feature. ALLOWED is the permissive default used when no policy applies.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountAccess {
    /**
     * Not blocked, minimum version 0, no blocked features: no installed version code of 0 or more
     * is below 0, so nothing is restricted.
     */
    static final Policy ALLOWED = new Policy(false, 0L, Collections.emptySet());

    static Policy parse(JSONObject body) throws Exception {
        // Missing keys make the org.json getters throw JSONException, so bad input fails with that
        // or with an IOException. The instanceof test demands a real JSON boolean, which
        // getBoolean alone would not, since it also accepts the strings "true" and "false".
        if (body == null || body.getInt("version") != 1
                || !(body.get("accountBlocked") instanceof Boolean)) {
            throw new IOException("Invalid account access policy.");
        }
        long minimumVersion = body.getLong("minimumVersionCode");
        // The accepted range is 0 to 2,100,000,000 inclusive; for example -1 and 2,100,000,001 are
        // both rejected.
        if (minimumVersion < 0L || minimumVersion > 2100000000L) {
            throw new IOException("Invalid account update requirement.");
        }
        JSONArray array = body.getJSONArray("blockedFeatures");
        // Only three names are known and duplicates are refused below, so a list of more than
        // three can never be valid.
        if (array.length() > 3) {
            throw new IOException("Invalid account restrictions.");
        }
        Set<String> blocked = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            String feature = array.getString(index);
            // getString throws for entries that are not strings. Unknown names fail the list
            // check, and a repeat such as ["sync","sync"] fails because add returns false the
            // second time.
            if (!Arrays.asList("scoring", "broadcast", "sync").contains(feature)
                    || !blocked.add(feature)) {
                throw new IOException("Invalid account restriction.");
            }
        }
        return new Policy(body.getBoolean("accountBlocked"), minimumVersion, blocked);
    }

    static final class Policy {
        final boolean accountBlocked;
        final long minimumVersionCode;
        final Set<String> blockedFeatures;

        Policy(boolean accountBlocked, long minimumVersionCode, Set<String> blockedFeatures) {
            this.accountBlocked = accountBlocked;
            this.minimumVersionCode = minimumVersionCode;
            // The set is copied and wrapped, so later changes to the caller's set do not alter the
            // policy.
            this.blockedFeatures = Collections.unmodifiableSet(new HashSet<>(blockedFeatures));
        }

        boolean updateRequired(long installedVersionCode) {
            return minimumVersionCode > installedVersionCode;
        }

        boolean restrictsApp(long installedVersionCode) {
            return accountBlocked || updateRequired(installedVersionCode);
        }

        /**
         * Example: not blocked, minimum 5, installed 4 gives updateRequired true, so every feature
         * is blocked, even one absent from blockedFeatures.
         */
        boolean blocks(String feature, long installedVersionCode) {
            return restrictsApp(installedVersionCode) || blockedFeatures.contains(feature);
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("version", 1)
                    .put("accountBlocked", accountBlocked)
                    .put("minimumVersionCode", minimumVersionCode)
                    .put("blockedFeatures", new JSONArray(blockedFeatures));
        }
    }
}
