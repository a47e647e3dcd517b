package club.nordalin.snooker;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Account and player state per server origin. Writers are synchronized and publish a changed copy
 * through commit. Readers don't lock, and each reads data once, so it sees one snapshot.
 */
public final class SyncStore {
    /**
     * Contact times held only in memory, keyed by origin. They are never committed.
     */
    private final ConcurrentHashMap<String, ContactObservation> contacts;
    private volatile Data data;

    public static final class PendingAccountLogin implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String email;
        public final String installationId;
        public final String token;
        public final String legacyToken;
        public final String deviceId;
        PendingAccountLogin(String origin, String email, String installationId,
                String token, String legacyToken, String deviceId) {
            this.origin = origin;
            this.email = email;
            this.installationId = installationId;
            this.token = token;
            this.legacyToken = legacyToken;
            this.deviceId = deviceId;
        }
    }

    /** In-memory record of the last successful contact with an account session. */
    private static final class ContactObservation {
        final String token;
        final String accountId;
        final String deviceId;
        final long at;
        ContactObservation(Config config, long at) {
            token = config.token;
            accountId = config.accountId;
            deviceId = config.deviceId;
            this.at = at;
        }
        /**
         * Holds only for a signed-in state with the same token, account id and device id seen when
         * recorded.
         */
        boolean matches(ServerState state) {
            return state != null && state.account != null && state.account.signedIn
                    && token.equals(state.token)
                    && accountId.equals(state.account.accountId)
                    && deviceId.equals(state.deviceId);
        }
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

}
