/*
 * Paints a marker group button background as a Drawable: a rounded fill, a faint overlay while
 * pressed, a border and, for a selected group, a check mark in the top-right corner. Selection is
 * fixed at construction, while enabled and pressed come from the view's drawable state through
 * onStateChange; the drawable alpha scales every color it paints.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Rounded, state-aware background for a marker group button, with a check mark when selected. */
final class MarkerGroupSurface extends Drawable {
    private final boolean selected; private final int index, count; private final float density;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG); private boolean enabled = true,
            pressed; private int alpha = 255;
    MarkerGroupSurface(Context context, boolean selected, int index, int count) {
        this.selected = selected; this.index = index; this.count = count;
        density = context.getResources().getDisplayMetrics().density;
    }
    @Override public boolean isStateful() { return true; }
    @Override protected boolean onStateChange(int[] state) {
        // Each flag is true only if its attribute appears in the state set; returning true only on
        // a real change tells the view a redraw is needed.
        boolean nextEnabled = false, nextPressed = false; for (int value : state) {
            if (value == android.R.attr.state_enabled) nextEnabled = true;
            if (value == android.R.attr.state_pressed) nextPressed = true;
        } boolean changed = nextEnabled != enabled || nextPressed != pressed;
        enabled = nextEnabled; pressed = nextPressed; if (changed) invalidateSelf(); return changed;
    }
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds(); float width = bounds.width(), height = bounds.height();
        // Drawing happens in bounds-relative coordinates, undone by restoreToCount below.
        int saved = canvas.save(); canvas.translate(bounds.left, bounds.top);
        pen.setStyle(Paint.Style.FILL); color(selected && enabled ? 0xff1b3328 : 0xff070909);
        canvas.drawRoundRect(0, 0, width, height, 3f * density, 3f * density, pen);
        if (pressed && enabled) { color(0x18efe7d1); canvas.drawRoundRect(0, 0, width, height,
                3f * density, 3f * density, pen); }
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(Math.max(1f, (selected && enabled ? 1.25f : .65f)
                * density)); color(selected && enabled ? 0xdd77bb91 : 0xff38423e);
        // Insetting the border by half its stroke keeps it inside the bounds; e.g. 1.25 dp at
        // density 2 is a 2.5 px stroke inset by 1.25 px.
        float inset = selected && enabled ? Math.max(.5f, pen.getStrokeWidth() * .5f) : .5f;
        canvas.drawRoundRect(inset, inset, width - inset, height - inset, 3f * density, 3f * density, pen);
        // The check is drawn even when disabled, then in grey.
        if (selected) { pen.setStyle(Paint.Style.STROKE); pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeWidth(1.2f * density); color(enabled ? 0xff77bb91 : 0xff676b70);
            float x = width - 8f * density, y = 7f * density;
            canvas.drawLine(x - 2.5f * density, y, x - .5f * density, y + 2f * density, pen);
            canvas.drawLine(x - .5f * density, y + 2f * density, x + 3f * density, y - 2f * density, pen);
        } canvas.restoreToCount(saved);
    }
    /**
     * setColor also sets the alpha, so it is then replaced by the color's alpha times the drawable
     * alpha; e.g. 0xdd (221) at alpha 128 gives round(221 * 128 / 255) = 111.
     */
    private void color(int value) { pen.setColor(value); pen.setAlpha(Math.round(Color.alpha(value) * alpha / 255f)); }
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
