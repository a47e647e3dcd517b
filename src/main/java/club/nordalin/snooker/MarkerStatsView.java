/*
 * Builds a six-page statistics screen that compares two players side by side, with side 0 in the
 * left column and side 1 in the right. The constructor stacks a header with a log button, a score
 * board, a frame of scrollable pages (only one visible at a time) and a footer with previous/next
 * buttons and a page label. Most rows are filled once from the statistics object. The timing rows
 * start as dashes and are refilled from a supplied snapshot every second while the view is
 * attached. Touch dispatch adds a horizontal page swipe on top of the children, plus a 650 ms hold
 * on an empty spot that renders the view to an image and offers it for sharing.
 */
package club.nordalin.snooker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Vertical column whose children are added in a fixed order: header, score board, weighted page
 * frame, divider and footer.
 */
final class MarkerStatsView extends LinearLayout {
    /**
     * The order must match the section index passed to page() and the order in which pages are
     * added, because renderPage shows the child whose index equals page. Its length drives page
     * wrap-around and the "n / 6" label.
     */
    private static final String[] TITLES = new String[] {"SUCCESS", "BREAK PROFILE", "POINTS & BALLS",
            "EXTRA", "PLAYER TIMING", "METERS"};
    /**
     * Packed ARGB colour ints: VALUE is used for numbers and MUTED for titles, details and icons.
     */
    private static final int VALUE = -1054767;
    private static final int MUTED = -5325902;

    private final FrameLayout pages;
    private final TextView pageLabel;
    private final View previous;
    private final View next;
    /**
     * Holds six rows in the order of the timing titles array; refreshTiming addresses them by
     * index 0 to 5, and index 5 is LAST POT.
     */
    private final ArrayList<MetricRow> timingRows = new ArrayList<>();
    /**
     * Index 0 holds the average frame value and index 1 the match time; both are created in
     * buildMatchTiming.
     */
    private final TextView[] matchTiming = new TextView[2];
    /**
     * Computed once in the constructor; when true, the LAST POT row stays hidden.
     */
    private final boolean markerFinished;
    /**
     * Field initializers run after super(context), so getContext() is already valid here. Supplies
     * the scale used by d() and sp() and the text sizes used by label().
     */
    private final MarkerLayout metrics = new MarkerLayout(getContext());
    private final PageGesture pageGesture;
    private final Runnable shareHold;
    private final View logButton;
    /**
     * Invoked by the log button; while null the button is disabled.
     */
    private Runnable log;
    /**
     * Stays null until timing() is called, and refreshTiming does nothing until then.
     */
    private Supplier<MarkerPadTiming.Snapshot> clock;
    private TextView timingNote;
    /**
     * Index of the visible page, always kept in the range 0 to 5 by changePage.
     */
    private int page;
    /**
     * True from the start of a swipe animation until its completion callback runs; new page
     * changes and new gesture tracking are refused meanwhile.
     */
    private boolean pageAnimating;
    /**
     * True from the moment a save starts until the result is posted back to the UI thread, so
     * shares cannot overlap.
     */
    private boolean sharing;
    /**
     * Set once the children have received a synthetic ACTION_CANCEL in the current gesture, so the
     * cancel is sent only once and later events are consumed here.
     */
    private boolean childCancelled;

