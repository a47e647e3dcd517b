package club.nordalin.snooker;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

/** Profile screen: account, devices, servers and the custom colour editor. */
public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final boolean previewOnly;
    private final String origin;
    private final LandscapeMetrics metrics;
    private final LinearLayout body;
    private SyncStore.AccountProfile profile;
    private int tab;
    private boolean aboutDetail;
    private long previewEpochMs = System.currentTimeMillis();
    private ScoreboardStylePreview styleDemo;
    private ImageView accountConnection;
    private Button colorElement;
    private boolean busy;
    private String demoTheme;
    private String customBase = "club";
    private String customPointer = "triangle";
    private int[] customColors;
    private int selectedColor;
    private int previewScene;
    private final ArrayList<android.view.View> actions = new ArrayList<>();
    private String nlStatus = "CHECKING";
    private String ruStatus = "CHECKING";
    private TextView nlConnection;
    private TextView ruConnection;
    private TextView connection;
    private TextView accountPlan;
    private TextView accountExpiry;
    private TextView accountSyncCaption;
    private ProgressBar accountSyncProgress;
    private Button accountContact;
    private AccountEmailLine accountEmailLine;
    private LinearLayout accountEntitlement;
    private LinearLayout balancedPanel;
    private LinearLayout aboutDevices;
    private TextView devicesHeading;
    private Button allDevices;
    private boolean devicesLoading;
    private ServerPickerView devicePicker;
    private String devicesOrigin;
    private SeekBar[] colorChannels;
    private LinearLayout colorControls;
    private View colorCopy;
    private LinearLayout pointerChoices;
    private ImageView pointerStyleAction;
    private boolean adjustingColor;
    private View devicesBottomRule;
    /**
     * Brings the editor controls in line with selectedColor and customColors, then refreshes the
     * preview.
     */
    private void refreshColorEditor() {
        // This does nothing until both the colours and the channel bars exist.
        if(customColors == null || colorChannels == null) return;
        if(pointerStyleAction != null) {
            // The pointer action and the pointer choices are shown only for element 11.
            pointerStyleAction.setVisibility(selectedColor == 11 ? VISIBLE : GONE);
            pointerStyleAction.setImageDrawable(new StrikerPointerDrawable(customPointer, 0xffefe7d1));
        }
        if(pointerChoices != null) {
            pointerChoices.setVisibility(selectedColor == 11 ? VISIBLE : GONE);
            for(int i = 0; i < pointerChoices.getChildCount(); i++) {
                View item = pointerChoices.getChildAt(i);
                item.setBackground(MatchArchiveView.surface(getContext(), 0xff141918,
                    customPointer.equals(item.getTag()) ? 0xff77bb91 : 0xff38423e));
            }
        }
        // A negative selectedColor means no element is chosen. Copy and the channel bars are then
        // dimmed to 0.35 and disabled, and they are also disabled while busy.
        boolean selected = selectedColor >= 0;
        if(colorCopy != null) {
            colorCopy.setEnabled(selected && !busy);
            colorCopy.setAlpha(selected ? 1f : 0.35f);
        }
        colorControls.setAlpha(selected ? 1f : 0.35f);
        for(SeekBar channel : colorChannels) channel.setEnabled(selected && !busy);
        if(selected) {
            adjustingColor = true;
            // Each pass extracts one 8-bit channel: i = 0 shifts by 16 (red), 1 by 8 (green), 2 by
            // 0 (blue). For 0xff77bb91 the bars get 119, 187 and 145. The adjustingColor flag is
            // true only while these programmatic setProgress calls run.
            for(int i = 0; i < 3; i++) colorChannels[i].setProgress((customColors[selectedColor] >> ((2 - i) * 8)) & 0xff);
            adjustingColor = false;
        }
        refreshColorPreview();
    }
    /**
     * demoTheme is re-encoded from the current colours on every call, so the preview never holds a
     * stale theme.
     */
    private void refreshColorPreview() {
        if(customColors == null) return;
        // While element 11 is selected, preview scenes 5 to 8 are not kept. The preview drops back
        // to scene 0 and its clock restarts before the theme is reapplied.
        if(selectedColor == 11 && (previewScene == 5 || previewScene == 6 || previewScene == 7 || previewScene == 8)) {
            previewScene = 0;
            previewEpochMs = System.currentTimeMillis();
            updateDemoHeadings();
            if(styleDemo != null) styleDemo.scene(previewScene, previewEpochMs);
        }
        demoTheme = OverlayTheme.encode("custom", customColors, customBase);
        if(styleDemo != null) {
            styleDemo.theme(demoTheme);
            styleDemo.pointer(customPointer);
            styleDemo.selection(selectedColor, true);
        }
        if(colorElement != null) {
            colorElement.setText(selectedColor < 0 ? "CHOOSE AN ELEMENT" :
                COLOR_LABELS[selectedColor] + String.format(Locale.ROOT, " (#%06X)",
                    customColors[selectedColor] & 0xffffff));
            colorElement.setTextColor(selectedColor < 0 ? 0xffaebbb2 : 0xffefe7d1);
        }
    }
    /**
     * Adds the server row. With status set, it also adds a live label per server and a REFRESH
     * button.
     */
    private void serverRow(boolean status) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = label("SERVER", 11, 0xffaebbb2, true);
        row.addView(label, new LayoutParams(u(80), u(42)));
        String[] servers = {"https://203.0.113.10", "https://203.0.113.20"};
        for(int i = 0; i < 2; i++) {
            String value = servers[i];
            Button server = new ServerButton(getContext(), i == 0 ? "NL" : "RU");
            actions.add(server);
            // Ignored while busy. Secrets are cleared and the keyboard is hidden before the
            // callback switches servers.
            server.setOnClickListener(view -> {
                if(busy) return;
                MatchArchiveView.feedback(view);
                clearSecrets();
                MatchArchiveView.hideInput(ProfileView.this);
                callback.server(value);
            });
            // The tab highlighted as selected is the one on the same node as the current origin.
            server.setBackground(ClubStyle.tabSurface(getContext(),
                TrustedOrigins.sameNode(origin, value)));
            LayoutParams button = new LayoutParams(u(94), u(48));
            button.rightMargin = u(6);
            row.addView(server, button);
            if(status) {
                TextView remote = label(i == 0 ? nlStatus : ruStatus, 10, 0xffaebbb2, false);
                remote.setGravity(Gravity.CENTER);
                fit(remote, 8, 10);
                LayoutParams slot = new LayoutParams(u(96), u(42));
                slot.rightMargin = u(8);
                row.addView(remote, slot);
                // These labels exist only when the row is built with status, and
                // updateServerStatus skips them when null.
                if(i == 0) nlConnection = remote; else ruConnection = remote;
            }
        }
        // A zero-width spacer with weight 1 pushes REFRESH to the row's end.
        row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        if(status) {
            row.addView(button("REFRESH", false, callback::refresh), new LayoutParams(u(110), u(42)));
        }
        body.addView(row, new LayoutParams(-1, u(42)));
    }
    /**
     * Stores the latest statuses even before the labels exist, so a later serverRow(true) shows
     * them.
     */
    public void updateServerStatus(String nl, String ru) {
        // A null status reads as CHECKING. ONLINE is coloured green, NEEDS ATTENTION red, and
        // anything else grey.
        nlStatus = nl == null ? "CHECKING" : nl;
        ruStatus = ru == null ? "CHECKING" : ru;
        TextView[] labels = {nlConnection, ruConnection};
        String[] values = {nlStatus, ruStatus};
        for(int i = 0; i < 2; i++) {
            if(labels[i] == null) continue;
            labels[i].setText(values[i]);
            labels[i].setTextColor("ONLINE".equals(values[i]) ? 0xff77bb91 :
                "NEEDS ATTENTION".equals(values[i]) ? 0xffc7464a : 0xffaebbb2);
        }
    }
    /**
     * Builds the u(280) tall two-column panel: account details, plan and footer on the left, and
     * the server picker and device list on the right.
     */
    private void account() {
        LinearLayout columns = MatchArchiveView.row(getContext());
        // With baseline alignment off, the two columns stay top-aligned instead of being shifted
        // to line up text baselines.
        columns.setBaselineAligned(false);
        columns.setGravity(Gravity.TOP);
        balancedPanel = columns;
        LinearLayout details = MatchArchiveView.column(getContext());
        details.setGravity(Gravity.CENTER_HORIZONTAL);
        details.setTag("about-information");
        AccountPresentation content = new AccountPresentation(getContext());
        content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        content.setTag("about-presentation");
        details.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        View topGravity = new View(getContext());
        topGravity.setTag("account-top-space");
        // This spacer and bottomGravity both carry weight 1 and split the free height equally,
        // centring the identity, actions and sync rows between them.
        content.addView(topGravity, new LayoutParams(1, 0, 1));
        accountConnection = new ImageView(getContext());
        accountConnection.setImageDrawable(new AccountConnectionGlyph(false));
        accountConnection.setContentDescription("Account offline");
        accountConnection.setTag("profile-account-glyph");
        IdentityEmailLabel email = new IdentityEmailLabel(getContext(), metrics.content(metrics.tablet ? 22 : 18));
        email.identity(profile.email);
        email.setTag("account-email");
        AccountEmailLine line = new AccountEmailLine(getContext(), accountConnection, email);
        accountEmailLine = line;
        line.setTag("account-secondary-identity");
        content.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT,
            u(metrics.tablet ? 48 : 36)));
        accountConnection.setFocusable(true);
        accountConnection.setForeground(ProfilePressFeedback.icon(getContext()));
        accountConnection.setOnClickListener(view -> refreshAccountFromIdentity());
        actions.add(accountConnection);
        email.setFocusable(true);
        email.setForeground(ProfilePressFeedback.surface(getContext()));
        email.setContentDescription(profile.email + ". Tap to synchronize this account.");
        email.setOnClickListener(view -> refreshAccountFromIdentity());
        actions.add(email);
        connection = opticalLabel("OFFLINE", 10, 0xffaebbb2, false);
        connection.setVisibility(GONE);
        // Kept in the tree at 1x1 and GONE, so it takes no visible space.
        content.addView(connection, new LayoutParams(1, 1));
        LinearLayout entitlement = MatchArchiveView.row(getContext());
        accountEntitlement = entitlement;
        entitlement.setGravity(Gravity.CENTER);
        entitlement.setBaselineAligned(false);
        entitlement.setTag("account-plan-row");
        accountPlan = opticalLabel("PRO", 13, 0xffc6b58c, true);
        accountPlan.setGravity(Gravity.CENTER);
        accountPlan.setPadding(u(9), 0, u(9), 0);
        accountPlan.setForeground(ProfilePressFeedback.surface(getContext()));
        accountPlan.setOnClickListener(view -> {
            if(busy) return;
            callback.choiceFeedback();
            NavigationMotion.change(body, this::showPro, false);
        });
        entitlement.addView(accountPlan, new LayoutParams(LayoutParams.WRAP_CONTENT, u(metrics.tablet ? 28 : 24)));
        accountExpiry = opticalLabel("", 10, 0xffaebbb2, false);
        accountExpiry.setTag("account-pro-expiry");
        accountExpiry.setGravity(Gravity.CENTER);
        fit(accountExpiry, 8, 10);
        LayoutParams expiryLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
            u(metrics.tablet ? 28 : 24));
        expiryLayout.leftMargin = u(12);
        entitlement.addView(accountExpiry, expiryLayout);
        LayoutParams entitlementLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
            u(metrics.tablet ? 28 : 24));
        entitlementLayout.topMargin = u(2);
        // This runs only after accountPlan and accountExpiry have both been assigned.
        renderPlan();
        LinearLayout tertiary = new AccountDetailRow(true);
        tertiary.setTag("account-actions");
        LayoutParams actionsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, u(40));
        actionsLayout.topMargin = u(metrics.tablet ? 12 : 4);
        Button password = accountTextAction("CHANGE PASSWORD", false, 0xffefe7d1, this::editPassword);
        password.setTag("requires-email");
        tertiary.addView(password, new LayoutParams(u(180), u(40)));
        Button signOut = accountTextAction("SIGN OUT", true, 0xffc7464a, callback::signOut);
        LayoutParams signOutLayout = new LayoutParams(u(132), u(40));
        signOutLayout.leftMargin = u(16);
        tertiary.addView(signOut, signOutLayout);
        content.addView(tertiary, actionsLayout);
        accountSyncCaption = label("", 11, 0xffaebbb2, false);
        accountSyncCaption.setTag("account-sync-progress-text");
        accountSyncCaption.setGravity(Gravity.CENTER);
        accountSyncCaption.setSingleLine(false);
        accountSyncCaption.setMaxLines(2);
        accountSyncCaption.setEllipsize(null);
        accountSyncCaption.setLineSpacing(u(3), 1);
        accountSyncCaption.setOnClickListener(view -> {
            CharSequence message = accountSyncCaption.getText();
            // Tapping an empty caption does nothing.
            if(message != null && message.length() > 0) AppNotice.show(getContext(), message.toString());
        });
        content.addView(accountSyncCaption, new LayoutParams(LayoutParams.MATCH_PARENT, u(36)));
        accountSyncProgress = new ProgressBar(getContext(), null,
            android.R.attr.progressBarStyleHorizontal);
        accountSyncProgress.setIndeterminate(true);
        accountSyncProgress.setIndeterminateTintList(ColorStateList.valueOf(0xff77bb91));
        // INVISIBLE rather than GONE keeps the u(2) row reserved, so showing the bar does not move
        // the views below it.
        accountSyncProgress.setVisibility(View.INVISIBLE);
        content.addView(accountSyncProgress, new LayoutParams(LayoutParams.MATCH_PARENT, u(2)));
        View bottomGravity = new View(getContext());
        bottomGravity.setTag("account-bottom-space");
        content.addView(bottomGravity, new LayoutParams(1, 0, 1));
        // Added after the bottom spacer, so the plan row and contact button sit below the
        // vertically centred block rather than inside it.
        content.addView(entitlement, entitlementLayout);
        // A secondary origin whose plan does not include the secondary server gets a switch to
        // server 1 in place of the contact action.
        boolean contactServer1 = ServerAccessPolicy.secondary(origin)
            && !PlanPolicy.forProfile(profile).secondaryServer;
        Button contact = button(contactServer1 ? "USE SERVER 1" : "CONTACT US", false,
            contactServer1 ? () -> callback.server("https://203.0.113.10") : callback::supportEmail);
        accountContact = contact;
        if(contactServer1) {
            contact.setTooltipText("SERVER 2 is available with PRO.");
            contact.setContentDescription(
                "Use SERVER 1 for new work. Saved SERVER 2 matches and connections are kept.");
        }
        contact.setTag("profile-contact-us");
        LayoutParams contactLayout = new LayoutParams(u(194), u(40));
        contactLayout.topMargin = u(metrics.tablet ? 12 : 4);
        contactLayout.bottomMargin = u(metrics.tablet ? 16 : 4);
        content.addView(contact, contactLayout);
        // If the package lookup fails, the name stays empty and the label reads "VERSION: ".
        String versionName = "";
        try {
            versionName = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException ignoredVersion) {}
        Button version = accountFooterButton("VERSION: " + versionName, this::requestAboutUpdate, Gravity.CENTER);
        version.setTag("about-version");
        version.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        version.setTypeface(ClubStyle.bold(getContext()));
        version.setContentDescription("Version " + versionName + ". Updates and What's new");
        version.setOnClickListener(view -> requestAboutUpdate());
        Button website = accountFooterButton("https://website.example", callback::openWebsite,
            Gravity.CENTER_VERTICAL | Gravity.START);
        Button support = accountFooterButton("© 2026 Jordan Sample", callback::supportEmail,
            Gravity.CENTER_VERTICAL | Gravity.END);
        AccountFooter footer = new AccountFooter(getContext(), website, version, support);
        footer.setTag("about-footer");
        details.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        rule(details, 0, 0);
        columns.addView(details, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        LinearLayout devices = MatchArchiveView.column(getContext());
        devices.setTag("about-devices-panel");
        LayoutParams deviceLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        deviceLayout.leftMargin = u(24);
        columns.addView(devices, deviceLayout);
        devicePicker = new ServerPickerView(getContext(), origin, metrics.contentScale, value -> {
            if(busy) return;
            // Choosing the server already in use only reloads the device list and does not
            // reconnect.
            if(TrustedOrigins.sameNode(origin, value)) {
                refreshDevices();
                return;
            }
            devicePicker.setConnectingOrigin(value);
            clearSecrets();
            MatchArchiveView.hideInput(this);
            callback.server(value);
        }, callback::choiceFeedback);
        devicePicker.setTag("profile-device-servers");
        devicePicker.setCompactStatus(true);
        devicePicker.setProbeEnabled(!previewOnly);
        actions.add(devicePicker);
        devicesHeading = opticalLabel("DEVICES", 13, 0xffaebbb2, true);
        devicesHeading.setTag("devices-refresh");
        devicesHeading.setGravity(Gravity.CENTER);
        fit(devicesHeading, 10, 13);
        devicesHeading.setFocusable(true);
        devicesHeading.setForeground(ProfilePressFeedback.surface(getContext()));
        devicesHeading.setContentDescription("Refresh devices, check both servers and reconnect this account");
        devicesHeading.setTooltipText("Refresh devices and reconnect");
        devicesHeading.setOnClickListener(view -> {
            // Ignored while busy or while a device load is already in progress, so repeated taps
            // do not stack refreshes.
            if(busy || devicesLoading) return;
            callback.choiceFeedback();
            devicePicker.refresh();
            callback.refreshDevices();
            refreshDevices();
        });
        devicePicker.placeActionBetween(devicesHeading, 104);
        ProfileDevicePickerFrame pickerFrame = new ProfileDevicePickerFrame(getContext());
        pickerFrame.setTag("profile-device-picker-frame");
        pickerFrame.addView(devicePicker, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            u(48), Gravity.CENTER));
        LayoutParams pickerLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
            u(48));
        pickerLayout.rightMargin = 0;
        pickerLayout.leftMargin = 0;
        pickerLayout.bottomMargin = u(metrics.tablet ? 8 : 4);
        devices.addView(pickerFrame, pickerLayout);
        aboutDevices = MatchArchiveView.column(getContext());
        ScrollView deviceScroll = new ScrollView(getContext());
        deviceScroll.setTag("about-devices-list");
        deviceScroll.setFillViewport(false);
        deviceScroll.setVerticalScrollBarEnabled(false);
        deviceScroll.setPadding(MatchArchiveView.dp(getContext(), 8f), u(4),
            MatchArchiveView.dp(getContext(), 8f) + u(8), 0);
        deviceScroll.addView(aboutDevices, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        FrameLayout deviceViewport = new FrameLayout(getContext());
        deviceViewport.addView(deviceScroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));
        DeviceScrollRail deviceRail = new DeviceScrollRail(getContext(), deviceScroll);
        deviceRail.setTag("profile-devices-scroll-rail");
        FrameLayout.LayoutParams railLayout = new FrameLayout.LayoutParams(MatchArchiveView.dp(getContext(), 2f),
            LayoutParams.MATCH_PARENT, Gravity.END);
        railLayout.rightMargin = MatchArchiveView.dp(getContext(), 2f);
        deviceViewport.addView(deviceRail, railLayout);
        // The rail is redrawn on scroll and on layout changes of both the scroller and its
        // content, so it follows both offset and content size.
        deviceScroll.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> deviceRail.invalidate());
        deviceScroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> deviceRail.invalidate());
        aboutDevices.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> deviceRail.invalidate());
        devices.addView(deviceViewport, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        allDevices = deviceSignOutAction("SIGN OUT OTHER DEVICES",
            () -> callback.revokeOtherDevices(devicesOrigin));
        allDevices.setGravity(Gravity.CENTER);
        LayoutParams allDevicesLayout = new LayoutParams(u(240), u(44));
        allDevicesLayout.gravity = Gravity.CENTER_HORIZONTAL;
        allDevicesLayout.topMargin = u(6);
        devices.addView(allDevices, allDevicesLayout);
        rule(devices, 0, 0);
        // This takes the view that rule() has just appended, so nothing may be added to devices
        // between the rule() call and this line.
        devicesBottomRule = devices.getChildAt(devices.getChildCount() - 1);
        // The rule starts hidden, and updateDevicesRule re-evaluates it on every layout change of
        // the scroller or its list.
        devicesBottomRule.setVisibility(View.INVISIBLE);
        deviceScroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updateDevicesRule(deviceScroll));
        aboutDevices.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updateDevicesRule(deviceScroll));
        body.addView(columns, new LayoutParams(-1, u(280)));
        renderAboutDevices();
        updateAppUpdate(callback.updateSnapshot());
        fitProfilePanels();
        // The refresh is posted, so by the time it runs the view may be detached, on another tab
        // or showing the about detail. Each case is checked, and preview mode never schedules it.
        if(!previewOnly) post(() -> { if(isAttachedToWindow() && tab == 0 && !aboutDetail) refreshDevices(); });
    }
    private Button accountFooterButton(String text, Runnable action, int gravity) {
        Button button = button(new FooterButton(getContext()), text, false, action);
        button.setAllCaps(false);
        button.setBackground(null);
        button.setTextColor(0xffaebbb2);
        button.setPadding(u(9), 0, u(9), 0);
        button.setGravity(gravity);
        button.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(9),
            metrics.content(10), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        button.setForeground(ProfilePressFeedback.surface(getContext()));
        return button;
    }
    /**
     * A red account action with its compound drawables and padding removed.
     */
    private Button deviceSignOutAction(String text, Runnable action) {
        Button button = accountTextAction(text, true, 0xffc7464a, action);
        button.setCompoundDrawables(null, null, null, null);
        button.setCompoundDrawablePadding(0);
        return button;
    }
    /**
     * Frame that holds one picker child, inset equally on both sides at a fixed u(48) height.
     */
    private final class ProfileDevicePickerFrame extends FrameLayout {
        private int leading;
        ProfileDevicePickerFrame(Context context) { super(context); }
        /**
         * The picker is measured at exactly the parent width minus u(20), clamped at 0, and inset
         * by u(10). If u(20) is 40 and u(10) is 20, a 400 px parent gives a 360 px picker spanning
         * 20 to 380.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int height = u(48);
            int available = Math.max(0, parentWidth - u(20));
            leading = u(10);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(parentWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View picker = getChildAt(0);
            // Only the first child is placed, and leading is set in onMeasure, so this relies on a
            // measure pass having run first.
            picker.layout(leading, 0, leading + picker.getMeasuredWidth(), picker.getMeasuredHeight());
        }
    }
}
