/*
 * Checks a JSON external match archive against a strict schema and turns it into an
 * ExternalMatchArchive, throwing the same IOException for almost any shape or value it does not
 * accept. decode runs first and checks size and digest. It then checks the key sets for the
 * revision, then each section: source, played, participants, competition, result, frames, match
 * statistics and exclusions. Per-side metric blocks go through statistics, which calls observation
 * for each of the two sides. canonical and digest are package-visible, so the same canonical
 * SHA-256 can be computed elsewhere. Every small validator shares bad() as its failure.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder. The private constructor keeps it from being instantiated; the class keeps no
 * state between calls.
 */
final class ExternalArchiveJson {
    /**
     * 2^53 - 1, the largest integer a double holds exactly. It caps millisecond values and any
     * integer written by canonical.
     */
    private static final long MAX = 9007199254740991L;
    /**
     * The fifteen metric keys, in the order every statistics block must contain them. Revision 2's
     * expected exclusion list is built from this order, so reordering it changes which exclusions
     * arrays are accepted.
     */
    private static final String[] METRICS = {
            "pointsPotted", "ballsPotted", "highestBreak", "observedShots", "ballsByColour", "breaks",
            "qualifyingVisits", "potSuccess", "shotTiming", "reportedAverageShotMillis", "timeAtTableMillis",
            "safety", "fouls", "longPots", "totalSuccess"
    };

    private ExternalArchiveJson() {}

