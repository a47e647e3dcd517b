/*
 * Sends JSON requests to a marker server over HttpURLConnection, accepting only an explicit list
 * of method and path shapes. A Credential binds a node, account, device and bearer token after
 * checking their formats. Authorization supplies the current credential and says whether a
 * captured one is still current. Each request checks the route and the optional work-admission
 * header, and confirms the credential both before sending and again after reading the response. It
 * also caps request and response sizes, refuses redirects, and turns non-2xx replies into a
 * Failure carrying the status and a sanitized server code.
 */
package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Redirect-free API 1 marker HTTP client with a fixed route allow-list. */
public class MarkerTransport {
    /** Current account authority. */
    public interface Authorization {
        Credential current(String expectedNode) throws java.io.IOException;
        boolean stillCurrent(Credential credential);
    }
    /** Immutable account credential; origin/account scope cannot change after capture. */
    public static final class Credential {
        public final String node, accountId, deviceId, savedScope; private final String bearer;
        public Credential(String node, String accountId, String deviceId, String bearer) {
            // The four-argument form takes its saved scope from MarkerInvite.origin(node), then
            // passes through the same checks as the full constructor.
            this(node, accountId, deviceId, bearer, MarkerInvite.origin(node));
        }
        public Credential(String node, String accountId, String deviceId, String bearer,
                          String savedScope) {
            // The saved scope must map back through TrustedOrigins.node to exactly this node, so a
            // credential cannot be built with a scope that names another node.
            MarkerInvite.origin(node); if (!node.equals(TrustedOrigins.node(savedScope)))
                throw new IllegalArgumentException("Account scope differs from marker node.");
            if (accountId == null || !accountId.matches("[A-Za-z0-9_.:-]{1,128}"))
                throw new IllegalArgumentException("Account identity required.");
            // Used only as a format check: a device id that is not a UUID string throws
            // IllegalArgumentException, and the string itself is stored as given.
            UUID.fromString(deviceId);
            // A bearer must be exactly 43 characters from the URL-safe base64 alphabet.
            if (bearer == null || !bearer.matches("[A-Za-z0-9_-]{43}"))
                throw new IllegalArgumentException("Account session required.");
            this.node = node; this.accountId = accountId; this.deviceId = deviceId;
            this.bearer = bearer; this.savedScope = savedScope;
        }
        /**
         * Compares against the stored bearer without exposing it; a null argument yields false.
         */
        public boolean matches(String saved) { return bearer.equals(saved); }
        String authorizationHeader() { return "Bearer " + bearer; }
        /**
         * Overridden so logging or string concatenation never prints the bearer.
         */
        @Override public String toString() { return "Marker account session (credential hidden)"; }
    }

    /**
     * String.matches tests the whole path, so query parameters must appear in exactly the listed
     * order and values; e.g. history?limit=50 passes, but history?limit=51 or a reordered query
     * fails. Any method other than POST or GET is refused.
     */
    public static boolean allowed(String method, String path) {
        if (path == null || method == null) return false;
        if ("POST".equals(method)) return path.matches("/v1/marker/(invites|inspect|claim)")
                || path.matches("/v1/marker/assignments/" + UUID_ROUTE + "/(observations|revoke|presence)")
                || path.matches("/v1/marker/matches/" + UUID_ROUTE + "/(source|head-journal|head-continuation|head-recovery)");
        if ("GET".equals(method)) return path.matches("/v1/marker/history\\?limit=50(?:&cursor=[A-Za-z0-9_-]{1,4096})?")
                || path.matches("/v1/marker/history\\?view=legacy-statistics&limit=50(?:&after=" + UUID_ROUTE + ")?")
                || path.matches("/v1/marker/history\\?view=statistics-policy&match=" + UUID_ROUTE)
                || path.matches("/v1/marker/history/" + UUID_ROUTE +
                        "\\?afterSequence=[0-9]{1,4}&throughSequence=[0-9]{1,4}&limit=32")
                || path.matches("/v1/marker/(assignments|matches)/" + UUID_ROUTE)
                || path.matches("/v1/marker/assignments/" + UUID_ROUTE + "/frames")
                || path.matches("/v1/marker/matches/" + UUID_ROUTE + "/statistics")
                || path.matches("/v1/marker/matches/" + UUID_ROUTE + "/statistics\\?facts=legacy")
                || path.matches("/v1/marker/assignments/" + UUID_ROUTE +
                        "/journal\\?afterSequence=[0-9]{1,16}&limit=(?:[1-9]|[1-9][0-9]|100)" +
                        "(?:&throughSequence=[0-9]{1,16})?");
        return false;
    }

    private final Authorization authorization; private final long versionCode;
    public MarkerTransport(Authorization authorization, long versionCode) {
        // A positive version code is required because it is sent on every request as
        // X-App-Version-Code.
        if (authorization == null || versionCode <= 0)
            throw new IllegalArgumentException("Marker authorization required.");
        this.authorization = authorization; this.versionCode = versionCode;
    }
    /** Resolves the current credential for the expected node and sends the request with it. */
    public org.json.JSONObject request(String expectedNode, String method, String path, org.json.JSONObject body)
            throws Exception {
        // The credential returned for expectedNode is checked to be for that same node before it
        // is used.
        Credential capability = authorization.current(expectedNode);
        if (!expectedNode.equals(capability.node))
            throw new java.io.IOException("Sign in to this marker server.");
        return request(capability, method, path, body);
    }
    public org.json.JSONObject request(Credential capability, String method, String path,
                                       org.json.JSONObject body) throws Exception {
        // An empty admission string means no X-Marker-Work-Admission header is sent.
        return request(capability, method, path, body, "");
    }

