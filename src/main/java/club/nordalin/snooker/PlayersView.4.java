package club.nordalin.snooker;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

public final class PlayersView extends LinearLayout {
    private static final String[] PROFILE_PAGES = {"RESULTS", "BREAK PROFILE & SUCCESS"};
    private static final String[] COMPARE_PAGES = {"HEAD-TO-HEAD", "WIN & SUCCESS", "BREAK PROFILE"};

    private boolean library = true;
    private String query = "";
    private String profileKey;
    private String first;
    private String second;
    private boolean comparing;
    private boolean headToHeadPage;
    private int statisticsPage;
    private boolean statisticsPagePending;
    private final HashSet<String> expanded = new HashSet<>();
    private long periodFrom = Long.MIN_VALUE;
    private long periodTo = Long.MAX_VALUE;
    private int periodGeneration;
    private PlayerStats.Book book;
    private PlayerStats.Book periodSource;
    private PlayerStats.Book periodBook;
    private PlayerHistory.ViewSnapshot presentation;
    private PlayerHistory.DirectorySnapshot directory;
    private PlayerPeriodDialog periodDialog;
    private TextView periodButton;
    private LibraryViewport libraryReturn;
    private LibraryViewport restoredStatisticsViewport;
    private NavigationState restoringStatistics;
    private Runnable refreshLibrary;
    private String comparisonReturnProfile;
    private int comparisonReturnPage;
    private int comparisonReturnScroll;
    private View statisticsIdentity;
    private ScrollView listScroll;
    private LinearLayout body;
    private View previousPage;
    private View nextPage;
    private TextView statisticsIndicator;
    private ImageView comparisonVersus;
    private TextView comparisonCaption;
    private void beginComparison(PlayerStats.Profile profile, boolean fromProfile) {
        if (playerLocked(profile)) return;
        commitPendingRemoval(false);
        // A comparison started from the library has no profile to return to, so returning lands in
        // the library.
        comparisonReturnProfile = fromProfile ? profile.key : null;
        comparisonReturnPage = statisticsPage;
        comparisonReturnScroll = listScroll == null ? 0 : listScroll.getScrollY();
        first = profile.key;
        // Only the first player is fixed here. The library opens in picking mode with an empty
        // query, and the second player is chosen there.
        second = null;
        query = "";
        NavigationMotion.change(this, () -> showLibrary(true), false);
    }

    private void returnFromComparison() {
        PlayerStats.Profile profile = comparisonReturnProfile == null
                ? null : book.find(comparisonReturnProfile);
        NavigationMotion.change(this, () -> {
            if (profile == null) showLibrary(false);
            else {
                int page = comparisonReturnPage;
                int scroll = comparisonReturnScroll;
                // The saved page is clamped to the profile page range, because profiles have fewer
                // pages than comparisons.
                showProfile(profile, Math.min(page, PROFILE_PAGES.length - 1));
                // Posted so the scroll is applied after the rebuilt page has been laid out. Before
                // layout there is no content to scroll.
                listScroll.post(() -> listScroll.scrollTo(0, scroll));
            }
        }, true);
    }

    private void showProfile(PlayerStats.Profile profile) { showProfile(profile, 0); }

