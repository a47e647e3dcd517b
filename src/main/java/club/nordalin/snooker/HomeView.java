package club.nordalin.snooker;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The first Club screen. Recent recorded matches rotate in the flexible area;
 * every action and the account/QR row remain at the top.
 */
public final class HomeView extends LinearLayout {
    /**
     * Non-tablet text size for live scores, passed through Sizes.point to the HomeInk score cells
     * in sp; tablets compute their size from the screen height instead.
     */
    private static final int COMPACT_SCORE_MINIMUM_DP = 52;
    /**
     * Multiplied by the height of the brand lockup's first child in the header layout listener,
     * giving the reference size from which the corner icon's drawn height is derived.
     */
    private static final float COMPACT_SCORE_BUTTON_RATIO = 0.6734716f;

    /**
     * Only newMatch, matches and players must be implemented; the others default to no-ops or
     * delegate: openMatch falls back to currentMatch, and options and openPro fall back to
     * profile. canCreateMatch is asked again each time the NEW MATCH cell is coloured or clicked,
     * so its answer may change between calls.
     */
    public interface Callback {
        default void currentMatch() { }
        default void openMatch(String sessionId) { currentMatch(); }
        default void holdMatch(SyncStore.SessionInfo match) { }
        default void scanInvitation() { }
        default void options() { profile(); }
        void newMatch();
        void matches();
        void players();
        default void profile() { }
        default void openPro() { profile(); }
        default void practice() { }
        default boolean canCreateMatch() { return true; }
    }

    /**
     * Size decisions made once per HomeView from the device class and content scale. On a tablet
     * the score size is 28% of the screen height in dp, clamped to 144..216, so a 600 dp tall
     * screen gives 168 and a point height of round(168 × 1.2) = 202; on other devices the fixed
     * values 52 and 58 are used.
     */
    private static final class Sizes {
        final int point;
        final int pointHeight;
        final boolean tablet;
        final float scale;

        Sizes(Context context) {
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            tablet = metrics.tablet;
            scale = metrics.contentScale;
            int height = context.getResources().getConfiguration().screenHeightDp;
            point = tablet
                    ? Math.max(144, Math.min(216, Math.round(height * 0.28f)))
                    : COMPACT_SCORE_MINIMUM_DP;
            pointHeight = tablet ? Math.round(point * 1.2f) : 58;
        }

        /**
         * Scales a base dp or sp figure by the content scale and rounds it; with a scale of 1.25,
         * unit(12) returns 15 and unit(9) returns round(11.25) = 11.
         */
        int unit(int baseDp) {
            return Math.round(baseDp * scale);
        }
    }

    private final Callback callback;
    private final Sizes sizes;
    /**
     * Holds sessions as returned by ordered(), so it is never null; page indexes into it and is
     * meaningful only while it has at least one entry.
     */
    private SyncStore.SessionInfo[] recent;
    private int page;
    private TextView pageCount;
    private TextView versionLabel;
    private TextView updateStatus;
    private LinearLayout cardHost;
    private final ArrayList<LinearLayout> navigationCells = new ArrayList<>();
    private final ArrayList<TextView> navigationLabels = new ArrayList<>();
    private final ArrayList<ImageView> navigationIcons = new ArrayList<>();
    /**
     * Null until the first availability check, so the first call to updatePracticeAvailability
     * always recolours the Practice cell.
     */
    private Boolean practiceAvailable;
    /**
     * Clock views of the currently rendered card that updateClock rewrites; renderRecent clears
     * them, and snapshotCard and clockCell set them again for the new card.
     */
    private TextView liveFrameClock;
    private TextView liveMatchClock;
    private String liveFramePrefix = "";
    /**
     * The whole second last written to each live clock. The value -1 forces the next updateClock
     * call to write, and repeated calls within the same second skip the text change.
     */
    private long shownFrameSecond = -1L;
    private long shownMatchSecond = -1L;
    private MatchArchiveView.RemovalUndo removalUndo;
    /**
     * Ids the user removed; updateSessions drops them from every incoming list until matchRestored
     * clears them.
     */
    private final ConfirmedRemovals confirmedRemovals = new ConfirmedRemovals();
    /**
     * Removed sessions keyed by id, so that matchRestored can put an entry back without waiting
     * for fresh data.
     */
    private final Map<String, SyncStore.SessionInfo> removedSnapshots =
            new HashMap<>();
    /**
     * Refresh-deferral state shared by updateSessions, beginRecentTouch and finishRecentTouch.
     * While a card touch is active, or its follow-up callback is posted, incoming lists are parked
     * in deferredSnapshots with refreshDeferred set. Each new touch or detach bumps
     * touchGeneration, so callbacks captured earlier recognise that they are stale.
     */
    private boolean recentTouchActive;
    private boolean refreshPosted;
    private boolean refreshDeferred;
    private int touchGeneration;
    private Runnable refreshCallback;
    private SyncStore.SessionInfo[] deferredSnapshots;
    /**
     * The pre-draw listener and the observer it was registered on, kept so that detaching
     * unregisters it from that same observer.
     */
    private ViewTreeObserver.OnPreDrawListener accountAlignmentListener;
    private ViewTreeObserver accountAlignmentObserver;

    /**
     * Builds the header, content and footer rows and the navigation cells before the final
     * renderRecent call, because rendering writes into cardHost and reads the fields created along
     * the way. Sessions are ordered at once; a null array yields an empty list and the empty card.
     */
    public HomeView(Context context, SyncStore.SessionInfo[] sessions,
            View accountView, Callback actions) {
        super(context);
        callback = actions;
        sizes = new Sizes(context);
        recent = ordered(sessions);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(-16051952);
        setPadding(MatchArchiveView.dp(context, 16), MatchArchiveView.dp(context, 8),
                MatchArchiveView.dp(context, 16), 0);

        LinearLayout top = MatchArchiveView.row(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBaselineAligned(false);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int headerDp = metrics.tablet ? metrics.content(58) : 48;
        int headerHeight = MatchArchiveView.dp(context, headerDp);
        LinearLayout brandColumn = MatchArchiveView.column(context);
        brandColumn.setGravity(Gravity.CENTER_VERTICAL);
        brandColumn.setTag("home-brand-account");

        BrandLockupView brand = new BrandLockupView(context,
                BrandLockupView.accountTextSize(context), metrics.tablet);
        brand.accountLeading();
        brand.useExternalPlanBadge();
        brand.setTag("home-profile-brand");
        brand.setContentDescription("CUEROOM.EXAMPLE. Open profile");
        // click() installs a ripple foreground, and the next line replaces it with the profile
        // press surface, so this order decides which press feedback the brand shows.
        click(brand, callback::profile);
        brand.setForeground(ProfilePressFeedback.surface(context));
        FrameLayout brandSurface = new FrameLayout(context);
        brandSurface.addView(brand, new FrameLayout.LayoutParams(-1, -1));
        // The account view's plan label sits at the end of the brand cell.
        boolean accountRendersPlan = accountView instanceof AccountStatusView;
        // Moves the plan label out of the account view into the end of the brand cell, content(72)
        // dp wide, and gives the brand a content(84) dp right margin so the two do not overlap.
        if (accountRendersPlan) {
            View plan = ((AccountStatusView) accountView).brandPlan();
            // The label text is checked on every click, so only the "TRY PRO!" text opens the
            // upgrade path; with any other text the click does nothing.
            plan.setOnClickListener(clicked -> {
                if ("TRY PRO!".contentEquals(((TextView) clicked).getText())) {
                    MatchArchiveView.feedback(clicked);
                    callback.openPro();
                }
            });
            // Clickability and focusability are taken from the label text at construction time.
            plan.setClickable("TRY PRO!".contentEquals(((TextView) plan).getText()));
            plan.setFocusable(plan.isClickable());
            plan.setForeground(ProfilePressFeedback.label(context));
            brandSurface.addView(plan, new FrameLayout.LayoutParams(
                    MatchArchiveView.dp(context, metrics.content(72)), -1, Gravity.END));
            // Keep the larger Club mark optically close to its PRO badge.
            FrameLayout.LayoutParams brandParams =
                    (FrameLayout.LayoutParams) brand.getLayoutParams();
            brandParams.rightMargin = MatchArchiveView.dp(context, metrics.content(84));
            brand.setLayoutParams(brandParams);
        }
        LinearLayout brandCell = MatchArchiveView.row(context);
        brandCell.setBaselineAligned(false);
        brandCell.setGravity(Gravity.CENTER_VERTICAL);
        brandCell.addView(brandSurface,
                new LayoutParams(0, headerHeight, 1f));
        brandColumn.addView(brandCell, new LayoutParams(-1, headerHeight));
        // The 1.7 : 1 weights and 12 dp gap match the card host and navigation column below, so
        // the brand sits over the card and the account area over the navigation.
        top.addView(brandColumn, new LayoutParams(0, headerHeight, 1.7f));

        ImageView scan = new ImageView(context);
        scan.setImageDrawable(new ControlIcon("scan", -5325902));
        scan.setTag("home-corner-qr");
        scan.setForeground(ProfilePressFeedback.icon(context));
        scan.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starting padding only; the layout listener replaces it once the brand height and the
        // icon width are known.
        int scanSlot = MatchArchiveView.dp(context, metrics.content(10));
        scan.setPadding(scanSlot, scanSlot, scanSlot, scanSlot);
        scan.setContentDescription("Scan a match invitation");
        scan.setTooltipText("Scan a match invitation");
        click(scan, callback::scanInvitation);

        FrameLayout accountHost = new FrameLayout(context);
        accountHost.setTag("home-account-above-navigation");
        // Keeps content(44) dp free at the account view's end for the content(40) dp wide corner
        // icon; updateAccountAvailability restores the same margin later.
        int accountReserve = MatchArchiveView.dp(context, metrics.content(44));
        FrameLayout.LayoutParams accountParams = new FrameLayout.LayoutParams(
                -1, headerHeight, Gravity.CENTER_VERTICAL);
        accountParams.rightMargin = accountReserve;
        accountHost.addView(accountView, accountParams);
        accountHost.addView(scan, new FrameLayout.LayoutParams(
                MatchArchiveView.dp(context, metrics.content(40)), headerHeight,
                Gravity.END | Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams accountHostParams = new LayoutParams(0, headerHeight, 1f);
        accountHostParams.leftMargin = MatchArchiveView.dp(context, 12);
        top.addView(accountHost, accountHostParams);
        // A signed-out account view gets the options action in place of scanning;
        // updateAccountAvailability makes the same switch when the sign-in state changes.
        if (accountRendersPlan && !((AccountStatusView) accountView).signedIn()) {
            scan.setImageDrawable(new ControlIcon("controls", -5325902));
            scan.setContentDescription("Options");
            scan.setTooltipText("Options");
            click(scan, callback::options);
        }
        // Size the corner icon from the brand lockup height and pin it to the end.
        top.addOnLayoutChangeListener((view, left, topPosition, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int brandSize = Math.round(brand.getChildAt(0).getHeight()
                    * COMPACT_SCORE_BUTTON_RATIO);
            boolean iconName = accountView instanceof AccountStatusView
                    && !((AccountStatusView) accountView).signedIn();
            float compactStem = iconName ? 0.62f : 0.5f;
            int pictogramHeight = Math.round(
                    brandSize * compactStem * 24f / 20f);
            int targetSize = Math.min(scan.getWidth(), pictogramHeight);
            int horizontalInset = Math.max(0, scan.getWidth() - targetSize);
            int verticalInset = Math.max(0, (scan.getHeight() - targetSize) / 2);
            // Padding is written only when it differs, so a layout pass that produces the same
            // insets does not touch the view again.
            if (scan.getPaddingLeft() != horizontalInset
                    || scan.getPaddingTop() != verticalInset) {
                scan.setPadding(horizontalInset, verticalInset, 0, verticalInset);
            }
        });
        LayoutParams topParams = new LayoutParams(-1, headerHeight);
        topParams.bottomMargin = MatchArchiveView.dp(context, metrics.tablet ? 16 : 12);
        // BoundedArea caps the header at headerDp tall and, on phones, at 1100 dp wide; on tablets
        // the width is unbounded.
        addView(new BoundedArea(context, top, headerDp, sizes.tablet), topParams);

        LinearLayout content = MatchArchiveView.row(context);
        content.setBaselineAligned(false);
        cardHost = MatchArchiveView.column(context);
        content.addView(cardHost, new LayoutParams(0, -1, 1.7f));

        LinearLayout latestNavigation = MatchArchiveView.column(context);
        // These colours apply only until updateNavigation, called right after the four cells, sets
        // the first three cells from the current state.
        boolean empty = recent.length == 0;
        boolean newMatchEnabled = callback.canCreateMatch();
        addNavigation(latestNavigation, "NEW MATCH", "plus", callback::newMatch,
                empty && newMatchEnabled ? -14390452 : -15460072,
                newMatchEnabled ? -1054767 : -9999504);
        addNavigation(latestNavigation, "MATCHES", "history", callback::matches,
                -15460072, empty ? -9999504 : -1054767);
        addNavigation(latestNavigation, "PLAYERS", "players", callback::players,
                -15460072, empty ? -9999504 : -1054767);
        // Practice starts dimmed; updatePracticeAvailability, reached through updateNavigation,
        // recolours it from the entitlements.
        addNavigation(latestNavigation, "PRACTICE", "practice", this::openPractice,
                -15460072, -9999504);
        updateNavigation();
        LinearLayout.LayoutParams navigationParams = new LinearLayout.LayoutParams(0, -1, 1f);
        navigationParams.leftMargin = MatchArchiveView.dp(context, 12);
        content.addView(latestNavigation, navigationParams);
        // A pre-draw listener that returns false cancels that draw, so drawing is held back for as
        // long as alignIdentityWith returns false while it aligns the account identity with the
        // first navigation icon. The listener is registered in onAttachedToWindow.
        if (accountRendersPlan) {
            AccountStatusView statusView = (AccountStatusView) accountView;
            accountAlignmentListener = () ->
                    !statusView.alignIdentityWith(this, navigationIcons.get(0));
        }
        // Phones cap the content area at 480 dp tall and 1100 dp wide; on tablets, passing 0
        // leaves the height uncapped and fillWidth leaves the width uncapped.
        addView(new BoundedArea(context, content, sizes.tablet ? 0 : 480, sizes.tablet),
                new LayoutParams(-1, 0, 1f));

        // Footer: website on the left, version and update status in the
        // middle, copyright on the right.
        LinearLayout footer = MatchArchiveView.row(context);
        footer.setGravity(Gravity.CENTER);
        footer.setBaselineAligned(false);
        // The left and right footer texts share the spare width equally, with weight 1 each, which
        // keeps the version group centred.
        TextView website = footerText(context, "https://cueroom.example", -7762542, false);
        website.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        website.setSingleLine(true);
        website.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            openExternal("https://cueroom.example");
        });
        footer.addView(website, new LayoutParams(0, -1, 1f));

        // The version label becomes tappable only when updateUpdateStatus passes an install
        // action.
        versionLabel = footerText(context, "VERSION: " + version(context), -7762542, false);
        versionLabel.setGravity(Gravity.CENTER);
        versionLabel.setPadding(MatchArchiveView.dp(context, 8), 0, MatchArchiveView.dp(context, 3), 0);
        versionLabel.setForeground(ProfilePressFeedback.fullSurface(context));
        versionLabel.setTag("home-version");
        versionLabel.setContentDescription("App version " + version(context));
        footer.addView(versionLabel, new LayoutParams(-2, -1));
        // Hidden until updateUpdateStatus supplies non-empty text.
        updateStatus = footerText(context, "", -8930415, true);
        updateStatus.setGravity(Gravity.CENTER);
        updateStatus.setSingleLine(true);
        updateStatus.setVisibility(GONE);
        updateStatus.setPadding(MatchArchiveView.dp(context, 3), 0, MatchArchiveView.dp(context, 8), 0);
        footer.addView(updateStatus, new LayoutParams(-2, -1));

        // The year is read from the calendar once, at construction.
        TextView copyright = footerText(context,
                "© " + Calendar.getInstance().get(Calendar.YEAR) + " Jordan Reyes", -7762542, false);
        copyright.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        copyright.setSingleLine(true);
        copyright.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            openExternal("mailto:support@cueroom.example");
        });
        footer.addView(copyright, new LayoutParams(0, -1, 1f));
        LinearLayout.LayoutParams footerParams =
                new LinearLayout.LayoutParams(-1, MatchArchiveView.dp(context, 24));
        footerParams.topMargin = MatchArchiveView.dp(context, 5);
        addView(footer, footerParams);

