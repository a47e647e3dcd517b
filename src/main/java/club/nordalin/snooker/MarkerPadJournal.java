/*
 * Keeps an append-only list of marker events on top of a fixed baseline score, and rebuilds a
 * projected State from the baseline and every event each time one is accepted. It also extends a
 * SHA-256 hash chain that begins with the baseline's canonical text. append checks a candidate
 * against the current State (sequence, frame, finished match, selected player, undo target) and
 * projects the candidate list before changing anything. Only then does it commit the event, the id
 * index, the chain link and the new state together. Event normalizes each payload by Kind so
 * canonical text and hashes do not depend on input form. All public journal methods are
 * synchronized on the journal.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Append-only, hash-chained marker journal. */
public final class MarkerPadJournal {
  public enum Kind { SHOT, SELECT, END_FRAME, END_MATCH, RERACK, EDIT_SCORE, UNDO }

  /** Projection of the baseline and the journal's events. */
  public static final class State {
    /**
     * Frame being played; it starts at the baseline frame and increases by one for each projected
     * END_FRAME.
     */
    public final int frameOrdinal;
    /**
     * Player expected to play next; a SHOT is accepted only from this side.
     */
    public final int side;
    public final int frameStarter;
    private final int[] points;
    private final int[] frames;
    /**
     * Ball values potted in the current break, in order; any non-pot, side change, rerack, score
     * edit or frame end empties it.
     */
    public final List<Integer> breakBalls;
    public final int breakPoints;
    public final List<Event> activeShots;
    /**
     * Id of the latest projected event that is not SELECT or UNDO; null when there is none, so no
     * UNDO is accepted then.
     */
    public final UUID undoTarget;
    public final boolean ended;
    /**
     * Stays 0 until an END_FRAME is projected.
     */
    public final int lastCompletedFrameOrdinal;
    private final int[] lastCompletedPoints;
    public final boolean frameStarted;

    /**
     * Copies the arrays and lists so the State stays fixed after construction; breakPoints is
     * their sum, e.g. breakBalls [1,7,1] gives 9.
     */
    private State(int frameOrdinal, int side, int frameStarter, int[] points, int[] frames,
        List<Integer> breakBalls, List<Event> activeShots, UUID undoTarget,
        int lastCompletedFrameOrdinal, int[] lastCompletedPoints, boolean ended) {
      this.frameOrdinal = frameOrdinal;
      this.side = side;
      this.frameStarter = frameStarter;
      this.points = points.clone();
      this.frames = frames.clone();
      this.breakBalls = Collections.unmodifiableList(new ArrayList<>(breakBalls));
      int total = 0;
      for (Integer b : breakBalls) total += b;
      breakPoints = total;
      this.activeShots = Collections.unmodifiableList(new ArrayList<>(activeShots));
      this.undoTarget = undoTarget;
      this.ended = ended;
      this.lastCompletedFrameOrdinal = lastCompletedFrameOrdinal;
      this.lastCompletedPoints = lastCompletedPoints.clone();
      // Shots from earlier frames stay in activeShots with their old ordinal, so after END_FRAME
      // this stays false until a shot of the new frame appears.
      boolean started = false;
      for (Event event : activeShots) {
        if (event.frameOrdinal == frameOrdinal) {
          started = true;
          break;
        }
      }
      frameStarted = started;
    }

    public int frames(int s) { return frames[s]; }
    public int points(int s) { return points[s]; }

    public int lastCompletedPoints(int s) { return lastCompletedPoints[s]; }
  }

  /**
   * Score at the moment the journal starts; every projection begins from these values.
   */
  public static final class Baseline {
    public final int frameOrdinal;
    private final int[] points;
    private final int[] framesWon;
    public final int side;
    public final MarkerContext anchor;
    /** When true, a player selection before the first stroke also sets the frame starter. */
    public final boolean openingVerified;

    public Baseline(int frameOrdinal, int[] points, int[] framesWon, int side,
        MarkerContext anchor) {
      this(frameOrdinal, points, framesWon, side, anchor, false);
    }

