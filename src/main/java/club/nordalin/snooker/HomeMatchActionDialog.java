/*
 * Drives a confirmation dialog for removing a match from the library or canceling it. The remove
 * flag chooses every label and whether the message line shows at rest. The caller shows the
 * dialog, then passes the work to bind or confirmAction. A press sets the busy state and runs that
 * work, which must later call complete to dismiss, failure to show an error, or controlRequired to
 * switch the button to a control check or transfer. The state lives in busy and progressLabel, and
 * setBusy reads both each time it runs.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class HomeMatchActionDialog {
    final AlertDialog dialog;
    private final TextView message;
    private final LinearLayout progressRow;
    private final TextView progress;
    /**
     * True from a press until setBusy(false) or complete; while it is set, further presses of the
     * positive button are ignored.
     */
    private boolean busy;
    private final boolean remove;
    /**
     * Text shown beside the spinner in the next busy phase; controlRequired and confirmAction
     * replace it before rebinding.
     */
    private String progressLabel;

    HomeMatchActionDialog(Context context,boolean remove){
        this.remove=remove;
        progressLabel=remove?"REMOVING MATCH…":"CANCELING MATCH…";
        LandscapeMetrics metrics=LandscapeMetrics.from(context);
        LinearLayout layout=new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL);
        message=new TextView(context); message.setText(remove?"Remove match from your library?":"Cancel this match?");
        message.setTextColor(-5325902); message.setTypeface(ClubStyle.regular(context)); message.setTextSize(metrics.setup(14));
        message.setGravity(Gravity.CENTER); message.setIncludeFontPadding(false); message.setPadding(dp(context,12),dp(context,8),dp(context,12),dp(context,8));
        layout.addView(message,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        message.setVisibility(remove?View.VISIBLE:View.GONE);
        // For remove the row starts INVISIBLE rather than GONE, so its 36dp height stays reserved
        // and the dialog does not resize when the spinner appears.
        progressRow=new LinearLayout(context); progressRow.setGravity(Gravity.CENTER); progressRow.setBaselineAligned(false); progressRow.setVisibility(remove?View.INVISIBLE:View.GONE); progressRow.setTag("home-match-action-progress");
        ProgressBar spinner=new ProgressBar(context); spinner.setIndeterminate(true); spinner.setIndeterminateTintList(ColorStateList.valueOf(-8930415)); spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); progressRow.addView(spinner,new LinearLayout.LayoutParams(dp(context,20),dp(context,20)));
        progress=new TextView(context); progress.setText(progressLabel); progress.setTextColor(-1054767); progress.setTypeface(ClubStyle.regular(context)); progress.setTextSize(metrics.setup(12)); progress.setIncludeFontPadding(false); progress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams progressText=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); progressText.leftMargin=dp(context,10); progressRow.addView(progress,progressText);
        layout.addView(progressRow,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(context,36)));
        // Both buttons get null listeners here; the positive one is wired up later by bind.
        dialog=new ClubDialog.Builder(context).setTitle(remove?"DELETE MATCH?":"CANCEL MATCH?").setView(layout).setNegativeButton(remove?"Cancel":"NO",null).setPositiveButton(remove?"Delete match":"YES",null).create();
    }

    /**
     * Setting the listener on the shown button replaces the dialog's own click handling, so a
     * press no longer dismisses it. getButton is used without a null check, so the dialog must
     * already be shown. A RuntimeException thrown while starting the action becomes a failure
     * message, which also clears busy.
     */
    void bind(Runnable action){dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button->{if(busy)return;MatchArchiveView.feedback(button);setBusy(true);try{action.run();}catch(RuntimeException ignored){failure("Could not start this change. Please try again.");}});}

    void controlRequired(String reason,boolean checking,Runnable transfer){
        setBusy(false);message.setVisibility(View.VISIBLE);message.setText(reason);message.setTextColor(-5325902);
        progressLabel="CHECKING MATCH CONTROL…";
        Button positive=dialog.getButton(DialogInterface.BUTTON_POSITIVE);positive.setText(checking?"CHECK CONTROL":"TRANSFER CONTROL");
        // Swapping the listener makes the next press run the transfer instead of the original
        // action.
        bind(transfer);
    }

    void confirmAction(Runnable action){
        setBusy(false);progressLabel=remove?"REMOVING MATCH…":"CANCELING MATCH…";message.setVisibility(remove?View.VISIBLE:View.GONE);message.setText(remove?"Remove match from your library?":"");message.setTextColor(-5325902);
        Button positive=dialog.getButton(DialogInterface.BUTTON_POSITIVE);positive.setText(remove?"Delete match":"YES");
        bind(action);
    }

    /**
     * A null or empty reason falls back to a generic message, and the text is announced so screen
     * reader users hear the error.
     */
    void failure(String reason){setBusy(false);message.setVisibility(View.VISIBLE);message.setText(reason==null||reason.isEmpty()?"Could not save the change. Try again.":reason);message.setTextColor(-3717558);message.announceForAccessibility(message.getText());}

    /**
     * Clears busy without resetting the buttons or the spinner, then dismisses.
     */
    void complete(){busy=false;dialog.dismiss();}

    /**
     * Back and the negative button stay usable even while busy, when the negative button reads
     * Close. Only outside touches and the positive button are blocked, and the positive button is
     * also dimmed to 45% opacity.
     */
    private void setBusy(boolean active){busy=active;dialog.setCancelable(true);dialog.setCanceledOnTouchOutside(!active);progress.setText(progressLabel);progressRow.setVisibility(active?View.VISIBLE:(remove?View.INVISIBLE:View.GONE));Button positive=dialog.getButton(DialogInterface.BUTTON_POSITIVE);Button negative=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);if(positive!=null){positive.setEnabled(!active);positive.setAlpha(active?.45f:1f);}if(negative!=null){negative.setEnabled(true);negative.setText(active?"Close":(remove?"Cancel":"NO"));}}
    /**
     * Converts dp to pixels with rounding: at density 2.75, 12dp becomes 33px.
     */
    private static int dp(Context context,int value){return Math.round(value*context.getResources().getDisplayMetrics().density);}
}
