/*
 * Setup panel that stacks an API broadcast toggle, an automatic API switch, a divider and a server
 * picker, and keeps them in step with CloudSync. refresh copies the broadcast flag, the configured
 * origin and that origin's sync state into the views. It runs at construction, after a user
 * toggle, on status callbacks from the server picker, and once a second while attached through
 * ticker. The refreshing flag stops the programmatic setChecked from being treated as user input.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Objects;
import java.util.function.Consumer;

final class SetupApiQuickView extends LinearLayout {
  private final CloudSync cloud;
  private final SettingToggleView enabled;
  private final ServerPickerView servers;
  private final float scale;
  private boolean refreshing;
  private String renderedOrigin;

  SetupApiQuickView(Context context, CloudSync cloud,
      Consumer<String> originListener,
      Runnable interaction) {
    this(context, cloud, originListener, interaction, null);
  }

  SetupApiQuickView(Context context, CloudSync cloud,
      Consumer<String> originListener,
      Runnable interaction, View preferredScrollAnchor) {
    super(context);
    this.cloud = cloud;
    this.scale = LandscapeMetrics.from(context).setupScale;
    setOrientation(VERTICAL);
    setPadding(dp(12), 0, dp(12), dp(4));
    enabled = new SettingToggleView(
        context, "API", "broadcast", cloud.broadcastEnabled(), scale);
    enabled.setOnCheckedChangeListener((tool, value) -> {
      // Ignores the change that refresh itself makes, so it never writes back to cloud or calls
      // interaction.
      if (refreshing) return;
      if (interaction != null) interaction.run();
      cloud.setBroadcastEnabled(value);
      refresh();
    });
    addQuickSetting(enabled);
    addQuickSetting(new AutoApiSwitchView(context, cloud, scale, interaction));
    View divider = new View(context);
    divider.setBackgroundColor(0xff38423e);
    LayoutParams dividerParams =
        new LayoutParams(
            LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    dividerParams.topMargin = dp(3);
    dividerParams.bottomMargin = dp(12);
    addView(divider, dividerParams);
    servers = new ServerPickerView(context, cloud.store.config().origin,
        scale, originListener, interaction);
    servers.placeRefreshBetween();
    addView(servers, new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    servers.setStatusListener(this::refresh);
    refresh();
  }

  private void addQuickSetting(View setting) {
    // On tablets each setting has a fixed scaled width of 280dp and is centred; otherwise it fills
    // the width.
    LayoutParams params = new LayoutParams(
        LandscapeMetrics.from(getContext()).tablet
            ? dp(280) : LayoutParams.MATCH_PARENT,
        dp(48));
    params.gravity = Gravity.CENTER_HORIZONTAL;
    addView(setting, params);
  }

  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      refresh();
      // Reposts only while attached, so the loop ends after the view is detached.
      if (isAttachedToWindow()) postDelayed(this, 1000);
    }
  };

  private void refresh() {
    refreshing = true;
    enabled.setChecked(cloud.broadcastEnabled());
    refreshing = false;
    String current = cloud.store.config().origin;
    // The picker is reselected only when the origin actually changes, not on every one-second
    // tick.
    if (!Objects.equals(current, renderedOrigin)) {
      renderedOrigin = current;
      servers.setSelectedOrigin(current);
    }
    String status = cloud.syncStatus(current).state;
    servers.setConnectionState(current, status);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removing a pending ticker first keeps a reattach from starting a second one-second loop.
    removeCallbacks(ticker);
    ticker.run();
  }

  @Override protected void onDetachedFromWindow() {
    removeCallbacks(ticker);
    super.onDetachedFromWindow();
  }

  /**
   * Applies the setup scale before density; for example, dp(12) at scale 1.5 and density 2 gives
   * 36 px.
   */
  private int dp(float value) {
    return Math.round(value * scale * getResources()
        .getDisplayMetrics().density);
  }
}
