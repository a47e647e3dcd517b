/*
 * Builds two country pickers over one sorted list of flag codes. The first is a scrolling list
 * view, usually shown inside a dialog. The second is a compact grid that can fill any
 * LinearLayout. Both use the same English names and offer a blank "no flag" code when the query
 * allows it. The list view filters in memory on each keystroke and sets its own exact height from
 * the visible window. The grid keeps its state in the container's tag, adds rows in batches across
 * animation frames, and rebuilds when a layout change alters its column count.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/** Responsive ISO-country picker with a blank value for countries without a flag. */
public final class CountryPickerView extends LinearLayout {
    /**
     * English display names keyed by code, shared by all instances. countryName fills it lazily,
     * and entries are never removed.
     */
    private static final ConcurrentHashMap<String, String> COUNTRY_NAMES = new ConcurrentHashMap<>();
    /**
     * Lowercased search text per code, filled by searchable. Only the compact grid uses it.
     */
    private static final ConcurrentHashMap<String, String> SEARCH_WORDS = new ConcurrentHashMap<>();

    /**
     * Every selectable code in sorted order. shown is the filtered subset and backs the adapter,
     * so each change to shown must be followed by notifyDataSetChanged.
     */
    private final ArrayList<String> all = new ArrayList<>();
    private final ArrayList<String> shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final LandscapeMetrics sizing;
    /**
     * Title row, kept so onMeasure can hide it when height is short.
     */
    private View heading;
    private final Rect visibleFrame = new Rect();
    /**
     * Last visible height seen by the global-layout listener. Layout is requested only when this
     * value changes, so the layout pass that follows does not trigger another one.
     */
    private int visibleHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener viewportListener = () -> {
        int height = availableHeight();
        if (height != visibleHeight) {
            visibleHeight = height;
            requestLayout();
        }
    };

    public CountryPickerView(Context context, String selected, Consumer<String> choose) {
        this(context, selected, choose, null);
    }

