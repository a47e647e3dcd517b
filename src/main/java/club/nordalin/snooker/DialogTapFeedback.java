/*
 * Decides whether a click came from a finger lifting inside the view, and only then wraps the
 * click in activity interface feedback and a short haptic pulse. dispatchTouch sets touchClick on
 * ACTION_UP and runs the supplied dispatch. It then queues a reset, so the flag covers only the
 * click work started by that touch. perform reads and clears the flag. A click with no such touch
 * just runs dispatch with no feedback.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

final class DialogTapFeedback {
    /**
     * Set only by an ACTION_UP inside the view; cleared on DOWN, on CANCEL, by the posted reset,
     * and when perform uses it.
     */
    private boolean touchClick;

    boolean dispatchTouch(View view, MotionEvent event, BooleanSupplier dispatch) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL)
            touchClick = false;
        if (action == MotionEvent.ACTION_DOWN)
            ProfilePressFeedback.install(view);
        if (action == MotionEvent.ACTION_UP) {
            // Coordinates are view-local and the far edges are exclusive, so with a width of 100,
            // x = 99.5 counts and x = 100 does not.
            touchClick = view.isEnabled() && view.isPressed()
                && event.getX() >= 0f
                && event.getY() >= 0f
                && event.getX() < view.getWidth()
                && event.getY() < view.getHeight();
            try {
                return dispatch.getAsBoolean();
            } finally {
                // The reset is posted, not done at once, so work the dispatch queues on the same
                // looper still finds the flag set. Later clicks do not.
                view.post(() -> touchClick = false);
            }
        }
        return dispatch.getAsBoolean();
    }

    boolean perform(View view, BooleanSupplier dispatch) {
        if (!touchClick)
            return dispatch.getAsBoolean();
        // The flag is cleared before any feedback, so a second perform for the same tap takes the
        // plain path.
        touchClick = false;

        // Unwrap to the hosting activity, if any
        Context context = view.getContext();
        // Walks wrappers until it reaches an Activity. A wrapper whose base is itself stops the
        // loop.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context)
                break;
            context = base;
        }
        final boolean ready = view.isEnabled()
            && view.isAttachedToWindow()
            && view.hasWindowFocus();
        try (TapFeedbackScope feedback = TapFeedbackScope.begin()) {
            if (ready && context instanceof MainActivity)
                ((MainActivity) context).interfaceFeedback(view, "CHOICE");
            else if (ready && context instanceof MarkerActivity)
                ((MarkerActivity) context).interfaceFeedback(view, "CHOICE");
            else if (ready && context instanceof PhoneRemoteActivity)
                ((PhoneRemoteActivity) context).interfaceFeedback(view, "CHOICE");

            final boolean performed = dispatch.getAsBoolean();
            // Vibrates only if the click was handled and the view was ready.
            // TapFeedbackScope.pending() must still report true, and vibration must be on in the
            // settings.
            if (performed && ready
                && view.isHapticFeedbackEnabled()
                && TapFeedbackScope.pending()
                && vibrationEnabled(context)) {
                TouchFeedback.pulse(context, view, new long[]{0L, 28L});
            }
            return performed;
        }
    }

    /**
     * An activity preference "vibration" (default true) can turn the pulse off. Otherwise the
     * system haptic setting decides, and a missing value counts as on.
     */
    private static boolean vibrationEnabled(Context context) {
        if (context instanceof Activity
            && !((Activity) context).getPreferences(Context.MODE_PRIVATE)
                .getBoolean("vibration", true)) {
            return false;
        }
        return Settings.System.getInt(context.getContentResolver(),
            Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
    }
}
