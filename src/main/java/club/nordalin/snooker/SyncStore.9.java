package club.nordalin.snooker;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds sync state per server. Every change edits a copy of data and passes it to commit, so a
 * failed check leaves the stored state as it was.
 */
public final class SyncStore {
    /**
     * Read outside the lock; this class never edits it in place.
     */
    private volatile Data data;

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

}