    public Baseline(int frameOrdinal, int[] points, int[] framesWon, int side,
        MarkerContext anchor, boolean openingVerified) {
      // Same bounds that project enforces after each event: frame 1..999, each score and frame
      // count 0..99,999, side 0 or 1.
      range(frameOrdinal, 1, 999);
      pair(points);
      pair(framesWon);
      range(side, 0, 1);
      this.frameOrdinal = frameOrdinal;
      this.points = points.clone();
      this.framesWon = framesWon.clone();
      this.side = side;
      this.anchor = Objects.requireNonNull(anchor);
      this.openingVerified = openingVerified;
    }

    /**
     * Returns this instance when the flag is already set, otherwise an equal copy with the flag
     * on.
     */
    Baseline withOpeningVerified() {
      return openingVerified ? this : new Baseline(frameOrdinal, points, framesWon, side, anchor, true);
    }

    public int points(int side) { return points[side]; }
    public int frames(int side) { return framesWon[side]; }
    /**
     * Hand-built JSON with a fixed key order, so equal baselines give equal hashes; partial is
     * always true.
     */
    public String canonical() {
      return "{\"frameOrdinal\":" + frameOrdinal + ",\"points\":[" + points[0] + "," + points[1]
          + "],\"framesWon\":[" + framesWon[0] + "," + framesWon[1] + "],\"side\":" + side
          + ",\"partial\":true,\"anchor\":" + anchor.canonicalJson() + "}";
    }
    /**
     * Becomes entry 0 of the journal's hash chain.
     */
    public String hash() { return MarkerCodec.sha256(canonical()); }
  }

  public static final class Event {
    public final UUID id;
    public final long sequence;
    public final Kind kind;
    public final int frameOrdinal;
    public final long atMs;
    private final Map<String, Object> payload;

