package club.nordalin.snooker;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

public final class ProfileView extends LinearLayout {

    private final Callback callback;
    private final String origin;
    private final boolean previewOnly;
    private final ScrollView scroll;
    private LinearLayout accountColumns;
    private AccountEmailLine accountEmailLine;
    private final LinearLayout body;
    private LinearLayout balancedPanel;
    private final LandscapeMetrics metrics;
    private FrameLayout profilePreviewBox;
    private TextView headerPlan;
    private Button authSignInTab;
    private int tab;
    private boolean guestOptions;
    private TextView demoHeading;
    private TextView largeDemoHeading;
    private LinearLayout styleChoices;
    private ScoreboardStylePreview styleDemo;
    private ScoreboardStylePreview retainedPreview;
    private int previewScene;
    /**
     * Set once per view, so the preview scene timing carries on when a reused preview is
     * configured again.
     */
    private long previewEpochMs = System.currentTimeMillis();
    private BroadcastLinkView boardOutput;
    private BroadcastLinkView statisticsOutput;
    private SyncStore.AccountProfile profile;
    private String demoTheme;
    private boolean editingTheme;
    private int selectedColor;
    private String customPointer = "triangle";
    private ServerPickerView serverPicker;

    private final ArrayList<View> actions = new ArrayList<>();
    private boolean busy;

