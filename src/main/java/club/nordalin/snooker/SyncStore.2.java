package club.nordalin.snooker;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SyncStore {
    private final LinkedHashMap<String, PlayerObservation> playerObservations;
    /**
     * Keys are byte arrays, which compare by identity, so a projection is found only when the very
     * same engine array instance is looked up again; equal contents in another array miss.
     */
    private final Map<byte[], SoftReference<LibraryProjection>> libraryProjections;
    private final Clock clock;
    /**
     * Readers copy this field once into a local snapshot and work only on that, so they see one
     * consistent Data even while a synchronized writer commits a replacement.
     */
    private volatile Data data;
private static final class VisibilityState implements Serializable {
        private static final long serialVersionUID = 1L;
        LinkedHashMap<String, VisibilityEntry> entries = new LinkedHashMap<>();
        ArrayList<VisibilityMutation> queue = new ArrayList<>();
        ArrayList<VisibilityMutation> rejected = new ArrayList<>();
        ArrayList<String> rejectedErrors = new ArrayList<>();
        String error = "";

    }

    public static final class Command implements Serializable {
        private static final long serialVersionUID = 1L;
        public long baseRevision;
        public int clockProtocolVersion;
        public String type;
        public String id;
        public String matchId;
        public Object[] args;
        public long occurredAtMs;
        public String originalRequestJson;
    }
  /**
 * Upper bound on cached library projections; once it is reached, sessions
 * without a cache entry are projected afresh on every call.
 */
private static final int LIBRARY_PROJECTION_LIMIT = 1024;

    private static final class PlayerObservation {
        /**
         * Held weakly so this cache does not keep discarded sessions alive.
         */
        WeakReference<Session> session;
        final byte[] fingerprint;
        final long[] wins;

        PlayerObservation(Session session, byte[] fingerprint, long[] wins) {
            this.session = new WeakReference<>(session);
            this.fingerprint = fingerprint;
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
          MatchEngine machine = SyncStore.decode(session.engine, MatchEngine.class);
          // Pinning the clock to the last event makes the elapsed times depend only on stored
          // data, which is what lets a projection be reused while lastEventMs is unchanged.
          machine.useClock(() -> at);
          state = machine.getState();
          matchMillis = machine.elapsedMatchMillis();
          averageMillis = machine.averageFrameMillis();
          frameMillis = machine.elapsedFrameMillis();
      }
   
  }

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

}
