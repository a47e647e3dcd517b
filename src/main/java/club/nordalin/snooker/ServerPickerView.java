/*
 * Builds a two-card server picker in which each card shows a name, an optional status dot and a
 * health line, and a tap selects that card's origin if access policy allows it. Per-index arrays
 * hold probe health, ping and connection state. renderObservation combines them with the selected
 * and connecting origins into each card's text, colour, dot and alpha, and describe then rebuilds
 * the accessibility text. refresh runs one ServerHealthProbe at a time, and a generation counter
 * discards results from probes that stopProbe or detaching has abandoned. Compact mode replaces
 * the health line with a dot and uses custom measuring so that a middle action fits between the
 * cards.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

// Picker for the two API servers, showing probed health, ping and connection state per server.
public final class ServerPickerView extends LinearLayout {
    /**
     * Every per-server array is indexed the same way as this one. Index 0 is labelled SERVER 1 and
     * index 1 SERVER 2, and the label and PRO text logic relies on that order.
     */
    private final String[] origins = {"https://203.0.113.1", "https://203.0.113.2"};
    private final LinearLayout[] choices = new LinearLayout[2];
    private final TextView[] observations = new TextView[2];
    private final TextView[] names = new TextView[2];
    private final ImageView[] statusIcons = new ImageView[2];
    private final StatusIcon[] statusGlyphs = new StatusIcon[] {new StatusIcon(), new StatusIcon()};
    private final SetupControls.CentredButton refresh;
    private final LinearLayout pair;
    private final float scale;
    /**
     * When false, refresh does nothing and the refresh button stays disabled.
     */
    private boolean probeEnabled = true;
    /**
     * healthText and healthColour are written only by refresh, and connectionState only by
     * setConnectionState. An empty connection state or ping means there is nothing to show.
     */
    private final String[] healthText = {"NOT CHECKED", "NOT CHECKED"},
            connectionState = {"", ""},
            pingText = {"", ""};
    /**
     * Both servers start in the neutral colour, which renderObservation also uses for the text of
     * unselected cards.
     */
    private final int[] healthColour = {0xffaebbb2, 0xffaebbb2};
    private String selectedOrigin;
    private String connectingOrigin;
    private boolean compactStatus;
    private Runnable statusListener;
    private Runnable refreshAction;
    private View activeFooter;
    /**
     * Non-null exactly while a probe is running. Both the refresh click handler and refresh itself
     * refuse to start a second probe.
     */
    private ServerHealthProbe probe;
    /**
     * Set once a probe's results have been applied and cleared by refresh and stopProbe.
     * onAttachedToWindow and setProbeEnabled use it so they do not probe again after a completed
     * check.
     */
    private boolean checked;
    /**
     * Incremented by each refresh and by stopProbe. A probe callback whose captured token differs
     * from this value is ignored.
     */
    private int generation;

    // Two equal server cards; tapping an allowed one selects its origin.
    public ServerPickerView(Context c, String selected, float density, Consumer<String> onSelect,
            Runnable onUserAction) {
        super(c);
        // A non-finite or non-positive density falls back to 1, so dp() and the text sizes never
        // collapse to zero or NaN.
        scale = Float.isFinite(density) && density > 0 ? density : 1f;
        setOrientation(VERTICAL);
        setBaselineAligned(false);
        setTag("server-picker");

        // The button is built here but not added to any layout. Hosts either take it from
        // createRefreshAction or call placeRefreshBetween.
        refresh = new SetupControls.CentredButton(c);
        refresh.icon("sync");
        refresh.setText("");
        refresh.setAllCaps(false);
        refresh.setTypeface(ClubStyle.regular(c));
        refresh.setTextSize(scale * 11);
        refresh.setTextColor(0xffaebbb2);
        refresh.setGravity(Gravity.CENTER);
        refresh.setPadding(dp(6), 0, dp(6), 0);
        refresh.setMinWidth(0);
        refresh.setMinimumWidth(0);
        refresh.setMinHeight(0);
        refresh.setMinimumHeight(0);
        refresh.setBackground(null);
        refresh.setContentDescription("Refresh availability and ping of both API servers");
        // The tap is ignored while the picker is disabled or a probe is running. refreshAction
        // runs right after refresh() has started the probe, before any results arrive.
        refresh.setOnClickListener(v -> {
            if (!isEnabled() || probe != null) return;
            if (onUserAction != null) onUserAction.run();
            refresh();
            if (refreshAction != null) refreshAction.run();
        });

        pair = new CompactPair(c);
        for (int index = 0; index < 2; index++) {
            final String origin = origins[index];
            final String label = index == 0 ? "SERVER 1" : "SERVER 2";
            LinearLayout option = new LinearLayout(c);
            option.setOrientation(VERTICAL);
            option.setGravity(Gravity.CENTER);
            option.setPadding(dp(7), dp(4), dp(7), dp(4));
            option.setFocusable(true);
            option.setClickable(true);
            // The entitlement check runs on every tap rather than once at build time, so a change
            // in access is honoured without rebuilding the card.
            option.setOnClickListener(v -> {
                if (!isEnabled()) return;
                if (!ServerAccessPolicy.currentAllows(origin)) {
                    AppNotice.show(getContext(), "SERVER 2 is available with PRO.");
                    return;
                }
                if (onUserAction != null) onUserAction.run();
                onSelect.accept(origin);
            });
            // This row holds the status dot followed by the name. In compact mode, ServerIdentity
            // measures and positions both children itself.
            LinearLayout identity = new ServerIdentity(c, index);
            identity.setGravity(Gravity.CENTER);
            ImageView statusIcon = new ImageView(c);
            statusIcons[index] = statusIcon;
            statusIcon.setImageDrawable(statusGlyphs[index]);
            // The dot is only shown after setCompactStatus(true).
            statusIcon.setVisibility(GONE);
            statusIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            statusParams.rightMargin = dp(5);
            identity.addView(statusIcon, statusParams);
            TextView name = label(label, 12, 0xffefe7d1, true);
            names[index] = name;
            identity.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20)));
            option.addView(identity, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));

            TextView observation = label("NOT CHECKED", 10, 0xffaebbb2, false);
            observation.setGravity(Gravity.CENTER);
            observation.setSingleLine(true);
            observation.setHorizontallyScrolling(false);
            // Auto-size runs between 8 and 10 sp multiplied by scale, and never below 8 or 10. For
            // example, scale 1.5 gives a range of 12 to 15 sp.
            observation.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.max(8, Math.round(scale * 8)), Math.max(10, Math.round(scale * 10)), 1,
                    TypedValue.COMPLEX_UNIT_SP);
            option.addView(observation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(20)));
            choices[index] = option;
            observations[index] = observation;

            // Zero width with weight 1 gives the two cards equal halves of the row. The second
            // card gets an 8dp gap before it.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (index > 0) p.leftMargin = dp(8);
            pair.addView(option, p);
        }
        addView(pair, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // This must come after the loop, because setSelectedOrigin reads every card, name and
        // observation view built above.
        setSelectedOrigin(selected);
    }

    /**
     * Marks the matching card as selected and restyles both cards for the current mode. It
     * re-renders their text and description, then moves the footer under the new selection.
     */
    public void setSelectedOrigin(String selected) {
        selectedOrigin = selected;
        for (int index = 0; index < choices.length; index++) {
            boolean current = TrustedOrigins.sameNode(origins[index], selected);
            choices[index].setSelected(current);
            // Compact mode uses the thin edge bar from compactSurface, while normal mode uses the
            // club side-tab surface with the selection accent colour.
            Drawable surface = compactStatus
                    ? compactSurface(current, index == 1)
                    : ClubStyle.sideTabSurface(getContext(), current, index == 1, 0xff77bb91);
            choices[index].setBackground(surface);
            choices[index].setForeground(compactStatus ? ProfilePressFeedback.fullSurface(getContext()) : null);
            choices[index].setAlpha(current ? 1f : .76f);
            // Compact cards get wider side padding, which minimumCompactCardWidth then counts in
            // its total.
            if (compactStatus) choices[index].setPadding(dp(8), dp(4), dp(8), dp(4));
            renderObservation(index);
            describe(index);
        }
        placeActiveFooter();
    }

    /**
     * Draws a thin vertical bar on the card's outer edge: the left edge for the first card and the
     * right edge for the second. The bar is 2dp wide when selected and 1dp otherwise, and is inset
     * 15dp from the top and bottom, so a 48dp card gets an 18dp bar at scale 1.
     */
    private Drawable compactSurface(final boolean selected, final boolean right) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Alpha is kept separately because setColor in draw resets the paint's alpha. It is
            // therefore reapplied on every draw.
            private int alpha = 255;

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(selected ? 0xff77bb91 : 0xff38423e);
                paint.setAlpha(alpha);
                float width = dp(selected ? 2 : 1);
                float left = right ? bounds.right - dp(3) - width : bounds.left + dp(3);
                float top = bounds.top + dp(15);
                float bottom = bounds.bottom - dp(15);
                canvas.drawRoundRect(left, top, left + width, bottom, width / 2, width / 2, paint);
            }
            @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Toggles between the health-line layout and the dot layout. In compact mode each name takes
     * weight 1 and zero width, so ServerIdentity can size it. The final setSelectedOrigin call
     * swaps backgrounds, padding and text for the new mode.
     */
    public void setCompactStatus(boolean compact) {
        compactStatus = compact;
        for (int index = 0; index < choices.length; index++) {
            observations[index].setVisibility(compact ? GONE : VISIBLE);
            statusIcons[index].setVisibility(compact ? VISIBLE : GONE);
            names[index].setSingleLine(true);
            names[index].setHorizontallyScrolling(compact);
            names[index].setGravity(compact ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            // Auto-size is turned off so that fitCompactName's explicit pixel size is not
            // overridden.
            names[index].setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            names[index].setTextSize(scale * 12);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) names[index].getLayoutParams();
            params.width = compact ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = compact ? 1 : 0;
            names[index].setLayoutParams(params);
        }
        setSelectedOrigin(selectedOrigin);
    }

    /**
     * Returns the card's left edge in this view's coordinates plus 3dp, using raw display density
     * without scale, unlike dp(). The result is only meaningful after layout.
     */
    int visibleCardLeading(int index) {
        return pair.getLeft() + choices[index].getLeft()
                + Math.round(3f * getResources().getDisplayMetrics().density);
    }

    /**
     * Finds the widest card either name needs at 9sp times scale. It adds the card's padding, the
     * 17dp margin on each side that ServerIdentity reserves for the dot, and the 2px slack that
     * fitCompactName keeps.
     */
    private int minimumCompactCardWidth() {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale * 9,
                getResources().getDisplayMetrics());
        int width = 0;
        for (int index = 0; index < names.length; index++) {
            Paint paint = new Paint(names[index].getPaint());
            paint.setTextSize(textSize);
            int textWidth = (int) Math.ceil(paint.measureText(names[index].getText().toString()));
            int padding = choices[index].getPaddingLeft() + choices[index].getPaddingRight()
                    + dp(17) * 2;
            width = Math.max(width, padding + textWidth + 2);
        }
        return width;
    }

    /**
     * Keeps the name at 12sp times scale if it fits within maximumWidth minus 2px. Otherwise it
     * runs 12 halvings between 0 and that size, and low always holds a size that fits. The result
     * is within about 1/4096 of the largest fitting size; for example, 36px text gives an error
     * under 0.01px.
     */
    private void fitCompactName(TextView view, int maximumWidth) {
        Paint paint = new Paint(view.getPaint());
        float maximum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale * 12,
                getResources().getDisplayMetrics());
        float available = Math.max(0, maximumWidth - 2);
        String text = view.getText().toString();
        float size = maximum;
        paint.setTextSize(size);
        if (paint.measureText(text) > available) {
            float low = 0;
            float high = maximum;
            for (int step = 0; step < 12; step++) {
                float probe = (low + high) * .5f;
                paint.setTextSize(probe);
                if (paint.measureText(text) <= available) low = probe; else high = probe;
            }
            size = low;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    // The footer is placed under the selected server card.
    public void setActiveFooter(View footer) {
        // The previous footer is detached first, so a replaced footer never stays inside an old
        // card.
        if (activeFooter != null && activeFooter.getParent() instanceof ViewGroup) {
            ((ViewGroup) activeFooter.getParent()).removeView(activeFooter);
        }
        activeFooter = footer;
        placeActiveFooter();
    }

    /**
     * When several origins match, the last matching index wins. If none matches, the footer is
     * detached but the cards still grow to the footer height.
     */
    private void placeActiveFooter() {
        int selectedIndex = -1;
        for (int index = 0; index < origins.length; index++) {
            if (TrustedOrigins.sameNode(origins[index], selectedOrigin)) selectedIndex = index;
        }
        if (activeFooter != null && activeFooter.getParent() instanceof ViewGroup) {
            ((ViewGroup) activeFooter.getParent()).removeView(activeFooter);
        }
        // 76dp is the 48dp card plus the 24dp footer and its 4dp top margin.
        int height = dp(activeFooter == null ? 48 : 76);
        for (LinearLayout option : choices) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) option.getLayoutParams();
            params.height = height;
            option.setLayoutParams(params);
            // Content is only centred vertically in compact mode without a footer. Otherwise it
            // hugs the top, leaving room for the footer below.
            option.setGravity(compactStatus && activeFooter == null ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        // The row's height must change with the cards, because it was added with a fixed 48dp
        // height.
        LinearLayout.LayoutParams pairParams = (LinearLayout.LayoutParams) pair.getLayoutParams();
        pairParams.height = height;
        pair.setLayoutParams(pairParams);
        if (activeFooter != null && selectedIndex >= 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(24));
            params.topMargin = dp(4);
            choices[selectedIndex].addView(activeFooter, params);
        }
    }

    /**
     * Both cards are re-rendered, because each one compares itself against the connecting origin.
     */
    public void setConnectingOrigin(String origin) {
        connectingOrigin = origin;
        for (int index = 0; index < origins.length; index++) renderObservation(index);
    }

    /**
     * A null state is stored as empty, meaning no state. A terminal state for the origin being
     * connected clears connectingOrigin, so the card stops showing CONNECTING….
     */
    public void setConnectionState(String origin, String state) {
        for (int index = 0; index < origins.length; index++) {
            if (TrustedOrigins.sameNode(origins[index], origin)) {
                connectionState[index] = state == null ? "" : state;
                if (TrustedOrigins.sameNode(connectingOrigin, origin) && isTerminalState(connectionState[index]))
                    connectingOrigin = null;
                renderObservation(index);
            }
        }
    }

    /**
     * Any string not listed here, SYNCING for example, keeps a connecting card in its CONNECTING…
     * display.
     */
    private static boolean isTerminalState(String state) {
        return "SYNCED".equals(state) || "PENDING".equals(state) || "OFFLINE".equals(state)
                || "SIGNED_OUT".equals(state) || "REVIEW_REQUIRED".equals(state)
                || "RESTRICTED".equals(state) || "ACCOUNT_BLOCKED".equals(state)
                || "UPDATE_REQUIRED".equals(state) || "API_OFF".equals(state);
    }

    /**
     * Text and colour are chosen in order of precedence: connecting first, then the selected
     * card's connection state if one is set, then probe health. A missing entitlement overrides
     * all of these. The early return covers calls made before the card has been built.
     */
    private void renderObservation(int index) {
        if (observations[index] == null) return;
        boolean entitled = ServerAccessPolicy.currentAllows(origins[index]);
        choices[index].setEnabled(isEnabled());
        // The PRO suffix appears only on the second card, only without entitlement, and only
        // outside compact mode, where the name has room for it.
        names[index].setText(index == 1 && !entitled && !compactStatus
                ? "SERVER 2 · PRO" : (index == 0 ? "SERVER 1" : "SERVER 2"));
        String text = healthText[index];
        int colour = healthColour[index];
        String state = connectionState[index];
        // Only the selected or connecting card is fully opaque. The entitlement check below can
        // dim either one to 0.45.
        choices[index].setAlpha(TrustedOrigins.sameNode(selectedOrigin, origins[index])
                || TrustedOrigins.sameNode(connectingOrigin, origins[index]) ? 1f : .76f);
        if (TrustedOrigins.sameNode(connectingOrigin, origins[index])) {
            choices[index].setAlpha(1f);
            colour = 0xff77bb91;
            text = "CONNECTING…";
        } else if (TrustedOrigins.sameNode(selectedOrigin, origins[index]) && !state.isEmpty()) {
            text = ApiStatusPresentation.state(state);
            colour = ApiStatusPresentation.colour(state);
        }
        if (!entitled) {
            choices[index].setAlpha(.45f);
            text = "PRO REQUIRED";
            colour = 0xffaebbb2;
        }
        // Pending texts draw the dot as a ring instead of a filled circle.
        boolean pending = text.equals("CHECKING…") || text.equals("CONNECTING…")
                || text.equals("SYNCING…");
        int statusColour = compactGlyphColour(compactStatus,
                TrustedOrigins.sameNode(selectedOrigin, origins[index]), colour,
                healthColour[index], state);
        statusGlyphs[index].update(statusColour, pending);
        // The ping is appended only when the text is not a transient checking or connecting text.
        // For example, READY and 42 ms become READY · 42 ms.
        if (!compactStatus && !pingText[index].isEmpty()
                && !text.equals("CHECKING…") && !text.equals("CONNECTING…")) {
            text += " · " + pingText[index];
        }
        // Only the selected or connecting server, or a failed probe, shows its status colour.
        int textColour = TrustedOrigins.sameNode(selectedOrigin, origins[index])
                || TrustedOrigins.sameNode(connectingOrigin, origins[index])
                || colour == 0xffc7464a ? colour : 0xffaebbb2;
        // The text is set only when it has changed, which avoids a redundant update on every
        // render.
        if (!text.contentEquals(observations[index].getText())) observations[index].setText(text);
        observations[index].setTextColor(textColour);
        // Runs last so that the spoken description reads the text just set.
        describe(index);
    }

    /**
     * A pure mapping from the card's state to its dot colour. The failure colour always wins. For
     * a selected card in compact mode, either a ready colour or API_OFF with a ready probe gives
     * the full ready colour, and a failed probe gives the failure colour. Otherwise, ready maps to
     * a softer ready tone and anything else to the neutral colour.
     */
    static int compactGlyphColour(boolean compact, boolean selected, int colour,
            int probeColour, String state) {
        if (compact && selected) {
            if (colour == 0xffc7464a) return 0xffc7464a;
            if (colour == 0xff77bb91
                    || ("API_OFF".equals(state) && probeColour == 0xff77bb91)) {
                return 0xff77bb91;
            }
            if (probeColour == 0xffc7464a) return 0xffc7464a;
        }
        return colour == 0xff77bb91 ? 0xff83b59c
                : colour == 0xffc7464a ? 0xffc7464a : 0xffaebbb2;
    }

    /**
     * Disabling stops any running probe and clears checked. Re-enabling probes at once, but only
     * when attached and not yet checked.
     */
    public void setProbeEnabled(boolean enabled) {
        probeEnabled = enabled;
        if (!enabled) stopProbe();
        else if (isAttachedToWindow() && !checked) refresh();
        refresh.setEnabled(isEnabled() && enabled && probe == null);
    }

    public void setStatusListener(Runnable listener) { statusListener = listener; }
    public void setRefreshAction(Runnable action) { refreshAction = action; }

    /**
     * The same button instance is returned each time, and the caller is expected to add it to a
     * layout.
     */
    public View createRefreshAction() { return refresh; }

    /**
     * Returns at once if the button is already in the row. Otherwise it moves the button from any
     * earlier parent to index 1 between the cards, as a 48dp square whose 13dp padding leaves 22dp
     * for the icon.
     */
    public void placeRefreshBetween() {
        if (refresh.getParent() == pair) return;
        if (refresh.getParent() instanceof ViewGroup) {
            ((ViewGroup) refresh.getParent()).removeView(refresh);
        }
        LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) choices[0].getLayoutParams();
        left.rightMargin = dp(4);
        choices[0].setLayoutParams(left);
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) choices[1].getLayoutParams();
        right.leftMargin = dp(4);
        choices[1].setLayoutParams(right);
        refresh.setPadding(dp(13), dp(13), dp(13), dp(13));
        pair.addView(refresh, 1, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Used only by CompactPair, and only when compact mode is on.
     */
    private View compactMiddle;

    /**
     * Like placeRefreshBetween, but for any view and with the given width. It sets 12dp side
     * margins, and in compact mode CompactPair measures and centres the action itself.
     */
    public void placeActionBetween(View action, int widthDp) {
        if (action.getParent() == pair) return;
        if (action.getParent() instanceof ViewGroup) {
            ((ViewGroup) action.getParent()).removeView(action);
        }
        LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) choices[0].getLayoutParams();
        left.rightMargin = dp(12);
        choices[0].setLayoutParams(left);
        LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) choices[1].getLayoutParams();
        right.leftMargin = dp(12);
        choices[1].setLayoutParams(right);
        compactMiddle = action;
        pair.addView(action, 1, new LinearLayout.LayoutParams(dp(widthDp), dp(48)));
    }

    public boolean checking() { return probe != null; }

    /**
     * Resets checked before the attached check, so a refresh requested while detached still runs
     * on the next attach. The status listener fires once when checking starts and again after the
     * results.
     */
    public void refresh() {
        if (!probeEnabled || probe != null) return; checked = false; if (!isAttachedToWindow()) return;
        // The token captures this run's generation. stopProbe or a later refresh increments
        // generation and so orphans this callback.
        final int token = ++generation; final ServerHealthProbe active = new ServerHealthProbe();
        probe = active; refresh.setEnabled(false); for (int i = 0; i < observations.length; i++) {
            healthText[i] = "CHECKING…"; healthColour[i] = 0xffaebbb2; renderObservation(i);
        }
        // The result is posted to the view's message queue, so every view update below runs on the
        // UI thread.
        if (statusListener != null) statusListener.run(); active.start(result -> post(() -> {
            // Results are applied only if this probe is still current and the view is still
            // attached. Stale callbacks change nothing, including the probe field.
            if (token == generation && probe == active && isAttachedToWindow()) {
                probe = null;
                active.close(); checked = true; refresh.setEnabled(isEnabled() && probeEnabled); for (int index = 0; index < origins.length; index++) {
                    // Results are matched with equals rather than sameNode. An origin with no
                    // matching result keeps showing CHECKING….
                    for (ServerHealthProbe.Result value : result.results) if (origins[index].equals(value.origin)) {
                        String reported = value.available() ? "READY" : value.status.toUpperCase(java.util.Locale.ROOT);
                        healthText[index] = reported;
                        // A ping is shown only when at least one reply arrived.
                        pingText[index] = value.replies > 0 ? value.medianMs + " ms" : "";
                        healthColour[index] = value.available() ? 0xff77bb91 : 0xffc7464a;
                        renderObservation(index);
                        choices[index].setTooltipText(compactStatus ? null
                                : value.summary()
                                + ". This checks server availability, not account sign-in.");
                        describe(index);
                    }
                }
                if (statusListener != null) statusListener.run();
            }
        }));
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // refresh is null until the constructor assigns it, so an earlier call only updates this
        // view itself.
        if (refresh == null) return; refresh.setEnabled(enabled && probeEnabled && probe == null);
        for (int index = 0; index < choices.length; index++) if (choices[index] != null) choices[index].setEnabled(enabled);
    }

    /**
     * Builds the spoken label from the name, the selection, the currently rendered observation
     * text and the entitlement hint. It must run after the observation text changes.
     */
    private void describe(int index) {
        choices[index].setContentDescription((index == 0 ? "SERVER 1" : "SERVER 2")
                + (TrustedOrigins.sameNode(origins[index], selectedOrigin) ? ", selected" : "")
                + ", " + observations[index].getText()
                + (ServerAccessPolicy.currentAllows(origins[index])
                ? ". Tap to select this server."
                : ". PRO required. Use SERVER 1 for new work; saved matches are kept."));
    }

    /**
     * Incrementing generation before closing means an in-flight result is discarded even if it has
     * already been posted.
     */
    private void stopProbe() { generation++; if (probe != null) { probe.close(); probe = null; } checked = false; }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!checked) refresh(); }
    /**
     * The probe is stopped on detach, and because checked is cleared, the next attach probes
     * again.
     */
    @Override protected void onDetachedFromWindow() { stopProbe(); super.onDetachedFromWindow(); }

    private LinearLayout line() { LinearLayout layout = new LinearLayout(getContext()); layout.setGravity(Gravity.CENTER_VERTICAL); layout.setBaselineAligned(false); return layout; }
    /**
     * The size is given in sp multiplied by scale. Font padding is dropped so the fixed 20dp rows
     * centre the text optically.
     */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new ClubStyle.OpticalTitle(getContext()); view.setText(text);
        view.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        view.setTextSize(sp * scale); view.setTextColor(color); view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    /**
     * In compact mode with a middle action, lays out three fixed slots: two side cards pinned to
     * the edges and the action centred between them. Otherwise it behaves as a plain horizontal
     * LinearLayout.
     */
    private final class CompactPair extends LinearLayout {
        CompactPair(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
        }

        /**
         * Worked example at scale and density 1: width 360 with a 64-wide action leaves 296. (296
         * − 24) / 2 = 136, capped at 146, stays 136. If the name minimum is 100 the side width is
         * max(136, 100) = 136, and it is never more than 296 / 2 = 148.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (!compactStatus || compactMiddle == null) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            // The height is fixed at 48dp whatever the footer height set on the cards.
            int width = MeasureSpec.getSize(widthSpec), height = dp(48);
            int actionWidth = Math.min(width, ((LinearLayout.LayoutParams)
                    compactMiddle.getLayoutParams()).width);
            // Side cards are capped in width but kept wide enough for their names,
            // within half of the space left beside the middle action.
            int maximumSide = dp(146);
            int remaining = width - actionWidth;
            int proportionalSide = Math.max(0, (remaining - dp(24)) / 2);
            int side = Math.min(maximumSide, proportionalSide);
            int sideWidth = Math.min(Math.max(0, remaining / 2),
                    Math.max(side, minimumCompactCardWidth()));
            int sideSpec = MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY);
            int heightSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            for (LinearLayout option : choices) option.measure(sideSpec, heightSpec2);
            compactMiddle.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY), heightSpec2);
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
        }

        /**
         * Gaps between the cards and the action come from the centring alone, because the margins
         * are ignored in this branch.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (!compactStatus || compactMiddle == null) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            int width = right - left, height = bottom - top,
                    side = choices[0].getMeasuredWidth(),
                    actionWidth = compactMiddle.getMeasuredWidth();
            choices[0].layout(0, 0, side, height);
            choices[1].layout(width - side, 0, width, height);
            int actionLeft = (width - actionWidth) / 2;
            compactMiddle.layout(actionLeft, 0, actionLeft + actionWidth, height);
        }
    }

    /**
     * In compact mode, places the dot 3dp inside the card's outer edge and centres the name in the
     * space left after a 17dp margin on each side. Otherwise it lays out as a normal row.
     */
    private final class ServerIdentity extends LinearLayout {
        private final int index;

        ServerIdentity(Context context, int index) {
            super(context);
            this.index = index;
            setGravity(Gravity.CENTER);
            setBaselineAligned(false);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (!compactStatus) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec),
                    margin = dp(17), iconSize = dp(6);
            // The dot is measured at 6dp even though its layout params ask for 8dp.
            statusIcons[index].measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            // The name's width excludes both margins, so it never overlaps the dot on either side.
            // For a 136px row at scale 1, the name gets 102px.
            int available = Math.max(0, width - margin * 2);
            fitCompactName(names[index], available);
            names[index].measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (!compactStatus) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            int width = right - left, height = bottom - top,
                    iconSize = statusIcons[index].getMeasuredWidth();
            // The dot sits on the same outer edge as the bar from compactSurface: left for the
            // first card and right for the second.
            int iconLeft = index == 0 ? dp(3) : width - dp(3) - iconSize,
                    iconTop = (height - iconSize) / 2,
                    nameWidth = names[index].getMeasuredWidth(),
                    nameLeft = (width - nameWidth) / 2;
            statusIcons[index].layout(iconLeft, iconTop, iconLeft + iconSize,
                    iconTop + iconSize);
            names[index].layout(nameLeft, 0, nameLeft + nameWidth, height);
        }
    }

    /**
     * Draws a circle whose radius is 34% of the smaller bound: a ring while pending and a filled
     * disc otherwise. For 12px bounds the radius is 4.08px and the stroke max(1, 1.63) = 1.63px.
     */
    private static final class StatusIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean pending;

        void update(int color, boolean pending) {
            paint.setColor(color);
            this.pending = pending;
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            float radius = Math.min(getBounds().width(), getBounds().height()) * .34f;
            paint.setStyle(pending ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(Math.max(1f, radius * .4f));
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Combines the picker's own scale with the display density. For example, scale 1.2 and density
     * 2 turn dp(48) into 115.2, rounded to 115px.
     */
    private int dp(float value) { return Math.round(value * scale * getResources().getDisplayMetrics().density); }
}
