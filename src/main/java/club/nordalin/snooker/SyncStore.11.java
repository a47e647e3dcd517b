package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class SyncStore {
  private String quotaViewTier;
  private WeakReference<Data> quotaViewData;
  private Set<String> matchesOutsideLimit;
  private final Persistence persistence;
  private final Clock clock;
  private boolean initialSnapshotMissing;
  private volatile Data data;
  private String legacySnapshotHash;
  private String storeEpoch;

  public interface JournalPersistence extends Persistence {
    List<JournalEntry> readJournal() throws IOException;

    void initialize(long baseRevision, long revision) throws IOException;

    void append(long baseRevision, long revision, byte[] frame) throws IOException;

    void replace(long baseRevision, long revision, byte[] snapshot) throws IOException;

    void checkpoint(long revision, byte[] snapshot) throws IOException;

    default void checkpointSnapshot(long revision, Serializable state) throws IOException {
      checkpoint(revision, encode(state));
    }

    default void replaceSnapshot(
        long baseRevision, long revision, Serializable state) throws IOException {
      replace(baseRevision, revision, encode(state));
    }

    boolean checkpointNeeded();

    default int maximumFrameBytes() {
      // The default frame bound is 64 MiB, or 67,108,864 bytes.
      return 64 * 1024 * 1024;
    }
  }

  public static final class Command implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String matchId;
    public String type;
    public Object[] args;
    public long occurredAtMs;
    public long baseRevision;
    public int clockProtocolVersion;
    public String originalRequestJson;

  }

  public static final class PendingPublish implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String commandId = UUID.randomUUID().toString();
    public final String matchId;
    public final long expectedGeneration;
    public final long selectionEpoch;

    PendingPublish(String matchId, long expectedGeneration, long selectionEpoch) {
      this.matchId = matchId;
      this.expectedGeneration = expectedGeneration;
      this.selectionEpoch = selectionEpoch;
    }
  }

  private static final class GuestImportIntent implements Serializable {
    private static final long serialVersionUID = 1L;
    final String origin;
    final String accountId;
    final String deviceId;
    final String federationId;
    final String globalAccountId;
    String requestFingerprint = "";
    String importDigest = "";
    String historyHead = "";
    long requestRevision = -1;
    long acknowledgedRevision = -1;
    String capacityDenial;
    String capacityAtDenial;

    GuestImportIntent(Config config, AccountProfile account) {
      origin = config.origin;
      accountId = config.accountId;
      deviceId = config.deviceId;
      federationId = account.federationId;
      globalAccountId = account.globalAccountId;
    }

    String scope() {
      // The device ID is not part of the scope. Fields are joined with newlines.
      return origin + "\n" + accountId + "\n" + federationId + "\n" + globalAccountId;
    }
  }

  private static final class StoreDelta implements Serializable {
    private static final long serialVersionUID = 1L;
    String epoch;
    String legacyHash;
    long base;
    long revision;
    Data metadata;
    LinkedHashSet<String> removed = new LinkedHashSet<>();
    ArrayList<CommandRef> pending;
    LinkedHashMap<String, ArrayList<CommandRef>> serverPending = new LinkedHashMap<>();
  }

  private static final class CommandRef implements Serializable {
    private static final long serialVersionUID = 1L;
    final String matchId;
    final String id;
    final long revision;

    CommandRef(Command command) {
      matchId = command.matchId;
      id = command.id;
      // Same position rule as the journal: a command with base revision n is stored at index n +
      // 1.
      revision = command.baseRevision + 1;
    }
  }

  private static Command command(
      Session session, String type, Object[] args, long occurredAtMs, long baseRevision)
      throws IOException {
    Command command = new Command();
    command.id = UUID.randomUUID().toString();
    command.matchId = session.id;
    command.type = type;
    // The arguments are copied so later changes by the caller cannot alter the journal entry.
    command.args = copy(args, Object[].class);
    command.occurredAtMs = occurredAtMs;
    command.baseRevision = baseRevision;
    command.clockProtocolVersion = 2;
    return command;
  }

  synchronized String matchLimitIssue(String matchId) {
    Session session = data.sessions.get(matchId);
    if (session == null) return null;
    Config config = config();
    PlanPolicy policy = PlanPolicy.forStore(this);
    GuestImportIntent intent = data.guestImports.get(matchId);
    // A recorded capacity denial on a guest import this account owns takes precedence over the
    // saved-match count.
    if (intent != null
        && intent.capacityDenial != null
        && guestIntentOwner(data, config, intent)) {
      return "PLAYER_LIMIT_REACHED".equals(intent.capacityDenial)
          ? "Match locked. " + policy.playerLimitMessage()
          : policy.lockedMatchMessage();
    }
    // A negative limit means no limit. At or below the limit nothing is locked.
    if (policy.maxSavedMatches < 0 || data.sessions.size() <= policy.maxSavedMatches) return null;
    // The cached lock set is rebuilt when the data object or the plan tier changes. Since commit
    // installs a new Data object, every commit invalidates it, and the weak reference does not
    // keep old states alive.
    if (quotaViewData.get() != data || !policy.tier.equals(quotaViewTier)) {
      ArrayList<String> accountOwned = new ArrayList<>();
      ArrayList<String> guestOwned = new ArrayList<>();
      boolean accountCurrent = isAccountCurrent(config);
      for (Session candidate : data.sessions.values()) {
        if (libraryRemoved(data, candidate.id)) continue;
        if (accountCurrent && ownsPlayerLimitSession(config, candidate.id)) {
          accountOwned.add(candidate.id);
        } else if (guestLocalShape(data, candidate)
            && (data.guestImports.get(candidate.id) == null
                || !accountCurrent
                || guestIntentOwner(data, config, data.guestImports.get(candidate.id)))) {
          guestOwned.add(candidate.id);
        }
      }
      // Account-owned matches rank ahead of guest matches, and only positions from maxSavedMatches
      // onward are locked. With a limit of 3 and five owned matches, the fourth and fifth are
      // locked.
      accountOwned.addAll(guestOwned);
      matchesOutsideLimit =
          accountOwned.size() > policy.maxSavedMatches
              ? new HashSet<>(accountOwned.subList(policy.maxSavedMatches, accountOwned.size()))
              : Collections.emptySet();
      quotaViewData = new WeakReference<>(data);
      quotaViewTier = policy.tier;
    }
    return matchesOutsideLimit.contains(matchId) ? policy.lockedMatchMessage() : null;
  }

  String newMatchLimitError() {
    // The volatile field is read once, so the whole count uses one state without taking the lock.
    Data active = data;
    ServerState server = active.servers.get(active.origin);
    PlanPolicy policy = PlanPolicy.forProfile(server == null ? null : server.account);
    if (policy.maxSavedMatches < 0) return null;
    Config config = new Config(active);
    int owned = 0;
    boolean accountCurrent = isAccountCurrent(active, config);
    for (Session session : active.sessions.values()) {
      if (libraryRemoved(active, session.id)) continue;
      if (accountCurrent
          ? !ownsPlayerLimitSession(active, config, session.id)
          : !guestLocalShape(active, session)) continue;
      owned++;
      // The error appears once the owned count reaches the limit, because one more match would
      // exceed it. With a limit of 3, the third owned match triggers it.
      if (owned >= policy.maxSavedMatches) return policy.matchLimitMessage();
    }
    return null;
  }

  synchronized void pauseOwnedMatchForRoleChange(Config expected, String matchId, long occurredAtMs)
      throws IOException {
    // Refuses to act when the local account context differs from the one the caller captured.
    if (!isSameLocalContext(expected)) throw new IllegalStateException("The account changed. Try again.");
    Session session = data.sessions.get(matchId);
    if (session == null || !editable(data, session)) return;
    // Time never moves backwards: an earlier timestamp is raised to the match's last event.
    occurredAtMs = Math.max(occurredAtMs, session.lastEventMs);
    MatchEngine engine = decode(session.engine, MatchEngine.class).copyAt(occurredAtMs);
    MatchEngine.State state = engine.getState();
    // Nothing is paused when the clock is already stopped, under review, the frame or match is
    // over, or no play has begun.
    if (state.paused
        || state.timerReviewRequired
        || state.frameComplete
        || state.matchComplete
        || state.frameDecisionPending
        || (!state.frameStarted && !state.shotClockRunning && !state.shotInProgress)) return;
    Data next = copySessionTransaction(data, matchId);
    Session changed = next.sessions.get(matchId);
    MatchEngine nextEngine = MatchCommands.apply(engine, "PAUSE", new Object[0], occurredAtMs);
    // The command takes the revision from before the increment below, so its baseRevision is the
    // revision it was applied on.
    Command command =
        command(changed, "PAUSE", new Object[0], occurredAtMs, changed.localRevision);
    changed.engine = encode(nextEngine);
    changed.lastEventMs = occurredAtMs;
    changed.journal.add(command);
    changed.localRevision++;
    // Only cloud matches queue the pause for upload. Local matches keep it in their journal only.
    if (changed.cloud) next.pending.add(command);
    commit(next);
  }

  /**
   * Mutates next in place, so callers must pass a copy that has not yet been committed.
   */
  private static void pausePrevious(Data next, long occurredAtMs) throws IOException {
    pausePrevious(next, occurredAtMs, false);
  }

  private static void pausePrevious(Data next, long occurredAtMs, boolean immediate)
      throws IOException {
    Session session = next.sessions.get(next.currentId);
    if (session == null || !editable(next, session)) return;
    occurredAtMs = Math.max(occurredAtMs, session.lastEventMs);
    MatchEngine engine = decode(session.engine, MatchEngine.class).copyAt(occurredAtMs);
    MatchEngine.State state = engine.getState();
    if (state.paused
        || state.timerReviewRequired
        || state.frameComplete
        || state.matchComplete
        || state.frameDecisionPending
        || (!state.frameStarted && !state.shotClockRunning && !state.shotInProgress)) return;
    MatchEngine nextEngine = MatchCommands.apply(engine, "PAUSE", new Object[0], occurredAtMs);
    Command command = command(session, "PAUSE", new Object[0], occurredAtMs, session.localRevision);
    session.engine = encode(nextEngine);
    session.lastEventMs = occurredAtMs;
    session.journal.add(command);
    session.localRevision++;
    if (session.cloud) next.pending.add(command);
  }

  public synchronized Command next() throws IOException {
    // The first pass prefers the current match, and the second falls back to any uploadable
    // command in queue order. Commands of matches that are not editable or carry an error are
    // skipped.
    for (Command command : data.pending) {
      if (!command.matchId.equals(data.currentId)) continue;
      if (editable(data, data.sessions.get(command.matchId))
          && data.sessions.get(command.matchId).error.isEmpty()) return copy(command, Command.class);
    }
    for (Command command : data.pending) {
      if (editable(data, data.sessions.get(command.matchId))
          && data.sessions.get(command.matchId).error.isEmpty()) return copy(command, Command.class);
    }
    return null;
  }

  public synchronized Command next(Config expected) throws IOException {
    return isCurrent(expected) ? next() : null;
  }

  public synchronized boolean hasUploadableCommands(Config config) {
    if (!isCurrent(config)) return false;
    for (Command command : data.pending) {
      Session session = data.sessions.get(command.matchId);
      if (editable(data, session) && session.error.isEmpty()) return true;
    }
    return false;
  }

  public synchronized void acknowledge(
      Config expected,
      String commandId,
      String matchId,
      long revision,
      String overlayUrl,
      String publicApiUrl,
      String publicEventsUrl)
      throws IOException {
    if (isCurrent(expected)) {
      acknowledge(commandId, matchId, revision, overlayUrl, publicApiUrl, publicEventsUrl);
    }
  }

  public synchronized void acknowledge(
      Config expected,
      String commandId,
      String matchId,
      long revision,
      String overlayUrl,
      String publicApiUrl,
      String publicEventsUrl,
      String publicMatchOverlayUrl)
      throws IOException {
    if (isCurrent(expected)) {
      acknowledge(
          commandId,
          matchId,
          revision,
          overlayUrl,
          publicApiUrl,
          publicEventsUrl,
          publicMatchOverlayUrl);
    }
  }

  public synchronized String matchOverlayUrl(String matchId) {
    Session session = data.sessions.get(matchId);
    return session == null || session.externalArchive != null || session.matchOverlayUrl == null
        ? ""
        : session.matchOverlayUrl;
  }

  public synchronized void saveMatchOverlayUrl(Config expected, String matchId, String url)
      throws IOException {
    if (isExternal(matchId)) {
      throw new IOException("External archives have no live scoreboard link.");
    }
    // The saved link is compared through matchOverlayUrl, which reports "" when no link exists, so
    // saving "" over no link writes nothing.
    if (!isCurrent(expected)
        || !data.sessions.containsKey(matchId)
        || Objects.equals(matchOverlayUrl(matchId), url)) {
      return;
    }
    Data next = copy(data, Data.class);
    next.sessions.get(matchId).matchOverlayUrl = url;
    commit(next);
  }

  public synchronized void block(Config expected, String commandId, String error)
      throws IOException {
    if (isCurrent(expected)) block(commandId, error);
  }

  public synchronized void observeServer(
      Config expected, String matchId, Long revision, boolean missing) throws IOException {
    if (isCurrent(expected)) observeServer(matchId, revision, missing);
  }

  public synchronized PendingPublish beginPublish(
      Config expected, String matchId, long expectedGeneration, long selectionEpoch)
      throws IOException {
    return isCurrent(expected) ? beginPublish(matchId, expectedGeneration, selectionEpoch) : null;
  }

  public synchronized boolean publishIsCurrent(Config expected, PendingPublish pending) {
    return isCurrent(expected) && publishIsCurrent(pending);
  }

  public synchronized void alreadyBroadcast(Config expected, String matchId, long revision)
      throws IOException {
    if (isCurrent(expected)) alreadyBroadcast(matchId, revision);
  }

  public synchronized void finishPublish(Config expected, String matchId) throws IOException {
    if (isCurrent(expected)) finishPublish(matchId);
  }

  public synchronized void rejectPublish(Config expected, String matchId) throws IOException {
    if (isCurrent(expected)) rejectPublish(matchId);
  }

  public synchronized void acknowledge(
      String commandId,
      String matchId,
      long revision,
      String overlayUrl,
      String publicApiUrl,
      String publicEventsUrl)
      throws IOException {
    acknowledge(commandId, matchId, revision, overlayUrl, publicApiUrl, publicEventsUrl, null);
  }

  private void acknowledge(
      String commandId,
      String matchId,
      long revision,
      String overlayUrl,
      String publicApiUrl,
      String publicEventsUrl,
      String publicMatchOverlayUrl)
      throws IOException {
    int index = -1;
    Command pending = null;
    for (int i = 0; i < data.pending.size(); i++) {
      if (data.pending.get(i).id.equals(commandId)) {
        index = i;
        pending = data.pending.get(i);
        break;
      }
    }
    if (index < 0) return;
    // The receipt must name the pending command's match and the revision it was expected to create.
    long expectedRevision = "CREATE".equals(pending.type) ? 0 : pending.baseRevision + 1;
    // A mismatched receipt throws before anything is copied, so the command stays queued.
    if (!pending.matchId.equals(matchId) || revision != expectedRevision) {
      throw new IOException("The server returned an unexpected receipt. No pending action was removed.");
    }
    Data next = copySessionTransaction(data, pending.matchId);
    next.pending.remove(index);
    Session session = next.sessions.get(pending.matchId);
    // The confirmed revision never moves backwards, even if receipts arrive out of order.
    session.revision = Math.max(session.revision, revision);
    session.overlayUrl = overlayUrl;
    session.publicApiUrl = publicApiUrl;
    session.eventsUrl = publicEventsUrl;
    // A null match overlay URL keeps the previously saved link.
    if (publicMatchOverlayUrl != null) session.matchOverlayUrl = publicMatchOverlayUrl;
    session.error = "";
    session.receiptMismatch = false;
    commit(next);
  }

  public synchronized void block(String commandId, String error) throws IOException {
    for (Command command : data.pending) {
      if (command.id.equals(commandId)) {
        Data next = copy(data, Data.class);
        Session session = next.sessions.get(command.matchId);
        session.error = error;
        session.receiptMismatch = false;
        commit(next);
        return;
      }
    }
  }

  public synchronized void blockReceiptMismatch(Config expected, String commandId, String error)
      throws IOException {
    if (!isCurrent(expected)) return;
    for (Command command : data.pending) {
      if (!command.id.equals(commandId)) continue;
      Session session = data.sessions.get(command.matchId);
      // An existing error that is not a receipt mismatch is left untouched.
      if (session == null || (!session.error.isEmpty() && !session.receiptMismatch)) return;
      if (error == null || error.isEmpty()) {
        error = "API receipt does not match saved local scoring. Uploads need review.";
      }
      // Skips the write when the same mismatch message is already recorded.
      if (session.receiptMismatch && error.equals(session.error)) return;
      Data next = copy(data, Data.class);
      Session changed = next.sessions.get(command.matchId);
      changed.receiptMismatch = true;
      changed.error = error;
      commit(next);
      return;
    }
  }

  public synchronized void retryBlocked() throws IOException {
    Data next = copy(data, Data.class);
    ServerState server = next.servers.get(next.origin);
    for (Session session : next.sessions.values()) {
      RemoteSession remote = server == null ? null : server.sessions.get(session.id);
      // Errors are cleared for editable matches, except those whose server marks history as
      // blocked. A new state is committed even when nothing changed.
      if (editable(next, session)) {
        session.error =
            remote != null && remote.historyBlocked
                ? "This match has incomplete local history and cannot be replayed to this server. "
                    + "Its original server and saved journal are kept"
                : "";
        session.receiptMismatch = false;
      }
    }
    commit(next);
  }

  public synchronized void observeServer(String matchId, Long revision, boolean missing)
      throws IOException {
    Session observed = data.sessions.get(matchId);
    // Only cloud matches that the server has acknowledged at least once are checked.
    if (observed == null || !observed.cloud || observed.revision < 0) return;
    String error = "";
    if (missing) {
      error = "The server no longer has this acknowledged match. Recovery is required";
    } else if (revision == null || revision < 0) {
      throw new IOException("The server returned an unexpected revision.");
    } else if (revision < observed.revision) {
      error =
          "The server has an older match revision ("
              + revision
              + "; device confirmed "
              + observed.revision
              + "). Recovery is required";
    } else if (revision > observed.localRevision) {
      error = "The server has actions not recorded on this device. Recovery is required";
    }
    // Nothing is written when everything agrees, or when the same error is already set and is not
    // a receipt mismatch.
    if (error.isEmpty() || (error.equals(observed.error) && !observed.receiptMismatch)) return;
    Data next = copy(data, Data.class);
    Session session = next.sessions.get(matchId);
    session.error = error;
    session.receiptMismatch = false;
    commit(next);
  }

  // Journal stores append a delta frame when possible and fall back to a full snapshot.
  private void commit(Data next) throws IOException {
    // The clock checkpoint runs before anything is written, so it happens even when the write
    // later fails.
    if (clock instanceof SessionClock) ((SessionClock) clock).checkpoint();
    saveActive(next);
    if (persistence instanceof JournalPersistence) {
      next.storeEpoch = storeEpoch;
      // addExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE, so a store
      // revision is never reused.
      next.storeRevision = Math.addExact(data.storeRevision, 1);
      // A delta is tried only for journal-eligible states once a base snapshot exists. Otherwise,
      // and whenever makeDelta or the frame bound yields null, the whole state is written with
      // replaceSnapshot.
      StoreDelta delta =
          next.journalEligible && !initialSnapshotMissing ? makeDelta(data, next) : null;
      JournalPersistence journal = (JournalPersistence) persistence;
      byte[] frame = delta == null ? null : encodeJournal(delta, journal.maximumFrameBytes());
      if (frame != null) {
        journal.append(data.storeRevision, next.storeRevision, frame);
      } else {
        journal.replaceSnapshot(data.storeRevision, next.storeRevision, next);
      }
    } else {
      persistence.write(encode(next));
    }
    // The in-memory state is swapped only after persistence returns. If any write throws, data and
    // initialSnapshotMissing keep their previous values.
    data = next;
    initialSnapshotMissing = false;
  }

  public void checkpointJournal() throws IOException {
    if (!(persistence instanceof JournalPersistence)
        || !((JournalPersistence) persistence).checkpointNeeded()) return;
    // Read once, so the revision and the state written come from the same object even without the
    // lock.
    Data current = data;
    ((JournalPersistence) persistence).checkpointSnapshot(current.storeRevision, current);
  }

  private static String hashSnapshot(byte[] snapshot) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // A null snapshot is hashed as zero-length input. The result is 64 lowercase hex characters.
      byte[] bytes = snapshot == null ? new byte[0] : snapshot;
      byte[] hash = digest.digest(bytes);
      StringBuilder result = new StringBuilder();
      for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return result.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static final class FrameLimit extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  // Returns null when the serialized value would exceed the frame bound.
  private static byte[] encodeJournal(Serializable value, int maximumBytes) throws IOException {
    if (maximumBytes < 1) throw new IOException("Invalid journal frame bound");
    ByteArrayOutputStream raw =
        new ByteArrayOutputStream(Math.min(maximumBytes, 8 * 1024)) {
          @Override
          public synchronized void write(int b) {
            // FrameLimit is unchecked, so it passes out of ObjectOutputStream and stops
            // serialization at the first byte past the bound.
            if (count >= maximumBytes) throw new FrameLimit();
            super.write(b);
          }

          @Override
          public synchronized void write(byte[] bytes, int offset, int length) {
            // Written as a subtraction so count + length cannot overflow int. With the default
            // bound of 67,108,864 bytes, any write that would end past that size throws
            // FrameLimit.
            if (length > maximumBytes - count) throw new FrameLimit();
            super.write(bytes, offset, length);
          }
        };
    try (ObjectOutputStream out = new ObjectOutputStream(raw)) {
      out.writeObject(value);
      out.flush();
      return raw.toByteArray();
    } catch (FrameLimit skipped) {
      return null;
    }
  }

  private StoreDelta makeDelta(Data before, Data after) throws IOException {
    StoreDelta delta = new StoreDelta();
    delta.epoch = storeEpoch;
    delta.legacyHash = legacySnapshotHash;
    delta.base = before.storeRevision;
    delta.revision = after.storeRevision;
    Data metadata = after.transactionCopy();
    metadata.sessions = new LinkedHashMap<>();
    for (Map.Entry<String, Session> entry : after.sessions.entrySet()) {
      // Sessions are compared by identity, so only entries whose object differs from the previous
      // state go into the delta. A commit whose sessions are all new objects writes every session.
      if (before.sessions.get(entry.getKey()) != entry.getValue()) {
        metadata.sessions.put(entry.getKey(), entry.getValue());
      }
    }
    for (String key : before.sessions.keySet()) {
      if (!after.sessions.containsKey(key)) delta.removed.add(key);
    }
    // Outbox commands are stored as references into session journals. One unmatched command makes
    // the whole delta null and forces a full snapshot.
    delta.pending = commandRefs(after.pending, after);
    if (delta.pending == null) return null;
    metadata.pending = new ArrayList<>();
    metadata.servers = transactionMap(after.servers);
    for (Map.Entry<String, ServerState> entry : metadata.servers.entrySet()) {
      ServerState server = entry.getValue().transactionCopy();
      // Each server outbox is reduced the same way. Its list is emptied in the copied metadata so
      // the commands are not stored twice.
      ArrayList<CommandRef> refs = commandRefs(server.pending, after);
      if (refs == null) return null;
      delta.serverPending.put(entry.getKey(), refs);
      server.pending = new ArrayList<>();
      entry.setValue(server);
    }
    delta.metadata = metadata;
    return delta;
  }

  // Returns null unless every command matches its entry in the session journal.
  private static ArrayList<CommandRef> commandRefs(List<Command> commands, Data data)
      throws IOException {
    ArrayList<CommandRef> refs = new ArrayList<>();
    for (Command command : commands) {
      Session session = data.sessions.get(command.matchId);
      // A command's journal index is its baseRevision plus one. For example, baseRevision 4 must
      // be found at index 5 with the same id, content and original request JSON.
      long revision = command.baseRevision + 1;
      // The revision is checked against the journal size before the int cast, so the cast cannot
      // truncate.
      if (session == null
          || revision < 0
          || revision >= session.journal.size()
          || !Objects.equals(session.journal.get((int) revision).id, command.id)
          || !AccountHistory.same(session.journal.get((int) revision), command)
          || !Objects.equals(
              session.journal.get((int) revision).originalRequestJson, command.originalRequestJson)) {
        return null;
      }
      refs.add(new CommandRef(command));
    }
    return refs;
  }

  private static ArrayList<Command> resolveCommands(List<CommandRef> refs, Data data)
      throws IOException {
    if (refs == null) throw new IOException("Missing journal outbox");
    ArrayList<Command> commands = new ArrayList<>();
    HashSet<String> ids = new HashSet<>();
    for (CommandRef ref : refs) {
      Session session = data.sessions.get(ref.matchId);
      if (session == null
          || ref.revision < 0
          || ref.revision >= session.journal.size()) {
        throw new IOException("Saved journal outbox target is missing");
      }
      if (!Objects.equals(session.journal.get((int) ref.revision).id, ref.id)
          || !Objects.equals(session.journal.get((int) ref.revision).matchId, ref.matchId)
          || session.journal.get((int) ref.revision).baseRevision + 1 != ref.revision
          || !ids.add(ref.id)) throw new IOException("Saved journal outbox target changed");
      commands.add(session.journal.get((int) ref.revision));
    }
    return commands;
  }

}
