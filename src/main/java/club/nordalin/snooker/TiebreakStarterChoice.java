/*
 * Lets a side-picking step report its choice as an int, while MainActivity.startTiebreak still
 * receives the token, presented state, toss flag, dialog holder, command and blue flag captured
 * earlier.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;

import java.util.function.IntConsumer;

/**
 * Forwards its held values and then the int it accepts to MainActivity, keeping the declared
 * order.
 */
public final class TiebreakStarterChoice implements IntConsumer {
    public final MainActivity activity;
    public final String token;
    public final MatchEngine.State presented;
    public final boolean tossed;
    public final AlertDialog[] dialog;
    public final String command;
    public final boolean blue;

    public TiebreakStarterChoice(MainActivity activity, String token, MatchEngine.State presented, boolean tossed, AlertDialog[] dialog, String command, boolean blue) {
        this.activity = activity;
        this.token = token;
        this.presented = presented;
        this.tossed = tossed;
        this.dialog = dialog;
        this.command = command;
        this.blue = blue;
    }

    @Override
    public final void accept(int side) {
        // The accepted side goes last; the dialog array is held by reference, so a dialog stored
        // into it after construction is the one startTiebreak gets.
        this.activity.startTiebreak(this.token, this.presented, this.tossed, this.dialog, this.command, this.blue, side);
    }
}
