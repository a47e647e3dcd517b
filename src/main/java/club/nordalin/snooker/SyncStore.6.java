package club.nordalin.snooker;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class SyncStore {
    private final Clock clock;
    private volatile Data data;

    /**
     * Commands are positioned by baseRevision: a command with baseRevision r belongs at journal
     * index r + 1, so the first command has baseRevision -1. For example, a history of 3 commands
     * has revision 2, and its last command has baseRevision 1.
     */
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

    /** A control request recorded for a match on a target origin. */
    public static final class PendingControl implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A random id is generated for every new request. Reject and commit compare it to tell
         * requests for the same match apart.
         */
        public final String commandId = UUID.randomUUID().toString();
        public final String matchId;
        public final long revision;
        public final long generation;
        public final String historyHead;

        PendingControl(String matchId, long revision, long generation) {
            this(matchId, revision, generation, "");
        }

        PendingControl(String matchId, long revision, long generation, String historyHead) {
            this.matchId = matchId;
            this.revision = revision;
            this.generation = generation;
            this.historyHead = historyHead;
        }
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
}
