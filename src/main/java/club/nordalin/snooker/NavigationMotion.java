/*
 * Animates screen changes by running each change as a Motion keyed by a view. A leaving phase
 * animates alpha and translation toward the exit position, the update runs in between, and an
 * entering phase brings the new content back to rest. start cancels any motion already on the key,
 * which finishes it at once, so each key has at most one running motion and a pending update is
 * never dropped. The static active map links each key to its motion across phases. Dialog helpers
 * set window animation styles instead of using animators.
 */
package club.nordalin.snooker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared screen motion. A view swap fades and slides the old content out, runs the update, then
 * fades and slides the new content in; dialog windows get the matching window animations.
 */
public final class NavigationMotion {
    // The old content fades out over 70 ms, as ScoreboardStylePreview's own fade before enter(), and
    // the new content settles more slowly. Entering and dismissing take the timing and cubic
    // curves of anim/navigation_dialog_enter and navigation_dialog_exit.
    private static final long EXIT_MS = 70L;
    /**
     * Duration of the entering phase for every motion.
     */
    private static final long ENTER_MS = 180L;
    /**
     * Exit duration used only by dismiss, longer than EXIT_MS.
     */
    private static final long DISMISS_MS = 140L;
    /**
     * Side shift in dp. At density 2 it is 48px, so forward content leaves to -48 and the next
     * content enters from +48.
     */
    private static final float SLIDE_DP = 24f;

    /** One running motion per key view. Every motion removes itself when it ends or is cancelled. */
    private static final HashMap<View, Motion> active = new HashMap<>();

    private NavigationMotion() {
    }

    /** Swaps the content of a view in place; backward slides it the other way. */
    public static void change(View view, Runnable update, boolean backward) {
        // Forward moves the old content left, so the new content comes in from the right.
        float shift = dp(view, SLIDE_DP) * (backward ? 1f : -1f);
        // The view is both leaving and entering, so it fades out, updates, and fades back in.
        start(view, new Motion(view, update, view, shift, 0f, EXIT_MS));
    }

    /** Like change, but the content travels a quarter of the view's width, as a page turn. */
    public static void swipe(View view, Runnable update, boolean backward) {
        // Example: a 1080px wide view shifts 270px.
        float shift = view.getWidth() * .25f * (backward ? 1f : -1f);
        start(view, new Motion(view, update, view, shift, 0f, EXIT_MS));
    }

    /** The second half of a change alone: the view, already updated, fades and slides in. */
    public static void enter(View view, boolean backward) {
        float shift = dp(view, SLIDE_DP) * (backward ? 1f : -1f);
        // With no leaving view, start goes straight to swap, which has no update and only runs
        // arrive.
        start(view, new Motion(null, null, view, shift, 0f, EXIT_MS));
    }

    /**
     * Swaps one page of the host for another. The host owns both: previous (null on the first
     * page) is removed, and next is added at full size unless stillCurrent says a newer page was
     * chosen while the old one was leaving.
     */
    public static void replace(FrameLayout host, View previous, View next, BooleanSupplier stillCurrent,
            boolean backward) {
        Runnable swap = () -> {
            if (previous != null) host.removeView(previous);
            // Adds next only while it is still the chosen page and not yet attached, so a newer
            // replace is not overridden and addView never receives a view that already has a
            // parent.
            if (stillCurrent.getAsBoolean() && next.getParent() == null) {
                host.addView(next, new FrameLayout.LayoutParams(-1, -1));
            }
        };
        float shift = dp(host, SLIDE_DP) * (backward ? 1f : -1f);
        // The host is the key, so a later replace on the same host cancels this one, and its swap
        // runs first.
        start(host, new Motion(previous, swap, next, shift, 0f, EXIT_MS));
    }

