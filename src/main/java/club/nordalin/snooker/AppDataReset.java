/*
 * Runs a two-phase local data reset. begin writes a marker file holding a UUID nonce under the
 * app's internal data root. clear later requires the same nonce, deletes fixed internal
 * directories and empties the given external app directories, calling the Quiescence check between
 * steps. It then checks nothing remains, records the nonce in a receipt, and deletes the marker
 * last. Because of the receipt, clear with an already-recorded nonce only removes the marker, and
 * begin will not start a reset for a recorded nonce. Every path is first checked against the
 * package name.
 */
package club.nordalin.snooker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class AppDataReset {
    static final String MARKER = "factory-reset-v1.pending";
    static final String COMPLETE = "factory-reset-v1.complete";
    /**
     * Both the marker and the receipt must start with this line, or reading them throws.
     */
    private static final String HEADER = "SNOOKER_NETWORK_RESET_1\n";

    /**
     * verify throws to abort clear; it is called before deletion starts, before each target, and
     * again before the final checks.
     */
    interface Quiescence { void verify() throws IOException; }

    /**
     * These children of the package root are deleted entirely, including the directories
     * themselves.
     */
    private static final String[] INTERNAL = {
        "files", "shared_prefs", "databases", "no_backup", "cache", "code_cache", "app_webview"
    };

    private AppDataReset() {}

    /**
     * Only checks that something with the marker name exists, without following links or reading
     * it; a null directory gives false.
     */
    static boolean pending(File internalDataDirectory) {
        return internalDataDirectory != null && Files.exists(
                new File(internalDataDirectory, MARKER).toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * The confirmation is validated even when a marker already exists, and in that case the
     * existing marker's nonce is returned instead. For example, begin(A) followed by begin(B)
     * returns A both times. It returns null when the confirmation is already recorded in the
     * receipt.
     */
    static String begin(File internalDataDirectory, String packageName,
            String confirmation) throws IOException {
        Path root = privateRoot(internalDataDirectory, packageName);
        Path marker = root.resolve(MARKER);
        String nonce = validNonce(confirmation);
        if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return readNonce(marker);
        if (completedNonces(root).contains(nonce)) return null;
        // CREATE_NEW makes this throw if a marker appears between the existence check and the
        // write.
        writeNew(marker, nonce);
        return nonce;
    }

    static String pendingNonce(File internalDataDirectory, String packageName) throws IOException {
        return readNonce(privateRoot(internalDataDirectory, packageName).resolve(MARKER));
    }

    /** Removes the internal data directories and the given external app directories
     *  once the pending confirmation matches, then records it in the receipt. */
    static void clear(File internalDataDirectory, String packageName, String confirmation,
            Collection<File> externalDirectories, Quiescence quiescence) throws IOException {
        Path root = privateRoot(internalDataDirectory, packageName);
        Path marker = root.resolve(MARKER);
        String confirmed = validNonce(confirmation);
        // readNonce throws when no valid marker exists, so clear cannot run without an earlier
        // begin.
        if (!confirmed.equals(readNonce(marker))) {
            throw new IOException("A confirmed reset is required.");
        }
        Set<String> completed = completedNonces(root);
        if (completed.contains(confirmed)) {
            Files.delete(marker);
            return;
        }
        // The cap keeps the receipt under the 1 MiB read limit. At most 20000 lines of 37 bytes
        // plus the 24-byte header gives 740024 bytes.
        if (completed.size() >= 20000) {
            throw new IOException("Reset history needs maintenance.");
        }
        List<Path> targets = new ArrayList<>();
        for (String child : INTERNAL) targets.add(root.resolve(child));
        Set<Path> externalRoots = new LinkedHashSet<>();
        if (externalDirectories != null) {
            for (File directory : externalDirectories) {
                if (directory == null) continue;
                // Each external path must resolve to an Android/data/<package> directory; its root
                // is kept and only its contents are removed.
                Path external = externalRoot(directory, packageName);
                externalRoots.add(external);
                // The set and this check keep a directory passed twice from being processed twice.
                if (!targets.contains(external)) targets.add(external);
            }
        }
        // This is rejected before anything is deleted.
        if (quiescence == null) throw new IOException("The app must stop before clearing its data.");
        quiescence.verify();
        for (Path target : targets) {
            quiescence.verify();
            removeTree(target, externalRoots.contains(target));
        }
        quiescence.verify();
        // Internal targets must now be gone, while external roots may remain only if they are
        // missing or empty.
        for (Path target : targets) {
            if (externalRoots.contains(target)) {
                verifyEmptyRoot(target);
            } else if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Local data could not be cleared completely.");
            }
        }
        Path receipt = root.resolve(COMPLETE);
        Path receiptTemporary = root.resolve(COMPLETE + ".tmp");
        // A leftover temporary file from an interrupted write is removed first, because
        // writeNewBytes refuses an existing file. A leftover that is not a regular file aborts
        // instead.
        if (Files.exists(receiptTemporary, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(receiptTemporary, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Reset receipt is not a regular file.");
            }
            Files.delete(receiptTemporary);
        }
        // The set keeps insertion order, so the receipt lists nonces in the order they were
        // recorded.
        completed.add(confirmed);
        StringBuilder receiptBody = new StringBuilder(HEADER);
        for (String completedNonce : completed) receiptBody.append(completedNonce).append('\n');
        writeNewBytes(receiptTemporary, receiptBody.toString().getBytes(StandardCharsets.US_ASCII));
        try {
            Files.move(receiptTemporary, receipt, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException error) {
            // On filesystems without atomic moves, the receipt is replaced non-atomically instead.
            Files.move(receiptTemporary, receipt, StandardCopyOption.REPLACE_EXISTING);
        }
        // The marker goes last, so if any step above throws, the marker survives and a later clear
        // with the same nonce retries the whole deletion.
        Files.delete(marker);
    }

    private static String validNonce(String value) throws IOException {
        if (value != null) {
            try {
                // Only strings that round-trip unchanged are accepted. UUID.toString prints
                // lowercase, so uppercase hex or shortened forms that still parse are rejected.
                if (UUID.fromString(value).toString().equals(value)) {
                    return value;
                }
            } catch (IllegalArgumentException error) {
                // Falls through to the rejection below.
            }
        }
        throw new IOException("Invalid reset confirmation.");
    }

    private static Set<String> completedNonces(Path root) throws IOException {
        Path receipt = root.resolve(COMPLETE);
        Set<String> nonces = new LinkedHashSet<>();
        if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) return nonces;
        if (!Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)
                || Files.size(receipt) > 1024 * 1024) {
            throw new IOException("Invalid reset receipt.");
        }
        String body = new String(Files.readAllBytes(receipt), StandardCharsets.US_ASCII);
        if (!body.startsWith(HEADER)) throw new IOException("Invalid reset receipt.");
        for (String line : body.substring(HEADER.length()).split("\n")) {
            // Blank lines are skipped, duplicates collapse in the set, and any malformed line
            // rejects the whole receipt.
            if (!line.isEmpty()) nonces.add(validNonce(line));
        }
        return nonces;
    }

    private static String readNonce(Path marker) throws IOException {
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.size(marker) > 96) throw new IOException("A valid reset confirmation is required.");
        String body = new String(Files.readAllBytes(marker), StandardCharsets.US_ASCII);
        if (!body.startsWith(HEADER)) throw new IOException("Invalid reset confirmation.");
        // trim drops the trailing newline written by writeNew.
        return validNonce(body.substring(HEADER.length()).trim());
    }

    private static void writeNew(Path marker, String nonce) throws IOException {
        writeNewBytes(marker, (HEADER + nonce + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeNewBytes(Path target, byte[] value) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // CREATE_NEW fails if anything already exists at the path, so an existing file is never
        // overwritten.
        try (FileChannel channel = FileChannel.open(target, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            while (buffer.hasRemaining()) channel.write(buffer);
            // force(true) flushes both content and metadata to storage before the channel closes.
            channel.force(true);
        }
    }

    private static Path privateRoot(File directory, String packageName) throws IOException {
        if (directory == null || packageName == null
                || !packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
            throw new IOException("Invalid app data scope.");
        }
        // The canonical form resolves links, and its last segment must equal the package name and
        // be a real directory.
        Path root = directory.getCanonicalFile().toPath().toAbsolutePath().normalize();
        if (root.getFileName() == null || !packageName.equals(root.getFileName().toString())
                || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("App data directory does not match this app.");
        }
        return root;
    }

    private static Path externalRoot(File directory, String packageName) throws IOException {
        Path normalised = directory.toPath().toAbsolutePath().normalize();
        // This runs on the non-canonical path, because canonicalising would resolve the link and
        // hide it.
        if (Files.isSymbolicLink(normalised)) {
            throw new IOException("External app directory is a symbolic link.");
        }
        Path root = directory.getCanonicalFile().toPath().toAbsolutePath().normalize();
        Path parent = root.getParent();
        Path grandparent = parent == null ? null : parent.getParent();
        // For example, a canonical path ending in Android/data/<package> passes, while one ending
        // in Android/obb/<package> is rejected.
        if (root.getFileName() == null || !packageName.equals(root.getFileName().toString())
                || parent == null || !"data".equals(parent.getFileName().toString())
                || grandparent == null || !"Android".equals(grandparent.getFileName().toString())) {
            throw new IOException("External directory is outside this app's private area.");
        }
        // A missing external directory is allowed and is skipped later.
        if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("External app directory is not a directory.");
        }
        return root;
    }

    private static void verifyEmptyRoot(Path root) throws IOException {
        // A missing root counts as already empty.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("External app directory is not a directory.");
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
            if (children.iterator().hasNext()) {
                throw new IOException("External app data could not be cleared completely.");
            }
        }
    }

    private static void removeTree(Path target, boolean preserveRoot) throws IOException {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
        if (preserveRoot && !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("External app directory is not a directory.");
        }
        // walkFileTree does not follow symbolic links by default, so a link inside a target is
        // deleted as an entry rather than followed.
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                // A preserved root reaches visitFile only if it is no longer a directory when the
                // walk starts, so it changed after the earlier check.
                if (preserveRoot && file.equals(target)) {
                    throw new IOException("External app directory changed during reset.");
                }
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                // Errors from listing a directory are rethrown, stopping the whole walk.
                if (error != null) throw error;
                // Each directory is deleted after its contents, except the preserved external
                // root.
                if (!preserveRoot || !directory.equals(target)) Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
