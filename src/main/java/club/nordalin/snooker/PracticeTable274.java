/*
 * Draws a snooker table bed and shaded ball sprites on a Canvas in table units. base paints a plan
 * image, or a flat green rectangle if the image cannot be loaded. Over either one it then draws
 * the baulk line, the D and six spots. The plan image is loaded at most once per process into
 * static fields shared by all instances. ball builds each of the eight sprites lazily into a
 * static cache and scales it to the requested radius and opacity.
 */
package club.nordalin.snooker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

final class PracticeTable274 {
    static final float MODEL_LENGTH = 3870f;
    static final float MODEL_WIDTH = 2080f;
    private static final float TABLE_LENGTH = 3569f;
    private static final float TABLE_WIDTH = 1778f;
    private static final float BAULK = 737f;
    private static final float D_RADIUS = 292f;
    /**
     * Covers the 1778-by-3569 bed plus 151 units beyond each side and 150.5 beyond each end.
     */
    private static final RectF PLAN_BOUNDS = new RectF(-151f, -150.5f, TABLE_WIDTH + 151f, TABLE_LENGTH + 150.5f);
    /**
     * Bounding box of the D, centred on x = 889 (half of TABLE_WIDTH) on the baulk line.
     */
    private static final RectF D_ARC = new RectF(889f - D_RADIUS, BAULK - D_RADIUS, 889f + D_RADIUS, BAULK + D_RADIUS);
    private static final PracticeGeometry.Point[] SPOTS = {
        PracticeGeometry.spot(2), PracticeGeometry.spot(3), PracticeGeometry.spot(4),
        PracticeGeometry.spot(5), PracticeGeometry.spot(6), PracticeGeometry.spot(7)
    };
    /**
     * Sprite cache indexed by clamped ball number; it is static, so each sprite is built once for
     * all instances.
     */
    private static final Bitmap[] balls = new Bitmap[8];
    /**
     * One row per ball index with highlight, body and shadow colours for the sprite gradient.
     */
    private static final int[][] COLOURS = {
        {0xfffffff3, 0xffebe8d7, 0xff909c8b},
        {0xffff8275, 0xffc72332, 0xff680c1b},
        {0xffffe782, 0xffe1b122, 0xff826720},
        {0xff75bc82, 0xff237344, 0xff113a27},
        {0xffba8966, 0xff815134, 0xff402a1d},
        {0xff89bdea, 0xff266db4, 0xff123654},
        {0xffffc7d5, 0xffdb83a2, 0xff86475e},
        {0xff687477, 0xff283033, 0xff0b0e0f}
    };
    private static Bitmap plan;
    /**
     * Set before loading, so a failed load is logged once and never retried; later calls get null
     * and use the flat fallback.
     */
    private static boolean attempted;
    private final AssetManager assets;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint markingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    PracticeTable274(AssetManager assets) {
        this.assets = assets;
    }

    private Bitmap planImage() {
        if (!attempted) {
            attempted = true;
            try (InputStream input = assets.open("practice_star/plan.webp")) {
                Bitmap image = BitmapFactory.decodeStream(input);
                if (image == null) throw new IOException("Invalid table image");
                image.setHasMipMap(true);
                plan = image;
            } catch (IOException error) { Log.e("PracticeTable", "Could not load " + "practice_star/plan.webp", error); }
        }
        return plan;
    }

    void base(Canvas canvas) {
        Bitmap image = planImage();
        if (image != null) {
            canvas.save();
            // Mirrors the image about y = TABLE_LENGTH / 2, so a point at y lands at TABLE_LENGTH
            // - y. PLAN_BOUNDS is symmetric about that line, so the image still covers the same
            // area.
            canvas.translate(0f, TABLE_LENGTH);
            canvas.scale(1f, -1f);
            canvas.drawBitmap(image, null, PLAN_BOUNDS, bitmapPaint);
            canvas.restore();
        } else {
            markingPaint.setStyle(Paint.Style.FILL);
            markingPaint.setColor(0xff317844);
            canvas.drawRect(0f, 0f, TABLE_WIDTH, TABLE_LENGTH, markingPaint);
        }
        markingPaint.setStyle(Paint.Style.STROKE);
        markingPaint.setStrokeWidth(3f);
        markingPaint.setColor(0xcceeeed7);
        canvas.drawLine(0f, BAULK, TABLE_WIDTH, BAULK, markingPaint);
        // A sweep from 180 to 360 degrees runs clockwise through 270, which puts the semicircle on
        // the y = 0 side of the baulk line.
        canvas.drawArc(D_ARC, 180f, 180f, false, markingPaint);
        markingPaint.setStyle(Paint.Style.FILL);
        for (PracticeGeometry.Point spot : SPOTS)
            canvas.drawCircle((float) spot.x, (float) spot.y, 4f, markingPaint);
    }

