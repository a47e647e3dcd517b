/*
 * Computes landscape layout sizes in dp from the screen's dp width and height. Tablet-sized
 * screens get sizes scaled up by a factor; phones get fixed values. The helper methods convert
 * unscaled dp values, and sizeSetupBody rescales an inflated setup view tree in place.
 * CompactSetupHeight shrinks fixed-height setup rows so that a centre column fits the height it is
 * given.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

final class LandscapeMetrics {
    final boolean tablet;
    final float contentScale;
    final float setupScale;
    final int headerHeight;
    final int headerText;
    final int headerIcon;
    final int trayHeight;
    final int actionHeight;
    final int actionIcon;
    final int actionText;
    final int clockHeight;
    final int clockText;
    final float paletteWeight;

    static LandscapeMetrics from(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return new LandscapeMetrics(configuration.screenWidthDp, configuration.screenHeightDp);
    }

    LandscapeMetrics(int width, int height) {
        // Tablet means at least 800 by 480 dp. contentScale is height/450 clamped to 1.15..1.5, so
        // a 600 dp tall screen gives 1.333 and a header of round(52 × 1.333) = 69.
        tablet = width >= 800 && height >= 480;
        contentScale = tablet ? Math.max(1.15f, Math.min(1.5f, height / 450f)) : 1f;
        setupScale = contentScale;
        headerHeight = tablet ? Math.round(52f * contentScale) : 48;
        headerText = tablet ? Math.round(23f * contentScale) : 19;
        headerIcon = tablet ? Math.round(30f * contentScale) : 24;
        // Tablet tray height is 23% of the height clamped to 104..176, so 600 dp gives 138; phones
        // get 76 from 480 dp tall upward and 62 below that.
        trayHeight = tablet ? Math.max(104, Math.min(176, Math.round(height * .23f))) :
                height >= 480 ? 76 : 62;
        // With a scale of 1.333, round(60 × 1.333) = 80 falls inside the 68..92 clamp.
        actionHeight = tablet ? Math.max(68, Math.min(92, Math.round(60f * setupScale))) : 52;
        actionIcon = tablet ? Math.round(20f * setupScale) : 20;
        actionText = tablet ? Math.round(11f * setupScale) : 11;
        clockHeight = tablet ? 40 : height >= 480 ? 28 : 24;
        clockText = tablet ? 15 : height >= 480 ? 13 : 11;
        paletteWeight = tablet ? 1.35f : 1.5f;
    }

    int setup(int unscaledDp) {
        return Math.round(unscaledDp * setupScale);
    }

    int content(int unscaledDp) {
        return Math.round(unscaledDp * contentScale);
    }

    /**
     * On tablets, dialog sizes scale by contentScale × 1.2, capped at 1.8; on phones they stay
     * unscaled.
     */
    int dialog(int unscaledDp) {
        return tablet ? Math.round(unscaledDp * Math.min(1.8f, contentScale * 1.2f)) : unscaledDp;
    }

    /**
     * Takes 24 dp off the lane, splits the rest between the palette weight and one unit, removes
     * 21 and divides by four, never going below 1. A 500 dp phone lane gives (476 / 2.5 − 21) / 4
     * = 42.
     */
    int boardActionWidth(int laneWidth) {
        return Math.max(1, Math.round(((laneWidth - 24) / (paletteWeight + 1f) - 21) / 4f));
    }

    /**
     * Preferred heights are read once, at construction, and fit always scales from them, so
     * repeated fit calls don't compound.
     */
    static final class CompactSetupHeight {
        private final LinearLayout centre;
        private final IdentityHashMap<View, Integer> heights = new IdentityHashMap<>();
        private final int required;
        private final int adjustable;

        /**
         * Children before extrasAnchor are compressible. The anchor and every child after it count
         * toward the required total but are never resized; if no child is the anchor, all children
         * are compressible.
         */
        CompactSetupHeight(LinearLayout centre, View extrasAnchor) {
            this.centre = centre;
            int requiredTotal = centre.getPaddingTop() + centre.getPaddingBottom();
            int compressible = 0;
            boolean adjustableSection = true;
            for (int i = 0; i < centre.getChildCount(); i++) {
                View child = centre.getChildAt(i);
                int preferred = preferred(child);
                requiredTotal += preferred;
                if (child == extrasAnchor) adjustableSection = false;
                if (adjustableSection) {
                    compressible += preferred;
                    remember(child);
                }
            }
            required = requiredTotal;
            adjustable = compressible;
        }

        void fit(int centreHeight) {
            // Takes the overflow proportionally out of the compressible part, with a floor of 78%.
            // Example: required 1000, available 900 and adjustable 500 give 1 − 100/500 = 0.8.
            // When everything fits, the remembered heights are restored.
            float factor = required <= centreHeight || adjustable <= 0 ? 1f :
                    Math.max(.78f, 1f - ((required - centreHeight) / (float) adjustable));
            for (Map.Entry<View, Integer> entry : heights.entrySet()) {
                View view = entry.getKey();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                int height = (int) Math.floor(entry.getValue() * factor);
                if (params.height != height) {
                    params.height = height;
                    view.setLayoutParams(params);
                }
            }
        }

        /**
         * Records every view in the subtree that has a positive fixed height, nested ones
         * included, so a row and its children shrink together.
         */
        private void remember(View view) {
            if (view.getLayoutParams() != null && view.getLayoutParams().height > 0) {
                heights.put(view, view.getLayoutParams().height);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) remember(group.getChildAt(i));
            }
        }

        /**
         * Estimates height without measuring. A fixed height is used as is. A group with a
         * negative layout height gets the sum of its children (the tallest child for a horizontal
         * LinearLayout) plus padding. Margins are then added; other views without a fixed height
         * contribute only their margins.
         */
        private static int preferred(View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int height = params != null && params.height >= 0 ? params.height : 0;
            boolean wrapsContent = params != null && params.height < 0
                    && view instanceof ViewGroup;
            if (wrapsContent) {
                ViewGroup group = (ViewGroup) view;
                boolean horizontal = group instanceof LinearLayout
                        && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL;
                for (int i = 0; i < group.getChildCount(); i++) {
                    int childHeight = preferred(group.getChildAt(i));
                    height = horizontal ? Math.max(height, childHeight) : height + childHeight;
                }
                height += view.getPaddingTop() + view.getPaddingBottom();
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                height += margins.topMargin + margins.bottomMargin;
            }
            return height;
        }
    }

    /**
     * Only works on tablets. Scales the current sizes, margins, padding and text of the whole
     * subtree, so calling it again on the same tree multiplies them again.
     */
    void sizeSetupBody(View view) {
        if (!tablet) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) params.width = Math.round(params.width * setupScale);
            if (params.height > 0) params.height = Math.round(params.height * setupScale);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(
                        Math.round(margins.leftMargin * setupScale),
                        Math.round(margins.topMargin * setupScale),
                        Math.round(margins.rightMargin * setupScale),
                        Math.round(margins.bottomMargin * setupScale));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * setupScale),
                Math.round(view.getPaddingTop() * setupScale),
                Math.round(view.getPaddingRight() * setupScale),
                Math.round(view.getPaddingBottom() * setupScale));
        if (view instanceof PlayerNameView) {
            ((PlayerNameView) view).setContentScale(setupScale);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Uniform auto-size gets its min and max scaled in pixels with a 1 px step; fixed-size
            // text is scaled directly in pixels.
            if (text.getAutoSizeTextType() == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
                text.setAutoSizeTextTypeUniformWithConfiguration(
                        Math.max(1, Math.round(text.getAutoSizeMinTextSize() * setupScale)),
                        Math.max(1, Math.round(text.getAutoSizeMaxTextSize() * setupScale)),
                        1, TypedValue.COMPLEX_UNIT_PX);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        text.getTextSize() * setupScale);
            }
            text.setCompoundDrawablePadding(Math.round(
                    text.getCompoundDrawablePadding() * setupScale));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sizeSetupBody(group.getChildAt(i));
        }
    }
}
