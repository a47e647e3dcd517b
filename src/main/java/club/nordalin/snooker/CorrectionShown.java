/*
 * Fills the correction dialog only once Android reports it shown, and then hands its fields,
 * spinners and the presented state to MainActivity.correctionShown. That method writes the values
 * and wires the positive button. The wiring has to wait, because the dialog's buttons can be
 * fetched only after it has been shown.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runs when the dialog is shown and passes the dialog, its fields, spinners and state to
 * MainActivity, with the shown dialog last.
 */
public final class CorrectionShown implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText first;
    public final EditText second;
    public final EditText reds;
    /**
     * The state the dialog was opened on. The fields are filled from this snapshot, not from the
     * live engine, so changes made after opening are not reflected in them.
     */
    public final MatchEngine.State state;
    public final Spinner phase;
    public final Spinner colour;
    public final Spinner striker;

    /**
     * Holds the views themselves, so their values are read when the dialog opens rather than when
     * this listener is built.
     */
    public CorrectionShown(MainActivity activity, AlertDialog dialog, EditText first, EditText second, EditText reds, MatchEngine.State state, Spinner phase, Spinner colour, Spinner striker) {
        this.activity = activity;
        this.dialog = dialog;
        this.first = first;
        this.second = second;
        this.reds = reds;
        this.state = state;
        this.phase = phase;
        this.colour = colour;
        this.striker = striker;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        // The shown dialog is passed last, after the dialog built by MainActivity, even though
        // both refer to the same window.
        this.activity.correctionShown(this.dialog, this.first, this.second, this.reds, this.state, this.phase, this.colour, this.striker, shown);
    }
}
