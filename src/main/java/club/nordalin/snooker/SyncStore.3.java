package club.nordalin.snooker;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class SyncStore {
    /**
     * Scope keys are four fields joined by this separator, the same shape visibilityScope builds,
     * so a guest scope and a signed-in scope for the same account resolve to one entry.
     * libraryRemoved splits keys on it and reads the fourth field as the global account id.
     */
    private static final String GUEST_IMPORT_SCOPE_SEPARATOR = "\n";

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
        public Object[] args;
        public long baseRevision;
        public int clockProtocolVersion;
        public String id;
        public String matchId;
        public long occurredAtMs;
        public String originalRequestJson;
        public String type;
    }

    private static final class GuestImportIntent implements Serializable {
        private static final long serialVersionUID = 1L;
        final String origin;
        final String accountId;
        final String deviceId;
        final String federationId;
        final String globalAccountId;
        String requestFingerprint = "";
        String capacityDenial;
        String capacityAtDenial;
        String importDigest = "";
        String historyHead = "";
        long requestRevision = -1L;
        long acknowledgedRevision = -1L;
        GuestImportIntent(Config config, AccountProfile account) {
            origin = config.origin;
            accountId = config.accountId;
            deviceId = config.deviceId;
            federationId = account.federationId;
            globalAccountId = account.globalAccountId;
        }

        String scope() {
            return origin + GUEST_IMPORT_SCOPE_SEPARATOR + accountId
                    + GUEST_IMPORT_SCOPE_SEPARATOR + federationId
                    + GUEST_IMPORT_SCOPE_SEPARATOR + globalAccountId;
        }
    }

    public static final class VisibilityMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String operationId = UUID.randomUUID().toString();
        public final String kind;
        public final String id;
        public final boolean removed;
        public List<String> expectedHeads;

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
        private GuestAdoptionCandidate(Session session, String fingerprint,
                                       boolean matchComplete) {
            id = session.id;
            localRevision = session.localRevision;
            lastEventMs = session.lastEventMs;
            this.matchComplete = matchComplete;
            this.fingerprint = fingerprint;
        }
    }

    private final Clock clock;
    private volatile Data data;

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
}
