/*
 * Builds a full-screen statistics view for one snooker match: a navigation header with an optional
 * source chooser and log button, a score strip, a swipeable paged body inside a scroll view, and a
 * footer with page arrows and a page indicator. Each page is rebuilt from nothing by renderBody,
 * which picks a builder from the current page title. The builders append rows to body through
 * values, stackedValues, expandable and related helpers, and later helpers often take the last
 * child added and swap out its cells. Shared state that survives rebuilds is tab and renderedTab,
 * the set of expanded disclosure keys, the imported-frame drill-down index and the current
 * MarkerStatisticsSelection, which updateSelection replaces only when its content fingerprint
 * changes. Imported archives follow a separate externalBody path. A long press can flash the body
 * and hand off to a share action, which can then call captureShareImage to draw the score strip
 * and the whole body into a bitmap.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Paged statistics for a match, with optional sharing of the current page as an image. */
public final class MatchStatisticsView extends LinearLayout {

    /**
     * Background shared by value rows, expandable row wrappers, break lists, ball palettes and the
     * timing panel, so a row and its opened details read as one surface.
     */
    private static final int STAT_PANEL = 0xff101413;

    /**
     * Captured statistics for the match; the local-or-imported choice across this view is made
     * from whether its externalArchive is null.
     */
    private final MatchStatistics.Capture data;
    /**
     * State snapshot taken from the capture; most local rows read their numbers, mode and
     * availability flags from it.
     */
    private final MatchEngine.State state;
    private final LandscapeMetrics metrics;
    private final TextView sourceStatus;
    private final View scoreStrip;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final TextView pageIndicator;
    private final View previousPage, nextPage;
    /**
     * Stays null until setShareAction is called; both long-press paths check it before calling
     * sharePage, which runs it without a null check.
     */
    private Runnable shareAction;
    /**
     * Running fade of the share flash, kept so a new long press or detaching from the window can
     * cancel it.
     */
    private ValueAnimator sharePulse;
    /**
     * Non-null while the source dialog is showing, which stops showSource from opening a second
     * dialog; the dismiss listener clears it.
     */
    private StatisticsSourceDialog sourceDialog;
    /**
     * Opened in onAttachedToWindow only for local matches that carry full source identifiers;
     * while it is null, showSource does nothing.
     */
    private MarkerStatisticsRead statisticsRead;
    /**
     * Starts unchecked and is replaced through updateSelection; pages(), the success rows, the
     * extra page and the timing rows all read from it.
     */
    private MarkerStatisticsSelection selection = MarkerStatisticsSelection.unchecked();
    /**
     * Fingerprint of the last selection applied; updateSelection compares the new fingerprint with
     * it to skip rebuilds when nothing visible changed.
     */
    private String selectionKey = "";

    /**
     * Convenience constructor that wraps the engine in a fresh Capture before building the view.
     */
    public MatchStatisticsView(Context context, MatchEngine engine, Runnable onBack, Runnable onLog) {
        this(context, new MatchStatistics.Capture(engine), onBack, onLog);
    }

    /**
     * Builds the children in order: header, score strip, pager, divider, footer. render() has to
     * come last because updateNavigation writes to pageIndicator, previousPage and nextPage, and
     * all of them are assigned only in the steps before it.
     */
    public MatchStatisticsView(Context context, MatchStatistics.Capture capture, Runnable onBack,
            Runnable onLog) {
        super(context);
        data = capture;
        state = data.state;
        metrics = LandscapeMetrics.from(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xff0b1110);
        setPadding(MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 6),
                MatchArchiveView.dp(context, 8), 0);

