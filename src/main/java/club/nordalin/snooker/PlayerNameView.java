/*
 * Draws a player's name itself, upper-cased with runs of whitespace collapsed, either as one line
 * or split at one space into two lines, at the largest size that fits the measured content box,
 * optionally beside a country flag. choose tries the single line first and, if it falls below the
 * minimum, scores every two-line split by fitted size and then by how evenly the two widths match;
 * fit shrinks a starting size until both width and height fit. Each setter resets the shared pair
 * cap and the cached layout and requests a new layout or redraw. onDraw recomputes the layout,
 * places the flag and text through groupLeft, and records the drawn ink so feedbackBounds can
 * report it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** Self-contained fitted player label: one bold line or two balanced lines. */
final class PlayerNameView extends TextView implements ProfilePressFeedback.BoundsSource {
    /**
     * The chosen lines and the pixel text size at which they fit.
     */
    private static final class NameLayout {
        final String[] lines;
        final float size;

        NameLayout(String[] lines, float size) {
            this.lines = lines;
            this.size = size;
        }
    }

    /**
     * Null when no flag is reserved, so onDraw draws none, though flagWidth can still reserve an
     * external slot.
     */
    private final FlatFlagDrawable flag;
    /**
     * Separate paint for measuring and drawing; prepare copies the view's paint into it before
     * each use.
     */
    private final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect ink = new Rect();
    /**
     * Union of the flag and text ink rectangles from the last draw, in view coordinates, emptied
     * at the start of every onDraw.
     */
    private final RectF displayedInk = new RectF();
    private final int maximumSp;
    private final boolean reserveFlag;
    private float contentScale = 1f;
    private float flagWidthDp = 20f;
    private boolean fixedFlagSlot;
    private boolean flagOnRight;
    private boolean centreNameOnPanel;
    private boolean flagAtPanelEdge;
    private float externalFlagWidth;
    private float externalFlagGap;
    /**
     * Zero means no shared cap; a positive value lowers the starting size in layoutName.
     */
    private float pairSize;
    private NameLayout rendered;

    PlayerNameView(Context context, String name, String country, int maximumSp,
                   boolean reserveFlag) {
        super(context);
        this.maximumSp = maximumSp;
        this.reserveFlag = reserveFlag;
        flag = reserveFlag ? new FlatFlagDrawable(context, country) : null;
        setTypeface(ClubStyle.bold(context));
        setTextColor(0xFFEFE7D1);
        setTextSize(maximumSp);
        setIncludeFontPadding(false);
        setMaxLines(2);
        setGravity(Gravity.CENTER);
        setHorizontallyScrolling(false);
        setPadding(dp(6), dp(3), dp(6), dp(3));
        setText(name);
        // The name alone without a flag slot; otherwise the name, a comma, then the country name,
        // or "No flag" when the country is null or empty.
        setContentDescription(name + (reserveFlag
                ? ", " + (country == null || country.isEmpty()
                ? "No flag" : CountryPickerView.countryName(country))
                : ""));
    }

