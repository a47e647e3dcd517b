/*
 * Builds a scrolling library of saved matches, with status filter tabs, a search by words or
 * "#number", rows that load in batches, and a countdown banner for undoing a removal. A session
 * snapshot flows through indexSnapshot, which sorts it newest first, counts statuses and assigns
 * display numbers. render then filters by the selected tab and the parsed Search, and rebuilds
 * rows only when listKey changes. Snapshots that arrive during a touch, just after one, or while a
 * removal animation runs are held in deferredSnapshots and replayed once that activity ends. The
 * search header stays display-only: typing happens in a SetupKeyboardView editor whose text is
 * copied into searchField, and the caret is drawn by SearchField. Most static helpers are builders
 * for the cards, buttons, text views and feedback that these rows use.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import club.nordalin.snooker.SyncStore.SessionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MatchArchiveView extends LinearLayout {
    /**
     * Actions supplied by the host screen. Only back, openMatch and statistics are required.
     * viewMatch falls back to openMatch, and the two-argument removeMatch falls back to the
     * one-argument form, which does nothing by default. Both capability checks default to true.
     */
    public interface Callback {
        void back();
        default void newMatch() {}
        default boolean canCreateMatch() { return true; }
        default void players() {}
        void openMatch(String matchId);
        default void viewMatch(String matchId) { openMatch(matchId); }
        void statistics(String matchId);
        default boolean canViewScoreboard() { return true; }
        default void removeMatch(String matchId) {}
        default void removeMatch(String matchId, String label) { removeMatch(matchId); }
    }

    /**
     * Horizontal header row. When it holds exactly a title and a LibrarySearch, it works out the
     * title's width itself on each measure pass, so the search keeps a usable minimum width.
     */
    static final class LibraryHeader extends LinearLayout {
        private final int titleMinimum;
        private final int searchMinimum;
        private final int controlWidth;

        /**
         * The three minimums are pixel widths taken once from dp values scaled by
         * LandscapeMetrics. Later density or metric changes are not picked up unless the header is
         * rebuilt.
         */
        LibraryHeader(Context context, int titleWidth) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            titleMinimum = dp(context, metrics.content(titleWidth));
            searchMinimum = dp(context, metrics.content(180));
            controlWidth = dp(context, metrics.setup(384));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Any other child arrangement falls through to the plain LinearLayout measure with the
            // layout params left as they are.
            if (getChildCount() == 2 && getChildAt(1) instanceof LibrarySearch) {
                int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft() - getPaddingRight());
                LayoutParams title = (LayoutParams) getChildAt(0).getLayoutParams();
                LayoutParams search = (LayoutParams) getChildAt(1).getLayoutParams();
                // flexible is the most the title can take while the search keeps searchMinimum.
                // desired lets the search grow to controlWidth, but the title never drops below
                // titleMinimum. Example with pixel values margin 16, searchMinimum 360,
                // controlWidth 768, titleMinimum 360: at 800 available, flexible 424 and desired
                // 360, so the title gets 360. At 1400 available, flexible 1024 and desired 616, so
                // the title gets 616 and the search gets 768.
                int flexible = Math.max(0, available - search.leftMargin - searchMinimum);
                int desired = Math.max(titleMinimum, available - search.leftMargin - controlWidth);
                title.width = Math.min(flexible, desired);
                // Weight is cleared so the computed width holds. The search's weight of 1 then
                // hands it whatever width remains. The params are changed before super.onMeasure
                // reads them.
                title.weight = 0f;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Frame that looks like a search box. Tapping the frame or the editor runs open, because
     * inlineSearchField makes the editor unfocusable. A clear icon on the right empties the text
     * and then runs clearText.
     */
    static final class LibrarySearch extends FrameLayout {
        final EditText editor;
        final View clear;

        LibrarySearch(Context context, String hint, String text,
                      Runnable open, Runnable clearText) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            setOnClickListener(v -> open.run());
            editor = headerSearch(context, hint, text);
            editor.setBackgroundColor(Color.TRANSPARENT);
            inlineSearchField(editor, open);
            // The 48dp right margin keeps the text clear of the 48dp clear button placed at the
            // END edge of the same frame.
            FrameLayout.LayoutParams text_layout = new FrameLayout.LayoutParams(-1, -1);
            text_layout.rightMargin = dp(context, 48);
            addView(editor, text_layout);

            // setText("") fires the editor's text watchers, including the one showList adds,
            // before clearText runs.
            clear = iconAction(context, "Clear search text", "close", () -> {
                editor.setText("");
                clearText.run();
            });
            addView(clear, new FrameLayout.LayoutParams(
                    dp(context, 48), -1, Gravity.END));

            View divider = new View(context);
            divider.setBackgroundColor(LINE);
            FrameLayout.LayoutParams divider_layout = new FrameLayout.LayoutParams(
                    -1, dp(context, 1), Gravity.BOTTOM);
            divider_layout.leftMargin = dp(context, 12);
            divider_layout.rightMargin = dp(context, 8);
            addView(divider, divider_layout);

            // An empty editor hides the clear button as INVISIBLE, which keeps its 48dp slot, and
            // disables it. The sync runs once at the end of the constructor so the initial text is
            // reflected.
            Runnable sync = () -> {
                clear.setVisibility(editor.length() == 0 ? INVISIBLE : VISIBLE);
                clear.setEnabled(editor.length() > 0);
            };
            editor.addTextChangedListener(watcher(sync));
            sync.run();
        }
    }

    /**
     * EditText that, while mirroring another EditText, draws its own blinking caret at that
     * editor's selection end and opens a small gap in its text there. This lets the header show
     * where typing lands even though the header field itself never takes focus.
     */
    private static final class SearchField extends EditText {
        private EditText source;
        private final Paint caret = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Repaints and reschedules every 250ms. Whether the caret shows is decided from uptime in
         * onDraw, so these ticks only sample a one-second on/off cycle.
         */
        private final Runnable blink = () -> {
            invalidate();
            scheduleBlink();
        };

        SearchField(Context context) {
            super(context);
            caret.setColor(CREAM);
        }

        /**
         * Passing null stops the blink: the pending tick is removed, scheduleBlink returns early,
         * and the invalidate redraws without a caret.
         */
        void mirror(EditText source) {
            this.source = source;
            removeCallbacks(blink);
            invalidate();
            scheduleBlink();
        }

        /**
         * Ticks only run while a source is set and the view is in a window, so a detached field
         * posts nothing.
         */
        private void scheduleBlink() {
            if (source == null || !isAttachedToWindow()) return;
            postDelayed(blink, 250);
        }

        /**
         * Removing before scheduling keeps at most one blink queued after reattachment.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            removeCallbacks(blink);
            scheduleBlink();
        }

        /**
         * Detaching forgets the source, so the caret stays off after reattachment until mirror is
         * called again.
         */
        @Override protected void onDetachedFromWindow() {
            removeCallbacks(blink);
            source = null;
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Plain drawing is used when there is nothing to mirror, when the source is not on
            // screen, or before a text layout exists.
            if (source == null || !source.isShown() || getLayout() == null) {
                super.onDraw(canvas);
                return;
            }
            // The source's selection end can be -1, or past this field's length if the two texts
            // differ, so it is clamped into 0..length().
            int cursor = Math.min(length(), Math.max(0, source.getSelectionEnd()));
            // The caret position in view coordinates is the left compound padding (which includes
            // the search icon while the field is empty), plus the glyph offset of the cursor,
            // minus the horizontal scroll.
            float caretX = getCompoundPaddingLeft()
                    + getLayout().getPrimaryHorizontal(cursor) - getScrollX();
            float gap = dp(getContext(), 2);
            float width = dp(getContext(), 1.5f);
            // caretSpace is a gap on each side plus the caret bar. At density 2 that is 4 + 3 + 4
            // = 11px, since dp(1.5f) rounds 3.0 to 3.
            float caretSpace = gap * 2f + width;
            float startLimit = getCompoundPaddingLeft();
            float endLimit = getWidth() - getCompoundPaddingRight() - caretSpace;
            // The anchor is clamped so the whole caret gap stays inside the text area. Near the
            // right edge the caret pins to endLimit instead of running off.
            float anchor = Math.max(startLimit, Math.min(endLimit, caretX));

            // The text is drawn twice. The first pass is clipped to the left of the anchor. The
            // second is clipped to start after the gap and shifted right by caretSpace, so text
            // after the cursor moves over to leave room for the caret.
            if (length() > 0) {
                int leading = canvas.save();
                canvas.clipRect(0, 0, anchor, getHeight());
                super.onDraw(canvas);
                canvas.restoreToCount(leading);
                int trailing = canvas.save();
                canvas.clipRect(anchor + caretSpace, 0, getWidth(), getHeight());
                canvas.translate(caretSpace, 0);
                super.onDraw(canvas);
                canvas.restoreToCount(trailing);
            } else {
                super.onDraw(canvas);
            }

            // The caret shows in the first half of each second of uptime. For example, 12,340ms
            // gives 340, so it is drawn; 12,740ms gives 740, so it is hidden.
            if (SystemClock.uptimeMillis() % 1000 < 500) {
                Rect metrics = new Rect();
                // The caret's height follows the bounds of an "H" glyph around the baseline,
                // extended by 1dp above and below.
                getPaint().getTextBounds("H", 0, 1, metrics);
                float top = getBaseline() + metrics.top - dp(getContext(), 1);
                float bottom = getBaseline() + metrics.bottom + dp(getContext(), 1);
                float left = anchor + gap;
                canvas.drawRect(left, top, left + width, bottom, caret);
            }
        }
    }

    /**
     * Parses a query into an optional match-number token and a list of normalised words. A match
     * must pass both the number test and the word test.
     */
    private static final class Search {
        /**
         * Matches "#" plus digits standing alone: at the start or after whitespace, and before
         * whitespace or the end. For example, "#12" is found in "smith #12" but not in "a#12" or
         * "#12b".
         */
        private static final Pattern NUMBER =
                Pattern.compile("(?<!\\S)#[0-9]+(?=\\s|$)");
        final String number;
        final String[] words;
        Search(String query, boolean numbers) {
            String source = query == null ? "" : query;
            String match = null;
            if (numbers && source.indexOf('#') >= 0) {
                Matcher matcher = NUMBER.matcher(source);
                // Repeats of the same token keep it ("#3 #3" gives "#3"). Different tokens ("#3
                // #4") collapse to "!", which acceptsNumber then compares like any other label.
                while (matcher.find()) {
                    String found = matcher.group();
                    match = match == null || match.equals(found) ? found : "!";
                }
                // Number tokens are cut out only when number parsing is on. Otherwise "#12" stays
                // in the text and goes through PlayerStats.key like any other word.
                source = matcher.replaceAll(" ");
            }
            number = match;
            String key = PlayerStats.key(source);
            // An empty normalised key gives no words at all, so the word test accepts everything.
            words = key.isEmpty() ? new String[0] : key.split("\\s+");
        }
        boolean acceptsNumber(String label) {
            return number == null || number.equals(label);
        }
        /**
         * Every word has to occur as a substring of the indexed text. For example, "ab cd" needs
         * both "ab" and "cd" somewhere, in any order.
         */
        boolean acceptsWords(String indexed) {
            for (String word : words) if (!indexed.contains(word)) return false;
            return true;
        }
    }

    /**
     * Rounded dark banner whose measured width is capped, so it sits as a centred strip on wide
     * screens.
     */
    static class RemovalNotice extends LinearLayout {
        RemovalNotice(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
            setPadding(dp(context, 10), 0, dp(context, 8), 0);
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(0xF50A100E);
            surface.setCornerRadius(dp(context, 6));
            surface.setStroke(Math.max(1, dp(context, 1)), LINE);
            setBackground(surface);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is min(560dp, offered width), or 560dp when unconstrained, and is always
            // measured EXACTLY and at least 1px. On a 400dp-wide parent it fills the row. On a
            // 900dp one it stops at 560dp and the CENTER_HORIZONTAL gravity from
            // removalNoticeBounds centres it.
            int limit = dp(getContext(), 560);
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? limit
                    : Math.min(limit, MeasureSpec.getSize(widthMeasureSpec));
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(1, width),
                    MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Undo banner for one removed match. It shows the match's display label and optional result,
     * and a button counting down whole seconds. When the deadline passes it removes itself from
     * its parent.
     */
    static final class RemovalUndo extends RemovalNotice {
        private static final long TICK_MS = 1_000;
        /**
         * deadline uses the SystemClock.elapsedRealtime time base, so wall-clock changes do not
         * shorten or extend it.
         */
        private final long deadline;
        private final String identity;
        private final Button undo;
        private final Runnable tick = this::update;

        RemovalUndo(Context context, String matchId, String resultLabel, long deadlineAt,
                Runnable restore) {
            super(context);
            deadline = deadlineAt;
            identity = MatchDisplayNumbers.label(context, matchId);
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            boolean hasResult = resultLabel != null && !resultLabel.trim().isEmpty();
            TextView label = new ClubStyle.OpticalTitle(context);
            // The label reads "REMOVED  <label>" and adds "  ·  <RESULT>" in upper case only when
            // the result label is non-blank.
            label.setText("REMOVED  " + identity + (hasResult
                    ? "  ·  " + resultLabel.toUpperCase(Locale.ROOT) : ""));
            label.setTextSize(metrics.content(12));
            label.setTextColor(CREAM);
            label.setTypeface(ClubStyle.regular(context));
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label, new LayoutParams(0, -1, 1));

            // The deadline is checked again at tap time. A tap after expiry but before the next
            // tick does not restore; it runs update, which removes the banner.
            undo = removalUndoButton(context, metrics.contentScale, () -> {
                if (SystemClock.elapsedRealtime() < deadline) restore.run();
                else update();
            });
            addView(undo, new LayoutParams(dp(context, metrics.content(88)), -1));
            // The spoken description uses the raw result label, or an empty string when it is
            // null.
            setContentDescription("Removed match " + identity + ", "
                    + (resultLabel == null ? "" : resultLabel));
            // Runs before the banner is attached, so it only sets the button text. Ticking starts
            // from onAttachedToWindow.
            update();
        }

        private void update() {
            // Clearing first keeps at most one tick pending, whether update came from a tick, a
            // tap or an attach.
            removeCallbacks(tick);
            long remaining = deadline - SystemClock.elapsedRealtime();
            // On expiry the banner detaches itself, if its parent is a ViewGroup, and schedules
            // nothing more.
            if (remaining <= 0) {
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(this);
                }
                return;
            }
            // Seconds are rounded up. For example, 4,001ms shows "5s", 4,000ms shows "4s", and 1ms
            // still shows "1s".
            long seconds = (remaining + 999) / 1_000;
            undo.setText(seconds + "s");
            undo.setContentDescription("Restore match " + identity + ", "
                    + seconds + " seconds remaining");
            if (isAttachedToWindow()) {
                // The delay is never longer than what remains, so the last tick lands on the
                // deadline and removes the banner there.
                postDelayed(tick, Math.min(TICK_MS, remaining));
            }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            update();
        }

        @Override protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Shared palette: background, card panel, divider line, primary text and secondary text
     * colours.
     */
    static final int BG = 0xFF0B1110;
    static final int PANEL = 0xFF141918;
    static final int LINE = 0xFF38423E;
    static final int CREAM = 0xFFEFE7D1;
    static final int MUTED = 0xFFAEBBB2;
    /**
     * Number of rows added per page, and the lowest value limit can take.
     */
    private static final int LIBRARY_BATCH = 8;

    /**
     * Tab order. Index 0 is the catch-all. These strings are compared with
     * MatchPresentation.status, with "CANCELED" chosen for canceled states, and their indices
     * address selected and statusCounts.
     */
    private final String[] statuses = {"ALL", "IN PLAY", "INTERVAL", "FINISHED",
            "READY", "PAUSED", "CANCELED"};
    private final Callback callback;
    /**
     * Non-null sessions of the last indexed snapshot, sorted newest lastEventMs first with ties
     * ordered by id. Filtering always walks this list.
     */
    private final ArrayList<SyncStore.SessionInfo> sortedMatches = new ArrayList<>();
    private final int[] statusCounts = new int[statuses.length];
    /**
     * Cached search text per session object. Identity keys mean a new snapshot's objects are
     * indexed afresh even when ids repeat. The cache is cleared on a new snapshot or a time zone
     * change.
     */
    private final Map<SyncStore.SessionInfo, String> searchIndex = new IdentityHashMap<>();
    /**
     * matches is replaced, never changed in place, whenever sessions change. indexSnapshot
     * compares indexedMatches to it by reference to decide whether to re-index.
     */
    private SyncStore.SessionInfo[] matches;
    private SyncStore.SessionInfo[] indexedMatches;
    private int selected;
    /**
     * How many rows may be rendered. It returns to LIBRARY_BATCH on a new query or tab, and grows
     * one batch at a time in appendBatch.
     */
    private int limit = LIBRARY_BATCH;
    /**
     * displayedMatches is the current filtered list. renderedCount is how many of its rows are in
     * list, always a prefix of it.
     */
    private ArrayList<SyncStore.SessionInfo> displayedMatches = new ArrayList<>();
    private int renderedCount;
    private View moreFooter;
    private LibraryBatchLoader batchLoader;
    private LinearLayout list;
    private ScrollView listScroll;
    private LinearLayout filters;
    private TextView resultSummary;
    private String query = "";
    private EditText searchField;
    private SetupKeyboardView searchKeyboard;
    private LinearLayout searchHeader;
    private String searchZone;
    /**
     * Fingerprint of the rows last built. render leaves the existing views alone when the new
     * fingerprint equals it.
     */
    private String renderedListKey = "";
    /**
     * Ids removed by the user that stay hidden from incoming snapshots until restored.
     * removedSnapshots keeps each removed session so matchRestored can put it back.
     */
    private final ConfirmedRemovals confirmedRemovals = new ConfirmedRemovals();
    private final Map<String, SyncStore.SessionInfo> removedSnapshots = new HashMap<>();
    /**
     * refreshPosted marks a post-touch refresh waiting in the queue. refreshDeferred together with
     * deferredSnapshots holds the one most recent snapshot that arrived while updates were paused.
     * touchGeneration counts gestures so stale callbacks can tell they are out of date.
     */
    private boolean refreshPosted;
    private boolean refreshDeferred;
    private boolean touchInProgress;
    private int touchGeneration;
    private Runnable refreshCallback;
    private SyncStore.SessionInfo[] deferredSnapshots;
    private RemovalUndo removalUndo;

    /**
     * Snapshot of query, tab, page limit and scroll viewport that a host can keep and pass back to
     * rebuild the screen in the same place.
     */
    public static final class NavigationState {
        private final String query;
        private final int selected;
        private final int limit;
        private final LibraryViewport viewport;

        private NavigationState(String query, int selected, int limit,
                                LibraryViewport viewport) {
            this.query = query;
            this.selected = selected;
            this.limit = limit;
            this.viewport = viewport;
        }
    }

    public MatchArchiveView(Context context, SessionInfo[] sessions, Callback callback) {
        this(context, sessions, null, callback);
    }

    /**
     * The tab index is clamped into the statuses range, and limit never falls below one batch. The
     * query is set before showList so the header field is built with it. The viewport is restored
     * only after showList has rendered rows to scroll through.
     */
    public MatchArchiveView(Context context, SessionInfo[] sessions,
                            NavigationState navigation, Callback callback) {
        super(context);
        matches = sessions == null ? new SessionInfo[0] : sessions.clone();
        this.callback = callback;
        if (navigation != null) {
            selected = Math.max(0, Math.min(statuses.length - 1, navigation.selected));
            query = navigation.query;
            limit = Math.max(LIBRARY_BATCH, navigation.limit);
        }
        setOrientation(VERTICAL);
        setBackgroundColor(BG);
        setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
        showList();
        if (navigation != null) navigation.viewport.restore(listScroll, list);
    }


    /**
     * Only opens statistics for an id present in the current snapshot. Unknown ids are ignored
     * without calling back.
     */
    public void openPreview(String matchId) {
        for (SessionInfo session : matches) {
            if (!session.id.equals(matchId)) continue;
            hideInput(this);
            callback.statistics(matchId);
            return;
        }
    }

    /**
     * Consumes back only while the search keyboard is open, closing it. Otherwise the host handles
     * back.
     */
    public boolean handleBack() {
        if (searchKeyboard == null) return false;
        closeSearch();
        return true;
    }

    public NavigationState navigationState() {
        return new NavigationState(query, selected, limit,
                LibraryViewport.capture(listScroll, list));
    }

    /**
     * Setting the field's text fires the query watcher, which resets limit, renders and scrolls to
     * the top. So query and limit are written afterwards, and the final render and viewport
     * restore take precedence.
     */
    public void restoreNavigationState(NavigationState navigation) {
        if (navigation == null) return;
        selected = Math.max(0, Math.min(statuses.length - 1, navigation.selected));
        if (!query.equals(navigation.query)) searchField.setText(navigation.query);
        query = navigation.query;
        limit = Math.max(LIBRARY_BATCH, navigation.limit);
        render(true);
        navigation.viewport.restore(listScroll, list);
    }
    /**
     * Applies a new snapshot unless updates are paused. During a removal animation the raw
     * snapshot is stored. Otherwise nulls and confirmed removals are filtered out first, then
     * stored if a touch is active or a post-touch refresh is queued. A stored snapshot replaces
     * any earlier one, so only the latest is replayed.
     */
    public void updateSessions(SyncStore.SessionInfo[] sessions) {
        if (LibraryRemovalMotion.running(list)) {
            deferredSnapshots = sessions == null ? null : sessions.clone();
            refreshDeferred = true;
            return;
        }
        if (sessions != null) {
            ArrayList<SyncStore.SessionInfo> visible = new ArrayList<>();
            for (SyncStore.SessionInfo session : sessions) {
                if (session != null && !confirmedRemovals.hides(session.id)) visible.add(session);
            }
            sessions = visible.toArray(new SyncStore.SessionInfo[0]);
        }
        if (touchInProgress || refreshPosted) {
            deferredSnapshots = sessions == null ? null : sessions.clone();
            refreshDeferred = true;
            return;
        }
        // The clone isolates the view from later writes to the caller's array, and its new
        // reference makes indexSnapshot rebuild.
        matches = sessions == null ? new SessionInfo[0] : sessions.clone();
        // The scroll position is captured before and restored after the render, so background
        // updates do not jump the list.
        LibraryViewport viewport = LibraryViewport.capture(listScroll, list);
        render(false);
        viewport.restore(listScroll, list);
    }

    /**
     * ACTION_DOWN starts a new gesture: it bumps the generation, drops any queued refresh and
     * pauses updates. On UP or CANCEL of the same gesture a refresh is posted, so it runs after
     * what the gesture itself queued on the handler, such as the click.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchGeneration++;
            if (refreshCallback != null) removeCallbacks(refreshCallback);
            refreshCallback = null;
            refreshPosted = false;
            touchInProgress = true;
        }
        int generation = touchGeneration;
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            // If the generation changed during dispatch, for example because the view was
            // detached, no refresh is posted for this gesture.
            if (generation == touchGeneration
                    && (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)) {
                touchInProgress = false;
                refreshPosted = true;
                refreshCallback = () -> {
                    // A newer gesture makes this callback stale, so it returns without touching
                    // state that belongs to that gesture.
                    if (generation != touchGeneration) return;
                    refreshCallback = null;
                    refreshPosted = false;
                    // refreshPosted is cleared before replaying. Otherwise updateSessions would
                    // see it set and defer the snapshot again.
                    if (touchInProgress || !refreshDeferred) return;
                    SyncStore.SessionInfo[] deferred = deferredSnapshots;
                    deferredSnapshots = null;
                    refreshDeferred = false;
                    updateSessions(deferred);
                };
                post(refreshCallback);
            }
        }
    }

    /**
     * On leaving the window, batch loading is suspended, removal motion is cancelled, and every
     * queued refresh is invalidated. Any held snapshot is discarded rather than applied.
     */
    @Override protected void onDetachedFromWindow() {
        if (batchLoader != null) batchLoader.suspend();
        LibraryRemovalMotion.cancel(list);
        touchGeneration++;
        if (refreshCallback != null) removeCallbacks(refreshCallback);
        refreshCallback = null;
        refreshPosted = false;
        touchInProgress = false;
        refreshDeferred = false;
        deferredSnapshots = null;
        super.onDetachedFromWindow();
    }

    /**
     * Opens the on-screen search keyboard below the list. The list has weight 1 and shrinks to
     * make room. The filter tabs are hidden, and render(false) rebuilds the rows in their compact
     * height, since listKey includes whether search is open.
     */
    private void openSearch() {
        if (searchKeyboard != null) return;
        Context context = getContext();
        feedback(searchField);
        filters.setVisibility(GONE);
        // Text typed in the keyboard is copied into searchField with setText. That fires the
        // field's watcher, which updates query and re-renders, so the keyboard editor is the real
        // input.
        searchKeyboard = SetupKeyboardView.librarySearch(context, "SEARCH MATCHES", query,
                text -> searchField.setText(text), this::closeSearch, () -> feedback(this));
        // Tablets use the keyboard's own pixel height. Other devices convert its preferred dp
        // height through the content scale.
        addView(searchKeyboard, new LayoutParams(-1,
                LandscapeMetrics.from(context).tablet
                        ? searchKeyboard.preferredHeightPixels(0)
                        : dp(context, LandscapeMetrics.from(context).content(
                        searchKeyboard.preferredHeightDp(0)))));
        searchKeyboard.editor().requestFocus();
        mirrorSearchCursor(searchField, searchKeyboard.editor());
        render(false);
    }

    /**
     * Stops the caret mirroring and hides the soft input before removing the keyboard, while its
     * window token still exists. It then shows the tabs and header search again and rebuilds the
     * rows at full height.
     */
    private void closeSearch() {
        if (searchKeyboard == null) return;
        mirrorSearchCursor(searchField, null);
        hideInput(searchKeyboard);
        removeView(searchKeyboard);
        searchKeyboard = null;
        filters.setVisibility(VISIBLE);
        searchHeader.setVisibility(VISIBLE);
        // Child 1 of the header is the LibrarySearch added in showList.
        searchHeader.getChildAt(1).setVisibility(VISIBLE);
        searchField.clearFocus();
        requestFocus();
        render(false);
    }

    /**
     * Builds the screen top to bottom: header, filter tabs, a hidden result line, and the
     * scrolling list with weight 1. It then wires the query watcher and runs the first render with
     * fresh tabs.
     */
    private void showList() {
        Context context = getContext();
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        searchHeader = new LibraryHeader(context, 180);
        LinearLayout header = searchHeader;
        header.setBaselineAligned(false);
        // The 180dp heading width is a starting value. LibraryHeader replaces it in onMeasure once
        // the search is its second child.
        header.addView(ClubStyle.navigationHeading(context, "MATCHES", callback::back),
                new LayoutParams(dp(context, metrics.content(180)),
                        dp(context, metrics.headerHeight)));

        LibrarySearch search = new LibrarySearch(context, "Name, date or match ID",
                query, this::openSearch, () -> {
            if (searchKeyboard != null) searchKeyboard.editor().setText("");
        });
        EditText field = search.editor;
        searchField = field;
        View clear = search.clear;
        LayoutParams search_layout = new LayoutParams(0, headerSearchHeight(context), 1);
        search_layout.leftMargin = dp(context, 8);
        header.addView(search, search_layout);
        addView(header);

        filters = row(context);
        filters.setBaselineAligned(false);
        LayoutParams filters_layout = new LayoutParams(-1,
                dp(context, metrics.content(44)));
        filters_layout.topMargin = dp(context, 10);
        filters_layout.bottomMargin = dp(context, 12);
        addView(filters, filters_layout);
        resultSummary = text(context, "", metrics.content(11), MUTED, false);
        resultSummary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        resultSummary.setSingleLine(true);
        resultSummary.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        resultSummary.setVisibility(GONE);
        addView(resultSummary, new LayoutParams(-1,
                dp(context, metrics.content(20))));

        // Rows show their pressed state at once instead of waiting out the scroll container's tap
        // delay.
        listScroll = new ScrollView(context) {
            @Override public boolean shouldDelayChildPressedState() { return false; }
        };
        ScrollView scroll = listScroll;
        scroll.setFillViewport(true);
        list = column(context);
        scroll.addView(list);
        addView(scroll, new LayoutParams(-1, 0, 1));
        batchLoader = new LibraryBatchLoader(
                scroll, list, () -> renderedCount < displayedMatches.size() && !LibraryRemovalMotion.running(list), this::appendBatch);
        // Every text change shrinks the page back to one batch and scrolls to the top, so results
        // start from the newest match.
        field.addTextChangedListener(watcher(() -> {
            query = field.getText().toString();
            limit = LIBRARY_BATCH;
            clear.setAlpha(query.isEmpty() ? 0.30f : 1f);
            clear.setEnabled(!query.isEmpty());
            render(false);
            listScroll.scrollTo(0, 0);
        }));
        clear.setAlpha(query.isEmpty() ? 0.30f : 1f);
        clear.setEnabled(!query.isEmpty());
        // The view takes focus itself so the display-only search field is not left focused.
        render();
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private void render() { render(true); }

    /**
     * Re-indexes if the snapshot changed, updates the tabs, filters sortedMatches by tab, number
     * and words, then rebuilds rows only if listKey changed. rebuildFilters recreates the tab
     * buttons, which is needed after a tab change so the selected styling moves. Otherwise only
     * their counts are refreshed.
     */
    private void render(boolean rebuildFilters) {
        // A running removal animation is cancelled first, because the rows it is animating may be
        // torn down below.
        LibraryRemovalMotion.cancel(list);
        Context context = getContext();
        indexSnapshot(context);
        boolean empty = matches.length == 0;
        // Tabs hide when there are no matches at all or the keyboard is open. The header search
        // hides only for an empty library.
        filters.setVisibility(empty || searchKeyboard != null ? GONE : VISIBLE);
        searchHeader.getChildAt(1).setVisibility(empty ? GONE : VISIBLE);
        if (rebuildFilters || filters.getChildCount() == 0) {
            filters.removeAllViews();
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            for (int index = 0; index < statuses.length; index++) {
                int choice = index;
                int color = index == 0 ? CREAM : libraryStatusColor(statuses[index]);
                Button status = action(context, statusCaption(choice), false, () -> {
                    // Tapping the current tab does nothing. Otherwise the switch runs inside
                    // NavigationMotion, marked backward when moving to a tab left of the current
                    // one.
                    if (choice == selected) return;
                    hideInput(MatchArchiveView.this);
                    boolean backward = choice < selected;
                    NavigationMotion.change(listScroll, () -> {
                        selected = choice;
                        limit = LIBRARY_BATCH;
                        render();
                        LibraryViewport.resetToStart(listScroll, list);
                    }, backward);
                }, true);
                status.setBackground(ClubStyle.tabSurface(context, selected == choice, color));
                status.setTextColor(selected == choice ? CREAM : MUTED);
                status.setSelected(selected == choice);
                status.setAutoSizeTextTypeUniformWithConfiguration(
                        metrics.content(9), metrics.content(12), 1, TypedValue.COMPLEX_UNIT_SP);
                status.setPadding(dp(context, 4), 0, dp(context, 4), 0);
                status.setContentDescription("Filter matches: " + statusCaption(choice));
                filters.addView(status, new LayoutParams(0, dp(context, metrics.content(44)), 1));
            }
        } else {
            for (int index = 0; index < statuses.length; index++) {
                ((Button) filters.getChildAt(index)).setText(statusCaption(index));
            }
        }
        ArrayList<SessionInfo> visible = new ArrayList<>();
        Search search = new Search(query, true);
        // searchWords formats dates with the default time zone, so a zone change clears the cached
        // words. This is only checked when the query has words to compare.
        if (search.words.length > 0) {
            String zone = TimeZone.getDefault().getID();
            if (!zone.equals(searchZone)) {
                searchIndex.clear();
                searchZone = zone;
            }
        }
        // Checks run from cheapest to dearest: status, then number label, then words. A session's
        // word text is built on first use and cached.
        for (SessionInfo session : sortedMatches) {
            if (selected != 0 && !matchesStatus(session.state, statuses[selected])) continue;
            if (search.number != null && !search.acceptsNumber(
                    MatchDisplayNumbers.label(context, session.id))) continue;
            if (search.words.length > 0) {
                String words = searchIndex.get(session);
                if (words == null) {
                    words = searchWords(session);
                    searchIndex.put(session, words);
                }
                if (!search.acceptsWords(words)) continue;
            }
            visible.add(session);
        }
        resultSummary.setText(visible.size() == 1 ? "1 MATCH FOUND"
                : visible.size() + " MATCHES FOUND");
        resultSummary.setVisibility(GONE);
        if (searchKeyboard != null) {
            searchKeyboard.setSearchResultCount(visible.size());
        }
        list.setContentDescription(visible.size() + " matching matches");
        // Assigned before the early return, so appendBatch and the batch loader work on the newest
        // filtered list even when the rows are kept.
        displayedMatches = visible;
        String nextListKey = listKey(visible);
        if (nextListKey.equals(renderedListKey)) return;
        renderedListKey = nextListKey;
        // From here the row views are rebuilt from scratch: any navigation motion is cancelled,
        // views are cleared and the paging state is reset.
        NavigationMotion.cancel(list);
        list.removeAllViews();
        renderedCount = 0;
        moreFooter = null;
        if (visible.isEmpty()) {
            // An empty library shows a create prompt, dimmed with a limit message when
            // canCreateMatch is false but still tappable. A non-empty library with nothing
            // matching shows a plain "No matches found".
            if (empty) {
                list.setGravity(Gravity.CENTER);
                EmptyLibraryPrompt prompt = new EmptyLibraryPrompt(
                        context, "CREATE YOUR FIRST MATCH", "empty-matches-create",
                        callback::newMatch);
                if (!callback.canCreateMatch()) {
                    prompt.setAlpha(0.35f);
                    prompt.setContentDescription(
                            "Match limit reached. Tap for available plans.");
                }
                list.addView(prompt);
            } else {
                list.addView(empty(context, "No matches found", ""));
            }
            return;
        }
        list.setGravity(Gravity.TOP);
        appendRowsToLimit();
        if (batchLoader != null) batchLoader.check();
    }

    /**
     * Fingerprint for render: tab, limit, whether search is open and PlayerHistory.showFlags, then
     * each shown row's displayed fields, then the total count. For example, 20 results with limit
     * 8 dump rows 0–7 and end in "/20". deepToString prints array fields by content, so equal
     * scores compare equal. Changes past the limit count only through the total.
     */
    private String listKey(ArrayList<SessionInfo> visible) {
        Context context = getContext();
        StringBuilder key = new StringBuilder()
                .append(selected).append('/').append(limit).append('/')
                .append(searchKeyboard != null)
                .append('/').append(PlayerHistory.showFlags(context));
        for (int index = 0; index < Math.min(limit, visible.size()); index++) {
            SessionInfo session = visible.get(index);
            MatchEngine.State state = session.state;
            key.append(Arrays.deepToString(new Object[]{
                    session.id, session.lastEventMs, state.players, state.teams,
                    state.doubles, state.playerCountries, state.framesWon,
                    state.mode, state.format, state.bestOf,
                    MatchPresentation.status(state), state.matchWinner,
                    state.matchDraw
            }));
        }
        key.append('/').append(visible.size());
        return key.toString();
    }

    /**
     * Grows the page by one batch from whichever is larger, limit or rows already shown, capped at
     * the list size. For example, with 20 results and 8 shown, limit becomes 16, and then min(20,
     * 24) = 20.
     */
    private void appendBatch() {
        if (LibraryRemovalMotion.running(list)) return;
        limit = Math.min(displayedMatches.size(),
                Math.max(limit, renderedCount) + LIBRARY_BATCH);
        appendRowsToLimit();
        // The fingerprint is refreshed so a later render with unchanged data keeps the appended
        // rows instead of rebuilding them.
        renderedListKey = listKey(displayedMatches);
        if (batchLoader != null) batchLoader.check();
    }

    /**
     * Appends rows from renderedCount up to the limit. The footer is removed first and re-added
     * last, so it stays below the final row while results remain.
     */
    private void appendRowsToLimit() {
        if (moreFooter != null) {
            list.removeView(moreFooter);
            moreFooter = null;
        }
        int visibleLimit = Math.min(limit, displayedMatches.size());
        while (renderedCount < visibleLimit) addEntry(displayedMatches.get(renderedCount++));
        if (renderedCount < displayedMatches.size()) {
            moreFooter = action(getContext(), "SHOW MORE", false,
                    this::appendBatch, true);
            moreFooter.setTag("library-load-more");
            list.addView(moreFooter, new LayoutParams(-1,
                    dp(getContext(), 48)));
        }
    }

    /**
     * A canceled state matches only "CANCELED", whatever status string it would otherwise report.
     * "ALL" matches every state.
     */
    static boolean matchesStatus(MatchEngine.State state, String status) {
        if ("ALL".equals(status)) return true;
        if (MatchPresentation.canceled(state)) return "CANCELED".equals(status);
        return status.equals(MatchPresentation.status(state));
    }

    /**
     * Ready, paused and canceled matches share the muted colour. Other statuses take
     * MatchPresentation's colour.
     */
    private static int libraryStatusColor(String status) {
        if ("READY".equals(status) || "PAUSED".equals(status) || "CANCELED".equals(status)) {
            return MUTED;
        }
        return MatchPresentation.statusColor(status);
    }

    /**
     * Runs only when matches is a new array. It reassigns display numbers for the whole snapshot,
     * clears the word cache, rebuilds sortedMatches, and counts each non-null session under "ALL"
     * and under its own tab. A status with no tab is counted only under "ALL".
     */
    private void indexSnapshot(Context context) {
        if (indexedMatches == matches) return;
        indexedMatches = matches;
        MatchDisplayNumbers.assign(context, matches);
        searchIndex.clear();
        sortedMatches.clear();
        Arrays.fill(statusCounts, 0);
        for (SessionInfo session : matches) {
            if (session == null) continue;
            sortedMatches.add(session);
            statusCounts[0]++;
            String status = MatchPresentation.canceled(session.state)
                    ? "CANCELED" : MatchPresentation.status(session.state);
            for (int i = 1; i < statuses.length; i++) {
                if (statuses[i].equals(status)) {
                    statusCounts[i]++;
                    break;
                }
            }
        }
        sortedMatches.sort(Comparator
                .<SessionInfo>comparingLong(session -> session.lastEventMs).reversed()
                .thenComparing(session -> session.id));
    }

    /**
     * Caption with a count, for example "FINISHED (3)". "READY" is shown as "READY!".
     */
    private String statusCaption(int index) {
        int count = statusCounts[index];
        String label = "READY".equals(statuses[index]) ? "READY!" : statuses[index];
        return label + " (" + count + ")";
    }

    static boolean searchMatches(SessionInfo session, String query) {
        return searchMatches(session, query, "");
    }

    /**
     * Static form of the search test. An empty number turns off "#n" parsing, so such tokens are
     * searched as plain text. A non-empty number requires any "#n" token in the query to equal it,
     * while a query without such a token accepts any number.
     */
    static boolean searchMatches(SessionInfo session, String query, String number) {
        Search search = new Search(query, !number.isEmpty());
        return search.acceptsNumber(number)
                && (search.words.length == 0
                || search.acceptsWords(searchWords(session)));
    }

    /**
     * Builds one searchable text per match: team names, status, mode, format, the display date,
     * lastEventMs in three numeric date styles, the frame score written as both "a-b" and "a:b",
     * the result, singles or doubles, and the id with and without hyphens. An external archive
     * supplies its own format and date. The text is normalised with PlayerStats.key, like the
     * query words.
     */
    private static String searchWords(SessionInfo session) {
        MatchEngine.State state = session.state;
        StringBuilder search = new StringBuilder();
        search.append(MatchPresentation.team(state, 0)).append(' ')
                .append(MatchPresentation.team(state, 1)).append(' ')
                .append(MatchPresentation.canceled(state)
                        ? "CANCELED" : MatchPresentation.status(state)).append(' ')
                .append(MatchPresentation.mode(state)).append(' ')
                .append(session.externalArchive == null
                        ? MatchPresentation.format(state)
                        : session.externalArchive.format).append(' ')
                .append(session.externalArchive == null
                        ? MatchPresentation.date(session.lastEventMs)
                        : session.externalArchive.date).append(' ')
                .append(new SimpleDateFormat("yyyy-MM-dd dd.MM.yyyy dd/MM/yyyy",
                        Locale.ENGLISH).format(new Date(session.lastEventMs))).append(' ')
                .append(session.framesWon[0]).append('-')
                .append(session.framesWon[1]).append(' ')
                .append(session.framesWon[0]).append(':')
                .append(session.framesWon[1]).append(' ')
                .append(session.resultLabel).append(' ')
                .append(state.doubles ? "doubles" : "singles").append(' ')
                .append(session.id).append(' ')
                .append(session.id.replace("-", "")).append(' ')
                .append(MatchPresentation.matchId(session.id));
        return PlayerStats.key(search.toString());
    }

    /**
     * Rows are built in their compact height while the search keyboard is open.
     */
    private void addEntry(SessionInfo session) {
        addCard(list, libraryEntry(getContext(), session, callback,
                searchKeyboard != null));
    }

    /**
     * Returns null when no CloudSync instance exists. Otherwise the store's limit reason for this
     * match decides whether its row is dimmed.
     */
    static String quotaIssue(String matchId) {
        CloudSync cloud = CloudSync.peek();
        return cloud == null ? null : cloud.store.matchLimitIssue(matchId);
    }

    /**
     * Turns a control into an explanation: it is dimmed but kept enabled and focusable, and both
     * tap and long press show the reason instead of the normal action, replacing any earlier
     * listeners.
     */
    static void quotaAction(View target, String reason) {
        target.setAlpha(.38f);
        target.setEnabled(true);
        target.setSoundEffectsEnabled(false);
        target.setFocusable(true);
        target.setOnClickListener(v -> AppNotice.show(v.getContext(), reason));
        target.setOnLongClickListener(v -> {
            AppNotice.show(v.getContext(), reason);
            return true;
        });
    }

    /**
     * One library row: a match card with weight 1, then a rail of icon buttons. The rail always
     * has statistics and remove, and a scoreboard link for local, non-canceled matches. The row is
     * tagged with the session id so matchRemoved and matchRestored can find it.
     */
    static LinearLayout libraryEntry(Context context, SessionInfo session, Callback callback,
                                     boolean searchActive) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int cardHeight = dp(context, metrics.setup(searchActive ? 64 : 80));
        int actionSize = dp(context, metrics.setup(48));
        LinearLayout row = row(context);
        row.setTag(session.id);
        row.setBaselineAligned(false);
        row.setBackgroundColor(PANEL);
        String quotaReason = quotaIssue(session.id);
        View card = matchCard(context, session, () -> {
            hideInput(row);
            callback.openMatch(session.id);
        }, searchActive, quotaReason);
        card.setContentDescription("Open match: " + MatchPresentation.team(session.state, 0)
                + " against " + MatchPresentation.team(session.state, 1)
                + ", " + MatchPresentation.status(session.state));
        row.addView(card, new LayoutParams(0, cardHeight, 1));
        // cardContentWidth is the card's fixed left block (3dp accent, 36 id, 96 metadata). When
        // the rail (three action sizes plus its 6dp margin) is wider, the difference goes into the
        // card's left padding, so the space on each side of the score strip matches.
        int cardContentWidth = dp(context, 3)
                + dp(context, metrics.setup(36))
                + dp(context, metrics.setup(96));
        int reservedRailWidth = actionSize * 3
                + dp(context, metrics.setup(6));
        if (reservedRailWidth > cardContentWidth) {
            card.setPadding(reservedRailWidth - cardContentWidth, card.getPaddingTop(),
                    card.getPaddingRight(), card.getPaddingBottom());
        }
        FrameLayout actionRail = new FrameLayout(context);
        View surface = new View(context);
        surface.setBackground(actionRail(context));
        actionRail.addView(surface, new FrameLayout.LayoutParams(
                -1, dp(context, metrics.setup(40)), Gravity.CENTER));
        LinearLayout actions = row(context);
        actions.setBaselineAligned(false);
        actions.setGravity(Gravity.CENTER);
        actionRail.addView(actions, new FrameLayout.LayoutParams(
                -1, actionSize, Gravity.CENTER));
        String label = MatchPresentation.team(session.state, 0)
                + " against " + MatchPresentation.team(session.state, 1);
        ArrayList<View> buttons = new ArrayList<>();
        // The scoreboard link is checked twice: it is disabled and dimmed when canViewScoreboard
        // is false, and the click checks again before opening.
        if (session.externalArchive == null
                && !MatchPresentation.canceled(session.state)) {
            View broadcasting = iconAction(context,
                    "Statistics link: " + label, "broadcast", () -> {
                        if (callback.canViewScoreboard()) {
                            hideInput(row);
                            callback.viewMatch(session.id);
                        }
                    });
            broadcasting.setEnabled(callback.canViewScoreboard());
            broadcasting.setAlpha(broadcasting.isEnabled() ? 1f : .30f);
            if (!broadcasting.isEnabled()) {
                broadcasting.setContentDescription(
                        "Sign in to view online statistics");
            }
            buttons.add(broadcasting);
        }
        buttons.add(iconAction(context, "Statistics: " + label, "stats", () -> {
            hideInput(row);
            callback.statistics(session.id);
        }));
        buttons.add(iconAction(context, "Remove match: " + label, "delete", () -> {
            hideInput(row);
            confirmRemove(context, session, callback);
        }));
        // Under a quota issue every button except the last one, which is always remove, explains
        // the reason instead of acting, so removal stays available.
        for (View button : buttons) {
            if (quotaReason != null && button != buttons.get(buttons.size() - 1)) {
                quotaAction(button, quotaReason);
            }
            metrics.sizeSetupBody(button);
            actions.addView(button, new LayoutParams(actionSize, actionSize));
        }
        // The rail is reserved three action slots wide even with two buttons. The centred actions
        // row keeps them in the middle.
        LayoutParams rail = new LayoutParams(actionSize * 3, cardHeight);
        rail.leftMargin = dp(context, metrics.setup(6));
        row.addView(actionRail, rail);
        return row;
    }

    /**
     * Confirmation dialog showing the score and display label. Cancel does nothing. Remove passes
     * the id and a "team — team" label to the two-argument removeMatch, and nothing is removed by
     * this view at that point.
     */
    private static void confirmRemove(Context context, SessionInfo session,
                                      Callback callback) {
        LinearLayout confirmation = column(context);
        confirmation.setPadding(dp(context, 8), dp(context, 8),
                dp(context, 8), dp(context, 8));
        MatchPresentation.ScoreStrip score =
                new MatchPresentation.ScoreStrip(context, session.state, false, 56,
                Gravity.CENTER);
        confirmation.addView(score, new LayoutParams(-1,
                dp(context, 56)));
        TextView identity = text(context,
                MatchDisplayNumbers.label(context, session.id),
                LandscapeMetrics.from(context).content(11), MUTED, false);
        identity.setGravity(Gravity.CENTER);
        confirmation.addView(identity, new LayoutParams(-1,
                dp(context, 24)));
        TextView question = text(context,
                "Remove from matches and player statistics?",
                LandscapeMetrics.from(context).content(14), MUTED, false);
        question.setGravity(Gravity.CENTER);
        question.setMaxLines(2);
        question.setPadding(0, dp(context, 4), 0, 0);
        confirmation.addView(question, new LayoutParams(-1, -2));

        new ClubDialog.Builder(context)
                .setTitle("REMOVE MATCH")
                .setView(confirmation)
                .setNegativeButton("Cancel", (dialog, which) -> {})
                .setPositiveButton("Remove", (dialog, which) -> callback.removeMatch(
                        session.id,
                        MatchPresentation.team(session.state, 0)
                                + " — " + MatchPresentation.team(session.state, 1)))
                .create()
                .show();
    }

    static LinearLayout matchCard(Context context, SessionInfo session, Runnable open) {
        return matchCard(context, session, open, false);
    }

    /**
     * A full-height card plus a trailing spacer as wide as the fixed left block, so the score
     * strip sits centred between equal margins.
     */
    static LinearLayout centeredLibraryCard(Context context, SessionInfo session, Runnable open) {
        LinearLayout card = matchCard(context, session, open, false);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        View railSpacer = new View(context);
        railSpacer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(railSpacer, new LayoutParams(
                dp(context, 3) + dp(context, metrics.setup(36))
                        + dp(context, metrics.setup(96)), 1));
        return card;
    }

    private static LinearLayout matchCard(Context context, SessionInfo session,
                                          Runnable open, boolean compact) {
        return matchCard(context, session, open, compact,
                quotaIssue(session.id));
    }

    /**
     * Card layout: a status-coloured accent bar, then a fixed block with the display number and a
     * column of status, date and mode, then the score strip filling the rest.
     */
    private static LinearLayout matchCard(Context context, SessionInfo session,
                                          Runnable open, boolean compact, String quotaReason) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        LinearLayout card = row(context);
        card.setBaselineAligned(false);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundColor(PANEL);
        card.setMinimumHeight(dp(context, metrics.setup(compact ? 64 : 72)));

        View accent = new View(context);
        accent.setBackgroundColor(libraryStatusColor(MatchPresentation.canceled(session.state)
                ? "CANCELED" : MatchPresentation.status(session.state)));
        LayoutParams accent_layout = new LayoutParams(dp(context, 3), -1);
        accent_layout.topMargin = accent_layout.bottomMargin = dp(context, metrics.setup(6));
        card.addView(accent, accent_layout);

        LinearLayout copyTarget = row(context);
        LinearLayout details = copyTarget;
        copyTarget.setBaselineAligned(false);
        copyTarget.setTag("match-copy-identity");
        copyTarget.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(copyTarget,
                new LayoutParams(dp(context, metrics.setup(36)) + dp(context, metrics.setup(96)), -1));
        TextView id = metadata(context,
                MatchDisplayNumbers.label(context, session.id), 10, MUTED, false);
        id.setGravity(Gravity.CENTER);
        details.addView(id, new LayoutParams(
                dp(context, metrics.setup(36)), -1));
        LinearLayout meta = column(context);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(dp(context, metrics.setup(4)), 0,
                dp(context, metrics.setup(8)), 0);
        meta.setContentDescription("Match metadata");
        details.addView(meta, new LayoutParams(dp(context, metrics.setup(96)), -1));
        meta.addView(metadata(context,
                MatchPresentation.canceled(session.state)
                        ? "CANCELED" : MatchPresentation.statusCaption(session.state),
                10, libraryStatusColor(MatchPresentation.canceled(session.state)
                        ? "CANCELED" : MatchPresentation.status(session.state)), true),
                new LayoutParams(-1, dp(context, metrics.setup(compact ? 14 : 18))));
        // Local matches show lastEventMs as "dd.MM.yy HH:mm" in the default time zone. External
        // archives show their stored date text.
        TextView date = metadata(context, session.externalArchive == null
                ? new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ROOT)
                .format(new Date(session.lastEventMs)) : session.externalArchive.date,
                10, MUTED, false);
        date.setTag("match-list-date");
        id.setTag("match-list-id");
        meta.addView(date, new LayoutParams(-1,
                dp(context, metrics.setup(compact ? 14 : 18))));
        TextView mode = metadata(context, MatchPresentation.mode(session.state),
                9, MUTED, false);
        if (session.state.mode == MatchEngine.Mode.SHOOT_OUT) mode.setTypeface(
                ClubStyle.shootOutTypeface(context));
        meta.addView(mode, new LayoutParams(-1,
                dp(context, metrics.setup(compact ? 14 : 18))));

        MatchPresentation.ScoreStrip score =
                new MatchPresentation.ScoreStrip(context, session.state,
                false, 58, Gravity.CENTER, true);
        score.setContentScale(metrics.setupScale);
        score.setLibraryStyle();
        card.addView(score, new LayoutParams(0, dp(context, metrics.setup(40)), 1));
        MatchImageShare.attach(score, open);

        // Long-pressing the id block copies the raw session id, not the display number.
        details.setOnLongClickListener(view -> {
            copyId(context, session.id, view);
            return true;
        });
        details.setForeground(ProfilePressFeedback.surface(context));
        LibraryHoldFeedback.attach(details);
        details.setContentDescription("Match ID " + session.id
                + ". Hold to copy. Hold the scoreboard to share.");
        // Without an open action the card is not made clickable or focusable and keeps no click
        // description.
        if (open != null) {
            card.setFocusable(true);
            card.setOnClickListener(view -> {
                feedback(view, "OPEN");
                open.run();
            });
            // Taps on the id block go through the card's click, so they give the same feedback and
            // open.
            details.setOnClickListener(view -> card.performClick());
            card.setContentDescription("Statistics: "
                    + MatchPresentation.team(session.state, 0) + " against "
                    + MatchPresentation.team(session.state, 1)
                    + ", " + MatchPresentation.status(session.state));
        }
        // Quota dims the card to .38. Its children get the same listeners but are reset to full
        // alpha, because they already draw inside the dimmed card. This also replaces the
        // copy-on-hold listener with the reason notice.
        if (quotaReason != null) {
            quotaAction(card, quotaReason);
            for (View child : new View[]{details, score}) {
                quotaAction(child, quotaReason);
                child.setAlpha(1f);
            }
        }
        return card;
    }

    /**
     * Single-line metadata text whose size is scaled by setup metrics and can autosize down by 2sp
     * to fit.
     */
    private static TextView metadata(Context c, String value, int sp, int color, boolean bold) {
        LandscapeMetrics metrics = LandscapeMetrics.from(c);
        TextView view = new ClubStyle.OpticalTitle(c);
        view.setText(value);
        view.setTextColor(color);
        view.setTypeface(bold ? ClubStyle.bold(c) : ClubStyle.regular(c));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setHorizontallyScrolling(false);
        view.setTextSize(metrics.setup(sp));
        view.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.setup(sp - 2), metrics.setup(sp), 1,
                TypedValue.COMPLEX_UNIT_SP);
        return view;
    }

    /**
     * Does nothing when no clipboard service is available. Otherwise it copies, then gives tap
     * feedback, an accessibility announcement and an on-screen notice.
     */
    private static void copyId(Context context, String matchId, View view) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("Match ID", matchId));
        feedback(view);
        view.announceForAccessibility("Match ID copied");
        AppNotice.show(context, "MATCH ID: " + matchId + " · COPIED");
    }

    /**
     * Replaces any current banner. If the deadline has already passed, none is shown. The new
     * banner is added last in this vertical layout, under the list and under the keyboard if open.
     */
    public void showRemovalUndo(String matchId, String resultLabel, long deadlineElapsedRealtime,
                                Runnable restore) {
        if (removalUndo != null) removeView(removalUndo);
        if (deadlineElapsedRealtime <= SystemClock.elapsedRealtime()) {
            removalUndo = null;
            return;
        }
        removalUndo = new RemovalUndo(getContext(), matchId, resultLabel,
                deadlineElapsedRealtime, restore);
        LayoutParams layout = removalNoticeBounds(getContext());
        addView(removalUndo, layout);
    }

    public void hideRemovalUndo() {
        if (removalUndo == null) return;
        removeView(removalUndo);
        removalUndo = null;
    }

    /**
     * Drops any held snapshot, since it may still contain the match, and records the removal so
     * later snapshots hide it. It keeps the session for a restore and swaps in a new matches array
     * so the next render re-indexes. The row is hidden from accessibility while it animates out.
     */
    public void matchRemoved(String matchId) {
        deferredSnapshots = null;
        refreshDeferred = false;
        confirmedRemovals.saved(matchId);
        ArrayList<SessionInfo> next = new ArrayList<>();
        for (SessionInfo session : matches) {
            if (matchId.equals(session.id)) removedSnapshots.put(matchId, session);
            else next.add(session);
        }
        matches = next.toArray(new SessionInfo[0]);
        View target = list.findViewWithTag(matchId);
        if (target != null) target.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        LibraryRemovalMotion.remove(list, target, () -> {
            // When several removals overlap, only the last one to finish renders and replays the
            // held snapshot.
            if (LibraryRemovalMotion.running(list)) return;
            render(false);
            if (refreshDeferred) {
                SessionInfo[] deferred = deferredSnapshots;
                deferredSnapshots = null;
                refreshDeferred = false;
                updateSessions(deferred);
            }
        });
    }

    /**
     * Unhides the id and, if this view still holds the removed session, puts it back unless a
     * newer snapshot already did. Then it renders and animates the row in, if the row is among
     * those rendered. Once no animation runs, a snapshot that arrived meanwhile is replayed.
     */
    public void matchRestored(String matchId) {
        deferredSnapshots = null;
        refreshDeferred = false;
        confirmedRemovals.restored(matchId);
        SessionInfo restored = removedSnapshots.remove(matchId);
        if (restored == null) return;
        ArrayList<SessionInfo> next = new ArrayList<>(Arrays.asList(matches));
        boolean present = false;
        for (SessionInfo session : next) {
            if (matchId.equals(session.id)) present = true;
        }
        if (!present) next.add(restored);
        matches = next.toArray(new SessionInfo[0]);
        render(false);
        LibraryRemovalMotion.reveal(list, list.findViewWithTag(matchId), () -> {
            if (LibraryRemovalMotion.running(list) || !refreshDeferred) return;
            SessionInfo[] deferred = deferredSnapshots;
            deferredSnapshots = null;
            refreshDeferred = false;
            updateSessions(deferred);
        });
    }

    /**
     * Full-width params with small margins and horizontal centring. RemovalNotice then caps the
     * measured width, so wide screens get a centred strip.
     */
    static LayoutParams removalNoticeBounds(Context context) {
        LayoutParams layout = new LayoutParams(-1,
                dp(context,
                        LandscapeMetrics.from(context).content(
                                44)));
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.topMargin = layout.bottomMargin = dp(context, 4);
        layout.leftMargin = layout.rightMargin = dp(context, 8);
        return layout;
    }

    /**
     * Undo button with an icon and the countdown text, sized by the given scale. Tap feedback runs
     * before restore.
     */
    static Button removalUndoButton(Context context, float scale, Runnable restore) {
        SetupControls.CentredButton button = new SetupControls.CentredButton(context);
        button.icon("undo");
        button.setTextSize(13 * scale);
        button.setTypeface(ClubStyle.bold(context));
        button.setTextColor(CREAM);
        button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        button.setBackground(ProfilePressFeedback.surface(context));
        button.setTooltipText("Undo removal");
        button.setOnClickListener(view -> {
            feedback(view);
            restore.run();
        });
        return button;
    }

    /**
     * Icon-only button: a 24dp icon centred in a press-aware frame, whose size comes from the
     * caller's layout params. The description doubles as the tooltip, and the tag
     * "match-list-icon:<name>" identifies it.
     */
    static View iconAction(Context context, String description, String name,
                           Runnable run) {
        FrameLayout button = new IconActionTarget(context);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new ControlIcon(name, CREAM));
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(icon, new FrameLayout.LayoutParams(
                dp(context, 24), dp(context, 24), Gravity.CENTER));
        button.setForeground(ProfilePressFeedback.icon(context));
        button.setTag("match-list-icon:" + name);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            feedback(view);
            run.run();
        });
        return button;
    }

    /**
     * Rail background: a near-black fill with a 1dp line on its left edge. Alpha and colour
     * filters are ignored and it always reports itself opaque.
     */
    static Drawable actionRail(Context context) {
        return new Drawable() {
            private final Paint paint = new Paint();
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(0xFF070909);
                canvas.drawRect(bounds, paint);
                paint.setColor(LINE);
                canvas.drawRect(bounds.left, bounds.top,
                        bounds.left + dp(context, 1), bounds.bottom, paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    static Drawable libraryTabSurface(Context context, boolean selected) {
        return ClubStyle.tabSurface(context, selected);
    }

    /**
     * Formats one entry of an int array, showing "—" when the array is null, too short or holds a
     * negative. For example, ({4, -1}, 1) gives "—" and ({4}, 0) gives "4".
     */
    static String number(int[] values, int index) {
        return values == null || values.length <= index || values[index] < 0 ? "—"
                : String.valueOf(values[index]);
    }

    /**
     * Bold name text of up to three lines that autosizes from 18sp down to 11sp before
     * ellipsizing.
     */
    static TextView name(Context context, String value, int gravity) {
        TextView view = text(context, value, 18, CREAM, true);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setMaxLines(3);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        view.setContentDescription(value);
        return view;
    }

    /**
     * Base text style. The "tnum" feature gives figures equal widths so numbers line up across
     * rows.
     */
    static TextView text(Context context, String value, int sp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(strong ? ClubStyle.bold(context) : ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum");
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static Button action(Context context, String value, boolean strong, Runnable run) {
        return action(context, value, strong, run, false);
    }

    /**
     * staticText chooses InkButton over a plain Button. A newline in the value allows two lines,
     * otherwise one. Minimum sizes are zeroed so layout params alone set the size. Disabled
     * buttons get grey text and the dark surface, focused ones a highlight, and strong ones a
     * green fill, all under a ripple.
     */
    private static Button action(Context context, String value, boolean strong,
                                 Runnable run, boolean staticText) {
        Button button = staticText ? new InkButton(context) : new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setIncludeFontPadding(false);
        boolean singleLine = value.indexOf('\n') < 0;
        button.setSingleLine(singleLine);
        button.setMaxLines(singleLine ? 1 : 2);
        button.setHorizontallyScrolling(false);
        button.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        button.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setTextColor(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled}, {}
        }, new int[]{0xFF676B70, CREAM}));
        button.setTypeface(strong ? ClubStyle.bold(context) : ClubStyle.regular(context));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        StateListDrawable surface = new StateListDrawable();
        surface.addState(new int[]{-android.R.attr.state_enabled}, surface(context, 0xFF141918));
        surface.addState(new int[]{android.R.attr.state_focused},
                surface(context, strong ? 0xFF246B4C : 0xFF223A30));
        surface.addState(new int[]{}, surface(context, strong ? 0xFF246B4C : 0xFF1C2321));
        button.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(strong ? 0x22151617 : 0x22EDEAE3), surface, null));
        button.setOnClickListener(view -> {
            feedback(view);
            run.run();
        });
        return button;
    }

    /**
     * Styled search field. The keyboard's search action hides input and drops focus, and a search
     * icon shows only while the field is empty.
     */
    static EditText search(Context context, String hint, String value) {
        EditText field = new SearchField(context);
        field.setSingleLine(true);
        field.setTextSize(15);
        field.setTextColor(CREAM);
        field.setHintTextColor(MUTED);
        field.setTypeface(ClubStyle.regular(context));
        field.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setText(value);
        StateListDrawable fieldSurface = new StateListDrawable();
        fieldSurface.addState(new int[]{android.R.attr.state_focused},
                surface(context, 0xFF070909, 0xFF4F8066));
        fieldSurface.addState(new int[]{},
                surface(context, 0xFF070909, LINE));
        field.setBackground(fieldSurface);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setTypeface(ClubStyle.regular(context));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            hideInput(field);
            field.clearFocus();
            return true;
        });
        // setCompoundDrawables uses the drawable's own bounds, so the icon is given 20dp bounds
        // before being set. An empty slot is set when text exists.
        Runnable icons = () -> {
            Drawable icon = field.length() == 0 ? new ControlIcon("search", MUTED) : null;
            if (icon != null) icon.setBounds(0, 0, dp(context, 20), dp(context, 20));
            field.setCompoundDrawables(icon, null, null, null);
            field.setCompoundDrawablePadding(dp(context, 8));
        };
        field.addTextChangedListener(watcher(icons));
        icons.run();
        return field;
    }

    /**
     * Makes a field display-only: no focus, caret, soft keyboard or long-press menu, and a tap
     * runs open.
     */
    static void inlineSearchField(EditText field, Runnable open) {
        field.setShowSoftInputOnFocus(false);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setLongClickable(false);
        field.setOnClickListener(view -> open.run());
    }

    static int headerSearchHeight(Context context) {
        return dp(context, LandscapeMetrics.from(context).tablet ? 48 : 44);
    }

    static EditText headerSearch(Context context, String hint, String value) {
        EditText field = search(context, hint, value);
        field.setTextSize(LandscapeMetrics.from(context).tablet ? 16 : 14);
        field.setIncludeFontPadding(false);
        field.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return field;
    }

    /**
     * Only SearchField can mirror a caret. Other EditText types are ignored, and a null source
     * stops mirroring.
     */
    static void mirrorSearchCursor(EditText visible, EditText source) {
        if (visible instanceof SearchField) ((SearchField) visible).mirror(source);
    }

    /**
     * Derives a feedback kind from the upper-cased content description, or from the text when
     * there is none. For example, "Back to list" gives BACK, "New match" gives CREATE, "MATCHES"
     * also gives CREATE, and "Statistics: ..." gives CHOICE.
     */
    static void feedback(View view) {
        String label = view.getContentDescription() == null
                ? "" : view.getContentDescription().toString().toUpperCase(Locale.ROOT);
        if (label.isEmpty() && view instanceof TextView) {
            label = ((TextView) view).getText().toString().toUpperCase(Locale.ROOT);
        }
        String kind = label.startsWith("BACK") || label.startsWith("CLOSE")
                || label.equals("RETURN HOME") ? "BACK"
                : label.contains("NEW MATCH") || label.startsWith("CREATE")
                ? "CREATE"
                : label.equals("MATCHES") || label.equals("PLAYERS")
                || label.equals("PRACTICE")
                ? "CREATE"
                : "CHOICE";
        feedback(view, kind);
    }

    static void feedback(View view, String kind) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers until an Activity is reached, stopping if a wrapper
        // returns itself or a null base.
        while (context instanceof ContextWrapper
                && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        if (context instanceof MainActivity) {
            ((MainActivity) context).interfaceFeedback(view, kind);
        } else if (context instanceof MarkerActivity) {
            ((MarkerActivity) context).interfaceFeedback(view, kind);
        } else if (context instanceof PhoneRemoteActivity) {
            ((PhoneRemoteActivity) context).interfaceFeedback(view, kind);
        } else if (context instanceof ShareImageActivity) {
            ((ShareImageActivity) context).interfaceFeedback(view, kind);
        }
        // The haptic pulse is skipped when the activity's own "vibration" preference is off, which
        // defaults to on. A context that is not an Activity skips the check.
        if (context instanceof Activity
                && !((Activity) context).getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("vibration", true)) return;
        // Vibrates only while TapFeedbackScope has a tap pending, and marks it delivered only if
        // the haptic call reports success.
        if (TapFeedbackScope.pending() && view.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP)) {
            TapFeedbackScope.delivered();
        }
    }

    /**
     * Needs a window token, so it does nothing for a view that is not attached.
     */
    static void hideInput(View view) {
        InputMethodManager input = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null && view.getWindowToken() != null) {
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Adapts a Runnable to a TextWatcher that runs once after each text change.
     */
    static TextWatcher watcher(Runnable run) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { run.run(); }
        };
    }

    static TextView section(Context context, String value) {
        TextView view = text(context, value, 11, MUTED, false);
        view.setLetterSpacing(0.04f);
        view.setPadding(dp(context, 12), dp(context, 14), dp(context, 12), dp(context, 8));
        return view;
    }

    static TextView note(Context context, String value) {
        TextView view = text(context, value, 12, MUTED, false);
        view.setPadding(dp(context, 4), dp(context, 10), dp(context, 4), dp(context, 10));
        return view;
    }

    /**
     * Centred empty-state block. The body line is added only when non-empty.
     */
    static LinearLayout empty(Context context, String title, String body) {
        LinearLayout layout = column(context);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(context, 24), dp(context, 48),
                dp(context, 24), dp(context, 28));
        TextView heading = text(context, title, 20, CREAM, true);
        heading.setGravity(Gravity.CENTER);
        layout.addView(heading, new LayoutParams(-1, -2));
        if (body != null && !body.isEmpty()) {
            TextView copy = note(context, body);
            copy.setGravity(Gravity.CENTER);
            layout.addView(copy, new LayoutParams(-1, -2));
        }
        return layout;
    }

    /**
     * Adds a full-width, wrap-height child with an 8dp gap below it.
     */
    static void addCard(LinearLayout parent, View view) {
        LayoutParams layout = new LayoutParams(-1, -2);
        layout.setMargins(0, 0, 0, dp(parent.getContext(), 8));
        parent.addView(view, layout);
    }

    /**
     * Appends a 42dp comparison row: first value, a fixed 146dp label column, second value. The
     * values autosize from 18sp down to 11sp, the label from 14sp down to 9sp, and a 1dp bottom
     * margin separates rows.
     */
    static void metric(LinearLayout parent, String label, String first, String second) {
        Context context = parent.getContext();
        LinearLayout row = row(context);
        row.setBaselineAligned(false);
        row.setBackgroundColor(PANEL);
        TextView left = metricText(context, first, 18, CREAM);
        TextView center = metricText(context, label, 14, MUTED);
        TextView right = metricText(context, second, 18, CREAM);
        left.setGravity(Gravity.CENTER);
        right.setGravity(Gravity.CENTER);
        center.setGravity(Gravity.CENTER);
        center.setPadding(dp(context, 6), dp(context, 3),
                dp(context, 6), dp(context, 3));
        center.setSingleLine(true);
        center.setHorizontallyScrolling(false);
        center.setAutoSizeTextTypeUniformWithConfiguration(
                9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        left.setSingleLine(true);
        right.setSingleLine(true);
        left.setHorizontallyScrolling(false);
        right.setHorizontallyScrolling(false);
        left.setAutoSizeTextTypeUniformWithConfiguration(
                11, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        right.setAutoSizeTextTypeUniformWithConfiguration(
                11, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        row.addView(left, new LayoutParams(0, dp(context, 42), 1));
        row.addView(center, new LayoutParams(dp(context, 146), dp(context, 42)));
        row.addView(right, new LayoutParams(0, dp(context, 42), 1));
        LayoutParams layout = new LayoutParams(-1, dp(context, 42));
        layout.setMargins(0, 0, 0, dp(context, 1));
        row.setLayoutParams(layout);
        LandscapeMetrics.from(context).sizeSetupBody(row);
        parent.addView(row);
    }

    private static TextView metricText(Context context, String value, int sp, int color) {
        TextView view = new ClubStyle.OpticalTitle(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum");
        return view;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 1.5dp is 3px at density 2
     * and 2px at density 1.5.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable surface(Context context, int fill) {
        return surface(context, fill, LINE);
    }

    /**
     * Rounded rectangle with 3dp corners and a 1dp stroke. The one-argument form uses LINE for the
     * stroke.
     */
    static Drawable surface(Context context, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, 3));
        shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /**
     * Padded ImageView button showing the stats icon or the back icon, with a ripple, tooltip and
     * tap feedback.
     */
    static View icon(Context context, String description, boolean chart, Runnable run) {
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new ControlIcon(chart ? "stats" : "back", CREAM));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(context, 10), dp(context, 10),
                dp(context, 10), dp(context, 10));
        icon.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x22EDEAE3), null, null));
        icon.setContentDescription(description);
        icon.setTooltipText(description);
        icon.setFocusable(true);
        icon.setOnClickListener(view -> {
            feedback(view);
            run.run();
        });
        return icon;
    }

    /**
     * Touch target used by iconAction. The frame, not the icon, receives touches, since the icon
     * is hidden from accessibility and has no listeners.
     */
    private static final class IconActionTarget extends FrameLayout {
        IconActionTarget(Context context) {
            super(context);
        }

        /**
         * Pressed is forced only when super consumed the down event and the frame is enabled and
         * clickable. Release and cancel keep the framework's own handling.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            boolean result = super.onTouchEvent(event);
            // Show the pressed state as soon as the touch goes down.
            if (result && event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && isEnabled() && isClickable()) setPressed(true);
            return result;
        }
    }
}
