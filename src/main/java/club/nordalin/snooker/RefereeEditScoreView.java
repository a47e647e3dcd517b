/*
 * A score editor made of a column of player-name and score-field cards beside an on-screen numeric
 * keypad; the soft keyboard is suppressed, so fields change only through the keypad. select
 * records the active row and moves focus to it, insert and backspace edit that row's selection,
 * and submit parses and range-checks every field before passing the int array to the save
 * consumer. ScoreInput is an EditText that shrinks its text to fit seven digits, centres the
 * digits by their ink, and draws its own blinking caret in a gap it opens in the text.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class RefereeEditScoreView extends LinearLayout {
    /**
     * Seven digits, which matches the LengthFilter of 7 applied to every field.
     */
    static final int MAX_SCORE = 1_000_000;

    private static final class ScoreInput extends EditText {
        private final float maximumSp;
        /**
         * Whether this field should show the custom caret; the system cursor is always kept off.
         */
        private boolean showCaret;
        private final Paint caret = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect digitInk = new Rect();

        ScoreInput(Context context, float maximumSp) {
            super(context);
            this.maximumSp = maximumSp;
        }

        @Override
        public void setCursorVisible(boolean visible) {
            // Stores the request but always turns the system cursor off; drawScore draws the caret
            // itself.
            showCaret = visible;
            super.setCursorVisible(false);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            // Uses the ink bounds of all ten digits, so every score is centred at the same height
            // whatever digits it holds.
            getPaint().getTextBounds("0123456789", 0, 10, digitInk);
            float digitCenter = getBaseline() - getScrollY() + digitInk.exactCenterY();
            // Moves the canvas so the vertical centre of the digit ink lands on the view's
            // vertical centre.
            canvas.translate(0f, getHeight() / 2f - digitCenter);
            drawScore(canvas);
            canvas.restoreToCount(save);
        }

        private void drawScore(Canvas canvas) {
            Layout layout = getLayout();
            // Without a visible caret, focus or a laid-out line, the text is drawn normally with
            // no gap.
            if (!showCaret || !hasFocus() || layout == null || layout.getLineCount() == 0) {
                super.onDraw(canvas);
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            // Clamps the selection end into 0..length; with nothing selected, getSelectionEnd can
            // be -1.
            int offset = Math.max(0, Math.min(length(), getSelectionEnd()));
            float gap = 2f * density;
            float caretWidth = Math.max(1f, density);
            // Example: at density 2 the gap is 4 px and the caret is 2 px wide, which makes a 10
            // px slot.
            float slot = caretWidth + 2f * gap;
            float start = getTotalPaddingLeft() - getScrollX();
            float desired = start + layout.getPrimaryHorizontal(offset);
            float visibleLeft = getCompoundPaddingLeft();
            float visibleRight = getWidth() - getCompoundPaddingRight();
            // Keeps the opening inside the visible text area, leaving room for the whole slot
            // before the right padding.
            float opening = Math.max(visibleLeft, Math.min(desired, visibleRight - slot));
            float center = getTotalPaddingLeft() - getScrollX()
                    + (layout.getLineLeft(0) + layout.getLineRight(0)) / 2f;
            // Moves the drawing so that the text line plus the slot is centred as a whole and the
            // digits stay centred once the gap opens.
            float shift = getWidth() / 2f - center - slot / 2f;
            int save = canvas.save();
            canvas.translate(shift, 0f);
            int left = canvas.save();
            canvas.clipRect(0f, 0f, opening, getHeight());
            // Draws the text left of the opening, then draws it again shifted right by the slot
            // and clipped to the right of it, which leaves an empty gap for the caret.
            super.onDraw(canvas);
            canvas.restoreToCount(left);
            int right = canvas.save();
            canvas.clipRect(opening + slot, 0f, getWidth(), getHeight());
            canvas.translate(slot, 0f);
            super.onDraw(canvas);
            canvas.restoreToCount(right);
            // The caret shows for the first 550 ms of each second and is hidden for the rest; the
            // next redraw is set for the next switch, e.g. phase 300 schedules it 250 ms later.
            long phase = SystemClock.uptimeMillis() % 1000L;
            postInvalidateDelayed(phase < 550L ? 550L - phase : 1000L - phase);
            if (phase >= 550L) {
                canvas.restoreToCount(save);
                return;
            }
            getPaint().getTextBounds("0123456789", 0, 10, digitInk);
            float baseline = getBaseline() - getScrollY();
            caret.setColor(0xFFEFE7D1);
            float opticalGap = 2f * density;
            float left2 = opening + opticalGap;
            float top = digitInk.top + baseline;
            float bottom = digitInk.bottom + baseline;
            float radius = 0.4f * density;
            canvas.drawRoundRect(left2, top, left2 + caretWidth, bottom, radius, radius, caret);
            canvas.restoreToCount(save);
        }

        /**
         * Measures at the maximum size first, then scales the text down so that "8888888" fits the
         * width less 10 dp and one line fits the height. Example: if 200 px are available but the
         * seven eights take 250 px, the size becomes 0.8 times the maximum and the view is
         * measured again.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, maximumSp);
            super.onMeasure(widthSpec, heightSpec);
            Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
            float density = getResources().getDisplayMetrics().density;
            float available = Math.max(1f, getMeasuredWidth()
                    - getCompoundPaddingLeft() - getCompoundPaddingRight() - 10f * density);
            float height = Math.max(1, getMeasuredHeight()
                    - getCompoundPaddingTop() - getCompoundPaddingBottom());
            float wide = available / Math.max(1f, getPaint().measureText("8888888"));
            float tall = height / Math.max(1, metrics.bottom - metrics.top);
            float fit = Math.min(1f, Math.min(wide, tall));
            if (fit < 1f) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * fit);
                super.onMeasure(widthSpec, heightSpec);
            }
        }
    }

    /**
     * One score field per row: two players, plus reds when withReds is set.
     */
    private final EditText[] values;
    private final PlayerNameView[] names;
    private final Consumer<int[]> save;
    private final Runnable cancel;
    private final Runnable feedback;
    private final TextView error;
    private final float scale;
    private final int maxReds;
    /**
     * Index of the row that keypad input goes to; it is -1 only until the constructor calls
     * select(0, true).
     */
    private int selected = -1;

    /** Score editor with its own numeric keypad; with withReds a third field holds the reds remaining. */
    RefereeEditScoreView(Context context, String[] playerNames, String[] flagCodes,
                         int[] scores, boolean showFlags, int maxReds, boolean withReds,
                         Consumer<int[]> save, Runnable cancel, Runnable feedback) {
        super(context);
        values = new EditText[withReds ? 3 : 2];
        names = new PlayerNameView[values.length];
        this.maxReds = maxReds;
        this.save = save;
        this.cancel = cancel;
        this.feedback = feedback;
        scale = LandscapeMetrics.from(context).contentScale;
        setOrientation(VERTICAL);
        setSaveEnabled(false);
        setPadding(0, dpToPx(6), 0, 0);

        LinearLayout work = new LinearLayout(context);
        work.setBaselineAligned(false);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        for (int row = 0; row < values.length; row++) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(VERTICAL);
            box.setBackgroundColor(LandscapeMetrics.from(context).tablet ? 0xFF141918 : 0xFF070909);
            // Flags are shown only on the two player rows, never on the reds row.
            PlayerNameView name = new PlayerNameView(context, playerNames[row], flagCodes[row], 20, showFlags && row < 2);
            name.setContentScale(scale);
            name.setMaxLines(1);
            name.setClickable(true);
            final int selectedRow = row;
            name.setOnClickListener(ignored -> {
                if (feedback != null) feedback.run();
                select(selectedRow, true);
            });
            names[row] = name;
            box.addView(name, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(LandscapeMetrics.from(context).tablet ? 38 : 34)));
            // The ScoreInput maximum matches the starting text size, so onMeasure only ever
            // shrinks from this value.
            EditText score = new ScoreInput(context, 34f * scale);
            values[row] = score;
            score.setSingleLine(true);
            score.setHorizontallyScrolling(false);
            score.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Keeps the system keyboard hidden; digits arrive only from the keypad below.
            score.setShowSoftInputOnFocus(false);
            score.setTypeface(ClubStyle.regular(context));
            score.setTextColor(0xFFEFE7D1);
            score.setTextSize(34f * scale);
            score.setGravity(Gravity.CENTER);
            score.setIncludeFontPadding(false);
            score.setBackground(null);
            score.setPadding(dpToPx(8), 0, dpToPx(8), 0);
            // Turning off state saving means the fields only ever hold the scores passed in, not
            // restored text.
            score.setSaveEnabled(false);
            score.setFreezesText(false);
            score.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            score.setSelectAllOnFocus(true);
            score.setHighlightColor(0);
            // The LengthFilter caps input at seven characters, the width that onMeasure fits the
            // text to.
            score.setFilters(new InputFilter[]{
                    AccountKeyboardView.fieldFilter(AccountKeyboardView.Kind.CODE),
                    new InputFilter.LengthFilter(7)
            });
            score.setText(String.valueOf(scores[row]));
            score.setContentDescription(row == 2 ? "Reds remaining" : "Score for " + playerNames[row]);
            score.setTag("phone-remote-edit:" + row);
            // Focus gained by touch selects the row without selecting all of its text, so the
            // caret stays where it was placed.
            score.setOnFocusChangeListener((view, focused) -> {
                if (focused) select(selectedRow, false);
            });
            score.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                // Any change to the text clears the range error that submit showed.
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) { clearError(); }
                @Override public void afterTextChanged(Editable text) {}
            });
            box.addView(score, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(46)));
            LayoutParams card = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (row > 0) card.topMargin = dpToPx(8);
            panel.addView(box, card);
        }
        work.addView(panel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f));

        NumericKeypadView keypad = new NumericKeypadView(
                context, scale, this::insert, this::backspace, this::submit,
                feedback, "Save correction");
        LayoutParams keys = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        keys.leftMargin = dpToPx(12);
        work.addView(keypad, keys);
        addView(work, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        error = new TextView(context);
        error.setTextColor(0xFFC7464A);
        error.setTextSize(11f * scale);
        error.setTypeface(ClubStyle.regular(context));
        error.setGravity(Gravity.CENTER);
        error.setIncludeFontPadding(false);
        error.setSingleLine(true);
        error.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(error, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(22)));
        // Both name views are given one shared text size whenever either one lays out, so the two
        // player names look alike; rows 0 and 1 always exist.
        names[0].addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitNames());
        names[1].addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitNames());
        // Starts on the first field with all its text selected, so the first keypad digit replaces
        // the shown score.
        select(0, true);
    }

    RefereeEditScoreView(Context context, String[] playerNames, String[] flagCodes,
                         int[] scores, boolean showFlags, int maxReds,
                         Consumer<int[]> save, Runnable cancel, Runnable feedback) {
        this(context, playerNames, flagCodes, scores, showFlags, maxReds, true,
                save, cancel, feedback);
    }

    void focusScore(int index) {
        // The accepted index range is 0..values.length-1, so index 2 is rejected when the reds
        // field is absent.
        if (index < 0 || index >= values.length) throw new IllegalArgumentException("Unknown player");
        select(index, true);
    }

    private void fitNames() {
        // Skipped until both names have a width, since before layout their preferred sizes mean
        // nothing.
        if (names[0].getWidth() <= 0 || names[1].getWidth() <= 0) return;
        float shared = Math.min(names[0].preferredTextSize(), names[1].preferredTextSize());
        names[0].setPairTextSize(shared);
        names[1].setPairTextSize(shared);
    }

    private void select(int row, boolean all) {
        selected = row;
        for (int index = 0; index < values.length; index++) {
            names[index].setSelected(index == row);
            values[index].setCursorVisible(index == row);
            // Only the selected row's name gets a 1 dp outline; the others get a clear background.
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.TRANSPARENT);
            if (index == row) border.setStroke(dpToPx(1), 0xFFEFE7D1);
            names[index].setBackground(border);
        }
        if (!values[row].hasFocus()) values[row].requestFocus();
        // When all is true the whole value is selected, so the next digit replaces it.
        if (all) values[row].selectAll();
    }

    /**
     * Replaces the selection, or inserts at the caret, and places the caret after the characters
     * the filters actually kept. Example: with "120" all selected, typing "5" gives length 1 and
     * added = 1 - (3 - 3) = 1, so the caret ends at 1; if the length filter rejects a digit at
     * seven characters, added is 0 and the caret stays at from.
     */
    private void insert(String glyph) {
        EditText field = values[selected];
        int start = Math.max(0, field.getSelectionStart());
        int end = Math.max(0, field.getSelectionEnd());
        int from = Math.min(start, end);
        int beforeLength = field.length();
        field.getText().replace(from, Math.max(start, end), glyph);
        int added = field.length() - (beforeLength - Math.abs(start - end));
        field.setSelection(Math.min(field.length(), from + Math.max(0, added)));
    }

    private void backspace() {
        EditText field = values[selected];
        int start = Math.max(0, field.getSelectionStart());
        int end = Math.max(0, field.getSelectionEnd());
        // Deletes a selection when there is one, else the character before the caret; at position
        // 0 it does nothing.
        if (start != end) {
            field.getText().delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            field.getText().delete(start - 1, start);
        }
    }

    private void clearError() {
        if (error != null) error.setText("");
    }

    /**
     * Checks the rows in order and stops at the first bad one, selecting it and showing its range;
     * save runs only when every row is valid.
     */
    void submit() {
        int[] scores = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            try {
                scores[index] = Integer.parseInt(values[index].getText().toString());
            } catch (NumberFormatException ignored) {
                // Empty text, or text Integer.parseInt cannot read, becomes -1 so the range check
                // below rejects it.
                scores[index] = -1;
            }
            // The reds row is checked against maxReds, e.g. maxReds 10 and "12" show "Enter 0–10";
            // the player rows are checked against MAX_SCORE.
            int limit = index == 2 ? maxReds : MAX_SCORE;
            if (scores[index] < 0 || scores[index] > limit) {
                select(index, false);
                error.setText(index == 2 ? "Enter 0–" + maxReds : "Enter 0–1,000,000");
                return;
            }
        }
        clearError();
        save.accept(scores);
    }

    /**
     * Calls the host's cancel action, if one was given.
     */
    void cancel() {
        if (cancel != null) cancel.run();
    }

    /**
     * Includes the landscape content scale, so margins and heights scale along with the text.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * scale * getResources().getDisplayMetrics().density);
    }

}