    @Override
    public RectF feedbackBounds() {
        // Returns a copy, or null when nothing has been drawn yet.
        return displayedInk.isEmpty() ? null : new RectF(displayedInk);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float maximum() {
        // Maximum size in pixels: for example, 20 sp at scale 1.2 with scaledDensity 2 gives 48
        // px.
        return maximumSp * contentScale * getResources().getDisplayMetrics().scaledDensity;
    }

    private float minimum() {
        // Legible floor of 11 sp scaled the same way, capped at maximum, so a 9 sp label has equal
        // floor and maximum.
        return Math.min(maximum(), 11f * contentScale
                * getResources().getDisplayMetrics().scaledDensity);
    }

    void setContentScale(float value) {
        // Clamped to 1 through 1.5, so 2 becomes 1.5 and 0.5 becomes 1.
        contentScale = Math.max(1f, Math.min(1.5f, value));
        setTextSize(maximumSp * contentScale);
        setPadding(dp(6 * contentScale), dp(3 * contentScale), dp(6 * contentScale),
                dp(3 * contentScale));
        // The shared cap was computed at the old scale, so it is dropped until set again.
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    void setFlagWidthDp(float value) {
        // Clamped to 16 through 40 dp.
        flagWidthDp = Math.max(16f, Math.min(40f, value));
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    public void setFlagOnRight(boolean value) {
        // Only a redraw is needed, because the flag's side does not change the text width.
        if (flagOnRight == value) return;
        flagOnRight = value;
        invalidate();
    }

    public boolean isFlagOnRight() {
        return flagOnRight;
    }

    void setFixedFlagSlot(boolean value) {
        fixedFlagSlot = value;
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    void setCentreNameOnPanel(boolean value) {
        centreNameOnPanel = value;
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    void setFlagAtPanelEdge(boolean value) {
        flagAtPanelEdge = value;
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    void setExternalFlagSlot(float width, float gap, boolean right) {
        // When width is not positive the gap is forced to zero, and flagWidth and flagGap fall
        // back to the built-in flag metrics.
        if (externalFlagWidth == width && externalFlagGap == gap && flagOnRight == right) return;
        externalFlagWidth = Math.max(0f, width);
        externalFlagGap = width > 0f ? Math.max(0f, gap) : 0f;
        flagOnRight = right;
        pairSize = 0f;
        rendered = null;
        requestLayout();
        invalidate();
    }

    private float flagWidth() {
        // An external slot takes precedence over the built-in flag, even when this view has no
        // flag drawable.
        if (externalFlagWidth > 0f) return externalFlagWidth;
        return reserveFlag ? dp(flagWidthDp * contentScale) : 0f;
    }

    private float flagGap() {
        return externalFlagWidth > 0f ? externalFlagGap : (reserveFlag ? dp(8 * contentScale) : 0f);
    }

    /** The genuinely available text channel, after symmetric label and flag gutters. */
    private float textWidth() {
        // Resolves start and end gravity to LEFT or RIGHT for the current layout direction.
        int alignment = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        boolean panelFlag = flagAtPanelEdge && flagWidth() > 0f;
        // Centred text without a panel flag reserves the larger padding on both sides to keep
        // centring symmetric: paddings of 12 and 18 reserve 36.
        float horizontalPadding = panelFlag || alignment == Gravity.LEFT
                || alignment == Gravity.RIGHT
                ? getPaddingLeft() + getPaddingRight()
                : Math.max(getPaddingLeft(), getPaddingRight()) * 2;
        // At least 1 so fit never divides by zero or a negative width.
        return Math.max(1f, getMeasuredWidth() - horizontalPadding
                - flagWidth() - flagGap());
    }

    /** The ink group's left edge, including the adjacent flag and both alignment guards. */
    static float groupLeft(float viewWidth, float leftPadding, float rightPadding,
                           float inkWidth, float flagWidth, float flagGap, int alignment) {
        // The gap counts only when a flag is present. When centred and the group is too wide, the
        // left padding wins: width 200, paddings 10, group 190 gives centred 5, maximum 0, result
        // 10.
        float group = inkWidth + flagWidth + (flagWidth > 0f ? flagGap : 0f);
        if (alignment == Gravity.LEFT) return leftPadding;
        if (alignment == Gravity.RIGHT) return viewWidth - rightPadding - group;
        float centred = (viewWidth - group) / 2f;
        float minimum = leftPadding;
        float maximum = viewWidth - rightPadding - group;
        return Math.max(minimum, Math.min(centred, maximum));
    }

    private float textHeight() {
        return Math.max(1, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void prepare(float sp) {
        inkPaint.set(getPaint());
        inkPaint.setTextSize(sp);
        inkPaint.setTypeface(getTypeface());
    }

    private float width(String value, float sp) {
        prepare(sp);
        // Uses the ink bounds width, not the advance width, so fitting follows the visible glyphs.
        inkPaint.getTextBounds(value, 0, value.length(), ink);
        return ink.width();
    }

    private float blockHeight(String[] lines, float sp) {
        prepare(sp);
        // Lines are stacked at font spacing, and the height spans from the highest ink of any line
        // to the lowest.
        float step = inkPaint.getFontSpacing();
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < lines.length; i++) {
            inkPaint.getTextBounds(lines[i], 0, lines[i].length(), ink);
            float offset = i * step;
            top = Math.min(top, ink.top + offset);
            bottom = Math.max(bottom, ink.bottom + offset);
        }
        return Math.max(1f, bottom - top);
    }

    /**
     * Up to eight rounds, each scaling the size by the tighter of the width and height ratios and
     * re-measuring, because glyph bounds need not scale exactly. widthFit is capped at 1 and keeps
     * 1 dp slack, so the size never grows; it stops once both ratios reach 0.9999 and never drops
     * below 1 px. Example: ratios 0.8 and 1.2 give size times 0.8.
     */
    private float fit(String[] lines, float sp) {
        float size = sp;
        for (int attempt = 0; attempt < 8; attempt++) {
            float widest = 1f;
            for (String line : lines) widest = Math.max(widest, width(line, size));
            float widthFit = Math.min(1f, (textWidth() - dp(1)) / widest);
            float heightFit = textHeight() / blockHeight(lines, size);
            float fit = Math.min(widthFit, heightFit);
            if (fit >= 0.9999f) break;
            size = Math.max(1f, size * fit);
        }
        return size;
    }

    private NameLayout choose(float sp) {
        // Trims, collapses whitespace runs to one space and upper-cases with the root locale.
        String source = getText() == null ? "" : getText().toString().trim()
                .replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        String[] single = new String[]{source};
        float singleSize = fit(single, sp);
        // The single line is kept when it reaches the floor (or sp, if smaller), when only one
        // line is allowed, or when the text is empty.
        if (singleSize >= Math.min(minimum(), sp) || getMaxLines() == 1 || source.isEmpty()) {
            return new NameLayout(single, singleSize);
        }
        ArrayList<String[]> variants = new ArrayList<>();
        // Every interior space is a candidate split, so "A B C" yields "A | B C" and "A B | C".
        for (int i = 1; i < source.length() - 1; i++) {
            if (source.charAt(i) == ' ') {
                String first = source.substring(0, i).trim();
                String second = source.substring(i + 1).trim();
                if (!first.isEmpty() && !second.isEmpty()) {
                    variants.add(new String[]{first, second});
                }
            }
        }
        NameLayout best = best(variants, sp);
        if (best != null && best.size >= Math.min(minimum(), sp)) return best;
        // With no split available the single line is returned at its fitted size; otherwise the
        // best split is returned whether or not it reaches the floor.
        return best == null ? new NameLayout(single, singleSize) : best;
    }

    private NameLayout best(ArrayList<String[]> variants, float sp) {
        NameLayout best = null;
        float bestBalance = Float.MAX_VALUE;
        for (String[] pair : variants) {
            float size = fit(pair, sp);
            float balance = Math.abs(width(pair[0], size) - width(pair[1], size));
            // A split wins by being more than 0.01 px larger. Sizes within 0.01 count as a tie,
            // broken by the smaller width difference, and on equal balance the earlier split
            // stays.
            boolean larger = best == null || size > best.size + 0.01f;
            boolean tie = best != null && Math.abs(size - best.size) <= 0.01f;
            if (larger || (tie && balance < bestBalance)) {
                best = new NameLayout(pair, size);
                bestBalance = balance;
            }
        }
        return best;
    }

    /** This label's own preferred text size, fitted from its maximum size. */
    float preferredTextSize() {
        // Ignores pairSize and starts from this label's own maximum.
        return choose(maximum()).size;
    }

    void setPairTextSize(float sp) {
        // Changes of 0.01 or less are ignored, and the view only redraws, because the measured
        // size does not depend on the cap.
        if (Math.abs(pairSize - sp) > 0.01f) {
            pairSize = sp;
            rendered = null;
            invalidate();
        }
    }

    private NameLayout layoutName() {
        // The pair cap can only lower the start size, never raise it above maximum.
        return choose(pairSize > 0f ? Math.min(maximum(), pairSize) : maximum());
    }

    /** A copy of the lines chosen for drawing. */
    String[] renderedLines() {
        // Recomputed on each call, and a copy is returned so callers cannot alter the layout's
        // array.
        return layoutName().lines.clone();
    }

    float fittedTextSize() {
        return layoutName().size;
    }

    float fittedInkWidth() {
        NameLayout layout = layoutName();
        float result = 0f;
        for (String line : layout.lines) {
            result = Math.max(result, width(line, layout.size));
        }
        return result;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // New measured dimensions change textWidth and textHeight, so the cached layout is stale.
        rendered = null;
    }

    @Override protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        rendered = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        displayedInk.setEmpty();
        rendered = layoutName();
        prepare(rendered.size);
        inkPaint.setColor(getCurrentTextColor());

        float textWidth = 0f;
        for (String line : rendered.lines) {
            inkPaint.getTextBounds(line, 0, line.length(), ink);
            textWidth = Math.max(textWidth, ink.width());
        }
        int alignment = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        float left = groupLeft(getWidth(), getPaddingLeft(), getPaddingRight(),
                textWidth, flagWidth(), flagGap(), alignment);
        // Vertical centre of the padded content box.
        float centreY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        if (flag != null) {
            // Flag height is three quarters of its width: 40 px wide gives 30 px.
            int flagHeight = Math.round(flagWidth() * 0.75f);
            float flagLeft = left;
            // At the panel edge the flag is pinned to the padding edge, independent of where the
            // text sits.
            if (flagAtPanelEdge) {
                flagLeft = flagOnRight ? getWidth() - getPaddingRight() - flagWidth()
                        : getPaddingLeft();
            } else if (flagOnRight) {
                flagLeft = left + textWidth + flagGap();
            }
            flag.setBounds(Math.round(flagLeft), Math.round(centreY - flagHeight / 2f),
                    Math.round(flagLeft + flagWidth()), Math.round(centreY + flagHeight / 2f));
            flag.draw(canvas);
        }
        // When the flag is on the left, the text starts after the flag and gap.
        float textLeft = left + (flagOnRight ? 0f : flagWidth() + flagGap());
        float textCentre = textLeft + textWidth / 2f;
        // With a panel-edge flag, the text is centred in the space between the paddings that the
        // flag slot leaves, not beside the flag.
        if (flagAtPanelEdge && flagWidth() > 0f) {
            float low = getPaddingLeft() + (flagOnRight ? 0f : flagWidth() + flagGap());
            float high = getWidth() - getPaddingRight() - (flagOnRight ? flagWidth() + flagGap() : 0f);
            textCentre = (low + high) / 2f;
        }

        float step = inkPaint.getFontSpacing();
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < rendered.lines.length; i++) {
            inkPaint.getTextBounds(rendered.lines[i], 0, rendered.lines[i].length(), ink);
            float offset = i * step;
            top = Math.min(top, ink.top + offset);
            bottom = Math.max(bottom, ink.bottom + offset);
        }
        float blockCentre = (top + bottom) / 2f;
        // Places the ink block's midpoint on centreY rather than relying on font metrics: one line
        // with ink from -30 to 0 has block centre -15, so the baseline is centreY + 15.
        float baseline = centreY - blockCentre;
        inkPaint.setTextAlign(Paint.Align.LEFT);
        if (flag != null) displayedInk.union(new RectF(flag.getBounds()));
        for (int i = 0; i < rendered.lines.length; i++) {
            String text = rendered.lines[i];
            inkPaint.getTextBounds(text, 0, text.length(), ink);
            float anchorX = textCentre;
            // LEFT and RIGHT shift each line within the widest line's box so its edge lines up;
            // centred lines all share textCentre.
            if (alignment == Gravity.LEFT) anchorX = textCentre + (ink.width() - textWidth) / 2f;
            else if (alignment == Gravity.RIGHT) {
                anchorX = textCentre + (textWidth - ink.width()) / 2f;
            }
            // Subtracting the exact ink centre keeps glyph side bearings from offsetting the drawn
            // text.
            float drawX = anchorX - ink.exactCenterX();
            float y = baseline + i * step;
            // Records this line's ink rectangle for feedbackBounds.
            displayedInk.union(anchorX - ink.width() / 2f, y + ink.top,
                    anchorX + ink.width() / 2f, y + ink.bottom);
            canvas.drawText(text, drawX, y, inkPaint);
        }
    }
}
