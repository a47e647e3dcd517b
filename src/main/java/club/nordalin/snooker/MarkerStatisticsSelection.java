/*
 * Decides which statistics source (referee, automatic or marker) a snooker match display uses, and
 * formats per-side rates, counts and meters for that choice. Instances are immutable: they come
 * from journals (fromJournal, fromObservedJournal) or from a JSON snapshot through parse. parse
 * layers parseLegacy (source, anchor and manual groups), then parseCurrent (statisticsView and
 * markerStatisticsV2), then an optional offlineMarker anchor. offline, slots and withView return
 * copies that share the same arrays. Tables are indexed [kind][side] with side 0 or 1, and the
 * display getters return "—" or an empty string where a value is absent.
 */
package club.nordalin.snooker;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Source availability and UI state for referee and marker statistics. */
public final class MarkerStatisticsSelection {
    /**
     * Row indexes into rates, attempts and successes; POT..REST exist in every table, while
     * BREAK_OFF..ESCAPE exist only in the eight-row tables of extended selections, so value()
     * yields null for them on four-row tables.
     */
    public static final int POT = 0;
    public static final int SAFETY = 1;
    public static final int LONG = 2;
    public static final int REST = 3;
    public static final int BREAK_OFF = 4;
    public static final int TOTAL = 5;
    public static final int SPLIT = 6;
    public static final int ESCAPE = 7;

    /**
     * "UNCHECKED", "AUTOMATIC", "MARKER" or whatever string waiting() was given; withView sets it
     * to MARKER only for the MARKER view and to AUTOMATIC otherwise.
     */
    public final String source;
    /**
     * -1 for unchecked(), 0 for journal-built selections, otherwise the version read from
     * statisticsSelection or captured by withView.
     */
    public final long sourceVersion;
    /**
     * Parsing accepts only UNKNOWN, PARTIAL or DECLARED_COMPLETE; journal builders produce PARTIAL
     * when anything was observed, else UNKNOWN.
     */
    public final String coverage;
    public final boolean ready;
    /**
     * One of AUTO, SOURCE or MARKER as checked by withView and checkedView; label() shows SOURCE
     * as REFEREE.
     */
    public final String view;
    public final boolean extended;
    /**
     * Either derived by the second constructor or set explicitly by slots(); slots() can only keep
     * it true for extended selections.
     */
    public final boolean observedSlots;
    public final boolean offline;
    /**
     * A null entry means unknown and renders as "—"; the row count is 4 for legacy selections and
     * 8 for extended ones.
     */
    private final Double[][] rates;
    /**
     * Rows 0-3 are plants, flukes, kicks and snookersMade; extended tables add randomSnookers,
     * ballsInRow and, in row 6, the side's observation total.
     */
    private final Long[][] counts;
    private final Long[][] attempts;
    private final Long[][] successes;
    /**
     * Two rows, luck then psycho; values read from JSON are confined to -7..7, and marks holds how
     * many events back each meter.
     */
    private final Long[][] meters;
    private final Long[][] marks;

    /**
     * Legacy four-kind form: the view follows the source (MARKER stays MARKER, anything else
     * becomes SOURCE), extended is false, and the extra tables are blank, so rateDetail and meter
     * output stay empty.
     */
    private MarkerStatisticsSelection(String source, long sourceVersion, String coverage,
            boolean ready, boolean offline, Double[][] rates, Long[][] counts) {
        this(source, sourceVersion, coverage, ready, offline, rates, counts,
                "MARKER".equals(source) ? "MARKER" : "SOURCE", false,
                new Long[8][2], new Long[8][2], new Long[2][2], new Long[2][2]);
    }

    private MarkerStatisticsSelection(String source, long sourceVersion, String coverage,
            boolean ready, boolean offline, Double[][] rates, Long[][] counts, String view, boolean extended,
            Long[][] attempts, Long[][] successes, Long[][] meters, Long[][] marks) {
        // Derives observedSlots: extended, not the SOURCE view, and either the MARKER view or a
        // known coverage. For example an extended AUTO selection with UNKNOWN coverage gets false,
        // while the same one with PARTIAL gets true.
        this(source, sourceVersion, coverage, ready, offline, rates, counts, view, extended, attempts,
                successes, meters, marks, extended && !("SOURCE".equals(view)) &&
                        ("MARKER".equals(view) || !"UNKNOWN".equals(coverage)));
    }

    private MarkerStatisticsSelection(String source, long sourceVersion, String coverage,
            boolean ready, boolean offline, Double[][] rates, Long[][] counts, String view, boolean extended,
            Long[][] attempts, Long[][] successes, Long[][] meters, Long[][] marks, boolean observedSlots) {
        this.source = source;
        this.sourceVersion = sourceVersion;
        this.coverage = coverage;
        this.ready = ready;
        this.offline = offline;
        this.rates = rates;
        this.counts = counts;
        this.view = view;
        this.extended = extended;
        this.attempts = attempts;
        this.successes = successes;
        this.meters = meters;
        this.marks = marks;
        this.observedSlots = observedSlots;
    }

