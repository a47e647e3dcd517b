/*
 * Defers MainActivity.choosePlayerFlag until run, carrying the include flag, the country list, the
 * side and the code fixed at construction; every run repeats the same call with them.
 */
package club.nordalin.snooker;

/**
 * Runnable forwarding its four held values to MainActivity. The string array is shared, not
 * copied.
 */
public final class PlayerFlagChoice implements Runnable {
    public final MainActivity activity;
    public final boolean include;
    public final String[] countries;
    public final int side;
    public final String code;

    public PlayerFlagChoice(MainActivity activity, boolean include, String[] countries, int side, String code) {
        this.activity = activity;
        this.include = include;
        this.countries = countries;
        this.side = side;
        this.code = code;
    }

    @Override
    public final void run() {
        // Nothing is checked here, so a null list or code reaches the activity unchanged.
        this.activity.choosePlayerFlag(this.include, this.countries, this.side, this.code);
    }
}
