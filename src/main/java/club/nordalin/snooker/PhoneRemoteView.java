/*
 * Builds a portrait referee keypad that mirrors a remote scoring session and turns touches into
 * SnookerRemote actions sent through a Callback. Each session State arrives through update(),
 * which stores the board and allowed actions and switches between the ball keypad and a decision
 * panel. It also relabels, shows and enables every key, and follows a pending red-count change
 * until the board confirms it. A touch reaches dispatch() directly, through the shared
 * SnookerRemote hold policy polled by a repeating runnable, or through per-key ball and undo press
 * helpers. dispatch() disables input until the next ready state, and cancelTouches() bumps a
 * generation counter so hold triggers already queued are dropped. One main-looper Handler runs all
 * hold timers and timed footer refreshes, and suspend() and detaching clear it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONObject;

final class PhoneRemoteView extends LinearLayout {
    /**
     * Device id passed to every policy onDown/onUp call, so all keys of this view count as one
     * touch device in the shared policy.
     */
    private static final String DEVICE = "phone-touch";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * input() is the only path for key actions; the default details() answers at once with a null
     * payload and an upgrade message, and the default correction() ignores the fields.
     */
    interface Callback {
        void input(SnookerRemote.Action action); void retry(); void signIn(); void back();
        default void details(String kind, int requestVersion, long requestSerial, DirectRefereeClient.DetailsReply callback) {
            callback.received(null, "Update the controlling device to use Edit score.");
        }
        default void correction(JSONObject fields) {}
    }
    private final PhoneRemoteScoreboard scoreboard;
    private final TextView headerTitle, status, feedback; private final LinearLayout keypad, decision, blueAdjust; private final LinearLayout decisionFouls, decisionChoices, decisionActions; private final CloseButton close; private final HoldButton holdButton;
    private final TextView tieTitle, decisionTitle, decisionGuide; private final SetupControls.CentredButton cancelMatch, retry; private final WinnerCard[] winnerCards = new WinnerCard[2]; private final InventoryRow inventory; private String controlCaption = "";
    private final ArrayList<RemoteButton> keys = new ArrayList<>();
    private final SharedPreferences inputPreferences;
    private final ArrayList<LinearLayout> keyRows = new ArrayList<>(); private final ArrayList<Float> rowWeights = new ArrayList<>();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); private final Rect headerInk = new Rect();
    private final float scale; private final Drawable redConfirmation = ClubStyle.ballIcon(1, true);
    /**
     * latest is the last State received and is read by renderConnection(); enabled goes false on
     * every dispatch and becomes true again only when update() sees state.ready.
     */
    private PhoneRemoteSessionClient.State latest; private PhoneRemoteBoard board; private PhoneRemoteBoard pendingRedBoard; private RefereeDetailsView detailsView; private RemoteButton redInput, colorInput; private boolean enabled, dialogMode, awaiting, signIn, holdBalls, blueMode, redAcknowledged; private ClubDialog controlsDialog;
    /**
     * generation increases on each cancelTouches(); errorUntil and noticeUntil are uptime
     * deadlines for the footer; the pendingRed fields track one outstanding reds +/- request.
     */
    private long generation, errorUntil, noticeUntil, resultSerial, pendingRedSerial, redConfirmationAt, redRequestDeadline; private int pendingRedAdjustment, confirmedRedCount, safeTop, safeBottom, safeLeft, safeRight; private String inputError = "";
    private EnumSet<SnookerRemote.Action> actions = EnumSet.noneOf(SnookerRemote.Action.class); private String contextId = ""; private final SnookerRemote policy = new SnookerRemote();
    /**
     * Polls the policy with the current generation, drops triggers tagged with an older
     * generation, and re-posts itself every 16 ms while the policy still reports a future
     * deadline; it stops at once when input is disabled.
     */
    private final Runnable holds = new Runnable() { @Override public void run() {
        if (!enabled) return;
        for (SnookerRemote.Trigger trigger : policy.poll(SystemClock.uptimeMillis(), generation))
            if (trigger.contextGeneration == generation) dispatch(trigger.action);
        if (policy.nextDeadlineMillis() >= 0) handler.postDelayed(this, 16);
    }};
    private final Callback callback_;

    /**
     * Builds the column top to bottom: header, scoreboard, retry button, a weighted frame stacking
     * the keypad over the decision panel (update() shows one of them), a rule line and a two-label
     * footer.
     */
    PhoneRemoteView(Context context, Callback callback) {
        super(context); setSoundEffectsEnabled(false); callback_ = callback;
        Configuration configuration = getResources().getConfiguration();
        // Screens whose smaller side is at least 600 dp get a 1.25 scale that f() and every text
        // size apply; a 48 dp header button becomes 60 dp there.
        scale = Math.min(configuration.screenWidthDp, configuration.screenHeightDp) >= 600 ? 1.25f : 1;
        // Starts fully transparent; onMeasure() sets alpha to 1 only when the measured height is
        // at least the width.
        setOrientation(VERTICAL); setPadding(f(14), f(16), f(14), f(10)); setBackgroundColor(0xff0b1110); setMotionEventSplittingEnabled(true); setAlpha(0);

        // Persisted choice of whether balls need a hold; the default true means a ball must be
        // held before it is entered.
        inputPreferences = context.getSharedPreferences("referee-touch-input", 0);
        holdBalls = inputPreferences.getBoolean("holdBalls", true);
        LinearLayout header = row(); header.setTag("phone-remote-header"); LayoutParams rowLayout;
        holdButton = new HoldButton(context); rowLayout = new LayoutParams(f(48), f(48));
        header.addView(holdButton, rowLayout);
        headerTitle = label("REFEREE REMOTE", 18, 0xffefe7d1); headerTitle.setTag("phone-remote-title");
        headerTitle.setTypeface(ClubStyle.bold(context)); headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setSingleLine();
        headerTitle.setAutoSizeTextTypeUniformWithConfiguration(Math.round(13 * scale), Math.round(18 * scale), 1, TypedValue.COMPLEX_UNIT_SP);
        header.addView(headerTitle, new LayoutParams(0, f(48), 1));

        close = new CloseButton(context);
        header.addView(close, new LayoutParams(f(48), f(48)));
        addView(header);
        scoreboard = new PhoneRemoteScoreboard(context);
        rowLayout = new LayoutParams(-1, f(144)); rowLayout.topMargin = f(4); rowLayout.bottomMargin = f(12); addView(scoreboard, rowLayout);

        retry = control("RETRY", "sync", "Retry remote connection", () -> { if (signIn) callback_.signIn(); else callback_.retry(); });
        retry.setVisibility(GONE); rowLayout = new LayoutParams(-1, f(48)); rowLayout.bottomMargin = f(8); addView(retry, rowLayout);
        // Weight 1 with zero height lets the keypad frame take whatever height the header,
        // scoreboard, retry and footer leave.
        FrameLayout keypadFrame = new FrameLayout(context); addView(keypadFrame, new LayoutParams(-1, 0, 1));
        keypad = new LinearLayout(context); keypad.setOrientation(VERTICAL); keypad.setMotionEventSplittingEnabled(true); keypad.setTag("phone-remote-keypad");
        keypadFrame.addView(keypad, new FrameLayout.LayoutParams(-1, -1));

        tieTitle = label("", 18, 0xffefe7d1); tieTitle.setTag("phone-remote-tiebreak-title"); tieTitle.setTypeface(ClubStyle.bold(context));
        tieTitle.setGravity(Gravity.CENTER); tieTitle.setSingleLine();
        tieTitle.setAutoSizeTextTypeUniformWithConfiguration(Math.round(12 * scale), Math.round(18 * scale), 1, TypedValue.COMPLEX_UNIT_SP);
        tieTitle.setVisibility(GONE); keypad.addView(tieTitle, new LayoutParams(-1, f(48)));
        // Rows added to this.keypad through addRow are recorded with their weights, because
        // configureRows() later toggles between those weights and fixed heights.
        inventory = new InventoryRow(context); inventory.setTag("phone-remote-inventory"); addRow(keypad, inventory, 0.93f, 0);
        blueAdjust = row(); blueAdjust.setTag("phone-remote-blue-actions");
        // These reuse codes 156 and 155 already taken by the inventory row, so key() tags them as
        // decision keys; the explicit tags set here replace that.
        key(blueAdjust, 156, "MISS", "", 0, 1).setTag("phone-remote-blue-key-156"); key(blueAdjust, 155, "POT", "", 0, 1).setTag("phone-remote-blue-key-155");
        addRow(keypad, blueAdjust, 0.95f, 0);
        // Codes 151, 152, 153 and 157 are the foul keys; onDraw renders them as a small FOUL label
        // over the penalty value in the caption.
        LinearLayout row = row(); key(row, 151, "7", "", 0, 1); key(row, 152, "6", "", 0, 1);
        key(row, 153, "5", "", 0, 1); key(row, 157, "4", "", 0, 1); addRow(keypad, row, 0.93f);
        // Code 158 with ball 1 is the RED key; key() keeps it as redInput, whose ball diameter
        // sizes the red icons in the inventory and on the reds +/- keys.
        row = row(); key(row, 158, "RED", "", 1, 1); addRow(keypad, row, 0.95f, 12);
        row = row(); key(row, 147, "YELLOW", "", 2, 1); key(row, 146, "GREEN", "", 3, 1);
        key(row, 145, "BROWN", "", 4, 1); addRow(keypad, row, 1);
        row = row(); key(row, 150, "BLUE", "", 5, 1); key(row, 149, "PINK", "", 6, 1);
        key(row, 148, "BLACK", "", 7, 1); addRow(keypad, row, 1);
        // ActionRow fixes the two widths itself in onMeasure, so the weights 2 and 1 given here
        // are replaced there.
        ActionRow actions = new ActionRow(context); actions.setTag("phone-remote-action-row");
        key(actions, 144, "SWITCH", "", 0, 2); key(actions, 160, "END FRAME", "", 0, 1);
        addRow(keypad, actions, 1.25f, 12);

        // The decision panel fills the same frame as the keypad and starts GONE.
        decision = new LinearLayout(context); decision.setTag("phone-remote-decision"); decision.setOrientation(VERTICAL); decision.setGravity(Gravity.CENTER); decision.setVisibility(GONE); keypadFrame.addView(decision, new FrameLayout.LayoutParams(-1, -1));
        decisionTitle = label("", 22, 0xffefe7d1); decisionTitle.setTypeface(ClubStyle.bold(context)); decisionTitle.setGravity(Gravity.CENTER); decisionTitle.setSingleLine(); decisionTitle.setAutoSizeTextTypeUniformWithConfiguration(Math.round(13 * scale), Math.round(22 * scale), 1, TypedValue.COMPLEX_UNIT_SP); decision.addView(decisionTitle, new LinearLayout.LayoutParams(-1, f(60)));
        decisionGuide = label("", 12, 0xffaebbb2); decisionGuide.setGravity(Gravity.CENTER); decisionGuide.setMaxLines(3); decision.addView(decisionGuide, new LinearLayout.LayoutParams(-1, f(48)));
        decisionChoices = row(); for(int side = 0; side < 2; side++) {
            WinnerCard card = new WinnerCard(context, side); winnerCards[side] = card;
            rowLayout = new LayoutParams(0, -1, 1); if(side > 0) rowLayout.leftMargin = f(10);
            decisionChoices.addView(card, rowLayout);
        }
        decision.addView(decisionChoices, new LinearLayout.LayoutParams(-1, f(150)));
        // Routed through dispatch(), so the tap does nothing unless CONTROL_CANCEL_MATCH is in the
        // current action set.
        cancelMatch = control("CANCEL MATCH", "close", "Select no result, then confirm End match", () -> dispatch(SnookerRemote.Action.CONTROL_CANCEL_MATCH));
        cancelMatch.setTag("phone-remote-cancel-match"); cancelMatch.setTextColor(0xffc7464a); cancelMatch.iconColor(0xffc7464a);
        cancelMatch.setBackground(ProfilePressFeedback.surface(context)); cancelMatch.setVisibility(GONE);
        rowLayout = new LayoutParams(-1, f(48)); rowLayout.topMargin = f(8); decision.addView(cancelMatch, rowLayout);
        // Second copies of the foul codes; since those codes already exist, key() tags these with
        // the decision-key prefix.
        decisionFouls = row(); key(decisionFouls, 151, "7", "", 0, 1); key(decisionFouls, 152, "6", "", 0, 1);
        key(decisionFouls, 153, "5", "", 0, 1); key(decisionFouls, 157, "4", "", 0, 1);
        decision.addView(decisionFouls, new LinearLayout.LayoutParams(-1, f(64)));
        // Weighted empty spacer that pushes the undo and confirm rows to the bottom of the panel.
        decision.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1));
        // Code 144 is already registered by the SWITCH key, so this UNDO key gets the tag
        // phone-remote-decision-key-144, which is what dedicatedUndo() checks.
        LinearLayout decisionUndo = row(); decisionUndo.setTag("phone-remote-decision-undo"); key(decisionUndo, 144, "UNDO", "", 0, 1);
        decision.addView(decisionUndo, new LinearLayout.LayoutParams(-1, f(58)));
        decisionActions = row(); decisionActions.setTag("phone-remote-decision-actions");
        key(decisionActions, 156, "CANCEL", "", 0, 1); key(decisionActions, 155, "CONFIRM", "", 0, 1);
        rowLayout = new LayoutParams(-1, f(64)); rowLayout.topMargin = f(16); rowLayout.bottomMargin = f(20); decision.addView(decisionActions, rowLayout);

        View rule = new View(context); rule.setTag("phone-remote-footer-rule"); rule.setBackgroundColor(0xff38423e); rowLayout = new LayoutParams(-1, f(1));
        rowLayout.topMargin = f(12); addView(rule, rowLayout);
        FrameLayout footer = new FrameLayout(context);
        // Status and feedback overlap in one frame; renderConnection() shows exactly one of them
        // at a time.
        status = label("CONNECTING…", 11, 0xffaebbb2); status.setGravity(Gravity.CENTER); status.setMaxLines(2); status.setTag("phone-remote-status"); footer.addView(status, new FrameLayout.LayoutParams(-1, -1));
        feedback = label("", 11, 0xffaebbb2); feedback.setTag("phone-remote-feedback"); feedback.setGravity(Gravity.CENTER); feedback.setMaxLines(2); feedback.setVisibility(INVISIBLE); footer.addView(feedback, new FrameLayout.LayoutParams(-1, -1));
        addView(footer, new LayoutParams(-1, f(46)));
        setContentDescription("Referee phone remote. Match scoreboard and protected input buttons.");
    }

    /**
     * Keeps the larger of the system window inset and, from API 28, the display cutout safe inset
     * on each side, then requests layout so onMeasure() turns them into padding.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        safeTop = insets.getSystemWindowInsetTop(); safeBottom = insets.getSystemWindowInsetBottom();
        safeLeft = insets.getSystemWindowInsetLeft(); safeRight = insets.getSystemWindowInsetRight();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            safeTop = Math.max(safeTop, insets.getDisplayCutout().getSafeInsetTop());
            safeBottom = Math.max(safeBottom, insets.getDisplayCutout().getSafeInsetBottom());
            safeLeft = Math.max(safeLeft, insets.getDisplayCutout().getSafeInsetLeft());
            safeRight = Math.max(safeRight, insets.getDisplayCutout().getSafeInsetRight());
        }
        requestLayout(); return insets;
    }

    @Override protected void onMeasure(int width, int height) {
        int measuredWidth = MeasureSpec.getSize(width), measuredHeight = MeasureSpec.getSize(height);
        // Side padding centres the content at no more than 600 scaled dp: with scale and density
        // 1, a 1000 px width gives 200 px per side, while 400 px gives a negative value and falls
        // back to 14.
        int side = Math.max(f(14), (measuredWidth - f(600)) / 2);
        setPadding(safeLeft + side, f(16) + safeTop, side + safeRight, f(10) + safeBottom);
        // The remote is only shown in portrait.
        super.onMeasure(width, height); setAlpha(measuredHeight >= measuredWidth ? 1 : 0);
    }

    void update(PhoneRemoteSessionClient.State state) {
        // The details view, when open, receives context, readiness and pending state on every
        // update, not only on changes.
        latest = state; if(detailsView != null) detailsView.update(state.contextId, state.ready, state.pending);
        // A new context, loss of readiness while input was enabled, a dialog toggle or any change
        // in the action set closes the controls menu and cancels touches, so a press begun under
        // the old state cannot fire.
        if(!contextId.equals(state.contextId) || enabled && !state.ready
                || dialogMode != state.dialogContext || !actions.equals(state.actions)) {
            if(controlsDialog != null) { controlsDialog.dismiss(); controlsDialog = null; }
            cancelTouches(true); contextId = state.contextId;
        }
        dialogMode = state.dialogContext; policy.setDialogContext(dialogMode); enabled = state.ready; signIn = state.signIn;
        // The action set is cloned so suspend() can clear this view's copy without touching the
        // State; previousReds is -1 when there was no earlier board.
        awaiting = state.pending; actions = state.actions.clone(); int previousReds = board == null ? -1 : board.redsRemaining;
        // The red counter animates only when both the old and new boards are known and their red
        // counts differ.
        board = state.board; if(board != null && previousReds >= 0 && previousReds != board.redsRemaining)
            inventory.count.changed(previousReds);
        updateRedConfirmation(state, SystemClock.uptimeMillis());
        scoreboard.update(board, !"OFFLINE".equals(state.stage) && !"CLOSED".equals(state.stage), state.contextId);
        // Finished matches and frame intervals get a 184 dp scoreboard instead of 144 dp.
        boolean flow = board != null && ("FINISHED".equals(board.status) || "FRAME_INTERVAL".equals(board.status));
        LayoutParams layout = (LayoutParams) scoreboard.getLayoutParams(); int height = f(flow ? 184 : 144);
        if(layout.height != height) { layout.height = height; scoreboard.setLayoutParams(layout); }
        // Blue mode comes from the board, or from a dialog offering POT_5 without POT_1 or POT_7;
        // in that mode keys 155 and 156 read POT and MISS.
        blueMode = PhoneRemoteControls.blue(board)
                || dialogMode && actions.contains(SnookerRemote.Action.POT_5)
                && !actions.contains(SnookerRemote.Action.POT_1) && !actions.contains(SnookerRemote.Action.POT_7);
        // Shown during sign-in or when offline; the click handler set in the constructor chooses
        // signIn() or retry() from the signIn field at tap time.
        retry.setVisibility(state.signIn || "OFFLINE".equals(state.stage) ? VISIBLE : GONE);
        retry.setText(state.signIn ? "SIGN IN" : "CHECK CONNECTION");
        retry.icon(state.signIn ? "profile" : "sync");
        retry.setTextColor(state.signIn ? 0xffefe7d1 : 0xffc7464a);
        // Per key, visibility and enablement come from PhoneRemoteControls; ball keys stay fully
        // opaque when disabled because their sphere is dimmed in onDraw, while the others fade to
        // 0.28 alpha.
        for(RemoteButton button : keys) {
            boolean boardEnabled = enabled && PhoneRemoteControls.keyEnabled(button.code, dialogMode, actions);
            button.setVisibility(PhoneRemoteControls.keyVisible(button.code, dialogMode, actions, board)
                    ? VISIBLE : GONE);
            // Only the dedicated undo key sits in the decision-undo row, so this hides the whole
            // row whenever UNDO is not offered.
            if("phone-remote-decision-undo".equals(((View)button.getParent()).getTag()))
                ((View)button.getParent()).setVisibility(actions.contains(SnookerRemote.Action.UNDO) ? VISIBLE : GONE);
            button.setEnabled(boardEnabled); button.setAlpha(button.ball > 0 || boardEnabled ? 1 : 0.28f);
            button.setContentDescription((button.ball > 0 ? "Pot " : "") + button.caption() + ". "
                    + button.hint());
            button.invalidate();
        }
        // A new result serial sets the error text only for failures, pulses ACCEPTED or REJECTED
        // when there is a result, and after 5 s re-renders the footer if no newer result arrived,
        // by which time errorUntil has passed and the error clears.
        if(state.resultSerial != resultSerial) {
            resultSerial = state.resultSerial; inputError = PhoneRemoteFeedback.isFailure(state.result) ? state.message : "";
            if(!state.result.isEmpty()) pulse(this, inputError.isEmpty() ? "ACCEPTED" : "REJECTED");
            errorUntil = SystemClock.uptimeMillis() + 5000; final long serial = resultSerial;
            handler.postDelayed(() -> { if(serial == resultSerial) renderConnection(); }, 5000); }
        // A dialog context outside blue mode replaces the keypad with the decision panel.
        boolean tiedDialog = dialogMode && !blueMode;
        keypad.setVisibility(tiedDialog ? GONE : VISIBLE); decision.setVisibility(tiedDialog ? VISIBLE : GONE);
        scoreboard.setAlpha(1); configureRows();
        if(tiedDialog) {
            // Title precedence: a CLOCK_REVIEW decision shows CLOCKS HELD, then the starter tie
            // title, then the board's own decision title, else MATCH DECISION.
            boolean starter = PhoneRemoteControls.starter(board); boolean winnerSelection = board != null && !board.decisionTitle.isEmpty();
            boolean adjudication = board != null && "CLOCK_REVIEW".equals(board.details.decisionKind);
            decisionTitle.setText(adjudication ? "CLOCKS HELD"
                    : starter ? PhoneRemoteControls.tieTitle(board)
                    : winnerSelection ? board.decisionTitle : "MATCH DECISION");
            decisionChoices.setVisibility(winnerSelection || starter ? VISIBLE : GONE);
            decisionGuide.setText(adjudication ? "Undo keeps elapsed time. Review clocks on the controlling device, then resume with those values."
                    : starter ? "Choose player to start" : winnerSelection
                    ? board.decisionWinner >= 0 ? "Confirm the selected winner."
                            : "END MATCH".equals(board.decisionTitle)
                            ? "No winner selected. Confirming cancels the match."
                            : "Choose the frame winner." : "Confirm or cancel the action on the controlling device.");
            boolean fouls = actions.contains(SnookerRemote.Action.FOUL_4) || actions.contains(SnookerRemote.Action.FOUL_5) || actions.contains(SnookerRemote.Action.FOUL_6) || actions.contains(SnookerRemote.Action.FOUL_7);
            decisionFouls.setVisibility(fouls ? VISIBLE : GONE);
            // For choosing the starter each card needs its own POT_1 or POT_2 action; for winner
            // selection both cards depend on PLAY_SWITCH.
            for(WinnerCard card : winnerCards) {
                card.setEnabled(enabled && actions.contains(starter
                        ? card.side == 0 ? SnookerRemote.Action.POT_1 : SnookerRemote.Action.POT_2
                        : SnookerRemote.Action.PLAY_SWITCH));
                card.invalidate();
            }
        }
        // The cancel button shows in the decision panel when PhoneRemoteControls allows it and is
        // drawn as selected while no winner is chosen; its ripple background is rebuilt only when
        // that selection changes.
        boolean cancelVisible = PhoneRemoteControls.cancelMatch(board, actions);
        cancelMatch.setVisibility(tiedDialog && cancelVisible ? VISIBLE : GONE);
        cancelMatch.setEnabled(enabled && cancelVisible); boolean selected = cancelVisible && board.decisionWinner < 0;
        if(cancelMatch.isSelected() != selected) { cancelMatch.setSelected(selected);
            cancelMatch.setBackground(ProfilePressFeedback.ripple(
                    ColorStateList.valueOf(0x20ffffff),
                    SetupControls.nameCardSurface(getContext(), selected), null)); }
        // The caption of the last menu action survives until the session is idle again outside a
        // dialog, and meanwhile titles a decision panel whose board carries no title.
        if(!dialogMode && state.ready && !state.pending) controlCaption = "";
        if(tiedDialog && board != null && board.decisionTitle.isEmpty() && !controlCaption.isEmpty()) {
            decisionTitle.setText(controlCaption); decisionGuide.setText("Confirm or cancel on either device.");
        }
        inventory.controls.setVisibility(controlsVisible(dialogMode, state.ready, PhoneRemoteControls.hasMenu(actions),
                board != null, state.detailsVersion) ? VISIBLE : GONE);
        inventory.controls.setEnabled(enabled && PhoneRemoteControls.hasMenu(actions));
        // The footer is rendered last so it reflects the readiness and result just stored.
        renderConnection(); holdButton.invalidate(); inventory.count.invalidate(); inventory.invalidate();
    }

    /**
     * Precedence: an input error within its 5 s window, then a hold-protection notice while ready
     * and idle, then CONNECTED, CONFIRMING…, or the state's message or stage name; only CONNECTING
     * keeps the grey colour among the last.
     */
    private void renderConnection() {
        if(latest == null) return; long now = SystemClock.uptimeMillis();
        boolean errorVisible = !inputError.isEmpty() && now < errorUntil;
        boolean noticeVisible = !errorVisible && latest.ready && !latest.pending && now < noticeUntil;
        feedback.setVisibility(noticeVisible ? VISIBLE : INVISIBLE); status.setVisibility(noticeVisible ? INVISIBLE : VISIBLE);
        if(errorVisible) { status.setText(inputError); status.setTextColor(0xffc7464a); }
        else if(latest.ready) { status.setText("CONNECTED"); status.setTextColor(0xff77bb91); }
        else if(latest.pending) { status.setText("CONFIRMING…"); status.setTextColor(0xffaebbb2); }
        else { status.setText(latest.message.isEmpty() ? latest.stage : latest.message);
            status.setTextColor("CONNECTING".equals(latest.stage) ? 0xffaebbb2 : 0xffc7464a); }
    }

    /**
     * Visibility here depends on the first argument alone: the controls tile shows whenever no
     * dialog context is active.
     */
    static boolean controlsVisible(boolean active, boolean ready, boolean menu,
            boolean board, int detailsVersion) {
        return !active;
    }

    private void showControls() {
        // Opens nothing while input is disabled, in a dialog context, or when a menu is already
        // open.
        if(!enabled || dialogMode || controlsDialog != null) return;
        LinearLayout menuView = new LinearLayout(getContext()); menuView.setOrientation(VERTICAL); LayoutParams layout;
        // The context id at opening time; a row tapped after the context has changed is ignored.
        String menuGeneration = contextId;
        for(SnookerRemote.Action action : PhoneRemoteControls.menu(actions, board)) {
            boolean destructive = action == SnookerRemote.Action.CONTROL_END_MATCH; final String caption = PhoneRemoteControls.menuCaption(action, board);
            Button row = MarkerView.button(getContext(), caption, PhoneRemoteControls.menuIcon(action, board),
                    () -> {
                // Re-checks readiness, context and the action at tap time because the state can
                // change while the menu is open; the menu is dismissed before acting.
                if(!enabled || !menuGeneration.equals(contextId) || !actions.contains(action)) return;
                ClubDialog dialog = controlsDialog; controlsDialog = null;
                if(dialog != null) dialog.dismiss();
                controlCaption = caption;
                // Edit score and match log open the details view instead of being sent as input;
                // every other row goes through dispatch().
                pulse(this); if(action == SnookerRemote.Action.CONTROL_EDIT_SCORE
                        || action == SnookerRemote.Action.CONTROL_MATCH_LOG) showDetails(action);
                else dispatch(action);
            });
            row.setTag("phone-remote-controls:" + action.name());
            row.setEnabled(actions.contains(action)); row.setAlpha(row.isEnabled() ? 1 : 0.3f);
            row.setTextColor(destructive ? 0xffc7464a : 0xffefe7d1);
            ((SetupControls.CentredButton) row).iconColor(destructive ? 0xffc7464a : 0xffefe7d1);
            layout = new LayoutParams(-1, f(52)); if(menuView.getChildCount() > 0) layout.topMargin = f(10);
            menuView.addView(row, layout);
        }
        // Controllers reporting a details version below 1 get an EDIT SCORE row that only explains
        // an update is required.
        if(latest != null && latest.detailsVersion < 1) {
            Button update = MarkerView.button(getContext(), "EDIT SCORE", "update", () -> new ClubDialog.Builder(getContext()).setTitle("UPDATE REQUIRED").setMessage("Update the controlling device to use Edit score.").setPositiveButton("OK", null).create().show());
            update.setTag("phone-remote-controls-update"); menuView.addView(update, new LayoutParams(-1, f(52)));
        }
        // When no row was built the menu is not shown at all.
        if(menuView.getChildCount() == 0) return;
        ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(false); scroll.addView(menuView);
        controlsDialog = new ClubDialog.Builder(getContext()).setTitle("CONTROLS").setView(scroll).create();
        // Clears the field only if it still holds this dialog, so dismissing an older dialog
        // cannot forget a newer one.
        controlsDialog.setOnDismissListener(dialog -> { if(controlsDialog == dialog) controlsDialog = null; });
        controlsDialog.show(); if(controlsDialog.getWindow() != null)
            controlsDialog.getWindow().setLayout(ClubDialog.preferredWidth(getContext(), 520), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Any open details view is closed first, so at most one exists; loading is forwarded to the
     * Callback's details().
     */
    private void showDetails(SnookerRemote.Action action) {
        if(detailsView != null) detailsView.close();
        detailsView = new RefereeDetailsView(getContext(), new RefereeDetailsView.Callback() {
            @Override public void load(String kind, int version, long serial, DirectRefereeClient.DetailsReply callback) {
                callback_.details(kind, version, serial, callback);
            }
            @Override public void save(JSONObject fields) {
                // Saving is accepted only while input is enabled and edit score is offered; it
                // then cancels touches and disables input the same way dispatch() does before
                // sending the correction.
                if(!enabled || !actions.contains(SnookerRemote.Action.CONTROL_EDIT_SCORE)) return;
                cancelTouches(false); enabled = false; callback_.correction(fields);
            }
            @Override public void feedback() { pulse(PhoneRemoteView.this); }
        });
        detailsView.open(action == SnookerRemote.Action.CONTROL_EDIT_SCORE ? "EDIT_SCORE" : "MATCH_LOG", contextId);
    }

    /**
     * Cancels key presses with their visuals and any hold in progress on the close and protection
     * buttons.
     */
    void cancelFocusedInput() { cancelTouches(true); close.cancel(); holdButton.cancel(); }

    /**
     * Disables all input and clears the action set until update() supplies a new one; ball keys
     * keep full alpha as in update().
     */
    void suspend() {
        if(detailsView != null) detailsView.close();
        enabled = false; actions.clear();
        if(controlsDialog != null) { controlsDialog.dismiss(); controlsDialog = null; }
        inventory.controls.setEnabled(false); clearRedRequest(); redConfirmationAt = 0;
        invalidate(); cancelTouches(true); close.cancel(); holdButton.cancel();
        for(RemoteButton button : keys) {
            button.visual.cancel(); button.setEnabled(false); button.setAlpha(button.ball > 0 ? 1 : 0.28f);
        }
    }

    private void clearRedRequest() {
        pendingRedAdjustment = 0; pendingRedBoard = null; redAcknowledged = false; redRequestDeadline = 0;
    }

    /**
     * A reds +/- request is dropped after its 6 s deadline, on sign-in, offline or closed, in a
     * dialog, when there is no board, or when players, mode, frame scores or frame limits differ
     * from the board captured at request time.
     */
    private void updateRedConfirmation(PhoneRemoteSessionClient.State state, long now) {
        if(pendingRedAdjustment == 0) return; PhoneRemoteBoard request = pendingRedBoard;
        if(now > redRequestDeadline || state.signIn || "OFFLINE".equals(state.stage)
                || "CLOSED".equals(state.stage) || state.dialogContext || board == null || request == null
                || !request.p1.equals(board.p1)
                || !request.p2.equals(board.p2)
                || !request.mode.equals(board.mode) || request.frames1 != board.frames1
                || request.frames2 != board.frames2 || request.maxFrames != board.maxFrames
                || request.bestOf != board.bestOf) { clearRedRequest(); return; }
        // With 10 reds at request time and +1, expected is 11; a board showing any count other
        // than 10 or 11 drops the request.
        int expected = request.redsRemaining + pendingRedAdjustment;
        if(board.redsRemaining != request.redsRemaining && board.redsRemaining != expected) {
            clearRedRequest(); return;
        }
        // A result newer than the one seen at request time must be APPLIED to count as
        // acknowledgement; any other result drops the request.
        if(state.resultSerial > pendingRedSerial) {
            if(!"APPLIED".equals(state.result)) { clearRedRequest(); return; }
            redAcknowledged = true;
        }
        // Once acknowledged and the board shows the expected count, that count is stored and
        // dispatchDraw() starts the confirmation overlay.
        if(redAcknowledged && board.redsRemaining == expected) {
            confirmedRedCount = expected; redConfirmationAt = now; clearRedRequest(); postInvalidateOnAnimation();
        }
    }

    /**
     * Incrementing generation makes hold triggers queued by the policy stale; with
     * clearPresentation false a key's release animation keeps playing, which dispatch() relies on.
     */
    private void cancelTouches(boolean clearPresentation) {
        generation++; policy.cancelAllDevices(); handler.removeCallbacks(holds);
        for(RemoteButton button : keys) { handler.removeCallbacks(button.ballHeld); handler.removeCallbacks(button.undoHeld); button.undoPress.cancel(); button.ballPress.cancel(); button.started = -1; button.setPressed(false);
            if(clearPresentation && button.visual.held()) button.visual.cancel(); button.invalidate(); }
    }

    /**
     * Draws the red confirmation over all children for 620 ms: alpha rises over 140 ms, holds
     * until 350 ms and fades over 270 ms; at 485 ms alpha is 0.5, giving 120 for the ball and 128
     * for the count.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas); if(redConfirmationAt <= 0) return;
        long elapsed = SystemClock.uptimeMillis() - redConfirmationAt;
        if(elapsed >= 620) { redConfirmationAt = 0; return; }
        float alpha = elapsed < 140 ? elapsed / 140f : elapsed < 350 ? 1 : 1 - (elapsed - 350) / 270f;
        // The ball grows from 78 % to 100 % of 88 scaled dp during the first 140 ms, and the count
        // text is 34 % of that size.
        float size = f(88) * (0.78f + Math.min(1, elapsed / 140f) * 0.22f);
        float centreX = getWidth() / 2f, centreY = getHeight() * 0.5f; redConfirmation.setAlpha(Math.round(240 * alpha));
        redConfirmation.setBounds(Math.round(centreX - size / 2), Math.round(centreY - size / 2), Math.round(centreX + size / 2), Math.round(centreY + size / 2));
        redConfirmation.draw(canvas); ink.setStyle(Paint.Style.FILL); ink.setTypeface(ClubStyle.bold(getContext()));
        ink.setTextSize(size * 0.34f); ink.setColor(0xffefe7d1); ink.setAlpha(Math.round(alpha * 255));
        String count = String.valueOf(confirmedRedCount); Rect text = new Rect(); ink.getTextBounds(count, 0, count.length(), text);
        canvas.drawText(count, centreX - ink.measureText(count) / 2f, centreY - text.exactCenterY(), ink);
        ink.setAlpha(255); postInvalidateOnAnimation();
    }

    private void dispatch(SnookerRemote.Action action) {
        // Ignores null, MENU_PAUSE, any action outside the current set, and everything while input
        // is disabled; any accepted action drops a pending red request and the overlay.
        if(action == null || action == SnookerRemote.Action.MENU_PAUSE || !enabled || !actions.contains(action)) return; clearRedRequest(); redConfirmationAt = 0;
        if(!dialogMode && !blueMode && (action == SnookerRemote.Action.REDS_PLUS_CONFIRM
                || action == SnookerRemote.Action.REDS_MINUS_CANCEL)) {
            int adjustment = action == SnookerRemote.Action.REDS_PLUS_CONFIRM ? 1 : -1;
            // A request is recorded only when the result stays within 0..15; at 15 reds a + is
            // still sent but nothing is tracked for confirmation.
            if(board != null && board.redsRemaining >= 0 && board.redsRemaining + adjustment >= 0 && board.redsRemaining + adjustment <= 15) {
                pendingRedAdjustment = adjustment; pendingRedBoard = board; pendingRedSerial = resultSerial;
                redRequestDeadline = SystemClock.uptimeMillis() + 6000;
            }
            // Plays the release animation on every key carrying the matching code, which includes
            // the blue-row and decision copies.
            int pressed = action == SnookerRemote.Action.REDS_PLUS_CONFIRM ? 155 : 156;
            for(RemoteButton button : keys) if(button.code == pressed) button.visual.release(SystemClock.uptimeMillis());
        }
        // Disables every key before sending, so further taps are ignored until update() sees the
        // session ready again.
        cancelTouches(false); enabled = false; for(RemoteButton button : keys) button.setEnabled(false); callback_.input(action);
    }

    /**
     * Motion splitting lets two keys in the same row be pressed by separate fingers at once.
     */
    private LinearLayout row() { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false); row.setMotionEventSplittingEnabled(true); return row; }

    private void addRow(LinearLayout keypad, LinearLayout row, float weight) { addRow(keypad, row, weight, 7); }

    /**
     * Only rows of the main keypad are recorded; the decision panel's rows are added to it
     * directly.
     */
    private void addRow(LinearLayout keypad, LinearLayout row, float weight, int topDp) {
        LayoutParams layout = new LayoutParams(-1, 0, weight);
        layout.topMargin = f(topDp);
        keypad.addView(row, layout); if(keypad == this.keypad) { keyRows.add(row); rowWeights.add(weight); }
    }

    private void configureRows() {
        // Starter choice, blue and black ties collapse the keypad to centred rows of fixed 80 dp
        // height under the tie title; otherwise rows use their stored weights.
        boolean ties = PhoneRemoteControls.starter(board) || PhoneRemoteControls.blue(board) || PhoneRemoteControls.black(board);
        keypad.setGravity(ties ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        tieTitle.setVisibility(ties ? VISIBLE : GONE);
        if(ties) tieTitle.setText(PhoneRemoteControls.tieTitle(board));
        for(int index = 0; index < keyRows.size(); index++) {
            LinearLayout row = keyRows.get(index); boolean visible = false;
            // A row is visible when any child is; the inventory row is overridden to show only
            // outside ties and the blue row only in blue mode.
            for(int child = 0; child < row.getChildCount(); child++) visible |= row.getChildAt(child).getVisibility() != GONE;
            if(row == inventory) visible = !ties; if(row == blueAdjust) visible = PhoneRemoteControls.blue(board);
            row.setVisibility(visible ? VISIBLE : GONE);
            LayoutParams layout = (LayoutParams) row.getLayoutParams();
            int height = ties ? f(80) : 0; float weight = ties ? 0 : rowWeights.get(index);
            // Layout params are reassigned only on a change, since each assignment requests
            // another layout pass.
            if(layout.height != height || layout.weight != weight) {
                layout.height = height; layout.weight = weight; row.setLayoutParams(layout);
            }
        }
    }

    private RemoteButton key(LinearLayout row, int code, String caption, String hint, int ball, float weight) {
        // A code already in the key list marks the new key as a decision copy in its tag; all
        // copies still join the key list, so update() restyles them too.
        boolean duplicate = false; for(RemoteButton button : keys) duplicate |= button.code == code;
        RemoteButton button = new RemoteButton(getContext(), code, caption, hint, ball);
        if(code == 158) redInput = button;
        if(ball == 2) colorInput = button;
        button.setTag((duplicate ? "phone-remote-decision-key-" : "phone-remote-key-") + code); keys.add(button);
        LayoutParams layout = new LayoutParams(0, -1, weight);
        // Every key after the first in a row gets a 7 dp gap on its left.
        if(row.getChildCount() > 0) layout.leftMargin = f(7); row.addView(button, layout); return button;
    }

    private TextView label(String value, int sp, int colour) {
        TextView label = new TextView(getContext()); label.setText(value); label.setTypeface(ClubStyle.regular(getContext()));
        // Text sizes are in sp multiplied by the tablet scale; font padding is off so text centres
        // on its glyphs.
        label.setTextSize(sp * scale); label.setTextColor(colour); label.setIncludeFontPadding(false); return label;
    }

    private SetupControls.CentredButton control(String value, String icon, String description, Runnable action) {
        SetupControls.CentredButton button = new SetupControls.CentredButton(getContext()); button.setText(value);
        button.setSoundEffectsEnabled(false); button.icon(icon); button.setTextSize(14 * scale);
        // Each tap pulses haptic feedback before running the action.
        button.setTextColor(0xffaebbb2); button.setBackground(null); button.setContentDescription(description); button.setOnClickListener(view -> { pulse(view); action.run(); }); return button;
    }

    private void pulse(View view) { pulse(view, "PRESS"); }

    private void pulse(View view, String name) { TouchFeedback.pulse(getContext(), view, PhoneRemoteFeedback.haptic(name)); }

    /**
     * Returns the vertical centre of the title's glyph ink in the given view's coordinates, so
     * header icons line up with the text rather than its box.
     */
    private float headerInkCentre(View view) {
        String text = headerTitle.getText().toString(); headerTitle.getPaint().getTextBounds(text, 0, text.length(), headerInk);
        return headerTitle.getTop() + headerTitle.getBaseline() + headerInk.exactCenterY() - view.getTop();
    }

    /**
     * For example 48 dp at scale 1.25 and density 2 gives 120 px.
     */
    private int f(int dp) { return Math.round(dp * scale * getResources().getDisplayMetrics().density); }

    /**
     * A 100 px wide, 160 px tall key gives min(112, 50) = 50 px.
     */
    private float ballDiameter(View button) { return Math.min(button.getHeight() * 0.7f, button.getWidth() * 0.5f); }

    /**
     * After suspend() the handler drops every pending runnable, including the delayed footer
     * refreshes.
     */
    @Override protected void onDetachedFromWindow() {
        suspend(); handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow();
    }

    /**
     * started is the down time of the current press or -1; undoHeld fires 1300 ms into a 144 press
     * and ballHeld 650 ms into a ball press.
     */
    private final class RemoteButton extends View {
        long started = -1; final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); final Rect bounds = new Rect();
        final int code; final String caption, hint; final int ball; final Drawable sphere;
        final RemotePressFeedback visual = new RemotePressFeedback();
        final PhoneRemoteBallPress ballPress = new PhoneRemoteBallPress();
        final PhoneRemoteUndoPress undoPress = new PhoneRemoteUndoPress(); final Runnable undoHeld = () -> {
            // Sends what the undo press helper reports once its hold is complete, given whether
            // UNDO is currently offered.
            if(!enabled || !isEnabled() || !isPressed()) return; SnookerRemote.Action command = undoPress.poll(
                    SystemClock.uptimeMillis(), actions.contains(SnookerRemote.Action.UNDO));
            if(command != null) { visual.release(SystemClock.uptimeMillis()); pulse(this,"HELD"); dispatch(command); invalidate(); }
        }, ballHeld = this::holdBall;
        RemoteButton(Context context, int code, String caption, String hint, int ball) {
            super(context); setSoundEffectsEnabled(false); this.code = code; this.caption = caption; this.hint = hint; this.ball = ball;
            // Ball keys show their ball; the reds +/- codes 155 and 156 show a red ball; other
            // keys have no sphere.
            sphere = ball > 0 ? ClubStyle.ballIcon(context, ball, true) : code == 155 || code == 156
                    ? ClubStyle.ballIcon(context, 1, true) : null;
            setFocusable(true); setClickable(true);
            // onTouchEvent never calls the superclass, so these click and long-click listeners run
            // only through performClick and performLongClick, such as accessibility actions, not
            // from touches.
            setOnClickListener(view -> { if(!enabled || !isEnabled()) return; pulse(this);
                visual.begin(SystemClock.uptimeMillis()); visual.release(SystemClock.uptimeMillis());
                // A click sends input only for the shared 144 key, ball keys, and the confirm or
                // cancel keys in a dialog.
                if(!dedicatedUndo() && (code == 144 || ball > 0
                        || dialogMode && (code == 155 || code == 156)))
                    dispatch(SnookerRemote.actionForKey(code));
                invalidate(); });
            setOnLongClickListener(view -> { if(!enabled || !isEnabled()) return false; pulse(this);
                // Starts the press animation 650 ms in the past before releasing it; code 144 maps
                // to UNDO and 160 to END_FRAME.
                visual.begin(SystemClock.uptimeMillis() - 650); visual.release(SystemClock.uptimeMillis());
                dispatch(code == 144 ? SnookerRemote.Action.UNDO
                        : code == 160 ? SnookerRemote.Action.END_FRAME : SnookerRemote.actionForKey(code));
                invalidate(); return true; }); }

                /**
                 * Runs when the ball hold timer expires and enters the ball only if the press is
                 * still live and the ball press helper reports the hold complete.
                 */
                private void holdBall() {
                    if(ball <= 0 || started < 0 || !isPressed() || !enabled || !isEnabled()
                            || !ballPress.complete(SystemClock.uptimeMillis())) return;
                    visual.release(SystemClock.uptimeMillis()); pulse(this,"HELD");
                    dispatch(SnookerRemote.actionForKey(code)); invalidate();
                }

        private boolean dedicatedUndo() {
            return code == 144 && "phone-remote-decision-key-144".equals(getTag());
        }

                /**
                 * Caption precedence: dedicated undo, a held 144 key with UNDO offered, clock
                 * review RESUME and CLOSE, blue or dialog confirm and cancel wording, the
                 * end-frame label, then the status-driven 144 label.
                 */
                private String caption() {
                    if(dedicatedUndo()) return "UNDO";
                    if(code == 144 && started >= 0 && isPressed()
                            && actions.contains(SnookerRemote.Action.UNDO))
                        return "UNDO";
                    if(dialogMode && board != null && "CLOCK_REVIEW".equals(board.details.decisionKind)) {
                        if(code == 155) return "RESUME";
                        if(code == 156) return "CLOSE";
                    }
                    if((dialogMode || blueMode) && code == 155)
                        return blueMode ? "POT" : board != null
                                && "END MATCH".equals(board.decisionTitle) ? "END MATCH" : "CONFIRM";
                    if((dialogMode || blueMode) && code == 156)
                        return blueMode ? "MISS" : board != null
                                && "END MATCH".equals(board.decisionTitle) ? "BACK" : "CANCEL";
                    if(code == 160) return PhoneRemoteControls.endLabel(board);
                    // Key 144 reads UNDO when undo is offered without switching, the starter
                    // prompt outside dialogs, the board's play label when set, else a label chosen
                    // from the board status.
                    if(code == 144) {
                        if(!actions.contains(SnookerRemote.Action.PLAY_SWITCH)
                                && actions.contains(SnookerRemote.Action.UNDO)) return "UNDO";
                        if(PhoneRemoteControls.starter(board) && !dialogMode) return "CHOOSE FIRST PLAYER";
                        return board != null && !board.details.playLabel.isEmpty()
                                ? board.details.playLabel
                                : board != null && "PAUSED".equals(board.status) ? "RESUME"
                                : board != null && "READY".equals(board.status) ? "PLAY"
                                : board != null && "FRAME_INTERVAL".equals(board.status) ? "NEXT FRAME"
                                : board != null && "IN_PLAY".equals(board.status) ? "SWITCH" : "PLAY";
                    }
                    return caption;
                }

        private String hint() {
            if(code == 144 && actions.contains(SnookerRemote.Action.UNDO)) return "HOLD TO UNDO";
            if(code == 160) return "HOLD TO END";
            // Dialogs show no hints; code 67 (the free ball key) has an empty hint.
            if(dialogMode) return ""; if(code == 67) return ""; return hint;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if(action == MotionEvent.ACTION_DOWN) {
                if(!enabled || !isEnabled()) return false;
                // Returning false from a disabled key means this view gets no further events for
                // the gesture.
                started = event.getEventTime(); visual.begin(started); setPressed(true); pulse(this);
                // Key 144 starts the undo helper and a 1300 ms hold timer; other non-ball keys go
                // through the shared policy, which may return an action immediately and starts the
                // polling runnable when it has a deadline.
                if(code == 144) { undoPress.begin(started); handler.postDelayed(undoHeld, 1300); }
                else if(ball <= 0) {
                    dispatch(policy.onDown(DEVICE, code, 0, started, started, generation));
                    handler.removeCallbacks(holds); if(policy.nextDeadlineMillis() >= 0) handler.post(holds);
                } else if(ballPress.begin(started, holdBalls)) {
                    visual.release(started); dispatch(SnookerRemote.actionForKey(code));
                } else handler.postDelayed(ballHeld, 650); invalidate(); return true;
            }
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Up and cancel stop both hold timers; ball keys send nothing on release, so a
                // ball is entered only on down or by holding.
                long down = started; started = -1; handler.removeCallbacks(ballHeld);
                handler.removeCallbacks(undoHeld); ballPress.cancel(); setPressed(false);
                if(action == MotionEvent.ACTION_CANCEL) visual.cancel();
                else visual.release(event.getEventTime());
                if(code == 144) {
                    SnookerRemote.Action command = undoPress.release(event.getEventTime(),
                            action == MotionEvent.ACTION_CANCEL,
                            actions.contains(SnookerRemote.Action.UNDO));
                    // The dedicated undo key sends only UNDO; the shared 144 key sends whatever
                    // the undo helper decides, and dispatch() ignores null.
                    if(!dedicatedUndo() || command == SnookerRemote.Action.UNDO) dispatch(command);
                } else if(ball == 0) dispatch(policy.onUp(DEVICE, code, down, event.getEventTime(),
                        action == MotionEvent.ACTION_CANCEL, generation));
                invalidate(); return true;
            }
            // Dragging outside the key while its feedback is held cancels the press and reports a
            // cancelled release to the policy, discarding its result.
            if(action == MotionEvent.ACTION_MOVE && visual.held() && (event.getX() < 0 || event.getY() < 0
                    || event.getX() > getWidth() || event.getY() > getHeight())) {
                handler.removeCallbacks(ballHeld);
                handler.removeCallbacks(undoHeld); undoPress.cancel(); ballPress.cancel();
                policy.onUp(DEVICE, code, started, event.getEventTime(), true, generation);
                started = -1; setPressed(false); visual.cancel(); invalidate();
            }
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); long now = SystemClock.uptimeMillis();
            float centreX = getWidth() / 2f, centreY = getHeight() / 2f, densityScale = getResources().getDisplayMetrics().scaledDensity * scale;
            String caption = caption(), hint = hint();
            // In the inventory row the reds keys draw only a minus or plus glyph, and the row
            // paints the shared background.
            if(getParent() instanceof InventoryRow && (code == 155 || code == 156)) {
                InventoryRow row = (InventoryRow) getParent(); row.invalidate(); ink.setColor(0xffefe7d1); ink.setStrokeWidth(f(2)); ink.setStrokeCap(Paint.Cap.ROUND); float length = f(7);
                canvas.drawLine(centreX - length, centreY, centreX + length, centreY, ink);
                if(code == 155) canvas.drawLine(centreX, centreY - length, centreX, centreY + length, ink);
                ink.setStrokeCap(Paint.Cap.BUTT); return; }
            ink.setStyle(Paint.Style.FILL); ink.setColor(0xff141918); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), f(5), f(5), ink);
            if(visual.visible(now)) {
                // The fill is full width for an immediate ball press; a held 144 key grows over
                // 1300 ms from a 3 % minimum, so 650 ms gives half the width; other keys follow
                // the feedback animation.
                int save = canvas.save(); canvas.clipRect(0, 0, getWidth() *
                        (ball > 0 && ballPress.immediate() ? 1
                                : code == 144 && started >= 0 ? Math.min(1, Math.max(0.03f, (now-started)/1300f)) : visual.fill(now)), getHeight());
                ink.setColor(0xff77bb91); ink.setAlpha(Math.round((ball > 0 && ballPress.immediate() ? 110 : 48) * visual.opacity(now)));
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), f(5), f(5), ink); canvas.restoreToCount(save);
                ink.setAlpha(255); postInvalidateOnAnimation(); }
            ink.setColor(0xff38423e); ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(f(1));
            canvas.drawRoundRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, f(5), f(5), ink); ink.setStyle(Paint.Style.FILL);
            if(ball > 0) {
                // Disabled balls draw at alpha 36 while the key itself stays opaque.
                float size = ballDiameter(this); sphere.setAlpha(isEnabled() ? 255 : 36);
                sphere.setBounds(Math.round(centreX - size / 2), Math.round(centreY - size / 2), Math.round(centreX + size / 2), Math.round(centreY + size / 2));
                sphere.draw(canvas);
            } else if(code != 155 && code != 156 || dialogMode || blueMode) {
                float maximum = getWidth() - f(12);
                boolean decision = (dialogMode || blueMode) && (code == 155 || code == 156);
                if(code == 151 || code == 152 || code == 153 || code == 157) {
                    ink.setTypeface(ClubStyle.bold(getContext())); ink.setColor(0xffaebbb2);
                    ink.setTextSize(Math.min(11 * densityScale, getHeight() * 0.18f));
                    fit("FOUL", maximum); center(canvas, "FOUL", centreX, getHeight() * 0.23f);
                    ink.setColor(0xffefe7d1); ink.setTextSize(Math.min(28 * densityScale, getHeight() * 0.4f));
                    center(canvas, caption, centreX, getHeight() * 0.63f); return;
                }
                // The icon follows the resolved caption: end-match or finish for 160, and undo,
                // compare or play for 144.
                if(code == 144 || code == 160) { String symbol = code == 160
                        ? "END MATCH".equals(caption) ? "end-match" : "finish"
                        : "UNDO".equals(caption) ? "undo" : "SWITCH".equals(caption)
                        || "SWITCH PLAYERS".equals(caption) ? "compare" : "play";
                    float iconSize = Math.min(f(24), getHeight() * 0.27f);
                    if(dedicatedUndo()) actionLine(canvas, symbol, caption, centreX, centreY,
                            maximum, iconSize, densityScale);
                    else actionStack(canvas, symbol, caption, centreX, getHeight() * 0.35f,
                            getHeight() * 0.7f, maximum, iconSize, densityScale);
                    return;
                }
                // The free ball key in the inventory row draws two lines sized to fit FREE.
                if(code == 67 && getParent() instanceof InventoryRow) {
                    ink.setTypeface(ClubStyle.bold(getContext())); ink.setColor(0xffefe7d1); ink.setTextSize(Math.min(13 * densityScale, getHeight() * 0.23f));
                    fit("FREE", maximum); center(canvas, "FREE", centreX, centreY - getHeight() * 0.13f);
                    center(canvas, "BALL", centreX, centreY + getHeight() * 0.13f);
                    return;
                }
                // Only decision confirm and cancel keys get an icon, placed left of the caption
                // with the pair centred together.
                float iconSize = decision ? Math.min(f(18), getHeight() * 0.28f) : 0;
                ink.setTypeface(ClubStyle.bold(getContext()));
                // Captions of one or two characters use 28 sp, longer ones 16 sp, both capped by
                // key height and then shrunk to fit the width.
                ink.setColor(0xffefe7d1); ink.setTextSize(Math.min((caption.length() > 2 ? 16 : 28) * densityScale, getHeight() * 0.36f));
                fit(caption, maximum - (iconSize > 0 ? f(8) + iconSize : 0));
                float captionY = centreY - (hint.isEmpty() ? 0 : getHeight() * 0.13f);
                if(iconSize > 0) {
                    float width = ink.measureText(caption), left = centreX - (width + iconSize + f(8)) / 2, iconRight = left + iconSize;
                    center(canvas, caption, iconRight + f(8) + width / 2, captionY);
                    if(code == 160) {
                        Drawable finish = new ControlIcon("finish", 0xffefe7d1);
                        finish.setBounds(Math.round(left), Math.round(captionY - iconSize / 2),
                                Math.round(iconRight), Math.round(captionY + iconSize / 2));
                        finish.draw(canvas);
                    } else decisionIcon(canvas, left + iconSize / 2, captionY, iconSize / 2, decision && code == 155);
                } else center(canvas, caption, centreX, captionY);
                if(!hint.isEmpty()) {
                    ink.setTypeface(ClubStyle.regular(getContext())); ink.setTextSize(Math.min(10 * densityScale, getHeight() * 0.18f));
                    ink.setColor(0xffaebbb2); fit(hint, maximum);
                    center(canvas, hint, centreX, centreY + getHeight() * 0.24f);
                }
            } else {
                // The red glyph is 60 % of the RED key's ball diameter when that key exists,
                // capped by this key's height and width; the tick arms are 19 % of it.
                float size = Math.min(redInput == null ? f(26) : ballDiameter(redInput) * 0.6f, Math.min(getHeight() * 0.5f, getWidth() * 0.4f)), tick = size * 0.19f;
                if(visual.visible(now)) { float feedback = visual.opacity(now), ring = size / 2 + f(3);
                    ink.setColor(0xffefe7d1); ink.setAlpha(Math.round(34 * feedback));
                    canvas.drawCircle(centreX, centreY, ring + f(2), ink); ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeWidth(f(1) * 1.5f); ink.setAlpha(Math.round(210 * feedback));
                    canvas.drawCircle(centreX, centreY, ring, ink); ink.setStyle(Paint.Style.FILL); ink.setAlpha(255); }
                sphere.setAlpha(255); sphere.setBounds(Math.round(centreX - size / 2), Math.round(centreY - size / 2),
                        Math.round(centreX + size / 2), Math.round(centreY + size / 2)); sphere.draw(canvas);
                ink.setColor(0xffefe7d1); ink.setStrokeWidth(Math.max(f(2), size * 0.045f)); ink.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(centreX - tick, centreY, centreX + tick, centreY, ink);
                if(code == 155) canvas.drawLine(centreX, centreY - tick, centreX, centreY + tick, ink);
                ink.setStrokeCap(Paint.Cap.BUTT);
            }
        }

        /**
         * Draws a green tick when tick is true, otherwise a red cross, inside a square of
         * half-size size around (x, y).
         */
        private void decisionIcon(Canvas canvas, float x, float y, float size, boolean tick) {
            ink.setColor(tick ? 0xff77bb91 : 0xffc7464a); ink.setStrokeWidth(f(2));
            ink.setStrokeCap(Paint.Cap.ROUND);
            if(tick) { canvas.drawLine(x - size, y, x - size * 0.25f, y + size * 0.65f, ink);
                canvas.drawLine(x - size * 0.25f, y + size * 0.65f, x + size, y - size * 0.7f, ink); }
            else { canvas.drawLine(x - size * 0.75f, y - size * 0.75f, x + size * 0.75f, y + size * 0.75f, ink);
                canvas.drawLine(x + size * 0.75f, y - size * 0.75f, x - size * 0.75f, y + size * 0.75f, ink); }
            ink.setStrokeCap(Paint.Cap.BUTT);
        }

        /**
         * Stacks the icon above the caption at the two given heights.
         */
        private void actionStack(Canvas canvas, String symbol, String caption, float centreX,
                float glyphY, float textY, float maximum, float size, float density) {
            Drawable icon = new ControlIcon(symbol, 0xffefe7d1); icon.setBounds(Math.round(centreX - size / 2), Math.round(glyphY - size / 2), Math.round(centreX + size / 2), Math.round(glyphY + size / 2)); icon.draw(canvas);
            ink.setTypeface(ClubStyle.bold(getContext())); ink.setTextSize(Math.min(14 * density, getHeight() * 0.22f)); ink.setColor(0xffefe7d1); fit(caption, maximum);
            center(canvas, caption, centreX, textY);
        }

        /**
         * Places icon and caption on one line and centres the pair; the caption is fitted to the
         * width left after the icon and a 10 dp gap.
         */
        private void actionLine(Canvas canvas, String symbol, String caption, float centreX,
                float centreY, float maximum, float size, float density) {
            float gap = f(10); ink.setTypeface(ClubStyle.bold(getContext())); ink.setTextSize(Math.min(14 * density, getHeight() * 0.26f)); ink.setColor(0xffefe7d1);
            fit(caption, maximum - size - gap); float width = ink.measureText(caption), left = centreX - (size + gap + width) / 2;
            Drawable icon = new ControlIcon(symbol, 0xffefe7d1); icon.setBounds(Math.round(left), Math.round(centreY - size / 2), Math.round(left + size), Math.round(centreY + size / 2)); icon.draw(canvas);
            center(canvas, caption, left + size + gap + width / 2, centreY);
        }

        /**
         * Scales text size by maximum over measured width, so text 120 px wide with 100 px allowed
         * shrinks to 0.833 of its size.
         */
        private void fit(String value, float maximum) {
            float width = ink.measureText(value); if(width > maximum) ink.setTextSize(ink.getTextSize() * maximum / width);
        }

        private void center(Canvas canvas, String value, float x, float y) {
            // Centres on the glyph bounds, not the font metrics, so captions sit optically
            // centred.
            ink.getTextBounds(value, 0, value.length(), bounds); canvas.drawText(value, x - ink.measureText(value) / 2, y - bounds.exactCenterY(), ink);
        }
    }

    private final class CloseButton extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); private final RemotePressFeedback visual = new RemotePressFeedback(); private boolean fired;
        /**
         * Fires back() 650 ms into a press only if the press is still held and the view is
         * attached with window focus.
         */
        private final Runnable complete = () -> { if(visual.held() && hasWindowFocus() && isAttachedToWindow()) { fired = true;
            visual.release(SystemClock.uptimeMillis()); callback_.back(); } };

        CloseButton(Context context) {
            super(context); setSoundEffectsEnabled(false); setTag("phone-remote-close"); setFocusable(true); setClickable(true);
            setContentDescription("Close remote. Hold to disconnect.");
            setOnClickListener(view -> pulse(this));
            setOnLongClickListener(view -> { pulse(this); cancel(); callback_.back(); return true; });
        }

        void cancel() { handler.removeCallbacks(complete); visual.cancel(); setPressed(false); invalidate(); }

        /**
         * Lifting before 650 ms only removes the timer; dragging out of bounds or a cancel clears
         * the press.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if(action == MotionEvent.ACTION_DOWN) { fired = false; visual.begin(event.getEventTime());
                setPressed(true); pulse(this); handler.postDelayed(complete, 650); invalidate(); return true; }
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getY() < 0
                    || event.getX() > getWidth() || event.getY() > getHeight())) { cancel(); return true; }
            if(action == MotionEvent.ACTION_UP) {
                visual.held(); handler.removeCallbacks(complete); visual.release(event.getEventTime());
                setPressed(false); invalidate(); }
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The cross is centred on the header title's ink centre rather than on this view's own
            // centre.
            super.onDraw(canvas); long now = SystemClock.uptimeMillis(); float centreX = getWidth() / 2f, centreY = headerInkCentre(this), cross = f(9);
            ink.setStyle(Paint.Style.FILL);
            if(visual.visible(now)) { ink.setColor(0xffc7464a); ink.setAlpha(Math.round(70 * visual.opacity(now)));
                canvas.drawRoundRect(f(3), f(3), f(3) + (getWidth() - f(6)) * visual.fill(now), getHeight() - f(3), f(4), f(4), ink);
                ink.setAlpha(255); postInvalidateOnAnimation(); }
            ink.setColor(0xffc7464a); ink.setStrokeWidth(f(2));
            canvas.drawLine(centreX - cross, centreY - cross, centreX + cross, centreY + cross, ink);
            canvas.drawLine(centreX + cross, centreY - cross, centreX - cross, centreY + cross, ink);
        }
    }

    private final class HoldButton extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shield = new Path(); private long started = -1; private boolean fired; private long notice;
        /**
         * Turns protection off 1300 ms into a press only while protection is on and the press is
         * still live with window focus.
         */
        private final Runnable disable = () -> { if(started < 0 || !holdBalls || !isPressed() || !hasWindowFocus()) return;
            fired = true; setProtection(false); };

        HoldButton(Context context) {
            super(context); setTag("phone-remote-hold-balls"); setFocusable(true); setClickable(true);
            setSoundEffectsEnabled(false);
            setBackground(ProfilePressFeedback.surface(context));
            setOnClickListener(view -> { pulse(this);
                if(!holdBalls) setProtection(true);
                else showNotice("PROTECTION ON · hold this icon to turn off", 0xff77bb91); });
            setOnLongClickListener(view -> { pulse(this); if(holdBalls) setProtection(false); return true; });
        }

        private void showNotice(String text, int colour) {
            // Each notice gets a new id, so only the refresh scheduled by the latest notice
            // re-renders the footer.
            final long id = ++notice; noticeUntil = SystemClock.uptimeMillis() + 3500;
            feedback.setText(text); feedback.setTextColor(colour); renderConnection();
            handler.postDelayed(() -> { if(id == notice) renderConnection(); }, 3500);
        }

        /**
         * Cancels all key presses so a ball press begun under the old mode cannot complete, then
         * saves the choice and shows a 3.5 s notice.
         */
        private void setProtection(boolean next) {
            cancelTouches(true); holdBalls = next; inputPreferences.edit().putBoolean("holdBalls", holdBalls).apply();
            pulse(this); showNotice(next ? "PROTECTION ON · hold a ball to enter"
                    : "PROTECTION OFF · a tap enters a ball", next ? 0xff77bb91 : 0xffaebbb2);
            invalidate();
        }

        void cancel() { started = -1; handler.removeCallbacks(disable); setPressed(false); invalidate(); }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if(action == MotionEvent.ACTION_DOWN) { started = event.getEventTime(); fired = false;
                setPressed(true); pulse(this); if(holdBalls) handler.postDelayed(disable, 1300); invalidate(); return true; }
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_MOVE
                    && (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight())) {
                cancel(); return true; }
                    // A tap on an unfired press turns protection on when it is off, or only
                    // repeats the how-to-disable notice when it is on.
                    if(action == MotionEvent.ACTION_UP) { boolean intentional = started >= 0;
                cancel(); if(intentional && !fired) { if(holdBalls) showNotice("PROTECTION ON · hold this icon to turn off", 0xff77bb91); else setProtection(true); } }
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float centreX = getWidth() / 2f, centreY = headerInkCentre(this), unit = f(10);
            ink.setColor(holdBalls ? 0xff77bb91 : 0xffaebbb2); ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(f(2)); ink.setStrokeJoin(Paint.Join.ROUND); ink.setStrokeCap(Paint.Cap.ROUND);
            // While protection is on and the icon is pressed, a red arc sweeps a full circle over
            // 1300 ms to show hold progress.
            if(started >= 0 && holdBalls) {
                ink.setColor(0xffc7464a); canvas.drawArc(centreX - f(18), centreY - f(18), centreX + f(18), centreY + f(18), -90,
                        Math.min(1, (SystemClock.uptimeMillis() - started) / 1300f) * 360, false, ink);
                postInvalidateOnAnimation(); ink.setColor(0xff77bb91); }
            shield.reset(); shield.moveTo(centreX, centreY - unit * 1.15f); shield.lineTo(centreX + unit, centreY - unit * 0.72f);
            shield.lineTo(centreX + unit, centreY); shield.cubicTo(centreX + unit, centreY + unit * 0.6f,
                    centreX + unit * 0.45f, centreY + unit, centreX, centreY + unit * 1.2f);
            shield.cubicTo(centreX - unit * 0.45f, centreY + unit, centreX - unit, centreY + unit * 0.6f,
                    centreX - unit, centreY); shield.lineTo(centreX - unit, centreY - unit * 0.72f); shield.close(); canvas.drawPath(shield, ink);
            ink.setStrokeWidth(f(1)); canvas.drawArc(centreX - unit * 0.48f, centreY - unit * 0.48f, centreX + unit * 0.48f,
                    centreY + unit * 0.58f, 145, 300, false, ink);
            canvas.drawArc(centreX - unit * 0.24f, centreY - unit * 0.24f, centreX + unit * 0.24f,
                    centreY + unit * 0.34f, 155, 285, false, ink);
            canvas.drawLine(centreX, centreY, centreX, centreY + unit * 0.54f, ink);
            // A slash across the shield marks protection as off; description and selected state
            // are refreshed on every draw.
            if(!holdBalls) { ink.setColor(0xffaebbb2); ink.setStrokeWidth(f(2));
                canvas.drawLine(centreX - unit * 0.7f, centreY + unit * 0.7f, centreX + unit * 0.7f, centreY - unit * 0.7f, ink); }
            ink.setStrokeCap(Paint.Cap.BUTT); ink.setStyle(Paint.Style.FILL);
            setContentDescription("Accidental touch protection " + (holdBalls
                    ? "on. Hold balls to enter. Hold this icon to turn protection off."
                    : "off. Tap to require holding balls."));
            setSelected(holdBalls);
        }
    }

    /**
     * Lays out reds minus, the red counter and reds plus as one centred group, free ball in the
     * rightmost column and the controls tile in the leftmost.
     */
    private final class InventoryRow extends LinearLayout {
        private final RemoteButton minus, plus, free; private final View controls; private final RedInventory count;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); private int keyWidth, countWidth, groupWidth, freeWidth, freeLeft;
        InventoryRow(Context context) {
            super(context); setWillNotDraw(false); setBaselineAligned(false); setMotionEventSplittingEnabled(true);
            minus = key(this, 156, "REDS −", "", 0, 0);
            count = new RedInventory(context); count.setTag("phone-remote-reds-remaining");
            addView(count, new LinearLayout.LayoutParams(0, -1));
            plus = key(this, 155, "REDS +", "", 0, 0);
            free = key(this, 67, "FREE BALL", "", 0, 0);
            controls = new ControlsTile(context); controls.setTag("phone-remote-controls"); controls.setVisibility(GONE);
            addView(controls, new LinearLayout.LayoutParams(0, -1));
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int select = MeasureSpec.getSize(widthSpec), rowHeight = MeasureSpec.getSize(heightSpec);
            // At 360 px with f(n) = n: countWidth = min(36, round(115 × 0.36) = 41) = 36,
            // groupWidth = 84 × 2 + 7 = 175, keyWidth = 69, freeWidth = 84 and freeLeft = 276.
            int buttonWidth = (select - f(14)) / 3;
            countWidth = Math.min(f(36), Math.round(buttonWidth * 0.36f));
            groupWidth = (select - f(21)) / 4 * 2 + f(7);
            keyWidth = (groupWidth - countWidth) / 2;
            freeWidth = (select - f(21)) / 4; freeLeft = select - freeWidth;
            int itemHeight = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
            minus.measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), itemHeight);
            plus.measure(MeasureSpec.makeMeasureSpec(keyWidth, MeasureSpec.EXACTLY), itemHeight);
            count.measure(MeasureSpec.makeMeasureSpec(countWidth, MeasureSpec.EXACTLY), itemHeight);
            free.measure(MeasureSpec.makeMeasureSpec(freeWidth, MeasureSpec.EXACTLY), itemHeight);
            controls.measure(MeasureSpec.makeMeasureSpec(freeWidth, MeasureSpec.EXACTLY), itemHeight);
            setMeasuredDimension(select, rowHeight);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // With the widths above the group starts at 92: minus 92–161, counter 161–197, plus
            // 197–267.
            int groupLeft = (getWidth() - groupWidth) / 2, height = getHeight();
            minus.layout(groupLeft, 0, groupLeft + keyWidth, height); count.layout(groupLeft + keyWidth, 0, groupLeft + keyWidth + countWidth, height);
            plus.layout(groupLeft + keyWidth + countWidth, 0, groupLeft + groupWidth, height);
            free.layout(freeLeft, 0, freeLeft + freeWidth, height);
            controls.layout(0, 0, freeWidth, height);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float left = (getWidth() - groupWidth) / 2f;
            ink.setStyle(Paint.Style.FILL); ink.setColor(0xff141918);
            canvas.drawRoundRect(left, 0, left + groupWidth, getHeight(), f(5), f(5), ink);
            long now = SystemClock.uptimeMillis();
            // The stronger of the two presses drives the shared fill: a plus press fills from the
            // right edge and a minus press from the left.
            float minusPress = minus.visual.opacity(now), plusPress = plus.visual.opacity(now), opacity = Math.max(minusPress, plusPress);
            if(opacity > 0) {
                float fill = Math.max(minusPress > 0 ? minus.visual.fill(now) : 0, plusPress > 0 ? plus.visual.fill(now) : 0),
                        edge = left + fill * groupWidth;
                int save = canvas.save(); if(plusPress > minusPress) canvas.clipRect(left + groupWidth * (1-fill), 0, left + groupWidth, getHeight());
                else canvas.clipRect(left, 0, edge, getHeight());
                ink.setColor(0xff77bb91); ink.setAlpha(Math.round(80 * opacity));
                canvas.drawRoundRect(left, 0, left + groupWidth, getHeight(), f(5), f(5), ink); canvas.restoreToCount(save);
                ink.setAlpha(255); postInvalidateOnAnimation();
            }
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(f(1)); ink.setColor(0xff38423e);
            canvas.drawRoundRect(left + 0.5f, 0.5f, left + groupWidth - 0.5f, getHeight() - 0.5f, f(5), f(5), ink);
            ink.setStyle(Paint.Style.FILL);
        }

        private final class RedInventory extends View {
            private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG); private final Rect bounds = new Rect();
            private final Drawable red; private int previousCount; private long changedAt;

            RedInventory(Context context) {
                super(context); red = ClubStyle.ballIcon(context, 1, true);
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }

            /**
             * Shows the old count for 110 ms, then the new one, while the ball shrinks and grows
             * back.
             */
            void changed(int previous) { previousCount = previous; changedAt = SystemClock.uptimeMillis(); postInvalidateOnAnimation(); }

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float centreX = getWidth() / 2f, centreY = getHeight() / 2f,
                        baseSize = Math.min(redInput == null
                                ? Math.min(getHeight() * 0.46f, f(28))
                                : ballDiameter(redInput) * 0.48f, getWidth() - f(4));
                // A counter that has never changed is treated as 1000 ms old, so it draws at rest.
                long elapsed = changedAt == 0 ? 1000 : SystemClock.uptimeMillis() - changedAt;
                // pulse falls from 1 to 0 over 110 ms then recovers by 280 ms: at 55 ms it is 0.5
                // with the previous count shown; at 200 ms it is about 0.53 with the new count.
                float pulse = elapsed < 110 ? 1 - elapsed / 110f : Math.min(1, (elapsed - 110) / 170f),
                        size = baseSize * (0.88f + 0.12f * pulse);
                // The counter dims to alpha 66 when both reds keys are disabled.
                boolean active = minus.isEnabled() || plus.isEnabled();
                red.setAlpha(Math.round((active ? 255 : 66) * pulse));
                red.setBounds(Math.round(centreX - size / 2), Math.round(centreY - size / 2),
                        Math.round(centreX + size / 2), Math.round(centreY + size / 2)); red.draw(canvas);
                // A missing board or a negative count draws a dash.
                int displayed = elapsed < 110 ? previousCount : board == null ? -1 : board.redsRemaining;
                String value = displayed < 0 ? "—" : String.valueOf(displayed);
                text.setTypeface(ClubStyle.bold(getContext()));
                text.setTextSize(Math.min(18 * scale * getResources().getDisplayMetrics().scaledDensity, size * 0.42f));
                text.setColor(active ? 0xffaebbb2 : 0xff676b70); text.setAlpha(Math.round(pulse * 255));
                text.getTextBounds(value, 0, value.length(), bounds);
                canvas.drawText(value, centreX - text.measureText(value) / 2, centreY - bounds.exactCenterY(), text);
                if(elapsed < 280) postInvalidateOnAnimation();
                setContentDescription(displayed < 0 ? "Remaining reds unavailable" : displayed + " reds remaining");
            }
        }
    }

    private final class WinnerCard extends View {
        final int side; private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); private final Rect bounds = new Rect();
        private Drawable flag; private String flagCode = "";

        WinnerCard(Context context, int side) {
            super(context); this.side = side; setTag("phone-remote-winner-" + side);
            setSoundEffectsEnabled(false); setFocusable(true); setClickable(true);
            setBackground(ProfilePressFeedback.surface(context));
            // Tapping the already-selected side does nothing; otherwise the side's POT action is
            // sent when offered, else PLAY_SWITCH.
            setOnClickListener(view -> {
                if(board == null || board.decisionWinner == side) return;
                pulse(this); dispatch(actions.contains(side == 0
                        ? SnookerRemote.Action.POT_1 : SnookerRemote.Action.POT_2)
                        ? side == 0 ? SnookerRemote.Action.POT_1 : SnookerRemote.Action.POT_2
                        : SnookerRemote.Action.PLAY_SWITCH);
            });
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if(board == null) return;
            boolean selected = board.decisionWinner == side;
            float width = getWidth(), height = getHeight(); ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xff070909); canvas.drawRect(0, 0, width, height, ink);
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(f(1));
            ink.setColor(selected ? 0xff77bb91 : 0xff38423e);
            canvas.drawRect(0.5f, 0.5f, width - 0.5f, height - 0.5f, ink);
            ink.setStyle(Paint.Style.FILL);
            boolean starter = PhoneRemoteControls.starter(board);
            String name = (side == 0 ? board.p1 : board.p2).toUpperCase(Locale.ROOT);
            String nextFlag = side == 0 ? board.flag1 : board.flag2;
            // The flag drawable is rebuilt only when the flag code changes; an empty code removes
            // it.
            if(!nextFlag.equals(flagCode)) {
                flagCode = nextFlag;
                flag = nextFlag.isEmpty() ? null : new FlatFlagDrawable(getContext(), nextFlag);
            }
            if(flag != null) {
                int flagWidth = f(24), flagHeight = f(18),
                        flagCentreX = Math.round(width / 2f),
                        flagCentreY = Math.round(height * (starter ? 0.25f : 0.12f));
                flag.setBounds(flagCentreX - flagWidth / 2, flagCentreY - flagHeight / 2,
                        flagCentreX + flagWidth / 2, flagCentreY + flagHeight / 2); flag.draw(canvas);
            }
            ink.setTypeface(ClubStyle.bold(getContext())); ink.setTextScaleX(1);
            ink.setTextSize(15 * scale * getResources().getDisplayMetrics().scaledDensity);
            // Both cards size names from the longer of the two names, so the two cards match in
            // text size.
            float longer = Math.max(ink.measureText(board.p1.toUpperCase(Locale.ROOT)),
                    ink.measureText(board.p2.toUpperCase(Locale.ROOT)));
            if(longer > width - f(24)) ink.setTextSize(ink.getTextSize() * (width - f(24)) / longer);
            ink.setColor(0xffefe7d1); ink.getTextBounds(name, 0, name.length(), bounds);
            float centreX = width / 2f, topScale = starter ? 0.5f : flag == null ? 0.22f : 0.29f;
            canvas.drawText(name, centreX - ink.measureText(name) / 2f,
                    height * topScale - bounds.exactCenterY(), ink);
            // Points are drawn only for winner selection, not when choosing the starter.
            if(!starter) draw(canvas, String.valueOf(side == 0 ? board.decisionPoints1
                    : board.decisionPoints2), centreX, height * 0.58f,
                    width - f(16), 40, 0xffefe7d1);
            if(selected) {
                Drawable check = new ControlIcon("check", 0xff77bb91); int checkSize = f(20),
                        checkX = Math.round(centreX), checkY = Math.round(height * 0.83f);
                check.setBounds(checkX - checkSize / 2, checkY - checkSize / 2,
                        checkX + checkSize / 2, checkY + checkSize / 2);
                check.draw(canvas);
            }
            setContentDescription(name + (starter
                    ? selected ? ", selected first player" : ", choose first player"
                    : ", " + (side == 0 ? board.decisionPoints1 : board.decisionPoints2)
                            + " points" + (selected ? ", selected winner" : ", select winner")));
        }

        /**
         * Draws text centred on its glyph bounds at the given sp size, shrunk proportionally to
         * fit maximum.
         */
        private void draw(Canvas canvas, String value, float x, float y, float maximum, int sp, int colour) {
            ink.setTypeface(ClubStyle.bold(getContext())); ink.setTextScaleX(1);
            ink.setTextSize(sp * scale * getResources().getDisplayMetrics().scaledDensity);
            float width = ink.measureText(value);
            if(width > maximum) ink.setTextSize(ink.getTextSize() * maximum / width);
            ink.setColor(colour); ink.getTextBounds(value, 0, value.length(), bounds);
            canvas.drawText(value, x - ink.measureText(value) / 2, y - bounds.exactCenterY(), ink);
        }
    }

    private final class ActionRow extends LinearLayout {
        ActionRow(Context context) { super(context); setGravity(Gravity.CENTER_VERTICAL); setBaselineAligned(false); setMotionEventSplittingEnabled(true); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // At 360 px with f(7) = 7 the second key gets (360 − 14 + 2) / 3 = 116 px and the
            // first 360 − 116 − 7 = 237 px, or the full width when the second key is GONE.
            int measuredWidth = MeasureSpec.getSize(widthSpec), undoWidth = Math.max(0, (measuredWidth - f(7) * 2 + 2) / 3);
            if(getChildCount() == 2) { LayoutParams play = (LayoutParams) getChildAt(0).getLayoutParams(), undo = (LayoutParams) getChildAt(1).getLayoutParams();
                // Zeroing both weights makes LinearLayout use these fixed widths.
                undo.weight = 0; play.weight = 0; undo.width = undoWidth;
                play.width = getChildAt(1).getVisibility() == GONE ? measuredWidth : Math.max(0, measuredWidth - undoWidth - f(7));
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private final class ControlsTile extends View {
        private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG); private final Drawable icon = new ControlIcon("controls", 0xffefe7d1);
        /**
         * A click pulses and opens the controls menu, which itself refuses to open while disabled
         * or in a dialog.
         */
        ControlsTile(Context context) { super(context); setClickable(true); setFocusable(true); setSoundEffectsEnabled(false); setContentDescription("Match controls"); setOnClickListener(view -> { pulse(view); showControls(); }); }
        /**
         * Redraws on state changes so the pressed face colour follows the touch.
         */
        @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            face.setStyle(Paint.Style.FILL); face.setColor(isPressed() ? 0xff1c2321 : 0xff141918); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), f(5), f(5), face);
            face.setStyle(Paint.Style.STROKE); face.setColor(0xff38423e); face.setStrokeWidth(f(1));
            canvas.drawRoundRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, f(5), f(5), face);
            int size = Math.min(f(27), Math.min(getWidth(), getHeight()) / 2), x = (getWidth() - size) / 2, y = (getHeight() - size) / 2;
            // The icon is at most 27 scaled dp, and its alpha drops to 72 while the tile is
            // disabled.
            icon.setAlpha(isEnabled() ? 255 : 72); icon.setBounds(x, y, x + size, y + size); icon.draw(canvas);
        }
    }

}
