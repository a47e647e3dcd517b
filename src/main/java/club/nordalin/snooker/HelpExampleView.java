/*
 * Shows a non-interactive copy of an app screen, chosen by a topic string, for help pages. The
 * constructor picks the orientation, builds the content once through create(), and wraps it so
 * that every touch stops at this view. A tap that moves less than 20dp runs the optional enlarge
 * action. Landscape content is measured at a design size and scaled to fit through view
 * transforms. Portrait content ("referee", "marker") is built in a 400×850dp configuration and
 * drawn in dispatchDraw as two halves side by side. A scoreboard preview, when one was built, is
 * kept so that release() can free it.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/** Read-only live examples of app screens, shown on help pages. */
final class HelpExampleView extends FrameLayout {
    /**
     * May be null; then the view is not clickable and a tap does nothing.
     */
    private final Runnable enlarge;
    /**
     * Only referee() and marker() build with this context; every other builder uses getContext(),
     * which is the unchanged appContext.
     */
    private final Context exampleContext;
    private final View content;
    private final boolean portrait;
    private float downX;
    private float downY;
    /**
     * Set only for the "broadcast", "style" and "tie" topics; release() clears it.
     */
    private ScoreboardStylePreview preview;

    HelpExampleView(Context appContext, String topic, Runnable enlargeAction) {
        super(appContext);
        enlarge = enlargeAction;
        portrait = "referee".equals(topic) || "marker".equals(topic);
        // Portrait examples are built in a fixed phone-sized configuration.
        Configuration wide = new Configuration(appContext.getResources().getConfiguration());
        if (portrait) {
            wide.orientation = Configuration.ORIENTATION_PORTRAIT;
            wide.screenWidthDp = 400;
            wide.screenHeightDp = 850;
            wide.smallestScreenWidthDp = 400;
        }
        // The configuration context carries the changed screen size, and the wrapper puts the
        // app's theme back on top of it.
        exampleContext = portrait ? new ContextThemeWrapper(
                appContext.createConfigurationContext(wide), appContext.getTheme()) : appContext;
        setBackgroundColor(0xFF0B1110);
        setClipChildren(true);
        setClipToPadding(true);
        setTag("help-live-view:" + topic);
        setFocusable(true);
        // Clickable only when there is something to run on a tap.
        setClickable(enlargeAction != null);
        setContentDescription("Read-only interface example. " + topic
                + (enlargeAction == null ? "" : ". Tap to enlarge."));
        // Must stay after portrait and exampleContext are assigned, because create() reaches
        // referee() and marker(), which read exampleContext.
        content = create(topic);
        addView(content);
        // Only the parent is exposed to accessibility; the example's children stay hidden.
        content.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setOnClickListener(view -> { if (this.enlarge != null) this.enlarge.run(); });
    }

