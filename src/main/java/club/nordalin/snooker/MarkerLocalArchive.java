/*
 * Loads marker pad and preview records saved as UTF-8 JSON followed by a 32-byte trailer, and
 * rejects any file whose trailer differs from MarkerCodec.digest of the body. decodePad checks a
 * pad record's match, session and generation against the caller's scope and the baseline anchor.
 * It then replays the stored events into a fresh MarkerPadJournal and validates the receipt
 * counters. The key-based read loads a matching ".pad" and ".meta" pair and bundles journal,
 * preview metadata and counters, while statisticsPad pairs a pad journal with its cloud counter.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MarkerLocalArchive {
    final String key;
    final MarkerPadJournal journal;
    final MarkerPadMetadata metadata;
    /**
     * These hold the record's headSequence and cloudSequence; read only builds an archive once
     * cloud ≤ head ≤ journal.sequence().
     */
    final long head;
    final long cloud;

    private MarkerLocalArchive(String key, MarkerPadJournal journal, MarkerPadMetadata metadata, long head, long cloud) {
        this.key = key;
        this.journal = journal;
        this.metadata = metadata;
        this.head = head;
        this.cloud = cloud;
    }

    static Map<String, Object> read(Path source, int limit) throws IOException {
        long size = Files.size(source);
        // Symbolic links are refused, as are files too short to hold the 32-byte trailer or longer
        // than limit, before any bytes are loaded.
        if (Files.isSymbolicLink(source) || size < 32 || size > limit) throw new IOException("Saved record is unavailable.");
        byte[] bytes = Files.readAllBytes(source);
        // The last 32 bytes are the stored digest and the rest is the JSON body, so a 100-byte
        // file yields a 68-byte body.
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        byte[] expected = Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length);
        if (!MessageDigest.isEqual(MarkerCodec.digest(body), expected)) throw new IOException("Saved record checksum differs.");
        return (Map<String, Object>) MiniJson.parse(new String(body, StandardCharsets.UTF_8));
    }

    static MarkerPadJournal readPad(Path source, String matchId, String assignmentId, long generation) throws IOException {
        return statisticsPad(source, matchId, assignmentId, generation).journal;
    }

    static SavedPad statisticsPad(Path padSource, String matchId, String assignmentId, long generation) throws IOException {
        Map<String, Object> padRecord = read(padSource, 50331680);
        return new SavedPad(decodePad(padRecord, matchId, assignmentId, generation), MarkerPadJournal.number(padRecord, "cloudSequence", 0));
    }

    static MarkerPadJournal decodePad(Map<String, Object> padRecord, String matchId, String assignmentId,
            long expectedGeneration) throws IOException {
        long generation = MarkerPadJournal.number(padRecord, "generation", 1);
        // An expectedGeneration of zero or less skips the generation comparison, so readPad with 0
        // accepts whatever generation is stored; a positive value must match exactly.
        if (MarkerPadJournal.integer(padRecord, "schemaVersion", 1, 1) != 1
                || !matchId.equals(padRecord.get("matchId")) || !assignmentId.equals(padRecord.get("sessionId"))
                || expectedGeneration > 0 && expectedGeneration != generation) {
            throw new IOException("Saved marker scope differs.");
        }
        // The baseline anchor must repeat the record's match, assignment and generation, so a
        // baseline taken from another record is rejected.
        MarkerPadJournal.Baseline baseline = MarkerPadStore.parseBaseline((Map<String, Object>) padRecord.get("baseline"));
        if (!matchId.equals(baseline.anchor.matchId.toString()) || !assignmentId.equals(baseline.anchor.assignmentId.toString())
                || generation != baseline.anchor.generation) throw new IOException("Saved marker baseline differs.");
        Object opening = padRecord.get("openingVerified");
        if (opening != null && !(opening instanceof Boolean)) throw new IOException("Invalid opening evidence.");
        MarkerPadJournal journal = new MarkerPadJournal(Boolean.TRUE.equals(opening) ? baseline.withOpeningVerified() : baseline);
        List<Object> events = (List<Object>) padRecord.get("events");
        // At most 8192 events are replayed; each is written back to JSON text, parsed as an Event,
        // and an append that returns false ends the load.
        if (events.size() > 8192) throw new IOException("Too many entries.");
        for (Object raw : events) {
            if (!journal.append(MarkerPadJournal.Event.parse(MiniJson.write(raw)))) throw new IOException("Duplicate marker entry.");
        }
        long head = MarkerPadJournal.number(padRecord, "headSequence", 0);
        long cloudSequence = MarkerPadJournal.number(padRecord, "cloudSequence", 0);
        // Receipts must satisfy cloudSequence ≤ headSequence ≤ journal.sequence(); a journal at
        // sequence 5 with head 4 and cloud 6 fails.
        if (cloudSequence > head || head > journal.sequence()) throw new IOException("Invalid marker receipts.");
        return journal;
    }

    static MarkerLocalArchive read(Path directory, String key) throws IOException {
        // The key must be "matchId/sessionId/generation"; malformed UUIDs or numbers throw the
        // parsers' unchecked exceptions, not IOException.
        String[] ids = key.split("/");
        if (ids.length != 3) throw new IOException("Invalid marker scope.");
        UUID.fromString(ids[0]);
        UUID.fromString(ids[1]);
        long generation = Long.parseLong(ids[2]);
        if (generation < 1) throw new IOException("Invalid marker generation.");
        String prefix = ids[1] + '-' + generation;
        Map<String, Object> padRecord = read(directory.resolve(prefix + ".pad"), 50331680);
        Map<String, Object> previewRecord = read(directory.resolve(prefix + ".meta"), 65568);
        // The preview record gets the same scope check as the pad, so a ".meta" file from another
        // match, session or generation cannot be paired with it.
        for (Map<String, Object> record : Arrays.asList(padRecord, previewRecord)) {
            if (MarkerPadJournal.integer(record, "schemaVersion", 1, 1) != 1 || !ids[0].equals(record.get("matchId"))
                    || !ids[1].equals(record.get("sessionId")) || MarkerPadJournal.number(record, "generation", 1) != generation) {
                throw new IOException("Saved record scope differs.");
            }
        }
        MarkerPadJournal journal = decodePad(padRecord, ids[0], ids[1], generation);
        long head = MarkerPadJournal.number(padRecord, "headSequence", 0);
        long cloudSequence = MarkerPadJournal.number(padRecord, "cloudSequence", 0);
        if (cloudSequence > head || head > journal.sequence()) throw new IOException("Invalid marker receipts.");
        MarkerView.Snapshot preview = MarkerPadWire.snapshot((Map<String, Object>) previewRecord.get("snapshot"));
        if (!ids[0].equals(preview.matchId.toString())) throw new IOException("Saved preview scope differs.");
        return new MarkerLocalArchive(key, journal, new MarkerPadMetadata(preview,
                MarkerPadJournal.integer(previewRecord, "maxFrames", 1, 999), MarkerPadWire.bool(previewRecord, "bestOf")),
                head, cloudSequence);
    }

    static final class SavedPad {
        final MarkerPadJournal journal;
        final long cloud;
        SavedPad(MarkerPadJournal journal, long cloud) { this.journal = journal; this.cloud = cloud; }
        /**
         * True only when the cloud counter trails the journal and the journal holds at least one
         * SHOT event anywhere; cloud 3 with sequence 5 and one SHOT gives true, cloud 5 gives
         * false.
         */
        boolean pendingStatistics() {
            if (cloud >= journal.sequence()) return false;
            for (MarkerPadJournal.Event event : journal.events()) if (event.kind == MarkerPadJournal.Kind.SHOT) return true;
            return false;
        }
    }
}
