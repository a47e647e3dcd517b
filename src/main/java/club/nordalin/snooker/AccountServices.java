/*
 * Runs the client side of email-code password recovery and reads or closes the account's device
 * sessions, sending every request through an injected Transport. Recovery goes start, optionally
 * resend, then verify, and ends with complete or requireLogin. Each step after start finds its
 * Attempt in a map keyed by origin and email and checks the installation id, so a call that
 * doesn't match a live attempt fails with "Start password recovery again." devices fills a
 * per-origin flag from the server's reply, and revoke reads that flag before sending anything, so
 * devices must run first for an origin. RecoveryChallenge, Device and WorkDevices parse server
 * JSON and throw IOException on any reply that breaks their rules.
 */
package club.nordalin.snooker;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Coordinates password recovery and account-device management. */
final class AccountServices {
    /**
     * Performs every HTTP call; a null token marks the unauthenticated calls to /healthz and the
     * recovery endpoints.
     */
    private final Transport transport;
    /**
     * Holds at most one attempt per origin-and-email pair, keyed as origin, a newline, then email;
     * start adds or replaces an entry and complete removes it.
     */
    private final Map<String, Attempt> attempts = new HashMap<>();
    /** Per-origin flag telling whether the API supports closing
     *  device sessions. Updated from every /v1/account/devices
     *  response. */
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean>
        deviceRevocation = new java.util.concurrent.ConcurrentHashMap<>();

    AccountServices(Transport transport) {
        this.transport = transport;
    }

    /** True when the most recently seen device history for
     *  {@code origin} reported {@code deviceRevocationVersion=1}.
     *  Returns false for unseen origins. */
    boolean deviceRevocationAvailable(String origin) {
        // Boolean.TRUE.equals turns a missing entry (null) into false without unboxing.
        return java.lang.Boolean.TRUE.equals(deviceRevocation.get(origin));
    }

    /** Closes the sessions of one other device, or of all other devices when {@code deviceId} is null. */
    void revoke(SyncStore.Config config, String deviceId) throws Exception {
        // Fails before any request unless devices has already read deviceRevocationVersion=1 for
        // this exact origin string.
        if (!deviceRevocationAvailable(config.origin)) {
            throw new java.io.IOException(
                    "Update this API to manage device sessions.");
        }
        JSONObject body = new JSONObject();
        if (deviceId == null) {
            body.put("otherDevices", true);
        } else {
            // Throws IllegalArgumentException for an id that is not a UUID, so a malformed id
            // never reaches the server.
            UUID.fromString(deviceId);
            // The comparison is exact, so the id must match config.deviceId character for
            // character to be refused here.
            if (deviceId.equals(config.deviceId)) {
                throw new java.io.IOException("Use Sign out for this device.");
            }
            body.put("deviceId", deviceId);
        }
        org.json.JSONObject response = transport.request(config.origin,
                config.token, "POST", "/v1/account/devices/revoke", body);
        // All four checks must pass: version 1, scope "origin", a reply origin that TrustedOrigins
        // accepts, and revoked=true. A missing origin key makes getString throw JSONException
        // instead of IOException.
        if (response.optInt("deviceRevocationVersion") != 1
                || !"origin".equals(response.optString("scope"))
                || !TrustedOrigins.acceptsReply(config.origin,
                        response.getString("origin"))
                || !response.optBoolean("revoked")) {
            throw new java.io.IOException(
                    "Device session closure could not be confirmed. "
                            + "Refresh devices.");
        }
    }

    /** Email validation: at most 254 chars, single '@', dot-bearing domain, allowed local chars. */
    static boolean validEmail(String email) {
        if (email == null) return false;
        // Trimmed and lower-cased with Locale.ROOT, so the result doesn't depend on the device
        // locale; only the local copy is changed.
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        return normalized.length() <= 254 && normalized.matches(
                "[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}");
    }

