/*
 * Runs the app's self-update on one daemon worker thread. The worker loads a bundled verification
 * key and the last saved signed release policy. It checks several origins for a newer verified
 * release, then downloads the APK into a ".part" file with resume and limited retry. Before an APK
 * counts as ready, its size, hash, package metadata and signer certificates must match the
 * release. Each state change is published as an immutable Snapshot and announced to listeners on
 * the main thread. The static helpers repeat the key-and-policy verification straight from disk
 * for callers that have no instance.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppUpdater {
    /**
     * Called on the main thread after every emitted snapshot; it carries no data, so listeners
     * read snapshot() themselves.
     */
    interface Listener { void changed(); }
    /**
     * Given either a verified APK with a null error, or a null file with a user-facing message.
     */
    interface Verified { void ready(File apk, String error); }

    /**
     * Thrown by verifyApk when the file is missing, has the wrong size or has the wrong hash. The
     * download loops treat it as damaged data: they delete it and fetch once more. Other
     * IOExceptions end the download.
     */
    static final class DownloadIntegrityException extends IOException {
        /**
         * In the shown code this is "missing", "size" or "hash".
         */
        final String reason;

        DownloadIntegrityException(String reason, String message) {
            super(message); this.reason = reason;
        }
    }

    static final class Snapshot {
        final String state, error;
        final UpdateRelease release;
        final int progress;
        final long installedCode;
        final String installedName;
        final boolean required;
        final long downloadedBytes, totalBytes;
        /**
         * Same as the full constructor, with zero downloaded bytes.
         */
        Snapshot(String state, String error, UpdateRelease release, int progress,
                long installedCode, String installedName, long minimumInstalledCode) {
            this(state, error, release, progress, installedCode, installedName,
                    minimumInstalledCode, 0L);
        }

        Snapshot(String state, String error, UpdateRelease release, int progress,
                long installedCode, String installedName, long minimumInstalledCode,
                long downloadedBytes) {
            this.state = state; this.error = error; this.release = release;
            this.progress = progress; this.installedCode = installedCode;
            this.installedName = installedName;
            // Derived rather than passed in: a saved minimum of 40 with installed code 37 gives
            // true.
            required = minimumInstalledCode > installedCode;
            totalBytes = release == null ? 0L : release.sizeBytes;
            // Clamped to the range 0 to totalBytes. With no release, totalBytes is 0, so this is
            // 0. A reported 5_200_000 against a size of 5_000_000 becomes 5_000_000.
            this.downloadedBytes = Math.max(0L, Math.min(downloadedBytes, totalBytes));
        }
        boolean available() { return release != null && release.versionCode > installedCode; }
        boolean busy() {
            return state.equals("CHECKING") || state.equals("DOWNLOADING") || state.equals("VERIFYING");
        }
        /**
         * True when some bytes are kept on disk but the update is not yet ready.
         */
        boolean partialAvailable() {
            return available() && downloadedBytes > 0L && !state.equals("READY");
        }
        /**
         * For example, 2_500_000 of 12_345_678 bytes formats as "2.5 / 12.3 MB". ENGLISH locale
         * keeps the decimal point a dot.
         */
        String downloadSizeText() {
            return String.format(Locale.ENGLISH, "%.1f / %.1f MB",
                    downloadedBytes / 1_000_000.0, totalBytes / 1_000_000.0);
        }
    }

    private static AppUpdater instance;
    /**
     * Lazily created process-wide instance; it keeps only the application context.
     */
    static synchronized AppUpdater get(Context context) {
        if (instance == null) instance = new AppUpdater(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    /**
     * One thread runs every check, download and install-preparation task in submission order.
     * Daemon status keeps it from holding the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "app-update"); thread.setDaemon(true); return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File directory, legacyDirectory;
    private final AtomicFile policy;
    private final Set<Listener> listeners = new HashSet<>();
    /**
     * Set by download and downloadAgain before they queue work and cleared in their finally block,
     * so repeated taps queue at most one such task.
     */
    private final AtomicBoolean downloadQueued = new AtomicBoolean();
    private final UpdateCheckSchedule schedule = new UpdateCheckSchedule();
    /**
     * Reposts itself every 30 seconds while in the foreground. check(false) defers to the
     * schedule, so most runs return without any network work.
     */
    private final Runnable automaticCheck = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            check(false); main.postDelayed(this, 30000L);
        }
    };
    /**
     * Volatile because the worker writes it and UI-thread callers read it without locking.
     */
    private volatile Snapshot snapshot;
    private UpdateRelease release;
    /**
     * Origin that served the chosen release; it is handed to UpdateTransport.origins to build the
     * download candidates.
     */
    private String releaseOrigin;
    private byte[] key;
    /**
     * Verified APK for the current release, or null when nothing is ready.
     */
    private File readyFile;
    /**
     * Minimum version code from the last accepted policy. savePolicy refuses any policy that would
     * lower it.
     */
    private long minimum;
    /**
     * Set for the duration of a check or download and cleared in finally. prepareInstall refuses
     * to run while it is set.
     */
    private boolean busy;
    private boolean foreground;
    private final long installedCode;
    private final String installedName;

    private AppUpdater(Context context) {
        this.context = context;
        long code = 0; String name = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is used; older platforms use the int field.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            name = info.versionName;
        } catch (Exception ignored) { }
        installedCode = code; installedName = name == null ? "" : name;
        // Updates live under the files directory. migrateCache moves copies out of the older
        // cache-directory location.
        directory = new File(context.getFilesDir(), "verified-updates");
        legacyDirectory = new File(context.getCacheDir(), "verified-updates");
        policy = new AtomicFile(new File(context.getFilesDir(), "verified-update-release.json"));
        // Placeholder state until the worker task below has loaded the key and policy.
        snapshot = new Snapshot("IDLE", "", null, 0, installedCode, installedName, 0);
        worker.execute(() -> {
            try {
                try (InputStream in = context.getAssets().open("update-release-key.der")) {
                    // Reads with a 2048-byte cap and a deadline two seconds after now in
                    // System.nanoTime units.
                    key = UpdateTransport.read(in, 2048, System.nanoTime() + 2_000_000_000L);
                }
                // A missing policy file is normal before the first successful check. It is caught
                // below and leaves release null.
                try (InputStream in = policy.openRead()) {
                    release = UpdateRelease.verify(new String(UpdateTransport.read(in, 64 * 1024,
                            System.nanoTime() + 2_000_000_000L), StandardCharsets.UTF_8),
                            context.getPackageName(), key);
                    // Restoring the minimum here means rollback protection survives restarts.
                    minimum = release.minimumVersionCode;
                } catch (FileNotFoundException ignored) { }
                // Only a release still newer than the installed app has its cached APK migrated
                // and re-verified. A failed verification just leaves readyFile null.
                if (release != null && release.versionCode > installedCode) {
                    migrateCache(release);
                    File apk = file(release);
                    if (apk.exists()) {
                        try { verifyApk(context, apk, release); readyFile = apk; } catch (Exception ignored) { }
                    }
                }
                emit(readyFile == null ? "IDLE" : "READY", "", 0);
            } catch (Exception ignored) {
                emit("ERROR", "Saved update information could not be verified.", 0);
            }
        });
    }

    Snapshot snapshot() { return snapshot; }
    void foreground(boolean active) {
        // Pending callbacks are removed first so repeated calls never run two polling loops.
        // Posting starts an immediate check attempt.
        foreground = active; main.removeCallbacks(automaticCheck);
        if (active) main.post(automaticCheck);
    }
    private String[] origins() {
        CloudSync sync = CloudSync.peek();
        // Passes the cloud sync origin when a sync instance exists, otherwise null.
        return UpdateTransport.origins(sync == null ? null : sync.store.config().origin);
    }

    synchronized void listen(Listener listener) { listeners.add(listener); }
    synchronized void unlisten(Listener listener) { listeners.remove(listener); }

    /**
     * Bytes already on disk for the current release, from the ready APK or else the ".part" file,
     * capped at the release size. For example, a 3_000_000-byte part of a 10_000_000-byte release
     * gives 3_000_000.
     */
    private long retainedBytes() {
        if (release == null) return 0L;
        File candidate = readyFile == null
                ? new File(directory, release.sha256 + ".part") : readyFile;
        return candidate.isFile() ? Math.min(candidate.length(), release.sizeBytes) : 0L;
    }

    private void emit(String state, String error, int progress) {
        emit(state, error, progress, retainedBytes());
    }

    private void emit(String state, String error, int progress, long downloadedBytes) {
        snapshot = new Snapshot(state, error, release, progress, installedCode, installedName,
                minimum, downloadedBytes);
        // Each emit also tells cloud sync whether the saved policy now requires an update.
        CloudSync sync = CloudSync.peek(); if (sync != null) sync.setAppUpdateRequired(snapshot.required);
        // Listeners are copied under the lock, so listen or unlisten during a callback does not
        // disturb this loop.
        main.post(() -> { for (Listener listener : toArray()) listener.changed(); });
    }
    private synchronized Listener[] toArray() { return listeners.toArray(new Listener[0]); }

    void check(boolean manual) {
        worker.execute(() -> {
            // Automatic checks run only when the schedule says one is due; manual checks skip that
            // test. Either kind returns silently while busy.
            if (busy || (!manual && !schedule.due(SystemClock.elapsedRealtime()))) return;
            busy = true; emit("CHECKING", "", 0);
            try {
                if (key == null) throw new IOException("Update verification key unavailable.");
                // Starts from the known release, so an origin replaces it only when newest chooses
                // the new one. accepted counts manifests that verified.
                UpdateRelease best = release; String point = releaseOrigin; int accepted = 0;
                IOException last = null;
                for (String origin : origins()) {
                    try {
                        // A network or verification failure at one origin is ignored, and the loop
                        // moves on to the next origin.
                        UpdateRelease verified = UpdateRelease.verify(UpdateTransport.manifest(origin),
                                context.getPackageName(), key);
                        try {
                            UpdateRelease chosen = UpdateRelease.newest(best, verified);
                            // If the known release wins but no origin has been recorded yet, an
                            // origin serving the same version code and hash is remembered. When
                            // the new release wins, its origin is recorded.
                            if (chosen != verified) {
                                if (point == null && chosen.versionCode == verified.versionCode
                                        && chosen.sha256.equals(verified.sha256)) point = origin;
                            } else point = origin;
                            best = chosen; accepted++;
                        } catch (IOException rejected) { last = rejected; }
                    } catch (Exception ignored) { }
                    // A release that cannot be reconciled with the known one aborts the check.
                    if (last != null) throw last;
                }
                // With no verified manifest at all, the check fails even if a release is already
                // saved.
                if (accepted == 0) throw new IOException("Neither API could provide a verified update. Try again later.");
                // savePolicy runs first, so a policy that would lower the minimum throws before
                // any in-memory state changes.
                if (best != null) { savePolicy(best); release = best; releaseOrigin = point; minimum = best.minimumVersionCode;
                    // A ready APK whose hash no longer names the chosen release stops counting as
                    // ready; the file itself is not deleted here.
                    if (readyFile != null && !readyFile.getName().equals(best.sha256 + ".apk")) readyFile = null; }
                schedule.succeeded(SystemClock.elapsedRealtime());
                emit(readyFile == null ? "CHECKED" : "READY", "", 0);
            } catch (Exception failure) {
                schedule.failed(SystemClock.elapsedRealtime());
                // A failed check keeps the READY state when a verified APK exists, but the error
                // is still shown.
                emit(readyFile == null ? "ERROR" : "READY", safe(failure, "Update check failed."), 0);
            } finally { busy = false; }
        });
    }

    void download() {
        if (!downloadQueued.compareAndSet(false, true)) return;
        worker.execute(() -> {
            // Captured once, so a release changed by a later check cannot affect this run.
            UpdateRelease current = release;
            try {
                // This early return still passes through finally, which clears the queued flag.
                if (busy || current == null || current.versionCode <= installedCode) return;
                busy = true;
                migrateCache(current); File target = file(current);
                File partial = new File(directory, current.sha256 + ".part");
                // An already-complete file is accepted after verification. A damaged one is
                // deleted and fetched again. Metadata or signature mismatches escape as errors.
                if (target.isFile()) {
                    try {
                        verifyApk(context, target, current); readyFile = target;
                        emit("READY", "", 100);
                        return;
                    } catch (DownloadIntegrityException damaged) {
                        if (!target.delete()) {
                            throw new IOException("The damaged update could not be removed. "
                                    + "Check free storage and try again.");
                        }
                    }
                }
                // Initial percent comes from the bytes kept on disk: 4_000_000 of 16_000_000 gives
                // 25.
                readyFile = null; emit("DOWNLOADING", "", (int) (retainedBytes() * 100L / current.sizeBytes));
                String[] candidates = UpdateTransport.origins(releaseOrigin);
                boolean installReady = false; int integrityFailures = 0;
                Exception failure = null;
                // At most three attempts, cycling over the candidates: with two origins they go to
                // the first, the second, then the first again.
                for (int attempt = 0; attempt < 3 && !installReady; attempt++) {
                    String origin = candidates[attempt % candidates.length];
                    // Part size before the attempt, used below to judge whether the attempt made
                    // progress.
                    long before = partial.length();
                    boolean fetched = false;
                    try {
                        long[] lastEmit = { -1 };
                        UpdateTransport.download(origin, current, partial, downloaded -> {
                            // Progress is emitted once per 100_000-byte slot, plus once on
                            // completion. For example, 250_000 and 299_999 bytes both fall in slot
                            // 2.
                            long slot = downloaded / 100000L;
                            int percent = (int) (downloaded * 100L / current.sizeBytes);
                            if (slot != lastEmit[0] || downloaded == current.sizeBytes) {
                                lastEmit[0] = slot; emit("DOWNLOADING", "", percent, downloaded);
                            }
                        });
                        fetched = true;
                        emit("VERIFYING", "", 100);
                        verifyApk(context, partial, current); installReady = true;
                    } catch (Exception attemptFailure) {
                        // Integrity failures come either from the transport or from verifyApk.
                        boolean truncated = attemptFailure instanceof UpdateTransport.IntegrityException
                                || attemptFailure instanceof DownloadIntegrityException;
                        // A complete download that fails for other reasons is not retried.
                        if (fetched && !truncated) throw attemptFailure;
                        // A second integrity failure aborts. The first deletes the part file so
                        // the next attempt starts from zero.
                        if (truncated) {
                            if (++integrityFailures > 1) throw attemptFailure;
                            if (partial.exists() && !partial.delete()) {
                                throw new IOException("The damaged download could not be removed. "
                                        + "Check free storage and try again.");
                            }
                        }
                        // The failure to report is kept as the first one seen, one that made
                        // progress, or an integrity failure. A later network error with no
                        // progress does not replace it.
                        if (failure == null || partial.length() > before || truncated) failure = attemptFailure;
                        // No retry message is shown after the third attempt.
                        if (attempt < 2) {
                            emit("DOWNLOADING", truncated
                                    ? "Downloaded data did not match. Fetching one fresh copy…"
                                    : "Connection interrupted. Resuming the saved download…",
                                    (int) (retainedBytes() * 100L / current.sizeBytes));
                        }
                    }
                }
                if (!installReady) throw failure == null ? new IOException("The update could not be downloaded.") : failure;
                // The old target is removed before the rename, because renameTo is not relied on
                // to overwrite.
                if (target.exists() && !target.delete()) throw new IOException("Previous update file could not be replaced.");
                if (!partial.renameTo(target)) throw new IOException("The verified update could not be saved.");
                readyFile = target; emit("READY", "", 100);
            } catch (Exception failure) {
                String message = safe(failure, "The download was interrupted. Try again to continue.");
                // Network errors get a resume or retry hint depending on whether any bytes were
                // kept. Other failures use their own message.
                emit("ERROR", failure instanceof SocketTimeoutException
                        || failure instanceof SocketException
                        || failure instanceof UnknownHostException
                        ? retainedBytes() > 0
                                ? "Connection interrupted. Your downloaded data is saved. Tap RESUME to continue."
                                : "The update server could not be reached. Tap DOWNLOAD to try again."
                        : message,
                        current == null ? 0 : (int) (retainedBytes() * 100L / current.sizeBytes));
            } finally { busy = false; downloadQueued.set(false); }
        });
    }

    /**
     * Fetches a fresh copy of the release that is already READY. The previous verified copy is
     * kept unless the new one arrives and verifies.
     */
    void downloadAgain() {
        Snapshot current = snapshot;
        // The gate is read from the snapshot on the calling thread. The worker re-checks below
        // that the release is still selected.
        if (!current.state.equals("READY") || !current.available()
                || !downloadQueued.compareAndSet(false, true)) return;
        worker.execute(() -> {
            UpdateRelease target = current.release;
            boolean started = false;
            try {
                // The release captured from the snapshot must still match the current policy.
                if (busy || !selected(target)) {
                    throw new IOException("Update information changed. Check the selected version and try again.");
                }
                // started records that this task set busy, so finally clears busy only in that
                // case.
                busy = true; started = true;
                // If the existing copy no longer verifies, readyFile is dropped so the failure
                // path reports ERROR instead of READY.
                if (readyFile != null) {
                    try { verifyApk(context, readyFile, target); }
                    catch (Exception replaceCurrent) { readyFile = null; }
                }
                emit("DOWNLOADING", "", 0, 0);
                // UpdateDownloadRecovery.replace is given the directory, the hash, a
                // still-selected test, a fetch into a part file and a verification step. Its
                // result becomes readyFile.
                readyFile = UpdateDownloadRecovery.replace(directory, target.sha256, () -> selected(target), partial -> {
                    String[] origins = UpdateTransport.origins(releaseOrigin);
                    boolean ready = false; int integrityFailures = 0;
                    Exception failure = null;
                    // Same three-attempt loop as download, except that failure always holds the
                    // latest attempt's exception and progress is read from the part file.
                    for (int attempt = 0; attempt < 3 && !ready; attempt++) {
                        String origin = origins[attempt % origins.length];
                        boolean fetched = false;
                        try {
                            long[] lastEmit = { -1 };
                            UpdateTransport.download(origin, target, partial, downloaded -> {
                                long slot = downloaded / 100000L;
                                if (slot != lastEmit[0] || downloaded == target.sizeBytes) {
                                    lastEmit[0] = slot;
                                    emit("DOWNLOADING", "",
                                            (int) (downloaded * 100L / target.sizeBytes), downloaded);
                                }
                            });
                            fetched = true;
                            emit("VERIFYING", "", 100, target.sizeBytes);
                            verifyApk(context, partial, target); ready = true;
                        } catch (Exception attemptFailure) {
                            failure = attemptFailure;
                            boolean truncated = attemptFailure instanceof UpdateTransport.IntegrityException
                                    || attemptFailure instanceof DownloadIntegrityException;
                            if (fetched && !truncated) throw attemptFailure;
                            if (truncated) {
                                if (++integrityFailures > 1) throw attemptFailure;
                                if (partial.exists() && !partial.delete()) {
                                    throw new IOException("The damaged download could not be removed. "
                                            + "Check free storage and try again.");
                                }
                            }
                            if (attempt < 2) {
                                emit("DOWNLOADING", truncated
                                        ? "Downloaded data did not match. Fetching one fresh copy…"
                                        : "Connection interrupted. Retrying the new download…",
                                        (int) (partial.length() * 100L / target.sizeBytes),
                                        partial.length());
                            }
                        }
                    }
                    if (!ready) throw failure == null
                            ? new IOException("The update could not be downloaded.") : failure;
                }, downloaded -> verifyApk(context, downloaded, target));
                emit("READY", "", 100);
            } catch (Exception failure) {
                // When the old copy is still set and the release is still selected, the state
                // stays READY at 100% with a "kept" message.
                boolean kept = readyFile != null && selected(target);
                String message = safe(failure, "The fresh copy could not be downloaded.");
                emit(kept ? "READY" : "ERROR", started && kept
                        ? "The fresh copy could not be downloaded. The previous verified copy is kept. "
                        + "Tap DOWNLOAD AGAIN to retry."
                        : message,
                        kept ? 100 : 0, kept ? target.sizeBytes : 0L);
            } finally {
                if (started) busy = false;
                downloadQueued.set(false);
            }
        });
    }

    /**
     * The signed wrapper text must match exactly, the minimum must be unchanged, and the release
     * must still be newer than the installed app.
     */
    private boolean selected(UpdateRelease candidate) {
        return candidate != null && release != null && candidate.wrapper.equals(release.wrapper)
                && candidate.minimumVersionCode == minimum && candidate.versionCode > installedCode;
    }

    /**
     * Re-verifies the ready APK just before install. Any failure clears readyFile and emits ERROR.
     * The callback always runs on the main thread with exactly one of file or message set.
     */
    void prepareInstall(Verified callback) {
        worker.execute(() -> {
            File prepared = null; String error = null;
            try {
                if (busy || release == null || readyFile == null) throw new IOException("Download and verify the update first.");
                verifyApk(context, readyFile, release); prepared = readyFile;
            } catch (Exception invalid) { readyFile = null; error = safe(invalid, "The update could not be verified."); emit("ERROR", error, 0); }
            File result = prepared; String failure = error;
            main.post(() -> callback.ready(result, failure));
        });
    }

    /**
     * Returns true once per version code, and only for optional updates. For example, with 41
     * stored, release 41 gives false, while release 42 stores 42 and returns what commit reports.
     */
    boolean claimNotice() {
        Snapshot current = snapshot;
        if (!current.available() || current.required) return false;
        SharedPreferences prefs = context.getSharedPreferences("app-update-ui", Context.MODE_PRIVATE);
        if (prefs.getLong("offeredVersion", 0) >= current.release.versionCode) return false;
        return prefs.edit().putLong("offeredVersion", current.release.versionCode).commit();
    }

    private File file(UpdateRelease release) { return new File(directory, release.sha256 + ".apk"); }

    /**
     * Ensures the update directory exists. A legacy APK is moved only if it verifies; an invalid
     * one is left where it is. A legacy part file is moved only when no current APK or part file
     * exists and it is not larger than the release.
     */
    private void migrateCache(UpdateRelease release) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update storage is unavailable.");
        // Nothing needs moving if both paths are the same directory.
        if (directory.equals(legacyDirectory)) return;
        File legacy = new File(legacyDirectory, release.sha256 + ".apk");
        File current = file(release);
        if (!current.exists() && legacy.isFile()) {
            try { verifyApk(context, legacy, release); } catch (Exception invalid) { legacy = null; }
            if (legacy != null && !legacy.renameTo(current)) {
                throw new IOException("The saved update could not be moved to permanent storage. Try again.");
            }
        }
        File legacyPartial = new File(legacyDirectory, release.sha256 + ".part");
        File partial = new File(directory, release.sha256 + ".part");
        if (!current.exists() && !partial.exists() && legacyPartial.isFile()
                && legacyPartial.length() <= release.sizeBytes
                && !legacyPartial.renameTo(partial)) {
            throw new IOException("The saved download could not be moved to permanent storage. "
                    + "Your data is kept; try again.");
        }
    }

    /**
     * Works without an instance: it reads the key and saved policy directly, with a 32 KB cap. Any
     * failure, including a missing policy, returns false.
     */
    static boolean cachedUpdateRequired(Context context, long installedCode) {
        try {
            byte[] key; try (InputStream in = context.getAssets().open("update-release-key.der")) {
                key = UpdateTransport.read(in, 2048, System.nanoTime() + 2_000_000_000L); }
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "verified-update-release.json"));
            try (InputStream in = file.openRead()) {
                UpdateRelease release = UpdateRelease.verify(new String(UpdateTransport.read(in, 32 * 1024,
                        System.nanoTime() + 2_000_000_000L), StandardCharsets.UTF_8), context.getPackageName(), key);
                return release.minimumVersionCode > installedCode;
            }
        } catch (Exception ignored) { return false; }
    }

    /**
     * Writes the signed wrapper text through AtomicFile. On failure the write is abandoned with
     * failWrite and the exception is rethrown, so a partial file is not committed.
     */
    private void savePolicy(UpdateRelease latest) throws Exception {
        if (latest.minimumVersionCode < minimum)
            throw new IOException("The update policy would roll back a verified requirement.");
        FileOutputStream out = null;
        try {
            out = policy.startWrite(); out.write(latest.wrapper.getBytes(StandardCharsets.UTF_8));
            policy.finishWrite(out);
        } catch (Exception failure) { if (out != null) policy.failWrite(out); throw failure; }
    }

    /**
     * The hash must be 64 lowercase hex characters and equal the saved policy's hash. The
     * files-directory copy is preferred over the legacy cache copy, and the file is verified
     * before it is returned.
     */
    static File verifiedSharedFile(Context context, String sha) throws Exception {
        if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new FileNotFoundException("Invalid update file");
        byte[] key; try (InputStream in = context.getAssets().open("update-release-key.der")) {
            key = UpdateTransport.read(in, 2048, System.nanoTime() + 2_000_000_000L); }
        String json; try (InputStream in = new AtomicFile(new File(context.getFilesDir(), "verified-update-release.json")).openRead()) {
            json = new String(UpdateTransport.read(in, 64 * 1024, System.nanoTime() + 2_000_000_000L), StandardCharsets.UTF_8); }
        UpdateRelease release = UpdateRelease.verify(json, context.getPackageName(), key);
        if (!sha.equals(release.sha256)) throw new FileNotFoundException("Update no longer selected");
        File file = new File(new File(context.getFilesDir(), "verified-updates"), sha + ".apk");
        if (!file.exists()) file = new File(new File(context.getCacheDir(), "verified-updates"), sha + ".apk");
        verifyApk(context, file, release); return file;
    }

    /**
     * The cheap checks (existence, size, hash) come first and throw DownloadIntegrityException.
     * The package-manager checks that follow throw plain IOException.
     */
    static void verifyApk(Context context, File apk, UpdateRelease expected) throws Exception {
        if (!apk.isFile()) {
            throw new DownloadIntegrityException("missing",
                    "The saved update file is missing. Tap DOWNLOAD to fetch it again.");
        }
        if (apk.length() != expected.sizeBytes) {
            throw new DownloadIntegrityException("size",
                    "The saved update is incomplete. Tap DOWNLOAD to fetch a fresh copy.");
        }
        if (!UpdateTransport.fileHash(apk).equals(expected.sha256)) {
            throw new DownloadIntegrityException("hash",
                    "The downloaded update did not match its signed fingerprint. "
                    + "Tap DOWNLOAD to fetch a fresh copy.");
        }
        // From API 28 signing certificates are requested; older platforms use the signatures
        // field.
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        // The archive's package name, version name and version code must all match the signed
        // release, and that version must be newer than the installed app.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || !expected.packageName.equals(archive.packageName)
                || !expected.versionName.equals(archive.versionName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode)
                        != expected.versionCode
                || expected.versionCode <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.getLongVersionCode() : installed.versionCode))
            throw new IOException("The APK does not match the signed release.");
        // Signers are compared as sets of hashes, so certificate order does not matter.
        if (!signers(installed).equals(signers(archive))) throw new IOException("The APK has a different app signature.");
    }

    /**
     * Uses the APK content signers from API 28 and plain signatures before that. Returns the
     * SHA-256 hex of each certificate; none at all is an error.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        if (values == null || values.length == 0) throw new IOException("APK signature unavailable.");
        Set<String> result = new HashSet<>();
        for (Signature value : values) result.add(UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())));
        return result;
    }

    /**
     * IOException messages are shown to the user; any other exception, or a null message, gets the
     * fallback.
     */
    private static String safe(Exception failure, String fallback) {
        return failure instanceof IOException && failure.getMessage() != null ? failure.getMessage() : fallback;
    }
}
