/*
 * Shows the screenshot for one step of a help guide, with numbered pins for every step whose
 * coordinates fall on that same screenshot. bind picks the step and takes the bitmap from a
 * shared, byte-sized cache or decodes it on one background thread; a request counter lets only the
 * newest decode reach the view. onDraw fits the image to the view. For a portrait screenshot in a
 * wide, non-full view it also adds a cropped, enlarged detail around the current pin. A short tap
 * near another pin reports that step through Actions, and any other short tap asks for the
 * enlarged view.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Draws one bundled help screenshot in full; portrait screenshots in a wide view get an enlarged detail beside them. */
final class HelpPlate extends View {
    /**
     * choose receives the index of a tapped pin that differs from the current step. expand is
     * called on a plain tap, and only when this plate is not the full-size one.
     */
    interface Actions { void choose(int step); void expand(); }

    /**
     * Shared by every plate and keyed by asset path. Because sizeOf counts each bitmap's allocated
     * bytes, the limit is 8 MiB of pixel memory rather than eight entries.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * One worker thread decodes requests in order, so two queued requests for the same path decode
     * it once: the second finds the result in the cache.
     */
    private static final ExecutorService DECODE = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Actions actions;
    private final boolean full;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF screen = new RectF(), detail = new RectF();
    private HelpLibrary.Guide guide;
    private Bitmap bmp;
    /**
     * request counts bind calls and detaches. A decode result is applied only if the token it
     * captured still equals request.
     */
    private int step, request;
    private float downX, downY;

    HelpPlate(Context context, boolean full, Actions actions) {
        super(context);
        this.actions = actions;
        this.full = full;
        setFocusable(true);
        setClickable(true);
        setBackgroundColor(0xFF070909);
    }

    static String file(String name) {
        switch (name) {
            case "welcome":
            case "setup":
            case "ready":
            case "score":
            case "controls":
            case "foul":
            case "stats-balls":
            case "stats-points":
                return "help299/" + name + ".png";
            default:
                return "help367/" + name + ".webp";
        }
    }

    /**
     * Shows step target of the guide, and target must index next.steps. A cached bitmap appears at
     * once. Otherwise the previous bitmap is dropped, so nothing draws until the decode finishes.
     */
    void bind(HelpLibrary.Guide next, int target) {
        guide = next;
        step = target;
        // Captured by the background task. A later bind or a detach changes request, so a slower
        // decode for an earlier step is discarded rather than overwriting the newer image.
        final int token = ++request;
        final HelpLibrary.Step current = next.steps[target];
        final String path = file(current.screen);
        setContentDescription(next.name + ". Step " + (target + 1) + ". " + current.title + ". "
            + (full ? "Enlarged screen" : "Tap to enlarge the screen"));
        bmp = CACHE.get(path);
        invalidate();
        if (bmp != null) return;
        final AssetManager assets = getContext().getAssets();
        DECODE.execute(() -> {
            // Checked again on the worker thread, because an earlier queued task may have cached
            // this path after bind looked.
            Bitmap decoded = CACHE.get(path);
            if (decoded == null) {
                try (InputStream input = assets.open(path)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel and has no alpha, which halves the cache
                    // cost of an ARGB_8888 decode.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 1;
                    decoded = BitmapFactory.decodeStream(input, null, options);
                    if (decoded != null) CACHE.put(path, decoded);
                } catch (IOException ignored) {
                }
            }
            // A failed open or decode leaves result null. The null result is still posted, so the
            // view stays blank instead of showing a stale image.
            Bitmap result = decoded;
            MAIN.post(() -> {
                if (token == request) {
                    bmp = result;
                    invalidate();
                }
            });
        });
    }