    /**
     * Rejects the event unless the payload has exactly the keys its kind needs with in-range
     * values, and stores a rebuilt, unmodifiable payload in fixed key order.
     */
    public Event(UUID id, long sequence, Kind kind, int frameOrdinal, long atMs,
        Map<String, Object> payload) {
      this.id = Objects.requireNonNull(id);
      positive(sequence);
      this.sequence = sequence;
      this.kind = Objects.requireNonNull(kind);
      range(frameOrdinal, 1, 999);
      this.frameOrdinal = frameOrdinal;
      // 2^53−1 is the same upper bound used for sequence; above it doubles no longer represent
      // every integer.
      if (atMs < 0 || atMs > 9_007_199_254_740_991L) throw bad();
      this.atMs = atMs;
      Objects.requireNonNull(payload);
      Map<String, Object> normalized;
      switch (kind) {
        case SHOT -> {
          keys(payload, "side", "outcome", "intent", "ball", "penalty", "nextSide", "flags");
          int side = integer(payload, "side", 0, 1);
          int ball = integer(payload, "ball", 0, 7);
          int penalty = integer(payload, "penalty", 0, 7);
          int next = integer(payload, "nextSide", 0, 1);
          MarkerObservation.Outcome outcome = MarkerObservation.Outcome.valueOf(
              string(payload, "outcome"));
          MarkerObservation.Intent intent = MarkerObservation.Intent.valueOf(string(payload, "intent"));
          Set<MarkerObservation.Flag> flags = EnumSet.noneOf(MarkerObservation.Flag.class);
          Object rawFlags = payload.get("flags");
          // Flags must be a JSON-style list of names; a repeated name is rejected because
          // EnumSet.add returns false for it.
          if (!(rawFlags instanceof List)) throw bad();
          for (Object item : (List<?>) rawFlags) {
            if (!(item instanceof String) || !flags.add(MarkerObservation.Flag.valueOf((String) item))) {
              throw bad();
            }
          }
          MarkerObservation.validate(outcome, intent, ball, flags);
          // A foul needs a penalty of at least 4 and leaves nextSide free. Any other outcome needs
          // penalty 0, and nextSide must be the shooter after a POT or the opponent otherwise.
          // Example: side 0 pots, so nextSide must be 0; side 0 does not pot and does not foul, so
          // nextSide must be 1.
          if (outcome == MarkerObservation.Outcome.FOUL) {
            if (penalty < 4) throw bad();
          } else if (penalty != 0 || next != (outcome == MarkerObservation.Outcome.POT ? side : 1 - side)) {
            throw bad();
          }
          // Flag names are sorted so the canonical text does not depend on the order they arrived
          // in.
          List<String> names = new ArrayList<>();
          for (MarkerObservation.Flag flag : flags) names.add(flag.name());
          Collections.sort(names);
          normalized = map("side", side, "outcome", outcome.name(), "intent", intent.name(),
              "ball", ball, "penalty", penalty, "nextSide", next,
              "flags", Collections.unmodifiableList(names));
        }
        case SELECT -> {
          keys(payload, "side");
          normalized = map("side", integer(payload, "side", 0, 1));
        }
        case END_FRAME -> {
          keys(payload, "winner", "nextStarter");
          normalized = map("winner", integer(payload, "winner", 0, 1),
              "nextStarter", integer(payload, "nextStarter", 0, 1));
        }
        case END_MATCH -> {
          keys(payload);
          normalized = map();
        }
        case RERACK -> {
          keys(payload, "starter");
          normalized = map("starter", integer(payload, "starter", 0, 1));
        }
        case EDIT_SCORE -> {
          keys(payload, "points");
          Object points = payload.get("points");
          int[] values;
          // Accepts an int[] or a two-element list and stores a List of Integer in both cases, so
          // canonical output and project's list cast are the same either way.
          if (points instanceof int[]) values = ((int[]) points).clone();
          else if (points instanceof List && ((List<?>) points).size() == 2) {
            List<?> list = (List<?>) points;
            values = new int[] { exact(list.get(0), 0, 99_999), exact(list.get(1), 0, 99_999) };
          } else throw bad();
          pair(values);
          normalized = map("points", Collections.unmodifiableList(Arrays.asList(values[0], values[1])));
        }
        case UNDO -> {
          keys(payload, "targetId");
          // Stored as the re-serialized UUID; uuid() already refused any non-canonical spelling.
          normalized = map("targetId", uuid(string(payload, "targetId")).toString());
        }
        default -> throw bad();
      }
      this.payload = Collections.unmodifiableMap(normalized);
    }

    public Map<String, Object> payload() { return payload; }
    /**
     * Payload numbers are Integers after normalization; a missing key fails on unboxing.
     */
    public int number(String key) { return ((Number) payload.get(key)).intValue(); }
    public String text(String key) { return (String) payload.get(key); }
    /**
     * Key order comes from the LinkedHashMap built by map, so the same event always serializes to
     * the same text.
     */
    public String canonical() {
      return MiniJson.write(map("id", id.toString(), "sequence", sequence, "kind", kind.name(),
          "frameOrdinal", frameOrdinal, "atMs", atMs, "payload", payload));
    }
    public String hash() { return MarkerCodec.sha256(canonical()); }
    /**
     * Requires exactly the six top-level keys and sequence ≥ 1, atMs ≥ 0; the constructor then
     * applies all payload checks.
     */
    public static Event parse(String text) {
      Object value = MiniJson.parse(text);
      if (!(value instanceof Map)) throw bad();
      @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
      keys(map, "id", "sequence", "kind", "frameOrdinal", "atMs", "payload");
      if (!(map.get("payload") instanceof Map)) throw bad();
      @SuppressWarnings("unchecked") Map<String, Object> payload = (Map<String, Object>) map.get("payload");
      return new Event(uuid(string(map, "id")), MarkerPadJournal.number(map, "sequence", 1),
          Kind.valueOf(string(map, "kind")), integer(map, "frameOrdinal", 1, 999),
          MarkerPadJournal.number(map, "atMs", 0), payload);
    }
  }

