/*
 * Builds per-player and head-to-head statistics from saved match sessions. build sorts and
 * de-duplicates the sessions. It resolves each player name through a directory of display names
 * and removed labels, and feeds every appearance into one Counter per player. Each Counter is
 * frozen into an immutable Totals inside a Profile. The resulting Book keeps the sessions, so it
 * can be rebuilt for another directory or date range. Head-to-head views re-scan those sessions
 * for one ordered pair, cache results, and bound each player's longest winning run with a capped
 * search over the orderings the match times allow.
 */
package club.nordalin.snooker;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class PlayerStats {
    public enum Status { READY, ACTIVE, PAUSED, INTERVAL, COMPLETED }

    private PlayerStats() {}

    /**
     * True only for a non-null state whose match is complete and ended either as a draw or with a
     * winner index of 0 or above. A completed match with neither counts as unfinished everywhere
     * this is used.
     */
    public static boolean finishedResult(MatchEngine.State state) {
        return state != null && state.matchComplete && (state.matchDraw || state.matchWinner >= 0);
    }

    /**
     * Normalised lookup key used by every name comparison here. Null becomes empty, the ends are
     * trimmed, and inner whitespace runs collapse to one space. The text is then NFC-normalised
     * and lower-cased with the root locale, so the result does not depend on the device language.
     * For example "  Ann\tLEE " becomes "ann lee".
     */
    public static String key(String value) {
        String normalized = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        return Normalizer.normalize(normalized, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    /**
     * Checks run from the most final state down, so a completed match reports COMPLETED even if
     * pause or review flags are still set. A finished frame reports INTERVAL before any pause is
     * considered. Timer review and clock recovery both count as PAUSED. The session and its state
     * must be non-null.
     */
    public static Status status(SyncStore.SessionInfo session) {
        MatchEngine.State state = session.state;
        if (state.matchComplete) return Status.COMPLETED;
        if (state.frameComplete) return Status.INTERVAL;
        if (state.paused || state.timerReviewRequired || state.clockRecoveryRequired) {
            return Status.PAUSED;
        }
        return state.frameStarted ? Status.ACTIVE : Status.READY;
    }

    /**
     * Completed matches show the session's own status text, except that "Sync review" becomes
     * "Completed"; that branch calls equals on session.status, so it must be non-null there. A
     * pause awaiting timer review reads "Referee review", and the ACTIVE case falls through to the
     * default label.
     */
    public static String statusLabel(SyncStore.SessionInfo session) {
        switch (status(session)) {
            case COMPLETED: return session.status.equals("Sync review") ? "Completed" : session.status;
            case INTERVAL: return "Frame interval";
            case PAUSED: return session.state.timerReviewRequired ? "Referee review" : "Paused";
            case READY: return "Ready to start";
            default: return "In progress";
        }
    }

    /**
     * Substring match on normalised keys, so the query "lee" matches the player "Ann  Lee". A
     * blank or null query matches every session.
     */
    public static boolean nameMatches(SyncStore.SessionInfo session, String query) {
        String normalizedQuery = key(query);
        if (normalizedQuery.isEmpty()) return true;
        for (String player : session.players) {
            if (key(player).contains(normalizedQuery)) return true;
        }
        return false;
    }

    /**
     * build calls this with a null status and an empty name to get every non-null session in a
     * stable order. A null array yields an empty, unmodifiable list.
     */
    public static List<SyncStore.SessionInfo> filter(SyncStore.SessionInfo[] sessions,
                                                     Status status, String name) {
        ArrayList<SyncStore.SessionInfo> filtered = new ArrayList<>();
        if (sessions != null) {
            for (SyncStore.SessionInfo session : sessions) {
                if (session == null) continue;
                if (status != null && status(session) != status) continue;
                if (!nameMatches(session, name)) continue;
                filtered.add(session);
            }
        }
        // Newest last event first; sessions with equal times are ordered by id ascending, so
        // repeated calls give the same order.
        filtered.sort(Comparator.comparingLong((SyncStore.SessionInfo session) ->
                session.lastEventMs).reversed().thenComparing(session -> session.id));
        return Collections.unmodifiableList(filtered);
    }

    /**
     * Mutable accumulator for one player across many sessions. Most statistics pair a running
     * total with a matching *KnownMatches counter of the matches that supplied it. Averages and
     * availability checks in Totals can then use only matches where that statistic was recorded,
     * and can tell missing data from a true zero. The seven-slot arrays follow the colour indexing
     * of the match state's per-ball arrays.
     */
    private static final class Counter {
        long singles;
        long doubles;
        long finished;
        long wins;
        long losses;
        long draws;
        long noResult;
        long knownMatches;
        long excludedMatches;
        long framesWon;
        long framesLost;
        long pointsPotted;
        long ballsPotted;
        long fouls;
        long foulPointsReceived;
        long penalties;
        long highestBreak;
        /**
         * Ball counts of the break that set highestBreak. It is null when unknown, including
         * whenever an external archive set the current record.
         */
        long[] highestBreakBalls;
        long breaks50;
        long breaks100;
        long visits;
        long shotMillis;
        long measuredShots;
        long estimatedShots;
        long tableMillis;
        long opponentTableMillis;
        long breakKnownMatches;
        long timingKnownMatches;
        long tableKnownMatches;
        long recordedShots;
        long breaks30;
        long breakPoints;
        long singleReds;
        long singleRedKnownMatches;
        long potAttempts;
        long potSuccesses;
        long potSuccessKnownMatches;
        /**
         * Largest comeback over all known matches, kept as a maximum rather than a sum.
         */
        long comeback;
        long comebackKnownMatches;
        long knownFramePoints;
        long knownPointFrames;
        long foulPointsConceded;
        long foulAverageAttempts;
        long frameBalls;
        final long[] frameBallsByColour = new long[7];
        long ballKnownMatches;
        final long[] ballsByColour = new long[7];
        long safetyAttempts;
        long safetySuccesses;
        long safetyKnownMatches;
        long frameBallKnownMatches;
        long pointsKnownMatches;
        long ballsKnownMatches;
        long highestKnownMatches;
        long foulKnownMatches;
        long shotsKnownMatches;
        long break30KnownMatches;
        long break50KnownMatches;
        long break100KnownMatches;
        long break30ListKnown;
        long break50ListKnown;
        long break100ListKnown;
        long blueAttempts;
        long bluePots;
        long blueKnownMatches;
        long respottedBlackWins;
        long respottedBlackLosses;
        long respottedBlackKnownMatches;
        long decidingWon;
        long decidingLost;
        long decidingKnownMatches;
        long externalMatches;
        long externalPartialMatches;
        long breakOffAttempts;
        long breakOffSuccesses;
        long breakOffKnownMatches;
        long totalAttempts;
        long totalSuccesses;
        long totalKnownMatches;
        long externalBreakObservationMatches;
        /**
         * Break counts for 30, 50 and 100 taken from external observations that do not cover that
         * threshold. recordedBreakCount adds them on top of the covered counts.
         */
        final long[] additionalRecordedBreaks = new long[3];
        final ArrayList<Integer> breaks30Values = new ArrayList<>();
        final ArrayList<Integer> breaks50Values = new ArrayList<>();
        final ArrayList<Integer> breaks100Values = new ArrayList<>();
        final ArrayList<Integer> externalRecordedBreakValues = new ArrayList<>();
        long tablePairKnownMatches;
        long tablePairMillis;
        long tablePairOpponentMillis;
        long breakListKnownMatches;
        /**
         * Every completed break by this player from matches with a full break list. breakList uses
         * it when no external matches are present.
         */
        final ArrayList<Integer> completedBreakValues = new ArrayList<>();

        /**
         * Archives go to addExternal. For a local session the caller decides eligibility; an
         * ineligible one only adds to the match counts. An eligible match counts as a single, but
         * an unfinished one stops there. A finished one adds its result and frame counts, then
         * stops again as excluded unless full history and scoring are known. Only past that point
         * are the detailed statistics added, each behind its own availability check and
         * known-match counter. side is 0 or 1, the player's index in the session arrays.
         */
        void add(SyncStore.SessionInfo session, int side, boolean eligible) {
            MatchEngine.State state = session.state;
            if (session.externalArchive != null) {
                addExternal(session.externalArchive, side, eligible); return;
            }
            if (!eligible) {
                if (state.doubles) doubles++;
                else {
                    singles++;
                    excludedMatches++;
                }
                return;
            }
            singles++;
            // Frame totals and the deciding-frame tally below are taken before the history check.
            // They therefore include finished matches that are later counted as excluded.
            if (!finishedResult(state)) return;
            framesWon += value(state.framesWon, side);
            framesLost += value(state.framesWon, 1 - side);
            int decidingWinner = decidingWinner(state);
            if (decidingWinner != -2) {
                decidingKnownMatches++;
                if (decidingWinner == side) decidingWon++;
                else if (decidingWinner == 1 - side) decidingLost++;
            }
            finished++;
            // An early end marked NO_RESULT outranks any draw or winner flags. A finished state
            // whose winner index matches neither side also counts as no result.
            if (state.matchEndedEarly && "NO_RESULT".equals(state.matchEndReason)) noResult++;
            else if (state.matchDraw) draws++;
            else if (state.matchWinner == side) wins++;
            else if (state.matchWinner == 1 - side) losses++;
            else noResult++;
            if (!session.historyComplete || !MatchStatistics.scoringKnown(state)) {
                excludedMatches++;
                return;
            }
            // Respotted-black tallies are taken only in SNOOKER mode and only when the session
            // holds a value for both sides.
            if (state.mode == MatchEngine.Mode.SNOOKER &&
                    MatchStatistics.pair(session.respottedBlackWins)) {
                respottedBlackKnownMatches++;
                respottedBlackWins += session.respottedBlackWins[side];
                respottedBlackLosses += session.respottedBlackWins[1 - side];
            }
            // Frame scores are used only when the completed frames are numbered 1, 2, 3… without
            // gaps. Each frame must also have a winner and both scores, and the per-frame winners
            // must add up to framesWon.
            if (completePointFrames(state)) {
                for (MatchEngine.CompletedFrame frame : state.completedFrames) {
                    knownFramePoints += frame.scores[side];
                    knownPointFrames++;
                }
            }
            // A null list means breaks were not recorded for this match, while an empty one means
            // none were made. breakList shows nothing unless breakListKnownMatches equals
            // knownMatches.
            MatchEngine.CompletedBreak[] recordedBreaks = state.completedBreaks();
            if (recordedBreaks != null) {
                breakListKnownMatches++;
                for (MatchEngine.CompletedBreak recordedBreak : recordedBreaks) {
                    if (recordedBreak.player == side)
                        completedBreakValues.add(recordedBreak.points);
                }
            }
            // From here every match counts towards the totals that need no extra data: points,
            // balls, fouls, shots and the 50 and 100 break counts. Their known counters therefore
            // rise together.
            knownMatches++;
            pointsKnownMatches++;
            ballsKnownMatches++; highestKnownMatches++; foulKnownMatches++; shotsKnownMatches++;
            break50KnownMatches++; break100KnownMatches++;
            pointsPotted += value(state.pointsScored, side);
            ballsPotted += value(state.potCount, side);
            fouls += value(state.foulCount, side);
            foulPointsReceived += value(state.foulPointsReceived, side);
            penalties += value(state.penaltyCount, side);
            // A break still in progress counts towards the highest break only if this side is at
            // the table. The ball breakdown is replaced only on a strictly higher value, so on a
            // tie the earlier match's breakdown is kept.
            long currentBreak = state.currentPlayer == side ? state.currentBreak : 0;
            long matchHighest = Math.max(value(state.highestBreak, side), currentBreak);
            if (matchHighest > highestBreak) {
                highestBreak = matchHighest;
                int[][] breaks = state.highestBreakBallCounts();
                highestBreakBalls = breaks == null ? null : longs(breaks[side]);
            }
            breaks50 += value(state.breaks50, side);
            breaks100 += value(state.breaks100, side);
            recordedShots += value(state.recordedStrokes, side);
            // Break averages need both the productive-visit counts and a value for both sides'
            // qualifying break points. When this side's visit count exceeds its qualifying break
            // count, the current break is added to breakPoints as well.
            int[] visits = MatchStatistics.productiveVisits(state);
            if (visits != null && MatchStatistics.pair(state.qualifyingBreakPoints)) {
                breakKnownMatches++;
                this.visits += visits[side];
                breaks30 += value(state.breaks30, side);
                breakPoints += state.qualifyingBreakPoints[side] +
                        (visits[side] > state.qualifyingBreakCount[side] ? state.currentBreak : 0);
            }
            if (visits != null && MatchStatistics.pair(state.qualifyingBreakPoints)) break30KnownMatches++;
            // Threshold lists are kept only for matches with a recorded break list. The 30 list
            // also needs the visit data that makes breaks30 known, so break30ListKnown can only
            // lag behind break30KnownMatches.
            if (recordedBreaks != null) {
                if (visits != null && MatchStatistics.pair(state.qualifyingBreakPoints)) break30ListKnown++;
                break50ListKnown++; break100ListKnown++;
                for (MatchEngine.CompletedBreak recordedBreak : recordedBreaks) {
                    if (recordedBreak.player != side) continue;
                    if (recordedBreak.points >= 30) breaks30Values.add(recordedBreak.points);
                    if (recordedBreak.points >= 50) breaks50Values.add(recordedBreak.points);
                    if (recordedBreak.points >= 100) breaks100Values.add(recordedBreak.points);
                }
            }
            // Single-red counts are used only from pot statistics version 1 with full frame
            // history.
            if (state.potStatisticsVersion == 1 && state.frameHistoryComplete &&
                    MatchStatistics.pair(state.singleReds)) {
                singleRedKnownMatches++;
                singleReds += state.singleReds[side];
            }
            if (state.potSuccessAvailable()) {
                potSuccessKnownMatches++;
                potAttempts += state.potAttempts()[side];
                potSuccesses += state.potSuccesses()[side];
            }
            if (state.safetyStatisticsAvailable()) {
                safetyKnownMatches++;
                safetyAttempts += state.safetyAttempts()[side];
                safetySuccesses += state.safetySuccesses()[side];
            }
            if (state.breakOffStatisticsAvailable()) {
                breakOffKnownMatches++;
                breakOffAttempts += state.breakOffAttempts()[side];
                breakOffSuccesses += state.breakOffSuccesses()[side];
            }
            long[][] blueTotals = blueTotals(state);
            if (blueTotals != null) {
                blueKnownMatches++;
                blueAttempts += blueTotals[0][side];
                bluePots += blueTotals[1][side];
            }
            // The combined attempt rate needs pot and safety data. It also needs break-off data in
            // modes whose total includes break-offs. The first operand is cast to long, so the
            // three int values are summed without int overflow.
            boolean breakOffIncluded =
                    MatchStatistics.includesBreakOffInTotal(state.mode);
            if (state.potSuccessAvailable() && state.safetyStatisticsAvailable() &&
                    (!breakOffIncluded || state.breakOffStatisticsAvailable())) {
                totalKnownMatches++;
                totalAttempts += (long) state.potAttempts()[side] +
                        state.safetyAttempts()[side] +
                        (breakOffIncluded ? state.breakOffAttempts()[side] : 0);
                totalSuccesses += (long) state.potSuccesses()[side] +
                        state.safetySuccesses()[side] +
                        (breakOffIncluded ? state.breakOffSuccesses()[side] : 0);
            }
            if (state.largestComebackAvailable()) {
                comebackKnownMatches++;
                comeback = Math.max(comeback, state.largestComeback()[side]);
            }
            if (state.creditedBallStatisticsAvailable()) {
                ballKnownMatches++;
                int[][] credits = state.creditedPotCountByBall();
                for (int color = 0; color < 7; color++)
                    ballsByColour[color] += credits[side][color];
            }
            // Gated by a non-negative MatchStatistics.averageFoulPoints result. This side's foul
            // count is paired with the opponent's foulPointsReceived, which are the points this
            // side's fouls gave away.
            if (MatchStatistics.averageFoulPoints(state, side) >= 0) {
                foulAverageAttempts += state.foulCount[side];
                foulPointsConceded += state.foulPointsReceived[1 - side];
            }
            if (state.frameBallAllStatisticsAvailable()) {
                frameBallKnownMatches++;
                int[][] attempts = state.allFrameBalls();
                for (int color = 0; color < 7; color++) {
                    frameBallsByColour[color] += attempts[side][color];
                    frameBalls += attempts[side][color];
                }
            }
            // Timing is recorded only when this side has measured shots. Under coverage version 1,
            // observed normal shots are added to the estimated count alongside
            // estimatedTimedShots.
            MatchStatistics.Samples samples = MatchStatistics.samples(state);
            if (samples != null) {
                long normalCount = state.statisticsCoverageVersion == 1
                        ? value(state.observedNormalShots, side) : 0;
                if (samples.count[side] > 0) {
                    timingKnownMatches++;
                    measuredShots += samples.count[side];
                    shotMillis += samples.millis[side];
                    estimatedShots += value(state.estimatedTimedShots, side) + normalCount;
                }
            }
            // Both table-time counter sets are fed from the same values under the same condition.
            // addExternal feeds neither of them.
            if (state.statisticsAvailable && MatchStatistics.pair(state.tableTimeMillis)) {
                tableKnownMatches++;
                tableMillis += state.tableTimeMillis[side];
                opponentTableMillis += state.tableTimeMillis[1 - side];
                tablePairKnownMatches++;
                tablePairMillis += state.tableTimeMillis[side];
                tablePairOpponentMillis += state.tableTimeMillis[1 - side];
            }
        }

        // Match-level observations win; otherwise the known per-frame observations are used.
        List<ExternalMatchArchive.Observation> externalObservations(
                ExternalMatchArchive archive, String field, int side) {
            // Unknown match-level values fall through to the frames, so a field recorded for only
            // some frames gives a partial list. The result may be empty but is never null.
            ExternalMatchArchive.Observation match = archive.statistics.get(field, side);
            if (match.known()) return Collections.singletonList(match);
            ArrayList<ExternalMatchArchive.Observation> frameObservations = new ArrayList<>();
            for (ExternalMatchArchive.FrameResult frame : archive.frames) {
                ExternalMatchArchive.Observation observation = frame.statistics.get(field, side);
                if (observation.known()) frameObservations.add(observation);
            }
            return frameObservations;
        }

        long externalSum(ExternalMatchArchive archive, String field, int side) {
            List<ExternalMatchArchive.Observation> values =
                    externalObservations(archive, field, side);
            if (values.isEmpty()) return -1;
            long total = 0;
            for (ExternalMatchArchive.Observation value : values) total += value.number();
            return total;
        }

        /**
         * An external archive counts as a single and as external even when ineligible. Results
         * come from the archive's outcome string and winner index, and frame points only from
         * frames with both scores. Break data comes from the "highestBreak" and "breaks"
         * observations. Local-only statistics such as fouls, timing and pot rates stay untouched,
         * so their known counters do not rise for these matches.
         */
        void addExternal(ExternalMatchArchive archive, int side, boolean eligible) {
            singles++; externalMatches++; if (!eligible) { excludedMatches++; return; }
            finished++;
            framesWon += archive.framesWon(side);
            framesLost += archive.framesWon(1 - side);
            if ("DRAW".equals(archive.outcome)) draws++;
            else if (archive.winner == side) wins++;
            else if (archive.winner == 1 - side) losses++;
            else noResult++;
            int deciding = archive.decidingWinner();
            if (deciding != -2) {
                decidingKnownMatches++;
                if (deciding == side) decidingWon++;
                else if (deciding == 1 - side) decidingLost++;
            }
            // A match is partial if the archive's frame results are incomplete or if any frame
            // holds only a result.
            boolean matchPartial = !archive.frameResultsComplete;
            for (ExternalMatchArchive.FrameResult frame : archive.frames)
                matchPartial |= frame.resultOnly;
            if (matchPartial) externalPartialMatches++;
            for (ExternalMatchArchive.FrameResult frame : archive.frames) {
                // Result-only frames and frames with a negative score add no points and are not
                // counted in knownPointFrames.
                if (frame.resultOnly || frame.score0 < 0 || frame.score1 < 0) continue;
                knownFramePoints += frame.score(side); knownPointFrames++;
            }
            List<ExternalMatchArchive.Observation> highestValues =
                    externalObservations(archive, "highestBreak", side);
            if (!highestValues.isEmpty()) {
                highestKnownMatches++;
                for (ExternalMatchArchive.Observation value : highestValues) {
                    // External highest breaks carry no ball breakdown. A new record therefore
                    // clears highestBreakBalls instead of keeping a breakdown from another match.
                    if (value.number() > highestBreak) {
                        highestBreak = value.number();
                        highestBreakBalls = null;
                    }
                }
            }
            List<ExternalMatchArchive.Observation> breaks =
                    externalObservations(archive, "breaks", side);
            // Observations marked complete above their threshold are left out of the flat external
            // list; every other observation contributes all its entries.
            if (!breaks.isEmpty()) externalBreakObservationMatches++;
            for (ExternalMatchArchive.Observation value : breaks) {
                if (((ExternalMatchArchive.Breaks) value.value).completeAboveThreshold) continue;
                for (ExternalMatchArchive.BreakEntry entry :
                        ((ExternalMatchArchive.Breaks) value.value).entries) {
                    externalRecordedBreakValues.add(entry.points);
                }
            }
            // For each threshold an observation does not cover, its count goes to
            // additionalRecordedBreaks instead of the main counter. For example, an observation
            // covering 50 but not 30 adds count(30) to additionalRecordedBreaks[0]. The next loop
            // then adds its count(50) to breaks50.
            for (ExternalMatchArchive.Observation value : breaks) {
                ExternalMatchArchive.Breaks parsed =
                        (ExternalMatchArchive.Breaks) value.value;
                int[] thresholds = {30, 50, 100};
                for (int i = 0; i < thresholds.length; i++) {
                    int threshold = thresholds[i];
                    if (!parsed.covers(threshold))
                        additionalRecordedBreaks[i] += parsed.count(threshold);
                }
            }
            // For each threshold only the observations that cover it are summed. The threshold
            // becomes known for this match if at least one does, and its entries at or above the
            // threshold feed the matching value list.
            int[] thresholds = {30, 50, 100};
            for (int i = 0; i < thresholds.length; i++) {
                int threshold = thresholds[i];
                ArrayList<Integer> values = new ArrayList<>();
                long count = 0;
                boolean known = false;
                for (ExternalMatchArchive.Observation value : breaks) {
                    ExternalMatchArchive.Breaks parsed =
                            (ExternalMatchArchive.Breaks) value.value;
                    if (!parsed.covers(threshold)) continue;
                    known = true;
                    count += parsed.count(threshold);
                    for (ExternalMatchArchive.BreakEntry entry : parsed.entries) {
                        if (entry.points >= threshold) values.add(entry.points);
                    }
                }
                // A threshold that no observation covers leaves its known counters alone.
                // breakList and recordedBreakCountsPartial then treat this match as lacking that
                // data.
                if (!known) continue;
                if (i == 0) {
                    break30KnownMatches++; break30ListKnown++; breaks30 += count;
                    breaks30Values.addAll(values);
                } else if (i == 1) {
                    break50KnownMatches++; break50ListKnown++; breaks50 += count;
                    breaks50Values.addAll(values);
                } else {
                    break100KnownMatches++; break100ListKnown++; breaks100 += count;
                    breaks100Values.addAll(values);
                }
            }
        }
    }

    /**
     * Immutable snapshot of a Counter: arrays are cloned, lists are copied, and the completed and
     * external break lists are sorted highest first. Its methods derive display values and return
     * -1 or null when the needed data was never known.
     */
    public static final class Totals {
        public final long singles;
        public final long doubles;
        public final long finished;
        public final long wins;
        public final long losses;
        public final long draws;
        public final long noResult;
        public final long knownMatches;
        public final long excludedMatches;
        public final long framesWon;
        public final long framesLost;
        public final long pointsPotted;
        public final long ballsPotted;
        public final long fouls;
        public final long foulPointsReceived;
        public final long penalties;
        public final long highestBreak;
        public final long[] highestBreakBalls;
        public final long breaks50;
        public final long breaks100;
        public final long visits;
        public final long measuredShots;
        public final long estimatedShots;
        public final long shotMillis;
        public final long tableMillis;
        public final long opponentTableMillis;
        public final long breakKnownMatches;
        public final long timingKnownMatches;
        public final long tableKnownMatches;
        public final long recordedShots;
        public final long breaks30;
        public final long breakPoints;
        public final long singleReds;
        public final long singleRedKnownMatches;
        public final long potAttempts;
        public final long potSuccesses;
        public final long potSuccessKnownMatches;
        public final long comeback;
        public final long comebackKnownMatches;
        public final long knownFramePoints;
        public final long knownPointFrames;
        public final long foulPointsConceded;
        public final long foulAverageAttempts;
        public final long frameBalls;
        public final long[] frameBallsByColour;
        public final long ballKnownMatches;
        public final long[] ballsByColour;
        public final long safetyAttempts;
        public final long safetySuccesses;
        public final long safetyKnownMatches;
        public final long frameBallKnownMatches;
        public final long pointsKnownMatches;
        public final long ballsKnownMatches;
        public final long highestKnownMatches;
        public final long foulKnownMatches;
        public final long shotsKnownMatches;
        public final long break30KnownMatches;
        public final long break50KnownMatches;
        public final long break100KnownMatches;
        public final long blueAttempts;
        public final long bluePots;
        public final long blueKnownMatches;
        public final long respottedBlackWins;
        public final long respottedBlackLosses;
        public final long respottedBlackKnownMatches;
        public final long decidingWon;
        public final long decidingLost;
        public final long decidingKnownMatches;
        public final long externalMatches;
        public final long externalPartialMatches;
        private final long externalBreakObservationMatches;
        private final long[] additionalRecordedBreaks;
        public final List<Integer> externalRecordedBreakValues;
        public final long breakOffAttempts;
        public final long breakOffSuccesses;
        public final long breakOffKnownMatches;
        public final long totalAttempts;
        public final long totalSuccesses;
        public final long totalKnownMatches;
        private final long break30ListKnown;
        private final long break50ListKnown;
        private final long break100ListKnown;
        private final List<Integer> breaks30Values;
        private final List<Integer> breaks50Values;
        private final List<Integer> breaks100Values;
        private final long tablePairKnownMatches;
        private final long tablePairMillis;
        private final long tablePairOpponentMillis;
        public final long breakListKnownMatches;
        public final List<Integer> completedBreakValues;

        private Totals(Counter c) {
            knownFramePoints = c.knownFramePoints;
            knownPointFrames = c.knownPointFrames;
            externalBreakObservationMatches = c.externalBreakObservationMatches;
            additionalRecordedBreaks = c.additionalRecordedBreaks.clone();
            ArrayList<Integer> sortedExternal = new ArrayList<>(c.externalRecordedBreakValues);
            sortedExternal.sort(Collections.reverseOrder());
            externalRecordedBreakValues = Collections.unmodifiableList(sortedExternal);
            pointsKnownMatches = c.pointsKnownMatches;
            ballsKnownMatches = c.ballsKnownMatches;
            highestKnownMatches = c.highestKnownMatches;
            foulKnownMatches = c.foulKnownMatches;
            shotsKnownMatches = c.shotsKnownMatches;
            break30KnownMatches = c.break30KnownMatches;
            break50KnownMatches = c.break50KnownMatches;
            break100KnownMatches = c.break100KnownMatches;
            externalMatches = c.externalMatches;
            externalPartialMatches = c.externalPartialMatches;
            break30ListKnown = c.break30ListKnown;
            break50ListKnown = c.break50ListKnown;
            break100ListKnown = c.break100ListKnown;
            breaks30Values = Collections.unmodifiableList(new ArrayList<>(c.breaks30Values));
            breaks50Values = Collections.unmodifiableList(new ArrayList<>(c.breaks50Values));
            breaks100Values = Collections.unmodifiableList(new ArrayList<>(c.breaks100Values));
            tablePairKnownMatches = c.tablePairKnownMatches;
            tablePairMillis = c.tablePairMillis;
            tablePairOpponentMillis = c.tablePairOpponentMillis;
            breakListKnownMatches = c.breakListKnownMatches;
            ArrayList<Integer> sorted = new ArrayList<>(c.completedBreakValues);
            sorted.sort(Collections.reverseOrder());
            completedBreakValues = Collections.unmodifiableList(sorted);
            singles = c.singles;
            doubles = c.doubles;
            finished = c.finished;
            wins = c.wins;
            losses = c.losses;
            draws = c.draws;
            noResult = c.noResult;
            knownMatches = c.knownMatches;
            excludedMatches = c.excludedMatches;
            framesWon = c.framesWon;
            framesLost = c.framesLost;
            pointsPotted = c.pointsPotted;
            ballsPotted = c.ballsPotted;
            fouls = c.fouls;
            foulPointsReceived = c.foulPointsReceived;
            penalties = c.penalties;
            highestBreak = c.highestBreak;
            breaks50 = c.breaks50;
            breaks100 = c.breaks100;
            visits = c.visits;
            measuredShots = c.measuredShots;
            estimatedShots = c.estimatedShots;
            shotMillis = c.shotMillis;
            tableMillis = c.tableMillis;
            breakKnownMatches = c.breakKnownMatches;
            timingKnownMatches = c.timingKnownMatches;
            tableKnownMatches = c.tableKnownMatches;
            recordedShots = c.recordedShots;
            breaks30 = c.breaks30;
            singleReds = c.singleReds;
            singleRedKnownMatches = c.singleRedKnownMatches;
            potAttempts = c.potAttempts;
            potSuccesses = c.potSuccesses;
            potSuccessKnownMatches = c.potSuccessKnownMatches;
            foulAverageAttempts = c.foulAverageAttempts;
            foulPointsConceded = c.foulPointsConceded;
            frameBalls = c.frameBalls;
            frameBallKnownMatches = c.frameBallKnownMatches;
            frameBallsByColour = c.frameBallsByColour.clone();
            safetyAttempts = c.safetyAttempts;
            safetySuccesses = c.safetySuccesses;
            safetyKnownMatches = c.safetyKnownMatches;
            breakOffAttempts = c.breakOffAttempts;
            breakOffSuccesses = c.breakOffSuccesses;
            breakOffKnownMatches = c.breakOffKnownMatches;
            totalAttempts = c.totalAttempts;
            totalSuccesses = c.totalSuccesses;
            totalKnownMatches = c.totalKnownMatches;
            blueAttempts = c.blueAttempts;
            bluePots = c.bluePots;
            blueKnownMatches = c.blueKnownMatches;
            respottedBlackWins = c.respottedBlackWins;
            respottedBlackLosses = c.respottedBlackLosses;
            respottedBlackKnownMatches = c.respottedBlackKnownMatches;
            decidingWon = c.decidingWon;
            decidingLost = c.decidingLost;
            decidingKnownMatches = c.decidingKnownMatches;
            breakPoints = c.breakPoints;
            comeback = c.comeback;
            comebackKnownMatches = c.comebackKnownMatches;
            opponentTableMillis = c.opponentTableMillis;
            ballKnownMatches = c.ballKnownMatches;
            ballsByColour = c.ballsByColour.clone();
            highestBreakBalls = c.highestBreakBalls == null ? null : c.highestBreakBalls.clone();
        }

        public long matches() { return singles + doubles; }
        public long recordedBreakCount(int minimum) {
            int index = minimum == 30 ? 0 : minimum == 50 ? 1 : 2;
            // Any minimum other than 30 or 50 reads the 100 bucket. For example, minimum 50 gives
            // breaks50 plus the uncovered external count at index 1.
            return (index == 0 ? breaks30 : index == 1 ? breaks50 : breaks100) +
                    additionalRecordedBreaks[index];
        }
        public boolean recordedBreakCountAvailable(int minimum) {
            // Any external break observation makes every threshold count available. Otherwise the
            // threshold's own known-match count decides.
            long available = externalBreakObservationMatches > 0 ? 1 : minimum == 30
                    ? break30KnownMatches : minimum == 50
                    ? break50KnownMatches : break100KnownMatches;
            return available > 0;
        }
        public boolean recordedBreakCountsPartial() {
            // Flagged only when external matches are present and at least one finished match did
            // not supply a count for one of the three thresholds.
            return externalMatches > 0 && (break30KnownMatches < finished ||
                    break50KnownMatches < finished || break100KnownMatches < finished);
        }
        /**
         * Values come from the already descending external list and are joined with " · ". An
         * empty string means none reach the minimum.
         */
        public String recordedExternalBreakList(int minimum) {
            StringBuilder builder = new StringBuilder();
            for (int value : externalRecordedBreakValues) {
                if (value < minimum) continue;
                if (builder.length() > 0) builder.append(" · ");
                builder.append(value);
            }
            return builder.toString();
        }
        public long decided() { return wins + losses + draws; }
        /**
         * Returns null when the list cannot be complete. With external matches, the per-threshold
         * lists are used, and every match that supplied the count must also have supplied a list.
         * Otherwise every known match must have a recorded break list, and the sorted completed
         * breaks are filtered by the minimum. An empty string means the list is known and empty.
         */
        public String breakList(int minimum) {
            if (externalMatches != 0) {
                long knownMatches = minimum == 30 ? break30KnownMatches :
                        minimum == 50 ? break50KnownMatches : break100KnownMatches;
                long listKnown = minimum == 30 ? break30ListKnown :
                        minimum == 50 ? break50ListKnown : break100ListKnown;
                if (knownMatches == 0 || listKnown != knownMatches) return null;
                List<Integer> source = minimum == 30 ? breaks30Values :
                        minimum == 50 ? breaks50Values : breaks100Values;
                ArrayList<Integer> values = new ArrayList<>(source);
                values.sort(Collections.reverseOrder());
                StringBuilder builder = new StringBuilder();
                for (Integer value : values) {
                    if (builder.length() > 0) builder.append(" · ");
                    builder.append(value);
                }
                return builder.toString();
            }
            // Here knownMatches is the field, because the local of the same name is scoped to the
            // block above.
            if (this.knownMatches == 0 || breakListKnownMatches != knownMatches) return null;
            StringBuilder builder = new StringBuilder();
            for (int value : completedBreakValues) {
                if (value < minimum) continue;
                if (builder.length() > 0) builder.append(" · ");
                builder.append(value);
            }
            return builder.toString();
        }
        public boolean totalBallBreakdownAvailable() {
            // The colour breakdown is offered only when every match with ball totals also has
            // per-colour credits.
            return ballsKnownMatches > 0 && ballKnownMatches == ballsKnownMatches;
        }
        public long averageShotMillis() {
            // Integer division of total milliseconds by measured shots; -1 when no shot was
            // measured.
            return measuredShots == 0 ? -1 : shotMillis / measuredShots;
        }
        public long potSuccessPercent() {
            // Rounded percentage: 7 pots from 9 attempts gives 77.8, returned as 78. Returns -1
            // without attempts.
            return potAttempts == 0 ? -1 : Math.round(potSuccesses * 100d / potAttempts);
        }
        public double averageFoulPoints() {
            return foulAverageAttempts == 0 ? -1 :
                    (double) foulPointsConceded / (double) foulAverageAttempts;
        }
        public double averageFramePoints() {
            return knownPointFrames == 0 ? -1 :
                    (double) knownFramePoints / (double) knownPointFrames;
        }
        public long tablePercent() {
            // Share of the combined table time. For example, 30 000 ms against the opponent's 20
            // 000 ms gives 60. Returns -1 when nothing is known or both times are zero.
            long pair = tablePairMillis + tablePairOpponentMillis;
            return tablePairKnownMatches == 0 || pair == 0
                    ? -1 : Math.round(tablePairMillis * 100d / pair);
        }
    }

    /**
     * Missing arrays and out-of-range indices read as 0, and negative entries are clamped to 0. A
     * short or absent array therefore never changes a total.
     */
    private static long value(int[] values, int index) {
        return values == null || values.length <= index ? 0 : Math.max(0, values[index]);
    }

    private static long value(long[] values, int index) {
        return values == null || values.length <= index ? 0 : Math.max(0, values[index]);
    }

    /**
     * Returns the archive's numeric match id only when the archive is date-only and its source
     * namespace and archive and decision digests equal fixed values; otherwise it returns -1. The
     * pattern allows at most 18 digits, which always fit in a long, so the parse does not fail for
     * ids that pass.
     */
    private static long verifiedSourceOrdinal(ExternalMatchArchive archive) {
        if (archive == null || !"DATE_ONLY".equals(archive.precision) ||
                !"snookeron.com/matches".equals(archive.sourceNamespace) ||
                !"f6946f74b7b9b7ad0b2ba6eae12c66a48a3765b1890ab31a83e43482d89cd406"
                        .equals(archive.sourceArchiveSha256) ||
                (!"cb2508a8c9ababc20ce14a3461af9d2d62e6acb4261c7eda752e3fda87346a64"
                        .equals(archive.decisionsSha256) &&
                        !"0461d036443df8818c18c0ce9bcbab8dd07e0539b00e833e9b480cdfbbcbb6f6"
                        .equals(archive.decisionsSha256)) ||
                !archive.sourceMatchId.matches("[0-9]{1,18}")) {
            return -1;
        }
        try { return Long.parseLong(archive.sourceMatchId); }
        catch (NumberFormatException impossible) { return -1; }
    }

    /**
     * One finished match placed on a timeline for winning-run estimation; side is the left
     * player's index in this match. start and end bound when the match happened. For local
     * sessions both are the last event instant, for timed archives the end instant, and for
     * date-only archives the whole calendar day. ordinal orders verified archives within one day.
     */
    private static final class RunEntry {
        final SyncStore.SessionInfo match; final int side;
        final long start; final long end; final long ordinal;

        RunEntry(SyncStore.SessionInfo match, int side) {
            this.match = match; this.side = side;
            ExternalMatchArchive archive = match.externalArchive;
            long rankedStart;
            long rankedEnd;
            if (archive == null) {
                rankedStart = match.lastEventMs;
                rankedEnd = rankedStart;
            } else if (archive.endedAtMs == null || archive.endedAtMs <= 0) {
                // Date-only archives span the whole calendar day.
                rankedStart = archive.calendarSortKey();
                // Calendar adds one day in the default time zone, so the span still ends one
                // millisecond before the same local time on the next day when that day is not 24
                // hours long.
                Calendar interval = Calendar.getInstance();
                interval.setTimeInMillis(rankedStart);
                interval.add(Calendar.DATE, 1);
                rankedEnd = interval.getTimeInMillis() - 1;
            } else {
                rankedStart = archive.endedAtMs;
                rankedEnd = rankedStart;
            }
            // A missing or non-positive time makes the interval unbounded. Such an entry then
            // overlaps every other one, and its position is left open.
            start = rankedStart <= 0 ? Long.MIN_VALUE : rankedStart;
            end = rankedStart <= 0 ? Long.MAX_VALUE : rankedEnd;
            ordinal = verifiedSourceOrdinal(archive);
        }
    }

    public static final class WinningRuns {
        public final long leftMatchesMin;
        public final long leftMatchesMax;
        public final long rightMatchesMin;
        public final long rightMatchesMax;
        public final long leftFramesMin;
        public final long leftFramesMax;
        public final long rightFramesMin;
        public final long rightFramesMax;
        public final long matchesKnown;
        public final long framesKnown;
        public final long leftMatches;
        public final long rightMatches;
        public final long leftFrames;
        public final long rightFrames;

        /**
         * Entries are sorted by start and then session id, the order runBounds needs to group
         * overlapping intervals. Exact counts are published only when both players' bounds are
         * exact. Otherwise matchesKnown or framesKnown is 0 and the matching single values fall
         * back to 0.
         */
        private WinningRuns(List<RunEntry> entries) {
            entries.sort(Comparator
                    .comparingLong((RunEntry entry) -> entry.start)
                    .thenComparing(entry -> entry.match.id));
            RunBounds leftMatchBounds = runBounds(entries, false, 0);
            RunBounds rightMatchBounds = runBounds(entries, false, 1);
            RunBounds leftFrameBounds = runBounds(entries, true, 0);
            RunBounds rightFrameBounds = runBounds(entries, true, 1);
            leftMatchesMin = leftMatchBounds.low; leftMatchesMax = leftMatchBounds.high;
            rightMatchesMin = rightMatchBounds.low; rightMatchesMax = rightMatchBounds.high;
            leftFramesMin = leftFrameBounds.low; leftFramesMax = leftFrameBounds.high;
            rightFramesMin = rightFrameBounds.low; rightFramesMax = rightFrameBounds.high;
            matchesKnown = leftMatchBounds.exact() && rightMatchBounds.exact() ? entries.size() : 0;
            long knownFrameTotal = 0;
            for (RunEntry entry : entries) {
                // Matches without frame totals for both sides are left out of the frame total.
                if (MatchStatistics.pair(entry.match.state.framesWon)) {
                    knownFrameTotal += (long) entry.match.state.framesWon[0] +
                            entry.match.state.framesWon[1];
                }
            }
            framesKnown = leftFrameBounds.exact() && rightFrameBounds.exact() ? knownFrameTotal : 0;
            leftMatches = matchesKnown > 0 ? leftMatchBounds.low : 0;
            rightMatches = matchesKnown > 0 ? rightMatchBounds.low : 0;
            leftFrames = framesKnown > 0 ? leftFrameBounds.low : 0;
            rightFrames = framesKnown > 0 ? rightFrameBounds.low : 0;
        }

        public String matchRun(int side) {
            return runText(side == 0 ? leftMatchesMin : rightMatchesMin,
                    side == 0 ? leftMatchesMax : rightMatchesMax);
        }
        public String frameRun(int side) {
            return runText(side == 0 ? leftFramesMin : rightFramesMin,
                    side == 0 ? leftFramesMax : rightFramesMax);
        }
        private static String runText(long low, long high) {
            // A negative low means unknown and shows a dash. Equal bounds show one number;
            // otherwise a range such as "3–5" is shown.
            return low < 0 ? "—" : low == high ? Long.toString(low) : low + "–" + high;
        }
    }

    /**
     * Range of the longest run over the orderings considered: low is the smallest possible longest
     * run and high the largest.
     */
    private static final class RunBounds {
        final long low; final long high;
        RunBounds(long low, long high) { this.low = low; this.high = high; }
        boolean exact() { return low >= 0 && low == high; }
    }

    /**
     * Run profile of one match's outcomes for one side: total length, wins at the start, wins at
     * the end and longest streak. For outcomes [0, 0, 1, 0] and side 0 this gives length 4, prefix
     * 2, suffix 1 and peak 2. Equal shapes act the same in runBounds, so equals and hashCode let
     * sets drop duplicates.
     */
    private static final class RunShape {
        final long length; final long prefix; final long suffix; final long peak;
        RunShape(int[] outcomes, int side) {
            length = outcomes.length;
            long prefixRun = 0; long suffixRun = 0;
            long currentRun = 0; long peakRun = 0;
            for (int outcome : outcomes) {
                if (outcome == side) currentRun++; else currentRun = 0;
                peakRun = Math.max(peakRun, currentRun);
            }
            while (prefixRun < length && outcomes[(int) prefixRun] == side) prefixRun++;
            while (suffixRun < length && outcomes[(int) (length - 1 - suffixRun)] == side)
                suffixRun++;
            prefix = prefixRun; suffix = suffixRun; peak = peakRun;
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof RunShape)) return false;
            RunShape shape = (RunShape) other;
            return length == shape.length && prefix == shape.prefix &&
                    suffix == shape.suffix && peak == shape.peak;
        }
        @Override public int hashCode() { return Objects.hash(length, prefix, suffix, peak); }
    }

    /**
     * Work allowance shared by every frameShapes call within one runBounds call. take refuses a
     * cost larger than what is left, and then deducts nothing.
     */
    private static final class ShapeBudget {
        long remaining = 2_000_000;
        boolean take(long cost) {
            if (cost > remaining) return false;
            remaining -= cost; return true;
        }
    }

    // Fills every open slot (-1) with each possible distribution of the remaining frame wins.
    private static void collectShapes(int[] values, int index, int zeros, int ones,
                                      int side, Set<RunShape> result) {
        while (index < values.length && values[index] >= 0) index++;
        // Backtracking search. Each open slot tries 0 and then 1 while wins of that kind remain,
        // and the slot is reset to -1 on the way back, so the shared array ends the call
        // unchanged. A branch that reaches an open slot with no wins left of either kind adds
        // nothing.
        if (index == values.length) {
            result.add(new RunShape(values, side));
            return;
        }
        if (zeros > 0) {
            values[index] = 0;
            collectShapes(values, index + 1, zeros - 1, ones, side, result);
        }
        if (ones > 0) {
            values[index] = 1;
            collectShapes(values, index + 1, zeros, ones - 1, side, result);
        }
        values[index] = -1;
    }

    /**
     * Lists every distinct RunShape a match's frame sequence could have for the given player.
     * Known frame winners come from the archive or from a complete local history, and conflicting
     * or out-of-range data leaves every frame open. Returns null when frame totals are missing,
     * more than 1024 frames were played, the open orderings exceed 512 or the budget runs out.
     * runBounds then falls back to conservative bounds.
     */
    private static List<RunShape> frameShapes(RunEntry entry, int side, ShapeBudget budget) {
        MatchEngine.State state = entry.match.state;
        if (!MatchStatistics.pair(state.framesWon)) return null;
        long total = (long) state.framesWon[0] + state.framesWon[1];
        if (total > 1024) return null;
        long detailCount = entry.match.externalArchive != null
                ? entry.match.externalArchive.frames.size()
                : state.completedFrames == null ? 0 : state.completedFrames.length;
        // The first charge covers reading the frame details and building the frame array.
        if (!budget.take(detailCount + total * 3)) return null;
        int[] frames = new int[(int) total];
        Arrays.fill(frames, -1);
        boolean consistent = true;
        if (entry.match.externalArchive != null) {
            for (ExternalMatchArchive.FrameResult frame :
                    entry.match.externalArchive.frames) {
                if (frame.number < 1 || frame.number > total) {
                    consistent = false;
                    break;
                }
                // Frames without a known winner stay open.
                if (frame.winner < 0 || frame.winner > 1) continue;
                // Two details naming different winners for the same frame make the whole detail
                // set unusable.
                if (frames[frame.number - 1] >= 0 &&
                        frames[frame.number - 1] != frame.winner) {
                    consistent = false;
                    break;
                }
                frames[frame.number - 1] = frame.winner;
            }
        } else if (entry.match.historyComplete && state.completedFrames != null) {
            for (MatchEngine.CompletedFrame frame : state.completedFrames) {
                if (frame == null || frame.number < 1 || frame.number > total ||
                        frame.winner < 0 || frame.winner > 1 ||
                        (frames[frame.number - 1] >= 0 &&
                                frames[frame.number - 1] != frame.winner)) {
                    consistent = false;
                    break;
                }
                frames[frame.number - 1] = frame.winner;
            }
        }
        // Known winners are subtracted from the totals. A negative remainder means the details
        // claim more wins than recorded, so the details are discarded as well.
        int[] remaining = state.framesWon.clone();
        if (consistent) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] >= 0) remaining[frames[i]]--;
            }
        }
        if (!consistent || remaining[0] < 0 || remaining[1] < 0) {
            Arrays.fill(frames, -1);
            remaining = state.framesWon.clone();
        }
        // Binomial count of the ways to place the remaining wins, built one factor at a time so it
        // can stop early. For 6 open frames split 4–2 it gives 6/1 × 5/2 = 15.
        double combinations = 1;
        int unknown = remaining[0] + remaining[1];
        int wins = Math.min(remaining[0], remaining[1]);
        for (int i = 1; i <= wins; i++) {
            combinations *= unknown - i + 1;
            combinations /= i;
            if (combinations > 512) return null;
        }
        // Each generated shape is charged for scanning its frame array plus a constant.
        long cost = (long) Math.ceil(combinations) * (total * 5 + 4);
        if (!budget.take(cost)) return null;
        LinkedHashSet<RunShape> result = new LinkedHashSet<>();
        // side 0 means the left player, so the target is translated to this match's own index, the
        // one frame winners use.
        collectShapes(frames, 0, remaining[0], remaining[1],
                side == 0 ? entry.side : 1 - entry.side, result);
        return new ArrayList<>(result);
    }

    /**
     * Strict ordering holds if left ended before right began, or if both are verified archives
     * from the same date and left's ordinal is smaller.
     */
    private static boolean before(RunEntry left, RunEntry right) {
        return left.end < right.start ||
                (left.ordinal >= 0 && right.ordinal >= 0 && left.ordinal < right.ordinal &&
                        left.match.externalArchive.date.equals(right.match.externalArchive.date));
    }

    /**
     * Fallback bounds that need no ordering. For matches, the longest run is at least 1 if any
     * match was won and at most the number of wins. For frames, each match forces a run of at
     * least played / (losses + 1), the ceiling of its wins over the gaps its losses create: 5 wins
     * and 1 loss give 6 / 2 = 3. Returns -1 bounds for no entries, no frames or any match lacking
     * frame totals.
     */
    private static RunBounds conservativeBounds(List<RunEntry> entries, boolean frames,
                                                int side) {
        if (entries.isEmpty()) return new RunBounds(-1, -1);
        long total = 0; long exactWinner = 0; long exactLongest = 0;
        for (RunEntry entry : entries) {
            MatchEngine.State state = entry.match.state;
            int entrySide = side == 0 ? entry.side : 1 - entry.side;
            if (frames) {
                if (!MatchStatistics.pair(state.framesWon)) return new RunBounds(-1, -1);
                long mine = state.framesWon[entrySide];
                long other = state.framesWon[1 - entrySide];
                long played = mine + other;
                total += played; exactWinner += mine;
                exactLongest = Math.max(exactLongest, played / (other + 1));
            } else {
                total++;
                if (!state.matchDraw && state.matchWinner == entrySide) {
                    exactWinner++; exactLongest = 1;
                }
            }
        }
        return total == 0 ? new RunBounds(-1, -1) : new RunBounds(exactLongest, exactWinner);
    }

    // Tracks, per trailing run length, the range of longest runs over all admissible orderings;
    // falls back to the conservative bounds when the search grows too large.
    private static RunBounds runBounds(List<RunEntry> entries, boolean frames, int side) {
        // A negative low from the fallback means runs are unknown, and no search can improve on
        // that.
        RunBounds conservative = conservativeBounds(entries, frames, side);
        if (conservative.low < 0) return conservative;
        // Each state maps the length of the run still open at the end of the sequence so far to
        // the bounds on the longest run seen. The search starts from an empty sequence, with open
        // run 0 and longest 0.
        Map<Long, RunBounds> states = new HashMap<>();
        states.put(0L, new RunBounds(0, 0));
        ShapeBudget budget = new ShapeBudget();
        long stateWork = 0;
        // Entries whose intervals overlap, directly or through a chain, form one group whose
        // internal order is uncertain. The groups themselves follow in fixed time order.
        for (int start = 0; start < entries.size();) {
            int groupEnd = start + 1;
            long groupEndTime = entries.get(start).end;
            while (groupEnd < entries.size() && entries.get(groupEnd).start <= groupEndTime) {
                groupEndTime = Math.max(groupEndTime, entries.get(groupEnd).end);
                groupEnd++;
            }
            List<RunEntry> group = new ArrayList<>(entries.subList(start, groupEnd));
            // Sorting by end, start, verified ordinal and id gives a candidate order. If each
            // neighbour is strictly before the next, the group has only that order and is
            // processed as a simple sequence.
            group.sort(Comparator.comparingLong((RunEntry entry) -> entry.end)
                    .thenComparingLong(entry -> entry.start)
                    .thenComparingLong(entry -> entry.ordinal >= 0
                            ? entry.ordinal : Long.MAX_VALUE)
                    .thenComparing(entry -> entry.match.id));
            boolean strictGroup = true;
            for (int i = 1; i < group.size(); i++) {
                if (!before(group.get(i - 1), group.get(i))) {
                    strictGroup = false;
                    break;
                }
            }
            if (strictGroup) {
                for (RunEntry entry : group) {
                    List<RunShape> shapes;
                    if (frames) {
                        shapes = frameShapes(entry, side, budget);
                    } else {
                        // Match outcomes are relative to the left player: 0 is a left win, 1 a
                        // right win and -1 a draw, which breaks both players' runs.
                        int outcome = entry.match.state.matchDraw ? -1
                                : entry.match.state.matchWinner == entry.side ? 0 : 1;
                        shapes = Collections.singletonList(new RunShape(
                                new int[]{outcome}, side));
                    }
                    // A null shape list means the frame search gave up, so the fallback is
                    // returned.
                    if (shapes == null) return conservative;
                    Map<Long, RunBounds> next = new HashMap<>();
                    for (Map.Entry<Long, RunBounds> state : states.entrySet()) {
                        for (RunShape shape : shapes) {
                            // Caps of 200 000 steps and 256 states keep the search cheap; hitting
                            // either returns the conservative bounds.
                            if (++stateWork > 200_000) return conservative;
                            // A shape made entirely of this side's wins extends the open run; any
                            // other shape closes it and leaves its suffix open. The new longest
                            // run is the largest of the previous bound, the shape's peak, and the
                            // open run joined to the shape's prefix. For open run 2 and shape [0,
                            // 0, 1] for side 0, localMax = max(2, 2 + 2) = 4 and the new open run
                            // is 0.
                            long successor = shape.prefix == shape.length
                                    ? state.getKey() + shape.length : shape.suffix;
                            long localMax = Math.max(shape.peak,
                                    state.getKey() + shape.prefix);
                            long min = Math.max(state.getValue().low, localMax);
                            long max = Math.max(state.getValue().high, localMax);
                            RunBounds old = next.get(successor);
                            // Orderings that reach the same open run are merged by widening their
                            // bounds, which keeps at most one state per run length.
                            next.put(successor, old == null ? new RunBounds(min, max) :
                                    new RunBounds(Math.min(old.low, min), Math.max(old.high, max)));
                            if (next.size() > 256) return conservative;
                        }
                    }
                    states = next;
                }
                start = groupEnd;
                continue;
            }
            // Groups with more than one possible order are solved over subsets of placed entries,
            // which is only feasible for small groups.
            int span = groupEnd - start;
            if (span > 12) return conservative;
            int[] blockers = new int[span];
            List<List<RunShape>> shapeOptions = new ArrayList<>();
            for (int i = 0; i < span; i++) {
                RunEntry entry = entries.get(start + i);
                // blockers[i] marks the entries that must come before entry i.
                for (int j = 0; j < span; j++) {
                    if (i != j && before(entries.get(start + j), entry))
                        blockers[i] |= 1 << j;
                }
                List<RunShape> shapes;
                if (frames) {
                    shapes = frameShapes(entry, side, budget);
                } else {
                    int outcome = entry.match.state.matchDraw ? -1
                            : entry.match.state.matchWinner == entry.side ? 0 : 1;
                    shapes = Collections.singletonList(new RunShape(
                            new int[]{outcome}, side));
                }
                if (shapes == null) return conservative;
                shapeOptions.add(shapes);
            }
            // subsets[mask] holds the states after placing exactly the entries in mask, in any
            // allowed order. Adding a bit only increases the mask, so counting upwards visits
            // every mask after all of its predecessors. An entry can be placed only once all its
            // blockers are placed.
            int subsetCount = 1 << span;
            List<Map<Long, RunBounds>> subsets = new ArrayList<>(
                    Collections.nCopies(subsetCount, null));
            subsets.set(0, states);
            for (int used = 0; used < subsetCount - 1; used++) {
                Map<Long, RunBounds> current = subsets.get(used);
                if (current == null) continue;
                for (int choice = 0; choice < span; choice++) {
                    int bit = 1 << choice;
                    if ((used & bit) != 0 || (used & blockers[choice]) != blockers[choice])
                        continue;
                    int resultUsed = used | bit;
                    Map<Long, RunBounds> next = subsets.get(resultUsed);
                    if (next == null) {
                        next = new HashMap<>();
                        subsets.set(resultUsed, next);
                    }
                    for (Map.Entry<Long, RunBounds> state : current.entrySet()) {
                        for (RunShape shape : shapeOptions.get(choice)) {
                            if (++stateWork > 200_000) return conservative;
                            long successor = shape.prefix == shape.length
                                    ? state.getKey() + shape.length : shape.suffix;
                            long localMax = Math.max(shape.peak,
                                    state.getKey() + shape.prefix);
                            long min = Math.max(state.getValue().low, localMax);
                            long max = Math.max(state.getValue().high, localMax);
                            RunBounds old = next.get(successor);
                            next.put(successor, old == null ? new RunBounds(min, max) :
                                    new RunBounds(Math.min(old.low, min), Math.max(old.high, max)));
                            if (next.size() > 256) return conservative;
                        }
                    }
                }
            }
            // If the full mask was never reached, no ordering meets the constraints and the
            // fallback is used.
            states = subsets.get(subsetCount - 1);
            if (states == null) return conservative;
            start = groupEnd;
        }
        // The result spans all open-run states: the smallest possible longest run and the largest.
        long explicitMin = Long.MAX_VALUE; long explicitMax = 0;
        for (RunBounds bounds : states.values()) {
            explicitMin = Math.min(explicitMin, bounds.low);
            explicitMax = Math.max(explicitMax, bounds.high);
        }
        return new RunBounds(explicitMin, explicitMax);
    }

    /**
     * Head-to-head view for an ordered pair, with left as side 0 in every key and total. Score
     * keys read "left–right". Outcome keys prefix them with 0 for a left win, 1 for a right win or
     * D for a draw.
     */
    public static final class HeadToHead {
        public final Profile left;
        public final Profile right;
        public final Totals leftTotals;
        public final Totals rightTotals;
        public final List<SyncStore.SessionInfo> matches;
        public final WinningRuns winningRuns;
        public final Map<String, Integer> scoreFrequencies;
        public final Map<String, Integer> outcomeFrequencies;

        /**
         * Highest frequency among the outcome keys; 0 when no match qualified.
         */
        public int commonScoreCount() {
            int best = 0;
            for (int count : outcomeFrequencies.values()) best = Math.max(best, count);
            return best;
        }
        public String mostCommonScore() {
            String outcome = commonOutcome(outcomeFrequencies, left.name, right.name);
            // substring(2) drops the outcome prefix and separator, leaving only the score.
            return outcome == null ? "—" : outcome.substring(2);
        }
        public String commonScoreWinner() {
            String outcome = commonOutcome(outcomeFrequencies, left.name, right.name);
            if (outcome == null) return "";
            // Returns the winner's display name for the most common outcome, "DRAW" for a draw,
            // and an empty string when nothing qualified.
            if (outcome.charAt(0) == '0') return left.name;
            if (outcome.charAt(0) == '1') return right.name;
            return "DRAW";
        }

        private HeadToHead(Profile left, Profile right, Counter leftCounter, Counter rightCounter,
                List<SyncStore.SessionInfo> matches, Map<String, Integer> scoreCounts,
                Map<String, Integer> outcomeFrequencies, WinningRuns winningRuns) {
            this.left = left; this.right = right;
            leftTotals = new Totals(leftCounter); rightTotals = new Totals(rightCounter);
            this.matches = Collections.unmodifiableList(matches);
            this.winningRuns = winningRuns;
            // Both maps are copied into sorted maps, so commonOutcome scans their keys in a fixed
            // order.
            this.scoreFrequencies = Collections.unmodifiableMap(new TreeMap<>(scoreCounts));
            this.outcomeFrequencies = Collections.unmodifiableMap(new TreeMap<>(outcomeFrequencies));
        }
    }

    /**
     * One player's presence in a session. individual is false for doubles and for sessions where
     * both sides resolve to the same player; such appearances are left out of outcome frequencies.
     */
    public static final class Appearance {
        public final SyncStore.SessionInfo match;
        public final int side;
        public final boolean individual;

        private Appearance(SyncStore.SessionInfo match, int side, boolean individual) {
            this.match = match; this.side = side; this.individual = individual;
        }
    }

    // Outcome keys have the form "<outcome>|<score>"; ties in frequency are broken by compareCommonOutcome.
    private static String commonOutcome(Map<String, Integer> counts,
                                        String left, String right) {
        // The -1 start lets the first entry win. Later entries replace it only with a higher
        // count, or with an equal count that compareCommonOutcome ranks higher. Returns null for
        // an empty map.
        String selected = null; int selectedCount = -1;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > selectedCount ||
                    (entry.getValue() == selectedCount &&
                    compareCommonOutcome(entry.getKey(), selected, left, right) > 0)) {
                selected = entry.getKey(); selectedCount = entry.getValue();
            }
        }
        return selected;
    }

    /**
     * Parses the "a–b" part after the two-character prefix, split on the en dash.
     */
    private static int[] outcomeScore(String outcome) {
        int[] score = new int[2];
        String[] parts = outcome.substring(2).split("–");
        score[0] = Integer.parseInt(parts[0]); score[1] = Integer.parseInt(parts[1]);
        return score;
    }

    /**
     * Tie-break key where the smaller value wins. In head-to-head keys it is the normalised name
     * of the winning player. In profile keys wins ("0") come before losses ("1"). Draws map to the
     * highest character, so they rank last.
     */
    private static String outcomeIdentity(String outcome, String left, String right) {
        char first = outcome.charAt(0);
        return first == '0' ? key(left) : first == '1' ? key(right) : first == 'W' ? "0"
                : first == 'L' ? "1" : "\uffff";
    }

    /**
     * Picks the score half that belongs to the outcome's subject. Index 0 is used for a left win
     * or W, and index 1 for a right win or L. For draws the half of the side whose name sorts
     * first by key is used.
     */
    private static int outcomeOwnScore(String outcome, int[] score,
                                       String left, String right) {
        char first = outcome.charAt(0);
        return score[first != '0' && first != 'W' && (first == '1' || first == 'L' ||
                key(left).compareTo(key(right)) > 0) ? 1 : 0];
    }

    /**
     * Returns a positive value when outcome should replace best. It checks a higher top score
     * first, then a higher lower score, then the smaller identity from outcomeIdentity, then a
     * higher own score. For example "W|4–2" beats "W|4–1" on the second check.
     */
    private static int compareCommonOutcome(String outcome, String best,
                                            String left, String right) {
        if (best == null) return 1;
        int[] score = outcomeScore(outcome), selected = outcomeScore(best);
        int result = Integer.compare(Math.max(score[0], score[1]),
                Math.max(selected[0], selected[1]));
        if (result != 0) return result;
        result = Integer.compare(Math.min(score[0], score[1]), Math.min(selected[0], selected[1]));
        if (result != 0) return result;
        result = outcomeIdentity(best, left, right).compareTo(outcomeIdentity(outcome, left, right));
        if (result != 0) return result;
        return Integer.compare(outcomeOwnScore(outcome, score, left, right),
                outcomeOwnScore(best, selected, left, right));
    }

    /**
     * Mutable per-player collector used while build runs. last is the newest lastEventMs among the
     * player's appearances.
     */
    private static final class Builder {
        final String key;
        final String name;
        long last;
        final Counter count = new Counter();
        final ArrayList<Appearance> appearances = new ArrayList<>();
        Builder(String key, String name) { this.key = key; this.name = name; }
    }

    /**
     * Frozen player record. Appearances are listed newest first. Outcome keys are W, L or D, a
     * separator and the player's own frames first, such as "W|4–2". Only individual matches in
     * snooker modes with frame totals for both sides are counted.
     */
    public static final class Profile {
        public final String key;
        public final String name;
        public final Totals totals;
        public final long lastPlayedMs;
        public final List<Appearance> matches;
        public final Map<String, Integer> outcomeFrequencies;

        public int commonScoreCount() {
            int best = 0;
            for (int count : outcomeFrequencies.values()) best = Math.max(best, count);
            return best;
        }
        public String mostCommonScore() {
            String outcome = commonOutcome(outcomeFrequencies, null, null);
            return outcome == null ? "—" : outcome.substring(2);
        }
        /**
         * Maps the most common outcome's prefix to WINS, LOSSES or DRAWS; empty when nothing
         * qualified.
         */
        public String commonScoreOutcome() {
            String outcome = commonOutcome(outcomeFrequencies, null, null);
            return outcome == null ? "" : outcome.charAt(0) == 'W' ? "WINS"
                    : outcome.charAt(0) == 'L' ? "LOSSES" : "DRAWS";
        }

        private Profile(Builder builder) {
            key = builder.key;
            name = builder.name;
            totals = new Totals(builder.count);
            lastPlayedMs = builder.last;
            // The builder's list is sorted in place and then copied into the unmodifiable list.
            builder.appearances.sort(Comparator.comparingLong(
                    (Appearance value) -> value.match.lastEventMs).reversed());
            matches = Collections.unmodifiableList(new ArrayList<>(builder.appearances));
            TreeMap<String, Integer> frequencies = new TreeMap<>();
            for (Appearance entry : matches) {
                MatchEngine.State state = entry.match.state;
                int side = entry.side;
                if (!entry.individual || !commonScoreEligible(state)) {
                    continue;
                }
                String outcome = (state.matchDraw ? "D" :
                        state.matchWinner == side ? "W" : "L") + "|" +
                        state.framesWon[side] + "–" + state.framesWon[1 - side];
                frequencies.put(outcome, frequencies.getOrDefault(outcome, 0) + 1);
            }
            outcomeFrequencies = Collections.unmodifiableMap(frequencies);
        }
    }

    /**
     * Every key uses the D prefix with the larger frame count first, so 3–1 and 1–3 share "D|3–1"
     * and ties are settled by the scores alone. Returns "—" when no session qualifies.
     */
    static String mostCommonFinishedScore(List<SyncStore.SessionInfo> sessions) {
        TreeMap<String, Integer> frequencies = new TreeMap<>();
        for (SyncStore.SessionInfo session : sessions) {
            MatchEngine.State state = session.state;
            if (!commonScoreEligible(state)) continue;
            String outcome = "D|" + Math.max(state.framesWon[0], state.framesWon[1]) +
                    "–" + Math.min(state.framesWon[0], state.framesWon[1]);
            frequencies.put(outcome, frequencies.getOrDefault(outcome, 0) + 1);
        }
        String outcome = commonOutcome(frequencies, null, null);
        return outcome == null ? "—" : outcome.substring(2);
    }

    /**
     * Only finished snooker or 900-point snooker matches with frame totals for both sides enter
     * score frequencies.
     */
    private static boolean commonScoreEligible(MatchEngine.State state) {
        return finishedResult(state) &&
                (state.mode == MatchEngine.Mode.SNOOKER ||
                        state.mode == MatchEngine.Mode.SNOOKER_900) &&
                MatchStatistics.pair(state.framesWon);
    }

    /**
     * Returns -2 when the frame history cannot be used, -1 when it is complete but no deciding
     * frame was played, or else the deciding frame's winner. Frames must be numbered from 1
     * without gaps, and their winners must add up to framesWon. A deciding frame is the last frame
     * of an odd best-of, started from level scores: in a best of 7, frame 7 started at 3–3.
     */
    static int decidingWinner(MatchEngine.State state) {
        if (!state.frameHistoryComplete || state.completedFrames == null ||
                !MatchStatistics.pair(state.framesWon)) return -2;
        int[] frames = new int[2]; int expected = 1; int deciding = -1;
        for (MatchEngine.CompletedFrame frame : state.completedFrames) {
            if (frame == null || frame.number != expected || frame.winner < 0 || frame.winner > 1)
                return -2;
            if (state.bestOf > 1 && (state.bestOf & 1) == 1 && frame.number == state.bestOf &&
                    frames[0] == frames[1] && frames[0] == state.bestOf / 2) {
                deciding = frame.winner;
            }
            frames[frame.winner]++; expected++;
        }
        return Arrays.equals(frames, state.framesWon) ? deciding : -2;
    }

    /**
     * Same numbering and winner checks as decidingWinner, but every frame also needs scores for
     * both sides and at least one frame must exist.
     */
    private static boolean completePointFrames(MatchEngine.State state) {
        if (!state.frameHistoryComplete || !MatchStatistics.pair(state.framesWon) ||
                state.completedFrames == null || state.completedFrames.length == 0) return false;
        int[] frames = new int[2]; int expected = 1;
        for (MatchEngine.CompletedFrame frame : state.completedFrames) {
            if (frame == null || frame.number != expected || frame.winner < 0 || frame.winner > 1 ||
                    !MatchStatistics.pair(frame.scores)) return false;
            frames[frame.winner]++; expected++;
        }
        return Arrays.equals(frames, state.framesWon);
    }

    /**
     * Result of build: profiles sorted by latest activity, the de-duplicated sessions, the names
     * passed in and the directory used. headToHead is synchronized because it fills a shared cache
     * of at most 32 entries.
     */
    public static final class Book {
        private final LinkedHashMap<String, HeadToHead> headToHeadCache =
                new LinkedHashMap<>();
        public final List<Profile> players;
        private final List<SyncStore.SessionInfo> matches;
        public final int savedMatchCount;
        private final String[] rememberedNames;
        private final Map<String, String> displayByLabel;
        private final Set<String> deletedLabels;
        private final Map<String, Profile> byName;

        private Book(List<Profile> players, List<SyncStore.SessionInfo> matches,
                     String[] names, Map<String, String> displayByLabel,
                     Set<String> deletedLabels) {
            this.players = Collections.unmodifiableList(players);
            this.matches = matches;
            savedMatchCount = matches.size();
            // Remembered names are kept so that rebuilt books still list players who have no
            // matches.
            rememberedNames = names == null ? new String[0] : names.clone();
            this.displayByLabel = Collections.unmodifiableMap(
                    new LinkedHashMap<>(displayByLabel));
            this.deletedLabels = Collections.unmodifiableSet(new HashSet<>(deletedLabels));
            LinkedHashMap<String, Profile> lookup = new LinkedHashMap<>();
            for (Profile player : players) lookup.put(player.key, player);
            byName = Collections.unmodifiableMap(lookup);
        }

        /**
         * Applies the directory before lookup. A removed name gives null, and a relabelled name
         * finds the profile under its display name.
         */
        public Profile find(String name) {
            String label = directoryName(name, displayByLabel, deletedLabels);
            return label == null ? null : byName.get(key(label));
        }

        SyncStore.SessionInfo[] matchSnapshots() {
            return matches.toArray(new SyncStore.SessionInfo[0]);
        }

        /**
         * Directory keys are normalised, and entries with a blank key or value are dropped;
         * removed labels are normalised too. An unchanged directory returns this book. Any change
         * rebuilds from the same sessions and remembered names.
         */
        public Book withDirectory(Map<String, String> customDisplayByLabel,
                                  Set<String> removedLabels) {
            LinkedHashMap<String, String> cleaned = new LinkedHashMap<>();
            if (customDisplayByLabel != null) {
                for (Map.Entry<String, String> entry : customDisplayByLabel.entrySet()) {
                    if (!key(entry.getKey()).isEmpty() && !key(entry.getValue()).isEmpty())
                        cleaned.put(key(entry.getKey()), entry.getValue());
                }
            }
            HashSet<String> deleted = new HashSet<>();
            if (removedLabels != null) {
                for (String label : removedLabels) deleted.add(key(label));
            }
            if (displayByLabel.equals(cleaned) && deletedLabels.equals(deleted)) return this;
            return PlayerStats.build(matches.toArray(new SyncStore.SessionInfo[0]),
                    rememberedNames, cleaned, deleted);
        }

        public synchronized HeadToHead headToHead(String left, String right) {
            Profile leftProfile = find(left);
            Profile rightProfile = find(right);
            if (leftProfile == null || rightProfile == null ||
                    leftProfile.key.equals(rightProfile.key))
                throw new IllegalArgumentException("Choose two different players.");
            // The key is order-sensitive, so (A, B) and (B, A) are cached separately. The length
            // prefix keeps different pairs apart, for example "ab" with "c" against "a" with "bc".
            String pairKey = leftProfile.key.length() + ":" + leftProfile.key + rightProfile.key;
            HeadToHead cached = headToHeadCache.get(pairKey);
            if (cached != null) return cached;
            Counter leftCounter = new Counter(); Counter rightCounter = new Counter();
            ArrayList<SyncStore.SessionInfo> resolved = new ArrayList<>();
            ArrayList<RunEntry> runs = new ArrayList<>();
            TreeMap<String, Integer> scoreCounts = new TreeMap<>();
            TreeMap<String, Integer> outcomeCounts = new TreeMap<>();
            // Only singles sessions whose two names resolve to exactly this pair are used. Both
            // counters treat them as eligible, and only finished results feed the winning-run
            // estimate.
            for (SyncStore.SessionInfo match : matches) {
                if (match.state.doubles) continue;
                String name0 = directoryName(match.players[0], displayByLabel, deletedLabels);
                String name1 = directoryName(match.players[1], displayByLabel, deletedLabels);
                if (name0 == null || name1 == null) continue;
                String labelA = key(name0), labelB = key(name1);
                if (labelA.equals(labelB)) continue;
                // leftSide is the left player's index in the session, or -1 when the session is
                // between other players.
                int leftSide = labelA.equals(leftProfile.key) && labelB.equals(rightProfile.key)
                        ? 0 : labelB.equals(leftProfile.key) &&
                        labelA.equals(rightProfile.key) ? 1 : -1;
                if (leftSide < 0) continue;
                leftCounter.add(match, leftSide, true);
                rightCounter.add(match, 1 - leftSide, true);
                resolved.add(match);
                if (finishedResult(match.state))
                    runs.add(new RunEntry(match, leftSide));
                if (commonScoreEligible(match.state)) {
                    String score = match.state.framesWon[leftSide] + "–" +
                            match.state.framesWon[1 - leftSide];
                    scoreCounts.put(score, scoreCounts.getOrDefault(score, 0) + 1);
                    String outcome = (match.state.matchDraw ? "D" : match.state.matchWinner ==
                            leftSide ? "0" : "1") + "|" + score;
                    outcomeCounts.put(outcome, outcomeCounts.getOrDefault(outcome, 0) + 1);
                }
            }
            HeadToHead result = new HeadToHead(leftProfile, rightProfile,
                    leftCounter, rightCounter, resolved,
                    scoreCounts, outcomeCounts, new WinningRuns(runs));
            // The map keeps insertion order. At 32 entries the first inserted one is dropped, and
            // reads do not move an entry.
            if (headToHeadCache.size() >= 32)
                headToHeadCache.remove(headToHeadCache.keySet().iterator().next());
            headToHeadCache.put(pairKey, result);
            return result;
        }

        /**
         * from and through are inclusive. External archives decide their own membership, while
         * local sessions use lastEventMs. Remembered names are merged with the current profile
         * names, so players without a match in the period still get an empty profile.
         */
        public Book inPeriod(long from, long through) {
            if (from > through)
                throw new IllegalArgumentException("Start date must not follow end date.");
            ArrayList<SyncStore.SessionInfo> periodMatches = new ArrayList<>();
            for (SyncStore.SessionInfo match : matches) {
                boolean included = match.externalArchive != null
                        ? match.externalArchive.inPeriod(from, through)
                        : match.lastEventMs >= from && match.lastEventMs <= through;
                if (included) periodMatches.add(match);
            }
            LinkedHashSet<String> names = new LinkedHashSet<>(Arrays.asList(rememberedNames));
            for (Profile player : players) names.add(player.name);
            return PlayerStats.build(
                    periodMatches.toArray(new SyncStore.SessionInfo[0]),
                    names.toArray(new String[0]), displayByLabel, deletedLabels);
        }
    }

    /**
     * A removed label hides the name entirely. A custom display name replaces the raw one;
     * otherwise the raw text is returned unchanged.
     */
    private static String directoryName(String raw, Map<String, String> displayByLabel,
                                        Set<String> deletedLabels) {
        String label = key(raw);
        if (deletedLabels.contains(label)) return null;
        return displayByLabel.getOrDefault(label, raw);
    }

    public static Book build(SyncStore.SessionInfo[] matches, String[] names) {
        return build(matches, names, Collections.emptyMap(), Collections.emptySet());
    }

    /**
     * Sessions are taken newest first, and a repeated id keeps only its first, newest copy. Each
     * side's names, from the team list or the session's player name, are resolved through the
     * directory and collected into one builder per normalised key. A participants set stops a
     * person who appears twice in one session from being counted twice. Remembered names and
     * directory display names then add empty profiles for players without sessions.
     */
    static Book build(SyncStore.SessionInfo[] matches, String[] names,
                      Map<String, String> customDisplayByLabel,
                      Set<String> removedLabels) {
        LinkedHashMap<String, Builder> builders = new LinkedHashMap<>();
        List<SyncStore.SessionInfo> ordered = filter(matches, null, "");
        HashSet<String> seenSessionIds = new HashSet<>();
        ArrayList<SyncStore.SessionInfo> snapshotMatches = new ArrayList<>();
        for (SyncStore.SessionInfo match : ordered) {
            if (!seenSessionIds.add(match.id)) continue;
            snapshotMatches.add(match);
            String left = directoryName(match.players[0],
                    customDisplayByLabel, removedLabels);
            String right = directoryName(match.players[1],
                    customDisplayByLabel, removedLabels);
            // A session is individual only if it is not doubles and both sides resolve to
            // different keys. A removed name falls back to its raw form for this check.
            boolean individual = !match.state.doubles &&
                    !key(left == null ? match.players[0] : left)
                            .equals(key(right == null ? match.players[1] : right));
            HashSet<String> participants = new HashSet<>();
            for (int side = 0; side < 2; side++) {
                String[] sideNames = match.state.teams != null &&
                        match.state.teams.length > side && match.state.teams[side] != null
                        ? match.state.teams[side] : new String[]{match.players[side]};
                // Doubles sides without a team list are skipped rather than credited to the
                // session's player name.
                if (match.state.doubles && (match.state.teams == null ||
                        match.state.teams.length <= side || match.state.teams[side] == null))
                    continue;
                for (String raw : sideNames) {
                    String displayName = directoryName(raw,
                            customDisplayByLabel, removedLabels);
                    if (displayName == null) continue;
                    String statsKey = key(displayName);
                    if (statsKey.isEmpty() || !participants.add(statsKey)) continue;
                    Builder builder = builders.get(statsKey);
                    if (builder == null) {
                        builder = new Builder(statsKey, displayName.trim());
                        builders.put(statsKey, builder);
                    }
                    // last starts at 0, so a profile without sessions keeps 0 and sorts after
                    // players with positive times.
                    builder.last = Math.max(builder.last, match.lastEventMs);
                    builder.appearances.add(new Appearance(match, side, individual));
                    builder.count.add(match, side, individual);
                }
            }
        }
        if (names != null) {
            for (String raw : names) {
                String displayName = directoryName(raw,
                        customDisplayByLabel, removedLabels);
                if (displayName == null) continue;
                String statsKey = key(displayName);
                if (!statsKey.isEmpty() && !builders.containsKey(statsKey))
                    builders.put(statsKey, new Builder(statsKey, displayName.trim()));
            }
        }
        for (String displayName : customDisplayByLabel.values()) {
            String statsKey = key(displayName);
            if (!removedLabels.contains(statsKey) && !statsKey.isEmpty() &&
                    !builders.containsKey(statsKey))
                builders.put(statsKey, new Builder(statsKey, displayName.trim()));
        }
        ArrayList<Profile> players = new ArrayList<>();
        for (Builder builder : builders.values()) players.add(new Profile(builder));
        // Most recently active players come first; ties are ordered by key.
        players.sort(Comparator.comparingLong((Profile player) -> player.lastPlayedMs).reversed()
                .thenComparing(player -> player.key));
        return new Book(players, Collections.unmodifiableList(snapshotMatches), names,
                customDisplayByLabel, removedLabels);
    }

    /**
     * Per-side blue totals, with row 0 for attempts and row 1 for pots, for shoot-out and 900
     * modes only. Completed frames are summed first. The live frame's counters are added unless a
     * completed frame already has the current frame number. Any invalid frame makes the whole
     * result null.
     */
    static long[][] blueTotals(MatchEngine.State state) {
        if (state == null ||
                (state.mode != MatchEngine.Mode.SHOOT_OUT &&
                        state.mode != MatchEngine.Mode.SNOOKER_900) ||
                state.completedFrames == null) return null;
        long[][] totals = new long[2][2];
        boolean current = false;
        for (MatchEngine.CompletedFrame frame : state.completedFrames) {
            if (frame == null || !addBlue(totals, frame.blueAttempts(), frame.bluePots()))
                return null;
            if (frame.number == state.frameNumber) current = true;
        }
        if (!current && !addBlue(totals, state.blueAttempts, state.bluePots)) return null;
        return totals;
    }

    /**
     * Rejects negative values, more pots than attempts and totals above Integer.MAX_VALUE. It may
     * add to totals before failing, but the only caller then returns null, so partial sums are
     * discarded.
     */
    private static boolean addBlue(long[][] totals, int[] attempts, int[] pots) {
        if (!MatchStatistics.pair(attempts) || !MatchStatistics.pair(pots)) return false;
        for (int side = 0; side < 2; side++) {
            if (attempts[side] < 0 || pots[side] < 0 || pots[side] > attempts[side] ||
                    (totals[0][side] += attempts[side]) > Integer.MAX_VALUE ||
                    (totals[1][side] += pots[side]) > Integer.MAX_VALUE)
                return false;
        }
        return true;
    }

    /**
     * Widens int ball counts to long for storage in Counter and Totals.
     */
    private static long[] longs(int[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i];
        return result;
    }
}
