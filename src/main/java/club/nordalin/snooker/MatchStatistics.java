/*
 * Turns a MatchEngine state into per-player figures and display strings for the statistics screen,
 * and checks saved figures by replaying the match's sync journal. Missing or inconsistent data
 * yields null, -1 or "—" rather than a zero. A journal replay starts from its CREATE command and
 * applies each later command to one engine, feeding optional projections the state before and
 * after each step. The replay counts only when key fields, and for the public entry points usually
 * every public State field outside a version-dependent ignore list, equal the expected state.
 * Capture snapshots an engine under its monitor, taking each statistic from a fallback engine when
 * the engine's own version of it is older.
 */
package club.nordalin.snooker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Consistent nullable projections; UI never invents zeros from missing data. */
public final class MatchStatistics {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private MatchStatistics() { }

    /**
     * Under coverage version 1 the narrower scoringStatisticsAvailable flag decides; older states
     * fall back to statisticsAvailable. A null state throws NullPointerException.
     */
    public static boolean scoringKnown(MatchEngine.State s) { return s.statisticsCoverageVersion == 1 ? s.scoringStatisticsAvailable : s.statisticsAvailable; }
    /** True when any statistics version of the state is older than the current one. */
    public static boolean needsReplay(MatchEngine.State state) {
        // A null state gives false. Any version field holding a value other than 1 makes the
        // result true, not only a lower one.
        return state != null && !(state.statisticsCoverageVersion == 1 && state.potStatisticsVersion == 1
                && state.breakHistoryVersion == 1 && state.safetyStatisticsVersion == 1
                && state.creditedBallStatisticsVersion == 1 && state.comebackStatisticsVersion == 1
                && state.potSuccessVersion == 1 && state.frameBallStatisticsVersion == 1
                && state.frameBallAllStatisticsVersion == 1 && state.pointsWithoutReplyVersion == 1
                && state.breakOffStatisticsVersion == 1);
    }

    /**
     * Most per-player arrays pass through this gate before index 0 or 1 is read: exactly two
     * entries, neither negative.
     */
    public static boolean pair(int[] values) { return values != null && values.length == 2 && values[0] >= 0 && values[1] >= 0; }
    public static boolean pair(long[] values) { return values != null && values.length == 2 && values[0] >= 0 && values[1] >= 0; }

    /** Completed qualifying breaks plus the current visit once it holds at least two pots. */
    public static int[] productiveVisits(MatchEngine.State state) {
        // Needs known scoring, break statistics and a valid qualifying count pair; each failure
        // gives null, never zeros.
        if (!scoringKnown(state) || !state.breakStatisticsAvailable || !pair(state.qualifyingBreakCount)) return null;
        // Cloned so the increment below leaves the state's own array unchanged.
        int[] visits = state.qualifyingBreakCount.clone();
        // Only a visit still in progress with points on the board can add a visit; a finished
        // frame uses the completed counts alone.
        if (!state.frameComplete && state.currentBreak > 0) {
            // Without a usable visit history the current visit cannot be judged.
            if (!state.visitHistoryAvailable || state.currentPlayer < 0 || state.currentPlayer > 1
                    || state.visitPots == null) return null;
            // Counts pots by summing each event's count, so one event of count 2 qualifies as much
            // as two single pots.
            long scoringPoints = 0;
            for (MatchEngine.PotEvent pot : state.visitPots) {
                // A null event or a non-positive count means the history cannot be trusted, so the
                // whole result is withheld.
                if (pot == null || pot.count <= 0) return null;
                scoringPoints += pot.count;
            }
            // Example: a visit with events of count 1 and 1 sums to 2 and is added; a single pot
            // of count 1 is not.
            if (scoringPoints >= 2) {
                                // Guards the increment against wrapping to a negative number.
                                if (visits[state.currentPlayer] == Integer.MAX_VALUE) return null;
                visits[state.currentPlayer]++;
            }
        }
        return visits;
    }
    /**
     * Returns -1 when no average exists. The player index must be 0 or 1.
     */
    public static double averageBreak(MatchEngine.State state, int player) {
        int[] visits = productiveVisits(state);
        // Zero visits gives -1 rather than a division by zero.
        if (visits == null || !pair(state.qualifyingBreakPoints) || visits[player] == 0) return -1.0;
        long points = state.qualifyingBreakPoints[player];
        // A visit count above the completed count can only come from the live visit added in
        // productiveVisits, so its running break joins the points. Example: 3 completed breaks
        // worth 150 plus a live two-pot visit of 8 gives 158 / 4 = 39.5.
        if (visits[player] > state.qualifyingBreakCount[player]) points += state.currentBreak;
        return (double) points / visits[player];
    }

    /**
     * Per-player shot-time totals, with a per-player flag for estimated input and one partial flag
     * for the whole.
     */
    public static final class Samples {
        public final long[] count;
        public final long[] millis;
        public final boolean[] estimated;
        /**
         * True when some shots counted in the strokes lack timing, or the stroke total cannot be
         * checked.
         */
        public final boolean partial;
        private Samples(long[] count, long[] millis, boolean[] estimated, boolean partial) {
            this.count = count; this.millis = millis; this.estimated = estimated; this.partial = partial;
        }
        /**
         * Returns -1 for a player with no timed shots.
         */
        public double averageMillis(int player) { return count[player] == 0 ? -1.0 : (double) millis[player] / count[player]; }
    }

