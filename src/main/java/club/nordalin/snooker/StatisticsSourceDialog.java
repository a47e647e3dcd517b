/*
 * Dialog that offers three statistics-source values as a row of tab buttons below a title and a
 * close button. Tapping an option passes its value to the Choice callback and dismisses; the
 * option equal to selected is styled as active. onStart styles the window as a dimmed, centred,
 * immersive panel. dispatchKeyEvent consumes keys from external devices other than Back, so remote
 * presses do not act on the dialog.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Picker for the statistics entry source. */
final class StatisticsSourceDialog extends Dialog {
    interface Choice { void select(String value); }

    StatisticsSourceDialog(Context context, String selected, Choice choice) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = MarkerView.column(context);
        root.setBackgroundColor(0xff141918);
        root.setPadding(dp(12), dp(4), dp(12), dp(12));

        LinearLayout header = MarkerView.line(context);
        // An empty 48 dp spacer balances the close button so the title stays centred.
        View spacer = new View(context);
        header.addView(spacer, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = MarkerView.text(context, "STATISTICS SOURCE",
                17, 0xffefe7d1, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        ImageView close = new ImageView(context);
        close.setImageDrawable(new ControlIcon("close", 0xffc7464a));
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setPadding(dp(10), dp(10), dp(10), dp(10));
        close.setFocusable(true);
        close.setOnClickListener(view -> { MatchArchiveView.feedback(view); dismiss(); });
        close.setContentDescription("Close statistics source");
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);

        LinearLayout row = MarkerView.line(context);
        String[] values = {"AUTO", "SOURCE", "MARKER"};
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            boolean active = value.equals(selected);
            // "SOURCE" is labelled "REFEREE" on screen, but the callback still receives "SOURCE".
            Button option = MarkerView.button(context,
                    "SOURCE".equals(value) ? "REFEREE" : value, "",
                    () -> { choice.select(value); dismiss(); });
            option.setSelected(active);
            option.setBackground(ClubStyle.tabSurface(context, active));
            option.setTextColor(active ? 0xffefe7d1 : 0xffaebbb2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(48), 1);
            // The margin goes only between buttons, not before the first one.
            if (row.getChildCount() > 0) params.leftMargin = dp(6);
            row.addView(option, params);
        }
        root.addView(row);
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        NavigationMotion.window(window);
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.70f);
            window.setGravity(Gravity.CENTER);
            // Tablets use the shared preferred width; phones use the screen width minus 24 dp,
            // capped at 500 dp, both in the scaled dp below.
            window.setLayout(LandscapeMetrics.from(getContext()).tablet
                    ? ClubDialog.preferredWidth(getContext(), 500)
                    : Math.min(getContext().getResources().getDisplayMetrics().widthPixels
                    - dp(24), dp(500)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Events with no device, from built-in devices, or for Back follow normal handling; other
        // external keys are consumed.
        if (event.getDevice() == null || !event.getDevice().isExternal()
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Converts dp after scaling by the layout's contentScale, so all sizes in the dialog grow
     * together.
     */
    private int dp(float value) {
        return MatchArchiveView.dp(getContext(),
                value * LandscapeMetrics.from(getContext()).contentScale);
    }
}
