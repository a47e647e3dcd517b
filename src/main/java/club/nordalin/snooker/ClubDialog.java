/*
 * Builds a modal dialog from a builder's settings, using the app's own views instead of the
 * platform alert layout. The constructor stacks a header (a square spacer, a centered uppercased
 * title, and a close button or a second spacer), a gap, a height-capped scroller holding the
 * message, custom view and choice rows, and then a row of up to three action buttons. onStart and
 * focus changes set up the window: size, dim, background and hidden system bars. Button labels,
 * listeners and the built buttons share one slot index (positive 0, negative 1, neutral 2) through
 * slot(), and getButton reads the same index.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Compact modal dialog. Phone and tablet share one fixed-height header.
 */
public final class ClubDialog extends RemoteAlertDialog {
    /**
     * Collects settings only; nothing is built until create() hands the builder to the dialog's
     * constructor.
     */
    public static final class Builder {
        final Context context;
        CharSequence title = "";
        CharSequence message;
        View view;
        /**
         * Indexed as slot() maps them: 0 positive, 1 negative, 2 neutral; a null label means that
         * button is not shown.
         */
        final CharSequence[] labels = new CharSequence[3];
        final DialogInterface.OnClickListener[] clicks = new DialogInterface.OnClickListener[3];
        boolean cancelable = true;
        CharSequence[] items;
        boolean single;
        /**
         * -1 leaves every row unselected.
         */
        int checked = -1;
        DialogInterface.OnClickListener itemClick;

        public Builder(Context context) { this.context = context; }
        public Builder setTitle(CharSequence value) { title = value; return this; }

        public Builder setMessage(CharSequence value) {
            // The message is stored as the string UserFacingError.display returns, not as the
            // value passed in.
            message = value == null ? null : UserFacingError.display(value.toString());
            return this;
        }

        public Builder setView(View value) { view = value; return this; }
        public Builder setCancelable(boolean value) { cancelable = value; return this; }

