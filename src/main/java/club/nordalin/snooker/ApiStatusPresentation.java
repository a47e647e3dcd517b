/*
 * Turns the selected API and a sync status string into banner text and an ARGB colour. summary
 * joins the server label and the state label with a middle dot. checking and pending override the
 * status-derived wording.
 */
package club.nordalin.snooker;

/** Sync states with short readable copy and semantic colours. */
final class ApiStatusPresentation {
    private ApiStatusPresentation() {}

    static String server(String selectedApi) {
        // The label depends only on the node code returned here; any code other than NL or RU
        // gives the plain SERVER label.
        String selected = TrustedOrigins.node(selectedApi);
        if ("NL".equals(selected)) return "SERVER 1";
        if ("RU".equals(selected)) return "SERVER 2";
        return "SERVER";
    }

    static String state(String syncStatus) {
        if ("SYNCED".equals(syncStatus)) return "CONNECTED";
        if ("PENDING".equals(syncStatus)) return "SYNCING…";
        // Both statuses share one label, so they cannot be told apart on screen.
        if ("CONNECTING".equals(syncStatus) || "CHECKING".equals(syncStatus)) {
            return "CONNECTING…";
        }
        if ("SIGNED_OUT".equals(syncStatus)) return "SIGN IN REQUIRED";
        if ("OFFLINE".equals(syncStatus)) return "OFFLINE";
        if ("UNAVAILABLE".equals(syncStatus)) return "UNAVAILABLE";
        if ("API_OFF".equals(syncStatus)) return "API OFF";
        if ("ACCOUNT_BLOCKED".equals(syncStatus)
                || "RESTRICTED".equals(syncStatus)) return "ACCOUNT RESTRICTED";
        if ("UPDATE_REQUIRED".equals(syncStatus)) return "UPDATE REQUIRED";
        if ("REVIEW_REQUIRED".equals(syncStatus)) return "SYNC NEEDS REVIEW";
        // Any unlisted status, including null, ends here.
        return "CHECK CONNECTION";
    }

    static String summary(String selectedApi, String syncStatus,
            boolean checking, boolean pending) {
        // checking replaces the whole line, while pending replaces only the state half; for
        // example, status OFFLINE with pending true gives the server label followed by " ·
        // CONNECTING…".
        if (checking) return "CHECKING SERVERS…";
        return server(selectedApi) + " · " + (pending ? "CONNECTING…" : state(syncStatus));
    }

    /**
     * Statuses fall into three colour groups. The four connected or connecting statuses take the
     * first colour. The six listed failure statuses take the second. Everything else, such as
     * SIGNED_OUT, API_OFF or an unknown value, takes the third.
     */
    static int colour(String syncStatus) {
        if ("SYNCED".equals(syncStatus) || "PENDING".equals(syncStatus)
                || "CONNECTING".equals(syncStatus) || "CHECKING".equals(syncStatus)) {
            return 0xFF77BB91;
        }
        if ("OFFLINE".equals(syncStatus) || "UNAVAILABLE".equals(syncStatus)
                || "REVIEW_REQUIRED".equals(syncStatus)
                || "ACCOUNT_BLOCKED".equals(syncStatus)
                || "RESTRICTED".equals(syncStatus)
                || "UPDATE_REQUIRED".equals(syncStatus)) return 0xFFC7464A;
        return 0xFFAEBBB2;
    }
}
