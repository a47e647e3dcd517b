/*
 * Maps hardware key presses to named scoring actions. Each action has built-in key codes in
 * DEFAULTS, and a user may give any action one custom Binding by scan code or by key code alone.
 * resolve tries custom scan-code bindings first, then custom key-code-only bindings, then the
 * defaults of actions that have no custom binding. bind keeps each physical key tied to one custom
 * action by dropping earlier bindings for the same key. Only the custom map is instance state, so
 * serialising an instance carries just the user's overrides.
 */
package club.nordalin.snooker;

import android.view.KeyEvent;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteKeys implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String POT_1 = "POT_1";
    public static final String POT_2 = "POT_2";
    public static final String POT_3 = "POT_3";
    public static final String POT_4 = "POT_4";
    public static final String POT_5 = "POT_5";
    public static final String POT_6 = "POT_6";
    public static final String POT_7 = "POT_7";
    public static final String SWITCH = "SWITCH";
    public static final String UNDO = "UNDO";
    public static final String FOUL = "FOUL";
    public static final String FREE_BALL = "FREE_BALL";
    public static final String END_FRAME = "END_FRAME";
    public static final String SHOT_CONTROL = "SHOT_CONTROL";
    public static final String CLOCK_PAUSE = "CLOCK_PAUSE";
    /**
     * LinkedHashMap keeps insertion order, which fixes the order of ACTIONS and the order in which
     * resolve scans the defaults.
     */
    private static final Map<String, int[]> DEFAULTS = new LinkedHashMap<>();
    static {
        DEFAULTS.put(POT_1, new int[]{8, 145});
        DEFAULTS.put(POT_2, new int[]{9, 146});
        DEFAULTS.put(POT_3, new int[]{10, 147});
        DEFAULTS.put(POT_4, new int[]{11, 148});
        DEFAULTS.put(POT_5, new int[]{12, 149});
        DEFAULTS.put(POT_6, new int[]{13, 150});
        DEFAULTS.put(POT_7, new int[]{14, 151});
        DEFAULTS.put(SWITCH, new int[]{7, 144, 66, 160, 62});
        DEFAULTS.put(UNDO, new int[]{156, 69, 67, 158, 112});
        DEFAULTS.put(FOUL, new int[]{157, 81});   // numpad + and +
        DEFAULTS.put(FREE_BALL, new int[]{155, 17}); // numpad * and *
        DEFAULTS.put(END_FRAME, new int[]{154, 76});
        DEFAULTS.put(SHOT_CONTROL, new int[]{15, 152});
        DEFAULTS.put(CLOCK_PAUSE, new int[]{16, 153});
    }

    /**
     * Initialised after the static block, so it holds all 14 actions in the order they were put.
     */
    public static final String[] ACTIONS = DEFAULTS.keySet().toArray(new String[0]);
    /**
     * Holds at most one Binding per action. An action present here ignores all of its defaults.
     */
    private final Map<String, Binding> custom = new LinkedHashMap<>();

    /**
     * Example: POT_1 is custom-bound to scan 30 with key code 8. A press with scan 30 returns
     * POT_1 whatever its key code. A press of key 8 with scan 0 matches no key-only binding, and
     * POT_1's defaults are skipped, so the result is null. Unmatched presses also return null.
     */
    public String resolve(int keyCode, int scanCode) {
        if (scanCode > 0) {
            for (Map.Entry<String, Binding> entry : custom.entrySet()) {
                if (entry.getValue().scanCode == scanCode) return entry.getKey();
            }
        }
        for (Map.Entry<String, Binding> entry : custom.entrySet()) {
            Binding binding = entry.getValue();
            if (binding.scanCode == 0 && binding.keyCode == keyCode) return entry.getKey();
        }
        for (Map.Entry<String, int[]> entry : DEFAULTS.entrySet()) {
            // A custom binding replaces the action's defaults entirely, rather than adding to
            // them.
            if (custom.containsKey(entry.getKey())) continue;
            for (int code : entry.getValue()) if (code == keyCode) return entry.getKey();
        }
        return null;
    }

    public void bind(String action, int keyCode, int scanCode) {
        requireAction(action);
        // A scan code of 0 means a key-code-only binding, so at least one of the two codes must be
        // positive.
        if (keyCode < 0 || scanCode < 0 || keyCode == 0 && scanCode == 0)
            throw new IllegalArgumentException("A positive keyCode or scanCode is required");
        Iterator<Map.Entry<String, Binding>> iterator = custom.entrySet().iterator();
        while (iterator.hasNext()) {
            Binding existing = iterator.next().getValue();
            // A scan-code binding evicts any binding with the same scan code. A key-only binding
            // evicts only key-only bindings with the same key code, so a scan binding sharing that
            // key code survives.
            if (scanCode > 0 && existing.scanCode == scanCode
                    || scanCode == 0 && existing.scanCode == 0 && existing.keyCode == keyCode) {
                iterator.remove();
            }
        }
        // put also replaces any earlier binding for this same action.
        custom.put(action, new Binding(keyCode, scanCode));
    }

    public void clear(String action) {
        requireAction(action);
        // Removing the override brings the action's defaults back into effect.
        custom.remove(action);
    }

    public void reset() {
        custom.clear();
    }

    public boolean isCustom(String action) {
        requireAction(action);
        return custom.containsKey(action);
    }

    public String bindingLabel(String action) {
        requireAction(action);
        Binding binding = custom.get(action);
        if (binding != null) {
            return binding.scanCode > 0 ? "Scan " + binding.scanCode + " · "
                    + keyLabel(binding.keyCode) : keyLabel(binding.keyCode);
        }
        // Lists only the defaults that still resolve to this action. A key-only custom binding on
        // another action can take over a default code and hide it, leaving "Unassigned" once all
        // are taken.
        StringBuilder label = new StringBuilder();
        for (int code : DEFAULTS.get(action)) {
            // Passing scan 0 means only key-only custom bindings and the defaults can claim the
            // code.
            if (action.equals(resolve(code, 0))) {
                if (label.length() > 0) label.append(" / ");
                label.append(keyLabel(code));
            }
        }
        return label.length() == 0 ? "Unassigned" : label.toString();
    }

    private static void requireAction(String action) {
        if (!DEFAULTS.containsKey(action))
            throw new IllegalArgumentException("Unknown action: " + action);
    }

    /**
     * Digit and numpad ranges become numbers, a few keys get names, and any other code shows as
     * "Key n".
     */
    private static String keyLabel(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return Integer.toString(keyCode - KeyEvent.KEYCODE_0);
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            return "Num " + (keyCode - KeyEvent.KEYCODE_NUMPAD_0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR: return "*";
            case KeyEvent.KEYCODE_SLASH: return "/";
            case KeyEvent.KEYCODE_PLUS: return "+";
            case KeyEvent.KEYCODE_MINUS: return "−";
            case KeyEvent.KEYCODE_NUMPAD_ADD: return "Num +";
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return "Num −";
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return "Num *";
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return "Num /";
            case KeyEvent.KEYCODE_NUMPAD_DOT: return "Num .";
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Num Enter";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            case KeyEvent.KEYCODE_SPACE: return "Space";
            case KeyEvent.KEYCODE_ENTER: return "Enter";
            default: return "Key " + keyCode;
        }
    }

    /**
     * Immutable pair. A scanCode of 0 marks a key-code-only binding.
     */
    private static final class Binding implements Serializable {
        private static final long serialVersionUID = 1L;
        final int keyCode;
        final int scanCode;

        Binding(int keyCode, int scanCode) {
            this.keyCode = keyCode;
            this.scanCode = scanCode;
        }
    }
}
