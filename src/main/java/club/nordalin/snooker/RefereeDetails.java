/*
 * Validates remote detail requests and builds bounded replies: an edit-score draft and paged
 * match-log rows. Each reply starts from anchor (match id, revision, frame, attempt), which
 * matches() later compares with the live state to reject a stale draft. payloadKey gives a draft a
 * string identity and validates it strictly. Log pages are cut both by row count and by serialized
 * size.
 */
package club.nordalin.snooker;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validation and deterministic log paging for small referee detail sessions. */
final class RefereeDetails {
  /**
   * PAGE_ROWS is the most rows on one log page, and MAX_BYTES caps the UTF-8 size of a log
   * payload.
   */
  static final int VERSION = 1, PAGE_ROWS = 12, MAX_BYTES = 12_288;
  static final String CHANGED = "The match changed. Close this draft and open it again.";
  static final String UPDATE = "Update the controlling device to use Edit score.";
  private RefereeDetails() {}

  /**
   * Also serves as validation, since an unknown type throws.
   */
  static String action(String type) {
    if ("EDIT_SCORE".equals(type)) return "CONTROL_EDIT_SCORE";
    if ("MATCH_LOG".equals(type)) return "CONTROL_MATCH_LOG";
    throw new IllegalArgumentException("Unknown details request");
  }

  /** Validates the fields and size of a remote details request. */
  static void request(JSONObject request) throws Exception {
    // UUID.fromString throws on a malformed id; the parsed value is discarded.
    UUID.fromString(request.getString("requestId"));
    UUID.fromString(request.getString("contextId"));
    action(request.getString("type"));
    number(request, "offset", 0, 200_000);
    // The size check runs after the field checks, over the whole JSON, extra keys included.
    if (bytes(request) > 1024) throw new IllegalArgumentException("Oversized request");
  }
  static int bytes(JSONObject object) {
    return object.toString().getBytes(StandardCharsets.UTF_8).length;
  }
  /**
   * Only JSON numbers with a whole, finite value in range pass. 3.0 passes, 3.5 fails because
   * decimal differs from result, and the string "3" or NaN fails.
   */
  static long integer(JSONObject object, String key, long minimum, long maximum) throws Exception {
    Object value = object.get(key);
    if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid " + key);
    Number number = (Number) value; double decimal = number.doubleValue(); long result = number.longValue();
    if (!Double.isFinite(decimal) || decimal != result || result < minimum || result > maximum)
      throw new IllegalArgumentException("Invalid " + key);
    return result;
  }
  /**
   * Callers pass int bounds, so the cast cannot change the checked value.
   */
  static int number(JSONObject object, String key, int minimum, int maximum) throws Exception {
    return (int) integer(object, key, minimum, maximum);
  }

  static JSONObject anchor(String matchId, long revision, MatchEngine.State state) throws Exception {
    return new JSONObject().put("matchId", matchId).put("revision", revision)
        .put("frame", state.frameNumber).put("attempt", state.frameAttempt);
  }

  static JSONObject edit(String matchId, long revision, MatchEngine.State state) throws Exception {
    return anchor(matchId, revision, state).put("left", state.scores[0]).put("right", state.scores[1])
        .put("reds", state.redsRemaining).put("maxReds", state.redsAtStart)
        .put("player1", state.players[0]).put("player2", state.players[1]).put("phase", state.phase.name())
        .put("flags", state.playerFlagsEnabled)
        .put("flag1", state.playerCountries == null ? "" : state.playerCountries[0])
        .put("flag2", state.playerCountries == null ? "" : state.playerCountries[1]);
  }

  static String payloadKey(JSONObject payload) throws Exception {
    if (payload == null) return "";
    String matchId = payload.getString("matchId"); UUID.fromString(matchId);
    // Exactly seven keys are allowed, and any of the seven read below that is absent throws.
    if (payload.length() != 7) throw new IllegalArgumentException("Unknown draft fields");
    long revision = integer(payload, "revision", 0, Long.MAX_VALUE);
    // The checked fields are joined with colons, such as "id:5:2:1:40:32:3" for revision 5, frame
    // 2, attempt 1, 40–32 and 3 reds.
    return matchId + ':' + revision + ':' + number(payload, "frame", 1, 1_000_000) + ':'
        + number(payload, "attempt", 1, 1_000_000) + ':' + number(payload, "left", 0, 1_000_000)
        + ':' + number(payload, "right", 0, 1_000_000) + ':' + number(payload, "reds", 0, 15);
  }

