/*
 * Builds a horizontal notice bar: a two-line text column on the left, then a fixed-width copy
 * button and a close icon button. Clicks on the two buttons run the caller's copyLink and dismiss
 * callbacks, and the banner keeps no other state. saving toggles whether both buttons accept
 * input. Sizes come from LandscapeMetrics scaled into pixels by dp, and the whole bar is announced
 * to accessibility services as a live region.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Non-modal notice that the API was switched. */
final class ApiSwitchBanner extends LinearLayout {
    private final InkButton copy;
    private final ImageButton close;

    ApiSwitchBanner(Context context, String oldApi, String newApi,
            Runnable copyLink, Runnable dismiss) {
        super(context);
        // Text sizes and the button width go through metrics.content, so they scale with the
        // layout.
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
        setPadding(dp(12), dp(3), dp(4), dp(3));
        setElevation(dp(12));
        // A clickable view consumes touches, so taps on the bar's empty areas do not reach views
        // beneath it. Not being focusable keeps the container itself out of focus navigation while
        // its buttons stay reachable.
        setClickable(true);
        setFocusable(false);

        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFF141918);
        surface.setStroke(dp(1), 0xFFAEBBB2);
        surface.setCornerRadius(dp(5));
        setBackground(surface);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new ClubStyle.OpticalTitle(context);
        title.setText("API SWITCHED " + oldApi + " → " + newApi);
        title.setTypeface(ClubStyle.bold(context));
        title.setTextColor(0xFFEFE7D1);
        // The title may shrink from 15 sp down to 11 sp to fit on one line; the detail below may
        // range from 11 sp down to 8 sp.
        fit(title, metrics.content(11), metrics.content(15));
        // Zero height with weights .55 and .45 splits the column's height between the two lines in
        // that ratio.
        text.addView(title, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, .55f));

        TextView detail = new ClubStyle.OpticalTitle(context);
        detail.setText("Broadcast links do not switch automatically. Check vMix / OBS.");
        detail.setTypeface(ClubStyle.regular(context));
        detail.setTextColor(0xFFAEBBB2);
        fit(detail, metrics.content(8), metrics.content(11));
        text.addView(detail, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, .45f));
        // Zero width with weight 1 gives the text column whatever width the button and close icon
        // leave.
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        this.copy = new InkButton(context);
        copy.setText("COPY " + newApi + " LINK");
        copy.setTypeface(ClubStyle.bold(context));
        copy.setTextColor(0xFFEFE7D1);
        copy.setTextSize(metrics.content(12));
        copy.setGravity(Gravity.CENTER);
        copy.setIncludeFontPadding(false);
        // Minimums are cleared at both the TextView and the View level so the button takes exactly
        // the fixed size set by copyParams.
        copy.setMinWidth(0);
        copy.setMinimumWidth(0);
        copy.setMinHeight(0);
        copy.setMinimumHeight(0);
        copy.setPadding(dp(8), 0, dp(8), 0);
        copy.setBackground(ClubStyle.tabSurface(context, true));
        copy.setContentDescription("Copy " + newApi + " broadcast link");
        copy.setOnClickListener(view -> copyLink.run());
        LayoutParams copyParams = new LayoutParams(
                dp(metrics.content(132)), ViewGroup.LayoutParams.MATCH_PARENT);
        copyParams.leftMargin = dp(12);
        addView(copy, copyParams);

        this.close = new ImageButton(context);
        close.setImageDrawable(new ControlIcon("close", 0xFFEFE7D1));
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setPadding(dp(14), dp(10), dp(14), dp(10));
        close.setContentDescription("Dismiss API switch notice");
        close.setOnClickListener(view -> dismiss.run());
        // The close button is as wide as the header height, converted to pixels by dp.
        addView(close, new LayoutParams(
                dp(metrics.headerHeight), ViewGroup.LayoutParams.MATCH_PARENT));

        setContentDescription("API switched from " + oldApi + " to " + newApi
                + ". Broadcast links do not switch automatically. Check the vMix or OBS source.");
        // A polite live region lets accessibility services announce the notice without
        // interrupting current speech.
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /**
     * Disabling both buttons stops either callback from running while saving is true; the banner
     * itself stays visible.
     */
    void saving(boolean saving) {
        copy.setEnabled(!saving);
        close.setEnabled(!saving);
    }

    /**
     * The text is forced onto one line, and auto-sizing steps in 1 sp increments between the given
     * bounds.
     */
    private void fit(TextView text, int minimum, int maximum) {
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setAutoSizeTextTypeUniformWithConfiguration(
                minimum, maximum, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(12) is 33.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
