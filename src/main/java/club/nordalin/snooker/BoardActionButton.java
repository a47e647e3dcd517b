/*
 * Draws a custom face for a text button: a label with an icon above it, or only a centered icon
 * when the label is empty. Buttons labelled exactly "MISS" or "POT" get a translucent rounded
 * highlight while pressed and for 140 ms after a click. A bar along the bottom fills over the
 * system long-press timeout. setPressed records when a hold starts, performLongClick marks it
 * complete, and onDraw reads this state and schedules the redraws that animate the bar and end the
 * highlight.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Button;

final class BoardActionButton extends Button {
    /**
     * Text size in sp as given; onDraw multiplies it by scaledDensity to get pixels.
     */
    private final int size;
    private final String symbol;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect ink = new Rect();
    private boolean holdProgressEnabled = true;
    /**
     * -1 means no hold is in progress; otherwise the uptime in ms when the press began.
     */
    private long holdStarted = -1L;
    private boolean holdComplete;
    /**
     * Uptime deadline for the click highlight; set back to 0 on detach.
     */
    private long clickFeedbackUntil;
    private int ballOn;

    BoardActionButton(Context context, String label, String symbol, int textSize, Runnable click) {
        super(context);
        this.symbol = symbol;
        size = textSize;
        setText(label);
        setAllCaps(false);
        setTypeface(ClubStyle.bold(context));
        setTextSize(textSize);
        setTextColor(0xFFEFE7D1);
        // Zero minimums and padding let the parent size the button freely, since onDraw places the
        // text and icon itself.
        setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setSingleLine(true); setHorizontallyScrolling(false);
        setGravity(Gravity.CENTER); setIncludeFontPadding(false);
        setOnClickListener(v -> click.run());
    }

    void setHoldProgressEnabled(boolean enabled) {
        holdProgressEnabled = enabled; if (!enabled) holdStarted = -1L; invalidate();
    }

    void setBallOn(int next) { if (ballOn != next) { ballOn = next; invalidate(); } }

    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed && isEnabled() && isLongClickable() && holdProgressEnabled) {
            // Only the first pressed call stamps the time, so repeated setPressed(true) calls do
            // not restart the bar.
            if (holdStarted < 0L) { holdStarted = SystemClock.uptimeMillis(); holdComplete = false; }
        } else { holdStarted = -1L; holdComplete = false; }
        invalidate();
    }

    @Override public boolean performLongClick() {
        // The bar is marked complete only when a listener handled the long click.
        boolean handled = super.performLongClick(); if (handled) { holdComplete = true; invalidate(); } return handled;
    }

    /**
     * The highlight is armed before super runs the click listener.
     */
    @Override public boolean performClick() { if (isEnabled()) showResultFeedback(); return super.performClick(); }

    void showResultFeedback() { if (hasResultFeedback()) { clickFeedbackUntil = SystemClock.uptimeMillis() + 140L; invalidate(); } }

    /**
     * contentEquals needs an exact match, so "Miss" gets no highlight.
     */
    private boolean hasResultFeedback() { return "MISS".contentEquals(getText()) || "POT".contentEquals(getText()); }

    @Override protected void onDetachedFromWindow() { holdStarted = -1L; clickFeedbackUntil = 0L; holdComplete = false; super.onDetachedFromWindow(); }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override protected void onDraw(Canvas canvas) {
        String title = getText().toString();
        float width = getWidth();
        float height = getHeight();
        long feedbackRemaining = clickFeedbackUntil - SystemClock.uptimeMillis();
        if (isEnabled() && hasResultFeedback() && (isPressed() || feedbackRemaining > 0L)) {
            pen.setStyle(Paint.Style.FILL); pen.setColor(0xFFEFE7D1); pen.setAlpha(36);
            canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), dp(4), dp(4), pen);
            pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(dp(1)); pen.setAlpha(180);
            canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), dp(4), dp(4), pen);
            // The extra millisecond makes the redraw land after the deadline, when
            // feedbackRemaining is no longer positive, so the highlight is cleared.
            if (feedbackRemaining > 0L) postInvalidateDelayed(feedbackRemaining + 1L);
        }
        // Copying the button's paint also resets the STROKE style used for the highlight outline.
        pen.set(getPaint()); pen.setTypeface(getTypeface()); pen.setColor(getCurrentTextColor());
        int tone = !isSelected() ? 0xFF141918 : 0xFF223A30;
        if (title.isEmpty()) {
            // Icon-only button: a centered square glyph.
            float glyphSize = Math.min(dp(LandscapeMetrics.from(getContext()).content(28)), Math.min(width, height) * 0.6f);
            ControlIcon icon = new ControlIcon(symbol, getCurrentTextColor(), ballOn, tone);
            icon.setBounds(Math.round((width - glyphSize) / 2f), Math.round((height - glyphSize) / 2f),
                    Math.round((width + glyphSize) / 2f), Math.round((height + glyphSize) / 2f));
            icon.draw(canvas);
            return;
        }
        pen.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        pen.getTextBounds(title, 0, title.length(), ink);
        float targetWidth = width - dp(6);
        // Scale every label alike, based on the widest of the longer labels.
        float measuredWidth = Math.max(pen.measureText("FREE BALL"), pen.measureText("END FRAME"));
        // Every label shrinks by the same factor, set by the wider of "FREE BALL" and "END FRAME"
        // unless this label is wider. For example, a 94 px target and a 120 px widest label give a
        // scale of 0.783, and the scale never exceeds 1.
        float textScale = Math.min(1f, targetWidth / Math.max(measuredWidth, ink.width()));
        pen.setTextSize(pen.getTextSize() * textScale);
        pen.getTextBounds(title, 0, title.length(), ink);
        float markSize = Math.min(dp(LandscapeMetrics.from(getContext()).content(24)), height * 0.40f);
        float gap = Math.min(dp(10), height * 0.16f);
        // Centers the icon, gap and text as one stack. For height 60, the gap is at most 9.6 px
        // and the icon at most 24 px.
        float top = (height - markSize - gap - ink.height()) / 2f;
        float center = width / 2f;
        // ink.top is negative, so subtracting it puts the top of the visible glyphs just below the
        // gap. Subtracting exactCenterX centers the visible ink rather than the advance width.
        canvas.drawText(title, center - ink.exactCenterX(), top + markSize + gap - ink.top, pen);
        String name = "finish".equals(symbol) && "END MATCH".equals(title) ? "end-match" : symbol;
        int color = "foul".equals(symbol) ? 0xFFC7464A : "check".equals(symbol) ? 0xFF77BB91 : 0xFFAEBBB2;
        ControlIcon icon = new ControlIcon(name, color, ballOn, tone);
        float half = markSize / 2f;
        icon.setBounds(Math.round(center - half), Math.round(top), Math.round(center + half), Math.round(top + markSize));
        icon.draw(canvas);
        if (holdStarted >= 0L && isPressed() && isEnabled() && isLongClickable()) {
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            // With a 400 ms timeout, 200 ms of holding gives 0.5. If animators are disabled, the
            // bar is drawn full at once.
            float fraction = holdComplete || !animate ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - holdStarted) / (float) ViewConfiguration.getLongPressTimeout());
            pen.setColor(0xFFEFE7D1); pen.setAlpha(holdComplete ? 210 : 150);
            // A 2 dp bar inset 8 dp on each side and lifted 2 dp off the bottom edge.
            canvas.drawRoundRect(dp(8), height - dp(4), dp(8) + (width - dp(16)) * fraction, height - dp(2), dp(1), dp(1), pen);
            pen.setAlpha(255);
            if (animate && fraction < 1f) postInvalidateOnAnimation();
        }
    }

    /**
     * Takes x,y pairs and joins them with straight segments; it needs an even count of at least
     * two.
     */
    private void path(Canvas canvas, float... coordinates) {
        Path line = new Path(); line.moveTo(coordinates[0], coordinates[1]);
        for (int i = 2; i < coordinates.length; i += 2) line.lineTo(coordinates[i], coordinates[i + 1]);
        canvas.drawPath(line, pen);
    }
}
