/*
 * Builds a numeric keypad with four rows: 1–3, 4–6, 7–9, then backspace, 0 and enter. It can stand
 * as its own vertical view or be added to a caller's container through populate. Each key passes a
 * named interface sound and onSelectionSound to InterfaceSoundEvent before running its callback.
 * Digits reach onDigit as one-character strings, while backspace and enter go to their Runnables.
 * Every size is a dp value multiplied by uiScale.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import java.util.function.Consumer;

/** Numeric keypad with digit, backspace and enter keys. */
final class NumericKeypadView extends LinearLayout {
    NumericKeypadView(Context context, float uiScale, Consumer<String> onDigit, Runnable onBackspace,
            Runnable onEnter, Runnable onSelectionSound, String enterLabel) {
        super(context);
        setOrientation(VERTICAL);
        populate(this, uiScale, onDigit, onBackspace, onEnter, onSelectionSound, enterLabel);
    }

    /** Adds the keypad rows to an existing vertical container. */
    static void populate(LinearLayout container, float uiScale, Consumer<String> onDigit, Runnable onBackspace,
            Runnable onEnter, Runnable onSelectionSound, String enterLabel) {
        Context context = container.getContext();
        // Each string is one row, and each character becomes a key whose lambda captures its own
        // digit string.
        for (String digits : new String[]{"123", "456", "789"}) {
            LinearLayout row = row(context);
            for (int index = 0; index < digits.length(); index++) {
                String digit = digits.substring(index, index + 1);
                add(row, key(context, uiScale, digit, digit, () -> onDigit.accept(digit), onSelectionSound));
            }
            // Each row is full width and 42 dp tall before scaling.
            container.addView(row, new LayoutParams(MATCH_PARENT, dpToPx(context, uiScale, 42)));
        }

        LinearLayout bottom = row(context);
        add(bottom, key(context, uiScale, "⌫", "Backspace", onBackspace, onSelectionSound));
        add(bottom, key(context, uiScale, "0", "0", () -> onDigit.accept("0"), onSelectionSound));
        // The visible text stays ENTER, while enterLabel is only the content description read by
        // accessibility services.
        add(bottom, key(context, uiScale, "ENTER", enterLabel, onEnter, onSelectionSound));
        container.addView(bottom, new LayoutParams(MATCH_PARENT, dpToPx(context, uiScale, 42)));
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    private static void add(LinearLayout row, Button key) {
        // Zero width with weight 1 makes the three keys in a row split its width evenly and fill
        // its height.
        row.addView(key, new LayoutParams(0, MATCH_PARENT, 1));
    }

    private static Button key(Context context, float ui, String text, String description,
                              Runnable onKey, Runnable onSelectionSound) {
        SetupControls.CentredButton key = new SetupControls.CentredButton(context);
        key.setText(text);
        key.setContentDescription(description);
        // Single-character labels, including ⌫, use size 19, and ENTER uses 12, both scaled by ui.
        key.setTextSize((text.length() == 1 ? 19 : 12) * ui);
        key.setTextColor("Backspace".equals(description) ? 0xffc7464a : 0xffefe7d1);
        key.setTypeface(ClubStyle.regular(context));
        key.setBackground(SetupControls.keySurface(context));
        key.setPadding(dpToPx(context, ui, 3), 0, dpToPx(context, ui, 3), 0);
        // Both the TextView and the View minimums are zeroed, so only the row's weight and height
        // decide the key's size.
        key.setMinWidth(0);
        key.setMinimumWidth(0);
        key.setMinHeight(0);
        key.setMinimumHeight(0);
        // Keys cannot take focus, so tapping one leaves focus where it was.
        key.setFocusable(false);
        // Backspace is recognised by its description and enter by its text. Every digit key uses
        // KEY_INPUT.
        String sound = "Backspace".equals(description) ? "KEY_DELETE"
                : "ENTER".equals(text) ? "CONFIRM" : "KEY_INPUT";
        key.setOnClickListener(view -> {
            InterfaceSoundEvent.run(sound, onSelectionSound);
            onKey.run();
        });
        return key;
    }

    private static int dpToPx(Context context, float ui, int dp) {
        // Example: 42 dp at uiScale 1.5 on a density-2 screen gives round(42 × 1.5 × 2) = 126 px.
        return Math.round(dp * ui * context.getResources().getDisplayMetrics().density);
    }
}