    private void showProfile(PlayerStats.Profile profile, int page) {
        if (playerLocked(profile)) { showLibrary(false); return; }
        commitPendingRemoval(false);
        // Page and expanded sections reset only when arriving from the library, switching to
        // another player or leaving a comparison. Re-showing the same profile keeps both.
        boolean newProfile = library
                || !Objects.equals(profileKey, profile.key) || comparing;
        // The library viewport is captured only on the first step away from the library, so
        // returning later restores the original list position.
        if (library && profileKey == null) {
            libraryReturn = LibraryViewport.capture(listScroll, body);
        }
        directory = presentation.directory;
        profileKey = profile.key;
        comparing = false;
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

    private void showInitialStatistics() {
        NavigationState restored = restoringStatistics;
        if (restored != null) {
            // Clamps the restored page into the page set of the current mode. For example, a
            // restored page 2 on a profile, which has two pages, becomes page 1.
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

    private void showComparison(boolean newComparison) {
        PlayerStats.Profile a = book.find(first), b = book.find(second);
        // A missing player, or the same player on both sides, sends the user back to picking.
        if (a == null || b == null || a.key.equals(b.key)) { showLibrary(true); return; }
        // If either player is locked, the comparison is abandoned for the plain library.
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
        LinearLayout identity = new LinearLayout(context) {
            // After measuring, both names take the smaller of their preferred text sizes, so the
            // pair always renders at one matching size.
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
        identity.addView(heading, new LinearLayout.LayoutParams(unit(184), LayoutParams.MATCH_PARENT));
        identity.addView(comparisonIdentitySide(right, b.name, true),
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        statisticsIdentity = identity;
        addView(identity, new LayoutParams(LayoutParams.MATCH_PARENT, unit(48)));
        statisticsScaffold();
        showInitialStatistics();
        reattachMatchRemovalUndo();
    }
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
        // The flag goes before the name on the left side and after it on the right, so the two
        // sides mirror each other around the heading. Only the inner margin is set.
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
        // The enclosing control carries the spoken description, so the caption text itself is
        // hidden from accessibility.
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
            // Any open period dialog is closed first, so only one picker exists at a time.
            if (periodDialog != null) periodDialog.dismiss();
            periodDialog = new PlayerPeriodDialog(context, periodFrom, periodTo, this::applyPeriod);
            periodDialog.show();
        });
        // When the header is a single FrameLayout, the control is overlaid at its end. The title
        // then gets equal margins on both sides, so it stays centred and clear of the control.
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

    private String periodCaption() {
        if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) return "ALL TIME";
        // Locale.ROOT keeps the digits and separators the same on every device locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.ROOT);
        return format.format(new Date(periodFrom)) + " \u2014 " + format.format(new Date(periodTo));
    }

    private void ensurePeriod() {
        // Long.MIN_VALUE and Long.MAX_VALUE together mean "all time", so the period book is just
        // the full book. A bounded period is refiltered only when the book it was built from is no
        // longer the current book.
        if (periodFrom == Long.MIN_VALUE && periodTo == Long.MAX_VALUE) {
            periodBook = periodSource = book;
        } else if (periodSource != book) applyPeriod(periodFrom, periodTo);
    }

    private void applyPeriod(long from, long to) {
        // An inverted range is ignored, leaving the current period, caption and generation
        // unchanged.
        if (from > to) return;
        // Any new period starts the statistics page from its own viewport rather than a restored
        // one.
        restoredStatisticsViewport = null;
        periodFrom = from;
        periodTo = to;
        // Each call takes a new generation number. Only the background result whose number still
        // matches the latest one may be applied.
        int generation = ++periodGeneration;
        PlayerStats.Book source = book;
        if (periodButton != null) {
            periodButton.setText(periodCaption());
            if (periodButton.getParent() instanceof View) {
                ((View) periodButton.getParent()).setContentDescription("Statistics period. "
                        + periodCaption() + ". Tap to change dates.");
            }
        }
        // The unbounded period needs no filtering. The full book is used at once and the page
        // renders without a thread.
        if (from == Long.MIN_VALUE && to == Long.MAX_VALUE) {
            periodBook = periodSource = book;
            NavigationMotion.change(body, this::renderStatisticsPage, false);
            return;
        }
        // Filtering a bounded period runs off the UI thread. Display state is then changed only
        // inside the posted callback, on the UI thread.
        new Thread(() -> {
            PlayerStats.Book filtered = source.inPeriod(from, to);
            post(() -> {
                // Drops the result if another period was applied meanwhile or the book was
                // replaced while filtering ran, so a slow, older filter never overwrites newer
                // state.
                if (generation != periodGeneration || book != source) return;
                periodSource = source;
                periodBook = filtered;
                // The filtered book is stored even if the view has left the statistics screen, but
                // a page is rendered only while a profile or comparison is showing.
                if (!library && (profileKey != null || comparing) && body != null) {
                    NavigationMotion.change(body, this::renderStatisticsPage, false);
                }
            });
        }, "player-statistics-period").start();
    }

    private void statisticsScaffold() {
        Context context = getContext();
        listScroll = new PlayerPager(context);
        listScroll.setTag("player-statistics-pager");
        body = MatchArchiveView.column(context);
        body.setTag("player-statistics-content");
        body.setPadding(0, unit(4), 0, 0);
        listScroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the pager fill whatever space is left between the
        // identity row and the fixed footer.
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

    /**
     * A negative direction makes the previous-page arrow. Any other value makes the next-page
     * arrow.
     */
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

    private boolean changeStatisticsPage(int direction) {
        String[] pages = comparing ? COMPARE_PAGES : PROFILE_PAGES;
        // While a page swipe is still pending, further requests are refused and report false, so
        // rapid taps cannot skip pages mid-animation.
        if (statisticsPagePending) return false;
        restoredStatisticsViewport = null;
        // Wraps in both directions. With three comparison pages, going back from page 0 gives (0 -
        // 1 + 3) % 3 = 2.
        statisticsPage = (statisticsPage + direction + pages.length) % pages.length;
        statisticsPagePending = true;
        MatchArchiveView.feedback(this);
        NavigationMotion.swipe(listScroll, this::renderStatisticsPage, direction < 0);
        return true;
    }
}
