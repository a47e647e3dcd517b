/*
 * Turns key-down and key-up events from external remote devices into scoring actions, telling
 * apart short presses, long presses and a two-key pause chord. onDown and onUp record and consume
 * presses in the held map, keyed by device and key code. poll fires long-press actions once their
 * time has passed, and nextDeadlineMillis tells the caller when to poll next. onDown, onUp and
 * poll pass through useContext, so a newer context generation drops held keys and events from an
 * older generation are discarded. A chord is tracked per device in pauseChords until both of its
 * keys are released.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Pure physical-key behaviour shared by all remote device controls. */
public final class SnookerRemote {
    public enum Action { POT_1, POT_2, POT_3, POT_4, POT_5, POT_6, POT_7, FOUL_4, FOUL_5, FOUL_6, FOUL_7,
            PLAY_SWITCH, MENU_PAUSE, UNDO, END_FRAME, FREE_BALL_CONFIRM, REDS_MINUS_CANCEL, REDS_PLUS_CONFIRM, TOGGLE_PAUSE,
            CONTROL_RERACK, CONTROL_END_MATCH, CONTROL_CANCEL_MATCH, CONTROL_EDIT_SCORE, CONTROL_MATCH_LOG }

    /**
     * Long-press result returned by poll, carrying the device, key and generation of the press
     * that fired so the caller can route or discard it.
     */
    public static final class Trigger {
        public final String deviceIdentity;
        public final int keyCode;
        public final Action action;
        public final long contextGeneration;
        private Trigger(Held held, Action action) {
            this.deviceIdentity = held.device; this.keyCode = held.keyCode;
            this.action = action; this.contextGeneration = held.context;
        }
    }

    /**
     * Hold time at which a press counts as long; both elapsedLong and nextDeadlineMillis measure
     * against it.
     */
    public static final long LONG_PRESS_MILLIS = 650L;
    /**
     * Largest gap, from the first reds key's down time to the second key's event time, for the two
     * to form the pause chord.
     */
    public static final long PAUSE_CHORD_WINDOW_MILLIS = 180L;
    /**
     * Caps both held presses and active chords, bounding memory when downs arrive without matching
     * ups.
     */
    public static final int MAX_HELD = 64;

    private static final int KEY_REDS_PLUS = 155;
    private static final int KEY_REDS_MINUS = 156;
    /**
     * Matches either of two device-name tokens, the first allowing optional dots, only when not
     * inside a longer run of letters or digits, ignoring case.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?:^|[^\\p{L}\\p{N}])(?:B\\.?O\\.?W|SNOOKERON)(?:$|[^\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Key for held; equals and hashCode agree on device and key, so a second down for the same
     * pair finds the existing entry.
     */
    private static final class Identity {
        final String device;
        final int key;

        Identity(String device, int key) {
            this.device = device;
            this.key = key;
        }