    /** Timed shots plus, with interval coverage, the observed normal shots. */
    public static Samples samples(MatchEngine.State state) {
        // Timed shots must form a valid pair in which a player with no shots also has zero time.
        if (!scoringKnown(state) || !validSamples(state.timedShots, state.shotTimeMillis)) return null;
        // Coverage version 1 adds observed normal shots, which are timed from intervals rather
        // than measured directly.
        boolean intervalCoverage = state.statisticsCoverageVersion == 1;
        if (intervalCoverage && !validSamples(state.observedNormalShots, state.observedNormalShotTimeMillis)) return null;
        // Without interval coverage, full statistics are required.
        if (!intervalCoverage && !state.statisticsAvailable) return null;
        long[] count = new long[2], millis = new long[2];
        boolean[] estimated = new boolean[2];
        // Under interval coverage scoring may be known while full statistics are not; the result
        // is then marked partial from the start.
        boolean partial = !state.statisticsAvailable;
        for (int p = 0; p < 2; p++) {
            // Widened to long before adding so two large int counts cannot overflow.
            count[p] = (long) state.timedShots[p] + (intervalCoverage ? state.observedNormalShots[p] : 0);
            long observedMillis = intervalCoverage ? state.observedNormalShotTimeMillis[p] : 0;
            // Returns null instead of letting the summed time overflow.
            if (observedMillis > Long.MAX_VALUE - state.shotTimeMillis[p]) return null;
            millis[p] = state.shotTimeMillis[p] + observedMillis;
            // Observed normal shots count as estimates, as do any timed shots the state itself
            // marks as estimated.
            estimated[p] = (intervalCoverage && state.observedNormalShots[p] > 0)
                    || (pair(state.estimatedTimedShots) && state.estimatedTimedShots[p] > 0);
            // A missing handover array means no handovers; an array present but not a valid pair
            // becomes -1 and rejects the sample.
            int handovers = state.observedNormalHandoverShots == null ? 0
                    : pair(state.observedNormalHandoverShots) ? state.observedNormalHandoverShots[p] : -1;
            // Handovers are a subset of observed normal shots, so without interval coverage any
            // handover rejects the sample.
            if (handovers < 0 || handovers > (intervalCoverage ? state.observedNormalShots[p] : 0)) return null;
            // Recorded strokes plus handovers bound the count. Example: 40 strokes and 2 handovers
            // give 42; a count of 42 is complete, 39 is partial, 43 is inconsistent and yields
            // null.
            if (pair(state.recordedStrokes)) {
                long derived = (long) state.recordedStrokes[p] + handovers;
                if (count[p] > derived) return null;
                // Without a stroke pair nothing can be cross-checked, so the result is partial.
                partial |= count[p] < derived;
            } else partial = true;
        }
        // A null return before this line means one player's figures failed, and both are dropped
        // together.
        return new Samples(count, millis, estimated, partial);
    }
    /**
     * A player with no shots must also have zero recorded time.
     */
    private static boolean validSamples(int[] count, long[] millis) {
        return pair(count) && pair(millis) && (count[0] > 0 || millis[0] == 0)
                && (count[1] > 0 || millis[1] == 0);
    }
    /**
     * Average shot time, or "—" for no data. Example: 12 shots over 150000 ms give "12.5 s", or "≈
     * 12.5 s" when estimated.
     */
    public static String ast(Samples samples, int player) {
        if (samples == null || samples.count[player] == 0) return "—";
        // Locale.ENGLISH keeps the decimal point independent of the device locale.
        return (samples.estimated[player] ? "≈ " : "")
                + String.format(Locale.ENGLISH, "%.1f s", samples.averageMillis(player) / 1000.0);
    }

    /**
     * Rejects an index outside 0 to 1, a bad pair, zero attempts or more successes than attempts.
     * Example: 7 of 9 rounds 77.8 to "78%  ·  7 / 9".
     */
    public static String successPercentage(int[] successes, int[] attempts, int player) {
        if (player < 0 || player > 1 || !pair(successes) || !pair(attempts) || attempts[player] == 0
                || successes[player] > attempts[player]) return "—";
        return Math.round(successes[player] * 100.0 / attempts[player]) + "%  ·  "
                + successes[player] + " / " + attempts[player];
    }

    /**
     * Sums pots, safeties and, except in shoot-out, break-offs into one rate; one invalid category
     * blanks the whole figure.
     */
    public static String totalSuccessPercentage(Capture capture, int player) {
        if (capture == null || player < 0 || player > 1) return "—";
        int[][] attempts = {capture.potAttempts, capture.safetyAttempts, capture.breakOffAttempts};
        int[][] successes = {capture.potSuccesses, capture.safetySuccesses, capture.breakOffSuccesses};
        // Long totals so adding the three int categories cannot overflow.
        long attempted = 0, succeeded = 0;
        // The loop bound drops the third category, break-offs, when the mode excludes them.
        for (int i = 0; i < (includesBreakOffInTotal(capture.state.mode) ? 3 : 2); i++) {
            if (!pair(attempts[i]) || !pair(successes[i]) || successes[i][player] > attempts[i][player]) return "—";
            attempted += attempts[i][player];
            succeeded += successes[i][player];
        }
        if (attempted == 0) return "—";
        // Example: pots 30/40, safeties 5/10 and break-offs 1/2 give 36/52, shown as "69%  ·  36 /
        // 52".
        return Math.round(succeeded * 100.0 / attempted) + "%  ·  " + succeeded + " / " + attempted;
    }
    /** Shoot-out totals leave break-offs out. */
    public static boolean includesBreakOffInTotal(MatchEngine.Mode mode) {
        return mode != MatchEngine.Mode.SHOOT_OUT;
    }

    /** Average penalty points the opponent received per foul of the player. */
    public static double averageFoulPoints(MatchEngine.State state, int player) {
        // Any missing input or an index outside 0 to 1 gives -1.
        if (state == null || player < 0 || player > 1 || !scoringKnown(state)
                || !pair(state.foulCount) || !pair(state.foulPointsReceived)) return -1;
        // The player's fouls are set against the points the opponent received, hence index 1 -
        // player.
        int fouls = state.foulCount[player], points = state.foulPointsReceived[1 - player];
        // The total must lie between 4 and 7 points per foul, else the counts disagree and -1 is
        // returned. Example: 3 fouls and 14 points fall in 12 to 21, giving 4.67. The long
        // products avoid overflow.
        return fouls > 0 && points >= 4L * fouls && points <= (long) fouls * 7
                ? (double) points / fouls : -1;
    }

    public static String averageFoul(MatchEngine.State state, int player) {
        double average = averageFoulPoints(state, player);
        // One decimal, e.g. 4.67 becomes "4.7".
        return average < 0 ? "—" : String.format(Locale.ENGLISH, "%.1f", average);
    }

    /**
     * Converts total shot time to a distance at one metre per 3000 ms.
     */
    public static String distance(Samples samples, int player) {
        if (samples == null || samples.count[player] == 0) return "—";
        // Example: 1500000 ms give 500 m; 4500000 ms give 1500, shown as "1.50 km".
        long meters = Math.round(samples.millis[player] / 3000.0);
        return meters < 1000 ? meters + " m"
                : String.format(Locale.ENGLISH, "%.2f km", samples.millis[player] / 3_000_000.0);
    }

