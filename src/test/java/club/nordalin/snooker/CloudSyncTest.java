/*
 * Checks CloudSync sign-in and upload against a StandInApiServer started on a free port in the
 * same process. Each test creates the server and the account, takes the application's CloudSync,
 * and calls signIn, sync or request. Callbacks arrive on the main looper, so await pumps it, while
 * store changes made by workers are polled with plain sleeps. The cases are command upload with
 * acknowledgement, a wrong password, an email code asked for once per device, the history download
 * of another device's match, and queued commands the server already holds for a removed, blocked
 * match.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CloudSync as the app starts it, against the stand-in API server running in this process. The
 * tests use the same email, since a device keeps one account across servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String EMAIL = "player@example.org";
    private static final String PASSWORD = "Cue-ball-147";

    @Test
    public void commandsMadeInTheStoreAreUploadedAndAcknowledged() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            server.createAccount(EMAIL, PASSWORD);
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            // A null error from the callback means the sign-in succeeded, and the store's config
            // is then ready to sync.
            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            assertTrue(cloud.store.config().ready());

            // A best-of-3 match with 15 reds and two pots queues commands, so the pending count is
            // above zero before the sync.
            cloud.store.create("Ann", "Bob", 3, 15, 0);
            cloud.store.apply("POT", 1);
            cloud.store.apply("POT", 7);
            assertTrue(cloud.store.pendingCount() > 0);
            cloud.sync();
            // Polls up to 500 times at 20 ms, about ten seconds, until both the commands and the
            // preferences for this origin are uploaded.
            for (int i = 0; i < 500 && (cloud.store.pendingCount() > 0
                    || cloud.store.pendingPreferences(server.origin()) > 0); i++) Thread.sleep(20);

            SyncStore.Status status = cloud.store.currentStatus();
            assertEquals("", status.error);
            assertEquals(0, cloud.store.pendingCount());
            // After acknowledgement the local revision equals the server's, and the error text is
            // empty rather than null.
            assertEquals(status.localRevision, status.revision);
            assertEquals("SYNCED", cloud.syncStatus(server.origin()).state);
        }
    }

    @Test
    public void signInWithAWrongPasswordFails() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            server.createAccount(EMAIL, PASSWORD);
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            String error = await(done -> cloud.signIn(server.origin(), EMAIL, "Wrong-pass-1", done));
            assertEquals("Current password is incorrect.", error);
            // A failed sign-in leaves no pending login and no ready config for this origin.
            assertNull(cloud.store.pendingAccountLogin(server.origin()));
            assertFalse(cloud.store.serverConfig(server.origin()).ready());
        }
    }

    @Test
    public void anAccountWithEmailSignInAsksForTheCodeOnceOnThisDevice() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            server.createAccount(EMAIL, PASSWORD);
            server.setEmailSignIn(EMAIL, true);
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            // With email sign-in on, the password step succeeds but stops at a LOGIN challenge,
            // and the config stays not ready until the code is verified.
            SyncStore.AccountChallenge challenge = cloud.store.pendingAccountChallenge(server.origin());
            assertEquals("LOGIN", challenge.purpose);
            assertFalse(cloud.store.serverConfig(server.origin()).ready());

            // Verifying the server's code for the account makes the account current and clears the
            // challenge.
            assertNull(await(done -> cloud.verifyAccountChallenge(challenge, server.signInCode(EMAIL), done)));
            assertTrue(cloud.store.isAccountCurrent(cloud.store.config()));
            assertNull(cloud.store.pendingAccountChallenge(server.origin()));
            // The verified device is trusted: signing in again needs no code.
            assertNull(await(done -> cloud.signOut(server.origin(), done)));
            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            assertTrue(cloud.store.isAccountCurrent(cloud.store.config()));
        }
    }

    @Test
    public void aFreshInstallSavesTheAccountHistoryOfAnotherDevice() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            server.createAccount(EMAIL, PASSWORD);
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            assertEquals(0, cloud.store.sessionCount());
            // Another tablet of the account saved a match: its CREATE and one pot.
            String token = "other-tablet-token-0123456789abcdefghijklmn";
            // A second installation signs in directly through request with its own installation id
            // and device token; the returned device id is expected later as the match's
            // controller.
            String device = cloud.request(server.origin(), null, "POST", "/v1/account/sign-in", new JSONObject()
                    .put("email", EMAIL).put("password", PASSWORD).put("installationId", "other")
                    .put("deviceToken", token).put("deviceName", "Other tablet")).getString("deviceId");
            String id = UUID.randomUUID().toString();
            long at = System.currentTimeMillis() - 60_000L;
            // The CREATE command carries the match setup and no type. The POT after it names
            // baseRevision 0, leaving the server at revision 1 with two journal entries.
            cloud.request(server.origin(), token, "POST", "/v1/matches/" + id + "/commands", new JSONObject()
                    .put("commandId", "create-1").put("occurredAtMs", at).put("id", id)
                    .put("players", new JSONArray()
                            .put(new JSONObject().put("name", "Ann").put("id", UUID.randomUUID().toString()))
                            .put(new JSONObject().put("name", "Bob").put("id", UUID.randomUUID().toString())))
                    .put("bestOf", 3).put("redsAtStart", 15).put("startingPlayer", 0));
            cloud.request(server.origin(), token, "POST", "/v1/matches/" + id + "/commands", new JSONObject()
                    .put("commandId", "pot-1").put("occurredAtMs", at + 5_000L).put("baseRevision", 0)
                    .put("type", "POT").put("args", new JSONArray().put(1)));

            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            // Polls up to about ten seconds until the downloaded session exists and has an engine.
            for (int i = 0; i < 500 && (cloud.store.receiptSnapshot(id) == null
                    || cloud.store.receiptSnapshot(id).engine == null); i++) Thread.sleep(20);

            SyncStore.Session saved = cloud.store.receiptSnapshot(id);
            assertEquals(1, saved.revision);
            assertEquals(2, saved.journal.size());
            assertEquals(device, saved.controllerDeviceId);
            // A match controlled by another device is saved as read-only history.
            assertTrue(saved.historyReadOnly);
        }
    }

    @Test
    public void queuedCommandsOfARemovedMatchAreSettledByTheServersHistory() throws Exception {
        try (StandInApiServer server = new StandInApiServer(0)) {
            server.createAccount(EMAIL, PASSWORD);
            CloudSync cloud = CloudSync.get(RuntimeEnvironment.getApplication());
            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            SyncStore.Config config = cloud.store.config();
            cloud.store.create("Ann", "Bob", 3, 15, 0);
            String id = cloud.store.currentId();
            cloud.store.apply("POT", 1);
            // After removal the journal is still read back through receiptSnapshot below.
            cloud.store.removeSession(id);
            // The server took every command but its receipts never arrived, and the match is held
            // for review, so uploads skip it.
            for (SyncStore.Command command : cloud.store.receiptSnapshot(id).journal) {
                // Posting each journal command with the session's token through commandRequest
                // puts it on the server while the local queue still lists it.
                cloud.request(config.origin, config.token, "POST", "/v1/matches/" + id + "/commands",
                        CloudSync.commandRequest(command));
            }
            // Blocking the next queued command leaves next() empty, yet the match still counts
            // pending commands.
            cloud.store.block(config, cloud.store.next(config).id, "Held for review.");
            assertNull(cloud.store.next(config));
            assertTrue(cloud.store.pendingCount(id) > 0);

            // Only the server's history can settle these commands, so the pending count of this
            // match must drop to zero.
            cloud.sync();
            for (int i = 0; i < 500 && cloud.store.pendingCount(id) > 0; i++) Thread.sleep(20);
            assertEquals(0, cloud.store.pendingCount(id));
        }
    }

    /** Runs the call and the main looper until its callback reports. */
    private static String await(Consumer<CloudSync.Checked> call) throws InterruptedException {
        // One-element arrays let the lambda record both the error, which may be null, and whether
        // the callback came at all.
        String[] result = new String[1];
        boolean[] reported = new boolean[1];
        call.accept(error -> {
            result[0] = error;
            reported[0] = true;
        });
        // Up to 500 rounds of a 20 ms sleep plus a full idle of the main looper, where the
        // callback runs.
        for (int i = 0; i < 500 && !reported[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", reported[0]);
        return result[0];
    }
}
