/*
 * Stores shareable match-card PNGs in the app cache and serves them read-only through a content
 * URI whose authority is the package name plus ".matchcards". save writes a branded image under
 * match-cards/captures with a random hex name and returns its URI. shareIntent, previewIntent and
 * chooserIntent wrap that URI with read grants and clip data so that receivers can open it. Every
 * read path (openFile, openTypedAssetFile, getType, query) first passes the URI through selected,
 * which maps it to one cache file or fails. A pending local reset blocks both writing and reading.
 */
package club.nordalin.snooker;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MatchCardProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is set up here; every request resolves its file from the cache directory when it
        // is called.
        return true;
    }

    /**
     * Delegates to save without adding any behaviour.
     */
    static Uri saveScoreCard(Context context, Bitmap bitmap) throws IOException {
        return save(context, bitmap);
    }

    static Uri save(Context context, Bitmap bitmap) throws IOException {
        // Refuses to write while a reset is pending, the same check selected makes on reads, so no
        // new card appears during a reset.
        if (FactoryResetActivity.isPending(context))
            throw new IOException("Local reset is in progress.");
        File directory = new File(context.getCacheDir(), "match-cards/captures");
        // The second isDirectory check covers mkdirs returning false because the directory
        // appeared between the first check and the call, for example when another save created it.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
            throw new IOException("Image cache unavailable");
        // A dashless random UUID gives 32 lowercase hex characters, exactly the form selected
        // accepts; any other name format would make saved cards unreadable through the provider.
        String name = UUID.randomUUID().toString().replace("-", "") + ".png";
        File target = new File(directory, name);
        // prepare may return the same bitmap or a new one; the finally block recycles only a new
        // one, so the caller's bitmap stays usable.
        Bitmap branded = ShareBranding.prepare(context, bitmap);
        try (FileOutputStream output = new FileOutputStream(target)) {
            if (!branded.compress(Bitmap.CompressFormat.PNG, 100, output))
                throw new IOException("Image encoding failed");
            // Syncing before returning puts the bytes on disk before any receiver opens the URI.
            output.getFD().sync();
        } catch (IOException error) {
            // A partly written file is removed, so a failed save leaves no readable card behind.
            target.delete();
            throw error;
        } finally {
            if (branded != bitmap) branded.recycle();
        }
        Uri uri = cardUri(context, name);
        // Copying to the gallery is best effort: errors are logged and the content URI is still
        // returned, so sharing works even when that copy fails.
        if (ShareGallery.canWrite(context)) {
            try {
                ShareGallery.save(context, uri);
            } catch (IOException | RuntimeException error) {
                Log.w("ShareGallery", "Gallery save deferred", error);
            }
        }
        return uri;
    }

    static Uri cardUri(Context context, String name) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".matchcards")
                .appendPath("card")
                .appendPath(name)
                .build();
    }

    /**
     * The URI is set as data, as EXTRA_STREAM and as clip data, together with the read-grant flag,
     * so the grant reaches whichever field the receiving app reads.
     */
    static Intent shareIntent(Uri uri) {
        ClipData clip = new ClipData("Match card", new String[]{"image/png"},
                new ClipData.Item(uri));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(uri, "image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(clip);
        return intent;
    }

    static Intent previewIntent(Context context, Intent shareIntent) {
        return previewIntent(shareIntent).putExtra("snooker.share.orientation",
                context.getResources().getConfiguration().orientation);
    }

    /**
     * Derives the target package by stripping ".matchcards" from the authority, so a.b.matchcards
     * gives package a.b, and targets ShareImageActivity there. A missing stream extra or a foreign
     * authority throws IllegalArgumentException.
     */
    static Intent previewIntent(Intent shareIntent) {
        Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        String authority = uri == null ? null : uri.getAuthority();
        if (authority == null || !authority.endsWith(".matchcards"))
            throw new IllegalArgumentException("Image unavailable");
        String packageName = authority.substring(0,
                authority.length() - ".matchcards".length());
        Intent activity = new Intent()
                .setComponent(new ComponentName(packageName,
                        "club.nordalin.snooker.ShareImageActivity"))
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Copying the share intent's clip data carries the URI grant on to the preview activity.
        activity.setClipData(shareIntent.getClipData());
        return activity;
    }

    static Intent chooserIntent(Intent shareIntent) {
        // The grant flag and clip data are also set on the chooser itself, not only on the wrapped
        // share intent.
        Intent chooser = Intent.createChooser(shareIntent, "Share match card");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.setClipData(shareIntent.getClipData());
        return chooser;
    }

    /**
     * Maps a request URI to one existing cache file or throws FileNotFoundException; every read
     * path calls it before opening anything.
     */
    private File selected(Uri uri) throws FileNotFoundException {
        try {
            if (FactoryResetActivity.isPending(getContext())) throw new IOException(
                    "Local reset is in progress.");
            List<String> parts = uri.getPathSegments();
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                    !Objects.equals(uri.getAuthority(), getContext().getPackageName() + ".matchcards") ||
                    parts.size() != 2 || !"card".equals(parts.get(0)) ||
                    !parts.get(1).matches("[a-f0-9]{32}\\.png") ||
                    uri.getQuery() != null || uri.getFragment() != null)
                throw new IOException();
            // Canonical paths resolve symbolic links, so the equality checks below compare real
            // locations.
            File root = new File(getContext().getCacheDir(), "match-cards").getCanonicalFile();
            File captures = new File(root, "captures").getCanonicalFile();
            File selected = new File(captures, parts.get(1)).getCanonicalFile();
            File parent = root;
            // If captures resolves anywhere other than directly inside root, every request fails.
            if (!root.equals(captures.getParentFile())) throw new IOException();
            // Looks for the file in captures first, then directly in match-cards. parent records
            // which directory matched, so the next check confirms the resolved file really lies
            // there.
            if (!selected.exists()) selected = new File(root, parts.get(1)).getCanonicalFile();
            else parent = captures;
            // The file must also be a regular, non-empty file of at most 16 MiB (16,777,216
            // bytes).
            if (!parent.equals(selected.getParentFile()) || !selected.isFile() ||
                    selected.length() <= 0 || selected.length() > 16 * 1024 * 1024)
                throw new IOException();
            return selected;
        } catch (Exception error) {
            throw new FileNotFoundException("Match image unavailable");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; "w", "rw" and all other modes are rejected even for a valid
        // URI.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(selected(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts)
            throws FileNotFoundException {
        return openTypedAssetFile(uri, mimeType, opts, null);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        if (signal != null) signal.throwIfCanceled();
        if (!("image/png".equals(mimeType) || "image/*".equals(mimeType) ||
                "*/*".equals(mimeType))) throw new FileNotFoundException("Image type unavailable");
        File file = selected(uri);
        // Without a Point under EXTRA_SIZE the whole file is returned unchanged; with one, a
        // scaled preview is streamed instead.
        Parcelable sized = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
        if (!(sized instanceof Point)) return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
        Point size = (Point) sized;
        // Each side is clamped to 1..1024, so a request for 2000x500 gives 1024x500.
        int width = Math.max(1, Math.min(1024, size.x));
        int height = Math.max(1, Math.min(1024, size.y));
        // A requested side of zero or less is rejected, even though the clamp above would have
        // raised it to 1.
        if (size.x <= 0 || size.y <= 0) throw new FileNotFoundException("Invalid preview size");
        // openPipeHelper runs the writer on a background thread, so decoding and encoding happen
        // after this method has returned.
        ParcelFileDescriptor pipe = openPipeHelper(uri, "image/png", null, file,
                (output, resolvedUri, type, unusedOptions, source) -> {
                    Bitmap thumbnail = null;
                    try (ParcelFileDescriptor.AutoCloseOutputStream stream =
                                 new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                        // Cancellation is checked again because the writer runs later, on another
                        // thread.
                        if (signal != null) signal.throwIfCanceled();
                        thumbnail = thumbnail(source, width, height);
                        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } catch (Exception ignored) {
                        // Failures are swallowed; the reader just sees the pipe close.
                    } finally {
                        if (thumbnail != null) thumbnail.recycle();
                    }
                });
        // The length is unknown because the PNG is produced while it streams.
        return new AssetFileDescriptor(pipe, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /**
     * Fits the source inside width x height, keeping its aspect ratio, centred on an opaque dark
     * background.
     */
    static Bitmap thumbnail(File source, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; an unreadable file leaves them at zero or
        // below and fails here.
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Image preview unavailable");
        }
        int sample = 1;
        // Doubles the sample size while halving once more would still cover both target sides. For
        // a 4000x3000 source and a 1024x768 target, 2000x1500 passes and 1000x750 does not, so
        // sample is 2 and the decode gives 2000x1500.
        while (bounds.outWidth / (sample * 2) >= width &&
                bounds.outHeight / (sample * 2) >= height) sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), bounds);
        if (decoded == null) throw new IOException("Image preview unavailable");
        try {
            Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(preview);
            canvas.drawColor(0xFF0B1110);
            // The smaller ratio makes the whole image fit. For 2000x1500 into 1024x768 both ratios
            // are 0.512, giving 1024x768 with no border. For 2000x1000 into 1024x1024 the result
            // is 1024x512, with 256-pixel bands above and below.
            float scale = Math.min(width / (float) decoded.getWidth(),
                    height / (float) decoded.getHeight());
            float visibleWidth = decoded.getWidth() * scale;
            float visibleHeight = decoded.getHeight() * scale;
            RectF target = new RectF((width - visibleWidth) / 2f,
                    (height - visibleHeight) / 2f,
                    (width + visibleWidth) / 2f,
                    (height + visibleHeight) / 2f);
            canvas.drawBitmap(decoded, null, target,
                    new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            return preview;
        } finally {
            // The decoded bitmap is recycled whether drawing succeeds or throws; only the preview
            // leaves this method.
            decoded.recycle();
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            // A type is reported only for URIs that resolve to a file, so an invalid URI yields
            // null.
            selected(uri);
            return "image/png";
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String order) {
        try {
            File file = selected(uri);
            if (projection == null) projection = new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            // Builds a single row matching the requested columns; with no projection the columns
            // are display name and size.
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; ++index) {
                // Every card reports the same display name; columns other than name and size are
                // null.
                row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index])
                        ? "SNOOKER.NETWORK-match.png"
                        : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            // An unresolvable URI gives null, not an empty cursor.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Read only");
    }
}
