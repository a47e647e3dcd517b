/*
 * Gives each match id a positive display number, stored in a private SharedPreferences file under
 * the prefix plus the id. assign numbers a batch of sessions oldest first, labelOrAssign numbers
 * one match on demand, and label only reads. Both writers are synchronized on the class and use
 * one more than the largest stored number, so numbers keep rising and a stored number is not
 * handed out again.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Assigns increasing, app-local display numbers to matches, ordered by their last event time. The
 * match id remains the real identity; a number, once stored, is never handed out again.
 */
final class MatchDisplayNumbers {
    private static final String STORE = "match-display-numbers-v1";
    private static final String PREFIX = "match:";

    private MatchDisplayNumbers() {
    }

    /**
     * Example: stored numbers reach 7 and two unnumbered sessions last changed at 200 and 100 ms;
     * the one at 100 gets 8 and the one at 200 gets 9. Sessions that are null, have a null or
     * empty id, or are already stored get nothing.
     */
    static synchronized void assign(Context context, SyncStore.SessionInfo[] sessions) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        ArrayList<SyncStore.SessionInfo> unnumbered = new ArrayList<>();
        if (sessions != null) {
            for (SyncStore.SessionInfo session : sessions) {
                if (session != null && session.id != null && !session.id.isEmpty()
                        && !store.contains(PREFIX + session.id)) {
                    unnumbered.add(session);
                }
            }
        }
        if (unnumbered.isEmpty()) {
            return;
        }
        // Only Long values under the prefix count toward the maximum; other keys in the file are
        // ignored.
        Map<String, ?> existing = store.getAll();
        long maximum = 0L;
        for (Map.Entry<String, ?> entry : existing.entrySet()) {
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof Long) {
                maximum = Math.max(maximum, (Long) entry.getValue());
            }
        }
        unnumbered.sort(Comparator.comparingLong((SyncStore.SessionInfo session) -> session.lastEventMs)
                .thenComparing(session -> session.id));
        // Holds the keys numbered in this pass, so an id repeated in the input array gets a single
        // number.
        HashSet<String> requested = new HashSet<>();
        SharedPreferences.Editor editor = null;
        for (SyncStore.SessionInfo session : unnumbered) {
            String key = PREFIX + session.id;
            if (existing.containsKey(key) || !requested.add(key)) {
                continue;
            }
            if (maximum == Long.MAX_VALUE) {
                throw new IllegalStateException("Match display numbers exhausted");
            }
            if (editor == null) {
                editor = store.edit();
            }
            editor.putLong(key, ++maximum);
        }
        // The new numbers are written together by one apply, and only when at least one was added.
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * Numbers start at 1, so a stored 0 and a missing key both give an empty label.
     */
    static String label(Context context, String matchId) {
        if (matchId == null || matchId.isEmpty()) {
            return "";
        }
        long number = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getLong(PREFIX + matchId, 0L);
        return number > 0L ? "#" + number : "";
    }

    /**
     * Returns the stored label when there is one; otherwise stores the number after the largest
     * stored one and returns it, throwing IllegalStateException if that maximum is already
     * Long.MAX_VALUE.
     */
    static synchronized String labelOrAssign(Context context, String matchId) {
        String existing = label(context, matchId);
        if (!existing.isEmpty() || matchId == null || matchId.isEmpty()) {
            return existing;
        }
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        long maximum = 0L;
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof Long) {
                maximum = Math.max(maximum, (Long) entry.getValue());
            }
        }
        if (maximum == Long.MAX_VALUE) {
            throw new IllegalStateException("Match display numbers exhausted");
        }
        long assigned = maximum + 1L;
        store.edit().putLong(PREFIX + matchId, assigned).apply();
        return "#" + assigned;
    }
}
