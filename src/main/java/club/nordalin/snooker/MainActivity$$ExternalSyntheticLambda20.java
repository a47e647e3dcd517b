package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Runnable forwarding to MainActivity. Argument order must match the handler, and the dialog array
 * is read when the handler runs, not when this is built.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda20 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog[] f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ CheckBox f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity, AlertDialog[] alertDialogArr, Spinner spinner, int i, Spinner spinner2, CheckBox checkBox) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialogArr;
        this.f$2 = spinner;
        this.f$3 = i;
        this.f$4 = spinner2;
        this.f$5 = checkBox;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showDoublesFoul$237$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
