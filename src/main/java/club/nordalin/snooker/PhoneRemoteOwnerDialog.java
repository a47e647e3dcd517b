/*
 * Builds and drives a dialog that invites a referee phone to control the current match. The left
 * column holds a QR panel, a status line and an expiry line; the right column holds a Bluetooth
 * section and phone sign-in instructions. onStart opens the client for the node and match and
 * starts a clock runnable on the main looper, which calls render every 500 ms while the dialog is
 * showing. render reads the client's state and rebuilds the QR bitmap only when the payload text
 * changes, then sets the text and visibility of every view. Tapping the QR reconnects, tapping the
 * status while connected asks to confirm a disconnect, and dismiss stops the clock, closes that
 * confirmation and recycles the bitmap.
 */
package club.nordalin.snooker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The client may be null; every read of it is guarded by a null check or the owned flag, and in
 * that case the panel shows "OPEN A MATCH FIRST".
 */
final class PhoneRemoteOwnerDialog extends Dialog {
    private final PhoneRemoteMasterClient client;
    private final String node;
    private final String matchId;

    /**
     * Posts the clock runnable; dismiss clears everything queued on it so no render runs after the
     * dialog closes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageView qr;
    private final TextView placeholder;
    private final ImageView refreshIcon;
    private final LinearLayout connectedPlate;
    private final TextView code;
    private final TextView expiry;
    private final TextView guide;
    private final TextView message;
    private final RemoteInviteLayout shell;
    private final FrameLayout qrHost;
    private Bitmap bitmap;
    /**
     * Holds the payload last turned into a QR. It starts empty, so an empty payload on the first
     * render builds no bitmap.
     */
    private String rendered = "";
    /**
     * Non-null only while a disconnect confirmation exists; its dismiss listener clears it, and
     * blocksRemoteInput reads it.
     */
    private AlertDialog disconnectConfirmation;
    /**
     * Reschedules itself only while the dialog is showing, so the loop ends on its own once the
     * dialog is hidden.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                render();
                main.postDelayed(this, 500L);
            }
        }
    };

    PhoneRemoteOwnerDialog(
            Context context,
            PhoneRemoteMasterClient client,
            String node,
            String matchId,
            Runnable bluetooth
    ) {
        super(context);
        this.client = client;
        this.node = node;
        this.matchId = matchId;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        shell = new RemoteInviteLayout(
                context,
                "REFEREE REMOTE",
                this::dismiss
        );

        qrHost = new FrameLayout(context);
        qrHost.setTag("remote-refresh-qr");
        qrHost.setFocusable(true);
        qrHost.setContentDescription("Phone referee invitation. Tap QR to refresh");
        // Refresh works only with a client that is not busy. render runs at once so the
        // placeholder switches to its loading text without waiting for the next tick.
        qrHost.setOnClickListener(clicked -> {
            MatchArchiveView.feedback(clicked);
            if (client != null && !client.busy()) {
                animateRefresh();
                client.reconnect(node, matchId);
                render();
            }
        });
        shell.left.addView(qrHost, new LinearLayout.LayoutParams(
                u(160), u(160)));
        qr = new ImageView(context);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        qrHost.addView(qr, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The placeholder overlays the QR image in the same frame, and render decides which of the
        // two is shown.
        placeholder = shell.label("CONNECTING…", 12, 0xffaebbb2, true);
        qrHost.addView(placeholder, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        refreshIcon = new ImageView(context);
        refreshIcon.setImageDrawable(new ControlIcon("sync", 0xffefe7d1));
        refreshIcon.setVisibility(View.GONE);
        refreshIcon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(
                u(28), u(28), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        refreshParams.bottomMargin = u(28);
        qrHost.addView(refreshIcon, refreshParams);

        connectedPlate = RemoteInviteLayout.row(context);
        connectedPlate.setTag("phone-remote-connected");
        connectedPlate.setGravity(Gravity.CENTER);
        connectedPlate.setPadding(u(8), 0, u(8), 0);
        GradientDrawable connectedSurface = new GradientDrawable();
        connectedSurface.setColor(0xff141918);
        connectedSurface.setStroke(Math.max(1, u(1)), 0xff38423e);
        connectedSurface.setCornerRadius(u(3));
        connectedPlate.setBackground(connectedSurface);
        ImageView connectedIcon = new ImageView(context);
        connectedIcon.setImageDrawable(new ControlIcon("check", 0xff77bb91));
        connectedIcon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        connectedPlate.addView(connectedIcon, new LinearLayout.LayoutParams(u(22), u(22)));
        TextView connectedLabel = shell.label("CONNECTED", 12, 0xffefe7d1, true);
        LinearLayout.LayoutParams connectedLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, MATCH_PARENT);
        connectedLabelParams.leftMargin = u(8);
        connectedPlate.addView(connectedLabel, connectedLabelParams);
        // Starts hidden; render also sets it to GONE on every pass.
        connectedPlate.setVisibility(View.GONE);
        qrHost.addView(connectedPlate, new FrameLayout.LayoutParams(
                MATCH_PARENT, u(54), Gravity.CENTER));

        code = shell.label("", 13, 0xffefe7d1, true);
        code.setSingleLine(true);
        code.setTag("remote-connection-status");
        shell.left.addView(code, new LinearLayout.LayoutParams(
                MATCH_PARENT, u(26)));
        code.setOnClickListener(clicked -> {
            // The check on blocksRemoteInput stops a second tap from stacking another confirmation
            // over one that is already showing.
            if (client != null && client.connected() && !blocksRemoteInput()) {
                MatchArchiveView.feedback(clicked);
                disconnectConfirmation = new ClubDialog.Builder(context)
                        .setTitle("DISCONNECT REMOTE")
                        .setMessage("Disconnect this phone from the match?")
                        .setNegativeButton("CANCEL", null)
                        .setPositiveButton("DISCONNECT", (confirmation, which) -> {
                            client.disconnect();
                            render();
                        })
                        .create();
                // Clearing the field on any dismissal keeps blocksRemoteInput false after the
                // confirmation closes, whichever button closed it.
                disconnectConfirmation.setOnDismissListener(dialog -> disconnectConfirmation = null);
                disconnectConfirmation.show();
            }
        });
        expiry = shell.label("", 10, 0xffaebbb2, false);
        expiry.setSingleLine(true);
        shell.left.addView(expiry, new LinearLayout.LayoutParams(
                MATCH_PARENT, u(20)));

        LinearLayout bluetoothBlock = RemoteInviteLayout.column(context);
        bluetoothBlock.setTag("remote-bluetooth-block");
        shell.right.addView(bluetoothBlock, new LinearLayout.LayoutParams(
                MATCH_PARENT, u(120)));
        bluetoothBlock.setPadding(0, u(16), 0, 0);
        FrameLayout bluetoothTitle = shell.sectionTitle(
                "bluetooth", "BLUETOOTH REMOTE", 0xff0082fc);
        bluetoothTitle.setFocusable(true);
        bluetoothTitle.setContentDescription("Connect Bluetooth remote");
        bluetoothTitle.setOnClickListener(clicked -> {
            MatchArchiveView.feedback(clicked);
            bluetooth.run();
        });
        bluetoothBlock.addView(bluetoothTitle, new LinearLayout.LayoutParams(
                MATCH_PARENT, u(40)));
        TextView bluetoothHint = shell.instructions(
                "Connect your REFEREE REMOTE via Bluetooth.", 10, 12);
        bluetoothHint.setTextColor(0xffaebbb2);
        LinearLayout.LayoutParams bluetoothHintParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, u(40));
        bluetoothHintParams.topMargin = u(8);
        bluetoothBlock.addView(bluetoothHint, bluetoothHintParams);

        shell.right.addView(shell.orDivider(), new LinearLayout.LayoutParams(MATCH_PARENT, u(24)));

        LinearLayout phoneBlock = RemoteInviteLayout.column(context);
        phoneBlock.setTag("remote-phone-block");
        shell.right.addView(phoneBlock, new LinearLayout.LayoutParams(
                MATCH_PARENT, u(120)));
        phoneBlock.setPadding(0, u(22), 0, 0);
        phoneBlock.addView(shell.sectionTitle(
                "phone", "USE A PHONE", 0xffefe7d1),
                new LinearLayout.LayoutParams(MATCH_PARENT, u(24)));
        // "NL".equals also works when node is null. A node of "NL" gives SERVER 1, and any other
        // value, null included, gives SERVER 2.
        String server = "NL".equals(node) ? "SERVER 1" : "SERVER 2";
        String instruction = client != null && client.direct()
                ? "Enable Bluetooth on both devices to control this match."
                : "Sign in on " + server + " using your additional device to control this match.";
        TextView signIn = shell.instructions(instruction, 10, 12);
        signIn.setTag("remote-sign-in");
        signIn.setIncludeFontPadding(true);
        shell.serverText(signIn, instruction, server);
        // In direct mode the text from serverText is replaced by a span text that highlights only
        // the word Bluetooth.
        if (client != null && client.direct()) {
            SpannableString styled = new SpannableString(instruction);
            // In "Enable Bluetooth on both devices…" the word starts at 7, so the blue bold spans
            // cover characters 7 to 16.
            int start = instruction.indexOf("Bluetooth");
            if (start >= 0) {
                styled.setSpan(new ForegroundColorSpan(0xff72a8d1),
                        start, start + "Bluetooth".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styled.setSpan(new StyleSpan(Typeface.BOLD),
                        start, start + "Bluetooth".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            signIn.setText(styled);
        }
        LinearLayout.LayoutParams signInParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, u(34));
        signInParams.topMargin = u(16);
        phoneBlock.addView(signIn, signInParams);
        FrameLayout alternate = new FrameLayout(context);
        LinearLayout.LayoutParams alternateParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, u(24));
        // The negative margin pulls the frame 4 units up under the sign-in text.
        alternateParams.topMargin = -u(4);
        phoneBlock.addView(alternate, alternateParams);
        // The guide and the error message share one frame, and render shows exactly one of them,
        // depending on whether the client message is empty.
        guide = shell.instructions(
                "Scan this QR or enter the code to connect.", 9, 12);
        alternate.addView(guide, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        message = shell.instructions("", 9, 12);
        message.setTextColor(0xffaebbb2);
        message.setVisibility(View.GONE);
        alternate.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(shell);
    }

    @Override
    protected void onStart() {
        super.onStart();
        shell.size(this);
        if (client != null) {
            // Opening before the first render lets that render show the opened state. The clock is
            // posted rather than run directly, so its first tick comes after this call returns.
            client.open(node, matchId);
        }
        render();
        main.post(clock);
    }

    void render() {
        // An expired invitation is renewed before the payload is read, so this same pass picks up
        // the new QR text.
        if (client != null) client.renewExpiredInvitation();
        boolean owned = client != null;
        boolean ready = owned && client.connected();
        boolean loading = owned && client.busy();
        String payload = owned ? client.qr() : "";
        // Between payload changes, the 500 ms ticks reuse the existing bitmap instead of encoding
        // the QR again.
        if (!payload.equals(rendered)) {
            rendered = payload;
            if (bitmap != null) {
                // Detach the bitmap from the view before recycling it.
                qr.setImageDrawable(null);
                bitmap.recycle();
                bitmap = null;
            }
            if (!payload.isEmpty()) {
                try {
                    int[] pixels;
                    // A direct payload is parsed as a LocalRefereeInvite and closed by
                    // try-with-resources once its pixels exist. Any other payload is parsed as a
                    // PhoneRemoteInvite. Both paths produce a 512 by 512 pixel array.
                    if (client.direct()) {
                        try (LocalRefereeInvite invitation = LocalRefereeInvite.parse(payload)) {
                            pixels = MarkerQrCode.remotePixels(invitation, 512);
                        }
                    } else {
                        pixels = MarkerQrCode.remotePixels(PhoneRemoteInvite.parse(payload), 512);
                    }
                    // A 512 by 512 ARGB bitmap needs at least 262144 pixels in the array.
                    bitmap = Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
                    qr.setImageBitmap(bitmap);
                } catch (IllegalArgumentException ignored) {
                    // An invalid invitation leaves the QR empty.
                }
            }
        }
        long remaining = owned ? client.remainingSeconds() : 0L;
        // bitmap is non-null only when a client exists, so the client calls in this expression
        // cannot run on null.
        boolean available = bitmap != null && !ready &&
                PhoneRemoteInvite.availableForScan(
                        client.direct(), client.claimed(), remaining);
        // Read as available || (ready && bitmap != null). INVISIBLE keeps the image's space in the
        // frame while the placeholder shows.
        qr.setVisibility(available || ready && bitmap != null
                ? View.VISIBLE : View.INVISIBLE);
        placeholder.setVisibility(available || ready
                ? View.GONE : View.VISIBLE);
        connectedPlate.setVisibility(View.GONE);
        // A busy client with zero seconds left and a payload shows RENEWING QR…, and any other
        // busy state shows CONNECTING…. An idle client shows CHECK CONNECTION, which is visible
        // only when the QR is neither available nor connected.
        placeholder.setText(!owned ? "OPEN A MATCH FIRST"
                : loading ? remaining == 0L && !payload.isEmpty()
                ? "RENEWING QR…" : "CONNECTING…"
                : "CHECK CONNECTION");
        if (owned) {
            client.code();
        }
        // The flags are, in order: connected, busy, claimed, available for scan, expired and
        // unclaimed with a payload, and an error message present.
        shell.connectionStatus(code, ready, loading,
                owned && client.claimed(), available,
                owned && !client.claimed() && remaining == 0L
                        && !payload.isEmpty(), owned && !client.message().isEmpty());
        // The status line is interactive only while connected, which matches the check in its
        // click listener.
        code.setClickable(ready);
        code.setFocusable(ready);
        code.setBackground(ready
                ? ProfilePressFeedback.surface(getContext()) : null);
        code.setContentDescription(ready
                ? "Connected. Tap to disconnect referee phone" : code.getText());
        // For example, 125 seconds left gives "EXPIRES IN 02:05". A claimed direct invitation
        // shows PAIRED PHONE instead. The line is blank when the QR is not available.
        expiry.setText(available ? client.direct() && client.claimed()
                ? "PAIRED PHONE" : String.format(
                        Locale.ENGLISH,
                        "EXPIRES IN %02d:%02d",
                        remaining / 60L,
                        remaining % 60L) : "");
        String error = owned ? client.message() : "";
        message.setText(error);
        // This red replaces the grey set in the constructor.
        message.setTextColor(0xffc7464a);
        message.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        guide.setText(owned && client.direct()
                ? "Scan this QR in the app. No Internet or Wi-Fi needed."
                : "Scan this QR or enter the code to connect.");
        guide.setVisibility(error.isEmpty() ? View.VISIBLE : View.GONE);
        placeholder.setTextColor(loading || available || ready
                ? 0xffaebbb2 : 0xffc7464a);
        // The refresh icon appears only in the failed state, where tapping the QR retries.
        refreshIcon.setVisibility(loading || available || ready
                ? View.GONE : View.VISIBLE);
        // Disabling the frame blocks refresh taps while loading, while connected or when there is
        // no client.
        qrHost.setEnabled(owned && !loading && !ready);
        // For example, while loading the description reads "Connecting. Tap QR to refresh", and
        // while connected it reads only "Phone connected".
        qrHost.setContentDescription(ready ? "Phone connected"
                : (loading ? "Connecting. " : available
                        ? "Phone referee invitation. "
                        : "Check connection. ") + "Tap QR to refresh");
    }

    /**
     * Running animations are cancelled first, so repeated taps restart from 25% alpha and zero
     * rotation instead of carrying on from partway through.
     */
    private void animateRefresh() {
        qr.animate().cancel();
        qr.setAlpha(0.25F);
        qr.setScaleX(0.96F);
        qr.setScaleY(0.96F);
        qr.animate()
                .alpha(1.0F)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setDuration(360L)
                .start();
        refreshIcon.animate().cancel();
        refreshIcon.setRotation(0.0F);
        refreshIcon.animate()
                .rotation(180.0F)
                .setDuration(360L)
                .start();
    }

    boolean blocksRemoteInput() {
        return disconnectConfirmation != null && disconnectConfirmation.isShowing();
    }

    @Override
    public void dismiss() {
        // Removes the pending clock so render cannot touch views or the client after dismissal.
        main.removeCallbacksAndMessages(null);
        if (disconnectConfirmation != null) {
            disconnectConfirmation.dismiss();
            disconnectConfirmation = null;
        }
        // The image is detached before the recycle, in the same order as in render.
        qr.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.dismiss();
    }

    /**
     * Converts a dp size to pixels using the shell's scale.
     */
    private int u(float dp) {
        return shell.u(dp);
    }
}
