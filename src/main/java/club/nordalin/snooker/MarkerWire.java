/*
 * Turns marker API JSON into validated values and objects, throwing IllegalArgumentException (or
 * an org.json exception for a missing key or wrong container) at the first rule broken. The
 * readers number, id, bool, text and small enforce exact JSON types, ranges and canonical forms,
 * and context, snapshot, detail, frames, invitation and operation are built from them, so those
 * composite parses apply the same checks. frames cross-checks a catalog against an already parsed
 * Detail, and frameCache writes a catalog back using the keys frames reads. exactAck compares a
 * server acknowledgement field by field with the operation that was sent.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict marker API parsing, preview mapping, context sequencing, and operation parsing. */
public final class MarkerWire {
  private MarkerWire() {}

  /**
   * Accepts only a JSON Number holding an integer between minimum and 2^53−1, the largest integer
   * a double represents exactly. A string such as "5" fails the instanceof test; 3.0 passes as 3,
   * while 2.5 fails because its double value differs from its truncated long 2; NaN and infinities
   * fail the finiteness test.
   */
  public static long number(JSONObject object, String field, long minimum) throws Exception {
    Object value = object.get(field);
    if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid marker number.");
    Number number = (Number) value;
    double real = number.doubleValue();
    long integer = number.longValue();
    if (!Double.isFinite(real)
        || real != integer
        || integer < minimum
        || integer > 9_007_199_254_740_991L) throw new IllegalArgumentException(
        "Invalid marker number.");
    return integer;
  }

  /**
   * The round trip through toString accepts only the canonical lowercase 36-character form:
   * UUID.fromString also parses uppercase digits or short groups such as "1-1-1-1-1", whose
   * toString differs, so those are rejected.
   */
  public static UUID id(JSONObject object, String field) throws Exception {
    String value = object.getString(field);
    UUID identity = UUID.fromString(value);
    if (!identity.toString().equals(value)) throw new IllegalArgumentException(
        "Invalid marker identity.");
    return identity;
  }

  /**
   * Only a real JSON Boolean passes; the string "true", which JSONObject.getBoolean would accept,
   * is rejected here.
   */
  public static boolean bool(JSONObject object, String field) throws Exception {
    Object value = object.get(field);
    if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid marker flag.");
    return ((Boolean) value).booleanValue();
  }

  /**
   * Length is counted in UTF-16 chars, and the DOTALL pattern rejects any C0 control character or
   * DEL anywhere in the value, so "a\nb" fails; an empty string passes.
   */
  public static String text(JSONObject object, String field, int maximum) throws Exception {
    Object value = object.get(field);
    if (!(value instanceof String)) throw new IllegalArgumentException("Invalid marker text.");
    String text = (String) value;
    if (text.length() > maximum || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) throw
        new IllegalArgumentException("Invalid marker text.");
    return text;
  }

  /**
   * The commandId key must be present, but it may hold JSON null, which yields a null commandId;
   * side must be 0 or 1, and generation and localSequence must be at least 1.
   */
  public static MarkerContext context(JSONObject object) throws Exception {
    if (!object.has("commandId")) throw new IllegalArgumentException("Marker command context required.");
    return new MarkerContext(id(object, "matchId"), id(object, "assignmentId"),
        number(object, "generation", 1), number(object, "localSequence", 1),
        small(object, "side", 0, 1), text(object, "frameInstanceId", 256),
        number(object, "refereeRevision", 0), text(object, "refereeHash", 64),
        object.isNull("commandId") ? null : id(object, "commandId"));
  }

  /**
   * Reuses number for the type, integer and minimum checks, then caps at an int maximum so the
   * narrowing cast below cannot lose bits.
   */
  public static int small(JSONObject object, String field, int minimum, int maximum)
      throws Exception {
    long value = number(object, field, minimum);
    if (value > maximum) throw new IllegalArgumentException("Marker value outside range.");
    return (int) value;
  }

  /**
   * Each element is wrapped in a throwaway object so the single-field validators also apply to
   * array items; exactly two non-negative int entries are required.
   */
  private static int[] numbers(JSONObject object, String field) throws Exception {
    JSONArray source = object.getJSONArray(field);
    if (source.length() != 2) throw new IllegalArgumentException("Marker pair required.");
    int[] values = new int[2];
    for (int index = 0; index < 2; index++)
      values[index] = small(new JSONObject().put("n", source.get(index)), "n", 0, Integer.MAX_VALUE);
    return values;
  }

