/*
 * Draws an animated practice table: a prerendered table image, ball sprites and a cue stick, all
 * placed on the canvas through a camera loaded from assets. setLayout supplies ball positions and
 * the shot list. draw then fits the image to the view, finds the shot that is active at the
 * elapsed time, draws every shadow before any ball, and returns a hint for when to draw again. The
 * camera and its load flag are static, so all instances share them and a failed load is never
 * retried.
 */
package club.nordalin.snooker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

final class PracticeGallery370 {
    private static final double R = PracticeGeometry.RADIUS;
    /**
     * Pause in seconds held after each shot's duration before the next shot in the loop starts.
     */
    private static final double REST = .78;
    private static final PracticeBlue274[] NO_SHOTS = new PracticeBlue274[0];
    private static Camera camera;
    private static boolean attemptedLoad;
    private final AssetManager assets;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect sprite = new Rect();
    private final RectF bounds = new RectF();
    private final Path stick = new Path();
    /**
     * Indexed like the layout's balls array, in step with colours; an entry stays null when that
     * element is not an object, and draw skips it.
     */
    private PracticeGeometry.Point[] positions = new PracticeGeometry.Point[0];
    private int[] colours = new int[0];
    private PracticeBlue274[] shots = NO_SHOTS;
    private int cueIndex;
    private int objectIndex;
    private double period;

    PracticeGallery370(AssetManager assets) { this.assets = assets; }

    /**
     * Example: two shots of 2 s and 3 s give a period of 2.78 + 3.78 = 6.56 s. A ball with value 0
     * becomes the cue ball, and the last such ball wins. The animated object ball is the one that
     * matches the first shot's colour within 1 mm of its object point; with no match the index
     * stays -1 and every ball is drawn static.
     */
    void setLayout(JSONObject layout, PracticeBlue274[] shots) {
        this.shots = shots == null ? NO_SHOTS : shots;
        period = 0;
        for (PracticeBlue274 shot : this.shots) period += shot.duration + REST;
        JSONArray balls = layout == null ? null : layout.optJSONArray("balls");
        int count = balls == null ? 0 : balls.length();
        positions = new PracticeGeometry.Point[count];
        colours = new int[count];
        cueIndex = -1;
        objectIndex = -1;
        for (int i = 0; i < count; i++) {
            JSONObject ball = balls.optJSONObject(i);
            if (ball == null) continue;
            positions[i] = PracticeExercises.point(ball);
            colours[i] = ball.optInt("value");
            if (colours[i] == 0) cueIndex = i;
            if (this.shots.length > 0 && colours[i] == this.shots[0].colour
                    && positions[i].minus(this.shots[0].object).length() < 1) objectIndex = i;
        }
    }

