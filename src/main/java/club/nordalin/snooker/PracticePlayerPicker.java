/*
 * Shows a dialog with a search field, a filtered list of roster players and an add row, and serves
 * as that list's adapter over the current hits. Each text change runs filter, which matches the
 * typed key against every player's key by substring and notes an exact canonical match. Tapping a
 * row, pressing Done, or saving a new player dismisses the dialog and hands the name to select.
 * Every path is gated by permitted, and feedback runs before acting. While a new player is being
 * saved asynchronously, the saving flag and the disabled inputs block further selection.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Player roster search used by the practice screen. */
final class PracticePlayerPicker extends BaseAdapter {
    private final Activity activity;
    private final PlayerHistory.DirectorySnapshot directory;
    private final String[] names;
    /**
     * keys[i] is the normalised key of names[i], computed once so that filtering each keystroke
     * only compares strings.
     */
    private final String[] keys;
    /**
     * The filtered names backing getCount, getItem and getView, in roster order.
     */
    private final ArrayList<String> hits = new ArrayList<>();
    private final Consumer<String> select;
    private final BooleanSupplier permitted;
    private final Runnable feedback;
    private final ClubDialog dialog;
    private final EditText search;
    private final ListView results;
    private final TextView empty;
    private final TextView create;
    /**
     * The roster name whose key equals the key of the directory's canonical form of the typed
     * text, or null when there is none.
     */
    private String exact;
    /**
     * True from the start of an asynchronous save until its callback runs; pick and createPlayer
     * return immediately while it is set.
     */
    private boolean saving;

