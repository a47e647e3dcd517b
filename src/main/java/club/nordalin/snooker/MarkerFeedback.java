/*
 * Maps feedback kinds to vibration patterns and sends them through TouchFeedback.pulse, unless the
 * hosting activity's "vibration" preference turns them off.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Haptic feedback patterns for the referee remote. */
final class MarkerFeedback {
    static final int TAP = 0, RESULT = 1, UNDO = 2, HELD = 3;
    static final int TOGGLE_ON = 4, TOGGLE_OFF = 5, PRESS = 6;
    private MarkerFeedback() {}

    /** Switching on and switching off use different patterns. */
    static void toggle(View view, boolean enabled) { action(view, enabled ? TOGGLE_ON : TOGGLE_OFF); }
    /** Reads the activity's "vibration" preference; enabled by default. */
    static boolean enabled(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found; the self-reference check stops
        // an endless loop, and a context with no Activity counts as enabled.
        while (context instanceof ContextWrapper
                && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break; context = base;
        }
        return !(context instanceof Activity) || ((Activity) context)
                .getPreferences(Context.MODE_PRIVATE).getBoolean("vibration", true);
    }
    static void action(View view, int kind) {
        if (view == null || !enabled(view.getContext())) return;
        long[] pattern;
        // Each pattern starts with 0; UNDO has two pulses of 28 and 38 with a 45 gap, HELD gets
        // 58, RESULT 42 and TOGGLE_ON 32, and every other kind, including TAP, PRESS and
        // TOGGLE_OFF, gets 28.
        if (kind == UNDO) pattern = new long[]{0, 28, 45, 38};
        else pattern = new long[]{0, kind == HELD ? 58L
                : kind == RESULT ? 42L : kind == TOGGLE_ON ? 32L : 28L};
        TouchFeedback.pulse(view.getContext(), view, pattern);
    }
}