    /**
     * state and shot may be null, in which case markerFinished is false; statistics must not be
     * null because both of its sides are read.
     */
    MarkerStatsView(Context context, MarkerPadStatistics statistics, MarkerPadJournal.State state,
                    MarkerView.Snapshot shot, int root, boolean reverse, Runnable done) {
        super(context);
        setBackgroundColor(-16051952);
        setPadding(d(12), d(4), d(12), d(4));
        setOrientation(VERTICAL);
        setTag("marker-statistics");
        setBaselineAligned(false);
        markerFinished = state != null && shot != null
                && (MarkerPadResult.finished(state, shot.mode, root, reverse));
        pageGesture = new PageGesture(
                ViewConfiguration.get(context).getScaledTouchSlop(),
                d(44));
        // Conditions are rechecked when the hold fires, because during the 650 ms the finger may
        // have moved, a second pointer may have landed, or focus may have been lost. Setting
        // shared makes end() return 0 and makes the up event be consumed, so no swipe or click
        // follows.
        shareHold = () -> {
            if (pageGesture.canShare() && isAttachedToWindow()
                    && hasWindowFocus() && !sharing) {
                pageGesture.shared = true;
                sharePage();
            }
        };
        // The lambda reads the field rather than a captured callback, so log() can replace or
        // clear the action later; the button starts disabled.
        logButton = iconButton("Marker match log", "journal", () -> {
            if (log != null) {
                log.run();
            }
        });
        logButton.setTag("marker-statistics-log");
        logButton.setEnabled(false);
        addView(MatchStatisticsView.navigationHeader(context,
                "MARKER STATISTICS", done, logButton));

        MarkerWorkspaceBoard score = new MarkerWorkspaceBoard(context);
        score.setTag("marker-statistics-score");
        score.setStatistics(true);
        score.update(MarkerPadBoard.own(state, shot, root, reverse), state);
        addView(score, new LayoutParams(LayoutParams.MATCH_PARENT,
                d(58)));

        pages = new FrameLayout(context);
        pages.setTag("marker-statistics-pages");
        // Zero height with weight 1 lets the pages take whatever height the score board and footer
        // leave.
        LayoutParams contentWeight = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        contentWeight.topMargin = d(4);
        addView(pages, contentWeight);

        MarkerPadStatistics.Side own = statistics.side(0);
        MarkerPadStatistics.Side opponent = statistics.side(1);
        // Each page() call appends its scroller to pages, so the calls must stay in section order
        // 0 to 5 to line up with TITLES and renderPage.
        LinearLayout success = page("success", 0);
        rate(success, "POT SUCCESS", own.pot, opponent.pot);
        rate(success, "LONG POT SUCCESS", own.longPot, opponent.longPot);
        rate(success, "REST SUCCESS", own.restPot, opponent.restPot);
        rate(success, "SAFETY SUCCESS", own.safety, opponent.safety);
        rate(success, "BREAK-OFF SUCCESS", own.breakOff, opponent.breakOff);
        rate(success, "SPLIT SUCCESS", own.split, opponent.split);
        rate(success, "TOTAL SUCCESS", own.total, opponent.total);

        LinearLayout breaks = page("breaks", 1);
        count(breaks, "HIGHEST BREAK", own.highestBreak, opponent.highestBreak);
        count(breaks, "VISITS", own.visits, opponent.visits);
        decimal(breaks, "AVERAGE BREAK", own.averageBreak, opponent.averageBreak);
        count(breaks, "BALLS IN A VISIT", own.ballsInVisit, opponent.ballsInVisit);
        count(breaks, "BALLS IN A ROW", own.ballsInRow,
                opponent.ballsInRow);
        count(breaks, "BREAKS 30+", own.breaks30, opponent.breaks30);
        count(breaks, "BREAKS 50+", own.breaks50, opponent.breaks50);
        count(breaks, "BREAKS 100+", own.breaks100, opponent.breaks100);

        LinearLayout points = page("points", 2);
        count(points, "TOTAL POINTS", own.totalPoints, opponent.totalPoints);
        count(points, "POINTS POTTED", own.points, opponent.points);
        count(points, "POINTS WITHOUT REPLY", own.pointsWithoutReply, opponent.pointsWithoutReply);
        count(points, "COMEBACK FROM", own.comebackFrom, opponent.comebackFrom);
        // Shows the foul count as the main value and the points given away in parentheses beneath
        // it, which also makes this a taller 60 dp row.
        addMetric(points, "FOULS (POINTS)", number(own.fouls), number(opponent.fouls),
                "(" + own.foulPoints + ")", "(" + opponent.foulPoints + ")");
        decimal(points, "AVERAGE FOUL", own.averageFoul, opponent.averageFoul);
        count(points, "TOTAL BALLS", own.balls, opponent.balls);
        count(points, "SINGLE REDS", own.singleReds, opponent.singleReds);

        LinearLayout extra = page("extra", 3);
        addMetric(extra, "SNOOKERS MADE (RANDOM)", number(own.snookersMade),
                number(opponent.snookersMade), "(" + own.randomSnookers + ")",
                "(" + opponent.randomSnookers + ")");
        addMetric(extra, "SNOOKERS ESCAPED (ATTEMPTS)", number(own.escape.successes),
                number(opponent.escape.successes), "(" + own.escape.attempts + ")",
                "(" + opponent.escape.attempts + ")");
        count(extra, "PLANTS", own.plants, opponent.plants);
        count(extra, "FLUKES", own.flukes, opponent.flukes);
        count(extra, "KICKS", own.kicks, opponent.kicks);

        // Timing rows are created with dash placeholders and no details, which makes them 48 dp
        // rows; their creation order defines the indices used in refreshTiming.
        LinearLayout timing = page("timing", 4);
        count(timing, "TOTAL SHOTS", own.observations, opponent.observations);
        String[] titles = {"AVG. SHOT", "TIME AT TABLE", "TABLE TIME",
                "TIME WITHOUT POT", "DISTANCE", "LAST POT"};
        for (String title : titles) {
            MetricRow row = addMetric(timing, title, "—", "—", "", "");
            row.setTag("marker-timing:" + title);
            timingRows.add(row);
        }
        // Hides LAST POT from the start for a finished record; refreshTiming keeps it hidden as
        // well.
        if (markerFinished) {
            timingRows.get(5).setVisibility(GONE);
        }
        buildMatchTiming(timing);
        // This note is shared by the partial-interval message and the restored-record message, and
        // it sits last on the timing page.
        timingNote = label("", 10, MUTED);
        timingNote.setVisibility(GONE);
        timing.addView(timingNote, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, d(24)));