    /**
     * The content always gets an exact design size, whatever this view is offered. This view takes
     * the size from its specs as given.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Landscape uses the real screen but at least 720×320dp. For example, a 600dp-wide screen
        // gives 720dp, and a 900dp-wide one gives 900dp.
        int designWidth = dp(portrait ? 400 : Math.max(720, getResources().getConfiguration().screenWidthDp));
        int designHeight = dp(portrait ? 850 : Math.max(320, getResources().getConfiguration().screenHeightDp));
        content.measure(MeasureSpec.makeMeasureSpec(designWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(designHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int designWidth = content.getMeasuredWidth(), designHeight = content.getMeasuredHeight();
        content.layout(0, 0, designWidth, designHeight);
        // A zero pivot makes scaling start from the top-left, so the translation below alone
        // centres the result.
        content.setPivotX(0f);
        content.setPivotY(0f);
        if (portrait) {
            // Portrait content is scaled in dispatchDraw instead.
            content.setScaleX(1f); content.setScaleY(1f);
            content.setTranslationX(0f); content.setTranslationY(0f);
            return;
        }
        // Fits the whole design in the view and keeps its aspect ratio. For example, a 360×200px
        // view with a 720×320px design gives scale min(0.5, 0.625) = 0.5, a 360×160 result and a
        // translationY of 20. Math.max(1, …) avoids dividing by zero before the first measure.
        float scale = Math.min((float) getWidth() / Math.max(1, designWidth),
                (float) getHeight() / Math.max(1, designHeight));
        content.setScaleX(scale); content.setScaleY(scale);
        content.setTranslationX((getWidth() - designWidth * scale) / 2f);
        content.setTranslationY((getHeight() - designHeight * scale) / 2f);
    }

    /** Draws the portrait content as its top and bottom halves side by side. */
    @Override protected void dispatchDraw(Canvas canvas) {
        if (!portrait) { super.dispatchDraw(canvas); return; }
        // Each column is half the width less a 10dp gap, and each copy shows half the content's
        // height.
        float gap = dp(10), columnWidth = (getWidth() - gap) / 2f,
                copyHeight = content.getHeight() / 2f;
        // For example, at density 1, an 810×300px view gives a 400px column; with 400×850 content,
        // copyHeight is 425 and the scale is min(1.0, 300/425 ≈ 0.706).
        float scale = Math.min(columnWidth / Math.max(1, content.getWidth()), getHeight()
                / Math.max(1f, copyHeight));
        for (int copy = 0; copy < 2; copy++) {
            int clipped = canvas.save();
            // Copy 0 fills the left column and copy 1 starts one column plus the gap to the right
            // (410px in the example).
            float copyLeft = copy * (columnWidth + gap);
            // The clip keeps each copy to its own column and to a band copyHeight*scale high,
            // centred vertically, so the other half does not bleed in.
            canvas.clipRect(copyLeft, (getHeight() - copyHeight * scale) / 2f,
                    copyLeft + columnWidth, (getHeight() + copyHeight * scale) / 2f);
            // Copy 1 is shifted up by one scaled half-height, so its band shows the bottom half of
            // the content. In the example the band is 300px high, and copy 1 is moved up by 300.
            canvas.translate(copyLeft + (columnWidth - content.getWidth() * scale) / 2f,
                    (getHeight() - copyHeight * scale) / 2f - copy * copyHeight * scale);
            canvas.scale(scale, scale);
            // View.draw does not apply the content's own scale or translation, so the canvas
            // transform set up above is the only one used.
            content.draw(canvas);
            canvas.restoreToCount(clipped);
        }
    }

