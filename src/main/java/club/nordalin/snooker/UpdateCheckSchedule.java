package club.nordalin.snooker;

/** Schedules update checks; repeated failures back off up to five minutes. */
final class UpdateCheckSchedule {
    static final long SUCCESS_INTERVAL = 15 * 60_000L;
    private int failures;
    private long next;
    /**
     * next starts at 0, so the first check is due at once.
     */
    boolean due(long nowMs) { return nowMs >= next; }
    void succeeded(long nowMs) {
        failures = 0;
        next = nowMs + SUCCESS_INTERVAL;
    }
    /**
     * Delays are 30, 60 and 120 s, then 240 s from the fourth failure on.
     */
    void failed(long nowMs) {
        failures = Math.min(failures + 1, 4);
        next = nowMs + Math.min(5L * 60_000L, 30_000L << (failures - 1));
    }
}
