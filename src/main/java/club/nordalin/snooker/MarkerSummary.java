/*
 * Folds one or more marker journals for a single match into per-side totals and an immutable wire
 * map, and can merge that map into an automatic statistics map. Each Input turns a journal and its
 * per-entry dispositions into a MarkerProjection. The summary constructor sums every projection's
 * counters with an overflow guard and derives one overall coverage. It then builds the wire map
 * and the pot and safety group fields from the same arrays. compose reads a finished summary only
 * through its wire map.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Match-scoped manual statistics summary and source selector. */
public final class MarkerSummary {
    public enum Source { AUTOMATIC, MARKER }
    public enum Disposition { VALID, NEEDS_REVIEW, EXCLUDED_ATTEMPT, UNKNOWN }

    public static final class Input {
        /**
         * Keeps the journal's match, assignment and generation so the summary can reject inputs
         * from another match or a repeated assignment generation.
         */
        final UUID matchId; final UUID assignmentId; final long generation; final MarkerProjection projection;
        public Input(MarkerJournal journal, MarkerProjection.Coverage coverage,
                     Map<UUID, Disposition> byId) {
            journal = java.util.Objects.requireNonNull(journal, "journal"); byId = java.util.Objects.requireNonNull(byId, "dispositions");
            matchId = journal.matchId; assignmentId = journal.assignmentId; generation = journal.generation;
            Set<UUID> review = new HashSet<>(), excluded = new HashSet<>();
            for (Map.Entry<UUID, MarkerJournal.Entry> e : journal.entries().entrySet()) {
                // A missing disposition gives null here, which falls into the review branch like
                // NEEDS_REVIEW and UNKNOWN; only VALID entries end up in neither set.
                Disposition d = byId.get(e.getKey());
                if (d == Disposition.EXCLUDED_ATTEMPT) excluded.add(e.getKey());
                else if (d != Disposition.VALID) review.add(e.getKey());
            }
            projection = new MarkerProjection(journal, coverage, review, excluded);
        }
    }

    public final UUID matchId;
    public final long activeObservations, needsReviewCount, excludedAttemptCount, retractedCount;
    public final MarkerProjection.Coverage coverage;
    /**
     * Per side, rates holds success and failure pairs for pot, safety, long pot and rest pot at
     * indices 0-1, 2-3, 4-5 and 6-7; counts holds observations, plants, flukes, kicks and snookers
     * made in that order.
     */
    private final long[][] rates = new long[2][8], counts = new long[2][5]; private final Map<String, Object> wire;

