/*
 * Lays out a name view and an edit view side by side, with the pair centred in the available width
 * unless centered is false. Measuring gives the edit view its target width, or up to the full
 * width when target is not positive, and then fits the name into the width that remains. A
 * TextView name shrinks from its starting text size toward a floor until it shows on one line
 * without an ellipsis, using a bounded search. Its box is then narrowed to the text's own width.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class CenteredAccountIdentity extends ViewGroup {
    private final View name;
    private final View edit;
    private final int target;
    private final int gap;
    private final boolean centered;
    /**
     * Name text size at construction; every measure restarts from it, so the name can grow again
     * when more room appears.
     */
    private final float maximumText;

    CenteredAccountIdentity(Context context, View name, View edit, int target, int gap) {
        this(context, name, edit, target, gap, true);
    }

    CenteredAccountIdentity(Context context, View name, View edit, int target, int gap, boolean centered) {
        super(context);
        this.name = name;
        this.edit = edit;
        this.target = target;
        this.gap = gap;
        this.centered = centered;
        maximumText = name instanceof TextView ? ((TextView) name).getTextSize() : 0f;
        addView(name);
        addView(edit);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // The edit view always gets the full height exactly.
        edit.measure(MeasureSpec.makeMeasureSpec(target > 0 ? Math.min(target, width) : width,
                target > 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Width left after the edit view and the gap, never negative.
        int nameWidth = Math.max(0, width - edit.getMeasuredWidth() - gap);
        if (name instanceof TextView) {
            TextView text = (TextView) name;
            // Platform auto-sizing is switched off so it cannot override the manual sizing below.
            text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, maximumText);
            int horizontalPadding = text.getCompoundPaddingLeft() + text.getCompoundPaddingRight();
            float naturalWidth = Layout.getDesiredWidth(text.getText(), text.getPaint());
            // The floor is 58% of the starting size, divided further by the system font scale when
            // that is above 1; 40px at font scale 1.3 gives about 17.8px.
            float minimum = maximumText * 0.58f / Math.max(1f, getResources().getConfiguration().fontScale);
            float lower = minimum;
            // The first guess scales the size by how much of the natural width fits, less padding
            // and 2px; 40px text 300px wide in 150px of room guesses about 19.7px, held between
            // the floor and the starting size.
            float upper = Math.max(minimum,
                    Math.min(maximumText, maximumText * Math.max(0, nameWidth - horizontalPadding - 2)
                            / Math.max(1f, naturalWidth)));
            float size = upper;
            measureText(text, size, nameWidth, height);
            // The floor is tried only when the guess fails and is above the floor; if even the
            // floor fails, the text stays at the floor size and may ellipsize.
            if (!complete(text) && upper > minimum) {
                size = lower;
                measureText(text, size, nameWidth, height);
                if (complete(text)) {
                    // Binary search for the largest size that still fits on one line.
                    for (int iteration = 0; iteration < 10; iteration++) {
                        float candidate = (lower + upper) / 2f;
                        measureText(text, candidate, nameWidth, height);
                        if (complete(text)) lower = candidate;
                        else upper = candidate;
                    }
                    // Ten halvings narrow the range to about a thousandth of its starting span,
                    // and lower always holds a size that fit.
                    size = lower;
                }
                measureText(text, size, nameWidth, height);
            }
            // Shrink the name box to the text's own width so short names stay compact.
            int contentWidth = (int) Math.ceil(
                    Layout.getDesiredWidth(text.getText(), text.getPaint()) + horizontalPadding + 2f);
            int measuredName = Math.min(nameWidth, contentWidth);
            measureText(text, size, measuredName, height);
            // The narrow box is kept only if the text still fits in it or it is no narrower than
            // the space; otherwise the name keeps the full remaining width.
            if (complete(text) || measuredName >= nameWidth) {
                nameWidth = measuredName;
            }
        }
        name.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * Measures at exact width and height so the text layout reflects the given size.
     */
    private static void measureText(TextView text, float size, int width, int height) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Fitting means one line that holds every character with nothing ellipsized; a missing layout
     * counts as not fitting.
     */
    private static boolean complete(TextView text) {
        Layout layout = text.getLayout();
        return layout != null && layout.getLineCount() == 1
                && layout.getLineEnd(0) == text.length()
                && layout.getEllipsisCount(0) == 0;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int groupWidth = name.getMeasuredWidth() + gap + edit.getMeasuredWidth();
        // When the pair is wider than the view, start clamps to 0 so the name stays at the left
        // edge.
        int start = centered ? Math.max(0, ((right - left) - groupWidth) / 2) : 0;
        name.layout(start, 0, start + name.getMeasuredWidth(), bottom - top);
        int editLeft = start + name.getMeasuredWidth() + gap;
        edit.layout(editLeft, 0, editLeft + edit.getMeasuredWidth(), bottom - top);
    }
}