        /**
         * Leaves single and checked as they were, so an earlier setSingleChoiceItems call still
         * decides the row style.
         */
        public Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            items = values; itemClick = listener; return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] values,
                int selected, DialogInterface.OnClickListener listener) {
            items = values; checked = selected; single = true; itemClick = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence label,
                DialogInterface.OnClickListener listener) { labels[0] = label; clicks[0] = listener; return this; }

        public Builder setNegativeButton(CharSequence label,
                DialogInterface.OnClickListener listener) { labels[1] = label; clicks[1] = listener; return this; }

        public Builder setNeutralButton(CharSequence label,
                DialogInterface.OnClickListener listener) { labels[2] = label; clicks[2] = listener; return this; }

        public ClubDialog create() { return new ClubDialog(this); }
    }

    private static final int SURFACE = 0xFF141918, LINE = 0xFF38423E,
            CARD = 0xFF1C2321, TEXT = 0xFFEFE7D1, MUTED = 0xFFAEBBB2;
    /**
     * Filled by slot when each button is built; slots with no label stay null, and getButton then
     * returns null.
     */
    private final Button[] actions = new Button[3];

    private ClubDialog(Builder builder) {
        super(builder.context);
        Context c = builder.context;
        LandscapeMetrics metrics = LandscapeMetrics.from(c);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(c, metrics.tablet ? 24 : 12), dp(c, metrics.tablet ? 10 : 4),
                dp(c, metrics.tablet ? 24 : 12), dp(c, metrics.tablet ? 20 : 10));
        body.setBackgroundColor(SURFACE);

        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The leading slot must be the same size as the close slot.
        header.setBaselineAligned(false);
        View leading = new View(c);
        header.addView(leading, new LinearLayout.LayoutParams(dp(c, metrics.headerHeight),
                dp(c, metrics.headerHeight)));
        TextView title = new ClubStyle.OpticalTitle(c);
        title.setText(heading(builder.title));
        title.setTextColor(TEXT);
        title.setTextSize(metrics.headerText);
        title.setTypeface(ClubStyle.bold(c));
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        title.setPadding(dp(c, 4), 0, dp(c, 4), 0);
        // heading() has already uppercased the title, so a "Foul by ..." title matches here and
        // may shrink to 8sp, where other titles stop at 12sp.
        title.setAutoSizeTextTypeUniformWithConfiguration(heading(builder.title).startsWith("FOUL BY ") ? 8 : 12,
                metrics.headerText, 1, TypedValue.COMPLEX_UNIT_SP);
        if (Build.VERSION.SDK_INT >= 28) {
            title.setAccessibilityHeading(true);
        }
        header.addView(title, new LinearLayout.LayoutParams(0,
                dp(c, metrics.headerHeight), 1f));
        if (builder.cancelable) {
            ImageButton close = new ImageButton(c);
            close.setImageDrawable(new ControlIcon("close", 0xFFC7464A));
            close.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon keeps at least a 28dp square; with a 48dp header and a 24dp icon, the inset
            // is (48 - 28) / 2 = 10dp per side.
            int inset = dp(c, (metrics.headerHeight - Math.max(28, metrics.headerIcon)) / 2);
            close.setPadding(inset, inset, inset, inset);
            close.setBackground(ProfilePressFeedback.surface(c));
            close.setContentDescription("Close " + builder.title);
            // cancel() rather than dismiss(), so any cancel listener runs as it would for back or
            // an outside tap.
            close.setOnClickListener(v -> { MatchArchiveView.feedback(v, "CLOSE"); cancel(); });
            header.addView(close, new LinearLayout.LayoutParams(
                    dp(c, metrics.headerHeight), dp(c, metrics.headerHeight)));
        } else {
            // Without a close button this spacer keeps the title centered.
            View trailing = new View(c);
            header.addView(trailing, new LinearLayout.LayoutParams(dp(c, metrics.headerHeight),
                    dp(c, metrics.headerHeight)));
        }
        body.addView(header);
        // Fixed gap between the header and the content.
        body.addView(new View(c), new LinearLayout.LayoutParams(-1, dp(c,
                metrics.tablet ? 16 : 6)));

        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(c, 4), 0, dp(c, 2));
        if (builder.message != null) {
            TextView message = text(c, builder.message, metrics.setup(13), false);
            message.setTextColor(MUTED);
            message.setLineSpacing(dp(c, 2), 1f);
            message.setGravity(Gravity.CENTER);
            message.setPadding(dp(c, 6), dp(c, 9), dp(c, 6), dp(c, 9));
            content.addView(message);
        }
        if (builder.view != null) {
            View custom = builder.view;
            // A ScrollView with one child is unwrapped because the dialog wraps all content in its
            // own scroller; the child must be removed from its old parent before it can be added
            // here.
            if (custom instanceof ScrollView && ((ScrollView) custom).getChildCount() == 1) {
                ScrollView nested = (ScrollView) custom;
                custom = nested.getChildAt(0);
                nested.removeView(custom);
            }
            content.addView(custom, new LinearLayout.LayoutParams(-1, -2));
        }
        if (builder.items != null) {
            // Kept so each row's listener can restyle every row when the choice changes.
            final Button[] rows = new Button[builder.items.length];
            for (int i = 0; i < builder.items.length; i++) {
                final int position = i;
                Button row = button(c, builder.items[i].toString(), false);
                rows[i] = row;
                row.setTextSize(metrics.setup(14));
                row.setTypeface(ClubStyle.regular(c));
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                row.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
                row.setMinHeight(dp(c, metrics.setup(48)));
                row.setCompoundDrawablePadding(dp(c, 10));
                styleChoice(c, row, builder.single && i == builder.checked);
                content.addView(row, new LinearLayout.LayoutParams(-1, -2));
                if (i < builder.items.length - 1) {
                    View divider = new View(c);
                    divider.setBackgroundColor(LINE);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(-1, dp(c, 1));
                    params.leftMargin = dp(c, 14);
                    params.rightMargin = dp(c, 14);
                    content.addView(divider, params);
                }
                // Single-choice rows restyle in place and keep the dialog open, while plain item
                // rows dismiss first; in both cases the listener then receives the row index.
                row.setOnClickListener(v -> {
                    if (builder.single) {
                        for (Button other : rows) styleChoice(c, other, other == row);
                    } else {
                        dismiss();
                    }
                    if (builder.itemClick != null) builder.itemClick.onClick(this, position);
                });
            }
        }
        LinearLayout actions = new LinearLayout(c);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setBaselineAligned(false);
        actions.setPadding(0, dp(c, 10), 0, 0);
        // Added in this order, the positive button ends up at the right of the end-aligned row.
        int[] ids = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE};
        for (int id : ids) {
            int slot = slot(id);
            if (builder.labels[slot] == null) continue;
            Button b = button(c, builder.labels[slot].toString(), id == DialogInterface.BUTTON_POSITIVE, true);
            b.setAllCaps(true);
            this.actions[slot] = b;
            if (id == DialogInterface.BUTTON_POSITIVE || id == DialogInterface.BUTTON_NEGATIVE) {
                ControlIcon glyph = new ControlIcon(id == DialogInterface.BUTTON_POSITIVE ? "check" : "close",
                        id == DialogInterface.BUTTON_POSITIVE ? 0xFF77BB91 : 0xFFC7464A);
                glyph.setBounds(0, 0, dp(c, metrics.setup(18)), dp(c, metrics.setup(18)));
                b.setCompoundDrawables(glyph, null, null, null);
                b.setCompoundDrawablePadding(dp(c, 8));
            }
            // A zero width with weight 1 gives each shown button an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(c, metrics.setup(48)), 1f);
            if (actions.getChildCount() > 0) params.leftMargin = dp(c, 6);
            actions.addView(b, params);
            // Every action button dismisses the dialog, and only after its listener has run with
            // the BUTTON_ constant.
            b.setOnClickListener(v -> {
                if (builder.clicks[slot] != null) builder.clicks[slot].onClick(this, id);
                dismiss();
            });
        }
        // The scrolling content is capped so the header and actions stay visible.
        int verticalChrome = metrics.headerHeight
                + (actions.getChildCount() > 0 ? metrics.setup(48) + 30 : 20)
                + (metrics.tablet ? 40 : 0);
        ScrollView scroller = new ScrollView(c) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The visible window frame is used when it is non-empty, bounded by the screen
                // height; the chrome is taken off, and any parent bound also applies. AT_MOST lets
                // short content wrap: 720px visible at density 2 leaves 720 - 252 = 468px.
                Rect display = new Rect();
                getWindowVisibleDisplayFrame(display);
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int visibleHeight = display.height() > 0
                        ? Math.min(display.height(), screenHeight) : screenHeight;
                int limit = Math.max(0, visibleHeight - dp(c, verticalChrome));
                if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                    limit = Math.min(limit,
                            View.MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(limit,
                                View.MeasureSpec.AT_MOST));
            }
        };
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroller.addView(content);
        body.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        if (actions.getChildCount() > 0) body.addView(actions);

        setView(body, 0, 0, 0, 0);
        // The cancelable flag also governs whether a tap outside the dialog closes it.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    /**
     * Any which other than positive or negative maps to the neutral slot.
     */
    @Override public Button getButton(int which) { return actions[slot(which)]; }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch-down hands its screen coordinates to ProfilePressFeedback before normal
        // dispatch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getWindow() != null) {
            ProfilePressFeedback.prepare(getWindow().getDecorView(), event.getRawX(), event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // The window is styled here because getWindow() can be null, which the early return
        // covers; the window is centered with no offset or margin, and is as tall as its content.
        window.setBackgroundDrawable(face(getContext(), SURFACE, LINE));
        window.setDimAmount(0.70f);
        window.getDecorView().setPadding(0, 0, 0, 0);
        hideSystemBars(window);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.y = 0;
        attributes.x = 0;
        attributes.verticalMargin = 0f;
        attributes.horizontalMargin = 0f;
        window.setAttributes(attributes);
        window.setLayout(preferredWidth(getContext(), 520), -2);
    }

    /**
     * The width is capped at the screen minus 24dp and is at least 1px; tablets take up to 80% of
     * the screen, and phones take the scaled dp width. At density 2 on a 1600px phone screen,
     * 520dp gives min(1040, 1552) = 1040px.
     */
    static int preferredWidth(Context context, int phoneWidthDp) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Never request a non-positive window width.
        int fit = Math.max(1, screenWidth - dp(context, 24));
        if (metrics.tablet) {
            // Tablets use 80% of the screen width.
            return Math.min(fit, Math.round(screenWidth * 0.80f));
        }
        return Math.min(dp(context, metrics.setup(phoneWidthDp)), fit);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can bring the system bars back, so they are hidden again.
        if (hasFocus && getWindow() != null) hideSystemBars(getWindow());
    }

    private static void hideSystemBars(Window window) {
        NavigationMotion.immersive(window);
    }

    /**
     * The selected row gets a highlight fill, full text colour and a trailing check; other rows
     * lose the check.
     */
    private static void styleChoice(Context context, Button button, boolean selected) {
        button.setSelected(selected);
        button.setBackground(background(context, selected ? 0xFF223A30 : SURFACE));
        button.setTextColor(selected ? TEXT : MUTED);
        if (selected) {
            ControlIcon check = new ControlIcon("check", TEXT);
            int size = dp(context, LandscapeMetrics.from(context).setup(20));
            check.setBounds(0, 0, size, size);
            button.setCompoundDrawables(null, null, check, null);
        } else {
            button.setCompoundDrawables(null, null, null, null);
        }
    }

    private static int slot(int which) {
        return which == DialogInterface.BUTTON_POSITIVE ? 0
                : which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2;
    }

    /**
     * Only the part before the first '·' is uppercased, so "Frame 3 · notes" becomes "FRAME 3 ·
     * notes"; Locale.ENGLISH keeps case mapping the same on every device locale.
     */
    private static String heading(CharSequence value) {
        String text = value == null ? "" : value.toString();
        int separator = text.indexOf('·');
        return separator < 0 ? text.toUpperCase(Locale.ENGLISH)
                : text.substring(0, separator).toUpperCase(Locale.ENGLISH) + text.substring(separator);
    }
    /**
     * Rounds to whole pixels, so small values can differ by a pixel between densities.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Context c, CharSequence value, int sp, boolean strong) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(TEXT);
        view.setTypeface(strong ? ClubStyle.bold(c) : ClubStyle.regular(c));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * A ripple over a rounded, unstroked fill, used for choice rows.
     */
    private static Drawable background(Context c, int fill) {
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EDEAE3),
                face(c, fill, 0), null);
    }

    private static GradientDrawable face(Context c, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(c, 4));
        if (stroke != 0) drawable.setStroke(dp(c, 1), stroke);
        return drawable;
    }

    private static Button button(Context c, String label, boolean primary) {
        return button(c, label, primary, false);
    }

    private static Button button(Context c, String label, boolean primary,
            boolean inkButton) {
        LandscapeMetrics metrics = LandscapeMetrics.from(c);
        // Confirming a destructive action gets a warning face.
        boolean destructive = primary && ("End match".equals(label)
                || "Re-rack".equals(label) || "Re-spot black".equals(label));
        // Both variants pass touches and clicks through a per-button DialogTapFeedback that wraps
        // the normal handling.
        Button button = inkButton ? new InkButton(c) {
            private final DialogTapFeedback taps = new DialogTapFeedback();
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                return taps.dispatchTouch(this, event, () -> super.dispatchTouchEvent(event));
            }
            @Override public boolean performClick() {
                return taps.perform(this, super::performClick);
            }
        } : new Button(c) {
            private final DialogTapFeedback taps = new DialogTapFeedback();
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                return taps.dispatchTouch(this, event, () -> super.dispatchTouchEvent(event));
            }
            @Override public boolean performClick() {
                return taps.perform(this, super::performClick);
            }
        };
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(metrics.setup(14));
        // Disabled buttons take the first colour and all others take TEXT.
        button.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0]
        }, new int[] { 0xFF676B70, TEXT }));
        button.setTypeface(ClubStyle.bold(c));
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        // StateListDrawable uses the first state that matches, so the empty catch-all set has to
        // come after the disabled state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled },
                face(c, 0xFF070909, LINE));
        states.addState(new int[0], face(c, destructive ? 0xFF321D21 : 0xFF070909,
                destructive ? 0xFFC7464A : LINE));
        button.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EDEAE3),
                states, null));
        // Zero minimum widths let the weighted action buttons shrink to equal shares; long labels
        // wrap to at most two lines.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(c, metrics.setup(48)));
        button.setMinimumHeight(dp(c, metrics.setup(48)));
        button.setMaxLines(2);
        button.setPadding(dp(c, 10), dp(c, 6), dp(c, 10), dp(c, 6));
        return button;
    }
}
