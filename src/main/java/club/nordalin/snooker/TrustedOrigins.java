/*
 * Maps a fixed set of HTTPS API origins to the node labels NL and RU and back, and checks links
 * against that mapping. transport turns an API origin into a CloudSync endpoint, and rejects any
 * origin that node does not know. The RU node is reached through its public origin. viewerUrl
 * resolves a broadcast link against the API origin and rebuilds it on that endpoint only if it
 * stays on the same node. displayedViewerUrl rewrites an overlay link onto its node's public
 * origin, and returns an empty string rather than throwing.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/** Authoritative origin policy for the HTTPS API nodes. */
public final class TrustedOrigins {
    private TrustedOrigins() {}
    /**
     * Matching is exact string equality, so a trailing slash, an explicit port or different letter
     * case gives the empty string, which means an unknown node.
     */
    public static String node(String origin) {
        if ("https://203.0.113.1".equals(origin)) return "NL";
        if ("https://203.0.113.2".equals(origin) || "https://203.0.113.3".equals(origin)) { return "RU"; }
        return "";
    }
    /**
     * RU has two API origins, but only the first is returned here, and any other label throws.
     */
    public static String origin(String node) {
        if ("NL".equals(node)) return "https://203.0.113.1";
        if ("RU".equals(node)) return "https://203.0.113.2";
        throw new IllegalArgumentException("Unknown API node.");
    }
    public static boolean sameNode(String first, String second) {
        String firstNode = node(first);
        // The emptiness check stops two unknown origins, which both map to "", from counting as
        // the same node.
        return !firstNode.isEmpty() && firstNode.equals(node(second));
    }
    /** The RU node is reached through its public origin; other nodes use their API origin. */
    static String endpoint(String node) {
        return CloudSync.endpoint("RU".equals(node) ? publicOrigin("RU") : origin(node));
    }
    public static String transport(String api) throws IOException {
        String node = node(api);
        // The message tells the user that saved data is kept when the origin is rejected.
        if (node.isEmpty()) throw new IOException("Untrusted API origin. Saved data is kept.");
        return endpoint(node);
    }
    public static boolean acceptsReply(String api, String origin) {
        // An RU API origin also accepts replies from the RU public origin, which is the one
        // endpoint uses for that node.
        return sameNode(api, origin) || ("RU".equals(node(api)) &&
                publicOrigin("RU").equals(origin));
    }
    public static String viewerUrl(String api, String value) throws IOException {
        try {
            // Called first so that an untrusted API origin fails before any parsing, and again at
            // the end to build the result.
            transport(api);
            URI parsed = new URI(api).resolve(new URI(value));
            // A relative value inherits the scheme and authority of api, so "/overlay/live" is
            // compared against the API origin itself.
            String origin = parsed.getScheme() + "://" + parsed.getRawAuthority();
            String path = parsed.getRawPath();
            // Any explicit port is rejected, even 443, because origins are compared as plain
            // strings.
            if (!acceptsReply(api, origin) || parsed.getRawUserInfo() != null
                    || parsed.getPort() != -1 || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null || path == null ||
                    (!path.startsWith("/overlay/") && !path.startsWith("/v1/public/"))) {
                throw new IOException("Unexpected broadcast link.");
            }
            return transport(api) + path;
        } catch (URISyntaxException | NullPointerException error) {
            throw new IOException("Unexpected broadcast link.", error);
        }
    }

    /** Origins used by public audience clients. */
    public static String publicOrigin(String node) {
        if ("NL".equals(node)) return "https://public-a.example";
        if ("RU".equals(node)) return "https://public-b.example";
        throw new IllegalArgumentException("Unknown public node.");
    }
    public static String displayedViewerUrl(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            URI parsed = new URI(value); String query = parsed.getRawQuery();
            // The only query allowed is exactly "resolution=1080" or "resolution=2160", and any
            // fragment rejects the link.
            if (parsed.getRawFragment() != null ||
                    (query != null && !query.matches("resolution=(1080|2160)"))) return "";
            String origin = parsed.getScheme() + "://" + parsed.getRawAuthority();
            if (query != null) { value = value.substring(0, value.indexOf('?')); }
            // Public origins are checked first, and otherwise the API origin table decides the
            // node.
            String node = "https://public-a.example".equals(origin) ? "NL" :
                    "https://public-b.example".equals(origin) ? "RU" : node(origin);
            if (node.isEmpty() || parsed.getRawUserInfo() != null
                    || parsed.getPort() != -1) return "";
            String path = parsed.getRawPath();
            // The path must be /overlay/live or a 43-character token of letters, digits, "_" and
            // "-", optionally after account/ or device/.
            if (path == null || !path.matches("/overlay/(live|(?:(?:account|device)/)?[A-Za-z0-9_-]{43})")) return "";
            // The result always uses the public origin, so an API-origin link is rewritten to its
            // node's public origin and the allowed query is kept.
            String canonical = publicOrigin(node) + path;
            return query == null ? canonical : canonical + "?" + query;
        } catch (URISyntaxException ignored) { return ""; }
    }
}
