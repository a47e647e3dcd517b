/*
 * Shows the observation history in a modal dialog, fifty rows per page, with refresh, close, edit
 * and retract controls. The owner passes the rows, a checking flag and an optional status to
 * update, which clamps the current page, picks the message text and calls render to rebuild the
 * visible rows from entries. Paging only re-renders the list already held and never calls back.
 * Edit and retract first dismiss the dialog and then pass the row's id to the callback.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class MarkerHistoryDialog extends Dialog {
    private static final int PAGE_SIZE = 50;

    /**
     * Refresh is wired to the header button; edit and retract are called only after the dialog has
     * been dismissed.
     */
    interface Callback {
        void refresh();
        void edit(UUID observation);
        void retract(UUID observation);
    }

    /**
     * Asked again on every update and render rather than cached, so a change shows up on the next
     * call to update.
     */
    private final BooleanSupplier canChange;
    private final Callback callback;
    private final LinearLayout rows;
    private final ScrollView scroll;
    private final TextView message;
    private final TextView pageLabel;
    private final Button previous;
    private final Button next;
    private final Button refresh;
    /**
     * Starts as an empty list so render and the pager buttons work before the first update.
     */
    private List<MarkerSessionClient.HistoryRow> entries = Collections.emptyList();
    /**
     * Zero-based page index, kept within the entries by update.
     */
    private int page;
    MarkerHistoryDialog(Context context, BooleanSupplier canChange, Callback callback) {
        super(context);
        this.canChange = canChange;
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = MarkerView.column(context);
        root.setPadding(dp(12), dp(4), dp(12), dp(8));
        root.setBackgroundColor(-15460072);
        LinearLayout header = MarkerView.line(context);
        header.addView(MarkerView.text(context, "OBSERVATIONS", 17, -1054767,
                true), new LinearLayout.LayoutParams(0, dp(48), 1));
        refresh = MarkerView.button(context, "",
                "sync", callback::refresh);
        refresh.setBackground(null);
        // The header buttons have no text, so these descriptions are what accessibility services
        // read.
        refresh.setContentDescription("Refresh observation review");
        header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button close = MarkerView.button(context, "",
                "close", this::dismiss);
        close.setBackground(null);
        close.setContentDescription("Close observations");
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        message = MarkerView.text(context, "LOADING…", 11, -5325902,
                false);
        message.setSingleLine(false);
        message.setMaxLines(2);
        // Lets the two-line message shrink from the content size down to 10 sp, in 1 sp steps,
        // instead of clipping.
        message.setAutoSizeTextTypeUniformWithConfiguration(
                10, LandscapeMetrics.from(context).content(11), 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        root.addView(message, new LinearLayout.LayoutParams(-1, dp(36)));
        rows = MarkerView.column(context);
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.addView(rows);
        // Phones get a fixed height; tablets get 86% of the display height minus 144 dp for the
        // other rows, clamped to 80–340 dp. For example, with a 1600 px display and dp doubling
        // values, 1376 − 288 = 1088 px is capped at 680 px.
        int listHeight = dp(180);
        if (LandscapeMetrics.from(context).tablet) {
            int displayHeight = getContext().getResources().getDisplayMetrics()
                    .heightPixels;
            int availableHeight = Math.round(displayHeight * 0.86F);
            listHeight = Math.min(dp(340), Math.max(dp(80), availableHeight
                    - dp(96 + 48)));
        }
        root.addView(scroll, new LinearLayout.LayoutParams(-1, listHeight));
        LinearLayout pager = MarkerView.line(context);
        previous = MarkerView.button(context, "‹", "", () -> {
            // Guards against stepping before the first page if a click arrives while the button is
            // disabled.
            if (page > 0) {
                page--;
                render();
            }
        });
        previous.setContentDescription("Previous observations page");
        next = MarkerView.button(context, "›", "", () -> {
            // Moves on only if the next page would start inside the list: with 100 entries on page
            // 1, 2 × 50 < 100 is false.
            if ((page + 1) * PAGE_SIZE < entries.size()) {
                page++;
                render();
            }
        });
        next.setContentDescription("Next observations page");
        pager.addView(previous, new LinearLayout.LayoutParams(dp(56), dp(48)));
        pageLabel = MarkerView.text(context, "", 11, -5325902,
                false);
        pageLabel.setGravity(Gravity.CENTER);
        pager.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        pager.addView(next, new LinearLayout.LayoutParams(dp(56), dp(48)));
        root.addView(pager);
        setContentView(root);
    }

    void update(List<MarkerSessionClient.HistoryRow> rows, boolean checking,
            String status) {
        // Updates that arrive while hidden are dropped, so entries keep their old value until an
        // update arrives while showing.
        if (!isShowing()) {
            return;
        }
        entries = rows == null ? Collections.emptyList() : rows;
        // Keeps the page valid when the list shrinks: if 120 rows fall to 60, page 2 becomes (59 /
        // 50) = 1. An empty list gives −1 / 50 = 0 under Java's truncating division, so the page
        // becomes 0.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / PAGE_SIZE));
        // Refresh stays disabled while a check is running.
        refresh.setEnabled(!checking);
        // A non-empty status always wins. Otherwise the first matching case is used: changes
        // blocked, then checking, then empty list, then the default note.
        message.setText(status == null || status.isEmpty()
                ? !canChange.getAsBoolean()
                ? "Finish the current observation before changing an earlier entry."
                : checking
                ? "Checking observations against the referee's history…"
                : entries.isEmpty()
                ? "No observations yet."
                : "Manual observations · original history is kept."
                : status);
        render();
    }

    private void render() {
        rows.removeAllViews();
        // For page 1 of 120 entries this shows indexes 50 up to 99 (end is 100).
        int start = page * PAGE_SIZE;
        int end = Math.min(entries.size(), start + PAGE_SIZE);
        for (int index = start; index < end; index++) {
            MarkerSessionClient.HistoryRow item = entries.get(index);
            LinearLayout row = MarkerView.line(getContext());
            row.setBackgroundColor(-16316151);
            // Retracted rows stay in the list but are drawn faded.
            row.setAlpha(item.retracted ? 0.45F : 1);
            // Ball values 1–7 get an icon; any other value falls back to the row's number.
            if (item.ball >= 1 && item.ball <= 7) {
                ImageView ball = new ImageView(getContext());
                ball.setImageDrawable(ClubStyle.ballIcon(getContext(), item.ball,
                        true));
                ball.setPadding(dp(8), dp(8), dp(8), dp(8));
                row.addView(ball, new LinearLayout.LayoutParams(dp(36), dp(48)));
            } else {
                TextView number = MarkerView.text(getContext(),
                        "#" + item.number, 10, -5325902, false);
                number.setGravity(Gravity.CENTER);
                row.addView(number, new LinearLayout.LayoutParams(dp(44), dp(48)));
            }
            LinearLayout labels = MarkerView.column(getContext());
            labels.addView(MarkerView.text(getContext(), item.player.toUpperCase(
                    Locale.ROOT), 12, -1054767, true),
                    new LinearLayout.LayoutParams(-1, dp(25)));
            labels.addView(MarkerView.text(getContext(), item.outcome + " · "
                            + status(item.disposition), 10,
                    "NEEDS_REVIEW".equals(item.disposition)
                            ? -3717558 : -5325902,
                    false), new LinearLayout.LayoutParams(-1, dp(23)));
            row.addView(labels, new LinearLayout.LayoutParams(0, dp(48), 1));
            Button edit = MarkerView.button(getContext(), "", "edit",
                    () -> {
                        // Dismissing first means the callback runs with the dialog already closed.
                        dismiss();
                        callback.edit(item.id);
                    });
            edit.setContentDescription("Edit observation " + item.number);
            edit.setBackground(null);
            // Decided at render time, so a row's controls only change when update or paging
            // re-renders the list.
            edit.setEnabled(item.editable && canChange.getAsBoolean());
            row.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48)));
            Button retract = MarkerView.button(getContext(), "", "undo",
                    () -> {
                        dismiss();
                        callback.retract(item.id);
                    });
            retract.setContentDescription("Retract observation " + item.number);
            retract.setBackground(null);
            retract.setEnabled(item.editable && canChange.getAsBoolean());
            row.addView(retract, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    -1, dp(52));
            rowParams.bottomMargin = dp(4);
            rows.addView(row, rowParams);
        }
        previous.setEnabled(page > 0);
        // Enabled only when rows remain after this page.
        next.setEnabled(end < entries.size());
        // For example, "51–100 OF 120".
        pageLabel.setText(entries.isEmpty() ? "0 OBSERVATIONS"
                : (start + 1) + "–" + end + " OF " + entries.size());
        // Every render, including a page change, starts the list back at the top.
        scroll.scrollTo(0, 0);
    }

    /**
     * Maps the known disposition codes to display text; any other code is shown unchanged.
     */
    private static String status(String disposition) {
        switch (disposition) {
            case "VALID": return "OBSERVED";
            case "NOT CHECKED": return "WAITING FOR CHECK";
            case "NEEDS_REVIEW": return "REVIEW NEEDED";
            case "EXCLUDED_ATTEMPT": return "NOT IN ATTEMPT RATE";
            default: return disposition;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        NavigationMotion.window(window);
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.7F);
            window.setGravity(Gravity.CENTER);
            // On tablets the width comes from the shared dialog sizing. On phones it is the screen
            // width minus 24 dp, at most 640 dp. The height follows the content.
            window.setLayout(LandscapeMetrics.from(getContext()).tablet
                            ? ClubDialog.preferredWidth(getContext(), 640)
                            : Math.min(getContext().getResources()
                                    .getDisplayMetrics().widthPixels - dp(24),
                            dp(640)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Keeps the status and navigation bars hidden while the dialog is open, matching the
            // immersive screen behind it.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // External devices may only use the back key here.
        if (event.getDevice() != null && event.getDevice().isExternal()
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so no view in the dialog receives it.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Applies the layout's content scale before converting to pixels, so every size in the dialog
     * grows or shrinks together.
     */
    private int dp(float value) {
        return MatchArchiveView.dp(getContext(), value
                * LandscapeMetrics.from(getContext()).contentScale);
    }
}