    /** Server-rollout gate: every recovery client step checks /healthz for accountRecoveryVersion>=1, accountRecoverySessionVersion>=1 (when targeting device sessions), and emailCodeAvailable=true; otherwise fails before the request. */
    private void recoveryReady(String origin,
            boolean requiresDeviceSession) throws Exception {
        // Health is fetched fresh on every call, so a server that drops the feature mid-flow stops
        // the next step. optInt and optBoolean read a missing key as 0 or false, which fails the
        // gate.
        JSONObject health = transport.request(
                origin, null, "GET", "/healthz", null);
        if (health.optInt("accountRecoveryVersion") < 1) {
            throw new IllegalArgumentException(
                    "Password recovery is not available on this API yet.");
        }
        // The session version is only needed when a pending device login is sent with the
        // recovery.
        if (requiresDeviceSession
                && health.optInt("accountRecoverySessionVersion") < 1) {
            throw new IllegalArgumentException(
                    "Update this API to recover and sign in on this device.");
        }
        if (!health.optBoolean("emailCodeAvailable")) {
            throw new IllegalArgumentException(
                    "Email delivery is not configured on this API yet.");
        }
    }

    /** Starts recovery without a pending device login. */
    RecoveryChallenge start(String origin, String email) throws Exception {
        return start(origin, email, null);
    }

    /** True when retry-reuse is allowed (existing attempt's deviceToken still equals the supplied pending token, attempt unexpired). */
    boolean reuses(String origin, String email,
            SyncStore.PendingAccountLogin pending) {
        // Looks up origin and email as given, while start stores normalised values, so callers
        // must pass normalised values to find the attempt. Returns false whenever pending is null.
        Attempt existing = attempts.get(origin + "\n" + email);
        return pending != null && existing != null
                && existing.token.equals(pending.token)
                && (existing.expiresAtMs == 0
                || existing.expiresAtMs > System.currentTimeMillis());
    }

    /** Starts recovery; with a pending login the device token (and legacy token and device name) are sent along so the device can sign in after the reset. */
    RecoveryChallenge start(String origin, String email,
            SyncStore.PendingAccountLogin pending) throws Exception {
        // Normalising first makes the map key and the pending-login comparison independent of how
        // the caller typed origin and email.
        String normalizedOrigin = SyncStore.normalizeOrigin(origin);
        String normalizedEmail = SyncStore.normalizeAccountEmail(email);
        // The gate runs before any state changes, so a failing server leaves attempts untouched.
        recoveryReady(normalizedOrigin, pending != null);
        // A pending login for a different origin or email is refused rather than sent with this
        // recovery.
        if (pending != null && (!normalizedOrigin.equals(pending.origin)
                || !normalizedEmail.equals(pending.email))) {
            throw new java.io.IOException(
                    "This recovery belongs to another saved account.");
        }
        String key = normalizedOrigin + "\n" + normalizedEmail;
        Attempt attempt = attempts.get(key);
        // Reuse needs the same device token and an unexpired attempt; the empty string stands for
        // no pending login, and a fresh attempt has expiresAtMs 0, which counts as unexpired.
        // Example: calling start(o, e) twice before the challenge expires resends the same
        // operationId and installationId. Adding a pending login changes the token, so a new
        // attempt is created.
        boolean reuse = attempt != null
                && attempt.token.equals(
                    pending == null ? "" : pending.token)
                && (attempt.expiresAtMs <= 0
                || attempt.expiresAtMs > System.currentTimeMillis());
        if (!reuse) {
            // Replacing the entry discards the old attempt's ids. A challenge issued to the old
            // attempt then passes requireAttempt only if its installation id matches the new one.
            attempt = new Attempt(normalizedEmail, pending);
            attempts.put(key, attempt);
        }
        JSONObject body = new JSONObject()
                .put("email", normalizedEmail)
                .put("operationId", attempt.operationId)
                .put("installationId", attempt.installationId);
        // Device fields are sent only with a pending login; the device name comes from the Android
        // Build manufacturer and model.
        if (!attempt.token.isEmpty()) {
            body.put("deviceToken", attempt.token).put("deviceName",
                    Build.MANUFACTURER + " " + Build.MODEL);
            if (!attempt.legacyToken.isEmpty()) {
                body.put("legacyDeviceToken", attempt.legacyToken);
            }
        }
        JSONObject response;
        try {
            response = transport.request(normalizedOrigin, null, "POST",
                    "/v1/account/recovery/start", body);
        } finally {
            // Runs whether the request succeeds or throws, leaving the body object without the
            // device tokens afterwards.
            body.remove("deviceToken");
            body.remove("legacyDeviceToken");
        }
        // The constructor checks the challenge and throws before the attempt's expiry is touched
        // if the reply is wrong.
        RecoveryChallenge challenge = new RecoveryChallenge(
                normalizedOrigin,
                normalizedEmail, attempt.installationId,
                response.getJSONObject("challenge"));
        // The stored expiry drives the reuse checks in start and reuses.
        attempt.expiresAtMs = challenge.expiresAtMs;
        return challenge;
    }

