/*
 * Holds one release description whose fields are accepted only after a signature check. verify
 * parses a wrapper with keyId, payload and signature, base64-decodes the payload and signature,
 * and checks them against a pinned 3072-bit RSA key with SHA256withRSA over DOMAIN followed by the
 * payload. It then decodes the payload as strict UTF-8 and hands it to the constructor, which
 * checks every field's range. Last, it compares the package name with the installed one. newest
 * picks the higher version from two sources and throws if they describe the same version
 * differently. integer accepts only whole JSON numbers that fit exactly in a double.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed release; nodes may convey bytes but cannot alter this object. */
final class UpdateRelease {
    /**
     * Fed to the verifier before the payload, so a signature counts only if it was made over this
     * prefix.
     */
    static final String DOMAIN = "MagicRefereeUpdate/v1\n";
    static final String KEY_ID = "magic-referee-release-2026";
    /**
     * This is 134,217,728 bytes, the largest allowed sizeBytes.
     */
    static final long MAX_APK_BYTES = 128L * 1024 * 1024;
    /**
     * The wrapper is kept as the exact signed text it was verified from.
     */
    final String wrapper;
    final long versionCode, sizeBytes, publishedAtMs, minimumVersionCode;
    final String versionName, packageName, apkPath, sha256;
    final List<String> notes;
    private UpdateRelease(JSONObject value, String wrapper) throws Exception {
        // The schema is checked before any other field is read.
        if (integer(value, "schema") != 1) throw new IOException("Unsupported update format.");
        this.wrapper = wrapper;
        versionCode = integer(value, "versionCode");
        sizeBytes = integer(value, "sizeBytes");
        publishedAtMs = integer(value, "publishedAtMs");
        minimumVersionCode = integer(value, "minimumVersionCode");
        versionName = value.getString("versionName");
        packageName = value.getString("packageName");
        apkPath = value.getString("apkPath");
        sha256 = value.getString("sha256");
        // For versionName "1.2.3", apkPath must equal the fixed "/updates/" prefix and name, then
        // "1.2.3.apk"; minimumVersionCode may equal versionCode but not exceed it.
        if (versionCode < 1 || versionCode > 2_100_000_000L || minimumVersionCode < 0 ||
                minimumVersionCode > versionCode || sizeBytes < 1024 ||
                sizeBytes > MAX_APK_BYTES || publishedAtMs < 1 ||
                !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                versionName.length() > 32 || !sha256.matches("[a-f0-9]{64}") ||
                !apkPath.equals("/updates/Magic-Referee-" + versionName + ".apk"))
            throw new IOException("Invalid update metadata.");
        JSONArray array = value.getJSONArray("notes");
        // There must be 1 to 20 notes, each 1 to 400 characters.
        if (array.length() < 1 || array.length() > 20)
            throw new IOException("Update notes are too long.");
        ArrayList<String> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String note = array.getString(index);
            // Tab, LF and CR are the only control characters allowed.
            if (note.isEmpty() || note.length() > 400 || note.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*"))
                throw new IOException("Invalid update notes.");
            values.add(note);
        }
        notes = Collections.unmodifiableList(values);
    }
    static UpdateRelease verify(String wrapper, String installedPackage,
                                byte[] pinnedPublicKey) throws Exception {
        // The limit is measured in UTF-8 bytes, before any JSON parsing.
        if (wrapper == null || wrapper.getBytes(StandardCharsets.UTF_8).length > 32_768)
            throw new IOException("Update manifest is too large.");
        JSONObject signed = new JSONObject(wrapper);
        if (!KEY_ID.equals(signed.getString("keyId")))
            throw new IOException("Unknown update signing key.");
        byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(signed.getString("signature"));
        // A 3072-bit RSA modulus gives signatures of exactly 3072 / 8 = 384 bytes.
        if (payload.length > 32_768 || signature.length != 384)
            throw new IOException("Invalid update signature format.");
        Object loaded = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(pinnedPublicKey));
        // The pinned key must be RSA with exactly a 3072-bit modulus, to match the signature
        // length above.
        if (!(loaded instanceof RSAPublicKey) || ((RSAPublicKey) loaded)
                .getModulus().bitLength() != 3072)
            throw new IOException("Invalid release verification key.");
        RSAPublicKey key = (RSAPublicKey) loaded;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(DOMAIN.getBytes(StandardCharsets.UTF_8));
        verifier.update(payload);
        if (!verifier.verify(signature))
            throw new IOException("The update signature could not be verified.");
        // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
        String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload)).toString();
        UpdateRelease release = new UpdateRelease(new JSONObject(decoded), wrapper);
        // Checked only after the signature, so a validly signed release for another package is
        // still refused.
        if (!installedPackage.equals(release.packageName))
            throw new IOException("The update belongs to another app.");
        return release;
    }
    /**
     * If either argument is null the other is returned, and two nulls give null. Equal versions
     * must agree on hash, name, minimum version and size, but publishedAtMs and notes are not
     * compared. A tie returns first.
     */
    static UpdateRelease newest(UpdateRelease first, UpdateRelease second) throws IOException {
        if (first == null) return second;
        if (second == null) return first;
        if (first.versionCode == second.versionCode && (!first.sha256
                .equals(second.sha256) || !first.versionName.equals(second.versionName) ||
                first.minimumVersionCode != second.minimumVersionCode ||
                first.sizeBytes != second.sizeBytes))
            throw new IOException("The APIs disagree about the same release.");
        return second.versionCode > first.versionCode ? second : first;
    }
    private static long integer(JSONObject value, String name) throws Exception {
        // A missing key throws a JSONException from get.
        Object raw = value.get(name);
        if (!(raw instanceof Number)) throw new IOException("Invalid update number.");
        Number number = (Number) raw; long result = number.longValue();
        // The bound is 2^53 − 1; a value of 1.5 gives longValue 1, which differs from 1.5, so it
        // is rejected.
        if (Math.abs(number.doubleValue()) > 9_007_199_254_740_991d ||
                number.doubleValue() != result)
            throw new IOException("Invalid update number.");
        return result;
    }
}
