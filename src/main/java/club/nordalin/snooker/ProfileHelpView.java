/*
 * Builds the Help pane. On the left are a search field, a breadcrumb and a scrolling list; on the
 * right are a guide heading with step buttons, a screenshot plate and scrolling notes. Shared
 * fields drive everything: topic, guideIndex, stepIndex, query and resultLimit. select writes the
 * indices, display repaints the right column from them, and refreshList rebuilds the left list
 * from scratch. Whether query is empty and whether topic is set decide which of three list modes
 * appears. An enlarged screenshot dialog shows the same step, and display mirrors each step change
 * into it while it is open.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

// The Help pane: topics and search on the left, the selected instruction's
// screenshot and text on the right.
final class ProfileHelpView extends LinearLayout {
    /**
     * Run by tap() for each deliberate user action; a null value is allowed and simply skipped.
     */
    private final Runnable feedback;
    /**
     * Every size and text size passes through content(), so both dp() and text() depend on it.
     */
    private final LandscapeMetrics metrics;
    private final EditText search;
    private final Button clear;
    private final TextView breadcrumb;
    private final ScrollView listScroll;
    private final LinearLayout list;
    private final TextView heading;
    private final TextView caption;
    private final TextView instruction;
    private final TextView count;
    /**
     * prev and next are enabled and dimmed by display according to the current step's position in
     * its guide.
     */
    private final Button prev;
    private final Button next;
    private final HelpPlate plate;    // the big plate, docked in this pane
    private final ScrollView notes;  // scrolls the step's caption and instruction

    /**
     * Only the constructor's default, topics() and an overview topic row write this; the list mode
     * depends on it only while query is empty.
     */
    private int topic = -1;          // -1 overview, else a HelpLibrary.TOPICS index
    /**
     * guideIndex and stepIndex index HelpLibrary.GUIDES and that guide's steps. Both start at 0,
     * so the pane opens on the first step of the first guide, and only select changes them.
     */
    private int guideIndex;
    private int stepIndex;
    /**
     * Caps how many search hits are listed. It grows by 12 per "More results" tap and returns to
     * 12 on every text change.
     */
    private int resultLimit = 12;
    /**
     * Trimmed search text; empty means the list shows topics or a topic's guides instead of hits.
     */
    private String query = "";
    /**
     * The open enlarged dialog or null. openScreen refuses to open a second one while it is set,
     * and the dismiss listener clears it.
     */
    private Dialog modal;
    private HelpPlate enlarged;      // non-null only while the enlarged view shows
    /**
     * Set together with enlarged and cleared with it on dismiss; display writes the step counter
     * and text here.
     */
    private TextView enlargedCaption;

    /**
     * Builds the whole view tree once. It ends by calling display and then refreshList(true), so
     * the right column and the overview list both show the initial state before the first layout.
     */
    ProfileHelpView(Context context, LandscapeMetrics metrics, Runnable feedback) {
        super(context);
        this.metrics = metrics;
        this.feedback = feedback;
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        setTag("help-guide");
        // Focusable in touch mode so hideKeyboard can hand focus back to the pane itself after
        // clearing it from the search field.
        setFocusableInTouchMode(true);
        requestFocus();

        LinearLayout left = column();
        left.setPadding(0, 0, dp(8), 0);
        // Zero base widths with weights 0.31 and 0.69 split the pane's width between the two
        // columns regardless of their content.
        addView(left, new LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0.31f));

        LinearLayout searchRow = row();
        searchRow.setBackground(ClubStyle.tabSurface(context, false));
        left.addView(searchRow, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(36)));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setTextSize(metrics.content(13));
        search.setTypeface(ClubStyle.regular(context));
        search.setTextColor(0xFFEFE7D1);
        search.setHintTextColor(0xFFAEBBB2);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setIncludeFontPadding(false);
        search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        search.setPadding(dp(8), 0, 0, 0);
        search.setHint("Search help");
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        search.setTag("help-search");
        search.setContentDescription("Search help by word");
        searchRow.addView(search, new LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));
        // Emptying the text fires the TextWatcher, which clears the query and rebuilds the list in
        // its non-search mode.
        clear = button("close", "Clear search", () -> {
            search.setText("");
            hideKeyboard();
        });
        searchRow.addView(clear, new LayoutParams(dp(32), FrameLayout.LayoutParams.MATCH_PARENT));
        // Starts hidden; refreshList shows it whenever the query is non-empty.
        clear.setVisibility(GONE);

        // In the overview the line names the topics; inside a topic or a
        // search it becomes the route back to them.
        breadcrumb = text(12, 0xFF77BB91, true);
        breadcrumb.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        breadcrumb.setPadding(dp(6), 0, 0, 0);
        breadcrumb.setSingleLine();
        breadcrumb.setTag("help-topics");
        breadcrumb.setOnClickListener(v -> {
            tap();
            topics();
        });
        left.addView(breadcrumb, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(31)));

        listScroll = new ScrollView(context);
        listScroll.setFillViewport(false);
        listScroll.setVerticalScrollBarEnabled(true);
        listScroll.setNestedScrollingEnabled(true);
        left.addView(listScroll, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        list = column();
        listScroll.addView(list);

        View divider = new View(context);
        divider.setBackgroundColor(0xFF38423E);
        // Math.max keeps the divider at least one pixel wide when dp(1) rounds down to zero.
        addView(divider, new LayoutParams(Math.max(1, dp(1)), FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout right = column();
        right.setPadding(dp(9), 0, 0, 0);
        addView(right, new LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0.69f));

        LinearLayout nav = row();
        right.addView(nav, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(34)));
        heading = text(15, 0xFFEFE7D1, true);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        heading.setSingleLine();
        // Long guide names shrink from the scaled 15 down to 9 in steps of 1, with unit 2 being
        // scaled pixels, instead of being cut off.
        heading.setAutoSizeTextTypeUniformWithConfiguration(9, metrics.content(15), 1, 2);
        nav.addView(heading, new LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f));
        prev = button("back", "Previous instruction", () -> move(-1));
        next = button("right", "Next instruction", () -> move(1));
        nav.addView(prev, new LayoutParams(dp(34), FrameLayout.LayoutParams.MATCH_PARENT));
        count = text(11, 0xFFAEBBB2, false);
        count.setGravity(Gravity.CENTER);
        nav.addView(count, new LayoutParams(dp(36), FrameLayout.LayoutParams.MATCH_PARENT));
        nav.addView(next, new LayoutParams(dp(34), FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout plateHolder = new FrameLayout(context);
        right.addView(plateHolder, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Shares actions(), so choosing an action on the docked plate selects that step within the
        // current guide.
        plate = new HelpPlate(context, false, actions());
        plate.setTag("help-screen");
        plateHolder.addView(plate, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Overlays the plate's top-right corner in the same FrameLayout and opens the same dialog
        // as the plate's own expand callback.
        Button expandButton = button("plus", "Enlarge screenshot", this::openScreen);
        expandButton.setBackground(ClubStyle.tabSurface(context, false));
        plateHolder.addView(expandButton, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.TOP | Gravity.END));

        notes = new ScrollView(context);
        notes.setNestedScrollingEnabled(true);
        // The notes wrap their content while the plate holder takes weight 1, so the plate gets
        // whatever height the caption and instruction leave.
        right.addView(notes, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout notesColumn = column();
        notesColumn.setPadding(0, dp(3), dp(2), dp(2));
        notes.addView(notesColumn);
        caption = text(14, 0xFFEFE7D1, true);
        caption.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        notesColumn.addView(caption, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        instruction = text(13, 0xFFAEBBB2, false);
        instruction.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        notesColumn.addView(instruction, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Fires on every keystroke and on the programmatic clear. Trimming makes
                // whitespace-only input count as empty, and each change resets the limit and
                // scrolls the list to the top.
                query = value.toString().trim();
                resultLimit = 12;
                refreshList(true);
            }

            public void afterTextChanged(Editable value) {
            }
        });
        search.setOnEditorActionListener((view, action, event) -> {
            // Accepts either the IME search action or an Enter key. Anything else returns false so
            // the field's default handling runs.
            if (action != EditorInfo.IME_ACTION_SEARCH
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            // A hardware Enter sends both down and up. Acting only on ACTION_UP, or on a null
            // event from the IME action, runs the jump once, while returning true also consumes
            // the down event.
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                hideKeyboard();
                List<HelpLibrary.Hit> hits = HelpLibrary.search(query);
                if (!hits.isEmpty()) {
                    HelpLibrary.Hit first = hits.get(0);
                    // Jumps to the best hit without tap feedback; with no hits, only the keyboard
                    // closes.
                    select(first.guide, first.step, false);
                }
            }
            return true;
        });

        display();
        refreshList(true);
    }

    /**
     * Both the docked and the enlarged plate receive their own callback object. choose keeps the
     * current guide and switches to the given step, and expand goes through openScreen's guard
     * against a second dialog.
     */
    private HelpPlate.Actions actions() {
        return new HelpPlate.Actions() {
            public void choose(int actionIndex) {
                select(guideIndex, actionIndex, true);
            }

            public void expand() {
                openScreen();
            }
        };
    }

    // The breadcrumb escapes the topic drill-down and the search alike, so
    // it is always a way home.
    private void topics() {
        // The selected guide and step are left untouched, so the right column keeps showing what
        // was last opened.
        hideKeyboard();
        topic = -1;
        // Emptying the text triggers the TextWatcher's rebuild, so the direct call is needed only
        // when the query was already empty; either way the list is rebuilt exactly once.
        if (!query.isEmpty()) search.setText("");
        else refreshList(true);
    }

    /**
     * Modes are tested in order: a non-empty query lists hits, otherwise topic -1 lists topics,
     * otherwise the guides of the chosen topic. scrollToTop is false when the rebuild should keep
     * the reader's place.
     */
    private void refreshList(boolean scrollToTop) {
        list.removeAllViews();
        clear.setVisibility(query.isEmpty() ? GONE : VISIBLE);
        if (!query.isEmpty()) {
            List<HelpLibrary.Hit> hits = HelpLibrary.search(query);
            // The count is of all hits, not of the rows shown; with 30 hits the line reads 30
            // FOUND while only 12 rows appear at first.
            breadcrumb.setText("‹  TOPICS    ·    " + hits.size() + " FOUND");
            breadcrumb.setContentDescription("All topics, " + hits.size() + " matching instructions");
            if (hits.isEmpty()) {
                TextView message = text(12, 0xFFAEBBB2, false);
                message.setText("No matches. Try a player, action or button name.");
                message.setPadding(dp(6), dp(6), dp(6), dp(6));
                list.addView(message);
            }
            // With 30 hits and a limit of 12, rows 0 to 11 appear plus "More results". After two
            // more taps the limit is 36, all 30 appear and the More row is gone.
            for (int i = 0; i < Math.min(resultLimit, hits.size()); i++) {
                HelpLibrary.Hit hit = hits.get(i);
                HelpLibrary.Guide guide = HelpLibrary.GUIDES[hit.guide];
                item(guide.steps[hit.step].title, guide.name,
                    hit.guide == guideIndex && hit.step == stepIndex, () -> {
                        hideKeyboard();
                        select(hit.guide, hit.step, true);
                    });
            }
            if (hits.size() > resultLimit) {
                item("More results", "", false, () -> {
                    resultLimit += 12;
                    // Passing false keeps the scroll position, so the newly added rows continue
                    // below the ones already read.
                    refreshList(false);
                });
            }
        } else if (topic < 0) {
            // Overview: the corpus as topics, each opening onto its own
            // instructions rather than one endless scroll of everything.
            breadcrumb.setText("HELP TOPICS");
            breadcrumb.setContentDescription("Help topics");
            for (int i = 0; i < HelpLibrary.TOPICS.length; i++) {
                final int topicIndex = i;
                item(HelpLibrary.TOPICS[i], "", false, () -> {
                    topic = topicIndex;
                    int first = 0;
                    // Land on the topic's first instruction.
                    for (int g = 0; ; g++) if (HelpLibrary.GUIDES[g].topic == topicIndex) {
                        first = g;
                        break;
                    }
                    // topic was set first, so the list rebuilt inside select is already the
                    // topic's guide list.
                    select(first, 0, true);
                    // select rebuilds without scrolling, so the jump to the top happens here for
                    // the fresh topic list.
                    listScroll.scrollTo(0, 0);
                });
            }
        } else {
            breadcrumb.setText("‹  ALL TOPICS");
            breadcrumb.setContentDescription("Back to all topics");
            for (int i = 0; i < HelpLibrary.GUIDES.length; i++) {
                HelpLibrary.Guide guide = HelpLibrary.GUIDES[i];
                if (guide.topic != topic) continue;
                final int targetGuide = i;
                // Opens the guide at its first step; the row of the guide now displayed is
                // highlighted.
                item(guide.name, "", i == guideIndex, () -> select(targetGuide, 0, true));
            }
        }
        if (scrollToTop) listScroll.scrollTo(0, 0);
    }

    // A list row: the title, then an optional context line (the guide name
    // for a search hit).
    private void item(String title, String subtitle, boolean current, Runnable action) {
        LinearLayout row = column();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Rows with a subtitle get a taller minimum height, 43 against 34, to fit the second line.
        row.setMinimumHeight(dp(subtitle.isEmpty() ? 34 : 43));
        row.setPadding(dp(7), dp(4), dp(6), dp(4));
        row.setBackground(ClubStyle.sideTabSurface(getContext(), current, false, 0xFF77BB91));
        row.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        // The spoken label joins title and subtitle, for example a step title followed by its
        // guide name.
        row.setContentDescription(subtitle.isEmpty() ? title : title + ", " + subtitle);
        TextView name = text(12, current ? 0xFFEFE7D1 : 0xFFAEBBB2, true);
        name.setText(title);
        row.addView(name);
        if (!subtitle.isEmpty()) {
            TextView guide = text(10, 0xFFAEBBB2, false);
            guide.setText(subtitle);
            row.addView(guide);
        }
        LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(2);
        list.addView(row, params);
    }

    /**
     * Indices are not range-checked here; callers pass values taken from GUIDES or from move's
     * bounds check. Only tapped selections run the feedback, so the Enter-key jump stays silent.
     */
    private void select(int selectedGuide, int selectedStep, boolean tapped) {
        guideIndex = selectedGuide;
        stepIndex = selectedStep;
        if (tapped) tap();
        display();
        refreshList(false);
    }

    private void display() {
        // Both lookups use the current indices. For stepIndex 2 in a five-step guide the counter
        // reads "3 / 5" and both buttons are enabled; on stepIndex 4, next is disabled because 5 <
        // 5 fails.
        HelpLibrary.Guide guide = HelpLibrary.GUIDES[guideIndex];
        HelpLibrary.Step currentStep = guide.steps[stepIndex];
        heading.setText(guide.name.toUpperCase(Locale.ENGLISH));
        caption.setText(currentStep.title);
        instruction.setText(currentStep.body);
        count.setText((stepIndex + 1) + " / " + guide.steps.length);
        plate.bind(guide, stepIndex);
        // Resets the notes scroll so a long previous instruction doesn't leave the new one
        // scrolled partway down.
        notes.scrollTo(0, 0);
        enable(prev, stepIndex > 0);
        enable(next, stepIndex + 1 < guide.steps.length);
        if (enlarged != null) {
            // A step change while the enlarged view is open must mirror
            // into it, never waiting for close to catch up.
            enlarged.bind(guide, stepIndex);
            // For example "3 / 5   title   ·   body", putting counter, title and instruction on
            // one centred line under the enlarged plate.
            enlargedCaption.setText((stepIndex + 1) + " / " + guide.steps.length + "   " + currentStep.title
                + "   ·   " + currentStep.body);
        }
    }

    private void move(int direction) {
        HelpLibrary.Guide guide = HelpLibrary.GUIDES[guideIndex];
        int target = stepIndex + direction;
        // Out-of-range targets are ignored. Stepping back from the first step or forward from the
        // last does nothing, even when called from the dialog's buttons, which are never disabled.
        if (target >= 0 && target < guide.steps.length) select(guideIndex, target, true);
    }

    private void enable(View view, boolean value) {
        view.setEnabled(value);
        // Disabled buttons are dimmed to 30% opacity as the visual cue.
        view.setAlpha(value ? 1f : .30f);
    }

    private void openScreen() {
        // Blocks a second dialog when both the plus button and the plate's expand fire; modal is
        // set before show, so the guard already holds while the dialog is being built.
        if (modal != null) return;
        tap();
        hideKeyboard();
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modal = dialog;
        LinearLayout root = column();
        root.setPadding(dp(8), dp(4), dp(8), dp(4));
        root.setBackgroundColor(0xFF0B1110);
        LinearLayout title = row();
        root.addView(title, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(42)));
        TextView label = text(15, 0xFFEFE7D1, true);
        // Set only here. move and choose keep guideIndex, so steps changed from inside the dialog
        // stay in the guide this label names.
        label.setText(HelpLibrary.GUIDES[guideIndex].name);
        title.addView(label, new LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button previousEnlarged = button("back", "Previous enlarged instruction", () -> move(-1));
        Button nextEnlarged = button("right", "Next enlarged instruction", () -> move(1));
        title.addView(previousEnlarged, new LayoutParams(dp(45), FrameLayout.LayoutParams.MATCH_PARENT));
        title.addView(nextEnlarged, new LayoutParams(dp(45), FrameLayout.LayoutParams.MATCH_PARENT));
        // Closing goes through dismiss, whose listener clears the three dialog fields.
        title.addView(button("close", "Close enlarged screen", dialog::dismiss), new LayoutParams(dp(45), FrameLayout.LayoutParams.MATCH_PARENT));

        enlarged = new HelpPlate(getContext(), true, actions());
        enlarged.setTag("help-enlarged-screen");
        root.addView(enlarged, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        enlargedCaption = text(14, 0xFFEFE7D1, false);
        enlargedCaption.setGravity(Gravity.CENTER);
        root.addView(enlargedCaption, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        // Clearing enlarged stops display from writing into the discarded views, and clearing
        // modal lets openScreen open again.
        dialog.setOnDismissListener(value -> {
            modal = null;
            enlarged = null;
            enlargedCaption = null;
        });
        dialog.show();
        // The window is adjusted after show(); getWindow may return null, so the full-screen
        // layout and immersive mode apply only when a window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xFF0B1110));
            window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            NavigationMotion.immersive(window);
        }
        // enlarged is now non-null, so this display call binds the enlarged plate and fills its
        // caption for the current step.
        display();
    }

    // Back steps out of a drill-down before it leaves Help altogether.
    boolean backWithinHelp() {
        // Returns false only on the plain overview with no query, leaving the caller to exit Help.
        // Otherwise it returns to the topics and consumes the back press.
        if (query.isEmpty() && topic < 0) return false;
        topics();
        return true;
    }

    // True while the search field holds focus.
    boolean editingSearch() {
        return search.hasFocus();
    }

    private void hideKeyboard() {
        // Does nothing unless the search field has focus, so taps elsewhere never steal focus or
        // poke the input method.
        if (!search.hasFocus()) return;
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        // Focus moves to the pane itself, which was made focusable in touch mode, so the field
        // does not immediately take it back.
        requestFocus();
    }

    private void tap() {
        if (feedback != null) feedback.run();
    }

    private int dp(int value) {
        // The value is first scaled by metrics.content, then converted to pixels by
        // MatchArchiveView.dp.
        return MatchArchiveView.dp(getContext(), metrics.content(value));
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(getContext());
        value.setOrientation(VERTICAL);
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(getContext());
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setBaselineAligned(false);
        return value;
    }

    private TextView text(int sp, int color, boolean bold) {
        TextView value = new TextView(getContext());
        value.setTextSize(metrics.content(sp));
        value.setTextColor(color);
        value.setIncludeFontPadding(false);
        Context context = getContext();
        value.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        return value;
    }

    private Button button(String icon, String description, Runnable action) {
        // Icon-only buttons.
        SetupControls.CentredButton result = new SetupControls.CentredButton(getContext());
        result.icon(icon);
        result.setText("");
        result.setTextColor(0xFFEFE7D1);
        result.setPadding(0, 0, 0, 0);
        // Zeroed minimum sizes let the layout params alone set each icon button's size, such as
        // the 28 by 28 expand button.
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setBackground(null);
        result.setContentDescription(description);
        result.setForeground(ProfilePressFeedback.surface(getContext()));
        result.setOnClickListener(view -> action.run());
        return result;
    }

    // A standalone sample match between two players with a few innings
    // logged; it never touches the live match.
    static MatchEngine exampleMatch() {
        // A one-element array acts as a mutable clock for the lambda, since captured locals must
        // be effectively final. It starts at 1,000,000 and advances before every pot, so each shot
        // gets a distinct time.
        long[] milliseconds = new long[] {1_000_000L};
        MatchEngine engine = new MatchEngine(
            new String[][] {{"PLAYER ONE"}, {"PLAYER TWO"}},
            MatchEngine.Mode.SNOOKER, MatchEngine.Format.BEST_OF, 5,
            15, 0, () -> milliseconds[0], 3);
        engine.play();
        // The first player pots twelve times over 234,000 ms (6 × 39,000), then 15,000 ms pass
        // before the switch.
        for (int i = 0; i < 6; i++) {
            milliseconds[0] += 18_000L;
            engine.pot(1);
            milliseconds[0] += 21_000L;
            engine.pot(7);
        }
        milliseconds[0] += 15_000L;
        engine.switchPlayer();
        // The second player pots eight times over 164,000 ms (4 × 41,000); after the final 12,000
        // ms and switch, the clock ends at 1,425,000.
        for (int i = 0; i < 4; i++) {
            milliseconds[0] += 22_000L;
            engine.pot(1);
            milliseconds[0] += 19_000L;
            engine.pot(7);
        }
        milliseconds[0] += 12_000L;
        engine.switchPlayer();
        return engine;
    }

    // True while the enlarged screenshot dialog is showing and its window
    // holds focus.
    boolean hasFeedbackFocus() {
        // The checks are ordered so a null modal or a null window short-circuits before
        // getDecorView is reached.
        return modal != null && modal.isShowing()
            && modal.getWindow() != null
            && modal.getWindow().getDecorView().hasWindowFocus();
    }

    @Override protected void onDetachedFromWindow() {
        // Dismissing here keeps the dialog from outliving the pane whose fields it reads and
        // writes.
        if (modal != null) modal.dismiss();
        super.onDetachedFromWindow();
    }
}
