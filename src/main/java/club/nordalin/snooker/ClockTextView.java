/*
 * Draws a single centered line made of an icon, an optional caption and a time string, all scaled
 * down together until the line fits the view. onDraw does not call the TextView's own drawing; it
 * reads getText() and the current text size and colour, then lays everything out by hand. caption
 * and inlineCaption change what is drawn and schedule a redraw, and inlineCaption also makes the
 * line shorter for the rest of the view's life. Each digit is drawn in a cell as wide as the
 * widest digit, so the time stays the same width as it counts.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

final class ClockTextView extends TextView {
    private static final String LINE_REFERENCE = "H0123456789";
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect bounds = new Rect();
    private final String glyph;
    private String caption = "";
    private boolean inline;

    ClockTextView(Context context, String glyph, int sizeSp, int color) {
        super(context);
        this.glyph = glyph;
        setTextSize(sizeSp);
        setTextColor(color);
        setTypeface(ClubStyle.regular(context));
        setIncludeFontPadding(false);
        setSingleLine(true);
        setHorizontallyScrolling(false);
        setFontFeatureSettings("tnum");
        setGravity(Gravity.CENTER);
    }

    /**
     * A null caption is stored as an empty string, which also drops the gaps around the caption in
     * onDraw.
     */
    ClockTextView caption(String value) {
        caption = value == null ? "" : value;
        invalidate();
        return this;
    }

    ClockTextView inlineCaption(String value) {
        inline = true;
        return caption(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String value = getText().toString();
        if (value.isEmpty()) {
            return;
        }
        // A single-digit leading field gets a zero, so "9:05" is drawn as "09:05".
        String normalized = value.indexOf(':') == 1 ? "0" + value : value;
        // Copied from the view's paint on every draw, so later setTextSize or setTextColor calls
        // show up here.
        ink.set(getPaint());
        ink.setTypeface(ClubStyle.regular(getContext()));
        ink.setColor(getCurrentTextColor());
        ink.setLetterSpacing(0f);
        ink.setFontFeatureSettings("tnum");

        float density = getResources().getDisplayMetrics().density;
        // 4dp is kept clear on each side; at density 2 with no padding, a 200px-wide view leaves
        // 200 - 16 = 184px.
        float edgeMargin = 4f * density, available = Math.max(0f,
                getWidth() - getPaddingLeft() - getPaddingRight() - edgeMargin * 2f);
        float availableHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        if (available <= 0f || availableHeight <= 0f) {
            return;
        }
        float iconSize = ink.getTextSize() * 0.94f;
        // The gap after the icon grows from 3dp to 5dp when there is a caption, and only a caption
        // adds a further 5dp gap after itself.
        float waitingWidth = (caption.isEmpty() ? 3f : 5f) * density;
        float waitingTextWidth = caption.isEmpty() ? 0f : 5f * density;
        // Icon offsets and advance, expressed in the icon's 24-unit coordinate space.
        float iconCenterX = "clock".equals(glyph) ? 3.15f : 2.15f;
        float iconAdvance = "clock".equals(glyph) ? 17.7f : 18.7f;
        float iconCenterY = "clock".equals(glyph) ? 11.5f : 12f;
        float clockWidth = clockWidth(normalized);
        // A fixed reference string sets the line height, so the scale does not change with the
        // digits shown.
        ink.getTextBounds(LINE_REFERENCE, 0, LINE_REFERENCE.length(), bounds);
        // The scale is the smaller of the width ratio and the height ratio, and is capped at 1, so
        // text only shrinks; a 230px line in 184px of space gives 0.8.
        float fontScale = Math.min(1f, Math.min(available
                        / Math.max(1f, ink.measureText(caption) + clockWidth + waitingTextWidth + iconSize * iconAdvance / 24f + waitingWidth),
                (inline ? 0.68f : 0.86f) * availableHeight
                        / Math.max(1f, Math.max(bounds.height(), iconSize))));
        ink.setTextSize(ink.getTextSize() * fontScale);
        iconSize *= fontScale;
        waitingWidth *= fontScale;
        waitingTextWidth *= fontScale;
        ink.getTextBounds(LINE_REFERENCE, 0, LINE_REFERENCE.length(), bounds);
        float baseline = getPaddingTop() + availableHeight / 2f - bounds.exactCenterY();
        float textCenterY = getPaddingTop() + availableHeight / 2f;
        float waitingX = getPaddingLeft() + edgeMargin;
        float captionWidth = ink.measureText(caption);
        // Measured again because glyph widths depend on the text size that was just scaled.
        clockWidth = clockWidth(normalized);
        float iconWidth = iconAdvance * iconSize / 24f;
        // Half of the space left over is added, which centers the whole icon, caption and time
        // group.
        waitingX += (available - iconWidth - waitingWidth - captionWidth
                - waitingTextWidth - clockWidth) / 2f;

        ControlIcon icon = new ControlIcon(glyph, getCurrentTextColor());
        icon.setBounds(0, 0, 24, 24);
        int saved = canvas.save();
        // The icon is drawn in its own 24-unit space, shifted so that point (iconCenterX,
        // iconCenterY) lands on the start x and the vertical center of the text; restoreToCount
        // keeps the transform off the text drawn next.
        canvas.translate(waitingX - iconCenterX * iconSize / 24f,
                textCenterY - iconCenterY * iconSize / 24f);
        float iconScale = iconSize / 24f;
        canvas.scale(iconScale, iconScale);
        icon.draw(canvas);
        canvas.restoreToCount(saved);

        waitingX += iconWidth + waitingWidth;
        canvas.drawText(caption, waitingX, baseline, ink);
        waitingX += captionWidth + waitingTextWidth;

        // Each digit is centered in a cell as wide as the widest digit, and other characters keep
        // their natural advance, matching clockWidth so the centering above is correct.
        float tabularDigit = digitWidth();
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            float advance = ink.measureText(normalized, index, index + 1);
            float drawAdvance = character >= '0' && character <= '9' ? tabularDigit : advance;
            canvas.drawText(normalized, index, index + 1,
                    waitingX + (drawAdvance - advance) / 2f, baseline, ink);
            waitingX += drawAdvance;
        }
    }

    /**
     * Uses the widest of '0' to '9' at the ink's current size.
     */
    private float digitWidth() {
        float width = 0f;
        for (char character = '0'; character <= '9'; character++) {
            width = Math.max(width, ink.measureText(String.valueOf(character)));
        }
        return width;
    }

    /**
     * Uses the same width rule as the draw loop in onDraw; if either changes, the group is no
     * longer centered.
     */
    private float clockWidth(String text) {
        float tabularDigit = digitWidth();
        float total = 0f;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            total += character >= '0' && character <= '9'
                    ? tabularDigit : ink.measureText(text, index, index + 1);
        }
        return total;
    }
}
