/*
 * Carries the out-of-turn foul dialog's controls to MainActivity.applyDoublesFoul when the
 * positive button is pressed. The handler dismisses the dialog in the one-slot array and reads the
 * spinners and the check box at that moment.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Runnable forwarding to MainActivity. Argument order must match the handler, and the dialog array
 * is read when the handler runs, not when this is built.
 */
public final class DoublesFoulApplication implements Runnable {
    public final MainActivity activity;
    public final AlertDialog[] dialog;
    public final Spinner penalty;
    /**
     * The partner who played out of turn, fixed when the dialog was built.
     */
    public final int player;
    public final Spinner reds;
    public final CheckBox again;

    public DoublesFoulApplication(MainActivity activity, AlertDialog[] dialog, Spinner penalty, int player, Spinner reds, CheckBox again) {
        this.activity = activity;
        this.dialog = dialog;
        this.penalty = penalty;
        this.player = player;
        this.reds = reds;
        this.again = again;
    }

    @Override
    public final void run() {
        this.activity.applyDoublesFoul(this.dialog, this.penalty, this.player, this.reds, this.again);
    }
}
