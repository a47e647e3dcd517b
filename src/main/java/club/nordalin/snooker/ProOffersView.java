/*
 * Builds the subscription screen as one vertical stack: a tier selector row with a compare action,
 * a content frame, a divider, a footer with back, trial and code actions, and a status line. The
 * content frame shows either a pair of benefit and offer columns or a comparison table. Choosing a
 * tier or the compare action changes the selected and comparing fields, and the render methods
 * rebuild the affected panels from those fields and from PlanPolicy limits. Purchases,
 * redemptions, trial requests and navigation leave through Callback. The host reports results back
 * through state() and busy(), which drive the trial button and the status line.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class ProOffersView extends LinearLayout {

    /**
     * Every press made through button() calls feedback() first and then the bound action, so
     * feedback is a no-op hook unless overridden. buy receives a plan id from the first column of
     * PLANS or PLUS, or the literal "individual".
     */
    interface Callback {
        void buy(String plan);
        default void feedback() {}

        void redeem();
        void back();
        void trial();
    }

    /**
     * Each row holds an id, a duration label, a struck-through former price and the current price.
     * renderOffers lays the first four rows out as a 2×2 grid, so the table needs at least four
     * rows, and the id is what buy() receives. PRO and any tier other than PLUS read this table.
     */
    static final String[][] PLANS = {
            {"m1", "1 MONTH", "29.99", "14.99"}, {"m3", "3 MONTHS", "79.99", "39.99"},
            {"m6", "6 MONTHS", "147.00", "79.99"}, {"y1", "1 YEAR", "249.99", "147.00"}};

    /**
     * Same column layout as PLANS, read only while PLUS is selected.
     */
    static final String[][] PLUS = {
            {"plus_m1", "1 MONTH", "9.99", "4.99"}, {"plus_m3", "3 MONTHS", "29.99", "14.99"},
            {"plus_m6", "6 MONTHS", "59.99", "29.99"}, {"plus_y1", "1 YEAR", "99.99", "49.99"}};

    private final Callback callback;
    private final boolean guest;
    private final LinearLayout selectors;
    private final LinearLayout columns;
    private final LinearLayout benefitPanel;
    private final LinearLayout offerPanel;
    private final LinearLayout comparison;
    private final Button trial;
    private final Button guestCode;
    private final Button compare;
    private final TextView status;

    /**
     * Tier whose benefits and offers are shown. Selector buttons are matched against it by their
     * text, so it must equal one of the four selector labels.
     */
    private String selected = "PRO";
    /**
     * True while the comparison table replaces the columns; it moves the highlight from the tier
     * buttons to the compare action.
     */
    private boolean comparing;
    /**
     * Set by busy() and cleared by state(). While true, the trial button is disabled and its press
     * is ignored.
     */
    private boolean busy;
    /**
     * Stays false until state() reports an eligible trial, so the trial button starts hidden.
     */
    private boolean trialEligible;

    /**
     * Convenience constructor for a signed-in viewer (guest false).
     */
    ProOffersView(Context context, Callback callback) { this(context, callback, false); }

    /**
     * Views are created in display order. render() and updateTrial() run last because they read
     * selectors, compare, the panels and trial, which must already exist.
     */
    ProOffersView(Context context, Callback callback, boolean guest) {
        super(context);
        this.callback = callback;
        this.guest = guest;
        setOrientation(VERTICAL);
        setPadding(scaledDp(12), scaledDp(8), scaledDp(12), 0);
        setTag("pro-offers-viewport");

        selectors = row();
        selectors.setTag("pro-tier-selector");
        // The button text doubles as the tier key read back in renderSelection, so relabelling
        // these buttons breaks highlighting.
        for (String tier : new String[]{"FREE", "PLUS", "PRO", "INDIVIDUAL"}) {
            Button selector = button(tier, () -> select(tier));
            selector.setTag("plan-header:" + tier);
            selector.setTextSize(metrics(17));
            selectors.addView(selector, new LayoutParams(0, scaledDp(40), 1));
        }
        // Added as the last child of selectors. renderSelection recognises it by identity, not by
        // its empty text.
        compare = iconButton("compare", "Compare plans", 24, this::showComparison);
        compare.setTag("compare-plans-action");
        selectors.addView(compare, new LayoutParams(scaledDp(56), scaledDp(40)));
        addView(selectors, new LayoutParams(MATCH_PARENT, scaledDp(40)));

        // The columns and the comparison table are stacked in one frame and toggled by visibility.
        // select and showComparison pass this frame to NavigationMotion.change.
        FrameLayout content = new FrameLayout(context);
        LayoutParams contentLayout = new LayoutParams(MATCH_PARENT, 0, 1);
        contentLayout.topMargin = scaledDp(12);
        contentLayout.bottomMargin = scaledDp(8);
        addView(content, contentLayout);

        columns = row();
        columns.setGravity(Gravity.TOP);
        columns.setTag("subscription-comparison");
        benefitPanel = column();
        benefitPanel.setTag("pro-benefits");
        offerPanel = column();
        offerPanel.setTag("pro-plan-grid");
        LayoutParams left = new LayoutParams(0, MATCH_PARENT, 1);
        left.rightMargin = scaledDp(24);
        columns.addView(benefitPanel, left);
        LayoutParams right = new LayoutParams(0, MATCH_PARENT, 1);
        right.leftMargin = scaledDp(24);
        columns.addView(offerPanel, right);
        content.addView(columns, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        comparison = column();
        comparison.setTag("plan-comparison-table");
        comparison.setVisibility(GONE);
        content.addView(comparison, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View divider = new View(context);
        divider.setBackgroundColor(0xFF38423E);
        addView(divider, new LayoutParams(MATCH_PARENT, scaledDp(1)));

        FrameLayout footer = new FrameLayout(context);
        Button back = iconButton("back", "Back", 26, callback::back);
        back.setTag("pro-back-action");
        footer.addView(back, new FrameLayout.LayoutParams(
                scaledDp(52), scaledDp(48), Gravity.CENTER_VERTICAL | Gravity.START));

        // The lambda rechecks eligibility and busy, so a press that arrives after busy() or after
        // eligibility is lost does nothing.
        trial = button("TRY FREE!", () -> { if (trialEligible && !busy) callback.trial(); });
        trial.setTag("pro-trial-action");
        trial.setTextColor(0xFFEFE7D1);
        // The tint list is cleared so the surface from MatchArchiveView is drawn without a theme
        // tint.
        trial.setBackgroundTintList(null);
        trial.setBackground(MatchArchiveView.surface(context, 0xFF246B4C));
        footer.addView(trial, new FrameLayout.LayoutParams(
                scaledDp(156), scaledDp(38), Gravity.CENTER));
        // Guests get a wider, centred button. It does not collide with trial, because updateTrial
        // never shows trial for a guest.
        guestCode = button(guest ? "SIGN IN TO ENTER CODE" : "ENTER CODE", callback::redeem);
        guestCode.setTag("pro-code-action");
        footer.addView(guestCode, new FrameLayout.LayoutParams(
                scaledDp(guest ? 214 : 140), scaledDp(46), Gravity.CENTER_VERTICAL
                | (guest ? Gravity.CENTER_HORIZONTAL : Gravity.END)));
        addView(footer, new LayoutParams(MATCH_PARENT, scaledDp(48)));

        status = cell("", 11, 0xFFC7464A, false);
        status.setTag("pro-status");
        status.setVisibility(GONE);
        addView(status, new LayoutParams(MATCH_PARENT, scaledDp(20)));
        render();
        updateTrial();
    }

    /**
     * Reselecting the current tier while the columns show is ignored. Selecting any tier while
     * comparing leaves the table, even for the same tier. The state change runs inside
     * NavigationMotion.change on the content frame.
     */
    private void select(String tier) {
        if (selected.equals(tier) && !comparing) return;
        selected = tier;
        NavigationMotion.change((View) columns.getParent(), () -> {
            comparing = false;
            comparison.setVisibility(GONE);
            columns.setVisibility(VISIBLE);
            render();
        }, false);
    }

    /**
     * Only switches into the table; leaving it happens through select. Benefits and offers are not
     * rebuilt here because the columns are hidden.
     */
    private void showComparison() {
        if (comparing) return;
        NavigationMotion.change((View) columns.getParent(), () -> {
            comparing = true;
            comparison.setVisibility(VISIBLE);
            columns.setVisibility(GONE);
            renderSelection();
            renderComparison();
        }, false);
    }

    private void render() {
        renderSelection();
        renderBenefits();
        renderOffers();
    }

    /**
     * Walks every selector child, including compare. Example: with selected PLUS and comparing
     * false, the PLUS button gets color(PLUS) and a highlighted top line, and the others get the
     * grey text colour. With comparing true, only compare is highlighted.
     */
    private void renderSelection() {
        for (int index = 0; index < selectors.getChildCount(); index++) {
            Button button = (Button) selectors.getChildAt(index);
            String tier = button.getText().toString();
            boolean highlighted = button == compare ? comparing : !comparing && tier.equals(selected);
            int accent = button == compare ? 0xFFEFE7D1 : color(tier);
            button.setSelected(highlighted);
            button.setTextColor(highlighted ? accent : 0xFFAEBBB2);
            button.setBackground(ClubStyle.topSelectionLine(getContext(), highlighted, accent));
        }
    }

    /**
     * Rebuilds the left column from scratch. FREE and INDIVIDUAL use fixed text. PLUS and PRO
     * share one branch, whose live-match count, output line and capacity line come from PlanPolicy
     * for the selected tier; negative limits print as Unlimited.
     */
    private void renderBenefits() {
        benefitPanel.removeAllViews();
        PlanPolicy policy = PlanPolicy.of(selected, 0L, 0L);
        boolean free = "FREE".equals(selected);
        boolean plus = "PLUS".equals(selected);
        boolean individual = "INDIVIDUAL".equals(selected);
        TextView audience = cell(
                free ? "Start playing. Stay connected."
                        : plus ? "For your game. For your club."
                        : individual ? "Your organization. Your own system."
                        : "Everything your tournament needs.",
                17, 0xFFEFE7D1, true);
        audience.setTag("plan-audience");
        benefitPanel.addView(audience, new LayoutParams(MATCH_PARENT, scaledDp(34)));
        if (free) {
            benefit("profile", "YOUR PLAYERS & MATCHES", "16 players and 150 saved matches.");
            benefit("broadcast", "ONE MATCH, LIVE", "SERVER 1 · 1080p scoreboard and statistics.");
            benefit("compare", "COMPARE PLAYERS", "Head-to-head results and player statistics.");
            benefit("share", "SHARE YOUR RESULTS", "Watermarked images. Broadcasts include ads.");
        } else if (individual) {
            benefit("profile", "YOUR PERSONAL MANAGER", "One dedicated contact for your organization.");
            benefit("broadcast", "YOUR OWN APP & SERVERS",
                    "A dedicated server pair for your events.");
            benefit("controls", "MADE AROUND YOUR IDEAS",
                    "Custom features, branding and workflows.");
            benefit("compare", "ALL PRO FEATURES, UNLIMITED",
                    "Players, saved matches and live matches.");
        } else {
            benefit("history", "FRAME-BY-FRAME REVIEW", "Review breaks and fouls in the match log.");
            benefit("broadcast", plus ? "YOUR CLUB, LIVE" : "BROADCAST YOUR TOURNAMENT",
                    amount(policy.maxConcurrentMatches) + " live matches · "
                            + (policy.raw ? "4K, RAW, JSON & custom styles."
                            : "1080p & broadcast styles."));
            benefit("remote", plus ? "REFEREE REMOTE" : "REFEREE + MARKER",
                    plus ? "Control the match from another phone."
                            : "Remote scoring and detailed observations.");
            benefit("share", "NO ADS. CLEAN SHARING.", "Scoreboards, statistics and shared images.");
        }
        TextView capacity = cell(free
                ? "Remotes and advanced styles need a paid plan."
                : individual
                ? "A complete system, shaped around you."
                : amount(policy.maxPlayers) + " players · "
                + amount(policy.maxSavedMatches) + " saved matches",
                12, color(selected), true);
        capacity.setTag("pro-plan-capacity");
        benefitPanel.addView(capacity, new LayoutParams(MATCH_PARENT, scaledDp(38)));
    }

    /**
     * Each benefit row takes an equal weighted share of the panel height between the fixed-height
     * audience and capacity lines, so adding benefits makes each row shorter. The icon is hidden
     * from accessibility because the heading and body carry the text.
     */
    private void benefit(String iconName, String title, String detail) {
        LinearLayout item = row();
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(scaledDp(4), scaledDp(2), scaledDp(4), scaledDp(2));
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(iconName, color(selected)));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LayoutParams(scaledDp(34), scaledDp(34)));
        LinearLayout text = column();
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = cell(title, 13, color(selected), true);
        TextView body = cell(detail, 12, 0xFFAEBBB2, false);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        body.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.addView(heading, new LayoutParams(MATCH_PARENT, 0, 1));
        LayoutParams detailLayout = new LayoutParams(MATCH_PARENT, 0, 1);
        detailLayout.topMargin = scaledDp(4);
        text.addView(body, detailLayout);
        LayoutParams width = new LayoutParams(0, MATCH_PARENT, 1);
        width.leftMargin = scaledDp(18);
        item.addView(text, width);
        benefitPanel.addView(item, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * FREE and INDIVIDUAL show a text pitch and one action, then return early. PLUS and PRO show a
     * 2×2 grid of plan cards from their table, plus a buy button.
     */
    private void renderOffers() {
        offerPanel.removeAllViews();
        boolean free = "FREE".equals(selected);
        boolean individual = "INDIVIDUAL".equals(selected);
        if (free || individual) {
            TextView heading = cell(free ? "A free account. A proper start."
                    : "Built for your ambition.", 19, color(selected), true);
            LayoutParams headingLayout = new LayoutParams(MATCH_PARENT, scaledDp(42));
            headingLayout.topMargin = scaledDp(10);
            offerPanel.addView(heading, headingLayout);
            TextView body = cell(free
                    ? "Keep match history, share results and broadcast one live scoreboard.\n"
                    + "Upgrade when you need more players, matches or remote controls."
                    : "For clubs, federations and organizations with special requirements. Tell us your ideas — we will build your own app, features and dedicated system around your team.", 15, 0xFFEFE7D1, false);
            body.setSingleLine(false);
            body.setMaxLines(5);
            body.setHorizontallyScrolling(false);
            body.setAutoSizeTextTypeUniformWithConfiguration(
                    metrics(12), metrics(15), 1, TypedValue.COMPLEX_UNIT_SP);
            body.setLineSpacing(scaledDp(2), 1f);
            body.setPadding(scaledDp(14), scaledDp(8), scaledDp(14), scaledDp(8));
            offerPanel.addView(body, new LayoutParams(MATCH_PARENT, 0, 1));
            // For FREE, the action is enabled only for guests, where it calls redeem; a signed-in
            // free user sees a disabled label. INDIVIDUAL calls buy with the literal id
            // "individual".
            Button action = button(free ? (guest ? "SIGN IN" : "YOUR FREE PLAN")
                    : "CONTACT US", free ? () -> { if (guest) callback.redeem(); } : () -> callback.buy("individual"));
            action.setTag("pro-buy-action");
            action.setEnabled(!free || guest);
            action.setTextColor(color(selected));
            offerPanel.addView(action, new LayoutParams(MATCH_PARENT, scaledDp(38)));
            return;
        }
        String[][] plans = "PLUS".equals(selected) ? PLUS : PLANS;
        LinearLayout grid = column();
        grid.setGravity(Gravity.CENTER_VERTICAL);
        offerPanel.addView(grid, new LayoutParams(MATCH_PARENT, 0, 1));
        for (int pair = 0; pair < 2; pair++) {
            LinearLayout rowLayout = row();
            for (int column = 0; column < 2; column++) {
                // Example: pair 1, column 0 reads plans[2], the 6 MONTHS row.
                String[] plan = plans[pair * 2 + column];
                LinearLayout card = column();
                card.setGravity(Gravity.CENTER);
                card.setPadding(scaledDp(8), scaledDp(5), scaledDp(8), scaledDp(5));
                card.setTag("pro-plan:" + plan[0]);
                card.setForeground(ProfilePressFeedback.fullSurface(getContext()));
                card.setFocusable(true);
                card.setContentDescription(selected + ", " + plan[1] + ", " + plan[3] + " US dollars");
                // Cards are plain layouts rather than button() buttons, so they call feedback
                // themselves before buy with the row's id.
                card.setOnClickListener(view -> { callback.feedback(); callback.buy(plan[0]); });
                card.addView(cell(plan[1], 13, 0xFFEFE7D1, true),
                        new LayoutParams(MATCH_PARENT, 0, 1));
                LinearLayout prices = row();
                TextView old = cell("$" + plan[2], 13, 0xFFAEBBB2, false);
                // The former price is drawn struck through beside the current price, which takes
                // the larger 1.6 weight.
                old.setPaintFlags(old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                prices.addView(old, new LayoutParams(0, MATCH_PARENT, 1));
                prices.addView(price("$" + plan[3]), new LayoutParams(0, MATCH_PARENT, 1.6f));
                card.addView(prices, new LayoutParams(MATCH_PARENT, 0, 1.7f));
                LayoutParams cardLayout = new LayoutParams(0, MATCH_PARENT, 1);
                cardLayout.leftMargin = column == 0 ? 0 : scaledDp(14);
                rowLayout.addView(card, cardLayout);
            }
            LayoutParams rowLayout2 = new LayoutParams(MATCH_PARENT, scaledDp(72));
            rowLayout2.bottomMargin = pair == 0 ? scaledDp(12) : 0;
            grid.addView(rowLayout, rowLayout2);
        }
        // This footer action always requests the one-month plan of the visible table. Other
        // durations are bought by tapping their card.
        Button buy = button("BUY " + selected + "  ↗",
                () -> callback.buy("PLUS".equals(selected) ? "plus_m1" : "m1"));
        buy.setTag("pro-buy-action");
        buy.setTextColor(color(selected));
        offerPanel.addView(buy, new LayoutParams(MATCH_PARENT, scaledDp(38)));
    }

    /**
     * The large current-price label may shrink from 25 sp down to 16 sp to fit the card.
     */
    private TextView price(String value) {
        TextView price = cell(value, 25, color(selected), true);
        price.setAutoSizeTextTypeUniformWithConfiguration(
                metrics(16), metrics(25), 1, TypedValue.COMPLEX_UNIT_SP);
        return price;
    }

    /**
     * Rebuilds the table as a header row of tier names followed by one row per feature. The first
     * three rows come from PlanPolicy, so they follow its limits; the rest are fixed text. Each
     * value array must list the feature and then FREE, PLUS, PRO and INDIVIDUAL, in the header's
     * order.
     */
    private void renderComparison() {
        comparison.removeAllViews();
        comparisonRow(new String[]{"COMPARE PLANS", "FREE", "PLUS", "PRO", "INDIVIDUAL"}, true);
        String[][] rows = {
                capacityRow("Players", 0),
                capacityRow("Saved matches", 1),
                capacityRow("Live matches", 2),
                {"Broadcast output", "1080p", "1080p", "4K · RAW · JSON", "4K · RAW · JSON"},
                {"Broadcast styles", "Default", "Default · WSC", "All + custom", "All + custom"},
                {"Remotes", "—", "Referee", "Referee · Marker", "Referee · Marker"},
                {"Practice", "Coming soon", "Coming soon", "Coming soon", "Preview access"},
                {"Ads / watermarks", "Included", "None", "None", "None"},
                {"Servers", "1", "1", "2", "Dedicated pair"}
        };
        for (String[] values : rows) comparisonRow(values, false);
    }

    /**
     * value picks the limit: 0 means players, 1 means saved matches, and any other value means
     * live matches. Example: capacityRow("Players", 0) yields "Players" followed by
     * amount(maxPlayers) for FREE, PLUS, PRO and INDIVIDUAL in turn.
     */
    private String[] capacityRow(String feature, int value) {
        String[] plans = {"FREE", "PLUS", "PRO", "INDIVIDUAL"};
        String[] values = {feature, "", "", "", ""};
        for (int index = 0; index < plans.length; index++) {
            PlanPolicy policy = PlanPolicy.of(plans[index], 0L, 0L);
            values[index + 1] = amount(value == 0
                    ? policy.maxPlayers
                    : value == 1 ? policy.maxSavedMatches : policy.maxConcurrentMatches);
        }
        return values;
    }

    /**
     * A negative limit means Unlimited. Other values use US digit grouping, so 1500 becomes
     * "1,500".
     */
    private static String amount(int value) {
        return value < 0 ? "Unlimited" : String.format(Locale.US, "%,d", value);
    }

    /**
     * Header cells take each tier's colour. The feature column is left-aligned, bold and weighted
     * 1.35, so labels get more width than the values.
     */
    private void comparisonRow(String[] values, boolean header) {
        LinearLayout row = row();
        row.setPadding(scaledDp(8), 0, scaledDp(8), 0);
        // The stripe is decided from the child count before this row is added. The header is child
        // 0, so the first data row (count 1) is plain, the second (count 2) is striped, and the
        // rows alternate from there.
        if (!header && comparison.getChildCount() % 2 == 0) {
            row.setBackgroundColor(0xFF141918);
        }
        for (int index = 0; index < values.length; index++) {
            TextView value = cell(values[index], header ? 13 : 12,
                    header && index > 0 ? color(values[index])
                            : index == 0 ? 0xFFAEBBB2 : 0xFFEFE7D1,
                    header || index == 0);
            if (index == 0) value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.addView(value, new LayoutParams(0, MATCH_PARENT, index == 0 ? 1.35f : 1));
        }
        // The header row gets weight 1.15, so it is slightly taller than the data rows.
        comparison.addView(row, new LayoutParams(MATCH_PARENT, 0, header ? 1.15f : 1));
    }

    /**
     * Called by the host with the account JSON and an optional notice, and it always clears busy.
     * The trial is offered only to a non-guest, with no notice, whose account has a "trial" object
     * with eligible set to true. A null account or a missing object leaves the trial hidden. A
     * non-null notice is shown in red; a null one hides the status line.
     */
    void state(JSONObject account, String notice) {
        busy = false;
        JSONObject trialState = account == null ? null : account.optJSONObject("trial");
        trialEligible = !guest && notice == null && trialState != null
                && trialState.optBoolean("eligible");
        updateTrial();
        status.setText(notice == null ? "" : notice);
        status.setTextColor(0xFFC7464A);
        status.setVisibility(notice == null ? GONE : VISIBLE);
    }

    /**
     * Marks a subscription request in flight. It disables trial without hiding it and shows a grey
     * progress message until state() is called again.
     */
    void busy() {
        busy = true;
        updateTrial();
        status.setText("Updating your subscription…");
        status.setTextColor(0xFFAEBBB2);
        status.setVisibility(VISIBLE);
    }

    /**
     * Visibility depends only on eligibility and guest, while busy only disables the button, so
     * the button stays in place during an update.
     */
    private void updateTrial() {
        trial.setEnabled(trialEligible && !busy && !guest);
        trial.setVisibility(trialEligible && !guest ? VISIBLE : GONE);
    }

    static int nextPage(int page, int delta) { return 0; }

    /**
     * Any tier other than FREE, PLUS or PRO gets the last colour, including INDIVIDUAL and the
     * compare button's empty text.
     */
    private int color(String tier) {
        return "FREE".equals(tier) ? 0xFFAEBBB2 : "PLUS".equals(tier) ? 0xFF7EB894
                : "PRO".equals(tier) ? 0xFFC6B58C : 0xFFB6C7D0;
    }

    /**
     * Builds the shared single-line label used throughout the screen. Autosize lets the text
     * shrink by up to 2 sp, but the lower bound is never taken below 10 sp.
     */
    private TextView cell(String text, int sp, int color, boolean bold) {
        TextView view = new ClubStyle.OpticalTitle(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setTextColor(color);
        view.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        view.setTextSize(metrics(sp));
        view.setSingleLine(true);
        view.setHorizontallyScrolling(false);
        int maximum = metrics(sp);
        int minimum = metrics(Math.max(10, sp - 2));
        // Example: sp 12 gives a range from metrics(10) to metrics(12). When both bounds come out
        // equal, as for sp 10, the uniform configuration would reject a maximum that is not above
        // the minimum, so a single preset size is used instead.
        if (minimum == maximum) {
            view.setAutoSizeTextTypeUniformWithPresetSizes(
                    new int[]{maximum}, TypedValue.COMPLEX_UNIT_SP);
        } else {
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    minimum, maximum, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        view.setPadding(scaledDp(3), 0, scaledDp(3), 0);
        return view;
    }

    /**
     * Reuses button(), so icon buttons get the same feedback-then-action click handling. The cast
     * holds because button() always builds a CentredButton. The label becomes the content
     * description, since the button has no text.
     */
    private Button iconButton(String icon, String label, int sp, Runnable action) {
        SetupControls.CentredButton button = (SetupControls.CentredButton) button("", action);
        button.icon(icon);
        button.setTextSize(metrics(sp));
        button.setContentDescription(label);
        button.setForeground(ProfilePressFeedback.icon(getContext()));
        return button;
    }

    private Button button(String text, Runnable action) {
        SetupControls.CentredButton button =
                new SetupControls.CentredButton(getContext());
        button.setText(text);
        button.setTextSize(metrics(12));
        button.setTypeface(ClubStyle.bold(getContext()));
        button.setTextColor(0xFFEFE7D1);
        // The default background is removed, and both minimum heights are zeroed so the fixed
        // layout heights, some as small as 38, are honoured.
        button.setBackground(null);
        button.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        button.setPadding(scaledDp(8), 0, scaledDp(8), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setSingleLine(true);
        button.setOnClickListener(view -> { callback.feedback(); action.run(); });
        return button;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        row.setBaselineAligned(false);
        return row;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setBaselineAligned(false);
        return column;
    }

    /**
     * Every size passes through LandscapeMetrics.content before use. scaledDp applies that
     * adjustment first and then hands the result to MatchArchiveView.dp.
     */
    private int metrics(int size) {
        return LandscapeMetrics.from(getContext()).content(size);
    }

    private int scaledDp(int value) {
        return MatchArchiveView.dp(getContext(), metrics(value));
    }
}
