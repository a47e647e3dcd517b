/*
 * Keeps an ordered log of marker operations for one match, assignment and generation, and applies
 * the accepted ones to a map of versioned observation entries. Each submit first answers repeats
 * of a known operation id from its stored receipts, then checks the context and a strictly rising
 * local sequence, then the rules for the operation type. Every outcome except a DUPLICATE is
 * stored as a Record, so rejections are logged too. Public methods synchronize on the journal, and
 * the accessors return unmodifiable snapshots.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class MarkerJournal {
  public enum Status { APPLIED, DUPLICATE, CONFLICT }

  public static final class Result {
    public final Status status; public final boolean accepted; public final String reason; public final long version;
    private Result(Status status, boolean accepted, String reason, long version) {
      this.status = status; this.accepted = accepted; this.reason = reason; this.version = version;
    }
  }

  public static final class Record {
    /**
     * canonical is the operation's JSON captured when it is recorded; submit compares it to detect
     * a resubmission with identical content.
     */
    public final MarkerOperation operation; public final Result result; private final String canonical; public final String sha256;
    private Record(MarkerOperation operation, Result result) {
      this.operation = operation; this.result = result; this.canonical = operation.canonicalJson(); this.sha256 = operation.sha256();
    }
  }

  public static final class Entry {
    public final MarkerObservation observation; public final long version; public final boolean retracted;
    private Entry(MarkerObservation observation, long version, boolean retracted) {
      this.observation = observation; this.version = version; this.retracted = retracted;
    }
  }

  public final UUID matchId; public final UUID assignmentId; public final long generation;
  private long lastSequence;
  private final List<Record> records = new ArrayList<>();
  /**
   * Maps each operation id to all records stored under it, in order; an id can hold several
   * records after collisions.
   */
  private final Map<UUID, List<Record>> receipts = new LinkedHashMap<>();
  private final Map<UUID, Entry> entries = new LinkedHashMap<>();

  public MarkerJournal(UUID matchId, UUID assignmentId, long generation) {
    this.matchId = Objects.requireNonNull(matchId, "matchId");
    this.assignmentId = Objects.requireNonNull(assignmentId, "assignmentId");
    if (generation <= 0 || generation > 9007199254740991L) throw new IllegalArgumentException("Invalid generation");
    this.generation = generation;
  }

  /**
   * Receipts are checked before context and sequence, so a resubmission is still answered after
   * lastSequence has moved past it.
   */
  public synchronized Result submit(MarkerOperation operation) {
    Objects.requireNonNull(operation, "operation");
    String canonical = operation.canonicalJson();
    List<Record> operationReceipts = receipts.get(operation.operationId);
    if (operationReceipts != null) {
      for (Record record : operationReceipts) if (record.canonical.equals(canonical)) {
        return new Result(Status.DUPLICATE, record.result.accepted, record.result.reason, record.result.version);
      }
      // The same id with different content is recorded as a new receipt under that id; resending
      // that exact content later returns this conflict as a DUPLICATE.
      return retain(operation, false, "OPERATION_ID_COLLISION", currentVersion(operation.observationId));
    }
    MarkerContext context = operation.context;
    if (!matchId.equals(context.matchId) || !assignmentId.equals(context.assignmentId) || generation != context.generation) {
      return retain(operation, false, "WRONG_ASSIGNMENT", currentVersion(operation.observationId));
    }
    if (context.localSequence <= lastSequence) {
      return retain(operation, false, "STALE_SEQUENCE", currentVersion(operation.observationId));
    }
    // The sequence advances before the type checks, so a rejected ADD or update still uses up its
    // number: after sequence 5, another 5 is STALE_SEQUENCE.
    lastSequence = context.localSequence;

    Entry entry = entries.get(operation.observationId);
    if (operation.type == MarkerOperation.Type.ADD) {
      if (entry != null) {
        return retain(operation, false, "OBSERVATION_EXISTS", entry.version);
      }
      entries.put(operation.observationId, new Entry(operation.observation, 1L, false));
      return retain(operation, true, "OK", 1L);
    }
    if (entry == null) {
      return retain(operation, false, "OBSERVATION_NOT_FOUND", 0L);
    }
    // The version is checked before the retraction, so a stale expectedVersion on a retracted
    // entry reports VERSION_CONFLICT.
    if (entry.version != operation.expectedVersion) {
      return retain(operation, false, "VERSION_CONFLICT", entry.version);
    }
    if (entry.retracted) {
      return retain(operation, false, "OBSERVATION_RETRACTED", entry.version);
    }
    // Versions stop at the same bound the constructor applies to generation, so nextVersion never
    // goes past it.
    if (entry.version == 9007199254740991L) {
      return retain(operation, false, "VERSION_EXHAUSTED", entry.version);
    }
    long nextVersion = entry.version + 1;
    // RETRACT keeps the old observation and marks it retracted; any other non-ADD type replaces
    // the observation. Both bump the version, e.g. 3 to 4.
    entries.put(operation.observationId, operation.type == MarkerOperation.Type.RETRACT
        ? new Entry(entry.observation, nextVersion, true)
        : new Entry(operation.observation, nextVersion, false));
    return retain(operation, true, "OK", nextVersion);
  }

  /**
   * Returns 0 for an unknown observation, matching the version reported by OBSERVATION_NOT_FOUND.
   */
  private long currentVersion(UUID observationId) { Entry entry = entries.get(observationId); return entry == null ? 0 : entry.version; }

  private Result retain(MarkerOperation operation, boolean accepted, String reason, long version) {
    Result result = new Result(accepted ? Status.APPLIED : Status.CONFLICT, accepted, reason, version);
    Record record = new Record(operation, result);
    records.add(record);
    List<Record> list = receipts.get(operation.operationId);
    if (list == null) { list = new ArrayList<>(); receipts.put(operation.operationId, list); }
    list.add(record);
    return result;
  }

  public synchronized long lastLocalSequence() { return lastSequence; }

  public synchronized List<Record> records() { return Collections.unmodifiableList(new ArrayList<>(records)); }

  public synchronized Map<UUID, Entry> entries() { return Collections.unmodifiableMap(new LinkedHashMap<>(entries)); }

  /** Replays all retained operations into a fresh journal and checks that every result matches. */
  public synchronized MarkerJournal copy() {
    MarkerJournal journal = new MarkerJournal(matchId, assignmentId, generation);
    for (Record record : records) {
      Result result = journal.submit(record.operation);
      if (result.status != record.result.status || result.accepted != record.result.accepted
          || result.version != record.result.version || !result.reason.equals(record.result.reason)) {
        throw new IllegalStateException("Journal replay differs");
      }
    }
    return journal;
  }
}