    /**
     * Placeholder used before any source has been checked: version -1, unknown coverage, not ready
     * and flagged offline.
     */
    public static MarkerStatisticsSelection unchecked() {
        return new MarkerStatisticsSelection("UNCHECKED", -1L, "UNKNOWN",
                false, true, new Double[4][2], new Long[4][2]);
    }

    /**
     * Same not-ready legacy shape as unchecked(), but keeps the given source and version.
     */
    public static MarkerStatisticsSelection waiting(String source, long sourceVersion) {
        return new MarkerStatisticsSelection(source, sourceVersion, "UNKNOWN",
                false, true, new Double[4][2], new Long[4][2]);
    }

    /**
     * Extended waiting state; because coverage is UNKNOWN, the derivation above makes
     * observedSlots true only when view is MARKER.
     */
    public static MarkerStatisticsSelection waiting(String source, long sourceVersion, String view) {
        return new MarkerStatisticsSelection(source, sourceVersion, "UNKNOWN", false, true,
                new Double[8][2], new Long[7][2], view, true, new Long[8][2], new Long[8][2],
                new Long[2][2], new Long[2][2]);
    }

    /**
     * Copy with only the offline flag raised; every array reference is passed through unchanged.
     */
    public MarkerStatisticsSelection offline() {
        return new MarkerStatisticsSelection(source, sourceVersion, coverage, ready, true, rates,
                counts, view, extended, attempts, successes, meters, marks, observedSlots);
    }

    /** Observed slots apply only to extended selections. */
    public MarkerStatisticsSelection slots(boolean observed) {
        // Replaces the derived observedSlots with the caller's value, so parseCurrent can turn
        // slots on for an AUTO view whose coverage is still UNKNOWN.
        return new MarkerStatisticsSelection(source, sourceVersion, coverage, ready, offline, rates,
                counts, view, extended, attempts, successes, meters, marks, observed && extended);
    }

    public boolean marker() { return "MARKER".equals(view); }
    public boolean automatic() { return "AUTO".equals(view); }
    /**
     * Checks only the kind bound; side must already be 0 or 1.
     */
    private Double value(int kind, int side) {
        return kind < 0 || kind >= rates.length ? null : rates[kind][side];
    }

    /** Observed numbers take priority only after Marker assignment or an observed percentage. */
    public boolean useObserved(int kind, int side) {
        // && binds tighter than ||, so the MARKER view always uses observed numbers, AUTO needs
        // ready plus a known rate for that cell, and the SOURCE view never does.
        return marker() || automatic() && ready && value(kind, side) != null;
    }

    public boolean useObservedCount(int kind, int side) {
        // Uses the rendered string as the absence test, so it depends on count() returning "—" for
        // a null or out-of-range cell.
        return marker() || automatic() && ready && !"—".equals(count(kind, side));
    }

    /** Referee additional pages stay absent; Automatic carries only observed slots. */
    public boolean additionalPages() {
        return observedSlots && !"SOURCE".equals(view);
    }
    public String label() { return "SOURCE".equals(view) ? "REFEREE" : view; }
    /**
     * Validates the requested view, then sets the source to MARKER for the MARKER view and
     * AUTOMATIC for AUTO or SOURCE, and adopts captured as the new sourceVersion; observedSlots is
     * carried over rather than re-derived.
     */
    MarkerStatisticsSelection withView(String candidate, long captured) {
        if (!"AUTO".equals(candidate) && !"SOURCE".equals(candidate) && !"MARKER".equals(candidate)) {
            throw new IllegalArgumentException("Unknown statistics source");
        }
        return new MarkerStatisticsSelection(
                "MARKER".equals(candidate) ? "MARKER" : "AUTOMATIC", captured, coverage, ready,
                offline, rates, counts, candidate, extended, attempts, successes, meters,
                marks, observedSlots);
    }

    /**
     * Projection-based build: only the first four rate kinds are filled, so rows 4-7, count rows
     * 4-5 and both meter tables stay null. ready and the PARTIAL coverage both follow whether
     * either side had observations, and slots are forced on.
     */
    static MarkerStatisticsSelection fromObservedJournal(MarkerProjection projection) {
        Double[][] rates = new Double[8][2];
        Long[][] counts = new Long[7][2];
        Long[][] attempts = new Long[8][2];
        Long[][] successes = new Long[8][2];
        boolean observed = false;
        for (int side = 0; side < 2; side++) {
            MarkerProjection.Side current = projection.side(side);
            // Accumulates across both sides, so a single observed side is enough to mark the whole
            // selection observed and pick the AUTO view.
            observed |= current.observations > 0L;
            MarkerProjection.Rate[] values = new MarkerProjection.Rate[] {
                    current.pot, current.safety, current.longPot, current.restPot
            };
            for (int kind = 0; kind < 4; kind++) {
                rates[kind][side] = values[kind].percent();
                attempts[kind][side] = values[kind].attempts;
                successes[kind][side] = values[kind].successes;
            }
            // A side with no observations keeps null counts, so count() shows "—" and hasCount()
            // is false rather than showing zeros.
            if (current.observations > 0L) {
                counts[0][side] = current.plants;
                counts[1][side] = current.flukes;
                counts[2][side] = current.kicks;
                counts[3][side] = current.snookersMade;
                counts[6][side] = current.observations;
            }
        }
        return new MarkerStatisticsSelection("AUTOMATIC", 0L,
                observed ? "PARTIAL" : "UNKNOWN", observed, false, rates,
                counts, observed ? "AUTO" : "SOURCE", true, attempts, successes,
                new Long[2][2], new Long[2][2], true);
    }

