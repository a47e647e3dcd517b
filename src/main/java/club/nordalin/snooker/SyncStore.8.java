package club.nordalin.snooker;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class SyncStore {

  /**
   * Remembered library names for one origin, bound to the account ids, token and device id that
   * were current when they were stored. The names array is cloned so later changes by the caller
   * do not reach this copy.
   */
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
      this.names = names.clone();
    }

    /**
     * All four credentials must be equal. After a sign-out, a new token or another device, the
     * stored names stop counting without being removed.
     */
    boolean matches(ServerState state) {
      return state != null
          && state.account != null
          && accountId.equals(state.account.accountId)
          && globalAccountId.equals(state.account.globalAccountId)
          && token.equals(state.token)
          && deviceId.equals(state.deviceId);
    }
  }

  private final Map<String, PlayerLimitNames> playerLimitNames = new ConcurrentHashMap<>();
  private PlayerPreference[] guestLimitDirectory;
  private String[] guestLimitRemembered;

  private volatile Data data;

  PlayerOverflowFilter playerOverflowFilter(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null
        || state.account == null
        || !state.account.signedIn
        || state.account.isExpired()) return PlayerOverflowFilter.EMPTY;
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    return PlayerOverflowFilter.create(
        policy.tier,
        policy.maxPlayers,
        state.playerCapacityPlan,
        state.playerCapacityUsed,
        state.playerCapacityKeys,
        displayPlayerPreferences(state));
  }

  int accountPlayerCount(String origin, String[] names) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    int local = playerLimitCount(displayPlayerPreferences(origin), names);
    // The larger of the local count and the server's used count wins, so neither source can
    // understate usage.
    return state == null ? local : Math.max(local, state.playerCapacityUsed);
  }

  /** Returns the first player-limit message for the given name groups, or null if they may be used. */
  private String accountPlayerUseError(String origin, ServerState state, String[][] nameGroups) {
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    // A negative maximum means the plan has no player limit.
    if (policy.maxPlayers < 0) return null;
    PlayerPreference[] preferences = displayPlayerPreferences(state);
    if (nameGroups != null) {
      for (String[] group : nameGroups) {
        if (group == null) continue;
        for (String name : group) {
          PlayerPreference existing = uniquePlayer(preferences, name);
          String key = existing == null ? PlayerLabels.key(name) : existing.key;
          // A held creation for the same key locks the name, even before deletion or capacity are
          // checked.
          for (PreferenceMutation mutation : state.preferenceQueue) {
            if (mutation.accountId.equals(state.account.accountId)
                && mutation.isPlayer()
                && mutation.playerLimitHoldStamp != null
                && key.equals(PlayerLabels.key(mutation.playerName))) {
              return policy.lockedPlayerMessage();
            }
          }
          if (existing != null && existing.deleted) {
            return "This player is removed from new matches. Existing history is kept.";
          }
          // The server snapshot counts only if it was taken for the current tier and lists its
          // keys. At or over the limit, any key outside that list is refused.
          if (policy.tier.equals(state.playerCapacityPlan)
              && state.playerCapacityKeys != null
              && state.playerCapacityUsed >= policy.maxPlayers
              && !state.playerCapacityKeys.contains(key)) {
            // An unknown name hits the limit; a known profile outside the capacity is locked.
            return existing == null ? policy.playerLimitMessage() : policy.lockedPlayerMessage();
          }
        }
      }
    }
    // When the server snapshot of this tier is full and every name passed the key check above, the
    // snapshot decides and the local index is not consulted.
    if (policy.tier.equals(state.playerCapacityPlan)
        && state.playerCapacityKeys != null
        && state.playerCapacityUsed >= policy.maxPlayers) {
      return null;
    }
    return playerLimitError(
        state.account,
        effectivePlayerPreferences(state),
        playerLimitKnown(origin, state),
        nameGroups);
  }

  private static PlayerPreference uniquePlayer(PlayerPreference[] preferences, String name) {
    PlayerPreference match = null;
    for (PlayerPreference preference : preferences) {
      if (!preference.matches(name)) continue;
      // A name matching several different profiles is ambiguous and yields no match.
      if (match != null && !match.key.equals(preference.key)) return null;
      match = preference;
    }
    return match;
  }

  public long playerPreferencesRevision(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state == null ? 0L : state.playerPreferencesRevision;
  }

  private static boolean freePlayerLimit(AccountProfile account) {
    return PlanPolicy.forProfile(account).maxPlayers >= 0;
  }

  static String playerLimitError(
      AccountProfile account,
      PlayerPreference[] preferences,
      String[] names,
      String[][] nameGroups) {
    PlanPolicy policy = PlanPolicy.forProfile(account);
    if (policy.maxPlayers < 0) return null;
    return new PlayerLimitIndex(preferences, names, policy.maxPlayers).teamError(nameGroups, policy);
  }

  /** Counts the active players of the same index used by {@link #playerLimitError}. */
  static int playerLimitCount(PlayerPreference[] preferences, String[] names) {
    // A maximum of -1 builds the index for counting only.
    return new PlayerLimitIndex(preferences, names, -1).active.size();
  }

  /** Player-limit messages for the guest library, keyed by player key. */
  static Map<String, String> guestLibraryIssues(
      PlayerPreference[] preferences, String[] names, PlayerStats.Book book) {
    // A null profile yields the guest plan.
    PlanPolicy policy = PlanPolicy.forProfile(null);
    PlayerLimitIndex index = new PlayerLimitIndex(preferences, names, policy.maxPlayers);
    Map<String, String> issues = new HashMap<>();
    for (PlayerStats.Profile profile : book.players) {
      String issue = index.singleError(profile.key, policy);
      if (issue != null) issues.put(profile.key, issue);
    }
    return issues;
  }

  /** Remembers the given directory and names, then reports guest issues against the remembered names. */
  synchronized Map<String, String> guestLibraryIssuesWithHistory(
      PlayerPreference[] preferences, String[] names, PlayerStats.Book book) {
    // Both fields are written together under the lock. Issues are computed against
    // guestLimitNames(), not against the names argument directly.
    guestLimitDirectory = preferences.clone();
    guestLimitRemembered = names.clone();
    return guestLibraryIssues(preferences, guestLimitNames(), book);
  }

  /**
   * Player-limit messages for a signed-in account's library. The given names are remembered in
   * memory only.
   */
  Map<String, String> accountLibraryIssues(Config config, String[] names, PlayerStats.Book book) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return Collections.emptyMap();
    ServerState state = current.servers.get(config.origin);
    if (state == null || state.account == null || !state.account.signedIn || state.account.isExpired()) {
      return Collections.emptyMap();
    }
    // The entry is replaced only if no commit has swapped data since it was read. Otherwise the
    // older entry stays, so names are never bound to a stale state.
    playerLimitNames.compute(
        config.origin, (key, old) -> data == current ? new PlayerLimitNames(state, names) : old);
    PlanPolicy policy = PlanPolicy.forProfile(state.account);
    if (policy.maxPlayers < 0) return Collections.emptyMap();
    // Same full-snapshot rule as in accountPlayerUseError. When it holds, no index is built and
    // the snapshot's key list decides each profile.
    boolean snapshotFull =
        policy.tier.equals(state.playerCapacityPlan)
            && state.playerCapacityKeys != null
            && state.playerCapacityUsed >= policy.maxPlayers;
    PlayerLimitIndex index =
        snapshotFull
            ? null
            : new PlayerLimitIndex(
                effectivePlayerPreferences(state), playerLimitKnown(config.origin, state), policy.maxPlayers);
    Map<String, PlayerPreference> byKey = new HashMap<>();
    Set<String> ambiguous = new HashSet<>();
    Set<String> locked = new HashSet<>();
    for (PlayerPreference preference : displayPlayerPreferences(state)) {
      for (String alias : preference.aliases) {
        String aliasKey = PlayerLabels.key(alias);
        PlayerPreference previous = byKey.put(aliasKey, preference);
        // An alias shared by profiles with different keys is dropped below, so such a library
        // entry falls back to its own key.
        if (previous != null && !previous.key.equals(preference.key)) ambiguous.add(aliasKey);
      }
    }
    for (String key : ambiguous) byKey.remove(key);
    // Names with a held creation of this account are locked, whatever the capacity says.
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (!mutation.accountId.equals(state.account.accountId)
          || !mutation.isPlayer()
          || mutation.playerLimitHoldStamp == null) continue;
      locked.add(PlayerLabels.key(mutation.playerName));
    }
    Map<String, String> issues = new HashMap<>();
    for (PlayerStats.Profile profile : book.players) {
      PlayerPreference preference = byKey.get(profile.key);
      String personKey = preference == null ? profile.key : preference.key;
      String issue = null;
      if (locked.contains(personKey)) issue = policy.lockedPlayerMessage();
      else if (preference != null && preference.deleted) {
        issue = "This player is removed from new matches. Existing history is kept.";
      } else if (snapshotFull) {
        if (!state.playerCapacityKeys.contains(personKey)) {
          issue =
              preference == null ? policy.playerLimitMessage() : policy.lockedPlayerMessage();
        }
      } else {
        issue = index.singleError(profile.key, policy);
      }
      if (issue != null) issues.put(profile.key, issue);
    }
    return issues;
  }

  public String newPlayersError(Config config, String[] active, String[][] candidateGroups) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return null;
    String origin = config.origin;
    ServerState state = current.servers.get(origin);
    if (state == null || state.account == null || !state.account.signedIn || state.account.isExpired()) {
      // Returning null removes the entry, but only while data is still the snapshot that showed no
      // usable account.
      playerLimitNames.computeIfPresent(
          origin, (key, old) -> data == current ? null : old);
      return null;
    }
    // A null list is stored as empty. The clone keeps later caller edits out of the remembered
    // names.
    String[] label = active == null ? new String[0] : active.clone();
    playerLimitNames.compute(
        origin,
        (key, old) -> data == current ? new PlayerLimitNames(state, label) : old);
    return accountPlayerUseError(origin, state, candidateGroups);
  }

  /** Remembers the library's current names for a signed-in account. */
  void rememberLibraryNames(Config config, String[] names) {
    Data current = data;
    if (!isAccountCurrent(current, config)) return;
    ServerState state = current.servers.get(config.origin);
    if (state.account == null || !state.account.signedIn || state.account.isExpired()) {
      return;
    }
    playerLimitNames.compute(config.origin, (key, old) -> data == current ? new PlayerLimitNames(state, names) : old);
  }

  private String[] playerLimitKnown(String origin, ServerState state) {
    LinkedHashSet<String> names = new LinkedHashSet<>();
    PlayerLimitNames remembered = playerLimitNames.get(origin);
    // Remembered names are used only under unchanged credentials, and created names only for the
    // same account and global ids. The LinkedHashSet drops duplicates and keeps remembered names
    // first.
    if (remembered != null && remembered.matches(state)) Collections.addAll(names, remembered.names);
    if (state != null
        && state.account != null
        && state.playerLimitCreatedNames != null
        && state.account.accountId.equals(state.playerLimitCreatedAccount)
        && state.account.globalAccountId.equals(state.playerLimitCreatedGlobal)) {
      names.addAll(state.playerLimitCreatedNames);
    }
    return names.toArray(new String[0]);
  }

  public boolean ownsPlayerLimitSession(Config config, String sessionId) {
    return ownsPlayerLimitSession(data, config, sessionId);
  }

  /**
   * Checks run against one snapshot so a concurrent commit cannot mix two states. A session with
   * an external archive is decided only by externalAccountMatches. An empty visibility owner never
   * grants ownership.
   */
  private static boolean ownsPlayerLimitSession(Data snapshot, Config config, String sessionId) {
    if (!isAccountCurrent(snapshot, config)) return false;
    Session session = snapshot.sessions.get(sessionId);
    if (session == null) return false;
    AccountProfile account = snapshot.servers.get(config.origin).account;
    if (session.externalArchive != null) return externalAccountMatches(snapshot, session, config.origin, account);
    if (guestReceiptOwned(snapshot, config, sessionId)) return true;
    String owner = visibilityOwner(account);
    if (!owner.isEmpty() && owner.equals(session.visibilityOwner)) return true;
    if (config.origin.equals(session.importedOrigin)
        && config.accountId.equals(session.importedAccountId)) return true;
    return !owner.isEmpty()
        && !blank(session.importedOrigin)
        && nativeVisibilityOwned(snapshot, session, config);
  }

  private void requirePlayerCapacity(
      String origin, ServerState state, PlayerPreference[] preferences, String name) {
    PlayerPreference current = uniquePlayer(preferences, name);
    // An existing unique profile needs no capacity check.
    if (current != null) return;
    String error = accountPlayerUseError(origin, state, new String[][] {{name}});
    if (error != null) throw new IllegalArgumentException(error);
  }

  /**
   * The stamp holds the plan tier, the used count, and a sorted set of profile keys prefixed "A:"
   * (active) or "D:" (deleted) together with the unprefixed capacity keys. For tier "T", used 2,
   * active "ann", deleted "bob" and capacity keys {"ann"}, it is "T:2\nA:ann\nD:bob\nann". The
   * TreeSet makes the result independent of map order, so an equal stamp means none of these
   * inputs changed.
   */
  private static String playerCapacityStamp(ServerState state) {
    TreeSet<String> profiles = new TreeSet<>();
    for (PlayerPreference preference : state.playerPreferences.values()) {
      profiles.add((preference.deleted ? "D:" : "A:") + preference.key);
    }
    StringBuilder stamp = new StringBuilder(PlanPolicy.forProfile(state.account).tier)
        .append(':')
        .append(state.playerCapacityUsed);
    if (state.playerCapacityKeys != null) profiles.addAll(state.playerCapacityKeys);
    for (String key : profiles) {
      stamp.append('\n').append(key);
    }
    return stamp.toString();
  }

  /**
   * Whether a queued player mutation may be sent. A held creation stays held while the capacity
   * stamp is unchanged or the player still does not fit the limit.
   */
  private boolean playerLimitRetry(String origin, ServerState state, PreferenceMutation mutation) {
    // The order matters. A hold is released only after the stamp changes and the account is signed
    // in and not expired. It is then released at once if the plan has no limit or the player
    // already exists, and otherwise only if the name now fits.
    if (mutation.playerLimitHoldStamp == null) return true;
    if (mutation.playerLimitHoldStamp.equals(playerCapacityStamp(state))) return false;
    if (!state.account.signedIn || state.account.isExpired()) return false;
    if (!freePlayerLimit(state.account)) return true;
    PlayerPreference[] preferences = detachedPlayers(state.playerPreferences.values());
    if (uniquePlayer(preferences, mutation.playerName) != null) return true;
    String[] known = playerLimitKnown(origin, state);
    return playerLimitError(state.account, preferences, known, new String[][] {{mutation.playerName}})
        == null;
  }

  /** Marks a queued player creation rejected by the player limit as held at the current capacity stamp. */
  public synchronized void holdPlayerLimitMutation(Config config, String commandId) throws IOException {
    if (!isAccountCurrent(config)) return;
    PreferenceMutation current = null;
    for (PreferenceMutation mutation : data.servers.get(config.origin).preferenceQueue) {
      // No break: if several mutations share the command id, the last one is checked.
      if (mutation.commandId.equals(commandId)) current = mutation;
    }
    if (current == null) return;
    // Only a player creation of this account that is not a deletion may be held. Any other reply
    // is rejected.
    if (!current.accountId.equals(config.accountId)
        || !current.isPlayer()
        || Boolean.TRUE.equals(current.playerDeleted)) {
      throw new IOException("Player limit reply does not match a player creation.");
    }
    // The copy is changed and then committed, so readers of the volatile data see either the old
    // or the new state as a whole.
    Data next = copyMetadataTransaction(data);
    ServerState state = next.servers.get(config.origin);
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (mutation.commandId.equals(commandId)) mutation.playerLimitHoldStamp = playerCapacityStamp(state);
    }
    commit(next);
  }

  public int heldPlayerLimitMutations(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return 0;
    int count = 0;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (mutation.accountId.equals(state.account.accountId)
          && mutation.playerLimitHoldStamp != null) count++;
    }
    return count;
  }

  /** Non-player mutations of the current account, except a failed mutation at the head of the queue. */
  private static boolean projectsAccountPreference(ServerState state, PreferenceMutation mutation) {
    // While preferenceError is set, the head of the queue is taken to be the failed mutation and
    // does not override account values.
    return !mutation.isPlayer()
        && Objects.equals(state.account.accountId, mutation.accountId)
        && (state.preferenceError.isEmpty()
            || state.preferenceQueue.isEmpty()
            || mutation != state.preferenceQueue.get(0));
  }

  public boolean accountFlagsEnabled(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return false;
    boolean enabled = state.account.flagsEnabled;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      // Later queued values override earlier ones and the account's own flag.
      if (projectsAccountPreference(state, mutation) && mutation.flagsEnabled != null) enabled = mutation.flagsEnabled;
    }
    return enabled;
  }

  public boolean hasPendingFlags(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    if (state == null || state.account == null) return false;
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (projectsAccountPreference(state, mutation) && mutation.flagsEnabled != null) return true;
    }
    return false;
  }

  public String accountOverlayTheme(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    // "club" is returned when there is no account.
    if (state == null || state.account == null) return "club";
    String theme = validTheme(state.account.overlayTheme);
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (projectsAccountPreference(state, mutation) && mutation.overlayTheme != null) theme = mutation.overlayTheme;
    }
    return theme;
  }

  /**
   * Counts queued mutations of the current account; a held player creation and later mutations
   * of the same player are not counted.
   */
  public int pendingPreferences(String origin) {
    String normalized = normalizeOrigin(origin);
    return pendingPreferences(normalized, data.servers.get(normalized));
  }

  private int pendingPreferences(String origin, ServerState state) {
    if (state == null || state.account == null || state.preferenceQueue.isEmpty()) return 0;
    int count = 0;
    Set<String> collapsedPlayers = new HashSet<>();
    for (PreferenceMutation mutation : state.preferenceQueue) {
      if (!mutation.accountId.equals(state.account.accountId)) continue;
      if (mutation.isPlayer()) {
        String playerKey = PlayerStats.key(mutation.playerName);
        // Once a player's creation is held, every later mutation of that player is left out of the
        // count as well.
        if (collapsedPlayers.contains(playerKey)) continue;
        if (!playerLimitRetry(origin, state, mutation)) {
          collapsedPlayers.add(playerKey);
          continue;
        }
      }
      count++;
    }
    return count;
  }

  public String preferenceError(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state == null ? "" : state.preferenceError;
  }

  public boolean preferencesBootstrapped(String origin) {
    ServerState state = data.servers.get(normalizeOrigin(origin));
    return state != null && state.preferencesBootstrapped;
  }

  public synchronized void finishPreferenceBootstrap(Config config) throws IOException {
    if (!isAccountCurrent(config)) return;
    Data next = copyMetadataTransaction(data);
    next.servers.get(config.origin).preferencesBootstrapped = true;
    commit(next);
  }

  /** Queues a country change; with {@code localOnly} rejected changes are skipped instead of thrown. */
  public synchronized void queuePlayerCountry(
      String origin, String name, String countryCode, boolean localOnly) throws IOException {
    // A merged target is refused before any ambiguity or limit checks. With localOnly the change
    // is dropped silently.
    if (mergedPlayerTarget(origin, name) != null) {
      if (localOnly) return;
      throw new IllegalArgumentException("This player was merged. Open the merged profile before editing.");
    }
    PlayerPreference[] preferences = effectivePlayerPreferences(origin);
    int points = 0;
    // More than one matching profile makes the name ambiguous.
    for (PlayerPreference preference : preferences) if (preference.matches(name)) points++;
    if (points > 1) {
      if (localOnly) return;
      throw new IllegalArgumentException("Player changes need review.");
    }
    PlayerPreference current = uniquePlayer(preferences, name);
    // Local-only changes skip the player-limit check.
    if (!localOnly) {
      ServerState state = data.servers.get(normalizeOrigin(origin));
      if (state != null && state.account != null) {
        String limitError = accountPlayerUseError(origin, state, new String[][] {{name}});
        if (limitError != null) throw new IllegalArgumentException(limitError);
      }
    }
    if (current != null && current.conflicted) throw new IllegalArgumentException("Player changes need review.");
    if (current != null && current.deleted) {
      if (!localOnly) throw new IllegalArgumentException("This player profile has been deleted.");
      return;
    }
    // An existing profile keeps its stored name; a new one uses the display form of the input.
    queuePreference(
        origin,
        current == null ? PlayerLabels.display(name) : current.name,
        checkedCountry(countryCode),
        null,
        null,
        null,
        localOnly);
  }

  /** Validates the 1–32 character display name before queueing the profile change. */
  public synchronized void queuePlayerProfile(
      String origin, String name, String displayName, String countryCode) throws IOException {
    String clean = PlayerLabels.display(displayName);
    // Length counts code points, so a character outside the BMP counts once. 32 letters pass; 33
    // are rejected.
    int length = clean.codePointCount(0, clean.length());
    // Only Latin and Cyrillic letters, dots, spaces, ASCII apostrophes and the right single quote
    // are allowed.
    if (clean.isEmpty() || length > 32 || !clean.matches("[\\p{IsLatin}\\p{IsCyrillic}. '\u2019]+")) {
      throw new IllegalArgumentException("Use 1\u201332 letters, spaces, dots or apostrophes.");
    }
    queuePlayerRegistry(origin, name, clean, checkedCountry(countryCode), false);
  }

  public synchronized void queueDeletePlayer(String origin, String name) throws IOException {
    // A deletion carries an empty country and the deleted flag.
    queuePlayerRegistry(origin, name, null, "", true);
  }

  /** Queues a baseline player registration unless a known profile already matches one of its aliases. */
  public synchronized void queueBootstrapPlayerRegistry(
      String origin, PlayerPreference baseline) throws IOException {
    String normalized = normalizeOrigin(origin);
    ServerState current = this.data.servers.get(normalized);
    if (current == null || current.account == null) throw new IOException("Sign in before syncing player profiles.");
    // If any alias matches a known profile, nothing is queued.
    for (PlayerPreference local : displayPlayerPreferences(normalized)) {
      for (String alias : baseline.aliases) {
        if (local.matches(alias)) return;
      }
    }
    Data next = copyMetadataTransaction(this.data);
    ServerState state = next.servers.get(normalized);
    PreferenceMutation mutation = new PreferenceMutation(
        state.account.accountId,
        baseline.name,
        baseline.deleted ? "" : baseline.countryCode,
        null,
        null,
        null,
        true,
        baseline.displayName,
        baseline.deleted ? Boolean.TRUE : null,
        baseline.aliases);
    // A creation over the limit is still queued, but held at the current stamp so it is not sent
    // until the capacity changes. Deleted baselines are never held.
    if (!baseline.deleted
        && accountPlayerUseError(normalized, current, new String[][] {{baseline.name}}) != null) {
      mutation.playerLimitHoldStamp = playerCapacityStamp(current);
    }
    state.preferenceQueue.add(mutation);
    commit(next);
  }

}
