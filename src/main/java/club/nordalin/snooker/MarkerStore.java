/*
 * Keeps one assignment's marker journal, an unsent draft with an optional replace target, and
 * delivery receipts together in one checksummed file. While the store is open, it holds an
 * exclusive lock on a sibling ".lock" file. Each change builds the next state, encodes the whole
 * state, and hands the bytes to the AtomicWriter. The in-memory fields are swapped only after that
 * write returns, so a throwing write leaves memory at the previous state. Loading replays every
 * saved operation through a fresh MarkerJournal and requires each replayed result to equal the
 * stored one. It then checks receipts against accepted operations and the draft against the
 * assignment.
 */
package club.nordalin.snooker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Crash-safe current-assignment marker journal, draft and delivery receipts.
 */
public final class MarkerStore implements AutoCloseable {
  /**
   * Encode always writes this schema. Decode also accepts schema 1, which has no trailing
   * edit-target field.
   */
  private static final int SCHEMA = 2;
  /**
   * First int of every payload. Decode rejects any file whose first int differs.
   */
  private static final int MAGIC = 0x4D313237;
  /**
   * Upper bound on the whole file in bytes (64 MiB), digest included. It is checked on open, in
   * readSaved, in decode and repeatedly while encoding.
   */
  private static final int MAX_BYTES = 67108864;
  /**
   * Caps both the journal record count and the receipt count, on encode and on decode.
   */
  private static final int MAX_RECORDS = 100000;
  // Trailing SHA-256 checksum length.
  private static final int DIGEST_LENGTH = 32;

  /**
   * Absolute and normalized, so getParent and resolveSibling work even when the caller passes a
   * relative path.
   */
  private final Path file;
  /**
   * Every persisted change goes through this writer. The package-private constructor lets a caller
   * supply one other than writeAtomic.
   */
  private final AtomicWriter writer;
  /**
   * Kept open for the store's lifetime. It is closed in close() or when construction fails.
   */
  private final FileChannel lockChannel;
  private final FileLock lock;
  /**
   * Replaced by a new copy only after the encoded state has been written.
   */
  private MarkerJournal journal;
  private MarkerDraft draft;
  private UUID editingId;
  /**
   * Treated as replace-on-write: appendDelivery writes a copied list and only then swaps it in.
   */
  private List<MarkerDelivery> delivery = new ArrayList<MarkerDelivery>();
  private boolean closed;

  public MarkerStore(Path file, UUID matchId, UUID assignmentId, long generation) throws IOException {
    this(file, matchId, assignmentId, generation, MarkerStore::writeAtomic);
  }

  /**
   * The opening order matters: directory, symlink check, lock, then loading. The file is read only
   * while the lock is held.
   */
  MarkerStore(Path file, UUID matchId, UUID assignmentId, long generation, AtomicWriter writer)
      throws IOException {
    this.file = file.toAbsolutePath().normalize();
    this.writer = writer;
    Path parent = this.file.getParent();
    // writeAtomic places its temporary file in this directory and syncs it, so a path with no
    // parent is refused up front.
    if (parent == null) {
      throw new IOException("Marker directory required");
    }
    Files.createDirectories(parent);
    Path lockFile = this.file.resolveSibling(this.file.getFileName() + ".lock");
    // Both the data file and the lock file must be regular paths, checked before anything is
    // opened.
    if (Files.isSymbolicLink(this.file) || Files.isSymbolicLink(lockFile)) {
      throw new IOException("Marker files must not be symlinks");
    }
    // Opened without truncation. The lock file only serves as the lock target, and its contents
    // are never read.
    lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    FileLock acquired = null;
    try {
      try {
        // tryLock returns null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds it, for example through a
        // second open MarkerStore on the same path.
        acquired = lockChannel.tryLock();
      } catch (OverlappingFileLockException overlap) {
        throw new IOException("Marker store already open", overlap);
      }
      if (acquired == null) {
        throw new IOException("Marker store already open");
      }
      MarkerJournal fresh = new MarkerJournal(matchId, assignmentId, generation);
      if (Files.exists(this.file)) {
        long size = Files.size(this.file);
        // The size is checked before readAllBytes so an oversized file is never loaded. Anything
        // shorter than the digest cannot hold a checksum.
        if (size > MAX_BYTES || size < DIGEST_LENGTH) {
          throw new IOException("Invalid marker file length");
        }
        Loaded loaded = decode(Files.readAllBytes(this.file));
        journal = loaded.journal;
        delivery = loaded.delivery;
        draft = loaded.draft;
        editingId = loaded.editingId;
        // An existing file for a different match, assignment or generation is refused rather than
        // overwritten with the new assignment.
        if (!journal.matchId.equals(matchId)
            || !journal.assignmentId.equals(assignmentId)
            || journal.generation != generation) {
          throw new IOException("Marker file assignment mismatch");
        }
      } else {
        journal = fresh;
      }
      // Assigned last, so every failure above reaches the catch with the lock still unpublished.
      lock = acquired;
    } catch (IOException | RuntimeException e) {
      if (acquired != null) {
        acquired.release();
      }
      lockChannel.close();
      throw e;
    }
  }

