/*
 * Listener of the CONNECT button in the connect-with-a-code dialog. MainActivity.legacyConnect
 * validates the address and code, marks busy, shows progress, disables the button and starts
 * pairing. connected runs after a successful pairing.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener that passes its held values, then the clicked view, to MainActivity in the order
 * its handler declares them.
 */
public final class LegacyConnectClick implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * One-slot flag shared with LegacyPairingAnswer. legacyConnect sets it before pairing and
     * ignores clicks while it is set; legacyPaired clears it when the answer arrives. A second tap
     * therefore cannot start a second pairing.
     */
    public final boolean[] busy;
    public final EditText address;
    public final CheckBox api;
    public final EditText code;
    public final EditText name;
    public final TextView error;
    public final AlertDialog dialog;
    public final LinearLayout progress;
    public final TextView status;
    /**
     * Run after a successful pairing; the dialog built in MainActivity passes its home refresh.
     */
    public final Runnable connected;

    /**
     * Stores references, not copies. Writes through the arrays are seen by everyone holding them,
     * and the activity stays reachable while this listener is.
     */
    public LegacyConnectClick(MainActivity activity, boolean[] busy, EditText address, CheckBox api, EditText code, EditText name, TextView error, AlertDialog dialog, LinearLayout progress, TextView status, Runnable connected) {
        this.activity = activity;
        this.busy = busy;
        this.address = address;
        this.api = api;
        this.code = code;
        this.name = name;
        this.error = error;
        this.dialog = dialog;
        this.progress = progress;
        this.status = status;
        this.connected = connected;
    }

    @Override
    public final void onClick(View view) {
        this.activity.legacyConnect(this.busy, this.address, this.api, this.code, this.name, this.error, this.dialog, this.progress, this.status, this.connected, view);
    }
}
