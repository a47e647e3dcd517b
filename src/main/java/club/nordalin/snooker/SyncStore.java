package club.nordalin.snooker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local store of match sessions and their command journals.
 * Persists the local engine plus accepted and pending referee commands.
 * Mutating methods are synchronized and build a working Data before commit. canScore and
 * removedPendingHistoryIds read the volatile field once without locking.
 * Account and player state per server origin. Writers are synchronized and publish a changed copy
 * through commit. Readers don't lock, and each reads data once, so it sees one snapshot.
 * Holds sync state per server. Every change edits a copy of data and passes it to commit, so a
 * failed check leaves the stored state as it was.
 */
public final class SyncStore {
  public static final class Command implements Serializable {
    private static final long serialVersionUID = 1L;
    public Object[] args;
    public long baseRevision;
    public int clockProtocolVersion;
    public String id;
    public String matchId;
    public long occurredAtMs;
    public String originalRequestJson;
    public String type;
  }
  public interface Persistence { byte[] read() throws IOException; void write(byte[] value) throws IOException; }
  public static final class JournalEntry {
    public final long revision;
    public final byte[] bytes;
    public JournalEntry(long revision, byte[] bytes) {
      this.revision = revision;
      this.bytes = bytes;
    }
  }
  public interface JournalPersistence extends Persistence {
    List<JournalEntry> readJournal() throws IOException;
    void append(long baseRevision, long revision, byte[] delta) throws IOException;
    void replace(long baseRevision, long revision, byte[] snapshot) throws IOException;
    void initialize(long loadedBaseRevision, long loadedRevision) throws IOException;
    void checkpoint(long revision, byte[] snapshot) throws IOException;
    boolean checkpointNeeded();
    default void checkpointSnapshot(long revision, Serializable value) throws IOException {
      checkpoint(revision, encode(value));
    }
    default void replaceSnapshot(long baseRevision, long revision, Serializable value) throws IOException {
      replace(baseRevision, revision, encode(value));
    }
    /** Maximum encoded store-data frame accepted by this persistence. */
    default int maximumFrameBytes() {
      // 64 MiB, that is 67,108,864 bytes.
      return 64 * 1024 * 1024;
    }
  }
  public interface Clock { long now(); }
  private static final class StoreDelta implements Serializable {
    private static final long serialVersionUID = 1L;
    long base;
    String epoch;
    String legacyHash;
    Data metadata;
    ArrayList<CommandRef> pending;
    long revision;
    LinkedHashMap<String, ArrayList<CommandRef>> serverPending = new LinkedHashMap<>();
    LinkedHashSet<String> removed = new LinkedHashSet<>();
  }
  public static final class PendingConnection implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String origin, code, token;
    PendingConnection(String origin, String code, String token) { this.origin = origin; this.code = code; this.token = token; }
  }
  private static final class PlayerObservation {
    WeakReference<Session> session;
    final byte[] fingerprint;
    final long[] wins;
    PlayerObservation(Session session, byte[] fingerprint, long[] wins) {
      this.session = new WeakReference<>(session);
      this.fingerprint = fingerprint;
      // Cloned so later writes to the caller's array do not change the observation.
      this.wins = wins == null ? null : wins.clone();
    }
  }
  private static final class LibraryProjection {
    final long at;
    final MatchEngine.State state;
    final long matchMillis;
    final long averageMillis;
    final long frameMillis;
    LibraryProjection(Session session) throws IOException {
      at = session.lastEventMs;
      MatchEngine engine = decode(session.engine, MatchEngine.class);
      // Times are projected as of the session's last recorded event.
      engine.useClock(() -> at);
      state = engine.getState();
      matchMillis = engine.elapsedMatchMillis();
      averageMillis = engine.averageFrameMillis();
      frameMillis = engine.elapsedFrameMillis();
    }
  }
  private static final class ContactObservation {
    final String token, accountId, deviceId;
    final long at;
    ContactObservation(Config config, long at) {
      token = config.token; accountId = config.accountId; deviceId = config.deviceId;
      this.at = at;
    }
    /**
     * Requires a signed-in account whose token, account and device all still match.
     */
    boolean matches(ServerState state) {
      return state != null && state.account != null && state.account.signedIn && token.equals(state.token)
          && accountId.equals(state.account.accountId) && deviceId.equals(state.deviceId);
    }
  }
  private static final class PlayerLimitNames {
    final String accountId, globalAccountId, token, deviceId;
    final String[] names;
    PlayerLimitNames(ServerState state, String[] names) {
      accountId = state.account.accountId; globalAccountId = state.account.globalAccountId;
      token = state.token; deviceId = state.deviceId; this.names = names.clone();
    }
    boolean matches(ServerState state) {
      return state != null && state.account != null && accountId.equals(state.account.accountId)
          && globalAccountId.equals(state.account.globalAccountId) && token.equals(state.token)
          && deviceId.equals(state.deviceId);
    }
  }
  private static final class ConnectionScans {
    final WeakReference<Data> publication;
    final Map<String, ConnectionScan> byOrigin = new HashMap<>();
    ConnectionScans(Data publication) {
      this.publication = new WeakReference<>(publication);
    }
  }
  private static final String CONTROL_MOVED_NOTICE = "Control moved to another device. Saved actions are kept.";
  public static final int FREE_PLAYER_LIMIT = 16;
  private static final String INCOMPLETE_HISTORY = "This match has incomplete local history and cannot be replayed to this server. Its original server and saved journal are kept";
  public static final String PLAYER_LIMIT_ERROR = "Player allowance reached. Choose an active player or open TRY PRO for more places. All saved players and history are kept.";
  private String quotaViewTier;
  private volatile ConnectionScans scans;
  private final Map<String, PlayerLimitNames> playerLimitNames = new ConcurrentHashMap<>();
  private PlayerPreference[] guestLimitDirectory = new PlayerPreference[0];
  private String[] guestLimitRemembered = new String[0];
  private WeakReference<Data> quotaViewData = new WeakReference<>(null);
  private Set<String> matchesOutsideLimit = Collections.emptySet();
  // Access-ordered cache holding at most 512 observations.
  private final LinkedHashMap<String, PlayerObservation> playerObservations =
      new LinkedHashMap<String, PlayerObservation>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PlayerObservation> eldest) {
          return size() > 512;
        }
      };
  private final ConcurrentHashMap<String, ContactObservation> contacts = new ConcurrentHashMap<>();
  /**
   * Byte-array keys compare by identity, so an entry lives only while that exact engine array is
   * reachable, and the soft value may be cleared under memory pressure.
   */
  private final Map<byte[], SoftReference<LibraryProjection>> libraryProjections = new WeakHashMap<>();
  private final Persistence persistence;
  private final Clock clock;
  private boolean initialSnapshotMissing;
  /**
   * Readers copy this once into a local so that one call works on a single consistent version.
   */
  private volatile Data data;
  private String legacySnapshotHash;
  private String storeEpoch;
  public SyncStore(Persistence persistence, Clock clock) throws IOException {
    this.persistence = persistence;
    this.clock = clock;
    byte[] snapshot = persistence.read();
    initialSnapshotMissing = snapshot == null;
    this.data = snapshot == null ? new Data() : decode(snapshot, Data.class);
    // Sessions and pending must both be present; older stores lacking the other collections get
    // empty ones below.
    if (this.data.sessions == null || this.data.pending == null) {
      throw new IOException("Saved cloud state is unreadable; the original file has been kept.");
    }
    if (this.data.removedSessions == null) {
      this.data.removedSessions = new LinkedHashSet<>();
    }
    if (this.data.libraryVisibility == null) {
      this.data.libraryVisibility = new LinkedHashMap<>();
    }
    if (this.data.guestImports == null) {
      this.data.guestImports = new LinkedHashMap<>();
    }
    // Sessions saved without a journal get one rebuilt from their pending commands only.
    for (Session session : this.data.sessions.values()) {
      if (session.journal == null) {
        session.journal = new ArrayList<>();
        session.historyComplete = false;
        for (Command command : this.data.pending) {
          if (command.matchId.equals(session.id)) {
            session.journal.add(command);
          }
        }
      }
    }
    // A store saved before servers existed gets an empty map, and each session's replication
    // eligibility starts from its cloud flag.
    if (this.data.servers == null) {
      this.data.servers = new LinkedHashMap<>();
      for (Session session : this.data.sessions.values()) {
        session.replicationEligible = session.cloud;
      }
      saveActive(this.data);
    }
    for (ServerState state : this.data.servers.values()) {
      normalizeAccountExtras(state);
    }
    // Captured before replay; replay replaces this.data and raises its revision.
    long loadedRevision = this.data.storeRevision;
    // Hashes the raw bytes read; this is null-safe only as far as hashSnapshot handles a missing
    // snapshot.
    legacySnapshotHash = hashSnapshot(snapshot);
    if (persistence instanceof JournalPersistence) {
      JournalPersistence journal = (JournalPersistence) persistence;
      // Each journal frame must carry a matching revision, exactly one step past its base, a
      // non-empty epoch and metadata agreeing with both; otherwise loading stops and the files
      // stay as they are.
      for (JournalEntry entry : journal.readJournal()) {
        StoreDelta delta = decode(entry.bytes, StoreDelta.class);
        if (delta.revision != entry.revision || delta.revision != delta.base + 1L || delta.epoch == null
            || delta.epoch.isEmpty() || delta.metadata == null
            || !delta.epoch.equals(delta.metadata.storeEpoch)
            || delta.metadata.storeRevision != delta.revision) {
          throw new IOException("Saved journal identity is invalid; files kept");
        }
        // A snapshot with no epoch can only accept deltas that recorded the hash of that exact
        // snapshot bytes; once an epoch exists, the epoch must match instead.
        if (this.data.storeEpoch == null) {
          if (!Objects.equals(delta.legacyHash, legacySnapshotHash)) {
            throw new IOException("Saved journal belongs to another snapshot; files kept");
          }
        } else if (!this.data.storeEpoch.equals(delta.epoch)) {
          throw new IOException("Saved journal belongs to another store; files kept");
        }
        // Frames already covered by the snapshot are skipped, so replay is idempotent over a
        // snapshot newer than part of the journal.
        if (delta.revision <= this.data.storeRevision) {
          continue;
        }
        // A gap between the current revision and the next frame's base cannot be bridged, so it
        // fails rather than applying out of order.
        if (delta.base != this.data.storeRevision) {
          throw new IOException("Saved journal revision is missing; files kept");
        }
        this.data = restoreDelta(this.data, delta);
      }
      // The revision before replay and the one after are both reported, so the journal knows what
      // the snapshot covers and where it now ends.
      journal.initialize(loadedRevision, this.data.storeRevision);
    }
    // A store without an epoch gets a fresh random one for this run; deltas written from now on
    // are tagged with it.
    storeEpoch = this.data.storeEpoch == null ? UUID.randomUUID().toString() : this.data.storeEpoch;
    // The session clock is moved up to at least the newest editable event, so new events never
    // sort before saved ones after a restart.
    if (clock instanceof SessionClock) {
      long latest = 0L;
      for (Session session : this.data.sessions.values()) {
        if (editable(this.data, session)) {
          latest = Math.max(latest, session.lastEventMs);
        }
      }
      SessionClock sessionClock = (SessionClock) clock;
      sessionClock.migrateLegacyAnchor(latest);
      sessionClock.ensureAtLeast(latest);
    }
    // Runs after journal replay so the migration sees the fully restored state and commits it as a
    // normal new revision.
    if (this.data.broadcastIntentVersion == 0) {
      Data migrated = copy(this.data, Data.class);
      migrated.broadcastIntentVersion = 1;
      Session current = migrated.sessions.get(migrated.currentId);
      migrated.broadcastRequested = current != null && current.cloud;
      // A pending publish is kept only if it belongs to the current match.
      if (migrated.pendingPublish != null && !migrated.pendingPublish.matchId.equals(migrated.currentId)) {
        migrated.pendingPublish = null;
      }
      commit(migrated);
    }
  }
  private String[] guestLimitNames() {
    // Remembered names come first; the set keeps first-seen order and drops duplicates.
    LinkedHashSet<String> names = new LinkedHashSet<>(Arrays.asList(guestLimitRemembered));
    for (Session session : data.sessions.values()) {
      // Only local guest matches count: not replicated, not owned or imported, not archived, and
      // with a journal.
      if (!session.replicationEligible && blank(session.visibilityOwner) && blank(session.importedAccountId)
          && session.externalArchive == null && !session.journal.isEmpty()) {
        Command create = session.journal.get(0);
        if ("CREATE".equals(create.type) && create.args != null) {
          Object[] args = create.args;
          // Name lists per side at args[9], otherwise single names at args[0] and args[1].
          if (args.length > 9 && args[9] instanceof String[][]) {
            for (String[] side : (String[][]) args[9]) {
              if (side != null) {
                Collections.addAll(names, side);
              }
            }
            continue;
          }
          if (args.length > 0 && args[0] instanceof String) {
            names.add((String) args[0]);
          }
          if (args.length > 1 && args[1] instanceof String) {
            names.add((String) args[1]);
          }
        }
      }
    }
    return names.toArray(new String[0]);
  }
  synchronized String guestPlayersError(PlayerPreference[] directory, String[] remembered, String[][] requested) {
    // Inputs are cloned so later changes by the caller do not alter the stored copies.
    guestLimitDirectory = directory.clone();
    guestLimitRemembered = remembered.clone();
    return playerLimitError(null, guestLimitDirectory, guestLimitNames(), requested);
  }
  synchronized int guestPlayerCount(PlayerPreference[] directory, String[] remembered) {
    guestLimitDirectory = directory.clone();
    guestLimitRemembered = remembered.clone();
    return playerLimitCount(guestLimitDirectory, guestLimitNames());
  }
  /**
   * An external archive wins over the journal; without it the journal must be non-empty, since its
   * first entry is read as the create command.
   */
  private static long[] recordedCalendar(Session session, MatchEngine.State state, boolean useJournal) {
    if (session.externalArchive != null) {
      return new long[]{positiveTime(session.externalArchive.startedAtMs),
          positiveTime(session.externalArchive.endedAtMs)};
    }
    if (!useJournal) {
      return new long[]{-1L, -1L};
    }
    Command create = session.journal.get(0);
    Object[] args = create.args;
    long ended = -1L;
    long started;
    // Only these creation layouts date the match from the create command itself.
    if (args != null && (args.length == 7 || args.length >= 10 && "SNOOKER".equals(args[7])
        && (args.length < 11 || args[10] instanceof Number && ((Number) args[10]).intValue() < 2))) {
      started = positiveTime(create.occurredAtMs);
    } else {
      started = -1L;
    }
    // Otherwise the first play, frame start or shot start dates the match; if none exists the
    // start stays -1.
    if (started < 0L) {
      for (Command command : session.journal) {
        if (!"PLAY".equals(command.type) && !"FRAME_START".equals(command.type)
            && !"SHOT_START".equals(command.type)) {
          continue;
        }
        started = positiveTime(command.occurredAtMs);
        break;
      }
    }
    if (state.matchComplete) {
      // The end is the last scoring or ending action; trailing setting changes are skipped.
      for (int index = session.journal.size() - 1; index >= 1; index--) {
        Command command = session.journal.get(index);
        String type = command.type;
        if ("SET_PLAYER_FLAGS".equals(type) || "ENABLE_NORMAL_TIMING_V2".equals(type)
            || "ENABLE_REFEREE_DECISIONS".equals(type) || "ENABLE_REFEREE_SHOT_ALERTS".equals(type)) {
          continue;
        }
        if ("END_MATCH".equals(type) || "AWARD_FRAME".equals(type) || "POT".equals(type)
            || "FREE_BALL_POT".equals(type) || "QUICK_FREE_BALL".equals(type) || "FOUL".equals(type)
            || "FOUL_V2".equals(type) || "QUICK_FOUL".equals(type) || "QUICK_FOUL_V2".equals(type)
            || "TIMED_QUICK_FOUL".equals(type) || "TIMED_QUICK_FOUL_V2".equals(type)
            || "MISS_FORFEIT".equals(type) || "FRAME_TIME_EXPIRED".equals(type)
            || "CONFIRM_BLUE_RESULT".equals(type) || "BLUE_ATTEMPT".equals(type)
            || "BLUE_ATTEMPT_V2".equals(type)) {
          ended = positiveTime(command.occurredAtMs);
        }
        break;
      }
    }
    return new long[]{started, ended};
  }
  /**
   * Null, zero and negative times all become -1, meaning unknown.
   */
  private static long positiveTime(Long time) {
    return time != null && time > 0L ? time : -1L;
  }
  /**
   * Null or empty selects the club theme; any other unsupported value is rejected.
   */
  private static String validTheme(String theme) {
    if (theme != null && !theme.isEmpty()) {
      if (!OverlayTheme.valid(theme)) {
        throw new IllegalArgumentException("Unsupported overlay theme.");
      }
      return theme;
    }
    return "club";
  }
  private static String checkedCountry(String country) {
    // An empty or null country is allowed and returned as empty; otherwise the upper-cased code
    // must be in the engine's list.
    String code = country == null ? "" : country.toUpperCase(Locale.ROOT);
    if (code.isEmpty()) {
      return code;
    }
    for (String supported : MatchEngine.flagCountryCodes()) {
      if (supported.equals(code)) {
        return code;
      }
    }
    throw new IllegalArgumentException("Choose a supported country.");
  }
  private static boolean controllerNoticeOnly(String notice, boolean required, boolean present, boolean excluded,
      long revision, long noticeRevision, boolean overridden) {
    // True only for the control-moved notice tied to this exact non-negative revision, when
    // nothing overrides or excludes it.
    return !overridden && required && present && !excluded && revision >= 0L && revision == noticeRevision
        && CONTROL_MOVED_NOTICE.equals(notice);
  }
  private ConnectionScan connectionScan(Data data, String origin) {
    ConnectionScans scans = this.scans;
    // The cache is tied to one published Data; a reader holding an older Data gets a private cache
    // that is never installed.
    if (scans == null || scans.publication.get() != data) {
      scans = new ConnectionScans(data);
      if (this.data == data) {
        this.scans = scans;
      }
    }
    synchronized (scans) {
      ConnectionScan scan = scans.byOrigin.get(origin);
      if (scan == null) {
        scan = new ConnectionScan(data, origin);
        // Only a couple of origins are cached per publication.
        if (scans.byOrigin.size() < 2) {
          scans.byOrigin.put(origin, scan);
        }
      }
      return scan;
    }
  }
  public ConnectionSnapshot connectionSnapshot(String origin) {
    Data data = this.data;
    // A blank origin means the active connection's origin.
    String scope = origin != null && !origin.trim().isEmpty() ? normalizeOrigin(origin) : data.origin;
    return new ConnectionSnapshot(data, scope, contactAt(data, scope), pendingPreferences(scope, data.servers.get(scope)),
        connectionScan(data, scope));
  }
  public Config config() {
    return new Config(data);
  }
  public Config serverConfig(String origin) {
    Data data = this.data;
    String normalized = normalizeOrigin(origin);
    return normalized.equals(data.origin) ? new Config(data) : new Config(normalized, data.servers.get(normalized));
  }
  public String scopeForNode(String node) {
    String origin = TrustedOrigins.origin(node);
    Data data = this.data;
    if (node.equals(TrustedOrigins.node(data.origin))) {
      return data.origin;
    }
    if (!"RU".equals(node)) {
      return origin;
    }
    // The RU node may be saved under either of two origins.
    boolean hasFirst = data.servers.containsKey("https://203.0.113.2");
    boolean hasSecond = data.servers.containsKey("https://203.0.113.3");
    // If both are saved the choice is ambiguous and is refused; if neither is, the node's default
    // origin is used.
    if (hasFirst && hasSecond) {
      throw new IllegalStateException("Choose the saved RU connection in Account before continuing. Both saved connections are kept.");
    }
    if (hasFirst) {
      origin = "https://203.0.113.2";
    } else if (hasSecond) {
      origin = "https://203.0.113.3";
    }
    return origin;
  }
  public boolean isCurrent(Config config) {
    Data data = this.data;
    return config != null && config.ready() && config.connectionEpoch == data.connectionEpoch
        && config.origin.equals(data.origin) && config.deviceId.equals(data.deviceId)
        && config.token.equals(data.token) && new Config(data).ready();
  }
  public boolean isSameLocalContext(Config config) {
    Data data = this.data;
    return config != null && config.connectionEpoch == data.connectionEpoch && config.origin.equals(data.origin)
        && config.deviceId.equals(data.deviceId) && config.token.equals(data.token);
  }
  public PendingConnection pendingConnection() {
    return data.pendingConnection;
  }
  public PendingConnection pendingConnection(String origin) {
    Data data = this.data;
    String normalized = normalizeOrigin(origin);
    if (data.pendingConnection != null && normalized.equals(data.pendingConnection.origin)) {
      return data.pendingConnection;
    }
    ServerState state = data.servers.get(normalized);
    return state == null ? null : state.pendingConnection;
  }
  public static String normalizeConnectionCode(String code) {
    String normalized = "";
    if (code != null) {
      normalized = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
    }
    // After spaces and hyphens are dropped and letters are upper-cased, exactly 8 characters are
    // required; the alphabet leaves out I, L, O and U.
    if (!normalized.matches("[0-9A-HJKMNP-TV-Z]{8}")) {
      throw new IllegalArgumentException("Enter the 8-character connection code.");
    }
    return normalized;
  }
  public synchronized PendingConnection beginConnection(String origin, String code) throws IOException {
    String normalized = normalizeOrigin(origin);
    ServerAccessPolicy.requireSelection(this, normalized);
    String connectionCode = normalizeConnectionCode(code);
    if (serverConfig(normalized).accountSession) {
      throw new IllegalArgumentException("Sign in through Profile to reconnect this account.");
    }
    if (serverConfig(normalized).ready()) {
      throw new IllegalArgumentException("This device is already connected to this server. No connection code is needed.");
    }
    PendingConnection existing = pendingConnection(normalized);
    // Asking again with the same origin and code returns the saved connection, so its token stays
    // the same across retries.
    if (existing != null && existing.origin.equals(normalized) && existing.code.equals(connectionCode)) {
      return existing;
    }
    // 32 random bytes encode to a 43-character URL-safe token without padding.
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    Data next = copy(this.data, Data.class);
    PendingConnection connection = new PendingConnection(normalized, connectionCode, token);
    // The top-level pending connection is set only when no origin is active or it is this origin;
    // the per-server copy is always written.
    if (next.origin.isEmpty() || next.origin.equals(normalized)) {
      next.pendingConnection = connection;
    }
    next.servers.computeIfAbsent(normalized, key -> new ServerState()).pendingConnection = connection;
    commit(next);
    return connection;
  }
  public boolean hasCurrent() {
    return data.currentId != null;
  }
  public boolean hasSavedSessions() {
    return !data.sessions.isEmpty();
  }
  public synchronized MatchEngine currentEngine() throws IOException {
    Session session = data.sessions.get(data.currentId);
    if (session == null) {
      return null;
    }
    MatchEngine engine = decode(session.engine, MatchEngine.class);
    // Sessions that can't be edited stay frozen at their last event.
    engine.useClock(editable(data, session) ? (() -> clock.now()) : () -> session.lastEventMs);
    return engine;
  }
  String currentMatchRenderKey() {
    Data data = this.data;
    Session session = data.sessions.get(data.currentId);
    // The key changes whenever the current match, its local revision or its editability changes.
    return session == null ? "none" : session.id + ":" + session.localRevision + ":" + editable(data, session);
  }
  Object navigationReadPoint() {
    return data;
  }
  synchronized MatchEngine currentEngineAfterCommit(Object readPoint, MatchEngine engine) throws IOException {
    // If the store changed since the read point, the given engine is stale and is decoded again.
    return engine == null || data != readPoint ? currentEngine() : engine;
  }
  public Status currentStatus() {
    Data data = this.data;
    Session session = data.sessions.get(data.currentId);
    return session == null ? null : new Status(session);
  }
  public boolean receiptMismatch(Config config, String matchId) {
    Data data = this.data;
    ServerState state = config == null ? null : data.servers.get(config.origin);
    // The flag is reported only when the config still matches the saved account, token and device
    // for that origin; otherwise it is false.
    if (config != null && config.accountSession && config.ready() && state != null
        && new Config(config.origin, state).ready() && state.account != null
        && state.account.accountId.equals(config.accountId) && state.token.equals(config.token)
        && state.deviceId.equals(config.deviceId)) {
      if (config.origin.equals(data.origin)) {
        Session session = data.sessions.get(matchId);
        return session != null && session.receiptMismatch;
      }
      RemoteSession session = state.sessions.get(matchId);
      return session != null && session.receiptMismatch;
    }
    return false;
  }
  public long now() {
    return clock.now();
  }
  private long[] playerRespottedWins(Session session, MatchEngine.State state) throws IOException {
    synchronized (playerObservations) {
      return cachedPlayerRespottedWins(session, state);
    }
  }
private static final class VisibilityState implements Serializable {
        private static final long serialVersionUID = 1L;
        LinkedHashMap<String, VisibilityEntry> entries = new LinkedHashMap<>();
        ArrayList<VisibilityMutation> queue = new ArrayList<>();
        ArrayList<VisibilityMutation> rejected = new ArrayList<>();
        ArrayList<String> rejectedErrors = new ArrayList<>();
        String error = "";

    }
  /**
 * Upper bound on cached library projections; once it is reached, sessions
 * without a cache entry are projected afresh on every call.
 */