    static MarkerStatisticsSelection fromJournal(MarkerPadJournal journal) {
        // The audit flag defaults to whether the journal baseline's opening was verified.
        return fromJournal(journal, journal.baseline.openingVerified);
    }

    static MarkerStatisticsSelection fromJournal(MarkerPadJournal journal, boolean audit) {
        MarkerPadStatistics statistics = new MarkerPadStatistics(journal, audit);
        Double[][] rates = new Double[8][2];
        Long[][] counts = new Long[7][2];
        Long[][] attempts = new Long[8][2];
        Long[][] successes = new Long[8][2];
        Long[][] meters = new Long[2][2];
        Long[][] marks = new Long[2][2];
        for (int side = 0; side < 2; side++) {
            MarkerPadStatistics.Side current = statistics.side(side);
            // Array order must match the POT..ESCAPE constants, because the loop below writes each
            // entry into the row of the same index.
            MarkerPadStatistics.Rate[] values = new MarkerPadStatistics.Rate[] {
                    current.pot, current.safety, current.longPot, current.restPot,
                    current.breakOff, current.total, current.split, current.escape
            };
            for (int kind = 0; kind < 8; kind++) {
                rates[kind][side] = values[kind].percent();
                attempts[kind][side] = values[kind].attempts;
                successes[kind][side] = values[kind].successes;
            }
            // Order matches count rows 0-6, so the observation total lands in row 6, the same row
            // parseCurrent uses.
            long[] legacyCounts = {
                    current.plants, current.flukes, current.kicks,
                    current.snookersMade, current.randomSnookers, current.ballsInRow,
                    current.observations
            };
            if (current.observations > 0L) {
                for (int kind = 0; kind < legacyCounts.length; kind++) {
                    counts[kind][side] = legacyCounts[kind];
                }
            }
            // A meter is recorded only when it has marks behind it; otherwise meter() shows "—"
            // and meterDetail() stays empty.
            if (current.luckMarks > 0L) {
                meters[0][side] = (long) current.luckmeter;
                marks[0][side] = current.luckMarks;
            }
            if (current.psychoEvents > 0L) {
                meters[1][side] = (long) current.psychometer;
                marks[1][side] = current.psychoEvents;
            }
        }
        // Readiness and coverage come from the statistics-wide observation total, not from the
        // per-side checks above.
        boolean observed = statistics.observations > 0L;
        return new MarkerStatisticsSelection("AUTOMATIC", 0L,
                observed ? "PARTIAL" : "UNKNOWN", observed, false,
                rates, counts, observed ? "AUTO" : "SOURCE", true, attempts, successes, meters,
                marks, true);
    }

    public String percentage(int kind, int side) {
        Double value = value(kind, side);
        // %.0f rounds half up in the English locale, so 66.666… renders as "67%" and 12.5 as
        // "13%".
        return value == null ? "—" : String.format(Locale.ENGLISH, "%.0f%%", value);
    }

    public String count(int kind, int side) {
        // Guards the kind range because legacy selections carry four count rows and extended ones
        // seven.
        Long value = kind >= 0 && kind < counts.length ? counts[kind][side] : null;
        return value == null ? "—" : value.toString();
    }

    public String rateDetail(int kind, int side) {
        // Reads attempts and successes without a kind bound check, so kind must fit the eight-row
        // attempts table.
        Long sampled = attempts[kind][side];
        Long positive = successes[kind][side];
        // Empty when the rate is unknown, which includes zero attempts, since rate() and group()
        // map those to null; 3 successes from 4 attempts gives "(3 / 4)".
        return value(kind, side) == null || sampled == null || positive == null
                ? ""
                : "(" + positive + " / " + sampled + ")";
    }

    public String rateAttempts(int kind, int side) {
        Long value = attempts[kind][side];
        // Zero attempts renders as "—", matching the null rate such a row has.
        return value == null || value == 0L ? "—" : value.toString();
    }

    public String rateSuccesses(int kind, int side) {
        Long sampled = attempts[kind][side];
        Long positive = successes[kind][side];
        // Successes are shown only when there were attempts, so a 0 / 0 row shows "—" instead of
        // "0".
        return sampled == null || sampled == 0L || positive == null ? "—" : positive.toString();
    }

    /**
     * Counts carry no detail text in any selection.
     */
    public String countDetail(int kind, int side) { return ""; }

    public String meter(int kind, int side) {
        // kind 0 is the luck meter and 1 the psycho meter, indexing the two-row meters table.
        Long value = meters[kind][side];
        return value == null ? "—" : value.toString();
    }

