package club.nordalin.snooker;

import android.app.AlertDialog;

import java.util.function.IntConsumer;

/**
 * IntConsumer forwarding its held values and then the accepted int to MainActivity. The dialog and
 * int arrays are shared by reference.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda84 implements IntConsumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ MatchEngine.State f$2;
    public final /* synthetic */ AlertDialog[] f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int[] f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda84(MainActivity mainActivity, String str, MatchEngine.State state, AlertDialog[] alertDialogArr, int i, int[] iArr) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = state;
        this.f$3 = alertDialogArr;
        this.f$4 = i;
        this.f$5 = iArr;
    }

    @Override
    public final void accept(int i) {
        this.f$0._lambda$showFoul$292$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, i);
    }
}