  public final Baseline baseline;
  /**
   * Events in sequence order; event n sits at index n−1.
   */
  private final List<Event> events = new ArrayList<>();
  /**
   * Indexes events by id so a resent event is recognized and not added twice.
   */
  private final Map<UUID, Event> byId = new HashMap<>();
  /**
   * Always holds events.size()+1 hashes: entry 0 is the baseline hash, entry n is the hash after
   * event n.
   */
  private final List<String> chain = new ArrayList<>();
  private State state;

  /**
   * With no events, the projection is the baseline itself: its frame, side (also as starter) and
   * scores.
   */
  public MarkerPadJournal(Baseline baseline) {
    this.baseline = Objects.requireNonNull(baseline);
    chain.add(baseline.hash());
    state = project(Collections.emptyList());
  }

  public synchronized State state() { return state; }
  /**
   * Equals the sequence number of the last appended event, or 0 when empty.
   */
  public synchronized long sequence() { return events.size(); }
  public synchronized String chainHash() { return chain.get(chain.size() - 1); }
  /**
   * Valid for 0..sequence(); 0 gives the baseline hash.
   */
  public synchronized String hashAt(long sequence) {
    if (sequence < 0 || sequence >= chain.size()) throw bad();
    return chain.get((int) sequence);
  }
  public synchronized List<Event> events() {
    return Collections.unmodifiableList(new ArrayList<>(events));
  }