    public String meterDetail(int kind, int side) {
        Long sampled = marks[kind][side];
        // Five marks render as "(5 marks)"; zero or absent marks give an empty string.
        return sampled == null || sampled == 0L ? "" : "(" + sampled + " marks)";
    }

    public boolean hasRate(int kind) {
        // True when either side has a known percentage, so a row can be offered even if one side
        // is "—".
        return value(kind, 0) != null || value(kind, 1) != null;
    }

    public boolean hasCount(int kind) {
        // Unlike count(), which prints "0", a zero count counts as absent here, so a row of zeros
        // is hidden.
        return kind >= 0 && kind < counts.length &&
                ((counts[kind][0] != null && counts[kind][0] > 0L) ||
                        (counts[kind][1] != null && counts[kind][1] > 0L));
    }

    /**
     * Without a view object the view is inferred from the source. With one, version must be
     * exactly 2, because number() rejects values below 2 and the test rejects the rest, and
     * sourceVersion must equal the captured version. The mode must also be one of the three views,
     * and it may be MARKER only when the source is MARKER.
     */
    public static String checkedView(JSONObject data, String source, long captured) throws Exception {
        if (data == null) {
            return "MARKER".equals(source) ? "MARKER" : "SOURCE";
        }
        String view = text(data, "mode");
        if (number(data, "version", 2L) != 2L ||
                number(data, "sourceVersion", 0L) != captured ||
                !view.matches("AUTO|SOURCE|MARKER") ||
                ("MARKER".equals(view) != "MARKER".equals(source))) {
            throw new IllegalArgumentException("Statistics view differs");
        }
        return view;
    }

    public static String checkedSource(JSONObject data, String matchId) throws Exception {
        // markerVersion must be exactly 1, and matchId must be a canonical UUID string equal to
        // the expected match.
        if (number(data, "markerVersion", 1L) != 1L || !id(data, "matchId").equals(matchId)) {
            throw new IllegalArgumentException("Statistics match differs");
        }
        String source = text(data, "statisticsSource");
        if (!source.equals("AUTOMATIC") && !source.equals("MARKER")) {
            throw new IllegalArgumentException("Statistics source unavailable");
        }
        JSONObject selection = data.getJSONObject("statisticsSelection");
        // The nested selection must name the same source as the top-level statisticsSource field.
        if (!source.equals(text(selection, "source"))) {
            throw new IllegalArgumentException("Statistics selection differs");
        }
        // Only validated as a non-negative integer here; parseLegacy reads the value it keeps.
        number(selection, "sourceVersion", 0L);
        return source;
    }

