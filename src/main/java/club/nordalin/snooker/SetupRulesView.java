/*
 * Draws a fixed, non-interactive card that summarises the match setup, in one of two layouts
 * chosen at construction: a shoot-out layout with stacked plates, or a frame layout with two
 * columns around a centred reds icon. onDraw picks the layout and computes every position from the
 * view size and a scaled density. The drawing helpers reuse one Paint and one Rect as scratch
 * state, so each helper sets the typeface, size, colour or style it needs before measuring or
 * drawing.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

final class SetupRulesView extends View {
  /**
   * Fixed for the view's lifetime; onDraw branches on it once per draw and never switches layouts.
   */
  private final boolean shootOut;
  /**
   * Shared and mutated by every helper, so no helper may rely on settings left by an earlier call.
   */
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private final Rect bounds = new Rect();
  private final RedChoiceDrawable reds;

  SetupRulesView(Context context, boolean shootOut) {
    super(context);
    this.shootOut = shootOut;
    reds = new RedChoiceDrawable(15, true, ClubStyle.bold(context));
    // Canvas text is not exposed to accessibility services, so this description repeats the values
    // that onDraw paints.
    setContentDescription(shootOut ? "10 minute match, 15 reds, 15 then 10 seconds shot clock" : "15 minute frame, 15 reds, 20 seconds shot clock");
  }

  private void text(Canvas canvas, String value, float x, float y, float size, int color) {
    ink.setTypeface(ClubStyle.bold(getContext()));
    ink.setTextSize(size);
    ink.setColor(color);
    ink.setStyle(Paint.Style.FILL);
    ink.getTextBounds(value, 0, value.length(), bounds);
    // Subtracting the exact bounds centre puts the glyphs' visual centre on (x, y) rather than the
    // baseline start. For example, bounds with top -14 and bottom 0 give exactCenterY -7, so the
    // baseline lands at y + 7.
    canvas.drawText(value, x - bounds.exactCenterX(), y - bounds.exactCenterY(), ink);
  }

  private void plate(Canvas canvas, float top, float bottom, float density) {
    ink.setStyle(Paint.Style.FILL);
    ink.setColor(0xFF070909);
    canvas.drawRoundRect(0, top, getWidth(), bottom, 3 * density, 3 * density, ink);
  }

  private void timer(Canvas canvas, String value, float x, float y, float size, float maximumWidth, float density) {
    ink.setTypeface(ClubStyle.bold(getContext()));
    ink.setTextSize(size);
    ink.getTextBounds(value, 0, value.length(), bounds);
    float clockSize = size * 0.72f;
    float gap = 5 * density;
    // The clock and gap are counted twice, once for each side, so the value stays centred on x
    // even though only one clock is drawn to its left.
    float requiredWidth = bounds.width() + (clockSize + gap) * 2;
    // Only shrinks and never enlarges, and the Math.max(1, …) terms keep the divisor positive. For
    // example, a required width of 200 with a maximum of 150 gives a scale of 0.75.
    float scale = Math.min(1, Math.max(1, maximumWidth) / Math.max(1, requiredWidth));
    size *= scale;
    clockSize *= scale;
    ink.setTextSize(size);
    ink.getTextBounds(value, 0, value.length(), bounds);
    // Text bounds are remeasured at the scaled size, so the clock sits flush left of the value
    // that is actually drawn.
    float clockLeft = x - bounds.width() / 2f - gap * scale - clockSize;
    ControlIcon clock = new ControlIcon("clock", 0xFFAEBBB2);
    clock.setBounds(Math.round(clockLeft), Math.round(y - clockSize / 2f), Math.round(clockLeft + clockSize), Math.round(y + clockSize / 2f));
    clock.draw(canvas);
    text(canvas, value, x, y, size, 0xFFEFE7D1);
  }

  private void shotTransition(Canvas canvas, float x, float y, float density) {
    // The two second values sit at equal offsets either side of x, leaving room for the arrow
    // drawn centred between them.
    float split = (LandscapeMetrics.from(getContext()).tablet ? 41 : 39) * density;
    shotSeconds(canvas, "15", x - split, y, density);
    shotSeconds(canvas, "10", x + split, y, density);
    ControlIcon arrow = new ControlIcon("right", 0xFF77BB91);
    int arrowSize = Math.round((LandscapeMetrics.from(getContext()).tablet ? 10 : 7) * density);
    arrow.setBounds(Math.round(x) - arrowSize, Math.round(y) - arrowSize, Math.round(x) + arrowSize, Math.round(y) + arrowSize);
    arrow.draw(canvas);
  }

  private void shotSeconds(Canvas canvas, String value, float centre, float y, float density) {
    ink.setTypeface(ClubStyle.bold(getContext()));
    ink.setTextSize(19 * density);
    float number = ink.measureText(value);
    ink.setTextSize(9 * density);
    float unit = ink.measureText("sec.");
    // Centres the whole group of number, 3dp gap and unit on centre. The two text calls then
    // centre each part within that group.
    float start = centre - (number + 3 * density + unit) / 2f;
    text(canvas, value, start + number / 2f, y, 19 * density, 0xFFEFE7D1);
    text(canvas, "sec.", start + number + 3 * density + unit / 2f, y, 9 * density, 0xFFAEBBB2);
  }

  /**
   * Unlike timer, this places an optional unit to the right of the value and reserves the wider of
   * clock or unit on both sides.
   */
  private void tabletTimer(Canvas canvas, String value, String unit, float centre, float y, float size, float maximumWidth, float density) {
    ink.setTypeface(ClubStyle.bold(getContext()));
    ink.setTextSize(size);
    ink.getTextBounds(value, 0, value.length(), bounds);
    float valueWidth = bounds.width();
    float clockSize = size * 0.70f;
    float gap = 4 * density;
    float unitSize = 9 * density;
    float unitWidth = 0;
    if (!unit.isEmpty()) {
      ink.setTextSize(unitSize);
      ink.getTextBounds(unit, 0, unit.length(), bounds);
      unitWidth = bounds.width() + gap;
    }
    // Clock and unit are balanced on both sides so the value stays centred.
    float content = Math.max(clockSize + gap, unitWidth) * 2 + valueWidth;
    // Capped at 1 so the content only shrinks. For example, content 120 in a 90-wide slot gives
    // 0.75, and every offset and size below is multiplied by that scale.
    float scale = Math.min(1, maximumWidth / content);
    // Left edge of the clock, measured from the centre past half the value and the gap.
    float start = centre - (valueWidth / 2f + gap + clockSize) * scale;
    ControlIcon clock = new ControlIcon("clock", 0xFFAEBBB2);
    clock.setBounds(Math.round(start), Math.round(y - clockSize * scale / 2f), Math.round(start + clockSize * scale), Math.round(y + clockSize * scale / 2f));
    clock.draw(canvas);
    text(canvas, value, centre, y, size * scale, 0xFFEFE7D1);
    // The unit is centred in its own slot, which begins one gap to the right of the value's edge.
    if (!unit.isEmpty()) text(canvas, unit, centre + (valueWidth / 2f + gap + (unitWidth - gap) / 2f) * scale, y, unitSize * scale, 0xFFAEBBB2);
  }

  @Override protected void onDraw(Canvas canvas) {
    // setupScale from LandscapeMetrics multiplies the display density, so every dp-like constant
    // below grows or shrinks with it.
    float density = getResources().getDisplayMetrics().density * LandscapeMetrics.from(getContext()).setupScale;
    float w = getWidth();
    float h = getHeight();
    if (shootOut) {
      // The top plate covers 0 to 30% of the height and holds the match timer. The reds icon sits
      // near 47%, and the shot-clock plate covers 64% to the bottom.
      plate(canvas, 0, h * 0.30f, density);
      float centre = w / 2f;
      timer(canvas, "10:00", centre, h * 0.15f, 23 * density, w - 16 * density, density);
      float reds = Math.min(30 * density, h * 0.27f);
      float redsY = h * 0.47f;
      this.reds.setBounds(Math.round(centre - reds / 2), Math.round(redsY - reds / 2), Math.round(centre + reds / 2), Math.round(redsY + reds / 2));
      this.reds.draw(canvas);
      plate(canvas, h * 0.64f, h, density);
      text(canvas, "SHOT CLOCK", centre, h * 0.72f, 9 * density, 0xFFAEBBB2);
      // Density is capped at w/142, so the shot transition shrinks when the view is narrow and
      // keeps its full size when it is wide enough.
      shotTransition(canvas, centre, h * 0.88f, Math.min(density, w / 142f));
      return;
    }
    // Each of the two columns is red wide, the space left after the centred reds icon and 12dp.
    // For example, with w = 300, h = 100 and density 1: reds = 28, red = 130, leftCentre = 65, and
    // rightCentre = 231 on a phone (235 on a tablet).
    float reds = Math.min(28 * density, h * 0.70f);
    float red = (w - reds - 12 * density) / 2f;
    float leftCentre = red / 2f;
    float rightCentre = w - leftCentre - (LandscapeMetrics.from(getContext()).tablet ? 0 : 4 * density);
    plate(canvas, 0, h, density);
    float framesY = h * 0.21f;
    text(canvas, "FRAME", leftCentre, framesY, 9 * density, 0xFFAEBBB2);
    text(canvas, "SHOT CLOCK", rightCentre, framesY, 9 * density, 0xFFAEBBB2);
    if (LandscapeMetrics.from(getContext()).tablet) {
      float timerY = h * 0.66f;
      float timerSize = 16 * density;
      float maximumTimerWidth = red - 6 * density;
      // The empty unit string makes tabletTimer skip the unit, so only the clock balances the
      // value.
      tabletTimer(canvas, "15\u2009:\u200900", "", leftCentre, timerY, timerSize, maximumTimerWidth, density);
      tabletTimer(canvas, "20", "sec.", rightCentre, timerY, timerSize, maximumTimerWidth, density);
    } else {
      float timerY = h * 0.66f;
      float timerSize = 16 * density;
      float slotWidth = red - 8 * density;
      timer(canvas, "15:00", leftCentre, timerY, timerSize, slotWidth, density);
      timer(canvas, "20", rightCentre, timerY, timerSize, slotWidth, density);
      // On phones, timer draws no unit, so "sec." is placed here 3dp right of the value, measured
      // at the unscaled timer size.
      ink.setTypeface(ClubStyle.bold(getContext()));
      ink.setTextSize(timerSize);
      float valueWidth = ink.measureText("20");
      ink.setTextSize(9 * density);
      ink.getTextBounds("sec.", 0, 4, bounds);
      text(canvas, "sec.", rightCentre + valueWidth * 0.5f + 3 * density + bounds.width() / 2f, timerY, 9 * density, 0xFFAEBBB2);
    }
    // The reds icon is centred in the whole view, between the two columns.
    this.reds.setBounds(Math.round(w / 2f - reds / 2), Math.round(h / 2f - reds / 2), Math.round(w / 2f + reds / 2), Math.round(h / 2f + reds / 2));
    this.reds.draw(canvas);
  }
}
