/*
 * Tests UpdateTransport in plain JUnit: the byte limit and deadline of read, and how download
 * treats a partial file already on disk. The release it checks against takes its size and SHA-256
 * from a payload signed with a fresh RSA key and passed through UpdateRelease.verify.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Plain JUnit. Resuming over HTTP is not covered: download only reaches the fixed TrustedOrigins
 * addresses, so a local server cannot stand in. Complete or oversized partials need no request.
 */
public class UpdateTransportTest {
    private static final String ORIGIN = "https://203.0.113.1";

    @Test
    public void readRefusesMoreThanLimitAndLateData() throws Exception {
        // Ten bytes pass with a limit of 10, so the limit is inclusive. A limit of 9 must throw,
        // and so must a deadline one nanosecond before now on the System.nanoTime clock, even
        // though the data fits.
        byte[] data = new byte[10];
        assertArrayEquals(data, UpdateTransport.read(new ByteArrayInputStream(data), 10,
                System.nanoTime() + 1_000_000_000L));
        assertThrows(IOException.class, () -> UpdateTransport.read(new ByteArrayInputStream(data),
                9, System.nanoTime() + 1_000_000_000L));
        assertThrows(IOException.class, () -> UpdateTransport.read(new ByteArrayInputStream(data),
                10, System.nanoTime() - 1));
    }

    @Test
    public void completePartialIsCheckedBySizeAndHash() throws Exception {
        // The 2048 identical bytes set the release's sizeBytes and sha256. The partial is then
        // written three ways: exact, the same length with one byte changed, and one byte too long.
        byte[] apk = new byte[2048];
        Arrays.fill(apk, (byte) 7);
        UpdateRelease release = release(apk);
        File partial = File.createTempFile("update", ".part");
        try {
            Files.write(partial.toPath(), apk);
            // A partial that already matches in size and hash must complete without an exception.
            // The callback does nothing.
            UpdateTransport.download(ORIGIN, release, partial, bytes -> { });
            apk[5] = 8;
            Files.write(partial.toPath(), apk);
            assertThrows(UpdateTransport.IntegrityException.class,
                    () -> UpdateTransport.download(ORIGIN, release, partial, bytes -> { }));
            // Arrays.copyOf pads with one zero byte to 2049 bytes, one more than sizeBytes, and
            // this must be refused as well.
            Files.write(partial.toPath(), Arrays.copyOf(apk, 2049));
            assertThrows(UpdateTransport.IntegrityException.class,
                    () -> UpdateTransport.download(ORIGIN, release, partial, bytes -> { }));
        } finally { partial.delete(); }
    }

    /** A release for the given bytes, signed with a fresh key and verified as the app does. */
    private static UpdateRelease release(byte[] apk) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        KeyPair keys = generator.generateKeyPair();
        byte[] payload = new JSONObject().put("schema", 1).put("versionCode", 2)
                .put("sizeBytes", apk.length).put("publishedAtMs", 1).put("minimumVersionCode", 1)
                .put("versionName", "1.0.1").put("packageName", "club.nordalin.snooker")
                .put("apkPath", "/updates/Magic-Referee-1.0.1.apk")
                .put("sha256", UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("notes", new JSONArray().put("Test")).toString().getBytes(StandardCharsets.UTF_8);
        // The signature covers the UTF-8 bytes of UpdateRelease.DOMAIN followed directly by the
        // payload bytes. The wrapper then carries the payload and the signature as standard Base64
        // under KEY_ID.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(UpdateRelease.DOMAIN.getBytes(StandardCharsets.UTF_8));
        signer.update(payload);
        String wrapper = new JSONObject().put("keyId", UpdateRelease.KEY_ID)
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
        // verify gets the test key's X.509 encoding in place of a built-in key, and the same
        // package name that the payload declares.
        return UpdateRelease.verify(wrapper, "club.nordalin.snooker", keys.getPublic().getEncoded());
    }
}
