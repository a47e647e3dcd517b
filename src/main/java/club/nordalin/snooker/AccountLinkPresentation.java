/*
 * Returns a styled copy of an account-link warning text. If the text opens with "This app is
 * linked to ", everything up to the first newline (or the whole text) is set bold and
 * light-coloured. Every occurrence of "will be lost" is then coloured red. Text not matching
 * either phrase comes back unstyled.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

final class AccountLinkPresentation {
    private AccountLinkPresentation() { }

    static CharSequence warning(Context context, CharSequence source) {
        String value = source.toString();
        SpannableString styled = new SpannableString(value);
        if (value.startsWith("This app is linked to ")) {
            int end = value.indexOf('\n');
            if (end < 0) end = value.length();
            styled.setSpan(new LinkedAccountTypeface(ClubStyle.bold(context)), 0, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled.setSpan(new ForegroundColorSpan(0xffefe7d1), 0, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String response = "will be lost";
        int start = value.indexOf(response);
        // The search resumes after each match, so repeated phrases are each coloured and
        // overlapping matches are not possible.
        while (start >= 0) {
            styled.setSpan(new ForegroundColorSpan(0xffc7464a), start,
                    start + response.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = value.indexOf(response, start + response.length());
        }
        return styled;
    }

    /**
     * Sets the typeface for both drawing and measuring, so the bold first line is laid out with
     * the width it is drawn at.
     */
    private static final class LinkedAccountTypeface extends MetricAffectingSpan {
        private final Typeface typeface;

        LinkedAccountTypeface(Typeface typeface) { this.typeface = typeface; }

        @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(typeface); }
        @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(typeface); }
    }
}