    /**
     * Overload that may send a work-admission header, allowed only on head-journal and
     * head-continuation posts.
     */
    org.json.JSONObject request(Credential capability, String method, String path,
                                org.json.JSONObject body, String markerWorkAdmission) throws Exception {
        if (!allowed(method, path) || ("GET".equals(method) && body != null))
            throw new IllegalArgumentException("Invalid marker route.");
        // null is refused outright. A non-empty value must be URL-safe base64 characters, at most
        // 16384 long, and is allowed only on POSTs to head-journal or head-continuation.
        if (markerWorkAdmission == null ||
                (!markerWorkAdmission.isEmpty() && (!"POST".equals(method) ||
                (!path.endsWith("/head-journal") && !path.endsWith("/head-continuation")) ||
                        markerWorkAdmission.length() > 16384 ||
                        !markerWorkAdmission.matches("[A-Za-z0-9_-]+"))))
            throw new IllegalArgumentException("Invalid marker activation header.");
        // Checked before any connection opens, so a session that has been replaced sends nothing.
        if (capability == null || !authorization.stillCurrent(capability))
            throw new java.io.IOException("Sign in to this marker server.");
        String node = capability.node;
        byte[] out = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // Limits apply to the UTF-8 bytes of the body: 354 KiB for head-recovery, 244 KiB for
        // head-continuation, 192 KiB for head-journal and 32 KiB for every other route.
        int max = path.endsWith("/head-recovery") ? 354 * 1024 :
                (path.endsWith("/head-continuation") ? 244 * 1024 :
                (path.endsWith("/head-journal") ? 192 * 1024 : 32 * 1024));
        if (out != null && out.length > max) throw new java.io.IOException("Marker entry is too large.");
        // The server base comes from TrustedOrigins for the credential's node; the path only adds
        // the allow-listed suffix.
        HttpURLConnection connection = (HttpURLConnection) new URL(TrustedOrigins.endpoint(node) + path).openConnection();
        // With automatic redirects off, a 3xx arrives as a status and is rejected below, so the
        // bearer header is never resent to another location.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setConnectTimeout(4000); connection.setReadTimeout(5000);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", capability.authorizationHeader());
        connection.setRequestProperty("X-App-Version-Code", Long.toString(versionCode));
        if (!markerWorkAdmission.isEmpty())
            connection.setRequestProperty("X-Marker-Work-Admission", markerWorkAdmission);
        org.json.JSONObject json;
        try {
            if (out != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering the body inside the connection.
                connection.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = connection.getOutputStream()) { os.write(out); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new java.io.IOException("Marker redirects are not allowed.");
            // Non-2xx replies are read from the error stream, which can be null when there is no
            // body; the loop is then skipped, and the empty text fails JSON parsing.
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (input != null) try (InputStream source = input) {
                byte[] chunk = new byte[8192]; int n;
                while ((n = source.read(chunk)) != -1) {
                    // The check runs before each write, so reading stops as soon as a response
                    // would pass 1 MiB.
                    if (raw.size() + n > 1024 * 1024) throw new java.io.IOException("Marker response is too large.");
                    raw.write(chunk, 0, n);
                }
            }
            // Rechecked after reading, so a reply to a request made under a session that has since
            // changed is dropped rather than returned.
            if (!authorization.stillCurrent(capability))
                throw new java.io.IOException("The account session changed. Saved marker entries are kept.");
            try { json = new org.json.JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8)); }
            catch (Exception ignored) { throw new java.io.IOException("Invalid marker server response."); }
            if (status < 200 || status >= 300) {
                org.json.JSONObject err = json.optJSONObject("error");
                // The code comes from error.code when an error object exists, otherwise from a
                // top-level code, and defaults to MARKER_REJECTED.
                String code = err == null ? json.optString("code", "MARKER_REJECTED")
                        : err.optString("code", "MARKER_REJECTED");
                // Codes with characters other than upper-case letters, digits and underscores, or
                // longer than 64, are replaced, so a Failure only carries a bounded code.
                if (!code.matches("[A-Z0-9_]{1,64}")) code = "MARKER_REJECTED";
                throw new Failure(status, code);
            }
            // optInt yields 0 when markerVersion is missing or not numeric, so such a successful
            // reply is rejected as an incompatible API.
            if (json.optInt("markerVersion") != 1) throw new java.io.IOException("Update the marker API before joining.");
        } finally { connection.disconnect(); }
        return json;
    }

    /** Transport error carrying the HTTP status and the server error code. */
    public static final class Failure extends java.io.IOException {
        public final int status; public final String code;
        /**
         * The user-facing message is fixed at construction from the status and code; both stay
         * public for callers to branch on.
         */
        Failure(int status, String code) { super(message(code, status)); this.status=status; this.code=code; }
        private static String message(String code, int status) {
            if (status == 401) return "Sign in again to synchronize marker observations. Saved entries are kept.";
            if (status == 404) return "This invitation or marker session is unavailable.";
            if (status == 409) return "This marker entry needs review. The original entry is kept.";
            if (status == 429) return "Please wait before retrying. Saved entries are kept.";
            if (status >= 500) return "Marker server is unavailable. Saved entries are kept.";
            // Other statuses, such as 400 or 403, defer to UserFacingError.backend with the
            // sanitized code.
            return UserFacingError.backend(code, status);
        }
    }
    /**
     * Accepts lower-case hex only, with a version digit of 1 to 8 and a variant digit of 8, 9, a
     * or b; allowed therefore refuses upper-case UUIDs.
     */
    private static final String UUID_ROUTE = "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
}
