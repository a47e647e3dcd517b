package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** Local store of match sessions and their command journals. */
public final class SyncStore {
    private PlayerPreference[] guestLimitDirectory;
    private final Clock clock;
    private volatile Data data;

    /** One command in a match transaction journal. */
    public static final class Command implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String type;
        public Object[] args;
        /** Revision this command was applied to. */
        public long baseRevision;
        /** Device timestamp of the command. */
        public long occurredAtMs;
        public int clockProtocolVersion;
        public String matchId;
        public String originalRequestJson;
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
}
