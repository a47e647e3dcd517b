package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Mutating methods are synchronized and build a working Data before commit. canScore and
 * removedPendingHistoryIds read the volatile field once without locking.
 */
public final class SyncStore {

    private final Clock clock;
    private volatile Data data;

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

}
