/*
 * Receives the side tapped in the finish dialog and passes it to MainActivity.pickFinishWinner.
 * That method records the side in picked and winner, highlights that card and enables the positive
 * button. FinishConfirmation later reads the same two arrays.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * IntConsumer forwarding to MainActivity with the accepted int last. The arrays are shared, so
 * updates made through them persist between calls.
 */
public final class FinishWinnerPick implements IntConsumer {
    public final MainActivity activity;
    public final boolean endMatch;
    public final boolean[] picked;
    public final int[] winner;
    /**
     * The two side cards, index 0 and 1; the card not chosen is dimmed whenever a side is picked.
     */
    public final View[] choices;
    public final AlertDialog[] dialog;
    public final MatchEngine.State state;

    public FinishWinnerPick(MainActivity activity, boolean endMatch, boolean[] picked, int[] winner, View[] choices, AlertDialog[] dialog, MatchEngine.State state) {
        this.activity = activity;
        this.endMatch = endMatch;
        this.picked = picked;
        this.winner = winner;
        this.choices = choices;
        this.dialog = dialog;
        this.state = state;
    }

    @Override
    public final void accept(int side) {
        this.activity.pickFinishWinner(this.endMatch, this.picked, this.winner, this.choices, this.dialog, this.state, side);
    }
}
