/*
 * Keeps saved state as a snapshot, written through the wrapped SyncStore.Persistence, plus a tail
 * file of checksummed frames, one per revision. A caller reads the journal once with readJournal
 * and then calls initialize with the recovered revisions. After that, append adds revision
 * durableRevision+1, while replace and checkpoint write a new snapshot and compact away the frames
 * it covers. tailLock guards the counters, tail size and flags, and snapshotLock lets only one
 * snapshot write run at a time. Once any write fails, poisoned is set, and from then on append,
 * replace and checkpoint throw.
 */
package club.nordalin.snooker;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public final class SyncJournalPersistence implements SyncStore.JournalPersistence {
    /**
     * Called with a parent directory after a file in it is created or renamed, so the directory
     * entry is synced as well.
     */
    public interface DirectorySync { void sync(File directory) throws IOException; }
    private static final int MAGIC = 0x534E4A31;  // SNJ1
    private static final int END = 0x454E4431;    // END1
    /**
     * These limits cap one frame's payload, the number of frames read back, the tail size at which
     * a checkpoint is requested, and the tail size overall.
     */
    private static final int MAX_RECORD = 64 * 1024 * 1024;
    private static final int MAX_FRAMES = 65_536;
    private static final long CHECKPOINT_BYTES = 8L * 1024 * 1024;
    private static final long MAX_TAIL_BYTES = 128L * 1024 * 1024;
    private final SyncStore.Persistence snapshot;
    private final File tail;
    private final DirectorySync directorySync;
    private final Object tailLock = new Object();
    private final Object snapshotLock = new Object();
    /**
     * durableRevision is the newest revision on disk in the tail or the snapshot, and
     * snapshotRevision is the newest one the snapshot alone covers; after initialize the second
     * never exceeds the first.
     */
    private long durableRevision;
    private long snapshotRevision;
    /**
     * Mirrors the tail length last seen, so append can throw if the file changed size behind it.
     */
    private long tailBytes;
    private boolean initialized;
    private boolean poisoned;
    /**
     * Set while replace writes the snapshot, so appends and a second replace are refused until it
     * ends.
     */
    private boolean replacing;

    /**
     * True if any file a snapshot could have left exists: the main file, its mirror, or any of
     * their backup, new, checkpoint or scratch siblings. Only existence is checked, never content.
     */
    public static boolean hasSnapshotEvidence(File persisted, File mirror, File mirrorBackup) {
        return persisted.exists() || mirror.exists()
                || new File(mirror.getPath() + ".copy309").exists()
                || mirrorBackup.exists()
                || new File(persisted.getPath() + ".bak").exists()
                || new File(persisted.getPath() + ".new").exists()
                || new File(persisted.getPath() + ".checkpoint309").exists();
    }

    /**
     * Copies source to target once. The bytes go to a scratch sibling, which is synced and
     * atomically renamed into place, and the directory is synced last. Both files must resolve to
     * the same directory and neither may be a symbolic link.
     */
    public static void preserveSnapshot(File source, File target, DirectorySync sync) throws IOException {
        if (!source.exists()) return; if (!source.isFile() || Files.isSymbolicLink(source.toPath())
                || Files.isSymbolicLink(target.toPath()) || source.getCanonicalFile().equals(target.getCanonicalFile())
                || !source.getParentFile().getCanonicalFile().equals(target.getParentFile().getCanonicalFile())) {
            throw new IOException("Original saved state is unavailable");
        }
        // A target left by an earlier call counts as already preserved, so only the directory sync
        // is repeated.
        if (target.exists()) {
            if (!target.isFile()) throw new IOException("Original saved state recovery copy is unavailable");
            sync.sync(source.getParentFile()); return;
        }
        File scratch = new File(target.getPath() + ".copy309");
        if (scratch.exists() && (!scratch.isFile() || Files.isSymbolicLink(scratch.toPath())
                || Files.isSameFile(source.toPath(), scratch.toPath()))) {
            throw new IOException("Original saved state scratch is unavailable");
        }
        // Length and modification time are captured before the copy and rechecked after it, so a
        // source rewritten mid-copy fails rather than yielding a mixed copy; empty files are
        // rejected.
        long length = source.length(), version = source.lastModified();
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new IOException("Original saved state size is invalid");
        }
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(scratch)) {
            byte[] buffer = new byte[64 * 1024]; long remaining = length;
            while (remaining > 0) {
                // Each read asks for no more than what remains, so a file that grew is caught by
                // the extra read below rather than copied.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("Original saved state changed during preservation");
                output.write(buffer, 0, read); remaining -= read;
            }
            if (input.read() != -1 || source.length() != length || source.lastModified() != version) {
                throw new IOException("Original saved state changed during preservation");
            }
            output.flush(); output.getFD().sync();
        }
        if (scratch.length() != length || target.exists()) {
            throw new IOException("Original saved state preservation changed");
        }
        Files.move(scratch.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        if (!target.isFile()) throw new IOException("Original saved state recovery copy is unavailable");
        sync.sync(source.getParentFile());
    }

    public SyncJournalPersistence(SyncStore.Persistence snapshot, File tail, DirectorySync directorySync) {
        this.snapshot = snapshot;
        this.tail = tail;
        this.directorySync = directorySync;
    }

    @Override public byte[] read() throws IOException { return snapshot.read(); }
    /**
     * A plain write carries no revision, so it is refused; snapshots go through replace or
     * checkpoint, which check revisions first.
     */
    @Override public void write(byte[] payload) throws IOException {
        throw new IOException("Revision-bound snapshot required");
    }

    /**
     * Each frame is a 24-byte header (magic, size, revision, header CRC, payload CRC), then the
     * payload and an end marker, 28 bytes plus the payload. A torn final frame is cut off. A
     * complete frame with a bad checksum, or with a revision not one above the previous frame,
     * throws and leaves the file untouched.
     */
    @Override public List<SyncStore.JournalEntry> readJournal() throws IOException {
        synchronized (tailLock) {
            if (initialized) throw new IOException("Journal already opened");
            List<SyncStore.JournalEntry> result = new ArrayList<>();
            if (!tail.exists()) { tailBytes = 0; return result; }
            try (RandomAccessFile file = new RandomAccessFile(tail, "rw")) {
                long length = file.length();
                if (length > MAX_TAIL_BYTES) throw new IOException("Saved journal exceeds recovery bound; files kept");
                long valid = 0, expected = -1;
                while (file.getFilePointer() < length) {
                    // Too few bytes remain for even an empty frame, so the tail is cut back to the
                    // last complete frame. Example: two 10-byte frames end at 76, and 20 stray
                    // bytes making the length 96 are cut back to 76.
                    if (length - file.getFilePointer() < 28) { truncate(file, valid); break; }
                    int magic = file.readInt(); int size = file.readInt(); long revision = file.readLong();
                    int headerCrc = file.readInt(); int crc = file.readInt();
                    if (magic != MAGIC || headerCrc != headerChecksum(size, revision) || size < 0
                            || size > MAX_RECORD || revision < 1
                            || (expected >= 0 && revision != expected + 1)) {
                        throw new IOException("Saved journal header is corrupt; files kept");
                    }
                    // The header is sound but the payload and end marker run past the end of the
                    // file, which is the same torn-write case.
                    if (length - file.getFilePointer() < (long) size + 4) { truncate(file, valid); break; }
                    byte[] payload = new byte[size]; file.readFully(payload);
                    if (file.readInt() != END || checksum(payload) != crc) {
                        throw new IOException("Saved journal checksum is corrupt; files kept");
                    }
                    if (result.size() >= MAX_FRAMES) throw new IOException("Saved journal has too many frames; files kept");
                    result.add(new SyncStore.JournalEntry(revision, payload));
                    valid = file.getFilePointer(); expected = revision;
                }
                // The length is re-read after any truncation, so append starts exactly at the end
                // of the last good frame.
                tailBytes = file.length();
            }
            return result;
        }
    }

    /**
     * readJournal must run first, because it sets tailBytes and refuses once this method has run;
     * the tail revision may not be below the snapshot's.
     */
    @Override public void initialize(long snapshotVersion, long tailVersion) throws IOException {
        synchronized (tailLock) {
            if (initialized || snapshotVersion < 0 || tailVersion < snapshotVersion) {
                throw new IOException("Invalid journal revision");
            }
            snapshotRevision = snapshotVersion; durableRevision = tailVersion; initialized = true;
        }
    }

    @Override public void append(long currentRevision, long nextRevision, byte[] entry) throws IOException {
        synchronized (tailLock) {
            requireOpen();
            // The caller must pass exactly durableRevision and the revision after it, so a writer
            // holding a stale revision fails instead of leaving a gap.
            if (replacing || currentRevision != durableRevision || nextRevision != currentRevision + 1
                    || entry.length > MAX_RECORD) throw new IOException("Journal writer changed");
            boolean createdTail = !tail.exists();
            // Example: with tailBytes 100 below the cap, a 72-byte entry needs exactly 100 bytes
            // and fits, while a 73-byte entry throws.
            if (tailBytes + 28L + entry.length > MAX_TAIL_BYTES) {
                throw new IOException("Saved journal checkpoint needs recovery; saved actions are kept");
            }
            long before = tailBytes;
            try (RandomAccessFile file = new RandomAccessFile(tail, "rw")) {
                if (file.length() != before) throw new IOException("Saved journal size changed");
                file.seek(before);
                try {
                    file.writeInt(MAGIC); file.writeInt(entry.length); file.writeLong(nextRevision);
                    file.writeInt(headerChecksum(entry.length, nextRevision));
                    file.writeInt(checksum(entry)); file.write(entry); file.writeInt(END);
                    // The frame and, for a newly created tail, the directory are synced before
                    // durableRevision and tailBytes advance.
                    file.getFD().sync();
                    if (createdTail) directorySync.sync(tail.getParentFile());
                    tailBytes = file.length(); durableRevision = nextRevision;
                } catch (IOException exception) {
                    // Part of a frame may already be on disk, so the writer is poisoned and the
                    // file is cut back to its prior length; a cleanup error is kept as suppressed.
                    poisoned = true;
                    try { truncate(file, before); } catch (IOException cleanup) { exception.addSuppressed(cleanup); }
                    throw exception;
                }
            }
        }
    }

    @Override public void replace(long expected, long version, byte[] payload) throws IOException {
        replaceWith(expected, version, () -> snapshot.write(payload));
    }

    @Override public void replaceSnapshot(long expected, long version, Serializable state) throws IOException {
        replaceWith(expected, version, () -> writeSnapshot(state));
    }

    /**
     * A snapshot persistence that accepts objects gets the state directly; any other one gets the
     * encoded bytes.
     */
    private void writeSnapshot(Serializable state) throws IOException {
        if (snapshot instanceof SyncStore.SnapshotPersistence) {
            ((SyncStore.SnapshotPersistence) snapshot).writeSnapshot(state);
        } else {
            snapshot.write(SyncStore.encode(state));
        }
    }

    /**
     * Claims the writer under tailLock, then writes the snapshot outside it; appends are held off
     * by replacing, not by the lock. A failure before the write completes poisons the journal.
     * After a durable write, the new revision is published and any compaction failure is
     * swallowed.
     */
    private void replaceWith(long expected, long version, Write write) throws IOException {
        synchronized (snapshotLock) {
            synchronized (tailLock) {
                requireOpen();
                if (replacing || expected != durableRevision || version != expected + 1) {
                    throw new IOException("Snapshot writer changed");
                }
                replacing = true;
            }
            boolean durable = false;
            try {
                write.run(); durable = true;
                synchronized (tailLock) { durableRevision = version; snapshotRevision = version; }
            } catch (IOException | RuntimeException exception) {
                if (!durable) synchronized (tailLock) { poisoned = true; }
                throw exception;
            } finally {
                synchronized (tailLock) {
                    replacing = false;
                    // Compaction runs inside tailLock, so no append interleaves with the rewrite
                    // of the tail.
                    if (durable) compactBestEffort(version);
                }
            }
        }
    }

    /**
     * True once the tail reaches 8 MiB, and false while poisoned or before initialize.
     */
    @Override public boolean checkpointNeeded() {
        synchronized (tailLock) { return initialized && !poisoned && tailBytes >= CHECKPOINT_BYTES; }
    }

    @Override public void checkpoint(long version, byte[] payload) throws IOException {
        checkpointWith(version, () -> snapshot.write(payload));
    }

    @Override public void checkpointSnapshot(long version, Serializable state) throws IOException {
        checkpointWith(version, () -> writeSnapshot(state));
    }

    /**
     * Rewrites the snapshot at a revision already in the journal so that older frames can be
     * dropped. A version the snapshot already covers is a no-op, and one newer than anything
     * durable throws. tailLock is released during the write, so appends can add frames above
     * version, and compaction keeps them.
     */
    private void checkpointWith(long version, Write write) throws IOException {
        synchronized (snapshotLock) {
            synchronized (tailLock) {
                requireOpen();
                if (version <= snapshotRevision) return;
                if (version > durableRevision) throw new IOException("Checkpoint is ahead of durable state");
            }
            try {
                write.run();
            } catch (IOException | RuntimeException exception) {
                // A failed snapshot write poisons the journal, so later appends, replaces and
                // checkpoints throw.
                synchronized (tailLock) { poisoned = true; }
                throw exception;
            }
            synchronized (tailLock) {
                snapshotRevision = version;
                compactBestEffort(version);
            }
        }
    }

    private void compactBestEffort(long version) {
        try { compact(version); } catch (IOException ignored) { }
    }

    /**
     * Caller holds tailLock. Frames are revalidated and only those above version are copied to a
     * scratch file, which is synced, renamed over the tail, and followed by a directory sync.
     * Example: frames 5 to 9 compacted at version 7 leave frames 8 and 9.
     */
    private void compact(long version) throws IOException {
        if (!tail.exists()) { tailBytes = 0; return; }
        File scratch = new File(tail.getPath() + ".checkpoint");
        // A scratch file left by an earlier interrupted compaction is removed first.
        if (scratch.exists() && !scratch.delete()) throw new IOException("Old journal scratch unavailable");
        try (RandomAccessFile source = new RandomAccessFile(tail, "r");
             FileOutputStream fileOut = new FileOutputStream(scratch);
             DataOutputStream out = new DataOutputStream(fileOut)) {
            long expected = -1;
            while (source.getFilePointer() < source.length()) {
                int magic = source.readInt(); int size = source.readInt(); long revision = source.readLong();
                int headerCrc = source.readInt(); int crc = source.readInt();
                if (magic != MAGIC || headerCrc != headerChecksum(size, revision) || size < 0
                        || size > MAX_RECORD || revision < 1
                        || (expected >= 0 && revision != expected + 1)) {
                    throw new IOException("Cannot compact corrupt journal");
                }
                byte[] payload = new byte[size]; source.readFully(payload);
                int end = source.readInt();
                if (end != END || checksum(payload) != crc) throw new IOException("Cannot compact corrupt journal");
                if (revision > version) {
                    out.writeInt(magic); out.writeInt(size); out.writeLong(revision); out.writeInt(headerCrc); out.writeInt(crc);
                    out.write(payload); out.writeInt(end);
                }
                expected = revision;
            }
            out.flush(); fileOut.getFD().sync();
        }
        Files.move(scratch.toPath(), tail.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        tailBytes = tail.length();
        // A failed directory sync poisons the journal even though compactBestEffort swallows the
        // exception.
        try { directorySync.sync(tail.getParentFile()); }
        catch (IOException exception) { poisoned = true; throw exception; }
    }

    private void requireOpen() throws IOException {
        if (!initialized || poisoned) {
            throw new IOException("Saved journal needs recovery; saved actions are kept");
        }
    }

    /**
     * Hashes magic, size and revision one byte at a time, high byte first, in the order they are
     * written; CRC32.update(int) uses only the low eight bits of each shifted value.
     */
    private static int headerChecksum(int size, long revision) {
        CRC32 crc = new CRC32();
        for (int shift = 24; shift >= 0; shift -= 8) crc.update(MAGIC >>> shift);
        for (int shift = 24; shift >= 0; shift -= 8) crc.update(size >>> shift);
        for (int shift = 56; shift >= 0; shift -= 8) crc.update((int) (revision >>> shift));
        return (int) crc.getValue();
    }

    private static int checksum(byte[] payload) { CRC32 crc = new CRC32(); crc.update(payload); return (int) crc.getValue(); }

    /**
     * Syncs right after shortening, so the cut persists before any later write.
     */
    private static void truncate(RandomAccessFile file, long length) throws IOException {
        file.setLength(length); file.getFD().sync();
    }

    private interface Write { void run() throws IOException; }
}
