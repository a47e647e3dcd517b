package club.nordalin.snooker;

import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Runnable that hands its held values to MainActivity's handler unchanged and in declared order.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda110 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ IntConsumer f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda110(MainActivity mainActivity, int[] iArr, TextView textView, int[] iArr2, IntConsumer intConsumer) {
        this.f$0 = mainActivity;
        this.f$1 = iArr;
        this.f$2 = textView;
        this.f$3 = iArr2;
        this.f$4 = intConsumer;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showFreeBall$323$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
