package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class SyncStore {
    /**
     * Saved difference against a base snapshot, applied by restoreDelta. pending and the
     * serverPending lists refer to commands through CommandRef, and removed lists session ids to
     * drop from the base.
     */
    private static final class StoreDelta implements Serializable {
        private static final long serialVersionUID = 1L;
        String epoch;
        long base;
        long revision;
        String legacyHash;
        Data metadata;
        ArrayList<CommandRef> pending;
        LinkedHashMap<String, ArrayList<CommandRef>> serverPending = new LinkedHashMap<>();
        LinkedHashSet<String> removed = new LinkedHashSet<>();
    }

    private static final class GuestImportIntent implements Serializable {
        private static final long serialVersionUID = 1L;
        final String origin; final String accountId; final String deviceId; final String federationId; final String globalAccountId;
        String requestFingerprint = "";
        String importDigest = "";
        String historyHead = "";
        /**
         * -1 means no revision has been requested or acknowledged yet.
         */
        long requestRevision = -1; long acknowledgedRevision = -1;
        String capacityDenial; String capacityAtDenial;
        GuestImportIntent(Config config, AccountProfile account) { origin = config.origin; accountId = config.accountId; deviceId = config.deviceId; federationId = account.federationId; globalAccountId = account.globalAccountId; }
        /**
         * Joins the identity fields with newlines. deviceId is left out, so the same account on
         * different devices yields the same scope.
         */
        String scope() { return origin + '\n' + accountId + '\n' + federationId + '\n' + globalAccountId; }
    }

    private static final class VisibilityState implements Serializable {
        private static final long serialVersionUID = 1L;
        LinkedHashMap<String, VisibilityEntry> entries = new LinkedHashMap<>();
        ArrayList<VisibilityMutation> queue = new ArrayList<>();
        ArrayList<VisibilityMutation> rejected = new ArrayList<>();
        ArrayList<String> rejectedErrors = new ArrayList<>();
        String error = "";
    }

    /**
     * Rebuilds the full store from a base snapshot and a saved delta. Sessions start as the base's
     * map, then ids in the delta's removed set are dropped, then every session saved in the delta
     * is laid over the result. A session that is both removed and saved therefore ends up present
     * with its saved value. Any inconsistency is reported as IOException.
     */
    private static Data restoreDelta(Data base, StoreDelta delta) throws IOException {
        Data restored = delta.metadata;
        LinkedHashMap<String, Session> sessions = transactionMap(base.sessions);
        if (delta.removed == null) throw new IOException("Incomplete saved journal");
        if (restored.sessions == null || delta.serverPending == null || restored.servers == null) throw new IOException("Incomplete saved journal");
        for (String id : delta.removed) sessions.remove(id);
        for (Map.Entry<String, Session> entry : restored.sessions.entrySet()) {
            Session session = entry.getValue();
            if (session == null || !entry.getKey().equals(session.id) || session.journal == null) throw new IOException("Invalid saved journal session");
            sessions.put(entry.getKey(), session);
        }
        restored.sessions = sessions;
        // Must run before the server loop, which compares the active account's outbox against this
        // list.
        restored.pending = resolveCommands(delta.pending, restored);
        // Every server must have a saved outbox and every saved outbox must have a server; one
        // extra or missing key on either side rejects the whole delta.
        if (!restored.servers.keySet().equals(delta.serverPending.keySet())) throw new IOException("Saved journal account outboxes changed");
        for (Map.Entry<String, ServerState> server : restored.servers.entrySet()) {
            ArrayList<Command> cloudPending = resolveCommands(delta.serverPending.get(server.getKey()), restored);
            // The active account's outbox and the top-level pending list are the same list object
            // after restore. They must match element for element, and the shared instance keeps
            // later edits to one visible through the other.
            if (server.getKey().equals(restored.origin)) {
                if (!cloudPending.equals(restored.pending)) throw new IOException("Saved active outbox differs from its account");
                cloudPending = restored.pending;
            }
            server.getValue().pending = cloudPending;
        }
        return restored;
    }

    /**
     * Builds a working copy for a change to one session. The sessions, pending, servers and
     * removedSessions containers are new, but every session other than handoffId is the same
     * object as in the source. Only the handoff session is cloned, with its own journal list, so
     * it is the only session that may be edited in place. libraryVisibility, guestImports and the
     * other reference fields stay shared with the source.
     */
    private static Data copySessionTransaction(Data source, String handoffId) throws IOException {
        // With no origin and a connection pending, the copy is a full serialization round trip
        // instead. journalEligible is transient, so that copy keeps it false.
        if (source.origin.isEmpty() && source.pendingConnection != null) return copy(source, Data.class);
        Data copy = source.transactionCopy();
        copy.journalEligible = true;
        copy.sessions = transactionMap(source.sessions);
        copy.pending = new ArrayList<>(source.pending);
        copy.servers = transactionMap(source.servers);
        for (Map.Entry<String, ServerState> entry : copy.servers.entrySet()) entry.setValue(entry.getValue().transactionCopy());
        copy.removedSessions = new LinkedHashSet<>(source.removedSessions);
        Session session = source.sessions.get(handoffId);
        if (session != null) { session = session.transactionCopy(); session.journal = new ArrayList<>(session.journal); copy.sessions.put(handoffId, session); }
        return copy;
    }

    /**
     * Deep-copies only the metadata. Sessions, pending and every server outbox are emptied before
     * the serialization round trip, so their contents are not serialized. The source's sessions
     * and commands are then attached again. The result's metadata is independent of the source,
     * while Session and Command objects are shared with it.
     */
    private static Data copyMetadataTransaction(Data source) throws IOException {
        Data copy = source.transactionCopy();
        copy.sessions = new LinkedHashMap<>(); copy.pending = new ArrayList<>();
        copy.servers = transactionMap(source.servers);
        for (Map.Entry<String, ServerState> entry : copy.servers.entrySet()) { ServerState state = entry.getValue().transactionCopy(); state.pending = new ArrayList<>(); entry.setValue(state); }
        // journalEligible is transient and comes back false from the round trip, so it is set
        // after the copy.
        Data full = copy(copy, Data.class); full.journalEligible = true; full.sessions = transactionMap(source.sessions); full.pending = new ArrayList<>(source.pending);
        // Every key here came from source.servers, so the lookup always finds a server. Each
        // outbox gets a new list holding the source's commands.
        for (Map.Entry<String, ServerState> entry : full.servers.entrySet()) entry.getValue().pending = new ArrayList<>(source.servers.get(entry.getKey()).pending);
        return full;
    }

    /**
     * Sizes the copy so putAll never rehashes under the default 0.75 load factor. For 100 entries
     * that is 100 / 0.75 = 133, plus 1 = 134; below 12 entries the floor of 16 applies. Insertion
     * order is kept.
     */
    private static <K, V> LinkedHashMap<K, V> transactionMap(LinkedHashMap<K, V> value) {
        LinkedHashMap<K, V> copy = new LinkedHashMap<>(Math.max(16, (int) (value.size() / 0.75f) + 1));
        copy.putAll(value);
        return copy;
    }

    static byte[] encode(Serializable value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(out)) { stream.writeObject(value); }
        return out.toByteArray();
    }

    /**
     * Class lookup and type mismatch failures become IOException, so callers handle a single
     * checked type for unreadable saved data.
     */
    static <T> T decode(byte[] bytes, Class<T> type) throws IOException {
        try { return MatchEngine.readSaved(bytes, type); }
        catch (ClassNotFoundException | ClassCastException error) { throw new IOException("Saved match data could not be read.", error); }
    }

    /**
     * Deep copy by serialization round trip. Transient fields come back at their defaults, for
     * example journalEligible false and libraryRespottedWins null.
     */
    private static <T extends Serializable> T copy(T value, Class<T> type) throws IOException {
        return decode(encode(value), type);
    }

    private static final class Data implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String origin = "";
        String token = "";
        String deviceId = "";
        String deviceName = "";
        LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
        /**
         * Transient, so every serialization copy or load resets it to false. The transaction
         * copies set it to true explicitly.
         */
        transient boolean journalEligible;
        String currentId;
        boolean broadcastRequested;
        long broadcastEpoch;
        int broadcastIntentVersion = 1;
        long connectionEpoch;
        long storeRevision;
        String storeEpoch;
        PendingPublish pendingPublish;
        PendingConnection pendingConnection;
        LinkedHashMap<String, ServerState> servers = new LinkedHashMap<>();
        ArrayList<Command> pending = new ArrayList<>();
        LinkedHashSet<String> removedSessions = new LinkedHashSet<>();
        LinkedHashMap<String, VisibilityState> libraryVisibility = new LinkedHashMap<>();
        LinkedHashMap<String, GuestImportIntent> guestImports = new LinkedHashMap<>();
        boolean autoApiSwitchEnabled;
        boolean apiPaused;
        String lastTimerAlert;
        ApiSwitchNotice apiSwitchNotice;
        /**
         * Shallow clone: every collection and nested object is shared with this instance until the
         * caller replaces it.
         */
        private Data transactionCopy() {
            try { return (Data) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
        }
    }

    public interface Persistence { byte[] read() throws IOException; void write(byte[] bytes) throws IOException; }
    public interface Clock { long now(); }

    public static final class Session implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String overlayUrl = "";
        public String publicApiUrl = "";
        public String eventsUrl = "";
        public String matchOverlayUrl = "";
        public boolean cloud;
        public boolean historyComplete;
        public boolean replicationEligible;
        public long lastEventMs;
        public String error = "";
        public ArrayList<Command> journal = new ArrayList<>();
        public long revision = -1;
        public long localRevision;
        public String importedOrigin = "";
        public String importedAccountId = "";
        public String controllerDeviceId = "";
        public String visibilityOwner;
        public long controllerGeneration;
        public boolean controllerKnown;
        public byte[] engine;
        public String player0Id;
        public String player1Id;
        public long archiveMatchMillis = -1;
        public long archiveAverageFrameMillis = -1;
        public String archiveSnapshotJson;

        public Long archiveFrameMillis;
        public ExternalMatchArchive externalArchive;
        public String externalPayloadSha256;
        public String externalOwnerGlobalId;
        public boolean historyReadOnly;
        /** Runtime cache; never serialized and dropped on transaction copies. */
        private transient long[] libraryRespottedWins;
        public boolean receiptMismatch;
        public MatchEngine.State archiveState;
        /**
         * Shallow clone that drops the runtime cache. The journal list is still shared until the
         * caller replaces it.
         */
        private Session transactionCopy() {
            try { Session copy = (Session) super.clone(); copy.libraryRespottedWins = null; return copy; }
            catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
        }
    }

    public static final class Command implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String matchId;
        public String type;
        public Object[] args;
        public long baseRevision;
        public long occurredAtMs;
        public int clockProtocolVersion;
        public String originalRequestJson;
    }

    public static final class PlayerPreference implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String name;
        public final String key;
        public final String countryCode;
        public final long revision;
        public final String displayName;
        public final boolean deleted;
        public final int registryVersion;
        public final boolean conflicted;
        /** Key of the player this one was merged into, or empty. */
        public final String mergedInto;
        public final String[] aliases;

        public PlayerPreference(String name, String countryCode, long revision) {
            this(name, countryCode, revision, name, new String[]{name}, false, 0);
        }

        public PlayerPreference(String name, String countryCode, long revision,
                                String displayName, String[] aliases, boolean deleted, int registryVersion) {
            this(name, countryCode, revision, displayName, aliases, deleted, registryVersion, "", false);
        }

        public PlayerPreference(String name, String countryCode, long revision,
                                String displayName, String[] aliases, boolean deleted, int registryVersion,
                                String mergedInto) {
            this(name, countryCode, revision, displayName, aliases, deleted, registryVersion, mergedInto,
                    false);
        }

        private PlayerPreference(String name, String countryCode, long revision,
                                 String displayName, String[] aliases, boolean deleted, int registryVersion,
                                 String mergedInto, boolean conflicted) {
            this.name = PlayerLabels.display(name);
            this.key = PlayerStats.key(name);
            this.countryCode = checkedCountry(countryCode);
            this.revision = revision;
            this.displayName = PlayerLabels.display(displayName);
            this.deleted = deleted;
            this.registryVersion = registryVersion;
            this.conflicted = conflicted;
            this.mergedInto = mergedInto == null ? "" : mergedInto;
            // Rules: non-empty key and display name, revision at least 0, registryVersion 0 or 1,
            // and at most 256 aliases before deduplication (64 after).
            if (this.key.isEmpty() || revision < 0 || this.displayName.isEmpty() ||
                    registryVersion < 0 || registryVersion > 1 ||
                    aliases == null || aliases.length > 256) {
                throw new IllegalArgumentException("Invalid player preference.");
            }
            java.util.LinkedHashMap<String, String> known = new java.util.LinkedHashMap<>();
            for (String alias : aliases) {
                String display = PlayerLabels.display(alias);
                // Each alias is at most 80 characters after display normalization; a blank alias
                // rejects the whole preference.
                if (display.isEmpty() || display.length() > 80) throw new IllegalArgumentException("Invalid player alias.");
                known.put(PlayerStats.key(display), display);
            }
            // The name and the display name are always kept among the aliases.
            known.put(this.key, this.name);
            known.put(PlayerStats.key(this.displayName), this.displayName);
            // Aliases are deduplicated by key. A later spelling with the same key replaces the
            // earlier one but keeps its position. Because the name and display name are put last,
            // their spelling wins for their own key. At least one alias, the name, is always
            // present.
            this.aliases = known.values().toArray(new String[0]);
            if (this.aliases.length > 64) {
                throw new IllegalArgumentException("This player has too many previous names.");
            }
            // A deleted player keeps no country and must use registry version 1.
            if (deleted && (!this.countryCode.isEmpty() || registryVersion != 1)) {
                throw new IllegalArgumentException("Invalid deleted player preference.");
            }
            // A merge target is only allowed on a deleted version 1 record. It must already be in
            // key form and must not point back at this player.
            if (!this.mergedInto.isEmpty() && (!deleted ||
                    registryVersion != 1 ||
                    !this.mergedInto.equals(PlayerLabels.key(this.mergedInto)) ||
                    this.key.equals(this.mergedInto))) {
                throw new IllegalArgumentException("Invalid merged player preference.");
            }
        }

        /**
         * Deserialized records go through the validating constructor again. A record without a
         * display name or aliases falls back to the name, and a null mergedInto becomes empty. An
         * invalid record makes reading fail with IllegalArgumentException, which decode does not
         * wrap.
         */
        private Object readResolve() {
            return new PlayerPreference(name, countryCode, revision, displayName == null ? name : displayName,
                    aliases == null ? new String[]{name} : aliases, deleted, registryVersion, mergedInto, conflicted);
        }

        /**
         * Compares by key, so any alias spelling that normalizes to the candidate's key counts as
         * a match.
         */
        public boolean matches(String candidateName) {
            String candidate = PlayerStats.key(candidateName);
            for (String alias : aliases) {
                if (PlayerStats.key(alias).equals(candidate)) return true;
            }
            return false;
        }

        PlayerPreference detached() {
            // Rebuilt through the validating constructor.
            return new PlayerPreference(name, countryCode, revision, displayName, aliases, deleted,
                    registryVersion, mergedInto, conflicted);
        }
    }

    public static final class AccountProfile implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String accountId;
        public final String email;
        public final String displayName;
        public final String plan;
        public final String federationId;
        public final String globalAccountId;
        public final boolean fullFeatures;
        public final String overlayUrl;
        public final String publicApiUrl;
        public final String eventsUrl;
        public final long expiresAtMs; public final long proExpiresAtMs;
        public final boolean signedIn;
        public final boolean emailVerified;
        public final boolean emailSignInEnabled;
        public final long passwordChangedAtMs;
        public final String overlayTheme;
        public final String refereeVoice;
        public final boolean flagsEnabled;
        public final long preferencesRevision;
        public final long playerPreferencesRevision;
        public final int accountSecurityVersion;
        public final boolean emailCodeAvailable;
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, "FREE", false);
        }
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, plan, fullFeatures, "", "");
        }
        public AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures,
                              String federationId, String globalAccountId) {
            this(origin, accountId, email, displayName, overlayUrl, publicApiUrl, eventsUrl,
                    expiresAtMs, signedIn, plan, fullFeatures, federationId, globalAccountId,
                    false, false, 0L, "club", false, 0L, 0L, 0, false, 0L, "");
        }
        /**
         * All other constructors and every with-method funnel here, so each derived profile is
         * normalized and validated again.
         */
        private AccountProfile(String origin, String accountId, String email,
                              String displayName, String overlayUrl, String publicApiUrl,
                              String eventsUrl, long expiresAtMs, boolean signedIn,
                              String plan, boolean fullFeatures,
                              String federationId, String globalAccountId,
                              boolean emailVerified, boolean emailSignInEnabled,
                              long passwordChangedAtMs, String overlayTheme,
                              boolean flagsEnabled, long preferencesRevision,
                              long playerPreferencesRevision, int accountSecurityVersion,
                              boolean emailCodeAvailable, long proExpiresAtMs, String refereeVoice) {
            this.refereeVoice = validRefereeVoice(refereeVoice);
            this.origin = normalizeOrigin(origin); this.accountId = accountId; this.email = normalizeAccountEmail(email);
            this.displayName = displayName;
            if (!PlanPolicy.valid(plan)) throw new IllegalArgumentException("Invalid account plan.");
            this.federationId = identity(federationId);
            this.globalAccountId = identity(globalAccountId);
            // The federation id and global account id are either both set or both empty.
            if (this.federationId.isEmpty() != this.globalAccountId.isEmpty()) {
                throw new IllegalArgumentException("Incomplete federation identity.");
            }
            this.plan = plan; this.fullFeatures = fullFeatures; this.overlayUrl = overlayUrl;
            this.publicApiUrl = publicApiUrl; this.eventsUrl = eventsUrl;
            this.expiresAtMs = expiresAtMs; this.signedIn = signedIn;
            this.emailVerified = emailVerified; this.emailSignInEnabled = emailSignInEnabled;
            this.passwordChangedAtMs = passwordChangedAtMs; this.overlayTheme = validTheme(overlayTheme);
            this.flagsEnabled = flagsEnabled; this.preferencesRevision = preferencesRevision;
            this.playerPreferencesRevision = playerPreferencesRevision;
            this.accountSecurityVersion = accountSecurityVersion;
            this.emailCodeAvailable = emailCodeAvailable;
            // Negative pro expiry values are stored as 0.
            this.proExpiresAtMs = Math.max(0L, proExpiresAtMs);
        }

        public AccountProfile withDetails(String displayName, boolean emailVerified,
                                          boolean emailSignInEnabled,
                                          long passwordChangedAtMs, String overlayTheme,
                                          boolean flagsEnabled, long preferencesRevision,
                                          long playerPreferencesRevision) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        public AccountProfile withCapabilities(int accountSecurityVersion,
                                               boolean emailCodeAvailable) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        AccountProfile withEntitlement(String plan, long proExpiresAtMs) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan,
                    "PRO".equals(plan), federationId, globalAccountId,
                    emailVerified, emailSignInEnabled, passwordChangedAtMs, overlayTheme,
                    flagsEnabled, preferencesRevision, playerPreferencesRevision,
                    accountSecurityVersion, emailCodeAvailable, proExpiresAtMs,
                    refereeVoice);
        }

        public AccountProfile withProExpiry(long proExpiresAtMs) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }

        public AccountProfile withRefereeVoice(String refereeVoice) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
        private Object readResolve() {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
        /**
         * Null becomes empty. Otherwise the value may be at most 128 characters from letters,
         * digits, '_', '.', ':' and '-'.
         */
        private static String identity(String value) {
            if (value == null) return "";
            if (value.length() > 128 || !value.matches("[A-Za-z0-9_.:-]*")) {
                throw new IllegalArgumentException("Invalid federation identity.");
            }
            return value;
        }
        public boolean hasFederation() {
            return federationId != null && !federationId.isEmpty() && globalAccountId != null && !globalAccountId.isEmpty();
        }
        /**
         * A non-positive expiry counts as already expired. The check uses the wall clock at call
         * time.
         */
        public boolean isExpired() {
            return expiresAtMs <= 0 || System.currentTimeMillis() >= expiresAtMs;
        }
        AccountProfile withSignedIn(boolean signedIn) {
            return new AccountProfile(origin, accountId, email, displayName, overlayUrl,
                    publicApiUrl, eventsUrl, expiresAtMs, signedIn, plan, fullFeatures,
                    federationId, globalAccountId, emailVerified, emailSignInEnabled,
                    passwordChangedAtMs, overlayTheme, flagsEnabled, preferencesRevision,
                    playerPreferencesRevision, accountSecurityVersion, emailCodeAvailable,
                    proExpiresAtMs, refereeVoice);
        }
    }

    public static final class VisibilityMutation implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Assigned once per construction. Deserialization restores the saved value instead of
         * drawing a new one, so the id stays the same across save and load.
         */
        public final String operationId = java.util.UUID.randomUUID().toString();
        public final String kind;
        public final String id;
        public final boolean removed;
        public List<String> expectedHeads;

        VisibilityMutation(String kind, String id, boolean removed) {
            this.kind = kind; this.id = id; this.removed = removed;
        }
    }

    public static final class PendingConnection implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String origin;
        public final String code;
        public final String token;
        PendingConnection(String origin, String code, String token) {
            this.origin = origin; this.code = code; this.token = token;
        }
    }

    public static final class PendingPublish implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Same as other generated ids here: new per construction, kept across serialization.
         */
        public final String commandId = java.util.UUID.randomUUID().toString();
        public final String matchId;
        public final long expectedGeneration;
        public final long selectionEpoch;
        PendingPublish(String matchId, long expectedGeneration, long selectionEpoch) {
            this.matchId = matchId; this.expectedGeneration = expectedGeneration; this.selectionEpoch = selectionEpoch;
        }
    }
}
