package club.nordalin.snooker;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class SyncStore {
    public static final class Command implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id, matchId, type;
        public long baseRevision;
        public int clockProtocolVersion;
        public long occurredAtMs;
        public Object[] args;
        public String originalRequestJson;
    }

    public interface Persistence { byte[] read() throws IOException; void write(byte[] value) throws IOException; }

    private static final class GuestImportIntent implements Serializable {
        private static final long serialVersionUID = 1L;
        final String origin;
        final String accountId;
        final String deviceId;
        final String federationId;
        final String globalAccountId;
        String requestFingerprint = "";
        String importDigest = "";
        /**
         * -1 marks a revision that has not been recorded yet.
         */
        long requestRevision = -1L;
        long acknowledgedRevision = -1L;
        String historyHead = "";
        String capacityDenial;
        String capacityAtDenial;
        GuestImportIntent(Config config, AccountProfile profile) {
            origin = config.origin;
            accountId = config.accountId;
            deviceId = config.deviceId;
            federationId = profile.federationId;
            globalAccountId = profile.globalAccountId;
        }
        /**
         * The fields are newline-joined, so the scope changes if any one of them changes. deviceId
         * is not part of the scope.
         */
        String scope() { return origin + "\n" + accountId + "\n" + federationId + "\n" + globalAccountId; }
    }

    public static final class VisibilityEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String kind;
        public final String id;
        public final boolean removed;
        public final List<String> heads;
        public final boolean concurrent;
        public VisibilityEntry(String kind, String id, boolean removed, List<String> heads, boolean concurrent) {
            if (!"native".equals(kind) && !"imported".equals(kind)) throw new IllegalArgumentException("Invalid library visibility kind.");
            // Only the lowercase 8-4-4-4-12 hex form is accepted.
            if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
                throw new IllegalArgumentException("Invalid library visibility identity.");
            if (heads == null || heads.size() > 256) throw new IllegalArgumentException("Invalid library visibility heads.");
            TreeSet<String> sorted = new TreeSet<>();
            for (String head : heads) {
                // A repeated head is rejected rather than silently merged.
                if (head == null || !head.matches("[a-f0-9]{64}") || !sorted.add(head))
                    throw new IllegalArgumentException("Invalid library visibility head.");
            }
            this.kind = kind; this.id = id; this.removed = removed; this.concurrent = concurrent;
            // Heads are kept sorted and free of duplicates. The list is a new copy, so later
            // changes to the caller's list do not reach this entry.
            this.heads = new ArrayList<>(sorted);
        }
    }

    public static final class VisibilityMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Each mutation gets its own random operation id when it is created.
         */
        public final String operationId = UUID.randomUUID().toString();
        public final String kind;
        public final String id;
        public final boolean removed;
        /**
         * The expected heads stay null until they are assigned after construction.
         */
        public List<String> expectedHeads;
        VisibilityMutation(String kind, String id, boolean removed) {
            this.kind = kind; this.id = id; this.removed = removed;
        }
    }

    public static final class GuestAdoptionCandidate {
        public final String id;
        public final long localRevision;
        public final long lastEventMs;
        public final boolean matchComplete;
        private final String fingerprint;
        private GuestAdoptionCandidate(Session session, String fingerprint, boolean matchComplete) { id = session.id; localRevision = session.localRevision; lastEventMs = session.lastEventMs; this.matchComplete = matchComplete; this.fingerprint = fingerprint; }
    }

    public static final class ApiSwitchNotice implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String eventId = UUID.randomUUID().toString();
        public final String sourceOrigin;
        public final String targetOrigin;
        public final String overlayUrl;
        public final String matchId;
        public final String accountId;
        public final String federationId;
        public final String globalAccountId;
        public final long createdAtMs;
        private ApiSwitchNotice(Config source, Config target, AccountProfile account, String matchId) {
            sourceOrigin = source.origin;
            targetOrigin = target.origin;
            overlayUrl = account.overlayUrl;
            this.matchId = matchId;
            accountId = account.accountId;
            federationId = account.federationId;
            globalAccountId = account.globalAccountId;
            createdAtMs = System.currentTimeMillis();
        }
        private boolean belongsTo(AccountProfile account) {
            // The notice applies only to a signed-in, unexpired account on the target origin with
            // the same account identity. Null federation or global ids match only another null.
            return account != null && account.signedIn && !account.isExpired() &&
                    targetOrigin.equals(account.origin) && accountId.equals(account.accountId) &&
                    Objects.equals(federationId, account.federationId) &&
                    Objects.equals(globalAccountId, account.globalAccountId);
        }
    }

    public static final class PendingControl implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String commandId = UUID.randomUUID().toString();
        public final String matchId;
        public final long revision;
        public final long generation;
        public final String historyHead;
        PendingControl(String matchId, long revision, long generation) {
            // An empty history head is used when none is given.
            this(matchId, revision, generation, "");
        }
        PendingControl(String matchId, long revision, long generation, String historyHead) {
            this.matchId = matchId; this.revision = revision; this.generation = generation; this.historyHead = historyHead;
        }
    }

    public static final class PreferenceMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String commandId = UUID.randomUUID().toString();
        public final String accountId;
        public final String playerName;
        public final String countryCode;
        public final Boolean flagsEnabled;
        public final String overlayTheme;
        public final String displayName;
        public final boolean bootstrap;
        public final String playerDisplayName;
        public final Boolean playerDeleted;
        public final String[] playerAliases;
        /**
         * -1 means no expected revision has been set.
         */
        public long expectedRevision = -1L;
        public String playerLimitHoldStamp;
        public String refereeVoice;
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap) {
            this(accountId, playerName, countryCode, flagsEnabled, overlayTheme, displayName, bootstrap, null, null);
        }
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap, String playerDisplayName, Boolean playerDeleted) {
            this(accountId, playerName, countryCode, flagsEnabled, overlayTheme, displayName, bootstrap, playerDisplayName, playerDeleted, null);
        }
        PreferenceMutation(String accountId, String playerName, String countryCode, Boolean flagsEnabled, String overlayTheme, String displayName, boolean bootstrap, String playerDisplayName, Boolean playerDeleted, String[] playerAliases) {
            this.accountId = accountId;
            this.playerName = playerName;
            this.countryCode = countryCode;
            this.flagsEnabled = flagsEnabled;
            this.overlayTheme = overlayTheme;
            this.displayName = displayName;
            this.bootstrap = bootstrap;
            this.playerDisplayName = playerDisplayName;
            this.playerDeleted = playerDeleted;
            // The array is copied so later changes by the caller do not alter the queued mutation.
            this.playerAliases = playerAliases == null ? null : playerAliases.clone();
        }
        public boolean isPlayer() { return playerName != null; }
        /**
         * Registry changes are either a rename or a deletion flag. A null field means the value is
         * left unchanged.
         */
        public boolean changesRegistry() { return playerDisplayName != null || playerDeleted != null; }
    }

    public static final class PendingAccountLogin implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String email;
        public final String installationId;
        public final String token;
        public final String legacyToken;
        public final String deviceId;
        PendingAccountLogin(String origin, String email, String installationId, String token, String legacyToken, String deviceId) {
            this.origin = origin; this.email = email; this.installationId = installationId; this.token = token; this.legacyToken = legacyToken; this.deviceId = deviceId;
        }

    }

    public static final class AccountChallenge implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public final String origin;
        public final String purpose;
        public final String maskedEmail;
        public final long expiresAtMs;
        public final long resendAfterMs;
        public final String deliveryStatus;
        public AccountChallenge(String id, String origin, String purpose, String maskedEmail, long expiresAtMs, long resendAfterMs, String deliveryStatus) {
            // The id only needs 36 hex digits or dashes in either case, and purpose and delivery
            // status must be one of the listed values.
            if (id == null || !id.matches("[0-9a-fA-F-]{36}") || !Arrays.asList("LOGIN", "REGISTER", "PASSWORD_CHANGE").contains(purpose) || !Arrays.asList("SENT", "FAILED").contains(deliveryStatus)) throw new IllegalArgumentException("Invalid email verification request.");
            // The origin is stored in normalized form, so comparisons with other normalized
            // origins agree.
            this.id = id; this.origin = normalizeOrigin(origin); this.purpose = purpose; this.maskedEmail = maskedEmail; this.expiresAtMs = expiresAtMs; this.resendAfterMs = resendAfterMs; this.deliveryStatus = deliveryStatus;
        }
    }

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
        boolean matches(ServerState state) {
            // The token, account and device are captured when the observation is made, so a later
            // sign-in or device change no longer matches.
            return state != null && state.account != null && state.account.signedIn &&
                    token.equals(state.token) && accountId.equals(state.account.accountId) &&
                    deviceId.equals(state.deviceId);
        }
    }

    private static final class PlayerLimitIndex {
        final Map<String, PlayerPreference> aliases = new HashMap<>();
        final Set<String> active = new LinkedHashSet<>();
        Set<String> eligible;
        /**
         * Builds the set of active player keys from the non-deleted registry plus historical
         * names, and picks the eligible subset when the limit is exceeded.
         */
        PlayerLimitIndex(PlayerPreference[] registry, String[] historical, int maxPlayers) {
            for (PlayerPreference preference : registry) {
                if (!preference.deleted) active.add(preference.key);
                for (String alias : preference.aliases) aliases.put(PlayerLabels.key(alias), preference);
            }
            if (historical != null) for (String value : historical) {
                String key = PlayerLabels.key(value);
                PlayerPreference alias = aliases.get(key);
                // Empty keys are skipped. A historical name that is an alias of a deleted registry
                // player is dropped rather than counted under its own spelling.
                if (key.isEmpty() || alias != null && alias.deleted) continue;
                // Aliases resolve to the registry key, so several spellings of one player count
                // once.
                active.add(alias == null ? key : alias.key);
            }
            // A negative maxPlayers, or an active count within the limit, leaves eligible null,
            // and then overflow never reports an error.
            if (maxPlayers < 0 || active.size() <= maxPlayers) return;
            // Over the limit: registry players with the earliest revisions stay eligible first.
            eligible = new LinkedHashSet<>();
            ArrayList<PlayerPreference> ordered = new ArrayList<>(Arrays.asList(registry));
            // Registry players come first, ordered by lowest revision, with ties broken by key. A
            // revision of 0 sorts after every real revision. Any remaining slots then go to other
            // active names in the order they were first seen.
            ordered.sort(Comparator.comparingLong((PlayerPreference preference) ->
                    preference.revision == 0 ? Long.MAX_VALUE : preference.revision)
                    .thenComparing(preference -> preference.key));
            for (PlayerPreference preference : ordered) {
                if (!preference.deleted && eligible.size() < maxPlayers) eligible.add(preference.key);
            }
            for (String key : active) if (eligible.size() < maxPlayers) eligible.add(key);
        }
        /**
         * Returns an error message, or null when the name may be used.
         */
        String overflow(String normalizedName, PlanPolicy policy) {
            if (eligible == null || normalizedName.isEmpty()) return null;
            PlayerPreference alias = aliases.get(normalizedName);
            String key = alias == null ? normalizedName : alias.key;
            if (eligible.contains(key)) return null;
            // An active player who did not get a slot is locked, while an unknown name is refused
            // as over the limit.
            return active.contains(key) ? policy.lockedPlayerMessage() : policy.playerLimitMessage();
        }
        boolean newName(String normalizedName) {
            return !normalizedName.isEmpty() && !aliases.containsKey(normalizedName) && !active.contains(normalizedName);
        }
        String singleError(String normalizedName, PlanPolicy policy) {
            String error = overflow(normalizedName, policy);
            if (error != null) return error;
            // Below the limit, a name that is neither active nor an alias is still refused once
            // the active count has reached policy.maxPlayers.
            return newName(normalizedName) && active.size() >= policy.maxPlayers ? policy.playerLimitMessage() : null;
        }
        String teamError(String[][] newTeams, PlanPolicy policy) {
            // A set, so a name repeated across or within teams is counted only once toward the
            // limit.
            Set<String> added = new LinkedHashSet<>();
            if (newTeams != null) for (String[] team : newTeams) if (team != null) for (String value : team) {
                String key = PlayerLabels.key(value);
                String overflow = overflow(key, policy);
                // The first overflow error wins, and the check stops before counting any further
                // names.
                if (overflow != null) return overflow;
                if (newName(key)) added.add(key);
            }
            return !added.isEmpty() && active.size() + added.size() > policy.maxPlayers
                    ? policy.playerLimitMessage() : null;
        }
    }

    private static final class PlayerLimitNames {
        final String accountId;
        final String globalAccountId;
        final String token;
        final String deviceId;
        final String[] names;
        PlayerLimitNames(ServerState state, String[] names) {
            this.accountId = state.account.accountId;
            this.globalAccountId = state.account.globalAccountId;
            this.token = state.token;
            this.deviceId = state.deviceId;
            // The array is copied so the caller cannot change the stored names afterwards.
            this.names = names.clone();
        }
        boolean matches(ServerState state) {
            // The names belong to the captured account, token and device, and go stale once any of
            // those differ.
            return state != null && state.account != null && accountId.equals(state.account.accountId)
                    && globalAccountId.equals(state.account.globalAccountId)
                    && token.equals(state.token) && deviceId.equals(state.deviceId);
        }
    }

    public static final class AccountRevocation { public final String origin; public final String token;
        AccountRevocation(String origin, String token) { this.origin = origin; this.token = token; }
    }

    private static final class FrameLimit extends RuntimeException { private static final long serialVersionUID = 1L; }

    private static final class CommandRef implements Serializable {
        private static final long serialVersionUID = 1L;
        final String matchId;
        final String id;
        final long revision;
        /**
         * The revision the command would produce if applied. For example, baseRevision 41 gives
         * 42.
         */
        CommandRef(Command command) { matchId = command.matchId; id = command.id; revision = command.baseRevision + 1; }
    }

    public static final class TimerAlertLedger {
        private final Persistence disk;
        private String last;

        public TimerAlertLedger(Persistence disk, String initial) throws IOException {
            this.disk = disk;
            byte[] bytes = disk.read();
            // Nothing stored yet, so initial is taken as the last claimed identity.
            if (bytes == null) { last = initial; return; }
            // The stored form is the "timer-alert-v1\n" prefix followed by one identity. Anything
            // longer than 512 bytes, or without the prefix, is refused rather than trusted.
            if (bytes.length > 512) throw new IOException("Invalid timer alert receipt");
            String value = new String(bytes, StandardCharsets.UTF_8);
            if (!value.startsWith("timer-alert-v1\n")) throw new IOException("Invalid timer alert receipt");
            last = value.substring("timer-alert-v1\n".length());
            validate(last);
        }

        private static void validate(String identity) throws IOException {
            if (identity == null || identity.length() > 256 || !identity.matches("[A-Za-z0-9:_-]+"))
                throw new IOException("Invalid timer alert identity");
        }

        public synchronized boolean claim(String identity) throws IOException {
            validate(identity);
            // Only the most recent identity is remembered, so an older identity claimed again
            // after a different one succeeds.
            if (identity.equals(last)) return false;
            // The write happens before last is updated, so a failed write leaves the old identity
            // in place and the same claim can be retried.
            disk.write(("timer-alert-v1\n" + identity).getBytes(StandardCharsets.UTF_8));
            last = identity;
            return true;
        }
    }

    public interface SnapshotPersistence extends Persistence {
        void writeSnapshot(Serializable snapshot) throws IOException;
    }
}
