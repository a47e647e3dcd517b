/*
 * A horizontal settings row of icon, label, ON/OFF text and a tinted Switch, all sized by a
 * content scale times display density. A tap anywhere on the enabled row flips the switch. Each
 * check change, whether from a tap or from setChecked, first refreshes the icon, state text and
 * accessibility description through showState, then goes to the single external listener. On
 * tablets the switch sits inside a square slot, which changes how its centre is measured.
 * stateInkRight and toggleCentre report horizontal positions so other views can align to them,
 * using real layout when available and measured widths otherwise.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingToggleView extends LinearLayout {
  private final TextView label;
  private final TextView state;
  private final Switch toggle;
  private final View toggleSlot;
  private final ImageView glyph;
  private final boolean tablet;
  private CompoundButton.OnCheckedChangeListener listener;
  private final float scale;
  private final String icon;

  public SettingToggleView(
      Context context, String labelText, String icon, boolean checked) {
    // The public constructor takes its scale from LandscapeMetrics.contentScale, while the package
    // constructor lets a caller such as the setup panel pass its own scale.
    this(context, labelText, icon, checked,
        LandscapeMetrics.from(context).contentScale);
  }

  SettingToggleView(Context context, String labelText, String icon,
      boolean checked, float scale) {
    super(context);
    this.scale = scale;
    this.icon = icon;
    this.tablet = LandscapeMetrics.from(context).tablet;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    // Without baseline alignment, LinearLayout does not shift the text children to line up
    // baselines, so CENTER_VERTICAL alone places every child.
    setBaselineAligned(false);
    glyph = new ImageView(context);
    glyph.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(glyph, new LayoutParams(scaled(18), scaled(18)));
    setMinimumWidth(scaled(212));
    label = text(context, labelText, 12, 0xffefe7d1);
    label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    LayoutParams labelParams =
        new LayoutParams(0, scaled(48), 1);
    labelParams.leftMargin = scaled(8);
    addView(label, labelParams);
    state = text(context, "", 11, 0xffaebbb2);
    state.setGravity(Gravity.CENTER);
    addView(state, new LayoutParams(scaled(34), scaled(48)));
    toggle = new Switch(context);
    toggle.setShowText(false);
    toggle.setText("");
    // The minimum sizes, padding and switch padding are cleared so the Switch fits the scaled
    // 48x48 box instead of its default minimum size.
    toggle.setMinWidth(0);
    toggle.setMinimumWidth(0);
    toggle.setMinHeight(scaled(48));
    toggle.setMinimumHeight(scaled(48));
    toggle.setPadding(0, 0, 0, 0);
    toggle.setSwitchPadding(0);
    toggle.setThumbTintList(new ColorStateList(
        new int[][] {{android.R.attr.state_checked}, new int[0]},
        new int[] {0xffefe7d1, 0xff898d92}));
    toggle.setTrackTintList(new ColorStateList(
        new int[][] {{android.R.attr.state_checked}, new int[0]},
        new int[] {0xff77bb91, 0xff38423e}));
    if (tablet) {
      // On tablets the switch sits centred inside a fixed square slot.
      FrameLayout slot = new FrameLayout(context);
      slot.addView(toggle, new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, scaled(48), Gravity.CENTER));
      toggleSlot = slot;
      addView(slot, new LayoutParams(scaled(48), scaled(48)));
    } else {
      toggleSlot = toggle;
      addView(toggle, new LayoutParams(scaled(48), scaled(48)));
    }
    toggle.setHapticFeedbackEnabled(false);
    setHapticFeedbackEnabled(false);
    // The row click only calls setChecked, so the check listener below still does the display
    // update and forwarding.
    setOnClickListener(ignored -> {
      if (isEnabled()) toggle.setChecked(!toggle.isChecked());
    });
    // The external listener is read at call time, so one set after construction is still notified.
    toggle.setOnCheckedChangeListener((button, checkedChanged) -> {
      showState();
      if (listener != null) listener.onCheckedChanged(button, checkedChanged);
    });
    toggle.setChecked(checked);
    // When checked is false and the switch is already unchecked, setChecked fires no change, so
    // this call is what fills the state text, glyph and description at first.
    showState();
  }

  public void setChecked(boolean checked) {
    toggle.setChecked(checked);
    // This skips the thumb animation, so programmatic updates appear at once.
    toggle.jumpDrawablesToCurrentState();
    showState();
  }

  /**
   * The label shrinks to its text width with no weight, and autosize is turned off at a fixed
   * size; for example, scale 1.25 gives setTextSize(15).
   */
  void setCompactLabel() {
    setMinimumWidth(0);
    setGravity(Gravity.CENTER);
    label.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
    label.setTextSize(Math.round(12f * scale));
    LayoutParams params = (LayoutParams) label.getLayoutParams();
    params.width = LayoutParams.WRAP_CONTENT;
    params.weight = 0;
    params.rightMargin = scaled(4);
    label.setLayoutParams(params);
  }

  // Compact row aligned to the end or start edge, vertically centred.
  void setCompactEdge(boolean atRight) {
    // This must run first because it sets gravity to CENTER, which the next line then replaces.
    setCompactLabel();
    setGravity((atRight ? Gravity.END : Gravity.START)
        | Gravity.CENTER_VERTICAL);
  }

  /**
   * Returns the x position of the right edge of the drawn ON/OFF glyphs, relative to this row.
   */
  int stateInkRight() {
    String stateText = state.getText().toString();
    Rect stateBounds = new Rect();
    state.getPaint().getTextBounds(
        stateText, 0, stateText.length(), stateBounds);
    Layout layout = state.getLayout();
    if (state.isLaidOut() && layout != null && layout.getLineCount() == 1) {
      // Read the actual render position of the laid-out text.
      return Math.round(state.getLeft() + state.getTotalPaddingLeft()
          - state.getScrollX() + layout.getLineLeft(0)
          + stateBounds.right);
    }
    // Fallback estimate assuming the text is centred in a state box that sits just left of the
    // switch; for example, width 300, no padding, slot 60, state 40 and text advance 20 gives a
    // text start of 210, plus the ink's right bound.
    float stateRight = getMeasuredWidth() - getPaddingRight()
        - toggleSlot.getMeasuredWidth()
        - state.getMeasuredWidth() / 2f
        - state.getPaint().measureText(stateText) / 2f;
    return Math.round(stateRight + stateBounds.right);
  }

  int toggleCentre() {
    if (tablet) {
      Drawable track = toggle.getTrackDrawable();
      if (toggle.isLaidOut() && track != null
          && !track.getBounds().isEmpty()) {
        // The toggle's left is relative to the slot, so both offsets are added before the track's
        // centre.
        return Math.round(toggleSlot.getLeft() + toggle.getLeft()
            + track.getBounds().exactCenterX());
      }
      return Math.round(toggleSlot.isLaidOut()
          ? (toggleSlot.getLeft() + toggleSlot.getRight()) / 2f
          : getMeasuredWidth() - getPaddingRight()
          - toggleSlot.getMeasuredWidth() / 2f);
    }
    return Math.round(toggle.isLaidOut()
        ? (toggle.getLeft() + toggle.getRight()) / 2f
        : getMeasuredWidth() - getPaddingRight()
        - toggle.getMeasuredWidth() / 2f);
  }

  public void setLabel(String text) {
    label.setText(text);
    // Updating the state keeps the switch's content description in step with the new label.
    showState();
  }

  public void setOnCheckedChangeListener(
      CompoundButton.OnCheckedChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The switch is skipped when this is called before the constructor has assigned it.
    if (toggle != null) toggle.setEnabled(enabled);
    setAlpha(enabled ? 1f : 0.5f);
  }

  private void showState() {
    boolean on = toggle.isChecked();
    // When off, the voice and sound icons become sound-off, and any other icon is unchanged.
    String glyphName = on ? icon
        : "voice".equals(icon) || "sound".equals(icon)
            ? "sound-off" : icon;
    glyph.setImageDrawable(new ControlIcon(glyphName, 0xffaebbb2));
    state.setText(on ? "ON" : "OFF");
    state.setTextColor(on ? 0xffefe7d1 : 0xffaebbb2);
    toggle.setContentDescription(label.getText() + " "
        + (on ? "on. Turn off" : "off. Turn on"));
  }

  private TextView text(Context context, String value, int sp, int color) {
    TextView view = new ClubStyle.OpticalTitle(context);
    view.setText(value);
    view.setTypeface(ClubStyle.regular(context));
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    view.setSingleLine();
    view.setHorizontallyScrolling(false);
    view.setTextSize(Math.round((float) sp * scale));
    // The autosize range runs from max(8, sp-2) to sp, both scaled, in steps of 1sp; for example,
    // sp 12 at scale 1 gives 10 to 12, and sp 9 gives 8 to 9.
    view.setAutoSizeTextTypeUniformWithConfiguration(
        Math.round((float) Math.max(8, sp - 2) * scale),
        Math.round((float) sp * scale),
        1,
        TypedValue.COMPLEX_UNIT_SP);
    return view;
  }

  /**
   * Rounds to whole scaled dp before applying density; for example, 18 at scale 1.1 becomes 20 dp,
   * which is 40 px at density 2.
   */
  private int scaled(int value) {
    return Math.round(
        Math.round((float) value * scale)
            * getResources().getDisplayMetrics().density);
  }
}