    /**
     * Builds the current selection first. When an offlineMarker anchor is present, it rebuilds the
     * tables from that anchor while keeping the current source, version and view. The anchor must
     * be a flat snapshot with the same historyHash and a ready selection, and its parsed legacy
     * form must be a ready MARKER selection with known coverage.
     */
    public static MarkerStatisticsSelection parse(JSONObject data, String matchId, long revision,
            String capturedCommand, long capturedTime) throws Exception {
        MarkerStatisticsSelection current = parseCurrent(data, matchId, revision, capturedCommand, capturedTime);
        // org.json's isNull is true both for a missing key and for an explicit JSON null, so
        // either leaves the current selection unchanged.
        if (data.isNull("offlineMarker")) {
            return current;
        }
        JSONObject anchored = data.getJSONObject("offlineMarker");
        JSONObject anchoredSelection = data.getJSONObject("statisticsSelection");
        JSONObject offlineSelection = anchored.getJSONObject("statisticsSelection");
        if (anchored.has("offlineMarker") || anchored.has("statisticsView") || anchored.has("markerStatisticsV2") ||
                !text(data, "historyHash").equals(text(anchored, "historyHash")) ||
                !bool(offlineSelection, "ready")) {
            throw new IllegalArgumentException("Offline statistics anchor differs");
        }
        // The anchored and offline selections must agree on all three generation numbers; a
        // missing key or a negative value fails inside number().
        for (String key : new String[] {"sourceVersion", "assignmentGeneration", "journalSequence"}) {
            if (number(anchoredSelection, key, 0L) != number(offlineSelection, key, 0L)) {
                throw new IllegalArgumentException("Offline statistics generation differs");
            }
        }
        // The anchor is run through the same anchor, command and manual-group checks as the live
        // data, with the same revision and captured command.
        MarkerStatisticsSelection legacy = parseLegacy(anchored, matchId, revision, capturedCommand, capturedTime);
        if (!legacy.marker() || !legacy.ready || "UNKNOWN".equals(legacy.coverage)) {
            throw new IllegalArgumentException("Offline statistics are pending");
        }
        Double[][] rates = new Double[8][2];
        Long[][] counts = new Long[7][2];
        Long[][] attempts = new Long[8][2];
        Long[][] successes = new Long[8][2];
        Long[][] meters = new Long[2][2];
        Long[][] marks = new Long[2][2];
        String[] rateKeys = {"potSuccess", "safetySuccess", "longPotSuccess", "restPotSuccess",
                "breakOffSuccess", "totalSuccess", "splitSuccess", "escapeSuccess"};
        JSONArray sides = anchored.getJSONObject("manualStatistics").getJSONArray("sides");
        for (int side = 0; side < 2; side++) {
            JSONObject values = sides.getJSONObject(side);
            long observations = number(values, "observations", 0L);
            for (int kind = 0; kind < 8; kind++) {
                // The four extended rate keys are optional in the anchor, while the first four are
                // required because getJSONObject fails on a missing key.
                if (kind >= 4 && !values.has(rateKeys[kind])) {
                    continue;
                }
                JSONObject value = values.getJSONObject(rateKeys[kind]);
                // The first four percentages come from the legacy parse, which already
                // cross-checked pot and safety against the groups; rate() validates only the
                // extended ones here.
                rates[kind][side] = kind < 4 ? legacy.value(kind, side) : rate(value);
                attempts[kind][side] = number(value, "attempts", 0L);
                successes[kind][side] = number(value, "successes", 0L);
                // A side with no observations may not report attempts for any rate it includes.
                if (observations == 0L && attempts[kind][side] > 0L) {
                    throw new IllegalArgumentException("Unobserved legacy rate");
                }
            }
            for (int kind = 0; kind < 4; kind++) {
                // Legacy selections hold only four count rows, so rows 4-6 come from the anchor
                // JSON below.
                counts[kind][side] = legacy.counts[kind][side];
            }
            String[] extraCountKeys = {"randomSnookers", "ballsInRow"};
            for (int kind = 0; kind < extraCountKeys.length; kind++) {
                // Extra counts are copied only when present and non-null, since isNull also covers
                // a missing key.
                if (!values.isNull(extraCountKeys[kind])) {
                    counts[kind + 4][side] = number(values, extraCountKeys[kind], 0L);
                }
            }
            // Applies to every count row, including those copied from the legacy parse, so an
            // unobserved side must have all its counts null.
            if (observations == 0L) {
                for (Long[] column : counts) {
                    if (column[side] != null) {
                        throw new IllegalArgumentException("Unobserved legacy count");
                    }
                }
            }
            String[] meterKeys = {"luckmeter", "psychometer"};
            // The psychometer is paired with the pressureMarks key, not with a psycho-named key.
            String[] countKeys = {"luckMarks", "pressureMarks"};
            for (int kind = 0; kind < meterKeys.length; kind++) {
                // The meter block is checked only when either key appears; once it does, the meter
                // key is required, and number() also fails if the marks key is missing.
                if (values.has(meterKeys[kind]) || values.has(countKeys[kind])) {
                    if (!values.has(meterKeys[kind])) {
                        throw new IllegalArgumentException("Missing legacy meter");
                    }
                    marks[kind][side] = number(values, countKeys[kind], 0L);
                    meters[kind][side] = values.isNull(meterKeys[kind])
                            ? null
                            : Long.valueOf(number(values, meterKeys[kind], -7L));
                    // Precedence groups this as (meter known and (above 7 or no marks)) or (no
                    // observations and some marks). For example luckmeter 3 with luckMarks 0 is
                    // rejected, as are 2 marks on a side with 0 observations.
                    if (meters[kind][side] != null && (meters[kind][side] > 7L || marks[kind][side] == 0L)
                            || observations == 0L && marks[kind][side] > 0L) {
                        throw new IllegalArgumentException("Unobserved legacy meter");
                    }
                }
            }
            // Row 6 receives the observation total only for an observed side, matching the journal
            // builders.
            if (observations > 0L) {
                counts[6][side] = Long.valueOf(observations);
            }
        }
        // Readiness is forced true because the anchor already had to be ready, and slots are
        // forced on.
        return new MarkerStatisticsSelection(current.source, current.sourceVersion, legacy.coverage,
                true, false, rates, counts, current.view, true, attempts, successes, meters,
                marks, true);
    }

