/*
 * Shows recorded player statistics in three screens built in place: a searchable, sortable player
 * library that appends rows in batches; a single-player profile with paged statistics; and a
 * two-player head-to-head comparison. Each screen rebuild starts in header(), which tears down the
 * previous screen's loaders, rows and child views. New books arrive through updateBook(). It
 * defers them while a touch, an editor dialog or a removal animation is active, and applies them
 * later from a posted callback. Statistics pages read statisticsBook(), which swaps in a book
 * filtered to the chosen date range on a background thread. Player deletion waits five seconds for
 * an undo before it is saved, and NavigationState captures enough state to rebuild the current
 * screen later.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Recorded-history player statistics, profiles and head-to-head comparison. */
public final class PlayersView extends LinearLayout {
	/**
	 * Number of rows appended per batch, for both library rows and the initial or reset value of
	 * limit.
	 */
	private static final int LIBRARY_BATCH = 8;
    /**
     * The book currently rendered. After projectSavedPlayers it is the projected result, so it can
     * differ from sourceBook.
     */
    private PlayerStats.Book book;
    /**
     * The book most recently supplied from outside or resolved during projection.
     * projectSavedPlayers compares it by identity to detect a newer book arriving mid-projection.
     */
    private PlayerStats.Book sourceBook;
    /**
     * Maps a profile key to its display number, used for the "#n" ID column, the ID sort and "#"
     * searches. It is replaced from presentation on every book change.
     */
    private Map<String, Long> playerNumbers = Collections.emptyMap();
    private final Runnable back;
    private final MatchArchiveView.Callback matchActions;
    private final Consumer<String> openMatch;
    private final PlayerHistory history;
    /**
     * Snapshot derived from the current book by history.viewSnapshot(). directory and
     * playerNumbers are copied out of it each time it is rebuilt, so the three must be refreshed
     * together.
     */
    private PlayerHistory.ViewSnapshot presentation;
    private PlayerHistory.DirectorySnapshot directory;
	private String query = "";
	/**
	 * Number of library rows the current render may show. Query, sort and locked-filter changes
	 * reset it to LIBRARY_BATCH, and appendLibraryBatch grows it by one batch at a time.
	 */
	private int limit = LIBRARY_BATCH;
	/**
	 * Filtered and sorted profiles for the current library render. renderedLibraryCount counts how
	 * many of them already have a row in body.
	 */
	private ArrayList<PlayerStats.Profile> libraryRows = new ArrayList<>();
	private int renderedLibraryCount;
	private LibraryBatchLoader libraryLoader;
	/**
	 * Row builder installed by the library refresh. It is null whenever the library is not on
	 * screen, which also stops libraryLoader from appending.
	 */
	private Consumer<PlayerStats.Profile> appendLibraryRow;
	/**
	 * Refresh closure of the library screen currently built, or null while a profile or comparison
	 * is shown. A posted query render compares against it to detect that the screen was rebuilt
	 * meanwhile.
	 */
	private Runnable refreshLibrary;
	/**
	 * Pending debounced search render. It is non-null only while the 80 ms delay after a keystroke
	 * is running, and the library loader waits while it is set.
	 */
	private Runnable queryRender;
	private final ArrayList<SyncStore.SessionInfo> savedMatchRows = new ArrayList<>();
	private final HashSet<String> renderedSavedMatchIds = new HashSet<>();
	private LibraryBatchLoader savedMatchLoader;
	private View savedMatchMore;
	private View libraryMore;
	private int renderedSavedMatchCount;
	private int savedMatchLimit;
	/**
	 * Number of saved matches shown, per scope string (player or pair plus period). It keeps
	 * insertion order so the oldest scope can be evicted once more than 64 are stored.
	 */
	private final LinkedHashMap<String, Integer> savedMatchLimits = new LinkedHashMap<>();
	private String savedMatchScope = "";
	/**
	 * Sort identifier: 0 ID, 1 name, 2 matches, 3 won, 4 highest break, 5 country, 6 win rate, as
	 * mapped by sortIds in showLibrary. The default 2 with sortAscending false lists the most
	 * matches first.
	 */
	private int sortColumn = 2;
	private boolean sortAscending;
	private boolean lockedOnly;
    /**
     * True only while the plain library is shown. It is false on profiles, on comparisons and on
     * the opponent picker.
     */
    private boolean library = true;
	/**
	 * Library scroll position captured on the first move from library to profile, restored when
	 * the library is rebuilt on the way back.
	 */
	private LibraryViewport libraryReturn;
	private LibraryViewport restoredStatisticsViewport;
	/**
	 * Set only while restoreNavigationState builds a profile or comparison, so
	 * showInitialStatistics can take the saved page, expanded rows and viewport.
	 */
	private NavigationState restoringStatistics;
    private String profileKey;
    private Runnable pageBack;
    private LinearLayout body;
	private ScrollView listScroll;
    /**
     * Sort cache key. orderedPlayers is reused while orderedBook, orderedSortColumn and
     * orderedAscending still match the current book and sort; header() nulls orderedBook to force
     * a re-sort.
     */
    private PlayerStats.Book orderedBook;
    private final ArrayList<View> searchChrome = new ArrayList<>();
    private View activeSearchBox;
    private SetupKeyboardView searchKeyboard;
    private ArrayList<PlayerStats.Profile> orderedPlayers;
	private int orderedSortColumn = -1;
	private boolean orderedAscending;
    private boolean comparing;
    /**
     * Period-filtered book. It is valid only while periodSource is the same object as book, which
     * statisticsBook() checks before using it.
     */
    private PlayerStats.Book periodBook;
    private PlayerStats.Book periodSource;
    private View statisticsIdentity;
    private TextView statisticsIndicator;
    private TextView statisticsTitle;
    private TextView periodButton;
    private TextView comparisonCaption;
    private ImageView comparisonVersus;
    private ValueAnimator sharePulse;
	private boolean sharingImage;
    /**
     * Set when a page change starts and cleared when renderStatisticsPage runs, so a second arrow
     * tap or swipe during the transition is ignored.
     */
    private boolean statisticsPagePending;
    private boolean headToHeadPage;
    private int statisticsPage;
    /**
     * Incremented to invalidate background period filtering; a result whose captured generation no
     * longer matches is dropped.
     */
    private int periodGeneration;
    /**
     * Together with periodTo, the pair Long.MIN_VALUE and Long.MAX_VALUE means all time, which
     * needs no filtering and is tested throughout.
     */
    private long periodFrom = Long.MIN_VALUE;
    private long periodTo = Long.MAX_VALUE;
    private PlayerPeriodDialog periodDialog;
	private String first;
	private String second;
	/**
	 * Where returnFromComparison goes back to: the profile key if the comparison was started from
	 * a profile, or null for the library, plus that profile's page and scroll offset.
	 */
	private String comparisonReturnProfile;
	private int comparisonReturnPage;
    private int comparisonReturnScroll;
	/**
	 * Number of body children included in the share image, set before the saved-match list is
	 * appended; -1 captures the whole body.
	 */
	private int shareBodyLimit = -1;
	private PlayerEditor playerEditor;
	/**
	 * Keys of players whose deletion is being saved. The library filter and the locked count skip
	 * them so the row does not reappear while the save is in progress.
	 */
	private final HashSet<String> playerRemovalsInFlight = new HashSet<>();
	private final ConfirmedRemovals confirmedMatchRemovals = new ConfirmedRemovals();
	/**
	 * Match IDs restored by undo. Their row animates in once when it is next appended, and the ID
	 * is then removed from the set.
	 */
	private final HashSet<String> revealMatches = new HashSet<>();
	/**
	 * Disclosure keys whose detail panel is open. The set survives re-renders of the same route
	 * and is cleared on a new profile or comparison.
	 */
	private final HashSet<String> expanded = new HashSet<>();
	private int searchResultCount;
	private View previousPage;
	private View nextPage;
	private View removalNotice;
	/**
	 * Timer step that updates the undo countdown each second. It is one fixed instance so
	 * removeCallbacks can cancel it.
	 */
	private final Runnable removalTick = this::updateRemovalNotice;
	private MatchArchiveView.RemovalUndo matchRemovalNotice;
	private PlayerStats.Profile pendingRemoval;
	private String savedMatchAnchor;
	/**
	 * elapsedRealtime at which the staged deletion commits on its own; undo is honoured only
	 * before it.
	 */
	private long removalDeadline;
	private boolean touchInProgress;
	private boolean refreshPosted;
	private boolean refreshDeferred;
	/**
	 * Incremented on each ACTION_DOWN and on detach. A posted refresh runs only if no newer
	 * gesture began after it was posted.
	 */
	private int touchGeneration;
	private Runnable refreshCallback;
	private PlayerStats.Book deferredBook;
    /**
     * Page titles; the array length sets how many pages each mode cycles through and where page
     * indices are clamped.
     */
    private static final String[] PROFILE_PAGES = {"RESULTS", "BREAK PROFILE & SUCCESS"};
    private static final String[] COMPARE_PAGES = {"HEAD-TO-HEAD", "WIN & SUCCESS", "BREAK PROFILE"};
    /**
     * Main constructor. When showLibrary is false nothing is built, and the view stays empty until
     * restoreNavigationState or another entry point fills it.
     */
    PlayersView(Context context, PlayerStats.Book sourceBook, Runnable backAction,
			MatchArchiveView.Callback actions, boolean showLibrary) {
        super(context);
        this.sourceBook = sourceBook;
        back = backAction;
        matchActions = actions;
        // Saved-match statistics requests are routed to the callback's statistics action.
        openMatch = actions::statistics;
        history = new PlayerHistory(context);
		book = sourceBook;
		// The initial book is shown unprojected, with its directory, numbers and capacity taken
		// from a snapshot of it.
		presentation = history.viewSnapshot(sourceBook);
		directory = presentation.directory;
		playerNumbers = presentation.numbers;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xFF0B1110);
		setPadding(MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 8),
				MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 8));
        if (showLibrary) showLibrary(false);
    }
	/**
	 * Removes a pending debounced search render so it cannot run against a screen that has
	 * changed.
	 */
	private void cancelQueryRender() {
		if (queryRender != null) removeCallbacks(queryRender);
		queryRender = null;
	}
	/**
	 * Replaces the header chrome with the inline search keyboard below the list. The guard stops a
	 * second tap from stacking another keyboard.
	 */
	private void openSearch(EditText box) {
		if (searchKeyboard != null) return;
		MatchArchiveView.feedback(box);
		for (View view : searchChrome) view.setVisibility(View.GONE);
		searchKeyboard = SetupKeyboardView.librarySearch(
				getContext(), "SEARCH PLAYERS", query, box::setText,
				this::closeSearch, () -> MatchArchiveView.feedback(this));
		searchKeyboard.setSearchResultCount(searchResultCount);
		// The scroll position is captured before the keyboard changes the layout and restored
		// after the refresh, so the reader keeps their place.
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
		// On tablets the keyboard reports its pixel height directly; otherwise its dp height is
		// passed through the landscape content scale.
		addView(searchKeyboard, new LayoutParams(-1, LandscapeMetrics.from(getContext()).tablet
				? searchKeyboard.preferredHeightPixels(0)
				: MatchArchiveView.dp(getContext(), LandscapeMetrics.from(getContext())
				.content(searchKeyboard.preferredHeightDp(0)))));
		// Re-running the refresh switches rows to the compact 48 dp height and hides the column
		// headings while the keyboard is open.
		if (refreshLibrary != null) refreshLibrary.run();
		viewport.restore(listScroll, body);
		searchKeyboard.editor().requestFocus();
		// Cursor position in the inline editor is mirrored into the header box while searching.
		MatchArchiveView.mirrorSearchCursor(box, searchKeyboard.editor());
	}
	/**
	 * Reverses openSearch: removes the keyboard, shows the search box and chrome again, and
	 * re-renders full-height rows. The pending query render is cancelled first, so a search typed
	 * in the last 80 ms is not applied by the debounce.
	 */
	private void closeSearch() {
		if (searchKeyboard == null) return;
		cancelQueryRender();
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
		// Cursor mirroring stops before the keyboard view is removed.
		if (activeSearchBox instanceof MatchArchiveView.LibrarySearch) {
			MatchArchiveView.mirrorSearchCursor(
					((MatchArchiveView.LibrarySearch) activeSearchBox).editor, null);
		}
		MatchArchiveView.hideInput(searchKeyboard);
		removeView(searchKeyboard);
		searchKeyboard = null;
		if (activeSearchBox != null) {
			activeSearchBox.setVisibility(View.VISIBLE);
		}
		for (View view : searchChrome) view.setVisibility(View.VISIBLE);
		if (refreshLibrary != null) refreshLibrary.run();
		viewport.restore(listScroll, body);
		requestFocus();
	}
	/**
	 * Back is handled in this order: first close the search keyboard, then run the current page's
	 * back action outside the plain library. Returning false lets the host handle back from the
	 * library itself.
	 */
	public boolean handleBack() {
		if (searchKeyboard != null) {
			closeSearch();
			return true;
		}
		if (!library && pageBack != null) {
			pageBack.run();
			return true;
		}
		return false;
	}
	public NavigationState navigationState() {
		return new NavigationState(this);
	}
	/**
	 * Copies the saved fields back, then picks a route. It shows the comparison if both players
	 * still exist, the profile if it still exists, and otherwise the library, or the picker when
	 * the saved state was picking and its first player still exists.
	 */
	public void restoreNavigationState(NavigationState state) {
		if (state == null) return;
		query = state.query;
		sortColumn = state.sort;
		sortAscending = state.ascending;
		lockedOnly = state.lockedOnly;
		limit = state.limit;
		periodFrom = state.from;
		periodTo = state.to;
		first = state.first;
		second = state.second;
		comparisonReturnProfile = state.comparisonReturn;
		comparisonReturnPage = state.comparisonPage;
		comparisonReturnScroll = state.comparisonScroll;
		savedMatchLimits.clear();
		savedMatchLimits.putAll(state.savedMatchLimits);
		// An all-time range needs no background filtering, so the period book is set to the
		// current book straight away.
		if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
			periodBook = periodSource = book;
		}
		// Kept set while building the route, so showInitialStatistics restores page, expanded
		// disclosures and viewport from this state.
		restoringStatistics = state;
		if (state.comparison && book.find(first) != null && book.find(second) != null) {
			showComparison(true);
		} else if (state.profile != null && book.find(state.profile) != null) {
			showProfile(book.find(state.profile));
		} else {
			// On the library branch the saved list viewport is restored directly, and
			// libraryReturn is left untouched.
			restoringStatistics = null;
			showLibrary(state.picking && book.find(first) != null);
			state.viewport.restore(listScroll, body);
			return;
		}
		restoringStatistics = null;
		// Assigned after the route is built because showProfile captures the current library
		// scroll into libraryReturn; the saved one must replace it.
		libraryReturn = state.libraryViewport;
	}
	/**
	 * Applies a new source book. It returns early on null, and defers the book while a removal
	 * animation, a touch, a posted post-touch refresh or the player editor is active. Otherwise it
	 * rebuilds the snapshot and re-renders the library in place. A profile whose player
	 * disappeared falls back to the library, and other statistics are re-rendered either
	 * unfiltered or after refiltering the chosen period.
	 */
	public void updateBook(PlayerStats.Book current) {
		if (current == null) return;
        // Only the latest deferred book is kept; an earlier deferred one is overwritten.
        if (body != null && LibraryRemovalMotion.running(body)) {
            deferredBook = current;
            refreshDeferred = true;
            return;
        }
		// Refreshing mid-touch or while editing would disturb the user; apply it later.
		if (touchInProgress || refreshPosted || playerEditor != null) {
			deferredBook = current;
			refreshDeferred = true;
			return;
		}
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
		sourceBook = current;
		book = current;
		presentation = history.viewSnapshot(book);
		directory = presentation.directory;
		playerNumbers = presentation.numbers;
		// The library and the opponent picker both have no profileKey and are not comparing, so
		// both refresh through refreshLibrary.
		if (profileKey == null && !comparing) {
			if (refreshLibrary != null) refreshLibrary.run();
		} else {
			// The current profile was removed from the new book, so the library is rebuilt and the
			// scroll restore below is skipped.
			if (profileKey != null && book.find(profileKey) == null) {
				showLibrary(false);
				return;
			}
			if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
				periodBook = periodSource = book;
				renderStatisticsPage();
			} else {
				// With a date range set, refiltering runs in the background and the page renders
				// when it finishes; until then the previous render stays on screen.
				applyPeriod(periodFrom, periodTo);
			}
		}
		viewport.restore(listScroll, body);
	}
	/**
	 * Tracks gestures so book refreshes wait until a touch ends. On ACTION_DOWN any refresh posted
	 * by an earlier gesture is cancelled. On the matching up or cancel, a callback is posted that
	 * applies the deferred book, unless another gesture has started by then.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchGeneration++;
			if (refreshCallback != null) removeCallbacks(refreshCallback);
			refreshCallback = null;
			refreshPosted = false;
			touchInProgress = true;
		}
		// Read after a possible increment, so it identifies the gesture this event belongs to.
		int generation = touchGeneration;
		try {
			return super.dispatchTouchEvent(event);
		} finally {
			// If the generation changed during dispatch, for example because the view was
			// detached, no refresh is posted for this event.
			if (generation == touchGeneration && (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL)) {
				touchInProgress = false;
				refreshPosted = true;
				// Posting rather than applying at once lets work queued while dispatching this up
				// event run first. refreshPosted keeps updateBook deferring until the callback
				// runs.
				refreshCallback = () -> {
					if (generation != touchGeneration) return;
					refreshCallback = null;
					refreshPosted = false;
					if (!touchInProgress && refreshDeferred) {
						PlayerStats.Book pending = deferredBook;
						deferredBook = null;
						refreshDeferred = false;
						updateBook(pending);
					}
				};
				post(refreshCallback);
			}
		}
	}
	/**
	 * Stops everything that could act on this view after it leaves the window: loaders, the query
	 * render, the editor dialog, the period dialog, the share pulse and posted refreshes. Bumping
	 * touchGeneration and periodGeneration makes late callbacks ignore their results.
	 */
	@Override
	protected void onDetachedFromWindow() {
        if (body != null) LibraryRemovalMotion.cancel(body);
		if (libraryLoader != null) libraryLoader.suspend();
		if (savedMatchLoader != null) savedMatchLoader.suspend();
		cancelQueryRender();
		// A staged deletion is committed, not discarded, when the view goes away. false skips the
		// library refresh because nothing is shown.
		commitPendingRemoval(false);
		if (playerEditor != null) {
			playerEditor.dialog.dismiss();
			playerEditor = null;
		}
		touchGeneration++;
		if (refreshCallback != null) removeCallbacks(refreshCallback);
		refreshCallback = null;
		refreshPosted = false;
		touchInProgress = false;
		refreshDeferred = false;
		deferredBook = null;
		periodGeneration++;
		if (sharePulse != null) {
			sharePulse.cancel();
			sharePulse = null;
		}
		if (periodDialog != null) {
			periodDialog.dismiss();
			periodDialog = null;
		}
		super.onDetachedFromWindow();
	}
    /**
     * Adapts a plain consumer to the callback interface; both opening a match and its statistics
     * go to the same consumer.
     */
    public PlayersView(Context context, PlayerStats.Book book, Runnable back,
            java.util.function.Consumer<String> openMatch) {
        this(context, book, back, new MatchArchiveView.Callback() {
            @Override public void back() { back.run(); }
            @Override public void openMatch(String token) { openMatch.accept(token); }
			@Override public void statistics(String token) { openMatch.accept(token); }
        });
    }
	public PlayersView(Context context, PlayerStats.Book book, Runnable back,
			MatchArchiveView.Callback actions) {
		this(context, book, back, actions, true);
	}
	/**
	 * Common teardown before every screen rebuild. It records the saved-match anchor and closes
	 * that loader, cancels the query render, drops the sort cache and library loader, clears rows
	 * and removes all child views. It then adds a header row with the navigation heading and
	 * returns it so the caller can append controls. Library screens get 8 dp bottom padding;
	 * statistics screens get none.
	 */
	private LinearLayout header(String title, Runnable back, boolean top) {
		clearSavedMatchRows();
		cancelQueryRender();
		// Forces a re-sort on the next library refresh, since the book or screen may have changed.
		orderedBook = null;
		if (libraryLoader != null) {
			libraryLoader.close();
			libraryLoader = null;
		}
		appendLibraryRow = null;
		libraryRows.clear();
        pageBack = back;
		MatchArchiveView.hideInput(this);
		// Only the reference is dropped here; removeAllViews below detaches the keyboard view
		// itself.
		searchKeyboard = null;
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				MatchArchiveView.dp(getContext(), "PLAYERS".equals(title)
						|| "COMPARE PLAYERS".equals(title) ? 8 : 0));
        searchChrome.clear();
		removeAllViews();
		Context context = getContext();
		LandscapeMetrics metrics = LandscapeMetrics.from(context);
		LinearLayout row = new MatchArchiveView.LibraryHeader(context,
				"COMPARE PLAYERS".equals(title) ? 246 : 180);
			int rowHeight = MatchArchiveView.dp(context, metrics.headerHeight);
			// Profile and head-to-head screens use the statistics navigation header; the library
			// screens use the club heading style.
			View heading = "PLAYER PROFILE".equals(title) || "HEAD-TO-HEAD".equals(title)
					? MatchStatisticsView.navigationHeader(context, title, back, null)
				: ClubStyle.navigationHeading(context, title, back);
			// externalStatisticsPresent reads profileKey or first and second, so callers must set
			// those before calling header().
			if (("PLAYER PROFILE".equals(title) || "HEAD-TO-HEAD".equals(title))
					&& externalStatisticsPresent()) {
				heading.setContentDescription("Statistics. Tap for source details");
				heading.setOnClickListener(view -> {
					MatchArchiveView.feedback(view);
					new ClubDialog.Builder(context).setTitle("STATISTICS SOURCE")
							.setMessage("Includes imported match results, frame results and recorded breaks. "
									+ "Other statistics use recorded matches from this app. Unknown observations "
									+ "are excluded. Partial recorded break lists are not complete totals.")
							.setPositiveButton("OK", null).create().show();
				});
			}
				// The title view is kept so comparison pages can retitle it later.
				statisticsTitle = findTitle(heading, title);
				if (statisticsTitle != null) {
					statisticsTitle.setTag("player-statistics-title");
				}
				row.addView(heading, new LinearLayout.LayoutParams(0, rowHeight, 1));
		row.setBaselineAligned(false);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight);
		headerParams.bottomMargin = MatchArchiveView.dp(context, 8);
		addView(row, headerParams);
		return row;
	}
	/**
	 * Depth-first search for the first TextView whose text equals title; returns null if none
	 * matches.
	 */
	private static TextView findTitle(View view, String title) {
		if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int index = 0; index < group.getChildCount(); index++) {
				TextView found = findTitle(group.getChildAt(index), title);
				if (found != null) return found;
			}
		}
		return null;
	}
	/**
	 * Builds the library's scroll container and row column. Disabling delayed pressed state makes
	 * row press feedback appear immediately instead of after the scroll-detection delay.
	 */
	private void scroll() {
		listScroll = new ScrollView(getContext()) {
			@Override public boolean shouldDelayChildPressedState() { return false; }
		};
		body = MatchArchiveView.column(getContext());
		listScroll.addView(body);
		addView(listScroll, new LayoutParams(-1, 0, 1));
	}
    /**
     * Builds the library, or with comparison true the opponent picker. It sets up the header with
     * the search box, the optional locked filter and picker strip, the sortable column headings,
     * the create button and capacity text, and a refresh closure that filters, sorts and renders
     * rows in batches. The closure is stored in refreshLibrary so search, sort, deletion and book
     * updates can re-run it without rebuilding the screen.
     */
    private void showLibrary(boolean comparison) {
        restoredStatisticsViewport = null;
        // A saved library position is restored only when returning to the plain library from
        // somewhere else.
        LibraryViewport returnAfterManagerClose = !comparison && !library ? libraryReturn : null;
        profileKey = null;
        comparing = false;
        second = null;
        // The picker keeps the first player chosen by beginComparison; the plain library clears
        // it.
        if (!comparison) first = null;
        playerNumbers = presentation.numbers;
        directory = presentation.directory;
        library = !comparison;
        Context context = getContext();
        LinearLayout topBar = header(comparison ? "COMPARE PLAYERS" : "PLAYERS", comparison ? this::returnFromComparison : back, !comparison);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int headerHeight = MatchArchiveView.dp(context, metrics.headerHeight);
        // The heading's width is replaced with a scaled one so the search field fills the rest of
        // the row.
        topBar.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(MatchArchiveView.dp(context, metrics.content(comparison ? 246 : 180)), headerHeight));
        // The clear action empties the inline keyboard editor when it is open; the keyboard writes
        // back through box::setText, so the text watcher below sees the change.
        MatchArchiveView.LibrarySearch search = new MatchArchiveView.LibrarySearch(context, "Name, country or ID", query,
                () -> {}, () -> { if (searchKeyboard != null) searchKeyboard.editor().setText(""); });
        EditText queryEditor = search.editor;
        View clearQuery = search.clear;
        // Tapping the header field opens the inline search keyboard instead of the system input.
        MatchArchiveView.inlineSearchField(queryEditor, () -> openSearch(queryEditor));
        search.setOnClickListener(queryClicked -> openSearch(queryEditor));
        LinearLayout.LayoutParams queryFieldParams = new LinearLayout.LayoutParams(0, MatchArchiveView.headerSearchHeight(context), 1f);
        queryFieldParams.leftMargin = MatchArchiveView.dp(context, 8);
        topBar.addView(search, queryFieldParams);
        activeSearchBox = search;
        // Toggling the locked filter resets paging and scrolls to the top, since the visible set
        // changes completely.
        View lockedFilter = comparison ? null : MatchArchiveView.iconAction(context, "Show players locked by the player limit", "lock", () -> {
            lockedOnly = !lockedOnly;
            limit = LIBRARY_BATCH;
            if (refreshLibrary != null) refreshLibrary.run();
            LibraryViewport.resetToStart(listScroll, body);
        });
        if (lockedFilter != null) lockedFilter.setTag("players-locked-filter");
        if (lockedFilter != null) topBar.addView(lockedFilter, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 48), headerHeight));
        // The picker shows the already chosen player, a "VS" label and a prompt above the list; it
        // joins searchChrome so it hides while searching.
        if (comparison) {
            LinearLayout selections = MatchArchiveView.row(context);
            selections.setBaselineAligned(false);
            selections.setBackgroundColor(0xff070909);
            // An unknown first key shows the placeholder "PLAYER" instead of a name.
            PlayerStats.Profile firstProfile = book.find(first);
            PlayerNameView firstSlot = directoryName(firstProfile == null ? "PLAYER" : firstProfile.name, 18);
            firstSlot.setFixedFlagSlot(false);
            firstSlot.setFlagOnRight(true);
            firstSlot.setGravity(Gravity.CENTER);
            selections.addView(firstSlot, new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, 48), 1f));
            TextView versus = opticalText(context, "VS", 11, 0xffaebbb2, false);
            versus.setGravity(Gravity.CENTER);
            selections.addView(versus, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 44), MatchArchiveView.dp(context, 48)));
            LinearLayout prompt = MatchArchiveView.row(context);
            prompt.setBaselineAligned(false);
            prompt.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ControlIcon("players", 0xffaebbb2));
            prompt.addView(icon, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 22), MatchArchiveView.dp(context, 22)));
            TextView instruction = opticalText(context, "CHOOSE OPPONENT", 12, 0xffefe7d1, false);
            instruction.setGravity(Gravity.CENTER);
            instruction.setSingleLine(true);
            LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, MatchArchiveView.dp(context, 48));
            instructionParams.leftMargin = MatchArchiveView.dp(context, 8);
            prompt.addView(instruction, instructionParams);
            prompt.setContentDescription("Choose an opponent from the players below");
            selections.addView(prompt, new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, 48), 1f));
            sizeBody(selections);
            LinearLayout.LayoutParams selectionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            selectionParams.bottomMargin = MatchArchiveView.dp(context, 6);
            addView(selections, selectionParams);
            searchChrome.add(selections);
        }
        LinearLayout columns = MatchArchiveView.row(context);
        columns.setBaselineAligned(false);
        columns.setPadding(MatchArchiveView.dp(context, 8), 0, 0, 0);
        // Three parallel arrays indexed by visible column. A width of 0 for NAME means it takes
        // the remaining weight, and sortIds maps each column to its sort identifier.
        TextView[] headings = new TextView[7];
        String[] labels = {"ID", "COUNTRY", "NAME", "MATCHES", "WON", "WIN RATE", "HIGHEST BREAK"};
        int[] widths = {44, 56, 0, 72, 64, 76, 80};
        int[] sortIds = {0, 5, 1, 2, 3, 6, 4};
        // Marks the active sort column with an arrow and highlight colour, and rewrites every
        // heading's spoken hint to match.
        Runnable refreshHeadings = () -> {
            for (int i = 0; i < headings.length; i++) {
                TextView heading = headings[i];
                if (heading == null) continue;
                boolean ordered = sortColumn == sortIds[i];
                heading.setText(labels[i] + (ordered ? sortAscending ? " ↑" : " ↓" : ""));
                heading.setTextColor(ordered ? 0xffefe7d1 : 0xffaebbb2);
                heading.setContentDescription("Sort by " + labels[i].toLowerCase(Locale.ENGLISH)
                        + (ordered ? sortAscending ? ", ascending. Tap for descending." : ", descending. Tap for ascending." : ". Tap to sort."));
            }
        };
        for (int column = 0; column < labels.length; column++) {
            int identifier = sortIds[column];
            TextView heading = opticalText(context, labels[column], 10, 0xffaebbb2, false);
            headings[column] = heading;
            heading.setGravity(column == 2 ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER);
            if (column == 2) heading.setPadding(MatchArchiveView.dp(context, 6), 0, 0, 0);
            heading.setSingleLine(true);
            heading.setHorizontallyScrolling(false);
            heading.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            heading.setFocusable(true);
            heading.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), null, null));
            heading.setOnClickListener(headingClicked -> {
                MatchArchiveView.feedback(headingClicked);
                // Tapping the active column flips direction. A new column starts ascending for ID,
                // name and country, and descending for counts and rates. For example, tapping WON
                // sets sortColumn 3 descending; tapping it again makes it ascending.
                if (sortColumn == identifier) sortAscending = !sortAscending;
                else {
                    sortColumn = identifier;
                    sortAscending = identifier <= 1 || identifier == 5;
                }
                refreshHeadings.run();
                limit = LIBRARY_BATCH;
                if (refreshLibrary != null) refreshLibrary.run();
                LibraryViewport.resetToStart(listScroll, body);
            });
            columns.addView(heading, column == 2
                    ? new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, 48), 1f)
                    : new LinearLayout.LayoutParams(MatchArchiveView.dp(context, widths[column]), MatchArchiveView.dp(context, 48)));
        }
        TextView limitSummary = opticalText(context, "", 11, 0xffaebbb2, false);
        limitSummary.setGravity(Gravity.CENTER);
        limitSummary.setSingleLine(true);
        limitSummary.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        // The click handler is replaced below so the player limit is checked first; the system
        // click sound is off because only the allowed path gives feedback.
        View createButton = comparison ? null : MatchArchiveView.iconAction(context, "Create player", "plus", () -> editPlayer(null));
        if (createButton != null) {
            createButton.setSoundEffectsEnabled(false);
            createButton.setOnClickListener(createClicked -> {
                // A limit of zero or less means uncapped; otherwise creation is refused once the
                // count reaches it.
                if (history.playerLimit() > 0 && history.playerCount() >= history.playerLimit()) {
                    AppNotice.show(context, PlanPolicy.current().playerLimitMessage());
                } else {
                    MatchArchiveView.feedback(createClicked);
                    editPlayer(null);
                }
            });
        }
        if (!comparison) {
            LinearLayout limitControls = MatchArchiveView.row(context);
            limitControls.setBaselineAligned(false);
            limitControls.setGravity(Gravity.CENTER_VERTICAL);
            limitControls.setBackgroundColor(0xff0b1110);
            limitControls.addView(createButton, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 48), MatchArchiveView.dp(context, 48)));
            limitControls.addView(limitSummary, new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, 40), 1f));
            columns.addView(limitControls, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 144), MatchArchiveView.dp(context, 48)));
        }
        refreshHeadings.run();
        sizeBody(columns);
        addView(columns);
        searchChrome.add(columns);
        scroll();
        // Appends another batch when rows remain unrendered, no debounced search is pending and no
        // removal animation is running.
        libraryLoader = new LibraryBatchLoader(listScroll, body,
                () -> appendLibraryRow != null && queryRender == null
                        && renderedLibraryCount < libraryRows.size() && !LibraryRemovalMotion.running(body),
                this::appendLibraryBatch);
        // Rebuilds the library contents for the current book, query, sort and filter. It runs on
        // first build, on each search, sort or filter change, after deletion and undo, and from
        // updateBook.
        Runnable refresh = () -> {
            LibraryRemovalMotion.cancel(body);
            PlayerOverflowFilter overflow = presentation.overflow;
            if (lockedFilter != null) {
                int lockedCount = 0;
                for (PlayerStats.Profile profile : book.players) {
                    // Players being deleted are left out of the locked count so the filter matches
                    // the rows that will be shown.
                    if (pendingRemoval != null && pendingRemoval.key.equals(profile.key) || playerRemovalsInFlight.contains(profile.key)) continue;
                    if (overflow.isLocked(profile.name)) lockedCount++;
                }
                // When nothing is locked the filter hides and turns itself off, so a stale filter
                // cannot empty the list.
                if (lockedCount == 0) lockedOnly = false;
                lockedFilter.setVisibility(lockedCount > 0 ? VISIBLE : GONE);
                lockedFilter.setSelected(lockedOnly);
                lockedFilter.setBackgroundColor(lockedOnly ? 0xff223a30 : 0);
                String lockedDescription = (lockedOnly ? "Showing " : "Show ") + lockedCount
                        + " players locked by the player limit" + (lockedOnly ? ". Tap to show all players." : ".");
                lockedFilter.setContentDescription(lockedDescription);
                lockedFilter.setTooltipText(lockedDescription);
            }
            if (createButton != null) {
                // Full only under a positive limit; the button stays tappable but dimmed and
                // explains the limit instead.
                boolean full = presentation.limit > 0 && presentation.count >= presentation.limit;
                createButton.setAlpha(full ? .35f : 1);
                createButton.setContentDescription(full ? "Player limit reached. Tap for available plans." : "Create player");
            }
            // The directory is refreshed only when the book changed since the last sort.
            if (orderedBook != book) directory = presentation.directory;
            // The country column only exists with flags enabled; a country sort falls back to name
            // ascending when flags are off.
            headings[1].setVisibility(directory.flagsEnabled() ? VISIBLE : GONE);
            if (!directory.flagsEnabled() && sortColumn == 5) {
                sortColumn = 1;
                sortAscending = true;
                refreshHeadings.run();
            }
            limitSummary.setText(presentation.capacity);
            limitSummary.setTag("players-capacity");
            // Example: limit 20 and count 17 read "3 places available."; a limit of 0 reads
            // "Unlimited players.". Math.max keeps an over-full count from showing a negative
            // number.
            limitSummary.setContentDescription(presentation.capacity + ". "
                    + (presentation.limit > 0 ? Math.max(0, presentation.limit - presentation.count)
                    + " places available." : "Unlimited players."));
            body.removeAllViews();
            libraryMore = null;
            renderedLibraryCount = 0;
            libraryRows = new ArrayList<>();
            // Rows are 48 dp while the search keyboard takes space, 64 dp otherwise.
            int rowHeight = searchKeyboard == null ? 64 : 48;
            // Sorting runs only when the book or the sort settings changed since orderedPlayers
            // was built.
            if (orderedBook != book || orderedSortColumn != sortColumn
                    || orderedAscending != sortAscending) {
                ArrayList<PlayerStats.Profile> sorted = new ArrayList<>(book.players);
                // PRIMARY strength ignores case and accent differences, so names differing only in
                // those compare equal and fall through to the key tie-break.
                Collator ordering = Collator.getInstance(Locale.getDefault());
                ordering.setStrength(Collator.PRIMARY);
                playerNumbers = presentation.numbers;
                sorted.sort((a, b) -> {
                    int comparisonResult;
                    if (sortColumn == 1)
                        comparisonResult = ordering.compare(a.name, b.name);
                    else if (sortColumn == 5) {
                        String firstCountry = directory.country(a.name);
                        String secondCountry = directory.country(b.name);
                        if (firstCountry.isEmpty() != secondCountry.isEmpty())
                            return firstCountry.isEmpty() ? 1 : -1;
                        comparisonResult = ordering.compare(CountryPickerView.countryName(firstCountry),
                                CountryPickerView.countryName(secondCountry));
                    } else if (sortColumn == 6) {
                        long firstDecided = a.totals.decided(), secondDecided = b.totals.decided();
                        if (firstDecided == 0 || secondDecided == 0) {
                            if (firstDecided != secondDecided)
                                return firstDecided == 0 ? 1 : -1;
                            comparisonResult = 0;
                        } else comparisonResult = Double.compare((double) a.totals.wins / firstDecided,
                                (double) b.totals.wins / secondDecided);
                    } else {
                        // sortValue returns -1 for an unknown highest break; unknown values go
                        // last in either direction.
                        long firstValue = sortValue(a), secondValue = sortValue(b);
                        if ((firstValue < 0 || secondValue < 0) && firstValue != secondValue)
                            return firstValue < 0 ? 1 : -1;
                        comparisonResult = Long.compare(firstValue, secondValue);
                    }
                    // Direction applies only to the chosen column. The tie-break by name and then
                    // key is always ascending, so the order is total and stays the same across
                    // refreshes.
                    if (comparisonResult != 0) return sortAscending ? comparisonResult : -comparisonResult;
                    comparisonResult = ordering.compare(a.name, b.name);
                    return comparisonResult != 0 ? comparisonResult : a.key.compareTo(b.key);
                });
                orderedPlayers = sorted;
                orderedBook = book;
                orderedSortColumn = sortColumn;
                orderedAscending = sortAscending;
            }
            // A normalized query starting with "#" must equal a player's ID exactly, so "#12"
            // matches number 12 but not 120. Any other query matches a substring of the key, or of
            // the key followed by the normalized country name.
            String searchKey = PlayerStats.key(query);
            for (PlayerStats.Profile profile : orderedPlayers) {
                // Rows left out: the first player while picking an opponent, a deletion pending
                // undo, deletions being saved, and, outside the picker, players excluded by the
                // locked filter.
                if ((!comparison || !profile.key.equals(first))
                        && (pendingRemoval == null || !profile.key.equals(pendingRemoval.key))
                        && !playerRemovalsInFlight.contains(profile.key)
                        && (comparison || overflow.includes(lockedOnly, profile.name))
                        && (searchKey.startsWith("#")
                        ? playerId(profile).equals(searchKey)
                        : profile.key.contains(searchKey)
                        || (profile.key + " " + PlayerStats.key(CountryPickerView.countryName(
                                directory.country(profile.name)))).contains(searchKey)))
                    libraryRows.add(profile);
            }
            int rendered = libraryRows.size();
            int renderedRowHeight = rowHeight;
            // The builder captures searchKey so each row can ignore taps made after the query
            // changed but before the debounced render.
            appendLibraryRow = profile -> addPlayerRow(profile, comparison, widths, searchKey, renderedRowHeight);
            appendLibraryRowsToLimit();
            // Only a library with no query and no players counts as empty; it hides the search and
            // headings and shows the create prompt centred.
            boolean empty = !comparison && query.isEmpty() && rendered == 0;
            activeSearchBox.setVisibility(empty ? GONE : VISIBLE);
            columns.setVisibility(empty || searchKeyboard != null ? GONE : VISIBLE);
            listScroll.setFillViewport(empty);
            body.setGravity(empty ? Gravity.CENTER : Gravity.TOP);
            if (rendered == 0) {
                if (empty) body.addView(new EmptyLibraryPrompt(context, "CREATE YOUR FIRST PLAYER",
                        "players-empty-create", () -> editPlayer(null)));
                else {
                    LinearLayout noMatches = MatchArchiveView.column(context);
                    noMatches.setGravity(Gravity.CENTER);
                    noMatches.addView(statText("No players found", 16, 0xffaebbb2, false),
                            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, unit(72)));
                    body.addView(noMatches, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
            // The loader may need another batch at once if the first one does not fill the
            // viewport.
            if (libraryLoader != null) libraryLoader.check();
            searchResultCount = rendered;
            if (searchKeyboard != null) searchKeyboard.setSearchResultCount(rendered);
        };
        refreshLibrary = refresh;
        // Each keystroke resets paging and schedules one render 80 ms later, replacing any pending
        // one. A render is dropped if the screen was rebuilt by then, because refreshLibrary no
        // longer holds this closure.
        queryEditor.addTextChangedListener(MatchArchiveView.watcher(() -> {
            query = queryEditor.getText().toString();
            limit = LIBRARY_BATCH;
            clearQuery.setAlpha(query.isEmpty() ? .3f : 1);
            clearQuery.setEnabled(!query.isEmpty());
            cancelQueryRender();
            queryRender = () -> {
                queryRender = null;
                if (refreshLibrary != refresh) return;
                refresh.run();
                if (listScroll != null) listScroll.scrollTo(0, 0);
            };
            postDelayed(queryRender, 80);
        }));
        clearQuery.setAlpha(query.isEmpty() ? .3f : 1);
        clearQuery.setEnabled(!query.isEmpty());
        refresh.run();
        setFocusableInTouchMode(true);
        requestFocus();
        // Returning from a profile restores the list position captured when the profile was
        // opened, then clears it so it is used once.
        if (returnAfterManagerClose != null) {
            libraryReturn = null;
            returnAfterManagerClose.restore(listScroll, body);
        }
        // header() removed all views, so a pending deletion's undo notice and any match undo
        // notice are re-added.
        if (pendingRemoval != null) showRemovalNotice();
        reattachMatchRemovalUndo();
    }
    /**
     * Grows limit by one batch from whichever is larger, the current limit or the rendered count,
     * capped at the row count. For example, with 20 rows and 8 rendered the limit goes to 16, then
     * 20.
     */
    private void appendLibraryBatch() {
        if (appendLibraryRow == null || LibraryRemovalMotion.running(body)) return;
        limit = Math.min(libraryRows.size(), Math.max(limit, renderedLibraryCount) + LIBRARY_BATCH);
        appendLibraryRowsToLimit();
        if (libraryLoader != null) libraryLoader.check();
    }
    /**
     * Removes the SHOW MORE button, appends rows up to limit, then re-adds the button at the end
     * if rows remain, so it always stays last.
     */
    private void appendLibraryRowsToLimit() {
        if (libraryMore != null) {
            body.removeView(libraryMore);
            libraryMore = null;
        }
        for (int end = Math.min(limit, libraryRows.size());
                renderedLibraryCount < end;) {
            appendLibraryRow.accept(libraryRows.get(renderedLibraryCount++));
        }
        if (renderedLibraryCount < libraryRows.size()) {
            libraryMore = MatchArchiveView.action(getContext(), "SHOW MORE", false,
                    this::appendLibraryBatch);
            libraryMore.setTag("library-load-more");
            body.addView(libraryMore, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    MatchArchiveView.dp(getContext(), 48)));
        }
    }
    /**
     * Builds one library row: ID, optional flag, name, four numeric columns sized from geometry,
     * and, outside the picker, compare, edit and delete actions. geometry is the headings' width
     * array, so the values use indices 3 to 6 to line up under their headings.
     */
    private void addPlayerRow(
            PlayerStats.Profile profile,
            boolean select,
            int[] geometry,
            String filter,
            int rowDp
    ) {
        Context context = getContext();
        LinearLayout row = MatchArchiveView.row(context);
        row.setTag(profile.key);
        row.setPadding(MatchArchiveView.dp(context, 8), 0, 0, 0);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xff141918);
        row.setForeground(ProfilePressFeedback.surface(context));
        TextView id = opticalText(context, playerId(profile), 11, 0xffaebbb2, false);
        id.setGravity(Gravity.CENTER);
        id.setSingleLine(true);
        id.setAutoSizeTextTypeUniformWithConfiguration(
                8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        id.setContentDescription("Player ID " + playerId(profile));
        row.addView(id, new LayoutParams(
                MatchArchiveView.dp(context, geometry[0]),
                MatchArchiveView.dp(context, rowDp)));
        // The flag cell exists only when the country heading is shown, keeping columns aligned.
        if (directory.flagsEnabled()) {
            FrameLayout flag = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setImageDrawable(new FlatFlagDrawable(
                    context, directory.country(profile.name)));
            image.setContentDescription(CountryPickerView.countryName(
                    directory.country(profile.name)));
            flag.addView(image, new FrameLayout.LayoutParams(
                    MatchArchiveView.dp(context, 24),
                    MatchArchiveView.dp(context, 18),
                    Gravity.CENTER));
            row.addView(flag, new LayoutParams(
                    MatchArchiveView.dp(context, geometry[1]),
                    MatchArchiveView.dp(context, rowDp)));
        }
        // A non-null entry is the message explaining why the player is blocked by the plan limit.
        String blocked = presentation.usage.get(profile.key);
        PlayerNameView name = new PlayerNameView(
                context,
                displayName(profile.name),
                "",
                18,
                false
        );
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        name.setMaxLines(1);
        row.addView(name, new LayoutParams(
                0,
                MatchArchiveView.dp(context, rowDp),
                1
        ));
        PlayerStats.Totals totals = profile.totals;
        String[] values = {
                String.valueOf(totals.singles + totals.doubles),
                String.valueOf(totals.wins),
                rate(totals),
                observed(totals.highestKnownMatches, totals.highestBreak)
        };
        for (int index = 0; index < values.length; index++) {
            TextView value = opticalText(
                    context, values[index], 16, 0xffefe7d1, true);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);
            value.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            row.addView(value, new LayoutParams(
                    MatchArchiveView.dp(context, geometry[index + 3]),
                    MatchArchiveView.dp(context, rowDp)));
        }
        if (!select) {
            LinearLayout actions = MatchArchiveView.row(context);
            actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            actions.setBackground(MatchArchiveView.actionRail(context));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Compare player " + profile.name,
                    "compare",
                    () -> beginComparison(profile, false)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Edit player " + profile.name,
                    "edit",
                    () -> editPlayer(profile)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Delete player " + profile.name,
                    "delete",
                    () -> deletePlayer(profile)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            row.addView(actions, new LayoutParams(
                    MatchArchiveView.dp(context, 144),
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        // Blocked rows dim every cell except the action rail. Compare and edit get the quota
        // treatment, while the last action, delete, stays usable.
        if (blocked != null) {
            for (int index = 0; index < row.getChildCount(); index++) {
                View child = row.getChildAt(index);
                if (!select && index == row.getChildCount() - 1) {
                    LinearLayout actions = (LinearLayout) child;
                    for (int action = 0; action < actions.getChildCount() - 1; action++) {
                        MatchArchiveView.quotaAction(
                                actions.getChildAt(action), blocked);
                    }
                } else {
                    child.setAlpha(.38f);
                }
            }
            row.setSoundEffectsEnabled(false);
        }
        row.setContentDescription((select
                ? "Select player "
                : "View player ") + profile.name + ", "
                + (totals.singles + totals.doubles) + " matches");
        row.setFocusable(true);
        row.setOnClickListener(view -> {
            // Ignores taps on rows rendered for an older query that is still waiting on the
            // debounce.
            if (!PlayerStats.key(query).equals(filter)) {
                return;
            }
            if (blocked != null) {
                AppNotice.show(context, blocked);
                return;
            }
            MatchArchiveView.feedback(view, "OPEN");
            MatchArchiveView.hideInput(this);
            // Three outcomes: the library opens the profile; the picker without a first player
            // records it and re-enters the picker; the picker with a first player records the
            // opponent, clears the search and opens the comparison.
            if (!select) {
                NavigationMotion.change(this, () -> showProfile(profile), false);
            } else if (first == null) {
                first = profile.key;
                NavigationMotion.change(this, () -> showLibrary(true), false);
            } else {
                second = profile.key;
                query = "";
                NavigationMotion.change(this, () -> showComparison(true), false);
            }
        });
        LayoutParams layout = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                MatchArchiveView.dp(context, rowDp));
        layout.bottomMargin = MatchArchiveView.dp(context,
                searchKeyboard == null ? 5 : 2);
        row.setLayoutParams(layout);
        sizeBody(row);
        body.addView(row);
    }
    /**
     * Returns "#" followed by the number, or an empty string for a player without one.
     */
    private String playerId(PlayerStats.Profile profile) {
        Long number = playerNumbers.get(profile.key);
        return number == null ? "" : "#" + number;
    }
    /**
     * Numeric key for ID, matches, wins or highest break. A missing ID counts as 0, and an unknown
     * highest break returns -1 so the comparator can put it last. Name, country and win rate are
     * compared separately and never reach here.
     */
    private long sortValue(PlayerStats.Profile profile) {
        return sortColumn == 0
                ? playerNumbers.getOrDefault(profile.key, 0L)
                : sortColumn == 2
                ? profile.totals.matches()
                : sortColumn == 3
                ? profile.totals.wins
                : profile.totals.highestKnownMatches == 0L
                ? -1L
                : profile.totals.highestBreak;
    }
    private static String displayName(String value) {
        return value == null
                ? ""
                : value.toUpperCase(Locale.ROOT);
    }
    /**
     * Name view with flag taken from the directory, loading the directory from the snapshot if
     * none is set yet; a fixed flag slot is reserved when flags are enabled.
     */
    private PlayerNameView directoryName(String value, int size) {
        Context context = getContext();
        if (directory == null) {
            directory = presentation.directory;
        }
        boolean enabled = directory.flagsEnabled();
        PlayerNameView view = new PlayerNameView(
                context,
                displayName(value),
                directory.country(value),
                size,
                enabled
        );
        view.setFixedFlagSlot(enabled);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setMaxLines(1);
        view.setContentDescription(value);
        return view;
    }
    /**
     * Shared text factory. The "tnum" feature gives tabular figures so numbers in different rows
     * line up.
     */
    private static TextView opticalText(
            Context context,
            String value,
            int size,
            int color,
            boolean bold
    ) {
        TextView view = new ClubStyle.OpticalTitle(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum");
        return view;
    }
    /**
     * Text view that centres a single line by the drawn glyph bounds rather than font metrics.
     * Empty, unlaid-out or multi-line text draws normally.
     */
    private static TextView centeredValue(
            Context context,
            String value,
            int size,
            boolean bold
    ) {
        TextView view = new TextView(context) {
            private final Rect ink = new Rect();

            @Override
            protected void onDraw(Canvas canvas) {
                String text = getText() == null ? "" : getText().toString();
                if (text.isEmpty() || getLayout() == null
                        || getLayout().getLineCount() != 1) {
                    super.onDraw(canvas);
                    return;
                }
                getPaint().getTextBounds(text, 0, text.length(), ink);
                float origin = getCompoundPaddingLeft()
                        + getLayout().getLineLeft(0) - getScrollX();
                int save = canvas.save();
                // Shifts the canvas so the centre of the ink box lands on the centre of the view,
                // undoing the layout's own left and baseline placement.
                canvas.translate(
                        getWidth() / 2f - origin - ink.exactCenterX(),
                        getHeight() / 2f - getBaseline() - ink.exactCenterY());
                super.onDraw(canvas);
                canvas.restoreToCount(save);
            }
        };
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xffefe7d1);
        view.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum");
        view.setGravity(Gravity.CENTER);
        return view;
    }
    /**
     * Section heading row. Its tag carries the title, and the text is marked as an accessibility
     * heading on API 28 and later.
     */
    private View profileSection(String title) {
        Context context = getContext();
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        LinearLayout row = MatchArchiveView.row(context);
        row.setGravity(Gravity.CENTER);
        row.setBaselineAligned(false);
        row.setTag("player-statistics-section:" + title);
        row.setBackgroundColor(0xff070909);
        row.setPadding(MatchArchiveView.dp(context, 12), 0, MatchArchiveView.dp(context, 12), 0);
        TextView label = new ClubStyle.OpticalTitle(context);
        label.setText(title);
        label.setTextSize(metrics.setup(12));
        label.setTextColor(0xffaebbb2);
        label.setTypeface(ClubStyle.bold(context));
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setPadding(MatchArchiveView.dp(context, 14), 0, MatchArchiveView.dp(context, 14), 0);
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        int height = MatchArchiveView.dp(context, metrics.setup(23));
        row.addView(label, new LayoutParams(-1, height));
        row.setLayoutParams(new LayoutParams(-1, height));
        return row;
    }
    private void saveError() {
        new ClubDialog.Builder(getContext()).setTitle("PLAYER")
                .setMessage("Could not save this change. Please try again.")
                .setPositiveButton("OK", (dialog, which) -> {}).create().show();
    }
    /**
     * Confirmation dialog for deletion. DELETE only stages the removal through scheduleRemoval;
     * nothing is saved until the undo window closes.
     */
    private void deletePlayer(PlayerStats.Profile profile) {
        MatchArchiveView.hideInput(this);
        Context context = getContext();
        LinearLayout content = MatchArchiveView.column(context);
        PlayerNameView name = new PlayerNameView(
                context,
                displayName(profile.name),
                history.country(profile.name),
                19,
                history.flagsEnabled()
        );
        name.setContentDescription(profile.name);
        name.setMaxLines(1);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(0xff070909);
        content.addView(name, new LinearLayout.LayoutParams(
                -1, MatchArchiveView.dp(context, 48)));
        TextView note = MatchArchiveView.text(
                context,
                "Delete this player profile?\nSaved matches stay unchanged.",
                14,
                0xffaebbb2,
                false
        );
        note.setGravity(Gravity.CENTER);
        note.setPadding(
                MatchArchiveView.dp(context, 12),
                MatchArchiveView.dp(context, 14),
                MatchArchiveView.dp(context, 12),
                MatchArchiveView.dp(context, 12)
        );
        content.addView(note, new LinearLayout.LayoutParams(
                -1, -2));
        new ClubDialog.Builder(context).setTitle("DELETE PLAYER")
                .setView(content)
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .setPositiveButton("DELETE", (dialog, which) -> scheduleRemoval(profile))
                .create().show();
    }
    /**
     * Stages a deletion with a five-second undo window. Any earlier staged deletion is committed
     * first, so at most one is pending. The row is looked up before the notice changes the layout,
     * then animated out; afterwards the library refresh drops it and any deferred book is applied.
     */
    private void scheduleRemoval(PlayerStats.Profile profile) {
        commitPendingRemoval(false);
        pendingRemoval = profile;
        removalDeadline = SystemClock.elapsedRealtime() + 5000L;
        View row = body.findViewWithTag(profile.key);
        showRemovalNotice();
        LibraryRemovalMotion.remove(body, row, () -> {
            if (refreshLibrary != null) refreshLibrary.run();
            finishMatchRemovalMotion();
        });
    }
    /**
     * Shows the undo bar for the pending deletion, replacing an older bar. The captured key makes
     * a tap meant for a replaced deletion do nothing, and a tap after the deadline commits instead
     * of restoring.
     */
    private void showRemovalNotice() {
        if (pendingRemoval == null) return;
        if (removalNotice != null && removalNotice.getParent() == this) {
            removeView(removalNotice);
        }
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        String profileKey = pendingRemoval.key;
        LinearLayout notice = new MatchArchiveView.RemovalNotice(getContext());
        notice.setTag("player-removal-undo");
        TextView label = new ClubStyle.OpticalTitle(getContext());
        label.setText("REMOVED  \u00b7  " + displayName(pendingRemoval.name));
        label.setTextSize(metrics.content(12));
        label.setTextColor(0xffaebbb2);
        label.setTypeface(ClubStyle.regular(getContext()));
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        notice.addView(label, new LinearLayout.LayoutParams(
                0,
                -1,
                1
        ));
        notice.setContentDescription("Removed player "
                + displayName(pendingRemoval.name));
        notice.addView(MatchArchiveView.removalUndoButton(
                getContext(),
                metrics.contentScale,
                () -> {
                    if (pendingRemoval == null
                            || !profileKey.equals(pendingRemoval.key)) return;
                    if (SystemClock.elapsedRealtime() >= removalDeadline) {
                        commitPendingRemoval(true);
                        return;
                    }
                    // Undo path: cancels the exit animation and countdown, clears the pending
                    // deletion, refreshes so the row returns, and animates it back in.
                    LibraryRemovalMotion.cancel(body);
                    removeCallbacks(removalTick);
                    pendingRemoval = null;
                    if (removalNotice != null && removalNotice.getParent() == this) {
                        removeView(removalNotice);
                    }
                    removalNotice = null;
                    if (refreshLibrary != null) refreshLibrary.run();
                    LibraryRemovalMotion.reveal(
                            body,
                            body.findViewWithTag(profileKey),
                            this::finishMatchRemovalMotion);
                }),
                new LinearLayout.LayoutParams(unit(88), -1));
        removalNotice = notice;
        addView(notice, MatchArchiveView.removalNoticeBounds(getContext()));
        updateRemovalNotice();
    }
    /**
     * Updates the countdown label and reschedules itself. Seconds round up, so 4300 ms left shows
     * "5s" and 1 ms shows "1s". The next tick waits min(1000, remaining), so the last tick lands
     * on the deadline and commits.
     */
    private void updateRemovalNotice() {
        removeCallbacks(removalTick);
        if (pendingRemoval == null) return;
        long remaining = removalDeadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            commitPendingRemoval(true);
            return;
        }
        if (removalNotice instanceof LinearLayout) {
            // The undo button is the notice's second child, added after the label.
            Button undo = (Button) ((LinearLayout) removalNotice).getChildAt(1);
            long seconds = (remaining + 999L) / 1000L;
            undo.setText(seconds + "s");
            undo.setContentDescription("Restore player "
                    + displayName(pendingRemoval.name)
                    + ", " + seconds + " seconds remaining");
        }
        postDelayed(removalTick, Math.min(1000L, remaining));
    }
    /**
     * Commits the staged deletion: clears it, hides the notice and saves asynchronously while the
     * key sits in playerRemovalsInFlight. A save error releases the key and shows an error if
     * still attached. On success the saved data is projected, and a successful projection releases
     * the key and clears first or second if they named this player. refreshAfterSave is true only
     * on timer and late-undo paths; navigation and detach rebuild or drop the screen anyway.
     */
    private void commitPendingRemoval(boolean refreshAfterSave) {
        removeCallbacks(removalTick);
        PlayerStats.Profile profile = pendingRemoval;
        pendingRemoval = null;
        if (profile == null) return;
        if (removalNotice != null && removalNotice.getParent() == this) {
            removeView(removalNotice);
        }
        removalNotice = null;
        // Keep the row hidden until the deletion is saved and projected, or fails.
        playerRemovalsInFlight.add(profile.key);
        history.deleteProfileAsync(profile.name, error -> {
            if (error != null) {
                playerRemovalsInFlight.remove(profile.key);
                if (!isAttachedToWindow()) return;
                saveError();
                if (refreshAfterSave && library && refreshLibrary != null) {
                    refreshLibrary.run();
                }
                return;
            }
            projectSavedPlayers(projectionError -> {
                if (projectionError != null) {
                    saveError();
                } else {
                    playerRemovalsInFlight.remove(profile.key);
                    if (profile.key.equals(first)) first = null;
                    if (profile.key.equals(second)) second = null;
                    if (refreshAfterSave && library && refreshLibrary != null) {
                        refreshLibrary.run();
                    }
                }
            });
        });
    }
    /** Projects the saved book, retrying once if the source changed meanwhile. */
    private void projectSavedPlayers(Consumer<String> listener) {
        projectSavedPlayers(listener, 0);
    }
    /**
     * Projects the newest known book after a save. If a newer book arrived while projecting, the
     * first attempt starts over once. The second attempt publishes what it has, then projects the
     * newer book in the background and applies it through updateBook only if no newer source has
     * replaced it. Nothing is reported once the view is detached.
     */
    private void projectSavedPlayers(Consumer<String> listener, int resolveAttempts) {
        PlayerStats.Book waitingFor = sourceBook;
        PlayerStats.Book projecting = deferredBook == null ? sourceBook : deferredBook;
        history.projectAsync(projecting, (projected, error) -> {
            if (!isAttachedToWindow()) return;
            if (error != null) {
                listener.accept(error);
                return;
            }
            // Chooses the newest known book: a deferred one that is not the one just projected,
            // else a changed sourceBook, else the projected one.
            PlayerStats.Book updated = deferredBook != null
                    && deferredBook != projecting
                    ? deferredBook
                    : sourceBook != waitingFor
                    ? sourceBook
                    : projecting;
            if (updated != projecting && resolveAttempts == 0) {
                // Do not publish projected state that no longer describes the
                // latest book. Bound this to one extra projection.
                projectSavedPlayers(listener, 1);
                return;
            }
            // Publishing clears any deferral, since the published state already covers the newest
            // book known here.
            sourceBook = updated;
            deferredBook = null;
            refreshDeferred = false;
            book = projected;
            presentation = history.viewSnapshot(book);
            directory = presentation.directory;
            playerNumbers = presentation.numbers;
            listener.accept(null);
            if (updated != projecting) {
                PlayerStats.Book latest = updated;
                history.projectAsync(updated, (later, laterError) -> {
                    if (isAttachedToWindow() && laterError == null
                            && sourceBook == latest) {
                        updateBook(later);
                    }
                });
            }
        });
    }
    /**
     * Asks history whether this name is blocked by the plan limit; if so it shows the message and
     * returns true. A null profile is never locked.
     */
    private boolean playerLocked(PlayerStats.Profile profile) {
        if (profile == null) return false;
        String blocked = history.newPlayersError(new String[][]{
                {profile.name}
        });
        if (blocked == null) return false;
        AppNotice.show(getContext(), blocked);
        return true;
    }
    private void editPlayer(PlayerStats.Profile profile) {
        if (playerLocked(profile)) return;
        // Cap only creation; editing an existing player stays allowed.
        if (profile == null && history.playerLimit() > 0
                && history.playerCount() >= history.playerLimit()) {
            AppNotice.show(getContext(), PlanPolicy.current().playerLimitMessage());
            return;
        }
        MatchArchiveView.hideInput(this);
        if (playerEditor != null) playerEditor.dialog.dismiss();
        playerEditor = new PlayerEditor(profile);
        playerEditor.open();
    }
    /**
     * Converts a setup dp value to pixels after applying the landscape setup scale.
     */
    private int unit(int setupPixels) {
        return MatchArchiveView.dp(getContext(),
                LandscapeMetrics.from(getContext()).setup(setupPixels));
    }
    /**
     * Uses the period-filtered book only when it was computed from the current book, so a stale
     * filter result never appears against a newer book.
     */
    private PlayerStats.Book statisticsBook() {
        return periodSource == book && periodBook != null ? periodBook : book;
    }
    /**
     * Starts choosing an opponent for profile. It commits any staged deletion and records where
     * the Back action should return: the profile with its page and scroll when started from a
     * profile, else the library.
     */
    private void beginComparison(PlayerStats.Profile profile, boolean fromProfile) {
        if (playerLocked(profile)) return;
        commitPendingRemoval(false);
        comparisonReturnProfile = fromProfile ? profile.key : null;
        comparisonReturnPage = statisticsPage;
        comparisonReturnScroll = listScroll == null ? 0 : listScroll.getScrollY();
        first = profile.key;
        second = null;
        query = "";
        NavigationMotion.change(this, () -> showLibrary(true), false);
    }
    /**
     * The return profile is resolved now; if it no longer exists the library is shown. A
     * comparison page index is clamped to the profile's pages, for example 2 becomes 1, and the
     * scroll offset is applied after layout through post.
     */
    private void returnFromComparison() {
        PlayerStats.Profile profile = comparisonReturnProfile == null
                ? null : book.find(comparisonReturnProfile);
        NavigationMotion.change(this, () -> {
            if (profile == null) showLibrary(false);
            else {
                int page = comparisonReturnPage;
                int scroll = comparisonReturnScroll;
                showProfile(profile, Math.min(page, PROFILE_PAGES.length - 1));
                listScroll.post(() -> listScroll.scrollTo(0, scroll));
            }
        }, true);
    }
    private void showProfile(PlayerStats.Profile profile) { showProfile(profile, 0); }
    /**
     * Builds the profile screen. Page and expanded disclosures reset only when arriving from the
     * library, another profile or a comparison; re-rendering the same profile keeps them. A locked
     * player sends the user back to the library instead.
     */
    private void showProfile(PlayerStats.Profile profile, int page) {
        if (playerLocked(profile)) { showLibrary(false); return; }
        commitPendingRemoval(false);
        boolean newProfile = library
                || !Objects.equals(profileKey, profile.key) || comparing;
        // The library position is captured only when leaving the library, so it can be restored on
        // the way back.
        if (library && profileKey == null) {
            libraryReturn = LibraryViewport.capture(listScroll, body);
        }
        directory = presentation.directory;
        profileKey = profile.key;
        comparing = false;
        // Nulling the refresh closure makes any pending search render and later library refresh
        // calls do nothing.
        refreshLibrary = null;
        library = false;
        if (newProfile) {
            statisticsPage = page;
            expanded.clear();
        }
        Context context = getContext();
        addPeriod(header("PLAYER PROFILE", () ->
                NavigationMotion.change(this, () -> showLibrary(false), true), false));
        LinearLayout identity = MatchArchiveView.row(context);
        identity.setTag("player-statistics-identity");
        identity.setBaselineAligned(false);
        identity.setBackgroundColor(0xFF070909);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        TextView id = opticalText(context, playerId(profile), 12, 0xFFAEBBB2, false);
        id.setGravity(Gravity.CENTER);
        identity.addView(id, new LayoutParams(unit(96), LayoutParams.MATCH_PARENT));
        PlayerNameView name = directoryName(profile.name, 24);
        name.setGravity(Gravity.CENTER);
        name.setFlagWidthDp(28);
        name.setContentScale(LandscapeMetrics.from(context).setupScale);
        identity.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        identity.addView(MatchArchiveView.iconAction(context, "Edit player " + profile.name, "edit",
                () -> editPlayer(profile)), new LayoutParams(unit(48), LayoutParams.MATCH_PARENT));
        identity.addView(MatchArchiveView.iconAction(context, "Compare player " + profile.name, "compare",
                () -> beginComparison(profile, true)), new LayoutParams(unit(48), LayoutParams.MATCH_PARENT));
        statisticsIdentity = identity;
        addView(identity, new LayoutParams(LayoutParams.MATCH_PARENT, unit(48)));
        statisticsScaffold();
        showInitialStatistics();
        reattachMatchRemovalUndo();
    }
    /**
     * Renders the first statistics page. When restoring, it first applies the saved page, clamped
     * to the route's page count, plus expanded disclosures and viewport. ensurePeriod then starts
     * refiltering if a date range is set.
     */
    private void showInitialStatistics() {
        NavigationState restored = restoringStatistics;
        if (restored != null) {
            statisticsPage = Math.max(0, Math.min(restored.page,
                    (comparing ? COMPARE_PAGES : PROFILE_PAGES).length - 1));
            expanded.clear();
            expanded.addAll(restored.expanded);
            restoredStatisticsViewport = restored.viewport;
        }
        renderStatisticsPage();
        ensurePeriod();
        // Recomputing the period clears the viewport, so keep the restored one for the later render.
        if (restored != null && periodSource != book) {
            restoredStatisticsViewport = restored.viewport;
        }
    }
    /**
     * Builds the head-to-head screen for first and second. A missing player or the same player
     * twice returns to the picker, and a locked player returns to the library. Page and expanded
     * state reset only when entering comparison from another route.
     */
    private void showComparison(boolean newComparison) {
        PlayerStats.Profile a = book.find(first), b = book.find(second);
        if (a == null || b == null || a.key.equals(b.key)) { showLibrary(true); return; }
        if (playerLocked(a) || playerLocked(b)) { showLibrary(false); return; }
        boolean newRoute = !comparing;
        profileKey = null;
        comparing = true;
        headToHeadPage = true;
        refreshLibrary = null;
        library = false;
        if (newRoute) {
            statisticsPage = 0;
            expanded.clear();
        }
        Context context = getContext();
        addPeriod(header("HEAD-TO-HEAD", this::returnFromComparison, false));
        PlayerNameView left = new PlayerNameView(context, displayName(a.name),
                "", 21, false);
        PlayerNameView right = new PlayerNameView(context, displayName(b.name),
                "", 21, false);
        for (PlayerNameView nameView : new PlayerNameView[]{left, right}) {
            nameView.setMaxLines(1);
            nameView.setGravity(Gravity.CENTER);
            nameView.setContentScale(LandscapeMetrics.from(context).setupScale);
        }
        // After measuring, both names use the smaller of their preferred text sizes so they render
        // at the same size.
        LinearLayout identity = new LinearLayout(context) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, height);
                float shared = Math.min(left.preferredTextSize(), right.preferredTextSize());
                left.setPairTextSize(shared);
                right.setPairTextSize(shared);
            }
        };
        identity.setTag("player-statistics-identity");
        identity.setOrientation(HORIZONTAL);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.setBaselineAligned(false);
        android.graphics.drawable.GradientDrawable chrome = new android.graphics.drawable.GradientDrawable();
        chrome.setColor(0xFF070909);
        chrome.setStroke(MatchArchiveView.dp(context, 1), 0xFF38423E);
        identity.setBackground(chrome);
        identity.setPadding(MatchArchiveView.dp(context, 1), MatchArchiveView.dp(context, 1),
                MatchArchiveView.dp(context, 1), MatchArchiveView.dp(context, 1));
        identity.addView(comparisonIdentitySide(left, a.name, false),
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        LinearLayout heading = MatchArchiveView.row(context);
        heading.setGravity(Gravity.CENTER);
        heading.setBaselineAligned(false);
        heading.setTag("player-comparison-heading");
        ComparisonDirection topDirection = new ComparisonDirection(context, false);
        ComparisonDirection bottomDirection = new ComparisonDirection(context, true);
        comparisonCaption = statText("PROFILES", 18,
                0xFFAEBBB2, true);
        comparisonCaption.setTag("player-comparison-caption");
        comparisonCaption.setSingleLine(true);
        comparisonCaption.setHorizontallyScrolling(false);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(unit(20), unit(12));
        topParams.rightMargin = unit(12);
        heading.addView(topDirection, topParams);
        android.widget.FrameLayout versusSlot = new android.widget.FrameLayout(context);
        versusSlot.addView(comparisonCaption, new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        comparisonVersus = new ImageView(context);
        comparisonVersus.setImageResource(getResources().getIdentifier(
                "v27_versus", "drawable", context.getPackageName()));
        comparisonVersus.setScaleType(ImageView.ScaleType.FIT_CENTER);
        comparisonVersus.setColorFilter(0xFFAEBBB2);
        comparisonVersus.setContentDescription("Versus");
        comparisonVersus.setTag("player-comparison-v27-versus");
        android.widget.FrameLayout.LayoutParams versusParams =
                new android.widget.FrameLayout.LayoutParams(unit(40), unit(15), Gravity.CENTER);
        versusSlot.addView(comparisonVersus, versusParams);
        heading.addView(versusSlot, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(unit(20), unit(12));
        bottomParams.leftMargin = unit(12);
        heading.addView(bottomDirection, bottomParams);
        // The centre column is 184 setup units wide, the same as the stat label column, so the
        // heading lines up with the rows below.
        identity.addView(heading, new LinearLayout.LayoutParams(unit(184), LayoutParams.MATCH_PARENT));
        identity.addView(comparisonIdentitySide(right, b.name, true),
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        statisticsIdentity = identity;
        addView(identity, new LayoutParams(LayoutParams.MATCH_PARENT, unit(48)));
        statisticsScaffold();
        showInitialStatistics();
        reattachMatchRemovalUndo();
    }
    /**
     * Puts the flag on the outer edge: before the name on the left side and after it when reverse
     * is true. No flag is added when flags are disabled.
     */
    private View comparisonIdentitySide(PlayerNameView name, String playerName, boolean reverse) {
        Context context = getContext();
        LinearLayout side = MatchArchiveView.row(context);
        side.setBaselineAligned(false);
        side.setGravity(Gravity.CENTER_VERTICAL);
        side.setPadding(unit(10), 0, unit(10), 0);
        ImageView flagView = null;
        if (directory.flagsEnabled()) {
            flagView = new ImageView(context);
            flagView.setImageDrawable(new FlatFlagDrawable(context, directory.country(playerName)));
            flagView.setContentDescription(CountryPickerView.countryName(directory.country(playerName)));
        }
        LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(unit(26), unit(20));
        if (flagView != null && !reverse) {
            flagParams.rightMargin = unit(8);
            side.addView(flagView, flagParams);
        }
        side.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (flagView != null && reverse) {
            flagParams.leftMargin = unit(8);
            side.addView(flagView, flagParams);
        }
        return side;
    }
    /**
     * Adds the period control that opens the date dialog, with applyPeriod as its callback. With
     * the statistics navigation header, a single FrameLayout, the control is layered at the end
     * and the title is inset 214 units on both sides so it stays centred. Other headers simply get
     * it appended.
     */
    private void addPeriod(LinearLayout header) {
        Context context = getContext();
        periodButton = opticalText(context, periodCaption(), LandscapeMetrics.from(context).setup(11), 0xFFAEBBB2, false);
        periodButton.setTag("player-statistics-period");
        periodButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        periodButton.setSingleLine(true);
        periodButton.setHorizontallyScrolling(false);
        periodButton.setAutoSizeTextTypeUniformWithConfiguration(9, LandscapeMetrics.from(context).setup(11), 1,
                android.util.TypedValue.COMPLEX_UNIT_SP);
        periodButton.setMaxWidth(unit(178));
        periodButton.setPadding(0, 0, 0, 0);
        periodButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout control = MatchArchiveView.row(context);
        control.setTag("player-statistics-period-control");
        control.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        control.setBaselineAligned(false);
        control.setPadding(unit(5), 0, unit(5), 0);
        control.setBackground(ProfilePressFeedback.surface(context));
        control.setFocusable(true);
        control.setContentDescription("Statistics period. " + periodCaption()
                + ". Tap to choose period.");
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(new ControlIcon("history", 0xFFAEBBB2));
        iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(unit(17), unit(17));
        iconParams.rightMargin = unit(7);
        control.addView(iconView, iconParams);
        control.addView(periodButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        control.setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            if (periodDialog != null) periodDialog.dismiss();
            periodDialog = new PlayerPeriodDialog(context, periodFrom, periodTo, this::applyPeriod);
            periodDialog.show();
        });
        if (header.getChildCount() == 1 && header.getChildAt(0) instanceof FrameLayout) {
            FrameLayout headerLayers = (FrameLayout) header.getChildAt(0);
            FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END);
            headerLayers.addView(control, controlParams);
            View titleLayer = headerLayers.getChildAt(0);
            FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleLayer.getLayoutParams();
            titleParams.leftMargin = titleParams.rightMargin = unit(214);
            titleLayer.setLayoutParams(titleParams);
        } else {
            header.addView(control, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
    /**
     * "ALL TIME" for the unbounded pair; otherwise both bounds formatted as two-digit day, month
     * and year, joined by an em dash.
     */
    private String periodCaption() {
        if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) return "ALL TIME";
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.ROOT);
        return format.format(new Date(periodFrom)) + " \u2014 " + format.format(new Date(periodTo));
    }
    /**
     * Makes the period book match the current book: it is set directly for all time, and
     * refiltered only when the last filter was computed from another book.
     */
    private void ensurePeriod() {
        if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
            periodBook = periodSource = book;
        } else if (periodSource != book) applyPeriod(periodFrom, periodTo);
    }
    /**
     * Sets the range and re-renders. An inverted range is ignored. All time renders at once. Any
     * other range is filtered on a background thread, and the result is applied only if no newer
     * period request was made and the book is unchanged. The page is redrawn only if a profile or
     * comparison is still shown.
     */
    private void applyPeriod(long from, long to) {
        if (from > to) return;
        restoredStatisticsViewport = null;
        periodFrom = from;
        periodTo = to;
        // Each call gets a new generation, so a slower earlier filter cannot overwrite a newer
        // one.
        int generation = ++periodGeneration;
        PlayerStats.Book source = book;
        if (periodButton != null) {
            periodButton.setText(periodCaption());
            if (periodButton.getParent() instanceof View) {
                ((View) periodButton.getParent()).setContentDescription("Statistics period. "
                        + periodCaption() + ". Tap to change dates.");
            }
        }
        if (from == Long.MIN_VALUE && to == Long.MAX_VALUE) {
            periodBook = periodSource = book;
            NavigationMotion.change(body, this::renderStatisticsPage, false);
            return;
        }
        new Thread(() -> {
            PlayerStats.Book filtered = source.inPeriod(from, to);
            post(() -> {
                if (generation != periodGeneration || book != source) return;
                periodSource = source;
                periodBook = filtered;
                if (!library && (profileKey != null || comparing) && body != null) {
                    NavigationMotion.change(body, this::renderStatisticsPage, false);
                }
            });
        }, "player-statistics-period").start();
    }
    /**
     * Replaces the list with the paging scroll container and adds the footer with previous and
     * next arrows and the page indicator. body and listScroll now point at the statistics views.
     */
    private void statisticsScaffold() {
        Context context = getContext();
        listScroll = new PlayerPager(context);
        listScroll.setTag("player-statistics-pager");
        body = MatchArchiveView.column(context);
        body.setTag("player-statistics-content");
        body.setPadding(0, unit(4), 0, 0);
        listScroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(listScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        View separator = new View(context);
        separator.setBackgroundColor(0xFF38423E);
        addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, MatchArchiveView.dp(context, 1)));
        LinearLayout footer = MatchArchiveView.row(context);
        footer.setBaselineAligned(false);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setTag("player-statistics-footer");
        footer.setPadding(0, 0, 0, unit(4));
        previousPage = pageArrow(-1);
        nextPage = pageArrow(1);
        statisticsIndicator = opticalText(context, "", LandscapeMetrics.from(context).setup(11), 0xFFAEBBB2, false);
        statisticsIndicator.setTag("player-statistics-page");
        statisticsIndicator.setGravity(Gravity.CENTER);
        footer.addView(previousPage, new LayoutParams(unit(44), LayoutParams.MATCH_PARENT));
        footer.addView(statisticsIndicator, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        footer.addView(nextPage, new LayoutParams(unit(44), LayoutParams.MATCH_PARENT));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, unit(26)));
    }
    private View pageArrow(int direction) {
        android.widget.FrameLayout arrow = new android.widget.FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(direction < 0 ? "back" : "right", 0xFFAEBBB2));
        arrow.addView(icon, new android.widget.FrameLayout.LayoutParams(unit(18), unit(18), Gravity.CENTER));
        arrow.setContentDescription(direction < 0 ? "Previous player statistics page"
                : "Next player statistics page");
        arrow.setFocusable(true);
        arrow.setBackground(ProfilePressFeedback.ripple(
                android.content.res.ColorStateList.valueOf(0x22EDEAE3), null, null));
        arrow.setOnClickListener(v -> changeStatisticsPage(direction));
        return arrow;
    }
    /**
     * Moves one page with wrap-around: on a two-page profile, going back from page 0 gives (0 - 1
     * + 2) % 2 = 1; on comparison page 2 going forward gives (2 + 1 + 3) % 3 = 0. Returns false
     * while a change is still being drawn.
     */
    private boolean changeStatisticsPage(int direction) {
        String[] pages = comparing ? COMPARE_PAGES : PROFILE_PAGES;
        if (statisticsPagePending) return false;
        restoredStatisticsViewport = null;
        statisticsPage = (statisticsPage + direction + pages.length) % pages.length;
        statisticsPagePending = true;
        MatchArchiveView.feedback(this);
        NavigationMotion.swipe(listScroll, this::renderStatisticsPage, direction < 0);
        return true;
    }
    /**
     * Redraws the current statistics page from statisticsBook(). It records the saved-match anchor
     * and clears the old rows, clamps the page, updates the indicator and comparison caption,
     * builds the page's sections, and scrolls to the top or to a restored viewport. If a player is
     * missing from the possibly filtered book, the page stays empty below its indicator.
     */
    private void renderStatisticsPage() {
        if (body != null) LibraryRemovalMotion.cancel(body);
        if (body == null || statisticsIndicator == null) return;
        clearSavedMatchRows();
        statisticsPagePending = false;
        String[] pages = comparing ? COMPARE_PAGES : PROFILE_PAGES;
        statisticsPage = Math.min(statisticsPage, pages.length - 1);
        body.removeAllViews();
        body.setContentDescription(
                "Player statistics. Hold to share this page as an image. "
                        + "A dash means the saved observation is unavailable.");
        statisticsIndicator.setText((statisticsPage + 1) + " / " + pages.length);
        statisticsIndicator.setContentDescription(pages[statisticsPage] + ", page "
                + (statisticsPage + 1) + " of " + pages.length
                + ". Swipe to change page.");
        previousPage.setEnabled(true);
        previousPage.setAlpha(1f);
        nextPage.setEnabled(true);
        nextPage.setAlpha(1f);
        shareBodyLimit = -1;
        // On the first comparison page the versus image replaces the caption; later pages show the
        // caption instead.
        if (comparing && comparisonCaption != null) {
            comparisonCaption.setText("PROFILES");
            comparisonCaption.setVisibility(
                    statisticsPage == 0 ? View.GONE : View.VISIBLE);
            if (comparisonVersus != null)
                comparisonVersus.setVisibility(
                        statisticsPage == 0 ? View.VISIBLE : View.GONE);
            if (statisticsTitle != null)
                statisticsTitle.setText("PLAYER COMPARE");
        }

        // This local shadows the field, so every lookup on the page uses the period-filtered book
        // when one applies.
        PlayerStats.Book book = statisticsBook();
        PlayerStats.Profile left = book.find(comparing ? first : profileKey);
        PlayerStats.Profile right = comparing ? book.find(second) : null;
        if (left == null || comparing && right == null) return;
        if (comparing && statisticsPage == 0) {
            PlayerStats.HeadToHead h2h = book.headToHead(first, second);
            body.addView(profileSection("HEAD-TO-HEAD"));
            LinearLayout matches = stat("MATCHES SCORE", n(h2h.leftTotals.wins),
                    n(h2h.rightTotals.wins));
            comparisonResultRow(matches, n(h2h.leftTotals.wins),
                    n(h2h.rightTotals.wins));
            matches.setContentDescription("Matches won in displayed player order: "
                    + h2h.leftTotals.wins + " to " + h2h.rightTotals.wins);
            comparisonResults(h2h.leftTotals, h2h.rightTotals, h2h);
            averageFramePoints(h2h.leftTotals, h2h.rightTotals);
            withoutReply(h2h);
            respottedBlacks(h2h.leftTotals, h2h.rightTotals);
            // The share image stops here, above the saved-match list that follows.
            shareBodyLimit = body.getChildCount();
            View matchesLabel = profileSection("HEAD-TO-HEAD MATCHES");
            LinearLayout.LayoutParams labelParams =
                    (LinearLayout.LayoutParams) matchesLabel.getLayoutParams();
            labelParams.topMargin = unit(12);
            labelParams.bottomMargin = unit(4);
            body.addView(matchesLabel, labelParams);
            savedMatches(h2h.matches);
        } else if (comparing && statisticsPage == 1) {
            body.addView(profileSection("WIN & SUCCESS"));
            comparisonResults(left.totals, right.totals, null);
            success("POT SUCCESS", left.totals, right.totals, 0);
            success("SAFETY SUCCESS", left.totals, right.totals, 1);
            success("BREAK-OFF SUCCESS", left.totals, right.totals, 2);
            success("TOTAL SUCCESS", left.totals, right.totals, 3);
            success("BLUE BALL SHOOT-OUT", left.totals, right.totals, 4);
            respottedBlacks(left.totals, right.totals);
        } else if (comparing && statisticsPage == 2) {
            body.addView(profileSection("BREAK PROFILE"));
            expandable("HIGHEST BREAK",
                    observed(left.totals.highestKnownMatches, left.totals.highestBreak),
                    observed(right.totals.highestKnownMatches, right.totals.highestBreak),
                    left.totals.highestBreakBalls, right.totals.highestBreakBalls,
                    "profile-highest-break");
            stat("AVERAGE BREAK", averageBreak(left.totals), averageBreak(right.totals));
            for (int threshold : new int[] {30, 50, 100})
                breakDetails(threshold, left.totals, right.totals);
            stat("AVG. SHOT TIME", ast(left.totals), ast(right.totals));
        } else if (statisticsPage == 0) {
            profileResults(left);
            List<SyncStore.SessionInfo> sessions = new ArrayList<>();
            for (PlayerStats.Appearance appearance : left.matches) sessions.add(appearance.match);
            shareBodyLimit = body.getChildCount();
            View matchesLabel = profileSection("SAVED MATCHES");
            LinearLayout.LayoutParams labelParams =
                    (LinearLayout.LayoutParams) matchesLabel.getLayoutParams();
            labelParams.topMargin = unit(7);
            labelParams.bottomMargin = unit(4);
            body.addView(matchesLabel, labelParams);
            savedMatches(sessions);
        } else {
            profileBreaksAndSuccess(left.totals);
        }
        listScroll.scrollTo(0, 0);
        // A restored viewport is kept while the period is still being refiltered, so the render
        // that follows the filter can apply it as well.
        if (restoredStatisticsViewport != null) {
            restoredStatisticsViewport.restore(listScroll, body);
            if (periodSource == this.book) restoredStatisticsViewport = null;
        }
    }
    /**
     * Card shown when the head-to-head match row is expanded: label, the most common score with
     * spaced dashes, and a spoken summary with count and winner.
     */
    private View commonScore(String score, int matches, String outcome) {
        LinearLayout card = MatchArchiveView.column(getContext());
        card.setGravity(Gravity.CENTER);
        card.setTag("player-head-to-head-common-score");
        card.setBackgroundColor(0xFF070909);
        TextView label = statText("COMMON SCORE", 11, 0xFFAEBBB2, true);
        TextView value = statText(score.replace("–", " – "), 23, 0xFFEFE7D1, true);
        label.setSingleLine(true);
        value.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        value.setHorizontallyScrolling(false);
        value.setTag("player-head-to-head-common-score-value");
        card.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(20)));
        card.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(32)));
        card.setPadding(0, unit(4), 0, unit(4));
        card.setContentDescription("Common final score in displayed player order: " + score
                + ", " + matches + " matches. Winner: " + outcome);
        return card;
    }
    /**
     * First profile page: three equal tiles for frames, matches and highest break, each above a
     * sub-section for deciders, common score and averages.
     */
    private void profileResults(PlayerStats.Profile profile) {
        PlayerStats.Totals totals = profile.totals;
        LinearLayout groups = MatchArchiveView.row(getContext());
        groups.setBaselineAligned(false);
        groups.setTag("player-result-groups");
        LinearLayout frames = resultTile("FRAMES");
        LinearLayout matches = resultTile("MATCHES");
        LinearLayout difference = resultTile("HIGHEST BREAK");
        resultBalance(frames, frameRate(totals),
                n(totals.framesWon), n(totals.framesLost), 34, 0,
                "Frames won and lost");
        resultBalance(matches, rate(totals), n(totals.wins),
                n(totals.losses), 34, 0,
                "Matches won and lost. " + totals.draws + " draws");
        resultHero(difference,
                observed(totals.highestKnownMatches, totals.highestBreak));
        difference.setContentDescription("Highest break "
                + observed(totals.highestKnownMatches, totals.highestBreak)
                + ". Recorded break counts are on the next page.");

        LinearLayout decider = resultSection(frames, "DECIDERS");
        LinearLayout score = resultSection(matches, "COMMON SCORE");
        LinearLayout averages = resultSection(difference, "AVERAGES");
        decider.setTag("player-result-section:DECIDERS");
        deciderSummary(decider, totals);
        TextView common = statText("", 25, 0xFFEFE7D1, true);
        common.setText(profileCommonScore(profile));
        common.setSingleLine(true);
        common.setHorizontallyScrolling(false);
        common.setTag("player-common-score");
        score.addView(common, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        score.setContentDescription("Common final score in this player's order: "
                + profile.mostCommonScore() + ". " + profile.commonScoreOutcome()
                + ". " + profile.commonScoreCount() + " matches.");
        averages.setTag("player-result-averages");
        String[] averageLabels = {"FRAME POINTS", "BREAK", "SHOT"};
        String[] averageValues = {framePoints(totals), averageBreak(totals),
                ast(totals)};
        LinearLayout averageRow = MatchArchiveView.row(getContext());
        averageRow.setBaselineAligned(false);
        averageRow.setGravity(Gravity.CENTER);
        averageRow.setTag("player-average-row");
        for (int index = 0; index < averageLabels.length; index++) {
            FrameLayout item = new FrameLayout(getContext());
            item.setPadding(unit(3), 0, unit(3), 0);
            item.setTag("player-average:" + averageLabels[index]);
            item.setContentDescription(averageLabels[index] + ": " + averageValues[index]);
            FrameLayout content = new FrameLayout(getContext());
            content.setTag("player-average-content:" + averageLabels[index]);
            item.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(48), Gravity.CENTER));
            TextView value = statText(averageValues[index], 19, 0xFFEFE7D1, true);
            value.setSingleLine(true); value.setHorizontallyScrolling(false);
            content.addView(value, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(30), Gravity.TOP));
            TextView label = statText(averageLabels[index], 9, 0xFFAEBBB2, false);
            label.setSingleLine(true); label.setMaxLines(1);
            label.setHorizontallyScrolling(false);
            label.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.max(1, LandscapeMetrics.from(getContext()).setup(6)),
                    Math.max(2, LandscapeMetrics.from(getContext()).setup(9)),
                    1, TypedValue.COMPLEX_UNIT_SP);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(18), Gravity.BOTTOM);
            if ("SHOT".equals(averageLabels[index])) {
                LinearLayout labelContent = MatchArchiveView.row(getContext());
                labelContent.setBaselineAligned(false);
                labelContent.setGravity(Gravity.CENTER);
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(new ControlIcon("history", 0xFFAEBBB2));
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams iconParams =
                        new LinearLayout.LayoutParams(unit(11), unit(11));
                iconParams.rightMargin = unit(3);
                labelContent.addView(icon, iconParams);
                labelContent.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                content.addView(labelContent, labelParams);
            } else {
                content.addView(label, labelParams);
            }
            averageRow.addView(item, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        averages.addView(averageRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addThreeCards(groups, new LinearLayout[] {frames, matches, difference}, 196);
        body.addView(groups, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Colours the whole common score by its outcome: one colour for "WINS", another for "LOSSES",
     * neutral otherwise.
     */
    private static CharSequence profileCommonScore(PlayerStats.Profile profile) {
        SpannableString result = new SpannableString(
                profile.mostCommonScore().replace("–", " – "));
        String outcome = profile.commonScoreOutcome();
        int color = "WINS".equals(outcome) ? 0xFF77BB91
                : "LOSSES".equals(outcome) ? 0xFFC7464A
                : 0xFFEFE7D1;
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
    /**
     * Lays the cards out with equal weights and an 8-unit gap between them. The fixed height given
     * here is replaced by PlayerPager's measure pass outside comparison.
     */
    private void addThreeCards(LinearLayout row, LinearLayout[] cards, int heightDp) {
        row.setGravity(Gravity.TOP);
        for (int index = 0; index < cards.length; index++) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    0, unit(heightDp), 1f);
            parameters.setMargins(index == 0 ? 0 : unit(8), unit(3), 0, unit(4));
            row.addView(cards[index], parameters);
        }
    }
    private LinearLayout resultTile(String title) {
        LinearLayout tile = MatchArchiveView.column(getContext());
        tile.setTag("player-result-group:" + title);
        tile.setBackground(MatchArchiveView.surface(
                getContext(), 0xFF141918, 0xFF38423E));
        TextView heading = statText(title, 13, 0xFFEFE7D1, true);
        heading.setBackgroundColor(0xFF145E42);
        heading.setSingleLine(true);
        tile.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(24)));
        return tile;
    }
    private void resultHero(LinearLayout parent, String value) {
        TextView text = statText(value, 32, 0xFFEFE7D1, true);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(false);
        text.setTag("player-result-primary");
        parent.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
    /**
     * Three columns, won icon and value, rate, lost icon and value, with the middle column
     * weighted 1.25. A heightDp of 0 makes the block fill the parent's remaining weight.
     */
    private void resultBalance(LinearLayout parent, String middle, String won, String lost,
            int middleSp, int heightDp, String description) {
        LinearLayout block = MatchArchiveView.column(getContext());
        block.setTag("player-result-balance");
        block.setGravity(Gravity.CENTER);
        block.setPadding(unit(3), unit(3), unit(3), unit(3));
        LinearLayout legend = MatchArchiveView.row(getContext());
        legend.setBaselineAligned(false);
        legend.setGravity(Gravity.CENTER);
        for (int index = 0; index < 3; index++) {
            View label;
            if (index == 1) {
                label = statText("WIN RATE", 10, 0xFFAEBBB2, true);
                ((TextView) label).setSingleLine(true);
                ((TextView) label).setHorizontallyScrolling(false);
                label.setTag("player-result-win-rate-caption");
            } else {
                FrameLayout icon = new FrameLayout(getContext());
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(new ControlIcon(
                        index == 0 ? "check" : "close",
                        index == 0 ? 0xFF77BB91 : 0xFFC7464A));
                image.setTag(index == 0 ? "player-result-won" : "player-result-lost");
                image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                icon.addView(image, new FrameLayout.LayoutParams(
                        unit(13), unit(13), Gravity.CENTER));
                label = icon;
            }
            legend.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, index == 1 ? 1.25f : 1f));
        }
        block.addView(legend, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(18)));
        LinearLayout values = MatchArchiveView.row(getContext());
        values.setBaselineAligned(false);
        values.setGravity(Gravity.CENTER);
        values.setTag("player-result-balance-values");
        for (int index = 0; index < 3; index++) {
            TextView text = statText(index == 0 ? won : index == 1 ? middle : lost,
                    index == 1 ? middleSp : 20, 0xFFEFE7D1, true);
            text.setSingleLine(true);
            text.setHorizontallyScrolling(false);
            text.setTag(index == 1 ? "player-result-primary" : "player-result-outcome-value");
            values.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, index == 1 ? 1.25f : 1f));
        }
        block.addView(values, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(40)));
        block.setContentDescription(description + ": " + won + " won, " + lost
                + " lost. " + middle);
        parent.addView(block, heightDp > 0 ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(heightDp))
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
    private void resultSummary(LinearLayout parent, String text) {
        TextView summary = statText(text, 12, 0xFFAEBBB2, true);
        summary.setTag("player-result-subheading:" + text);
        summary.setSingleLine(true);
        parent.addView(summary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(20)));
    }
    /**
     * Won and lost values with their icons around a dash, in a row of fixed height, with one
     * spoken description.
     */
    private void resultScore(LinearLayout parent, long won, long lost, int heightDp,
            String description) {
        LinearLayout score = MatchArchiveView.row(getContext());
        score.setBaselineAligned(false);
        score.setGravity(Gravity.CENTER);
        score.setTag("player-result-score");
        score.setContentDescription(description + ": " + won + " won, "
                + lost + " lost");
        score.addView(resultOutcome(n(won), true, 20, 16, 6), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        TextView separator = statText("–", 16, 0xFFAEBBB2, false);
        separator.setTag("player-result-outcome-separator");
        separator.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        score.addView(separator, new LinearLayout.LayoutParams(
                unit(18), ViewGroup.LayoutParams.MATCH_PARENT));
        score.addView(resultOutcome(n(lost), false, 20, 16, 6), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        parent.addView(score, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(heightDp)));
    }
    private View resultOutcome(String value, boolean won, int textSp) {
        return resultOutcome(value, won, textSp, 11, 3);
    }
    /**
     * Shifts the text away from the icon so the icon fits beside it. Read unit() as identity for
     * the numbers: with icon 11 and gap 3, minPadding is 15, reserved 14, trailing 7 and leading
     * 22, so a win pads 22 on the left and 8 on the right. That moves the text centre right by 7,
     * half of icon plus gap; a loss mirrors it.
     */
    private View resultOutcome(String value, boolean won, int textSp,
            int iconDp, int gapDp) {
        TextView text = statText(value, textSp, 0xFFEFE7D1, true);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(false);
        int minPadding = unit(Math.max(15, iconDp + gapDp));
        int reservedPadding = unit(iconDp) + unit(gapDp);
        int trailing = reservedPadding / 2;
        int leading = minPadding + trailing;
        int valueTrailingPadding = minPadding - (reservedPadding - trailing);
        text.setPadding(won ? leading : valueTrailingPadding,
                0, won ? valueTrailingPadding : leading, 0);
        text.setTag("player-result-outcome-value");
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(won ? "check" : "close",
                won ? 0xFF77BB91 : 0xFFC7464A));
        icon.setTag(won ? "player-result-won" : "player-result-lost");
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout item = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top,
                    int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Place the icon beside the centred text: before it for a win, after it for a loss.
                int iconSize = icon.getMeasuredWidth();
                int iconHeight = icon.getMeasuredHeight();
                float textWidth = text.getPaint().measureText(text.getText().toString());
                // Left edge of the text as drawn: the centred glyph run offset by half the padding
                // difference.
                float textLeft = (right - left - textWidth
                        + text.getPaddingLeft() - text.getPaddingRight()) / 2f;
                // The icon sits one gap before the text for a win or after it for a loss, clamped
                // inside the item.
                int iconLeft = Math.max(0, Math.min(right - left - iconSize, Math.round(
                        textLeft + (won ? -unit(gapDp) - iconSize
                                : textWidth + unit(gapDp)))));
                int iconTop = (bottom - top - iconHeight) / 2;
                icon.layout(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconHeight);
            }
        };
        item.setContentDescription(value + (won ? " won" : " lost"));
        item.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        item.addView(icon, new FrameLayout.LayoutParams(unit(iconDp), unit(iconDp),
                Gravity.CENTER_VERTICAL));
        return item;
    }
    /**
     * Won and lost show a dash when no match recorded deciding frames; the rate shows a dash when
     * none were played.
     */
    private void deciderSummary(LinearLayout panel, PlayerStats.Totals totals) {
        resultBalance(panel, deciderRate(totals),
                observed(totals.decidingKnownMatches, totals.decidingWon),
                observed(totals.decidingKnownMatches, totals.decidingLost),
                27, 0, "Deciding frames");
    }
    /**
     * Three columns for breaks of 30, 50 and 100 or more, separated by 1 dp dividers.
     */
    private void breakSummary(LinearLayout panel, PlayerStats.Totals totals) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setBaselineAligned(false);
        row.setTag("player-break-counts");
        row.setPadding(0, 0, 0, unit(4));
        for (int thresholdIndex = 0; thresholdIndex < 3; thresholdIndex++) {
            int threshold = thresholdIndex == 0 ? 30 : thresholdIndex == 1 ? 50 : 100;
            if (thresholdIndex != 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(0xff38423e);
                row.addView(divider, new LinearLayout.LayoutParams(MatchArchiveView.dp(getContext(), 1), LinearLayout.LayoutParams.MATCH_PARENT));
            }
            LinearLayout column = MatchArchiveView.column(getContext());
            column.setTag("player-break-count:" + threshold);
            TextView label = statText(threshold + "+", 10, 0xffaebbb2, true);
            TextView value = statText(breakCount(totals, threshold), 18, 0xffefe7d1, false);
            label.setSingleLine(true);
            value.setSingleLine(true);
            label.setHorizontallyScrolling(false);
            value.setHorizontallyScrolling(false);
            label.setBackgroundColor(0xff070909);
            column.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(18)));
            column.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(32)));
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(54)));
    }
    /**
     * Second profile page. Stat rows are appended to body and then moved into two side-by-side
     * cards, break profile and success. Respotted blacks follow below when any exist.
     */
    private void profileBreaksAndSuccess(PlayerStats.Totals totals) {
        LinearLayout content = MatchArchiveView.row(getContext());
        content.setBaselineAligned(false);
        content.setTag("player-profile-detail-columns");
        LinearLayout breaks = MatchArchiveView.column(getContext());
        LinearLayout success = MatchArchiveView.column(getContext());
        breaks.setTag("player-break-profile-card");
        success.setTag("player-success-card");
        breaks.addView(profileSection("BREAK PROFILE"));
        success.addView(profileSection("SUCCESS"));
        // Both moves use the same start index because the first move takes body back down to this
        // child count.
        int firstMovedRow = body.getChildCount();
        stat("HIGHEST BREAK", observed(totals.highestKnownMatches, totals.highestBreak), null);
        for (int threshold : new int[] { 30, 50, 100 }) breakDetails(threshold, totals, null);
        stat("AVERAGE BREAK", averageBreak(totals), null);
        moveProfileRows(breaks, firstMovedRow, false);

        success("POT SUCCESS", totals, null, 0);
        success("SAFETY SUCCESS", totals, null, 1);
        success("BREAK-OFF SUCCESS", totals, null, 2);
        success("TOTAL SUCCESS", totals, null, 3);
        success("BLUE BALL SHOOT-OUT", totals, null, 4);
        moveProfileRows(success, firstMovedRow, true);

        content.addView(breaks, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout.LayoutParams successParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        successParams.leftMargin = unit(10);
        content.addView(success, successParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(232));
        params.topMargin = unit(3);
        params.bottomMargin = unit(4);
        body.addView(content, params);
        respottedBlacks(totals, null);
    }
    /**
     * Skips the row entirely when neither side has any respotted-black result.
     */
    private void respottedBlacks(PlayerStats.Totals first, PlayerStats.Totals second) {
        if (first.respottedBlackWins + first.respottedBlackLosses == 0
                && (second == null || second.respottedBlackWins + second.respottedBlackLosses == 0)) return;
        LinearLayout row = stat("RESPOTTED BLACKS",
                observed(first.respottedBlackKnownMatches, first.respottedBlackWins),
                second == null ? null : observed(second.respottedBlackKnownMatches, second.respottedBlackWins));
        row.setTag("player-respotted-blacks");
        row.setContentDescription("Confirmed re-spotted black wins from recorded match history");
    }
    // Moves the stat rows appended to body from firstMovedRow onwards into the target card.
    private void moveProfileRows(LinearLayout target, int firstMovedRow, boolean success) {
        while (body.getChildCount() > firstMovedRow) {
            LinearLayout row = (LinearLayout) body.getChildAt(firstMovedRow);
            body.removeViewAt(firstMovedRow);
            TextView label = (TextView) row.getChildAt(0);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            label.setPadding(unit(12), unit(2), unit(6), unit(2));
            label.setMaxLines(success ? 2 : 1);
            label.setHorizontallyScrolling(false);
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, success ? 2.15f : 1.4f));
            View value = row.getChildAt(1);
            value.setPadding(unit(6), unit(2), unit(6), unit(2));
            value.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            params.topMargin = MatchArchiveView.dp(getContext(), 1);
            target.addView(row, params);
        }
    }
    private void resultSubheading(LinearLayout panel, String title, int heightDp) {
        TextView view = statText(title, 11, 0xffaebbb2, true);
        view.setTag("player-result-subheading:" + title);
        view.setBackground(MatchArchiveView.surface(getContext(), 0xff070909, 0xff38423e));
        view.setSingleLine(true);
        panel.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(heightDp)));
    }
    /**
     * Adds a subheading to the panel and returns a column below it that takes the panel's
     * remaining height.
     */
    private LinearLayout resultSection(LinearLayout panel, String title) {
        resultSubheading(panel, title, 24);
        LinearLayout column = MatchArchiveView.column(getContext());
        column.setTag("player-result-section:" + title);
        column.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(column, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return column;
    }
    private void resultNumbers(LinearLayout panel, String[] values, String[] labels) {
        resultNumbers(panel, values, labels, 44);
    }
    /**
     * Label height is 18 for rows of 40 or more, else 14, and the value takes the rest; for
     * example 44 gives value 26 and label 18.
     */
    private void resultNumbers(
            LinearLayout panel, String[] values, String[] labels, int heightDp) {
        int labelHeight = heightDp >= 40 ? 18 : 14;
        int valueHeight = heightDp - labelHeight;
        int rowHeight = unit(valueHeight) + unit(labelHeight);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setBaselineAligned(false);
        for (int index = 0; index < values.length; index++) {
            LinearLayout cell = MatchArchiveView.column(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.addView(statText(values[index], heightDp >= 40 ? 20 : 17, 0xffefe7d1, false),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(valueHeight)));
            cell.addView(statText(labels[index], 10, 0xffaebbb2, false),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(labelHeight)));
            row.addView(cell, new LinearLayout.LayoutParams(0, rowHeight, 1));
        }
        panel.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
    }
    /**
     * Adds match, frame and decider rows with per-side rates. On head-to-head they are labelled
     * CHANCES and use "h2h-" keys, so their open state is separate from the "profile-" rows. A row
     * with details becomes a disclosure. Head-to-head match details show the common score card;
     * other head-to-head details show each side's won count, coloured against the opponent;
     * non-head-to-head details show won and lost scores.
     */
    private void comparisonResults(PlayerStats.Totals first, PlayerStats.Totals second,
                                   PlayerStats.HeadToHead head) {
        boolean meetings = head != null;
        for (int index = 0; index < 3; index++) {
            String label = index == 0 ? (meetings ? "MATCH CHANCES" : "MATCH")
                    : index == 1 ? (meetings ? "FRAME CHANCES" : "FRAME")
                    : (meetings ? "DECIDER CHANCES" : "DECIDER");
            String key = (meetings ? "h2h-" : "profile-")
                    + (index == 0 ? "matches" : index == 1 ? "frames" : "deciders");
            LinearLayout row = stat(label,
                    resultRate(first, index),
                    resultRate(second, index));
            comparisonResultRow(row, resultRate(first, index), resultRate(second, index));
            // Details exist when any match was decided, any frame was played or any decider was
            // recorded, on either side.
            boolean hasDetails = index == 0 ? first.decided() > 0 || second.decided() > 0
                    : index == 1 ? first.framesWon + first.framesLost + second.framesWon + second.framesLost > 0
                    : first.decidingWon + first.decidingLost + second.decidingWon + second.decidingLost > 0;
            FrameLayout disclosure = expandControls(row, label, key, hasDetails, hasDetails);
            if (disclosure != null) {
                LinearLayout results = MatchArchiveView.column(getContext());
                results.setBackgroundColor(0xff070909);
                if (meetings && index == 0) results.addView(commonScore(
                        head.mostCommonScore(), head.commonScoreCount(), head.commonScoreWinner()),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                else {
                    LinearLayout details = MatchArchiveView.row(getContext());
                    details.setBaselineAligned(false);
                    details.setGravity(Gravity.CENTER);
                    for (int side = 0; side < 2; side++) {
                        PlayerStats.Totals totals = side == 0 ? first : second;
                        LinearLayout cell = MatchArchiveView.column(getContext());
                        if (meetings) {
                            PlayerStats.Totals opponent = side == 0 ? second : first;
                            long won = index == 1 ? totals.framesWon : totals.decidingWon;
                            long otherWon = index == 1 ? opponent.framesWon : opponent.decidingWon;
                            // Frames are always compared. Deciders are coloured only when both
                            // sides have decider observations; otherwise the value stays neutral.
                            boolean compareFrames = index == 1 || totals.decidingKnownMatches > 0
                                    && opponent.decidingKnownMatches > 0;
                            int color = compareFrames && won != otherWon
                                    ? won > otherWon ? 0xff77bb91 : 0xffc7464a : 0xffefe7d1;
                            TextView value = statText(index == 1
                                    ? n(totals.framesWon)
                                    : observed(totals.decidingKnownMatches, totals.decidingWon),
                                    23, color, true);
                            value.setSingleLine(true);
                            value.setContentDescription((index == 1
                                    ? "Frames won"
                                    : "Deciding frames won") + ": " + value.getText());
                            cell.addView(value, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, unit(40)));
                        } else {
                            long won = index == 0 ? totals.wins
                                    : index == 1 ? totals.framesWon : totals.decidingWon;
                            long lost = index == 0 ? totals.losses
                                    : index == 1 ? totals.framesLost : totals.decidingLost;
                            resultScore(cell, won, lost, 40,
                                    index == 0 ? "Matches won and lost. "
                                            + totals.draws + " draws"
                                    : index == 1 ? "Frames won and lost"
                                    : "Deciding frames won and lost");
                            // Frames and deciders colour the won and lost values once they differ.
                            // Child 0 of the cell is the score row, and its children 0 and 2 are
                            // the outcome frames whose first child is the text.
                            if (index > 0 && won != lost) {
                                LinearLayout score = (LinearLayout) cell.getChildAt(0);
                                ((TextView) ((FrameLayout) score.getChildAt(0)).getChildAt(0))
                                        .setTextColor(0xff77bb91);
                                ((TextView) ((FrameLayout) score.getChildAt(2)).getChildAt(0))
                                        .setTextColor(0xffc7464a);
                            }
                        }
                        details.addView(cell, new LinearLayout.LayoutParams(
                                0, meetings ? unit(40) : unit(27) + unit(17), 1));
                        if (side == 0) {
                            TextView separator = statText(
                                    meetings ? "\u2013" : "", 16, 0xffaebbb2, false);
                            separator.setTag("player-comparison-detail-separator");
                            separator.setImportantForAccessibility(
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            details.addView(separator, new LinearLayout.LayoutParams(
                                    unit(184), unit(40)));
                        }
                    }
                    results.addView(details, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.max(unit(48), unit(27) + unit(17))));
                }
                bindDisclosure(disclosure, results, "player-statistics-details:" + key, label, key);
            }
        }
    }
    private void averageFramePoints(PlayerStats.Totals first, PlayerStats.Totals second) {
        LinearLayout row = stat("AVG. FRAME POINTS", framePoints(first), framePoints(second));
        comparisonResultRow(row, framePoints(first), framePoints(second));
        row.setContentDescription("Average frame points from completed frames with recorded scores. "
                + "Left: " + first.knownFramePoints + " points in " + first.knownPointFrames
                + " frames. Right: " + second.knownFramePoints + " points in "
                + second.knownPointFrames + " frames. Unavailable scores are excluded.");
    }
    /**
     * Restyles a comparison stat row. The label keeps the fixed 184-unit centre, and both value
     * cells are rebuilt larger. Index 2 is replaced before index 0 so the indices stay valid while
     * views are removed and re-added.
     */
    private void comparisonResultRow(LinearLayout row, String first, String second) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) row.getLayoutParams();
        params.height = unit(46);
        params.bottomMargin = unit(3);
        row.setLayoutParams(params);
        TextView label = (TextView) row.getChildAt(1);
        label.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        label.setPadding(0, 0, 0, 0);
        label.setAutoSizeTextTypeUniformWithConfiguration(LandscapeMetrics.from(getContext()).setup(10),
                LandscapeMetrics.from(getContext()).setup(13), 1, TypedValue.COMPLEX_UNIT_SP);
        label.setLayoutParams(new LinearLayout.LayoutParams(unit(184),
                LinearLayout.LayoutParams.MATCH_PARENT));
        row.removeViewAt(2);
        row.addView(statText(second, 22, 0xffefe7d1, true), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        row.removeViewAt(0);
        row.addView(statText(first, 22, 0xffefe7d1, true), 0, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
    /**
     * Adds two rows of consecutive wins for each side, one for matches and one for frames. The run
     * strings come ready-formatted and may be a range or a dash.
     */
    private void withoutReply(PlayerStats.HeadToHead head) {
        PlayerStats.WinningRuns runs = head.winningRuns;
        for (int index = 0; index < 2; index++) {
            String label = index == 0 ? "MATCHES IN A ROW"
                    : "FRAMES IN A ROW";
            String first = index == 0 ? runs.matchRun(0) : runs.frameRun(0);
            String second = index == 0 ? runs.matchRun(1) : runs.frameRun(1);
            LinearLayout row = stat(label, first, second);
            comparisonResultRow(row, first, second);
            row.setContentDescription(label + ". Maximum consecutive wins in mutual "
                    + "finished matches within the selected period. Left: " + first
                    + ". Right: " + second
                    + ". A range means the recorded dates or frame order do not determine "
                    + "one exact maximum. A dash means the observation is unavailable.");
        }
    }
    /**
     * A negative average means unavailable and shows a dash; otherwise one decimal, for example
     * 42.37 gives "42.4".
     */
    private static String framePoints(PlayerStats.Totals totals) {
        double value = totals.averageFramePoints();
        return value < 0 ? "—"
                : String.format(Locale.ENGLISH, "%.1f", value);
    }
    private static String breakCount(PlayerStats.Totals totals, int threshold) {
        return totals.recordedBreakCountAvailable(threshold)
                ? n(totals.recordedBreakCount(threshold))
                : "—";
    }
    /**
     * Matches finished, frames played, or deciders played; deciders show a dash when none were
     * observed.
     */
    private static String resultCount(PlayerStats.Totals totals, int index) {
        if (index == 0) return n(totals.finished);
        if (index == 1) return n(totals.framesWon + totals.framesLost);
        return totals.decidingKnownMatches == 0 ? "—"
                : n(totals.decidingWon + totals.decidingLost);
    }
    private static String resultRate(PlayerStats.Totals totals, int index) {
        return index == 0 ? rate(totals)
                : index == 1 ? frameRate(totals) : deciderRate(totals);
    }
    /**
     * Stat text scaled for landscape setup. The prefixes "≈ " and "~ " are removed, so the
     * approximate marker added by ast() does not show here. Auto-size shrinks from the fixed size
     * to at most setup(10); for base 9 with an identity scale the range is 8 to 9.
     */
    private TextView statText(String text, int baseSp, int color, boolean bold) {
        TextView view = opticalText(getContext(), text.replace("\u2248 ", "").replace("~ ", ""),
                LandscapeMetrics.from(getContext()).setup(baseSp), color, bold);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setHorizontallyScrolling(false);
        int fixedSize = Math.max(2, LandscapeMetrics.from(getContext()).setup(baseSp));
        view.setAutoSizeTextTypeUniformWithConfiguration(
                Math.max(1, Math.min(LandscapeMetrics.from(getContext()).setup(10),
                        fixedSize - 1)),
                fixedSize, 1, TypedValue.COMPLEX_UNIT_SP);
        view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
        return view;
    }
    /**
     * Appends one stat row to body and returns it. Comparison rows are value, label, value, with
     * the label 184 units wide and a null second shown as a dash. Profile rows are label, value in
     * two equal halves. Callers that restyle the row rely on these child positions.
     */
    private LinearLayout stat(String label, String first, String second) {
        Context context = getContext();
        LinearLayout row = MatchArchiveView.row(context);
        row.setTag("player-statistics-row:" + label);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xff141918);
        TextView labelView = statText(label, 13, 0xffaebbb2, comparing);
        labelView.setMaxLines(1);
        labelView.setPadding(unit(8), comparing ? 0 : unit(2), unit(8), comparing ? 0 : unit(2));
        if (comparing) {
            row.addView(statText(first, 22, 0xffefe7d1, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            row.addView(labelView, new LinearLayout.LayoutParams(unit(184), LinearLayout.LayoutParams.MATCH_PARENT));
            row.addView(statText(second == null ? "—" : second, 22, 0xffefe7d1, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        } else {
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(unit(20), unit(2), unit(20), unit(2));
            row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            TextView value = statText(first, 21, 0xffefe7d1, false);
            value.setGravity(Gravity.CENTER);
            value.setPadding(unit(20), 0, unit(20), 0);
            row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(comparing ? 46 : 44));
        params.bottomMargin = comparing ? unit(3) : MatchArchiveView.dp(context, 1);
        body.addView(row, params);
        return row;
    }
    /**
     * Success percentage for one category: 0 pot, 1 safety, 2 break-off, 3 total, 4 blue-ball
     * shoot-out. Empty placeholders are replaced by columns at index 0 and 2 when comparing, or at
     * 1 on a profile. For example 37 of 52 rounds 71.15 to "71%".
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
            int index = comparing ? side * 2 : 1;
            row.removeViewAt(index);
            row.addView(column, index, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (category == 3) {
            row.setContentDescription("Total success combines recorded pot and safety assessments, plus break-off assessments outside shoot-out. One shot can have several assessments.");
        }
    }
    /**
     * True when any ball count is positive; null or all-zero arrays give false.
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
     * Stat row that can open to a ball palette. The row is enlarged only on the first comparison
     * page. A palette opens only when the side has positive ball counts, and the second side
     * counts only when comparing.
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
     * Wraps the row in a tappable frame at the same body position, with the same layout params,
     * and adds an arrow at each edge. Returns null, leaving the row plain, when neither side has
     * details.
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
            // Arrows point up at -90 degrees when open and down at 90 degrees when closed.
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
     * Appends the details panel right after the row frame and wires the toggle. Tapping updates
     * expanded so the state survives re-renders, turns every child after the row (the arrows),
     * updates the spoken state and animates the panel.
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
     * Break count row for one threshold. The spoken description warns when either side's imported
     * break counts are partial.
     */
    private void breakDetails(int threshold, PlayerStats.Totals a, PlayerStats.Totals b) {
        LinearLayout row = stat("BREAKS " + threshold + "+", breakCount(a, threshold),
                b == null ? null : breakCount(b, threshold));
        boolean partial = a.recordedBreakCountsPartial()
                || (b != null && b.recordedBreakCountsPartial());
        row.setContentDescription("Breaks " + threshold + " or more. Recorded counts"
                + (partial ? "; imported history is partial" : ""));
    }
    /**
     * Foul count per side with conceded points beneath it, shown only when fouls were observed; on
     * a profile the value column gets 2.5 times the weight.
     */
    private void foulValues(PlayerStats.Totals a, PlayerStats.Totals b) {
        LinearLayout row = stat("FOULS (POINTS)", "", b == null ? null : "");
        for (int side = 0; side < (b == null ? 1 : 2); side++) {
            PlayerStats.Totals t = side == 0 ? a : b;
            LinearLayout value = MatchArchiveView.column(getContext());
            value.setGravity(Gravity.CENTER);
            value.addView(statText(observed(t.foulKnownMatches, t.fouls), 20, 0xFFEFE7D1, false),
                    new LinearLayout.LayoutParams(-1, unit(24)));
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
     * Starts the batched saved-match list: duplicates and confirmed removals are dropped and an
     * empty period shows a message. The shown count starts from the remembered limit for this
     * scope, at least 8. When re-rendering the same scope it grows to keep the anchor row: an
     * anchor at index 19 gives (19 / 8 + 1) * 8 = 24.
     */
    private void savedMatches(List<SyncStore.SessionInfo> matches) {
        // Compared before it is replaced, so only a re-render of the same player or pair and
        // period reuses the anchor.
        String scopeBeforeRefresh = savedMatchScopeKey();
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
        savedMatchLimit = Math.max(8,
                savedMatchLimits.getOrDefault(scopeBeforeRefresh, 8));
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
        savedMatchLoader = new LibraryBatchLoader(listScroll, body,
                () -> !library && statisticsPage == 0
                        && renderedSavedMatchCount < savedMatchRows.size()
                        && !LibraryRemovalMotion.running(body),
                this::appendSavedMatchBatch);
        savedMatchLoader.check();
    }
    /**
     * Scope string for remembered limits: the player key, or the ordered pair, plus both period
     * bounds.
     */
    private String savedMatchScopeKey() {
        return (comparing ? "pair:" + first + "|" + second : "profile:" + profileKey)
                + ":" + periodFrom + ":" + periodTo;
    }
    /**
     * Removing then re-adding moves the scope to the newest end of the insertion order, so
     * eviction beyond 64 drops the least recently used scope.
     */
    private void rememberSavedMatchLimit() {
        savedMatchLimits.remove(savedMatchScope);
        savedMatchLimits.put(savedMatchScope, savedMatchLimit);
        while (savedMatchLimits.size() > 64) {
            savedMatchLimits.remove(savedMatchLimits.keySet().iterator().next());
        }
    }
    /**
     * Records the topmost saved-match row still visible, as the first one whose bottom lies below
     * the scroll offset, so the next render can keep it loaded. Then it closes the loader and
     * resets all saved-match state.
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
     * Grows the limit by 8 from whichever is larger, the limit or the rendered count, capped at
     * the list size. It remembers the new limit for the scope and appends.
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
     * Appends entries up to the limit, then re-adds SHOW MORE at the end if any remain.
     * renderedSavedMatchCount counts entries consumed, skipped ones included, and
     * renderedSavedMatchIds blocks duplicates.
     */
    private void appendSavedMatchRows() {
        if (savedMatchMore != null) {
            body.removeView(savedMatchMore);
            savedMatchMore = null;
        }
        int target = Math.min(savedMatchLimit, savedMatchRows.size());
        while (renderedSavedMatchCount < target) {
            SyncStore.SessionInfo info = savedMatchRows.get(renderedSavedMatchCount++);
            if (confirmedMatchRemovals.hides(info.id)
                    || !renderedSavedMatchIds.add(info.id)) continue;
            View row = MatchArchiveView.libraryEntry(getContext(), info, matchActions, false);
            row.setTag("player-saved-match:" + info.id);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, unit(80));
            ll.topMargin = unit(5);
            body.addView(row, ll);
            // A match restored by undo animates in the first time its row is appended; the reveal
            // is posted so it runs after the row is laid out.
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
     * Runs after a removal or reveal animation: a deferred book is applied now if no other
     * animation is running; otherwise the saved-match loader checks whether it should append.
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
     * Called when a match deletion is saved. The match stays hidden from later lists, and its row
     * animates out if shown. A deferred book pending at this point is discarded rather than
     * applied.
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
    /**
     * Called when a match deletion is undone. The match is no longer hidden, and its row is marked
     * to animate in when next appended.
     */
    public void matchRestored(String id) {
        deferredBook = null;
        refreshDeferred = false;
        confirmedMatchRemovals.restored(id);
        revealMatches.add(id);
    }
    /**
     * Shows the match undo bar until expiresAt, replacing any current one; a time already past
     * shows nothing.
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
     * Screen rebuilds remove all children, so a live match undo bar is added back.
     */
    private void reattachMatchRemovalUndo() {
        if (matchRemovalNotice != null && matchRemovalNotice.getParent() == null) {
            addView(matchRemovalNotice);
        }
    }
    /**
     * True when either shown player's statistics include imported matches, checked in the possibly
     * period-filtered book.
     */
    private boolean externalStatisticsPresent() {
        PlayerStats.Book source = statisticsBook();
        PlayerStats.Profile a = source.find(comparing ? first : profileKey);
        PlayerStats.Profile b = comparing ? source.find(second) : null;
        return a != null && a.totals.externalMatches > 0L
                || b != null && b.totals.externalMatches > 0L;
    }
    /**
     * Draws the identity strip and the page body into one bitmap, with a 10-unit gutter above and
     * below. The body is clipped at shareBodyLimit when set. For example an identity of 48,
     * content of 600 and gutter of 10 give a height of 678. Returns null outside statistics, with
     * no size, or above 12000 px.
     */
    public Bitmap captureShareImage() {
        if (library || statisticsIdentity == null || body == null) return null;
        int width = body.getWidth();
        int gutter = unit(10);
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
    /**
     * Shares the page as an image. The bitmap is captured on the UI thread and the list flashes
     * briefly. The image is saved on a background thread and the bitmap recycled whatever the
     * outcome. Back on the UI thread, the share data goes to the clipboard and a preview opens, or
     * a notice says it was copied. sharingImage blocks another share until the save finishes.
     */
    private void shareStatistics() {
        if (sharingImage || library) return;
        Bitmap bitmap;
        try {
            bitmap = captureShareImage();
        } catch (RuntimeException e) {
            AppNotice.show(getContext(), "Could not prepare the statistics image");
            return;
        }
        if (bitmap == null) return;
        MatchArchiveView.feedback(this, "HAPTIC_ONLY");
        sharingImage = true;
        if (sharePulse != null) sharePulse.cancel();
        // Brief flash over the list while the image is being saved.
        ColorDrawable flash = new ColorDrawable(0xFFEFE7D1);
        flash.setAlpha(22);
        listScroll.setForeground(flash);
        sharePulse = ValueAnimator.ofInt(22, 0);
        sharePulse.setDuration(240L);
        sharePulse.addUpdateListener(animation -> flash.setAlpha((Integer) animation.getAnimatedValue()));
        sharePulse.start();
        Context appContext = getContext().getApplicationContext();
        new Thread(() -> {
            Uri saved;
            try {
                saved = MatchCardProvider.save(appContext, bitmap);
            } catch (Exception e) {
                saved = null;
            } finally {
                bitmap.recycle();
            }
            Uri uri = saved;
            post(() -> {
                sharingImage = false;
                if (!isAttachedToWindow()) return;
                if (uri == null) {
                    AppNotice.show(getContext(), "Could not save the statistics image. Check device storage.");
                    return;
                }
                Intent intent = MatchCardProvider.shareIntent(uri);
                ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) clipboard.setPrimaryClip(intent.getClipData());
                try {
                    getContext().startActivity(MatchCardProvider.previewIntent(getContext(), intent));
                } catch (ActivityNotFoundException e) {
                    AppNotice.show(getContext(), "Statistics image copied");
                }
            });
        }, "player-statistics-image").start();
    }
    private void sizeBody(View body) {
        LandscapeMetrics.from(getContext()).sizeSetupBody(body);
    }
    /**
     * Status colour for a saved match; canceled matches are mapped explicitly before the lookup.
     */
    private static int savedStatusColor(MatchEngine.State state) {
        String status=MatchPresentation.canceled(state) ? "CANCELED" : MatchPresentation.status(state);
        // Ready, paused and canceled matches share one neutral color.
        return "READY".equals(status)||"PAUSED".equals(status)||"CANCELED".equals(status)
            ? 0xFFAEBBB2
            : MatchPresentation.statusColor(status);
    }
    private static String n(long value) {
        return String.valueOf(value);
    }
    private static String known(PlayerStats.Totals totals, long value) {
        return observed(totals.knownMatches, value);
    }
    /**
     * A dash when nothing was observed, otherwise the value; zero observations mean unknown rather
     * than zero.
     */
    private static String observed(long knownMatches, long value) {
        return knownMatches == 0 ? "—" : String.valueOf(value);
    }
    private static String results(PlayerStats.Totals totals) {
        return totals.wins + " / " + totals.losses + " / " + totals.draws;
    }
    private static String frames(PlayerStats.Totals totals) {
        return totals.framesWon + " / " + totals.framesLost;
    }
    private static String rate(PlayerStats.Totals totals) {
        return percent(totals.wins, totals.decided());
    }
    private static String frameRate(PlayerStats.Totals totals) {
        return percent(totals.framesWon, totals.framesWon + totals.framesLost);
    }
    private static String deciders(PlayerStats.Totals totals) {
        return totals.decidingKnownMatches == 0 ? "—"
            : totals.decidingWon + " / " + totals.decidingLost;
    }
    private static String deciderRate(PlayerStats.Totals totals) {
        return percent(totals.decidingWon, totals.decidingWon + totals.decidingLost);
    }
    /**
     * Rounded percentage, or a dash when there is nothing to divide by; 1 of 3 gives "33%".
     */
    private static String percent(long numerator, long denominator) {
        return denominator <= 0 ? "—" : Math.round(numerator*100.0/denominator) + "%";
    }
    /**
     * Break points per visit to one decimal, or a dash when break data or visits are missing.
     */
    private static String averageBreak(PlayerStats.Totals totals) {
        return totals.breakKnownMatches == 0 || totals.visits == 0 ? "—"
            : String.format(Locale.ENGLISH, "%.1f", totals.breakPoints/(double)totals.visits);
    }
    /**
     * Average shot time in seconds to one decimal, prefixed "≈ " when any shot time was estimated,
     * or a dash when unavailable.
     */
    private static String ast(PlayerStats.Totals totals) {
        return totals.averageShotMillis() < 0 ? "—"
            : (totals.estimatedShots > 0 ? "≈ " : "") + String.format(Locale.ENGLISH, "%.1f s",
                totals.averageShotMillis() / 1000.0);
    }
    private static String averageFoul(PlayerStats.Totals totals) {
        return totals.averageFoulPoints() < 0 ? "—"
            : String.format(Locale.ENGLISH, "%.1f", totals.averageFoulPoints());
    }
    private static String fouls(PlayerStats.Totals totals) {
        return totals.knownMatches==0 ? "—" : totals.fouls+" ("+totals.foulPointsConceded+")";
    }
    private static String tableRate(PlayerStats.Totals totals) {
        return totals.tablePercent()<0 ? "—" : totals.tablePercent()+"%";
    }
    /**
     * Divides shotMillis by 3000 for metres and switches to kilometres at 1000: 2,400,000 gives
     * "800 m" and 4,500,000 gives "1.50 km".
     */
    private static String distance(PlayerStats.Totals totals) {
        if (totals.measuredShots==0) return "—";
        long metres=Math.round(totals.shotMillis/3000.0);
        return metres < 1_000
            ? metres+" m"
            : String.format(Locale.ENGLISH,"%.2f km",totals.shotMillis/3_000_000.0);
    }
    private static String duration(long millis) {
        return MatchStatistics.duration(millis);
    }
    /**
     * Create and edit dialog for a player. The identity line previews the name and flag. The area
     * below switches between the inline name keyboard and a country list, with an error line under
     * it. Saving disables all input until the asynchronous save and projection finish.
     */
    private final class PlayerEditor {
        final PlayerStats.Profile profile;
        /**
         * Validation rules captured when the editor opens; duplicate names are checked separately
         * against the current book.
         */
        final PlayerHistory.EditorSnapshot validationSnapshot;
        final Context context=getContext();
        final LandscapeMetrics metrics=LandscapeMetrics.from(context);
        final LinearLayout content=MatchArchiveView.column(context);
        final FrameLayout editorArea=new FrameLayout(context);
        final LinearLayout identityLine=MatchArchiveView.row(context);
        final FrameLayout flagTarget=new FrameLayout(context);
        final ImageView flag=new ImageView(context);
        /**
         * Enabled state of every view frozen during saving, in visit order, so setSaving(false)
         * restores each one exactly.
         */
        final LinkedHashMap<View,Boolean> editingEnabled=new LinkedHashMap<>();
        final ClubDialog dialog;
        final float editorScale;
        final PlayerNameView preview;
        String name;
        String country;
        final TextView error;
        int keyboardHeight;
        LinearLayout countryChoices;
        ScrollView countryScroll;
        boolean enteringName;
        boolean saving;

        /**
         * Builds the dialog and opens it on the name keyboard. Both button handlers are empty;
         * open() installs the real save handler on the shown button, so a validation error keeps
         * the dialog open.
         */
        PlayerEditor(PlayerStats.Profile profile){
            this.profile=profile;
            this.validationSnapshot=history.editorSnapshot(profile==null ? null : profile.name);
            name=profile==null ? "" : profile.name;
            country=profile==null ? "" : history.country(profile.name);
            // Tablets use the setup scale; other devices enlarge the editor by a fixed factor.
            editorScale=metrics.tablet ? metrics.setupScale : 1.2f;
            float scale=editorScale;

            identityLine.setBackgroundColor(0xFF070909);
            identityLine.setBaselineAligned(false);
            View narrowDivider=new View(context);
            identityLine.addView(narrowDivider,new LinearLayout.LayoutParams(MatchArchiveView.dp(context,52*scale),
                MatchArchiveView.dp(context,48*scale)));
            FrameLayout nameArea=new FrameLayout(context);
            preview=new PlayerNameView(context,displayName(name),"",
                19,false);
            preview.setContentScale(scale);
            preview.setMaxLines(1);
            preview.setGravity(Gravity.CENTER);
            preview.setPadding(MatchArchiveView.dp(context,30*scale),0,MatchArchiveView.dp(context,30*scale),0);
            nameArea.addView(preview,new FrameLayout.LayoutParams(-1,-1));
            nameArea.setContentDescription("Edit player name");
            nameArea.setFocusable(true);
            nameArea.setOnClickListener(view->{
                MatchArchiveView.feedback(view);
                showName();
            });
            identityLine.addView(nameArea,new LinearLayout.LayoutParams(0,
                MatchArchiveView.dp(context,48*scale),1));

            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flagTarget.addView(flag,new FrameLayout.LayoutParams(MatchArchiveView.dp(context,30*scale),
                MatchArchiveView.dp(context,20*scale),Gravity.CENTER));
            flagTarget.setContentDescription("Choose country flag");
            flagTarget.setFocusable(true);
            flagTarget.setOnClickListener(view->{
                MatchArchiveView.feedback(view);
                showCountries();
            });
            identityLine.addView(flagTarget,new LinearLayout.LayoutParams(MatchArchiveView.dp(context,52*scale),
                MatchArchiveView.dp(context,48*scale)));
            content.addView(identityLine,new LinearLayout.LayoutParams(-1,MatchArchiveView.dp(context,48*scale)));

            LinearLayout.LayoutParams areaLayout=new LinearLayout.LayoutParams(-1,
                MatchArchiveView.dp(context,165*scale));
            areaLayout.topMargin=MatchArchiveView.dp(context,4);
            content.addView(editorArea,areaLayout);
            error=MatchArchiveView.text(context,"",metrics.setup(11),0xFFC7464A,false);
            error.setGravity(Gravity.CENTER);
            error.setSingleLine(false);
            error.setMaxLines(3);
            error.setVisibility(View.GONE);
            error.setMinHeight(MatchArchiveView.dp(context,metrics.setup(36)));
            LinearLayout.LayoutParams errorLayout=new LinearLayout.LayoutParams(-1,-2);
            errorLayout.topMargin=MatchArchiveView.dp(context,metrics.setup(8));
            errorLayout.bottomMargin=MatchArchiveView.dp(context,metrics.setup(4));
            content.addView(error,errorLayout);

            dialog=new ClubDialog.Builder(context)
                .setTitle(profile==null ? "CREATE PLAYER" : "EDIT PLAYER")
                .setView(content)
                .setNegativeButton("CANCEL",(dialog,which)->{})
                .setPositiveButton(profile==null ? "CREATE" : "SAVE",(dialog,which)->{})
                .create();
            // On dismiss the editor stops being current, and a book deferred while it was open is
            // applied on the next loop if the view is still attached.
            dialog.setOnDismissListener(value->{
                if(playerEditor==this) playerEditor=null;
                if(refreshDeferred&&!touchInProgress){
                    PlayerStats.Book book=deferredBook;
                    deferredBook=null;
                    refreshDeferred=false;
                    if(book!=null) post(()->{
                        if(isAttachedToWindow()) updateBook(book);
                    });
                }
            });
            showName();
            updatePreview();
        }

        /**
         * Shows the dialog with the inline keyboard and installs the save handler. Soft-input
         * settings are applied before and again after show(), and the window is narrowed on
         * non-tablets.
         */
        void open(){
            useInlineKeyboard();
            dialog.show();
            useInlineKeyboard();
            if(!metrics.tablet&&dialog.getWindow()!=null){
                dialog.getWindow().setLayout(ClubDialog.preferredWidth(context,640),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            }
            Button saveButton=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Save flow: validate, freeze input, then save asynchronously. An error unfreezes and
            // shows the message. On success the saved data is projected. If the edited player was
            // one of the comparison pair, its new key replaces the old one. The dialog then closes
            // onto the edited profile when one was open, or the library otherwise.
            saveButton.setOnClickListener(view->{
                if(saving) return;
                MatchArchiveView.feedback(view);
                String validation=validation();
                if(validation!=null){
                    showError(validation);
                    return;
                }
                String savedName=name;
                String savedCountry=country;
                setSaving(true);
                saveButton.setText("SAVING…");
                history.saveProfileAsync(profile==null ? null : profile.name,
                    savedName,savedCountry,error->{
                        // Results for a dismissed or replaced editor are dropped.
                        if(!dialog.isShowing()||playerEditor!=this) return;
                        if(error!=null){
                            setSaving(false);
                            saveButton.setText(
                                profile==null ? "CREATE" : "SAVE");
                            updatePreview();
                            showError(error);
                            return;
                        }
                        // Read when the save finishes, not when it started, to decide whether a
                        // profile screen is open.
                        String previousProfileKey=profileKey;
                        projectSavedPlayers(projectionError->{
                            if(!dialog.isShowing()||playerEditor!=this)
                                return;
                            if(projectionError!=null){
                                dialog.dismiss();
                                AppNotice.show(context,
                                    "Player was saved. Reopen Players to refresh the list.");
                                return;
                            }
                            if(profile!=null&&profile.key.equals(first))
                                first=PlayerStats.key(savedName);
                            if(profile!=null&&profile.key.equals(second))
                                second=PlayerStats.key(savedName);
                            dialog.dismiss();
                            PlayerStats.Profile projectedProfile=book
                                .find(savedName);
                            if(profile!=null&&previousProfileKey!=null
                                    &&projectedProfile!=null)
                                showProfile(projectedProfile);
                            else showLibrary(false);
                        });
                    });
            });
            updatePreview();
        }

        /**
         * Toggles saving mode: the dialog cannot be cancelled, both buttons are disabled and every
         * view is frozen. Turning it off restores each view's recorded enabled state.
         */
        private void setSaving(boolean value){
            saving=value;
            dialog.setCancelable(!value);
            Button positive=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(positive!=null) positive.setEnabled(!value);
            if(negative!=null) negative.setEnabled(!value);
            if(value){
                freezeEditing(content);
            }else{
                for(Map.Entry<View,Boolean>entry:editingEnabled.entrySet())
                    entry.getKey().setEnabled(entry.getValue());
                editingEnabled.clear();
            }
        }

        /**
         * Records and disables the view and, recursively, every descendant.
         */
        private void freezeEditing(View view){
            editingEnabled.put(view,view.isEnabled());
            view.setEnabled(false);
            if(view instanceof ViewGroup){
                ViewGroup group=(ViewGroup)view;
                for(int i=0;i<group.getChildCount();i++)
                    freezeEditing(group.getChildAt(i));
            }
        }

        private void useInlineKeyboard(){
            Window window=dialog.getWindow();
            if(window==null) return;
            window.setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Keep the system keyboard away; names are typed on the inline keyboard.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        /**
         * Returns the snapshot's error first, then rejects a name already used by another player.
         * Keeping the player's own current name is allowed.
         */
        String validation(){
            String invalid=validationSnapshot.error(name);
            if(invalid!=null) return invalid;
            PlayerStats.Profile existing=book.find(name);
            return existing==null||profile!=null&&existing.key.equals(profile.key)
                ? null : "This name already belongs to another player.";
        }

        /**
         * Shows or hides the error text; the first time it appears it is scrolled into view after
         * layout.
         */
        void showError(String value){
            boolean firstVisible=value!=null&&error.getVisibility()!=View.VISIBLE;
            error.setText(value==null ? "" : value);
            error.setVisibility(value==null ? View.GONE : View.VISIBLE);
            if(firstVisible){
                // Scroll a newly shown error into view once it has been laid out.
                error.post(()->{
                    if(error.isShown()){
                        error.requestRectangleOnScreen(new Rect(0,0,error.getWidth(),
                            error.getHeight()),true);
                    }
                });
            }
        }

        /**
         * Refreshes the name and flag preview and revalidates. The save button is enabled only
         * when not saving and valid, and it may be null before the dialog is shown.
         */
        void updatePreview(){
            preview.setText(name.isEmpty() ? "PLAYER NAME" : displayName(name));
            preview.setContentDescription(name);
            flag.setImageDrawable(new FlatFlagDrawable(context,country));
            flag.setContentDescription(CountryPickerView.countryName(country));
            String invalid=validation();
            // A new player with a still empty name shows no error yet.
            showError(profile==null&&name.isEmpty() ? null : invalid);
            Button positive=dialog==null
                ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(positive!=null) positive.setEnabled(!saving&&invalid==null);
        }

        /**
         * Swaps the editor area to the inline name keyboard. The identity line hides and the flag
         * target moves into the keyboard header. The keyboard height is remembered so the country
         * list can size itself from it. Repeat calls while already entering a name, or while
         * saving, do nothing.
         */
        void showName(){
            if(saving||enteringName) return;
            enteringName=true;
            identityLine.setVisibility(View.GONE);
            editorArea.removeAllViews();
            SetupKeyboardView keyboard=new SetupKeyboardView(context,"NAME",name,false,value->{
                if(!saving){
                    name=value;
                    updatePreview();
                }
            },this::showCountries,()->MatchArchiveView.feedback(content),editorScale);
            keyboard.editor().setGravity(Gravity.CENTER);
            keyboard.editor().setPadding(keyboard.editor().getPaddingRight(),0,
                keyboard.editor().getPaddingRight(),0);
            keyboard.setHeaderAccessory(flagTarget,48);
            LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)editorArea
                .getLayoutParams();
            keyboardHeight=keyboard.preferredHeightPixels(0);
            layout.height=keyboardHeight;
            editorArea.setLayoutParams(layout);
            editorArea.addView(keyboard,new FrameLayout.LayoutParams(-1,-1));
            keyboard.editor().requestFocus();
        }

        /**
         * Swaps to the country list. The identity line shows again with the flag target moved back
         * into it, and the area is the keyboard height minus that line, but at least 100 scaled
         * units. The list is built once and reused, and selection updates the preview. Calling it
         * while the list is already shown does nothing.
         */
        void showCountries(){
            if(saving) return;
            if(!enteringName&&countryScroll!=null&&countryScroll.getParent()==editorArea)
                return;
            enteringName=false;
            identityLine.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)editorArea
                .getLayoutParams();
            layout.height=Math.max(MatchArchiveView.dp(context,100*editorScale),
                keyboardHeight-MatchArchiveView.dp(context,48*editorScale));
            editorArea.setLayoutParams(layout);
            if(flagTarget.getParent()!=identityLine){
                if(flagTarget.getParent() instanceof ViewGroup)
                    ((ViewGroup)flagTarget.getParent()).removeView(flagTarget);
                identityLine.addView(flagTarget,new LinearLayout.LayoutParams(
                    MatchArchiveView.dp(context,52*editorScale),MatchArchiveView.dp(context,48*editorScale)));
            }
            editorArea.removeAllViews();
            if(countryScroll==null){
                countryScroll=new ScrollView(context);
                countryScroll.setFillViewport(true);
                countryChoices=MatchArchiveView.column(context);
                countryScroll.addView(countryChoices,new FrameLayout.LayoutParams(-1,-2));
                CountryPickerView.fillCompact(countryChoices,"",
                    country,value->{
                        if(saving) return;
                        country=value;
                        updatePreview();
                        CountryPickerView.updateCompactSelection(countryChoices,value);
                    },()->MatchArchiveView.feedback(content));
            }
            editorArea.addView(countryScroll,new FrameLayout.LayoutParams(-1,-1));
        }
    }
    /**
     * Snapshot of the transient player navigation state.
     */
    public static final class NavigationState {
        final String query;
        final String profile;
        final String first;
        final String second;
        final String comparisonReturn;
        final int sort;
        final int limit;
        final int page;
        final int comparisonPage;
        final int comparisonScroll;
        final boolean ascending;
        final boolean lockedOnly;
        final boolean comparison;
        /**
         * True on the opponent picker: not the plain library, no profile and no comparison.
         */
        final boolean picking;
        final long from;
        final long to;
        final HashSet<String> expanded;
        /**
         * viewport is the scroll position of the screen being captured; libraryViewport is the
         * library position to return to from a profile.
         */
        final LibraryViewport viewport;
        final LibraryViewport libraryViewport;
        final LinkedHashMap<String, Integer> savedMatchLimits;

        /**
         * Expanded keys and saved-match limits are copied, so later changes in the view do not
         * alter the snapshot.
         */
        NavigationState(PlayersView view) {
            query = view.query;
            profile = view.profileKey;
            first = view.first;
            second = view.second;
            comparisonReturn = view.comparisonReturnProfile;
            sort = view.sortColumn;
            limit = view.limit;
            page = view.statisticsPage;
            comparisonPage = view.comparisonReturnPage;
            comparisonScroll = view.comparisonReturnScroll;
            ascending = view.sortAscending;
            lockedOnly = view.lockedOnly;
            comparison = view.comparing;
            picking = !view.library && view.profileKey == null && !view.comparing;
            from = view.periodFrom;
            to = view.periodTo;
            expanded = new HashSet<>(view.expanded);
            viewport = LibraryViewport.capture(view.listScroll, view.body);
            libraryViewport = view.libraryReturn;
            savedMatchLimits = new LinkedHashMap<>(view.savedMatchLimits);
        }
    }
    /**
     * Statistics scroll container. Holding still for the long-press timeout shares the page, a
     * clear horizontal swipe changes page, and measuring fits profile cards and comparison rows to
     * the page height.
     */
    private final class PlayerPager extends ScrollView {
        private final int slop;
        private float x;
        private float y;
        private boolean held;
        private boolean horizontal;
        private boolean vertical;
        private boolean multiple;
        private boolean matchGesture;
        /**
         * Long-press action. It does nothing once the gesture moved or a second finger landed.
         * Otherwise it cancels the children's touch so no row also reacts, then shares.
         */
        private final Runnable hold = () -> {
            if (horizontal || vertical || multiple) return;
            held = true;
            MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            shareStatistics();
        };

        PlayerPager(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Sizes content before the normal measure. Outside comparison, result tiles and detail
         * columns get the page height minus padding and a 13-unit reserve, clamped between 184 and
         * 224 units. On the second comparison page, stat rows share the height left after the
         * other children: 480 px left over 8 rows gives 60 px each, clamped between 44 and 80
         * units.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final boolean statistics = comparing && statisticsPage == 1;
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Outside comparison, result groups and detail columns share one height.
            if (!comparing && body != null && body.getParent() == this && height > 0) {
                final int reserved = unit(13);
                final int rowHeight = Math.max(unit(184), Math.min(unit(224),
                        height - body.getPaddingTop() - body.getPaddingBottom() - reserved));
                View groups = body.findViewWithTag("player-result-groups");
                View details = body.findViewWithTag("player-profile-detail-columns");
                if (groups instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) groups;
                    for (int i = 0; i < row.getChildCount(); i++) {
                        View child = row.getChildAt(i);
                        ViewGroup.LayoutParams lp = child.getLayoutParams();
                        if (lp.height != rowHeight) {
                            lp.height = rowHeight;
                            child.setLayoutParams(lp);
                        }
                    }
                }
                if (details != null) {
                    ViewGroup.LayoutParams lp = details.getLayoutParams();
                    if (lp.height != rowHeight) {
                        lp.height = rowHeight;
                        details.setLayoutParams(lp);
                    }
                }
            }
            // On the comparison statistics page, the statistics rows share the
            // remaining page height.
            if (body != null && body.getParent() == this && height > 0 && statistics) {
                int fixedHeight = body.getPaddingTop() + body.getPaddingBottom()
                        + getPaddingTop() + getPaddingBottom();
                int rows = 0;
                for (int i = 0; i < body.getChildCount(); i++) {
                    View child = body.getChildAt(i);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) child.getLayoutParams();
                    int childHeight = params.topMargin + params.bottomMargin;
                    // Stat rows count only their margins here, since their height is what is being
                    // solved; every other child contributes its fixed height as well.
                    if (String.valueOf(child.getTag()).startsWith("player-statistics-row:")) {
                        rows++;
                    } else childHeight += Math.max(0, params.height);
                    fixedHeight += childHeight;
                }
                if (rows > 0) {
                    int rowHeight = Math.max(unit(44),
                            Math.min(unit(80), (height - fixedHeight) / rows));
                    for (int i = 0; i < body.getChildCount(); i++) {
                        View child = body.getChildAt(i);
                        if (!String.valueOf(child.getTag()).startsWith("player-statistics-row:")) {
                            continue;
                        }
                        ViewGroup.LayoutParams params = child.getLayoutParams();
                        if (params.height != rowHeight) {
                            params.height = rowHeight;
                            child.setLayoutParams(params);
                        }
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(hold);
            super.onDetachedFromWindow();
        }

        /**
         * Hit test in screen coordinates against saved-match rows, since those rows lie inside
         * body at scrolled positions.
         */
        private boolean hitsSavedMatch(float x, float y) {
            if (body == null) return false;
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof String
                        && ((String) tag).startsWith("player-saved-match:")) {
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);
                    if (x >= location[0] && x < location[0] + child.getWidth()
                            && y >= location[1] && y < location[1] + child.getHeight()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Saved-match rows get the whole gesture untouched. Otherwise a down arms the long press,
         * movement past the touch slop or a lift cancels it, and a long press swallows the rest of
         * the gesture. A mainly horizontal move past 40 dp cancels the children and claims the
         * gesture, and lifting after it changes page.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Saved-match rows handle their own gesture, without page long press or swipe.
                matchGesture = hitsSavedMatch(event.getRawX(), event.getRawY());
                if (matchGesture) removeCallbacks(hold);
            }
            if (matchGesture) {
                boolean consumed = super.dispatchTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    matchGesture = false;
                }
                return consumed;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                this.x = event.getX();
                this.y = event.getY();
                held = false;
                multiple = false;
                vertical = false;
                horizontal = false;
                removeCallbacks(hold);
                postDelayed(hold, ViewConfiguration.getLongPressTimeout());
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger rules out long press and page swiping for this gesture.
                multiple = true;
                removeCallbacks(hold);
            }
            // Offsets from the down point, used both for cancelling the long press and for
            // recognising a swipe.
            float dx = event.getX() - x;
            float dy = event.getY() - y;
            if (Math.abs(dx) > slop || Math.abs(dy) > slop
                    || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(hold);
            }
            // After a long press the rest of the gesture is swallowed.
            if (held) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    held = false;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE && !horizontal && !multiple) {
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) vertical = true;
                // Once a horizontal swipe is recognized, children get a cancel and the
                // parent may no longer intercept.
                if (!vertical && Math.abs(dx) > MatchArchiveView.dp(getContext(), 40.0F)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            // A leftward swipe (dx < 0) moves to the next page and a rightward one to the previous
            // page.
            if (action == MotionEvent.ACTION_UP && horizontal) {
                // No paging after a multi-finger gesture.
                if (!multiple && Math.abs(dx) > MatchArchiveView.dp(getContext(), 40.0F)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    changeStatisticsPage(dx < 0 ? 1 : -1);
                }
                horizontal = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            // A cancel resets the gesture state and releases the parent; it reaches the children
            // only if they had not already been cancelled by a swipe.
            if (action == MotionEvent.ACTION_CANCEL) {
                boolean consumed = horizontal;
                horizontal = false;
                multiple = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return consumed || super.dispatchTouchEvent(event);
            }
            // While a horizontal swipe is in progress the children receive nothing.
            return horizontal || super.dispatchTouchEvent(event);
        }
    }
    /**
     * Decorative wedge that widens from a point at one end to a short bar at the other, with a
     * fading gradient. The right-hand instance is mirrored.
     */
    private static final class ComparisonDirection extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path ray = new Path();
        private final boolean right;

        ComparisonDirection(Context context, boolean right) {
            super(context);
            this.right = right;
            setTag(right ? "player-comparison-decoration:right"
                    : "player-comparison-decoration:left");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float center = getHeight() / 2f;
            // The half-thickness at the wide end is 1 dp, or a quarter of the height when that is
            // smaller, so a very short view still keeps the wedge inside it.
            float halfWidth = Math.min(MatchArchiveView.dp(getContext(), 1.0F), getHeight() / 4f);
            if (width <= 0) return;
            int save = canvas.save();
            if (right) {
                canvas.translate(width, 0);
                canvas.scale(-1, 1);
            }
            paint.setShader(new LinearGradient(0, center, width, center,
                    new int[]{0x00aebbb2, 0x88aebbb2}, null, Shader.TileMode.CLAMP));
            ray.reset();
            ray.moveTo(0, center);
            ray.lineTo(width, center - halfWidth);
            ray.lineTo(width, center + halfWidth);
            ray.close();
            canvas.drawPath(ray, paint);
            canvas.restoreToCount(save);
        }
    }
}
