package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CloudSync as the app starts it, against the stand-in API server running in this process. Both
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
            assertNull(await(done -> cloud.signIn(server.origin(), EMAIL, PASSWORD, done)));
            assertTrue(cloud.store.config().ready());

            cloud.store.create("Ann", "Bob", 3, 15, 0);
            cloud.store.apply("POT", 1);
            cloud.store.apply("POT", 7);
            assertTrue(cloud.store.pendingCount() > 0);
            cloud.sync();
            for (int i = 0; i < 500 && (cloud.store.pendingCount() > 0
                    || cloud.store.pendingPreferences(server.origin()) > 0); i++) Thread.sleep(20);

            SyncStore.Status status = cloud.store.currentStatus();
            assertEquals("", status.error);
            assertEquals(0, cloud.store.pendingCount());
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
            assertNull(cloud.store.pendingAccountLogin(server.origin()));
            assertFalse(cloud.store.serverConfig(server.origin()).ready());
        }
    }

    /** Runs the call and the main looper until its callback reports. */
    private static String await(Consumer<CloudSync.Checked> call) throws InterruptedException {
        String[] result = new String[1];
        boolean[] reported = new boolean[1];
        call.accept(error -> {
            result[0] = error;
            reported[0] = true;
        });
        for (int i = 0; i < 500 && !reported[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", reported[0]);
        return result[0];
    }
}
