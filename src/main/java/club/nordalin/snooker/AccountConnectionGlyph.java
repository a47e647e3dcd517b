/*
 * Draws a 24-unit account icon (a head circle and a shoulder curve) with a status badge at the
 * lower right. The badge is a filled dot when online, an outlined dot with a slash when offline,
 * or a rotating arc when busy. bind keeps the view's current glyph when both flags match and
 * otherwise replaces it, starting the animation if busy. The animation reschedules itself as a
 * Runnable and invalidates about every 16 ms while running, visible and attached to a callback.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

final class AccountConnectionGlyph extends Drawable implements Animatable, Runnable {
    private final boolean online;
    private final boolean busy;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;

    AccountConnectionGlyph(boolean online) {
        this(online, false);
    }

    AccountConnectionGlyph(boolean online, boolean busy) {
        this.online = online;
        this.busy = busy;
    }

    static void bind(ImageView view, boolean online, boolean busy) {
        // The current drawable is compared so that repeated binds with the same flags keep the
        // running animation instead of restarting it.
        Drawable current = view.getDrawable();
        if (current instanceof AccountConnectionGlyph) {
            AccountConnectionGlyph glyph = (AccountConnectionGlyph) current;
            if (glyph.online == online && glyph.busy == busy) return;
        }
        // Any previous animated drawable is stopped first, so its scheduled callbacks end.
        if (current instanceof Animatable) ((Animatable) current).stop();
        AccountConnectionGlyph replacement = new AccountConnectionGlyph(online, busy);
        view.setImageDrawable(replacement);
        if (busy) replacement.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The 24-unit design is fitted to the smaller side and centred. Example: 48×36 bounds give
        // a scale of 1.5, and the origin moves to the centre minus 18 on each axis.
        float scale = Math.min(bounds.width(), bounds.height()) / 24f;
        int save = canvas.save();
        canvas.translate(bounds.exactCenterX() - 12f * scale,
                bounds.exactCenterY() - 12f * scale);
        canvas.scale(scale, scale);
        ink.setColor(0xFFEFE7D1);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(1.5f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawCircle(10f, 7f, 3.6f, ink);
        Path silhouette = new Path();
        silhouette.moveTo(3f, 20f);
        silhouette.lineTo(3f, 18f);
        silhouette.cubicTo(3f, 12f, 14f, 12f, 16f, 16f);
        canvas.drawPath(silhouette, ink);
        // Busy uses the online colour whatever the online flag is.
        ink.setColor(online || busy ? 0xFF77BB91 : 0xFFAEBBB2);
        if (busy) {
            ink.setStyle(Paint.Style.STROKE);
            // While running, the start angle is (uptime mod 1200) × 0.3, which gives 0 to 359.7°,
            // or one turn every 1.2 s. When still, the 250° arc starts fixed at -90°.
            float phase = running ? (SystemClock.uptimeMillis() % 1_200L) * 0.3f : -90f;
            canvas.drawArc(15.4f, 15.4f, 22.6f, 22.6f, phase, 250f,
                    false, ink);
        } else {
            ink.setStyle(online ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(19f, 19f, 3f, ink);
            if (!online) canvas.drawLine(17.2f, 20.8f, 20.8f, 17.2f, ink);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void start() {
        // The animation starts only when busy, not already running, visible, and system animations
        // are enabled; otherwise the static arc is drawn.
        if (busy && !running && isVisible() && ValueAnimator.areAnimatorsEnabled()) {
            running = true;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + 16L);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Each tick checks the callback and visibility, so a detached or hidden glyph stops itself
        // instead of rescheduling forever.
        if (running && getCallback() != null && isVisible()) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + 16L);
        } else {
            stop();
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Becoming visible restarts a busy glyph, and any other change stops it. The changed flag
        // from super is still returned.
        if (visible && busy) start();
        else stop();
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go on the shared paint, so they apply to every stroke and fill
        // drawn afterwards.
        ink.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        ink.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Most of the 24-unit square is left transparent, so the result is translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
