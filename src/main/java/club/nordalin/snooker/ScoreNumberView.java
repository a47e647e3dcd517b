/*
 * Draws one score string at the largest size that fits the view, measured at a reference size of
 * 1000 and then scaled. Vertical placement uses the ink box of all ten digits, so every value
 * shares one baseline. A paired peer takes the smaller of both available sizes, and a size
 * reference caps the result at a fraction of another view's fitted size. Because of these links,
 * any change that affects sizing redraws the linked views as well.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Score text sized to fit its bounds and centered on the ink box of the full
 * digit set, so values with different digit counts sit on one row.
 */
final class ScoreNumberView extends View {
    private static final String DIGITS = "0123456789";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect ink = new Rect();
    private String value = "0";
    private float contentFraction = 1f;
    /**
     * Infinity means no sp cap until setTextSizing supplies one.
     */
    private float maximumSp = Float.POSITIVE_INFINITY;
    private float referenceFraction = 1f;
    private int minimumDigits = 1;
    private int safeInkTop;
    private int safeInkBottom;
    private ScoreNumberView peer;
    private ScoreNumberView sizeReference;
    private ScoreNumberView dependent;

    ScoreNumberView(Context context, int color) {
        super(context);
        paint.setTypeface(ClubStyle.numericBold(context));
        paint.setColor(color);
        paint.setFontFeatureSettings("tnum");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setInkColor(int color) {
        if (paint.getColor() != color) {
            paint.setColor(color);
            invalidate();
        }
    }

    void setNumericBold(boolean bold) {
        paint.setTypeface(bold
                ? ClubStyle.numericBold(getContext())
                : ClubStyle.numeric(getContext()));
        invalidateSizing();
    }

    /** Reserve width for at least this many digits so shorter scores keep the same size. */
    void setMinimumDigits(int digits) {
        int next = Math.max(1, digits);
        if (minimumDigits == next) return;
        minimumDigits = next;
        invalidateSizing();
    }

    /** Reserve visual inset above and below the digit ink. */
    void setInkVerticalInsets(int top, int bottom) {
        if (safeInkTop == top && safeInkBottom == bottom) return;
        safeInkTop = Math.max(0, top);
        safeInkBottom = Math.max(0, bottom);
        invalidateSizing();
    }

    /** Synchronize digit heights across two independently sized score views. */
    void pairWith(ScoreNumberView other) {
        // The link runs both ways, so each view's fitted size is the minimum of its own and its
        // peer's available size.
        peer = other;
        other.peer = this;
    }

    void setTextSizing(float availableFraction, float maximumSp) {
        if (contentFraction == availableFraction && this.maximumSp == maximumSp) return;
        contentFraction = availableFraction;
        this.maximumSp = maximumSp;
        invalidateSizing();
    }

    /** Cap this view's text size to a fraction of another view's fitted size. */
    void limitSizeTo(ScoreNumberView other, float fraction) {
        // The reference records only this view as its dependent, so a later limitSizeTo call
        // against the same view replaces which dependent it redraws.
        sizeReference = other;
        referenceFraction = fraction;
        other.dependent = this;
        invalidate();
    }

    void setValue(int value) {
        setDisplayValue(String.valueOf(value));
    }

    void setDisplayValue(String value) {
        if (this.value.equals(value)) return;
        this.value = value;
        invalidateSizing();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        invalidateSizing();
    }

    /**
     * Linked sizes depend on this view's available size, so the peer and both dependents must
     * redraw too, or they would keep stale sizes.
     */
    private void invalidateSizing() {
        invalidate();
        if (dependent != null) dependent.invalidate();
        if (peer != null) {
            peer.invalidate();
            if (peer.dependent != null) peer.dependent.invalidate();
        }
    }

    private float availableTextSize() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float naturalCenter = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // Ink height is twice the nearer distance from the centre to an inset edge, so centred ink
        // clears both insets. With a height of 100, no padding and insets of 10 and 30, that is 2
        // × min(40, 20) = 40.
        float inkHeight = Math.min(height, 2f * Math.min(
                naturalCenter - safeInkTop,
                getHeight() - safeInkBottom - naturalCenter));
        if (width <= 0 || inkHeight <= 0) return 0f;

        // Measure at a fixed reference size, then scale to fit.
        paint.setTextSize(1000f);
        paint.getTextBounds(DIGITS, 0, DIGITS.length(), ink);
        float widestDigit = 0f;
        for (int i = 0; i < DIGITS.length(); i++) {
            widestDigit = Math.max(widestDigit, paint.measureText(DIGITS, i, i + 1));
        }
        // A single zero and 100 must use the same visual digit height.
        float reservedWidth = Math.max(
                paint.measureText(value),
                widestDigit * minimumDigits);
        if (reservedWidth <= 0 || ink.height() <= 0) return 0f;
        // The 2 px margins keep antialiased edges inside the view. For example, with a width of
        // 202, a reserved width of 2000, an ink height of 42 and digit ink of 700, min(0.1, 0.057)
        // × 1000 gives about 57.
        float raw = Math.min((width - 2f) / reservedWidth, (inkHeight - 2f) / ink.height()) * 1000f;
        float fitted = Math.max(0f, raw * contentFraction);
        // Converts the sp cap into pixels with the display metrics before taking the minimum.
        float maximum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maximumSp,
                getResources().getDisplayMetrics());
        return Math.min(fitted, maximum);
    }

    private float fittedTextSize() {
        float fitted = availableTextSize();
        if (peer != null) fitted = Math.min(fitted, peer.availableTextSize());
        if (sizeReference != null) {
            // The reference's own fitted size already includes its peer and its own reference, so
            // the caps chain along the links.
            fitted = Math.min(fitted, sizeReference.fittedTextSize() * referenceFraction);
        }
        return fitted;
    }

    float fittedInkBottom() {
        paint.setTextSize(fittedTextSize());
        // The full digit set gives an ink box shared by every value.
        paint.getTextBounds(DIGITS, 0, DIGITS.length(), ink);
        float naturalCenter = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // Returns the bottom of the digit ink box when it is centred on the padded midpoint.
        return naturalCenter + ink.height() / 2f;
    }

    float fittedBaseline() {
        paint.setTextSize(fittedTextSize());
        // Dashes sit at mid-height, so they are centred by their own bounds. Every other value
        // uses the full digit set so that the baselines agree.
        String geometry = "\u2013".equals(value) || "\u2014".equals(value) || "-".equals(value)
                ? value : DIGITS;
        paint.getTextBounds(geometry, 0, geometry.length(), ink);
        float naturalCenter = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // Moves the baseline so that the centre of the chosen ink box lands on the padded
        // midpoint.
        return naturalCenter - ink.exactCenterY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fitted = fittedTextSize();
        if (fitted <= 0) return;
        paint.setTextSize(fitted);
        float x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float baseline = fittedBaseline();
        // Horizontal centring uses the value's own ink, so narrow and wide strings both sit in the
        // middle.
        paint.getTextBounds(value, 0, value.length(), ink);
        canvas.drawText(value, x - ink.exactCenterX(), baseline, paint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reporting a TextView class with the value as its text lets screen readers announce the
        // score.
        info.setClassName("android.widget.TextView");
        info.setText(value);
    }
}
