/*
 * Draws a country code as a rounded card. The constructor fixes the intrinsic size from the
 * display density and the fill colour from the code. draw() sizes the text to whatever bounds it
 * receives on each call. Alpha and colour filters always apply to both paints together.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Placeholder flag for a country code, 4:3 with an intrinsic size of 24 by 18 dp. The flag art is
 * missing, so every code is one rounded card in a colour taken from the code, with the code
 * written on it. Unknown codes are drawn the same way; a null or blank code ("No flag") draws
 * nothing.
 */
public final class FlatFlagDrawable extends Drawable {
    private static final int TEXT = 0xffefe7d1;
    private final String code;
    private final int width, height;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF card = new RectF();
    private final Rect glyphs = new Rect();

    public FlatFlagDrawable(Context context, String code) {
        this.code = code == null ? "" : code;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 the card reports 48 by 36 pixels; callers may still set other bounds,
        // which draw() follows.
        width = Math.round(24 * density);
        height = Math.round(18 * density);
        fill.setColor(colour(this.code));
        ink.setColor(TEXT);
        ink.setTypeface(ClubStyle.bold(context));
        ink.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The same code always gets the same colour. Two-letter codes that differ in their last letter
     * are 137° apart on the hue wheel, and the value steps through three levels; every level stays
     * dark enough for the cream code to read on it.
     */
    static int colour(String code) {
        int hash = code.hashCode();
        // The product may overflow int, but floorMod keeps the hue within 0 to 359. A hash of 10
        // gives 1370 mod 360, which is 290.
        float hue = Math.floorMod(hash * 137, 360);
        // hash / 7 rounds toward zero, and floorMod keeps the step in 0..2 even for negative
        // hashes, so value is .38, .46 or .54. A hash of 10 gives step 1 and value .46.
        float value = .38f + .08f * Math.floorMod(hash / 7, 3);
        return Color.HSVToColor(new float[]{hue, .55f, value});
    }

    @Override public void draw(Canvas canvas) {
        if (code.isEmpty()) return;
        Rect bounds = getBounds();
        card.set(bounds);
        // Corners are 12% of the shorter side: about 4.3 px on a 48 by 36 card.
        float radius = Math.min(bounds.width(), bounds.height()) * .12f;
        canvas.drawRoundRect(card, radius, radius, fill);
        // Half the card's height, shrunk until the code fits within 84% of its width.
        ink.setTextSize(bounds.height() * .5f);
        float room = bounds.width() * .84f;
        float measured = ink.measureText(code);
        // Scales the size by room over measured. A 72 by 54 card starts at 27 px, and text
        // measuring 80 px against 60.48 px of room drops to about 20.4 px. The measured > 0 check
        // keeps the division from using zero.
        if (measured > room && measured > 0f) ink.setTextSize(ink.getTextSize() * room / measured);
        ink.getTextBounds(code, 0, code.length(), glyphs);
        // Text bounds are measured from the baseline, so subtracting their centre puts the glyphs'
        // middle, not the baseline, at the card's centre.
        canvas.drawText(code, bounds.exactCenterX(), bounds.exactCenterY() - glyphs.exactCenterY(), ink);
    }

    @Override public int getIntrinsicWidth() { return width; }
    @Override public int getIntrinsicHeight() { return height; }

    @Override public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        ink.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        ink.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Translucent because the rounded corners, and the whole area for an empty code, stay
     * transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
