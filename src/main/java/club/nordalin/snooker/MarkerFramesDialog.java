/*
 * Shows a modal frame picker: the caller pushes frame choices through update(), the user taps one,
 * and confirm hands that choice to Callback.confirm and dismisses. The sync button only asks the
 * caller to refresh; the results come back through a later update(), and the selection is carried
 * across by anchor when the list changes. The close button dismisses without calling back.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

final class MarkerFramesDialog extends Dialog {
    /**
     * refresh is called from the sync button; confirm receives the chosen frame just before the
     * dialog dismisses itself.
     */
    interface Callback { void refresh(); void confirm(MarkerWire.FrameChoice frame); }
    /**
     * correction only changes the wording of the confirm button and the summary line.
     */
    private final Callback callback; private final boolean correction; private final LinearLayout rows;
    private final TextView message, selectedLabel; private final Button refresh, confirm;
    private List<MarkerWire.FrameChoice> choices = Collections.emptyList();
    private MarkerWire.FrameChoice selected;
    MarkerFramesDialog(Context context, boolean correction, Callback callback) {
        super(context); this.callback = callback; this.correction = correction; requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = MarkerView.column(context); root.setPadding(dp(12), dp(4), dp(12), dp(8));
        root.setBackgroundColor(0xff141918); LinearLayout header = MarkerView.line(context);
        header.addView(MarkerView.text(context, "OBSERVATION FRAME", 17, 0xffefe7d1, true),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        refresh = MarkerView.button(context, "", "sync", callback::refresh); refresh.setBackground(null);
        refresh.setContentDescription("Refresh confirmed frames"); header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button close = MarkerView.button(context, "", "close", this::dismiss); close.setBackground(null);
        close.setContentDescription("Keep the original observation context"); header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header); message = MarkerView.text(context,
                "Choose the frame in which this observation actually happened.", 11, 0xffaebbb2, false);
        message.setSingleLine(false); message.setMaxLines(3); root.addView(message, new LinearLayout.LayoutParams(-1, dp(48)));
        rows = MarkerView.column(context); ScrollView scroll = new ScrollView(context); scroll.addView(rows); root.addView(scroll,
                new LinearLayout.LayoutParams(-1, LandscapeMetrics.from(context).tablet ? Math.min(dp(240),
                        Math.max(dp(80), Math.round(getContext().getResources().getDisplayMetrics().heightPixels * .86f) - dp(192))) : dp(132)));
        selectedLabel = MarkerView.text(context, "NO FRAME SELECTED", 12, 0xffefe7d1, true); selectedLabel.setGravity(Gravity.CENTER);
        root.addView(selectedLabel, new LinearLayout.LayoutParams(-1, dp(36)));
        // The null check backs up the disabled state, since render enables confirm only when a
        // frame is selected.
        confirm = MarkerView.button(context, correction ? "CONFIRM CORRECTION FRAME" : "USE THIS FRAME", "check", () -> { if (selected != null) { callback.confirm(selected); dismiss(); } });
        confirm.setEnabled(false); root.addView(confirm, new LinearLayout.LayoutParams(-1, dp(48))); setContentView(root);
    }
    void update(List<MarkerWire.FrameChoice> values, boolean refreshing, boolean retainedOnly, String status) {
        // Updates arriving while the dialog is not showing are dropped, so the list must be pushed
        // again once it is shown.
        if (!isShowing()) return;
        choices = values == null ? Collections.<MarkerWire.FrameChoice>emptyList() : values;
        refresh.setEnabled(!refreshing); if (selected != null) {
            MarkerWire.FrameChoice stillAvailable = null;
            // The selection is swapped for the matching entry in the new list, the last one if
            // several share the anchor; with no match it is cleared, and render then disables
            // confirm.
            for (MarkerWire.FrameChoice choice : choices) if (choice.sameAnchor(selected)) stillAvailable = choice;
            selected = stillAvailable;
        }
        // A non-empty status wins; otherwise the text shows refreshing first, then the
        // retained-only case, then the default prompt.
        message.setText(status == null || status.isEmpty() ? refreshing ? "Refreshing confirmed frames…"
                : retainedOnly ? "Saved frame contexts. Unseen frames become available after reconnecting."
                : "Choose the frame in which this observation actually happened." : status); render();
    }
    private void render() {
        // Rows are rebuilt from scratch on every render, which is also how a tap re-marks the
        // active row and updates the confirm state.
        rows.removeAllViews(); for (final MarkerWire.FrameChoice choice : choices) {
            boolean active = selected != null && choice.sameAnchor(selected);
            Button row = MarkerView.button(getContext(), "FRAME " + choice.frameNumber + (choice.current ? " · CURRENT" : "")
                    + (active ? "  ✓" : ""), "", new Runnable() {
                        @Override public void run() { selected = choice; render(); }
                    });
            // The active row gets a lighter background and a tick in its label.
            row.setBackgroundColor(active ? 0xff141918 : 0xff070909);
            row.setContentDescription("Observation happened in frame " + choice.frameNumber
                    + (choice.current ? ", current confirmed frame" : ""));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, dp(48));
            rowLayout.bottomMargin = dp(4); rows.addView(row, rowLayout);
        }
        selectedLabel.setText(selected == null ? "NO FRAME SELECTED" : "USE FRAME " + selected.frameNumber
                + (correction ? " FOR THIS CORRECTION" : " FOR THIS NOTE"));
        confirm.setEnabled(selected != null);
    }
    @Override protected void onStart() {
        super.onStart(); Window window = getWindow(); NavigationMotion.window(window); if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent); window.setDimAmount(.7f);
        window.setGravity(Gravity.CENTER);
        window.setLayout(LandscapeMetrics.from(getContext()).tablet
                ? ClubDialog.preferredWidth(getContext(), 500)
                : Math.min(getContext().getResources().getDisplayMetrics().widthPixels - dp(24), dp(500)), -2);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys from external input devices are consumed here, except Back, which still reaches the
        // dialog.
        if (event.getDevice() != null && event.getDevice().isExternal() && event.getKeyCode() != KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }
    /**
     * Dialog measures go through MatchArchiveView.dp scaled by the landscape content scale.
     */
    private int dp(float value) { return MatchArchiveView.dp(getContext(), value * LandscapeMetrics.from(getContext()).contentScale); }
}
