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
     * Names can be hidden only when the recorded capacity belongs to the current plan and the
     * players used reach the plan's limit. A negative (unlimited) limit keeps the whole roster
     * visible.
     */
    static PlayerOverflowFilter create(
            String plan, int playerLimit, String capacityPlan, int playersUsed,
            Collection<String> eligibleKeys, SyncStore.PlayerPreference[] preferences) {
        // plan must be non-null. Fewer players used than the limit keeps everyone visible.
        if (playerLimit < 0 || !plan.equals(capacityPlan)
            || eligibleKeys == null || playersUsed < playerLimit) return EMPTY;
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
