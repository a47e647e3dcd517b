package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Persists the local engine plus accepted and pending referee commands. */
public final class SyncStore {
    /**
     * operationId is random per mutation. Acknowledge, block and resolve act only when their id
     * equals the head of the queue, so a stale or repeated reply is ignored.
     */
    public static final class VisibilityMutation implements Serializable {
        private static final long serialVersionUID = 1L; public List<String> expectedHeads; public final String operationId = UUID.randomUUID().toString(); public final String kind; public final String id; public final boolean removed;
        VisibilityMutation(String kind, String id, boolean removed) { this.kind = kind; this.id = id; this.removed = removed; }
    }

    public static final class BroadcastTarget {
        public final String matchId; public final long epoch; public final boolean requested; public final PendingPublish pending; public final boolean ready;
        BroadcastTarget(Data data) {
            Session session = data.sessions.get(data.currentId); matchId = data.currentId; epoch = data.broadcastEpoch; requested = data.broadcastRequested; pending = data.pendingPublish; boolean pendingForMatch = false;
            // Any queued command for the current match means the server has not yet caught up with
            // local state.
            for (Command command : data.pending) if (command.matchId.equals(matchId)) { pendingForMatch = true; break; }
            // ready needs all of these: a readable session with no error, a revision of at least
            // zero that equals localRevision, and no queued command for this match.
            ready = !(!broadcastReadable(session) || !session.error.isEmpty() || session.revision < 0 || session.revision != session.localRevision || pendingForMatch);
        }
    }

    public static final class PendingPublish implements Serializable {
        private static final long serialVersionUID = 1L; public final String commandId = UUID.randomUUID().toString(); public final String matchId; public final long expectedGeneration; public final long selectionEpoch;
        PendingPublish(String matchId, long expectedGeneration, long selectionEpoch) { this.matchId = matchId; this.expectedGeneration = expectedGeneration; this.selectionEpoch = selectionEpoch; }
    }

    public static final class Command implements Serializable {
        private static final long serialVersionUID = 1L; public String id; public String matchId; public String type; public Object[] args; public long baseRevision; public long occurredAtMs; public int clockProtocolVersion;
        public String originalRequestJson;
    }

    private final Clock clock;
    private volatile Data data;

    private static final class VisibilityState implements Serializable {
        private static final long serialVersionUID = 1L; LinkedHashMap<String, VisibilityEntry> entries = new LinkedHashMap<>();
        ArrayList<VisibilityMutation> queue = new ArrayList<>(); ArrayList<VisibilityMutation> rejected = new ArrayList<>();
        ArrayList<String> rejectedErrors = new ArrayList<>(); String error = "";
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
}
