/*
 * A dialog that lists saved marker sessions, 50 rows to a page. The caller shows it and then
 * passes the list and an optional status to update. update keeps the page within range and calls
 * render, which rebuilds the rows, the paging buttons and the range label. The previous and next
 * buttons change the page and render again. Tapping a row closes the dialog before the chosen
 * session goes to the callback. onStart sizes and dims the window, and dispatchKeyEvent drops
 * every key from an external device except back.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MarkerSessionsDialog extends Dialog {
    /**
     * Rows per page; page N shows list indices N*50 through N*50+49.
     */
    private static final int PAGE = 50;

    interface Callback { void select(MarkerSessionClient.SavedSession session); }

    private final Callback callback;
    private final TextView message, pageLabel;
    private final LinearLayout rows;
    private final ScrollView scroll;
    private final Button previous, next;
    /**
     * Empty rather than null until the first update, so the paging arithmetic in render always has
     * a list to work on.
     */
    private List<MarkerSessionClient.SavedSession> sessions = Collections.emptyList();
    private int page;

    MarkerSessionsDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = MarkerView.column(context);
        root.setPadding(dp(12), dp(4), dp(12), dp(8)); root.setBackgroundColor(0xFF141918);
        LinearLayout header = MarkerView.line(context);
        header.addView(MarkerView.text(context, "SAVED SESSIONS", 17, 0xFFEFE7D1, true),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        Button close = MarkerView.button(context, "", "close", this::dismiss);
        close.setBackground(null);
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        message = MarkerView.text(context, "LOADING…", 11, 0xFFAEBBB2, false);
        message.setSingleLine(false); message.setMaxLines(2);
        message.setAutoSizeTextTypeUniformWithConfiguration(10, new MarkerLayout(context).content(11), 1, 2);
        root.addView(message, new LinearLayout.LayoutParams(-1, dp(36)));
        rows = MarkerView.column(context); scroll = MarkerLayout.scroll(context);
        scroll.addView(rows);
        // Allows 78% of the screen height for the dialog, minus dp(144) for the header (48),
        // message (36), footer (48) and root padding (12); the next line then keeps the list
        // height between dp(120) and dp(420).
        int viewport = Math.round(getContext().getResources().getDisplayMetrics().heightPixels * 0.78f) - dp(144);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(dp(420), Math.max(dp(120), viewport))));
        LinearLayout footer = MarkerView.line(context);
        // Previous stops at page 0. Next has no upper bound here; render disables it on the last
        // page, so it cannot go past the end.
        previous = MarkerView.button(context, "‹", "", () -> { page = Math.max(0, page - 1); render(); });
        next = MarkerView.button(context, "›", "", () -> { page++; render(); });
        footer.addView(previous, new LinearLayout.LayoutParams(dp(56), dp(48)));
        pageLabel = MarkerView.text(context, "", 11, 0xFFAEBBB2, false);
        pageLabel.setGravity(Gravity.CENTER);
        footer.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        footer.addView(next, new LinearLayout.LayoutParams(dp(56), dp(48)));
        root.addView(footer); setContentView(root);
    }

    void update(List<MarkerSessionClient.SavedSession> list, String status) {
        // Calls made before the dialog is shown, or after it is dismissed, change nothing, so the
        // dialog must be showing before data arrives.
        if (!isShowing()) return;
        sessions = list == null ? Collections.emptyList() : list;
        // Pulls the page back onto the last page that exists: 120 sessions gives (119)/50 = 2, so
        // page 3 becomes 2; an empty list gives (-1)/50 = 0 under integer division, so page 0.
        page = Math.min(page, Math.max(0, (sessions.size() - 1) / PAGE));
        // A null or empty status is replaced by a default message that depends on whether any
        // sessions exist.
        CharSequence text = status == null || status.isEmpty()
                ? (sessions.isEmpty() ? "No saved marker sessions for the signed-in accounts."
                : "Your draft and unsent observations remain saved for each match.") : status;
        message.setText(text); render();
    }

    private void render() {
        rows.removeAllViews();
        // Example: page 1 with 120 sessions gives start 50 and end min(120, 100) = 100; the last
        // page of 120 runs from 100 to 120.
        int start = page * PAGE, end = Math.min(sessions.size(), start + PAGE);
        for (int index = start; index < end; index++) {
            MarkerSessionClient.SavedSession session = sessions.get(index);
            LinearLayout row = MarkerView.column(getContext());
            row.setPadding(dp(12), 0, dp(12), 0); row.setGravity(Gravity.CENTER_VERTICAL);
            // The session marked current gets a different row background.
            row.setBackground(MarkerView.surface(getContext(), session.current));
            TextView pair = MarkerView.text(getContext(), session.playerOne.toUpperCase(Locale.ROOT) + "  /  "
                    + session.playerTwo.toUpperCase(Locale.ROOT), 12, 0xFFEFE7D1, true);
            pair.setAutoSizeTextTypeUniformWithConfiguration(10,
                    new MarkerLayout(getContext()).content(12), 1, 2);
            row.addView(pair, new LinearLayout.LayoutParams(-1, dp(30)));
            // The second line reads "node · ACCESS REVOKED" for a REVOKED status, otherwise "node
            // · MARKER <status>", with " · CURRENT" added for the current session.
            row.addView(MarkerView.text(getContext(), session.node + " · "
                    + ("REVOKED".equals(session.status) ? "ACCESS REVOKED" : "MARKER " + session.status)
                    + (session.current ? " · CURRENT" : ""), 10, 0xFFAEBBB2, false),
                    new LinearLayout.LayoutParams(-1, dp(24)));
            row.setContentDescription("Open marker session: " + session.playerOne
                    + " / " + session.playerTwo);
            // The dialog closes before the callback runs, so the callback starts from a dismissed
            // dialog.
            row.setOnClickListener(view -> {
                MatchArchiveView.feedback(view); dismiss(); callback.select(session);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(64));
            params.bottomMargin = dp(6); rows.addView(row, params);
        }
        // Next is enabled only while rows remain after this page; this is what keeps next from
        // going past the last page.
        previous.setEnabled(page > 0); next.setEnabled(end < sessions.size());
        // Example: page 1 of 120 sessions shows "51–100 OF 120".
        pageLabel.setText(sessions.isEmpty() ? "0 SESSIONS" : (start + 1) + "–" + end
                + " OF " + sessions.size());
        // Each redraw, including a page change, starts at the top of the list.
        scroll.scrollTo(0, 0);
    }

    @Override protected void onStart() {
        // Window styling is applied on each start; every change to the window is skipped when
        // getWindow() returns null.
        super.onStart(); Window window = getWindow(); NavigationMotion.window(window);
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.70F); window.setGravity(Gravity.CENTER);
            // The width leaves a dp(24) margin on narrow screens and is capped at dp(640).
            window.setLayout(Math.min(getContext().getResources().getDisplayMetrics().widthPixels - dp(24),
                    dp(640)), WindowManager.LayoutParams.WRAP_CONTENT);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    /**
     * Keys from an external device are consumed and never reach the dialog, except back, which
     * still closes it. Keys from built-in devices pass through unchanged.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getDevice() != null && event.getDevice().isExternal()
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }
    /**
     * Applies the MarkerLayout scale before MatchArchiveView converts to pixels, so every size in
     * this dialog follows that scale.
     */
    private int dp(float value) { return MatchArchiveView.dp(getContext(), value * new MarkerLayout(getContext()).scale); }
}
