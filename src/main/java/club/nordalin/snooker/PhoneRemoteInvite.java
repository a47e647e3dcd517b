/*
 * Represents an invitation for a phone to act as a referee remote, in one of two forms. A scanned
 * invite holds a node, a lowercase UUID-shaped invite id and a 32-byte base64url secret. A manual
 * invite holds a node and a normalised 12-character code. parse accepts an https link with its
 * fields in the fragment, or a custom-scheme link with them in the query, and builds the invite
 * through create; webText and qrText write those same two formats back, for scanned invites only.
 * identityKey gives a stable key for either form.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Versioned referee remote invitation, parsed from a QR code or link, or entered as a manual code. */
public final class PhoneRemoteInvite {
    public static final int VERSION = 1;
    public final String node;
    public final String inviteId;
    private final String secret;
    private final String code;

    static boolean availableForScan(boolean occupied, boolean sameInvite, long capacity) {
        // A slot can be scanned when capacity remains, or when the occupied slot already belongs
        // to the same invite.
        return capacity > 0L || occupied && sameInvite;
    }

    private PhoneRemoteInvite(String node, String inviteId, String secret) {
        // origin's return value is discarded; node is stored exactly as passed.
        origin(node);
        // The invite id must be a lowercase UUID with version digit 1 to 8 and variant digit 8, 9,
        // a or b.
        if (inviteId == null || !inviteId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
            throw new IllegalArgumentException("Invalid referee remote invitation.");
        // 43 unpadded base64url characters carry 258 bits, enough for the required 32 bytes.
        if (secret == null || !secret.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid referee remote invitation.");
        }
        byte[] decoded = Base64.getUrlDecoder().decode(secret);
        // Re-encoding rejects strings whose last character has nonzero spare bits, so each secret
        // has exactly one text form.
        if (decoded.length != 32 || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(decoded).equals(secret)) {
            throw new IllegalArgumentException("Invalid referee remote invitation.");
        }
        this.node = node;
        this.inviteId = inviteId;
        this.secret = secret;
        // An empty code is what makes isManual false for scanned invites.
        this.code = "";
    }

    private PhoneRemoteInvite(String node, String code) {
        origin(node);
        this.node = node;
        this.code = normalizeCode(code);
        this.inviteId = "";
        this.secret = "";
    }

    public static PhoneRemoteInvite create(String node, String inviteId, String secret) {
        return new PhoneRemoteInvite(node, inviteId, secret);
    }

    public static PhoneRemoteInvite fromCode(String node, String code) {
        return new PhoneRemoteInvite(node, code);
    }

    public static String normalizeCode(String value) {
        // The length limit applies before spaces and hyphens are removed, so formatted input of up
        // to 32 characters is accepted.
        if (value == null || value.length() > 32)
            throw new IllegalArgumentException("Enter the 12-character referee code.");
        String code = value.toUpperCase(Locale.ROOT).replace(" ", "").replace("-", "");
        // The alphabet leaves out I, L, O and U; for example "abcd-efgh-jkmn" becomes
        // "ABCDEFGHJKMN".
        if (!code.matches("[0-9A-HJKMNP-TV-Z]{12}"))
            throw new IllegalArgumentException("Enter the 12-character referee code.");
        return code;
    }

    public boolean isManual() {
        return !code.isEmpty();
    }

    public String identityKey() {
        // Scanned invites use their invite id as the key. Manual ones hash the node and code under
        // a fixed prefix, so the key does not contain the code itself.
        if (!isManual()) return inviteId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("referee-code-v1:" + node + ":" + code)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("code:");
            // Each byte becomes two lowercase hex digits, so the key is "code:" followed by 64
            // characters.
            for (byte b : digest) key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String codeForRequest() {
        return code;
    }

    public static String origin(String value) {
        return TrustedOrigins.origin(value);
    }

    public static PhoneRemoteInvite parse(String value) {
        // Surrounding whitespace is rejected rather than trimmed.
        if (value == null || value.length() > 256 || !value.equals(value.trim()))
            throw new IllegalArgumentException("Scan a referee remote invitation.");
        try {
            URI uri = new URI(value);
            // The web form carries its fields in the fragment with no query; the QR form is the
            // reverse, so the two cannot be mixed.
            boolean webFormat = "https".equals(uri.getScheme())
                    && "invite.example".equals(uri.getRawAuthority())
                    && "/remote/join".equals(uri.getRawPath())
                    && uri.getRawQuery() == null && uri.getRawFragment() != null;
            boolean qrFormat = "refereeremote".equals(uri.getScheme())
                    && "remote".equals(uri.getRawAuthority())
                    && "/join".equals(uri.getRawPath())
                    && uri.getRawFragment() == null && uri.getRawQuery() != null;
            if (!webFormat && !qrFormat) {
                throw new IllegalArgumentException("Scan a referee remote invitation.");
            }
            Map<String, String> parameters = new LinkedHashMap<>();
            String encodedFields = webFormat ? uri.getRawFragment() : uri.getRawQuery();
            // The -1 limit keeps empty fields, so a trailing "&" or a missing "=" fails the length
            // check. A repeated key fails because put returns the earlier value.
            for (String field : encodedFields.split("&", -1)) {
                String[] parts = field.split("=", -1);
                if (parts.length != 2 || parameters.put(parts[0], parts[1]) != null) {
                    throw new IllegalArgumentException("Invalid referee remote invitation.");
                }
            }
            // Exactly four fields with v=1 are required; their values are checked by create.
            if (parameters.size() != 4 || !"1".equals(parameters.get("v"))
                    || !parameters.containsKey("node")
                    || !parameters.containsKey("invite")
                    || !parameters.containsKey("secret")) {
                throw new IllegalArgumentException("This referee remote invitation is not supported.");
            }
            return create(parameters.get("node"), parameters.get("invite"), parameters.get("secret"));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid referee remote invitation.");
        }
    }

    private String fields() {
        // Manual codes throw here, so they never appear in link text.
        if (isManual()) {
            throw new IllegalStateException("Manual codes are sent only in authenticated claim bodies.");
        }
        return "v=" + VERSION + "&node=" + node + "&invite=" + inviteId + "&secret=" + secret;
    }

    public String webText() {
        return "https://invite.example/remote/join#" + fields();
    }

    public String qrText() {
        return "refereeremote://remote/join?" + fields();
    }

    public String secretForRequest() {
        return secret;
    }

    @Override
    public String toString() {
        // The invite id, secret and code are left out of the text.
        return "PhoneRemoteInvite(" + node + ", credential hidden)";
    }
}
