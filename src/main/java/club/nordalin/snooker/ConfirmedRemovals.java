/*
 * Remembers match ids whose removal was saved so they stay hidden until restored; null ids are
 * ignored.
 */
package club.nordalin.snooker;

import java.util.HashSet;

final class ConfirmedRemovals {
    private final HashSet<String> removed = new HashSet<>();

    void saved(String matchId) {
        if (matchId != null) removed.add(matchId);
    }

    void restored(String matchId) {
        removed.remove(matchId);
    }

    boolean hides(String matchId) {
        return removed.contains(matchId);
    }
}
