/*
 * Draws a flag toggle button entirely in onDraw: a rounded dark panel, a pressed or fading flash
 * overlay, a MarkerControlIcon glyph and the label, placed according to which flag the button
 * carries. Callers drive it through selection, enabled state, text and flash(), and onDraw rereads
 * that state on every frame. For some flags the glyph loops on a 2400 ms cycle whose start lives
 * in loopStart; focus, visibility and detach changes reset it so the loop restarts at phase zero.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

final class MarkerFlagButton extends Button {
    private final MarkerObservation.Flag flag;
    private final MarkerLayout metrics;
    private final MarkerControlIcon glyph; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect ink = new Rect();
    /**
     * flashUntil is an uptime deadline for the flash overlay; loopStart is -1 whenever the glyph
     * loop is not running.
     */
    private long flashUntil, loopStart = -1L;
    private boolean stacked;

    MarkerFlagButton(Context context, MarkerObservation.Flag flag, String label) {
        super(context); this.flag = flag; metrics = new MarkerLayout(context); glyph = new MarkerControlIcon(context, flag.name());
        setText(label); setAllCaps(false); setTypeface(ClubStyle.bold(context)); setTextColor(0xffefe7d1);
        setIncludeFontPadding(false); setSingleLine(true); setHorizontallyScrolling(false); setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0); setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
        // With no background and no call to super.onDraw, Button never paints this text itself; it
        // only feeds getText and the content description.
        setSoundEffectsEnabled(false); setBackground(null); setContentDescription(label);
    }
    void setStacked(boolean enabled) { stacked = enabled; requestLayout(); invalidate(); }
    /**
     * The overlay fades over 240 ms: onDraw turns the time left into alpha, e.g. 120 ms left gives
     * round(42 * 120 / 240) = 21.
     */
    void flash() { flashUntil = SystemClock.uptimeMillis() + 240L; invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            MarkerFeedback.action(this, 6);
        return super.onTouchEvent(event);
    }
    /**
     * Pinning the scroll at 0,0 keeps the canvas untranslated, so the hand-placed label and glyph
     * never shift.
     */
    @Override public void scrollTo(int x, int y) { super.scrollTo(0, 0); }
    @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info); info.setCheckable(true); info.setChecked(isSelected());
    }
    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(); boolean enabled = isEnabled(), selected = isSelected();
        pen.setStyle(Paint.Style.FILL);
        pen.setColor(selected && enabled ? 0xff1b3328 : 0xff070909);
        canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), dp(3), dp(3), pen);
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(Math.max(1, dp(selected && enabled ? 1.25f : .6f)));
        pen.setColor(selected && enabled ? 0xdd77bb91 : 0xff38423e);
        canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), dp(3), dp(3), pen);
        long now = SystemClock.uptimeMillis(), remaining = flashUntil - now;
        if (isPressed() || remaining > 0L) {
            pen.setStyle(Paint.Style.FILL); pen.setColor(0xffefe7d1);
            // A held press shows a fixed alpha of 35; otherwise alpha falls linearly from 42, and
            // postInvalidateOnAnimation keeps frames coming until the deadline passes.
            pen.setAlpha(isPressed() ? 35 : Math.round(42f * remaining / 240f));
            canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), dp(3), dp(3), pen);
            pen.setAlpha(255); if (remaining > 0L) postInvalidateOnAnimation();
        }
        String[] lines = getText().toString().split("\\n"); boolean inlineIcon =
                flag == MarkerObservation.Flag.LUCK || flag == MarkerObservation.Flag.UNLUCK;
        boolean topIcon = flag == MarkerObservation.Flag.UNDER_PRESSURE;
        // Text sits in the right half unless the flag puts its icon on the right.
        boolean labelOnRight = flag != MarkerObservation.Flag.LUCK
                && flag != MarkerObservation.Flag.SNOOKER_MADE;
        float half = width * .5f;
        // The icon is capped at 27 dp for LUCK and UNLUCK, 42 dp for UNDER_PRESSURE and 84 dp
        // otherwise, and to its region minus 10 dp; e.g. 200 px wide at 1 px per dp with the label
        // on the right gives min(84, 100 - 10) = 84.
        float iconWidth = Math.min(dp(inlineIcon ? 27 : topIcon ? 42 : 84),
                (topIcon ? width : labelOnRight ? half : width - half) - dp(10));
        float iconHeight = iconWidth / glyph.aspectRatio();
        // When the glyph would leave under 9 dp of vertical room, its height is clamped (never
        // below 1 px) and the width recomputed to keep its aspect ratio.
        if (iconHeight > height - dp(9)) { iconHeight = Math.max(1f, height - dp(9));
            iconWidth = glyph.aspectRatio() * iconHeight; }
        float labelLeft = labelOnRight ? half - dp(inlineIcon ? 3 : 0) : 0f;
        float labelRight = labelOnRight ? width - dp(inlineIcon ? 3 : 0) : half;
        float textWidth = Math.max(1f, labelRight - labelLeft - dp(10));
        pen.setStyle(Paint.Style.FILL); pen.setTypeface(ClubStyle.bold(getContext()));
        pen.setTextSize(sp(12));
        float measured = 0; for (String line : lines) measured = Math.max(measured, pen.measureText(line));
        // Scales the 12 sp size down so the widest line fits; e.g. 100 px measured against 80 px
        // available multiplies it by 0.8.
        if (measured > textWidth) pen.setTextSize(pen.getTextSize() * textWidth / measured);
        // UNDER_PRESSURE centers the glyph in the full width; otherwise it is centered in the half
        // the label does not use, at width / 4 or 3 * width / 4.
        float iconLeft = (topIcon ? width / 2f : (labelOnRight ? half : half + width) / 2f) - iconWidth / 2f;
        glyph.colors(enabled ? selected ? 0xffefe7d1 : 0xff898d92 : 0xff676b70,
                enabled ? selected ? 0xff77bb91 : 0xff898d92 : 0xff676b70);
        glyph.selected(selected && enabled);
        boolean animate = MarkerDiagramGeometry.animated(flag.name()) && MarkerDiagramGeometry.animate(selected, enabled, isAttachedToWindow(),
                isShown() && getWindowVisibility() == View.VISIBLE, hasWindowFocus());
        long animationNow = SystemClock.uptimeMillis(); if (animate) {
            if (loopStart < 0L) loopStart = animationNow;
            // Phase is elapsed time modulo 2400 ms as a fraction, e.g. 3000 ms after loopStart
            // gives 600 / 2400 = 0.25; when not animating, -1 is passed instead.
            glyph.motion(((animationNow - loopStart) % 2400L) / 2400f); postInvalidateOnAnimation();
        } else { loopStart = -1L; glyph.motion(-1f); } glyph.setAlpha(enabled ? 255 : 90);
        glyph.setBounds(Math.round(iconLeft), Math.round((height - iconHeight) * .5f),
                Math.round(iconLeft + iconWidth), Math.round((height + iconHeight) * .5f)); glyph.draw(canvas);
        pen.setColor(enabled ? selected ? 0xffefe7d1 : 0xff898d92 : 0xff676b70);
        float step = pen.getTextSize() * 1.12f, labelCentre = (labelLeft + labelRight) * .5f;
        for (int index = 0; !topIcon && index < lines.length; index++) {
            String line = lines[index]; pen.getTextBounds(line, 0, line.length(), ink);
            // Lines are spaced 1.12 text sizes apart as a block centered on mid-height, so two
            // lines sit half a step above and below; subtracting the ink center centers the
            // visible glyphs rather than the baseline.
            float y = height * .5f + (index - (lines.length - 1) * .5f) * step - ink.exactCenterY();
            canvas.drawText(line, labelCentre - pen.measureText(line) * .5f, y, pen);
        }
        if (selected) { pen.setColor(0xff77bb91); pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(dp(1.2f)); pen.setStrokeCap(Paint.Cap.ROUND);
            // The check mark goes in the top corner on the label's side.
            float flagX = labelOnRight ? width - dp(8) : dp(8), flagY = dp(7);
            canvas.drawLine(flagX - dp(2.5f), flagY, flagX - dp(.5f), flagY + dp(2), pen);
            canvas.drawLine(flagX - dp(.5f), flagY + dp(2), flagX + dp(3), flagY - dp(2), pen);
            pen.setStrokeCap(Paint.Cap.BUTT); pen.setStyle(Paint.Style.FILL); }
    }
    @Override public void onWindowFocusChanged(boolean enabled) { super.onWindowFocusChanged(enabled);
        loopStart = -1L; invalidate(); }
    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility); loopStart = -1L; invalidate(); }
    @Override protected void onDetachedFromWindow() { loopStart = -1L; super.onDetachedFromWindow(); }
    private float sp(float value) { return value * metrics.scale * getResources().getDisplayMetrics().scaledDensity; }
    /**
     * Both conversions multiply by the MarkerLayout scale; dp rounds to whole pixels while sp
     * stays fractional for text sizes.
     */
    private int dp(float value) { return Math.round(value * metrics.scale * getResources().getDisplayMetrics().density); }
}
