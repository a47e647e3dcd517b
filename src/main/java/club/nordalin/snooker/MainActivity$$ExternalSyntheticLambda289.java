package club.nordalin.snooker;

import android.app.AlertDialog;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * IntConsumer forwarding to MainActivity with the accepted int last. The arrays are shared, so
 * updates made through them persist between calls.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda289 implements IntConsumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ View[] f$4;
    public final /* synthetic */ AlertDialog[] f$5;
    public final /* synthetic */ MatchEngine.State f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda289(MainActivity mainActivity, boolean z, boolean[] zArr, int[] iArr, View[] viewArr, AlertDialog[] alertDialogArr, MatchEngine.State state) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = zArr;
        this.f$3 = iArr;
        this.f$4 = viewArr;
        this.f$5 = alertDialogArr;
        this.f$6 = state;
    }

    @Override
    public final void accept(int i) {
        this.f$0._lambda$showFinish$301$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, i);
    }
}
