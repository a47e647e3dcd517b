/*
 * Runs the remote-role entry points from the app's start: the score screen's referee and marker
 * icons, the owner dialog's QR, a scanned marker invitation and the phone remote invitation.
 * signIn creates and signs in an account with a chosen plan on a StandInApiServer, reached through
 * the CloudSync origin property, and stop closes that server. Refusals are read from the
 * activity's in-app notice through the notice helper, which removes each notice so the next check
 * waits for a fresh one. await idles only the tasks already due, so it gives real time to work on
 * other threads without advancing the looper clock.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The remote roles from the app's start against the stand-in server: the owner's invitations on
 * the score screen, a scanned marker invitation and the phone remote. The work-role and plan
 * checks stay in force, so the app shows the refusals they map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RemoteRolesTest {
    /** The build points the code's fixed origins at this machine; each test puts that back. */
    private final String originBefore = System.getProperty(CloudSync.ORIGIN_PROPERTY);
    private static final String EMAIL = "referee@example.org", PASSWORD = "Cue-ball-147";
    /**
     * Used as the secret of both the marker and the phone remote invitations.
     */
    private static final String SECRET = "AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created only by signIn, so stop closes it only in tests that signed in.
     */
    private StandInApiServer server;

    @After public void stop() {
        System.setProperty(CloudSync.ORIGIN_PROPERTY, originBefore);
        if (server != null) server.close();
    }

    @Test public void scoreScreenInvitationsShowTheirQrOrTheRefusal() throws Exception {
        // A guest takes the MASTER role at once; Bluetooth, asked for under 1751, leads to the hub.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        MainActivity guest = scoreScreen(false);
        guest.getWindow().getDecorView().findViewWithTag("match-referee-remote").performClick();
        // The enable request is started for a result, and must carry
        // RefereeBluetoothAccess.REQUEST and the enable action.
        await(() -> shadowOf(guest).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult enable = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(RefereeBluetoothAccess.REQUEST, enable.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is enabled before the result is delivered, so the activity sees Bluetooth on
        // when it handles RESULT_OK and goes on to the guest's refusal.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(guest).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals("Open the match on its controlling account.", notice(guest));
        guest.getWindow().getDecorView().findViewWithTag("match-marker-remote").performClick();
        assertEquals("Open the match on its controlling account.", notice(guest));
        // The referee dialog draws the direct QR of a master client.
        PhoneRemoteMasterClient client = new PhoneRemoteMasterClient(guest, guest);
        client.useDirect(CloudSync.peek().store.config());
        PhoneRemoteOwnerDialog owner = new PhoneRemoteOwnerDialog(guest, client, "NL",
                CloudSync.peek().store.currentId(), () -> { });
        owner.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(client.qr().startsWith("snookernetwork://remote/join?"));
        View qr = owner.getWindow().getDecorView().findViewWithTag("remote-refresh-qr");
        // The QR view's first child must hold a drawn image, not just the text returned by qr().
        assertNotNull(((ImageView) ((ViewGroup) qr).getChildAt(0)).getDrawable());
        owner.dismiss();
        client.close();

        // A signed-in account is refused the MASTER role: no activation authority exists.
        MainActivity signed = scoreScreen(true);
        // The expected refusal is whatever UserFacingError.display maps the server message to, so
        // the test follows that mapping.
        String refusal = UserFacingError.display("Invalid activation authority.");
        for (String icon : new String[] {"match-referee-remote", "match-marker-remote"}) {
            signed.getWindow().getDecorView().findViewWithTag(icon).performClick();
            assertEquals(refusal, notice(signed));
        }
        // Neither refused tap starts a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void scannedMarkerInvitationReachesMarkerActivity() throws Exception {
        signIn("PRO");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        InvitationScannerActivity scanner =
                Robolectric.buildActivity(InvitationScannerActivity.class).setup().get();
        // A camera frame of the QR the owner's dialog draws.
        MarkerInvite invite = MarkerInvite.create("NL", UUID.randomUUID().toString(), SECRET);
        // Each pixel int is narrowed to its low byte, giving a 512 by 512 one-byte-per-pixel frame
        // that MarkerQrCode must decode back to the invitation text.
        int[] pixels = MarkerQrCode.pixels(invite, 512);
        byte[] frame = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) frame[i] = (byte) pixels[i];
        String text = MarkerQrCode.decodeInvitationText(frame, 512, 512);
        assertEquals(invite.webText(), text);
        // The condition never holds, so this always runs all 400 rounds, about four seconds.
        await(() -> false); // the scanner's own access check runs first
        // The decoded text is dispatched straight into the scanner's view. The scanner must start
        // MarkerActivity with the invitation as its data and then finish.
        find(scanner.getWindow().getDecorView(), MarkerScannerView.class).dispatchInvitation(text);
        assertTrue(await(() -> shadowOf(scanner).peekNextStartedActivity() != null));
        Intent started = shadowOf(scanner).getNextStartedActivity();
        assertEquals(new ComponentName(app, MarkerActivity.class), started.getComponent());
        assertEquals(Uri.parse(invite.webText()), started.getData());
        assertTrue(scanner.isFinishing());
    }

    @Test public void phoneRemoteIsRefusedForAnUnpaidAccount() throws Exception {
        signIn("FREE");
        String invitation =
                PhoneRemoteInvite.create("NL", UUID.randomUUID().toString(), SECRET).webText();
        PhoneRemoteActivity phone = Robolectric.buildActivity(PhoneRemoteActivity.class,
                new Intent(app, PhoneRemoteActivity.class)
                        .putExtra(PhoneRemoteActivity.EXTRA_INVITATION, invitation)).setup().get();
        // A FREE account makes the phone remote finish at once and start MainActivity.
        // MainActivity then shows the notice that RemoteAccessPolicy gives for REFEREE.
        assertTrue(phone.isFinishing());
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), next.getComponent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(RemoteAccessPolicy.required("REFEREE"), notice(main));
    }

    /** Signs in on the stand-in server through the fixed address of node NL. */
    private void signIn(String plan) throws Exception {
        server = new StandInApiServer(0);
        server.createAccount(EMAIL, PASSWORD);
        // FREE gets an expiry of 0, and paid plans get one day ahead: 86_400_000 ms.
        server.setPlan(EMAIL, plan, "FREE".equals(plan) ? 0 : System.currentTimeMillis() + 86_400_000L);
        System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
        // The sentinel tells a callback not yet run apart from a success, which reports null.
        String[] error = {"pending"};
        // The sign-in names node NL's fixed origin, and the property set above sends the request
        // to the local server.
        CloudSync.get(app).signIn(TrustedOrigins.origin("NL"), EMAIL, PASSWORD, done -> error[0] = done);
        assertTrue(await(() -> !"pending".equals(error[0])));
        assertNull(error[0]);
    }

    /** From the launcher through NEW MATCH and the setup to the score screen. */
    private MainActivity scoreScreen(boolean signedIn) throws Exception {
        if (signedIn) signIn("FREE");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Three seconds of looper time let the start screen settle before the offline choice is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        if (decor.findViewWithTag("welcome-continue-offline") != null) {
            click(decor, "welcome-continue-offline");
        }
        click(decor, "NEW MATCH");
        for (int slot = 0; slot < 2; slot++) {
            click(decor, "setup-name-" + slot);
            SetupKeyboardView keyboard = (SetupKeyboardView) decor.findViewWithTag("setup-keyboard");
            keyboard.editor().setText(slot == 0 ? "Ann" : "Bob");
            // Done has no tag of its own here, so click falls back to the keyboard's view
            // described as Done.
            click(decor.findViewWithTag("setup-keyboard"), "Done");
        }
        click(decor, "setup-start");
        assertNotNull(decor.findViewWithTag("match-screen"));
        return activity;
    }

    /** The text of the notice the activity shows, once it shows one; the notice is then removed. */
    private static String notice(MainActivity activity) throws InterruptedException {
        View[] shown = new View[1];
        // Waits for a view tagged app-notice in the notice layer and removes it, so a later call
        // cannot read this notice again.
        await(() -> (shown[0] = activity.noticeDecor().findViewWithTag("app-notice")) != null);
        assertNotNull("a notice shows", shown[0]);
        ((ViewGroup) shown[0].getParent()).removeView(shown[0]);
        // The first three characters of the notice are dropped before comparing, and the rest is
        // the message.
        return ((TextView) shown[0]).getText().toString().substring(3);
    }

    /** Runs the main looper until the condition holds, or for about four seconds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 10 ms real sleep, each running only the looper tasks already due.
        // The result is returned instead of asserted, so callers choose whether to assert.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Clicks the view tagged so, or else the one described so. */
    private static void click(View root, String tagOrDescription) {
        // The tag is tried first, then the content description; if neither matches, get(0) throws.
        View view = root.findViewWithTag(tagOrDescription);
        if (view == null) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, tagOrDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            view = found.get(0);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View root, Class<T> type) {
        // Depth-first, returning the first view of the type, the root included, or null if none.
        if (type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
