/*
 * Builds the welcome screen as one horizontal row split about 57 to 43 between a brand area and an
 * action area, each a FrameLayout that stacks its children at the center. The tagline starts on
 * top of the brand lockup and the offline button on top of the sign-in button, until onLayout
 * shifts both down by the same measured amount. Each button plays press feedback, then runs its
 * Callback method.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Welcome screen: brand lockup beside sign-in and offline actions. */
public final class WelcomeView extends LinearLayout {
    /**
     * The sign-in button calls signIn and the offline button calls offline.
     */
    public interface Callback {
        void signIn();

        void createAccount();

        void offline();
    }

    private final BrandLockupView brand;
    private final TextView tagline;
    private final InkButton signIn;
    private final InkButton offline;

    public WelcomeView(Context context, Callback callback) {
        super(context);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF0B1110);
        int edge = MatchArchiveView.dp(context, 22); setPadding(edge, MatchArchiveView.dp(context, 16), edge, MatchArchiveView.dp(context, 16));

        LinearLayout content = MatchArchiveView.row(context);
        // Turning off baseline alignment stops the row from lining up text baselines across its
        // two frames.
        content.setBaselineAligned(false);
        FrameLayout brandRegion = new FrameLayout(context);
        brandRegion.setPadding(MatchArchiveView.dp(context, 8), 0, MatchArchiveView.dp(context, 8), 0);
        // Weights 1.14 and 0.86 over zero widths give the brand area 1.14 / 2.00, about 57% of the
        // row.
        content.addView(brandRegion, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.14F));

        // Tablets pass 62 instead of 52 along with the tablet flag; welcomeHero runs before the
        // view is attached.
        brand = new BrandLockupView(context, metrics.tablet ? 62 : 52, metrics.tablet);
        brand.welcomeHero();
        brand.setTag("welcome-complete-brand");
        brandRegion.addView(brand, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tagline = new ClubStyle.OpticalTitle(context);
        tagline.setText("Your perfect snooker app.");
        tagline.setTypeface(ClubStyle.regular(context));
        tagline.setTextColor(0xFFAEBBB2);
        tagline.setGravity(Gravity.CENTER);
        tagline.setIncludeFontPadding(false);
        tagline.setSingleLine(true);
        tagline.setTag("welcome-tagline");
        // Text shrinks in 1 sp steps from 26 sp on tablets, or 19 sp otherwise, down to 13 sp so
        // the single line fits its fixed 42 or 34 dp height.
        tagline.setAutoSizeTextTypeUniformWithConfiguration(
                13, metrics.tablet ? 26 : 19, 1, TypedValue.COMPLEX_UNIT_SP);
        // Centered in the same frame as the brand, so it overlaps the lockup until onLayout moves
        // it.
        brandRegion.addView(tagline, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, MatchArchiveView.dp(context, metrics.tablet ? 42 : 34), Gravity.CENTER));

        FrameLayout actionRegion = new FrameLayout(context);
        actionRegion.setPadding(MatchArchiveView.dp(context, 8), 0, MatchArchiveView.dp(context, 8), 0);
        content.addView(actionRegion, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.86F));
        signIn = actionButton(context, "SIGN IN / CREATE ACCOUNT", true,
                callback::signIn);
        signIn.setTag("welcome-sign-in");
        offline = actionButton(context, "CONTINUE OFFLINE", false,
                callback::offline);
        offline.setTag("welcome-continue-offline");
        // Both buttons share this height and the frame's center, so they overlap until onLayout
        // offsets the offline one.
        int buttonHeight = MatchArchiveView.dp(context, metrics.tablet ? 56 : 48);
        actionRegion.addView(signIn, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.CENTER));
        actionRegion.addView(offline, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, buttonHeight, Gravity.CENTER));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Minimum sizes are cleared so width comes from the text plus 14 dp padding on each side;
     * primary gets a bold face, a green surface and full-surface press feedback, secondary a
     * transparent background and label feedback.
     */
    private InkButton actionButton(Context context, String text, boolean primary,
                                   Runnable action) {
        InkButton button = new InkButton(context);
        button.setAllCaps(false);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(primary ? ClubStyle.bold(context) : ClubStyle.regular(context));
        button.setTextSize(LandscapeMetrics.from(context).tablet ? 18F : 14F);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        // Clearing the tint list keeps a theme tint from recoloring the background set below.
        button.setBackgroundTintList(null);
        if (primary) {
            button.setBackground(MatchArchiveView.surface(context, 0xFF246B4C));
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
        button.setTextColor(primary ? 0xFFEFE7D1 : 0xFFC6B58C);
        int padding = MatchArchiveView.dp(context, 14); button.setPadding(padding, 0, padding, 0);
        button.setForeground(primary ? ProfilePressFeedback.fullSurface(context)
                : ProfilePressFeedback.label(context));
        // Feedback runs before the callback.
        button.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            action.run();
        });
        return button;
    }

    /**
     * The shift is the larger of two needs: the drop that puts the tagline's top 8 dp below the
     * title ink, measured from the brand's center, and half of both button heights plus 2 dp,
     * which leaves a 2 dp gap below the sign-in button. For example with 96 px buttons and dp(2) =
     * 4 the second term is 100 px. Moving both views by the larger value keeps the two columns
     * level.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Push the tagline below the brand title ink and the offline button below the sign-in button.
        float lockupUp = Math.max(brand.titleInkBottom() - brand.getHeight() / 2F
                        + MatchArchiveView.dp(getContext(), 8) + tagline.getHeight() / 2F,
                (signIn.getHeight() + offline.getHeight()) / 2F + MatchArchiveView.dp(getContext(), 2));
        tagline.setTranslationY(lockupUp);
        offline.setTranslationY(lockupUp);
    }
}
