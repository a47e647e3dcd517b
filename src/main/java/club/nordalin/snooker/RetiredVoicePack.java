/*
 * Deletes two fixed voice-pack folders under a root without following symbolic links out of them.
 * removeFrom resolves the root and handles each folder in turn, and remove walks the tree depth
 * first, checking depth and canonical paths before it deletes anything. Any IOException or
 * SecurityException ends the run with false, and folders already removed stay removed. Folders
 * that do not exist count as success.
 */
package club.nordalin.snooker;

import java.io.File;
import java.io.IOException;

/** Removes the retired voice pack folders from the given root. */
final class RetiredVoicePack {
    private RetiredVoicePack() {}

    static boolean removeFrom(File filesRoot) {
        try {
            // The root is made canonical so that each child's absolute and canonical paths can be
            // compared without links in the root itself causing a mismatch.
            File root = filesRoot.getCanonicalFile();
            if (!root.isDirectory()) return false;
            String[] directories = {"referee-supertonic3-v1", "referee-supertonic3-v1-import"};
            for (String directoryName : directories) {
                File directory = new File(root, directoryName);
                if (java.nio.file.Files.isSymbolicLink(directory.toPath())) {
                    // A symlink is never traversed; delete only the link entry and keep its target untouched.
                    java.nio.file.Files.delete(directory.toPath());
                    continue;
                }
                // A mismatch means the name resolves somewhere else, so the run stops with false
                // and leaves the later folders untouched.
                if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) return false;
                // The trailing separator keeps a sibling from passing the prefix check: a path
                // under "…-v1-import" does not start with "…/referee-supertonic3-v1/".
                remove(directory, directory.getAbsolutePath() + File.separator, 0);
            }
            return true;
        } catch (IOException | SecurityException exception) {
            return false;
        }
    }

    private static void remove(File entry, String jail, int depth) throws IOException {
        // Trees deeper than 16 levels below a folder abort with an exception, which removeFrom
        // turns into false.
        if (depth > 16) throw new IOException("Unexpected retired voice folder depth");
        if (java.nio.file.Files.isSymbolicLink(entry.toPath())) {
            // Do not follow a link; removing the link itself is safe.
            java.nio.file.Files.delete(entry.toPath());
            return;
        }
        if (!entry.exists()) return;
        // Depth 0 skips the check because removeFrom has already verified the top folder.
        if (depth > 0 && !entry.getCanonicalPath().startsWith(jail)) {
            throw new IOException("Outside retired voice folder");
        }
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children == null) throw new IOException("Unreadable retired voice folder");
            for (File child : children) remove(child, jail, depth + 1);
        }
        // Children are deleted first, so a directory is empty by the time it is deleted here.
        if (!entry.delete()) throw new IOException("Unable to remove retired voice file");
    }
}
