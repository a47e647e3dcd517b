/*
 * Tracks, per thread, whether a tap has already produced its response sound, using a stack of
 * nested scopes. A nested scope inherits emitted from its parent, delivered() marks the whole
 * chain, and pending() is true outside any scope.
 */
package club.nordalin.snooker;

/**
 * Scopes at most one response sound to a user-initiated tap.
 */
final class TapFeedbackScope implements AutoCloseable {
    private static final ThreadLocal<TapFeedbackScope> CURRENT = new ThreadLocal<>();

    private final TapFeedbackScope parent;
    private boolean emitted;
    private boolean closed;

    private TapFeedbackScope() {
        parent = CURRENT.get();
        emitted = parent != null && parent.emitted;
        CURRENT.set(this);
    }

    static TapFeedbackScope begin() {
        return new TapFeedbackScope();
    }

    static boolean pending() {
        TapFeedbackScope scope = CURRENT.get();
        return scope == null || !scope.emitted;
    }

    static void delivered() {
        for (TapFeedbackScope scope = CURRENT.get(); scope != null; scope = scope.parent) {
            scope.emitted = true;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        // Scopes must close innermost first; a repeated close is ignored.
        if (CURRENT.get() != this) {
            throw new IllegalStateException("Click feedback scopes must close in order");
        }
        CURRENT.set(parent);
        closed = true;
    }
}