    /**
     * Negative input, used as the unknown marker, gives "—".
     */
    public static String duration(long millis) {
        if (millis < 0) return "—";
        // Whole seconds only; the remainder below a second is dropped.
        long seconds = millis / 1000;
        // Example: 3725000 ms give "1:02:05"; 125000 ms give "2:05".
        return seconds >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Balls 1 to 7 by descending value, ties in ball order. */
    public static int[] ballOrder(int[] values) {
        // Ball numbers index values directly, so index 0 is ignored; null or short arrays read as
        // 0, which returns 1 to 7 unchanged.
        Integer[] order = {1, 2, 3, 4, 5, 6, 7};
        Arrays.sort(order, (a, b) -> {
            int valueA = values != null && values.length > a ? values[a] : 0;
            int valueB = values != null && values.length > b ? values[b] : 0;
            // Example: equal highest values at 3 and 6, the rest 0, give 3, 6, 1, 2, 4, 5, 7.
            return valueA == valueB ? Integer.compare(a, b) : Integer.compare(valueB, valueA);
        });
        int[] result = new int[7];
        for (int i = 0; i < result.length; i++) result[i] = order[i];
        return result;
    }

    /** Positive per-ball values in descending value order, optionally reversed. Zero is omitted;
     *  null, short and negative corrupted arrays return no ranking. */
    @SuppressWarnings("SameParameterValue")
    public static int[] counterBallOrder(long[] values, long[] unused, boolean reversed) {
        // Unlike ballOrder, this reads indices 0 to 6 and returns them as is.
        if (!completeBallCounts(values)) return new int[0];
        List<Integer> order = new ArrayList<>();
        // Zero counts are left out, so the result may be shorter than seven.
        for (int i = 0; i < 7; i++) if (values[i] > 0) order.add(i);
        order.sort((a, b) -> {
            // Index 0, when present, always sorts first whatever its value; the others sort by
            // value, then index.
            if (a == 0 || b == 0) return Integer.compare(a, b);
            long valueA = values == null ? 0 : values[a];
            long valueB = values == null ? 0 : values[b];
            return valueA == valueB ? Integer.compare(a, b) : Long.compare(valueB, valueA);
        });
        int[] result = new int[order.size()];
        // Reversal fills from the end. Example: {0,5,2,5,0,0,1} gives 1, 3, 2, 6, or 6, 2, 3, 1
        // reversed.
        for (int i = 0; i < result.length; i++) result[reversed ? result.length - 1 - i : i] = order.get(i);
        return result;
    }

    /**
     * Int input must have exactly seven entries; it is widened and ranked in descending order.
     */
    public static int[] counterBallOrder(int[] values) {
        if (values == null || values.length != 7) return new int[0];
        long[] widened = new long[7];
        for (int i = 0; i < widened.length; i++) widened[i] = values[i];
        return counterBallOrder(widened, null, false);
    }

    /**
     * Exactly seven entries, none negative; anything else gives an empty ranking.
     */
    private static boolean completeBallCounts(long[] values) {
        if (values == null || values.length != 7) return false;
        for (long value : values) if (value < 0) return false;
        return true;
    }

    /**
     * Returns the player credited with each journal command, or null when the
     * journal does not replay to the expected state.
     */
    public static String[] journalActors(List<SyncStore.Command> journal, MatchEngine.State expectedState) {
        // Checks only the core fields compared at the end of the replay, not the full field scan
        // that journalEntries adds.
        Replay replay = replayJournal(journal, expectedState, true);
        return replay == null ? null : replay.actors;
    }

    /**
     * One row per journal command, index 0 being CREATE with an empty actor.
     */
    public static final class JournalEntry {
        public final String actor;
        /**
         * breakPoints holds the break after a crediting pot, else -1; creditedBall holds 1 to 7,
         * or 0 when unknown or not a pot.
         */
        public final int breakPoints, creditedBall;
        private JournalEntry(String actor, int breakPoints, int creditedBall) {
            this.actor = actor; this.breakPoints = breakPoints; this.creditedBall = creditedBall;
        }
    }

    /** Actor, break points and credited ball per command; commands other than pots keep -1 points. */
    public static JournalEntry[] journalEntries(List<SyncStore.Command> journal, MatchEngine.State expectedState) {
        // Stricter than journalActors: every compared State field must match as well.
        Replay replay = replayJournal(journal, expectedState, true);
        return replay != null && knownStateMatches(replay.engine.getState(), expectedState)
                ? replay.entries : null;
    }

    /** Recorded strokes plus replayed handover shots; null when unknown. */
    public static long[] observedShots(List<SyncStore.Command> journal, MatchEngine.State expectedState) {
        JournalObservations observations = journalObservations(journal, expectedState);
        return observations == null ? null : observations.observedShots;
    }

    /** Replay result for one journal/state snapshot. */
    public static final class JournalObservations {
        /**
         * Recorded strokes plus handover shots from the replay, or null without safety statistics
         * or a stroke pair.
         */
        public final long[] observedShots;
        public final long[] frameBallAttempts;
        public final long[] respottedBlackWins;
        public final long[] freeBalls;
        public final long[] frameFouls;

        private JournalObservations(long[] observedShots, long[] frameBallAttempts,
                long[] respottedBlackWins, long[] freeBalls, long[] frameFouls) {
            this.observedShots = observedShots;
            this.frameBallAttempts = frameBallAttempts;
            this.respottedBlackWins = respottedBlackWins;
            this.freeBalls = freeBalls;
            this.frameFouls = frameFouls;
        }
    }

    /** Replays the journal and returns its observations, or null when the
     *  replay does not match the expected state. */
    public static JournalObservations journalObservations(List<SyncStore.Command> journal, MatchEngine.State expectedState) {
        // Runs the observation projections but does not build actors.
        Replay replay = replayJournal(journal, expectedState, false, true);
        if (replay == null || !knownStateMatches(replay.engine.getState(), expectedState)
                || !scoringKnown(expectedState)) return null;
        // Adds the replay's extra handover shots to the state's recorded strokes, per player.
        long[] observedShots = replay.engine.safetyStatisticsAvailable()
                && pair(expectedState.recordedStrokes)
                ? new long[]{expectedState.recordedStrokes[0] + replay.shots.extra[0],
                expectedState.recordedStrokes[1] + replay.shots.extra[1]} : null;
        // Each projection reduces its counts against the final replayed state.
        return new JournalObservations(observedShots,
                replay.frameBallAttempts.counts(replay.engine.getState()),
                replay.respottedBlacks.counts(replay.engine.getState()),
                replay.ballFacts.freeBalls(replay.engine.getState()),
                replay.ballFacts.frameFouls(replay.engine.getState()));
    }

    /** Replayed engine when the journal reproduces the expected state, otherwise null. */
    public static MatchEngine replayStatistics(List<SyncStore.Command> journal, MatchEngine.State expectedState) {
        Replay replay = replayJournal(journal, expectedState, false);
        if (replay == null) return null;
        // The engine is returned only after the full field comparison passes.
        return knownStateMatches(replay.engine.getState(), expectedState) ? replay.engine : null;
    }

    /**
     * Compares every public instance field of State by reflection, skipping fields the expected
     * state's versions cannot be held to.
     */
    private static boolean knownStateMatches(MatchEngine.State replayed, MatchEngine.State expected) {
        // These three fields are never compared.
        Set<String> ignored = new HashSet<>(Arrays.asList(
                "tableTimeMillis", "shotElapsedMillis", "shotDeadlineFrameMillis"));
        // When the expected state predates interval coverage, fields that a replay fills are
        // ignored, so such a state can still match.
        if (expected.statisticsCoverageVersion != 1)
            ignored.add("observedNormalHandoverShots");
        if (expected.statisticsCoverageVersion != 1) ignored.addAll(Arrays.asList(
                "statisticsCoverageVersion", "scoringStatisticsAvailable",
                "observedNormalShotTimeMillis", "observedNormalShots",
                "breakStatisticsAvailable", "frameHistoryComplete",
                "breaks30", "qualifyingBreakCount", "qualifyingBreakPoints",
                "completedFrames", "lastCompletedBreak", "lastShotMillis",
                "lastShotEstimated", "lastPotMatchMillis"));
        if (expected.potStatisticsVersion != 1) ignored.addAll(Arrays.asList(
                "potStatisticsVersion", "singleReds"));
        if (expected.breakHistoryVersion != 1) ignored.add("breakHistoryVersion");
        if (expected.safetyStatisticsVersion != 1) ignored.add("safetyStatisticsVersion");
        if (expected.creditedBallStatisticsVersion != 1) ignored.addAll(Arrays.asList(
                "creditedBallStatisticsVersion", "creditedPotCountByBall"));
        if (expected.comebackStatisticsVersion != 1) ignored.add("comebackStatisticsVersion");
        if (expected.potSuccessVersion != 1) ignored.add("potSuccessVersion");
        if (expected.frameBallStatisticsVersion != 1) ignored.add("frameBallStatisticsVersion");
        // At version 1 the derived frame-ball values must agree in addition to the field scan;
        // below it the version field itself is ignored.
        if (expected.frameBallAllStatisticsVersion != 1)
            ignored.add("frameBallAllStatisticsVersion");
        else if (replayed.frameBallAllStatisticsAvailable() != expected.frameBallAllStatisticsAvailable()
                || !Arrays.deepEquals(replayed.allFrameBalls(), expected.allFrameBalls())) return false;
        // Same rule for points without reply: the derived accessors must agree at version 1.
        if (expected.pointsWithoutReplyVersion != 1)
            ignored.add("pointsWithoutReplyVersion");
        else if (replayed.pointsWithoutReplyAvailable() != expected.pointsWithoutReplyAvailable()
                || !Arrays.equals(replayed.pointsWithoutReply(), expected.pointsWithoutReply())
                || replayed.currentPointsWithoutReplyPlayer() != expected.currentPointsWithoutReplyPlayer()
                || replayed.currentPointsWithoutReply() != expected.currentPointsWithoutReply()) return false;
        // Same rule for break-off statistics, including which player has a break-off pending.
        if (expected.breakOffStatisticsVersion != 1) ignored.add("breakOffStatisticsVersion");
        else if (replayed.breakOffStatisticsAvailable() != expected.breakOffStatisticsAvailable()
                || !Arrays.equals(replayed.breakOffAttempts(), expected.breakOffAttempts())
                || !Arrays.equals(replayed.breakOffSuccesses(), expected.breakOffSuccesses())
                || replayed.breakOffPendingPlayer() != expected.breakOffPendingPlayer()) return false;
        // getFields also lists inherited public fields; statics are skipped. An access failure
        // counts as a mismatch.
        try {
            for (Field field : MatchEngine.State.class.getFields())
                if (!Modifier.isStatic(field.getModifiers()) && !ignored.contains(field.getName())
                        && !same(field.get(replayed), field.get(expected))) return false;
        } catch (IllegalAccessException ignoredException) { return false; }
        return true;
    }

    /**
     * Value comparison for reflected fields. Identical references or two nulls match; differing
     * classes never do, which also makes the casts below valid.
     */
    private static boolean same(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null || a.getClass() != b.getClass()) return false;
        if (a instanceof int[]) return Arrays.equals((int[]) a, (int[]) b);
        if (a instanceof long[]) return Arrays.equals((long[]) a, (long[]) b);
        if (a instanceof boolean[]) return Arrays.equals((boolean[]) a, (boolean[]) b);
        // Object arrays compare element by element through this method, so arrays of events or
        // breaks compare by content.
        if (a instanceof Object[]) {
            Object[] x = (Object[]) a, y = (Object[]) b;
            if (x.length != y.length) return false;
            for (int i = 0; i < x.length; i++) if (!same(x[i], y[i])) return false;
            return true;
        }
        // Pot events, breaks and frames compare only by the fields listed; any other type falls
        // back to equals.
        if (a instanceof MatchEngine.PotEvent) {
            MatchEngine.PotEvent x = (MatchEngine.PotEvent) a, y = (MatchEngine.PotEvent) b;
            return x.ballValue == y.ballValue && x.creditedPoints == y.creditedPoints
                    && x.count == y.count && x.freeBall == y.freeBall;
        }
        if (a instanceof MatchEngine.CompletedBreak) {
            MatchEngine.CompletedBreak x = (MatchEngine.CompletedBreak) a, y = (MatchEngine.CompletedBreak) b;
            return x.player == y.player && x.points == y.points && x.pots == y.pots
                    && x.serial == y.serial
                    && x.improvedPersonalBest == y.improvedPersonalBest
                    && x.reachedOpponentBest == y.reachedOpponentBest;
        }
        if (a instanceof MatchEngine.CompletedFrame) {
            MatchEngine.CompletedFrame x = (MatchEngine.CompletedFrame) a, y = (MatchEngine.CompletedFrame) b;
            return x.number == y.number && x.winner == y.winner
                    && Arrays.equals(x.scores, y.scores)
                    && x.durationMillis == y.durationMillis && x.timingEstimated == y.timingEstimated;
        }
        return a.equals(b);
    }

