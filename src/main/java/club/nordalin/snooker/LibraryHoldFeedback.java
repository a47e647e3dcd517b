/*
 * Shows a press-and-hold cue on a view: a rounded translucent fill whose opacity rises over the
 * long-press timeout while a finger stays down. The touch listener starts and stops the animation.
 * A shared cancel routine resets the fill and puts back the view's own foreground, and detaching
 * from the window runs the same reset.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

final class LibraryHoldFeedback {
    static void attach(View view) {
        // Captured once, so every reset restores the foreground the view had when attach was
        // called.
        Drawable restingForeground = view.getForeground();
        Fill fill = new Fill(view);
        // Single-element arrays let the lambdas share and replace the animator and the down
        // position.
        ValueAnimator[] animator = {null};
        float[] down = new float[2];
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        Runnable cancel = () -> {
            if (animator[0] != null) {
                animator[0].cancel();
                animator[0] = null;
            }
            fill.fraction = 0f;
            view.setForeground(restingForeground);
        };
        // Observe touches only; returning false leaves click handling to the view.
        view.setOnTouchListener((ignored, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Clears any animation left from an earlier press before a fresh one starts.
                    cancel.run();
                    down[0] = event.getX();
                    down[1] = event.getY();
                    view.setForeground(fill);
                    animator[0] = ValueAnimator.ofFloat(0f, 1f);
                    // The fill runs for the long-press timeout, so it reaches full at the point a
                    // long press would fire.
                    animator[0].setDuration(ViewConfiguration.getLongPressTimeout());
                    animator[0].setInterpolator(new LinearInterpolator());
                    animator[0].addUpdateListener(frames -> {
                        fill.fraction = (float) frames.getAnimatedValue();
                        fill.invalidateSelf();
                    });
                    animator[0].start();
                    break;
                // A second finger ends both the platform long press and the cue.
                case MotionEvent.ACTION_POINTER_DOWN:
                    view.cancelLongPress();
                    cancel.run();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving more than the touch slop on either axis from the down point drops the
                    // cue.
                    if (Math.abs(event.getX() - down[0]) > slop
                            || Math.abs(event.getY() - down[1]) > slop) cancel.run();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancel.run();
                    break;
                default:
                    break;
            }
            return false;
        });
        // Reset the feedback when the view leaves the window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) {
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                cancel.run();
            }
        });
    }

    private static final class Fill extends Drawable {
        private final View target;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float fraction;

        Fill(View view) {
            target = view;
        }

        @Override
        public void draw(Canvas canvas) {
            float density = target.getResources().getDisplayMetrics().density;
            float stroke = Math.max(1f, density);
            RectF rect = new RectF(getBounds());
            // The stroke is at least 1 px, and insetting by half of it keeps the outline inside
            // the bounds.
            rect.inset(stroke / 2f, stroke / 2f);
            if (rect.isEmpty()) return;
            // The radius is 5 dp, limited to a quarter of the height on short views.
            float radius = Math.min(5f * density, rect.height() / 4f);
            paint.setStyle(Paint.Style.FILL);
            // Fill alpha runs from 32 at fraction 0 to 50 at fraction 1, over the same RGB as the
            // outline.
            paint.setColor((Math.round(18f * fraction) + 32) << 24 | 0x00efe7d1);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // The outline keeps a fixed alpha while the fill beneath it brightens.
            paint.setColor(0x62efe7d1);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
