package club.nordalin.snooker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the release signing of the app's own update server, whose key can't be had. It
 * signs with the development key update-dev-key.pk8 beside this file (RSA 3072, PKCS#8 DER; its
 * public half ships as src/main/assets/update-release-key.der): publish puts an APK into a
 * StandInApiServer update folder as Magic-Referee-NAME.apk and writes the signed manifest.json
 * that the server serves as /updates/manifest.json and UpdateRelease.verify accepts. From the
 * project root:
 *
 *     mvn -q compile exec:java -Dexec.mainClass=club.nordalin.snooker.StandInUpdateSigner \
 *         -Dexec.classpathScope=compile -Dexec.args="APK FOLDER VERSION_CODE VERSION_NAME [NOTE...]"
 */
public final class StandInUpdateSigner {
    /** The private development key, read relative to the project root. */
    public static final File KEY = new File("stubs/club/nordalin/snooker/update-dev-key.pk8");

    private StandInUpdateSigner() {}

    public static void main(String[] args) throws Exception {
        String[] notes = args.length > 4 ? Arrays.copyOfRange(args, 4, args.length)
                : new String[] {"Development build."};
        publish(new File(args[0]), new File(args[1]), Long.parseLong(args[2]), args[3], notes);
        System.out.println("Signed " + new File(args[1], "manifest.json"));
    }

    /**
     * Copies apk into folder as the release of versionName and writes folder/manifest.json
     * signed for it; returns the manifest text.
     */
    public static String publish(File apk, File folder, long versionCode, String versionName,
                                 String... notes) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String name = "Magic-Referee-" + versionName + ".apk";
        Files.write(new File(folder, name).toPath(), bytes);
        byte[] payload = new JSONObject().put("schema", 1).put("versionCode", versionCode)
                .put("versionName", versionName).put("packageName", "club.nordalin.snooker")
                .put("apkPath", "/updates/" + name).put("sizeBytes", bytes.length)
                .put("sha256", UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("publishedAtMs", System.currentTimeMillis()).put("minimumVersionCode", 0)
                .put("notes", new JSONArray(Arrays.asList(notes)))
                .toString().getBytes(StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(KEY.toPath())));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(UpdateRelease.DOMAIN.getBytes(StandardCharsets.UTF_8));
        signer.update(payload);
        String manifest = new JSONObject().put("keyId", UpdateRelease.KEY_ID)
                .put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
        Files.write(new File(folder, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        return manifest;
    }
}
