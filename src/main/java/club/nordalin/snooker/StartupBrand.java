/*
 * Lays a full-screen cover holding a brand lockup over the activity's content frame, fades the
 * lockup in once the cover is laid out, then fades the cover out and removes it. Timing starts at
 * the first pre-draw after layout: a 240 ms fade-in, then 1720 ms later a 280 ms fade-out before
 * removal. With system animations off, each step happens instantly. If the content view is not a
 * FrameLayout, nothing is shown.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/** Fades the branded boot page out instead of cutting straight into the new surface. */
final class StartupBrand {
    static void show(final Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        final FrameLayout host = (FrameLayout) content;
        final FrameLayout cover = new FrameLayout(activity);
        cover.setTag("startup-complete-brand");
        cover.setBackgroundColor(0xff0b1110);
        // A clickable cover takes the touches, so the surface beneath cannot be used while it
        // shows.
        cover.setClickable(true);
        float density = activity.getResources().getDisplayMetrics().density;
        boolean tablet = LandscapeMetrics.from(activity).tablet;
        final BrandLockupView brand = new BrandLockupView(activity, tablet ? 72 : 52, tablet);
        brand.stackedHero();
        // Width is the smaller of a fixed dp size and a share of screen width; for example, a
        // phone at density 2 and 1000 px wide gets min(1680, 800) = 800 px.
        int width = Math.min(Math.round((tablet ? 1040 : 840) * density),
                Math.round(activity.getResources().getDisplayMetrics().widthPixels
                        * (tablet ? 0.86f : 0.80f)));
        cover.addView(brand, new FrameLayout.LayoutParams(width,
                Math.min(Math.round((tablet ? 340 : 240) * density),
                        Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.72f)),
                Gravity.CENTER));
        // Starts invisible so the lockup does not show before the fade-in begins.
        brand.setAlpha(0f);
        host.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Returning true lets the frame draw while layout is incomplete; the listener
                // stays registered until a complete layout arrives.
                if (!cover.isLaidOut() || cover.isLayoutRequested()) return true;
                cover.getViewTreeObserver().removeOnPreDrawListener(this);
                if (ValueAnimator.areAnimatorsEnabled()) {
                    brand.animate().alpha(1f).setDuration(240)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    brand.setAlpha(1f);
                }
                cover.postDelayed(() -> {
                    // Does nothing if the cover was detached while waiting.
                    if (!cover.isAttachedToWindow()) return;
                    if (!ValueAnimator.areAnimatorsEnabled()) {
                        host.removeView(cover);
                        return;
                    }
                    cover.animate().alpha(0f).setDuration(280)
                            .withEndAction(() -> host.removeView(cover)).start();
                }, 1720);
                return true;
            }
        });
    }
}