        // The card is rendered last, after cardHost and the navigation lists exist.
        renderRecent();
    }

    /**
     * Treats the plan as not needing attention, so a signed-in account shows the dimmed scan icon.
     */
    void updateAccountAvailability(boolean signedIn) {
        updateAccountAvailability(signedIn, false);
    }

    /**
     * Re-applies the corner action for a sign-in change and re-reads practice availability. It
     * looks up the icon and account host by tag and returns if either is missing. The icon is
     * dimmed to 0.38 only when signed in with nothing to attend to; signed out, or with a plan
     * needing attention, it stays fully opaque.
     */
    void updateAccountAvailability(boolean signedIn, boolean planNeedsAttention) {
        updatePracticeAvailability();
        View action = findViewWithTag("home-corner-qr");
        View host = findViewWithTag("home-account-above-navigation");
        if (action == null || !(host instanceof FrameLayout)) return;
        action.setVisibility(VISIBLE);
        action.setAlpha(signedIn && !planNeedsAttention ? 0.38f : 1f);
        ((ImageView) action).setImageDrawable(
                new ControlIcon(signedIn ? "scan" : "controls", -5325902));
        action.setContentDescription(signedIn ? "Scan a match invitation" : "Options");
        action.setTooltipText(action.getContentDescription());
        // Rebinding through click() also resets the ripple-or-icon foreground and makes the view
        // focusable and clickable again.
        click(action, signedIn ? callback::scanInvitation : callback::options);

        // Child 0 is the account view, because it was added to the host before the icon. Its
        // layout params are reassigned only when the margin actually changes.
        View identity = ((FrameLayout) host).getChildAt(0);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) identity.getLayoutParams();
        int desiredMargin = MatchArchiveView.dp(getContext(),
                LandscapeMetrics.from(getContext()).content(44));
        if (params.rightMargin != desiredMargin) {
            params.rightMargin = desiredMargin;
            identity.setLayoutParams(params);
        }
    }

    /**
     * Builds the screen with no sessions, so the empty card is rendered first and then replaced by
     * a snapshot of the fallback state. recent stays empty, so viewedMatchId returns null,
     * updateClock ignores this card, and the header has no dates and no tap or hold. A null
     * fallback leaves the empty card.
     */
    public HomeView(Context context, MatchEngine.State fallback, View accountView, Callback actions) {
        this(context, new SyncStore.SessionInfo[0], accountView, actions);
        if (fallback != null) {
            cardHost.removeAllViews();
            cardHost.addView(snapshotCard(fallback, 0, -1L, -1L, -1L, callback::currentMatch),
                    new LayoutParams(-1, -1));
        }
    }

    /**
     * Null when there are no sessions; otherwise the id of the card on screen, which callers
     * compare against before acting.
     */
    public String viewedMatchId() {
        return recent.length == 0 ? null : recent[page].id;
    }

    /**
     * Null text becomes empty, text is trimmed, and the bare "APP UPDATE" caption counts as empty,
     * so in those cases the status label is hidden. A null install clears both click listeners.
     */
    public void updateUpdateStatus(String text, Runnable install) {
        if (text == null) text = "";
        text = text.trim();
        if ("APP UPDATE".equals(text)) text = "";
        updateStatus.setText(text);
        updateStatus.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        updateStatus.setTextColor(-8930415);
        versionLabel.setOnClickListener(install == null ? null : view -> {
            MatchArchiveView.feedback(view);
            install.run();
        });
        // The version label is tappable whenever an install action exists, even with no status
        // text; the status label also needs non-empty text.
        versionLabel.setClickable(install != null);
        versionLabel.setFocusable(install != null);
        updateStatus.setOnClickListener(install == null ? null : view -> {
            MatchArchiveView.feedback(view);
            install.run();
        });
        updateStatus.setClickable(!text.isEmpty() && install != null);
        updateStatus.setFocusable(!text.isEmpty() && install != null);
        updateStatus.setContentDescription(text.isEmpty() ? null : text);
    }

    /**
     * Shared footer style: 10 sp single line with tabular figures, so version digits keep fixed
     * widths.
     */
    private static TextView footerText(Context context, String text, int color, boolean strong) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTypeface(ClubStyle.regular(context));
        label.setTextSize(10f);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        label.setFontFeatureSettings("tnum");
        return label;
    }

    /**
     * When no activity can handle the intent, the address is shown in a notice instead of failing.
     */
    private void openExternal(String address) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (ActivityNotFoundException unavailable) {
            AppNotice.show(getContext(), address);
        }
    }

    /**
     * Applies a new session list. Null entries and confirmed removals are filtered out; a null
     * array stays null and is treated as empty by ordered(). During a touch or while its follow-up
     * is posted, only the latest list is stored, as a copy, and applied later.
     */
    public void updateSessions(SyncStore.SessionInfo[] sessions) {
        if (sessions != null) {
            ArrayList<SyncStore.SessionInfo> visible = new ArrayList<>();
            for (SyncStore.SessionInfo match : sessions) {
                if (match != null && !confirmedRemovals.hides(match.id)) {
                    visible.add(match);
                }
            }
            sessions = visible.toArray(new SyncStore.SessionInfo[0]);
        }
        if (recentTouchActive || refreshPosted) {
            deferredSnapshots = sessions == null ? null
                    : sessions.clone();
            refreshDeferred = true;
            return;
        }
        // These three values describe the old state and must be read before recent is replaced.
        String viewed = viewedMatchId();
        String signature = visibleKey();
        String unfinished = currentUnfinished(recent);
        int previousCount = recent.length;
        SyncStore.SessionInfo[] next = ordered(sessions);
        recent = next;
        // Page 0 holds the unfinished current match whenever one exists. If that match changed,
        // for example a new match started or the old one finished, the view jumps there; otherwise
        // it stays on the viewed id, or falls back to 0 when that id is gone.
        page = 0;
        boolean unfinishedChanged = !Objects.equals(unfinished, currentUnfinished(recent));
        // Stay on the viewed match unless the unfinished current match changed.
        if (viewed != null && !unfinishedChanged) {
            for (int index = 0; index < recent.length; index++) {
                if (viewed.equals(recent[index].id)) { page = index; break; }
            }
        }
        updateNavigation();
        // The card is rebuilt only when the signature of the shown card changed. A list that only
        // reorders or changes other pages keeps the existing card and refreshes its counter and
        // description.
        if (!signature.equals(visibleKey())) {
            NavigationMotion.cancel(cardHost);
            renderRecent();
        } else {
            updatePageCount();
        }
    }

    /**
     * Starts a touch on the card: bumping the generation voids any follow-up posted by the
     * previous touch, which is also removed, so updateSessions defers until this touch ends.
     */
    private void beginRecentTouch() {
        touchGeneration++;
        if (refreshCallback != null) removeCallbacks(refreshCallback);
        refreshPosted = false;
        refreshCallback = null;
        recentTouchActive = true;
    }

    /**
     * Hides a removed match and keeps its snapshot so that it can be restored.
     */
    public void matchRemoved(String sessionId) {
        // Parked lists are dropped so that a delayed refresh cannot bring the removed match back.
        // sessionId must not be null; if it is not in recent, no snapshot is stored, but the id is
        // still hidden.
        deferredSnapshots = null;
        refreshDeferred = false;
        ArrayList<SyncStore.SessionInfo> updated = new ArrayList<>();
        for (SyncStore.SessionInfo match : recent) {
            if (sessionId.equals(match.id)) removedSnapshots.put(sessionId, match);
            else updated.add(match);
        }
        // Recorded before updateSessions runs, so its filter already hides this id; if a touch is
        // active, the reduced list is parked like any other.
        confirmedRemovals.saved(sessionId);
        updateSessions(updated.toArray(new SyncStore.SessionInfo[0]));
    }

    /**
     * Lifts the hide and re-inserts the stored snapshot unless fresh data already contains the id;
     * updateSessions re-sorts it into place. Without a stored snapshot, nothing changes on screen
     * until the next updateSessions.
     */
    public void matchRestored(String sessionId) {
        deferredSnapshots = null;
        refreshDeferred = false;
        confirmedRemovals.restored(sessionId);
        SyncStore.SessionInfo match = removedSnapshots.remove(sessionId);
        if (match != null) {
            ArrayList<SyncStore.SessionInfo> updated =
                    new ArrayList<>(Arrays.asList(recent));
            boolean stillPresent = false;
            for (SyncStore.SessionInfo current : updated) {
                if (sessionId.equals(current.id)) stillPresent = true;
            }
            if (!stillPresent) updated.add(match);
            updateSessions(updated.toArray(new SyncStore.SessionInfo[0]));
            // Runs after updateSessions, so the page search sees the re-sorted list; it does
            // nothing if the update was deferred and the id is not yet in recent.
            restoreViewedMatch(sessionId);
        }
    }

    /**
     * Only one undo notice exists at a time. expiresAtMs is compared with
     * SystemClock.elapsedRealtime, so callers must pass a time on that clock; an expiry already
     * reached shows nothing.
     */
    public void showRemovalUndo(
            String sessionId, String label, long expiresAtMs, Runnable undo) {
        hideRemovalUndo();
        if (expiresAtMs <= SystemClock.elapsedRealtime()) return;
        removalUndo = new MatchArchiveView.RemovalUndo(
                getContext(), sessionId, label, expiresAtMs, undo);
        // The footer is the last child, so index getChildCount() - 1 puts the notice just before
        // it; with header, content and footer present, that is index 2.
        LinearLayout.LayoutParams placement =
                MatchArchiveView.removalNoticeBounds(getContext());
        // Insert the notice just above the footer.
        addView(removalUndo, Math.max(0, getChildCount() - 1), placement);
    }

    /**
     * Does nothing when no notice is showing.
     */
    public void hideRemovalUndo() {
        if (removalUndo == null) return;
        removeView(removalUndo);
        removalUndo = null;
    }

    /**
     * Ends a touch on the card. The touch flag clears at once, but refreshPosted keeps
     * updateSessions deferring until the posted callback runs, after the current event, including
     * its swipe or tap, has finished.
     */
    private void finishRecentTouch(int generation) {
        // A newer touch sequence has started; leave it alone.
        if (generation != touchGeneration) return;
        recentTouchActive = false;
        refreshPosted = true;
        // Re-checks the generation, because a new touch or a detach may have happened before the
        // callback runs. A parked null list is applied as an empty one.
        refreshCallback = () -> {
            if (generation != touchGeneration) return;
            refreshPosted = false;
            refreshCallback = null;
            // Apply any deferred refresh once the touch sequence has settled.
            if (!recentTouchActive && refreshDeferred) {
                SyncStore.SessionInfo[] pending = deferredSnapshots;
                deferredSnapshots = null;
                refreshDeferred = false;
                updateSessions(pending);
            }
        };
        post(refreshCallback);
    }

    /**
     * The observer is stored because getViewTreeObserver may return a different instance later;
     * removal must target the one the listener was added to.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (accountAlignmentListener != null) {
            accountAlignmentObserver = getViewTreeObserver();
            accountAlignmentObserver.addOnPreDrawListener(accountAlignmentListener);
        }
    }

    /**
     * Removes the listener from the stored observer and, if different, from the current one.
     * Bumping the generation and clearing all deferral state means a posted follow-up does nothing
     * and parked lists are dropped; reattaching registers the listener again.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (accountAlignmentListener != null) {
            if (accountAlignmentObserver != null && accountAlignmentObserver.isAlive()) {
                accountAlignmentObserver.removeOnPreDrawListener(accountAlignmentListener);
            }
            ViewTreeObserver current = getViewTreeObserver();
            if (current != accountAlignmentObserver && current.isAlive()) {
                current.removeOnPreDrawListener(accountAlignmentListener);
            }
            accountAlignmentObserver = null;
        }
        touchGeneration++;
        if (refreshCallback != null) removeCallbacks(refreshCallback);
        refreshPosted = false;
        refreshCallback = null;
        recentTouchActive = false;
        refreshDeferred = false;
        deferredSnapshots = null;
        super.onDetachedFromWindow();
    }

    /** Unfinished current match first, then newest first, then by id. */
    private static SyncStore.SessionInfo[] ordered(SyncStore.SessionInfo[] sessions) {
        // Null input and null entries are skipped, so the result may be empty but is never null.
        ArrayList<SyncStore.SessionInfo> source = new ArrayList<>();
        if (sessions != null) for (SyncStore.SessionInfo match : sessions) {
            if (match != null) source.add(match);
        }
        // Example: a current unfinished match A, then "x" and "b" both at time 50, and "z" at 20
        // sort as A, b, x, z. Newer lastEventMs comes first through the reversed comparator, and
        // ids break ties in natural string order.
        source.sort(Comparator
                .<SyncStore.SessionInfo>comparingInt(match ->
                        match.current && !match.matchComplete ? 0 : 1)
                .thenComparing(Comparator.comparingLong(
                        (SyncStore.SessionInfo match) -> match.lastEventMs).reversed())
                // Tie-break by id so equal timestamps keep a stable order.
                .thenComparing(match -> match.id));
        return source.toArray(new SyncStore.SessionInfo[0]);
    }

    /**
     * Returns the first unfinished current match id, or null; the array must contain no nulls,
     * which ordered() guarantees for recent.
     */
    private static String currentUnfinished(SyncStore.SessionInfo[] sessions) {
        for (SyncStore.SessionInfo match : sessions) {
            if (match.current && !match.matchComplete) return match.id;
        }
        return null;
    }

    /**
     * A string signature of everything the shown card draws. deepToString compares arrays such as
     * scores and framesWon by content, so updateSessions can skip rebuilds when nothing visible
     * changed. An empty list gives "", which differs from any non-empty signature.
     */
    private String visibleKey() {
        if (recent.length == 0) return "";
        SyncStore.SessionInfo card = recent[page];
        MatchEngine.State state = card.state;
        return Arrays.deepToString(new Object[] {
                card.id,
                card.lastEventMs, card.matchMillis, card.averageFrameMillis,
                card.frameMillis,
                state.players, state.teams, state.doubles,
                state.playerFlagsEnabled, state.playerCountries,
                state.mode, state.format, state.bestOf, state.scores,
                state.framesWon, state.frameNumber, state.frameComplete,
                state.matchComplete, state.matchWinner, state.matchDraw,
                MatchPresentation.status(state) });
    }

    /** Shows the given match if it is in the recent list. */
    public void restoreViewedMatch(String sessionId) {
        if (sessionId == null) return;
        for (int index = 0; index < recent.length; index++) {
            if (sessionId.equals(recent[index].id)) {
                // The card is re-rendered only when the page actually moves; an unknown or null id
                // leaves the current card.
                if (page != index) { page = index; renderRecent(); }
                return;
            }
        }
    }

    /**
     * Replaces the card in cardHost. Card-specific references are cleared first, and the shown
     * seconds reset so the next updateClock writes immediately.
     */
    private void renderRecent() {
        Context context = getContext();
        cardHost.removeAllViews();
        pageCount = null;
        liveMatchClock = null;
        liveFrameClock = null;
        liveFramePrefix = "";
        shownFrameSecond = -1L;
        shownMatchSecond = -1L;

        // With no sessions, a RecentCard with a plus icon and a title, auto-sized between 11 and
        // 17 scaled sp, stands in for the match card.
        if (recent.length == 0) {
            LinearLayout empty = new RecentCard(context);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setBackground(MatchArchiveView.surface(context, -15460072));

            LinearLayout label = MatchArchiveView.column(context);
            label.setGravity(Gravity.CENTER);
            label.setPadding(MatchArchiveView.dp(context, 16), 0, MatchArchiveView.dp(context, 16), 0);

            ImageView plus = new ImageView(context);
            plus.setImageDrawable(new ControlIcon("plus", -3754612));
            plus.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.addView(plus, new LayoutParams(
                    MatchArchiveView.dp(context, sizes.unit(36)),
                    MatchArchiveView.dp(context, sizes.unit(36))));

            ClubStyle.OpticalTitle primary =
                    new ClubStyle.OpticalTitle(context);
            primary.setText("CREATE YOUR FIRST MATCH");
            primary.setTypeface(ClubStyle.bold(context));
            primary.setTextColor(-1054767);
            primary.setIncludeFontPadding(false);
            primary.setGravity(Gravity.CENTER);
            primary.setSingleLine(true);
            primary.setHorizontallyScrolling(false);
            primary.setAutoSizeTextTypeUniformWithConfiguration(
                    sizes.unit(11), sizes.unit(17), 1, TypedValue.COMPLEX_UNIT_SP);
            LayoutParams labelParams = new LayoutParams(
                    -1, MatchArchiveView.dp(context, sizes.unit(32)));
            labelParams.topMargin = MatchArchiveView.dp(context, sizes.unit(14));
            label.addView(primary, labelParams);
            empty.addView(label, new LayoutParams(-1, -2));
            // click() is used for focus and the ripple foreground; the listener set right after
            // replaces its action. Click sound is off, feedback plays only when creation is
            // allowed, and newMatch is called in both cases.
            click(empty, callback::newMatch);
            empty.setSoundEffectsEnabled(false);
            empty.setOnClickListener(view -> {
                if (callback.canCreateMatch()) MatchArchiveView.feedback(view);
                callback.newMatch();
            });
            cardHost.addView(empty, new LayoutParams(-1, -1));
            return;
        }

        // The lambdas below capture this session, so a later page change cannot redirect a pending
        // open or hold.
        SyncStore.SessionInfo current = recent[page];
        MatchEngine.State fallback = current.state;
        View snapshot = snapshotCard(fallback, current.lastEventMs, current.matchMillis,
                current.averageFrameMillis, current.frameMillis, () -> callback.openMatch(current.id),
                current.externalArchive);
        // The hold chooses feedback: started, non-canceled matches, meaning neither READY nor
        // PAUSED, get haptic-only feedback; the others get the choice feedback. holdMatch receives
        // the session in both cases.
        snapshot.setOnLongClickListener(view -> {
            String display = MatchPresentation.status(current.state);
            boolean undo = !MatchPresentation.canceled(current.state)
                    && !"READY".equals(display) && !"PAUSED".equals(display);
            MatchArchiveView.feedback(view, undo ? "HAPTIC_ONLY" : "CHOICE");
            callback.holdMatch(current);
            return true;
        });
        // When the session has a quota issue, the card and its tagged scoreboard and metadata
        // children get the quota action, and those children are forced to full opacity.
        String quotaAction = MatchArchiveView.quotaIssue(current.id);
        if (quotaAction != null) {
            MatchArchiveView.quotaAction(snapshot, quotaAction);
            for (String tag : new String[] { "home-match-scoreboard", "home-match-metadata" }) {
                View action = snapshot.findViewWithTag(tag);
                if (action != null) {
                    MatchArchiveView.quotaAction(action, quotaAction);
                    action.setAlpha(1f);
                }
            }
        }
        cardHost.addView(snapshot, new LayoutParams(-1, -1));
    }

    /** Draws the visible match card into a bitmap, without the page count and import note. */
    public Bitmap matchCardImage(String sessionId) {
        // Refuses unless the id still matches the viewed card and cardHost holds exactly one view,
        // so a page change after a hold cannot export the wrong match. The card must already have
        // a size.
        if (sessionId == null || !sessionId.equals(viewedMatchId())
                || cardHost.getChildCount() != 1) {
            throw new IllegalStateException("The displayed match changed. Hold its card again.");
        }
        View card = cardHost.getChildAt(0);
        if (card.getWidth() <= 0 || card.getHeight() <= 0) {
            throw new IllegalStateException("The match card is not ready.");
        }
        // At most 2x, and no side longer than 2048 pixels.
        float scale = Math.min(2f,
                2048f / Math.max(card.getWidth(), card.getHeight()));
        // Scale is at most 2, and the longest side is at most 2048 px. A 1200 × 600 card gives
        // 2048 / 1200 ≈ 1.71 and a 2048 × 1024 bitmap; a 500 × 300 card is capped at 2 and gives
        // 1000 × 600. The caller owns the returned bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(card.getWidth() * scale)),
                Math.max(1, Math.round(card.getHeight() * scale)),
                Bitmap.Config.ARGB_8888);
        // Alpha, foreground and pressed state are saved so the finally block restores them whether
        // or not drawing fails.
        View imported = card.findViewWithTag("home-imported-source");
        float importedAlpha = imported == null ? 1f : imported.getAlpha();
        float pageAlpha = pageCount == null ? 1f : pageCount.getAlpha();
        Drawable foreground = card.getForeground();
        boolean pressed = card.isPressed();
        // The page count and import note are hidden with alpha rather than visibility, and the
        // foreground and pressed state are cleared, so no ripple or press state appears in the
        // image.
        try {
            // Hide the page count and import note while drawing; layout stays unchanged.
            if (pageCount != null) pageCount.setAlpha(0f);
            if (imported != null) imported.setAlpha(0f);
            card.setForeground(null);
            card.setPressed(false);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(-16051952);
            canvas.scale(scale, scale);
            card.draw(canvas);
        } catch (RuntimeException failure) {
            bitmap.recycle();
            throw failure;
        } finally {
            if (pageCount != null) pageCount.setAlpha(pageAlpha);
            if (imported != null) imported.setAlpha(importedAlpha);
            card.setForeground(foreground);
            card.setPressed(pressed);
        }
        return bitmap;
    }

    /**
     * Writes "index/total" and reserves a width from the widest digit, counting the digits of the
     * total on both sides so the width stays put while paging. With 12 matches, a 6 px widest
     * digit and a 4 px slash: 2 × 2 × 6 + 4 = 28 px, plus 2 dp, and at least unit(30) dp.
     */
    private void updatePageCount() {
        if (pageCount != null) {
            int total = Math.max(1, recent.length);
            int index = page + 1;
            pageCount.setText(index + "/" + total);
            float digit = 0f;
            for (int candidate = 0; candidate <= 9; candidate++) {
                digit = Math.max(digit, pageCount.getPaint().measureText(
                        String.valueOf(candidate)));
            }
            float width = String.valueOf(total).length() * 2 * digit
                    + pageCount.getPaint().measureText("/");
            int requested = Math.max(MatchArchiveView.dp(getContext(), sizes.unit(30)),
                    (int) Math.ceil(width) + MatchArchiveView.dp(getContext(), 2));
            // Layout params are reassigned only when the width changes, which avoids needless
            // relayouts on page changes.
            ViewGroup.LayoutParams params = pageCount.getLayoutParams();
            if (params.width != requested) {
                params.width = requested;
                pageCount.setLayoutParams(params);
            }
            pageCount.setContentDescription(recent.length > 1
                    ? "Swipe for recent match " + index + " of " + recent.length
                    : "Recent match");
        }
        // The card's description carries its position, so it is refreshed along with the counter.
        if (recent.length > 0 && cardHost.getChildCount() > 0) {
            cardHost.getChildAt(0).setContentDescription(cardDescription(recent[page].state));
        }
    }

    /**
     * Snapshot without imported provenance.
     */
    private View snapshotCard(MatchEngine.State state, long updatedAt, long matchMillis,
            long averageGameMillis, long gameMillis, Runnable open) {
        return snapshotCard(state, updatedAt, matchMillis, averageGameMillis,
                gameMillis, open, null);
    }

    /** Render the same hierarchy for a recorded match and imported provenance. */
    private View snapshotCard(MatchEngine.State state, long updatedAt, long matchMillis,
            long averageGameMillis, long gameMillis, Runnable open,
            ExternalMatchArchive imported) {
        // Builds one match card: the calendar header with page count, the score strip, then either
        // a finished summary or a live score block, an optional clock row and an optional import
        // note. The header and score strip become the RecentCard's separate touch targets.
        // pageCount is reassigned here, which is why renderRecent clears it first.
        final Context context = getContext();
        boolean paused = "PAUSED".equals(MatchPresentation.status(state));
        RecentCard card = new RecentCard(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(MatchArchiveView.surface(context, -15460072,
                MatchPresentation.statusColor(state)));
        card.setPadding(MatchArchiveView.dp(context, sizes.unit(12)),
                MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 8 : 6)),
                MatchArchiveView.dp(context, sizes.unit(12)),
                MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 8 : 6)));
        click(card, open);
        card.setAlpha(MatchPresentation.canceled(state) ? 0.42f : 1f);

        // The session is found by reference to its state object, so a fallback state not in recent
        // yields null: no dates, no match-id copy and no header target.
        SyncStore.SessionInfo calendarMatch = null;
        for (SyncStore.SessionInfo candidate : recent) {
            if (candidate.state == state) { calendarMatch = candidate; break; }
        }
        int headerHeight = MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 28 : 24));
        FrameLayout header = new FrameLayout(context);
        header.addView(new HomeCalendarStrip(context, state, calendarMatch),
                new FrameLayout.LayoutParams(-1, headerHeight));
        pageCount = MatchArchiveView.text(context, "", sizes.unit(9), -5325902, false);
        pageCount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        pageCount.setSingleLine(true);
        header.addView(pageCount, new FrameLayout.LayoutParams(
                MatchArchiveView.dp(context, sizes.unit(30)), headerHeight,
                Gravity.END | Gravity.CENTER_VERTICAL));
        card.addView(header, new LayoutParams(-1, headerHeight));
        // Fills the new counter at once; cardHost is empty at this point, so the card description
        // is set at the end instead.
        updatePageCount();

        int scoreHeight = 40;
        int pointSize = sizes.tablet ? 22 : 20;
        // The score strip always gets 40 scaled dp of height; only the point size differs between
        // tablet and phone.
        MatchPresentation.ScoreStrip comparison =
                new MatchPresentation.ScoreStrip(context, state, false, 40, pointSize);
        comparison.setContentScale(sizes.scale);
        comparison.setHomeStyle();
        card.addView(comparison, new LayoutParams(-1,
                MatchArchiveView.dp(context, sizes.unit(scoreHeight))));
        comparison.setTag("home-match-scoreboard");
        comparison.setContentDescription("Scoreboard. Hold to share. Tap to open the match.");
        // Also passes the open action to MatchImageShare, alongside the hold-to-share behaviour
        // named in the description.
        MatchImageShare.attach(comparison, open);
        header.setTag("home-match-metadata");
        if (calendarMatch != null) {
            final String sessionId = calendarMatch.id;
            click(header, open);
            header.setContentDescription("Match ID " + sessionId
                    + ". Hold to copy. Tap to open the match.");
            // Holding the header copies the match id; if no clipboard service is returned, nothing
            // happens, but the hold still counts as handled.
            header.setOnLongClickListener(view -> {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Match ID", sessionId));
                    MatchArchiveView.feedback(view);
                    view.announceForAccessibility("Match ID copied");
                    AppNotice.show(context, "MATCH ID: " + sessionId + " · COPIED");
                }
                return true;
            });
        }

        // Touches on the header and the score strip go to their own targets.
        card.splitTargets(calendarMatch == null ? null : header, comparison);

        MatchStatistics.Samples samples = MatchStatistics.samples(state);
        // Finished matches show the winner row, then points for shoot-outs, highest breaks, and
        // AST except for shoot-outs. Imported archives read breaks and AST from their own
        // statistics; otherwise breaks show a dash when scoring is not known.
        if (state.matchComplete) {
            LinearLayout finished = MatchArchiveView.column(context);
            finished.setPadding(0, MatchArchiveView.dp(context, sizes.unit(9)), 0, 0);
            View winner = winnerRow(state);
            finished.addView(winner, new LayoutParams(-1,
                    MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 26 : 22))));
            if (state.mode == MatchEngine.Mode.SHOOT_OUT) {
                finished.addView(summaryMetric("POINTS", String.valueOf(state.scores[0]),
                                String.valueOf(state.scores[1]), sizes.tablet ? 68 : 42, 10),
                        new LayoutParams(-1, 0, 1f));
            }
            View breaks = summaryMetric("HIGHEST BREAK",
                    imported == null
                            ? (MatchStatistics.scoringKnown(state)
                                    ? String.valueOf(state.highestBreak[0]) : "—")
                            : externalBest(imported, 0),
                    imported == null
                            ? (MatchStatistics.scoringKnown(state)
                                    ? String.valueOf(state.highestBreak[1]) : "—")
                            : externalBest(imported, 1),
                    sizes.tablet ? 40 : 30, 10);
            // Dimmed for shoot-outs, where the points row above carries the result.
            if (state.mode == MatchEngine.Mode.SHOOT_OUT) breaks.setAlpha(0.68f);
            finished.addView(breaks, new LayoutParams(-1, 0, 1f));
            // Shoot-outs show no shot timing.
            if (state.mode != MatchEngine.Mode.SHOOT_OUT) {
                // The approximate-value prefix is stripped from the AST text, as in the live block
                // below.
                View timing = summaryMetric("AST",
                        imported == null
                                ? MatchStatistics.ast(samples, 0).replace("≈ ", "")
                                : externalAst(imported, 0),
                        imported == null
                                ? MatchStatistics.ast(samples, 1).replace("≈ ", "")
                                : externalAst(imported, 1));
                finished.addView(timing, new LayoutParams(-1,
                        MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 27 : 20))));
            }
            card.addView(finished, new LayoutParams(-1, 0, 1f));
        } else {
            // Live branch: an optional frame clock, then the two scores around a centre cell,
            // capped in height by a BoundedArea, then optional AST.
            LinearLayout live = MatchArchiveView.column(context);
            live.setGravity(Gravity.CENTER_VERTICAL);

            // The frame clock appears only while a frame is running; its view becomes
            // liveFrameClock, so updateClock can rewrite its text after the prefix.
            boolean gameSpace = state.frameStarted && !state.frameComplete;
            if (gameSpace) {
                // Frame number with the live frame time.
                liveFramePrefix = "FRAME " + state.frameNumber + " · ";
                liveFrameClock = optical(context, liveFramePrefix + frameTime(gameMillis),
                        sizes.unit(sizes.tablet ? 14 : 11), -5325902, false);
                liveFrameClock.setGravity(Gravity.CENTER);
                liveFrameClock.setSingleLine(true);
                liveFrameClock.setFontFeatureSettings("tnum");
                live.addView(liveFrameClock, new LayoutParams(-1,
                        MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 24 : 18))));
            }

            LinearLayout points = new ComparisonRow(context);
            // Scores show as dashes between frames, and for SNOOKER_900 matches still in the READY
            // state.
            boolean hideScore = state.frameComplete || (state.mode == MatchEngine.Mode.SNOOKER_900
                    && "READY".equals(MatchPresentation.status(state)));
            String home = hideScore ? "—" : String.valueOf(state.scores[0]);
            String away = hideScore ? "—" : String.valueOf(state.scores[1]);
            // Each score measures against the other's value, and the pair links make both draw at
            // the size that fits the smaller cell, so the two sides stay the same size.
            HomeInk leftPoints = (HomeInk) point(home, away);
            HomeInk rightPoints = (HomeInk) point(away, home);
            leftPoints.pair = rightPoints;
            rightPoints.pair = leftPoints;
            // Paused matches and completed frames dim both scores to 0.35.
            if (paused || state.frameComplete) {
                leftPoints.setAlpha(0.35f);
                rightPoints.setAlpha(0.35f);
            }
            points.addView(leftPoints,
                    new LinearLayout.LayoutParams(0, -1, 1f));
            // The centre cell shows, in priority order: FRAME INTERVAL between frames, a pause
            // icon when paused, otherwise a colon.
            FrameLayout age = new FrameLayout(context);
            if (state.frameComplete) {
                TextView interval = optical(context, "FRAME INTERVAL",
                        sizes.unit(9), -5325902, false);
                interval.setGravity(Gravity.CENTER);
                interval.setSingleLine(true);
                interval.setHorizontallyScrolling(false);
                interval.setAutoSizeTextTypeUniformWithConfiguration(
                        7, sizes.unit(9), 1, TypedValue.COMPLEX_UNIT_SP);
                age.addView(interval, new FrameLayout.LayoutParams(-1, -1));
            } else if (paused) {
                ImageView paper = new ImageView(context);
                paper.setImageDrawable(new ControlIcon("pause", -1054767));
                paper.setContentDescription("Paused");
                age.addView(paper, new FrameLayout.LayoutParams(
                        MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 42 : 24)),
                        MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 48 : 28)),
                        Gravity.CENTER));
            } else {
                TextView colon = optical(context, ":",
                        sizes.unit(27), -5325902, false);
                colon.setGravity(Gravity.CENTER);
                age.addView(colon, new FrameLayout.LayoutParams(-1, -1));
            }
            // Nominal width only; ComparisonRow recomputes the centre column on every measure
            // because the row has three children.
            int scoreCentre = MatchArchiveView.dp(context, sizes.unit(88));
            points.addView(age, new LinearLayout.LayoutParams(scoreCentre, -1));
            points.addView(rightPoints,
                    new LayoutParams(0, -1, 1f));
            live.addView(points, new LayoutParams(-1, 0, 1f));
            // In dp: pointHeight, plus unit(34) when the frame clock row is present. With a
            // phone's 58 and scale 1, that is 58 or 92 dp.
            int pointRegion = sizes.pointHeight + (gameSpace ? sizes.unit(34) : 0);
            card.addView(new BoundedArea(context, live, pointRegion, true), new LayoutParams(-1, 0, 1f));

            // AST is shown only when at least one side has timing samples; it is dimmed while
            // paused.
            if (samples != null && (samples.count[0] > 0 || samples.count[1] > 0)) {
                View timing = summaryMetric("AST",
                        MatchStatistics.ast(samples, 0).replace("≈ ", ""),
                        MatchStatistics.ast(samples, 1).replace("≈ ", ""));
                if (paused) timing.setAlpha(0.4f);
                card.addView(timing, new LayoutParams(-1,
                        MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 27 : 20))));
            }
        }

        // Clock row: hidden for canceled, ready and finished shoot-out matches.
        if (!MatchPresentation.canceled(state)
                && !"READY".equals(MatchPresentation.status(state))
                && !(state.matchComplete
                        && state.mode == MatchEngine.Mode.SHOOT_OUT)) {
            // Unfinished SNOOKER_900 matches show only the match clock across the whole row; the
            // others use the two-column layout with a spacer between the columns.
            boolean singleClock = state.mode == MatchEngine.Mode.SNOOKER_900
                    && !state.matchComplete;
            LinearLayout clocks = singleClock
                    ? MatchArchiveView.row(context) : new ComparisonRow(context);
            clocks.setBackgroundColor(-16316151);
            clocks.setGravity(Gravity.CENTER);
            // The average-frame column is left as a blank view when hasAverageFrame says there is
            // nothing to show, which keeps the match clock in its own column.
            View frame = hasAverageFrame(state, averageGameMillis)
                    ? clockCell("AVG FRAME:", averageGameMillis, 0) : new View(context);
            // Target 2 makes this clock liveMatchClock, so updateClock can advance it; the average
            // clock uses target 0 and is never updated live.
            HomeClock matchClock = (HomeClock) clockCell("MATCH:", matchMillis, 2);
            if (singleClock) {
                clocks.addView(matchClock, new LayoutParams(-1, -1));
            } else {
                clocks.addView(frame, new LayoutParams(0, -1, 1f));
                clocks.addView(new View(context), new LayoutParams(
                        MatchArchiveView.dp(context, sizes.unit(88)), -1));
                clocks.addView(matchClock, new LayoutParams(0, -1, 1f));
                // Peers draw at the smaller of their two fitted sizes, so both clock columns
                // match.
                if (frame instanceof HomeClock) {
                    HomeClock avgClock = (HomeClock) frame;
                    avgClock.peer = matchClock;
                    matchClock.peer = avgClock;
                }
            }
            int clockHeight = MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 30 : 28));
            LayoutParams clockParams = new LayoutParams(-1, clockHeight);
            clockParams.topMargin = MatchArchiveView.dp(context, sizes.unit(5));
            card.addView(clocks, clockParams);
        }

        // The imported note is tagged so matchCardImage can hide it while drawing.
        if (imported != null) {
            TextView origin = MatchArchiveView.text(context,
                    "IMPORTED DATA · " + imported.date, sizes.unit(9), -5325902, false);
            origin.setTag("home-imported-source");
            origin.setGravity(Gravity.CENTER);
            origin.setSingleLine(true);
            origin.setAutoSizeTextTypeUniformWithConfiguration(
                    7, sizes.unit(9), 1, TypedValue.COMPLEX_UNIT_SP);
            card.addView(origin, new LayoutParams(-1, MatchArchiveView.dp(context, sizes.unit(20))));
        }
        card.setContentDescription(cardDescription(state)
                + (imported == null ? ""
                        : ". IMPORTED DATA " + imported.date
                                + ". Results and recorded breaks."));
        return card;
    }

    /**
     * Negative values mean no recorded break and show as a dash.
     */
    private static String externalBest(ExternalMatchArchive imported, int seat) {
        long value = imported.statistics.number("highestBreak", seat);
        return value < 0 ? "—" : String.valueOf(value);
    }

    /**
     * Average shot time in seconds is total milliseconds / 1000 / shot count: 300000 ms over 20
     * shots gives "15.0 s". A missing ratio or zero count shows a dash, and Locale.ENGLISH keeps
     * the decimal point.
     */
    private static String externalAst(ExternalMatchArchive imported, int seat) {
        ExternalMatchArchive.Ratio timing =
                imported.statistics.ratio("shotTiming", seat);
        return timing == null || timing.first == 0 ? "—"
                : String.format(Locale.ENGLISH, "%.1f s",
                        timing.second / 1000.0 / timing.first);
    }

    /**
     * Repaint only the visible clock text when the active match advances.
     */
    public void updateClock(String sessionId, long frameMillis, long matchMillis) {
        // Acts only for the viewed match while it is current, writable and IN PLAY; updates for
        // other sessions, read-only copies or paused states are ignored.
        if (sessionId == null || !sessionId.equals(viewedMatchId())) return;
        if (recent.length == 0 || !recent[page].current || recent[page].readOnly) return;
        if (!"IN PLAY".equals(MatchPresentation.status(recent[page].state))) return;
        // Text is rewritten only when the whole second changes: 61500 ms is second 61, shown as
        // 00:01:01, and later calls up to 61999 ms write nothing. Negative times are skipped.
        if (liveFrameClock != null && frameMillis >= 0 && frameMillis / 1000L != shownFrameSecond) {
            shownFrameSecond = frameMillis / 1000L;
            liveFrameClock.setText(liveFramePrefix + frameTime(frameMillis));
        }
        if (liveMatchClock != null && matchMillis >= 0 && matchMillis / 1000L != shownMatchSecond) {
            shownMatchSecond = matchMillis / 1000L;
            liveMatchClock.setText(MatchStatistics.duration(matchMillis));
        }
    }

    /** Formats a duration as HH:MM:SS. */
    private static String frameTime(long millis) {
        // Negative input shows a dash.
        if (millis < 0) return "—";
        // 3725000 ms is 3725 s, giving 01:02:05. Hours do not wrap, so 100 hours prints as
        // 100:00:00.
        long seconds = millis / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600L, (seconds / 60L) % 60, seconds % 60);
    }

    /**
     * A negative authoritative average hides the column and a positive one shows it. Zero shows it
     * only if a completed frame has a non-negative duration, or if at least one frame has been
     * won; for example 0 with framesWon {1, 0} returns true.
     */
    private static boolean hasAverageFrame(MatchEngine.State state, long authoritative) {
        if (authoritative < 0) return false;
        if (authoritative > 0) return true;
        if (state.completedFrames != null) {
            for (MatchEngine.CompletedFrame completed : state.completedFrames) {
                if (completed.durationMillis >= 0) return true;
            }
        }
        return state.framesWon != null && state.framesWon.length == 2
                && state.framesWon[0] + state.framesWon[1] > 0;
    }

    /**
     * Default sizes: 16 for the values and 10 for the caption, before scaling.
     */
    private View summaryMetric(String caption, String left, String right) {
        return summaryMetric(caption, left, right, 16, 10);
    }

    private View summaryMetric(String caption, String left, String right,
            int numberSize, int captionSize) {
        Context context = getContext();
        LinearLayout grid = new ComparisonRow(context);
        // AST values are times such as "15.0 s", so they use the regular face rather than the
        // numeric one; the other metrics use the numeric face.
        boolean numeric = !"AST".equals(caption);
        HomeInk homeInk = new HomeInk(context, left, right,
                sizes.unit(numberSize), -1054767, false, numeric);
        HomeInk label = new HomeInk(context, caption, null,
                sizes.unit(captionSize), -5325902, false);
        HomeInk awayInk = new HomeInk(context, right, left,
                sizes.unit(numberSize), -1054767, false, numeric);
        homeInk.pair = awayInk;
        awayInk.pair = homeInk;
        grid.addView(homeInk, new LinearLayout.LayoutParams(0, -1, 1f));
        grid.addView(label, new LayoutParams(
                MatchArchiveView.dp(context, sizes.unit(88)), -1));
        grid.addView(awayInk, new LinearLayout.LayoutParams(0, -1, 1f));
        return grid;
    }

    private View winnerRow(MatchEngine.State state) {
        Context context = getContext();
        // A draw, or a missing winner, gives a single centred caption. A negative winner without a
        // draw is reported as canceled.
        if (state.matchDraw || state.matchWinner < 0) {
            TextView caption = optical(context,
                    state.matchDraw ? "MATCH DRAWN" : "MATCH CANCELED",
                    sizes.unit(11), state.matchDraw ? -5325902 : -3717558, true);
            caption.setGravity(Gravity.CENTER);
            return caption;
        }
        // Otherwise MATCH WON sits under the winning side, with an empty caption on the other side
        // and a centre spacer, mirroring the score columns.
        LinearLayout grid = new ComparisonRow(context);
        for (int team = 0; team < 2; team++) {
            TextView caption = optical(context,
                    state.matchWinner == team ? "MATCH WON" : "", sizes.unit(11), -8930415, true);
            caption.setGravity(Gravity.CENTER);
            grid.addView(caption, new LinearLayout.LayoutParams(0, -1, 1f));
            if (team == 0) grid.addView(new View(context), new LinearLayout.LayoutParams(
                    MatchArchiveView.dp(context, sizes.unit(88)), -1));
        }
        return grid;
    }

    /**
     * The position "recent match n of m" is added only when there is more than one match.
     */
    private String cardDescription(MatchEngine.State state) {
        return "Open match: " + MatchPresentation.team(state, 0) + " against " +
                MatchPresentation.team(state, 1) + ", " + MatchPresentation.status(state) +
                (recent.length > 1 ? ", recent match " + (page + 1) + " of " + recent.length : "");
    }

    /**
     * Target 1 or 2 registers the clock for live updates; any other value leaves it static.
     * Negative millis are described as not available.
     */
    private View clockCell(String caption, long millis, int target) {
        HomeClock clock = new HomeClock(getContext(), caption, millis);
        // 1 is the live frame clock, 2 the live match clock.
        if (target == 1) liveFrameClock = clock;
        else if (target == 2) liveMatchClock = clock;
        clock.setContentDescription(caption + ": " +
                (millis < 0 ? "not available" : MatchStatistics.duration(millis)) +
                ", recorded match snapshot");
        return clock;
    }

    /**
     * Optical title text in sp, with tabular figures, and bold or regular by flag.
     */
    private static TextView optical(Context context, String text, int sizeSp,
            int color, boolean strong) {
        TextView label = new ClubStyle.OpticalTitle(context);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        label.setTypeface(strong ? ClubStyle.bold(context) : ClubStyle.regular(context));
        label.setIncludeFontPadding(false);
        label.setFontFeatureSettings("tnum");
        return label;
    }

    /**
     * A dash uses a fixed 38 scaled size instead of the full score size.
     */
    private TextView point(String text, String opposingValue) {
        HomeInk value = new HomeInk(getContext(), text, opposingValue,
                "—".equals(text) ? sizes.unit(38) : sizes.point, -1054767, true);
        return value;
    }

    /**
     * Appends one cell to the column and to the three parallel lists. Call order fixes the
     * indexes: 0 NEW MATCH, 1 MATCHES, 2 PLAYERS, 3 PRACTICE, which updateNavigation and
     * updatePracticeAvailability rely on.
     */
    private void addNavigation(LinearLayout parent, String label, String icon,
            Runnable action, int background, int foreground) {
        Context context = getContext();
        LinearLayout cell = MatchArchiveView.row(context);
        cell.setPadding(MatchArchiveView.dp(context, sizes.unit(20)), 0,
                MatchArchiveView.dp(context, sizes.unit(16)), 0);
        cell.setBackground(MatchArchiveView.surface(context, background));
        cell.setPadding(MatchArchiveView.dp(context, sizes.unit(12)), 0,
                MatchArchiveView.dp(context, sizes.unit(12)), 0);
        cell.setBaselineAligned(false);

        ImageView image = new ImageView(context);
        image.setImageDrawable(new ControlIcon(icon, foreground));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int pad = MatchArchiveView.dp(context, sizes.unit(sizes.tablet ? 2 : 7));
        image.setPadding(pad, pad, pad, pad);
        cell.addView(image, new LayoutParams(MatchArchiveView.dp(context, sizes.unit(48)),
                MatchArchiveView.dp(context, sizes.unit(48))));

        ClubStyle.OpticalTitle text = new ClubStyle.OpticalTitle(context);
        text.setText(label);
        text.setTypeface(ClubStyle.bold(context));
        text.setTextColor(foreground);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(false);
        text.setAutoSizeTextTypeUniformWithConfiguration(
                sizes.unit(sizes.tablet ? 16 : 12),
                sizes.unit(sizes.tablet ? 28 : 22),
                1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, -1, 1f);
        textParams.leftMargin = MatchArchiveView.dp(context, sizes.unit(8));
        cell.addView(text, textParams);
        // Trailing spacer as wide as the icon slot.
        cell.addView(new View(context), new LayoutParams(MatchArchiveView.dp(context, 48), 1));
        navigationCells.add(cell);
        navigationLabels.add(text);
        navigationIcons.add(image);
        click(cell, action);
        // NEW MATCH keeps click() for focus and ripple but replaces its listener: no click sound,
        // and feedback only when creation is allowed; the action runs either way.
        if ("NEW MATCH".equals(label)) {
            cell.setSoundEffectsEnabled(false);
            cell.setOnClickListener(view -> {
                if (callback.canCreateMatch()) MatchArchiveView.feedback(view);
                action.run();
            });
        }
        cell.setContentDescription(label);

        // Cells share the column height equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1f);
        // Each cell after the first gets an 8 dp gap above it.
        if (parent.getChildCount() > 0) params.topMargin = MatchArchiveView.dp(context, 8);
        parent.addView(cell, params);
    }

    /**
     * Recolours the first three cells from the current state. Labels and icons are dimmed for NEW
     * MATCH when creation is not allowed, and for MATCHES and PLAYERS when there are no sessions.
     * Only the NEW MATCH background is highlighted, and only when creation is allowed. It requires
     * all four cells to exist.
     */
    private void updateNavigation() {
        String[] icons = { "plus", "history", "players" };
        boolean empty = recent.length == 0;
        for (int index = 0; index < 3; index++) {
            int labelColor = index == 0 && !callback.canCreateMatch()
                    || empty && index > 0 ? -9999504 : -1054767;
            int cellColor = index == 0 && callback.canCreateMatch()
                    ? -14390452 : -15460072;
            navigationCells.get(index).setBackground(
                    MatchArchiveView.surface(getContext(), cellColor));
            navigationLabels.get(index).setTextColor(labelColor);
            navigationIcons.get(index).setImageDrawable(
                    new ControlIcon(icons[index], labelColor));
        }
        updatePracticeAvailability();
    }

    /** Recolours the Practice cell when its availability changes. */
    private void updatePracticeAvailability() {
        // Does nothing until all four cells exist; after that it recolours only when availability
        // differs from the cached value.
        if (navigationCells.size() < 4) return;
        boolean enabled = PracticeEntitlements.available();
        if (practiceAvailable != null && practiceAvailable == enabled) return;
        practiceAvailable = enabled;
        int color = enabled ? -1054767 : -9999504;
        navigationLabels.get(3).setTextColor(color);
        navigationIcons.get(3).setImageDrawable(new ControlIcon("practice", color));
        navigationCells.get(3).setContentDescription(
                enabled ? "PRACTICE" : "PRACTICE. Coming soon");
    }

    /**
     * When practice is not available, a dialog explains this and offers to open an email draft
     * through openExternal.
     */
    private void openPractice() {
        if (PracticeEntitlements.available()) {
            callback.practice();
            return;
        }
        new ClubDialog.Builder(getContext())
                .setTitle("PRACTICE")
                .setMessage("Practice is in development and coming soon.\n\n" +
                        "Players and coaches, we’d love to hear what you train " +
                        "and how you track your progress. Send your suggestions " +
                        "to support@cueroom.example.")
                .setNegativeButton("CLOSE", null)
                .setPositiveButton("EMAIL US", (dialog, which) ->
                        openExternal("mailto:support@cueroom.example"))
                .create()
                .show();
    }

    /**
     * Moves one page in either direction and returns false at either end, so key and accessibility
     * handlers can fall back to default handling. For example, page 0 with direction -1 returns
     * false.
     */
    private boolean changePage(int direction) {
        int nextPage = page + direction;
        if (nextPage < 0 || nextPage >= recent.length) return false;
        // Focus is read before the switch, because rendering removes the old card.
        boolean focusOnCard = cardHost.getChildCount() > 0
                && cardHost.getChildAt(0).hasFocus();
        page = nextPage;
        MatchArchiveView.feedback(this);
        // The card is rebuilt inside the transition; focus is moved to the new card only if the
        // old one had it, and a scrolled event is sent so assistive services read the new card.
        NavigationMotion.change(cardHost, () -> {
            renderRecent();
            View card = cardHost.getChildAt(0);
            if (focusOnCard) card.requestFocus();
            card.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_SCROLLED);
        }, direction < 0);
        return true;
    }

    private static String version(Context context) {
        try {
            // Keeps the part of the version name before its first dash; a missing name or package
            // gives an empty string.
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // Drop everything from the first dash on.
            return name == null ? "" : name.replaceFirst("-.*$", "");
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    /**
     * Makes the view focusable and clickable, sets its press foreground and runs feedback before
     * the action. Because it replaces the foreground and listener, foregrounds or listeners set
     * after it take precedence.
     */
    private static void click(View view, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        // The corner icon keeps its own press feedback; everything else ripples.
        view.setForeground("home-corner-qr".equals(view.getTag())
                ? ProfilePressFeedback.icon(view.getContext())
                : ProfilePressFeedback.ripple(
                        ColorStateList.valueOf(0x20EFE7D1), null, null));
        view.setOnClickListener(ignored -> {
            MatchArchiveView.feedback(view);
            action.run();
        });
    }

    /** Centres its child and caps the child's width and height. */
    private static final class BoundedArea extends FrameLayout {
        /**
         * Centres one child and caps its size on each measure pass; a maximumDp of 0 or less
         * removes the height cap, and fillWidth removes the width cap.
         */
        private final View content;
        private final int maximumHeight;
        private final int maximumWidth;

        BoundedArea(Context context, View child, int maximumDp, boolean fillWidth) {
            super(context);
            content = child;
            maximumHeight = maximumDp > 0 ? MatchArchiveView.dp(context, maximumDp) : Integer.MAX_VALUE;
            maximumWidth = fillWidth ? Integer.MAX_VALUE : MatchArchiveView.dp(context, 1100);
            addView(child, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The child's params are rewritten before each measure: under an exact or at-most
            // spec, the child gets min(available, cap); under an unspecified spec it matches the
            // parent. With 600 dp available and a 480 dp cap, the child is 480 dp tall, centred.
            LayoutParams params = (LayoutParams) content.getLayoutParams();
            int availableWidth = MeasureSpec.getSize(widthSpec);
            int availableHeight = MeasureSpec.getSize(heightSpec);
            params.width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? -1 : Math.min(availableWidth, maximumWidth);
            params.height = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                    ? -1 : Math.min(availableHeight, maximumHeight);
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Card container that handles all touches itself. It chooses a target on down, mirrors the
     * pressed state onto it, posts its long press, and on up turns the gesture into a page swipe
     * or a click on that target.
     */
    private final class RecentCard extends LinearLayout {
        private float downX;
        private float downY;
        private boolean moved;
        private boolean cancelled;
        private boolean held;
        private final int slop;
        private View metadataTarget;
        private View scoreTarget;
        private View gestureTarget;
        /**
         * Fires only if the finger has not moved or been cancelled and the target is still
         * pressed. held records whether the long click was consumed, so the following up neither
         * swipes nor clicks.
         */
        private final Runnable longPress = () -> {
            if (moved || cancelled || gestureTarget == null || !gestureTarget.isPressed()) return;
            held = gestureTarget.performLongClick();
        };

        RecentCard(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Either target may be null; a null target is never hit, so touches fall through to the
         * card.
         */
        void splitTargets(View metadata, View score) {
            metadataTarget = metadata;
            scoreTarget = score;
        }

        /**
         * The child bounds are in the card's coordinates, matching the event position; hidden
         * children never match.
         */
        private boolean contains(View child, float x, float y) {
            return child != null && child.getVisibility() == VISIBLE
                    && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom();
        }

        private void pressed(boolean value) {
            if (gestureTarget != null) {
                gestureTarget.setPressed(value);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // The card handles every touch itself so swipes page between matches.
            return true;
        }

        /**
         * Down begins a new touch generation before anything else, so sequence captures that
         * generation, and the finally block ends the touch on up or cancel even after a swipe or
         * click has run.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                beginRecentTouch();
            }
            int sequence = touchGeneration;
            boolean synchronousReplacement =
                    event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        moved = false;
                        cancelled = false;
                        held = false;
                        // The score strip is checked first, then the header; any other point
                        // targets the card itself.
                        gestureTarget = contains(scoreTarget, downX, downY) ? scoreTarget
                                : contains(metadataTarget, downX, downY) ? metadataTarget : this;
                        pressed(true);
                        // The long press is posted only when the target accepts long clicks; the
                        // empty card has none.
                        if (gestureTarget.isLongClickable()) {
                            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Movement beyond the touch slop on either axis turns the gesture into a
                        // drag, which drops the press and the pending long press.
                        if (Math.abs(event.getX() - downX) > slop
                                || Math.abs(event.getY() - downY) > slop) {
                            moved = true;
                            removeCallbacks(longPress);
                            pressed(false);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        cancelled = true;
                        removeCallbacks(longPress);
                        pressed(false);
                        return true;
                    // A swipe needs at least 48 dp of horizontal travel, and more than 1.5 times
                    // the vertical travel. At a density of 2, dx = -120 px and dy = 30 px pass
                    // (120 ≥ 96 and 120 > 45), and a leftward swipe opens the next page. A tap
                    // needs no drag and both deltas within the slop.
                    case MotionEvent.ACTION_UP:
                        removeCallbacks(longPress);
                        pressed(false);
                        if (!cancelled && !held) {
                            float deltaX = event.getX() - downX;
                            float deltaY = event.getY() - downY;
                            float threshold = MatchArchiveView.dp(getContext(), 48);
                            if (Math.abs(deltaX) >= threshold
                                    && Math.abs(deltaX) > Math.abs(deltaY) * 1.5f) {
                                changePage(deltaX < 0 ? 1 : -1);
                            } else if (!moved
                                    && Math.abs(deltaX) <= slop && Math.abs(deltaY) <= slop
                                    && gestureTarget != null) {
                                gestureTarget.performClick();
                            }
                        }
                        return true;
                    // A second finger cancels the gesture, so neither a swipe nor a tap follows.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        cancelled = true;
                        removeCallbacks(longPress);
                        pressed(false);
                        return true;
                    default:
                        return true;
                }
            } finally {
                if (synchronousReplacement) {
                    finishRecentTouch(sequence);
                }
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // A long press still pending when the card is detached is dropped, and the target
            // loses its pressed state.
            removeCallbacks(longPress);
            pressed(false);
            gestureTarget = null;
            super.onDetachedFromWindow();
        }

        /**
         * D-pad left and right page through matches; at either end the key falls through to
         * default handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return changePage(-1) || super.onKeyDown(keyCode, event);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return changePage(1) || super.onKeyDown(keyCode, event);
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Scroll actions are offered only in directions where another page exists.
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setScrollable(recent.length > 1);
            if (page > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            if (page + 1 < recent.length) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) return changePage(-1);
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) return changePage(1);
            return super.performAccessibilityAction(action, arguments);
        }
    }

    /** Card header: status, start date, mode and finish date. */
    private final class HomeCalendarStrip extends View {
        private final MatchEngine.State state;
        private final String first;
        private final String last;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect bounds = new Rect();

        /**
         * The start stamp is the creation time while the match is still READY, and the start time
         * afterwards. With no session, both stamps are empty.
         */
        HomeCalendarStrip(Context context, MatchEngine.State matchState,
                SyncStore.SessionInfo session) {
            super(context);
            state = matchState;
            // A match that is still READY shows its creation time instead.
            boolean ready = "READY".equals(MatchPresentation.status(matchState));
            long startedAt = session == null ? -1 : ready ? session.createdAtMs : session.startedAtMs;
            first = stamp(startedAt);
            last = stamp(session == null ? -1 : session.finishedAtMs);
            setTag("home-match-calendar");
            setContentDescription((ready ? "Created " : "Started ") + first
                    + (last.isEmpty() ? "" : ". Finished " + last));
        }

        /**
         * Non-positive times give an empty stamp; otherwise the format is day.month.year
         * hours:minutes, in English locale.
         */
        private String stamp(long millis) {
            return millis <= 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(new Date(millis));
        }

        /**
         * Shrinks the text size in proportion when the measured width exceeds the limit: a target
         * of 30 px at 200 px wide with a 150 px limit gives 22.5 px. A limit of 1 or less is
         * treated as 1, keeping the size positive.
         */
        private void fit(String value, float limit, float target) {
            ink.setTextSize(target);
            float width = ink.measureText(value);
            if (width > limit && width > 0f) {
                ink.setTextSize(target * Math.max(1f, limit) / width);
            }
        }

        private float baseline(String value) {
            // Baseline that centres the ink of the given text vertically.
            ink.getTextBounds(value, 0, value.length(), bounds);
            // Uses the bounds of the given text, so the ink, not the font metrics, sits centred in
            // the strip.
            return getHeight() / 2f - bounds.exactCenterY();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Base sizes are scaled units multiplied by the scaled density to get pixels; the
            // centre width matches the score strip's centre column, so the text lines up with the
            // columns below.
            float sp = getResources().getDisplayMetrics().scaledDensity;
            float density = getResources().getDisplayMetrics().density * sizes.scale;
            float centre = MatchPresentation.homeScoreCentreWidth(
                    getContext(), getWidth(), sizes.scale);
            float side = (getWidth() - centre) / 2f;
            float gap = 8f * density;
            float centerGap = 34f * density;

            boolean canceled = MatchPresentation.canceled(state);
            String status = canceled ? "CANCELED" : MatchPresentation.statusCaption(state);
            String mode = MatchPresentation.mode(state);

            ink.setTypeface(ClubStyle.bold(getContext()));
            ink.setColor(MatchPresentation.statusColor(state));
            // The status is drawn at the left edge, fitted to its side column minus a gap; its
            // fitted width then limits the start date.
            fit(status, Math.max(1f, side - gap), sizes.unit(11) * sp);
            canvas.drawText(status, 0, baseline(status), ink);
            float startWidth = ink.measureText(status);

            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.setColor(-5325902);
            if (!first.isEmpty()) {
                fit(first, side - startWidth - gap, sizes.unit(10) * sp);
                // The start date is right-aligned to the side column's inner edge. Both dates use
                // a digit reference for their baseline, so they share one line whatever their own
                // ink.
                canvas.drawText(first, side - ink.measureText(first), baseline("0123456789"), ink);
            }

            ink.setTypeface(state.mode == MatchEngine.Mode.SHOOT_OUT
                    ? ClubStyle.shootOutTypeface(getContext()) : ClubStyle.bold(getContext()));
            // The mode is centred across the full width, fitted to the centre column minus a gap
            // on each side.
            fit(mode, centre - gap * 2f, sizes.unit(10) * sp);
            canvas.drawText(mode, (getWidth() - ink.measureText(mode)) / 2f, baseline(mode), ink);

            ink.setTypeface(ClubStyle.regular(getContext()));
            if (!last.isEmpty()) {
                // The finish date starts at the right column's inner edge, fitted to that column
                // minus the centre gap and a gap.
                fit(last, side - centerGap - gap, sizes.unit(10) * sp);
                canvas.drawText(last, side + centre, baseline("0123456789"), ink);
            }
        }
    }

    /** Two equal columns around a centre column of the home score width. */
    private final class ComparisonRow extends LinearLayout {
        /**
         * Used wherever two values flank a centre caption, so every row on the card shares the
         * same three columns.
         */
        ComparisonRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // With exactly three children, the middle width is recomputed from the measured width
            // on every pass; rows with other child counts keep their given widths.
            if (getChildCount() == 3) {
                LinearLayout.LayoutParams centre =
                        (LinearLayout.LayoutParams) getChildAt(1).getLayoutParams();
                centre.width = MatchPresentation.homeScoreCentreWidth(
                        getContext(), MeasureSpec.getSize(widthSpec), sizes.scale);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /** One rendered ink run, optically centered and scaled as a whole. */
    private static final class HomeInk extends TextView {
        private final String peer;
        private final boolean numericFace;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect bounds = new Rect();
        private final Rect peerBounds = new Rect();
        // The opposite value; both are scaled to the smaller of the two cells.
        private HomeInk pair;
        private float renderedTextSize;

        /**
         * Values with a peer use the numeric face by default; captions pass a null peer and get
         * the text face.
         */
        HomeInk(Context context, String value, String peerValue, int sizeSp,
                int color, boolean strong) {
            this(context, value, peerValue, sizeSp, color, strong, peerValue != null);
        }

        HomeInk(Context context, String value, String peerValue, int sizeSp,
                int color, boolean strong, boolean numeric) {
            super(context);
            peer = peerValue;
            numericFace = numeric;
            setText(value);
            setTextSize(sizeSp);
            setTextColor(color);
            setTypeface(numeric
                    ? (strong ? ClubStyle.numericBold(context) : ClubStyle.numeric(context))
                    : (strong ? ClubStyle.bold(context) : ClubStyle.regular(context)));
            setIncludeFontPadding(false);
            setSingleLine(true);
            setGravity(Gravity.CENTER);
            setFontFeatureSettings("tnum");
        }

        @Override
        public void scrollTo(int x, int y) {
            // Score ink is display-only; never scroll it.
            super.scrollTo(0, 0);
        }

        /**
         * Each side measures both its own value and its peer's and takes the larger width and
         * height, so paired sides reach the same fitted size.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            String value = getText().toString();
            // Read the laid-out style, then perform all measurements on a local
            // Paint so layout is never requested from inside onDraw.
            ink.set(getPaint());
            ink.setColor(getCurrentTextColor());
            ink.getTextBounds(value, 0, value.length(), bounds);
            // Numeric values use the full digit height and at least a
            // three-digit width when both sides are numbers.
            boolean alignAdvance = numericFace && peer != null && !"—".equals(value);
            // Numeric values use the full digit height, and when both sides are digit strings the
            // width is at least that of "000". A 7 facing a 12 is thus sized as three digits, so
            // the score size does not jump when a value reaches 100.
            float width = ink.measureText(value);
            float height = bounds.height();
            if (peer != null) {
                ink.getTextBounds(peer, 0, peer.length(), peerBounds);
                width = Math.max(width, ink.measureText(peer));
                height = Math.max(height, peerBounds.height());
            }
            if (alignAdvance) {
                ink.getTextBounds("0123456789", 0, 10, bounds);
                height = bounds.height();
                if (value.matches("[0-9]+") && peer != null && peer.matches("[0-9]+")) {
                    width = Math.max(width, ink.measureText("000"));
                }
            }
            // 4 px are held back from each edge budget, and each budget is at least 1 px, so a
            // zero-size view still divides safely.
            float availableWidth = Math.max(1, getWidth() - getPaddingLeft()
                    - getPaddingRight() - 4);
            float availableHeight = Math.max(1, getHeight() - getPaddingTop()
                    - getPaddingBottom() - 4);
            // With a pair, the tighter of the two cells limits both, so the side in the narrower
            // column sets the size for both.
            if (pair != null) {
                availableWidth = Math.min(availableWidth,
                        Math.max(1, pair.getWidth() - pair.getPaddingLeft()
                                - pair.getPaddingRight() - 4));
                availableHeight = Math.min(availableHeight,
                        Math.max(1, pair.getHeight() - pair.getPaddingTop()
                                - pair.getPaddingBottom() - 4));
            }
            // fit never exceeds 1: text can shrink to fit but never grows beyond its set size.
            float fit = Math.min(1f, Math.min(
                    availableWidth / Math.max(1f, width),
                    availableHeight / Math.max(1f, height)));
            ink.setTextSize(ink.getTextSize() * fit);
            renderedTextSize = ink.getTextSize();
            ink.getTextBounds(value, 0, value.length(), bounds);
            // Centred on the ink bounds rather than the advance width, so digits with side
            // bearings still sit in the middle.
            float left = getWidth() / 2f - bounds.exactCenterX();
            // Numeric values take their vertical centre from the digit reference, giving both
            // sides the same baseline whatever digits they show.
            if (alignAdvance) ink.getTextBounds("0123456789", 0, 10, bounds);
            canvas.drawText(value, left, getHeight() / 2f - bounds.exactCenterY(), ink);
        }
    }

    /** Clock icon, caption and duration drawn as one centred group. */
    private final class HomeClock extends TextView {
        /**
         * Draws the clock icon, caption and duration as one group centred in the cell, fitted with
         * the same shrink-only rule as the score ink and synced with a peer clock.
         */
        private final String caption;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect textBounds = new Rect();
        private final Rect referenceBounds = new Rect();
        private final ControlIcon icon = new ControlIcon("clock", -5325902);
        private HomeClock peer;
        private float renderedTextSize;
        private float renderedBaseline;

        HomeClock(Context context, String caption, long millis) {
            super(context);
            this.caption = caption;
            setText(MatchStatistics.duration(millis));
            setTextSize(sizes.unit(10));
            // Negative durations use a dimmer colour.
            setTextColor(millis < 0 ? -7762542 : -5325902);
            setTypeface(ClubStyle.regular(context));
            setFontFeatureSettings("tnum");
            setSingleLine(true);
            setHorizontallyScrolling(false);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            setPadding(MatchArchiveView.dp(context, sizes.unit(5)), 0,
                    MatchArchiveView.dp(context, sizes.unit(5)), 0);
        }

        @Override
        public void scrollTo(int x, int y) {
            // Like score ink, this group is not an editable text field and
            // must start from a deterministic left edge on every repaint.
            super.scrollTo(0, 0);
        }

        /**
         * The peer's drawn size depends on this clock's text through the shared minimum, so a text
         * change also repaints the peer.
         */
        @Override
        protected void onTextChanged(CharSequence text, int start, int before, int after) {
            super.onTextChanged(text, start, before, after);
            if (peer != null) peer.invalidate();
        }

        private String groupText() {
            return caption + "  " + getText();
        }

        /**
         * Computes this clock's fitted size without touching the TextView: group width is icon
         * slot + gap + text. At a 30 px base, the icon is drawn at 31.5 px with a slot of 23.2,
         * the gap is 13.5, and text 150 px wide gives about 186.7; in 140 px of room that fits at
         * 0.75, or 22.5 px.
         */
        private float availableSize() {
            // onDraw is not a layout phase; keep all TextView mutation out of it.
            ink.set(getPaint());
            ink.setTypeface(ClubStyle.regular(getContext()));
            String label = groupText();
            ink.getTextBounds(label, 0, label.length(), textBounds);
            // A fixed reference string keeps the height stable across values.
            ink.getTextBounds("H0123456789:", 0, 12, referenceBounds);
            float base = ink.getTextSize();
            float drawnIcon = base * 1.05f;
            float iconSlot = 17.7f * drawnIcon / 24f;
            float gap = base * 0.45f;
            float width = iconSlot + gap + textBounds.width();
            // Height uses a fixed reference string and the icon height, so the size does not
            // change as the digits change.
            float height = Math.max(referenceBounds.height(), drawnIcon * 20.7f / 24f);
            float available = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            float fit = Math.min(1f, Math.min(available / Math.max(1f, width),
                    Math.max(1, getHeight() - 4) / Math.max(1f, height)));
            return base * fit;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Peers each call availableSize on the other, and both draw at the smaller result.
            float own = availableSize();
            // Paired clocks draw at the smaller of their two sizes.
            float size = peer == null ? own : Math.min(own, peer.availableSize());
            renderedTextSize = size;
            ink.set(getPaint());
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.setColor(getCurrentTextColor());
            ink.setTextSize(size);
            String label = groupText();
            ink.getTextBounds(label, 0, label.length(), textBounds);
            ink.getTextBounds("H0123456789:", 0, 12, referenceBounds);
            float visual = 1.05f * size;
            float iconSlot = 17.7f * visual / 24f;
            float captionGap = 0.45f * size;
            float groupWidth = iconSlot + captionGap + textBounds.width();
            // The group is centred as a whole: icon first, then caption and duration after the
            // icon slot and gap.
            float origin = getWidth() / 2f - groupWidth / 2f;
            float centre = getHeight() / 2f;
            // The icon is drawn in a 24-unit box, placed with fixed offsets and scaled to the
            // drawn size; the canvas is saved and restored around it.
            icon.setBounds(0, 0, 24, 24);
            int save = canvas.save();
            canvas.translate(origin - 3.15f * visual / 24f,
                    centre - 11.5f * visual / 24f);
            canvas.scale(visual / 24f, visual / 24f);
            icon.draw(canvas);
            canvas.restoreToCount(save);
            // The baseline comes from the reference string, so all clocks on the card share it
            // whatever digits they show.
            renderedBaseline = centre - referenceBounds.exactCenterY();
            // textBounds.left is subtracted so the ink, not the advance box, begins right after
            // the gap.
            canvas.drawText(label, origin + iconSlot + captionGap - textBounds.left,
                    renderedBaseline, ink);
        }
    }
}
