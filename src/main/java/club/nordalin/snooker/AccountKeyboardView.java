/*
 * Provides an in-app keyboard for account fields (email, password, six-digit code or free text)
 * that edits its own EditText instead of the system soft keyboard. The constructor builds a header
 * row with a label, the editor and, except for codes, backspace and close keys. Below that sit a
 * hidden requirements line and a keys container, which renderKeys rebuilds whenever the symbols,
 * case or reveal state flips. Each key plays a sound event, refocuses the editor and then runs
 * insert, backspace, move or finish, all working on the editor's selection one code point at a
 * time. finish hands the text to the supplied consumer; for codes it does so only while the enter
 * key is enabled, which refreshCodeEnter ties to six digits, codeReady and the view's enabled
 * state.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

final class AccountKeyboardView extends LinearLayout {
    /**
     * Each string is one key row with one key per code point; addCharacters centres every row in a
     * 12-column grid.
     */
    private static final String[] EN = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    /**
     * Used instead of SYMBOLS when the symbols layer is on for an EMAIL field.
     */
    private static final String[] EMAIL_SYMBOLS = {"@.-_+!#$%&", "'*=/?^`{|}", "~"};
    private static final String[] SYMBOLS = {"!@#$%^&*()", "-_=+[]{}|\\", ";:'\",.<>/?`~"};
    enum Kind { EMAIL, PASSWORD, CODE, TEXT }

    private final EditText editor;
    private final TextView requirements;
    private final LinearLayout keys;
    private final Kind kind;
    private final Consumer<String> finish;
    private final Runnable feedback;
    private final float scale;
    /**
     * These three flags only take visible effect through renderKeys, which each toggle calls right
     * after flipping them.
     */
    private boolean symbols;
    private boolean upper;
    private boolean revealed;
    /**
     * Stays null for every kind except CODE; renderKeys fills it from the numeric keypad, and
     * refreshCodeEnter and finish depend on that.
     */
    private Button codeEnter;
    /**
     * External gate set through codeReady; it starts true, so six digits alone enable the code
     * enter key until a caller says otherwise.
     */
    private boolean codeAllowed = true;

    AccountKeyboardView(Context context, String context_title, String current,
            Kind kind, Consumer<String> finish, Runnable feedback) {
        super(context);
        this.kind = kind;
        this.finish = finish;
        this.feedback = feedback;
        // scale feeds every text size and every dpToPx call, so it must be assigned before the
        // padding call just below.
        scale = LandscapeMetrics.from(context).contentScale;
        setOrientation(VERTICAL);
        setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(4));
        setBackgroundColor(0xFF1C2321);
        // Together with the editor's own save and freeze settings, this keeps typed values out of
        // saved view state.
        setSaveEnabled(false);
        // Password titles are chosen by prefix, e.g. "New password" lowercases to "new password"
        // and becomes "NEW PASSWORD"; TEXT fields just uppercase context_title, so it must be
        // non-null for PASSWORD and TEXT.
        String title = kind == Kind.EMAIL ? "EMAIL"
                : kind == Kind.CODE ? "EMAIL CODE"
                : kind == Kind.PASSWORD
                        ? context_title.toLowerCase(Locale.ROOT).startsWith("repeat") ? "REPEAT"
                                : context_title.toLowerCase(Locale.ROOT).startsWith("new") ? "NEW PASSWORD"
                                        : context_title.toLowerCase(Locale.ROOT).startsWith("current") ? "CURRENT"
                                                : "PASSWORD"
                        : context_title.toUpperCase(Locale.ROOT);
        LinearLayout entry = line();
        TextView label = new ClubStyle.OpticalTitle(context);
        label.setText(title); label.setTextSize(12 * scale);
        label.setTextColor(0xffaebbb2); label.setTypeface(ClubStyle.bold(context));
        label.setGravity(Gravity.CENTER); label.setSingleLine(true);
        label.setHorizontallyScrolling(false); label.setEllipsize(null);
        // Shrinks the single-line title from 12 to 8 times scale in 1-step increments, using unit
        // 2 (sp) so long titles fit without ellipsis.
        label.setAutoSizeTextTypeUniformWithConfiguration(Math.round(8 * scale), Math.round(12 * scale), 1, 2);
        entry.addView(label, new LayoutParams(dpToPx(116), dpToPx(42)));
        editor = kind == Kind.CODE ? new CodeEditor(context) : new EditText(context);
        editor.setSingleLine(true); editor.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editor.setTextColor(0xffefe7d1); editor.setHintTextColor(0xffaebbb2);
        editor.setTextSize(19 * scale); editor.setTypeface(ClubStyle.regular(context));
        editor.setPadding(dpToPx(10), 0, dpToPx(10), 0); editor.setIncludeFontPadding(false);
        editor.setBackgroundColor(0xff070909);
        editor.setSaveEnabled(false); editor.setFreezesText(false);
        // Autofill is off and the system keyboard is suppressed on focus, so only this view's keys
        // can change the text.
        editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        editor.setShowSoftInputOnFocus(false); editor.setCursorVisible(true);
        editor.setInputType((kind == Kind.CODE ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | (kind == Kind.PASSWORD ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                                : kind == Kind.EMAIL ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : 0)));
        editor.setShowSoftInputOnFocus(false);
        editor.setTypeface(ClubStyle.regular(context));
        // Filters also apply to the setText call below, so a passed-in current value is filtered
        // and cut to 6, 254 or 256 characters.
        editor.setFilters(kind == Kind.EMAIL || kind == Kind.CODE
                ? new InputFilter[] { fieldFilter(kind),
                new InputFilter.LengthFilter(kind == Kind.CODE ? 6 : 254) }
                : new InputFilter[] { new InputFilter.LengthFilter(256) });
        editor.setText(current); editor.setSelection(editor.length());
        editor.setContentDescription(context_title + " editor");
        // Passwords start masked, matching revealed's initial false value.
        if (kind == Kind.PASSWORD) editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editor.setOnFocusChangeListener((v, has) -> { if (has) editor.setCursorVisible(true); });
        editor.setOnClickListener(v -> focusEditor());
        // setTextCursorDrawable needs API 29; older devices keep the default caret.
        if (Build.VERSION.SDK_INT >= 29) {
            if (kind == Kind.CODE) editor.setTextCursorDrawable(new CodeCaret());
            else {
                GradientDrawable caret = new GradientDrawable();
                caret.setColor(0xffefe7d1); caret.setSize(dpToPx(2), dpToPx(26));
                editor.setTextCursorDrawable(caret);
            }
        }
        entry.addView(editor, new LayoutParams(0, dpToPx(48), 1f));
        // Code fields get backspace and confirm from the numeric keypad instead, so the header
        // only holds a wider label and centred digits.
        if (kind != Kind.CODE) {
            entry.addView(key("⌫", "Backspace", this::backspace), new LayoutParams(dpToPx(52), dpToPx(48)));
            Button close = key("×", "Close keyboard", this::finish);
            close.setBackground(null); close.setTextColor(0xffc7464a);
            entry.addView(close, new LayoutParams(dpToPx(48), dpToPx(48)));
        } else {
            label.setText("6-DIGIT CODE");
            label.setLayoutParams(new LayoutParams(dpToPx(108), dpToPx(48)));
            editor.setGravity(Gravity.CENTER); editor.setLetterSpacing(0);
        }
        addView(entry);
        requirements = new TextView(context);
        requirements.setTextSize(11 * scale); requirements.setTypeface(ClubStyle.regular(context));
        requirements.setTextColor(0xffaebbb2); requirements.setGravity(Gravity.CENTER);
        requirements.setMaxLines(2); requirements.setIncludeFontPadding(false);
        requirements.setVisibility(GONE);
        addView(requirements, new LayoutParams(-1, dpToPx(30)));
        keys = new LinearLayout(context); keys.setOrientation(VERTICAL);
        addView(keys, new LayoutParams(-1, -2)); renderKeys();
        // Every text change re-evaluates the code enter key, so it enables the moment the sixth
        // digit lands and disables again on deletion.
        if (kind == Kind.CODE) editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int count) { refreshCodeEnter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    EditText editor() { return editor; }
    /**
     * Null or empty text collapses the line with GONE, so it takes no space until there is
     * something to show.
     */
    void requirements(CharSequence text) { requirements.setText(text); requirements.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE); }

    /**
     * Digits always pass; EMAIL also accepts ASCII letters and the listed symbols. Returning null
     * keeps the source as typed, otherwise only the accepted subset is inserted, e.g. pasting
     * "12a4" into a code field inserts "124".
     */
    static InputFilter fieldFilter(Kind kind) {
        return (source, begin, end, destination, destinationBegin, destinationEnd) -> {
            StringBuilder accepted = new StringBuilder();
            for (int index = begin; index < end; index++) {
                char value = source.charAt(index);
                if ((value >= '0' && value <= '9') || (kind == Kind.EMAIL && ((value >= 'A' && value <= 'Z')
                        || (value >= 'a' && value <= 'z') || ".!#$%&'*+/=?^_`{|}~-@".indexOf(value) >= 0))) accepted.append(value);
            }
            String allowed = accepted.toString();
            return allowed.contentEquals(source.subSequence(begin, end)) ? null : allowed;
        };
    }

    private void renderKeys() {
        keys.removeAllViews();
        // For codes, the layout relies on populate ending with a controls row whose last child is
        // the enter button. That button's listener is replaced so it plays only a haptic event and
        // goes through finish's enabled check.
        if (kind == Kind.CODE) { NumericKeypadView.populate(keys, scale, this::insert, this::backspace,
                this::finish, feedback, "Verify code");
            LinearLayout controls = (LinearLayout) keys.getChildAt(keys.getChildCount() - 1);
            codeEnter = (Button) controls.getChildAt(controls.getChildCount() - 1);
            codeEnter.setTag("account-code-enter"); codeEnter.setSoundEffectsEnabled(false);
            codeEnter.setOnClickListener(v -> { InterfaceSoundEvent.run("HAPTIC_ONLY", feedback); finish(); });
            refreshCodeEnter(); return;
        }
        // The digit row comes first in every non-code layout, above letters or symbols.
        addCharacters("1234567890");
        if (kind != Kind.CODE) {
            // The symbols layer wins over case: upper only uppercases the letter rows, and symbol
            // rows are shown as written.
            String[] rows = symbols ? kind == Kind.EMAIL ? EMAIL_SYMBOLS : SYMBOLS : EN;
            for (String row : rows) addCharacters(upper && !symbols ? row.toUpperCase(Locale.ROOT) : row);
        }
        LinearLayout bottom = line();
        if (kind != Kind.CODE) {
            add(bottom, key(symbols ? "ABC" : "#+=", "Letters or symbols", () -> { symbols = !symbols; renderKeys(); }), 1.5f);
            add(bottom, key(upper ? "abc" : "ABC", "Change case", () -> { upper = !upper; renderKeys(); }), 1.5f);
            // The bottom-row weights sum to 12 to match the character grid: email
            // 1.5+1.5+4+1+1+1+2, password 1.5+1.5+3+1+1+2+2, text 1.5+1.5+5+1+1+2. A blank label
            // with the "Space" description gets a space icon from key.
            add(bottom, key(kind == Kind.EMAIL ? "@" : "", kind == Kind.EMAIL ? "At sign" : "Space", () -> insert(kind == Kind.EMAIL ? "@" : " ")),
                    kind == Kind.EMAIL ? 4f : kind == Kind.PASSWORD ? 3f : 5f);
            if (kind == Kind.EMAIL) add(bottom, key(".", "Dot", () -> insert(".")), 1f);
        }
        add(bottom, key("‹", "Move cursor left", () -> move(-1)), 1f);
        add(bottom, key("›", "Move cursor right", () -> move(1)), 1f);
        if (kind == Kind.PASSWORD) add(bottom, key(revealed ? "HIDE" : "SHOW", "Show or hide password", () -> {
            revealed = !revealed;
            // The selection start is saved before swapping the transformation method and restored
            // afterwards, clamped to 0 when there is no selection (-1).
            int selection = editor.getSelectionStart();
            editor.setTransformationMethod(revealed ? null : PasswordTransformationMethod.getInstance());
            editor.setSelection(Math.max(0, selection));
            renderKeys();
        }), 2f);
        if (kind == Kind.CODE) add(bottom, new View(getContext()), 8f);
        add(bottom, key("DONE", "Done", this::finish), 2f);
        keys.addView(bottom, new LayoutParams(-1, dpToPx(38)));
    }

    private void addCharacters(String characters) {
        LinearLayout row = line();
        // Pads both ends so shorter rows stay centred on 12 columns, e.g. "asdfghjkl" has 9 keys,
        // giving 1.5 of spacer each side; a 12-key row gets no spacers.
        float inset = (12 - characters.codePointCount(0, characters.length())) / 2f;
        if (inset > 0) add(row, new View(getContext()), inset);
        characters.codePoints().forEach(value -> {
            String text = new String(Character.toChars(value)); add(row, key(text, text, () -> insert(text)), 1f);
        });
        if (inset > 0) add(row, new View(getContext()), inset);
        keys.addView(row, new LayoutParams(-1, dpToPx(kind == Kind.CODE ? 58 : 36)));
    }

    private LinearLayout line() { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false); return row; }
    private void add(LinearLayout row, View child, float weight) { row.addView(child, new LayoutParams(0, -1, weight)); }
    /**
     * Icon, text colour, background and sound event are all picked by matching the description or
     * label strings, so renaming a description changes how the key behaves.
     */
    private Button key(String value, String description, Runnable action) {
        SetupControls.CentredButton button = new SetupControls.CentredButton(getContext()); button.setText(value);
        if ("Space".equals(description)) button.icon("space");
        if ("Done".equals(description)) button.icon("check");
        button.setContentDescription(description); button.setTextSize((value.length() == 1 ? 19 : 12) * scale);
        button.setTextColor("Backspace".equals(description) || "⌫".equals(value) ? 0xffc7464a : 0xffefe7d1);
        button.setTypeface(ClubStyle.regular(getContext()));
        button.setBackground("Done".equals(description) ? SetupControls.doneSurface(getContext())
                : SetupControls.keySurface(getContext()));
        button.setPadding(dpToPx(3), 0, dpToPx(3), 0);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        // Keys are not focusable, so tapping one never pulls focus or the caret away from the
        // editor.
        button.setFocusable(false); button.setOnClickListener(v -> {
            InterfaceSoundEvent.run("Backspace".equals(description) ? "KEY_DELETE"
                    : "Close keyboard".equals(description) ? "CLOSE"
                    : "Done".equals(description) ? "CONFIRM" : "KEY_INPUT", feedback);
            // Done and close do not refocus, so finishing does not put the caret back into the
            // field.
            if (!"Done".equals(description) && !"Close keyboard".equals(description)) focusEditor();
            action.run();
        }); return button;
    }

    private void focusEditor() { editor.requestFocus(); editor.setCursorVisible(true);
        if (editor.getSelectionStart() < 0) editor.setSelection(editor.length()); }

    /**
     * Replaces the selection in either direction with text and places the caret after what the
     * filters actually let through.
     */
    private void insert(String text) {
        focusEditor();
        int start = Math.max(0, editor.getSelectionStart());
        int end = Math.max(0, editor.getSelectionEnd());
        int begin = Math.min(start, end);
        int originalLength = editor.length();
        editor.getText().replace(begin, Math.max(start, end), text);
        // change is the number of characters really inserted, e.g. "abcdefg" with 2..5 selected
        // plus "@" gives length 5, so change = 5 - (7 - 3) = 1 and the caret lands at 3; a fully
        // rejected insert gives 0 and the caret stays at begin.
        int change = editor.length() - (originalLength - Math.abs(end - start));
        editor.setSelection(Math.min(editor.length(), begin + Math.max(0, change)));
    }
    private void backspace() {
        // Math.max turns a missing selection (-1) into 0, so backspace then does nothing instead
        // of throwing.
        focusEditor(); int start = Math.max(0, editor.getSelectionStart()), end = Math.max(0, editor.getSelectionEnd());
        if (start != end) editor.getText().delete(Math.min(start, end), Math.max(start, end));
        else if (start > 0) {
            // Steps back one code point, so a surrogate pair such as an emoji is removed whole.
            int previous = Character.offsetByCodePoints(editor.getText(), start, -1);
            editor.getText().delete(previous, start);
        }
    }
    private void move(int delta) {
        int start = Math.max(0, editor.getSelectionStart());
        // Moves one code point within bounds only; setSelection with one offset also collapses any
        // range selection to that point.
        if (delta < 0 && start > 0 || delta > 0 && start < editor.length())
            editor.setSelection(Character.offsetByCodePoints(editor.getText(), start, delta));
    }
    void codeReady(boolean allowed) { codeAllowed = allowed; refreshCodeEnter(); }
    private void refreshCodeEnter() {
        if (codeEnter == null) return;
        // Ready needs the view enabled, the external gate open and exactly six ASCII digits.
        boolean ready = isEnabled() && codeAllowed && editor.getText().toString().matches("[0-9]{6}");
        codeEnter.setEnabled(ready); codeEnter.setTextColor(ready ? 0xffefe7d1 : 0xff676b70);
        codeEnter.setBackground(ready ? SetupControls.doneSurface(getContext())
                : SetupControls.keySurface(getContext()));
    }
    void finish() {
        String value = editor.getText().toString();
        // Code values are submitted only while the enter key is enabled; other kinds pass any
        // text, including an empty string.
        if (kind == Kind.CODE && (codeEnter == null || !codeEnter.isEnabled())) return;
        finish.accept(value);
    }
    void clear() { editor.setText(""); }
    /**
     * Enables or disables every descendant, then refreshCodeEnter re-applies the code rules that
     * the blanket enable would otherwise override.
     */
    @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled);
        for (int index = 0; index < getChildCount(); index++) enable(getChildAt(index), enabled);
        refreshCodeEnter(); }
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            enable(((ViewGroup) view).getChildAt(index), enabled);
    }
    /**
     * Clearing on detach wipes any typed password or code from the view before it leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() { clear(); super.onDetachedFromWindow(); }
    private int dpToPx(int value) {
        // Scales dp by both contentScale and screen density, e.g. 48 at scale 1 and density 2
        // gives 96 pixels.
        return Math.round(value * scale * getResources().getDisplayMetrics().density);
    }

    // Caret sized to the ink height of the digits and centred on them.
    private final class CodeCaret extends Drawable {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect ink = new Rect();

        /**
         * Measures the digit glyphs on every draw, so the caret follows any change in text size or
         * typeface.
         */
        @Override public void draw(Canvas canvas) {
            editor.getPaint().getTextBounds("0123456789", 0, 10, ink);
            Paint.FontMetrics metrics = editor.getPaint().getFontMetrics(); Rect word = getBounds();
            // word.top minus the ascent is the baseline inside the caret bounds, and adding the
            // ink's centre (negative, above the baseline) gives the digits' visual middle.
            float centre = word.top - metrics.ascent + ink.exactCenterY();
            // The bar spans the digits' ink height plus 2dp, split evenly above and below that
            // middle.
            float half = (ink.height() + dpToPx(2)) * .5f; pen.setColor(0xffefe7d1);
            canvas.drawRect(word.left, centre - half, word.right, centre + half, pen); }
        @Override public int getIntrinsicWidth() { return dpToPx(2); }
        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    // Shifts drawing so the digits' ink, not the font box, is vertically centred.
    private final class CodeEditor extends EditText {
        private final Rect ink = new Rect();
        CodeEditor(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            getPaint().getTextBounds("0123456789", 0, 10, ink);
            // The ink's centre sits at baseline plus exactCenterY, so this shift moves it to half
            // the view height; save and restore keep the translation from leaking into later
            // drawing.
            float shift = getHeight() / 2f - getBaseline() - ink.exactCenterY(); int layer = canvas.save();
            canvas.translate(0f, shift); super.onDraw(canvas); canvas.restoreToCount(layer); }
    }
}