    @Override protected void onDetachedFromWindow() {
        // Invalidates any decode in flight and drops the bitmap reference. The cache may still
        // hold the bitmap, so reattaching is often immediate.
        request++;
        bmp = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds the remembered step after a detach has cleared the bitmap.
        if (guide != null && bmp == null) bind(guide, step);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Fits a width-by-height image inside the box, keeping its aspect ratio and centring it. For
     * example, a 50×50 image in the box (0,0,100,200) scales by min(2,4)=2 and lands at
     * (0,50,100,150). An inverted box clamps the scale to 0.
     */
    private static void fit(RectF out, float left, float top, float right, float bottom, int width, int height) {
        float scale = Math.max(0f, Math.min((right - left) / width, (bottom - top) / height));
        float drawn_width = width * scale;
        float drawn_height = height * scale;
        float x = (left + right - drawn_width) * .5f;
        float y = (top + bottom - drawn_height) * .5f;
        out.set(x, y, x + drawn_width, y + drawn_height);
    }

    /**
     * True when step target has a positive x and y and uses the same screenshot as the current
     * step, so its pin can be placed on the image now shown.
     */
    private boolean target(int target) {
        HelpLibrary.Step row = guide.steps[target];
        return row.x > 0 && row.y > 0 && row.screen.equals(guide.steps[step].screen);
    }

    /**
     * Step x and y are fractions of the drawn screenshot. px and py map them into view pixels
     * using the rectangle fit() last wrote into screen, so their results depend on the last layout
     * done in onDraw.
     */
    private float px(int target) {
        return screen.left + guide.steps[target].x * screen.width();
    }

    private float py(int target) {
        return screen.top + guide.steps[target].y * screen.height();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmp == null || guide == null) return;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float w = getWidth();
        float h = getHeight();
        if (w < 1 || h < 1) return;
        // Splits only for a portrait bitmap whose current step has a pin, in a non-full view more
        // than 1.5 times as wide as it is tall. The screenshot then gets the left 47% of the
        // width.
        boolean split = !full && width < height && target(step)
            && w / h > 1.5f;
        float padding = dp(2);
        float available_right = split ? w * .47f : w;
        fit(screen, padding, padding, available_right - padding, h - padding, width, height);
        ink.setColor(0xFFFFFFFF);
        ink.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bmp, null, screen, ink);
        if (split) {
            float original_x = guide.steps[step].x;
            float original_y = guide.steps[step].y * height;
            // The crop keeps the full width and is at most 0.83 widths tall. It is centred on the
            // pin and clamped inside the image. For example, a 1080×2400 image with y 0.9 gives a
            // crop of 896, an ideal top of 1712, and a top clamped to 2400−896=1504.
            int crop_height = Math.min(height, Math.round(width * .83f));
            int top = Math.max(0, Math.min(height - crop_height,
                Math.round(original_y - crop_height * .5f)));
            Rect source = new Rect(0, top, width, top + crop_height);
            fit(detail, available_right + dp(3), padding, w - dp(6), h - padding, width, crop_height);
            canvas.drawBitmap(bmp, source, detail, ink);
            border(canvas, detail);
            // The detail ring sits at the pin's position relative to the crop. Its radius is at
            // most 10 dp, or 16% of the detail height if that is smaller.
            circle(canvas, detail.left + detail.width() * (original_x * width / width),
                detail.top + detail.height() * ((original_y - top) / crop_height),
                Math.min(dp(10), detail.height() * .16f), 0xFF77BB91);
        }
        border(canvas, screen);
        // Other pins within 18 dp of the current one are skipped so their labels cannot hide it.
        // The current pin is drawn last, on top.
        for (int index = 0; index < guide.steps.length; index++)
            if (index != step && target(index)
                    && Math.hypot(px(index) - px(step), py(index) - py(step)) > dp(18))
                pin(canvas, index, false);
        if (target(step)) pin(canvas, step, true);
    }

    private void border(Canvas canvas, RectF rectangle) {
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(dp(1));
        ink.setColor(0xFF38423E);
        canvas.drawRect(rectangle, ink);
        ink.setStyle(Paint.Style.FILL);
    }

    private void circle(Canvas canvas, float x, float y, float radius, int color) {
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(dp(2));
        ink.setColor(color);
        canvas.drawCircle(x, y, radius, ink);
        ink.setStyle(Paint.Style.FILL);
    }

    private void pin(Canvas canvas, int target, boolean current) {
        float x = px(target), y = py(target);
        // The radius shrinks for small screenshots, and the pin is dropped entirely below 2 px.
        float radius = Math.min(dp(current ? 8 : 6), screen.height() * .11f);
        if (radius < 2) {
            return;
        }
        // The label sits 2.2 radii sideways and 2 radii vertically from the point, always toward
        // the screenshot's centre. It is then clamped so the whole disc stays inside the
        // screenshot.
        float label_x = Math.max(screen.left + radius + 2, Math.min(screen.right - radius - 2,
            x + (x > screen.centerX() ? -radius * 2.2f : radius * 2.2f)));
        float label_y = Math.max(screen.top + radius + 2, Math.min(screen.bottom - radius - 2,
            y + (y > screen.centerY() ? -radius * 2 : radius * 2)));
        int color = current ? 0xFF77BB91 : 0xFFC6B58C;
        ink.setColor(color);
        ink.setStrokeWidth(dp(1.25f));
        canvas.drawLine(x, y, label_x, label_y, ink);
        circle(canvas, x, y, Math.max(2, radius * .68f), color);
        ink.setColor(current ? 0xFF246B4C : 0xFF141918);
        canvas.drawCircle(label_x, label_y, radius, ink);
        circle(canvas, label_x, label_y, radius, color);
        ink.setColor(0xFFEFE7D1);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextSize(radius * 1.45f);
        ink.setTextAlign(Paint.Align.CENTER);
        // Shifting the baseline by half of ascent plus descent centres the digits vertically on
        // the disc. Labels are 1-based step numbers.
        canvas.drawText(String.valueOf(target + 1), label_x, label_y - (ink.ascent() + ink.descent()) * .5f, ink);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // Consuming the down event is what lets the view receive the matching up.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Moving more than 14 dp between down and up counts as a drag and is ignored.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(14)) return true;
            int nearest = -1;
            // Only pins closer than 19 dp to the tap are candidates, and the closest one wins.
            double best = dp(19);
            if (guide != null) {
                for (int index = 0; index < guide.steps.length; index++)
                    if (target(index)) {
                        double distance = Math.hypot(px(index) - event.getX(), py(index) - event.getY());
                        if (distance < best) {
                            best = distance;
                            nearest = index;
                        }
                    }
            }
            // Tapping the current step's pin, or no pin at all, falls through to performClick and
            // so to expand.
            if (nearest >= 0 && nearest != step) actions.choose(nearest);
            else performClick();
            return true;
        }
        return true;
    }

    @Override public boolean performClick() {
        // Calls super so click listeners and the accessibility click event still fire. A full
        // plate has nothing to expand to.
        super.performClick();
        if (!full) actions.expand();
        return true;
    }
}
