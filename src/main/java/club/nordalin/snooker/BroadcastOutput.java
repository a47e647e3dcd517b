/*
 * Builds the addresses a broadcast can use from a viewer URL: the overlay page, its statistics
 * page, or a public JSON export. Each builder first passes the URL through
 * TrustedOrigins.displayedViewerUrl. It returns an empty string when that yields nothing or, for
 * statistics and JSON, when the overlay path has an unexpected form. output picks one builder, and
 * pointer appends a pointer parameter only to overlay links on one fixed viewer origin.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;

final class BroadcastOutput {
    static final int RAW = 0;

    /**
     * Any value other than RAW or 1080 maps to 2160.
     */
    static int height(int selectedOutput) {
        return selectedOutput == RAW ? 0 : selectedOutput == 1080 ? 1080 : 2160;
    }

    private static String query(int selectedOutput) {
        int selectedHeight = height(selectedOutput);
        // Raw output still requests 2160 and adds view=raw.
        return selectedHeight == 0
                ? "resolution=2160&view=raw" : "resolution=" + selectedHeight;
    }

    static String statistics(String viewerUrl, int selectedOutput) {
        String displayed = TrustedOrigins.displayedViewerUrl(viewerUrl);
        if (displayed.isEmpty()) return "";
        try {
            URI browser = new URI(displayed);
            String overlayPath = browser.getRawPath();
            if (overlayPath == null
                    || !overlayPath.matches("/overlay/(?:live|(?:(?:account|device)/)?[A-Za-z0-9_-]{43})")) {
                return "";
            }
            // Keeps the scheme and authority, swaps the overlay prefix for statistics, and
            // replaces the original query; for example, /overlay/live with 1080 becomes
            // /statistics/live?resolution=1080.
            URI statistics = new URI(browser.getScheme(), browser.getRawAuthority(),
                    "/statistics/" + overlayPath.substring("/overlay/".length()),
                    query(selectedOutput), null);
            return statistics.toASCIIString();
        } catch (URISyntaxException malformed) {
            return "";
        }
    }

    static String link(String viewerUrl, int selectedOutput) {
        String displayed = TrustedOrigins.displayedViewerUrl(viewerUrl);
        if (displayed.isEmpty()) return "";
        // Removes any existing resolution parameter and a trailing ? or & before appending, so
        // repeated calls do not stack resolutions: ?a=1&resolution=1080 becomes ?a=1, then
        // ?a=1&resolution=2160.
        String base = displayed
                .replaceAll("([?&])resolution=(1080|2160)(&|$)", "$1")
                .replaceAll("[?&]$", "");
        return base + (base.contains("?") ? "&" : "?") + query(selectedOutput);
    }

    static String json(String viewerUrl, boolean statisticsJson) {
        String displayed = TrustedOrigins.displayedViewerUrl(viewerUrl);
        if (displayed.isEmpty()) return "";
        try {
            URI browser = new URI(displayed);
            String overlayPath = browser.getRawPath();
            if (overlayPath == null
                    || !overlayPath.matches("/overlay/(?:(?:account|device)/)?[A-Za-z0-9_-]{43}")) {
                return "";
            }
            URI data = new URI(browser.getScheme(), browser.getRawAuthority(),
                    "/v1/public/export/" + (statisticsJson ? "statistics/" : "scoreboard/")
                            + overlayPath.substring("/overlay/".length()),
                    null, null);
            return data.toASCIIString();
        } catch (URISyntaxException malformed) {
            return "";
        }
    }

    static String output(String viewerUrl, boolean statisticsOutput,
            int selectedOutput, boolean jsonOutput) {
        return jsonOutput ? json(viewerUrl, statisticsOutput)
                : statisticsOutput ? statistics(viewerUrl, selectedOutput)
                : link(viewerUrl, selectedOutput);
    }

    static String pointer(String urlValue, String pointerValue) {
        if (urlValue == null || urlValue.isEmpty()) return "";
        // Exported JSON addresses are returned unchanged.
        if (urlValue.contains("/v1/public/export/")) {
            return urlValue;
        }
        // Only the native browser overlay gets a pointer; other addresses stay as given.
        if (!urlValue.startsWith("https://viewer.scoreboard.example/")) return urlValue;
        // Joined with &, which suits links built by link because they always carry a query string.
        return urlValue + "&pointer="
                + ScoreboardPointer.normalize(pointerValue);
    }
}
