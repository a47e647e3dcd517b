/*
 * A full-screen camera page that scans invitation codes and opens the matching marker or referee
 * remote screen. onResume calls requestCamera, which first checks referee remote access through
 * CloudSync, then asks for camera permission, then starts the scanner. Each scanner callback calls
 * route, which checks access again for the role its target needs; openRemote then launches the
 * target with the QR text as data and finishes this page. The flags foreground, routed,
 * permissionPending, accessChecking, accessReady and failed gate every step, so callbacks that
 * arrive after a pause, an error or a successful route do nothing.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Camera page that accepts both marker invitations and live referee links.
 */
public final class InvitationScannerActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int CAMERA = 2001;

    private MarkerScannerView scanner;
    private TextView message;
    private Button retry;
    /**
     * An error is on screen, so onResume does not restart the camera until the retry button clears
     * this flag.
     */
    private boolean failed;
    /**
     * The system permission dialog is up. That dialog pauses and resumes the page, so this flag
     * stops a second request.
     */
    private boolean permissionPending;
    private boolean foreground;
    /**
     * Set once a remote has been launched; it blocks further routing and camera starts.
     */
    private boolean routed;
    /**
     * Cleared in onPause, so access is checked again each time the page comes back to the
     * foreground.
     */
    private boolean accessReady;
    /**
     * An access check is in flight. Both requestCamera and route use this flag, so only one check
     * runs at a time.
     */
    private boolean accessChecking;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // When either redirect returns early, scanner stays null. requestCamera, onPause and
        // onDestroy check for null.
        if (FactoryResetActivity.redirectIfPending(this)) return;
        if (RemoteEntryGate.redirectIfDenied(this, "REFEREE")) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(-16051952);
        fullscreen();
        LinearLayout page = MarkerView.column(this);
        page.setTag("invitation-scanner-page");
        page.setBackgroundColor(-16051952);
        page.setPadding(dp(12), dp(4), dp(12), dp(8));
        setContentView(page);
        // Each side's padding is its base value plus the larger of the cutout safe inset (API 28+)
        // and the system bar inset (API 30+). For example, a cutout top of 80 px and a status bar
        // of 60 px give a top padding of dp(4)+80. On older versions only the base padding
        // applies.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = cutout.getSafeInsetLeft();
                    top = cutout.getSafeInsetTop();
                    right = cutout.getSafeInsetRight();
                    bottom = cutout.getSafeInsetBottom();
                }
            }
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                left = Math.max(left, bars.left);
                top = Math.max(top, bars.top);
                right = Math.max(right, bars.right);
                bottom = Math.max(bottom, bars.bottom);
            }
            view.setPadding(dp(12) + left, dp(4) + top,
                    dp(12) + right, dp(8) + bottom);
            return insets;
        });
        // Asks for insets so the listener runs for the first layout.
        page.requestApplyInsets();

        FrameLayout header = new FrameLayout(this);
        TextView title = new ClubStyle.OpticalTitle(this);
        title.setText("SCAN INVITATION");
        title.setTextColor(-1054767);
        title.setTypeface(ClubStyle.bold(this));
        title.setTextSize(18);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setAutoSizeTextTypeUniformWithConfiguration(
                12, 18, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        // The side padding keeps the centred title clear of the two 48 dp buttons.
        title.setPadding(dp(50), 0, dp(50), 0);
        header.addView(title, new FrameLayout.LayoutParams(-1, -1));
        ImageButton back = new ImageButton(this);
        back.setImageDrawable(new ControlIcon("back", -5325902));
        back.setBackground(ProfilePressFeedback.surface(this));
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("Back");
        back.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            finish();
        });
        header.addView(back, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.START));
        ImageButton markerHistory = new ImageButton(this);
        markerHistory.setImageDrawable(new ControlIcon("marker", -5325902));
        markerHistory.setBackground(ProfilePressFeedback.surface(this));
        markerHistory.setPadding(dp(12), dp(12), dp(12), dp(12));
        markerHistory.setContentDescription("Marker history and saved matches");
        markerHistory.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            startActivity(new Intent(this, LocalMarkerPadActivity.class)
                    .putExtra("marker-home", true));
        });
        header.addView(markerHistory, new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.END));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));

        message = MarkerView.text(this, "", 15, -3717558, false);
        message.setGravity(Gravity.CENTER);
        message.setMaxLines(3);
        message.setVisibility(View.GONE);
        page.addView(message, new LinearLayout.LayoutParams(-1, dp(64)));
        // The same button serves CHECK ACCESS, ALLOW CAMERA and SCAN AGAIN, because requestCamera
        // chooses the access check, the permission request or the scanner start from the flags.
        retry = MarkerView.button(this, "RETRY CAMERA", "", () -> {
            failed = false;
            requestCamera();
        });
        retry.setVisibility(View.GONE);
        page.addView(retry, new LinearLayout.LayoutParams(-1, dp(48)));

        scanner = new MarkerScannerView(this, new MarkerScannerView.Callback() {
            @Override
            public void invitation(MarkerInvite invite) {
                route(MarkerActivity.class, invite.webText());
            }

            @Override
            public void refereeInvitation(PhoneRemoteInvite invite) {
                route(PhoneRemoteActivity.class, invite.webText());
            }

            @Override
            public void localRefereeInvitation(LocalRefereeInvite invite) {
                // The QR text is read before close.
                String qrText = invite.qrText();
                invite.close();
                route(PhoneRemoteActivity.class, qrText);
            }

            @Override
            public void localMarkerInvitation(LocalMarkerInvite invite) {
                String qrText = invite.qrText();
                invite.close();
                route(LocalMarkerPadActivity.class, qrText);
            }

            @Override
            public void error(String value) {
                // A denied permission and a camera fault get different messages and button labels.
                boolean denied = checkSelfPermission(
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
                showError(denied);
            }
        });
        LinearLayout.LayoutParams scannerParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        scannerParams.topMargin = dp(8);
        page.addView(scanner, scannerParams);
    }

    private void requestCamera() {
        if (!foreground || routed || permissionPending || scanner == null) return;
        if (!accessReady) {
            if (accessChecking) return;
            // Check remote access before presenting camera access.
            accessChecking = true;
            try {
                // The result arrives later, so the page's state is checked again. On success,
                // accessReady is set and the method calls itself again to move on to the
                // permission step.
                CloudSync.get(this).checkRemoteAccess(
                        "REFEREE",
                        error -> {
                            accessChecking = false;
                            if (!foreground || isFinishing() ||
                                    isDestroyed() || routed) return;
                            if (error != null) {
                                showAccessError(error);
                                return;
                            }
                            accessReady = true;
                            requestCamera();
                        });
            } catch (Exception error) {
                // A check that throws at once clears the flag, so the retry button can try again.
                accessChecking = false;
                showAccessError(DirectQuotaClient.message(error));
            }
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request so that the resume which follows the dialog does
            // not ask again.
            permissionPending = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
            return;
        }
        failed = false;
        message.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        scanner.setForeground(true);
        // The start is posted, and the flags are checked again because a pause, route or error can
        // arrive before the posted call runs.
        scanner.post(() -> {
            if (!foreground || routed || failed || permissionPending) return;
            scanner.start();
        });
    }

    private void showAccessError(String error) {
        failed = true;
        scanner.setForeground(false);
        message.setText(error);
        message.setVisibility(View.VISIBLE);
        retry.setText("CHECK ACCESS");
        retry.setVisibility(View.VISIBLE);
        // The dialog title comes from an exact match on two known messages; any other text gets
        // REMOTE ACCESS.
        String title = "Sign in to use Referee / Marker remotes.".equals(error) ? "SIGN IN REQUIRED" :
                ("Referee Remote requires PLUS; Marker Remote requires PRO.".equals(error) ? "PRO REQUIRED" :
                        "REMOTE ACCESS");
        new ClubDialog.Builder(this)
                .setTitle(title)
                .setMessage(error)
                .setPositiveButton("OK", (d, w) -> { })
                .create().show();
    }

    private void showError(boolean camera) {
        if (routed) return;
        failed = true;
        // A camera error closes the scanner; an access error only takes it out of the foreground.
        scanner.close();
        message.setText(camera ? "Allow camera access to scan an invitation." :
                "Camera is unavailable. Try again.");
        message.setVisibility(View.VISIBLE);
        retry.setText(camera ? "ALLOW CAMERA" : "RETRY CAMERA");
        retry.setVisibility(View.VISIBLE);
    }

    private void route(Class<? extends Activity> target, String qrText) {
        // While an access check runs, further scans are ignored, so only one route is decided.
        if (routed || !foreground || accessChecking) return;
        scanner.setForeground(false);
        accessChecking = true;
        // PhoneRemoteActivity needs the referee role; MarkerActivity and LocalMarkerPadActivity
        // need the marker role.
        String roleSwitch = target == PhoneRemoteActivity.class ?
                "REFEREE" : "MARKER";
        try {
            CloudSync.get(this).checkRemoteAccess(roleSwitch, error -> {
                accessChecking = false;
                if (!foreground || isFinishing() || isDestroyed() || routed) return;
                if (error != null) {
                    showAccessError(error);
                    return;
                }
                openRemote(target, qrText);
            });
        } catch (Exception error) {
            accessChecking = false;
            showAccessError(DirectQuotaClient.message(error));
        }
    }

    private void openRemote(Class<? extends Activity> target, String qrText) {
        if (routed || !foreground) return;
        // routed is set before launching so repeated callbacks cannot start a second activity. If
        // the launch throws, routed is reset and a retry is offered.
        routed = true;
        try {
            startActivity(new Intent(this, target)
                    // This path replaces the scanner instead of
                    // returning to it behind the remote.
                    .setData(Uri.parse(qrText)));
            finish();
        } catch (RuntimeException ignored) {
            routed = false;
            failed = true;
            message.setText("The remote could not open. Scan the invitation again.");
            message.setVisibility(View.VISIBLE);
            retry.setText("SCAN AGAIN");
            retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names,
                                           int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != CAMERA) return;
        permissionPending = false;
        // An empty result, as when the request is cancelled, counts as a denial.
        if (results.length == 1 &&
                results[0] == PackageManager.PERMISSION_GRANTED) {
            failed = false;
            requestCamera();
        } else showError(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gate is checked again on every resume, not only at creation.
        if (RemoteEntryGate.redirectIfDenied(this,
                "REFEREE")) return;
        foreground = true;
        fullscreen();
        if (!failed) requestCamera();
    }

    @Override
    protected void onPause() {
        foreground = false;
        accessReady = false;
        if (scanner != null) scanner.setForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) scanner.close();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Immersive mode is applied again when focus returns, because the system may have shown
        // the bars in the meantime.
        if (focus) fullscreen();
    }

    private void fullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Converts dp to pixels through MatchArchiveView.
     */
    private int dp(int value) {
        return MatchArchiveView.dp(this, value);
    }
}
