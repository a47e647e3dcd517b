package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runs when the dialog is shown and passes the dialog, its fields, spinners and state to
 * MainActivity, with the shown dialog last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda322 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ MatchEngine.State f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ Spinner f$8;

    /**
     * Holds the views themselves, so their values are read when the dialog opens rather than when
     * this listener is built.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda322(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, MatchEngine.State state, Spinner spinner, Spinner spinner2, Spinner spinner3) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = state;
        this.f$6 = spinner;
        this.f$7 = spinner2;
        this.f$8 = spinner3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.f$0._lambda$showCorrection$336$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface);
    }
}