  /**
   * Same wrapping as numbers, giving exactly two texts, each within maximum and free of control
   * characters.
   */
  private static String[] strings(JSONObject object, String field, int maximum) throws Exception {
    JSONArray source = object.getJSONArray(field);
    if (source.length() != 2) throw new IllegalArgumentException("Marker pair required.");
    String[] values = new String[2];
    for (int index = 0; index < 2; index++)
      values[index] = text(new JSONObject().put("s", source.get(index)), "s", maximum);
    return values;
  }

  public static MarkerView.Snapshot snapshot(JSONObject preview, UUID matchId, MarkerContext context)
      throws Exception {
    String[] players = strings(preview, "players", 128);
    String[] playerFlags = strings(preview, "playerCountries", 8);
    // A flag code is either empty or two uppercase letters with an optional hyphenated suffix of
    // two or three, such as "GB" or "GB-ENG".
    for (String code : playerFlags) if (!code.isEmpty()
        && !code.matches("[A-Z]{2}(?:-[A-Z]{2,3})?")) throw
        new IllegalArgumentException("Invalid marker flag.");
    String mode = text(preview, "mode", 16);
    if (!mode.matches("SNOOKER|SHOOT_OUT|SNOOKER_900")) throw new IllegalArgumentException(
        "Invalid marker mode.");
    boolean completedMatch = bool(preview, "matchComplete");
    boolean paused = bool(preview, "paused");
    boolean completedFrame = bool(preview, "frameComplete");
    boolean started = bool(preview, "frameStarted");
    // Precedence runs match complete, paused, frame complete, started; for example paused and
    // frameComplete both true gives "PAUSED", and all four false gives "READY".
    String state = completedMatch
        ? "FINISHED"
        : paused ? "PAUSED" : completedFrame ? "INTERVAL" : started ? "IN PLAY" : "READY";
    // The match id comes from the caller, not the preview. With a null context, as for an
    // invitation preview, side becomes -1 and the referee revision 0. The label turns SNOOKER_900
    // into "CONFIRMED MATCH · SNOOKER 900".
    return new MarkerView.Snapshot(matchId, "", players, playerFlags,
        bool(preview, "playerFlagsEnabled"), small(preview, "frameNumber", 1, Integer.MAX_VALUE),
        numbers(preview, "scores"), numbers(preview, "framesWon"), context == null ? -1
            : context.side,
        state, context == null ? 0 : context.refereeRevision,
        "CONFIRMED MATCH \u00b7 " + mode.replace('_', ' '), mode);
  }

  /**
   * The version is checked before any other field, so an unsupported version fails early with its
   * own message.
   */
  public static Detail detail(JSONObject root) throws Exception {
    if (number(root, "markerVersion", 1) != 1)
      throw new IllegalArgumentException("Unsupported marker API.");
    return new Detail(root);
  }

  /** Immutable assignment details parsed from the marker API. */
  public static final class Detail {
    public final UUID matchId;
    public final UUID assignmentId;
    public final String node;
    public final long generation;
    public final long sequence;
    public final long lastLocalSequence;
    public final String status;
    public final MarkerContext context;
    public final MarkerView.Snapshot snapshot;

    /**
     * Fields are read in declaration order; a context whose match, assignment or generation
     * differs from the assignment block is rejected, so the snapshot always belongs to the
     * assignment being described.
     */
    Detail(JSONObject root) throws Exception {
      JSONObject assignment = root.getJSONObject("assignment");
      matchId = MarkerWire.id(assignment, "matchId");
      assignmentId = MarkerWire.id(assignment, "id");
      node = MarkerWire.text(assignment, "node", 2);
      // The return value is discarded; only an exception thrown for this node affects the parse.
      MarkerInvite.origin(node);
      generation = MarkerWire.number(assignment, "generation", 1);
      sequence = MarkerWire.number(assignment, "sequence", 0);
      lastLocalSequence = MarkerWire.number(assignment, "lastLocalSequence", 0);
      status = MarkerWire.text(assignment, "status", 16);
      if (!status.matches("ACTIVE|REVOKED")) throw new IllegalArgumentException(
          "Invalid marker assignment.");
      context = MarkerWire.context(root.getJSONObject("context"));
      if (!matchId.equals(context.matchId) || !assignmentId.equals(context.assignmentId)
          || generation != context.generation) throw new IllegalArgumentException(
          "Marker context mismatch.");
      snapshot = MarkerWire.snapshot(root.getJSONObject("preview"), matchId, context);
    }
  }

  /** One confirmed match frame together with its referee context. */
  public static final class FrameChoice {
    public final int frameNumber;
    public final boolean current;
    public final MarkerContext context;

