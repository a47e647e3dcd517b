/*
 * Turns marker invitations into a session client and shows the client's state on one of two
 * stacked full-screen views. Invitations arrive through the intent data on creation or on a new
 * intent, are parsed by MarkerInvite and handed to the client, and every state the client
 * publishes comes back through render, which picks the entry view or the marker view. Taps on
 * either view, the code keyboard and the three dialogs are forwarded to the client, and the
 * dialogs receive their contents through client callbacks once shown. The client is marked active
 * between onResume and onPause and closed in onDestroy; all of this runs only after onCreate's two
 * redirect gates pass.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.UUID;

/**
 * Cloud marker screen. The intent data carries a marker invitation; the session client holds
 * every step after it (sign-in, check, join, the observations), and this activity shows its
 * state on the entry view until a session opens and on the marker view after.
 */
public final class MarkerActivity extends Activity {
    /**
     * Request code for the sign-in screen started by openSignIn.
     */
    private static final int SIGN_IN_REQUEST = 1481;
    /**
     * Created only after both views exist, so render always finds entry and marker assigned.
     */
    private MarkerSessionClient client;
    /**
     * Vertical layout holding the screen stack and, while it is open, the invitation code keyboard
     * below it.
     */
    private LinearLayout root;
    private MarkerEntryView entry;
    private MarkerView marker;
    /**
     * Non-null exactly while the keyboard is attached to root; openCode and closeCode keep the two
     * in step.
     */
    private SetupKeyboardView codeKeyboard;
    /** Last state from the client; null until the first one arrives. */
    private MarkerSessionClient.State state;
    /**
     * The dialog fields are kept so dialogShowing can allow one at a time and onDestroy can
     * dismiss whatever is left.
     */
    private MarkerHistoryDialog history;
    private MarkerSessionsDialog sessions;
    private MarkerFramesDialog frames;
    /**
     * Cleared by its own dismiss listener, so the next back press can build a new one.
     */
    private ClubDialog exitDialog;

