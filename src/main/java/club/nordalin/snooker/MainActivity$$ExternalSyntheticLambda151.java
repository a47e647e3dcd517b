package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.Spinner;

/**
 * Runnable forwarding to MainActivity. The dialog array is shared by reference, so a dialog stored
 * into it later is still visible here.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda151 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog[] f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ Spinner f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda151(MainActivity mainActivity, AlertDialog[] alertDialogArr, Spinner spinner, int i, String[] strArr, Spinner spinner2) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialogArr;
        this.f$2 = spinner;
        this.f$3 = i;
        this.f$4 = strArr;
        this.f$5 = spinner2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showPenalty$236$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