    /**
     * Holds one replay's results; actors and entries are null unless actors were requested, and
     * the projections are null unless observations were requested.
     */
    private static final class Replay {
        final MatchEngine engine; final String[] actors; final JournalEntry[] entries;
        final ShotObservations shots; final FrameBallAttemptProjection frameBallAttempts;
        final RespottedBlackProjection respottedBlacks;
        final JournalBallProjection ballFacts;
        Replay(MatchEngine engine, String[] actors, JournalEntry[] entries, ShotObservations shots,
                FrameBallAttemptProjection frameBallAttempts, RespottedBlackProjection respottedBlacks,
                JournalBallProjection ballFacts) {
            this.engine = engine; this.actors = actors; this.entries = entries; this.shots = shots;
            this.frameBallAttempts = frameBallAttempts; this.respottedBlacks = respottedBlacks;
            this.ballFacts = ballFacts;
        }
    }

    /**
     * Counts extra handover shots per player, saving a snapshot of the counts per engine
     * checkpoint marker so an UNDO can restore them.
     */
    private static final class ShotObservations {
        /**
         * frameBase holds the counts at the start of the current frame, so a rerack can discard
         * that frame's handovers.
         */
        long[] extra = new long[2], frameBase = new long[2];
        /**
         * Identity map, because markers are matched by reference rather than by equals.
         */
        final IdentityHashMap<Object, long[][]> checkpoints = new IdentityHashMap<>();
        /**
         * Markers from oldest to newest; only the newest can be undone.
         */
        final ArrayDeque<Object> order = new ArrayDeque<>();
        void accept(MatchEngine after, MatchEngine.State before, Object priorMarker, String type) {
            Object nextMarker = after.markerReplayCheckpointIdentity();
            // An UNDO must target the newest saved marker; otherwise this throws, and
            // replayJournal's catch turns the throw into a null replay.
            if ("UNDO".equals(type)) {
                long[][] saved = checkpoints.remove(priorMarker);
                if (saved == null || order.peekLast() != priorMarker) throw new IllegalStateException("Unknown observed-shot checkpoint");
                // The restored copies are cloned so later increments cannot change saved arrays.
                order.removeLast(); extra = saved[0].clone(); frameBase = saved[1].clone();
                return;
            }
            // The counts have not yet been changed for this command, so the snapshot holds the
            // counts from before it, which UNDO restores.
            if (nextMarker != priorMarker) {
                // The loop just below trims saved snapshots to the engine's checkpoint count,
                // evicting the oldest first.
                if (nextMarker == null) throw new IllegalStateException("Missing observed-shot checkpoint");
                checkpoints.put(nextMarker, new long[][]{extra.clone(), frameBase.clone()});
                order.addLast(nextMarker);
                while (order.size() > after.markerReplayCheckpointCount()) checkpoints.remove(order.removeFirst());
            }
            MatchEngine.State state = after.getState();
            // A new frame rebases; a rerack outside the respotted-black phase rolls back to the
            // base. A handover shot is then credited when a player selection or end of visit moves
            // the turn, strokes stay unchanged, and the engine's pending safety belongs to the
            // player who left.
            if (state.frameNumber != before.frameNumber) frameBase = extra.clone();
            else if (("RERACK".equals(type) || "RERACK_V2".equals(type))
                        && before.phase != MatchEngine.Phase.RESPOTTED_BLACK) extra = frameBase.clone();
            // When the turn passes without a recorded stroke, credit one handover
            // shot to the player who was at the table.
            if (("SELECT_PLAYER".equals(type) || "SELECT_PLAYER_V2".equals(type)
                            || "END_VISIT".equals(type))
                    && before.currentPlayer != state.currentPlayer && pair(before.recordedStrokes)
                    && Arrays.equals(before.recordedStrokes, state.recordedStrokes)
                    && after.safetyStatisticsAvailable()
                    && after.safetyPendingPlayer() == before.currentPlayer)
                extra[before.currentPlayer]++;
        }
    }