        FrameLayout header = navigationHeader(context, "MATCH STATISTICS", onBack, null);
        int control = MatchArchiveView.dp(context, metrics.headerHeight);
        // The right-hand action group is the source chip plus, when onLog is given, one square
        // control; for example, with a square control of c pixels it is bodyDp(150) + c wide, and
        // bodyDp(150) without the log button.
        int sourceWidth = bodyDp(150);
        int headerActions = sourceWidth + (onLog == null ? 0 : control);
        sourceStatus = contentText(context, sourceLabel(), 11, 0xffaebbb2, false);
        sourceStatus.setTag("match-statistics-source");
        sourceStatus.setSingleLine(true);
        sourceStatus.setMaxLines(1);
        sourceStatus.setHorizontallyScrolling(false);
        sourceStatus.setGravity(Gravity.CENTER);
        // The chip text shrinks in 1 sp steps from setup(11) down to setup(7) so long source
        // labels fit on one line.
        sourceStatus.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(7),
                metrics.setup(11), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        sourceStatus.setContentDescription("Choose statistics source");
        // The chip starts hidden and disabled; updateSelection shows and enables it only when the
        // selection reports observed slots.
        sourceStatus.setEnabled(false);
        sourceStatus.setVisibility(GONE);
        sourceStatus.setPadding(MatchArchiveView.dp(context, 8), 0, MatchArchiveView.dp(context, 8), 0);
        sourceStatus.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            showSource();
        });
        LinearLayout rightActions = MatchArchiveView.row(context);
        rightActions.setBaselineAligned(false);
        rightActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rightActions.setTag("match-statistics-header-actions");
        rightActions.addView(sourceStatus, new LinearLayout.LayoutParams(sourceWidth, control));
        if (onLog != null) rightActions.addView(logIcon(context, onLog),
                new LinearLayout.LayoutParams(control, control));
        header.addView(rightActions, new FrameLayout.LayoutParams(headerActions, control,
                Gravity.END | Gravity.CENTER_VERTICAL));
        // Child 0 is the title that navigationHeader adds first. Both of its side margins are
        // widened to the action group width plus 8 dp, so the centred title clears the wider
        // right-hand group and stays centred on screen.
        FrameLayout.LayoutParams titleSpacing =
                (FrameLayout.LayoutParams) header.getChildAt(0).getLayoutParams();
        titleSpacing.leftMargin = titleSpacing.rightMargin =
                headerActions + MatchArchiveView.dp(context, 8);
        header.getChildAt(0).setLayoutParams(titleSpacing);
        // Only imported archives make the header tappable; the dialog lists the import source and
        // what the import covers.
        if (data.externalArchive != null) {
            header.setContentDescription("Match statistics. Tap for source details");
            header.setOnClickListener(v -> {
                MatchArchiveView.feedback(v);
                explain("MATCH SOURCE", externalSourceDetails());
            });
        }
        addView(header);

        scoreStrip = scoreHeader(context);
        // The score strip is bodyDp(40) tall with a bodyDp(1) gap below it, both scaled the same
        // way as the body rows.
        LayoutParams scoreLayout = new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(40));
        scoreLayout.bottomMargin = bodyDp(1);
        addView(scoreStrip, scoreLayout);

        scroll = new StatisticsPager(context);
        // The body keeps its own height instead of stretching to the viewport; compact pages fill
        // the height through fitCompactRows instead.
        scroll.setFillViewport(false);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setPadding(0, 0, 0, 0);
        scroll.setClipToPadding(false);
        body = MatchArchiveView.column(context);
        scroll.addView(body);
        // Zero height with weight 1 gives the pager all height left after the header, score strip,
        // divider and footer.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // The page indicator centres its text by measured ink, exposes page changes as
        // accessibility scroll actions, and turns left and right D-pad keys into page changes.
        pageIndicator = new TextView(context) {
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                String text = getText() == null ? "" : getText().toString();
                android.graphics.Rect ink = new android.graphics.Rect();
                getPaint().getTextBounds(text, 0, text.length(), ink);
                int saved = canvas.save();
                // Shifts the text so the centre of its ink box sits on the view's vertical centre
                // instead of where font metrics put it; for example, with height 40, baseline 28
                // and ink centre −7, the canvas moves by 20 − 28 + 7 = −1.
                canvas.translate(0, getHeight() / 2f - getBaseline() - ink.exactCenterY());
                super.onDraw(canvas);
                canvas.restoreToCount(saved);
            }

            @Override public void onInitializeAccessibilityNodeInfo(
                    android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(info);
                // With a single page the node is not scrollable and has no scroll actions;
                // otherwise backward and forward map to changePage(−1) and changePage(1).
                info.setScrollable(pageCount() > 1);
                if (pageCount() > 1) {
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo
                            .AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    info.addAction(android.view.accessibility.AccessibilityNodeInfo
                            .AccessibilityAction.ACTION_SCROLL_FORWARD);
                }
            }

            @Override public boolean performAccessibilityAction(int action, android.os.Bundle args) {
                if (action == android.view.accessibility.AccessibilityNodeInfo
                        .ACTION_SCROLL_BACKWARD) return changePage(-1);
                if (action == android.view.accessibility.AccessibilityNodeInfo
                        .ACTION_SCROLL_FORWARD) return changePage(1);
                return super.performAccessibilityAction(action, args);
            }

            @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
                // When changePage refuses, because there is one page or a swipe is still pending,
                // the key falls through to default handling so focus can still move.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT)
                    return changePage(-1) || super.onKeyDown(keyCode, event);
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
                    return changePage(1) || super.onKeyDown(keyCode, event);
                return super.onKeyDown(keyCode, event);
            }
        };
        pageIndicator.setTag("match-statistics-page");
        pageIndicator.setTypeface(ClubStyle.regular(context));
        pageIndicator.setTextSize(metrics.setup(11));
        pageIndicator.setTextColor(0xffaebbb2);
        pageIndicator.setGravity(Gravity.CENTER);
        pageIndicator.setIncludeFontPadding(false);
        pageIndicator.setSingleLine(true);
        pageIndicator.setFocusable(true);
        // Tabular figures keep every digit the same width, so the "n / m" text does not shift as
        // the page number changes.
        pageIndicator.setFontFeatureSettings("tnum");
        View footerDivider = new View(context);
        footerDivider.setBackgroundColor(0xff38423e);
        addView(footerDivider, new LayoutParams(LayoutParams.MATCH_PARENT, MatchArchiveView.dp(context, 1)));
        LinearLayout footer = MatchArchiveView.row(context);
        footer.setBaselineAligned(false);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, 0, 0, bodyDp(4));
        footer.setTag("match-statistics-footer");
        previousPage = pageArrow(context, -1);
        nextPage = pageArrow(context, 1);
        // Each arrow is bodyDp(44) wide and the indicator takes the rest of the footer, which is
        // bodyDp(26) tall.
        footer.addView(previousPage, new LinearLayout.LayoutParams(bodyDp(44), ViewGroup.LayoutParams.MATCH_PARENT));
        footer.addView(pageIndicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        footer.addView(nextPage, new LinearLayout.LayoutParams(bodyDp(44), ViewGroup.LayoutParams.MATCH_PARENT));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(26)));
        render();
    }

    /**
     * Shared header builder. The title is added first so callers can reach it as child 0, the back
     * control sits at the start, and an optional square trailing view sits at the end. Title
     * margins of one control plus 8 dp on each side keep it centred between the two squares.
     */
    public static FrameLayout navigationHeader(Context context, String title, Runnable onBack,
            View trailing) {
        int control = MatchArchiveView.dp(context, LandscapeMetrics.from(context).headerHeight);
        FrameLayout header = new FrameLayout(context);
        header.setTag("match-navigation-header");
        TextView heading = (TextView) ClubStyle.title(context, title);
        heading.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams headingLayout =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, control);
        headingLayout.leftMargin = headingLayout.rightMargin =
                MatchArchiveView.dp(context, 8) + control;
        header.addView(heading, headingLayout);
        header.addView(ClubStyle.navigationHeading(context, "", onBack),
                new FrameLayout.LayoutParams(control, control, Gravity.START | Gravity.CENTER_VERTICAL));
        if (trailing != null) {
            header.addView(trailing, new FrameLayout.LayoutParams(control, control,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
        // Gives the header LinearLayout parameters of one control height so it can be added
        // straight to a vertical parent such as this view.
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, control));
        return header;
    }

    /**
     * Opens a live statistics read only for local matches that are not already connected and that
     * carry a match id, a command id and a non-negative revision. Listener changes go through
     * updateSelection; a declined change only shows a notice. If construction throws, the
     * selection switches to its offline form so the page still shows the captured values.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (data.externalArchive == null && statisticsRead == null && data.sourceMatchId != null
                && data.sourceCommandId != null && data.sourceRevision >= 0) {
            try {
                statisticsRead = new MarkerStatisticsRead(getContext(), data, new MarkerStatisticsRead.Listener() {
                    @Override public void changed(MarkerStatisticsSelection value) {
                        updateSelection(value);
                    }
                    @Override public void rejected() {
                        AppNotice.show(getContext(), "The server declined the statistics source change.");
                    }
                });
            } catch (Exception failure) {
                updateSelection(selection.offline());
            }
        }
    }

    /**
     * Tears down everything tied to the window: the share animation and its overlay, the source
     * dialog and the statistics read. Each field is nulled so a later attach can open a new read.
     */
    @Override protected void onDetachedFromWindow() {
        if (sharePulse != null) {
            sharePulse.cancel();
            sharePulse = null;
        }
        scroll.setForeground(null);
        if (sourceDialog != null) {
            sourceDialog.dismiss();
            sourceDialog = null;
        }
        if (statisticsRead != null) {
            statisticsRead.close();
            statisticsRead = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * The chip text is the selection label followed by two spaces and a down-pointing marker.
     */
    private String sourceLabel() {
        return selection.label() + "  ▾";
    }

    /**
     * Opens only when the selection has observed slots, the read is open and no dialog is already
     * showing; a choice in the dialog goes straight to statisticsRead.choose.
     */
    private void showSource() {
        if (!selection.observedSlots || statisticsRead == null || sourceDialog != null) return;
        sourceDialog = new StatisticsSourceDialog(getContext(), selection.view, statisticsRead::choose);
        sourceDialog.setOnDismissListener(value -> sourceDialog = null);
        sourceDialog.show();
    }

    /**
     * The chip's visibility and enabled state follow every call. The rest runs only when the
     * fingerprint changes. The fingerprint joins the label, the ready, extended and observedSlots
     * flags, 8 rate rows, 7 count rows and 2 meters for both sides, so repeated identical
     * notifications neither rebuild the body nor reset its scroll position.
     */
    private void updateSelection(MarkerStatisticsSelection value) {
        sourceStatus.setVisibility(value.observedSlots ? VISIBLE : GONE);
        sourceStatus.setEnabled(value.observedSlots);
        StringBuilder key = new StringBuilder(value.label()).append('|')
                .append(value.ready).append('|').append(value.extended).append('|')
                .append(value.observedSlots);
        for (int row = 0; row < 8; row++) for (int side = 0; side < 2; side++)
            key.append('|').append(value.percentage(row, side)).append(':')
                    .append(value.rateDetail(row, side));
        for (int row = 0; row < 7; row++) for (int side = 0; side < 2; side++)
            key.append('|').append(value.count(row, side));
        for (int meter = 0; meter < 2; meter++) for (int side = 0; side < 2; side++)
            key.append('|').append(value.meter(meter, side)).append(':')
                    .append(value.meterDetail(meter, side));
        if (key.toString().equals(selectionKey)) return;
        // The visible title is read before the selection is swapped, because pages() depends on
        // selection.additionalPages(); retainedPage then places tab within the new page list using
        // that title.
        String visiblePage = pageTitle();
        selectionKey = key.toString();
        selection = value;
        tab = MatchStatisticsLayout.retainedPage(visiblePage, pages(), tab);
        // Clamps renderedTab so compactSuccess, which indexes pages() with it, stays inside a page
        // list that may have shrunk.
        renderedTab = Math.min(renderedTab, pageCount() - 1);
        sourceStatus.setText(sourceLabel());
        sourceStatus.setContentDescription("Choose statistics source. " + selection.label());
        // While a swipe animation is pending, its render() callback rebuilds the body anyway, so
        // nothing is rebuilt here. Otherwise a tab past the end is moved to the last page and
        // scrolled to the top; for example, tab 4 with a new list of 4 pages becomes tab 3.
        if (!pageChangePending) {
            boolean resetBody = tab >= pageCount();
            if (resetBody) tab = pageCount() - 1;
            updateNavigation();
            renderBody();
            if (resetBody) scroll.scrollTo(0, 0);
        }
    }

    /**
     * The score strip uses setupScale, the same factor as bodyDp, so its centre width matches what
     * comparisonRow aligns against.
     */
    private View scoreHeader(Context context) {
        MatchPresentation.ScoreStrip strip =
                new MatchPresentation.ScoreStrip(context, state, false, 56, 18);
        strip.setContentScale(metrics.setupScale);
        return strip;
    }

    private String team(int side) { return state.doubles && state.teams != null
            ? String.join(" / ", state.teams[side]) : state.players[side]; }

    /**
     * Square log button whose journal glyph is 28 dp on tablets and 24 dp otherwise; a tap gives
     * feedback and then runs onLog.
     */
    private View logIcon(Context context, Runnable onLog) {
        FrameLayout button = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new ControlIcon("journal", 0xffaebbb2));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int glyph = MatchArchiveView.dp(context, metrics.tablet ? 28 : 24);
        button.addView(icon, new FrameLayout.LayoutParams(glyph, glyph, Gravity.CENTER));
        button.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x18edeae3), null, null));
        button.setContentDescription("Match log");
        button.setTooltipText("Match log");
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            onLog.run();
        });
        return button;
    }

    /**
     * Page arrows show the back icon for negative directions and the right icon otherwise. A tap
     * calls changePage, which wraps past either end.
     */
    private View pageArrow(Context context, int direction) {
        FrameLayout button = new FrameLayout(context);
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(new ControlIcon(direction < 0 ? "back" : "right", 0xffaebbb2));
        arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = bodyDp(18);
        button.addView(arrow, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        button.setContentDescription(direction < 0 ? "Previous statistics page" : "Next statistics page");
        button.setFocusable(true);
        button.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x18edeae3), null, null));
        button.setOnClickListener(view -> changePage(direction));
        return button;
    }

    /** Enables long-press page capture. */
    public void setShareAction(Runnable action) {
        // The body's own long click also starts sharing, alongside the pager's hold timer; both
        // return without sharing while shareAction is null.
        shareAction = action;
        body.setContentDescription("Match statistics. Hold to share this page as an image.");
        body.setOnLongClickListener(view -> {
            if (shareAction == null) return false;
            sharePage();
            return true;
        });
    }

    /**
     * Gives haptic feedback, lays a faint overlay over the pager at alpha 22 that fades to 0 over
     * 240 ms, announces the capture and then runs the share action. With animators disabled, the
     * overlay is removed after 100 ms, but only if it is still the same drawable, so a newer flash
     * is not cleared by an older callback.
     */
    private void sharePage() {
        MatchArchiveView.feedback(scroll, "HAPTIC_ONLY");
        if (sharePulse != null) sharePulse.cancel();
        ColorDrawable pulse = new ColorDrawable(0xffefe7d1);
        pulse.setAlpha(22);
        scroll.setForeground(pulse);
        if (ValueAnimator.areAnimatorsEnabled()) {
            sharePulse = ValueAnimator.ofInt(22, 0);
            sharePulse.setDuration(240);
            sharePulse.addUpdateListener(value ->
                    pulse.setAlpha((Integer) value.getAnimatedValue()));
            sharePulse.start();
        } else scroll.postDelayed(() -> { if (scroll.getForeground() == pulse) scroll.setForeground(null); }, 100);
        scroll.announceForAccessibility("Preparing statistics image");
        shareAction.run();
    }

    /** Draws the score strip and the whole statistics body, including off-screen rows, into a
     *  bitmap; returns null when there is nothing to draw or the page is too tall. */
    public android.graphics.Bitmap captureShareImage() {
        // The image is as wide as the view inside its padding. Its planned height is score strip +
        // body + two margins, and null is returned for zero sizes or more than 12,000 px. For
        // example, a 120 px strip, a 2,000 px body and 36 px margins give 2,192 px. The bitmap
        // adds bodyDp(10) more for the gap drawn between strip and body. Drawing the body itself
        // rather than the pager includes rows scrolled out of view.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int margin = bodyDp(12);
        int rendered = scoreStrip.getHeight() + body.getHeight() + margin * 2;
        if (width <= 0 || rendered <= 0 || rendered > 12_000) return null;
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(
                width, rendered + bodyDp(10), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(image);
        canvas.drawColor(0xff0b1110);
        canvas.translate(0, margin);
        scoreStrip.draw(canvas);
        canvas.translate(0, scoreStrip.getHeight() + bodyDp(10));
        body.draw(canvas);
        return image;
    }

    /**
     * tab is the page asked for and renderedTab is the page whose rows are in body; they differ
     * while a swipe animation runs. externalFrame is −1 for the imported frame list, or else the
     * index of the frame being shown.
     */
    private int tab, renderedTab;
    private int externalFrame = -1;
    /**
     * Keys of open disclosures; the set outlives body rebuilds, so a row opened on one page is
     * still open when the page is shown again.
     */
    private final java.util.Set<String> expanded = new java.util.HashSet<>();
    /**
     * True from changePage until the swipe callback runs render(); it blocks further page changes
     * and defers selection-driven rebuilds.
     */
    private boolean pageChangePending;

    /**
     * Callback at the end of each swipe and the first build: clears the pending flag, clamps tab
     * to the page list, refreshes navigation, rebuilds the body and scrolls to the top.
     */
    private void render() {
        pageChangePending = false;
        tab = Math.min(tab, pageCount() - 1);
        updateNavigation();
        renderBody();
        scroll.scrollTo(0, 0);
    }

    /**
     * With only one page both arrows are disabled and dimmed to 30% alpha; the spoken hint about
     * swiping is added only for several pages.
     */
    private void updateNavigation() {
        pageIndicator.setText((tab + 1) + " / " + pageCount());
        pageIndicator.setContentDescription(pageTitle() + ", page " + (tab + 1)
                + " of " + pageCount() + (pageCount() > 1 ? ". Swipe left or right to change statistics page." : "."));
        previousPage.setEnabled(pageCount() > 1);
        previousPage.setAlpha(pageCount() > 1 ? 1f : 0.3f);
        nextPage.setEnabled(pageCount() > 1);
        nextPage.setAlpha(pageCount() > 1 ? 1f : 0.3f);
    }

    /**
     * Only local matches in shoot-out mode use the shoot-out layout; imported archives never do,
     * even when the mode is shoot-out.
     */
    private boolean shootOut() {
        return data.externalArchive == null && state.mode == MatchEngine.Mode.SHOOT_OUT;
    }

    /**
     * Recomputed on every call from the imported flag, the shoot-out flag and the selection, so
     * the page count changes as soon as the selection does.
     */
    private String[] pages() {
        return MatchStatisticsLayout.pages(data.externalArchive != null, shootOut(),
                selection.additionalPages());
    }

    private int pageCount() { return pages().length; }

    private String pageTitle() { return pages()[tab]; }

    /**
     * Uses renderedTab, so during a swipe it describes the rows in body rather than the target
     * page. It is true for local SUCCESS or EXTRA pages, except in shoot-outs without additional
     * pages.
     */
    private boolean compactSuccess() {
        return data.externalArchive == null && (!shootOut() || selection.additionalPages())
                && ("SUCCESS".equals(pages()[renderedTab]) || "EXTRA".equals(pages()[renderedTab]));
    }

    /**
     * Wraps around both ends; for example, with 4 pages, tab 0 and direction −1 gives (0 − 1 + 4)
     * % 4 = 3. tab changes at once, while render is handed to NavigationMotion.swipe as the
     * callback that rebuilds the body. The true result lets key and accessibility callers know the
     * input was used.
     */
    private boolean changePage(int direction) {
        if (pageCount() < 2 || pageChangePending) return false;
        tab = (tab + direction + pageCount()) % pageCount();
        pageChangePending = true;
        MatchArchiveView.feedback(this);
        NavigationMotion.swipe(scroll, this::render, direction < 0);
        pageIndicator.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent
                .TYPE_VIEW_SCROLLED);
        return true;
    }

    /**
     * Every rebuild starts from an empty body and records renderedTab first, since the row
     * builders call compactSuccess. The body description is reset each time, which also keeps the
     * hold-to-share hint.
     */
    private void renderBody() {
        renderedTab = tab;
        body.removeAllViews();
        body.setContentDescription("Match statistics. Hold to share this page as an image. A dash means this observation is unavailable.");
        String mode = pageTitle();
        // Shoot-out pages get no section band, except the EXTRA page.
        if (!shootOut() || "EXTRA".equals(mode)) sectionBand(mode);
        if (data.externalArchive != null) { externalBody(); return; }
        if ("EXTRA".equals(mode)) extra();
        else if (shootOut()) { main(); foulRows(); highestBreak();
            if (selection.additionalPages()) observedCount("BALLS IN A ROW", 5); }
        else if ("SUCCESS".equals(mode)) main();
        else if ("BREAK PROFILE".equals(mode)) breaks();
        else if ("POINTS".equals(mode)) points();
        else if ("BALLS".equals(mode)) balls();
        else if ("PLAYER TIMING".equals(mode)) timing();
        else frames();
        // Uses the pager's current height; before the first layout this is 0 and fitting is
        // skipped, so onSizeChanged and the pager's onMeasure fit the rows later.
        fitCompactRows(scroll.getHeight());
    }

    /**
     * Centred note of up to five lines, added at the end of the body.
     */
    private void externalNote(String value) {
        TextView note = contentText(getContext(), value, 11, 0xffaebbb2, false);
        note.setGravity(Gravity.CENTER);
        note.setPadding(bodyDp(8), bodyDp(6), bodyDp(8), bodyDp(6));
        note.setMaxLines(5);
        body.addView(note, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Page 0 shows match-level break statistics and resets the frame drill-down. Any other page
     * shows either one chosen frame with an ALL FRAMES row above it, or the list of frame results.
     */
    private void externalBody() {
        ExternalMatchArchive archive = data.externalArchive;
        if (tab == 0) {
            externalFrame = -1;
            externalBreaks(archive.statistics);
            return;
        }
        // An index outside the archive's frame list falls through to the list view.
        if (externalFrame >= 0 && externalFrame < archive.frames.size()) {
            ExternalMatchArchive.FrameResult frame = archive.frames.get(externalFrame);
            common("ALL FRAMES", "‹");
            // The ALL FRAMES row just added is the last child; tapping it returns to the list with
            // the reverse motion and scrolls to the top.
            body.getChildAt(body.getChildCount() - 1).setOnClickListener(v -> {
                MatchArchiveView.feedback(v);
                externalFrame = -1;
                NavigationMotion.change(scroll, () -> { renderBody(); scroll.scrollTo(0, 0); }, true);
            });
            sectionBand("FRAME " + frame.number + " · " + frame.score0 + " – " + frame.score1);
            externalBreaks(frame.statistics);
            return;
        }
        for (int index = 0; index < archive.frames.size(); index++) {
            ExternalMatchArchive.FrameResult frame = archive.frames.get(index);
            values("FRAME " + frame.number, String.valueOf(frame.score0),
                    String.valueOf(frame.score1));
            // Every frame row is built with values and then taken back as the last child; only
            // frames with known break data get a press surface and a click that opens them.
            View row = body.getChildAt(body.getChildCount() - 1);
            boolean detail = externalBreaksKnown(frame.statistics);
            row.setContentDescription("Frame " + frame.number + ", " + frame.score0
                    + " to " + frame.score1
                    + (detail ? ". Open recorded breaks." : ". Result only."));
            if (!detail) continue;
            row.setForeground(ProfilePressFeedback.surface(getContext()));
            // Copies the loop index into a local, since the click lambda can only capture
            // effectively final variables.
            int frameIndex = index;
            row.setOnClickListener(v -> {
                MatchArchiveView.feedback(v);
                externalFrame = frameIndex;
                NavigationMotion.change(scroll, () -> { renderBody(); scroll.scrollTo(0, 0); }, false);
            });
        }
        if (!archive.frameResultsComplete) externalNote(
                "Only recorded frame results are shown.");
    }

    /**
     * A frame counts as having break detail when either side has a non-negative highest break or a
     * break list at threshold 0 that is not the dash placeholder.
     */
    private boolean externalBreaksKnown(ExternalMatchArchive.Statistics value) {
        for (int side = 0; side < 2; side++) {
            if (value.number("highestBreak", side) >= 0) return true;
            ExternalMatchArchive.Breaks breaks = value.breaks(side);
            if (breaks != null && !"—".equals(breaks.list(0))) return true;
        }
        return false;
    }

    /**
     * Dialog text for the imported source; the owner note is added after a blank line only when it
     * is non-empty.
     */
    private String externalSourceDetails() {
        ExternalMatchArchive source = data.externalArchive;
        String ownership = source.ownerRecordNote();
        return "IMPORTED DATA · " + source.date + " · #" + source.sourceMatchId
                + "\n\nMatch results, frame results and recorded breaks only. "
                + "Other measurements are excluded from statistics. "
                + "Unknown break counts are shown as —."
                + (ownership.isEmpty() ? "" : "\n\n" + ownership);
    }

    /**
     * Excluded observations get a fixed phrase; other reasons are lower-cased with underscores
     * turned into spaces, so "NOT_RECORDED" would read "not recorded".
     */
    private String externalReason(ExternalMatchArchive.Observation value) {
        return "EXCLUDED".equals(value.status) ? "Excluded by import policy"
                : value.reason.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Negative numbers mean unknown and show as a dash.
     */
    private String externalNumber(ExternalMatchArchive.Statistics value,
            String path, int side) {
        long number = value.number(path, side);
        return number < 0 ? "—" : String.valueOf(number);
    }

    /**
     * Adds a value row, then makes it tappable to explain both players' observations. The owner
     * note is added only at match level (externalFrame −1) and only when non-empty.
     */
    private void externalValues(ExternalMatchArchive.Statistics value, String path,
            String label) {
        values(label, externalNumber(value, path, 0), externalNumber(value, path, 1));
        body.getChildAt(body.getChildCount() - 1).setOnClickListener(v ->
                explain(label, "IMPORTED DATA\n" + state.players[0] + ": "
                        + externalObservation(value.get(path, 0))
                        + "\n" + state.players[1] + ": "
                        + externalObservation(value.get(path, 1))
                        + (externalFrame >= 0 || data.externalArchive.ownerRecordNote()
                                .isEmpty() ? "" : "\n\n"
                                + data.externalArchive.ownerRecordNote())));
    }

    /**
     * Known observations show their number, or a generic phrase when the number is negative;
     * unknown ones show the reason from externalReason.
     */
    private String externalObservation(ExternalMatchArchive.Observation value) {
        return value.known() ? value.number() >= 0
                ? String.valueOf(value.number()) : "Recorded source observation"
                : externalReason(value);
    }

    /**
     * The highest break is always shown; shoot-outs stop there. For the 30, 50 and 100 thresholds,
     * a count appears only where the side's breaks cover that threshold. Recorded lists still
     * appear when not covered, marked as partial. Disclosure keys include externalFrame, so match
     * level ("external-breaks--1-50") and frame 2 ("external-breaks-2-50") keep separate open
     * states.
     */
    private void externalBreaks(ExternalMatchArchive.Statistics value) {
        externalValues(value, "highestBreak", "HIGHEST BREAK");
        if (state.mode == MatchEngine.Mode.SHOOT_OUT) return;
        int[] thresholds = {30, 50, 100};
        for (int threshold : thresholds) {
            String[] counts = {"—", "—"};
            String[] lists = {"—", "—"};
            for (int side = 0; side < 2; side++) {
                ExternalMatchArchive.Breaks breaks = value.breaks(side);
                if (breaks == null) continue;
                if (breaks.covers(threshold)) counts[side] = String.valueOf(breaks.count(threshold));
                String display = breaks.list(threshold);
                if (!"—".equals(display)) lists[side] = (breaks.covers(threshold)
                        ? "" : "Recorded entries (partial): ") + display;
            }
            String name = "BREAKS " + threshold + "+";
            String key = "external-breaks-" + externalFrame + "-" + threshold;
            values(name, counts[0], counts[1]);
            FrameLayout row = expandControls(name, key, hasBreakDetails(lists[0]),
                    hasBreakDetails(lists[1]));
            if (row != null) bindDisclosure(row, breakList(lists, threshold), name, key);
        }
    }

    /** On compact pages, resizes the statistics rows so that they share the available height. */
    private void fitCompactRows(int available) {
        // Runs only on compact pages with a known height. Rows tagged statistics-row: share the
        // height, and every other child counts as fixed overhead: its height, where zero is used
        // for negative wrap or match values, plus its margins.
        if (!compactSuccess() || available <= 0) return;
        int contentRows = 0;
        int overhead = 0;
        for (int index = 0; index < body.getChildCount(); index++) {
            View child = body.getChildAt(index);
            LayoutParams layout = (LayoutParams) child.getLayoutParams();
            if (String.valueOf(child.getTag()).startsWith("statistics-row:")) contentRows++;
            else overhead += Math.max(0, layout.height) + layout.topMargin + layout.bottomMargin;
        }
        if (contentRows <= 0) return;
        int divider = MatchArchiveView.dp(getContext(), 1);
        // Denser pages get a lower ceiling: 9 or more rows cap at bodyDp(24), 7 or 8 at
        // bodyDp(28), fewer at bodyDp(42); for example, 8 rows cap at bodyDp(28).
        int maximumRow = bodyDp(contentRows >= 9 ? 24 : contentRows >= 7 ? 28 : 42);
        int rowHeight = MatchStatisticsLayout.compactRowHeight(available, overhead,
                contentRows, divider, maximumRow);
        for (int index = 0; index < body.getChildCount(); index++) {
            View child = body.getChildAt(index);
            if (!String.valueOf(child.getTag()).startsWith("statistics-row:")) continue;
            LayoutParams layout = (LayoutParams) child.getLayoutParams();
            if (layout.height != rowHeight) {
                layout.height = rowHeight;
                child.setLayoutParams(layout);
            }
            // Expandable rows are FrameLayouts that wrap the original value row as child 0, so the
            // inner row gets the same height or its cells would keep their old size.
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0) {
                View comparison = ((FrameLayout) child).getChildAt(0);
                ViewGroup.LayoutParams inner = comparison.getLayoutParams();
                if (inner.height != rowHeight) {
                    inner.height = rowHeight;
                    comparison.setLayoutParams(inner);
                }
            }
            // Stacked cells inside a plain row are rescaled by fitStack, which ignores children
            // that are not tagged stacks.
            if (child instanceof LinearLayout) {
                LinearLayout statRow = (LinearLayout) child;
                for (int cell = 0; cell < statRow.getChildCount(); cell++)
                    if (statRow.getChildAt(cell) instanceof LinearLayout)
                        fitStack((LinearLayout) statRow.getChildAt(cell), rowHeight);
            }
        }
    }

    /**
     * Scales the lines of a two-line stack to the row height. scale = rowHeight / bodyDp(42), at
     * most 1; for a row of bodyDp(28) it is about 0.67, giving lines of about 16 and 11 scaled dp
     * instead of 24 and 16, never below 1 px. The largest text size starts from 18 sp (14 for
     * captions) on the first line and 11 sp below, times the scale, and then goes through
     * compactMaximumTextSize with setup(8) as the smallest size.
     */
    private void fitStack(LinearLayout stack, int rowHeight) {
        if (!"statistics-stack".equals(stack.getTag())
                && !"statistics-caption-stack".equals(stack.getTag())) return;
        float scale = Math.min(1f, rowHeight / (float) bodyDp(42));
        boolean caption = "statistics-caption-stack".equals(stack.getTag());
        for (int index = 0; index < stack.getChildCount(); index++) {
            View child = stack.getChildAt(index);
            LayoutParams lines = (LayoutParams) child.getLayoutParams();
            int lineHeight = Math.max(1, Math.round(bodyDp(index == 0 ? 24 : 16) * scale));
            if (lines.height != lineHeight) {
                lines.height = lineHeight;
                child.setLayoutParams(lines);
            }
            if (!(child instanceof TextView)) continue;
            int nominal = index == 0 ? (caption ? 14 : 18) : 11;
            int maximum = metrics.setup(nominal);
            maximum = MatchStatisticsLayout.compactMaximumTextSize(metrics.setup(8),
                    Math.round(maximum * scale));
            ((TextView) child).setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(8),
                    maximum, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /**
     * A side shows a number only when the scoring history is known and the pair is valid;
     * otherwise it shows a dash.
     */
    private String known(int[] values, int side) {
        return MatchStatistics.scoringKnown(state) && MatchStatistics.pair(values)
                ? String.valueOf(values[side]) : "—";
    }

    /**
     * Like known, but checks only that the pair is valid, without the scoring-history condition.
     */
    private String available(int[] values, int side) {
        return MatchStatistics.pair(values) ? String.valueOf(values[side]) : "—";
    }

    /**
     * Builds the basic three-cell row: left value, centre label, right value, tagged
     * statistics-row: plus the label so fitCompactRows can find it. On compact pages cells fill
     * the row height with one line and the row starts at bodyDp(48); elsewhere cells have a
     * bodyDp(42) minimum, up to two lines and wrap. Many helpers then take this row back as the
     * body's last child.
     */
    private void values(String label, String left, String right) {
        Context context = getContext();
        LinearLayout valueRow = comparisonRow(context);
        valueRow.setBackgroundColor(STAT_PANEL);
        valueRow.setTag("statistics-row:" + label);
        TextView leftText = contentText(context, left, 18, 0xffefe7d1, false);
        TextView centerLabel = contentText(context, label, 14, 0xffaebbb2, false);
        TextView rightText = contentText(context, right, 18, 0xffefe7d1, false);
        for (TextView text : new TextView[] {leftText, centerLabel, rightText}) {
            text.setGravity(Gravity.CENTER);
            text.setMinHeight(compactSuccess() ? 0 : bodyDp(42));
            text.setPadding(MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 2),
                    MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 2));
            text.setMaxLines(compactSuccess() ? 1 : 2);
            text.setHorizontallyScrolling(false);
            text.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(10),
                    metrics.setup(text == centerLabel ? 14 : 18), 1,
                    android.util.TypedValue.COMPLEX_UNIT_SP);
            text.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
            text.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
            // The zero width is a placeholder; comparisonRow's onMeasure assigns the real widths.
            valueRow.addView(text, new LinearLayout.LayoutParams(0, compactSuccess() ? -1 : -2));
        }
        LayoutParams rowLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                compactSuccess() ? bodyDp(48) : -2);
        rowLayout.bottomMargin = MatchArchiveView.dp(context, 1);
        body.addView(valueRow, rowLayout);
    }

    /**
     * With exactly three children the centre takes 40% of the inner width and the sides split the
     * rest, with weights cleared; for example, 1,000 px gives 300, 400 and 300. Rows with any
     * other number of children keep their own parameters.
     */
    private LinearLayout comparisonRow(Context context) {
        LinearLayout row = new LinearLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                if (getChildCount() == 3) {
                    int available = android.view.View.MeasureSpec.getSize(widthSpec)
                            - getPaddingLeft() - getPaddingRight();
                    int centralWidth = Math.round(available * 0.4f);
                    int sideWidth = (available - centralWidth) / 2;
                    for (int index = 0; index < 3; index++) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                getChildAt(index).getLayoutParams();
                        params.width = index == 1 ? centralWidth : sideWidth;
                        params.weight = 0f;
                    }
                }
                super.onMeasure(widthSpec, heightSpec);
            }

            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (getChildCount() != 3) return;
                // Side values line up with the score strip, which spans the whole statistics view.
                int available = MatchStatisticsView.this.getWidth()
                        - MatchStatisticsView.this.getPaddingLeft()
                        - MatchStatisticsView.this.getPaddingRight();
                // The inset is a quarter of what the score strip leaves beside its centre, which
                // puts each side value in the middle of one side area. For example, 1,000 px with
                // a 400 px centre gives 150, so the left value's centre moves to 150 px and the
                // right one's to 850 px from the inner left edge. Only translation changes, so the
                // measured widths stay the same.
                float inset = (available - MatchPresentation.scoreCentreWidth(context,
                        available, metrics.setupScale)) / 4f;
                for (int index : new int[] {0, 2}) {
                    android.view.View child = getChildAt(index);
                    float leftOffset = getPaddingLeft() + (index == 0 ? inset : available - inset)
                            - (child.getLeft() + child.getWidth() / 2f);
                    child.setTranslationX(leftOffset);
                }
            }
        };
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    /**
     * Count row that shows each side only when scoring is known and the pair is valid.
     */
    private void counts(String label, int[] values) {
        values(label, known(values, 0), known(values, 1));
    }

    /** Compact success row: value first, and the supporting attempt figures on a line below it. */
    private void success(String label, String left, String right) {
        // Splits each "percentage  ·  successes / attempts" text at the two-space dot separator;
        // +5 skips the separator. For example, "62%  ·  31 / 50" becomes "62%" and "(31/50)". Text
        // without the separator stays whole, with an empty second line.
        String[] percentages = new String[2], attempts = new String[2];
        String[] raw = {left, right};
        for (int side = 0; side < 2; side++) {
            int separator = raw[side].indexOf("  ·  ");
            percentages[side] = separator < 0 ? raw[side] : raw[side].substring(0, separator);
            attempts[side] = separator < 0 ? "" : "(" + raw[side].substring(separator + 5)
                    .replace(" / ", "/") + ")";
        }
        stackedValues(label, percentages, attempts, raw);
    }

    /**
     * Starts from a plain row with empty sides and replaces the cells at indexes 0 and 2; the
     * centre label at index 1 stays. Each stack has a main line and, only when the secondary text
     * is non-empty, a smaller line below it. The full description text is what accessibility
     * reads. The statistics-stack tag is what lets fitStack rescale it later.
     */
    private void stackedValues(String label, String[] primary, String[] secondary,
            String[] description) {
        values(label, "", "");
        LinearLayout valueRow = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
        for (int side = 0; side < 2; side++) {
            LinearLayout stack = MatchArchiveView.column(getContext());
            stack.setTag("statistics-stack");
            stack.setGravity(Gravity.CENTER);
            stack.setPadding(MatchArchiveView.dp(getContext(), 6), 0, MatchArchiveView.dp(getContext(), 6), 0);
            TextView percentage = contentText(getContext(), primary[side], 18, 0xffefe7d1, false);
            percentage.setGravity(Gravity.CENTER);
            percentage.setSingleLine(true);
            percentage.setHorizontallyScrolling(false);
            percentage.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(12),
                    metrics.setup(18), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            stack.addView(percentage, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(24)));
            if (!secondary[side].isEmpty()) {
                TextView attempts = contentText(getContext(), secondary[side], 11, 0xffaebbb2, false);
                attempts.setGravity(Gravity.CENTER);
                attempts.setSingleLine(true);
                attempts.setHorizontallyScrolling(false);
                attempts.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(9),
                        metrics.setup(11), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
                stack.addView(attempts, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(16)));
            }
            stack.setContentDescription(description[side]);
            int index = side * 2;
            valueRow.removeViewAt(index);
            valueRow.addView(stack, index, new LinearLayout.LayoutParams(0,
                    compactSuccess() ? -1 : bodyDp(42)));
        }
    }

    /**
     * Value row that becomes a disclosure with a ball palette, but only when at least one side has
     * a positive ball count.
     */
    private void expandable(String label, String left, String right,
                            int[][] values, String key) {
        values(label, left, right);
        FrameLayout row = expandControls(label, key, hasBalls(values, 0), hasBalls(values, 1));
        if (row != null) bindDisclosure(row, palette(values, true, true, key), label, key);
    }

    /**
     * Returns false for null or short arrays, and true as soon as any count on that side is
     * positive.
     */
    private static boolean hasBalls(int[][] values, int side) {
        if (values == null || values.length <= side || values[side] == null) return false;
        for (int count : values[side]) if (count > 0) return true;
        return false;
    }

    /**
     * Returns null, leaving the plain row, when neither side has details. Otherwise it takes out
     * the last row and puts it back at the same index inside a FrameLayout, with the original
     * layout parameters. The tag becomes statistics-row: plus the key so compact fitting still
     * counts it. A chevron is added on each side, rotated −90 when the key is open and 90 when
     * closed, and hidden from accessibility because the row's description carries the state.
     */
    private FrameLayout expandControls(String label, String key, boolean left, boolean right) {
        if (!left && !right) return null;
        Context context = getContext();
        int index = body.getChildCount() - 1;
        LinearLayout existing = (LinearLayout) body.getChildAt(index);
        LayoutParams existingLayout = (LayoutParams) existing.getLayoutParams();
        body.removeViewAt(index);
        FrameLayout row = new FrameLayout(context);
        row.setTag("statistics-row:" + key);
        row.setBackgroundColor(STAT_PANEL);
        row.addView(existing, new FrameLayout.LayoutParams(-1, -2));
        boolean open = expanded.contains(key);
        for (int side = 0; side < 2; side++) {
            ImageView chevron = new ImageView(context);
            chevron.setImageDrawable(new ControlIcon("next", 0xffaebbb2));
            chevron.setRotation(open ? -90 : 90);
            chevron.setTag("statistics-expand:" + key + ":" + side);
            chevron.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams chevronLayout = new FrameLayout.LayoutParams(bodyDp(13), bodyDp(13),
                    (side == 0 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
            chevronLayout.leftMargin = chevronLayout.rightMargin = bodyDp(8);
            row.addView(chevron, chevronLayout);
        }
        row.setFocusable(true);
        row.setContentDescription(label + ". " + (open ? "Expanded. Collapse details."
                : "Collapsed. Expand details."));
        // setStateDescription exists only from API level 30, so older devices rely on the content
        // description text alone.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            row.setStateDescription(open ? "Expanded" : "Collapsed");
        }
        row.setForeground(ProfilePressFeedback.disclosure(context));
        body.addView(row, index, existingLayout);
        return row;
    }

    /**
     * Adds the details, with a 1 dp divider under them, as the next body child after the row. It
     * opens or closes them from the expanded set. Each tap updates the set, turns every chevron
     * (children 1 and up, child 0 being the wrapped row), rewrites the spoken state and animates
     * the panel.
     */
    private void bindDisclosure(FrameLayout row, android.view.View details, String label,
            String key) {
        Context context = getContext();
        LinearLayout disclosure = MatchArchiveView.column(context);
        disclosure.setTag("statistics-details:" + key);
        disclosure.setBackgroundColor(0xff0b1110);
        disclosure.addView(details, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        android.view.View boundary = new android.view.View(context);
        boundary.setBackgroundColor(0xff38423e);
        LayoutParams boundaryLayout = new LayoutParams(LayoutParams.MATCH_PARENT, MatchArchiveView.dp(context, 1));
        boundaryLayout.bottomMargin = bodyDp(4);
        disclosure.addView(boundary, boundaryLayout);
        body.addView(disclosure, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        StatisticsDisclosure control =
                new StatisticsDisclosure(disclosure, expanded.contains(key));
        row.setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            boolean next = !control.isOpen();
            if (next) expanded.add(key); else expanded.remove(key);
            for (int index = 1; index < row.getChildCount(); index++) {
                row.getChildAt(index).setRotation(next ? -90 : 90);
            }
            row.setContentDescription(label + ". " + (next ? "Expanded. Collapse details."
                    : "Collapsed. Expand details."));
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                row.setStateDescription(next ? "Expanded" : "Collapsed");
            }
            control.setOpen(next, true);
        });
    }

    /**
     * Metric ids come from MatchStatisticsLayout: 0 pot, 1 safety, 4 break-off and 5 total success
     * come from the capture. Any other id starts as a dash, which selectedSuccess can replace with
     * observed values.
     */
    private void main() {
        for (int metric : MatchStatisticsLayout.successMetrics(selection.additionalPages(),
                shootOut())) {
            String left, right;
            if (metric == 0) {
                left = percentage(data.potSuccesses, data.potAttempts, 0);
                right = percentage(data.potSuccesses, data.potAttempts, 1);
            } else if (metric == 1) {
                left = percentage(data.safetySuccesses, data.safetyAttempts, 0);
                right = percentage(data.safetySuccesses, data.safetyAttempts, 1);
            } else if (metric == 4) {
                left = percentage(data.breakOffSuccesses, data.breakOffAttempts, 0);
                right = percentage(data.breakOffSuccesses, data.breakOffAttempts, 1);
            } else if (metric == 5) {
                left = MatchStatistics.totalSuccessPercentage(data, 0);
                right = MatchStatistics.totalSuccessPercentage(data, 1);
            } else {
                left = "—";
                right = "—";
            }
            selectedSuccess(MatchStatisticsLayout.successTitle(metric), metric, left, right);
        }
    }

    /**
     * For each side, observed values are used whenever the selection says so; their percentage and
     * detail also make up the spoken text. Otherwise the computed text is split at the separator
     * in the same way as success().
     */
    private void selectedSuccess(String label, int metric, String left, String right) {
        String[] percentages = new String[2], attempts = new String[2], raw = {left, right};
        for (int side = 0; side < 2; side++) {
            if (selection.useObserved(metric, side)) {
                percentages[side] = selection.percentage(metric, side);
                attempts[side] = selection.rateDetail(metric, side);
                raw[side] = percentages[side] + " " + attempts[side];
            } else {
                int separator = raw[side].indexOf("  ·  ");
                percentages[side] = separator < 0 ? raw[side] : raw[side].substring(0, separator);
                attempts[side] = separator < 0 ? "" : "(" + raw[side].substring(separator + 5)
                        .replace(" / ", "/") + ")";
            }
        }
        stackedValues(label, percentages, attempts, raw);
    }

    /**
     * Starts both sides as dashes, so only sides with observed values show numbers.
     */
    private void observedRate(String label, int metric) {
        selectedSuccess(label, metric, "—", "—");
    }

    /**
     * Count row whose second line carries each side's count detail from the selection.
     */
    private void observedCount(String label, int metric) {
        String[] counts = { selection.count(metric, 0), selection.count(metric, 1) };
        String[] details = { selection.countDetail(metric, 0), selection.countDetail(metric, 1) };
        String[] raw = { counts[0] + " " + details[0], counts[1] + " " + details[1] };
        stackedValues(label, counts, details, raw);
    }

    /**
     * Reads fixed selection rows: made snookers come from counts 3 and 4 (random shown in
     * brackets), escapes from rate row 7 as successes over attempts, and plants, flukes and kicks
     * from counts 0 to 2. The two meters come last.
     */
    private void extra() {
        observedPair("SNOOKERS MADE (RANDOM)",
                new String[] { selection.count(3, 0), selection.count(3, 1) },
                new String[] { selection.count(4, 0), selection.count(4, 1) });
        observedPair("SNOOKERS ESCAPED (ATTEMPTS)",
                new String[] { selection.rateSuccesses(7, 0), selection.rateSuccesses(7, 1) },
                new String[] { selection.rateAttempts(7, 0), selection.rateAttempts(7, 1) });
        observedCount("PLANTS", 0);
        observedCount("FLUKES", 1);
        observedCount("KICKS", 2);
        observedMeter("LUCKMETER", 0);
        observedMeter("PSYCHOMETER", 1);
    }

    /**
     * Replaces both side cells with MeterScale drawings; height follows the compact rule used by
     * stackedValues.
     */
    private void observedMeter(String label, int meter) {
        values(label, "", "");
        LinearLayout valueRow = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
        for (int side = 0; side < 2; side++) {
            int index = side * 2;
            MeterScale scale = new MeterScale(getContext(), selection.meter(meter, side));
            valueRow.removeViewAt(index);
            valueRow.addView(scale, index, new LinearLayout.LayoutParams(
                    0, compactSuccess() ? -1 : bodyDp(42)));
        }
    }

    /**
     * A dash detail becomes a single space, so stackedValues still adds the second line and both
     * sides keep the same two-line shape. A label containing " (" is split into a two-line centre
     * caption; for example, "SNOOKERS MADE (RANDOM)" becomes "SNOOKERS MADE" over "(RANDOM)",
     * replacing the plain label at index 1.
     */
    private void observedPair(String label, String[] values, String[] details) {
        String leftDetail = "—".equals(details[0]) ? " " : "(" + details[0] + ")";
        String rightDetail = "—".equals(details[1]) ? " " : "(" + details[1] + ")";
        String[] secondary = { leftDetail, rightDetail };
        String[] raw = { values[0] + " " + leftDetail, values[1] + " " + rightDetail };
        stackedValues(label, values, secondary, raw);
        int separator = label.indexOf(" (");
        if (separator < 0) return;
        LinearLayout valueRow = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
        LinearLayout caption = MatchArchiveView.column(getContext());
        caption.setTag("statistics-caption-stack");
        caption.setGravity(Gravity.CENTER);
        for (int index = 0; index < 2; index++) {
            TextView line = contentText(getContext(), index == 0 ? label.substring(0, separator)
                    : label.substring(separator + 1), index == 0 ? 14 : 11, 0xffaebbb2, false);
            line.setGravity(Gravity.CENTER);
            line.setSingleLine(true);
            line.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(9),
                    metrics.setup(index == 0 ? 14 : 11), 1,
                    android.util.TypedValue.COMPLEX_UNIT_SP);
            caption.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT,
                    bodyDp(index == 0 ? 24 : 16)));
        }
        valueRow.removeViewAt(1);
        valueRow.addView(caption, 1, new LinearLayout.LayoutParams(
                0, compactSuccess() ? -1 : bodyDp(42)));
    }

    /**
     * The frame-fouls row is the last child added, so its spoken description is set after building
     * it.
     */
    private void points() {
        values("TOTAL POINTS", longValue(data.totalPoints, 0), longValue(data.totalPoints, 1));
        counts("POINTS POTTED", state.pointsScored);
        values("POINTS WITHOUT REPLY", longValue(data.pointsWithoutReply, 0),
                longValue(data.pointsWithoutReply, 1));
        values("COMEBACK FROM", available(data.largestComeback, 0), available(data.largestComeback, 1));
        foulRows();
        values("FRAME FOULS", longValue(data.frameFouls, 0), longValue(data.frameFouls, 1));
        body.getChildAt(body.getChildCount() - 1).setContentDescription(
                "Fouls that first require snookers, or a final-black foul that loses the frame. Verified journal only.");
    }

    /**
     * Each side's cell shows its foul count with foulPointsReceived of the other side below it.
     * For example, foul counts {3, 1} and points received {4, 15} give "3 (15)" on the left and "1
     * (4)" on the right. Everything is a dash unless scoring is known and both pairs are valid.
     * The average-foul row is left out in shoot-out mode.
     */
    private void foulRows() {
        boolean known = MatchStatistics.scoringKnown(state)
                && MatchStatistics.pair(state.foulCount)
                && MatchStatistics.pair(state.foulPointsReceived);
        String[] compact = new String[2], details = new String[2], raw = new String[2];
        for (int side = 0; side < 2; side++) {
            compact[side] = known ? String.valueOf(state.foulCount[side]) : "—";
            details[side] = known ? "(" + state.foulPointsReceived[1 - side] + ")" : "";
            raw[side] = compact[side] + " fouls" + (details[side].isEmpty() ? ""
                    : ", " + details[side]);
        }
        if (state.mode != MatchEngine.Mode.SHOOT_OUT)
            values("AVERAGE FOUL", MatchStatistics.averageFoul(state, 0),
                    MatchStatistics.averageFoul(state, 1));
        stackedValues("FOULS (POINTS)", compact, details, raw);
    }

    /**
     * Balls in a row needs additional pages, free balls appear only in SNOOKER mode, and respotted
     * blacks only when the capture has any.
     */
    private void balls() {
        expandable("TOTAL BALLS", known(state.potCount, 0), known(state.potCount, 1),
                data.creditedBalls, "total-balls");
        if (selection.additionalPages()) observedCount("BALLS IN A ROW", 5);
        expandable("FRAME BALLS", frameBallTotal(0), frameBallTotal(1),
                data.frameBalls, "frame-balls");
        values("FRAME BALL ATTEMPTS", longValue(data.frameBallAttempts, 0), longValue(data.frameBallAttempts, 1));
        values("SINGLE REDS", available(data.singleReds, 0), available(data.singleReds, 1));
        if (state.mode == MatchEngine.Mode.SNOOKER) {
            values("FREE BALLS", longValue(data.freeBalls, 0), longValue(data.freeBalls, 1));
            body.getChildAt(body.getChildCount() - 1).setContentDescription(
                    "Confirmed potted free balls across the match. Unplayed awards are not recorded; incomplete history is unavailable.");
        }
        if (data.hasRespottedBlacks()) values("RESPOTTED BLACKS",
                longValue(data.respottedBlackWins, 0), longValue(data.respottedBlackWins, 1));
    }

    /**
     * Break page: the expandable highest break, visits, average break, most balls in a visit, then
     * the threshold counts.
     */
    private void breaks() {
        highestBreak();
        values("VISITS", available(data.visits, 0), available(data.visits, 1));
        values("AVERAGE BREAK", averageBreak(0), averageBreak(1));
        values("BALLS IN A VISIT", available(data.mostBallsInVisit, 0), available(data.mostBallsInVisit, 1));
        breakCounts();
    }

    /**
     * Highest-break row whose disclosure shows the balls making up that break, when either side
     * has any.
     */
    private void highestBreak() {
        expandable("HIGHEST BREAK", known(state.highestBreak, 0), known(state.highestBreak, 1),
                data.highestBreakBalls, "highest-break");
    }

    /**
     * The 30+ row shows dashes when break statistics are unavailable; 50+ and 100+ rely on known()
     * alone. A disclosure is added only when a side's break list holds real entries.
     */
    private void breakCounts() {
        int[] thresholdValues = {30, 50, 100};
        for (int threshold : thresholdValues) {
            int[] counts = threshold == 30 ? state.breaks30
                    : threshold == 50 ? state.breaks50 : state.breaks100;
            String label = "BREAKS " + threshold + "+";
            String leftValue = threshold == 30 && !state.breakStatisticsAvailable
                    ? "—" : known(counts, 0);
            String rightValue = threshold == 30 && !state.breakStatisticsAvailable
                    ? "—" : known(counts, 1);
            values(label, leftValue, rightValue);
            String key = "breaks-" + threshold;
            String[] entries = { data.breakList(0, threshold), data.breakList(1, threshold) };
            FrameLayout row = expandControls("BREAKS " + threshold + "+", key,
                    hasBreakDetails(entries[0]), hasBreakDetails(entries[1]));
            if (row == null) continue;
            bindDisclosure(row, breakList(entries, threshold),
                    "BREAKS " + threshold + "+", key);
        }
    }

    /**
     * Three children (left list, a bodyDp(146) spacer, right list) let comparisonRow apply its
     * 30/40/30 split and align the lists with the score strip.
     */
    private android.view.View breakList(String[] entries, int threshold) {
        Context context = getContext();
        LinearLayout details = comparisonRow(context);
        details.setBackgroundColor(STAT_PANEL);
        for (int side = 0; side < 2; side++) {
            TextView text = contentText(context, entries[side], 13, 0xffaebbb2, false);
            text.setGravity(Gravity.CENTER);
            text.setPadding(bodyDp(10), bodyDp(6), bodyDp(10), bodyDp(6));
            details.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (side == 0) details.addView(new android.view.View(context),
                    new LayoutParams(bodyDp(146), bodyDp(1)));
        }
        details.setTag("statistics-break-list:" + threshold);
        return details;
    }

    /**
     * Null, empty, the dash placeholder and the "History unavailable" text all count as having no
     * details.
     */
    private static boolean hasBreakDetails(String value) {
        return value != null && !value.isEmpty() && !"—".equals(value)
                && !"History unavailable".equals(value);
    }

    private void explain(String title, String message) {
        MatchArchiveView.feedback(this);
        new ClubDialog.Builder(getContext()).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).create().show();
    }

    /**
     * Section bands are tagged statistics-section:, not statistics-row:, so compact fitting counts
     * their bodyDp(28) height as fixed overhead.
     */
    private void sectionBand(String text) {
        Context context = getContext();
        TextView header = contentText(context, text, 12, 0xffaebbb2, true);
        header.setTag("statistics-section:" + text);
        header.setBackgroundColor(0xff070909);
        header.setLetterSpacing(0.03f);
        header.setGravity(Gravity.CENTER);
        header.setPadding(MatchArchiveView.dp(context, 14), 0, MatchArchiveView.dp(context, 14), 0);
        body.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(28)));
    }

    /**
     * A negative average means unavailable; otherwise one decimal in English format, so 23.456
     * shows as "23.5".
     */
    private String averageBreak(int player) {
        double average = MatchStatistics.averageBreak(state, player);
        return average < 0 ? "—" : String.format(Locale.ENGLISH, "%.1f", average);
    }

    /**
     * Sums every entry of the side's array; a missing array shows a dash.
     */
    private String frameBallTotal(int player) {
        if (data.frameBalls == null) return "—";
        long total = 0;
        for (int value : data.frameBalls[player]) total += value;
        return String.valueOf(total);
    }

    /**
     * Penalty count followed by the points the other side received, in brackets; dash unless
     * scoring is known and the received-points pair is valid.
     */
    private String penalties(int player) {
        return MatchStatistics.scoringKnown(state)
                && MatchStatistics.pair(state.penaltyPointsReceived)
                ? state.penaltyCount[player] + " (" + state.penaltyPointsReceived[1 - player] + ")" : "—";
    }

    private String percentage(int[] numerator, int[] denominator, int player) {
        return MatchStatistics.successPercentage(numerator, denominator, player);
    }

    /**
     * Long-valued counterpart of available: a number only when the pair is valid.
     */
    private String longValue(long[] values, int player) {
        return MatchStatistics.pair(values) ? String.valueOf(values[player]) : "—";
    }

    /**
     * Builds two CounterBallStrips side by side with a bodyDp(116) spacer between them. Entry 0 of
     * each side's array is skipped, and entries 1 to 7 fill slots 0 to 6. A side that is inactive
     * or has no array gets a null row, which its strip shows as a dash. The other side's row is
     * passed in for ordering.
     */
    private android.view.View palette(int[][] values, boolean leftActive,
            boolean rightActive, String key) {
        Context context = getContext();
        LinearLayout panel = MatchArchiveView.row(context);
        panel.setBaselineAligned(false);
        panel.setGravity(Gravity.TOP);
        panel.setBackgroundColor(STAT_PANEL);
        long[][] rows = new long[2][];
        for (int side = 0; side < 2; side++) {
            if ((side == 0 ? !leftActive : !rightActive) || values == null
                    || values.length <= side || values[side] == null) continue;
            rows[side] = new long[7];
            // Slots missing from the source stay -1 (unknown).
            java.util.Arrays.fill(rows[side], -1L);
            for (int slot = 0; slot < 7; slot++)
                if (values[side].length > slot + 1) rows[side][slot] = values[side][slot + 1];
        }
        for (int side = 0; side < 2; side++) {
            panel.addView(new CounterBallStrip(context, rows[side], rows[1 - side], side == 0),
                    new LayoutParams(0, -2, 1));
            if (side == 0) panel.addView(new android.view.View(context),
                    new LayoutParams(bodyDp(116), bodyDp(1)));
        }
        panel.setTag("statistics-ball-counts:" + key);
        return panel;
    }

    private void timing() {
        // Each side's shot count comes from the observed selection row 6 where the selection
        // allows it, and otherwise from the capture.
        values("TOTAL SHOTS", selection.useObservedCount(6, 0) ? selection.count(6, 0)
                        : longValue(data.observedShots, 0),
                selection.useObservedCount(6, 1) ? selection.count(6, 1)
                        : longValue(data.observedShots, 1));
        android.view.View shotCount = body.getChildAt(body.getChildCount() - 1);
        String shotDescription;
        // The explanation depends on where the counts came from: marker entries (or automatic once
        // ready), then a full shot projection, else the saved total of an older match. The same
        // text is spoken and shown on tap.
        if (selection.marker() || (selection.automatic() && selection.ready)) {
            shotDescription = "Entered marker shots only where available. Each registered shot "
                    + "counts once; success assessments are not added together. Official shot timing remains separate.";
        } else if (data.observedShotProjectionAvailable) {
            shotDescription = "Each entered shot counts once, including pots, fouls and player "
                    + "changes recorded as a missed pot or safety. A single shot may have several "
                    + "success assessments. Switching after a foul adds no extra shot. Undo and "
                    + "re-racks remove their shots. Average shot time uses only timed shots.";
        } else {
            shotDescription = "The saved shot count is shown. This older match does not have a "
                    + "complete history, so additional shots cannot be recovered. A shot may have "
                    + "several success assessments; their counts are not added together.";
        }
        shotCount.setContentDescription("Total shots. " + shotDescription);
        shotCount.setOnClickListener(view -> explain("TOTAL SHOTS", shotDescription));
        values("TIME AT TABLE", state.statisticsAvailable
                ? MatchStatistics.duration(state.tableTimeMillis[0]) : "—",
                state.statisticsAvailable
                ? MatchStatistics.duration(state.tableTimeMillis[1]) : "—");
        values("TIME WITHOUT POT", MatchStatistics.duration(data.drought[0]),
                MatchStatistics.duration(data.drought[1]));
        values("DISTANCE", MatchStatistics.distance(data.shots, 0),
                MatchStatistics.distance(data.shots, 1));
        // The time since the last pot is shown only while a non-shoot-out match is still running
        // and not canceled, and a frame is started, paused or complete.
        if (state.mode != MatchEngine.Mode.SHOOT_OUT && !state.matchComplete
                && !MatchPresentation.canceled(state)
                && (state.frameStarted || state.paused || state.frameComplete)) {
            values("LAST POT", MatchStatistics.duration(data.lastPot[0]),
                    MatchStatistics.duration(data.lastPot[1]));
        }
        matchTimingPanel();
    }

    /**
     * Six cells read symmetrically: left average shot, left table share, average frame, match
     * time, right table share, right average shot. The two middle cells get the darker band, and
     * the dividers beside them are taller (43 versus 33 scaled dp).
     */
    private void matchTimingPanel() {
        Context context = getContext();
        LinearLayout panel = MatchArchiveView.column(context);
        panel.setTag("statistics-match-timing");
        panel.setBackgroundColor(STAT_PANEL);
        TextView heading = contentText(context, "MATCH TIMING", 12, 0xffaebbb2, true);
        heading.setTag("statistics-match-timing-heading");
        heading.setGravity(Gravity.CENTER);
        heading.setBackgroundColor(0xff070909);
        panel.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(26)));

        LinearLayout cells = MatchArchiveView.row(context);
        cells.setBaselineAligned(false);
        cells.setBackgroundColor(STAT_PANEL);
        String[] labels = {"AVG. SHOT", "TABLE TIME", "AVG. FRAME",
                "MATCH TIME", "TABLE TIME", "AVG. SHOT"};
        String[] leftTableShare = {"—", "—"};
        if (state.statisticsAvailable && MatchStatistics.pair(state.tableTimeMillis)) {
            long cumulativeTableTime = state.tableTimeMillis[0] + state.tableTimeMillis[1];
            if (cumulativeTableTime > 0) {
                // The left share is rounded and the right is 100 minus it, so the two always add
                // up to 100%. For example, 1,800,000 ms and 600,000 ms give 75% and 25%. A zero
                // total keeps both dashes.
                long share = Math.round(state.tableTimeMillis[0] * 100D / cumulativeTableTime);
                leftTableShare = new String[] {share + "%", (100 - share) + "%"};
            }
        }
        String[] values = {MatchStatistics.ast(data.shots, 0), leftTableShare[0],
                MatchStatistics.duration(data.averageFrameMillis),
                MatchStatistics.duration(data.matchMillis), leftTableShare[1],
                MatchStatistics.ast(data.shots, 1)};
        for (int index = 0; index < 6; index++) {
            LinearLayout cell = MatchArchiveView.column(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTag("statistics-match-timing:" + index);
            if (index == 2 || index == 3) cell.setBackgroundColor(0xff070909);
            TextView caption = contentText(context, labels[index], 10, 0xffaebbb2, false);
            TextView value = contentText(context, values[index], 17, 0xffefe7d1, false);
            for (TextView text : new TextView[] {caption, value}) {
                text.setGravity(Gravity.CENTER);
                text.setSingleLine(true);
                text.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(8),
                        metrics.setup(text == caption ? 10 : 17), 1,
                        android.util.TypedValue.COMPLEX_UNIT_SP);
            }
            cell.addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(20)));
            cell.addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(27)));
            cells.addView(cell, new LinearLayout.LayoutParams(0, bodyDp(49), 1));
            if (index < 5) {
                android.view.View boundary = new android.view.View(context);
                boundary.setBackgroundColor(0xff38423e);
                LinearLayout.LayoutParams boundaryLayout = new LinearLayout.LayoutParams(
                        MatchArchiveView.dp(context, 1), bodyDp(index == 1 || index == 3 ? 43 : 33));
                boundaryLayout.gravity = Gravity.CENTER_VERTICAL;
                cells.addView(boundary, boundaryLayout);
            }
        }
        LayoutParams cellsLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        cellsLayout.topMargin = bodyDp(2);
        panel.addView(cells, cellsLayout);
        LayoutParams panelLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        panelLayout.bottomMargin = bodyDp(4);
        body.addView(panel, panelLayout);
    }

    /**
     * Adds the two-cell match-time strip with bodyDp(10) above it and a 1 dp gap below.
     */
    private void commonTimes() {
        android.view.View times = commonTimesView();
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(42));
        layout.topMargin = bodyDp(10);
        layout.bottomMargin = MatchArchiveView.dp(getContext(), 1);
        body.addView(times, layout);
    }

    private android.view.View commonTimesView() {
        Context context = getContext();
        LinearLayout panel = MatchArchiveView.row(context);
        panel.setBaselineAligned(false);
        panel.setTag("statistics-common-times");
        String[] labels = {"MATCH TIME", "AVG. FRAME TIME"};
        String[] values = {MatchStatistics.duration(data.matchMillis),
                MatchStatistics.duration(data.averageFrameMillis)};
        for (int index = 0; index < 2; index++) {
            LinearLayout cell = MatchArchiveView.row(context);
            cell.setGravity(Gravity.CENTER);
            cell.setBaselineAligned(false);
            cell.setBackgroundColor(0xff070909);
            // These cells carry the statistics-row: tag, so compact fitting would size them like
            // value rows.
            cell.setTag("statistics-row:" + labels[index]);
            TextView caption = contentText(context, labels[index], 12, 0xffaebbb2, false);
            TextView value = contentText(context, values[index], 18, 0xffefe7d1, false);
            for (TextView text : new TextView[] {caption, value}) {
                text.setGravity(Gravity.CENTER);
                text.setSingleLine(true);
                text.setHorizontallyScrolling(false);
                text.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(10),
                        metrics.setup(text == caption ? 12 : 18), 1,
                        android.util.TypedValue.COMPLEX_UNIT_SP);
            }
            cell.addView(caption, new LinearLayout.LayoutParams(bodyDp(138),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams times = new LinearLayout.LayoutParams(bodyDp(84),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            times.leftMargin = bodyDp(8);
            cell.addView(value, times);
            LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (index == 1) cellLayout.leftMargin = MatchArchiveView.dp(context, 1);
            panel.addView(cell, cellLayout);
        }
        return panel;
    }

    /**
     * Two-cell label and value row; the MATCH TIME row gets extra space above it.
     */
    private void common(String label, String value) {
        LinearLayout playerRow = MatchArchiveView.row(getContext());
        playerRow.setTag("statistics-row:" + label);
        playerRow.setBaselineAligned(false);
        playerRow.setGravity(Gravity.CENTER);
        playerRow.setBackgroundColor(STAT_PANEL);
        TextView labelView = contentText(getContext(), label, 14, 0xffaebbb2, false);
        TextView valueView = contentText(getContext(), value, 18, 0xffefe7d1, false);
        for (TextView text : new TextView[] {labelView, valueView}) {
            text.setGravity(Gravity.CENTER);
            text.setSingleLine(true);
            text.setHorizontallyScrolling(false);
            text.setAutoSizeTextTypeUniformWithConfiguration(metrics.setup(10),
                    metrics.setup(text == labelView ? 14 : 18), 1,
                    android.util.TypedValue.COMPLEX_UNIT_SP);
        }
        playerRow.addView(labelView, new LinearLayout.LayoutParams(bodyDp(170), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams valueLayout = new LinearLayout.LayoutParams(bodyDp(100), LinearLayout.LayoutParams.MATCH_PARENT);
        valueLayout.leftMargin = bodyDp(14);
        playerRow.addView(valueView, valueLayout);
        LayoutParams rowLayout = new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(42));
        rowLayout.bottomMargin = MatchArchiveView.dp(getContext(), 1);
        if ("MATCH TIME".equals(label)) rowLayout.topMargin = bodyDp(10);
        body.addView(playerRow, rowLayout);
    }

    /**
     * Without completed frames the page shows an empty state. Otherwise each frame row shows both
     * scores, with the winner's score bright and bold, and the frame number and duration in the
     * centre. A re-rack count row follows when it is positive.
     */
    private void frames() {
        Context context = getContext();
        if (state.completedFrames == null || state.completedFrames.length == 0) {
            LinearLayout empty = MatchArchiveView.empty(context, "No completed frames",
                    "Frame results appear here after the referee confirms the winner.");
            metrics.sizeSetupBody(empty);
            body.addView(empty);
            return;
        }
        for (MatchEngine.CompletedFrame frame : state.completedFrames) {
            LinearLayout row = comparisonRow(context);
            row.setBackgroundColor(STAT_PANEL);
            TextView leftScore = contentText(context, String.valueOf(frame.scores[0]), 20,
                    frame.winner == 0 ? 0xffefe7d1 : 0xffaebbb2, frame.winner == 0);
            TextView rightScore = contentText(context, String.valueOf(frame.scores[1]), 20,
                    frame.winner == 1 ? 0xffefe7d1 : 0xffaebbb2, frame.winner == 1);
            leftScore.setGravity(Gravity.CENTER); rightScore.setGravity(Gravity.CENTER);
            LinearLayout centre = MatchArchiveView.column(context);
            centre.setGravity(Gravity.CENTER);
            TextView frameNumber = contentText(context, "FRAME " + frame.number, 14, 0xffefe7d1, false);
            TextView duration = contentText(context, MatchStatistics.duration(frame.durationMillis), 11, 0xffaebbb2, false);
            frameNumber.setGravity(Gravity.CENTER); duration.setGravity(Gravity.CENTER);
            duration.setPadding(0, MatchArchiveView.dp(context, 3), 0, 0);
            centre.addView(frameNumber, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            centre.addView(duration, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            row.addView(leftScore, new LinearLayout.LayoutParams(0, bodyDp(50), 1));
            row.addView(centre, new LinearLayout.LayoutParams(bodyDp(146), bodyDp(50)));
            row.addView(rightScore, new LinearLayout.LayoutParams(0, bodyDp(50), 1));
            LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, bodyDp(50));
            layout.bottomMargin = MatchArchiveView.dp(context, 1);
            body.addView(row, layout);
        }
        if (state.rerackCount > 0) common("Re-racks", String.valueOf(state.rerackCount));
    }

    /**
     * Converts dp to pixels and then applies setupScale, rounding the result; for example, 84 px
     * at scale 0.9 gives 75.6, which rounds to 76.
     */
    private int bodyDp(int value) { return Math.round(MatchArchiveView.dp(getContext(), value) * metrics.setupScale); }

    private TextView contentText(Context context, String value, int sp, int colour, boolean bold) {
        ClubStyle.OpticalTitle text = new ClubStyle.OpticalTitle(context);
        // Removes the "≈ " and "~ " prefixes from the visible text, while the spoken description
        // swaps those symbols for "Approximately"; for example, "≈ 12:30" shows "12:30" and is
        // read as "Approximately 12:30".
        text.setText(value.replace("≈ ", "").replace("~ ", ""));
        if (value.contains("≈") || value.contains("~")) {
            text.setContentDescription(value.replace("≈", "Approximately")
                    .replace("~", "Approximately"));
        }
        text.setTextSize(metrics.setup(sp));
        text.setTextColor(colour);
        text.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        text.setFontFeatureSettings("tnum");
        text.setIncludeFontPadding(false);
        return text;
    }

    /**
     * Scroll view that also turns horizontal swipes into page changes and runs its own long-press
     * timer for sharing, while vertical drags scroll as usual.
     */
    private final class StatisticsPager extends ScrollView {
        private final int slop;
        private float downX, downY;
        private boolean swiping, vertical, multiple, longPressed;

        StatisticsPager(Context context) {
            super(context);
            slop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
            setTag("match-statistics-pager");
        }

        /**
         * The second measure pass is needed because fitCompactRows changes child layout parameters
         * after the first pass has already measured them.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            // Fit the compact rows to the measured height, then measure again with the new rows.
            if (compactSuccess()) {
                fitCompactRows(getMeasuredHeight());
                super.onMeasure(widthSpec, heightSpec);
            }
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Refits compact rows whenever the pager height changes, such as after the first
            // layout or a resize.
            fitCompactRows(height);
        }

        @Override protected void onDetachedFromWindow() {
            // Removes a pending hold so it cannot call sharePage after the view has left the
            // window.
            removeCallbacks(hold);
            super.onDetachedFromWindow();
        }

        /**
         * Fires after the long-press timeout unless the gesture has become a swipe, a vertical
         * drag or a multi-touch, or no share action is set. It sends a cancel to the children so
         * no press or click completes underneath, then marks the gesture so the rest of it is
         * swallowed.
         */
        private final Runnable hold = () -> {
            if (swiping || vertical || multiple || shareAction == null) return;
            longPressed = true;
            android.view.MotionEvent cancel = android.view.MotionEvent.obtain(
                    android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_CANCEL, downX, downY, 0);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            sharePage();
        };

        /**
         * On down, the start point is recorded, the flags are reset and the hold timer starts. A
         * second pointer, movement past the touch slop, up or cancel stops the timer. While a long
         * press is active every event is consumed until up or cancel.
         */
        @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) {
            int action = event.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY(); swiping = vertical = multiple = false;
                longPressed = false;
                removeCallbacks(hold);
                postDelayed(hold, android.view.ViewConfiguration.getLongPressTimeout());
            }
            if (action == android.view.MotionEvent.ACTION_POINTER_DOWN) {
                multiple = true;
                removeCallbacks(hold);
            }
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dx) > slop || Math.abs(dy) > slop
                    || action == android.view.MotionEvent.ACTION_UP
                    || action == android.view.MotionEvent.ACTION_CANCEL) removeCallbacks(hold);
            if (longPressed) {
                if (action == android.view.MotionEvent.ACTION_UP
                        || action == android.view.MotionEvent.ACTION_CANCEL) longPressed = false;
                return true;
            }
            // A drag is vertical once dy passes the slop and is larger than dx. A horizontal swipe
            // needs at least 40 dp of dx and more than 1.5 times dy; then the children get a
            // cancel and the parent is told not to intercept.
            if (action == android.view.MotionEvent.ACTION_MOVE && !swiping && !multiple) {
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) vertical = true;
                if (!vertical && Math.abs(dx) >= MatchArchiveView.dp(getContext(), 40) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    android.view.MotionEvent cancel = android.view.MotionEvent.obtain(event);
                    cancel.setAction(android.view.MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    swiping = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            // On release the swipe rule is checked again; for example, dx −120 px with dy 30 px,
            // where 40 dp is 80 px, passes (120 > 45) and moves to the next page, since a leftward
            // swipe means forward.
            if (action == android.view.MotionEvent.ACTION_UP && swiping) {
                if (!multiple && Math.abs(dx) >= MatchArchiveView.dp(getContext(), 40)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    changePage(dx < 0 ? 1 : -1);
                }
                swiping = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            if (action == android.view.MotionEvent.ACTION_CANCEL) {
                boolean handled = swiping;
                swiping = false;
                multiple = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // A cancel during a swipe is consumed here; otherwise it reaches the scroll view
                // so its own gesture state resets.
                return handled || super.dispatchTouchEvent(event);
            }
            return swiping || super.dispatchTouchEvent(event);
        }
    }

    /**
     * Draws a meter value as a number above a horizontal axis running from −7 to +7; a dash shows
     * no bar.
     */
    private final class MeterScale extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Integer value;
        private final String text;
        MeterScale(Context context, String text) {
            super(context);
            this.text = text;
            value = "—".equals(text) ? null : Integer.valueOf(text);
            ink.setTypeface(ClubStyle.regular(context));
            ink.setTextAlign(Paint.Align.CENTER);
            setContentDescription(value == null ? "No observed meter value"
                    : text + " on a scale from minus seven to plus seven");
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // The axis runs from 14% to 86% of the width at 73% of the height. Each unit is a
            // fourteenth of that span, and the value is clamped to ±7. For example, width 200
            // gives 28 to 172 with a centre at 100 and units of about 10.3, so −3 ends near 69.
            // The bar colour follows the sign.
            float width = getWidth(), height = getHeight();
            float left = width * 0.14f, right = width * 0.86f, centre = width / 2f,
                    axis = height * 0.73f;
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xffefe7d1);
            ink.setTextSize(Math.min(bodyDp(18), height * 0.42f));
            Paint.FontMetrics fontMetrics = ink.getFontMetrics();
            // Subtracting half of ascent + descent puts the text's vertical centre at 30% of the
            // height.
            canvas.drawText(text, centre, height * 0.30f
                            - (fontMetrics.ascent + fontMetrics.descent) / 2f, ink);
            ink.setStrokeWidth(Math.max(1, bodyDp(3)));
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setColor(0xff38423e);
            canvas.drawLine(left, axis, right, axis, ink);
            if (value != null) {
                float x = centre + Math.max(-7, Math.min(7, value)) * (right - left) / 14f;
                ink.setColor(value < 0 ? 0xffc7464a : value > 0 ? 0xff77bb91 : 0xffefe7d1);
                canvas.drawLine(centre, axis, x, axis, ink);
                canvas.drawCircle(x, axis, Math.max(2, bodyDp(3)), ink);
            }
            ink.setColor(0xffaebbb2);
            ink.setStrokeWidth(1);
            ink.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawLine(centre, axis - bodyDp(4), centre, axis + bodyDp(4), ink);
        }
    }

    /**
     * Row of up to seven square ball cells showing counts. Incomplete data (null, not 7 entries,
     * or any negative) shows one dash instead. Order comes from MatchStatistics.counterBallOrder,
     * which sees the other side's counts too. Each index is shifted by one to give the ball value,
     * and an empty order also shows a dash.
     */
    static final class CounterBallStrip extends ViewGroup {
        private final int gap, cell;
        private int cellWidth;
        CounterBallStrip(Context context, long[] counts) { this(context, counts, null, false); }
        CounterBallStrip(Context context, long[] counts, long[] opposite, boolean left) {
            super(context);
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            gap = MatchArchiveView.dp(context, metrics.setup(3));
            cell = MatchArchiveView.dp(context, metrics.setup(32));
            setPadding(gap, gap, gap, gap);
            // Unavailable history cannot be represented as several known zero counts.
            if (!completeCounts(counts)) { addView(opticalEmpty(context, metrics)); return; }
            int[] order = colourOrder(counts, opposite, left);
            for (int value : order) addView(new CounterBall(context, value + 1, counts[value]));
            if (order.length == 0) addView(opticalEmpty(context, metrics));
        }
        static int[] colourOrder(long[] counts, long[] opposite, boolean left) {
            return MatchStatistics.counterBallOrder(counts, opposite, left);
        }
        private static boolean completeCounts(long[] counts) {
            if (counts == null || counts.length != 7) return false;
            for (long count : counts) if (count < 0) return false;
            return true;
        }
        private static TextView opticalEmpty(Context context, LandscapeMetrics metrics) {
            TextView text = new ClubStyle.OpticalTitle(context);
            text.setText("—");
            text.setTextColor(0xffaebbb2);
            text.setTypeface(ClubStyle.regular(context));
            text.setTextSize(metrics.setup(16));
            text.setIncludeFontPadding(false);
            text.setGravity(Gravity.CENTER);
            return text;
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The natural width fits seven cells and six gaps. cellWidth shrinks to fit narrower
            // space but never beyond the natural cell size; for example, 300 px available with 6
            // px gaps gives (300 − 36) / 7 = 37. Every child is measured as a square of that size.
            int width = resolveSize(cell * 7 + gap * 6 + getPaddingLeft() + getPaddingRight(), widthSpec);
            int available = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            cellWidth = Math.min(cell, Math.max(1, (available - gap * 6) / 7));
            for (int index = 0; index < getChildCount(); index++)
                getChildAt(index).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, resolveSize(getPaddingTop() + getPaddingBottom() + cellWidth, heightSpec));
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres however many children exist; for example, three 37 px cells with 6 px gaps
            // fill 123 px, starting (available − 123) / 2 from the left padding.
            int available = getWidth() - getPaddingLeft() - getPaddingRight();
            int count = getChildCount(), left0 = getPaddingLeft()
                    + (available - cellWidth * count - (count - 1) * gap) / 2, y = getPaddingTop();
            for (int index = 0; index < count; index++) {
                getChildAt(index).layout(left0, y, left0 + cellWidth, y + cellWidth);
                left0 += cellWidth + gap;
            }
        }
    }

    static final class CounterBall extends View {
        final int value;
        final long count;
        final LandscapeMetrics metrics;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Rect ink = new android.graphics.Rect();
        final android.graphics.drawable.Drawable ball;
        /**
         * value is a ball number from 1 to 7 used as an index into the name list, where entry 0 is
         * an unused blank; the spoken text pairs the colour name with the count.
         */
        CounterBall(Context context, int value, long count) {
            super(context);
            this.value = value;
            this.count = count;
            metrics = LandscapeMetrics.from(context);
            ball = ClubStyle.ballIcon(context, value, true);
            paint.setTypeface(ClubStyle.bold(context));
            paint.setTextAlign(Paint.Align.LEFT);
            setContentDescription(new String[] {"", "Red", "Yellow", "Green", "Brown",
                    "Blue", "Pink", "Black"}[value] + ": " + count);
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // The ball is drawn inset by 2 scaled dp, and a darker disc at 85% of its radius forms
            // the band that holds the count.
            float x = getWidth() / 2f, y = getHeight() / 2f;
            float radius = Math.max(0, Math.min(x, y)
                    - MatchArchiveView.dp(getContext(), metrics.setup(2)));
            ball.setBounds(Math.round(x - radius), Math.round(y - radius),
                    Math.round(x + radius), Math.round(y + radius));
            ball.draw(canvas);
            paint.setColor(0xe0090a0b);
            float band = radius * 0.85f;
            canvas.drawCircle(x, y, band, paint);
            paint.setColor(0xffefe7d1);
            String text = String.valueOf(count);
            paint.setTextSize(android.util.TypedValue.applyDimension(
                    android.util.TypedValue.COMPLEX_UNIT_SP, metrics.setup(14),
                    getResources().getDisplayMetrics()));
            paint.getTextBounds(text, 0, text.length(), ink);
            // Shrink the count until it fits inside the darkened band of the ball.
            float scale = Math.min(1f, Math.min(
                    radius * 1.6f / Math.max(1, ink.width()),
                    radius * 1.1f / Math.max(1, ink.height())));
            paint.setTextSize(paint.getTextSize() * scale);
            paint.getTextBounds(text, 0, text.length(), ink);
            // Up to four more passes shrink the text, by at least 2% each, until half the diagonal
            // of its ink box fits within the band radius.
            for (int shrink = 0; shrink < 4; shrink++) {
                float corner = (float) Math.hypot(ink.width() / 2f, ink.height() / 2f);
                if (corner <= band) break;
                paint.setTextSize(paint.getTextSize()
                        * Math.min(0.98f, Math.max(1f, band - 0.5f) / corner));
                paint.getTextBounds(text, 0, text.length(), ink);
            }
            // Offsets by the ink box centre so the digits sit at the exact centre of the ball,
            // whatever the font's side bearings and baseline.
            canvas.drawText(text, x - ink.exactCenterX(), y - ink.exactCenterY(), paint);
        }
    }
}
