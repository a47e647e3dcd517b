/*
 * Draws a scalable emblem of balls inside a 100-unit design square that is fitted to the bounds.
 * draw() places each ball, fills it through a radial red gradient, then adds two rotated
 * elliptical highlights via light(). One Paint is shared by these steps, so each step sets its own
 * shader and alpha before drawing.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Triangle of fifteen shaded red balls in five rows. */
final class MagicMarkDrawable extends Drawable {
    /**
     * Centres 15.4 apart with radius 7 leave a 1.4 gap between neighbours. ROW is the height of an
     * equilateral triangle with that side, about 13.34.
     */
    private static final float SPACING = 15.4f;
    private static final float ROW = (float)(SPACING * Math.sqrt(3) / 2);
    private static final float RADIUS = 7f, TOP = 19.4f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The centre sits 4.9 units up-left of the ball centre, so the far edge lies 4.9 + 7 = 11.9
     * away and meets the last stop exactly.
     */
    private final Shader red = new RadialGradient(-2.94f, -3.92f, 11.9f,
            new int[]{0xFFFF665B, 0xFFF0323D, 0xFFD6152B, 0xFFA60824, 0xFF650E1E},
            new float[]{0f, .23f, .52f, .8f, 1f}, Shader.TileMode.CLAMP);
    private final Shader wide = new RadialGradient(0, 0, 1,
            new int[]{0xE6FFB8AF, 0x00FFB8AF}, null, Shader.TileMode.CLAMP);
    private final Shader reflection = new RadialGradient(0, 0, 1,
            new int[]{0xEFFFF0E5, 0xB3F4D1C6, 0x00F4C8BE}, new float[]{0f, .4f, 1f}, Shader.TileMode.CLAMP);
    private int alpha = 255;

    @Override public void draw(Canvas canvas) {
        // For 200 by 150 bounds the scale is 1.5, and the translate centres the 150-unit square
        // horizontally.
        float scale = Math.min(getBounds().width(), getBounds().height()) / 100f;
        int count = canvas.save();
        canvas.translate(getBounds().exactCenterX() - 50f * scale, getBounds().exactCenterY() - 50f * scale);
        canvas.scale(scale, scale);
        for (int row = 0; row < 5; row++)
            for (int column = 0; column <= row; column++) {
                int circle = canvas.save();
                // Row 4 spans x = 19.2 to 80.8 in steps of 15.4 at y ≈ 72.75, while row 0 is a
                // single ball at (50, 19.4).
                canvas.translate(50f + SPACING * (column - row * .5f), TOP + row * ROW);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); paint.setAlpha(alpha); paint.setShader(red);
                canvas.drawCircle(0, 0, RADIUS, paint);
                light(canvas, wide, -2.35f, -3f, 3.4f, 1.65f, .14f);
                light(canvas, reflection, -2.42f, -3.18f, 2.68f, .99f, .52f);
                canvas.restoreToCount(circle);
            }
        paint.setShader(null); canvas.restoreToCount(count);
    }

    private void light(Canvas canvas, Shader shader, float x, float y, float sx, float sy, float opacity) {
        int count = canvas.save(); canvas.translate(x, y); canvas.rotate(-39); canvas.scale(sx, sy);
        // Opacity multiplies the current alpha: for example, 255 × 0.14 rounds to 36.
        paint.setShader(shader); paint.setAlpha(Math.round(alpha * opacity));
        canvas.drawCircle(0, 0, 1, paint); canvas.restoreToCount(count);
    }

    @Override public void setAlpha(int value) { alpha = Math.max(0, Math.min(255, value)); invalidateSelf(); }
    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
