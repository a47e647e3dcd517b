/*
 * Activates this installation for one account and one role, checks saved activations before local
 * or remote work starts, and records signed match admissions. The RSA key read from an app asset
 * is passed to every QuotaGrant.verify call, and all state is kept in one private
 * SharedPreferences file under keys suffixed by the account scope. ensure and refreshExistingLease
 * post a signed activate request through the caller's Transport and accept stores the reply;
 * cached then re-checks that stored grant against the signed-in profile, role, host key, plan and
 * an estimated server clock. The admission, release and pending-create methods build on that
 * grant, and several synchronized methods take this object's lock before locking the SyncStore
 * passed to them.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuotaAccess {
    static final String ROUTE = "/v1/account/work-devices";
    /**
     * Role names compared with grant roles and request role fields; retryRelease also joins them
     * into the pattern "MASTER|REFEREE|MARKER".
     */
    static final String MASTER = "MASTER", REFEREE = "REFEREE", MARKER = "MARKER";

    /**
     * Posts a JSON body to an origin with the account token and returns the parsed reply; a
     * failure is reported by throwing, and admitOnline inspects the thrown exception to decide
     * whether a saved request may be discarded.
     */
    interface Transport {
        JSONObject post(String origin, String token, JSONObject body) throws Exception;
    }

    private final Context context;
    /**
     * Single store for grant., floor., revalidate., selected., selectionTime., release., match.,
     * work., pending-create., online-admit., migration. and marker. entries; most writes use
     * commit and turn a false result into an exception.
     */
    private final SharedPreferences saved;
    /**
     * This installation's identity; its keyId must equal the installationKey of any grant this
     * class accepts as its own, and it signs requests and admissions.
     */
    private final QuotaIdentity identity;
    /**
     * Public RSA key read once from the asset and handed to each QuotaGrant.verify call.
     */
    private final PublicKey authority;
    /**
     * Incremented after each successful retire that writes a new release, and read under the same
     * lock, so a caller can compare two readings to see whether a retirement happened in between.
     */
    private long retirementGeneration;

    QuotaAccess(Context context) throws Exception {
        // Keeps the application context, because this object outlives any single screen that
        // creates it.
        this.context = context.getApplicationContext();
        saved = this.context.getSharedPreferences("account-work-permissions-v1", Context.MODE_PRIVATE);
        identity = new QuotaIdentity();
        try (InputStream input = this.context.getAssets().open("quota-authority-public.spki");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                // The size check runs before each write, so at most 4096 bytes are accepted: four
                // full 1024-byte reads reach exactly 4096 and pass, and any further byte makes the
                // next chunk fail.
                if (output.size() + read > 4096) throw new Exception("Invalid activation authority.");
                output.write(buffer, 0, read);
            }
            // The asset is read as ASCII text, trimmed of surrounding whitespace, decoded by
            // QuotaIdentity.decode and parsed as an X.509 SubjectPublicKeyInfo RSA key; a parse
            // failure makes the constructor throw.
            authority = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(QuotaIdentity.decode(new String(output.toByteArray(), StandardCharsets.US_ASCII).trim())));
        }
    }

    String installationKey() { return identity.keyId; }
    PublicKey matchCertificateAuthority() { return authority; }
    /**
     * Synchronized so that it sees the increment made inside the synchronized retire.
     */
    synchronized long retirementGeneration() { return retirementGeneration; }

    /**
     * Builds the per-account key suffix federationId + "." + globalAccountId, for example "f1.a9"
     * giving the key "grant.f1.a9"; a null profile or one without a federation throws, so every
     * key built through here also enforces sign-in.
     */
    private static String scope(SyncStore.AccountProfile profile) throws Exception {
        if (profile == null || !profile.hasFederation()) {
            throw new Exception("Sign in before connecting a remote or activating an account device.");
        }
        return profile.federationId + "." + profile.globalAccountId;
    }

    /**
     * Non-throwing form of the sign-in check, for callers that only need a yes or no.
     */
    static boolean signedAccount(SyncStore store) {
        SyncStore.Config config = store.config();
        SyncStore.AccountProfile profile = store.accountProfile(config.origin);
        return config.cachedAccountAuthorized() && profile != null && profile.hasFederation();
    }

    /**
     * Requires the cached authorization flag first and then a federated profile for the current
     * origin; scope is called only for its exception, and its return value is discarded.
     */
    private SyncStore.AccountProfile profile(SyncStore store) throws Exception {
        SyncStore.Config config = store.config();
        if (!config.cachedAccountAuthorized()) throw new Exception("Sign in before connecting a remote.");
        SyncStore.AccountProfile profile = store.accountProfile(config.origin);
        scope(profile);
        return profile;
    }

    /**
     * Settings.Global.BOOT_COUNT is not available on every device, so -1 means unknown and makes
     * trustedNow fall back to the wall clock.
     */
    private int boot() {
        try { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT); }
        catch (Exception ignored) { return -1; }
    }

    /**
     * Estimates server time from the saved activation record without trusting the device clock
     * alone, and never returns a value below the saved floor for that scope.
     */
    private long trustedNow(JSONObject record) throws Exception {
        long elapsed = SystemClock.elapsedRealtime();
        long recordedElapsed = record.getLong("elapsed");
        long serviceTime = record.getLong("serverTime");
        int boot = boot();
        // Within the same boot, with a monotonic clock that has not gone backwards, it adds
        // elapsed time to the server time: serverTime 1,000,000, recorded elapsed 50,000, current
        // elapsed 80,000 gives 1,030,000; otherwise it adds the wall-clock delta since wallTime,
        // and addExact or subtractExact throw on overflow.
        long estimate = boot >= 0 && boot == record.getInt("boot") && elapsed >= recordedElapsed
                ? Math.addExact(serviceTime, elapsed - recordedElapsed)
                : Math.addExact(serviceTime, Math.subtractExact(System.currentTimeMillis(), record.getLong("wallTime")));
        String floorKey = "floor." + record.getString("scope");
        // The floor starts at the record's serverTime and can only rise: with a saved floor of
        // 1,040,000 and an estimate of 1,030,000 the result is 1,040,000, so turning the clock
        // back cannot reopen an expired window.
        long floor = Math.max(serviceTime, saved.getLong(floorKey, serviceTime));
        long now = Math.max(floor, estimate);
        // The floor is written only when it advances, which avoids a disk write on every check; a
        // failed commit throws instead of returning a time that was not persisted.
        if (now > floor && !saved.edit().putLong(floorKey, now).commit()) throw new Exception("Could not save this device's activation time.");
        return now;
    }

    private JSONObject record(SyncStore.AccountProfile profile) throws Exception {
        // An empty value means the scope was never activated or has been retired, and both cases
        // ask the user to connect.
        String value = saved.getString("grant." + scope(profile), "");
        if (value.isEmpty()) throw new Exception("Connect once to activate this device.");
        return new JSONObject(value);
    }

    /**
     * Marks the signed-in account as needing one online activation before cached grants are
     * honoured again; the lock order is this object and then the store, and the flag is cleared
     * only by accept.
     */
    synchronized void requireLoginRevalidation(SyncStore store, SyncStore.Config scoped) throws Exception {
        synchronized (store) {
            // The scoped config captured when sign-in started must still be the store's current
            // account, or the flag would be set for a different account.
            if (scoped == null || !store.isAccountCurrent(scoped)) {
                throw new Exception("Account changed during sign in.");
            }
            SyncStore.AccountProfile profile = store.accountProfile(scoped.origin);
            // The profile for that origin must carry a federation and the same account and origin
            // as the captured config.
            if (profile == null || !profile.hasFederation() || !scoped.accountId.equals(profile.accountId)
                || !scoped.origin.equals(profile.origin)) {
                throw new Exception("Account changed during sign in.");
            }
            if (!saved.edit().putLong("revalidate." + scope(profile), 1L).commit()) {
                throw new Exception("Could not save this device's sign-in verification.");
            }
        }
    }

    private boolean loginRevalidationRequired(SyncStore.AccountProfile profile) throws Exception {
        // Any nonzero stored value counts as pending; requireLoginRevalidation writes 1 and accept
        // removes the key.
        return saved.getLong("revalidate." + scope(profile), 0L) != 0L;
    }

    /**
     * Returns the saved grant only when every local check passes, and otherwise throws a message
     * telling the user what to do; ensure treats any such exception as a reason to activate
     * online.
     */
    QuotaGrant cached(SyncStore store, String role, String hostKey) throws Exception {
        SyncStore.AccountProfile profile = profile(store);
        JSONObject record = record(profile);
        // The revalidation check comes before grant verification, so a fresh sign-in always forces
        // one round trip even when the stored grant is otherwise good.
        if (loginRevalidationRequired(profile)) {
            throw new Exception("Connect once to verify this device after signing in.");
        }
        QuotaGrant grant = QuotaGrant.verify(record.getJSONObject("grant"), authority);
        // The grant must belong to this account and installation and match the requested role,
        // with the host key compared after QuotaIdentity.safe on the caller's value, so an
        // activation for one controller cannot be reused for another.
        if (!grant.sameAccount(profile) || !identity.keyId.equals(grant.installationKey)
            || !role.equals(grant.role) || !QuotaIdentity.safe(hostKey).equals(grant.hostKey)) {
            throw new Exception("Activate this device for its selected role.");
        }
        // The clock is read only after the binding checks pass, so trustedNow advances the floor
        // only for a matching grant.
        long now = trustedNow(record);
        // Referee and marker roles need both RemoteAccessPolicy.signedRoleAllowed for the profile
        // plan against the grant plan and the matching PlanPolicy feature at the estimated time,
        // so an expired subscription blocks them even while the grant is still valid.
        if ((MARKER.equals(role) || REFEREE.equals(role))
                && (!RemoteAccessPolicy.signedRoleAllowed(role, profile.plan, grant.plan)
                || (MARKER.equals(role)
                ? !PlanPolicy.of(profile.plan, profile.proExpiresAtMs, now).marker
                : !PlanPolicy.of(profile.plan, profile.proExpiresAtMs, now).referee))) {
            throw new Exception(RemoteAccessPolicy.required(role));
        }
        // A master grant records the plan tier it was issued for; if the profile's current tier
        // differs, the grant is refused until a new activation reflects the change.
        if (MASTER.equals(role) && !PlanPolicy.of(profile.plan, profile.proExpiresAtMs, now).tier.equals(grant.plan)) {
            throw new Exception("Connect once to refresh this device after the plan change.");
        }
        // Expiry is checked last, so the more specific account, role and plan messages take
        // priority.
        if (!grant.validAt(now)) throw new Exception("Connect once to renew this device before starting new work.");
        return grant;
    }

    /**
     * Returns the cached grant when it passes, and otherwise performs an online activation and
     * stores the result.
     */
    synchronized QuotaGrant ensure(SyncStore store, String role, String hostKey, Transport transport) throws Exception {
        // The profile is read outside the try, so a missing sign-in throws directly instead of
        // being swallowed and turned into a network call.
        SyncStore.AccountProfile profile = profile(store);
        try {
            return cached(store, role, hostKey);
        } catch (Exception ignored) {
            SyncStore.Config config = store.config();
            if (!config.ready()) throw new Exception("Connect once to activate this working device.");
            // A queued release for this scope is sent and confirmed first, so the server frees the
            // old activation before this one asks for a new one; a failure there aborts the
            // activation.
            retryRelease(profile, config, transport);
            JSONObject old = null;
            try { old = record(profile); } catch (Exception ignoredRecord) { /* first activation or released */ }
            if (old != null) {
                QuotaGrant current = QuotaGrant.verify(old.getJSONObject("grant"), authority);
                // An existing activation can only be renewed for the same role and host key;
                // switching needs release or releaseRole first.
                if (!role.equals(current.role) || !QuotaIdentity.safe(hostKey).equals(current.hostKey)) {
                    throw new Exception("Release this device's current role before changing it.");
                }
            }
            JSONObject request = identity.request(profile.federationId, profile.globalAccountId, "activate", role, hostKey, "", "", "");
            JSONObject response = transport.post(config.origin, config.token, request);
            // The account is re-read after the network call, because the user may have signed out
            // or switched accounts while the request was in flight.
            if (!sameScope(store, config, profile)) {
                throw new Exception("Account changed during activation. Sign in to the same account to release this reservation.");
            }
            return accept(profile, request, response);
        }
    }

    /**
     * Renews the stored activation with its own role and host key; with no stored activation it
     * returns quietly, as there is nothing to refresh.
     */
    synchronized void refreshExistingLease(SyncStore store, Transport transport) throws Exception {
        SyncStore.AccountProfile profile = profile(store);
        JSONObject record;
        try {
            record = record(profile);
        } catch (Exception unavailable) {
            return;
        }
        QuotaGrant current = QuotaGrant.verify(record.getJSONObject("grant"), authority);
        // The stored grant must still belong to this account and installation before its role and
        // host key are sent back to the server.
        if (!current.sameAccount(profile) || !identity.keyId.equals(current.installationKey)) {
            throw new Exception("Account activation changed.");
        }
        SyncStore.Config config = store.config();
        JSONObject request = identity.request(
                profile.federationId, profile.globalAccountId, "activate", current.role,
                current.hostKey, "", "", "");
        JSONObject response = transport.post(config.origin, config.token, request);
        if (!sameScope(store, config, profile)) throw new Exception("Account changed during activation.");
        accept(profile, request, response);
    }

    /**
     * True only when the account is still authorized, the connection epoch and token are
     * unchanged, and the profile has the same federation and global account as before the request.
     */
    private boolean sameScope(
            SyncStore store, SyncStore.Config before, SyncStore.AccountProfile expected) {
        SyncStore.Config now = store.config();
        SyncStore.AccountProfile profile = store.accountProfile(now.origin);
        return now.cachedAccountAuthorized()
                && before.connectionEpoch == now.connectionEpoch
                && before.token.equals(now.token)
                && profile != null
                && expected.federationId.equals(profile.federationId)
                && expected.globalAccountId.equals(profile.globalAccountId);
    }

    /**
     * Checks an activation reply and saves it as the scope's record, which cached and trustedNow
     * later read.
     */
    private QuotaGrant accept(SyncStore.AccountProfile profile, JSONObject request, JSONObject response) throws Exception {
        // The reply must echo this request's operationId and this installation's key, so a reply
        // meant for another request or device is refused.
        if (!request.getString("operationId").equals(response.getString("operationId"))
            || !identity.keyId.equals(response.getString("installationKey"))) {
            throw new Exception("Activation reply belongs to another device.");
        }
        QuotaGrant grant = QuotaGrant.verify(response.getJSONObject("grant"), authority);
        // The server's own time is used for the validity check and becomes the new floor,
        // replacing whatever the device clock says.
        long now = response.getLong("serverTimeMs");
        // The returned grant must match the request's role and host key, with the host key
        // defaulting to empty when the request has none.
        if (!grant.sameAccount(profile) || !identity.keyId.equals(grant.installationKey)
            || !grant.role.equals(request.getString("role"))
            || !grant.hostKey.equals(request.optString("hostKey", ""))
            || !grant.validAt(now)) throw new Exception("Activation reply is not valid for this account.");
        // Saves the serverTime, elapsed, boot and wallTime values that trustedNow combines, so it
        // can move the clock forward from this reply.
        JSONObject record = new JSONObject()
                .put("grant", grant.envelope).put("serverTime", now)
                .put("elapsed", SystemClock.elapsedRealtime()).put("boot", boot())
                .put("wallTime", System.currentTimeMillis())
                .put("scope", scope(profile));
        // Read before the editor removes the flag; after a sign-in revalidation the saved match
        // selection is dropped rather than kept from the previous session.
        boolean reverified = loginRevalidationRequired(profile);
        String selectedKey = "selected." + scope(profile);
        SharedPreferences.Editor editor = saved.edit()
                .putString("grant." + scope(profile), record.toString())
                .putLong("floor." + scope(profile), now).remove("revalidate." + scope(profile));
        if (reverified) editor.remove(selectedKey);
        // When a master activation has no selected match, the server's device list may name one
        // for this installation; the first entry for this key decides, null matchId entries are
        // skipped, and an empty matchId ends the search without choosing.
        if (!reverified && MASTER.equals(grant.role) && !saved.contains(selectedKey)) {
            JSONArray devices = response.optJSONArray("devices");
            if (devices != null) for (int index = 0; index < devices.length(); ++index) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null || !identity.keyId.equals(device.optString("installationKey", ""))
                        || device.isNull("matchId")) continue;
                String matchId = device.optString("matchId", "");
                if (!matchId.isEmpty()) {
                    // A malformed matchId throws IllegalArgumentException before commit, so none
                    // of the edits in this editor are saved.
                    UUID.fromString(matchId);
                    editor.putString(selectedKey, matchId);
                }
                break;
            }
        }
        // Grant, floor, flag removal and selection are written in one commit, so they change
        // together or not at all.
        if (!editor.commit()) throw new Exception("Could not save device activation.");
        return grant;
    }

    /**
     * Turns the saved grant into a queued release request and returns it, or returns the already
     * queued one; it returns null when nothing is activated.
     */
    synchronized JSONObject retire(SyncStore.AccountProfile profile) throws Exception {
        String accountScope = scope(profile);
        String pendingRelease = saved.getString("release." + accountScope, "");
        // An existing queued release is returned unchanged, so repeated calls resend the same
        // operation instead of building new ones.
        if (!pendingRelease.isEmpty()) return new JSONObject(pendingRelease);
        String value = saved.getString("grant." + accountScope, "");
        if (value.isEmpty()) return null;
        QuotaGrant grant = QuotaGrant.verify(new JSONObject(value).getJSONObject("grant"), authority);
        if (!grant.sameAccount(profile) || !identity.keyId.equals(grant.installationKey)) {
            throw new Exception("The saved activation belongs to another account or device.");
        }
        JSONObject body = identity.request(
                profile.federationId, profile.globalAccountId, "release", grant.role,
                grant.hostKey, "", "", grant.grantId);
        // The queued release is written and the grant and selection are removed in one commit, so
        // the device never holds both an active grant and its pending release.
        if (!saved.edit().putString("release." + accountScope, body.toString())
                .remove("grant." + accountScope).remove("selected." + accountScope).commit()) {
            throw new Exception("Could not retire this device activation.");
        }
        ++retirementGeneration;
        return body;
    }

    /**
     * Sends the queued release for this scope, if there is one, and removes it only after the
     * server echoes its operationId; any failure leaves it queued for the next attempt.
     */
    private void retryRelease(SyncStore.AccountProfile profile, SyncStore.Config config, Transport transport) throws Exception {
        String releaseKey = "release." + scope(profile);
        String retired = saved.getString(releaseKey, "");
        if (retired.isEmpty()) return;
        JSONObject body = new JSONObject(retired);
        // The queued body must match the current session, origin and a non-empty token, be a
        // version 1 release from this identity for one of the three roles, and carry no match
        // fields; String.matches tests the whole role string.
        if (!config.accountSession || !config.accountId.equals(profile.accountId)
            || !config.origin.equals(profile.origin) || config.token.isEmpty()
            || body.optInt("version") != 1 || !"release".equals(body.optString("action"))
            || !identity.spki.equals(body.optString("publicKey"))
            || !body.optString("role").matches(MASTER + "|" + REFEREE + "|" + MARKER)
            || !body.optString("matchId", "").isEmpty()
            || !body.optString("previousMatchId", "").isEmpty()) {
            throw new Exception("The saved release belongs to another account or device.");
        }
        // Re-checks this installation's own signature over the stored body before sending it, so a
        // changed or foreign saved request is refused.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(identity.publicKey);
        verifier.update(QuotaIdentity.requestBytes(profile.federationId, profile.globalAccountId, body));
        if (!verifier.verify(QuotaIdentity.decode(body.getString("signature")))) {
            throw new Exception("The saved device release could not be verified.");
        }
        JSONObject reply = transport.post(config.origin, config.token, body);
        if (!body.getString("operationId").equals(reply.optString("operationId", ""))) {
            throw new Exception("Release confirmation could not be verified.");
        }
        if (!saved.edit().remove(releaseKey).commit()) {
            throw new Exception("Could not save the release confirmation.");
        }
    }

    /**
     * Synchronized entry point for sending a queued release, for callers that hold a profile and
     * config of their own.
     */
    synchronized void retryRetired(SyncStore.AccountProfile profile, SyncStore.Config config, Transport transport) throws Exception {
        retryRelease(profile, config, transport);
    }

    /**
     * Retires first so the release survives a later network failure; it is sent only when the
     * config is ready, and otherwise waits for ensure or retryRetired.
     */
    synchronized void release(SyncStore store, Transport transport) throws Exception {
        SyncStore.AccountProfile profile = profile(store);
        retire(profile);
        SyncStore.Config config = store.config();
        if (config.ready()) retryRelease(profile, config, transport);
    }

    synchronized void releaseRole(SyncStore store, String role, Transport transport) throws Exception {
        // Uses the store's config as read now as the expected context, so the context check inside
        // cannot fail on a change that happened earlier.
        releaseRole(store, role, store.config(), transport);
    }

    /**
     * Releases the given role only when the saved grant or pending release
     * belongs to it. The network POST runs outside the store lock.
     */
    synchronized void releaseRole(
            SyncStore store, String role, SyncStore.Config scoped, Transport transport) throws Exception {
        // Role names are checked before any lock is taken, so an unknown role throws without
        // touching saved state.
        if (!MASTER.equals(role) && !REFEREE.equals(role) && !MARKER.equals(role)) {
            throw new Exception("Invalid device role.");
        }
        SyncStore.Config config;
        SyncStore.AccountProfile profile;
        // The decision and the retire happen under the store lock, so the account cannot change
        // between checking the grant and queuing its release.
        synchronized (store) {
            if (!store.isSameLocalContext(scoped)) {
                throw new Exception("The device role changed. Try again.");
            }
            config = store.config();
            profile = profile(store);
            String scope = scope(profile);
            String value = saved.getString("grant." + scope, "");
            if (!value.isEmpty()) {
                QuotaGrant grant = QuotaGrant.verify(
                        new JSONObject(value).getJSONObject("grant"), authority);
                if (!grant.sameAccount(profile)
                        || !identity.keyId.equals(grant.installationKey)) {
                    throw new Exception("The saved activation belongs to another account or device.");
                }
                // A grant held for a different role is left alone and nothing is sent.
                if (!role.equals(grant.role)) return;
                retire(profile);
            } else {
                // With no grant, only a queued release for the same role is resent; no queue, or
                // one for another role, ends the call.
                String retired = saved.getString("release." + scope, "");
                if (retired.isEmpty()
                        || !role.equals(new JSONObject(retired).optString("role", ""))) {
                    return;
                }
            }
        }
        if (config.ready()) retryRelease(profile, config, transport);
    }

    synchronized String selectedWorkMatch(SyncStore store) throws Exception {
        // Returns "" when no match is selected, and throws when a stored ID is not a UUID.
        String id = saved.getString("selected." + scope(profile(store)), "");
        if (!id.isEmpty()) UUID.fromString(id);
        return id;
    }

    synchronized String currentRole(SyncStore store) throws Exception {
        SyncStore.AccountProfile profile = profile(store);
        String value = saved.getString("grant." + scope(profile), "");
        // An empty string means no activation is stored for this account.
        if (value.isEmpty()) return "";
        QuotaGrant grant = QuotaGrant.verify(new JSONObject(value).getJSONObject("grant"), authority);
        if (!grant.sameAccount(profile) || !identity.keyId.equals(grant.installationKey)) {
            throw new Exception("The saved activation belongs to another account or device.");
        }
        return grant.role;
    }

    /**
     * Checks whether the given match is the one this master device has a signed admission for; any
     * exception, including a malformed ID or missing record, gives false.
     */
    synchronized boolean currentWorkAdmitted(SyncStore store, String matchId) {
        try {
            UUID.fromString(matchId);
            SyncStore.AccountProfile profile = profile(store);
            if (loginRevalidationRequired(profile)) return false;
            QuotaGrant current = QuotaGrant.verify(record(profile).getJSONObject("grant"), authority);
            // The current grant must be a master grant for this account and installation, and the
            // match must be the selected one.
            if (!MASTER.equals(current.role) || !current.sameAccount(profile)
                || !identity.keyId.equals(current.installationKey)
                || !matchId.equals(selectedWorkMatch(store))) return false;
            JSONObject admission = savedWorkAdmission(matchId);
            if (admission == null) return false;
            QuotaGrant grant = QuotaGrant.verify(admission.getJSONObject("grant"), authority);
            long admittedAtMs = admission.getLong("admittedAtMs");
            // The admission found under work. or match. must name the same match and carry a
            // master grant for this account and installation that was valid at its admittedAtMs.
            if (!grant.sameAccount(profile) || !MASTER.equals(grant.role)
                    || !identity.keyId.equals(grant.installationKey)
                    || !matchId.equals(admission.getString("matchId"))
                    || !grant.validAt(admittedAtMs)) return false;
            // Finally this installation's signature over the admission fields must verify, so an
            // edited saved admission is rejected.
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(identity.publicKey);
            verifier.update(QuotaIdentity.admissionBytes(grant, matchId, admittedAtMs, admission.optString("previousMatchId", "")));
            return verifier.verify(QuotaIdentity.decode(admission.getString("signature")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Picks an admission time that strictly increases for each scope: with previous 5,000 and now
     * 4,990 the result is 5,001, so no two admissions share or reverse a timestamp.
     */
    private long nextAdmissionTime(SyncStore store, QuotaGrant grant) throws Exception {
        SyncStore.AccountProfile profile = profile(store);
        JSONObject record = record(profile);
        long now = trustedNow(record);
        long previous = saved.getLong("selectionTime." + scope(profile), 0L);
        long admittedAtMs = Math.max(now, Math.addExact(previous, 1L));
        // A time pushed past the grant's expiry by the +1 rule is refused like an expired grant.
        if (!grant.validAt(admittedAtMs)) {
            throw new Exception("Connect once to renew this device before starting new work.");
        }
        return admittedAtMs;
    }

    synchronized JSONObject admitLocalMatch(SyncStore store, String matchId) throws Exception {
        return admitLocalMatch(store, matchId, "");
    }

    /**
     * Records an offline, signed admission for a new match; a match that already has one returns
     * it unchanged after checking that it belongs to this account and installation.
     */
    synchronized JSONObject admitLocalMatch(
            SyncStore store,
            String matchId,
            String previousMatchId) throws Exception {
        UUID.fromString(matchId);
        String value = saved.getString("match." + matchId, "");
        if (!value.isEmpty()) {
            JSONObject existing = new JSONObject(value);
            QuotaGrant grant = QuotaGrant.verify(existing.getJSONObject("grant"), authority);
            if (!grant.sameAccount(profile(store)) || !identity.keyId.equals(grant.installationKey)
                || !matchId.equals(existing.getString("matchId"))) {
                throw new Exception("The saved match activation belongs to another account.");
            }
            return existing;
        }
        // With no previous match given, the currently selected match becomes the predecessor, so
        // admissions form a chain.
        if (QuotaIdentity.safe(previousMatchId).isEmpty()) {
            previousMatchId = selectedWorkMatch(store);
        }
        QuotaGrant grant = cached(store, MASTER, "");
        // Grants on admission policy 2 or later do not allow offline admission and need
        // admitOnlineMatch instead.
        if (grant.admissionPolicyVersion >= 2) {
            throw new Exception("Connect to reserve this match before starting it.");
        }
        long admittedAtMs = nextAdmissionTime(store, grant);
        JSONObject admission = new JSONObject()
                .put("grant", grant.envelope).put("matchId", matchId)
                .put("previousMatchId", QuotaIdentity.safe(previousMatchId))
                .put("admittedAtMs", admittedAtMs)
                .put("signature", identity.sign(QuotaIdentity.admissionBytes(grant, matchId, admittedAtMs, previousMatchId)));
        // The admission, selection and selection time are committed together, so the next
        // nextAdmissionTime sees this time as the previous one.
        if (!saved.edit().putString("match." + matchId, admission.toString())
                .putString("selected." + scope(profile(store)), matchId)
                .putLong("selectionTime." + scope(profile(store)), admittedAtMs).commit()) {
            throw new Exception("Could not save the match activation.");
        }
        return admission;
    }

    /**
     * Returns the retained ID for a pending match setup, allocating and saving
     * one when none is pending.
     */
    synchronized String pendingCreateId(SyncStore store, String antecedentKey) throws Exception {
        // Uses the store's config as read now as the expected context.
        return pendingCreateId(store, store.config(), antecedentKey);
    }

    synchronized String pendingCreateId(
            SyncStore store,
            SyncStore.Config scope,
            String antecedentKey) throws Exception {
        // No recovered ID, so a fresh random UUID is allocated when nothing is pending.
        return pendingCreateId(store, scope, antecedentKey, null);
    }

    /**
     * Reduces the setup description to a SHA-256 hex string stored as the pending "intent"; a null
     * value or one longer than 16,384 characters throws.
     */
    private static String createFingerprint(String value) throws Exception {
        if (value == null || value.length() > 16_384) throw new Exception("Invalid match setup.");
        return QuotaIdentity.hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the retained start ID without allocating one.
     */
    String existingCreateId(SyncStore store, SyncStore.Config scope, String antecedentKey)
            throws Exception {
        // Locks only the store, and throws if the local context changed since the caller's config
        // was taken.
        synchronized (store) {
            if (!store.isSameLocalContext(scope)) {
                throw new Exception("The device role changed. Try again.");
            }
            String pendingKey = "pending-create." + scope(profile(store));
            String value = saved.getString(pendingKey, "");
            if (value.isEmpty()) return null;
            JSONObject pending = new JSONObject(value);
            // A pending ID is handed out only for the same setup intent; a different setup throws
            // until the pending one is completed or abandoned.
            if (!createFingerprint(antecedentKey).equals(pending.getString("intent"))) {
                throw new Exception(
                        "A previous match setup is waiting to be saved. Retry that setup first.");
            }
            return pending.getString("id");
        }
    }

    synchronized String pendingCreateId(
            SyncStore store,
            SyncStore.Config scope,
            String antecedentKey,
            String recoveredId) throws Exception {
        // The check and the save happen under the store lock, so two calls for the same setup
        // cannot allocate two IDs.
        synchronized (store) {
            String pending = existingCreateId(store, scope, antecedentKey);
            if (pending != null) return pending;
            String pendingKey = "pending-create." + scope(profile(store));
            String id = recoveredId == null ? UUID.randomUUID().toString() : recoveredId;
            // A recovered ID already known as a session or admitted locally means the earlier
            // create is still being settled, so it is not reused.
            if (recoveredId != null && (store.containsSessionId(id) || saved.contains("match." + id))) {
                throw new Exception(
                        "The server is confirming the previous match. Try again shortly.");
            }
            // The ID is saved with its intent before being returned, so a restart reuses the same
            // ID for the same setup.
            if (!saved.edit().putString(pendingKey, new JSONObject()
                    .put("id", id).put("intent", createFingerprint(antecedentKey)).toString()).commit()) {
                throw new Exception("Could not save the match activation.");
            }
            return id;
        }
    }

    /**
     * Requests a match reservation on the backup origin for this scoring tablet.
     */
    BackupSlot requestBackupSlot(
            SyncStore store,
            SyncStore.Config initialScope,
            SyncStore.Config backup,
            QuotaGrant activation,
            Transport transport) throws Exception {
        // The backup must be a secondary origin on which the store lets the initial scope
        // continue.
        if (!ServerAccessPolicy.secondary(backup.origin)
                || !store.mayContinueOnOrigin(initialScope, backup)) {
            throw new Exception("Link both servers to this scoring tablet first.");
        }
        SyncStore.AccountProfile profile = store.accountProfile(backup.origin);
        // Only a master activation of this installation for the backup origin's account may
        // request a slot.
        if (!activation.sameAccount(profile)
                || !identity.keyId.equals(activation.installationKey)
                || !MASTER.equals(activation.role)) {
            throw new Exception("Activate this scoring tablet before preparing a backup match.");
        }
        // Sends a "list" request tied to the activation's grantId with empty host key and match
        // fields, and expects the reservation in the reply.
        JSONObject request = identity.request(
                profile.federationId, profile.globalAccountId, "list", MASTER,
                "", "", "", activation.grantId);
        JSONObject reply = transport.post(backup.origin, backup.token, request);
        // The account is re-checked after the network call, because the reply is useless if the
        // session changed meanwhile.
        if (!store.mayContinueOnOrigin(initialScope, backup)) {
            throw new Exception("The account changed. Start the match again.");
        }
        return BackupSlot.read(reply, request.getString("operationId"), identity.keyId);
    }

    synchronized void completePendingCreate(
            SyncStore store,
            SyncStore.Config scope,
            String id) throws Exception {
        // Clears the pending create only when its saved ID equals the given one; a missing or
        // different entry is left alone, and commit is only attempted on a match.
        synchronized (store) {
            if (!store.isSameLocalContext(scope)) {
                throw new Exception("The device role changed. Try again.");
            }
            String pendingKey = "pending-create." + scope(profile(store));
            String value = saved.getString(pendingKey, "");
            if (!value.isEmpty() && id.equals(new JSONObject(value).getString("id"))
                    && !saved.edit().remove(pendingKey).commit()) {
                throw new Exception("Could not save the match activation.");
            }
        }
    }

    synchronized void completePendingCreate(SyncStore store, String id) throws Exception {
        // Uses the store's config as read now as the expected context.
        completePendingCreate(store, store.config(), id);
    }

    /**
     * Clears a pending setup only when no admission or server request for it
     * has been saved on this device.
     */
    synchronized void abandonUnsentPendingCreate(SyncStore store, SyncStore.Config scope, String id)
            throws Exception {
        // Returns without change when the context moved or the store already has a session with
        // this ID.
        synchronized (store) {
            if (!store.isSameLocalContext(scope) || store.containsSessionId(id)) return;
            String accountScope = scope(profile(store));
            String pendingKey = "pending-create." + accountScope;
            String value = saved.getString(pendingKey, "");
            // Any saved match. or work. admission, or a saved online create request, means the
            // setup may already have reached the server, so the pending ID is kept.
            if (value.isEmpty() || !id.equals(new JSONObject(value).getString("id"))
                    || !saved.getString("match." + id, "").isEmpty()
                    || !saved.getString("work." + id, "").isEmpty()
                    || !saved.getString(admitKey(accountScope, id, "create"), "").isEmpty()) {
                return;
            }
            if (!saved.edit().remove(pendingKey).commit()) {
                throw new Exception("Could not save the match activation.");
            }
        }
    }

    /**
     * Reserves a new match on the server.
     */
    synchronized JSONObject admitOnlineMatch(
            SyncStore store, String matchId, String previousMatchId, String[][] players,
            Transport transport) throws Exception {
        // Create mode: players are sent as names, with existingMatch and recoveryTakeover both
        // false.
        return admitOnline(store, matchId, previousMatchId, players, false, false, transport);
    }

    synchronized JSONObject admitOnlineForControl(
            SyncStore store, String matchId, String previousMatchId,
            Transport transport) throws Exception {
        // Control mode for a match that already exists, with no player names.
        return admitOnline(store, matchId, previousMatchId, null, true, false, transport);
    }

    synchronized JSONObject admitOnlineTakeover(
            SyncStore store, String matchId, String previousMatchId,
            Transport transport) throws Exception {
        // Takeover mode, which admitOnline may retry once through TakeoverReceiptRecovery.
        return admitOnline(store, matchId, previousMatchId, null, true, true, transport);
    }

    private static String admitKey(String scope, String matchId, String mode) {
        // Builds the key holding the request saved for a mode: scope "f1.a9", match "m" and mode
        // "create" give "online-admit.f1.a9.m.create".
        return "online-admit." + scope + "." + matchId + "." + mode;
    }

    private JSONObject admitOnline(
            SyncStore store,
            String matchId,
            String previousMatchId,
            String[][] players,
            boolean existingMatch,
            boolean recoveryTakeover,
            Transport transport) throws Exception {
        // The public entry points start with autoRetry on and no expected scope, which are only
        // changed by the takeover retry.
        return admitOnline(
                store, matchId, previousMatchId, players, existingMatch,
                recoveryTakeover, transport, true, null);
    }

    private JSONObject admitOnline(
            SyncStore store,
            String matchId,
            String previousMatchId,
            String[][] players,
            boolean existingMatch,
            boolean recoveryTakeover,
            Transport transport,
            boolean autoRetry,
            SyncStore.Config expectedScope) throws Exception {
        // Only the takeover retry passes an expected scope, and the retry stops if the local
        // context changed since the first attempt.
        if (expectedScope != null && !store.isSameLocalContext(expectedScope)) {
            throw new Exception("Account changed during activation.");
        }
        UUID.fromString(matchId);
        SyncStore.Config config = store.config();
        SyncStore.AccountProfile profile = profile(store);
        // The master grant is checked before readiness, so an unusable activation is reported
        // before a connection problem.
        QuotaGrant grant = cached(store, MASTER, "");
        if (!config.ready()) {
            throw new Exception("Connect to reserve this match before starting it.");
        }
        final String oldMatch = QuotaIdentity.safe(previousMatchId).isEmpty()
                ? selectedWorkMatch(store) : previousMatchId;
        // Each mode has its own saved request, and takeover wins over control when both flags are
        // set.
        String key = admitKey(
                scope(profile), matchId,
                recoveryTakeover ? "takeover" : existingMatch ? "control" : "create");
        String grantKey = key + ".grant";
        // A request saved by an earlier attempt is replayed as is, so a retry after a lost reply
        // sends the same operationId.
        String recovery = saved.getString(key, "");
        String transportGrantId = grant.grantId;
        final JSONObject body;
        if (!recovery.isEmpty()) {
            body = new JSONObject(recovery);
            // For a replayed takeover, the grant saved with the body is used instead of the
            // currently cached one, and every field and the signature must match it before it is
            // sent again.
            if (recoveryTakeover) {
                String acceptedGrant = saved.getString(grantKey, "");
                if (acceptedGrant.isEmpty()) {
                    throw new Exception("The pending match transfer could not be verified. Saved history is kept.");
                }
                grant = QuotaGrant.verify(new JSONObject(acceptedGrant), authority);
                if (!grant.sameAccount(profile) || !identity.keyId.equals(grant.installationKey)
                    || !MASTER.equals(grant.role) || !grant.hostKey.isEmpty()
                    || body.optInt("version") != 2 || !"takeover".equals(body.optString("action"))
                    || !MASTER.equals(body.optString("role"))
                    || !matchId.equals(body.optString("matchId"))
                    || !identity.spki.equals(body.optString("publicKey"))
                    || !grant.grantId.equals(body.optString("grantId"))
                    || !body.optString("hostKey", "").isEmpty()
                    || body.has("names")) {
                    throw new Exception("The pending match transfer belongs to another activation.");
                }
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(identity.publicKey);
                verifier.update(QuotaIdentity.requestBytes(profile.federationId, profile.globalAccountId, body));
                if (!verifier.verify(QuotaIdentity.decode(body.getString("signature")))) {
                    throw new Exception("The pending match transfer could not be verified. Saved history is kept.");
                }
            } else if (!grant.grantId.equals(body.optString("grantId"))) {
                throw new Exception("The device role changed. Try again.");
            }
        } else {
            // The request field "version" is set to 2 and the names are added before signing, so
            // the signature covers them; names are flattened team by team in array order.
            body = identity.request(
                    profile.federationId, profile.globalAccountId,
                    recoveryTakeover ? "takeover" : "admit", MASTER, "", matchId,
                    oldMatch, grant.grantId);
            body.put("version", 2);
            if (players != null) {
                JSONArray names = new JSONArray();
                for (String[] team : players) for (String name : team) names.put(name);
                body.put("names", names);
            }
            body.put("signature", identity.sign(
                    QuotaIdentity.requestBytes(profile.federationId, profile.globalAccountId, body)));
            // The signed body, and for takeover its grant, are saved before the network call, so a
            // crash or timeout can replay the exact request.
            SharedPreferences.Editor editor = saved.edit().putString(key, body.toString());
            if (recoveryTakeover) editor.putString(grantKey, grant.envelope.toString());
            if (!editor.commit()) throw new Exception("Could not save the match activation.");
        }
        JSONObject reply;
        try {
            reply = transport.post(config.origin, config.token, body);
        } catch (Exception exception) {
            if (recoveryTakeover && autoRetry) {
                boolean retry;
                synchronized (store) {
                    // mayReplace receives the failure, whether the saved grant differs from the
                    // current one, whether the context is unchanged, and whether the saved body
                    // and grant are still these.
                    retry = TakeoverReceiptRecovery.mayReplace(
                            exception,
                            !transportGrantId.equals(grant.grantId),
                            store.isSameLocalContext(config),
                            body.toString().equals(saved.getString(key, "")),
                            grant.envelope.toString().equals(saved.getString(grantKey, "")));
                    // Removing the saved request and grant lets the recursive call build a new one
                    // for the current grant.
                    if (retry) {
                        if (!saved.edit().remove(key).remove(grantKey).commit()) {
                            throw new Exception("Could not save the transfer retry.");
                        }
                    }
                }
                if (retry) {
                    // Replay builds a new signed request for the current grant.
                    return admitOnline(
                            store, matchId, oldMatch, players, existingMatch,
                            true, transport, false, config);
                }
            }
            // For creates, a definitive rejection may discard the saved request and its matching
            // pending ID, so the user can start over.
            if (!existingMatch && AdmissionOutcome.definitive(exception)) {
                synchronized (store) {
                    boolean localTranscriptExists = !saved.getString("match." + matchId, "").isEmpty()
                            || !saved.getString("work." + matchId, "").isEmpty();
                    // Discarding requires an unchanged context, no session or local transcript for
                    // the match, and the saved request still being this one.
                    if (AdmissionOutcome.mayDiscard(
                            exception, store.isSameLocalContext(config),
                            store.containsSessionId(matchId), localTranscriptExists,
                            body.toString().equals(saved.getString(key, "")))) {
                        SharedPreferences.Editor editor = saved.edit().remove(key);
                        String pendingKey = "pending-create." + scope(profile);
                        String pending = saved.getString(pendingKey, "");
                        if (!pending.isEmpty() && matchId.equals(
                                new JSONObject(pending).optString("id"))) {
                            editor.remove(pendingKey);
                        }
                        // The commit result is not checked here, and the original exception is
                        // thrown below either way.
                        editor.commit();
                    }
                }
            }
            throw exception;
        }
        // The reply is used only while the local context is still the one the request was sent
        // for.
        if (!store.isSameLocalContext(config)) {
            throw new Exception("Account changed during activation.");
        }
        long admittedAtMs = reply.getLong("admittedAtMs");
        // The reply must echo the operationId, matchId and grantId, and its admittedAtMs must fall
        // inside the grant's validity.
        if (!body.getString("operationId").equals(reply.optString("operationId"))
                || !matchId.equals(reply.optString("matchId"))
                || !grant.grantId.equals(reply.optString("grantId"))
                || !grant.validAt(admittedAtMs)) {
            throw new Exception("The saved match activation belongs to another account.");
        }
        // The previous match comes from the sent body, not the argument, so the admission matches
        // exactly what the server accepted.
        String previous = body.optString("previousMatchId", "");
        JSONObject admission = new JSONObject()
                .put("grant", grant.envelope).put("matchId", matchId)
                .put("previousMatchId", previous)
                .put("admittedAtMs", admittedAtMs)
                .put("signature", identity.sign(
                        QuotaIdentity.admissionBytes(grant, matchId, admittedAtMs, previous)));
        // Control and takeover admissions go under work., creates under match.; the same commit
        // also updates the selection and removes the saved request.
        SharedPreferences.Editor editor = saved.edit()
                .putString((existingMatch ? "work." : "match.") + matchId, admission.toString())
                .putString("selected." + scope(profile), matchId)
                .putLong("selectionTime." + scope(profile), admittedAtMs)
                .remove(key);
        if (recoveryTakeover) editor.remove(grantKey);
        if (!editor.commit()) throw new Exception("Could not save the match activation.");
        return admission;
    }

    JSONObject savedAdmission(String matchId) throws Exception {
        // Reads only match. entries, and returns null when none is saved.
        String value = saved.getString("match." + matchId, "");
        return value.isEmpty() ? null : new JSONObject(value);
    }

    synchronized void snapshotLegacyCreates(SyncStore store, Collection<String> matchIds)
            throws Exception {
        // Uses the store's config as read now as the expected context.
        snapshotLegacyCreates(store, store.config(), matchIds);
    }

    synchronized void snapshotLegacyCreates(
            SyncStore store,
            SyncStore.Config scope,
            Collection<String> matchIds) throws Exception {
        SyncStore.AccountProfile profile;
        String prefix;
        synchronized (store) {
            if (!store.isSameLocalContext(scope)) {
                throw new Exception("Account changed while preserving saved match uploads.");
            }
            profile = profile(store);
            prefix = "migration." + scope(profile) + ".";
            // Runs once per scope: after the snapshot marker is written, later calls return
            // immediately.
            if (saved.contains(prefix + "snapshot")) return;
        }
        // Records are signed outside the store lock, and the new snapshot ID ties them to this
        // run.
        String snapshot = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = saved.edit();
        // Duplicate IDs are dropped in their original order; a malformed ID throws before anything
        // is committed, and matches that already have an admission get no recovery record.
        for (String id : new LinkedHashSet<>(matchIds)) {
            UUID.fromString(id);
            if (savedAdmission(id) != null) continue;
            JSONObject record = new JSONObject().put("version", 1)
                    .put("kind", "legacy-create-recovery-v1")
                    .put("federationId", profile.federationId)
                    .put("accountId", profile.globalAccountId)
                    .put("publicKey", identity.spki)
                    .put("matchId", id)
                    .put("snapshotId", snapshot);
            record.put("signature", identity.sign(QuotaIdentity.migrationBytes(record)));
            editor.putString(prefix + id, record.toString());
        }
        // The scope is re-checked before the single commit that writes the records together with
        // the snapshot marker.
        synchronized (store) {
            if (!store.isSameLocalContext(scope)
                    || !scope(profile).equals(scope(profile(store)))) {
                throw new Exception("Account changed while preserving saved match uploads.");
            }
            if (!editor.putString(prefix + "snapshot", snapshot).commit()) {
                throw new Exception("Could not preserve saved match uploads for this update.");
            }
        }
    }

    /**
     * Returns the signed recovery snapshot saved for this match, if any.
     */
    synchronized JSONObject savedMigrationAdmission(SyncStore store, String matchId)
            throws Exception {
        // Returns null when no record exists, and throws when a record belongs elsewhere or fails
        // its signature check.
        UUID.fromString(matchId);
        SyncStore.AccountProfile profile = profile(store);
        String prefix = "migration." + scope(profile) + ".";
        String value = saved.getString(prefix + matchId, "");
        if (value.isEmpty()) return null;
        JSONObject record = new JSONObject(value);
        // The record must match this account, this installation's key and the match, and carry the
        // scope's current snapshot ID; records from another snapshot are refused.
        if (!profile.federationId.equals(record.getString("federationId"))
            || !profile.globalAccountId.equals(record.getString("accountId"))
            || !identity.spki.equals(record.getString("publicKey"))
            || !matchId.equals(record.getString("matchId"))
            || !saved.getString(prefix + "snapshot", "").equals(record.getString("snapshotId"))) {
            throw new Exception("Saved recovery belongs to another account.");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(identity.publicKey);
        verifier.update(QuotaIdentity.migrationBytes(record));
        if (!verifier.verify(QuotaIdentity.decode(record.getString("signature")))) {
            throw new Exception("Saved recovery signature is invalid.");
        }
        return record;
    }

    synchronized JSONObject admitForControl(SyncStore store, String matchId) throws Exception {
        return admitForControl(store, matchId, "");
    }

    /**
     * Like admitLocalMatch, but the signed admission is stored under work. and no existing
     * admission is reused.
     */
    synchronized JSONObject admitForControl(
            SyncStore store, String matchId, String previousMatchId) throws Exception {
        // The previous-match default is applied before the match ID is validated.
        if (QuotaIdentity.safe(previousMatchId).isEmpty()) {
            previousMatchId = selectedWorkMatch(store);
        }
        UUID.fromString(matchId);
        QuotaGrant grant = cached(store, MASTER, "");
        // Grants on admission policy v2 need a server reservation first.
        if (grant.admissionPolicyVersion >= 2) {
            throw new Exception("Connect to reserve this match before starting it.");
        }
        long admittedAtMs = nextAdmissionTime(store, grant);
        JSONObject admission = new JSONObject()
                .put("grant", grant.envelope).put("matchId", matchId)
                .put("previousMatchId", QuotaIdentity.safe(previousMatchId))
                .put("admittedAtMs", admittedAtMs)
                .put("signature", identity.sign(
                        QuotaIdentity.admissionBytes(grant, matchId, admittedAtMs, previousMatchId)));
        if (!saved.edit().putString("work." + matchId, admission.toString())
                .putString("selected." + scope(profile(store)), matchId)
                .putLong("selectionTime." + scope(profile(store)), admittedAtMs).commit()) {
            throw new Exception("Could not save this match selection.");
        }
        return admission;
    }

    /**
     * Prefers a control admission under work. and falls back to a create admission under match..
     */
    JSONObject savedWorkAdmission(String matchId) throws Exception {
        String value = saved.getString("work." + matchId, "");
        return value.isEmpty() ? savedAdmission(matchId) : new JSONObject(value);
    }

    /**
     * Runs on the controlling device: it verifies a marker remote's proof, then saves a signed
     * record that links both grants to the session and match.
     */
    synchronized void rememberMarkerAdmission(
            SyncStore store, LocalMarkerInvite invite, String nonce,
            JSONObject remote) throws Exception {
        QuotaGrant grant = verifyRemote(store, MARKER, nonce, invite.sessionId, remote);
        QuotaGrant master = cached(store, MASTER, "");
        // Both this device's master grant and the remote's grant must allow the marker role.
        if (!master.markerAllowed || !grant.markerAllowed) {
            throw new Exception("Marker Remote requires PRO.");
        }
        String key = "marker." + invite.assignmentId;
        String value = saved.getString(key, "");
        // A record for this assignment that already exists is kept if it belongs to this account,
        // match and assignment, and otherwise the call throws.
        if (!value.isEmpty()) {
            JSONObject existing = new JSONObject(value);
            if (!QuotaGrant.verify(existing.getJSONObject("master"), authority).sameAccount(profile(store))
                || !invite.matchId.equals(existing.getString("matchId"))
                || !invite.assignmentId.equals(existing.getString("sessionId"))) {
                throw new Exception("Saved marker admission belongs to another session.");
            }
            return;
        }
        long admittedAtMs = trustedNow(record(profile(store)));
        // The proof list has a fixed order, and this installation signs its JSON text, so the
        // field order must stay the same for the signature to verify.
        JSONArray proof = new JSONArray()
                .put("snooker-marker-work-v1")
                .put(master.federationId).put(master.accountId).put(master.installationKey)
                .put(master.grantId).put(grant.installationKey).put(grant.grantId)
                .put(nonce).put(invite.sessionId).put(invite.assignmentId)
                .put(invite.matchId).put(admittedAtMs).put(remote.getString("proof"));
        JSONObject admission = new JSONObject()
                .put("version", 1).put("master", master.envelope).put("remote", remote)
                .put("nonce", nonce).put("pairingSession", invite.sessionId)
                .put("sessionId", invite.assignmentId).put("matchId", invite.matchId)
                .put("admittedAtMs", admittedAtMs)
                .put("signature", identity.sign(
                        proof.toString().getBytes(StandardCharsets.UTF_8)));
        // A failed save is reported with an instruction to reconnect before entering data.
        if (!saved.edit().putString(key, admission.toString()).commit()) {
            throw new Exception("Could not save the marker activation. Reconnect before entering data.");
        }
    }

    /**
     * Returns the saved marker record for an assignment as an encoded header value, or "" when
     * none exists; the stored session and match must equal the arguments.
     */
    String markerAdmissionHeader(String sessionId, String matchId) throws Exception {
        UUID.fromString(sessionId);
        UUID.fromString(matchId);
        String value = saved.getString("marker." + sessionId, "");
        if (value.isEmpty()) return "";
        JSONObject admission = new JSONObject(value);
        if (!sessionId.equals(admission.getString("sessionId"))
            || !matchId.equals(admission.getString("matchId"))) {
            throw new Exception("Saved marker activation scope differs.");
        }
        return QuotaIdentity.encode(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 32 fresh random bytes encoded by QuotaIdentity.encode; proveRemote, proveHost and
     * verifyHostChallenge accept only challenges of exactly 43 characters from [A-Za-z0-9_-].
     */
    static String freshChallenge() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return QuotaIdentity.encode(bytes);
    }

    JSONObject proveRemote(SyncStore store, String role, String hostKey, String challenge, String nonce)
            throws Exception {
        // A null nonce or one longer than 128 characters is refused along with a malformed
        // challenge.
        if (!challenge.matches("[A-Za-z0-9_-]{43}") || nonce == null || nonce.length() > 128) {
            throw new Exception("Invalid remote challenge.");
        }
        // Signs only after cached confirms an activation for this role and host key.
        QuotaGrant grant = cached(store, role, hostKey);
        return new JSONObject().put("grant", grant.envelope)
                .put("proof", identity.sign(
                        QuotaIdentity.remoteBytes(challenge, nonce, role, hostKey, grant.installationKey)));
    }

    /**
     * Checks, on the controlling device, that a remote holds a grant for this account, bound to
     * this controller's installation key, and signed by the remote's own key.
     */
    QuotaGrant verifyRemote(SyncStore store, String role, String nonce, String sessionId, JSONObject proof)
            throws Exception {
        QuotaGrant local = cached(store, MASTER, "");
        QuotaGrant remote = QuotaGrant.verify(proof.getJSONObject("grant"), authority);
        SyncStore.AccountProfile profile = profile(store);
        long now = trustedNow(record(profile));
        // The controller's own plan must currently allow the requested remote role.
        if ((MARKER.equals(role) || REFEREE.equals(role))
                && (MARKER.equals(role)
                ? !PlanPolicy.of(profile.plan, profile.proExpiresAtMs, now).marker
                : !PlanPolicy.of(profile.plan, profile.proExpiresAtMs, now).referee)) {
            throw new Exception(RemoteAccessPolicy.required(role));
        }
        // The remote grant's host key must equal this device's master installation key, and it
        // must be valid at the estimated time.
        if (!remote.accountId.equals(local.accountId) || !remote.federationId.equals(local.federationId)
            || !role.equals(remote.role) || !local.installationKey.equals(remote.hostKey)
            || !remote.validAt(now) || !RemoteAccessPolicy.signedRoleAllowed(role, local.plan, remote.plan)) {
            throw new Exception("This remote is not activated for the controlling account.");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(remote.installationPublicKey());
        // The signed bytes are the nonce, session ID, role, controller key and remote key, and the
        // check uses the remote grant's installation public key.
        verifier.update(QuotaIdentity.remoteBytes(
                nonce, sessionId, role, local.installationKey, remote.installationKey));
        if (!verifier.verify(QuotaIdentity.decode(proof.getString("proof")))) {
            throw new Exception("Remote device identity could not be verified.");
        }
        return remote;
    }

    QuotaGrant verifyHost(SyncStore store, JSONObject envelope) throws Exception {
        QuotaGrant grant = QuotaGrant.verify(envelope, authority);
        // Only a master grant for the signed-in account is accepted as a controlling device.
        if (!grant.sameAccount(profile(store)) || !MASTER.equals(grant.role)) {
            throw new Exception("Sign in to the same account as the controlling device.");
        }
        return grant;
    }

    JSONObject proveHost(SyncStore store, String challenge, String nonce) throws Exception {
        if (!challenge.matches("[A-Za-z0-9_-]{43}") || nonce == null || nonce.length() > 128) {
            throw new Exception("Invalid controlling-device challenge.");
        }
        SyncStore.AccountProfile profile = profile(store);
        // Verify controller authority before exposing an enrollable identity.
        if (!PlanPolicy.of(profile.plan, profile.proExpiresAtMs, trustedNow(record(profile))).referee) {
            throw new Exception("Referee Remote requires PLUS; Marker Remote requires PRO.");
        }
        QuotaGrant grant = cached(store, MASTER, "");
        // The master installation key fills both key positions, matching what verifyHostChallenge
        // expects.
        return new JSONObject().put("grant", grant.envelope).put("proof",
                identity.sign(QuotaIdentity.remoteBytes(
                        challenge, nonce, MASTER, grant.installationKey, grant.installationKey)));
    }

    QuotaGrant verifyHostChallenge(SyncStore store, String challenge, String nonce, JSONObject proof)
            throws Exception {
        // Unlike proveHost, a null challenge is also refused here.
        if (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}") || nonce == null || nonce.length() > 128) {
            throw new Exception("Invalid controlling-device challenge.");
        }
        QuotaGrant grant = verifyHost(store, proof.getJSONObject("grant"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(grant.installationPublicKey());
        verifier.update(QuotaIdentity.remoteBytes(
                challenge, nonce, MASTER, grant.installationKey, grant.installationKey));
        String encoded = proof.getString("proof");
        // Encoded proofs longer than 1024 characters are refused before decoding.
        if (encoded.length() > 1024 || !verifier.verify(QuotaIdentity.decode(encoded))) {
            throw new Exception("Controlling device identity could not be verified.");
        }
        return grant;
    }

    /**
     * Verifies a controlling-device proof and requires this device's own
     * remote grant to be bound to that controller and still valid.
     */
    QuotaGrant verifyHostProof(SyncStore store, String challenge, String nonce, JSONObject proof)
            throws Exception {
        // Verifies the controller's proof first, then reads this device's own activation record.
        QuotaGrant grant = verifyHostChallenge(store, challenge, nonce, proof);
        JSONObject activation = record(profile(store));
        long now = trustedNow(activation);
        QuotaGrant local = QuotaGrant.verify(activation.getJSONObject("grant"), authority);
        // The local grant must be a non-master grant bound to that controller's key, and both
        // grants must be valid at the estimated time.
        if (!local.sameAccount(profile(store)) || !identity.keyId.equals(local.installationKey)
                || MASTER.equals(local.role) || !grant.installationKey.equals(local.hostKey)
                || !local.validAt(now) || !grant.validAt(now)) {
            throw new Exception("Renew the controlling device and remote activations.");
        }
        return grant;
    }

    /**
     * A reserved backup match ID and how many milliseconds the reservation has left, measured on
     * the server's clock.
     */
    static final class BackupSlot {
        final String id;
        final long validForMs;

        BackupSlot(String id, long validForMs) {
            this.id = id;
            this.validForMs = validForMs;
        }

        static BackupSlot read(
                JSONObject reply, String operationId, String installationKey) throws Exception {
            if (!operationId.equals(reply.getString("operationId"))
                    || !installationKey.equals(reply.getString("installationKey"))) {
                throw new Exception("The server returned another device's match reservation.");
            }
            // A reply with no ruStart key means the server cannot reserve backup matches; an
            // explicit null means no slot, and read returns null.
            if (!reply.has("ruStart")) {
                throw new Exception("Update the server to prepare a backup match.");
            }
            if (reply.isNull("ruStart")) return null;
            JSONObject start = reply.getJSONObject("ruStart");
            String id = start.getString("matchId");
            long now = reply.getLong("serverTimeMs");
            // Remaining time is the expiry minus the server time: expiresAtMs 1,060,000 and
            // serverTimeMs 1,000,000 give 60,000.
            long remaining = Math.subtractExact(start.getLong("expiresAtMs"), now);
            // The ID must be in lowercase canonical form, because UUID.toString writes lowercase,
            // so an uppercase ID fails the round trip.
            if (now <= 0 || remaining <= 0 || !UUID.fromString(id).toString().equals(id)) {
                throw new Exception("The backup match reservation expired. Try again.");
            }
            return new BackupSlot(id, remaining);
        }
    }
}
