/*
 * Decides which remote actions are allowed for the current match state, then turns that set into
 * menu entries, captions, icons, key visibility and key enablement. The engine overload reads the
 * flags from MatchEngine and hands them to the state overload. directMenu can add menu-only
 * controls to the same set before hasMenu, menu or keyEnabled read it. The methods keep no state
 * of their own.
 */
package club.nordalin.snooker;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.EnumSet;

/** Maps engine state to phone remote controls. */
final class PhoneRemoteControls {
    private PhoneRemoteControls() {}

    /**
     * forcedFrameEnd is true in a timed, started frame whose time has expired, whether the state
     * flag says so or the remaining time reads zero.
     */
    static EnumSet<SnookerRemote.Action> match(MatchEngine engine, boolean matchBallFreeBall) {
        MatchEngine.State state = engine.getState();
        return match(state, engine.isTimed(), matchBallFreeBall,
                engine.canAddRed(), engine.canAdjustReds(-1),
                engine.canAdjustReds(1), engine.canUndo(),
                engine.isTimed() && state.frameStarted
                        && (state.frameTimeExpired || engine.frameTimeRemainingMillis() == 0L),
                RemoteSwitchPolicy.action(engine) != RemoteSwitchPolicy.Action.NONE);
    }

    static EnumSet<SnookerRemote.Action> match(MatchEngine.State state, boolean timed,
            boolean matchBallFreeBall, boolean anyRedAllowed, boolean redsMinusAllowed,
            boolean redsPlusAllowed, boolean undoAllowed, boolean forcedFrameEnd,
            boolean playSwitchAllowed) {
        // MENU_PAUSE is in every result, even for a completed match.
        EnumSet<SnookerRemote.Action> allowed =
                EnumSet.of(SnookerRemote.Action.MENU_PAUSE);
        // selection marks the state before a frame starts, outside respot and blue phases, when
        // only undo and the menu apply to scoring.
        boolean selection = !state.frameStarted && !state.frameComplete && !state.matchComplete
                && state.phase != MatchEngine.Phase.RESPOT_PENDING
                && state.phase != MatchEngine.Phase.BLUE_PENDING
                && state.phase != MatchEngine.Phase.BLUE_SHOOTOUT;
        // Undo is withheld only while a live frame is paused.
        if (undoAllowed && !(state.paused && !state.frameComplete
                && !state.matchComplete)) allowed.add(SnookerRemote.Action.UNDO);
        // Once the match is over, only the menu and undo remain.
        if (state.matchComplete) return allowed;
        if (!selection && !state.paused && !state.frameComplete && !state.clockRecoveryRequired)
            allowed.add(SnookerRemote.Action.END_FRAME);
        if (state.frameStarted && !state.frameComplete && !state.timerReviewRequired && !state.clockRecoveryRequired)
            allowed.add(SnookerRemote.Action.TOGGLE_PAUSE);
        boolean shootOut = state.phase == MatchEngine.Phase.BLUE_SHOOTOUT
                && !state.frameDecisionPending;
        // Because && binds tighter than ||, PLAY_SWITCH is offered in any halted state. Otherwise
        // it needs no clock recovery, no shoot-out, the switch policy's approval, and either no
        // forced frame end or a shot still in progress.
        if (state.paused || state.timerReviewRequired && !ResultEntryGuard.clockFreeBlue(state)
                || state.frameComplete || state.phase == MatchEngine.Phase.RESPOT_PENDING
                || state.phase == MatchEngine.Phase.BLUE_PENDING || state.frameDecisionPending
                || !state.clockRecoveryRequired && !shootOut && playSwitchAllowed
                && (!forcedFrameEnd || state.shotInProgress)) {
            allowed.add(SnookerRemote.Action.PLAY_SWITCH);
        }
        // Potting and foul actions below require a started, running frame with no pending review,
        // recovery or decision.
        if (state.paused || (state.timerReviewRequired && !ResultEntryGuard.clockFreeBlue(state))
                || state.clockRecoveryRequired
                || state.frameComplete || state.frameDecisionPending
                || !state.frameStarted) return allowed;
        // In a blue-ball shoot-out the only scoring choices are the blue (POT_5) and confirm or
        // cancel.
        if (shootOut) {
            allowed.add(SnookerRemote.Action.POT_5);
            allowed.add(SnookerRemote.Action.REDS_PLUS_CONFIRM);
            allowed.add(SnookerRemote.Action.REDS_MINUS_CANCEL);
            return allowed;
        }
        // In timed frames a pot needs a shot in progress, or rules version 3 or later with a
        // running shot clock.
        boolean ordinaryTurn = !selection
                && (!timed || state.shotInProgress
                || state.rulesVersion >= 3 && state.shotClockRunning);
        // Ids 1 to 7 map to POT_1 through POT_7 by ordinal offset, so those constants must stay
        // consecutive. With a free ball, any ball above the one on is allowed: in COLORS with
        // nextColor 4 that is ids 5 to 7. Id 1 is also added whenever anyRedAllowed outside
        // selection.
        for (int id = 1; id <= 7; id++) {
            if ((ordinaryTurn && (matchBallFreeBall
                    ? id > (state.phase == MatchEngine.Phase.REDS ? 1 : state.nextColor)
                    : ballOn(state, id))) || (!selection && id == 1 && anyRedAllowed))
                allowed.add(SnookerRemote.Action.values()[
                        SnookerRemote.Action.POT_1.ordinal() + id - 1]);
        }
        // Free ball is offered only in untimed frames, while the ball on is a red or a colour
        // below the black.
        if (!timed && ordinaryTurn
                && (state.phase == MatchEngine.Phase.REDS
                || state.phase == MatchEngine.Phase.COLORS
                && state.nextColor < 7))
            allowed.add(SnookerRemote.Action.FREE_BALL_CONFIRM);
        // Respot and blue-pending phases are committing a result, so fouls and red adjustments are
        // left out.
        boolean committing = state.phase == MatchEngine.Phase.RESPOT_PENDING
                || state.phase == MatchEngine.Phase.BLUE_PENDING;
        if (!selection && !committing && (state.rulesVersion >= 3 || !timed
                || state.shotInProgress || state.shotClockRunning || state.shotClockPaused))
            fouls(allowed, minimumFoul(state));
        // Red adjustments are also withheld on a forced frame end and on a respotted black.
        if (!selection && !forcedFrameEnd && !committing
                && state.phase != MatchEngine.Phase.RESPOTTED_BLACK) {
            if (redsMinusAllowed) allowed.add(SnookerRemote.Action.REDS_MINUS_CANCEL);
            if (redsPlusAllowed) allowed.add(SnookerRemote.Action.REDS_PLUS_CONFIRM);
        }
        return allowed;
    }

