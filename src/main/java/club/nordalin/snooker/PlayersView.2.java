package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class PlayersView extends LinearLayout {
    private final PlayerHistory history;
    private final Runnable back;
    private View activeSearchBox;
    private Consumer<PlayerStats.Profile> appendLibraryRow;
    private LinearLayout body;
    private boolean comparing;
    private ScrollView listScroll;
    private LibraryBatchLoader libraryLoader;
    private View libraryMore;
    private LibraryViewport libraryReturn;
    private boolean lockedOnly;
    private String first;
    private String second;
    private String profileKey;
    private Runnable queryRender;
    private Runnable refreshLibrary;
    private int renderedLibraryCount;
    private LibraryViewport restoredStatisticsViewport;
    private SetupKeyboardView searchKeyboard;
    private int searchResultCount;
    private boolean sortAscending;
    private static final int LIBRARY_BATCH = 8;
    private boolean orderedAscending;
    private ArrayList<PlayerStats.Profile> orderedPlayers;
    private PlayerStats.Book orderedBook, book;
    private PlayerHistory.ViewSnapshot presentation;
    private PlayerHistory.DirectorySnapshot directory;
    private Map<String, Long> playerNumbers = Collections.emptyMap();
    private String query = "";
    private int limit = LIBRARY_BATCH;
    private ArrayList<PlayerStats.Profile> libraryRows = new ArrayList<>();
    private int sortColumn = 2;
    private boolean library = true;
    private final ArrayList<View> searchChrome = new ArrayList<>();
    private int orderedSortColumn = -1;
    private PlayerStats.Profile pendingRemoval;
    private final HashSet<String> playerRemovalsInFlight = new HashSet<>();

    private void showLibrary(boolean comparison) {
        restoredStatisticsViewport = null;
        // Computed before `library` is overwritten below. A saved viewport is restored only when
        // leaving a non-library screen for the plain library, never when entering comparison.
        LibraryViewport returnAfterManagerClose = !comparison && !library ? libraryReturn : null;
        profileKey = null;
        comparing = false;
        second = null;
        // In comparison `first` stays set, because it is the player being compared and is shown in
        // the left slot.
        if (!comparison) first = null;
        playerNumbers = presentation.numbers;
        directory = presentation.directory;
        library = !comparison;
        Context context = getContext();
        LinearLayout topBar = header(comparison ? "COMPARE PLAYERS" : "PLAYERS", comparison ? this::returnFromComparison : back, !comparison);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int headerHeight = MatchArchiveView.dp(context, metrics.headerHeight);
        topBar.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(MatchArchiveView.dp(context, metrics.content(comparison ? 246 : 180)), headerHeight));
        MatchArchiveView.LibrarySearch search = new MatchArchiveView.LibrarySearch(context, "Name, country or ID", query,
                () -> {}, () -> { if (searchKeyboard != null) searchKeyboard.editor().setText(""); });
        EditText queryEditor = search.editor;
        View clearQuery = search.clear;
        MatchArchiveView.inlineSearchField(queryEditor, () -> openSearch(queryEditor));
        search.setOnClickListener(queryClicked -> openSearch(queryEditor));
        LinearLayout.LayoutParams queryFieldParams = new LinearLayout.LayoutParams(0, MatchArchiveView.headerSearchHeight(context), 1f);
        queryFieldParams.leftMargin = MatchArchiveView.dp(context, 8);
        topBar.addView(search, queryFieldParams);
        activeSearchBox = search;
        View lockedFilter = comparison ? null : MatchArchiveView.iconAction(context, "Show players locked by the player limit", "lock", () -> {
            lockedOnly = !lockedOnly;
            // Changing the filter shrinks the list back to the first batch of LIBRARY_BATCH rows.
            limit = LIBRARY_BATCH;
            if (refreshLibrary != null) refreshLibrary.run();
            LibraryViewport.resetToStart(listScroll, body);
        });
        if (lockedFilter != null) lockedFilter.setTag("players-locked-filter");
        if (lockedFilter != null) topBar.addView(lockedFilter, new LinearLayout.LayoutParams(MatchArchiveView.dp(context, 48), headerHeight));
        if (comparison) {
            LinearLayout selections = MatchArchiveView.row(context);
            selections.setBaselineAligned(false);
            selections.setBackgroundColor(0xff070909);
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
        TextView[] headings = new TextView[7];
        String[] labels = {"ID", "COUNTRY", "NAME", "MATCHES", "WON", "WIN RATE", "HIGHEST BREAK"};
        int[] widths = {44, 56, 0, 72, 64, 76, 80};
        // Maps each column position to the sort identifier that `sortColumn` holds. The default
        // `sortColumn` of 2 is MATCHES, not NAME, which is position 2.
        int[] sortIds = {0, 5, 1, 2, 3, 6, 4};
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
                if (sortColumn == identifier) sortAscending = !sortAscending;
                else {
                    sortColumn = identifier;
                    // A newly chosen column starts ascending for ID, name and country (identifiers
                    // 0, 1, 5) and descending for the numeric statistics.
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
        View createButton = comparison ? null : MatchArchiveView.iconAction(context, "Create player", "plus", () -> editPlayer(null));
        if (createButton != null) {
            createButton.setSoundEffectsEnabled(false);
            createButton.setOnClickListener(createClicked -> {
                // A limit of 0 or less means unlimited. Otherwise the plan message replaces the
                // editor once the count reaches the limit.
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
        // Batches load only while rows remain, no debounced query render is pending and no removal
        // animation is running, so appends never race a rebuild.
        libraryLoader = new LibraryBatchLoader(listScroll, body,
                () -> appendLibraryRow != null && queryRender == null
                        && renderedLibraryCount < libraryRows.size() && !LibraryRemovalMotion.running(body),
                this::appendLibraryBatch);
        Runnable refresh = () -> {
            // Removal animations are stopped before the body is cleared, so none keeps animating a
            // row that is about to be dropped.
            LibraryRemovalMotion.cancel(body);
            PlayerOverflowFilter overflow = presentation.overflow;
            if (lockedFilter != null) {
                int lockedCount = 0;
                for (PlayerStats.Profile profile : book.players) {
                    // Players pending or in flight for removal are left out of the locked count,
                    // so the count matches the visible rows.
                    if (pendingRemoval != null && pendingRemoval.key.equals(profile.key) || playerRemovalsInFlight.contains(profile.key)) continue;
                    if (overflow.isLocked(profile.name)) lockedCount++;
                }
                // With nothing locked the filter is hidden. Clearing `lockedOnly` stops an
                // invisible filter from hiding every row.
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
                boolean full = presentation.limit > 0 && presentation.count >= presentation.limit;
                createButton.setAlpha(full ? .35f : 1);
                createButton.setContentDescription(full ? "Player limit reached. Tap for available plans." : "Create player");
            }
            // While the sorted order is cached for this book, the directory it was sorted with is
            // kept, so country order and the country text used by search agree.
            if (orderedBook != book) directory = presentation.directory;
            headings[1].setVisibility(directory.flagsEnabled() ? VISIBLE : GONE);
            // The country column is hidden without flags, so a country sort falls back to name
            // ascending.
            if (!directory.flagsEnabled() && sortColumn == 5) {
                sortColumn = 1;
                sortAscending = true;
                refreshHeadings.run();
            }
            limitSummary.setText(presentation.capacity);
            limitSummary.setTag("players-capacity");
            limitSummary.setContentDescription(presentation.capacity + ". "
                    + (presentation.limit > 0 ? Math.max(0, presentation.limit - presentation.count)
                    + " places available." : "Unlimited players."));
            body.removeAllViews();
            libraryMore = null;
            renderedLibraryCount = 0;
            libraryRows = new ArrayList<>();
            // Rows are shorter while the search keyboard takes up screen space.
            int rowHeight = searchKeyboard == null ? 64 : 48;
            // Sorting runs only when the book instance, column or direction changed. Query and
            // filter changes reuse `orderedPlayers`.
            if (orderedBook != book || orderedSortColumn != sortColumn
                    || orderedAscending != sortAscending) {
                ArrayList<PlayerStats.Profile> sorted = new ArrayList<>(book.players);
                Collator ordering = Collator.getInstance(Locale.getDefault());
                // PRIMARY strength ignores case and accent differences when comparing names.
                ordering.setStrength(Collator.PRIMARY);
                playerNumbers = presentation.numbers;
                sorted.sort((a, b) -> {
                    int comparisonResult;
                    if (sortColumn == 1)
                        comparisonResult = ordering.compare(a.name, b.name);
                    else if (sortColumn == 5) {
                        String firstCountry = directory.country(a.name);
                        String secondCountry = directory.country(b.name);
                        // Players without a country go last in both directions, because this
                        // returns before the direction flip below.
                        if (firstCountry.isEmpty() != secondCountry.isEmpty())
                            return firstCountry.isEmpty() ? 1 : -1;
                        comparisonResult = ordering.compare(CountryPickerView.countryName(firstCountry),
                                CountryPickerView.countryName(secondCountry));
                    } else if (sortColumn == 6) {
                        long firstDecided = a.totals.decided(), secondDecided = b.totals.decided();
                        // Players with no decided games have no win rate. They go last in both
                        // directions, and two such players tie, then fall to the name order.
                        if (firstDecided == 0 || secondDecided == 0) {
                            if (firstDecided != secondDecided)
                                return firstDecided == 0 ? 1 : -1;
                            comparisonResult = 0;
                        } else comparisonResult = Double.compare((double) a.totals.wins / firstDecided,
                                (double) b.totals.wins / secondDecided);
                    } else {
                        long firstValue = sortValue(a), secondValue = sortValue(b);
                        // A negative sort value counts as missing and sorts last in both
                        // directions.
                        if ((firstValue < 0 || secondValue < 0) && firstValue != secondValue)
                            return firstValue < 0 ? 1 : -1;
                        comparisonResult = Long.compare(firstValue, secondValue);
                    }
                    // Only the primary key follows the chosen direction. Ties are always broken by
                    // name and then key ascending, which gives a stable, total order.
                    if (comparisonResult != 0) return sortAscending ? comparisonResult : -comparisonResult;
                    comparisonResult = ordering.compare(a.name, b.name);
                    return comparisonResult != 0 ? comparisonResult : a.key.compareTo(b.key);
                });
                orderedPlayers = sorted;
                orderedBook = book;
                orderedSortColumn = sortColumn;
                orderedAscending = sortAscending;
            }
            // A query starting with "#" must equal the player's ID exactly. Any other query
            // matches a substring of the key, or of the key followed by the country name.
            String searchKey = PlayerStats.key(query);
            for (PlayerStats.Profile profile : orderedPlayers) {
                // In comparison the first player is excluded, so a player cannot be compared with
                // themselves.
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
            // The number of matches, not of rows drawn yet. Only up to `limit` rows are built at
            // first.
            int rendered = libraryRows.size();
            // Copied into its own variable so the lambda below can capture it.
            int renderedRowHeight = rowHeight;
            appendLibraryRow = profile -> addPlayerRow(profile, comparison, widths, searchKey, renderedRowHeight);
            appendLibraryRowsToLimit();
            // The create prompt replaces the list only in library mode with no query and no
            // players at all. A query with no matches shows "No players found" instead.
            boolean empty = !comparison && query.isEmpty() && rendered == 0;
            activeSearchBox.setVisibility(empty ? GONE : VISIBLE);
            // Column headings are hidden while the search keyboard is open.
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
            if (libraryLoader != null) libraryLoader.check();
            searchResultCount = rendered;
            if (searchKeyboard != null) searchKeyboard.setSearchResultCount(rendered);
        };
        refreshLibrary = refresh;
        queryEditor.addTextChangedListener(MatchArchiveView.watcher(() -> {
            query = queryEditor.getText().toString();
            limit = LIBRARY_BATCH;
            clearQuery.setAlpha(query.isEmpty() ? .3f : 1);
            clearQuery.setEnabled(!query.isEmpty());
            cancelQueryRender();
            // Typing is debounced by 80 ms and each keystroke cancels the previous render. The
            // identity check drops a render left over after the view has been rebuilt with a new
            // refresh.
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
        // Restored after `refresh` has filled the body, so the saved scroll position has rows to
        // land on.
        if (returnAfterManagerClose != null) {
            libraryReturn = null;
            returnAfterManagerClose.restore(listScroll, body);
        }
        if (pendingRemoval != null) showRemovalNotice();
        reattachMatchRemovalUndo();
    }

    private void appendLibraryBatch() {
        if (appendLibraryRow == null || LibraryRemovalMotion.running(body)) return;
        // Grows the limit by one batch from whichever is further, the limit or the rows drawn,
        // capped at the row count. With limit 8, 8 rows drawn and 20 matches, the new limit is
        // min(20, 16) = 16.
        limit = Math.min(libraryRows.size(), Math.max(limit, renderedLibraryCount) + LIBRARY_BATCH);
        appendLibraryRowsToLimit();
        if (libraryLoader != null) libraryLoader.check();
    }

    private void appendLibraryRowsToLimit() {
        // "SHOW MORE" is removed before appending and added back afterwards, so it always stays
        // the last child.
        if (libraryMore != null) {
            body.removeView(libraryMore);
            libraryMore = null;
        }
        // The end is fixed once before the loop. Rows already drawn are never appended twice,
        // because `renderedLibraryCount` only moves forward.
        for (int end = Math.min(limit, libraryRows.size());
                renderedLibraryCount < end;) {
            appendLibraryRow.accept(libraryRows.get(renderedLibraryCount++));
        }
        // The button appears only while matched rows remain undrawn.
        if (renderedLibraryCount < libraryRows.size()) {
            libraryMore = MatchArchiveView.action(getContext(), "SHOW MORE", false,
                    this::appendLibraryBatch);
            libraryMore.setTag("library-load-more");
            body.addView(libraryMore, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    MatchArchiveView.dp(getContext(), 48)));
        }
    }
}
