/*
 * Single-line EditText that re-pads itself after measuring so that the ink of its text sits
 * centred in the content box. When the field is empty, the hint is measured instead. Padding set
 * by callers is kept as a base, and extra top or bottom padding is added on top of it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.widget.EditText;

class OpticalInputView extends EditText {
    private int contentTop, contentBottom;
    private final Rect ink = new Rect();

    OpticalInputView(Context context) { super(context); }

    @Override protected void onTextChanged(CharSequence text, int start, int before, int added) {
        super.onTextChanged(text, start, before, added);
        // ink is still null while the EditText constructor runs, because field initializers run
        // after super(). The check skips relayout at that point.
        if (ink != null) requestLayout();
    }

    @Override public void setPadding(int left, int top, int right, int bottom) {
        contentTop = top;
        contentBottom = bottom;
        // Caller padding is recorded as the base. Internal adjustments call super.setPadding, so
        // they never overwrite this base.
        super.setPadding(left, top, right, bottom);
    }

    @Override protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        if (ink == null || getLineCount() > 1) return;
        CharSequence source = length() == 0 ? getHint() : getText();
        TransformationMethod method = getTransformationMethod();
        if (length() > 0 && method != null) source = method.getTransformation(source, this);
        // "Ag" stands in for empty text so that there are ink bounds to measure.
        String text = source == null || source.length() == 0 ? "Ag" : source.toString();
        getPaint().getTextBounds(text, 0, text.length(), ink);
        if (ink.isEmpty()) return;

        int asymmetry = getPaddingTop() - contentTop - (getPaddingBottom() - contentBottom);
        int center = getMeasuredHeight() + contentTop - contentBottom;
        int baseline = Math.round(center * .5f + asymmetry * .5f
                - getBaseline() - ink.exactCenterY());
        // Example: height 48, base padding 8 and 8, and line height 20 give (48 − 16 − 20) / 2 =
        // 6, so the offset is clamped to −6..6.
        int freeOverlap = Math.max(0, (getMeasuredHeight() - contentTop - contentBottom
                - getLineHeight()) / 2);
        baseline = Math.max(-freeOverlap, Math.min(freeOverlap, baseline));
        // A positive offset becomes extra top padding of twice its size, and a negative one
        // becomes extra bottom padding. The view is measured again only when the padding changed.
        int top = contentTop + Math.max(0, baseline * 2);
        int bottom = contentBottom + Math.max(0, -baseline * 2);
        if (top != getPaddingTop() || bottom != getPaddingBottom()) {
            super.setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
            super.onMeasure(width, height);
        }
    }
}