    /**
     * Asks the server to send the code again for the same challenge. The attempt from start must
     * still be in the map, and no device token is sent.
     */
    RecoveryChallenge resend(RecoveryChallenge challenge) throws Exception {
        Attempt attempt = requireAttempt(challenge);
        // The session gate applies only when the attempt carries a device token, as in start.
        recoveryReady(
                challenge.origin, !attempt.token.isEmpty());
        JSONObject body = new JSONObject()
                .put("challengeId", challenge.id)
                .put("installationId", challenge.installationId);
        RecoveryChallenge fresh = new RecoveryChallenge(
                challenge.origin,
                challenge.email, challenge.installationId,
                transport.request(
                        challenge.origin,
                        null, "POST",
                        "/v1/account/recovery/resend", body)
                        .getJSONObject("challenge"));
        // A resend must return the same challenge id; any other id is rejected before the
        // attempt's expiry is updated.
        if (!fresh.id.equals(challenge.id)) {
            throw new java.io.IOException(
                    "Unexpected recovery challenge.");
        }
        attempt.expiresAtMs = fresh.expiresAtMs;
        return fresh;
    }

    /**
     * Reset the password. Without a device token the server
     * must report passwordReset=true and no accountId, and the
     * attempt is completed. With a device token the reply must
     * carry the accountId and the same email. A deviceToken in
     * the reply is always rejected.
     */
    JSONObject verify(
            RecoveryChallenge challenge, String code, String newPassword)
            throws Exception {
        Attempt attempt = requireAttempt(challenge);
        recoveryReady(
                challenge.origin, !attempt.token.isEmpty());
        // Needs exactly six digits, checked before the password policy; "012345" passes, while "
        // 12345" and "12345a" fail.
        if (code == null || !code.matches("[0-9]{6}")) {
            throw new IllegalArgumentException(
                    "Enter the six-digit email code.");
        }
        // The new password is checked locally by NewPasswordPolicy.require before anything is
        // sent.
        NewPasswordPolicy.require(newPassword);
        JSONObject body = new JSONObject()
                .put("challengeId", challenge.id)
                .put("installationId", challenge.installationId)
                .put("code", code)
                .put("newPassword", newPassword);
        if (!attempt.token.isEmpty()) {
            body.put("deviceToken", attempt.token);
        }
        JSONObject response;
        try {
            response = transport.request(
                    challenge.origin,
                    null,
                    "POST", "/v1/account/recovery/verify",
                    body);
            // Accepted replies have passwordReset true and never a deviceToken. Without a device
            // session they must have no accountId; with one they need an accountId and an email
            // equal to the challenge email after normalising.
            boolean deviceSession = !attempt.token.isEmpty();
            if (!response.optBoolean("passwordReset")
                    || response.has("deviceToken")
                    || (!deviceSession
                            && response.has("accountId"))
                    || (deviceSession
                            && (!response.has("accountId")
                                || !challenge.email.equals(
                                    SyncStore.normalizeAccountEmail(
                                        response.optString("email")))))) {
                throw new java.io.IOException(
                        "Unexpected password recovery result.");
            }
            // Without a device token the flow ends here and the attempt is removed. With one, the
            // attempt stays so requireLogin can still check it against the pending login.
            if (attempt.token.isEmpty()) complete(challenge);
        } finally {
            // The code, password and device token are removed from the body object whether the
            // request or the checks succeed or throw.
            body.remove("code");
            body.remove("newPassword");
            body.remove("deviceToken");
        }
        return response;
    }

