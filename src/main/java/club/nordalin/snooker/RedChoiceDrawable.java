/*
 * Paints a numbered ball for a reds choice: a filled circle, a thin outline, then the number
 * centred inside it. Fill, outline and text colours switch as a set on the selected flag, and all
 * sizes scale with the bounds.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class RedChoiceDrawable extends Drawable {
  private final int number;
  private final boolean selected;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  RedChoiceDrawable(int number, boolean selected, Typeface mono) {
    this.number = number;
    this.selected = selected;
    paint.setTypeface(mono);
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // The radius is 38% of the shorter side, leaving a margin; 100×80 bounds give a radius of
    // 30.4.
    float radius = Math.min(bounds.width(), bounds.height()) * 0.38f;
    float centerX = bounds.exactCenterX();
    float centerY = bounds.exactCenterY();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(selected ? 0xFFA52A3D : 0xFF1C2321);
    canvas.drawCircle(centerX, centerY, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    // The stroke is 4.5% of the radius but never under 1 pixel; a radius of 30.4 gives about 1.37.
    paint.setStrokeWidth(Math.max(1f, radius * 0.045f));
    paint.setColor(selected ? 0xFFDB6375 : 0xFF38423E);
    canvas.drawCircle(centerX, centerY, radius, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(selected ? 0xFFEFE7D1 : 0xFFAEBBB2);
    paint.setTextSize(radius * 0.85f);
    paint.setTextAlign(Paint.Align.CENTER);
    String label = String.valueOf(number);
    Rect text = new Rect();
    paint.getTextBounds(label, 0, label.length(), text);
    // exactCenterY of the text bounds is negative (glyphs sit above the baseline), so subtracting
    // it centres the glyphs. Bounds from -20 to 0 put the baseline 10 below centre.
    canvas.drawText(label, centerX, centerY - text.exactCenterY(), paint);
  }

  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
  /**
   * Always translucent, because the circle leaves the corners of the bounds unpainted.
   */
  @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
