/*
 * Draws a country's flag inside the view's padded bounds and gives it an accessibility description
 * naming the country, or "No flag" when the code is empty.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Locale;

/**
 * Draws the flag of a country code with a {@link FlatFlagDrawable}.
 */
public final class FlatFlagView extends View {
    private FlatFlagDrawable flag;
    private String country = "";

    public FlatFlagView(Context context) {
        super(context);
        setCountry("");
    }

    public void setCountry(String code) {
        // Null becomes empty. Upper-casing with Locale.ROOT makes "gb" and "GB" give the same flag
        // on any device locale.
        country = code == null ? "" : code.toUpperCase(Locale.ROOT);
        flag = new FlatFlagDrawable(getContext(), country);
        setContentDescription(country.isEmpty() ? "No flag" : CountryPickerView.countryName(country));
        invalidate();
    }

    public String country() {
        return country;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are set on every draw, so size or padding changes apply without rebuilding the
        // drawable.
        flag.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        flag.draw(canvas);
    }
}
