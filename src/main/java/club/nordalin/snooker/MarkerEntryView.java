/*
 * Builds a screen that lets a user sign in, enter a match invitation by scanning or typing a code,
 * and then confirm it before it expires. The host pushes immutable State objects through update().
 * update() shows one of three panels stacked in a single FrameLayout and sets which buttons are
 * enabled. Each button tap checks the current state again before it calls the Callback. While the
 * view is attached, a main-looper Handler ticks every 250 ms to refresh the countdown and the join
 * button. The countdown uses the host's nowMs, advanced by the time elapsed since that state
 * arrived.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/** Connect-to-match screen. It receives immutable state from its host. */
public final class MarkerEntryView extends LinearLayout {
    /**
     * CHECKING and JOINING count as busy, ENTRY and ERROR allow scan and code entry, and CONFIRM
     * or JOINING with an invitation shows the confirmation panel.
     */
    public enum Stage { SIGN_IN, ENTRY, CHECKING, CONFIRM, JOINING, ERROR }

    /**
     * Every method is called from a button tap that first checks the current state; retry,
     * savedSessions and chooseServer have empty defaults, so a host need not handle them.
     */
    public interface Callback {
        void signIn();
        void scan();
        void editCode(String current);
        void lookup(String code);
        void join(String invitationId);
        default void retry() {}
        /** Returns to saved marker sessions on this device. */
        default void savedSessions() {}
        void cancelInvitation();
        void back();
        /** Chooses between the NL and RU servers. */
        default void chooseServer(String node) {}
    }

