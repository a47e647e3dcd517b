/*
 * Converts account server JSON into journal commands, checks a replayed engine against the
 * server's authoritative snapshot, and builds a display-only state from a snapshot. command turns
 * one history item into a SyncStore.Command with base revision one below its position, which is
 * the numbering AccountHistory.replay demands. verify and summary both address public fields of
 * MatchEngine.State by name through reflection. sameJson and summaryValue translate between those
 * field types and org.json values.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountHistoryJson {
    private AccountHistoryJson() {}

    /**
     * baseRevision is the item's position in the history. Position 0 is parsed as the match
     * creation record, and later positions are parsed as typed commands whose own stated
     * baseRevision must equal position - 1.
     */
    static SyncStore.Command command(String matchId, long baseRevision, JSONObject item)
            throws Exception {
        SyncStore.Command command = new SyncStore.Command();
        command.id = item.getString("commandId");
        command.matchId = matchId;
        if (!command.id.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IOException("Invalid account command identity.");
        }
        command.occurredAtMs = item.getLong("occurredAtMs");
        // A missing clock protocol reads as 0, and only 0 and 2 are accepted.
        command.clockProtocolVersion = item.optInt("clockProtocolVersion", 0);
        if (command.clockProtocolVersion != 0
                && command.clockProtocolVersion != 2) {
            throw new IOException("Unsupported account clock protocol.");
        }
        // Storing one below the position gives the creation item -1, as replay expects at index 0.
        command.baseRevision = baseRevision - 1L;
        command.originalRequestJson = item.toString();

        if (baseRevision == 0) {
            if (!matchId.equals(item.getString("id"))) {
                throw new IOException("Unexpected account match identity.");
            }
            JSONArray players = item.getJSONArray("players");
            if (players.length() != 2) throw new IOException("Invalid players.");
            // The seven legacy slots are the two names, bestOf, redsAtStart, startingPlayer and
            // the two player ids, so replay's seven-argument branch reads the names from 0 and 1
            // and the numbers from 2 to 4.
            Object[] legacy = {
                    players.getJSONObject(0).getString("name"),
                    players.getJSONObject(1).getString("name"),
                    item.getInt("bestOf"), item.getInt("redsAtStart"),
                    item.getInt("startingPlayer"), players.getJSONObject(0).getString("id"),
                    players.getJSONObject(1).getString("id")
            };
            command.type = "CREATE";
            if (item.optBoolean("legacy", false)) {
                command.args = legacy;
            } else {
                // Without a teams array, each side is a one-person team named after its player.
                // When the array is present it must hold two teams of one or two names each.
                String[][] teams = {{(String) legacy[0]}, {(String) legacy[1]}};
                JSONArray encodedTeams = item.optJSONArray("teams");
                if (encodedTeams != null) {
                    if (encodedTeams.length() != 2) throw new IOException("Invalid teams.");
                    for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
                        JSONArray members = encodedTeams.getJSONArray(teamIndex);
                        if (members.length() < 1 || members.length() > 2) {
                            throw new IOException("Invalid team size.");
                        }
                        teams[teamIndex] = new String[members.length()];
                        for (int memberIndex = 0;
                             memberIndex < members.length();
                             memberIndex++) {
                            teams[teamIndex][memberIndex] =
                                    members.getString(memberIndex);
                        }
                    }
                }
                // Both sides start with zero handicap when no handicap array is given.
                int[] handicap = new int[2];
                JSONArray encodedHandicap = item.optJSONArray("handicap");
                if (encodedHandicap != null) {
                    if (encodedHandicap.length() != 2) {
                        throw new IOException("Invalid handicap.");
                    }
                    handicap[0] = encodedHandicap.getInt(0);
                    handicap[1] = encodedHandicap.getInt(1);
                }
                // The argument list is cut to reflect which optional keys were present: 12 slots
                // when "handicap" exists, 11 when only "rulesVersion" exists, otherwise 10. For
                // example, an item with a handicap but no rulesVersion still gets 1 in slot 10.
                // Because the test is item.has, a handicap key that is not an array yields 12
                // slots with the zero handicap.
                command.args = Arrays.copyOf(new Object[]{
                                legacy[0], legacy[1], legacy[2], legacy[3], legacy[4],
                                legacy[5], legacy[6], item.optString("mode", "SNOOKER"),
                                item.optString("format", "BEST_OF"), teams,
                                item.optInt("rulesVersion", 1), handicap},
                        item.has("handicap") ? 12 : item.has("rulesVersion") ? 11 : 10);
            }
        } else {
            // Each later item must state the revision it was built on, one below its position, or
            // the history has a gap.
            if (item.getLong("baseRevision") != baseRevision - 1L) {
                throw new IOException("Non-contiguous account history.");
            }
            command.type = item.getString("type");
            JSONArray encodedArgs = item.getJSONArray("args");
            command.args = new Object[encodedArgs.length()];
            for (int argIndex = 0; argIndex < encodedArgs.length(); argIndex++) {
                Object value = encodedArgs.get(argIndex);
                // Only scalar arguments pass; nested arrays, objects and JSON null are rejected.
                if (!(value instanceof String) && !(value instanceof Number)
                        && !(value instanceof Boolean)) {
                    throw new IOException("Invalid typed command argument.");
                }
                command.args[argIndex] = value;
            }
        }
        return command;
    }

    /**
     * Throws on the first field where the replayed state disagrees with the snapshot. The
     * shot-alert version must agree whenever either side has one. Referee-decision fields are
     * required only once the replayed state uses decisions. The long field list is compared only
     * for keys the snapshot contains.
     */
    static void verify(MatchEngine engine, JSONObject authoritative) throws Exception {
        MatchEngine.State actual = engine.getState();
        if ((actual.refereeShotAlertsVersion > 0 || authoritative.has("refereeShotAlertsVersion"))
                && (!authoritative.has("refereeShotAlertsVersion")
                || !sameJson(actual.refereeShotAlertsVersion,
                authoritative.get("refereeShotAlertsVersion")))) {
            throw new IOException("Account history does not match its confirmed shot-alert policy.");
        }
        if (actual.refereeDecisionsVersion > 0) {
            // Once decisions are in use, each of these keys must be present in the snapshot, not
            // merely agree where present.
            for (String field : new String[]{"refereeDecisionsVersion",
                    "frameDecisionPending", "frameDecisionBallPotted",
                    "frameDecisionReason"}) {
                if (!authoritative.has(field)
                        || !sameJson(MatchEngine.State.class.getField(field).get(actual),
                        authoritative.get(field))) {
                    throw new IOException(
                            "Account history does not match its confirmed referee decision ("
                                    + field + ").");
                }
            }
        }
        // Each name is looked up with getField, so it must be a public field of MatchEngine.State
        // or the lookup throws.
        for (String field : new String[]{
                "players", "scores", "framesWon", "highestBreak", "handicap",
                "playerFlagsEnabled", "playerCountries", "bestOf",
                "redsAtStart", "startingPlayer", "frameNumber",
                "breaker", "currentPlayer", "currentBreak", "redsRemaining",
                "nextColor", "frameWinner", "matchWinner", "phase",
                "frameComplete", "matchComplete", "matchEndedEarly",
                "matchEndReason", "paused", "mode", "format",
                "teams", "doubles", "matchDraw", "rulesVersion",
                "correctionCount", "frameAttempt", "rerackCount", "frameStarted",
                "frameTimeExpired", "shotClockRunning", "shotClockPaused",
                "shotInProgress", "ballInHand", "timerReviewRequired",
                "clockRecoveryRequired",
                "timedShots", "recordedStrokes",
                "potCount", "foulCount", "pointsScored",
                "foulPointsReceived", "visits",
                "breaks30", "breaks50", "breaks100", "estimatedTimedShots",
                "penaltyCount", "penaltyPointsReceived", "potCountByBall",
                "shotTimeMillis", "tableTimeMillis",
                "observedNormalShotTimeMillis", "observedNormalShots",
                "qualifyingBreakCount", "qualifyingBreakPoints"
        }) {
            if (authoritative.has(field) && !sameJson(
                    MatchEngine.State.class.getField(field).get(actual),
                    authoritative.get(field))) {
                throw new IOException(
                        "Account history does not match its confirmed state (" + field + ").");
            }
        }
        // This presence check runs after the comparisons, so a mismatch is reported before an
        // incomplete snapshot.
        if (!authoritative.has("scores") || !authoritative.has("framesWon")
                || !authoritative.has("players")) {
            throw new IOException("Account snapshot is incomplete.");
        }
    }

    /**
     * Starts from the state of a freshly created match with the archived names. It then overwrites
     * each public field whose snapshot value converts to the field's type. Keys that are missing,
     * JSON null or unconvertible keep the fresh default.
     */
    static MatchEngine.State summary(JSONObject authoritative) throws Exception {
        JSONArray players = authoritative.getJSONArray("players");
        if (players.length() != 2) throw new IOException("Invalid archived players.");
        MatchEngine.State state = MatchCommands.create(new String[]{
                players.getString(0), players.getString(1)},
                1, 15, 0, 0L).getState();
        for (Field field : MatchEngine.State.class.getFields()) {
            if (!authoritative.has(field.getName())) continue;
            Object encoded = authoritative.get(field.getName());
            if (encoded == JSONObject.NULL) continue;
            Object value = summaryValue(field.getType(), encoded);
            if (value != null) field.set(state, value);
        }
        // The reflective copy can install arrays of any length, so the core arrays and bestOf are
        // checked again afterwards.
        if (state.players.length != 2 || state.scores.length != 2
                || state.framesWon.length != 2 || state.bestOf < 1) {
            throw new IOException("Invalid archived match summary.");
        }
        // The defaults of the freshly created state are not real statistics,
        // so a summary must not present them as verified values.
        state.statisticsAvailable = false;
        state.scoringStatisticsAvailable = false;
        state.visitHistoryAvailable = false;
        state.breakStatisticsAvailable = false;
        state.frameHistoryComplete = false;
        state.timingAvailable = false;
        return state;
    }

    /**
     * Returns the value as a non-negative whole long, or -1 when it is absent, not a Number,
     * fractional, outside the long range, negative or not parseable. For example, 1500 gives 1500,
     * while 1500.5 and -3 both give -1.
     */
    static long summaryClock(JSONObject authoritative, String field) {
        // Do not coerce finite JSON decimals to "valid" clock values.
        Object encoded = authoritative.opt(field);
        if (!(encoded instanceof Number)) return -1L;
        try {
            long value = new BigDecimal(encoded.toString()).longValueExact();
            return value >= 0L ? value : -1L;
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1L;
        }
    }

    /**
     * Returns null for a value that doesn't fit the type, which makes summary keep its default,
     * and an array is dropped whole if any element fails. Ints and longs use the Number's
     * truncating conversion, so 2.9 becomes 2. An unknown enum name throws from Enum.valueOf
     * instead of returning null.
     */
    private static Object summaryValue(Class<?> type, Object encoded) throws Exception {
        if (type == String.class) return encoded instanceof String ? encoded : null;
        if (type == boolean.class) return encoded instanceof Boolean ? encoded : null;
        if (type == int.class) {
            return encoded instanceof Number ? ((Number) encoded).intValue() : null;
        }
        if (type == long.class) {
            return encoded instanceof Number ? ((Number) encoded).longValue() : null;
        }
        if (type.isEnum()) {
            return encoded instanceof String ? Enum.valueOf((Class<Enum>) type,
                    (String) encoded) : null;
        }
        if (type.isArray() && encoded instanceof JSONArray) {
            JSONArray source = (JSONArray) encoded;
            Object result = Array.newInstance(type.getComponentType(),
                    source.length());
            for (int index = 0; index < source.length(); index++) {
                Object item = summaryValue(type.getComponentType(), source.get(index));
                if (item == null) return null;
                Array.set(result, index, item);
            }
            return result;
        }
        return null;
    }

    /**
     * JSON null matches only a null field, and enums compare by their toString against the encoded
     * value. Arrays must be JSONArrays of equal length and are compared element by element.
     * Remaining scalars go through AccountHistory.sameValue, so a long 7 matches an Integer 7.
     */
    private static boolean sameJson(Object actual, Object encoded) throws Exception {
        if (encoded == JSONObject.NULL) return actual == null;
        if (actual == null) return false;
        if (actual.getClass().isEnum()) return actual.toString().equals(encoded);
        if (actual.getClass().isArray()) {
            if (!(encoded instanceof JSONArray)
                    || Array.getLength(actual)
                    != ((JSONArray) encoded).length()) return false;
            for (int i = 0; i < Array.getLength(actual); i++) {
                if (!sameJson(Array.get(actual, i),
                        ((JSONArray) encoded).get(i))) return false;
            }
            return true;
        }
        return AccountHistory.sameValue(actual, encoded);
    }
}
