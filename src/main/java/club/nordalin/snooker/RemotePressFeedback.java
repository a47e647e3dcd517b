/*
 * Tracks one press of an on-screen remote control for animation. begin and release stamp times,
 * fill grows with hold time, and opacity fades over RELEASE_MILLIS after release. blueResult reads
 * a blue-attempt event into 1 (true), 0 (false) or -1 (not such an event, or a malformed payload).
 */
package club.nordalin.snooker;

final class RemotePressFeedback {
    static final long RELEASE_MILLIS = 160L;

    private long began = -1L, released = -1L;

    void begin(long at) { began = at; released = -1L; }
    /**
     * Ignored before begin or after a first release, so the first release time is kept.
     */
    void release(long at) { if (began >= 0L && released < 0L) released = at; }
    void cancel() { began = -1L; released = -1L; }
    boolean held() { return began >= 0L && released < 0L; }
    boolean visible(long now) {
        return began >= 0L && (released < 0L || now - released < RELEASE_MILLIS);
    }
    float fill(long now) {
        if (began < 0L) return 0f;
        long end = released >= 0L ? released : now;
        // Fill reaches full after 650 ms and never shows below 0.08. Example: released 325 ms
        // after begin gives 0.5.
        return Math.min(1f, Math.max(.08f, (end - began) / 650f));
    }
    float opacity(long now) {
        if (!visible(now)) return 0f;
        return released < 0L ? 1f
                : Math.max(0f, 1f - (now - released) / (float) RELEASE_MILLIS);
    }

    static int blueResult(String type, Object[] payload) {
        if (!"BLUE_ATTEMPT".equals(type)
                && !"BLUE_ATTEMPT_V2".equals(type)) return -1;
        return payload != null && payload.length > 0
                && payload[0] instanceof Boolean
                ? Boolean.TRUE.equals(payload[0]) ? 1 : 0 : -1;
    }
}