    /**
     * Always runs the legacy parse first, so the anchor and command checks hold even when a newer
     * view exists. Without a statisticsView object that legacy result is returned as is.
     */
    private static MarkerStatisticsSelection parseCurrent(JSONObject data, String matchId,
            long revision, String capturedCommand, long capturedTime) throws Exception {
        MarkerStatisticsSelection fallback = parseLegacy(data, matchId, revision, capturedCommand, capturedTime);
        JSONObject view = data.optJSONObject("statisticsView");
        if (view == null) {
            return fallback;
        }
        // The view must match the source and version that the legacy parse just validated.
        String captured = checkedView(view, fallback.source, fallback.sourceVersion);
        Double[][] rates = new Double[8][2];
        Long[][] counts = new Long[7][2];
        Long[][] attempts = new Long[8][2];
        Long[][] successes = new Long[8][2];
        Long[][] meters = new Long[2][2];
        Long[][] marks = new Long[2][2];
        JSONObject markerProjection = data.optJSONObject("markerStatisticsV2");
        // A MARKER view without a projection falls back to the four-kind legacy selection, which
        // is not extended.
        if (markerProjection == null && "MARKER".equals(captured)) {
            return fallback;
        }
        String coverage = "UNKNOWN";
        boolean usableObservation = false;
        if (markerProjection != null) {
            // The projection needs schemaVersion exactly 2, the MARKER source and the same
            // canonical matchId.
            if (number(markerProjection, "schemaVersion", 2L) != 2L ||
                    !"MARKER".equals(text(markerProjection, "source")) ||
                    !matchId.equals(id(markerProjection, "matchId"))) {
                throw new IllegalArgumentException("Observed summary differs");
            }
            coverage = text(markerProjection, "coverage");
            if (!coverage.matches("UNKNOWN|PARTIAL|DECLARED_COMPLETE")) {
                throw new IllegalArgumentException("Unknown observed coverage");
            }
            // An unready projection or UNKNOWN coverage leaves every table null; the result is
            // still extended and keeps the validated coverage.
            usableObservation = bool(markerProjection, "ready") && !"UNKNOWN".equals(coverage);
        }
        if (usableObservation) {
            JSONArray sides = markerProjection.getJSONArray("sides");
            if (sides.length() != 2) {
                throw new IllegalArgumentException("Observed pair required");
            }
            String[] rateKeys = {"potSuccess", "safetySuccess", "longPotSuccess", "restPotSuccess",
                    "breakOffSuccess", "totalSuccess", "splitSuccess", "escapeSuccess"};
            String[] countKeys = {"plants", "flukes", "kicks", "snookersMade", "randomSnookers", "ballsInRow"};
            for (int side = 0; side < 2; side++) {
                JSONObject values = sides.getJSONObject(side);
                long observations = number(values, "observations", 0L);
                // All eight rate objects are required here, unlike the anchored path, where kinds
                // 4-7 are optional.
                for (int kind = 0; kind < 8; kind++) {
                    JSONObject value = values.getJSONObject(rateKeys[kind]);
                    rates[kind][side] = rate(value);
                    attempts[kind][side] = number(value, "attempts", 0L);
                    successes[kind][side] = number(value, "successes", 0L);
                    if (observations == 0L && attempts[kind][side] != 0L) {
                        throw new IllegalArgumentException("Unobserved rate");
                    }
                }
                // Every count key must be present but may be null; null means unknown and is
                // stored as null.
                for (int kind = 0; kind < 6; kind++) {
                    String key = countKeys[kind];
                    if (!values.has(key)) {
                        throw new IllegalArgumentException("Observed count required");
                    }
                    counts[kind][side] = values.isNull(key) ? null : Long.valueOf(number(values, key, 0L));
                    if (observations == 0L && counts[kind][side] != null) {
                        throw new IllegalArgumentException("Unobserved count");
                    }
                }
                counts[6][side] = observations == 0L ? null : Long.valueOf(observations);
                String[] meterKeys = {"luckmeter", "psychometer"};
                String[] countKeys2 = {"luckMarks", "pressureMarks"};
                for (int kind = 0; kind < meterKeys.length; kind++) {
                    // The marks key is read before the meter key is checked, so it is required
                    // even when the meter itself is null.
                    marks[kind][side] = number(values, countKeys2[kind], 0L);
                    if (!values.has(meterKeys[kind])) {
                        throw new IllegalArgumentException("Observed meter required");
                    }
                    meters[kind][side] = values.isNull(meterKeys[kind])
                            ? null
                            : Long.valueOf(number(values, meterKeys[kind], -7L));
                    // Same rule as the offline path: a known meter needs marks and a value no
                    // higher than 7 (number() already rejects values below -7), and an unobserved
                    // side must have zero marks.
                    if (meters[kind][side] != null && (meters[kind][side] > 7L || marks[kind][side] == 0L)
                            || observations == 0L && marks[kind][side] != 0L) {
                        throw new IllegalArgumentException("Unobserved meter");
                    }
                }
                // When either psychometerValue or psychometerEvents is present, that pair replaces
                // the psycho row read from psychometer and pressureMarks.
                if (values.has("psychometerValue") || values.has("psychometerEvents")) {
                    long psychometerMarks = number(values, "psychometerEvents", 0L);
                    // Equality operators associate left, so this reads (events == 0) !=
                    // isNull(value): zero events require a null value, and nonzero events require
                    // a value. For example 2 events with value -3 store meter -3 and 2 marks.
                    if (!values.has("psychometerValue") || psychometerMarks == 0L != values.isNull("psychometerValue")) {
                        throw new IllegalArgumentException("Invalid psychometer evidence");
                    }
                    Long psychometer = psychometerMarks == 0L
                            ? null
                            : Long.valueOf(number(values, "psychometerValue", -7L));
                    if (psychometer != null && psychometer > 7L) {
                        throw new IllegalArgumentException("Invalid psychometer");
                    }
                    marks[1][side] = psychometerMarks;
                    meters[1][side] = psychometer;
                }
            }
        }
        JSONObject selection = data.getJSONObject("statisticsSelection");
        // opt returns null for a missing key, which positive() treats as false.
        boolean offlineSlot = positive(selection.opt("assignmentGeneration"))
                || positive(selection.opt("journalSequence"));
        // The derived observedSlots is then overridden: slots are on whenever a projection was
        // supplied or the selection carries a positive generation or sequence, because extended is
        // true here.
        return new MarkerStatisticsSelection(fallback.source, fallback.sourceVersion, coverage, usableObservation,
                false, rates, counts, captured, true, attempts, successes, meters,
                marks).slots(markerProjection != null || offlineSlot);
    }

