/*
 * Keeps the field's gravity in step with its content: centred horizontally while empty with a
 * non-empty hint, start-aligned otherwise.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.view.Gravity;

/** Input field that centres its hint horizontally while empty. */
final class CredentialInputView extends OpticalInputView {
    CredentialInputView(Context context) {
        super(context);
    }

    private void updateGravity() {
        CharSequence hint = getHint();
        // A field with no hint stays start-aligned even when empty.
        boolean empty = length() == 0 && hint != null && hint.length() > 0;
        int gravity = (empty ? Gravity.CENTER_HORIZONTAL
                : Gravity.START) | Gravity.CENTER_VERTICAL;
        if (getGravity() != gravity) setGravity(gravity);
    }

    @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore,
                                           int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateGravity();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before measuring as well, which catches hint changes that do not fire
        // onTextChanged.
        updateGravity();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
