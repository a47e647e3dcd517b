/*
 * Draws the brand lockup: a mark image beside a single-line, two-face wordmark, or centred above
 * it in hero mode, plus an optional plan badge drawn after the wordmark. onMeasure walks the
 * candidate text sizes from largest to smallest and keeps the first whose ink fits the space. It
 * sizes the mark from that size's capital ink height and stores offsets that onLayout then
 * applies. Mode and spacing setters only change fields and request layout, so they take effect on
 * the next measure pass. The badge label and colour are static and shared by every instance, and
 * updateAccess redraws all registered instances when they change.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class BrandLockupView extends ViewGroup {
    /**
     * Fractions of the mark's square side: the visible mark height, the vertical centre of its
     * ink, and its right ink edge. They size the mark from the cap height and place the mark and
     * the wordmark.
     */
    private static final float MARK_HEIGHT = 0.6734716f;
    private static final float MARK_CENTRE_Y = 0.4607358f;
    private static final float MARK_RIGHT = 0.878f;
    /**
     * Weak keys mean the constructor's registration alone does not keep a view alive; updateAccess
     * walks this registry to redraw badges.
     */
    private static final WeakHashMap<BrandLockupView, Boolean> liveBrands = new WeakHashMap<>();
    /**
     * Shared by all instances; an empty label means dispatchDraw draws no badge.
     */
    private static String badge = "";
    private static int badgeColour = -3754612;

    private final ImageView mark;
    private final Wordmark title;
    /**
     * Pixel sizes taken once from the platform autosize configuration; both measure passes walk
     * them from the last entry down.
     */
    private final int[] titleSizes;
    private final Paint planInk = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect planBounds = new Rect();
    private int groupLeft;
    private int titleLeft;
    private int gap;
    private int markSize;
    /**
     * A negative value turns the end inset off; setWordmarkEndInsetPx only ever stores zero or
     * more.
     */
    private int wordmarkEndInset = -1;
    /**
     * Mark height as a multiple of the wordmark's capital ink height in the row layout;
     * heroMarkCapScale plays the same role in the stacked layout.
     */
    private float markCapScale = 1.6f;
    private float heroMarkCapScale = 2.7f;
    /**
     * When set, dispatchDraw skips the badge so that another view can show it.
     */
    private boolean externalPlanBadge;
    private boolean centered;
    private boolean stackedHero;
    private boolean heroTitleAxis;
    private boolean homeNavigation;
    private boolean accountHeader;
    /**
     * Hero positions are computed in measureHero and only read by onLayout, so they are valid only
     * after a measure pass.
     */
    private int heroMarkLeft;
    private int heroMarkTop;
    private int heroTitleTop;
    private int heroTitleHeight;
    /**
     * Pixel shift applied only in the row layout when the view is neither centred nor end-inset.
     */
    private int wordmarkShift;

    /**
     * TextView that centres the ink of its capitals vertically instead of the font box, and
     * reports that ink box as its press-feedback bounds.
     */
    private static final class Wordmark extends TextView implements ProfilePressFeedback.BoundsSource {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect capitals = new Rect();
        private final Rect part = new Rect();

        Wordmark(Context context) {
            super(context);
        }

        /**
         * Merges the bold SNOOKER bounds and the regular NETWORK bounds at the current text size,
         * so the vertical extent covers both faces while the left edge comes from SNOOKER alone.
         * It runs before every read because the text size changes during measure.
         */
        private void measureInk() {
            ink.set(getPaint());
            ink.setTypeface(ClubStyle.bold(getContext()));
            ink.getTextBounds("SNOOKER", 0, 7, capitals);
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.getTextBounds("NETWORK", 0, 7, part);
            capitals.top = Math.min(capitals.top, part.top);
            capitals.bottom = Math.max(capitals.bottom, part.bottom);
        }

        int capHeight() {
            measureInk();
            return Math.max(1, capitals.height());
        }

        @Override
        public RectF feedbackBounds() {
            measureInk();
            return new RectF(getPaddingLeft() + inkLeft(), getHeight() * 0.5f - capitals.height() / 2f,
                    getPaddingLeft() + inkRight(), getHeight() * 0.5f + capitals.height() / 2f);
        }

        int inkLeft() {
            measureInk();
            return capitals.left;
        }

        float inkRight() {
            // This is the advance of the whole spanned text, including the dot span's width,
            // rather than the right edge of the ink.
            return Layout.getDesiredWidth(getText(), getPaint());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            measureInk();
            // Save and restore keep the shift to this text draw. With height 40, baseline 30 and
            // ink centre at -10 relative to the baseline, the shift is 20 - 30 + 10 = 0.
            int save = canvas.save();
            // Centre the capital ink vertically rather than the font box.
            canvas.translate(0f, getHeight() * 0.5f - getBaseline() - capitals.exactCenterY());
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Only paid plans get a label, which is the tier string. If both label and colour are
     * unchanged, nothing is redrawn. The key set is copied before iterating, so the walk is not
     * done over the live weak map.
     */
    static void updateAccess(SyncStore.AccountProfile profile) {
        PlanPolicy policy = PlanPolicy.forProfile(profile);
        String next = policy.paid ? policy.tier : "";
        int nextColour = planColour(policy);
        if (badge.equals(next) && badgeColour == nextColour) return;
        badge = next;
        badgeColour = nextColour;
        for (BrandLockupView view : new ArrayList<>(liveBrands.keySet())) {
            if (view != null) view.invalidate();
        }
    }

    static boolean hasPlanBadge() {
        return !badge.isEmpty();
    }

    /**
     * Tier names are tested before the paid flag, so a named tier picks its colour whatever the
     * paid flag says.
     */
    static int planColour(PlanPolicy policy) {
        return "PLUS".equals(policy.tier) ? -8472428
                : "INDIVIDUAL".equals(policy.tier)
                ? -4798512 : policy.paid ? -3754612 : -8930415;
    }

    void useExternalPlanBadge() {
        externalPlanBadge = true;
        invalidate();
    }

    /**
     * Sets one typeface for both measuring and drawing, so widths from Layout.getDesiredWidth
     * match what is drawn.
     */
    private static final class BrandTypeface extends MetricAffectingSpan {
        private final Typeface face;

        BrandTypeface(Typeface face) {
            this.face = face;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(face);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(face);
        }
    }

    /**
     * Replaces one character with a filled circle in a fixed colour that sits on the baseline. At
     * 40 px text the slot is round(8.8) = 9 px wide, and the radius is 2.2 px, centred 4.5 px in.
     */
    private static final class BrandDot extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetricsInt) {
            return Math.max(1, Math.round(paint.getTextSize() * 0.22f));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            // The paint is shared with the surrounding text run, so its colour and style are
            // restored after the circle.
            int oldColour = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();
            int size = getSize(paint, text, start, end, null);
            paint.setColor(-8930415);
            paint.setStyle(Paint.Style.FILL);
            float radius = paint.getTextSize() * 0.055f;
            canvas.drawCircle(x + size * 0.5f, y - radius, radius, paint);
            paint.setStyle(oldStyle);
            paint.setColor(oldColour);
        }
    }

    /**
     * Characters 0 to 6 (SNOOKER) are bold, character 7 is drawn by BrandDot, and the rest keeps
     * the view's regular face. measureInk and both measure passes use the same 0..7 ranges, so the
     * text and those ranges must change together.
     */
    static CharSequence brandText(Context context) {
        SpannableString brand = new SpannableString("SNOOKER.NETWORK");
        brand.setSpan(new BrandTypeface(ClubStyle.bold(context)), 0, 7,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        brand.setSpan(new BrandDot(), 7, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return brand;
    }

    static int accountTextSize(Context context) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        return metrics.content(metrics.tablet ? 28 : 25);
    }

    /**
     * Replaces the constructor's gap with a wider one; the change takes effect when layout runs
     * again.
     */
    void accountSpacing() {
        float density = getResources().getDisplayMetrics().density;
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        gap = Math.round((metrics.tablet ? 18 : 16) * density);
        requestLayout();
    }

    /**
     * Switches to the account header layout: left-aligned, with no end inset or shift, and with
     * the width capped by accountFitWidth in onMeasure.
     */
    void accountLeading() {
        accountHeader = true;
        centered = false;
        wordmarkEndInset = -1;
        wordmarkShift = 0;
        accountSpacing();
    }

    /**
     * Makes the mark and the wordmark focusable buttons that run the same action. The title gets
     * feedbackInset padding on each side so its press feedback has room. onMeasure adds that
     * padding to the title width, and onLayout moves the title left by one inset so the ink stays
     * in place.
     */
    void homeNavigation(Runnable action) {
        homeNavigation = true;
        mark.setImageDrawable(new MagicMarkDrawable());
        mark.setPadding(0, 0, 0, 0);
        int feedbackPadding = feedbackInset();
        title.setPadding(feedbackPadding, 0, feedbackPadding, 0);
        mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        mark.setContentDescription("Home");
        mark.setFocusable(true);
        mark.setClickable(true);
        mark.setForeground(ProfilePressFeedback.icon(getContext()));
        mark.setOnClickListener(view -> action.run());
        title.setContentDescription("SNOOKER.NETWORK. Home");
        title.setFocusable(true);
        title.setClickable(true);
        title.setForeground(ProfilePressFeedback.surface(getContext()));
        title.setOnClickListener(view -> action.run());
        requestLayout();
    }

    /**
     * Uses a smaller mark scale and a wider gap than the constructor.
     */
    void updateSpacing() {
        float density = getResources().getDisplayMetrics().density;
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        markCapScale = 1.4f;
        gap = Math.round((metrics.tablet ? 22 : 20) * density);
        requestLayout();
    }

    void setCentered(boolean centered) {
        if (this.centered == centered) return;
        this.centered = centered;
        requestLayout();
    }

    /**
     * Centres the mark above the wordmark, hides the badge here, and routes measuring through
     * measureHero.
     */
    void stackedHero() {
        stackedHero = true;
        centered = true;
        externalPlanBadge = true;
        title.setPadding(0, 0, 0, 0);
        requestLayout();
    }

    /**
     * Uses a smaller mark and aligns the stack so that the cap centre sits on the view's vertical
     * middle. The heroTitleAxis branch in measureHero ensures this: top + total - cap/2 =
     * height/2.
     */
    void welcomeHero() {
        stackedHero();
        heroMarkCapScale = 1.65f;
        heroTitleAxis = true;
        requestLayout();
    }

    void setWordmarkShiftDp(int dp) {
        wordmarkShift = Math.round(dp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    void setWordmarkEndInsetPx(int pixels) {
        int next = Math.max(0, pixels);
        if (wordmarkEndInset == next) return;
        wordmarkEndInset = next;
        requestLayout();
    }

    /**
     * Gives the x of the first capital's ink in this view's coordinates, for other views to align
     * with. It is valid only after measure.
     */
    int titleInkStart() {
        return groupLeft + titleLeft + title.inkLeft();
    }

    /**
     * 0.122 is 1 - MARK_RIGHT, the mark's left ink edge within its square.
     */
    int markInkStart() {
        return groupLeft + Math.round(markSize * 0.122f);
    }

    int markCentre() {
        return groupLeft + Math.round(markSize * 0.5f);
    }

    /**
     * In the row layout the wordmark is centred in the whole view; in the hero layout it is
     * centred in its own measured box.
     */
    float titleInkBottom() {
        float titleCentre = stackedHero
                ? heroTitleTop + heroTitleHeight * 0.5f
                : getHeight() * 0.5f;
        return titleCentre + title.capHeight() * 0.5f;
    }

    /**
     * The largest candidate is titleSp × 1.12 rounded: 20 sp gives 22 sp, so the candidates run
     * from 12 to 22 sp in 1 sp steps.
     */
    BrandLockupView(Context context, int titleSp, boolean accountScale) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        gap = Math.round((accountScale ? 16 : 14) * density);
        int maximumTextSize = Math.round(titleSp * 1.12f);
        mark = new ImageView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                int save = canvas.save();
                // 0.0392642 = 0.5 - MARK_CENTRE_Y. In home navigation onLayout centres the mark's
                // box, so the drawing moves down by this much to keep the ink centre on the view's
                // middle.
                if (homeNavigation) canvas.translate(0f, getHeight() * 0.039264202f);
                super.onDraw(canvas);
                canvas.restoreToCount(save);
            }
        };
        mark.setImageDrawable(new MagicMarkDrawable());
        // FIT_XY fills the square that measure gives the mark, so markSize fixes the drawn scale.
        mark.setScaleType(ImageView.ScaleType.FIT_XY);
        mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(mark);
        title = new Wordmark(context);
        title.setTextColor(-1054767);
        title.setTypeface(ClubStyle.regular(context));
        title.setTextSize(maximumTextSize);
        title.setIncludeFontPadding(false);
        title.setPadding(0, 0, 0, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setHorizontallyScrolling(false);
        // Only used to obtain the list of candidate sizes; fitting is done in onMeasure.
        title.setAutoSizeTextTypeUniformWithConfiguration(12, maximumTextSize, 1,
                TypedValue.COMPLEX_UNIT_SP);
        titleSizes = title.getAutoSizeTextAvailableSizes();
        // Autosize is turned off again right after its sizes are read, so the text size that
        // onMeasure sets stays fixed.
        title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        title.setText(brandText(context));
        addView(title);
        liveBrands.put(this, Boolean.TRUE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (externalPlanBadge || badge.isEmpty()) return;
        planInk.setTypeface(ClubStyle.bold(getContext()));
        planInk.setTextSize(title.getTextSize() * 0.52f);
        planInk.setColor(badgeColour);
        planInk.getTextBounds(badge, 0, badge.length(), planBounds);
        float advance = planInk.measureText(badge);
        float x = title.getLeft() + title.getPaddingLeft() + title.inkRight() + gap
                - planBounds.left;
        if (x + Math.max(advance, planBounds.right) > getWidth() - getPaddingRight()) return;
        canvas.drawText(badge, x, titleInkBottom() - planBounds.bottom, planInk);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (stackedHero) {
            measureHero(width, height);
            return;
        }
        int contentWidth = wordmarkEndInset < 0 ? width : Math.max(0, width - wordmarkEndInset);
        if (accountHeader) contentWidth = Math.min(contentWidth, accountFitWidth());
        if (homeNavigation || accountHeader) contentWidth = Math.max(0, contentWidth - feedbackInset());
        // If no size fits, the loop stops at index 0, leaving the smallest candidate selected.
        int selected = titleSizes[0];
        int titleWidth = 0;
        TextPaint paint = new TextPaint(title.getPaint());
        Paint ink = new Paint();
        Rect capitals = new Rect();
        Rect network = new Rect();
        // Walk from the largest size down until mark and wordmark fit.
        for (int index = titleSizes.length - 1; index >= 0; --index) {
            selected = titleSizes[index];
            paint.setTextSize(selected);
            ink.set(paint);
            ink.setTypeface(ClubStyle.bold(getContext()));
            ink.getTextBounds("SNOOKER", 0, 7, capitals);
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.getTextBounds("NETWORK", 0, 7, network);
            int capitalHeight = Math.max(capitals.bottom, network.bottom)
                    - Math.min(capitals.top, network.top);
            // For the account header, the mark is capped by the header height converted from dp to
            // px.
            int ownerHeight = accountHeader
                    ? Math.min(height, Math.round(LandscapeMetrics.from(getContext()).headerHeight
                    * getResources().getDisplayMetrics().density))
                    : height;
            // With cap height 16 and scale 1.6: 25.6 / 0.6735 ≈ 38.01, so markSize is 38, and the
            // visible mark is about 25.6 px tall.
            markSize = Math.max(1, Math.min(Math.round(capitalHeight * markCapScale
                    / MARK_HEIGHT), ownerHeight));
            // The title starts at the mark's right ink edge plus the gap, less the first capital's
            // side bearing, so the ink-to-ink distance equals gap. For example, round(38 × 0.878)
            // = 33, plus 14, minus 2 gives 45.
            titleLeft = Math.min(width, Math.max(0,
                    Math.round(markSize * MARK_RIGHT) + gap - capitals.left));
            // Two extra pixels absorb rounding so the text is not cut off at the exact advance.
            titleWidth = (int) Math.ceil(Layout.getDesiredWidth(title.getText(), paint)) + 2;
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            if (titleLeft + titleWidth <= contentWidth
                    && metrics.descent - metrics.ascent <= height) break;
        }
        if (title.getTextSize() != selected) title.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected);
        int fittedWidth = Math.max(0, contentWidth - titleLeft);
        groupLeft = 0;
        // The mark's blank left margin (0.122 of its side) is taken out so that the ink group is
        // what gets centred. Width 400, titleLeft 45, group 200 and mark 38 give (400 - 45 - 200 -
        // 4.6) / 2 ≈ 75.
        if (centered) {
            int groupWidth = Math.min(fittedWidth, titleWidth);
            fittedWidth = groupWidth;
            groupLeft = Math.max(0, Math.round(
                    (width - titleLeft - groupWidth - markSize * 0.122f) * 0.5f));
        } else if (wordmarkEndInset >= 0) {
            // Right-aligns the text advance to contentWidth, then clamps so the whole title still
            // fits within the width.
            groupLeft = Math.max(0, Math.round(contentWidth - titleLeft - title.inkRight()));
            groupLeft = Math.min(groupLeft, Math.max(0, width - titleLeft - titleWidth));
            fittedWidth = Math.min(Math.max(0, width - titleLeft - groupLeft), titleWidth);
        } else if (wordmarkShift > 0) {
            // The shift never exceeds the spare room past the title width.
            int shift = Math.min(wordmarkShift, Math.max(0, fittedWidth - titleWidth));
            groupLeft = shift;
            fittedWidth = Math.max(0, fittedWidth - shift);
        }
        // Home navigation pads the title on both sides, so its width grows by two insets.
        int feedbackPadding = homeNavigation ? feedbackInset() * 2 : 0;
        title.measure(
                MeasureSpec.makeMeasureSpec(fittedWidth + feedbackPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mark.measure(MeasureSpec.makeMeasureSpec(markSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(markSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * Takes the screen width less 44 dp, gives it a 1.7 : 1 share, and removes the action width
     * scaled by density. For example, 400 dp at density 2: (800 - 88) × 1.7 / 2.7 ≈ 448 px before
     * the action width is removed.
     */
    private int accountFitWidth() {
        float density = getResources().getDisplayMetrics().density;
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        int actionWidth = metrics.content(84);
        float screenWidth = getResources().getConfiguration().screenWidthDp * density;
        float sharedWidth = screenWidth - 44f * density;
        return Math.max(1, Math.round(sharedWidth * 1.7f / 2.7f - actionWidth * density));
    }

    /**
     * A size fits when the title fits the width and the mark's visible height, plus the gap, plus
     * the cap height, with 4 px spare, fits the height. With heroTitleAxis, the stack above the
     * cap centre must also fit in the top half less 2 px. The local gap is 55% of cap height, but
     * never under 8 dp.
     */
    private void measureHero(int width, int height) {
        TextPaint paint = new TextPaint(title.getPaint());
        Paint ink = new Paint();
        Rect capitals = new Rect();
        Rect network = new Rect();
        int selected = titleSizes[0];
        int titleWidth = 1;
        int capitalHeight = 1;
        float gap = 1f;
        float totalHeight = 1f;
        for (int index = titleSizes.length - 1; index >= 0; --index) {
            selected = titleSizes[index];
            paint.setTextSize(selected);
            ink.set(paint);
            ink.setTypeface(ClubStyle.bold(getContext()));
            ink.getTextBounds("SNOOKER", 0, 7, capitals);
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.getTextBounds("NETWORK", 0, 7, network);
            capitalHeight = Math.max(1, Math.max(capitals.bottom, network.bottom)
                    - Math.min(capitals.top, network.top));
            titleWidth = (int) Math.ceil(Layout.getDesiredWidth(title.getText(), paint)) + 2;
            markSize = Math.max(1, Math.round(capitalHeight * heroMarkCapScale / MARK_HEIGHT));
            gap = Math.max(getResources().getDisplayMetrics().density * 8f,
                    capitalHeight * 0.55f);
            totalHeight = markSize * MARK_HEIGHT + gap + capitalHeight;
            if (titleWidth <= width && totalHeight + 4f <= height
                    && (!heroTitleAxis
                    || totalHeight - capitalHeight * 0.5f <= height * 0.5f - 2f)) {
                break;
            }
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        heroTitleHeight = Math.max(capitalHeight + 4, metrics.descent - metrics.ascent);
        float top = Math.max(0f, heroTitleAxis
                ? height * 0.5f - totalHeight + capitalHeight * 0.5f : (height - totalHeight) / 2f);
        heroMarkLeft = (width - markSize) / 2;
        // 0.124 = MARK_CENTRE_Y - MARK_HEIGHT / 2, the blank above the mark's ink, so the visible
        // ink begins at top.
        heroMarkTop = Math.round(top - markSize * 0.12399998f);
        // Centres the title box on the cap centre, which sits below the mark's visible height and
        // the gap.
        heroTitleTop = Math.round(top + markSize * MARK_HEIGHT + gap
                + capitalHeight * 0.5f - heroTitleHeight * 0.5f);
        groupLeft = Math.max(0, (width - titleWidth) / 2);
        titleLeft = 0;
        title.measure(
                MeasureSpec.makeMeasureSpec(Math.min(width, titleWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heroTitleHeight, MeasureSpec.EXACTLY));
        mark.measure(MeasureSpec.makeMeasureSpec(markSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(markSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (stackedHero) {
            mark.layout(heroMarkLeft, heroMarkTop, heroMarkLeft + markSize,
                    heroMarkTop + markSize);
            title.layout(groupLeft, heroTitleTop, groupLeft + title.getMeasuredWidth(),
                    heroTitleTop + heroTitleHeight);
            return;
        }
        int height = bottom - top;
        // In the row layout the mark's ink centre sits on the view's middle. In home navigation
        // the box itself is centred and the mark's onDraw shift moves the ink.
        int markTop = Math.round(height * 0.5f - markSize
                * (homeNavigation ? 0.5f : MARK_CENTRE_Y));
        int titleOffset = feedbackInset();
        // Moves the title left by its left padding, so the ink stays at titleLeft.
        int titleLeft = groupLeft + this.titleLeft - (homeNavigation ? titleOffset : 0);
        mark.layout(groupLeft, markTop, groupLeft + markSize, markTop + markSize);
        title.layout(titleLeft, 0, titleLeft + title.getMeasuredWidth(), height);
    }

    private int feedbackInset() {
        return Math.round(getResources().getDisplayMetrics().density * 9f);
    }
}
