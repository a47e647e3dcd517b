/*
 * Robolectric tests that drive MainActivity through its real screens against StandInApiServer in
 * the same process. They cover account creation and sign-in, the API toggle and server picker,
 * PRO, update download and install, announcements and legacy pairing. Each test points
 * CloudSync.ORIGIN_PROPERTY at its server, starts from the launcher intent, clicks views found by
 * tag, text or description, and uses await to let worker threads and the main looper run until the
 * expected state appears. localOnly and restore bracket every test.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account screens from the app's start against the stand-in API server in this process; the
 * app's fixed origins reach it through snooker.api.origin. Any request to another address is
 * sent to a closed local port, so nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccountFlowTest {
    /** The build points the code's fixed origins at this machine; each test puts that back. */
    private final String originBefore = System.getProperty(CloudSync.ORIGIN_PROPERTY);
    private static final String EMAIL = "player@example.org";
    /**
     * The same password creates the account, signs in again and later links SERVER 2.
     */
    private static final String PASSWORD = "Cue-ball-147";

    /**
     * A fresh folder per test holds the APK and the published update files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ProxySelector saved;

    @Before
    public void localOnly() throws Exception {
        // Kept so restore can put the JVM-wide selector back for later tests.
        saved = ProxySelector.getDefault();
        int closed;
        // Binding port 0 gets a free loopback port, and closing the socket at once leaves that
        // port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return "127.0.0.1".equals(uri.getHost()) ? List.of(Proxy.NO_PROXY) : List.of(new Proxy(
                        Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closed)));
            }
            // Failures surface through the caller's own exception; no other proxy is offered.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException failure) { }
        });
        // AppUpdater keeps one instance per process, but each test has its own application.
        Field instance = AppUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Writing null into the private field through reflection makes the next AppUpdater.get
        // start afresh for this test's application.
        instance.set(null, null);
    }

    @After
    public void restore() {
        ProxySelector.setDefault(saved);
        // This runs even when a test fails, so the next test never starts against a closed
        // server's origin.
        System.setProperty(CloudSync.ORIGIN_PROPERTY, originBefore);
    }

    @Test
    public void accountIsCreatedSignedOutAndSignedInAgainThenApiAndPro() throws Exception {
        // Port 0 lets the server pick a free port, and try-with-resources closes it when the test
        // ends.
        try (StandInApiServer server = new StandInApiServer(0)) {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
            MainActivity activity = start();
            View decor = activity.getWindow().getDecorView();
            CloudSync cloud = CloudSync.get(activity);
            // A fresh start may show the welcome screen; otherwise the row holding the home
            // account email is clicked instead.
            View welcome = decor.findViewWithTag("welcome-sign-in");
            if (welcome != null) welcome.performClick();
            else ((View) decor.findViewWithTag("home-account-email").getParent()).performClick();
            settle();

            // The create form is opened first, and its three fields are found by content
            // description.
            labelled(decor, "CREATE ACCOUNT").performClick();
            settle();
            field(decor, "Email").setText(EMAIL);
            field(decor, "Password").setText(PASSWORD);
            field(decor, "Repeat password").setText(PASSWORD);
            decor.findViewWithTag("auth-submit").performClick();
            // Both conditions are needed: the store reports the session as current and the account
            // screen has been drawn.
            await(() -> signedIn(cloud) && decor.findViewWithTag("account-email") != null);

            labelled(decor, "SIGN OUT").performClick();
            // After signing out, the linked account screen asks for the password again.
            await(() -> decor.findViewWithTag("linked-account-email") != null);
            assertFalse(signedIn(cloud));
            // A wrong password goes to the server first and must leave the user signed out, with
            // the server's message shown.
            field(decor, "Password").setText("Wrong-pass-1");
            decor.findViewWithTag("auth-submit").performClick();
            TextView refused = decor.findViewWithTag("account-form-error");
            await(() -> refused.getVisibility() == View.VISIBLE);
            assertEquals("Current password is incorrect.", refused.getText().toString());
            assertFalse(signedIn(cloud));
            field(decor, "Password").setText(PASSWORD);
            decor.findViewWithTag("auth-submit").performClick();
            await(() -> signedIn(cloud) && decor.findViewWithTag("account-email") != null);

            // API: the toggle pauses and resumes the server, and the account's links are shown.
            labelled(decor, "API").performClick();
            settle();
            SettingToggleView api = (SettingToggleView) ((ViewGroup) decor
                    .findViewWithTag("profile-api-toggles")).getChildAt(0);
            // The first child of the toggle group is the API switch; two clicks turn broadcasting
            // off and back on.
            api.performClick();
            assertFalse(cloud.broadcastEnabled());
            assertEquals("API_OFF", cloud.syncStatus(cloud.store.config().origin).state);
            api.performClick();
            assertTrue(cloud.broadcastEnabled());
            // The overlay link must carry the account path and the 1080 resolution query.
            View board = decor.findViewWithTag("broadcast-link-match-scoreboard");
            String link = ((TextView) board.findViewWithTag("broadcast-link-address")).getText().toString();
            assertTrue(link, link.startsWith("https://public-a.example/overlay/account/"));
            assertTrue(link, link.endsWith("?resolution=1080"));

            // The server picker: SERVER 1 is current; SERVER 2 needs PRO, so nothing changes.
            String first = cloud.store.config().origin;
            assertEquals(TrustedOrigins.origin("NL"), first);
            assertTrue(described(decor, "SERVER 1").getContentDescription().toString().contains(", selected"));
            described(decor, "SERVER 2").performClick();
            settle();
            // Without PRO the picker only shows the ServerAccessPolicy.REQUIRED notice, with its
            // marker prefix, and keeps the origin.
            assertEquals("!  " + ServerAccessPolicy.REQUIRED, notice(activity));
            assertEquals(first, cloud.store.config().origin);

            // PRO from home: the stand-in answers unpaid, without a trial and without an error.
            activity.onBackPressed();
            settle();
            TextView plan = decor.findViewWithTag("home-brand-plan");
            assertEquals("TRY PRO!", plan.getText().toString());
            plan.performClick();
            settle();
            assertNotNull(decor.findViewWithTag("pro-offers-viewport"));
            // CloudSync answers in order: once this request is back, the panel's own is too.
            JSONObject[] answer = new JSONObject[1];
            cloud.benefits(cloud.store.config().origin, "GET", "/v1/account/pro", null,
                    (body, error) -> answer[0] = body);
            await(() -> answer[0] != null);
            assertEquals("FREE", answer[0].getString("plan"));
            assertFalse(answer[0].getJSONObject("trial").getBoolean("eligible"));
            // An unpaid account without a trial must leave both the status and the trial action
            // hidden.
            assertEquals(View.GONE, decor.findViewWithTag("pro-status").getVisibility());
            assertEquals(View.GONE, decor.findViewWithTag("pro-trial-action").getVisibility());

            // With PRO (the test's own call), SERVER 2 in the picker opens its LINK SERVER 2 form;
            // the account's password links it, which selects it and lists this device there. The
            // picker then switches between the two connected servers.
            long expires = System.currentTimeMillis() + 86_400_000L;
            // The plan is set both on the server and in the local profile, so the two sides agree
            // without a refresh; it expires a day from now.
            server.setPlan(EMAIL, "PRO", expires);
            cloud.store.updateAccount(cloud.store.config(), cloud.store.accountProfile(first)
                    .withEntitlement("PRO", expires));
            // Two backs leave the PRO panel and home's previous screen; the profile and API
            // screens are then reopened so they draw with the new plan.
            activity.onBackPressed();
            settle();
            activity.onBackPressed();
            settle();
            ((View) decor.findViewWithTag("home-account-email").getParent()).performClick();
            settle();
            labelled(decor, "API").performClick();
            settle();
            described(decor, "SERVER 2").performClick();
            settle();
            field(decor, "Password").setText(PASSWORD);
            labelled(decor, "LINK SERVER 2").performClick();
            // The wait covers both the RU origin becoming current and the device list showing this
            // device.
            await(() -> TrustedOrigins.origin("RU").equals(cloud.store.config().origin)
                    && decor.findViewWithTag("profile-device-name") != null);
            // Each pass reopens the API screen and picks a server, then waits until the store's
            // origin matches it.
            for (String target : new String[] {"NL", "RU"}) {
                labelled(decor, "API").performClick();
                settle();
                described(decor, "NL".equals(target) ? "SERVER 1" : "SERVER 2").performClick();
                await(() -> TrustedOrigins.origin(target).equals(cloud.store.config().origin));
            }
        }
    }

    @Test
    public void offeredUpdateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        File updates = folder.newFolder("updates");
        // 64 KB from a fixed seed make a reproducible APK body.
        byte[] bytes = new byte[64 * 1024];
        new Random(147).nextBytes(bytes);
        File apk = folder.newFile("snooker.apk");
        Files.write(apk.toPath(), bytes);
        // publish writes the signed manifest and the APK into updates for version code 2, named
        // 1.0.1.
        StandInUpdateSigner.publish(apk, updates, 2, "1.0.1", "Faster sync.");
        // The expected hash uses the updater's own hex form, so it can be compared with file names
        // and URIs directly.
        String sha = UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(bytes));

        // The device's package manager reads the new APK as this app at 1.0.1, with its signer.
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // The installed app and the archive share one SigningInfo, so the signer check sees
        // matching certificates.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {1, 4, 7})});
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.0.1";
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        File verified = new File(app.getFilesDir(), "verified-updates");
        // The archive is registered under both the partial and the final file name in
        // verified-updates, so a check of either file reads it as this app at 1.0.1.
        for (String name : new String[] {sha + ".part", sha + ".apk"}) {
            shadowOf(packages).setPackageArchiveInfo(new File(verified, name).getAbsolutePath(), archive);
        }

        // The second argument lets the server serve the published update files.
        try (StandInApiServer server = new StandInApiServer(0, updates)) {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
            server.createAccount(EMAIL, PASSWORD);
            CloudSync cloud = CloudSync.get(app);
            boolean[] done = new boolean[1];
            // Signing in before start means home opens already signed in, with the profile row
            // present.
            cloud.signIn(TrustedOrigins.origin("NL"), EMAIL, PASSWORD, error -> done[0] = error == null);
            await(() -> done[0]);
            MainActivity activity = start();
            View decor = activity.getWindow().getDecorView();

            // The version in the profile opens the update screen, which checks at once.
            ((View) decor.findViewWithTag("home-account-email").getParent()).performClick();
            settle();
            decor.findViewWithTag("about-version").performClick();
            settle();
            TextView status = decor.findViewWithTag("update-status");
            // The check starts when the update screen opens, so no button is pressed before this
            // status appears.
            await(() -> "UPDATE AVAILABLE: 1.0.1".equals(status.getText().toString()));
            labelled(decor, "DOWNLOAD").performClick();
            await(() -> "READY TO INSTALL".equals(status.getText().toString()));
            assertEquals("READY", AppUpdater.get(activity).snapshot().state);

            labelled(decor, "INSTALL").performClick();
            // INSTALL must hand the finished APK to the system installer as a content Uri named by
            // its hash, with read permission granted.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            Uri uri = Uri.parse("content://club.nordalin.snooker.updates/apk/" + sha + ".apk");
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(uri, install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Registering UpdateApkProvider under the updates authority lets the test read the Uri
            // back and compare every byte with the published ones.
            Robolectric.setupContentProvider(UpdateApkProvider.class, app.getPackageName() + ".updates");
            try (InputStream served = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(bytes, served.readAllBytes());
            }
        }
    }

    @Test
    public void announcementsOfTheAccountAreShownAndAcknowledged() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
            server.createAccount(EMAIL, PASSWORD);
            String[] titles = {"Club night", "New tables"};
            for (String title : titles) {
                // Random ids keep the two announcements distinct on the server.
                server.announce(EMAIL, new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("title", title).put("body", "See you at the club."));
            }
            // Signing in through CloudSync before start lets home fetch the announcements on its
            // first load.
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            boolean[] done = new boolean[1];
            cloud.signIn(TrustedOrigins.origin("NL"), EMAIL, PASSWORD, error -> done[0] = error == null);
            await(() -> done[0]);
            start();

            // Each is shown once on home and closed with its OK, which acknowledges it.
            for (String title : titles) {
                // Each round waits for the next dialog to be showing, checks that it holds the
                // expected title and presses OK.
                await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ArrayList<View> shown = new ArrayList<>();
                dialog.getWindow().getDecorView().findViewsWithText(shown, title, View.FIND_VIEWS_WITH_TEXT);
                assertFalse(title, shown.isEmpty());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
            }
            // CloudSync answers in order: this listing follows the last acknowledgement.
            JSONObject[] listed = new JSONObject[1];
            cloud.benefits(cloud.store.config().origin, "GET", "/v1/account/announcements", null,
                    (body, error) -> listed[0] = body);
            await(() -> listed[0] != null);
            // An empty list proves that both OK presses reached the server as acknowledgements.
            assertEquals(0, listed[0].getJSONArray("announcements").length());
        }
    }

    @Test
    public void legacyConnectionPairsWithTheCodeAtTheEnteredAddress() throws Exception {
        // No origin property is set here: the address typed into the dialog is what reaches the
        // server.
        try (StandInApiServer server = new StandInApiServer(0)) {
            MainActivity activity = start();
            // Opens the legacy dialog directly rather than through a menu.
            activity.showLegacyConnection();
            settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            View window = dialog.getWindow().getDecorView();
            ((EditText) window.findViewWithTag("legacy-address")).setText(server.origin());
            ((EditText) window.findViewWithTag("legacy-code")).setText("1234-ABCD");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TextView error = window.findViewWithTag("legacy-error");
            await(() -> error.getVisibility() == View.VISIBLE);
            // A wrong code gets the CODE_REJECTED message for status 403, and the dialog stays
            // open.
            assertEquals(UserFacingError.backend("CODE_REJECTED", 403), error.getText().toString());

            ((EditText) window.findViewWithTag("legacy-code")).setText(server.pairingCode());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            CloudSync cloud = CloudSync.get(activity);
            await(() -> !dialog.isShowing());
            assertEquals(server.origin(), cloud.store.config().origin);
            assertTrue(cloud.store.config().ready());
            // The store then holds the typed origin, is ready, and is not an account session.
            assertFalse(cloud.store.config().accountSession);
        }
    }

    /**
     * Starts from the launcher intent so MainActivity sees a normal app start, then settles the
     * looper.
     */
    private static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        return activity;
    }

    /**
     * Signed in means the store's account matches its current config.
     */
    private static boolean signedIn(CloudSync cloud) {
        return cloud.store.isAccountCurrent(cloud.store.config());
    }

    /** The shown view whose text is exactly label. */
    private static View labelled(View decor, String label) {
        // findViewsWithText matches case-insensitive substrings, so the exact equals check and
        // isShown pick the visible view with exactly this label.
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && label.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("No " + label);
    }

    /** The first view whose description contains text. */
    private static View described(View decor, String text) {
        // Descriptions match by substring, so SERVER 1 also finds a view described as SERVER 1,
        // selected.
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described " + text, found.isEmpty());
        return found.get(0);
    }

    /** The text of the notice MainActivity shows. */
    private static String notice(MainActivity activity) {
        TextView shown = activity.noticeDecor().findViewWithTag("app-notice");
        assertNotNull(shown);
        return shown.getText().toString();
    }

    /** The credential field with this hint. */
    private static EditText field(View decor, String hint) {
        // Fields are found by content description, then narrowed to a shown EditText whose
        // description equals hint exactly.
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, hint, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view instanceof EditText && view.isShown()
                    && hint.contentEquals(view.getContentDescription())) return (EditText) view;
        }
        throw new AssertionError("No field " + hint);
    }

    /** Lets the worker threads and the main looper run until condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each giving 20 ms of real time to worker threads and 100 ms of looper
        // time; that is about 10 s of real time before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A final settle runs work that the last round queued, before the condition is checked
        // once more.
        settle();
        assertTrue(condition.getAsBoolean());
    }

    private static void settle() {
        // Runs every main-looper task due within the next three seconds of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
