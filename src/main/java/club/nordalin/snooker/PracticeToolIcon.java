/*
 * Draws a 24-by-24 outline icon scaled to fit the drawable's bounds with one round-capped stroke
 * pen. The name "target" gives two concentric circles with four tick marks. Any other name,
 * including null, gives four corner brackets. Alpha and colour filter settings are applied to the
 * pen, so both shapes follow them.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class PracticeToolIcon extends Drawable {
    private final String name;
    private final Paint pen = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    PracticeToolIcon(String name) {
        this.name = name;
        pen.setColor(0xffaebbb2);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.4f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Scaling by width / 24 and height / 24 stretches the icon to non-square bounds.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        if ("target".equals(name)) {
            canvas.drawCircle(12, 12, 8, pen);
            canvas.drawCircle(12, 12, 3.5f, pen);
            canvas.drawLine(12, 1, 12, 6, pen);
            canvas.drawLine(12, 18, 12, 23, pen);
            canvas.drawLine(1, 12, 6, 12, pen);
            canvas.drawLine(18, 12, 23, 12, pen);
        } else {
            // Four L-shaped strokes, one per corner, each arm 6 units long.
            Path path = new Path();
            path.moveTo(3, 9);
            path.lineTo(3, 3);
            path.lineTo(9, 3);
            path.moveTo(15, 3);
            path.lineTo(21, 3);
            path.lineTo(21, 9);
            path.moveTo(21, 15);
            path.lineTo(21, 21);
            path.lineTo(15, 21);
            path.moveTo(9, 21);
            path.lineTo(3, 21);
            path.lineTo(3, 15);
            canvas.drawPath(path, pen);
        }
        canvas.restore();
    }
}
