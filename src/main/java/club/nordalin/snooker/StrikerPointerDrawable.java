/*
 * Draws one of several pointer shapes in a single colour, on a 24-unit square that is scaled to
 * the smaller side of the bounds and centred in them. The constructor normalises the shape name
 * once, and draw then picks the shape by comparing that name with fixed strings.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class StrikerPointerDrawable extends Drawable {
    private final String shape;
    private final int colour;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    StrikerPointerDrawable(String shape, int colour) {
        this.shape = ScoreboardPointer.normalize(shape);
        this.colour = colour;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: 48×32 bounds give scale 32, a 32-pixel square offset 8 pixels from the left
        // edge, and a factor of 32/24, so the dot's radius of 5 becomes about 6.7 pixels.
        float scale = Math.min(bounds.width(), bounds.height());
        // Restoring to this saved count keeps the translate and scale from carrying over into
        // whatever the canvas draws next.
        int check = canvas.save();
        canvas.translate(bounds.exactCenterX() - scale / 2F, bounds.exactCenterY() - scale / 2F);
        canvas.scale(scale / 24F, scale / 24F);
        ink.setColor(colour);
        ink.setStyle(Paint.Style.FILL);
        Path path = new Path();
        if ("dot".equals(shape)) {
            canvas.drawCircle(12F, 12F, 5F, ink);
        } else if ("bar".equals(shape)) {
            canvas.drawRoundRect(10F, 3F, 14F, 21F, 1F, 1F, ink);
        } else if ("diamond".equals(shape)) {
            path.moveTo(12F, 3F); path.lineTo(19F, 12F); path.lineTo(12F, 21F); path.lineTo(5F, 12F); path.close();
            canvas.drawPath(path, ink);
        } else if ("triangle".equals(shape)) {
            path.moveTo(6F, 3F); path.lineTo(20F, 12F); path.lineTo(6F, 21F); path.close();
            canvas.drawPath(path, ink);
        } else {
            // Any other name falls back to an open chevron, which is stroked with rounded ends
            // rather than filled.
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(2.5F);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
            path.moveTo(8F, 4F); path.lineTo(16F, 12F); path.lineTo(8F, 20F);
            canvas.drawPath(path, ink);
        }
        canvas.restoreToCount(check);
    }

    @Override public void setAlpha(int alpha) { ink.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { ink.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
