/*
 * Reads a journal state to decide whether the match is over, whether play sits between frames, and
 * which frame score to show.
 */
package club.nordalin.snooker;

final class MarkerPadResult {

    private MarkerPadResult() {
    }

    static boolean finished(MarkerPadJournal.State s, String finalMode, int raceLength, boolean shootOut) {
        if (s == null) return false;
        if (s.ended) return true;
        int raceTo = Math.max(1, raceLength);
        int hits = s.frames(0);
        int guests = s.frames(1);
        if ("SHOOT_OUT".equals(finalMode) || "SNOOKER_900".equals(finalMode)) {
            return hits + guests >= 1;
        }
        // With shootOut set, one side needs a majority, 4 when raceLength is 7; otherwise
        // raceLength frames in total must be played.
        return shootOut ? Math.max(hits, guests) >= raceTo / 2 + 1 : hits + guests >= raceTo;
    }

    static boolean frameInterval(MarkerPadJournal.State s) {
        return s != null && !s.ended && !s.frameStarted
                && s.lastCompletedFrameOrdinal > 0
                && s.frameOrdinal > s.lastCompletedFrameOrdinal;
    }

    static int points(MarkerPadJournal.State s, int side) {
        return !s.ended && s.lastCompletedFrameOrdinal > 0
                ? s.lastCompletedPoints(side) : s.points(side);
    }
}