    /**
     * Stops the view's motion and its property animations. An update that has not run yet runs
     * now, so the view is left in its final state, at full alpha and without offset.
     */
    public static void cancel(View view) {
        // Also stops ViewPropertyAnimator animations on the view, which active does not track.
        view.animate().cancel();
        Motion motion = active.remove(view);
        if (motion == null) return;
        ValueAnimator animator = motion.animator;
        motion.animator = null;
        if (animator != null) {
            // Listeners go first so the stopped animator cannot run the next phase.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }
        // Both views are reset before the update runs, so the update sees them at rest.
        rest(motion.leaving);
        rest(motion.entering);
        Runnable update = motion.update;
        motion.update = null;
        if (update != null) update.run();
    }

    /** The sheet sinks and fades like a dialog leaving, then close runs. */
    public static void dismiss(ControlSheet sheet, Runnable close) {
        // A second tap on close while the sheet is already leaving is ignored.
        Motion running = active.get(sheet);
        if (running != null && running.update == close) return;
        // Example: a 500px high sheet sinks 20px while fading. With no entering view, arrive
        // clears the key after close runs.
        start(sheet, new Motion(sheet, close, null, 0f, sheet.getHeight() * .04f, DISMISS_MS));
    }

    /** Gives a dialog window the navigation enter and exit animations; a null window is ignored. */
    public static void window(Window window) {
        if (window == null) return;
        window.setWindowAnimations(R.style.NavigationDialogMotion);
    }

    /** Hides the status and navigation bars; a swipe shows them only for a moment. */
    public static void immersive(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Closes the dialog with its exit animation, then runs then for the page behind it. */
    public static void leaveDialog(ClubDialog dialog, Runnable then) {
        dialog.dismiss();
        then.run();
    }

    /**
     * Closes previous at once, without its exit animation, because next is already showing in its
     * place with its own enter animation.
     */
    public static void handoff(ClubDialog previous, ClubDialog next) {
        Window window = previous.getWindow();
        // Zero clears the window animations, so the dismiss is instant.
        if (window != null) window.setWindowAnimations(0);
        previous.dismiss();
    }

    private static void start(View key, Motion motion) {
        // Finishing the earlier motion first runs its pending update, so two updates on one key
        // always run in call order.
        cancel(key);
        // With animators off system-wide, or while detached, the swap happens at once.
        if (!ValueAnimator.areAnimatorsEnabled() || !key.isAttachedToWindow()) {
            if (motion.update != null) motion.update.run();
            rest(motion.leaving);
            rest(motion.entering);
            return;
        }
        active.put(key, motion);
        // A motion without a leaving view skips straight to the update.
        if (motion.leaving != null) leave(key, motion);
        else swap(key, motion);
    }

    private static void leave(View key, Motion motion) {
        View leaving = motion.leaving;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(motion.exitMs);
        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.addUpdateListener(step -> {
            float progress = (float) step.getAnimatedValue();
            leaving.setAlpha(1f - progress);
            leaving.setTranslationX(motion.shiftX * progress);
            leaving.setTranslationY(motion.shiftY * progress);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator end) {
                // Moves on only while this motion is still the key's current one; cancel strips
                // this listener before cancelling, so a cancelled animator never reaches here.
                if (active.get(key) == motion) swap(key, motion);
            }
        });
        motion.animator = animator;
        animator.start();
    }

    private static void swap(View key, Motion motion) {
        // Cleared before the update runs, so a cancel from inside the update finds no animator to
        // stop and no update to run again.
        motion.animator = null;
        Runnable update = motion.update;
        motion.update = null;
        if (update != null) update.run();
        // A page or sheet that left is put back at rest, ready to be shown again.
        if (motion.leaving != motion.entering) rest(motion.leaving);
        // The update may have started or cancelled a motion on the same key.
        if (active.get(key) != motion) return;
        arrive(key, motion);
    }

    private static void arrive(View key, Motion motion) {
        View entering = motion.entering;
        if (entering == null) {
            active.remove(key);
            return;
        }
        // The new content comes in from the side opposite to where the old content left.
        entering.setAlpha(0f);
        // Starts invisible at the mirrored offset; shiftY plays no part on entry.
        entering.setTranslationX(-motion.shiftX);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ENTER_MS);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(step -> {
            float progress = (float) step.getAnimatedValue();
            entering.setAlpha(progress);
            entering.setTranslationX(-motion.shiftX * (1f - progress));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator end) {
                if (active.get(key) != motion) return;
                // Removes itself from active and leaves the view at rest.
                active.remove(key);
                motion.animator = null;
                rest(entering);
            }
        });
        motion.animator = animator;
        animator.start();
    }

    private static void rest(View view) {
        if (view == null) return;
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    private static float dp(View view, float value) {
        // Converts dp to pixels with the view's display density.
        return value * view.getResources().getDisplayMetrics().density;
    }

    private static final class Motion {
        final View leaving;
        final View entering;
        final float shiftX;
        final float shiftY;
        final long exitMs;
        /**
         * Set to null once run, by swap or cancel, so the update runs at most once.
         */
        Runnable update;
        /**
         * Animator of the current phase, or null between phases.
         */
        ValueAnimator animator;

        Motion(View leaving, Runnable update, View entering, float shiftX, float shiftY, long exitMs) {
            this.leaving = leaving;
            this.update = update;
            this.entering = entering;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.exitMs = exitMs;
        }
    }
}