    private static Replay replayJournal(List<SyncStore.Command> journal, MatchEngine.State expectedState,
                                         boolean includeActors) {
        // Observation projections stay off in this overload.
        return replayJournal(journal, expectedState, includeActors, false);
    }

    private static Replay replayJournal(List<SyncStore.Command> journal, MatchEngine.State expectedState,
                                         boolean includeActors, boolean observed) {
        // A null or empty journal or a null expected state gives null.
        if (journal == null || journal.isEmpty() || expectedState == null) return null;
        try {
            SyncStore.Command init = journal.get(0);
            // The first command must be CREATE at base revision -1.
            if (init == null || !"CREATE".equals(init.type) || init.baseRevision != -1) return null;
            Object[] a = init.args;
            // Positions 0 to 6 are required; 7 to 11 are optional and take the defaults below when
            // absent.
            if (a == null || a.length < 7) return null;
            // A wrong argument type or an unknown enum name throws, which the catch below turns
            // into null.
            MatchEngine engine = MatchCommands.create(a.length >= 10
                            ? (String[][]) a[9] : new String[][]{{(String) a[0]}, {(String) a[1]}},
                    a.length >= 8 ? MatchEngine.Mode.valueOf((String) a[7]) : MatchEngine.Mode.SNOOKER,
                    a.length >= 9 ? MatchEngine.Format.valueOf((String) a[8]) : MatchEngine.Format.BEST_OF,
                    ((Number) a[2]).intValue(),
                    ((Number) a[3]).intValue(), ((Number) a[4]).intValue(),
                    init.occurredAtMs,
                    a.length >= 11 ? ((Number) a[10]).intValue() : 1,
                    a.length >= 12 ? (int[]) a[11] : new int[2]
            );
            // The projections exist only when observations are requested; otherwise their updates
            // are skipped.
            ShotObservations shots = observed ? new ShotObservations() : null;
            FrameBallAttemptProjection frameBallAttempts = observed
                    ? new FrameBallAttemptProjection(engine) : null;
            RespottedBlackProjection respotted = observed ? new RespottedBlackProjection() : null;
            JournalBallProjection ballFacts = observed ? new JournalBallProjection() : null;
            // Indexed like the journal; CREATE keeps an empty actor.
            String[] actors = includeActors ? new String[journal.size()] : null;
            JournalEntry[] entries = includeActors ? new JournalEntry[journal.size()] : null;
            if (actors != null) { Arrays.fill(actors, ""); entries[0] = new JournalEntry("", -1, 0); }
            // Timestamps must not go backwards; previous tracks the last accepted one.
            long previous = init.occurredAtMs;
            for (int i = 1; i < journal.size(); i++) {
                // Stop when the replaying thread is interrupted.
                if (Thread.currentThread().isInterrupted()) return null;
                SyncStore.Command command = journal.get(i);
                // Each command must sit on the revision just before its index and carry the
                // CREATE's match id, where two null ids also match.
                if (command == null || command.baseRevision != i - 1
                        || command.occurredAtMs < previous || command.args == null
                        || !Objects.equals(init.matchId, command.matchId)) return null;
                // The before state is read only when actors or projections need it.
                MatchEngine.State before = includeActors || observed ? engine.getState() : null;
                // The marker is read before the command so ShotObservations can key its snapshot
                // and match an UNDO.
                Object priorMarker = observed ? engine.markerReplayCheckpointIdentity() : null;
                // Judged on the state before the command, since applying it may end the
                // opportunity.
                boolean liveFrameBallOpportunity = observed
                        && FrameBallOpportunity.active(engine, before);
                String actor = "";
                if (includeActors) {
                    // Actor is the player at the table before the command; in doubles, the team
                    // member currently playing.
                    actor = before.players[before.currentPlayer];
                    if (before.doubles && before.teams != null && before.teamMember != null)
                        actor = before.teams[before.currentPlayer][before.teamMember[before.currentPlayer]];
                    actors[i] = actor;
                }
                // The call may return a different engine, so the reference is replaced.
                engine = MatchCommands.applyReplayInPlace(engine, command.type, command.args, command.occurredAtMs); previous = command.occurredAtMs;
                if (shots != null) shots.accept(engine, before, priorMarker, command.type);
                if (frameBallAttempts != null)
                    frameBallAttempts.accept(engine, before, priorMarker, command.type, liveFrameBallOpportunity);
                if (respotted != null) respotted.accept(engine, before, priorMarker, command.type);
                if (ballFacts != null)
                    ballFacts.accept(engine, before, priorMarker, command.type, liveFrameBallOpportunity);
                if (includeActors) {
                    String type = command.type;
                    int points = -1, ball = 0;
                    // Only these command types can credit points from a pot.
                    boolean creditedPot = "POT".equals(type) || "POT_REDS".equals(type)
                            || "ADD_RED".equals(type) || "FREE_BALL_POT".equals(type)
                            || "QUICK_FREE_BALL".equals(type);
                    if (creditedPot) {
                        MatchEngine.State after = engine.getState();
                        // A player still at the table with a running break is credited that break;
                        // otherwise a newer completed break belonging to that player is used.
                        if (after.currentPlayer == before.currentPlayer && after.currentBreak > 0)
                            points = after.currentBreak;
                        else if (after.lastCompletedBreak != null
                                && after.lastCompletedBreak.serial > (before.lastCompletedBreak == null ? 0
                                : before.lastCompletedBreak.serial)
                                && after.lastCompletedBreak.player == before.currentPlayer)
                            points = after.lastCompletedBreak.points;
                        // POT names its ball in args[0]; red commands give 1; free-ball pots give
                        // 1 in the red phase, else the colour that was on.
                        ball = "POT".equals(type) ? ((Number) command.args[0]).intValue()
                                : "POT_REDS".equals(type) || "ADD_RED".equals(type) ? 1
                                : before.phase == MatchEngine.Phase.REDS ? 1 : before.nextColor;
                    }
                    // Any value outside 1 to 7 becomes 0, meaning no ball.
                    if (ball < 1 || ball > 7) ball = 0;
                    entries[i] = new JournalEntry(actor, points, ball);
                }
            }
            // Only these core fields decide whether the replay reproduced the expected state; any
            // mismatch discards everything.
            MatchEngine.State got = engine.getState();
            return Arrays.equals(got.players, expectedState.players)
                    && Arrays.equals(got.scores, expectedState.scores)
                    && Arrays.equals(got.framesWon, expectedState.framesWon)
                    && got.currentPlayer == expectedState.currentPlayer
                    && got.currentBreak == expectedState.currentBreak
                    && got.phase == expectedState.phase
                    && got.redsRemaining == expectedState.redsRemaining
                    && got.frameNumber == expectedState.frameNumber
                    && got.frameAttempt == expectedState.frameAttempt
                    && got.rulesVersion == expectedState.rulesVersion
                    && got.frameComplete == expectedState.frameComplete
                    && got.matchComplete == expectedState.matchComplete
                    && got.matchWinner == expectedState.matchWinner
                    && got.correctionCount == expectedState.correctionCount
                    ? new Replay(engine, actors, entries, shots, frameBallAttempts, respotted,
                    ballFacts) : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Snapshot of one engine, or of an external archive, taken for display.
     */
    public static final class Capture {
        public final ExternalMatchArchive externalArchive;
        public final MatchEngine.State state;
        public final String sourceMatchId;
        public final long sourceRevision;
        public final String sourceCommandId;
        public final long sourceCommandAtMs;
        public final Samples shots;
        /**
         * Per-player arrays from the engine or fallback; null when the chosen engine lacks them.
         */
        public final int[] visits, largestComeback, mostBallsInVisit, singleReds, safetySuccesses,
                bluePots, blueAttempts, breakOffSuccesses, breakOffAttempts;
        public final long[] pointsWithoutReply;
        public final int[] safetyAttempts, potSuccesses, potAttempts;
        public final long[] totalPoints, lastPot, drought, respottedBlackWins, freeBalls, frameFouls;
        public final long averageFrameMillis;
        public final MatchEngine.CompletedBreak[] breaks;
        /**
         * Each row is [2][8] with index 0 unused, so an index equals a ball value from 1 to 7.
         */
        public final int[][] highestBreakBalls, creditedBalls;
        public final int[][] frameBalls;
        public final long[] frameBallAttempts, observedShots;
        /** True when observedShots came from a journal projection rather than
         *  from the recorded strokes of the state. */
        public final boolean observedShotProjectionAvailable;
        /**
         * -1 when the state has no timing.
         */
        public final long matchMillis, frameMillis;

                /**
                 * True in snooker while a respot is pending or being played, or once either player
                 * has won a respotted black.
                 */
                public boolean hasRespottedBlacks() {
            return state.mode == MatchEngine.Mode.SNOOKER && (state.phase
                    == MatchEngine.Phase.RESPOT_PENDING || state.phase
                    == MatchEngine.Phase.RESPOTTED_BLACK || (pair(respottedBlackWins)
                    && (respottedBlackWins[0] > 0 || respottedBlackWins[1] > 0)));
        }

        /**
         * An external archive yields only its presentation state and timings; every statistic is
         * null and the revision is -1.
         */
        public Capture(ExternalMatchArchive source) {
            externalArchive = java.util.Objects.requireNonNull(source); state = source.presentationState();
            sourceMatchId = source.archiveId; sourceRevision = -1; sourceCommandId = null;
            sourceCommandAtMs = 0; shots = null;
            visits = largestComeback = mostBallsInVisit =
                    singleReds = safetySuccesses = bluePots = blueAttempts =
                            breakOffSuccesses = breakOffAttempts =
                                    safetyAttempts = potSuccesses = potAttempts = null;
            pointsWithoutReply = totalPoints = lastPot = drought = null;
            respottedBlackWins = freeBalls = frameFouls = null;
            frameBallAttempts = observedShots = null; observedShotProjectionAvailable = false;
            highestBreakBalls = frameBalls = creditedBalls = null; breaks = null;
            matchMillis = source.matchMillis(); frameMillis = -1;
            averageFrameMillis = source.averageFrameMillis();
        }

        public Capture(MatchEngine engine) {
            this(engine, null);
        }

        /** fallback supplies the statistics that engine itself lacks. */
        public Capture(MatchEngine engine, MatchEngine fallback) {
            // Without match identity or projections, observed shots come from the state's recorded
            // strokes.
            this(engine, fallback, null, -1, null, 0);
        }

        public Capture(MatchEngine engine, MatchEngine fallback, String matchId, long revision,
                       String commandId, long commandAtMs) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs, null, false);
        }

        /** A valid observedShots pair is taken as the journal projection; otherwise
         *  the recorded strokes of the state are used. */
        public Capture(MatchEngine engine, MatchEngine fallback, String matchId, long revision,
                       String commandId, long commandAtMs, long[] observedShots) {
            // Marks projections as supplied; a projection that is not a valid pair is still
            // ignored.
            this(engine, fallback, matchId, revision, commandId, commandAtMs, observedShots, true);
        }

        public Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                       long revision, String commandId, long commandAtMs,
                       long[] observedShots, long[] frameBallAttempts) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs,
                    observedShots, true, frameBallAttempts);
        }

        public Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                long revision, String commandId, long commandAtMs, long[] observedShots,
                long[] frameBallAttempts, long[] respottedBlackWins) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs,
                    observedShots, true, frameBallAttempts, respottedBlackWins);
        }

        private Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                        long revision, String commandId, long commandAtMs, long[] observedShots,
                        boolean hasObservedShots) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs, observedShots,
                    hasObservedShots, null);
        }

        private Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                        long revision, String commandId, long commandAtMs, long[] observedShots,
                        boolean hasObservedShots, long[] frameBallAttempts) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs, observedShots,
                    hasObservedShots, frameBallAttempts, null);
        }

        private Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                long revision, String commandId, long commandAtMs, long[] observedShots,
                boolean hasObservedShots, long[] frameBallAttempts, long[] respottedBlackWins) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs, observedShots,
                    hasObservedShots, frameBallAttempts, respottedBlackWins, null, null);
        }

        public Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                long revision, String commandId, long commandAtMs, long[] observedShots,
                long[] frameBallAttempts, long[] respottedBlackWins, long[] freeBalls,
                long[] frameFouls) {
            this(engine, fallback, matchId, revision, commandId, commandAtMs, observedShots,
                    true, frameBallAttempts, respottedBlackWins, freeBalls, frameFouls);
        }

        /**
         * Every public constructor ends here; hasObservedShots decides whether the supplied
         * projection arrays are used at all.
         */
        private Capture(MatchEngine engine, MatchEngine fallback, String matchId,
                long revision, String commandId, long commandAtMs, long[] observedShots,
                boolean hasObservedShots, long[] frameBallAttempts, long[] respottedBlackWins,
                long[] freeBalls, long[] frameFouls) {
            externalArchive = null;
            sourceMatchId = matchId; sourceRevision = revision; sourceCommandId = commandId;
            sourceCommandAtMs = commandAtMs;
            // The engine's monitor is held so every read below comes from one moment of the
            // engine.
            synchronized (engine) {
                state = engine.getState();
                // Borrow interval coverage from the replay when this state predates it.
                if (state.statisticsCoverageVersion != 1 && fallback != null)
                    enrichIntervalCoverage(state, fallback.getState());
                // A valid supplied pair wins; otherwise recorded strokes are used if scoring is
                // known; else null.
                this.observedShotProjectionAvailable = hasObservedShots && pair(observedShots);
                this.observedShots = observedShotProjectionAvailable ? observedShots.clone()
                        : scoringKnown(state) && pair(state.recordedStrokes)
                        ? new long[]{state.recordedStrokes[0], state.recordedStrokes[1]} : null;
                // Journal projections count only when supplied and scoring is known; copies keep
                // the caller's arrays separate.
                this.frameBallAttempts = hasObservedShots && scoringKnown(state)
                        && pair(frameBallAttempts) ? frameBallAttempts.clone() : null;
                // Respotted-black wins are kept only in snooker mode.
                this.respottedBlackWins = hasObservedShots && state.mode == MatchEngine.Mode.SNOOKER
                        && scoringKnown(state) && pair(respottedBlackWins) ? respottedBlackWins.clone() : null;
                this.freeBalls = hasObservedShots && scoringKnown(state)
                        && pair(freeBalls) ? freeBalls.clone() : null;
                this.frameFouls = hasObservedShots && scoringKnown(state)
                        && pair(frameFouls) ? frameFouls.clone() : null;
                // Computed from the state, which may have just gained interval coverage from the
                // fallback.
                shots = samples(state);
                visits = productiveVisits(state);
                // Each statistic uses the engine unless the engine lacks it, its version is not
                // current and a fallback exists.
                MatchEngine redsEngine = engine.singleRedsAvailable() || state.potStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                MatchEngine sl = engine.safetyStatisticsAvailable() || state.safetyStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                MatchEngine bh = engine.breakHistoryAvailable() || state.breakHistoryVersion == 1
                        || fallback == null ? engine : fallback;
                // A null result from the engine leaves highestBreakBalls null.
                int[][] circuitCounts = bh.highestBreakBallCounts();
                highestBreakBalls = circuitCounts == null ? null : new int[2][8];
                // Copies the seven per-ball counts into indices 1 to 7.
                if (circuitCounts != null) for (int player = 0; player < 2; player++)
                    System.arraycopy(circuitCounts[player], 0, highestBreakBalls[player], 1, 7);
                MatchEngine bd = engine.creditedBallStatisticsAvailable()
                        || state.creditedBallStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                MatchEngine cc = engine.largestComebackAvailable()
                        || state.comebackStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                MatchEngine pt = engine.potSuccessAvailable()
                        || state.potSuccessVersion == 1
                        || fallback == null ? engine : fallback;
                MatchEngine bf = engine.frameBallAllStatisticsAvailable()
                        || state.frameBallAllStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                pointsWithoutReply = (engine.pointsWithoutReplyAvailable()
                        || state.pointsWithoutReplyVersion == 1 || fallback == null
                        ? engine : fallback).pointsWithoutReply();
                MatchEngine bo = engine.breakOffStatisticsAvailable()
                        || state.breakOffStatisticsVersion == 1
                        || fallback == null ? engine : fallback;
                breakOffAttempts = bo.breakOffAttempts();
                breakOffSuccesses = bo.breakOffSuccesses();
                safetySuccesses = sl.safetySuccesses();
                // Blue statistics have no version check; availability alone picks the engine.
                MatchEngine bb = engine.matchBlueStatisticsAvailable() || fallback == null
                        ? engine : fallback;
                blueAttempts = bb.matchBlueAttempts();
                bluePots = bb.matchBluePots();
                // Frame balls are shifted to index by ball value like the other per-ball rows.
                if (bf.frameBallAllStatisticsAvailable()) {
                    int[][] rawFrameBalls = bf.allFrameBalls();
                    frameBalls = new int[2][8];
                    for (int p = 0; p < 2; p++)
                        System.arraycopy(rawFrameBalls[p], 0, frameBalls[p], 1, 7);
                } else {
                    frameBalls = null;
                }
                potSuccesses = pt.potSuccesses();
                potAttempts = pt.potAttempts();
                largestComeback = cc.largestComeback();
                mostBallsInVisit = bh.mostBallsInVisit();
                singleReds = redsEngine.singleReds();
                safetyAttempts = sl.safetyAttempts();
                // Reads engine.getState() instead of state, whose flag may have come from the
                // fallback, to pick the engine whose history is complete. Incomplete history gives
                // -1 for both players.
                totalPoints = state.frameHistoryComplete
                        ? (engine.getState().frameHistoryComplete ? engine : fallback).totalPoints()
                        : new long[]{-1, -1};
                lastPot = engine.lastPotAgeMillis();
                // Uses the same choice as redsEngine, except the engine is kept when it has pot
                // drought data.
                drought = engine.potDroughtAvailable() || state.potStatisticsVersion == 1
                        || fallback == null ? engine.longestPotDroughtMillis()
                        : redsEngine.longestPotDroughtMillis();
                breaks = bh.completedBreaks();
                if (bd.creditedBallStatisticsAvailable()) {
                    int[][] bd30 = bd.creditedPotCountByBall();
                    creditedBalls = new int[2][8];
                    for (int p = 0; p < 2; p++)
                        System.arraycopy(bd30[p], 0, creditedBalls[p], 1, 7);
                } else {
                    creditedBalls = null;
                }
                // Without timing both durations are -1.
                matchMillis = state.timingAvailable ? engine.elapsedMatchMillis() : -1;
                frameMillis = state.timingAvailable ? engine.elapsedFrameMillis() : -1;
                // Takes the fallback's average only when the snapshot's history is complete but
                // the engine's own is not.
                averageFrameMillis = state.frameHistoryComplete && fallback != null
                        && !engine.getState().frameHistoryComplete ? fallback.averageFrameMillis()
                        : engine.averageFrameMillis();
            }
        }

        /**
         * Does nothing unless the replay has interval coverage; then copies the coverage fields
         * and dependent flags onto state.
         */
        private static void enrichIntervalCoverage(MatchEngine.State state, MatchEngine.State replay) {
            if (replay.statisticsCoverageVersion != 1) return;
            state.statisticsCoverageVersion = replay.statisticsCoverageVersion;
            state.scoringStatisticsAvailable = replay.scoringStatisticsAvailable;
            // Arrays are cloned so state and replay do not share them.
            state.observedNormalShotTimeMillis = replay.observedNormalShotTimeMillis.clone();
            state.observedNormalShots = replay.observedNormalShots.clone();
            state.observedNormalHandoverShots = replay.observedNormalHandoverShots.clone();
            // Carry every dependent flag together with its arrays.
            state.breakStatisticsAvailable = replay.breakStatisticsAvailable;
            state.breaks30 = replay.breaks30.clone();
            state.qualifyingBreakCount = replay.qualifyingBreakCount.clone();
            state.qualifyingBreakPoints = replay.qualifyingBreakPoints.clone();
            state.frameHistoryComplete = replay.frameHistoryComplete;
            // These two references are assigned, not cloned, so both states point to the same
            // objects.
            state.completedFrames = replay.completedFrames;
            state.lastCompletedBreak = replay.lastCompletedBreak;
            state.lastShotMillis = replay.lastShotMillis.clone();
            state.lastShotEstimated = replay.lastShotEstimated.clone();
            state.lastPotMatchMillis = replay.lastPotMatchMillis.clone();
        }

        /** The player's breaks of at least minimum points, highest first. */
        public String breakList(int player, int minimum) {
            // Null breaks mean no history was loaded, which differs from having no breaks.
            if (breaks == null) return "History unavailable";
            ArrayList<Integer> values = new ArrayList<>();
            for (MatchEngine.CompletedBreak completed : breaks)
                if (completed.player == player && completed.points >= minimum) values.add(completed.points);
            values.sort(Collections.<Integer>reverseOrder());
            StringBuilder text = new StringBuilder();
            for (int value : values) { if (text.length() > 0) text.append(" · "); text.append(value); }
            // An empty list gives "—".
            return text.length() == 0 ? "—" : text.toString();
        }
    }
}