    /**
     * Removes the attempt only after requireAttempt confirms the challenge still matches it;
     * otherwise it throws and leaves the map unchanged.
     */
    void complete(RecoveryChallenge challenge) {
        requireAttempt(challenge);
        attempts.remove(challenge.origin + "\n" + challenge.email);
    }

    /**
     * Throws unless the attempt and challenge still match the pending login on token, origin,
     * email and installation id; a null pending login always fails.
     */
    void requireLogin(RecoveryChallenge challenge,
            SyncStore.PendingAccountLogin pending) {
        Attempt attempt = requireAttempt(challenge);
        if (pending == null
                || !attempt.token.equals(pending.token)
                || !challenge.origin.equals(pending.origin)
                || !challenge.email.equals(pending.email)
                || !challenge.installationId.equals(
                pending.installationId)) {
            throw new IllegalArgumentException(
                    "This recovery is no longer current. Start again.");
        }
    }

    /**
     * Shared lookup for every step after start. It needs the same origin-and-email key and a
     * matching installation id, so a challenge from a replaced attempt is refused.
     */
    private Attempt requireAttempt(RecoveryChallenge challenge) {
        Attempt attempt = attempts.get(
                challenge.origin + "\n" + challenge.email);
        if (attempt == null
                || !attempt.installationId.equals(
                        challenge.installationId)) {
            throw new IllegalArgumentException(
                    "Start password recovery again.");
        }
        return attempt;
    }

    Device[] devices(SyncStore.Config config) throws Exception {
        // Only the health gate is checked here. deviceRevocation is written from each page's
        // reply, so the last page decides the flag that revoke reads.
        JSONObject health = transport.request(
                config.origin, null, "GET", "/healthz", null);
        if (health.optInt("accountDevicesVersion") < 1) {
            throw new IllegalArgumentException(
                    "Device history is not available on this API yet.");
        }
        List<Device> all = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        Set<String> seenAfter = new HashSet<>();
        String after = null;
        // Fetches pages of 50. Each request after the first passes the previous reply's nextAfter,
        // URL-encoded, as after, and a null or missing nextAfter ends the loop.
        do {
            String query = "?limit=50"
                    + (after == null ? "" :
                        "&after=" + java.net.URLEncoder.encode(
                                after, "UTF-8"));
            JSONObject response = transport.request(
                    config.origin, config.token,
                    "GET", "/v1/account/devices" + query, null);
            // Every page is checked the same way; one bad page aborts the whole listing and
            // nothing is returned.
            if (response.optInt("accountDevicesVersion") != 1
                    || !"origin".equals(
                            response.getString("scope"))
                    || !TrustedOrigins.acceptsReply(config.origin,
                            response.getString("origin"))) {
                throw new java.io.IOException(
                        "Unexpected device history origin.");
            }
            deviceRevocation.put(config.origin,
                    response.optInt("deviceRevocationVersion") == 1);
            JSONArray items = response.getJSONArray("devices");
            for (int i = 0; i < items.length(); i++) {
                Device device = new Device(
                        items.getJSONObject(i),
                        config.deviceId);
                // Ids must be unique across all pages, not just within one.
                if (!seenIds.add(device.id)) {
                    throw new java.io.IOException(
                            "Device history repeated an entry.");
                }
                all.add(device);
            }
            after = response.isNull("nextAfter")
                    ? null : response.getString("nextAfter");
            if (after != null) {
                // The cursor must parse as a UUID.
                UUID.fromString(after);
                // A repeated cursor would otherwise loop forever.
                if (!seenAfter.add(after)) {
                    throw new java.io.IOException(
                            "Device history pagination "
                                    + "did not advance.");
                }
            }
        } while (after != null);
        return all.toArray(new Device[0]);
    }