    /**
     * Requires a frame number of at least 1 and a non-null context, which sameAnchor dereferences
     * without checking.
     */
    FrameChoice(int frameNumber, boolean current, MarkerContext context) {
      if (frameNumber < 1 || context == null) throw new IllegalArgumentException(
          "Invalid frame choice.");
      this.frameNumber = frameNumber;
      this.current = current;
      this.context = context;
    }

    /**
     * Compares the frame number and every context field except localSequence and side, so two
     * choices for the same frame stay equal as local numbering advances; commandId goes through
     * Objects.equals because it may be null. A null other gives false.
     */
    public boolean sameAnchor(FrameChoice other) {
      return other != null && frameNumber == other.frameNumber
          && context.matchId.equals(other.context.matchId)
          && context.assignmentId.equals(other.context.assignmentId)
          && context.generation == other.context.generation
          && context.frameInstanceId.equals(other.context.frameInstanceId)
          && context.refereeRevision == other.context.refereeRevision
          && context.refereeHash.equals(other.context.refereeHash)
          && Objects.equals(context.commandId, other.context.commandId);
    }
  }

  /** Parses and validates the confirmed frame catalog of an assignment. */
  public static List<FrameChoice> frames(JSONObject root, Detail detail) throws Exception {
    if (MarkerWire.number(root, "markerVersion", 1) != 1)
      throw new IllegalArgumentException("Unsupported marker frame catalog.");
    JSONObject assignment = root.getJSONObject("assignment");
    if (!detail.matchId.equals(MarkerWire.id(assignment, "matchId"))
        || !detail.assignmentId.equals(MarkerWire.id(assignment, "id"))
        || detail.generation != MarkerWire.number(assignment, "generation", 1))
      throw new IllegalArgumentException("Frame catalog belongs to another assignment.");
    long revision = MarkerWire.number(root, "refereeRevision", 0);
    String hash = MarkerWire.text(root, "refereeHash", 64);
    // The catalog hash must be exactly 64 lowercase hexadecimal characters.
    if (!hash.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("Invalid frame catalog reference.");
    JSONArray source = root.getJSONArray("frames");
    if (source.length() < 1 || source.length() > 128)
      throw new IllegalArgumentException("Invalid frame catalog size.");
    List<FrameChoice> frames = new ArrayList<>();
    Set<String> instanceIds = new HashSet<>();
    // current counts CURRENT entries; previous holds the last frame number so the sequence must
    // strictly increase.
    int current = 0;
    int previous = 0;
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.getJSONObject(index);
      int frameNumber = MarkerWire.small(item, "frameNumber", 1, Integer.MAX_VALUE);
      String status = MarkerWire.text(item, "status", 16);
      MarkerContext itemContext = MarkerWire.context(item.getJSONObject("context"));
      // Frame numbers must strictly increase (1, 2, 4 passes; 2, 2 or 3, 1 fails). The item's
      // frameInstanceId must equal its context's and be unique, and the context must match the
      // detail's assignment. Because && binds tighter than ||, an item may carry an older referee
      // revision with any hash, but at the catalog's revision its hash must match.
      if (frameNumber <= previous || !status.matches("CURRENT|COMPLETED")
          || !itemContext.frameInstanceId.equals(MarkerWire.text(item, "frameInstanceId", 256))
          || !instanceIds.add(itemContext.frameInstanceId) || !itemContext.matchId.equals(detail.matchId)
          || !itemContext.assignmentId.equals(detail.assignmentId)
          || itemContext.generation != detail.generation
          || itemContext.refereeRevision > revision || itemContext.refereeRevision == revision
              && !itemContext.refereeHash.equals(hash))
        throw new IllegalArgumentException("Invalid confirmed frame context.");
      boolean isCurrent = "CURRENT".equals(status);
      // The increment runs only for CURRENT items because && short-circuits, so a second CURRENT
      // entry fails at once.
      if (isCurrent && ++current > 1) throw new IllegalArgumentException("Duplicate current frame.");
      frames.add(new FrameChoice(frameNumber, isCurrent, itemContext));
      previous = frameNumber;
    }
    // Exactly one current frame is required; a catalog of only completed frames fails here.
    if (current != 1) throw new IllegalArgumentException("Current confirmed frame is missing.");
    return Collections.unmodifiableList(frames);
  }

