/*
 * Runs the whole app in one activity whose screens are plain views. change() swaps the shown view
 * inside screens, open() pushes the outgoing one and back() pops it, and home or welcome always
 * starts an empty stack. The score screen reads and writes the current match only through
 * cloud.store, redraws from each returned state in matchRender and checks for outside changes once
 * a second in matchTick. Dialogs over it report back through wrapper objects and one-slot arrays,
 * and a random token per entry rejects confirmations that later changes made stale. Button-remote
 * keys and phone-remote inputs both end in remoteAction and matchCommand.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import java.util.concurrent.Callable;
import android.app.Application;
import android.text.TextUtils;
import android.view.ViewGroup;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.provider.Settings;
import java.util.ArrayList;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.widget.ProgressBar;

/**
 * The app's start. It builds the real screens and joins them: welcome or home first, then every
 * other screen in one host, swapped through NavigationMotion with a back stack.
 */
public final class MainActivity extends Activity implements PhoneRemoteMasterClient.Listener {
    /**
     * Request code matched in onRequestPermissionsResult to run the waiting microphone action. It
     * is checked before RefereeBluetoothAccess.REQUEST, so if the two were equal the microphone
     * branch would take every answer.
     */
    private static final int MICROPHONE_REQUEST = 1752;
    /** The welcome page shows at most once per process. */
    private static boolean welcomeShown;

    /** Holds the screen host and the notices above it. */
    private FrameLayout root;
    /**
     * The only child of root that holds screens. change() empties it and adds the next view inside
     * a NavigationMotion transition. Notices and the API banner go on root, above it.
     */
    private FrameLayout screens;
    /**
     * The view now shown. It is compared by identity against home, matchScreen, profileView and
     * the practice page to decide what refreshes and which input is accepted.
     */
    private View screen;
    /** Screens to return to; Back shows the top one again. */
    private final ArrayDeque<View> backStack = new ArrayDeque<>();
    /** Null when the store could not be opened; the app then runs offline. */
    private CloudSync cloud;
    private InterfaceSounds sounds;
    private TalkingReferee referee;
    private HomeView home;
    private AccountStatusView account;
    private ProfileHelpView help;

    /**
     * Main-looper handler for remote polling, the one-second match tick and the five-second
     * profile tick. Each chain posts a single Runnable field, so removeCallbacks can cancel it
     * exactly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tracks held keys of the supported button remote. Its generation argument lets it ignore a
     * press begun on one screen after change() bumps remoteGeneration.
     */
    private final SnookerRemote remote = new SnookerRemote();
    private final RemoteKeys keys = new RemoteKeys();
    /** Bumped on every screen change, so keys held on the old screen fire nothing on the new one. */
    private long remoteGeneration;
    private RemoteAlertDialog remoteDialog;
    /** Set by the phone remote's dispatch (part 2) while it runs a phone action. */
    private boolean phoneAction;
    /**
     * Kept as one Runnable instance so that removeCallbacks in schedulePoll and cancelRemoteInput
     * finds exactly the post made earlier.
     */
    private final Runnable remotePoll = this::pollRemote;
    /**
     * The action waiting for Bluetooth. runBluetoothReady clears it before running it, so it fires
     * at most once.
     */
    private Runnable bluetoothReady;
    /**
     * The action waiting for the microphone permission; cleared when the answer arrives, whether
     * granted or not.
     */
    private Runnable microphoneGranted;

    // Part 2: the match being set up or scored
    /** The setup page while it is shown; the score screen takes its place in the back stack. */
    private View setupPage;
    /**
     * Id of the match on the score screen, set by setupStart and openMatch. Phone inputs,
     * time-foul entries and revision checks are compared against it.
     */
    private String matchId;
    /**
     * Non-null while the score screen is shown or waiting in the back stack. matchTick clears it
     * once it is in neither, and showMatchResult clears it when the match completes.
     */
    private View matchScreen;
    private ScorePanel scorePanel;
    /** The state last shown, and the store's render key it came from. */
    private MatchEngine.State matchState;
    /**
     * matchTick compares this with the store's current key each second and does a full render only
     * when the two differ.
     */
    private String matchRenderKey;
    private TextView matchTitle;
    private TextView matchPaused;
    private View matchPause;
    private View matchResume;
    private View matchReadyPlay;
    private ImageView matchReadyTable;
    private ImageView matchReds;
    /**
     * Bottom row of the score screen, rebuilt from nothing by every matchRender.
     */
    private LinearLayout matchTray;
    /** The tray's FREE BALL: while on, a colour above the ball on is potted as the nominated free ball. */
    private boolean matchFreeBall;
    /** The dialog shown over the score screen; keys go to it, not to the board. */
    private AlertDialog matchDialog;
    private ControlSheet matchControls;
    /**
     * Connection and category key the open controls sheet was last built for; matchRender rebuilds
     * the sheet only when the current key differs.
     */
    private String matchControlsKey;
    /**
     * The token of the result entry presented last. A confirmation counts only while it still
     * holds its own token (ResultEntryGuard).
     */
    private String resultEntryToken;
    private final TimedMatchCues matchCues = new TimedMatchCues();
    /**
     * Created lazily, the first time a timed match is rendered or ticked.
     */
    private TimedCueSound cueSound;
    /**
     * The expired-shot entry seen at the previous tick. Only a new entry, one that is not same()
     * as this, plays the expiry sound and prompts.
     */
    private TimeFoulEntry matchExpired;
    /**
     * One Runnable instance, so removeCallbacks in showMatch, matchTick, showMatchResult and
     * onDestroy cancels the pending tick.
     */
    private final Runnable matchTick = this::matchTick;

