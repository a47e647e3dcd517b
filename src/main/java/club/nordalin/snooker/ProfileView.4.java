package club.nordalin.snooker;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final LandscapeMetrics metrics;
    private final ScrollView scroll;
    private final LinearLayout body;
    private TextView connection;
    private TextView connectionDetail;
    private LinearLayout accountColumns;
    private LinearLayout balancedPanel;
    private TextView demoHeading;
    private TextView largeDemoHeading;
    private ScoreboardStylePreview styleDemo;
    private ScoreboardStylePreview largeDemo;
    private View colorCopy;
    private FrameLayout profilePreviewBox;
    private Dialog previewDialog;
    private int previewScene;
    private long previewEpochMs = System.currentTimeMillis();
    private String demoTheme;
    private Button colorElement;
    private ImageView pointerStyleAction;
    private LinearLayout colorControls;
    private LinearLayout pointerChoices;
    private ClubDialog pointerDialog;
    private ClubDialog colorCodeDialog;
    private String customPointer = "triangle";
    private String customBase = "club";
    private int[] resetColors;
    private SeekBar[] colorChannels;
    private TextView colorValue;
    private int selectedColor;
    private boolean adjustingColor;
    private boolean busy;
    private boolean editing;
    private boolean editingTheme;
    private int[] customColors;
    private final ArrayList<View> actions = new ArrayList<>();

    private void selectPreviewScene(int scene) {
        previewScene = scene;
        // Both previews restart the scene from the same timestamp, so they stay in step.
        previewEpochMs = System.currentTimeMillis();
        callback.previewFeedback();
        updateDemoHeadings();
        if (styleDemo != null) styleDemo.scene(scene, previewEpochMs);
        if (largeDemo != null) largeDemo.scene(scene, previewEpochMs);
    }

    /**
     * Dropdown rows use the regular typeface with padding. The closed value is bold, centred and
     * single-line.
     */
    private ArrayAdapter<String> presentationAdapter(String[] values) {
        return new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, values) {
            @Override public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getDropDownView(position, convertView, parent);
                row.setTextColor(0xffefe7d1);
                row.setTextSize(metrics.content(12));
                row.setTypeface(ClubStyle.regular(getContext()));
                row.setBackgroundColor(0xff0b1110);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(u(18), u(14), u(18), u(14));
                return row;
            }
            @Override public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView value = (TextView) super.getView(position, convertView, parent);
                value.setTextColor(0xffefe7d1);
                value.setTextSize(metrics.content(12));
                value.setTypeface(ClubStyle.bold(getContext()));
                value.setGravity(Gravity.CENTER);
                value.setSingleLine(true);
                value.setPadding(u(12), 0, u(12), 0);
                return value;
            }
        };
    }

    private void openLargePreview() {
        // Only one large preview at a time. The dismiss listener clears previewDialog.
        if (busy || previewDialog != null) return;
        callback.choiceFeedback();
        Dialog dialog = new Dialog(getContext());
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
        dialog.requestWindowFeature(1);
        LinearLayout page = MatchArchiveView.column(getContext());
        page.setPadding(u(16), u(8), u(16), u(12));
        page.setBackgroundColor(0xff0b1110);
        FrameLayout header = new FrameLayout(getContext());
        largeDemoHeading = opticalLabel(demoCaption(), 17, 0xffefe7d1, true);
        largeDemoHeading.setTag("scoreboard-demo-page");
        largeDemoHeading.setGravity(Gravity.CENTER);
        header.addView(largeDemoHeading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View previewClose = MatchArchiveView.iconAction(getContext(),
                "Close scoreboard preview", "close", dialog::dismiss);
        ((ImageView) ((FrameLayout) previewClose).getChildAt(0))
                .setImageDrawable(new ControlIcon("close", 0xffc7464a));
        header.addView(previewClose, new FrameLayout.LayoutParams(u(48), u(48),
                Gravity.CENTER_VERTICAL | Gravity.END));
        page.addView(header, new LinearLayout.LayoutParams(-1, u(48)));
        LinearLayout options = MatchArchiveView.row(getContext());
        options.setGravity(Gravity.CENTER);
        // A one-element array, because the lambda below can only capture effectively final locals.
        boolean[] controlsHidden = {false};
        Runnable toggleControls = () -> {
            callback.choiceFeedback();
            controlsHidden[0] = !controlsHidden[0];
            // INVISIBLE keeps the header and options in the layout, so the preview does not resize
            // when the controls are toggled.
            header.setVisibility(controlsHidden[0] ? View.INVISIBLE : View.VISIBLE);
            options.setVisibility(controlsHidden[0] ? View.INVISIBLE : View.VISIBLE);
        };
        ScoreboardStylePreview preview = new ScoreboardStylePreview(getContext(), null, toggleControls);
        largeDemo = preview;
        largeDemo.theme(demoTheme);
        // No element is highlighted in the large preview.
        largeDemo.selection(-1, false);
        configurePreview(largeDemo);
        page.addView(largeDemo, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView hint = label("Swipe to explore \u00b7 Tap to hide controls", 11, 0xffaebbb2, false);
        hint.setGravity(Gravity.CENTER);
        options.addView(hint, new LinearLayout.LayoutParams(-1, u(48)));
        page.addView(options, new LinearLayout.LayoutParams(-1, u(48)));
        dialog.setContentView(page);
        NavigationMotion.window(dialog.getWindow());
        // Uses the local preview reference, since largeDemo is nulled first. Clearing
        // previewDialog lets the preview open again.
        dialog.setOnDismissListener(closed -> {
            largeDemo = null;
            largeDemoHeading = null;
            preview.release();
            previewDialog = null;
        });
        previewDialog = dialog;
        dialog.show();
        // The transparent background, immersive flags and full-screen size are applied after
        // show().
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            dialog.getWindow().setLayout(-1, -1);
        }
    }

    private void addThemePreview(int height) {
        addThemePreview(body, height);
    }

    private void addThemePreview(LinearLayout target, int height) {
        // The old preview is released before a new one is obtained, so at most one stays attached.
        releasePreview();
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(selectedColor, editingTheme);
        configurePreview(styleDemo);
        target.addView(styleDemo, new LinearLayout.LayoutParams(-1, u(height)));
    }

    private void editTheme() {
        if (!proActive()) {
            AppNotice.show(getContext(), "Custom broadcast style is available with PRO.");
            return;
        }
        if (!busy) NavigationMotion.change(body, this::renderThemeEditor, false);
    }

    private void renderThemeEditor() {
        // PRO and busy are checked again here as well as in editTheme.
        if (!proActive()) {
            AppNotice.show(getContext(), "Custom broadcast style is available with PRO.");
            return;
        }
        if (busy) return;
        editing = true;
        editingTheme = true;
        customPointer = ScoreboardPointer.normalize(callback.broadcastPointer(demoTheme));
        OverlayTheme theme = OverlayTheme.parse(demoTheme);
        // A custom theme keeps its own base preset, "wsc" stays "wsc", and every other selection
        // falls back to "club".
        customBase = "custom".equals(theme.selected()) ? theme.basePreset()
                : "wsc".equals(theme.selected()) ? "wsc" : "club";
        resetColors = OverlayTheme.parse(customBase).colors();
        // Editing starts from the theme's current colours, its stored custom colours when already
        // custom.
        customColors = "custom".equals(theme.selected()) ? theme.customColors() : theme.colors();
        selectedColor = -1;
        colorChannels = null;
        colorValue = null;
        // The previous preview is released and the view fields are cleared because the views they
        // point to are removed just below.
        releasePreview();
        body.removeAllViews();
        actions.clear();
        connectionDetail = null;
        connection = null;
        profilePreviewBox = null;
        accountColumns = null;
        balancedPanel = null;
        // The demo is re-encoded as a custom theme so the preview shows the colours being edited.
        demoTheme = OverlayTheme.encode("custom", customColors, customBase);
        demoHeading = addDemoHeading(body);
        profilePreviewBox = new FrameLayout(getContext());
        profilePreviewBox.setTag("profile-scoreboard-preview");
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(selectedColor, true);
        configurePreview(styleDemo);
        profilePreviewBox.addView(styleDemo, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams preview = new LinearLayout.LayoutParams(
                -1, u(metrics.tablet ? 156 : 88));
        preview.topMargin = u(6);
        body.addView(profilePreviewBox, preview);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setTag("selected-colour-heading");
        row.setGravity(Gravity.CENTER);
        colorElement = button("CHOOSE AN ELEMENT", false, () -> {
            // Starts at -1 (nothing chosen), so the first tap selects element 0. After the last
            // element the selection wraps back to 0.
            selectedColor = (selectedColor + 1) % COLOR_LABELS.length;
            refreshColorEditor();
        });
        colorElement.setBackground(MatchArchiveView.surface(getContext(), 0xff141918, 0xff38423e));
        ControlIcon swapIcon = new ControlIcon("route", 0xffaebbb2);
        swapIcon.setBounds(0, 0, u(18), u(18));
        colorElement.setCompoundDrawables(swapIcon, null, null, null);
        colorElement.setCompoundDrawablePadding(u(10));
        colorElement.setTooltipText("Tap to choose the next element \u00b7 Hold to enter its colour code");
        colorElement.setContentDescription("Choose an element. Tap to cycle all scoreboard elements; hold to enter its colour code.");
        colorElement.setOnLongClickListener(ignored -> {
            // Returning false when nothing is selected leaves the long press unconsumed and opens
            // no dialog.
            if (selectedColor < 0) return false;
            callback.choiceFeedback();
            enterColorCode();
            return true;
        });
        View reset = MatchArchiveView.iconAction(getContext(), "Reset style to original preset",
                "reset", () -> {
                    // A copy, so later edits to customColors never change the preset colours kept
                    // for another reset.
                    customColors = resetColors.clone();
                    customPointer = "triangle";
                    selectedColor = -1;
                    refreshColorEditor();
                });
        reset.setTag("reset-scoreboard-style");
        actions.add(reset);
        row.addView(reset, new LinearLayout.LayoutParams(u(36), u(36)));
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, u(36), 1);
        titleParams.leftMargin = u(8);
        titleParams.rightMargin = u(8);
        row.addView(colorElement, titleParams);
        colorCopy = MatchArchiveView.iconAction(getContext(), "Copy selected colour code",
                "copy", () -> {
                    // Masking off alpha gives six digits, e.g. 0xff175a43 copies as "#175A43".
                    if (selectedColor < 0) return;
                    ((android.content.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData.newPlainText(
                                    "Scoreboard colour",
                                    String.format(Locale.ROOT, "#%06X",
                                            customColors[selectedColor] & 0xffffff)));
                    AppNotice.show(getContext(), "Colour code copied");
                });
        row.addView(colorCopy, new LinearLayout.LayoutParams(u(36), u(36)));
        LinearLayout.LayoutParams selection = new LinearLayout.LayoutParams(-1, u(36));
        selection.topMargin = u(2);
        selection.bottomMargin = u(metrics.tablet ? 18 : 12);
        body.addView(row, selection);
        pointerStyleAction = new ImageView(getContext());
        pointerStyleAction.setTag("striker-pointer-shape");
        pointerStyleAction.setContentDescription("Choose pointer shape");
        pointerStyleAction.setPadding(u(7), u(7),
                u(7), u(7));
        pointerStyleAction.setForeground(ProfilePressFeedback.surface(getContext()));
        pointerStyleAction.setBackground(MatchArchiveView.surface(getContext(),
                0xff141918, 0xff38423e));
        pointerStyleAction.setOnClickListener(ignored -> {
            if (busy) return;
            callback.choiceFeedback();
            showPointerChoices();
        });
        // The row holds reset, element button and copy at this point, so the pointer action goes
        // between the element button and copy.
        row.addView(pointerStyleAction, row.getChildCount() - 1,
                new LinearLayout.LayoutParams(u(36), u(36)));
        actions.add(pointerStyleAction);
        colorControls = MatchArchiveView.row(getContext());
        colorControls.setBaselineAligned(false);
        LinearLayout palette = MatchArchiveView.column(getContext());
        int[] colors = {0xff060908, 0xff202826, 0xff47544e, 0xffaeb8b2, 0xffefe7d1,
                0xffffffff, 0xffd2b268, 0xffac8744, 0xff175a43, 0xff77bb91,
                0xff3b6f8f, 0xff9fc1d7, 0xff803441, 0xffc96c77, 0xff685d83, 0xffb9aacb};
        // Two rows of eight swatches; row1 * 8 + item covers all 16 palette entries.
        for (int row1 = 0; row1 < 2; row1++) {
            LinearLayout line = MatchArchiveView.row(getContext());
            for (int item = 0; item < 8; item++) {
                final int color = colors[row1 * 8 + item];
                Button swatch = button("", false, () -> {
                    if (selectedColor < 0) return;
                    customColors[selectedColor] = color;
                    refreshColorEditor();
                });
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color);
                shape.setCornerRadius(u(2));
                shape.setStroke(MatchArchiveView.dp(getContext(), 1), 0xff38423e);
                swatch.setBackground(new android.graphics.drawable.InsetDrawable(
                        shape, u(3), u(3),
                        u(3), u(3)));
                swatch.setContentDescription(String.format(Locale.ROOT,
                        "Colour #%06X", color & 0xffffff));
                line.addView(swatch, new LinearLayout.LayoutParams(0, u(32), 1));
            }
            palette.addView(line, new LinearLayout.LayoutParams(-1, u(32)));
        }
        colorControls.addView(palette, new LinearLayout.LayoutParams(0, u(64), 1));
        LinearLayout columns = MatchArchiveView.row(getContext());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, u(64), 1);
        left.leftMargin = u(16); colorControls.addView(columns, left);
        colorChannels = new SeekBar[3];
        String[] labels = {"R", "G", "B"};
        String[] names = {"Red", "Green", "Blue"};
        int[] accent = {0xffec6470, 0xff77bb91, 0xff6aade4};
        for (int aux = 0; aux < 3; aux++) {
            LinearLayout group = MatchArchiveView.column(getContext());
            TextView channel = label(labels[aux], 10, accent[aux], true);
            channel.setGravity(Gravity.CENTER);
            group.addView(channel, new LinearLayout.LayoutParams(-1, u(16)));
            final int channelIndex = aux;
            SeekBar slider = new SeekBar(getContext());
            // One byte per channel, 0 to 255.
            slider.setMax(255);
            slider.setContentDescription(names[aux] + " colour channel");
            slider.setProgressTintList(android.content.res.ColorStateList.valueOf(
                    0xffaebbb2));
            slider.setThumbTintList(android.content.res.ColorStateList.valueOf(
                    0xffefe7d1));
            colorChannels[aux] = slider;
            actions.add(slider);
            group.addView(slider, new LinearLayout.LayoutParams(-1, u(48)));
            columns.addView(group, new LinearLayout.LayoutParams(0, u(64), 1));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar ignored, int value, boolean user) {
                    // Ignores changes that did not come from the user, changes made while
                    // adjustingColor is set, and the case with no element selected, where index -1
                    // would be out of bounds.
                    if (adjustingColor || !user || selectedColor < 0) return;
                    // Replace only this channel's byte: red is the highest, blue the lowest.
                    int shift = (2 - channelIndex) * 8;
                    // Example for green (shift 8) on 0xff175a43 with value 0x80: the mask clears
                    // 0x5a00, giving 0xff170043, and the OR gives 0xff178043. Alpha and the other
                    // channels are kept.
                    customColors[selectedColor] = value << shift
                            | (customColors[selectedColor] & ~(0xff << shift));
                    refreshColorPreview();
                }

                @Override public void onStartTrackingTouch(SeekBar ignored) { }
                @Override public void onStopTrackingTouch(SeekBar ignored) {
                    callback.choiceFeedback();
                }
            });
        }
        body.addView(colorControls, new LinearLayout.LayoutParams(-1, u(64)));
        LinearLayout save = MatchArchiveView.row(getContext());
        save.setGravity(Gravity.CENTER);
        save.setTag("scoreboard-editor-actions");
        Button cancel = editorAction("CANCEL", "close", 0xffc7464a,
                () -> NavigationMotion.change(body, () -> selectTab(1), true));
        save.addView(cancel, new LinearLayout.LayoutParams(u(136), u(40)));
        // The pointer is stored for the encoded theme before the preferences are saved.
        Button accept = editorAction("SAVE STYLE", "check", 0xff77bb91, () -> {
                    String encoded = OverlayTheme.encode("custom", customColors, customBase);
                    callback.broadcastPointer(encoded, customPointer);
                    callback.preferences(null, encoded);
                });
        LinearLayout.LayoutParams ok = new LinearLayout.LayoutParams(u(136), u(40));
        ok.leftMargin = u(12);
        save.addView(accept, ok);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, u(40));
        saveParams.topMargin = u(metrics.tablet ? 30 : 18);
        body.addView(save, saveParams);
        // Runs only after every control exists, since it updates the selection label, sliders and
        // preview together.
        refreshColorEditor(); fitProfilePanels();
        scroll.scrollTo(0, 0);
    }

    private void showPointerChoices() {
        // Only one pointer dialog at a time. Its dismiss listener clears the fields again.
        if (pointerDialog != null) return;
        pointerChoices = MatchArchiveView.row(getContext());
        pointerChoices.setTag("striker-pointer-choices");
        pointerChoices.setGravity(Gravity.CENTER);
        for (String shape : ScoreboardPointer.OPTIONS) {
            LinearLayout item = MatchArchiveView.column(getContext());
            item.setGravity(Gravity.CENTER);
            item.setTag(shape);
            item.setContentDescription("Pointer: " + shape);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new StrikerPointerDrawable(shape, 0xffefe7d1));
            item.addView(icon, new LinearLayout.LayoutParams(
                    u(28), u(28)));
            TextView name = opticalLabel(shape.toUpperCase(Locale.ROOT), 9, 0xffaebbb2, false);
            name.setGravity(Gravity.CENTER);
            item.addView(name, new LinearLayout.LayoutParams(-1, u(24)));
            item.setBackground(MatchArchiveView.surface(getContext(), 0xff141918,
                    customPointer.equals(shape) ? 0xff77bb91 : 0xff38423e));
            item.setForeground(ProfilePressFeedback.surface(getContext()));
            item.setOnClickListener(ignored -> {
                callback.choiceFeedback();
                customPointer = shape;
                refreshColorEditor();
                // Dismissing fires the listener above, which nulls pointerDialog and
                // pointerChoices.
                pointerDialog.dismiss();
            });
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(
                    u(70), u(70));
            choiceParams.leftMargin = choiceParams.rightMargin = u(4);
            pointerChoices.addView(item, choiceParams);
        }
        pointerDialog = new ClubDialog.Builder(getContext())
                .setTitle("POINTER")
                .setView(pointerChoices)
                .setNegativeButton("CANCEL", (ignored, which) -> { })
                .create();
        pointerDialog.setOnDismissListener(ignored -> {
            pointerDialog = null;
            pointerChoices = null;
        });
        pointerDialog.show();
    }

    private Button editorAction(String text, String icon, int color, Runnable action) {
        Button value = button(text, false, action);
        value.setBackground(MatchArchiveView.surface(getContext(), 0xff141918, 0xff38423e));
        ControlIcon glyph = new ControlIcon(icon, color);
        glyph.setBounds(0, 0, u(18), u(18));
        value.setCompoundDrawables(glyph, null, null, null);
        value.setCompoundDrawablePadding(u(8));
        return value;
    }

    private void enterColorCode() {
        // The index is captured here, so APPLY writes to the element that was selected when the
        // dialog opened, even if selectedColor changes meanwhile.
        int index = selectedColor;
        // Only one colour-code dialog at a time. The dismiss listener clears colorCodeDialog
        // again.
        if (index < 0 || colorCodeDialog != null) return;
        EditText input = credential("#RRGGBB",
                String.format(Locale.ROOT, "#%06X", customColors[index] & 0xffffff), false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Seven characters fits an optional '#' plus six hex digits.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
        input.setSelectAllOnFocus(true);
        input.setOnClickListener(ignored -> {
            input.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
        LinearLayout content = MatchArchiveView.column(getContext());
        content.addView(input, new LinearLayout.LayoutParams(-1, u(48)));
        TextView hint = label("Use six hexadecimal characters, for example #175A43",
                11, 0xffaebbb2, false);
        hint.setGravity(Gravity.CENTER);
        hint.setMaxLines(2);
        content.addView(hint, new LinearLayout.LayoutParams(-1, u(42)));
        ClubDialog dialog = new ClubDialog.Builder(getContext())
                .setTitle(COLOR_LABELS[index])
                .setView(content)
                .setNegativeButton("CANCEL", (ignored, which) -> { })
                .setPositiveButton("APPLY", (ignored, which) -> { })
                .create();
        colorCodeDialog = dialog;
        dialog.setOnDismissListener(ignored -> colorCodeDialog = null);
        dialog.show();
        // The APPLY listener is replaced after show(), so invalid input only changes the hint and
        // leaves the dialog open. Only a valid code reaches dismiss().
        Button apply = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        apply.setOnClickListener(ignored -> {
            String value = input.getText().toString().trim();
            // A leading '#' is optional, and surrounding spaces were trimmed above. Anything else
            // leaves the colour untouched and shows the hint in red.
            if (!value.matches("#?[0-9a-fA-F]{6}")) {
                hint.setText("Enter a six-digit colour code, such as #175A43");
                hint.setTextColor(0xffc7464a);
                return;
            }
            callback.choiceFeedback();
            // The pattern allows exactly six hex digits, so the parsed value fits in 24 bits and
            // cannot overflow. The alpha byte is forced opaque: "#175A43" becomes 0xff175a43.
            customColors[index] = 0xff000000 | Integer.parseInt(value.replace("#", ""), 16);
            refreshColorEditor();
            MatchArchiveView.hideInput(input);
            dialog.dismiss();
        });
        input.requestFocus();
        input.selectAll();
        // The keyboard request is delayed and skipped if the field has already left the window,
        // for example when the dialog was dismissed within the delay.
        input.postDelayed(() -> {
            if (input.isAttachedToWindow())
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }

}
