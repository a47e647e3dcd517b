package club.nordalin.snooker;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Forwards its eleven held values and the string given to done() to MainActivity, with the string
 * last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements CloudSync.Checked {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ CheckBox f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ TextView f$8;
    public final /* synthetic */ LinearLayout f$9;
    public final /* synthetic */ TextView f$10;
    public final /* synthetic */ Runnable f$11;

    /**
     * Keeps references to live dialog views, so their state is read when done() runs, not when
     * this listener is created.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, boolean[] zArr, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, CheckBox checkBox, String str, TextView textView, LinearLayout linearLayout, TextView textView2, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = zArr;
        this.f$2 = alertDialog;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = checkBox;
        this.f$7 = str;
        this.f$8 = textView;
        this.f$9 = linearLayout;
        this.f$10 = textView2;
        this.f$11 = runnable;
    }

    @Override
    public final void done(String str) {
        this.f$0._lambda$showLegacyConnection$283$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, str);
    }
}
