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
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda358 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ SyncStore.Config f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ AlertDialog f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ TextView f$10;

    /**
     * Stores references to the caller's views and config. Changes made to them before the dialog
     * opens are seen by the handler, and the activity stays reachable meanwhile.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda358(MainActivity mainActivity, SyncStore.Config config, EditText editText, CheckBox checkBox, LinearLayout linearLayout, LinearLayout linearLayout2, AlertDialog alertDialog, TextView textView, EditText editText2, EditText editText3, TextView textView2) {
        this.f$0 = mainActivity;
        this.f$1 = config;
        this.f$2 = editText;
        this.f$3 = checkBox;
        this.f$4 = linearLayout;
        this.f$5 = linearLayout2;
        this.f$6 = alertDialog;
        this.f$7 = textView;
        this.f$8 = editText2;
        this.f$9 = editText3;
        this.f$10 = textView2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.f$0._lambda$showLegacyConnection$287$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
