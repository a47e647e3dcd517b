/*
 * Tests MarkerPadStore on a file named after the session and generation 1, in a temporary folder.
 * A full session round-trips through a reopen and through MarkerLocalArchive. A second open while
 * the first is still open is refused. A flipped last byte is refused by both the archive reader
 * and the store. open(true) passes a baseline to create the pad, and open(false) passes null to
 * reopen an existing one.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarkerPadStoreTest {
    /**
     * The folder is new for each test and removed afterwards, so no pad carries over between
     * tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final UUID match = UUID.randomUUID();
    private final UUID session = UUID.randomUUID();

    private Path pad() { return folder.getRoot().toPath().resolve(session + "-1.pad"); }

    private MarkerPadStore open(boolean create) throws IOException {
        MarkerContext anchor = new MarkerContext(match, session, 1, 1, 0, "frame-1", 0, "", null);
        return new MarkerPadStore(pad(), match, session, 1,
                create ? new MarkerPadJournal.Baseline(1, new int[] {0, 0}, new int[] {0, 0}, 0, anchor) : null);
    }

    /**
     * Records a select and a score edit with timing samples, acknowledges them and pauses timing.
     * It then checks that the archive reader and a reopened store both see the same chain, score,
     * cloud sequence and timing.
     */
    @Test public void savedPadSurvivesReopenAndReadsInTheArchive() throws Exception {
        String chain;
        try (MarkerPadStore store = open(true)) {
            MarkerPadJournal.Event select = store.snapshot().next(MarkerPadJournal.Kind.SELECT,
                    MarkerPadJournal.map("side", 1), 1_000);
            store.append(select, new MarkerPadTiming.Sample("7", 1_000));
            MarkerPadJournal.Event edit = store.snapshot().next(MarkerPadJournal.Kind.EDIT_SCORE,
                    MarkerPadJournal.map("points", Arrays.asList(8, 0)), 2_000);
            // The batch repeats the select already appended above. The head still ends at sequence
            // 2, as the assertions below require.
            store.appendBatch(Arrays.asList(select, edit));
            store.verifyOpening(true);
            MarkerPadJournal saved = store.snapshot();
            // Acknowledges up to sequence 2 with the chain hash, then up to 1 with the hash at 1.
            // Only the second sets the cloud sequence, which reads 1 later.
            store.acknowledge(false, 2, saved.chainHash());
            store.acknowledge(true, 1, saved.hashAt(1));
            store.pauseTiming(true, new MarkerPadTiming.Sample("7", 3_000));
            chain = saved.chainHash();
        }
        // After close, no temporary .pending or .bak file may be left beside the pad.
        assertFalse(Files.exists(Path.of(pad() + ".pending")));
        assertFalse(Files.exists(Path.of(pad() + ".bak")));

        MarkerLocalArchive.SavedPad archived = MarkerLocalArchive.statisticsPad(pad(), match.toString(), session.toString(), 1);
        assertEquals(2, archived.journal.sequence());
        assertEquals(chain, archived.journal.chainHash());
        assertEquals(1, archived.cloud);
        assertTrue(archived.journal.baseline.openingVerified);

        try (MarkerPadStore store = open(false)) {
            MarkerPadJournal reopened = store.snapshot();
            assertEquals(chain, reopened.chainHash());
            assertEquals(8, reopened.state().points(0));
            assertEquals(2, store.headSequence());
            assertEquals(1, store.cloudSequence());
            // Two samples are stored, the one at 1,000 and the one at 3,000, and the second leaves
            // timing paused.
            assertEquals(2, store.timing().json().size());
            assertTrue(store.timing().snapshot(reopened, null).paused);
        }
    }

    /**
     * While one store is open, a second open fails with this message. The first store can still
     * write afterwards, and a reopen after close sees its one event.
     */
    @Test public void secondOpenIsRefused() throws Exception {
        try (MarkerPadStore store = open(true)) {
            try {
                open(false).close();
                fail("A second open must fail.");
            } catch (IOException expected) {
                assertEquals("Marker session is already open.", expected.getMessage());
            }
            store.appendBatch(Collections.singletonList(store.snapshot().next(
                    MarkerPadJournal.Kind.SELECT, MarkerPadJournal.map("side", 1), 5)));
        }
        try (MarkerPadStore again = open(false)) {
            assertEquals(1, again.snapshot().sequence());
        }
    }

    @Test public void corruptTrailerIsRefused() throws Exception {
        open(true).close();
        byte[] bytes = Files.readAllBytes(pad());
        // Flipping the lowest bit of the last byte damages the trailer checksum without changing
        // the file's length.
        bytes[bytes.length - 1] ^= 1;
        Files.write(pad(), bytes);
        try {
            MarkerLocalArchive.statisticsPad(pad(), match.toString(), session.toString(), 1);
            fail("The archive must refuse a corrupt trailer.");
        } catch (IOException expected) {
            assertEquals("Saved record checksum differs.", expected.getMessage());
        }
        try {
            // Even with a baseline to create from, the store refuses an existing corrupt file
            // instead of replacing it.
            open(true).close();
            fail("The store must refuse a corrupt trailer.");
        } catch (IOException expected) {
            assertEquals("Saved record checksum differs.", expected.getMessage());
        }
    }
}