  /** Omits undo events, undone events, and events before the latest rerack of their frame. */
  public synchronized List<Event> effectiveEvents() {
    Set<UUID> undone = new HashSet<>();
    for (Event event : events) if (event.kind == Kind.UNDO) undone.add(uuid(event.text("targetId")));
    Map<Integer, Long> cutoffs = new HashMap<>();
    for (Event event : events) if (event.kind == Kind.RERACK && !undone.contains(event.id)) {
      cutoffs.put(event.frameOrdinal, event.sequence);
    }
    List<Event> result = new ArrayList<>();
    for (Event event : events) {
      if (event.kind != Kind.UNDO && !undone.contains(event.id)
          && event.sequence >= cutoffs.getOrDefault(event.frameOrdinal, 0L)) {
        result.add(event);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Returns false when an identical event with the same id is already present, and throws if that
   * id arrives with different content.
   */
  public synchronized boolean append(Event event) {
    Event old = byId.get(event.id);
    if (old != null) {
      if (!old.canonical().equals(event.canonical())) throw new IllegalArgumentException("Marker event identifier has different content.");
      return false;
    }
    // At most 8192 events; the sequence must be exactly one past the last, and the frame must be
    // the current projected frame.
    if (events.size() >= 8192 || event.sequence != events.size() + 1L
        || event.frameOrdinal != state.frameOrdinal) {
      throw new IllegalArgumentException("Marker event sequence or frame differs.");
    }
    if (state.ended && event.kind != Kind.UNDO) {
      throw new IllegalArgumentException("The marker match is finished. Undo before editing.");
    }
    // Switching the player needs a SELECT first, because the shooter must match the projected
    // side.
    if (event.kind == Kind.SHOT && event.number("side") != state.side) {
      throw new IllegalArgumentException("Select the player before entering a stroke.");
    }
    // UNDO must name the current undoTarget. SELECT events are never a target, and after an undo
    // the target moves back to the previous surviving event, so repeated undos walk backward.
    if (event.kind == Kind.UNDO && !Objects.equals(state.undoTarget, uuid(event.text("targetId")))) {
      throw new IllegalArgumentException("Only the latest marker action can be undone.");
    }
    // Projecting a candidate copy first means an overflow or range failure inside project throws
    // before events, byId, chain or state change.
    List<Event> next = new ArrayList<>(events);
    next.add(event);
    State nextState = project(next);
    events.add(event);
    byId.put(event.id, event);
    // Each link hashes the previous link, a newline and the event's canonical text, so every hash
    // depends on all earlier events and the baseline.
    chain.add(MarkerCodec.sha256(chainHash() + "\n" + event.canonical()));
    state = nextState;
    return true;
  }

  /**
   * Events and State are immutable, so the copy shares them. Its constructor seeds a chain and
   * projection from the baseline, and both are then replaced with this journal's.
   */
  public synchronized MarkerPadJournal copy() {
    MarkerPadJournal clone = new MarkerPadJournal(baseline);
    clone.events.addAll(events);
    clone.byId.putAll(byId);
    clone.chain.clear();
    clone.chain.addAll(chain);
    clone.state = state;
    return clone;
  }

  /**
   * Builds an event with a random id, the next sequence and the current frame without appending
   * it; its sequence is stale if another event is appended first.
   */
  public synchronized Event next(Kind kind, Map<String, Object> payload, long atMs) {
    return new Event(UUID.randomUUID(), sequence() + 1, kind, state.frameOrdinal, atMs, payload);
  }

  /**
   * The shooter is always the current projected side, which satisfies append's player check; flags
   * are sorted as Event does.
   */
  public synchronized Event shot(MarkerObservation.Outcome outcome, int ball,
      MarkerObservation.Intent intent, int penalty, int nextSide,
      Set<MarkerObservation.Flag> flags, long atMs) {
    List<String> names = new ArrayList<>();
    for (MarkerObservation.Flag flag : flags) names.add(flag.name());
    Collections.sort(names);
    return next(Kind.SHOT, map("side", state.side, "outcome", outcome.name(),
        "intent", intent.name(), "ball", ball, "penalty", penalty,
        "nextSide", nextSide, "flags", names), atMs);
  }

  /**
   * Replays the baseline plus every surviving event in order. Undone ids are gathered first, so an
   * event is skipped even though its UNDO comes later in the list.
   */
  private State project(List<Event> source) {
    Set<UUID> undone = new HashSet<>();
    for (Event event : source) if (event.kind == Kind.UNDO) undone.add(uuid(event.text("targetId")));
    int frame = baseline.frameOrdinal;
    int side = baseline.side;
    int frameStarter = baseline.side;
    int[] points = { baseline.points(0), baseline.points(1) };
    int[] won = { baseline.frames(0), baseline.frames(1) };
    boolean openingVerified = baseline.openingVerified;
    List<Integer> breaks = new ArrayList<>();
    List<Event> active = new ArrayList<>();
    int[] lastPoints = { 0, 0 };
    int lastFrame = 0;
    boolean ended = false;
    UUID undoTarget = null;
    for (Event event : source) {
      // SELECT is handled before undoTarget is set, which is why a selection is never undoable on
      // its own.
      if (event.kind == Kind.UNDO || undone.contains(event.id)) continue;
      if (event.kind == Kind.SELECT) {
        int selected = event.number("side");
        // Choosing the player already at the table keeps the break; choosing the other one ends
        // it.
        if (selected != side) breaks.clear();
        // openingVerified comes from the baseline or from END_FRAME or RERACK, and the first SHOT
        // clears it. So only a selection before the first stroke changes the frame starter.
        if (openingVerified) frameStarter = selected;
        side = selected;
        continue;
      }
      undoTarget = event.id;
      switch (event.kind) {
        case SHOT -> {
          int shooter = event.number("side");
          String outcome = event.text("outcome");
          // Example: points [10,3], side 0 pots a 7, giving [17,3] with 7 added to the break;
          // addExact throws rather than wrap on overflow.
          if ("POT".equals(outcome)) {
            if (shooter != side) breaks.clear();
            points[shooter] = Math.addExact(points[shooter], event.number("ball"));
            breaks.add(event.number("ball"));
          } else {
            breaks.clear();
            if ("FOUL".equals(outcome)) {
              // The penalty goes to the opponent: side 1 fouls with penalty 4, so points[0]
              // increases by 4.
              int beneficiary = 1 - shooter;
              points[beneficiary] = Math.addExact(points[beneficiary], event.number("penalty"));
            }
          }
          side = event.number("nextSide");
          active.add(event);
          openingVerified = false;
        }
        case END_FRAME -> {
          // Keeps the frame's final score before reset, credits the winner, and starts the next
          // frame at 0–0 with the given starter.
          lastPoints = points.clone();
          won[event.number("winner")]++;
          points = new int[] { 0, 0 };
          side = event.number("nextStarter");
          breaks.clear();
          lastFrame = frame;
          frame++;
          frameStarter = side;
          openingVerified = true;
        }
        case RERACK -> {
          // Copied into an effectively final local for the lambda; this frame's shots are removed,
          // shots of earlier frames remain.
          int frameOrdinal = frame;
          active.removeIf(item -> item.frameOrdinal == frameOrdinal);
          points = new int[] { 0, 0 };
          side = event.number("starter");
          breaks.clear();
          frameStarter = side;
          openingVerified = true;
        }
        case EDIT_SCORE -> {
          List<?> values = (List<?>) event.payload.get("points");
          // Overwrites both scores outright; later pots and fouls add to the edited values.
          points = new int[] { ((Number) values.get(0)).intValue(), ((Number) values.get(1)).intValue() };
          breaks.clear();
          openingVerified = false;
        }
        case END_MATCH -> {
          breaks.clear();
          openingVerified = false;
          ended = true;
        }
        default -> throw bad();
      }
      // Checked after each event, so any score above 99,999 or a frame past 999 makes project, and
      // therefore append, throw.
      pair(points);
      pair(won);
      range(frame, 1, 999);
    }
    return new State(frame, side, frameStarter, points, won, breaks, active, undoTarget, lastFrame, lastPoints, ended);
  }

  /**
   * Takes alternating key and value arguments and keeps their insertion order, which canonical
   * output relies on; an odd count throws an index exception.
   */
  static Map<String, Object> map(Object... values) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
    return result;
  }

  /**
   * Requires the key set to equal the expected names exactly: no extra and no missing keys.
   */
  static void keys(Map<String, Object> map, String... expected) {
    if (map.size() != expected.length || !map.keySet().equals(new HashSet<>(Arrays.asList(expected)))) {
      throw bad();
    }
  }

  static String string(Map<String, Object> map, String key) {
    Object value = map.get(key);
    if (!(value instanceof String)) throw bad();
    return (String) value;
  }

  static int integer(Map<String, Object> map, String key, int min, int max) {
    return exact(map.get(key), min, max);
  }

  /**
   * Accepts any Number that is finite and integral as a double: 3.0 gives 3, 3.5 and NaN are
   * rejected, then min..max is checked.
   */
  static int exact(Object value, int min, int max) {
    if (value instanceof Number) {
      Number number = (Number) value;
      if (Double.isFinite(number.doubleValue()) && number.doubleValue() == number.longValue()) {
        long raw = number.longValue();
        if (raw < min || raw > max) throw bad();
        return (int) raw;
      }
    }
    throw bad();
  }

  /**
   * Same integral test as exact, but returns a long between min and 2^53−1.
   */
  static long number(Map<String, Object> map, String key, long min) {
    Object value = map.get(key);
    if (!(value instanceof Number)) throw bad();
    Number number = (Number) value;
    double raw = number.doubleValue();
    long integer = number.longValue();
    if (!Double.isFinite(raw) || raw != integer || integer < min || integer > 9_007_199_254_740_991L) throw bad();
    return integer;
  }

  /**
   * Only the canonical lowercase form round-trips through toString, so uppercase hex or shortened
   * groups are rejected.
   */
  static UUID uuid(String value) {
    UUID parsed = UUID.fromString(value);
    if (!parsed.toString().equals(value)) throw bad();
    return parsed;
  }

  private static void positive(long value) {
    if (value < 1 || value > 9_007_199_254_740_991L) throw bad();
  }

  private static void pair(int[] values) {
    if (values == null || values.length != 2) throw bad();
    for (int value : values) range(value, 0, 99_999);
  }

  private static void range(int value, int min, int max) {
    if (value < min || value > max) throw bad();
  }

  private static IllegalArgumentException bad() {
    return new IllegalArgumentException("Invalid marker journal data.");
  }
}
