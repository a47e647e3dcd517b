/*
 * Runs PRACTICE end to end against a StandInApiServer that the test starts on a free port, reached
 * by setting the CloudSync origin property. The test signs in through CloudSync and shows the
 * notice for a FREE plan. It then grants INDIVIDUAL both on the server and in SyncStore, records
 * attempts, and reads the server's practice records back over raw HTTP with its own token. Worker
 * threads deliver results on the main looper, so waitFor and settle alternate real sleep with
 * looper time.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * PRACTICE from the app's start, against the stand-in API server: an unpaid account gets the
 * "coming soon" notice; once the test gives the account the INDIVIDUAL plan, a player records
 * attempts at BLUE and the records reach the server through PracticeBackup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PracticeFlowTest {
    /** The build points the code's fixed origins at this machine; each test puts that back. */
    private final String originBefore = System.getProperty(CloudSync.ORIGIN_PROPERTY);
    /**
     * The test creates this account on the server itself and then uses it both through CloudSync
     * and through the raw HTTP sign-in.
     */
    private static final String EMAIL = "coach@example.org";
    private static final String PASSWORD = "Cue-ball-147";
    /** A fixed origin of the code; snooker.api.origin sends its requests to the stand-in. */
    private static final String ORIGIN = "https://203.0.113.1";

    @After
    public void clearOrigin() {
        System.setProperty(CloudSync.ORIGIN_PROPERTY, originBefore);
    }

    @Test
    public void unpaidSeesComingSoonAndIndividualRecordsAndBacksUp() throws Exception {
        // Port 0 lets the system choose a free port, and origin() returns the one actually bound;
        // try-with-resources closes the server when the test ends.
        try (StandInApiServer server = new StandInApiServer(0)) {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
            server.createAccount(EMAIL, PASSWORD);
            Context context = RuntimeEnvironment.getApplication();
            CloudSync cloud = CloudSync.get(context);
            // One-element arrays let the callback store results. reported tells a finished sign-in
            // with a null error apart from one still pending.
            String[] error = new String[1];
            boolean[] reported = new boolean[1];
            // The sign-in names the fixed origin, and the property set above sends the request to
            // the local server.
            cloud.signIn(ORIGIN, EMAIL, PASSWORD, failure -> {
                error[0] = failure;
                reported[0] = true;
            });
            waitFor(() -> reported[0]);
            assertNull(error[0]);

            Intent launcher = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            settle();
            View decor = activity.getWindow().getDecorView();
            View offline = decor.findViewWithTag("welcome-continue-offline");
            if (offline != null) {
                offline.performClick();
                settle();
            }

            // The stand-in answers FREE: PRACTICE shows its notice and no practice screen.
            assertFalse(PracticeEntitlements.available());
            View practice = described(decor, "PRACTICE. Coming soon");
            practice.performClick();
            settle();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertNotNull(notice);
            ArrayList<View> message = new ArrayList<>();
            // The notice is matched by its visible text, not by content description, and only
            // needs to contain the phrase.
            notice.getWindow().getDecorView().findViewsWithText(message, "coming soon",
                    View.FIND_VIEWS_WITH_TEXT);
            assertFalse(message.isEmpty());
            notice.dismiss();
            assertNull(decor.findViewWithTag("practice-page"));

            // The test's own call gives the account INDIVIDUAL, on the server and in the store.
            server.setPlan(EMAIL, "INDIVIDUAL", 0);
            SyncStore store = cloud.store;
            SyncStore.Config config = store.serverConfig(ORIGIN);
            store.updateAccount(config, store.accountProfile(ORIGIN).withEntitlement("INDIVIDUAL", 0));
            assertTrue(PracticeEntitlements.available());
            // The same PRACTICE view is tapped again; with the entitlement now available it opens
            // the practice page.
            practice.performClick();
            settle();
            assertNotNull(decor.findViewWithTag("practice-page"));

            // A new player from the picker.
            decor.findViewWithTag("practice-player").performClick();
            settle();
            View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) picker.findViewWithTag("practice-player-search")).setText("Ann");
            picker.findViewWithTag("practice-player-add").performClick();
            TextView player = decor.findViewWithTag("practice-player");
            // The player is added asynchronously, so the test waits for the label to read Ann.
            waitFor(() -> "Ann".contentEquals(player.getText()));

            // BLUE: two pots and a miss.
            decor.findViewWithTag("practice-exercise:practice282-blue").performClick();
            settle();
            decor.findViewWithTag("practice-success").performClick();
            decor.findViewWithTag("practice-success").performClick();
            decor.findViewWithTag("practice-miss").performClick();
            TextView score = decor.findViewWithTag("practice-score");
            // Two successes in three attempts: 2 / 3 is about 66.7%, shown as 67%. The message
            // argument prints the actual text on failure.
            assertTrue(score.getText().toString(),
                    score.getText().toString().startsWith("ATTEMPTS 3 · SUCCESS 2 · 67%"));

            // PracticeBackup sends the session and its three attempts to the server.
            String token = serverSignIn(server.origin());
            JSONArray[] records = new JSONArray[1];
            // Four records means one session and three attempts. The assignment inside the lambda
            // keeps the last fetched array for the loop below.
            waitFor(() -> (records[0] = serverPractice(server.origin(), token)).length() == 4);
            int attempts = 0;
            for (int index = 0; index < 4; index++) {
                JSONObject record = records[0].getJSONObject(index);
                if ("session".equals(record.getString("kind"))) {
                    assertEquals("Ann", record.getString("playerName"));
                    assertEquals("practice282-blue", record.getJSONObject("exercise").getString("id"));
                }
                if ("attempt".equals(record.getString("kind"))) attempts++;
            }
            assertEquals(3, attempts);
            TextView backup = decor.findViewWithTag("practice-backup-status");
            // The status label confirms the backup after the records are already on the server.
            waitFor(() -> "BACKED UP · SERVER 1".contentEquals(backup.getText()));

            // A new exercise keeps the name typed before a ball is chosen.
            decor.findViewWithTag("practice-create").performClick();
            settle();
            ((EditText) decor.findViewWithTag("practice-editor-title")).setText("LONG POT");
            decor.findViewWithTag("practice-tool:1").performClick();
            decor.findViewWithTag("practice-editor-save").performClick();
            settle();
            described(decor, "LONG POT");
        }
    }

    /** A sign-in of the test's own, to read what the account holds on the server. */
    private static String serverSignIn(String origin) throws Exception {
        // The same fixed value is sent as deviceToken and then used as the bearer token for the
        // practice read.
        String token = "practice-flow-test-token-0123456789abcdefgh";
        request(origin + "/v1/account/sign-in", null, new JSONObject().put("email", EMAIL)
                .put("password", PASSWORD).put("deviceToken", token).put("deviceName", "Test"));
        return token;
    }

    private static JSONArray serverPractice(String origin, String token) {
        try {
            // Checked exceptions are wrapped in an unchecked one so this call can run inside a
            // BooleanSupplier.
            return request(origin + "/v1/account/practice?after=0&limit=100", token, null)
                    .getJSONArray("records");
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }

    private static JSONObject request(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null token sends no Authorization header; a null body leaves output off, so the
        // request is a GET.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first view whose description contains text. */
    private static View described(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described " + text, found.isEmpty());
        return found.get(0);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Work runs on worker threads; their results arrive on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of 25 ms real sleep plus 500 ms of looper time, about 15 s of real
        // time, before the final assertion fails the test.
        for (int attempt = 0; attempt < 600 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(condition.getAsBoolean());
    }
}
