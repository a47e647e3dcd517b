/*
 * Copies a saved match card from its content Uri into the device's shared pictures, taking one of
 * two paths by platform level. From API 29 it inserts a pending MediaStore row, streams the bytes
 * into it and then clears the pending flag. Earlier levels write a file in the public pictures
 * folder and ask the media scanner to index it. canWrite is meant to be checked before save, since
 * the older path needs storage permission.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies saved match cards into the shared pictures collection, under Pictures/Snooker Network. */
final class ShareGallery {
    /**
     * Folder name under Pictures on both paths; changing it moves future saves but not pictures
     * saved earlier.
     */
    private static final String FOLDER = "Snooker Network";

    private ShareGallery() {}

    /**
     * From API 29 the MediaStore collection takes new pictures without any permission. Earlier
     * versions need storage access granted; without it the card stays in the app's cache only.
     */
    static boolean canWrite(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** The picture keeps the card's file name, e.g. 32 hex characters plus ".png". */
    static void save(Context context, Uri card) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The last path segment of the card Uri becomes the picture name; on the older path a
        // second save of the same card overwrites the earlier file.
        String name = card.getLastPathSegment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + FOLDER);
            // A pending entry stays hidden from other apps until the copy is complete.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri item = resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // insert returns null when the collection refuses the row, and that is reported like
            // any other copy failure.
            if (item == null) throw new IOException("Gallery unavailable");
            try {
                try (InputStream input = resolver.openInputStream(card);
                     OutputStream output = resolver.openOutputStream(item)) {
                    if (input == null || output == null) throw new IOException("Gallery unavailable");
                    copy(input, output);
                }
                // Clearing the values leaves only IS_PENDING in the update, so the name and path
                // set at insert stay untouched.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            } catch (IOException | RuntimeException error) {
                // A failed copy leaves no half-written picture behind.
                resolver.delete(item, null, null);
                throw error;
            }
            return;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER);
        // The second isDirectory covers a folder created elsewhere between the first check and
        // mkdirs, which then returns false.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
            throw new IOException("Gallery unavailable");
        File target = new File(directory, name);
        try (InputStream input = resolver.openInputStream(card);
             OutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new IOException("Gallery unavailable");
            copy(input, output);
        } catch (IOException | RuntimeException error) {
            // The result of delete is ignored, because the error being rethrown is what the caller
            // needs.
            target.delete();
            throw error;
        }
        // Before API 29 the media scanner is what adds the file to the gallery.
        MediaScannerConnection.scanFile(context, new String[]{target.getPath()},
                new String[]{"image/png"}, null);
    }

    /**
     * Streams until end of input in 8 KB chunks; neither stream is closed here, because both
     * callers close them with try-with-resources.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }
}