  /**
   * Plain submit never clears the draft, even if the operation matches it.
   */
  public synchronized MarkerJournal.Result submit(MarkerOperation operation) throws IOException {
    return submit(operation, false);
  }

  /** Atomically commits a draft-built journal operation and clears the persisted draft. */
  public synchronized MarkerJournal.Result commitDraft(MarkerOperation operation)
      throws IOException {
    ensureOpen();
    if (operation.observation == null) {
      throw new IllegalArgumentException("Draft commit requires observation");
    }
    // The supplied observation must match the durable draft exactly.
    if (draft != null && (!draft.canCommit()
        || !draft.build(operation.observationId).canonicalJson()
            .equals(operation.observation.canonicalJson()))) {
      throw new IllegalArgumentException("Persisted draft differs from commit");
    }
    // With no edit target, the draft may only commit as an ADD. With a target, it must be a
    // REPLACE of exactly that observation id. Both draft checks are skipped when no draft is
    // persisted.
    if (draft != null && (editingId == null
        ? operation.type != MarkerOperation.Type.ADD
        : operation.type != MarkerOperation.Type.REPLACE
            || !editingId.equals(operation.observationId))) {
      throw new IllegalArgumentException("Persisted draft edit target differs from commit");
    }
    return submit(operation, true);
  }

  /**
   * Applies the operation to a copy, persists the copy, then swaps it in. Non-duplicate results,
   * accepted or rejected, become a journal record, because decode replays rejected records too.
   */
  private MarkerJournal.Result submit(MarkerOperation operation, boolean clearDraft)
      throws IOException {
    ensureOpen();
    MarkerJournal candidateJournal = journal.copy();
    MarkerJournal.Result result = candidateJournal.submit(operation);
    // A duplicate leaves the journal unchanged, so nothing is written. The one exception is an
    // accepted duplicate from commitDraft: there, only the draft and edit target are removed from
    // the current state.
    if (result.status == MarkerJournal.Status.DUPLICATE) {
      if (clearDraft && result.accepted && draft != null) {
        byte[] bytes = encode(journal, delivery, null, null);
        writer.write(file, bytes);
        draft = null;
        editingId = null;
      }
      return result;
    }
    // A rejected commitDraft keeps the draft, so the same draft is still available afterwards.
    MarkerDraft nextDraft = clearDraft && result.accepted ? null : draft;
    // The edit target is dropped together with the draft, since validateDraft refuses a target
    // without a draft.
    UUID nextEditingId = nextDraft == null ? null : editingId;
    byte[] bytes = encode(candidateJournal, delivery, nextDraft, nextEditingId);
    // The write comes before the field assignments. If it throws, journal, draft and editingId
    // still describe the file on disk.
    writer.write(file, bytes);
    journal = candidateJournal;
    draft = nextDraft;
    editingId = nextEditingId;
    return result;
  }

