/*
 * Runs a 220 ms fade on one row of a list while the rows after it slide into or out of its space,
 * and takes the row out of the list when a removal ends. remove and reveal check that the row
 * belongs to the list; animate then cancels motion already running in that list, saves each
 * following row's translation and the enabled state of the whole list, and drives alpha and
 * translation from one animator. The static map of running animators is shared by running, cancel
 * and the detach listener. With animators disabled or the row not attached, a removal happens at
 * once with no motion.
 */
package club.nordalin.snooker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Animates library rows as they are removed or revealed, shifting the rows that follow them. */
final class LibraryRemovalMotion {
  /**
   * Keyed by the animated row, not the list; a list's animations are found by comparing each row's
   * parent, so a row already taken out of its list no longer counts for it. Weak keys let rows
   * dropped elsewhere be released.
   */
  private static final WeakHashMap<View, ValueAnimator> active = new WeakHashMap<>();

  static boolean running(ViewGroup list) {
    for (View row : active.keySet()) if (row.getParent() == list) return true;
    return false;
  }

  static void cancel(ViewGroup list) {
    // Iterates a copy because cancelling ends the animator, and its end listener removes the row
    // from this map during the loop.
    for (View row : new ArrayList<>(active.keySet())) {
      if (row.getParent() == list) active.get(row).cancel();
    }
  }

  static void remove(
      ViewGroup list,
      View row,
      Runnable onFinished) {
    // A null row or one from another list still runs the callback, so the caller's continuation is
    // not lost.
    if (row == null || row.getParent() != list) {
      onFinished.run();
      return;
    }
    animate(list, row, false, onFinished);
  }

  static void reveal(ViewGroup list, View row) {
    reveal(list, row, () -> {});
  }

  static void reveal(ViewGroup list, View row, Runnable onFinished) {
    if (row == null || row.getParent() != list) {
      onFinished.run();
      return;
    }
    animate(list, row, true, onFinished);
  }

  private static void animate(
      ViewGroup list,
      View row,
      boolean reveal,
      Runnable onFinished) {
    // Cancelling first makes the earlier animation restore its saved translations and enabled
    // flags before new ones are recorded. A cancelled earlier animation skips its callback, but a
    // cancelled removal still takes its row out.
    cancel(list);
    // With animations off or the row off-screen, a removal takes effect immediately and a reveal
    // leaves the row as it is.
    if (!ValueAnimator.areAnimatorsEnabled() || !row.isAttachedToWindow()) {
      if (!reveal) list.removeView(row);
      onFinished.run();
      return;
    }
    ViewGroup.LayoutParams rowParams = row.getLayoutParams();
    int height = row.getHeight();
    // A row not yet laid out, such as one just added for a reveal, is measured at the list's width
    // (at least 1 px) with unbounded height to learn how far the followers must move.
    if (height <= 0) {
      int width = View.MeasureSpec.makeMeasureSpec(
          Math.max(1, list.getWidth()), View.MeasureSpec.EXACTLY);
      int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      row.measure(width, unspecified);
      height = row.getMeasuredHeight();
    }
    int margins = rowParams instanceof ViewGroup.MarginLayoutParams
        ? ((ViewGroup.MarginLayoutParams) rowParams).topMargin
            + ((ViewGroup.MarginLayoutParams) rowParams).bottomMargin
        : 0;
    // Distance the followers travel: row height plus vertical margins, e.g. 48 px with 8 px top
    // and bottom margins gives 64 px. Height is clamped to at least 1.
    int shift = Math.max(1, height) + margins;
    LinkedHashMap<View, Float> following = new LinkedHashMap<>();
    // Each follower's starting translation is kept so the motion is relative to it and the end
    // restores it exactly; for a reveal, followers start shifted up by shift, so they look as if
    // they have not moved yet.
    for (int i = list.indexOfChild(row) + 1; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      following.put(child, child.getTranslationY());
      if (reveal) child.setTranslationY(child.getTranslationY() - shift);
    }
    LinkedHashMap<View, Boolean> interactive = new LinkedHashMap<>();
    // Each view's earlier enabled flag is saved so the end restores it rather than enabling
    // everything.
    disable(list, interactive);
    row.setAlpha(reveal ? 0f : 1f);
    ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
    active.put(row, animation);
    animation.setDuration(220L);
    // If the row leaves the window mid-animation, its animator is cancelled, so the end listener
    // still restores state.
    View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) {}
      @Override public void onViewDetachedFromWindow(View view) {
        ValueAnimator running = active.get(view);
        if (running != null) running.cancel();
      }
    };
    row.addOnAttachStateChangeListener(detach);
    animation.addUpdateListener(update -> {
      float progress = (float) update.getAnimatedValue();
      // A reveal moves followers from -shift back to their start; a removal holds them for the
      // first quarter, then lifts them by shift, e.g. progress 0.625 gives (0.625 - 0.25) / 0.75 =
      // 0.5, half the distance.
      float follow = reveal
          ? 1f - progress : Math.max(0f, (progress - .25f) / .75f);
      // A removed row fades out over the first 60% of the time (alpha 0.5 at progress 0.3) and
      // stays invisible; a revealed row fades in linearly.
      row.setAlpha(reveal ? progress : 1f - Math.min(1f, progress / .6f));
      for (Map.Entry<View, Float> rest : following.entrySet()) {
        rest.getKey().setTranslationY(rest.getValue() - shift * follow);
      }
    });
    animation.addListener(new AnimatorListenerAdapter() {
      boolean cancelled;

      @Override public void onAnimationCancel(Animator animator) {
        cancelled = true;
      }

      // Runs on both completion and cancel: translations and enabled flags return to their saved
      // values and alpha goes back to 1 so a reused row is visible, but only an uncancelled run
      // calls the callback.
      @Override public void onAnimationEnd(Animator animator) {
        active.remove(row);
        row.removeOnAttachStateChangeListener(detach);
        // The parent check skips the removal if the row was already taken out elsewhere.
        if (!reveal && row.getParent() == list) list.removeView(row);
        row.setAlpha(1f);
        for (Map.Entry<View, Float> rest : following.entrySet()) {
          rest.getKey().setTranslationY(rest.getValue());
        }
        for (Map.Entry<View, Boolean> enabled : interactive.entrySet()) {
          enabled.getKey().setEnabled(enabled.getValue());
        }
        if (!cancelled) onFinished.run();
      }
    });
    animation.start();
  }

  private static void disable(
      View view,
      Map<View, Boolean> saved) {
    // The state is recorded before disabling, depth first from the list itself, so the map holds
    // each view's own earlier state.
    saved.put(view, view.isEnabled());
    view.setEnabled(false);
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    for (int i = 0; i < group.getChildCount(); i++) {
      disable(group.getChildAt(i), saved);
    }
  }
}