    /**
     * Returns -2 without a camera and -1 when nothing will change (zero size, not animating, or no
     * shot). It returns 0 while the shot is still moving, so the caller redraws at once, and
     * otherwise the milliseconds left in the rest pause, at least 1.
     */
    long draw(Canvas canvas, int width, int height, long elapsed, boolean animating) {
        if (!attemptedLoad) {
            attemptedLoad = true;
            try { camera = new Camera(assets); }
            catch (Exception e) { Log.e("PracticeGallery", "Could not load table", e); }
        }
        if (camera == null) return -2;
        // A uniform scale that fits the whole image in the view; the translate centres it and
        // leaves bars on the longer side.
        float scale = Math.min(width / (float) camera.surface.getWidth(),
                                height / (float) camera.surface.getHeight());
        if (scale <= 0) return -1;
        canvas.save();
        canvas.translate((width - camera.surface.getWidth() * scale) * .5f,
                         (height - camera.surface.getHeight() * scale) * .5f);
        canvas.scale(scale, scale);
        bounds.set(0, 0, camera.surface.getWidth(), camera.surface.getHeight());
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(camera.surface, null, bounds, paint);

        PracticeBlue274 active = shots.length == 0 ? null : shots[0];
        double shotTime = 0;
        if (animating && period > 0) {
            // Walks the loop to find the active shot and its local time. Example: a period of 6.56
            // s and 4000 ms elapsed give 4.0 s; the first shot spans 2.78 s, which leaves 1.22 s
            // into the second shot.
            shotTime = (elapsed * .001) % period;
            for (PracticeBlue274 shot : shots) {
                active = shot;
                if (shotTime < shot.duration + REST) break;
                shotTime -= shot.duration + REST;
            }
        }
        PracticeGeometry.Point cue = active == null ? null : active.cueAt(shotTime);
        PracticeGeometry.Point object = active == null ? null : active.objectAt(shotTime);
        double drop = active == null ? 0 : active.dropAt(shotTime);

        // Pass 0 draws all shadows and pass 1 all balls, so no shadow lands on top of a
        // neighbouring ball.
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < positions.length; i++) {
            // Only the cue ball and the object ball follow the active shot; the other balls stay
            // at their layout positions.
            boolean target = i == objectIndex && active != null;
            PracticeGeometry.Point point = target ? object
                    : i == cueIndex && active != null ? cue : positions[i];
            if (point != null) drawBall(canvas, point, colours[i], target ? drop : 0, pass == 0);
        }
        // At 0.315 s the fade in cueStick reaches zero alpha.
        if (animating && active != null && shotTime < .315) cueStick(canvas, active, shotTime);
        canvas.restore();
        // Example: a 2.0 s shot at shot time 2.5 s gives (2.78 - 2.5) * 1000 = 280 ms until the
        // next shot.
        return animating && active != null
                ? shotTime < active.duration ? 0
                : Math.max(1, (long) ((active.duration + REST - shotTime) * 1000)) : -1;
    }

    /**
     * drop runs from 0, a ball on the table, to 1, a ball that is gone and is not drawn. The
     * shadow is an oval flattened by tilt at table height, with a darker core inset by 30%, and
     * both fade as drop grows.
     */
    private void drawBall(Canvas canvas, PracticeGeometry.Point point, int ball,
                          double drop, boolean shadow) {
        if (drop >= 1) return;
        double scale = camera.scale * R;
        if (shadow) {
            float x = px(point.x, point.y, 0), y = py(point.x, point.y, 0);
            float rx = (float) (scale * 1.12), ry = (float) (rx * camera.tilt);
            bounds.set(x - rx, y - ry, x + rx, y + ry);
            paint.setColor(Color.argb((int) (70 * (1 - drop)), 6, 21, 12));
            canvas.drawOval(bounds, paint);
            bounds.inset(rx * .3f, (float) (rx * camera.tilt * .3));
            paint.setColor(Color.argb((int) (75 * (1 - drop)), 3, 15, 8));
            canvas.drawOval(bounds, paint);
            return;
        }
        // A dropping ball sinks up to 28 mm, shrinks by up to 15% and fades out.
        double x = point.x, y = point.y, z = R - 28 * drop;
        float cx = px(x, y, z), cy = py(x, y, z);
        float radius = (float) (scale * (1 - .15 * drop));
        int size = camera.atlas.getHeight();
        // The atlas holds eight square tiles in a row, as Camera checks. A value of 5 takes source
        // x from 5*size to 6*size, and values outside the range clamp to the first or last tile.
        int index = Math.max(0, Math.min(7, ball));
        sprite.set(index * size, 0, (index + 1) * size, size);
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) Math.round(255 * (1 - drop)));
        canvas.drawBitmap(camera.atlas, sprite, bounds, paint);
    }

    /**
     * The stroke runs over 0.22 s and the stick then fades over 0.095 s. The gap between the tip
     * and the ball surface rises from 14 mm to 79 mm at stroke .45, then falls to 0 at stroke 1,
     * and both formulas meet at .45.
     */
    private void cueStick(Canvas canvas, PracticeBlue274 shot, double time) {
        double stroke = Math.min(1, time / .22), gap;
        if (stroke < .45) gap = 14 + 65 * Math.sin(Math.PI * stroke / .9);
        else gap = 79 * (1 - Math.pow((stroke - .45) / .55, 1.55));
        double alpha = Math.max(0, 1 - Math.max(0, time - .22) / .095);
        // The stick reaches 585 mm back along the reverse of the incoming direction, with the butt
        // raised 18 mm.
        double start = R + Math.max(0, gap), end = start + 585;
        float x0 = px(shot.cue.x - shot.incoming.x * start, shot.cue.y - shot.incoming.y * start, R);
        float y0 = py(shot.cue.x - shot.incoming.x * start, shot.cue.y - shot.incoming.y * start, R);
        float x1 = px(shot.cue.x - shot.incoming.x * end, shot.cue.y - shot.incoming.y * end, R + 18);
        float y1 = py(shot.cue.x - shot.incoming.x * end, shot.cue.y - shot.incoming.y * end, R + 18);
        // This is a unit normal in screen space that gives the tip a half-width of 4.8 mm and the
        // butt 8 mm. The floor of 1 avoids a division by zero when both ends project to the same
        // pixel.
        float nx = y1 - y0, ny = x0 - x1, length = Math.max(1, (float) Math.hypot(nx, ny));
        nx /= length;
        ny /= length;
        float tip = (float) (camera.scale * 4.8), butt = (float) (camera.scale * 8);
        stick.rewind();
        stick.moveTo(x0 + nx * tip, y0 + ny * tip);
        stick.lineTo(x1 + nx * butt, y1 + ny * butt);
        stick.lineTo(x1 - nx * butt, y1 - ny * butt);
        stick.lineTo(x0 - nx * tip, y0 - ny * tip);
        stick.close();
        paint.setColor(Color.argb((int) (242 * alpha), 213, 184, 137));
        canvas.drawPath(stick, paint);
        paint.setColor(Color.argb((int) (245 * alpha), 93, 131, 135));
        canvas.drawCircle(x0, y0, tip, paint);
    }

    /**
     * Each camera row maps table millimetres and height z to one image-pixel coordinate, before
     * the canvas scale is applied.
     */
    private float px(double x, double y, double z) {
        return (float) (camera.x[0] * x + camera.x[1] * y + camera.x[2] * z + camera.x[3]);
    }

    private float py(double x, double y, double z) {
        return (float) (camera.y[0] * x + camera.y[1] * y + camera.y[2] * z + camera.y[3]);
    }

    /**
     * Any unreadable asset throws, and so does an image size that differs from the JSON, an atlas
     * that is not eight squares wide, or a scale that is not positive; draw catches the error.
     */
    private static final class Camera {
        final Bitmap surface, atlas;
        final double[] x, y;
        final double scale, tilt;

        Camera(AssetManager assets) throws Exception {
            surface = readImage(assets, "gallery.webp");
            atlas = readImage(assets, "gallery-balls.webp");
            StringBuilder text = new StringBuilder();
            try (InputStreamReader input = new InputStreamReader(
                    assets.open("practice_star/gallery.json"), "UTF-8")) {
                char[] buffer = new char[512];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer))
                    text.append(buffer, 0, read);
            }
            JSONObject json = new JSONObject(text.toString());
            x = row(json.getJSONArray("x"));
            y = row(json.getJSONArray("y"));
            scale = json.getDouble("pxPerMm");
            tilt = json.getDouble("verticalForeshortening");
            if (surface.getWidth() != json.getInt("width")
                    || surface.getHeight() != json.getInt("height")
                    || atlas.getWidth() != atlas.getHeight() * 8 || scale <= 0)
                throw new IllegalArgumentException("Gallery camera mismatch");
        }

        private static double[] row(JSONArray array) throws Exception {
            return new double[] {
                    array.getDouble(0), array.getDouble(1),
                    array.getDouble(2), array.getDouble(3)
            };
        }

        private static Bitmap readImage(AssetManager assets, String name) throws Exception {
            try (InputStream input = assets.open("practice_star/" + name)) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) throw new IllegalArgumentException(name);
                bitmap.setHasMipMap(true);
                return bitmap;
            }
        }
    }
}
