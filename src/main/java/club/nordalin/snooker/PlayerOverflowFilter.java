package club.nordalin.snooker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides which player names count as locked when the roster overflows.
 */
final class PlayerOverflowFilter {
    /**
     * A null eligible set makes every name unlocked.
     */
    static final PlayerOverflowFilter EMPTY = new PlayerOverflowFilter(null,
            Collections.<String, String>emptyMap(), Collections.<String>emptySet());

    private final Set<String> eligible;
    private final Map<String, String> identities;
    private final Set<String> deleted;

    private PlayerOverflowFilter(Set<String> eligible, Map<String, String> identities,
                                 Set<String> deleted) {
        this.eligible = eligible;
        this.identities = identities;
        this.deleted = deleted;
    }

    /**
     * The UI and the live observation must describe the same roster revision before names can be
     * hidden. Absent or invalid revisions keep the whole roster visible.
     */
    static PlayerOverflowFilter create(
            String viewAccount, int viewRevision, String liveAccount, int liveRevision,
            Collection<String> eligibleKeys, SyncStore.PlayerPreference[] preferences) {
        // viewAccount must be non-null. A live revision older than the view's keeps everyone
        // visible.
        if (viewRevision < 0 || !viewAccount.equals(liveAccount)
            || eligibleKeys == null || liveRevision < viewRevision) return EMPTY;
        Map<String, String> identities = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        Set<String> deleted = new HashSet<>();
        for (SyncStore.PlayerPreference preference : preferences) {
            if (preference.deleted) deleted.add(preference.key);
            for (String alias : preference.aliases) {
                String aliasKey = PlayerLabels.key(alias);
                String previous = identities.put(aliasKey, preference.key);
                // The same alias mapped to two different keys marks it ambiguous.
                if (previous != null && !previous.equals(preference.key)) ambiguous.add(aliasKey);
            }
        }
        // Aliases claimed by more than one player key are dropped from the identity map.
        for (String aliasKey : ambiguous) identities.remove(aliasKey);
        return new PlayerOverflowFilter(new HashSet<>(eligibleKeys), identities, deleted);
    }

    boolean isLocked(String displayName) {
        if (eligible == null) return false;
        String key = PlayerLabels.key(displayName);
        if (key.isEmpty()) return false;
        String stableKey = identities.get(key);
        // A known alias resolves to its stable key. Otherwise the normalised name is used
        // directly.
        if (stableKey != null) key = stableKey;
        // Deleted players are never locked.
        return !deleted.contains(key) && !eligible.contains(key);
    }

    /**
     * Without overflow every name is included. With overflow, only locked names are.
     */
    boolean includes(boolean overflow, String displayName) {
        return !overflow || isLocked(displayName);
    }
}