    private void broadcast() {
        // Falls back to the "club" style when there is no profile or the current plan does not
        // allow the saved style.
        String savedTheme = profile != null
                && currentPlan().allowsStyle(profile.overlayTheme)
                ? profile.overlayTheme : "club";
        demoTheme = savedTheme;

        gap(metrics.tablet ? 24 : 16);
        rule(body, 0, metrics.tablet ? 14 : 10);
        // Tags the last child of body, so rule must add its divider as the final child.
        body.getChildAt(body.getChildCount() - 1).setTag("profile-api-preview-divider");

        LinearLayout estimateSwitch = MatchArchiveView.row(getContext());
        styleChoices = estimateSwitch;
        estimateSwitch.setTag("profile-scoreboard-styles");
        estimateSwitch.setGravity(Gravity.CENTER);
        estimateSwitch.setBaselineAligned(false);
        boolean hasCustom = OverlayTheme.parse(demoTheme).hasCustom();
        Button club = button("DEFAULT", false,
                () -> selectTheme(estimateSwitch, "club"));
        club.setTag("club");
        estimateSwitch.addView(club, new LayoutParams(
                u(88), u(metrics.tablet ? 32 : 28)));
        Button wsc = button("WSC", false,
                () -> selectTheme(estimateSwitch, "wsc"));
        wsc.setTag("wsc");
        LayoutParams scoreParams = new LayoutParams(u(88),
                u(metrics.tablet ? 32 : 28));
        scoreParams.leftMargin = u(8);
        estimateSwitch.addView(wsc, scoreParams);
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                0, 1, 1f));
        demoHeading = opticalLabel(demoCaption(), 13, -5325902, true);
        demoHeading.setGravity(Gravity.CENTER);
        demoHeading.setTag("scoreboard-demo-page");
        fit(demoHeading, 10, 13);
        LayoutParams demoParams = new LayoutParams(u(240), u(metrics.tablet ? 32 : 28));
        demoParams.leftMargin = demoParams.rightMargin = u(4);
        estimateSwitch.addView(demoHeading, demoParams);
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                0, 1, 1f));
        // Fixed spacer that balances the row. DEFAULT + gap + WSC is 88 + 8 + 88 = 184 on the
        // left, and this spacer + CUSTOM is 96 + 88 = 184 on the right, so the two flexible
        // spacers keep the demo heading centred.
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                u(96), 1));
        // Selects an existing custom style first; a second tap (or no custom style yet) opens the editor
        Button custom = button("CUSTOM", false, () -> {
            // demoTheme is parsed at tap time rather than using hasCustom, because the custom
            // style may have been created since the row was built.
            if (OverlayTheme.parse(demoTheme).hasCustom()
                    && !"custom".equals(
                            OverlayTheme.parse(demoTheme).selected())) {
                selectTheme(estimateSwitch, "custom");
            } else {
                editTheme();
            }
        });
        custom.setTag("custom");
        custom.setContentDescription(hasCustom ? "Custom scoreboard style. Select, then tap to edit"
                : "Create custom scoreboard style");
        custom.setPadding(0, 0, 0, 0);
        estimateSwitch.addView(custom, new LayoutParams(
                u(88), u(metrics.tablet ? 32 : 28)));

        body.addView(estimateSwitch,
                new LayoutParams(-1, u(metrics.tablet ? 36 : 28)));
        styleSelection(estimateSwitch);
        updateDemoHeadings();

        profilePreviewBox = new FrameLayout(getContext());
        profilePreviewBox.setTag("profile-scoreboard-preview");
        // A preview that already exists is detached from its old parent and reused. A view can
        // only have one parent, so adding it to the new box while it is still attached elsewhere
        // would throw.
        releasePreview();
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(-1, false);
        configurePreview(styleDemo);
        profilePreviewBox.setPadding(0, u(metrics.tablet ? 4 : 2), 0,
                u(metrics.tablet ? 4 : 2));
        profilePreviewBox.addView(styleDemo,
                new FrameLayout.LayoutParams(-1, -1));
        body.addView(profilePreviewBox,
                new LayoutParams(-1, u(104)));
        rule(body, metrics.tablet ? 6 : 0, metrics.tablet ? 8 : 2);
        body.getChildAt(body.getChildCount() - 1).setTag("profile-api-divider");

        LinearLayout outputs = MatchArchiveView.row(getContext());
        outputs.setTag("profile-api-settings");
        outputs.setBaselineAligned(false);
        outputs.setGravity(Gravity.TOP);
        LinearLayout server = MatchArchiveView.column(getContext());
        LinearLayout links = MatchArchiveView.column(getContext());
        outputs.addView(server,
                new LayoutParams(0, u(162), 1f));
        LayoutParams rightParams = new LayoutParams(0,
                u(162), 1f);
        rightParams.leftMargin = u(24);
        outputs.addView(links, rightParams);
        body.addView(outputs, new LayoutParams(-1,
                u(162)));

        LinearLayout toggles = MatchArchiveView.column(getContext());
        toggles.setTag("profile-api-toggles");
        SettingToggleView apiToggle = new SettingToggleView(getContext(), "API",
                "broadcast", callback.broadcastEnabled(), metrics.contentScale);
        apiToggle.setOnCheckedChangeListener((toggle, checked) -> {
            // Changes made while busy are ignored and not forwarded.
            if (!busy) {
                callback.choiceFeedback();
                callback.broadcastEnabled(checked);
            }
        });
        actions.add(apiToggle);
        toggles.addView(apiToggle, new LayoutParams(-1, u(48)));
        AutoApiSwitchView apiSwitch = new AutoApiSwitchView(getContext(),
                callback::autoApiSwitchEnabled, callback::autoApiSwitchEnabled,
                metrics.contentScale, callback::choiceFeedback);
        actions.add(apiSwitch);
        toggles.addView(apiSwitch, new LayoutParams(-1, u(48)));
        server.addView(toggles, new LayoutParams(-1,
                u(96)));

        serverPicker = new ServerPickerView(getContext(), origin,
                metrics.contentScale, value -> {
                    if (!busy) {
                        // Secrets are cleared and the keyboard hidden before the server changes.
                        clearSecrets();
                        MatchArchiveView.hideInput(this);
                        callback.server(value);
                    }
                }, callback::choiceFeedback);
        serverPicker.setProbeEnabled(!previewOnly);
        serverPicker.setRefreshAction(() -> {
            if (!busy) {
                serverPicker.setConnectionState(origin, "CHECKING");
                callback.refresh();
            }
        });
        serverPicker.placeRefreshBetween();
        actions.add(serverPicker);
        LayoutParams serverParams = new LayoutParams(-1, u(48));
        serverParams.topMargin = u(12);
        server.addView(serverPicker, serverParams);

        LinearLayout broadcastJsonRow = MatchArchiveView.row(getContext());
        broadcastJsonRow.setTag("profile-api-resolution");
        broadcastJsonRow.setGravity(Gravity.CENTER_VERTICAL);
        // Arrays let the lambdas reach buttons that are only created after the lambdas are
        // defined.
        Button[] resolutionButtons = new Button[3];
        Button[] jsonButton = new Button[1];
        int[] resolutions = new int[] { 1080, 2160, 0 };
        String[] resolutionLabels = new String[] { "1080p", "4K", "RAW" };
        // JSON output replaces the resolution choice, so only one of them shows as selected
        Runnable refreshResolutionSelection = () -> {
            // JSON counts as selected only on a plan with raw output. When JSON is selected, no
            // resolution button is highlighted.
            boolean json = currentPlan().raw && callback.broadcastJsonOutput();
            for (int i = 0; i < resolutionButtons.length; i++) {
                if (resolutionButtons[i] == null) continue;
                boolean selected = !json && outputHeight() == resolutions[i];
                resolutionButtons[i].setSelected(selected);
                // Index 2 is RAW, whose height value is 0, and it is drawn with the raw surface.
                resolutionButtons[i].setBackground(linkResolutionSurface(selected, i == 2));
                resolutionButtons[i].setTextColor(selected ? -1054767 : -9999504);
            }
            if (jsonButton[0] != null) {
                jsonButton[0].setSelected(json);
                jsonButton[0].setBackground(linkResolutionSurface(json, true));
                jsonButton[0].setTextColor(json ? -1054767 : -9999504);
            }
        };
        LinearLayout resolutionButtons2 = MatchArchiveView.row(getContext());
        resolutionButtons2.setGravity(Gravity.CENTER_VERTICAL);
        broadcastJsonRow.addView(resolutionButtons2, new LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f));
        for (int i = 0; i < resolutionButtons.length; i++) {
            final int index = i;
            resolutionButtons[i] = button(resolutionLabels[i], false, () -> {
                // Plans without raw output can only pick 1080p. 4K and RAW show a notice and leave
                // the settings unchanged.
                if (resolutions[index] != 1080
                        && !currentPlan().raw) {
                    AppNotice.show(getContext(), resolutions[index]
                            == 2160
                            ? "4K output is available with PRO."
                            : "RAW output is available with PRO.");
                    return;
                }
                // Picking a resolution always turns JSON off, so the two choices stay exclusive.
                callback.broadcastJsonOutput(false);
                callback.broadcastHeight(resolutions[index]);
                refreshResolutionSelection.run();
                refreshOutputLinks();
            });
            resolutionButtons[i].setTag("profile-api-quality:" + resolutionLabels[i]);
            resolutionButtons[i].setTextSize(metrics.content(11));
            resolutionButtons[i].setContentDescription(index == 0
                    ? "1080p output, 1920 by 1080"
                    : index == 1 ? "4K output, 3840 by 2160"
                    : "RAW output for your broadcast composition");
            LayoutParams resolutionParams = new LayoutParams(
                    0, u(32), 1f);
            if (i > 0) resolutionParams.leftMargin = u(6);
            resolutionButtons2.addView(resolutionButtons[i], resolutionParams);
        }
        jsonButton[0] = button("JSON", false, () -> {
            if (!currentPlan().raw) {
                AppNotice.show(getContext(), "JSON output is available with PRO.");
                return;
            }
            // JSON toggles. Turning it off brings back the stored resolution highlight.
            callback.broadcastJsonOutput(
                    !callback.broadcastJsonOutput());
            refreshResolutionSelection.run();
            refreshOutputLinks();
        });
        jsonButton[0].setTag("profile-api-json");
        jsonButton[0].setTextSize(metrics.content(11));
        jsonButton[0].setContentDescription("Structured match data, JSON output");
        LayoutParams jsonParams = new LayoutParams(u(66),
                u(32));
        jsonParams.leftMargin = u(6);
        broadcastJsonRow.addView(jsonButton[0], jsonParams);
        refreshResolutionSelection.run();
        LayoutParams outputParams = new LayoutParams(-1,
                u(32));
        outputParams.gravity = Gravity.START;
        outputParams.topMargin = u(8);
        outputParams.bottomMargin = u(18);
        links.addView(broadcastJsonRow, outputParams);
        boardOutput = addOutputLink(links, "MATCH SCOREBOARD",
                scoreboardLink(), callback::copyOverlay, callback::shareOverlay);
        statisticsOutput = addOutputLink(links, "STATISTICS / REVIEW PLAYERS",
                callback.statisticLink(), callback::copyStatisticLink,
                callback::shareStatisticLink);
        fitProfilePanels();
    }

    private int outputHeight() {
        // Plans without raw output always report 1080, whatever height is stored.
        return currentPlan().raw
                ? callback.broadcastHeight() : 1080;
    }

    private Drawable linkResolutionSurface(
            boolean selected, boolean raw) {
        return ClubStyle.sideTabSurface(getContext(), selected, raw, -8930415);
    }

    private BroadcastLinkView addOutputLink(LinearLayout panel, String label,
            String link, Runnable copy, Runnable share) {
        BroadcastLinkView card = new BroadcastLinkView(getContext(),
                label, link, metrics.contentScale, true, copy, share,
                callback::openLink);
        actions.add(card);
        card.setCaptionSize(metrics.content(11));
        card.setActionInkRise(2);
        panel.addView(card, new LayoutParams(-1, u(52)));
        return card;
    }

    void refreshOutputLinks() {
        if (boardOutput != null) boardOutput.setUrl(scoreboardLink());
        if (statisticsOutput != null) {
            statisticsOutput.setUrl(callback.statisticLink());
        }
    }

    private TextView addDemoHeading(LinearLayout parent) {
        TextView heading = opticalLabel(demoCaption(), 11, -5325902, true);
        heading.setGravity(Gravity.CENTER);
        heading.setTag("scoreboard-demo-page");
        heading.setContentDescription("Scoreboard demo, page "
                + (previewScene + 1) + " of 12");
        parent.addView(heading, new LayoutParams(-1, u(22)));
        return heading;
    }

    private String demoCaption() {
        // previewScene is zero-based across 12 scenes, so scene 0 reads "1 / 12".
        return "SCOREBOARD DEMO · " + (previewScene + 1) + " / 12  ·  "
                + ScoreboardStylePreview.sceneLabel(previewScene);
    }

    private void updateDemoHeadings() {
        TextView[] headings = new TextView[] {
                demoHeading, largeDemoHeading
        };
        // Either heading may not exist yet, and missing ones are skipped.
        for (TextView heading : headings) {
            if (heading == null) continue;
            heading.setText(demoCaption());
            heading.setContentDescription("Scoreboard demo, page "
                    + (previewScene + 1) + " of 12");
        }
    }

    public void preferencesSaved(SyncStore.AccountProfile saved) {
        updateProfile(saved);
        // While the theme editor is open, a save returns to tab 1 and skips the in-place refresh
        // below. That refresh runs only when tab 1 is showing with a preview.
        if (editingTheme) {
            NavigationMotion.change(body, () -> selectTab(1), true);
            return;
        }
        if (tab == 1 && styleDemo != null && saved != null) {
            demoTheme = currentPlan().allowsStyle(saved.overlayTheme)
                    ? saved.overlayTheme : "club";
            styleDemo.theme(demoTheme);
            if (styleChoices != null) styleSelection(styleChoices);
            refreshOutputLinks();
        }
    }

    private Drawable compactChoice(boolean selected, boolean tint) {
        return ClubStyle.sideTabSurface(getContext(), selected, tint, -8930415);
    }

    private Drawable thinChoice(boolean selected, boolean tint) {
        return new InsetDrawable(ClubStyle.sideTabSurface(getContext(), selected, tint, -8930415),
                0, u(8), 0, u(8));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the scroll view and body their measured sizes, which
        // fitProfilePanels reads. Any layout params it changes request a new layout, so the view
        // is measured a second time only when that happened.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        alignGuestNavigation();
        fitProfilePanels();
        if (isLayoutRequested()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        // The alignment below reads laid-out positions, so it has to run after super.onLayout.
        super.onLayout(changed, left, top, right, bottom);
        if (accountEmailLine != null) accountEmailLine.alignToLaidOutBrand();
        if (headerPlan != null) {
            if (!signedIn() && !guestOptions && authSignInTab != null) {
                OpticalBaseline.align(headerPlan, authSignInTab);
            } else {
                headerPlan.setTranslationY(0f);
            }
        }
        alignDeviceActions();
    }

    // Stretches the account columns, the preview box and the balanced panel to fill the visible scroll area
    private void fitProfilePanels() {
        // The visible height inside the scroll view, minus u(4) on every tab except tab 1. Before
        // the first measure it is zero or less and nothing is resized.
        int viewport = scroll.getMeasuredHeight() - scroll.getPaddingTop()
                - scroll.getPaddingBottom()
                - (tab == 1 ? 0 : u(4));
        if (viewport <= 0) return;
        if (accountColumns != null && accountColumns.getWidth() > 0) {
            View deviceColumn = accountColumns.getChildAt(1);
            // Measures the device column at its current width with unbounded height to get its
            // natural height. The columns then take that height or u(216), whichever is larger.
            deviceColumn.measure(
                    MeasureSpec.makeMeasureSpec(deviceColumn.getWidth(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams columnParams =
                    (LayoutParams) accountColumns.getLayoutParams();
            int targetHeight = Math.max(u(216),
                    deviceColumn.getMeasuredHeight());
            // On tablets, one third of the leftover height goes above the columns. A viewport of
            // 900 with a target of 300 gives a top margin of 200.
            int targetTopMargin = metrics.tablet
                    ? Math.max(0, (viewport - targetHeight) / 3) : 0;
            // Params are reassigned only when a value differs. Setting them on every pass would
            // request layout again each time and keep onMeasure re-measuring.
            if (columnParams.height != targetHeight
                    || columnParams.topMargin != targetTopMargin) {
                columnParams.height = targetHeight;
                columnParams.topMargin = targetTopMargin;
                accountColumns.setLayoutParams(columnParams);
            }
        }
        if (profilePreviewBox != null) {
            LayoutParams previewParams =
                    (LayoutParams) profilePreviewBox.getLayoutParams();
            // The preview box gets whatever height the other visible children of body leave. A
            // fixed child height is used as is, and MATCH_PARENT or WRAP_CONTENT falls back to the
            // measured height. A viewport of 800 with 560 used elsewhere leaves 240.
            int otherHeight = body.getPaddingTop() + body.getPaddingBottom()
                    + previewParams.topMargin + previewParams.bottomMargin;
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                if (child == profilePreviewBox || child.getVisibility() == GONE) continue;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int measured = Math.max(0, params.height >= 0
                        ? params.height : child.getMeasuredHeight());
                otherHeight += measured + params.topMargin + params.bottomMargin;
            }
            // The height never goes below 1, even when the other children already fill the
            // viewport.
            int previewHeight = Math.max(1, viewport - otherHeight);
            if (previewParams.height != previewHeight) {
                previewParams.height = previewHeight;
                profilePreviewBox.setLayoutParams(previewParams);
            }
        }
        if (balancedPanel != null) {
            LayoutParams panelParams =
                    (LayoutParams) balancedPanel.getLayoutParams();
            // The panel fills the viewport but is never shorter than u(280), so the scroll view
            // scrolls when there is less room.
            int panelHeight = Math.max(u(280), viewport);
            if (panelParams.height != panelHeight) {
                panelParams.height = panelHeight;
                balancedPanel.setLayoutParams(panelParams);
            }
        }
    }

    private String scoreboardLink() {
        String link = callback.scoreboardLink();
        // A missing link becomes an empty string for the link card.
        return link == null ? "" : link;
    }

    private void selectTheme(LinearLayout estimateSwitch, String id) {
        // Ids starting with "custom" need PRO. Other locked styles need PLUS or PRO.
        if (!currentPlan().allowsStyle(id)) {
            AppNotice.show(getContext(),
                    id.startsWith("custom")
                    ? "Custom broadcast style is available with PRO."
                    : "Broadcast styles are available with PLUS or PRO.");
            return;
        }
        // withSelection changes only which style is selected, applied to the parsed theme. The
        // pointer is looked up again for the new selection before the theme is saved.
        demoTheme = OverlayTheme.parse(demoTheme).withSelection(id);
        styleDemo.theme(demoTheme);
        styleDemo.pointer(callback.broadcastPointer(demoTheme));
        styleSelection(estimateSwitch);
        callback.preferences(null, demoTheme);
    }

    private void styleSelection(LinearLayout estimateSwitch) {
        OverlayTheme theme = OverlayTheme.parse(demoTheme);
        String selected = theme.selected();
        // Only Button children are styled. Each tag must match the theme id it selects ("club",
        // "wsc", "custom").
        for (int i = 0; i < estimateSwitch.getChildCount(); i++) {
            View child = estimateSwitch.getChildAt(i);
            if (!(child instanceof Button)) continue;
            boolean custom = "custom".equals(child.getTag());
            boolean active = selected.equals(child.getTag());
            // The custom button offers "create" when no custom style exists yet. It shows an edit
            // icon when active and a plus icon when there is nothing to edit.
            boolean create = custom && !theme.hasCustom();
            boolean allowed = currentPlan().allowsStyle(
                    String.valueOf(child.getTag()));
            child.setAlpha(allowed ? 1f : 0.40f);
            child.setSelected(active);
            child.setBackground(compactChoice(active, custom));
            Button choice = (Button) child;
            choice.setTypeface(active ? ClubStyle.bold(getContext())
                    : ClubStyle.regular(getContext()));
            choice.setTextColor(active ? -1054767 : -5325902);
            if (custom) {
                ControlIcon edit = new ControlIcon(
                        active ? "edit-score" : "plus",
                        active ? -1054767 : -5325902);
                edit.setBounds(0, 0, u(14),
                        u(14));
                choice.setCompoundDrawables(null, null,
                        active || create ? edit : null, null);
                choice.setCompoundDrawablePadding(u(5));
            }
            // A lock replaces any edit icon. Allowed non-custom buttons have their icons cleared,
            // which removes a lock left from an earlier plan.
            if (!allowed) {
                ControlIcon lock = new ControlIcon("lock", -5325902);
                lock.setBounds(0, 0, u(12),
                        u(12));
                choice.setCompoundDrawables(null, null, lock, null);
                choice.setCompoundDrawablePadding(u(5));
            } else if (!custom) {
                choice.setCompoundDrawables(null, null, null, null);
            }
            child.setContentDescription((create ? "Create custom scoreboard style"
                    : custom ? "Custom scoreboard style. Select, then tap to edit"
                    : String.valueOf(choice.getText()))
                    + (!allowed
                    ? (custom ? ", locked. Available with PRO."
                    : ", locked. Available with PLUS or PRO.")
                    : active ? ", selected" : ", not selected"));
        }
    }

    private void releasePreview() {
        if (styleDemo == null) return;
        if (styleDemo.getParent() instanceof ViewGroup) {
            ((ViewGroup) styleDemo.getParent()).removeView(styleDemo);
        }
        retainedPreview = styleDemo;
        styleDemo = null;
    }

    private ScoreboardStylePreview obtainPreview() {
        if (retainedPreview != null) {
            ScoreboardStylePreview preview = retainedPreview;
            retainedPreview = null;
            return preview;
        }
        return new ScoreboardStylePreview(getContext(), selection -> {
            // Colour picks from the preview are ignored unless the theme editor is open.
            if (!editingTheme) return;
            selectedColor = selection;
            callback.choiceFeedback();
            refreshColorEditor();
        }, this::openLargePreview);
    }

    private void configurePreview(ScoreboardStylePreview preview) {
        // While editing, the preview shows the pointer chosen in the editor instead of the saved
        // one.
        preview.pointer(editingTheme ? customPointer
                : callback.broadcastPointer(demoTheme));
        preview.scene(previewScene, previewEpochMs);
        preview.sceneListener(this::selectPreviewScene);
    }
}