  /**
   * The catalog-level revision and hash come from the detail's context, not from the frames, and
   * each frame context is re-read from its canonical JSON text.
   */
  static JSONObject frameCache(Detail detail, List<FrameChoice> frames) throws Exception {
    JSONArray encoded = new JSONArray();
    for (FrameChoice frame : frames) encoded.put(new JSONObject()
        .put("frameNumber", frame.frameNumber)
        .put("frameInstanceId", frame.context.frameInstanceId)
        .put("status", frame.current ? "CURRENT" : "COMPLETED")
        .put("context", new JSONObject(frame.context.canonicalJson())));
    return new JSONObject().put("markerVersion", 1)
        .put("assignment", new JSONObject()
            .put("id", detail.assignmentId.toString()).put("matchId", detail.matchId.toString())
            .put("generation", detail.generation))
        .put("refereeRevision", detail.context.refereeRevision)
        .put("refereeHash", detail.context.refereeHash).put("frames", encoded);
  }

  /**
   * The invite must be for the expected node and neither consumed nor revoked. Its preview is
   * mapped with a null context, so the snapshot shows side -1 and revision 0, and expiresAtMs must
   * be at least 1.
   */
  public static MarkerEntryView.Invitation invitation(JSONObject root, String expectedNode)
      throws Exception {
    JSONObject invite = root.getJSONObject("invite");
    if (!expectedNode.equals(text(invite, "node", 2)) || bool(invite, "consumed")
        || bool(invite, "revoked")) throw new IllegalArgumentException("Invitation unavailable.");
    return new MarkerEntryView.Invitation(id(invite, "id").toString(),
        snapshot(root.getJSONObject("preview"), id(invite, "matchId"), null),
        number(invite, "expiresAtMs", 1));
  }

  /**
   * Copies the base context with only localSequence and side replaced; unlike context, this
   * performs no validation of the new values.
   */
  public static MarkerContext sequence(MarkerContext base, long localSequence, int side) {
    return new MarkerContext(base.matchId, base.assignmentId, base.generation, localSequence,
        side, base.frameInstanceId, base.refereeRevision, base.refereeHash, base.commandId);
  }

  /**
   * Uses schemaVersion rather than markerVersion. A JSON null observation leaves the observation
   * null; the observation's own context is parsed separately and is not compared with the
   * operation's.
   */
  public static MarkerOperation operation(JSONObject root) throws Exception {
    if (number(root, "schemaVersion", 1) != 1)
      throw new IllegalArgumentException("Unsupported marker operation.");
    MarkerContext context = context(root.getJSONObject("context"));
    UUID observationId = id(root, "observationId");
    MarkerObservation observation = null;
    if (!root.isNull("observation")) {
      JSONObject encoded = root.getJSONObject("observation");
      EnumSet<MarkerObservation.Flag> flags = EnumSet.noneOf(MarkerObservation.Flag.class);
      JSONArray flagArray = encoded.getJSONArray("flags");
      // The cap rejects an oversized array before any name lookup; an unknown name makes valueOf
      // throw IllegalArgumentException, and a repeated name fails the add.
      if (flagArray.length() > MarkerObservation.Flag.values().length)
        throw new IllegalArgumentException("Too many marker modifiers.");
      for (int index = 0; index < flagArray.length(); index++)
        if (!flags.add(MarkerObservation.Flag.valueOf(flagArray.getString(index)))) throw
            new IllegalArgumentException("Duplicate marker modifier.");
      observation = new MarkerObservation(id(encoded, "id"),
          context(encoded.getJSONObject("context")),
          MarkerObservation.Outcome.valueOf(encoded.getString("outcome")),
          MarkerObservation.Intent.valueOf(encoded.getString("intent")),
          small(encoded, "creditedBall", 0, 7), flags);
    }
    return new MarkerOperation(id(root, "operationId"),
        MarkerOperation.Type.valueOf(root.getString("type")), observationId,
        number(root, "expectedVersion", 0), context, observation);
  }

  /**
   * Comparisons short-circuit, so a mismatched field returns false, but a missing or malformed
   * field throws instead. The version must be exactly one past the expected one (expected 4, ack
   * 5), and the digest must equal the sent operation's sha256.
   */
  public static boolean exactAck(JSONObject ack, MarkerOperation expected) throws Exception {
    return number(ack, "markerVersion", 1) == 1
        && id(ack, "operationId").equals(expected.operationId)
        && id(ack, "observationId").equals(expected.observationId)
        && id(ack, "assignmentId").equals(expected.context.assignmentId)
        && id(ack, "matchId").equals(expected.context.matchId)
        && number(ack, "generation", 1) == expected.context.generation
        && number(ack, "localSequence", 1) == expected.context.localSequence
        && number(ack, "sequence", 1) > 0
        && number(ack, "version", 1) == expected.expectedVersion + 1
        && text(ack, "requestDigest", 64).equals(expected.sha256());
  }
}
