/*
 * Expands or collapses a details view by animating its layout height between its current height
 * and its measured full height. setOpen captures the start height, stops any running animation,
 * measures the target at the available width and drives the height through a ValueAnimator. commit
 * restores WRAP_CONTENT and the final visibility when the animation ends, when it cannot run, or
 * when the view is detached. open holds the target state even mid-animation.
 */
package club.nordalin.snooker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

/** Animates showing and hiding of a details view. */
final class StatisticsDisclosure {
    private final View details;
    private boolean open;
    /**
     * Only the latest animator is kept; the end listener compares against it so callbacks from a
     * replaced animator are ignored.
     */
    private ValueAnimator animator;

    /**
     * Applies the initial state at once, without animation.
     */
    StatisticsDisclosure(View details, boolean open) {
        this.details = details;
        this.open = open;
        commit();
        details.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) { }
                    // On detach, any running animation is dropped and the final state applied, so
                    // the view is not left at an intermediate height.
                    @Override public void onViewDetachedFromWindow(View view) {
                        stop();
                        commit();
                    }
                });
    }

    boolean isOpen() { return open; }

    void setOpen(boolean next, boolean animated) {
        if (open == next) return;
        // Read before stop() so a reversal mid-animation starts from the current height; a fixed
        // layout height, as set during animation, wins over the drawn height.
        int startHeight = details.getVisibility() == View.GONE
                ? 0
                : details.getLayoutParams().height >= 0
                ? details.getLayoutParams().height : details.getHeight();
        stop();
        open = next;
        // Without animation, the view jumps straight to its final state.
        if (!animated || !details.isAttachedToWindow()
                || !ValueAnimator.areAnimatorsEnabled()) {
            commit();
            return;
        }
        int width = details.getWidth();
        // If the view has no width yet, for example while GONE, the width is estimated as the
        // parent's inner width minus the view's horizontal margins.
        if (width <= 0 && details.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) details.getParent();
            width = parent.getWidth() - parent.getPaddingLeft()
                    - parent.getPaddingRight();
            if (details.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) details.getLayoutParams();
                width -= margins.leftMargin + margins.rightMargin;
            }
        }
        if (width <= 0) {
            commit();
            return;
        }
        // An unspecified height measures the full content height at that width, which is the open
        // target.
        details.measure(
                View.MeasureSpec.makeMeasureSpec(width,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        int endHeight = open ? details.getMeasuredHeight() : 0;
        if (startHeight == endHeight) {
            commit();
            return;
        }
        // The height is fixed before the view becomes VISIBLE, so an opening view does not flash
        // at full size.
        height(startHeight);
        details.setVisibility(View.VISIBLE);
        animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setDuration(140);
        animator.setInterpolator(new PathInterpolator(
                0.2f, 0f, 0f, 1f));
        animator.addUpdateListener(a -> height((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator end) {
                if (animator != end) return;
                animator = null;
                commit();
            }
        });
        animator.start();
    }

    /**
     * Clears the field and strips listeners before cancel, so the cancel's end callback does not
     * commit a state.
     */
    private void stop() {
        ValueAnimator old = animator;
        animator = null;
        if (old != null) {
            old.removeAllUpdateListeners();
            old.removeAllListeners();
            old.cancel();
        }
    }

    /**
     * Skips setLayoutParams when the height is unchanged, avoiding a layout request on every
     * frame.
     */
    private void height(int value) {
        ViewGroup.LayoutParams params = details.getLayoutParams();
        if (params.height != value) {
            params.height = value;
            details.setLayoutParams(params);
        }
    }

    private void commit() {
        height(ViewGroup.LayoutParams.WRAP_CONTENT);
        details.setVisibility(open ? View.VISIBLE : View.GONE);
    }
}
