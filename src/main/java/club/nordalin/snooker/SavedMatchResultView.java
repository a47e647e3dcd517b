/*
 * Builds a read-only result screen for a saved match. A header row with back and statistics
 * actions sits above a non-interactive score board that shows the given state and recorded match
 * time. A bottom tray holds a centred new-match button. Sizes come from LandscapeMetrics scaled
 * into pixels by dp.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class SavedMatchResultView extends LinearLayout {
    SavedMatchResultView(Context context, MatchEngine.State state, long matchTimeMillis,
                         Runnable back, Runnable stats, Runnable startNewMatch) {
        // Delegates with canStartNewMatch set to true, so the new-match button appears at full
        // strength.
        this(context, state, matchTimeMillis, back, stats, startNewMatch, true);
    }

    SavedMatchResultView(
            Context context,
            MatchEngine.State state,
            long matchTimeMillis,
            Runnable back,
            Runnable stats,
            Runnable startNewMatch,
            boolean canStartNewMatch) {
        super(context);
        setOrientation(VERTICAL);
        setTag("saved-match-result");
        setBackgroundColor(0xff0b1110);
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        setPadding(dp(12), dp(4), dp(12), dp(4));

        MatchActionButton statsButton = new MatchActionButton(context, "", "stats",
                metrics.content(15), stats);
        statsButton.setContentDescription("Match statistics");
        addView(MatchStatisticsView.navigationHeader(context, "MATCH RESULT", back, statsButton),
                new LayoutParams(-1, dp(metrics.headerHeight)));

        // The listener does nothing because the board only displays the result and interaction is
        // switched off below.
        ScorePanel score = new ScorePanel(context, ignored -> { });
        score.setTag("saved-result-board");
        score.update(state);
        score.setInteractionEnabled(false);
        score.setRecordedMatchTime(matchTimeMillis);
        // A height of 0 with weight 1 lets the board take all space left between the header and
        // the tray.
        addView(score, new LayoutParams(-1, 0, 1));

        FrameLayout tray = new FrameLayout(context);
        // -1 is MATCH_PARENT, so the tray spans the full width at a fixed metric height.
        LayoutParams trayParams = new LayoutParams(-1, dp(metrics.trayHeight));
        trayParams.topMargin = dp(4);
        addView(tray, trayParams);
        MatchActionButton start = new MatchActionButton(context, "NEW MATCH", "plus",
                metrics.content(15), startNewMatch);
        // The button keeps startNewMatch as its action even when dimmed. Only the alpha and the
        // spoken description change, so a tap still runs the callback.
        if (!canStartNewMatch) {
            start.setAlpha(0.35f);
            start.setContentDescription("Match limit reached. Tap for available plans.");
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff141918);
        background.setStroke(dp(1), 0xff38423e);
        start.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x24fff4da), background, null));
        tray.addView(start, new FrameLayout.LayoutParams(
                dp(metrics.content(168)), dp(metrics.content(52)), Gravity.CENTER));
    }

    /**
     * Converts density-independent units to rounded pixels, for example 12 at density 2.0 gives 24
     * px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