    /**
     * Foul actions are added only when minimumFoul is between 4 and 7; any other value yields just
     * the red controls.
     */
    static EnumSet<SnookerRemote.Action> dialog(boolean redsPlusAllowed, boolean redsMinusAllowed,
            boolean guard, int minimumFoul) {
        EnumSet<SnookerRemote.Action> allowed = EnumSet.noneOf(SnookerRemote.Action.class);
        if (redsPlusAllowed) allowed.add(SnookerRemote.Action.REDS_PLUS_CONFIRM);
        if (redsMinusAllowed) allowed.add(SnookerRemote.Action.REDS_MINUS_CANCEL);
        if (minimumFoul >= 4 && minimumFoul <= 7) {
            fouls(allowed, minimumFoul);
        }
        return allowed;
    }

    static void directMenu(EnumSet<SnookerRemote.Action> allowed,
            MatchEngine.State state, boolean emergencyRerack) {
        // Ending the match and re-racking are never offered while a review, recovery or frame
        // decision is pending.
        if (state.matchComplete || state.clockRecoveryRequired || state.timerReviewRequired
                || state.frameDecisionPending) return;
        allowed.add(SnookerRemote.Action.CONTROL_END_MATCH);
        if (emergencyRerack) allowed.add(SnookerRemote.Action.CONTROL_RERACK);
    }

    /**
     * Returns true when the set holds MENU_PAUSE or any of the listed controls.
     */
    static boolean hasMenu(EnumSet<SnookerRemote.Action> actions) {
        if (actions.contains(SnookerRemote.Action.MENU_PAUSE)) return true;
        for (SnookerRemote.Action action : new SnookerRemote.Action[] {
                SnookerRemote.Action.CONTROL_EDIT_SCORE, SnookerRemote.Action.TOGGLE_PAUSE,
                SnookerRemote.Action.END_FRAME, SnookerRemote.Action.CONTROL_RERACK,
                SnookerRemote.Action.CONTROL_END_MATCH }) {
            if (actions.contains(action)) return true;
        }
        return false;
    }