    /**
     * Returns true for every event and never passes it down, so the example's children never see a
     * touch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> { downX = event.getX(); downY = event.getY(); setPressed(true); return true; }
            case MotionEvent.ACTION_CANCEL -> { setPressed(false); return true; }
            case MotionEvent.ACTION_UP -> {
                setPressed(false);
                // Counts as a tap only if the finger moved less than 20dp on both axes since
                // ACTION_DOWN. A longer move, for example while scrolling a help page, does not
                // enlarge.
                if (Math.abs(event.getX() - downX) < dp(20)
                        && Math.abs(event.getY() - downY) < dp(20)) performClick();
                return true;
            }
            // ACTION_MOVE and all other actions are consumed but change nothing.
            default -> { return true; }
        }
    }

    /**
     * Each recognised topic builds its own screen with callbacks that do nothing. Any other topic,
     * including "foul", "paused" and "finished", falls through to scoring().
     */
    private View create(String topic) {
        Context context = getContext();
        if ("welcome".equals(topic)) return new WelcomeView(context, new WelcomeView.Callback() {
            @Override public void signIn() {} @Override public void createAccount() {}
            @Override public void offline() {}
        });
        if ("signin".equals(topic) || "account".equals(topic)) {
            // Only "account" gets a signed-in sample profile; "signin" passes null, so the profile
            // view is built without an account.
            SyncStore.AccountProfile example = "account".equals(topic)
                    ? new SyncStore.AccountProfile("https://203.0.113.10", "help-only",
                            "player@example.com", "Player", "", "", "", Long.MAX_VALUE, true)
                    : null;
            return new ProfileView(context, "https://203.0.113.10", example,
                    example != null, "", false, new ProfileView.Callback() {
                @Override public void back() {} @Override public void copyOverlay() {}
                @Override public void createAccount(String user, String password) {}
                @Override public void form(boolean visible) {} @Override public void server(String url) {}
                @Override public void settings() {}
                @Override public void signIn(String user, String password) {}
                @Override public void signOut() {}
            }, true);
        }
        if ("stats".equals(topic)) {
            return new MatchStatisticsView(context, ProfileHelpView.exampleMatch(), () -> {}, null);
        }
        if ("log".equals(topic)) {
            MatchEngine demo = ProfileHelpView.exampleMatch();
            return new MatchLogView(context, demo.journal(), demo.getState(), () -> {});
        }
        if ("broadcast".equals(topic) || "style".equals(topic) || "tie".equals(topic)) {
            // Kept in the field so release() can free it when the view is detached.
            preview = new ScoreboardStylePreview(context, null);
            preview.theme("style".equals(topic) ? "wsc" : "club");
            preview.scene("tie".equals(topic) ? 1 : 9);
            return preview;
        }
        if ("referee".equals(topic)) return referee();
        if ("marker".equals(topic)) return marker();
        if ("setup".equals(topic) || "breaker".equals(topic)) return setup("breaker".equals(topic));
        // Stacks both SetupRulesView variants under their own captions; in the LayoutParams, -1 is
        // MATCH_PARENT.
        if ("rules".equals(topic)) {
            LinearLayout body = column();
            body.setGravity(Gravity.CENTER);
            body.addView(caption("SHOOT-OUT", 22), new LinearLayout.LayoutParams(-1, dp(40)));
            body.addView(new SetupRulesView(context, true), new LinearLayout.LayoutParams(-1, dp(170)));
            body.addView(caption("SNOOKER 900", 22), new LinearLayout.LayoutParams(-1, dp(40)));
            body.addView(new SetupRulesView(context, false), new LinearLayout.LayoutParams(-1, dp(90)));
            return body;
        }
        return scoring(topic);
    }

    /**
     * A static replica of match setup; the breaker flag changes only the title caption.
     */
    private View setup(boolean breaker) {
        Context context = getContext();
        LinearLayout body = column();
        body.setPadding(dp(16), dp(14), dp(16), dp(14));
        body.setTag("help-shared-setup-controls");
        body.addView(caption(breaker ? "BREAK OFF" : "CREATE MATCH · SNOOKER", 22),
                new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout players = row();
        for (int player = 0; player < 2; player++) {
            LinearLayout side = column();
            side.setGravity(Gravity.CENTER);
            SetupControls.NameInput name = new SetupControls.NameInput(context);
            name.setText(player == 0 ? "PLAYER ONE" : "PLAYER TWO");
            name.setTextColor(0xFFEFE7D1); name.setTextSize(24); name.setGravity(Gravity.CENTER);
            name.setTypeface(ClubStyle.bold(context)); name.setSingleLine(true);
            name.setBackground(SetupControls.nameCardSurface(context, false));
            // With focus and the soft keyboard off, the name fields cannot be edited.
            name.setShowSoftInputOnFocus(false); name.setFocusable(false);
            side.addView(name, new LinearLayout.LayoutParams(-1, dp(76)));
            side.addView(button("RECENT", "history"), new LinearLayout.LayoutParams(-1, dp(40)));
            // Zero width with weight 1 makes the two player columns share the row equally.
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1);
            cell.leftMargin = cell.rightMargin = dp(12);
            players.addView(side, cell);
        }
        body.addView(players, new LinearLayout.LayoutParams(-1, dp(120)));
        LinearLayout bar = row();
        bar.addView(caption("BEST OF 5", 20), new LinearLayout.LayoutParams(0, dp(60), 1));
        ImageView chooser = new ImageView(context);
        chooser.setImageDrawable(new RedChoiceDrawable(15, true, ClubStyle.bold(context)));
        bar.addView(chooser, new LinearLayout.LayoutParams(dp(60), dp(60)));
        bar.addView(caption("15 REDS", 20), new LinearLayout.LayoutParams(0, dp(60), 1));
        body.addView(bar, new LinearLayout.LayoutParams(-1, dp(68)));
        LinearLayout coin = row();
        for (int player = 0; player < 2; player++) {
            Button contestant = button(player == 0 ? "PLAYER ONE" : "PLAYER TWO", "");
            contestant.setBackground(SetupControls.breakerSurface(context, player, player == 0));
            coin.addView(contestant, new LinearLayout.LayoutParams(0, dp(48), 1));
            // Puts the coin icon between the two contestant buttons, after player 0 only.
            if (player == 0) {
                ImageView flip = new ImageView(context);
                flip.setImageDrawable(SetupControls.coinIcon());
                flip.setPadding(dp(10), dp(10), dp(10), dp(10));
                coin.addView(flip, new LinearLayout.LayoutParams(dp(64), dp(48)));
            }
        }
        body.addView(coin);
        Button create = button("CREATE MATCH", "play");
        create.setTextColor(0xFF77BB91);
        body.addView(create, new LinearLayout.LayoutParams(-1, dp(56)));
        return body;
    }

