/*
 * Turns successive samples of the frame clock and the shot clock into one-off timing cues. observe
 * is called once per tick with the remaining times. It keeps the previous sample and emits a cue
 * only when a threshold lies between that sample and the new one and both samples were live.
 * Announced cues are tracked per session, frame and attempt, and a new key clears them.
 * discontinuity drops the stored samples, so the observation after it only records a baseline.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.List;

/** Reports timing cues only when a clock crosses one of their thresholds. */
public final class TimedMatchCues {
    public enum Kind {
        TEN_SECOND_CLOCK,
        FIVE_MINUTES_REMAINING,
        ONE_MINUTE_REMAINING,
        COUNTDOWN,
        SHOT_WARNING
    }

    public static final class Cue {
        public final Kind kind;
        public final int number;

        Cue(Kind kind, int number) {
            this.kind = kind;
            this.number = number;
        }

        /**
         * COUNTDOWN looks its number up in the word array, so it expects 1 to 10; SHOT_WARNING and
         * the other unlisted kinds yield an empty string.
         */
        public String words() {
            return kind == Kind.TEN_SECOND_CLOCK
                    ? "Ten seconds shot clock in operation."
                    : kind == Kind.FIVE_MINUTES_REMAINING ? "Five minutes remaining."
                    : kind == Kind.ONE_MINUTE_REMAINING ? "One minute remaining."
                    : kind == Kind.COUNTDOWN
                    ? (new String[]{"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
                    "Nine", "Ten"})[number] + "." : "";
        }
    }

    private String frameKey = "";
    private long previousFrame = -1L;
    private long previousShot = -1L;
    private long previousShotElapsed = -1L;
    private int previousSide = -1;
    private boolean continuous;
    private boolean transition;
    private boolean fiveMinutesAnnounced;
    private boolean minuteAnnounced;
    /**
     * Bit n set means frame countdown number n has been reported; shotCounted does the same for
     * shot warnings 1 to 5.
     */
    private int counted;
    private int shotCounted;

    /** Forgets the previous samples so the next observation cannot report a crossing. */
    public void discontinuity() {
        previousFrame = previousShot = previousShotElapsed = -1L;
        continuous = false;
    }

    /**
     * A cue can fire only while this holds: a started, running, undecided frame in shoot-out or
     * 900 mode, with usable timing and outside the blue-ball phases.
     */
    public static boolean live(MatchEngine.State state) {
        return (state.mode == MatchEngine.Mode.SHOOT_OUT || state.mode == MatchEngine.Mode.SNOOKER_900)
                && state.frameStarted && state.timingAvailable && !state.paused
                && !state.timerReviewRequired && !state.clockRecoveryRequired && !state.frameComplete
                && !state.matchComplete && !state.frameDecisionPending && !state.frameTimeExpired
                && state.phase != MatchEngine.Phase.BLUE_PENDING
                && state.phase != MatchEngine.Phase.BLUE_SHOOTOUT;
    }

    public List<Cue> observe(String sessionId, MatchEngine.State state, long remaining, long shotRemaining) {
        ArrayList<Cue> result = new ArrayList<>();
        // A change of session, frame or attempt clears every announced flag and bit and breaks
        // continuity, so cues can sound again for the new frame.
        String key = sessionId + ":" + state.frameNumber + ":" + state.frameAttempt;
        if (!key.equals(frameKey)) {
            frameKey = key;
            transition = fiveMinutesAnnounced = minuteAnnounced = false;
            counted = shotCounted = 0;
            previousSide = -1;
            discontinuity();
        }

        // A falling elapsed time or a rising remaining time means a new shot began, so shot
        // warnings may sound again; a change of player does the same.
        boolean tabletShotReset = previousShotElapsed >= 0L
                && state.shotElapsedMillis < previousShotElapsed;
        boolean chainedShotAppeared = previousShot >= 0L && shotRemaining > previousShot;
        if (previousSide != state.currentPlayer || tabletShotReset || chainedShotAppeared) {
            shotCounted = 0;
        }

        boolean isLive = live(state);
        // Requiring the previous sample to be no lower than the current one means a tick where the
        // clock moved back reports nothing.
        if (isLive && continuous && previousFrame >= remaining) {
            // Report each crossing once, even if a tick skips past the boundary.
            if (state.mode == MatchEngine.Mode.SHOOT_OUT && !transition
                    && previousFrame > 300_000L && remaining <= 300_000L && remaining > 0L) {
                transition = true;
                result.add(new Cue(Kind.TEN_SECOND_CLOCK, 0));
            }
            if (state.mode == MatchEngine.Mode.SNOOKER_900 && !fiveMinutesAnnounced
                    && previousFrame > 300_000L && remaining <= 300_000L) {
                fiveMinutesAnnounced = true;
                // A crossing seen late, with 295,000 ms or less left, is marked as announced but
                // stays silent; for example 301,000 then 290,000 produces no cue.
                if (remaining > 295_000L) {
                    result.add(new Cue(Kind.FIVE_MINUTES_REMAINING, 0));
                }
            }
            if (!minuteAnnounced && previousFrame > 60_000L && remaining <= 60_000L) {
                minuteAnnounced = true;
                if (remaining > 55_000L) {
                    result.add(new Cue(Kind.ONE_MINUTE_REMAINING, 0));
                }
            }

            // Ceiling to whole seconds: 4,200 ms gives index 5, reported if the previous sample
            // was above 5,000. Only this index is checked, so a jump from 7,500 to 4,200 reports
            // five but not seven or six.
            int index = (int) ((remaining + 999L) / 1000L);
            if (index >= 1 && index <= 10 && previousFrame > index * 1000L
                    && remaining <= index * 1000L && (counted & (1 << index)) == 0) {
                counted |= 1 << index;
                result.add(new Cue(Kind.COUNTDOWN, index));
            }

            int shotIndex = (int) ((shotRemaining + 999L) / 1000L);
            // Shot warnings count 5 down to 1 and are suppressed once ten seconds or less remain
            // in the frame, where the frame countdown speaks instead.
            if (state.shotClockRunning && remaining > 10_000L && shotIndex >= 1
                    && shotIndex <= 5 && previousShot > shotIndex * 1000L
                    && shotRemaining <= shotIndex * 1000L && (shotCounted & (1 << shotIndex)) == 0) {
                shotCounted |= 1 << shotIndex;
                result.add(new Cue(Kind.SHOT_WARNING, shotIndex));
            }
        }

        // Samples are stored even when not live; continuous then blocks cues until two consecutive
        // live samples are seen.
        previousFrame = remaining;
        previousShot = shotRemaining;
        previousShotElapsed = state.shotElapsedMillis;
        previousSide = state.currentPlayer;
        continuous = isLive;
        return result;
    }
}