    /**
     * Sends one request to origin and returns the parsed JSON reply; body is null for GET.
     */
    interface Transport {
        JSONObject request(String origin, String token,
                String method, String path, JSONObject body) throws Exception;
    }

    /**
     * One recovery in progress for an origin and email. operationId is fresh per attempt, while
     * installationId and token come from the pending login when there is one.
     */
    private static final class Attempt {
        final String email;
        final String operationId = UUID.randomUUID().toString();
        final String installationId;
        final String token;
        final String legacyToken;
        /**
         * Stays 0 until the first challenge arrives, which the reuse checks treat as unexpired.
         */
        long expiresAtMs;

        Attempt(String email, SyncStore.PendingAccountLogin pending) {
            this.email = email;
            // A random installation id is used only when no pending login supplies one.
            this.installationId = pending == null
                    ? UUID.randomUUID().toString()
                    : pending.installationId;
            this.token = pending == null
                    ? "" : pending.token;
            this.legacyToken = pending == null
                    ? "" : pending.legacyToken;
        }
    }

    /**
     * A checked server challenge tied to the origin, normalised email and installation id it was
     * requested for; requireAttempt matches on these three fields.
     */
    static final class RecoveryChallenge {
        final String origin;
        final String id;
        final String email;
        final String installationId;
        final String maskedEmail;
        final long expiresAtMs;
        final long resendAfterMs;

        RecoveryChallenge(String origin, String email,
                String installationId, JSONObject value) throws Exception {
            // Origin, purpose and delivery status are checked first; a missing key makes getString
            // throw JSONException.
            if (!TrustedOrigins.acceptsReply(origin,
                    value.getString("origin"))
                    || !"PASSWORD_RECOVERY".equals(
                        value.getString("purpose"))
                    || !"REQUESTED".equals(
                        value.getString("deliveryStatus"))) {
                throw new java.io.IOException(
                        "Unexpected recovery response.");
            }
            id = value.getString("id");
            // The challenge id must parse as a UUID.
            UUID.fromString(id);
            this.origin = origin;
            this.email = email;
            this.installationId = installationId;
            maskedEmail = value.getString("maskedEmail");
            expiresAtMs = value.getLong("expiresAtMs");
            resendAfterMs = value.getLong("resendAfterMs");
            // expiresAtMs must be positive, since 0 means "not yet set" in Attempt; resendAfterMs
            // may be 0.
            if (expiresAtMs <= 0 || resendAfterMs < 0) {
                throw new java.io.IOException(
                        "Invalid recovery expiry.");
            }
        }
    }

    /**
     * One entry of the device history, checked against this device's id.
     */
    static final class Device {
        final String id;
        final String name;
        final long createdAtMs;
        final long lastSeenAtMs;
        final boolean current;
        final int activeSessions;
        // Work role assigned after construction; empty until set.
        String workRole = "";

        Device(JSONObject value, String currentDeviceId)
                throws Exception {
            id = value.getString("id");
            // The device id must parse as a UUID.
            UUID.fromString(id);
            name = value.getString("name");
            createdAtMs = value.getLong("createdAtMs");
            // isNull is also true for a missing key, so a null or absent lastSeenAtMs is stored as
            // 0.
            lastSeenAtMs = value.isNull("lastSeenAtMs")
                    ? 0 : value.getLong("lastSeenAtMs");
            // With a null currentDeviceId, id.equals returns false, so every entry must then
            // report current=false.
            current = value.getBoolean("current");
            activeSessions = value.getInt("activeSessions");
            // The current flag must match this device's id, and
            // timestamps and session counts must not be negative.
            if (current != id.equals(currentDeviceId)
                    || createdAtMs < 0
                    || lastSeenAtMs < 0
                    || activeSessions < 0) {
                throw new java.io.IOException(
                        "Unexpected device metadata.");
            }
        }
    }

