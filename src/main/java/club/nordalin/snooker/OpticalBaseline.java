/*
 * Moves one TextView vertically through translationY so that the centre of its text's ink lines up
 * with a reference view's. Both views are measured in the same coordinate space by summing
 * positions up their parent chains.
 */
package club.nordalin.snooker;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/** Aligns adjacent native TextViews by ink, independent of each font's internal ascent. */
final class OpticalBaseline {
    private OpticalBaseline() {}

    static void align(TextView target, TextView reference) {
        // A view with zero height has not been laid out yet, so nothing is moved.
        if (target == null || reference == null || target.getHeight() <= 0 || reference.getHeight() <= 0) return;
        float y = target.getTranslationY() + baseline(reference) - baseline(target);
        // Translation is left untouched when the change is .01 px or less.
        if (Math.abs(y - target.getTranslationY()) > .01f) target.setTranslationY(y);
    }

    private static float baseline(TextView view) {
        CharSequence transformed = view.getTransformationMethod() == null
                ? view.getText() : view.getTransformationMethod().getTransformation(view.getText(), view);
        String text = transformed == null ? "" : transformed.toString();
        Rect ink = new Rect();
        view.getPaint().getTextBounds(text, 0, text.length(), ink);
        float top = 0;
        for (View current = view; current != null; ) {
            top += current.getY();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        // The result is the summed getY of the view and its ancestors plus the centre of its
        // padded content box, minus the ink centre relative to the baseline. getY already includes
        // the current translation.
        return top + view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) * .5f
                - ink.exactCenterY();
    }
}