    private static boolean positive(Object raw) {
        // Accepts only finite integral numbers from 1 up to the JavaScript safe-integer maximum;
        // 2.0 passes, while 2.5, 0, strings and null do not.
        return raw instanceof Number number && Double.isFinite(number.doubleValue()) &&
                number.doubleValue() == number.longValue() &&
                number.longValue() > 0L && number.longValue() <= 9_007_199_254_740_991L;
    }

    /**
     * Verifies the snapshot belongs to the captured referee command by checking revision, command
     * UUID and timestamp. It then checks the history anchor and reads the manual pot and safety
     * groups plus the long, rest and count figures from manualStatistics.
     */
    private static MarkerStatisticsSelection parseLegacy(JSONObject data, String matchId,
            long revision, String capturedCommand, long capturedTime) throws Exception {
        String source = checkedSource(data, matchId);
        JSONObject selection = data.getJSONObject("statisticsSelection");
        if (number(data, "revision", 0L) != revision ||
                !id(data, "refereeCommandId").equals(capturedCommand) ||
                number(data, "refereeOccurredAtMs", 0L) != capturedTime) {
            throw new IllegalArgumentException("Statistics captured command differs");
        }
        String captured = text(data, "historyHash");
        // historyHash and projectionStamp must each be 64 lowercase hex characters, and the
        // selection must point at the same referee revision and hash.
        if (!captured.matches("[0-9a-f]{64}") ||
                number(selection, "refereeRevision", 0L) != revision ||
                !captured.equals(text(selection, "refereeHash")) ||
                !text(selection, "projectionStamp").matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Statistics anchor differs");
        }
        // The top-level referee fields are optional, but when present they must agree with the
        // captured revision and hash.
        if (data.has("refereeRevision") && number(data, "refereeRevision", 0L) != revision ||
                data.has("refereeHash") && !captured.equals(text(data, "refereeHash"))) {
            throw new IllegalArgumentException("Statistics referee reference differs");
        }
        boolean ready = bool(selection, "ready");
        long sourceVersion = number(selection, "sourceVersion", 0L);
        Double[][] rates = new Double[4][2];
        Long[][] counts = new Long[4][2];
        // An AUTOMATIC source carries no manual figures, so it must already be confirmed ready and
        // returns empty four-row tables with UNKNOWN coverage.
        if (source.equals("AUTOMATIC")) {
            if (!ready) {
                throw new IllegalArgumentException("Automatic selection is not confirmed");
            }
            return new MarkerStatisticsSelection(source, sourceVersion, "UNKNOWN", true, false, rates, counts);
        }
        JSONObject groups = data.getJSONObject("groups");
        // The group helper writes the pot and safety percentages for both sides straight into the
        // POT and SAFETY rows.
        group(groups, "potSuccessVersion", "potSuccessAvailable", "potAttempts", "potSuccesses",
                "potSuccessPendingPlayer", rates[POT]);
        group(groups, "safetyStatisticsVersion", "safetyStatisticsAvailable", "safetyAttempts",
                "safetySuccesses", "safetyPendingPlayer", rates[SAFETY]);
        JSONObject manual = data.optJSONObject("manualStatistics");
        // A missing manualStatistics object means UNKNOWN coverage; a present one must state a
        // recognised coverage value.
        String coverage = manual == null ? "UNKNOWN" : text(manual, "coverage");
        if (!coverage.matches("UNKNOWN|PARTIAL|DECLARED_COMPLETE")) {
            throw new IllegalArgumentException("Unknown coverage");
        }
        if (!ready) {
            // The groups were validated above, but a not-ready selection discards their
            // percentages by passing a fresh empty rates table.
            return new MarkerStatisticsSelection(source, sourceVersion, coverage, false, false, new Double[4][2], counts);
        }
        if (manual == null || !source.equals(text(manual, "source")) || !matchId.equals(id(manual, "matchId"))) {
            throw new IllegalArgumentException("Manual summary differs");
        }
        JSONArray sides = manual.getJSONArray("sides");
        if (sides.length() != 2) {
            throw new IllegalArgumentException("Manual pair required");
        }
        for (int i = 0; i < 2; i++) {
            JSONObject values = sides.getJSONObject(i);
            // Only validated as a non-negative integer; the legacy shape stores no observation
            // total.
            number(values, "observations", 0L);
            rates[LONG][i] = rate(values.getJSONObject("longPotSuccess"));
            rates[REST][i] = rate(values.getJSONObject("restPotSuccess"));
            String[] keys = {"plants", "flukes", "kicks", "snookersMade"};
            for (int kind = 0; kind < keys.length; kind++) {
                if (!values.has(keys[kind])) {
                    throw new IllegalArgumentException("Manual count required");
                }
                counts[kind][i] = values.isNull(keys[kind])
                        ? null
                        : Long.valueOf(number(values, keys[kind], 0L));
            }
            Double pot = rate(values.getJSONObject("potSuccess"));
            Double safety = rate(values.getJSONObject("safetySuccess"));
            // The manual summary's pot and safety percentages must match those computed from the
            // groups, within the tolerance of equal().
            if (!equal(pot, rates[POT][i]) || !equal(safety, rates[SAFETY][i])) {
                throw new IllegalArgumentException("Manual groups disagree");
            }
        }
        return new MarkerStatisticsSelection(source, sourceVersion, coverage, true, false, rates, counts);
    }

