/*
 * Builds, parses and renders a one-time invitation carrying a service UUID, a session UUID and a
 * 32-byte secret for a BLE link. Instances come from create(), which draws fresh random values, or
 * from parse(), which accepts only the exact app-scheme or web-link text that qrText() and
 * webText() produce. The secret stays private and is handed out only as copies. close() wipes it,
 * after which key(), qrText() and webText() throw IllegalStateException.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LocalRefereeInvite implements AutoCloseable {
    public static final int VERSION = 2;
    public final UUID serviceUuid;
    public final String sessionId;
    private final byte[] secret;
    private boolean closed;

    LocalRefereeInvite(UUID serviceUuid, String sessionId, byte[] secret) {
        if (serviceUuid == null || sessionId == null || secret == null || secret.length != 32) throw invalid();
        this.serviceUuid = serviceUuid;
        this.sessionId = uuid(sessionId).toString();
        this.secret = secret.clone();
    }

    public static LocalRefereeInvite create() { return create(UUID.randomUUID()); }
    static LocalRefereeInvite create(UUID serviceUuid) {
        // The local buffer is zeroed in finally once the constructor has cloned it, whether or not
        // construction succeeds.
        byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
        try { return new LocalRefereeInvite(serviceUuid, UUID.randomUUID().toString(), secret); }
        finally { Arrays.fill(secret, (byte)0); }
    }
    static UUID uuid(String value) {
        // Only lowercase canonical text with version digit 1 to 8 and variant digit 8, 9, a or b
        // passes, so UUID.toString() reproduces the input exactly.
        if (value == null || !value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) throw invalid();
        return UUID.fromString(value);
    }

    public static LocalRefereeInvite parse(String text) {
        // Surrounding whitespace is rejected rather than trimmed.
        if (text == null || text.length() > 512 || !text.equals(text.trim())) throw invalid();
        try {
            URI uri = new URI(text); String secretEncoded;
            boolean app = "snookernetwork".equals(uri.getScheme()) && "remote".equals(uri.getRawAuthority()) && "/join".equals(uri.getRawPath()) && uri.getRawFragment() == null && uri.getRawQuery() != null;
            boolean web = "https".equals(uri.getScheme()) && "cue-sports.example".equals(uri.getRawAuthority()) && "/remote/join".equals(uri.getRawPath()) && uri.getRawQuery() == null && uri.getRawFragment() != null;
            if (!app && !web) throw invalid();
            Map<String,String> p = new LinkedHashMap<>();
            // The limit -1 keeps empty trailing parts, so text ending in '&' yields an empty part
            // that fails the two-element check below. A repeated key fails because put returns the
            // earlier value.
            for (String part : (web ? uri.getRawFragment() : uri.getRawQuery()).split("&", -1)) {
                String[] kv = part.split("=", -1); if (kv.length != 2 || p.put(kv[0], kv[1]) != null) throw invalid();
            }
            if (p.size() != 5 || !"2".equals(p.get("v")) || !"ble".equals(p.get("transport")) || !p.containsKey("service") || !p.containsKey("session") || !p.containsKey("secret")) throw invalid();
            secretEncoded = p.get("secret"); if (!secretEncoded.matches("[A-Za-z0-9_-]{43}")) throw invalid();
            byte[] secret = Base64.getUrlDecoder().decode(secretEncoded);
            // 43 unpadded characters carry 258 bits, two more than 32 bytes need. Re-encoding and
            // comparing rejects text whose spare bits are non-zero, so each secret has only one
            // accepted spelling.
            try { if (secret.length != 32 || !Base64.getUrlEncoder().withoutPadding().encodeToString(secret).equals(secretEncoded)) throw invalid(); return new LocalRefereeInvite(uuid(p.get("service")), p.get("session"), secret); }
            finally { Arrays.fill(secret, (byte)0); }
        } catch (URISyntaxException e) { throw invalid(); }
    }

    /**
     * The returned copy belongs to the caller; clearing it leaves this instance's secret intact.
     */
    synchronized byte[] key() { if (closed) throw new IllegalStateException("Local invitation is closed."); return secret.clone(); }
    private synchronized String fields() { if (closed) throw new IllegalStateException("Local invitation is closed."); return "v=2&transport=ble&service=" + serviceUuid + "&session=" + sessionId + "&secret=" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret); }
    public String qrText() { return "snookernetwork://remote/join?" + fields(); }
    public String webText() { return "https://cue-sports.example/remote/join#" + fields(); }
    /**
     * key() and fields() check closed under the same lock, so the zeroed array is never read or
     * encoded afterwards.
     */
    @Override public synchronized void close() { closed = true; Arrays.fill(secret, (byte)0); }
    @Override public String toString() { return "LocalRefereeInvite(BLE, credential hidden)"; }
    private static IllegalArgumentException invalid() { return new IllegalArgumentException("Scan a local referee invitation."); }
}
