/*
 * Builds a landscape controls sheet: a header with a blank spacer, centred title and close button,
 * one equal-width tab per category, a scrolling content column and a footer that stays hidden
 * until an action is placed there. Tapping a tab only reports the tab's text through Selection.
 * select() records the category, empties content and footer and repaints the tabs, so the builder
 * methods (note, group, pair, action, link, gap, connectionRow) must run after it to survive.
 * lockedTabs is shared by setTabLocked and select. Sizes go through unit and bodyDp, which
 * multiply by controlScale, so text and spacing grow together.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ControlSheet extends LinearLayout {
    private static final int TEXT = 0xffefe7d1, MUTED = 0xffaebbb2, CARD = 0xff1c2321, LINE = 0xff38423e;
    private final LinearLayout tabs, content, footer;
    private final ScrollView scroll;
    /**
     * Holds category names as passed to setTabLocked; select checks them against the tab text with
     * an exact match, while setTabLocked finds its tab case-insensitively.
     */
    private final Set<String> lockedTabs = new HashSet<>();
    /**
     * Read once in the constructor, so unit() keeps the scale the sheet was built with.
     */
    private final float controlScale;
    /**
     * Null until select is first called; onMeasure passes it along and preferredHeight ignores it.
     */
    private String category;

    /**
     * Receives the tapped tab's text; the sheet does not change its own selection on a tap.
     */
    public interface Selection { void select(String category); }

    /**
     * Children are added in layout order: header, tabs, scroll, footer. controlHeight is a scaled
     * dp count, so at scale 1.25 it is 60, and at density 2 the header is 120px tall.
     */
    public ControlSheet(Context context, String[] categories, Selection selection, Runnable close) {
        super(context); controlScale = contentScale(context); setOrientation(VERTICAL); setPadding(dp(12), dp(4), dp(12), dp(8));
        setBackgroundColor(0xff141918);
        // A blank view on the left balances the close button so the title stays centred.
        LinearLayout header = row(); header.setBaselineAligned(false); int controlHeight = unit(48);
        header.addView(new View(context), new LayoutParams(dp(controlHeight), dp(controlHeight)));
        TextView title = new ClubStyle.OpticalTitle(context); title.setText("CONTROLS"); title.setTypeface(ClubStyle.bold(context)); title.setTextSize(unit(19));
        title.setTextColor(TEXT); title.setIncludeFontPadding(false); title.setSingleLine(true);
        title.setGravity(Gravity.CENTER); header.addView(title, new LayoutParams(0, dp(controlHeight), 1));
        ImageView close_button = new ImageView(context);
        close_button.setImageDrawable(new ControlIcon("close", 0xffc7464a)); close_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close_button.setContentDescription("Close controls"); close_button.setBackground(ProfilePressFeedback.surface(context));
        // Centres a 28-unit icon in the button: at scale 1 that is (48 - 28) / 2 = 10dp of padding
        // on each side.
        int pad = dp((controlHeight - unit(28)) / 2); close_button.setPadding(pad, pad, pad, pad);
        close_button.setFocusable(true); close_button.setOnClickListener(v -> NavigationMotion.dismiss(this, close)); header.addView(close_button, new LayoutParams(dp(controlHeight), dp(controlHeight)));
        addView(header, new LayoutParams(-1, dp(controlHeight)));
        // Already in pixels, so it is used directly as a height and margin below.
        int tab_height = bodyDp(40);
        tabs = row(); tabs.setBaselineAligned(false);
        for (String category_name : categories) {
            Button tab = new InkButton(context); tab.setText(category_name);
            tab.setTypeface(ClubStyle.bold(context)); tab.setGravity(Gravity.CENTER); tab.setSingleLine(true); tab.setAllCaps(true);
            // Clears the horizontal scrolling that setSingleLine turns on, so the text is laid out
            // within the tab's width.
            tab.setHorizontallyScrolling(false);
            tab.setTextSize(unit(15)); tab.setTextColor(MUTED); tab.setPadding(dp(4), 0, dp(4), 0);
            // Removes the Button minimums so the tab takes exactly tab_height and its weighted
            // share of the row.
            tab.setMinWidth(0); tab.setMinimumWidth(0); tab.setMinHeight(0); tab.setMinimumHeight(0); tab.setIncludeFontPadding(false);
            // Each listener captures its own category_name, so the callback gets that tab's text.
            tab.setContentDescription(category_name + " controls"); tab.setOnClickListener(v -> selection.select(category_name));
            tabs.addView(tab, new LayoutParams(0, tab_height, 1));
        }
        // The margin is set on the params object after addView; it takes effect at the next layout
        // pass.
        addView(tabs, new LayoutParams(-1, tab_height)); ((LayoutParams) tabs.getLayoutParams()).topMargin = bodyDp(8);
        scroll = new ScrollView(context);
        scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setPadding(0, dp(4), 0, 0);
        scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        content = new LinearLayout(context); content.setOrientation(VERTICAL); content.setPadding(0, 0, 0, dp(2));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll take whatever height the header, tabs and
        // footer leave over.
        addView(scroll, new LayoutParams(-1, 0, 1));
        footer = new LinearLayout(context); footer.setOrientation(VERTICAL);
        footer.setPadding(0, bodyDp(12), 0, 0); footer.setVisibility(GONE); addView(footer, new LayoutParams(-1, -2));
    }

    /**
     * Restyles the matching tab right away; select later repaints all tabs, and there a locked tab
     * keeps its grey colour and 0.48 alpha even when it is the active one.
     */
    public void setTabLocked(String category, boolean locked) {
        if (locked) lockedTabs.add(category); else lockedTabs.remove(category);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            Button tab = (Button)tabs.getChildAt(i);
            if (!category.equalsIgnoreCase(tab.getText().toString())) continue;
            tab.setTextColor(locked ? 0xff676b70 : MUTED); tab.setAlpha(locked ? .48f : 1);
            tab.setContentDescription(category + (locked ? " controls. Sign in required." : " controls"));
        }
    }

    // Cap the content refinement so text and controls do not grow without bound on large screens.
    public static float contentScale(Context context) { return Math.min(1.5f, LandscapeMetrics.from(context).contentScale); }
    /**
     * Example: a phone at density 2 wants 536 × 2 = 1072px; with a 1000px-wide display the
     * viewport is 1000 - 48 = 952, so 952 is returned.
     */
    public static int preferredWidth(Context context) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        // Fixed design width, clamped against the viewport.
        int desired = Math.round((metrics.tablet ? 960 : 536) * context.getResources().getDisplayMetrics().density);
        int viewport = context.getResources().getDisplayMetrics().widthPixels - Math.round(24 * context.getResources().getDisplayMetrics().density);
        return Math.min(desired, viewport);
    }
    /**
     * Same clamp as the width: 364dp on phones or 570dp on tablets, capped at the display height
     * minus 8dp.
     */
    public static int preferredHeight(Context context) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        int desired = Math.round((metrics.tablet ? 570 : 364) * context.getResources().getDisplayMetrics().density);
        int viewport = context.getResources().getDisplayMetrics().heightPixels - Math.round(8 * context.getResources().getDisplayMetrics().density);
        return Math.min(desired, viewport);
    }
    public static int preferredHeight(Context context, String category) { return preferredHeight(context); }

    /**
     * Always hands super an exact height: the preferred height when the parent sets no limit,
     * otherwise the smaller of the two. Example: preferred 728px inside a 600px limit measures at
     * 600. Math.max keeps the size from going negative.
     */
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int preferred = preferredHeight(getContext(), category);
        int mode = MeasureSpec.getMode(hSpec);
        int height = mode == MeasureSpec.UNSPECIFIED ? preferred
                 : Math.min(preferred, MeasureSpec.getSize(hSpec));
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height),
                MeasureSpec.EXACTLY));
    }

    /**
     * Clears content and footer before the new category's controls are added, and hides the footer
     * again so it only shows when an action puts a button there.
     */
    public void select(String category) {
        this.category = category; content.removeAllViews(); footer.removeAllViews(); footer.setVisibility(GONE);
        // Match gets an extra top inset inside the scrolled content.
        content.setPadding(0, "Match".equals(category) ? bodyDp(20) : 0,
                0, dp(2));
        scroll.setPadding(0, "Match".equals(category) ? dp(4) : 0, 0, 0);
        // Misc centres its controls horizontally; other categories stack from the top.
        content.setGravity("Misc".equals(category) ? Gravity.CENTER_HORIZONTAL : Gravity.TOP);
        for (int i = 0; i < tabs.getChildCount(); ++i) {
            // getText returns the text as set, not the all-caps display form, so category must
            // match the tab's spelling exactly for the tab to show as active.
            Button tab = (Button)tabs.getChildAt(i); boolean active = category.contentEquals(tab.getText());
            tab.setBackground(ClubStyle.tabSurface(getContext(), active));
            boolean locked = lockedTabs.contains(tab.getText().toString());
            tab.setTextColor(locked ? 0xff676b70 : active ? TEXT : MUTED);
            tab.setAlpha(locked ? .48f : 1);
            tab.setSelected(active);
        }
        // Resets to the top on each switch; a position saved with scrollPosition can be put back
        // with restoreScroll once the new content is in.
        scroll.scrollTo(0, 0);
    }
    public String category() { return category; }

    // Keep the frame stable and only soften the replaced body.
    public void changeBody(Runnable update) {
        // Cancelling and resetting alpha first means a fade that was cut off cannot leave the new
        // body partly transparent.
        scroll.animate().cancel(); footer.animate().cancel();
        scroll.setAlpha(1f); footer.setAlpha(1f);
        update.run();
        // With animations off or the view detached, the body simply stays at full alpha.
        if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) return;
        for (View body : new View[]{ scroll, footer }) {
            // A GONE footer is skipped, so only bodies on screen fade from 0.78 to 1 over 110ms.
            if (body.getVisibility() != VISIBLE) continue;
            body.setAlpha(.78f);
            body.animate().alpha(1f).setDuration(110)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    public int scrollPosition() { return scroll.getScrollY(); }
    /**
     * Posted so the scroll runs after the pending layout has measured the new content; ScrollView
     * clamps scrollTo to the child's height.
     */
    public void restoreScroll(int y) { scroll.post(() -> scroll.scrollTo(0, y)); }
    public LinearLayout content() { return content; }
    /**
     * Example: base 15 at scale 1.5 gives 22.5, which rounds to 23.
     */
    public int unit(int base) { return Math.round(base * controlScale); }

    public void note(String message) {
        TextView note = text(message, unit(12), MUTED, false); note.setPadding(dp(4), 0, dp(4), dp(6));
        content.addView(note, new LayoutParams(-1, -2));
    }

    public void group(String title) {
        TextView label = text(title, unit(11), MUTED, true);
        label.setLetterSpacing(.05f); label.setPadding(dp(4), dp(6), dp(4), dp(6));
        content.addView(label, new LayoutParams(-1, -2));
    }

    /**
     * The row is already attached to content; callers fill it with action(). API rows get no
     * bottom margin, other categories get 6dp.
     */
    public LinearLayout pair() {
        LinearLayout row = row(); row.setBaselineAligned(false);
        LayoutParams rowParams = new LayoutParams(-1, -2);
        rowParams.bottomMargin = dp("API".equals(category) ? 0 : 6);
        content.addView(row, rowParams);
        return row;
    }

    /**
     * The height is in scaled design units, not pixels; the 1px width only keeps the spacer from
     * having zero size.
     */
    public void gap(int bodyPx) { content.addView(new View(getContext()), new LayoutParams(1, bodyDp(bodyPx))); }

    // "End match" becomes a standalone centred button in the footer; other actions join the given pair row.
    public void action(LinearLayout row, String glyph, String title, String detail,
            boolean enabled, boolean wide, Runnable move) {
        // The footer button replaces the row: the row passed in is taken out of content and the
        // footer is shown.
        if ("End match".equals(title)) {
            FrameLayout button = new FrameLayout(getContext());
            button.setBackground(actionSurface(enabled, 0xff321d21));
            button.setEnabled(enabled); button.setFocusable(enabled); button.setClickable(enabled);
            LinearLayout menuStatic = row(); menuStatic.setBaselineAligned(false);
            menuStatic.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new ControlIcon(glyph, enabled ? 0xffc7464a : 0xff676b70));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams iconParams = new LayoutParams(bodyDp(26), bodyDp(26));
            iconParams.rightMargin = bodyDp(10); menuStatic.addView(icon, iconParams);
            TextView label = text(title.toUpperCase(Locale.ENGLISH), unit(15), enabled ? TEXT : 0xff676b70, true);
            label.setGravity(Gravity.CENTER); label.setSingleLine(true);
            menuStatic.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            button.addView(menuStatic, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // The listener checks enabled again, so a stray click on a disabled button does
            // nothing.
            button.setContentDescription(title + (enabled ? "" : ", unavailable")); button.setOnClickListener(v -> { if (enabled) move.run(); });
            content.removeView(row); footer.addView(button, new LayoutParams(-1, bodyDp(48))); footer.setVisibility(VISIBLE); return;
        }
        // Set on every call, so the row's side insets come from whichever action touched it last.
        row.setPadding(bodyDp(16), 0, bodyDp(16), 0);
        boolean subtitled = detail != null && !detail.isEmpty();
        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(HORIZONTAL); button.setBaselineAligned(false); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(bodyDp(12), dp(5), bodyDp(12), dp(5));
        button.setBackground(actionSurface(enabled, 0xff070909));
        button.setClickable(enabled); button.setFocusable(enabled); button.setEnabled(enabled);
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(glyph, enabled ? ("End match".equals(title) ? 0xffc7464a : MUTED) : 0xff676b70));
        icon.setTag("control-action-icon:" + glyph);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER); LayoutParams iconParams = new LayoutParams(bodyDp(24), bodyDp(24));
        iconParams.rightMargin = bodyDp(10); button.addView(icon, iconParams);
        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(VERTICAL); labels.setGravity(Gravity.CENTER_VERTICAL);
        // The label starts at the larger size and can shrink down to valueMin.
        int valueMax = unit(15), valueMin = unit(12);
        TextView value = text(title.toUpperCase(Locale.ENGLISH), valueMax, enabled ? TEXT : 0xff676b70, true);
        value.setTag("control-action-label:" + glyph);
        value.setSingleLine(true); value.setHorizontallyScrolling(false);
        // Autosize works in whole-sp steps between the two scaled sizes in sp, shrinking long
        // titles to fit on one line.
        value.setAutoSizeTextTypeUniformWithConfiguration(valueMin, valueMax, 1, TypedValue.COMPLEX_UNIT_SP);
        labels.addView(value, new LayoutParams(-1, -2));
        if (subtitled) {
            TextView subtitle = text(detail, unit(12), enabled ? MUTED : 0xff676b70, false);
            subtitle.setMaxLines(2); LayoutParams sublineParams = new LayoutParams(-1, -2);
            sublineParams.topMargin = dp(3);
            labels.addView(subtitle, sublineParams);
        }
        value.setGravity(Gravity.CENTER);
        button.addView(labels, new LayoutParams(0, -1, 1));
        button.setContentDescription(title + (subtitled ? ", " + detail : "") + (enabled ? "" : ", unavailable"));
        button.setOnClickListener(v -> { if (enabled) move.run(); });
        // Actions with a detail line are taller.
        LayoutParams buttonParams = new LayoutParams(0, bodyDp(subtitled ? 56 : 48), 1);
        // Only buttons after the first in a row get a 6dp gap on their left, so the first sits
        // flush with the row padding.
        if (row.getChildCount() > 0) buttonParams.leftMargin = dp(6);
        if ("End match".equals(title)) buttonParams.topMargin = dp(8);
        row.addView(button, buttonParams);
    }

    /**
     * Same as the fuller overloads with empty readiness text and no channels action.
     */
    public void link(String label, boolean ready, Runnable copy, Runnable open) {
        link(label, "", ready, copy, open);
    }

    public void link(String label, String readiness, boolean ready, Runnable copy, Runnable open) {
        link(label, readiness, ready, copy, open, null);
    }

    public void link(String label, String readiness, boolean ready, Runnable copy, Runnable open, Runnable channels) {
        BroadcastLinkView field = new BroadcastLinkView(getContext(), label, readiness,
                controlScale, false, copy, open, channels == null ? null : clicked -> channels.run());
        boolean compact = !LandscapeMetrics.from(getContext()).tablet;
        if (compact) {
            // Phones use the compact field height.
            field.useCompactHeight();
        }
        field.alignActionsToUrl();
        field.setEnabled(ready);
        field.setPadding(dp(10), 0, 0, 0);
        // Height follows the same rule as useCompactHeight: 48 on phones, 52 on tablets, in scaled
        // units.
        LayoutParams fieldParams = new LayoutParams(-1, bodyDp(compact ? 48 : 52));
        fieldParams.topMargin = bodyDp(2);
        content.addView(field, fieldParams);
    }

    /**
     * Label and button are centred as a pair, each 48 units tall; the label's width wraps its
     * text.
     */
    public void connectionRow(TextView label, View button) {
        LinearLayout row = row(); row.setGravity(Gravity.CENTER);
        label.setGravity(Gravity.CENTER); label.setPadding(bodyDp(8), 0, 0, 0);
        row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, bodyDp(48)));
        row.addView(button, new LayoutParams(bodyDp(48), bodyDp(48)));
        content.addView(row, new LayoutParams(-1, bodyDp(48)));
    }

    /**
     * setTextSize with a bare number uses sp, so size is the already-scaled unit value in sp.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView text = new ClubStyle.OpticalTitle(getContext()); text.setText(value); text.setTextSize(size); text.setTextColor(color);
        Context context = getContext();
        text.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        text.setIncludeFontPadding(false); return text;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row;
    }

    // Enabled actions use their raised tone; disabled ones fall back to the sheet background with a hairline.
    private RippleDrawable actionSurface(boolean enabled, int raised) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(enabled ? raised : 0xff141918);
        mask.setCornerRadius(dp(4)); if (!enabled) mask.setStroke(dp(1), LINE);
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), mask, null);
    }

    private RippleDrawable ripple(int color) {
        GradientDrawable mask = new GradientDrawable(); mask.setColor(color); mask.setCornerRadius(dp(4));
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), mask, null);
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Rounds twice, first in unit and then in dp. Example: 40 at scale 1.25 gives 50, and at
     * density 2.625 that is 131.25, so 131px.
     */
    private int bodyDp(int value) { return dp(unit(value)); }
}
