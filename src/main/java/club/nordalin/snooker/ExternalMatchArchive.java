/*
 * Holds one finished match imported from outside the app as an immutable value. Match-level and
 * per-frame statistics are stored as observations that carry a status, basis, reason and evidence
 * rather than a bare number. canSupersede decides whether a revision-2 record may replace a
 * revision-1 record: every retained field, frame and break statistic must match, except that a
 * personal note allows one change to the first player's highest break. During Java serialization,
 * Statistics and Observation swap themselves for shared instances from two bounded static pools,
 * which hold only value-free UNKNOWN or EXCLUDED observations. presentationState turns the archive
 * into a completed MatchEngine state with every detailed-statistics flag off, and the date helpers
 * work on the stored yyyy-MM-dd string.
 */
package club.nordalin.snooker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable archive of one finished match recorded outside the app.
 *
 * <p>Unknown statistics are represented by an explicit observation status with a reason, so the
 * presentation layer can tell a known value apart from one that was not recorded.
 */
public final class ExternalMatchArchive implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 0 is read as version 1. */
    public final int revision;
    /**
     * Hash this record gives for the record it replaces. canSupersede compares it with
     * Objects.equals, so a null here matches only a null expected hash.
     */
    public final String previousPayloadSha256;
    /** Optional personal note; null is read as empty. */
    public final String personalRecordNote;

    public int version() { return revision == 0 ? 1 : revision; }
    /**
     * Returns true for every instance; no field affects it.
     */
    public boolean resultsAndBreaksOnly() { return true; }
    public String ownerRecordNote() { return personalRecordNote == null ? "" : personalRecordNote; }
    /** True when this version 2 record may replace the given version 1 record with the same retained content. */
    public boolean canSupersede(ExternalMatchArchive previous, String expectedPreviousSha) {
        // Only revision 2 may replace revision 1, and only when the stored predecessor hash equals
        // the one the caller expects. A revision field of 0 on the previous record counts as 1
        // through version().
        if (previous == null || version() != 2 || previous.version() != 1
                || !Objects.equals(previousPayloadSha256, expectedPreviousSha)) return false;
        // Identity, hashes, timing, players, format and result must be unchanged. The frame counts
        // must agree so the loop below can index both lists in step. Notes, frame durations and
        // statistics other than highestBreak and breaks are not compared.
        if (!Objects.equals(archiveId, previous.archiveId)
                || !Objects.equals(sourceMatchId, previous.sourceMatchId)
                || !Objects.equals(sourceNamespace, previous.sourceNamespace)
                || !Objects.equals(recordSha256, previous.recordSha256)
                || !Objects.equals(sourceArchiveSha256, previous.sourceArchiveSha256)
                || !Objects.equals(decisionsSha256, previous.decisionsSha256)
                || !Objects.equals(date, previous.date)
                || !Objects.equals(timezone, previous.timezone)
                || !Objects.equals(precision, previous.precision)
                || !Objects.equals(startedAtMs, previous.startedAtMs)
                || !Objects.equals(endedAtMs, previous.endedAtMs)
                || !players.equals(previous.players)
                || !countries.equals(previous.countries)
                || !sourcePlayerIds.equals(previous.sourcePlayerIds)
                || !Objects.equals(mode, previous.mode)
                || !Objects.equals(format, previous.format)
                || !Objects.equals(scheduledFrames, previous.scheduledFrames)
                || !Objects.equals(redsAtStart, previous.redsAtStart)
                || !Objects.equals(outcome, previous.outcome)
                || winner != previous.winner
                || framesWon0 != previous.framesWon0
                || framesWon1 != previous.framesWon1
                || frameResultsComplete != previous.frameResultsComplete
                || frames.size() != previous.frames.size()) return false;
        // A non-empty personal note unlocks the one permitted difference, player 0's highest
        // break. Frames below pass false, so their statistics must match exactly.
        if (!sameRetainedStatistics(statistics, previous.statistics, !ownerRecordNote().isEmpty())) return false;
        for (int i = 0; i < frames.size(); i++) {
            FrameResult current = frames.get(i), was = previous.frames.get(i);
            // Frames are compared by position, so a reordered frame list fails even when the same
            // frames are present.
            if (current.number != was.number
                    || !Objects.equals(current.sourceFrameId, was.sourceFrameId)
                    || current.score0 != was.score0 || current.score1 != was.score1
                    || current.winner != was.winner
                    || current.resultOnly != was.resultOnly
                    || !sameRetainedStatistics(current.statistics, was.statistics, false)) return false;
        }
        return true;
    }

    /**
     * Compares only the highestBreak and breaks observations for both sides. Both Statistics must
     * hold those keys with two sides each, since get indexes the map and the list directly.
     */
    private static boolean sameRetainedStatistics(Statistics currentStatistics,
                                                  Statistics previousStatistics,
                                                  boolean authorPreviousMaximumAllowed) {
        final String[] keys = {"highestBreak", "breaks"};
        for (int side = 0; side < 2; side++) {
            for (String key : keys) {
                final Observation current = currentStatistics.get(key, side);
                final Observation old = previousStatistics.get(key, side);
                // In this case the old value is ignored entirely: the new observation must be a
                // known Long of 72 with basis OWNER_CONFIRMATION. A new value of 73, or 72 with
                // any other basis, rejects the replacement.
                if (authorPreviousMaximumAllowed && side == 0 && key.equals("highestBreak")) {
                    if (current.number() != 72L
                            || !"OWNER_CONFIRMATION".equals(current.basis)) return false;
                    continue;
                }
                // Metadata must match even for unknown observations, so changing only the reason
                // text of an UNKNOWN value is enough to reject.
                if (!current.status.equals(old.status)
                        || !current.basis.equals(old.basis)
                        || !current.reason.equals(old.reason)
                        || !current.evidence.equals(old.evidence)) return false;
                // Values of unknown or excluded observations are not compared; only KNOWN ones
                // have a value that is read.
                if (!current.known()) continue;
                if (key.equals("highestBreak")) {
                    if (current.number() != old.number()) return false;
                    continue;
                }
                // A known breaks observation is cast to Breaks; a known value of another type
                // throws ClassCastException.
                final Breaks newBreaks = (Breaks) current.value;
                final Breaks oldBreaks = (Breaks) old.value;
                if (newBreaks.minimumIncludedPoints != oldBreaks.minimumIncludedPoints
                        || newBreaks.completeAboveThreshold != oldBreaks.completeAboveThreshold
                        || newBreaks.entries.size() != oldBreaks.entries.size()) return false;
                for (int i = 0; i < newBreaks.entries.size(); i++) {
                    final BreakEntry a = newBreaks.entries.get(i), b = oldBreaks.entries.get(i);
                    // Entries must match in order by points, source order and evidence. Each new
                    // entry must have no ball count, whatever the old entry held.
                    if (a.points != b.points || a.balls != null
                            || !Objects.equals(a.sourceOrder, b.sourceOrder)
                            || !a.evidence.equals(b.evidence)) return false;
                }
            }
        }
        return true;
    }

    public final String archiveId;
    public final String sourceMatchId;
    public final String sourceNamespace;
    public final String recordSha256;
    public final String sourceArchiveSha256;
    public final String decisionsSha256;

    /** Calendar day as yyyy-MM-dd. */
    public final String date;
    public final String timezone;
    public final String precision;
    public final Long startedAtMs;
    public final Long endedAtMs;

    /**
     * Unmodifiable copies indexed by side 0 and 1; presentationState turns players and countries
     * into arrays.
     */
    public final List<String> players;
    public final List<String> countries;
    public final List<String> sourcePlayerIds;

    public final String mode;
    public final String format;
    public final Integer scheduledFrames;
    public final Integer redsAtStart;
    public final String outcome;
    /**
     * decidingWinner treats only 0 or 1 as a player; presentationState copies the value as
     * matchWinner.
     */
    public final int winner;
    public final int framesWon0;
    public final int framesWon1;
    public final boolean frameResultsComplete;
    public final List<FrameResult> frames;
    public final Statistics statistics;
    public final List<String> notes;

    /**
     * Any p other than 0 returns player 1's count.
     */
    public int framesWon(int p) { return p == 0 ? framesWon0 : framesWon1; }
    /**
     * Counts frames whose duration observation is KNOWN. For example, 5 frames with 2 timed give
     * 2, and timingCoverage then reads "2 / 5 frames timed".
     */
    public int timedFrames() { int n = 0; for (FrameResult f : frames) if (f.duration.known()) n++; return n; }
    /**
     * Adds durations of KNOWN frames only, so untimed frames add nothing rather than the -1 that
     * number() would give.
     */
    public long knownFrameMillis() {
        long sum = 0; for (FrameResult f : frames) if (f.duration.known()) sum += f.duration.number(); return sum;
    }
    /**
     * This and matchMillis both return the fixed value -1, whatever the frames or start and end
     * times hold.
     */
    public long averageFrameMillis() { return -1L; }
    public long matchMillis() { return -1L; }
    public String timingCoverage() { return timedFrames() + " / " + frames.size() + " frames timed"; }

    /**
     * Parsing is non-lenient, so a stored month 13 throws instead of rolling over, wrapped in
     * IllegalStateException. The result is midnight of that day in the JVM default time zone,
     * which SimpleDateFormat uses when none is set.
     */
    public long calendarSortKey() {
        try {
            final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setLenient(false);
            return f.parse(date).getTime();
        } catch (Exception e) { throw new IllegalStateException("Invalid stored external date", e); }
    }
    /**
     * Both bounds become yyyy-MM-dd days in the default time zone and are compared as strings.
     * This orders correctly because the format is fixed-width and zero-padded. Both ends are
     * inclusive, so a match on toMs's day counts even if toMs is that day's first millisecond.
     */
    public boolean inPeriod(long fromMs, long toMs) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        return date.compareTo(f.format(new Date(fromMs))) >= 0 && date.compareTo(f.format(new Date(toMs))) <= 0;
    }

    /** -1 = not won in a deciding frame, -2 = not a best-of match with a known schedule. */
    public int decidingWinner() {
        // Checked first, so a TOTAL match or one without a schedule reports -2 before the outcome
        // is looked at.
        if (!"BEST_OF".equals(format) || scheduledFrames == null) return -2;
        // Even or single-frame schedules can't have a deciding frame. Draws, no-results and
        // winners outside 0..1 also give -1.
        if (scheduledFrames <= 1 || (scheduledFrames & 1) == 0
                || !"WIN".equals(outcome) || winner < 0 || winner > 1) return -1;
        // Every scheduled frame must have been played, with the winner exactly one frame ahead.
        // Best of 7 at 4-3 returns the winner; 4-2 is only 6 frames, so it returns -1.
        return framesWon0 + framesWon1 == scheduledFrames && framesWon(winner) == scheduledFrames / 2 + 1
                && framesWon(1 - winner) == scheduledFrames / 2 ? winner : -1;
    }

    /** Builds a completed-match state from the archived result. */
    public MatchEngine.State presentationState() {
        // Starts from a fresh state from MatchCommands.create and overwrites the fields it needs
        // from the archive.
        final MatchEngine.State state = MatchCommands.create(
                players.toArray(new String[0]), 1, 15, 0, 0L).getState();
        // Enum.valueOf throws IllegalArgumentException if the stored mode is not the name of a
        // MatchEngine.Mode constant.
        state.mode = MatchEngine.Mode.valueOf(mode);
        // Any format other than TOTAL, including null, becomes BEST_OF.
        state.format = "TOTAL".equals(format) ? MatchEngine.Format.TOTAL : MatchEngine.Format.BEST_OF;
        state.bestOf = scheduledFrames == null ? 0 : scheduledFrames;
        state.redsAtStart = redsAtStart == null ? 0 : redsAtStart;
        state.framesWon = new int[]{ framesWon0, framesWon1 };
        // Shows the last frame's score as the current scores; an archive with no frames shows 0-0.
        state.scores = frames.isEmpty() ? new int[2]
                : new int[]{ frames.get(frames.size() - 1).score0,
                             frames.get(frames.size() - 1).score1 };
        state.matchComplete = true;
        state.frameComplete = true;
        state.matchWinner = winner;
        // matchWinner is copied as stored even for a draw or no-result; these two flags carry the
        // outcome.
        state.matchDraw = "DRAW".equals(outcome);
        state.matchEndedEarly = "NO_RESULT".equals(outcome);
        state.matchEndReason = state.matchEndedEarly ? "NO_RESULT" : "";
        state.playerCountries = countries.toArray(new String[0]);
        state.playerFlagsEnabled = true;
        // With every detail flag off, presentation relies on results alone, not on engine-derived
        // statistics, visits, frame history or timing.
        state.statisticsAvailable = false;
        state.scoringStatisticsAvailable = false;
        state.visitHistoryAvailable = false;
        state.breakStatisticsAvailable = false;
        state.frameHistoryComplete = false;
        state.timingAvailable = false;
        return state;
    }

    /**
     * Per-player observations keyed by statistic name. Serialization goes through a canonical form
     * in which value-free observation sides are shared.
     */
    public static final class Statistics implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Cached canonical form. It is volatile so a form built by one thread is seen whole by
         * others reading without the lock.
         */
        private transient volatile Statistics storageForm;
        private final Map<String, List<Observation>> observations;
        /**
         * Copies the map and each side list, keeping key order, so later changes to the caller's
         * map or lists don't show here.
         */
        Statistics(Map<String, List<Observation>> observations) {
            final LinkedHashMap<String, List<Observation>> safe = new LinkedHashMap<>();
            for (Map.Entry<String, List<Observation>> e : observations.entrySet())
                safe.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            this.observations = Collections.unmodifiableMap(safe);
        }
        /**
         * Wraps the given map without copying it; storageForm passes lists that are already
         * unmodifiable or shared.
         */
        private Statistics(Map<String, List<Observation>> observations, boolean recanonicalised) {
            this.observations = Collections.unmodifiableMap(observations);
        }
        /**
         * Serialization writes the canonical form in place of this object, and deserialization
         * replaces the read object with its own canonical form. Equal value-free sides therefore
         * end up as shared lists.
         */
        private Object writeReplace() { return storageForm(); }
        private Object readResolve() { return storageForm(); }
        /**
         * Double-checked locking: a lock-free read first, then a second check under the lock, so
         * concurrent callers build the canonical form once.
         */
        private Statistics storageForm() {
            final Statistics direct = storageForm;
            if (direct != null) return direct;
            synchronized (this) {
                if (storageForm != null) return storageForm;
                final LinkedHashMap<String, List<Observation>> copy = new LinkedHashMap<>();
                for (Map.Entry<String, List<Observation>> e : observations.entrySet()) copy
                        .put(e.getKey(), NullSidePool.canonical(e.getValue()));
                final Statistics patch = new Statistics(copy, true);
                // Marking the canonical form as its own storage form means asking it again returns
                // it at once, with no pool lookups.
                patch.storageForm = patch; return storageForm = patch;
            }
        }
        /**
         * A statistic not in the map makes Map.get yield null and this throws
         * NullPointerException; player indexes the side list.
         */
        public Observation get(String statistic, int player) { return observations.get(statistic).get(player); }
        public long number(String statistic, int player) { return get(statistic, player).number(); }
        /**
         * Uses the shotTiming ratio when it is known and its first part is positive: first 40 with
         * second 800000 gives 20000.0. Otherwise it falls back to reportedAverageShotMillis, which
         * is -1 when that observation is not known.
         */
        public double individualAverageShotMillis(int player) {
            final Ratio timing = ratio("shotTiming", player);
            return timing != null && timing.first > 0
                    ? (double) timing.second / timing.first
                    : number("reportedAverageShotMillis", player);
        }

        /**
         * Null when unknown or when the known value is not a Ratio, so callers must check before
         * reading its parts.
         */
        public Ratio ratio(String statistic, int player) {
            final Observation observation = get(statistic, player);
            return observation.known() && observation.value instanceof Ratio
                    ? (Ratio) observation.value : null;
        }

        public Breaks breaks(int player) {
            final Observation observation = get("breaks", player);
            // Null when not known; a known value is cast to Breaks.
            return observation.known() ? (Breaks) observation.value : null;
        }

        /**
         * Copies the first seven Long values of a known ballsByColour observation into a primitive
         * array. The list must hold at least seven non-null values. Returns null when not known.
         */
        public long[] colours(int player) {
            final Observation observation = get("ballsByColour", player);
            if (!observation.known()) return null;
            final List<Long> values = (List<Long>) observation.value;
            final long[] counts = new long[7];
            for (int i = 0; i < counts.length; i++) counts[i] = values.get(i);
            return counts;
        }
    }

    /**
     * Pair of longs; individualAverageShotMillis divides second by first.
     */
    public static final class Ratio implements Serializable {
        private static final long serialVersionUID = 1L;
        public final long first, second;
        Ratio(long first, long second) { this.first = first; this.second = second; }
    }

    public static final class Breaks implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int minimumIncludedPoints;
        /** Whether every break at or above the minimum is listed. */
        public final boolean completeAboveThreshold;
        public final List<BreakEntry> entries;
        Breaks(int minimumIncludedPoints, boolean completeAboveThreshold, List<BreakEntry> entries) {
            this.minimumIncludedPoints = minimumIncludedPoints;
            this.completeAboveThreshold = completeAboveThreshold;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }
        /**
         * True only when the list is complete and starts no higher than the asked minimum. With
         * minimum 50 and complete, covers(100) is true, but covers(30) is false because breaks
         * from 30 to 49 may be absent.
         */
        public boolean covers(int minPoints) {
            return completeAboveThreshold && minimumIncludedPoints <= minPoints;
        }
        /**
         * Counts listed entries at or above minPoints, whether or not covers holds.
         */
        public int count(int minPoints) {
            int n = 0; for (BreakEntry b : entries) if (b.points >= minPoints) n++; return n;
        }
        /** Descending list of break points at or above the given minimum. */
        public String list(int minPoints) {
            final ArrayList<Integer> values = new ArrayList<>();
            for (BreakEntry b : entries) if (b.points >= minPoints) values.add(b.points);
            // Entries 45, 120 and 67 with list(50) give "120 · 67". With no entry at or above the
            // minimum, the result is a dash.
            values.sort(Collections.reverseOrder());
            final StringBuilder out = new StringBuilder();
            for (int v : values) {
                if (out.length() > 0) out.append(" · ");
                out.append(v);
            }
            return out.length() == 0 ? "—" : out.toString();
        }
    }

    /**
     * balls and sourceOrder are boxed and may be null. canSupersede compares sourceOrder with
     * Objects.equals and requires balls to be null on the newer record.
     */
    public static final class BreakEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int points;
        public final Long balls;
        public final Long sourceOrder;
        public final List<String> evidence;
        BreakEntry(int points, Long balls, Long sourceOrder, List<String> evidence) {
            this.points = points;
            this.balls = balls;
            this.sourceOrder = sourceOrder;
            this.evidence = Collections.unmodifiableList(new ArrayList<>(evidence));
        }
    }

    public static final class Observation implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Such as KNOWN, UNKNOWN or EXCLUDED. */
        public final String status;
        /**
         * Holds a Long, Ratio, Breaks or list of Longs depending on the statistic, as the
         * Statistics accessors cast it. It is read only when status is KNOWN.
         */
        public final Object value;
        public final String basis, reason;
        public final List<String> evidence;
        /** Shares duplicate value-free observations when serialized and deserialized. */
        private Object writeReplace() {
            return NullObservationPool.canonical(this);
        }
        private Object readResolve() {
            return NullObservationPool.canonical(this);
        }
        Observation(String status, Object value, String basis, String reason,
                    List<String> evidence) {
            this.status = status; this.value = value; this.basis = basis; this.reason = reason;
            this.evidence = Collections.unmodifiableList(new ArrayList<>(evidence));
        }
        /**
         * The comparison is exact and case-sensitive; any status other than KNOWN counts as not
         * known.
         */
        public boolean known() { return "KNOWN".equals(status); }
        /**
         * Gives -1 for unknown observations and for known values that are not Long, such as Ratio
         * or Breaks.
         */
        public long number() { return known() && value instanceof Long ? (Long) value : -1; }
    }

    /** Shares two-side observation lists whose sides are both value-free. */
    private static final class NullSidePool {
        /**
         * Bound on distinct shared side lists. At the bound the earliest inserted entry is
         * evicted, since the map keeps insertion order.
         */
        private static final int LIMIT = 64;
        private static final LinkedHashMap<List<Observation>, List<Observation>> values =
                new LinkedHashMap<>();
        static List<Observation> canonical(List<Observation> sides) {
            // Only two-side lists where both sides qualify are pooled; anything else is returned
            // unchanged.
            if (sides.size() != 2) return sides;
            final Observation first = sides.get(0), second = sides.get(1);
            if (!NullObservationPool.eligible(first) || !NullObservationPool.eligible(second))
                return sides;
            // Sides are swapped for their pooled instances first because Observation keeps
            // identity equality. A list key can match an existing list only when it holds the same
            // pooled instances.
            final ArrayList<Observation> key = new ArrayList<Observation>(2);
            key.add(NullObservationPool.canonical(first));
            key.add(NullObservationPool.canonical(second));
            // The static map is shared by all threads, so lookup, eviction and insertion happen
            // under one lock.
            synchronized (values) {
                final List<Observation> existing = values.get(key);
                if (existing != null) return existing;
                // The key list is wrapped and stored as both key and value. It is not changed
                // afterwards, which keeps its hash stable in the map.
                final List<Observation> shared = Collections.<Observation>unmodifiableList(key);
                if (values.size() >= LIMIT) values.remove(values.keySet().iterator().next());
                values.put(shared, shared); return shared;
            }
        }
    }

    /** Shares only value-free unknown/excluded observations; known values stay exact. */
    private static final class NullObservationPool {
        /**
         * Same bound and oldest-insertion eviction as NullSidePool.
         */
        private static final int LIMIT = 64;
        private static final LinkedHashMap<Key, Observation> values = new LinkedHashMap<Key, Observation>();

        /**
         * Compares status, basis, reason and evidence by content, which Observation itself does
         * not. value is left out because only observations with a null value are pooled.
         */
        private static final class Key {
            final String status, basis, reason;
            final List<String> evidence;
            Key(Observation value) {
                status = value.status; basis = value.basis; reason = value.reason;
                evidence = value.evidence;
            }
            @Override public int hashCode() { return Objects.hash(status, basis, reason, evidence); }
            @Override public boolean equals(Object other) {
                return other instanceof Key && Objects.equals(status, ((Key) other).status)
                        && Objects.equals(basis, ((Key) other).basis)
                        && Objects.equals(reason, ((Key) other).reason)
                        && Objects.equals(evidence, ((Key) other).evidence);
            }
        }
        /**
         * The first observation with a given content becomes the shared instance. Later equal ones
         * are replaced by it while it stays in the pool.
         */
        static Observation canonical(Observation value) {
            if (!eligible(value)) return value;
            final Key key = new Key(value);
            synchronized (values) {
                final Observation existing = values.get(key);
                if (existing != null) return existing;
                if (values.size() >= LIMIT) values.remove(values.keySet().iterator().next());
                values.put(key, value); return value;
            }
        }
        /**
         * Eligible means a null value, status UNKNOWN or EXCLUDED, non-null evidence of at most
         * eight entries, and at most 1024 characters across status, basis, reason and evidence.
         * UNKNOWN (7) plus a 10-character basis, a 20-character reason and two 500-character
         * evidence strings totals 1037, so it is not pooled.
         */
        static boolean eligible(Observation value) {
            if (value == null || value.value != null
                    || (!"UNKNOWN".equals(value.status) && !"EXCLUDED".equals(value.status))
                    || value.evidence == null || value.evidence.size() > 8) return false;
            int chars = length(value.status) + length(value.basis) + length(value.reason);
            // Stops early once the running total passes the limit.
            for (String e : value.evidence) { chars += length(e); if (chars > 1024) return false; }
            return chars <= 1024;
        }
        private static int length(String text) { return text == null ? 0 : text.length(); }
    }

    /**
     * Per-frame scores and winner mirror the match-level fields. duration's KNOWN Long value feeds
     * timedFrames and knownFrameMillis.
     */
    public static final class FrameResult implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int number;
        public final String sourceFrameId;
        public final int score0;
        public final int score1;
        public final int winner;
        public final boolean resultOnly;
        public final Observation duration;
        public final Statistics statistics;
        FrameResult(int number, String sourceFrameId, int score0, int score1, int winner,
                    boolean resultOnly, Observation duration, Statistics statistics) {
            this.number = number;
            this.sourceFrameId = sourceFrameId;
            this.score0 = score0;
            this.score1 = score1;
            this.winner = winner;
            this.resultOnly = resultOnly;
            this.duration = duration;
            this.statistics = statistics;
        }
        /**
         * Any p other than 0 gives score1.
         */
        public int score(int p) { return p == 0 ? score0 : score1; }
    }

    /**
     * Builds a revision-1 record with no predecessor hash and no personal note.
     */
    ExternalMatchArchive(String archiveId, String sourceMatchId, String sourceNamespace,
                         String recordSha256, String sourceArchiveSha256, String decisionsSha256,
                         String date, String timezone, String precision,
                         Long startedAtMs, Long endedAtMs, List<String> players,
                         List<String> countries, List<String> sourcePlayerIds, String mode,
                         String format, Integer scheduledFrames, Integer redsAtStart,
                         String outcome, int winner, int framesWon0, int framesWon1,
                         boolean frameResultsComplete, List<FrameResult> frames,
                         Statistics statistics, List<String> notes) {
        this(archiveId, sourceMatchId, sourceNamespace, recordSha256, sourceArchiveSha256,
                decisionsSha256, date, timezone, precision, startedAtMs, endedAtMs, players,
                countries, sourcePlayerIds, mode, format, scheduledFrames, redsAtStart, outcome,
                winner, framesWon0, framesWon1, frameResultsComplete, frames, statistics, notes,
                1, null, null);
    }
    ExternalMatchArchive(String archiveId, String sourceMatchId, String sourceNamespace,
                         String recordSha256, String sourceArchiveSha256, String decisionsSha256,
                         String date, String timezone, String precision,
                         Long startedAtMs, Long endedAtMs, List<String> players,
                         List<String> countries, List<String> sourcePlayerIds, String mode,
                         String format, Integer scheduledFrames, Integer redsAtStart,
                         String outcome, int winner, int framesWon0, int framesWon1,
                         boolean frameResultsComplete, List<FrameResult> frames,
                         Statistics statistics, List<String> notes, int revision,
                         String previousPayloadSha256, String personalRecordNote) {
        this.revision = revision;
        this.previousPayloadSha256 = previousPayloadSha256;
        this.personalRecordNote = personalRecordNote;
        this.archiveId = archiveId; this.sourceMatchId = sourceMatchId;
        this.sourceNamespace = sourceNamespace; this.recordSha256 = recordSha256;
        this.sourceArchiveSha256 = sourceArchiveSha256; this.decisionsSha256 = decisionsSha256;
        this.date = date; this.timezone = timezone; this.precision = precision;
        this.startedAtMs = startedAtMs; this.endedAtMs = endedAtMs;
        // List arguments are copied into unmodifiable lists, so later changes to the caller's
        // lists don't reach the archive; a null list throws NullPointerException. statistics is
        // stored as given.
        this.players = Collections.unmodifiableList(new ArrayList<>(players));
        this.countries = Collections.unmodifiableList(new ArrayList<>(countries));
        this.sourcePlayerIds = Collections.unmodifiableList(new ArrayList<>(sourcePlayerIds));
        this.mode = mode; this.format = format; this.scheduledFrames = scheduledFrames;
        this.redsAtStart = redsAtStart; this.outcome = outcome; this.winner = winner;
        this.framesWon0 = framesWon0; this.framesWon1 = framesWon1;
        this.frameResultsComplete = frameResultsComplete;
        this.frames = Collections.unmodifiableList(new ArrayList<>(frames));
        this.statistics = statistics;
        this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
    }
}
