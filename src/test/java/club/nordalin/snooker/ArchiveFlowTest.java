/*
 * Drives the app end to end under Robolectric in a landscape tablet configuration. Each test
 * launches MainActivity from its launcher intent, reaches the archive through the MATCHES button
 * and checks what the screens show. The first test builds a match through the SyncStore of
 * CloudSync and then walks, in order, the statistics, share preview, log, delete with undo and the
 * players screen. The order matters because each step starts from the view the previous one left.
 * The second test points CloudSync at a local API server through a system property, signs in and
 * waits for a downloaded archive to appear. The helpers find views by content description and pump
 * the main looper, because results come back there from worker threads.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A finished match from the app's start: the archive lists it, opens its statistics, log and share
 * image, removes it and brings it back with undo; the players screen counts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ArchiveFlowTest {
    @Test
    public void finishedMatchInArchiveAndPlayers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ShareImageActivity is not in the manifest yet; this makes its component resolvable.
        ActivityInfo share = new ActivityInfo();
        share.name = ShareImageActivity.class.getName();
        share.packageName = context.getPackageName();
        shadowOf(context.getPackageManager()).addOrUpdateActivity(share);

        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Lets posted startup work run before any view is looked up.
        settle();
        View decor = activity.getWindow().getDecorView();
        View offline = decor.findViewWithTag("welcome-continue-offline");
        // The welcome screen may be absent; when its offline button exists, clicking it reaches
        // home, otherwise home is already showing.
        if (offline != null) {
            offline.performClick();
            settle();
        }

        // A one-frame match, scored and finished through the store as the score screen does.
        SyncStore store = CloudSync.get(context).store;
        // Two sides with one player each, snooker, best of 1 frame with 15 reds, so a single
        // awarded frame ends the match.
        store.createRefereeMatch(new String[][] {{"Ann"}, {"Bob"}}, MatchEngine.Mode.SNOOKER,
                MatchEngine.Format.BEST_OF, 1, 15, 0, new int[2]);
        String id = store.current().id;
        // Each event is stamped one second after the previous one, counting from the match's last
        // event time, so the log keeps them in a fixed order.
        long at = store.current().lastEventMs;
        store.applyAt("PLAY", new Object[0], at + 1_000);
        store.applyAt("POT", new Object[] {1}, at + 2_000);
        store.applyAt("POT", new Object[] {7}, at + 3_000);
        store.applyAt("FOUL", new Object[] {4, 0, false}, at + 4_000);
        // Awarding the frame to side 0 ends a best-of-one match, which matchComplete on the
        // returned state confirms.
        assertTrue(store.applyAt("AWARD_FRAME", new Object[] {0}, at + 5_000)
                .getState().matchComplete);

        // Statistics, then a share image of the page, which opens the share preview.
        archiveStatistics(decor, id);
        settle();
        // The long press starts ShareImageActivity, but Robolectric only records started
        // activities, so the preview is built by hand from the captured intent.
        described(decor, "Hold to share this page").performLongClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(context, ShareImageActivity.class), started.getComponent());
        ShareImageActivity preview = Robolectric.buildActivity(ShareImageActivity.class, started)
                .setup().get();
        View page = preview.getWindow().getDecorView();
        TextView status = page.findViewWithTag("share-status");
        page.findViewWithTag("share-save").performClick();
        // Saving finishes off the main thread, so the test polls until the status text begins with
        // Saved.
        waitFor(() -> status.getText().toString().startsWith("Saved"));

        // The log of the same match, then back to the archive.
        described(decor, "Match log").performClick();
        waitFor(() -> decor.findViewWithTag("match-log-score") != null);
        // Two back presses: the first leaves the log, the second leaves the statistics page, which
        // the null check confirms, landing on the list whose rows are tagged with match ids.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertNull(decor.findViewWithTag("match-statistics-page"));
        View row = decor.findViewWithTag(id);
        assertNotNull(row);

        // Removed after confirmation, and restored with undo.
        row.findViewWithTag("match-list-icon:delete").performClick();
        // The delete icon asks for confirmation first; the positive button of the latest dialog
        // confirms it.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal must show both as the store flag and as the row leaving the list, so the wait
        // needs both.
        waitFor(() -> store.isRemoved(id) && decor.findViewWithTag(id) == null);
        described(decor, "Restore match").performClick();
        waitFor(() -> !store.isRemoved(id) && decor.findViewWithTag(id) != null);

        // The players screen: Ann won the one match, Bob lost it.
        activity.onBackPressed();
        // Back from the archive to home, where PLAYERS opens the players screen.
        settle();
        described(decor, "PLAYERS").performClick();
        settle();
        // Rows are tagged with PlayerStats.key of the name, and figures returns played then won,
        // so the winner shows 1 and 1 and the loser 1 and 0.
        assertEquals(List.of("1", "1"), figures(decor.findViewWithTag(PlayerStats.key("Ann"))));
        assertEquals(List.of("1", "0"), figures(decor.findViewWithTag(PlayerStats.key("Bob"))));
    }

    @Test
    public void archiveOfAnotherSystemIsListedAfterTheHistoryDownload() throws Exception {
        // The previous origin is saved here and put back in finally, so later tests in the same
        // JVM see it unchanged.
        String origin = System.getProperty(CloudSync.ORIGIN_PROPERTY);
        // Port 0 lets the server take a free port, which origin() then reports.
        try (StandInApiServer server = new StandInApiServer(0)) {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, server.origin());
            server.createAccount("player@example.org", "Cue-ball-147");
            String id = UUID.randomUUID().toString();
            // The server stores the archive for this account under a random id, which later
            // identifies its row in the list.
            server.archive("player@example.org", archive(id));
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            // The one-element array lets the callback write its answer; "pending" marks that none
            // has come yet, and null means success.
            String[] error = {"pending"};
            cloud.signIn(TrustedOrigins.origin("NL"), "player@example.org", "Cue-ball-147",
                    done -> error[0] = done);
            waitFor(() -> !"pending".equals(error[0]));
            assertNull(error[0]);

            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            settle();
            View decor = activity.getWindow().getDecorView();
            // The archives come with the account's history download after the sign-in.
            waitFor(() -> {
                try {
                    // Reading the session may throw while the downloaded record is not yet
                    // readable; that counts as not ready, and the poll goes on.
                    return cloud.store.session(id) != null;
                } catch (IOException unreadable) {
                    return false;
                }
            });
            // Opens the statistics page for the downloaded archive, proving it is listed like a
            // local match.
            archiveStatistics(decor, id);
        } finally {
            System.setProperty(CloudSync.ORIGIN_PROPERTY, origin);
        }
    }

    /**
     * A one-frame match of another system as ExternalArchiveJson reads it: Ann won 70-20, and no
     * figure beyond the score was recorded.
     */
    private static JSONObject archive(String id) throws Exception {
        // Every metric gets the same unknown entry for both sides. Safety, fouls and long pots are
        // EXCLUDED under OWNER_POLICY, matching the exclusions list; totalSuccess is UNKNOWN as
        // AMBIGUOUS_SEMANTICS; the rest are UNKNOWN as NOT_RECORDED.
        JSONObject statistics = new JSONObject();
        for (String metric : new String[] {"pointsPotted", "ballsPotted", "highestBreak",
                "observedShots", "ballsByColour", "breaks", "qualifyingVisits", "potSuccess",
                "shotTiming", "reportedAverageShotMillis", "timeAtTableMillis", "safety", "fouls",
                "longPots", "totalSuccess"}) {
            boolean excluded = metric.equals("safety") || metric.equals("fouls") || metric.equals("longPots");
            JSONObject side = unknown(excluded ? "EXCLUDED" : "UNKNOWN", excluded ? "OWNER_POLICY"
                    : metric.equals("totalSuccess") ? "AMBIGUOUS_SEMANTICS" : "NOT_RECORDED");
            // The same object is put twice, one entry per participant, and its array position is
            // the side.
            statistics.put(metric, new JSONArray().put(side).put(side));
        }
        // A 64-character hex string fills all three SHA-256 fields.
        String digest = "ab".repeat(32);
        JSONArray players = new JSONArray();
        for (String name : new String[] {"Ann", "Bob"}) {
            players.put(new JSONObject().put("sourcePlayerId", JSONObject.NULL).put("name", name)
                    .put("countryCode", "GB-SCT"));
        }
        // Only the date is known, with DATE_ONLY precision and null times. The result repeats the
        // single frame: winner 0, frames won 1 to 0, score 70 to 20.
        return new JSONObject().put("schemaVersion", 1).put("kind", "EXTERNAL_ARCHIVE")
                .put("archiveId", id).put("revision", 1)
                .put("source", new JSONObject().put("provider", "SNOOKERON").put("namespace", "club")
                        .put("matchId", "1").put("recordSha256", digest).put("archiveSha256", digest)
                        .put("transformVersion", "snookeron-v1").put("decisionsSha256", digest))
                .put("played", new JSONObject().put("date", "2026-11-01").put("timezone", JSONObject.NULL)
                        .put("startedAtMs", JSONObject.NULL).put("endedAtMs", JSONObject.NULL)
                        .put("precision", "DATE_ONLY"))
                .put("participants", players)
                .put("competition", new JSONObject().put("mode", "SNOOKER").put("format", "BEST_OF")
                        .put("scheduledFrames", 1).put("redsAtStart", 15))
                .put("result", new JSONObject().put("status", "FINISHED").put("outcome", "WIN")
                        .put("winner", 0).put("framesWon", new JSONArray().put(1).put(0))
                        .put("frameResultsComplete", true))
                .put("frames", new JSONArray().put(new JSONObject().put("number", 1)
                        .put("sourceFrameId", JSONObject.NULL).put("scores", new JSONArray().put(70).put(20))
                        .put("winner", 0).put("resultOnly", false)
                        .put("duration", unknown("UNKNOWN", "NOT_RECORDED")).put("statistics", statistics)))
                .put("matchStatistics", statistics)
                .put("exclusions", new JSONArray().put("SAFETY").put("FOULS").put("LONG_POTS"))
                .put("notes", new JSONArray());
    }

    /**
     * Shape of an entry with no figure: a status, a null value, the reason and empty evidence.
     */
    private static JSONObject unknown(String status, String reason) throws Exception {
        return new JSONObject().put("status", status).put("value", JSONObject.NULL).put("reason", reason)
                .put("evidence", new JSONArray());
    }

    /** MATCHES on home, then the statistics of the listed match id. */
    private static void archiveStatistics(View decor, String id) throws InterruptedException {
        // Each step is followed by settle or waitFor, because the list and the statistics page
        // fill in from posted work.
        described(decor, "MATCHES").performClick();
        settle();
        View row = decor.findViewWithTag(id);
        assertNotNull(row);
        row.findViewWithTag("match-list-icon:stats").performClick();
        waitFor(() -> decor.findViewWithTag("match-statistics-page") != null);
    }

    /** The view described as text, else the first whose description contains it. */
    private static View described(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches descriptions that contain the text, ignoring case, so more
        // than one view can be found.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described " + text, found.isEmpty());
        for (View view : found) {
            // An exact match wins; for example, asking for "Match log" prefers that view over one
            // whose longer description merely contains it.
            if (text.contentEquals(view.getContentDescription())) return view;
        }
        return found.get(0);
    }

    /** Matches played and won, the first two of the four figures that end a player's row. */
    private static List<String> figures(View row) {
        assertNotNull(row);
        ArrayList<String> texts = new ArrayList<>();
        // The row must be a ViewGroup, and only its direct TextView children count.
        ViewGroup group = (ViewGroup) row;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        // The last four texts are the figures, and the first two of them are kept; for texts
        // [name, 1, 1, a, b], subList(1, 3) gives [1, 1]. Fewer than four texts throws.
        return texts.subList(texts.size() - 4, texts.size() - 2);
    }

    private static void settle() {
        // Advances the main looper's clock by three seconds, running everything posted within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Work runs on worker threads; their results arrive on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each a 25 ms real sleep so workers progress and 100 ms of looper time
        // to deliver their results: about 5 s of wall time and 20 s of looper time before the
        // final assertion.
        for (int attempt = 0; attempt < 200 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
