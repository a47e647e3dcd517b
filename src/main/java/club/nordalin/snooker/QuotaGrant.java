/*
 * Checks and parses a signed device activation grant. verify limits field sizes, requires a
 * canonical payload encoding and checks the RSA SHA-256 signature against the authority key. The
 * constructor then parses the JSON body into final fields and rejects any body that breaks the
 * format, role, plan or lifetime rules, or whose public key does not hash to the installation key.
 * sameAccount and validAt test a verified grant against a profile and a time.
 */
package club.nordalin.snooker;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

final class QuotaGrant {
    final JSONObject envelope;
    final String federationId;
    final String accountId;
    final String installationKey;
    final String publicKey;
    final String role;
    final String hostKey;
    final String plan;
    final String grantId;
    final long generation;
    final long issuedAtMs;
    final long expiresAtMs;
    final boolean markerAllowed;
    final int admissionPolicyVersion;

    private QuotaGrant(JSONObject envelope, JSONObject body) throws Exception {
        // Copied through a string round trip, so later changes to the caller's JSON object don't
        // reach this grant.
        this.envelope = new JSONObject(envelope.toString());
        if (body.getInt("version") != 1
                || !"snooker-quota-v1".equals(body.getString("issuer"))) {
            throw new Exception("Unsupported device activation.");
        }
        federationId = body.getString("federationId");
        accountId = body.getString("accountId");
        installationKey = body.getString("installationKey");
        publicKey = body.getString("publicKey");
        role = body.getString("role");
        hostKey = body.getString("hostKey");
        // The tier name is preferred, but "plan" is read eagerly as the default, so a body without
        // "plan" fails even when a tier is present.
        plan = body.optString("subscriptionTier", body.getString("plan"));
        grantId = body.getString("grantId");
        generation = body.getLong("generation");
        issuedAtMs = body.getLong("issuedAtMs");
        expiresAtMs = body.getLong("expiresAtMs");
        markerAllowed = body.getBoolean("markerAllowed");
        admissionPolicyVersion = body.optInt("admissionPolicyVersion", 1);
        if (admissionPolicyVersion < 1 || admissionPolicyVersion > 2)
            throw new Exception("Unsupported device activation.");
        // The lifetime may be at most 7 days (604,800,000 ms). markerAllowed must equal the plan's
        // marker policy, and the MARKER role needs it. A MASTER must have an empty host key, and
        // every other role must have one.
        if (!federationId.matches("[A-Za-z0-9_.:-]{1,128}")
                || !accountId.matches("[A-Za-z0-9_.:-]{1,128}")
                || !installationKey.matches("[a-f0-9]{64}")
                || !role.matches("MASTER|REFEREE|MARKER")
                || !PlanPolicy.valid(plan)
                || !hostKey.matches("([a-f0-9]{64})?")
                || generation < 1 || issuedAtMs < 1 || expiresAtMs <= issuedAtMs
                || expiresAtMs - issuedAtMs > 7L * 24L * 60L * 60L * 1000L
                || markerAllowed != PlanPolicy.of(plan, 0L, 0L).marker
                || "MARKER".equals(role) && !markerAllowed
                || "MASTER".equals(role) != hostKey.isEmpty()) {
            throw new Exception("Invalid device activation.");
        }
        // Called only to check the format; a malformed id throws IllegalArgumentException.
        UUID.fromString(grantId);
        String derivedKey = QuotaIdentity.hex(MessageDigest.getInstance("SHA-256")
                .digest(QuotaIdentity.decode(publicKey)));
        if (!derivedKey.equals(installationKey))
            throw new Exception("Device identity differs from activation.");
        // Called for its checks alone: the key must parse as RSA with a 2048-bit modulus.
        installationPublicKey();
    }

    static QuotaGrant verify(JSONObject envelope, PublicKey authority) throws Exception {
        String payload = envelope.getString("payload");
        String signature = envelope.getString("signature");
        if (payload.length() > 8192 || signature.length() > 1024)
            throw new Exception("Invalid device activation.");
        byte[] bytes = QuotaIdentity.decode(payload);
        // Decoding and then re-encoding must reproduce the exact string, so only one textual form
        // of a payload is accepted.
        if (!QuotaIdentity.encode(bytes).equals(payload))
            throw new Exception("Invalid device activation.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(authority);
        verifier.update(bytes);
        if (!verifier.verify(QuotaIdentity.decode(signature)))
            throw new Exception("Device activation signature was rejected.");
        return new QuotaGrant(envelope, new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }

    PublicKey installationPublicKey() throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(QuotaIdentity.decode(publicKey)));
        if (((RSAPublicKey) key).getModulus().bitLength() != 2048) {
            throw new Exception("Invalid device key.");
        }
        return key;
    }

    boolean sameAccount(SyncStore.AccountProfile profile) {
        return profile != null && profile.hasFederation()
                && federationId.equals(profile.federationId)
                && accountId.equals(profile.globalAccountId);
    }

    boolean validAt(long nowMs) {
        // The interval is half-open: with issued 1000 and expires 2000, time 1999 is valid and
        // 2000 is not.
        return nowMs >= issuedAtMs && nowMs < expiresAtMs;
    }
}
