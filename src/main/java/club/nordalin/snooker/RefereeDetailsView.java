/*
 * Shows one dialog that is either a score-correction editor or a read-only match log with paging,
 * and gets its content through Callback.load. Every call to load, close, dismissal and a stale
 * update raises generation, and each reply is checked against the token it was issued with, so
 * late replies are dropped. In log mode, offset, next and the previous stack act as a pager: OLDER
 * pushes the current offset and loads next, and NEWER pops the stack. open must run first; update
 * then marks the dialog stale when the match moves on.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class RefereeDetailsView {
    /**
     * The host supplies data for a page, takes the corrected draft to save, and gives feedback on
     * each button press.
     */
    interface Callback {
        void load(String type, int offset, long revision, DirectRefereeClient.DetailsReply reply);
        void save(JSONObject draft);
        void feedback();
    }

    private final Context context;
    private final Callback callback;
    private ClubDialog dialog;
    private ScrollView scroll;
    private LinearLayout body;
    private RefereeEditScoreView editor;
    private TextView message;
    private String type = "";
    private String openedContext = "";
    /**
     * Raised to invalidate in-flight loads; a reply whose captured token no longer equals this
     * value is ignored.
     */
    private long generation;
    private JSONObject draft;
    /**
     * Stays -1 until the first log page arrives, then holds that page's revision, which later
     * loads pass back.
     */
    private long revision = -1;
    private int offset;
    /**
     * Offset of the next older page as sent in the reply, or -1 when there is none; log rejects
     * values outside -1..total.
     */
    private int next = -1;
    /**
     * Offsets of the pages already seen that are newer than this one; NEWER pops from the end.
     */
    private final ArrayDeque<Integer> previous = new ArrayDeque<>();
    /**
     * Set once the match no longer matches the opened context; after that, load and both paging
     * buttons do nothing.
     */
    private boolean stale;

    RefereeDetailsView(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    void open(String type, String matchContext) {
        // Dismisses any earlier dialog and raises generation, so its pending replies cannot fill
        // the new body.
        close();
        this.type = type;
        openedContext = matchContext;
        stale = false;
        revision = -1;
        offset = 0;
        previous.clear();
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setTag("phone-remote-details-body");
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.addView(body);
        boolean edit = "EDIT_SCORE".equals(type);
        dialog = new ClubDialog.Builder(context)
                .setTitle(edit ? "EDIT SCORE" : "MATCH LOG")
                .setView(scroll)
                .setNegativeButton(edit ? "CANCEL" : "CLOSE", null)
                .setPositiveButton(edit ? "SAVE" : "OLDER", null)
                .setNeutralButton(edit ? null : "NEWER", null)
                .create();
        // Captured so that a late dismissal of an older dialog cannot clear the field after a
        // newer dialog replaced it; close sets dialog to null before dismissing, so this check
        // fails and generation is not raised twice.
        ClubDialog shown = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (dialog == shown) {
                dialog = null;
                generation++;
            }
        });
        dialog.show();
        // In edit mode this submits the editor; in log mode it pushes the current offset before
        // loading the older page, so NEWER can come back to it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            callback.feedback();
            if (stale) return;
            if (edit) {
                if (editor != null) editor.submit();
            } else if (next >= 0) {
                previous.addLast(offset);
                load(next);
            }
        });
        if (!edit) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
                callback.feedback();
                if (!stale && !previous.isEmpty()) load(previous.removeLast());
            });
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ClubDialog.preferredWidth(context, 560),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Offset 0 is the first page, which the log footer describes as the newest actions.
        load(0);
    }

    /**
     * Marks the dialog stale when the match context differs from the one it was opened with, or
     * when the match is neither eligible nor pending; if either flag is true and the context is
     * unchanged, nothing happens.
     */
    void update(String matchContext, boolean eligible, boolean pending) {
        if (dialog == null) return;
        if (!openedContext.equals(matchContext) || (!eligible && !pending)) {
            stale = true;
            generation++;
            fail("The match changed. Close this draft and open it again.");
        }
    }

    private void load(int requestedOffset) {
        if (dialog == null || stale) return;
        // Captured so the reply below can tell whether a newer request, close or stale update
        // happened in the meantime.
        long token = ++generation;
        body.removeAllViews();
        editor = null;
        message = line("Loading…", 13, 0xFFAEBBB2);
        body.addView(message);
        // Both paging buttons stay disabled until the reply arrives, which stops a second page
        // request while one is pending.
        buttons(false, false);
        scroll.scrollTo(0, 0);
        callback.load(type, requestedOffset, revision, (details, error) -> {
            if (dialog == null || token != generation || stale) return;
            // Parsed as (non-empty error) or (no details); an empty error string with details
            // present counts as success.
            if (error != null && !error.isEmpty() || details == null) {
                fail(error == null || error.isEmpty()
                        ? "Match details unavailable. Close and try again."
                        : error);
                return;
            }
            try {
                if ("EDIT_SCORE".equals(type)) {
                    edit(details);
                } else {
                    log(details);
                }
            } catch (Exception ignored) {
                fail("Match details could not be read. Close and try again.");
            }
        });
    }

    private void edit(JSONObject details) throws Exception {
        draft = new JSONObject()
                .put("matchId", details.getString("matchId"))
                .put("revision", details.getLong("revision"))
                .put("frame", RefereeDetails.number(details, "frame", 1, 1_000_000))
                .put("attempt", RefereeDetails.number(details, "attempt", 1, 1_000_000));
        int[] current = new int[]{
                RefereeDetails.number(details, "left", 0, RefereeEditScoreView.MAX_SCORE),
                RefereeDetails.number(details, "right", 0, RefereeEditScoreView.MAX_SCORE),
                RefereeDetails.number(details, "reds", 0, 15)
        };
        int maxReds = RefereeDetails.number(details, "maxReds", 0, 15);
        body.removeAllViews();
        // Built with withReds false, so only the two player scores can be edited; the reds count
        // from the reply is kept as current[2] and copied into the saved draft.
        editor = new RefereeEditScoreView(context,
                new String[]{details.getString("player1"), details.getString("player2")},
                new String[]{details.optString("flag1", ""), details.optString("flag2", "")},
                current, details.optBoolean("flags", false), maxReds, false, values -> {
                    if (dialog == null || stale) return;
                    try {
                        int reds = current[2];
                        // Works on a copy of draft, so a failure below leaves draft unchanged for
                        // another try.
                        JSONObject next = new JSONObject(draft.toString())
                                .put("left", values[0])
                                .put("right", values[1])
                                .put("reds", reds);
                        // Runs before close so that, if it throws, the dialog stays open and shows
                        // the review message.
                        RefereeDetails.payloadKey(next);
                        // close sets draft to null, which is why next is built first; the host
                        // gets the saved copy only after the dialog is gone.
                        close();
                        callback.save(next);
                    } catch (Exception ignored) {
                        message.setText("Review the points before saving.");
                    }
                },
                this::close,
                callback::feedback);
        body.addView(editor);
        message = line("", 12, 0xFFC7464A);
        message.setTag("phone-remote-edit-error");
        body.addView(message);
        // Enables SAVE; edit mode has no NEWER button, so the neutral argument has no effect.
        buttons(true, false);
    }

    private void log(JSONObject details) throws Exception {
        // Kept so the next page request carries the revision this page came from.
        revision = details.getLong("revision");
        offset = RefereeDetails.number(details, "offset", 0, 200000);
        next = details.getInt("next");
        int total = RefereeDetails.number(details, "total", 0, 200000);
        JSONArray rows = details.getJSONArray("rows");
        // At most 12 rows per page, and next must be -1 or at most total.
        if (rows.length() > 12 || next < -1 || next > total) {
            throw new IllegalArgumentException();
        }
        body.removeAllViews();
        // Example: offset 12, 12 rows and total 30 give "13–24 of 30 actions".
        String range = total == 0
                ? "No recorded actions"
                : (offset + 1) + "–" + (offset + rows.length()) + " of " + total + " actions";
        TextView summary = line(range + (details.getBoolean("complete") ? "" : " · Earlier history may be missing"),
                12, 0xFFAEBBB2);
        summary.setTag("phone-remote-log-summary");
        body.addView(summary);
        // Locale.ROOT fixes the digits and separators; the time zone is the device default.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT);
        for (int row = 0; row < rows.length(); row++) {
            JSONObject action = rows.getJSONObject(row);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dpToPx(8), dpToPx(9), dpToPx(8), dpToPx(9));
            box.setBackgroundColor(0xFF070909);
            box.setTag("phone-remote-log-row:" + row);
            // A time of zero or less shows a dash instead of a date.
            long time = action.getLong("time");
            box.addView(line((time > 0 ? format.format(new Date(time)) : "—")
                    + " · " + action.getString("title"), 12, 0xFFAEBBB2));
            box.addView(line(action.getString("detail"), 15, 0xFFEFE7D1));
            int breakValue = action.getInt("break");
            // A negative break value leaves out the break line.
            if (breakValue >= 0) box.addView(line("Break " + breakValue, 12, 0xFFAEBBB2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(8);
            body.addView(box, params);
        }
        message = line("Read-only · Newest actions first", 11, 0xFFAEBBB2);
        body.addView(message);
        // OLDER is enabled only when an older page exists, and NEWER only when a newer offset is
        // on the stack.
        buttons(next >= 0, !previous.isEmpty());
        scroll.scrollTo(0, 0);
    }

    private void fail(String text) {
        if (dialog == null) return;
        // Reuses the current message only while it is still a child of body; otherwise a new red
        // line is added, e.g. after log has cleared the body.
        if (message == null || message.getParent() != body) {
            message = line("", 13, 0xFFC7464A);
            body.addView(message);
        }
        message.setText(text);
        message.setTextColor(0xFFC7464A);
        buttons(false, false);
        // Disables the editor and its child views, so the keypad and fields stop reacting once the
        // draft is dead.
        if (editor != null) disable(editor);
    }

    private void disable(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                disable(group.getChildAt(index));
            }
        }
    }

    private void buttons(boolean positive, boolean neutral) {
        if (dialog == null) return;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(positive);
        // Edit mode creates no neutral button, so this can be null.
        View newer = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (newer != null) newer.setEnabled(neutral);
    }

    private TextView line(String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.START);
        view.setPadding(0, dpToPx(6), 0, dpToPx(6));
        return view;
    }

    void close() {
        // Raised before dismissing, so any reply still in flight is ignored even if it arrives
        // before the dismiss listener runs.
        generation++;
        ClubDialog open = dialog;
        dialog = null;
        if (open != null) open.dismiss();
        editor = null;
        draft = null;
        message = null;
    }

    private int dpToPx(int dp) {
        // Unlike the editor's helper, this does not apply the landscape content scale.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
