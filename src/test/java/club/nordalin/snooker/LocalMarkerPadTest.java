/*
 * Robolectric tests open LocalMarkerPadActivity from a local invitation's QR text, after the phone
 * has been given saved pads and an account. signIn starts a StandInApiServer with a chosen plan,
 * points CloudSync.ORIGIN_PROPERTY at it and signs in through CloudSync. save then writes a pad
 * journal, a metadata file and an admission entry, which the activity finds when it opens. The
 * server and the origin property are shared per test, and stop puts both back afterwards. await
 * polls a condition while draining the main looper, and shows searches the view tree for an exact
 * text.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The marker phone's pad from its start with a local marker invitation: its home pages the
 * journals saved through MarkerPadStore, and the MARKER role is refused, since no activation
 * authority exists; an unpaid account is refused at the door.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMarkerPadTest {
    /** The build points the code's fixed origins at this machine; each test puts that back. */
    private final String originBefore = System.getProperty(CloudSync.ORIGIN_PROPERTY);
    /**
     * One account is created on the server for every sign-in, so both tests use the same
     * credentials.
     */
    private static final String EMAIL = "marker@example.org", PASSWORD = "Cue-ball-147";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn. It stays null if a test fails before signing in, which is why stop checks it.
     */
    private StandInApiServer server;

    /**
     * Runs after each test even when it fails, so a later test never inherits this test's server
     * origin.
     */
    @After public void stop() {
        System.setProperty(CloudSync.ORIGIN_PROPERTY, originBefore);
        if (server != null) server.close();
    }

    /**
     * Opens the first of eight saved pads. The activity must show the role refusal and still let
     * the saved journal be collected. Its menu then leads to the marker home, which lists the
     * other seven.
     */
    @Test public void homePagesSavedJournalsAndTheRoleIsRefused() throws Exception {
        SyncStore.AccountProfile profile = signIn("PRO");
        // Eight pads saved earlier on this phone under the account, the first of them reopened.
        LocalMarkerInvite[] invites = new LocalMarkerInvite[8];
        // Pad i gets a score of i to 0 and player names ending in i, so each saved row can be told
        // apart.
        for (int i = 0; i < invites.length; i++) invites[i] = save(profile, i);
        LocalMarkerPadActivity pad = Robolectric.buildActivity(LocalMarkerPadActivity.class,
                new Intent(app, LocalMarkerPadActivity.class).setData(Uri.parse(invites[0].qrText())))
                .setup().get();
        View decor = pad.getWindow().getDecorView();
        // The expected text goes through the app's own error mapping, so the test follows any
        // change in wording.
        String refusal = UserFacingError.display("Invalid activation authority.");
        assertTrue("the role refusal shows", await(() -> shows(decor, refusal)));

        // The saved journal is collected again, and the menu leads to the marker home.
        assertTrue(await(() -> decor.findViewWithTag("local-marker-collect").isEnabled()));
        decor.findViewWithTag("local-marker-collect").performClick();
        await(() -> decor.findViewWithTag("marker-pad") != null);
        decor.findViewWithTag("marker-pad-menu").performClick();
        // The menu opens as a dialog, so its home entry is looked up in the dialog's window and
        // not in the pad's decor view.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("marker-menu-home").performClick();
        assertTrue(await(() -> decor.findViewWithTag("marker-home") != null));
        // Only the seven pads not reopened are expected here. The await below allows its whole
        // polling budget for the later pages to arrive.
        ViewGroup saved = (ViewGroup) decor.findViewWithTag("marker-home-saved");
        // The other seven, asked five to a page.
        assertTrue("all pages load", await(() -> saved.getChildCount() == 7));
        // A row's text is both upper-cased names with their scores. This checks a row beyond the
        // first page.
        assertTrue(shows(saved, "ANN 2  /  BOB 2"));
        pad.finish();
    }

    /**
     * With a FREE plan the activity finishes during setup and sends the user to MainActivity, with
     * the plan message as an extra.
     */
    @Test public void unpaidAccountIsRefusedTheMarkerRole() throws Exception {
        SyncStore.AccountProfile profile = signIn("FREE");
        LocalMarkerInvite invite = save(profile, 0);
        LocalMarkerPadActivity pad = Robolectric.buildActivity(LocalMarkerPadActivity.class,
                new Intent(app, LocalMarkerPadActivity.class).setData(Uri.parse(invite.qrText())))
                .setup().get();
        assertTrue(pad.isFinishing());
        Intent next = shadowOf(pad).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), next.getComponent());
        assertEquals(RemoteAccessPolicy.required("MARKER"),
                next.getStringExtra(RemoteEntryGate.EXTRA_MESSAGE));
    }

    /** A pad with one score edit, its preview and the account's admission, as a session leaves them. */
    private LocalMarkerInvite save(SyncStore.AccountProfile profile, int index) throws Exception {
        // Fresh ids on every call keep the eight pads of the first test in separate files.
        UUID match = UUID.randomUUID(), assignment = UUID.randomUUID();
        // The journal and metadata files are named after the assignment and generation 1, in this
        // directory under the app's files.
        File directory = new File(app.getFilesDir(), "marker-local/phone");
        MarkerContext anchor = new MarkerContext(match, assignment, 1, 1, 0, "frame-1", 0, "", null);
        // The baseline starts both scores and both second counters at zero, anchored to frame-1 of
        // the match.
        MarkerPadJournal.Baseline baseline =
                new MarkerPadJournal.Baseline(1, new int[] {0, 0}, new int[] {0, 0}, 0, anchor);
        // The try block closes the store, which releases its open lock before the activity reopens
        // the same file.
        try (MarkerPadStore store = new MarkerPadStore(
                new File(directory, assignment + "-1.pad").toPath(), match, assignment, 1, baseline)) {
            // One EDIT_SCORE event setting points to index and 0, timed at 1,000.
            store.appendBatch(Arrays.asList(store.snapshot().next(MarkerPadJournal.Kind.EDIT_SCORE,
                    MarkerPadJournal.map("points", Arrays.asList(index, 0)), 1_000)));
        }
        LocalMarkerInvite invite = LocalMarkerInvite.create(UUID.randomUUID(), match.toString(),
                assignment.toString(), 1);
        // The preview snapshot repeats the edited score, so the home list can show it without
        // reading the journal.
        MarkerPadMetadata.save(new File(directory, assignment + "-1.meta").toPath(), invite,
                new MarkerPadMetadata(new MarkerView.Snapshot(match, null, new String[] {"Ann " + index,
                        "Bob " + index}, new String[] {"", ""}, false, 1, new int[] {index, 0},
                        new int[] {0, 0}, 0, "IN_PLAY", 1, null), 3, true));
        // The admission ties the pad to the signed-in account's federation and account ids. commit
        // writes it synchronously, before the activity starts.
        app.getSharedPreferences("marker-local-admission-v1", Context.MODE_PRIVATE).edit()
                .putString(MarkerPadAccess.key(invite), new JSONObject()
                        .put("federationId", profile.federationId)
                        .put("accountId", profile.globalAccountId).put("hostKey", "").toString())
                .commit();
        return invite;
    }

    /** Signs in on the stand-in server through the fixed address of node NL. */
    private SyncStore.AccountProfile signIn(String plan) throws Exception {
        // Port 0 lets the system pick a free port. The property set below uses it through
        // server.origin().
        server = new StandInApiServer(0);
        server.createAccount(EMAIL, PASSWORD);
        // A FREE plan gets expiry 0. Any other plan expires one day later, because 86,400,000 ms
        // is 24 hours.
        server.setPlan(EMAIL, plan, "FREE".equals(plan) ? 0 : System.currentTimeMillis() + 86_400_000L);
        System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
        CloudSync cloud = CloudSync.get(app);
        // The array holds the text "pending" until the callback runs. The callback reports null on
        // success or an error text otherwise.
        String[] error = {"pending"};
        cloud.signIn(TrustedOrigins.origin("NL"), EMAIL, PASSWORD, done -> error[0] = done);
        assertTrue(await(() -> !"pending".equals(error[0])));
        assertEquals(null, error[0]);
        // Reads back the profile stored for the configured origin, to show that the sign-in
        // reached the store.
        SyncStore.AccountProfile profile = cloud.store.accountProfile(cloud.store.config().origin);
        assertNotNull(profile);
        return profile;
    }

    /**
     * Depth-first search for a TextView with exactly this text. Unlike the check in
     * MarkerActivityTest, it also counts hidden views.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Polls up to 400 times with a 10 ms sleep each time, about four seconds. It idles the main
     * looper between polls so that posted UI work and callbacks run. It returns the last result,
     * so a caller may assert it or ignore it.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
