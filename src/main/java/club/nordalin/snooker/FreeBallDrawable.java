/*
 * Draws the "free" control icon in one of two colour pairs, chosen once by the selected flag, by
 * handing bounds, alpha and colour filter to a fresh ControlIcon on every draw.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class FreeBallDrawable extends Drawable {
    private final boolean selected;
    /**
     * Holds only the colour filter set through setColorFilter; nothing is drawn with this paint
     * directly.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts fully opaque, at 255, until setAlpha is called.
     */
    private int alpha = 255;

    FreeBallDrawable(boolean selected) { this.selected = selected; }

    @Override public void draw(Canvas canvas) {
        // Created anew on each draw, so later alpha or filter changes take effect on the next
        // invalidation without keeping a child drawable in sync.
        ControlIcon icon = new ControlIcon("free",
                selected ? 0xFFEFE7D1 : 0xFFAEBBB2, 0, selected ? 0xFF223A30 : 0xFF141918);
        icon.setBounds(getBounds());
        icon.setAlpha(alpha);
        icon.setColorFilter(paint.getColorFilter());
        icon.draw(canvas);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
