/*
 * Builds a landscape snooker scoreboard as one horizontal row: a player card, a narrower centre
 * column and a second player card. All views are created once in the constructor and then
 * refreshed from MatchEngine.State snapshots. update(State) drives names, scores, frame counts,
 * the format heading, the break display and the end-of-match summary. updateClock and
 * updateShotTime are called separately with the engine to refresh running times and the timed shot
 * controls. The last state passed in is kept so that resizing, ready state and red controls can
 * reapply visibility without a new state. onMeasure picks a height band that resizes numbers and
 * labels, and onLayout then places the break label, break sequence and flags by hand after the
 * normal layout pass.
 */
package club.nordalin.snooker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class ScorePanel extends LinearLayout {
    /**
     * Receives side index 0 or 1 when a player's name or score area is tapped; no tap reaches it
     * unless a listener was passed to the constructor and selection is allowed.
     */
    public interface PlayerTap { void select(int player); }

    /**
     * Opaque ARGB colours shared by the panel and by the nested PlayerCard and PlayerViews
     * classes.
     */
    private static final int CREAM = 0xffefe7d1, TEXT = 0xffaebbb2, MUTED = 0xffaebbb2, GREEN = 0xff145e42,
            GOLD = 0xffc6b58c, NAME = 0xff070909, CARD = 0xff141918, LINE = 0xff38423e, RED = 0xffdf6973;
    /**
     * Index 0 is the left card and 1 the right; the same index is the side used in the State
     * arrays such as scores, framesWon and players.
     */
    private final PlayerViews[] players = new PlayerViews[2];
    /**
     * formatValue shows the best-of number in the centre heading; breakValue shows the current
     * break.
     */
    private final ScoreNumberView formatValue, breakValue;
    /**
     * frames[i] shows the frames won by side i, on either side of the format cell in frameRow.
     */
    private final ScoreNumberView[] frames = new ScoreNumberView[2];
    private final TextView format, breakLabel, frameContext, frameClock, timedMatchClock,
        finalStatus, matchClockCaption, matchClock;
    /**
     * Supplies content() scaling of design sizes, plus the tablet flag, clockText and clockHeight
     * used below.
     */
    private final LandscapeMetrics metrics;
    private final LinearLayout centre;
        private final FrameLayout frameHeader, breakArea;
        private final LinearLayout frameRow;
        private final BreakSequenceView breakSequence;
        private final LinearLayout finalSummary;
    /**
     * Fixed at construction; wherever two design sizes are offered, roomy picks the larger one.
     */
    private final boolean roomy =
            getResources().getConfiguration().screenHeightDp >= 480;
    /**
     * Stays -1 until the first measure with a bounded height, then holds 0 (short), 1 or 2 (tall,
     * reachable only when roomy); readers treat -1 as 2 when roomy, otherwise 1.
     */
    private int layoutBand = -1;
    /**
     * Holds the view most recently passed to setRedControls; it stays null until that first call.
     */
    private View redControls;
    private boolean interactionEnabled = true;
    /**
     * readyState dims the cards and hides the break area; timedPresentation is true while the mode
     * is SHOOT_OUT or SNOOKER_900; timedOpeningReady lets updateClock offer the referee shot
     * control before the frame has started.
     */
    private boolean readyState, timedPresentation, timedOpeningReady;
    /**
     * The previous state passed to update, compared against the next one to detect transitions and
     * read back when resizing or toggling ready state.
     */
    private MatchEngine.State lastState;
    /**
     * Run when a timed-shot control is clicked, but only while interaction is enabled.
     */
    private Runnable timedShotAction;

    /**
     * tap may be null, as create passes it; then hasListener is false and the name and score areas
     * are neither clickable nor focusable.
     */
    public ScorePanel(Context context, PlayerTap tap) {
        super(context);
        metrics = LandscapeMetrics.from(context);
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        setBackgroundColor(0xff0b1110);
        players[0] = new PlayerViews(context, 0, tap);
        players[1] = new PlayerViews(context, 1, tap);
        players[0].score.pairWith(players[1].score);
        // Weight 1 for each card and .5 for the centre gives the centre a fifth of the width: .5 /
        // (1 + .5 + 1) = .2, less its 3dp side margins.
        addView(players[0].card, new LayoutParams(0, match(), 1));
        centre = column(context);
        // Matching the card's bottom padding lines up the bottom of the centre column with the
        // inside of the cards.
        centre.setPadding(0, 0, 0, players[0].card.getPaddingBottom());
        LayoutParams middle = new LayoutParams(0, match(), .5f);
        middle.setMargins(dp(context, 3), 0, dp(context, 3), 0); addView(centre, middle);
        frameHeader = new FrameLayout(context); frameHeader.setBackgroundColor(GREEN);
        // The header's top padding equals the card's top padding so the green band starts level
        // with the card contents.
        frameHeader.setPadding(0, players[0].card.getPaddingTop(), 0, 0);
        // This height is provisional; alignNumberBands resets it to the name area height plus the
        // card's top padding.
        centre.addView(frameHeader, new LayoutParams(match(), dp(context, roomy ? 82 : 66)));
        format = text(context, metrics.content(9), 0xffc1ccc5, true);
        format.setLetterSpacing(.01f);
        // Auto-sizes the format label on one line between 8sp and content(9)sp in 1sp steps.
        fit(format, 8, metrics.content(9), 1);
        formatValue = new ScoreNumberView(context, 0xffc1ccc5); formatValue.setNumericBold(true);
        formatValue.setMinimumDigits(2); formatValue.setTextSizing(.94f, metrics.content(22));
        // Hidden from accessibility because the format label's content description already carries
        // the frame and format.
        formatValue.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frameRow = new LinearLayout(context);
        frameRow.setOrientation(HORIZONTAL); frameRow.setGravity(Gravity.CENTER_VERTICAL);
        frameRow.setBaselineAligned(false); frameRow.setBackgroundColor(GREEN);
        for (int i = 0; i < 2; i++) {
            frames[i] = new ScoreNumberView(context, CREAM); frames[i].setMinimumDigits(2);
            frames[i].setBackgroundColor(GREEN);
            frames[i].setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));
            frames[i].setTextSizing(.92f, roomy ? 38 : 30);
        }
        frames[0].pairWith(frames[1]);
        formatValue.limitSizeTo(frames[0], .60f);
        frameRow.addView(frames[0], new LayoutParams(0, match(), 1));
        FrameLayout formatCentre = new FrameLayout(context);
        // The format label is pinned to the top of the cell with formatValue centred beneath it;
        // update switches the label to centred and full height for shoot-outs.
        FrameLayout.LayoutParams formatLine = new FrameLayout.LayoutParams(match(), dp(context, metrics.content(roomy ? 12 : 10)), Gravity.TOP);
        formatLine.topMargin = dp(context, 1); formatCentre.addView(format, formatLine);
        formatCentre.addView(formatValue, new FrameLayout.LayoutParams(match(),
                dp(context, metrics.content(roomy ? 28 : 27)), Gravity.CENTER));
        // A fixed-width centre cell between two weight-1 frame counts, so the counts split the
        // leftover width evenly.
        frameRow.addView(formatCentre, new LayoutParams(dp(context,
                metrics.content(roomy ? 48 : 46)), match()));
        frameRow.addView(frames[1], new LayoutParams(0, match(), 1));
        frameHeader.addView(frameRow, new FrameLayout.LayoutParams(match(), match(), Gravity.CENTER));
        breakLabel = text(context, roomy ? 13 : 11, RED, false);
        breakLabel.setLetterSpacing(.06f); breakLabel.setText("BREAK");
        fit(breakLabel, 9, roomy ? 13 : 11, 1);
        breakLabel.setPadding(0, 0, 0, 0);
        breakValue = new ScoreNumberView(context, RED); breakValue.setMinimumDigits(3);
        breakValue.setTextSizing(.78f, roomy ? 116 : 82);
        breakValue.limitSizeTo(players[0].score, .76f);
        breakValue.setPadding(dp(context, 2), dp(context, 4), dp(context, 2), dp(context, 4));
        breakArea = new FrameLayout(context);
        breakArea.addView(breakValue, new FrameLayout.LayoutParams(match(), match()));
        FrameLayout.LayoutParams breakHeading = new FrameLayout.LayoutParams(
                match(), dp(context, roomy ? 22 : 18), Gravity.BOTTOM);
        // Provisional offset; alignNumberBands sets the bottom margin to inventoryHeight +
        // sequenceHeight + 6 dp.
        breakHeading.bottomMargin = dp(context, inventoryHeight() + 4);
        breakArea.addView(breakLabel, breakHeading);
        breakSequence = new BreakSequenceView(context);
        // Pinned to the bottom here, but onLayout moves the sequence to just below the break label
        // whenever the label is visible.
        breakArea.addView(breakSequence, new FrameLayout.LayoutParams(
                match(), dp(context, sequenceHeight()), Gravity.BOTTOM));
        // The top line of the break area, such as "SNOOKER · FRAME 3".
        frameContext = text(context, metrics.content(roomy ? 11 : 9), TEXT, false);
        frameContext.setSingleLine(true); frameContext.setLetterSpacing(.025f);
        fit(frameContext, 8, metrics.content(roomy ? 11 : 9), 1);
        breakArea.addView(frameContext, new FrameLayout.LayoutParams(
                match(), dp(context, roomy ? 23 : 19), Gravity.TOP));
        // The frame clock sits directly under frameContext; its top margin matches that line's
        // height and resize keeps the two in step per band.
        frameClock = new ClockTextView(context, "clock", metrics.content(roomy ? 11 : 10), TEXT);
        frameClock.setTypeface(ClubStyle.regular(context)); frameClock.setSingleLine(true);
        frameClock.setFontFeatureSettings("tnum");
        fit(frameClock, 8, metrics.content(roomy ? 11 : 10), 1);
        FrameLayout.LayoutParams frameClockLine = new FrameLayout.LayoutParams(
                match(), dp(context, roomy ? 20 : 17), Gravity.TOP);
        frameClockLine.topMargin = dp(context, roomy ? 23 : 19);
        breakArea.addView(frameClock, frameClockLine);
        // Occupies the same top strip as frameContext and frameClock, but is shown only in timed
        // modes while a frame is running.
        timedMatchClock = text(context, metrics.content(roomy ? 48 : 38), CREAM, true);
        timedMatchClock.setTypeface(ClubStyle.numericBold(context));
        timedMatchClock.setFontFeatureSettings("tnum");
        fit(timedMatchClock, 24, metrics.content(roomy ? 48 : 38), 1);
        timedMatchClock.setVisibility(GONE);
        breakArea.addView(timedMatchClock, new FrameLayout.LayoutParams(match(),
                dp(context, metrics.content(roomy ? 60 : 46)), Gravity.TOP));
        // Centred block shown only when the match is complete: an optional drawn or canceled
        // status, then the recorded match time.
        finalSummary = column(context);
        finalSummary.setGravity(Gravity.CENTER); finalSummary.setVisibility(GONE);
        finalStatus = text(context, metrics.content(roomy ? 14 : 11), CREAM, false);
        finalStatus.setVisibility(GONE); finalSummary.addView(finalStatus,
                new LayoutParams(match(), dp(context, metrics.content(24))));
        matchClockCaption = text(context, metrics.content(roomy ? 12 : 10), TEXT, false);
        matchClockCaption.setText("MATCH TIME"); matchClockCaption.setLetterSpacing(.06f);
        matchClock = text(context, metrics.content(roomy ? 24 : 19), CREAM, false);
        matchClock.setSingleLine(true); matchClock.setFontFeatureSettings("tnum");
        matchClock.setTypeface(ClubStyle.regular(context));
        fit(matchClock, 12, metrics.content(roomy ? 24 : 19), 1);
        finalSummary.addView(matchClockCaption,
                new LayoutParams(match(), dp(context, metrics.content(20))));
        finalSummary.addView(matchClock,
                new LayoutParams(match(), dp(context, metrics.content(roomy ? 36 : 30))));
        breakArea.addView(finalSummary, new FrameLayout.LayoutParams(
                match(), dp(context, metrics.content(roomy ? 70 : 60)), Gravity.CENTER));
        // Weight 1 with zero height makes the break area take all centre height below the header.
        centre.addView(breakArea, new LayoutParams(match(), 0, 1));
        addView(players[1].card, new LayoutParams(0, match(), 1));
        // Run once before any state so the paddings of breakValue and the header height are
        // consistent from the first layout.
        alignNumberBands();
    }

    /**
     * Overload used by create; it delegates to update(State).
     */
    public void update(MatchEngine.State state, int touchingSlot) { update(state); }

    /**
     * Negative input shows a dash; otherwise hours are not wrapped, so 3,725,000 ms gives
     * 3725000/3600000 = 1, 62 % 60 = 2 and 3725 % 60 = 5, shown as "1:02:05". updateClock later
     * writes the same view from the engine total.
     */
    void setRecordedMatchTime(long millis) {
        matchClock.setText(millis < 0 ? "—" : String.format(Locale.ENGLISH,
                "%d:%02d:%02d", millis / 3600000L, millis / 60000L % 60L,
                millis / 1000L % 60L));
    }

    /**
     * Applies a full state snapshot; the visibility and text decisions depend on comparing s with
     * lastState, so lastState is replaced only at the end.
     */
    public void update(MatchEngine.State s) {
        // Any change to scores, turn, frame, attempt, completion or the last action clears a
        // showing foul message; the first call, with no lastState, skips this.
        if (lastState != null
                && (!Arrays.equals(lastState.scores, s.scores)
                || lastState.currentPlayer != s.currentPlayer
                || lastState.frameNumber != s.frameNumber
                || lastState.frameAttempt != s.frameAttempt
                || lastState.frameComplete != s.frameComplete
                || lastState.matchComplete != s.matchComplete
                || !Objects.equals(lastState.lastAction, s.lastAction))) {
            for (PlayerViews view : players) view.clearFeedback();
        }
        // While a respot or blue decision is pending, nobody is treated as at the table, and the
        // same holds once the frame or match is complete or a frame decision is pending.
        boolean ballPending = s.phase == MatchEngine.Phase.RESPOT_PENDING
                || s.phase == MatchEngine.Phase.BLUE_PENDING, active = !s.frameComplete
                && !s.matchComplete && !s.frameDecisionPending && !ballPending;
        boolean clockDisplay = s.mode == MatchEngine.Mode.SHOOT_OUT
                || s.mode == MatchEngine.Mode.SNOOKER_900;
        // Score padding depends on the presentation (the timed band height versus
        // inventoryHeight), so scores are resized only when that presentation flips.
        boolean displayAuthorityChanged = timedPresentation != clockDisplay;
        timedPresentation = clockDisplay;
        if (displayAuthorityChanged)
            for (PlayerViews view : players) view.resizeScore();
        // For example, in SNOOKER_900 with rulesVersion 2 and no shot in progress this is false,
        // so neither card can be selected; with rulesVersion 3 or in plain snooker it is true
        // unless the frame is finished, paused or under review.
        boolean refereeCanOpenShot = !s.frameComplete && !s.matchComplete
                && !s.frameDecisionPending && !s.paused && !s.timerReviewRequired
                && (ballPending || (s.phase != MatchEngine.Phase.BLUE_SHOOTOUT
                        && (s.rulesVersion >= 3 || !clockDisplay || s.shotInProgress)));
        // Prefers the match winner, then the frame winner; -1 marks that no result is shown.
        int finishedWinner = s.matchComplete ? s.matchWinner
                : s.frameComplete ? s.frameWinner : -1;
        // True only on the exact step from an unfinished to a finished frame in the same frame and
        // attempt, with no new corrections, exactly one more frame won in total and the same
        // players, so restored or corrected states do not replay the victory sweep.
        boolean justWonFrame = lastState != null && !lastState.frameComplete
                && s.frameComplete && s.frameWinner >= 0
                && lastState.frameNumber == s.frameNumber
                && lastState.frameAttempt == s.frameAttempt
                && lastState.correctionCount == s.correctionCount
                && s.framesWon[0] + s.framesWon[1] == lastState.framesWon[0]
                    + lastState.framesWon[1] + 1
                && Arrays.equals(lastState.players, s.players);
        for (int side = 0; side < players.length; side++) {
            // atTable goes to the current player only while play is active; canSelect goes to the
            // other side, or to both sides while a ball is pending.
            players[side].update(s, side, active && s.currentPlayer == side,
                    refereeCanOpenShot && (ballPending || s.currentPlayer != side),
                    finishedWinner, justWonFrame && side == s.frameWinner);
            frames[side].setValue(s.framesWon[side]);
            describe(frames[side], s.players[side] + ", frames won: " + s.framesWon[side]);
        }
        // Aligns once after the frame counts change; it runs again at the end after label
        // visibility has settled.
        alignNumberBands();
        // length such as "BEST OF 7" feeds only the format description; discipline feeds the frame
        // context line.
        String length = (s.format == MatchEngine.Format.TOTAL ? "TOTAL "
                : "BEST OF ") + s.bestOf, discipline = s.mode == MatchEngine.Mode.SHOOT_OUT ? "SHOOT-OUT"
                        : s.mode == MatchEngine.Mode.SNOOKER_900 ? "SNOOKER 900" : "SNOOKER";
        // The shoot-out heading applies only while the match is still running; a finished
        // shoot-out uses the normal heading.
        boolean shootOut = s.mode == MatchEngine.Mode.SHOOT_OUT && !s.matchComplete;
        // In a shoot-out the header drops its top padding so the large label uses the full band.
        int headingTop = shootOut ? 0 : players[0].card.getPaddingTop();
        if (frameHeader.getPaddingTop() != headingTop)
            frameHeader.setPadding(0, headingTop, 0, 0);
        format.setTypeface(shootOut ? ClubStyle.shootOutTypeface(getContext())
                : ClubStyle.bold(getContext()));
        frameContext.setTypeface(s.mode == MatchEngine.Mode.SHOOT_OUT
                ? ClubStyle.shootOutTypeface(getContext())
                : ClubStyle.regular(getContext()));
        setText(format, shootOut ? "SHOOT-OUT" : s.matchComplete ? "" :
                s.format == MatchEngine.Format.TOTAL ? "TOTAL" : "BEST OF");
        // The shoot-out label may grow to content(18)sp, twice the normal maximum.
        fit(format, 8, metrics.content(shootOut ? 18 : 9), 1);
        format.setTextColor(shootOut ? CREAM : 0xffc1ccc5);
        for (ScoreNumberView frame : frames)
            frame.setVisibility(shootOut ? GONE : VISIBLE);
        // Child 1 of frameRow is formatCentre; in a shoot-out the frame counts are GONE and the
        // cell is widened to fill the row.
        View formatCell = frameRow.getChildAt(1);
        int cellWidth = shootOut ? match() : dp(getContext(),
                metrics.content(roomy ? 48 : 46));
        // Layout params are rewritten only when the width actually changes, so repeated updates do
        // not request layout each time.
        if (formatCell.getLayoutParams().width != cellWidth) {
            ViewGroup.LayoutParams cell = formatCell.getLayoutParams();
            cell.width = cellWidth; formatCell.setLayoutParams(cell);
        }
        formatValue.setDisplayValue(s.matchComplete ? "–"
                : String.valueOf(s.bestOf));
        // INVISIBLE rather than GONE keeps the centred layout of the cell while the shoot-out
        // label fills it.
        formatValue.setVisibility(shootOut ? INVISIBLE : VISIBLE);
        FrameLayout.LayoutParams formatLine =
                (FrameLayout.LayoutParams) format.getLayoutParams();
        int lineGravity = shootOut ? Gravity.CENTER : Gravity.TOP;
        int lineTop = shootOut ? 0 : dp(getContext(), 1);
        int lineHeight = shootOut ? match()
                : dp(getContext(), metrics.content(roomy ? 12 : 10));
        // Same change-only rule as the cell width: params are reassigned only if gravity, margin
        // or height differ.
        if (formatLine.gravity != lineGravity || formatLine.topMargin != lineTop
                || formatLine.height != lineHeight) {
            formatLine.gravity = lineGravity; formatLine.topMargin = lineTop;
            formatLine.height = lineHeight; format.setLayoutParams(formatLine);
        }
        // Shoot-outs and finished matches drop the frame suffix, leaving only the discipline.
        setFrameContext(discipline + (s.mode == MatchEngine.Mode.SHOOT_OUT
                || s.matchComplete ? "" : " · FRAME " + s.frameNumber));
        // In timed modes the countdown occupies this strip while the match runs, so the context
        // line is hidden until the match ends.
        frameContext.setVisibility(clockDisplay && !s.matchComplete ? GONE : VISIBLE);
        if (s.matchComplete && s.mode == MatchEngine.Mode.SHOOT_OUT) { }
        // A finished match uses a larger font range and a taller line, 32 or 26 instead of 20 or
        // 17.
        fit(frameContext, s.matchComplete ? 9 : 8,
                metrics.content(s.matchComplete ? roomy ? 14 : 11 : roomy ? 11 : 9), 1);
        color(frameContext, TEXT);
        height(frameContext,
                metrics.content(s.matchComplete ? roomy ? 32 : 26 : roomy ? 20 : 17));
        timedMatchClock.setVisibility(clockDisplay && !s.matchComplete
            && !s.frameComplete ? VISIBLE : GONE);
        // Hidden here; applyReadyState at the end and the next updateClock decide whether the
        // frame clock appears.
        frameClock.setVisibility(GONE);
        finalSummary.setVisibility(s.matchComplete ? VISIBLE : GONE);
        // The status line appears only for a completed match with no winner, reading "MATCH DRAWN"
        // or "MATCH CANCELED".
        finalStatus.setVisibility(s.matchComplete && s.matchWinner < 0 ? VISIBLE : GONE);
        setText(finalStatus, s.matchDraw ? "MATCH DRAWN" : "MATCH CANCELED");
        color(finalStatus, s.matchDraw ? CREAM : 0xffc7464a);
        // The summary grows by 24 design units when the status line is shown (94 vs 70, 84 vs 60),
        // which is the status line's own height.
        height(finalSummary, metrics.content(s.matchComplete && s.matchWinner < 0
                ? roomy ? 94 : 84 : roomy ? 70 : 60));
        if (redControls != null) redControls.setVisibility(
                s.frameComplete || s.matchComplete ? GONE : VISIBLE);
        // For example "Frame 2, BEST OF 7, match drawn", or ", match ended, no result" when the
        // end reason is NO_RESULT.
        describe(format, "Frame " + s.frameNumber
                + ", " + length + (s.matchEndedEarly ? ", match ended, "
                        + ("NO_RESULT".equals(s.matchEndReason)
                            ? "no result" : "won by concession")
                        : s.matchDraw ? ", match drawn" : ""));
        // A zero break is shown in TEXT at 40% alpha; any positive break uses RED at full alpha.
        breakValue.setValue(s.currentBreak);
        breakValue.setInkColor(s.currentBreak > 0 ? RED : TEXT);
        breakLabel.setTextColor(s.currentBreak > 0 ? RED : TEXT);
        breakValue.setAlpha(s.currentBreak > 0 ? 1f : .4f);
        breakLabel.setAlpha(s.currentBreak > 0 ? 1f : .4f);
        breakValue.setVisibility(s.frameComplete || s.matchComplete
                ? INVISIBLE : VISIBLE);
        // Band 0 has no room for the label, so it is hidden there as well as after a finished
        // frame or match.
        breakLabel.setVisibility(s.frameComplete || s.matchComplete
                || layoutBand == 0 ? INVISIBLE : VISIBLE);
        describe(breakValue, "Current break: " + s.currentBreak);
        breakSequence.update(s);
        // The sequence view decides its own visibility in update; band 0 overrides that
        // afterwards.
        if (layoutBand == 0) breakSequence.setVisibility(INVISIBLE);
        // Storing lastState before alignNumberBands and applyReadyState lets both read the new
        // state.
        lastState = s; alignNumberBands(); applyReadyState();
    }

    /**
     * Replaces any earlier controls; the new view is pinned to the bottom of the break area at
     * inventoryHeight and starts visible unless the known state is finished.
     */
    public void setRedControls(View controls) {
        if (redControls != null) {
            breakArea.removeView(redControls);
        }
        redControls = controls;
        controls.setBackgroundColor(NAME);
        breakArea.addView(controls, new FrameLayout.LayoutParams(
            match(), dp(getContext(), inventoryHeight()), Gravity.BOTTOM));
        controls.setVisibility(lastState != null
                && (lastState.frameComplete || lastState.matchComplete)
            ? GONE : VISIBLE);
    }

    /**
     * Writes the context line only when the text differs.
     */
    public void setFrameContext(String context) { setText(frameContext, context); }

    public void setTimedShotAction(Runnable action) { timedShotAction = action; }

    /**
     * Only tablets ever pass true through; on phones the timed shot views are released whatever
     * held is.
     */
    void setPresentationHeld(boolean held) {
        for (PlayerViews view : players)
            view.timedShot.setPresentationHeld(metrics.tablet && held);
    }

    // The table strip fills the red-controls slot; the square button is centred between the score area and that strip.
    void positionReadyContents(View buttons, View table) {
        // The red-controls slot gives the table strip its area; before those controls have a
        // height, the area falls back to inventoryHeight at the bottom of the break area.
        int left = centre.getLeft(), width = centre.getWidth(), fallbackHeight =
            inventoryHeight(), areaHeight = redControls != null && redControls.getHeight() > 0
            ? redControls.getHeight() : dp(getContext(), fallbackHeight),
            areaTop = redControls != null ? relativeTop(redControls)
            : relativeTop(breakArea) + breakArea.getHeight() - areaHeight;
        // Measured exactly and laid out in this panel's coordinates; relativeTop converts nested
        // positions, and centre.getLeft is already relative because centre is a direct child.
        table.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(areaHeight, MeasureSpec.EXACTLY));
        table.layout(left, areaTop, left + width, areaTop + areaHeight);
        // Example at density 2 with availableTop 100, areaTop 400, width 200 and a maximum of 144:
        // availableBottom = max(196, 380) = 380, size = max(96, min(144, min(168, 280))) = 144,
        // buttonTop = 100 + (280 − 144)/2 = 168.
        int availableTop = relativeTop(players[0].scoreArea),
            availableBottom = Math.max(availableTop + dp(getContext(), 48), areaTop - dp(getContext(), 10)),
            maximum = dp(getContext(), metrics.content(metrics.tablet ? 96 : 72)),
            size = Math.max(dp(getContext(), 48), Math.min(maximum,
                Math.min(width - dp(getContext(), 16),
                    availableBottom - availableTop))),
            buttonLeft = left + (width - size) / 2,
            buttonTop = availableTop + (availableBottom - availableTop - size) / 2;
        buttons.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        buttons.layout(buttonLeft, buttonTop, buttonLeft + size, buttonTop + size);
    }

    /**
     * updateClock reads this flag in its referee check; unchanged values return early.
     */
    public void setTimedOpeningReady(boolean ready) {
        if (timedOpeningReady == ready) return;
        timedOpeningReady = ready;
        applyReadyState();
    }

    /**
     * Tablets scale 38 design units, phones keep 32; this height is shared by the time row, the
     * red controls and the break label offsets.
     */
    private int inventoryHeight() { return metrics.tablet ? metrics.content(38) : 32; }
    private int sequenceHeight() { return metrics.content(18); }

    /**
     * Reapplies appearance only on an actual change.
     */
    public void setReadyState(boolean ready) {
        if (readyState == ready) return;
        readyState = ready;
        applyReadyState();
    }

    /**
     * Ready state fades scores to 8%, names to 82% and hides the break area; in timed mode the
     * next updateClock overrides the name and score alpha.
     */
    private void applyReadyState() {
        for (PlayerViews view : players) {
            view.nameArea.setAlpha(readyState ? .82f : 1f);
            view.scoreArea.setAlpha(readyState ? .08f : 1f);
        }
        breakArea.setAlpha(readyState ? 0f : 1f);
        // The frame clock shows only with a known state, outside timed presentation, after the
        // frame has started and before it or the match is finished.
        frameClock.setVisibility(lastState == null || timedPresentation
                || !lastState.frameStarted || lastState.frameComplete
                || lastState.matchComplete ? GONE : VISIBLE);
    }

    /**
     * Convenience overload that reads the current state from the engine.
     */
    public void updateClock(MatchEngine match) {
        updateClock(match, match.getState());
    }

    /**
     * Refreshes shot time, frame clock, countdown, timed shot controls, match clock and last-pot
     * times from the engine; intended to run repeatedly after update.
     */
    void updateClock(MatchEngine match, MatchEngine.State state) {
        // A running or paused shot clock reports its own elapsed time; otherwise the engine's
        // observed shot age is used and flagged as estimated.
        boolean shotRunning = state.shotClockRunning || state.shotClockPaused;
        updateShotTime(state, shotRunning ? state.shotElapsedMillis
                : match.observedNormalShotAgeMillis(), !shotRunning);
        // A negative value from either engine method means the time is unavailable and is shown as
        // a dash.
        long frame = match.elapsedFrameMillis(), total = match.elapsedMatchMillis();
        setText(frameClock, frame < 0 ? "—" : duration(frame));
        // Rebuilds the same context text as update so each clock tick keeps it in step with the
        // state.
        String discipline = state.mode == MatchEngine.Mode.SHOOT_OUT ? "SHOOT-OUT"
            : state.mode == MatchEngine.Mode.SNOOKER_900 ? "SNOOKER 900" : "SNOOKER";
        setFrameContext(discipline + (state.mode == MatchEngine.Mode.SHOOT_OUT
                || state.matchComplete ? "" : " · FRAME " + state.frameNumber));
        describe(frameClock, frame < 0 ? "Frame time unavailable"
            : "Frame time: " + frame / 1000 + " seconds");
        frameClock.setVisibility(!timedPresentation && state.frameStarted
                && !state.frameComplete && !state.matchComplete ? VISIBLE : GONE);
        frameClock.setAlpha(state.paused || state.frameComplete ? .55f : 1f);
        if (timedPresentation) {
            long remaining = match.frameTimeRemainingMillis();
            // Timing requires timing to be available with no timer review or clock recovery
            // pending; both blue phases count as alternate; expiry needs timing outside those
            // phases and either the expired flag or a started frame with no time left.
            boolean timing = state.timingAvailable && !state.timerReviewRequired
                    && !state.clockRecoveryRequired,
                alternate = state.phase == MatchEngine.Phase.BLUE_PENDING
                    || state.phase == MatchEngine.Phase.BLUE_SHOOTOUT,
                expired = timing && !alternate && (state.frameTimeExpired
                    || state.frameStarted && remaining <= 0);
            // Adding 999 rounds up to the next whole second: 59,001 ms becomes 60,000 and shows
            // "01:00", while 0 ms shows "00:00".
            setText(timedMatchClock, timing && !expired && !alternate
                    ? duration(Math.max(0, remaining) + 999) : "—");
            // The spoken seconds are rounded up the same way, so 1 ms remaining is read as 1
            // second.
            describe(timedMatchClock, alternate ? "Blue-ball shoot-out, no match countdown"
                : expired ? "Match time expired" : timing
                    ? "Match time remaining: "
                        + Math.max(0, (remaining + 999) / 1000) + " seconds"
                    : "Match time unavailable");
            timedMatchClock.setAlpha(expired ? .35f : state.paused ? .55f : 1f);
            // At or under 60,000 ms the countdown turns RED, at or under 300,000 ms a separate
            // warning colour, otherwise CREAM; without timing it uses TEXT.
            timedMatchClock.setTextColor(alternate || expired ? TEXT
                    : timing && remaining <= 60_000 ? RED
                    : timing && remaining <= 300_000 ? 0xffe69a3b
                    : timing ? CREAM : TEXT);
            // The referee control needs a started frame or an opening marked ready, with the frame
            // live, timing usable and no respot or blue phase.
            boolean referee = (state.frameStarted || timedOpeningReady)
                    && !state.frameComplete && !state.matchComplete
                    && !state.frameDecisionPending && state.timingAvailable
                    && !state.timerReviewRequired && !state.clockRecoveryRequired
                    && state.phase != MatchEngine.Phase.BLUE_PENDING
                    && state.phase != MatchEngine.Phase.BLUE_SHOOTOUT
                    && state.phase != MatchEngine.Phase.RESPOT_PENDING;
            timedMatchClock.setVisibility(state.frameComplete || state.matchComplete
                ? GONE : VISIBLE);
            for (int side = 0; side < players.length; side++) {
                boolean activeShot = state.shotClockRunning || state.shotClockPaused;
                PlayerViews view = players[side];
                // Shown only for the current player; while paused it stays visible only if a shot
                // clock is running or paused.
                boolean visible = referee && state.currentPlayer == side
                        && (!state.paused || activeShot);
                view.timedShot.setVisibility(visible ? VISIBLE : INVISIBLE);
                // From rules version 3 the engine decides; older rules forbid it during a shot,
                // after expiry or while the shot clock is paused.
                boolean eligible = state.rulesVersion >= 3
                    ? match.canPlayWithRefereeShotAlerts()
                    : !state.shotInProgress && !state.frameTimeExpired
                        && !state.shotClockPaused;
                view.timedShot.setInteractionAllowed(interactionEnabled);
                view.timedShot.setNineHundred(state.mode == MatchEngine.Mode.SNOOKER_900);
                // Passes running, paused, whether the control can be used now, and the remaining
                // and limit shot times in milliseconds.
                view.timedShot.update(state.shotClockRunning, state.paused
                    || state.shotClockPaused, visible && !state.paused
                        && !state.clockRecoveryRequired
                        && !state.timerReviewRequired && eligible,
                    match.shotTimeRemainingMillis(), state.shotLimitMillis);
                // Dim the player while waiting for a shot to be opened.
                boolean blocked = readyState || referee && (!state.shotClockRunning
                        && !state.shotInProgress && !state.shotClockPaused);
                // Names drop to 60% and scores to 42% while blocked; otherwise both return to
                // full.
                view.nameArea.setAlpha(blocked ? .6f : 1f);
                view.score.setAlpha(blocked ? .42f : 1f);
            }
        } else for (PlayerViews view : players) {
            // Outside timed presentation the shot controls are removed and the alpha values from
            // timed mode are reset.
            view.timedShot.setVisibility(GONE);
            view.nameArea.setAlpha(1f);
            view.score.setAlpha(1f);
        }
        // Overwrites whatever setRecordedMatchTime wrote, using the engine's total.
        setText(matchClock, total >= 0 ? duration(total) : "—");
        describe(matchClock, total >= 0 ? "Match time: " + (total / 1000) + " seconds"
            : "Match time unavailable");
        // Indexed by side; a negative age means no pot to report.
        long[] lastPot = match.lastPotAgeMillis();
        for (int i = 0; i < players.length; i++) {
            TextView value = players[i].lastPot;
            boolean visible = !timedPresentation && state.frameStarted
                && !state.frameComplete
                && !state.matchComplete && !state.frameDecisionPending
                && lastPot[i] >= 0;
            // Text and description are refreshed only when the value will be shown; hidden values
            // keep their old text.
            if (visible) { setText(value, duration(lastPot[i])); describe(value,
                state.players[i] + ", last pot " + (lastPot[i] / 1000) + " seconds ago"); }
            value.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Shows a counting shot time for the current player only, and hides it in timed presentation,
     * in pending phases and whenever timing is unusable.
     */
    public void updateShotTime(MatchEngine.State state, long milliseconds, boolean estimated) {
        boolean active = !timedPresentation && milliseconds >= 0 && state.frameStarted
                && !state.frameComplete
                && !state.matchComplete && !state.frameDecisionPending
                && state.timingAvailable
                && !state.timerReviewRequired && !state.clockRecoveryRequired
                && state.phase != MatchEngine.Phase.RESPOT_PENDING
                && state.phase != MatchEngine.Phase.BLUE_PENDING
                && state.phase != MatchEngine.Phase.BLUE_SHOOTOUT;
        for (int i = 0; i < players.length; i++) {
            TextView shot = players[i].shotTime;
            boolean visible = active && state.currentPlayer == i;
            if (visible) {
                // Seconds are truncated, so 12,900 ms is announced as 12 seconds and shown as
                // "00:12".
                long seconds = milliseconds / 1000;
                setText(shot, duration(milliseconds));
                color(shot, state.paused || state.shotClockPaused ? MUTED : TEXT);
                describe(shot, state.players[i] + ", " + (estimated ? "estimated " : "")
                        + "shot time: " + seconds + " seconds");
            }
            shot.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Negative input clamps to zero; under an hour it prints mm:ss, such as 59,999 ms as "00:59",
     * and from 3,600,000 ms on it prints h:mm:ss, such as "1:00:00".
     */
    private static String duration(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds < 3600
            ? String.format(Locale.ROOT, "%02d:%02d",
                seconds / 60, seconds % 60)
            : String.format(Locale.ROOT, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Refreshes click targets and timed controls only when the flag changes.
     */
    public void setInteractionEnabled(boolean enabled) {
        if (interactionEnabled == enabled) return;
        interactionEnabled = enabled;
        for (PlayerViews view : players) {
            view.refreshTargets();
            view.timedShot.setInteractionAllowed(enabled);
        }
    }
    /**
     * Bands come from the height inside padding: below 180dp is band 0, roomy screens with 260dp
     * or more get band 2, everything else band 1; a roomy 240dp panel is band 1.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(heightSpec)
                    - getPaddingTop() - getPaddingBottom();
            int band = available < dp(getContext(), 180) ? 0
                    : roomy && available >= dp(getContext(), 260) ? 2 : 1;
            // Resizing before super.onMeasure lets the new layout params apply in this same pass;
            // an UNSPECIFIED height keeps the current band.
            if (layoutBand != band) resize(band);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
    public int centreLeft() { return centre.getLeft(); }
    public int centreWidth() { return centre.getWidth(); }
    /**
     * Ignores a player outside 0..1 and a penalty outside 4..7.
     */
    public void showFoul(int player, int penalty) {
        if (player < 0 || player > 1 || penalty < 4 || penalty > 7) return;
        players[player].showFoul(penalty);
    }
    /**
     * After normal layout, every name view of both sides gets the smallest preferred text size, so
     * the two cards show names at one shared size.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float shared = Float.MAX_VALUE;
        for (PlayerViews view : players)
            for (TextView name : view.doubles ? new TextView[] { view.firstName,
                    view.secondName } : new TextView[] { view.singleName })
                shared = Math.min(shared, ((PlayerNameView) name).preferredTextSize());
        for (PlayerViews view : players)
            for (TextView name : view.doubles ? new TextView[] { view.firstName,
                    view.secondName } : new TextView[] { view.singleName })
                ((PlayerNameView) name).setPairTextSize(shared);
        // Flags are placed after the shared name size is set, since their position depends on the
        // fitted name width.
        for (int i = 0; i < players.length; i++) players[i].centreFlag(i);
        // The label goes at the higher of two tops: just below the fitted ink of the break digits
        // plus 4dp, or the slot above the sequence and red controls; with 300 and 260 it uses 260.
        if (breakLabel.getVisibility() == VISIBLE) {
            int minimum = Math.round(breakValue.fittedInkBottom())
                    + dp(getContext(), 4),
                desired = (redControls == null || redControls.getVisibility() != VISIBLE
                            ? breakArea.getHeight() : redControls.getTop())
                        - breakLabel.getHeight()
                        - dp(getContext(), sequenceHeight() + 4),
                labelTop = Math.min(minimum, desired);
            // Direct layout calls override the FrameLayout placement until the next layout pass.
            breakLabel.layout(0, labelTop, breakArea.getWidth(), labelTop + breakLabel.getHeight());
            int sequenceTop = labelTop + breakLabel.getHeight() + dp(getContext(), 2);
            breakSequence.layout(0, sequenceTop, breakArea.getWidth(),
                    sequenceTop + dp(getContext(), sequenceHeight()));
        }
    }

    /**
     * Sums each ancestor's top until this panel is reached, giving the view's top in this panel's
     * coordinates.
     */
    private int relativeTop(View view) {
        int top = view.getTop();
        View cursor = view;
        while (cursor.getParent() instanceof View && cursor.getParent() != this) {
            cursor = (View) cursor.getParent();
            top += cursor.getTop();
        }
        return top;
    }

    /**
     * Applies band-specific sizes; for example frames use content 36, 44 or 56 and the break value
     * 68, 132 or 176 for bands 0, 1 and 2.
     */
    private void resize(int band) {
        layoutBand = band;
        for (ScoreNumberView frame : frames) frame.setTextSizing(.97f,
            metrics.content(band == 0 ? 36 : band == 2 ? 56 : 44));
        breakValue.setTextSizing(.97f, metrics.content(
            band == 0 ? 68 : band == 2 ? 176 : 132));
        height(breakLabel, metrics.content(band == 2 ? 22 : 18));
        fit(breakLabel, 9, metrics.content(band == 2 ? 13 : 11), 1);
        // Before the first update there is no state to reapply, so label and sequence visibility
        // wait for update.
        if (lastState != null) {
            breakLabel.setVisibility(lastState.frameComplete || lastState.matchComplete
                || band == 0 ? INVISIBLE : VISIBLE);
            breakSequence.update(lastState);
            if (band == 0) breakSequence.setVisibility(INVISIBLE);
        }
        boolean matchFinished = lastState != null && lastState.matchComplete;
        // A finished match keeps the tall context line regardless of band.
        height(frameContext, metrics.content(matchFinished ? roomy ? 32 : 26
                : band == 0 ? 15 : band == 2 ? 20 : 17));
        height(frameClock, metrics.content(band == 0 ? 13 : band == 2 ? 17 : 15));
        FrameLayout.LayoutParams clockLine =
                (FrameLayout.LayoutParams) frameClock.getLayoutParams();
        // The clock's top margin equals the context line's band height, keeping it directly
        // underneath.
        clockLine.topMargin = dp(getContext(), metrics.content(band == 0 ? 15
                : band == 2 ? 20 : 17));
        frameClock.setLayoutParams(clockLine);
        // Each card's name, time row, caption and score are resized for the new band.
        for (PlayerViews view : players) {
            view.resizeName();
            height(view.timeRow, inventoryHeight());
            height(view.resultCaption, metrics.content(band == 0 ? 20 : band == 2 ? 28 : 24));
            view.resizeScore();
        }
        alignNumberBands();
    }

    /**
     * Sizes the header so its green band ends where the score area begins, then pads breakValue so
     * its digits sit between the top text lines and the label, sequence and controls at the
     * bottom.
     */
    private void alignNumberBands() {
        ViewGroup.LayoutParams heading = players[0].nameArea.getLayoutParams();
        int targetHeaderHeight = heading.height + players[0].card.getPaddingTop();
        heightPixels(frameHeader, targetHeaderHeight);
        // The top inset is the context line plus frame clock, or just the countdown in timed mode,
        // plus 4dp; at density 2 with 34px and 30px lines that is 72px.
        int frameH = (timedPresentation ? 0 : frameContext.getLayoutParams().height)
            + (timedPresentation ? timedMatchClock : frameClock).getLayoutParams().height
            + dp(getContext(), 4);
        FrameLayout.LayoutParams label = (FrameLayout.LayoutParams) breakLabel.getLayoutParams();
        // Reserves the controls strip, the sequence and a 6dp gap below the label.
        int labelBottom = dp(getContext(), inventoryHeight() + sequenceHeight() + 6);
        if (label.bottomMargin != labelBottom) {
            label.bottomMargin = labelBottom; breakLabel.setLayoutParams(label);
        }
        // The bottom inset adds the label's height only while it is visible.
        int breakH = labelBottom + dp(getContext(), 4) + (breakLabel.getVisibility() == VISIBLE
                ? breakLabel.getLayoutParams().height : 0);
        breakValue.setInkVerticalInsets(frameH, breakH);
        // Padding is set only when it differs, avoiding a relayout on every update.
        if (breakValue.getPaddingTop() != frameH || breakValue.getPaddingBottom() != breakH)
            breakValue.setPadding(dp(getContext(), 2), frameH, dp(getContext(), 2), breakH);
    }

    /**
     * Converts design dp to pixels, then applies it with the same change-only rule.
     */
    private void height(View view, int designDp) {
        heightPixels(view, dp(getContext(), designDp));
    }

    /**
     * Reassigning layout params only on change avoids requesting layout when the height is already
     * right.
     */
    private void heightPixels(View view, int pixels) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != pixels) {
            params.height = pixels; view.setLayoutParams(params);
        }
    }

    /**
     * Builds a panel with no tap listener, so neither card can be selected, and applies one state.
     */
    public static View create(Context c, MatchEngine.State state, int touchingSlot) {
        ScorePanel p = new ScorePanel(c, null); p.update(state, touchingSlot); return p;
    }

    /**
     * Names ellipsize at the end, break lines evenly without hyphens, and are read through their
     * container's description instead.
     */
    private static void prepareName(TextView view) {
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Creates a centred label with no font or view padding, so its box height matches the line
     * heights set elsewhere.
     */
    private static TextView text(Context c, int size, int color, boolean bold) {
        TextView t = new ClubStyle.OpticalTitle(c);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); t.setTypeface(bold ? ClubStyle.bold(c) : ClubStyle.regular(c));
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false); t.setPadding(0, 0, 0, 0);
        return t;
    }

    /**
     * Single-line labels turn off horizontal scrolling so auto-sizing fits the text to the width
     * in 1sp steps.
     */
    private static void fit(TextView text, int minimum, int maximum, int lines) {
        text.setMaxLines(lines);
        if (lines == 1) text.setHorizontallyScrolling(false);
        text.setAutoSizeTextTypeUniformWithConfiguration(minimum, maximum, 1,
                TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Skipping equal text stops clock ticks from relaying out unchanged labels.
     */
    private static void setText(TextView label, String value) {
        if (!TextUtils.equals(label.getText(), value)) label.setText(value);
    }
    private static void color(TextView label, int value) {
        if (label.getCurrentTextColor() != value) label.setTextColor(value);
    }
    private static void describe(View view, String value) {
        if (!TextUtils.equals(view.getContentDescription(), value))
            view.setContentDescription(value);
    }

    private static LinearLayout column(Context c) {
        LinearLayout v = new LinearLayout(c); v.setOrientation(VERTICAL); return v;
    }
    /**
     * Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, giving 8.
     */
    private static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    private static int match() { return LayoutParams.MATCH_PARENT; }

    /**
     * Card that draws a border blending from LINE to RED as it becomes active, and a one-off sheen
     * sweep when its player wins.
     */
    private static final class PlayerCard extends LinearLayout {
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG),
            sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean active, winner, completed;
        /**
         * emphasis runs from 0 (idle border) to 1 (active border); pulse holds −1 when no sweep is
         * running.
         */
        private float emphasis, pulse = -1f;
        private ValueAnimator transition, victory;
        PlayerCard(Context context) {
            super(context); setOrientation(VERTICAL); setBackgroundColor(CARD);
            int inset = dp(context, 2); setPadding(inset, inset, inset, inset);
            border.setStyle(Paint.Style.STROKE);
        }
        /**
         * A victory sweep starts on every call with animate true; losing winner status cancels any
         * sweep in progress.
         */
        void setStatus(boolean active, boolean winner, boolean animate) {
            if (this.winner != winner) {
                this.winner = winner;
                if (!winner) stopVictory();
                invalidate();
            }
            setActive(active);
            if (animate) pulseVictory();
        }
        /**
         * A completed card switches to the panel background and stops drawing its border.
         */
        void setCompleted(boolean completed) { if (this.completed == completed) return;
            this.completed = completed; setBackgroundColor(completed ? 0xff0b1110 : CARD); invalidate(); }
        /**
         * Animates from the current emphasis, so reversing mid-animation starts from the partial
         * value; detached or with animators off it jumps to the end value.
         */
        private void setActive(boolean accepting) {
            if (active == accepting) return;
            active = accepting;
            if (transition != null) transition.cancel();
            if (isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
                transition = ValueAnimator.ofFloat(emphasis, accepting ? 1f : 0f);
                transition.setDuration(160);
                transition.addUpdateListener(value -> {
                    emphasis = (float) value.getAnimatedValue();
                    invalidate();
                });
                transition.start();
            } else { emphasis = accepting ? 1f : 0f; invalidate(); }
        }
        /**
         * Runs a 900 ms sweep from 0 to 1; with no window or animators off, no sweep is drawn.
         */
        private void pulseVictory() {
            stopVictory();
            if (!isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) return;
            victory = ValueAnimator.ofFloat(0f, 1f);
            victory.setDuration(900);
            victory.addUpdateListener(value -> {
                pulse = (float) value.getAnimatedValue();
                invalidate();
            });
            victory.start();
        }
        private void stopVictory() {
            if (victory != null) { victory.cancel(); victory = null; }
            pulse = -1f;
        }
        /**
         * Cancels animations and snaps emphasis to its final value so a reattached card draws the
         * settled border.
         */
        @Override protected void onDetachedFromWindow() {
            if (transition != null) transition.cancel();
            stopVictory();
            emphasis = active ? 1f : 0f;
            super.onDetachedFromWindow();
        }
        /**
         * Draws over the children, so the sheen and border appear on top of the name and score
         * areas.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (winner && pulse >= 0f && pulse < 1f) {
                // The band is 58% of the width and its centre moves from −band to width + band; at
                // width 200 that is from −116 to 316.
                float width = getWidth(), band = width * .58f,
                    position = -band + (width + band * 2f) * pulse;
                // Alpha follows a sine arc, 0 at both ends and 36 at pulse .5.
                int alpha = Math.round((float) Math.sin(pulse * Math.PI) * 36f);
                sheen.setShader(new LinearGradient(position - band, 0f,
                    position + band, getHeight() * .35f, new int[] {
                        0x00d2b268, (alpha << 24) | 0xc6b58c, 0x00d2b268 },
                    new float[] { 0f, .5f, 1f }, Shader.TileMode.CLAMP));
                // On a completed card the sheen covers only the first child, the name area.
                canvas.drawRect(0, 0, getWidth(),
                    completed ? getChildAt(0).getBottom() : getHeight(), sheen);
                sheen.setShader(null);
            }
            if (completed) return;
            // Stroke width goes from 1dp at emphasis 0 to 2dp at emphasis 1, and each colour
            // channel is interpolated linearly between LINE and RED.
            float width = dp(getContext(), 1f + emphasis);
            border.setStrokeWidth(width);
            int red = Math.round(Color.red(LINE) + emphasis * (Color.red(RED) - Color.red(LINE)));
            int green = Math.round(Color.green(LINE) + emphasis * (Color.green(RED) - Color.green(LINE)));
            int blue = Math.round(Color.blue(LINE) + emphasis * (Color.blue(RED) - Color.blue(LINE)));
            border.setColor(Color.rgb(red, green, blue));
            // Insetting by half the stroke keeps the whole border inside the card bounds.
            float inset = width / 2f;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, border);
        }
    }

    /**
     * Inner class so each player's views can read panel state such as metrics, roomy, layoutBand,
     * interactionEnabled and timedPresentation.
     */
    private final class PlayerViews {
        final FrameLayout nameArea;
        final TextView singleName, firstName, secondName, shotTime, lastPot,
            resultCaption, foulFeedback;
        final LinearLayout doubleNames, timeRow, finalPerformance;
        final FlatFlagView flag;
        final FrameLayout scoreArea;
        final ScoreNumberView score;
        final ScoreNumberView finalPoints;
        final TextView finalBest, finalAst;
        final TimedShotView timedShot;
        final PlayerCard card;
        final boolean hasListener;
        /**
         * doubles tracks which name layout is showing; selectionAllowed stores the last canSelect
         * from update.
         */
        boolean doubles, selectionAllowed, finishedAppearance;
        /**
         * Each foul message or clear increments this counter, letting stale delayed hides
         * recognise they no longer apply.
         */
        private long feedbackGeneration;
        PlayerViews(Context c, int side, PlayerTap tap) {
            hasListener = tap != null;
            card = new PlayerCard(c);
            nameArea = new FrameLayout(c);
            nameArea.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x35e05e70), new ColorDrawable(NAME),
                new ColorDrawable(0xffffffff)));
            nameArea.setPadding(dp(c, metrics.content(12)), dp(c, 3),
                dp(c, metrics.content(12)), dp(c, 3));
            // The listener is set regardless of tap, but without a listener the area is neither
            // clickable nor focusable.
            nameArea.setOnClickListener(v -> { if (tap != null) tap.select(side); });
            nameArea.setFocusable(hasListener); nameArea.setClickable(hasListener);
            nameArea.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            card.addView(nameArea, new LayoutParams(match(), dp(c, roomy ? 66 : 52)));
            singleName = new PlayerNameView(c, "", "",
                metrics.content(roomy ? 30 : 26), false);
            prepareName(singleName);
            nameArea.addView(singleName, new FrameLayout.LayoutParams(match(), match()));
            doubleNames = column(c); doubleNames.setVisibility(GONE);
            firstName = new PlayerNameView(c, "", "",
                metrics.content(roomy ? 23 : 20), false); secondName =
                new PlayerNameView(c, "", "", metrics.content(roomy ? 23 : 20), false);
            for (TextView name : new TextView[] { firstName, secondName }) {
                prepareName(name);
                doubleNames.addView(name, new LayoutParams(match(), 0, 1));
            }
            nameArea.addView(doubleNames, new FrameLayout.LayoutParams(match(), match()));
                    flag = new FlatFlagView(c); flag.setVisibility(GONE);
                    flag.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    FrameLayout.LayoutParams flagLayout = new FrameLayout.LayoutParams(
                    dp(c, metrics.content(metrics.tablet ? 36 : roomy ? 40 : 32)),
                    dp(c, metrics.content(metrics.tablet ? 27 : roomy ? 30 : 24)),
                    (side == 0 ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
                    // Side 0 puts the flag at the end of the name area and side 1 at the start;
                    // centreFlag later repositions it next to the fitted name.
                    if (side == 0) flagLayout.rightMargin = 0; else flagLayout.leftMargin = 0;
                    nameArea.addView(flag, flagLayout);
            scoreArea = new FrameLayout(c);
            scoreArea.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x35e05e70), new ColorDrawable(CARD),
                new ColorDrawable(0xffffffff)));
            scoreArea.setOnClickListener(v -> { if (tap != null) tap.select(side); });
            scoreArea.setFocusable(hasListener); scoreArea.setClickable(hasListener);
            scoreArea.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            score = new ScoreNumberView(c, CREAM); score.setMinimumDigits(3);
            score.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            score.setTextSizing(.96f, roomy ? 248 : 202);
            // The extra bottom padding keeps the digits clear of the time row; resizeScore
            // recomputes it per band and presentation.
            score.setPadding(dp(c, 6), dp(c, 5), dp(c, 6), dp(c, roomy ? 29 : 25));
            scoreArea.addView(score, new FrameLayout.LayoutParams(match(), match()));
            timeRow = new LinearLayout(c); timeRow.setOrientation(HORIZONTAL);
            timeRow.setGravity(Gravity.CENTER); timeRow.setBaselineAligned(false);
            timeRow.setPadding(dp(c, 8), 0, dp(c, 8), 0); timeRow.setBackgroundColor(NAME);
            shotTime = new ClockTextView(c, "clock", metrics.clockText, TEXT)
                .caption("SHOT TIME");
            shotTime.setLetterSpacing(.015f); shotTime.setFontFeatureSettings("tnum");
            shotTime.setSingleLine(true); shotTime.setVisibility(INVISIBLE);
            shotTime.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            fit(shotTime, 9, metrics.clockText, 1);
            FrameLayout shotCell = new FrameLayout(c);
            shotCell.setPadding(dp(c, 4), 0, dp(c, 4), 0);
            shotCell.addView(shotTime, new FrameLayout.LayoutParams(match(), match(),
                Gravity.CENTER));
            timeRow.addView(shotCell, new LayoutParams(0, match(), 1));
            lastPot = new ClockTextView(c, "history", metrics.clockText, TEXT)
                .caption("LAST POT"); lastPot.setVisibility(INVISIBLE);
            fit(lastPot, 9, metrics.clockText, 1);
            FrameLayout historyCell = new FrameLayout(c);
            historyCell.setPadding(dp(c, 4), 0, dp(c, 4), 0);
            historyCell.addView(lastPot, new FrameLayout.LayoutParams(match(), match(),
                Gravity.CENTER));
            timeRow.addView(historyCell, new LayoutParams(0, match(), 1));
            // The shot time and last-pot cells share the time row at the bottom of the score area,
            // each taking half the width.
            scoreArea.addView(timeRow, new FrameLayout.LayoutParams(match(),
                dp(c, inventoryHeight()), Gravity.BOTTOM));
            // Fills the whole score area; updateClock shows it only for the current player in
            // timed presentation.
            timedShot = new TimedShotView(c); timedShot.setSide(side);
            timedShot.setVisibility(GONE);
            timedShot.setOnClickListener(v -> {
                if (interactionEnabled && timedShotAction != null) timedShotAction.run();
            });
            scoreArea.addView(timedShot, new FrameLayout.LayoutParams(match(), match()));
            resultCaption = text(c, metrics.content(roomy ? 16 : 13), 0xff77bb91, false);
            resultCaption.setVisibility(INVISIBLE); fit(resultCaption, 10, metrics.content(roomy ? 16 : 13), 1);
            resultCaption.setBackgroundColor(NAME);
            // The result caption overlays the bottom strip where the time row sits, which update
            // hides once finished.
            scoreArea.addView(resultCaption, new FrameLayout.LayoutParams(match(),
                    dp(c, roomy ? 28 : 24), Gravity.BOTTOM));
            finalPerformance = column(c); finalPerformance.setGravity(Gravity.CENTER);
            finalPerformance.setVisibility(GONE);
            finalPoints = new ScoreNumberView(c, CREAM);
            finalPoints.setTextSizing(.9f, metrics.content(roomy ? 116 : 76));
            finalPoints.setVisibility(GONE); finalPoints.setMinimumDigits(3);
            finalPerformance.addView(finalPoints,
                new LayoutParams(match(), 0, 1));
            TextView bestLabel = text(c, metrics.content(roomy ? 15 : 12), TEXT, false);
            bestLabel.setText("HIGHEST BREAK"); fit(bestLabel, 10, metrics.content(roomy ? 15 : 12), 1);
            finalPerformance.addView(bestLabel, new LayoutParams(match(), dp(c, metrics.content(roomy ? 24 : 20))));
            finalBest = text(c, metrics.content(roomy ? 58 : 38), CREAM, true);
            fit(finalBest, 20, metrics.content(roomy ? 58 : 38), 1);
            finalBest.setTypeface(ClubStyle.numericBold(c));
            finalPerformance.addView(finalBest, new LayoutParams(match(), dp(c, metrics.content(roomy ? 70 : 47))));
            finalAst = text(c, metrics.content(roomy ? 17 : 13), TEXT, false);
            fit(finalAst, 10, metrics.content(roomy ? 17 : 13), 1);
            finalPerformance.addView(finalAst, new LayoutParams(match(), dp(c, metrics.content(roomy ? 32 : 26))));
            FrameLayout.LayoutParams performance = new FrameLayout.LayoutParams(match(), match());
            // Keeps the end-of-match statistics clear of the bottom strip and a little off the
            // top.
            performance.bottomMargin = dp(c, metrics.clockHeight + 8);
            performance.topMargin = dp(c, 6);
            scoreArea.addView(finalPerformance, performance);
            foulFeedback = text(c, metrics.content(24), CREAM, true);
            foulFeedback.setTextColor(RED);
            foulFeedback.setBackgroundColor(0xf215191a);
            foulFeedback.setVisibility(GONE);
            foulFeedback.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
            foulFeedback.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams feedbackLayout = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // Raised above centre so the foul message sits over the upper part of the score.
            foulFeedback.setTranslationY(-dp(c, metrics.content(roomy ? 22 : 14)));
            scoreArea.addView(foulFeedback, feedbackLayout);
            card.addView(scoreArea, new LayoutParams(match(), 0, 1));
        }
        /**
         * Doubles names get a taller area, 58 or 64 design units against 44 or 48, with tighter
         * padding in band 0.
         */
        void resizeName() {
            int band = layoutBand < 0 ? roomy ? 2 : 1 : layoutBand;
            height(nameArea, metrics.content(doubles ? band == 0 ? 58 : 64
                    : band == 0 ? 44 : 48));
            nameArea.setPadding(dp(getContext(), metrics.content(12)),
                    dp(getContext(), band == 0 ? 2 : 3), dp(getContext(), metrics.content(12)),
                    dp(getContext(), band == 0 ? 2 : 3));
        }
        /**
         * Uses the widest fitted name; on side 0 the flag follows the names plus a gap, on side 1
         * it starts at the group's left position, and it is vertically centred.
         */
        void centreFlag(int side) {
            if (flag.getVisibility() != VISIBLE) return;
            float width = 0f;
            for (TextView name : doubles ? new TextView[] { firstName, secondName }
                    : new TextView[] { singleName })
                width = Math.max(width, ((PlayerNameView) name).fittedInkWidth());
            float gap = dp(getContext(), metrics.content(8)),
                flagWidth = flag.getMeasuredWidth(),
                left = PlayerNameView.groupLeft(nameArea.getWidth(), nameArea.getPaddingLeft(),
                    nameArea.getPaddingRight(), width, flagWidth, gap, 1);
            int x = Math.round(side == 0 ? left + width + gap : left),
                y = (nameArea.getHeight() - flag.getMeasuredHeight()) / 2;
            flag.layout(x, y, x + flag.getMeasuredWidth(), y + flag.getMeasuredHeight());
        }
        /**
         * Bottom padding adds the timed band or the time row height; in band 1 on a phone outside
         * timed mode that is 5 + 32 = 37dp.
         */
        void resizeScore() {
            int band = layoutBand < 0 ? roomy ? 2 : 1 : layoutBand,
                    topInset = band == 0 ? 4 : 5,
                extra = timedPresentation ? timedShot.bandHeight() : inventoryHeight();
            score.setTextSizing(.96f, metrics.content(band == 0 ? 176 : band == 2 ? 248 : 202));
            score.setPadding(dp(getContext(), 6), dp(getContext(), topInset),
                    dp(getContext(), 6), dp(getContext(), topInset + extra));
        }
        /**
         * A new message bumps the generation, so an older message's 2100 ms timer or fade-out end
         * action finds a mismatch and leaves the new one showing.
         */
        void showFoul(int penalty) {
            long generation = ++feedbackGeneration;
            foulFeedback.animate().cancel();
            foulFeedback.setText("FOUL  " + penalty);
            foulFeedback.setAlpha(ValueAnimator.areAnimatorsEnabled() ? 0f : 1f);
            foulFeedback.setVisibility(VISIBLE);
            if (ValueAnimator.areAnimatorsEnabled())
                foulFeedback.animate().alpha(1f).setDuration(120).start();
            foulFeedback.announceForAccessibility("Foul, " + penalty + " points");
            // With animators off the message simply disappears after 2100 ms; otherwise it fades
            // over 260 ms and is then removed.
            foulFeedback.postDelayed(() -> {
                if (generation != feedbackGeneration) return;
                if (!ValueAnimator.areAnimatorsEnabled()) foulFeedback.setVisibility(GONE);
                else foulFeedback.animate().alpha(0f).setDuration(260)
                        .withEndAction(() -> {
                            if (generation == feedbackGeneration)
                                foulFeedback.setVisibility(GONE);
                        }).start();
            }, 2100);
        }
        /**
         * Bumping the generation also invalidates any pending hide from an earlier message.
         */
        void clearFeedback() {
            feedbackGeneration++;
            foulFeedback.animate().cancel();
            foulFeedback.setVisibility(GONE);
        }
        /**
         * A target is enabled only when this side may be selected, a listener exists and
         * interaction is on.
         */
        void refreshTargets() {
            boolean enabled = selectionAllowed && hasListener && interactionEnabled;
            for (View target : new View[] { nameArea, scoreArea }) {
                target.setEnabled(enabled); target.setClickable(enabled);
                target.setFocusable(enabled);
            }
        }
        /**
         * Refreshes one card from the state; the panel computes atTable, canSelect, the finished
         * winner and the victory flag once and passes them in.
         */
        void update(MatchEngine.State s, int side, boolean atTable, boolean canSelect,
                int finishedWinner, boolean animateVictory) {
            // Doubles layout needs the doubles flag and a team on this side with more than one
            // member.
            boolean nextDoubles = s.doubles && s.teams != null && s.teams[side].length > 1;
            if (doubles != nextDoubles) {
                doubles = nextDoubles;
                singleName.setVisibility(doubles ? GONE : VISIBLE);
                doubleNames.setVisibility(doubles ? VISIBLE : GONE);
                resizeName();
            }
            boolean won = finishedWinner == side;
            boolean finished = s.frameComplete || s.matchComplete;
            // Once finished, any dimming left from timed mode is cleared.
            if (finished) {
                nameArea.setAlpha(1f);
                score.setAlpha(1f);
            }
            // A blue decision counts only when the blue pot counts differ; the higher count
            // decides blueWinner.
            boolean blueDecision = s.frameDecisionPending
                    && "BLUE_RESULT".equals(s.frameDecisionReason)
                    && s.bluePots != null && s.bluePots[0] != s.bluePots[1];
            int blueWinner = blueDecision ? s.bluePots[0] > s.bluePots[1] ? 0 : 1 : -1;
            // Canceled matches dim both cards to 42%; losers of a finished result or of the blue
            // decision drop to 34%.
            card.setAlpha(MatchPresentation.canceled(s) ? .42f
                    : finished && finishedWinner >= 0 && !won
                    || blueDecision && side != blueWinner ? .34f : 1f);
            if (doubles) {
                setText(firstName, s.teams[side][0]); setText(secondName, s.teams[side][1]);
                // The member currently at the table is shown in RED; otherwise a winner's names
                // use CREAM and others TEXT.
                color(firstName, atTable && s.teamMember[side] == 0 ? RED : won ? CREAM : TEXT);
                color(secondName, atTable && s.teamMember[side] == 1 ? RED : won ? CREAM : TEXT);
            } else {
                setText(singleName, s.players[side]);
                color(singleName, atTable ? RED : won ? CREAM : TEXT);
            }
            card.setStatus(atTable, won, animateVictory);
            card.setCompleted(s.matchComplete);
            // Backgrounds are replaced only when the finished appearance flips, so regular updates
            // do not allocate new drawables.
            if (finishedAppearance != s.matchComplete) {
                finishedAppearance = s.matchComplete;
                scoreArea.setBackground(finishedAppearance ? new ColorDrawable(0xff0b1110)
                        : ProfilePressFeedback.ripple(ColorStateList.valueOf(0x35e05e70),
                            new ColorDrawable(CARD), new ColorDrawable(0xffffffff)));
                resultCaption.setBackground(finishedAppearance ? null : new ColorDrawable(NAME));
            }
            // Both are hidden here; updateClock and updateShotTime show them again when they
            // apply.
            shotTime.setVisibility(INVISIBLE);
            lastPot.setVisibility(INVISIBLE);
            resultCaption.setVisibility((finished && won)
                    || (blueDecision && side == blueWinner) ? VISIBLE : INVISIBLE);
            setText(resultCaption, blueDecision ? "BLUE BALL WON"
                    : s.matchComplete ? "MATCH WON"
                    : "FRAME WON");
            resultCaption.setCompoundDrawables(null, null, null, null);
            FrameLayout.LayoutParams caption = (FrameLayout.LayoutParams)
                    resultCaption.getLayoutParams();
            int captionWidth = match();
            if (caption.gravity != Gravity.BOTTOM || caption.width != captionWidth) {
                caption.gravity = Gravity.BOTTOM;
                caption.width = captionWidth;
                resultCaption.setLayoutParams(caption);
            }
            // Timed presentation removes the time row; a finished frame keeps its space while
            // hiding it behind the result caption.
            timeRow.setVisibility(timedPresentation ? GONE : finished ? INVISIBLE : VISIBLE);
            finalPerformance.setVisibility(s.matchComplete ? VISIBLE : GONE);
            // Shoot-out results show final points instead of the AST line and use a smaller
            // highest-break figure.
            boolean shootOut = s.matchComplete && s.mode == MatchEngine.Mode.SHOOT_OUT;
            color(finalBest, shootOut ? TEXT : CREAM);
            finalPoints.setVisibility(shootOut ? VISIBLE : GONE);
            finalPoints.setValue(s.scores[side]);
            finalAst.setVisibility(shootOut ? GONE : VISIBLE);
            height(finalBest, metrics.content(shootOut ? roomy ? 46 : 32
                : roomy ? 70 : 47));
            fit(finalBest, 16, metrics.content(shootOut ? roomy ? 34 : 24 : roomy ? 58 : 38), 1);
            // End-of-match figures are filled only once the match is complete; a dash stands in
            // when scoring is not known.
            if (s.matchComplete) {
                setText(finalBest, MatchStatistics.scoringKnown(s)
                    ? String.valueOf(s.highestBreak[side]) : "—");
                setText(finalAst, "AST  " + MatchStatistics.ast(
                    MatchStatistics.samples(s), side).replace("≈ ", ""));
            }
            // Hidden here; updateClock shows the current player's control in timed presentation.
            timedShot.setVisibility(INVISIBLE);
            flag.setCountry(MatchPresentation.country(s, side));
            flag.setVisibility(!doubles && PlayerHistory.showFlags(getContext())
                    ? VISIBLE : GONE);
            // Names reserve room for the flag only when single names are shown and flags are
            // enabled.
            boolean centredFlag = !doubles && PlayerHistory.showFlags(getContext());
            doubleNames.setPadding(0, 0, 0, 0);
            for (TextView name : new TextView[] { singleName, firstName, secondName }) {
                name.setPadding(0, 0, 0, 0);
                ((PlayerNameView) name).setExternalFlagSlot(centredFlag
                        ? flag.getLayoutParams().width : 0,
                        dp(getContext(), metrics.content(8)), side == 0);
                name.setGravity(Gravity.CENTER);
            }
            // Stores the selection flag before refreshTargets reads it.
            selectionAllowed = canSelect; refreshTargets();
            boolean targetAvailable = selectionAllowed && hasListener && interactionEnabled;
            // For example "Name, at table", adding the team member to play in doubles, or ", tap
            // to select" when selectable.
            String nameDescription = s.players[side];
            if (atTable) {
                nameDescription += ", at table";
                if (doubles) nameDescription += ", "
                        + s.teams[side][s.teamMember[side]] + " to play";
            } else if (targetAvailable) nameDescription += ", tap to select";
            describe(nameArea, nameDescription);
            score.setValue(s.scores[side]);
            score.setVisibility(!s.matchComplete ? VISIBLE : INVISIBLE);
            describe(score, s.players[side] + ", " + s.scores[side] + " points");
            // The score area's description adds the winner status first, then at-table, then the
            // tap hint.
            describe(scoreArea, s.players[side] + ", " + s.scores[side] + " points"
                    + (won ? (s.matchComplete ? ", match winner" : ", frame winner")
                    : atTable ? ", at table" : targetAvailable ? ", tap to select" : ""));
        }
    }
}
