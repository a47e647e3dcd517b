package club.nordalin.snooker;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener that passes its held values, then the clicked view, to MainActivity in the order
 * its handler declares them.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda102 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ AlertDialog f$7;
    public final /* synthetic */ LinearLayout f$8;
    public final /* synthetic */ TextView f$9;
    public final /* synthetic */ Runnable f$10;

    /**
     * Stores references, not copies. Writes through the arrays are seen by everyone holding them,
     * and the activity stays reachable while this listener is.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda102(MainActivity mainActivity, boolean[] zArr, EditText editText, CheckBox checkBox, EditText editText2, EditText editText3, TextView textView, AlertDialog alertDialog, LinearLayout linearLayout, TextView textView2, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = zArr;
        this.f$2 = editText;
        this.f$3 = checkBox;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = textView;
        this.f$7 = alertDialog;
        this.f$8 = linearLayout;
        this.f$9 = textView2;
        this.f$10 = runnable;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showLegacyConnection$284$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
