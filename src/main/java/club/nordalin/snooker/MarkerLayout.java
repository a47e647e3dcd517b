/*
 * Derives a tablet flag and a content scale from the screen configuration in dp, and builds a
 * scroll container for marker screens.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ScrollView;

final class MarkerLayout {
  final boolean tablet;
  final float scale;

  MarkerLayout(Context context) {
    Configuration configuration = context.getResources().getConfiguration();
    tablet = Math.max(configuration.screenWidthDp, configuration.screenHeightDp) >= 800
        && Math.min(configuration.screenWidthDp, configuration.screenHeightDp) >= 480;
    float base = tablet ? Math.min(1.4f, Math.max(1.2f, Math.min(configuration.screenWidthDp, configuration.screenHeightDp) / 500f)) : 1f;
    // Phones get 1; tablets use the smaller of base and height/800. For example, 800 wide by 1280
    // high gives base 1.4, height ratio 1.6, and a scale of 1.4.
    scale = Math.min(base, Math.max(1f, configuration.screenHeightDp / 800f));
  }

  int content(int dp) { return Math.round(dp * scale); }

  static ScrollView scroll(Context context) {
    ScrollView view = new ScrollView(context) {
      @Override
      public boolean shouldDelayChildPressedState() { return false; }
    };
    view.setFillViewport(true);
    view.setClipToPadding(false);
    view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    return view;
  }
}
