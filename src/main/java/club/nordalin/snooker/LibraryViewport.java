/*
 * Keeps a list's scroll position across content changes by anchoring on the first row still
 * visible that carries a tag. capture stores that row's tag and its distance from the viewport
 * top; restore waits for the scroll view's next pre-draw, after layout, then scrolls so the same
 * tagged row sits at the same distance, falling back to the captured scroll Y.
 */
package club.nordalin.snooker;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Library-row scroll stabilisation.  Restoration is applied on the next pre-draw pass of the scroll view.
 */
final class LibraryViewport {
  /**
   * Only the latest restore per scroll view applies; an older listener that fires later finds
   * another entry and does nothing.
   */
  private static final java.util.WeakHashMap<ScrollView, LibraryViewport> pending = new java.util.WeakHashMap<>();

  private final Object key;
  private final int offset;
  private final int y;

  private LibraryViewport(Object key, int offset, int y) {
    this.key = key;
    this.offset = offset;
    this.y = y;
  }

  static void resetToStart(ScrollView scroll, ViewGroup list) {
    if (scroll == null) return;
    scroll.scrollTo(0, 0);
    // Registers an empty restore so a queued earlier one cannot move the view away from the top.
    new LibraryViewport(null, 0, 0).restore(scroll, list);
  }

  static LibraryViewport capture(ScrollView scroll, ViewGroup list) {
    int scrollY = scroll == null ? 0 : scroll.getScrollY();
    if (list != null) for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      if (child.getBottom() > scrollY && child.getTag() != null)
        return new LibraryViewport(child.getTag(), child.getTop() - scrollY, scrollY);
    }
    return new LibraryViewport(null, 0, scrollY);
  }

  void restore(ScrollView scroll, ViewGroup list) {
    if (scroll == null || list == null) return;
    pending.put(scroll, this);
    scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        if (scroll.getViewTreeObserver().isAlive()) scroll.getViewTreeObserver().removeOnPreDrawListener(this);
        if (pending.get(scroll) != LibraryViewport.this) return true;
        pending.remove(scroll);
        int target = y;
        if (key != null) for (int i = 0; i < list.getChildCount(); i++) {
          View child = list.getChildAt(i);
          if (key.equals(child.getTag())) { target = child.getTop() - offset; break; }
        }
        // A negative target, e.g. a row now at top 10 with a saved offset of 30, clamps to 0.
        scroll.scrollTo(0, Math.max(0, target));
        return true;
      }
    });
  }

}
