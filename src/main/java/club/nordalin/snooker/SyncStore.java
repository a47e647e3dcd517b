package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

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
    boolean hasFirst = data.servers.containsKey("https://203.0.113.10");
    boolean hasSecond = data.servers.containsKey("https://203.0.113.11");
    // If both are saved the choice is ambiguous and is refused; if neither is, the node's default
    // origin is used.
    if (hasFirst && hasSecond) {
      throw new IllegalStateException("Choose the saved RU connection in Account before continuing. Both saved connections are kept.");
    }
    if (hasFirst) {
      origin = "https://203.0.113.10";
    } else if (hasSecond) {
      origin = "https://203.0.113.11";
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
}
