/*
 * Records a clock sample for each timed journal event and for each pause or resume control, filed
 * by journal sequence, and replays them into match, frame and per-player timings. Samples come in
 * through event and control, or through parse, which checks stored records against the journal.
 * snapshot walks the journal in order: it advances a Projection to each event's sample, applies
 * the event, then applies any controls filed under that sequence, and finally applies a live
 * sample. Time accrues only between contiguous samples of one boot while the Projection is
 * running.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Records clock samples for journal events and pause controls, and replays them into frame and match durations. */
final class MarkerPadTiming {
    static final int MAX_RECORDS = 16_384;
    static final long MAX_ELAPSED_MILLIS = 9_007_199_254_740_991L;

    /**
     * Clock reading whose elapsed millis can be compared only with readings from the same boot;
     * the constructor rejects a null boot, a boot over 128 characters, and elapsed outside
     * 0..MAX_ELAPSED_MILLIS.
     */
    static final class Sample {
        final String boot;
        final long elapsed;
        Sample(String boot, long elapsed) {
            if (boot == null || boot.length() > 128 || elapsed < 0 || elapsed > MAX_ELAPSED_MILLIS) {
                throw new IllegalArgumentException("Invalid marker clock sample.");
            }
            this.boot = boot; this.elapsed = elapsed;
        }
    }

    interface Clock { Sample sample(); }

    /**
     * Replay result in millis, using -1 for not available: frameMillis before a frame's first
     * timed shot, averageFrameMillis with no completed frame, averageShotMillis with no credited
     * shot, lastPotMillis with no pot, and droughtMillis while known is false.
     */
    static final class Snapshot {
        final long matchMillis;
        final long frameMillis;
        final long averageFrameMillis;
        final int completedFrames;
        final boolean known;
        final boolean partial;
        final boolean running;
        final boolean paused;
        final boolean ended;
        final long[] averageShotMillis;
        final long[] lastPotMillis;
        final long[] tableMillis;
        final long[] droughtMillis;
        final long[] timedShots;
        Snapshot(Projection p) {
            matchMillis = p.match;
            frameMillis = p.started ? p.frame : -1;
            completedFrames = p.completed;
            averageFrameMillis = p.completed == 0 ? -1 : p.completedMillis / p.completed;
            known = p.known;
            partial = p.partial;
            running = p.running;
            paused = p.paused;
            ended = p.ended;
            averageShotMillis = new long[2];
            lastPotMillis = new long[2];
            tableMillis = new long[2];
            droughtMillis = new long[2];
            timedShots = new long[2];
            for (int player = 0; player < 2; player++) {
                // Credited table time covers completed frames plus the current one; e.g. 60000 ms
                // over 3 shots in the totals and 30000 ms over 1 shot this frame give 90000 ms and
                // an average of 22500 ms.
                long table = p.totalTable[player] + p.frameTable[player];
                timedShots[player] = p.totalShots[player] + p.frameShots[player];
                averageShotMillis[player] = timedShots[player] == 0 ? -1 : table / timedShots[player];
                // The shot still being played counts only towards the player at the table.
                tableMillis[player] = table + p.totalUntimed[player]
                        + (p.started && p.side == player ? p.pendingShot : 0L);
                lastPotMillis[player] = p.lastPot[player] < 0 ? -1 : Math.max(0, p.match - p.lastPot[player]);
                // The longest stretch without a pot is the larger of the closed droughts and the
                // open one since the last pot, counted from match time 0 for a player who has not
                // potted.
                droughtMillis[player] = p.known
                        ? Math.max(p.closedDrought[player], p.match - Math.max(0, p.lastPot[player]))
                        : -1;
            }
        }
    }

    /**
     * Unmodifiable maps holding sequence, boot and elapsed plus either eventId or paused; the
     * presence of paused alone marks a control record.
     */
    private final List<Map<String, Object>> records = new ArrayList<>();

    MarkerPadTiming copy() { MarkerPadTiming result = new MarkerPadTiming(); result.records.addAll(records); return result; }
    List<Object> json() { return new ArrayList<>(records); }

    /**
     * Without a sample nothing is stored, and snapshot later treats the event as a gap that stops
     * the clock and marks the result partial.
     */
    void event(MarkerPadJournal.Event event, Sample sample) {
        if (sample != null) add(MarkerPadJournal.map("sequence", event.sequence, "eventId", event.id.toString(),
                "boot", sample.boot, "elapsed", sample.elapsed));
    }
    void control(long sequence, boolean paused, Sample sample) {
        if (sample == null) throw new IllegalStateException("Marker timing is unavailable.");
        add(MarkerPadJournal.map("sequence", sequence, "paused", paused,
                "boot", sample.boot, "elapsed", sample.elapsed));
    }
    private void add(Map<String, Object> record) {
        if (records.size() >= MAX_RECORDS) throw new IllegalArgumentException("Marker timing record is full.");
        records.add(Collections.unmodifiableMap(record));
    }