  /**
   * Holds the decoded state so the constructor can assign all four fields after one successful
   * decode.
   */
  private static final class Loaded {
    final MarkerJournal journal;
    final List<MarkerDelivery> delivery;
    final MarkerDraft draft;
    final UUID editingId;

    Loaded(
        MarkerJournal journal,
        List<MarkerDelivery> delivery,
        MarkerDraft draft,
        UUID editingId) {
      this.journal = journal;
      this.delivery = delivery;
      this.draft = draft;
      this.editingId = editingId;
    }
  }

  /** Reads and validates the saved marker journal of one assignment. */
  static MarkerJournal readSaved(Path file, UUID match, UUID assignment, long generation)
      throws IOException {
    // This static check runs without taking the store lock. The lower size bound and checksum are
    // enforced inside decode.
    if (Files.isSymbolicLink(file) || Files.size(file) > MAX_BYTES) {
      throw new IOException("Invalid marker file.");
    }
    MarkerJournal stored = decode(Files.readAllBytes(file)).journal;
    if (!stored.matchId.equals(match) || !stored.assignmentId.equals(assignment)
        || stored.generation != generation) {
      throw new IOException("Saved marker assignment differs.");
    }
    return stored;
  }

  public synchronized MarkerJournal snapshot() {
    ensureOpen();
    // Returns a copy, so mutating the snapshot cannot change the stored journal.
    return journal.copy();
  }

  public synchronized MarkerDraft draft() {
    ensureOpen();
    return draft;
  }

  public synchronized UUID editingId() {
    ensureOpen();
    return editingId;
  }

  /** Durably stores the current draft and optional replace target without touching the journal. */
  public synchronized void saveDraft(MarkerDraft nextDraft) throws IOException {
    // Saving a draft keeps the current edit target, and saving null clears both. For example, with
    // target T set, saveDraft(d) persists (d, T), and saveDraft(null) persists (null, null).
    saveDraft(nextDraft, nextDraft == null ? null : editingId);
  }

  public synchronized void saveDraft(MarkerDraft nextDraft, UUID nextEditingId) throws IOException {
    ensureOpen();
    // Checked before encoding so an invalid pair throws IllegalArgumentException without writing
    // anything.
    validateDraft(journal, nextDraft, nextEditingId);
    byte[] bytes = encode(journal, delivery, nextDraft, nextEditingId);
    writer.write(file, bytes);
    draft = nextDraft;
    editingId = nextEditingId;
  }

  /** Rejects stale assignment drafts and non-live replace targets before they become durable. */
  private static void validateDraft(
      MarkerJournal currentJournal, MarkerDraft nextDraft, UUID nextEditingId) {
    // No draft is always valid as long as there is no edit target either.
    if (nextDraft == null) {
      if (nextEditingId != null) {
        throw new IllegalArgumentException("Edit target requires draft");
      }
      return;
    }
    MarkerContext context = nextDraft.context;
    if (!currentJournal.matchId.equals(context.matchId)
        || !currentJournal.assignmentId.equals(context.assignmentId)
        || currentJournal.generation != context.generation) {
      throw new IllegalArgumentException("Draft assignment mismatch");
    }
    if (nextEditingId != null) {
      // The target must be a current entry in the journal's entries map. A retracted or unknown id
      // is refused.
      MarkerJournal.Entry entry = currentJournal.entries().get(nextEditingId);
      if (entry == null || entry.retracted) {
        throw new IllegalArgumentException("Edit target must be a live local observation");
      }
    }
  }

