/*
 * Checks a server receipt for one synced command against a locally rebuilt engine, and throws
 * Mismatch on any disagreement. verify compares the match id, the revision, the optional command
 * id and a fixed list of required state keys. It then passes a copy of the state to
 * AccountHistoryJson.verify, with the statistics, timing and break fields removed unless both
 * sides report them, and finishes with the clock and miss fields. Cursor supplies that engine: it
 * advances its cached replay in place for consecutive commands and otherwise rebuilds it from the
 * saved session.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

final class CommandReceiptVerifier {
    private CommandReceiptVerifier() {}

    static void verify(SyncStore.Command command, MatchEngine engine, JSONObject message) throws Mismatch {
        try {
            if (!command.matchId.equals(message.getString("matchId"))) throw new Mismatch("match identity");
            requireNumber(message, "revision", command.baseRevision + 1);
            if (message.has("commandId") && !command.id.equals(message.getString("commandId"))) {
                throw new Mismatch("command identity");
            }
            JSONObject expected = message.getJSONObject("state");
            for (String key : new String[] {"players", "scores", "framesWon", "bestOf", "redsAtStart",
                    "startingPlayer", "frameNumber", "breaker", "currentPlayer", "currentBreak", "redsRemaining",
                    "nextColor", "frameWinner", "matchWinner", "phase", "frameComplete", "matchComplete",
                    "paused", "mode", "format", "frameStarted", "frameTimeExpired", "shotClockRunning",
                    "shotClockPaused", "shotInProgress", "ballInHand"}) {
                if (!expected.has(key)) throw new Mismatch("missing " + key);
            }
            MatchEngine.State state = engine.getState();
            // Removals are made on a parsed copy so that expected keeps every field for the clock
            // and miss checks further down.
            JSONObject actual = new JSONObject(expected.toString());
            // A statistics group is compared only when the local state and the receipt both report
            // it; the receipt may use the older statisticsAvailable key as a fallback.
            if (!state.scoringStatisticsAvailable || !expected.optBoolean("scoringStatisticsAvailable",
                    expected.optBoolean("statisticsAvailable", false))) {
                remove(actual, "recordedStrokes", "potCount", "foulCount", "pointsScored",
                        "foulPointsReceived", "visits", "penaltyCount", "penaltyPointsReceived",
                        "potCountByBall");
            }
            if (!state.timingAvailable || !expected.optBoolean("timingAvailable", false)) {
                remove(actual, "timedShots", "estimatedTimedShots", "shotTimeMillis", "tableTimeMillis",
                        "observedNormalShotTimeMillis", "observedNormalShots");
            }
            if (!state.breakStatisticsAvailable || !expected.optBoolean("breakStatisticsAvailable", false)) {
                remove(actual, "breaks30", "breaks50", "breaks100",
                        "qualifyingBreakCount", "qualifyingBreakPoints");
            }
            AccountHistoryJson.verify(engine, actual);
            // Passing true makes clockAtMs and both elapsed values mandatory, and clockAtMs must
            // equal the command's occurredAtMs.
            verifyRecordedClocks(engine, expected, command.occurredAtMs, true);
            optionalNumber(expected, "remaining", engine.remainingPoints());
            optionalNumber(expected, "missSequence", state.missSequence);
            optionalNumber(expected, "missWarningAt", state.missWarningAt);
            // missOffender is compared only while a miss sequence is active or the last shot was a
            // miss replacement.
            if (state.missSequence > 0 || state.lastWasMissReplacement) {
                optionalNumber(expected, "missOffender", state.missOffender);
            }
            // Boolean.equals matches only a JSON boolean, so a string value such as "true" counts
            // as a mismatch.
            if (expected.has("lastWasMissReplacement") && !Boolean.valueOf(state.lastWasMissReplacement)
                    .equals(expected.get("lastWasMissReplacement"))) {
                throw new Mismatch("miss replacement");
            }
        } catch (Mismatch bug) {
            throw bug;
        } catch (Exception safe) {
            throw new Mismatch(safe.getMessage() == null ? "invalid receipt" : safe.getMessage());
        }
    }

    /**
     * When not authoritative, the whole check is skipped unless timing is available on both sides,
     * and the three clock keys are optional.
     */
    static void verifyRecordedClocks(MatchEngine engine, JSONObject state, long requestedAtMs, boolean authoritative)
            throws Exception {
        MatchEngine.State expected = engine.getState();
        if (!authoritative && (!expected.timingAvailable || !state.optBoolean("timingAvailable", false))) return;
        if (authoritative) {
            requireNumber(state, "clockAtMs", requestedAtMs);
            requireNumber(state, "elapsedMatchMillis", engine.elapsedMatchMillis());
            requireNumber(state, "elapsedFrameMillis", engine.elapsedFrameMillis());
        } else {
            optionalNumber(state, "clockAtMs", requestedAtMs);
            optionalNumber(state, "elapsedMatchMillis", engine.elapsedMatchMillis());
            optionalNumber(state, "elapsedFrameMillis", engine.elapsedFrameMillis());
        }
        optionalNumber(state, "frameLimitMillis", engine.frameLimitMillis());
        optionalNumber(state, "frameTimeRemainingMillis", engine.frameTimeRemainingMillis());
        optionalNumber(state, "shotTimeRemainingMillis", engine.shotTimeRemainingMillis());
        optionalNumber(state, "currentShotAgeMillis", engine.currentShotAgeMillis());
        optionalNumber(state, "observedNormalShotAgeMillis", engine.observedNormalShotAgeMillis());
        optionalNumber(state, "shotLimitMillis", expected.shotLimitMillis);
        optionalNumber(state, "shotElapsedMillis", expected.shotElapsedMillis);
        optionalNumber(state, "shotDeadlineFrameMillis", expected.shotDeadlineFrameMillis);
    }

    private static void remove(JSONObject message, String... keys) {
        for (String key : keys) message.remove(key);
    }

    /**
     * message.get throws if the key is absent. BigDecimal.compareTo ignores scale, so 12.0 matches
     * 12, while 12.5 or the string "12" does not.
     */
    private static void requireNumber(JSONObject message, String key, long expected) throws Exception {
        Object value = message.get(key);
        if (!(value instanceof Number)
                || new BigDecimal(value.toString()).compareTo(BigDecimal.valueOf(expected)) != 0) {
            throw new Mismatch(key);
        }
    }

    private static void optionalNumber(JSONObject message, String key, long expected) throws Exception {
        if (message.has(key)) requireNumber(message, key, expected);
    }

    /**
     * Extending IOException lets callers handle a rejected receipt on the same path as other sync
     * failures.
     */
    static final class Mismatch extends IOException {
        Mismatch(String detail) {
            super("API state does not match this device (" + detail
                    + "). Saved scores and actions are kept; review is required.");
        }
    }

    /**
     * Keeps the last snapshot, command and replayed engine between calls, so commands should be
     * passed in revision order to take the cheap in-place path.
     */
    static final class Cursor {
        private SyncStore.Session snapshot;
        private SyncStore.Command last;
        private MatchEngine replay;

        MatchEngine expected(SyncStore store, SyncStore.Command command) throws IOException {
            // This is the command's own journal index: a baseRevision of 4 means index 5, which
            // needs a journal of at least 6 entries.
            long completedRevision = command.baseRevision + 1L;
            SyncStore.Session latest = snapshot;
            // The cached snapshot is reloaded when the match changes or when its journal is too
            // short to hold this command.
            if (latest == null || !command.matchId.equals(latest.id)
                    || completedRevision >= latest.journal.size()) {
                latest = store.receiptSnapshot(command.matchId);
                if (latest == null) throw new IOException("Saved match is unavailable.");
                snapshot = latest;
            }
            if (completedRevision < 0 || completedRevision >= latest.journal.size()
                    || !AccountHistory.same(command, latest.journal.get((int) completedRevision))) {
                throw new IOException("Saved command history changed; no receipt was accepted.");
            }
            // Incremental case: the previous command had baseRevision one lower and still sits in
            // the journal at that index. For example, with last at base 4 and this command at base
            // 5, journal index 5 must equal last.
            if (replay != null && last != null && command.matchId.equals(last.matchId)
                    && last.baseRevision + 1L == command.baseRevision
                    && AccountHistory.same(last, latest.journal.get((int) command.baseRevision))) {
                MatchCommands.applyReplayInPlace(
                        replay, command.type, command.args, command.occurredAtMs);
            } else if (completedRevision == latest.localRevision) {
                replay = SyncStore.decode(latest.engine, MatchEngine.class);
            } else {
                replay = AccountHistory.replay(command.matchId,
                        latest.journal.subList(0, (int) completedRevision + 1), completedRevision);
            }
            long at = command.occurredAtMs;
            // The clock is pinned to the command's time so that time-derived values line up with
            // the receipt's clockAtMs.
            replay.useClock(() -> at);
            last = command;
            return replay;
        }
    }
}
