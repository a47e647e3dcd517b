/*
 * Shows one full-app screenshot from assets with an arrow from a numbered marker to a highlighted
 * control, both chosen by the scene and target strings. load reads help299/screens.json and takes
 * the scene's image file plus the target's rectangle and label position, then decodes the PNG. Any
 * parse, range or size mismatch releases everything, and onDraw then shows a text placeholder. The
 * bitmap is recycled on detach and reloaded on attach, and a non-null fullscreen callback makes
 * the whole view a click target.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class HelpScreenshotView extends View {
    private final String scene, target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF image = new RectF();
    private Bitmap bitmap;
    private float[] point;

    HelpScreenshotView(Context context, String scene, String target, Runnable fullscreen) {
        super(context);
        this.scene = scene;
        this.target = target;
        setTag("help-captured-screen:" + scene);
        setBackgroundColor(0xFF0B1110);
        setContentDescription("Full app screen. Highlighted control: " + target + ". Tap to enlarge.");
        // Without a callback the view is neither clickable nor focusable, so taps do nothing.
        setClickable(fullscreen != null);
        setFocusable(fullscreen != null);
        if (fullscreen != null) setOnClickListener(view -> fullscreen.run());
        load();
    }

    private void load() {
        // Both the constructor and onAttachedToWindow call this method. The early return skips
        // reparsing when a bitmap is still held.
        if (bitmap != null) {
            return;
        }
        try (InputStream input = getContext().getAssets().open("help299/screens.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads the whole JSON file in 4 KB chunks before parsing it as UTF-8.
            for (int length; (length = input.read(chunk)) != -1; ) buffer.write(chunk, 0, length);
            JSONObject source = new JSONObject(buffer.toString("UTF-8"));
            JSONObject screen = source.getJSONObject("screens").getJSONObject(scene);
            String name = screen.getString("file");
            // Only a bare name of lowercase letters, digits and hyphens ending in .png is
            // accepted, so the file name cannot contain a path separator.
            if (!name.matches("[a-z0-9-]+\\.png")) throw new IllegalArgumentException("Help asset path");
            JSONObject highlight = screen.getJSONObject("targets").getJSONObject(target);
            JSONArray rect = highlight.getJSONArray("rect"), label = highlight.getJSONArray("label");
            // rect holds x, y, width and height. The arrow tip is the rectangle's centre, and the
            // marker goes at label[0], label[1]. For example, rect [0.2, 0.4, 0.1, 0.05] puts the
            // tip at (0.25, 0.425).
            point = new float[]{
                (float) (rect.getDouble(0) + rect.getDouble(2) / 2.0),
                (float) (rect.getDouble(1) + rect.getDouble(3) / 2.0),
                (float) label.getDouble(0), (float) label.getDouble(1) };
            // All four values are fractions of the image, so each must lie in 0..1.
            for (float value : point)
                if (value < 0 || value > 1) throw new IllegalArgumentException("Help target bounds");
            try (InputStream png = getContext().getAssets().open("help299/" + name)) {
                bitmap = BitmapFactory.decodeStream(png);
            }
            // A decode that fails, or one whose size differs from the JSON's width and height, is
            // treated as an error as well.
            if (bitmap == null || bitmap.getWidth() != screen.getInt("width")
                    || bitmap.getHeight() != screen.getInt("height"))
                throw new IllegalArgumentException("Help screenshot dimensions");
        } catch (Exception error) {
            // Any failure, including a missing key, leaves bitmap and point null, and onDraw shows
            // that as the placeholder.
            release();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            paint.setColor(0xFFAEBBB2);
            paint.setTextSize(dp(14));
            paint.setTypeface(ClubStyle.regular(getContext()));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Example unavailable", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // Scales to fit inside a 2 dp margin on every side, keeping the aspect ratio. A view no
        // bigger than the margins gives a scale of zero or less, and nothing is drawn.
        float scale = Math.min((getWidth() - dp(2) * 2f) / bitmap.getWidth(),
            (getHeight() - dp(2) * 2f) / bitmap.getHeight());
        if (scale <= 0) return;
        float drawnWidth = bitmap.getWidth() * scale, drawnHeight = bitmap.getHeight() * scale;
        image.set((getWidth() - drawnWidth) / 2f, (getHeight() - drawnHeight) / 2f,
            (getWidth() + drawnWidth) / 2f, (getHeight() + drawnHeight) / 2f);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, image, paint);
        if (point == null) return;
        float tipX = image.left + point[0] * drawnWidth, tipY = image.top + point[1] * drawnHeight;
        float dotX = image.left + point[2] * drawnWidth, dotY = image.top + point[3] * drawnHeight;
        float radius = dp(9), dx = tipX - dotX, dy = tipY - dotY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // If the tip lies within two marker radii of the marker centre, neither the arrow nor the
        // marker is drawn.
        if (distance < radius * 2) return;
        float ux = dx / distance, uy = dy / distance;
        Path path = new Path();
        // The shaft starts at the marker's edge, not its centre, and runs along the unit vector
        // toward the tip.
        path.moveTo(dotX + ux * radius, dotY + uy * radius);
        path.lineTo(tipX, tipY);
        float length = dp(6), wing = .55f;
        // The head's base lies 6 dp back from the tip. Its wings stand off perpendicular by 0.55
        // of that distance, 3.3 dp on each side.
        float baseX = tipX - ux * length, baseY = tipY - uy * length;
        float rightX = baseX + uy * length * wing, rightY = baseY - ux * length * wing;
        path.moveTo(baseX - uy * length * wing, baseY + ux * length * wing);
        path.lineTo(tipX, tipY);
        path.lineTo(rightX, rightY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The path is stroked twice, a wide dark pass under a thin light one, so the arrow stays
        // visible against both light and dark areas.
        paint.setColor(Color.argb(220, 6, 9, 8));
        paint.setStrokeWidth(dp(3));
        canvas.drawPath(path, paint);
        paint.setColor(0xFFC6B58C);
        paint.setStrokeWidth(dp(1.1f));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(6, 9, 8));
        canvas.drawCircle(dotX, dotY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFC6B58C);
        paint.setStrokeWidth(dp(1));
        canvas.drawCircle(dotX, dotY, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEFE7D1);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(dp(11));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText("1", dotX, dotY - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    void release() {
        if (bitmap != null) {
            // Recycling frees the pixels at once. The reference is cleared with it so onDraw never
            // touches a recycled bitmap.
            bitmap.recycle();
            bitmap = null;
        }
        point = null;
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); load(); invalidate(); }
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