private static final int LIBRARY_PROJECTION_LIMIT = 1024;
    static final class LibraryOpen {
        final Session saved;
        final boolean summary;
        final boolean complete;

        LibraryOpen(Session saved, boolean summary, boolean complete) {
            this.saved = saved;
            this.summary = summary;
            this.complete = complete;
        }
    }
    public static final class BroadcastTarget {
        public final String matchId;
        public final long epoch;
        public final boolean requested;
        public final PendingPublish pending;
        public final boolean ready;

        BroadcastTarget(Data snapshot) {
            Session session = snapshot.sessions.get(snapshot.currentId);
            matchId = snapshot.currentId;
            epoch = snapshot.broadcastEpoch;
            requested = snapshot.broadcastRequested;
            pending = snapshot.pendingPublish;
            boolean hasPending = false;
            for (Command command : snapshot.pending) {
                if (command.matchId.equals(matchId)) {
                    hasPending = true;
                    break;
                }
            }
            // The session may be null when there is no current match; broadcastReadable returns
            // false first, so the later field reads never run on null. Ready also requires the
            // session to be error-free, to have a known revision matching the local one, and to
            // have no queued command.
            ready = SyncStore.broadcastReadable(session) && session.error.isEmpty() && session.revision >= 0L
                    && session.revision == session.localRevision && !hasPending;
        }
    }
    private static final class GuestImportIntent implements Serializable {
        private static final long serialVersionUID = 1L;
        String capacityAtDenial;
        String capacityDenial;
        String requestFingerprint = "";
        String importDigest = "";
        String historyHead = "";
        /**
         * -1 means no revision has been recorded yet.
         */
        long requestRevision = -1L;
        long acknowledgedRevision = -1L;
        final String origin;
        final String accountId;
        final String deviceId;
        final String federationId;
        final String globalAccountId;

        GuestImportIntent(Config source, AccountProfile account) {
            origin = source.origin;
            accountId = source.accountId;
            deviceId = source.deviceId;
            federationId = account.federationId;
            globalAccountId = account.globalAccountId;
        }

        String scope() {
            // Newline-joined, so the scope changes if any of the four identity fields changes.
            return origin + "\n" + accountId + "\n" + federationId + "\n" + globalAccountId;
        }
    }
    public static final class VisibilityMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        public List<String> expectedHeads;
        /**
         * Serialization restores final fields from the stream, so a mutation keeps its operation
         * id after being reloaded.
         */
        public final String operationId = UUID.randomUUID().toString();
        public final String kind;
        public final String id;
        public final boolean removed;

        VisibilityMutation(String kind, String id, boolean removed) {
            this.kind = kind;
            this.id = id;
            this.removed = removed;
        }
    }
    public static final class GuestAdoptionCandidate {
        public final String id;
        public final long localRevision;
        public final long lastEventMs;
        public final boolean matchComplete;
        private final String fingerprint;

        private GuestAdoptionCandidate(Session session, String fingerprint, boolean matchComplete) {
            id = session.id;
            localRevision = session.localRevision;
            lastEventMs = session.lastEventMs;
            this.matchComplete = matchComplete;
            this.fingerprint = fingerprint;
        }
    }
    private long[] cachedPlayerRespottedWins(Session session, MatchEngine.State state) throws IOException {
        // Respotted-black wins are reported only for completed snooker matches with full history
        // and known scoring.
        if (!state.matchComplete || state.mode != MatchEngine.Mode.SNOOKER || !session.historyComplete
                || !MatchStatistics.scoringKnown(state)) {
            return null;
        }
        if (session.libraryRespottedWins != null) {
            // An empty array records that no observation is available.
            return session.libraryRespottedWins.length == 0 ? null : session.libraryRespottedWins.clone();
        }
        PlayerObservation observation = playerObservations.get(session.id);
        // The weak reference is compared by identity: only the same Session instance reuses the
        // stored wins without hashing the journal again.
        if (observation != null && observation.session.get() == session) {
            return observation.wins == null ? null : observation.wins.clone();
        }
        if (!completeJournal(session)) {
            return null;
        }
        byte[] fingerprint = playerObservationFingerprint(session);
        if (fingerprint == null) {
            return null;
        }
        // Same fingerprint means an equal engine and journal, so the stored wins are rebound to
        // this new instance instead of rescanning the journal.
        if (observation != null && Arrays.equals(observation.fingerprint, fingerprint)) {
            observation.session = new WeakReference<>(session);
        } else {
            MatchStatistics.JournalObservations observations = MatchStatistics.journalObservations(session.journal,
                    state);
            observation = new PlayerObservation(session, fingerprint,
                    observations == null ? null : observations.respottedBlackWins);
            playerObservations.put(session.id, observation);
        }
        // A null result is stored as an empty array so the next call can tell "checked, nothing
        // found" apart from "not checked yet".
        session.libraryRespottedWins = observation.wins == null ? new long[0] : observation.wins.clone();
        // Clones keep callers from changing the cached arrays.
        return observation.wins == null ? null : observation.wins.clone();
    }
    /**
     * SHA-256 over the engine bytes and the journal; null when the journal
     * holds a missing command or a value that cannot be fingerprinted.
     */
    private static byte[] playerObservationFingerprint(Session session) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
        digest.update(session.engine);
        // Bytes only feed the digest; the sink discards them.
        OutputStream discard = new OutputStream() {
            @Override
            public void write(int value) {}

            @Override
            public void write(byte[] bytes, int offset, int length) {}
        };
        // The buffer holds bytes back from the digest until it is flushed, so the digest is read
        // only after this block has closed the stream.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DigestOutputStream(discard,
                digest)))) {
            out.writeLong(session.localRevision);
            out.writeLong(session.lastEventMs);
            out.writeBoolean(session.historyComplete);
            // The size prefix and the one-byte tags per value keep different journals from
            // producing the same byte stream.
            out.writeInt(session.journal.size());
            for (Command command : session.journal) {
                if (command == null) {
                    return null;
                }
                // These fields are String or null, which always encode, so the result needs no
                // check.
                playerObservationValue(out, command.id, 0);
                playerObservationValue(out, command.matchId, 0);
                playerObservationValue(out, command.type, 0);
                out.writeLong(command.baseRevision);
                out.writeLong(command.occurredAtMs);
                out.writeInt(command.clockProtocolVersion);
                if (!playerObservationValue(out, command.args, 0)) {
                    return null;
                }
            }
        }
        // Runs after try-with-resources has flushed the buffered tail into the digest; reading it
        // inside the block would miss up to a buffer's worth of journal bytes.
        return digest.digest();
    }
    private static boolean playerObservationValue(DataOutputStream out, Object value, int depth) throws IOException {
        // Arrays nested more than 16 levels below the argument array make the whole journal
        // unfingerprintable rather than recursing without bound.
        if (depth > 16) {
            return false;
        }
        if (value == null) {
            out.writeByte(0);
            return true;
        }
        if (value instanceof String) {
            out.writeByte(1);
            // The length prefix counts UTF-8 bytes, not chars, so adjacent strings cannot run into
            // one another.
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
            return true;
        }
        if (value instanceof Boolean) {
            out.writeByte(2);
            out.writeBoolean((Boolean) value);
            return true;
        }
        if (value instanceof Number) {
            out.writeByte(3);
            // Every number is hashed as its double bits, so Integer 1, Long 1 and Double 1.0
            // fingerprint alike, and longs above 2^53 can collide: 9007199254740993 hashes as
            // 9007199254740992.
            out.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
            return true;
        }
        if (value.getClass().isArray()) {
            out.writeByte(4);
            int childDepth = depth + 1;
            // The array class name separates equal elements held in different array types, for
            // example "[I" for int[] against "[Ljava.lang.Object;" for Object[].
            playerObservationValue(out, value.getClass().getName(), childDepth);
            int length = Array.getLength(value);
            out.writeInt(length);
            for (int index = 0; index < length; index++) {
                if (!playerObservationValue(out, Array.get(value, index), childDepth)) {
                    return false;
                }
            }
            return true;
        }
        // Any other type, such as a map or custom object, cannot be fingerprinted, and the caller
        // then returns null.
        return false;
    }
    private LibraryProjection libraryProjection(Session session) throws IOException {
        synchronized (libraryProjections) {
            SoftReference<LibraryProjection> reference = libraryProjections.get(session.engine);
            LibraryProjection cached = reference == null ? null : reference.get();
            // A cached projection counts only if it was built at the session's current last event
            // time; otherwise it is rebuilt.
            if (cached != null && cached.at == session.lastEventMs) {
                return cached;
            }
        }
        // Decoding happens outside the lock, so two callers may both build a projection; the later
        // put simply replaces the earlier one.
        LibraryProjection projection = new LibraryProjection(session);
        synchronized (libraryProjections) {
            // At the limit an existing key may still be refreshed, but no new key is added.
            if (libraryProjections.size() < LIBRARY_PROJECTION_LIMIT
                    || libraryProjections.containsKey(session.engine)) {
                libraryProjections.put(session.engine, new SoftReference<>(projection));
            }
        }
        return projection;
    }
    LibraryOpen libraryOpen(String id) throws IOException {
        Data snapshot = data;
        Session source = snapshot.sessions.get(id);
        if (source == null || !externalVisible(snapshot, source)) {
            return null;
        }
        // Summaries never decode the engine; completion is computed only for full sessions.
        boolean summary = source.externalArchive != null || source.engine == null;
        boolean complete = !summary && libraryProjection(source).state.matchComplete;
        Session copy = new Session();
        copy.id = source.id;
        copy.historyComplete = source.historyComplete;
        copy.controllerKnown = source.controllerKnown;
        copy.controllerDeviceId = source.controllerDeviceId;
        copy.importedOrigin = source.importedOrigin;
        copy.externalArchive = source.externalArchive;
        copy.archiveMatchMillis = source.archiveMatchMillis;
        // Archive state is deep-copied only for non-external sessions.
        if (source.archiveState != null && source.externalArchive == null) {
            copy.archiveState = copy(source.archiveState, MatchEngine.State.class);
        }
        return new LibraryOpen(copy, summary, complete);
    }
    public SessionInfo[] sessions() throws IOException {
        return sessions(false);
    }
    public SessionInfo[] sessions(boolean includeRemoved) throws IOException {
        return sessions(includeRemoved, false);
    }
    public SessionInfo[] playerSessions() throws IOException {
        return sessions(false, true);
    }
    private SessionInfo[] sessions(boolean includeRemoved, boolean players) throws IOException {
        Data snapshot = data;
        // Counts queued commands per match for the pending badge.
        HashMap<String, Integer> pending = new HashMap<>();
        for (Command command : snapshot.pending) {
            pending.put(command.matchId, pending.getOrDefault(command.matchId, 0) + 1);
        }
        ArrayList<SessionInfo> result = new ArrayList<>();
        for (Session session : snapshot.sessions.values()) {
            if (!includeRemoved && libraryRemoved(snapshot, session.id)) {
                continue;
            }
            if (session.externalArchive != null) {
                if (!externalVisible(snapshot, session)) {
                    continue;
                }
                // External archives are never shown as current and report no pending commands.
                result.add(new SessionInfo(session, session.externalArchive.presentationState(),
                        false, 0, session.externalArchive.matchMillis(),
                        session.externalArchive.averageFrameMillis()));
                continue;
            }
            if (session.engine == null && session.archiveState != null) {
                SessionInfo summary;
                summary = new SessionInfo(session, copy(session.archiveState, MatchEngine.State.class),
                        false, 0, session.archiveMatchMillis, session.archiveAverageFrameMillis,
                        session.archiveFrameMillis == null ? -1 : session.archiveFrameMillis);
                result.add(summary);
                continue;
            }
            LibraryProjection projection = libraryProjection(session);
            // A detached copy keeps callers from changing the cached projection state.
            MatchEngine.State state = projection.state.detachedLibraryCopy();
            long[] wins = players ? playerRespottedWins(session, state) : null;
            result.add(new SessionInfo(session, state, session.id.equals(snapshot.currentId),
                    pending.getOrDefault(session.id, 0), projection.matchMillis,
                    projection.averageMillis, projection.frameMillis, wins));
        }
        // Results come back in the reverse of the snapshot's session order.
        Collections.reverse(result);
        return result.toArray(new SessionInfo[0]);
    }
    public synchronized MatchEngine select(String id) throws IOException {
        if (!data.sessions.containsKey(id)) {
            throw new IllegalArgumentException("Saved match not found.");
        }
        if (libraryRemoved(data, id)) {
            throw new IllegalArgumentException("Restore this match before opening it.");
        }
        String limitError = matchLimitIssue(id);
        if (limitError != null) {
            throw new IllegalArgumentException(limitError);
        }
        Session selected = data.sessions.get(id);
        boolean archivedComplete = selected.externalArchive == null
                && selected.engine != null
                && decode(selected.engine, MatchEngine.class).getState().matchComplete;
        if (!editable(data, selected) && !archivedComplete) {
            throw new IllegalArgumentException("Continue this account match on this device before scoring.");
        }
        Data updated = copySessionTransaction(data, data.currentId);
        // The previous match is paused only when the selection actually changes.
        if (!id.equals(updated.currentId)) {
            pausePrevious(updated, clock.now());
        }
        updated.currentId = id;
        // Broadcast state is updated in the same transaction, so one commit covers both the
        // selection and the broadcast request.
        requestBroadcast(updated);
        commit(updated);
        return currentEngine();
    }
    private static void requestBroadcast(Data updated) {
        for (ServerState server : updated.servers.values()) {
            // Bumping every epoch and dropping pending publishes invalidates work started for the
            // previously selected match.
            server.broadcastEpoch++;
            server.pendingPublish = null;
            // Servers are asked to publish whenever a match is selected, while the top-level
            // request also needs a readable session.
            server.broadcastRequested = updated.currentId != null;
        }
        updated.broadcastEpoch++;
        updated.pendingPublish = null;
        updated.broadcastRequested = broadcastReadable(updated.sessions.get(updated.currentId));
    }
    private static boolean broadcastReadable(Session source) {
        return source != null && source.cloud && source.externalArchive == null
                && source.engine != null && source.historyComplete;
    }
    public BroadcastTarget broadcastTarget() {
        return new BroadcastTarget(data);
    }
    public String deviceOverlayUrl(String origin) {
        if (origin == null || origin.trim().isEmpty()) {
            return "";
        }
        Data snapshot = data;
        String key = normalizeOrigin(origin);
        ServerState server = snapshot.servers.get(key);
        Config live = serverConfig(key);
        // The stored URL is returned only while the live configuration has the same device and
        // account that saved it; otherwise the result is empty.
        return server != null && live.ready() && Objects.equals(live.deviceId, server.deviceBroadcastOwner)
                && Objects.equals(live.accountId, server.deviceBroadcastAccount)
                && server.deviceOverlayUrl != null
                ? server.deviceOverlayUrl : "";
    }
    public synchronized boolean saveDeviceOverlayUrl(
            Config source, String deviceId, String url) throws IOException {
        Config live = serverConfig(source.origin);
        // A stale or changed login is reported as false instead of throwing.
        if (!live.ready() || !Objects.equals(live.deviceId, source.deviceId)
                || !Objects.equals(live.token, source.token)
                || !Objects.equals(live.accountId, source.accountId)) {
            return false;
        }
        if (!source.deviceId.equals(deviceId) || url == null
                || !url.matches("https://[^/]+/overlay/device/[A-Za-z0-9_-]{43}")
                || !TrustedOrigins.acceptsReply(source.origin, url.substring(0, url.indexOf("/overlay/")))) {
            throw new IOException("Unexpected device broadcast link.");
        }
        ServerState current = data.servers.get(source.origin);
        // Saving an unchanged link returns false and commits nothing.
        if (current != null && Objects.equals(current.deviceOverlayUrl, url)
                && Objects.equals(current.deviceBroadcastOwner, deviceId)
                && Objects.equals(current.deviceBroadcastAccount, source.accountId)) {
            return false;
        }
        Data updated = copy(data, Data.class);
        ServerState server = updated.servers.get(source.origin);
        server.deviceOverlayUrl = url;
        server.deviceBroadcastOwner = deviceId;
        server.deviceBroadcastAccount = source.accountId;
        server.pendingPublish = null;
        server.broadcastEpoch++;
        server.broadcastRequested = broadcastReadable(updated.sessions.get(updated.currentId));
        // Top-level broadcast state mirrors this server only when it is the active origin.
        if (source.origin.equals(updated.origin)) {
            updated.pendingPublish = null;
            updated.broadcastEpoch++;
            updated.broadcastRequested = server.broadcastRequested;
        }
        commit(updated);
        return true;
    }
    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }
    private static boolean guestIntentRequest(Config source, GuestImportIntent intent) {
        return source != null && intent != null
                && intent.origin.equals(source.origin)
                && intent.accountId.equals(source.accountId)
                && intent.deviceId.equals(source.deviceId);
    }
    private static boolean guestIntentOwner(
            Data snapshot, Config source, GuestImportIntent intent) {
        if (!guestIntentRequest(source, intent)) {
            return false;
        }
        ServerState server = snapshot.servers.get(intent.origin);
        AccountProfile account = server == null ? null : server.account;
        // The intent must still match the server's current account, federation and device, not
        // just the request.
        return account != null
                && intent.accountId.equals(account.accountId)
                && intent.deviceId.equals(server.deviceId)
                && intent.federationId.equals(account.federationId)
                && intent.globalAccountId.equals(account.globalAccountId);
    }
    private boolean guestAccountCurrent(Config source) {
        return isCurrent(source) && isAccountCurrent(source)
                && data.servers.get(source.origin).account.hasFederation();
    }
    private static boolean emptyGuestRemote(RemoteSession remote) {
        // A missing remote entry, or one holding only default values, counts as empty.
        return remote == null
                || (!remote.cloud && remote.revision == -1 && !remote.controllerKnown
                && !remote.historyReadOnly && !remote.historyBlocked && !remote.receiptMismatch
                && remote.controllerGeneration == 0 && blank(remote.controllerDeviceId)
                && blank(remote.error) && blank(remote.overlayUrl)
                && blank(remote.publicApiUrl) && blank(remote.eventsUrl)
                && blank(remote.matchOverlayUrl));
    }
    /**
     * A guest candidate must be purely local: it has an engine, no archive, remote, controller,
     * import or visibility data, revision -1, and no queued command or remote entry on any server.
     */
    private static boolean guestLocalShape(Data snapshot, Session session) {
        if (session == null || session.engine == null || session.externalArchive != null
                || session.archiveState != null || !blank(session.archiveSnapshotJson)
                || !blank(session.externalOwnerGlobalId) || !blank(session.externalPayloadSha256)
                || session.cloud || session.replicationEligible || session.revision != -1
                || session.historyReadOnly || session.controllerKnown
                || session.controllerGeneration != 0 || !blank(session.controllerDeviceId)
                || session.receiptMismatch || !blank(session.error)
                || !blank(session.visibilityOwner) || !blank(session.importedOrigin)
                || !blank(session.importedAccountId) || !blank(session.overlayUrl)
                || !blank(session.publicApiUrl) || !blank(session.eventsUrl)
                || !blank(session.matchOverlayUrl)) {
            return false;
        }
        try {
            // The round trip accepts only the lowercase canonical UUID form, because
            // UUID.fromString also takes non-canonical spellings; an id that fails to parse is no
            // candidate.
            if (!completeJournal(session) || !UUID.fromString(session.id).toString().equals(session.id)) {
                return false;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        for (Command command : session.journal) {
            // A journal command that carries original request JSON disqualifies the session.
            if (!blank(command.originalRequestJson)) {
                return false;
            }
        }
        for (Command command : snapshot.pending) {
            if (session.id.equals(command.matchId)) {
                return false;
            }
        }
        for (ServerState server : snapshot.servers.values()) {
            if (!emptyGuestRemote(server.sessions.get(session.id))
                    || server.pendingControls.containsKey(session.id)) {
                return false;
            }
            for (Command command : server.pending) {
                if (session.id.equals(command.matchId)) {
                    return false;
                }
            }
        }
        return true;
    }
    private static boolean hasVisibilityTrace(Data snapshot, String id) {
        for (VisibilityState domain : snapshot.libraryVisibility.values()) {
            if (visibilityEntry(domain, id) != null) {
                return true;
            }
            for (VisibilityMutation mutation : domain.queue) {
                if (id.equals(mutation.id)) {
                    return true;
                }
            }
            for (VisibilityMutation mutation : domain.rejected) {
                if (id.equals(mutation.id)) {
                    return true;
                }
            }
        }
        return false;
    }
    private static boolean guestCandidate(Data snapshot, Config source, String id) {
        if (!guestLocalShape(snapshot, snapshot.sessions.get(id))) {
            return false;
        }
        GuestImportIntent intent = snapshot.guestImports.get(id);
        // Once an import intent exists, only the account and device that recorded it may adopt the
        // session.
        if (intent != null) {
            return guestIntentOwner(snapshot, source, intent);
        }
        // Without an intent, a session that was removed or has ever been touched by library
        // visibility is excluded.
        return !snapshot.removedSessions.contains(id) && !libraryRemoved(snapshot, id)
                && !hasVisibilityTrace(snapshot, id);
    }
    public synchronized boolean pendingGuestAdoption(String id) {
        return data.guestImports.containsKey(id);
    }
    public synchronized boolean isGuestAdoptionCandidate(Config source, String id) {
        return guestAccountCurrent(source) && guestCandidate(data, source, id);
    }
    private static String guestFingerprint(Session session) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(encode(session));
            StringBuilder out = new StringBuilder();
            for (byte item : hash) {
                // Gives 64 lowercase hex characters for the 32 hash bytes.
                out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }
    public synchronized GuestAdoptionCandidate[] guestAdoptionCandidates(Config source, int limit) throws IOException {
        return guestAdoptionCandidates(source, limit, Collections.emptySet());
    }
    /**
     * Scope keys are four fields joined by this separator, the same shape visibilityScope builds,
     * so a guest scope and a signed-in scope for the same account resolve to one entry.
     * libraryRemoved splits keys on it and reads the fourth field as the global account id.
     */
    private static final String GUEST_IMPORT_SCOPE_SEPARATOR = "\n";
    /**
     * Return at most {@code limit} guest candidates that are not in the skip set
     * and whose held capacity denial, if any, may have changed since it was recorded.
     */
    public synchronized GuestAdoptionCandidate[] guestAdoptionCandidates(
            Config config, int limit, Set<String> completedDenials) throws IOException {
        // Batches hold 1 to 16 candidates. Anything else is rejected before any work.
        if (limit < 1 || limit > 16) {
            throw new IllegalArgumentException("Invalid guest import batch.");
        }
        ArrayList<GuestAdoptionCandidate> results = new ArrayList<>();
        if (!guestAccountCurrent(config)) {
            return new GuestAdoptionCandidate[0];
        }
        for (Session session : data.sessions.values()) {
            if (completedDenials != null && completedDenials.contains(session.id)) {
                continue;
            }
            if (!guestCandidate(data, config, session.id)
                    || !guestCapacityRetry(config, session.id)) {
                continue;
            }
            MatchEngine engine = decode(session.engine, MatchEngine.class);
            // State is evaluated at the session's last event time, not the current time, so the
            // reported completion matches the stored history.
            engine.useClock(() -> session.lastEventMs);
            results.add(new GuestAdoptionCandidate(
                    session, guestFingerprint(session), engine.getState().matchComplete));
            // Stops at the limit, so later sessions wait for the next batch.
            if (results.size() == limit) break;
        }
        return results.toArray(new GuestAdoptionCandidate[0]);
    }
    synchronized void holdGuestCapacity(Config config, GuestAdoptionCandidate candidate,
                                        String denial) throws IOException {
        if (!guestAccountCurrent(config) || candidate == null
                || (!"PLAYER_LIMIT_REACHED".equals(denial)
                && !"SAVED_MATCH_LIMIT_REACHED".equals(denial))) return;
        // A held denial is recorded only for an open request whose fingerprint matches the
        // candidate. An acknowledged receipt is never overwritten.
        GuestImportIntent current = data.guestImports.get(candidate.id);
        if (!guestIntentOwner(data, config, current)
                || current.acknowledgedRevision >= 0
                || !candidate.fingerprint.equals(current.requestFingerprint)) return;
        // The stamp captures what the denial depended on. A retry is offered only once it differs
        // from the stored one.
        String stamped = guestCapacityStamp(config, denial);
        // An identical denial and stamp are already held, so no commit is made.
        if (denial.equals(current.capacityDenial)
                && stamped.equals(current.capacityAtDenial)) return;
        Data next = copy(data, Data.class);
        GuestImportIntent target = next.guestImports.get(candidate.id);
        target.capacityDenial = denial;
        target.capacityAtDenial = stamped;
        commit(next);
    }
    private String guestCapacityStamp(Config config, String denial) {
        ServerState server = data.servers.get(config.origin);
        if ("PLAYER_LIMIT_REACHED".equals(denial)) {
            return playerCapacityStamp(server);
        }
        // Counts saved native matches that are still visible and owned by this account. For
        // example, three such matches under tier T give the stamp "T:3", and removing one turns it
        // into "T:2", which allows a retry.
        int savedNative = 0;
        for (Session session : data.sessions.values()) {
            if (libraryRemoved(data, session.id)
                    || !ownsPlayerLimitSession(config, session.id)) continue;
            savedNative++;
        }
        return PlanPolicy.forProfile(server.account).tier
                + ":" + savedNative;
    }
    /**
     * True when nothing is held. False once the source was removed from the library. Otherwise
     * true only if the capacity stamp has moved since the denial.
     */
    private boolean guestCapacityRetry(Config config, String sessionId) {
        GuestImportIntent intent = data.guestImports.get(sessionId);
        if (intent == null || intent.capacityDenial == null) return true;
        if (libraryRemoved(data, sessionId)) return false;
        return !guestCapacityStamp(config, intent.capacityDenial).equals(
                intent.capacityAtDenial);
    }
    synchronized boolean hasHeldGuestCapacity(Config config) {
        if (!guestAccountCurrent(config)) return false;
        for (GuestImportIntent intent : data.guestImports.values()) {
            if (guestIntentOwner(data, config, intent)
                    && intent.capacityDenial != null) return true;
        }
        return false;
    }
    /** Atomically stage and reread one revalidated source for encrypted preparation. */
    public synchronized Session beginGuestAdoption(
            Config config, GuestAdoptionCandidate candidate) throws IOException {
        if (candidate == null
                || !guestAccountCurrent(config)
                || !guestCandidate(data, config, candidate.id)
                || !guestCapacityRetry(config, candidate.id)) return null;
        Session candidateSession = data.sessions.get(candidate.id);
        // The candidate must still describe the stored session. A changed fingerprint means it was
        // edited after listing.
        if (!candidate.fingerprint.equals(guestFingerprint(candidateSession))) {
            return null;
        }
        GuestImportIntent intent = data.guestImports.get(candidate.id);
        // The intent is created, or its request refreshed, only when the fingerprint changed.
        // Repeating the call for the same source makes no commit.
        if (intent == null || !candidate.fingerprint.equals(
                intent.requestFingerprint)) {
            Data next = copy(data, Data.class);
            intent = next.guestImports.get(candidate.id);
            if (intent == null) {
                intent = new GuestImportIntent(config,
                        next.servers.get(config.origin).account);
                next.guestImports.put(candidate.id, intent);
            }
            intent.requestFingerprint = candidate.fingerprint;
            intent.requestRevision = candidate.localRevision;
            commit(next);
        }
        // A copy is returned so encryption works on a snapshot that later edits to the store
        // cannot change.
        return copy(data.sessions.get(candidate.id), Session.class);
    }
    private static boolean guestReceiptOwned(Data data, Config config, String sessionId) {
        GuestImportIntent intent = data.guestImports.get(sessionId);
        return intent != null && intent.acknowledgedRevision >= 0
                && guestIntentOwner(data, config, intent);
    }
    private static void queueRemovedGuestReceipt(
            Data data, String sessionId, GuestImportIntent intent) {
        // A guest match already removed locally gets a removal queued under its guest scope,
        // unless that scope already reports it removed.
        if (!data.removedSessions.contains(sessionId)) return;
        VisibilityState state = data.libraryVisibility.computeIfAbsent(
                intent.scope(),
                unused -> new VisibilityState());
        Boolean receipt = visibilityRemoved(state, sessionId);
        if (Boolean.TRUE.equals(receipt)) return;
        state.queue.add(new VisibilityMutation("native", sessionId, true));
    }
    /**
     * Record the import receipt and, when the source is still the current guest
     * candidate, adopt it as a read-only, unclaimed cloud match.
     */
    public synchronized boolean adoptGuestMatch(
            Config config, GuestAdoptionCandidate candidate,
            String importDigest, String historyHead) throws IOException {
        // Both receipt values must be 64 lowercase hex characters. Anything else is an error, not
        // a false return.
        if (candidate == null || importDigest == null
                || !importDigest.matches("[a-f0-9]{64}") || historyHead == null
                || !historyHead.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid guest history receipt.");
        }
        GuestImportIntent intent = data.guestImports.get(candidate.id);
        // The receipt must answer the exact request recorded by beginGuestAdoption: same
        // fingerprint and same local revision.
        if (!guestIntentRequest(config, intent)
                || !candidate.fingerprint.equals(intent.requestFingerprint)
                || candidate.localRevision != intent.requestRevision) return false;
        Session currentSession = data.sessions.get(candidate.id);
        boolean current = guestAccountCurrent(config)
                && guestCandidate(data, config, candidate.id)
                && candidate.fingerprint.equals(
                guestFingerprint(currentSession));
        // The receipt is recorded even when the source is no longer current. The intent then stays
        // with its acknowledged revision, which is what guestReceiptOwned relies on.
        Data next = copy(data, Data.class);
        GuestImportIntent stored = next.guestImports.get(candidate.id);
        stored.capacityDenial = null;
        stored.capacityAtDenial = null;
        stored.acknowledgedRevision = candidate.localRevision;
        stored.importDigest = importDigest;
        stored.historyHead = historyHead;
        queueRemovedGuestReceipt(next, candidate.id, stored);
        // Only a still-current source is adopted. Its intent is removed afterwards, so ownership
        // then comes from visibilityOwner on the session.
        if (current) {
            Session adopted = next.sessions.get(candidate.id);
            adopted.cloud = true;
            adopted.replicationEligible = false;
            adopted.revision = candidate.localRevision;
            adopted.importedOrigin = stored.origin;
            adopted.importedAccountId = stored.accountId;
            adopted.visibilityOwner = stored.federationId
                    + "\n" + stored.globalAccountId;
            adopted.historyReadOnly = true;
            adopted.controllerKnown = true;
            adopted.controllerDeviceId = "unclaimed";
            adopted.controllerGeneration = 1L;
            // Empty remote copies of the adopted match get the same read-only, unclaimed state.
            for (ServerState remoteAccount : next.servers.values()) {
                RemoteSession remote = remoteAccount.sessions.get(candidate.id);
                if (remote != null && emptyGuestRemote(remote)) {
                    remote.historyReadOnly = true;
                    remote.controllerKnown = true;
                    remote.controllerDeviceId = "unclaimed";
                    remote.controllerGeneration = 1L;
                }
            }
            next.guestImports.remove(candidate.id);
        }
        commit(next);
        // True only when the match was adopted, not merely acknowledged.
        return current;
    }
    private static String visibilityOwner(AccountProfile account) {
        return account == null || !account.hasFederation() ? ""
                : account.federationId + "\n" + account.globalAccountId;
    }
    private static String visibilityScope(Data data, String origin) {
        ServerState server = data.servers.get(origin);
        AccountProfile account = server == null ? null : server.account;
        String owner = visibilityOwner(account);
        // An account without federation has no scope. The empty string means visibility is
        // unavailable for the origin.
        return owner.isEmpty() ? "" : origin + "\n" + account.accountId + "\n" + owner;
    }
    private static VisibilityState visibilityState(Data data, String origin) {
        return data.libraryVisibility.get(visibilityScope(data, origin));
    }
    private static String visibilityKey(String kind, String id) {
        return kind + "/" + id;
    }
    private static VisibilityEntry visibilityEntry(VisibilityState state, String id) {
        if (state == null) return null;
        VisibilityEntry entry = state.entries.get(visibilityKey("native", id));
        return entry == null ? state.entries.get(visibilityKey("imported", id)) : entry;
    }
    /**
     * Retained local imports with no matching signed-in account are judged by receipts from every
     * trusted scope of the archive's owner. Everything else uses the current origin's scope.
     */
    private static boolean libraryRemoved(Data data, String id) {
        VisibilityState state = visibilityState(data, data.origin);
        Session session = data.sessions.get(id);
        if (retainedLocalImport(session)) {
            ServerState localAccount = data.servers.get(data.origin);
            AccountProfile local = localAccount == null ? null : localAccount.account;
            if (local == null
                    || !local.signedIn
                    || !externalAccountMatches(data, session, data.origin, local)) {
                Boolean retainedReceipt = null;
                // Without a matching signed-in account, consult the receipts of every
                // trusted scope that belongs to the archive's owner.
                for (Map.Entry<String, VisibilityState> entry
                        : data.libraryVisibility.entrySet()) {
                    // The -1 limit keeps trailing empty fields, so a key that ends in an empty
                    // global id still has four parts and is judged on its content.
                    String[] parts = entry.getKey().split("\n", -1);
                    if (parts.length != 4
                            || TrustedOrigins.node(parts[0]).isEmpty()
                            || !session.externalOwnerGlobalId.equals(parts[3])) continue;
                    Boolean removed = visibilityRemoved(entry.getValue(), id);
                    // One trusted scope reporting removal is enough. Otherwise the last non-null
                    // receipt seen is kept, and removedSessions decides only when no scope has an
                    // opinion.
                    if (Boolean.TRUE.equals(removed)) return true;
                    if (removed != null) retainedReceipt = removed;
                }
                return retainedReceipt == null
                        ? data.removedSessions.contains(id) : retainedReceipt;
            }
        }
        Boolean explicit = visibilityRemoved(state, id);
        return explicit == null ? data.removedSessions.contains(id) : explicit.booleanValue();
    }
    /**
     * The last queued mutation for the id wins, except a queue head that is
     * currently rejected; without one, the stored entry decides, else null.
     */
    private static Boolean visibilityRemoved(VisibilityState state, String id) {
        VisibilityEntry entry = visibilityEntry(state, id);
        Boolean result = entry == null ? null : entry.removed;
        if (state != null) {
            for (int i = 0; i < state.queue.size(); i++) {
                VisibilityMutation mutation = state.queue.get(i);
                if (!id.equals(mutation.id)) continue;
                // A head that is rejected (error set) no longer counts, so the stored entry or a
                // later mutation for the id decides.
                if (i == 0 && !state.error.isEmpty()) continue;
                result = mutation.removed;
            }
        }
        return result;
    }
    private static boolean nativeVisibilityOwned(
            Data data, Session session, Config config) {
        // Checks run from strongest to weakest: guest receipt, stored owner, then imported origin
        // and account. A match with none of them is not owned.
        if (guestReceiptOwned(data, config, session.id)) return true;
        String account = visibilityOwner(
                data.servers.get(config.origin).account);
        if (account.equals(session.visibilityOwner)) return true;
        if (session.importedOrigin != null && !session.importedOrigin.isEmpty()) {
            if (config.origin.equals(session.importedOrigin)) {
                return Objects.equals(config.accountId,
                        session.importedAccountId);
            }
            return matchOriginAllowed(data, session, config.origin);
        }
        return false;
    }
    /**
     * Maps the id of each pending CREATE, from the local queue and every server queue, to its
     * owner. Ids are deduplicated. Sessions without an owner are left out.
     */
    synchronized Map<String, String> legacyCreateCandidates() {
        Map<String, String> candidates = new LinkedHashMap<>();
        Set<String> createIds = new LinkedHashSet<>();
        for (Command pending : data.pending) {
            if ("CREATE".equals(pending.type)) createIds.add(pending.matchId);
        }
        for (ServerState server : data.servers.values()) {
            for (Command pending : server.pending) {
                if ("CREATE".equals(pending.type)) createIds.add(pending.matchId);
            }
        }
        for (String id : createIds) {
            Session existing = data.sessions.get(id);
            if (existing == null
                    || existing.externalArchive != null
                    || (!existing.cloud && !existing.replicationEligible)
                    || existing.journal == null
                    || existing.journal.isEmpty()) continue;
            Command first = existing.journal.get(0);
            if ("CREATE".equals(first.type)
                    && existing.id.equals(first.matchId)) {
                String owner = existing.visibilityOwner == null
                        ? "" : existing.visibilityOwner;
                if (owner.isEmpty() && existing.importedOrigin != null
                        && !existing.importedOrigin.isEmpty()
                        && existing.importedAccountId != null
                        && !existing.importedAccountId.isEmpty()) {
                    // Without a stored owner, an imported match is keyed as "origin:" + origin +
                    // "\n" + account id, a form legacyCreatesOwnedBy parses back.
                    owner = "origin:" + existing.importedOrigin + "\n"
                            + existing.importedAccountId;
                }
                if (!owner.isEmpty()) candidates.put(existing.id, owner);
            }
        }
        return candidates;
    }
    /**
     * Only ids whose observed owner is this account are returned. The session conditions are
     * checked again because the store may have changed since the candidates were collected.
     */
    synchronized Set<String> legacyCreatesOwnedBy(
            Config config, Map<String, String> observedOwners) {
        Set<String> owned = new LinkedHashSet<>();
        if (!isSameLocalContext(config) || !config.cachedAccountAuthorized()) {
            return owned;
        }
        String current = visibilityOwner(data.servers.get(config.origin).account);
        if (current.isEmpty()) return owned;
        for (Map.Entry<String, String> candidate : observedOwners.entrySet()) {
            Session candidateSession = data.sessions.get(candidate.getKey());
            if (candidateSession == null
                    || candidateSession.externalArchive != null
                    || (!candidateSession.cloud
                    && !candidateSession.replicationEligible)
                    || candidateSession.journal == null
                    || candidateSession.journal.isEmpty()) continue;
            Command first = candidateSession.journal.get(0);
            if (!"CREATE".equals(first.type)
                    || !candidateSession.id.equals(first.matchId)
                    || !nativeVisibilityOwned(
                    data, candidateSession, config)) continue;
            String observed = candidate.getValue();
            boolean matches = current.equals(observed);
            if (!matches && observed.startsWith("origin:")) {
                String[] source = observed.substring(
                        "origin:".length()).split("\n", -1);
                // An origin-form owner needs exactly two fields and a known server whose account
                // id and federation owner both match the current account.
                ServerState sourceOrigin = source.length == 2
                        ? data.servers.get(source[0]) : null;
                matches = sourceOrigin != null
                        && sourceOrigin.account != null
                        && source[1].equals(sourceOrigin.account.accountId)
                        && current.equals(visibilityOwner(sourceOrigin.account));
            }
            if (matches) owned.add(candidateSession.id);
        }
        return owned;
    }
    public synchronized boolean visibilityTarget(Config config, String id) {
        if (!isAccountCurrent(config) || !config.origin.equals(data.origin)
                || visibilityScope(data, config.origin).isEmpty()) return false;
        Session session = data.sessions.get(id);
        if (session == null) return false;
        if (session.externalArchive != null) {
            AccountProfile account = data.servers.get(config.origin).account;
            return externalAccountMatches(data, session, config.origin, account);
        }
        return guestReceiptOwned(data, config, id)
                || (session.cloud
                && nativeVisibilityOwned(data, session, config));
    }
    /**
     * True only for cloud native matches with no recorded owner or imported origin, which
     * markVisibilityOwnership then stamps with the current account.
     */
    public synchronized boolean visibilityNeedsOwnershipProof(Config config, String id) {
        if (!isAccountCurrent(config) || !config.origin.equals(data.origin)
                || visibilityScope(data, config.origin).isEmpty()) return false;
        Session session = data.sessions.get(id);
        return session != null
                && session.externalArchive == null
                && session.cloud
                && (session.visibilityOwner == null || session.visibilityOwner.isEmpty())
                && (session.importedOrigin == null || session.importedOrigin.isEmpty());
    }
    public synchronized void markVisibilityOwnership(Config config, String id)
            throws IOException {
        if (!visibilityNeedsOwnershipProof(config, id)) return;
        Data next = copy(data, Data.class);
        next.sessions.get(id).visibilityOwner = visibilityOwner(
                next.servers.get(config.origin).account);
        commit(next);
    }
    public synchronized void enqueueVisibility(Config config, String id, boolean removed)
            throws IOException {
        if (!visibilityTarget(config, id)) {
            throw new IOException("Sign in to the owning account before changing this match's library visibility.");
        }
        Data next = copy(data, Data.class);
        String scopeKey = visibilityScope(next, config.origin);
        VisibilityState state = next.libraryVisibility.computeIfAbsent(scopeKey, ignored -> new VisibilityState());
        Session session = next.sessions.get(id);
        // Enqueueing for the id whose head was rejected moves that head and its error into the
        // rejected lists and clears the error, so the queue can proceed and the new mutation
        // supersedes it.
        if (!state.error.isEmpty() && !state.queue.isEmpty() && id.equals(state.queue.get(0).id)) {
            state.rejected.add(state.queue.remove(0));
            state.rejectedErrors.add(state.error);
            state.error = "";
        }
        // Hiding the match that is currently open pauses it and clears the selection before it
        // disappears from the library.
        if (removed && Objects.equals(id, next.currentId)) {
            pausePrevious(next, clock.now(), true);
            next.currentId = null;
            requestBroadcast(next);
        }
        // The queued mutation now decides this id's visibility through visibilityRemoved, so the
        // local removal flag is dropped to keep it from acting as a stale fallback.
        next.removedSessions.remove(id);
        state.queue.add(new VisibilityMutation(
                session.externalArchive == null ? "native" : "imported",
                id,
                removed));
        commit(next);
    }
    /**
     * Queue the library removal of a match that is still confirmed as canceled:
     * complete, with neither a draw nor a winner.
     */
    public synchronized void enqueueCanceledVisibility(
            Config config, String id, long expectedLastEvent) throws IOException {
        // The match must still be confirmed at the expected last event. Archived matches without
        // an engine use their stored archive state.
        Session session = confirmedSavedSession(id, expectedLastEvent);
        MatchEngine.State state = session.engine == null
                ? session.archiveState : decode(session.engine, MatchEngine.class).getState();
        // Canceled means complete with neither a draw nor a winner. Any other state is refused so
        // the user checks the card again.
        if (state == null || !state.matchComplete
                || state.matchDraw || state.matchWinner >= 0) {
            throw new IllegalStateException(
                    "This match is no longer canceled. Check its card again.");
        }
        enqueueVisibility(config, id, true);
    }
    public synchronized boolean visibilityUploadReady(Config config, String id) {
        if (!currentVisibilityAccount(config)) return false;
        Session session = data.sessions.get(id);
        if (session == null) return false;
        if (guestReceiptOwned(data, config, id)) return true;
        if (session.externalArchive != null) {
            AccountProfile account = data.servers.get(config.origin).account;
            return externalAccountMatches(data, session, config.origin, account);
        }
        if (!nativeVisibilityOwned(data, session, config)) return false;
        // A native match is ready only once this account holds a revision of it.
        if (config.origin.equals(data.origin)) {
            return session.cloud && session.revision >= 0;
        }
        RemoteSession remote = data.servers.get(config.origin).sessions.get(id);
        return remote != null && remote.cloud && remote.revision >= 0;
    }
    public synchronized VisibilityMutation nextVisibility(Config config)
            throws IOException {
        if (!isAccountCurrent(config)) return null;
        VisibilityState state = visibilityState(data, config.origin);
        // Nothing is sent while the head is rejected or the queue is empty.
        if (state == null || !state.error.isEmpty() || state.queue.isEmpty()) {
            return null;
        }
        VisibilityMutation current = state.queue.get(0);
        if (!visibilityUploadReady(config, current.id)) return null;
        // Expected heads are frozen and committed the first time the head is handed out, so every
        // retry of the same operation sends the same heads even if the entry changes meanwhile.
        if (current.expectedHeads == null) {
            Data next = copy(data, Data.class);
            VisibilityState nextState = visibilityState(next, config.origin);
            VisibilityMutation frozen = nextState.queue.get(0);
            VisibilityEntry entry = nextState.entries.get(visibilityKey(frozen.kind, frozen.id));
            frozen.expectedHeads = entry == null
                    ? new ArrayList<>() : new ArrayList<>(entry.heads);
            commit(next);
            current = frozen;
        }
        // A copy is returned so the caller cannot alter the stored queue.
        return copy(current, VisibilityMutation.class);
    }
    private static VisibilityEntry checkedVisibility(
            Data data, Config config, VisibilityEntry state) throws IOException {
        if (state == null) {
            throw new IOException("Incomplete library visibility response.");
        }
        VisibilityEntry result;
        try {
            // Rebuilding through the constructor applies its validation. Its
            // IllegalArgumentException is reported as an invalid response.
            result = new VisibilityEntry(
                    state.kind, state.id, state.removed, state.heads, state.concurrent);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid library visibility response.", e);
        }
        Session session = data.sessions.get(result.id);
        if (session != null) {
            // The response kind must agree with the session: "native" exactly when there is no
            // external archive.
            if ((session.externalArchive == null) != result.kind.equals("native")) {
                throw new IOException("Library visibility identity conflicts with saved history.");
            }
            String owner = visibilityOwner(data.servers.get(config.origin).account);
            if (session.visibilityOwner != null
                    && !session.visibilityOwner.isEmpty()
                    && !owner.equals(session.visibilityOwner)) {
                throw new IOException("Library visibility account conflicts with saved history.");
            }
            if (session.externalArchive == null
                    && session.importedOrigin != null
                    && !session.importedOrigin.isEmpty()
                    && !nativeVisibilityOwned(data, session, config)) {
                throw new IOException("Library visibility match belongs to another account.");
            }
            if (session.externalArchive != null
                    && !externalAccountMatches(
                    data, session, config.origin, data.servers.get(config.origin).account)) {
                throw new IOException("Library visibility archive belongs to another account.");
            }
        }
        return result;
    }
    private static boolean sameVisibility(VisibilityEntry a, VisibilityEntry b) {
        // Reference equality also covers both values being null. One null and one non-null are
        // never equal.
        if (a == b) return true;
        return a != null && b != null
                && a.kind.equals(b.kind)
                && a.id.equals(b.id)
                && a.removed == b.removed
                && a.concurrent == b.concurrent
                && a.heads.equals(b.heads);
    }
    private boolean currentVisibilityAccount(Config config) {
        return isAccountCurrent(config) && !visibilityScope(data, config.origin).isEmpty();
    }
    public static final class PendingPublish implements Serializable {
        private static final long serialVersionUID = 1L; public final String commandId = UUID.randomUUID().toString(); public final String matchId; public final long expectedGeneration; public final long selectionEpoch;
        PendingPublish(String matchId, long expectedGeneration, long selectionEpoch) { this.matchId = matchId; this.expectedGeneration = expectedGeneration; this.selectionEpoch = selectionEpoch; }
    }
    /**
     * Replaces all entries for the account's scope. Returns false when the account is not current
     * or nothing differs, so no commit happens.
     */
    public synchronized boolean acceptVisibilitySnapshot(Config config, List<VisibilityEntry> list) throws IOException {
        if (!currentVisibilityAccount(config)) return false;
        // A null list or one with more than 10000 entries is rejected before anything is stored.
        if (list == null || list.size() > 10000) throw new IOException("Invalid library visibility snapshot.");
        LinkedHashMap<String, VisibilityEntry> entries = new LinkedHashMap<>();
        HashSet<String> ids = new HashSet<>();
        for (VisibilityEntry value : list) {
            VisibilityEntry checked = checkedVisibility(this.data, config, value);
            // Duplicates are judged by id alone, so the same id under two kinds is rejected even
            // though their map keys differ.
            if (!ids.add(checked.id)) throw new IOException("Duplicate library visibility identity.");
            entries.put(visibilityKey(checked.kind, checked.id), checked);
        }
        VisibilityState state = visibilityState(this.data, config.origin);
        Map<String, VisibilityEntry> current = state == null ? Collections.<String, VisibilityEntry>emptyMap() : state.entries;
        // Equal sizes plus a match for every new key means the two maps are identical. Any other
        // case counts as a change.
        boolean changed = current.size() != entries.size();
        if (!changed) {
            for (Map.Entry<String, VisibilityEntry> entry : entries.entrySet()) {
                if (!sameVisibility(current.get(entry.getKey()), entry.getValue())) { changed = true; break; }
            }
        }
        if (!changed) return false;
        // Changes are made on a copy and stored through commit. Readers holding the old data never
        // see a half-applied update.
        Data updated = copy(this.data, Data.class);
        updated.libraryVisibility.computeIfAbsent(visibilityScope(updated, config.origin), scope -> new VisibilityState()).entries = entries;
        commit(updated);
        return true;
    }
    public synchronized boolean acceptVisibilityCurrent(Config config, VisibilityEntry entry) throws IOException {
        if (!currentVisibilityAccount(config)) return false;
        VisibilityEntry checked = checkedVisibility(this.data, config, entry);
        VisibilityState state = visibilityState(this.data, config.origin);
        // An identical entry leaves the data untouched and reports no change.
        if (state != null && sameVisibility(state.entries.get(visibilityKey(checked.kind, checked.id)), checked)) return false;
        Data updated = copy(this.data, Data.class);
        updated.libraryVisibility.computeIfAbsent(visibilityScope(updated, config.origin), scope -> new VisibilityState()).entries
                .put(visibilityKey(checked.kind, checked.id), checked);
        commit(updated);
        return true;
    }
    public synchronized void acknowledgeVisibility(Config config, String operationId, VisibilityEntry request, VisibilityEntry result) throws IOException {
        if (!isAccountCurrent(config)) return;
        VisibilityState state = visibilityState(this.data, config.origin);
        // Only the head of the queue can be acknowledged, so receipts are applied strictly in
        // order.
        if (state == null || state.queue.isEmpty() || !state.queue.get(0).operationId.equals(operationId)) return;
        VisibilityMutation mutation = state.queue.get(0);
        VisibilityEntry checkedRequest = checkedVisibility(this.data, config, request);
        VisibilityEntry checkedResult = checkedVisibility(this.data, config, result);
        // The request must echo the saved mutation exactly with a single head, and the result must
        // keep its kind and id. A mutation without expectedHeads cannot be acknowledged.
        if (mutation.expectedHeads == null || !mutation.kind.equals(checkedRequest.kind) || !mutation.id.equals(checkedRequest.id) || mutation.removed != checkedRequest.removed
                || checkedRequest.heads.size() != 1 || !checkedRequest.kind.equals(checkedResult.kind) || !checkedRequest.id.equals(checkedResult.id)) {
            throw new IOException("Library visibility receipt does not match the saved request.");
        }
        Data updated = copy(this.data, Data.class);
        VisibilityState updatedState = visibilityState(updated, config.origin);
        // Dropping the head exposes the next mutation. The server result replaces the local entry,
        // and any earlier error is cleared.
        updatedState.queue.remove(0);
        updatedState.error = "";
        updatedState.entries.put(visibilityKey(checkedResult.kind, checkedResult.id), checkedResult);
        commit(updated);
    }
    /**
     * The head mutation stays queued and the error is set, which holds the queue until
     * resolveVisibility is called with the same operationId.
     */
    public synchronized void blockVisibility(Config config, String operationId, String error, VisibilityEntry current) throws IOException {
        if (!isAccountCurrent(config)) return;
        VisibilityState state = visibilityState(this.data, config.origin);
        if (state == null || state.queue.isEmpty() || !state.queue.get(0).operationId.equals(operationId)) return;
        VisibilityMutation mutation = state.queue.get(0);
        VisibilityEntry checked = current == null ? null : checkedVisibility(this.data, config, current);
        if (checked != null && (!mutation.kind.equals(checked.kind) || !mutation.id.equals(checked.id))) {
            throw new IOException("Library visibility conflict does not match the saved request.");
        }
        Data updated = copy(this.data, Data.class);
        VisibilityState updatedState = visibilityState(updated, config.origin);
        // A null or empty error still records a message, so the blocked state is never an empty
        // string.
        updatedState.error = error == null || error.isEmpty() ? "Library visibility needs review." : error;
        if (checked != null) updatedState.entries.put(visibilityKey(checked.kind, checked.id), checked);
        commit(updated);
    }
    public synchronized void resolveVisibility(Config config, String operationId, boolean removed) throws IOException {
        if (!isAccountCurrent(config)) return;
        VisibilityState state = visibilityState(data, config.origin);
        // Unlike acknowledge and block, a mismatch here throws, so the caller learns that the
        // decision it showed is outdated.
        if (state == null || state.error.isEmpty() || state.queue.isEmpty() || !state.queue.get(0).operationId.equals(operationId)) {
            throw new IOException("The library visibility decision changed. Refresh and try again.");
        }
        enqueueVisibility(config, state.queue.get(0).id, removed);
    }
    public int pendingVisibility(Config config) {
        // The data is read once, so the account check and the queue size come from the same
        // snapshot.
        Data snapshot = this.data;
        if (!isAccountCurrent(snapshot, config)) return 0;
        VisibilityState state = visibilityState(snapshot, config.origin);
        return state == null ? 0 : state.queue.size();
    }
    public String visibilityError(Config config) {
        Data snapshot = this.data;
        if (!isAccountCurrent(snapshot, config)) return "";
        VisibilityState state = visibilityState(snapshot, config.origin);
        return state == null ? "" : state.error;
    }
    public synchronized void removeSession(String matchId) throws IOException {
        if (!this.data.sessions.containsKey(matchId)) throw new IllegalArgumentException("Saved match not found.");
        if (!externalVisible(this.data, this.data.sessions.get(matchId))) throw new IllegalArgumentException("Saved match unavailable for this account.");
        // Removing an already removed match is a no-op.
        if (this.data.removedSessions.contains(matchId)) return;
        Data updated = copy(this.data, Data.class);
        // When the current match is removed, it is paused, deselected and a new broadcast is
        // requested in the same commit.
        if (Objects.equals(matchId, updated.currentId)) {
            pausePrevious(updated, clock.now(), true);
            updated.currentId = null;
            requestBroadcast(updated);
        }
        updated.removedSessions.add(matchId);
        commit(updated);
    }
    public synchronized void restoreSession(String matchId) throws IOException {
        // A matchId with no session passes this check; restoring then changes something only if
        // the id is listed as removed.
        if (this.data.sessions.containsKey(matchId) && !externalVisible(this.data, this.data.sessions.get(matchId))) {
            throw new IllegalArgumentException("Saved match unavailable for this account.");
        }
        if (!this.data.removedSessions.contains(matchId)) return;
        Data updated = copy(this.data, Data.class);
        updated.removedSessions.remove(matchId);
        commit(updated);
    }
    public synchronized MatchEngine cancelSavedSession(String matchId, long localRevision) throws IOException {
        Session session = confirmedSavedSession(matchId, localRevision);
        if (session.engine == null) {
            throw new IllegalStateException("This saved summary cannot be controlled on this device. Open the complete match first.");
        }
        MatchEngine engine = decode(session.engine, MatchEngine.class);
        // The clock is pinned to the last event, so the state reflects the saved moment rather
        // than the current time.
        engine.useClock(() -> session.lastEventMs);
        MatchEngine.State state = engine.getState();
        // Only a match that is not started yet or is paused can be canceled.
        if (state.matchComplete || state.frameComplete
                || state.frameStarted && !state.paused && !state.timerReviewRequired && !state.clockRecoveryRequired) {
            throw new IllegalStateException("This match is no longer ready or paused. Check its card again.");
        }
        // A cancel is stored as END_MATCH with NO_RESULT and -1, which removeCanceledSession then
        // recognizes.
        return applySessionAt(matchId, "END_MATCH", new Object[]{"NO_RESULT", -1}, clock.now(), true, null);
    }
    public synchronized MatchEngine removeCanceledSession(String matchId, long localRevision) throws IOException {
        Session session = confirmedSavedSession(matchId, localRevision);
        // A session without an engine falls back to its archived state.
        MatchEngine.State state = session.engine == null ? session.archiveState : decode(session.engine, MatchEngine.class).getState();
        if (state == null) throw new IllegalStateException("Saved match unavailable.");
        // A canceled match is complete without a draw and without a winner.
        if (!state.matchComplete || state.matchDraw || state.matchWinner >= 0) {
            throw new IllegalStateException("This match is no longer canceled. Check its card again.");
        }
        // removeSession is synchronized on the same monitor; the lock is reentrant, so this nested
        // call proceeds.
        removeSession(matchId);
        return currentEngine();
    }
    private Session confirmedSavedSession(String matchId, long localRevision) {
        Session session = data.sessions.get(matchId);
        if (session == null || libraryRemoved(data, matchId)) throw new IllegalStateException("Saved match unavailable.");
        // localRevision works as an optimistic check: a card showing an older revision cannot act
        // on the newer state.
        if (session.localRevision != localRevision) throw new IllegalStateException("This match changed. Check its card again.");
        return session;
    }
    public boolean isRemoved(String matchId) { return libraryRemoved(data, matchId); }
    public boolean apiEnabled() { return !data.apiPaused; }
    public boolean autoApiSwitchEnabled() { return data.autoApiSwitchEnabled; }
    public synchronized void setAutoApiSwitchEnabled(boolean autoApiSwitchEnabled) throws IOException {
        // Only enabling needs the plan. Turning the switch off is always allowed.
        if (autoApiSwitchEnabled && !PlanPolicy.forStore(this).secondaryServer) throw new IOException("SERVER 2 is available with PRO.");
        if (this.data.autoApiSwitchEnabled == autoApiSwitchEnabled) return;
        Data updated = copy(this.data, Data.class);
        updated.autoApiSwitchEnabled = autoApiSwitchEnabled;
        commit(updated);
    }
    private void requireAutoApiSwitch(boolean automatic) throws IOException {
        if (automatic && (!data.autoApiSwitchEnabled || !PlanPolicy.forStore(this).secondaryServer)) {
            throw new IOException("Automatic API switching is off. Saved actions stay on the selected server.");
        }
    }
    /** Puts every running clock of an editable match under review after the session clock needs it. */
    public synchronized int recoverRunningClocks() throws IOException {
        // Without a SessionClock that asks for review, nothing is touched and the checkpoint is
        // not taken.
        if (!(clock instanceof SessionClock) || !((SessionClock) clock).reviewRequired()) return 0;
        Data updated = copy(this.data, Data.class);
        long now = clock.now();
        int recovered = 0;
        for (Session session : updated.sessions.values()) {
            if (!editable(updated, session)) continue;
            // The review is never stamped before the last event. For example, now 1000 and
            // lastEventMs 1200 give 1200.
            long at = Math.max(now, session.lastEventMs);
            MatchEngine engine = decode(session.engine, MatchEngine.class).copyAt(at);
            MatchEngine.State state = engine.getState();
            if (state.paused || state.frameComplete || state.matchComplete || state.frameDecisionPending
                    || state.timerReviewRequired || state.clockRecoveryRequired) continue;
            // A match whose frame, shot clock and shot have not started has no running clock to
            // review.
            if (!state.frameStarted && !state.shotClockRunning && !state.shotInProgress) continue;
            MatchEngine reviewed = MatchCommands.apply(engine, "CLOCK_REVIEW", new Object[0], at);
            // The command is built before the increment, so its baseRevision is the revision it
            // applies to.
            Command command = command(session, "CLOCK_REVIEW", new Object[0], at, session.localRevision);
            session.engine = encode(reviewed);
            session.lastEventMs = at;
            session.journal.add(command);
            session.localRevision += 1L;
            // Cloud sessions also queue the command for the server.
            if (session.cloud) updated.pending.add(command);
            recovered++;
        }
        if (recovered > 0) commit(updated);
        ((SessionClock) clock).reviewedAndCheckpoint();
        return recovered;
    }
    public synchronized void setApiEnabled(boolean enabled) throws IOException {
        // apiPaused already equals !enabled, so the state is unchanged.
        if (this.data.apiPaused == !enabled) return;
        Data updated = copy(this.data, Data.class);
        updated.apiPaused = !enabled;
        requestBroadcast(updated);
        commit(updated);
    }
    public PendingPublish pendingPublish() { return data.pendingPublish; }
    public synchronized PendingPublish beginPublish(String matchId, long expectedGeneration) throws IOException {
        PendingPublish publish = beginPublish(matchId, data.broadcastEpoch, expectedGeneration);
        if (publish == null) throw new IllegalStateException("Wait until the selected match is synchronized.");
        return publish;
    }
    public synchronized PendingPublish beginPublish(String matchId, long selectionEpoch, long expectedGeneration) throws IOException {
        BroadcastTarget target = new BroadcastTarget(this.data);
        // Null means the match is no longer selected, the selection epoch moved, no broadcast is
        // requested, or the match is not ready.
        if (!Objects.equals(matchId, target.matchId) || selectionEpoch != target.epoch || !target.requested || !target.ready) return null;
        // At most one publish is in flight. An existing one is returned unchanged, so callers keep
        // the same commandId.
        if (this.data.pendingPublish != null) return this.data.pendingPublish;
        Data updated = copy(this.data, Data.class);
        updated.pendingPublish = new PendingPublish(matchId, expectedGeneration, selectionEpoch);
        commit(updated);
        return this.data.pendingPublish;
    }
    public synchronized boolean publishIsCurrent(PendingPublish publish) {
        // A publish becomes stale when the selection epoch or the current match changes after it
        // began.
        return data.pendingPublish != null && data.pendingPublish.commandId.equals(publish.commandId)
                && data.broadcastEpoch == publish.selectionEpoch && Objects.equals(data.currentId, publish.matchId);
    }
    public synchronized void alreadyBroadcast(String matchId, long epoch) throws IOException {
        // The request is cleared only for the same match and epoch, and never while a publish is
        // pending.
        if (!Objects.equals(this.data.currentId, matchId) || this.data.broadcastEpoch != epoch || !this.data.broadcastRequested
                || this.data.pendingPublish != null) return;
        Data updated = copy(this.data, Data.class);
        updated.broadcastRequested = false;
        commit(updated);
    }
    public synchronized void rejectPublish(String commandId) throws IOException {
        if (this.data.pendingPublish == null || !this.data.pendingPublish.commandId.equals(commandId)) return;
        Data updated = copy(this.data, Data.class);
        // Rejecting keeps broadcastRequested, so a new publish can start. finishPublish clears
        // both.
        updated.pendingPublish = null;
        commit(updated);
    }
    public synchronized void finishPublish(String commandId) throws IOException {
        if (this.data.pendingPublish == null || !this.data.pendingPublish.commandId.equals(commandId)) return;
        Data updated = copy(this.data, Data.class);
        updated.pendingPublish = null;
        updated.broadcastRequested = false;
        commit(updated);
    }
    public synchronized boolean claimTimerAlert(String lastTimerAlert) throws IOException {
        // lastTimerAlert must not be null. An alert equal to the stored one is already claimed and
        // returns false.
        if (lastTimerAlert.equals(this.data.lastTimerAlert)) return false;
        Data updated = copy(this.data, Data.class);
        updated.lastTimerAlert = lastTimerAlert;
        commit(updated);
        return true;
    }
    public String lastTimerAlert() { return data.lastTimerAlert; }
    public Session current() throws IOException {
        Data snapshot = this.data;
        Session session = snapshot.sessions.get(snapshot.currentId);
        // A copy is returned, so changes by the caller do not reach stored data.
        return session == null ? null : copy(session, Session.class);
    }
    /** Whether the last journal command of the match is the given one at the given revision. */
    boolean statisticsAnchor(String matchId, long localRevision, String commandId, long occurredAtMs) {
        Session session = data.sessions.get(matchId);
        // External archives and empty journals never anchor statistics.
        if (session == null || session.localRevision != localRevision || session.externalArchive != null || session.journal == null
                || session.journal.isEmpty()) return false;
        Command last = session.journal.get(session.journal.size() - 1);
        return commandId != null && commandId.equals(last.id) && occurredAtMs == last.occurredAtMs;
    }
    /** Whether only pause, resume and score corrections lie between the two journal commands. */
    boolean sameMarkerObservations(String matchId, long firstIndex, String firstId, long firstAtMs, long lastIndex, String lastId, long lastAtMs) {
        Session session = data.sessions.get(matchId);
        // The journal must be contiguous. For example, localRevision 4 requires exactly 5
        // commands.
        if (session == null || session.externalArchive != null || !session.historyComplete || session.journal == null
                || firstIndex < 0L || firstIndex >= lastIndex || lastIndex >= session.journal.size()
                || session.localRevision + 1L != session.journal.size()) return false;
        // The cast is exact because firstIndex < lastIndex < journal.size(), which is an int.
        int first = (int) firstIndex;
        Command firstCommand = session.journal.get(first);
        Command lastCommand = session.journal.get((int) lastIndex);
        if (!firstId.equals(firstCommand.id) || firstAtMs != firstCommand.occurredAtMs || !lastId.equals(lastCommand.id)
                || lastAtMs != lastCommand.occurredAtMs) return false;
        // The loop includes lastIndex, so the last command must also be a pause, resume or score
        // correction. The first command's type is not checked.
        for (int index = first + 1; index <= lastIndex; index++) {
            Command command = session.journal.get(index);
            // Each command must be based on the revision directly before it.
            if (command.baseRevision != index - 1 || !"PAUSE".equals(command.type) && !"RESUME".equals(command.type)
                    && !"CORRECT_SCORE".equals(command.type)) return false;
        }
        return true;
    }
    boolean statisticsOpening(MarkerContext context) {
        Session session = data.sessions.get(context.matchId.toString());
        if (session == null || !session.historyComplete || session.journal == null || context.refereeRevision >= session.journal.size()) return false;
        Session prefix = new Session();
        prefix.id = session.id;
        prefix.historyComplete = true;
        prefix.localRevision = context.refereeRevision;
        // The prefix holds commands 0 through refereeRevision. For example, revision 3 keeps 4
        // commands.
        prefix.journal = new ArrayList<>(session.journal.subList(0, (int) context.refereeRevision + 1));
        // The opening is verified if any history kind replays and confirms it.
        for (MarkerLocalAnchors.HistoryKind kind : MarkerLocalAnchors.HistoryKind.values()) {
            try {
                if (MarkerLocalAnchors.replay(prefix, kind).openingVerified(context)) return true;
            } catch (IOException e) {
                // This history kind does not replay; try the next one.
            }
        }
        return false;
    }
    public Session session(String matchId) throws IOException {
        Data snapshot = this.data;
        Session session = snapshot.sessions.get(matchId);
        // Null covers both a missing match and an external archive that the current account may
        // not see.
        return session != null && externalVisible(snapshot, session) ? copy(session, Session.class) : null;
    }
    public synchronized boolean requiresStatistics165Commands(String matchId) {
        Session session = data.sessions.get(matchId);
        if (session == null || session.journal == null) return false;
        // Any V2 foul or rerack command anywhere in the journal makes the newer command set
        // necessary.
        for (int i = session.journal.size() - 1; i >= 0; i--) {
            String type = session.journal.get(i).type;
            if ("QUICK_FOUL_V2".equals(type) || "TIMED_QUICK_FOUL_V2".equals(type) || "FOUL_V2".equals(type) || "RERACK_V2".equals(type)) return true;
        }
        return false;
    }
    public synchronized boolean requiresShotTimeV2Commands(String matchId) {
        Session session = data.sessions.get(matchId);
        return session != null && requiresShotTimeV2Commands(session.journal);
    }
    static boolean requiresShotTimeV2Commands(List<Command> list) {
        if (list == null) return false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if ("SELECT_PLAYER_V2".equals(list.get(i).type) || "ENABLE_NORMAL_TIMING_V2".equals(list.get(i).type)) return true;
        }
        return false;
    }
    public Session receiptSnapshot(String matchId) throws IOException {
        // Unlike session(), this does not apply the visibility check.
        Session session = data.sessions.get(matchId);
        return session == null ? null : copy(session, Session.class);
    }
    public int pendingCount() { return data.pending.size(); }
    public int pendingActions(String origin) {
        Data snapshot = this.data;
        String normalized = normalizeOrigin(origin);
        // The active origin keeps its queue in data.pending. Other origins keep theirs in their
        // server state.
        if (normalized.equals(snapshot.origin)) return snapshot.pending.size();
        ServerState server = snapshot.servers.get(normalized);
        return server == null ? 0 : server.pending.size();
    }
    public int pendingCount(String matchId) {
        int count = 0;
        for (Command command : data.pending) if (command.matchId.equals(matchId)) count++;
        return count;
    }
    public int sessionCount() { return data.sessions.size(); }
    synchronized boolean containsSessionId(String matchId) { return data.sessions.containsKey(matchId); }
    public String firstError() {
        for (Session session : data.sessions.values()) if (!session.error.isEmpty()) return session.error;
        return "";
    }
    public String currentId() { return data.currentId; }
    public ApiSwitchNotice pendingApiSwitchNotice() {
        Data snapshot = this.data;
        ApiSwitchNotice notice = snapshot.apiSwitchNotice;
        ServerState server = snapshot.servers.get(snapshot.origin);
        // The notice is shown only on its target origin once the config is ready, and only to the
        // account it was made for.
        if (notice == null || !notice.targetOrigin.equals(snapshot.origin) || !new Config(snapshot).ready()
                || !notice.belongsTo(server == null ? null : server.account)) return null;
        return notice;
    }
    public synchronized void acknowledgeApiSwitchNotice(String eventId) throws IOException {
        ApiSwitchNotice notice = pendingApiSwitchNotice();
        if (notice == null || !notice.eventId.equals(eventId)) return;
        Data updated = copy(this.data, Data.class);
        updated.apiSwitchNotice = null;
        commit(updated);
    }
    private static void noteAutomaticSwitch(Data data, Config source, Config target, boolean automatic) {
        // Only automatic switches between different origins with a known target account leave a
        // notice.
        if (!automatic || source.origin.equals(target.origin)) return;
        ServerState server = data.servers.get(target.origin);
        if (server != null && server.account != null) data.apiSwitchNotice = new ApiSwitchNotice(source, target, server.account, data.currentId);
    }
    private static boolean editable(Data data, Session session) {
        // Archives, read-only histories and matches bound to another origin cannot be edited.
        return session != null && session.externalArchive == null && !session.historyReadOnly && matchOriginAllowed(data, session, data.origin);
    }
    /** External archives are only visible to the signed-in account they belong to. */
    private static boolean externalVisible(Data data, Session session) {
        // Local data and retained imports are always visible. Other archives need a signed-in
        // profile with a token whose account matches.
        if (session.externalArchive == null || retainedLocalImport(session)) return true;
        ServerState server = data.servers.get(data.origin);
        AccountProfile profile = server == null ? null : server.account;
        return profile != null && profile.signedIn && !server.token.isEmpty() && externalAccountMatches(data, session, data.origin, profile);
    }
    /**
     * commandId is set once per construction. Java deserialization restores the stored value
     * instead of drawing a new UUID.
     */
    public static final class PendingControl implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String commandId = UUID.randomUUID().toString();
        public final String matchId;
        public final long revision;
        public final long generation;
        public final String historyHead;

        PendingControl(String matchId, long revision, long generation) {
            // historyHead defaults to an empty string.
            this(matchId, revision, generation, "");
        }

        PendingControl(String matchId, long revision, long generation,
                String historyHead) {
            this.matchId = matchId;
            this.revision = revision;
            this.generation = generation;
            this.historyHead = historyHead;
        }
    }
    /**
     * True only for a read-only external session whose owner id and archive namespace equal the
     * literals below, with a recorded importing account and a trusted importing origin.
     */
    private static boolean retainedLocalImport(Session session) {
        return session != null && session.externalArchive != null
                && session.historyReadOnly
                && "0aa5b85f-016b-463a-890c-aef3849cbb57".equals(
                        session.externalOwnerGlobalId)
                && "snookeron.com/matches".equals(
                        session.externalArchive.sourceNamespace)
                && session.importedAccountId != null
                && !session.importedAccountId.isEmpty()
                && !TrustedOrigins.node(session.importedOrigin).isEmpty();
    }
    private static boolean externalAccountMatches(Data data, Session session,
            String origin, AccountProfile account) {
        if (account == null
                || session.externalOwnerGlobalId == null
                || session.externalOwnerGlobalId.isEmpty()
                || !Objects.equals(
                account.globalAccountId,
                session.externalOwnerGlobalId)) {
            return false;
        }
        // On the importing origin the account id must match exactly. Across origins both must be
        // trusted nodes, and the accounts must share federation and global ids.
        if (origin.equals(session.importedOrigin)) {
            return Objects.equals(account.accountId, session.importedAccountId);
        }
        if (TrustedOrigins.node(origin).isEmpty()
                || TrustedOrigins.node(session.importedOrigin).isEmpty()) {
            return false;
        }
        ServerState imported = data.servers.get(session.importedOrigin);
        AccountProfile importedAccount =
                imported == null ? null : imported.account;
        return importedAccount != null
                && Objects.equals(
                        importedAccount.accountId,
                        session.importedAccountId)
                && importedAccount.hasFederation()
                && account.hasFederation()
                && importedAccount.federationId.equals(account.federationId)
                && importedAccount.globalAccountId.equals(account.globalAccountId);
    }
    public synchronized boolean isExternal(String matchId) {
        Session session = data.sessions.get(matchId);
        return session != null && session.externalArchive != null;
    }
    public synchronized boolean importExternalArchives(Config principal,
            String externalOwnerGlobalId,
            List<ExternalMatchArchive> archives,
            List<String> payloadHashes) throws IOException {
        if (!isCurrent(principal) || !principal.accountSession) {
            throw new IOException("The account session changed.");
        }
        ServerState server = data.servers.get(principal.origin);
        AccountProfile account = server == null ? null : server.account;
        if (account == null || !account.signedIn
                || !Objects.equals(account.accountId, principal.accountId)
                || !Objects.equals(account.globalAccountId,
                        externalOwnerGlobalId)
                || externalOwnerGlobalId == null
                || externalOwnerGlobalId.isEmpty()) {
            throw new IOException("External archive account does not match.");
        }
        // This is checked before the empty test, so empty archives with non-empty hashes still
        // throw.
        if (archives.size() != payloadHashes.size()) {
            throw new IOException("Incomplete external archive collection.");
        }
        // An empty batch returns without copying or committing.
        if (archives.isEmpty()) return false;

        // Every throw inside the loop discards the working copy, so a batch is applied entirely or
        // not at all.
        Data working = copyMetadataTransaction(data);
        HashSet<String> seen = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < archives.size(); i++) {
            ExternalMatchArchive archive = archives.get(i);
            String payloadHash = payloadHashes.get(i);
            // The hash must be exactly 64 lowercase hex characters. An archive id repeated within
            // one batch rejects the whole batch.
            if (archive == null || payloadHash == null
                    || !payloadHash.matches("[a-f0-9]{64}")
                    || !seen.add(archive.archiveId)) {
                throw new IOException("Invalid external archive collection.");
            }
            Session existing = working.sessions.get(archive.archiveId);
            if (existing != null) {
                if (existing.externalArchive == null
                        || !externalAccountMatches(working, existing,
                        principal.origin, account)) {
                    throw new IOException(
                            "External archive identity conflict. Saved history is kept.");
                }
                // The same payload hash with a different version is a conflict. The same hash and
                // the same version is a no-op.
                if (payloadHash.equals(existing.externalPayloadSha256)) {
                    if (existing.externalArchive.version()
                            != archive.version()) {
                        throw new IOException(
                                "External archive revision conflict.");
                    }
                } else {
                    if (!archive.canSupersede(existing.externalArchive,
                            existing.externalPayloadSha256)) {
                        throw new IOException(
                                "External archive amendment conflicts with saved history.");
                    }
                    // The amended session replaces the entry in working before any field is
                    // changed.
                    Session amended = existing.transactionCopy();
                    working.sessions.put(amended.id, amended);
                    amended.externalArchive = archive;
                    amended.externalPayloadSha256 = payloadHash;
                    amended.archiveState = archive.presentationState();
                    changed = true;
                }
            } else if (!libraryRemoved(working, archive.archiveId)) {
                Session target = new Session();
                target.id = archive.archiveId;
                target.externalArchive = archive;
                target.externalPayloadSha256 = payloadHash;
                target.externalOwnerGlobalId = externalOwnerGlobalId;
                target.importedOrigin = principal.origin;
                target.importedAccountId = principal.accountId;
                target.historyReadOnly = true;
                target.engine = null;
                target.archiveState = archive.presentationState();
                // External sessions carry no engine, and their revisions sit at -1, below any
                // journal revision of 0 or more.
                target.localRevision = -1L;
                target.revision = -1L;
                target.lastEventMs = 0L;
                working.sessions.put(target.id, target);
                changed = true;
            }
        }
        if (changed) commit(working);
        return changed;
    }
    private static boolean foreignImport(Session session, String origin) {
        return session != null && session.importedOrigin != null
                && !session.importedOrigin.isEmpty()
                && !session.importedOrigin.equals(origin);
    }
    private static boolean matchOriginAllowed(Data data, Session session,
            String origin) {
        // External archive sessions never pass, so beginControl, finishControl and reconcile
        // refuse them.
        if (session != null && session.externalArchive != null) return false;
        // Sessions with no imported origin or imported from this origin pass directly. Foreign
        // ones need both servers' accounts federated under the same federation and global account
        // id.
        if (!foreignImport(session, origin)) return true;
        ServerState imported = data.servers.get(session.importedOrigin);
        ServerState selected = data.servers.get(origin);
        AccountProfile importedAccount =
                imported == null ? null : imported.account;
        AccountProfile selectedAccount =
                selected == null ? null : selected.account;
        return importedAccount != null && selectedAccount != null
                && Objects.equals(importedAccount.accountId,
                        session.importedAccountId)
                && importedAccount.hasFederation()
                && selectedAccount.hasFederation()
                && importedAccount.federationId.equals(
                        selectedAccount.federationId)
                && importedAccount.globalAccountId.equals(
                        selectedAccount.globalAccountId);
    }
    /**
     * True when the session was imported from an origin other than the normalized one given.
     */
    public synchronized boolean requiresFederationControl(String matchId,
            String origin) {
        return foreignImport(data.sessions.get(matchId),
                normalizeOrigin(origin));
    }
    public synchronized boolean federationAllowsMatch(String matchId,
            String origin) {
        Session session = data.sessions.get(matchId);
        return session != null && matchOriginAllowed(
                data, session, normalizeOrigin(origin));
    }
    public boolean canScore(String matchId) {
        // Reading data once keeps the lookup and the editable check on the same snapshot.
        Data current = data;
        return editable(current, current.sessions.get(matchId));
    }
    public synchronized long controllerGeneration(String matchId) {
        Session session = data.sessions.get(matchId);
        return session == null ? 0L : session.controllerGeneration;
    }
    /**
     * Counts per-server queues as well. activePending looks only at the top-level queue.
     */
    private static boolean anyPending(Data data, String matchId) {
        for (Command command : data.pending) {
            if (matchId.equals(command.matchId)) return true;
        }
        for (ServerState state : data.servers.values()) {
            for (Command command : state.pending) {
                if (matchId.equals(command.matchId)) return true;
            }
        }
        return false;
    }
    private static boolean activePending(Data data, String matchId) {
        for (Command command : data.pending) {
            if (matchId.equals(command.matchId)) return true;
        }
        return false;
    }
    public String[] removedPendingHistoryIds(Config principal) {
        // Unsynchronized. Every check below uses this single snapshot.
        Data snapshot = data;
        if (!isAccountCurrent(snapshot, principal)
                || principal.connectionEpoch != snapshot.connectionEpoch
                || !principal.origin.equals(snapshot.origin)
                || !principal.deviceId.equals(snapshot.deviceId)
                || !principal.token.equals(snapshot.token)) {
            return new String[0];
        }

        LinkedHashSet<String> result = new LinkedHashSet<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (Command command : snapshot.pending) {
            // Each match is examined once, in the order of its first pending command.
            if (!seen.add(command.matchId)) continue;
            Session session = snapshot.sessions.get(command.matchId);
            if (session == null || !session.cloud
                    || session.externalArchive != null
                    || !libraryRemoved(snapshot, session.id)
                    || !completeJournal(session)
                    || !matchOriginAllowed(
                    snapshot, session, principal.origin)) {
                continue;
            }
            result.add(session.id);
        }
        return result.toArray(new String[0]);
    }
    public synchronized boolean reconcileRemovedHistoryReceipts(
            Config principal,
            String matchId,
            ArrayList<Command> acceptedJournal,
            long acceptedRevision,
            String controllerDeviceId,
            long controllerGeneration) throws IOException {
        // Receipts are reconciled only for matches the library has removed.
        if (!isCurrent(principal) || !isAccountCurrent(principal)
                || !libraryRemoved(data, matchId)) return false;
        Session current = data.sessions.get(matchId);
        if (current == null || !current.cloud
                || current.externalArchive != null
                || !completeJournal(current)
                || !matchOriginAllowed(
                data, current, principal.origin)
                || !activePending(data, matchId)) return false;
        // The accepted revision may not fall behind local, and the controller generation may not
        // go backward.
        if (acceptedJournal == null
                || acceptedRevision < current.localRevision
                || controllerDeviceId == null || controllerDeviceId.isEmpty()
                || controllerGeneration < 0
                || (current.controllerKnown
                && controllerGeneration < current.controllerGeneration)) {
            return false;
        }
        // At the same generation a different controlling device is rejected.
        if (current.controllerKnown
                && controllerGeneration == current.controllerGeneration
                && !controllerDeviceId.equals(current.controllerDeviceId)) {
            return false;
        }
        Session acceptedSession = new Session();
        acceptedSession.id = matchId;
        acceptedSession.journal = acceptedJournal;
        acceptedSession.historyComplete = true;
        acceptedSession.localRevision = acceptedRevision;
        // The saved journal must be a prefix of the complete accepted journal.
        if (!completeJournal(acceptedSession)
                || !AccountHistory.prefix(current.journal, acceptedJournal)) {
            return false;
        }
        long covered = current.revision;
        HashSet<String> acknowledged = new HashSet<>();
        for (Command command : data.pending) {
            if (!matchId.equals(command.matchId)) continue;
            // Same index rule as importAccountHistory. The command must appear at index
            // baseRevision + 1 in both the saved and the accepted journal, or nothing is
            // reconciled.
            long revision = command.baseRevision + 1L;
            if (revision < 0L
                    || revision >= current.journal.size()
                    || revision >= acceptedJournal.size()
                    || !AccountHistory.same(
                    command, current.journal.get((int) revision))
                    || !AccountHistory.same(
                    command, acceptedJournal.get((int) revision))
                    || !acknowledged.add(command.id)) return false;
            // Covered only rises. With revision 7 and matching commands at indices 8 and 9, the
            // session revision becomes 9.
            covered = Math.max(covered, revision);
        }
        // The working copy is taken only after every check has passed, so each false return above
        // leaves the stored data untouched.
        Data working = copySessionTransaction(this.data, matchId);
        working.pending.removeIf(command ->
                matchId.equals(command.matchId)
                        && acknowledged.contains(command.id));
        working.sessions.get(matchId).revision = covered;
        commit(working);
        return true;
    }
    public synchronized boolean importAccountHistory(Config principal,
            String matchId,
            ArrayList<Command> journal,
            MatchEngine engine,
            long localRevision,
            String controllerDeviceId,
            long controllerGeneration) throws IOException {
        // Stale principals, guest imports and removed matches return false before the arguments
        // are validated.
        if (!isCurrent(principal) || !principal.accountSession) return false;
        if (data.guestImports.containsKey(matchId)) return false;
        if (libraryRemoved(data, matchId)) return false;
        if (matchId == null || journal == null || engine == null
                || localRevision < 0 || controllerGeneration < 0
                || controllerDeviceId == null || controllerDeviceId.isEmpty()) {
            throw new IOException("Invalid account match history.");
        }

        Session incoming = new Session();
        incoming.id = matchId;
        incoming.journal = journal;
        incoming.historyComplete = true;
        incoming.localRevision = localRevision;
        if (!completeJournal(incoming)) {
            throw new IOException("Incomplete account match history.");
        }

        Data working = copyMetadataTransaction(data);
        Session local = working.sessions.get(matchId);
        if (local != null) {
            // Edits are made on the instance held by working, so the stored data is not changed
            // unless commit runs.
            local = copy(local, Session.class);
            working.sessions.put(matchId, local);
        }
        if (local != null && local.externalArchive != null) {
            throw new IOException(
                    "Native history collides with an external archive.");
        }
        // A lower controller generation is stale and nothing is committed.
        if (local != null && local.controllerKnown
                && controllerGeneration < local.controllerGeneration) {
            return false;
        }
        // A conflict exists only when local has an engine and its journal is not a prefix of the
        // incoming one. Summary-only sessions never conflict.
        boolean conflict = local != null && local.engine != null
                && !AccountHistory.prefix(local.journal, journal);
        boolean acknowledged = false;
        if (!conflict && local != null) {
            var iterator = working.pending.iterator();
            while (iterator.hasNext()) {
                Command command = iterator.next();
                // A command with baseRevision b occupies journal index b + 1. For example,
                // baseRevision 3 is compared with journal.get(4). Long.MAX_VALUE + 1 wraps
                // negative and is rejected before the int cast.
                long revision = command.baseRevision + 1L;
                if (!matchId.equals(command.matchId) || revision < 0
                        || revision >= journal.size()
                        || !AccountHistory.same(command,
                        journal.get((int) revision))) {
                    continue;
                }
                // Pending commands whose slot matches the incoming journal count as acknowledged.
                // The session revision is raised to the highest acknowledged index.
                iterator.remove();
                long next = local.revision;
                acknowledged = true;
                local.revision = Math.max(next, revision);
            }
        }

        // Whatever pending commands for this match survived the loop above do not match the
        // incoming journal.
        boolean divergentPending = activePending(working, matchId);
        // If the incoming history conflicts, unacknowledged actions remain, or local is ahead, the
        // local journal is kept. Only controller fields, error flags and any acknowledgements
        // removed above are committed, and the call still returns false.
        if (local != null && (conflict || divergentPending
                || local.localRevision > localRevision)) {
            // && binds tighter than ||, so this is (known and generation differs) or device
            // differs. A different controlling device alone is enough to mark the history
            // review-only.
            boolean controlChanged =
                    local.controllerKnown
                            && local.controllerGeneration != controllerGeneration
                            || !principal.deviceId.equals(controllerDeviceId);
            if (conflict || controlChanged) {
                local.historyReadOnly = true;
                local.receiptMismatch = false;
                local.error = conflict
                        ? "Cloud history differs from saved actions. Both histories are kept; review is required."
                        : "Control moved to another device. Unsynced actions are kept on this device.";
            } else if (acknowledged && local.receiptMismatch) {
                local.receiptMismatch = false;
                local.error = "";
            }
            local.controllerKnown = true;
            local.controllerDeviceId = controllerDeviceId;
            local.controllerGeneration = controllerGeneration;
            commit(working);
            return false;
        }

        Session target = local == null ? incoming : local;
        // Same precedence as above. The full condition is: no local session, or already read-only,
        // or (known and generation differs), or another device controls. A first import (local ==
        // null) is therefore always read-only.
        boolean importReadOnly = local == null || target.historyReadOnly
                || target.controllerKnown
                && target.controllerGeneration != controllerGeneration
                || !principal.deviceId.equals(controllerDeviceId);
        // Local already matches on revision, controller and read-only state with no error. Only
        // acknowledgements are committed, and only when there are any.
        if (local != null && local.engine != null
                && local.localRevision == localRevision
                && local.controllerKnown
                && local.controllerGeneration == controllerGeneration
                && Objects.equals(local.controllerDeviceId, controllerDeviceId)
                && local.historyReadOnly == importReadOnly
                && local.error.isEmpty()) {
            if (acknowledged) commit(working);
            return acknowledged;
        }

        target.journal = copy(incoming, Session.class).journal;
        target.engine = encode(engine);
        target.localRevision = localRevision;
        target.revision = localRevision;
        target.archiveState = null;
        target.archiveSnapshotJson = null;
        // Timestamps and player ids come from the last and first journal entries. Player ids are
        // read from args positions 5 and 6, cast to String.
        target.lastEventMs =
                journal.get(journal.size() - 1).occurredAtMs;
        target.historyComplete = true;
        target.cloud = true;
        target.error = "";
        target.receiptMismatch = false;
        target.player0Id = (String) journal.get(0).args[5];
        target.player1Id = (String) journal.get(0).args[6];
        // Origin and account are recorded only for new sessions. An existing session keeps its
        // original import origin.
        if (local == null) {
            target.importedOrigin = principal.origin;
            target.importedAccountId = principal.accountId;
            target.replicationEligible = false;
        }

        target.controllerKnown = true;
        target.controllerDeviceId = controllerDeviceId;
        target.controllerGeneration = controllerGeneration;
        target.historyReadOnly = importReadOnly;
        AccountProfile importAccount =
                working.servers.get(principal.origin).account;
        target.overlayUrl = importAccount.overlayUrl;
        target.publicApiUrl = importAccount.publicApiUrl;
        target.eventsUrl = importAccount.eventsUrl;

        if (local != null) {
            // Sessions on other APIs that still hold pending actions for
            // this match become review-only.
            for (var server : working.servers.entrySet()) {
                if (principal.origin.equals(server.getKey())) continue;
                boolean pendingOnOtherApi = false;
                for (Command command : server.getValue().pending) {
                    if (matchId.equals(command.matchId)) {
                        pendingOnOtherApi = true;
                        break;
                    }
                }
                if (!pendingOnOtherApi) continue;
                RemoteSession remote = server.getValue().sessions.get(matchId);
                if (remote == null) continue;
                remote.historyReadOnly = true;
                remote.receiptMismatch = false;
                remote.error = "Saved actions for this API are kept "
                        + "separately. Review its history before "
                        + "continuing.";
            }
        }

        working.sessions.put(matchId, target);
        commit(working);
        return true;
    }
    public synchronized boolean importAccountSummary(Config principal,
            String matchId,
            MatchEngine.State state,
            String archiveSnapshotJson,
            long localRevision,
            long lastEventMs,
            long matchElapsedMillis,
            long averageFrameMillis,
            String controllerDeviceId,
            long controllerGeneration) throws IOException {
        // Passing -1 stores no current-frame time (null).
        return importAccountSummary(principal, matchId, state,
                archiveSnapshotJson, localRevision, lastEventMs,
                matchElapsedMillis, averageFrameMillis, -1L,
                controllerDeviceId, controllerGeneration);
    }
    public synchronized boolean importAccountSummary(Config principal,
            String matchId,
            MatchEngine.State state,
            String archiveSnapshotJson,
            long localRevision,
            long lastEventMs,
            long matchElapsedMillis,
            long averageFrameMillis,
            long currentFrameElapsedMillis,
            String controllerDeviceId,
            long controllerGeneration) throws IOException {
        if (!isCurrent(principal) || !principal.accountSession) return false;
        if (data.guestImports.containsKey(matchId)) return false;
        if (libraryRemoved(data, matchId)) return false;
        Session existing = data.sessions.get(matchId);
        // A summary never replaces a session that holds a full engine.
        if (existing != null && existing.engine != null) return false;
        if (existing != null && existing.externalArchive != null) {
            throw new IOException(
                    "Native history collides with an external archive.");
        }
        if (existing != null && existing.controllerKnown
                && controllerGeneration < existing.controllerGeneration) {
            return false;
        }
        // The same revision and snapshot means nothing changed.
        if (existing != null
                && existing.localRevision == localRevision
                && Objects.equals(existing.archiveSnapshotJson,
                        archiveSnapshotJson)) {
            return false;
        }

        Data working = copyMetadataTransaction(data);
        // A fresh Session replaces any existing summary entirely.
        Session target = new Session();
        target.id = matchId;
        target.importedOrigin = principal.origin;
        target.importedAccountId = principal.accountId;
        target.localRevision = localRevision;
        target.revision = localRevision;
        target.lastEventMs = lastEventMs;
        target.archiveState = copy(state, MatchEngine.State.class);
        target.archiveSnapshotJson = archiveSnapshotJson;
        // Negative durations are stored as -1. A negative current-frame time is stored as null.
        target.archiveMatchMillis =
                matchElapsedMillis >= 0 ? matchElapsedMillis : -1L;
        target.archiveAverageFrameMillis =
                averageFrameMillis >= 0 ? averageFrameMillis : -1L;
        target.archiveFrameMillis = currentFrameElapsedMillis >= 0
                ? Long.valueOf(currentFrameElapsedMillis) : null;
        target.cloud = true;
        target.historyReadOnly = true;
        target.controllerKnown = true;
        target.controllerDeviceId = controllerDeviceId;
        target.controllerGeneration = controllerGeneration;
        working.sessions.put(matchId, target);
        commit(working);
        return true;
    }
    public synchronized PendingControl beginControl(Config principal,
            String matchId) throws IOException {
        if (!isCurrent(principal) || !principal.accountSession) {
            throw new IllegalArgumentException(
                    "Sign in to continue this account match.");
        }
        Session current = data.sessions.get(matchId);
        if (current == null || !current.historyComplete
                || !completeJournal(current) || !current.controllerKnown) {
            throw new IllegalArgumentException(
                    "Download the complete match history before continuing.");
        }
        if (!matchOriginAllowed(data, current, principal.origin)) {
            throw new IllegalArgumentException(
                    "Sign in to both API servers with the same linked "
                            + "account before continuing this match here.");
        }
        // Control is refused while unsynced actions or a recorded error exist for this match.
        if (activePending(data, matchId)
                || !current.error.isEmpty()) {
            throw new IllegalArgumentException(
                    "This device has unsynced or conflicting actions. Saved history is kept; review it before taking control.");
        }
        MatchEngine engine = decode(current.engine, MatchEngine.class);
        // The engine clock is pinned to the last event time, so the state is evaluated as of that
        // event rather than the current wall time.
        engine.useClock(() -> current.lastEventMs);
        if (engine.getState().matchComplete) {
            throw new IllegalArgumentException(
                    "This match has finished. Open its statistics.");
        }

        Data working = copy(data, Data.class);
        ServerState server = working.servers.get(principal.origin);
        if (server.pendingControls == null) {
            server.pendingControls = new LinkedHashMap<>();
        }
        // A second begin for the same match on this server returns the existing control without
        // committing, so both callers share one commandId.
        PendingControl pending = server.pendingControls.get(matchId);
        if (pending != null) return pending;
        // A new random commandId is drawn here. rejectControl and finishControl act only when the
        // stored control carries the same id.
        pending = new PendingControl(
                matchId, current.localRevision, current.controllerGeneration);
        server.pendingControls.put(matchId, pending);
        commit(working);
        return pending;
    }
    public synchronized void rejectControl(Config principal,
            PendingControl pending) throws IOException {
        if (!isCurrent(principal)) return;
        Data working = copy(data, Data.class);
        ServerState server = working.servers.get(principal.origin);
        PendingControl current = server.pendingControls == null
                ? null : server.pendingControls.get(pending.matchId);
        // Stale or superseded controls are ignored without error.
        if (current == null || !current.commandId.equals(pending.commandId)) {
            return;
        }
        server.pendingControls.remove(pending.matchId);
        commit(working);
    }
    public synchronized MatchEngine finishControl(Config principal,
            PendingControl pending,
            long controllerGeneration)
            throws IOException {
        if (!isCurrent(principal)) {
            throw new IOException("The account session changed.");
        }
        Session current = data.sessions.get(pending.matchId);
        ServerState server = data.servers.get(principal.origin);
        PendingControl active = server.pendingControls == null
                ? null : server.pendingControls.get(pending.matchId);
        // The server must already record this device as controller at exactly the given
        // generation, with no unsynced actions or error.
        if (active == null || !active.commandId.equals(pending.commandId)
                || current == null
                || !matchOriginAllowed(data, current, principal.origin)
                || !current.controllerKnown
                || current.controllerGeneration != controllerGeneration
                || !principal.deviceId.equals(current.controllerDeviceId)
                || activePending(data, pending.matchId)
                || !current.error.isEmpty()) {
            throw new IOException(
                    "Match control could not be verified. Saved history is kept.");
        }

        Data working = copy(data, Data.class);
        Session local = working.sessions.get(pending.matchId);
        MatchEngine engine = decode(local.engine, MatchEngine.class);
        engine.useClock(() -> local.lastEventMs);
        MatchEngine.State recoveredState = engine.getState();
        if (recoveredState.matchComplete) {
            throw new IllegalArgumentException(
                    "This match has finished. Open its statistics.");
        }
        // Any previously current match is paused before this one becomes current.
        pausePrevious(working, clock.now());
        local.historyReadOnly = false;
        // Only a match that was live (frame started, shot clock running or shot in progress) and
        // not already paused, complete or awaiting a decision or review gets a CLOCK_REVIEW
        // marker.
        if (!recoveredState.paused && !recoveredState.frameComplete
                && !recoveredState.frameDecisionPending
                && !recoveredState.timerReviewRequired
                && !recoveredState.clockRecoveryRequired
                && (recoveredState.frameStarted
                || recoveredState.shotClockRunning
                || recoveredState.shotInProgress)) {
            MatchEngine reviewed = MatchCommands.apply(
                    engine, "CLOCK_REVIEW",
                    new Object[0], local.lastEventMs);
            // The marker's base revision is the pre-increment localRevision. With localRevision 12
            // it gets baseRevision 12 and lands at journal index 13, and localRevision then
            // becomes 13. Engine, journal, revision and pending queue change together.
            Command marker = command(local, "CLOCK_REVIEW",
                    new Object[0], local.lastEventMs,
                    local.localRevision);
            local.engine = encode(reviewed);
            local.journal.add(marker);
            local.localRevision++;
            working.pending.add(marker);
        }
        working.currentId = local.id;
        working.servers.get(principal.origin).pendingControls
                .remove(pending.matchId);
        // This runs on working before commit, so it is stored in the same commit.
        requestBroadcast(working);
        commit(working);
        // Only a SessionClock receives the last event time, after the commit.
        if (clock instanceof SessionClock) {
            ((SessionClock) clock).ensureAtLeast(local.lastEventMs);
        }
        return currentEngine();
    }
    /** A sign-in attempt saved before the account request is sent. */
    public static final class PendingAccountLogin implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String email;
        public final String installationId;
        public final String token;
        public final String legacyToken;
        public final String deviceId;

        PendingAccountLogin(String origin, String email, String installationId, String token,
                            String legacyToken, String deviceId) {
            this.origin = origin;
            this.email = email;
            this.installationId = installationId;
            this.token = token;
            this.legacyToken = legacyToken;
            this.deviceId = deviceId;
        }
    }
    /**
     * Does nothing for a stale config or an unknown match. The journal is kept, and the session
     * becomes read-only. Controller details change only for a non-empty device id with a
     * non-negative generation; otherwise the previous ones stay.
     */
    public synchronized void controlChanged(Config config, String matchId, String controllerDeviceId,
                                            long controllerGeneration)
        throws IOException {
        if (!isCurrent(config) || !data.sessions.containsKey(matchId)) return;
        Data updated = copy(data, Data.class);
        Session session = updated.sessions.get(matchId);
        session.historyReadOnly = true;
        session.receiptMismatch = false;
        session.error = "Control moved to another device. Saved actions are kept.";
        if (controllerDeviceId != null && !controllerDeviceId.isEmpty()
            && controllerGeneration >= 0) {
            session.controllerDeviceId = controllerDeviceId;
            session.controllerGeneration = controllerGeneration;
            session.controllerKnown = true;
        }
        if (Objects.equals(matchId, updated.currentId)) {
            // The current match lost control: drop its queued broadcast work.
            updated.broadcastRequested = false;
            updated.pendingPublish = null;
        }
        commit(updated);
    }
    /**
     * The source must match the live connection exactly, while the target only needs a current
     * account. Only the source account must be signed in. Both need a federation, with equal
     * federation and global account ids.
     */
    public synchronized boolean mayContinueOnOrigin(Config source, Config target) {
        if (!continuationSourceCurrent(source) || !isAccountCurrent(target)) return false;
        ServerState sourceState = data.servers.get(source.origin),
            targetState = data.servers.get(target.origin);
        AccountProfile sourceAccount = sourceState == null ? null : sourceState.account,
            targetAccount = targetState == null ? null : targetState.account;
        return sourceAccount != null && targetAccount != null && sourceAccount.signedIn
            && sourceAccount.hasFederation() && targetAccount.hasFederation()
            && sourceAccount.federationId.equals(targetAccount.federationId)
            && sourceAccount.globalAccountId.equals(targetAccount.globalAccountId);
    }
    /**
     * Any difference in epoch, origin, device, token, selected match or selection epoch makes the
     * source stale.
     */
    private boolean continuationSourceCurrent(Config source) {
        return source != null && source.connectionEpoch == data.connectionEpoch
            && source.origin.equals(data.origin) && source.deviceId.equals(data.deviceId)
            && source.token.equals(data.token)
            && Objects.equals(source.selectedMatchId, data.currentId)
            && source.selectionEpoch == data.broadcastEpoch;
    }
    /**
     * Verifies that both origins share the linked account, that the saved local
     * history is complete, and that the target history agrees with it. Nothing
     * is changed.
     */
    public synchronized void verifyOriginContinuation(Config source, Config target,
                                                      String matchId,
                                                      List<Command> targetHistory,
                                                      long targetRevision)
        throws IOException {
        if (!mayContinueOnOrigin(source, target)) {
            throw new IOException("Sign in to both API servers with the same linked account before continuing.");
        }
        Session local = data.sessions.get(matchId);
        if (local == null || libraryRemoved(data, matchId) || !completeJournal(local)) {
            throw new IOException("The complete saved match history is required before changing API server.");
        }
        // The revision must equal the history size minus one. For example, 5 commands must come
        // with revision 4, and an empty history must come with -1.
        if (targetRevision != targetHistory.size() - 1L) {
            throw new IOException("The target history is incomplete.");
        }
        if (!targetHistory.isEmpty()) AccountHistory.replay(matchId, targetHistory, targetRevision);
        if (!AccountHistory.prefix(local.journal, targetHistory)) {
            throw new IOException("The API histories have different saved actions. Both histories are kept; review is required.");
        }
    }
    /** Records a pending control request for the match on the target origin. */
    public synchronized PendingControl beginOriginContinuation(Config source, Config target,
                                                               String matchId,
                                                               List<Command> targetHistory,
                                                               long targetRevision,
                                                               long targetGeneration)
        throws IOException {
        return beginOriginContinuation(source, target, matchId, targetHistory,
            targetRevision, targetGeneration, "");
    }
    /** Records a pending control request for the match on the target origin. */
    public synchronized PendingControl beginOriginContinuation(Config source, Config target,
                                                               String matchId,
                                                               List<Command> targetHistory,
                                                               long targetRevision,
                                                               long targetGeneration,
                                                               String targetHistoryHead)
        throws IOException {
        verifyOriginContinuation(source, target, matchId, targetHistory, targetRevision);
        // Verification runs first. A negative revision can only get here with an empty target
        // history, and such a target has no controller to ask.
        if (targetRevision < 0 || targetGeneration < 0) {
            throw new IOException("The target match controller is unavailable.");
        }
        // An empty head is accepted; otherwise it must be 64 lowercase hex characters.
        if (targetHistoryHead == null || (!targetHistoryHead.isEmpty()
            && !targetHistoryHead.matches("[a-f0-9]{64}"))) {
            throw new IOException("Invalid target history identity.");
        }
        Data updated = copy(data, Data.class);
        ServerState targetState = updated.servers.get(target.origin);
        // Reuse a request already recorded for this match.
        PendingControl existing = targetState.pendingControls.get(matchId);
        // An existing request is returned unchanged and nothing is committed. The new revision,
        // generation and head arguments are ignored.
        if (existing != null) return existing;
        PendingControl pending = new PendingControl(matchId, targetRevision, targetGeneration,
            targetHistoryHead);
        targetState.pendingControls.put(matchId, pending);
        commit(updated);
        return pending;
    }
    /** Discards the pending control request if it is still the recorded one. */
    public synchronized void rejectOriginContinuation(Config source, PendingControl pending)
        throws IOException {
        // Removes the request only when its commandId matches. A stale PendingControl from an
        // earlier attempt can never remove a newer one.
        if (!isAccountCurrent(source) || pending == null) return;
        Data updated = copy(data, Data.class);
        ServerState state = updated.servers.get(source.origin);
        PendingControl current = state.pendingControls.get(pending.matchId);
        if (current != null && current.commandId.equals(pending.commandId)) {
            state.pendingControls.remove(pending.matchId);
            commit(updated);
        }
    }
    public synchronized PendingControl pendingOriginContinuation(Config source,
                                                                 String matchId)
        throws IOException {
        if (!isAccountCurrent(source)) return null;
        ServerState state = data.servers.get(source.origin);
        PendingControl pending = state == null || state.pendingControls == null
            ? null : state.pendingControls.get(matchId);
        // Hands out the result of copy rather than the stored request.
        return pending == null ? null : copy(pending, PendingControl.class);
    }
    /**
     * Adopts the target origin for the match once its history agrees with the
     * local one and the recorded control request has been confirmed.
     */
    public synchronized MatchEngine finishOriginContinuation(Config source,
                                                             Config target,
                                                             String matchId,
                                                             List<Command> targetHistory,
                                                             long targetRevision,
                                                             String controllerDeviceId,
                                                             long controllerGeneration,
                                                             PendingControl approval)
        throws IOException {
        return finishOriginContinuation(source, target, matchId, targetHistory,
            targetRevision, controllerDeviceId, controllerGeneration, approval, false);
    }
    public synchronized MatchEngine finishOriginContinuation(Config source,
                                                             Config target,
                                                             String matchId,
                                                             List<Command> targetHistory,
                                                             long targetRevision,
                                                             String controllerDeviceId,
                                                             long controllerGeneration,
                                                             PendingControl approval,
         boolean interaction)
        throws IOException {
         return commitOriginContinuation(source, target, matchId, targetHistory,
             targetRevision, controllerDeviceId, controllerGeneration, approval, false,
             interaction);
    }
    /** Adopts the target origin using the controller reported by the server, without a recorded request. */
    public synchronized MatchEngine finishVerifiedOriginContinuation(
        Config source, Config target, String matchId, List<Command> targetHistory,
        long targetRevision, String controllerDeviceId, long controllerGeneration)
        throws IOException {
         return finishVerifiedOriginContinuation(source, target, matchId,
             targetHistory, targetRevision, controllerDeviceId, controllerGeneration, false);
    }
    public synchronized MatchEngine finishVerifiedOriginContinuation(
        Config source, Config target, String matchId, List<Command> targetHistory,
        long targetRevision, String controllerDeviceId, long controllerGeneration,
        boolean interaction)
        throws IOException {
        // A negative revision means the target has no such match. This path refuses it instead of
        // publishing.
        if (targetRevision < 0) {
            throw new IOException("Select this API explicitly to publish a missing match.");
        }
        return commitOriginContinuation(source, target, matchId, targetHistory,
            targetRevision, controllerDeviceId, controllerGeneration, null, true,
            interaction);
    }
    private MatchEngine commitOriginContinuation(Config source,
                                                 Config target,
                                                 String matchId,
                                                 List<Command> targetHistory,
                                                 long targetRevision,
                                                 String controllerDeviceId,
                                                 long controllerGeneration,
                                                 PendingControl approval,
                                                 boolean discovered,
                        boolean interaction)
        throws IOException {
         // The auto-switch check and the server selection policy both run before any verification
         // or state change. Selection is checked only when the origin actually changes.
         requireAutoApiSwitch(interaction);
        if (!source.origin.equals(target.origin)) {
            ServerAccessPolicy.requireSelection(this, target.origin);
        }
        verifyOriginContinuation(source, target, matchId, targetHistory, targetRevision);
        MatchEngine targetEngine = targetHistory.isEmpty() ? null
            : AccountHistory.replay(matchId, targetHistory, targetRevision);
        boolean targetComplete = targetEngine != null
            && targetEngine.getState().matchComplete;
        // Read from the committed data, before the copy, so the recorded request is compared as
        // stored.
        ServerState targetForApproval = data.servers.get(target.origin);
        PendingControl consumed = targetForApproval.pendingControls.get(matchId);
        // A discovered switch must not bypass a request already recorded for this match. That
        // request has to be finished or retried explicitly.
        if (discovered && consumed != null) {
            throw new IOException("A previous control request needs an explicit retry.");
        }
        // An unfinished target needs confirmation that this device controls it.
        if (targetRevision >= 0 && !targetComplete) {
            boolean controllerConfirmed = discovered
                ? (target.deviceId.equals(controllerDeviceId)
                    && controllerGeneration >= 0)
                : (approval != null && consumed != null
                    && consumed.commandId.equals(approval.commandId)
                    && target.deviceId.equals(controllerDeviceId)
                    && controllerGeneration >= approval.generation);
            if (!controllerConfirmed) {
                throw new IOException("The target match controller has not been confirmed.");
            }
        }

        Session local = data.sessions.get(matchId);
        // A longer target history replaces the local one; it, or an imported
        // read-only session, may need a clock review below.
        boolean targetExtendsLocal = targetRevision > local.localRevision;
         boolean reviewRequiredClock = targetExtendsLocal
             || (local.historyReadOnly && local.importedOrigin != null
                 && !local.importedOrigin.isEmpty());
        // Refuses a finished target that is behind the local journal. Adopting it would leave
        // local actions after the final result.
        if (targetComplete && targetRevision < local.localRevision) {
            throw new IOException("This API has a finished result before the saved local actions. Review is required.");
        }

        Data updated = copy(data, Data.class);
        // The previous match is paused at the current time before saveActive and before the new
        // match becomes current.
        boolean retargetingActive = !matchId.equals(updated.currentId);
        if (retargetingActive) pausePrevious(updated, clock.now());
        saveActive(updated);
        ServerState targetState = updated.servers.get(target.origin);
        Session merged = updated.sessions.get(matchId);
        // Every queued command for this match must sit at its own slot in the local journal before
        // adoption. A mismatch throws before anything is changed. The bounds check comes first, so
        // the int cast only sees a valid index.
        for (Command queued : targetState.pending) {
            if (!matchId.equals(queued.matchId)) continue;
            long index = queued.baseRevision + 1;
             if (index < 0 || index >= merged.journal.size()
                 || !AccountHistory.same(queued, merged.journal.get((int) index))) {
                 throw new IOException("This API has a different pending branch. All actions are kept; review is required.");
            }
        }

        // Adopt the longer target history as the local projection.
        if (targetExtendsLocal) {
            // Deep-copy the target journal through a serializable session.
            Session targetCopy = new Session();
            targetCopy.journal = new ArrayList<>(targetHistory);
            merged.journal = copy(targetCopy, Session.class).journal;
            merged.engine = encode(targetEngine);
            merged.localRevision = targetRevision;
            merged.lastEventMs = targetHistory.get(targetHistory.size() - 1).occurredAtMs;
            merged.archiveState = null;
            merged.archiveSnapshotJson = null;
        }
        // Drops queued commands that the target already holds at the same slot. They would
        // otherwise be sent twice.
        Iterator<Command> remaining = targetState.pending.iterator();
        while (remaining.hasNext()) {
            Command queued = remaining.next();
            long index = queued.baseRevision + 1;
            if (matchId.equals(queued.matchId) && index >= 0
                    && index < targetHistory.size()
                    && AccountHistory.same(queued, targetHistory.get((int) index))) {
                remaining.remove();
            }
        }
        // Requeues only journal entries whose slot (baseRevision + 1) is past the target revision.
        // With targetRevision 4, entries with baseRevision 4 or more are queued. An id already in
        // the queue is skipped. Otherwise the entry goes before the first queued command of this
        // match with a higher baseRevision, so the match stays in revision order among other
        // matches' commands.
        for (Command saved : merged.journal) {
            // Requeue only actions after the target revision, in revision order.
            if (saved.baseRevision + 1 <= targetRevision) continue;
            boolean present = false;
            int insertAt = targetState.pending.size();
            for (int index = 0; index < targetState.pending.size(); index++) {
                Command queued = targetState.pending.get(index);
                if (saved.id.equals(queued.id)) {
                    present = true;
                    break;
                }
                if (matchId.equals(queued.matchId)
                        && queued.baseRevision > saved.baseRevision) {
                    insertAt = index;
                    break;
                }
            }
            if (!present) targetState.pending.add(insertAt, saved);
        }

        RemoteSession projection = new RemoteSession();
        projection.cloud = true;
        projection.revision = targetRevision;
        projection.controllerDeviceId = controllerDeviceId == null ? "" : controllerDeviceId;
        projection.controllerGeneration = controllerGeneration;
        // The controller is known only when the target has history. A finished target is
        // read-only.
        projection.controllerKnown = targetRevision >= 0;
        projection.historyReadOnly = targetComplete;
        projection.overlayUrl = targetState.account.overlayUrl;
        projection.publicApiUrl = targetState.account.publicApiUrl;
        projection.eventsUrl = targetState.account.eventsUrl;
        targetState.sessions.put(matchId, projection);
        targetState.pendingControls.remove(matchId);

        activate(updated, target.origin, false);
        updated.currentId = matchId;
        MatchEngine merged1 = decode(merged.engine, MatchEngine.class);
        // The engine's clock is pinned to the last event time, so reading state and applying the
        // review never use wall-clock time.
        merged1.useClock(() -> merged.lastEventMs);
        MatchEngine.State completionState = merged1.getState();
        // A frame still running on an adopted or imported history gets a clock review.
        if (reviewRequiredClock && !completionState.matchComplete
                && !completionState.paused && !completionState.frameComplete
                && !completionState.frameDecisionPending
                && !completionState.timerReviewRequired
                && !completionState.clockRecoveryRequired
                && (completionState.frameStarted || completionState.shotClockRunning
                    || completionState.shotInProgress)) {
            MatchEngine reviewed = MatchCommands.apply(merged1, "CLOCK_REVIEW",
                new Object[0], merged.lastEventMs);
            Command review = command(merged, "CLOCK_REVIEW", new Object[0],
                merged.lastEventMs, merged.localRevision);
            merged.engine = encode(reviewed);
            merged.journal.add(review);
            merged.localRevision++;
            updated.pending.add(review);
        }
        if (retargetingActive) requestBroadcast(updated);
        else {
            // When the selection stays the same, a publish queued for another match is dropped.
            // broadcastEpoch is then bumped, so any Config holding the old selectionEpoch fails
            // continuationSourceCurrent.
            if (updated.pendingPublish != null
                    && !matchId.equals(updated.pendingPublish.matchId)) {
                updated.pendingPublish = null;
                updated.broadcastEpoch++;
            }
            updated.broadcastRequested = !projection.historyReadOnly;
        }
         noteAutomaticSwitch(updated, source, target, interaction);
        commit(updated);
        // Keep the session clock at or after the adopted event time.
        if (clock instanceof SessionClock) {
            ((SessionClock) clock).ensureAtLeast(merged.lastEventMs);
        }
        return currentEngine();
    }
    /**
     * Accepts https for any host, and http only for the three local hosts. User info, query,
     * fragment and any path other than "/" are refused, as are port 0 and ports above 65535; -1
     * means no port. Every failure, including null input, becomes the same
     * IllegalArgumentException.
     */
    public static String normalizeOrigin(String raw) {
        try {
            URI uri = new URI(raw.trim());
            String scheme = uri.getScheme(), host = uri.getHost();
            boolean emulatorHost = "10.0.2.2".equals(host) || "localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host);
            if (host == null || (!"https".equalsIgnoreCase(scheme)
                    && !("http".equalsIgnoreCase(scheme) && emulatorHost))
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath()))
                    || uri.getPort() > 65535 || uri.getPort() == 0) throw new IllegalArgumentException();
            int port = uri.getPort();
            // Default ports are dropped and the scheme and host are lowercased. The rebuilt URI
            // has no path, so a trailing "/" disappears and equal origins compare equal as map
            // keys.
            if (("https".equalsIgnoreCase(scheme) && port == 443)
                    || ("http".equalsIgnoreCase(scheme) && port == 80)) port = -1;
            return new URI(scheme.toLowerCase(Locale.ENGLISH), null,
                    host.toLowerCase(Locale.ENGLISH), port, null, null, null).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Enter the HTTPS server address without a path. HTTP is permitted only for the local emulator.");
        }
    }
    /**
     * Checks run in order: address, selection policy, token, device identity, account session. All
     * of them run before any copy, so a refusal changes nothing.
     */
    public synchronized void configure(String rawOrigin, String rawToken, String deviceId,
                                       String deviceName) throws IOException {
        String origin = normalizeOrigin(rawOrigin);
        ServerAccessPolicy.requireSelection(this, origin);
        String token = rawToken.trim();
        // Reject line breaks before the value can be persisted.
        if (token.isEmpty() || token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0
                || deviceId == null || deviceId.isEmpty())
            throw new IllegalArgumentException("A valid device token is required.");
        Config existing = serverConfig(origin);
        // A server that already has a device id keeps it. A different id would detach the matches
        // saved under it.
        if (!existing.deviceId.isEmpty() && !existing.deviceId.equals(deviceId)) {
            throw new IllegalArgumentException("This server already has a different device identity. Keep its connection to preserve saved matches.");
        }
        if (existing.accountSession) {
            throw new IllegalArgumentException("Sign in through Profile to reconnect this account.");
        }
        Data updated = copy(data, Data.class);
        saveActive(updated);
        ServerState server = updated.servers.computeIfAbsent(origin, key -> new ServerState());
        server.token = token;
        server.deviceId = deviceId;
        server.deviceName = deviceName;
        server.pendingConnection = null;
        activate(updated, origin);
        commit(updated);
    }
    /**
     * Null becomes empty and is refused. The value is trimmed and lowercased, limited to 254
     * characters, and needs a single @ with a dot in the domain part and no whitespace.
     */
    public static String normalizeAccountEmail(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ENGLISH);
        if (value.length() > 254 || !value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
            throw new IllegalArgumentException("Enter a valid email address.");
        return value;
    }
    /**
     * Reports signedIn as false when the server config is not ready, without changing the stored
     * profile.
     */
    public AccountProfile accountProfile(String origin) {
        if (origin == null || origin.trim().isEmpty()) return null;
        ServerState state = data.servers.get(normalizeOrigin(origin));
        AccountProfile cached = state == null ? null : state.account;
        return cached != null && cached.signedIn
                && !new Config(normalizeOrigin(origin), state).ready()
                ? cached.withSignedIn(false) : cached;
    }
    /** The cached profile with queued preference changes applied, without changing stored state. */
    public AccountProfile accountPresentationProfile(String origin) {
        if (origin == null || origin.trim().isEmpty()) return null;
        String normalized = normalizeOrigin(origin);
        ServerState state = data.servers.get(normalized);
        AccountProfile base = state == null ? null : state.account;
        if (base == null) return null;
        if (base.signedIn && !new Config(normalized, state).ready()) {
            base = base.withSignedIn(false);
        }
        String displayName = base.displayName;
        String theme = base.overlayTheme;
        boolean flags = base.flagsEnabled;
        // Queued changes apply in order, so later ones win; null fields leave a value as it is.
        // The base profile is returned when nothing differs.
        for (PreferenceMutation mutation : state.preferenceQueue) {
            if (!projectsAccountPreference(state, mutation)) continue;
            if (mutation.displayName != null) displayName = mutation.displayName;
            if (mutation.overlayTheme != null) theme = mutation.overlayTheme;
            if (mutation.flagsEnabled != null) flags = mutation.flagsEnabled;
        }
        return Objects.equals(displayName, base.displayName)
                && Objects.equals(theme, base.overlayTheme) && flags == base.flagsEnabled
                ? base
                : base.withDetails(displayName, base.emailVerified, base.emailSignInEnabled,
                base.passwordChangedAtMs, theme, flags, base.preferencesRevision,
                base.playerPreferencesRevision);
    }
    public boolean accountNetworkAllowed() {
        // Reads data once, so the origin and its server state come from the same snapshot. With no
        // account, network use is allowed.
        Data snapshot = data;
        ServerState state = snapshot.servers.get(snapshot.origin);
        return (state == null ? null : state.account) == null || new Config(snapshot).ready();
    }
    /* Every saved account and pending sign-in must use the same email. */
    private void accountEmailCheck(String email) {
        for (ServerState state : data.servers.values()) {
            if (state.account != null && !state.account.email.equals(email)) {
                throw new IllegalArgumentException("The matches saved on this device belong to another account. Sign in with that account to keep its library separate. Your saved data has not been changed.");
            }
            if (state.pendingAccountLogin != null && !state.pendingAccountLogin.email.equals(email)) {
                throw new IllegalArgumentException("Finish or cancel the saved sign-in attempt before changing email.");
            }
        }
    }
    /** Validates the origin and email and refuses registration on an already connected device. Changes nothing. */
    public synchronized void checkAccountRegistration(String rawOrigin, String rawEmail) {
        normalizeOrigin(rawOrigin);
        accountEmailCheck(normalizeAccountEmail(rawEmail));
        if (!data.deviceId.isEmpty()) {
            throw new IllegalArgumentException("This device is already connected. Sign in with its existing account to preserve its saved matches.");
        }
        for (ServerState state : data.servers.values()) {
            if (!state.deviceId.isEmpty()) {
                throw new IllegalArgumentException("This device is already connected. Sign in with its existing account to preserve its saved matches.");
            }
        }
    }
    /**
     * Persists a sign-in installation identity and nonce before the sign-in
     * request is made. Repeating the same pending attempt returns it; a
     * different email is refused until that attempt is finished or cancelled.
     */
    public synchronized PendingAccountLogin beginAccountLogin(String rawOrigin, String rawEmail)
            throws IOException {
        // Repeating with the same email returns the saved attempt and its token, and commits
        // nothing. The installation id is created once per origin and then reused.
        String origin = normalizeOrigin(rawOrigin);
        // Check sign-in permission before anything is persisted for the origin.
        ServerAccessPolicy.requireSignIn(this, origin);
        String email = normalizeAccountEmail(rawEmail);
        accountEmailCheck(email);
        ServerState existing = data.servers.get(origin);
        if (existing != null && existing.pendingAccountLogin != null) {
            if (existing.pendingAccountLogin.email.equals(email)) return existing.pendingAccountLogin;
            throw new IllegalArgumentException("Finish or cancel the saved sign-in attempt before changing email.");
        }
        Data updated = copy(data, Data.class);
        saveActive(updated);
        ServerState state = updated.servers.computeIfAbsent(origin, key -> new ServerState());
        if (state.accountInstallationId == null || state.accountInstallationId.isEmpty()) {
            state.accountInstallationId = UUID.randomUUID().toString();
        }
        // The plain token is kept as legacyToken only while the server has no account.
        if (state.account == null && state.token != null && !state.token.isEmpty()) {
            state.legacyToken = state.token;
        }
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        PendingAccountLogin pending = new PendingAccountLogin(
                origin, email, state.accountInstallationId,
                Base64.getUrlEncoder().withoutPadding().encodeToString(nonce),
                state.legacyToken == null ? "" : state.legacyToken, state.deviceId);
        state.pendingAccountLogin = pending;
        commit(updated);
        return pending;
    }
    /** Discards the pending login only if it is the exact saved attempt. */
    public synchronized void rejectAccountLogin(PendingAccountLogin pending) throws IOException {
        // Only the attempt with the same token is dropped. No revocation is recorded here, unlike
        // cancelAccountChallenge.
        ServerState existing = data.servers.get(pending.origin);
        if (existing == null || existing.pendingAccountLogin == null
                || !existing.pendingAccountLogin.token.equals(pending.token)) return;
        Data updated = copy(data, Data.class);
        updated.servers.get(pending.origin).pendingAccountLogin = null;
        commit(updated);
    }
    public synchronized void configureAccount(PendingAccountLogin pending, String deviceId,
                                              String deviceName, AccountProfile profile)
            throws IOException {
        configureAccount(pending, deviceId, deviceName, profile, true);
    }
    public synchronized void checkAccountSignIn(String rawOrigin, String rawEmail) {
        normalizeOrigin(rawOrigin);
        accountEmailCheck(normalizeAccountEmail(rawEmail));
    }
    /** Drops the matching challenge and the operation or sign-in attempt it belongs to. */
    public synchronized void cancelAccountChallenge(AccountChallenge challenge) throws IOException {
        // Only the challenge with the same id is handled. A password change clears its operation
        // id; otherwise any pending sign-in token is added to the revocations before the attempt
        // is dropped. The challenge is cleared in both cases.
        ServerState existing = data.servers.get(challenge.origin);
        if (existing == null || existing.accountChallenge == null
                || !existing.accountChallenge.id.equals(challenge.id)) return;
        Data updated = copy(data, Data.class);
        ServerState state = updated.servers.get(challenge.origin);
        if ("PASSWORD_CHANGE".equals(challenge.purpose)) {
            state.passwordOperationId = "";
        } else if (state.pendingAccountLogin != null) {
            addRevocation(state, state.pendingAccountLogin.token);
            state.pendingAccountLogin = null;
        }
        state.accountChallenge = null;
        commit(updated);
    }
    public synchronized void configureAccount(PendingAccountLogin bootstrap,
            String deviceId, String deviceName, AccountProfile account,
            boolean selectOrigin) throws IOException {
        ServerAccessPolicy.requireSignIn(this, bootstrap.origin);
        String origin = bootstrap.origin;
        // True when this origin is already the active one. Only then is the plan check skipped,
        // and only then must selectOrigin be true.
        boolean first = origin.equals(data.origin);
        if (selectOrigin && !first
                && !ServerAccessPolicy.allows(PlanPolicy.forProfile(account), origin)) {
            selectOrigin = false;
        }
        if (!selectOrigin && first) {
            throw new IllegalArgumentException("An active origin must update its own session.");
        }
        ServerState stored = data.servers.get(origin);
        if (stored == null || stored.pendingAccountLogin == null
                || !stored.pendingAccountLogin.token.equals(bootstrap.token)) {
            throw new IOException("The sign-in attempt is no longer current.");
        }
        if (account == null || !account.signedIn || account.isExpired()
                || account.accountId == null || account.accountId.isEmpty()
                || !account.origin.equals(origin)
                || !account.email.equals(bootstrap.email)) {
            throw new IOException("The server returned an unexpected account.");
        }
        accountEmailCheck(account.email);
        // A stored account may only be refreshed by the same account id. A different id is
        // rejected, not swapped in.
        if (stored.account != null && !stored.account.accountId.equals(account.accountId)) {
            throw new IOException("The server returned a different account identity. Saved matches are kept.");
        }
        checkFederationBinding(stored.account, account);
        // An empty stored deviceId accepts any non-empty device. Once one is set, only that same
        // device may complete the login.
        if (deviceId == null || deviceId.isEmpty()
                || !stored.deviceId.isEmpty() && !stored.deviceId.equals(deviceId)) {
            throw new IOException("The server returned a different device identity. Saved matches are kept.");
        }
        // Every rejection above happens before next is built, so a refused login leaves data as it
        // was.
        Data next = copy(data, Data.class);
        saveActive(next);
        ServerState state = next.servers.get(origin);
        // Revokes the old session token only when a different one replaces it. The token being
        // installed is never revoked.
        if (state.account != null && !state.token.isEmpty()
                && !state.token.equals(bootstrap.token)) addRevocation(state, state.token);
        state.token = bootstrap.token;
        state.deviceId = deviceId;
        state.deviceName = deviceName;
        state.account = account;
        // Clearing the pending login means cancelAccountAttempt and saveAccountChallenge can no
        // longer match this attempt.
        state.pendingAccountLogin = null;
        state.pendingConnection = null;
        state.accountChallenge = null;
        state.lastAccountContactMs = System.currentTimeMillis();
        if (selectOrigin) activate(next, origin);
        commit(next);
    }
    public synchronized void updateAccount(Config config, AccountProfile account)
            throws IOException {
        // Configs that are not account sessions are ignored.
        if (config == null || !config.accountSession) return;
        ServerState state = data.servers.get(config.origin);
        if (state == null || state.account == null || !state.account.signedIn
                || !state.token.equals(config.token)
                || !state.account.accountId.equals(account.accountId)
                || !state.account.email.equals(account.email)
                || !config.origin.equals(account.origin)) {
            throw new IOException("The server returned an unexpected account.");
        }
        checkFederationBinding(state.account, account);
        // An unchanged profile only refreshes the in-memory contact time, so no commit is written.
        if (sameProfile(state.account, account)) {
            recordContact(config);
            return;
        }
        Data next = copyMetadataTransaction(data);
        next.servers.get(config.origin).account = account;
        next.servers.get(config.origin).lastAccountContactMs = System.currentTimeMillis();
        commit(next);
        recordContact(config);
    }
    /**
     * Any AccountProfile field missing from this list counts as unchanged, so a change in only
     * that field makes updateAccount skip the commit and never save it.
     */
    private static boolean sameProfile(AccountProfile a, AccountProfile b) {
        return a == b || a != null && b != null && a.expiresAtMs == b.expiresAtMs
                && a.proExpiresAtMs == b.proExpiresAtMs && a.signedIn == b.signedIn
                && a.fullFeatures == b.fullFeatures
                && a.emailVerified == b.emailVerified
                && a.emailSignInEnabled == b.emailSignInEnabled
                && a.flagsEnabled == b.flagsEnabled
                && a.accountSecurityVersion == b.accountSecurityVersion
                && a.emailCodeAvailable == b.emailCodeAvailable
                && a.passwordChangedAtMs == b.passwordChangedAtMs
                && a.preferencesRevision == b.preferencesRevision
                && a.playerPreferencesRevision == b.playerPreferencesRevision
                && Objects.equals(a.origin, b.origin)
                && Objects.equals(a.accountId, b.accountId)
                && Objects.equals(a.email, b.email)
                && Objects.equals(a.displayName, b.displayName)
                && Objects.equals(a.overlayUrl, b.overlayUrl)
                && Objects.equals(a.publicApiUrl, b.publicApiUrl)
                && Objects.equals(a.eventsUrl, b.eventsUrl)
                && Objects.equals(a.refereeVoice, b.refereeVoice)
                && Objects.equals(a.plan, b.plan)
                && Objects.equals(a.federationId, b.federationId)
                && Objects.equals(a.globalAccountId, b.globalAccountId)
                && Objects.equals(a.overlayTheme, b.overlayTheme);
    }
    /**
     * Replaces nulls with empty values, so callers can iterate and call isEmpty without null
     * checks.
     */
    private static void normalizeAccountExtras(ServerState state) {
        if (state.playerPreferences == null)
            state.playerPreferences = new LinkedHashMap<>();
        if (state.preferenceQueue == null)
            state.preferenceQueue = new ArrayList<>();
        if (state.trustedDeviceToken == null) state.trustedDeviceToken = "";
        if (state.passwordOperationId == null) state.passwordOperationId = "";
        if (state.preferenceError == null) state.preferenceError = "";
    }
    /**
     * 32 random bytes give a 43-character URL-safe string without padding.
     */
    private static String newSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    public boolean isAccountCurrent(Config expected) {
        return isAccountCurrent(data, expected);
    }
    /**
     * Token, device and account id must all match, and both configs must be ready.
     */
    private static boolean isAccountCurrent(Data snapshot, Config expected) {
        ServerState state = expected == null ? null : snapshot.servers.get(expected.origin);
        return expected != null && expected.accountSession && expected.ready()
                && state != null && new Config(expected.origin, state).ready()
                && state.account != null && state.account.accountId.equals(expected.accountId)
                && state.token.equals(expected.token) && state.deviceId.equals(expected.deviceId);
    }
    public String accountEmailHint() {
        for (ServerState state : data.servers.values()) {
            if (state.account != null && !state.account.email.isEmpty()) return state.account.email;
        }
        return "";
    }
    public PendingAccountLogin pendingAccountLogin(String origin) {
        ServerState state = data.servers.get(normalizeOrigin(origin));
        return state == null ? null : state.pendingAccountLogin;
    }
    /**
     * Returns attempts whose email differs from the normalized lookup. Attempts for the same email
     * are not conflicts.
     */
    public PendingAccountLogin[] conflictingAccountAttempts(String email) {
        String lookup = normalizeAccountEmail(email);
        ArrayList<PendingAccountLogin> attempts = new ArrayList<PendingAccountLogin>();
        for (ServerState state : data.servers.values())
            if (state.pendingAccountLogin != null
                    && !state.pendingAccountLogin.email.equals(lookup))
                attempts.add(state.pendingAccountLogin);
        return attempts.toArray(new PendingAccountLogin[attempts.size()]);
    }
    public synchronized void cancelAccountAttempt(PendingAccountLogin attempt)
            throws IOException {
        // A null, missing or superseded attempt is ignored without error.
        if (attempt == null) return;
        ServerState current = data.servers.get(attempt.origin);
        if (current == null || current.pendingAccountLogin == null
                || !current.pendingAccountLogin.token.equals(attempt.token)) return;
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(attempt.origin);
        addRevocation(state, attempt.token);
        state.pendingAccountLogin = null;
        // A password-change challenge belongs to the signed-in session, not to the attempt, so it
        // is kept.
        if (state.accountChallenge != null
                && !"PASSWORD_CHANGE".equals(state.accountChallenge.purpose))
            state.accountChallenge = null;
        commit(next);
    }
    public synchronized String trustedDeviceToken(String origin) throws IOException {
        String key = normalizeOrigin(origin);
        ServerState current = data.servers.get(key);
        if (current == null) throw new IOException("Start a sign-in attempt first.");
        // Created once per origin and reused until finishPasswordChange rotates it.
        if (current.trustedDeviceToken != null && !current.trustedDeviceToken.isEmpty())
            return current.trustedDeviceToken;
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(key);
        state.trustedDeviceToken = newSecret();
        commit(next);
        return state.trustedDeviceToken;
    }
    public AccountChallenge pendingAccountChallenge(String origin) {
        ServerState current = data.servers.get(normalizeOrigin(origin));
        return current == null ? null : current.accountChallenge;
    }
    public synchronized void saveAccountChallenge(AccountChallenge challenge,
            PendingAccountLogin expectedAttempt, Config expectedPassword)
            throws IOException {
        ServerState currentState = data.servers.get(challenge.origin);
        if (currentState == null)
            throw new IOException("This verification request is no longer current.");
        // A password-change challenge must belong to the current session and running operation.
        // Any other challenge needs the still-pending attempt.
        if ("PASSWORD_CHANGE".equals(challenge.purpose)) {
            if (!isAccountCurrent(expectedPassword)
                    || !challenge.id.equals(currentState.passwordOperationId))
                throw new IOException("This password change is no longer current.");
        } else if (expectedAttempt == null || currentState.pendingAccountLogin == null
                || !currentState.pendingAccountLogin.token.equals(expectedAttempt.token)) {
            throw new IOException("This sign-in attempt is no longer current.");
        }
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(challenge.origin);
        state.accountChallenge = challenge;
        commit(next);
    }
    public synchronized String beginPasswordChange(Config expected) throws IOException {
        if (!isAccountCurrent(expected))
            throw new IOException("Sign in to change your password.");
        ServerState current = data.servers.get(expected.origin);
        // Reuse the running operation unless its challenge has expired.
        if (!current.passwordOperationId.isEmpty() && (current.accountChallenge == null
                || current.accountChallenge.expiresAtMs > System.currentTimeMillis()))
            return current.passwordOperationId;
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(expected.origin);
        state.passwordOperationId = UUID.randomUUID().toString();
        state.accountChallenge = null;
        commit(next);
        return state.passwordOperationId;
    }
    public synchronized void rejectPasswordChange(Config expected,
            String operationId) throws IOException {
        if (!isAccountCurrent(expected)) return;
        ServerState before = data.servers.get(expected.origin);
        // A late rejection of an older operation leaves a newer one running.
        if (!before.passwordOperationId.equals(operationId)) return;
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(expected.origin);
        state.passwordOperationId = "";
        state.accountChallenge = null;
        commit(next);
    }
    public synchronized void finishPasswordChange(Config expected,
            String operationId, AccountProfile account) throws IOException {
        if (!isAccountCurrent(expected))
            throw new IOException("The account session changed.");
        if (!operationId.equals(data.servers.get(expected.origin).passwordOperationId))
            throw new IOException("The password change is no longer current.");
        // updateAccount commits on its own, and the copy below is taken after it so it keeps that
        // profile. If the second commit fails, the profile stays updated while the operation stays
        // open.
        updateAccount(expected, account);
        Data next = copy(data, Data.class);
        ServerState state = next.servers.get(expected.origin);
        state.passwordOperationId = "";
        state.accountChallenge = null;
        // Rotates the trusted-device token, so the one handed out before the password change is no
        // longer returned.
        state.trustedDeviceToken = newSecret();
        commit(next);
    }
    /**
     * Takes the later of the saved contact time and the in-memory one, but the in-memory one only
     * while its token, account and device still match a signed-in state. Saved 1000 and recorded
     * 5000 gives 5000; after a token change it gives 1000; with no state for the origin it gives
     * 0.
     */
    private long contactAt(Data snapshot, String origin) {
        ServerState state = snapshot.servers.get(origin);
        ContactObservation recorded = contacts.get(origin);
        long value = Math.max(state == null ? 0 : state.lastAccountContactMs,
                recorded == null || !recorded.matches(state) ? 0 : recorded.at);
        return value;
    }
    private void recordContact(Config expected) {
        contacts.put(expected.origin, new ContactObservation(
                expected, System.currentTimeMillis()));
    }
    public long lastAccountContactMs(String origin) {
        return contactAt(data, normalizeOrigin(origin));
    }
    public synchronized void accountContact(Config expected)
            throws IOException {
        if (!isAccountCurrent(expected)) return;
        recordContact(expected);
    }
    /**
     * Null means unknown or conflicted, and "" means deleted.
     */
    public String playerCountry(String origin, String playerName) {
        PlayerPreference player = uniquePlayer(effectivePlayerPreferences(origin), playerName);
        return player == null || player.conflicted ? null
                : player.deleted ? "" : player.countryCode;
    }
    public PlayerPreference[] accountPlayerPreferences(String origin) {
        ServerState state = data.servers.get(normalizeOrigin(origin));
        return state == null || state.account == null ? new PlayerPreference[0]
                : detachedPlayers(state.playerPreferences.values());
    }
    /**
     * Callers get new PlayerPreference objects, not the ones in the stored map.
     */
    private static PlayerPreference[] detachedPlayers(Collection<PlayerPreference> list) {
        ArrayList<PlayerPreference> detached = new ArrayList<PlayerPreference>();
        for (PlayerPreference entry : list)
            detached.add(new PlayerPreference(entry.name, entry.countryCode,
                    entry.revision, entry.displayName, entry.aliases, entry.deleted,
                    entry.registryVersion, entry.mergedInto, entry.conflicted));
        return detached.toArray(new PlayerPreference[0]);
    }
    /**
     * Keys must be unique. Each merged entry must point to a different, present, unmerged entry
     * (one level, no chains), and that entry must match all its aliases. Returns only unmerged
     * entries in input order, so A merged into B with B unmerged gives [B].
     */
    static PlayerPreference[] mergedDirectory(PlayerPreference[] sourcePlayers) {
        LinkedHashMap<String, PlayerPreference> sources =
                new LinkedHashMap<String, PlayerPreference>();
        for (PlayerPreference source : sourcePlayers)
            if (sources.put(source.key, source) != null)
                throw new IllegalArgumentException("Duplicate player identity.");
        for (PlayerPreference source : sourcePlayers) {
            if (source.mergedInto.isEmpty()) continue;
            PlayerPreference target = sources.get(source.mergedInto);
            if (target == null || !target.mergedInto.isEmpty()
                    || target.key.equals(source.key))
                throw new IllegalArgumentException("The merged player directory is incomplete. Refresh before editing players.");
            for (String alias : source.aliases)
                if (!target.matches(alias))
                    throw new IllegalArgumentException("The merged player aliases are incomplete. Refresh before editing players.");
        }
        ArrayList<PlayerPreference> preferences = new ArrayList<PlayerPreference>();
        for (PlayerPreference source : sourcePlayers)
            if (source.mergedInto.isEmpty()) preferences.add(source);
        return preferences.toArray(new PlayerPreference[0]);
    }
    public String mergedPlayerTarget(String origin, String playerName) {
        ServerState state = data.servers.get(normalizeOrigin(origin));
        PlayerPreference player = state == null ? null
                : state.playerPreferences.get(PlayerLabels.key(playerName));
        // Falls back to the raw target key when the target entry is absent.
        if (player == null || player.mergedInto.isEmpty()) return null;
        PlayerPreference target = state.playerPreferences.get(player.mergedInto);
        return target == null ? player.mergedInto : target.displayName;
    }
    /**
     * Throws only when the incoming entry was merged, the latest is not older, and the latest
     * points elsewhere or nowhere. Incoming rev 3 into "b" against latest rev 4 unmerged throws;
     * against latest rev 2 it passes.
     */
    private static void requireMergeRetained(PlayerPreference incoming,
            PlayerPreference latest) throws IOException {
        if (incoming == null || incoming.mergedInto.isEmpty()
                || latest.revision < incoming.revision
                || incoming.mergedInto.equals(latest.mergedInto)) return;
        throw new IOException("A merged player identity cannot be restored.");
    }
    private static void validateMergedDirectory(Collection<PlayerPreference> sources)
            throws IOException {
        try { mergedDirectory(sources.toArray(new PlayerPreference[0])); }
        catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }
    public PlayerPreference[] effectivePlayerPreferences(String origin) {
        return effectivePlayerPreferences(data.servers.get(normalizeOrigin(origin)));
    }
    // Stored preferences with queued player changes applied; conflicting identities are flagged.
    private static PlayerPreference[] effectivePlayerPreferences(ServerState state) {
        if (state == null || state.account == null)
            return new PlayerPreference[0];
        LinkedHashMap<String, PlayerPreference> effective =
                new LinkedHashMap<String, PlayerPreference>(state.playerPreferences);
        Set<String> discardedPlayers = new HashSet<String>();
        for (PreferenceMutation mutation : state.preferenceQueue) {
            if (!mutation.accountId.equals(state.account.accountId) || !mutation.isPlayer())
                continue;
            String key = PlayerStats.key(mutation.playerName);
            if (mutation.playerLimitHoldStamp != null) discardedPlayers.add(key);
            if (discardedPlayers.contains(key)) continue;
            if (mutation.changesRegistry() && !state.preferenceError.isEmpty()
                    && mutation == state.preferenceQueue.get(0)) continue;
            key = PlayerStats.key(mutation.playerName);
            PlayerPreference existing = effective.get(key);
            if (existing != null && existing.deleted) continue;
            ArrayList<String> aliases = new ArrayList<String>();
            if (existing != null) Collections.addAll(aliases, existing.aliases);
            else aliases.add(mutation.playerName);
            if (mutation.playerAliases != null) Collections.addAll(aliases, mutation.playerAliases);
            String display = mutation.playerDisplayName != null ? mutation.playerDisplayName
                    : existing == null ? mutation.playerName : existing.displayName;
            aliases.add(display);
            boolean deletedPlayer = Boolean.TRUE.equals(mutation.playerDeleted);
            effective.put(key, new PlayerPreference(mutation.playerName,
                    deletedPlayer ? "" : mutation.countryCode,
                    existing == null ? 0 : existing.revision, display,
                    aliases.toArray(new String[0]), deletedPlayer,
                    mutation.changesRegistry() ? 1 : existing == null ? 0 : existing.registryVersion));
        }
        // Throws IllegalArgumentException if queued changes leave the merge directory
        // inconsistent.
        PlayerPreference[] merged = mergedDirectory(effective.values()
                .toArray(new PlayerPreference[0]));
        // Merged sources are dropped below, so a conflict on one is carried to its target.
        HashSet<String> conflicting = new HashSet<String>();
        for (PlayerPreference source : effective.values())
            if (!source.mergedInto.isEmpty() && state.playerRegistryConflicts != null
                    && state.playerRegistryConflicts.contains("player:" + source.key))
                conflicting.add(source.mergedInto);
        effective.clear();
        for (PlayerPreference target : merged) effective.put(target.key, target);
        HashMap<String, String> aliasOwners = new HashMap<String, String>();
        HashSet<String> affected = new HashSet<String>(conflicting);
        for (PlayerPreference source : effective.values()) {
            if (state.playerRegistryConflicts != null
                    && state.playerRegistryConflicts.contains("player:" + source.key))
                affected.add(source.key);
            for (String alias : source.aliases) {
                String key = PlayerStats.key(alias);
                // An alias claimed by two players flags both as conflicted.
                String owner = aliasOwners.put(key, source.key);
                if (owner != null && !owner.equals(source.key)) {
                    affected.add(owner);
                    affected.add(source.key);
                }
                if (state.playerRegistryConflicts != null
                        && state.playerRegistryConflicts.contains("player-alias:" + key))
                    affected.add(source.key);
            }
        }
        // Flagged players are replaced by copies with conflicted set to true.
        for (String key : affected) {
            PlayerPreference source = effective.get(key);
            effective.put(key, new PlayerPreference(source.name, source.countryCode,
                    source.revision, source.displayName, source.aliases, source.deleted,
                    source.registryVersion, source.mergedInto, true));
        }
        return detachedPlayers(effective.values());
    }
    public PlayerPreference[] displayPlayerPreferences(String origin) {
        return displayPlayerPreferences(data.servers.get(normalizeOrigin(origin)));
    }
    private static PlayerPreference[] displayPlayerPreferences(ServerState state) {
        LinkedHashMap<String, PlayerPreference> displayed =
                new LinkedHashMap<String, PlayerPreference>();
        for (PlayerPreference preference : effectivePlayerPreferences(state))
            displayed.put(preference.key, preference);
        if (state == null || state.account == null) return detachedPlayers(displayed.values());
        // Players held back by the plan limit are still shown.
        for (PreferenceMutation mutation : state.preferenceQueue)
            if (mutation.accountId.equals(state.account.accountId)
                    && mutation.isPlayer() && mutation.playerLimitHoldStamp != null
                    && !displayed.containsKey(PlayerLabels.key(mutation.playerName))
                    && (state.playerPreferences.get(PlayerLabels.key(mutation.playerName)) == null
                    || state.playerPreferences.get(PlayerLabels.key(mutation.playerName)).mergedInto.isEmpty())) {
                String display = mutation.playerDisplayName == null ? mutation.playerName
                        : mutation.playerDisplayName;
                String[] aliases = mutation.playerAliases == null
                        ? new String[]{mutation.playerName, display} : mutation.playerAliases;
                displayed.put(PlayerLabels.key(mutation.playerName), new PlayerPreference(
                        mutation.playerName, mutation.countryCode, 0, display, aliases, false, 1));
            }
        return detachedPlayers(displayed.values());
    }
    synchronized boolean acceptPlayerCapacity(Config expected, String plan,
            int playerSlots, String[] players) throws IOException {
        // Returns false for a stale session, an invalid plan, negative slots, or more players than
        // slots. Three slots with four players gives false.
        if (!isAccountCurrent(expected) || !PlanPolicy.valid(plan) || playerSlots < 0
                || players.length > playerSlots) return false;
        ServerState current = data.servers.get(expected.origin);
        LinkedHashSet<String> playerSet = new LinkedHashSet<String>(Arrays.asList(players));
        // A repeated player, as in ["a","a"], is an error rather than being counted once.
        if (playerSet.size() != players.length)
            throw new IOException("Invalid player allowance.");
        // Returns true only when something was committed. An identical allowance writes nothing.
        if (plan.equals(current.playerCapacityPlan)
                && playerSlots == current.playerCapacityUsed
                && playerSet.equals(current.playerCapacityKeys)) return false;
        Data next = copyMetadataTransaction(data);
        ServerState state = next.servers.get(expected.origin);
        state.playerCapacityKeys = playerSet;
        state.playerCapacityPlan = plan;
        state.playerCapacityUsed = playerSlots;
        commit(next);
        return true;
    }
  PlayerOverflowFilter playerOverflowFilter(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null
        || state.account == null
        || !state.account.signedIn
        || state.account.isExpired()) return PlayerOverflowFilter.EMPTY;
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    return PlayerOverflowFilter.create(
        policy.tier,
        policy.maxPlayers,
        state.playerCapacityPlan,
        state.playerCapacityUsed,
        state.playerCapacityKeys,
        displayPlayerPreferences(state));
  }
  int accountPlayerCount(String origin, String[] names) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    int local = playerLimitCount(displayPlayerPreferences(origin), names);
    // The larger of the local count and the server's used count wins, so neither source can
    // understate usage.
    return state == null ? local : Math.max(local, state.playerCapacityUsed);
  }
  /** Returns the first player-limit message for the given name groups, or null if they may be used. */
  private String accountPlayerUseError(String origin, ServerState state, String[][] nameGroups) {
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    // A negative maximum means the plan has no player limit.
    if (policy.maxPlayers < 0) return null;
    PlayerPreference[] preferences = displayPlayerPreferences(state);
    if (nameGroups != null) {
      for (String[] group : nameGroups) {
        if (group == null) continue;
        for (String name : group) {
          PlayerPreference existing = uniquePlayer(preferences, name);
          String key = existing == null ? PlayerLabels.key(name) : existing.key;
          // A held creation for the same key locks the name, even before deletion or capacity are
          // checked.
          for (PreferenceMutation mutation : state.preferenceQueue) {
            if (mutation.accountId.equals(state.account.accountId)
                && mutation.isPlayer()
                && mutation.playerLimitHoldStamp != null
                && key.equals(PlayerLabels.key(mutation.playerName))) {
              return policy.lockedPlayerMessage();
            }
          }
          if (existing != null && existing.deleted) {
            return "This player is removed from new matches. Existing history is kept.";
          }
          // The server snapshot counts only if it was taken for the current tier and lists its
          // keys. At or over the limit, any key outside that list is refused.
          if (policy.tier.equals(state.playerCapacityPlan)
              && state.playerCapacityKeys != null
              && state.playerCapacityUsed >= policy.maxPlayers
              && !state.playerCapacityKeys.contains(key)) {
            // An unknown name hits the limit; a known profile outside the capacity is locked.
            return existing == null ? policy.playerLimitMessage() : policy.lockedPlayerMessage();
          }
        }
      }
    }
    // When the server snapshot of this tier is full and every name passed the key check above, the
    // snapshot decides and the local index is not consulted.
    if (policy.tier.equals(state.playerCapacityPlan)
        && state.playerCapacityKeys != null
        && state.playerCapacityUsed >= policy.maxPlayers) {
      return null;
    }
    return playerLimitError(
        state.account,
        effectivePlayerPreferences(state),
        playerLimitKnown(origin, state),
        nameGroups);
  }
  private static PlayerPreference uniquePlayer(PlayerPreference[] preferences, String name) {
    PlayerPreference match = null;
    for (PlayerPreference preference : preferences) {
      if (!preference.matches(name)) continue;
      // A name matching several different profiles is ambiguous and yields no match.
      if (match != null && !match.key.equals(preference.key)) return null;
      match = preference;
    }
    return match;
  }
  public long playerPreferencesRevision(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state == null ? 0L : state.playerPreferencesRevision;
  }
  private static boolean freePlayerLimit(AccountProfile account) {
    return PlanPolicy.forProfile(account).maxPlayers >= 0;
  }
  static String playerLimitError(
      AccountProfile account,
      PlayerPreference[] preferences,
      String[] names,
      String[][] nameGroups) {
    PlanPolicy policy = PlanPolicy.forProfile(account);
    if (policy.maxPlayers < 0) return null;
    return new PlayerLimitIndex(preferences, names, policy.maxPlayers).teamError(nameGroups, policy);
  }
  /** Counts the active players of the same index used by {@link #playerLimitError}. */
  static int playerLimitCount(PlayerPreference[] preferences, String[] names) {
    // A maximum of -1 builds the index for counting only.
    return new PlayerLimitIndex(preferences, names, -1).active.size();
  }
  /** Player-limit messages for the guest library, keyed by player key. */
  static Map<String, String> guestLibraryIssues(
      PlayerPreference[] preferences, String[] names, PlayerStats.Book book) {
    // A null profile yields the guest plan.
    PlanPolicy policy = PlanPolicy.forProfile(null);
    PlayerLimitIndex index = new PlayerLimitIndex(preferences, names, policy.maxPlayers);
    Map<String, String> issues = new HashMap<>();
    for (PlayerStats.Profile profile : book.players) {
      String issue = index.singleError(profile.key, policy);
      if (issue != null) issues.put(profile.key, issue);
    }
    return issues;
  }
  /** Remembers the given directory and names, then reports guest issues against the remembered names. */
  synchronized Map<String, String> guestLibraryIssuesWithHistory(
      PlayerPreference[] preferences, String[] names, PlayerStats.Book book) {
    // Both fields are written together under the lock. Issues are computed against
    // guestLimitNames(), not against the names argument directly.
    guestLimitDirectory = preferences.clone();
    guestLimitRemembered = names.clone();
    return guestLibraryIssues(preferences, guestLimitNames(), book);
  }
  /**
   * Player-limit messages for a signed-in account's library. The given names are remembered in
   * memory only.
   */
  Map<String, String> accountLibraryIssues(Config config, String[] names, PlayerStats.Book book) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return Collections.emptyMap();
    ServerState state = current.servers.get(config.origin);
    if (state == null || state.account == null || !state.account.signedIn || state.account.isExpired()) {
      return Collections.emptyMap();
    }
    // The entry is replaced only if no commit has swapped data since it was read. Otherwise the
    // older entry stays, so names are never bound to a stale state.
    playerLimitNames.compute(
        config.origin, (key, old) -> data == current ? new PlayerLimitNames(state, names) : old);
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    if (policy.maxPlayers < 0) return Collections.emptyMap();
    // Same full-snapshot rule as in accountPlayerUseError. When it holds, no index is built and
    // the snapshot's key list decides each profile.
    boolean snapshotFull =
        policy.tier.equals(state.playerCapacityPlan)
            && state.playerCapacityKeys != null
            && state.playerCapacityUsed >= policy.maxPlayers;
    PlayerLimitIndex index =
        snapshotFull
            ? null
            : new PlayerLimitIndex(
                effectivePlayerPreferences(state), playerLimitKnown(config.origin, state), policy.maxPlayers);
    Map<String, PlayerPreference> byKey = new HashMap<>();
    Set<String> ambiguous = new HashSet<>();
    Set<String> locked = new HashSet<>();
    for (PlayerPreference preference : displayPlayerPreferences(state)) {
      for (String alias : preference.aliases) {
        String aliasKey = PlayerLabels.key(alias);
        PlayerPreference previous = byKey.put(aliasKey, preference);
        // An alias shared by profiles with different keys is dropped below, so such a library
        // entry falls back to its own key.
        if (previous != null && !previous.key.equals(preference.key)) ambiguous.add(aliasKey);
      }
    }
    for (String key : ambiguous) byKey.remove(key);
    // Names with a held creation of this account are locked, whatever the capacity says.
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (!mutation.accountId.equals(state.account.accountId)
          || !mutation.isPlayer()
          || mutation.playerLimitHoldStamp == null) continue;
      locked.add(PlayerLabels.key(mutation.playerName));
    }
    Map<String, String> issues = new HashMap<>();
    for (PlayerStats.Profile profile : book.players) {
      PlayerPreference preference = byKey.get(profile.key);
      String personKey = preference == null ? profile.key : preference.key;
      String issue = null;
      if (locked.contains(personKey)) issue = policy.lockedPlayerMessage();
      else if (preference != null && preference.deleted) {
        issue = "This player is removed from new matches. Existing history is kept.";
      } else if (snapshotFull) {
        if (!state.playerCapacityKeys.contains(personKey)) {
          issue =
              preference == null ? policy.playerLimitMessage() : policy.lockedPlayerMessage();
        }
      } else {
        issue = index.singleError(profile.key, policy);
      }
      if (issue != null) issues.put(profile.key, issue);
    }
    return issues;
  }
  public String newPlayersError(Config config, String[] active, String[][] candidateGroups) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return null;
    String origin = config.origin;
    ServerState state = current.servers.get(origin);
    if (state == null || state.account == null || !state.account.signedIn || state.account.isExpired()) {
      // Returning null removes the entry, but only while data is still the snapshot that showed no
      // usable account.
      playerLimitNames.computeIfPresent(
          origin, (key, old) -> data == current ? null : old);
      return null;
    }
    // A null list is stored as empty. The clone keeps later caller edits out of the remembered
    // names.
    String[] label = active == null ? new String[0] : active.clone();
    playerLimitNames.compute(
        origin,
        (key, old) -> data == current ? new PlayerLimitNames(state, label) : old);
    return accountPlayerUseError(origin, state, candidateGroups);
  }
  /** Remembers the library's current names for a signed-in account. */
  void rememberLibraryNames(Config config, String[] names) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return;
    ServerState state = current.servers.get(config.origin);
    if (state.account == null || !state.account.signedIn || state.account.isExpired()) {
      return;
    }
    playerLimitNames.compute(config.origin, (key, old) -> data == current ? new PlayerLimitNames(state, names) : old);
  }
  private String[] playerLimitKnown(String origin, ServerState state) {
    LinkedHashSet<String> names = new LinkedHashSet<>();
    PlayerLimitNames remembered = playerLimitNames.get(origin);
    // Remembered names are used only under unchanged credentials, and created names only for the
    // same account and global ids. The LinkedHashSet drops duplicates and keeps remembered names
    // first.
    if (remembered != null && remembered.matches(state)) Collections.addAll(names, remembered.names);
    if (state != null
        && state.account != null
        && state.playerLimitCreatedNames != null
        && state.account.accountId.equals(state.playerLimitCreatedAccount)
        && state.account.globalAccountId.equals(state.playerLimitCreatedGlobal)) {
      names.addAll(state.playerLimitCreatedNames);
    }
    return names.toArray(new String[0]);
  }
  public boolean ownsPlayerLimitSession(Config config, String sessionId) {
    return ownsPlayerLimitSession(data, config, sessionId);
  }
  /**
   * Checks run against one snapshot so a concurrent commit cannot mix two states. A session with
   * an external archive is decided only by externalAccountMatches. An empty visibility owner never
   * grants ownership.
   */
  private static boolean ownsPlayerLimitSession(Data snapshot, Config config, String sessionId) {
    if (!isAccountCurrent(snapshot, config)) return false;
    Session session = snapshot.sessions.get(sessionId);
    if (session == null) return false;
    AccountProfile account = snapshot.servers.get(config.origin).account;
    if (session.externalArchive != null) return externalAccountMatches(snapshot, session, config.origin, account);
    if (guestReceiptOwned(snapshot, config, sessionId)) return true;
    String owner = visibilityOwner(account);
    if (!owner.isEmpty() && owner.equals(session.visibilityOwner)) return true;
    if (config.origin.equals(session.importedOrigin)
        && config.accountId.equals(session.importedAccountId)) return true;
    return !owner.isEmpty()
        && !blank(session.importedOrigin)
        && nativeVisibilityOwned(snapshot, session, config);
  }
  private void requirePlayerCapacity(
      String origin, ServerState state, PlayerPreference[] preferences, String name) {
    PlayerPreference current = uniquePlayer(preferences, name);
    // An existing unique profile needs no capacity check.
    if (current != null) return;
    String error = accountPlayerUseError(origin, state, new String[][] {{name}});
    if (error != null) throw new IllegalArgumentException(error);
  }
  /**
   * The stamp holds the plan tier, the used count, and a sorted set of profile keys prefixed "A:"
   * (active) or "D:" (deleted) together with the unprefixed capacity keys. For tier "T", used 2,
   * active "ann", deleted "bob" and capacity keys {"ann"}, it is "T:2\nA:ann\nD:bob\nann". The
   * TreeSet makes the result independent of map order, so an equal stamp means none of these
   * inputs changed.
   */
  private static String playerCapacityStamp(ServerState state) {
    TreeSet<String> profiles = new TreeSet<>();
    for (PlayerPreference preference : state.playerPreferences.values()) {
      profiles.add((preference.deleted ? "D:" : "A:") + preference.key);
    }
    StringBuilder stamp = new StringBuilder(PlanPolicy.forProfile(state.account).tier)
        .append(':')
        .append(state.playerCapacityUsed);
    if (state.playerCapacityKeys != null) profiles.addAll(state.playerCapacityKeys);
    for (String key : profiles) {
      stamp.append('\n').append(key);
    }
    return stamp.toString();
  }
  /**
   * Whether a queued player mutation may be sent. A held creation stays held while the capacity
   * stamp is unchanged or the player still does not fit the limit.
   */
  private boolean playerLimitRetry(String origin, ServerState state, PreferenceMutation mutation) {
    // The order matters. A hold is released only after the stamp changes and the account is signed
    // in and not expired. It is then released at once if the plan has no limit or the player
    // already exists, and otherwise only if the name now fits.
    if (mutation.playerLimitHoldStamp == null) return true;
    if (mutation.playerLimitHoldStamp.equals(playerCapacityStamp(state))) return false;
    if (!state.account.signedIn || state.account.isExpired()) return false;
    if (!freePlayerLimit(state.account)) return true;
    PlayerPreference[] preferences = detachedPlayers(state.playerPreferences.values());
    if (uniquePlayer(preferences, mutation.playerName) != null) return true;
    String[] known = playerLimitKnown(origin, state);
    return playerLimitError(state.account, preferences, known, new String[][] {{mutation.playerName}})
        == null;
  }
  /** Marks a queued player creation rejected by the player limit as held at the current capacity stamp. */
  public synchronized void holdPlayerLimitMutation(Config config, String commandId) throws IOException {
    if (!isAccountCurrent(config)) return;
    PreferenceMutation current = null;
    for (PreferenceMutation mutation : data.servers.get(config.origin).preferenceQueue) {
      // No break: if several mutations share the command id, the last one is checked.
      if (mutation.commandId.equals(commandId)) current = mutation;
    }
    if (current == null) return;
    // Only a player creation of this account that is not a deletion may be held. Any other reply
    // is rejected.
    if (!current.accountId.equals(config.accountId)
        || !current.isPlayer()
        || Boolean.TRUE.equals(current.playerDeleted)) {
      throw new IOException("Player limit reply does not match a player creation.");
    }
    // The copy is changed and then committed, so readers of the volatile data see either the old
    // or the new state as a whole.
    Data next = copyMetadataTransaction(data);
    ServerState state = next.servers.get(config.origin);
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (mutation.commandId.equals(commandId)) mutation.playerLimitHoldStamp = playerCapacityStamp(state);
    }
    commit(next);
  }
  public int heldPlayerLimitMutations(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return 0;
    int count = 0;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (mutation.accountId.equals(state.account.accountId)
          && mutation.playerLimitHoldStamp != null) count++;
    }
    return count;
  }
  /** Non-player mutations of the current account, except a failed mutation at the head of the queue. */
  private static boolean projectsAccountPreference(ServerState state, PreferenceMutation mutation) {
    // While preferenceError is set, the head of the queue is taken to be the failed mutation and
    // does not override account values.
    return !mutation.isPlayer()
        && Objects.equals(state.account.accountId, mutation.accountId)
        && (state.preferenceError.isEmpty()
            || state.preferenceQueue.isEmpty()
            || mutation != state.preferenceQueue.get(0));
  }
  public boolean accountFlagsEnabled(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return false;
    boolean enabled = state.account.flagsEnabled;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      // Later queued values override earlier ones and the account's own flag.
      if (projectsAccountPreference(state, mutation) && mutation.flagsEnabled != null) enabled = mutation.flagsEnabled;
    }
    return enabled;
  }
  public boolean hasPendingFlags(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return false;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (projectsAccountPreference(state, mutation) && mutation.flagsEnabled != null) return true;
    }
    return false;
  }
  public String accountOverlayTheme(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    // "club" is returned when there is no account.
    if (state == null || state.account == null) return "club";
    String theme = validTheme(state.account.overlayTheme);
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (projectsAccountPreference(state, mutation) && mutation.overlayTheme != null) theme = mutation.overlayTheme;
    }
    return theme;
  }
  /**
   * Counts queued mutations of the current account; a held player creation and later mutations
   * of the same player are not counted.
   */
  public int pendingPreferences(String origin) {
    String normalized = normalizeOrigin(origin);
    return pendingPreferences(normalized, data.servers.get(normalized));
  }
  private int pendingPreferences(String origin, ServerState state) {
    if (state == null || state.account == null || state.preferenceQueue.isEmpty()) return 0;
    int count = 0;
    Set<String> collapsedPlayers = new HashSet<>();
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (!mutation.accountId.equals(state.account.accountId)) continue;
      if (mutation.isPlayer()) {
        String playerKey = PlayerStats.key(mutation.playerName);
        // Once a player's creation is held, every later mutation of that player is left out of the
        // count as well.
        if (collapsedPlayers.contains(playerKey)) continue;
        if (!playerLimitRetry(origin, state, mutation)) {
          collapsedPlayers.add(playerKey);
          continue;
        }
      }
      count++;
    }
    return count;
  }
  public String preferenceError(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state == null ? "" : state.preferenceError;
  }
  public boolean preferencesBootstrapped(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state != null && state.preferencesBootstrapped;
  }
  public synchronized void finishPreferenceBootstrap(Config config) throws IOException {
    if (!isAccountCurrent(config)) return;
    Data next = copyMetadataTransaction(data);
    next.servers.get(config.origin).preferencesBootstrapped = true;
    commit(next);
  }
  /** Queues a country change; with {@code localOnly} rejected changes are skipped instead of thrown. */
  public synchronized void queuePlayerCountry(
      String origin, String name, String countryCode, boolean localOnly) throws IOException {
    // A merged target is refused before any ambiguity or limit checks. With localOnly the change
    // is dropped silently.
    if (mergedPlayerTarget(origin, name) != null) {
      if (localOnly) return;
      throw new IllegalArgumentException("This player was merged. Open the merged profile before editing.");
    }
    PlayerPreference[] preferences = effectivePlayerPreferences(origin);
    int points = 0;
    // More than one matching profile makes the name ambiguous.
    for (PlayerPreference preference : preferences) if (preference.matches(name)) points++;
    if (points > 1) {
      if (localOnly) return;
      throw new IllegalArgumentException("Player changes need review.");
    }
    PlayerPreference current = uniquePlayer(preferences, name);
    // Local-only changes skip the player-limit check.
    if (!localOnly) {
      ServerState state = data.servers.get(normalizeOrigin(origin));
      if (state != null && state.account != null) {
        String limitError = accountPlayerUseError(origin, state, new String[][] {{name}});
        if (limitError != null) throw new IllegalArgumentException(limitError);
      }
    }
    if (current != null && current.conflicted) throw new IllegalArgumentException("Player changes need review.");
    if (current != null && current.deleted) {
      if (!localOnly) throw new IllegalArgumentException("This player profile has been deleted.");
      return;
    }
    // An existing profile keeps its stored name; a new one uses the display form of the input.
    queuePreference(
        origin,
        current == null ? PlayerLabels.display(name) : current.name,
        checkedCountry(countryCode),
        null,
        null,
        null,
        localOnly);
  }
  /** Validates the 1–32 character display name before queueing the profile change. */
  public synchronized void queuePlayerProfile(
      String origin, String name, String displayName, String countryCode) throws IOException {
    String clean = PlayerLabels.display(displayName);
    // Length counts code points, so a character outside the BMP counts once. 32 letters pass; 33
    // are rejected.
    int length = clean.codePointCount(0, clean.length());
    // Only Latin and Cyrillic letters, dots, spaces, ASCII apostrophes and the right single quote
    // are allowed.
    if (clean.isEmpty() || length > 32 || !clean.matches("[\\p{IsLatin}\\p{IsCyrillic}. '\u2019]+")) {
      throw new IllegalArgumentException("Use 1\u201332 letters, spaces, dots or apostrophes.");
    }
    queuePlayerRegistry(origin, name, clean, checkedCountry(countryCode), false);
  }
  public synchronized void queueDeletePlayer(String origin, String name) throws IOException {
    // A deletion carries an empty country and the deleted flag.
    queuePlayerRegistry(origin, name, null, "", true);
  }
  /** Queues a baseline player registration unless a known profile already matches one of its aliases. */
  public synchronized void queueBootstrapPlayerRegistry(
      String origin, PlayerPreference baseline) throws IOException {
    String normalized = normalizeOrigin(origin);
    ServerState current = this.data.servers.get(normalized);
    if (current == null || current.account == null) throw new IOException("Sign in before syncing player profiles.");
    // If any alias matches a known profile, nothing is queued.
    for (PlayerPreference local : displayPlayerPreferences(normalized)) {
      for (String alias : baseline.aliases) {
        if (local.matches(alias)) return;
      }
    }
    Data next = copyMetadataTransaction(this.data);
    ServerState state = next.servers.get(normalized);
    PreferenceMutation mutation = new PreferenceMutation(
        state.account.accountId,
        baseline.name,
        baseline.deleted ? "" : baseline.countryCode,
        null,
        null,
        null,
        true,
        baseline.displayName,
        baseline.deleted ? Boolean.TRUE : null,
        baseline.aliases);
    // A creation over the limit is still queued, but held at the current stamp so it is not sent
    // until the capacity changes. Deleted baselines are never held.
    if (!baseline.deleted
        && accountPlayerUseError(normalized, current, new String[][] {{baseline.name}}) != null) {
      mutation.playerLimitHoldStamp = playerCapacityStamp(current);
    }
    state.preferenceQueue.add(mutation);
    commit(next);
  }
    /**
     * One token to revoke at one origin. finishAccountRevocation removes it by both fields.
     */
    public static final class AccountRevocation {
        public final String origin;
        public final String token;

        AccountRevocation(String origin, String token) {
            this.origin = origin;
            this.token = token;
        }
    }
    /**
     * Queues a create, edit or delete of a player profile. The checks run in this order: signed
     * in, non-empty name, not merged, not conflicted, not deleted unless deleting, alias cap, no
     * name clash, then account use for non-deletes. This method reads data and commits without
     * taking the lock itself.
     */
    private void queuePlayerRegistry(
            String origin,
            String playerName,
            String displayName,
            String countryCode,
            boolean delete)
            throws IOException {
        String normalizedOrigin = normalizeOrigin(origin);
        ServerState state = data.servers.get(normalizedOrigin);
        if (state == null || state.account == null) {
            throw new IOException("Sign in before syncing player profiles.");
        }
        String name = PlayerLabels.display(playerName);
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Enter a player name.");
        }
        if (mergedPlayerTarget(normalizedOrigin, name) != null) {
            throw new IllegalArgumentException(
                    "This player was merged. Open the merged profile before editing.");
        }
        PlayerPreference[] currentProfiles = effectivePlayerPreferences(normalizedOrigin);
        PlayerPreference existing = uniquePlayer(currentProfiles, name);
        if (existing != null) {
            // Use the stored profile's canonical name.
            name = existing.name;
            if (existing.conflicted) {
                throw new IllegalArgumentException("Player changes need review.");
            }
            if (existing.deleted) {
                // Repeating a delete of an already deleted profile needs no new mutation.
                if (delete && state.preferenceError.isEmpty()) {
                    // While an error is pending, the delete goes on so it can replace the blocked
                    // head mutation.
                    return;
                }
                if (!delete) {
                    throw new IllegalArgumentException("This player profile has been deleted.");
                }
            }
        }
        // The cap of 64 names applies only when the display name is new to this profile. Renaming
        // to one of its existing names still works when it already has 64.
        if (displayName != null
                && existing != null
                && existing.aliases.length >= 64
                && !existing.matches(displayName)) {
            throw new IllegalArgumentException("This player has too many previous names.");
        }
        String key = PlayerStats.key(name);
        // Neither the name nor the new display name may match another profile.
        for (PlayerPreference candidate : currentProfiles) {
            if (!candidate.key.equals(key)
                    && (candidate.matches(name)
                            || displayName != null && candidate.matches(displayName))) {
                throw new IllegalArgumentException("That name belongs to another player profile.");
            }
        }
        // Deletes skip the account use check.
        if (!delete) {
            String useError =
                    accountPlayerUseError(normalizedOrigin, state, new String[][] {{name}});
            if (useError != null) {
                throw new IllegalArgumentException(useError);
            }
        }
        // An unchanged edit is skipped only while no error is pending. Otherwise it is queued so
        // it can replace the blocked head.
        if (!delete
                && existing != null
                && Objects.equals(displayName, existing.displayName)
                && countryCode.equals(existing.countryCode)
                && state.preferenceError.isEmpty()) {
            return;
        }
        // The checks above read the live data. Changes go into a copy that takes effect only on
        // commit.
        Data transaction = copyMetadataTransaction(data);
        ServerState target = transaction.servers.get(normalizedOrigin);
        // A new edit of the blocked player (or of the player it was merged into)
        // replaces the blocked mutation at the head of the queue.
        if (!target.preferenceError.isEmpty() && !target.preferenceQueue.isEmpty()) {
            PreferenceMutation first = target.preferenceQueue.get(0);
            PlayerPreference blockedProfile =
                    first.isPlayer()
                            ? target.playerPreferences.get(PlayerStats.key(first.playerName))
                            : null;
            // The blocked mutation is also replaced when its player was merged into this one.
            if (first.isPlayer()
                    && (key.equals(PlayerStats.key(first.playerName))
                            || blockedProfile != null && key.equals(blockedProfile.mergedInto))) {
                target.preferenceQueue.remove(0);
                target.preferenceError = "";
            }
        }
        // Only mutations from the first limit-held one of this player onward are dropped, and of
        // those only held or unsent ones (expectedRevision below zero). Mutations that already
        // have a revision stay, and so do unsent ones ahead of the first hold. Example: the queue
        // [rev 3, held, unsent] for this player keeps only the first.
        if (delete) {
            // From the first limit-held mutation of this player on, drop held and
            // not yet sent mutations of the same player.
            boolean holdSeen = false;
            Iterator<PreferenceMutation> iterator = target.preferenceQueue.iterator();
            while (iterator.hasNext()) {
                PreferenceMutation queued = iterator.next();
                if (queued.accountId.equals(target.account.accountId)
                        && queued.isPlayer()
                        && key.equals(PlayerStats.key(queued.playerName))) {
                    if (queued.playerLimitHoldStamp != null) {
                        holdSeen = true;
                    }
                    if (holdSeen
                            && (queued.playerLimitHoldStamp != null || queued.expectedRevision < 0L)) {
                        iterator.remove();
                    }
                }
            }
        }
        // A delete sends an empty country code and playerDeleted TRUE.
        target.preferenceQueue.add(
                new PreferenceMutation(
                        target.account.accountId,
                        name,
                        delete ? "" : countryCode,
                        null,
                        null,
                        null,
                        false,
                        displayName,
                        delete ? Boolean.TRUE : null));
        commit(transaction);
    }
    public synchronized void queueAccountPreferences(
            String origin,
            Boolean broadcast,
            String broadcastTheme,
            String refereeVoice)
            throws IOException {
        AccountProfile account = accountProfile(origin);
        // The "club" theme and a null theme (no change) need no plan. Any other theme needs a
        // signed-in, unexpired account whose plan allows it.
        if (broadcastTheme != null
                && !"club".equals(broadcastTheme)
                && (account == null
                        || !account.signedIn
                        || account.isExpired()
                        || !PlanPolicy.forProfile(account).allowsStyle(broadcastTheme))) {
            throw new IllegalArgumentException("Broadcast styles are available with PRO.");
        }
        queuePreference(
                origin,
                null,
                null,
                broadcast,
                broadcastTheme == null ? null : validTheme(broadcastTheme),
                refereeVoice,
                false);
    }
    static String validRefereeVoice(String raw) {
        // Null means no preference and is stored as the empty string.
        if (raw == null) {
            return "";
        }
        // Either empty or "v1:<on|off>:<Male|Female>".
        if (!raw.matches("(?:|v1:(?:on|off):(?:Male|Female))")) {
            throw new IllegalArgumentException("Invalid referee voice preference.");
        }
        return raw;
    }
    public synchronized void queueRefereeVoice(Config config, String refereeVoice)
            throws IOException {
        if (!isAccountCurrent(config)) {
            throw new IOException("Sign in before syncing referee preferences.");
        }
        String requested = validRefereeVoice(refereeVoice);
        ServerState state = data.servers.get(config.origin);
        String effective = state.account.refereeVoice;
        for (PreferenceMutation queued : state.preferenceQueue) {
            // Queued changes override the voice stored with the account.
            if (queued.accountId.equals(config.accountId) && queued.refereeVoice != null) {
                effective = queued.refereeVoice;
            }
        }
        // The loop keeps the last matching queued voice, so the request is compared with what will
        // apply once the queue drains.
        if (requested.equals(effective)) {
            return;
        }
        Data transaction = copyMetadataTransaction(data);
        ServerState target = transaction.servers.get(config.origin);
        PreferenceMutation mutation =
                new PreferenceMutation(config.accountId, null, null, null, null, null, false);
        mutation.refereeVoice = requested;
        target.preferenceQueue.add(mutation);
        commit(transaction);
    }
    synchronized void queueLegacyRefereeVoice(Config config, String localVoice)
            throws IOException {
        // A local voice is queued only when the account has none and none is pending, so it never
        // overrides a voice stored with the account.
        if (!isAccountCurrent(config)
                || !data.servers.get(config.origin).account.refereeVoice.isEmpty()
                || pendingRefereeVoice(config)) {
            return;
        }
        queueRefereeVoice(config, localVoice);
    }
    boolean pendingRefereeVoice(Config config) {
        ServerState state = data.servers.get(config.origin);
        if (state == null) {
            return false;
        }
        for (PreferenceMutation queued : state.preferenceQueue) {
            if (queued.accountId.equals(config.accountId) && queued.refereeVoice != null) {
                return true;
            }
        }
        return false;
    }
    public synchronized void queueLegacyFlags(String origin, boolean broadcast) throws IOException {
        queuePreference(origin, null, null, broadcast, null, null, true);
    }
    private void queuePreference(
            String origin,
            String playerName,
            String playerCountry,
            Boolean broadcast,
            String broadcastTheme,
            String refereeVoice,
            boolean legacy)
            throws IOException {
        String normalizedOrigin = normalizeOrigin(origin);
        ServerState state = data.servers.get(normalizedOrigin);
        if (state == null || state.account == null) {
            throw new IOException("Sign in before syncing profile preferences.");
        }
        // A name whose key is empty is refused.
        if (playerName != null && PlayerStats.key(playerName).isEmpty()) {
            throw new IllegalArgumentException("Enter a player name.");
        }
        // An unchanged country is skipped only while no error is pending.
        if (playerName != null
                && Objects.equals(playerCountry(normalizedOrigin, playerName), playerCountry)
                && state.preferenceError.isEmpty()) {
            return;
        }
        // A legacy player that the directory already knows is not queued again.
        if (legacy
                && playerName != null
                && uniquePlayer(displayPlayerPreferences(normalizedOrigin), playerName) != null) {
            return;
        }
        // Only non-legacy player edits are checked for capacity here. Legacy ones are queued and
        // held below instead.
        if (!legacy && playerName != null) {
            requirePlayerCapacity(
                    normalizedOrigin, state, effectivePlayerPreferences(normalizedOrigin), playerName);
        }
        Data transaction = copyMetadataTransaction(data);
        ServerState target = transaction.servers.get(normalizedOrigin);
        // A new edit in the same scope as the blocked head mutation replaces it.
        if (!target.preferenceError.isEmpty() && !target.preferenceQueue.isEmpty()) {
            PreferenceMutation first = target.preferenceQueue.get(0);
            // Account-level edits replace a blocked account-level head. Player edits replace a
            // blocked head for the same player key.
            boolean sameScope =
                    playerName == null
                            ? !first.isPlayer()
                            : first.isPlayer()
                                    && PlayerStats.key(playerName).equals(PlayerStats.key(first.playerName));
            if (sameScope) {
                target.preferenceQueue.remove(0);
                target.preferenceError = "";
            }
        }
        PreferenceMutation mutation =
                new PreferenceMutation(
                        target.account.accountId,
                        playerName,
                        playerCountry,
                        broadcast,
                        broadcastTheme,
                        refereeVoice,
                        legacy);
        // A legacy player over the account's player limit is held back.
        if (legacy
                && playerName != null
                && accountPlayerUseError(normalizedOrigin, state, new String[][] {{playerName}})
                        != null) {
            // A set hold stamp marks the mutation as limit-held. A later delete of this player
            // drops it.
            mutation.playerLimitHoldStamp = playerCapacityStamp(state);
        }
        target.preferenceQueue.add(mutation);
        commit(transaction);
    }
    public synchronized PreferenceMutation nextPreference(Config config) throws IOException {
        if (!isAccountCurrent(config)) {
            return null;
        }
        ServerState state = data.servers.get(config.origin);
        // Nothing is handed out while an error blocks the queue.
        if (!state.preferenceError.isEmpty() || state.preferenceQueue.isEmpty()) {
            return null;
        }
        Set<String> sentPlayer = new HashSet<>();
        int sendIndex = -1;
        for (int index = 0; index < state.preferenceQueue.size(); index++) {
            PreferenceMutation mutation = state.preferenceQueue.get(index);
            // A queued mutation of another account stops the whole hand-out; it is not skipped.
            if (!mutation.accountId.equals(config.accountId)) {
                throw new IOException("Preference account identity changed.");
            }
            String key = mutation.isPlayer() ? PlayerStats.key(mutation.playerName) : "";
            PlayerPreference current =
                    mutation.isPlayer() ? state.playerPreferences.get(key) : null;
            // This check runs on every entry scanned before a sendable one, so a merged player
            // earlier in the queue stops all sending until it is reviewed.
            if (current != null && !current.mergedInto.isEmpty()) {
                // Move the change of a merged player to the front and block the queue for review.
                Data transaction = copyMetadataTransaction(data);
                ServerState target = transaction.servers.get(config.origin);
                PreferenceMutation restaged = target.preferenceQueue.remove(index);
                target.preferenceQueue.add(0, restaged);
                target.preferenceError =
                        "This player was merged. Open the merged profile to review the saved change.";
                commit(transaction);
                return null;
            }
            // Only the first queued mutation of each player is considered.
            if (!mutation.isPlayer() || !sentPlayer.contains(key)) {
                // A player's key is recorded whether or not its first mutation is ready, so its
                // later mutations wait. Account-level mutations are never skipped this way.
                if (playerLimitRetry(config.origin, state, mutation)) {
                    sendIndex = index;
                    break;
                }
                sentPlayer.add(key);
            }
        }
        if (sendIndex < 0) {
            return null;
        }
        PreferenceMutation mutation = state.preferenceQueue.get(sendIndex);
        // The expected revision is set once, on the first hand-out, and committed, so every retry
        // of the same mutation sends the same value. It is 0 for bootstrap, the stored player
        // revision (0 for an unknown player) for player edits, and otherwise the account's
        // preferencesRevision.
        if (mutation.expectedRevision < 0) {
            Data transaction = copyMetadataTransaction(data);
            ServerState target = transaction.servers.get(config.origin);
            // Read again from the transaction so the revision goes into the copy that is
            // committed, not into the live queue.
            mutation = target.preferenceQueue.get(sendIndex);
            PlayerPreference current =
                    mutation.isPlayer()
                            ? target.playerPreferences.get(PlayerStats.key(mutation.playerName))
                            : null;
            mutation.expectedRevision =
                    mutation.bootstrap
                            ? 0
                            : mutation.isPlayer()
                                    ? (current == null ? 0 : current.revision)
                                    : target.account.preferencesRevision;
            commit(transaction);
        }
        return copy(mutation, PreferenceMutation.class);
    }
    public synchronized boolean acceptPlayerPreferences(
            Config config, PlayerPreference[] current, long revision) throws IOException {
        if (!isAccountCurrent(config)) {
            return false;
        }
        ServerState state = data.servers.get(config.origin);
        return acceptPlayerPreferences(
                config,
                current,
                revision,
                state == null || state.playerRegistryConflicts == null
                        ? new String[0]
                        : state.playerRegistryConflicts.toArray(new String[0]));
    }
    public synchronized boolean acceptPlayerPreferences(
            Config config, PlayerPreference[] current, long revision, String[] conflicts)
            throws IOException {
        if (!isAccountCurrent(config)) {
            return false;
        }
        ServerState state = data.servers.get(config.origin);
        LinkedHashSet<String> conflictKeys = new LinkedHashSet<>(Arrays.asList(conflicts));
        boolean changed = !Objects.equals(
                state.playerRegistryConflicts == null
                        ? Collections.<String>emptySet()
                        : state.playerRegistryConflicts,
                conflictKeys);
        Map<String, PlayerPreference> merged = new LinkedHashMap<>(state.playerPreferences);
        for (PlayerPreference remote : current) {
            PlayerPreference local = merged.get(remote.key);
            requireMergeRetained(local, remote);
            // A remote entry replaces the local one only with a strictly higher revision, so an
            // equal revision keeps the local entry. The checks below run on this merged view
            // before anything is written, so a throw leaves stored data as it was.
            if (local == null || remote.revision > local.revision) {
                merged.put(remote.key, remote);
            }
        }
        for (PlayerPreference value : merged.values()) {
            // Conflict keys have the form "player:" plus a key. A merged entry is refused when
            // either its own key or its merge target is listed.
            if (!value.mergedInto.isEmpty()
                    && (conflictKeys.contains("player:" + value.key)
                            || conflictKeys.contains("player:" + value.mergedInto))) {
                throw new IOException(
                        "The merged player identity needs review. Confirmed preferences are kept.");
            }
        }
        validateMergedDirectory(merged.values());
        // An entry with the same or a newer revision but a lower registryVersion is refused. An
        // entry with a lower revision is never applied anyway.
        for (PlayerPreference remote : current) {
            PlayerPreference local = state.playerPreferences.get(remote.key);
            if (local != null
                    && local.registryVersion > remote.registryVersion
                    && remote.revision >= local.revision) {
                // A lower registry version must not replace a newer one.
                throw new IOException("The server returned an older player directory format.");
            }
        }
        for (PlayerPreference remote : current) {
            PlayerPreference local = state.playerPreferences.get(remote.key);
            if (local == null || remote.revision > local.revision) {
                changed = true;
                break;
            }
        }
        // Nothing is committed when neither entries nor the conflict set changed and the revision
        // is not newer. Contact is still recorded.
        if (!changed && revision <= state.playerPreferencesRevision) {
            recordContact(config);
            return false;
        }
        Data transaction = copyMetadataTransaction(data);
        ServerState target = transaction.servers.get(config.origin);
        for (PlayerPreference remote : current) {
            PlayerPreference local = target.playerPreferences.get(remote.key);
            if (local == null || remote.revision > local.revision) {
                target.playerPreferences.put(remote.key, remote.detached());
            }
        }
        target.playerRegistryConflicts = conflictKeys;
        // Taking the max keeps the stored revision from going backwards on an older reply.
        target.playerPreferencesRevision = Math.max(target.playerPreferencesRevision, revision);
        target.lastAccountContactMs = System.currentTimeMillis();
        commit(transaction);
        recordContact(config);
        return changed;
    }
    public synchronized void acknowledgePreference(
            Config config, String commandId, PlayerPreference saved, AccountProfile account)
            throws IOException {
        if (!isAccountCurrent(config)) {
            return;
        }
        Data transaction = copyMetadataTransaction(data);
        ServerState state = transaction.servers.get(config.origin);
        PreferenceMutation acknowledged = null;
        // The loop does not stop at the first match, so with a repeated commandId the last one is
        // acknowledged. An unknown commandId, such as one already acknowledged, is ignored.
        for (PreferenceMutation queued : state.preferenceQueue) {
            if (queued.commandId.equals(commandId)) {
                acknowledged = queued;
            }
        }
        if (acknowledged == null) {
            return;
        }
        if (saved != null) {
            // A body for another player's key is an invalid response.
            if (!acknowledged.isPlayer()
                    || !saved.key.equals(PlayerStats.key(acknowledged.playerName))) {
                throw new IOException("Preference player identity changed.");
            }
            // A registry change counts as confirmed only if the saved entry has registryVersion 1
            // and echoes the display name (when one was sent), the deleted flag and the country
            // code.
            if (acknowledged.changesRegistry()
                    && (saved.registryVersion != 1
                            || acknowledged.playerDisplayName != null
                                    && !acknowledged.playerDisplayName.equals(saved.displayName)
                            || Boolean.TRUE.equals(acknowledged.playerDeleted) != saved.deleted
                            || !Objects.equals(acknowledged.countryCode, saved.countryCode))) {
                throw new IOException("The API did not confirm the saved player change.");
            }
            if (acknowledged.playerAliases != null) {
                for (String alias : acknowledged.playerAliases) {
                    if (!saved.matches(alias)) {
                        throw new IOException(
                                "The API did not confirm the saved player aliases.");
                    }
                }
            }
            PlayerPreference local = state.playerPreferences.get(saved.key);
            requireMergeRetained(local, saved);
            if (local != null
                    && local.registryVersion > saved.registryVersion
                    && saved.revision >= local.revision) {
                throw new IOException("The API returned an older player directory format.");
            }
            // Unlike a directory fetch, an acknowledgement also replaces an entry of equal
            // revision.
            if (local == null || saved.revision >= local.revision) {
                state.playerPreferences.put(saved.key, saved.detached());
            }
        } else if (acknowledged.isPlayer()) {
            throw new IOException("The API did not confirm the saved player change.");
        }
        // Account data is taken only for account-level mutations of the same account, and only if
        // its preferencesRevision is not older than the stored one.
        if (account != null) {
            if (acknowledged.isPlayer() || !config.accountId.equals(account.accountId)) {
                throw new IOException("Preference account identity changed.");
            }
            if (account.preferencesRevision >= state.account.preferencesRevision) {
                state.account = account;
            }
        }
        // The directory is checked before the mutation is removed, so on failure nothing is
        // committed and the mutation stays queued.
        validateMergedDirectory(state.playerPreferences.values());
        state.preferenceQueue.remove(acknowledged);
        state.preferenceError = "";
        state.lastAccountContactMs = System.currentTimeMillis();
        commit(transaction);
    }
    public synchronized void blockPreference(Config config, String commandId, String error)
            throws IOException {
        if (!isAccountCurrent(config)) {
            return;
        }
        Data transaction = copyMetadataTransaction(data);
        ServerState state = transaction.servers.get(config.origin);
        // The loop runs over a snapshot because matching entries are removed and reinserted. If no
        // mutation has this commandId, the unchanged copy is still committed.
        for (PreferenceMutation queued :
                new ArrayList<>(state.preferenceQueue)) {
            if (queued.commandId.equals(commandId)) {
                if (queued.bootstrap) {
                    // A rejected bootstrap mutation is dropped instead of blocking the queue.
                    state.preferenceQueue.remove(queued);
                } else {
                    state.preferenceError = error;
                    if (state.preferenceQueue.get(0) != queued) {
                        // Move the blocked mutation to the front of the queue.
                        state.preferenceQueue.remove(queued);
                        state.preferenceQueue.add(0, queued);
                    }
                }
            }
        }
        commit(transaction);
    }
    private static void checkFederationBinding(AccountProfile current, AccountProfile remote)
            throws IOException {
        // Once the current account has a federation, the remote one must keep the same
        // federationId and globalAccountId. Without a current federation, any remote is accepted.
        if (current != null && current.hasFederation() && (!remote.hasFederation()
                || !current.federationId.equals(remote.federationId)
                || !current.globalAccountId.equals(remote.globalAccountId))) {
            throw new IOException(
                    "The server returned a different linked account identity. Saved matches and connections are kept.");
        }
    }
    private static void addRevocation(ServerState state, String token) {
        if (state.accountRevocations == null) {
            state.accountRevocations = new ArrayList<>();
        }
        // Empty tokens are ignored, and each token is listed once.
        if (!token.isEmpty() && !state.accountRevocations.contains(token)) {
            state.accountRevocations.add(token);
        }
    }
    public synchronized void signOutAccount(String origin) throws IOException {
        String normalizedOrigin = normalizeOrigin(origin);
        ServerState current = data.servers.get(normalizedOrigin);
        if (current == null
                || current.account == null && current.pendingAccountLogin == null) {
            return;
        }
        Data transaction = copy(data, Data.class);
        saveActive(transaction);
        ServerState state = transaction.servers.get(normalizedOrigin);
        // Tokens are queued for revocation before the session is cleared. The account record
        // stays, signed out with the FREE entitlement.
        if (state.account != null) {
            addRevocation(state, state.token);
            state.account = state.account.withSignedIn(false).withEntitlement("FREE", 0L);
        }
        if (state.pendingAccountLogin != null) {
            addRevocation(state, state.pendingAccountLogin.token);
            state.pendingAccountLogin = null;
        }
        state.accountChallenge = null;
        state.passwordOperationId = "";
        transaction.connectionEpoch++;
        commit(transaction);
    }
    public synchronized void invalidateAccount(Config config) throws IOException {
        ServerState current = config == null ? null : data.servers.get(config.origin);
        // Only the session whose token matches config is invalidated, so a stale config cannot
        // sign out a newer session. Unlike signOutAccount, no revocation is queued.
        if (current == null
                || current.account == null
                || !current.token.equals(config.token)) {
            return;
        }
        Data transaction = copy(data, Data.class);
        ServerState state = transaction.servers.get(config.origin);
        state.account = current.account.withSignedIn(false).withEntitlement("FREE", 0L);
        transaction.connectionEpoch++;
        commit(transaction);
    }
    public synchronized AccountRevocation[] accountRevocations() {
        ArrayList<AccountRevocation> revocations = new ArrayList<>();
        for (Map.Entry<String, ServerState> entry : data.servers.entrySet()) {
            if (entry.getValue().accountRevocations != null) {
                for (String token : entry.getValue().accountRevocations) {
                    revocations.add(new AccountRevocation(entry.getKey(), token));
                }
            }
        }
        return revocations.toArray(new AccountRevocation[0]);
    }
    /**
     * Repeated or unknown revocations are ignored.
     */
    public synchronized void finishAccountRevocation(AccountRevocation revocation)
            throws IOException {
        ServerState current = data.servers.get(revocation.origin);
        if (current == null
                || current.accountRevocations == null
                || !current.accountRevocations.contains(revocation.token)) {
            return;
        }
        // This local variable shadows the field; this.data is read only to make the copy.
        Data data = copy(this.data, Data.class);
        data.servers.get(revocation.origin).accountRevocations.remove(revocation.token);
        commit(data);
    }
    public synchronized void switchServer(String origin) throws IOException {
        String normalizedOrigin = normalizeOrigin(origin);
        ServerAccessPolicy.requireSelection(this, normalizedOrigin);
        if (!serverConfig(normalizedOrigin).ready()) {
            throw new IllegalArgumentException(
                    "Connect this server with its own device credential first.");
        }
        Data transaction = copy(data, Data.class);
        saveActive(transaction);
        activate(transaction, normalizedOrigin);
        commit(transaction);
    }
    public synchronized void switchServerWithoutReplay(Config context, Config target)
            throws IOException {
        switchServerWithoutReplay(context, target, false);
    }
    public synchronized void switchServerWithoutReplay(
            Config context, Config target, boolean policyDriven) throws IOException {
        requireAutoApiSwitch(policyDriven);
        ServerAccessPolicy.requireSelection(this, target.origin);
        if (!continuationSourceCurrent(context) || !isAccountCurrent(target)) {
            throw new IOException("The account session changed.");
        }
        Data transaction = copy(data, Data.class);
        saveActive(transaction);
        activate(transaction, target.origin, false);
        noteAutomaticSwitch(transaction, context, target, policyDriven);
        commit(transaction);
    }
    public synchronized void switchServerForBrowsing(Config context, Config target)
            throws IOException {
        ServerAccessPolicy.requireSelection(this, target.origin);
        if (!continuationSourceCurrent(context) || !isAccountCurrent(target)) {
            throw new IOException("The account session changed.");
        }
        Data transaction = copy(data, Data.class);
        saveActive(transaction);
        activate(transaction, target.origin, false);
        // Only cloud, replicated or imported sessions without an external archive are affected.
        Session session = transaction.sessions.get(transaction.currentId);
        if (session != null
                && session.externalArchive == null
                && (session.cloud
                        || session.replicationEligible
                        || !blank(session.importedOrigin))) {
            // The device counts as controller only if it is the known controller, its revision
            // matches the local revision, the history is writable and no error is set.
            boolean localController =
                    session.controllerKnown
                            && target.deviceId.equals(session.controllerDeviceId)
                            && session.revision == session.localRevision
                            && !session.historyReadOnly
                            && blank(session.error);
            // A session this device does not control in its current state becomes
            // read-only, and broadcasting stays on only for a local controller.
            if (!localController) {
                session.historyReadOnly = true;
            }
            // Broadcasting stays on only if it was already requested.
            transaction.broadcastRequested = localController && transaction.broadcastRequested;
        }
        commit(transaction);
    }
    public synchronized void federationReview(Config config, String sessionId)
            throws IOException {
        // Nothing happens when the source is stale or the session is gone.
        if (!continuationSourceCurrent(config) || !data.sessions.containsKey(sessionId)) {
            return;
        }
        Data transaction = copy(data, Data.class);
        Session session = transaction.sessions.get(sessionId);
        session.historyReadOnly = true;
        session.receiptMismatch = false;
        session.error = "Cloud histories differ. Saved actions are kept; review is required.";
        commit(transaction);
    }
    /** Returns the saved original request, saving the given one if none is saved yet. */
    public synchronized String prepareCommandRequest(
            Config config, Command command, String originalRequestJson)
            throws IOException {
        // Rejects the call when the account session changed since the caller read the config.
        if (!isCurrent(config)) throw new IOException("The account session changed.");
        Session session = data.sessions.get(command.matchId);
        // A command's journal position is its baseRevision plus one, so CREATE at baseRevision -1
        // sits at index 0. A command with baseRevision 4 must be found at index 5 and still match
        // the saved entry.
        long index = command.baseRevision + 1;
        if (session == null || index < 0 || index >= session.journal.size()
                || !AccountHistory.same(command, session.journal.get((int) index))) {
            throw new IOException("The saved command changed before upload.");
        }
        boolean pending = false;
        for (Command queued : data.pending) {
            if (queued.id.equals(command.id)) { pending = true; break; }
        }
        // A request can only be saved for a command that is still in the active pending list.
        if (!pending) throw new IOException("The saved command is no longer pending.");
        String saved = session.journal.get((int) index).originalRequestJson;
        // Once a request is saved, it wins over any later argument. Repeated calls return the same
        // text, so an upload retry sends identical bytes.
        if (saved != null) return saved;
        if (originalRequestJson == null || originalRequestJson.isEmpty()
                || originalRequestJson.length() > 2 * 1024 * 1024) {
            throw new IOException("The command request is invalid.");
        }
        Data transaction = copySessionTransaction(data, command.matchId);
        // The request is set on a copy of the journal entry, not on the existing entry, and the
        // copy is then swapped into the transaction.
        Command next = copy(transaction.sessions.get(command.matchId).journal.get((int) index),
                Command.class);
        next.originalRequestJson = originalRequestJson;
        transaction.sessions.get(command.matchId).journal.set((int) index, next);
        // The same command may be queued for the active server and under each saved server state.
        // Every copy gets the request, so whichever list uploads sends the same text.
        transaction.pending = retainCommandRequest(transaction.pending, next,
                originalRequestJson);
        for (ServerState state : transaction.servers.values()) {
            state.pending = retainCommandRequest(state.pending, next, originalRequestJson);
        }
        commit(transaction);
        return originalRequestJson;
    }
    /**
     * Returns a new list and leaves the input unchanged. Every entry with the identity's id is
     * replaced. It throws if such an entry is a different command or already holds different
     * request text; an entry with no saved request is accepted.
     */
    private static ArrayList<Command> retainCommandRequest(List<Command> commands,
            Command identity, String requestJson) throws IOException {
        ArrayList<Command> replacement = new ArrayList<>(commands);
        for (int i = 0; i < replacement.size(); i++) {
            Command queued = replacement.get(i);
            if (!queued.id.equals(identity.id)) continue;
            if (!AccountHistory.same(queued, identity) || (queued.originalRequestJson != null
                    && !queued.originalRequestJson.equals(requestJson))) {
                throw new IOException("A different original request is already saved. Review is required.");
            }
            replacement.set(i, identity);
        }
        return replacement;
    }
    private static void saveActive(Data next) {
        // With no active origin, only the pending connection is kept, filed under its own origin.
        // Nothing else from next is saved.
        if (next.origin.isEmpty()) {
            if (next.pendingConnection != null) {
                next.servers.computeIfAbsent(next.pendingConnection.origin, key -> new ServerState())
                        .pendingConnection = next.pendingConnection;
            }
            return;
        }
        ServerState old = next.servers.get(next.origin);
        // A fresh state is built. Account fields carry over from the old state; connection fields
        // and sessions come from next. Sessions missing from next are dropped from this origin's
        // state.
        ServerState state = new ServerState();
        if (old != null) {
            state.account = old.account;
            state.accountInstallationId = old.accountInstallationId;
            state.legacyToken = old.legacyToken;
            state.pendingAccountLogin = old.pendingAccountLogin;
            state.accountRevocations = old.accountRevocations;
            state.pendingControls = old.pendingControls;
            state.trustedDeviceToken = old.trustedDeviceToken;
            state.passwordOperationId = old.passwordOperationId;
            state.accountChallenge = old.accountChallenge;
            state.playerPreferences = old.playerPreferences;
            state.playerRegistryConflicts = old.playerRegistryConflicts;
            state.preferenceQueue = old.preferenceQueue;
            state.preferenceError = old.preferenceError;
            state.playerLimitCreatedNames = old.playerLimitCreatedNames;
            state.playerLimitCreatedAccount = old.playerLimitCreatedAccount;
            state.playerLimitCreatedGlobal = old.playerLimitCreatedGlobal;
            state.playerCapacityKeys = old.playerCapacityKeys;
            state.playerCapacityPlan = old.playerCapacityPlan;
            state.playerCapacityUsed = old.playerCapacityUsed;
            state.playerPreferencesRevision = old.playerPreferencesRevision;
            state.lastAccountContactMs = old.lastAccountContactMs;
            state.preferencesBootstrapped = old.preferencesBootstrapped;
            state.deviceBroadcastOwner = old.deviceBroadcastOwner;
            state.deviceBroadcastAccount = old.deviceBroadcastAccount;
            state.deviceOverlayUrl = old.deviceOverlayUrl;
        }
        state.token = next.token;
        state.deviceId = next.deviceId;
        state.deviceName = next.deviceName;
        state.pending = next.pending;
        state.pendingConnection = next.pendingConnection;
        state.pendingPublish = next.pendingPublish;
        state.broadcastEpoch = next.broadcastEpoch;
        state.broadcastRequested = next.broadcastRequested;
        for (Session source : next.sessions.values()) {
            RemoteSession session = new RemoteSession(source);
            RemoteSession oldSession = old == null ? null : old.sessions.get(source.id);
            // historyBlocked is taken from the previously saved remote session with the same id.
            session.historyBlocked = oldSession != null && oldSession.historyBlocked;
            state.sessions.put(source.id, session);
        }
        next.servers.put(next.origin, state);
    }
    /**
     * Replay needs an unarchived, complete journal that starts with exactly one CREATE at
     * baseRevision -1, holds only this session's commands, and has baseRevision equal to position
     * minus one. Example: localRevision 2 needs exactly three commands with baseRevisions -1, 0
     * and 1.
     */
    private static boolean completeJournal(Session session) {
        if (session.externalArchive != null) return false;
        if (!session.historyComplete || session.journal.isEmpty()
                || !"CREATE".equals(session.journal.get(0).type)
                || session.journal.get(0).baseRevision != -1
                || session.journal.size() != session.localRevision + 1) return false;
        for (int i = 0; i < session.journal.size(); i++) {
            Command command = session.journal.get(i);
            if (!session.id.equals(command.matchId) || command.baseRevision != i - 1
                    || (i > 0 && "CREATE".equals(command.type))) return false;
        }
        return true;
    }
    private static void activate(Data next, String origin) {
        activate(next, origin, true);
    }
    private static void activate(Data next, String origin, boolean queueOwnedSessions) {
        ServerState state = next.servers.get(origin);
        next.origin = origin;
        next.token = state.token;
        next.deviceId = state.deviceId;
        next.deviceName = state.deviceName;
        // Bumped on every activation, including a repeat of the same origin.
        next.connectionEpoch++;
        next.pending = state.pending;
        next.pendingConnection = state.pendingConnection;
        next.pendingPublish = state.pendingPublish;
        next.broadcastEpoch = state.broadcastEpoch;
        HashSet<String> pending = new HashSet<>();
        for (Command command : next.pending) pending.add(command.id);
        for (Session session : next.sessions.values()) {
            if (session.externalArchive != null) {
                // Archived matches stay local and read-only.
                session.cloud = false;
                session.replicationEligible = false;
                session.historyReadOnly = true;
                session.controllerKnown = false;
                // An archived match cannot stay current.
                if (session.id.equals(next.currentId)) next.currentId = null;
                continue;
            }
            RemoteSession remote = state.sessions.get(session.id);
            if (remote == null) {
                remote = new RemoteSession();
                remote.cloud = session.replicationEligible;
                remote.historyReadOnly = session.importedOrigin != null && !session.importedOrigin.isEmpty();
                // This only runs for sessions this server has not seen before. A replicating match
                // whose journal fails completeJournal is blocked rather than queued, and its
                // journal is kept.
                if (remote.cloud && !completeJournal(session)) {
                    remote.historyBlocked = true;
                    remote.error = "This match has incomplete local history and cannot be replayed to this server. Its original server and saved journal are kept";
                }
                state.sessions.put(session.id, remote);
            }
            remote.restore(session);
            // Read-only, blocked or non-cloud sessions are never queued here.
            if (queueOwnedSessions && remote.cloud && !remote.historyBlocked
                    && !remote.historyReadOnly) {
                for (Command command : session.journal) {
                    // This is the server revision the command produces: 0 for CREATE, otherwise
                    // baseRevision plus one. It is queued only when the server is behind that.
                    // Example: with remote.revision 3, baseRevisions up to 2 are skipped and
                    // baseRevision 3 onward is queued.
                    long required = "CREATE".equals(command.type) ? 0 : command.baseRevision + 1;
                    // Ids already pending are skipped, so activating the same origin again does
                    // not duplicate commands.
                    if (required > remote.revision && pending.add(command.id)) {
                        next.pending.add(command);
                    }
                }
            }
        }
        Session current = next.sessions.get(next.currentId);
        next.broadcastRequested = broadcastReadable(current);
    }
    /** Imports a legacy engine as the current session when none exists. */
    public synchronized void importLegacy(MatchEngine engine) throws IOException {
        // Does nothing when a current session already exists or the engine is null. The imported
        // session has an empty journal, so it never passes completeJournal.
        if (hasCurrent() || engine == null) return;
        Data next = copy(data, Data.class);
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.engine = encode(engine);
        session.lastEventMs = clock.now();
        next.sessions.put(session.id, session);
        next.currentId = session.id;
        commit(next);
    }
    /** Starts a two-sided snooker match and journals its creation command. */
    public synchronized MatchEngine create(String a, String b, int frames, int points, int seconds) throws IOException {
        return create(new String[][]{{a}, {b}}, MatchEngine.Mode.SNOOKER, MatchEngine.Format.BEST_OF, frames, points, seconds);
    }
    /** Starts a match and journals its creation command. */
    public synchronized MatchEngine create(String[][] players, MatchEngine.Mode mode, MatchEngine.Format format,
            int frames, int points, int seconds) throws IOException {
        // Rules version 2 carries no handicap, so both sides get zero.
        return createVersion(players, mode, format, frames, points, seconds, 2,
                new int[]{0, 0});
    }
    /** Starts a version 3 match with a handicap for each side. */
    public synchronized MatchEngine create(String[][] players, MatchEngine.Mode mode, MatchEngine.Format format,
            int frames, int points, int seconds, int[] sideHandicaps) throws IOException {
        if (sideHandicaps == null || sideHandicaps.length != 2) {
            throw new IllegalArgumentException("Choose a handicap for each side");
        }
        // The array is cloned, so later changes to the caller's array do not reach the engine or
        // the journal.
        return createVersion(players, mode, format, frames, points, seconds, 3,
                sideHandicaps.clone());
    }
    private MatchEngine createVersion(String[][] players, MatchEngine.Mode mode,
            MatchEngine.Format format, int frames, int points, int seconds, int rulesVersion,
            int[] sideHandicaps) throws IOException {
        return createVersion(players, mode, format, frames, points, seconds, rulesVersion,
                sideHandicaps, false);
    }
    /** Starts a referee-controlled version 3 match with a handicap for each side. */
    public synchronized MatchEngine createRefereeMatch(String[][] players,
            MatchEngine.Mode mode, MatchEngine.Format format, int frames, int points,
            int seconds, int[] sideHandicaps) throws IOException {
        if (sideHandicaps == null || sideHandicaps.length != 2) {
            throw new IllegalArgumentException("Choose a handicap for each side");
        }
        return createVersion(players, mode, format, frames, points, seconds, 3,
                sideHandicaps.clone(), true);
    }
    synchronized MatchEngine createAdmittedMatch(String id, Config expected,
            String[][] players, MatchEngine.Mode mode, MatchEngine.Format format,
            int frames, int points, int seconds, int[] sideHandicaps) throws IOException {
        // The result is discarded; this only rejects an id that is not a UUID, by throwing
        // IllegalArgumentException.
        UUID.fromString(id);
        if (!isSameLocalContext(expected)) {
            throw new IllegalStateException("The account changed. Start the match again.");
        }
        if (data.sessions.containsKey(id)) {
            throw new IllegalStateException("This match has already been created.");
        }
        if (sideHandicaps == null || sideHandicaps.length != 2) {
            throw new IllegalArgumentException("Choose a handicap for each side");
        }
        return createVersion(players, mode, format, frames, points, seconds, 3,
                sideHandicaps.clone(), true, id, true);
    }
    private MatchEngine createVersion(String[][] players, MatchEngine.Mode mode,
            MatchEngine.Format format, int frames, int points, int seconds, int rulesVersion,
            int[] sideHandicaps, boolean referee) throws IOException {
        return createVersion(players, mode, format, frames, points, seconds, rulesVersion,
                sideHandicaps, referee, null, false);
    }
    private MatchEngine createVersion(String[][] players, MatchEngine.Mode mode,
            MatchEngine.Format format, int frames, int points, int seconds, int rulesVersion,
            int[] sideHandicaps, boolean referee, String forcedId, boolean admitted)
            throws IOException {
        String limit = newMatchLimitError();
        if (limit != null) throw new IllegalArgumentException(limit);
        Config config = config();
        // requireNewWork only runs when the configuration is ready or an account authorization is
        // cached.
        if (config.ready() || config.cachedAccountAuthorized()) {
            ServerAccessPolicy.requireNewWork(this, config.origin);
        }
        ServerState accountState = config.accountSession && config.ready()
                ? data.servers.get(config.origin) : null;
        if (accountState != null) {
            String error = accountPlayerUseError(config.origin, accountState, players);
            if (error != null) throw new IllegalArgumentException(error);
        } else {
            String error = playerLimitError(null, guestLimitDirectory, guestLimitNames(), players);
            if (error != null) throw new IllegalArgumentException(error);
        }
        long now = clock.now();
        MatchEngine engine = MatchCommands.create(players, mode, format, frames, points, seconds, now,
                rulesVersion, sideHandicaps);
        MatchEngine.State state = engine.getState();
        Session session = new Session();
        session.id = forcedId == null ? UUID.randomUUID().toString() : forcedId;
        session.player0Id = UUID.randomUUID().toString();
        session.player1Id = UUID.randomUUID().toString();
        Config samePolicyConfig = config();
        // An admitted match goes to the cloud only under an account session. An admitted match
        // with only cached authorization stays local but is marked eligible for later replication.
        session.cloud = samePolicyConfig.ready() && (!admitted || samePolicyConfig.accountSession);
        session.replicationEligible = session.cloud
                || admitted && samePolicyConfig.cachedAccountAuthorized();
        session.engine = encode(engine);
        session.lastEventMs = now;
        session.historyComplete = true;
        if (config().accountSession && config().ready()) {
            session.visibilityOwner = visibilityOwner(data.servers.get(data.origin).account);
        }
        // The transaction copies the previous current session so pausePrevious can change it.
        Data next = copySessionTransaction(data, data.currentId);
        pausePrevious(next, now);
        next.sessions.put(session.id, session);
        next.currentId = session.id;
        requestBroadcast(next);
        if (accountState != null) {
            ServerState sameState = next.servers.get(config.origin);
            LinkedHashSet<String> safeCreated = new LinkedHashSet<>();
            // Names already counted against the player limit are kept only when they were recorded
            // for this same account and global account. Otherwise the set starts empty.
            if (sameState.playerLimitCreatedNames != null
                    && sameState.account.accountId.equals(sameState.playerLimitCreatedAccount)
                    && sameState.account.globalAccountId.equals(sameState.playerLimitCreatedGlobal)) {
                safeCreated.addAll(sameState.playerLimitCreatedNames);
            }
            HashSet<String> known = new HashSet<>();
            for (PlayerPreference player : sameState.playerPreferences.values()) {
                for (String alias : player.aliases) known.add(PlayerLabels.key(alias));
            }
            // Copy the queue before appending new player entries.
            sameState.preferenceQueue = new ArrayList<>(sameState.preferenceQueue);
            // Player mutations already queued for this account count as known, so a name still
            // waiting to upload is not queued twice.
            for (PreferenceMutation mutation : sameState.preferenceQueue) {
                if (!mutation.isPlayer()
                        || !mutation.accountId.equals(sameState.account.accountId)) continue;
                known.add(PlayerLabels.key(mutation.playerName));
                known.add(PlayerLabels.key(mutation.playerDisplayName));
                if (mutation.playerAliases != null) {
                    for (String alias : mutation.playerAliases) {
                        known.add(PlayerLabels.key(alias));
                    }
                }
            }
            for (String[] side : players) {
                if (side == null) continue;
                for (String raw : side) {
                    String name = PlayerLabels.display(raw);
                    String key = PlayerLabels.key(name);
                    // Names that normalize to an empty key are neither counted nor queued.
                    if (key.isEmpty()) continue;
                    safeCreated.add(name);
                    // At most one mutation per key, even when the same name appears on both sides.
                    if (known.add(key)) {
                        sameState.preferenceQueue.add(new PreferenceMutation(
                                sameState.account.accountId, name, "", null,
                                null, null, false, name, null));
                    }
                }
            }
            sameState.playerLimitCreatedNames = safeCreated;
            sameState.playerLimitCreatedAccount = sameState.account.accountId;
            sameState.playerLimitCreatedGlobal = sameState.account.globalAccountId;
        }
        // CREATE always has baseRevision -1. Rules version 3 appends the handicaps as a twelfth
        // argument.
        Command command = command(session, "CREATE", rulesVersion >= 3
                ? new Object[]{state.players[0], state.players[1], frames, points, seconds,
                session.player0Id, session.player1Id, mode.name(), format.name(),
                state.teams, rulesVersion, sideHandicaps.clone()}
                : new Object[]{state.players[0], state.players[1], frames, points, seconds,
                session.player0Id, session.player1Id, mode.name(), format.name(),
                state.teams, rulesVersion}, now, -1);
        session.journal.add(command);
        if (session.cloud) next.pending.add(command);
        if (referee) {
            MatchEngine enabled = MatchCommands.apply(
                    engine, "ENABLE_REFEREE_DECISIONS", new Object[0], now);
            // CREATE does not advance localRevision. Each follow-up command uses localRevision as
            // its base and then advances it by one, which keeps journal position equal to
            // baseRevision plus one.
            Command decision = command(session, "ENABLE_REFEREE_DECISIONS", new Object[0],
                    now, session.localRevision);
            session.journal.add(decision);
            if (session.cloud) next.pending.add(decision);
            session.localRevision++;
            session.engine = encode(enabled);
            // Shot alerts are added only to timed matches on rules version 3 or later.
            if (enabled.isTimed() && state.rulesVersion >= 3) {
                MatchEngine shotAlerts = MatchCommands.apply(
                        enabled, "ENABLE_REFEREE_SHOT_ALERTS", new Object[0], now);
                Command alert = command(session, "ENABLE_REFEREE_SHOT_ALERTS",
                        new Object[0], now, session.localRevision);
                session.journal.add(alert);
                if (session.cloud) next.pending.add(alert);
                session.localRevision++;
                session.engine = encode(shotAlerts);
            }
        }
        commit(next);
        // Returns the new session's engine, since it has just become current.
        return currentEngine();
    }
    /** Applies one command to the current match at the current clock time. */
    public synchronized MatchEngine apply(String type, Object... args) throws IOException {
        return applyAt(type, args, clock.now());
    }
    /** Applies one command to the current match at an explicit time. */
    public synchronized MatchEngine applyAt(String type, Object[] args, long occurredAtMs) throws IOException {
        return applyAt(type, args, occurredAtMs, false);
    }
    /** Applies a referee command, enabling referee decisions unless it is an undo. */
    public synchronized MatchEngine applyRefereeAt(
            String type, Object[] args, long occurredAtMs) throws IOException {
        // UNDO never enables referee decisions.
        return applyAt(type, args, occurredAtMs, !"UNDO".equals(type));
    }
    /** Applies a referee command to the current match, optionally enabling normal timing. */
    public synchronized MatchEngine applyRefereeAt(String type,
            Object[] args, long occurredAtMs, boolean refereeTimed) throws IOException {
        return applySessionAt(data.currentId, type, args, occurredAtMs,
                !"UNDO".equals(type), null, refereeTimed);
    }
    /** Applies a remote referee action once and rejects a changed context. */
    public synchronized MatchEngine applyRemoteRefereeAt(String sessionId,
            long expectedLocalRevision, String remoteActionId, String type,
            Object[] args, long occurredAtMs) throws IOException {
        return applyRemoteRefereeAt(sessionId, expectedLocalRevision,
                remoteActionId, type, args, occurredAtMs, false);
    }
    /** Applies a remote referee action once, optionally enabling normal timing. */
    public synchronized MatchEngine applyRemoteRefereeAt(String sessionId,
            long expectedLocalRevision, String remoteActionId, String type,
            Object[] args, long occurredAtMs, boolean refereeTimed) throws IOException {
        if (remoteActionId == null
                || !UUID.fromString(remoteActionId).toString().equals(remoteActionId)) {
            throw new IllegalArgumentException("Invalid remote action.");
        }
        Session session = data.sessions.get(sessionId);
        if (session == null || !sessionId.equals(data.currentId)) {
            throw new IllegalStateException("The remote match changed.");
        }
        // This check runs before the revision check, so a retry of an already saved action returns
        // the current engine even though localRevision has moved on. A saved action with another
        // type or other args is rejected.
        for (Command existing : session.journal) {
            if (remoteActionId.equals(existing.id)) {
                if (!type.equals(existing.type) || !Arrays.deepEquals(args, existing.args)) {
                    throw new IllegalStateException(
                            "Remote action identity differs from saved input.");
                }
                return currentEngine();
            }
        }
        // A new remote action must be based on exactly the revision the remote device saw.
        if (session.localRevision != expectedLocalRevision) {
            throw new IllegalStateException(
                    "The remote context changed. Check the main device.");
        }
        return applySessionAt(data.currentId, type, args, occurredAtMs,
                !"UNDO".equals(type), remoteActionId, refereeTimed);
    }
    /**
     * This method is not synchronized. It returns false for an unknown session or a null id.
     */
    public boolean remoteCommandSaved(String sessionId, String actionId) {
        Session session = data.sessions.get(sessionId);
        if (session == null || actionId == null) return false;
        for (Command command : session.journal) {
            if (actionId.equals(command.id)) return true;
        }
        return false;
    }
    private MatchEngine applyAt(
            String type, Object[] args, long occurredAtMs, boolean refereeDecisions) throws IOException {
        return applyAt(type, args, occurredAtMs, refereeDecisions, null);
    }
    private MatchEngine applyAt(String type, Object[] args, long occurredAtMs,
            boolean refereeDecisions, String commandId) throws IOException {
        return applySessionAt(data.currentId, type, args, occurredAtMs,
                refereeDecisions, commandId);
    }
    private MatchEngine applySessionAt(String sessionId, String type, Object[] args,
            long occurredAtMs, boolean refereeDecisions, String commandId)
            throws IOException {
        return applySessionAt(sessionId, type, args, occurredAtMs, refereeDecisions,
                commandId, false);
    }
    private MatchEngine applySessionAt(String sessionId, String type, Object[] args,
            long occurredAtMs, boolean refereeDecisions, String commandId,
            boolean refereeTimed) throws IOException {
        String limit = matchLimitIssue(sessionId);
        if (limit != null) throw new IllegalArgumentException(limit);
        Session session = data.sessions.get(sessionId);
        if (session == null) throw new IllegalStateException("Create a match first.");
        if (!editable(data, session)) {
            throw new IllegalStateException("This match is controlled on another device. Saved actions are kept.");
        }
        // Time never runs backwards within a session. lastEventMs 10,000 and occurredAtMs 9,500
        // give 10,000.
        long timestamp = Math.max(occurredAtMs, session.lastEventMs);
        MatchEngine engine = decode(session.engine, MatchEngine.class);
        // The engine clock is pinned to this timestamp for every command applied below.
        engine.useClock(() -> timestamp);
        boolean enableDecisions = refereeDecisions
                && engine.getState().refereeDecisionsVersion == 0
                && !engine.getState().matchComplete;
        if (enableDecisions) {
            engine = MatchCommands.apply(
                    engine, "ENABLE_REFEREE_DECISIONS", new Object[0], timestamp);
        }
        MatchEngine.State currentState = engine.getState();
        // This reads the state after decisions may have been enabled. It is skipped when the
        // requested command is itself ENABLE_REFEREE_SHOT_ALERTS, which would otherwise be applied
        // twice.
        boolean enableShotAlerts = refereeDecisions && engine.isTimed()
                && currentState.rulesVersion >= 3
                && currentState.refereeShotAlertsVersion == 0
                && !currentState.matchComplete
                && !"ENABLE_REFEREE_SHOT_ALERTS".equals(type);
        if (enableShotAlerts) {
            engine = MatchCommands.apply(engine, "ENABLE_REFEREE_SHOT_ALERTS",
                    new Object[0], timestamp);
        }
        // Only for untimed matches on rules version 3 or later that need no shot time v2 commands.
        // It is skipped when the request is this same command.
        boolean enableTiming = refereeTimed && refereeDecisions && !engine.isTimed()
                && currentState.rulesVersion >= 3
                && !engine.requiresShotTimeV2Commands()
                && !currentState.matchComplete
                && !"ENABLE_NORMAL_TIMING_V2".equals(type);
        if (enableTiming) {
            engine = MatchCommands.apply(engine, "ENABLE_NORMAL_TIMING_V2",
                    new Object[0], timestamp);
        }
        // All engine changes happen before the transaction copy. If any apply throws, nothing is
        // journaled or committed.
        engine = MatchCommands.apply(engine, type, args, timestamp);
        Data next = copySessionTransaction(data, session.id);
        Session current = next.sessions.get(session.id);
        current.engine = encode(engine);
        current.lastEventMs = timestamp;
        // Implicit commands are journaled in the order they were applied, each on the next base
        // revision. Example: localRevision 5 gives decisions 5, alerts 6, timing 7 and the
        // requested command 8, and localRevision ends at 9.
        if (enableDecisions) {
            Command decisionCommand = command(current,
                    "ENABLE_REFEREE_DECISIONS", new Object[0], timestamp, current.localRevision);
            current.journal.add(decisionCommand);
            if (current.cloud) next.pending.add(decisionCommand);
            current.localRevision++;
        }
        if (enableShotAlerts) {
            Command alertCommand = command(current, "ENABLE_REFEREE_SHOT_ALERTS",
                    new Object[0], timestamp, current.localRevision);
            current.journal.add(alertCommand);
            if (current.cloud) next.pending.add(alertCommand);
            current.localRevision++;
        }
        if (enableTiming) {
            Command timingCommand = command(current, "ENABLE_NORMAL_TIMING_V2",
                    new Object[0], timestamp, current.localRevision);
            current.journal.add(timingCommand);
            if (current.cloud) next.pending.add(timingCommand);
            current.localRevision++;
        }
        // args is cloned, so later changes to the caller's array do not alter the journal.
        Command command = command(current, type, args.clone(), timestamp, current.localRevision);
        // A remote action keeps its own id, so remoteCommandSaved and retries can find it.
        if (commandId != null) command.id = commandId;
        current.journal.add(command);
        if (current.cloud) next.pending.add(command);
        current.localRevision++;
        // Resuming a match requests a broadcast.
        if ("RESUME".equals(type)) requestBroadcast(next);
        commit(next);
        return currentEngine();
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
    return isCurrent(expected) ? beginPublish(matchId, selectionEpoch, expectedGeneration) : null;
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
    /**
     * Rebuilds the full store from a base snapshot and a saved delta. Sessions start as the base's
     * map, then ids in the delta's removed set are dropped, then every session saved in the delta
     * is laid over the result. A session that is both removed and saved therefore ends up present
     * with its saved value. Any inconsistency is reported as IOException.
     */
    private static Data restoreDelta(Data base, StoreDelta delta) throws IOException {
        Data restored = delta.metadata;
        LinkedHashMap<String, Session> sessions = transactionMap(base.sessions);
        if (delta.removed == null) throw new IOException("Incomplete saved journal");
        if (restored.sessions == null || delta.serverPending == null || restored.servers == null) throw new IOException("Incomplete saved journal");
        for (String id : delta.removed) sessions.remove(id);
        for (Map.Entry<String, Session> entry : restored.sessions.entrySet()) {
            Session session = entry.getValue();
            if (session == null || !entry.getKey().equals(session.id) || session.journal == null) throw new IOException("Invalid saved journal session");
            sessions.put(entry.getKey(), session);
        }
        restored.sessions = sessions;
        // Must run before the server loop, which compares the active account's outbox against this
        // list.
        restored.pending = resolveCommands(delta.pending, restored);
        // Every server must have a saved outbox and every saved outbox must have a server; one
        // extra or missing key on either side rejects the whole delta.
        if (!restored.servers.keySet().equals(delta.serverPending.keySet())) throw new IOException("Saved journal account outboxes changed");
        for (Map.Entry<String, ServerState> server : restored.servers.entrySet()) {
            ArrayList<Command> cloudPending = resolveCommands(delta.serverPending.get(server.getKey()), restored);
            // The active account's outbox and the top-level pending list are the same list object
            // after restore. They must match element for element, and the shared instance keeps
            // later edits to one visible through the other.
            if (server.getKey().equals(restored.origin)) {
                if (!cloudPending.equals(restored.pending)) throw new IOException("Saved active outbox differs from its account");
                cloudPending = restored.pending;
            }
            server.getValue().pending = cloudPending;
        }
        return restored;
    }
    /**
     * Builds a working copy for a change to one session. The sessions, pending, servers and
     * removedSessions containers are new, but every session other than handoffId is the same
     * object as in the source. Only the handoff session is cloned, with its own journal list, so
     * it is the only session that may be edited in place. libraryVisibility, guestImports and the
     * other reference fields stay shared with the source.
     */
    private static Data copySessionTransaction(Data source, String handoffId) throws IOException {
        // With no origin and a connection pending, the copy is a full serialization round trip
        // instead. journalEligible is transient, so that copy keeps it false.
        if (source.origin.isEmpty() && source.pendingConnection != null) return copy(source, Data.class);
        Data copy = source.transactionCopy();
        copy.journalEligible = true;
        copy.sessions = transactionMap(source.sessions);
        copy.pending = new ArrayList<>(source.pending);
        copy.servers = transactionMap(source.servers);
        for (Map.Entry<String, ServerState> entry : copy.servers.entrySet()) entry.setValue(entry.getValue().transactionCopy());
        copy.removedSessions = new LinkedHashSet<>(source.removedSessions);
        Session session = source.sessions.get(handoffId);
        if (session != null) { session = session.transactionCopy(); session.journal = new ArrayList<>(session.journal); copy.sessions.put(handoffId, session); }
        return copy;
    }
    /**
     * Deep-copies only the metadata. Sessions, pending and every server outbox are emptied before
     * the serialization round trip, so their contents are not serialized. The source's sessions
     * and commands are then attached again. The result's metadata is independent of the source,
     * while Session and Command objects are shared with it.
     */
    private static Data copyMetadataTransaction(Data source) throws IOException {
        Data copy = source.transactionCopy();
        copy.sessions = new LinkedHashMap<>(); copy.pending = new ArrayList<>();
        copy.servers = transactionMap(source.servers);
        for (Map.Entry<String, ServerState> entry : copy.servers.entrySet()) { ServerState state = entry.getValue().transactionCopy(); state.pending = new ArrayList<>(); entry.setValue(state); }
        // journalEligible is transient and comes back false from the round trip, so it is set
        // after the copy.
        Data full = copy(copy, Data.class); full.journalEligible = true; full.sessions = transactionMap(source.sessions); full.pending = new ArrayList<>(source.pending);
        // Every key here came from source.servers, so the lookup always finds a server. Each
        // outbox gets a new list holding the source's commands.
        for (Map.Entry<String, ServerState> entry : full.servers.entrySet()) entry.getValue().pending = new ArrayList<>(source.servers.get(entry.getKey()).pending);
        return full;
    }
    /**
     * Sizes the copy so putAll never rehashes under the default 0.75 load factor. For 100 entries
     * that is 100 / 0.75 = 133, plus 1 = 134; below 12 entries the floor of 16 applies. Insertion
     * order is kept.
     */
    private static <K, V> LinkedHashMap<K, V> transactionMap(LinkedHashMap<K, V> value) {
        LinkedHashMap<K, V> copy = new LinkedHashMap<>(Math.max(16, (int) (value.size() / 0.75f) + 1));
        copy.putAll(value);
        return copy;
    }
    static byte[] encode(Serializable value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(out)) { stream.writeObject(value); }
        return out.toByteArray();
    }
    /**
     * Class lookup and type mismatch failures become IOException, so callers handle a single
     * checked type for unreadable saved data.
     */
    static <T> T decode(byte[] bytes, Class<T> type) throws IOException {
        try { return MatchEngine.readSaved(bytes, type); }
        catch (ClassNotFoundException | ClassCastException error) { throw new IOException("Saved match data could not be read.", error); }
    }
    /**
     * Deep copy by serialization round trip. Transient fields come back at their defaults, for
     * example journalEligible false and libraryRespottedWins null.
     */
    private static <T extends Serializable> T copy(T value, Class<T> type) throws IOException {
        return decode(encode(value), type);
    }
    private static final class Data implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String origin = "";
        String token = "";
        String deviceId = "";
        String deviceName = "";
        LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
        /**
         * Transient, so every serialization copy or load resets it to false. The transaction
         * copies set it to true explicitly.
         */
        transient boolean journalEligible;
        String currentId;
        boolean broadcastRequested;
        long broadcastEpoch;
        int broadcastIntentVersion = 1;
        long connectionEpoch;
        long storeRevision;
        String storeEpoch;
        PendingPublish pendingPublish;
        PendingConnection pendingConnection;
        LinkedHashMap<String, ServerState> servers = new LinkedHashMap<>();
        ArrayList<Command> pending = new ArrayList<>();
        LinkedHashSet<String> removedSessions = new LinkedHashSet<>();
        LinkedHashMap<String, VisibilityState> libraryVisibility = new LinkedHashMap<>();
        LinkedHashMap<String, GuestImportIntent> guestImports = new LinkedHashMap<>();
        boolean autoApiSwitchEnabled;
        boolean apiPaused;
        String lastTimerAlert;
        ApiSwitchNotice apiSwitchNotice;
        /**
         * Shallow clone: every collection and nested object is shared with this instance until the
         * caller replaces it.
         */
        private Data transactionCopy() {
            try { return (Data) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
        }
    }
    public static final class Session implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String overlayUrl = "";
        public String publicApiUrl = "";
        public String eventsUrl = "";
        public String matchOverlayUrl = "";
        public boolean cloud;
        public boolean historyComplete;
        public boolean replicationEligible;
        public long lastEventMs;
        public String error = "";
        public ArrayList<Command> journal = new ArrayList<>();
        public long revision = -1;
        public long localRevision;
        public String importedOrigin = "";
        public String importedAccountId = "";
        public String controllerDeviceId = "";
        public String visibilityOwner;
        public long controllerGeneration;
        public boolean controllerKnown;
        public byte[] engine;
        public String player0Id;
        public String player1Id;
        public long archiveMatchMillis = -1;
        public long archiveAverageFrameMillis = -1;
        public String archiveSnapshotJson;

        public Long archiveFrameMillis;
        public ExternalMatchArchive externalArchive;
        public String externalPayloadSha256;
        public String externalOwnerGlobalId;
        public boolean historyReadOnly;
        /** Runtime cache; never serialized and dropped on transaction copies. */
        private transient long[] libraryRespottedWins;
        public boolean receiptMismatch;
        public MatchEngine.State archiveState;
        /**
         * Shallow clone that drops the runtime cache. The journal list is still shared until the
         * caller replaces it.
         */
        private Session transactionCopy() {
            try { Session copy = (Session) super.clone(); copy.libraryRespottedWins = null; return copy; }
            catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
        }
    }
    public static final class PlayerPreference implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String name;
        public final String key;
        public final String countryCode;
        public final long revision;
        public final String displayName;
        public final boolean deleted;
        public final int registryVersion;
        public final boolean conflicted;
        /** Key of the player this one was merged into, or empty. */
        public final String mergedInto;
        public final String[] aliases;

        public PlayerPreference(String name, String countryCode, long revision) {
            this(name, countryCode, revision, name, new String[]{name}, false, 0);
        }

        public PlayerPreference(String name, String countryCode, long revision,
                                String displayName, String[] aliases, boolean deleted, int registryVersion) {
            this(name, countryCode, revision, displayName, aliases, deleted, registryVersion, "", false);
        }

        public PlayerPreference(String name, String countryCode, long revision,
                                String displayName, String[] aliases, boolean deleted, int registryVersion,
                                String mergedInto) {
            this(name, countryCode, revision, displayName, aliases, deleted, registryVersion, mergedInto,
                    false);
        }

        private PlayerPreference(String name, String countryCode, long revision,
                                 String displayName, String[] aliases, boolean deleted, int registryVersion,
                                 String mergedInto, boolean conflicted) {
            this.name = PlayerLabels.display(name);
            this.key = PlayerStats.key(name);
            this.countryCode = checkedCountry(countryCode);
            this.revision = revision;
            this.displayName = PlayerLabels.display(displayName);
            this.deleted = deleted;
            this.registryVersion = registryVersion;
            this.conflicted = conflicted;
            this.mergedInto = mergedInto == null ? "" : mergedInto;
            // Rules: non-empty key and display name, revision at least 0, registryVersion 0 or 1,
            // and at most 256 aliases before deduplication (64 after).
            if (this.key.isEmpty() || revision < 0 || this.displayName.isEmpty() ||
                    registryVersion < 0 || registryVersion > 1 ||
                    aliases == null || aliases.length > 256) {
                throw new IllegalArgumentException("Invalid player preference.");
            }
            java.util.LinkedHashMap<String, String> known = new java.util.LinkedHashMap<>();
            for (String alias : aliases) {
                String display = PlayerLabels.display(alias);
                // Each alias is at most 80 characters after display normalization; a blank alias
                // rejects the whole preference.
                if (display.isEmpty() || display.length() > 80) throw new IllegalArgumentException("Invalid player alias.");
                known.put(PlayerStats.key(display), display);
            }
            // The name and the display name are always kept among the aliases.
            known.put(this.key, this.name);
            known.put(PlayerStats.key(this.displayName), this.displayName);
            // Aliases are deduplicated by key. A later spelling with the same key replaces the
            // earlier one but keeps its position. Because the name and display name are put last,
            // their spelling wins for their own key. At least one alias, the name, is always
            // present.
            this.aliases = known.values().toArray(new String[0]);
            if (this.aliases.length > 64) {
                throw new IllegalArgumentException("This player has too many previous names.");
            }
            // A deleted player keeps no country and must use registry version 1.
            if (deleted && (!this.countryCode.isEmpty() || registryVersion != 1)) {
                throw new IllegalArgumentException("Invalid deleted player preference.");
            }
            // A merge target is only allowed on a deleted version 1 record. It must already be in
            // key form and must not point back at this player.
            if (!this.mergedInto.isEmpty() && (!deleted ||
                    registryVersion != 1 ||
                    !this.mergedInto.equals(PlayerLabels.key(this.mergedInto)) ||
                    this.key.equals(this.mergedInto))) {
                throw new IllegalArgumentException("Invalid merged player preference.");
            }
        }

        /**
         * Deserialized records go through the validating constructor again. A record without a
         * display name or aliases falls back to the name, and a null mergedInto becomes empty. An
         * invalid record makes reading fail with IllegalArgumentException, which decode does not
         * wrap.
         */
        private Object readResolve() {
            return new PlayerPreference(name, countryCode, revision, displayName == null ? name : displayName,
                    aliases == null ? new String[]{name} : aliases, deleted, registryVersion, mergedInto, conflicted);
        }

        /**
         * Compares by key, so any alias spelling that normalizes to the candidate's key counts as
         * a match.
         */
        public boolean matches(String candidateName) {
            String candidate = PlayerStats.key(candidateName);
            for (String alias : aliases) {
                if (PlayerStats.key(alias).equals(candidate)) return true;
            }
            return false;
        }

        PlayerPreference detached() {
            // Rebuilt through the validating constructor.
            return new PlayerPreference(name, countryCode, revision, displayName, aliases, deleted,
                    registryVersion, mergedInto, conflicted);
        }
    }
    public static final class AccountProfile implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String accountId;
        public final String email;
        public final String displayName;
        public final String plan;
        public final String federationId;
        public final String globalAccountId;
        public final boolean fullFeatures;
        public final String overlayUrl;
        public final String publicApiUrl;
        public final String eventsUrl;
        public final long expiresAtMs; public final long proExpiresAtMs;
        public final boolean signedIn;
        public final boolean emailVerified;
        public final boolean emailSignInEnabled;
        public final long passwordChangedAtMs;
        public final String overlayTheme;
        public final String refereeVoice;
        public final boolean flagsEnabled;
        public final long preferencesRevision;
        public final long playerPreferencesRevision;
        public final int accountSecurityVersion;
        public final boolean emailCodeAvailable;
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, "FREE", false);
        }
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, plan, fullFeatures, "", "");
        }
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures,
                              String federationId, String globalAccountId) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, plan, fullFeatures, federationId, globalAccountId,
                    false, false, 0L, "club", false, 0L, 0L, 0, false, 0L, "");
        }
        /**
         * All other constructors and every with-method funnel here, so each derived profile is
         * normalized and validated again.
         */
        private AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures,
                              String federationId, String globalAccountId,
                              boolean emailVerified, boolean emailSignInEnabled,
                              long passwordChangedAtMs, String overlayTheme,
                              boolean flagsEnabled, long preferencesRevision,
                              long playerPreferencesRevision, int accountSecurityVersion,
                              boolean emailCodeAvailable, long proExpiresAtMs, String refereeVoice) {
            this.refereeVoice = validRefereeVoice(refereeVoice);
            this.origin = normalizeOrigin(origin); this.accountId = accountId; this.email = normalizeAccountEmail(email);
            this.displayName = displayName;
            if (!PlanPolicy.valid(plan)) throw new IllegalArgumentException("Invalid account plan.");
            this.federationId = identity(federationId);
            this.globalAccountId = identity(globalAccountId);
            // The federation id and global account id are either both set or both empty.
            if (this.federationId.isEmpty() != this.globalAccountId.isEmpty()) {
                throw new IllegalArgumentException("Incomplete federation identity.");
            }
            this.plan = plan; this.fullFeatures = fullFeatures; this.overlayUrl = overlayUrl;
            this.publicApiUrl = publicApiUrl; this.eventsUrl = eventsUrl;
            this.expiresAtMs = expiresAtMs; this.signedIn = signedIn;
            this.emailVerified = emailVerified; this.emailSignInEnabled = emailSignInEnabled;
            this.passwordChangedAtMs = passwordChangedAtMs; this.overlayTheme = validTheme(overlayTheme);
            this.flagsEnabled = flagsEnabled; this.preferencesRevision = preferencesRevision;
            this.playerPreferencesRevision = playerPreferencesRevision;
            this.accountSecurityVersion = accountSecurityVersion;
            this.emailCodeAvailable = emailCodeAvailable;
            // Negative pro expiry values are stored as 0.
            this.proExpiresAtMs = Math.max(0L, proExpiresAtMs);
        }

        public AccountProfile withDetails(String displayName, boolean emailVerified,
                                          boolean emailSignInEnabled,
                                          long passwordChangedAtMs, String overlayTheme,
                                          boolean flagsEnabled, long preferencesRevision,
                                          long playerPreferencesRevision) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        public AccountProfile withCapabilities(int accountSecurityVersion,
                                               boolean emailCodeAvailable) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        AccountProfile withEntitlement(String plan, long proExpiresAtMs) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan,
                    "PRO".equals(plan), federationId, globalAccountId,
                    emailVerified, emailSignInEnabled, passwordChangedAtMs, overlayTheme,
                    flagsEnabled, preferencesRevision, playerPreferencesRevision,
                    accountSecurityVersion, emailCodeAvailable, proExpiresAtMs,
                    refereeVoice);
        }

        public AccountProfile withProExpiry(long proExpiresAtMs) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        public AccountProfile withRefereeVoice(String refereeVoice) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
        private Object readResolve() {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
        /**
         * Null becomes empty. Otherwise the value may be at most 128 characters from letters,
         * digits, '_', '.', ':' and '-'.
         */
        private static String identity(String value) {
            if (value == null) return "";
            if (value.length() > 128 || !value.matches("[A-Za-z0-9_.:-]*")) {
                throw new IllegalArgumentException("Invalid federation identity.");
            }
            return value;
        }
        public boolean hasFederation() {
            return federationId != null && !federationId.isEmpty() && globalAccountId != null && !globalAccountId.isEmpty();
        }
        /**
         * A non-positive expiry counts as already expired. The check uses the wall clock at call
         * time.
         */
        public boolean isExpired() {
            return expiresAtMs <= 0 || System.currentTimeMillis() >= expiresAtMs;
        }
        AccountProfile withSignedIn(boolean signedIn) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
    }
    @SuppressWarnings("CloneableImplementsClone")
    private static final class ServerState implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String token = "", deviceId = "", deviceName = "", deviceBroadcastOwner = "", deviceBroadcastAccount = "", deviceOverlayUrl = "";
        ArrayList<Command> pending = new ArrayList<>();
        LinkedHashMap<String, RemoteSession> sessions = new LinkedHashMap<>();
        String accountInstallationId = "", legacyToken = "";
        AccountProfile account;
        long lastAccountContactMs;
        AccountChallenge accountChallenge;
        ArrayList<String> accountRevocations = new ArrayList<>();
        PendingAccountLogin pendingAccountLogin;
        LinkedHashMap<String, PendingControl> pendingControls = new LinkedHashMap<>();
        int playerCapacityUsed;
        LinkedHashSet<String> playerCapacityKeys;
        String trustedDeviceToken = "";
        String passwordOperationId = "";
        boolean preferencesBootstrapped;
        long playerPreferencesRevision;
        String preferenceError = "";
        LinkedHashMap<String, PlayerPreference> playerPreferences = new LinkedHashMap<>();
        LinkedHashSet<String> playerLimitCreatedNames = new LinkedHashSet<>();
        String playerLimitCreatedAccount = "", playerLimitCreatedGlobal = "";
        String playerCapacityPlan = "";
        LinkedHashSet<String> playerRegistryConflicts = new LinkedHashSet<>();
        ArrayList<PreferenceMutation> preferenceQueue = new ArrayList<>();
        PendingConnection pendingConnection;
        PendingPublish pendingPublish;
        long broadcastEpoch;
        boolean broadcastRequested;
        /**
         * This is a shallow copy from Object.clone, so the lists, maps, sets and nested objects
         * are shared with the original. To keep the original unchanged, put a new collection in
         * the copy rather than editing the shared one.
         */
        private ServerState transactionCopy() {
            try {
                return (ServerState) super.clone();
            } catch (CloneNotSupportedException exception) {
                // The class implements Cloneable, so clone cannot throw here.
                throw new AssertionError(exception);
            }
        }
    }
    private static final class ConnectionScan {
        final int pendingCurrent; final String firstError, syncError;
        final BroadcastTarget broadcastTarget;
        ConnectionScan(Data data, String item) {
            boolean selected = item.equals(data.origin);
            ServerState server = data.servers.get(item);
            // The selected origin keeps its live queue and sessions at the top level of Data.
            // Other origins use the copies stored in their ServerState. An origin with no state
            // gives an empty queue and empty errors.
            List<Command> queue = selected
                    ? data.pending : server == null ? Collections.<Command>emptyList() : server.pending;
            Session current = data.sessions.get(data.currentId);
            HashSet<String> matches = new HashSet<>(); int currentPending = 0;
            for (Command command : queue) { matches.add(command.matchId); if (Objects.equals(command.matchId, data.currentId)) currentPending++; }
            pendingCurrent = currentPending;
            String first = "";
            if (selected) { for (Session session : data.sessions.values()) if (!session.error.isEmpty()) { first = session.error; break; } }
            else if (server != null) for (RemoteSession session : server.sessions.values()) if (!session.error.isEmpty()) { first = session.error; break; }
            firstError = first;
            String sync = "";
            if (selected) {
                // The current session's error counts as a sync error unless controllerNoticeOnly
                // reports it as only a controller notice. Whether that match has queued commands
                // feeds into the decision.
                if (current != null && !controllerNoticeOnly(
                        current.error, current.historyReadOnly, current.controllerKnown,
                        current.receiptMismatch, current.revision, current.localRevision,
                        matches.contains(current.id))) {
                    sync = current.error;
                }
                // Otherwise the first non-empty error from any session with queued commands is
                // used.
                if (sync.isEmpty()) for (Session session : data.sessions.values()) if (matches.contains(session.id) && !session.error.isEmpty()) { sync = session.error; break; }
            } else if (server != null) {
                RemoteSession publishedCurrent = server.sessions.get(data.currentId);
                if (publishedCurrent != null) {
                    sync = controllerNoticeOnly(
                            publishedCurrent.error, publishedCurrent.historyReadOnly,
                            publishedCurrent.controllerKnown, publishedCurrent.receiptMismatch,
                            publishedCurrent.revision,
                            current == null ? -1 : current.localRevision,
                            matches.contains(data.currentId))
                            ? "" : publishedCurrent.error;
                }
                if (sync.isEmpty()) for (Map.Entry<String, RemoteSession> entry : server.sessions.entrySet()) if (matches.contains(entry.getKey()) && !entry.getValue().error.isEmpty()) { sync = entry.getValue().error; break; }
            }
            syncError = sync;
            broadcastTarget = new BroadcastTarget(data);
        }
    }
    public static final class ConnectionSnapshot {
        public final boolean selected, accountCurrent, signedIn, apiEnabled, networkAllowed;
        public final long lastContactMs; public final int pendingActions, pendingPreferences, pendingVisibility;
        public final Config config; public final AccountProfile accountProfile;
        public final String preferenceError, visibilityError, currentSessionId;
        public final boolean currentExists, currentCloud, currentCanScore;
        public final Status currentStatus;
        public final String currentError; public final int pendingCurrent;
        public final String firstError;
        public final String syncError;
        public final BroadcastTarget broadcastTarget;
        public final PendingConnection pendingConnection;
        private ConnectionSnapshot(Data data, String item, long contact, int preferences, ConnectionScan scan) {
            selected = item.equals(data.origin);
            ServerState server = data.servers.get(item);
            config = selected ? new Config(data) : new Config(item, server);
            AccountProfile rawAccount = server == null ? null : server.account;
            // A profile that is marked signed in but whose config is not ready is reported as a
            // signed-out copy. The raw profile in ServerState is left unchanged.
            accountProfile = rawAccount == null || !rawAccount.signedIn || config.ready() ? rawAccount
                    : rawAccount.withSignedIn(false);
            accountCurrent = config.accountSession && config.ready();
            signedIn = accountProfile != null && accountProfile.signedIn && accountCurrent;
            apiEnabled = !data.apiPaused;
            // Without an account, network use is always allowed. With an account, it is allowed
            // only while the config is ready.
            networkAllowed = rawAccount == null || config.ready();
            lastContactMs = contact;
            pendingActions = (selected ? data.pending : server == null
                    ? Collections.<Command>emptyList() : server.pending).size();
            pendingPreferences = preferences;
            preferenceError = server == null ? "" : server.preferenceError;
            // Visibility state is only read for a current account session. Otherwise both counts
            // report as empty.
            VisibilityState visibilityState = accountCurrent ? visibilityState(data, item) : null;
            pendingVisibility = visibilityState == null ? 0 : visibilityState.queue.size();
            visibilityError = visibilityState == null ? "" : visibilityState.error;
            currentSessionId = data.currentId;
            Session current = data.sessions.get(data.currentId);
            currentExists = current != null;
            currentStatus = current == null ? null : new Status(current);
            currentCloud = current != null && current.cloud;
            currentCanScore = editable(data, current);
            currentError = current == null ? "" : current.error;
            pendingCurrent = scan.pendingCurrent;
            firstError = scan.firstError;
            syncError = scan.syncError;
            broadcastTarget = scan.broadcastTarget;
            pendingConnection = selected ? data.pendingConnection
                    : server == null ? null : server.pendingConnection;
        }
    }
    public static final class Status {
        public final String id; public final String error; public final boolean cloud, receiptMismatch, controllerKnown;
        public final long revision; public final long localRevision;
        public final String controllerDeviceId; public final long controllerGeneration;
        Status(Session session) { id = session.id; error = session.error; cloud = session.cloud; receiptMismatch = session.receiptMismatch; revision = session.revision; localRevision = session.localRevision; controllerKnown = session.controllerKnown; controllerDeviceId = session.controllerDeviceId; controllerGeneration = session.controllerGeneration; }
    }
    public static final class Config {
        public final String origin, token, deviceId, deviceName;
        public final long connectionEpoch;
        public final String selectedMatchId;
        public final long selectionEpoch;
        public final boolean accountSession;
        private final boolean authorized;
        public final String accountId;
        public final long expiresAtMs;
        Config(Data data) {
            this(data.origin, data.token, data.deviceId, data.deviceName, data.connectionEpoch,
                    data.servers.get(data.origin), data.currentId, data.broadcastEpoch);
        }
        Config(String item, ServerState state) {
            // Configs for non-selected origins have no selected match. Their connection and
            // selection epochs are -1.
            this(item, state == null ? "" : state.token, state == null ? "" : state.deviceId,
                    state == null ? "" : state.deviceName, -1, state, null, -1);
        }
        private Config(String item, String connectionToken, String device, String label,
                long epoch, ServerState server, String currentId, long broadcast) {
            origin = item;
            token = connectionToken;
            deviceId = device;
            deviceName = label;
            connectionEpoch = epoch;
            selectedMatchId = currentId;
            selectionEpoch = broadcast;
            AccountProfile account = server == null ? null : server.account;
            accountSession = account != null;
            accountId = account == null ? "" : account.accountId;
            expiresAtMs = account == null ? 0 : account.expiresAtMs;
            // Without an account any connection counts as authorized. With one, the account must
            // be signed in for this same origin and have a non-empty account id, email and device
            // id. The && terms bind tighter than ||.
            authorized = account == null || account.signedIn && item.equals(account.origin)
                    && !account.accountId.isEmpty() && !account.email.isEmpty()
                    && !device.isEmpty();
        }
        /**
         * Account sessions are also gated on the wall clock, so a config that was ready can stop
         * being ready later without any data change. Without an account, expiresAtMs stays 0 and
         * is not checked.
         */
        public boolean ready() { return !origin.isEmpty() && !token.isEmpty() && authorized && (!accountSession || expiresAtMs > System.currentTimeMillis()); }
        /** Like {@link #ready()} for an account session, but ignores the expiry time. */
        public boolean cachedAccountAuthorized() {
            return accountSession && !origin.isEmpty() && !token.isEmpty() && authorized;
        }
    }
    private static final class RemoteSession implements Serializable {
        private static final long serialVersionUID = 1L;
        boolean cloud, receiptMismatch, historyBlocked, controllerKnown, historyReadOnly;
        String error = "", overlayUrl = "", publicApiUrl = "", eventsUrl = "", matchOverlayUrl = "";
        /**
         * A revision of -1 means no server revision is known.
         */
        long revision = -1, controllerGeneration;
        String controllerDeviceId = "";
        RemoteSession() {}
        /**
         * This constructor and restore copy the same set of fields in both directions. A field
         * added to one must be added to the other, or it is lost when a session is saved and
         * restored.
         */
        RemoteSession(Session session) { cloud = session.cloud; revision = session.revision; error = session.error; receiptMismatch = session.receiptMismatch; overlayUrl = session.overlayUrl; matchOverlayUrl = session.matchOverlayUrl; publicApiUrl = session.publicApiUrl; eventsUrl = session.eventsUrl; controllerDeviceId = session.controllerDeviceId; controllerGeneration = session.controllerGeneration; controllerKnown = session.controllerKnown; historyReadOnly = session.historyReadOnly; }
        void restore(Session session) { session.cloud = cloud; session.revision = revision; session.error = error; session.receiptMismatch = receiptMismatch; session.overlayUrl = overlayUrl; session.matchOverlayUrl = matchOverlayUrl; session.publicApiUrl = publicApiUrl; session.eventsUrl = eventsUrl; session.controllerDeviceId = controllerDeviceId; session.controllerGeneration = controllerGeneration; session.controllerKnown = controllerKnown; session.historyReadOnly = historyReadOnly; }
    }
    public static final class SessionInfo {
        public final long createdAtMs, startedAtMs, finishedAtMs;
        public final long[] respottedBlackWins;
        public final MatchEngine.State state;
        public final ExternalMatchArchive externalArchive;
        public final boolean historyComplete, readOnly;
        public final long matchMillis, averageFrameMillis, frameMillis;
        public final String id;
        public final String[] players;
        public final int[] scores, framesWon;
        public final String mode, format;
        public final boolean matchComplete;
        public final int matchWinner;
        public final String resultLabel, status;
        public final long lastEventMs, revision, localRevision;
        public final int pendingCount;
        public final boolean current, cloud;
        SessionInfo(Session session, MatchEngine.State state, boolean current, int pendingCount) {
            // -1 for a timing means it is unknown and is not shown.
            this(session, state, current, pendingCount, -1L, -1L);
        }
        SessionInfo(Session session, MatchEngine.State state, boolean current, int pendingCount, long match, long average) {
            this(session, state, current, pendingCount, match, average, -1L);
        }
        SessionInfo(Session session, MatchEngine.State state, boolean current, int pendingCount, long match, long average,
                long frame) {
            this(session, state, current, pendingCount, match, average, frame, null);
        }
        SessionInfo(Session session, MatchEngine.State state, boolean current, int pendingCount, long match, long average,
                long frame, long[] respotted) {
            boolean complete = completeJournal(session);
            // The creation time comes from the first journal entry, and only when the journal is
            // complete. Otherwise it is -1.
            createdAtMs = complete ? positiveTime(session.journal.get(0).occurredAtMs) : -1L;
            long[] calendar = recordedCalendar(session, state, complete);
            startedAtMs = calendar[0];
            finishedAtMs = calendar[1];
            respottedBlackWins = respotted == null ? null : respotted.clone();
            this.state = state;
            externalArchive = session.externalArchive;
            historyComplete = session.historyComplete;
            readOnly = session.historyReadOnly;
            // A read-only archived session without an engine, or an external archive, counts as
            // timed even when the state has no timing.
            boolean archivedReadOnly = session.engine == null && session.archiveState != null && session.historyReadOnly;
            // Match and frame timings are only shown when the clock is trustworthy.
            boolean timed = (state.timingAvailable || archivedReadOnly || externalArchive != null)
                    && !state.timerReviewRequired && !state.clockRecoveryRequired;
            matchMillis = timed && match >= 0L ? match : -1L;
            averageFrameMillis = average >= 0L ? average : -1L;
            frameMillis = timed && frame >= 0L ? frame : -1L;
            id = session.id;
            // Arrays are cloned so this info does not share mutable arrays with the engine state.
            players = state.players.clone();
            scores = state.scores.clone();
            framesWon = state.framesWon.clone();
            mode = state.mode.name();
            format = externalArchive == null ? state.format.name() : externalArchive.format;
            matchComplete = state.matchComplete;
            matchWinner = state.matchWinner;
            String ending;
            if (state.matchEndedEarly) {
                ending = "NO_RESULT".equals(state.matchEndReason) ? "Match ended \u00b7 No result" : "Won by concession";
            } else {
                ending = state.matchDraw ? "Drawn" : "Completed";
            }
            String label;
            // A matchWinner below 0 means there is no winner. It is only used to index players
            // when it is 0 or more.
            if (!state.matchComplete) label = "";
            else if (state.matchEndedEarly) label = ending + (matchWinner >= 0 ? " \u00b7 " + players[matchWinner] : "");
            else if (state.matchDraw) label = "Drawn";
            else label = matchWinner >= 0 ? "Winner \u00b7 " + players[matchWinner] : "Completed";
            resultLabel = label;
            // A session error takes precedence over both the match progress and the result.
            if (!session.error.isEmpty()) status = "Sync review";
            else if (!state.matchComplete) status = state.paused || state.timerReviewRequired ? "Paused" : "In progress";
            else status = ending;
            // External archives sort by their own calendar key instead of the last event time.
            lastEventMs = externalArchive == null ? session.lastEventMs : externalArchive.calendarSortKey();
            revision = session.revision;
            localRevision = session.localRevision;
            this.pendingCount = pendingCount;
            this.current = current;
            cloud = session.cloud;
        }
    }
    public static final class VisibilityEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String kind;
        public final String id;
        public final boolean removed;
        public final List<String> heads;
        public final boolean concurrent;
        public VisibilityEntry(String kind, String id, boolean removed, List<String> heads, boolean concurrent) {
            if (!"native".equals(kind) && !"imported".equals(kind)) throw new IllegalArgumentException("Invalid library visibility kind.");
            // Only the lowercase 8-4-4-4-12 hex form is accepted.
            if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
                throw new IllegalArgumentException("Invalid library visibility identity.");
            if (heads == null || heads.size() > 256) throw new IllegalArgumentException("Invalid library visibility heads.");
            TreeSet<String> sorted = new TreeSet<>();
            for (String head : heads) {
                // A repeated head is rejected rather than silently merged.
                if (head == null || !head.matches("[a-f0-9]{64}") || !sorted.add(head))
                    throw new IllegalArgumentException("Invalid library visibility head.");
            }
            this.kind = kind; this.id = id; this.removed = removed; this.concurrent = concurrent;
            // Heads are kept sorted and free of duplicates. The list is a new copy, so later
            // changes to the caller's list do not reach this entry.
            this.heads = new ArrayList<>(sorted);
        }
    }
    public static final class ApiSwitchNotice implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String eventId = UUID.randomUUID().toString();
        public final String sourceOrigin;
        public final String targetOrigin;
        public final String overlayUrl;
        public final String matchId;
        public final String accountId;
        public final String federationId;
        public final String globalAccountId;
        public final long createdAtMs;
        private ApiSwitchNotice(Config source, Config target, AccountProfile account, String matchId) {
            sourceOrigin = source.origin;
            targetOrigin = target.origin;
            overlayUrl = account.overlayUrl;
            this.matchId = matchId;
            accountId = account.accountId;
            federationId = account.federationId;
            globalAccountId = account.globalAccountId;
            createdAtMs = System.currentTimeMillis();
        }
        private boolean belongsTo(AccountProfile account) {
            // The notice applies only to a signed-in, unexpired account on the target origin with
            // the same account identity. Null federation or global ids match only another null.
            return account != null && account.signedIn && !account.isExpired() &&
                    targetOrigin.equals(account.origin) && accountId.equals(account.accountId) &&
                    Objects.equals(federationId, account.federationId) &&
                    Objects.equals(globalAccountId, account.globalAccountId);
        }
    }
    public static final class PreferenceMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String commandId = UUID.randomUUID().toString();
        public final String accountId;
        public final String playerName;
        public final String countryCode;
        public final Boolean flagsEnabled;
        public final String overlayTheme;
        public final String displayName;
        public final boolean bootstrap;
        public final String playerDisplayName;
        public final Boolean playerDeleted;
        public final String[] playerAliases;
        /**
         * -1 means no expected revision has been set.
         */
        public long expectedRevision = -1L;
        public String playerLimitHoldStamp;
        public String refereeVoice;
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap) {
            this(accountId, playerName, countryCode, flagsEnabled, overlayTheme, displayName, bootstrap, null, null);
        }
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap, String playerDisplayName, Boolean playerDeleted) {
            this(accountId, playerName, countryCode, flagsEnabled, overlayTheme, displayName, bootstrap, playerDisplayName, playerDeleted, null);
        }
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap, String playerDisplayName, Boolean playerDeleted, String[] playerAliases) {
            this.accountId = accountId;
            this.playerName = playerName;
            this.countryCode = countryCode;
            this.flagsEnabled = flagsEnabled;
            this.overlayTheme = overlayTheme;
            this.displayName = displayName;
            this.bootstrap = bootstrap;
            this.playerDisplayName = playerDisplayName;
            this.playerDeleted = playerDeleted;
            // The array is copied so later changes by the caller do not alter the queued mutation.
            this.playerAliases = playerAliases == null ? null : playerAliases.clone();
        }
        public boolean isPlayer() { return playerName != null; }
        /**
         * Registry changes are either a rename or a deletion flag. A null field means the value is
         * left unchanged.
         */
        public boolean changesRegistry() { return playerDisplayName != null || playerDeleted != null; }
    }
    public static final class AccountChallenge implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public final String origin;
        public final String purpose;
        public final String maskedEmail;
        public final long expiresAtMs;
        public final long resendAfterMs;
        public final String deliveryStatus;
        public AccountChallenge(String id, String origin, String purpose, String maskedEmail, long expiresAtMs, long resendAfterMs, String deliveryStatus) {
            // The id only needs 36 hex digits or dashes in either case, and purpose and delivery
            // status must be one of the listed values.
            if (id == null || !id.matches("[0-9a-fA-F-]{36}") || !Arrays.asList("LOGIN", "REGISTER", "PASSWORD_CHANGE").contains(purpose) || !Arrays.asList("SENT", "FAILED").contains(deliveryStatus)) throw new IllegalArgumentException("Invalid email verification request.");
            // The origin is stored in normalized form, so comparisons with other normalized
            // origins agree.
            this.id = id; this.origin = normalizeOrigin(origin); this.purpose = purpose; this.maskedEmail = maskedEmail; this.expiresAtMs = expiresAtMs; this.resendAfterMs = resendAfterMs; this.deliveryStatus = deliveryStatus;
        }
    }
    private static final class PlayerLimitIndex {
        final Map<String, PlayerPreference> aliases = new HashMap<>();
        final Set<String> active = new LinkedHashSet<>();
        Set<String> eligible;
        /**
         * Builds the set of active player keys from the non-deleted registry plus historical
         * names, and picks the eligible subset when the limit is exceeded.
         */
        PlayerLimitIndex(PlayerPreference[] registry, String[] historical, int maxPlayers) {
            for (PlayerPreference preference : registry) {
                if (!preference.deleted) active.add(preference.key);
                for (String alias : preference.aliases) aliases.put(PlayerLabels.key(alias), preference);
            }
            if (historical != null) for (String value : historical) {
                String key = PlayerLabels.key(value);
                PlayerPreference alias = aliases.get(key);
                // Empty keys are skipped. A historical name that is an alias of a deleted registry
                // player is dropped rather than counted under its own spelling.
                if (key.isEmpty() || alias != null && alias.deleted) continue;
                // Aliases resolve to the registry key, so several spellings of one player count
                // once.
                active.add(alias == null ? key : alias.key);
            }
            // A negative maxPlayers, or an active count within the limit, leaves eligible null,
            // and then overflow never reports an error.
            if (maxPlayers < 0 || active.size() <= maxPlayers) return;
            // Over the limit: registry players with the earliest revisions stay eligible first.
            eligible = new LinkedHashSet<>();
            ArrayList<PlayerPreference> ordered = new ArrayList<>(Arrays.asList(registry));
            // Registry players come first, ordered by lowest revision, with ties broken by key. A
            // revision of 0 sorts after every real revision. Any remaining slots then go to other
            // active names in the order they were first seen.
            ordered.sort(Comparator.comparingLong((PlayerPreference preference) ->
                    preference.revision == 0 ? Long.MAX_VALUE : preference.revision)
                    .thenComparing(preference -> preference.key));
            for (PlayerPreference preference : ordered) {
                if (!preference.deleted && eligible.size() < maxPlayers) eligible.add(preference.key);
            }
            for (String key : active) if (eligible.size() < maxPlayers) eligible.add(key);
        }
        /**
         * Returns an error message, or null when the name may be used.
         */
        String overflow(String normalizedName, PlanPolicy policy) {
            if (eligible == null || normalizedName.isEmpty()) return null;
            PlayerPreference alias = aliases.get(normalizedName);
            String key = alias == null ? normalizedName : alias.key;
            if (eligible.contains(key)) return null;
            // An active player who did not get a slot is locked, while an unknown name is refused
            // as over the limit.
            return active.contains(key) ? policy.lockedPlayerMessage() : policy.playerLimitMessage();
        }
        boolean newName(String normalizedName) {
            return !normalizedName.isEmpty() && !aliases.containsKey(normalizedName) && !active.contains(normalizedName);
        }
        String singleError(String normalizedName, PlanPolicy policy) {
            String error = overflow(normalizedName, policy);
            if (error != null) return error;
            // Below the limit, a name that is neither active nor an alias is still refused once
            // the active count has reached policy.maxPlayers.
            return newName(normalizedName) && active.size() >= policy.maxPlayers ? policy.playerLimitMessage() : null;
        }
        String teamError(String[][] newTeams, PlanPolicy policy) {
            // A set, so a name repeated across or within teams is counted only once toward the
            // limit.
            Set<String> added = new LinkedHashSet<>();
            if (newTeams != null) for (String[] team : newTeams) if (team != null) for (String value : team) {
                String key = PlayerLabels.key(value);
                String overflow = overflow(key, policy);
                // The first overflow error wins, and the check stops before counting any further
                // names.
                if (overflow != null) return overflow;
                if (newName(key)) added.add(key);
            }
            return !added.isEmpty() && active.size() + added.size() > policy.maxPlayers
                    ? policy.playerLimitMessage() : null;
        }
    }
    public static final class TimerAlertLedger {
        private final Persistence disk;
        private String last;

        public TimerAlertLedger(Persistence disk, String initial) throws IOException {
            this.disk = disk;
            byte[] bytes = disk.read();
            // Nothing stored yet, so initial is taken as the last claimed identity.
            if (bytes == null) { last = initial; return; }
            // The stored form is the "timer-alert-v1\n" prefix followed by one identity. Anything
            // longer than 512 bytes, or without the prefix, is refused rather than trusted.
            if (bytes.length > 512) throw new IOException("Invalid timer alert receipt");
            String value = new String(bytes, StandardCharsets.UTF_8);
            if (!value.startsWith("timer-alert-v1\n")) throw new IOException("Invalid timer alert receipt");
            last = value.substring("timer-alert-v1\n".length());
            validate(last);
        }

        private static void validate(String identity) throws IOException {
            if (identity == null || identity.length() > 256 || !identity.matches("[A-Za-z0-9:_-]+"))
                throw new IOException("Invalid timer alert identity");
        }

        public synchronized boolean claim(String identity) throws IOException {
            validate(identity);
            // Only the most recent identity is remembered, so an older identity claimed again
            // after a different one succeeds.
            if (identity.equals(last)) return false;
            // The write happens before last is updated, so a failed write leaves the old identity
            // in place and the same claim can be retried.
            disk.write(("timer-alert-v1\n" + identity).getBytes(StandardCharsets.UTF_8));
            last = identity;
            return true;
        }
    }
    public interface SnapshotPersistence extends Persistence {
        void writeSnapshot(Serializable snapshot) throws IOException;
    }
}
