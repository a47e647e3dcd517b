/*
 * Callback given to CloudSync.connect. done() receives null on success or a failure message.
 * MainActivity.legacyPaired then clears busy, hides progress and re-enables CONNECT. On failure it
 * shows the message in the dialog; on success it saves the API choice, syncs, clears the code and
 * closes the dialog.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Forwards its eleven held values and the string given to done() to MainActivity, with the string
 * last.
 */
public final class LegacyPairingAnswer implements CloudSync.Checked {
    public final MainActivity activity;
    /**
     * Shared with LegacyConnectClick; cleared when the answer arrives so CONNECT can run again.
     */
    public final boolean[] busy;
    public final AlertDialog dialog;
    public final EditText address;
    public final EditText code;
    public final EditText name;
    public final CheckBox api;
    /**
     * The normalized origin that was sent for pairing, kept even if the address field is edited
     * meanwhile.
     */
    public final String origin;
    public final TextView error;
    public final LinearLayout progress;
    public final TextView status;
    public final Runnable connected;

    /**
     * Keeps references to live dialog views, so their state is read when done() runs, not when
     * this listener is created.
     */
    public LegacyPairingAnswer(MainActivity activity, boolean[] busy, AlertDialog dialog, EditText address, EditText code, EditText name, CheckBox api, String origin, TextView error, LinearLayout progress, TextView status, Runnable connected) {
        this.activity = activity;
        this.busy = busy;
        this.dialog = dialog;
        this.address = address;
        this.code = code;
        this.name = name;
        this.api = api;
        this.origin = origin;
        this.error = error;
        this.progress = progress;
        this.status = status;
        this.connected = connected;
    }

    @Override
    public final void done(String failure) {
        this.activity.legacyPaired(this.busy, this.dialog, this.address, this.code, this.name, this.api, this.origin, this.error, this.progress, this.status, this.connected, failure);
    }
}
