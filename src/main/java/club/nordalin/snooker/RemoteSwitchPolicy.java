/*
 * Returns NONE while the match is paused, under timer or clock review, complete, or in a blue or
 * respot phase. It returns PLAY before the frame starts, and for a timed match with no running
 * shot clock or shot in progress when the rules version is below 3 or the engine allows play.
 * Otherwise it returns SWITCH.
 */
package club.nordalin.snooker;

/** Maps the match state onto an action for the remote's switch key. */
public final class RemoteSwitchPolicy {
    public enum Action { NONE, PLAY, SWITCH }

    private RemoteSwitchPolicy() { }

    public static Action action(MatchEngine engine) {
        if (engine == null) return Action.NONE;
        MatchEngine.State state = engine.getState();
        if (state.paused || state.timerReviewRequired || state.clockRecoveryRequired || state.frameComplete || state.matchComplete
                || state.phase == MatchEngine.Phase.BLUE_PENDING
                || state.phase == MatchEngine.Phase.BLUE_SHOOTOUT
                || state.phase == MatchEngine.Phase.RESPOT_PENDING) return Action.NONE;
        if (!state.frameStarted) return Action.PLAY;
        if (engine.isTimed() && !state.shotClockRunning && !state.shotInProgress
                && (state.rulesVersion < 3 || engine.canPlay())) return Action.PLAY;
        return Action.SWITCH;
    }
}
