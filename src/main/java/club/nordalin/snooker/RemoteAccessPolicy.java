/*
 * Decides whether a user's plan allows the referee or marker remote and builds the message shown
 * when it does not. denial checks sign-in, refuses unknown roles, then reads the plan's referee or
 * marker flag from PlanPolicy; label, signIn and required turn the role into user text.
 * signedRoleAllowed checks one role against two plan strings at once.
 */
package club.nordalin.snooker;

/** 遥控入口的会员权益判断。 */
final class RemoteAccessPolicy {
    static final int FREE_PLAYER_LIMIT = 16;
    static final String PLAYER_LIMIT = "Player allowance reached. Choose an active player or open TRY PRO for more places. All saved players and history are kept.";
    static final String DEVICE_LIMIT = "All simultaneous match places are in use."
            + " Finish or release another match to continue.";
    static final String SIGN_IN = "Sign in to use Referee / Marker remotes.";
    static final String PRO_REQUIRED = "Referee Remote requires PLUS; Marker Remote requires PRO.";

    private RemoteAccessPolicy() {}

    static boolean pro(String subscription, boolean unused, long validFrom, long validUntil) {
        return PlanPolicy.of(subscription, validFrom, validUntil).fullFeatures;
    }

    /**
     * Unknown, empty or null roles fall back to the combined wording.
     */
    static String label(String role) {
        return "REFEREE".equals(role) ? "Referee Remote"
                : "MARKER".equals(role) ? "Marker Remote"
                : "Referee / Marker remotes";
    }

    static String signIn(String role) {
        return role == null || role.isEmpty() ? SIGN_IN : "Sign in to use " + label(role) + ".";
    }

    /**
     * An empty or null role gives the generic tier message; REFEREE mentions PLUS or PRO, and any
     * other role is worded as needing PRO.
     */
    static String required(String role) {
        return role == null || role.isEmpty() ? PRO_REQUIRED
                : label(role) + ("REFEREE".equals(role)
                ? " is available with PLUS or PRO." : " is available with PRO.");
    }

    /** 未知角色直接拒绝；空角色按 Marker 权益判断。 */
    static String denial(boolean signedIn, String subscription, boolean unused, long validFrom,
                         long validUntil, String role) {
        // Returns null when access is allowed, otherwise the text to show; not being signed in is
        // reported before any plan check.
        if (!signedIn) return signIn(role);
        if (role != null && !role.isEmpty() && !"REFEREE".equals(role)
                && !"MARKER".equals(role)) return PRO_REQUIRED;
        PlanPolicy plan = PlanPolicy.of(subscription, validFrom, validUntil);
        // Any role other than REFEREE, including empty and null, is judged by the marker flag.
        boolean allowed = "REFEREE".equals(role)
                ? plan.referee : plan.marker;
        return allowed ? null : required(role);
    }

    /** 不带角色的判断，按 Marker 权益处理。 */
    static String denial(boolean signedIn, String subscription, boolean unusedNative,
                         long validFrom, long validUntil) {
        return denial(signedIn, subscription, unusedNative, validFrom, validUntil, "");
    }

    /** 角色必须同时被两个订阅等级允许。 */
    static boolean signedRoleAllowed(String role, String subscription, String storedRole) {
        // Unknown roles are refused; REFEREE needs the referee flag from both the subscription and
        // storedRole plans, MARKER the marker flag from both.
        if (!"REFEREE".equals(role)
                && !"MARKER".equals(role)) return false;
        return "REFEREE".equals(role)
                ? PlanPolicy.of(subscription, 0L, 0L).referee
                        && PlanPolicy.of(storedRole, 0L, 0L).referee
                : PlanPolicy.of(subscription, 0L, 0L).marker
                        && PlanPolicy.of(storedRole, 0L, 0L).marker;
    }

}
