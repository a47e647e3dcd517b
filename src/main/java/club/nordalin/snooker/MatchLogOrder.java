package club.nordalin.snooker;

import java.util.Arrays;

/** Shared deterministic ordering for match log rows. */
final class MatchLogOrder {
    private MatchLogOrder() {
    }

    /** Orders rows by time, or by actor first when actorSort is set. */
    static int[] indices(long[] timesMillis, String[] actors, boolean actorSort, boolean ascending) {
        // Passes an all-null events column, which compares as empty, and no ranks.
        return indices(timesMillis, actors, new String[timesMillis.length],
                null, actorSort ? 1 : 0, ascending);
    }

    /**
     * Orders rows by mode: 0 by time, 1 by actor, 2 by event, 3 by rank; each falls back to time
     * and then to the original index, so equal rows keep a stable order.
     */
    static int[] indices(long[] timesMillis, String[] actors, String[] events,
                               int[] ranks, int mode, boolean ascending) {
        // Every column must have one entry per row. Ranks may be null. The mode must be 0 to 3.
        if (timesMillis.length != actors.length || events.length != timesMillis.length
                || ranks != null && ranks.length != timesMillis.length
                || mode < 0 || mode > 3) {
            throw new IllegalArgumentException("Mismatched log columns");
        }
        // Indices are boxed so a comparator can be used; object sorting keeps equal elements in
        // order.
        Integer[] view = new Integer[timesMillis.length];
        for (int i = 0; i < view.length; i++) {
            view[i] = i;
        }
        Arrays.sort(view, (first, second) -> {
            if (mode == 1 || mode == 2) {
                String[] groups = mode == 1 ? actors : events;
                String leftName = groups[first] == null ? "" : groups[first];
                String rightName = groups[second] == null ? "" : groups[second];
                // Case-insensitive, and a null name counts as empty.
                int name = leftName.compareToIgnoreCase(rightName);
                if (name != 0) {
                    return ascending ? name : -name;
                }
            }
            // A negative or absent rank counts as unranked. Unranked rows go last in either
            // direction.
            if (mode == 3) {
                int leftRank = ranks == null ? -1 : ranks[first];
                int rightRank = ranks == null ? -1 : ranks[second];
                boolean leftUnranked = leftRank < 0;
                boolean rightUnranked = rightRank < 0;
                if (leftUnranked != rightUnranked) {
                    return leftUnranked ? 1 : -1;
                }
                if (!leftUnranked) {
                    int byRank = Integer.compare(leftRank, rightRank);
                    if (byRank != 0) {
                        return ascending ? byRank : -byRank;
                    }
                }
            }
            long left = timesMillis[first];
            long right = timesMillis[second];
            // Rows without a timestamp always sort after timestamped ones.
            if ((left <= 0L) != (right <= 0L)) {
                return left > 0L ? -1 : 1;
            }
            // Two untimed rows tie on time.
            int byTime = left > 0L ? Long.compare(left, right) : 0;
            if (byTime != 0) {
                // ascending only reverses time in mode 0. In the other modes the time fallback is
                // always oldest first.
                return mode == 0 ? (ascending ? byTime : -byTime) : byTime;
            }
            // The index tie-break makes the comparator total, so equal rows keep their input
            // order.
            return Integer.compare(first, second);
        });
        int[] result = new int[view.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = view[i];
        }
        return result;
    }
}
