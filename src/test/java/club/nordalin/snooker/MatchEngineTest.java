/*
 * Checks MatchEngine through MatchCommands and its saved form. The first test drives a one-frame
 * snooker match with named commands, each of which returns the engine to continue with. It then
 * serializes that engine and reads it back through readSaved. The second test shows readSaved
 * refusing a serialized javax.security class with InvalidClassException.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;

public class MatchEngineTest {
    /**
     * Every command goes through MatchCommands.apply at the fixed time 2000 ms; callers must
     * reassign the returned engine, because the helper does not change the one passed in.
     */
    private static MatchEngine run(MatchEngine engine, String type, Object... arguments) {
        return MatchCommands.apply(engine, type, arguments, 2_000L);
    }

    /**
     * Closing the ObjectOutputStream in try-with-resources flushes it, so toByteArray sees the
     * whole object stream and not a partly buffered one.
     */
    private static byte[] save(Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(value); }
        return bytes.toByteArray();
    }

    @Test
    public void frameWithPotsAndFoulIsWonAndSavedMatchReadsBack() throws Exception {
        // Two one-player sides in a best-of-one snooker match; the remaining arguments are passed
        // as they stand.
        MatchEngine engine = MatchCommands.create(new String[][]{{"Ann"}, {"Bob"}}, MatchEngine.Mode.SNOOKER,
                MatchEngine.Format.BEST_OF, 1, 15, 0, 1_000L, 3, new int[2]);
        engine = run(engine, "PLAY");
        engine = run(engine, "POT", 1);
        engine = run(engine, "POT", 7);
        // Trace: a red (1) and a black (7) give Ann 8. The four-point foul credits Bob and hands
        // him the table, so the state is 8:4 with currentPlayer 1.
        engine = run(engine, "FOUL", 4, 0, false);
        MatchEngine.State state = engine.getState();
        assertArrayEquals(new int[]{8, 4}, state.scores);
        assertEquals(1, state.currentPlayer);
        engine = run(engine, "AWARD_FRAME", 0);
        state = engine.getState();
        assertEquals(0, state.frameWinner);
        assertArrayEquals(new int[]{1, 0}, state.framesWon);

        // The engine is read from its own bytes, so scores, frames won and the undo history must
        // all survive serialization; canUndo shows the history came along.
        MatchEngine saved = MatchEngine.readSaved(save(engine), MatchEngine.class);
        assertArrayEquals(new int[]{8, 4}, saved.getState().scores);
        assertArrayEquals(new int[]{1, 0}, saved.getState().framesWon);
        assertTrue(saved.canUndo());
    }

    @Test
    public void loadFilterRefusesClassesOutsideTheAppAndJava() throws IOException {
        // X500Principal is Serializable, and Object.class would accept it as a type, so only the
        // load filter can make readSaved throw here.
        byte[] foreign = save(new X500Principal("CN=Someone"));
        assertThrows(InvalidClassException.class, () -> MatchEngine.readSaved(foreign, Object.class));
    }
}