  static boolean matches(JSONObject payload, String matchId, long revision, MatchEngine.State state) throws Exception {
    // Called only for its validation; the match itself compares just the anchor fields, so score
    // and reds values do not affect it.
    payloadKey(payload);
    return matchId.equals(payload.getString("matchId")) && revision == payload.getLong("revision")
        && state.frameNumber == payload.getInt("frame") && state.frameAttempt == payload.getInt("attempt");
  }

  static Object[] correction(JSONObject payload, MatchEngine.State state) throws Exception {
    int left = number(payload, "left", 0, 1_000_000), right = number(payload, "right", 0, 1_000_000);
    // reds may not exceed the frame's starting reds.
    int reds = number(payload, "reds", 0, state.redsAtStart);
    // Unchanged reds yield two elements. Otherwise six elements carry the state's current phase
    // name, next colour and player along with the new count.
    if (reds == state.redsRemaining) return new Object[] {left, right};
    if (!redsCompatible(state.phase, reds))
      throw new IllegalArgumentException("Change the stage of play on the controlling device before changing these reds.");
    return new Object[] {left, right, reds, state.phase.name(), state.nextColor, state.currentPlayer};
  }
  static boolean redsCompatible(MatchEngine.Phase phase, int reds) {
    // REDS needs at least one red, COLOR_AFTER_RED accepts any count, COLORS needs zero, and every
    // other phase is rejected.
    return phase == MatchEngine.Phase.REDS ? reds > 0
        : phase == MatchEngine.Phase.COLOR_AFTER_RED || phase == MatchEngine.Phase.COLORS && reds == 0;
  }
  static String text(String value) {
    if (value == null) return "";
    // Longer values become 319 characters plus an ellipsis, keeping the total at 320.
    return value.length() > 320 ? value.substring(0, 319) + '…' : value;
  }

  static JSONObject log(MatchLogSnapshot snapshot, long revision, int offset) throws Exception {
    JSONArray rows = new JSONArray();
    JSONObject payload = anchor(snapshot.saved.id, revision, snapshot.state)
        .put("complete", snapshot.saved.historyComplete).put("offset", offset).put("rows", rows);
    int total = 0, used = 0, next = -1;
    // total counts only entries that hiddenTimingPolicy does not hide, in snapshot order, matching
    // the rows paged below.
    for (int index : snapshot.order) if (!MatchLogView.hiddenTimingPolicy(snapshot.saved.journal.get(index))) total++;
    // An offset past total means the log shrank since the last page.
    if (offset < 0 || offset > total) throw new IllegalArgumentException("Log page changed. Open Match log again.");
    for (int index : snapshot.order) {
      SyncStore.Command command = snapshot.saved.journal.get(index);
      if (MatchLogView.hiddenTimingPolicy(command)) continue;
      // Skips the first offset visible entries.
      if (used++ < offset) continue;
      // Reaching a thirteenth visible entry proves there is more, so next points just past this
      // page.
      if (rows.length() == PAGE_ROWS) { next = offset + PAGE_ROWS; break; }
      // entries may be null or shorter than the journal; a missing entry gives break -1.
      MatchStatistics.JournalEntry entry = snapshot.entries == null || index >= snapshot.entries.length
          ? null : snapshot.entries[index];
      rows.put(new JSONObject().put("time", command.occurredAtMs)
          .put("title", text(MatchLogView.title(command.type == null ? "ACTION" : command.type)))
          .put("detail", text(MatchLogView.remoteDetail(command, entry, snapshot.state.players)))
          .put("break", entry == null ? -1 : entry.breakPoints));
      // Each row is checked after it is added. If the payload exceeds MAX_BYTES - 256, that row is
      // removed and next resumes at it.
      if (bytes(payload) > MAX_BYTES - 256) { rows.remove(rows.length() - 1); next = offset + rows.length(); break; }
    }
    // A next at or past total becomes -1. With 24 rows and offset 12, the loop ends without
    // finding a thirteenth entry, so next is -1.
    return payload.put("total", total).put("next", next >= total ? -1 : next);
  }
}
