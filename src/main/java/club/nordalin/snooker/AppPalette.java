/*
 * Holds the ARGB colour ints used across the app's views, as constants only.
 */
package club.nordalin.snooker;

/** Shared colours of the app's dark theme. */
public final class AppPalette {
    /**
     * The private constructor stops instances from being made.
     */
    private AppPalette() {}

    public static final int BACKGROUND = 0xFF0B1110;
    public static final int SURFACE = 0xFF141918;
    public static final int RAISED = 0xFF1C2321;
    public static final int FIELD = 0xFF070909;
    /**
     * AppNotice uses LINE for the notice border.
     */
    public static final int LINE = 0xFF38423E;
    /**
     * TEXT colours the notice message and the auto-switch dialog text.
     */
    public static final int TEXT = 0xFFEFE7D1;
    public static final int MUTED = 0xFFAEBBB2;
    public static final int SUBTLE = 0xFF898D92;
    /**
     * PRIMARY is the background of the auto-switch GOT IT button, with ON_PRIMARY as its text
     * colour.
     */
    public static final int PRIMARY = 0xFF246B4C;
    public static final int SELECTED = 0xFF223A30;
    public static final int SELECTED_LINE = 0xFF4F8066;
    /**
     * SUCCESS and DANGER colour the leading mark of success and warning notices.
     */
    public static final int SUCCESS = 0xFF77BB91;
    public static final int GOLD = 0xFFC6B58C;
    public static final int DANGER = 0xFFC7464A;
    public static final int DANGER_SURFACE = 0xFF321D21;
    public static final int DISABLED = 0xFF676B70;
    public static final int ON_PRIMARY = 0xFFEFE7D1;
    public static final int SCORE_GREEN = 0xFF145E42;
}
