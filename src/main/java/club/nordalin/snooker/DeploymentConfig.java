/*
 * Holds fixed server origins as constants. The default and NL entries share one origin, and the RU
 * and legacy RU entries share another.
 */
package club.nordalin.snooker;

/** Backend server origins. */
public final class DeploymentConfig {
    public static final String DEFAULT_SERVER_ORIGIN = "https://203.0.113.10";
    public static final String RU_SERVER_ORIGIN = "https://203.0.113.20";
    public static final String LEGACY_RU_SERVER_ORIGIN = "https://203.0.113.20";
    public static final String NEW_RU_SERVER_ORIGIN = "https://203.0.113.30";
    public static final String NL_SERVER_ORIGIN = "https://203.0.113.10";

    private DeploymentConfig() {}
}