  public synchronized List<MarkerDelivery> deliveries(String origin) {
    ensureOpen();
    // The origin is checked with MarkerCodec.validText, limit 256, before filtering. Results keep
    // append order and include failure and mismatch receipts.
    MarkerCodec.validText(origin, 256, "origin");
    List<MarkerDelivery> result = new ArrayList<MarkerDelivery>();
    for (MarkerDelivery item : delivery) {
      if (item.origin.equals(origin)) {
        result.add(item);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /** Returns accepted local operations without a durable exact ACK, in local sequence order. */
  public synchronized List<MarkerOperation> pending(String origin) {
    ensureOpen();
    MarkerCodec.validText(origin, 256, "origin");
    List<MarkerOperation> result = new ArrayList<MarkerOperation>();
    for (MarkerJournal.Record record : journal.records()) {
      // Rejected records are never pending. Failure receipts and ACK_MISMATCH receipts carry
      // acknowledged false, so their operations stay pending.
      if (record.result.accepted
          && findAck(origin, record.operation.operationId) == null) {
        result.add(record.operation);
      }
    }
    // Ordered by each operation's own localSequence, not by journal record order.
    result.sort(Comparator.comparingLong(item -> item.context.localSequence));
    return Collections.unmodifiableList(result);
  }

  /**
   * Only receipts stored with acknowledged true count. It returns the first one in list order.
   */
  private MarkerDelivery findAck(String origin, UUID operation) {
    for (MarkerDelivery item : delivery) {
      if (item.acknowledged && item.origin.equals(origin) && item.operationId.equals(operation)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Throws before any receipt is built, so ACKs or failures for unknown or rejected operations are
   * never persisted.
   */
  private MarkerOperation acceptedOperation(UUID operation) {
    for (MarkerJournal.Record record : journal.records()) {
      if (record.operation.operationId.equals(operation) && record.result.accepted) {
        return record.operation;
      }
    }
    throw new IllegalArgumentException("ACK/error has no accepted local operation");
  }

  /**
   * Correlates an exact server acknowledgement only with an accepted local operation.
   */
  public synchronized boolean acknowledge(
      String origin,
      UUID operation,
      String sha256,
      long localSequence,
      long serverSequence)
      throws IOException {
    ensureOpen();
    MarkerOperation local = acceptedOperation(operation);
    MarkerDelivery duplicate = findAck(origin, operation);
    // The ACK matches only if hash and localSequence equal the local operation and serverSequence
    // lies in 1..9007199254740991, which is 2^53 − 1. For example, serverSequence 0 always fails.
    boolean matches = local.sha256().equals(sha256)
        && local.context.localSequence == localSequence
        && serverSequence > 0L
        && serverSequence <= 9007199254740991L;
    // A repeat ACK for the same origin and operation must repeat the stored hash, localSequence
    // and serverSequence exactly.
    if (duplicate != null) {
      matches = matches
          && duplicate.operationSha256.equals(sha256)
          && duplicate.localSequence == localSequence
          && duplicate.serverSequence == serverSequence;
    }
    // No other operation of the same origin may already hold this serverSequence. For example, if
    // A was acknowledged with 7, an ACK for B with 7 yields false.
    for (MarkerDelivery other : delivery) {
      matches = matches && (!other.acknowledged
          || !other.origin.equals(origin)
          || other.serverSequence != serverSequence
          || other.operationId.equals(operation));
    }
    // A mismatch is still recorded, with acknowledged false, ACK_MISMATCH and not retryable.
    MarkerDelivery receipt =
        new MarkerDelivery(
            origin,
            operation,
            sha256,
            localSequence,
            serverSequence,
            matches,
            matches ? null : "ACK_MISMATCH",
            false);
    // An exact repeat of a stored ACK returns true without any write.
    if (duplicate != null && matches) {
      return true;
    }
    appendDelivery(receipt);
    return matches;
  }

  public synchronized void recordFailure(
      String origin, UUID operation, String sha256, String errorCode, boolean retryable)
      throws IOException {
    ensureOpen();
    MarkerOperation local = acceptedOperation(operation);
    // A hash mismatch replaces the caller's error code with PAYLOAD_MISMATCH and forces retryable
    // to false. Failure receipts use serverSequence 0 and are never acknowledgements.
    boolean matches = local.sha256().equals(sha256);
    appendDelivery(
        new MarkerDelivery(
            origin,
            operation,
            sha256,
            local.context.localSequence,
            0L,
            false,
            matches ? errorCode : "PAYLOAD_MISMATCH",
            matches && retryable));
  }

  private void appendDelivery(MarkerDelivery item) throws IOException {
    // Only the latest receipt for the same origin and operation is compared. An identical repeat
    // is skipped, but anything else, including a return to an earlier state, is appended.
    for (int index = delivery.size() - 1; index >= 0; index--) {
      MarkerDelivery old = delivery.get(index);
      if (old.origin.equals(item.origin) && old.operationId.equals(item.operationId)) {
        if (old.same(item)) {
          return;
        }
        break;
      }
    }
    // Copy, write, then swap, so a failed write leaves the published list unchanged.
    ArrayList<MarkerDelivery> copy = new ArrayList<MarkerDelivery>(delivery);
    copy.add(item);
    writer.write(file, encode(journal, copy, draft, editingId));
    delivery = copy;
  }

  private void ensureOpen() {
    if (closed) {
      throw new IllegalStateException("Marker store closed");
    }
  }

  @Override
  public synchronized void close() throws IOException {
    // A second close is a no-op.
    if (closed) {
      return;
    }
    // Set before releasing, so later calls fail through ensureOpen even if release throws. The
    // finally still closes the channel.
    closed = true;
    try {
      lock.release();
    } finally {
      lockChannel.close();
    }
  }

  private static void writeAtomic(Path target, byte[] bytes) throws IOException {
    // The temporary file is created in the target's directory so the atomic move is a rename
    // within one filesystem.
    Path temporary = Files.createTempFile(target.getParent(), "marker-", ".pending");
    try {
      try (FileChannel channel =
          FileChannel.open(
              temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // FileChannel.write may write only part of the buffer, so it loops until the buffer is
        // empty.
        while (buffer.hasRemaining()) {
          channel.write(buffer);
        }
        // Contents are forced to disk before the rename, so the target name never points at
        // unsynced data.
        channel.force(true);
      }
      Files.move(
          temporary,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      // Syncing the directory makes the rename itself durable where the platform allows opening a
      // directory.
      try (FileChannel directory = FileChannel.open(target.getParent(), StandardOpenOption.READ)) {
        directory.force(true);
      } catch (UnsupportedOperationException | IOException ignored) {
        // Directory sync is unavailable on some platforms.
      }
    } finally {
      // After a successful move the temporary file no longer exists. On any earlier failure this
      // removes the partial file.
      Files.deleteIfExists(temporary);
    }
  }

  private static byte[] encode(
      MarkerJournal journal,
      List<MarkerDelivery> delivery,
      MarkerDraft draft,
      UUID editingId)
      throws IOException {
    // Each write path, including appendDelivery and submit, rechecks the draft against the journal
    // being written.
    validateDraft(journal, draft, editingId);
    List<MarkerJournal.Record> records = journal.records();
    // The limits are checked before serializing. Because nothing is written on failure, the
    // previous file stays on disk.
    if (records.size() > MAX_RECORDS) {
      throw new IOException("Marker journal limit reached; data retained");
    }
    if (delivery.size() > MAX_RECORDS) {
      throw new IOException("Marker receipt limit reached; data retained");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(MAGIC);
    out.writeInt(SCHEMA);
    uuid(out, journal.matchId);
    uuid(out, journal.assignmentId);
    out.writeLong(journal.generation);
    // Layout: header, record count, records, receipt count, receipts, optional draft, optional
    // edit target, then the digest. Decode must read the fields in this exact order.
    out.writeInt(records.size());
    for (MarkerJournal.Record record : records) {
      operation(out, record.operation);
      // writeUTF stores modified UTF-8 with a two-byte length, so each string must fit in 65535
      // encoded bytes or the call throws.
      out.writeUTF(record.result.status.name());
      out.writeBoolean(record.result.accepted);
      out.writeUTF(record.result.reason);
      out.writeLong(record.result.version);
      // Checked after each record so an oversized state aborts early, leaving room for the
      // trailing digest.
      if (bytes.size() > MAX_BYTES - DIGEST_LENGTH) {
        throw new IOException("Marker file limit reached; data retained");
      }
    }
    out.writeInt(delivery.size());
    for (MarkerDelivery item : delivery) {
      out.writeUTF(item.origin);
      uuid(out, item.operationId);
      out.writeUTF(item.operationSha256);
      out.writeLong(item.localSequence);
      out.writeLong(item.serverSequence);
      out.writeBoolean(item.acknowledged);
      out.writeBoolean(item.retryable);
      // Presence flag for the nullable error code. Decode reads the string only when the flag is
      // true.
      out.writeBoolean(item.errorCode != null);
      if (item.errorCode != null) {
        out.writeUTF(item.errorCode);
      }
      if (bytes.size() > MAX_BYTES - DIGEST_LENGTH) {
        throw new IOException("Marker file limit reached; data retained");
      }
    }
    out.writeBoolean(draft != null);
    if (draft != null) {
      context(out, draft.context);
      // A draft may have no outcome yet, so its presence is flagged.
      out.writeBoolean(draft.outcome != null);
      if (draft.outcome != null) {
        out.writeUTF(draft.outcome.name());
      }
      out.writeInt(draft.creditedBall);
      out.writeUTF(draft.intent.name());
      flags(out, draft.flags);
    }
    // Always written here, which is what makes the output schema 2.
    out.writeBoolean(editingId != null);
    if (editingId != null) {
      uuid(out, editingId);
    }
    if (bytes.size() > MAX_BYTES - DIGEST_LENGTH) {
      throw new IOException("Marker file limit reached; data retained");
    }
    // Flushing before toByteArray keeps the checksum over the complete payload.
    out.flush();
    byte[] payload = bytes.toByteArray();
    // Appended to the same stream, so the result is the payload followed by a DIGEST_LENGTH-byte
    // checksum.
    bytes.write(MarkerCodec.digest(payload));
    return bytes.toByteArray();
  }

  private static Loaded decode(byte[] input) throws IOException {
    if (input.length > MAX_BYTES || input.length < DIGEST_LENGTH) {
      throw new IOException("Invalid marker file size");
    }
    // The last DIGEST_LENGTH bytes are the stored checksum, and everything before them is the
    // payload.
    byte[] payload = Arrays.copyOf(input, input.length - DIGEST_LENGTH);
    byte[] stored = Arrays.copyOfRange(input, input.length - DIGEST_LENGTH, input.length);
    byte[] actual = MarkerCodec.digest(payload);
    // The checksum is verified before any field is parsed, so a damaged file fails here rather
    // than mid-replay.
    if (!MessageDigest.isEqual(actual, stored)) {
      throw new IOException("Marker checksum mismatch; original retained");
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
      if (in.readInt() != MAGIC) {
        throw new IOException("Unsupported marker file");
      }
      int schema = in.readInt();
      if (schema != 1 && schema != SCHEMA) {
        throw new IOException("Unsupported marker file");
      }
      // Records are not loaded directly. Each one is resubmitted to this journal, so the rebuilt
      // state comes from MarkerJournal's own rules.
      MarkerJournal decoded = new MarkerJournal(uuid(in), uuid(in), in.readLong());
      int records = in.readInt();
      if (records < 0 || records > MAX_RECORDS) {
        throw new IOException("Invalid marker record count");
      }
      for (int index = 0; index < records; index++) {
        MarkerOperation operation = operation(in);
        String status = in.readUTF();
        boolean accepted = in.readBoolean();
        String reason = in.readUTF();
        long version = in.readLong();
        // Replay must reproduce the stored status, accepted flag, reason and version exactly, or
        // the file is refused.
        MarkerJournal.Result result = decoded.submit(operation);
        if (!result.status.name().equals(status)
            || result.accepted != accepted
            || !result.reason.equals(reason)
            || result.version != version) {
          throw new IOException("Marker replay mismatch");
        }
      }
      int receiptCount = in.readInt();
      if (receiptCount < 0 || receiptCount > MAX_RECORDS) {
        throw new IOException("Invalid receipt count");
      }
      List<MarkerDelivery> delivery = new ArrayList<MarkerDelivery>();
      for (int index = 0; index < receiptCount; index++) {
        String origin = in.readUTF();
        UUID operationId = uuid(in);
        String operationSha256 = in.readUTF();
        long localSequence = in.readLong();
        long serverSequence = in.readLong();
        boolean acknowledged = in.readBoolean();
        boolean retryable = in.readBoolean();
        String errorCode = in.readBoolean() ? in.readUTF() : null;
        MarkerDelivery item =
            new MarkerDelivery(
                origin,
                operationId,
                operationSha256,
                localSequence,
                serverSequence,
                acknowledged,
                errorCode,
                retryable);
        MarkerOperation accepted = null;
        for (MarkerJournal.Record record : decoded.records()) {
          if (record.result.accepted
              && record.operation.operationId.equals(item.operationId)) {
            accepted = record.operation;
            break;
          }
        }
        // Every receipt must name an accepted operation. Acknowledged receipts must also carry
        // that operation's hash and localSequence, while failure receipts need only the id.
        if (accepted == null
            || (item.acknowledged
                && (!accepted.sha256().equals(item.operationSha256)
                    || accepted.context.localSequence != item.localSequence))) {
          throw new IOException("Receipt has no matching local operation");
        }
        // Among acknowledged receipts of one origin, any two sharing an operation or a
        // serverSequence must be same(). Identical repeats are allowed.
        for (MarkerDelivery old : delivery) {
          if (item.acknowledged
              && old.acknowledged
              && old.origin.equals(item.origin)
              && (old.operationId.equals(item.operationId)
                  || old.serverSequence == item.serverSequence)
              && !old.same(item)) {
            throw new IOException("Conflicting persisted ACK");
          }
        }
        delivery.add(item);
      }
      MarkerDraft decodedDraft = null;
      if (in.readBoolean()) {
        MarkerContext context = context(in);
        MarkerObservation.Outcome outcome =
            in.readBoolean() ? MarkerObservation.Outcome.valueOf(in.readUTF()) : null;
        int creditedBall = in.readInt();
        MarkerObservation.Intent intent = MarkerObservation.Intent.valueOf(in.readUTF());
        decodedDraft =
            new MarkerDraft(context, outcome, creditedBall, intent, flags(in));
        if (!decoded.matchId.equals(context.matchId)
            || !decoded.assignmentId.equals(context.assignmentId)
            || decoded.generation != context.generation) {
          throw new IOException("Draft assignment mismatch");
        }
      }
      UUID editingId = null;
      // Schema 1 files end after the draft, so no edit-target flag is read for them.
      if (schema >= SCHEMA && in.readBoolean()) {
        editingId = uuid(in);
      }
      // An invalid draft or target throws IllegalArgumentException, which the catch below turns
      // into an IOException.
      validateDraft(decoded, decodedDraft, editingId);
      // The payload must be consumed exactly. Any extra byte means the layout did not match.
      if (in.read() != -1) {
        throw new IOException("Trailing marker file data");
      }
      return new Loaded(decoded, delivery, decodedDraft, editingId);
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new IOException("Invalid marker record", e);
    } catch (EOFException e) {
      throw new IOException("Truncated marker record", e);
    }
  }

  private static void uuid(DataOutputStream out, UUID id) throws IOException {
    // A UUID is stored as 16 bytes: the most significant long, then the least significant long.
    out.writeLong(id.getMostSignificantBits());
    out.writeLong(id.getLeastSignificantBits());
  }

  private static UUID uuid(DataInputStream in) throws IOException {
    return new UUID(in.readLong(), in.readLong());
  }

  private static void context(DataOutputStream out, MarkerContext value) throws IOException {
    // The field order must match context(DataInputStream) exactly.
    uuid(out, value.matchId);
    uuid(out, value.assignmentId);
    out.writeLong(value.generation);
    out.writeLong(value.localSequence);
    out.writeInt(value.side);
    out.writeUTF(value.frameInstanceId);
    out.writeLong(value.refereeRevision);
    out.writeUTF(value.refereeHash);
    // The command id is optional and preceded by a presence flag.
    out.writeBoolean(value.commandId != null);
    if (value.commandId != null) {
      uuid(out, value.commandId);
    }
  }

  private static MarkerContext context(DataInputStream in) throws IOException {
    UUID match = uuid(in);
    UUID assignment = uuid(in);
    long generation = in.readLong();
    long localSequence = in.readLong();
    int side = in.readInt();
    String frame = in.readUTF();
    long refereeRevision = in.readLong();
    String refereeHash = in.readUTF();
    UUID command = in.readBoolean() ? uuid(in) : null;
    return new MarkerContext(
        match,
        assignment,
        generation,
        localSequence,
        side,
        frame,
        refereeRevision,
        refereeHash,
        command);
  }

  private static void operation(DataOutputStream out, MarkerOperation value) throws IOException {
    uuid(out, value.operationId);
    out.writeUTF(value.type.name());
    uuid(out, value.observationId);
    out.writeLong(value.expectedVersion);
    context(out, value.context);
    // The observation's id and context are not written separately. The reader rebuilds them from
    // the operation's observationId and context.
    out.writeBoolean(value.observation != null);
    if (value.observation != null) {
      out.writeUTF(value.observation.outcome.name());
      out.writeUTF(value.observation.intent.name());
      out.writeInt(value.observation.creditedBall);
      flags(out, value.observation.flags);
    }
  }

  private static MarkerOperation operation(DataInputStream in) throws IOException {
    UUID operationId = uuid(in);
    MarkerOperation.Type type = MarkerOperation.Type.valueOf(in.readUTF());
    UUID observationId = uuid(in);
    long version = in.readLong();
    MarkerContext context = context(in);
    MarkerObservation observation = null;
    if (in.readBoolean()) {
      MarkerObservation.Outcome outcome = MarkerObservation.Outcome.valueOf(in.readUTF());
      MarkerObservation.Intent intent = MarkerObservation.Intent.valueOf(in.readUTF());
      int credit = in.readInt();
      // The observation reuses the operation's observationId and context, mirroring what the
      // writer omitted.
      observation =
          new MarkerObservation(
              observationId, context, outcome, intent, credit, flags(in));
    }
    return new MarkerOperation(
        operationId, type, observationId, version, context, observation);
  }

  private static void flags(
      DataOutputStream out, Set<MarkerObservation.Flag> flags) throws IOException {
    // Writes the count first, then each flag name.
    out.writeInt(flags.size());
    for (MarkerObservation.Flag flag : flags) {
      out.writeUTF(flag.name());
    }
  }

  private static EnumSet<MarkerObservation.Flag> flags(DataInputStream in)
      throws IOException {
    int count = in.readInt();
    // The count cannot exceed the number of Flag constants, and duplicates are refused. Together
    // these bound the loop.
    if (count < 0 || count > MarkerObservation.Flag.values().length) {
      throw new IOException("Invalid flag count");
    }
    EnumSet<MarkerObservation.Flag> flags =
        EnumSet.noneOf(MarkerObservation.Flag.class);
    for (int index = 0; index < count; index++) {
      // An unknown name makes valueOf throw IllegalArgumentException, which decode reports as an
      // invalid record.
      if (!flags.add(MarkerObservation.Flag.valueOf(in.readUTF()))) {
        throw new IOException("Duplicate marker flag");
      }
    }
    return flags;
  }

  /**
   * Must leave the target holding the given bytes when it returns normally. The store updates its
   * fields only after that.
   */
  interface AtomicWriter {
    void write(Path target, byte[] bytes) throws IOException;
  }
}
