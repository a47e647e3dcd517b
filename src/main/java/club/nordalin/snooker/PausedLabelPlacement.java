/*
 * Adapts MainActivity.placePausedLabel to View.OnLayoutChangeListener, so the activity can place
 * the paused label whenever a watched view is laid out. The seven values are fixed when the
 * listener is built, and each layout pass adds the view and its new and old edges. Nothing is
 * computed here.
 */
package club.nordalin.snooker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Layout-change listener forwarding its held values, then the view and its bounds, to
 * MainActivity.
 */
public final class PausedLabelPlacement implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final TextView label;
    public final ScorePanel panel;
    public final FrameLayout layer;
    public final int height;
    public final int inset;
    public final FrameLayout board;

    public PausedLabelPlacement(MainActivity activity, TextView label, ScorePanel panel, FrameLayout layer, int height, int inset, FrameLayout board) {
        this.activity = activity;
        this.label = label;
        this.panel = panel;
        this.layer = layer;
        this.height = height;
        this.inset = inset;
        this.board = board;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Parameter order must match placePausedLabel exactly; the eight edge ints share one type,
        // so a swapped pair would still compile.
        this.activity.placePausedLabel(this.label, this.panel, this.layer, this.height, this.inset, this.board, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
