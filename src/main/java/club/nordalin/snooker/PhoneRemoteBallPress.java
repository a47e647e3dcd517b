package club.nordalin.snooker;

/** Tracks whether a remote ball press has been held long enough to count. */
final class PhoneRemoteBallPress {
    static final long HELD_REPEAT_MS = 650L;

    private boolean immediate;
    private long down = -1L;

    /** Returns true when this event already produced the one-shot action. */
    boolean begin(long now, boolean available) {
        // When unavailable the action fires at once and no hold is tracked.
        immediate = !available;
        down = available ? now : -1L;
        return immediate;
    }

    boolean immediate() { return immediate; }

    /** Returns true once the press has lasted at least 0.65 seconds; quick taps return false. */
    boolean complete(long now) {
        // Example: down at 1000 gives false at 1649 and true at 1650. Clearing down fires once per
        // press.
        if (down < 0L || now < down || now - down < HELD_REPEAT_MS) return false;
        down = -1L;
        return true;
    }

    void cancel() { down = -1L; }
}
