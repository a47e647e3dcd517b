package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SyncStore {
    /**
     * Readers take one reference to the whole Data. The volatile write makes a newly assigned Data
     * visible to other threads.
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
        public String id; public long baseRevision; public String matchId; public String type;
        public long occurredAtMs; public Object[] args; public int clockProtocolVersion;
        public String originalRequestJson;
    }

    public interface Persistence { byte[] read() throws IOException; void write(byte[] value) throws IOException; }

    public interface JournalPersistence extends Persistence {
        List<JournalEntry> readJournal() throws IOException;
        void append(long expectedSnapshotRevision, long baseSnapshotId, byte[] snapshot) throws IOException;
        void replace(long earliestSnapshotRevision, long baseSnapshotId, byte[] snapshot) throws IOException;
        boolean checkpointNeeded();
        void checkpoint(long snapshotRevision, byte[] snapshot) throws IOException;
        /**
         * 64 << 20 is 67,108,864 bytes, which is 64 MiB.
         */
        default int maximumFrameBytes() { return 64 << 20; }

        default void replaceSnapshot(
                long earliestSnapshotRevision,
                long baseSnapshotId,
                Serializable snapshot
        ) throws IOException {
            replace(earliestSnapshotRevision, baseSnapshotId, encode(snapshot));
        }

        default void checkpointSnapshot(
                long snapshotRevision,
                Serializable snapshot
        ) throws IOException {
            checkpoint(snapshotRevision, encode(snapshot));
        }
        void initialize(long baseSnapshotRevision, long baseSnapshotId) throws IOException;
    }

    public static final class JournalEntry {
        public final long revision;
        public final byte[] bytes;
        public JournalEntry(long revision, byte[] value) {
            this.revision = revision;
            bytes = value;
        }
    }
    public static final class PendingControl implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Field initializers do not run when an object is deserialized, so this id is fixed once
         * at construction and survives a persist and reload. Retrying the restored control reuses
         * the same id.
         */
        public final String commandId = UUID.randomUUID().toString();
        public final String matchId;
        public final long revision;
        public final long generation;
        public final String historyHead;
        PendingControl(String id, long at, long by) {
            // Without a history head the control carries an empty string, not null.
            this(id, at, by, "");
        }
        PendingControl(String id, long at, long by, String history) {
            matchId = id;
            revision = at;
            generation = by;
            historyHead = history;
        }
    }

    public static final class PendingAccountLogin implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String email;
        public final String installationId;
        public final String token;
        public final String legacyToken;
        public final String deviceId;

        PendingAccountLogin(
                String siteOrigin,
                String account,
                String installation,
                String deviceToken,
                String inheritedToken,
                String currentDeviceId
        ) {
            origin = siteOrigin;
            email = account;
            installationId = installation;
            token = deviceToken;
            legacyToken = inheritedToken;
            deviceId = currentDeviceId;
        }
    }

    private static final class CommandRef implements Serializable {
        private static final long serialVersionUID = 1L;
        final String matchId; final String id; final long revision;
        /**
         * A command applies on top of baseRevision, so it produces the next revision. A base of 7
         * gives 8.
         */
        CommandRef(Command command) { matchId = command.matchId; id = command.id; revision = command.baseRevision + 1; }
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

    private static final class StoreDelta implements Serializable {
        private static final long serialVersionUID = 1L;
        Data metadata; String legacyHash;
        ArrayList<CommandRef> pending;
        LinkedHashMap<String, ArrayList<CommandRef>> serverPending = new LinkedHashMap<>();
        String epoch; long base; long revision;
        LinkedHashSet<String> removed = new LinkedHashSet<>();
    }

    public static final class PendingPublish implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Like PendingControl, the random command id is set at construction only and is kept
         * across serialization, so a reloaded publish keeps its id.
         */
        public final String commandId = UUID.randomUUID().toString(), matchId;
        public final long expectedGeneration, selectionEpoch;
        PendingPublish(String id, long generation, long epoch) { matchId = id; expectedGeneration = generation; selectionEpoch = epoch; }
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

    private static final class ConnectionScans {
        final Map<String, ConnectionScan> byOrigin = new HashMap<>();
        final WeakReference<Data> publication;
        /**
         * The scan cache only weakly refers to the Data it was built from, so it does not keep an
         * old published Data alive.
         */
        ConnectionScans(Data data) { publication = new WeakReference<>(data); }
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

    public static final class BroadcastTarget {
        public final String matchId; public final long epoch; public final boolean requested, ready;
        public final PendingPublish pending;
        BroadcastTarget(Data data) {
            Session session = data.sessions.get(data.currentId);
            matchId = data.currentId;
            epoch = data.broadcastEpoch;
            requested = data.broadcastRequested;
            pending = data.pendingPublish;
            boolean queueApplied = false;
            // Any queued command for the current match means the local state is ahead of what the
            // server has confirmed.
            for (Command command : data.pending) if (command.matchId.equals(matchId)) { queueApplied = true; break; }
            // Ready needs a server revision (-1 means none yet), no gap between the server and
            // local revisions, and no queued command for this match. For example, revision 12 with
            // localRevision 13 is not ready. The error check only runs after broadcastReadable
            // passes.
            ready = broadcastReadable(session) && session.error.isEmpty()
                    && session.revision >= 0 && session.revision == session.localRevision && !queueApplied;
        }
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

    public static final class PendingConnection implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin, code, token;
        PendingConnection(String item, String pairingCode, String connectionToken) { origin = item; code = pairingCode; token = connectionToken; }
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

    private static final class PlayerObservation {
        WeakReference<Session> session;
        final byte[] fingerprint;
        final long[] wins;
        PlayerObservation(Session observed, byte[] print, long[] counts) {
            session = new WeakReference<>(observed);
            fingerprint = print;
            // The wins array is cloned so that later changes to the caller's array do not alter
            // the observation. The session is held weakly so the observation does not keep it
            // alive.
            wins = counts == null ? null : counts.clone();
        }
    }

    private static final class LibraryProjection {
        final long at;
        final MatchEngine.State state;
        final long matchMillis, averageMillis, frameMillis;
        LibraryProjection(Session session) throws IOException {
            at = session.lastEventMs;
            MatchEngine engine = decode(session.engine, MatchEngine.class);
            // Timings are projected as of the session's last event.
            engine.useClock(() -> at);
            state = engine.getState();
            matchMillis = engine.elapsedMatchMillis();
            averageMillis = engine.averageFrameMillis();
            frameMillis = engine.elapsedFrameMillis();
        }
    }

    static final class LibraryOpen {
        final Session saved; final boolean summary, complete;
        LibraryOpen(Session session, boolean summaryOnly, boolean whole) { saved = session; summary = summaryOnly; complete = whole; }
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

}
