/*
 * Tracks one expiry cue, identified by a required non-empty key, with its claimed and started
 * flags read and set under the object lock.
 */
package club.nordalin.snooker;

/** One-shot identity of a shot-expiry cue: whether its deadline was claimed and its sound started. */
final class TimedExpiryCue {
    static final long VOICE_CLEARANCE_MILLIS = 10554;

    final String key;
    private boolean claimed;
    private boolean started;

    TimedExpiryCue(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("Expiry identity required");
        this.key = key;
    }

    synchronized boolean claimDeadline() {
        // Only the first call returns true.
        if (claimed) return false;
        claimed = true;
        return true;
    }

    synchronized boolean deadlineClaimed() { return claimed; }

    synchronized void markStarted() { started = true; }

    synchronized boolean started() { return started; }

    static boolean shouldPrepare(long remaining, boolean terminal, boolean claimed) {
        // A cue is prepared within the last 6 s, and a non-terminal one needs more than 5 s left.
        // For example, 5500 ms qualifies either way, while 4000 ms qualifies only when terminal.
        return !claimed && remaining > 0
                && remaining <= 6000
                && (terminal || remaining > 5000);
    }
}