    /**
     * Forces English resources whatever the device locale, as the other remotes do.
     */
    @Override protected void attachBaseContext(Context base) {
        // Only the locale is set, so createConfigurationContext changes nothing else of the device
        // configuration.
        Configuration cfg = new Configuration(); cfg.setLocale(Locale.ENGLISH);
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Both gates may redirect away; returning early leaves the views and client null, which
        // later lifecycle callbacks check before use.
        if (FactoryResetActivity.redirectIfPending(this)) return;
        if (RemoteEntryGate.redirectIfDenied(this, "MARKER")) return;
        // Full screen, kept awake, with sticky immersive flags so the bars hide again after a
        // swipe reveals them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(-16051952);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(-16051952));
        // Entry view actions either open something local or go straight to the client.
        entry = new MarkerEntryView(this, new MarkerEntryView.Callback() {
            @Override public void signIn() { openSignIn(); }
            // The client archives an open session first and then launches the scanner, which
            // routes the next invitation back here.
            @Override public void scan() {
                client.prepareScan(() -> startActivity(new Intent(MarkerActivity.this,
                        InvitationScannerActivity.class)));
            }
            @Override public void editCode(String current) { openCode(current); }
            // node() is the current state's node, or the client's preferred node before any state
            // has arrived.
            @Override public void lookup(String code) { client.inspectCode(node(), code); }
            // The client claims the invitation it inspected last.
            @Override public void join(String invitationId) { client.claim(); }
            @Override public void retry() { client.retry(); }
            @Override public void savedSessions() { openSessions(); }
            @Override public void cancelInvitation() { client.cancelInvitation(); }
            @Override public void back() { onBackPressed(); }
            @Override public void chooseServer(String node) { client.selectNode(node); }
        });
        // Marker view actions map one to one onto the client; the variants with a Runnable pass
        // the view's completion callback through unchanged.
        marker = new MarkerView(this, new MarkerView.Callback() {
            @Override public void back() { onBackPressed(); }
            @Override public void history() { openHistory(); }
            @Override public void chooseFrame() { openFrames(); }
            @Override public void retry() { client.retry(); }
            @Override public void draftChanged(MarkerDraft draft) { client.updateDraft(draft); }
            @Override public void draftChanged(MarkerDraft draft, Runnable complete) {
                client.updateDraft(draft, complete);
            }
            @Override public void selectObservationPlayer(int side) { client.chooseSide(side); }
            @Override public void selectObservationPlayer(int side, Runnable complete) {
                client.chooseSide(side, complete);
            }
            @Override public void commit(MarkerDraft draft) { client.commit(draft); }
            @Override public void record(MarkerDraft draft, Runnable complete) {
                client.record(draft, complete);
            }
            @Override public void cancelEdit() { client.cancelEdit(); }
            @Override public void edit(UUID observationId) { client.edit(observationId); }
            @Override public void retract(UUID observationId) { client.retract(observationId); }
        });
        // Hidden at start so the entry view shows until the first render decides.
        marker.setVisibility(View.GONE);
        FrameLayout screens = new FrameLayout(this);
        // Both views fill the same frame; render keeps exactly one of them visible.
        screens.addView(entry, new FrameLayout.LayoutParams(-1, -1));
        screens.addView(marker, new FrameLayout.LayoutParams(-1, -1));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1, so the screens take all the height the keyboard leaves.
        root.addView(screens, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // render is the client's only state listener; readInvitation runs after this, so anything
        // it triggers reaches a fully built screen.
        client = new MarkerSessionClient(this, this::render);
        readInvitation();
    }
    /**
     * A valid invitation is handed to the client for inspection. Without one the client's resume
     * in onResume shows whatever it has saved.
     */
    private void readInvitation() {
        try {
            // An IllegalArgumentException from parsing is swallowed, so a malformed link leaves
            // the client as it was.
            client.inspect(MarkerInvite.parse(getIntent().getDataString()));
        } catch (IllegalArgumentException ignored) { }
    }
    /**
     * Without an open session the entry view shows the state; with one the marker view does.
     */
    private void render(MarkerSessionClient.State next) {
        // Kept for node(), historyChangeable and openFrames, which read the latest state outside
        // render.
        state = next;
        // A non-null entry part means no session is open; otherwise the snapshot and ui parts are
        // drawn.
        boolean entering = next.entry != null;
        entry.setVisibility(entering ? View.VISIBLE : View.GONE);
        marker.setVisibility(entering ? View.GONE : View.VISIBLE);
        if (entering) {
            entry.server(next.node); entry.update(next.entry);
        } else {
            // Code entry belongs to the entry screen only, so the keyboard goes away once a
            // session opens.
            closeCode();
            marker.server(next.node); marker.update(next.snapshot, next.ui);
        }
    }
    private String node() { return state == null ? client.preferredNode() : state.node; }
    private void openSignIn() {
        // Sign-in runs in MainActivity, told by the extras to open marker sign-in for the node
        // shown here.
        startActivityForResult(new Intent(this, MainActivity.class)
                .putExtra("open_marker_signin", true)
                .putExtra("marker_node", node()), SIGN_IN_REQUEST);
    }
    /**
     * The app keyboard for the invitation code. Each edit goes to the client; done looks the code
     * up once it is a valid one.
     */
    private void openCode(String current) {
        // A second request while the keyboard is open is ignored, so there is never more than one.
        if (codeKeyboard != null) return;
        codeKeyboard = SetupKeyboardView.invitationCode(this, current, client::setCode, () -> {
            String code = codeKeyboard.editor().getText().toString();
            // An invalid code leaves the keyboard open and does nothing; the normalized form is
            // only a check, and the typed code is what gets looked up.
            try { MarkerInvite.normalizeCode(code); } catch (IllegalArgumentException invalid) { return; }
            closeCode();
            client.inspectCode(node(), code);
        }, this::closeCode, () -> MatchArchiveView.feedback(root));
        // Tablets use the keyboard's preferred pixel height directly; other devices scale its
        // preferred dp height through LandscapeMetrics and then convert to pixels.
        root.addView(codeKeyboard, new LinearLayout.LayoutParams(-1,
                LandscapeMetrics.from(this).tablet ? codeKeyboard.preferredHeightPixels(0)
                        : MatchArchiveView.dp(this, LandscapeMetrics.from(this)
                        .content(codeKeyboard.preferredHeightDp(0)))));
        codeKeyboard.editor().requestFocus();
    }
    private void closeCode() {
        if (codeKeyboard == null) return;
        // The soft input is hidden before the view leaves the hierarchy.
        MatchArchiveView.hideInput(codeKeyboard);
        root.removeView(codeKeyboard);
        codeKeyboard = null;
    }
    private boolean dialogShowing() {
        // && binds tighter than ||, so any one dialog that is showing makes this true.
        return history != null && history.isShowing() || sessions != null && sessions.isShowing()
                || frames != null && frames.isShowing();
    }
    /**
     * Earlier entries change only while no unsaved draft or correction is held; the client
     * refuses edit and retract otherwise.
     */
    private boolean historyChangeable() {
        MarkerView.MarkerUiState ui = state == null ? null : state.ui;
        // Example: a ui with editingId set gives false; no correction and a null or empty draft
        // gives true.
        return ui != null && ui.editingId == null && (ui.draft == null || ui.draft.isEmpty());
    }
    private void openHistory() {
        // Only one dialog at a time; a tap while another is up does nothing.
        if (dialogShowing()) return;
        history = new MarkerHistoryDialog(this, this::historyChangeable, new MarkerHistoryDialog.Callback() {
            @Override public void refresh() { client.history(history::update); }
            @Override public void edit(UUID observation) { client.edit(observation); }
            @Override public void retract(UUID observation) { client.retract(observation); }
        });
        // Shown first: the dialog drops updates while hidden.
        history.show();
        // The first load is requested here; refresh repeats the same request later.
        client.history(history::update);
    }
    private void openSessions() {
        if (dialogShowing()) return;
        // Picking a saved session asks the client to resume it by its node and assignment id.
        sessions = new MarkerSessionsDialog(this,
                session -> client.resumeSession(session.node, session.assignmentId));
        sessions.show();
        // Fed after show, as with the history dialog.
        client.savedSessions(sessions::update);
    }
    /**
     * The draft and correction are captured now; the client refuses the chosen frame if either
     * changed meanwhile.
     */
    private void openFrames() {
        MarkerView.MarkerUiState ui = state == null ? null : state.ui;
        // Frames can be chosen only while a draft exists.
        if (ui == null || ui.draft == null || dialogShowing()) return;
        MarkerContext expected = ui.draft.context; UUID editing = ui.editingId;
        // The dialog is told whether a correction is in progress; expected and editing travel with
        // the confirm for the client to compare.
        frames = new MarkerFramesDialog(this, editing != null, new MarkerFramesDialog.Callback() {
            @Override public void refresh() { client.frames(frames::update); }
            @Override public void confirm(MarkerWire.FrameChoice frame) {
                client.confirmFrame(frame, expected, editing);
            }
        });
        frames.show();
        client.frames(frames::update);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RemoteEntryGate.redirectIfDenied(this, "MARKER")) return;
        if (FactoryResetActivity.redirectIfPending(this)) return;
        // setIntent first, so getIntent inside readInvitation sees the new link rather than the
        // launching one.
        setIntent(intent); readInvitation();
    }
    @Override protected void onResume() {
        super.onResume(); if (RemoteEntryGate.redirectIfDenied(this, "MARKER")) return;
        // resume also carries an invitation held for sign-in on once the account is there.
        if (client != null) { client.setActive(true); client.resume(); }
    }
    @Override protected void onPause() {
        // Marked inactive before the pause reaches the framework.
        if (client != null) client.setActive(false);
        super.onPause();
    }
    void interfaceFeedback(View source, String policy) {
        // Always plays the TAP action feedback on the source view.
        MarkerFeedback.action(source, MarkerFeedback.TAP);
    }
    @Override public void onBackPressed() {
        // Back closes the code keyboard first and does nothing else.
        if (codeKeyboard != null) { closeCode(); return; }
        // The entry screen holds nothing to lose; an open session asks first.
        if (state == null || state.entry != null) { finish(); return; }
        // A back press while the dialog is up is ignored rather than stacking a second one.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new ClubDialog.Builder(this)
                .setTitle("CLOSE MARKER?")
                .setMessage("Saved observations stay on this device.")
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .setPositiveButton("CLOSE", (dialog, which) -> finish()).create();
        exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        exitDialog.show();
        // CLOSE acts only after a hold, as the pad's own close does.
        MarkerHold.install(exitDialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
    @Override protected void onDestroy() {
        // The listener is detached before dismissing, and the field is cleared directly.
        if (exitDialog != null) { exitDialog.setOnDismissListener(null); exitDialog.dismiss(); exitDialog = null; }
        if (history != null) history.dismiss();
        if (sessions != null) sessions.dismiss();
        if (frames != null) frames.dismiss();
        // The client is closed after the dialogs that call into it are gone.
        if (client != null) client.close();
        super.onDestroy();
    }
}
