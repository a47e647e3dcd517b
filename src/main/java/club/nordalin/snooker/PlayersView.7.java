package club.nordalin.snooker;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class PlayersView extends LinearLayout {
    private final ArrayList<SyncStore.SessionInfo> savedMatchRows = new ArrayList<>();
    private final HashSet<String> renderedSavedMatchIds = new HashSet<>();
    private final LinkedHashMap<String, Integer> savedMatchLimits = new LinkedHashMap<>();
    private String savedMatchScope = "";
    private LinearLayout body;
    private LibraryBatchLoader savedMatchLoader;
    private boolean library = true;
    private String profileKey;
    private String first;
    private String second;
    private boolean comparing;
    private String savedMatchAnchor;
    private long periodFrom = Long.MIN_VALUE;
    private long periodTo = Long.MAX_VALUE;
    private ScrollView listScroll;
    private View savedMatchMore;
    private int renderedSavedMatchCount;
    private int savedMatchLimit;
    private PlayerStats.Book deferredBook;
    private boolean refreshDeferred;
    private int statisticsPage;
    private int shareBodyLimit = -1;
    private View statisticsIdentity;
    private final ConfirmedRemovals confirmedMatchRemovals = new ConfirmedRemovals();
    private MatchArchiveView.RemovalUndo matchRemovalNotice;
    private final HashSet<String> revealMatches = new HashSet<>();
    private final HashSet<String> expanded = new HashSet<>();
    private final MatchArchiveView.Callback matchActions;

    /**
     * Category selects the counter pair: 0 pot, 1 safety, 2 break-off, 3 total, any other value
     * blue. The placeholder value views from stat are replaced by centred percentage columns.
     */
    private void success(String label, PlayerStats.Totals a, PlayerStats.Totals b, int category) {
        LinearLayout row = stat(label, "", comparing ? "" : null);
        for (int side = 0; side < (comparing ? 2 : 1); side++) {
            PlayerStats.Totals t = side == 0 ? a : b;
            long attempts = category == 0 ? t.potAttempts
                    : category == 1 ? t.safetyAttempts
                    : category == 2 ? t.breakOffAttempts
                    : category == 3 ? t.totalAttempts : t.blueAttempts;
            long successes = category == 0 ? t.potSuccesses
                    : category == 1 ? t.safetySuccesses
                    : category == 2 ? t.breakOffSuccesses
                    : category == 3 ? t.totalSuccesses : t.bluePots;
            LinearLayout column = MatchArchiveView.column(getContext());
            column.setGravity(Gravity.CENTER);
            column.setPadding(0, unit(2), 0, unit(2));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, unit(25));
            TextView percentText = statText(percent(successes, attempts),
                    comparing ? 22 : 20, 0xFFEFE7D1, comparing);
            percentText.setMaxLines(1);
            column.addView(percentText, ll);
            column.setContentDescription(label + ": " + percent(successes, attempts)
                    + (attempts > 0 ? ", " + successes + " successful of " + attempts : ""));
            if (!comparing) column.setPadding(unit(20), unit(2), unit(20), unit(2));
            // Comparing rows hold values at positions 0 and 2. A single-player row holds its value
            // at position 1.
            int index = comparing ? side * 2 : 1;
            row.removeViewAt(index);
            row.addView(column, index, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (category == 3) {
            row.setContentDescription("Total success combines recorded pot and safety assessments, plus break-off assessments outside shoot-out. One shot can have several assessments.");
        }
    }

    /**
     * Null or an array with no positive count means there is nothing to expand.
     */
    private static boolean hasBalls(long[] balls) {
        if (balls != null) {
            for (long b : balls) {
                if (b > 0L) return true;
            }
        }
        return false;
    }

    /**
     * Rows that have ball counts get disclosure arrows and a palette panel. In comparison on the
     * first statistics page, the values are redrawn at size 26.
     */
    private void expandable(String label, String a, String b,
                            long[] firstBalls, long[] secondBalls, String keyName) {
        LinearLayout row = stat(label, a, b);
        if (comparing && statisticsPage == 0) {
            LinearLayout.LayoutParams rowParams =
                    (LinearLayout.LayoutParams) row.getLayoutParams();
            rowParams.height = unit(56);
            rowParams.bottomMargin = unit(4);
            row.setLayoutParams(rowParams);
            // Position 2 is replaced before position 0, so removing position 0 cannot shift the
            // second value.
            row.removeViewAt(2);
            row.addView(statText(b, 26, 0xFFEFE7D1, true),
                    new LinearLayout.LayoutParams(0, -1, 1));
            row.removeViewAt(0);
            row.addView(statText(a, 26, 0xFFEFE7D1, true),
                    0, new LinearLayout.LayoutParams(0, -1, 1));
        }
        FrameLayout rowFrame = expandControls(row, label, keyName,
                hasBalls(firstBalls), comparing && hasBalls(secondBalls));
        if (rowFrame != null) {
            LinearLayout palettes = MatchArchiveView.row(getContext());
            palettes.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            palettes.setBaselineAligned(false);
            palettes.setBackgroundColor(0xFF141918);
            if (comparing) {
                palettes.addView(ballPalette(firstBalls, secondBalls, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                // Spacer between the two players' palettes.
                View divider = new View(getContext());
                palettes.addView(divider,
                        new LinearLayout.LayoutParams(unit(184), unit(1)));
                palettes.addView(ballPalette(secondBalls, firstBalls, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
            } else {
                palettes.addView(ballPalette(firstBalls),
                        new LinearLayout.LayoutParams(-1, -2));
            }
            bindDisclosure(rowFrame, palettes, "player-statistics-balls:" + keyName,
                    label, keyName);
        }
    }

    /**
     * Returns null when neither side has ball counts. Otherwise the row is wrapped in a frame at
     * the same index with the same layout params, with the row as child 0 and the arrows as
     * children 1 and 2.
     */
    private FrameLayout expandControls(LinearLayout row, String label, String keyName,
                                       boolean firstActive, boolean secondActive) {
        if (!firstActive && !secondActive) return null;
        int index = body.indexOfChild(row);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
        body.removeViewAt(index);
        FrameLayout frame = new FrameLayout(getContext());
        frame.setTag("player-statistics-row:" + label);
        frame.addView(row, new FrameLayout.LayoutParams(-1, -1));
        boolean initiallyExpanded = expanded.contains(keyName);
        for (int side = 0; side < 2; side++) {
            ImageView arrow = new ImageView(getContext());
            arrow.setImageDrawable(new ControlIcon("next", 0xFFAEBBB2));
            // An arrow at -90° means expanded and 90° means collapsed; the click handler keeps the
            // same convention.
            arrow.setRotation(initiallyExpanded ? -90f : 90f);
            arrow.setTag("player-statistics-expand:" + keyName + ":" + side);
            arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                    unit(13), unit(13), (side == 0 ? Gravity.START : Gravity.END)
                    | Gravity.CENTER_VERTICAL);
            arrowParams.leftMargin = arrowParams.rightMargin = unit(8);
            frame.addView(arrow, arrowParams);
        }
        frame.setFocusable(true);
        frame.setContentDescription(label + ". "
                + (initiallyExpanded ? "Expanded. Collapse details" : "Collapsed. Expand details"));
        if (Build.VERSION.SDK_INT >= 30) {
            frame.setStateDescription(initiallyExpanded ? "Expanded" : "Collapsed");
        }
        frame.setForeground(ProfilePressFeedback.disclosure(getContext()));
        body.addView(frame, index, params);
        return frame;
    }

    /**
     * The open state is kept in expanded by keyName, so it survives a rebuild of the rows.
     */
    private void bindDisclosure(FrameLayout row, View details, String tag,
                                String label, String keyName) {
        Context context = getContext();
        LinearLayout panel = MatchArchiveView.column(context);
        panel.setTag(tag);
        panel.setBackgroundColor(0xFF0B1110);
        panel.addView(details, new LinearLayout.LayoutParams(-1, -2));
        View separator = new View(context);
        separator.setBackgroundColor(0xFF38423E);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(
                -1, MatchArchiveView.dp(context, 1));
        ruleParams.bottomMargin = unit(4);
        panel.addView(separator, ruleParams);
        body.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        StatisticsDisclosure disclosure = new StatisticsDisclosure(
                panel, expanded.contains(keyName));
        row.setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            boolean open = !disclosure.isOpen();
            if (open) expanded.add(keyName); else expanded.remove(keyName);
            // Index 0 is the wrapped row, so only the arrows are rotated.
            for (int i = 1; i < row.getChildCount(); i++) {
                row.getChildAt(i).setRotation(open ? -90f : 90f);
            }
            row.setContentDescription(label + ". "
                    + (open ? "Expanded. Collapse details" : "Collapsed. Expand details"));
            if (Build.VERSION.SDK_INT >= 30) {
                row.setStateDescription(open ? "Expanded" : "Collapsed");
            }
            disclosure.setOpen(open, true);
        });
    }

    private View ballPalette(long[] balls) {
        return ballPalette(balls, null, false);
    }

    private View ballPalette(long[] balls, long[] totalBalls, boolean primary) {
        MatchStatisticsView.CounterBallStrip strip =
                new MatchStatisticsView.CounterBallStrip(getContext(), balls, totalBalls, primary);
        strip.setTag("player-statistics-balls");
        return strip;
    }

    /**
     * A null b means a single profile. The note about partial imported history appears if either
     * side is partial.
     */
    private void breakDetails(int threshold, PlayerStats.Totals a, PlayerStats.Totals b) {
        LinearLayout row = stat("BREAKS " + threshold + "+", breakCount(a, threshold),
                b == null ? null : breakCount(b, threshold));
        boolean partial = a.recordedBreakCountsPartial()
                || (b != null && b.recordedBreakCountsPartial());
        row.setContentDescription("Breaks " + threshold + " or more. Recorded counts"
                + (partial ? "; imported history is partial" : ""));
    }

    private void foulValues(PlayerStats.Totals a, PlayerStats.Totals b) {
        LinearLayout row = stat("FOULS (POINTS)", "", b == null ? null : "");
        for (int side = 0; side < (b == null ? 1 : 2); side++) {
            PlayerStats.Totals t = side == 0 ? a : b;
            LinearLayout value = MatchArchiveView.column(getContext());
            value.setGravity(Gravity.CENTER);
            value.addView(statText(observed(t.foulKnownMatches, t.fouls), 20, 0xFFEFE7D1, false),
                    new LinearLayout.LayoutParams(-1, unit(24)));
            // Conceded points appear only when at least one match has known foul data.
            if (t.foulKnownMatches > 0L) {
                value.addView(statText("(" + t.foulPointsConceded + ")", 11, 0xFFAEBBB2, false),
                        new LinearLayout.LayoutParams(-1, unit(16)));
            }
            int index = comparing ? side * 2 : 1;
            row.removeViewAt(index);
            row.addView(value, index, new LinearLayout.LayoutParams(0, -1, comparing ? 1 : 2.5f));
        }
    }

    /**
     * Rebuilds the saved-match list for the current player or pair and period. Rows dropped by a
     * confirmed removal and repeated ids are skipped, so each id appears at most once.
     */
    private void savedMatches(List<SyncStore.SessionInfo> matches) {
        String scopeBeforeRefresh = savedMatchScopeKey();
        // True only when the player or pair and the period are unchanged since the last rebuild;
        // only then is the scroll anchor reused.
        boolean samePair = scopeBeforeRefresh.equals(savedMatchScope);
        savedMatchScope = scopeBeforeRefresh;

        HashSet<String> imported = new HashSet<>();
        for (SyncStore.SessionInfo info : matches) {
            if (confirmedMatchRemovals.hides(info.id) || !imported.add(info.id)) continue;
            savedMatchRows.add(info);
        }
        if (savedMatchRows.isEmpty()) {
            TextView empty = statText("No saved matches in this period", 15, 0xFFAEBBB2, false);
            body.addView(empty, new LinearLayout.LayoutParams(-1, unit(90)));
            return;
        }
        // Starts from the remembered limit for this scope, never below one batch of 8.
        savedMatchLimit = Math.max(8,
                savedMatchLimits.getOrDefault(scopeBeforeRefresh, 8));
        // Widens the limit so the row that was at the top of the screen is rendered again. For
        // example, an anchor at index 19 gives (19 / 8 + 1) * 8 = 24 rows.
        if (samePair && savedMatchAnchor != null) {
            for (int index = 0; index < savedMatchRows.size(); index++) {
                if (savedMatchAnchor.equals(savedMatchRows.get(index).id)) {
                    savedMatchLimit = Math.max(savedMatchLimit,
                            ((index / 8) + 1) * 8);
                    break;
                }
            }
        }
        rememberSavedMatchLimit();
        appendSavedMatchRows();
        // The loader adds more rows only on the saved-match page (statisticsPage 0, not the
        // library), while unrendered rows remain and no removal animation is running.
        savedMatchLoader = new LibraryBatchLoader(listScroll, body,
                () -> !library && statisticsPage == 0
                        && renderedSavedMatchCount < savedMatchRows.size()
                        && !LibraryRemovalMotion.running(body),
                this::appendSavedMatchBatch);
        savedMatchLoader.check();
    }

    /**
     * With the default period the single-profile key is "profile:" + profileKey +
     * ":-9223372036854775808:9223372036854775807".
     */
    private String savedMatchScopeKey() {
        return (comparing ? "pair:" + first + "|" + second : "profile:" + profileKey)
                + ":" + periodFrom + ":" + periodTo;
    }

    /**
     * Removing before putting moves the key to the end of the LinkedHashMap's insertion order.
     * Trimming then drops the least recently stored scopes, keeping at most 64.
     */
    private void rememberSavedMatchLimit() {
        savedMatchLimits.remove(savedMatchScope);
        savedMatchLimits.put(savedMatchScope, savedMatchLimit);
        while (savedMatchLimits.size() > 64) {
            savedMatchLimits.remove(savedMatchLimits.keySet().iterator().next());
        }
    }

    /**
     * The anchor must be read before the rows are cleared. It is the first saved-match row whose
     * bottom lies below the scroll position, which is the topmost row still at least partly
     * visible.
     */
    private void clearSavedMatchRows() {
        savedMatchAnchor = null;
        if (body != null && listScroll != null) {
            for (int index = 0; index < body.getChildCount(); index++) {
                View child = body.getChildAt(index);
                Object tag = child.getTag();
                if (child.getBottom() > listScroll.getScrollY()
                        && tag instanceof String) {
                    String value = (String) tag;
                    if (value.startsWith("player-saved-match:")) {
                        savedMatchAnchor = value.substring("player-saved-match:".length());
                        break;
                    }
                }
            }
        }
        if (savedMatchLoader != null) {
            savedMatchLoader.close();
            savedMatchLoader = null;
        }
        savedMatchRows.clear();
        renderedSavedMatchIds.clear();
        renderedSavedMatchCount = 0;
        savedMatchMore = null;
    }

    /**
     * Adds another 8 rows, capped at the row count. For example, with limit 8, 8 rendered and 20
     * rows, the limit becomes min(20, 8 + 8) = 16.
     */
    private void appendSavedMatchBatch() {
        if (LibraryRemovalMotion.running(body)) return;
        savedMatchLimit = Math.min(savedMatchRows.size(),
                Math.max(savedMatchLimit, renderedSavedMatchCount) + 8);
        rememberSavedMatchLimit();
        appendSavedMatchRows();
        if (savedMatchLoader != null) savedMatchLoader.check();
    }

    /**
     * The "SHOW MORE" action is removed first and re-added after the new rows, so it always stays
     * last in the list.
     */
    private void appendSavedMatchRows() {
        if (savedMatchMore != null) {
            body.removeView(savedMatchMore);
            savedMatchMore = null;
        }
        int target = Math.min(savedMatchLimit, savedMatchRows.size());
        // renderedSavedMatchCount counts list positions consumed, not views added. Hidden or
        // duplicate entries still advance it, so the loop ends.
        while (renderedSavedMatchCount < target) {
            SyncStore.SessionInfo info = savedMatchRows.get(renderedSavedMatchCount++);
            if (confirmedMatchRemovals.hides(info.id)
                    || !renderedSavedMatchIds.add(info.id)) continue;
            View row = MatchArchiveView.libraryEntry(getContext(), info, matchActions, false);
            row.setTag("player-saved-match:" + info.id);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, unit(80));
            ll.topMargin = unit(5);
            body.addView(row, ll);
            // A restored match plays its reveal animation once, on the first rebuild that renders
            // it.
            if (revealMatches.remove(info.id)) {
                row.post(() -> LibraryRemovalMotion.reveal(body, row,
                        this::finishMatchRemovalMotion));
            }
        }
        if (renderedSavedMatchCount < savedMatchRows.size()) {
            savedMatchMore = MatchArchiveView.action(getContext(), "SHOW MORE",
                    false, this::appendSavedMatchBatch);
            savedMatchMore.setTag("player-saved-match-load-more");
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, unit(48));
            body.addView(savedMatchMore, ll);
        }
    }

    /**
     * A deferred book is applied only after every removal animation has finished. Otherwise the
     * loader is rechecked, because its condition blocks loading while an animation runs.
     */
    private void finishMatchRemovalMotion() {
        if (!LibraryRemovalMotion.running(body) && refreshDeferred && deferredBook != null) {
            PlayerStats.Book book = deferredBook;
            deferredBook = null;
            refreshDeferred = false;
            updateBook(book);
        } else if (savedMatchLoader != null) {
            savedMatchLoader.check();
        }
    }

    /**
     * Drops any pending deferred refresh and hides the id from later rebuilds. Its row, if on
     * screen, is animated out.
     */
    public void matchRemoved(String id) {
        deferredBook = null;
        refreshDeferred = false;
        confirmedMatchRemovals.saved(id);
        View row = body == null ? null
                : body.findViewWithTag("player-saved-match:" + id);
        if (row != null) {
            LibraryRemovalMotion.remove(body, row, this::finishMatchRemovalMotion);
        }
    }

    public void matchRestored(String id) {
        deferredBook = null;
        refreshDeferred = false;
        confirmedMatchRemovals.restored(id);
        revealMatches.add(id);
    }

    /**
     * At most one undo notice is shown at a time. A notice whose expiry has already passed on the
     * elapsed-realtime clock is not added.
     */
    public void showMatchRemovalUndo(String title, String detail, long expiresAt,
                                     Runnable undo) {
        hideMatchRemovalUndo();
        if (expiresAt <= SystemClock.elapsedRealtime()) {
            return;
        }
        matchRemovalNotice = new MatchArchiveView.RemovalUndo(getContext(),
                title, detail, expiresAt, undo);
        LinearLayout.LayoutParams ll = MatchArchiveView.removalNoticeBounds(getContext());
        addView(matchRemovalNotice, ll);
    }

    public void hideMatchRemovalUndo() {
        if (matchRemovalNotice != null) {
            removeView(matchRemovalNotice);
            matchRemovalNotice = null;
        }
    }

    /**
     * Adds the notice only when it has no parent, so it is never attached twice.
     */
    private void reattachMatchRemovalUndo() {
        if (matchRemovalNotice != null && matchRemovalNotice.getParent() == null) {
            addView(matchRemovalNotice);
        }
    }

    private boolean externalStatisticsPresent() {
        PlayerStats.Book source = statisticsBook();
        PlayerStats.Profile a = source.find(comparing ? first : profileKey);
        PlayerStats.Profile b = comparing ? source.find(second) : null;
        return a != null && a.totals.externalMatches > 0L
                || b != null && b.totals.externalMatches > 0L;
    }

    /**
     * Draws the identity header, then the body clipped to contentHeight, with a gutter above and
     * below. Returns null in the library, before layout, or when the image would exceed 12,000 px
     * high; at 4 bytes per ARGB_8888 pixel, 1080 × 12,000 is about 52 MB.
     */
    public Bitmap captureShareImage() {
        if (library || statisticsIdentity == null || body == null) return null;
        int width = body.getWidth();
        int gutter = unit(10);
        // A positive shareBodyLimit crops the image at the bottom of child shareBodyLimit - 1.
        int contentHeight = shareBodyLimit > 0
                ? body.getChildAt(shareBodyLimit - 1).getBottom()
                : body.getHeight();
        int height = statisticsIdentity.getHeight() + contentHeight + gutter * 2;
        if (width <= 0 || height <= 0 || height > 12_000) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF0B1110);
        canvas.translate(0f, gutter);
        statisticsIdentity.draw(canvas);
        canvas.translate(0f, statisticsIdentity.getHeight());
        canvas.clipRect(0, 0, width, contentHeight);
        body.draw(canvas);
        return bitmap;
    }
}
