/*
 * A flat button that paints its own label and a symbol side by side as one centred group. onDraw
 * does not call super, so the Button's own text rendering is skipped while the background set in
 * the constructor still appears. The label shrinks to fit the width left after the icon, and also
 * to 55% of the height. CONTINUE and NEXT FRAME put a chevron after the text. Other labels put
 * their symbol first: a play triangle, a plus, or a ControlIcon.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/** Draws the control and its label together as one centred command. */
final class MatchActionButton extends Button {
  private final String symbol;
  private final int maximumSp;
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private final Rect bounds = new Rect();

  MatchActionButton(Context context, String text, String symbol, int maximumSp, Runnable run) {
    super(context);
    this.symbol = symbol;
    this.maximumSp = maximumSp;
    setText(text);
    setAllCaps(false);
    setTypeface(ClubStyle.bold(context));
    setTextColor(0xFFEFE7D1);
    setMinWidth(0);
    setMinimumWidth(0);
    setMinHeight(0);
    setMinimumHeight(0);
    setPadding(0, 0, 0, 0);
    setSingleLine(true);
    setHorizontallyScrolling(false);
    setIncludeFontPadding(false);
    setTextSize(maximumSp);
    GradientDrawable rounded = new GradientDrawable();
    // An empty label gives a transparent, unstroked background with only the ripple, used for
    // icon-only buttons.
    rounded.setColor(text.isEmpty() ? 0 : 0xFF070909);
    rounded.setCornerRadius(dp(5));
    if (!text.isEmpty()) rounded.setStroke(dp(1), 0xFF38423E);
    setBackground(ProfilePressFeedback.ripple(
        ColorStateList.valueOf(0x24FFF4DA), rounded, null));
    setOnClickListener(view -> run.run());
  }

  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override protected void onDraw(Canvas canvas) {
    String text = getText() == null ? "" : getText().toString();
    boolean haveText = !text.isEmpty();
    ink.setTypeface(getTypeface());
    ink.setColor(haveText ? getCurrentTextColor() : 0xFFAEBBB2);
    ink.setTextSize(maximumSp * getResources().getDisplayMetrics().scaledDensity);
    boolean trailingGlyph = "CONTINUE".equals(text) || "NEXT FRAME".equals(text);
    // With text, the icon is 16dp and grows above 17sp; for example, maximumSp 34 gives 32dp.
    // Without text, it fills 58% of the smaller side.
    float iconSize = haveText
        ? dp(16) * Math.max(1f, maximumSp / 17f)
        : Math.min(getWidth() * .58f, getHeight() * .58f);
    float gap = haveText ? dp("NEXT FRAME".equals(text) || "NEW MATCH".equals(text) ? 13 : 8) : 0f;
    float leadingIcon = trailingGlyph ? iconSize * .44f : iconSize;
    // Keeps 24dp of horizontal padding around the icon, gap and text.
    float availableText = getWidth() - dp(24) - leadingIcon - gap;
    ink.getTextBounds(text, 0, text.length(), bounds);
    if (haveText && bounds.width() > availableText) {
      ink.setTextSize(ink.getTextSize() * availableText / bounds.width());
    }
    // Measures again after any width shrink, because the height check and centring need the
    // current bounds.
    ink.getTextBounds(text, 0, text.length(), bounds);
    if (bounds.height() > getHeight() * .55f) {
      ink.setTextSize(ink.getTextSize() * getHeight() * .55f / bounds.height());
      ink.getTextBounds(text, 0, text.length(), bounds);
    }
    float contentWidth = leadingIcon + gap + bounds.width();
    // Centres the icon, gap and text as one group; subtracting bounds.left below makes the ink
    // start exactly at the computed position.
    float left = (getWidth() - contentWidth) / 2f;
    float centreY = getHeight() / 2f;
    if (trailingGlyph) {
      canvas.drawText(text, left - bounds.left, centreY - bounds.exactCenterY(), ink);
      float tip = left + bounds.width() + gap;
      ink.setColor(getCurrentTextColor());
      ink.setStyle(Paint.Style.STROKE);
      ink.setStrokeWidth(dp(1.7f));
      ink.setStrokeCap(Paint.Cap.ROUND);
      ink.setStrokeJoin(Paint.Join.ROUND);
      Path chevron = new Path();
      chevron.moveTo(tip, centreY - iconSize / 2f);
      chevron.lineTo(tip + leadingIcon, centreY);
      chevron.lineTo(tip, centreY + iconSize / 2f);
      canvas.drawPath(chevron, ink);
      // Restores FILL because the Paint is reused, so the next draw does not start in stroke mode.
      ink.setStyle(Paint.Style.FILL);
    } else if ("play".equals(symbol)) {
      ink.setStyle(Paint.Style.STROKE);
      ink.setStrokeWidth(dp(haveText ? 1.7f : 2.5f));
      ink.setStrokeJoin(Paint.Join.ROUND);
      // An icon-only play triangle moves right by 13% of its size; with text, it starts at the
      // group's left edge.
      float x = haveText ? left : left + iconSize * .13f;
      Path play = new Path();
      play.moveTo(x, centreY - iconSize * .5f);
      play.lineTo(x + iconSize, centreY);
      play.lineTo(x, centreY + iconSize * .5f);
      play.close();
      canvas.drawPath(play, ink);
      ink.setStyle(Paint.Style.FILL);
    } else if (haveText && "plus".equals(symbol)) {
      ink.setStrokeWidth(dp(1.7f));
      ink.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(left, centreY, left + iconSize, centreY, ink);
      canvas.drawLine(left + iconSize / 2f, centreY - iconSize / 2f,
          left + iconSize / 2f, centreY + iconSize / 2f, ink);
    } else {
      // Any symbol not matched above, including plus on an empty label, goes to ControlIcon, which
      // is created again on each draw.
      ControlIcon icon = new ControlIcon(symbol, 0xFFEFE7D1);
      icon.setBounds(Math.round(left), Math.round(centreY - iconSize / 2f),
          Math.round(left + iconSize), Math.round(centreY + iconSize / 2f));
      icon.draw(canvas);
    }
    if (haveText && !trailingGlyph) {
      canvas.drawText(text, left + leadingIcon + gap - bounds.left,
          centreY - bounds.exactCenterY(), ink);
    }
  }
}
