/*
 * Builds a read-only, scrolling table of a match's recorded commands, or of plain fallback action
 * strings when there are none, under an optional score strip, a one-line summary and a row of
 * sortable column headers. Every public constructor ends in the private ten-argument one, which
 * copies its inputs, adds the header views and then calls render(false). render works out
 * orderedIndices, the display order of command positions, and appendRows adds rows up to limit,
 * either from a "Show more" button or from the batch loader. When complete history and a state are
 * given, attaching the view starts a background replay of the journal, and its result is posted
 * back to re-render with actors, break points and credited balls.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Read-only list of the recorded match commands. */
public final class MatchLogView extends LinearLayout {
    /**
     * Number of rows each page adds; limit starts here and grows by this amount on each
     * appendBatch.
     */
    private static final int BATCH = 24;
    /**
     * Used only by appendRows on the UI thread, so one SimpleDateFormat per view is shared without
     * locking.
     */
    private final SimpleDateFormat eventTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT);
    private final List<SyncStore.Command> commands;
    private final String[] names;
    private final String[] fallback;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LandscapeMetrics metrics;
    /**
     * State the background replay must reproduce; stays null unless the public complete-history
     * constructor got complete == true, and null means no replay.
     */
    private MatchEngine.State expected;
    /**
     * Journal entries indexed like commands; every read checks both null and length, so a shorter
     * array just leaves later rows without actor, break or ball.
     */
    private MatchStatistics.JournalEntry[] entries;
    private boolean replayStarted;
    /**
     * Written on the UI thread and read by the replay thread, hence volatile.
     */
    private volatile boolean detached;
    private Thread replayWorker;
    private LibraryBatchLoader batchLoader;

    private MatchLogView(Context ctx, List<SyncStore.Command> source, String[] playerNames, String[] fallbackActions,
                         MatchEngine.State state, boolean complete, String matchId, long savedMs,
                         Runnable back, MatchLogSnapshot snapshot) {
        super(ctx);
        metrics = LandscapeMetrics.from(ctx);
        // Copied so later changes to the caller's list cannot shift indices; a null source becomes
        // an empty list, which switches every later step to the fallback strings.
        commands = source == null ? Collections.<SyncStore.Command>emptyList() : new ArrayList<SyncStore.Command>(source);
        // player() bounds-checks against this array, so any length works; the two-name default is
        // used only when no names are supplied.
        names = playerNames == null ? new String[] {"Left player", "Right player"} : playerNames.clone();
        fallback = fallbackActions == null ? new String[0] : fallbackActions.clone();
        // A snapshot brings entries and a display order already computed; marking the replay as
        // started keeps onAttachedToWindow from running another.
        if (snapshot != null) {
            entries = snapshot.entries;
            orderedIndices = snapshot.order.clone();
            replayStarted = true;
        }
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1110);
        setPadding(MatchArchiveView.dp(ctx, 8), MatchArchiveView.dp(ctx, 6),
                MatchArchiveView.dp(ctx, 8), MatchArchiveView.dp(ctx, 6));
        addView(MatchStatisticsView.navigationHeader(ctx, "MATCH LOG", back, null));

        if (state != null) {
            /* Compact score strip above the log. */
            MatchPresentation.ScoreStrip strip =
                    new MatchPresentation.ScoreStrip(ctx, state, false, 40, 18);
            strip.setContentScale(metrics.setupScale);
            strip.setTag("match-log-score");
            // -1 and -2 in LayoutParams throughout are MATCH_PARENT and WRAP_CONTENT.
            LayoutParams p = new LayoutParams(-1, bodyDp(40));
            p.topMargin = 0;
            addView(strip, p);
        }

        // Order matters: addColumns must create the header TextViews before render, because render
        // starts with updateSortHeaders, which dereferences them.
        addSummary(matchId, savedMs, complete, state);
        addColumns();
        setContentDescription(complete
                ? "Match log, complete command history"
                : "Match log, available commands; earlier history may be missing");
        scroll = new ScrollView(ctx);
        body = MatchArchiveView.column(ctx);
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view whatever height the header views leave.
        addView(scroll, new LayoutParams(-1, 0, 1f));
        render(false);
        // Created after the first render, so the batchLoader.check() inside that render is skipped
        // by its null guard. The predicate reports more rows while renderedCount is below the
        // filtered order length.
        batchLoader = new LibraryBatchLoader(scroll, body,
                () -> orderedIndices != null && renderedCount < orderedIndices.length,
                this::appendBatch);
    }

    /** Opens a log from an already loaded snapshot. */
    MatchLogView(Context ctx, MatchLogSnapshot snapshot, Runnable back) {
        // Snapshot path: no fallback strings, and the saved last-event time feeds the summary.
        this(ctx, snapshot.saved.journal, snapshot.state.players, null, snapshot.state,
                snapshot.saved.historyComplete, snapshot.saved.id, snapshot.saved.lastEventMs, back, snapshot);
    }

    public MatchLogView(Context ctx, List<SyncStore.Command> source,
                        MatchEngine.State state, boolean complete, Runnable back) {
        // savedMs of 0 leaves the summary time to the command timestamps alone.
        this(ctx, source, state, complete, matchId(source), 0, back);
    }

    public MatchLogView(Context ctx, List<SyncStore.Command> source,
                        MatchEngine.State state, boolean complete,
                        String matchId, long savedMs, Runnable back) {
        // state.players dereferences state, so this path needs a non-null state. expected is
        // assigned only after the chained constructor and its first render have finished; the
        // replay itself waits for attachment.
        this(ctx, source, state.players, null, state, complete, matchId, savedMs, back);
        /* The background journal replay runs only for complete history. */
        expected = complete ? state : null;
    }

    /** Command history with player names but without a score state. */
    public MatchLogView(Context ctx, List<SyncStore.Command> source,
                        String[] playerNames, boolean complete, Runnable back) {
        // Without a state there is no score strip, and addSummary adds a names line instead;
        // expected stays null, so no replay runs.
        this(ctx, source, playerNames, null, null, complete, matchId(source), 0, back);
    }

    /** Fallback action descriptions when no command history exists. */
    public MatchLogView(Context ctx, String[] actions, Runnable back) {
        this(ctx, null, null, actions, null, false, "", 0, back);
    }

    /** Fallback action descriptions preceded by the live score strip. */
    public MatchLogView(Context ctx, String[] names, MatchEngine.State state, Runnable back) {
        // The parameter called names becomes the fallback action list; the player names come from
        // state.players.
        this(ctx, null, state.players, names, state, false, "", 0, back);
    }

    private MatchLogView(Context ctx, List<SyncStore.Command> source, String[] playerNames, String[] fallbackActions,
                         MatchEngine.State state, boolean complete, String matchId, long savedMs,
                         Runnable back) {
        this(ctx, source, playerNames, fallbackActions, state, complete, matchId, savedMs, back, null);
    }

    /**
     * Returns the first non-empty matchId in list order, or "" when the list is null or no command
     * carries one.
     */
    private static String matchId(List<SyncStore.Command> source) {
        if (source != null)
            for (SyncStore.Command c : source)
                if (c != null && c.matchId != null && !c.matchId.isEmpty()) return c.matchId;
        return "";
    }

    private void addSummary(String matchId, long savedMs, boolean complete,
                            MatchEngine.State state) {
        Context ctx = getContext();
        LinearLayout bar = MatchArchiveView.column(ctx);
        bar.setPadding(bodyDp(12), 0, bodyDp(12), 0);
        bar.setTag("match-log-summary");
        bar.setBackgroundColor(0xFF070909);
        String number = MatchDisplayNumbers.labelOrAssign(ctx, matchId);
        // logged ends as the largest of savedMs and every positive command time; started is the
        // first CREATE time in list order. Example: savedMs 0, CREATE at 1000, POT at 5000 gives
        // logged 5000 and started 1000.
        long logged = savedMs;
        long started = 0;
        for (SyncStore.Command c : commands) {
            if (c != null && c.occurredAtMs > 0) {
                logged = Math.max(logged, c.occurredAtMs);
                if (started == 0 && "CREATE".equals(c.type)) started = c.occurredAtMs;
            }
        }
        /* Prefer the match start only for complete history;
           otherwise show the latest recorded command. */
        boolean kickoff = complete && started > 0;
        // With complete history that example shows the CREATE time instead, and the content
        // description says "Match date".
        if (kickoff) logged = started;
        String when = logged > 0
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
                .format(new Date(logged))
                : "—";
        // The count uses fallback strings only when there are no commands; otherwise it counts
        // each command that hiddenTimingPolicy does not hide.
        int actions = commands.isEmpty() ? fallback.length : 0;
        for (SyncStore.Command c : commands) if (!hiddenTimingPolicy(c)) actions++;
        String mode = state == null ? "" : MatchPresentation.mode(state);
        String line = (number.isEmpty() ? "MATCH" : number)
                + (mode.isEmpty() ? "" : " · " + mode)
                + " · " + when + " · " + actions + " ACTIONS";
        TextView date = new ClubStyle.OpticalTitle(ctx);
        date.setText(line);
        date.setTypeface(ClubStyle.regular(ctx));
        date.setTextColor(0xFFAEBBB2);
        date.setIncludeFontPadding(false);
        date.setSingleLine(true);
        date.setHorizontallyScrolling(false);
        date.setGravity(Gravity.CENTER);
        // Text shrinks in 1sp steps between the scaled 10 and 13 to keep the single line from
        // overflowing.
        date.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.setup(10), metrics.setup(13), 1, TypedValue.COMPLEX_UNIT_SP);
        date.setContentDescription(line + ". "
                + (kickoff ? "Match date" : "Last available action"));
        // The names line appears only when there is no score strip to show the players.
        if (state == null) {
            TextView players = contentText(ctx,
                    String.join("  ·  ", names), 17, 0xFFEFE7D1, false);
            players.setGravity(Gravity.CENTER);
            players.setMaxLines(2);
            bar.addView(players, new LayoutParams(-1, -2));
        }
        bar.addView(date, new LayoutParams(-1, bodyDp(28)));
        LayoutParams wp = new LayoutParams(-1, -2);
        wp.topMargin = 0;
        wp.bottomMargin = bodyDp(10);
        addView(bar, wp);
    }

    /**
     * Sort keys: 0 time, 1 action, 2 details, 3 break. With sortAscending false by default, the
     * first view is newest first.
     */
    private int sortColumn = 0;
    private boolean sortAscending;
    private TextView dateHeader, actionHeader, detailHeader, breakHeader;
    /**
     * Positions into commands, or into fallback when commands is empty, in display order; null
     * means render must rebuild it.
     */
    private int[] orderedIndices;
    /**
     * How many entries of orderedIndices already have rows; appendRows resumes from here.
     */
    private int renderedCount;
    private View moreFooter;
    /**
     * Maximum rows shown; reset to BATCH whenever the sort changes.
     */
    private int limit = BATCH;

    /**
     * rebuildOrder only decides whether to scroll back to the top; whether the order is rebuilt
     * depends on orderedIndices being null.
     */
    private void render(boolean rebuildOrder) {
        Context ctx = getContext();
        updateSortHeaders();
        // Clears every row and the footer, so appendRows starts again from position 0.
        body.removeAllViews();
        renderedCount = 0;
        moreFooter = null;
        int total = commands.isEmpty() ? fallback.length : commands.size();
        if (total == 0) {
            LinearLayout empty = MatchArchiveView.empty(ctx,
                    "No recorded actions",
                    "Play and score the match to build its event history.");
            metrics.sizeSetupBody(empty);
            body.addView(empty);
            return;
        }
        // A kept order, such as a snapshot order, skips key building and goes straight to
        // filtering.
        if (orderedIndices == null) {
            long[] timestamps = new long[total];
            String[] actions = new String[total];
            String[] details = new String[total];
            int[] breaks = new int[total];
            // Builds one sort key per position: time 0 and type "ACTION" for fallback rows or null
            // commands, the fallback string as detail, and break -1 where no journal entry exists.
            for (int i = 0; i < total; i++) {
                SyncStore.Command c = commands.isEmpty() ? null : commands.get(i);
                MatchStatistics.JournalEntry m =
                        entries != null && i < entries.length ? entries[i] : null;
                timestamps[i] = c == null ? 0 : c.occurredAtMs;
                actions[i] = c == null || c.type == null ? "ACTION" : title(c.type);
                details[i] = c == null
                        ? (commands.isEmpty() ? fallback[i] : "")
                        : eventDetail(c, m);
                breaks[i] = m == null ? -1 : m.breakPoints;
            }
            orderedIndices = MatchLogOrder.indices(
                    timestamps, actions, details, breaks, sortColumn, sortAscending);
            /* Fallback descriptions arrive oldest-to-newest. Keep the
               default view newest-first. */
            if (commands.isEmpty() && sortColumn == 0 && !sortAscending) {
                for (int i = 0; i < total; i++) orderedIndices[i] = total - 1 - i;
            }
        }
        // Drops hidden timing-policy commands after sorting and on every render. Example: [4, 3,
        // 2] with command 3 hidden becomes [4, 2]. Null commands stay in.
        if (!commands.isEmpty()) {
            int[] visible = new int[orderedIndices.length];
            int n = 0;
            for (int oldIndex : orderedIndices) {
                if (!hiddenTimingPolicy(commands.get(oldIndex))) visible[n++] = oldIndex;
            }
            orderedIndices = Arrays.copyOf(visible, n);
        }
        appendRows();
        // Posted so the scroll runs after the new rows are laid out.
        if (rebuildOrder) scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /**
     * Called by both the "Show more" button and the batch loader; each call widens the limit by
     * one page.
     */
    private void appendBatch() {
        limit += BATCH;
        appendRows();
    }

    private void appendRows() {
        if (orderedIndices == null) return;
        // The footer is removed first so new rows go above the footer added below.
        if (moreFooter != null) {
            body.removeView(moreFooter);
            moreFooter = null;
        }
        int total = orderedIndices.length;
        int end = Math.min(total, limit);
        // Appends only the positions from renderedCount up to limit, so earlier rows are never
        // rebuilt.
        for (int displayed = renderedCount; displayed < end; displayed++) {
            int i = orderedIndices[displayed];
            if (commands.isEmpty()) {
                // Fallback rows have no time, ball or break; the row number is the input position
                // plus one.
                addEvent(i + 1, "—", "ACTION", fallback[i], 0xFFAEBBB2, 0, -1);
                continue;
            }
            SyncStore.Command c = commands.get(i);
            // A null command gets no row but still counts toward renderedCount.
            if (c == null) {
                continue;
            }
            String when = c.occurredAtMs > 0
                    ? eventTime.format(new Date(c.occurredAtMs)) : "—";
            String type = c.type == null ? "ACTION" : c.type;
            MatchStatistics.JournalEntry m =
                    entries != null && i < entries.length ? entries[i] : null;
            // Ball icon choice: the replayed credited ball first, then a POT's first argument if
            // it is 1 to 7, then red (1) for POT_REDS and ADD_RED. Example: POT with args [6] and
            // no entry shows ball 6.
            int ball = m == null ? 0 : m.creditedBall;
            if (ball == 0 && "POT".equals(type)) {
                int direct = number(c.args == null ? new Object[0] : c.args, 0);
                if (direct >= 1 && direct <= 7) ball = direct;
            }
            if (ball == 0 && ("POT_REDS".equals(type) || "ADD_RED".equals(type))) ball = 1;
            // i + 1 is the command's original position, so row numbers stay the same under every
            // sort.
            addEvent(i + 1, when, title(type), eventDetail(c, m), colour(type), ball,
                    m == null ? -1 : m.breakPoints);
        }
        renderedCount = end;
        // The button offers at most one page. Example: 30 rows with 24 shown reads "Show 6 more
        // actions".
        if (end < total) {
            Button more = MatchArchiveView.action(getContext(),
                    "Show " + Math.min(total - end, BATCH) + " more actions", false, this::appendBatch);
            more.setTextSize(metrics.setup(14));
            moreFooter = more;
            body.addView(more, new LayoutParams(-1, bodyDp(44)));
        }
        // Notifies the loader after each append.
        if (batchLoader != null) batchLoader.check();
    }

    /** Column header row whose cells sort the log. */
    private void addColumns() {
        Context ctx = getContext();
        LinearLayout h = tableRow();
        h.setTag("match-log-columns");

        // Blank spacer matching the 2dp accent mark and margin in addEvent, so the headers line up
        // with the row cells.
        View markerSpace = new View(ctx);
        LayoutParams ms = new LayoutParams(MatchArchiveView.dp(ctx, 2), 1);
        ms.rightMargin = bodyDp(12);
        h.addView(markerSpace, ms);

        dateHeader = sortHeader("TIME", 0);
        dateHeader.setTag("match-log-sort-time");
        h.addView(dateHeader, new LayoutParams(bodyDp(156), bodyDp(40)));
        actionHeader = sortHeader("ACTION", 1);
        actionHeader.setTag("match-log-sort-action");
        actionHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        actionHeader.setPadding(0, 0, bodyDp(8), 0);
        h.addView(actionHeader, new LayoutParams(bodyDp(142), bodyDp(40)));
        // Break is the third cell on screen but sort key 3. Child order here (marker, time,
        // action, break, details) is what tableRow's weights assume.
        breakHeader = sortHeader("BREAK", 3);
        breakHeader.setTag("match-log-sort-break");
        breakHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        h.addView(breakHeader, new LayoutParams(bodyDp(80), bodyDp(40)));

        detailHeader = sortHeader("DETAILS", 2);
        detailHeader.setTag("match-log-sort-details");
        detailHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        h.addView(detailHeader, new LayoutParams(0, bodyDp(40), 1));

        addView(h, new LayoutParams(-1, bodyDp(40)));
    }

    private TextView sortHeader(String text, int column) {
        TextView cell = contentText(getContext(), text, 10, 0xFFAEBBB2, false);
        cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        cell.setPadding(0, 0, bodyDp(8), 0);
        cell.setSingleLine(true);
        cell.setHorizontallyScrolling(false);
        cell.setFocusable(true);
        cell.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x22EDEAE3), null, null));
        cell.setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            // Tapping the active column flips its direction; tapping another column selects it in
            // its default direction.
            if (sortColumn == column) {
                sortAscending = !sortAscending;
            } else {
                sortColumn = column;
                /* Text columns default to ascending; time and break
                   default to descending. */
                sortAscending = column == 1 || column == 2;
            }
            // Clearing the order forces render to rebuild it under the new key, and the limit goes
            // back to one page.
            orderedIndices = null;
            limit = BATCH;
            NavigationMotion.change(scroll, () -> render(true), false);
        });
        return cell;
    }

    private void updateSortHeaders() {
        // Array position must equal the sortColumn number, which is why details comes before break
        // here.
        TextView[] columns = {dateHeader, actionHeader, detailHeader, breakHeader};
        String[] names = {"TIME", "ACTION", "DETAILS", "BREAK"};
        String[] readableNames = {"date and time", "action type", "details", "break points"};
        for (int i = 0; i < columns.length; i++) {
            boolean active = sortColumn == i;
            TextView cell = columns[i];
            cell.setText(names[i] + (active ? (sortAscending ? " ↑" : " ↓") : ""));
            cell.setTextColor(active ? 0xFFEFE7D1 : 0xFFAEBBB2);
            cell.setSelected(active);
            cell.setContentDescription("Sort by " + readableNames[i]
                    + (active
                    ? (sortAscending
                    ? ", ascending. Tap for descending."
                    : ", descending. Tap for ascending.")
                    : ". Tap to sort."));
            // setStateDescription exists only from API 30; older versions rely on the content
            // description alone.
            if (Build.VERSION.SDK_INT >= 30) {
                cell.setStateDescription(active
                        ? (sortAscending ? "Ascending" : "Descending")
                        : "Not sorted");
            }
        }
    }

    private LinearLayout tableRow() {
        LinearLayout row = new LinearLayout(getContext()) {
            @Override
            protected void onMeasure(int w, int h) {
                // Header and event rows both have exactly five children. Child 0, the marker,
                // keeps its fixed width, and the four cells get weights 24/22/10/44 that override
                // the fixed widths given at addView.
                if (getChildCount() == 5) {
                    /* Share the row width by weight: time, action, break, details. */
                    for (int i = 1; i < 5; i++) {
                        LayoutParams param = (LayoutParams) getChildAt(i).getLayoutParams();
                        param.width = 0;
                        param.weight = i == 1 ? 24f : i == 2 ? 22f : i == 3 ? 10f : 44f;
                    }
                }
                super.onMeasure(w, h);
            }
        };
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.setPadding(0, 0, bodyDp(12), 0);
        return row;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset so a view attached again accepts a replay result again.
        detached = false;
        // Runs at most once per view, and only when expected was set.
        if (expected == null || replayStarted) return;
        replayStarted = true;
        replayWorker = new Thread(() -> {
            // Runs off the UI thread; commands is a private copy that is not changed after
            // construction.
            MatchStatistics.JournalEntry[] result =
                    MatchStatistics.journalEntries(commands, expected);
            // Checked here and again inside the posted block, since detachment can happen between
            // posting and running.
            if (detached || result == null) return;
            post(() -> {
                if (detached) return;
                // The re-render rebuilds the order because break and detail keys changed; the
                // saved offset is restored after layout.
                int y = scroll.getScrollY();
                entries = result;
                orderedIndices = null;
                render(false);
                scroll.post(() -> scroll.scrollTo(0, y));
            });
        }, "match-log-read-only");
        // As a daemon thread it does not hold up JVM exit.
        replayWorker.setDaemon(true);
        replayWorker.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Set before the interrupt, so a replay that finishes anyway discards its result at either
        // check.
        detached = true;
        if (batchLoader != null) batchLoader.suspend();
        Thread current = replayWorker;
        if (current != null) current.interrupt();
        super.onDetachedFromWindow();
    }

    /**
     * Command types whose detail text gets the replayed actor prefix; contains("FOUL") also
     * matches types such as TIME_FOUL_POINTS, and startsWith("POT") matches POT and POT_REDS.
     */
    private static boolean attributed(String type) {
        return type.startsWith("POT") || type.equals("ADD_RED")
                || type.contains("FOUL") || type.equals("FREE_BALL")
                || type.equals("FREE_BALL_POT")
                || type.equals("QUICK_FREE_BALL")
                || type.equals("SHOT_START") || type.equals("SHOT_PLAYED")
                || type.equals("SHOT_TIMEOUT") || type.equals("END_VISIT");
    }

    /** One log row: marker, time, action, break and details. */
    private void addEvent(int number, String time, String action, String detail,
                          int accent, int potNumber, int breakPoints) {
        Context ctx = getContext();
        LinearLayout row = tableRow();
        row.setTag("match-log-event-" + number);
        row.setBackgroundColor(0xFF141918);
        row.setPadding(0, bodyDp(8), bodyDp(12), bodyDp(8));
        row.setMinimumHeight(bodyDp(58));

        View mark = new View(ctx);
        mark.setBackgroundColor(accent);
        LayoutParams mp = new LayoutParams(MatchArchiveView.dp(ctx, 2), bodyDp(32));
        mp.rightMargin = bodyDp(12);
        row.addView(mark, mp);

        // Two lines: "#number", then the time or "—".
        TextView when = contentText(ctx, "#" + number + "\n" + time, 10, 0xFFAEBBB2, false);
        when.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        when.setPadding(0, 0, bodyDp(8), 0);
        when.setTypeface(ClubStyle.regular(ctx));
        // Tabular figures keep the digits of numbers and times in aligned columns.
        when.setFontFeatureSettings("tnum");
        when.setLineSpacing(MatchArchiveView.dp(ctx, 3), 1f);
        when.setContentDescription("Action " + number + ", " + time);
        row.addView(when, new LayoutParams(bodyDp(156), -2));

        LinearLayout actionCell = MatchArchiveView.row(ctx);
        actionCell.setBaselineAligned(false);
        actionCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        actionCell.setPadding(0, 0, bodyDp(8), 0);
        ImageView ball = new ImageView(ctx);
        // Only values 1 to 7 get an icon; any other value hides the view and removes it from
        // accessibility.
        if (potNumber >= 1 && potNumber <= 7) {
            ball.setImageDrawable(ClubStyle.ballIcon(ctx, potNumber, true));
        }
        ball.setContentDescription(potNumber >= 1 && potNumber <= 7 ? ball(potNumber) : "");
        ball.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ball.setPadding(MatchArchiveView.dp(ctx, 3), MatchArchiveView.dp(ctx, 3),
                MatchArchiveView.dp(ctx, 3), MatchArchiveView.dp(ctx, 3));
        LayoutParams bp = new LayoutParams(bodyDp(26), bodyDp(26));
        bp.rightMargin = bodyDp(5);
        actionCell.addView(ball, bp);
        if (potNumber < 1 || potNumber > 7) {
            ball.setVisibility(View.GONE);
            ball.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView actionText = contentText(ctx, action, 12, accent, false);
        actionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        actionText.setMaxLines(2);
        actionText.setHorizontallyScrolling(false);
        actionText.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.setup(10), metrics.setup(12), 1, TypedValue.COMPLEX_UNIT_SP);
        actionText.setMaxWidth(bodyDp(126));
        actionCell.addView(actionText, new LayoutParams(-2, bodyDp(34)));
        row.addView(actionCell, new LayoutParams(bodyDp(142), bodyDp(34)));

        TextView breakCell = contentText(ctx,
                breakPoints >= 0 ? String.valueOf(breakPoints) : "", 12, 0xFFEFE7D1, true);
        breakCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        breakCell.setPadding(0, 0, bodyDp(8), 0);
        breakCell.setContentDescription(breakPoints >= 0 ? "Break " + breakPoints : "");
        row.addView(breakCell, new LayoutParams(bodyDp(80), bodyDp(34)));

        TextView details = contentText(ctx, detail, 13, 0xFFEFE7D1, false);
        details.setPadding(0, 0, bodyDp(8), 0);
        details.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        details.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        details.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        row.addView(details, new LayoutParams(0, -2, 1));

        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = MatchArchiveView.dp(ctx, 2);
        body.addView(row, lp);
    }

    /**
     * Picks the accent for the marker and action text: one for pots, one for fouls, penalties and
     * shot timeouts, one for frame and match results, and a neutral default.
     */
    private static int colour(String type) {
        if (type.equals("POT") || type.equals("POT_REDS")
                || type.equals("ADD_RED") || type.equals("FREE_BALL_POT")
                || type.equals("QUICK_FREE_BALL")) return 0xFF77BB91;
        if (type.contains("FOUL") || type.equals("PENALTY")
                || type.equals("SHOT_TIMEOUT")) return 0xFFDA9598;
        if (type.equals("AWARD_FRAME") || type.equals("END_MATCH")) {
            return 0xFFEFE7D1;
        }
        return 0xFFAEBBB2;
    }

    /** Timing-policy command that is not shown in the log. */
    static boolean hiddenTimingPolicy(SyncStore.Command command) {
        return command != null && "ENABLE_NORMAL_TIMING_V2".equals(command.type);
    }

    /** Readable title for a command type. */
    static String title(String t) {
        // Several command variants share one title; unknown types only have underscores turned
        // into spaces, e.g. SET_CLOCKS becomes "SET CLOCKS".
        switch (t) {
            case "CREATE": return "MATCH READY";
            case "POT": case "POT_REDS": return "POT";
            case "ADD_RED": return "MULTI-RED";
            case "SELECT_PLAYER":
            case "SELECT_PLAYER_V2":
            case "END_VISIT":
                return "TABLE CHANGE";
            case "QUICK_FOUL_V2": case "TIMED_QUICK_FOUL_V2": case "FOUL_V2":
            case "QUICK_FOUL": case "TIMED_QUICK_FOUL": case "FOUL":
            case "FOUL_NO_STROKE": case "FOUL_REPLACE": case "DOUBLES_FOUL":
            case "CUSHION_FOUL": return "FOUL";
            case "FREE_BALL": case "FREE_BALL_POT": case "QUICK_FREE_BALL":
                return "FREE BALL";
            case "AWARD_FRAME": return "FRAME RESULT";
            case "NEXT_FRAME": return "NEXT FRAME";
            case "END_MATCH": return "MATCH RESULT";
            case "RERACK": case "RERACK_V2": return "RE-RACK";
            case "UNDO": return "UNDO";
            case "CORRECT": case "CORRECT_SCORE": return "CORRECTION";
            case "PLAY": case "FRAME_START": return "PLAY";
            case "PAUSE": return "PAUSE";
            case "RESUME": return "RESUME";
            case "BLUE_ATTEMPT":
            case "BLUE_ATTEMPT_V2":
                return "BLUE ATTEMPT";
            default: return t.replace('_', ' ');
        }
    }

    private String eventDetail(SyncStore.Command c,
                               MatchStatistics.JournalEntry m) {
        return remoteDetail(c, m, names);
    }

    /** Prefixes the replayed actor to attributed commands. */
    static String remoteDetail(SyncStore.Command c,
                               MatchStatistics.JournalEntry m,
                               String[] names) {
        String t = c.type == null ? "" : c.type;
        // The prefix needs a journal entry, an attributed type and a non-empty actor, e.g. "Left
        // player  ·  Pink potted"; otherwise only the plain detail is shown.
        String prefix = m != null && attributed(t) && !m.actor.isEmpty()
                ? m.actor + "  ·  " : "";
        return prefix + detail(c, names);
    }

    private static String detail(SyncStore.Command c, String[] names) {
        String t = c.type == null ? "" : c.type;
        Object[] a = c.args == null ? new Object[0] : c.args;
        // Missing or non-numeric arguments read as -1 through number(), e.g. a POT without
        // arguments gives "Ball potted".
        switch (t) {
            case "CREATE": return "New match prepared";
            case "POT": return ball(number(a, 0)) + " potted";
            case "POT_REDS": return number(a, 0) + " reds in one stroke";
            case "ADD_RED": return "Add " + number(a, 0) + " red to the preceding stroke";
            case "ADJUST_REDS":
                // Example: argument 3 gives "Reds on table +3", argument -2 gives "-2", and a
                // missing argument gives "-1".
                return "Reds on table " + (number(a, 0) >= 0 ? "+" : "")
                        + number(a, 0);
            case "SELECT_PLAYER":
            case "SELECT_PLAYER_V2":
                return player(number(a, 0), names) + " at the table";
            case "END_VISIT": return "Approach completed; table passed";
            case "QUICK_FOUL_V2": case "TIMED_QUICK_FOUL_V2": case "FOUL_V2":
            case "QUICK_FOUL": case "TIMED_QUICK_FOUL": case "FOUL":
            case "FOUL_NO_STROKE":
                // Example: args [4, 2] give "4 points · 2 reds removed"; a second argument of 0 or
                // less adds no red text.
                return number(a, 0) + " points"
                        + (number(a, 1) > 0 ? " · " + number(a, 1)
                        + " reds removed" : "")
                        + (t.equals("FOUL_NO_STROKE") ? " · No stroke" : "");
            case "FOUL_REPLACE":
                return number(a, 0) + " points · Balls replaced";
            case "FREE_BALL": return "Free ball nominated: " + ball(number(a, 0));
            case "QUICK_FREE_BALL": return "Free ball potted · ball-on value";
            case "FREE_BALL_POT":
                return "Free ball potted"
                        + (number(a, 1) > 0 ? " · "
                        + number(a, 1) + " ball-on also potted" : "");
            case "AWARD_FRAME": return player(number(a, 0), names) + " wins the frame";
            case "END_MATCH":
                // The first argument "NO_RESULT" ends without a winner; otherwise the winner index
                // is read from the second argument.
                return a.length > 0 && "NO_RESULT".equals(a[0])
                        ? "Match ended without a result"
                        : player(number(a, 1), names) + " wins by concession";
            case "CORRECT_SCORE": return "Frame points set to "
                    + number(a, 0) + " : " + number(a, 1);
            case "CORRECT": return "Table position corrected";
            case "RERACK": case "RERACK_V2":
                return "Frame restarted; voided play removed from statistics";
            case "UNDO": return "Previous scoring action undone";
            case "PLAY": return "Play started or shot clock toggled";
            case "FRAME_START": return "Frame started";
            case "NEXT_FRAME": return "Next frame prepared; waiting for Play";
            case "PAUSE": return "Match paused";
            case "RESUME": return "Match resumed";
            case "SET_PLAYER_FLAGS": return "Broadcast flags updated";
            case "CLOCK_REVIEW": return "Clock recovery requested";
            case "SET_CLOCKS": return "Clock values confirmed";
            case "SHOT_START": return "Shot clock started";
            case "SHOT_PLAYED": return "Stroke recorded";
            case "SHOT_PAUSE": return "Shot clock stopped";
            case "SHOT_RESUME": return "Shot clock resumed";
            case "SHOT_RESET": return "Shot clock reset";
            case "SHOT_TIMEOUT": return "Shot clock expired · "
                    + number(a, 0) + " points";
            case "TIME_FOUL_POINTS": return "Time foul · "
                    + number(a, 0) + " points";
            case "FRAME_TIME_EXPIRED": return "Frame time expired";
            case "RESPOT_START": return player(number(a, 0), names)
                    + " starts re-spotted black";
            case "BLUE_START": return player(number(a, 0), names)
                    + " starts blue-ball shoot-out";
            case "BLUE_ATTEMPT":
            case "BLUE_ATTEMPT_V2":
                // Only Boolean.TRUE as the first argument counts as potted; anything else,
                // including no argument, reads "Blue not potted".
                return a.length > 0 && Boolean.TRUE.equals(a[0])
                        ? "Blue potted" : "Blue not potted";
            default: return "Referee action recorded";
        }
    }

    private static String player(int i, String[] names) {
        // Any out-of-range index, including -1 from a missing argument, gives "Player".
        return (i >= 0 && i < names.length) ? names[i] : "Player";
    }

    /**
     * The size is scaled by metrics.setup first and then passed to MatchArchiveView.dp.
     */
    private int bodyDp(int sp) { return MatchArchiveView.dp(getContext(), metrics.setup(sp)); }
    private TextView contentText(Context ctx, String text, int sp, int color,
                                 boolean bold) {
        return MatchArchiveView.text(ctx, text, metrics.setup(sp), color, bold);
    }

    private static int number(Object[] a, int i) {
        // Returns -1 for a missing index or a non-Number value; intValue truncates, so 4.7 reads
        // as 4.
        return i < a.length && a[i] instanceof Number ? ((Number) a[i]).intValue() : -1;
    }

    private static String ball(int value) {
        // Values outside 1 to 7 give "Ball", so the empty slot at index 0 is never returned; e.g.
        // 5 gives "Blue".
        return value < 1 || value > 7 ? "Ball" : new String[] {
                "", "Red", "Yellow", "Green", "Brown", "Blue", "Pink", "Black"
        }[value];
    }
}
