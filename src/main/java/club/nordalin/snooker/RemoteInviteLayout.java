/*
 * Builds the scaled content view of a remote-invite dialog. It has a header row (spacer,
 * auto-sized title, close button) and a 264-unit body split into a fixed-width left column, a thin
 * divider and a weighted right column. Callers fill left and right after construction, using the
 * helper builders for labels, connection status, section headings, instructions and the OR
 * divider. They then call size on the dialog to fit and dim the window. Every length goes through
 * u, and every text size is multiplied by scale, so the whole layout grows together on larger
 * screens.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class RemoteInviteLayout extends LinearLayout {
    /**
     * Computed once in the constructor. Phones cap it at 1.35, and tablets clamp it to between 1
     * and 2.
     */
    final float scale;
    /**
     * Exposed so callers can add content. It starts with a 52-unit top spacer, added at the end of
     * the constructor.
     */
    final LinearLayout left;
    final LinearLayout right;

    RemoteInviteLayout(Context context, String feature, Runnable close) {
        super(context);
        scale = contentScale(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xff141918);
        setPadding(u(16), u(6), u(16), u(10));
        LinearLayout header = row(context);
        // An invisible 48×48 view mirrors the close button, so the weighted title stays centred in
        // the row.
        header.addView(new View(context), new LayoutParams(u(48), u(48)));
        TextView title = label(feature, 18, 0xffefe7d1, true);
        title.setSingleLine(true);
        // Only the upper auto-size bound scales: with scale 1.5 the title shrinks from 27sp down
        // to no less than 13sp.
        title.setAutoSizeTextTypeUniformWithConfiguration(13, Math.round(18f * scale), 1, TypedValue.COMPLEX_UNIT_SP);
        header.addView(title, new LayoutParams(0, u(48), 1));
        ImageView end = new ImageView(context);
        end.setImageDrawable(new ControlIcon("close", 0xffc7464a));
        end.setPadding(u(11), u(11), u(11), u(11));
        end.setContentDescription("Close " + feature.toLowerCase(Locale.ROOT));
        end.setFocusable(true);
        end.setBackground(ProfilePressFeedback.surface(context));
        // The feedback runs before the close callback, so it fires even if close dismisses the
        // dialog.
        end.setOnClickListener(clicked -> {
            MatchArchiveView.feedback(clicked);
            close.run();
        });
        header.addView(end, new LayoutParams(u(48), u(48)));
        addView(header);
        LinearLayout body = row(context);
        body.setBaselineAligned(false);
        body.setGravity(Gravity.CENTER_VERTICAL);
        left = column(context);
        left.setGravity(Gravity.CENTER);
        // The left column has a fixed 208-unit width, and the right column takes whatever width
        // remains through its weight of 1.
        body.addView(left, new LayoutParams(u(208), u(264)));
        View divider = new View(context);
        divider.setTag("remote-vertical-guide");
        divider.setBackgroundColor(0xff38423e);
        // Math.max keeps the divider at least one pixel wide when u(1) rounds to zero.
        LayoutParams dividerParams = new LayoutParams(Math.max(1, u(1)), u(264));
        dividerParams.leftMargin = u(12);
        dividerParams.rightMargin = u(18);
        body.addView(divider, dividerParams);
        right = column(context);
        right.setGravity(Gravity.CENTER);
        body.addView(right, new LayoutParams(0, u(264), 1));
        LayoutParams bodyParams = new LayoutParams(-1, u(264));
        bodyParams.topMargin = u(12);
        addView(body, bodyParams);
        // Replaces the CENTER gravity set earlier, so left content stacks from the top below the
        // 52-unit spacer instead of centring vertically.
        left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        left.addView(new View(context), new LayoutParams(1, u(52)));
    }

    TextView label(String value, int sizeSp, int color, boolean bold) {
        TextView view = new ClubStyle.OpticalTitle(getContext());
        view.setText(value);
        // setTextSize treats the value as sp, so a 13sp label becomes 16.25sp at scale 1.25.
        view.setTextSize(sizeSp * scale);
        view.setTypeface(bold
                ? ClubStyle.bold(getContext())
                : ClubStyle.regular(getContext()));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    void connectionStatus(TextView view, boolean connected, boolean connecting, boolean dropped,
                          boolean ready, boolean expired, boolean stale) {
        // The flags are checked in a fixed priority order. For example, expired and dropped both
        // true with connected, connecting and stale false gives "INVITATION EXPIRED". When no flag
        // holds, the status falls back to "CHECK CONNECTION".
        String status = connected ? "CONNECTED"
                : connecting ? "CONNECTING…" : stale ? "CHECK CONNECTION"
                : expired ? "INVITATION EXPIRED" : dropped ? "DISCONNECTED"
                : ready ? "READY TO CONNECT" : "CHECK CONNECTION";
        // The text is set only when it differs, which avoids a needless relayout when this is
        // called repeatedly with the same state.
        if (!status.contentEquals(view.getText())) view.setText(status);
        view.setTextSize(13 * scale);
        view.setTypeface(ClubStyle.bold(getContext()));
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER);
        // The warning colour (the close icon's) applies when not connecting and any problem flag
        // holds. "CONNECTING…" always uses the muted colour, even if expired is also true.
        view.setTextColor(connected ? 0xff77bb91
                : !connecting && (!ready || dropped || expired || stale)
                ? 0xffc7464a : 0xffaebbb2);
    }

    FrameLayout sectionTitle(String icon, String text, int iconColor) {
        FrameLayout row = new FrameLayout(getContext()) {
            // Runs after the normal layout and moves the icon so it sits 36 units left of where
            // centred text would begin. The width is measured for "BLUETOOTH REMOTE" with the
            // title's paint, not the real text, and is capped at row width minus 84 units.
            // Example: a 400px row, a 200px measured width and u(36)=36 give x = 100 − 36 = 64.
            // The value is clamped at 0.
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // This relies on the icon being added first and the title second. Reordering the
                // addView calls breaks the cast.
                TextView title = (TextView) getChildAt(1);
                View symbol = getChildAt(0);
                float textWidth = Math.min(title.getPaint().measureText("BLUETOOTH REMOTE"),
                        getWidth() - u(84));
                int x = Math.max(0, Math.round((getWidth() - textWidth) / 2f) - u(36));
                int y = (getHeight() - u(28)) / 2;
                symbol.layout(x, y, x + u(28), y + u(28));
            }
        };
        row.setTag("remote-heading-" + icon);
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(new ControlIcon(icon, iconColor));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new FrameLayout.LayoutParams(u(28), u(28), Gravity.CENTER_VERTICAL));
        TextView title = label(text, 13, 0xffefe7d1, true);
        title.setSingleLine(true);
        title.setAutoSizeTextTypeUniformWithConfiguration(Math.round(10 * scale),
                Math.round(13 * scale), 1, TypedValue.COMPLEX_UNIT_SP);
        FrameLayout.LayoutParams textParams =
                new FrameLayout.LayoutParams(-1, -1);
        // 40-unit margins on both sides clear the 28-unit icon and keep the text centred across
        // the full row.
        textParams.leftMargin = textParams.rightMargin = u(40);
        row.addView(title, textParams);
        return row;
    }

    private static float contentScale(Context context) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        if (!metrics.tablet) return Math.min(1.35f, metrics.contentScale);
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Tablets size from the screen in dp: 88% of the width over 640, and the height minus 32
        // over 340. The smaller is taken and clamped to 1–2. Example: 1280×800 dp gives 1.76 and
        // about 2.26, so the scale is 1.76.
        float width = display.widthPixels / display.density * 0.88f / 640f;
        float height = (display.heightPixels / display.density - 32f) / 340f;
        return Math.max(1f, Math.min(2f, Math.min(width, height)));
    }

    void serverText(TextView view, String formatted, String highlighted) {
        SpannableString text = new SpannableString(formatted);
        // Only the first occurrence is coloured. If highlighted is not found, the text is shown
        // without a span.
        int start = formatted.indexOf(highlighted);
        if (start >= 0)
            text.setSpan(new ForegroundColorSpan(0xff77bb91), start,
                    start + highlighted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    TextView instructions(String value, int minimumSp, int maximumSp) {
        TextView view = label(value, maximumSp, 0xffefe7d1, false);
        // Up to three lines with no ellipsis; auto-size shrinks the text toward minimumSp×scale
        // instead of cutting it off.
        view.setMaxLines(3);
        view.setEllipsize(null);
        view.setAutoSizeTextTypeUniformWithConfiguration(Math.round(minimumSp * scale),
                Math.round(maximumSp * scale), 1, TypedValue.COMPLEX_UNIT_SP);
        return view;
    }

    LinearLayout orDivider() {
        LinearLayout row = row(getContext());
        row.setTag("remote-or");
        View first = new View(getContext());
        View second = new View(getContext());
        first.setBackgroundColor(0xff38423e);
        second.setBackgroundColor(0xff38423e);
        row.addView(first, new LayoutParams(0, Math.max(1, u(1)), 1));
        // The OR label has a fixed 40-unit width, and the two weighted lines share the rest
        // equally.
        row.addView(label("OR", 10, 0xffaebbb2, true), new LayoutParams(u(40), -1));
        row.addView(second, new LayoutParams(0, Math.max(1, u(1)), 1));
        return row;
    }

    void size(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // Does nothing when the dialog has no window yet, so call it once the window exists.
        NavigationMotion.window(window);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.70f);
        window.setGravity(Gravity.CENTER);
        // The width is the smaller of the screen width less a 24dp margin and 640 scaled units.
        // The height wraps the content.
        window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels
                        - MatchArchiveView.dp(getContext(), 24), u(640)),
                LayoutParams.WRAP_CONTENT);
        // Hides the status and navigation bars while the dialog is up, matching an immersive
        // screen behind it.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Converts dp to pixels with the content scale applied. Example: 16dp at scale 1.25 and
     * density 2 gives 40px.
     */
    int u(float dp) {
        return Math.round(dp * scale * getResources().getDisplayMetrics().density);
    }

    static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        return column;
    }
}
