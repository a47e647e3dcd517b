/*
 * Rebuilds a match engine from a stored account journal and compares journal commands
 * structurally. replay first checks that the list length matches the expected head revision. It
 * then walks the commands in order: the first must be CREATE and builds the engine, and each later
 * one is applied to that engine in place. same and sameValue compare two commands field by field
 * with number- and array-aware equality. prefix uses them to test whether two command lists agree
 * over their shared length.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Deterministic validation and replay helpers for one account match history. */
public final class AccountHistory {
    private AccountHistory() {
    }

    /**
     * Returns an engine whose clock is pinned to the last command's timestamp. Any runtime failure
     * during checking or replay, including a bad cast of an argument, is rethrown as an
     * IOException, so callers see one checked error type.
     */
    public static MatchEngine replay(String expectedMatchId, List<SyncStore.Command> commands, long expectedHead)
            throws IOException {
        // A head of n means revisions 0 through n, so exactly n + 1 commands are required; for
        // example, head 2 needs three commands.
        if (expectedHead < 0 || expectedHead >= Integer.MAX_VALUE
                || commands.size() != expectedHead + 1L) {
            throw new IOException("Incomplete account match history.");
        }

        HashSet<String> ids = new HashSet<>();
        MatchEngine engine = null;
        long previousTime = -1L;
        try {
            for (int i = 0; i < commands.size(); i++) {
                SyncStore.Command c = commands.get(i);
                // The command at index i must name base revision i - 1, so the CREATE at index 0
                // carries -1. A repeated id, a foreign match id, or a timestamp earlier than the
                // previous one rejects the whole journal.
                if (c == null || !expectedMatchId.equals(c.matchId) || c.id == null
                        || !ids.add(c.id) || c.args == null || c.baseRevision != i - 1
                        || c.occurredAtMs < previousTime) {
                    throw new IllegalArgumentException("Invalid journal sequence");
                }
                previousTime = c.occurredAtMs;
                if (i == 0) {
                    if (!"CREATE".equals(c.type)) {
                        throw new IllegalArgumentException("Missing CREATE");
                    }
                    // Seven arguments is the legacy two-player form. In the form with ten or more,
                    // index 9 holds the teams and 7 and 8 the mode and format names. The optional
                    // indexes 10 and 11 hold the rules version (default 1) and the handicap
                    // (default two zeros). Eight or nine arguments fall through to the rejection.
                    if (c.args.length == 7) {
                        engine = MatchCommands.createLegacy(new String[]{
                                        (String) c.args[0], (String) c.args[1]},
                                number(c.args[2]), number(c.args[3]), number(c.args[4]),
                                c.occurredAtMs);
                    } else if (c.args.length >= 10) {
                        String[][] teams = (String[][]) c.args[9];
                        engine = MatchCommands.create(teams,
                                MatchEngine.Mode.valueOf((String) c.args[7]),
                                MatchEngine.Format.valueOf((String) c.args[8]),
                                number(c.args[2]), number(c.args[3]), number(c.args[4]),
                                c.occurredAtMs, c.args.length >= 11 ? number(c.args[10]) : 1,
                                c.args.length >= 12 ? (int[]) c.args[11] : new int[2]);
                    } else {
                        throw new IllegalArgumentException("Unknown CREATE");
                    }
                } else {
                    if ("CREATE".equals(c.type)) {
                        throw new IllegalArgumentException("Repeated CREATE");
                    }
                    MatchCommands.applyReplayInPlace(engine, c.type, c.args, c.occurredAtMs);
                }
            }
            // The supplier returns the final journal time, so the rebuilt engine reads time as of
            // its last recorded command.
            final long lastTime = previousTime;
            engine.useClock(() -> lastTime);
            return engine;
        } catch (RuntimeException error) {
            throw new IOException(
                    "The account match journal could not be verified. Saved matches are kept.",
                    error);
        }
    }

    /**
     * Accepts only a Number whose int conversion equals its double value: 3.0 gives 3, but 2.5
     * throws, and so does 3e10, whose int conversion clamps to a different value; a String such as
     * "3" also throws.
     */
    private static int number(Object value) {
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()) {
            return ((Number) value).intValue();
        }
        throw new IllegalArgumentException("Invalid number");
    }

    /**
     * Every persisted field except originalRequestJson takes part, with args compared through
     * sameValue, so Integer 3 and Double 3.0 count as equal.
     */
    public static boolean same(SyncStore.Command a, SyncStore.Command b) {
        return Objects.equals(a.id, b.id)
                && Objects.equals(a.matchId, b.matchId)
                && Objects.equals(a.type, b.type)
                && a.baseRevision == b.baseRevision
                && a.occurredAtMs == b.occurredAtMs
                && a.clockProtocolVersion == b.clockProtocolVersion
                && sameValue(a.args, b.args);
    }

    /**
     * Null equals only null. Any two Numbers compare by double value with Double.compare, so NaN
     * equals NaN and 0.0 differs from -0.0. Arrays of any component type compare element by
     * element, recursively, so an int[] and an Object[] holding the same numbers match. Everything
     * else uses equals.
     */
    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            if (Array.getLength(a) != Array.getLength(b)) {
                return false;
            }
            for (int i = 0; i < Array.getLength(a); i++) {
                if (!sameValue(Array.get(a, i), Array.get(b, i))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }

    /**
     * Only the common length is compared, so an empty or shorter list counts as a prefix in either
     * direction.
     */
    static boolean prefix(List<SyncStore.Command> known, List<SyncStore.Command> replayed) {
        for (int i = 0; i < Math.min(known.size(), replayed.size()); i++) {
            if (!same(known.get(i), replayed.get(i))) {
                return false;
            }
        }
        return true;
    }
}
