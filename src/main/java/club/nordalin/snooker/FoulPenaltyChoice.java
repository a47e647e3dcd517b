/*
 * Handles a penalty button of the foul dialog. accept() passes the chosen penalty, with the
 * presented token and state, to MainActivity.foulPenaltyChosen. That method ignores values below
 * minimum, dismisses the dialog and enters the foul.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;

import java.util.function.IntConsumer;

/**
 * IntConsumer forwarding its held values and then the accepted int to MainActivity. The dialog and
 * int arrays are shared by reference.
 */
public final class FoulPenaltyChoice implements IntConsumer {
    public final MainActivity activity;
    public final String token;
    public final MatchEngine.State presented;
    public final AlertDialog[] dialog;
    public final int minimum;
    /**
     * One-slot count of reds sent off the table. The dialog's counter buttons change it, and it is
     * read only when a penalty is chosen.
     */
    public final int[] reds;

    public FoulPenaltyChoice(MainActivity activity, String token, MatchEngine.State presented, AlertDialog[] dialog, int minimum, int[] reds) {
        this.activity = activity;
        this.token = token;
        this.presented = presented;
        this.dialog = dialog;
        this.minimum = minimum;
        this.reds = reds;
    }

    @Override
    public final void accept(int penalty) {
        this.activity.foulPenaltyChosen(this.token, this.presented, this.dialog, this.minimum, this.reds, penalty);
    }
}
