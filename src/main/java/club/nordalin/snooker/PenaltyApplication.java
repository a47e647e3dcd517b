/*
 * Defers MainActivity.applyPenalty to a later moment, such as a button press, carrying the dialog
 * holder, both spinners, the player and the reason texts it needs. Each run makes one call with
 * the same held values.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.Spinner;

/**
 * Runnable forwarding to MainActivity. The dialog array is shared by reference, so a dialog stored
 * into it later is still visible here.
 */
public final class PenaltyApplication implements Runnable {
    public final MainActivity activity;
    public final AlertDialog[] dialog;
    public final Spinner points;
    public final int player;
    public final String[] reasons;
    public final Spinner reason;

    public PenaltyApplication(MainActivity activity, AlertDialog[] dialog, Spinner points, int player, String[] reasons, Spinner reason) {
        this.activity = activity;
        this.dialog = dialog;
        this.points = points;
        this.player = player;
        this.reasons = reasons;
        this.reason = reason;
    }

    @Override
    public final void run() {
        // The spinners are passed as views, so their selections are read when run executes, not
        // when this object is built.
        this.activity.applyPenalty(this.dialog, this.points, this.player, this.reasons, this.reason);
    }
}