    private View scoring(String topic) {
        // Each call gets a fresh example match. The topic's change is applied before the panel
        // reads its state, and any other topic shows the match unchanged.
        MatchEngine demo = ProfileHelpView.exampleMatch();
        if ("foul".equals(topic)) demo.foul(4, 0, false);
        if ("correction".equals(topic)) demo.correctScore(48, 35);
        if ("paused".equals(topic)) demo.pause();
        if ("interval".equals(topic)) demo.finishFrame(0);
        if ("finished".equals(topic)) demo.endMatch("CONCEDED", 0);
        LinearLayout body = column();
        body.setPadding(dp(12), dp(4), dp(12), dp(4));
        LinearLayout header = row();
        header.addView(button("", "home"), new LinearLayout.LayoutParams(dp(52), dp(48)));
        header.addView(caption("MATCH EXAMPLE", 14), new LinearLayout.LayoutParams(0, dp(48), 1));
        for (String icon : new String[]{"pause", "stats", "controls"}) {
            header.addView(button("", icon), new LinearLayout.LayoutParams(dp(52), dp(48)));
        }
        body.addView(header);
        ScorePanel panel = new ScorePanel(getContext(), ignored -> {});
        panel.update(demo.getState());
        // The panel is also switched off on its own, although dispatchTouchEvent already keeps
        // touches from it.
        panel.setInteractionEnabled(false);
        body.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tray = row();
        // "interval" and "finished" show the end-of-frame buttons. Every other topic shows FOUL,
        // one pot button for each ball 1 to 7, and UNDO.
        if ("interval".equals(topic) || "finished".equals(topic)) {
            tray.addView(button("interval".equals(topic) ? "NEXT FRAME" : "NEW MATCH", "play"),
                    new LinearLayout.LayoutParams(0, dp(60), 1));
            tray.addView(button("STATISTICS", "stats"), new LinearLayout.LayoutParams(0, dp(60), 1));
        } else {
            tray.addView(button("FOUL", "foul"), new LinearLayout.LayoutParams(dp(88), dp(60)));
            for (int ball = 1; ball <= 7; ball++) {
                PotBallButton potted = new PotBallButton(getContext());
                potted.setImageDrawable(ClubStyle.ballIcon(ball, true));
                potted.setScaleType(ImageView.ScaleType.FIT_CENTER);
                potted.setPadding(dp(8), dp(8), dp(8), dp(8));
                potted.setBackground(null);
                tray.addView(potted, new LinearLayout.LayoutParams(0, dp(60), 1));
            }
            tray.addView(button("UNDO", "undo"), new LinearLayout.LayoutParams(dp(88), dp(60)));
        }
        body.addView(tray);
        return body;
    }

