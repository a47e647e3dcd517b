/*
 * Loads more library entries as the reader nears the end of a scroll view, checking at most once
 * per animation frame. check queues a single pass, and that pass measures how much content is
 * still hidden below the viewport. The queued flag, detaching and close keep passes from piling up
 * or running while the view is off-window.
 */
package club.nordalin.snooker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.function.BooleanSupplier;

final class LibraryBatchLoader {
    private final ScrollView scroll;
    private final BooleanSupplier available;
    private final Runnable append;
    private final Runnable load;
    private boolean queued;
    private boolean closed;
    private final View.OnAttachStateChangeListener attachment = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            check();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            suspend();
        }
    };

    LibraryBatchLoader(ScrollView library, ViewGroup content, BooleanSupplier canLoad,
            Runnable loadNext) {
        scroll = library;
        available = canLoad;
        append = loadNext;
        load = () -> {
            queued = false;
            // Skips the pass when the loader is closed, the view is detached, nothing can load, or
            // the views aren't laid out yet.
            if (closed || !scroll.isAttachedToWindow() || !available.getAsBoolean()
                    || scroll.getHeight() <= 0 || content.getHeight() <= 0) return;
            // Wait for the pending layout before measuring again.
            if (content.isLayoutRequested()) {
                check();
                return;
            }
            // Content 3000, scrollY 1400 and a viewport of 800 leave 800 hidden, which is enough
            // to trigger loadNext.
            int hidden = content.getHeight() - scroll.getScrollY() - scroll.getHeight();
            // Keep one viewport of work ready before the reader reaches the end.
            if (hidden <= scroll.getHeight()) loadNext.run();
        };
        library.addOnAttachStateChangeListener(attachment);
        library.setOnScrollChangeListener((View view, int scrollX, int scrollY,
                int oldX, int oldY) -> {
            // Scrolling upward never triggers loading.
            if (scrollY >= oldY) check();
        });
    }

    void check() {
        if (closed || queued) return;
        queued = true;
        scroll.postOnAnimation(load);
    }

    void suspend() {
        scroll.removeCallbacks(load);
        queued = false;
    }

    /**
     * Closing is permanent: check does nothing afterwards.
     */
    void close() {
        closed = true;
        suspend();
        scroll.setOnScrollChangeListener(null);
        scroll.removeOnAttachStateChangeListener(attachment);
    }
}
