/*
 * Builds an on-screen keyboard panel: a header row with a caption, a single-line text field and
 * one action key, then key rows below, with an optional result view placed between them. Static
 * factories and a constructor chain choose a numeric pad, a name editor or a search layout, and
 * that choice sets the input filter, the sizes and which keys appear. Each key press edits the
 * field's text at its current selection, so the field's filters and text watcher handle typed and
 * pasted text alike. The watcher refreshes the name counter and passes every change to the changed
 * callback. Case, symbols, selection-close and tablet key-height state live in fields, and
 * changing any of them rebuilds all key rows through renderKeys.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/** Stationary keys with a separate, cursor-aware field editor. */
final class SetupKeyboardView extends LinearLayout {
  /**
   * Letter rows for the alphabetic layout; the first row's length sets the width that shorter rows
   * are centred against in letters.
   */
  private static final String[] EN = {"QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM'"};

  private final boolean numeric;
  private final boolean searchMode;
  /**
   * True for compact search editors (player and country search), which also drop the background of
   * an inline delete key.
   */
  private final boolean bareActionKeys;
  /**
   * Receives the full field text after every edit, including edits from keys, the long-press clear
   * and later setText calls.
   */
  private final Consumer<String> changed;
  private final Runnable done;
  private final Runnable feedback;
  private final EditText editor;
  private final LinearLayout keys;
  private final TextView nameLimit;
  private final String heading;
  private final SetupControls.CentredButton caption;
  /**
   * Starts upper case; the case key toggles it, and it only changes what the letter keys show and
   * insert.
   */
  private boolean upper = true;
  private boolean symbols;
  private final boolean tablet;
  /**
   * Not final because useAvailableSetupHeight can grow it on tablets, after which the rows are
   * rebuilt.
   */
  private int keyHeight;
  private final int headerHeight;
  /**
   * Clamped to 1 to 1.5 and folded into every dp conversion, so it scales padding, key heights and
   * text together.
   */
  private final float contentScale;
  private boolean expandedSetupKeys;
  /**
   * Set once by useSelectionClose; afterwards a name editor shows a close key in the header and a
   * delete key in the first letter row.
   */
  private boolean selectionClose;
  private View resultPanel;
  /**
   * When set, the header close key runs this instead of done; invitationCode is the one shown
   * caller that assigns it.
   */
  private Runnable closeAction;

  SetupKeyboardView(Context context, String label, String initial, boolean numeric,
      Consumer<String> changed, Runnable done, Runnable feedback) {
    this(context, label, initial, numeric, false, changed, done, feedback, 1f);
  }

  SetupKeyboardView(Context context, String label, String initial, boolean numeric,
      Consumer<String> changed, Runnable done, Runnable feedback, float contentScale) {
    this(context, label, initial, numeric, false, changed, done, feedback, contentScale);
  }

  /**
   * Wide search layout with a symbol page: compact is false here, so the searchMode field stays
   * true.
   */
  static SetupKeyboardView search(Context context, String scope, String initial,
      Consumer<String> changed, Runnable done, Runnable feedback) {
    return new SetupKeyboardView(
        context, scope, initial, false, true, changed, done, feedback, LandscapeMetrics.from(context).contentScale);
  }

  static SetupKeyboardView librarySearch(Context context, String scope, String initial,
      Consumer<String> changed, Runnable done, Runnable feedback) {
    return new SetupKeyboardView(
        context, scope, initial, false, true, changed, done, feedback,
        LandscapeMetrics.from(context).contentScale, false, true);
  }

  /**
   * Reuses the library search panel but replaces its filters, so the 120-code-point search limit
   * is dropped and only the code filter and a 12-character limit remain.
   */
  static SetupKeyboardView invitationCode(Context context, String current,
      Consumer<String> changed, Runnable done, Runnable close, Runnable feedback) {
    final SetupKeyboardView code = librarySearch(
        context, "INVITE CODE", "", changed, done, feedback);
    code.closeAction = close;
    final EditText field = code.editor();
    field.setFilters(new InputFilter[] {
      invitationCodeFilter(), new InputFilter.LengthFilter(12)});
    field.setGravity(Gravity.CENTER);
    field.setHint("12-CHARACTER CODE");
    // Turned off so saved view state and autofill do not put an earlier code back into the field.
    field.setSaveEnabled(false);
    field.setFreezesText(false);
    field.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
    // Set after the filters are installed, so a passed-in code is upper-cased and cleaned too, and
    // the watcher reports the result to changed; null becomes an empty field.
    field.setText(current == null ? "" : current);
    field.setSelection(field.length());
    return code;
  }