    /**
     * The constructor rejects a null or empty id, a null match or a non-positive expiry, so any
     * Invitation instance is fully resolved; expiresAtMs is compared with the view's estimate of
     * server time, not the device clock.
     */
    public static final class Invitation {
        public final String id; public final MarkerView.Snapshot match; public final long expiresAtMs;
        public Invitation(String id, MarkerView.Snapshot match, long expiresAtMs) {
            if (id == null || id.isEmpty() || match == null || expiresAtMs <= 0)
                throw new IllegalArgumentException("Resolved invitation required");
            this.id = id; this.match = match; this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Null strings are stored as "", so update() can call isEmpty() on accountLabel, code and
     * message without null checks.
     */
    public static final class State {
        public final Stage stage; public final boolean signedIn; public final String accountLabel;
        public final String code; public final boolean codeReady; public final boolean scanAvailable;
        public final String message; public final Invitation invitation; public final long nowMs;
        public final boolean savedSessionsAvailable;

        public State(Stage stage, boolean signedIn, String accountLabel, String code, boolean codeReady,
                     boolean scanAvailable, String message, Invitation invitation, long nowMs) {
            // This shorter constructor sets savedSessionsAvailable to signedIn, so a signed-in
            // state offers the saved-sessions button unless the stage is ERROR.
            this(stage, signedIn, accountLabel, code, codeReady, scanAvailable, message, invitation, nowMs,
                    signedIn);
        }
        public State(Stage stage, boolean signedIn, String accountLabel, String code, boolean codeReady,
                     boolean scanAvailable, String message, Invitation invitation, long nowMs,
                     boolean savedSessionsAvailable) {
            // A nowMs of zero is accepted; only a negative value or a null stage is rejected.
            if (stage == null || nowMs < 0) throw new IllegalArgumentException("Entry stage required");
            this.stage = stage; this.signedIn = signedIn; this.accountLabel = clean(accountLabel);
            this.code = clean(code); this.codeReady = codeReady; this.scanAvailable = scanAvailable;
            this.message = clean(message); this.invitation = invitation; this.nowMs = nowMs;
            this.savedSessionsAvailable = savedSessionsAvailable;
        }
        /**
         * A busy state shows the progress bar and blocks sign-in, entry, cancel, retry, saved
         * sessions and server choice.
         */
        public boolean busy() { return stage == Stage.CHECKING || stage == Stage.JOINING; }

        boolean canOpenScannerAfterResume() {
            // True only for a signed-in ENTRY state that carries no invitation.
            return signedIn && stage == Stage.ENTRY && invitation == null;
        }
    }

    private final Callback callback;
    private final MarkerLayout metrics;
    private final FrameLayout content; private final LinearLayout auth, entry, confirmation;
    private final TextView account, title, detail, expiry, message, authDetail, scanNote, confirmationTitle;
    private final Button signIn, scan, code, lookup, join, cancel, retry, saved, server;
    private final ProgressBar progress; private final MarkerView.ReadOnlyStrip match;
    /**
     * Posting on the main looper means the tick runs on the UI thread and can touch views
     * directly.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * The tick re-posts itself every 250 ms, so it runs until removed in onDetachedFromWindow.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { updateExpiry(); clock.postDelayed(this, 250); } };
    /**
     * Holds the current server node, which starts as "NL"; the server button reads it to pick the
     * other node, and only server() changes it.
     */
    private String node = "NL";
    private State state;
    /**
     * Holds the elapsedRealtime value when the last state arrived; now() measures elapsed time
     * from here.
     */
    private long receivedAt;

    public MarkerEntryView(Context context, Callback callback) {
        super(context);
        if (callback == null) throw new IllegalArgumentException("Callback required");
        this.callback = callback;
        metrics = new MarkerLayout(context);
        setOrientation(VERTICAL); setBackgroundColor(0xFF0B1110);
        setPadding(dp(12), dp(4), dp(12), dp(8)); setSaveEnabled(false);

        FrameLayout header = new FrameLayout(context); addView(header, new LayoutParams(-1, dp(contentDimension(48))));
        TextView headerTitle = label(context, "MARKER REMOTE", 17, 0xFFEFE7D1, true);
        headerTitle.setGravity(Gravity.CENTER); headerTitle.setTag("marker-entry-title");
        FrameLayout.LayoutParams headerTitleParams = new FrameLayout.LayoutParams(-1, -1);
        // The side margins equal the 44-wide icon buttons plus slack, so the centred title stays
        // clear of back on the left and retry or saved on the right.
        headerTitleParams.setMargins(dp(contentDimension(48)), 0, dp(contentDimension(48)), 0);
        header.addView(headerTitle, headerTitleParams);
        Button back = MarkerView.button(context, "", "back", callback::back); back.setBackground(null);
        back.setContentDescription("Back"); header.addView(back, new FrameLayout.LayoutParams(dp(contentDimension(44)), -1, Gravity.START));
        account = label(context, "SIGN IN REQUIRED", 12, 0xFFAEBBB2, false); account.setGravity(Gravity.CENTER_VERTICAL | Gravity.END); account.setVisibility(GONE);
        retry = MarkerView.button(context, "", "sync", callback::retry); retry.setContentDescription("Retry saved marker request");
        // Retry and saved share the right-hand slot; update() makes retry visible only in ERROR
        // and hides saved in ERROR, so at most one of them shows.
        retry.setBackground(null); header.addView(retry, new FrameLayout.LayoutParams(dp(contentDimension(44)), -1, Gravity.END));
        saved = MarkerView.button(context, "", "history", callback::savedSessions); saved.setBackground(null);
        saved.setContentDescription("Return to saved marker sessions on this device");
        header.addView(saved, new FrameLayout.LayoutParams(dp(contentDimension(44)), -1, Gravity.END));
        // The tap only asks the host for the other node; the label and node change only when the
        // host calls server().
        server = MarkerView.button(context, "NL ▾", "", () -> { if (state == null || !state.busy()) callback.chooseServer("NL".equals(node) ? "RU" : "NL"); });
        server.setBackground(null); server.setContentDescription("Choose the referee's server for a code or sign-in");

        // A zero height with weight 1 makes the scroll area fill the space between the header and
        // the progress bar and message.
        ScrollView scroll = MarkerLayout.scroll(context); addView(scroll, new LayoutParams(-1, 0, 1));
        content = new FrameLayout(context); scroll.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The entry, auth and confirmation panels fill the same FrameLayout; update() makes
        // exactly one of them visible.
        entry = MarkerView.column(context); entry.setGravity(Gravity.CENTER_VERTICAL); content.addView(entry, new FrameLayout.LayoutParams(-1, -1));
        title = label(context, "CONNECT TO THE MATCH", 21, 0xFFEFE7D1, true);
        title.setGravity(Gravity.CENTER); entry.addView(title, new LayoutParams(-1, dp(contentDimension(38))));
        detail = label(context, "Scan the invitation or enter its code.", 12, 0xFFAEBBB2, false);
        detail.setGravity(Gravity.CENTER); entry.addView(detail, new LayoutParams(-1, dp(contentDimension(28))));
        LinearLayout entryActions = MarkerView.column(context); LayoutParams entryActionsParams = new LayoutParams(-1, -2);
        entryActionsParams.topMargin = dp(contentDimension(14)); entry.addView(entryActions, entryActionsParams);
        LinearLayout scanBox = MarkerView.column(context); scanBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        scanBox.setBackground(MarkerView.surface(context, false)); entryActions.addView(scanBox, new LayoutParams(-1, dp(contentDimension(96))));
        // The tap re-reads the state, so it does nothing unless entry is allowed and a scanner is
        // available at that moment.
        scan = MarkerView.button(context, "SCAN QR", "scan", () -> { if (canEnter() && state.scanAvailable) callback.scan(); });
        scan.setTextSize(contentDimension(17));
        scan.setContentDescription("Scan referee invitation QR; camera opens only after this action");
        scan.setBackground(null); scanBox.addView(scan, new LayoutParams(-1, dp(contentDimension(64))));
        scanNote = label(context, "", 11, 0xFFAEBBB2, false); scanNote.setGravity(Gravity.CENTER);
        scanBox.addView(scanNote, new LayoutParams(-1, dp(contentDimension(30))));
        entryActions.addView(new View(context), new LayoutParams(-1, dp(contentDimension(18))));
        LinearLayout codeBox = MarkerView.column(context); codeBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        entryActions.addView(codeBox, new LayoutParams(-1, -2));
        // The current code is passed so the editor can start from it; it is "" when nothing has
        // been typed.
        code = MarkerView.button(context, "ENTER INVITE CODE", "", () -> { if (canEnter()) callback.editCode(state.code); });
        code.setContentDescription("Enter invitation code using the app keyboard");
        codeBox.addView(code, new LayoutParams(-1, dp(contentDimension(56))));
        // A lookup needs a ready code; update() shows this button only in ERROR with a ready code.
        lookup = MarkerView.button(context, "RETRY CODE", "search", () -> { if (canEnter() && state.codeReady) callback.lookup(state.code); });
        LayoutParams lookupParams = new LayoutParams(-1, dp(contentDimension(48))); lookupParams.topMargin = dp(contentDimension(8));
        codeBox.addView(lookup, lookupParams); codeBox.addView(server, new LayoutParams(-1, dp(contentDimension(48))));

        auth = MarkerView.column(context); auth.setGravity(Gravity.CENTER); content.addView(auth, new FrameLayout.LayoutParams(-1, -1));
        TextView authTitle = label(context, "MARKER REMOTE", 21, 0xFFEFE7D1, true);
        authTitle.setGravity(Gravity.CENTER); auth.addView(authTitle, new LayoutParams(-1, dp(contentDimension(42))));
        authDetail = label(context, "Sign in to connect to the match.", 13, 0xFFAEBBB2, false); authDetail.setGravity(Gravity.CENTER);
        authDetail.setSingleLine(false); authDetail.setMaxLines(3); auth.addView(authDetail, new LayoutParams(-1, dp(contentDimension(68))));
        // Sign-in is allowed before any state arrives, because a null state is not busy.
        signIn = MarkerView.button(context, "SIGN IN", "", () -> { if (state == null || !state.busy()) callback.signIn(); });
        LayoutParams signInParams = new LayoutParams(dp(contentDimension(220)), dp(contentDimension(52))); signInParams.topMargin = dp(contentDimension(16)); auth.addView(signIn, signInParams);

        confirmation = MarkerView.column(context); confirmation.setGravity(Gravity.CENTER_VERTICAL); content.addView(confirmation, new FrameLayout.LayoutParams(-1, -1));
        confirmationTitle = label(context, "COLLECT DATA FOR THIS MATCH", 21, 0xFFEFE7D1, true);
        confirmationTitle.setGravity(Gravity.CENTER); confirmationTitle.setSingleLine(false); confirmationTitle.setMaxLines(2); confirmation.addView(confirmationTitle, new LayoutParams(-1, dp(contentDimension(58))));
        match = new MarkerView.ReadOnlyStrip(context); LayoutParams matchParams = new LayoutParams(-1, dp(contentDimension(88)));
        matchParams.topMargin = dp(contentDimension(8)); matchParams.bottomMargin = dp(contentDimension(10)); confirmation.addView(match, matchParams);
        expiry = label(context, "", 12, 0xFFAEBBB2, false); expiry.setGravity(Gravity.CENTER); confirmation.addView(expiry, new LayoutParams(-1, dp(contentDimension(30))));
        LinearLayout confirmationActions = MarkerView.line(context); confirmationActions.setGravity(Gravity.CENTER); LayoutParams confirmationActionsParams = new LayoutParams(-1, dp(contentDimension(52)));
        confirmationActionsParams.topMargin = dp(contentDimension(10)); confirmation.addView(confirmationActions, confirmationActionsParams);
        // The cast assumes MarkerView.button returns a SetupControls.CentredButton; any other type
        // would throw ClassCastException here.
        cancel = MarkerView.button(context, "CANCEL", "close", () -> { if (state != null && !state.busy()) callback.cancelInvitation(); });
        ((SetupControls.CentredButton) cancel).iconColor(0xFFC7464A);
        confirmationActions.addView(cancel, new LayoutParams(0, -1, 1));
        confirmationActions.addView(new View(context), new LayoutParams(dp(contentDimension(10)), -1));
        // canJoin() checks expiry again at tap time, so a tap between two ticks after expiry is
        // ignored.
        join = MarkerView.button(context, "COLLECT DATA", "check", () -> { if (canJoin()) callback.join(state.invitation.id); });
        ((SetupControls.CentredButton) join).iconColor(0xFF77BB91);
        confirmationActions.addView(join, new LayoutParams(0, -1, 1));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
        // The progress bar is set INVISIBLE rather than GONE when idle, so the message below it
        // does not jump.
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF77BB91)); addView(progress, new LayoutParams(-1, dp(2)));
        // The polite live region makes screen readers announce status text when update() changes
        // it.
        message = label(context, "", 12, 0xFFAEBBB2, false); message.setGravity(Gravity.CENTER); message.setSingleLine(false); message.setMaxLines(2); message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); addView(message, new LayoutParams(-1, dp(contentDimension(40))));
        // Rendering a null state shows the auth panel, hides saved, leaves retry invisible and
        // disables entry and join.
        update(null);
    }

    /** Server time of the current state, advanced by the time elapsed since it arrived. */
    private long now() { return state != null ? state.nowMs + Math.max(0, SystemClock.elapsedRealtime() - receivedAt) : 0; }

    private void updateExpiry() {
        if (state != null && state.invitation != null) {
            // For example, with an expiry of 1,060,000 and now at 1,003,500, the label reads
            // EXPIRES IN followed by remainingTime's text; at or past the expiry it turns red and
            // reads INVITATION EXPIRED.
            long now = now(); boolean expired = state.invitation.expiresAtMs <= now;
            expiry.setText(expired ? "INVITATION EXPIRED" : "EXPIRES IN " + MarkerPresentation.remainingTime(state.invitation.expiresAtMs, now));
            expiry.setTextColor(expired ? 0xFFC7464A : 0xFFAEBBB2);
        }
        // Re-evaluating join on every tick disables it once the invitation expires, even if the
        // host sends no new state.
        if (join != null) join.setEnabled(canJoin());
    }

    /**
     * Removing before posting stops a second attach from starting a parallel tick chain that would
     * double the rate.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); clock.removeCallbacks(tick); clock.post(tick); }
    @Override protected void onDetachedFromWindow() { clock.removeCallbacks(tick); super.onDetachedFromWindow(); }

    public void update(State next) {
        // Resetting receivedAt here makes now() count from this state's nowMs rather than from an
        // older one.
        state = next; receivedAt = SystemClock.elapsedRealtime();
        boolean signedIn = next != null && next.signedIn;
        // An invitation in any stage other than CONFIRM or JOINING leaves the entry panel showing.
        boolean invited = signedIn && next.invitation != null && (next.stage == Stage.CONFIRM || next.stage == Stage.JOINING);
        auth.setVisibility(signedIn ? GONE : VISIBLE); entry.setVisibility(signedIn && !invited ? VISIBLE : GONE); confirmation.setVisibility(invited ? VISIBLE : GONE);
        account.setText(signedIn ? (next.accountLabel.isEmpty() ? "SIGNED IN" : next.accountLabel) :
                next != null && next.savedSessionsAvailable ? "OFFLINE ACCOUNT" : "SIGN IN REQUIRED");
        authDetail.setText(next != null && next.savedSessionsAvailable
                ? "Sign in to join a new match. Saved sessions remain available offline."
                : "Sign in to connect to the match.");
        progress.setVisibility(next != null && next.busy() ? VISIBLE : INVISIBLE);
        signIn.setEnabled(next == null || !next.busy()); retry.setVisibility(next != null && next.stage == Stage.ERROR ? VISIBLE : INVISIBLE);
        retry.setEnabled(next != null && !next.busy());
        saved.setVisibility(next != null && next.savedSessionsAvailable && next.stage != Stage.ERROR
                ? VISIBLE : GONE);
        saved.setEnabled(next != null && next.savedSessionsAvailable && !next.busy());
        // canEnter() is false for a null state, so the && short-circuits before next.scanAvailable
        // is read.
        scan.setEnabled(canEnter() && next.scanAvailable); scanNote.setText(next != null && next.scanAvailable ? "Camera opens on tap" : "Use the invitation code");
        code.setText(next != null && !next.code.isEmpty() ? next.code : "ENTER INVITE CODE"); code.setEnabled(canEnter());
        // Like scan, this relies on canEnter() short-circuiting before codeReady is read on a null
        // state.
        lookup.setEnabled(canEnter() && next.codeReady);
        title.setText(next != null && next.stage == Stage.CHECKING ? "CHECKING INVITATION…" : "CONNECT TO A MATCH");
        lookup.setVisibility(next != null && next.stage == Stage.ERROR && next.codeReady ? VISIBLE : GONE);
        // The match strip and countdown are refreshed only while the confirmation panel is
        // visible.
        if (invited) { Invitation invitation = next.invitation; match.update(invitation.match); confirmationTitle.setText("COLLECT DATA FOR THIS MATCH"); updateExpiry(); }
        cancel.setEnabled(next != null && !next.busy()); join.setEnabled(canJoin()); join.setText(next != null && next.stage == Stage.JOINING ? "CONNECTING…" : "COLLECT DATA"); join.setBackground(MarkerView.surface(getContext(), false));
        // The host's message takes priority; otherwise CHECKING and JOINING show a default line
        // and other stages show nothing.
        message.setText(next == null ? "" : !next.message.isEmpty() ? next.message : next.stage == Stage.CHECKING ? "Checking this invitation with the match server." : next.stage == Stage.JOINING ? "Connecting…" : "");
        message.setTextColor(next != null && next.stage == Stage.ERROR ? 0xFFC7464A : 0xFFAEBBB2);
        server.setEnabled(next == null || !next.busy());
    }

    /** Selects the marker server node and updates the server button. */
    public void server(String origin) {
        // The origin is passed to MarkerInvite before the label changes; "NL" reads SERVER 1 and
        // any other value reads SERVER 2.
        MarkerInvite.origin(origin); node = origin;
        server.setText("NL".equals(node) ? "SERVER 1" : "SERVER 2");
        server.setContentDescription("Marker server " + node + ". Tap to choose " +
                ("NL".equals(node) ? "RU" : "NL") +
                " without switching your referee account.");
    }
    /**
     * Entry is allowed only when signed in, not busy, and in ENTRY or ERROR.
     */
    private boolean canEnter() { return state != null && state.signedIn && !state.busy() && (state.stage == Stage.ENTRY || state.stage == Stage.ERROR); }
    /**
     * JOINING is excluded so a second join cannot start while one is in progress, and expiry uses
     * the advancing now().
     */
    private boolean canJoin() { return state != null && state.signedIn && state.stage == Stage.CONFIRM && state.invitation != null && state.invitation.expiresAtMs > now(); }
    /**
     * The text size passed to MarkerView.text is replaced with the metrics-scaled size.
     */
    private TextView label(Context context, String text, int size, int color, boolean bold) { TextView view = MarkerView.text(context, text, size, color, bold); view.setTextSize(contentDimension(size)); return view; }
    private static String clean(String value) { return value == null ? "" : value; }
    private int contentDimension(int dp) { return metrics.content(dp); }
    private int dp(float value) { return MatchArchiveView.dp(getContext(), value); }
}