    private View referee() {
        // Built with exampleContext so it lays out in the portrait phone configuration.
        PhoneRemoteView view = new PhoneRemoteView(exampleContext, new PhoneRemoteView.Callback() {
            @Override public void retry() {} @Override public void back() {}
            @Override public void signIn() {} @Override public void input(SnookerRemote.Action value) {}
        });
        var board = new PhoneRemoteBoard("PLAYER ONE", "PLAYER TWO", "GB",
                "", 48, 32, 0, 0, 5, true, 0, "IN_PLAY");
        view.update(new PhoneRemoteSessionClient.State("NL", "CONNECTED", "", "help-only",
                "", true, false, false, false, 0L,
                PhoneRemoteControls.match(ProfileHelpView.exampleMatch(), false), board));
        return view;
    }

    private View marker() {
        // Fixed IDs keep the example the same on every run.
        UUID matchId = UUID.fromString("00000000-0000-4000-8000-000000000248");
        UUID markerId = UUID.fromString("00000000-0000-4000-8000-000000000249");
        MarkerContext journalContext = new MarkerContext(matchId, markerId, 1L, 1L, 0, "help248",
                1L, "0000000000000000000000000000000000000000000000000000000000000000", null);
        // The baseline repeats the snapshot's score and frame arrays, so the pad's journal state
        // and its snapshot show the same position.
        MarkerPadJournal journal = new MarkerPadJournal(new MarkerPadJournal.Baseline(1,
                new int[]{24, 15}, new int[]{1, 0}, 0, journalContext));
        MarkerView.Snapshot snapshot = new MarkerView.Snapshot(matchId, "DEMO",
                new String[]{"PLAYER ONE", "PLAYER TWO"}, new String[]{"GB", ""}, true,
                1, new int[]{24, 15}, new int[]{1, 0}, 0, "IN_PLAY", 1L, "Help example", "SNOOKER");
        MarkerPadView view = new MarkerPadView(exampleContext, new MarkerPadView.Callback() {
            @Override public void selectPlayer(int slot) {}
            @Override public void stroke(MarkerObservation.Outcome outcome, int target, MarkerObservation.Intent intent, int points, int displaceMillimetres, Set<MarkerObservation.Flag> flags) {}
            @Override public void flagsChanged(Set<MarkerObservation.Flag> flags) {} @Override public void undo() {}
            @Override public void foul() {} @Override public void endFrame() {} @Override public void retry() {} @Override public void menu() {} @Override public void close() {}
        });
        view.update(journal.state(), snapshot, 7, true, EnumSet.noneOf(MarkerObservation.Flag.class), true, false, "DEMO", false);
        // Touch protection and the live connection are switched off for display only, since no
        // input reaches the view anyway.
        view.setTouchProtection(false);
        view.setLiveConnected(false);
        return view;
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(getContext()); view.setOrientation(LinearLayout.VERTICAL); return view; }
    /**
     * Rows centre their children and turn off baseline alignment, so the mixed captions, icons and
     * buttons line up by their boxes.
     */
    private LinearLayout row() { LinearLayout view = new LinearLayout(getContext()); view.setGravity(Gravity.CENTER); view.setBaselineAligned(false); return view; }
    private TextView caption(String text, int size) {
        TextView view = new ClubStyle.OpticalTitle(getContext()); view.setText(text); view.setTextSize(size);
        view.setTextColor(0xFFEFE7D1); view.setTypeface(ClubStyle.bold(getContext())); view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false); return view;
    }
    /**
     * An empty icon name skips the icon. Background, padding and minimum heights are cleared so
     * each button fits the fixed dp row given to it.
     */
    private Button button(String text, String icon) {
        SetupControls.CentredButton view = new SetupControls.CentredButton(getContext());
        view.setText(text); if (!icon.isEmpty()) view.icon(icon); view.setTextSize(14);
        view.setTextColor(0xFFEFE7D1); view.setTypeface(ClubStyle.bold(getContext()));
        view.setBackground(null); view.setPadding(0, 0, 0, 0); view.setMinHeight(0); view.setMinimumHeight(0);
        return view;
    }

    /**
     * Safe to call more than once, because the field is nulled after the first release.
     */
    void release() { if (preview != null) { preview.release(); preview = null; } }
    /**
     * Frees the preview before the detach finishes, so a help page closed without an explicit
     * release() still frees it.
     */
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
    private int dp(int value) { return MatchArchiveView.dp(getContext(), value); }
}
