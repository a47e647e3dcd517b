/*
 * Rebuilds a saved match's command journal into a verified Snapshot of hashes and frame anchors
 * for marker devices. replay checks each command in order, turns it into a canonical request,
 * hashes that request, and feeds the command to a MarkerReplayIndex. Along the way it records, per
 * revision, the hash, frame instance and command id, plus which frame attempts appeared and when.
 * Snapshot keeps immutable copies of these records and uses them to check and re-anchor
 * MarkerContext values, including shots whose frame was re-racked. Any runtime failure during
 * replay becomes an IOException, and the session is only read.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MarkerLocalAnchors {
    private MarkerLocalAnchors() {}
    /**
     * FEDERATED links each request hash to the previous hash; NATIVE_CONFIRMED binds it to match
     * id and revision instead, and requires every command to carry its original request JSON.
     */
    public enum HistoryKind { FEDERATED, NATIVE_CONFIRMED }

    public static Snapshot replay(SyncStore.Session session) throws IOException { return replay(session, HistoryKind.FEDERATED); }
    public static Snapshot replay(SyncStore.Session session, HistoryKind kind) throws IOException {
        // The journal must hold exactly localRevision + 1 commands, so list index equals revision;
        // for example localRevision 4 needs five commands. The upper bound keeps revisions within
        // int range for the list casts used later.
        if (session == null || kind == null || !session.historyComplete || session.externalArchive != null || session.historyReadOnly || session.journal == null
                || session.localRevision < 0 || session.localRevision >= Integer.MAX_VALUE || session.journal.size() != session.localRevision + 1L) {
            throw new IOException("A complete local match journal is required for marker anchors.");
        }
        try {
            // A malformed match id throws IllegalArgumentException here, which the catch below
            // reports as IOException.
            UUID.fromString(session.id);
            Set<String> ids = new HashSet<>();
            // Chain input for revision 0 under FEDERATED; each later command chains to the hash
            // just computed.
            String previous = "0".repeat(64);
            List<String> hashes = new ArrayList<>();
            // Frame number to every frame instance seen while that frame was current; the set
            // drops repeats.
            Map<Integer, Set<String>> attempts = new HashMap<>();
            // Revision to frame instance, only for revisions where the replayed frame has not yet
            // started.
            Map<Long, String> openingFrames = new HashMap<>();
            // One Attempt per change of frame instance or frame number, in journal order.
            List<Attempt> lineage = new ArrayList<>();
            // frames and commands are filled once per revision, so index i holds revision i's
            // frame instance and command id.
            List<String> frames = new ArrayList<>();
            List<String> commands = new ArrayList<>();
            long previousAt = -1L;
            // With plannedInstance null, revision 0 always opens the lineage, since equals(null)
            // is false.
            int plannedOrdinal = 0;
            String plannedInstance = null;
            MarkerReplayIndex index = null;
            for (int i = 0; i < session.journal.size(); i++) {
                SyncStore.Command command = session.journal.get(i);
                // Each command must belong to this match, have a new id (HashSet.add returns false
                // on a repeat), have baseRevision one below its position (so CREATE has -1), not
                // go back in time, and use clock protocol 0 or 2.
                if (command == null || !session.id.equals(command.matchId) || command.id == null
                        || !ids.add(command.id) || command.args == null || command.baseRevision != i - 1
                        || command.occurredAtMs < previousAt
                        || (command.clockProtocolVersion != 0 && command.clockProtocolVersion != 2)) {
                    throw new IllegalArgumentException("Invalid command history.");
                }
                UUID commandId = UUID.fromString(command.id);
                // Canonical request content that feeds the hash for revision i.
                Map<String, Object> request = request(command, i, kind);
                // Federated hashes chain each request to the previous hash; native hashes bind it to match and revision.
                Object requestEnvelope = kind == HistoryKind.FEDERATED
                        ? Arrays.asList("snooker-history-v2", previous, request)
                        : map("matchId", session.id, "revision", i, "request", request);
                // hashes.get(i) is the hash for revision i, and the next iteration chains from it.
                previous = MarkerCodec.sha256(stable(requestEnvelope));
                hashes.add(previous);
                if (i == 0) {
                    if (!"CREATE".equals(command.type)) throw new IllegalArgumentException("Missing CREATE.");
                    // A 7-argument CREATE is the legacy shape: two names, bestOf, reds, starting
                    // player and two player ids. It implies snooker, best-of, one-player teams,
                    // rules version 1 and a 0/0 handicap. Other shapes need 10 to 12 arguments, so
                    // lengths 8, 9 and above 12 fail.
                    boolean legacy = command.args.length == 7;
                    if (!legacy && (command.args.length < 10 || command.args.length > 12)) throw new IllegalArgumentException("Invalid CREATE.");
                    String[][] teams = legacy ? new String[][]{{(String) command.args[0]}, {(String) command.args[1]}} : (String[][]) command.args[9];
                    index = new MarkerReplayIndex(commandId, previous, teams, legacy ? MatchEngine.Mode.SNOOKER : MatchEngine.Mode.valueOf((String) command.args[7]), legacy ? MatchEngine.Format.BEST_OF : MatchEngine.Format.valueOf((String) command.args[8]), integer(command.args[2]), integer(command.args[3]), integer(command.args[4]), command.occurredAtMs, command.args.length >= 11 ? integer(command.args[10]) : 1, command.args.length >= 12 ? (int[]) command.args[11] : new int[]{ 0, 0 }, legacy);
                } else {
                    if ("CREATE".equals(command.type)) throw new IllegalArgumentException("Repeated CREATE.");
                    // index is set by now because revision 0 either built it or threw.
                    index.append(i, commandId, previous, command.type, command.args, command.occurredAtMs);
                }
                // Replayed state after applying revision i.
                MatchEngine.State replay = index.state();
                String frameInstance = index.frameInstanceId();
                frames.add(frameInstance);
                commands.add(command.id);
                // A new Attempt is recorded only when the frame instance or frame number changes,
                // with the revision, hash and command that caused the change. For example,
                // commands 3 to 7 in frame 2 share one entry, and a re-rack at revision 8 that
                // yields a new instance adds a second entry for frame 2 at revision 8.
                if (!frameInstance.equals(plannedInstance) || replay.frameNumber != plannedOrdinal) {
                    lineage.add(new Attempt(replay.frameNumber, replay.currentPlayer, frameInstance, command.type, i, previous, commandId));
                    plannedOrdinal = replay.frameNumber;
                    plannedInstance = frameInstance;
                }
                // The key is boxed as Long, so lookups must pass a long revision; an Integer never
                // equals a Long key.
                if (!replay.frameStarted && !replay.frameComplete && !replay.matchComplete) openingFrames.put((long) i, index.frameInstanceId());
                attempts.computeIfAbsent(replay.frameNumber, ignored -> new HashSet<>()).add(index.frameInstanceId());
                previousAt = command.occurredAtMs;
            }
            return new Snapshot(session, index, hashes, attempts, openingFrames, lineage, frames, commands);
        } catch (RuntimeException exception) {
            // Bad casts, parse errors and validation failures all end here; the session itself is
            // never written.
            throw new IOException("The saved match cannot provide verified marker frame anchors. Its original history is unchanged.", exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> request(SyncStore.Command command, int revision, HistoryKind kind) {
        // When the original JSON exists, it is decoded back into a typed command and must match
        // the stored command. The raw map, not a rebuilt one, is then hashed, so the hash covers
        // the request exactly as it was received.
        if (command.originalRequestJson != null) {
            Object decoded = MiniJson.parse(command.originalRequestJson);
            if (!(decoded instanceof Map)) throw new IllegalArgumentException();
            Map<String, Object> raw = (Map<String, Object>) decoded;
            if (!AccountHistory.same(command, decode(command.matchId, revision, raw))) {
                throw new IllegalArgumentException("Original request differs from typed history.");
            }
            return raw;
        }
        if (kind == HistoryKind.NATIVE_CONFIRMED) throw new IllegalArgumentException("Native history needs its original requests.");
        // Rebuilt requests use insertion-ordered maps, but stable() sorts keys, so insertion order
        // does not affect the hash.
        Map<String, Object> request = map("commandId", command.id, "occurredAtMs", command.occurredAtMs);
        if (command.clockProtocolVersion == 2) request.put("clockProtocolVersion", 2);
        if (revision == 0) {
            request.put("id", command.matchId);
            // Player ids sit at args 5 and 6 and names at args 0 and 1, following the CREATE
            // argument layout.
            request.put("players", Arrays.asList(map("id", command.args[5], "name", command.args[0]), map("id", command.args[6], "name", command.args[1])));
            request.put("bestOf", command.args[2]); request.put("redsAtStart", command.args[3]); request.put("startingPlayer", command.args[4]);
            // Optional CREATE fields are added only when the argument array is long enough to hold
            // them. A legacy 7-argument CREATE gets a legacy flag instead, and lengths 8 and 9 are
            // rejected.
            if (command.args.length >= 10) {
                request.put("mode", command.args[7]); request.put("format", command.args[8]); request.put("teams", command.args[9]);
                if (command.args.length >= 11) request.put("rulesVersion", command.args[10]);
                if (command.args.length >= 12) request.put("handicap", command.args[11]);
            }
            else if (command.args.length == 7) request.put("legacy", true);
            else throw new IllegalArgumentException();
        } else { request.put("baseRevision", command.baseRevision); request.put("type", command.type); request.put("args", command.args); }
        return request;
    }

    /**
     * Inverse of request(): builds a typed command from a JSON request so it can be compared with
     * the stored one. The match id and base revision come from the caller, not from the request.
     */
    private static SyncStore.Command decode(String matchId, int revision, Map<String, Object> request) {
        SyncStore.Command command = new SyncStore.Command();
        command.id = (String) request.get("commandId"); command.matchId = matchId; command.occurredAtMs = number(request.get("occurredAtMs"));
        // An absent clockProtocolVersion means protocol 0.
        command.clockProtocolVersion = request.containsKey("clockProtocolVersion") ? integer(request.get("clockProtocolVersion")) : 0;
        command.baseRevision = revision - 1;
        if (revision == 0) {
            // The CREATE request's own id must name the same match.
            if (!matchId.equals(request.get("id"))) throw new IllegalArgumentException();
            List<?> players = (List<?>) request.get("players");
            if (players.size() != 2) throw new IllegalArgumentException();
            Object[] args = new Object[7];
            Map<?, ?> white = (Map<?, ?>) players.get(0), yellow = (Map<?, ?>) players.get(1);
            // Arguments follow the legacy CREATE order: first and second player names, bestOf,
            // reds, starting player, then the two player ids.
            args[0] = white.get("name"); args[1] = yellow.get("name"); args[2] = integer(request.get("bestOf")); args[3] = integer(request.get("redsAtStart")); args[4] = integer(request.get("startingPlayer")); args[5] = white.get("id"); args[6] = yellow.get("id");
            command.type = "CREATE";
            if (Boolean.TRUE.equals(request.get("legacy"))) command.args = args;
            else {
                // Without a teams field, each team is its player's name alone.
                String[][] teams = {{(String) args[0]}, {(String) args[1]}};
                if (request.containsKey("teams")) {
                    List<?> nested = (List<?>) request.get("teams");
                    if (nested.size() != 2) throw new IllegalArgumentException();
                    for (int team = 0; team < 2; team++) teams[team] = ((List<?>) nested.get(team)).toArray(new String[0]);
                }
                int[] handicap = { 0, 0 };
                if (request.containsKey("handicap")) {
                    List<?> values = (List<?>) request.get("handicap");
                    if (values.size() != 2) throw new IllegalArgumentException();
                    handicap[0] = integer(values.get(0)); handicap[1] = integer(values.get(1));
                }
                // Trim to the shortest CREATE shape that still carries every field present in the request.
                Object[] engineArgs = Arrays.copyOf(new Object[]{args[0], args[1], args[2], args[3], args[4], args[5], args[6], request.getOrDefault("mode", "SNOOKER"), request.getOrDefault("format", "BEST_OF"), teams, request.containsKey("rulesVersion") ? integer(request.get("rulesVersion")) : 1, handicap}, request.containsKey("handicap") ? 12 : request.containsKey("rulesVersion") ? 11 : 10);
                command.args = engineArgs;
            }
        } else {
            // The request's base revision must equal revision - 1, just like the typed history.
            if (number(request.get("baseRevision")) != command.baseRevision) throw new IllegalArgumentException();
            // Arguments keep the types MiniJson produced for them.
            command.type = (String) request.get("type"); command.args = ((List<?>) request.get("args")).toArray();
        }
        return command;
    }

    /**
     * Serializes a value deterministically for hashing. It handles null, quoted strings, booleans,
     * integral numbers, string-keyed maps with sorted keys, lists, and any Java array; any other
     * type throws. For example, keys b, 10, 2, a are written in the order 2, 10, a, b.
     */
    static String stable(Object value) {
        if (value == null) return "null"; if (value instanceof String) return MarkerCodec.quote((String) value); if (value instanceof Boolean) return value.toString();
        // Numbers are always written as whole longs, so 3.0 hashes like 3, while 3.5 fails in
        // number().
        if (value instanceof Number) return Long.toString(number(value));
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value; List<String> names = new ArrayList<>();
            for (Object key : map.keySet()) { if (!(key instanceof String)) throw new IllegalArgumentException(); names.add((String) key); }
            // Array-index keys come first in numeric order, then the remaining keys lexicographically.
            names.sort((left, right) -> { long leftIndex = indexKey(left), rightIndex = indexKey(right); return leftIndex >= 0 && rightIndex >= 0 ? Long.compare(leftIndex, rightIndex) : leftIndex >= 0 ? -1 : rightIndex >= 0 ? 1 : left.compareTo(right); });
            StringBuilder out = new StringBuilder("{"); for (String key : names) { if (out.length() > 1) out.append(','); out.append(MarkerCodec.quote(key)).append(':').append(stable(map.get(key))); } return out.append('}').toString();
        }
        // Arrays are read through reflection, so primitive arrays such as the int[] handicap and
        // nested String[][] teams serialize like lists.
        boolean list = value instanceof List; if (!list && !value.getClass().isArray()) throw new IllegalArgumentException("Unknown request value."); StringBuilder out = new StringBuilder("["); int count = list ? ((List<?>) value).size() : Array.getLength(value); for (int i = 0; i < count; i++) { if (i > 0) out.append(','); out.append(stable(list ? ((List<?>) value).get(i) : Array.get(value, i))); } return out.append(']').toString();
    }
    /**
     * Accepts only finite, integral values with magnitude at most 2^53 - 1, the range in which
     * every integer is exact as a double. The decimal != whole check also rejects values whose
     * long conversion would clamp.
     */
    private static long number(Object value) { if (!(value instanceof Number)) throw new IllegalArgumentException(); Number number = (Number) value; double decimal = number.doubleValue(); long whole = number.longValue(); if (!Double.isFinite(decimal) || decimal != whole || Math.abs(decimal) > 9_007_199_254_740_991d) throw new IllegalArgumentException("Non-integral request cannot be hashed without its original numeric encoding."); return whole; }
    /**
     * Adds an int range check on top of number(), since CREATE fields are stored as ints.
     */
    private static int integer(Object value) { long result = number(value); if (result < Integer.MIN_VALUE || result > Integer.MAX_VALUE) throw new IllegalArgumentException(); return (int) result; }
    /**
     * Only canonical decimals with no leading zeros, at most ten digits and below 4294967295 count
     * as index keys; "007" returns -1 and sorts as an ordinary string.
     */
    private static long indexKey(String key) { return key.matches("0|[1-9][0-9]{0,9}") && Long.parseLong(key) < 4_294_967_295L ? Long.parseLong(key) : -1L; }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments; keys must be
     * Strings.
     */
    private static Map<String, Object> map(Object... values) { LinkedHashMap<String, Object> result = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); return result; }

    /**
     * Lineage entry: frame number, current player when the attempt began (used as its starter),
     * frame instance, triggering command type, and that command's revision, hash and id.
     */
    private static final class Attempt { final int ordinal, starter; final String instance, type; final long revision; final String hash; final UUID command; Attempt(int ordinal, int starter, String instance, String type, long revision, String hash, UUID command) { this.ordinal = ordinal; this.starter = starter; this.instance = instance; this.type = type; this.revision = revision; this.hash = hash; this.command = command; } }

    public static final class Snapshot {
        public final UUID matchId; public final long localRevision, controllerGeneration; private final List<Attempt> lineage; private final List<String> referenceFrames, referenceCommands; public final MatchEngine.State state;
        public final List<MarkerReplayIndex.FrameAnchor> frames; public final List<String> hashes; private final Map<Long, String> openingFrames; private final String currentFrame; private final UUID lastCommand; private final Map<Integer, Set<String>> attempts; private final Map<Integer, String> surviving;
        /**
         * Lists, maps and per-frame sets from replay are copied into unmodifiable containers, so
         * the replay locals cannot change a Snapshot.
         */
        private Snapshot(SyncStore.Session session, MarkerReplayIndex index, List<String> hashList, Map<Integer, Set<String>> attemptSets, Map<Long, String> opening, List<Attempt> plannedLineage, List<String> replayFrames, List<String> replayCommands) {
            matchId = UUID.fromString(session.id); localRevision = session.localRevision; controllerGeneration = session.controllerGeneration;
            lineage = Collections.unmodifiableList(new ArrayList<>(plannedLineage)); referenceFrames = Collections.unmodifiableList(new ArrayList<>(replayFrames)); referenceCommands = Collections.unmodifiableList(new ArrayList<>(replayCommands));
            state = index.state(); frames = index.frameAnchors(); hashes = Collections.unmodifiableList(new ArrayList<>(hashList)); openingFrames = Collections.unmodifiableMap(new HashMap<>(opening));
            // The last journal command anchors current().
            currentFrame = index.frameInstanceId(); lastCommand = UUID.fromString(session.journal.get(session.journal.size() - 1).id);
            Map<Integer, Set<String>> copy = new HashMap<>(); for (Map.Entry<Integer, Set<String>> item : attemptSets.entrySet()) copy.put(item.getKey(), Collections.unmodifiableSet(new HashSet<>(item.getValue())));
            attempts = Collections.unmodifiableMap(copy); surviving = index.activeAttempts();
        }
        /**
         * True only if the context's revision is in range, its hash equals the stored hash for
         * that revision, and that revision is an opening revision of the same frame instance.
         */
        public boolean openingVerified(MarkerContext context) { return context != null && matchId.equals(context.matchId) && context.refereeRevision < hashes.size() && context.refereeHash.equals(hashes.get((int) context.refereeRevision)) && context.frameInstanceId.equals(openingFrames.get(context.refereeRevision)); }
        /**
         * Checks a claimed anchor against the per-revision records. A null command skips the
         * command-id check.
         */
        private boolean matchesIdentity(long revision, String hash, String frame, UUID command) {
            return revision >= 0 && revision < hashes.size() && hash.equals(hashes.get((int) revision)) && frame.equals(referenceFrames.get((int) revision)) && (command == null || command.toString().equals(referenceCommands.get((int) revision)));
        }
        /**
         * Re-anchors a marker pad shot to the official frame attempt it belongs to, returning null
         * on any mismatch. The context must already match a replayed revision and the journal's
         * baseline anchor. Re-rack events in the shot's frame are then matched in order against
         * official re-rack attempts, comparing their starters. The count of pad re-racks sequenced
         * before the shot chooses the attempt.
         */
        public MarkerContext linkedFrame(MarkerContext context, MarkerPadJournal journal, MarkerPadJournal.Event shot) {
            if (context == null || shot.kind != MarkerPadJournal.Kind.SHOT || !matchId.equals(context.matchId) || !matchId.equals(journal.baseline.anchor.matchId)
                    || !context.assignmentId.equals(journal.baseline.anchor.assignmentId) || context.generation != journal.baseline.anchor.generation
                    || !matchesIdentity(context.refereeRevision, context.refereeHash, context.frameInstanceId, context.commandId)) return null;
            List<MarkerPadJournal.Event> events = journal.events(); List<MarkerPadJournal.Event> reracks = new ArrayList<>(); Set<UUID> undone = new HashSet<>();
            // Undo targets are gathered first, so a re-rack is seen as undone wherever its undo
            // falls in the list.
            for (MarkerPadJournal.Event event : events) if (event.kind == MarkerPadJournal.Kind.UNDO) undone.add(UUID.fromString(event.text("targetId")));
            boolean found = false; int rawSameFrame = 0;
            for (MarkerPadJournal.Event event : events) {
                // The shot must be in this journal with an identical hash.
                if (event.id.equals(shot.id)) { if (!event.hash().equals(shot.hash())) return null; found = true; }
                if (event.frameOrdinal != shot.frameOrdinal || event.kind != MarkerPadJournal.Kind.RERACK) continue; if (undone.contains(event.id)) return null;
                reracks.add(event); if (event.sequence < shot.sequence) rawSameFrame++;
            }
            // Without pad re-racks, the context is kept only if its frame instance is still the
            // frame's surviving attempt.
            if (!found) return null; if (reracks.isEmpty()) return context.frameInstanceId.equals(survivingAttempt(shot.frameOrdinal))
                    ? new MarkerContext(matchId, context.assignmentId, context.generation, shot.sequence, shot.number("side"), context.frameInstanceId, context.refereeRevision, context.refereeHash, context.commandId) : null;
            // Official attempts of this frame from the selected one onwards; every later one must be a re-rack.
            List<Attempt> frameAttempts = new ArrayList<>(); boolean includesSelected = false;
            // Collects this frame's official attempts starting at the selected instance; each
            // later one must come from a RERACK or RERACK_V2 command.
            for (Attempt item : lineage) if (item.ordinal == shot.frameOrdinal) {
                if (!includesSelected) { if (item.instance.equals(context.frameInstanceId)) { includesSelected = true; frameAttempts.add(item); } }
                else { if (!item.type.equals("RERACK") && !item.type.equals("RERACK_V2")) return null; frameAttempts.add(item); }
            }
            // There must be one official attempt per pad re-rack plus the selected one, and the
            // last must be the surviving attempt.
            if (!includesSelected || frameAttempts.size() != reracks.size() + 1 || !frameAttempts.get(frameAttempts.size() - 1).instance.equals(survivingAttempt(shot.frameOrdinal))) return null;
            // The i-th pad re-rack's starter must equal the starter recorded for official attempt
            // i + 1.
            for (int i = 0; i < reracks.size(); i++) if (reracks.get(i).number("starter") != frameAttempts.get(i + 1).starter) return null;
            if (rawSameFrame == 0) return new MarkerContext(matchId, context.assignmentId, context.generation, shot.sequence, shot.number("side"), context.frameInstanceId, context.refereeRevision, context.refereeHash, context.commandId);
            // For example, with two pad re-racks and the shot sequenced after only the first,
            // rawSameFrame is 1 and the shot moves to the first re-racked attempt.
            Attempt target = frameAttempts.get(rawSameFrame);
            // The chosen attempt is checked again against the per-revision records before it is
            // used as the new anchor.
            if (!matchesIdentity(target.revision, target.hash, target.instance, target.command)) return null;
            return new MarkerContext(matchId, context.assignmentId, context.generation, shot.sequence, shot.number("side"), target.instance, target.revision, target.hash, target.command);
        }
        /**
         * Number of distinct frame instances seen for the frame; 0 if the frame never appeared.
         */
        public int attemptCount(int frameOrdinal) { Set<String> value = attempts.get(frameOrdinal); return value == null ? 0 : value.size(); }
        public String survivingAttempt(int frameOrdinal) { return surviving.get(frameOrdinal); }
        /**
         * Anchors at the latest revision, using its hash, its command id and the frame instance
         * current after replay.
         */
        public MarkerContext current(UUID assignmentId, long generation, long sequence, int side) { return new MarkerContext(matchId, assignmentId, generation, sequence, side, currentFrame, localRevision, hashes.get(hashes.size() - 1), lastCommand); }
        /**
         * Uses the first anchor in frames whose number matches, and throws if no official anchor
         * exists for that frame.
         */
        public MarkerContext frame(int frameNumber, UUID assignmentId, long generation, long sequence, int side) {
            for (MarkerReplayIndex.FrameAnchor frame : frames) if (frame.frameNumber == frameNumber)
                return new MarkerContext(matchId, assignmentId, generation, sequence, side, frame.frameInstanceId, frame.refereeRevision, frame.refereeHash, frame.commandId);
            throw new IllegalArgumentException("This observer frame has no matching official frame yet.");
        }
    }
}
