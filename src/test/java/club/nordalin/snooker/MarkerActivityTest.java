/*
 * Starts MarkerActivity three times with the same scanned invitation, each time with different
 * account state in CloudSync's SyncStore: no account, a FREE account, then a PRO account. A local
 * JDK HttpServer answers every path under /v1/marker/ with 403 and the code MARKER_REQUIRES_PRO,
 * and any other path with 404 and NOT_FOUND. CloudSync.ORIGIN_PROPERTY points at this server. The
 * first two launches must finish at once and redirect to MainActivity with a message. The third
 * must reach the server and show the mapped refusal. The finally block puts back the property and
 * stops the server.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the cloud marker with a scanned invitation: a guest is sent to sign in, an unpaid account
 * is refused by the plan check, and a refusal of the marker server shows on the entry screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerActivityTest {
    /** The build points the code's fixed origins at this machine; each test puts that back. */
    private final String originBefore = System.getProperty(CloudSync.ORIGIN_PROPERTY);
    /**
     * Fixed invite id and secret, in the form MarkerInvite.create accepts. MarkerInviteTest uses
     * the same pair.
     */
    private static final String INVITE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SECRET = "AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3";

    @Test
    public void invitationReachesSignInAndShowsTheRefusals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MarkerActivity with the shadow package manager, so it resolves as a declared
        // activity while the test builds it.
        ActivityInfo info = new ActivityInfo();
        info.name = MarkerActivity.class.getName(); info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        // One marker route refuses the way the stand-in server refuses an unpaid account.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply depends only on the path prefix. The request method and body are ignored.
            boolean marker = exchange.getRequestURI().getPath().startsWith("/v1/marker/");
            byte[] body = ("{\"error\":{\"code\":\"" + (marker ? "MARKER_REQUIRES_PRO" : "NOT_FOUND")
                    + "\"}}").getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length before the body is written. The
            // exchange is then closed to finish the response.
            exchange.sendResponseHeaders(marker ? 403 : 404, body.length);
            exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        System.setProperty(CloudSync.ORIGIN_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Intent scanned = new Intent(app, MarkerActivity.class)
                    .setData(Uri.parse(MarkerInvite.create("NL", INVITE, SECRET).webText()));

            // A guest goes to the app's sign-in with the code's message.
            assertRedirected(scanned, RemoteAccessPolicy.signIn("MARKER"));

            // A signed-in FREE account is refused by the plan check before anything is sent.
            SyncStore store = CloudSync.get(app).store;
            String origin = TrustedOrigins.origin("NL");
            // Configures a signed-in account directly in the store, so no network request is made
            // for the sign-in.
            SyncStore.PendingAccountLogin login = store.beginAccountLogin(origin, "marker@example.com");
            store.configureAccount(login, UUID.randomUUID().toString(), "Phone", profile(origin, "FREE"));
            // The FREE profile fails the local plan check. The activity redirects before it
            // contacts the server.
            assertRedirected(scanned, RemoteAccessPolicy.required("MARKER"));

            // With a profile that passes the local check, the marker server's refusal is mapped and
            // shown on the entry screen.
            store.updateAccount(store.config(), profile(origin, "PRO"));
            MarkerActivity activity = Robolectric.buildActivity(MarkerActivity.class, scanned).setup().get();
            View decor = activity.getWindow().getDecorView();
            // The expected text is derived from the backend code and status through the same
            // mapping the activity uses.
            String refusal = UserFacingError.display(UserFacingError.backend("MARKER_REQUIRES_PRO", 403));
            // Polls up to 200 times with a 25 ms sleep each time, about five seconds, idling the
            // main looper so that the response is handled.
            for (int i = 0; i < 200 && !shows(decor, refusal); i++) {
                Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("entry screen shows " + refusal, shows(decor, refusal));
            // The server's refusal and the local plan check must read the same, so either path
            // gives the user one message.
            assertEquals(RemoteAccessPolicy.required("MARKER"), refusal);
            activity.finish();
        } finally {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, originBefore);
            server.stop(0);
        }
    }

    /**
     * Builds the activity from the intent. It must finish during setup and start MainActivity,
     * carrying the message under EXTRA_MESSAGE.
     */
    private static void assertRedirected(Intent scanned, String message) {
        MarkerActivity activity = Robolectric.buildActivity(MarkerActivity.class, scanned).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(new ComponentName(activity, MainActivity.class), next.getComponent());
        assertEquals(message, next.getStringExtra(RemoteEntryGate.EXTRA_MESSAGE));
    }

    /**
     * The profile expires one day from now. The last flag is true only for the PRO plan.
     */
    private static SyncStore.AccountProfile profile(String origin, String plan) {
        return new SyncStore.AccountProfile(origin, "marker-account", "marker@example.com", "Marker",
                "", "", "", System.currentTimeMillis() + 86_400_000L, true, plan, "PRO".equals(plan));
    }

    /**
     * Requires isShown, so a matching TextView that is hidden, or inside a hidden parent, does not
     * count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
