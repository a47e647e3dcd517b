/*
 * Builds what a match log screen needs from one saved session: the decoded engine state, the
 * journal entries when the history is complete (null otherwise), and an order for the journal
 * rows.
 */
package club.nordalin.snooker;

import java.io.IOException;

/** Match log state prepared from one saved session. */
final class MatchLogSnapshot {
    final SyncStore.Session saved;
    final MatchEngine.State state;
    final MatchStatistics.JournalEntry[] entries;
    final int[] order;

    private MatchLogSnapshot(SyncStore.Session saved, MatchEngine.State state,
                             MatchStatistics.JournalEntry[] entries, int[] order) {
        this.saved = saved;
        this.state = state;
        this.entries = entries;
        this.order = order;
    }

    static MatchLogSnapshot prepare(SyncStore.Session saved) throws IOException {
        if (saved == null || saved.engine == null) {
            throw new IOException("The recorded match log is unavailable.");
        }
        // The decoded engine reads its clock from the session's last event time.
        MatchEngine engine = SyncStore.decode(saved.engine, MatchEngine.class);
        // Pins the engine clock to the last recorded event, so time-based state reflects when the
        // match was last played rather than now.
        engine.useClock(() -> saved.lastEventMs);
        MatchEngine.State state = engine.getState();
        MatchStatistics.JournalEntry[] entries = saved.historyComplete
                ? MatchStatistics.journalEntries(saved.journal, state) : null;
        long[] timestamps = new long[saved.journal.size()];
        String[] actors = new String[timestamps.length];
        for (int i = 0; i < timestamps.length; i++) {
            SyncStore.Command command = saved.journal.get(i);
            // A null command counts as having no timestamp and is placed after all timed rows.
            timestamps[i] = command == null ? 0L : command.occurredAtMs;
            actors[i] = "";
        }
        // Mode 0 descending with empty actors: rows go newest first, untimed rows last, ties in
        // journal order.
        int[] order = MatchLogOrder.indices(timestamps, actors, actors, new int[timestamps.length],
                0, false);
        return new MatchLogSnapshot(saved, state, entries, order);
    }
}