    /**
     * A non-null close adds a close button to the search row. Only the dialog factory passes one.
     */
    private CountryPickerView(Context context, String selected, Consumer<String> choose, Runnable close) {
        super(context);
        sizing = LandscapeMetrics.from(context);
        setOrientation(VERTICAL);
        // Every size goes through sizing.setup and then dp, so layout follows both the metrics
        // object and screen density.
        setPadding(dp(sizing.setup(4)), dp(sizing.setup(4)), dp(sizing.setup(4)), dp(sizing.setup(4)));
        setBackgroundColor(0xff141918);

        LinearLayout heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setBaselineAligned(false);
        heading.setPadding(dp(sizing.setup(12)), 0, dp(sizing.setup(12)), 0);
        TextView title = new TextView(context);
        title.setText("Country");
        title.setTypeface(ClubStyle.bold(context));
        title.setTextSize(sizing.content(17));
        title.setTextColor(0xffefe7d1);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        heading.addView(title, new LinearLayout.LayoutParams(0, dp(sizing.setup(48)), 1f));
        // Empty square spacer at the end of the title row.
        heading.addView(new View(context), new LinearLayout.LayoutParams(
                dp(sizing.setup(48)), dp(sizing.setup(48))));
        this.heading = heading;
        addView(heading);
        LinearLayout searchRow = new LinearLayout(context);
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint("Search country or code");
        search.setContentDescription("Search country or country code");
        search.setTextColor(0xffefe7d1);
        search.setHintTextColor(0xffaebbb2);
        search.setTypeface(ClubStyle.regular(context));
        search.setTextSize(sizing.content(16));
        search.setPadding(dp(sizing.setup(12)), 0, dp(sizing.setup(12)), 0);
        // The focused state gets a bordered surface. The empty state set must be added last,
        // because a StateListDrawable uses the first state that matches.
        StateListDrawable field = new StateListDrawable();
        field.addState(new int[] { android.R.attr.state_focused },
                MatchArchiveView.surface(context, 0xff070909, 0xff4f8066));
        field.addState(new int[0], MatchArchiveView.surface(context, 0xff070909));
        search.setBackground(field);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setTypeface(ClubStyle.regular(context));
        // No extract UI keeps the full-screen landscape editor from covering the list. The action
        // key shows Done.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(sizing.setup(48)), 1f));
        if (close != null) {
            ImageButton closeButton = new ImageButton(context);
            closeButton.setImageDrawable(new ControlIcon("close", 0xffc7464a));
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            closeButton.setContentDescription("Close Country");
            closeButton.setBackground(null);
            closeButton.setPadding(dp(sizing.setup(12)), dp(sizing.setup(12)),
                    dp(sizing.setup(12)), dp(sizing.setup(12)));
            closeButton.setOnClickListener(view -> close.run());
            searchRow.addView(closeButton, new LinearLayout.LayoutParams(
                    dp(sizing.setup(48)), dp(sizing.setup(48))));
        }
        // -1 is MATCH_PARENT.
        addView(searchRow, new LinearLayout.LayoutParams(-1, dp(sizing.setup(48))));

        // all must be filled before filter("") runs, since filter reads it.
        all.addAll(Countries.ORDERED);
        // The adapter is backed directly by shown. getView restyles every row, including recycled
        // ones, so a reused view never keeps another row's highlight or font.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, shown) {
            @Override public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The blank code renders as "No flag" through countryName.
                String code = getItem(position);
                row.setText(countryName(code));
                row.setTextColor(0xffefe7d1);
                // The highlight compares against the code given at construction. Tapping a row
                // does not move the highlight in this view.
                row.setTypeface(code.equals(selected) ? ClubStyle.bold(context)
                        : ClubStyle.regular(context));
                row.setBackground(ClubStyle.sideTabSurface(context, code.equals(selected), false,
                        0xff77bb91));
                row.setSelected(code.equals(selected));
                row.setIncludeFontPadding(false);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(dp(sizing.setup(48)));
                row.setTextSize(sizing.content(15));
                row.setPadding(dp(sizing.setup(12)), dp(sizing.setup(8)),
                        dp(sizing.setup(12)), dp(sizing.setup(8)));
                row.setMaxLines(2);
                return row;
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(0xff38423e));
        list.setDividerHeight(dp(1));
        list.setBackgroundColor(0xff141918);
        // The tapped position indexes shown, so the callback gets the filtered code, or the blank
        // code for no flag.
        list.setOnItemClickListener((parent, view, position, id) -> choose.accept(shown.get(position)));
        // Zero height with weight 1 lets the list take whatever space the heading and search row
        // leave inside the height set by onMeasure.
        addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // An empty query fills the list with the blank entry plus every code.
        filter("");
        // The container takes focus itself, so the search field is not focused first.
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public static AlertDialog dialog(Context context, String selected, Consumer<String> choose,
                                     Runnable clear) {
        // On tablets the window width is set each time the dialog starts. Other devices keep the
        // default width.
        AlertDialog dialog = new RemoteAlertDialog(context) {
            @Override protected void onStart() {
                super.onStart();
                if (LandscapeMetrics.from(context).tablet && getWindow() != null) {
                    getWindow().setLayout(ClubDialog.preferredWidth(context, 520),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        };
        // Hides the keyboard from whichever view has focus, then dismisses. Both callbacks run
        // this before handing off to the caller.
        Runnable closeKeyboard = () -> {
            View focused = dialog.getCurrentFocus();
            if (focused != null) {
                InputMethodManager input = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            dialog.dismiss();
        };
        CountryPickerView picker = new CountryPickerView(context, selected, code -> {
            closeKeyboard.run();
            choose.accept(code);
        }, () -> {
            closeKeyboard.run();
            clear.run();
        });
        // Zero spacing lets the picker's own padding and background fill the dialog.
        dialog.setView(picker, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * The visible frame shrinks when the keyboard is shown. If the frame is not yet known (height
     * 0), the display height is used instead.
     */
    private int availableHeight() {
        getWindowVisibleDisplayFrame(visibleFrame);
        int screen = getResources().getDisplayMetrics().heightPixels;
        return visibleFrame.height() > 0 ? Math.min(screen, visibleFrame.height()) : screen;
    }

    /**
     * Always measures to an exact height. That height is the smaller of the visible height and the
     * parent's limit, capped at 292 scaled dp. Example with density 2 and setup returning its
     * input: visible 900px and parent AT_MOST 700 gives available 700. That is at least 400, so
     * the heading shows, and the capped height is min(584, 700) = 584. With the keyboard up and
     * visible 350, the heading is hidden and the height becomes 350.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = availableHeight();
        // An UNSPECIFIED spec carries no usable size, so only then is the parent's size ignored.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            available = Math.min(available, MeasureSpec.getSize(heightMeasureSpec));
        }
        heading.setVisibility(available < dp(sizing.setup(200)) ? GONE : VISIBLE);
        int capped = Math.min(dp(sizing.setup(292)), Math.max(0, available));
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(capped, MeasureSpec.EXACTLY));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so a detached picker stops
        // reacting to window changes.
        getViewTreeObserver().addOnGlobalLayoutListener(viewportListener);
    }

    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(viewportListener);
        super.onDetachedFromWindow();
    }

    /**
     * Rebuilds shown from all. The query is trimmed and lowercased. The blank entry stays when the
     * query is empty or is a substring of "no flag", such as "no" or "flag". Each code is matched
     * against its English name, the code itself, its Russian display name and the home-nation
     * alias, all lowercased. So "gb-eng", "england" and "англия" all find England. An empty query
     * matches every code.
     */
    private void filter(String value) {
        String query = value.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        if (query.isEmpty() || "no flag".contains(query)) shown.add("");
        for (String code : all) {
            String searchable = (countryName(code) + " " + code + " "
                    + new Locale("", code).getDisplayCountry(new Locale("ru")) + " "
                    + sportingSearch(code)).toLowerCase(Locale.ROOT);
            if (searchable.contains(query)) shown.add(code);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Four subdivision codes get fixed names before any locale lookup. Null or empty gives "No
     * flag". Any other code gets its English display name from Locale, cached after the first
     * call.
     */
    public static String countryName(String code) {
        if ("GB-ENG".equals(code)) return "England";
        if ("GB-SCT".equals(code)) return "Scotland";
        if ("GB-WLS".equals(code)) return "Wales";
        if ("GB-NIR".equals(code)) return "Northern Ireland";
        return code == null || code.isEmpty() ? "No flag" : COUNTRY_NAMES.computeIfAbsent(code,
                unicode -> new Locale("", unicode).getDisplayCountry(Locale.ENGLISH));
    }

    /**
     * Same text that filter builds, but computed once per code and cached.
     */
    private static String searchable(String code) {
        return SEARCH_WORDS.computeIfAbsent(code, c ->
                (countryName(c) + " " + c + " "
                        + new Locale("", c).getDisplayCountry(new Locale("ru")) + " "
                        + sportingSearch(c)).toLowerCase(Locale.ROOT));
    }

    /** Number of grid columns (1 to 6) that fit the container width. */
    private static int compactColumns(LinearLayout container, float scale) {
        float density = container.getResources().getDisplayMetrics().density;
        int width = container.getWidth();
        // Before the container has been laid out its width is 0. In that case the width is
        // estimated from the screen width in dp minus 32, capped at 620 times scale, and converted
        // to pixels.
        if (width <= 0) {
            int screen = container.getResources().getConfiguration().screenWidthDp;
            int screenCap = Math.round(Math.min(620f * scale, screen - 32) * density);
            width = screenCap;
        }
        // Columns are (width − 8·scale·density) / (132·scale·density), clamped to 1–6. Example
        // with scale 1 and density 2: a width of 1080 gives 1064/264 = 4.03, so 4 columns. A width
        // of 600 gives 2.
        return Math.max(1, Math.min(6,
                (int) ((width - 8f * scale * density) / (scale * 132f * density))));
    }

    /**
     * Moves the highlight in place without rebuilding. It does nothing unless fillCompact filled
     * this container. It also stores the choice in the grid state, so a later rebuild keeps it. A
     * null selection matches the blank cell's tag.
     */
    static void updateCompactSelection(LinearLayout container, String selectedCountry) {
        Object tag = container.getTag();
        if (!(tag instanceof CompactGrid)) return;
        ((CompactGrid) tag).selected = selectedCountry;
        String selectedTag = "country-choice:" + (selectedCountry == null ? "" : selectedCountry);
        for (int rowIndex = 0; rowIndex < container.getChildCount(); rowIndex++) {
            // Children that are not ViewGroups, such as a plain empty-result view, are skipped.
            if (!(container.getChildAt(rowIndex) instanceof ViewGroup)) continue;
            ViewGroup line = (ViewGroup) container.getChildAt(rowIndex);
            for (int cell = 0; cell < line.getChildCount(); cell++) {
                View child = line.getChildAt(cell);
                child.setSelected(selectedTag.equals(child.getTag()));
            }
        }
    }

    /**
     * Builds a new instance for each cell, since a drawable tracks the state of the view it is
     * attached to. The selected entry must come before the empty default.
     */
    private static Drawable compactSurface(Context context, float scale) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_selected },
                ClubStyle.sideTabSurface(context, true, false, 0xff77bb91));
        states.addState(new int[0], ClubStyle.sideTabSurface(context, false, false, 0xff77bb91));
        return states;
    }

    static void fillCompact(LinearLayout container, String query, String selectedCountry,
                            Consumer<String> chooseCountry, Runnable afterSelection) {
        // The plain grid uses a 23 dp flag slot; the setup variant passes 20.
        fillCompact(container, query, selectedCountry, chooseCountry, afterSelection, 23);
    }

    static void fillSetupCompact(LinearLayout container, String query, String selectedCountry,
                                 Consumer<String> chooseCountry, Runnable afterSelection) {
        fillCompact(container, query, selectedCountry, chooseCountry, afterSelection, 20);
    }

    private static void fillCompact(LinearLayout container, String query, String selectedCountry,
                                    Consumer<String> chooseCountry, Runnable afterSelection,
                                    int flagIconWidthDp) {
        Context context = container.getContext();
        float scale = LandscapeMetrics.from(context).setupScale;
        float density = context.getResources().getDisplayMetrics().density;
        Function<Float, Integer> px = value -> Math.round(value * scale * density);
        String search = query.trim().toLowerCase(Locale.ROOT);
        ArrayList<String> choices = new ArrayList<>();
        List<String> availableCountries = Countries.ORDERED;
        // This grid also accepts the Russian phrase for "no flag" as a match for the blank entry.
        if (search.isEmpty() || "no flag".contains(search) || "без флага".contains(search)) {
            choices.add("");
        }
        // With no query, the blank entry is followed by the selected country and then a fixed list
        // of codes. Null, empty, duplicate and unlisted codes are skipped. Example: selected "FR",
        // with every code listed, gives blank, FR, KZ, RU, GB-ENG, GB-SCT, GB-WLS, CN, then the
        // rest in sorted order.
        if (search.isEmpty()) {
            String[] starred = { selectedCountry, "KZ", "RU", "GB-ENG", "GB-SCT", "GB-WLS", "CN" };
            for (String code : starred) {
                if (code != null && !code.isEmpty() && !choices.contains(code)
                        && availableCountries.contains(code)) choices.add(code);
            }
        }
        // Remaining matches follow in sorted order. contains skips codes already pinned above.
        for (String code : availableCountries) {
            if (!search.isEmpty() && !searchable(code).contains(search)) continue;
            if (!choices.contains(code)) choices.add(code);
        }
        int columns = compactColumns(container, scale);
        Object currentTag = container.getTag();
        // The layout-change listener is attached only on the first fill, while the tag is not yet
        // a CompactGrid. It reads the state from the tag each time, so later fills do not need to
        // register it again.
        if (!(currentTag instanceof CompactGrid)) {
            container.addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        Object tag = container.getTag();
                        if (!(tag instanceof CompactGrid)) return;
                        CompactGrid state = (CompactGrid) tag;
                        int nextColumns = compactColumns(container,
                                LandscapeMetrics.from(container.getContext()).setupScale);
                        if (nextColumns != state.columns) {
                            // The rebuild is posted so it runs after the current layout pass, not
                            // inside it. The tag check drops it if a newer fill has replaced this
                            // state in the meantime.
                            container.post(() -> {
                                if (container.getTag() == state) {
                                    fillCompact(container, state.query, state.selected,
                                            state.choose, state.feedback, state.flagWidth);
                                }
                            });
                        }
                    });
        }
        CompactGrid current = new CompactGrid(
                query, selectedCountry, chooseCountry, afterSelection, columns, flagIconWidthDp);
        // The new state becomes the tag before the old views are removed. Batches still queued
        // from earlier fills compare the tag with their own state and stop.
        container.setTag(current);
        container.removeAllViews();
        container.setPadding(px.apply(4f), px.apply(1f), px.apply(4f), px.apply(1f));
        // Each run adds up to six rows (columns × 6 cells) and then requeues itself for the next
        // animation frame. next and line carry over between runs. Example: 4 columns and 200
        // choices take 9 runs, eight of 24 cells and a last one of 8.
        Runnable addBatch = new Runnable() {
            int next;
            LinearLayout line;

            @Override public void run() {
                if (container.getTag() != current) return;
                int batchLimit = Math.min(choices.size(), next + columns * 6);
                while (next < batchLimit) {
                    // A new 32 scaled-dp row starts whenever next is a multiple of columns.
                    if (next % columns == 0) {
                        line = new LinearLayout(context);
                        line.setBaselineAligned(false);
                        container.addView(line, new LinearLayout.LayoutParams(
                                -1, px.apply(32f)));
                    }
                    String code = choices.get(next);
                    PlayerNameView cell = new PlayerNameView(
                            context, countryName(code).toUpperCase(Locale.ENGLISH), code, 12, true);
                    cell.setMaxLines(1);
                    cell.setContentScale(scale);
                    cell.setFlagWidthDp(flagIconWidthDp);
                    cell.setFixedFlagSlot(true);
                    cell.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    // This tag format is what updateCompactSelection looks for.
                    cell.setTag("country-choice:" + code);
                    cell.setSelected(code.equals(current.selected));
                    cell.setBackground(compactSurface(context, scale));
                    cell.setPadding(px.apply(8f), 0, px.apply(8f), 0);
                    cell.setTextColor(new ColorStateList(
                            new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
                            new int[] { 0xffefe7d1, 0xffaebbb2 }));
                    cell.setContentDescription("Select " + countryName(code));
                    cell.setHapticFeedbackEnabled(false);
                    // Taps are ignored while the container is disabled. Otherwise afterSelection
                    // runs first, then the highlight moves in place, then the code is reported.
                    cell.setOnClickListener(view -> {
                        if (!container.isEnabled()) return;
                        if (afterSelection != null) afterSelection.run();
                        updateCompactSelection(container, code);
                        chooseCountry.accept(code);
                    });
                    LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(
                            0, -1, 1f);
                    // Every cell after the first in a row gets a 6 dp left gap.
                    if (next % columns != 0) cellLayout.leftMargin = px.apply(6f);
                    line.addView(cell, cellLayout);
                    next++;
                }
                if (next < choices.size()) {
                    container.postOnAnimation(this);
                } else if (!choices.isEmpty()) {
                    // Pads a short last row with weighted blank views, so its cells match the
                    // width of full rows. Example: 10 choices in 4 columns leaves 2, so two
                    // fillers are added. A remainder of 0 adds none.
                    int emptyCells = choices.size() % columns;
                    for (int cell = emptyCells; cell > 0 && cell < columns; cell++) {
                        LinearLayout.LayoutParams weightedHolder =
                                new LinearLayout.LayoutParams(0, -1, 1f);
                        weightedHolder.leftMargin = px.apply(6f);
                        line.addView(new View(context), weightedHolder);
                    }
                }
            }
        };
        // The first batch runs at once, so the first rows appear without waiting a frame.
        addBatch.run();
        // With no choices, the batch adds nothing and a disabled label is shown instead.
        if (choices.isEmpty()) {
            SetupControls.CentredButton empty = new SetupControls.CentredButton(context);
            empty.setText("NO COUNTRIES FOUND");
            empty.setTextSize(12f * scale);
            empty.setTextColor(0xffaebbb2);
            empty.setBackgroundColor(0);
            empty.setEnabled(false);
            container.addView(empty, new LinearLayout.LayoutParams(-1, px.apply(36f)));
        }
    }

    /** Russian search aliases for the UK home nations. */
    private static String sportingSearch(String code) {
        // Every other code adds an empty alias.
        if ("GB-ENG".equals(code)) return "Англия";
        if ("GB-SCT".equals(code)) return "Шотландия";
        if ("GB-WLS".equals(code)) return "Уэльс";
        if ("GB-NIR".equals(code)) return "Северная Ирландия";
        return "";
    }

    /**
     * Holder class, so the sorted list is built on first use of Countries rather than when the
     * outer class loads.
     */
    private static final class Countries {
        static final List<String> ORDERED = ordered();
        private static List<String> ordered() {
            ArrayList<String> values = new ArrayList<>();
            Collections.addAll(values, MatchEngine.flagCountryCodes());
            // Sorted by English name, so GB-ENG sorts as "England". The result cannot be modified.
            values.sort(Comparator.comparing(CountryPickerView::countryName));
            return Collections.unmodifiableList(values);
        }
    }

    /**
     * Grid state stored in the container's tag. It holds everything a rebuild needs plus the
     * column count that was used. selected is the only field that changes after construction.
     */
    private static final class CompactGrid {
        final String query;
        String selected;
        final Consumer<String> choose;
        final Runnable feedback;
        final int columns;
        final int flagWidth;

        CompactGrid(String query, String selected, Consumer<String> choose, Runnable feedback,
                    int columns, int flagWidth) {
            this.query = query;
            this.selected = selected;
            this.choose = choose;
            this.feedback = feedback;
            this.columns = columns;
            this.flagWidth = flagWidth;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 48 at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
