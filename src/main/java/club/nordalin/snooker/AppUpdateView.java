/*
 * Builds a landscape app-update screen with two halves. The left half shows the brand, the
 * installed version, a status line, a progress line and the action buttons. The right half shows
 * release notes, either for the pending update or as a pageable history of known releases. The
 * owner pushes state in through update(Snapshot), which records the release, sets every label,
 * visibility and button state, then calls renderNotes. update resets the sign-out and back
 * visibility, so accountRestriction must be called after update for its overrides to stick. User
 * actions go back to the owner through Callback.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AppUpdateView extends LinearLayout {
    /**
     * Invoked from the screen's buttons and taps; downloadAgain and signOut default to no-ops, so
     * an implementer that never shows those buttons need not supply them.
     */
    interface Callback {
        void back();
        void check();
        void download();
        default void downloadAgain() {}
        void install();
        default void signOut() {}
    }
    /**
     * Scales every size passed through u(), so the layout adapts to phone and tablet.
     */
    private final LandscapeMetrics metrics;
    private final Callback callback;
    private final TextView requirement;
    /**
     * Stays null until the first update call; versionAction and the status tap both check for null
     * before reading it.
     */
    private AppUpdater.Snapshot snapshot;
    private final TextView status;
    private final TextView installed;
    private final ProgressBar progress;
    private final Button downloadAgain;
    private final Button action;
    private final View back;
    private final Button signOut;
    private final View brand;
    private final TextView notesHeading;
    private final TextView notes;
    private final ScrollView notesScroll;
    private final LinearLayout pager;
    private final TextView historyPage;
    private final View previous, next;
    /**
     * Seeded from stored history; remember re-sorts it newest first by versionCode whenever it
     * adds an entry.
     */
    private final ArrayList<UpdateRelease> history = new ArrayList<>();
    /**
     * Index into history, where 0 is the newest entry after sorting; the "Newer release" arrow
     * moves toward 0.
     */
    private int historyIndex;
    /**
     * True while the snapshot offers an update; in that mode the notes pin to that release and
     * paging is disabled.
     */
    private boolean showingUpdate;
    /**
     * Identity of the notes last rendered, so the text and scroll position are only reset when the
     * displayed release actually changes.
     */
    private String shownKey = "";
    AppUpdateView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        metrics = LandscapeMetrics.from(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0B1110);
        setPadding(dp(16), dp(6), dp(16), dp(10));
        history.addAll(UpdateHistory.read(context));
        LinearLayout top = row();
        // The back control is taken as the heading group's last child, so this depends on how
        // navigationHeading orders its children.
        ViewGroup navigation = (ViewGroup) ClubStyle.navigationHeading(context, "", callback::back);
        back = navigation.getChildAt(navigation.getChildCount() - 1);
        back.setContentDescription("Back from app update");
        LinearLayout leading = row();
        leading.addView(navigation, new LinearLayout.LayoutParams(dp(48), dp(metrics.headerHeight)));
        // Weighted spacer pushes the sign-out button to the far end of the leading row.
        leading.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(leading, new LinearLayout.LayoutParams(0, dp(metrics.headerHeight), 1));
        signOut = button("SIGN OUT", callback::signOut);
        signOut.setTextColor(0xFFC7464A);
        signOut.setVisibility(GONE);
        leading.addView(signOut, new LinearLayout.LayoutParams(u(108), u(36)));
        notesHeading = text("CHANGE LOG", 19, 0xFFEFE7D1); notesHeading.setTypeface(ClubStyle.bold(context)); notesHeading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, dp(metrics.headerHeight), 1);
        headingParams.leftMargin = u(24); top.addView(notesHeading, headingParams);
        addView(top, new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));
        LinearLayout split = row(); split.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(-1, 0, 1); splitParams.topMargin = u(6); addView(split, splitParams);
        FrameLayout left = new FrameLayout(context);
        left.setPadding(u(8), 0, u(8), 0); left.setClipToPadding(false);
        split.addView(left, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout identity = column();
        identity.setTag("update-identity");
        identity.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams identityParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        // Negative side margins cancel the left pane's padding, so the brand can use the full
        // width.
        identityParams.leftMargin = identityParams.rightMargin = -u(8);
        // The top and bottom margins keep the identity block clear of the requirement box above it
        // and the state slot pinned at the bottom.
        identityParams.topMargin = u(40); identityParams.bottomMargin = u(88); left.addView(identity, identityParams);
        BrandLockupView brandView = new BrandLockupView(context, metrics.content(metrics.tablet ? 37 : 34), metrics.tablet);
        brandView.stackedHero(); brand = brandView; brand.setTag("update-brand");
        brand.setForeground(ProfilePressFeedback.surface(context));
        brand.setContentDescription("SNOOKER.NETWORK. Check for updates"); brand.setFocusable(true);
        brand.setOnClickListener(ignored -> versionAction()); identity.addView(brand, new LinearLayout.LayoutParams(-1, 0, 1));
        installed = text("", 14, 0xFFEFE7D1);
        installed.setTypeface(ClubStyle.bold(context)); installed.setGravity(Gravity.CENTER); installed.setTag("update-version");
        installed.setForeground(ProfilePressFeedback.surface(context));
        installed.setFocusable(true); installed.setOnClickListener(ignored -> versionAction());
        identity.addView(installed, new LinearLayout.LayoutParams(-1, u(24)));
        requirement = text("", 12, 0xFFAEBBB2); requirement.setGravity(Gravity.CENTER); requirement.setLineSpacing(u(2), 1f);
        // The requirement text sits in a scroll view only u(32) tall, so a long error message
        // scrolls instead of pushing the layout.
        ScrollView constraintScroll = new ScrollView(context); constraintScroll.setTag("update-requirement");
        constraintScroll.setFillViewport(true); constraintScroll.addView(requirement);
        FrameLayout.LayoutParams constraintParams = new FrameLayout.LayoutParams(-1, u(32), Gravity.TOP); constraintParams.topMargin = u(6);
        left.addView(constraintScroll, constraintParams);
        LinearLayout stateSlot = column(); stateSlot.setTag("update-state-slots");
        left.addView(stateSlot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        status = text("", 14, 0xFFAEBBB2); status.setTag("update-status"); status.setGravity(Gravity.CENTER); status.setSingleLine(true);
        // Single-line text that shrinks from 14 to 11 so that long headlines, such as the download
        // line with its percentage and size, still fit.
        status.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(11), metrics.content(14), 1, TypedValue.COMPLEX_UNIT_SP);
        status.setForeground(ProfilePressFeedback.surface(context));
        // Mirrors the clickability rule in update: a tap re-checks only when no work is running
        // and no update is offered.
        status.setOnClickListener(ignored -> {
            if (snapshot != null && !snapshot.busy() && !snapshot.available()) {
                MatchArchiveView.feedback(status); callback.check();
            }
        });
        stateSlot.addView(status, new LinearLayout.LayoutParams(-1, u(28)));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setTag("update-progress");
        // Clearing the minimum height lets the bar honour its 1dp layout height.
        progress.setMax(100); progress.setMinimumHeight(0); progress.setPadding(0, 0, 0, 0);
        progress.setProgressDrawable(progressLine());
        progress.setProgressTintList(ColorStateList.valueOf(0xFF77BB91));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF38423E));
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF77BB91));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(1));
        progressParams.topMargin = u(8); progressParams.bottomMargin = u(4); stateSlot.addView(progress, progressParams);
        // This bar is drawn while the progress is indeterminate, that is, during checking and
        // verifying.
        progress.setIndeterminateDrawable(new CheckingLine());
        LinearLayout actions = row(); actions.setTag("update-actions"); actions.setGravity(Gravity.CENTER); stateSlot.addView(actions, new LinearLayout.LayoutParams(-1, u(40)));
        downloadAgain = button("DOWNLOAD AGAIN", callback::downloadAgain); downloadAgain.setVisibility(GONE);
        LinearLayout.LayoutParams downloadAgainParams = new LinearLayout.LayoutParams(0, -1, 1); downloadAgainParams.rightMargin = u(8);
        actions.addView(downloadAgain, downloadAgainParams);
        action = button("DOWNLOAD", callback::download); actions.addView(action, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout right = column();
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -1, 1); rightParams.leftMargin = u(24); split.addView(right, rightParams);
        View divider = new View(context); divider.setBackgroundColor(0xFF38423E); right.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        notesScroll = new ScrollView(context);
        notesScroll.setTag("update-notes-scroll");
        notesScroll.setVerticalScrollBarEnabled(true);
        notesScroll.setScrollbarFadingEnabled(false);
        notesScroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); notesScroll.setScrollBarSize(dp(3));
        notes = new TextView(context);
        notes.setTextSize(metrics.content(14)); notes.setTypeface(ClubStyle.regular(context)); notes.setTextColor(0xFFAEBBB2);
        notes.setIncludeFontPadding(false); notes.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        notes.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        notes.setPadding(u(10), u(14), u(16), u(14)); notes.setLineSpacing(u(5), 1f);
        notesScroll.addView(notes, new FrameLayout.LayoutParams(-1, -2)); right.addView(notesScroll, new LinearLayout.LayoutParams(-1,0,1));
        // A two-slot array holds the touch-down position because the lambda cannot reassign
        // captured locals.
        final float[] touchStart = new float[2];
        notesScroll.setOnTouchListener((ignored, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchStart[0] = event.getX();
                touchStart[1] = event.getY();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - touchStart[0];
                float dy = event.getY() - touchStart[1];
                // A swipe counts only if its horizontal travel exceeds 44dp and is more than 1.4
                // times the vertical travel. For example, dx = -60dp and dy = 30dp gives 60 > 44
                // and 60 > 42, so the view pages to an older release.
                if (Math.abs(dx) > dp(44) && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                    MatchArchiveView.feedback(ignored);
                    moveHistory(dx < 0 ? 1 : -1);
                    // Consuming the up event stops the swipe being handled as a tap; returning
                    // false otherwise leaves vertical scrolling to the ScrollView.
                    return true;
                }
            }
            return false;
        });
        View pagerDivider = new View(context); pagerDivider.setTag("update-history-rule"); pagerDivider.setBackgroundColor(0xFF38423E);
        LinearLayout.LayoutParams pagerDividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        pagerDividerParams.topMargin = u(8); pagerDividerParams.bottomMargin = u(4); right.addView(pagerDivider, pagerDividerParams);
        notes.setGravity(Gravity.START | Gravity.TOP);
        pager = row(); pager.setGravity(Gravity.CENTER);
        previous = pageArrow(-1); previous.setContentDescription("Newer release"); pager.addView(previous, new LinearLayout.LayoutParams(u(44), u(40)));
        historyPage = text("", 12, 0xFFAEBBB2); historyPage.setGravity(Gravity.CENTER);
        pager.addView(historyPage, new LinearLayout.LayoutParams(0, u(40), 1));
        next = pageArrow(1); next.setContentDescription("Older release"); pager.addView(next, new LinearLayout.LayoutParams(u(44), u(40)));
        right.addView(pager, new LinearLayout.LayoutParams(-1, u(40)));
    }
    /**
     * Tapping the brand or the version does nothing before the first snapshot or while busy. It
     * downloads when an update is offered but not yet READY, and otherwise re-checks; in READY
     * state it re-checks rather than installs.
     */
    private void versionAction() {
        if (snapshot == null || snapshot.busy()) return;
        MatchArchiveView.feedback(installed);
        if (snapshot.available() && !"READY".equals(snapshot.state)) callback.download(); else callback.check();
    }
    /**
     * Ignored in update mode and at either end of history. For example, with 3 entries at index 2,
     * a delta of +1 gives 3, which is at least 3, so nothing happens. The last argument is true
     * when paging toward newer releases.
     */
    private void moveHistory(int delta) {
        if (showingUpdate || history.isEmpty()
                || historyIndex + delta < 0
                || historyIndex + delta >= history.size()) return;
        historyIndex += delta;
        NavigationMotion.change(notesScroll, this::renderNotes, delta < 0);
    }
    /**
     * Drops a release whose versionCode is already known. Otherwise it appends, re-sorts newest
     * first and jumps to the newest. For example, codes [12, 10] plus 11 become [12, 11, 10] with
     * index 0.
     */
    private void remember(UpdateRelease release) {
        if (release == null) return;
        for (UpdateRelease existing : history) if (existing.versionCode == release.versionCode) return;
        history.add(release); history.sort((a, b) -> Long.compare(b.versionCode, a.versionCode)); historyIndex = 0;
    }
    /**
     * Called for every state change, including each download progress tick, so it must be
     * idempotent; it rebuilds all derived UI from the snapshot.
     */
    void update(AppUpdater.Snapshot value) {
        snapshot = value;
        remember(value.release);
        boolean ready = "READY".equals(value.state);
        boolean downloading = "DOWNLOADING".equals(value.state);
        installed.setText("VERSION: " + value.installedName);
        installed.setEnabled(!value.busy());
        brand.setEnabled(!value.busy());
        signOut.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the header width steady while a required update blocks
        // leaving.
        back.setVisibility(value.required ? View.INVISIBLE : VISIBLE);
        // The base headline comes from required, then available, then the default. The
        // state-specific overrides below replace it, so a required update at 40% reads
        // "DOWNLOADING · 40% · " plus the size. An ERROR while an update is offered keeps the base
        // headline.
        String headline = value.required ? "UPDATE REQUIRED"
                : value.available() ? "UPDATE AVAILABLE: " + value.release.versionName
                : "CHECK FOR UPDATES";
        if ("CHECKED".equals(value.state) && !value.available()) headline = "LATEST VERSION INSTALLED";
        if ("CHECKING".equals(value.state)) headline = "CHECKING…";
        else if (downloading) headline = "DOWNLOADING · " + value.progress + "% · " + value.downloadSizeText();
        else if ("VERIFYING".equals(value.state)) headline = "VERIFYING…";
        else if (ready) headline = "READY TO INSTALL";
        else if ("ERROR".equals(value.state) && !value.available()) headline = "CHECK UNAVAILABLE";
        status.setText(headline);
        // Green marks a status that reports an offered update or a finished check.
        boolean actionableStatus = value.available() || "CHECKED".equals(value.state);
        status.setTextColor(actionableStatus ? 0xFF77BB91 : 0xFFAEBBB2);
        // Must match the condition in the status click listener; focusability follows
        // clickability, and the spoken description gains the "Check for updates" hint only when
        // tappable.
        status.setClickable(!value.busy() && !value.available());
        status.setFocusable(status.isClickable());
        status.setContentDescription(headline + (status.isClickable() ? ". Check for updates" : ""));
        ((View) action.getParent()).setVisibility(value.available() ? VISIBLE : View.INVISIBLE);
        // An error message takes precedence over the required-update note, and an empty result
        // hides the requirement box through its parent scroll view.
        requirement.setText(!value.error.isEmpty() ? value.error
                : value.required ? "Update to continue. Your matches and settings are kept." : "");
        ((View) requirement.getParent()).setVisibility(requirement.length() == 0 ? View.INVISIBLE : VISIBLE);
        progress.setVisibility(value.busy() ? VISIBLE : View.INVISIBLE);
        // Checking and verifying show the indeterminate sweep; downloading shows the real
        // percentage, and other states reset it to 0.
        progress.setIndeterminate(value.busy() && !downloading);
        progress.setProgress(downloading ? value.progress : 0);
        // Offered only once a download is READY, as an alternative to installing it.
        downloadAgain.setVisibility(ready && value.available() ? VISIBLE : GONE);
        downloadAgain.setEnabled(ready && !value.busy());
        action.setVisibility(value.available() && !value.busy() ? VISIBLE : View.INVISIBLE);
        action.setEnabled(!value.busy());
        // INSTALL when ready, RESUME when a partial download exists, otherwise DOWNLOAD.
        action.setText(ready ? "INSTALL" : value.partialAvailable() ? "RESUME" : "DOWNLOAD");
        action.setBackground(ready ? installSurface() : surface());
        action.setTextColor(0xFFEFE7D1);
        // Replaces the construction-time listener on each update and captures this snapshot's
        // ready flag, so the choice between install and download matches the current label.
        action.setOnClickListener(ignored -> {
            MatchArchiveView.feedback(action);
            if (ready) callback.install(); else callback.download();
        });
        // Switching between update mode and history mode restarts the history at the newest entry.
        boolean resetHistory = showingUpdate != value.available();
        showingUpdate = value.available();
        if (resetHistory) historyIndex = 0;
        renderNotes();
    }
    /**
     * Update mode shows the snapshot's release; otherwise it shows the history entry at the index,
     * clamped by min in case the list is shorter than the index.
     */
    private void renderNotes() {
        UpdateRelease displayed = showingUpdate && snapshot != null ? snapshot.release
                : history.isEmpty() ? null
                : history.get(Math.min(historyIndex, history.size() - 1));
        notesHeading.setText(showingUpdate ? "WHAT’S NEW" : "CHANGE LOG");
        // The key combines version name, publish time and note text, and is empty when nothing is
        // displayed.
        String key = displayed == null ? "" : displayed.versionName + displayed.publishedAtMs + displayed.notes.toString();
        // Skipping unchanged content keeps the reader's scroll position during frequent progress
        // updates.
        if (!shownKey.equals(key)) { shownKey = key; notes.setText(formatNotes(displayed)); notesScroll.scrollTo(0, 0); }
        // The pager row is always visible; its arrows are disabled rather than hidden.
        pager.setVisibility(VISIBLE);
        // For example, index 1 of 4 entries reads "2 / 4"; update mode always reads "1 / 1".
        historyPage.setText(displayed == null ? "" : showingUpdate ? "1 / 1" : (historyIndex + 1) + " / " + history.size());
        previous.setEnabled(!showingUpdate && historyIndex > 0); next.setEnabled(!showingUpdate && historyIndex + 1 < history.size());
        // Disabled arrows dim to 30% opacity.
        previous.setAlpha(previous.isEnabled() ? 1f : .30f); next.setAlpha(next.isEnabled() ? 1f : .30f);
    }
    /**
     * Produces a major heading line, then for each note group an optional minor heading followed
     * by bulleted notes. Every entry is followed by a blank line outside its spans.
     */
    private CharSequence formatNotes(UpdateRelease displayed) {
        if (displayed == null) return "";
        SpannableStringBuilder source = new SpannableStringBuilder();
        // Formatted in the device's default time zone with a fixed day.month.year pattern.
        String date = new SimpleDateFormat("dd.MM.yyyy", Locale.UK)
                .format(new Date(displayed.publishedAtMs));
        // Release headings are bold; only the major one is centred.
        appendNotesHeading(source, "VERSION " + displayed.versionName + "  ·  " + date, true);
        for (Map.Entry<String, List<String>> group
                : UpdateNoteSections.group(displayed.notes).entrySet()) {
            // A group with an empty key is listed without a heading.
            if (!group.getKey().isEmpty()) appendNotesHeading(source, group.getKey(), false);
            for (String note : group.getValue()) {
                // The span runs from the note start through its own newline, so the paragraph span
                // covers exactly one paragraph; the blank line is appended after end.
                int start = source.length(); source.append(sentenceStart(note)).append("\n");
                int end = source.length(); source.append("\n");
                source.setSpan(new BulletSpan(u(8)), start, end, Spannable.SPAN_PARAGRAPH);
            }
        }
        return source;
    }
    private void appendNotesHeading(SpannableStringBuilder target,
                                    String value, boolean major) {
        int start = target.length(); target.append(value).append("\n");
        // As with notes, the span ends just after the heading's newline, which paragraph-level
        // spans need; the following blank line stays unstyled.
        int end = target.length(); target.append("\n");
        target.setSpan(new NotesHeadingFont(ClubStyle.bold(getContext())), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        target.setSpan(new ForegroundColorSpan(major ? 0xFFEFE7D1 : 0xFFAEBBB2),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The minor headings are scaled slightly larger than the major one.
        target.setSpan(new RelativeSizeSpan(major ? 1.02f : 1.04f),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (major) {
            target.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    start, end, Spannable.SPAN_PARAGRAPH);
        } else {
            // Indents minor headings by a bullet's leading margin, so they line up with the bullet
            // text below them.
            int markerWidth = new BulletSpan(u(8)).getLeadingMargin(true);
            target.setSpan(new LeadingMarginSpan.Standard(markerWidth),
                    start, end, Spannable.SPAN_PARAGRAPH);
        }
    }
    /**
     * Uppercases the first letter and skips any leading non-letters, working by code point so
     * surrogate pairs stay intact. For example, "  - fixed crash" becomes "- Fixed crash"; null or
     * blank input becomes "".
     */
    private static String sentenceStart(String value) {
        String clean = value == null ? "" : value.trim();
        for (int index = 0; index < clean.length();) {
            int codePoint = clean.codePointAt(index);
            if (Character.isLetter(codePoint)) {
                int next = index + Character.charCount(codePoint);
                // A fixed locale avoids locale-specific case mappings.
                return clean.substring(0, index) + clean.substring(index, next)
                        .toUpperCase(Locale.ENGLISH) + clean.substring(next);
            }
            index += Character.charCount(codePoint);
        }
        return clean;
    }
    /**
     * Does nothing unless the policy restricts the app at that time. Otherwise it overwrites the
     * status and requirement that update wrote, hides back, and shows sign-out only when offline;
     * online it stays invisible so the row keeps its space.
     */
    void accountRestriction(AccountAccess.Policy policy, long now, boolean online) {
        if (!policy.restrictsApp(now)) return;
        status.setText(policy.accountBlocked ? "ACCOUNT RESTRICTED" : "UPDATE REQUIRED");
        requirement.setText(policy.accountBlocked
                ? "This account is restricted. Refresh or sign out. Saved matches remain on this device."
                : "This account requires a newer app version. Check for updates to continue. Saved matches remain on this device.");
        ((View) requirement.getParent()).setVisibility(VISIBLE);
        back.setVisibility(View.INVISIBLE); signOut.setVisibility(online ? View.INVISIBLE : VISIBLE);
    }
    /**
     * A negative direction uses the back icon and pages toward newer releases; a positive one
     * pages toward older.
     */
    private View pageArrow(int direction) {
        FrameLayout frame = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(direction < 0 ? "back" : "right", 0xFFAEBBB2));
        frame.addView(icon, new FrameLayout.LayoutParams(u(18), u(18), Gravity.CENTER));
        frame.setFocusable(true); frame.setForeground(ProfilePressFeedback.surface(getContext()));
        frame.setOnClickListener(ignored -> { MatchArchiveView.feedback(ignored); moveHistory(direction); });
        return frame;
    }
    private LinearLayout row() {
        LinearLayout out = new LinearLayout(getContext());
        out.setOrientation(HORIZONTAL); out.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off so children of different text sizes centre vertically instead
        // of aligning on text baselines.
        out.setBaselineAligned(false); return out;
    }
    private LinearLayout column() { LinearLayout out = new LinearLayout(getContext()); out.setOrientation(VERTICAL); return out; }
    /**
     * The size is scaled by metrics before being applied as sp.
     */
    private TextView text(String value, int sp, int color) {
        TextView out = new ClubStyle.OpticalTitle(getContext()); out.setText(value); out.setTextSize(metrics.content(sp));
        out.setTextColor(color); out.setTypeface(ClubStyle.regular(getContext())); out.setIncludeFontPadding(false); return out;
    }
    /**
     * Labels keep the case given, and the text shrinks from 12 to 9 to fit. Each tap gives
     * feedback before running the callback.
     */
    private Button button(String value, Runnable run) {
        InkButton out = new InkButton(getContext()); out.setText(value); out.setAllCaps(false);
        out.setTextColor(0xFFEFE7D1); out.setTextSize(metrics.content(12));
        out.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(9), metrics.content(12), 1, TypedValue.COMPLEX_UNIT_SP);
        out.setTypeface(ClubStyle.bold(getContext())); out.setGravity(Gravity.CENTER);
        out.setMinHeight(0); out.setMinimumHeight(0); out.setPadding(u(8), 0, u(8), 0);
        out.setBackground(surface());
        out.setOnClickListener(ignored -> { MatchArchiveView.feedback(out); run.run(); });
        return out;
    }
    /**
     * For example, at density 2, dp(16) returns 32 pixels; u scales by metrics.content first.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int u(int value) { return dp(metrics.content(value)); }
    /**
     * The layer ids let ProgressBar find the track and the fill; the ClipDrawable reveals the fill
     * from the left in proportion to progress.
     */
    private Drawable progressLine() {
        GradientDrawable track = new GradientDrawable(); track.setColor(0xFF38423E);
        GradientDrawable fill = new GradientDrawable(); fill.setColor(0xFF77BB91);
        LayerDrawable layers = new LayerDrawable(new Drawable[] {track, new ClipDrawable(
                fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background); layers.setId(1, android.R.id.progress);
        return layers;
    }
    /**
     * Dark outlined surface with a ripple, used by every button except the install state.
     */
    private Drawable surface() {
        GradientDrawable fill = new GradientDrawable(); fill.setColor(0xFF141918);
        fill.setCornerRadius(dp(3)); fill.setStroke(dp(1), 0xFF38423E);
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EDEAE3), fill, null);
    }
    /**
     * Green variant marking the action as INSTALL.
     */
    private Drawable installSurface() {
        GradientDrawable fill = new GradientDrawable(); fill.setColor(0xFF246B4C);
        fill.setCornerRadius(dp(3)); fill.setStroke(dp(1), 0xFF77BB91);
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EDEAE3), fill, null);
    }
    /**
     * Draws a dim track and a segment 28% of the width that moves with cosine easing over a 1400ms
     * cycle. At elapsed 0 it sits at the left, at 350ms it is centred (eased .5), and at 700ms it
     * reaches the right end before returning. While running, the frame runnable invalidates and
     * reschedules itself every 16ms.
     */
    private static final class CheckingLine extends Drawable implements Animatable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255; private boolean running; private long epoch;
        private final Runnable frame = new Runnable() {
            @Override public void run() { if (!running) return; invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + 16); }
        };
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); if (bounds.isEmpty()) return;
            // The track's own alpha is scaled by the drawable alpha so fades apply to both layers.
            paint.setColor(0xFF38423E); paint.setAlpha(Color.alpha(0xFF38423E) * alpha / 255);
            canvas.drawRect(bounds, paint);
            long elapsed = (SystemClock.uptimeMillis() - epoch) % 1400L;
            float eased = (float) (.5 - Math.cos(elapsed * 2L * Math.PI / 1400D) * .5);
            float width = bounds.width() * .28f;
            float left = bounds.left + (bounds.width() - width) * eased;
            paint.setColor(0xFF77BB91); paint.setAlpha(alpha);
            canvas.drawRect(left, bounds.top, left + width, bounds.bottom, paint);
        }
        /**
         * Repeated starts are ignored; resetting the epoch begins each sweep at the left.
         */
        @Override public void start() { if (running) return; running = true;
            epoch = SystemClock.uptimeMillis(); frame.run(); }
        /**
         * Unscheduling ends the frame loop, and the final invalidate redraws the stopped state.
         */
        @Override public void stop() { running = false; unscheduleSelf(frame); invalidateSelf(); }
        @Override public boolean isRunning() { return running; }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    /**
     * Applies the typeface both when measuring and when drawing, so line metrics match the
     * rendered glyphs, and clears synthetic bolding.
     */
    private static final class NotesHeadingFont extends MetricAffectingSpan {
        private final Typeface typeface;
        NotesHeadingFont(Typeface typeface) { this.typeface = typeface; }
        private void apply(TextPaint paint) {
            paint.setTypeface(typeface); paint.setFakeBoldText(false);
        }
        @Override public void updateDrawState(TextPaint paint) { apply(paint); }
        @Override public void updateMeasureState(TextPaint paint) { apply(paint); }
    }
}
