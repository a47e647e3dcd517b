/*
 * Runs a full-screen phone remote for the referee role, sending each button action either through
 * a direct Bluetooth client built from a local invitation or, when none exists, through a session
 * client. readInvitation picks the path from the intent extra or data URI. activateDirect builds
 * the direct client only after a work-role check succeeds and while the activity is in the
 * foreground. Lifecycle callbacks switch whichever client is in use on and off, and leaving goes
 * through a confirm dialog that releases the role before finishing.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONObject;

public final class PhoneRemoteActivity extends Activity {
    public static final String EXTRA_NODE = "phone_remote_node";
    public static final String EXTRA_CODE = "phone_remote_code";
    public static final String EXTRA_INVITATION = "phone_remote_invitation";
    private static final int SIGN_IN_REQUEST = 1481;
    private PhoneRemoteSessionClient client;
    private DirectRefereeClient directClient;
    private PhoneRemoteView remote;
    private PhoneRemoteInvite invitation;
    private LocalRefereeInvite localInvitation;
    private WorkRoleChoice roleChoice;
    private boolean foreground;
    private boolean closingRole;
    private boolean rolePrepared;
    private boolean roleBlocked;
    private ClubDialog exitDialog;

    /**
     * Forces the English locale on the base context, so resources resolve the same way whatever
     * the device language is.
     */
    @Override protected void attachBaseContext(Context base) {
        Configuration cfg = new Configuration(); cfg.setLocale(Locale.ENGLISH);
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Either gate may redirect elsewhere, and returning early skips creating the view and both
        // clients.
        if (FactoryResetActivity.redirectIfPending(this)) return;
        if (RemoteEntryGate.redirectIfDenied(this, "REFEREE")) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(-16051952);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(-16051952));
        remote = new PhoneRemoteView(this, new PhoneRemoteView.Callback() {
            // The direct client takes priority: an action reaches the session client only when no
            // Bluetooth client exists.
            @Override public void input(SnookerRemote.Action action) {
                if (directClient != null) directClient.send(action);
                else if (client != null) client.send(action);
            }
            // Score corrections go only through the direct client; without one the edit is
            // silently dropped.
            @Override public void correction(JSONObject data) {
                if (directClient != null) directClient.send(SnookerRemote.Action.CONTROL_EDIT_SCORE, data);
            }
            @Override public void details(String correctionRequestId, int largeBreak, long target,
                                          DirectRefereeClient.DetailsReply reply) {
                if (directClient != null) {
                    directClient.details(correctionRequestId, largeBreak, target, reply);
                } else {
                    // Without a direct client the details request is answered at once with an
                    // error instead of being left pending.
                    reply.received(null, "Update the controlling device to use Edit score.");
                }
            }
            @Override public void back() { onBackPressed(); }
            @Override public void retry() {
                // Clears the block left by a failed role check so activateDirect can try again;
                // the direct client may be created here before its retry.
                roleBlocked = false;
                if (localInvitation != null) {
                    if (RefereeBluetoothAccess.ready(PhoneRemoteActivity.this, false, true)) {
                        activateDirect();
                        if (directClient != null) directClient.retry();
                    }
                } else if (client != null) client.retry();
            }
            @Override public void signIn() { openSignIn(); }
        });
        setContentView(remote);
        roleChoice = new WorkRoleChoice(this);
        // Both clients report State objects into remote::update, so the view is the single display
        // sink.
        client = new PhoneRemoteSessionClient(this, remote::update);
        readInvitation();
    }
    private void readInvitation() {
        // Prefers the explicit invitation extra and falls back to the intent data string; any
        // earlier direct client and local invitation are closed first, so a new intent never
        // leaves an old connection open.
        rolePrepared = false; roleBlocked = false;
        Intent i = getIntent();
        String compact = i.getStringExtra(EXTRA_INVITATION);
        if (compact == null) compact = i.getDataString();
        if (directClient != null) { directClient.close(); directClient = null; }
        if (localInvitation != null) { localInvitation.close(); localInvitation = null; }
        try {
            localInvitation = LocalRefereeInvite.parse(compact);
            invitation = null;
            if (client != null) client.setActive(false);
            // Without Bluetooth readiness an offline state with the platform message is shown; the
            // permission and activity result callbacks call activateDirect later.
            if (RefereeBluetoothAccess.ready(this, false, true)) activateDirect();
            else remote.update(new PhoneRemoteSessionClient.State("BLE", "OFFLINE",
                    RefereeBluetoothAccess.unavailableMessage(this), "", "", false, false, false, false,
                    0L, EnumSet.noneOf(SnookerRemote.Action.class)));
        } catch (IllegalArgumentException ignored) {
            // A parse failure means the invitation is unsupported, so the session client is also
            // stopped and a closed state tells the user to rescan.
            invitation = null; client.setActive(false); remote.update(new PhoneRemoteSessionClient.State("BLE", "CLOSED",
                    "Update both devices, then scan a new Bluetooth referee QR on the controlling device.",
                    "", "", false, false, false, false, 0L, EnumSet.noneOf(SnookerRemote.Action.class)));
        }
    }
    /**
     * Works in two passes: the first asks roleChoice to prepare the REFEREE work role and returns;
     * its success callback sets rolePrepared and calls back in, and this second pass creates the
     * direct client once and marks it active. The guards make the call do nothing while closing,
     * in the background, without an invitation, after a blocked role check or without Bluetooth.
     */
    private void activateDirect() {
        if (closingRole || !foreground || localInvitation == null || roleBlocked || !RefereeBluetoothAccess.ready(this, false, false)) return;
        if (!rolePrepared) {
            // busy() keeps resume and focus changes, which both call in, from starting overlapping
            // preparations.
            if (roleChoice == null || roleChoice.busy()) return;
            try {
                roleChoice.prepare(CloudSync.get(this), "REFEREE", () -> {
                    rolePrepared = true; activateDirect();
                }, message -> {
                    // Blocking stops further automatic attempts until retry, onResume or a new
                    // intent clears the flag.
                    roleBlocked = true;
                    remote.update(new PhoneRemoteSessionClient.State("BLE", "OFFLINE", message, "", "",
                            false, false, false, false, 0L, EnumSet.noneOf(SnookerRemote.Action.class)));
                }, this::finish);
            } catch (Exception e) {
                // Exceptions thrown while starting preparation block the role the same way as a
                // refusal reported through the callback.
                roleBlocked = true;
                remote.update(new PhoneRemoteSessionClient.State("BLE", "OFFLINE",
                        DirectQuotaClient.message(e), "", "", false, false, false, false, 0L,
                        EnumSet.noneOf(SnookerRemote.Action.class)));
            }
            return;
        }
        if (directClient == null) directClient = new DirectRefereeClient(this, localInvitation, remote::update);
        directClient.setActive(foreground);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Acts only when every requested permission was granted; an empty result array, as
        // delivered for a cancelled request, is ignored.
        if (request != 1751 || results.length == 0) return;
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) return;
        if (RefereeBluetoothAccess.ready(this, false, true)) activateDirect();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1751 && result == RESULT_OK) activateDirect();
    }
    private void openSignIn() {
        // Sign-in needs a cloud invitation for its node; with none, nothing is opened.
        if (invitation == null) return;
        startActivityForResult(new Intent(this, MainActivity.class)
                .putExtra("open_marker_signin", true)
                .putExtra("marker_node", invitation.node), SIGN_IN_REQUEST);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (RemoteEntryGate.redirectIfDenied(this, "REFEREE")) return;
        if (FactoryResetActivity.redirectIfPending(this)) return;
        // setIntent must come first because readInvitation reads getIntent().
        setIntent(intent); readInvitation();
    }
    @Override protected void onResume() {
        super.onResume(); if (RemoteEntryGate.redirectIfDenied(this, "REFEREE")) return;
        // Role preparation is reset each time the activity returns, so the role is checked again
        // before reconnecting.
        foreground = true; rolePrepared = false; roleBlocked = false;
        if (localInvitation != null) activateDirect();
        else if (client != null) client.setActive(invitation != null);
    }
    @Override protected void onPause() {
        // foreground is cleared first, so a role callback that arrives late calls activateDirect,
        // which then returns without connecting.
        foreground = false;
        if (remote != null) remote.suspend();
        if (client != null) client.setActive(false);
        if (directClient != null) directClient.setActive(false);
        super.onPause();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // In direct mode only gaining focus triggers a reconnect; the session client is recomputed
        // from foreground, not from focus.
        if (localInvitation != null) { if (focused) activateDirect(); }
        else if (client != null) client.setActive(foreground && invitation != null);
        if (!focused && remote != null) remote.cancelFocusedInput();
    }
    void interfaceFeedback(View source, String policy) {
        TouchFeedback.pulse(this, source, PhoneRemoteFeedback.haptic(policy));
    }
    /**
     * Recursively turns off click sounds on every view in the tree.
     */
    private void silence(View root) {
        root.setSoundEffectsEnabled(false);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) silence(group.getChildAt(i));
        }
    }
    private void closeNotice(String message) {
        new ClubDialog.Builder(this).setTitle("REMOTE CLOSED").setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> finish()).create().show();
    }
    @Override public void onBackPressed() {
        // Repeated back presses are ignored while the confirm dialog is showing, so only one is
        // stacked at a time.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new ClubDialog.Builder(this)
                .setTitle("DISCONNECT REMOTE?")
                .setMessage("The match stays open on the controlling device.")
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .setPositiveButton("DISCONNECT", (dialog, which) -> closeRemoteRole()).create();
        // Dropping the reference on dismiss lets the next back press build a fresh dialog.
        exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        exitDialog.show();
        // The dialog's window decor is silenced only after show(), once the window exists.
        if (exitDialog.getWindow() != null) silence(exitDialog.getWindow().getDecorView());
    }
    private void closeRemoteRole() {
        // closingRole is never reset, so after the first confirm a repeated confirm is ignored and
        // activateDirect refuses to reconnect.
        if (closingRole) return;
        closingRole = true;
        if (directClient != null) directClient.setActive(false);
        if (client != null) client.setActive(false);
        try {
            CloudSync.get(this).releaseWorkRoleAsync("REFEREE", message -> {
                // A non-null message is shown before finishing unless the activity is already
                // finishing.
                if (message != null && !isFinishing()) closeNotice(message); else finish();
            });
        } catch (Exception e) { closeNotice(DirectQuotaClient.message(e)); }
    }
    @Override protected void onDestroy() {
        if (roleChoice != null) roleChoice.close();
        // The listener is removed before dismissing, so teardown does not trigger it.
        if (exitDialog != null) { exitDialog.setOnDismissListener(null); exitDialog.dismiss(); exitDialog = null; }
        // Exactly one of the direct client and the local invitation is closed, depending on
        // whether a direct client was ever created.
        if (directClient != null) directClient.close();
        else if (localInvitation != null) localInvitation.close();
        if (client != null) client.close();
        super.onDestroy();
    }
}
