package club.nordalin.snooker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * The app's start. It builds the real screens and joins them: welcome or home first, then every
 * other screen in one host, swapped through NavigationMotion with a back stack.
 */
public final class MainActivity extends Activity {
    private static final int MICROPHONE_REQUEST = 1752;
    /** The welcome page shows at most once per process. */
    private static boolean welcomeShown;

    /** Holds the screen host and the notices above it. */
    private FrameLayout root;
    private FrameLayout screens;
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

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SnookerRemote remote = new SnookerRemote();
    private final RemoteKeys keys = new RemoteKeys();
    /** Bumped on every screen change, so keys held on the old screen fire nothing on the new one. */
    private long remoteGeneration;
    private RemoteAlertDialog remoteDialog;
    /** Set by the phone remote's dispatch (part 2) while it runs a phone action. */
    private boolean phoneAction;
    private final Runnable remotePoll = this::pollRemote;
    private Runnable bluetoothReady;
    private Runnable microphoneGranted;

    @Override
    protected void onCreate(Bundle state) {
        // The launch theme only paints the splash; the screens use the app theme.
        setTheme(R.style.AppTheme);
        super.onCreate(state);
        if (FactoryResetActivity.redirectIfPending(this)) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(0xff0b1110);
        NavigationMotion.immersive(getWindow());

        root = new FrameLayout(this);
        root.setBackgroundColor(0xff0b1110);
        screens = new FrameLayout(this);
        root.addView(screens, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        StartupBrand.show(this);

        try {
            cloud = CloudSync.get(this);
        } catch (IOException unavailable) {
            cloud = null;
        }
        sounds = new InterfaceSounds(this);

        Intent intent = getIntent();
        boolean markerSignIn = intent.getBooleanExtra("open_marker_signin", false);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A restored activity or a sign-in request from the phone remote goes straight on.
        boolean welcome = AccountEntryPolicy.showWelcome(signedIn(), false, welcomeShown,
                preferences.getBoolean("welcome-dismissed", false),
                preferences.getBoolean("welcome-skipped", false),
                state == null && !markerSignIn);
        if (welcome) showWelcome();
        else showHome();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** The remote-access message of RemoteEntryGate, and the phone remote's sign-in request. */
    private void handleIntent(Intent intent) {
        String message = RemoteEntryGate.take(intent);
        if (!message.isEmpty()) AppNotice.show(this, message);
        if (intent.getBooleanExtra("open_marker_signin", false)) {
            // Read once, so a recreated activity does not open the form again.
            intent.removeExtra("open_marker_signin");
            showSignIn(intent.getStringExtra("marker_node"), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screen == home) refreshHome();
    }

    @Override
    protected void onPause() {
        cancelRemoteInput();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacks(remotePoll);
        if (sounds != null) sounds.closeAfterPlayback();
        if (referee != null) referee.close();
        super.onDestroy();
    }

    /** The layer AppNotice adds notices to; it lies above every screen. */
    View noticeDecor() {
        return root;
    }

    // Navigation

    /** Shows next in place of the current screen; Back returns to the current one. */
    void open(View next) {
        if (screen != null) backStack.push(screen);
        change(next, false);
    }

    /** Returns to the screen the current one was opened from. */
    void back() {
        if (backStack.isEmpty()) {
            finish();
            return;
        }
        change(backStack.pop(), true);
    }

    private void change(View next, boolean backward) {
        screen = next;
        cancelRemoteInput();
        remoteGeneration++;
        NavigationMotion.change(screens, () -> {
            screens.removeAllViews();
            screens.addView(next, new FrameLayout.LayoutParams(-1, -1));
        }, backward);
        if (next == home) refreshHome();
    }

    @Override
    public void onBackPressed() {
        // Screens with pages of their own go back within them first.
        if (screen instanceof FirstLaunchPreview) {
            ((FirstLaunchPreview) screen).back();
            return;
        }
        if (help != null && help.getParent() == screen && help.backWithinHelp()) return;
        if (backStack.isEmpty()) super.onBackPressed();
        else back();
    }

    // Welcome and home

    private void showWelcome() {
        welcomeShown = true;
        backStack.clear();
        change(new WelcomeView(this, new WelcomeView.Callback() {
            @Override
            public void signIn() {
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
        backStack.clear();
        account = new AccountStatusView(this, this::showProfile);
        updateAccount();
        home = new HomeView(this, sessions(), account, new HomeView.Callback() {
            @Override public void newMatch() { showSetup(); }
            @Override public void matches() { showArchive(); }
            @Override public void players() { showPlayers(); }
            @Override public void currentMatch() {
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
                return cloud == null || cloud.store.newMatchLimitError() == null;
            }
        });
        change(home, false);
    }

    private void refreshHome() {
        if (home == null) return;
        updateAccount();
        home.updateAccountAvailability(account.signedIn());
        home.updateSessions(sessions());
    }

    private void updateAccount() {
        if (cloud == null) {
            account.update(null, "", "OFFLINE");
            return;
        }
        String origin = cloud.store.config().origin;
        CloudSync.SyncStatus status = cloud.syncStatus(origin);
        account.update(cloud.store.accountProfile(origin), origin, status.state, status);
    }

    private boolean signedIn() {
        return cloud != null && cloud.store.isAccountCurrent(cloud.store.config());
    }

    private SyncStore.SessionInfo[] sessions() {
        try {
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
        boolean canceled = MatchPresentation.canceled(match.state);
        String status = MatchPresentation.status(match.state);
        if (cloud == null || !canceled && !"READY".equals(status) && !"PAUSED".equals(status)) return;
        SyncStore store = cloud.store;
        HomeMatchActionDialog action = new HomeMatchActionDialog(this, canceled);
        action.dialog.show();
        action.bind(() -> new Thread(() -> {
            String error = null;
            try {
                if (canceled) store.removeCanceledSession(match.id, match.localRevision);
                else store.cancelSavedSession(match.id, match.localRevision);
            } catch (IOException | RuntimeException failed) {
                error = UserFacingError.display(failed.getMessage());
            }
            String failure = error;
            runOnUiThread(() -> {
                if (failure != null) {
                    action.failure(failure);
                    return;
                }
                action.complete();
                if (canceled && home != null) home.matchRemoved(match.id);
                refreshHome();
            });
        }, "home-match-action").start());
    }

    // Options and help

    private void showOptions() {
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
        help = new ProfileHelpView(this, metrics,
                () -> interfaceFeedback(screens, "CHOICE"));
        page.addView(help, new LinearLayout.LayoutParams(-1, 0, 1f));
        open(page);
    }

    /** The referee voice shared by the options and the score screen. */
    TalkingReferee referee() {
        if (referee == null) referee = new TalkingReferee(this);
        return referee;
    }

    // The screens of the other parts open here.

    /** Part 2: the match setup screen. */
    void showSetup() {
    }

    /** Part 2: the score screen of a match, or its saved result once it is finished. */
    void openMatch(String sessionId) {
    }

    /** Part 3: the archive. */
    void showArchive() {
    }

    /** Part 3: the players screen. */
    void showPlayers() {
    }

    /** Part 4: the profile. */
    void showProfile() {
    }

    /** Part 4: the PRO offers. */
    void showPro() {
    }

    /** Part 4: the sign-in or registration form for origin; null means the current server. */
    void showSignIn(String origin, boolean createAccount) {
    }

    /** Practice: the practice screen. */
    void showPractice() {
    }

    // Feedback

    /** Plays the interface sound of kind and, when vibration is on, a short pulse. */
    void interfaceFeedback(View view, String kind) {
        if (sounds != null) sounds.feedback(kind);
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
        return dispatchSnookerRemote(event, null) || super.dispatchKeyEvent(event);
    }

    /**
     * Keys of a supported remote go through SnookerRemote and are always consumed; other keys
     * reach their RemoteKeys action only when the shown screen takes it.
     */
    boolean dispatchSnookerRemote(KeyEvent event, RemoteAlertDialog dialog) {
        InputDevice device = event.getDevice();
        int code = event.getKeyCode();
        if (device == null || !SnookerRemote.isSupportedName(device.getName())
                || SnookerRemote.actionForKey(code) == null) {
            String bound = keys.resolve(code, event.getScanCode());
            return bound != null && keyAction(bound, event);
        }
        remoteDialog = dialog;
        remote.setDialogContext(dialog != null);
        SnookerRemote.Action action = null;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            action = remote.onDown(device.getDescriptor(), code, event.getRepeatCount(),
                    event.getDownTime(), event.getEventTime(), remoteGeneration);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            action = remote.onUp(device.getDescriptor(), code, event.getDownTime(),
                    event.getEventTime(), event.isCanceled(), remoteGeneration);
        }
        if (action != null) remoteAction(action, dialog);
        schedulePoll();
        return true;
    }

    /** Fires the long presses that came due and waits for the next one. */
    private void pollRemote() {
        for (SnookerRemote.Trigger trigger : remote.poll(SystemClock.uptimeMillis(), remoteGeneration)) {
            remoteAction(trigger.action, remoteDialog);
        }
        schedulePoll();
    }

    private void schedulePoll() {
        main.removeCallbacks(remotePoll);
        long deadline = remote.nextDeadlineMillis();
        if (deadline >= 0) main.postAtTime(remotePoll, deadline);
    }

    /** Part 2: the score screen answers the remote; no other screen uses it. */
    void remoteAction(SnookerRemote.Action action, RemoteAlertDialog dialog) {
    }

    /** Part 2: the score screen takes the bound keys; elsewhere they keep their usual meaning. */
    boolean keyAction(String action, KeyEvent event) {
        return false;
    }

    boolean dispatchingPhoneAction() {
        return phoneAction;
    }

    /** A touch, a pause or a screen change drops the remote keys still held. */
    void cancelRemoteInput() {
        remote.cancelAll();
        main.removeCallbacks(remotePoll);
    }

    /** Called on focus loss and on stop, so possibly twice for one dialog. */
    void cancelRemoteDialogLifecycle(RemoteAlertDialog dialog) {
        if (remoteDialog == dialog) {
            remoteDialog = null;
            remote.setDialogContext(false);
        }
        cancelRemoteInput();
    }

    // Permissions

    /** Runs action once Bluetooth can host a phone referee; RefereeBluetoothAccess asks for the rest. */
    void withBluetooth(Runnable action) {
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
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted.run();
            return;
        }
        microphoneGranted = granted;
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (request == MICROPHONE_REQUEST) {
            Runnable action = microphoneGranted;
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
}
