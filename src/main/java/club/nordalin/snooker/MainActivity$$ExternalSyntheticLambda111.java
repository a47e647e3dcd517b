package club.nordalin.snooker;

import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Runnable forwarding its held values to MainActivity in declared order. The arrays are shared, so
 * the handler sees current contents.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda111 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ MatchEngine.State f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ int[] f$5;
    public final /* synthetic */ IntConsumer f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda111(MainActivity mainActivity, int[] iArr, int i, MatchEngine.State state, TextView textView, int[] iArr2, IntConsumer intConsumer) {
        this.f$0 = mainActivity;
        this.f$1 = iArr;
        this.f$2 = i;
        this.f$3 = state;
        this.f$4 = textView;
        this.f$5 = iArr2;
        this.f$6 = intConsumer;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showFreeBall$324$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