        LinearLayout metersPage = page("meters", 5);
        meter(metersPage, "LUCKMETER", own.luckmeter, opponent.luckmeter,
                own.luckMarks, opponent.luckMarks, "Luck marks");
        meter(metersPage, "PSYCHOMETER", own.psychometer, opponent.psychometer,
                own.pressureMarks, opponent.pressureMarks,
                "Pressure marks");

        View divider = new View(context);
        divider.setBackgroundColor(-13090242);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT,
                d(1)));
        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBaselineAligned(false);
        footer.setTag("marker-statistics-footer");
        int footerHeight = d(28);
        int footerButton = d(44);
        // Both buttons wrap around: previous on the first page goes to the last one.
        previous = iconButton("Previous statistics page", "back", () -> changePage(-1));
        next = iconButton("Next statistics page", "right", () -> changePage(1));
        previous.setTag("marker-statistics-previous");
        next.setTag("marker-statistics-next");
        footer.addView(previous, new LayoutParams(footerButton,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pageLabel = label("", 11, MUTED);
        pageLabel.setTag("marker-statistics-page");
        footer.addView(pageLabel, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        footer.addView(next, new LayoutParams(footerButton,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT,
                footerHeight));
        // Shows only page 0 and sets the label to "1 / 6" before the view is first attached.
        renderPage();
    }

    /**
     * Passing null disables the button again.
     */
    void log(Runnable callback) {
        log = callback;
        logButton.setEnabled(callback != null);
    }

    /**
     * Shows a fixed message; a later refreshTiming that gets a snapshot rewrites the note's text
     * and visibility, hiding it unless the snapshot is known and partial.
     */
    void restoredTimingUnavailable() {
        timingNote.setText("Timing is unavailable for this restored record.");
        timingNote.setTag("marker-restored-timing-note");
        timingNote.setVisibility(VISIBLE);
    }

    /**
     * Refreshes immediately, so values appear without waiting for the next tick.
     */
    void timing(Supplier<MarkerPadTiming.Snapshot> source) {
        clock = source;
        refreshTiming();
    }

    void timing(Supplier<MarkerPadTiming.Snapshot> source,
                Consumer<Boolean> expanded) {
        timing(source);
    }

    private static String duration(long millis) {
        return MatchStatistics.duration(millis);
    }

    /**
     * Negative values mean "not available" and show as an em dash; for example -1 gives "—" and 0
     * gives "0".
     */
    private static String number(long value) {
        return value < 0L ? "—" : Long.toString(value);
    }

    /**
     * Negative values show as an em dash; other values use one decimal with English digits, for
     * example 12.04 gives "12.0".
     */
    private static String decimal(double value) {
        return value < 0.0 ? "—" : String.format(Locale.ENGLISH, "%.1f", value);
    }

    /**
     * Returns early when no supplier is set or the supplier yields null, leaving the previous
     * values on screen.
     */
    private void refreshTiming() {
        MarkerPadTiming.Snapshot snapshot = clock == null ? null : clock.get();
        if (snapshot == null) {
            return;
        }
        timingRows.get(0).values(shot(snapshot, 0), shot(snapshot, 1));
        // Table time is shown only when the snapshot is known.
        timingRows.get(1).values(
                snapshot.known ? duration(snapshot.tableMillis[0]) : "—",
                snapshot.known ? duration(snapshot.tableMillis[1]) : "—");
        // The opponent's share is the complement of the rounded own share, so the two always add
        // up to 100; for example 90000 and 30000 ms give 75% and 25%. A zero total shows dashes
        // and avoids dividing by zero.
        long total = snapshot.tableMillis[0] + snapshot.tableMillis[1];
        long ownShare = total == 0 ? 0 : Math.round(100.0 * snapshot.tableMillis[0] / total);
        timingRows.get(2).values(
                total == 0 ? "—" : ownShare + "%",
                total == 0 ? "—" : 100 - ownShare + "%");
        timingRows.get(3).values(duration(snapshot.droughtMillis[0]),
                duration(snapshot.droughtMillis[1]));
        timingRows.get(4).values(distance(snapshot, 0), distance(snapshot, 1));
        timingRows.get(5).values(duration(snapshot.lastPotMillis[0]),
                duration(snapshot.lastPotMillis[1]));
        // LAST POT is visible only when timing is known, the match is not ended and the record is
        // not finished.
        timingRows.get(5).setVisibility(snapshot.known && !snapshot.ended && !markerFinished
                ? VISIBLE : GONE);
        matchTiming[0].setText(duration(snapshot.averageFrameMillis));
        matchTiming[1].setText(snapshot.known ? duration(snapshot.matchMillis) : "—");
        // When the snapshot is not partial, the note is cleared and hidden, which also removes any
        // restored-record message.
        timingNote.setText(snapshot.known && snapshot.partial
                ? "Recorded intervals only · earlier time unavailable" : "");
        timingNote.setVisibility(snapshot.known && snapshot.partial ? VISIBLE : GONE);
    }

    /**
     * Converts the average in milliseconds to seconds with one decimal, for example 12340 gives
     * "12.3 s"; a negative average shows a dash.
     */
    private String shot(MarkerPadTiming.Snapshot snapshot, int root) {
        return snapshot.averageShotMillis[root] < 0 ? "—"
                : String.format(Locale.ENGLISH, "%.1f s", snapshot.averageShotMillis[root] / 1000.0);
    }

    /**
     * Shows a dash when timing is unknown or the side has no table time.
     */
    private String distance(MarkerPadTiming.Snapshot snapshot, int root) {
        if (!snapshot.known || snapshot.tableMillis[root] == 0) {
            return "—";
        }
        // Three seconds of table time count as one metre.
        long meters = Math.round(snapshot.tableMillis[root] / 3000.0);
        // Below 1000 m the value is shown in whole metres, for example 90000 ms gives "≈ 30 m";
        // from 1000 m it switches to kilometres, for example 3,000,000 ms gives "≈ 1.00 km".
        return "≈ " + (meters < 1000L ? meters + " m"
                : String.format(Locale.ENGLISH, "%.2f km", snapshot.tableMillis[root] / 3_000_000.0));
    }

    /**
     * Must run before refreshTiming, which writes into the matchTiming entries it creates; the
     * constructor calls it before timing() can be reached.
     */
    private void buildMatchTiming(LinearLayout page) {
        TextView heading = label("MATCH TIMING", 12, MUTED);
        heading.setTag("marker-match-timing-heading");
        heading.setBackgroundColor(-16316151);
        LayoutParams headingParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                d(28));
        headingParams.topMargin = d(8);
        page.addView(heading, headingParams);
        LinearLayout row = new LinearLayout(getContext());
        row.setTag("marker-match-timing");
        row.setBaselineAligned(false);
        row.setBackgroundColor(-16316151);
        String[] labels = {"AVG. FRAME", "MATCH TIME"};
        for (int index = 0; index < 2; index++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundColor(-16316151);
            cell.addView(label(labels[index], 12, MUTED), new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, d(24)));
            matchTiming[index] = label("—", 22, VALUE);
            cell.addView(matchTiming[index], new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, d(34)));
            // Both cells get weight 1 and so share the width equally, with a 1 dp separator
            // between them.
            row.addView(cell, new LayoutParams(0, d(64), 1));
            if (index == 0) {
                View separator = new View(getContext());
                separator.setBackgroundColor(-13090242);
                LayoutParams marker = new LayoutParams(d(1),
                        d(44));
                marker.gravity = Gravity.CENTER_VERTICAL;
                row.addView(separator, marker);
            }
        }
        page.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                d(64)));
        // Adds 100 dp, which is the 28 dp heading, its 8 dp top margin and the 64 dp row, keeping
        // the page's minimum height equal to the sum of its parts.
        page.setMinimumHeight(page.getMinimumHeight() + d(100));
    }

    /**
     * Wraps a centred 20 dp icon in a focusable frame; clicks give the marker feedback first and
     * then run the action. The system click sound is switched off.
     */
    private View iconButton(String description, String name, Runnable action) {
        FrameLayout button = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(name, MUTED));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int visualSize = d(20);
        button.addView(icon, new FrameLayout.LayoutParams(
                visualSize, visualSize, Gravity.CENTER));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setFocusable(true);
        button.setSoundEffectsEnabled(false);
        button.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(
                418245347), null, null));
        button.setOnClickListener(view -> {
            MarkerFeedback.action(view, 0);
            action.run();
        });
        return button;
    }

    /**
     * Returns the inner layout that rows are added to. Its minimum height starts at the 28 dp
     * heading and grows with every row added, so rows with weight 1 share extra space but never
     * shrink below their combined minimum.
     */
    private LinearLayout page(String title, int section) {
        ScrollView scroller = MarkerLayout.scroll(getContext());
        scroller.setTag("marker-statistics-scroll:" + title);
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(VERTICAL);
        page.setTag("marker-statistics-page:" + title);
        page.setBaselineAligned(false);
        page.setMinimumHeight(d(28));
        TextView heading = label(TITLES[section], 12, MUTED);
        heading.setBackgroundColor(-16316151);
        heading.setTag("marker-statistics-section:" + TITLES[section]);
        page.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT,
                d(28)));
        scroller.addView(page, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pages.addView(scroller, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return page;
    }

    /**
     * Adding TITLES.length keeps the modulo non-negative: from page 0, going back gives (0 - 1 +
     * 6) % 6 = 5, and from page 5, going forward gives 0. The visible page only switches inside
     * the swipe completion callback.
     */
    private void changePage(int direction) {
        if (pageAnimating) {
            return;
        }
        // Also removes any pending share hold, so a hold cannot fire during the page change.
        cancelPageGesture();
        page = (page + direction + TITLES.length) % TITLES.length;
        pageAnimating = true;
        NavigationMotion.swipe(pages, () -> {
            renderPage();
            pageAnimating = false;
        }, direction < 0);
    }

    private void renderPage() {
        for (int index = 0; index < pages.getChildCount(); index++) {
            pages.getChildAt(index).setVisibility(index == page ? VISIBLE : GONE);
        }
        // For page index 2 the label reads "3 / 6", and the spoken description adds the section
        // title.
        pageLabel.setText((page + 1) + " / " + TITLES.length);
        pageLabel.setContentDescription(TITLES[page] + ", page " + (page + 1) + " of " + TITLES.length);
    }

    /**
     * A null percent shows a dash; otherwise the value is rounded to whole percent, for example
     * 66.67 gives "67%". The details show the raw counts, such as "2 / 3".
     */
    private void rate(LinearLayout table, String label, MarkerPadStatistics.Rate left,
                      MarkerPadStatistics.Rate right) {
        addMetric(table, label,
                left.percent() == null ? "—" : String.format(Locale.ENGLISH, "%.0f%%", left.percent()),
                right.percent() == null ? "—" : String.format(Locale.ENGLISH, "%.0f%%", right.percent()),
                left.successes + " / " + left.attempts, right.successes + " / " + right.attempts);
    }

    private void count(LinearLayout table, String label, long left, long right) {
        addMetric(table, label, number(left), number(right), "", "");
    }

    private void decimal(LinearLayout table, String label, double left, double right) {
        addMetric(table, label, decimal(left), decimal(right), "", "");
    }

    /**
     * Rows with details get 60 dp and rows without get 48 dp. Zero height with weight 1 spreads
     * the spare page height across rows, while the table's minimum height grows by each row's
     * height.
     */
    private MetricRow addMetric(LinearLayout table, String title, String left,
                                String right, String leftCount, String rightCount) {
        MetricRow row = new MetricRow(getContext(), title, left, right, leftCount, rightCount);
        row.setTag("marker-stat-row:" + title);
        int height = d(leftCount.isEmpty() ? 48 : 60);
        row.setMinimumHeight(height);
        table.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        table.setMinimumHeight(table.getMinimumHeight() + height);
        // Every title yields a note because the last case is a default. values() later rewrites
        // the description without this note.
        String note = metricNote(title);
        if (!note.isEmpty()) {
            row.setContentDescription(
                    row.getContentDescription() + ". " + note);
        }
        return row;
    }

    private String metricNote(String title) {
        if (title.equals("DISTANCE")) {
            return "Estimated from recorded table time using the app's three seconds per metre convention; not measured movement.";
        }
        if (title.equals("BALLS IN A ROW")) {
            return "Longest sequence of this player's pots without their own miss, foul or bad safety, "
                    + "across visits within a frame. Good safeties and the opponent's shots do not end it.";
        }
        if (title.equals("BREAK-OFF SUCCESS")) {
            return "Only a verified fresh or reracked opening: an opening pot succeeds and an opening foul fails "
                    + "immediately. Other openings are resolved by the opponent's actual response. An unverified "
                    + "joined opening stays unknown.";
        }
        if (title.equals("VISITS") || title.equals("AVERAGE BREAK")) {
            return "Productive visits with two or more potted balls, as in match statistics.";
        }
        return "Manual entries only; earlier unrecorded play is not reconstructed.";
    }

    /**
     * Meter rows have a fixed 180 dp minimum; their tag uses the lower-case title.
     */
    private void meter(LinearLayout table, String title, int left, int right, long leftMarks,
                       long rightMarks, String marksTitle) {
        MeterRow row = new MeterRow(getContext(), title, left, right, leftMarks, rightMarks, marksTitle);
        row.setTag("marker-stat-row:" + title.toLowerCase(Locale.ROOT));
        int height = d(180);
        row.setMinimumHeight(height);
        table.addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        table.setMinimumHeight(table.getMinimumHeight() + height);
    }

    /**
     * Produces a single-line, centred, bold label whose text shrinks from the scaled size down to
     * 7 in steps of 1; unit 2 is sp.
     */
    private TextView label(String text, int sp, int color) {
        TextView label = new ClubStyle.OpticalTitle(getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(metrics.content(sp));
        label.setTypeface(ClubStyle.bold(getContext()));
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setAutoSizeTextTypeUniformWithConfiguration(7, metrics.content(sp), 1, 2);
        return label;
    }

    /**
     * Wraps normal child dispatch to detect page swipes and the share hold without taking touches
     * away from the rows and buttons.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPageGesture();
            // Touches above or below the page frame, and any touch during an animation, are passed
            // through untracked.
            if (y < pages.getTop() || y > pages.getBottom() || pageAnimating) {
                return super.dispatchTouchEvent(event);
            }
            // The gesture counts as free only when no clickable or long-clickable view lies under
            // the finger, so the share hold does not compete with buttons.
            pageGesture.begin(x, y, !occupied(pages, x, y));
            childCancelled = false;
            if (pageGesture.canShare()) {
                postDelayed(shareHold, 650);
            }
            // Returning true while tracking keeps the rest of the event stream coming here, even
            // when no child takes the down event.
            return super.dispatchTouchEvent(event) || pageGesture.active;
        }
        // Events from untracked gestures reach the children unchanged.
        if (!pageGesture.active) {
            return super.dispatchTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            pageGesture.move(x, y);
            if (!pageGesture.canShare()) {
                removeCallbacks(shareHold);
            }
            // Once a horizontal swipe is recognised, children receive a single cancel so they drop
            // pressed states and pending clicks, and the parent is asked not to intercept so a
            // scrolling parent cannot take over the swipe.
            if (pageGesture.swiping && !childCancelled) {
                // The event is copied because setAction changes it; the copy is recycled after
                // dispatch.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                childCancelled = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            // A second pointer marks the gesture cancelled, which blocks both sharing and the page
            // change in end(), while the rest of the stream stays tracked.
            pageGesture.cancelled = true;
            removeCallbacks(shareHold);
        } else if (action == MotionEvent.ACTION_UP) {
            // Feeds the final position through move() so a quick flick whose only motion arrives
            // with the up event is still classified.
            pageGesture.move(x, y);
            // Read before end(), because end() clears the shared flag.
            boolean childWasCancelled = childCancelled || pageGesture.shared;
            // A leftward swipe of at least the 44 dp distance returns 1 (next page) and a
            // rightward one returns -1; for example, down at x = 300 and up at x = 200 turns to
            // the next page when the threshold is below 100 px.
            int direction = pageGesture.end(x);
            cancelPageGesture();
            if (direction != 0) {
                MarkerFeedback.action(this, 0);
                changePage(direction);
            }
            // If the children were cancelled or a share fired, the up event is consumed here and
            // not delivered, so no click follows.
            return childWasCancelled || super.dispatchTouchEvent(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelPageGesture();
            return super.dispatchTouchEvent(event);
        }
        // Move events after a cancel or share are consumed without reaching the children.
        return childCancelled || pageGesture.shared
                || super.dispatchTouchEvent(event);
    }

    /**
     * Hidden views never match. Bounds are converted into this view's coordinates, which requires
     * view to be a descendant of this view.
     */
    private boolean pointIn(View view, float x, float y) {
        if (view == null || view.getVisibility() != VISIBLE || !view.isShown()) {
            return false;
        }
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        offsetDescendantRectToMyCoords(view, bounds);
        return bounds.contains((int) x, (int) y);
    }

    /**
     * Searches depth-first from the given view for a clickable or long-clickable view under the
     * point; hidden pages fail pointIn, so only the visible page is searched.
     */
    private boolean occupied(View view, float x, float y) {
        if (!pointIn(view, x, y)) {
            return false;
        }
        if (view.isClickable() || view.isLongClickable()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (occupied(group.getChildAt(index), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the pending hold, resets the gesture and lets the parent intercept touches again.
     */
    private void cancelPageGesture() {
        removeCallbacks(shareHold);
        pageGesture.clear();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Draws the whole view into an ARGB_8888 bitmap on the UI thread, then saves it on a
     * background thread. The bitmap is recycled in the finally block whether the save worked or
     * not.
     */
    private void sharePage() {
        if (sharing || !isAttachedToWindow()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        MarkerFeedback.action(this, 3);
        sharing = true;
        Context application = getContext().getApplicationContext();
        new Thread(() -> {
            Uri image;
            try {
                image = MatchCardProvider.save(application, bitmap);
            } catch (Exception error) {
                image = null;
            } finally {
                bitmap.recycle();
            }
            Uri saved = image;
            // sharing is cleared before the attach check, so a later share is not blocked even
            // when the view was detached meanwhile.
            post(() -> {
                sharing = false;
                if (!isAttachedToWindow()) {
                    return;
                }
                if (saved == null) {
                    AppNotice.show(getContext(),
                            "Could not save the statistics image. Check device storage.");
                    return;
                }
                try {
                    getContext().startActivity(MatchCardProvider.previewIntent(getContext(),
                            MatchCardProvider.shareIntent(saved)));
                } catch (ActivityNotFoundException error) {
                    AppNotice.show(getContext(),
                            "No app is available to share the image.");
                }
            });
        }, "marker-statistics-image").start();
    }

    /**
     * Removing the tick before posting it ensures that attaching again does not start a second
     * once-per-second loop.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        renderPage();
        removeCallbacks(tick);
        post(tick);
    }

    /**
     * pageAnimating is reset after cancelling the animation so that changePage is not blocked if
     * the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelPageGesture();
        NavigationMotion.cancel(pages);
        pageAnimating = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * Losing window focus ends any tracked gesture and its pending share hold.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            cancelPageGesture();
        }
    }

    /**
     * Converts dp to whole pixels, including the extra layout scale; for example with density 2
     * and scale 1, d(44) gives 88.
     */
    private int d(float dp) {
        return Math.round(dp * metrics.scale * getResources().getDisplayMetrics().density);
    }

    /**
     * Converts sp to pixels using the scaled density, so the user's font size setting applies.
     */
    private float sp(float sp) {
        return sp * metrics.scale * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Refreshes the timing rows every second and stops posting itself once the view is detached.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshTiming();
            if (isAttachedToWindow()) {
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * Base for the rows that draw their own text; because nothing is exposed as text views, the
     * rows are marked important for accessibility and carry their text in content descriptions.
     */
    private abstract class InkView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect bounds = new Rect();

        InkView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Draws text centred on x and vertically centred on y. When the text is wider than
         * maxWidth, the size is scaled down in proportion, for example a 200 px width with a 150
         * px limit gives 0.75 of the size. The shader is cleared first because MeterRow leaves a
         * gradient on the same paint.
         */
        void text(Canvas canvas, String text, float x, float y, float maxWidth, float sp, int color, boolean bold) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
            paint.setTextSize(MarkerStatsView.this.sp(sp));
            float wanted = paint.measureText(text);
            if (wanted > maxWidth) {
                paint.setTextSize(paint.getTextSize() * maxWidth / Math.max(1f, wanted));
            }
            paint.setColor(color);
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, x - paint.measureText(text) / 2f,
                    y - bounds.exactCenterY(), paint);
        }

        /**
         * Draws a line along the bottom pixel row, at least 1 px thick.
         */
        void divider(Canvas canvas) {
            paint.setShader(null);
            paint.setColor(-13090242);
            paint.setStrokeWidth(Math.max(1, MarkerStatsView.this.d(0.5f)));
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        }
    }

    /**
     * Draws one statistic in one of two layouts: a single centred value when the right value is
     * empty, or a centred title with the left and right values in the outer quarter columns,
     * optionally with details underneath.
     */
    private final class MetricRow extends InkView {
        final String title;
        final String detailA;
        final String detailB;
        String leftValue;
        String rightValue;

        MetricRow(Context context, String title, String left, String right, String leftDetail,
                  String rightDetail) {
            super(context);
            this.title = title;
            leftValue = left;
            rightValue = right;
            detailA = leftDetail;
            detailB = rightDetail;
            setContentDescription(title + ": left " + left
                    + (leftDetail.isEmpty() ? "" : " (" + leftDetail + ")") + ", right " + right
                    + (rightDetail.isEmpty() ? "" : " (" + rightDetail + ")"));
        }

        /**
         * Used for the timing rows; the new description drops the details and the metric note.
         */
        void values(String left, String right) {
            leftValue = left;
            rightValue = right;
            setContentDescription(title + ": " + left + (right.isEmpty() ? "" : ", " + right));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // For a width of 400 px the quarter column is 100, the left value is centred at 50 and
            // the right at 350, and the title gets half the width minus 8 dp.
            float column = width * 0.25f;
            float leftCenter = column / 2f;
            float rightCenter = width - leftCenter;
            float sideWidth = column - MarkerStatsView.this.d(6);
            float titleWidth = width * 0.5f - MarkerStatsView.this.d(8);
            if (rightValue.isEmpty()) {
                text(canvas, title, width / 2f, height * 0.26f,
                        width - MarkerStatsView.this.d(16), 11, MUTED, true);
                text(canvas, leftValue, width / 2f, height * 0.68f,
                        width - MarkerStatsView.this.d(16), 21, VALUE, true);
                divider(canvas);
                return;
            }
            boolean detailed = !detailA.isEmpty();
            float value = height / 2f - (detailed ? MarkerStatsView.this.d(10) : 0);
            float detail = height / 2f + MarkerStatsView.this.d(15);
            float titleY = height / 2f;
            boolean titleBold = true;
            // In detailed rows, a title such as "FOULS (POINTS)" is split: "FOULS" goes on the
            // value line and "(POINTS)" goes in regular weight on the detail line, aligned with
            // the detail numbers.
            int suffix = title.indexOf(" (");
            if (detailed && suffix > 0) {
                text(canvas, title.substring(0, suffix), width / 2f, value, titleWidth,
                        12, MUTED, true);
                titleY = detail;
                titleBold = false;
            }
            text(canvas, detailed && suffix > 0 ? title.substring(suffix + 1) : title,
                    width / 2f, titleY, titleWidth, 12, MUTED, titleBold);
            text(canvas, leftValue, leftCenter, value, sideWidth, 21, VALUE, true);
            text(canvas, rightValue, rightCenter, value, sideWidth, 21, VALUE, true);
            if (detailed) {
                text(canvas, detailA, leftCenter, detail, sideWidth, 13, MUTED, false);
                text(canvas, detailB, rightCenter, detail, sideWidth, 13, MUTED, false);
            }
            divider(canvas);
        }
    }

    /**
     * Draws a title, a centred icon and two vertical bars, one for each side, on a scale from -7
     * to +7, with an arrow marking each side's value.
     */
    private final class MeterRow extends InkView {
        final String title;
        final int[] values;
        final MarkerControlIcon symbol;

        MeterRow(Context context, String title, int left, int right, long leftMarks,
                 long rightMarks, String marksTitle) {
            super(context);
            this.title = title;
            values = new int[] {left, right};
            symbol = new MarkerControlIcon(context,
                    title.equals("LUCKMETER") ? "LUCK" : "UNDER_PRESSURE");
            symbol.selected(true);
            setContentDescription(title + ": left " + left + ", right " + right
                    + ". Scale minus seven to plus seven.");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // The bars run from 44 dp below the top to 20 dp above the bottom.
            float top = MarkerStatsView.this.d(44);
            float bottom = height - MarkerStatsView.this.d(20);
            text(canvas, title, width / 2f, MarkerStatsView.this.d(19),
                    width - MarkerStatsView.this.d(20), 15, MUTED, true);
            // The icon is at most 72 dp and at most 45% of the row height, centred between the bar
            // ends.
            float scaleSize = Math.min(MarkerStatsView.this.d(72), height * 0.45f);
            symbol.colors(VALUE, MUTED);
            symbol.setBounds(Math.round(width / 2f - scaleSize / 2f),
                    Math.round((top + bottom - scaleSize) / 2f),
                    Math.round(width / 2f + scaleSize / 2f),
                    Math.round((top + bottom + scaleSize) / 2f));
            symbol.draw(canvas);
            for (int side = 0; side < 2; side++) {
                float center = width * (side == 0 ? 0.22f : 0.78f);
                float halfWidth = MarkerStatsView.this.d(8);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(
                        0, top, 0, bottom,
                        new int[] {-8930415, -3754612, -3717558},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(center - halfWidth, top, center + halfWidth, bottom,
                        MarkerStatsView.this.d(6), MarkerStatsView.this.d(6), paint);
                paint.setShader(null);
                // Draws 15 ticks, marks 0 to 14, with the middle mark 7 (value zero) in the value
                // colour.
                for (int mark = 0; mark <= 14; mark++) {
                    float y = top + mark * (bottom - top) / 14f;
                    paint.setColor(mark == 7 ? VALUE : -1726999533);
                    paint.setStrokeWidth(MarkerStatsView.this.d(1));
                    canvas.drawLine(center - halfWidth, y, center + halfWidth, y, paint);
                }
                // Clamps the value to -7..7 and maps +7 to the top and -7 to the bottom; for
                // example 3 sits 10/14 of the range above the bottom.
                float y = bottom - (Math.max(-7, Math.min(7, values[side])) + 7)
                        * (bottom - top) / 14f;
                paint.setColor(VALUE);
                Path marker = new Path();
                // The left arrow sits outside the left bar and the right arrow outside the right
                // bar, each with its tip 3 dp from the bar so it points at the bar.
                float direction = side == 0 ? -1f : 1f;
                marker.moveTo(center + direction * (halfWidth + MarkerStatsView.this.d(3)), y);
                marker.lineTo(center + direction * (halfWidth + MarkerStatsView.this.d(10)),
                        y - MarkerStatsView.this.d(5));
                marker.lineTo(center + direction * (halfWidth + MarkerStatsView.this.d(10)),
                        y + MarkerStatsView.this.d(5));
                marker.close();
                canvas.drawPath(marker, paint);
            }
            divider(canvas);
        }
    }

    /**
     * A plain state holder for one touch stream: begin() starts it, move() classifies it, and
     * end() or clear() finishes it. The axis is fixed the first time movement exceeds the slop.
     */
    static final class PageGesture {
        final float slop;
        final float distance;
        boolean active;
        boolean free;
        boolean moved;
        boolean swiping;
        boolean vertical;
        boolean shared;
        boolean cancelled;
        float downX;
        float downY;

        PageGesture(float slop, float distance) {
            this.slop = slop;
            this.distance = distance;
        }

        void begin(float x, float y, boolean startFree) {
            clear();
            active = true;
            free = startFree;
            downX = x;
            downY = y;
        }

        void move(float x, float y) {
            if (active) {
                float dx = x - downX;
                float dy = y - downY;
                // Squared distances avoid a square root. The axis is chosen only once: the gesture
                // is a swipe when |dx| > 1.25 × |dy|, so dx 30 with dy 20 is a swipe (30 > 25),
                // while dx 30 with dy 25 is vertical for the rest of the gesture.
                if (dx * dx + dy * dy > slop * slop) {
                    moved = true;
                    if (!swiping && !vertical) {
                        swiping = Math.abs(dx) > Math.abs(dy) * 1.25f;
                        vertical = !swiping;
                    }
                }
            }
        }

        /**
         * Sharing needs an active free gesture that has not moved past the slop, has not been
         * cancelled and has not already shared.
         */
        boolean canShare() {
            return active && free && !moved && !cancelled && !shared;
        }

        /**
         * Returns a direction only for a horizontal, uncancelled, unshared gesture that has
         * travelled at least the distance threshold; the state is always cleared afterwards.
         */
        int end(float x) {
            int result = 0;
            if (active && swiping && !vertical && !cancelled && !shared
                    && Math.abs(x - downX) >= distance) {
                result = x < downX ? 1 : -1;
            }
            clear();
            return result;
        }

        /**
         * Resets every flag; downX and downY keep stale values until the next begin() overwrites
         * them.
         */
        void clear() {
            active = false;
            free = false;
            moved = false;
            swiping = false;
            vertical = false;
            shared = false;
            cancelled = false;
        }
    }
}
