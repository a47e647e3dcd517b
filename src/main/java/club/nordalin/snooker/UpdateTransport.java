/*
 * Downloads the update manifest and APK over HttpURLConnection from origins that TrustedOrigins
 * resolves. origins orders the two nodes to try, manifest returns raw wrapper text for
 * UpdateRelease.verify, and download resumes a partial file and then compares its SHA-256 with the
 * release's. Every connection goes through open, which does not follow redirects and sets fixed
 * timeouts. Hashes always use the same lowercase hex form.
 */
package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fetches the app's own signed update manifest and APK from the trusted API nodes. */
final class UpdateTransport {
    /**
     * Every node serves the signed manifest wrapper at this path; the stand-in server serves it
     * there too. The APK itself comes from the release's signed apkPath.
     */
    private static final String MANIFEST_PATH = "/updates/manifest.json";

    /** Receives the partial file's length after each written chunk. */
    interface Progress { void downloaded(long bytes); }

    /**
     * The transfer went past the signed size or the complete file has another SHA-256; the caller
     * deletes the partial and starts once more from zero.
     */
    static final class IntegrityException extends IOException {
        /**
         * Subclass of IOException, so callers catching IOException still catch it while being able
         * to tell it apart and discard the partial.
         */
        IntegrityException(String message) { super(message); }
    }

    private UpdateTransport() {}

    /**
     * The preferred origin first when it names a known node, then the other node. A null or
     * unknown preference gives NL then RU, so the result is never empty.
     */
    static String[] origins(String preferred) {
        // An empty node name marks the preference as unknown, and the NL origin is used in its
        // place.
        String first = TrustedOrigins.node(preferred).isEmpty()
                ? TrustedOrigins.origin("NL") : preferred;
        // The second entry is always the node the first is not; for example, a known RU preference
        // gives RU then NL.
        String other = TrustedOrigins.origin("NL".equals(TrustedOrigins.node(first)) ? "RU" : "NL");
        return new String[]{first, other};
    }

    /** The signed wrapper text, unverified; UpdateRelease.verify checks it. */
    static String manifest(String origin) throws IOException {
        // The connection is disconnected in finally on every path, including a non-200 reply.
        HttpURLConnection connection = open(origin, MANIFEST_PATH);
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("The update information is unavailable.");
            // The whole body must arrive within ten seconds of this call, on top of each read's
            // own timeout.
            try (InputStream input = connection.getInputStream()) {
                // 32768 bytes is the most UpdateRelease.verify accepts.
                return new String(read(input, 32_768, System.nanoTime() + 10_000_000_000L),
                        StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Continues the partial file with a Range request from its current length; a complete
     * partial is only checked. A 200 reply carries the whole file, so the partial is rewritten
     * from zero. A stream that ends short is a plain IOException, keeping the bytes for the next
     * resume; bytes past the signed size or a wrong hash throw IntegrityException.
     */
    static void download(String origin, UpdateRelease release, File partial, Progress progress)
            throws IOException {
        // A missing partial counts as zero bytes, which sends a plain request without a Range
        // header.
        long length = partial.isFile() ? partial.length() : 0L;
        if (length > release.sizeBytes)
            throw new IntegrityException("The saved download is larger than the update.");
        if (length < release.sizeBytes) {
            HttpURLConnection connection = open(origin, release.apkPath);
            try {
                // Compressed replies would make the byte range and size meaningless.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // For example, 600 of 1000 bytes saved gives Range bytes=600-, asking for the last
                // 400.
                if (length > 0) connection.setRequestProperty("Range", "bytes=" + length + "-");
                int status = connection.getResponseCode();
                if (status != 200 && status != 206)
                    throw new IOException("The update server refused the download.");
                // Only 206 continues the partial. A 200 means the server ignored the range and is
                // sending everything, so length restarts at zero and the file is opened for
                // overwrite.
                boolean append = status == 206;
                if (!append) length = 0L;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial, append)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before writing, so the partial never passes the signed size.
                        if (length + count > release.sizeBytes)
                            throw new IntegrityException("The download is larger than the update.");
                        output.write(buffer, 0, count);
                        length += count;
                        // Progress is reported after each chunk, on the thread that called
                        // download.
                        progress.downloaded(length);
                    }
                    // sync forces the written bytes to storage before the file is closed, so the
                    // length kept for the next resume survives a power loss.
                    output.getFD().sync();
                }
            } finally { connection.disconnect(); }
            // This is also reached when the server closes the stream early; the partial keeps
            // whatever arrived.
            if (length != release.sizeBytes)
                throw new IOException("The download ended early.");
        }
        // The hash covers the whole file, so a resumed file whose earlier bytes differ fails here
        // too.
        if (!fileHash(partial).equals(release.sha256))
            throw new IntegrityException("The download does not match the signed fingerprint.");
    }

    /**
     * Reads to the end, failing once more than limit bytes arrive or, between reads, once
     * System.nanoTime() passes deadlineNanos. A single stalled read is bounded by the stream's
     * own timeout.
     */
    static byte[] read(InputStream input, int limit, long deadlineNanos) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The limit is checked before writing, so at most limit bytes are ever buffered.
            if (output.size() + count > limit) throw new IOException("Update data is too large.");
            // Subtracting before comparing stays correct when nanoTime values wrap past
            // Long.MAX_VALUE.
            if (System.nanoTime() - deadlineNanos > 0)
                throw new SocketTimeoutException("Update data took too long.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /** Lowercase hex SHA-256 of the file, the form of UpdateRelease.sha256. */
    static String fileHash(File file) throws IOException {
        MessageDigest digest;
        // SHA-256 is required on every Java platform, so this branch only wraps the checked
        // exception.
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException missing) { throw new IOException(missing); }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /** Lowercase two-digit hex per byte. */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The masks undo sign extension: byte -1 gives 15 and 15, written as ff.
            result.append(Character.forDigit((value >> 4) & 0xf, 16))
                    .append(Character.forDigit(value & 0xf, 16));
        }
        return result.toString();
    }

    /**
     * Unknown origins fail in TrustedOrigins.transport before any request. Redirects are not
     * followed; a 3xx reply fails as a refusal.
     */
    private static HttpURLConnection open(String origin, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TrustedOrigins.transport(origin) + path).openConnection();
        // Caches are off, so each manifest and range request reaches the server.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        // The limits are 4 s to connect and 10 s per read; download has no overall deadline beyond
        // these.
        connection.setConnectTimeout(4000); connection.setReadTimeout(10_000);
        return connection;
    }
}