    private PracticePlayerPicker(
            Activity activity,
            PlayerHistory.DirectorySnapshot directory,
            Consumer<String> select,
            BooleanSupplier permitted,
            Runnable feedback) {
        this.activity = activity;
        this.directory = directory;
        this.select = select;
        this.permitted = permitted;
        this.feedback = feedback;
        names = directory.names(false);
        keys = new String[names.length];
        for (int i = 0; i < names.length; i++) keys[i] = PlayerLabels.key(names[i]);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Together with requestFocus at the end of the constructor, this lets the layout hold
        // focus instead of the search field. With SOFT_INPUT_STATE_ALWAYS_HIDDEN in open, the
        // keyboard stays closed when the dialog appears.
        layout.setFocusableInTouchMode(true);
        search = MatchArchiveView.headerSearch(activity, "Find or add a player", "");
        search.setTag("practice-player-search");
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        layout.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        results = new ListView(activity);
        results.setTag("practice-player-results");
        results.setDivider(new ColorDrawable(0xFF38423E));
        results.setDividerHeight(dp(1));
        results.setAdapter(this);
        // The position indexes hits, so a tap picks the name currently shown in that row.
        results.setOnItemClickListener((parent, item, position, id) -> pick(getItem(position)));
        layout.addView(results, new LinearLayout.LayoutParams(-1, dp(220)));
        empty = label("", 0xFFAEBBB2);
        layout.addView(empty, new LinearLayout.LayoutParams(-1, dp(56)));
        create = label("", 0xFFEFE7D1);
        create.setTag("practice-player-add");
        create.setTypeface(ClubStyle.bold(activity));
        create.setFocusable(true);
        create.setBackground(SetupControls.resultSurface(activity));
        create.setForeground(ProfilePressFeedback.surface(activity));
        create.setOnClickListener(ignored -> createPlayer());
        layout.addView(create, new LinearLayout.LayoutParams(-1, dp(48)));

        dialog = new ClubDialog.Builder(activity)
                .setTitle("CHOOSE PLAYER")
                .setView(layout)
                .create();
        search.addTextChangedListener(MatchArchiveView.watcher(this::filter));
        // Handles both the IME Done action and a hardware Enter key; anything else returns false
        // so default handling continues.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE
                    && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            // Only the key-down event acts; the matching key-up is consumed so one Enter press
            // does not pick twice.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // An exact match wins over a single partial hit. With several or no hits, only the
            // keyboard is hidden.
            if (exact != null) pick(exact);
            else if (hits.size() == 1) pick(hits.get(0));
            else MatchArchiveView.hideInput(search);
            return true;
        });
        // Fills the list for the initial empty search before the dialog is shown.
        filter();
        layout.requestFocus();
    }

    static void show(
            Activity activity,
            PlayerHistory.DirectorySnapshot directory,
            Consumer<String> select,
            BooleanSupplier permitted,
            Runnable feedback) {
        new PracticePlayerPicker(activity, directory, select, permitted, feedback).open();
    }

    private void open() {
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Normalises the typed text to a key and scans every roster key. When the key is empty,
     * String.contains matches every name, so the whole roster is listed and no exact match is set.
     */
    private void filter() {
        String typed = PlayerLabels.display(search.getText().toString());
        String key = PlayerLabels.key(typed);
        String exactKey = PlayerLabels.key(directory.canonicalName(typed));
        hits.clear();
        exact = null;
        for (int i = 0; i < names.length; i++) {
            boolean isExact = !key.isEmpty() && keys[i].equals(exactKey);
            if (isExact) exact = names[i];
            if (isExact || keys[i].contains(key)) hits.add(names[i]);
        }
        notifyDataSetChanged();
        results.setSelection(0);
        results.setVisibility(hits.isEmpty() ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams place = results.getLayoutParams();
        // Each row is 48 dp plus a 1 dp divider, hence 49 per hit, capped at 220 dp. For example,
        // 3 hits give 147 dp, and 5 hits would give 245, so the list stays at 220 and scrolls.
        place.height = dp(Math.min(220, hits.size() * 49));
        results.requestLayout();
        empty.setText(typed.isEmpty() ? "Enter a name to add your first player" : "No matching players");
        empty.setVisibility(hits.isEmpty() ? View.VISIBLE : View.GONE);
        create.setText("ADD  " + typed);
        // The add row appears only for a valid name with no exact match, which keeps a player from
        // being created twice under one canonical name.
        create.setVisibility(exact != null || !PlayerHistory.validName(typed)
                ? View.GONE : View.VISIBLE);
    }

    private void pick(String name) {
        // The isShowing check ignores taps and Enter presses that arrive after the dialog has
        // already been dismissed.
        if (saving || !dialog.isShowing() || !permitted.getAsBoolean()) return;
        feedback.run();
        // Dismissing before select runs means the caller never sees this dialog still open.
        dialog.dismiss();
        select.accept(name);
    }

    private void createPlayer() {
        if (saving || !dialog.isShowing() || !permitted.getAsBoolean()) return;
        String name = PlayerLabels.display(search.getText().toString());
        // Rechecked because the click can fire after the text has changed since the last filter.
        if (!PlayerHistory.validName(name) || exact != null) return;
        feedback.run();
        saving = true;
        search.setEnabled(false);
        create.setEnabled(false);
        new PlayerHistory(activity).saveProfileAsync(null, name, "", error -> {
            // Cleared first, so that a dialog closed while saving does not leave the flag set.
            saving = false;
            // If the activity is going away or the dialog was closed, the result is dropped, and
            // no notice or selection is made.
            if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
            search.setEnabled(true);
            create.setEnabled(true);
            if (error != null) AppNotice.show(activity, error);
            else {
                dialog.dismiss();
                select.accept(name);
            }
        });
    }

    private TextView label(String value, int color) {
        TextView text = new TextView(activity);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(color);
        text.setTextSize(15);
        text.setIncludeFontPadding(false);
        text.setTypeface(ClubStyle.regular(activity));
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(dp(12), 0, dp(12), 0);
        text.setText(value);
        return text;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; at density 2.5, dp(48) gives 120.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override public int getCount() { return hits.size(); }
    @Override public String getItem(int position) { return hits.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View row, ViewGroup parent) {
        String name = getItem(position);
        // Each row shows the name with its country flag from the directory, at 48 dp to match the
        // 49 dp per-hit height in filter.
        PlayerNameView view = new PlayerNameView(activity, name, directory.country(name), 16,
                directory.flagsEnabled());
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setFlagWidthDp(22);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setContentDescription("Choose " + name);
        view.setLayoutParams(new AbsListView.LayoutParams(-1, dp(48)));
        return view;
    }
}
