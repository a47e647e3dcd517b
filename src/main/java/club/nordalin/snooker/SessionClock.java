/*
 * Provides a logical clock that reads as a base logical time plus the elapsed time since a base
 * elapsed reading, and saves that pair as a serialized `Anchor` through `Disk`. The constructor
 * continues a saved anchor as-is only on the same known boot with elapsed time not gone backwards;
 * otherwise it resumes from the saved logical time and flags review. Methods that change the base
 * take `checkpointLock` and then the instance lock in that order, which keeps checkpoint writes
 * ordered against base changes.
 */
package club.nordalin.snooker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SessionClock implements SyncStore.Clock {
    public interface Source { long elapsedMillis(); long wallMillis(); String bootId(); }
    public interface Disk { byte[] read() throws IOException; void write(byte[] bytes) throws IOException; }
    /**
     * Both values come from one elapsed reading, so they match each other.
     */
    public static final class Sample { public final long logicalMillis; public final long elapsedMillis; private Sample(long logicalMillis, long elapsedMillis) { this.logicalMillis = logicalMillis; this.elapsedMillis = elapsedMillis; } }

    private static final class Anchor implements Serializable {
        private static final long serialVersionUID = 1L;
        long logical;
        long elapsed;
        String boot;
        boolean review;
        /**
         * Anchors written by `capture` carry 1; 0 marks an anchor not written that way and
         * triggers the wall-clock check in the constructor.
         */
        int calendarVersion;
    }

    private final Source source;
    private final Disk disk;
    private final boolean restored;
    private final Object checkpointLock = new Object();
    private long baseLogical;
    private long baseElapsed;
    private boolean review;

    public SessionClock(Source source, Disk disk) throws IOException {
        this.source = source;
        this.disk = disk;
        byte[] bytes = disk.read();
        Anchor anchor = null;
        if (bytes != null) {
            try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                anchor = (Anchor) input.readObject();
            } catch (ClassNotFoundException | ClassCastException corrupt) {
                // Class or type mismatches are reported as IOException; stream errors propagate
                // unchanged.
                throw new IOException("Saved clock could not be read", corrupt);
            }
        }
        restored = anchor != null;
        long currentElapsed = source.elapsedMillis();
        // Same boot and a non-decreasing elapsed counter mean the elapsed gap since saving is real
        // time, so the old base is kept.
        if (anchor != null && source.bootId().equals(anchor.boot)
            && !"unknown".equals(anchor.boot) && currentElapsed >= anchor.elapsed) {
            baseLogical = anchor.logical;
            baseElapsed = anchor.elapsed;
            review = anchor.review;
        } else {
            // A fresh clock starts at wall time; a restored one resumes at its saved logical time,
            // which skips however long the device was off.
            baseLogical = anchor == null ? source.wallMillis() : anchor.logical;
            baseElapsed = currentElapsed;
            // Without proof of the same boot, the time that passed while the
            // device was off is unknown, so a restored anchor requires review.
            review = anchor != null;
        }
        // For example, a wall clock 400000 ms ahead of the restored time exceeds the 300000 ms
        // limit and forces review.
        if (anchor != null && anchor.calendarVersion == 0
            && source.wallMillis() - now() > 300_000L) review = true;
    }

    @Override
    public synchronized long now() { return baseLogical + Math.max(0L, source.elapsedMillis() - baseElapsed); }

    public synchronized Sample sample() {
        long elapsed = source.elapsedMillis();
        return new Sample(baseLogical + Math.max(0L, elapsed - baseElapsed), elapsed);
    }
    public synchronized boolean reviewRequired() { return review; }
    public void migrateLegacyAnchor(long logical) {
        synchronized (checkpointLock) {
            synchronized (this) {
                // Applies only when no anchor was restored and the value is positive, and it
                // always flags review.
                if (!restored && logical > 0) { baseLogical = logical; baseElapsed = source.elapsedMillis(); review = true; }
            }
        }
    }

    public void reviewed() {
        synchronized (checkpointLock) {
            synchronized (this) { review = false; }
        }
    }

    public void reviewedAndCheckpoint() throws IOException {
        synchronized (checkpointLock) {
            Anchor anchor = capture();
            // The checkpoint is never behind wall time. It is written before memory changes, so a
            // failed write leaves the clock untouched.
            anchor.logical = Math.max(anchor.logical, source.wallMillis());
            anchor.review = false;
            write(anchor);
            synchronized (this) {
                baseLogical = anchor.logical;
                baseElapsed = anchor.elapsed;
                review = false;
            }
        }
    }

    public void ensureAtLeast(long logical) {
        synchronized (checkpointLock) {
            synchronized (this) {
                // Only moves the clock forward; a lower value is ignored.
                if (now() < logical) {
                    baseLogical = logical;
                    baseElapsed = source.elapsedMillis();
                }
            }
        }
    }

    public void checkpoint() throws IOException {
        synchronized (checkpointLock) { write(capture()); }
    }

    private Anchor capture() {
        Anchor anchor = new Anchor();
        anchor.boot = source.bootId();
        anchor.calendarVersion = 1;
        // Elapsed and logical are read together under the instance lock, so the anchor matches
        // what `now` would return.
        synchronized (this) {
            anchor.elapsed = source.elapsedMillis();
            anchor.logical = baseLogical + Math.max(0L, anchor.elapsed - baseElapsed);
            anchor.review = review;
        }
        return anchor;
    }

    private void write(Anchor anchor) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) { output.writeObject(anchor); }
        disk.write(bytes.toByteArray());
    }
}