    static SnookerRemote.Action[] menu(EnumSet<SnookerRemote.Action> actions,
            PhoneRemoteBoard board) {
        ArrayList<SnookerRemote.Action> visible = new ArrayList<>();
        for (SnookerRemote.Action action : new SnookerRemote.Action[] {
                SnookerRemote.Action.CONTROL_EDIT_SCORE, SnookerRemote.Action.TOGGLE_PAUSE,
                SnookerRemote.Action.END_FRAME, SnookerRemote.Action.CONTROL_RERACK,
                SnookerRemote.Action.CONTROL_END_MATCH }) {
            if (action != SnookerRemote.Action.CONTROL_RERACK && !actions.contains(action)) continue;
            // In shoot-out mode END_FRAME would also be captioned END MATCH, so it is hidden when
            // CONTROL_END_MATCH is already listed.
            if (action == SnookerRemote.Action.END_FRAME && board != null
                    && "SHOOT_OUT".equals(board.mode)
                    && actions.contains(SnookerRemote.Action.CONTROL_END_MATCH)) continue;
            visible.add(action);
        }
        return visible.toArray(new SnookerRemote.Action[0]);
    }

    static String menuCaption(SnookerRemote.Action action, PhoneRemoteBoard board) {
        switch (action) {
            case CONTROL_EDIT_SCORE: return "EDIT SCORE";
            // The caption follows the board's status, so a paused board offers RESUME.
            case TOGGLE_PAUSE: return board != null && "PAUSED".equals(board.status) ? "RESUME" : "PAUSE";
            case UNDO: return "UNDO";
            case END_FRAME: return endLabel(board);
            case CONTROL_RERACK: return "RE-RACK";
            case CONTROL_END_MATCH: return "END MATCH";
            case CONTROL_MATCH_LOG: return "MATCH LOG";
            // Only menu controls have captions; any other action throws.
            default: throw new IllegalArgumentException("Unsupported match control");
        }
    }

    static String menuIcon(SnookerRemote.Action action, PhoneRemoteBoard board) {
        switch (action) {
            case CONTROL_MATCH_LOG: return "journal";
            case CONTROL_EDIT_SCORE: return "edit";
            case TOGGLE_PAUSE:
                return board != null && "PAUSED".equals(board.status) ? "play" : "pause";
            case UNDO: return "undo";
            case END_FRAME: return "finish";
            case CONTROL_RERACK: return "rerack";
            case CONTROL_END_MATCH: return "end-match";
            default: throw new IllegalArgumentException("Unsupported match control");
        }
    }

    /**
     * Cancel is offered only while the board shows the END MATCH decision and the set allows
     * CONTROL_CANCEL_MATCH.
     */
    static boolean cancelMatch(PhoneRemoteBoard board, EnumSet<SnookerRemote.Action> actions) {
        return board != null && "END MATCH".equals(board.decisionTitle)
                && actions.contains(SnookerRemote.Action.CONTROL_CANCEL_MATCH);
    }

    /**
     * For example, REDS gives 4, COLORS with nextColor 6 gives 6 and RESPOTTED_BLACK gives 7.
     */
    static int minimumFoul(MatchEngine.State state) {
        int minimum = 4;
        if (state.phase == MatchEngine.Phase.RESPOTTED_BLACK) minimum = Math.max(minimum, 7);
        else if (state.phase == MatchEngine.Phase.COLORS) minimum = Math.max(minimum, state.nextColor);
        return minimum;
    }

    private static void fouls(EnumSet<SnookerRemote.Action> allowed, int minimum) {
        // Relies on FOUL_4 to FOUL_7 being consecutive; a minimum of 5 adds FOUL_5, FOUL_6 and
        // FOUL_7, and a minimum above 7 adds nothing.
        for (int value = minimum; value <= 7; value++) {
            allowed.add(SnookerRemote.Action.values()[
                    SnookerRemote.Action.FOUL_4.ordinal() + value - 4]);
        }
    }

