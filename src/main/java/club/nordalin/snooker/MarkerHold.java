/*
 * A press becomes a click only if it is still held 650 ms after touching down. The same object
 * listens to touches, to the button being attached or detached, and to window focus. Moving beyond
 * the touch slop, lifting, cancelling, a second finger, losing focus or detaching all remove the
 * pending click and clear the pressed state. Before clicking, commit checks the button's state
 * again, so a press cancelled in between never fires.
 */
package club.nordalin.snooker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;

// Clicks the button only after it has been held down without moving.
final class MarkerHold implements View.OnTouchListener,
        View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {
    private final Button button;
    private final int slop;
    /**
     * A single Runnable instance, so removeCallbacks can remove exactly what postDelayed queued.
     */
    private final Runnable fire = this::commit;
    private float x;
    private float y;
    private MarkerHold(Button button) {
        this.button = button;
        slop = ViewConfiguration.get(button.getContext()).getScaledTouchSlop();
    }
    private void commit() {
        // Checks again at fire time, because the button may have been disabled, released, detached
        // or lost focus during the delay.
        if (button.isEnabled() && button.isPressed() && button.isAttachedToWindow()
                && button.hasWindowFocus()) {
            // Clears the pressed state before clicking so the button does not stay highlighted.
            button.setPressed(false);
            button.performClick();
        }
    }
    static void install(Button button) {
        if (button == null) {
            return;
        }
        MarkerHold hold = new MarkerHold(button);
        button.setOnTouchListener(hold);
        button.addOnAttachStateChangeListener(hold);
        // The attach callback fires only on later attachments, so a button that is already
        // attached needs its focus listener registered here.
        if (button.isAttachedToWindow()) {
            hold.onViewAttachedToWindow(button);
        }
        button.setTooltipText("Hold to confirm");
        button.setContentDescription(button.getText() + ". Hold to confirm.");
    }
    private void cancel() {
        button.removeCallbacks(fire);
        button.setPressed(false);
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Disabled buttons drop any pending hold and return false, leaving the event unconsumed.
        if (!button.isEnabled()) {
            cancel();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                button.setPressed(true);
                button.postDelayed(fire, 650L);
                // Consuming the event keeps the button's own touch handling from running, so a
                // plain tap never clicks.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - x) > slop
                        || Math.abs(event.getY() - y) > slop) {
                    cancel();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger cancels the hold.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancel();
                return true;
            default:
                return true;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (!focused) {
            cancel();
        }
    }
    @Override
    public void onViewAttachedToWindow(View view) {
        view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }
    @Override
    public void onViewDetachedFromWindow(View view) {
        cancel();
        // A dead observer cannot be used, so removal is skipped once it is no longer alive.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }
}
