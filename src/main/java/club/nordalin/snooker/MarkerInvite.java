package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Cloud marker invitation, parsed from a QR code or link. An invite carries its id and secret; a
 * resume carries the match and assignment of a saved marker session.
 */
public final class MarkerInvite {
    private static final String UUID_TEXT =
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
    public final String node;
    public final String inviteId;
    public final UUID matchId;
    public final UUID assignmentId;
    private final String secret;

    private MarkerInvite(String node, String inviteId, String secret) {
        // Called for its check; the stored node is the raw argument, not origin()'s result.
        origin(node);
        if (inviteId == null || !inviteId.matches(UUID_TEXT)) throw invalid();
        // 43 unpadded URL-safe Base64 characters carry 258 bits, enough for 32 bytes.
        if (secret == null || !secret.matches("[A-Za-z0-9_-]{43}")) throw invalid();
        byte[] decoded = Base64.getUrlDecoder().decode(secret);
        // Re-encoding rejects texts whose two spare bits are nonzero, so each secret has exactly
        // one accepted spelling.
        if (decoded.length != 32 || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(decoded).equals(secret)) throw invalid();
        this.node = node;
        this.inviteId = inviteId;
        this.secret = secret;
        // Null ids mark an invite; isResume() depends on it.
        this.matchId = null;
        this.assignmentId = null;
    }

    private MarkerInvite(String node, UUID matchId, UUID assignmentId) {
        origin(node);
        if (matchId == null || assignmentId == null) throw invalid();
        this.node = node;
        this.matchId = matchId;
        this.assignmentId = assignmentId;
        this.inviteId = "";
        this.secret = "";
    }

    public static MarkerInvite create(String node, String inviteId, String secret) {
        return new MarkerInvite(node, inviteId, secret);
    }

    public static MarkerInvite resume(String node, UUID matchId, UUID assignmentId) {
        return new MarkerInvite(node, matchId, assignmentId);
    }

    public static String normalizeCode(String value) {
        // Length is capped before normalising so oversized input fails early.
        if (value == null || value.length() > 32)
            throw new IllegalArgumentException("Enter the 12-character marker code.");
        // Spaces and hyphens are ignored and letters upper-cased. I, L, O and U are not accepted.
        String code = value.toUpperCase(Locale.ROOT).replace(" ", "").replace("-", "");
        if (!code.matches("[0-9A-HJKMNP-TV-Z]{12}"))
            throw new IllegalArgumentException("Enter the 12-character marker code.");
        return code;
    }

    public static String origin(String node) {
        return TrustedOrigins.origin(node);
    }

    public boolean isResume() {
        return matchId != null;
    }

    public String secretForRequest() {
        return secret;
    }

    /** Accepts the web link (fields in the fragment) or the app QR form (fields in the query). */
    public static MarkerInvite parse(String value) {
        // Surrounding whitespace and texts over 256 characters are rejected before URI parsing.
        if (value == null || value.length() > 256 || !value.equals(value.trim()))
            throw new IllegalArgumentException("Scan a marker invitation.");
        try {
            URI uri = new URI(value);
            // The web form carries its fields in the fragment and forbids a query; the QR form is
            // the reverse. The path tells an invite from a resume.
            boolean web = "https".equals(uri.getScheme())
                    && "invite.example".equals(uri.getRawAuthority())
                    && uri.getRawQuery() == null && uri.getRawFragment() != null;
            boolean qr = "markerremote".equals(uri.getScheme())
                    && "marker".equals(uri.getRawAuthority())
                    && uri.getRawFragment() == null && uri.getRawQuery() != null;
            String path = uri.getRawPath();
            boolean join = web ? "/marker/join".equals(path) : "/join".equals(path);
            boolean resume = web ? "/marker/resume".equals(path) : "/resume".equals(path);
            if (!web && !qr || !join && !resume)
                throw new IllegalArgumentException("Scan a marker invitation.");
            Map<String, String> fields = new LinkedHashMap<>();
            // Limit -1 keeps empty fields, so "&&", a trailing "&" or a missing "=" fails;
            // repeated keys fail too.
            for (String field : (web ? uri.getRawFragment() : uri.getRawQuery()).split("&", -1)) {
                String[] parts = field.split("=", -1);
                if (parts.length != 2 || fields.put(parts[0], parts[1]) != null) throw invalid();
            }
            // Exactly v, node and the two fields of the kind, with v equal to 1.
            String first = join ? "invite" : "match", second = join ? "secret" : "assignment";
            if (fields.size() != 4 || !"1".equals(fields.get("v")) || !fields.containsKey("node")
                    || !fields.containsKey(first) || !fields.containsKey(second))
                throw new IllegalArgumentException("This marker invitation is not supported.");
            if (join) return create(fields.get("node"), fields.get("invite"), fields.get("secret"));
            // The ids must be canonical lowercase text, so each resume has one spelling.
            if (!fields.get("match").matches(UUID_TEXT) || !fields.get("assignment").matches(UUID_TEXT))
                throw invalid();
            return resume(fields.get("node"), UUID.fromString(fields.get("match")),
                    UUID.fromString(fields.get("assignment")));
        } catch (URISyntaxException e) {
            throw invalid();
        }
    }

    /**
     * Fields are joined without encoding; validation limits every value to URL-safe characters.
     */
    private String fields() {
        return isResume()
                ? "v=1&node=" + node + "&match=" + matchId + "&assignment=" + assignmentId
                : "v=1&node=" + node + "&invite=" + inviteId + "&secret=" + secret;
    }

    public String webText() {
        return "https://invite.example/marker/" + (isResume() ? "resume#" : "join#") + fields();
    }

    public String qrText() {
        return "markerremote://marker/" + (isResume() ? "resume?" : "join?") + fields();
    }

    @Override
    public String toString() {
        // Leaves out the secret.
        return "MarkerInvite(" + node + ", credential hidden)";
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid marker invitation.");
    }
}