    /**
     * Working-device capacity and roles for one account, parsed from JSON and rejected as a whole
     * if any count, key or role fails its check.
     */
    static final class WorkDevices {
        final int used;
        final int limit;
        /** Server-reported count of currently-active matches; zero when absent. */
        final int concurrentMatches;
        /** Server-reported cap on concurrently-active matches; -1 when absent or null (unlimited). */
        final int maxConcurrentMatches;
        final int masters;
        final int referees;
        final int markers;
        private final Map<String, String> roles =
                new HashMap<>();

        WorkDevices(JSONObject value, String globalAccountId)
                throws Exception {
            // Rejects the reply before reading anything else if its globalAccountId differs; the
            // globalAccountId argument must not be null.
            if (!globalAccountId.equals(
                    value.getString("globalAccountId"))) {
                throw new java.io.IOException(
                        "Device roles belong to another account.");
            }
            used = value.getInt("workingDevices");
            limit = value.isNull("maxWorkingDevices")
                    ? -1 : value.getInt("maxWorkingDevices");
            concurrentMatches = value.optInt(
                    "concurrentMatches", 0);
            // isNull is true for a missing key too, so absent or null gives -1. optInt's default
            // of 1 only applies when the value is present but not a number.
            maxConcurrentMatches = value.isNull(
                    "maxConcurrentMatches")
                    ? -1 : value.optInt(
                        "maxConcurrentMatches", 1);
            JSONArray items = value.getJSONArray("devices");
            int masterCount = 0;
            int refereeCount = 0;
            int markerCount = 0;
            Set<String> installationKeys = new HashSet<>();
            // used must be 0 to 10000, a set limit 1 to 10000, and the devices array must hold
            // exactly used rows. Example: workingDevices 3 with 2 rows fails; workingDevices 3
            // with 3 rows and maxWorkingDevices null passes.
            if (used < 0 || used > 10000
                    || limit != -1 && (limit < 1 || limit > 10000)
                    || concurrentMatches < 0
                    || maxConcurrentMatches != -1
                            && maxConcurrentMatches < 1
                    || items.length() != used) {
                throw new java.io.IOException(
                        "Invalid device capacity.");
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.getJSONObject(i);
                String role = row.getString("role");
                // installationKey must be 64 lowercase hex chars
                // and unique across rows.
                String key = row.getString("installationKey");
                if (!key.matches("[a-f0-9]{64}")
                        || !installationKeys.add(key)) {
                    throw new java.io.IOException(
                            "Invalid device role identity.");
                }
                if ("MASTER".equals(role)) {
                    masterCount++;
                } else if ("REFEREE".equals(role)) {
                    refereeCount++;
                } else if ("MARKER".equals(role)) {
                    markerCount++;
                } else {
                    throw new java.io.IOException(
                            "Unknown device role.");
                }
                JSONArray origins = row.optJSONArray(
                        "origins");
                // Rows without origins still count towards the role totals.
                if (origins == null) continue;
                for (int o = 0; o < origins.length(); o++) {
                    JSONObject origin =
                            origins.getJSONObject(o);
                    String deviceId =
                            origin.getString("deviceId");
                    // Each device id must parse as a UUID and
                    // map to one role only.
                    UUID.fromString(deviceId);
                    // The same device id may appear again under the same role; only a different
                    // role conflicts.
                    String previousRole = roles.put(
                            deviceId, role);
                    if (previousRole != null
                            && !previousRole.equals(role)) {
                        throw new java.io.IOException(
                                "Conflicting device roles.");
                    }
                }
            }
            masters = masterCount;
            referees = refereeCount;
            markers = markerCount;
        }

        int available() {
            // Returns -1 for unlimited, otherwise the free slots floored at 0. Example: limit 5
            // and used 3 give 2; used 6 gives 0, not -1.
            return limit < 0 ? -1
                    : Math.max(0, limit - used);
        }

        String roleFor(String deviceId) {
            // Returns an empty string for a device id that no row's origins list.
            return roles.getOrDefault(deviceId, "");
        }
    }
}
