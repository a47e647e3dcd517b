/*
 * A settings toggle for automatic API server switching, locked unless the plan allows a secondary
 * server. While attached it polls every 500 ms to resync its checked state, opacity, tooltip and
 * spoken description with the stored setting and plan. A user change is allowed only when enabled
 * and unlocked: it plays a sound, writes the value, and on enabling shows a dialog explaining the
 * broadcast link change.
 */
package club.nordalin.snooker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Named toggle for automatic switching to the other API server. */
final class AutoApiSwitchView extends SettingToggleView {
    private static final String LOCKED_MESSAGE = "AUTO-SWITCH is available with PRO. It needs "
            + "access to both API servers.";

    /**
     * read is the source of truth for the checked state, polled on every refresh.
     */
    private final BooleanSupplier read;
    private CloudSync cloud;
    private boolean refreshing;
    /**
     * The refreshing flag lets setChecked update the switch without the change listener writing
     * the value back. The poll only reschedules itself while attached.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            refreshing = true;
            setChecked(read.getAsBoolean());
            boolean available = switchingAllowed();
            setAlpha(isEnabled() && available ? 1f : 0.45f);
            setTooltipText(available
                    ? "Use the other API if this server is offline. The broadcast link will change."
                    : LOCKED_MESSAGE);
            setContentDescription(available
                    ? "Automatic API server switching. Use the other server if offline; "
                    + "the broadcast link will change."
                    : "AUTO-SWITCH locked. " + LOCKED_MESSAGE);
            refreshing = false;
            if (isAttachedToWindow()) postDelayed(this, 500L);
        }
    };

    AutoApiSwitchView(Context context, BooleanSupplier read, Consumer<Boolean> write,
                      float scale, Runnable back) {
        super(context, "AUTO-SWITCH", "route", read.getAsBoolean(), scale);
        this.read = read;
        setTooltipText("Use the other API if this server is offline. The broadcast link will change.");
        setContentDescription("Automatic API server switching. Use the other server if offline; "
                + "the broadcast link will change.");
        setOnCheckedChangeListener((button, checked) -> {
            if (refreshing) return;
            // A locked or disabled toggle is reverted through refresh. The locked notice appears
            // only when the toggle is enabled, so disabled rows stay silent.
            if (!isEnabled() || !switchingAllowed()) {
                refresh.run();
                if (isEnabled()) {
                    AppNotice.show(context, LOCKED_MESSAGE);
                }
                return;
            }
            InterfaceSoundEvent.run("AUTO_SWITCH", back);
            write.accept(checked);
            // Explain what a switch means once it has been turned on.
            if (checked) explain(context, back);
        });
    }

    AutoApiSwitchView(Context context, CloudSync cloud, float scale, Runnable back) {
        this(context, cloud::autoApiSwitchEnabled, cloud::setAutoApiSwitchEnabled, scale, back);
        // cloud is set after the delegated constructor, so the first refresh reads the plan from
        // this cloud's store.
        this.cloud = cloud;
        refresh.run();
    }

    private boolean switchingAllowed() {
        // Without a cloud, the plan comes from PlanPolicy.current() instead of the store.
        return (cloud == null ? PlanPolicy.current() : PlanPolicy.forStore(cloud.store)).secondaryServer;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled && switchingAllowed() ? 1f : 0.45f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An enabled but locked toggle intercepts touches so its children cannot flip it;
        // performClick shows the notice instead.
        return isEnabled() && !switchingAllowed() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        // A disabled toggle reports the click as not handled.
        if (!isEnabled()) return false;
        if (!switchingAllowed()) {
            AppNotice.show(getContext(), LOCKED_MESSAGE);
            return true;
        }
        return super.performClick();
    }

    private static void explain(Context context, Runnable back) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new ExplanationPanel(context);
        // Sizes pass through LandscapeMetrics scaling and then dp conversion.
        int pad = size(context, 20);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(AppPalette.SURFACE);
        TextView title = MatchArchiveView.text(context, "AUTOMATIC SERVER SWITCH", metrics.content(18),
                AppPalette.TEXT, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, size(context, 40)));
        TextView detail = MatchArchiveView.text(context, "Matches synchronise between servers. For the lowest delay, use "
                + "the same server for input and broadcast.\n\nIf your current server becomes unavailable, "
                + "the app can switch to the other available server.\n\nAfter a switch, copy the new "
                + "broadcast link and replace the source URL in vMix or OBS. An existing source cannot "
                + "change its address automatically.", metrics.content(14), AppPalette.TEXT, false);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, size(context, 12), 0, size(context, 20));
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setScrollbarFadingEnabled(false);
        scroll.addView(detail, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll area takes weight 1 so the button stays visible when the panel's height is
        // capped.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        SetupControls.CentredButton close = new SetupControls.CentredButton(context);
        close.setText("GOT IT");
        close.setTag("auto-switch-got-it");
        close.setTextSize(metrics.content(14));
        close.setTextColor(AppPalette.ON_PRIMARY);
        close.setBackgroundTintList(null);
        close.setBackground(MatchArchiveView.surface(context, AppPalette.PRIMARY));
        close.setForeground(ProfilePressFeedback.surface(context));
        close.setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            dialog.dismiss();
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(size(context, 180),
                size(context, 48));
        closeParams.gravity = Gravity.CENTER;
        root.addView(close, closeParams);
        dialog.setContentView(root);
        NavigationMotion.window(dialog.getWindow());
        dialog.show();
        // Window background, dim and size are set after show(), applied to the window as shown.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.7f);
            // Tablets use ClubDialog's preferred width. Other screens use the screen width minus
            // 32 dp, capped at 560 dp.
            window.setLayout(metrics.tablet
                    ? ClubDialog.preferredWidth(context, 560)
                    : Math.min(context.getResources().getDisplayMetrics().widthPixels
                            - MatchArchiveView.dp(context, 32), MatchArchiveView.dp(context, 560)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            NavigationMotion.immersive(window);
        }
    }

    /** Caps its height at the screen height minus a margin so long text scrolls. */
    private static final class ExplanationPanel extends LinearLayout {
        ExplanationPanel(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Caps the panel at screen height minus 32 dp, for example 800 - 64 = 736 px at
            // density 2. It shrinks further to a bounded parent spec, and always measures AT_MOST
            // so short content stays short.
            int parentHeight = Math.max(1, getResources().getDisplayMetrics().heightPixels
                    - MatchArchiveView.dp(getContext(), 32));
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
                parentHeight = Math.min(parentHeight, View.MeasureSpec.getSize(heightSpec));
            }
            super.onMeasure(widthSpec,
                    View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST));
        }
    }

    private static int size(Context context, int value) {
        return MatchArchiveView.dp(context, LandscapeMetrics.from(context).content(value));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pending callbacks are cleared first so reattaching never runs two poll chains.
        removeCallbacks(refresh);
        refresh.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the poll so it does not keep running off screen.
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
