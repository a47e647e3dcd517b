/*
 * Edits two player scores, each in a card with the player's name above a score field, beside a
 * numeric keypad. The index in `selected` is the state the handlers share: tapping a name,
 * focusing a field or failing validation moves it, and keypad digits and backspace edit only that
 * field. On save, `submit` parses both fields and checks that each lies in 0..MAX_SCORE. It either
 * shows an error and moves the selection to the first bad field, or hands the pair to `save`. Any
 * edit clears the error line.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/** Score editor: two player cards and a numeric keypad for scores 0-1,000,000. */
final class EditScoreView extends LinearLayout {
  static final int MAX_SCORE = 1_000_000;
  private final EditText[] values = new EditText[2];
  private final PlayerNameView[] names = new PlayerNameView[2];
  private final Consumer<int[]> save;
  private final Runnable cancel, feedback;
  private final TextView error;
  private final float scale;
  /**
   * Starts at -1, but the constructor ends with select(0, true), so the keypad handlers always
   * find a valid index.
   */
  private int selected = -1;

  EditScoreView(Context context, String[] playerNames, String[] playerDetails, int[] currentScores,
      boolean individual, Consumer<int[]> save, Runnable cancel, Runnable feedback) {
    super(context);
    this.save = save;
    this.cancel = cancel;
    this.feedback = feedback;
    // Scales the text sizes and every dp() size in this view.
    this.scale = LandscapeMetrics.from(context).contentScale;
    setOrientation(VERTICAL);
    // The framework neither saves nor restores this view's state, so the fields always start from
    // currentScores.
    setSaveEnabled(false);
    setPadding(0, dp(6), 0, 0);

    LinearLayout controls = new LinearLayout(context);
    controls.setBaselineAligned(false);
    LinearLayout entry = new LinearLayout(context);
    entry.setOrientation(VERTICAL);
    for (int index = 0; index < 2; index++) {
      LinearLayout card = new LinearLayout(context);
      card.setOrientation(VERTICAL);
      card.setBackgroundColor(LandscapeMetrics.from(context).tablet ? 0xFF141918 : 0xFF070909);
      PlayerNameView name = new PlayerNameView(context, playerNames[index], playerDetails[index],
          20, individual);
      name.setContentScale(scale);
      name.setMaxLines(1);
      name.setClickable(true);
      final int player = index;
      // A name tap selects the whole score, so the next keypad digit replaces it rather than
      // appending to it.
      name.setOnClickListener(ignored -> {
        if (feedback != null) feedback.run();
        select(player, true);
      });
      names[index] = name;
      card.addView(name, new LayoutParams(-1, dp(LandscapeMetrics.from(context).tablet ? 38 : 34)));
      EditText value = new ScoreInput(context, 34 * scale);
      values[index] = value;
      value.setSingleLine(true);
      value.setHorizontallyScrolling(false);
      value.setInputType(InputType.TYPE_CLASS_NUMBER);
      // The system keyboard stays hidden, and the keypad beside the cards is the only way to enter
      // digits.
      value.setShowSoftInputOnFocus(false);
      value.setTypeface(ClubStyle.regular(context));
      value.setTextColor(0xFFEFE7D1);
      value.setTextSize(34 * scale);
      value.setGravity(Gravity.CENTER);
      value.setIncludeFontPadding(false);
      // The caret is drawn by ScoreInput itself as an overlay.
      value.setBackground(null);
      value.setPadding(dp(8), 0, dp(8), 0);
      value.setSaveEnabled(false);
      value.setFreezesText(false);
      value.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
      value.setSelectAllOnFocus(true);
      value.setHighlightColor(Color.TRANSPARENT);
      // Seven characters is the length of 1,000,000, but larger seven-digit values such as 9999999
      // still pass here and are rejected by submit().
      value.setFilters(new InputFilter[] {
          AccountKeyboardView.fieldFilter(AccountKeyboardView.Kind.CODE),
          new InputFilter.LengthFilter(7)});
      value.setText(String.valueOf(currentScores[index]));
      value.setContentDescription("Score for " + playerNames[index]);
      // The whole text is already selected on focus by setSelectAllOnFocus, so select() is asked
      // not to select it again.
      value.setOnFocusChangeListener((ignored, focused) -> {
        if (focused) select(player, false);
      });
      value.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) {
          clearError();
        }
        public void afterTextChanged(Editable value) {}
      });
      card.addView(value, new LayoutParams(-1, dp(46)));
      LayoutParams rowLayout = new LayoutParams(-1, -2);
      rowLayout.topMargin = index == 0 ? 0 : dp(8);
      entry.addView(card, rowLayout);
    }
    // Both columns have zero width and weights, so the space left after the keypad's margin is
    // split 1.25 : 1. The cards take about 56% and the keypad about 44%.
    controls.addView(entry, new LayoutParams(0, -2, 1.25f));

    NumericKeypadView keypad = new NumericKeypadView(context, scale, digits -> insert(digits),
        this::backspace, this::submit, feedback, "Save score");
    LayoutParams keyLayout = new LayoutParams(0, -2, 1f);
    keyLayout.leftMargin = dp(12);
    controls.addView(keypad, keyLayout);
    addView(controls, new LayoutParams(-1, -2));

    error = new TextView(context);
    error.setTextColor(0xFFC7464A);
    error.setTextSize(11 * scale);
    error.setTypeface(ClubStyle.regular(context));
    error.setGravity(Gravity.CENTER);
    error.setIncludeFontPadding(false);
    error.setSingleLine(true);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addView(error, new LayoutParams(-1, dp(22)));
    // Sizes can only be compared once both names are laid out, so both re-fit whenever either
    // one's layout changes.
    names[0].addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> fitNames());
    names[1].addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> fitNames());
    select(0, true);
  }

  /** Selects a player's score field. */
  void focusScore(int index) {
    if (index < 0 || index > 1) throw new IllegalArgumentException("Unknown player");
    select(index, true);
  }

  private void fitNames() {
    // Both widths must be positive, because a name measured before layout would report a size that
    // means nothing.
    if (names[0].getWidth() <= 0 || names[1].getWidth() <= 0) return;
    // Both names use the smaller of the two preferred sizes so they match. For example, preferred
    // sizes of 18 and 14 both become 14.
    float sharedSize = Math.min(names[0].preferredTextSize(), names[1].preferredTextSize());
    names[0].setPairTextSize(sharedSize);
    names[1].setPairTextSize(sharedSize);
  }

  private void select(int index, boolean selectValue) {
    selected = index;
    for (int i = 0; i < 2; i++) {
      names[i].setSelected(i == index);
      values[i].setCursorVisible(i == index);
      // A fresh outline is built on each call. Only the selected card's name gets a 1 dp stroke,
      // and the other stays transparent.
      GradientDrawable outline = new GradientDrawable();
      outline.setColor(Color.TRANSPARENT);
      if (i == index) outline.setStroke(dp(1), 0xFFEFE7D1);
      names[i].setBackground(outline);
    }
    // Requesting focus fires the focus listener, which calls select() again. The field has focus
    // by then, so this check stops a second request.
    if (!values[index].hasFocus()) values[index].requestFocus();
    if (selectValue) values[index].selectAll();
  }

  private void insert(String digits) {
    EditText value = values[selected];
    // A negative selection index, which means no cursor, is treated as position 0.
    int start = Math.max(0, value.getSelectionStart());
    int end = Math.max(0, value.getSelectionEnd());
    int first = Math.min(start, end);
    int oldLength = value.length();
    int replaced = Math.abs(start - end);
    // The input filters may shorten or reject the digits, so the number actually inserted is
    // worked out from the change in length.
    value.getText().replace(first, Math.max(start, end), digits);
    // Example: with "120" fully selected, inserting "5" gives inserted = 1 - (3 - 3) = 1, and the
    // caret lands at 1. With "1000000" and the caret at the end, the length filter blocks "1", so
    // inserted = 0 and the caret stays put.
    int inserted = value.length() - (oldLength - replaced);
    value.setSelection(Math.min(value.length(), first + Math.max(0, inserted)));
  }

  private void backspace() {
    EditText value = values[selected];
    int start = Math.max(0, value.getSelectionStart());
    int end = Math.max(0, value.getSelectionEnd());
    // Deletes the selected range if there is one, otherwise the character before the caret. At
    // position 0 it does nothing.
    if (start != end) value.getText().delete(Math.min(start, end), Math.max(start, end));
    else if (start > 0) value.getText().delete(start - 1, start);
  }

  private void clearError() {
    if (error != null) error.setText("");
  }

  void submit() {
    int[] scores = new int[2];
    for (int i = 0; i < 2; i++) {
      // An empty field throws, so -1 is stored and then fails the range check.
      try { scores[i] = Integer.parseInt(values[i].getText().toString()); }
      catch (NumberFormatException unused) { scores[i] = -1; }
      // Fields are checked in order, so only the first bad one is selected and shown in the error.
      // The save callback is not called.
      if (scores[i] < 0 || scores[i] > MAX_SCORE) {
        select(i, false);
        error.setText("Enter 0\u20131,000,000");
        return;
      }
    }
    clearError();
    save.accept(scores);
  }

  void cancel() { if (cancel != null) cancel.run(); }

  /** Score field that centers digits vertically by their ink and draws its own blinking caret. */
  private static final class ScoreInput extends EditText {
    private final float maximumSp;
    private final Paint caret = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect digitInk = new Rect();
    private boolean showCaret;

    ScoreInput(Context context, float maximumSp) { super(context); this.maximumSp = maximumSp; }

    /**
     * The platform caret is always turned off. The flag only decides whether drawScore paints its
     * own caret.
     */
    @Override public void setCursorVisible(boolean visible) {
      showCaret = visible;
      super.setCursorVisible(false);
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      int checkpoint = canvas.save();
      getPaint().getTextBounds("0123456789", 0, 10, digitInk);
      // Moves the text so the ink centre of the digit glyphs, which sits at baseline plus the
      // bounds' centre, lands on the view's vertical middle whatever the font's ascent and
      // descent.
      float vertical = getHeight() * 0.5f - getBaseline() + getScrollY() - digitInk.exactCenterY();
      canvas.translate(0, vertical);
      drawScore(canvas);
      canvas.restoreToCount(checkpoint);
    }

    private void drawScore(Canvas canvas) {
      Layout layout = getLayout();
      // Falls back to plain drawing whenever there is no caret to show or no laid-out line to
      // measure it from.
      if (!showCaret || !hasFocus() || layout == null || layout.getLineCount() == 0) {
        super.onDraw(canvas);
        return;
      }
      float density = getResources().getDisplayMetrics().density;
      int caretIndex = Math.max(0, Math.min(length(), getSelectionEnd()));
      float gap = 2 * density;
      float bodyWidth = Math.max(1, density);
      // The beam is the caret body plus a gap on each side. It is the width of the opening cut
      // into the text.
      float beamWidth = bodyWidth + gap * 2;
      // Caret position from the layout, kept inside the horizontal padding.
      float caretStart = getTotalPaddingLeft() - getScrollX() + layout.getPrimaryHorizontal(caretIndex);
      // Keeps the opening inside the padding, so a caret at the far right still fits fully within
      // the view.
      float gapStart = Math.max(getCompoundPaddingLeft(), Math.min(caretStart,
          getWidth() - getCompoundPaddingRight() - beamWidth));
      float inkCentre = (layout.getLineLeft(0) + layout.getLineRight(0)) * 0.5f;
      // Recentres the line so the text plus the opening stays centred. It puts the line's ink
      // centre at half the view width, then moves back by half the beam.
      float alignmentShift = getWidth() * 0.5f - (getTotalPaddingLeft() - getScrollX() + inkCentre)
          - beamWidth * 0.5f;
      int state = canvas.save();
      canvas.translate(alignmentShift, 0);
      int branch = canvas.save();
      // The text is drawn twice: up to the caret unshifted, then from the caret onward moved right
      // by the beam, leaving a clear gap for the caret.
      canvas.clipRect(0, 0, gapStart, getHeight());
      super.onDraw(canvas);
      canvas.restoreToCount(branch);
      branch = canvas.save();
      canvas.clipRect(gapStart + beamWidth, 0, getWidth(), getHeight());
      canvas.translate(beamWidth, 0);
      super.onDraw(canvas);
      canvas.restoreToCount(branch);
      // The caret blinks on a 1000 ms cycle and shows for the first 550 ms. A redraw is booked for
      // the next change, so phase 300 redraws in 250 ms and phase 700 in 300 ms.
      long phase = SystemClock.uptimeMillis() % 1000L;
      postInvalidateDelayed(phase < 550L ? 550L - phase : 1000L - phase);
      if (phase >= 550L) {
        canvas.restoreToCount(state); return;
      }
      getPaint().getTextBounds("0123456789", 0, 10, digitInk);
      float baseline = getBaseline() - getScrollY();
      caret.setColor(0xFFEFE7D1);
      float left = gapStart + gap;
      // The caret spans the digits' ink from top to bottom and sits centred in the opening, one
      // gap in from its left edge.
      canvas.drawRoundRect(left, digitInk.top + baseline, left + bodyWidth,
          digitInk.bottom + baseline, 0.4f * density, 0.4f * density, caret);
      canvas.restoreToCount(state);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // Starts from the full size on each pass, so the text can grow back when more space becomes
      // available.
      setTextSize(TypedValue.COMPLEX_UNIT_SP, maximumSp);
      super.onMeasure(widthSpec, heightSpec);
      Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
      float usableWidth = Math.max(1, getMeasuredWidth() - getCompoundPaddingLeft()
          - getCompoundPaddingRight() - getResources().getDisplayMetrics().density * 10);
      float usableHeight = Math.max(1, getMeasuredHeight() - getCompoundPaddingTop()
          - getCompoundPaddingBottom());
      // The text shrinks, and never grows, until seven eights fit the width less 10 dp and one
      // line fits the height. For example, 200 px usable against 250 px of text gives fit 0.8, and
      // the size is cut to 80% before measuring again.
      float fit = Math.min(1, Math.min(usableWidth / Math.max(1, getPaint()
              .measureText("8888888")), usableHeight / Math.max(1, metrics.bottom - metrics.top)));
      if (fit < 1) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * fit);
        super.onMeasure(widthSpec, heightSpec);
      }
    }
  }

  /**
   * Applies the content scale as well as the screen density. Example: dp(8) at scale 1 and density
   * 2.75 rounds to 22 px.
   */
  private int dp(int value) { return Math.round(value * scale * getResources().getDisplayMetrics().density); }
}
