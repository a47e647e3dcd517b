package club.nordalin.snooker;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Crash-safe single-writer store of one marker pad: the journal, its head and cloud receipts and
 * its timing. The file is the record MarkerLocalArchive reads, a UTF-8 JSON body followed by the
 * 32-byte SHA-256 of that body.
 */
final class MarkerPadStore implements AutoCloseable {
    // 50331648 body bytes plus the 32-byte trailer, the limit MarkerLocalArchive reads with.
    private static final int LIMIT = 50331680;

    private final Path file;
    private final Path pending;
    private final Path backup;
    private final UUID matchId;
    private final UUID assignmentId;
    private final long generation;
    private final FileChannel lockChannel;
    private final FileLock lock;
    private MarkerPadJournal journal;
    private MarkerPadTiming timing;
    private long head;
    private long cloud;
    private boolean closed;

    /**
     * Opens the saved pad, or creates it from the baseline when none is saved. A null baseline
     * only opens.
     */
    MarkerPadStore(Path path, UUID matchId, UUID assignmentId, long generation,
            MarkerPadJournal.Baseline baselineOrNullToOpen) throws IOException {
        file = path.toAbsolutePath().normalize();
        pending = file.resolveSibling(file.getFileName() + ".pending");
        backup = file.resolveSibling(file.getFileName() + ".bak");
        this.matchId = matchId;
        this.assignmentId = assignmentId;
        this.generation = generation;
        Files.createDirectories(file.getParent());
        // Locks a sibling file, as MarkerStore does, because every write replaces the pad file.
        Path lockFile = file.resolveSibling(file.getFileName() + ".lock");
        if (Files.isSymbolicLink(file) || Files.isSymbolicLink(lockFile)) {
            throw new IOException("Marker files must not be symlinks.");
        }
        lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired = null;
        try {
            try {
                acquired = lockChannel.tryLock();
            } catch (OverlappingFileLockException overlap) {
                throw new IOException("Marker session is already open.", overlap);
            }
            if (acquired == null) throw new IOException("Marker session is already open.");
            recover();
            if (Files.exists(file)) {
                Map<String, Object> record = MarkerLocalArchive.read(file, LIMIT);
                journal = MarkerLocalArchive.decodePad(record, matchId.toString(), assignmentId.toString(), generation);
                head = MarkerPadJournal.number(record, "headSequence", 0);
                cloud = MarkerPadJournal.number(record, "cloudSequence", 0);
                timing = MarkerPadTiming.parse(record.get("timing"), journal);
            } else if (baselineOrNullToOpen == null) {
                throw new IOException("Saved marker journal is missing.");
            } else {
                MarkerPadJournal fresh = new MarkerPadJournal(baselineOrNullToOpen);
                MarkerPadTiming none = new MarkerPadTiming();
                write(fresh, 0, 0, none);
                journal = fresh;
                timing = none;
            }
            lock = acquired;
        } catch (IOException | RuntimeException e) {
            if (acquired != null) acquired.release();
            lockChannel.close();
            throw e;
        }
    }