    @Override
    protected void onCreate(Bundle state) {
        // The launch theme only paints the splash; the screens use the app theme.
        setTheme(R.style.AppTheme);
        // The theme is set before super.onCreate so that the window and its views are created with
        // the app theme.
        super.onCreate(state);
        // A true result ends onCreate here, before any view or store is created.
        if (FactoryResetActivity.redirectIfPending(this)) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(0xff0b1110);
        NavigationMotion.immersive(getWindow());

        // root holds screens at full size. Views added to root later, such as notices and the API
        // banner, lie above every screen.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff0b1110);
        screens = new FrameLayout(this);
        root.addView(screens, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        StartupBrand.show(this);

        // An unreadable store leaves cloud null. The rest of the activity checks for null and
        // works offline rather than failing.
        try {
            cloud = CloudSync.get(this);
        } catch (IOException unavailable) {
            cloud = null;
        }
        sounds = new InterfaceSounds(this);
        // The retired voice pack's folders go, off the main thread.
        new Thread(() -> RetiredVoicePack.removeFrom(getNoBackupFilesDir()),
                "retired-voice-pack").start();

        Intent intent = getIntent();
        // Read before the welcome decision so that a marker sign-in request skips the welcome
        // page.
        boolean markerSignIn = intent.getBooleanExtra("open_marker_signin", false);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A restored activity or a sign-in request from the phone remote goes straight on.
        boolean welcome = AccountEntryPolicy.showWelcome(signedIn(), false, welcomeShown,
                preferences.getBoolean("welcome-dismissed", false),
                preferences.getBoolean("welcome-skipped", false),
                state == null && !markerSignIn);
        // The decision weighs sign-in state, whether the welcome was already shown in this
        // process, the two stored dismissals, and whether this is a fresh launch without a sign-in
        // request. The bundle is null only on a first creation, not after recreation.
        if (welcome) showWelcome();
        else showHome();
        // Runs after the first screen exists, so a sign-in request opens its form over home or
        // welcome and Back returns there.
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent for later reads; handleIntent then acts
        // on it the same way as at launch.
        setIntent(intent);
        handleIntent(intent);
    }

    /** The remote-access message of RemoteEntryGate, and the phone remote's sign-in request. */
    private void handleIntent(Intent intent) {
        // take() gives an empty string when the intent carries no message, so then nothing shows.
        String message = RemoteEntryGate.take(intent);
        if (!message.isEmpty()) AppNotice.show(this, message);
        if (intent.getBooleanExtra("open_marker_signin", false)) {
            // Read once, so a recreated activity does not open the form again.
            intent.removeExtra("open_marker_signin");
            // marker_node may be absent, giving null, which profileCreate treats as the selected
            // server.
            showSignIn(intent.getStringExtra("marker_node"), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        profileResume();
        // Home is refreshed on every return, since sessions and sync status may have changed while
        // the activity was away.
        if (screen == home) refreshHome();
        rolesForeground(true);
    }

    @Override
    protected void onPause() {
        // Held remote keys are dropped first, so no long press fires while the activity is in the
        // background.
        cancelRemoteInput();
        profilePause();
        rolesForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both repeating posts are removed so that neither runs against a destroyed activity.
        main.removeCallbacks(remotePoll);
        main.removeCallbacks(matchTick);
        if (cueSound != null) cueSound.cancel();
        // Sounds already playing are allowed to finish before the player closes.
        if (sounds != null) sounds.closeAfterPlayback();
        if (referee != null) referee.close();
        rolesClose();
        super.onDestroy();
    }

    /** The layer AppNotice adds notices to; it lies above every screen. */
    View noticeDecor() {
        return root;
    }

    // Navigation

    /** Shows next in place of the current screen; Back returns to the current one. */
    void open(View next) {
        // The outgoing screen is pushed before the change so back() can return to it. The first
        // screen has nothing to push.
        if (screen != null) backStack.push(screen);
        change(next, false);
    }

    /** Returns to the screen the current one was opened from. */
    void back() {
        // With nothing behind the current screen the activity finishes instead of changing.
        if (backStack.isEmpty()) {
            finish();
            return;
        }
        change(backStack.pop(), true);
    }

    private void change(View next, boolean backward) {
        // screen changes at once, before the animated swap finishes, so any code that checks
        // screen already sees the new one.
        screen = next;
        cancelRemoteInput();
        // Bumping the generation makes SnookerRemote ignore presses still held from the previous
        // screen.
        remoteGeneration++;
        // The actual view swap runs inside NavigationMotion.change; backward chooses the direction
        // of the motion.
        NavigationMotion.change(screens, () -> {
            screens.removeAllViews();
            screens.addView(next, new FrameLayout.LayoutParams(-1, -1));
        }, backward);
        // Home is refreshed on arrival, whether it was reached forward or through Back.
        if (next == home) refreshHome();
    }

    @Override
    public void onBackPressed() {
        // Screens with pages of their own go back within them first.
        if (screen instanceof FirstLaunchPreview) {
            ((FirstLaunchPreview) screen).back();
            return;
        }
        // Help handles Back itself only while it is part of the current screen and still has an
        // inner page to leave.
        if (help != null && help.getParent() == screen && help.backWithinHelp()) return;
        // The profile closes an open sub-page before Back leaves the profile itself.
        if (profileView != null && screen == profileView && profileView.closeSubpage()) return;
        if (archiveHandleBack()) return;
        // super.onBackPressed finishes the activity when nothing lies behind; otherwise back()
        // animates to the previous screen.
        if (backStack.isEmpty()) super.onBackPressed();
        else back();
    }

    // Welcome and home

    private void showWelcome() {
        // Set first, so a recreation later in the same process does not show the welcome again.
        welcomeShown = true;
        // The welcome starts a fresh stack; Back on it leaves the app.
        backStack.clear();
        change(new WelcomeView(this, new WelcomeView.Callback() {
            @Override
            public void signIn() {
                // Signing in or creating an account only marks the welcome as skipped, while
                // choosing offline marks it dismissed. The two are stored separately and weighed
                // separately by AccountEntryPolicy.
                getPreferences(MODE_PRIVATE).edit().putBoolean("welcome-skipped", true).apply();
                showSignIn(null, false);
            }

            @Override
            public void createAccount() {
                getPreferences(MODE_PRIVATE).edit().putBoolean("welcome-skipped", true).apply();
                showSignIn(null, true);
            }

            @Override
            public void offline() {
                getPreferences(MODE_PRIVATE).edit().putBoolean("welcome-dismissed", true).apply();
                sounds.welcome();
                showHome();
            }
        }), false);
    }

    /** Home becomes the first screen; nothing lies behind it. */
    void showHome() {
        // Clears the stack so that home is always the root and Back from it leaves the app.
        backStack.clear();
        // A new account view and a new home are built on every call, so their callbacks always
        // point at fresh views.
        account = new AccountStatusView(this, this::showProfile);
        updateAccount();
        home = new HomeView(this, sessions(), account, new HomeView.Callback() {
            @Override public void newMatch() { showSetup(); }
            @Override public void matches() { showArchive(); }
            @Override public void players() { showPlayers(); }
            @Override public void currentMatch() {
                // With no store the current match id is null, and openMatch returns at once.
                openMatch(cloud == null ? null : cloud.store.config().selectedMatchId);
            }
            @Override public void openMatch(String sessionId) { MainActivity.this.openMatch(sessionId); }
            @Override public void holdMatch(SyncStore.SessionInfo match) { MainActivity.this.holdMatch(match); }
            @Override public void scanInvitation() {
                startActivity(new Intent(MainActivity.this, InvitationScannerActivity.class));
            }
            @Override public void options() { showOptions(); }
            @Override public void profile() { showProfile(); }
            @Override public void openPro() { showPro(); }
            // HomeView calls this only when PracticeEntitlements allows it.
            @Override public void practice() { showPractice(); }
            @Override public boolean canCreateMatch() {
                // Offline devices may always start a match. Otherwise the store's limit message
                // must be null for another match to be allowed.
                return cloud == null || cloud.store.newMatchLimitError() == null;
            }
        });
        change(home, false);
    }

    private void refreshHome() {
        // Does nothing until home has been built once.
        if (home == null) return;
        updateAccount();
        home.updateAccountAvailability(account.signedIn());
        home.updateSessions(sessions());
        profileRefresh();
    }

    private void updateAccount() {
        if (cloud == null) {
            // Without a store the badge shows OFFLINE, with no profile and no origin.
            account.update(null, "", "OFFLINE");
            return;
        }
        String origin = cloud.store.config().origin;
        CloudSync.SyncStatus status = cloud.syncStatus(origin);
        account.update(cloud.store.accountProfile(origin), origin, status.state, status);
    }

    private boolean signedIn() {
        // Needs both a store and an account that is current for the selected config.
        return cloud != null && cloud.store.isAccountCurrent(cloud.store.config());
    }

    private SyncStore.SessionInfo[] sessions() {
        try {
            // No store and an unreadable store both give an empty list, so home still renders.
            return cloud == null ? new SyncStore.SessionInfo[0] : cloud.store.sessions();
        } catch (IOException unreadable) {
            return new SyncStore.SessionInfo[0];
        }
    }

    /**
     * Holding a canceled match offers to remove it, holding a READY or PAUSED one to cancel it.
     * The store does the work off the main thread; the dialog shows progress until it is done.
     */
    private void holdMatch(SyncStore.SessionInfo match) {
        // Only canceled matches, and matches whose status is READY or PAUSED, get an action. Other
        // states, and offline devices, return without a dialog.
        boolean canceled = MatchPresentation.canceled(match.state);
        String status = MatchPresentation.status(match.state);
        if (cloud == null || !canceled && !"READY".equals(status) && !"PAUSED".equals(status)) return;
        SyncStore store = cloud.store;
        HomeMatchActionDialog action = new HomeMatchActionDialog(this, canceled);
        action.dialog.show();
        // action.bind is given a Runnable that starts the worker thread; the dialog decides when
        // it runs.
        action.bind(() -> new Thread(() -> {
            String error = null;
            try {
                SyncStore.Config config = store.config();
                // A canceled match still visible on a server gets a visibility change queued, and
                // one that is not is removed locally. A live match is canceled instead. Each call
                // passes match.localRevision, the revision the row was built from.
                if (canceled && store.visibilityTarget(config, match.id)) {
                    store.enqueueCanceledVisibility(config, match.id, match.localRevision);
                } else if (canceled) {
                    store.removeCanceledSession(match.id, match.localRevision);
                } else {
                    store.cancelSavedSession(match.id, match.localRevision);
                }
            } catch (IOException | RuntimeException failed) {
                error = UserFacingError.display(failed.getMessage());
            }
            // Copied into an effectively final local so that the UI lambda can read it.
            String failure = error;
            // The outcome comes back on the UI thread, where the dialog, cloud.sync and home are
            // touched.
            runOnUiThread(() -> {
                if (failure != null) {
                    action.failure(failure);
                    return;
                }
                action.complete();
                cloud.sync();
                // Home drops a removed match's row directly instead of waiting for the next
                // sessions read.
                if (canceled && home != null) home.matchRemoved(match.id);
                refreshHome();
            });
        }, "home-match-action").start());
    }

    // Options and help

    private void showOptions() {
        // Builds a page with a heading whose arrow calls back(), a help icon at the end, and
        // optionsPanel centred in a scroll view. open() pushes the current screen, so Back returns
        // to it.
        LinearLayout page = MatchArchiveView.column(this);
        page.setTag("options-page");
        page.setBackgroundColor(0xff0b1110);
        page.setPadding(dp(16), dp(6), dp(16), dp(10));
        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        FrameLayout header = new FrameLayout(this);
        header.addView(ClubStyle.navigationHeading(this, "OPTIONS", this::back),
                new FrameLayout.LayoutParams(-1, -1));
        header.addView(MatchArchiveView.iconAction(this, "Help", "help", this::showHelp),
                new FrameLayout.LayoutParams(dp(56), -1, Gravity.END));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));
        ScrollView scroll = new ScrollView(this);
        FrameLayout centre = new FrameLayout(this);
        centre.addView(optionsPanel(), new FrameLayout.LayoutParams(
                dp(metrics.tablet ? 650 : 560), -2, Gravity.CENTER_HORIZONTAL));
        scroll.addView(centre, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        open(page);
    }

    /**
     * The device preferences: the referee voice, interface sounds, vibration, the first-launch
     * preview and the factory reset. ProfileView's OPTIONS tab can show the same panel.
     */
    View optionsPanel() {
        LinearLayout panel = MatchArchiveView.column(this);
        panel.setTag("options-panel");
        // referee() shares one TalkingReferee, so voice changes made here reach the score screen.
        panel.addView(new VoiceSettingsView(this, referee()),
                new LinearLayout.LayoutParams(-1, -2));
        SettingToggleView sound = new SettingToggleView(this, "INTERFACE SOUNDS", "sound",
                InterfaceSounds.enabled(this));
        sound.setTag("options-interface-sounds");
        sound.setOnCheckedChangeListener((button, enabled) -> {
            InterfaceSounds.setEnabled(this, enabled);
            interfaceFeedback(button, "CHOICE");
        });
        panel.addView(sound, new LinearLayout.LayoutParams(-1, dp(48)));
        SettingToggleView vibration = new SettingToggleView(this, "VIBRATION", "vibration",
                getPreferences(MODE_PRIVATE).getBoolean("vibration", true));
        vibration.setTag("options-vibration");
        vibration.setOnCheckedChangeListener((button, enabled) -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("vibration", enabled).apply();
            // Switching on confirms with the pulse it now allows.
            if (enabled) choiceHaptic();
        });
        panel.addView(vibration, new LinearLayout.LayoutParams(-1, dp(48)));
        Button preview = MatchArchiveView.action(this, "FIRST LAUNCH PREVIEW", false,
                () -> open(new FirstLaunchPreview(this, this::back)));
        preview.setTag("options-first-launch");
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, dp(48));
        previewParams.topMargin = dp(16);
        panel.addView(preview, previewParams);
        Button reset = MatchArchiveView.action(this, "RESET APP", false, this::confirmReset);
        reset.setTag("options-reset");
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-1, dp(48));
        resetParams.topMargin = dp(8);
        panel.addView(reset, resetParams);
        return panel;
    }

    private void confirmReset() {
        new ClubDialog.Builder(this)
                .setTitle("RESET APP?")
                .setMessage("Removes local data from this device, including anything still"
                        + " waiting to upload. Your server account is unchanged.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (dialog, which) -> {
                    // start returns false when the reset could not begin; the user is told, and
                    // the app stays as it was.
                    if (!FactoryResetActivity.start(this)) {
                        AppNotice.show(this, "Reset could not start. Try again.");
                    }
                })
                .create()
                .show();
    }

    private void showHelp() {
        LinearLayout page = MatchArchiveView.column(this);
        page.setTag("help-page");
        page.setBackgroundColor(0xff0b1110);
        page.setPadding(dp(16), dp(6), dp(16), dp(10));
        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        page.addView(ClubStyle.navigationHeading(this, "HELP", this::back),
                new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));
        // help is kept in a field so onBackPressed can let it go back through its own pages first.
        help = new ProfileHelpView(this, metrics,
                () -> interfaceFeedback(screens, "CHOICE"));
        page.addView(help, new LinearLayout.LayoutParams(-1, 0, 1f));
        open(page);
    }

    /** The referee voice shared by the options and the score screen. */
    TalkingReferee referee() {
        // Created on first use and closed in onDestroy, so the options and the score screen share
        // one instance.
        if (referee == null) referee = new TalkingReferee(this);
        return referee;
    }

    // The screens of the other parts open here.







    // Part 2: match setup

    /** Part 2: the match setup screen. */
    void showSetup() {
        // Without a store nothing can be saved, so setup never opens offline.
        if (cloud == null) {
            AppNotice.show(this, "Matches cannot be saved on this device.");
            return;
        }
        // The store's own limit message refuses early, before a form that could not be used is
        // built.
        String limit = cloud.store.newMatchLimitError();
        if (limit != null) {
            AppNotice.show(this, limit);
            return;
        }
        // The choices live in this MatchSetup for as long as the page does. Each render rebuilds
        // the views from it, never the other way round.
        MatchSetup setup = new MatchSetup();
        PlayerHistory history = new PlayerHistory(this);
        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        FrameLayout page = new FrameLayout(this);
        page.setTag("setup-page");
        page.setBackgroundColor(0xff0b1110);
        LinearLayout column = MatchArchiveView.column(this);
        column.setPadding(dp(16), dp(6), dp(16), dp(10));
        column.addView(ClubStyle.navigationHeading(this, "NEW MATCH", this::back),
                new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));
        LinearLayout body = new LinearLayout(this);
        body.setBaselineAligned(false);
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = MatchArchiveView.column(this);
        scroll.addView(form, new FrameLayout.LayoutParams(-1, -2));
        // The form takes 1.6 parts of the width and the server panel 1 part.
        body.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1.6f));
        // The API switch and the server the new match goes to.
        body.addView(new SetupApiQuickView(this, cloud, this::setupServer, this::choiceHaptic),
                new LinearLayout.LayoutParams(0, -2, 1f));
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        page.addView(column, new FrameLayout.LayoutParams(-1, -1));
        // The keyboard of the field being edited lies over the bottom of the page.
        FrameLayout keyboard = new FrameLayout(this);
        page.addView(keyboard, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // A one-slot array lets the lambda refer to itself. Every rendered control is given
        // render[0] and calls it after a change to rebuild the whole form.
        Runnable[] render = new Runnable[1];
        render[0] = () -> setupForm(form, keyboard, setup, history, render[0]);
        render[0].run();
        // Remembered so that showMatch can replace this page with the score screen instead of
        // stacking on top of it.
        setupPage = page;
        open(page);
    }

    /** The server picked in the API panel becomes the one matches go to. */
    private void setupServer(String origin) {
        // A refused switch shows the store's message; sync still runs afterwards for whichever
        // server is now selected.
        try {
            cloud.store.switchServer(origin);
        } catch (IOException | RuntimeException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
        }
        cloud.sync();
    }

    /** The choices of the setup screen; START reads them. */
    private static final class MatchSetup {
        /** Slots 0 and 1 are the two sides, 2 and 3 their partners in doubles. */
        final String[] names = {"", "", "", ""};
        /**
         * One code per side; empty means no flag. Partners never carry a flag.
         */
        final String[] countries = {"", ""};
        /**
         * Starting points per side, both 0 until edited; only plain snooker shows them.
         */
        final int[] handicaps = new int[2];
        MatchEngine.Mode mode = MatchEngine.Mode.SNOOKER;
        MatchEngine.Format format = MatchEngine.Format.BEST_OF;
        /**
         * Three frames by default, odd as best-of needs.
         */
        int frames = 3;
        int reds = 15;
        /**
         * 0 or 1, the side that breaks off; 0 until chosen or tossed.
         */
        int breaker;
        boolean doubles;
    }

    /**
     * Indexed by MatchEngine.Mode.ordinal(), so its order must follow the enum's declaration
     * order.
     */
    private static final String[] SETUP_MODES = {"SNOOKER", "SHOOT-OUT", "SNOOKER 900"};

    /** Builds the form again from the choices; every change calls render. */
    private void setupForm(LinearLayout form, FrameLayout keyboard, MatchSetup setup,
                           PlayerHistory history, Runnable render) {
        // Every render discards the old views and rebuilds them all from setup.
        form.removeAllViews();
        LinearLayout modes = setupRow(form, 48);
        for (MatchEngine.Mode mode : MatchEngine.Mode.values()) {
            // The selected button is the one equal to setup.mode. A tap stores the mode and
            // applies its fixed rules before re-rendering.
            modes.addView(setupChoice(SETUP_MODES[mode.ordinal()], setup.mode == mode, () -> {
                setup.mode = mode;
                // Timed games use 15 reds; the Shoot-Out is one frame.
                if (mode != MatchEngine.Mode.SNOOKER) setup.reds = 15;
                if (mode == MatchEngine.Mode.SHOOT_OUT) {
                    setup.format = MatchEngine.Format.BEST_OF;
                    setup.frames = 1;
                }
                render.run();
            }), new LinearLayout.LayoutParams(0, -1, 1f));
        }

        // Doubles needs a taller row to fit the partner card under each side's name.
        LinearLayout players = setupRow(form, setup.doubles ? 188 : 124);
        for (int side = 0; side < 2; side++) {
            LinearLayout sideColumn = MatchArchiveView.column(this);
            // Side 0 shows slot 0 and, in doubles, slot 2; side 1 shows slots 1 and 3, matching
            // MatchSetup.names.
            for (int slot = side; slot < (setup.doubles ? 4 : 2); slot += 2) {
                sideColumn.addView(setupName(keyboard, setup, history, slot, render),
                        new LinearLayout.LayoutParams(-1, dp(60)));
            }
            // Copied into an effectively final local for the lambda, since side changes with the
            // loop.
            int flagSide = side;
            String country = setup.countries[side];
            Button flag = setupChoice(country.isEmpty() ? "FLAG"
                    : CountryPickerView.countryName(country), false,
                    () -> setupCountry(keyboard, setup, flagSide, render));
            flag.setTag("setup-flag-" + side);
            sideColumn.addView(flag, new LinearLayout.LayoutParams(-1, dp(40)));
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1f);
            cell.leftMargin = cell.rightMargin = dp(6);
            players.addView(sideColumn, cell);
        }

        SetupControls.ToggleButton doubles = new SetupControls.ToggleButton(this);
        doubles.present("DOUBLES", "people", setup.doubles);
        doubles.setTag("setup-doubles");
        doubles.setBackground(SetupControls.optionSurface(this, setup.doubles));
        doubles.setOnClickListener(view -> {
            // Turning doubles off keeps the partner names in slots 2 and 3; setupStart then reads
            // only the first two.
            setup.doubles = !setup.doubles;
            render.run();
        });
        setupRow(form, 44).addView(doubles, new LinearLayout.LayoutParams(-1, -1));

        if (setup.mode != MatchEngine.Mode.SNOOKER) {
            // The timed rules are fixed; the preview shows the clocks.
            form.addView(new SetupRulesView(this, setup.mode == MatchEngine.Mode.SHOOT_OUT),
                    new LinearLayout.LayoutParams(-1, dp(setup.mode == MatchEngine.Mode.SHOOT_OUT
                            ? 170 : 90)));
        }
        // The Shoot-Out hides the format and frames row, since it is fixed at one best-of frame.
        if (setup.mode != MatchEngine.Mode.SHOOT_OUT) {
            LinearLayout rules = setupRow(form, 48);
            for (MatchEngine.Format format : MatchEngine.Format.values()) {
                rules.addView(setupChoice(format == MatchEngine.Format.BEST_OF ? "BEST OF" : "TOTAL",
                        setup.format == format, () -> {
                            setup.format = format;
                            // Best of counts odd frames only.
                            if (format == MatchEngine.Format.BEST_OF && setup.frames % 2 == 0) {
                                setup.frames++;
                            }
                            render.run();
                        }), new LinearLayout.LayoutParams(0, -1, 1f));
            }
            // Best-of steps by 2 to keep the count odd, so 3 becomes 5 or 1; total steps by 1.
            int step = setup.format == MatchEngine.Format.BEST_OF ? 2 : 1;
            Button fewer = setupChoice("\u2212", false, () -> {
                // Never below 1 frame; at 1 in best-of, minus stays at 1.
                setup.frames = Math.max(1, setup.frames - step);
                render.run();
            });
            fewer.setTag("setup-frames-fewer");
            rules.addView(fewer, new LinearLayout.LayoutParams(dp(48), -1));
            TextView frames = setupLabel(String.valueOf(setup.frames));
            frames.setTag("setup-frames");
            rules.addView(frames, new LinearLayout.LayoutParams(dp(48), -1));
            rules.addView(setupChoice("+", false, () -> {
                // At most 35. In best-of, 35 is odd, so stepping up from 33 reaches it exactly.
                setup.frames = Math.min(35, setup.frames + step);
                render.run();
            }), new LinearLayout.LayoutParams(dp(48), -1));
        }
        // Only plain snooker offers the reds count and the handicaps.
        if (setup.mode == MatchEngine.Mode.SNOOKER) {
            LinearLayout table = setupRow(form, 48);
            ImageView reds = new ImageView(this);
            reds.setImageDrawable(new RedChoiceDrawable(setup.reds, true, ClubStyle.bold(this)));
            reds.setContentDescription(setup.reds + " reds");
            reds.setOnClickListener(view -> {
                // 15, 10, 6, 1, then 15 again.
                setup.reds = setup.reds == 15 ? 10 : setup.reds == 10 ? 6 : setup.reds == 6 ? 1 : 15;
                render.run();
            });
            table.addView(reds, new LinearLayout.LayoutParams(dp(56), -1));
            for (int side = 0; side < 2; side++) {
                int handicapSide = side;
                // Each handicap button opens the number keyboard for its side.
                table.addView(setupChoice("HANDICAP " + setup.handicaps[side], false,
                        () -> setupHandicap(keyboard, setup, handicapSide, render)),
                        new LinearLayout.LayoutParams(0, -1, 1f));
            }
        }

        LinearLayout breaker = setupRow(form, 48);
        for (int seat = 0; seat < 2; seat++) {
            int chosen = seat;
            // Trimmed only for the description; the stored name stays as typed.
            String name = setup.names[seat].trim();
            // The arrow points at the player on its side; the marked one breaks off.
            Button button = setupChoice("", false, () -> {
                setup.breaker = chosen;
                render.run();
            });
            button.setBackground(SetupControls.breakerSurface(this, seat, setup.breaker == seat));
            // An empty name falls back to Player one or Player two in the spoken description.
            button.setContentDescription((name.isEmpty() ? (seat == 0 ? "Player one" : "Player two")
                    : name) + (setup.breaker == seat ? " breaks off" : " to break off"));
            button.setTag("setup-breaker-" + seat);
            breaker.addView(button, new LinearLayout.LayoutParams(0, -1, 1f));
            // The coin sits between the two breaker buttons; it is added once, after seat 0.
            if (seat == 0) {
                ImageView coin = new ImageView(this);
                coin.setImageDrawable(SetupControls.coinIcon());
                coin.setPadding(dp(10), dp(6), dp(10), dp(6));
                coin.setContentDescription("Toss a coin for the break");
                coin.setOnClickListener(view -> setupToss(setup, render));
                breaker.addView(coin, new LinearLayout.LayoutParams(dp(64), -1));
            }
        }

        SetupControls.CentredButton start = new SetupControls.CentredButton(this);
        start.setText("CREATE MATCH");
        start.icon("play");
        start.setTextSize(16);
        start.setTextColor(0xff77bb91);
        start.setBackground(SetupControls.resultSurface(this));
        start.setTag("setup-start");
        // CREATE MATCH plays its confirm feedback before the checks, so it sounds even when
        // setupStart refuses.
        start.setOnClickListener(view -> {
            interfaceFeedback(view, "CONFIRM");
            setupStart(setup, history);
        });
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(-1, dp(56));
        startParams.topMargin = dp(8);
        form.addView(start, startParams);
    }

    /**
     * Adds a full-width row of the given height in dp, with a 6 dp gap below, and returns it for
     * filling.
     */
    private LinearLayout setupRow(LinearLayout form, int height) {
        LinearLayout row = MatchArchiveView.row(this);
        row.setBaselineAligned(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height));
        params.bottomMargin = dp(6);
        form.addView(row, params);
        return row;
    }

    /**
     * Selected choices are cream on the selected surface, others grey. Every tap plays CHOICE
     * feedback before its action.
     */
    private Button setupChoice(String label, boolean selected, Runnable choose) {
        SetupControls.CentredButton button = new SetupControls.CentredButton(this);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(selected ? 0xffefe7d1 : 0xffaebbb2);
        button.setBackground(SetupControls.optionSurface(this, selected));
        button.setSelected(selected);
        button.setOnClickListener(view -> {
            interfaceFeedback(view, "CHOICE");
            choose.run();
        });
        return button;
    }

    private TextView setupLabel(String text) {
        TextView label = new ClubStyle.OpticalTitle(this);
        label.setText(text);
        label.setTextSize(18);
        label.setTextColor(0xffefe7d1);
        label.setTypeface(ClubStyle.bold(this));
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        return label;
    }

    /** A name card; tapping it opens the player search with the remembered players. */
    private View setupName(FrameLayout keyboard, MatchSetup setup, PlayerHistory history, int slot,
                           Runnable render) {
        SetupControls.NameInput name = new SetupControls.NameInput(this);
        name.setTag("setup-name-" + slot);
        name.setText(setup.names[slot]);
        name.setHint(slot == 0 ? "PLAYER ONE" : slot == 1 ? "PLAYER TWO" : "PARTNER");
        name.setTextColor(0xffefe7d1);
        name.setHintTextColor(0xffaebbb2);
        name.setTextSize(20);
        name.setGravity(Gravity.CENTER);
        name.setTypeface(ClubStyle.bold(this));
        name.setSingleLine(true);
        name.setBackground(SetupControls.nameCardSurface(this, false));
        // The setup keyboard is the only input; the card itself is not edited.
        name.setShowSoftInputOnFocus(false);
        name.setFocusable(false);
        // Partner slots 2 and 3 never carry a flag.
        String country = slot < 2 ? setup.countries[slot] : "";
        name.flag(country, !country.isEmpty(), slot == 1);
        // A tap opens the player-search keyboard over the bottom of the page, with a strip of
        // remembered names matching what is typed.
        name.setOnClickListener(view -> {
            LinearLayout recent = MatchArchiveView.row(this);
            HorizontalScrollView strip = new HorizontalScrollView(this);
            strip.addView(recent, new FrameLayout.LayoutParams(-2, -1));
            // close removes the keyboard, fills a missing flag from history and then re-renders
            // the whole form, which shows the new name and flag.
            Runnable close = () -> {
                keyboard.removeAllViews();
                // A remembered player brings the flag last chosen for them.
                String typed = setup.names[slot].trim();
                // Only sides with no chosen flag and a typed name look one up; a name that history
                // does not know leaves the flag empty.
                if (slot < 2 && setup.countries[slot].isEmpty() && !typed.isEmpty()) {
                    String known = history.country(typed);
                    setup.countries[slot] = known == null ? "" : known;
                }
                render.run();
            };
            Consumer<String> fill = query -> {
                recent.removeAllViews();
                // Matching compares normalised keys, so a remembered name shows while its key
                // contains the typed key.
                String key = PlayerLabels.key(query);
                for (String known : history.names(true)) {
                    if (!PlayerLabels.key(known).contains(key)) continue;
                    Button choice = setupChoice(known, false, () -> {
                        setup.names[slot] = known;
                        close.run();
                    });
                    recent.addView(choice, new LinearLayout.LayoutParams(-2, -1));
                }
            };
            SetupKeyboardView editor = SetupKeyboardView.playerSearch(this, setup.names[slot],
                    typed -> {
                        setup.names[slot] = typed;
                        name.setText(typed);
                        fill.accept(typed);
                    }, close, () -> interfaceFeedback(keyboard, "CHOICE"));
            // The strip is filled once from the current name before the keyboard appears.
            fill.accept(setup.names[slot]);
            setupKeyboard(keyboard, editor, strip, 44);
        });
        return name;
    }

    private void setupCountry(FrameLayout keyboard, MatchSetup setup, int side, Runnable render) {
        LinearLayout grid = MatchArchiveView.column(this);
        ScrollView results = new ScrollView(this);
        results.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        Runnable close = () -> {
            keyboard.removeAllViews();
            render.run();
        };
        // fill rebuilds the country grid for a query. A picked code is stored before close
        // re-renders, so the flag button shows it.
        Consumer<String> fill = query -> CountryPickerView.fillSetupCompact(
                grid, query, setup.countries[side], code -> {
                    // The picker runs afterSelection before it tells us: store first, then redraw.
                    setup.countries[side] = code;
                    close.run();
                }, null);
        SetupKeyboardView editor = SetupKeyboardView.countrySearch(this, fill, close,
                () -> interfaceFeedback(keyboard, "CHOICE"));
        // An empty query fills the grid before the first keystroke.
        fill.accept("");
        setupKeyboard(keyboard, editor, results, 120);
    }

    private void setupHandicap(FrameLayout keyboard, MatchSetup setup, int side, Runnable render) {
        SetupKeyboardView editor = new SetupKeyboardView(this, "HANDICAP",
                String.valueOf(setup.handicaps[side]), true, typed -> {
                    // An empty field counts as 0. Text that does not parse as an int, including
                    // values beyond int range, also becomes 0.
                    try {
                        setup.handicaps[side] = typed.isEmpty() ? 0 : Integer.parseInt(typed);
                    } catch (NumberFormatException ignored) {
                        setup.handicaps[side] = 0;
                    }
                }, () -> {
                    keyboard.removeAllViews();
                    render.run();
                }, () -> interfaceFeedback(keyboard, "CHOICE"));
        // The number keyboard has no results area beneath it.
        setupKeyboard(keyboard, editor, null, 0);
    }

    private void setupKeyboard(FrameLayout host, SetupKeyboardView editor, View results, int resultDp) {
        // Only one keyboard is shown at a time; any earlier one is removed first.
        host.removeAllViews();
        editor.setTag("setup-keyboard");
        if (results != null) editor.setResults(results, resultDp);
        host.addView(editor, new FrameLayout.LayoutParams(-1, -2));
    }

    /** The coin decides the breaker: heads the left player, tails the right. */
    private void setupToss(MatchSetup setup, Runnable render) {
        CoinTossView coin = new CoinTossView(this);
        coin.setPlayers(setup.names[0], setup.names[1]);
        ClubDialog dialog = new ClubDialog.Builder(this).setTitle("COIN TOSS").setView(coin).create();
        dialog.show();
        // The coin's result is stored as the breaker, and the form is re-rendered to mark it.
        coin.toss(result -> {
            setup.breaker = result;
            render.run();
        });
    }

    /** START: the names pass the checks, then the store creates the match and it opens. */
    private void setupStart(MatchSetup setup, PlayerHistory history) {
        // Only the slots in play are checked: two in singles, four in doubles.
        int count = setup.doubles ? 4 : 2;
        String[] names = new String[count];
        for (int slot = 0; slot < count; slot++) {
            // Each name is normalised for input, then mapped to history's canonical spelling so
            // that a remembered player keeps one identity.
            names[slot] = history.canonicalName(DisplayNamePolicy.normalizeForInput(setup.names[slot]));
            // A name that fails either check stops the whole start with one notice, before
            // anything is saved.
            if (!DisplayNamePolicy.valid(names[slot]) || !PlayerHistory.validName(names[slot])) {
                AppNotice.show(this, "Enter a name for each player.");
                return;
            }
        }
        // Duplicates are refused across all slots in play, including partners.
        if (!PlayerLabels.distinct(names)) {
            AppNotice.show(this, "Each player needs a different name.");
            return;
        }
        // Teams pair slot 0 with 2 and slot 1 with 3, so side 0 is names[0] and its partner.
        String[][] teams = setup.doubles
                ? new String[][] {{names[0], names[2]}, {names[1], names[3]}}
                : new String[][] {{names[0]}, {names[1]}};
        // history may refuse teams that would add more new players than allowed, giving its own
        // message.
        String limit = history.newPlayersError(teams);
        if (limit != null) {
            AppNotice.show(this, limit);
            return;
        }
        MatchEngine engine;
        try {
            // The store creates the match, and flags are then applied as a second referee command
            // at the store's time, only when either side has one.
            engine = cloud.store.createRefereeMatch(teams, setup.mode, setup.format, setup.frames,
                    setup.reds, setup.breaker, setup.handicaps);
            if (!setup.countries[0].isEmpty() || !setup.countries[1].isEmpty()) {
                engine = cloud.store.applyRefereeAt("SET_PLAYER_FLAGS", new Object[] {
                        history.flagsEnabled(), setup.countries[0], setup.countries[1]},
                        cloud.store.now());
            }
        } catch (IOException | RuntimeException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return;
        }
        // Players are remembered only after the match exists.
        history.remember(teams);
        cloud.sync();
        // Read after creation, so it is the id of the new match.
        matchId = cloud.store.currentId();
        showMatch(engine);
    }

    /** Part 2: the score screen of a match, or its saved result once it is finished. */
    void openMatch(String sessionId) {
        // No store, or no id such as when home has no selected match, does nothing.
        if (cloud == null || sessionId == null) return;
        MatchEngine engine;
        try {
            // select makes this the store's current match, which matchEngine and matchCommand use
            // from then on.
            engine = cloud.store.select(sessionId);
        } catch (IOException | RuntimeException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return;
        }
        cloud.sync();
        matchId = sessionId;
        // A finished match goes straight to its saved result instead of the score screen.
        if (engine.getState().matchComplete) showMatchResult(engine);
        else showMatch(engine);
    }

    // The score screen

    private static final String[] BALL_NAMES =
            {"", "RED", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK"};

    /**
     * Header (home, last action, pause, statistics, controls), the board and the tray, laid out as
     * the help example of scoring shows them.
     */
    private void showMatch(MatchEngine engine) {
        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        LinearLayout page = MatchArchiveView.column(this);
        page.setTag("match-screen");
        page.setBackgroundColor(0xff0b1110);
        page.setPadding(dp(12), dp(4), dp(12), dp(4));
        LinearLayout header = MatchArchiveView.row(this);
        header.addView(MatchArchiveView.iconAction(this, "Home", "home", this::showHome),
                new LinearLayout.LayoutParams(dp(52), -1));
        // The remote icons are rebuilt with each score screen; rolesGlyphs then sets their check
        // or close state from the current connections.
        rolesRefereeGlyph = rolesGlyph("Referee Remote", "remote", () -> rolesOpen(false));
        rolesRefereeGlyph.setTag("match-referee-remote");
        header.addView(rolesRefereeGlyph, new LinearLayout.LayoutParams(dp(52), -1));
        rolesMarkerGlyph = rolesGlyph("Marker Remote", "marker", () -> rolesOpen(true));
        rolesMarkerGlyph.setTag("match-marker-remote");
        header.addView(rolesMarkerGlyph, new LinearLayout.LayoutParams(dp(52), -1));
        rolesGlyphs();
        matchTitle = setupLabel("");
        matchTitle.setTextSize(14);
        matchTitle.setSingleLine(true);
        matchTitle.setTag("match-last-action");
        header.addView(matchTitle, new LinearLayout.LayoutParams(0, -1, 1f));
        // Pause and Resume share one toggle; matchRender shows exactly one of them, according to
        // state.paused.
        matchPause = MatchArchiveView.iconAction(this, "Pause", "pause", this::matchPauseToggle);
        matchResume = MatchArchiveView.iconAction(this, "Resume", "play", this::matchPauseToggle);
        header.addView(matchPause, new LinearLayout.LayoutParams(dp(52), -1));
        header.addView(matchResume, new LinearLayout.LayoutParams(dp(52), -1));
        header.addView(MatchArchiveView.iconAction(this, "Match statistics", "stats",
                this::matchStatistics), new LinearLayout.LayoutParams(dp(52), -1));
        View controls = MatchArchiveView.iconAction(this, "Controls", "controls", this::showControls);
        controls.setTag("match-controls-open");
        header.addView(controls, new LinearLayout.LayoutParams(dp(52), -1));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));

        // A tap on a player's side of the board goes to matchSelect.
        ScorePanel panel = new ScorePanel(this, this::matchSelect);
        panel.setTag("match-board");
        panel.setTimedShotAction(this::matchPlay);
        panel.setRedControls(matchRedControls());
        // The ready contents and the paused label lie over the board, in the panel's coordinates.
        FrameLayout layer = new FrameLayout(this) {
            // The overlay repositions the Play button and table icon after every layout, because
            // their place depends on the panel's geometry.
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (matchReadyPlay != null && matchReadyPlay.getVisibility() == VISIBLE) {
                    panel.positionReadyContents(matchReadyPlay, matchReadyTable);
                }
            }
        };
        FrameLayout board = new FrameLayout(this);
        board.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        board.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        matchReadyPlay = new SetupControls.ReadyPlayButton(this, this::matchPlay);
        matchReadyPlay.setTag("match-play");
        matchReadyPlay.setContentDescription("Play: start the frame");
        matchReadyTable = new ImageView(this);
        // matchReadyTable is added before matchReadyPlay, so Play draws on top of it.
        layer.addView(matchReadyTable, new FrameLayout.LayoutParams(-2, -2));
        layer.addView(matchReadyPlay, new FrameLayout.LayoutParams(-2, -2));
        matchPaused = setupLabel("PAUSED");
        matchPaused.setBackgroundColor(0xcc070909);
        // Width 0 until PausedLabelPlacement sets real layout params after the panel's first
        // layout.
        layer.addView(matchPaused, new FrameLayout.LayoutParams(0, dp(32)));
        panel.addOnLayoutChangeListener(new PausedLabelPlacement(this,
                matchPaused, panel, layer, dp(32), dp(6), board));
        page.addView(board, new LinearLayout.LayoutParams(-1, 0, 1f));

        matchTray = MatchArchiveView.row(this);
        matchTray.setBaselineAligned(false);
        page.addView(matchTray, new LinearLayout.LayoutParams(-1, dp(60)));

        scorePanel = panel;
        // Cleared so that matchRender sets it fresh, and matchCommand makes no announcement
        // against an older screen's state.
        matchState = null;
        matchCues.discontinuity();
        // The previous score screen is kept to decide whether the new one replaces it.
        View previous = matchScreen;
        matchScreen = page;
        // Rendered before it is shown, so the first frame on screen already holds the match state.
        matchRender(engine);
        // A match started from the setup page takes its place, so Back leads home.
        if (screen != null && (screen == setupPage || screen == previous)) change(page, false);
        else open(page);
        // Cleared either way; only the setup page shown last can be replaced.
        setupPage = null;
        // Any tick left from an earlier score screen is cancelled, so only one chain of ticks
        // runs.
        main.removeCallbacks(matchTick);
        main.postDelayed(matchTick, 1000);
    }

    /** Places the paused label over the centre column once the panel has laid it out. */
    void placePausedLabel(TextView label, ScorePanel panel,
            FrameLayout layer, int height, int inset, FrameLayout board, View view, int left, int top,
            int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
        // The label spans the panel's centre column less an inset on each side; a column narrower
        // than two insets gives width 0.
        int width = Math.max(0, panel.centreWidth() - 2 * inset);
        // Panel and layer both fill board, so the panel's own left and top offsets carry over into
        // layer's coordinates.
        int x = left + panel.centreLeft() + inset;
        // Centred vertically: for a panel 400 px tall and a label 64 px tall, y is top + 168.
        int y = top + (bottom - top - height) / 2;
        // Returning when nothing moved stops the posted update from causing another layout change,
        // and so another call, in a loop.
        if (params.width == width && params.leftMargin == x && params.topMargin == y) return;
        FrameLayout.LayoutParams placed = new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | Gravity.START);
        placed.leftMargin = x;
        placed.topMargin = y;
        // Layout params cannot change within this layout pass.
        board.post(() -> {
            // The posted update is skipped if the label was removed from the layer meanwhile.
            if (label.getParent() == layer) label.setLayoutParams(placed);
        });
    }

    /** The reds strip in the centre column: take one off, the count, add one. */
    private View matchRedControls() {
        LinearLayout strip = MatchArchiveView.row(this);
        strip.setGravity(Gravity.CENTER);
        Button fewer = MatchArchiveView.action(this, "\u2212", true, () -> matchReds(-1));
        fewer.setContentDescription("One red fewer");
        strip.addView(fewer, new LinearLayout.LayoutParams(0, -1, 1f));
        // Replaced with each score screen; matchRender draws the table's red count into it.
        matchReds = new ImageView(this);
        strip.addView(matchReds, new LinearLayout.LayoutParams(0, -1, 1f));
        Button more = MatchArchiveView.action(this, "+", true, () -> matchReds(1));
        more.setContentDescription("One red more");
        strip.addView(more, new LinearLayout.LayoutParams(0, -1, 1f));
        return strip;
    }

    /** A red added to the last red stroke counts for it; otherwise the table count is adjusted. */
    private void matchReds(int delta) {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        // Adding prefers ADD_RED when the engine allows the red to count for the last red stroke.
        // Removals, and additions it does not allow, adjust the count by delta.
        if (delta > 0 && engine.canAddRed()) matchCommand("ADD_RED", 1);
        else matchCommand("ADJUST_REDS", delta);
    }

    private void matchPauseToggle() {
        // Ignored before the first render. The command follows the last rendered state, not a
        // fresh read.
        if (matchState != null) matchCommand(matchState.paused ? "RESUME" : "PAUSE");
    }

    /**
     * Play opens the frame and the shot, and marks the cue strike of a running shot; matches on
     * the older rules start an untimed frame, the shot clock and the stroke with their own commands.
     */
    private void matchPlay() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        // Rules version 3 and later have one PLAY command. Older untimed matches start the frame,
        // and older timed ones alternate between starting the shot clock and marking the shot
        // played.
        if (state.rulesVersion >= 3) matchCommand("PLAY");
        else if (!engine.isTimed()) matchCommand("FRAME_START");
        else matchCommand(state.shotClockRunning ? "SHOT_PLAYED" : "SHOT_START");
    }

    /**
     * The player at the table, chosen by the referee; matches that time ordinary shots keep doing
     * so, and matches on the older rules pass the table.
     */
    private void matchSelect(int player) {
        MatchEngine.State state = matchState;
        // On the older rules, picking a side only ends the visit when that side is not already at
        // the table.
        if (state != null && state.rulesVersion < 3) {
            if (player != state.currentPlayer) matchCommand("END_VISIT");
            return;
        }
        // Matches whose journal already needs the V2 shot-time commands keep sending
        // SELECT_PLAYER_V2.
        matchCommand(cloud != null && matchId != null && cloud.store.requiresShotTimeV2Commands(matchId)
                ? "SELECT_PLAYER_V2" : "SELECT_PLAYER", player);
    }

    /** A ball potted, or with FREE BALL on the colour nominated as the free ball. */
    private void matchPot(int value) {
        // A red (value 1) is never a free ball; any colour tapped while FREE BALL is on is sent as
        // the nominated free ball.
        if (matchFreeBall && value > 1) matchCommand("FREE_BALL", value);
        else matchCommand("POT", value);
    }

    /** One blue-ball attempt; the current command also scores the deciding blue at once. */
    private void matchBlue(boolean potted) {
        // Falls back to BLUE_ATTEMPT when this engine lacks the immediate result.
        matchCommand(MatchEngine.immediateBlueResultSupported() ? "BLUE_ATTEMPT_V2" : "BLUE_ATTEMPT",
                potted);
    }

    /** Matches that use the newer foul and re-rack semantics keep them (SyncStore's journal check). */
    private boolean matchStatistics165() {
        return cloud != null && matchId != null && cloud.store.requiresStatistics165Commands(matchId);
    }

    private void matchRerack() {
        // Confirmed first. The V2 command is used when the engine supports it or
        // matchStatistics165 holds for this match.
        matchConfirm("RE-RACK?", "The frame starts again from the break.", "Re-rack",
                () -> matchCommand(MatchEngine.rerackV2Supported() || matchStatistics165()
                        ? "RERACK_V2" : "RERACK"));
    }

    /** Shows the engine's state: board, header, ready contents and the tray of the moment. */
    private void matchRender(MatchEngine engine) {
        MatchEngine.State state = engine.getState();
        // The key is stored before anything else, so matchTick stops re-rendering this same state.
        matchRenderKey = cloud.store.currentMatchRenderKey();
        // A completed match leaves the score screen for its result view, and nothing below runs.
        if (state.matchComplete) {
            showMatchResult(engine);
            return;
        }
        matchState = state;
        scorePanel.update(state);
        scorePanel.updateClock(engine);
        matchTitle.setText(state.lastAction);
        matchPause.setVisibility(state.paused ? View.GONE : View.VISIBLE);
        matchResume.setVisibility(state.paused ? View.VISIBLE : View.GONE);
        matchPaused.setVisibility(state.paused ? View.VISIBLE : View.GONE);
        matchReds.setImageDrawable(new RedChoiceDrawable(state.redsRemaining, true, ClubStyle.bold(this)));
        matchReds.setContentDescription(state.redsRemaining + " reds on the table");
        // Untimed frames open with Play (FRAME_START on the older rules); timed ones with the shot band.
        boolean ready = !engine.isTimed() && !state.frameStarted
                && (engine.canPlay() || state.rulesVersion < 3 && !state.frameComplete);
        // Ready means an untimed frame not yet started that either the engine can play or, on the
        // older rules, is not complete. Play and the reds-at-start table icon then sit over the
        // board.
        scorePanel.setReadyState(ready);
        // Timed frames not yet started show the panel's own opening instead of the Play button.
        scorePanel.setTimedOpeningReady(engine.isTimed() && !state.frameStarted);
        matchReadyPlay.setVisibility(ready ? View.VISIBLE : View.GONE);
        matchReadyTable.setVisibility(ready ? View.VISIBLE : View.GONE);
        matchReadyTable.setImageDrawable(new RedChoiceDrawable(state.redsAtStart, true, ClubStyle.bold(this)));
        if (engine.isTimed()) {
            // Created the first time a timed match renders; untimed matches never create it here.
            if (cueSound == null) cueSound = new TimedCueSound(this);
            cueSound.setTimedFrameActive(TimedMatchCues.live(state));
        }

        // The tray is rebuilt from nothing. The first matching branch chooses its buttons, in this
        // priority: frame over, decision pending, clocks held, re-spot or blue pending, blue
        // shoot-out, normal play.
        matchTray.removeAllViews();
        if (state.frameComplete) {
            matchTrayAction("NEXT FRAME", "next", "match-next-frame", 1f, () -> matchCommand("NEXT_FRAME"));
            matchTrayAction("STATISTICS", "stats", "match-statistics", 1f, this::matchStatistics);
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        } else if (state.frameDecisionPending) {
            // A decided blue-ball shoot-out is confirmed; other decisions pick the winner.
            if (matchBlueResult(state)) {
                matchTrayAction("CONFIRM", "check", "match-blue-confirm", 1f,
                        () -> matchCommand("CONFIRM_BLUE_RESULT"));
            } else {
                matchTrayAction("FRAME RESULT", "finish", "match-frame-result", 1f, () -> showFinish(false));
            }
            // TIEBREAK shows only for a tied score, and never for a pending blue result.
            if (state.scores[0] == state.scores[1] && !"BLUE_RESULT".equals(state.frameDecisionReason)) {
                matchTrayAction("TIEBREAK", "frame", "match-tiebreak", 1f,
                        () -> matchCommand("REFEREE_TIEBREAK"));
            }
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        } else if (matchClocksHeld(state)) {
            // Clocks held for review: confirm them, or end a frame whose time has run out.
            matchTrayAction("REVIEW CLOCKS", "clock", "match-review-clocks", 1f, this::showClockReview);
            // The end-frame button appears only when the engine needs a decision about expired
            // time.
            if (ResultEntryGuard.needsExpiredDecision(engine)) {
                matchTrayAction(matchEndLabel(state), "finish", "match-time-expired", 1f,
                        () -> matchCommand("FRAME_TIME_EXPIRED"));
            }
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        } else if (state.phase == MatchEngine.Phase.RESPOT_PENDING
                || state.phase == MatchEngine.Phase.BLUE_PENDING) {
            matchTrayAction("FIRST TO PLAY", "coin", "match-starter", 1f, this::showTiebreakStarter);
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        } else if (state.phase == MatchEngine.Phase.BLUE_SHOOTOUT) {
            // One attempt of the player at the table.
            matchTrayAction("MISS", "close", "match-blue-miss", 1f, () -> matchBlue(false));
            matchTrayAction("POT", "check", "match-blue-pot", 1f, () -> matchBlue(true));
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        } else {
            matchTrayAction("FOUL", "foul", "match-foul", 0f, this::showFoul);
            // A free ball is possible only in an untimed, started frame, during the reds or on the
            // colours before the black.
            boolean freeBall = !engine.isTimed() && state.frameStarted
                    && (state.phase == MatchEngine.Phase.REDS
                    || state.phase == MatchEngine.Phase.COLORS && state.nextColor < 7);
            // A selection that is no longer possible is turned off here, so a stale FREE BALL
            // cannot turn a later pot into a free ball.
            matchFreeBall &= freeBall;
            // Seven pot buttons: 1 red to 7 black, each button's value being its ball.
            for (int ball = 1; ball <= 7; ball++) {
                int value = ball;
                // Example: with FREE BALL on during the reds, colours 2 to 7 are drawn active; on
                // the colours with green on (3), only brown to black (4 to 7) are.
                PotBallButton pot = new PotBallButton(this);
                // With FREE BALL on, the colours above the ball on are the ones to nominate.
                pot.setImageDrawable(ClubStyle.ballIcon(this, value, matchFreeBall
                        ? value > (state.phase == MatchEngine.Phase.REDS ? 1 : state.nextColor)
                        : matchBallOn(state, value)));
                pot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pot.setPadding(dp(8), dp(8), dp(8), dp(8));
                pot.setBackground(null);
                pot.setTag("match-pot-" + value);
                pot.setContentDescription("Pot " + BALL_NAMES[value].toLowerCase(Locale.ENGLISH));
                pot.setOnClickListener(view -> matchPot(value));
                pot.setLongClickable(false);
                matchTray.addView(pot, new LinearLayout.LayoutParams(0, -1, 1f));
            }
            if (!engine.isTimed()) {
                BoardActionButton free = matchTrayAction("FREE BALL", "free", "match-free-ball", 0f,
                        () -> {
                            // Toggling FREE BALL sends nothing; it only re-renders with the flag.
                            // The next accepted command clears it.
                            matchFreeBall = !matchFreeBall;
                            matchRender(engine);
                        });
                free.setEnabled(freeBall);
                free.setSelected(matchFreeBall);
                // The button shows the ball on: the red during the reds, otherwise the next
                // colour.
                free.setBallOn(state.phase == MatchEngine.Phase.REDS ? 1 : state.nextColor);
            }
            matchTrayAction(matchEndLabel(state), "finish", "match-end-frame", 0f, () -> showFinish(false));
            matchTrayAction("UNDO", "undo", "match-undo", 0f, () -> matchCommand("UNDO"));
        }
        // An open controls sheet is rebuilt only when its connection and category key changed, so
        // it follows the store without redrawing on every render.
        if (matchControls != null && matchControls.category() != null) {
            String key = ControlsRenderState.key(cloud.store.connectionSnapshot(
                    cloud.store.config().origin), matchControls.category(), false);
            if (!key.equals(matchControlsKey)) matchControls(matchControls.category());
        }
        // Gives the phone remote a new context whenever this render changed its board, dialog or
        // actions.
        rolesContext();
    }

    /** Adds a tray button; the board's are BoardActionButtons, returned so they can be marked. */
    private BoardActionButton matchTrayAction(String label, String symbol, String tag, float weight,
            Runnable run) {
        // The text size comes from the screen's landscape metrics, so tray labels scale with the
        // device.
        int size = LandscapeMetrics.from(this).content(15);
        // The interval keeps MatchActionButton, which draws NEXT FRAME's chevron.
        Button button = matchState.frameComplete
                ? new MatchActionButton(this, label, symbol, size, run)
                : new BoardActionButton(this, label, symbol, size, run);
        button.setTag(tag);
        // Weighted buttons share the row's width; weight 0 gives a fixed 88 dp button.
        matchTray.addView(button, weight > 0 ? new LinearLayout.LayoutParams(0, -1, weight)
                : new LinearLayout.LayoutParams(dp(88), -1));
        // Null in the frame interval, where MatchActionButton is used; the only caller that uses
        // the result runs outside the interval.
        return button instanceof BoardActionButton ? (BoardActionButton) button : null;
    }

    /** The frame's end: in a Shoot-Out the one frame is the match. */
    private static String matchEndLabel(MatchEngine.State state) {
        return state.mode == MatchEngine.Mode.SHOOT_OUT ? "END MATCH" : "END FRAME";
    }

    /** Clocks held for the referee's review; the blue-ball phases run without clocks. */
    private static boolean matchClocksHeld(MatchEngine.State state) {
        return state.clockRecoveryRequired
                || state.timerReviewRequired && !ResultEntryGuard.clockFreeBlue(state);
    }

    private static boolean matchBlueResult(MatchEngine.State state) {
        // True only when the engine can confirm a blue result. Otherwise a pending blue decision
        // goes through FRAME RESULT like the others.
        return state.frameDecisionPending && "BLUE_RESULT".equals(state.frameDecisionReason)
                && MatchEngine.blueResultConfirmationSupported();
    }

    /** Whether value is the ball on, which the tray draws active. */
    private static boolean matchBallOn(MatchEngine.State state, int value) {
        switch (state.phase) {
            // COLOR_AFTER_RED makes every colour active, COLORS only the next colour in order;
            // other phases show no ball on.
            case REDS: return value == 1;
            case COLOR_AFTER_RED: return value > 1;
            case COLORS: return value == state.nextColor;
            case RESPOTTED_BLACK: return value == 7;
            default: return false;
        }
    }

    /** The current match of the store, or null when there is none. */
    private MatchEngine matchEngine() {
        try {
            // An unreadable store counts as no match, so callers return quietly.
            return cloud == null ? null : cloud.store.currentEngine();
        } catch (IOException unreadable) {
            return null;
        }
    }

    private long matchRevision() {
        // Gives -1 when there is no store or no current status.
        SyncStore.Status status = cloud == null ? null : cloud.store.currentStatus();
        return status == null ? -1L : status.localRevision;
    }

    /**
     * Sends one command through the store as a referee decision, announces it and shows the new
     * state; a refused command shows the store's message.
     */
    private boolean matchCommand(String type, Object... args) {
        // True only when the store accepted the command; dialogs use this to stay open on a
        // refusal.
        if (cloud == null) return false;
        // The state before, kept for the referee's announcement of what changed.
        MatchEngine.State before = matchState;
        // A phone input saves its first command under its own id, against the revision its
        // context stands for; any further command of the same input is an ordinary one.
        PhoneRemoteMasterClient.Input phone = rolesInput;
        // Cleared at once, so only the first command of a phone input goes out under its id.
        rolesInput = null;
        MatchEngine engine;
        try {
            // The store's own clock stamps the command.
            engine = phone == null ? cloud.store.applyRefereeAt(type, args, cloud.store.now())
                    : cloud.store.applyRemoteRefereeAt(phone.matchId, rolesRevision, phone.id,
                            type, args, cloud.store.now());
        } catch (IOException | RuntimeException refused) {
            if (phone != null) {
                // For a phone input the reason reported back is NOT_SAVED for storage errors,
                // CONTEXT_CHANGED when the revision moved since its context, and INPUT_UNAVAILABLE
                // otherwise.
                rolesRefusal = refused instanceof IOException ? "NOT_SAVED"
                        : matchRevision() != rolesRevision ? "CONTEXT_CHANGED" : "INPUT_UNAVAILABLE";
            }
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return false;
        }
        // A sync starts after every accepted command.
        cloud.sync();
        // FREE BALL lasts one command; any accepted command turns it off.
        matchFreeBall = false;
        // No announcement is made before the screen's first render.
        if (before != null) referee().announce(before, engine.getState(), type, args);
        // Commands accepted after the score screen closed are saved but not drawn.
        if (matchScreen != null) matchRender(engine);
        return true;
    }

    /**
     * Each second while the score screen is up: the clocks, timed cues and changes made elsewhere.
     * It ends once the score screen has left the back stack.
     */
    private void matchTick() {
        // Removed first so an extra post made elsewhere cannot leave two ticks queued.
        main.removeCallbacks(matchTick);
        if (matchScreen == null || cloud == null) return;
        // Once the score screen is neither shown nor waiting in the back stack, the tick stops for
        // good and the timed sounds go quiet.
        if (screen != matchScreen && !backStack.contains(matchScreen)) {
            matchScreen = null;
            if (cueSound != null) cueSound.setTimedFrameActive(false);
            return;
        }
        // While another screen covers the score screen, only the phone context is refreshed.
        if (screen == matchScreen) {
            MatchEngine engine = matchEngine();
            if (engine == null) return;
            // A changed render key means the match changed through another path, so a full render
            // follows; otherwise only the clocks move.
            if (!cloud.store.currentMatchRenderKey().equals(matchRenderKey)) {
                matchRender(engine);
                // The render may have shown the result and cleared matchScreen, which ends the
                // ticks.
                if (matchScreen == null) return;
            } else {
                scorePanel.updateClock(engine);
            }
            if (engine.isTimed()) matchTimedCues(engine);
        }
        rolesContext();
        // Posted one second after this tick's work finishes, so the ticks drift by the duration of
        // that work.
        main.postDelayed(matchTick, 1000);
    }

    /** Timed frames: spoken and sounded cues, and the sound of a shot running out. */
    private void matchTimedCues(MatchEngine engine) {
        MatchEngine.State state = engine.getState();
        if (cueSound == null) cueSound = new TimedCueSound(this);
        cueSound.setTimedFrameActive(TimedMatchCues.live(state));
        // observe returns only the cues newly due for this match. Shot warnings play the countdown
        // sound; the rest are spoken.
        for (TimedMatchCues.Cue cue : matchCues.observe(matchId, state,
                engine.frameTimeRemainingMillis(), engine.shotTimeRemainingMillis())) {
            if (cue.kind == TimedMatchCues.Kind.SHOT_WARNING) {
                cueSound.play(TimedCuePcm.Sound.COUNTDOWN, false, () -> { });
            } else {
                referee().say(cue.words());
            }
        }
        // capture returns null while no shot has run out.
        TimeFoulEntry expired = TimeFoulEntry.capture(matchId, matchRevision(), engine);
        // An expiry already seen at the previous tick is not sounded or prompted again.
        if (expired != null && !expired.same(matchExpired)) {
            cueSound.play(TimedCuePcm.Sound.SHOT_EXPIRED, true, () -> { });
            // The expired-clock prompt: the referee calls the time foul, or lets the shot stand.
            if (matchDialog == null || !matchDialog.isShowing()) showTimeFoul(expired);
        }
        // Stored every tick, including null, so a later expiry counts as new.
        matchExpired = expired;
        // A frame clock run out is recorded at once and waits for the referee's decision.
        if (TimedMatchCues.live(state) && engine.frameTimeRemainingMillis() == 0
                && (state.refereeShotAlertsVersion > 0 || !engine.shotTimeoutPrecedesFrame())) {
            // Requires a live frame with zero time left, and either referee shot alerts enabled or
            // a shot timeout that does not come before the frame's.
            matchCommand("FRAME_TIME_EXPIRED");
        }
    }

    /** A finished match shows its saved result in place of the score screen. */
    private void showMatchResult(MatchEngine engine) {
        MatchEngine.State state = engine.getState();
        // Copied so the statistics action keeps this match's id even if matchId changes later.
        String id = matchId;
        View result = new SavedMatchResultView(this, state, engine.elapsedMatchMillis(), this::back,
                () -> archiveStatistics(id), this::showSetup,
                cloud == null || cloud.store.newMatchLimitError() == null);
        // The result replaces the score screen in place when it is shown; otherwise it is pushed
        // on top.
        boolean replace = matchScreen != null && screen == matchScreen;
        // Clearing these makes ticks, key handling and the phone context treat the score screen as
        // gone.
        matchScreen = null;
        scorePanel = null;
        matchState = null;
        // Any open result entry becomes stale.
        resultEntryToken = null;
        main.removeCallbacks(matchTick);
        if (cueSound != null) cueSound.setTimedFrameActive(false);
        if (replace) change(result, false);
        else open(result);
    }

    /** The statistics of the match on the score screen, from its saved session as the archive's. */
    private void matchStatistics() {
        if (cloud != null && matchId != null) archiveStatistics(matchId);
    }

    private void matchLog() {
        SyncStore.Session session;
        try {
            // Needs both the saved session and the current engine; if either is missing, nothing
            // opens.
            session = cloud.store.session(matchId);
        } catch (IOException unreadable) {
            session = null;
        }
        MatchEngine engine = matchEngine();
        if (session == null || engine == null) return;
        open(new MatchLogView(this, session.journal, engine.getState(), session.historyComplete,
                session.id, session.lastEventMs, this::back));
    }

    /** Shows a dialog over the score screen; keys then go to the dialog. */
    private void matchShow(AlertDialog dialog) {
        // Remembered so that keyAction ignores bound keys while it shows, and rolesDialog can
        // offer it to the phone.
        matchDialog = dialog;
        dialog.show();
    }

    /** The presented token of a new result entry; any earlier one is stale from now on. */
    private String matchToken() {
        // A new random token replaces the previous one, so only the entry presented last can
        // confirm.
        resultEntryToken = UUID.randomUUID().toString();
        return resultEntryToken;
    }

    private void matchStale() {
        AppNotice.show(this, "The match changed. Enter it again.");
    }

    // Fouls

    /** FOUL: the penalty and the reds that went off the table; a run-out shot clock is a time foul. */
    void showFoul() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        // A shot clock that has run out turns FOUL into the time-foul prompt.
        TimeFoulEntry expired = TimeFoulEntry.capture(matchId, matchRevision(), engine);
        if (expired != null) {
            showTimeFoul(expired);
            return;
        }
        MatchEngine.State state = engine.getState();
        // The token and the presented state travel with the dialog; matchFoul checks both before
        // sending anything.
        String token = matchToken();
        // On the colours the penalty is at least the ball on, on the re-spotted black 7.
        int minimum = state.phase == MatchEngine.Phase.COLORS ? Math.max(4, state.nextColor)
                : state.phase == MatchEngine.Phase.RESPOTTED_BLACK ? 7 : 4;
        // One-slot count of reds that left the table, shared by the counter buttons and
        // FoulPenaltyChoice.
        int[] reds = {0};
        // Filled after the content is built; the choice reads it only when tapped.
        AlertDialog[] dialog = new AlertDialog[1];
        IntConsumer choose = new FoulPenaltyChoice(this, token, state, dialog,
                minimum, reds);
        LinearLayout content = MatchArchiveView.column(this);
        LinearLayout penalties = MatchArchiveView.row(this);
        for (int penalty = 4; penalty <= 7; penalty++) {
            int value = penalty;
            Button button = MatchArchiveView.action(this, String.valueOf(value), true,
                    () -> choose.accept(value));
            button.setTag("foul-penalty-" + value);
            // Buttons below the minimum are disabled. With pink on, the minimum is max(4, 6) = 6,
            // so only 6 and 7 can be chosen.
            button.setEnabled(value >= minimum);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1f);
            params.leftMargin = params.rightMargin = dp(3);
            penalties.addView(button, params);
        }
        content.addView(penalties, new LinearLayout.LayoutParams(-1, -2));
        // The counter shows only while reds remain and the phase is the reds or a colour after a
        // red.
        if (state.redsRemaining > 0 && (state.phase == MatchEngine.Phase.REDS
                || state.phase == MatchEngine.Phase.COLOR_AFTER_RED)) {
            LinearLayout counter = MatchArchiveView.row(this);
            counter.setGravity(Gravity.CENTER);
            TextView removed = setupLabel("REDS OFF THE TABLE: 0");
            removed.setTextSize(13);
            removed.setTag("foul-reds");
            counter.addView(MatchArchiveView.action(this, "\u2212", true, () -> {
                // Never below 0.
                reds[0] = Math.max(0, reds[0] - 1);
                removed.setText("REDS OFF THE TABLE: " + reds[0]);
            }), new LinearLayout.LayoutParams(dp(56), dp(48)));
            counter.addView(removed, new LinearLayout.LayoutParams(0, dp(48), 1f));
            counter.addView(MatchArchiveView.action(this, "+", true, () -> {
                // Never above the reds on the table in the presented state.
                reds[0] = Math.min(state.redsRemaining, reds[0] + 1);
                removed.setText("REDS OFF THE TABLE: " + reds[0]);
            }), new LinearLayout.LayoutParams(dp(56), dp(48)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(8);
            content.addView(counter, params);
        }
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle("FOUL BY " + state.players[state.currentPlayer])
                .setView(content)
                .create();
        matchShow(dialog[0]);
    }

    /** A penalty chosen in the foul dialog; the entry must still be the one presented. */
    void foulPenaltyChosen(String token,
            MatchEngine.State presented, AlertDialog[] dialog, int minimum, int[] reds, int penalty) {
        // A value below the minimum is ignored and leaves the dialog open.
        if (penalty < minimum) return;
        dialog[0].dismiss();
        matchFoul(token, presented, penalty, reds[0]);
    }

    private void matchFoul(String token, MatchEngine.State presented, int penalty, int reds) {
        // The token must still be the one presented last, and the state must still fit a stroke
        // result; otherwise nothing is sent.
        if (!ResultEntryGuard.current(token, resultEntryToken, presented, matchEngine(),
                ResultEntryGuard.Purpose.STROKE_RESULT)) {
            matchStale();
            return;
        }
        // Consumed before sending, so a second confirmation of this entry is stale.
        resultEntryToken = null;
        // The current workflow enters the foul and leaves the next player to the referee, except in
        // timed frames, where the opponent takes ball in hand; older matches and unstarted frames
        // record it with FOUL. The V2 commands add the foul's safety statistics.
        boolean current = presented.rulesVersion >= 3 && presented.frameStarted;
        // Example: a started frame on rules 3 in a Shoot-Out gives TIMED_QUICK_FOUL when the
        // engine supports it, while an unstarted frame gives FOUL.
        String type = !current ? "FOUL" : presented.mode != MatchEngine.Mode.SNOOKER
                && MatchEngine.timedQuickFoulSupported() ? "TIMED_QUICK_FOUL" : "QUICK_FOUL";
        // The suffix goes onto whichever base was chosen, for example QUICK_FOUL_V2.
        if (MatchEngine.foulSafetyV2Supported() || matchStatistics165()) type += "_V2";
        // The older FOUL takes a third argument, false; the quick forms take only the penalty and
        // the reds.
        if (matchCommand(type, current
                ? new Object[] {penalty, reds} : new Object[] {penalty, reds, false})
                && scorePanel != null) {
            // The board shows the foul only after the store accepted it.
            scorePanel.showFoul(presented.currentPlayer, penalty);
        }
    }

    /** The shot clock ran out: the referee gives the time foul's points. */
    private void showTimeFoul(TimeFoulEntry entry) {
        MatchEngine.State state = matchState;
        // One item per value from the entry's minimum to 7: a minimum of 5 gives 5, 6 and 7
        // POINTS.
        CharSequence[] points = new CharSequence[8 - entry.minimum];
        for (int i = 0; i < points.length; i++) points[i] = (entry.minimum + i) + " POINTS";
        matchShow(new ClubDialog.Builder(this)
                .setTitle("TIME FOUL BY " + (state == null ? "" : state.players[entry.player]))
                .setItems(points, (dialog, which) -> {
                    // which is the item's index, so adding the minimum gives its points: index 1
                    // at minimum 5 is 6.
                    int value = entry.minimum + which;
                    // The entry must still match this match, revision and engine, and must accept
                    // the value; otherwise the choice is stale and nothing is sent.
                    if (!entry.matches(matchId, matchRevision(), matchEngine()) || !entry.accepts(value)) {
                        matchStale();
                        return;
                    }
                    matchCommand("TIME_FOUL_POINTS", value);
                })
                .create());
    }

    /**
     * REVIEW CLOCKS: the frame and shot time the referee confirms (SET_CLOCKS), after which play
     * resumes with them.
     */
    void showClockReview() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        EditText frame = matchNumberField("clock-frame");
        EditText shot = matchNumberField("clock-shot");
        // Whole seconds, rounded down; a negative frame time shows 0.
        frame.setText(String.valueOf(Math.max(0L, engine.elapsedFrameMillis()) / 1000));
        shot.setText(String.valueOf(engine.getState().shotElapsedMillis / 1000));
        LinearLayout content = MatchArchiveView.column(this);
        content.addView(setupLabel("FRAME TIME · SHOT TIME (SECONDS)"),
                new LinearLayout.LayoutParams(-1, dp(32)));
        LinearLayout fields = MatchArchiveView.row(this);
        fields.addView(frame, new LinearLayout.LayoutParams(0, dp(48), 1f));
        fields.addView(shot, new LinearLayout.LayoutParams(0, dp(48), 1f));
        content.addView(fields, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new ClubDialog.Builder(this)
                .setTitle("REVIEW CLOCKS")
                .setView(content)
                .setNegativeButton("Back", null)
                .setPositiveButton("Resume", null)
                .create();
        matchShow(dialog);
        // The dialog stays open while the engine refuses the values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // SET_CLOCKS takes milliseconds, so an unreadable field (-1) goes out as -1000. RESUME
            // runs only after the clocks were accepted, and the dialog closes only if both
            // succeed.
            if (matchCommand("SET_CLOCKS", matchNumber(frame) * 1000, matchNumber(shot) * 1000)
                    && matchCommand("RESUME")) {
                dialog.dismiss();
            }
        });
    }

    /** Foul and a miss, or a foul before the stroke: the balls are replaced. */
    private void showFoulReplace(boolean miss) {
        // Item index 0..3 becomes penalty 4..7 in the command.
        CharSequence[] points = {"4 POINTS", "5 POINTS", "6 POINTS", "7 POINTS"};
        matchShow(new ClubDialog.Builder(this)
                .setTitle(miss ? "FOUL AND A MISS" : "FOUL BEFORE STROKE")
                .setItems(points, (dialog, which) -> matchCommand("FOUL_REPLACE", 4 + which, miss))
                .create());
    }

    /** FREE BALL: the nominated colour and any balls on potted with it. */
    void showFreeBall() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        String token = matchToken();
        // 0 means no colour nominated yet.
        int[] nominated = {0};
        int[] potted = {0};
        // Among the reds any left may go down with it; on the colours only the ball on.
        int maximum = state.phase == MatchEngine.Phase.REDS ? state.redsRemaining : 1;
        AlertDialog[] dialog = new AlertDialog[1];
        TextView summary = setupLabel("NOMINATE A COLOUR");
        summary.setTextSize(13);
        summary.setTag("free-ball-summary");
        // apply dismisses the dialog first and then checks the entry, so a stale entry closes the
        // dialog without sending.
        IntConsumer apply = count -> {
            dialog[0].dismiss();
            if (!ResultEntryGuard.current(token, resultEntryToken, state, matchEngine(),
                    ResultEntryGuard.Purpose.STROKE_RESULT)) {
                matchStale();
                return;
            }
            resultEntryToken = null;
            // With no balls on potted, the plain FREE_BALL carries only the colour; otherwise
            // FREE_BALL_POT adds the count.
            if (count == 0) matchCommand("FREE_BALL", nominated[0]);
            else matchCommand("FREE_BALL_POT", nominated[0], count);
        };
        LinearLayout content = MatchArchiveView.column(this);
        LinearLayout colours = MatchArchiveView.row(this);
        for (int value = 2; value <= 7; value++) {
            PotBallButton ball = new PotBallButton(this);
            // On the colours the nominated ball must be above the ball on.
            boolean available = state.phase != MatchEngine.Phase.COLORS || value > state.nextColor;
            ball.setImageDrawable(ClubStyle.ballIcon(this, value, available));
            ball.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ball.setPadding(dp(6), dp(6), dp(6), dp(6));
            ball.setBackground(null);
            // A colour not above the ball on is disabled: with blue on (5), only pink and black
            // can be nominated.
            ball.setEnabled(available);
            ball.setLongClickable(false);
            ball.setTag("free-ball-" + value);
            ball.setContentDescription("Nominate " + BALL_NAMES[value].toLowerCase(Locale.ENGLISH));
            // Each ball gets its own FreeBallNomination, so tapping the nominated ball again
            // confirms.
            Runnable nominate = new FreeBallNomination(this, nominated, value,
                    state, summary, potted, apply);
            ball.setOnClickListener(view -> nominate.run());
            colours.addView(ball, new LinearLayout.LayoutParams(0, dp(56), 1f));
        }
        content.addView(colours, new LinearLayout.LayoutParams(-1, -2));
        content.addView(summary, new LinearLayout.LayoutParams(-1, dp(32)));
        LinearLayout counter = MatchArchiveView.row(this);
        counter.setGravity(Gravity.CENTER);
        counter.addView(MatchArchiveView.action(this, "\u2212", true, () -> {
            potted[0] = Math.max(0, potted[0] - 1);
            summary.setText(matchFreeBallSummary(nominated[0], potted[0]));
        }), new LinearLayout.LayoutParams(dp(56), dp(48)));
        TextView label = setupLabel("BALLS ON POTTED TOO");
        label.setTextSize(12);
        counter.addView(label, new LinearLayout.LayoutParams(0, dp(48), 1f));
        counter.addView(MatchArchiveView.action(this, "+", true, () -> {
            // Capped at maximum here and held at 0 or more by the minus button.
            potted[0] = Math.min(maximum, potted[0] + 1);
            summary.setText(matchFreeBallSummary(nominated[0], potted[0]));
        }), new LinearLayout.LayoutParams(dp(56), dp(48)));
        content.addView(counter, new LinearLayout.LayoutParams(-1, -2));
        Runnable confirm = new FreeBallConfirmation(this, nominated, summary,
                potted, apply);
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle("FREE BALL")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Free ball", null)
                .create();
        matchShow(dialog[0]);
        // Wired after showing, so the positive button no longer dismisses by itself; confirm
        // decides whether to close.
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> confirm.run());
    }

    private static String matchFreeBallSummary(int nominated, int potted) {
        // Example: nominated 6 with 2 potted reads FREE BALL: PINK + 2 ON.
        return (nominated == 0 ? "NOMINATE A COLOUR" : "FREE BALL: " + BALL_NAMES[nominated])
                + (potted > 0 ? " + " + potted + " ON" : "");
    }

    /** Confirms the free ball; a colour must be nominated first. */
    void confirmFreeBall(int[] nominated,
            TextView summary, int[] potted, IntConsumer apply) {
        if (nominated[0] == 0) {
            summary.setText("NOMINATE A COLOUR FIRST");
            return;
        }
        apply.accept(potted[0]);
    }

    /** Nominates value; a second tap on the nominated colour confirms it. */
    void nominateFreeBall(int[] nominated, int value,
            MatchEngine.State state, TextView summary, int[] potted, IntConsumer apply) {
        if (nominated[0] == value) {
            apply.accept(potted[0]);
            return;
        }
        nominated[0] = value;
        summary.setText(matchFreeBallSummary(value, potted[0]));
        // The description says how the nominated ball scores: as a red during the reds, otherwise
        // as the ball on.
        summary.setContentDescription("Free ball " + BALL_NAMES[value].toLowerCase(Locale.ENGLISH)
                + " scores as " + (state.phase == MatchEngine.Phase.REDS ? "a red" : "the ball on"));
    }

    /**
     * Command values in the same order as the reason spinner's labels; applyPenalty picks from
     * this by the spinner position.
     */
    private static final String[] PENALTY_REASONS = {"NON_STRIKER", "CONSULTATION", "CONDUCT", "OTHER"};

    /** A referee penalty against player: its points and reason; the order of play stays. */
    void showPenalty(int player) {
        MatchEngine.State state = matchState;
        // Needs a rendered state for the player's name.
        if (state == null) return;
        Spinner points = matchSpinner(new String[] {"4 POINTS", "5 POINTS", "6 POINTS", "7 POINTS"});
        points.setTag("penalty-points");
        Spinner reason = matchSpinner(new String[] {"NON-STRIKER", "CONSULTATION", "CONDUCT", "OTHER"});
        reason.setTag("penalty-reason");
        LinearLayout content = MatchArchiveView.column(this);
        content.addView(points, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(reason, new LinearLayout.LayoutParams(-1, dp(48)));
        AlertDialog[] dialog = new AlertDialog[1];
        Runnable apply = new PenaltyApplication(this, dialog, points, player,
                PENALTY_REASONS, reason);
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle("PENALTY · " + state.players[player])
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Penalty", null)
                .create();
        matchShow(dialog[0]);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> apply.run());
    }

    void applyPenalty(AlertDialog[] dialog,
            Spinner points, int player, String[] reasons, Spinner reason) {
        dialog[0].dismiss();
        // Spinner positions 0..3 give 4..7 points; the reason is the code at the same position.
        matchCommand("PENALTY", player, 4 + points.getSelectedItemPosition(),
                reasons[reason.getSelectedItemPosition()]);
    }

    /** Doubles: the partner who was not due played; the team fouls. */
    void showDoublesFoul() {
        MatchEngine.State state = matchState;
        // Singles matches ignore it.
        if (state == null || !state.doubles) return;
        int side = state.currentPlayer;
        // The member of the side other than teamMember[side], given as 0 or 1 by 1 minus it, is
        // the one charged with playing out of turn.
        int partner = 1 - state.teamMember[side];
        Spinner penalty = matchSpinner(new String[] {"4 POINTS", "5 POINTS", "6 POINTS", "7 POINTS"});
        penalty.setTag("doubles-penalty");
        // Choices run from 0 up to the reds on the table: with 3 reds, 0 to 3 REDS OFF THE TABLE.
        String[] removed = new String[state.redsRemaining + 1];
        for (int i = 0; i < removed.length; i++) removed[i] = i + " REDS OFF THE TABLE";
        Spinner reds = matchSpinner(removed);
        reds.setTag("doubles-reds");
        CheckBox again = new CheckBox(this);
        again.setText("PLAY AGAIN");
        again.setTextColor(0xffefe7d1);
        again.setTag("doubles-again");
        LinearLayout content = MatchArchiveView.column(this);
        content.addView(penalty, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(reds, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(again, new LinearLayout.LayoutParams(-1, dp(48)));
        AlertDialog[] dialog = new AlertDialog[1];
        Runnable apply = new DoublesFoulApplication(this, dialog, penalty, partner,
                reds, again);
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle("OUT OF TURN · " + state.teams[side][partner])
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Foul", null)
                .create();
        matchShow(dialog[0]);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> apply.run());
    }

    void applyDoublesFoul(AlertDialog[] dialog,
            Spinner penalty, int player, Spinner reds, CheckBox again) {
        dialog[0].dismiss();
        // Spinner positions give 4..7 points and the reds count directly.
        matchCommand("DOUBLES_FOUL", player, 4 + penalty.getSelectedItemPosition(),
                reds.getSelectedItemPosition(), again.isChecked());
    }

    private Spinner matchSpinner(String[] items) {
        // A dropdown spinner whose positions follow the order of items, which every caller relies
        // on.
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    // Corrections and the end of a frame

    private static final MatchEngine.Phase[] CORRECTION_PHASES = {MatchEngine.Phase.REDS,
            MatchEngine.Phase.COLOR_AFTER_RED, MatchEngine.Phase.COLORS,
            MatchEngine.Phase.RESPOT_PENDING, MatchEngine.Phase.RESPOTTED_BLACK};

    /** The referee's correction of the frame: scores, reds, stage, ball on and striker. */
    void showCorrection() {
        MatchEngine.State state = matchState;
        // Needs a rendered state to fill from and to name the players.
        if (state == null) return;
        EditText first = matchNumberField("correction-first");
        EditText second = matchNumberField("correction-second");
        EditText reds = matchNumberField("correction-reds");
        Spinner phase = matchSpinner(new String[] {"REDS", "COLOUR AFTER A RED", "COLOURS",
                "RE-SPOT PENDING", "RE-SPOTTED BLACK"});
        phase.setTag("correction-phase");
        // YELLOW to BLACK, so position 0 stands for value 2.
        Spinner colour = matchSpinner(Arrays.copyOfRange(BALL_NAMES, 2, 8));
        colour.setTag("correction-colour");
        // Positions follow state.players, 0 and 1.
        Spinner striker = matchSpinner(state.players);
        striker.setTag("correction-striker");
        LinearLayout scores = MatchArchiveView.row(this);
        scores.addView(first, new LinearLayout.LayoutParams(0, dp(48), 1f));
        scores.addView(second, new LinearLayout.LayoutParams(0, dp(48), 1f));
        scores.addView(reds, new LinearLayout.LayoutParams(0, dp(48), 1f));
        LinearLayout content = MatchArchiveView.column(this);
        content.addView(scores, new LinearLayout.LayoutParams(-1, -2));
        content.addView(phase, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(colour, new LinearLayout.LayoutParams(-1, dp(48)));
        content.addView(striker, new LinearLayout.LayoutParams(-1, dp(48)));
        AlertDialog dialog = new ClubDialog.Builder(this)
                .setTitle("CORRECTION")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Correct", null)
                .create();
        // Filling and button wiring wait for the dialog to show.
        dialog.setOnShowListener(new CorrectionShown(this, dialog, first,
                second, reds, state, phase, colour, striker));
        matchShow(dialog);
    }

    private EditText matchNumberField(String tag) {
        EditText field = new EditText(this);
        // Number keyboard, digits only.
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine(true);
        field.setTextColor(0xffefe7d1);
        field.setGravity(Gravity.CENTER);
        field.setTag(tag);
        return field;
    }

    /** Fills the correction from the state it was opened on; Correct sends it. */
    void correctionShown(AlertDialog dialog,
            EditText first, EditText second, EditText reds, MatchEngine.State state, Spinner phase,
            Spinner colour, Spinner striker, DialogInterface shown) {
        first.setText(String.valueOf(state.scores[0]));
        second.setText(String.valueOf(state.scores[1]));
        reds.setText(String.valueOf(state.redsRemaining));
        // A phase outside the list gives indexOf -1, which selects REDS.
        phase.setSelection(Math.max(0, Arrays.asList(CORRECTION_PHASES).indexOf(state.phase)));
        // nextColor 2..7 maps to positions 0..5; values outside that range are clamped, so 0 or 1
        // select YELLOW.
        colour.setSelection(Math.max(0, Math.min(5, state.nextColor - 2)));
        striker.setSelection(state.currentPlayer);
        // The dialog stays open while the engine refuses the values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Example: BLUE selected at position 3 sends ball on 5. CORRECT carries both scores,
            // reds, phase name, ball on and striker.
            if (matchCommand("CORRECT", matchNumber(first), matchNumber(second), matchNumber(reds),
                    CORRECTION_PHASES[phase.getSelectedItemPosition()].name(),
                    colour.getSelectedItemPosition() + 2, striker.getSelectedItemPosition())) {
                dialog.dismiss();
            }
        });
    }

    /** An empty or unreadable field reads -1, which the engine refuses. */
    private static int matchNumber(EditText field) {
        try {
            // Surrounding spaces are trimmed; a value beyond int range also reads -1.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException unreadable) {
            return -1;
        }
    }

    /** EDIT SCORE: both scores on the keypad of EditScoreView. */
    void showEditScore() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        String token = matchToken();
        AlertDialog[] dialog = new AlertDialog[1];
        EditScoreView edit = new EditScoreView(this, state.players, state.playerCountries,
                state.scores, state.playerFlagsEnabled, scores -> {
                    // Dismissed first, so a stale entry closes without saving.
                    dialog[0].dismiss();
                    // The score-edit check has its own rules, separate from the stroke and frame
                    // result checks.
                    if (!ResultEntryGuard.scoreEditCurrent(token, resultEntryToken, state, matchEngine())) {
                        matchStale();
                        return;
                    }
                    resultEntryToken = null;
                    matchCommand("CORRECT_SCORE", scores[0], scores[1]);
                }, () -> dialog[0].dismiss(), () -> interfaceFeedback(screens, "CHOICE"));
        edit.setTag("edit-score");
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle("EDIT SCORE")
                .setView(edit)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create();
        matchShow(dialog[0]);
        // Save asks the view to submit, and the view calls back with the two scores.
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> edit.submit());
    }

    /** Re-spotted black or blue ball: who plays first, chosen or by the coin. */
    void showTiebreakStarter() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        boolean blue = state.phase == MatchEngine.Phase.BLUE_PENDING;
        // Acts only in the two pending phases.
        if (!blue && state.phase != MatchEngine.Phase.RESPOT_PENDING) return;
        String token = matchToken();
        String command = blue ? "BLUE_START" : "RESPOT_START";
        AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout content = MatchArchiveView.column(this);
        LinearLayout sides = MatchArchiveView.row(this);
        for (int side = 0; side < 2; side++) {
            // A tapped card passes its side; tossed is false, so no heads-or-tails notice follows.
            IntConsumer start = new TiebreakStarterChoice(this, token, state, false,
                    dialog, command, blue);
            int value = side;
            Button choice = MatchArchiveView.action(this, state.players[side], true,
                    () -> start.accept(value));
            choice.setTag("starter-" + side);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1f);
            params.leftMargin = params.rightMargin = dp(3);
            sides.addView(choice, params);
        }
        content.addView(sides, new LinearLayout.LayoutParams(-1, -2));
        CoinTossView coin = new CoinTossView(this);
        coin.setPlayers(state.players[0], state.players[1]);
        // The coin's result goes to a choice marked as tossed, so startTiebreak announces heads or
        // tails.
        coin.setOnClickListener(view -> coin.toss(new TiebreakStarterChoice(this,
                token, state, true, dialog, command, blue)));
        content.addView(coin, new LinearLayout.LayoutParams(-1, dp(164)));
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle((blue ? "BLUE BALL" : "RE-SPOTTED BLACK") + " · first to play")
                .setView(content)
                .create();
        matchShow(dialog[0]);
    }

    void startTiebreak(String token,
            MatchEngine.State presented, boolean tossed, AlertDialog[] dialog, String command,
            boolean blue, int side) {
        // Dismissed before the checks, so a stale entry closes the dialog without starting.
        dialog[0].dismiss();
        MatchEngine live = matchEngine();
        // The blue ball starts only while no clock runs.
        if (!ResultEntryGuard.current(token, resultEntryToken, presented, live,
                ResultEntryGuard.Purpose.OTHER) || blue && !ResultEntryGuard.clockFreeBlue(live.getState())) {
            matchStale();
            return;
        }
        // Consumed before sending, so the same dialog cannot start twice.
        resultEntryToken = null;
        if (tossed) {
            // Side 0 is heads and side 1 tails.
            AppNotice.show(this, (side == 0 ? "Heads: " : "Tails: ") + presented.players[side]
                    + " plays first.");
        }
        matchCommand(command, side);
    }

    /** AWARD FRAME, or END MATCH by concession: the winner is picked, then confirmed. */
    void showFinish(boolean endMatch) {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        // A finished match has no frame to award and no match to end.
        if (state.matchComplete) return;
        String token = matchToken();
        // Shared with FinishWinnerPick and FinishConfirmation; -1 means no winner yet.
        boolean[] picked = {false};
        int[] winner = {-1};
        View[] choices = new View[2];
        AlertDialog[] dialog = new AlertDialog[1];
        IntConsumer pick = new FinishWinnerPick(this, endMatch, picked,
                winner, choices, dialog, state);
        LinearLayout sides = MatchArchiveView.row(this);
        for (int side = 0; side < 2; side++) {
            int value = side;
            Button choice = MatchArchiveView.action(this, state.players[side], true,
                    () -> pick.accept(value));
            choice.setTag("finish-winner-" + side);
            // The cards are kept so that a pick can select one and dim the other.
            choices[side] = choice;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1f);
            params.leftMargin = params.rightMargin = dp(3);
            sides.addView(choice, params);
        }
        Runnable confirm = new FinishConfirmation(this, picked, winner, token,
                state, dialog, endMatch);
        dialog[0] = new ClubDialog.Builder(this)
                .setTitle(endMatch ? "END MATCH" : "AWARD FRAME " + state.frameNumber)
                .setMessage(endMatch ? "Choose the winner by concession." : "Choose the winner of the frame.")
                .setView(sides)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(endMatch ? "End match" : "Award frame", null)
                .create();
        matchShow(dialog[0]);
        Button positive = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
        // Disabled until a side is picked.
        positive.setEnabled(false);
        positive.setOnClickListener(view -> confirm.run());
    }

    void pickFinishWinner(boolean endMatch,
            boolean[] picked, int[] winner, View[] choices, AlertDialog[] dialog,
            MatchEngine.State state, int side) {
        picked[0] = true;
        winner[0] = side;
        for (int i = 0; i < choices.length; i++) {
            choices[i].setSelected(i == side);
            // The chosen card is selected at full opacity and the other dimmed to 45%.
            choices[i].setAlpha(i == side ? 1f : .45f);
        }
        Button confirm = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
        // Tapping the other card simply moves the choice; the button stays enabled.
        confirm.setEnabled(true);
        confirm.setContentDescription((endMatch ? "End match, winner " : "Award the frame to ")
                + state.players[side]);
    }

    void confirmFinish(boolean[] picked, int[] winner,
            String token, MatchEngine.State presented, AlertDialog[] dialog, boolean endMatch) {
        // Nothing happens until a side has been picked.
        if (!picked[0]) return;
        dialog[0].dismiss();
        // Frame awards are checked as FRAME_RESULT, ending the match as OTHER.
        if (!ResultEntryGuard.current(token, resultEntryToken, presented, matchEngine(), endMatch
                ? ResultEntryGuard.Purpose.OTHER : ResultEntryGuard.Purpose.FRAME_RESULT)) {
            matchStale();
            return;
        }
        resultEntryToken = null;
        // CONCEDED with the picked winner ends the match; otherwise the frame goes to winner[0].
        if (endMatch) matchCommand("END_MATCH", "CONCEDED", winner[0]);
        else matchCommand("AWARD_FRAME", winner[0]);
    }

    /** The flag of one side, from the country picker. */
    void showPlayerFlags(int side) {
        MatchEngine.State state = matchState;
        if (state == null) return;
        // A copy, so the state's own array is not changed before the command is accepted.
        String[] countries = state.playerCountries.clone();
        boolean include = PlayerHistory.showFlags(this);
        // A picked code and the empty code of the second choice both reach PlayerFlagChoice with
        // this side and copy.
        AlertDialog dialog = CountryPickerView.dialog(this, countries[side],
                code -> new PlayerFlagChoice(this, include, countries, side, code).run(),
                new PlayerFlagChoice(this, include, countries, side, ""));
        matchShow(dialog);
    }

    void choosePlayerFlag(boolean include,
            String[] countries, int side, String code) {
        // A code the engine does not carry leaves the side without a flag.
        countries[side] = Arrays.asList(MatchEngine.flagCountryCodes()).contains(code) ? code : "";
        // Both sides are sent together, the other side keeping its current code.
        matchCommand("SET_PLAYER_FLAGS", include, countries[0], countries[1]);
    }

    // Controls

    private static final String[] CONTROL_CATEGORIES = {"Match", "Fouls", "Misc", "API"};

    /** CONTROLS: the sheet of less frequent actions, by category. */
    void showControls() {
        // Acts only over a live score screen with a store.
        if (matchScreen == null || cloud == null) return;
        // The one-slot array lets the sheet's close action reach the dialog built after it.
        RemoteAlertDialog[] dialog = new RemoteAlertDialog[1];
        ControlSheet sheet = new ControlSheet(this, CONTROL_CATEGORIES, this::matchControls,
                () -> dialog[0].dismiss());
        sheet.setTag("match-controls");
        dialog[0] = new RemoteAlertDialog(this) {
            // The width is set in onStart, once the window exists; the height wraps the content.
            @Override protected void onStart() {
                super.onStart();
                if (getWindow() != null) {
                    getWindow().setLayout(ControlSheet.preferredWidth(getContext()), -2);
                }
            }
        };
        dialog[0].setView(sheet, 0, 0, 0, 0);
        // Clears the field only while it still points at this sheet, so a newer sheet is not
        // forgotten.
        dialog[0].setOnDismissListener(closed -> {
            if (matchControls == sheet) matchControls = null;
        });
        matchControls = sheet;
        matchShow(dialog[0]);
        // Opens on the Match category.
        matchControls("Match");
    }

    private void matchControls(String category) {
        ControlSheet sheet = matchControls;
        MatchEngine engine = matchEngine();
        if (sheet == null || engine == null) return;
        MatchEngine.State state = engine.getState();
        sheet.select(category);
        // Refreshed on every build; matchRender compares against it.
        matchControlsKey = ControlsRenderState.key(cloud.store.connectionSnapshot(
                cloud.store.config().origin), category, false);
        // Most actions need a frame in play, with neither the match nor the frame complete.
        boolean live = !state.matchComplete && !state.frameComplete;
        if ("Match".equals(category)) {
            LinearLayout row = sheet.pair();
            // Each action's enabled flag comes from the engine or state at build time, and changes
            // only when the sheet is rebuilt.
            sheet.action(row, "edit-score", "Edit score", "", engine.canCorrectScore(), false,
                    () -> matchFromControls(this::showEditScore));
            sheet.action(row, "rerack", "Re-rack", "", engine.canRerack(), false,
                    () -> matchFromControls(this::matchRerack));
            row = sheet.pair();
            sheet.action(row, "journal", "Match log", "", true, false,
                    () -> matchFromControls(this::matchLog));
            sheet.action(row, "stop", "Cancel match", "", !state.matchComplete, false,
                    () -> matchFromControls(() -> matchConfirm("CANCEL MATCH?",
                            "The match ends without a result.", "Cancel match",
                            () -> matchCommand("END_MATCH", "NO_RESULT", -1))));
            sheet.action(sheet.pair(), "end-match", "End match", "", !state.matchComplete, true,
                    () -> matchFromControls(() -> showFinish(true)));
        } else if ("Fouls".equals(category)) {
            boolean untimed = !engine.isTimed();
            LinearLayout row = sheet.pair();
            // Balls-replaced fouls and the miss rules apply only in untimed frames.
            sheet.action(row, "foul", "Foul and a miss", "Balls replaced", live && untimed, false,
                    () -> matchFromControls(() -> showFoulReplace(true)));
            sheet.action(row, "foul", "Foul before stroke", "Balls replaced", live && untimed, false,
                    () -> matchFromControls(() -> showFoulReplace(false)));
            row = sheet.pair();
            // The warning is offered after at least two consecutive miss replacements, and only
            // while none was given; the forfeit needs a warning already given.
            sheet.action(row, "warning", "Miss warning", "", live && untimed
                    && state.lastWasMissReplacement && state.missSequence >= 2
                    && state.missWarningAt == 0, false,
                    () -> matchFromControls(() -> matchCommand("MISS_WARNING")));
            sheet.action(row, "stop", "Miss forfeit", "", live && untimed && state.missWarningAt > 0,
                    false, () -> matchFromControls(() -> matchConfirm("FORFEIT THE FRAME?",
                            "A further miss after the warning.", "Forfeit",
                            () -> matchCommand("MISS_FORFEIT"))));
            row = sheet.pair();
            for (int side = 0; side < 2; side++) {
                int player = side;
                sheet.action(row, "warning", "Penalty", state.players[side], live, false,
                        () -> matchFromControls(() -> showPenalty(player)));
            }
            row = sheet.pair();
            sheet.action(row, "people", "Out of turn", "Doubles foul", live && state.doubles, false,
                    () -> matchFromControls(this::showDoublesFoul));
            // Offered only while an expired shot exists; it opens showFoul, which turns to the
            // time-foul prompt.
            sheet.action(row, "clock", "Time foul", "Shot clock run out",
                    TimeFoulEntry.capture(matchId, matchRevision(), engine) != null, false,
                    () -> matchFromControls(this::showFoul));
        } else if ("Misc".equals(category)) {
            LinearLayout row = sheet.pair();
            sheet.action(row, "free", "Free ball", "", live, false,
                    () -> matchFromControls(this::showFreeBall));
            sheet.action(row, "edit", "Correction", "Scores, reds and ball on", live, false,
                    () -> matchFromControls(this::showCorrection));
            row = sheet.pair();
            for (int side = 0; side < 2; side++) {
                int player = side;
                sheet.action(row, "flag", "Flag", state.players[side], true, false,
                        () -> matchFromControls(() -> showPlayerFlags(player)));
            }
        } else if ("API".equals(category)) {
            // The API category shows the same server panel as setup, inside the sheet.
            sheet.content().addView(new SetupApiQuickView(this, cloud, this::setupServer,
                    this::choiceHaptic), new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** Closes the controls, then runs the action they chose. */
    private void matchFromControls(Runnable action) {
        // The controls dialog is matchDialog and is dismissed before the action, whose own dialog
        // then becomes matchDialog.
        if (matchDialog != null) matchDialog.dismiss();
        matchControls = null;
        action.run();
    }

    private void matchConfirm(String title, String message, String action, Runnable confirmed) {
        // The positive button runs confirmed, and the dialog closes by itself.
        matchShow(new ClubDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Back", null)
                .setPositiveButton(action, (dialog, which) -> confirmed.run())
                .create());
    }

    // Feedback

    /** Plays the interface sound of kind and, when vibration is on, a short pulse. */
    void interfaceFeedback(View view, String kind) {
        if (sounds != null) sounds.feedback(kind);
        // The 28 ms pulse follows the vibration preference, on by default.
        if (getPreferences(MODE_PRIVATE).getBoolean("vibration", true)) {
            TouchFeedback.pulse(this, view, new long[] {0L, 28L});
        }
    }

    /** The pulse of a choice, without a sound. */
    void choiceHaptic() {
        if (getPreferences(MODE_PRIVATE).getBoolean("vibration", true)) {
            TouchFeedback.pulse(this, screens, new long[] {0L, 28L});
        }
    }

    // The button remote and key bindings

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote keys, and bound keys the score screen takes, are consumed; all others reach the
        // normal dispatch.
        return dispatchSnookerRemote(event, null) || super.dispatchKeyEvent(event);
    }

    /**
     * Keys of a supported remote go through SnookerRemote and are always consumed; other keys
     * reach their RemoteKeys action only when the shown screen takes it.
     */
    boolean dispatchSnookerRemote(KeyEvent event, RemoteAlertDialog dialog) {
        InputDevice device = event.getDevice();
        int code = event.getKeyCode();
        // A key from an unrecognised device, or one SnookerRemote has no action for, is looked up
        // in the user's bindings by key and scan code.
        if (device == null || !SnookerRemote.isSupportedName(device.getName())
                || SnookerRemote.actionForKey(code) == null) {
            String bound = keys.resolve(code, event.getScanCode());
            // An unbound key, or one the shown screen does not take, goes on to the system.
            return bound != null && keyAction(bound, event);
        }
        // The dialog the key arrived through; long presses fired later by pollRemote go to it.
        remoteDialog = dialog;
        remote.setDialogContext(dialog != null);
        SnookerRemote.Action action = null;
        // Down and up both go to SnookerRemote with the device descriptor, the times and the
        // generation. Either may produce an action; other event actions produce none.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action = remote.onDown(device.getDescriptor(), code, event.getRepeatCount(),
                    event.getDownTime(), event.getEventTime(), remoteGeneration);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            action = remote.onUp(device.getDescriptor(), code, event.getDownTime(),
                    event.getEventTime(), event.isCanceled(), remoteGeneration);
        }
        if (action != null) remoteAction(action, dialog);
        // Rescheduled after every remote key so a long press can fire while the key is held.
        schedulePoll();
        // Supported remote keys are always consumed, even when they do nothing.
        return true;
    }

    /** Fires the long presses that came due and waits for the next one. */
    private void pollRemote() {
        // Every trigger due by now fires against the dialog seen last.
        for (SnookerRemote.Trigger trigger : remote.poll(SystemClock.uptimeMillis(), remoteGeneration)) {
            remoteAction(trigger.action, remoteDialog);
        }
        schedulePoll();
    }

    private void schedulePoll() {
        main.removeCallbacks(remotePoll);
        // A negative deadline means nothing is pending, so no poll is posted. postAtTime uses
        // uptime milliseconds, the same clock pollRemote passes to poll.
        long deadline = remote.nextDeadlineMillis();
        if (deadline >= 0) main.postAtTime(remotePoll, deadline);
    }

    /** Part 2: the score screen answers the remote; no other screen uses it. */
    void remoteAction(SnookerRemote.Action action, RemoteAlertDialog dialog) {
        // Inside a dialog only cancel, confirm and phone side picks are handled; every other
        // action is dropped.
        if (dialog != null) {
            // Within a dialog the reds keys cancel or confirm it.
            if (action == SnookerRemote.Action.REDS_MINUS_CANCEL && dialog.canRemoteCancel()) {
                dialog.cancel();
            } else if ((action == SnookerRemote.Action.REDS_PLUS_CONFIRM
                    || action == SnookerRemote.Action.FREE_BALL_CONFIRM) && dialog instanceof ClubDialog) {
                // Confirm works only for ClubDialogs whose positive button exists and is enabled.
                Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (confirm != null && confirm.isEnabled()) confirm.performClick();
            } else if (phoneAction && (action == SnookerRemote.Action.POT_1
                    || action == SnookerRemote.Action.POT_2
                    || action == SnookerRemote.Action.PLAY_SWITCH)) {
                // The phone's cards pick that side; its switch picks the side not picked.
                View[] choices = rolesChoices(dialog, "finish-winner-");
                if (choices == null) choices = rolesChoices(dialog, "starter-");
                // Example: PLAY_SWITCH with card 0 selected clicks card 1; with nothing selected
                // it clicks card 0.
                if (choices != null) choices[action == SnookerRemote.Action.POT_1 ? 0
                        : action == SnookerRemote.Action.POT_2 ? 1 : choices[0].isSelected() ? 1 : 0]
                        .performClick();
            }
            return;
        }
        // Outside a dialog, only the shown and rendered score screen takes actions.
        if (matchScreen == null || screen != matchScreen || matchState == null) return;
        // In the blue-ball shoot-out the reds keys (and the blue) enter the attempt: POT or MISS.
        boolean blue = matchState.phase == MatchEngine.Phase.BLUE_SHOOTOUT
                && !matchState.frameDecisionPending;
        switch (action) {
            // POT_1..POT_7 map in order to ball values 1..7 by ordinal offset; in the blue
            // shoot-out any of them is a potted blue.
            case POT_1: case POT_2: case POT_3: case POT_4: case POT_5: case POT_6: case POT_7:
                if (blue) matchBlue(true);
                else matchPot(action.ordinal() - SnookerRemote.Action.POT_1.ordinal() + 1);
                break;
            // FOUL_4..FOUL_7 give penalties 4..7 with no reds. A freshly made token and the live
            // state go to matchFoul's check.
            case FOUL_4: case FOUL_5: case FOUL_6: case FOUL_7: {
                MatchEngine engine = matchEngine();
                if (engine != null) matchFoul(matchToken(), engine.getState(),
                        action.ordinal() - SnookerRemote.Action.FOUL_4.ordinal() + 4, 0);
                break;
            }
            case PLAY_SWITCH: matchSwitch(); break;
            case MENU_PAUSE: showControls(); break;
            case TOGGLE_PAUSE: matchPauseToggle(); break;
            case UNDO: matchCommand("UNDO"); break;
            case END_FRAME: matchEndFrame(); break;
            // The held FREE BALL key scores the free ball at the ball on's value.
            case FREE_BALL_CONFIRM:
                if (MatchEngine.quickFreeBallSupported()) matchCommand("QUICK_FREE_BALL");
                else showFreeBall();
                break;
            case REDS_MINUS_CANCEL:
                if (blue) matchBlue(false);
                else matchReds(-1);
                break;
            case REDS_PLUS_CONFIRM:
                if (blue) matchBlue(true);
                else matchReds(1);
                break;
            case CONTROL_RERACK: matchRerack(); break;
            case CONTROL_END_MATCH: showFinish(true); break;
            case CONTROL_CANCEL_MATCH:
                matchConfirm("CANCEL MATCH?", "The match ends without a result.", "Cancel match",
                        () -> matchCommand("END_MATCH", "NO_RESULT", -1));
                break;
            case CONTROL_EDIT_SCORE: showEditScore(); break;
            case CONTROL_MATCH_LOG: matchLog(); break;
        }
    }

    /**
     * The switch key as RemoteSwitchPolicy has it: Play, or the other player to the table; where
     * play is held it takes the step the phone labels it with.
     */
    private void matchSwitch() {
        MatchEngine engine = matchEngine();
        if (engine == null) return;
        MatchEngine.State state = engine.getState();
        // PLAY and SWITCH come from RemoteSwitchPolicy; for anything else the step follows
        // whatever holds play, in the order below.
        switch (RemoteSwitchPolicy.action(engine)) {
            case PLAY: matchPlay(); return;
            // 1 - currentPlayer is the other side.
            case SWITCH: matchSelect(1 - state.currentPlayer); return;
            default: break;
        }
        if (state.matchComplete) return;
        if (state.frameComplete) matchCommand("NEXT_FRAME");
        else if (state.paused) matchCommand("RESUME");
        else if (state.frameDecisionPending) matchEndFrame();
        else if (matchClocksHeld(state)) {
            if (ResultEntryGuard.needsExpiredDecision(engine)) matchCommand("FRAME_TIME_EXPIRED");
            else showClockReview();
        } else if (state.phase == MatchEngine.Phase.RESPOT_PENDING
                || state.phase == MatchEngine.Phase.BLUE_PENDING) {
            showTiebreakStarter();
        }
    }

    /** END FRAME: a decided blue-ball shoot-out is confirmed; otherwise the winner is picked. */
    private void matchEndFrame() {
        if (matchState != null && matchBlueResult(matchState)) matchCommand("CONFIRM_BLUE_RESULT");
        else showFinish(false);
    }

    /** Part 2: the score screen takes the bound keys; elsewhere they keep their usual meaning. */
    boolean keyAction(String action, KeyEvent event) {
        // Bound keys act only on the shown score screen while no dialog is up; elsewhere false
        // lets the key keep its usual meaning.
        if (matchScreen == null || screen != matchScreen || matchState == null
                || matchDialog != null && matchDialog.isShowing()) {
            return false;
        }
        // Only the first press acts; its repeats and release are consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
        switch (action) {
            case RemoteKeys.POT_1: case RemoteKeys.POT_2: case RemoteKeys.POT_3: case RemoteKeys.POT_4:
            case RemoteKeys.POT_5: case RemoteKeys.POT_6: case RemoteKeys.POT_7:
                // The ball comes from the action name's last character, so these constants must
                // end in their digit 1..7.
                matchPot(action.charAt(action.length() - 1) - '0');
                break;
            case RemoteKeys.SWITCH: matchSwitch(); break;
            case RemoteKeys.UNDO: matchCommand("UNDO"); break;
            case RemoteKeys.FOUL: showFoul(); break;
            case RemoteKeys.FREE_BALL: showFreeBall(); break;
            case RemoteKeys.END_FRAME: matchEndFrame(); break;
            case RemoteKeys.SHOT_CONTROL: matchPlay(); break;
            case RemoteKeys.CLOCK_PAUSE: matchPauseToggle(); break;
            default: return false;
        }
        return true;
    }

    boolean dispatchingPhoneAction() {
        return phoneAction;
    }

    /** A touch, a pause or a screen change drops the remote keys still held. */
    void cancelRemoteInput() {
        // Releases every held key in SnookerRemote and drops the pending poll, so nothing fires
        // afterwards.
        remote.cancelAll();
        main.removeCallbacks(remotePoll);
    }

    /** Called on focus loss and on stop, so possibly twice for one dialog. */
    void cancelRemoteDialogLifecycle(RemoteAlertDialog dialog) {
        // Only the dialog that keys were last routed through loses its context; a call for another
        // dialog only cancels held keys.
        if (remoteDialog == dialog) {
            remoteDialog = null;
            remote.setDialogContext(false);
        }
        cancelRemoteInput();
    }

    // Permissions

    /** Runs action once Bluetooth can host a phone referee; RefereeBluetoothAccess asks for the rest. */
    void withBluetooth(Runnable action) {
        // A newer request replaces one still waiting. When Bluetooth is not ready, the action runs
        // later from onRequestPermissionsResult or onActivityResult.
        bluetoothReady = action;
        if (RefereeBluetoothAccess.ready(this, true, true)) runBluetoothReady();
    }

    private void runBluetoothReady() {
        Runnable action = bluetoothReady;
        bluetoothReady = null;
        if (action != null) action.run();
    }

    /** Runs granted once practice voice input may use the microphone. */
    void withMicrophone(Runnable granted) {
        // An existing grant runs the action at once.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted.run();
            return;
        }
        // Only one action waits; a second request before the answer replaces it.
        microphoneGranted = granted;
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Granted only with at least one result and every result granted; an empty array, as for
        // an interrupted request, counts as denied.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (request == MICROPHONE_REQUEST) {
            Runnable action = microphoneGranted;
            // Cleared whatever the answer, so a denial drops the action.
            microphoneGranted = null;
            if (granted && action != null) action.run();
        } else if (request == RefereeBluetoothAccess.REQUEST) {
            if (granted && RefereeBluetoothAccess.ready(this, true, true)) runBluetoothReady();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The request to switch Bluetooth on comes back here.
        if (request == RefereeBluetoothAccess.REQUEST && result == RESULT_OK
                && RefereeBluetoothAccess.ready(this, true, true)) {
            runBluetoothReady();
        }
    }

    private int dp(int value) {
        return MatchArchiveView.dp(this, value);
    }

    /** Part 3: the archive. */
    void showArchive() {
        MatchArchiveView archive = new MatchArchiveView(this, sessions(), archiveActions());
        // Rows are re-read from the store whenever the archive shows again after a screen opened
        // over it.
        archiveOnReturn(archive, () -> archive.updateSessions(sessions()));
        open(archive);
    }

    /** Part 3: the players screen. */
    void showPlayers() {
        PlayersView players = new PlayersView(this, archiveBook(), this::back, archiveActions());
        // The players book is rebuilt from the store on each return, so removals made elsewhere
        // show.
        archiveOnReturn(players, () -> players.updateBook(archiveBook()));
        open(players);
    }

    /** What the archive's rows, and the saved matches on the players screen, ask of the app. */
    private MatchArchiveView.Callback archiveActions() {
        return new MatchArchiveView.Callback() {
            @Override public void back() { MainActivity.this.back(); }
            @Override public void newMatch() { showSetup(); }
            @Override public boolean canCreateMatch() {
                return cloud == null || cloud.store.newMatchLimitError() == null;
            }
            @Override public void openMatch(String matchId) { MainActivity.this.openMatch(matchId); }
            @Override public void viewMatch(String matchId) { archiveStatisticsLink(matchId); }
            // Scoreboard links need a signed-in account.
            @Override public boolean canViewScoreboard() { return signedIn(); }
            @Override public void statistics(String matchId) { archiveStatistics(matchId); }
            @Override public void removeMatch(String matchId, String label) {
                archiveRemove(matchId, label);
            }
        };
    }

    /** Back within the archive or the players screen: an open search or sub-page closes first. */
    boolean archiveHandleBack() {
        // True when the shown archive or players view used Back itself, for an open search or
        // sub-page.
        return screen instanceof MatchArchiveView && ((MatchArchiveView) screen).handleBack()
                || screen instanceof PlayersView && ((PlayersView) screen).handleBack();
    }

    /** Runs refresh whenever view shows again, on the way back from a screen opened over it. */
    private static void archiveOnReturn(View view, Runnable refresh) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // The first attach is the opening itself and is skipped; each later attach is a
            // return.
            private boolean shown;

            @Override public void onViewAttachedToWindow(View attached) {
                if (shown) refresh.run();
                shown = true;
            }

            @Override public void onViewDetachedFromWindow(View detached) {}
        });
    }

    /** The player figures of the saved matches, under the names the player directory keeps. */
    private PlayerStats.Book archiveBook() {
        PlayerHistory history = new PlayerHistory(this);
        SyncStore.SessionInfo[] played;
        try {
            // No store, or an unreadable one, gives an empty book.
            played = cloud == null ? new SyncStore.SessionInfo[0] : cloud.store.playerSessions();
        } catch (IOException unreadable) {
            played = new SyncStore.SessionInfo[0];
        }
        return history.buildBook(played, history.names(false));
    }

    // Statistics, match log and share image of a saved match

    private void archiveStatistics(String matchId) {
        SyncStore store = cloud.store;
        // The capture is built off the main thread and the view opens on the UI thread; a missing
        // session or engine shows archiveCapture's message as a notice.
        archiveWork("archive-statistics", () -> archiveCapture(store.session(matchId)), capture -> {
            // An imported archive keeps no commands, so it has no log.
            MatchStatisticsView statistics = new MatchStatisticsView(this, capture, this::back,
                    capture.externalArchive == null ? () -> archiveLog(matchId) : null);
            // The share image is taken from the view only when share is chosen.
            statistics.setShareAction(() -> archiveShareImage(statistics.captureShareImage()));
            open(statistics);
        });
    }

    /**
     * The figures of a saved match as its engine holds them. A complete history is replayed for
     * what older engines lack and for the shots, frame balls and fouls only the journal shows;
     * its last command anchors the marker statistics.
     */
    private static MatchStatistics.Capture archiveCapture(SyncStore.Session saved)
            throws IOException {
        if (saved == null) throw new IOException("Saved match not found.");
        // Imported archives carry their figures directly and skip the engine.
        if (saved.externalArchive != null) return new MatchStatistics.Capture(saved.externalArchive);
        if (saved.engine == null) throw new IOException("Statistics are unavailable for this saved match.");
        MatchEngine engine = SyncStore.decode(saved.engine, MatchEngine.class);
        // The engine's clock is pinned to the last event, so elapsed times end where the match
        // ended rather than running to now.
        engine.useClock(() -> saved.lastEventMs);
        // Without a complete, non-empty journal only the engine's own figures are used.
        if (!saved.historyComplete || saved.journal.isEmpty()) return new MatchStatistics.Capture(engine);
        MatchEngine.State state = engine.getState();
        // A replay runs only when the state lacks figures MatchStatistics needs; otherwise
        // fallback stays null.
        MatchEngine fallback = MatchStatistics.needsReplay(state)
                ? MatchStatistics.replayStatistics(saved.journal, state) : null;
        // The journal is non-empty here, so the last command exists.
        SyncStore.Command last = saved.journal.get(saved.journal.size() - 1);
        MatchStatistics.JournalObservations observed =
                MatchStatistics.journalObservations(saved.journal, state);
        // Null observations give the capture without the journal-only figures.
        if (observed == null) {
            return new MatchStatistics.Capture(engine, fallback, saved.id, saved.localRevision,
                    last.id, last.occurredAtMs);
        }
        return new MatchStatistics.Capture(engine, fallback, saved.id, saved.localRevision,
                last.id, last.occurredAtMs, observed.observedShots, observed.frameBallAttempts,
                observed.respottedBlackWins, observed.freeBalls, observed.frameFouls);
    }

    private void archiveLog(String matchId) {
        SyncStore store = cloud.store;
        archiveWork("archive-log", () -> MatchLogSnapshot.prepare(store.session(matchId)),
                snapshot -> open(new MatchLogView(this, snapshot, this::back)));
    }

    /** Saves a statistics page as a match card and opens it in the share preview. */
    private void archiveShareImage(Bitmap image) {
        if (image == null) return;
        // The application context is handed to the worker thread instead of this activity.
        Context app = getApplicationContext();
        archiveWork("archive-share", () -> {
            try {
                return MatchCardProvider.save(app, image);
            } finally {
                // Recycled after saving, whether it succeeded or failed, so the bitmap must not be
                // used afterwards.
                image.recycle();
            }
        }, card -> startActivity(MatchCardProvider.previewIntent(this,
                MatchCardProvider.shareIntent(card))));
    }

    /** Opens the online statistics page of a synced match in the browser. */
    private void archiveStatisticsLink(String matchId) {
        SyncStore.Session saved;
        try {
            saved = cloud.store.session(matchId);
        } catch (IOException unreadable) {
            saved = null;
        }
        // The link is built for 1080 output from the overlay address. An empty link, as for an
        // unreadable session, shows the notice instead.
        String link = saved == null ? "" : BroadcastOutput.statistics(saved.matchOverlayUrl, 1080);
        if (link.isEmpty()) {
            AppNotice.show(this, "The statistics link is ready once this match has synced.");
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    // Removing a saved match, with undo

    /**
     * The store hides the match at once; the screen it was removed from shows the undo for five
     * seconds, and the undo restores it in the store.
     */
    private void archiveRemove(String matchId, String label) {
        SyncStore store = cloud.store;
        // Captured now so the undo shows on the screen the removal started from, even if another
        // screen is shown later.
        View shown = screen;
        // Undo restores through the store off the main thread and then hides the undo on that same
        // screen.
        Runnable undo = () -> archiveWork("archive-restore", () -> {
            store.restoreSession(matchId);
            return null;
        }, restored -> archiveRemoval(shown, matchId, false, label, null));
        archiveWork("archive-remove", () -> {
            store.removeSession(matchId);
            return null;
        }, removed -> archiveRemoval(shown, matchId, true, label, undo));
    }

    private void archiveRemoval(View shown, String matchId, boolean removed, String label,
                                Runnable undo) {
        // The undo's deadline is five seconds from now on the elapsed-realtime clock.
        long deadline = SystemClock.elapsedRealtime() + 5000L;
        // Other screen types get no update.
        if (shown instanceof MatchArchiveView) {
            MatchArchiveView archive = (MatchArchiveView) shown;
            if (removed) {
                archive.matchRemoved(matchId);
                archive.showRemovalUndo(matchId, label, deadline, undo);
            } else {
                archive.hideRemovalUndo();
                archive.matchRestored(matchId);
            }
        } else if (shown instanceof PlayersView) {
            PlayersView players = (PlayersView) shown;
            if (removed) {
                players.matchRemoved(matchId);
                players.showMatchRemovalUndo(matchId, label, deadline, undo);
            } else {
                players.hideMatchRemovalUndo();
                players.matchRestored(matchId);
            }
            // The figures follow the store, with or without the match.
            players.updateBook(archiveBook());
        }
    }

    /** Runs work off the main thread, then done with its result on it; a failure shows as a notice. */
    private <T> void archiveWork(String name, Callable<T> work, Consumer<T> done) {
        new Thread(() -> {
            T result = null;
            Exception failure = null;
            // Any exception, checked or not, becomes the failure.
            try {
                result = work.call();
            } catch (Exception failed) {
                failure = failed;
            }
            T value = result;
            Exception error = failure;
            runOnUiThread(() -> {
                // A result arriving after the activity was destroyed is dropped.
                if (isDestroyed()) return;
                // The failure's message is shown as it is.
                if (error != null) AppNotice.show(this, error.getMessage());
                else done.accept(value);
            });
        }, name).start();
    }

    // Practice: the screen HomeView opens only when the plan includes it
    private PracticeStore practiceStore;
    private PracticeBackup practiceBackup;
    private PracticeVoiceInput practiceVoice;
    /**
     * OFFLINE until the mode button switches between OFFLINE and ANDROID; kept across practice
     * visits.
     */
    private PracticeVoiceInput.Mode practiceVoiceMode = PracticeVoiceInput.Mode.OFFLINE;
    private Application.ActivityLifecycleCallbacks practiceLifecycle;
    private View practicePage;
    private PracticeTableView practiceTable;
    private LinearLayout practiceExercises;
    private LinearLayout practiceControls;
    private Button practicePlayer;
    private Button practiceVoiceToggle;
    private Button practiceVoiceModeChoice;
    private TextView practiceTitle;
    private TextView practiceDescription;
    private TextView practiceSide;
    private TextView practiceScore;
    private TextView practiceBackupStatus;
    private boolean practiceGuides;
    private String practicePlayerId;
    private String practicePlayerName;
    private JSONObject practiceExercise;
    /** The open session of the chosen player and exercise; null until the first result. */
    private PracticeStore.Session practiceSession;
    /** The layout the editor holds while an exercise is created; null outside the editor. */
    private JSONObject practiceDraft;
    /**
     * -1 is MOVE; the editor's tool buttons set it.
     */
    private int practiceTool = -1;

    /** Practice: the practice screen. */
    void showPractice() {
        // A fresh store, backup and voice input are made each time practice opens; practiceClose
        // releases them when the page leaves for good.
        practiceStore = new PracticeStore(this);
        // Records belong to the signed-in account, which PracticeBackup checks before it sends.
        practiceStore.setAccount(PracticeBackup.accountScope(this));
        practiceBackup = new PracticeBackup(this, practiceStore);
        practiceVoice = new PracticeVoiceInput(this, practiceVoiceListener());
        // Player, session and draft start empty on every opening.
        practicePlayerId = null;
        practicePlayerName = null;
        practiceSession = null;
        practiceDraft = null;

        LinearLayout page = MatchArchiveView.column(this);
        page.setTag("practice-page");
        page.setBackgroundColor(0xff0b1110);
        page.setPadding(dp(16), dp(6), dp(16), dp(10));
        practicePage = page;
        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        FrameLayout header = new FrameLayout(this);
        header.addView(ClubStyle.navigationHeading(this, "PRACTICE", this::back),
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout tools = MatchArchiveView.row(this);
        tools.addView(practiceToolButton("target", "Shot guides", "practice-guides", () -> {
            practiceGuides = !practiceGuides;
            practiceTable.guides(practiceGuides);
        }), new LinearLayout.LayoutParams(dp(48), -1));
        tools.addView(practiceToolButton("inspect", "Inspect the table", "practice-inspect",
                () -> practiceTable.toggleInspectZoom()), new LinearLayout.LayoutParams(dp(48), -1));
        header.addView(tools, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(metrics.headerHeight)));

        LinearLayout body = MatchArchiveView.row(this);
        body.setBaselineAligned(false);
        practiceTable = new PracticeTableView(this);
        practiceTable.setTag("practice-table");
        practiceTable.setListener(new PracticeTableView.Listener() {
            @Override public void edited(JSONObject value) {
                practiceDraft = value;
            }

            @Override public void mirrored(int visualSide) {
                practiceRender();
            }
        });
        body.addView(practiceTable, new LinearLayout.LayoutParams(0, -1, 1f));

        LinearLayout panel = MatchArchiveView.column(this);
        panel.setPadding(dp(12), 0, 0, 0);
        practicePlayer = MatchArchiveView.action(this, "CHOOSE PLAYER", true, this::practiceChoosePlayer);
        practicePlayer.setTag("practice-player");
        panel.addView(practicePlayer, new LinearLayout.LayoutParams(-1, dp(44)));
        LinearLayout exercisesHeading = MatchArchiveView.row(this);
        exercisesHeading.addView(MatchArchiveView.section(this, "EXERCISES"),
                new LinearLayout.LayoutParams(0, -2, 1f));
        // Custom exercises only where the plan allows them.
        if (PracticeEntitlements.canCreateExercise(this)) {
            View create = MatchArchiveView.iconAction(this, "Create exercise", "plus",
                    this::practiceCreate);
            create.setTag("practice-create");
            exercisesHeading.addView(create, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        panel.addView(exercisesHeading, new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        practiceExercises = MatchArchiveView.row(this);
        strip.addView(practiceExercises, new FrameLayout.LayoutParams(-2, -2));
        panel.addView(strip, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(this);
        LinearLayout details = MatchArchiveView.column(this);
        practiceTitle = MatchArchiveView.text(this, "", 18, 0xFFEFE7D1, true);
        practiceTitle.setPadding(0, dp(10), 0, dp(4));
        details.addView(practiceTitle, new LinearLayout.LayoutParams(-1, -2));
        practiceDescription = MatchArchiveView.note(this, "");
        details.addView(practiceDescription, new LinearLayout.LayoutParams(-1, -2));
        practiceSide = MatchArchiveView.text(this, "", 12, 0xFFAEBBB2, true);
        details.addView(practiceSide, new LinearLayout.LayoutParams(-1, -2));
        practiceScore = MatchArchiveView.text(this, "", 15, 0xFFEFE7D1, true);
        practiceScore.setTag("practice-score");
        practiceScore.setPadding(0, dp(8), 0, dp(8));
        details.addView(practiceScore, new LinearLayout.LayoutParams(-1, -2));
        practiceControls = MatchArchiveView.column(this);
        details.addView(practiceControls, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(details, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout voice = MatchArchiveView.row(this);
        practiceVoiceToggle = MatchArchiveView.action(this, "VOICE OFF", false, this::practiceToggleVoice);
        practiceVoiceToggle.setTag("practice-voice");
        voice.addView(practiceVoiceToggle, practiceCell());
        practiceVoiceModeChoice = MatchArchiveView.action(this, practiceVoiceMode.name(), false,
                this::practiceSwitchVoiceMode);
        practiceVoiceModeChoice.setTag("practice-voice-mode");
        voice.addView(practiceVoiceModeChoice, practiceCell());
        panel.addView(voice, new LinearLayout.LayoutParams(-1, dp(44)));
        practiceBackupStatus = MatchArchiveView.note(this, practiceBackup.status());
        practiceBackupStatus.setTag("practice-backup-status");
        panel.addView(practiceBackupStatus, new LinearLayout.LayoutParams(-1, -2));
        // Backup status changes are written straight into the label.
        practiceBackup.setListener(status -> practiceBackupStatus.setText(status));
        body.addView(panel, new LinearLayout.LayoutParams(dp(metrics.tablet ? 460 : 400), -1));
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        practiceLifecycle = practiceLifecycleCallbacks();
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                // Registered only while the page is attached, so pause and resume reach practice
                // only while it is on screen.
                getApplication().registerActivityLifecycleCallbacks(practiceLifecycle);
                practiceForeground(true);
            }

            @Override public void onViewDetachedFromWindow(View detached) {
                getApplication().unregisterActivityLifecycleCallbacks(practiceLifecycle);
                practiceForeground(false);
                // Back from practice ends it; a screen opened over it keeps it for the return.
                if (!backStack.contains(page)) practiceClose();
            }
        });
        practiceListExercises();
        // With built-ins allowed, the first one is selected; otherwise only the empty render runs.
        if (PracticeEntitlements.builtInLimit(this) > 0) practiceSelect(PracticeCatalogue.builtins().get(0));
        else practiceRender();
        open(page);
        // Backup sync starts once the page is open.
        practiceBackup.sync();
    }

    /** Voice input and the table's animation run only while the activity is in front. */
    private Application.ActivityLifecycleCallbacks practiceLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                // Only this activity's pause and resume matter; other activities are ignored.
                if (activity == MainActivity.this) practiceForeground(true);
            }

            @Override public void onActivityPaused(Activity activity) {
                if (activity == MainActivity.this) practiceForeground(false);
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
    }

    private void practiceForeground(boolean value) {
        practiceVoice.setForeground(value);
        practiceTable.foreground(value);
    }

    private void practiceClose() {
        practiceVoice.close();
        practiceBackup.close();
        practiceStore.close();
    }

    private View practiceToolButton(String icon, String description, String tag, Runnable run) {
        FrameLayout button = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setImageDrawable(new PracticeToolIcon(icon));
        // The image is hidden from accessibility; the frame's description names the tool instead.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(image, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        button.setForeground(ProfilePressFeedback.icon(this));
        button.setTag(tag);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            interfaceFeedback(view, "CHOICE");
            run.run();
        });
        return button;
    }

    private LinearLayout.LayoutParams practiceCell() {
        // An equal-width cell with a 4 dp gap to the right and 2 dp above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
        params.setMargins(0, dp(2), dp(4), dp(2));
        return params;
    }

    // Players and exercises

    private void practiceChoosePlayer() {
        // The picker may act only while practice is shown and no exercise is being edited.
        PracticePlayerPicker.show(this, new PlayerHistory(this).directorySnapshot(), name -> {
            practicePlayerName = name;
            // The practice identity comes from the name through history, and the player's open
            // session, if any, is continued.
            practicePlayerId = new PlayerHistory(this).practiceIdentity(name);
            practicePlayer.setText(name);
            practiceOpenSession();
        }, () -> screen == practicePage && practiceDraft == null,
                () -> interfaceFeedback(practicePage, "CHOICE"));
    }

    /** The built-in exercises the plan allows, then the account's own. */
    private void practiceListExercises() {
        practiceExercises.removeAllViews();
        List<JSONObject> builtins = PracticeCatalogue.builtins();
        // Built-ins up to the plan's limit, never more than exist, then every custom exercise.
        int limit = Math.min(builtins.size(), PracticeEntitlements.builtInLimit(this));
        for (int index = 0; index < limit; index++) practiceCard(builtins.get(index));
        for (JSONObject custom : practiceStore.exercises()) practiceCard(custom);
    }

    private void practiceCard(JSONObject exercise) {
        LinearLayout card = MatchArchiveView.column(this);
        // The tag, practice-exercise: plus the id, is how practiceSelect finds the selected card.
        card.setTag("practice-exercise:" + exercise.optString("id"));
        card.setContentDescription(exercise.optString("title"));
        card.setPadding(dp(3), dp(3), dp(3), dp(3));
        card.setFocusable(true);
        PracticeTableView preview = new PracticeTableView(this);
        preview.thumbnailMode(true);
        preview.setExercise(exercise);
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(preview, new LinearLayout.LayoutParams(dp(64), dp(112)));
        TextView title = MatchArchiveView.text(this, exercise.optString("title"), 10, 0xFFEFE7D1, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, new LinearLayout.LayoutParams(dp(64), dp(20)));
        card.setOnClickListener(view -> {
            interfaceFeedback(view, "CHOICE");
            // Ignored while the editor is open.
            if (practiceDraft == null) practiceSelect(exercise);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = dp(6);
        practiceExercises.addView(card, params);
    }

    private void practiceSelect(JSONObject exercise) {
        // Stops listening, so a spoken result cannot be recorded against the new exercise.
        practiceVoice.stop();
        practiceExercise = exercise;
        practiceTable.setExercise(exercise);
        String tag = "practice-exercise:" + exercise.optString("id");
        for (int index = 0; index < practiceExercises.getChildCount(); index++) {
            // Every card is a ViewGroup whose first child is its preview table.
            ViewGroup card = (ViewGroup) practiceExercises.getChildAt(index);
            boolean selected = tag.equals(card.getTag());
            card.setBackground(selected ? MatchArchiveView.surface(this, 0xFF246B4C) : null);
            ((PracticeTableView) card.getChildAt(0)).previewSelected(selected);
        }
        practiceTitle.setText(exercise.optString("title"));
        practiceDescription.setText(exercise.optString("description"));
        practiceOpenSession();
    }

    /** Continues the unfinished session of this player and exercise, if there is one. */
    private void practiceOpenSession() {
        // Null without both a player and an exercise; results then start a session on demand.
        practiceSession = practicePlayerId == null || practiceExercise == null ? null
                : practiceStore.openSession(practicePlayerId, practiceExercise.optString("id"));
        if (practiceSession != null) {
            // A continued session restores its side and attempt count on the table.
            practiceTable.setSide(practiceSession.orientation);
            practiceTable.setAttempt(practiceSession.attempts.size());
        }
        practiceRender();
    }

    // Results

    /** The session results are recorded in; started with the first one. */
    private String practiceSessionId() {
        if (practiceSession == null) {
            // The first result of a player and exercise starts the session.
            practiceSession = practiceStore.start(practicePlayerId, practicePlayerName, practiceExercise);
        }
        return practiceSession.id;
    }

    private boolean practiceAttempt(boolean success) {
        try {
            // recordAndRead records and returns the updated session in one call. A refusal shows
            // its message and returns false, which voice input uses to discard the answer.
            practiceSession = practiceStore.recordAndRead(practiceSessionId(), success, practiceTable.side());
        } catch (RuntimeException refused) {
            AppNotice.show(this, refused.getMessage());
            return false;
        }
        practiceChanged();
        return true;
    }

    /** A potted ball, 0 for a miss, -1 for the next visit after a clearance. */
    private void practiceBall(int value) {
        try {
            String id = practiceSessionId();
            // -1 and 0 are the two special values; 1..7 are the balls potted.
            practiceStore.recordBall(id, value, practiceTable.side());
            practiceSession = practiceStore.session(id);
        } catch (RuntimeException refused) {
            AppNotice.show(this, refused.getMessage());
            return;
        }
        practiceChanged();
    }

    private boolean practiceVisit(int total) {
        try {
            String id = practiceSessionId();
            // practiceSessionId runs first, so practiceSession is set when lastAttemptId() is
            // read.
            practiceSession = practiceStore.recordVisitTotal(id, total, practiceTable.side(),
                    practiceSession.lastAttemptId());
        } catch (RuntimeException refused) {
            AppNotice.show(this, refused.getMessage());
            return false;
        }
        practiceChanged();
        return true;
    }

    private void practiceUndo() {
        // Nothing to undo without a session, or when the store undid nothing.
        if (practiceSession == null || !practiceStore.undo(practiceSession.id)) return;
        practiceSession = practiceStore.session(practiceSession.id);
        practiceChanged();
    }

    private void practiceFinish() {
        if (practiceSession == null) return;
        practiceVoice.stop();
        practiceStore.finish(practiceSession.id);
        // The next result starts a new session.
        practiceSession = null;
        practiceChanged();
    }

    private void practiceChanged() {
        practiceTable.setAttempt(practiceSession == null ? 0 : practiceSession.attempts.size());
        practiceRender();
        // Every recorded change starts a backup sync.
        practiceBackup.sync();
    }

    private void practiceEnterVisit() {
        EditText field = new EditText(this);
        field.setTag("practice-visit-field");
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setTextColor(0xFFEFE7D1);
        new ClubDialog.Builder(this)
                .setTitle("VISIT TOTAL")
                .setView(field)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    try {
                        // Non-numeric input shows a notice, and the dialog still closes.
                        practiceVisit(Integer.parseInt(field.getText().toString().trim()));
                    } catch (NumberFormatException invalid) {
                        AppNotice.show(this, "Enter the points of the visit");
                    }
                })
                .create()
                .show();
    }

    /** The score and the controls the exercise's scoring needs. */
    private void practiceRender() {
        practiceControls.removeAllViews();
        // While an exercise is being edited, the controls are the editor's.
        if (practiceDraft != null) {
            practiceEditorControls();
            return;
        }
        if (practiceExercise == null) {
            practiceScore.setText("");
            practiceSide.setText("");
            return;
        }
        int side = practiceTable.side();
        // The side name shows only for exercises with mirrored positions, that is a non-zero mask.
        practiceSide.setText(PracticeExercises.orientationMask(practiceExercise) == 0 ? ""
                : PracticeExercises.sideName(side));
        if (PracticeScoring.isBreak(practiceExercise)) {
            // Without a session the break figures come from folding no results, so the buttons
            // show the starting state.
            PracticeScoring.State state = practiceSession != null ? practiceSession.breakStats
                    : PracticeScoring.fold(practiceExercise, Collections.emptyList());
            practiceScore.setText(String.format(Locale.ROOT,
                    "BREAK %d · BEST %d · VISITS %d · TOTAL %d\nNEXT %s", state.points, state.best,
                    state.visits, state.totalPoints, state.nextLabel()));
            LinearLayout balls = MatchArchiveView.row(this);
            for (int value = 1; value <= 7; value++) {
                int ball = value;
                Button pot = MatchArchiveView.action(this, PracticeScoring.name(ball), false,
                        () -> practiceBall(ball));
                pot.setTag("practice-pot:" + ball);
                // Each ball button follows whether the break state accepts that ball next.
                pot.setEnabled(state.accepts(ball));
                balls.addView(pot, practiceCell());
            }
            practiceControls.addView(balls, new LinearLayout.LayoutParams(-1, dp(44)));
            LinearLayout visit = MatchArchiveView.row(this);
            Button miss = MatchArchiveView.action(this, "MISS", false, () -> practiceBall(0));
            miss.setTag("practice-miss");
            // MISS while the break runs, NEXT VISIT once it is completed; the two are never
            // enabled together.
            miss.setEnabled(!state.completed);
            visit.addView(miss, practiceCell());
            Button next = MatchArchiveView.action(this, "NEXT VISIT", false, () -> practiceBall(-1));
            next.setEnabled(state.completed);
            visit.addView(next, practiceCell());
            Button total = MatchArchiveView.action(this, "VISIT TOTAL", false, this::practiceEnterVisit);
            total.setTag("practice-visit");
            visit.addView(total, practiceCell());
            practiceControls.addView(visit, new LinearLayout.LayoutParams(-1, dp(44)));
        } else {
            // Attempt exercises start from an empty summary.
            PracticeStore.Summary stats = practiceSession != null ? practiceSession.stats
                    : new PracticeStore.Summary(Collections.emptyList());
            StringBuilder text = new StringBuilder(String.format(Locale.ROOT,
                    "ATTEMPTS %d · SUCCESS %d · %s\nSTREAK %d · BEST %d", stats.attempts,
                    stats.successes, practicePercent(stats.rate()), stats.currentStreak,
                    stats.bestStreak));
            // Mirrored positions keep results of their own.
            if (PracticeExercises.orientationMask(practiceExercise) != 0) {
                text.append(" · ").append(PracticeExercises.sideName(side)).append(' ')
                        .append(practicePercent(stats.sideRate(side)));
            }
            // Totals across sessions need a chosen player.
            if (practicePlayerId != null) {
                PracticeStore.Summary all = practiceStore.summary(practicePlayerId,
                        practiceExercise.optString("id"));
                text.append(String.format(Locale.ROOT, "\nALL SESSIONS %d · %s",
                        all.sessionCount, practicePercent(all.rate())));
            }
            practiceScore.setText(text);
            LinearLayout result = MatchArchiveView.row(this);
            Button success = MatchArchiveView.action(this, "SUCCESS", true, () -> practiceAttempt(true));
            success.setTag("practice-success");
            result.addView(success, practiceCell());
            Button miss = MatchArchiveView.action(this, "MISS", false, () -> practiceAttempt(false));
            miss.setTag("practice-miss");
            result.addView(miss, practiceCell());
            practiceControls.addView(result, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        LinearLayout session = MatchArchiveView.row(this);
        Button undo = MatchArchiveView.action(this, "UNDO", false, this::practiceUndo);
        undo.setTag("practice-undo");
        // UNDO needs at least one attempt in the session; FINISH needs only a session.
        undo.setEnabled(practiceSession != null && !practiceSession.attempts.isEmpty());
        session.addView(undo, practiceCell());
        Button finish = MatchArchiveView.action(this, "FINISH SESSION", false, this::practiceFinish);
        finish.setTag("practice-finish");
        finish.setEnabled(practiceSession != null);
        session.addView(finish, practiceCell());
        practiceControls.addView(session, new LinearLayout.LayoutParams(-1, dp(44)));
    }

    private static String practicePercent(double rate) {
        // NaN shows a dash; any other rate is rounded, so 66.6 shows 67%.
        return Double.isNaN(rate) ? "—" : Math.round(rate) + "%";
    }

    // Voice input

    private PracticeVoiceInput.Listener practiceVoiceListener() {
        return new PracticeVoiceInput.Listener() {
            @Override public void stateChanged(String label, boolean listening, boolean enabled) {
                practiceVoiceToggle.setText(label);
            }

            @Override public void result(boolean success) {
                // A yes/no answer counts only for attempt exercises. It is confirmed to the voice
                // input only once recorded; otherwise it is discarded.
                if (practiceExercise != null && !PracticeScoring.isBreak(practiceExercise)
                        && practiceAttempt(success)) practiceVoice.confirm(success);
                else practiceVoice.discard();
            }

            @Override public void visit(int score) {
                // A spoken total counts only for break exercises, and only once it has been
                // recorded.
                if (practiceExercise != null && PracticeScoring.isBreak(practiceExercise)
                        && practiceVisit(score)) practiceVoice.confirmVisit(score);
                else practiceVoice.discard();
            }

            @Override public void notice(String reason) {
                AppNotice.show(MainActivity.this, reason);
            }
        };
    }

    private void practiceSwitchVoiceMode() {
        // Stops listening before switching, so the next start uses the new mode.
        practiceVoice.stop();
        practiceVoiceMode = practiceVoiceMode == PracticeVoiceInput.Mode.OFFLINE
                ? PracticeVoiceInput.Mode.ANDROID : PracticeVoiceInput.Mode.OFFLINE;
        practiceVoiceModeChoice.setText(practiceVoiceMode.name());
    }

    /** Yes/no for attempts, spoken visit totals for breaks; the microphone is asked for first. */
    private void practiceToggleVoice() {
        if (practiceVoice.enabled()) {
            practiceVoice.stop();
            return;
        }
        // Does nothing while no exercise is chosen or the editor is open.
        if (practiceExercise == null || practiceDraft != null) return;
        boolean visits = PracticeScoring.isBreak(practiceExercise);
        int maximum = visits ? PracticeScoring.maximum(practiceExercise) : 0;
        // Captured now, so the permission callback starts the voice input and mode chosen at this
        // moment.
        PracticeVoiceInput voice = practiceVoice;
        PracticeVoiceInput.Mode mode = practiceVoiceMode;
        withMicrophone(() -> voice.start(mode, visits, maximum));
    }

    // The exercise editor

    private void practiceCreate() {
        practiceVoice.stop();
        try {
            // Each draft gets a new random id.
            practiceDraft = PracticeExercises.base(UUID.randomUUID().toString(), "MY EXERCISE",
                    "CUSTOM", true, "");
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        practiceTable.setExercise(practiceDraft);
        // The table enters editing with MOVE as the tool.
        practiceTable.editing(true);
        practiceTool = -1;
        practiceTable.tool(practiceTool);
        practiceTitle.setText("NEW EXERCISE");
        practiceDescription.setText("Choose a ball and tap the table to add it, drag a ball to move it,"
                + " or draw the lines you need.");
        practiceSide.setText("");
        practiceScore.setText("");
        practiceRender();
    }

    private void practiceEditorControls() {
        EditText title = MatchArchiveView.search(this, "Exercise name", practiceDraft.optString("title"));
        title.setTag("practice-editor-title");
        practiceControls.addView(title, new LinearLayout.LayoutParams(-1, dp(44)));
        String[] labels = {"MOVE", "CUE", "RED", "YELLOW", "GREEN", "BROWN", "BLUE", "PINK", "BLACK",
                "LINE", "DELETE"};
        LinearLayout row = null;
        for (int index = 0; index < labels.length; index++) {
            // Four tools per row, so the 11 tools make rows of 4, 4 and 3; index 0 always creates
            // the first row.
            if (index % 4 == 0) {
                row = MatchArchiveView.row(this);
                practiceControls.addView(row, new LinearLayout.LayoutParams(-1, dp(40)));
            }
            // MOVE is tool -1; the balls are tools 0 to 7, then LINE 8 and DELETE 9.
            int tool = index - 1;
            Button choice = MatchArchiveView.action(this, labels[index], tool == practiceTool, () -> {
                // The title typed so far is saved into the draft before the re-render rebuilds the
                // field.
                PracticeStore.put(practiceDraft, "title", title.getText().toString());
                practiceTool = tool;
                practiceTable.tool(tool);
                practiceRender();
            });
            choice.setTag("practice-tool:" + tool);
            row.addView(choice, practiceCell());
        }
        LinearLayout actions = MatchArchiveView.row(this);
        Button cancel = MatchArchiveView.action(this, "CANCEL", false, this::practiceCloseEditor);
        actions.addView(cancel, practiceCell());
        Button save = MatchArchiveView.action(this, "SAVE", true, () -> practiceSaveExercise(title));
        save.setTag("practice-editor-save");
        actions.addView(save, practiceCell());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(44));
        params.topMargin = dp(8);
        practiceControls.addView(actions, params);
    }

    private void practiceSaveExercise(EditText title) {
        JSONObject saved;
        try {
            PracticeStore.put(practiceDraft, "title", title.getText().toString().trim());
            // saveExercise returns the stored form, which becomes the selected exercise.
            saved = practiceStore.saveExercise(practiceDraft);
        } catch (RuntimeException refused) {
            AppNotice.show(this, refused.getMessage());
            return;
        }
        MatchArchiveView.hideInput(title);
        // Cleared before listing so practiceRender leaves editor mode.
        practiceDraft = null;
        practiceTable.editing(false);
        practiceListExercises();
        practiceSelect(saved);
        practiceBackup.sync();
    }

    private void practiceCloseEditor() {
        practiceDraft = null;
        practiceTable.editing(false);
        // Returns to the exercise selected before the editor opened.
        practiceSelect(practiceExercise);
    }

    // Remote roles: the owner's invitations on the score screen

    /** The phone referee of this device; it outlives its dialog so the phone stays connected. */
    private PhoneRemoteMasterClient rolesClient;
    private PhoneRemoteOwnerDialog rolesOwner;
    private LocalMarkerOwnerDialog rolesMarkerOwner;
    private WorkRoleChoice rolesChoice;
    /** The local marker session host, once attached; it also holds the Bluetooth hub. */
    private LocalMarkerSessionHost rolesHost;
    /**
     * One Runnable instance, so attach and detach pair up on the same listener.
     */
    private final Runnable rolesHostChanged = this::rolesHostChanged;
    /** The match state, dialog and actions the phone's current context stands for. */
    private String rolesContextKey = "";
    /** The match revision the phone's current context was given for. */
    private long rolesRevision = -1L;
    /** The phone input being dispatched, until matchCommand saves its command. */
    private PhoneRemoteMasterClient.Input rolesInput;
    /** Why the phone input's command was refused; empty when none was. */
    private String rolesRefusal = "";

    /**
     * The Referee Remote and Marker Remote icons of the score screen. This device takes the MASTER
     * role first; with Bluetooth LE it then hosts the phone directly (RefereeBluetoothAccess asks
     * for the rest), without it the invitation goes through the account's server.
     */
    private void rolesOpen(boolean marker) {
        if (cloud == null || matchScreen == null || matchId == null) return;
        // WorkRoleChoice first secures the MASTER role; only then does the chosen remote open, and
        // only if the score screen is still shown.
        if (rolesChoice == null) rolesChoice = new WorkRoleChoice(this);
        rolesChoice.prepare(cloud, QuotaAccess.MASTER, () -> {
            if (matchScreen == null || screen != matchScreen) return;
            // Without Bluetooth LE, both the referee and the marker go through the server.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (marker) rolesCloudMarker();
                else rolesReferee(false);
            } else {
                // With Bluetooth LE, both wait until Bluetooth is ready.
                withBluetooth(marker ? this::rolesLocalMarker : () -> rolesReferee(true));
            }
        }, refusal -> AppNotice.show(this, refusal), () -> { });
    }

    /** The node of the signed-in account; empty for a guest or an unknown server. */
    private String rolesNode() {
        return TrustedOrigins.node(cloud.store.config().origin);
    }

    /** PhoneRemoteOwnerDialog for the current match; direct hosts it on the shared hub. */
    private void rolesReferee(boolean direct) {
        if (matchId == null) return;
        String node = rolesNode();
        // Created once and reused, so the phone stays connected across dialogs.
        if (rolesClient == null) rolesClient = new PhoneRemoteMasterClient(this, this);
        try {
            if (direct) {
                // Direct hosting uses the marker host's shared hub for the phone too.
                DirectLocalHub hub = rolesAttach().ensureHub();
                rolesClient.useDirect(cloud.store.config());
                rolesClient.useLocalHub(hub);
            } else {
                // The client asks its node's server, so an unknown node is refused here.
                PhoneRemoteInvite.origin(node);
            }
        } catch (RuntimeException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return;
        }
        // The context is given before the dialog shows.
        rolesContext();
        // An owner dialog already showing is kept as it is.
        if (rolesOwner != null && rolesOwner.isShowing()) return;
        rolesOwner = new PhoneRemoteOwnerDialog(this, rolesClient, node, matchId,
                this::rolesBluetoothSettings);
        rolesOwner.show();
    }

    /** The button remote pairs in Android's Bluetooth settings. */
    private void rolesBluetoothSettings() {
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /** The marker through the account's server. */
    private void rolesCloudMarker() {
        MarkerOwnerDialog dialog;
        try {
            // A match id that is not a UUID is refused with a notice.
            dialog = new MarkerOwnerDialog(this, rolesNode(), UUID.fromString(matchId));
        } catch (IllegalArgumentException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return;
        }
        dialog.show();
    }

    /**
     * The marker over Bluetooth: the session host opens the marker and asks for
     * MatchSessionService, which keeps it while this screen is away.
     */
    private void rolesLocalMarker() {
        LocalMarkerSessionHost host = rolesAttach();
        LocalMarkerHead head;
        try {
            head = host.openMarker();
        } catch (IOException | RuntimeException refused) {
            AppNotice.show(this, UserFacingError.display(refused.getMessage()));
            return;
        }
        // Only one marker owner dialog at a time; an older one is dismissed.
        if (rolesMarkerOwner != null) rolesMarkerOwner.dismiss();
        rolesMarkerOwner = new LocalMarkerOwnerDialog(this, host.invitation(), head, rolesNode());
        rolesMarkerOwner.show();
    }

    private LocalMarkerSessionHost rolesAttach() {
        // Fetched and attached once; rolesForeground later detaches and reattaches it.
        if (rolesHost == null) {
            rolesHost = LocalMarkerSessionHost.get(this, cloud);
            rolesHost.attach(rolesHostChanged);
        }
        return rolesHost;
    }

    private void rolesHostChanged() {
        rolesGlyphs();
        if (rolesMarkerOwner != null && rolesMarkerOwner.isShowing()) rolesMarkerOwner.render();
    }

    /** The remotes follow this activity into and out of the foreground. */
    private void rolesForeground(boolean active) {
        if (rolesClient != null) rolesClient.setForeground(active);
        if (rolesHost == null) return;
        if (active) rolesHost.attach(rolesHostChanged);
        else rolesHost.detach(rolesHostChanged);
    }

    private void rolesClose() {
        if (rolesChoice != null) rolesChoice.close();
        if (rolesOwner != null) rolesOwner.dismiss();
        if (rolesMarkerOwner != null) rolesMarkerOwner.dismiss();
        if (rolesClient != null) rolesClient.close();
    }

    /** The dialog over the score screen that the remote keys answer, or null. */
    private RemoteAlertDialog rolesDialog() {
        // Only a RemoteAlertDialog that is showing counts.
        return matchDialog instanceof RemoteAlertDialog && matchDialog.isShowing()
                ? (RemoteAlertDialog) matchDialog : null;
    }

    /**
     * The two player choices of a dialog, tagged prefix + side: the winner of showFinish
     * ("finish-winner-") or who plays first in showTiebreakStarter ("starter-"); null without them.
     */
    private View[] rolesChoices(RemoteAlertDialog dialog, String prefix) {
        View decor = dialog == null ? null : dialog.getWindow().getDecorView();
        // Looked up by tag in the dialog's window, so the cards must carry exactly these tags.
        View first = decor == null ? null : decor.findViewWithTag(prefix + 0);
        return first == null ? null : new View[] {first, decor.findViewWithTag(prefix + 1)};
    }

    /**
     * What remoteAction takes on the shown screen: on the board the actions PhoneRemoteControls
     * allows in the engine's state, with the menu's controls; in a dialog its confirm and cancel,
     * and its player choices.
     */
    private String[] rolesActions() {
        List<String> actions = new ArrayList<>();
        MatchEngine engine = matchEngine();
        // Nothing is allowed away from the shown score screen, before a render, without an engine,
        // or while the owner dialog blocks input.
        if (matchScreen == null || screen != matchScreen || matchState == null || engine == null
                || rolesOwner != null && rolesOwner.blocksRemoteInput()) {
            return new String[0];
        }
        RemoteAlertDialog dialog = rolesDialog();
        if (dialog != null) {
            EnumSet<SnookerRemote.Action> allowed = PhoneRemoteControls.dialog(
                    dialog instanceof ClubDialog, dialog.canRemoteCancel(), false, 0);
            // Any ClubDialog also takes the held FREE BALL key as confirm, as remoteAction does.
            if (dialog instanceof ClubDialog) allowed.add(SnookerRemote.Action.FREE_BALL_CONFIRM);
            // The phone's winner and starter cards pick a side; its winner cards need the switch.
            View[] winners = rolesChoices(dialog, "finish-winner-");
            if (winners != null || rolesChoices(dialog, "starter-") != null) {
                allowed.add(SnookerRemote.Action.POT_1);
                allowed.add(SnookerRemote.Action.POT_2);
                if (winners != null) allowed.add(SnookerRemote.Action.PLAY_SWITCH);
            }
            for (SnookerRemote.Action action : allowed) actions.add(action.name());
        } else if (matchDialog == null || !matchDialog.isShowing()) {
            MatchEngine.State state = engine.getState();
            EnumSet<SnookerRemote.Action> allowed = PhoneRemoteControls.match(engine, matchFreeBall);
            PhoneRemoteControls.directMenu(allowed, state, engine.canRerack());
            if (engine.canCorrectScore()) allowed.add(SnookerRemote.Action.CONTROL_EDIT_SCORE);
            allowed.add(SnookerRemote.Action.CONTROL_MATCH_LOG);
            for (SnookerRemote.Action action : allowed) actions.add(action.name());
        }
        return actions.toArray(new String[0]);
    }

    /**
     * The scoreboard the phone shows, in the fields PhoneRemoteBoardCodec reads; its running clocks
     * advance from the moment it was sampled.
     */
    JSONObject rolesBoard(MatchEngine engine) throws JSONException {
        MatchEngine.State state = engine.getState();
        // Held clocks override the ordinary decision kind and play label.
        boolean held = matchClocksHeld(state);
        RemoteSwitchPolicy.Action play = RemoteSwitchPolicy.action(engine);
        // Held clocks show as a decision; the switch key then reviews them or ends the frame.
        PhoneRemoteBoard.Details details = PhoneRemoteBoard.project(engine,
                held ? "CLOCK_REVIEW" : PhoneRemoteBoard.decisionKind(state),
                held ? ResultEntryGuard.needsExpiredDecision(engine) ? matchEndLabel(state) : "REVIEW CLOCKS"
                        : play == RemoteSwitchPolicy.Action.PLAY ? "PLAY" : "");
        // An open AWARD FRAME or END MATCH dialog is the phone's winner selection.
        RemoteAlertDialog dialog = rolesDialog();
        // Non-null only while the award-frame or end-match dialog is open.
        View[] winners = rolesChoices(dialog, "finish-winner-");
        // The phone reads underscored status codes, so two status words are rewritten.
        String status = MatchPresentation.canceled(state) ? "CANCELED"
                : MatchPresentation.status(state).replace("IN PLAY", "IN_PLAY")
                        .replace("INTERVAL", "FRAME_INTERVAL");
        // remainingMillis is -1 for untimed matches. The decision title tells the end-match dialog
        // from the award-frame one by its positive label.
        JSONObject board = new JSONObject()
                .put("p1", state.players[0]).put("p2", state.players[1])
                .put("flag1", PhoneRemoteBoard.displayFlag(state.playerFlagsEnabled, state.playerCountries[0]))
                .put("flag2", PhoneRemoteBoard.displayFlag(state.playerFlagsEnabled, state.playerCountries[1]))
                .put("points1", state.scores[0]).put("points2", state.scores[1])
                .put("frames1", state.framesWon[0]).put("frames2", state.framesWon[1])
                .put("maxFrames", state.bestOf).put("bestOf", state.format == MatchEngine.Format.BEST_OF)
                .put("activePlayer", PhoneRemoteBoard.pointer(state)).put("status", status)
                .put("mode", state.mode.name())
                .put("remainingMillis", engine.isTimed() ? engine.frameTimeRemainingMillis() : -1L)
                .put("redsRemaining", state.redsRemaining)
                .put("shotRemainingMillis", details.shotRemainingMillis)
                .put("matchElapsedMillis", details.matchElapsedMillis)
                .put("frameClockRunning", details.frameClockRunning)
                .put("shotClockRunning", details.shotClockRunning)
                .put("matchClockRunning", details.matchClockRunning)
                .put("breaks1", details.breaks1).put("breaks2", details.breaks2)
                .put("decisionKind", details.decisionKind).put("playLabel", details.playLabel)
                .put("shotState", details.shotState).put("breakPoints", details.breakPoints)
                .put("breakBalls", new JSONArray(details.breakBalls))
                .put("shotLimitMillis", details.shotLimitMillis)
                .put("blueLastResults", new JSONArray(details.blueLastResults))
                .put("highestBreaks", new JSONArray(details.highestBreaks))
                .put("resultLabel", details.resultLabel).put("resultWinner", details.resultWinner)
                .put("decisionTitle", winners == null ? "" : "End match".contentEquals(
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())
                        ? "END MATCH" : "END FRAME")
                .put("decisionWinner", winners == null ? -1 : winners[0].isSelected() ? 0
                        : winners[1].isSelected() ? 1 : -1)
                .put("sampledAtElapsed", SystemClock.elapsedRealtime());
        // sampledAtElapsed lets the phone advance running clocks from the time of the sample.
        return board;
    }

    /** Gives the phone a new context whenever the state, the dialog or the actions change. */
    private void rolesContext() {
        PhoneRemoteMasterClient client = rolesClient;
        // Nothing to do until a phone client exists.
        if (client == null) return;
        MatchEngine engine = matchEngine();
        try {
            // The board is null when the score screen is gone or there is no engine; a board that
            // cannot be built is sent as null too.
            client.board(matchScreen == null || engine == null ? null : rolesBoard(engine));
        } catch (JSONException | IllegalArgumentException unreadable) {
            client.board(null);
        }
        RemoteAlertDialog dialog = rolesDialog();
        String[] actions = rolesActions();
        long revision = matchRevision();
        // The score screen has no focus or coin of its own for the phone's context.
        String key = matchId + ":" + revision + ":" + rolesUi.observe(dialog, null, null)
                + ":" + String.join(",", actions);
        // The key joins match id, revision, dialog context and allowed actions. An unchanged key
        // sends nothing, while a changed one sends a new random context id.
        if (key.equals(rolesContextKey)) return;
        rolesContextKey = key;
        // Recorded with the context, so a phone command is saved against the revision its context
        // was given for.
        rolesRevision = revision;
        client.context(UUID.randomUUID().toString(), actions, dialog != null);
    }

    // PhoneRemoteMasterClient.Listener

    @Override
    public void changed() {
        rolesGlyphs();
        rolesContext();
        if (rolesOwner != null && rolesOwner.isShowing()) rolesOwner.render();
    }

    /**
     * The phone's input goes through remoteAction as a key of the button remote would; the command
     * it leads to is saved once, under the input's own id, against its context's revision.
     */
    @Override
    public void input(PhoneRemoteMasterClient.Input input) {
        PhoneRemoteMasterClient client = rolesClient;
        if (client == null) return;
        // Refreshed first, so the checks below compare against the current context.
        rolesContext();
        String reason = "";
        // Already saved under this id means a retry, which succeeds without running again.
        boolean saved = cloud != null && cloud.store.remoteCommandSaved(input.matchId, input.id);
        if (saved || input.queryOnly) {
            // A retry or a query of an input already saved was applied; a query for any other
            // input asks after one that never arrived.
            if (!saved) reason = "NOT_RECEIVED";
        } else if (!input.fresh() || !input.context.equals(client.contextId())
                || !input.matchId.equals(matchId)) {
            // Stale input, another context id or another match all count as a changed context.
            reason = "CONTEXT_CHANGED";
        } else if (!Arrays.asList(rolesActions()).contains(input.action)) {
            // The action must be one the current context allows.
            reason = "INPUT_UNAVAILABLE";
        } else {
            SnookerRemote.Action action = SnookerRemote.Action.valueOf(input.action);
            // phoneAction lets remoteAction pick dialog sides, and rolesInput lets matchCommand
            // save the first command under the input's id; both are reset in finally.
            phoneAction = true;
            rolesInput = input;
            rolesRefusal = "";
            try {
                // Edit score with a payload is a draft applied directly, without the dialog.
                if (action == SnookerRemote.Action.CONTROL_EDIT_SCORE && input.payload != null) {
                    reason = rolesEditScore(input.payload);
                } else {
                    remoteAction(action, rolesDialog());
                }
            } finally {
                phoneAction = false;
                rolesInput = null;
            }
            // A refusal inside matchCommand fills rolesRefusal; a run that sends nothing still
            // counts as success.
            if (reason.isEmpty()) reason = rolesRefusal;
        }
        // Refreshed again before completion, so the phone learns the new state.
        rolesContext();
        client.complete(input, reason.isEmpty(), reason);
    }

    /** The phone's Edit score draft, applied only to the state it was made against. */
    private String rolesEditScore(JSONObject payload) {
        MatchEngine engine = matchEngine();
        try {
            if (engine == null || !RefereeDetails.matches(payload, matchId, matchRevision(),
                    engine.getState())) {
                return "DRAFT_CHANGED";
            }
            Object[] correction = RefereeDetails.correction(payload, engine.getState());
            // Two values mean scores only; more mean a full correction.
            return matchCommand(correction.length == 2 ? "CORRECT_SCORE" : "CORRECT", correction)
                    ? "" : "DRAFT_INVALID";
        } catch (Exception invalid) {
            return "DRAFT_INVALID";
        }
    }

    /** The phone's Edit score draft or a page of the match log. */
    @Override
    public void details(JSONObject request) {
        PhoneRemoteMasterClient client = rolesClient;
        if (client == null) return;
        JSONObject data = null;
        String error = null;
        try {
            MatchEngine engine = matchEngine();
            // Without a match the request fails with RefereeDetails.CHANGED.
            if (engine == null || matchId == null) throw new IOException(RefereeDetails.CHANGED);
            if ("EDIT_SCORE".equals(request.getString("type"))) {
                data = RefereeDetails.edit(matchId, matchRevision(), engine.getState());
            } else {
                // Log pages come from a snapshot of the saved session, starting at the requested
                // offset.
                data = RefereeDetails.log(MatchLogSnapshot.prepare(cloud.store.session(matchId)),
                        matchRevision(), request.getInt("offset"));
            }
        } catch (Exception unavailable) {
            error = UserFacingError.display(unavailable.getMessage());
        }
        // On failure data stays null and error carries the message.
        client.details(request, data, error);
    }

    // Part 4: profile and account, servers and API links, PRO, announcements, app update and the
    // legacy server connection

    /** The profile screen last built; a sign-in, sign-out or server change replaces it. */
    private ProfileView profileView;
    /** The origin profileView was built for. */
    private String profileOrigin;
    /** The form ProfileView shows while signed out: true for registration. */
    private boolean profileRegistration;
    private AppUpdateView profileUpdate;
    private AccountAnnouncements profileAnnouncements;
    private ApiSwitchBanner profileBanner;
    private final AppUpdater.Listener profileUpdates = this::profileUpdateChanged;
    private final Runnable profileTick = this::profileTick;

    /** Part 4: the profile. */
    void showProfile() {
        if (cloud == null) {
            AppNotice.show(this, "Saved cloud state is unavailable.");
            return;
        }
        open(profileCreate(null, false));
    }

    /** Part 4: the PRO offers. */
    void showPro() {
        showProfile();
        // openPro runs on the profile view just opened.
        if (profileView != null) profileView.openPro();
    }

    /** Part 4: the sign-in or registration form for origin; null means the current server. */
    void showSignIn(String origin, boolean createAccount) {
        if (cloud == null) {
            AppNotice.show(this, "Saved cloud state is unavailable.");
            return;
        }
        open(profileCreate(origin, createAccount));
    }

    /**
     * A ProfileView for origin: null is the selected server (the first node while none is), and a
     * node name such as NL stands for its origin.
     */
    private ProfileView profileCreate(String requested, boolean createAccount) {
        String selected = cloud.store.config().origin;
        String origin;
        if (requested == null) {
            // With no server selected, the NL node's origin is used.
            origin = selected.isEmpty() ? TrustedOrigins.origin("NL") : selected;
        } else {
            try {
                // A node name becomes its origin; anything else is normalised as an origin
                // address.
                origin = TrustedOrigins.origin(requested);
            } catch (IllegalArgumentException notNode) {
                origin = SyncStore.normalizeOrigin(requested);
            }
        }
        profileOrigin = origin;
        profileRegistration = createAccount;
        // The view is told whether its origin is the selected server.
        profileView = new ProfileView(this, origin, cloud.presentationProfile(origin),
                origin.equals(selected), "", createAccount, profileCallback());
        profileView.updateSync(cloud.syncStatus(origin));
        return profileView;
    }

    /** Shows next in place of old, on screen or where old waits in the back stack. */
    private void profileReplace(View old, View next) {
        // Shown: swap in place. Waiting in the stack: substitute it there, keeping order, so Back
        // reaches the new view.
        if (screen == old) {
            change(next, false);
            return;
        }
        ArrayDeque<View> kept = new ArrayDeque<>();
        for (View view : backStack) kept.add(view == old ? next : view);
        backStack.clear();
        backStack.addAll(kept);
    }

    /** MainActivity answers ProfileView: the account, API, options and update requests. */
    private ProfileView.Callback profileCallback() {
        return new ProfileView.Callback() {
            @Override public String boundAccountEmail() {
                // The device keeps one account; a signed-out one is only signed in again.
                return cloud.store.accountEmailHint();
            }

            @Override public void authenticate(String origin, String email, String password,
                                               boolean create, String phone) {
                // The phone argument is not passed on.
                profileAuthenticate(origin, email, password, create);
            }

            @Override public void createAccount(String email, String password) {
                profileAuthenticate(profileOrigin, email, password, true);
            }

            @Override public void signIn(String email, String password) {
                profileAuthenticate(profileOrigin, email, password, false);
            }

            @Override public void recover(String origin, String email) {
                ProfileView view = profileView;
                // Recovery runs off the main thread; its answer is dropped if another profile view
                // replaced this one.
                profileWork(() -> cloud.accountServices().start(origin, email), (challenge, error) -> {
                    if (!profileAnswered(view, error)) return;
                    view.showRecovery(challenge);
                });
            }

            @Override public void verifyRecovery(AccountServices.RecoveryChallenge challenge,
                                                 String code, String password) {
                ProfileView view = profileView;
                profileWork(() -> cloud.accountServices().verify(challenge, code, password), (reply, error) -> {
                    if (!profileAnswered(view, error)) return;
                    view.recoveryComplete();
                });
            }

            @Override public void resendRecovery(AccountServices.RecoveryChallenge challenge) {
                ProfileView view = profileView;
                profileWork(() -> cloud.accountServices().resend(challenge), (fresh, error) -> {
                    if (!profileAnswered(view, error)) return;
                    view.showRecovery(fresh);
                });
            }

            @Override public void editChallenge(SyncStore.AccountChallenge challenge) {
                try {
                    // A failure to cancel shows on the view and leaves the challenge form as it
                    // is.
                    cloud.store.cancelAccountChallenge(challenge);
                } catch (IOException unsaved) {
                    profileView.setBusy(false);
                    profileView.showError(UserFacingError.message(unsaved));
                    return;
                }
                profileView.challengeEditing();
            }

            @Override public void verify(SyncStore.AccountChallenge challenge, String code) {
                ProfileView view = profileView;
                cloud.verifyAccountChallenge(challenge, code, error -> {
                    if (!profileAnswered(view, error)) return;
                    // A verified challenge rebuilds home and opens a fresh profile for the
                    // challenge's server on top of it.
                    showHome();
                    open(profileCreate(challenge.origin, false));
                });
            }

            @Override public void resend(SyncStore.AccountChallenge challenge) {
                ProfileView view = profileView;
                cloud.resendAccountChallenge(challenge, error -> {
                    if (!profileAnswered(view, error)) return;
                    view.showChallenge(cloud.store.pendingAccountChallenge(challenge.origin));
                });
            }

            @Override public void signOut() {
                profileSignOut();
            }

            @Override public void switchAccount() {
                // Another account needs the device reset first.
                confirmReset();
            }

            @Override public void home() {
                showHome();
            }

            @Override public void welcome() {
                showWelcome();
            }

            @Override public void previewFirstLaunch() {
                open(new FirstLaunchPreview(MainActivity.this, MainActivity.this::back));
            }

            @Override public View localSettings() {
                return profileSettings();
            }

            @Override public void devices(String origin) {
                profileDevices(origin, () -> cloud.accountServices().devices(
                        cloud.store.serverConfig(origin)));
            }

            @Override public boolean deviceRevocationAvailable(String origin) {
                return cloud.accountServices().deviceRevocationAvailable(SyncStore.normalizeOrigin(origin));
            }

            @Override public void revokeDevice(String origin, String deviceId) {
                profileDevices(origin, () -> {
                    SyncStore.Config config = cloud.store.serverConfig(origin);
                    cloud.accountServices().revoke(config, deviceId);
                    return cloud.accountServices().devices(config);
                });
            }

            @Override public void revokeOtherDevices(String origin) {
                revokeDevice(origin, null);
            }

            @Override public void proRequest(String method, String path, org.json.JSONObject body,
                                             CloudSync.BenefitsCallback callback) {
                cloud.benefits(profileOrigin, method, path, body, callback);
            }

            @Override public void refresh() {
                profileRefreshAccount();
            }

            @Override public boolean broadcastEnabled() {
                return cloud.broadcastEnabled();
            }

            @Override public void broadcastEnabled(boolean value) {
                cloud.setBroadcastEnabled(value);
                // Turning broadcast on starts a sync.
                if (value) cloud.sync();
                profileView.updateSync(cloud.syncStatus(profileOrigin));
            }

            @Override public boolean autoApiSwitchEnabled() {
                return cloud.autoApiSwitchEnabled();
            }

            @Override public void autoApiSwitchEnabled(boolean value) {
                cloud.setAutoApiSwitchEnabled(value);
            }

            @Override public void checkUpdates() {
                AppUpdater.get(MainActivity.this).check(true);
            }

            @Override public void openUpdate() {
                profileOpenUpdate();
            }

            @Override public AppUpdater.Snapshot updateSnapshot() {
                return AppUpdater.get(MainActivity.this).snapshot();
            }

            @Override public void downloadUpdate() {
                AppUpdater.get(MainActivity.this).download();
            }

            @Override public void installUpdate() {
                profileInstall();
            }

            @Override public void changePassword(String current, String replacement) {
                ProfileView view = profileView;
                cloud.changePassword(current, replacement, error -> {
                    // A reply for a replaced view is dropped; success rebuilds the profile view in
                    // place.
                    if (view != profileView) return;
                    view.setBusy(false);
                    if (error != null) view.showError(error);
                    else profileReplace(view, profileCreate(profileOrigin, false));
                });
            }

            @Override public void preferences(Boolean flags, String theme) {
                ProfileView view = profileView;
                String origin = profileOrigin;
                SyncStore.AccountProfile account = cloud.presentationProfile(origin);
                // When flags is null, the account's current flag setting is sent, or false when
                // there is no profile.
                cloud.queueAccountPreferences(origin, flags != null ? flags
                        : account != null && account.flagsEnabled, theme, error -> {
                    if (view != profileView) return;
                    if (error != null) view.showError(error);
                    else view.preferencesSaved(cloud.presentationProfile(origin));
                });
            }

            @Override public void server(String selected) {
                profileServer(selected);
            }

            @Override public void form(boolean show) {
                profileRegistration = show;
            }

            @Override public boolean linkingSecondary() {
                return profileLinksSecondary(profileOrigin);
            }

            @Override public void settings() {
                showOptions();
            }

            @Override public void shareOverlay() {
                profileShare(scoreboardLink());
            }

            @Override public void copyOverlay() {
                profileCopy("Scoreboard link", scoreboardLink());
            }

            @Override public String scoreboardLink() {
                return profileLink(false);
            }

            @Override public String statisticLink() {
                return profileLink(true);
            }

            @Override public void copyStatisticLink() {
                profileCopy("Statistics link", statisticLink());
            }

            @Override public void shareStatisticLink() {
                profileShare(statisticLink());
            }

            @Override public int broadcastHeight() {
                // Output height, 2160 by default; profileLink and the API banner read the same
                // key.
                return getPreferences(MODE_PRIVATE).getInt("broadcast-height", 2160);
            }

            @Override public void broadcastHeight(int height) {
                getPreferences(MODE_PRIVATE).edit().putInt("broadcast-height", height).apply();
            }

            @Override public boolean broadcastJsonOutput() {
                return getPreferences(MODE_PRIVATE).getBoolean("broadcast-json", false);
            }

            @Override public void broadcastJsonOutput(boolean enabled) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("broadcast-json", enabled).apply();
            }

            @Override public String broadcastPointer(String theme) {
                // The pointer style is kept per theme and defaults to triangle.
                return getPreferences(MODE_PRIVATE).getString("broadcast-pointer:" + theme, "triangle");
            }

            @Override public void broadcastPointer(String theme, String pattern) {
                // The pattern is normalised before it is stored.
                getPreferences(MODE_PRIVATE).edit()
                        .putString("broadcast-pointer:" + theme, ScoreboardPointer.normalize(pattern)).apply();
            }

            @Override public void openWebsite() {
                profileOpen("https://website.example");
            }

            @Override public void openLink(String url) {
                // Only the account's own output links and the subscription page are opened.
                if (url != null && (SubscriptionLink.allowed(url) || url.equals(scoreboardLink())
                        || url.equals(statisticLink()))) {
                    profileOpen(url);
                }
            }

            @Override public void supportEmail() {
                profileOpen("mailto:support@cueroom.example");
            }

            @Override public void keyFeedback() {
                interfaceFeedback(screens, "KEY_INPUT");
            }

            @Override public void choiceFeedback() {
                interfaceFeedback(screens, "CHOICE");
            }

            @Override public void back() {
                MainActivity.this.back();
            }
        };
    }

    /** Registers or signs in on origin; home with the signed-in profile follows. */
    private void profileAuthenticate(String origin, String email, String password, boolean create) {
        ProfileView view = profileView;
        CloudSync.Checked done = error -> {
            if (!profileAnswered(view, error)) return;
            // The server sent a code to the email: the view asks for it (VERIFY, RESEND, BACK).
            SyncStore.AccountChallenge challenge = cloud.store.pendingAccountChallenge(origin);
            // A pending challenge keeps the user on the view to enter the emailed code.
            if (challenge != null) {
                view.showChallenge(challenge);
                return;
            }
            // Success without a challenge gives a fresh home, then the signed-in profile over it.
            showHome();
            open(profileCreate(origin, false));
        };
        if (create) cloud.register(origin, email, password, done);
        else cloud.signIn(origin, email, password, done);
    }

    /**
     * True when the answer to a profile request still concerns the shown view and succeeded; a
     * failure is shown on the view, and an answer for a view that was left is dropped.
     */
    private boolean profileAnswered(ProfileView view, String error) {
        if (view != profileView) return false;
        if (error == null) return true;
        // setBusy(false) ends the view's waiting state before the error shows.
        view.setBusy(false);
        view.showError(error);
        return false;
    }

    /** Signs out of the profile's server; the linked sign-in form takes its place. */
    private void profileSignOut() {
        ProfileView view = profileView;
        String origin = profileOrigin;
        // Busy until the sign-out answer arrives.
        view.setBusy(true);
        cloud.signOut(origin, error -> {
            if (!profileAnswered(view, error)) return;
            profileReplace(view, profileCreate(origin, false));
        });
    }

    /**
     * A server picked in the profile becomes the selected one; the store refuses one that is not
     * connected or that the plan does not allow (ServerAccessPolicy). An allowed second server
     * that is not connected yet opens its LINK SERVER 2 form instead.
     */
    private void profileServer(String selected) {
        ProfileView view = profileView;
        // A second server not yet linked opens its link form instead of switching.
        if (profileLinksSecondary(selected)) {
            profileReplace(view, profileCreate(selected, false));
            return;
        }
        view.serverSwitchStarted(selected);
        cloud.switchServer(selected, error -> {
            if (!profileAnswered(view, error)) return;
            // After the switch the profile is rebuilt for the new server, keeping the registration
            // form choice.
            profileReplace(view, profileCreate(selected, profileRegistration));
        });
    }

    /** A second server is linked to the account already signed in on the first. */
    private boolean profileLinksSecondary(String origin) {
        return ServerAccessPolicy.secondary(origin)
                && ServerAccessPolicy.canLinkSecondary(cloud.store)
                && !cloud.store.serverConfig(origin).ready();
    }

    /** ManualAccountSync's round: profile, preferences, uploads and history. */
    private void profileRefreshAccount() {
        ProfileView view = profileView;
        String origin = profileOrigin;
        SyncStore.Config config = cloud.store.serverConfig(origin);
        // A server that is not ready, or has no account session, only shows its current sync
        // status.
        if (!config.ready() || !config.accountSession) {
            view.updateSync(cloud.syncStatus(origin));
            return;
        }
        view.updateAccountCheck("CHECKING", "");
        cloud.manualSync().start(config, new ManualAccountSync.Observer() {
            // The profile check and the full round report separately; each answer is dropped once
            // the view was replaced.
            @Override public void profileFinished(String error) {
                if (view != profileView) return;
                view.updateAccountCheck(error == null ? "VERIFIED" : "OFFLINE", error);
                view.updateProfile(cloud.presentationProfile(origin));
            }

            @Override public void finished(ManualAccountSync.Result result) {
                if (view != profileView) return;
                view.updateSync(cloud.syncStatus(origin));
                if (result.error != null) view.showMessage(result.error);
            }
        });
    }

    private interface ProfileStep<T> { T run() throws Exception; }
    private interface ProfileResult<T> { void done(T value, String error); }

    /** Runs one account request off the main thread; result reports on the main thread. */
    private <T> void profileWork(ProfileStep<T> step, ProfileResult<T> result) {
        new Thread(() -> {
            T value = null;
            String error = null;
            try {
                value = step.run();
            } catch (Exception failure) {
                // Any exception becomes CloudSync's message, with value left null.
                error = CloudSync.message(failure);
            }
            T reported = value;
            String message = error;
            // Posted to the main handler, so result always runs on the main thread.
            main.post(() -> result.done(reported, message));
        }, "profile-request").start();
    }

    private void profileDevices(String origin, ProfileStep<AccountServices.Device[]> step) {
        ProfileView view = profileView;
        profileWork(step, (devices, error) -> {
            if (view != profileView) return;
            if (error != null) view.showDevicesError(origin, error);
            else view.showDevices(devices, origin);
        });
    }

    /** The OPTIONS tab: the device options and the legacy connection. */
    private View profileSettings() {
        LinearLayout column = MatchArchiveView.column(this);
        column.addView(optionsPanel(), new LinearLayout.LayoutParams(-1, -2));
        Button legacy = MatchArchiveView.action(this, "CONNECT WITH A CODE", false,
                this::showLegacyConnection);
        legacy.setTag("profile-legacy-connection");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(8);
        column.addView(legacy, params);
        return column;
    }

    /**
     * The scoreboard or statistics address of the profile's account in the chosen output; JSON
     * and heights other than 1080 need a plan with raw output.
     */
    private String profileLink(boolean statistics) {
        SyncStore.AccountProfile account = cloud.presentationProfile(profileOrigin);
        // No account profile means no link.
        if (account == null) return "";
        PlanPolicy plan = PlanPolicy.forProfile(account);
        android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Plans without raw output get 1080 and no JSON, whatever the stored settings say.
        int height = plan.raw ? preferences.getInt("broadcast-height", 2160) : 1080;
        boolean json = plan.raw && preferences.getBoolean("broadcast-json", false);
        String link = BroadcastOutput.output(account.overlayUrl, statistics, height, json);
        // Scoreboard links also carry the pointer style stored for the account's overlay theme;
        // statistics links do not.
        return statistics ? link : BroadcastOutput.pointer(link, preferences.getString(
                "broadcast-pointer:" + account.overlayTheme, "triangle"));
    }

    private void profileCopy(String label, String link) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // An empty link, or no clipboard service, copies nothing.
        if (link.isEmpty() || clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(label, link));
        AppNotice.show(this, label.toUpperCase(java.util.Locale.ROOT) + " COPIED");
    }

    private void profileShare(String link) {
        if (link.isEmpty()) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(send, null));
    }

    private void profileOpen(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (ActivityNotFoundException unavailable) {
            // With no app to open it, the address is shown as a notice instead.
            AppNotice.show(this, address);
        }
    }

    // App update

    /** The update screen; opening it checks for a newer release unless one is known. */
    private void profileOpenUpdate() {
        AppUpdater updater = AppUpdater.get(this);
        profileUpdate = new AppUpdateView(this, new AppUpdateView.Callback() {
            @Override public void back() { MainActivity.this.back(); }
            @Override public void check() { updater.check(true); }
            @Override public void download() { updater.download(); }
            @Override public void downloadAgain() { updater.downloadAgain(); }
            @Override public void install() { profileInstall(); }
            @Override public void signOut() {
                cloud.signOut(cloud.store.config().origin, error -> showHome());
            }
        });
        profileUpdate.update(updater.snapshot());
        open(profileUpdate);
        AppUpdater.Snapshot snapshot = updater.snapshot();
        // A check starts only when nothing is running and no release is known yet.
        if (!snapshot.busy() && !snapshot.available()) updater.check(true);
    }

    /** The verified APK goes to the package installer through UpdateApkProvider. */
    private void profileInstall() {
        AppUpdater.get(this).prepareInstall((apk, error) -> {
            if (error != null) {
                AppNotice.show(this, error);
                return;
            }
            // The content URI uses the authority made of the package name plus .updates, with the
            // APK's file name; the installer is granted read access.
            Uri uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".updates")
                    .appendPath("apk").appendPath(apk.getName()).build();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (ActivityNotFoundException unavailable) {
                AppNotice.show(this, "No installer is available on this device.");
            }
        });
    }

    /** Each updater change reaches the update screen, the profile's version row and home. */
    private void profileUpdateChanged() {
        AppUpdater.Snapshot snapshot = AppUpdater.get(this).snapshot();
        if (profileUpdate != null) profileUpdate.update(snapshot);
        if (profileView != null) profileView.updateAppUpdate(snapshot);
        if (home != null) {
            // Home's update line is empty without a release, READY TO INSTALL once ready,
            // otherwise the version on offer; the tap action exists only with a release.
            home.updateUpdateStatus(!snapshot.available() ? ""
                    : "READY".equals(snapshot.state) ? "READY TO INSTALL"
                    : "UPDATE AVAILABLE: " + snapshot.release.versionName,
                    snapshot.available() ? this::profileOpenUpdate : null);
        }
    }

    // Resumed, paused and home refresh (called from part 1)

    /** onResume: updater changes are followed, automatic update checks run and announcements are polled. */
    void profileResume() {
        AppUpdater.get(this).listen(profileUpdates);
        AppUpdater.get(this).foreground(true);
        profileUpdateChanged();
        // Removed then posted, so only one tick chain runs.
        main.removeCallbacks(profileTick);
        main.post(profileTick);
    }

    /** onPause: stops following, and closes an open announcement. */
    void profilePause() {
        AppUpdater.get(this).unlisten(profileUpdates);
        AppUpdater.get(this).foreground(false);
        main.removeCallbacks(profileTick);
        if (profileAnnouncements != null) profileAnnouncements.suspend();
    }

    /** refreshHome: the update status of the new home and the API switch notice. */
    void profileRefresh() {
        profileUpdateChanged();
        profileApiSwitchNotice();
    }

    /** Every five seconds while resumed. */
    private void profileTick() {
        main.removeCallbacks(profileTick);
        if (cloud == null) return;
        // Announcements are created on the first tick and then kept.
        if (profileAnnouncements == null) {
            profileAnnouncements = new AccountAnnouncements(this, cloud, new AccountAnnouncements.Host() {
                @Override public boolean ready() {
                    // Announcements show only on home, or on the profile view when it says it is
                    // ready.
                    return screen == home || screen == profileView && profileView.noticeReady();
                }

                @Override public void action(String kind, String target) {
                    profileAnnouncementAction(kind, target);
                }

                @Override public void sound() {
                    interfaceFeedback(screens, "ALERT");
                }
            });
        }
        profileAnnouncements.poll();
        profileApiSwitchNotice();
        if (profileView != null && screen == profileView) {
            profileView.updateSync(cloud.syncStatus(profileOrigin));
        }
        // Repeats every five seconds until profilePause removes it; without a store it ends on the
        // first tick.
        main.postDelayed(profileTick, 5000);
    }

    private void profileAnnouncementAction(String kind, String target) {
        // https targets open in the browser. Other kinds name an app screen, and unknown names do
        // nothing.
        if ("https".equals(kind)) {
            profileOpen(target);
            return;
        }
        switch (target) {
            case "home": showHome(); break;
            case "profile": showProfile(); break;
            case "pro": showPro(); break;
            case "players": showPlayers(); break;
            case "history": showArchive(); break;
            case "settings": showOptions(); break;
        }
    }

    /** The banner of an automatic API switch; it stays until it is dismissed. */
    private void profileApiSwitchNotice() {
        SyncStore.ApiSwitchNotice notice = cloud == null ? null : cloud.store.pendingApiSwitchNotice();
        // One banner at a time; a pending notice waits until the current one is dismissed.
        if (notice == null || profileBanner != null) return;
        int height = getPreferences(MODE_PRIVATE).getInt("broadcast-height", 2160);
        ApiSwitchBanner banner = new ApiSwitchBanner(this, ProfileView.serverLabel(notice.sourceOrigin),
                ProfileView.serverLabel(notice.targetOrigin),
                () -> profileCopy("Scoreboard link", BroadcastOutput.link(notice.overlayUrl, height)),
                () -> {
                    try {
                        // The banner is removed only after the acknowledgement is saved; a failure
                        // keeps it on screen.
                        cloud.store.acknowledgeApiSwitchNotice(notice.eventId);
                    } catch (IOException unsaved) {
                        AppNotice.show(this, UserFacingError.message(unsaved));
                        return;
                    }
                    root.removeView(profileBanner);
                    profileBanner = null;
                });
        // The banner sits at the top of root, over every screen, with 12 dp margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, dp(56), Gravity.TOP);
        params.leftMargin = params.rightMargin = params.topMargin = dp(12);
        root.addView(banner, params);
        profileBanner = banner;
    }

    // Legacy connection

    /**
     * Pairs this device with a server through the one-time connection code it printed, without an
     * account; the address may be a local server such as http://127.0.0.1:8080.
     */
    void showLegacyConnection() {
        if (cloud == null) return;
        LinearLayout content = MatchArchiveView.column(this);
        LinearLayout form = MatchArchiveView.column(this);
        EditText address = legacyField("Server address", "legacy-address",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText code = legacyField("Connection code", "legacy-code",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText name = legacyField("Device name", "legacy-device-name", InputType.TYPE_CLASS_TEXT);
        form.addView(address, new LinearLayout.LayoutParams(-1, dp(48)));
        form.addView(code, new LinearLayout.LayoutParams(-1, dp(48)));
        form.addView(name, new LinearLayout.LayoutParams(-1, dp(48)));
        CheckBox api = new CheckBox(this);
        api.setText("API ON: SEND MATCHES TO THIS SERVER");
        api.setTextColor(0xffaebbb2);
        api.setTag("legacy-api");
        form.addView(api, new LinearLayout.LayoutParams(-1, dp(44)));
        content.addView(form, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout progress = MatchArchiveView.row(this);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        progress.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView status = legacyText(0xffaebbb2);
        status.setTag("legacy-status");
        progress.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(progress, new LinearLayout.LayoutParams(-1, -2));
        TextView error = legacyText(0xffc7464a);
        error.setTag("legacy-error");
        content.addView(error, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new ClubDialog.Builder(this)
                .setTitle("CONNECT WITH A CODE")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Connect", null)
                .create();
        // Prefill and wiring wait for the dialog to show, through LegacyConnectionShown.
        dialog.setOnShowListener(new LegacyConnectionShown(this,
                cloud.store.config(), address, api, form, progress, dialog, error, code, name, status));
        dialog.show();
    }

    /** Fills the shown dialog from the saved server and wires CONNECT. */
    void legacyConnectionShown(SyncStore.Config config,
            EditText address, CheckBox api, LinearLayout form, LinearLayout progress,
            AlertDialog dialog, TextView error, EditText code, EditText name, TextView status,
            DialogInterface shown) {
        // A connection begun earlier keeps its address and code; an account server is not offered.
        SyncStore.PendingConnection pending = cloud.store.pendingConnection();
        address.setText(pending != null ? pending.origin : config.accountSession ? "" : config.origin);
        if (pending != null) code.setText(pending.code);
        // An empty device name falls back to manufacturer and model.
        name.setText(config.deviceName.isEmpty() ? Build.MANUFACTURER + " " + Build.MODEL
                : config.deviceName);
        api.setChecked(cloud.broadcastEnabled());
        form.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        status.setText("");
        // Shared by the click and the answer, fresh each time the dialog shows.
        boolean[] busy = {false};
        Runnable connected = this::refreshHome;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new LegacyConnectClick(this, busy, address, api, code, name,
                        error, dialog, progress, status, connected));
    }

    /** CONNECT: the address and code are checked here, then CloudSync pairs the device. */
    void legacyConnect(boolean[] busy,
            EditText address, CheckBox api, EditText code, EditText name, TextView error,
            AlertDialog dialog, LinearLayout progress, TextView status, Runnable connected, View view) {
        if (busy[0]) return;
        String origin;
        try {
            // Both fields are validated here. The normalised code itself is not kept; only a
            // refusal matters, and the raw code text is what is sent.
            origin = SyncStore.normalizeOrigin(address.getText().toString());
            SyncStore.normalizeConnectionCode(code.getText().toString());
        } catch (IllegalArgumentException invalid) {
            error.setText(invalid.getMessage());
            error.setVisibility(View.VISIBLE);
            return;
        }
        interfaceFeedback(view, "CONFIRM");
        // Set before the request, so repeated taps return at the top.
        busy[0] = true;
        error.setVisibility(View.GONE);
        status.setText("Connecting to " + origin + "…");
        progress.setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        String device = name.getText().toString().trim();
        cloud.connect(origin, code.getText().toString(),
                device.isEmpty() ? Build.MANUFACTURER + " " + Build.MODEL : device,
                new LegacyPairingAnswer(this, busy, dialog, address, code, name,
                        api, origin, error, progress, status, connected));
    }

    /** The pairing's answer: an error stays in the dialog; success applies the API choice. */
    void legacyPaired(boolean[] busy,
            AlertDialog dialog, EditText address, EditText code, EditText name, CheckBox api,
            String origin, TextView error, LinearLayout progress, TextView status,
            Runnable connected, String failure) {
        // Reset whatever the outcome, so CONNECT can be tried again.
        busy[0] = false;
        progress.setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        if (failure != null) {
            error.setText(failure);
            error.setVisibility(View.VISIBLE);
            return;
        }
        // The API choice is applied only after pairing succeeded.
        cloud.setBroadcastEnabled(api.isChecked());
        cloud.sync();
        // The used code is cleared from the field.
        code.setText("");
        dialog.dismiss();
        AppNotice.success(this, "Connected to the server.");
        connected.run();
    }

    private EditText legacyField(String hint, String tag, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setTag(tag);
        field.setSingleLine(true);
        field.setInputType(type);
        field.setTextColor(0xffefe7d1);
        field.setHintTextColor(0xff898d92);
        return field;
    }

    private TextView legacyText(int color) {
        TextView text = new TextView(this);
        text.setTextColor(color);
        text.setTextSize(12);
        text.setPadding(dp(8), dp(4), dp(8), dp(4));
        return text;
    }

    /** The dialog the phone's context was last given for; a new one makes the context stale. */
    private final PhoneRemoteUiContext rolesUi = new PhoneRemoteUiContext();
    /** The Referee Remote and Marker Remote icons of the score screen shown last. */
    private StatusGlyphView rolesRefereeGlyph, rolesMarkerGlyph;

    /** A remote icon of the score screen's header; its corner shows the remote's state. */
    private StatusGlyphView rolesGlyph(String description, String glyph, Runnable run) {
        StatusGlyphView view = new StatusGlyphView(this, glyph);
        view.setTextColor(MatchArchiveView.CREAM);
        view.setForeground(ProfilePressFeedback.icon(this));
        view.setContentDescription(description);
        view.setTooltipText(description);
        // Every tap gives press feedback before the action.
        view.setOnClickListener(clicked -> {
            MatchArchiveView.feedback(clicked);
            run.run();
        });
        return view;
    }

    /** A check once the phone referee or the Bluetooth marker is connected, else a close mark. */
    private void rolesGlyphs() {
        // Icons not yet built are skipped.
        if (rolesRefereeGlyph != null) {
            rolesRefereeGlyph.setState(rolesClient != null && rolesClient.connected()
                    ? "check" : "close");
        }
        LocalMarkerHead marker = rolesHost == null ? null : rolesHost.marker();
        if (rolesMarkerGlyph != null) {
            rolesMarkerGlyph.setState(marker != null && marker.connected() ? "check" : "close");
        }
    }
}
