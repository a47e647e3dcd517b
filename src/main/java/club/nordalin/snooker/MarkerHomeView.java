package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The marker pad's home: the current match, a scan button and the saved marker matches, local
 * rows first and then account rows. Rows are asked from the host a page at a time, the next page
 * only after loaded().
 */
final class MarkerHomeView extends LinearLayout {
    /** The host reads at most five rows per page. */
    private static final int PAGE = 5;

    interface Callback {
        void back();
        void resume();
        void log();
        void retry();
        void stats();
        void scan();
        void loadPage(MarkerHomeView view, int first, int count);
        /** Asks for the next page of account history. */
        void more();
    }

    private final Callback callback;
    private final MarkerLayout metrics;
    private final LinearLayout card, rows;
    private final MarkerWorkspaceBoard board;
    private final TextView status, noMatch, empty, unreadableNote, notice;
    private final Button retry;
    private final Button more;
    private final ProgressBar progress;
    private final LibraryBatchLoader loader;
    private int total, requested, unreadable;
    private boolean loading;

    MarkerHomeView(Context context, Callback callback, boolean hasMatch) {
        super(context);
        this.callback = callback;
        metrics = new MarkerLayout(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1110);
        setPadding(dp(12), dp(4), dp(12), dp(8));
        setTag("marker-home");
        addView(MatchStatisticsView.navigationHeader(context, "MARKER HOME", callback::back, null));
        ScrollView scroll = MarkerLayout.scroll(context);
        addView(scroll, new LayoutParams(-1, 0, 1));
        LinearLayout body = MarkerView.column(context);
        scroll.addView(body);

        // The current match: its own score, connection and the ways back to it.
        card = MarkerView.column(context);
        card.setTag("marker-home-current");
        body.addView(card, new LayoutParams(-1, -2));
        card.addView(label(context, "CURRENT MATCH", 12, 0xFFAEBBB2, true), new LayoutParams(-1, dp(content(28))));
        board = new MarkerWorkspaceBoard(context);
        card.addView(board, new LayoutParams(-1, dp(content(58))));
        status = label(context, "", 12, 0xFFAEBBB2, false);
        status.setSingleLine(false);
        status.setMaxLines(2);
        card.addView(status, new LayoutParams(-1, dp(content(36))));
        LinearLayout actions = MarkerView.line(context);
        card.addView(actions, new LayoutParams(-1, dp(content(48))));
        Button resume = MarkerView.button(context, "RESUME", "check", callback::resume);
        resume.setTag("marker-home-resume");
        actions.addView(resume, new LayoutParams(0, -1, 1));
        Button stats = MarkerView.button(context, "STATS", "", callback::stats);
        stats.setTag("marker-home-stats");
        actions.addView(stats, gap(new LayoutParams(0, -1, 1)));
        Button log = MarkerView.button(context, "LOG", "journal", callback::log);
        log.setTag("marker-home-log");
        actions.addView(log, gap(new LayoutParams(0, -1, 1)));
        retry = MarkerView.button(context, "", "sync", callback::retry);
        retry.setContentDescription("Reconnect to the main device");
        retry.setTag("marker-home-retry");
        actions.addView(retry, gap(new LayoutParams(dp(content(48)), -1)));
        noMatch = label(context, "No match is open on this phone. Scan the invitation on the main device.",
                12, 0xFFAEBBB2, false);
        noMatch.setSingleLine(false);
        noMatch.setMaxLines(2);
        body.addView(noMatch, new LayoutParams(-1, dp(content(48))));
        card.setVisibility(hasMatch ? VISIBLE : GONE);
        noMatch.setVisibility(hasMatch ? GONE : VISIBLE);

        Button scan = MarkerView.button(context, "SCAN QR", "scan", callback::scan);
        scan.setContentDescription("Scan a marker invitation QR");
        scan.setTag("marker-home-scan");
        LayoutParams scanParams = new LayoutParams(-1, dp(content(52)));
        scanParams.topMargin = dp(content(10));
        body.addView(scan, scanParams);

        LayoutParams savedTitle = new LayoutParams(-1, dp(content(36)));
        savedTitle.topMargin = dp(content(10));
        body.addView(label(context, "SAVED MARKER MATCHES", 12, 0xFFAEBBB2, true), savedTitle);
        rows = MarkerView.column(context);
        rows.setTag("marker-home-saved");
        body.addView(rows, new LayoutParams(-1, -2));
        unreadableNote = label(context, "", 11, 0xFFC7464A, false);
        unreadableNote.setVisibility(GONE);
        body.addView(unreadableNote, new LayoutParams(-1, dp(content(28))));
        empty = label(context, "", 12, 0xFFAEBBB2, false);
        empty.setVisibility(GONE);
        body.addView(empty, new LayoutParams(-1, dp(content(36))));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF77BB91));
        progress.setVisibility(INVISIBLE);
        body.addView(progress, new LayoutParams(-1, dp(2)));
        notice = label(context, "", 11, 0xFFAEBBB2, false);
        notice.setSingleLine(false);
        notice.setMaxLines(2);
        notice.setVisibility(GONE);
        body.addView(notice, new LayoutParams(-1, dp(content(36))));
        more = MarkerView.button(context, "MORE MATCHES", "", callback::more);
        more.setTag("marker-home-more");
        more.setVisibility(GONE);
        body.addView(more, new LayoutParams(-1, dp(content(48))));
        // Later pages load as the reader nears the end of the list.
        loader = new LibraryBatchLoader(scroll, body, () -> !loading && requested < total, this::loadNext);
    }

    /** Shows the current session; the card is hidden while it has no journal or score. */
    void current(LocalMarkerPadClient.State value) {
        boolean shown = value != null && value.journal != null && value.master != null;
        card.setVisibility(shown ? VISIBLE : GONE);
        noMatch.setVisibility(shown ? GONE : VISIBLE);
        if (!shown) return;
        MarkerPadJournal.State own = value.journal.state();
        board.update(MarkerPadBoard.own(own, value.master, value.maxFrames, value.bestOf), own);
        status.setText(value.message + " · " + entries(value.journal.sequence())
                + " · " + saved(value.journal.sequence(), value.headSequence, value.cloudSequence));
        status.setTextColor(value.error ? 0xFFC7464A : value.connected ? 0xFF77BB91 : 0xFFAEBBB2);
        retry.setVisibility(value.connected && !value.error ? INVISIBLE : VISIBLE);
    }

    /** A directory of local rows only. */
    void directory(int count) {
        directory(count, false, false);
    }

    /**
     * Sets the number of rows. Rows already shown stay, because new rows are only ever added after
     * them. Account tells whether account rows are counted, append that the reader asked for them.
     */
    void directory(int count, boolean account, boolean append) {
        total = count;
        empty.setText(account ? "No saved marker matches." : "No saved marker matches on this phone.");
        empty.setVisibility(count == 0 ? VISIBLE : GONE);
        if (!loading && requested < total && (append || requested == 0)) loadNext();
        else loader.check();
    }

    /** Account history state: a notice, whether a request runs, and whether more pages exist. */
    void cloudNotice(String text, boolean busy, boolean more) {
        notice.setText(text);
        notice.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        progress.setVisibility(busy ? VISIBLE : INVISIBLE);
        this.more.setVisibility(more ? VISIBLE : GONE);
        this.more.setEnabled(!busy);
    }

    /** A match saved on this phone. */
    void saved(MarkerPadJournal journal, MarkerPadMetadata metadata, long head, long cloud, Runnable open) {
        MarkerPadJournal.State state = journal.state();
        row(metadata.snapshot, "FRAMES " + state.frames(0) + "–" + state.frames(1) + " · "
                + entries(journal.sequence()) + " · " + saved(journal.sequence(), head, cloud), open);
    }

    /** A match from the account's marker history. */
    void cloud(MarkerCloudHistory.Entry entry, Runnable open) {
        row(entry.metadata.snapshot, "ACCOUNT · " + entries(entry.sequence), open);
    }

    void unreadable(int count) {
        unreadable += count;
        unreadableNote.setText(unreadable == 1 ? "1 saved match could not be read."
                : unreadable + " saved matches could not be read.");
        unreadableNote.setVisibility(VISIBLE);
    }

    /** The page asked last has been delivered; the next one may be asked. */
    void loaded() {
        loading = false;
        loader.check();
    }

    private void loadNext() {
        int first = requested;
        int count = Math.min(PAGE, total - requested);
        requested += count;
        loading = true;
        callback.loadPage(this, first, count);
    }

    private void row(MarkerView.Snapshot match, String detail, Runnable open) {
        Context context = getContext();
        LinearLayout row = MarkerView.column(context);
        row.setPadding(dp(12), 0, dp(12), 0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(MarkerView.surface(context, false));
        String names = match.name(0).toUpperCase(Locale.ROOT) + "  /  " + match.name(1).toUpperCase(Locale.ROOT);
        row.addView(label(context, names, 12, 0xFFEFE7D1, true), new LayoutParams(-1, dp(content(30))));
        row.addView(label(context, match.matchLabel() + " · " + detail, 10, 0xFFAEBBB2, false),
                new LayoutParams(-1, dp(content(24))));
        row.setContentDescription("Open saved marker match: " + match.name(0) + " / " + match.name(1));
        row.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            open.run();
        });
        LayoutParams params = new LayoutParams(-1, dp(content(64)));
        params.bottomMargin = dp(6);
        rows.addView(row, params);
    }

    private static String entries(long count) {
        return count == 1 ? "1 ENTRY" : count + " ENTRIES";
    }

    /** Where the entries are saved: in the account, on the main device or on this phone only. */
    private static String saved(long sequence, long head, long cloud) {
        return cloud >= sequence ? "IN ACCOUNT" : head >= sequence ? "ON MAIN DEVICE" : "ON THIS PHONE";
    }

    private LayoutParams gap(LayoutParams params) {
        params.leftMargin = dp(8);
        return params;
    }

    private TextView label(Context context, String text, int size, int color, boolean bold) {
        TextView view = MarkerView.text(context, text, size, color, bold);
        view.setTextSize(content(size));
        return view;
    }

    private int content(int dp) { return metrics.content(dp); }
    private int dp(float value) { return MatchArchiveView.dp(getContext(), value); }
}
