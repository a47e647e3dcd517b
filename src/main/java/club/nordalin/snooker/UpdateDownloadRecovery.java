/*
 * Downloads one update into a fresh temporary directory under the target directory, verifies it,
 * and moves it atomically to <sha256>.apk. The caller's Selection is checked before the download,
 * after the transfer and after verification. If the chosen version changes at any point, the work
 * stops with an IOException. The finally block removes the partial file and the staging directory
 * whether or not the move succeeded.
 */
package club.nordalin.snooker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stages one download and promotes it only after exact verification. */
final class UpdateDownloadRecovery {
    interface Transfer { void receive(File destination) throws Exception; }
    interface Selection { boolean current(); }
    interface Verification { void verify(File apk) throws Exception; }
    private UpdateDownloadRecovery() {}

    /** Keeps exactly the requested verified file; unselected recovery work is removed. */
    static File replace(File directory, String sha256, Selection selected,
                                Transfer transfer, Verification verification) throws Exception {
        // Only 64 lowercase hex characters are accepted, and the hash also becomes the file name.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid update fingerprint.");
        requireCurrent(selected);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Update storage is unavailable.");
        // Each call gets its own staging directory, so concurrent attempts never write to the same
        // partial file.
        File stage = Files.createTempDirectory(directory.toPath(), "retry-").toFile();
        File partial = new File(stage, sha256 + ".part");
        File file = new File(directory, sha256 + ".apk");
        try {
            transfer.receive(partial);
            requireCurrent(selected);
            verification.verify(partial);
            requireCurrent(selected);
            // The staging directory sits inside the target directory, so the atomic move stays on
            // one file system and replaces any older file.
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (partial.isFile()) partial.delete();
            // File.delete only removes an empty directory, so a stage holding extra files written
            // by the transfer stays on disk.
            stage.delete();
        }
        return file;
    }

    private static void requireCurrent(Selection selected) throws IOException {
        if (!selected.current())
            throw new IOException("Update information changed. Check the selected version and try again.");
    }
}
