/*
 * Builds outgoing marker sync messages and checks incoming ones, both capped at MAX_BYTES of UTF-8
 * JSON and stamped with the invite's assignmentId and generation. It also moves journal events in
 * batches of at most MAX_BATCH. It converts scoreboard snapshots to and from plain maps,
 * validating names, flags, stage and frame counts on the way in.
 */
package club.nordalin.snooker;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Builds and validates bounded marker sync messages. */
final class MarkerPadWire {
    static final int MAX_BATCH = 32; static final int MAX_BYTES = 16384;

    /**
     * Extra values are key, value pairs after the session header; an odd count or any repeated
     * key, including type, sessionId or generation, throws.
     */
    static Map<String, Object> message(LocalMarkerInvite invite, String type, Object... values) {
        Map<String, Object> result = MarkerPadJournal.map("type", type,
                "sessionId", invite.assignmentId, "generation", invite.generation);
        if ((values.length % 2) != 0) throw new IllegalArgumentException();
        for (int index = 0; index < values.length; index += 2) {
            String key = (String) values[index];
            if (result.containsKey(key)) throw new IllegalArgumentException();
            result.put(key, values[index + 1]);
        }
        return result;
    }

    /**
     * Size is measured in UTF-8 bytes after serialising, not in characters.
     */
    static byte[] encode(Map<String, Object> message) {
        byte[] data = MiniJson.write(message).getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IllegalArgumentException("Marker message is too large.");
        return data;
    }

    /**
     * Size is checked before decoding, and the strict decoder reports malformed or unmappable
     * bytes instead of replacing them, so bad UTF-8 fails as IllegalArgumentException.
     */
    static Map<String, Object> decode(byte[] data, LocalMarkerInvite invite) {
        if (data == null || data.length == 0 || data.length > MAX_BYTES)
            throw new IllegalArgumentException("Invalid marker message.");
        String text;
        try { text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("Invalid marker UTF-8."); }
        Object parsed = MiniJson.parse(text);
        if (!(parsed instanceof Map)) throw new IllegalArgumentException();
        @SuppressWarnings("unchecked") Map<String, Object> message = (Map<String, Object>) parsed;
        String type = text(message, "type");
        // Only the listed types are accepted, and only for the invite's session and generation; a
        // message from any other session or generation is rejected.
        if (!Arrays.asList("HELLO", "WELCOME", "EVENTS", "HEAD_STORED", "CLOUD_STORED",
                "SNAPSHOT", "ERROR").contains(type)
                || !invite.assignmentId.equals(text(message, "sessionId"))
                || invite.generation != number(message, "generation"))
            throw new IllegalArgumentException("Marker session differs.");
        return message;
    }

