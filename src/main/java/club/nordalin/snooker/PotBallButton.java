package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

/**
 * Ball-shaped pot button with a hold-progress ring. The ring exists only while
 * the button is pressed, enabled and long-clickable.
 */
final class PotBallButton extends ImageButton {
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  /** uptimeMillis of the press that armed the current hold; -1 = ring hidden. */
  private long holdStarted = -1L;

  PotBallButton(Context context) {
    super(context);
    ring.setStyle(Paint.Style.STROKE);
    ring.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // The start time is set only on the first press. Repeated setPressed(true) calls keep the
    // running hold instead of restarting the ring.
    if (pressed && isEnabled() && isLongClickable()) {
      if (holdStarted < 0) {
        holdStarted = SystemClock.uptimeMillis();
      }
    } else {
      holdStarted = -1L;
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Enabled or long-clickable can change without a setPressed call, so the ring's conditions are
    // checked again on every draw.
    if (holdStarted < 0 || !isPressed() || !isEnabled() || !isLongClickable()) {
      return;
    }
    Drawable icon = getDrawable();
    if (icon == null) {
      return;
    }
    // Ring hugs the ball image (not the padding box) in the view's own space
    bounds.set(icon.getBounds());
    getImageMatrix().mapRect(bounds);
    bounds.offset(getPaddingLeft(), getPaddingTop());
    float density = getResources().getDisplayMetrics().density;
    // The ring is inset 1.5dp so the 2dp stroke stays inside the image, e.g. a 48px ball at
    // density 2 gives 24 − 3 = 21px.
    float radius = Math.min(bounds.width(), bounds.height()) / 2 - 1.5f * density;
    if (radius <= 0) {
      return;
    }
    float cx = bounds.centerX();
    float cy = bounds.centerY();
    bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

    ring.setStrokeWidth(2 * density);
    ring.setColor(0x55efe7d1); // faint progress track
    canvas.drawOval(bounds, ring);
    boolean animating = ValueAnimator.areAnimatorsEnabled();
    // Progress is elapsed time over the long-press timeout, e.g. 200ms of 400ms gives a 180° arc.
    float progress = animating
        ? Math.min(1f, (SystemClock.uptimeMillis() - holdStarted)
            / (float) ViewConfiguration.getLongPressTimeout())
        : 1f;
    // With animators disabled the ring is shown full at once
    ring.setColor(0xffefe7d1); // ivory progress arc
    // -90° starts the arc at 12 o'clock, and it sweeps clockwise.
    canvas.drawArc(bounds, -90, 360 * progress, false, ring);
    if (animating && progress < 1f) {
      // Keep redrawing until the long-press timeout is reached
      postInvalidateOnAnimation();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // The hold is cleared so that a view attached again does not resume a stale hold.
    holdStarted = -1L;
    super.onDetachedFromWindow();
  }
}
