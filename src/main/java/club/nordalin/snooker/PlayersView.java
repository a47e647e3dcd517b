package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class PlayersView extends LinearLayout {
	private static final int LIBRARY_BATCH = 8;

    private PlayerStats.Book book;
    private PlayerStats.Book sourceBook;
    private Map<String, Long> playerNumbers = Collections.emptyMap();
    private final Runnable back;
    private final MatchArchiveView.Callback matchActions;
    private final Consumer<String> openMatch;
    private final PlayerHistory history;
    private PlayerHistory.ViewSnapshot presentation;
    private PlayerHistory.DirectorySnapshot directory;
	private String query = "";
	private int limit = LIBRARY_BATCH;
	private ArrayList<PlayerStats.Profile> libraryRows = new ArrayList<>();
	private int renderedLibraryCount;
	private LibraryBatchLoader libraryLoader;
	private Consumer<PlayerStats.Profile> appendLibraryRow;
	private Runnable refreshLibrary;
	private Runnable queryRender;
	private final ArrayList<SyncStore.SessionInfo> savedMatchRows = new ArrayList<>();
	private final HashSet<String> renderedSavedMatchIds = new HashSet<>();
	private LibraryBatchLoader savedMatchLoader;
	private View savedMatchMore;
	private View libraryMore;
	private int renderedSavedMatchCount;
	private int savedMatchLimit;
	private final LinkedHashMap<String, Integer> savedMatchLimits = new LinkedHashMap<>();
	private String savedMatchScope = "";
	private int sortColumn = 2;
	private boolean sortAscending;
	private boolean lockedOnly;
    private boolean library = true;
	private LibraryViewport libraryReturn;
	private LibraryViewport restoredStatisticsViewport;
	private NavigationState restoringStatistics;
    private String profileKey;
    private Runnable pageBack;
    private LinearLayout body;
	private ScrollView listScroll;
    private PlayerStats.Book orderedBook;
    private final ArrayList<View> searchChrome = new ArrayList<>();
    private View activeSearchBox;
    private SetupKeyboardView searchKeyboard;
    private ArrayList<PlayerStats.Profile> orderedPlayers;
	private int orderedSortColumn = -1;
	private boolean orderedAscending;
    private boolean comparing;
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
    private boolean statisticsPagePending;
    private boolean headToHeadPage;
    private int statisticsPage;
    private int periodGeneration;
    /**
     * MIN_VALUE..MAX_VALUE is the unbounded period, tested as the no-filter case.
     */
    private long periodFrom = Long.MIN_VALUE;
    private long periodTo = Long.MAX_VALUE;
    private PlayerPeriodDialog periodDialog;
	private String first;
	private String second;
	private String comparisonReturnProfile;
	private int comparisonReturnPage;
    private int comparisonReturnScroll;
	private int shareBodyLimit = -1;
	private PlayerEditor playerEditor;
	private final HashSet<String> playerRemovalsInFlight = new HashSet<>();
	private final ConfirmedRemovals confirmedMatchRemovals = new ConfirmedRemovals();
	private final HashSet<String> revealMatches = new HashSet<>();
	private final HashSet<String> expanded = new HashSet<>();
	private int searchResultCount;
	private View previousPage;
	private View nextPage;
	private View removalNotice;
	private final Runnable removalTick = this::updateRemovalNotice;
	private MatchArchiveView.RemovalUndo matchRemovalNotice;
	private PlayerStats.Profile pendingRemoval;
	private String savedMatchAnchor;
	private long removalDeadline;
	private boolean touchInProgress;
	private boolean refreshPosted;
	private boolean refreshDeferred;
	private int touchGeneration;
	private Runnable refreshCallback;
	private PlayerStats.Book deferredBook;
    private static final String[] PROFILE_PAGES = {"RESULTS", "BREAK PROFILE & SUCCESS"};
    private static final String[] COMPARE_PAGES = {"HEAD-TO-HEAD", "WIN & SUCCESS", "BREAK PROFILE"};

    PlayersView(Context context, PlayerStats.Book sourceBook, Runnable backAction,
			MatchArchiveView.Callback actions, boolean showLibrary) {
        super(context);
        this.sourceBook = sourceBook;
        back = backAction;
        matchActions = actions;
        openMatch = actions::statistics;
        history = new PlayerHistory(context);
		book = sourceBook;
		presentation = history.viewSnapshot(sourceBook);
		directory = presentation.directory;
		playerNumbers = presentation.numbers;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xFF0B1110);
		setPadding(MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 8),
				MatchArchiveView.dp(context, 8), MatchArchiveView.dp(context, 8));
        if (showLibrary) showLibrary(false);
    }

	private void cancelQueryRender() {
		if (queryRender != null) removeCallbacks(queryRender);
		queryRender = null;
	}

	private void openSearch(EditText box) {
		// An open keyboard is reused rather than stacked a second time.
		if (searchKeyboard != null) return;
		MatchArchiveView.feedback(box);
		for (View view : searchChrome) view.setVisibility(View.GONE);
		searchKeyboard = SetupKeyboardView.librarySearch(
				getContext(), "SEARCH PLAYERS", query, box::setText,
				this::closeSearch, () -> MatchArchiveView.feedback(this));
		searchKeyboard.setSearchResultCount(searchResultCount);
		// The viewport is captured before the keyboard is added. The keyboard shrinks the weight-1
		// scroll area and the refresh rebuilds rows, which would otherwise lose the position.
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
		// Tablets use the keyboard's pixel height as is; other screens convert its dp height
		// through the landscape content scaling.
		addView(searchKeyboard, new LayoutParams(-1, LandscapeMetrics.from(getContext()).tablet
				? searchKeyboard.preferredHeightPixels(0)
				: MatchArchiveView.dp(getContext(), LandscapeMetrics.from(getContext())
				.content(searchKeyboard.preferredHeightDp(0)))));
		if (refreshLibrary != null) refreshLibrary.run();
		viewport.restore(listScroll, body);
		searchKeyboard.editor().requestFocus();
		MatchArchiveView.mirrorSearchCursor(box, searchKeyboard.editor());
	}

	private void closeSearch() {
		if (searchKeyboard == null) return;
		// A query render still queued from typing must not run after the keyboard is gone.
		cancelQueryRender();
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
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
		// Focus is taken back from the removed keyboard editor.
		requestFocus();
	}

	/**
	 * Order matters: an open search closes first, then a sub-page goes back. In the library, false
	 * lets the host handle back.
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
		if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
			periodBook = periodSource = book;
		}
		// Set only while the profile or comparison page is built, so that build can read the saved
		// page and scroll. It is cleared on every path.
		restoringStatistics = state;
		if (state.comparison && book.find(first) != null && book.find(second) != null) {
			showComparison(true);
		} else if (state.profile != null && book.find(state.profile) != null) {
			showProfile(book.find(state.profile));
		} else {
			restoringStatistics = null;
			// Picking mode is restored only if the first chosen player still exists in the book.
			showLibrary(state.picking && book.find(first) != null);
			// Library restores apply the saved viewport directly and return early, so
			// libraryReturn is kept only for statistics pages.
			state.viewport.restore(listScroll, body);
			return;
		}
		restoringStatistics = null;
		libraryReturn = state.libraryViewport;
	}

	public void updateBook(PlayerStats.Book current) {
		if (current == null) return;
        // While a row-removal animation is running, a rebuild would replace the views it is
        // moving. Only the newest book is kept; earlier deferred books are overwritten.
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
		// The scroll position is captured before the swap and restored after re-rendering, so a
		// background update does not jump the list.
		LibraryViewport viewport = LibraryViewport.capture(listScroll, body);
		sourceBook = current;
		book = current;
		presentation = history.viewSnapshot(book);
		directory = presentation.directory;
		playerNumbers = presentation.numbers;
		if (profileKey == null && !comparing) {
			if (refreshLibrary != null) refreshLibrary.run();
		} else {
			// The shown profile vanished from the new book, so the view falls back to the library.
			// It returns before the restore because the old viewport belongs to a page that no
			// longer exists.
			if (profileKey != null && book.find(profileKey) == null) {
				showLibrary(false);
				return;
			}
			// MIN_VALUE..MAX_VALUE means no period filter. The full book serves as the period book
			// directly, without recomputing a range.
			if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
				periodBook = periodSource = book;
				renderStatisticsPage();
			} else {
				applyPeriod(periodFrom, periodTo);
			}
		}
		viewport.restore(listScroll, body);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Each gesture starts a new generation and cancels the refresh queued by the previous
			// release. A fresh tap therefore keeps pushing the deferred book back.
			touchGeneration++;
			if (refreshCallback != null) removeCallbacks(refreshCallback);
			refreshCallback = null;
			refreshPosted = false;
			touchInProgress = true;
		}
		// The generation is read after a possible increment for this ACTION_DOWN. If it has
		// changed by the time dispatch returns, something during dispatch (such as detaching)
		// advanced it, so no refresh is posted.
		int generation = touchGeneration;
		try {
			return super.dispatchTouchEvent(event);
		} finally {
			if (generation == touchGeneration && (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL)) {
				touchInProgress = false;
				refreshPosted = true;
				refreshCallback = () -> {
					// A newer touch or a detach advanced the generation after this was posted, so
					// this run is stale and must leave the newer state alone.
					if (generation != touchGeneration) return;
					refreshCallback = null;
					refreshPosted = false;
					// The refresh waits for a frame after release instead of running inside the up
					// event. refreshDeferred is only set alongside deferredBook, so pending is the
					// latest book passed to updateBook.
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

	@Override
	protected void onDetachedFromWindow() {
        if (body != null) LibraryRemovalMotion.cancel(body);
		if (libraryLoader != null) libraryLoader.suspend();
		if (savedMatchLoader != null) savedMatchLoader.suspend();
		cancelQueryRender();
		// A pending player removal is committed without undo, since its notice cannot outlive the
		// view.
		commitPendingRemoval(false);
		if (playerEditor != null) {
			playerEditor.dialog.dismiss();
			playerEditor = null;
		}
		// Advancing the generation makes any refresh callback already in the queue return without
		// acting.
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

	private LinearLayout header(String title, Runnable back, boolean top) {
		// Every page is rebuilt from scratch. Loaders, cached ordering and row lists tied to the
		// discarded views are released before removeAllViews drops them.
		clearSavedMatchRows();
		cancelQueryRender();
		orderedBook = null;
		if (libraryLoader != null) {
			libraryLoader.close();
			libraryLoader = null;
		}
		appendLibraryRow = null;
		libraryRows.clear();
        pageBack = back;
		MatchArchiveView.hideInput(this);
		// removeAllViews detaches the keyboard too, so the reference is cleared to keep openSearch
		// from treating search as open.
		searchKeyboard = null;
		// Only the PLAYERS and COMPARE PLAYERS pages keep an 8dp bottom inset; every other page
		// gets 0.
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
			View heading = "PLAYER PROFILE".equals(title) || "HEAD-TO-HEAD".equals(title)
					? MatchStatisticsView.navigationHeader(context, title, back, null)
				: ClubStyle.navigationHeading(context, title, back);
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
	 * Depth-first search for the first TextView whose text equals title. contentEquals also
	 * matches styled CharSequence text. Returns null when none matches.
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

	private void scroll() {
		listScroll = new ScrollView(getContext()) {
			// Rows show their pressed state at once instead of waiting out the scroll-detection
			// delay.
			@Override public boolean shouldDelayChildPressedState() { return false; }
		};
		body = MatchArchiveView.column(getContext());
		listScroll.addView(body);
		// Zero height with weight 1 fills the space between the header and any search keyboard
		// below.
		addView(listScroll, new LayoutParams(-1, 0, 1));
	}

}