    static String text(Map<String, Object> message, String key) { return MarkerPadJournal.string(message, key); }
    static long number(Map<String, Object> message, String key) { return MarkerPadJournal.number(message, key, 0); }
    static long sequence(Map<String, Object> message, String key) {
        long value = number(message, key);
        // Sequences above 8192 are refused.
        if (value > 8192L) throw new IllegalArgumentException("Marker sequence is too large.");
        return value;
    }
    static boolean bool(Map<String, Object> message, String key) {
        Object value = message.get(key);
        // Only a real JSON boolean passes; a string such as "true" is rejected.
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Marker boolean is required.");
        return (Boolean) value;
    }
    static String hash(Map<String, Object> message, String key) {
        String value = text(message, key);
        // Exactly 64 lowercase hex digits; uppercase is rejected.
        if (!value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid marker hash.");
        return value;
    }
    @SuppressWarnings("unchecked") static Map<String, Object> object(Map<String, Object> message, String key) {
        Object value = message.get(key);
        if (!(value instanceof Map)) throw new IllegalArgumentException();
        return (Map<String, Object>) value;
    }
    static Object json(String canonical) { return MiniJson.parse(canonical); }

    /**
     * Index n holds the event with sequence n + 1, so this returns the events after afterSequence,
     * at most MAX_BATCH of them: with 100 events and afterSequence 40 it returns sequences 41 to
     * 72, and a call with 72 continues from there. Each event goes out as its canonical text
     * parsed back into JSON values.
     */
    static List<Object> events(MarkerPadJournal journal, long afterSequence) {
        if (afterSequence < 0 || afterSequence > journal.sequence()) throw new IllegalArgumentException();
        List<Object> array = new ArrayList<>();
        List<MarkerPadJournal.Event> events = journal.events();
        for (long sequence = afterSequence; sequence < events.size()
                && array.size() < MAX_BATCH; sequence++)
            array.add(json(events.get((int) sequence).canonical()));
        return array;
    }
    /**
     * A value that is not a list, or a batch over MAX_BATCH, throws first; each item is then
     * written back to JSON text so Event.parse can check it.
     */
    static List<MarkerPadJournal.Event> events(Map<String, Object> message) {
        Object value = message.get("events");
        if (!(value instanceof List) || ((List<?>) value).size() > MAX_BATCH)
            throw new IllegalArgumentException("Invalid marker batch.");
        List<MarkerPadJournal.Event> result = new ArrayList<>();
        for (Object item : (List<?>) value)
            result.add(MarkerPadJournal.Event.parse(MiniJson.write(item)));
        return result;
    }
    /**
     * Writes scoreboard state under the keys that snapshot(Map) reads back, with per-player values
     * as two-element lists indexed by player.
     */
    static Map<String, Object> snapshot(MarkerView.Snapshot snapshot) {
        return MarkerPadJournal.map("matchId", snapshot.matchId.toString(), "displayId", snapshot.displayId,
                "names", Arrays.asList(snapshot.name(0), snapshot.name(1)),
                "countries", Arrays.asList(snapshot.country(0), snapshot.country(1)),
                "flagsEnabled", snapshot.flagsEnabled,
                "frame", snapshot.frame, "points", Arrays.asList(snapshot.points(0), snapshot.points(1)),
                "frames", Arrays.asList(snapshot.frames(0), snapshot.frames(1)), "side", snapshot.currentPlayer,
                "status", snapshot.status, "revision", snapshot.revision, "context", snapshot.context,
                "mode", snapshot.mode);
    }
    /**
     * Inverse of the map built above, but strict: names must be up to 32 characters, non-blank and
     * free of control characters; countries up to 8 characters; and frame wins at most 9999.
     */
    static MarkerView.Snapshot snapshot(Map<String, Object> value) {
        String[] names = strings(value.get("names"), 32);
        String[] countries = strings(value.get("countries"), 8);
        for (int player = 0; player < 2; player++) {
            if (names[player].trim().isEmpty()) throw new IllegalArgumentException("Invalid marker player name.");
            for (int offset = 0; offset < names[player].length(); offset++)
                if (Character.isISOControl(names[player].charAt(offset)))
                    throw new IllegalArgumentException("Invalid marker player name.");
            // A country is empty, two letters, or one of gb-eng, gb-sct, gb-wls or gb-nir, in any
            // case.
            if (!countries[player].matches("(?i)(?:[a-z]{2}|gb-(?:eng|sct|wls|nir))?"))
                throw new IllegalArgumentException("Invalid marker player flag.");
        }
        String status = text(value, "status");
        String mode = text(value, "mode");
        // Spaced spellings and INTERVAL are normalised to the underscored stage names before the
        // stage check.
        if ("IN PLAY".equals(status)) status = "IN_PLAY";
        if ("INTERVAL".equals(status) || "FRAME INTERVAL".equals(status)) status = "FRAME_INTERVAL";
        if (!status.matches("READY|IN_PLAY|PAUSED|FRAME_INTERVAL|FINISHED|CANCELED|CANCELLED|ABANDONED")
                || !mode.matches("SNOOKER|SHOOT_OUT|SNOOKER_900"))
            throw new IllegalArgumentException("Invalid marker scoreboard stage.");
        int[] points = MarkerPadStore.pair(value.get("points")), wins = MarkerPadStore.pair(value.get("frames"));
        for (int count : wins) if (count > 9_999) throw new IllegalArgumentException("Invalid marker frame score.");
        return new MarkerView.Snapshot(MarkerPadJournal.uuid(text(value, "matchId")), text(value, "displayId"),
                names, countries, bool(value, "flagsEnabled"), MarkerPadJournal.integer(value, "frame", 0, 999), points, wins,
                MarkerPadJournal.integer(value, "side", -1, 1), status, number(value, "revision"),
                text(value, "context"), mode);
    }
    private static String[] strings(Object value, int maxLength) {
        // Requires exactly two strings, each within maxLength.
        if (!(value instanceof List) || ((List<?>) value).size() != 2) throw new IllegalArgumentException();
        List<?> values = (List<?>) value; String[] result = new String[2];
        for (int index = 0; index < 2; index++) {
            Object item = values.get(index);
            if (!(item instanceof String) || ((String) item).length() > maxLength) throw new IllegalArgumentException();
            result[index] = (String) item;
        }
        return result;
    }
}