    /**
     * Rebuilds records from stored data: sequences must not decrease or pass the journal's
     * sequence, an event record must carry the id of the journal event at its sequence, no id may
     * repeat, and controls may use sequence 0 to come before every event. Records pass through
     * control and event, so MAX_RECORDS and the Sample bounds apply.
     */
    static MarkerPadTiming parse(Object raw, MarkerPadJournal journal) {
        if (!(raw instanceof List)) throw new IllegalArgumentException("Invalid marker timing data.");
        MarkerPadTiming result = new MarkerPadTiming();
        Set<String> ids = new HashSet<>(); List<MarkerPadJournal.Event> events = journal.events(); long previous = 0;
        for (Object value : (List<?>) raw) {
            if (!(value instanceof Map)) throw new IllegalArgumentException();
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) value;
            boolean control = item.containsKey("paused");
            MarkerPadJournal.keys(item, "sequence", control ? "paused" : "eventId", "boot", "elapsed");
            long sequence = MarkerPadJournal.number(item, "sequence", 0); if (sequence < previous || sequence > journal.sequence()) throw new IllegalArgumentException();
            Sample sample = new Sample(MarkerPadJournal.string(item, "boot"), MarkerPadJournal.number(item, "elapsed", 0));
            if (control) {
                if (!(item.get("paused") instanceof Boolean)) throw new IllegalArgumentException();
                result.control(sequence, (Boolean) item.get("paused"), sample);
            } else { String id = MarkerPadJournal.string(item, "eventId");
                // Journal events sit at index sequence - 1; the sequence < 1 test runs first, so
                // the lookup never reaches index -1.
                if (sequence < 1 || !events.get((int) (sequence - 1)).id.toString().equals(id)
                        || !ids.add(id)) throw new IllegalArgumentException();
                result.event(events.get((int) (sequence - 1)), sample); }
            previous = sequence;
        } return result;
    }

    /** Replays the journal against the recorded samples; undone events are skipped. */
    Snapshot snapshot(MarkerPadJournal journal, Sample live) {
        Projection projection = new Projection();
        Map<Long, Map<String, Object>> eventTimes = new HashMap<>();
        Map<Long, List<Map<String, Object>>> controls = new HashMap<>();
        for (Map<String, Object> record : records) {
            long sequence = ((Number) record.get("sequence")).longValue();
            if (record.containsKey("paused")) controls.computeIfAbsent(sequence, ignored -> new ArrayList<>()).add(record);
            else eventTimes.put(sequence, record);
        }
        // Collected from the whole journal before replaying, so an undone event's effect is
        // skipped wherever its UNDO sits.
        Set<UUID> undone = new HashSet<>();
        for (MarkerPadJournal.Event event : journal.events()) if (event.kind == MarkerPadJournal.Kind.UNDO)
            undone.add(UUID.fromString(event.text("targetId")));
        projection.controls(controls.get(0L));
        for (MarkerPadJournal.Event event : journal.events()) {
            Map<String, Object> timing = eventTimes.get(event.sequence);
            // The clock moves to the event's sample before the event applies, so the time up to
            // the event counts under the prior state; an untimed event breaks continuity.
            if (timing == null) projection.gap(); else projection.advance(sample(timing));
            // An undone frame end, match end or rerack still stops the clock; any other undone
            // event contributes only its sample.
            if (undone.contains(event.id)) {
                if (event.kind == MarkerPadJournal.Kind.END_FRAME || event.kind == MarkerPadJournal.Kind.END_MATCH
                        || event.kind == MarkerPadJournal.Kind.RERACK) projection.running = false;
            } else switch (event.kind) {
                case SELECT:
                    projection.side = event.number("side"); break;
                // Only timed shots count. pendingShot, the running time since the previous
                // anchored shot, is credited to this shot's player: e.g. a previous shot at
                // elapsed 10000 and this one at 25000 in one boot, running throughout, adds 15000
                // ms and one shot. The first timed shot of a frame also saves pot state for a
                // rerack.
                case SHOT:
                    if (timing != null) {
                        projection.known = true;
                        int player = event.number("side");
                        if (projection.shotAnchor) {
                            projection.frameTable[player] += projection.pendingShot;
                            projection.frameShots[player] += 1;
                        }
                        if (!projection.started) {
                            projection.framePreviousLastPot = projection.lastPot.clone();
                            projection.framePreviousDrought = projection.closedDrought.clone();
                        }
                        projection.pendingShot = 0; projection.shotAnchor = true;
                        projection.started = true; projection.running = !projection.paused && !projection.ended;
                        projection.side = event.number("nextSide");
                        // A pot closes the open drought: a last pot at match 20000 and this one at
                        // 95000 records 75000 ms if that beats the stored value.
                        if ("POT".equals(event.text("outcome"))) {
                            projection.closedDrought[player] = Math.max(projection.closedDrought[player],
                                    projection.match - Math.max(0, projection.lastPot[player]));
                            projection.lastPot[player] = projection.match;
                            projection.framePots[player] = true;
                        }
                    }
                    break;
                case END_FRAME:
                    // Only a started frame is counted. Time from the last shot to the frame end
                    // goes to the player at the table as untimed, and frame totals are folded in
                    // before clearFrame resets them.
                    if (projection.started) {
                        projection.completed++; projection.completedMillis += projection.frame;
                        projection.totalUntimed[projection.side] += projection.pendingShot;
                        for (int player = 0; player < 2; player++) {
                            projection.totalTable[player] += projection.frameTable[player];
                            projection.totalShots[player] += projection.frameShots[player];
                        }
                    }
                    projection.side = event.number("nextStarter");
                    projection.clearFrame(); break;
                case END_MATCH:
                    projection.ended = true; projection.running = false; break;
                case RERACK:
                    // A rerack voids the frame: its time leaves the match total, its table time is
                    // dropped without being folded in, and pots made in it roll back to the state
                    // saved at its first shot. This must happen before clearFrame resets
                    // framePots.
                    projection.match -= projection.frame;
                    for (int player = 0; player < 2; player++)
                        if (projection.framePots[player]) projection.lastPot[player] = projection.framePreviousLastPot[player];
                    if (projection.started) projection.closedDrought = projection.framePreviousDrought.clone();
                    projection.clearFrame();
                    // Timing stays known only if a completed frame supplied it; a rerack also
                    // lifts any pause.
                    projection.known = projection.completed > 0; projection.paused = false;
                    projection.side = event.number("starter"); break;
                case UNDO:
                    projection.running = projection.started && !projection.paused && !projection.ended; break;
                default: break;
            }
            projection.controls(controls.get(event.sequence));
        }
        if (live != null) projection.advance(live);
        return new Snapshot(projection);
    }

    private static Sample sample(Map<String, Object> item) {
        return new Sample((String) item.get("boot"), ((Number) item.get("elapsed")).longValue());
    }

    private static final class Projection {
        long match; long frame; boolean running; boolean paused; boolean ended; boolean partial;
        boolean known; boolean started; int completed; int side; Sample last; long completedMillis;
        long pendingShot; boolean shotAnchor;
        long[] lastPot = {-1L, -1L};
        long[] framePreviousLastPot = {-1L, -1L};
        long[] totalTable = {0L, 0L};
        long[] frameTable = {0L, 0L};
        long[] totalShots = {0L, 0L};
        long[] frameShots = {0L, 0L};
        boolean[] framePots = {false, false};
        long[] closedDrought = {0L, 0L};
        long[] framePreviousDrought = {0L, 0L};
        long[] totalUntimed = {0L, 0L};
        void gap() { partial = true; last = null; running = false; shotAnchor = false; pendingShot = 0; }
        void advance(Sample sample) {
            // With no previous sample, at the start or after a gap, the reading only becomes the
            // baseline. Otherwise a break stops the clock until a shot, control or undo restarts
            // it, and marks the result partial once timing is known.
            if (last != null) {
                // Contiguous means the same boot, a previous boot not named unknown, and elapsed
                // not going backwards; e.g. (A, 1000) then (A, 4000) while running adds 3000 ms to
                // match, frame and pendingShot.
                boolean contiguous = !"unknown".equals(last.boot) && last.boot.equals(sample.boot)
                        && sample.elapsed >= last.elapsed;
                if (contiguous) { if (running) { long delta = sample.elapsed - last.elapsed; match += delta; frame += delta; pendingShot += delta; } }
                else { if (known) partial = true; running = false; shotAnchor = false; pendingShot = 0; }
            }
            last = sample;
        }
        void controls(List<Map<String, Object>> values) {
            if (values == null) return;
            for (Map<String, Object> value : values) {
                // Advancing before reading paused counts the interval up to the control under the
                // old state; running also needs a started frame and an unfinished match.
                advance(sample(value)); paused = (Boolean) value.get("paused");
                running = started && !paused && !ended;
            }
        }
        /**
         * Only per-frame state resets; lastPot, closedDrought, totals and completed carry across
         * the match.
         */
        void clearFrame() {
            frame = 0;
            frameTable = new long[] {0L, 0L};
            frameShots = new long[] {0L, 0L};
            framePots = new boolean[] {false, false};
            pendingShot = 0; started = false; shotAnchor = false; running = false;
        }
    }
}