        @Override public int hashCode() {
            int result = device.hashCode();
            return 31 * result + key;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Identity)) return false;
            Identity identity = (Identity) other;
            return key == identity.key && device.equals(identity.device);
        }
    }

    /**
     * One pressed key; fired marks that it already produced its action (short press, chord or long
     * press), so onUp and poll return nothing more for it.
     */
    private static final class Held {
        final String device;
        final int keyCode;
        final long started;
        final long context;
        boolean fired;

        Held(String device, int keyCode, long started, long context) {
            this.device = device;
            this.keyCode = keyCode;
            this.started = started;
            this.context = context;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so poll returns triggers in the order the keys went
     * down.
     */
    private final Map<Identity, Held> held = new LinkedHashMap<>();
    /**
     * Per device, the reds key codes of an active chord mapped to their down times; the device
     * entry is removed once both keys are released.
     */
    private final Map<String, Map<Integer, Long>> pauseChords = new LinkedHashMap<>();
    private long context;
    private boolean hasContext;
    private boolean dialogContext;

    /**
     * Switching mode drops held presses because holdOnly and longAction answer differently per
     * mode, so a press begun under one rule set could otherwise fire under the other; setting the
     * same value keeps them.
     */
    public void setDialogContext(boolean dialog) {
        if (dialogContext == dialog) return;
        held.clear();
        dialogContext = dialog;
    }

    public static boolean isSupportedName(String name) {
        return name != null && NAME.matcher(name).find();
    }

    /**
     * Fixed table of supported key codes; null makes onDown and onUp ignore the key. Codes 144 and
     * 160 also have separate long actions in longAction.
     */
    public static Action actionForKey(int key) {
        switch (key) {
            case 144: return Action.PLAY_SWITCH;
            case 160: return Action.MENU_PAUSE;
            case 158: return Action.POT_1;
            case 147: return Action.POT_2;
            case 146: return Action.POT_3;
            case 145: return Action.POT_4;
            case 150: return Action.POT_5;
            case 149: return Action.POT_6;
            case 148: return Action.POT_7;
            case 157: return Action.FOUL_4;
            case 153: return Action.FOUL_5;
            case 152: return Action.FOUL_6;
            case 151: return Action.FOUL_7;
            case 67: return Action.FREE_BALL_CONFIRM;
            case KEY_REDS_PLUS: return Action.REDS_PLUS_CONFIRM;
            case KEY_REDS_MINUS: return Action.REDS_MINUS_CANCEL;
            default: return null;
        }
    }

    /**
     * Returns an action at once only for keys with no long-press meaning; others wait for onUp or
     * poll. Example outside a dialog: reds-minus down at 1000, then reds-plus with event time 1100
     * gives TOGGLE_PAUSE, since 100 ≤ 180, and marks both presses fired.
     */
    public Action onDown(String deviceIdentity, int keyCode, int repeatCount, long downTimeMillis,
                         long eventTimeMillis, long contextGeneration) {
        if (!useContext(contextGeneration)) return null;
        // Auto-repeat downs are dropped, so holding a key never re-adds it.
        if (repeatCount != 0 || !validDevice(deviceIdentity)) return null;
        if (downTimeMillis < 0L || eventTimeMillis < downTimeMillis || actionForKey(keyCode) == null) {
            return null;
        }
        // While a pause chord is active on this device, further reds presses are absorbed.
        if (isRedKey(keyCode) && pauseChords.containsKey(deviceIdentity)) {
            // Stores the new down time so releaseConsumed can match and swallow this key's later
            // release.
            pauseChords.get(deviceIdentity).put(keyCode, Long.valueOf(downTimeMillis));
            return null;
        }
        Identity identity = new Identity(deviceIdentity, keyCode);
        // A second down for a key already held, or past MAX_HELD, is ignored, which keeps the
        // first press's start time.
        if (held.containsKey(identity) || held.size() >= MAX_HELD) return null;
        Held current = new Held(deviceIdentity, keyCode, downTimeMillis, contextGeneration);
        held.put(identity, current);
        if (!dialogContext && isRedKey(keyCode)) {
            int opposite = keyCode == KEY_REDS_PLUS ? KEY_REDS_MINUS : KEY_REDS_PLUS;
            Held other = held.get(new Identity(deviceIdentity, opposite));
            // The partner must be unfired and pressed at most PAUSE_CHORD_WINDOW_MILLIS before;
            // the event time check rejects a partner that appears to start later.
            if (other != null && !other.fired
                    && eventTimeMillis >= other.started
                    && eventTimeMillis - other.started <= PAUSE_CHORD_WINDOW_MILLIS) {
                // With the chord table full, the press stays held as an ordinary unfired press.
                if (pauseChords.size() >= MAX_HELD) return null;
                current.fired = true;
                other.fired = true;
                Map<Integer, Long> chord = new LinkedHashMap<>();
                chord.put(other.keyCode, Long.valueOf(other.started));
                chord.put(keyCode, Long.valueOf(downTimeMillis));
                pauseChords.put(deviceIdentity, chord);
                return Action.TOGGLE_PAUSE;
            }
        }
        // Keys with a long action return nothing yet; their result comes from onUp or poll.
        if (longAction(keyCode) != null) return null;
        current.fired = true;
        return actionForKey(keyCode);
    }

    /**
     * The up must carry the same down time as the held entry, so a release belonging to another
     * press is ignored. The entry is removed before the canceled, clock and fired checks, so any
     * matching up ends the press.
     */
    public Action onUp(String deviceIdentity, int keyCode, long downTimeMillis, long eventTimeMillis,
                       boolean canceled, long contextGeneration) {
        // Checked before the context so a chord key's release is swallowed even after a generation
        // change cleared held.
        if (releaseConsumed(deviceIdentity, keyCode, downTimeMillis)) return null;
        if (!useContext(contextGeneration)) return null;
        if (!validDevice(deviceIdentity) || actionForKey(keyCode) == null) return null;
        Identity identity = new Identity(deviceIdentity, keyCode);
        Held current = held.get(identity);
        if (current == null || downTimeMillis != current.started) return null;
        held.remove(identity);
        if (canceled || eventTimeMillis < current.started || current.fired) return null;
        // Hold-only keys fire only through poll, so their release yields nothing, even when held
        // past the long-press time.
        if (holdOnly(keyCode)) return null;
        // Example for key 144: down at 0 and up at 700 gives UNDO since 700 ≥ 650; up at 300 gives
        // PLAY_SWITCH.
        return elapsedLong(current, eventTimeMillis) ? longAction(keyCode) : actionForKey(keyCode);
    }

    /**
     * Each long press fires once because fired is set here; keys without a long action are
     * skipped.
     */
    public List<Trigger> poll(long nowMillis, long contextGeneration) {
        if (!useContext(contextGeneration)) return Collections.emptyList();
        List<Trigger> out = null;
        for (Held current : held.values()) {
            if (current.fired || !elapsedLong(current, nowMillis)) continue;
            Action action = longAction(current.keyCode);
            if (action == null) continue;
            current.fired = true;
            if (out == null) out = new ArrayList<>();
            out.add(new Trigger(current, action));
        }
        // Returns the shared empty list when nothing fired, avoiding an allocation per poll.
        return out == null ? Collections.<Trigger>emptyList() : Collections.unmodifiableList(out);
    }

    /**
     * Earliest time at which poll would fire, or -1 when no unfired key with a long action is
     * held; the addition saturates at Long.MAX_VALUE instead of overflowing.
     */
    public long nextDeadlineMillis() {
        long next = Long.MAX_VALUE;
        boolean found = false;
        for (Held current : held.values()) {
            if (current.fired || longAction(current.keyCode) == null) continue;
            long deadline = current.started > Long.MAX_VALUE - LONG_PRESS_MILLIS
                    ? Long.MAX_VALUE : current.started + LONG_PRESS_MILLIS;
            if (deadline < next) next = deadline;
            found = true;
        }
        return found ? next : -1L;
    }

    public int heldCount() { return held.size(); }

    /**
     * Keeps pauseChords, so chord key releases are still swallowed; cancelAllDevices clears both
     * maps.
     */
    public void cancelAll() { held.clear(); }

    public void cancelAllDevices() { held.clear(); pauseChords.clear(); }

    /**
     * Returns true for any reds key on a device with an active chord, even when the down time
     * differs, so stray releases are absorbed until the chord ends; only a matching release
     * removes that key from the chord.
     */
    public boolean releaseConsumed(String deviceIdentity, int keyCode, long downTimeMillis) {
        Map<Integer, Long> chord = pauseChords.get(deviceIdentity);
        if (chord == null || !isRedKey(keyCode)) return false;
        Long downTime = chord.get(Integer.valueOf(keyCode));
        if (downTime != null && downTime.longValue() == downTimeMillis) {
            chord.remove(Integer.valueOf(keyCode));
            held.remove(new Identity(deviceIdentity, keyCode));
            if (chord.isEmpty()) pauseChords.remove(deviceIdentity);
        }
        return true;
    }

    /**
     * Null is a no-op; otherwise clears both the chord and the held presses of that one device.
     */
    public void cancelDevice(String deviceIdentity) {
        if (deviceIdentity == null) return;
        pauseChords.remove(deviceIdentity);
        Iterator<Held> iterator = held.values().iterator();
        while (iterator.hasNext()) {
            if (deviceIdentity.equals(iterator.next().device)) iterator.remove();
        }
    }

    /**
     * A lower generation returns false so the event is dropped; an equal one passes and keeps the
     * held presses.
     */
    private boolean useContext(long nextContext) {
        if (hasContext && nextContext < context) return false;
        // Older generations are ignored; a new generation drops all held keys.
        if (!hasContext || context != nextContext) {
            held.clear();
            context = nextContext;
            hasContext = true;
        }
        return true;
    }

    /**
     * Identities must be 1 to 256 characters long.
     */
    private static boolean validDevice(String identity) {
        return identity != null && !identity.isEmpty() && identity.length() <= 256;
    }

    private static boolean elapsedLong(Held key, long nowMillis) {
        // The first check rejects a time earlier than the start, which would otherwise give a
        // negative difference or, with extreme values, overflow.
        return nowMillis >= key.started
                && nowMillis - key.started >= LONG_PRESS_MILLIS;
    }

    private static boolean isRedKey(int key) {
        return key == KEY_REDS_PLUS || key == KEY_REDS_MINUS;
    }

    private boolean holdOnly(int key) {
        // Foul keys, and outside dialogs the free-ball and reds keys, act only on a long press.
        return key == 157 || key == 153
                || key == 152
                || key == 151
                || !dialogContext && (key == 67 || isRedKey(key));
    }

    /**
     * Keys 144 and 160 map to distinct long actions, hold-only keys reuse their own action, and
     * all others have none.
     */
    private Action longAction(int key) {
        if (key == 144) return Action.UNDO;
        if (key == 160) return Action.END_FRAME;
        return holdOnly(key) ? actionForKey(key) : null;
    }
}
