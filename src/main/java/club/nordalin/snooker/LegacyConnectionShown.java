/*
 * Prepares the connect-with-a-code dialog each time it appears. MainActivity.legacyConnectionShown
 * prefills address, code and device name from a pending connection or the saved config, and hides
 * the progress row and the error. It then attaches a LegacyConnectClick to the positive button,
 * which can be fetched only once the dialog is shown.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runs when the dialog is shown and passes the config, views and dialog to MainActivity, with the
 * shown dialog last.
 */
public final class LegacyConnectionShown implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    /**
     * Captured when the dialog was built. The device name and the non-account origin come from it,
     * while a pending connection is read afresh by the handler.
     */
    public final SyncStore.Config config;
    public final EditText address;
    public final CheckBox api;
    /**
     * Made visible again each time the dialog shows.
     */
    public final LinearLayout form;
    public final LinearLayout progress;
    public final AlertDialog dialog;
    public final TextView error;
    public final EditText code;
    public final EditText name;
    public final TextView status;

    /**
     * Stores references to the caller's views and config. Changes made to them before the dialog
     * opens are seen by the handler, and the activity stays reachable meanwhile.
     */
    public LegacyConnectionShown(MainActivity activity, SyncStore.Config config, EditText address, CheckBox api, LinearLayout form, LinearLayout progress, AlertDialog dialog, TextView error, EditText code, EditText name, TextView status) {
        this.activity = activity;
        this.config = config;
        this.address = address;
        this.api = api;
        this.form = form;
        this.progress = progress;
        this.dialog = dialog;
        this.error = error;
        this.code = code;
        this.name = name;
        this.status = status;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        this.activity.legacyConnectionShown(this.config, this.address, this.api, this.form, this.progress, this.dialog, this.error, this.code, this.name, this.status, shown);
    }
}
