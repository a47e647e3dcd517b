/*
 * Draws the shot-clock band along the bottom of the view. Before the clock starts it shows a play
 * triangle with READY; otherwise it shows the rounded-up seconds between SHOT and CLOCK, over a
 * fill that grows with the elapsed share of the shot. update supplies each new sample, and the
 * view interpolates between samples from the elapsed-realtime clock, redrawing about every 33 ms
 * while running. The fill blends from green into amber and red near the end and mirrors for side
 * 1. setPresentationHeld can freeze the drawn time. The view is clickable only while a start is
 * available and interaction is allowed.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class TimedShotView extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect bounds = new Rect();
    private final LandscapeMetrics metrics;
    /**
     * True only when a start is offered and the clock is neither playing nor paused; it drives the
     * clickable target and the READY drawing.
     */
    private boolean canStart;
    private boolean playing;
    private boolean paused;
    private boolean interactionAllowed = true;
    private boolean nineHundred;
    /**
     * Whole seconds from the last update; the initial -1 means no update yet, which suppresses
     * both digits and fill.
     */
    private long seconds = -1L;
    private long remainingMillis;
    private long limitMillis;
    /**
     * Elapsed-realtime moment of the last update, used to count remainingMillis down between
     * updates.
     */
    private long sampledAt;
    // Drawn remaining time frozen while the presentation is held; negative when live.
    private long presentationRemaining = -1L;
    private int side;
    private final Matrix washMatrix = new Matrix();
    private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each edge runs horizontally over a unit width from opaque to transparent; drawFill scales it
     * to the feather width.
     */
    private final LinearGradient normalEdge = new LinearGradient(
            0f, 0f, 1f, 0f, 0xFF194532, 0x00194532, Shader.TileMode.CLAMP);
    private final LinearGradient warningEdge = new LinearGradient(
            0f, 0f, 1f, 0f, 0xFF51262C, 0x0051262C, Shader.TileMode.CLAMP);
    private final LinearGradient amberEdge = new LinearGradient(
            0f, 0f, 1f, 0f, 0xFF51422A, 0x0051422A, Shader.TileMode.CLAMP);

    TimedShotView(Context context) {
        super(context);
        metrics = LandscapeMetrics.from(context);
        ink.setTypeface(ClubStyle.numericBold(context));
        ink.setFontFeatureSettings("tnum");
    }

    void setSide(int side) {
        this.side = side;
        invalidate();
    }

    void setNineHundred(boolean nineHundred) {
        if (this.nineHundred != nineHundred) {
            this.nineHundred = nineHundred;
            invalidate();
        }
    }

    /**
     * Height in density-independent units; onDraw multiplies it by density and clamps it to the
     * view height.
     */
    int bandHeight() { return metrics.tablet ? metrics.content(38) : 32; }
    boolean isAwaitingStart() { return canStart && !playing && !paused; }

    /** Freezes the drawn time while held and resumes the live value when released. */
    void setPresentationHeld(boolean held) {
        if (held) {
            // Only the first hold captures a value, so repeated calls keep the original frozen
            // time; releasing redraws with the live value.
            if (presentationRemaining < 0L) presentationRemaining = visualRemainingMillis();
        } else if (presentationRemaining >= 0L) {
            presentationRemaining = -1L;
            invalidate();
        }
    }

    /** The start target is only enabled while interaction is allowed. */
    void setInteractionAllowed(boolean allowed) {
        interactionAllowed = allowed;
        updateTarget();
    }

    private void updateTarget() {
        boolean active = canStart && interactionAllowed;
        setEnabled(active);
        setClickable(active);
        setFocusable(active);
    }

    void update(boolean playing, boolean paused, boolean startAvailable,
                long shotRemainingMillis, long shotLimitMillis) {
        // Rounds up, so 4,001 ms shows 5, and negative input shows 0.
        long next = Math.max(0L, (shotRemainingMillis + 999L) / 1000L);
        boolean nextAction = startAvailable && !playing && !paused;
        this.playing = playing;
        this.paused = paused;
        canStart = nextAction;
        seconds = next;
        remainingMillis = Math.max(0L, shotRemainingMillis);
        limitMillis = Math.max(0L, shotLimitMillis);
        // Restarts interpolation from this sample.
        sampledAt = SystemClock.elapsedRealtime();
        invalidate();
        updateTarget();
        setContentDescription(canStart ? "Play · start shot clock"
                : "Shot clock " + seconds + " seconds" + (this.paused ? ", paused" : ""));
    }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float band = Math.min(getHeight(), bandHeight() * density);
        float top = getHeight() - band;
        float center = top + band / 2f;
        float x = getWidth() / 2f;
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(0xFF070909);
        canvas.drawRect(0f, top, getWidth(), getHeight(), ink);

        long visualRemaining = visualRemainingMillis();
        drawProgress(canvas, top, band, visualRemaining);
        // While awaiting a start only the triangle and READY are drawn; drawProgress has already
        // skipped the fill in this state.
        if (isAwaitingStart()) {
            float glyph = band * 0.44f;
            float gap = metrics.content(31) * density;
            Path triangle = new Path();
            triangle.moveTo(x - gap - glyph * 0.36f, center - glyph * 0.56f);
            triangle.lineTo(x - gap + glyph * 0.72f, center);
            triangle.lineTo(x - gap - glyph * 0.36f, center + glyph * 0.56f);
            triangle.close();
            ink.setColor(0xFF77BB91);
            canvas.drawPath(triangle, ink);
            ink.setTypeface(ClubStyle.bold(getContext()));
            ink.setTextSize(metrics.content(13) * density);
            ink.getTextBounds("READY!", 0, 6, bounds);
            canvas.drawText("READY!", x - metrics.content(14) * density, center - bounds.exactCenterY(), ink);
            return;
        }
        if (seconds < 0L) return;

        // Round the remaining time up to whole seconds.
        long remaining = (visualRemaining + 999L) / 1000L;
        // Paused is grey. At 5 s or less while playing it is red. Otherwise it is amber at 9 s or
        // less (10 s in 900 mode), except on the ten-second shoot-out clock, and green in all
        // other cases.
        int color = paused ? 0xFFAEBBB2
                : playing && visualRemaining <= 5_000L ? 0xFFC7464A
                : playing && !tenSecondShootout()
                && limitMillis > 0L && visualRemaining <= (nineHundred ? 10_000L : 9_000L)
                ? 0xFFE69A3B : 0xFF77BB91;
        String value = String.valueOf(remaining);
        ink.setTypeface(ClubStyle.numericBold(getContext()));
        ink.setTextSize(metrics.content(metrics.tablet ? 23 : 21) * density);
        // Reserve at least a two-digit width so the labels do not move between 9 and 10.
        float widest = Math.max(ink.measureText("00"), ink.measureText(value));
        ink.getTextBounds("0123456789", 0, 10, bounds);
        float baseline = center - bounds.exactCenterY();
        float digitSize = ink.getTextSize();

        ink.setTypeface(ClubStyle.regular(getContext()));
        ink.setTextSize(metrics.content(metrics.tablet ? 13 : 11) * density);
        float gap = metrics.content(9) * density;
        ink.setColor(0xFFAEBBB2);
        ink.getTextBounds("H", 0, 1, bounds);
        float labelsY = center - bounds.exactCenterY();
        canvas.drawText("SHOT", x - widest / 2f - gap - ink.measureText("SHOT"), labelsY, ink);
        canvas.drawText("CLOCK", x + widest / 2f + gap, labelsY, ink);

        ink.setTypeface(ClubStyle.numericBold(getContext()));
        ink.setTextSize(digitSize);
        ink.setColor(color);
        canvas.drawText(value, x - ink.measureText(value) / 2f, baseline, ink);
    }

    /**
     * Interpolates from the last sample while running: 8,000 ms sampled 300 ms ago gives 7,700. A
     * held presentation wins, and the result never drops below zero.
     */
    private long visualRemainingMillis() {
        if (presentationRemaining >= 0L) return presentationRemaining;
        return Math.max(0L, remainingMillis
                - (playing && !paused ? Math.max(0L, SystemClock.elapsedRealtime() - sampledAt) : 0L));
    }

    // Fills the band with the elapsed part of the shot and keeps redrawing while it runs.
    private void drawProgress(Canvas canvas, float top, float band, long visualRemaining) {
        if (limitMillis <= 0L || canStart || seconds < 0L) return;
        // Animation stops while held, paused or stopped, or when system animations are disabled,
        // so the bar then moves only on update.
        boolean animate = presentationRemaining < 0L && playing && !paused
                && ValueAnimator.areAnimatorsEnabled();
        // Share of the shot already used, clamped to 0..1: 6,000 ms left of a 15,000 ms limit
        // gives 0.6.
        float elapsed = Math.max(0f, Math.min(1f,
                1f - visualRemaining / (float) limitMillis));
        float progressWidth = getWidth() * elapsed;
        int restore = canvas.save();
        // Mirroring makes the fill grow from the right edge for side 1.
        if (side == 1) {
            canvas.translate(getWidth(), 0f);
            canvas.scale(-1f, 1f);
        }
        // The red layer fades in over 350 ms after crossing 5 s, or over 240 ms on the ten-second
        // clock.
        float warning = paused ? 0f : tenSecondShootout()
                ? thresholdBlend(visualRemaining, 5_000L, 240)
                : thresholdBlend(visualRemaining, 5_000L);
        // The amber zone is skipped for the ten-second shoot-out clock.
        float amber = paused || limitMillis <= 0L || tenSecondShootout() ? 0f
                : thresholdBlend(visualRemaining, nineHundred ? 10_000L : 9_000L);

        // The gradient edge narrows as the bar fills.
        float feather = Math.min(progressWidth,
                Math.max(1f, 0.55f * band) * (1f - elapsed));
        // Layers go down green, then amber, then red, each at its blend alpha. For a 32 px band at
        // 0.25 elapsed, the feather is 0.55 × 32 × 0.75 = 13.2 px.
        drawFill(canvas, top, progressWidth, feather, paused ? 0xFF252E2A : 0xFF194532,
                normalEdge, 255);
        if (amber > 0f) drawFill(canvas, top, progressWidth, feather, 0xFF51422A, amberEdge,
                Math.round(255f * amber));
        if (warning > 0f) drawFill(canvas, top, progressWidth, feather, 0xFF51262C, warningEdge,
                Math.round(255f * warning));
        canvas.restoreToCount(restore);
        // Schedules the next frame, about 30 per second, only while animating with time left and
        // the view is visible in an attached window.
        if (animate && visualRemaining > 0L && isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE) postInvalidateDelayed(33L);
    }

    private static float thresholdBlend(long remaining, long threshold) {
        return thresholdBlend(remaining, threshold, 350);
    }

    private static float thresholdBlend(long remaining, long threshold, int window) {
        // Ramps from 0 at the threshold to 1 over the window: threshold 5,000 and remaining 4,800
        // give 201 / 350 ≈ 0.57.
        return remaining > threshold ? 0f
                : Math.min(1f, (threshold - remaining + 1L) / (float) window);
    }

    /**
     * A 10,000 ms limit outside 900 mode is treated as the ten-second shoot-out clock.
     */
    private boolean tenSecondShootout() { return !nineHundred && limitMillis == 10_000L; }

    private void drawFill(Canvas canvas, float top, float progressWidth, float feather,
                          int base, LinearGradient edge, int alpha) {
        wash.setShader(null);
        wash.setColor(base);
        wash.setAlpha(alpha);
        // The solid part ends where the feathered edge begins; the gradient then covers the last
        // feather pixels up to the fill end.
        float solidEnd = progressWidth - feather;
        canvas.drawRect(0f, top, Math.max(0f, solidEnd), getHeight(), wash);
        if (feather > 0f) {
            washMatrix.setScale(feather, 1f);
            washMatrix.postTranslate(solidEnd, 0f);
            edge.setLocalMatrix(washMatrix);
            wash.setShader(edge);
            canvas.drawRect(solidEnd, top, progressWidth, getHeight(), wash);
            wash.setShader(null);
        }
        // wash is shared between layers, so its alpha is restored for the next call.
        wash.setAlpha(255);
    }
}
