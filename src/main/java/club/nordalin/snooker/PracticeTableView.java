/*
 * Draws an interactive snooker table for practice exercises held as JSON, and handles touch in
 * three modes. A playing view animates a shot or a cue path. A scripted one-ball demonstration is
 * used while the exercise still matches a bundled catalogue entry. An editor places, drags,
 * deletes and draws on the layout. Setters change the exercise, side, attempt or mode, call
 * prepare to rebuild the oriented layout, shot and demonstration, then restart or invalidate.
 * onDraw recomputes the bed rectangle and scale on every frame, so the coordinate helpers and
 * touch handling depend on the last draw having run.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeTableView extends View {
    /**
     * Callback for the host: edited gets the layout after a touch edit actually changed it, and
     * mirrored gets the new side after a swipe was accepted.
     */
    interface Listener {
        void edited(JSONObject value);

        void mirrored(int visualSide);
    }

    /**
     * Bundled exercises, loaded once per class; stockLayout compares the current exercise against
     * these to decide whether the scripted demonstration applies.
     */
    private static final List<JSONObject> catalogue = PracticeCatalogue.builtins();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PracticeTable274 table274;
    private JSONObject exercise;
    /**
     * The exercise oriented for the current side; the playing view and pot() read this, while the
     * editor draws and edits the unoriented exercise directly.
     */
    private JSONObject presented;
    private PracticeGallery370 gallery;
    /**
     * Scripted pot for the demonstration; non-null only in mockup mode for the two exercise ids
     * pot() recognises.
     */
    private PracticeBlue274 blue274;
    private PracticeGeometry.Shot currentShot;
    private final RectF bed = new RectF();
    private Listener listener;
    /**
     * Layout snapshot taken on each touch-down; a cancelled touch or a rejected edit restores it,
     * and editUp compares against it to decide whether to notify the listener.
     */
    private JSONObject before;
    /**
     * Side value whose bits 1 and 2 are toggled by swipes, always passed through
     * PracticeExercises.permittedSide before it is stored from a swipe or setter.
     */
    private int side;
    private int attempt;
    /**
     * Catalogue index of the unchanged bundled exercise, or -1; mockup() is true only when this is
     * set and the editor is closed.
     */
    private int stockIndex = -1;
    /**
     * Pixels per table unit, computed in onDraw; it stays 0 until the first draw with a non-empty
     * size, and touch input is ignored while it is not positive.
     */
    private float scale;
    private boolean upright;

    private boolean editing;
    private boolean animate = true;
    private boolean thumbnail;
    private boolean gallerySelected;
    private boolean foreground = true;
    private boolean showGuides;
    private Runnable demoFinished;
    /**
     * The animation clock is pausedElapsed plus the time since started, counted only while animate
     * and foreground both hold; see elapsed().
     */
    private long started = SystemClock.uptimeMillis();
    private long pausedElapsed = 300;
    /**
     * Separate clock for the gallery thumbnail: galleryTime banks milliseconds and galleryStarted
     * marks when the current running stretch began.
     */
    private long galleryStarted;
    private long galleryTime;
    private final RectF zoomHit = new RectF();
    /**
     * Either 1 or 2; toggled by the corner button and reset to 1 whenever the exercise, side or
     * mode changes.
     */
    private float inspectZoom = 1f;
    private boolean zoomPressed;
    private float panX, panY, panStartX, panStartY;
    /**
     * Editor tool: -1 drags balls, 0 to 7 place a ball of that value, 8 draws a line, 9 deletes.
     */
    private int tool = -1;

    /**
     * Index into the exercise's balls array of the ball under edit, or -1.
     */
    private int selected = -1;
    private PracticeGeometry.Point lineStart;
    private PracticeGeometry.Point lineEnd;
    private boolean touching;
    private float downX;
    private float downY;
    private float fingerX;
    private float fingerY;
    private final Path lensClip = new Path();
    private boolean dragging;

    PracticeTableView(Context context) {
        super(context);
        table274 = new PracticeTable274(context.getAssets());
        setContentDescription("Snooker practice table. Swipe to mirror the shot.");
        setFocusable(true);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts a new exercise from attempt 0 with zoom and pan cleared; the current side is kept
     * only if permittedSide allows it for the new exercise.
     */
    void setExercise(JSONObject value) {
        exercise = PracticeExercises.copy(value);
        stockIndex = stockLayout(exercise);
        attempt = 0;
        side = PracticeExercises.permittedSide(exercise, side);
        inspectZoom = 1f;
        panX = panY = 0f;
        prepare();
        restart();
    }

    /**
     * Returns the catalogue index only when the exercise is not flagged custom and is still
     * deep-equal to the bundled entry, so any edit drops it out of demonstration mode.
     */
    private static int stockLayout(JSONObject value) {
        if (value == null) return -1;
        int index = PracticeCatalogue.index(value);
        if (index < 0 || value.optBoolean("custom")) return -1;
        return sameSnapshot(catalogue.get(index), value) ? index : -1;
    }

    /**
     * Deep JSON equality: objects need the same key count and every key present with an equal
     * value, arrays compare element by element, and numbers compare as doubles so an Integer 7
     * matches a Double 7.0. Anything else falls back to Objects.equals.
     */
    private static boolean sameSnapshot(Object bundled, Object candidate) {
        if (bundled instanceof JSONObject && candidate instanceof JSONObject) {
            JSONObject a = (JSONObject) bundled;
            JSONObject b = (JSONObject) candidate;
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !sameSnapshot(a.opt(key), b.opt(key))) return false;
            }
            return true;
        }
        if (bundled instanceof JSONArray && candidate instanceof JSONArray) {
            JSONArray a = (JSONArray) bundled;
            JSONArray b = (JSONArray) candidate;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) {
                if (!sameSnapshot(a.opt(i), b.opt(i))) return false;
            }
            return true;
        }
        if (bundled instanceof Number && candidate instanceof Number)
            return ((Number) bundled).doubleValue() == ((Number) candidate).doubleValue();
        return Objects.equals(bundled, candidate);
    }

    /**
     * Built through PracticeExercises.copy; used as the touch-down snapshot and handed to the
     * listener after edits.
     */
    JSONObject layout() {
        return PracticeExercises.copy(exercise);
    }

    /**
     * With no exercise the side falls back to 0; otherwise the request is filtered by
     * permittedSide, and the view rebuilds and restarts the animation from the beginning.
     */
    void setSide(int value) {
        side = exercise == null ? 0 : PracticeExercises.permittedSide(exercise, value);
        inspectZoom = 1f;
        panX = panY = 0f;
        prepare();
        restart();
    }

    int side() {
        return side;
    }

    /**
     * The attempt selects which shot variant PracticeExercises.shot and pot() use; changing it
     * rebuilds and restarts.
     */
    void setAttempt(int value) {
        attempt = value;
        prepare();
        restart();
    }

    /**
     * In demonstration mode, true replays from the start and false freezes where it is. Elsewhere
     * it only toggles, banking elapsed time first so the animation resumes from the same frame.
     */
    void setAnimating(boolean value) {
        if (mockup()) {
            if (value) replayDemo();
            else {
                freezeClock();
                animate = false;
                invalidate();
            }
            return;
        }
        if (value == animate) return;
        freezeClock();
        animate = value;
        invalidate();
    }

    boolean isAnimating() {
        return animate;
    }

    /**
     * Banks both clocks before flipping the flag: the animation clock via freezeClock, and the
     * gallery clock only if it was running (thumbnail, selected and previously foreground).
     * Without this, time spent in the background would be counted when the view returns.
     */
    void foreground(boolean value) {
        if (value == foreground) return;
        freezeClock();
        long now = SystemClock.uptimeMillis();
        if (thumbnail && gallerySelected && foreground)
            galleryTime += now - galleryStarted;
        galleryStarted = now;
        foreground = value;
        invalidate();
    }

    /**
     * Entering or leaving the editor always resets side to 0, so edits apply to the unoriented
     * layout, and stops animation while editing. On leaving, the stock check reruns, so an edited
     * bundled exercise no longer plays as a demonstration.
     */
    void editing(boolean value) {
        editing = value;
        animate = !value;
        side = 0;
        inspectZoom = 1f;
        panX = panY = 0f;
        if (!editing) stockIndex = stockLayout(exercise);
        prepare();
        if (mockup()) resetDemo(); else invalidate();
        setContentDescription(value
                ? "Exercise editor. Select a ball to drag, or choose a ball and tap the table to add it."
                : "Snooker practice table. Swipe to change an available shot position. Tap to pause the demonstration. Use 2 times to inspect the table.");
    }

    /**
     * Thumbnail mode stops the table animation, clears zoom, and creates the gallery renderer on
     * first use; later calls reuse it.
     */
    void thumbnailMode(boolean value) {
        thumbnail = value;
        if (value) {
            animate = false;
            pausedElapsed = 0;
            inspectZoom = 1f;
            panX = panY = 0f;
            if (gallery == null) gallery = new PracticeGallery370(getContext().getAssets());
            prepareGallery();
        }
        invalidate();
    }

    /**
     * Selecting or deselecting restarts the gallery clock from zero.
     */
    void previewSelected(boolean value) {
        gallerySelected = value;
        galleryTime = 0;
        galleryStarted = SystemClock.uptimeMillis();
        invalidate();
    }

    void guides(boolean value) {
        showGuides = value;
        invalidate();
    }

    void setDemoFinished(Runnable value) {
        demoFinished = value;
    }

    boolean hasBlueDemonstration() {
        return blue274 != null;
    }

    /**
     * Does nothing unless a demonstration exists and the view is in plain playing mode.
     */
    void replayDemo() {
        if (!mockup() || blue274 == null || thumbnail || editing) return;
        pausedElapsed = 0;
        started = SystemClock.uptimeMillis();
        animate = true;
        // When the system has animations turned off, the demonstration jumps straight to its final
        // frame, stays paused and still reports completion.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            pausedElapsed = Math.round(blue274.duration * 1000D);
            animate = false;
            if (demoFinished != null) post(demoFinished);
        }
        invalidate();
    }

    /**
     * Rewinds the demonstration to its first frame and leaves it paused.
     */
    void resetDemo() {
        if (!mockup()) return;
        pausedElapsed = 0;
        started = SystemClock.uptimeMillis();
        animate = false;
        invalidate();
    }

    /**
     * True for an unedited bundled exercise outside the editor; it switches drawing to draw274 and
     * touch taps to pause/replay.
     */
    private boolean mockup() {
        return !editing && stockIndex >= 0;
    }

    /**
     * Changing tools drops the selection and any line being drawn.
     */
    void tool(int value) {
        tool = value;
        selected = -1;
        lineStart = lineEnd = null;
        invalidate();
    }

    /**
     * Ordinary layouts restart at 300 ms, so phase begins at 0.3 - 0.70 = -0.40, already past the
     * fade-in window that ends at -0.45 and showing the balls at full opacity. Demonstrations
     * rewind to 0 instead.
     */
    private void restart() {
        if (mockup()) {
            resetDemo();
            return;
        }
        pausedElapsed = 300;
        started = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Example: pausedElapsed 1200 and started 500 ms ago while animating and in the foreground
     * gives 1700; paused or in the background it gives 1200.
     */
    private long elapsed() {
        return pausedElapsed + (animate && foreground
                ? SystemClock.uptimeMillis() - started : 0);
    }

    /**
     * Moves the running time into pausedElapsed so a later change to animate or foreground neither
     * loses nor double-counts time.
     */
    private void freezeClock() {
        pausedElapsed = elapsed();
        started = SystemClock.uptimeMillis();
    }

    /**
     * Builds the scripted pot for the presented exercise, with a larger distance argument for
     * thumbnails. "practice282-blue" uses only the side; "black-spot" takes cue and object from
     * the requested attempt's shot and targets a fixed point with ball value 7. Any other id, a
     * missing shot, or non-mockup mode yields null.
     */
    private PracticeBlue274 pot(int attemptIndex, boolean thumb) {
        if (!mockup() || presented == null) return null;
        double feet = thumb ? 950D : 650D;
        if ("practice282-blue".equals(presented.optString("id")))
            return new PracticeBlue274(side, feet);
        if ("black-spot".equals(presented.optString("id"))) {
            PracticeGeometry.Shot shot = PracticeExercises.shot(presented, attemptIndex);
            if (shot == null) return null;
            PracticeGeometry.Point black = new PracticeGeometry.Point(-48D, 3584D);
            return new PracticeBlue274(shot.cue, shot.object, black, 7, feet);
        }
        return null;
    }

    /**
     * Gives the gallery one replay per "shotVariants" entry, with at least one, built for
     * thumbnail distance; when attempt 0 has no demonstration, replays stays null. Later slots can
     * be null if pot() returns null for them.
     */
    private void prepareGallery() {
        if (!thumbnail || gallery == null) return;
        PracticeBlue274 first = pot(0, true);
        PracticeBlue274[] replays = null;
        if (first != null) {
            JSONArray alternatives = presented.optJSONArray("shotVariants");
            int attempts = alternatives == null ? 1 : Math.max(1, alternatives.length());
            replays = new PracticeBlue274[attempts];
            replays[0] = first;
            for (int i = 1; i < attempts; i++) replays[i] = pot(i, true);
        }
        gallery.setLayout(presented, replays);
    }

    /**
     * Must run after any change to exercise, side, attempt or mode. presented is derived first
     * because both shot lookups read it; currentShot is left null in mockup mode, where blue274
     * drives the drawing instead.
     */
    private void prepare() {
        presented = exercise == null ? null
                : PracticeExercises.oriented(exercise, side);
        currentShot = presented == null || mockup() ? null
                : PracticeExercises.shot(presented, attempt);
        blue274 = pot(attempt, false);
        prepareGallery();
    }

    /**
     * Resets the clock whenever the view is attached so the animation does not resume mid-cycle.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    private float toPixels(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Table units to pixels. Upright, x runs right and y runs up from bed.bottom; landscape is
     * rotated so table y runs right and table x runs down. Example upright: a point at (889, 100)
     * with scale 0.5 lands at bed.left + 444.5, bed.bottom - 50.
     */
    private float pointX(PracticeGeometry.Point point) {
        return upright ? bed.left + (float) point.x * scale
                : bed.left + (float) point.y * scale;
    }

    private float pointY(PracticeGeometry.Point point) {
        return upright ? bed.bottom - (float) point.y * scale
                : bed.top + (float) point.x * scale;
    }

    /**
     * Inverse of pointX/pointY; it ignores zoom and pan, which is why the editor resets both.
     */
    private PracticeGeometry.Point physical(float x, float y) {
        return upright
                ? new PracticeGeometry.Point((x - bed.left) / scale, (bed.bottom - y) / scale)
                : new PracticeGeometry.Point((y - bed.top) / scale,
                        (x - bed.left) / scale);
    }

    private PracticeGeometry.Point shown(PracticeGeometry.Point point) {
        return point;
    }

    private void line(Canvas canvas, PracticeGeometry.Point first,
                      PracticeGeometry.Point second, int color, float width) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawLine(pointX(shown(first)), pointY(shown(first)),
                pointX(shown(second)), pointY(shown(second)), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gallery renderer draws the thumbnail and returns a delay: 0 asks for the next
        // animation frame, a positive value a delayed redraw, and a negative value no redraw. Only
        // -2 lets drawing continue into the full table below.
        if (thumbnail && gallery != null) {
            boolean moving = gallerySelected && foreground && isAttachedToWindow()
                    && isShown() && ValueAnimator.areAnimatorsEnabled();
            long now = galleryTime + (gallerySelected && foreground
                    ? SystemClock.uptimeMillis() - galleryStarted : 0L);
            long delay = gallery.draw(canvas, getWidth(), getHeight(), now, moving);
            if (delay >= 0) {
                if (delay == 0) postInvalidateOnAnimation();
                else postInvalidateDelayed(delay);
            }
            if (delay != -2) return;
        }
        // Demonstrations are always drawn upright; otherwise the orientation follows the view's
        // aspect ratio. The design size is larger than the bed and leaves a margin around it.
        upright = mockup() || getHeight() > getWidth();
        double nativeWidth = upright ? 1778D : 3569D;
        double nativeHeight = upright ? 3569D : 1778D;
        float designWidth = upright ? 2080F : 3870F;
        float designHeight = upright ? 3870F : 2080F;
        // Example 1080×1920 upright: min(1080/2080 ≈ 0.519, 1920/3870 ≈ 0.496) = 0.496, giving a
        // bed of about 882×1771 px.
        scale = Math.min(getWidth() / designWidth, getHeight() / designHeight);
        if (scale <= 0) return;
        float pixelWidth = (float) nativeWidth * scale;
        float pixelHeight = (float) nativeHeight * scale;
        // Centres the bed; with the numbers above, bed.left ≈ (1080 - 882) / 2 ≈ 99.
        bed.set((getWidth() - pixelWidth) / 2f, (getHeight() - pixelHeight) / 2f,
                (getWidth() + pixelWidth) / 2f, (getHeight() + pixelHeight) / 2f);
        clampPan();
        // Zooms around the view centre and then offsets by the pan. This transform is applied to
        // drawing only; touch coordinates pass through physical() without it.
        canvas.save();
        canvas.translate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        canvas.scale(inspectZoom, inspectZoom);
        canvas.translate(-getWidth() / 2f, -getHeight() / 2f);
        drawTable(canvas);
        if (exercise == null) {
            canvas.restore();
            return;
        }
        if (mockup()) {
            draw274(canvas);
            canvas.restore();
            return;
        }
        // The editor shows the raw exercise, the player the oriented one.
        JSONObject source = editing ? exercise : presented;
        JSONArray shapes = source.optJSONArray("lines");
        if (shapes != null) {
            for (int i = 0; i < shapes.length(); i++) {
                JSONObject value = shapes.optJSONObject(i);
                if (value != null)
                    line(canvas, PracticeGeometry.normalized(value.optDouble("x1"), value.optDouble("y1")),
                            PracticeGeometry.normalized(value.optDouble("x2"), value.optDouble("y2")),
                            0xAFF2EDDC, toPixels(0.65f));
            }
        }
        PracticeGeometry.Shot shot = editing ? null : currentShot;
        double phase = 0D;
        // The loop lasts duration + 2 s and phase runs from -0.70 to duration + 1.30. Example:
        // with a 3 s shot, 6.2 s elapsed gives 6.2 % 5 - 0.7 = 0.5. With animators disabled, phase
        // stays 0.
        if (shot != null && !editing && ValueAnimator.areAnimatorsEnabled())
            phase = (((elapsed() / 1000D) % (shot.duration() + 2.0D)) - 0.70D);
        if (shot != null && !editing) {
            // Each aiming line disappears once its ball has been struck or potted; negative phases
            // are clamped so the lead-in draws from the start positions.
            if (phase <= shot.cueTime)
                aim(canvas, shot.cueAt(Math.max(0D, phase)), shot.contact, 0x9CECE9DD);
            if (phase <= shot.pottedAt())
                aim(canvas, shot.objectAt(Math.max(0D, phase)), shot.pocket, 0x8CECE9DD);
        }
        JSONObject zone = source.optJSONObject("zone");
        if (zone != null) {
            PracticeGeometry.Point center = shown(PracticeGeometry.normalized(zone.optDouble("x"), zone.optDouble("y")));
            paint.setColor(0x55F0E6C2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toPixels(0.7f));
            // The zone radius is stored as a fraction of the bed width, 1778 units.
            canvas.drawCircle(pointX(center), pointY(center), (float) (zone.optDouble("r") * 1778.0D * scale), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        JSONArray path = source.optJSONArray("cuePath");
        double pathTime = 0D;
        if (path != null) {
            for (int i = 1; i < path.length(); i++) {
                line(canvas, pathPoint(path, i - 1), pathPoint(path, i), 0x62F2EDDC, toPixels(0.6f));
            }
            // The cue path loops every 5.8 s; pathAt holds the ball still for its first 0.70 s and
            // its last 1.1 s.
            if (!editing && ValueAnimator.areAnimatorsEnabled())
                pathTime = (elapsed() / 1000D) % 5.8D;
        }
        JSONArray balls = source.optJSONArray("balls");
        if (balls != null) {
            for (int i = 0; i < balls.length(); i++) {
                JSONObject value = balls.optJSONObject(i);
                if (value == null) continue;
                PracticeGeometry.Point at = PracticeExercises.point(value);
                float alpha = 1f;
                if (shot != null && !editing) {
                    // A value of 0 marks the cue ball; it follows the shot's cue track.
                    if (value.optInt("value") == 0) {
                        at = shot.cueAt(phase);
                        // For FOLLOW exercises, after impact the cue ball slides from contact
                        // towards the pocket over objectTime × 1.28 s and vanishes on arrival.
                        // Example: objectTime 1 s and 0.64 s after cueTime gives follow 0.5,
                        // halfway.
                        if ("FOLLOW".equals(source.optString("criterion")) && phase > shot.cueTime) {
                            double follow = Math.max(0D, Math.min(1D, (phase - shot.cueTime) / (shot.objectTime * 1.28D)));
                            at = shot.contact.plus(shot.pocket.minus(shot.contact).times(follow));
                            alpha = follow >= 1D ? 0f : 1f;
                        }
                    } else if (at.minus(shot.object).length() < 0.1D) {
                        // The ball sitting within 0.1 units of the shot's object ball is the one
                        // animated towards the pocket.
                        at = shot.objectAt(phase);
                        // Fades linearly across 0.16 s centred on pottedAt: alpha is 1 at pottedAt
                        // - 0.08, 0.5 at pottedAt, and 0 at pottedAt + 0.08.
                        if (phase > shot.pottedAt() - 0.08D)
                            alpha = (float) Math.max(0D, (shot.pottedAt() + 0.08D - phase) / 0.16D);
                    }
                }
                // A cue path takes precedence over the shot for the cue ball's position.
                if (path != null && value.optInt("value") == 0 && !editing)
                    at = pathAt(path, pathTime);
                if (shot != null && !editing) {
                    float fade = 1f;
                    // Fades in over phase -0.70 to -0.45 (0.25 s) and out over duration + 0.95 to
                    // + 1.30 (0.35 s), matching the ends of the loop.
                    if (phase < -0.45D) fade = (float) ((phase + 0.70D) / 0.25D);
                    else if (phase > shot.duration() + 0.95D)
                        fade = (float) ((shot.duration() + 1.30D - phase) / 0.35D);
                    alpha *= Math.max(0f, Math.min(1f, fade));
                }
                ball(canvas, shown(at), value.optInt("value"), alpha);
                if (editing && i == selected) {
                    paint.setShader(null);
                    // A light ring means the selected ball's spot is free; red means it is within
                    // 52.5 units, two ball radii, of another ball and would be rejected on
                    // release.
                    paint.setColor(clear(i, at) ? 0xFFEFE7D1 : 0xFFC7464A);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(toPixels(1f));
                    canvas.drawCircle(pointX(at), pointY(at), scale * 26.25f + toPixels(4f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
        if (lineStart != null && lineEnd != null) {
            line(canvas, lineStart, lineEnd, 0xFFEFE7D1, toPixels(0.75f));
            endpoint(canvas, lineStart);
            endpoint(canvas, lineEnd);
        }
        if (editing && touching && (selected >= 0 || tool == 8)) magnifier(canvas);
        canvas.restore();
        // Drawn after restore, so the zoom button stays fixed in size and position.
        if (!editing && !thumbnail) drawZoom(canvas);
        // Frames are requested only while something moves and is visible; otherwise drawing waits
        // for the next invalidate.
        if ((shot != null || path != null) && animate && !editing && !thumbnail
                && foreground && isAttachedToWindow()
                && ValueAnimator.areAnimatorsEnabled()) postInvalidateOnAnimation();
    }


    /**
     * Thumbnails are frozen at time 0. When the clock passes the pot's duration, the last frame is
     * held, the clock is pinned to the duration, and animation stops; since animate becomes false,
     * demoFinished is posted only once per run.
     */
    private void draw274(Canvas canvas) {
        double now = thumbnail ? 0D : elapsed() / 1000D;
        if (blue274 != null && now >= blue274.duration) {
            now = blue274.duration;
            if (animate) {
                pausedElapsed = Math.round(blue274.duration * 1000D);
                started = SystemClock.uptimeMillis();
                animate = false;
                if (demoFinished != null) post(demoFinished);
            }
        }
        if (blue274 != null && showGuides) {
            aim(canvas, blue274.cue, blue274.contact, 0xC6FFF7DE);
            aim(canvas, blue274.object, blue274.target, 0xCEFFDF94);
            if (!thumbnail) {
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0x9CFFF7DE);
                paint.setStrokeWidth(toPixels(0.85f));
                canvas.drawCircle(pointX(blue274.contact), pointY(blue274.contact), scale * 26.25f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        if (blue274 != null) {
            // As drop grows the object ball shrinks and fades; at drop 1 it is 82% of its radius
            // with alpha 0.
            double drop = blue274.dropAt(now);
            PracticeGeometry.Point object = blue274.objectAt(now);
            PracticeGeometry.Point cue = blue274.cueAt(now);
            float radius = 26.25f * scale;
            table274.ball(canvas, pointX(object), pointY(object),
                    radius * (float) (1D - 0.18D * drop), blue274.colour, (float) (1D - drop));
            table274.ball(canvas, pointX(cue), pointY(cue), radius, 0, 1f);
        } else {
            JSONArray balls = presented.optJSONArray("balls");
            if (balls != null) {
                for (int i = 0; i < balls.length(); i++) {
                    JSONObject value = balls.optJSONObject(i);
                    if (value == null) continue;
                    PracticeGeometry.Point at = PracticeExercises.point(value);
                    table274.ball(canvas, pointX(at), pointY(at), 26.25f * scale,
                            value.optInt("value"), 1f);
                }
            }
        }
        if (blue274 != null && animate && !thumbnail && foreground
                && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled())
            postInvalidateOnAnimation();
    }

    private void drawZoom(Canvas canvas) {
        zoomHit.set(getWidth() - toPixels(48f), toPixels(2f),
                getWidth() - toPixels(4f), toPixels(46f));
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xE6101813);
        canvas.drawRoundRect(zoomHit, toPixels(22f), toPixels(22f), paint);
        paint.setColor(0xFFD9D6C8);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(toPixels(12f));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(inspectZoom == 1f ? "2×" : "1×", zoomHit.centerX(),
                zoomHit.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    /**
     * In demonstration mode, zooming pans vertically to a fixed point: 59% of the bed length up
     * from the bottom with a pot, 69% without. Otherwise it centres on the mean screen position of
     * the balls, using the bed and scale from the last draw.
     */
    void toggleInspectZoom() {
        if (editing || thumbnail) return;
        inspectZoom = inspectZoom == 1f ? 2f : 1f;
        panX = panY = 0f;
        if (mockup()) {
            if (inspectZoom > 1f) {
                float focus = blue274 != null ? 0.59f : 0.69f;
                // Example: focus 0.59 gives 0.59 × 3569 - 1784.5 ≈ 321 units above centre;
                // multiplying by scale and zoom shifts that point onto the view centre before
                // clamping.
                panY = (focus * 3569f - 3569f / 2f) * scale * inspectZoom;
                clampPan();
            }
            setContentDescription(inspectZoom > 1f
                    ? "Table detail. Drag to inspect."
                    : "Full practice table. Baulk at the bottom.");
            invalidate();
            return;
        }
        if (inspectZoom > 1f && presented != null) {
            float x = 0f, y = 0f;
            int count = 0;
            JSONArray balls = presented.optJSONArray("balls");
            if (balls != null) {
                for (int i = 0; i < balls.length(); i++) {
                    PracticeGeometry.Point point = PracticeExercises
                            .point(balls.optJSONObject(i));
                    x += pointX(point);
                    y += pointY(point);
                    count++;
                }
            }
            if (count > 0) {
                // The offset from centre to the centroid is multiplied by the zoom because the pan
                // is applied after scaling.
                panX = (getWidth() / 2f - x / count) * inspectZoom;
                panY = (getHeight() / 2f - y / count) * inspectZoom;
                clampPan();
            }
        }
        setContentDescription(inspectZoom > 1f
                ? "Table enlarged twice. Drag to inspect. Tap 1 times to show the whole table."
                : "Full snooker table. Swipe to mirror. Tap to pause. Tap 2 times to inspect.");
        invalidate();
    }

    /**
     * Limits the pan so the zoomed design area still covers the view. Example: width 1080, scale
     * 0.496, zoom 2: (2080 × 0.496 × 2 - 1080) / 2 ≈ 492 px either way. At zoom 1 the limit is 0.
     */
    private void clampPan() {
        float designWidth = upright ? 2080F : 3870F;
        float designHeight = upright ? 3870F : 2080F;
        float maxX = Math.max(0f, (designWidth * scale * inspectZoom - getWidth()) / 2f);
        float maxY = Math.max(0f, (designHeight * scale * inspectZoom - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    private PracticeGeometry.Point pathPoint(JSONArray path, int index) {
        JSONObject value = path.optJSONObject(index);
        return PracticeGeometry.normalized(value.optDouble("x"), value.optDouble("y"));
    }

    /**
     * Moves along the polyline at constant speed over 4 s after a 0.70 s wait. Example: segments
     * of 300 and 100 units at 2.7 s give wanted 0.5 and 200 units covered, which is two thirds of
     * the first segment. A zero-length segment returns its start point.
     */
    private PracticeGeometry.Point pathAt(JSONArray path, double seconds) {
        if (path.length() < 2) return pathPoint(path, 0);
        double wanted = Math.max(0D, Math.min(1D, (seconds - 0.70D) / 4.0D));
        double total = 0D;
        for (int i = 1; i < path.length(); i++)
            total += pathPoint(path, i).minus(pathPoint(path, i - 1)).length();
        double covered = total * wanted;
        for (int i = 1; i < path.length(); i++) {
            PracticeGeometry.Point first = pathPoint(path, i - 1);
            PracticeGeometry.Point second = pathPoint(path, i);
            double length = second.minus(first).length();
            if (covered <= length)
                return first.plus(second.minus(first).times(length == 0D ? 0D : covered / length));
            covered -= length;
        }
        return pathPoint(path, path.length() - 1);
    }

    private void ball(Canvas canvas, PracticeGeometry.Point point, int value,
                      float alpha) {
        table274.ball(canvas, pointX(point), pointY(point), scale * 26.25f, value, alpha);
    }

    /**
     * Skips pairs closer than 41.925 units. Otherwise the line starts 32.25 units out from the
     * ball and stops 5 short of the target, so a visible stretch of at least about 4.7 units
     * remains. A darker, wider stroke goes under the coloured one as an outline.
     */
    private void aim(Canvas canvas, PracticeGeometry.Point from,
                     PracticeGeometry.Point to, int color) {
        PracticeGeometry.Point direction = to.minus(from);
        if (direction.length() <= 41.925000000000004D) return;
        direction = direction.unit();
        PracticeGeometry.Point start = from.plus(direction.times(32.25D));
        PracticeGeometry.Point finish = to.minus(direction.times(5D));
        float width = Math.max(scale * 3.5f, toPixels(0.85f));
        line(canvas, start, finish, 0x620D2D1B, width + toPixels(0.7f));
        line(canvas, start, finish, color, width);
    }

    private void endpoint(Canvas canvas, PracticeGeometry.Point point) {
        paint.setShader(null);
        paint.setColor(0xFFEFE7D1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toPixels(0.8f));
        canvas.drawCircle(pointX(point), pointY(point), toPixels(3f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows a round lens 44 dp in radius at the top of the view, on the side away from the finger,
     * magnifying 2.8 times around the dragged ball or the free end of the line being drawn. It
     * redraws the table and every ball from the raw exercise.
     */
    private void magnifier(Canvas canvas) {
        float radius = toPixels(44f);
        float left = fingerX > getWidth() / 2f ? toPixels(10f) + radius
                : getWidth() - radius - toPixels(10f);
        float top = toPixels(10f) + radius;
        PracticeGeometry.Point focus = tool == 8 ? lineEnd
                : selected >= 0 ? PracticeExercises.point(exercise.optJSONArray("balls")
                .optJSONObject(selected)) : null;
        if (focus == null) return;
        float sourceX = pointX(focus);
        float sourceY = pointY(focus);
        lensClip.rewind();
        lensClip.addCircle(left, top, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(lensClip);
        paint.setColor(0xFF12251B);
        canvas.drawCircle(left, top, radius, paint);
        canvas.translate(left, top);
        canvas.scale(2.8f, 2.8f);
        canvas.translate(-sourceX, -sourceY);
        drawTable(canvas);
        JSONArray balls = exercise.optJSONArray("balls");
        for (int i = 0; i < balls.length(); i++) {
            JSONObject value = balls.optJSONObject(i);
            ball(canvas, PracticeExercises.point(value), value.optInt("value"), 1f);
        }
        if (lineStart != null && lineEnd != null)
            line(canvas, lineStart, lineEnd, 0xFFEFE7D1, toPixels(0.5f));
        canvas.restore();
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toPixels(1f));
        paint.setColor(0xFFD9D6C8);
        canvas.drawCircle(left, top, radius, paint);
        paint.setColor(0x70D9D6C8);
        canvas.drawLine(left - toPixels(6f), top, left + toPixels(6f), top, paint);
        canvas.drawLine(left, top - toPixels(6f), left, top + toPixels(6f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets up table units with y pointing up from the bed's bottom edge, rotated 90° in landscape,
     * so the base drawing is independent of orientation.
     */
    private void drawTable(Canvas canvas) {
        canvas.save();
        canvas.translate(bed.left, upright ? bed.bottom : bed.top);
        if (!upright) canvas.rotate(90f);
        canvas.scale(scale, -scale);
        table274.base(canvas);
        canvas.restore();
    }

    /**
     * Returns true so taps count as handled after accessibility click handling.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (exercise == null || scale <= 0 || thumbnail) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Editor touches must start on the bed; elsewhere returning false lets the touch pass
            // through.
            if (editing && !bed.contains(event.getX(), event.getY())) return false;
            fingerX = downX = event.getX();
            fingerY = downY = event.getY();
            dragging = false;
            touching = true;
            // Snapshot for undoing this gesture on cancel or on an invalid drop.
            before = layout();
            zoomPressed = !editing && zoomHit.contains(downX, downY);
            panStartX = panX; panStartY = panY;
            if (editing) {
                PracticeGeometry.Point at = PracticeGeometry.bounded(physical(event.getX(), event.getY()));
                selected = nearest(at);
                if (tool == 8) lineStart = lineEnd = snap(at);
            }
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            fingerX = event.getX();
            fingerY = event.getY();
            // Movement past 8 dp turns the gesture into a drag, and it stays one until the next
            // touch-down.
            dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > toPixels(8f);
            if (!editing && inspectZoom > 1f && !zoomPressed) {
                // Zoomed panning follows the finger from the pan at touch-down and suppresses the
                // swipe-to-mirror.
                panX = panStartX + event.getX() - downX;
                panY = panStartY + event.getY() - downY;
                clampPan();
                invalidate();
                return true;
            }
            if (editing) {
                PracticeGeometry.Point at = PracticeGeometry.bounded(physical(event.getX(), event.getY()));
                if (tool == -1 && selected >= 0) moveBall(selected, at);
                else if (tool == 8) lineEnd = snap(at);
                invalidate();
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture restores the pre-touch layout in the editor and discards any
            // unfinished line.
            touching = false;
            zoomPressed = false;
            if (editing && before != null) {
                exercise = before;
                prepare();
            }
            lineStart = lineEnd = null;
            invalidate();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        touching = false;
        // The zoom button toggles only on a tap that also ends on it; drags starting on it are
        // swallowed.
        if (zoomPressed) {
            zoomPressed = false;
            if (!dragging && zoomHit.contains(event.getX(), event.getY())) {
                performClick();
                toggleInspectZoom();
            }
            return true;
        }
        if (editing) {
            PracticeGeometry.Point at = PracticeGeometry.bounded(physical(event.getX(), event.getY()));
            if (tool == 8 && lineStart != null) lineEnd = snap(at);
            else if (tool == -1 && selected >= 0) moveBall(selected, at);
            editUp(event);
            return true;
        }
        if (dragging) {
            if (inspectZoom > 1f) return true;
            float deltaX = event.getX() - downX;
            float deltaY = event.getY() - downY;
            boolean horizontal = Math.abs(deltaX) > Math.abs(deltaY);
            // Upright, a horizontal swipe toggles bit 1 and a vertical swipe bit 2; landscape
            // swaps them because the table is rotated. Example: side 0, upright, swipe left gives
            // 1. If permittedSide maps the request back to the current side, nothing happens.
            int next = side ^ (upright ? horizontal ? 1 : 2 : horizontal ? 2 : 1);
            next = PracticeExercises.permittedSide(exercise, next);
            if (next != side) {
                setSide(next);
                if (listener != null) listener.mirrored(side);
            }
        } else {
            // Taps pause or replay a demonstration, and otherwise toggle the animation.
            performClick();
            if (mockup()) {
                if (animate) setAnimating(false);
                else replayDemo();
            } else setAnimating(!animate);
        }
        return true;
    }


    /**
     * Applies the released gesture for the active tool, then rebuilds and notifies. Placement
     * needs a tap on the bed, snaps to a nearby spot and must not overlap another ball.
     */
    private void editUp(MotionEvent event) {
        try {
            JSONArray balls = exercise.getJSONArray("balls");
            PracticeGeometry.Point at = PracticeGeometry.bounded(physical(event.getX(), event.getY()));
            if (!dragging && tool >= 0 && tool <= 7 && bed.contains(event.getX(), event.getY())) {
                PracticeGeometry.Point spot = snapSpot(at);
                int existing = -1;
                // Placing a cue ball replaces the last existing value-0 ball; the overlap check
                // ignores it so the new one can go in the same place.
                if (tool == 0) {
                    for (int i = 0; i < balls.length(); i++)
                        if (balls.getJSONObject(i).getInt("value") == 0) existing = i;
                }
                // At most 32 balls; the cap does not apply when the new cue ball replaces an
                // existing one.
                if (balls.length() < 32 || existing >= 0) {
                    if (clear(existing, spot)) {
                        if (existing >= 0) balls.remove(existing);
                        balls.put(PracticeExercises.ball(UUID.randomUUID().toString(),
                                tool, spot.x, spot.y));
                        selected = balls.length() - 1;
                    }
                }
            } else if (tool == 8 && lineStart != null && lineEnd != null
                    && lineEnd.minus(lineStart).length() > 26.25D) {
                // Lines shorter than one ball radius, 26.25 units, are dropped; at most 32 lines
                // are kept, stored as fractions of the bed's 1778×3569 units.
                JSONArray lines = exercise.getJSONArray("lines");
                if (lines.length() < 32)
                    lines.put(new JSONObject()
                            .put("x1", lineStart.x / 1778D)
                            .put("y1", lineStart.y / 3569D)
                            .put("x2", lineEnd.x / 1778D)
                            .put("y2", lineEnd.y / 3569D));
            }
            else if (tool == 9 && !dragging) {
                // Deletion prefers a ball within the hit radius and only then looks for a nearby
                // line.
                int deleted = nearest(at);
                if (deleted >= 0) balls.remove(deleted);
                else {
                    JSONArray lines = exercise.getJSONArray("lines");
                    int index = nearestLine(at, lines);
                    if (index >= 0) lines.remove(index);
                }
                selected = -1;
            }
            // A dragged ball released onto another ball rolls the whole layout back to the
            // snapshot.
            if (tool == -1 && selected >= 0) {
                JSONObject moved = balls.getJSONObject(selected);
                PracticeGeometry.Point point = PracticeExercises.point(moved);
                if (!clear(selected, point)) exercise = before;
            }
        } catch (JSONException ignored) {
            // Any JSON error, such as a missing balls or lines array, also restores the snapshot.
            exercise = before;
        }
        lineStart = lineEnd = null;
        prepare();
        invalidate();
        performClick();
        // Changes are detected by comparing the serialized layouts, so a drag that ends where it
        // began does not notify the listener.
        if (before != null && !before.toString().equals(exercise.toString()) && listener != null)
            listener.edited(layout());
    }

    /**
     * False if any ball other than the ignored index lies closer than 52.5 units, two ball radii;
     * pass -1 to check against all balls.
     */
    private boolean clear(int ignored, PracticeGeometry.Point point) {
        JSONArray balls = exercise.optJSONArray("balls");
        for (int i = 0; i < balls.length(); i++) {
            if (i == ignored) continue;
            PracticeGeometry.Point other = PracticeExercises.point(balls.optJSONObject(i));
            if (other.minus(point).length() < 52.5D) return false;
        }
        return true;
    }

    /**
     * Picks the closest ball within 23 dp, converted to table units by the current scale, or -1 if
     * none; the tightening threshold means the closest one wins.
     */
    private int nearest(PracticeGeometry.Point at) {
        JSONArray balls = exercise.optJSONArray("balls");
        double best = toPixels(23f) / scale;
        int found = -1;
        for (int i = 0; i < balls.length(); i++) {
            PracticeGeometry.Point point = PracticeExercises.point(balls.optJSONObject(i));
            double distance = point.minus(at).length();
            if (distance < best) {
                best = distance;
                found = i;
            }
        }
        return found;
    }

    /**
     * Removing fixedSpot frees the ball from any stored spot so the new normalized position takes
     * effect; JSON errors leave the ball where it was.
     */
    private void moveBall(int index, PracticeGeometry.Point at) {
        try {
            PracticeGeometry.Point spot = snapSpot(at);
            JSONObject ball = exercise.getJSONArray("balls").getJSONObject(index);
            ball.remove("fixedSpot");
            ball.put("x", spot.x / 1778D)
                    .put("y", spot.y / 3569D);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Snaps to the spot of any ball value 2 to 7 within 38 units, checking values in that order;
     * otherwise the point is kept.
     */
    private PracticeGeometry.Point snapSpot(PracticeGeometry.Point at) {
        for (int i = 2; i <= 7; i++) {
            PracticeGeometry.Point spot = PracticeGeometry.spot(i);
            if (at.minus(spot).length() < 38D) return spot;
        }
        return at;
    }

    /**
     * Line ends snap first to a ball centre within 10 dp, then to a pocket within 12 dp, then to a
     * colour spot.
     */
    private PracticeGeometry.Point snap(PracticeGeometry.Point at) {
        int ball = nearest(at);
        if (ball >= 0) {
            PracticeGeometry.Point point = PracticeExercises.point(
                    exercise.optJSONArray("balls").optJSONObject(ball));
            if (at.minus(point).length() < toPixels(10f) / scale) return point;
        }
        for (PracticeGeometry.Point pocket : PracticeGeometry.POCKETS)
            if (at.minus(pocket).length() < toPixels(12f) / scale) return pocket;
        return snapSpot(at);
    }

    /**
     * Point-to-segment distance: the projection onto the segment is clamped to [0, 1], and a
     * zero-length line is measured from its start. Returns the closest line within 10 dp, or -1.
     */
    private int nearestLine(PracticeGeometry.Point at, JSONArray lines) {
        double best = toPixels(10f) / scale;
        int found = -1;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject value = lines.optJSONObject(i);
            PracticeGeometry.Point first = PracticeGeometry.normalized(value.optDouble("x1"),
                    value.optDouble("y1"));
            PracticeGeometry.Point second = PracticeGeometry.normalized(value.optDouble("x2"),
                    value.optDouble("y2"));
            PracticeGeometry.Point delta = second.minus(first);
            double squared = delta.dot(delta);
            double proportion = squared == 0D ? 0D
                    : Math.max(0D, Math.min(1D, at.minus(first).dot(delta) / squared));
            double distance = at.minus(first.plus(delta.times(proportion))).length();
            if (distance < best) {
                best = distance;
                found = i;
            }
        }
        return found;
    }

}
