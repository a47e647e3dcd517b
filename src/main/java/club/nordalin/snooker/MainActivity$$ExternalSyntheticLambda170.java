package club.nordalin.snooker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Layout-change listener forwarding its held values, then the view and its bounds, to
 * MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda170 implements View.OnLayoutChangeListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ ScorePanel f$2;
    public final /* synthetic */ FrameLayout f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ FrameLayout f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda170(MainActivity mainActivity, TextView textView, ScorePanel scorePanel, FrameLayout frameLayout, int i, int i2, FrameLayout frameLayout2) {
        this.f$0 = mainActivity;
        this.f$1 = textView;
        this.f$2 = scorePanel;
        this.f$3 = frameLayout;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = frameLayout2;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.f$0._lambda$showMatch$157$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view, i, i2, i3, i4, i5, i6, i7, i8);
    }
}