  /**
   * compact is true, so the searchMode field ends up false: these panels get the name-style bottom
   * row with no symbol page, while the header still gets a close key and no counter because those
   * checks use the searchMode parameter.
   */
  static SetupKeyboardView playerSearch(Context context, String initial,
      Consumer<String> changed, Runnable done, Runnable feedback) {
    return new SetupKeyboardView(context, "RECENT PLAYERS", initial, false, true,
        changed, done, feedback, LandscapeMetrics.from(context).setupScale, true);
  }

  static SetupKeyboardView countrySearch(Context context, Consumer<String> changed,
      Runnable done, Runnable feedback) {
    return new SetupKeyboardView(context, "COUNTRY", "", false, true,
        changed, done, feedback, LandscapeMetrics.from(context).setupScale, true);
  }

  /**
   * Numeric and search editors are not compact; only name editors default to the compact key
   * heights.
   */
  private SetupKeyboardView(Context context, String label, String initial, boolean numeric,
      boolean searchMode, Consumer<String> changed, Runnable done, Runnable feedback,
      float contentScale) {
    this(context, label, initial, numeric, searchMode, changed, done, feedback,
        contentScale, !numeric && !searchMode);
  }

  private SetupKeyboardView(Context context, String label, String initial, boolean numeric,
      boolean searchMode, Consumer<String> changed, Runnable done, Runnable feedback,
      float contentScale, boolean compact) {
    this(context, label, initial, numeric, searchMode, changed, done, feedback,
        contentScale, compact, false);
  }