    private static boolean equal(Double left, Double right) {
        // Two nulls are equal, a null and a value are not, and values match when within 0.000001.
        return left == null ? right == null : right != null && Math.abs(left - right) < 0.000_001d;
    }

    /**
     * Checks that attempts, successes and failures add up and that the percent key exists. With 0
     * attempts the percent must be null and the result is null. Otherwise the stored percent must
     * be within 0.000001 of 100·successes/attempts: 2 of 3 needs about 66.666667. The stored
     * percent is returned rather than the recomputed one.
     */
    private static Double rate(JSONObject rate) throws Exception {
        long attempts = number(rate, "attempts", 0L);
        long successes = number(rate, "successes", 0L);
        long failures = number(rate, "failures", 0L);
        if (successes > attempts || failures != attempts - successes || !rate.has("percent")) {
            throw new IllegalArgumentException("Invalid rate");
        }
        if (attempts == 0L) {
            if (!rate.isNull("percent")) {
                throw new IllegalArgumentException("Empty rate must be unknown");
            }
            return null;
        }
        Object raw = rate.get("percent");
        if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue()) ||
                Math.abs(number.doubleValue() - 100d * successes / attempts) > 0.000_001d) {
            throw new IllegalArgumentException("Rate differs from counts");
        }
        return number.doubleValue();
    }

    /**
     * Reads one manual group holding per-side attempt and success arrays of length 2. The version
     * must be exactly 1 and the pending marker exactly -1, because of the minimums passed to
     * number().
     */
    private static void group(JSONObject source, String version, String availability,
                              String field, String partnerField, String pending, Double[] output) throws Exception {
        if (number(source, version, 1L) != 1L || number(source, pending, -1L) != -1L) {
            throw new IllegalArgumentException("Invalid manual group");
        }
        boolean available = bool(source, availability);
        JSONArray attempts = source.getJSONArray(field);
        JSONArray successes = source.getJSONArray(partnerField);
        if (attempts.length() != 2 || successes.length() != 2) {
            throw new IllegalArgumentException("Manual pair required");
        }
        for (int i = 0; i < 2; i++) {
            // The minimum depends on availability: an available group needs non-negative counts,
            // while an unavailable one must hold -1 in both arrays.
            long sampled = integer(attempts.get(i), available ? 0L : -1L);
            long positive = integer(successes.get(i), available ? 0L : -1L);
            if (available && positive > sampled || !available && (sampled != -1L || positive != -1L)) {
                throw new IllegalArgumentException("Invalid manual counts");
            }
            // An available side with 4 attempts and 1 success yields 25.0; zero attempts or an
            // unavailable group yields null.
            output[i] = available && sampled > 0 ? 100d * positive / sampled : null;
        }
    }

    private static String text(JSONObject object, String key) throws Exception {
        // get fails on a missing key, so every field read through these helpers is required.
        Object value = object.get(key);
        if (!(value instanceof String text)) {
            throw new IllegalArgumentException("Text required");
        }
        return text;
    }

    private static String id(JSONObject object, String key) throws Exception {
        // UUID.toString is lowercase, so the round trip rejects uppercase or otherwise
        // non-canonical spellings; malformed text makes fromString throw.
        String text = text(object, key);
        if (!UUID.fromString(text).toString().equals(text)) {
            throw new IllegalArgumentException("UUID required");
        }
        return text;
    }

    private static boolean bool(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Boolean required)) {
            throw new IllegalArgumentException("Boolean required");
        }
        return required;
    }

    private static long number(JSONObject object, String key, long minimum) throws Exception {
        return integer(object.get(key), minimum);
    }

    /** Accepts only integral values within JavaScript's safe integer range. */
    private static long integer(Object raw, long minimum) {
        // Integral doubles such as 3.0 pass as 3, while 3.5 fails because its long value differs;
        // values below the caller's minimum are rejected too.
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException("Integer required");
        }
        double decimal = number.doubleValue();
        long value = number.longValue();
        if (!Double.isFinite(decimal) || decimal != value || value < minimum || value > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("Invalid integer");
        }
        return value;
    }
}
