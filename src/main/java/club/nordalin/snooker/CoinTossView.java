/*
 * Draws a gold snooker-themed coin and animates a 1.9 s toss that settles on heads (0) or tails
 * (1). `toss` picks the result with `SecureRandom` up front, plays the flick sound and drives
 * `progress` from 0 to 1. `onDraw` derives from `progress` the coin's height, its flip squash, the
 * face showing, a tilt, a landing wobble and a shadow. When the animation ends, the landing sound
 * plays and the result goes to the caller's callback. A `generation` counter, bumped by each toss
 * and by `cancel`, drops completions from superseded animations. `cancel` also runs on detach and
 * frees the sound.
 */
package club.nordalin.snooker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.security.SecureRandom;
import java.util.function.IntConsumer;

/** Animated coin toss that decides heads or tails. */
public final class CoinTossView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CoinSound sound;
    private final SecureRandom random = new SecureRandom();
    private ValueAnimator animation;
    /**
     * Each toss captures the value it was given; a mismatch at animation end means the toss was
     * cancelled or replaced, so its result is not delivered.
     */
    private long generation;
    private String[] players = {"Left player", "Right player"};
    /**
     * -1 means no result; 0 is drawn as HEADS and 1 as TAILS.
     */
    private int result = -1;
    private boolean showResult = true;
    private boolean tossing;
    /**
     * 1 means the coin is at rest, which is the state before any toss and after one ends.
     */
    private float progress = 1f;
    /**
     * The shaders are defined in unit coordinates because `onDraw` scales the canvas by the coin
     * radius before drawing.
     */
    private final Shader rim = new SweepGradient(0, 0, new int[] {0xffe1c37c, 0xff8c642b, 0xffffe6a1,
            0xffc49b48, 0xffffedb5, 0xff80602f, 0xffe1c37c}, null);
    private final Shader metal = new LinearGradient(-.8f, -1, 1, .8f, new int[] {0xffefd397, 0xffb78c3f,
            0xffe9cb80, 0xff9b722e, 0xffd4b369}, new float[] {0, .31f, .49f, .74f, 1}, Shader.TileMode.CLAMP);
    private final Shader relief = new LinearGradient(-.4f, -.4f, .4f, .5f,
            new int[] {0xffffeaba, 0xffc7a159, 0xff866128}, null, Shader.TileMode.CLAMP);
    /**
     * A unit radial fade that `onDraw` flattens into an ellipse under the coin.
     */
    private final Shader shadow = new RadialGradient(0, 0, 1, new int[] {0x65000000, 0x22000000, 0},
            new float[] {0, .6f, 1}, Shader.TileMode.CLAMP);
    private final Shader blackBall = new RadialGradient(-.11f, -.14f, .51f,
            new int[] {0xff5b6061, 0xff15191a, 0xff070909}, new float[] {0, .42f, 1}, Shader.TileMode.CLAMP);
    private final Path rack = new Path();
    private final Path cues = new Path();

    public CoinTossView(Context context) {
        super(context);
        sound = new CoinSound(context);
        // A minimum height of 164 dp, converted to pixels.
        setMinimumHeight(Math.round(164 * getResources().getDisplayMetrics().density));
        setContentDescription("Toss a coin. Heads or tails.");
        float side = .74f / (float) Math.sqrt(3);
        rack.moveTo(0, -.45f);
        rack.lineTo(-side, .29f);
        rack.lineTo(side, .29f);
        rack.close();
        cues.moveTo(-.34f, .35f);
        cues.lineTo(.32f, -.39f);
        cues.moveTo(.34f, .35f);
        cues.lineTo(-.32f, -.39f);
    }

    /**
     * Filling the sample cache early lets the `CoinSound` made in the constructor skip decoding on
     * the UI thread.
     */
    public static void prepareAudio(Context context) {
        CoinSound.preload(context);
    }

    /** Stores trimmed player names, falling back to default labels for blank ones. */
    public void setPlayers(String first, String second) {
        players = new String[] {
                first == null || first.trim().isEmpty() ? "Left player" : first.trim(),
                second == null || second.trim().isEmpty() ? "Right player" : second.trim(),
        };
        setContentDescription("Toss a coin. Choose the breaker separately.");
    }

    public void toss(IntConsumer completed) {
        // Calls made while a toss is running are ignored and never reach the callback.
        if (tossing) return;
        sound.launch();
        // The result is fixed before the animation starts so that `onDraw` can set the number of
        // half-turns to land on the matching face.
        result = random.nextInt(2);
        progress = 0;
        tossing = true;
        final long attempt = ++generation;
        animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(1_900);
        animation.setInterpolator(new LinearInterpolator());
        animation.addUpdateListener(update -> {
            progress = (float) update.getAnimatedValue();
            invalidate();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            // `ValueAnimator` calls `onAnimationEnd` after a cancel too, so `cancelled` blocks
            // delivery in that case, and `delivered` stops a second delivery.
            private boolean cancelled, delivered;
            @Override public void onAnimationCancel(Animator animator) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animator) {
                if (cancelled || delivered || attempt != generation) return;
                delivered = true;
                progress = 1;
                tossing = false;
                invalidate();
                setContentDescription(result == 0 ? "HEADS" : "TAILS");
                sound.landing();
                // The callback receives 0 or 1 on the main thread once the coin has landed.
                if (completed != null) completed.accept(result);
            }
        });
        animation.start();
    }

    public boolean isTossing() { return tossing; }

    /** Returns the last result, or -1 while a toss is running. */
    public int result() { return tossing ? -1 : result; }

    public void setShowResult(boolean show) { showResult = show; invalidate(); }

    /** Stops a running toss so its completion is not delivered, and releases the sound. */
    public void cancel() {
        // Bumped first so that any end callback still pending sees a stale generation.
        generation++;
        // A finished result is kept; only a toss stopped mid-flight is cleared back to -1 and
        // shown at rest.
        if (tossing) { result = -1; progress = 1; }
        tossing = false;
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        sound.close();
    }

    @Override protected void onDetachedFromWindow() {
        cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is limited by both dimensions; a view with no size draws nothing.
        float radius = Math.min(getWidth() * .23f, getHeight() * .27f);
        if (radius <= 0) return;
        // A sine arch over the first 84% of the toss, for example progress 0.42 gives sin(π/2) =
        // 1, the peak; after 0.84 the coin is down.
        float air = progress < .84f ? (float) Math.sin(progress * Math.PI / .84f) : 0;
        float x = getWidth() / 2f;
        float base = getHeight() * .51f;
        // The coin rises up to 0.76 radius; it also starts 0.16 radius lower and eases up to its
        // base over the first 15%, for example progress 0.075 gives 0.08 radius.
        float y = base - air * radius * .76f
                + radius * .16f * Math.max(0, 1 - progress / .15f);
        int save = canvas.save();
        // The shadow sits below the coin and narrows as it rises: 0.89 radius wide on the ground,
        // 0.71 at the peak.
        canvas.translate(x, base + radius * .91f);
        canvas.scale(radius * (.89f - air * .18f), radius * .13f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shadow);
        canvas.drawCircle(0, 0, 1, paint);
        canvas.restoreToCount(save);

        // An ease-out curve, so the spin is fast at first and slows towards the end.
        float eased = 1 - (float) Math.pow(1 - progress, 2.25f);
        // At eased = 1 the angle is 12π for heads or 13π for tails, so cos is 1 or -1 and the last
        // face shown matches `result`.
        float turn = (float) Math.cos(eased * ((result < 0 ? 0 : result) + 12) * (float) Math.PI);
        // The horizontal scale of the face; it is clamped to 0.026 so an edge-on coin stays
        // visible, and it is 1 at rest.
        float squash = progress >= 1 ? 1 : Math.max(.026f, Math.abs(turn));
        // At rest a missing result (-1) shows the heads face; during the flip the sign of `turn`
        // picks the face.
        boolean head = progress >= 1 ? result <= 0 : turn >= 0;
        save = canvas.save();
        canvas.translate(x, y);
        // After 0.82 the coin rocks for one sine cycle that decays to 0 at progress 1, with about
        // 2.25° at progress 0.865.
        float wobble = progress > .82f
                ? (float) Math.sin((progress - .82f) / .18f * Math.PI * 2)
                        * (1 - progress) / .18f * 3 : 0;
        // The coin tilts by up to 7° at the peak of the arc, plus the landing wobble.
        canvas.rotate(-7 * air + wobble);
        canvas.scale(radius, radius);
        paint.setShader(null);
        paint.setColor(0xff735021);
        // The two ovals stick out past `squash` by 0.045 and 0.026 so the coin's thickness shows
        // as it turns.
        canvas.drawOval(-squash - .045f, -.99f, squash + .045f, .99f, paint);
        paint.setColor(0xffdcb974);
        canvas.drawOval(-squash - .026f, -.978f, squash + .026f, .978f, paint);
        // When the coin is near edge-on, 31 ridges spaced 0.06 apart are drawn, each sized by the
        // circle's width sqrt(1 - y²).
        if (squash < .4f) {
            paint.setColor(0xff8d662e);
            paint.setStrokeWidth(.009f);
            for (int line = -15; line <= 15; line++) {
                float py = line * .06f;
                float span = (float) Math.sqrt(Math.max(0, 1 - py * py)) * (squash + .028f);
                canvas.drawLine(-span, py, span, py, paint);
            }
        }
        // The face is drawn as a unit circle and squeezed horizontally to show the flip.
        canvas.scale(squash, 1);
        drawFace(canvas, head);
        canvas.restoreToCount(save);

        // The label appears only after landing, and only with a real result.
        if (showResult && progress >= 1 && result >= 0) {
            LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
            // The label sits below the coin but is clamped so it stays inside the bottom of the
            // view.
            drawResult(canvas, x, Math.min(getHeight() - dp(metrics.tablet ? 20 : 14),
                    base + radius + dp(metrics.tablet ? metrics.content(42) : 28)));
        }
    }

    private void drawResult(Canvas canvas, float x, float y) {
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(dp(metrics.content(metrics.tablet ? 22 : 15)));
        paint.setColor(0xffefe7d1);
        String text = result == 0 ? "HEADS" : "TAILS";
        // The text shrinks 1 px at a time until it fits within the width minus 24 dp, stopping at
        // 11 dp.
        while (paint.measureText(text) > getWidth() - dp(24) && paint.getTextSize() > dp(11)) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        canvas.drawText(text, x, y, paint);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    private void drawFace(Canvas canvas, boolean head) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(rim);
        canvas.drawCircle(0, 0, 1, paint);
        paint.setShader(null);
        paint.setColor(0xff775522);
        canvas.drawCircle(0, 0, .932f, paint);
        paint.setShader(metal);
        canvas.drawCircle(0, 0, .912f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.01f);
        paint.setColor(0x98ffffed);
        canvas.drawCircle(0, 0, .893f, paint);
        paint.setColor(0x778a682f);
        paint.setStrokeWidth(.01f);
        canvas.drawCircle(0, 0, .853f, paint);
        // 100 milled edge ticks, 3.6° apart, alternating light and dark between radius 0.95 and
        // 0.986.
        for (int index = 0; index < 100; index++) {
            double angle = index * Math.PI / 50;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            paint.setColor(index % 2 == 0 ? 0xcffff0c1 : 0xb17a582b);
            paint.setStrokeWidth(.012f);
            canvas.drawLine(cos * .95f, sin * .95f, cos * .986f, sin * .986f, paint);
        }
        paint.setStrokeWidth(.003f);
        paint.setColor(0x28806333);
        // 28 faint rings from radius 0.4 out to 0.805 form the field behind the emblem.
        for (int ring = 0; ring < 28; ring++) {
            canvas.drawCircle(0, 0, .4f + ring * .015f, paint);
        }
        if (head) drawRack(canvas); else drawCues(canvas);
        // Negative y is the top of the coin, so SNOOKER sits above the emblem and the face name
        // below it.
        inscription(canvas, "SNOOKER", -.655f, .135f);
        inscription(canvas, head ? "HEADS" : "TAILS", .656f, .192f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(0xff85612d);
        canvas.drawCircle(-.7f, 0, .021f, paint);
        canvas.drawCircle(.7f, 0, .021f, paint);
    }

    private void drawRack(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(relief);
        // Fifteen balls in rows of 1 to 5; a row spacing of 0.14·√3/2 sets touching balls as an
        // equilateral triangle. Each ball is drawn as an offset dark shadow, then the red ball,
        // then a highlight.
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column <= row; column++) {
                float dx = (column - row * .5f) * .14f;
                float dy = -.28f + row * .14f * (float) Math.sqrt(3) * .5f;
                paint.setShader(null);
                paint.setColor(0xff805d2b);
                canvas.drawCircle(dx + .005f, dy + .008f, .069f, paint);
                paint.setShader(null);
                paint.setColor(0xffad2430);
                canvas.drawCircle(dx, dy, .065f, paint);
                paint.setColor(0xffeb6e70);
                canvas.drawCircle(dx - .018f, dy - .022f, .018f, paint);
            }
        }
        paint.setShader(null);
    }

    private void drawCues(Canvas canvas) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.018f);
        paint.setColor(0xff805b27);
        canvas.drawCircle(0, 0, .48f, paint);
        paint.setColor(0xffffe4a0);
        canvas.drawCircle(0, 0, .46f, paint);
        inscription(canvas, "147", 0, .39f);
    }

    private void inscription(Canvas canvas, String text, float y, float size) {
        // Text is laid out at size 128 and scaled down, so that `size` becomes the glyph size in
        // coin units; for example 0.135 gives a scale of about 0.00105.
        float scale = size / 128f;
        int save = canvas.save();
        canvas.translate(0, y);
        canvas.scale(scale, scale);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(128);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setLinearText(true);
        paint.setSubpixelText(true);

        // Centre the measured ink on the origin, then draw a light offset highlight beneath the text.
        Rect ink = new Rect();
        paint.getTextBounds(text, 0, text.length(), ink);
        // The text bounds are used to centre the visible glyphs on the origin, not the baseline or
        // advance box.
        float baseline = -(ink.top + ink.bottom) * .5f;
        float featureX = -(ink.left + ink.right) * .5f;
        paint.setColor(0xffffedba);
        // The highlight offset of 0.008 coin units is divided by `scale` to convert it into the
        // enlarged text space.
        canvas.drawText(text, featureX, baseline + .008f / scale, paint);
        paint.setColor(0xff765222);
        canvas.drawText(text, featureX, baseline, paint);
        canvas.restoreToCount(save);
    }
}
