package club.nordalin.snooker;

import android.app.AlertDialog;

import java.util.function.IntConsumer;

/**
 * Forwards its held values and then the int it accepts to MainActivity, keeping the declared
 * order.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda24 implements IntConsumer {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ MatchEngine.State f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ AlertDialog[] f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, String str, MatchEngine.State state, boolean z, AlertDialog[] alertDialogArr, String str2, boolean z2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = state;
        this.f$3 = z;
        this.f$4 = alertDialogArr;
        this.f$5 = str2;
        this.f$6 = z2;
    }

    @Override
    public final void accept(int i) {
        this.f$0._lambda$showTiebreakStarter$347$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, i);
    }
}
