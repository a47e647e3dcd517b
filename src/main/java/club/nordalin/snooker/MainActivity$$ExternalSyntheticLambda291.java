package club.nordalin.snooker;

import android.app.AlertDialog;

/**
 * Runnable forwarding to MainActivity. The arrays and dialog array are read when run() executes,
 * so their contents may have changed since construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda291 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ MatchEngine.State f$4;
    public final /* synthetic */ AlertDialog[] f$5;
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda291(MainActivity mainActivity, boolean[] zArr, int[] iArr, String str, MatchEngine.State state, AlertDialog[] alertDialogArr, boolean z) {
        this.f$0 = mainActivity;
        this.f$1 = zArr;
        this.f$2 = iArr;
        this.f$3 = str;
        this.f$4 = state;
        this.f$5 = alertDialogArr;
        this.f$6 = z;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showFinish$303$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
