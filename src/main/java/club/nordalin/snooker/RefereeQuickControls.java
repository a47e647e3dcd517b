/*
 * Builds the referee voice settings panel: a power toggle on top, then a voice row with male and
 * female choices, a play/stop preview button and a short status notice, then a separator line.
 * refresh() reads all state from TalkingReferee and repaints the controls. It runs at
 * construction, after each choice click, on attach, and whenever the referee calls the listener
 * registered while the panel is attached. The refreshing flag stops the toggle's listener from
 * writing back to the referee while refresh sets the toggle. VoiceRow places the choices and the
 * preview against the power toggle's geometry so they line up under it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RefereeQuickControls extends LinearLayout {

    private final TalkingReferee referee;
    private final Runnable feedback;

    private final float scale;

    /**
     * When true, the outer padding is dropped and a disabled referee hides the voice row as
     * INVISIBLE instead of GONE, so the panel keeps its height.
     */
    private final boolean preservePopupHeight;

    private final SettingToggleView power;

    private final LinearLayout secondary;

    private final LinearLayout voices;

    private final TextView notice;

    private final View separator;

    private final SetupControls.CentredButton male;

    private final SetupControls.CentredButton female;

    private final SetupControls.CentredButton preview;

    /**
     * True only around the programmatic setChecked in refresh, so the toggle listener can tell a
     * refresh from a user tap.
     */
    private boolean refreshing;

    private boolean separatorVisible = true;

    /**
     * Kept as a field so the same Runnable instance is passed to listen and later to unlisten.
     */
    private final Runnable listener = this::refresh;

    /**
     * In unscaled dp; dp() applies scale and density when it is used.
     */
    private final int choiceWidth;

    private final boolean tablet;

    /**
     * Overrides LinearLayout placement for children 1 to 4 (label column, male, female, preview),
     * using pixel columns that alignColumns computes. Child 0, the icon, keeps the position
     * LinearLayout gives it.
     */
    private final class VoiceRow extends LinearLayout {
        private int maleLeft;
        private int femaleLeft;
        private int femaleRight;
        private int previewLeft;
        private int labelRight;

        VoiceRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            alignColumns();
        }

        /**
         * Example at density 2 and scale 1 on a phone: choiceSize 128 px and height 96 px. With
         * width 700 and toggleCentre 600, previewLeft = min(604, 552) = 552. With stateInkRight
         * 500, femaleRight = min(552, 506) = 506, femaleLeft = 378, maleLeft = 246, labelRight =
         * 234, so the label gets 182 px. Clamping femaleRight to previewLeft keeps the female
         * choice from overlapping the preview.
         */
        private void alignColumns() {
            int width = getMeasuredWidth();
            int choiceSize = dp(choiceWidth);
            int height = dp(48);
            int choiceExact = MeasureSpec.makeMeasureSpec(choiceSize, MeasureSpec.EXACTLY);
            int exact = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            male.measure(choiceExact, exact);
            female.measure(choiceExact, exact);
            previewLeft = Math.max(0, Math.min(width - height, power.toggleCentre() - height / 2));
            // This gap uses density only, so it is not affected by the setup scale.
            int indicatorGap = Math.round(3f * getResources().getDisplayMetrics().density);
            femaleRight = Math.min(previewLeft, power.stateInkRight() + indicatorGap);
            femaleLeft = femaleRight - choiceSize;
            maleLeft = femaleLeft - dp(2) - choiceSize;
            labelRight = Math.max(dp(26), maleLeft - dp(6));
            getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, labelRight - dp(26)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Recomputes the columns from the current toggle geometry before super runs; the
            // layout calls below then replace the positions LinearLayout assigned.
            alignColumns();
            super.onLayout(changed, left, top, right, bottom);
            int height = dp(48);
            int y = (getHeight() - height) / 2;
            getChildAt(1).layout(dp(26), y, labelRight, y + height);
            male.layout(maleLeft, y, maleLeft + dp(choiceWidth), y + height);
            female.layout(femaleLeft, y, femaleRight, y + height);
            preview.layout(previewLeft, y, previewLeft + height, y + height);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // On tablets, re-centre the preview under the power toggle right before drawing.
            if (tablet) {
                int size = dp(48);
                int left = Math.max(0, Math.min(getWidth() - size,
                        power.toggleCentre() - size / 2));
                // Comparing first avoids calling layout on every frame when the preview is already
                // centred.
                if (preview.getLeft() != left) {
                    preview.layout(left, preview.getTop(), left + size, preview.getBottom());
                }
            }
            super.dispatchDraw(canvas);
        }
    }

    RefereeQuickControls(Context context, TalkingReferee referee, Runnable feedback) {
        // Uses the setup scale from LandscapeMetrics and does not preserve the popup height.
        this(context, referee, feedback, LandscapeMetrics.from(context).setupScale, false);
    }

    RefereeQuickControls(Context context, TalkingReferee referee, Runnable feedback,
            float scale, boolean preservePopupHeight) {
        super(context);
        this.referee = referee;
        this.feedback = feedback;
        this.scale = scale;
        this.preservePopupHeight = preservePopupHeight;
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        tablet = metrics.tablet;
        // Phones use 64dp voice choices; tablets use 76dp.
        choiceWidth = tablet ? 76 : 64;
        setOrientation(VERTICAL);
        setPadding(preservePopupHeight ? 0 : dp(12), 0,
                preservePopupHeight ? 0 : dp(12), preservePopupHeight ? 0 : dp(4));

        power = new SettingToggleView(context, "REFEREE", "voice", referee.enabled(), this.scale);
        power.setOnCheckedChangeListener((ignored, checked) -> {
            // refresh calls setChecked, which fires this listener; returning here skips the haptic
            // pulse and the write back to the referee.
            if (refreshing) return;
            pulse();
            referee.setEnabled(checked);
        });
        addView(power, new LayoutParams(-1, dp(48)));

        secondary = new LinearLayout(context);
        secondary.setOrientation(VERTICAL);

        voices = new VoiceRow(context);
        voices.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        voices.setBaselineAligned(false);
        voices.setTag("referee-secondary-voice");

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new ControlIcon("microphone", 0xFFAEBBB2));
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        voices.addView(icon, new LayoutParams(dp(18), dp(18)));

        ClubStyle.OpticalTitle voice = new ClubStyle.OpticalTitle(context);
        voice.setText("VOICE");
        voice.setTypeface(ClubStyle.regular(context));
        voice.setTextColor(0xFFEFE7D1);
        voice.setIncludeFontPadding(false);
        voice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        voice.setSingleLine(true);
        voice.setHorizontallyScrolling(false);
        // Text size shrinks in 1 sp steps between 10 and 12 sp, both multiplied by the scale.
        voice.setAutoSizeTextTypeUniformWithConfiguration(
                Math.round(10f * this.scale), Math.round(12f * this.scale), 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout identity = new LinearLayout(context);
        identity.setOrientation(VERTICAL);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.addView(voice, new LayoutParams(-1, dp(24)));
        notice = new ClubStyle.OpticalTitle(context);
        notice.setTypeface(ClubStyle.regular(context));
        notice.setTextColor(0xFFAEBBB2);
        notice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        notice.setIncludeFontPadding(false);
        notice.setSingleLine(true);
        notice.setHorizontallyScrolling(false);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        notice.setAutoSizeTextTypeUniformWithConfiguration(
                Math.round(9f * this.scale), Math.round(10f * this.scale), 1, TypedValue.COMPLEX_UNIT_SP);
        identity.addView(notice, new LayoutParams(-1, dp(16)));
        // A zero width with weight 1 lets the label column take the remaining width; VoiceRow then
        // measures it again at an exact width.
        LayoutParams labelParams = new LayoutParams(0, dp(48), 1f);
        labelParams.leftMargin = dp(8);
        voices.addView(identity, labelParams);

        // These profile strings must match the "Male" check in refresh, or the highlight would not
        // follow the choice.
        male = choice("MALE", () -> referee.setProfile("Male"));
        female = choice("FEMALE", () -> referee.setProfile("Female"));
        voices.addView(male, new LayoutParams(dp(choiceWidth), dp(48)));
        LayoutParams femaleParams = new LayoutParams(dp(choiceWidth), dp(48));
        femaleParams.leftMargin = dp(2);
        voices.addView(female, femaleParams);

        // Preview is an action, not a third voice choice.
        preview = choice("", () -> {
            if (referee.previewing()) referee.cancelPreview(); else referee.preview();
        });
        voices.addView(preview, new LayoutParams(dp(48), dp(48)));

        secondary.addView(voices, new LayoutParams(-1, dp(48)));

        separator = new View(context);
        separator.setBackgroundColor(0xFF38423E);
        // Keeps the rule at least one pixel tall when scale times density is below one.
        LayoutParams ruleParams = new LayoutParams(-1, Math.max(1, dp(1)));
        ruleParams.topMargin = dp(4);
        ruleParams.bottomMargin = dp(4);
        secondary.addView(separator, ruleParams);
        addView(secondary, new LayoutParams(-1, -2));
        refresh();
    }

    /**
     * A click pulses, runs the action, then refreshes at once so the new selection shows. The 4 dp
     * padding set here stays on the preview; refresh replaces it with 8 dp on the two voice
     * choices.
     */
    private SetupControls.CentredButton choice(String text, Runnable action) {
        SetupControls.CentredButton view = new SetupControls.CentredButton(getContext());
        view.setText(text);
        view.setTypeface(ClubStyle.regular(getContext()));
        view.setTextSize(12f * scale);
        if (!text.isEmpty()) view.fitTogether("FEMALE");
        view.setPadding(dp(4), 0, dp(4), 0);
        // Feedback is given through pulse() instead of the view's own haptics.
        view.setHapticFeedbackEnabled(false);
        // Clears the default button tint and the press elevation animation, so only the
        // backgrounds set in refresh are drawn.
        view.setBackgroundTintList(null);
        view.setStateListAnimator(null);
        view.setOnClickListener(ignored -> {
            pulse();
            action.run();
            refresh();
        });
        return view;
    }

    private void pulse() {
        // A null feedback Runnable is allowed and makes pulse do nothing.
        if (feedback != null) feedback.run();
    }

    void setPowerLabel(String label) {
        power.setLabel(label);
    }

    /**
     * Shows or hides the hairline below the voice row.
     */
    void setSeparatorVisible(boolean visible) {
        separatorVisible = visible;
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Removes the vertical margins around the separator.
     */
    void setCompactSeparator() {
        // The cast holds because the separator sits in the vertical LinearLayout secondary;
        // setLayoutParams is needed so the changed margins trigger a relayout.
        LayoutParams params = (LayoutParams) separator.getLayoutParams();
        params.bottomMargin = 0;
        params.topMargin = 0;
        separator.setLayoutParams(params);
    }

    /**
     * Reads referee.enabled(), profile(), previewing(), ready() and settingsNotice();
     * settingsNotice must not return null, because isEmpty and compactNotice call methods on it.
     */
    void refresh() {
        refreshing = true;
        power.setChecked(referee.enabled());
        refreshing = false;
        // When the popup height must be preserved, the hidden row still takes its space.
        secondary.setVisibility(referee.enabled() ? VISIBLE
                : (preservePopupHeight ? INVISIBLE : GONE));
        male.setEnabled(referee.enabled());
        female.setEnabled(referee.enabled());
        // The selected voice is drawn in ink, the other one muted.
        boolean male = "Male".equals(referee.profile());
        for (SetupControls.CentredButton choice : new SetupControls.CentredButton[] {this.male, female}) {
            // The male button is active when the profile is "Male"; the female button is active
            // for any other profile, including null.
            boolean active = (choice == this.male) == male;
            choice.setSelected(active);
            choice.setTextColor(active ? 0xFFEFE7D1 : 0xFFAEBBB2);
            // The accent bar belongs to the selected choice only.
            choice.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x20FFFFFF),
                    new VoiceFace(active, choice == female),
                    null));
            choice.setPadding(dp(8), 0, dp(8), 0);
            choice.setContentDescription((choice == this.male ? "Male" : "Female")
                    + " British English referee" + (active ? ", selected" : ""));
        }
        preview.icon(referee.previewing() ? "stop" : "play");
        preview.setTextColor(referee.ready() ? 0xFFEFE7D1 : 0xFF676B70);
        // The preview accepts clicks only when the referee is both enabled and ready; otherwise it
        // is drawn in the dim colour.
        preview.setEnabled(referee.enabled() && referee.ready());
        preview.setBackground(null);
        preview.setContentDescription(referee.previewing()
                ? "Stop referee preview" : "Listen to the selected referee");
        String text = referee.settingsNotice();
        notice.setText(compactNotice(text));
        // The full notice stays available to accessibility and the tooltip.
        notice.setContentDescription(text);
        notice.setTooltipText(text);
        // Hidden when the referee is disabled or the notice is empty.
        notice.setVisibility(!referee.enabled() || text.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Checks run in order and the first match wins: "Voice playback failed: timed out" becomes
     * "Timed out", not "Try preview". Unknown notices are returned unchanged and may be cut off by
     * the END ellipsis.
     */
    private static String compactNotice(String notice) {
        // Shortens known notices so they fit the voice row.
        if (notice.startsWith("Voice unavailable")) return "Unavailable";
        if (notice.startsWith("Preparing British voices")) return "Preparing…";
        if (notice.contains("timed out")) return "Timed out";
        if (notice.startsWith("Voice playback failed")) return "Try preview";
        if (notice.startsWith("Check this name")) return "Check name";
        return notice;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes after registering, because the referee state may have changed while the panel
        // was detached.
        referee.listen(listener);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        referee.unlisten(listener);
        // Stops any running preview so audio does not go on after the panel leaves the window.
        referee.cancelPreview();
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        // Example: dp(48) at scale 1.25 and density 2 gives round(120.0) = 120 px.
        return Math.round(value * scale * getResources().getDisplayMetrics().density);
    }

    /**
     * Background of a voice choice: a dark box with a bar on its outer edge.
     */
    private final class VoiceFace extends Drawable {
        private final boolean selected;
        private final boolean right;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        VoiceFace(boolean selected, boolean right) {
            this.selected = selected;
            this.right = right;
        }

        @Override
        public void draw(Canvas canvas) {
            // The box is inset 3 dp on each side and dp(8) plus 4 dp at the top and bottom. The
            // bar is 2 dp wide in the accent colour when selected, otherwise 1 dp wide and dim.
            // Each end of the bar is shortened by cap: for a 40 px box at density 2, cap = min(12,
            // 10) = 10, which leaves a 20 px bar.
            Rect bounds = getBounds();
            float density = getResources().getDisplayMetrics().density;
            float inset = 3f * density;
            float left = bounds.left + inset;
            float right = bounds.right - inset;
            float top = bounds.top + dp(8) + 4f * density;
            float bottom = bounds.bottom - dp(8) - 4f * density;
            float radius = inset;
            paint.setColor(0xFF000000);
            // setColor also replaces the paint's alpha, so the stored alpha has to be applied
            // again after each colour change.
            paint.setAlpha(alpha);
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
            paint.setColor(selected ? 0xFF77BB91 : 0xFF38423E);
            paint.setAlpha(alpha);
            float barWidth = (selected ? 2f : 1f) * density;
            float cap = Math.min(6f * density, (bottom - top) * 0.25f);
            float barLeft = this.right ? right - barWidth : left;
            float barRight = this.right ? right : left + barWidth;
            float barRadius = barWidth * 0.5f;
            canvas.drawRoundRect(barLeft, top + cap, barRight, bottom - cap, barRadius, barRadius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Rounded corners and the inset edges leave transparent pixels, so the drawable is
            // never opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