    /**
     * A write stopped between its two moves leaves no pad file: the new record is then complete
     * in .pending if .bak exists, otherwise .bak holds the previous record. Other leftovers belong
     * to a write that never replaced the pad and are dropped.
     */
    private void recover() throws IOException {
        if (!Files.exists(file)) {
            if (Files.exists(pending) && Files.exists(backup)) {
                Files.move(pending, file, StandardCopyOption.ATOMIC_MOVE);
            } else if (Files.exists(backup)) {
                Files.move(backup, file, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        Files.deleteIfExists(pending);
        Files.deleteIfExists(backup);
    }

    /** A copy, so the caller may keep it while the store goes on. */
    synchronized MarkerPadJournal snapshot() { return journal.copy(); }
    synchronized long headSequence() { return head; }
    synchronized long cloudSequence() { return cloud; }
    synchronized MarkerPadTiming timing() { return timing.copy(); }

    /** Sets the opening flag of the baseline once verified. The chain does not change with it. */
    synchronized void verifyOpening(boolean verified) throws IOException {
        if (!verified || journal.baseline.openingVerified) return;
        MarkerPadJournal next = new MarkerPadJournal(journal.baseline.withOpeningVerified());
        for (MarkerPadJournal.Event event : journal.events()) next.append(event);
        write(next, head, cloud, timing);
        journal = next;
    }

    /** An identical replay of a saved event changes nothing. */
    synchronized void append(MarkerPadJournal.Event event, MarkerPadTiming.Sample sample) throws IOException {
        MarkerPadJournal next = journal.copy();
        if (!next.append(event)) return;
        MarkerPadTiming nextTiming = timing.copy();
        nextTiming.event(event, sample);
        write(next, head, cloud, nextTiming);
        journal = next;
        timing = nextTiming;
    }

    /** Appends the whole batch in one write, or nothing. Its events carry no timing. */
    synchronized void appendBatch(List<MarkerPadJournal.Event> events) throws IOException {
        MarkerPadJournal next = journal.copy();
        boolean changed = false;
        for (MarkerPadJournal.Event event : events) changed |= next.append(event);
        if (!changed) return;
        write(next, head, cloud, timing);
        journal = next;
    }

    /**
     * Records a receipt for the chain hash at sequence. Receipts only move forward, and a cloud
     * receipt moves the head receipt with it, so cloud never passes head.
     */
    synchronized void acknowledge(boolean cloudReceipt, long sequence, String hash) throws IOException {
        if (!journal.hashAt(sequence).equals(hash)) throw new IOException("Marker receipt differs.");
        long nextHead = Math.max(head, sequence);
        long nextCloud = cloudReceipt ? Math.max(cloud, sequence) : cloud;
        if (nextHead == head && nextCloud == cloud) return;
        write(journal, nextHead, nextCloud, timing);
        head = nextHead;
        cloud = nextCloud;
    }

    /** Records a pause or resume after the current journal sequence. */
    synchronized void pauseTiming(boolean paused, MarkerPadTiming.Sample sample) throws IOException {
        MarkerPadTiming nextTiming = timing.copy();
        nextTiming.control(journal.sequence(), paused, sample);
        write(journal, head, cloud, nextTiming);
        timing = nextTiming;
    }

    /**
     * The new record is forced to .pending, the current pad is moved to .bak, .pending takes its
     * place and .bak is removed. The state in memory changes only after this returns.
     */
    private void write(MarkerPadJournal next, long nextHead, long nextCloud, MarkerPadTiming nextTiming)
            throws IOException {
        if (closed) throw new IllegalStateException("Marker store closed");
        List<Object> events = new ArrayList<>();
        for (MarkerPadJournal.Event event : next.events()) events.add(MiniJson.parse(event.canonical()));
        byte[] body = MiniJson.write(MarkerPadJournal.map(
                "schemaVersion", 1, "matchId", matchId.toString(), "sessionId", assignmentId.toString(),
                "generation", generation, "baseline", MiniJson.parse(next.baseline.canonical()),
                "openingVerified", next.baseline.openingVerified, "events", events,
                "headSequence", nextHead, "cloudSequence", nextCloud, "timing", nextTiming.json()))
                .getBytes(StandardCharsets.UTF_8);
        ByteBuffer output = ByteBuffer.allocate(body.length + 32);
        ((Buffer) output.put(body).put(MarkerCodec.digest(body))).flip();
        try (FileChannel channel = FileChannel.open(pending, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            while (output.hasRemaining()) channel.write(output);
            // Forced before the moves, so a renamed record is never shorter than written.
            channel.force(true);
        }
        if (Files.exists(file)) Files.move(file, backup, StandardCopyOption.ATOMIC_MOVE);
        Files.move(pending, file, StandardCopyOption.ATOMIC_MOVE);
        Files.deleteIfExists(backup);
        // Forcing the directory makes the renames durable where the platform supports it.
        try (FileChannel directory = FileChannel.open(file.getParent(), StandardOpenOption.READ)) {
            directory.force(true);
        } catch (UnsupportedOperationException | IOException ignored) {
            // Directory sync is unavailable on some platforms.
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing twice is harmless.
        if (closed) return;
        closed = true;
        try {
            lock.release();
        } finally {
            lockChannel.close();
        }
    }

    /** Inverse of Baseline.canonical(). */
    static MarkerPadJournal.Baseline parseBaseline(Map<String, Object> value) {
        MarkerPadJournal.keys(value, "frameOrdinal", "points", "framesWon", "side", "partial", "anchor");
        if (!Boolean.TRUE.equals(value.get("partial")) || !(value.get("anchor") instanceof Map)) {
            throw new IllegalArgumentException("Invalid marker baseline.");
        }
        @SuppressWarnings("unchecked") Map<String, Object> anchor = (Map<String, Object>) value.get("anchor");
        return new MarkerPadJournal.Baseline(MarkerPadJournal.integer(value, "frameOrdinal", 1, 999),
                pair(value.get("points")), pair(value.get("framesWon")),
                MarkerPadJournal.integer(value, "side", 0, 1), parseAnchor(anchor));
    }

    /** Inverse of MarkerContext.canonicalJson(), with the rules of MarkerWire.context. */
    static MarkerContext parseAnchor(Map<String, Object> value) {
        MarkerPadJournal.keys(value, "matchId", "assignmentId", "generation", "localSequence", "side",
                "frameInstanceId", "refereeRevision", "refereeHash", "commandId");
        String frameInstanceId = MarkerPadJournal.string(value, "frameInstanceId");
        String refereeHash = MarkerPadJournal.string(value, "refereeHash");
        MarkerCodec.validText(frameInstanceId, 256, "frame instance");
        MarkerCodec.validText(refereeHash, 64, "referee hash");
        Object command = value.get("commandId");
        return new MarkerContext(MarkerPadJournal.uuid(MarkerPadJournal.string(value, "matchId")),
                MarkerPadJournal.uuid(MarkerPadJournal.string(value, "assignmentId")),
                MarkerPadJournal.number(value, "generation", 1), MarkerPadJournal.number(value, "localSequence", 1),
                MarkerPadJournal.integer(value, "side", 0, 1), frameInstanceId,
                MarkerPadJournal.number(value, "refereeRevision", 0), refereeHash,
                command == null ? null : MarkerPadJournal.uuid(MarkerPadJournal.string(value, "commandId")));
    }

    /** Two whole numbers from 0 to 99,999, one per side. */
    static int[] pair(Object value) {
        if (!(value instanceof List) || ((List<?>) value).size() != 2) {
            throw new IllegalArgumentException("Invalid marker pair.");
        }
        List<?> values = (List<?>) value;
        return new int[] {MarkerPadJournal.exact(values.get(0), 0, 99_999), MarkerPadJournal.exact(values.get(1), 0, 99_999)};
    }
}