    void ball(Canvas canvas, float x, float y, float radius, int number, float alpha) {
        if (alpha <= 0f || radius <= 0f) return;
        // Numbers outside 0..7 are clamped, so 9 draws sprite 7 and -1 draws sprite 0.
        int index = Math.max(0, Math.min(7, number));
        if (balls[index] == null) balls[index] = sprite(index);
        // The sprite is 160 px wide with a 64 px ball radius. A square of half-width radius * 80 /
        // 64 = radius * 1.25 therefore draws the ball at exactly radius, with room for the shadow.
        float half = radius * 1.25f;
        rect.set(x - half, y - half, x + half, y + half);
        bitmapPaint.setAlpha(Math.round(255f * Math.min(1f, alpha)));
        canvas.drawBitmap(balls[index], null, rect, bitmapPaint);
        // bitmapPaint is shared with base, so full opacity is restored.
        bitmapPaint.setAlpha(255);
    }

    private Bitmap sprite(int index) {
        Bitmap output = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[160 * 160];
        int[] stops = new int[4];
        stops[0] = COLOURS[index][0];
        stops[1] = COLOURS[index][1];
        // Placing the body colour at both 0.28 and 0.74 keeps the middle band flat.
        stops[2] = COLOURS[index][1];
        stops[3] = COLOURS[index][2];
        double[] positions = {0.00, 0.28, 0.74, 1.00};
        for (int row = 0; row < 160; row++) for (int col = 0; col < 160; col++) {
            // Maps pixel centres to ball units: 64 px is 1, the sprite centre is 0, and y points
            // up.
            double x = (col + 0.5 - 80) / 64;
            double y = -(row + 0.5 - 80) / 64;
            double t = radial(x, y, -0.32, 0.37, 0.04, 0.18, -0.15, 1.25);
            pixels[row * 160 + col] = gradient(t, stops, positions);
        }

        Bitmap texture = Bitmap.createBitmap(pixels, 160, 160, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0x4200140b);
        // The shadow is drawn first and offset down and to the right, so the ball covers the part
        // it overlaps.
        bitmapCanvas.drawOval(new RectF(24.32f, 32.000004f, 157.44f, 153.6f), paint);

        paint.setColor(0xffffffff);
        paint.setShader(new BitmapShader(texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        bitmapCanvas.drawCircle(80f, 80f, 64f, paint);
        paint.setShader(null);
        // The circle has already been drawn into output, so the source texture is no longer
        // needed.
        texture.recycle();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4380953f);
        paint.setColor(index == 0 ? 0x5264705b : 0x4001110a);
        bitmapCanvas.drawCircle(80f, 80f, 64f, paint);
        paint.setStyle(Paint.Style.FILL);

        bitmapCanvas.save();
        bitmapCanvas.translate(60.8f, 55.68f);
        bitmapCanvas.rotate(25.7831f);
        paint.setColor(index == 0 ? 0x94fffffa : 0x75fffce7);
        bitmapCanvas.drawOval(new RectF(-13.44f, -7.04f, 13.44f, 7.04f), paint);
        bitmapCanvas.restore();

        paint.setColor(0x59fffff4);
        bitmapCanvas.drawCircle(71.68f, 46.72f, 2.88f, paint);
        return output;
    }

    /**
     * Solves for t where (x, y) lies on the circle interpolated from centre (fx, fy) radius fz to
     * centre (ex, ey) radius ez. Expanding |p - f - t(e - f)|² = (fz + t(ez - fz))² gives the
     * quadratic a t² + b t + c = 0. With the constants used by sprite, a is about -0.94.
     */
    private static double radial(double x, double y, double fx, double fy, double fz, double ex, double ey, double ez) {
        double a = (ex - fx) * (ex - fx) + (ey - fy) * (ey - fy) - (ez - fz) * (ez - fz);
        double b = -2.0 * ((x - fx) * (ex - fx) + (y - fy) * (ey - fy) + fz * (ez - fz));
        double c = (x - fx) * (x - fx) + (y - fy) * (y - fy) - fz * fz;
        // A negative discriminant is treated as zero; the larger root is taken and then clamped to
        // 0..1.
        double d = Math.max(0.0, b * b - 4.0 * a * c);
        double t1 = (-b + Math.sqrt(d)) / (2.0 * a);
        double t2 = (-b - Math.sqrt(d)) / (2.0 * a);
        return Math.max(0.0, Math.min(1.0, Math.max(t1, t2)));
    }

    private static int gradient(double t, int[] colours, double[] stops) {
        // Advances to the segment containing t but never past the last pair. For t = 0.87 it stops
        // at stop 2, where span = (0.87 - 0.74) / 0.26 = 0.5, giving a colour halfway between body
        // and shadow.
        int stop = 0;
        while (stop + 1 < stops.length - 1 && t > stops[stop + 1]) stop++;
        double span = Math.max(0.0, Math.min(1.0, (t - stops[stop]) / (stops[stop + 1] - stops[stop])));
        int output = 0;
        for (int shift = 24; shift >= 0; shift -= 8) {
            int first = colours[stop] >>> shift & 0xff;
            int second = colours[stop + 1] >>> shift & 0xff;
            // Each ARGB byte is blended separately, from alpha at shift 24 down to blue at shift
            // 0.
            output |= (int) Math.round(first * (1.0 - span) + second * span) << shift;
        }
        return output;
    }
}
