/*
 * Builds the brand header as a frame holding a single BrandLockupView that fills it, sized from
 * the account text size and the tablet flag of the landscape metrics. The lockup uses its account
 * leading layout and gets home navigation only when an action is given. The frame reads
 * "SNOOKER.NETWORK" to accessibility services.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.widget.FrameLayout;

/** Brand header with an optional home action. */
final class ProBrandHeader extends FrameLayout {
    ProBrandHeader(Context context) {
        this(context, null);
    }

    ProBrandHeader(Context context, Runnable homeAction) {
        super(context);
        BrandLockupView lockup = new BrandLockupView(context,
                BrandLockupView.accountTextSize(context), LandscapeMetrics.from(context).tablet);
        lockup.accountLeading();
        if (homeAction != null) {
            lockup.homeNavigation(homeAction);
        }
        addView(lockup, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentDescription("SNOOKER.NETWORK");
    }
}
