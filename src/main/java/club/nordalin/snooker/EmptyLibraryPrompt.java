/*
 * Builds a centred, focusable panel with a plus icon above a one-line title. Tapping it plays
 * "OPEN" feedback and then runs openLibrary. Every size passes through LandscapeMetrics.content
 * before conversion to pixels. The panel sets its own centred layout parameters, so it is sized
 * and placed before any parent adds it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Centered tappable panel with a plus icon and a label. */
final class EmptyLibraryPrompt extends LinearLayout {
  EmptyLibraryPrompt(Context context, String label, String identifier, Runnable openLibrary) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    // The identifier is kept as the view tag, and the label also serves as the accessibility
    // description.
    setTag(identifier);
    setFocusable(true);
    setSoundEffectsEnabled(false);

    LandscapeMetrics metrics = LandscapeMetrics.from(context);
    ImageView icon = new ImageView(context);
    icon.setImageDrawable(new ControlIcon("plus", 0xFFEFE7D1));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(icon, new LayoutParams(dp(metrics.content(40)), dp(metrics.content(40))));

    TextView title = new ClubStyle.OpticalTitle(context);
    title.setText(label);
    title.setTextColor(0xFFEFE7D1);
    title.setTypeface(ClubStyle.bold(context));
    title.setTextSize(metrics.content(17));
    title.setGravity(Gravity.CENTER);
    title.setIncludeFontPadding(false);
    title.setSingleLine(true);
    // The title shrinks in 1 sp steps, from the scaled 17 sp down to 12 sp, to stay on one line.
    title.setAutoSizeTextTypeUniformWithConfiguration(12, Math.round(metrics.content(17)), 1,
        TypedValue.COMPLEX_UNIT_SP);
    LayoutParams titleLayout = new LayoutParams(-1, dp(metrics.content(48)));
    titleLayout.topMargin = dp(metrics.content(14));
    addView(title, titleLayout);

    setPadding(dp(16), dp(20), dp(16), dp(20));
    setBackground(ProfilePressFeedback.surface(context));
    setForeground(ProfilePressFeedback.fullSurface(context));
    setContentDescription(label);
    setOnClickListener(view -> {
      MatchArchiveView.feedback(view, "OPEN");
      openLibrary.run();
    });

    // Uses the scaled 280 dp width unless the screen is narrower, in which case it takes the
    // screen width less 48 dp, never below 1 px.
    int panelWidth = Math.min(dp(metrics.content(280)), Math.max(1,
        getResources().getDisplayMetrics().widthPixels - dp(48)));
    LayoutParams panelLayout = new LayoutParams(panelWidth, dp(metrics.content(190)));
    panelLayout.gravity = Gravity.CENTER;
    setLayoutParams(panelLayout);
  }

  /**
   * Converts only by screen density, since callers pass values that the metrics have already
   * scaled.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