    private static boolean ballOn(MatchEngine.State state, int id) {
        switch (state.phase) {
            case REDS: return id == 1;
            // After a red, any colour counts as on.
            case COLOR_AFTER_RED: return id >= 2;
            case COLORS: return id == state.nextColor;
            case RESPOTTED_BLACK: return id == 7;
            default: return false;
        }
    }

    static boolean keyVisible(int keyCode, boolean correctionMode) {
        // Correction mode hides the delete, 0 and enter keys; all keys are visible otherwise.
        return !correctionMode || (keyCode != KeyEvent.KEYCODE_DEL
                && keyCode != KeyEvent.KEYCODE_NUMPAD_0
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    static boolean starter(PhoneRemoteBoard board) {
        return board != null
                && ("BLUE_STARTER".equals(board.details.decisionKind)
                || "BLACK_STARTER".equals(board.details.decisionKind));
    }

    static boolean blue(PhoneRemoteBoard board) {
        return board != null && "BLUE_SHOOTOUT".equals(board.details.decisionKind);
    }

    static boolean black(PhoneRemoteBoard board) {
        return board != null && "RESPOTTED_BLACK".equals(board.details.decisionKind);
    }

    static String tieTitle(PhoneRemoteBoard board) {
        // A null board falls through to RESPOTTED BLACK.
        return blue(board) || board != null && "BLUE_STARTER".equals(board.details.decisionKind)
                ? "BLUE-BALL SHOOT-OUT" : "RESPOTTED BLACK";
    }

    static boolean keyVisible(int keyCode, boolean correctionMode,
            EnumSet<SnookerRemote.Action> allowed, PhoneRemoteBoard board) {
        // The 0 key stays visible whenever undo is allowed, before any decision-specific rule
        // applies.
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_0 && allowed.contains(SnookerRemote.Action.UNDO))
            return true;
        // A starter decision shows only 0 unless correction mode is on, in which case the later
        // checks decide.
        if (starter(board) && !correctionMode) {
            return keyCode == KeyEvent.KEYCODE_NUMPAD_0;
        }
        if (blue(board)) {
            return keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_0;
        }
        if (black(board)) {
            return keyCode == KeyEvent.KEYCODE_NUMPAD_4 || keyCode == KeyEvent.KEYCODE_NUMPAD_7
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_0
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        }
        // With no decision in progress, the plain correction-mode rule applies.
        return keyVisible(keyCode, correctionMode);
    }

    static String endLabel(PhoneRemoteBoard board) {
        return board != null && "SHOOT_OUT".equals(board.mode) ? "END MATCH" : "END FRAME";
    }

    static long visibleShot(PhoneRemoteBoard board, long phoneNow) {
        // -1 means no shot clock is shown: the board is not in play, or a starter, tie or
        // clock-review decision is open.
        if (board == null || !"IN_PLAY".equals(board.status) || starter(board)
                || blue(board) || black(board)
                || "CLOCK_REVIEW".equals(board.details.decisionKind)) return -1L;
        String shotState = board.details.shotState;
        // An empty shot state still shows the clock when the details say it is running.
        return "RUNNING".equals(shotState) || "EXPIRED".equals(shotState)
                || shotState.isEmpty() && board.details.shotClockRunning
                ? board.shotRemaining(phoneNow) : -1L;
    }

    static boolean keyEnabled(int keyCode, boolean correctionMode,
            EnumSet<SnookerRemote.Action> allowed) {
        // This uses the two-argument keyVisible, so decision-specific key sets do not restrict
        // enablement; the 0 key counts as visible when undo is allowed, even in correction mode.
        boolean visible = keyVisible(keyCode, correctionMode)
                || keyCode == KeyEvent.KEYCODE_NUMPAD_0
                && allowed.contains(SnookerRemote.Action.UNDO);
        if (!visible) return false;
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return allowed.contains(SnookerRemote.Action.END_FRAME);
        }
        SnookerRemote.Action action = SnookerRemote.actionForKey(keyCode);
        // The 0 key counts as UNDO, so it is enabled by that action even if actionForKey maps it
        // to something else.
        SnookerRemote.Action canonical = keyCode == KeyEvent.KEYCODE_NUMPAD_0
                ? SnookerRemote.Action.UNDO : keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                ? SnookerRemote.Action.END_FRAME : action;
        return allowed.contains(action) || allowed.contains(canonical);
    }
}