  private SetupKeyboardView(Context context, String label, String initial, boolean numeric,
      boolean searchMode, Consumer<String> changed, Runnable done, Runnable feedback,
      float contentScale, boolean compact, boolean wideLabel) {
    super(context);
    this.numeric = numeric;
    // The two flags split search panels: a full search layout when not compact, bare action keys
    // when compact.
    this.searchMode = searchMode && !compact;
    this.bareActionKeys = searchMode && compact;
    tablet = LandscapeMetrics.from(context).tablet;
    final boolean countrySearch = "COUNTRY".equals(label);
    // Key height in dp before scaling: tablets 42, wide-label panels 32, compact search 26 for the
    // COUNTRY label and 29 otherwise, compact name editors 30, and 40 for the rest; playerSearch
    // on a phone therefore gets 29.
    keyHeight = tablet ? 42
        : wideLabel ? 32
        : compact ? (searchMode ? (countrySearch ? 26 : 29) : 30)
        : 40;
    headerHeight = tablet ? 48 : compact ? (countrySearch ? 34 : 36) : 40;
    this.contentScale = Math.max(1f, Math.min(1.5f, contentScale));
    this.changed = changed;
    this.done = done;
    this.feedback = feedback;
    setOrientation(VERTICAL);
    setPadding(dp(6), dp(4), dp(6), dp(5));
    final GradientDrawable panel = new GradientDrawable();
    panel.setColor(0xFF191D1A);
    panel.setStroke(dp(1), 0xFF38423E);
    panel.setCornerRadius(dp(8));
    setBackground(panel);
    setElevation(dp(12));
    setClickable(true);

    final LinearLayout head = new LinearLayout(context);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setBaselineAligned(false);
    final FrameLayout label_frame = new FrameLayout(context);
    // Uses the constructor parameters rather than the fields, so compact search panels are still
    // styled as non-name editors.
    label_frame.setBackground(SetupControls.nameSurface(context, !numeric && !searchMode));
    heading = label.replace('\n', ' ');
    caption = new SetupControls.CentredButton(context);
    caption.setText(heading);
    caption.setTextColor(numeric || searchMode ? 0xFFAEBBB2 : 0xFFEFE7D1);
    caption.setTextSize((tablet ? 15 : 13) * this.contentScale);
    caption.setBackgroundColor(Color.TRANSPARENT);
    caption.setClickable(false);
    caption.setFocusable(false);
    label_frame.addView(caption, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Only name editors get a character counter; its absence also makes renderKeys put the delete
    // key inline.
    nameLimit = !numeric && !searchMode ? new TextView(context) : null;
    head.addView(label_frame, new LayoutParams(dp(wideLabel ? 112 : 98), dp(headerHeight)));
    editor = new OpticalInputView(context);
    editor.setSingleLine(true);
    editor.setTextColor(0xFFEFE7D1);
    editor.setHintTextColor(0xFFAEBBB2);
    editor.setTypeface(ClubStyle.regular(context));
    editor.setTextSize((tablet ? 20 : 18) * this.contentScale);
    editor.setPadding(dp(8), 0, dp(8), 0);
    editor.setBackgroundColor(0xFF070909);
    // The system keyboard is not shown when the field gains focus; this panel's keys supply the
    // text.
    editor.setShowSoftInputOnFocus(false);
    // Numeric fields select all on focus, so the first digit typed replaces the old value; the
    // transparent highlight hides that selection.
    editor.setSelectAllOnFocus(numeric);
    if (numeric) editor.setHighlightColor(Color.TRANSPARENT);
    editor.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editor.setTypeface(ClubStyle.regular(context));
    // Numeric fields allow at most three characters, search fields 120 code points and name fields
    // 32.
    editor.setFilters(new InputFilter[] {numeric ? new InputFilter.LengthFilter(3)
        : searchMode ? searchFilter() : nameFilter()});
    // Runs before the watcher is attached, so the initial value is not sent to changed;
    // updateNameLimit is called by hand below for the same reason.
    editor.setText(initial);
    editor.setSelection(editor.length());
    editor.setContentDescription(label + " editor");
    editor.setCursorVisible(true);
    if (Build.VERSION.SDK_INT >= 29) {
      final GradientDrawable cursor = new GradientDrawable();
      cursor.setColor(0xFFEFE7D1);
      cursor.setSize(dp(2), dp(26));
      editor.setTextCursorDrawable(cursor);
    }
    final FrameLayout input_frame = new FrameLayout(context);
    input_frame.addView(editor, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    if (nameLimit != null) {
      nameLimit.setTypeface(ClubStyle.regular(context));
      nameLimit.setTextSize(10f * this.contentScale);
      nameLimit.setGravity(Gravity.CENTER);
      nameLimit.setIncludeFontPadding(false);
      nameLimit.setSingleLine(true);
      nameLimit.setAutoSizeTextTypeUniformWithConfiguration(
          Math.round(7f * this.contentScale), Math.round(10f * this.contentScale), 1, TypedValue.COMPLEX_UNIT_SP);
      nameLimit.setBackgroundColor(0xFF070909);
      input_frame.addView(nameLimit, new FrameLayout.LayoutParams(
          dp(48), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
      // Right padding of 52 dp keeps text clear of the 48 dp counter laid over the field's right
      // edge.
      editor.setPadding(dp(8), 0, dp(52), 0);
    }
    head.addView(input_frame, new LayoutParams(0, dp(headerHeight), 1f));
    // Name editors get a delete key in the header; every other editor gets a close key.
    final boolean name_editor = !numeric && !searchMode;
    // closeAction is read when the key is pressed, so one assigned after construction, as
    // invitationCode does, still takes effect.
    final Runnable header_action = name_editor ? this::erase
        : () -> (closeAction != null ? closeAction : done).run();
    head.addView(key(name_editor ? "\u232B" : "\u00D7", name_editor ? "Delete" : "Close keyboard", header_action),
        new LayoutParams(dp(48), dp(headerHeight)));
    addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, dp(headerHeight)));

    keys = new LinearLayout(context);
    keys.setOrientation(VERTICAL);
    addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    editor.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void afterTextChanged(Editable s) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateNameLimit();
        SetupKeyboardView.this.changed.accept(s.toString());
      }
    });
    updateNameLimit();
    renderKeys();
    // Only name editors fade in their label, and only when the system allows animators.
    if (!numeric && !searchMode && ValueAnimator.areAnimatorsEnabled()) {
      label_frame.setAlpha(0.45f);
      label_frame.animate().alpha(1f).setDuration(220).start();
    }
  }

  EditText editor() { return editor; }

  /**
   * Swaps a name editor's header delete key for a close key and rebuilds the rows so delete moves
   * into the first letter row; does nothing for numeric or search editors, or when already
   * applied.
   */
  void useSelectionClose() {
    if (numeric || nameLimit == null || selectionClose) return;
    selectionClose = true;
    // Child 0 is the header row, and the header action key is kept as its last child.
    final LinearLayout head = (LinearLayout) getChildAt(0);
    head.removeViewAt(head.getChildCount() - 1);
    head.addView(key("\u00D7", "Close keyboard", () -> (closeAction != null ? closeAction : done).run()),
        new LayoutParams(dp(48), dp(headerHeight)));
    renderKeys();
  }

  /**
   * Inserts the view just before the header action key, first detaching it from any earlier parent
   * because a view that still has a parent cannot be added again.
   */
  void setHeaderAccessory(View view, int widthDp) {
    if (view.getParent() instanceof ViewGroup)
      ((ViewGroup) view.getParent()).removeView(view);
    final LinearLayout head = (LinearLayout) getChildAt(0);
    head.addView(view, head.getChildCount() - 1,
        new LayoutParams(dp(widthDp), dp(headerHeight)));
  }

  /**
   * The caption shows only the count, while the accessibility description keeps the scope, taken
   * from the heading with a leading "SEARCH " removed; negative counts show as 0.
   */
  void setSearchResultCount(int resultCount) {
    final String scope = heading.replaceFirst("^SEARCH\\s+", "");
    caption.setText("RESULTS: " + Math.max(0, resultCount));
    caption.setContentDescription(scope + ", " + Math.max(0, resultCount) + " results");
  }

  /**
   * Unlike preferredHeightPixels, these dp parts are not multiplied by contentScale; the 9 is the
   * 4 dp top plus 5 dp bottom padding.
   */
  int preferredHeightDp(int resultDp) {
    // Header, four key rows, vertical padding and the result area.
    return headerHeight + keyHeight * 4 + 9 + resultDp;
  }

  /**
   * Pixel version that applies contentScale through dp and reads the actual padding.
   */
  int preferredHeightPixels(int resultDp) {
    return getPaddingTop() + getPaddingBottom() + dp(headerHeight) + dp(keyHeight) * 4 + dp(resultDp);
  }

  /**
   * Phones keep the built key height and just report the panel plus result height. On tablets the
   * key height grows from 42 up to 56 dp while four rows still fit: with 2 px per scaled dp, 200
   * px reserved and 560 px available, 200 + 8n must stay at or below 560, so rows become 45 dp. It
   * never drops below 42 even when that overflows.
   */
  int useAvailableSetupHeight(int availableKeyboardHeight) {
    if (!tablet) return preferredHeightPixels(0) + (resultPanel == null
        ? 0 : resultPanel.getLayoutParams().height);
    final int reserved = getPaddingTop() + getPaddingBottom() + dp(headerHeight)
        + (resultPanel == null ? 0 : resultPanel.getLayoutParams().height);
    int measured = 42;
    for (int candidate = 43; candidate <= 56; ++candidate) {
      if (reserved + dp(candidate) * 4 > availableKeyboardHeight) break;
      measured = candidate;
    }
    final boolean expanded = measured > 42;
    // Rebuilds only on change, because expandedSetupKeys also switches the keys to larger text
    // sizes.
    if (keyHeight != measured || expandedSetupKeys != expanded) {
      keyHeight = measured;
      expandedSetupKeys = expanded;
      renderKeys();
    }
    return reserved + dp(keyHeight) * 4;
  }

  /**
   * Counts code points to match nameFilter's 32 limit, so a character outside the basic plane
   * counts once; the text turns red at the limit.
   */
  private void updateNameLimit() {
    if (nameLimit == null) return;
    final String value = editor.getText().toString();
    final int length = value.codePointCount(0, value.length());
    nameLimit.setText(length + " / 32");
    nameLimit.setTextColor(length >= 32 ? 0xFFC7464A : 0xFFAEBBB2);
    nameLimit.setContentDescription(length + " of 32 characters");
  }

  /**
   * Index 1 places the result view between the header and the key rows; an earlier result view is
   * removed first so only one is present.
   */
  void setResults(View view, int resultDp) {
    if (resultPanel != null) removeView(resultPanel);
    resultPanel = view;
    view.setBackgroundColor(0xFF191D1A);
    addView(view, 1, new LayoutParams(LayoutParams.MATCH_PARENT, dp(resultDp)));
  }

  /**
   * The filter returns null to accept the inserted text unchanged, an empty string to reject it,
   * or a cleaned and shortened replacement.
   */
  static InputFilter searchFilter() {
    return (source, start, end, dest, destStart, destEnd) -> {
      final StringBuilder sanitized = new StringBuilder();
      for (int index = start; index < end;) {
        final int character = Character.codePointAt(source, index);
        index += Character.charCount(character);
        // Control characters such as newlines and tabs from pasted text are dropped.
        if (Character.isISOControl(character)) continue;
        sanitized.appendCodePoint(character);
      }
      // Counts the code points that stay outside the replaced range, so replacing a selection
      // frees its length; with 118 remaining and a paste of "abcd", room is 2 and the result is
      // "ab".
      final int visibleBeforeMark = Character.codePointCount(dest, 0, destStart)
          + Character.codePointCount(dest, destEnd, dest.length());
      final int remaining = 120 - visibleBeforeMark;
      String candidate = sanitized.toString();
      if (remaining <= 0) return "";
      // offsetByCodePoints cuts between code points, so a surrogate pair is never split.
      if (candidate.codePointCount(0, candidate.length()) > remaining)
        candidate = candidate.substring(0, candidate.offsetByCodePoints(0, remaining));
      return candidate.contentEquals(source.subSequence(start, end)) ? null : candidate;
    };
  }

  /**
   * Upper-cases each character and drops any not in the allowed set, so "ab-1o" becomes "AB1"
   * because the hyphen and O are missing from it; length is left to the LengthFilter installed
   * alongside.
   */
  static InputFilter invitationCodeFilter() {
    return (source, start, end, dest, destStart, destEnd) -> {
      final StringBuilder sanitized = new StringBuilder();
      for (int index = start; index < end; ++index) {
        final char uppercase =
            Character.toUpperCase(source.charAt(index));
        if ("0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(uppercase) >= 0)
          sanitized.append(uppercase);
      }
      final String candidate = sanitized.toString();
      return candidate.contentEquals(source.subSequence(start, end)) ? null : candidate;
    };
  }

  /**
   * Keeps spaces, dots, straight and curly apostrophes and Latin or Cyrillic letters, then caps
   * the field at 32 code points the same way searchFilter caps at 120; "Zoë 42" becomes "Zoë ".
   */
  static InputFilter nameFilter() {
    return (source, start, end, dest, destStart, destEnd) -> {
      final StringBuilder sanitized = new StringBuilder();
      for (int index = start; index < end;) {
        final int character = Character.codePointAt(source, index);
        index += Character.charCount(character);
        final Character.UnicodeScript script = Character.UnicodeScript.of(character);
        if (character == ' ' || character == '.' || character == '\''
            || character == 0x2019
            || Character.isLetter(character)
                && (script == Character.UnicodeScript.LATIN
                    || script == Character.UnicodeScript.CYRILLIC))
          sanitized.appendCodePoint(character);
      }
      final int visibleBeforeMark = Character.codePointCount(dest, 0, destStart)
          + Character.codePointCount(dest, destEnd, dest.length());
      final int remaining = 32 - visibleBeforeMark;
      String candidate = sanitized.toString();
      if (remaining <= 0) return "";
      if (candidate.codePointCount(0, candidate.length()) > remaining)
        candidate = candidate.substring(0, candidate.offsetByCodePoints(0, remaining));
      return candidate.contentEquals(source.subSequence(start, end)) ? null : candidate;
    };
  }

  /**
   * Rebuilds every row from current state; called on construction and whenever case, symbols,
   * selection close or key height changes.
   */
  private void renderKeys() {
    keys.removeAllViews();
    if (numeric) {
      for (String row : new String[] {"123", "456", "789"}) {
        // Each digit row is padded to four slots, the first with delete and the others with a
        // blank view, so the digits line up in columns.
        letters(row, "123".equals(row), 4);
      }
      final LinearLayout row = line();
      row.addView(key("0", "0", () -> insert("0")),
          new LayoutParams(0, dp(tablet ? keyHeight : 40), 2f));
      row.addView(key("Done", "Done", done),
          new LayoutParams(0, dp(tablet ? keyHeight : 40), 2f));
      keys.addView(row);
      return;
    }
    // The symbol page exists only when the searchMode field is true; compact search and name
    // editors always use the letter rows.
    final String[] layout = searchMode && symbols
        ? new String[] {"1234567890", "-/:.()", "+%?*#@"} : EN;
    // Delete sits in the first letter row unless a name editor still keeps it in the header.
    final boolean inline_delete = nameLimit == null || selectionClose;
    // The first row is the widest, so its length plus an optional delete slot sets the unit count
    // every row is centred to.
    final int row_length = layout[0].length() + (inline_delete ? 1 : 0);
    for (int rowIndex = 0; rowIndex < layout.length; ++rowIndex) {
      final String row = upper ? layout[rowIndex] : layout[rowIndex].toLowerCase(Locale.ENGLISH);
      letters(row, rowIndex == 0 && inline_delete, row_length);
    }
    final LinearLayout bottom = line();
    // Search panels get the symbol toggle first and the dot after space; other panels put the dot
    // before space and give Done double width.
    if (searchMode) {
      bottom.addView(key(symbols ? "ABC" : "123", "Letters and numbers", () -> {
        symbols = !symbols;
        renderKeys();
      }), new LayoutParams(0, dp(keyHeight), 1.5f));
    }
    bottom.addView(key(upper ? "Aa" : "aA", "Change letter case", () -> {
      upper = !upper;
      renderKeys();
    }), new LayoutParams(0, dp(keyHeight), 1.5f));
    if (!searchMode)
      bottom.addView(key(".", "Dot", () -> insert(".")), new LayoutParams(0, dp(keyHeight), 1.5f));
    bottom.addView(key("", "Space", () -> insert(" ")),
        new LayoutParams(0, dp(keyHeight), 5f));
    if (searchMode)
      bottom.addView(key(".", "Dot", () -> insert(".")), new LayoutParams(0, dp(keyHeight), 1.5f));
    bottom.addView(key("Done", "Done", done),
        new LayoutParams(0, dp(keyHeight), searchMode ? 1.5f : 3f));
    keys.addView(bottom);
  }

  /**
   * Centres a row by splitting unused width units into equal spacers at both ends. With inline
   * delete there are 11 units: the first row fills them, "ASDFGHJKL" gets 1 unit each side and
   * "ZXCVBNM'" gets 1.5.
   */
  private void letters(String row, boolean withDelete, int rowLength) {
    final LinearLayout line = line();
    final float reservedUnits = rowLength - row.length() - (withDelete ? 1 : 0);
    if (!numeric && reservedUnits > 0f) {
      final View leading = new View(getContext());
      line.addView(leading, new LayoutParams(0, dp(keyHeight), reservedUnits / 2f));
    }
    for (int index = 0; index < row.length(); ++index) {
      final String value = row.substring(index, index + 1);
      line.addView(key(value, value, () -> insert(value)), weighted());
    }
    if (withDelete) line.addView(key("\u232B", "Delete", this::erase), weighted());
    else if (numeric) line.addView(new View(getContext()), weighted());
    if (!numeric && reservedUnits > 0f) {
      final View trailing = new View(getContext());
      line.addView(trailing, new LayoutParams(0, dp(keyHeight), reservedUnits / 2f));
    }
    keys.addView(line);
  }

  private LinearLayout line() {
    final LinearLayout line = new LinearLayout(getContext());
    line.setGravity(Gravity.CENTER);
    line.setBaselineAligned(false);
    return line;
  }

  private LayoutParams weighted() {
    return new LayoutParams(0, dp(keyHeight), 1f);
  }

  /**
   * Behaviour is chosen by the description text: "Done", "Close keyboard", "Delete" and "Space"
   * get their own icon, size, background or sound, so changing a description changes how the key
   * looks and sounds.
   */
  private Button key(String text, String description, Runnable action) {
    final SetupControls.CentredButton view = new SetupControls.CentredButton(getContext());
    final boolean done_key = "Done".equals(description);
    final boolean close_key = "Close keyboard".equals(description);
    view.setText(done_key ? "DONE" : close_key ? "" : text);
    if (done_key) view.icon("check");
    if (close_key) view.icon("close");
    if ("Space".equals(description)) view.icon("space");
    final Context context = getContext();
    view.setTypeface(done_key ? ClubStyle.bold(context) : ClubStyle.regular(context));
    // Delete glyphs are largest and Done text smallest; expanded tablet keys use a bigger size in
    // each group.
    view.setTextSize(Math.round((("Delete".equals(description)
        ? (expandedSetupKeys ? 28 : (tablet ? 24 : 22))
        : done_key ? (expandedSetupKeys ? 19 : (tablet ? 16 : 14))
        : (expandedSetupKeys ? 22 : (tablet ? 18 : 16)))) * contentScale));
    view.setTextColor(close_key ? 0xFFC7464A : 0xFFEFE7D1);
    view.setContentDescription(description);
    view.setHapticFeedbackEnabled(false);
    // Close keys never draw a background, and neither does delete on bare-action panels.
    final Drawable background = close_key
        || bareActionKeys && "Delete".equals(description)
        ? null
        : (done_key ? SetupControls.doneSurface(context)
            : SetupControls.keySurface(context));
    view.setBackground(background);
    view.setPadding(dp(3), 0, dp(3), 0);
    final String soundEvent = "Delete".equals(description) ? "KEY_DELETE"
        : close_key ? "CLOSE" : done_key ? "CONFIRM" : "KEY_INPUT";
    // The sound event, played through the constructor's feedback runnable, comes before the key's
    // action.
    view.setOnClickListener(ignored -> {
      InterfaceSoundEvent.run(soundEvent, feedback);
      action.run();
    });
    if ("Delete".equals(description)) {
      // A long press on any delete key clears the whole field; the watcher then reports the empty
      // text to changed.
      view.setOnLongClickListener(ignored -> {
        InterfaceSoundEvent.run("KEY_DELETE", feedback);
        editor.setText("");
        return true;
      });
    }
    return view;
  }

  /**
   * Replaces the current selection, or inserts at the caret when it is empty; the edit passes
   * through the field's input filters, so key taps obey the same character and length limits as
   * pasted text.
   */
  private void insert(String value) {
    // A selection offset of -1 is clamped to 0, and end is kept no smaller than start.
    final int start = Math.max(0, editor.getSelectionStart());
    final int end = Math.max(start, editor.getSelectionEnd());
    editor.getText().replace(start, end, value);
    editor.requestFocus();
  }

  /**
   * Removes the selection if there is one, otherwise the one code point before the caret; with the
   * caret at 0 nothing is deleted.
   */
  private void erase() {
    final int start = Math.max(0, editor.getSelectionStart());
    final int end = Math.max(start, editor.getSelectionEnd());
    if (start != end) editor.getText().delete(start, end);
    else if (start > 0) {
      // Stepping back by one code point removes both halves of a surrogate pair together.
      final int previous = Character.offsetByCodePoints(editor.getText(), start, -1);
      editor.getText().delete(previous, start);
    }
    editor.requestFocus();
  }

  /**
   * Converts dp to pixels including contentScale: 40 dp at scale 1.25 and density 2 gives 100 px.
   */
  private int dp(float value) {
    return Math.round(value * contentScale * getResources().getDisplayMetrics().density);
  }
}