    public MarkerSummary(UUID matchId, List<Input> inputs) {
        this.matchId = java.util.Objects.requireNonNull(matchId, "matchId");
        inputs = java.util.Objects.requireNonNull(inputs, "inputs");
        // complete starts false for an empty list, and active then stays zero, so an empty summary
        // resolves to UNKNOWN coverage.
        Set<String> assignments = new HashSet<>(); boolean complete = !inputs.isEmpty(); long active = 0, review = 0, excluded = 0, retracted = 0;
        boolean unknown=false;
        for (Input in : inputs) {
            // The key joins assignment and generation, so two generations of one assignment are
            // both accepted, while a repeated pair or an input from another match aborts the whole
            // summary.
            if (!matchId.equals(in.matchId) || !assignments.add(in.assignmentId + "/" + in.generation))
                throw new IllegalArgumentException("Wrong or duplicate summary assignment");
            MarkerProjection p = in.projection;
            active = sum(active, p.activeObservations); review = sum(review, p.needsReviewCount);
            excluded = sum(excluded, p.excludedAttemptCount); retracted = sum(retracted, p.retractedCount);
            // Inputs with no active observations leave coverage alone; e.g. a complete input with
            // 5 active plus a PARTIAL input with 0 active still yields DECLARED_COMPLETE if
            // nothing needs review.
            if (p.activeObservations > 0) {
                complete &= p.coverage == MarkerProjection.Coverage.DECLARED_COMPLETE;
                unknown |= p.coverage == MarkerProjection.Coverage.UNKNOWN;
            }
            for (int side=0; side<2; side++) {
                MarkerProjection.Side ss = p.side(side);
                MarkerProjection.Rate[] r = { ss.pot, ss.safety, ss.longPot, ss.restPot };
                for (int i=0;i<4;i++){rates[side][i*2]=sum(rates[side][i*2],r[i].successes);rates[side][i*2+1]=sum(rates[side][i*2+1],r[i].failures);}
                long[] c = { ss.observations, ss.plants, ss.flukes, ss.kicks, ss.snookersMade };
                for (int i=0;i<5;i++) counts[side][i] = sum(counts[side][i], c[i]);
            }
        }
        activeObservations = active; needsReviewCount = review; excludedAttemptCount = excluded; retractedCount = retracted;
        // UNKNOWN wins when nothing is active or any active input was UNKNOWN; otherwise any
        // pending review or any active input not declared complete gives PARTIAL.
        coverage = activeObservations == 0L || unknown ? MarkerProjection.Coverage.UNKNOWN : complete && needsReviewCount == 0L
                ? MarkerProjection.Coverage.DECLARED_COMPLETE : MarkerProjection.Coverage.PARTIAL;
        LinkedHashMap<String, Object> m = new LinkedHashMap<>(); m.put("schemaVersion", 1);
        m.put("source", Source.MARKER.name()); m.put("matchId", matchId.toString()); m.put("coverage", coverage.name());
        m.put("activeObservations", activeObservations); m.put("needsReviewCount", needsReviewCount);
        m.put("excludedAttemptCount", excludedAttemptCount); m.put("retractedCount", retractedCount);
        List<Map<String, Object>> sides = new ArrayList<>();
        for (int side=0; side<2; side++) {
            LinkedHashMap<String,Object> mm = new LinkedHashMap<>(); mm.put("observations", counts[side][0]);
            String[] rn = { "potSuccess", "safetySuccess", "longPotSuccess", "restPotSuccess" };
            for (int i=0;i<4;i++) mm.put(rn[i], rate(rates[side][i*2], rates[side][i*2+1]));
            String[] cn = { "plants", "flukes", "kicks", "snookersMade" };
            // Index i + 1 skips the observation count at counts[side][0]; a side with zero
            // observations reports null for these counts rather than zero.
            for (int i=0;i<4;i++) mm.put(cn[i], counts[side][0] == 0 ? null : counts[side][i + 1]);
            sides.add(Collections.unmodifiableMap(mm));
        }
        // wire is a read-only view of m, so the groups entry added after this assignment still
        // shows in toMap() and is what compose reads.
        m.put("sides", Collections.unmodifiableList(sides)); wire = Collections.unmodifiableMap(m);
        LinkedHashMap<String,Object> groups = new LinkedHashMap<>();
        // Groups 0 and 1 select the pot and safety pairs in rates, matching the first two rate
        // names above.
        putGroup(groups, this, 0, "potSuccessVersion", "potSuccessAvailable", "potAttempts", "potSuccesses",
                "potSuccessPendingPlayer");
        putGroup(groups, this, 1, "safetyStatisticsVersion", "safetyStatisticsAvailable", "safetyAttempts",
                "safetySuccesses", "safetyPendingPlayer");
        m.put("groups", Collections.unmodifiableMap(groups));
    }
    public Map<String, Object> toMap() { return wire; }
    /**
     * Builds one rate entry; e.g. 3 successes and 1 failure give 4 attempts and percent 75.0,
     * while zero attempts give a null percent.
     */
    private static Map<String, Object> rate(long s, long f) {
        long a = sum(s, f); LinkedHashMap<String,Object> m = new LinkedHashMap<>();
        m.put("attempts", a); m.put("successes", s); m.put("failures", f);
        m.put("percent", a == 0L ? null : (double) s * 100d / a); return Collections.unmodifiableMap(m);
    }
    /**
     * Math.addExact throws ArithmeticException on long overflow, and totals above 2^53 - 1, the
     * largest integer a double holds exactly, are rejected as well, so every count is exactly
     * representable as a double.
     */
    private static long sum(long a,long b){long r=Math.addExact(a,b); if(r>9007199254740991L) throw new IllegalArgumentException("Manual summary exceeds exact integer range"); return r;}
    /** Merge without mutating the independent automatic statistics object. */
    public static Map<String,Object> compose(Map<String,Object> automatic, Source source, MarkerSummary marker) {
        // Works on a copy, so the caller's automatic map is untouched. The AUTOMATIC source drops
        // any manualStatistics key the copy carried. MARKER demands a summary, attaches its wire
        // map, and lets the pot and safety group fields overwrite keys of the same name from
        // automatic.
        java.util.Objects.requireNonNull(automatic, "automatic"); java.util.Objects.requireNonNull(source, "source");
        Map<String,Object> r = new LinkedHashMap<>(automatic); r.put("statisticsSource", source.name());
        if (source == Source.AUTOMATIC) { r.remove("manualStatistics"); return Collections.unmodifiableMap(r); }
        if (marker == null) throw new IllegalArgumentException("Marker source requires explicit summary, including empty summary");
        r.put("manualStatistics", marker.toMap()); r.putAll((Map<String, Object>)marker.wire.get("groups")); return Collections.unmodifiableMap(r);
    }

    private static void putGroup(Map<String,Object> target, MarkerSummary summary, int group,
                                 String versionKey, String availabilityKey, String attemptKey,
                                 String successKey, String pendingKey) {
        long attempts[] = new long[2], successes[] = new long[2];
        for (int side = 0; side < 2; side++) {
            successes[side] = summary.rates[side][group * 2];
            attempts[side] = sum(successes[side], summary.rates[side][group * 2 + 1]);
        }
        // A group is available when either side has at least one attempt; otherwise the attempt
        // and success lists hold -1 for each side instead of zeros.
        boolean available = attempts[0] > 0L || attempts[1] > 0L;
        target.put(versionKey, 1);
        target.put(availabilityKey, available);
        target.put(attemptKey, Collections.unmodifiableList(Arrays.asList(
                available ? attempts[0] : -1L, available ? attempts[1] : -1L)));
        target.put(successKey, Collections.unmodifiableList(Arrays.asList(
                available ? successes[0] : -1L, available ? successes[1] : -1L)));
        // The pending-player field is always -1.
        target.put(pendingKey, -1);
    }
}
