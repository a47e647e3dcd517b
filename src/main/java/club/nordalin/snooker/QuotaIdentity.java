/*
 * Keeps one RSA signing key per device in the Android keystore and builds the ordered byte strings
 * that quota requests, match admissions, remote links and legacy migrations are signed or checked
 * over. The constructor creates the key on first use and exposes its public key two ways: as
 * unpadded URL-safe Base64 (spki) and as a SHA-256 hex id (keyId). request() fills a JSON request,
 * flattens its fields through requestBytes into a tagged JSON array, and attaches a signature over
 * those bytes. The other static *Bytes helpers build arrays in the same style, so a checker that
 * rebuilds the array from the same fields gets the same bytes.
 */
package club.nordalin.snooker;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuotaIdentity {
    /**
     * The alias names the single keystore entry, so changing it produces a fresh key pair and a
     * different spki and keyId.
     */
    private static final String ALIAS = "snooker.account.work-device.v1";
    /**
     * A static lock serializes the contains-then-generate sequence across instances in this
     * process, so two constructors cannot both generate a key for the alias.
     */
    private static final Object LOCK = new Object();
    final PublicKey publicKey;
    final String spki, keyId;
    private final PrivateKey privateKey;

    QuotaIdentity() throws Exception { synchronized (LOCK) {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            // The key is restricted to SHA-256 with PKCS#1 padding, which matches what sign()
            // requests; another signature algorithm would be refused by the keystore.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
        }
        privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
        // The public key comes from the entry's certificate, and getEncoded gives its X.509
        // SubjectPublicKeyInfo form.
        publicKey = keyStore.getCertificate(ALIAS).getPublicKey(); spki = encode(publicKey.getEncoded());
        // keyId is the lowercase hex of SHA-256 over the same encoded key, so it is always 64
        // characters.
        keyId = hex(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
    }}
    String sign(byte[] data) throws Exception { Signature signature = Signature.getInstance("SHA256withRSA"); signature.initSign(privateKey); signature.update(data); return encode(signature.sign()); }
    JSONObject request(String federation, String accountKey, String action, String role, String hostKey, String matchId, String previous, String grantId) throws Exception {
        // Every call writes version 1 and a new random operationId, and null arguments become ""
        // through safe. The signature is put in only after signing, so it is not part of the
        // signed bytes.
        JSONObject request = new JSONObject().put("version", 1).put("operationId", UUID.randomUUID().toString()).put("action", action).put("role", role)
            .put("publicKey", spki).put("hostKey", safe(hostKey)).put("matchId", safe(matchId)).put("previousMatchId", safe(previous)).put("grantId", safe(grantId));
        request.put("signature", sign(requestBytes(federation, accountKey, request))); return request;
    }
    /**
     * The field order is fixed, and the tag follows the version field. For version 2, the names
     * array, or JSON null when it is absent, is appended. federation and accountKey are not stored
     * in the JSON, so a verifier must supply the same values.
     */
    static byte[] requestBytes(String federation, String accountKey, JSONObject r) throws Exception { JSONArray array = new JSONArray().put(r.optInt("version", 1) == 2 ? "snooker-quota-request-v2" : "snooker-quota-request-v1").put(federation).put(accountKey).put(r.optString("operationId", "")).put(r.optString("action", "")).put(r.optString("role", "")).put(r.optString("publicKey", "")).put(r.optString("hostKey", "")).put(r.optString("matchId", "")).put(r.optString("previousMatchId", "")).put(r.optString("grantId", "")); if (r.optInt("version", 1) == 2) array.put(r.has("names") ? r.getJSONArray("names") : JSONObject.NULL); return bytes(array); }
    /**
     * first goes in as a JSON number and a null previous as "", so the caller must pass the same
     * values when rebuilding these bytes.
     */
    static byte[] admissionBytes(QuotaGrant grant, String matchId, long first, String previous) throws Exception { return bytes(new JSONArray().put("snooker-quota-match-v1").put(grant.federationId).put(grant.accountId).put(grant.installationKey).put(grant.grantId).put(matchId).put(first).put(safe(previous))); }
    static byte[] remoteBytes(String federation, String role, String identity, String quotaIdentity, String matchId) throws Exception { return bytes(new JSONArray().put("snooker-quota-remote-v1").put(federation).put(role).put(identity).put(quotaIdentity).put(matchId)); }
    static byte[] migrationBytes(JSONObject r) throws Exception { return bytes(new JSONArray().put("snooker-quota-legacy-create-v1").put(r.getString("federationId")).put(r.getString("accountId")).put(r.getString("publicKey")).put(r.getString("matchId")).put(r.getString("snapshotId"))); }
    /**
     * The bytes come from org.json's array serialization, so both sides must serialize strings and
     * numbers identically to agree.
     */
    static byte[] bytes(JSONArray fields) { return fields.toString().getBytes(StandardCharsets.UTF_8); }
    static String safe(String value) { return value == null ? "" : value; }
    static String encode(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    static byte[] decode(String value) { return Base64.getUrlDecoder().decode(value); }
    /**
     * item & 255 maps the signed byte to 0..255, so -1 becomes "ff". Locale.ROOT keeps the digits
     * ASCII.
     */
    static String hex(byte[] data) { StringBuilder value = new StringBuilder(); for (byte item : data) value.append(String.format(Locale.ROOT, "%02x", item & 255)); return value.toString(); }

}
