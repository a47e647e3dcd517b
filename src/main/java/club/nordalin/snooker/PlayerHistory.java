/*
 * Keeps the player directory for a snooker scorer: canonical names, aliases, countries, deletion
 * marks, recent-player usage and stable display numbers. All of it lives in a private
 * SharedPreferences file, or comes from the sync store's player preferences while a signed-in
 * account origin exists. records() picks the account list or the guest JSON registry. find,
 * ambiguous, directoryName and DirectoryIndex resolve any typed name through aliases, and read()
 * merges the saved usage list with names restored from synchronized sessions. Writes run
 * synchronously or, in the *Async methods, through the sync object or a single offline worker,
 * with callbacks posted to the main looper. seedNavigationDirectory fills the restored and
 * proposal fields that installNavigationDirectory later persists, and the snapshot classes copy
 * derived data for UI reads.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerHistory {
    /**
     * Snapshots cached per book by prepareViewSnapshot. Weak keys let an entry go once its book is
     * no longer referenced. The map is synchronized because prepareViewSnapshot can run on the
     * offline worker while viewSnapshot reads on another thread.
     */
    private static final Map<PlayerStats.Book, ViewSnapshot> viewSnapshots =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One static thread for all instances, so offline writes and projections run one at a time in
     * submission order.
     */
    private static final ExecutorService offlinePlayerWorker =
            Executors.newSingleThreadExecutor();

    /**
     * This one file holds the guest registry, the "players" usage list, and the "country:",
     * "display-id-v1:", "created-player-v1:", "account-player-limit-v1:" and "show-player-flags"
     * keys.
     */
    private final SharedPreferences preferences;
    /**
     * Usage entries rebuilt from synchronized sessions by seedNavigationDirectory, keyed by
     * PlayerLabels.key. read() merges them in, but nothing in this class writes them to
     * preferences.
     */
    private final LinkedHashMap<String, Entry> restored = new LinkedHashMap<>();
    /**
     * Names from sessions the current account owns, for the player limit. This set,
     * restoredLimitScope and restoredLimitGlobal are written together under a lock on this set.
     * Readers use the names only when origin, account currency and global id still match.
     */
    private final LinkedHashSet<String> restoredLimitNames = new LinkedHashSet<>();
    private String restoredLimitGlobal = "";
    private SyncStore.Config restoredLimitScope;
    /**
     * Hand-off between seedNavigationDirectory and installNavigationDirectory. Seeding resets all
     * three, and a finished install sets seedInstalled and drops the proposed countries.
     */
    private boolean seedInstalled;
    private boolean proposedFlags;
    private Map<String, String> proposedCountries;

    /**
     * Instances are cheap and share one preferences file. The restored and proposal fields belong
     * to each instance, so seeding and installing must use the same object.
     */
    public PlayerHistory(Context context) {
        preferences = context.getSharedPreferences("player-history-v1", Context.MODE_PRIVATE);
    }

    /**
     * A fresh instance is enough here because flagsEnabled reads only preferences and the sync
     * store, not the restored fields.
     */
    public static boolean showFlags(Context context) {
        return new PlayerHistory(context).flagsEnabled();
    }

    /**
     * Uses the account's display preferences whenever a signed-in origin is cached, even if its
     * session has expired. Otherwise it uses the guest registry. Records are keyed by the key of
     * their canonical name, so a later preference with the same key replaces an earlier one. Alias
     * clashes are then flagged.
     */
    private LinkedHashMap<String, Record> records() {
        LinkedHashMap<String, Record> result = new LinkedHashMap<>();
        CloudSync sync = CloudSync.peek();
        String origin = cachedOrigin(sync);
        if (origin != null) {
            for (SyncStore.PlayerPreference preference :
                    sync.store.displayPlayerPreferences(origin)) {
                Record record = new Record(preference.name, preference.displayName,
                        preference.countryCode, preference.deleted, preference.aliases);
                record.conflicted = preference.conflicted;
                // Record has already normalised the name, so the map key matches what find looks
                // up first.
                result.put(PlayerLabels.key(record.name), record);
            }
            markAliasConflicts(result);
            return result;
        }
        return guestRecords();
    }

    /**
     * Parses the guest registry from JSON. A malformed item throws and ends the loop, so the items
     * parsed before it are kept and the rest are lost. Example: in [good, bad, good] only the
     * first survives. Conflicts are still marked on what was read.
     */
    private LinkedHashMap<String, Record> guestRecords() {
        LinkedHashMap<String, Record> result = new LinkedHashMap<>();
        try {
            JSONArray values = new JSONArray(preferences.getString("guest-player-registry-v1",
                    "[]"));
            for (int i = 0; i < values.length(); i++) {
                JSONObject object = values.getJSONObject(i);
                JSONArray aliases = object.optJSONArray("aliases");
                // With no "aliases" array the record still gets its name and display name as
                // aliases from the constructor.
                String[] names = new String[aliases == null ? 0 : aliases.length()];
                for (int j = 0; j < names.length; j++) names[j] = aliases.getString(j);
                Record record = new Record(object.getString("name"),
                        object.optString("displayName", object.getString("name")),
                        object.optString("countryCode", ""),
                        object.optBoolean("deleted", false), names);
                // Items whose name has an empty key are dropped so they cannot shadow lookups.
                if (!PlayerLabels.key(record.name).isEmpty())
                    result.put(PlayerLabels.key(record.name), record);
            }
        } catch (Exception ignored) {
        }
        markAliasConflicts(result);
        return result;
    }

    /**
     * Converts guest records into the preference shape that the SyncStore limit and issue checks
     * accept. Conflicted records are left out, so they do not count toward or against the limit.
     */
    SyncStore.PlayerPreference[] legacyRegistry() {
        ArrayList<SyncStore.PlayerPreference> result = new ArrayList<>();
        for (Record record : guestRecords().values()) {
            if (record.conflicted) continue;
            result.add(new SyncStore.PlayerPreference(record.name, record.country, 0, record.displayName,
                    record.aliases.toArray(new String[0]), record.deleted, 1));
        }
        return result.toArray(new SyncStore.PlayerPreference[0]);
    }

    /**
     * Flags both records whenever two different records claim the same alias key. Example: A has
     * {"Ann","Annie"} and B has {"Bob","Annie"}, so both become conflicted. Repeats inside one
     * record are ignored because existing is that same record. Flags are only ever set here.
     */
    private static void markAliasConflicts(Map<String, Record> records) {
        Map<String, Record> owners = new LinkedHashMap<>();
        for (Record record : records.values()) {
            for (String alias : record.aliases) {
                Record existing = owners.putIfAbsent(PlayerLabels.key(alias), record);
                if (existing != null && existing != record) {
                    existing.conflicted = true;
                    record.conflicted = true;
                }
            }
        }
    }

    /**
     * First tries the map key, which is a canonical name. Then it scans aliases and gives up with
     * null as soon as a second record matches. Example: if "Rob" is an alias of both Robert and
     * Robin, find returns null, while "Robert" resolves directly.
     */
    private static Record find(Map<String, Record> records, String name) {
        Record exact = records.get(PlayerLabels.key(name));
        if (exact != null) return exact;
        Record result = null;
        for (Record record : records.values()) {
            if (!record.matches(name)) continue;
            if (result != null && result != record) return null;
            result = record;
        }
        return result;
    }

    /**
     * True only when the name is not a canonical key and at least two records list it as an alias.
     * The loop stops at the second match.
     */
    private static boolean ambiguous(Map<String, Record> records, String name) {
        if (records.containsKey(PlayerLabels.key(name))) return false;
        int matches = 0;
        for (Record record : records.values()) {
            if (!record.matches(name)) continue;
            if (++matches > 1) return true;
        }
        return false;
    }

    /**
     * Null means "hide this name", either because it is ambiguous or because its record is
     * deleted. Unknown names come back normalised, and conflicted records show their canonical
     * name instead of the chosen display name, so an unresolved rename is not shown.
     */
    private static String directoryName(Map<String, Record> records, String name) {
        if (ambiguous(records, name)) return null;
        Record record = find(records, name);
        if (record == null) return PlayerLabels.display(name);
        if (record.conflicted) return record.name;
        return record.deleted ? null : record.displayName;
    }

    /**
     * A conflicted record is not reported as deleted, matching directoryName, which still shows
     * it.
     */
    public boolean isDeleted(String name) {
        Record record = find(records(), name);
        return record != null && record.deleted && !record.conflicted;
    }

    /**
     * Keeps display numbers and creation markers apart for guest use and for each account. The
     * account part prefers globalAccountId and falls back to email, for example "account:someId:".
     * cachedOrigin has just found a profile for this origin.
     */
    private String numberScope() {
        CloudSync sync = CloudSync.peek();
        String origin = cachedOrigin(sync);
        if (origin == null) return "guest:";
        SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
        return "account:" + (profile.globalAccountId.isEmpty()
                ? profile.email : profile.globalAccountId) + ":";
    }

    /**
     * Resolves aliases to the canonical record, so a renamed player keeps the number stored under
     * its original name.
     */
    private String numberKey(Map<String, Record> records, String name) {
        Record record = find(records, name);
        return PlayerLabels.key(record == null ? name : record.name);
    }

    /**
     * Locks on the class so two instances cannot hand out the same number. It finds the highest
     * number under this scope's prefix and gives the next ones, in sorted key order, to keys
     * without a number. Existing numbers are never changed. Example: numbers 1 and 2 exist, and
     * new keys "bob" and "amy" get 3 and 4 in that order.
     */
    public void assignDisplayNumbers(PlayerStats.Book book) {
        synchronized (PlayerHistory.class) {
            String prefix = "display-id-v1:" + numberScope();
            Map<String, ?> values = preferences.getAll();
            Map<String, Record> directory = records();
            DirectoryIndex index = new DirectoryIndex(directory);
            long maximum = 0;
            for (Map.Entry<String, ?> value : values.entrySet()) {
                // Only Long values count toward the maximum; anything else stored under the prefix
                // is ignored.
                if (!value.getKey().startsWith(prefix)
                        || !(value.getValue() instanceof Long)) continue;
                maximum = Math.max(maximum, (Long) value.getValue());
            }
            TreeSet<String> keys = new TreeSet<>();
            for (Record record : directory.values()) keys.add(PlayerLabels.key(record.name));
            if (book != null) {
                for (PlayerStats.Profile profile : book.players) {
                    keys.add(index.numberKey(profile.name));
                }
            }
            SharedPreferences.Editor editor = null;
            for (String key : keys) {
                String entryKey = prefix + key;
                // Empty keys get no number, and keys that already have one keep it.
                if (key.isEmpty() || values.containsKey(entryKey)) continue;
                // Stops before ++maximum would wrap to a negative value.
                if (maximum == Long.MAX_VALUE) {
                    throw new IllegalStateException("Player display numbers exhausted");
                }
                if (editor == null) editor = preferences.edit();
                editor.putLong(entryKey, ++maximum);
            }
            // apply() updates the in-memory preferences at once, so displayNumber sees the numbers
            // before the disk write ends.
            if (editor != null) editor.apply();
        }
    }

    /**
     * Returns 0 when no number was assigned under the current scope, for example before
     * assignDisplayNumbers has run for this name.
     */
    public long displayNumber(String name) {
        return preferences.getLong("display-id-v1:" + numberScope()
                + numberKey(records(), name), 0);
    }

    /**
     * Example: number 7 gives "#7", and 0 gives "".
     */
    public String displayId(String name) {
        long number = displayNumber(name);
        return number > 0 ? "#" + number : "";
    }

    /**
     * Assigns any missing numbers first, then reads them back keyed by each profile's key. Unlike
     * assignDisplayNumbers, book must be non-null here because its players are read.
     */
    public Map<String, Long> displayNumbers(PlayerStats.Book book) {
        assignDisplayNumbers(book);
        DirectoryIndex index = new DirectoryIndex(records());
        String prefix = "display-id-v1:" + numberScope();
        Map<String, Long> result = new LinkedHashMap<>();
        for (PlayerStats.Profile profile : book.players) {
            result.put(profile.key, preferences.getLong(prefix + index.numberKey(profile.name), 0));
        }
        return result;
    }

    /**
     * Builds an alias-key to display-name map and a set of keys to hide, and hands both to the
     * book. DirectoryIndex.display returns null for deleted records and for alias keys two records
     * share, so both end up hidden.
     */
    public PlayerStats.Book project(PlayerStats.Book book) {
        Map<String, String> names = new LinkedHashMap<>();
        Set<String> deleted = new LinkedHashSet<>();
        Map<String, Record> directory = records();
        DirectoryIndex index = new DirectoryIndex(directory);
        for (Record record : directory.values()) {
            for (String name : record.aliases) {
                String key = PlayerLabels.key(name);
                String display = index.display(key, name);
                if (display == null) deleted.add(key);
                else names.put(key, display);
            }
        }
        return book.withDirectory(names, deleted);
    }

    /**
     * Same alias mapping as project, but the book is built from sessions and the preset instead of
     * reshaping an existing book.
     */
    PlayerStats.Book buildBook(SyncStore.SessionInfo[] sessions, String[] preset) {
        Map<String, String> names = new LinkedHashMap<>();
        Set<String> deleted = new LinkedHashSet<>();
        Map<String, Record> directory = records();
        DirectoryIndex index = new DirectoryIndex(directory);
        for (Record record : directory.values()) {
            for (String name : record.aliases) {
                String key = PlayerLabels.key(name);
                String display = index.display(key, name);
                if (display == null) deleted.add(key);
                else names.put(key, display);
            }
        }
        return PlayerStats.build(sessions, preset, names, deleted);
    }

    /**
     * Rewrites the whole registry. When the changed record is deleted, it also removes every usage
     * entry matching its aliases and its "country:" keys. All of this goes into one editor and one
     * commit, so the three changes land together. A JSON failure returns false before anything is
     * written.
     */
    private boolean saveGuest(Map<String, Record> records, Record changed) {
        JSONArray registry = new JSONArray();
        try {
            for (Record record : records.values()) {
                registry.put(new JSONObject()
                        .put("name", record.name)
                        .put("displayName", record.displayName)
                        .put("countryCode", record.country)
                        .put("deleted", record.deleted)
                        .put("aliases", new JSONArray(record.aliases)));
            }
        } catch (Exception ignored) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit()
                .putString("guest-player-registry-v1", registry.toString());
        if (changed.deleted) {
            JSONArray kept = new JSONArray();
            try {
                JSONArray players = new JSONArray(preferences.getString("players", "[]"));
                for (int i = 0; i < players.length(); i++) {
                    JSONObject item = players.getJSONObject(i);
                    if (!changed.matches(item.optString("name", ""))) kept.put(item);
                }
            } catch (Exception ignored) {
                return false;
            }
            editor.putString("players", kept.toString());
            for (String alias : changed.aliases) {
                editor.remove("country:" + PlayerLabels.key(alias));
            }
        }
        // commit() is synchronous and returns whether the write succeeded, which callers turn into
        // their own success value.
        return editor.commit();
    }

    /**
     * After display normalisation a name must have 1 to 32 code points and contain only Latin or
     * Cyrillic letters, space, dot, ASCII apostrophe or the right single quote. It needs at least
     * one letter. Example: "O'Neil" passes, "J. 2" fails on the digit, and ". ." fails with no
     * letter.
     */
    public static boolean validName(String name) {
        String display = PlayerLabels.display(name);
        // Counts code points, not chars, so a surrogate pair counts as one toward the 32 limit.
        if (display.isEmpty() || display.codePointCount(0, display.length()) > 32) return false;
        boolean latin = false;
        for (int i = 0; i < display.length(); ) {
            int code = display.codePointAt(i);
            i += Character.charCount(code);
            Character.UnicodeScript script = Character.UnicodeScript.of(code);
            if (Character.isLetter(code) && (script == Character.UnicodeScript.LATIN
                    || script == Character.UnicodeScript.CYRILLIC)) {
                latin = true;
                continue;
            }
            if (code == ' ' || code == '.' || code == '\'' || code == '\u2019') continue;
            return false;
        }
        return latin;
    }

    /**
     * Mutable directory entry. Its aliases always contain the normalised canonical name and
     * display name, in insertion order. conflicted comes from the store or from
     * markAliasConflicts.
     */
    private static final class Record {
        String name;
        String displayName;
        String country;
        boolean deleted;
        boolean conflicted;
        final LinkedHashSet<String> aliases = new LinkedHashSet<>();

        /**
         * A null display name falls back to the name and a null country to "". Extra aliases with
         * an empty key are dropped. The alias set removes exact duplicates but not ones that
         * differ only in case.
         */
        Record(String name, String displayName, String country, boolean deleted, String[] aliases) {
            this.name = PlayerLabels.display(name);
            this.displayName = PlayerLabels.display(displayName == null
                    ? name : displayName);
            this.country = country == null ? "" : country;
            this.deleted = deleted;
            this.aliases.add(this.name);
            this.aliases.add(this.displayName);
            if (aliases != null) {
                for (String alias : aliases) {
                    if (!PlayerLabels.key(alias).isEmpty()) this.aliases.add(PlayerLabels.display(alias));
                }
            }
        }

        /**
         * True when any alias has the same key as the given name, so the match ignores whatever
         * PlayerLabels.key normalises away.
         */
        boolean matches(String name) {
            String key = PlayerLabels.key(name);
            for (String alias : aliases) {
                if (PlayerLabels.key(alias).equals(key)) return true;
            }
            return false;
        }
    }

    /**
     * Includes origin, account id and global id, so remembered limit names never mix between
     * accounts or servers.
     */
    private static String limitNamesKey(SyncStore.AccountProfile profile) {
        return "account-player-limit-v1:" + profile.origin + ":" + profile.accountId + ":"
                + profile.globalAccountId;
    }

    /**
     * Malformed JSON keeps the names read before the error; a missing key yields an empty set.
     */
    private LinkedHashSet<String> rememberedLimitNames(SyncStore.AccountProfile profile) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            JSONArray values = new JSONArray(preferences.getString(limitNamesKey(profile), "[]"));
            for (int i = 0; i < values.length(); i++) names.add(values.getString(i));
        } catch (Exception ignored) {
        }
        return names;
    }

    /**
     * Returns a user message or null. Without a signed-in, unexpired origin it checks the guest
     * registry plus local usage names. For an account it returns null, with no check, unless the
     * profile exists, matches the server config's account id and is current.
     */
    public String newPlayersError(String[][] teams) {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin == null) return sync == null
                ? SyncStore.playerLimitError(null, legacyRegistry(), localLimitNames(), teams)
                : sync.store.guestPlayersError(legacyRegistry(), localLimitNames(), teams);
        SyncStore.Config scope = sync.store.serverConfig(origin);
        SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
        if (profile == null || !profile.accountId.equals(scope.accountId)
                || !sync.store.isAccountCurrent(scope)) return null;
        return sync.store.newPlayersError(scope, limitNames(sync, origin, profile), teams);
    }

    /**
     * Starts from the names stored for this account and adds the restored session names only when
     * the restored scope has the same origin, is still current and has the same global id. This
     * keeps one account's names from counting toward another's limit.
     */
    private String[] limitNames(CloudSync sync, String origin, SyncStore.AccountProfile profile) {
        LinkedHashSet<String> names = rememberedLimitNames(profile);
        synchronized (restoredLimitNames) {
            if (restoredLimitScope != null && origin.equals(restoredLimitScope.origin)
                    && sync.store.isAccountCurrent(restoredLimitScope)
                    && profile.globalAccountId.equals(restoredLimitGlobal)) {
                names.addAll(restoredLimitNames);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Names from read(), which means the saved usage list plus restored entries, already mapped
     * through the directory.
     */
    private String[] localLimitNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Entry entry : read()) names.add(entry.name);
        return names.toArray(new String[0]);
    }

    /**
     * Negative limits become 0; capacityLabel and editorSnapshot treat 0 as no limit.
     */
    public int playerLimit() {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        return Math.max(0, PlanPolicy.forProfile(origin == null ? null
                : sync.store.accountProfile(origin)).maxPlayers);
    }

    /**
     * Follows the same guest and account split as newPlayersError. The account count merges
     * restored names under the same origin, currency and global-id conditions as limitNames, but
     * without comparing account ids.
     */
    public int playerCount() {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin == null) return sync == null
                ? SyncStore.playerLimitCount(legacyRegistry(), localLimitNames())
                : sync.store.guestPlayerCount(legacyRegistry(), localLimitNames());
        SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
        LinkedHashSet<String> names = rememberedLimitNames(profile);
        synchronized (restoredLimitNames) {
            if (restoredLimitScope != null && origin.equals(restoredLimitScope.origin)
                    && sync.store.isAccountCurrent(restoredLimitScope)
                    && profile.globalAccountId.equals(restoredLimitGlobal)) {
                names.addAll(restoredLimitNames);
            }
        }
        return sync.store.accountPlayerCount(origin, names.toArray(new String[0]));
    }

    /**
     * EMPTY when no signed-in origin is cached, so guest use filters nothing.
     */
    PlayerOverflowFilter playerOverflowFilter() {
        CloudSync sync = CloudSync.peek();
        String origin = cachedOrigin(sync);
        return origin == null ? PlayerOverflowFilter.EMPTY
                : sync.store.playerOverflowFilter(origin);
    }

    /**
     * Example: limit 20 and count 7 give "7 / 20 PLAYERS"; limit 0 gives "PLAYERS: 7".
     */
    public String capacityLabel() {
        int limit = playerLimit();
        int count = playerCount();
        return limit > 0 ? count + " / " + limit + " PLAYERS" : "PLAYERS: " + count;
    }

    /**
     * Checks run in this order and the first failure wins: merged profile, expired session, name
     * format, ambiguity or conflict, deletion, name owned by another record, the 64-alias cap, a
     * clash with another usage entry, then the player limit. Example: renaming "Ann" to "Annie"
     * when "Annie" is an alias of another record returns the "already belongs" message.
     */
    public String editError(String oldName, String newName) {
        String mergeError = mergedEditError(oldName);
        if (mergeError != null) return mergeError;
        CloudSync sync = CloudSync.peek();
        // A cached origin without an account origin means the session is signed in but expired, so
        // changes are refused until sign-in.
        if (cachedOrigin(sync) != null && accountOrigin(sync) == null) {
            return "Sign in again to change this player.";
        }
        if (!validName(newName)) return "Use up to 32 letters, spaces, dots or apostrophes.";
        LinkedHashMap<String, Record> records = records();
        Record old = find(records, oldName);
        Record target = find(records, newName);
        if (ambiguous(records, oldName) || (old != null && old.conflicted))
            return "Player changes need review.";
        if (old != null && old.deleted)
            return "This player profile has been deleted.";
        if (target != null && target != old)
            return "This name already belongs to another player.";
        // The cap applies only when the new name would add an alias; switching back to an existing
        // alias is always allowed.
        if (old != null && !old.matches(newName) && old.aliases.size() >= 64)
            return "This player has reached the name-change limit.";
        // Uses the old record's current display name, because that is how its usage entry is
        // stored, so the player's own entry is not treated as a clash.
        String oldKey = old == null ? PlayerLabels.key(oldName)
                : PlayerLabels.key(old.displayName);
        for (Entry entry : read()) {
            if (PlayerLabels.key(entry.name).equals(PlayerLabels.key(newName))
                    && !PlayerLabels.key(entry.name).equals(oldKey)) {
                return "This name already belongs to another player.";
            }
        }
        // Passes the old name as a one-player team so the limit check counts the edited player
        // itself.
        return newPlayersError(new String[][]{{oldName}});
    }

    /**
     * The account path queues the change in the store and signals the change; queue failures
     * return false. The guest path updates or creates the record, adds the new display name as an
     * alias so old spellings still resolve, and saves. The country is checked against the flag
     * codes exactly as given.
     */
    public boolean editProfile(String oldName, String newName, String country) {
        String display = PlayerLabels.display(newName);
        if (editError(oldName, display) != null || !validCountry(country)) return false;
        Map<String, Record> records = records();
        Record record = find(records, oldName);
        // The canonical name stays fixed across renames; only the display name changes.
        String canonical = record == null ? PlayerLabels.display(oldName) : record.name;
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin != null) {
            try {
                sync.store.queuePlayerProfile(origin, canonical, display, country);
                sync.playerPreferencesChanged();
                return true;
            } catch (IOException | IllegalArgumentException ignored) {
                return false;
            }
        }
        if (record == null) {
            record = new Record(canonical, display, country, false, null);
        }
        record.displayName = display;
        record.country = country == null ? "" : country;
        record.aliases.add(display);
        records.put(PlayerLabels.key(record.name), record);
        return saveGuest(records, record);
    }

    /**
     * Uses any cached signed-in origin. If the store maps the name to a target with a different
     * key, the player has been merged and must be edited under that target.
     */
    private String mergedEditError(String name) {
        CloudSync sync = CloudSync.peek();
        String origin = cachedOrigin(sync);
        String target = name == null || origin == null ? null
                : sync.store.mergedPlayerTarget(origin, name);
        return target == null || PlayerLabels.key(target).equals(PlayerLabels.key(name))
                ? null : "This player was merged. Open the merged profile before editing.";
    }

    /**
     * Reuses editError with the name as both old and new, then refuses any name already known to a
     * record or to the usage list. Example: "ann" is refused when the usage list has "Ann".
     */
    public String createError(String name) {
        String display = PlayerLabels.display(name);
        String editError = editError(display, display);
        if (editError != null) return editError;
        if (find(records(), display) != null) return "This name already belongs to another player.";
        for (Entry entry : read()) {
            if (PlayerLabels.key(entry.name).equals(PlayerLabels.key(display))) {
                return "This name already belongs to another player.";
            }
        }
        return null;
    }

    /**
     * Stamps a creation time only after a successful create, under the scope at that moment.
     * read() uses the stamp to list the new player as recent before any match.
     */
    public boolean createProfile(String name, String country) {
        boolean created = createError(name) == null && editProfile(name, name, country);
        if (created) markCreated(name, numberScope());
        return created;
    }

    private void markCreated(String name, String scope) {
        preferences.edit()
                .putLong("created-player-v1:" + scope + PlayerLabels.key(name),
                        System.currentTimeMillis())
                .apply();
    }

    /**
     * Computes library issues for the guest or account path; on an account id mismatch it uses an
     * empty map. It then builds and caches the snapshot. displayNumbers inside it also assigns
     * missing numbers as a side effect. The local preferences array shadows the field in the guest
     * branch.
     */
    ViewSnapshot prepareViewSnapshot(PlayerStats.Book book) {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        Map<String, String> issues;
        if (origin == null) {
            SyncStore.PlayerPreference[] preferences = legacyRegistry();
            String[] names = localLimitNames();
            issues = sync == null
                    ? SyncStore.guestLibraryIssues(preferences, names, book)
                    : sync.store.guestLibraryIssuesWithHistory(preferences, names, book);
        } else {
            SyncStore.Config scope = sync.store.serverConfig(origin);
            SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
            issues = profile == null || !profile.accountId.equals(scope.accountId)
                    ? Collections.emptyMap()
                    : sync.store.accountLibraryIssues(scope,
                            limitNames(sync, origin, profile), book);
        }
        ViewSnapshot snapshot = new ViewSnapshot(directorySnapshot(), displayNumbers(book),
                issues, playerOverflowFilter(), playerLimit(), playerCount());
        viewSnapshots.put(book, snapshot);
        return snapshot;
    }

    /**
     * A cached snapshot is returned even if the directory has changed since. A new one comes only
     * from calling prepareViewSnapshot again or when the book entry is gone.
     */
    ViewSnapshot viewSnapshot(PlayerStats.Book book) {
        ViewSnapshot cached = viewSnapshots.get(book);
        return cached == null ? prepareViewSnapshot(book) : cached;
    }

    /**
     * Captures records and usage entries once so EditorSnapshot can check typed names without
     * reading preferences again. The admission message is the session error, the limit error for
     * an existing player, or the plan message when a new player would exceed the limit. Example:
     * limit 20 with 20 players blocks creation.
     */
    EditorSnapshot editorSnapshot(String oldName) {
        LinkedHashMap<String, Record> records = records();
        ArrayList<Entry> names = read(true, records);
        CloudSync sync = CloudSync.peek();
        String error = cachedOrigin(sync) != null && accountOrigin(sync) == null
                ? "Sign in again to change this player." : null;
        if (error == null && oldName != null) error = newPlayersError(new String[][]{{oldName}});
        if (error == null && oldName == null && playerLimit() > 0
                && playerCount() >= playerLimit()) {
            error = PlanPolicy.current().playerLimitMessage();
        }
        return new EditorSnapshot(records, names, oldName, error);
    }

    /**
     * With a sync object the work goes to it. Offline, the work runs on the single worker. If a
     * sync session has appeared since submission, it is refused. Thrown exceptions become user
     * messages, and the callback always runs on the main looper.
     */
    private void playerWriteAsync(CloudSync sync, SyncStore.Config scope,
                                  Callable<String> work, Consumer<String> callback) {
        if (sync != null) {
            sync.playerWriteAsync(scope, work, callback::accept);
            return;
        }
        offlinePlayerWorker.execute(() -> {
            String error;
            try {
                if (CloudSync.peek() != null) {
                    throw new IllegalStateException("The account session changed. Open the player again.");
                }
                error = work.call();
            } catch (Exception exception) {
                error = UserFacingError.message(exception);
            }
            String result = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        });
    }

    /**
     * Offline, the worker projects the book and warms the view snapshot cache. The main thread
     * then gets either the book or a fixed error message, never both.
     */
    void projectAsync(PlayerStats.Book base, CloudSync.PlayersCallback callback) {
        CloudSync sync = CloudSync.peek();
        if (sync != null) {
            sync.projectPlayersAsync(this, base, callback);
            return;
        }
        offlinePlayerWorker.execute(() -> {
            PlayerStats.Book book = null;
            String error = null;
            try {
                book = project(base);
                prepareViewSnapshot(book);
            } catch (Exception exception) {
                error = "Player list could not be refreshed. Reopen Players.";
            }
            PlayerStats.Book result = book;
            String message = error;
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.done(result, message));
        });
    }

    /**
     * A guest submission is valid only while there is still no sync object. A connected one needs
     * the same sync instance and local context and, if the account was authorized, a still-current
     * account.
     */
    private static boolean submittedPlayerScopeCurrent(CloudSync sync, SyncStore.Config scope) {
        if (sync == null) return CloudSync.peek() == null;
        return CloudSync.peek() == sync && sync.store.isSameLocalContext(scope)
                && (!scope.cachedAccountAuthorized() || sync.store.isAccountCurrent(scope));
    }

    /**
     * oldName null means create. The connected flag and scope are fixed at submission. Scope is
     * checked before and after validation so a session switch in between is caught before writing.
     * Connected writes are queued to the store. Guest writes change the guest registry directly
     * rather than records(), because no account applies.
     */
    public void saveProfileAsync(String oldName, String newName, String country,
                                 Consumer<String> callback) {
        CloudSync sync = CloudSync.peek();
        SyncStore.Config scope = sync == null ? null : sync.store.config();
        boolean connected = scope != null && scope.cachedAccountAuthorized();
        playerWriteAsync(sync, scope, () -> {
            if (!submittedPlayerScopeCurrent(sync, scope)) {
                return "The account session changed. Open the player again.";
            }
            String error = oldName == null
                    ? createError(newName) : editError(oldName, newName);
            if (error != null) return error;
            if (!validCountry(country)) return "Choose a valid country.";
            if (!submittedPlayerScopeCurrent(sync, scope)) {
                return "The account session changed. Open the player again.";
            }
            if (connected) {
                Record record = find(records(), oldName == null ? newName : oldName);
                String canonical = record == null ? PlayerLabels.display(
                        oldName == null ? newName : oldName) : record.name;
                // Taken before the queue call, so the creation marker uses the scope seen at that
                // point.
                String ownerScope = numberScope();
                sync.store.queuePlayerProfile(scope.origin, canonical,
                        PlayerLabels.display(newName), country);
                if (oldName == null) markCreated(canonical, ownerScope);
                return null;
            }
            // Same record update as editProfile's guest branch; the new display name becomes an
            // extra alias.
            Map<String, Record> records = guestRecords();
            Record record = find(records, oldName == null ? newName : oldName);
            String canonical = record == null ? PlayerLabels.display(
                    oldName == null ? newName : oldName) : record.name;
            if (record == null) record = new Record(canonical, newName, country, false, null);
            record.displayName = PlayerLabels.display(newName);
            record.country = country == null ? "" : country;
            record.aliases.add(record.displayName);
            records.put(PlayerLabels.key(record.name), record);
            boolean saved = saveGuest(records, record);
            if (saved && oldName == null) markCreated(canonical, "guest:");
            return saved ? null : "Could not save this player. Try again.";
        }, callback);
    }

    /**
     * Deleting an already deleted record succeeds with no write. The scope is checked again just
     * before writing. The guest path creates a deleted record for an unknown name so it stays
     * hidden, and saveGuest removes its usage and country entries.
     */
    public void deleteProfileAsync(String name, Consumer<String> callback) {
        CloudSync sync = CloudSync.peek();
        SyncStore.Config scope = sync == null ? null : sync.store.config();
        boolean connected = scope != null && scope.cachedAccountAuthorized();
        playerWriteAsync(sync, scope, () -> {
            if (!submittedPlayerScopeCurrent(sync, scope)) {
                return "The account session changed. Open the player again.";
            }
            // The merge check applies only to connected deletes; guest records have no merge
            // targets here.
            String error = connected ? mergedEditError(name) : null;
            if (error != null) return error;
            Map<String, Record> records = connected ? records() : guestRecords();
            Record record = find(records, name);
            if (ambiguous(records, name) || (record != null && record.conflicted)) {
                return "Player changes need review.";
            }
            if (record != null && record.deleted) return null;
            if (!submittedPlayerScopeCurrent(sync, scope)) {
                return "The account session changed. Open the player again.";
            }
            if (connected) {
                sync.store.queueDeletePlayer(scope.origin,
                        record == null ? name : record.name);
                return null;
            }
            String canonical = record == null ? PlayerLabels.display(name) : record.name;
            if (PlayerLabels.key(canonical).isEmpty()) return "Enter a player name.";
            if (record == null) record = new Record(canonical, name, "", true, null);
            record.deleted = true;
            record.country = "";
            records.put(PlayerLabels.key(record.name), record);
            return saveGuest(records, record)
                    ? null : "Could not save this player. Try again.";
        }, callback);
    }

    /**
     * Synchronous delete with the same rules as the async version: no merged, expired, ambiguous
     * or conflicted targets, and success if already deleted. The account path queues the delete;
     * the guest path marks the record deleted and saves it.
     */
    public boolean deleteProfile(String name) {
        if (mergedEditError(name) != null) return false;
        CloudSync sync = CloudSync.peek();
        if (cachedOrigin(sync) != null && accountOrigin(sync) == null) return false;
        Map<String, Record> records = records();
        Record record = find(records, name);
        if (ambiguous(records, name) || (record != null && record.conflicted)) return false;
        if (record != null && record.deleted) return true;
        String canonical = record == null ? PlayerLabels.display(name) : record.name;
        if (PlayerLabels.key(canonical).isEmpty()) return false;
        CloudSync cloud = CloudSync.peek();
        String origin = accountOrigin(cloud);
        if (origin != null) {
            try {
                cloud.store.queueDeletePlayer(origin, canonical);
                cloud.playerPreferencesChanged();
                return true;
            } catch (IOException | IllegalArgumentException exception) {
                return false;
            }
        }
        if (record == null) record = new Record(canonical, name, "", true, null);
        record.deleted = true;
        record.country = "";
        records.put(PlayerLabels.key(record.name), record);
        return saveGuest(records, record);
    }

    /**
     * Lookup order: ambiguous names get "", then a directory record's country (or "" if it is
     * hidden), then the account store, then the legacy "country:" key, then cached account
     * preferences. A stored empty string under the legacy key still stops the fallback, because
     * contains() is checked rather than emptiness.
     */
    public String country(String name) {
        Map<String, Record> records = records();
        if (ambiguous(records, name)) return "";
        Record record = find(records, name);
        if (record != null)
            return record.deleted || record.conflicted ? "" : record.country;
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin != null) {
            String country = sync.store.playerCountry(origin, name);
            if (country != null) return country;
        }
        String key = "country:" + PlayerStats.key(name);
        return preferences.contains(key) ? preferences.getString(key, "") : cachedCountry(name);
    }

    /**
     * Looks up preferences for the configured origin whenever a profile exists, whether or not it
     * is signed in. The first matching preference decides, and a hidden one gives "".
     */
    private String cachedCountry(String name) {
        CloudSync sync = CloudSync.peek();
        if (sync == null) return "";
        String origin = sync.store.config().origin;
        if (origin.isEmpty() || sync.store.accountProfile(origin) == null) return "";
        for (SyncStore.PlayerPreference preference :
                sync.store.effectivePlayerPreferences(origin)) {
            if (preference.matches(name))
                return preference.deleted || preference.conflicted ? ""
                        : preference.countryCode;
        }
        return "";
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the device locale, then
     * validates; an empty code clears the country. After the hidden-record and limit checks, it
     * writes to the account store, the guest record or the legacy key, in that order of
     * preference. The local origin here holds the name's key.
     */
    public boolean setCountry(String name, String country) {
        CloudSync sync = CloudSync.peek();
        if (cachedOrigin(sync) != null && accountOrigin(sync) == null) return false;
        String origin = PlayerStats.key(name);
        if (origin.isEmpty()) return false;
        String code = country == null ? "" : country.toUpperCase(Locale.ROOT);
        boolean valid = validCountry(code);
        Map<String, Record> records = records();
        Record existing = find(records, name);
        if (ambiguous(records, name) || (existing != null
                && (existing.deleted || existing.conflicted))) return false;
        CloudSync cloud = CloudSync.peek();
        String accountOrigin = accountOrigin(cloud);
        // The limit check runs only for valid codes, and before any write.
        if (valid && newPlayersError(new String[][]{{existing == null ? name : existing.name}}) != null)
            return false;
        if (valid && accountOrigin != null) {
            try {
                cloud.store.queuePlayerCountry(accountOrigin, existing == null
                        ? name : existing.name, code, false);
                cloud.playerPreferencesChanged();
                return true;
            } catch (IOException | IllegalArgumentException exception) {
                return false;
            }
        }
        if (valid && existing != null) {
            existing.country = code;
            return saveGuest(records, existing);
        }
        // Unknown guest names keep their country under the legacy key, which country() and
        // directorySnapshot also read.
        return valid && preferences.edit().putString("country:" + origin, code).commit();
    }

    /**
     * Null or empty means "no country" and is allowed. Otherwise the code must exactly equal a
     * flag code, so case matters.
     */
    private static boolean validCountry(String country) {
        if (country == null || country.isEmpty()) return true;
        for (String allowed : MatchEngine.flagCountryCodes()) {
            if (allowed.equals(country)) return true;
        }
        return false;
    }

    /**
     * Accepts expired sessions, for read paths that may still show cached account data.
     */
    private String cachedOrigin(CloudSync sync) {
        if (sync == null) return null;
        String origin = sync.store.config().origin;
        if (origin == null || origin.isEmpty()) return null;
        SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
        return profile != null && profile.signedIn ? origin : null;
    }

    /**
     * Also requires an unexpired session; write paths use this, and the pair of checks spots an
     * expired sign-in.
     */
    private String accountOrigin(CloudSync sync) {
        if (sync == null) return null;
        String origin = sync.store.config().origin;
        if (origin == null || origin.isEmpty()) return null;
        SyncStore.AccountProfile profile = sync.store.accountProfile(origin);
        return profile != null && profile.signedIn && !profile.isExpired() ? origin : null;
    }

    /**
     * Once the account has a preferences revision, has been bootstrapped or has pending flag
     * changes, the account setting wins. Before that the local key decides if set, then the
     * account flag if a profile exists. The default is false.
     */
    public boolean flagsEnabled() {
        CloudSync sync = CloudSync.peek();
        String origin = cachedOrigin(sync);
        if (origin != null && (sync.store.accountProfile(origin).preferencesRevision > 0
                || sync.store.preferencesBootstrapped(origin)
                || sync.store.hasPendingFlags(origin))) {
            return sync.store.accountFlagsEnabled(origin);
        }
        if (preferences.contains("show-player-flags")) {
            return preferences.getBoolean("show-player-flags", false);
        }
        if (sync != null && !sync.store.config().origin.isEmpty()
                && sync.store.accountProfile(sync.store.config().origin) != null) {
            return sync.store.accountFlagsEnabled(sync.store.config().origin);
        }
        return false;
    }

    public boolean setFlagsEnabled(boolean enabled) {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin != null) {
            try {
                sync.store.queueAccountPreferences(origin, enabled, null, null);
                sync.playerPreferencesChanged();
                return true;
            } catch (IOException exception) {
                return false;
            }
        }
        return preferences.edit().putBoolean("show-player-flags", enabled).commit();
    }

    /**
     * Offline, the setting is applied and the callback runs straight away on the calling thread
     * with null.
     */
    public void setFlagsEnabledAsync(boolean enabled, CloudSync.Checked callback) {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        if (origin != null) {
            sync.queueAccountPreferences(origin, enabled, null, callback);
            return;
        }
        preferences.edit().putBoolean("show-player-flags", enabled).apply();
        if (callback != null) callback.done(null);
    }

    /**
     * Strips the "country:" prefix from every string value; values of other types under that
     * prefix are skipped.
     */
    Map<String, String> legacyCountries() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith("country:")
                    || !(entry.getValue() instanceof String)) continue;
            result.put(entry.getKey().substring("country:".length()), (String) entry.getValue());
        }
        return result;
    }

    /**
     * Returns null when the local flag was never set, so callers can tell "unset" from false.
     */
    Boolean legacyFlagsEnabled() {
        return preferences.contains("show-player-flags")
                ? preferences.getBoolean("show-player-flags", false) : null;
    }

    /**
     * Seeds and then installs with the same store and scope snapshot; null sessions change
     * nothing.
     */
    public void seedCountries(SyncStore.SessionInfo[] synchronizedSessions) {
        CloudSync sync = CloudSync.peek();
        if (synchronizedSessions == null) return;
        SyncStore store = sync == null ? null : sync.store;
        SyncStore.Config scope = store == null ? null : store.config();
        seedNavigationDirectory(synchronizedSessions, store, scope);
        installNavigationDirectory(store, scope);
    }

    /**
     * Resets the hand-off state, then rebuilds restored usage and limit names from the sessions.
     * Each canonical name counts once per session; uses grows by one and last keeps the latest
     * lastEventMs. Example: teams {{"Ann","Bob"},{"ann"}} count Ann once. Limit names come only
     * from sessions the current account owns, and only when the profile matches the server
     * config's account.
     */
    void seedNavigationDirectory(SyncStore.SessionInfo[] synchronizedSessions, SyncStore store,
            SyncStore.Config scope) {
        seedInstalled = false;
        proposedFlags = false;
        proposedCountries = null;
        if (synchronizedSessions == null || store != null && !store.isSameLocalContext(scope)) return;
        LinkedHashMap<String, Record> records = records();
        CloudSync cloud = CloudSync.peek();
        String accountOrigin = accountOrigin(cloud);
        SyncStore.Config limitScope = accountOrigin == null
                ? null : cloud.store.serverConfig(accountOrigin);
        SyncStore.AccountProfile profile = limitScope == null
                ? null : cloud.store.accountProfile(accountOrigin);
        if (profile == null || !profile.accountId.equals(limitScope.accountId)) limitScope = null;
        LinkedHashSet<String> currentLimitNames = new LinkedHashSet<>();
        restored.clear();
        for (SyncStore.SessionInfo session : synchronizedSessions) {
            if (session == null || session.state == null) continue;
            HashSet<String> namesThisSession = new HashSet<>();
            // Sessions without teams are treated as singles between players[0] and players[1].
            String[][] teams = session.state.teams == null
                    ? new String[][]{{session.state.players[0]}, {session.state.players[1]}}
                    : session.state.teams;
            if (limitScope != null
                    && cloud.store.ownsPlayerLimitSession(limitScope, session.id)) {
                for (String[] team : teams) {
                    if (team == null) continue;
                    for (String name : team) {
                        if (!PlayerLabels.key(name).isEmpty()) {
                            currentLimitNames.add(PlayerLabels.display(name));
                        }
                    }
                }
            }
            for (String[] team : teams) {
                if (team == null) continue;
                for (String name : team) {
                    // Names hidden by the directory are skipped, and aliases fold onto the
                    // canonical display name.
                    String canonical = directoryName(records, name);
                    if (canonical == null) continue;
                    String key = PlayerLabels.key(canonical);
                    if (key.isEmpty() || !namesThisSession.add(key)) continue;
                    Entry entry = restored.get(key);
                    if (entry == null) {
                        entry = new Entry();
                        entry.name = canonical;
                        restored.put(key, entry);
                    }
                    entry.uses++;
                    entry.last = Math.max(entry.last, session.lastEventMs);
                }
            }
        }
        // Checked again after the loop, so limit names from a session context that has changed are
        // not published.
        if (store != null && !store.isSameLocalContext(scope)) return;
        synchronized (restoredLimitNames) {
            restoredLimitNames.clear();
            restoredLimitNames.addAll(currentLimitNames);
            restoredLimitScope = limitScope;
            restoredLimitGlobal = limitScope == null ? "" : profile.globalAccountId;
        }
        CloudSync proposalCloud = CloudSync.peek();
        String proposalOrigin = accountOrigin(proposalCloud);
        // An account that has been bootstrapped already has its own preferences, so no local
        // countries or flags are proposed.
        if (proposalOrigin != null && proposalCloud.store.preferencesBootstrapped(proposalOrigin)) return;
        ArrayList<SyncStore.SessionInfo> sorted = new ArrayList<>();
        for (SyncStore.SessionInfo session : synchronizedSessions) {
            if (session != null) sorted.add(session);
        }
        // Newest first: because assigned keeps the first key seen, the most recent session's
        // country wins. Example: Ann played as GB yesterday and IE today, so IE is proposed.
        sorted.sort(Comparator.comparingLong(
                (SyncStore.SessionInfo session) -> session.lastEventMs).reversed());
        HashSet<String> assigned = new HashSet<>();
        proposedCountries = new LinkedHashMap<>();
        for (SyncStore.SessionInfo session : sorted) {
            if (session.externalArchive != null) continue;
            MatchEngine.State state = session.state;
            // Flags are OR-ed over non-archived sessions before the doubles check, so doubles
            // sessions can turn the proposal on too.
            proposedFlags |= state.playerFlagsEnabled;
            if (state.doubles || state.playerCountries == null) continue;
            // Only singles matches, at most the first two players; directory players and keys that
            // already have a country are not proposed.
            for (int i = 0; i < Math.min(2, state.playerCountries.length); i++) {
                if (find(records, state.players[i]) != null) continue;
                String key = PlayerLabels.key(state.players[i]);
                if (!assigned.add(key) || preferences.contains("country:" + key)) continue;
                String country = state.playerCountries[i];
                if (country != null && !country.isEmpty()) proposedCountries.put(key, country);
            }
        }
    }

    /**
     * Returns false if the local context has changed. After one success it returns true with no
     * work until the next seed. Restored limit names are merged into the stored set, and written
     * only when something was added, then passed to the store. Proposed countries skip existing
     * keys and directory labels. The flag is set only when unset.
     */
    boolean installNavigationDirectory(SyncStore store, SyncStore.Config scope) {
        if (store != null && !store.isSameLocalContext(scope)) return false;
        if (seedInstalled) return true;
        SyncStore.Config pendingLimitScope = restoredLimitScope;
        if (store != null && pendingLimitScope != null
                && store.isAccountCurrent(pendingLimitScope)) {
            SyncStore.AccountProfile profile =
                    store.accountProfile(pendingLimitScope.origin);
            if (profile != null && profile.accountId.equals(pendingLimitScope.accountId)
                    && profile.globalAccountId.equals(restoredLimitGlobal)) {
                LinkedHashSet<String> names = rememberedLimitNames(profile);
                if (names.addAll(restoredLimitNames)) {
                    preferences.edit()
                            .putString(limitNamesKey(profile), new JSONArray(names).toString())
                            .apply();
                }
                store.rememberLibraryNames(pendingLimitScope, names.toArray(new String[0]));
            }
        }
        if (proposedCountries != null && (!proposedCountries.isEmpty() || proposedFlags)) {
            CloudSync cloud = CloudSync.peek();
            String accountOrigin = accountOrigin(cloud);
            if (accountOrigin == null || !cloud.store.preferencesBootstrapped(accountOrigin)) {
                // The index is built only when countries are proposed; when the map is empty the
                // loop below does not run.
                DirectoryIndex directory = proposedCountries.isEmpty()
                        ? null : new DirectoryIndex(records());
                SharedPreferences.Editor editor = null;
                for (Map.Entry<String, String> entry : proposedCountries.entrySet()) {
                    String key = "country:" + entry.getKey();
                    if (preferences.contains(key) || directory.labels.get(entry.getKey()) != null) continue;
                    if (editor == null) editor = preferences.edit();
                    editor.putString(key, entry.getValue());
                }
                if (proposedFlags && !preferences.contains("show-player-flags")) {
                    if (editor == null) editor = preferences.edit();
                    editor.putBoolean("show-player-flags", true);
                }
                if (editor != null) {
                    if (store == null) editor.apply();
                    else {
                        // The last context check and apply() happen under the store's lock so a
                        // context switch cannot slip in between them.
                        synchronized (store) {
                            if (!store.isSameLocalContext(scope)) return false;
                            editor.apply();
                        }
                    }
                }
            }
        }
        // Set only after a successful install, so a run that was refused can be tried again.
        seedInstalled = true;
        proposedCountries = null;
        return true;
    }

    /**
     * Usage entries including restored sessions, mapped and filtered through the current
     * directory.
     */
    private ArrayList<Entry> read() {
        return read(true);
    }

    /**
     * With false, returns only the saved usage list, without restored entries or directory
     * mapping.
     */
    private ArrayList<Entry> read(boolean includeRestored) {
        return read(includeRestored, includeRestored ? records() : Collections.emptyMap());
    }

    /**
     * Duplicate keys in the saved list are merged. Each item's uses is clamped to 1..1,000,000 and
     * the sum is capped at 1,000,000. The spelling comes from the latest item, and ties go to the
     * later item. Example: {"ann",3,5} and {"Ann",2,9} give "Ann", 5 uses, last 9. A malformed
     * item ends parsing but keeps what came before it.
     */
    private ArrayList<Entry> read(boolean includeRestored, Map<String, Record> records) {
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("players", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String display = PlayerLabels.display(object.getString("name"));
                String key = PlayerLabels.key(display);
                if (key.isEmpty()) continue;
                int uses = Math.max(1, Math.min(1_000_000, object.optInt("uses", 1)));
                long last = object.optLong("last", 0);
                Entry entry = entries.get(key);
                if (entry == null) {
                    entry = new Entry();
                    entry.name = display;
                    entries.put(key, entry);
                }
                entry.uses = (int) Math.min(1_000_000L, (long) entry.uses + uses);
                if (last >= entry.last) {
                    entry.name = display;
                    entry.last = last;
                }
            }
        } catch (Exception ignored) {
        }
        if (includeRestored) {
            for (Map.Entry<String, Entry> restoredEntry : restored.entrySet()) {
                Entry restoredValue = restoredEntry.getValue();
                Entry entry = entries.get(restoredEntry.getKey());
                if (entry == null) {
                    entry = new Entry();
                    entry.name = restoredValue.name;
                    entries.put(restoredEntry.getKey(), entry);
                }
                // Restored entries are merged by maximum rather than sum.
                entry.uses = Math.max(entry.uses, restoredValue.uses);
                entry.last = Math.max(entry.last, restoredValue.last);
            }
        }
        if (!includeRestored) return new ArrayList<>(entries.values());

        // Folds aliases onto canonical display names, merges by maximum and drops hidden names.
        LinkedHashMap<String, Entry> result = new LinkedHashMap<>();
        for (Entry source : entries.values()) {
            String name = directoryName(records, source.name);
            if (name == null) continue;
            String key = PlayerLabels.key(name);
            Entry entry = result.get(key);
            if (entry == null) {
                entry = new Entry();
                entry.name = name;
                result.put(key, entry);
            }
            entry.uses = Math.max(entry.uses, source.uses);
            entry.last = Math.max(entry.last, source.last);
        }
        // Adds every visible directory record, even one never played. Its last time is raised to
        // its creation stamp, if any, so newly created players sort as recent.
        String scope = "created-player-v1:" + numberScope();
        for (Record record : records.values()) {
            String name = directoryName(records, record.name);
            if (name == null) continue;
            String key = PlayerLabels.key(name);
            Entry entry = result.get(key);
            if (entry == null) {
                entry = new Entry();
                entry.name = name;
                result.put(key, entry);
            }
            entry.last = Math.max(entry.last, preferences.getLong(
                    scope + PlayerLabels.key(record.name), 0));
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Prefers the directory mapping when it changes the name. Otherwise it uses the usage list's
     * spelling for the same key, otherwise the normalised input. Example: "ann" with usage entry
     * "Ann" returns "Ann". A deleted name falls through to the normalised input.
     */
    public String canonicalName(String name) {
        String canonical = directoryName(records(), name);
        if (canonical != null && !canonical.equals(PlayerLabels.display(name))) return canonical;
        String key = PlayerLabels.key(name);
        for (Entry entry : read()) {
            if (PlayerLabels.key(entry.name).equals(key)) return entry.name;
        }
        return PlayerLabels.display(name);
    }

    public String[] names(boolean byFrequency) {
        return sortedNames(read(), byFrequency);
    }

    /**
     * By frequency: most uses first, then most recent. By recency: most recent first, then by key.
     * The list passed in is sorted in place.
     */
    private static String[] sortedNames(ArrayList<Entry> entries, boolean byFrequency) {
        Collections.sort(entries, byFrequency
                ? Comparator.comparingInt((Entry entry) -> entry.uses).reversed()
                .thenComparing(Comparator.comparingLong(
                        (Entry entry) -> entry.last).reversed())
                : Comparator.comparingLong(
                        (Entry entry) -> entry.last).reversed()
                .thenComparing(entry -> PlayerLabels.key(entry.name)));
        String[] result = new String[entries.size()];
        for (int i = 0; i < result.length; i++) result[i] = entries.get(i).name;
        return result;
    }

    /**
     * The key of the resolved record's canonical name, so practice data follows a player across
     * renames.
     */
    public String practiceIdentity(String name) {
        Record record = find(records(), name);
        return PlayerLabels.key(record == null ? canonicalName(name) : record.name);
    }

    /**
     * Country precedence: legacy "country:" keys first, then account preferences fill only the
     * gaps, then directory records overwrite every alias key. Hidden or ambiguous aliases get "".
     * Example: a legacy "ann"=GB is replaced by Ann's record country IE. The names list is copied
     * twice because sortedNames sorts in place.
     */
    public DirectorySnapshot directorySnapshot() {
        Map<String, Record> records = records();
        DirectoryIndex directory = new DirectoryIndex(records);
        ArrayList<Entry> names = read(true, records);
        Map<String, String> canonical = new LinkedHashMap<>();
        Map<String, String> countries = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("country:") && entry.getValue() instanceof String) {
                countries.put(entry.getKey().substring("country:".length()), (String) entry.getValue());
            }
        }
        for (Entry entry : names) canonical.put(PlayerLabels.key(entry.name), entry.name);
        CloudSync sync = CloudSync.peek();
        String origin = sync == null ? "" : sync.store.config().origin;
        // Uses the configured origin whenever a profile exists, signed in or not, like
        // cachedCountry.
        if (!origin.isEmpty() && sync.store.accountProfile(origin) != null) {
            for (SyncStore.PlayerPreference preference :
                    sync.store.effectivePlayerPreferences(origin)) {
                if (preference.deleted || preference.conflicted) continue;
                for (String alias : preference.aliases) {
                    countries.putIfAbsent(PlayerLabels.key(alias), preference.countryCode);
                }
            }
        }
        for (Record record : records.values()) {
            for (String name : record.aliases) {
                String key = PlayerLabels.key(name);
                String display = directory.display(key, name);
                Record resolved = directory.labels.get(key);
                if (display != null) canonical.put(key, display);
                countries.put(key, resolved == null || resolved.deleted || resolved.conflicted
                        ? "" : resolved.country);
            }
        }
        return new DirectorySnapshot(
                sortedNames(new ArrayList<>(names), false),
                sortedNames(new ArrayList<>(names), true), canonical, countries, flagsEnabled());
    }

    /**
     * Refuses the whole match if any player is a deleted record. Each canonical key gets one use
     * and the current time per call. Only the saved list is rewritten, so restored entries are not
     * copied into it. The account's limit names are added in the same commit when its account is
     * current. The first loops require teams and each team to be non-null.
     */
    public boolean remember(String[][] teams) {
        CloudSync sync = CloudSync.peek();
        String origin = accountOrigin(sync);
        SyncStore.Config scope = origin == null ? null : sync.store.serverConfig(origin);
        SyncStore.AccountProfile profile = scope == null ? null : sync.store.accountProfile(origin);
        LinkedHashMap<String, Record> directory = records();
        for (String[] team : teams) {
            for (String name : team) {
                Record record = find(directory, name);
                if (record != null && record.deleted) return false;
            }
        }
        ArrayList<Entry> entries = read(false);
        long now = System.currentTimeMillis();
        HashSet<String> changed = new HashSet<>();
        for (String[] team : teams) {
            for (String raw : team) {
                String name = canonicalName(raw);
                String key = PlayerLabels.key(name);
                // changed stops a name listed twice in one match from counting two uses.
                if (name.isEmpty() || !changed.add(key)) continue;
                Entry entry = null;
                for (Entry candidate : entries) {
                    if (PlayerLabels.key(candidate.name).equals(key)) {
                        entry = candidate;
                        break;
                    }
                }
                if (entry == null) {
                    entry = new Entry();
                    entries.add(entry);
                }
                entry.name = name;
                entry.uses = Math.min(1_000_000, entry.uses + 1);
                entry.last = now;
            }
        }
        Collections.sort(entries,
                Comparator.comparingLong((Entry entry) -> entry.last).reversed());
        JSONArray saved = new JSONArray();
        try {
            // Keeps the 60 most recently used entries; older ones are dropped from the saved list.
            for (int i = 0; i < Math.min(60, entries.size()); i++) {
                Entry entry = entries.get(i);
                saved.put(new JSONObject()
                        .put("name", entry.name)
                        .put("uses", entry.uses)
                        .put("last", entry.last));
            }
        } catch (Exception ignored) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit().putString("players", saved.toString());
        if (scope != null && profile != null && profile.accountId.equals(scope.accountId)
                && sync.store.isAccountCurrent(scope)) {
            LinkedHashSet<String> limitNames = rememberedLimitNames(profile);
            for (String[] team : teams) {
                if (team == null) continue;
                for (String name : team) {
                    if (!PlayerLabels.key(name).isEmpty()) limitNames.add(PlayerLabels.display(name));
                }
            }
            editor.putString(limitNamesKey(profile), new JSONArray(limitNames).toString());
        }
        return editor.commit();
    }

    /**
     * Usage record: the display spelling, the use count capped at 1,000,000, and the last use time
     * in milliseconds.
     */
    private static final class Entry {
        String name;
        int uses;
        long last;
    }

    /**
     * Maps each alias key to its record, or to null when two records claim it. The canonical keys
     * are then put back, so a canonical name beats another record's alias. Example: A is "Ann" and
     * B has alias "Ann"; the key first goes to null and then back to A.
     */
    private static final class DirectoryIndex {
        final Map<String, Record> labels = new LinkedHashMap<>();

        DirectoryIndex(Map<String, Record> directory) {
            for (Record record : directory.values()) {
                for (String name : record.aliases) {
                    String key = PlayerLabels.key(name);
                    if (!labels.containsKey(key)) labels.put(key, record);
                    else if (labels.get(key) != record) labels.put(key, null);
                }
            }
            labels.putAll(directory);
        }

        /**
         * Null when the key is ambiguous (present but mapped to null) or its record is deleted.
         * Unknown keys show the normalised fallback, and conflicted records show their canonical
         * name.
         */
        String display(String key, String fallback) {
            Record record = labels.get(key);
            if (record == null) return labels.containsKey(key) ? null
                    : PlayerLabels.display(fallback);
            return record.conflicted ? record.name : record.deleted
                    ? null : record.displayName;
        }

        /**
         * Ambiguous and unknown keys keep their own key, so they get their own number instead of
         * borrowing another record's.
         */
        String numberKey(String name) {
            String key = PlayerLabels.key(name);
            Record record = labels.get(key);
            return record == null ? key : PlayerLabels.key(record.name);
        }
    }

    /** Immutable presentation data, cached per book. */
    static final class ViewSnapshot {
        final DirectorySnapshot directory;
        final Map<String, Long> numbers;
        /**
         * Library issues computed by prepareViewSnapshot, copied so later changes to the source
         * map do not leak in.
         */
        final Map<String, String> usage;
        final PlayerOverflowFilter overflow;
        final int limit;
        final int count;
        /**
         * Built in the same format as capacityLabel, from the limit and count captured with the
         * snapshot.
         */
        final String capacity;

        ViewSnapshot(DirectorySnapshot directory, Map<String, Long> numbers,
                     Map<String, String> usage, PlayerOverflowFilter overflow,
                     int limit, int count) {
            this.directory = directory;
            this.numbers = Collections.unmodifiableMap(new LinkedHashMap<>(numbers));
            this.usage = Collections.unmodifiableMap(new LinkedHashMap<>(usage));
            this.overflow = overflow;
            this.limit = limit;
            this.count = count;
            capacity = limit > 0 ? count + " / " + limit + " PLAYERS"
                    : "PLAYERS: " + count;
        }
    }

    /**
     * Read-only directory view: arrays and maps are copied in, and names() returns a clone, so
     * callers cannot change shared state.
     */
    public static final class DirectorySnapshot {
        private final String[] recent;
        private final String[] frequent;
        private final Map<String, String> canonical;
        private final Map<String, String> countries;
        private final boolean flags;

        private DirectorySnapshot(String[] recent, String[] frequent,
                                  Map<String, String> canonical, Map<String, String> countries,
                                  boolean flags) {
            this.recent = recent.clone();
            this.frequent = frequent.clone();
            this.canonical = Collections.unmodifiableMap(new LinkedHashMap<>(canonical));
            this.countries = Collections.unmodifiableMap(new LinkedHashMap<>(countries));
            this.flags = flags;
        }

        public String[] names(boolean byFrequency) {
            return (byFrequency ? frequent : recent).clone();
        }

        /**
         * Unknown names fall back to their normalised form, and unknown countries to "".
         */
        public String canonicalName(String name) {
            return canonical.getOrDefault(PlayerLabels.key(name), PlayerLabels.display(name));
        }

        public String country(String name) {
            return countries.getOrDefault(PlayerLabels.key(name), "");
        }

        public boolean flagsEnabled() {
            return flags;
        }
    }

    /** Precomputed data for validating player names while editing. */
    static final class EditorSnapshot {
        /**
         * The records keyed by canonical key. aliases maps each alias key to the last record that
         * listed it, and ambiguous collects keys claimed by more than one record.
         */
        private final Map<String, Record> primary;
        private final Map<String, Record> aliases = new LinkedHashMap<>();
        private final Set<String> ambiguous = new LinkedHashSet<>();
        /**
         * known holds usage-list keys. own is the key the edited player's usage entry is stored
         * under, and ownAliases are its alias keys.
         */
        private final Set<String> known = new LinkedHashSet<>();
        private final Set<String> ownAliases = new LinkedHashSet<>();
        private final Record current;
        private final boolean creating;
        private final boolean conflict;
        /**
         * Message from editorSnapshot that error() returns when all local checks pass, or null to
         * allow the change.
         */
        private final String admission;
        private final String own;

        /**
         * Precomputes the data that error() needs for each keystroke. Example of conflict: editing
         * "Rob" when it is a non-canonical alias of two records, or when its record is conflicted,
         * sets conflict, and every typed name then needs review.
         */
        EditorSnapshot(Map<String, Record> records, ArrayList<Entry> names, String oldName,
                       String admission) {
            primary = Collections.unmodifiableMap(new LinkedHashMap<>(records));
            this.admission = admission;
            creating = oldName == null;
            for (Record record : records.values()) {
                for (String name : record.aliases) {
                    String key = PlayerLabels.key(name);
                    Record previous = aliases.put(key, record);
                    if (previous != null && previous != record) ambiguous.add(key);
                }
            }
            for (Entry name : names) known.add(PlayerLabels.key(name.name));
            String oldKey = PlayerLabels.key(oldName);
            current = creating ? null : resolve(oldKey);
            conflict = !creating && !((primary.containsKey(oldKey) || !ambiguous.contains(oldKey))
                    && (current == null || !current.conflicted));
            own = creating ? "" : PlayerLabels.key(
                    current == null ? oldName : current.displayName);
            if (current != null) {
                for (String alias : current.aliases) ownAliases.add(PlayerLabels.key(alias));
            }
        }

        /**
         * A canonical key wins; otherwise an alias resolves only if exactly one record claims it.
         */
        private Record resolve(String key) {
            Record record = primary.get(key);
            if (record != null) return record;
            return ambiguous.contains(key) ? null : aliases.get(key);
        }

        /**
         * Runs the same checks as editError, in the same order, against the snapshot. Merge and
         * limit state are already folded into admission, which is returned last. When creating, a
         * typed name that matches any record, even the player's own, is refused.
         */
        String error(String typedName) {
            if (!validName(typedName)) return "Use up to 32 letters, spaces, dots or apostrophes.";
            String key = PlayerLabels.key(typedName);
            Record target = resolve(key);
            if (conflict || (creating && !((primary.containsKey(key) || !ambiguous.contains(key))
                    && (target == null || !target.conflicted)))) {
                return "Player changes need review.";
            }
            if (current != null && current.deleted || creating && target != null && target.deleted) {
                return "This player profile has been deleted.";
            }
            if (target != null && (creating || target != current)) {
                return "This name already belongs to another player.";
            }
            if (current != null && !ownAliases.contains(key) && current.aliases.size() >= 64) {
                return "This player has reached the name-change limit.";
            }
            if (known.contains(key) && !key.equals(own)) {
                return "This name already belongs to another player.";
            }
            return admission;
        }
    }
}
