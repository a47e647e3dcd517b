package club.nordalin.snooker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Serves only verified update installers, read-only. */
public final class UpdateApkProvider extends ContentProvider {
    /**
     * Nothing is prepared here, because every request is validated on its own in selected.
     */
    @Override public boolean onCreate() { return true; }
    private File selected(Uri uri) throws FileNotFoundException {
        try {
            // Checked before the URI, so no installer is served while a reset is pending.
            if (FactoryResetActivity.isPending(getContext()))
                throw new IOException("Local reset is in progress.");
            List<String> segments = uri.getPathSegments();
            // A URI without an authority throws NullPointerException here, which the catch below
            // turns into FileNotFoundException.
            if (!"content".equals(uri.getScheme()) ||
                    !uri.getAuthority().equals(getContext().getPackageName() + ".updates") ||
                    segments.size() != 2 || !segments.get(0).equals("apk") ||
                    !segments.get(1).matches("[a-f0-9]{64}\\.apk") ||
                    uri.getQuery() != null) throw new IOException();
            // The substring drops the ".apk" suffix and passes only the 64-character hash.
            return AppUpdater.verifiedSharedFile(getContext(), segments.get(1).substring(0, 64));
        } catch (Exception failure) {
            throw new FileNotFoundException("Verified update unavailable");
        }
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is served; "rw", "w" or "rt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(selected(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
    /**
     * The selection, arguments and sort order are ignored; the result has one row for the verified
     * file, or is null.
     */
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args,
                                  String sort) {
        try {
            File file = selected(uri);
            // With no projection requested, the display name and size are returned.
            if (columns == null) columns = new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
                    row[i] = "Magic-Referee-update.apk";
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
                else row[i] = null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException failure) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
