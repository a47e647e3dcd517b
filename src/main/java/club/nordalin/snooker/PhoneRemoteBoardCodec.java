/*
 * Turns JSON objects into validated `PhoneRemoteBoard` instances, and advances a sampled JSON
 * snapshot's running clocks to a later time. `read` supplies defaults for missing optional keys
 * and leaves the range checks to the board constructors. `at` works on a copy and removes the
 * sampling timestamp.
 */
package club.nordalin.snooker;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneRemoteBoardCodec {
    /**
     * Null input gives null. Required keys are read with `get*` and throw when missing, while
     * optional keys fall back to the board defaults.
     */
    static PhoneRemoteBoard read(JSONObject object) throws Exception {
        if (object == null) return null;
        JSONArray balls = object.optJSONArray("breakBalls");
        // The length is checked before any element is read, so a wrong-size array fails early.
        int[] breakBalls = new int[balls == null ? 0 : balls.length()];
        if (breakBalls.length != 0 && breakBalls.length != 7) throw new IllegalArgumentException("Invalid remote palette");
        for (int i = 0; i < breakBalls.length; i++) breakBalls[i] = balls.getInt(i);
        PhoneRemoteBoard.Details details = new PhoneRemoteBoard.Details(
                object.optLong("shotRemainingMillis", -1),
                object.optLong("matchElapsedMillis", -1),
                object.optBoolean("frameClockRunning", false),
                object.optBoolean("shotClockRunning", false),
                object.optBoolean("matchClockRunning", false),
                object.optString("breaks1", ""), object.optString("breaks2", ""),
                object.optString("decisionKind", ""), object.optString("playLabel", ""),
                object.optString("shotState", ""), object.optInt("breakPoints", 0),
                breakBalls, object.optLong("shotLimitMillis", -1), pair(object, "blueLastResults"),
                pair(object, "highestBreaks"), object.optString("resultLabel", ""),
                object.optInt("resultWinner", -1));
        // The decision points default to the same object's "points1" and "points2" values.
        return new PhoneRemoteBoard(object.getString("p1"), object.getString("p2"),
                object.getString("flag1"), object.getString("flag2"), object.getInt("points1"),
                object.getInt("points2"), object.getInt("frames1"), object.getInt("frames2"),
                object.getInt("maxFrames"), object.getBoolean("bestOf"), object.getInt("activePlayer"),
                object.getString("status"), object.optString("mode", "SNOOKER"),
                object.optLong("remainingMillis", -1), object.optString("decisionTitle", ""),
                object.optInt("decisionWinner", -1), object.optInt("decisionPoints1", object.getInt("points1")),
                object.optInt("decisionPoints2", object.getInt("points2")), details,
                object.optInt("redsRemaining", -1));
    }

    /**
     * A missing key gives {-1, -1}; any length other than 2 throws.
     */
    private static int[] pair(JSONObject object, String name) throws Exception {
        JSONArray pair = object.optJSONArray(name);
        if (pair == null) return new int[]{-1,-1};
        if (pair.length() != 2) throw new IllegalArgumentException("Invalid remote result pair");
        return new int[]{pair.getInt(0),pair.getInt(1)};
    }

    /** Copies a sampled snapshot and advances its running clocks to the given time. */
    static JSONObject at(JSONObject source, long now) throws Exception {
        if (source == null) return null;
        // Round-tripping through text gives an independent copy, so `source` is left untouched.
        JSONObject frozen = new JSONObject(source.toString());
        // A missing "sampledAtElapsed" gives a delta of 0, and `now` earlier than the sample is
        // clamped to 0. Example: sampled at 10_000, now 12_500, so a running 30_000 ms frame clock
        // becomes 27_500.
        long delta = Math.max(0, now - frozen.optLong("sampledAtElapsed", now));
        for (String[] pair : new String[][]{{"remainingMillis","frameClockRunning"},
                {"shotRemainingMillis","shotClockRunning"}}) {
            long value = frozen.optLong(pair[0], -1);
            if (value >= 0 && frozen.optBoolean(pair[1], false))
                frozen.put(pair[0], Math.max(0, value - delta));
        }
        // The match clock counts up, with no lower clamp needed.
        long match = frozen.optLong("matchElapsedMillis", -1);
        if (match >= 0 && frozen.optBoolean("matchClockRunning", false))
            frozen.put("matchElapsedMillis", match + delta);
        // Without the timestamp, calling `at` again on the result gives a delta of 0.
        frozen.remove("sampledAtElapsed");
        return frozen;
    }
}
