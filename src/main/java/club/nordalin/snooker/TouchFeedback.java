/*
 * Plays a vibration pattern on the device vibrator, but only when TapFeedbackScope reports
 * feedback pending. If that fails it falls back to view haptics, and it reports delivery through
 * TapFeedbackScope.delivered.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

final class TouchFeedback {
    private TouchFeedback() {}

    private static Vibrator motor(Context context) {
        // API 31 and later take the default vibrator from VibratorManager; otherwise, or if that
        // manager is absent, the older service is used.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (manager != null) return manager.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    static boolean available(Context context) {
        try {
            Vibrator vibrator = motor(context);
            return vibrator != null && vibrator.hasVibrator();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static void pulse(Context context, View fallback, long[] pattern) {
        if (!TapFeedbackScope.pending()) return;
        long[] adapted = pattern.clone();
        // Lengthen each on-segment to at least 28 ms.
        for (int index = 1; index < adapted.length; index += 2) {
            adapted[index] = Math.max(28L, adapted[index]);
        }
        try {
            Vibrator vibrator = motor(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Repeat index -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(adapted, -1));
                TapFeedbackScope.delivered();
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall back to view haptics below.
        }
        // Reached when no vibrator exists or vibrating threw; delivery is recorded only if the
        // view accepted the haptic.
        if (fallback != null && fallback.performHapticFeedback(
                HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)) {
            TapFeedbackScope.delivered();
        }
    }
}