    /**
     * Validates root and builds the archive; nothing is returned unless every check passes. The
     * expected digest must be 64 lowercase hex characters and must match the SHA-256 of
     * canonical(root). Failures are IOExceptions, except where a library call throws its own
     * exception first.
     */
    static ExternalMatchArchive decode(JSONObject root, String expectedDigest) throws Exception {
        // Caps the serialized object at 2,097,152 characters before any deeper work.
        if (root.toString().length() > 2_097_152) throw bad();
        expectedDigest = hash(expectedDigest);
        // The digest covers the canonical form (sorted keys, no whitespace), not the raw text.
        if (!expectedDigest.equals(digest(canonical(root)))) throw new IOException("External archive digest does not match.");
        int revision = (int) integer(root.get("revision"), 2L);
        boolean amended = revision == 2;
        if (amended) keys(root, "schemaVersion", "kind", "archiveId", "revision", "source", "played",
                "participants", "competition", "result", "frames", "matchStatistics", "exclusions", "notes", "amendment");
        else keys(root, "schemaVersion", "kind", "archiveId", "revision", "source", "played",
                "participants", "competition", "result", "frames", "matchStatistics", "exclusions", "notes");
        String previousDigest = null;
        String personalRecordNote = null;
        if (amended) {
            JSONObject amendment = root.getJSONObject("amendment");
            keys(amendment, "policyId", "previousPayloadSha256", "personalRecord");
            equal(amendment, "policyId", "results-and-breaks-2026-10-10");
            // Stores the earlier payload hash, once it is confirmed to be 64 lowercase hex
            // characters; it ends up as the archive's previous digest.
            previousDigest = hash(string(amendment, "previousPayloadSha256", 64));
            // A personal record is optional; a JSON null leaves personalRecordNote null, which
            // later disables the confirmation checks.
            if (amendment.get("personalRecord") != JSONObject.NULL) {
                JSONObject record = amendment.getJSONObject("personalRecord");
                keys(record, "side", "metric", "value", "exactMatchUnknown", "exactFrameUnknown", "note");
                // Side is capped at 0 and value at 72, so the only accepted record is side 0 with
                // value 72, and both "unknown" flags must be true.
                if (integer(record.get("side"), 0L) != 0L || integer(record.get("value"), 72L) != 72L
                        || !bool(record, "exactMatchUnknown") || !bool(record, "exactFrameUnknown")) throw bad();
                equal(record, "metric", "highestBreak");
                personalRecordNote = string(record, "note", 1000);
                // The note must equal one fixed text exactly; any other wording is rejected.
                if (!personalRecordNote.equals("MARLOWE: highest break 72, confirmed by the account owner. Exact match and frame are not recorded; this personal record is attached to an imported match without altering its frame results or break list.")) {
                    throw bad();
                }
            }
        }
        // schemaVersion must equal revision, so a revision-1 payload declaring schema 2 fails
        // here.
        if (integer(root.get("schemaVersion"), 2L) != revision || revision < 1) throw bad();
        equal(root, "kind", "EXTERNAL_ARCHIVE");
        String archiveId = string(root, "archiveId", 36);
        // Round-tripping through UUID rejects any form that does not print back identically, such
        // as uppercase hex digits.
        if (!UUID.fromString(archiveId).toString().equals(archiveId)) throw bad();
        JSONObject source = root.getJSONObject("source");
        keys(source, "provider", "namespace", "matchId", "recordSha256", "archiveSha256",
                "transformVersion", "decisionsSha256");
        equal(source, "provider", "SNOOKERON");
        equal(source, "transformVersion", "snookeron-v1");
        String namespace = string(source, "namespace", 160);
        String sourceMatchId = string(source, "matchId", 128);
        String recordDigest = hash(string(source, "recordSha256", 64));
        String packageDigest = hash(string(source, "archiveSha256", 64));
        String decisionsDigest = hash(string(source, "decisionsSha256", 64));
        JSONObject played = root.getJSONObject("played");
        keys(played, "date", "timezone", "startedAtMs", "endedAtMs", "precision");
        String date = string(played, "date", 10);
        // The regex fixes the shape. The strict parse-and-format round trip then rejects
        // impossible calendar values, such as month 13 or day 31 in a 30-day month.
        if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw bad();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); format.setLenient(false);
        if (!format.format(format.parse(date)).equals(date)) throw bad();
        String timezone = nullableString(played, "timezone", 80);
        String precision = choice(played, "precision", "DATE_ONLY", "INSTANT");
        Long startedAt = nullableNumber(played, "startedAtMs", MAX);
        Long endedAt = nullableNumber(played, "endedAtMs", MAX);
        // DATE_ONLY forbids both instants, while INSTANT needs both with end not before start. An
        // equal start and end is accepted.
        if (("DATE_ONLY".equals(precision) && (startedAt != null || endedAt != null))
                || ("INSTANT".equals(precision) && (startedAt == null || endedAt == null || endedAt < startedAt))) throw bad();
        JSONArray participantsJson = root.getJSONArray("participants");
        if (participantsJson.length() != 2) throw bad();
        List<String> names = new ArrayList<>();
        List<String> countries = new ArrayList<>();
        List<String> playerIds = new ArrayList<>();
        // The list index is the side number (0 or 1) used by winner fields and per-side statistics
        // everywhere else.
        for (int i = 0; i < 2; i++) {
            JSONObject participant = participantsJson.getJSONObject(i);
            keys(participant, "sourcePlayerId", "name", "countryCode");
            names.add(string(participant, "name", 100));
            String country = string(participant, "countryCode", 6);
            // Accepts any two-letter uppercase code plus the three GB subdivision codes shown.
            if (!country.matches("[A-Z]{2}|GB-(ENG|SCT|WLS)")) throw bad();
            countries.add(country);
            playerIds.add(nullableString(participant, "sourcePlayerId", 128));
        }
        JSONObject competition = root.getJSONObject("competition");
        keys(competition, "mode", "format", "scheduledFrames", "redsAtStart");
        String mode = choice(competition, "mode", "SNOOKER", "SHOOT_OUT", "SNOOKER_900");
        String matchFormat = choice(competition, "format", "BEST_OF", "TOTAL", "UNKNOWN");
        Long scheduled = nullableNumber(competition, "scheduledFrames", 1000L);
        Long reds = nullableNumber(competition, "redsAtStart", 15L);
        // When present, scheduledFrames must be at least 1 and redsAtStart must be 1, 6, 10 or 15.
        if (scheduled != null && scheduled == 0L || reds != null && reds != 1L && reds != 6L && reds != 10L && reds != 15L) throw bad();
        JSONObject result = root.getJSONObject("result");
        keys(result, "status", "outcome", "winner", "framesWon", "frameResultsComplete");
        equal(result, "status", "FINISHED");
        String outcome = choice(result, "outcome", "WIN", "DRAW", "NO_RESULT");
        // winner() maps JSON null to -1 and otherwise allows only 0 or 1.
        int winner = winner(result.get("winner"));
        List<Long> score = numbers(result.getJSONArray("framesWon"), 2, 1000L);
        boolean complete = bool(result, "frameResultsComplete");
        // A WIN needs a winner; DRAW and NO_RESULT must have a null winner.
        if ("WIN".equals(outcome) ? winner < 0 : winner != -1) throw bad();
        if ("DRAW".equals(outcome) && !score.get(0).equals(score.get(1))) throw bad();
        // Only plain SNOOKER needs the winner to have strictly more frames. For example, 6-4 with
        // winner 0 passes and 4-6 with winner 0 fails.
        if ("WIN".equals(outcome) && "SNOOKER".equals(mode) && score.get(winner) <= score.get(1 - winner)) throw bad();
        JSONArray framesJson = root.getJSONArray("frames");
        if (framesJson.length() > 1000) throw bad();
        List<ExternalMatchArchive.FrameResult> frames = new ArrayList<>();
        int[] observedScore = new int[2];
        int expected = 1;
        for (int i = 0; i < framesJson.length(); i++) {
            JSONObject frame = framesJson.getJSONObject(i);
            keys(frame, "number", "sourceFrameId", "scores", "winner", "resultOnly", "duration", "statistics");
            int number = (int) integer(frame.get("number"), 1000L);
            // Frame numbers must increase; a complete result requires them to run 1..n without gaps.
            if (number <= expected - 1 || complete && number != i + 1) throw bad();
            // Numbers must strictly increase. For example, 1, 3, 4 passes when incomplete, but a
            // complete result must read 1, 2, 3.
            expected = number + 1;
            List<Long> frameScores = numbers(frame.getJSONArray("scores"), 2, 1_000_000L);
            int frameWinner = winner(frame.get("winner"));
            if (frameWinner >= 0) observedScore[frameWinner]++;
            boolean resultOnly = bool(frame, "resultOnly");
            ExternalMatchArchive.Observation duration = observation(frame.getJSONObject("duration"), "duration", amended);
            // A known duration must be at least 120,000 ms, and a result-only frame must not have
            // one.
            if (duration.known() && duration.number() < 120_000L || resultOnly && duration.known()) throw bad();
            // In revision 2 every frame duration must be EXCLUDED with exactly one evidence entry,
            // the policy identifier.
            if (amended && (!duration.status.equals("EXCLUDED") || !duration.evidence.equals(Collections.singletonList(
                    "policy:results-and-breaks-2026-10-10")))) throw bad();
            ExternalMatchArchive.Statistics stats = statistics(frame.getJSONObject("statistics"), amended);
            // For a result-only frame, no metric may be known, and each side must be either
            // EXCLUDED or UNKNOWN with reason RESULT_ONLY.
            if (resultOnly) for (String metric : METRICS) for (int side = 0; side < 2; side++)
                if (stats.get(metric, side).known() || !stats.get(metric, side).status.equals("EXCLUDED")
                        && !stats.get(metric, side).reason.equals("RESULT_ONLY")) throw bad();
            frames.add(new ExternalMatchArchive.FrameResult(number, nullableString(frame, "sourceFrameId", 128),
                    frameScores.get(0).intValue(), frameScores.get(1).intValue(), frameWinner, resultOnly, duration, stats));
        }
        // Applies only when results are complete. For example, frame winners 0, 0, 1 must match
        // framesWon [2, 1].
        if (complete && (observedScore[0] != score.get(0) || observedScore[1] != score.get(1))) throw bad();
        ExternalMatchArchive.Statistics matchStats = statistics(root.getJSONObject("matchStatistics"), amended);
        // Match data counts as incomplete if the result is incomplete or any single frame is
        // result-only.
        boolean incomplete = !complete;
        for (ExternalMatchArchive.FrameResult frame : frames) incomplete |= frame.resultOnly;
        // Without full per-frame data, aggregate match statistics cannot be known.
        if (incomplete) {
            // The metrics not listed here (reportedAverageShotMillis, safety, fouls, longPots,
            // totalSuccess) may still be known at match level.
            for (String metric : new String[]{"pointsPotted", "ballsPotted", "highestBreak",
                    "observedShots", "ballsByColour", "breaks", "qualifyingVisits", "potSuccess",
                    "shotTiming", "timeAtTableMillis"}) for (int side = 0; side < 2; side++)
                if (matchStats.get(metric, side).known()) throw bad();
        }
        // Additive match totals must equal the sum over frames when every frame value is known.
        if (complete && !frames.isEmpty()) for (String metric : new String[]{"pointsPotted", "ballsPotted", "observedShots", "timeAtTableMillis"})
            for (int side = 0; side < 2; side++) {
                // A negative number() is treated as not known. One unknown frame value skips the
                // comparison for that metric and side.
                long sum = 0; boolean known = true;
                for (ExternalMatchArchive.FrameResult frame : frames) {
                    long value = frame.statistics.number(metric, side);
                    if (value < 0) { known = false; break; }
                    // addExact throws ArithmeticException on overflow instead of wrapping. For
                    // example, side 0 pointsPotted of 40 and 55 needs a known match total of
                    // exactly 95.
                    sum = Math.addExact(sum, value);
                }
                if (known && matchStats.number(metric, side) >= 0 && sum != matchStats.number(metric, side)) throw bad();
            }
        JSONArray exclusions = root.getJSONArray("exclusions");
        if (amended) {
            // Revision 2 expects exactly the thirteen metrics other than highestBreak and breaks,
            // in METRICS order, followed by frameDuration and breakBallCounts.
            List<String> expectedExclusions = new ArrayList<>();
            for (String metric : METRICS)
                if (!metric.equals("highestBreak") && !metric.equals("breaks")) expectedExclusions.add(metric);
            expectedExclusions.add("frameDuration");
            expectedExclusions.add("breakBallCounts");
            if (!strings(exclusions, 20, 80).equals(expectedExclusions)) throw bad();
            boolean confirmation = personalRecordNote != null;
            // A personal record is only accepted on one fixed archive id, source match id and
            // first participant name.
            if (confirmation && (!archiveId.equals("a36dd4d8-2f04-537d-9b2c-d38fdd410f44")
                    || !sourceMatchId.equals("266883") || !names.get(0).equals("MARLOWE"))) throw bad();
            for (int side = 0; side < 2; side++) {
                ExternalMatchArchive.Observation highest = matchStats.get("highestBreak", side);
                // OWNER_CONFIRMATION must appear on match-level highestBreak for side 0 exactly
                // when a record is present, and never on side 1.
                if ("OWNER_CONFIRMATION".equals(highest.basis) != (confirmation && side == 0)) throw bad();
                // The confirmed value must be 72, with exactly one policy evidence entry.
                if (confirmation && side == 0 && (highest.number() != 72L || !highest.evidence.equals(
                        Collections.singletonList("policy:owner-confirmed-marlowe-72-2026-10-10")))) throw bad();
                // Owner confirmation is never allowed on any frame's highestBreak.
                for (ExternalMatchArchive.FrameResult frame : frames)
                    if ("OWNER_CONFIRMATION".equals(frame.statistics.get("highestBreak", side).basis)) throw bad();
            }
        } else if (exclusions.length() != 3 || !"SAFETY".equals(exclusions.get(0))
                || !"FOULS".equals(exclusions.get(1)) || !"LONG_POTS".equals(exclusions.get(2))) throw bad();
        // Optional counts become Integer or null. Notes allow at most 100 entries, each up to 1000
        // characters.
        return new ExternalMatchArchive(archiveId, sourceMatchId, namespace, recordDigest, packageDigest,
                decisionsDigest, date, timezone, precision, startedAt, endedAt, names, countries, playerIds, mode, matchFormat,
                scheduled == null ? null : scheduled.intValue(), reds == null ? null : reds.intValue(),
                outcome, winner, score.get(0).intValue(), score.get(1).intValue(), complete, frames, matchStats,
                strings(root.getJSONArray("notes"), 100, 1000), revision, previousDigest, personalRecordNote);
    }

    /**
     * Validates one block holding all fifteen metrics, each an array of exactly two observations
     * (side 0, side 1). Revision-dependent rules decide which metrics must be EXCLUDED. The result
     * is wrapped in Statistics.
     */
    private static ExternalMatchArchive.Statistics statistics(JSONObject object, boolean amended) throws Exception {
        keys(object, METRICS);
        Map<String, List<ExternalMatchArchive.Observation>> values = new LinkedHashMap<>();
        for (String metric : METRICS) {
            JSONArray sides = object.getJSONArray(metric);
            if (sides.length() != 2) throw bad();
            List<ExternalMatchArchive.Observation> out = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                ExternalMatchArchive.Observation value =
                        observation(sides.getJSONObject(i), metric, amended);
                // Revision 1 excludes the safety/foul/long-pot metrics; revision 2 keeps only breaks.
                boolean legacyExcluded = metric.equals("safety") || metric.equals("fouls") || metric.equals("longPots");
                boolean v2Excluded = !metric.equals("highestBreak") && !metric.equals("breaks");
                // Exclusion must match the revision's rule exactly: excluded metrics must be
                // EXCLUDED, and no other metric may be. In revision 1, totalSuccess must also be
                // UNKNOWN with reason AMBIGUOUS_SEMANTICS or RESULT_ONLY.
                if ((amended ? v2Excluded : legacyExcluded) && !value.status.equals("EXCLUDED")
                        || !(amended ? v2Excluded : legacyExcluded) && value.status.equals("EXCLUDED")
                        || !amended && metric.equals("totalSuccess") && (!value.status.equals("UNKNOWN")
                        || !value.reason.equals("AMBIGUOUS_SEMANTICS") && !value.reason.equals("RESULT_ONLY"))) throw bad();
                if (amended && (v2Excluded) && !value.evidence.equals(Collections.singletonList(
                        "policy:results-and-breaks-2026-10-10"))) throw bad();
                // In revision 2, known break entries must not carry ball counts, which matches the
                // breakBallCounts exclusion.
                if (amended && metric.equals("breaks") && value.known())
                    for (ExternalMatchArchive.BreakEntry entry : ((ExternalMatchArchive.Breaks) value.value).entries)
                        if (entry.balls != null) throw bad();
                out.add(value);
            }
            values.put(metric, out);
        }
        ExternalMatchArchive.Statistics statistics = new ExternalMatchArchive.Statistics(values);
        for (int side = 0; side < 2; side++) {
            // A null colours array means there are no per-colour counts for this side, so there is
            // nothing to reconcile.
            long[] colours = statistics.colours(side);
            if (colours == null) continue;
            long total = statistics.number("ballsPotted", side);
            // When ballsPotted is known, the seven colour counts must sum to it. Each count is
            // capped at Integer.MAX_VALUE, so the long sum cannot overflow.
            if (total >= 0) {
                long sum = 0; for (long count : colours) sum += count;
                if (sum != statistics.number("ballsPotted", side)) throw bad();
            }
        }
        return statistics;
    }

    /**
     * Parses one {status, value, reason|basis, evidence} object. The metric name picks the value
     * shape, and amended widens the allowed bases for highestBreak.
     */
    private static ExternalMatchArchive.Observation observation(
            JSONObject object, String metric, boolean amended) throws Exception {
        String status = choice(object, "status", "KNOWN", "UNKNOWN", "EXCLUDED");
        List<String> evidence = strings(object.getJSONArray("evidence"), 256, 1000);
        // A non-known observation must have a null value and an empty basis. EXCLUDED allows only
        // OWNER_POLICY as its reason; UNKNOWN picks from the listed reasons.
        if (!"KNOWN".equals(status)) {
            keys(object, "status", "value", "reason", "evidence");
            if (object.get("value") != JSONObject.NULL) throw bad();
            return new ExternalMatchArchive.Observation(status, null, "", "EXCLUDED".equals(status)
                    ? choice(object, "reason", "OWNER_POLICY") : choice(object, "reason", "NOT_RECORDED",
                    "RESULT_ONLY", "INVALID_TIMING", "INCOMPLETE_SOURCE", "AMBIGUOUS_SEMANTICS",
                    "MISSING_DENOMINATOR", "SOURCE_CONFLICT"), evidence);
        }
        keys(object, "status", "value", "basis", "evidence");
        // A known value needs at least one evidence string.
        if (evidence.isEmpty()) throw bad();
        String basis = amended && metric.equals("highestBreak")
                ? choice(object, "basis", "SOURCE", "DERIVED", "OWNER_CONFIRMATION")
                : choice(object, "basis", "SOURCE", "DERIVED");
        Object value = object.get("value");
        // ballsByColour is exactly seven non-negative counts, stored as an unmodifiable list.
        if (metric.equals("ballsByColour")) value = Collections.unmodifiableList(
                numbers((JSONArray) value, 7, Integer.MAX_VALUE));
        else if (metric.equals("breaks")) {
            JSONObject source = (JSONObject) value;
            keys(source, "minimumIncludedPoints", "completeAboveThreshold", "entries");
            int minimum = (int) integer(source.get("minimumIncludedPoints"), 1_000_000L);
            // The minimum must be at least 1. Every entry must reach it, so with a minimum of 50 a
            // 42-point entry is rejected.
            if (minimum == 0) throw bad();
            JSONArray entriesJson = source.getJSONArray("entries");
            if (entriesJson.length() > 10_000) throw bad();
            List<ExternalMatchArchive.BreakEntry> entries = new ArrayList<>();
            for (int i = 0; i < entriesJson.length(); i++) {
                JSONObject entry = entriesJson.getJSONObject(i);
                keys(entry, "points", "balls", "sourceOrder", "evidence");
                int points = (int) integer(entry.get("points"), 1_000_000L);
                List<String> entryEvidence = strings(entry.getJSONArray("evidence"), 256, 1000);
                if (points < minimum || entryEvidence.isEmpty()) throw bad();
                entries.add(new ExternalMatchArchive.BreakEntry(points,
                        nullableNumber(entry, "balls", Integer.MAX_VALUE),
                        nullableNumber(entry, "sourceOrder", Integer.MAX_VALUE), entryEvidence));
            }
            value = new ExternalMatchArchive.Breaks(minimum,
                    bool(source, "completeAboveThreshold"), entries);
        } else if (metric.equals("potSuccess") || metric.equals("qualifyingVisits")
                || metric.equals("shotTiming")) {
            JSONObject source = (JSONObject) value;
            // Each ratio-style metric maps to its own pair of field names: successes/attempts,
            // count/points, or sampleCount/totalMillis.
            String leftName = metric.equals("potSuccess") ? "successes"
                    : metric.equals("qualifyingVisits") ? "count" : "sampleCount";
            String rightName = metric.equals("potSuccess") ? "attempts"
                    : metric.equals("qualifyingVisits") ? "points" : "totalMillis";
            // shotTiming has no definition field; the other two must state their fixed definition
            // string.
            if (metric.equals("shotTiming")) keys(source, leftName, rightName);
            else {
                keys(source, leftName, rightName, "definition");
                equal(source, "definition", metric.equals("potSuccess")
                        ? "ASSESSED_POT_ATTEMPTS" : "AT_LEAST_TWO_POTTED_BALLS");
            }
            long left = integer(source.get(leftName), Integer.MAX_VALUE);
            long right = integer(source.get(rightName), metric.equals("shotTiming") ? MAX : Integer.MAX_VALUE);
            // For potSuccess, successes cannot exceed attempts. shotTiming needs at least one
            // sample. Zero qualifying visits must carry zero points.
            if (metric.equals("potSuccess") && left > right || metric.equals("shotTiming") && left == 0
                    || metric.equals("qualifyingVisits") && left == 0 && right != 0) throw bad();
            value = new ExternalMatchArchive.Ratio(left, right);
        } else value = integer(value, metric.equals("duration") || metric.endsWith("Millis")
                ? MAX : Integer.MAX_VALUE);
        return new ExternalMatchArchive.Observation(status, value, basis, "", evidence);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters, so it fits the pattern
     * hash() checks.
     */
    static String digest(String text) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Writes JSON with object keys sorted by String order and array order kept, with no
     * whitespace. For example, {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Numbers
     * must pass integer() with cap MAX, so negative or fractional values throw IOException.
     */
    static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> i = object.keys(); i.hasNext(); ) keys.add(i.next());
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) { if (out.length() > 1) out.append(',');
                out.append(quote(key)).append(':').append(canonical(object.get(key))); }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value; StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) { if (i > 0) out.append(',');
                out.append(canonical(array.get(i))); }
            return out.append(']').toString();
        }
        if (value instanceof String) return quote((String) value);
        if (value instanceof Boolean) return value.toString();
        return Long.toString(integer(value, MAX));
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) { case '\\': out.append("\\\\"); break; case '"': out.append("\\\""); break;
                case '\b': out.append("\\b"); break; case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break; case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break; default: if (c < 0x20) out.append(String.format(
                        Locale.ROOT, "\\u%04x", (int) c)); else out.append(c); }
        }
        return out.append('"').toString();
    }

    /**
     * Requires exactly the given key set: equal size plus every name present, so extra keys fail.
     */
    private static void keys(JSONObject value, String... expected) throws Exception {
        if (value.length() != expected.length) throw bad();
        for (String key : expected) if (!value.has(key)) throw bad();
    }

    private static String string(JSONObject object, String key, int max) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw bad();
        String text = (String) value;
        // Rejects empty text, text longer than max, and any C0 control character or DEL.
        if (text.isEmpty() || text.length() > max || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw bad();
        return text;
    }
    private static String nullableString(JSONObject object, String key, int max) throws Exception {
        return object.get(key) == JSONObject.NULL ? null : string(object, key, max);
    }
    private static Long nullableNumber(JSONObject object, String key, long max) throws Exception {
        return object.get(key) == JSONObject.NULL ? null : integer(object.get(key), max);
    }
    /**
     * Only integral boxed types are accepted, so decimals and big-number objects fail. The value
     * must lie in 0..max.
     */
    private static long integer(Object value, long max) throws IOException {
        if (!(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer) && !(value instanceof Long)) throw bad();
        long number = ((Number) value).longValue();
        if (number < 0 || number > max) throw bad();
        return number;
    }
    private static boolean bool(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) throw bad();
        return (Boolean) value;
    }
    private static void equal(JSONObject object, String key, String expected) throws Exception {
        if (!expected.equals(object.get(key))) throw bad();
    }
    /**
     * Allowed values must be at most 100 characters, since the value is read through string.
     */
    private static String choice(JSONObject object, String key, String... values) throws Exception {
        String value = string(object, key, 100);
        for (String allowed : values) if (allowed.equals(value)) return value;
        throw bad();
    }
    /**
     * Returns the value unchanged after checking it is exactly 64 lowercase hex characters.
     */
    private static String hash(String value) throws IOException {
        if (!value.matches("[a-f0-9]{64}")) throw bad();
        return value;
    }
    private static int winner(Object value) throws Exception {
        return value == JSONObject.NULL ? -1 : (int) integer(value, 1L);
    }
    /**
     * The array must have exactly length elements, each an integer in 0..max.
     */
    private static List<Long> numbers(JSONArray array, int length, long max) throws Exception {
        if (array.length() != length) throw bad();
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < length; i++) out.add(integer(array.get(i), max));
        return out;
    }
    /**
     * Allows 0..count entries, each held to the same text rules as string.
     */
    private static List<String> strings(JSONArray array, int count, int max) throws Exception {
        if (array.length() > count) throw bad();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (!(value instanceof String)) throw bad();
            String text = (String) value;
            if (text.isEmpty() || text.length() > max || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw bad();
            out.add(text);
        }
        return out;
    }
    /**
     * A fresh IOException on each call, so throw sites need no shared instance.
     */
    private static IOException bad() {
        return new IOException("Invalid or unsupported external archive.");
    }
}
