/*
 * Runs one local marker session for a single match on the main device. It takes batches of phone
 * marker entries from a local hub endpoint, appends them to a per-assignment journal on disk,
 * links each shot to an anchor taken from the replayed match, and uploads the entries to the cloud
 * head journal in chunks of up to 32. Journal, anchor and metadata work is serialized on a
 * per-host disk thread through work(). HTTP calls run on one shared upload thread, and listener
 * callbacks and endpoint sends are posted to the main looper. A static map allows one live host
 * per storage directory. The Drain scanner opens hub-less detached hosts that only push saved
 * entries to the cloud and close themselves when they settle or fail.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LocalMarkerHead implements AutoCloseable {
    // One live host per marker storage directory.
    private static final ConcurrentMap<String, LocalMarkerHead> HOSTS =
            new ConcurrentHashMap<>();
    /**
     * Shared by every host. With zero core threads and a maximum of one, at most one upload runs
     * at a time and up to 16 more wait in the queue. The next submission is aborted with
     * RejectedExecutionException, which upload() turns into a delayed retry. Idle threads end
     * after 30 seconds.
     */
    private static final ExecutorService HTTP = new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            task -> {
                Thread thread = new Thread(task, "marker-head-upload");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Listener callbacks, endpoint sends and the upload retry timer all run on the main looper
     * through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This single thread is the only writer of pad, anchors, master, mapped, framePins, pending,
     * uploading, retryAfter and openAttempts. Running all of them here keeps journal, anchors and
     * metadata in step without locks.
     */
    private final ScheduledExecutorService disk = Executors.newSingleThreadScheduledExecutor(
            task -> new Thread(task, "marker-head-durable"));
    private final Context app;
    private final CloudSync cloud;
    private final DirectLocalHub hub;
    private final LocalMarkerInvite invite;
    private final Listener listener;
    private final DirectLocalHub.Endpoint endpoint;
    private final boolean detached;
    private final UUID assignment;
    private final UUID match;
    private final MarkerAccountAuthorization auth;
    private final MarkerTransport.Credential scope;
    private final MarkerTransport transport;
    private final File directory;
    private final AtomicFile metadata;
    /**
     * Maps an event id string to a map holding eventHash and context: the anchor chosen for that
     * shot. It is saved in metadata so a reopened host reuses the same anchor, and it is checked
     * against the event hash on reuse.
     */
    private final Map<String, Object> mapped = new LinkedHashMap<>();
    /**
     * Maps a frame ordinal, written as a plain decimal string, to the canonical anchor JSON pinned
     * for that frame. Once a frame is pinned, a later baseline with a different pin fails to open.
     */
    private final Map<String, Object> framePins = new LinkedHashMap<>();
    /**
     * Posted on the main handler after a failed upload; it hops back to the disk thread so the
     * retry runs with the same serialization as any other work.
     */
    private final Runnable retryUpload = () -> work(this::upload);
    /**
     * Collapses repeated refresh() calls into at most one queued refreshMaster and upload job. The
     * job clears the flag in its finally block.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * Lets close() run its body once even when called from several threads. The separate closed
     * flag is the one other code reads.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    private MarkerPadStore pad;
    private MarkerLocalAnchors.Snapshot anchors;
    private MarkerView.Snapshot master;
    /**
     * The upload request body waiting for a cloud receipt, or null. It is saved in metadata before
     * sending, so after a restart the same requestId and cursor are sent again instead of a new
     * request.
     */
    private Map<String, Object> pending;
    /**
     * Becomes true after the first accepted cloud receipt and is saved in metadata. upload() uses
     * it to skip re-registering an empty journal.
     */
    private Boolean registered = false;
    private boolean metadataLoaded;
    /**
     * Counts reschedules of open() while the journal store reports that its session is already
     * open; openJournal stops after 40.
     */
    private int openAttempts;
    private boolean uploading;
    private volatile boolean closed;
    /**
     * Set by the first valid HELLO. From then on the invitation deadline no longer limits
     * connecting or new HELLOs.
     */
    private volatile boolean claimed;
    private volatile boolean active = true;
    private volatile boolean userDisconnected;
    private volatile boolean ready;
    /**
     * Set by refresh() when the current match or its controller is not this device; while set, the
     * endpoint is kept inactive.
     */
    private volatile boolean controllerBlocked;
    /**
     * Volatile copies of the journal's local head and cloud-acknowledged sequences, so the main
     * thread can read them for getters and listener events.
     */
    private volatile long headSequence;
    private volatile long cloudSequence;
    /**
     * elapsedRealtime value before which upload() returns at once. Zero means no backoff;
     * retryCloud sets it 15 seconds ahead.
     */
    private long retryAfter;
    /**
     * Starts at -1 so that the first refresh() always sees a changed revision and queues a
     * refreshMaster.
     */
    private volatile long seenRevision = -1;
    private volatile long seenController = -1;
    private volatile boolean seenControllerKnown;
    private volatile String seenControllerDevice = "";
    /**
     * The invitation is valid for five minutes from construction; retry() restarts this window
     * only when the session is unclaimed and the window has run out.
     */
    private volatile long invitationDeadline = SystemClock.elapsedRealtime()
            + 5L * 60L * 1000L;
    private volatile String error = "";
    private volatile String errorCode = "";
    private volatile String cloudMessage = "";
    /**
     * Written by finishDetached just before closing; Drain stores it to skip this directory on
     * later scans while its files stay unchanged.
     */
    private volatile String settledFingerprint;

    /**
     * changed is always delivered on the main thread, carrying values read when the posted task
     * runs. retrying is called synchronously from retry() before the endpoint is reactivated, and
     * it may close the host.
     */
    interface Listener {
        void changed(boolean connected, long head, long cloud, String error);
        default void retrying() {}
    }

    /**
     * A host with a hub must be built on the main thread. A null hub makes a detached host. The
     * constructor returns before storage is open; open() is queued on the disk thread, and its
     * failures arrive later through the listener and error().
     */
    LocalMarkerHead(Context context, CloudSync cloudSync, DirectLocalHub hub,
                    LocalMarkerInvite token, Listener callback)
            throws IOException {
        if (hub != null && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Open the marker host on the main thread.");
        }
        app = context.getApplicationContext();
        cloud = cloudSync;
        this.hub = hub;
        invite = token;
        listener = callback;
        detached = hub == null;
        // UUID.fromString throws IllegalArgumentException for malformed ids, so a bad invite fails
        // before any hub registration or directory claim.
        assignment = UUID.fromString(token.assignmentId);
        match = UUID.fromString(token.matchId);
        // The credential cached for the configured origin fixes this host's account scope.
        // scopeCurrent() later compares the live config against it, and upload compares each fresh
        // credential against it.
        auth = new MarkerAccountAuthorization(cloudSync.store);
        scope = auth.cached(TrustedOrigins.node(cloudSync.store.config().origin));
        // The installed versionCode is passed to MarkerTransport. Any lookup failure, not only
        // NameNotFoundException, is wrapped as an IOException.
        final int version;
        try {
            version = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new IOException("App version unavailable.", e);
        }
        transport = new MarkerTransport(auth, version);
        // The storage directory depends on the credential scope, the continuity binding and the
        // match id, so each account scope keeps its own journal and metadata for the same match.
        directory = LocalMarkerContinuity.directory(app, scope,
                LocalMarkerContinuity.binding(cloudSync, token.matchId),
                token.matchId);
        // AtomicFile keeps a .bak copy while writing. readMetadata, fingerprint and Drain all
        // check for that backup so an interrupted write is never mistaken for a missing file.
        metadata = new AtomicFile(new File(directory, "anchors-pending.json"));
        endpoint = detached ? null : hub.registerMarker(token, new DirectLocalHub.Listener() {
            // A phone may connect only while the host is open, visible, not user-disconnected, not
            // controller-blocked, has finished opening storage, is claimed or still inside the
            // invitation window, and the account scope is unchanged.
            @Override public boolean allowConnect() {
                return !closed && active && !userDisconnected && !controllerBlocked
                        && ready && (claimed || remainingSeconds() > 0)
                        && scopeCurrent();
            }

            @Override public void connected() {
                emit();
            }

            @Override public void message(byte[] json) {
                // The hub's buffer is copied before the work is handed to the disk thread. The
                // copy is zeroed after decoding whether receive succeeds or throws.
                byte[] copy = json.clone();
                work(() -> {
                    try {
                        receive(MarkerPadWire.decode(copy, token));
                    } finally {
                        Arrays.fill(copy, (byte) 0);
                    }
                });
            }

            @Override public void disconnected(String reason) {
                emit();
            }

            // A transport failure only records a generic error and notifies the listener; the host
            // stays open so retry() can reconnect.
            @Override public void failed(String message) {
                error = "CHECK CONNECTION";
                emit();
            }
        });
        // The directory is claimed only after endpoint registration, so each losing path below can
        // release the new endpoint by calling close().
        String key = directory.getAbsolutePath();
        // With no existing host, this one owns the directory. A new detached host yields quietly:
        // it closes and the constructor returns normally. A connected host refuses to replace
        // another open connected host.
        LocalMarkerHead existing = HOSTS.putIfAbsent(key, this);
        if (existing != null) {
            if (detached) {
                close();
                return;
            }
            if (!existing.detached && !existing.closed) {
                close();
                throw new IOException("Marker host is already open.");
            }
            // An existing detached or closed host is closed and swapped out. replace succeeds only
            // if the map still holds that instance. If its queued close already removed it,
            // putIfAbsent claims the empty slot. If a third host got there first, opening fails.
            existing.close();
            if (!HOSTS.replace(key, existing, this)
                    && HOSTS.putIfAbsent(key, this) != null) {
                close();
                throw new IOException("Marker host is already opening.");
            }
        }
        // Storage is opened on the disk thread, so the first HELLO may arrive before ready and be
        // refused with a reconnect message.
        work(this::open);
    }

    /**
     * Builds the QR invite for a match. It needs an authorized cached account and reuses one
     * assignment id per continuity key from shared preferences, so a refreshed QR for the same
     * match and account keeps the same session id and journal. The generation is always 1.
     */
    static LocalMarkerInvite invitation(Context context, CloudSync cloudSync,
                                        DirectLocalHub hub, String matchId)
            throws IOException {
        UUID.fromString(matchId);
        SyncStore.Config config = cloudSync.store.config();
        if (!config.cachedAccountAuthorized()) {
            throw new IOException("Sign in on the main device before creating a local marker session.");
        }
        String key = LocalMarkerContinuity.key(
                LocalMarkerContinuity.binding(cloudSync, matchId),
                config.origin, config.accountId,
                config.deviceId, matchId);
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("local-marker-head184", Context.MODE_PRIVATE);
        // The first call for a key creates a random assignment id. commit() writes synchronously,
        // and a failed write aborts so no invite is issued with an id that would not survive a
        // restart.
        String assignmentId = preferences.getString(key, null);
        if (assignmentId == null) {
            assignmentId = UUID.randomUUID().toString();
            if (!preferences.edit().putString(key, assignmentId).commit()) {
                throw new IOException("Could not save the marker session identity.");
            }
        }
        // Rejects a malformed stored value before it reaches an invite.
        UUID.fromString(assignmentId);
        return LocalMarkerInvite.create(hub.serviceUuid(), matchId,
                assignmentId, 1L);
    }

    boolean claimed() {
        return claimed;
    }

    /**
     * Unlike allowConnect, this also requires a completed HELLO claim and a live endpoint
     * connection.
     */
    boolean connected() {
        return !closed && active && !userDisconnected && !controllerBlocked
                && claimed && endpoint != null && endpoint.connected();
    }

    /**
     * Rounds up to whole seconds. For example, 1500 ms left gives (1500+999)/1000 = 2, and 1 ms
     * left gives 1. At the deadline it gives 0, and any negative result is clamped to 0.
     */
    long remainingSeconds() {
        return Math.max(0, (invitationDeadline
                - SystemClock.elapsedRealtime() + 999L) / 1000L);
    }

    long cloudSequence() {
        return cloudSequence;
    }

    String error() {
        return error;
    }

    String errorCode() {
        return errorCode;
    }

    long headSequence() {
        return headSequence;
    }

    LocalMarkerInvite invite() {
        return invite;
    }

    /**
     * Ignores visibility and controller blocking: an unexpired or claimed session stays alive
     * while the screen is hidden or another device controls the match.
     */
    boolean keepsSessionAlive() {
        return !closed && !userDisconnected
                && (claimed || remainingSeconds() > 0);
    }

    /**
     * Expects a hub-backed host, because the endpoint is used directly. The endpoint is active
     * only when visible, not controller-blocked and not user-disconnected. Becoming visible
     * re-runs refresh() to recheck the account and controller.
     */
    void setActive(boolean visible) {
        if (closed) return;
        active = visible;
        endpoint.setActive(visible && !controllerBlocked && !userDisconnected);
        if (visible) refresh();
    }

    /**
     * The flag is set before the endpoint is deactivated so allowConnect rejects an immediate
     * reconnect. emit is posted before the disconnect so the listener sees the disconnected state.
     */
    void disconnect() {
        if (closed) return;
        userDisconnected = true;
        endpoint.setActive(false);
        emit();
        endpoint.disconnect("DISCONNECTED");
    }

    /**
     * Clears a user disconnect and reactivates the endpoint. The invitation window restarts only
     * when unclaimed and expired. The closed check is repeated because listener.retrying() may
     * close the host.
     */
    void retry() {
        if (closed) return;
        userDisconnected = false;
        if (!claimed && remainingSeconds() == 0) {
            invitationDeadline = SystemClock.elapsedRealtime()
                    + 5L * 60L * 1000L;
        }
        if (listener != null) listener.retrying();
        if (closed) return;
        endpoint.setActive(active && !controllerBlocked);
        hub.retryIfUnavailable();
        // On the disk thread the backoff is cleared. A host that never finished opening restarts
        // open() with a fresh attempt count; an open host refreshes the match and uploads at once.
        work(() -> {
            retryAfter = 0;
            if (!ready) {
                openAttempts = 0;
                open();
            } else {
                refreshMaster();
                upload();
            }
        });
    }

    /**
     * Runs on the caller's thread and touches only volatile fields and the endpoint, queueing disk
     * work when something changed. A changed account scope deactivates the endpoint but keeps all
     * saved entries.
     */
    void refresh() {
        if (closed) return;
        if (!scopeCurrent()) {
            error = "The main device account changed. Saved marker entries are kept.";
            endpoint.setActive(false);
            emit();
            return;
        }
        SyncStore.Status status = cloud.store.currentStatus();
        // && binds tighter than ||, so the host is blocked when there is no current status, when
        // the status is for another match, or when a known controller is some other device.
        if (status == null || !invite.matchId.equals(status.id)
                || status.controllerKnown
                && !scope.deviceId.equals(status.controllerDeviceId)) {
            controllerBlocked = true;
            endpoint.setActive(false);
            error = "Continue this match on the main device before using its local marker.";
            emit();
            return;
        }
        // Leaving the blocked state reactivates the endpoint, clears the error and forces a
        // refresh job even if nothing else changed.
        boolean wasBlocked = controllerBlocked;
        if (wasBlocked) {
            controllerBlocked = false;
            endpoint.setActive(active && !userDisconnected);
            error = "";
            emit();
        }
        // Queues work only when the revision, controller generation, controller-known flag or
        // controller device differs from what refreshMaster last recorded. For example,
        // localRevision 7 against seenRevision 6 queues one job.
        if (wasBlocked || status.localRevision != seenRevision
                || status.controllerGeneration != seenController
                || status.controllerKnown != seenControllerKnown
                || !Objects.equals(status.controllerDeviceId,
                seenControllerDevice)) {
            if (!refreshQueued.compareAndSet(false, true)) return;
            work(() -> {
                try {
                    refreshMaster();
                    upload();
                } finally {
                    refreshQueued.set(false);
                }
            });
        }
    }

    /**
     * Compares the live config with the credential captured at construction: it must still be
     * authorized for the same origin, account and device, and the authorization store must still
     * consider that credential current.
     */
    private boolean scopeCurrent() {
        SyncStore.Config config = cloud.store.config();
        return config.cachedAccountAuthorized()
                && config.origin.equals(scope.savedScope)
                && config.accountId.equals(scope.accountId)
                && config.deviceId.equals(scope.deviceId)
                && auth.locallyCurrent(scope);
    }

    /**
     * Runs the action on the disk thread. The closed flag and the account scope are checked again
     * when the action actually runs, since either may change while it waits in the queue.
     */
    private void work(Work action) {
        if (closed) return;
        try {
            disk.execute(() -> {
                if (closed) return;
                try {
                    if (!scopeCurrent()) {
                        throw new IOException("The main device account changed. Saved marker entries are kept.");
                    }
                    action.run();
                } catch (Exception e) {
                    // If opening had not finished, a half-opened journal is closed and dropped so
                    // a later open() or fresh HELLO can open it again.
                    if (!ready && pad != null) {
                        try {
                            pad.close();
                        } catch (IOException ignored) {
                        }
                        pad = null;
                    }
                    // Non-IO exceptions become a generic message. The phone gets a
                    // MARKER_HEAD_RETRY error, and a detached host closes on any failure so Drain
                    // can reopen it on a later scan.
                    error = safe(e);
                    send("ERROR",
                            "code", "MARKER_HEAD_RETRY", "message", error);
                    emit();
                    if (detached) close();
                }
            });
        } catch (RejectedExecutionException e) {
            // After close() shuts the disk executor down, further submissions are rejected; that
            // is expected and dropped only when the host is closed.
            if (!closed) throw e;
        }
    }

    /**
     * Metadata is loaded before the journal, because openJournal refuses a non-empty journal
     * without it. Creating the directory is the only write made before both are read.
     */
    private void open() throws Exception {
        if (ready) return;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not open marker storage.");
        }
        readMetadata();
        // A detached host exists only to drain saved entries, so it needs the journal file itself;
        // a connected host may start without one.
        if (detached && !new File(directory, assignment + ".pad").isFile()) {
            throw new IOException("Saved marker journal is missing.");
        }
        refreshMaster();
        File baseline = new File(directory, assignment + ".pad");
        // Any journal file or leftover .bak or .pending copy means entries may exist, so the store
        // is opened to recover them. With none, the host becomes ready without a pad, and a fresh
        // HELLO creates the journal later.
        if (detached || baseline.exists()
                || new File(baseline + ".bak").exists()
                || new File(baseline + ".pending").exists()) {
            openJournal();
        } else {
            // Metadata without any journal file means the entries it describes are gone, so the
            // host refuses to start a new journal over it.
            if (metadataLoaded) {
                throw new IOException("Saved marker journal is missing. Original metadata is kept.");
            }
            ready = true;
            error = "";
            emit();
        }
    }

    private void openJournal() throws Exception {
        refreshMaster();
        MatchEngine.State state = anchors.state;
        MarkerContext openingAnchor = anchors.current(assignment,
                invite.generation, 1, Math.max(0, state.currentPlayer));
        MarkerPadJournal.Baseline baseline = new MarkerPadJournal.Baseline(
                state.frameNumber, state.scores, state.framesWon,
                Math.max(0, state.currentPlayer), openingAnchor);
        try {
            pad = new MarkerPadStore(
                    new File(directory, assignment + ".pad").toPath(), match,
                    assignment, invite.generation, baseline);
        } catch (IOException e) {
            // Only a connected host that is not yet ready retries the store's "already open"
            // failure, for example while a replaced host's queued close still holds the journal.
            // It retries 40 times, 25 ms apart, then rethrows. Other failures are thrown at once.
            if (detached || ready || e.getMessage() == null
                    || !e.getMessage().equals("Marker session is already open.")
                    || openAttempts++ >= 40) {
                throw e;
            }
            // The retry goes back through work() so the closed and scope checks run again before
            // each attempt.
            disk.schedule(() -> work(this::open), 25, TimeUnit.MILLISECONDS);
            return;
        }
        // Entries without their anchor metadata could not be uploaded with the same anchors, so
        // opening stops and keeps both files untouched.
        MarkerPadJournal snapshot = pad.snapshot();
        if (snapshot.sequence() > 0 && !metadataLoaded) {
            throw new IOException("Saved marker anchor metadata is missing. Original entries are kept.");
        }
        // The store records whether the replayed match accepts the baseline's opening anchor. A
        // new snapshot is taken because that verdict is part of the baseline sent in WELCOME.
        pad.verifyOpening(anchors.openingVerified(snapshot.baseline.anchor));
        snapshot = pad.snapshot();
        // The baseline frame's pin must agree with any pin already saved for that frame ordinal;
        // otherwise the journal no longer belongs to the saved metadata.
        String frame = Integer.toString(snapshot.baseline.frameOrdinal);
        Object pin = MiniJson.parse(snapshot.baseline.anchor.canonicalJson());
        if (framePins.containsKey(frame) && !framePins.get(frame).equals(pin)) {
            throw new IOException("Saved marker baseline frame pin differs.");
        }
        framePins.put(frame, pin);
        // Replays every saved event through anchor() without saving, to check cached anchors
        // against event hashes and to fill in frame pins. Metadata is then written once.
        for (MarkerPadJournal.Event event : snapshot.events()) {
            anchor(snapshot, event, false);
        }
        saveMetadata();
        // Records the local head as acknowledged up to the current sequence and chain hash; the
        // cloud variant of this call passes true on upload receipts.
        pad.acknowledge(false, snapshot.sequence(), snapshot.chainHash());
        headSequence = snapshot.sequence();
        cloudSequence = pad.cloudSequence();
        ready = true;
        error = "";
        emit();
        upload();
    }

    /**
     * Reads the main device's receipt snapshot for the match. A missing session or a foreign
     * controller throws, which aborts the surrounding work with that message.
     */
    private void refreshMaster() throws Exception {
        SyncStore.Session session = cloud.store.receiptSnapshot(invite.matchId);
        if (session == null) {
            throw new IOException("The main match is unavailable. Marker entries are kept.");
        }
        if (session.controllerKnown
                && !scope.deviceId.equals(session.controllerDeviceId)) {
            throw new IOException("Continue this match on the main device before using its local marker.");
        }
        // Replaying anchors is skipped unless the local revision or controller generation changed
        // since the last replay.
        if (anchors == null || seenRevision != session.localRevision
                || anchors.controllerGeneration != session.controllerGeneration) {
            anchors = MarkerLocalAnchors.replay(session);
            seenRevision = session.localRevision;
            MatchEngine.State state = anchors.state;
            // Chooses the phase shown on the phone. A complete match that ended early with reason
            // NO_RESULT is CANCELED and any other complete match is FINISHED. Otherwise paused
            // gives PAUSED, a completed frame FRAME_INTERVAL, a started frame IN_PLAY, and
            // anything else READY.
            String phase = state.matchComplete
                    ? state.matchEndedEarly
                    && "NO_RESULT".equals(state.matchEndReason)
                    ? "CANCELED" : "FINISHED"
                    : state.paused ? "PAUSED" : state.frameComplete
                    ? "FRAME_INTERVAL" : state.frameStarted ? "IN_PLAY" : "READY";
            master = new MarkerView.Snapshot(
                    match,
                    "", state.players,
                    state.playerCountries, state.playerFlagsEnabled,
                    state.frameNumber, state.scores, state.framesWon,
                    state.currentPlayer, phase, seenRevision,
                    "MAIN DEVICE", state.mode.name());
            // The snapshot is pushed to the phone only once storage is open; before that, WELCOME
            // carries it.
            if (ready) {
                send("SNAPSHOT",
                        "snapshot", MarkerPadWire.snapshot(master),
                        "maxFrames", state.bestOf,
                        "bestOf", state.format == MatchEngine.Format.BEST_OF,
                        "cloudMessage", cloudMessage);
            }
        }
        // The controller fields are updated even when no replay happened, so refresh() stops
        // queueing jobs for a state it has already seen.
        seenController = session.controllerGeneration;
        seenControllerKnown = session.controllerKnown;
        seenControllerDevice = session.controllerDeviceId;
    }

    /**
     * Accepts two message types. HELLO claims the session and syncs journal cursors. EVENTS
     * appends a contiguous batch after a matching cursor. Anything else throws, and work() reports
     * the error to the phone.
     */
    private void receive(Map<String, Object> message) throws Exception {
        if (!ready) {
            throw new IOException("Marker storage is still opening. Reconnect shortly.");
        }
        String type = MarkerPadWire.text(message, "type");
        if (type.equals("HELLO")) {
            MarkerPadJournal.keys(message, "type", "sessionId", "generation",
                    "afterSequence", "afterHash");
            long after = MarkerPadWire.number(message, "afterSequence");
            String afterHash = MarkerPadWire.text(message, "afterHash");
            // A fresh phone sends sequence 0 with an empty hash. Any other cursor must carry a
            // 64-character lowercase hex hash.
            boolean fresh = after == 0 && afterHash.isEmpty();
            if (!fresh && !afterHash.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid marker discovery cursor.");
            }
            if (!claimed && remainingSeconds() == 0) {
                throw new IOException("This marker invitation expired. Refresh its QR on the main device.");
            }
            // Without a journal, only a fresh phone may create one from the current baseline. A
            // phone that already holds entries is refused rather than given a new journal that
            // would not match them.
            if (pad == null) {
                if (fresh) {
                    try {
                        openJournal();
                    } catch (Exception e) {
                        if (pad != null) {
                            try {
                                pad.close();
                            } catch (IOException ignored) {
                            }
                            pad = null;
                        }
                        // ready is cleared after a failed creation, so later messages are refused
                        // until open() runs again, for example through retry().
                        ready = false;
                        throw e;
                    }
                } else {
                    throw new IOException("The saved marker baseline is unavailable. Neither copy was replaced.");
                }
            }
            MarkerPadJournal snapshot = pad.snapshot();
            // A phone cursor beyond the host's head is not hash-checked here. A cursor at or below
            // the head must match the host's chain hash at that sequence.
            if (!fresh && after <= snapshot.sequence()
                    && !snapshot.hashAt(after).equals(afterHash)) {
                throw new IOException("The phone and main device marker journals differ. Neither copy was replaced.");
            }
            claimed = true;
            error = "";
            emit();
            MatchEngine.State state = anchors.state;
            send("WELCOME",
                    "endMatchSupported", true,
                    "openingVerified", snapshot.baseline.openingVerified,
                    "cloudMessage", cloudMessage,
                    "baseline", MarkerPadWire.json(
                            snapshot.baseline.canonical()),
                    "snapshot", MarkerPadWire.snapshot(master),
                    "maxFrames", state.bestOf,
                    "bestOf", state.format == MatchEngine.Format.BEST_OF,
                    "headSequence", snapshot.sequence(),
                    "headHash", snapshot.chainHash(),
                    "cloudSequence", pad.cloudSequence(),
                    "cloudHash", snapshot.hashAt(pad.cloudSequence()));
            // A phone behind the head gets the host's entries after its cursor, together with the
            // hash at that cursor so it can check the join.
            if (after < snapshot.sequence()) {
                send("EVENTS", "afterSequence", after,
                        "afterHash", snapshot
                                .hashAt(after), "events",
                        MarkerPadWire.events(snapshot, after));
            }
            upload();
            return;
        }
        if (!type.equals("EVENTS")) {
            throw new IOException("Unexpected phone marker message.");
        }
        if (!claimed || pad == null) {
            throw new IOException("Connect the marker before sending observations.");
        }
        MarkerPadJournal before = pad.snapshot();
        MarkerPadJournal.keys(message, "type", "sessionId", "generation",
                "afterSequence", "afterHash", "events");
        long after = MarkerPadWire.number(message, "afterSequence");
        // The phone's cursor must lie within the host's journal and its hash must match the chain
        // hash at that point.
        if (after > before.sequence()
                || !before.hashAt(after).equals(
                MarkerPadWire.hash(message, "afterHash"))) {
            throw new IOException("Marker journal cursor differs. Reconnect to recover the saved entries.");
        }
        List<MarkerPadJournal.Event> batch = MarkerPadWire.events(message);
        // Events must continue the cursor without gaps. For example, after 5 a batch of 6, 7, 8
        // passes, while 6, 8 fails at 8. The batch is first applied to a copy of the journal.
        if (batch.isEmpty()) throw new IOException("Empty marker batch.");
        MarkerPadJournal next = before.copy();
        long expected = after + 1;
        for (MarkerPadJournal.Event event : batch) {
            if (event.sequence != expected++) {
                throw new IOException("Marker batch is not contiguous.");
            }
            next.append(event);
        }
        // Anchors are computed against the candidate journal and saved to metadata before the
        // batch is written to the journal store, so stored entries never lack their saved anchors.
        refreshMaster();
        captureAnchors(next, batch);
        pad.appendBatch(batch);
        MarkerPadJournal stored = pad.snapshot();
        // Marks the new local head, then tells the phone the sequence and hash that are durable on
        // this device.
        pad.acknowledge(false, stored.sequence(), stored.chainHash());
        headSequence = stored.sequence();
        error = "";
        send("HEAD_STORED",
                "sequence", stored.sequence(), "hash", stored.chainHash());
        emit();
        upload();
    }

    /**
     * Returns the anchor context for a shot, or null for non-shot events and for shots that cannot
     * be linked yet. A cached anchor is reused only if its stored event hash matches. With store
     * set, a new anchor is saved at once, and the maps are rolled back if the save fails.
     */
    private Map<String, Object> anchor(MarkerPadJournal journal,
                                       MarkerPadJournal.Event event,
                                       boolean store) throws Exception {
        if (event.kind != MarkerPadJournal.Kind.SHOT) return null;
        Object cached = mapped.get(event.id.toString());
        if (cached != null) {
            Map<?, ?> entry = (Map<?, ?>) cached;
            if (!event.hash().equals(entry.get("eventHash"))) {
                throw new IOException("Saved marker anchor belongs to different event content.");
            }
            return (Map<String, Object>) entry.get("context");
        }
        String key = Integer.toString(event.frameOrdinal);
        Object pin = framePins.get(key);
        boolean assigned = false;
        if (pin == null) {
            // An unpinned frame is pinned only when the replayed match has exactly one attempt at
            // that frame ordinal. An argument the anchors reject leaves the shot unanchored for
            // now.
            if (anchors.attemptCount(event.frameOrdinal) != 1) return null;
            try {
                pin = MiniJson.parse(anchors.frame(event.frameOrdinal,
                        assignment, invite.generation, 1,
                        event.number("side")).canonicalJson());
                assigned = true;
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        // The pinned frame anchor is linked to this event's place in the journal; a null link
        // leaves the event for a later try.
        MarkerContext frame = MarkerPadStore.parseAnchor((Map<String, Object>) pin);
        MarkerContext context = anchors.linkedFrame(frame, journal, event);
        if (context == null) return null;
        Map<String, Object> json = (Map<String, Object>) MiniJson.parse(
                context.canonicalJson());
        // A newly derived pin is kept only after linking succeeds, so a failed link never fixes a
        // frame to an unusable anchor.
        if (assigned) framePins.put(key, pin);
        if (store) {
            mapped.put(event.id.toString(), MarkerPadJournal.map(
                    "eventHash", event.hash(), "context", json));
            try {
                saveMetadata();
            } catch (Exception e) {
                mapped.remove(event.id.toString());
                if (assigned) framePins.remove(key);
                throw e;
            }
        }
        return json;
    }

    /**
     * Anchors a whole incoming batch with one metadata write. Both maps are copied first, because
     * anchor() may add frame pins even when not storing.
     */
    private void captureAnchors(MarkerPadJournal next,
                                List<MarkerPadJournal.Event> batch)
            throws Exception {
        Map<String, Object> backupMapped = new LinkedHashMap<>(mapped);
        Map<String, Object> backupPins = new LinkedHashMap<>(framePins);
        try {
            boolean changed = false;
            for (MarkerPadJournal.Event event : batch) {
                Map<String, Object> json = anchor(next, event, false);
                // Unanchorable shots are skipped here; upload() later stops at the first such shot
                // until the match state lets it be linked.
                if (json == null || mapped.containsKey(event.id.toString())) continue;
                mapped.put(event.id.toString(), MarkerPadJournal.map(
                        "eventHash", event.hash(), "context", json));
                changed = true;
            }
            if (changed) saveMetadata();
        } catch (Exception e) {
            // Any failure, including the metadata write, restores both maps, so memory again
            // matches the metadata on disk.
            mapped.clear();
            mapped.putAll(backupMapped);
            framePins.clear();
            framePins.putAll(backupPins);
            throw e;
        }
    }

    /**
     * Sends the next cloud chunk or finishes. Only one request is in flight at a time, guarded by
     * uploading and the retry backoff. It re-enters itself after each receipt until nothing is
     * left, a shot cannot be anchored, or an error backs off.
     */
    private void upload() throws Exception {
        if (!ready || pad == null || uploading || closed
                || SystemClock.elapsedRealtime() < retryAfter) return;
        MarkerPadJournal journal = pad.snapshot();
        JSONObject binding =
                LocalMarkerContinuity.binding(cloud, invite.matchId);
        String checkpoint = LocalMarkerContinuity.checkpoint(binding,
                invite.assignmentId);
        // A non-empty continuity checkpoint that is not yet sealed must still be published, even
        // when every entry is already in the cloud.
        boolean publish = !checkpoint.isEmpty()
                && !LocalMarkerContinuity.sealed(app, checkpoint);
        // Everything is acknowledged by the cloud, nothing is pending and nothing needs
        // publishing, so a detached host is done; on a connected host finishDetached does nothing.
        if (!publish && pending == null
                && pad.cloudSequence() == journal.sequence()
                && journal.sequence() > 0) {
            finishDetached();
            return;
        }
        // A pending request from metadata is resent as is. A new one starts at the
        // cloud-acknowledged sequence and takes at most 32 events, stopping before the first shot
        // without an anchor. For example, cloud 10 with head 50 takes indices 10 through 41.
        if (pending == null) {
            refreshMaster();
            List<Object> events = new ArrayList<>();
            long after = pad.cloudSequence();
            List<MarkerPadJournal.Event> all = journal.events();
            for (long index = after; index < all.size()
                    && events.size() < 32; index++) {
                MarkerPadJournal.Event event = all.get((int) index);
                Map<String, Object> context = anchor(journal, event, true);
                if (event.kind == MarkerPadJournal.Kind.SHOT
                        && context == null) {
                    break;
                }
                events.add(MarkerPadJournal.map("event",
                        MarkerPadWire.json(event.canonical()),
                        "anchor", context));
            }
            // Entries remain but none can be sent, so the first unsent one is a shot that cannot
            // be anchored yet.
            if (after < journal.sequence() && events.isEmpty()) {
                MarkerPadJournal.Event waiting = all.get((int) after);
                // A shot in a later frame that the main device has not started, with no attempts
                // and no pin, is normal. The host waits quietly with a status message instead of
                // raising an error.
                boolean upstreamFrame = waiting.kind
                        == MarkerPadJournal.Kind.SHOT
                        && waiting.frameOrdinal > anchors.state.frameNumber
                        && anchors.attemptCount(waiting.frameOrdinal) == 0
                        && !framePins.containsKey(
                                Integer.toString(waiting.frameOrdinal));
                if (upstreamFrame) {
                    error = "";
                    errorCode = "";
                    cloudStatus("Waiting for frame " + waiting.frameOrdinal
                            + " on the controlling device. Entries are saved on both phones.");
                    emit();
                    if (detached) close();
                    return;
                }
                // Any other unanchorable shot needs attention: the host reports
                // MARKER_FRAME_REVIEW and keeps every entry. In both cases a detached host closes.
                error = "Saved marker entries need a verified frame link. The original entries are kept.";
                errorCode = "MARKER_FRAME_REVIEW";
                cloudStatus(error);
                send("ERROR", "code", errorCode, "message", error);
                emit();
                if (detached) close();
                return;
            }
            // An already registered empty request with nothing to publish is skipped. Otherwise an
            // empty chunk after 0 still goes out, registering the baseline or publishing the
            // checkpoint.
            if (!publish && after == 0 && events.isEmpty()
                    && Boolean.TRUE.equals(registered)) {
                finishDetached();
                return;
            }
            // The request is saved before any network call. If the save fails it is dropped, so
            // memory never holds a request the disk does not know about.
            pending = MarkerPadJournal.map(
                    "schemaVersion", 1,
                    "requestId", UUID.randomUUID().toString(),
                    "sessionId", invite.assignmentId,
                    "generation", invite.generation,
                    "controllerGeneration", anchors.controllerGeneration,
                    "baseline", MarkerPadWire.json(
                            journal.baseline.canonical()),
                    "afterSequence", after,
                    "afterHash", journal.hashAt(after),
                    "events", events);
            try {
                saveMetadata();
            } catch (Exception e) {
                pending = null;
                throw e;
            }
        }
        String body = MiniJson.write(pending);
        String requestId = (String) pending.get("requestId");
        // Set on the disk thread before submitting and cleared in the receipt callback, which also
        // runs on the disk thread.
        uploading = true;
        try {
            HTTP.execute(() -> {
                JSONObject response = null;
                Exception failure = null;
                try {
                    if (closed || !scopeCurrent()) return;
                    // The credential is fetched fresh on the upload thread and must still belong
                    // to the captured account, device and scope.
                    MarkerTransport.Credential credential = auth.current(
                            scope.node);
                    if (!credential.accountId.equals(scope.accountId)
                            || !credential.deviceId.equals(scope.deviceId)
                            || !credential.savedScope.equals(scope.savedScope)) {
                        throw new IOException("Marker account changed.");
                    }
                    String admission = cloud.quotaAccess()
                            .markerAdmissionHeader(invite.assignmentId,
                                    invite.matchId);
                    JSONObject stable =
                            LocalMarkerContinuity.binding(cloud,
                                    invite.matchId);
                    // Without a continuity binding, the body goes straight to the match's
                    // head-journal endpoint; with one, it goes through the continuity upload with
                    // the same body and admission header.
                    response = stable == null
                            ? transport.request(credential, "POST",
                            "/v1/marker/matches/" + invite.matchId
                                    + "/head-journal", new JSONObject(body),
                            admission)
                            : LocalMarkerContinuity.upload(app, cloud,
                                    transport, credential, stable,
                            invite.matchId, invite.assignmentId, body,
                            admission);
                } catch (Exception e) {
                    failure = e;
                }
                JSONObject received = response;
                Exception uploadFailure = failure;
                // The result is handled back on the disk thread, so pending, the journal store and
                // the metadata are only touched there.
                work(() -> {
                    uploading = false;
                    try {
                        // The receipt must belong to the request still pending; otherwise it no
                        // longer describes what the journal holds.
                        if (pending == null
                                || !requestId.equals(pending.get("requestId"))) {
                            throw new IOException("Marker upload receipt no longer matches its pending request.");
                        }
                        if (uploadFailure != null) {
                            // A controller change drops the pending request, so the next attempt
                            // is rebuilt with the new controller generation instead of resending
                            // the old one.
                            if (uploadFailure instanceof MarkerTransport.Failure
                                    && "MARKER_HEAD_CONTROLLER_CHANGED"
                                    .equals(((MarkerTransport.Failure) uploadFailure).code)) {
                                pending = null;
                                saveMetadata();
                            }
                            retryCloud(uploadFailure);
                            return;
                        }
                        // The receipt must report head journal version 1 and echo this match,
                        // session, generation and request id.
                        if (received.getInt("headJournalVersion") != 1
                                || !invite.matchId.equals(received
                                .getString("matchId"))
                                || !invite.assignmentId.equals(received
                                .getString("sessionId"))
                                || invite.generation != received
                                .getLong("generation")
                                || !requestId.equals(received
                                .getString("requestId"))) {
                            throw new IOException("Unexpected marker upload receipt.");
                        }
                        long receipt = received.getLong("sequence");
                        String hash = received.getString("headHash");
                        // The cloud cursor must equal the request cursor plus the number of events
                        // sent. For example, after 10 with 32 events expects sequence 42.
                        if (receipt != ((Number) pending.get("afterSequence"))
                                .longValue()
                                + ((List<?>) pending.get("events")).size()) {
                            throw new IOException("Marker server receipt has an unexpected cursor.");
                        }
                        pad.acknowledge(true, receipt, hash);
                        // A receipt marked roaming seals the checkpoint, so later uploads no
                        // longer publish it.
                        if (received.optBoolean("roaming", false)
                                && !checkpoint.isEmpty()) {
                            LocalMarkerContinuity.seal(app, checkpoint);
                        }
                        cloudSequence = pad.cloudSequence();
                        registered = true;
                        pending = null;
                        saveMetadata();
                        error = "";
                        retryAfter = 0;
                        errorCode = "";
                        send("CLOUD_STORED",
                                "sequence", receipt, "hash", hash);
                        cloudStatus("");
                        emit();
                        // Sends the next chunk immediately, so a long backlog drains in 32-event
                        // steps without waiting for a timer.
                        upload();
                    } catch (Exception e) {
                        retryCloud(e);
                    }
                });
            });
        } catch (RejectedExecutionException e) {
            // A full upload queue counts as a normal retryable failure, and uploading is cleared
            // so a later attempt can submit.
            uploading = false;
            retryCloud(new IOException("Marker entries are saved locally. Upload will retry shortly.", e));
        }
    }

    /**
     * The message is cut to 256 characters and resent to the phone with the current snapshot once
     * anchors exist; send() drops it for detached hosts.
     */
    private void cloudStatus(String message) {
        cloudMessage = message == null ? ""
                : message.substring(0, Math.min(256, message.length()));
        if (master != null && anchors != null) {
            send("SNAPSHOT", "snapshot", MarkerPadWire.snapshot(master),
                    "maxFrames", anchors.state.bestOf,
                    "bestOf", anchors.state.format
                            == MatchEngine.Format.BEST_OF,
                    "cloudMessage", cloudMessage);
        }
    }

    /**
     * Sets a 15-second backoff. The error code comes from a transport failure, or
     * MARKER_UPLOAD_RETRY otherwise. A detached host closes instead of scheduling a timer and
     * leaves the retry to Drain's next scan.
     */
    private void retryCloud(Exception e) {
        retryAfter = SystemClock.elapsedRealtime() + 15_000;
        error = safe(e);
        errorCode = e instanceof MarkerTransport.Failure
                ? ((MarkerTransport.Failure) e).code
                : "MARKER_UPLOAD_RETRY";
        cloudStatus("Controller upload pending: " + error);
        emit();
        if (detached) {
            close();
            return;
        }
        // Removing before posting keeps at most one pending retry timer.
        main.removeCallbacks(retryUpload);
        main.postDelayed(retryUpload, 15_000);
    }

    /**
     * Records the settled fingerprint before closing, so Drain can skip this directory while its
     * files stay unchanged.
     */
    private void finishDetached() {
        if (!detached) return;
        settledFingerprint = fingerprint(directory, assignment.toString());
        close();
    }

    // Identifies a settled session by the tails of its journal and metadata files;
    // null while any write is still in progress.
    private static String fingerprint(File folder, String assignmentId) {
        try {
            File anchorsFile = new File(folder, "anchors-pending.json");
            File padFile = new File(folder, assignmentId + ".pad");
            if (new File(anchorsFile + ".bak").exists()
                    || new File(anchorsFile + ".new").exists()
                    || new File(padFile + ".pending").exists()) {
                return null;
            }
            // The assignment id comes first and ends at the first colon, which is how Drain
            // recovers it from a stored mark.
            return assignmentId + ":"
                    + tailFingerprint(padFile, 32, false) + ":"
                    + tailFingerprint(anchorsFile, 80, true);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns size, modification time and the Base64 of the last length bytes. Symlinks and files
     * shorter than length throw. For the metadata file, the tail must end with a complete sha256
     * field, so a partly written file never counts as settled.
     */
    private static String tailFingerprint(File file, int length,
                                          boolean requireDigest)
            throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Symlink");
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long size = input.length();
            if (size < length) throw new IOException("Short file");
            byte[] tail = new byte[length];
            input.seek(size - length);
            input.readFully(tail);
            if (requireDigest && !new String(tail, StandardCharsets.US_ASCII)
                    .matches("(?s).*\\\"sha256\\\":\\\"[0-9a-f]{64}\\\"}")) {
                throw new IOException("Missing checksum");
            }
            return size + ":" + file.lastModified() + ":"
                    + Base64.getEncoder().encodeToString(tail);
        }
    }

    /**
     * Loads saved anchors, frame pins, the pending request and the registered flag, after checking
     * the checksum and scope. Every check happens before the maps are filled.
     */
    private void readMetadata() throws Exception {
        byte[] storedBytes;
        try {
            storedBytes = metadata.readFully();
        } catch (FileNotFoundException missing) {
            // A missing file is fine only when neither the base file nor its backup exists;
            // otherwise the read failure is real and is rethrown.
            if (metadata.getBaseFile().exists()
                    || new File(metadata.getBaseFile() + ".bak").exists()) {
                throw missing;
            }
            return;
        }
        // Caps the file at 8 MiB, the same limit saveMetadata enforces.
        if (storedBytes.length > 8 * 1024 * 1024) {
            throw new IOException("Marker metadata is too large.");
        }
        Map<String, Object> stored = (Map<String, Object>) MiniJson.parse(
                new String(storedBytes, StandardCharsets.UTF_8));
        MarkerPadJournal.keys(stored, "payload", "sha256");
        String payload = MarkerPadJournal.string(stored, "payload");
        // The checksum covers the payload string exactly as stored, so any change to the payload
        // is rejected before it is parsed.
        if (!MarkerCodec.sha256(payload).equals(stored.get("sha256"))) {
            throw new IOException("Marker metadata checksum differs. Saved entries are kept.");
        }
        Map<String, Object> data = (Map<String, Object>) MiniJson.parse(payload);
        MarkerPadJournal.keys(data, "schemaVersion", "matchId", "sessionId",
                "generation", "anchors", "framePins", "pending", "registered");
        // The metadata must describe this match, assignment and generation at schema version 1.
        if (MarkerPadJournal.integer(data, "schemaVersion", 1, 1) != 1
                || !invite.matchId.equals(data.get("matchId"))
                || !invite.assignmentId.equals(data.get("sessionId"))
                || invite.generation != MarkerPadJournal.number(data,
                "generation", 1L)) {
            throw new IOException("Marker metadata scope differs.");
        }
        // At most 8192 anchors. Each key must be a UUID, each event hash 64 lowercase hex
        // characters, and each context scoped to this match, assignment and generation.
        Map<String, Object> storedAnchors =
                (Map<String, Object>) data.get("anchors");
        if (storedAnchors.size() > 8192) {
            throw new IOException("Too many marker anchors.");
        }
        for (Map.Entry<String, Object> entry : storedAnchors.entrySet()) {
            UUID.fromString(entry.getKey());
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            MarkerPadJournal.keys(value, "eventHash", "context");
            if (!MarkerPadJournal.string(value, "eventHash")
                    .matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid marker event hash.");
            }
            MarkerContext saved = MarkerPadStore.parseAnchor(
                    (Map<String, Object>) value.get("context"));
            if (!saved.matchId.equals(match)
                    || !saved.assignmentId.equals(assignment)
                    || saved.generation != invite.generation) {
                throw new IOException("Saved marker anchor scope differs.");
            }
        }
        Map<String, Object> storedPins = (Map<String, Object>) data.get("framePins");
        // At most 999 pins. Keys must be plain decimals from 1 to 999; for example, "007" parses
        // to 7 but fails the round-trip comparison.
        if (storedPins.size() > 999) {
            throw new IOException("Too many saved marker frame pins.");
        }
        for (Map.Entry<String, Object> entry : storedPins.entrySet()) {
            int frame = Integer.parseInt(entry.getKey());
            if (frame < 1 || frame > 999
                    || !Integer.toString(frame).equals(entry.getKey())) {
                throw new IOException("Invalid marker frame ordinal.");
            }
            MarkerContext pin = MarkerPadStore.parseAnchor(
                    (Map<String, Object>) entry.getValue());
            if (!pin.matchId.equals(match)
                    || !pin.assignmentId.equals(assignment)
                    || pin.generation != invite.generation) {
                throw new IOException("Saved marker frame pin scope differs.");
            }
        }
        mapped.putAll(storedAnchors);
        framePins.putAll(storedPins);
        pending = (Map<String, Object>) data.get("pending");
        registered = Boolean.TRUE.equals(data.get("registered"));
        metadataLoaded = true;
        // Checked after loading, so a pending request with another session or generation fails the
        // open, and the host does not start.
        if (pending != null
                && (!invite.assignmentId.equals(pending.get("sessionId"))
                || invite.generation != MarkerPadJournal.number(pending,
                "generation", 1L))) {
            throw new IOException("Pending marker upload scope differs.");
        }
    }

    /**
     * Writes the full metadata, wrapped with its SHA-256, through AtomicFile. On an IO error the
     * write is abandoned with failWrite and the previous file stays in place.
     */
    private void saveMetadata() throws Exception {
        String payload = MiniJson.write(MarkerPadJournal.map(
                "schemaVersion", 1,
                "matchId", invite.matchId,
                "sessionId", invite.assignmentId,
                "generation", invite.generation,
                "anchors", mapped,
                "framePins", framePins,
                "pending", pending,
                "registered", registered));
        byte[] encoded = MiniJson.write(MarkerPadJournal.map("payload", payload,
                "sha256", MarkerCodec.sha256(payload)))
                .getBytes(StandardCharsets.UTF_8);
        // Oversized metadata is refused before any write, so the file on disk stays under the
        // limit that readMetadata accepts.
        if (encoded.length > 8 * 1024 * 1024) {
            throw new IOException("Marker metadata is too large.");
        }
        FileOutputStream output = null;
        try {
            output = metadata.startWrite();
            output.write(encoded);
            metadata.finishWrite(output);
        } catch (IOException e) {
            if (output != null) metadata.failWrite(output);
            throw e;
        }
    }

    /**
     * Encodes on the caller's thread and sends on the main thread. The message is dropped if by
     * then the host is closed, the scope has changed or the phone is not connected. Detached hosts
     * never send.
     */
    private void send(String type, Object... fields) {
        if (closed || detached) return;
        byte[] encoded = MarkerPadWire.encode(MarkerPadWire.message(
                invite, type, fields));
        main.post(() -> {
            if (!closed && scopeCurrent() && endpoint.connected()) {
                endpoint.send(encoded);
            }
        });
    }

    /**
     * The connection state and counters are read when the posted task runs, so several quick emits
     * report the latest state.
     */
    private void emit() {
        main.post(() -> {
            if (!closed && listener != null) {
                listener.changed(connected(), headSequence, cloudSequence,
                        error);
            }
        });
    }

    /**
     * Hashes the newline-joined scope fields so directory names carry no raw account or device
     * ids.
     */
    private static String scopeKey(String node, String account, String device,
                                   String assignment) {
        return MarkerCodec.sha256(node + "\n" + account
                + "\n" + device + "\n" + assignment);
    }

    /**
     * Only IOException messages are shown to users and phones; any other exception becomes a
     * generic retry message.
     */
    private static String safe(Exception e) {
        return e instanceof IOException && e.getMessage() != null
                ? e.getMessage()
                : "Marker entries are saved locally. Check the connection and retry.";
    }

    /**
     * The per-account folder whose subdirectories Drain scans for saved sessions.
     */
    private static File accountDirectory(Context context,
                                         MarkerTransport.Credential scope) {
        return new File(new File(context.getFilesDir(), "marker-head184"),
                scopeKey(scope.savedScope,
                        scope.accountId, scope.deviceId, ""));
    }

    /**
     * Safe to call more than once; only the first call acts. closed is set first, so queued work,
     * sends and emits become no-ops.
     */
    @Override
    public void close() {
        if (!closing.compareAndSet(false, true)) return;
        closed = true;
        main.removeCallbacks(retryUpload);
        // A connected host closes its endpoint, and a detached host closes its invite instead.
        if (endpoint != null) endpoint.close();
        else invite.close();
        // The journal close and directory release are queued behind any work already waiting on
        // the disk thread. remove(key, this) leaves a newer host's claim in place.
        disk.execute(() -> {
            if (pad != null) {
                try {
                    pad.close();
                } catch (IOException ignored) {
                }
            }
            HOSTS.remove(directory.getAbsolutePath(), this);
        });
        // After shutdown, later work() calls are rejected, and work() drops those rejections
        // because closed is set.
        disk.shutdown();
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Returns null when no host holds the folder. Otherwise the host's disk thread answers whether
     * it is open, has no pending or in-flight upload, and the cloud has acknowledged the whole
     * journal. A wait longer than 3 seconds throws TimeoutException.
     */
    static Boolean liveDrained(File folder) throws Exception {
        LocalMarkerHead live = HOSTS.get(folder.getAbsolutePath());
        return live == null ? null : live.disk.submit(() -> live.ready
                && live.pending == null
                && !live.uploading
                && (live.pad == null
                || live.pad.cloudSequence() == live.pad.snapshot().sequence()))
                .get(3, TimeUnit.SECONDS);
    }

    static Drain startDrain(Context context, CloudSync cloudSync) {
        return new Drain(context, cloudSync);
    }

    /**
     * Scans saved session directories of the signed-in account and opens detached hosts for them,
     * at most eight at once, so entries reach the cloud without a phone. Its maps and cursor are
     * used only on its scheduler thread.
     */
    static final class Drain implements AutoCloseable {
        private final android.content.Context app;
        private final CloudSync cloud;
        private final java.util.concurrent.ScheduledExecutorService scheduler =
                java.util.concurrent.Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "marker-head-drain");
                    thread.setDaemon(true);
                    return thread;
                });
        /**
         * Detached hosts this scanner opened, keyed by directory path; scans remove closed or
         * out-of-scope ones.
         */
        private final java.util.Map<String, LocalMarkerHead> open =
                new java.util.HashMap<>();
        /**
         * Fingerprints of settled directories, kept in insertion order and capped at 256 by
         * evicting the oldest.
         */
        private final java.util.Map<String, String> settled = new java.util.LinkedHashMap<>();
        private final java.util.concurrent.atomic.AtomicBoolean queued =
                new java.util.concurrent.atomic.AtomicBoolean();
        /**
         * Round-robin position over the sorted directories, advanced for every directory looked
         * at, so successive scans inspect different ones.
         */
        private int cursor;
        private volatile boolean closed;

        Drain(android.content.Context context, CloudSync cloudSync) {
            app = context.getApplicationContext();
            cloud = cloudSync;
            // Scans right away and then 30 seconds after each scan ends.
            scheduler.scheduleWithFixedDelay(this::scan, 0, 30,
                    java.util.concurrent.TimeUnit.SECONDS);
        }

        /**
         * Requests an extra scan now; repeated calls while one is queued are ignored.
         */
        void wake() {
            if (closed || !queued.compareAndSet(false, true)) return;
            scheduler.execute(() -> {
                try {
                    scan();
                } finally {
                    queued.set(false);
                }
            });
        }

        private void scan() {
            if (closed) return;
            try {
                SyncStore.Config config = cloud.store.config();
                // After sign-out every open detached host is closed and nothing else is scanned.
                if (!config.cachedAccountAuthorized()) {
                    for (LocalMarkerHead head : open.values()) head.close();
                    open.clear();
                    return;
                }
                MarkerTransport.Credential scanScope = new MarkerAccountAuthorization(cloud.store)
                        .cached(TrustedOrigins.node(config.origin));
                java.util.Iterator<java.util.Map.Entry<String, LocalMarkerHead>> iterator =
                        open.entrySet().iterator();
                while (iterator.hasNext()) {
                    java.util.Map.Entry<String, LocalMarkerHead> entry = iterator.next();
                    LocalMarkerHead head = entry.getValue();
                    // Hosts still open and in scope stay; closed or out-of-scope ones are removed,
                    // and a settled fingerprint they left is remembered.
                    if (!head.closed && head.scopeCurrent()) continue;
                    if (head.settledFingerprint != null) {
                        settled.put(entry.getKey(), head.settledFingerprint);
                        if (settled.size() > 256) {
                            settled.remove(settled.keySet().iterator().next());
                        }
                    }
                    head.close();
                    iterator.remove();
                }
                File account = LocalMarkerHead.accountDirectory(app, scanScope);
                File[] directories = LocalMarkerContinuity.directories(app, cloud,
                        scanScope,
                        account.listFiles(java.io.File::isDirectory));
                // Directories are sorted by name so the cursor walks them in a stable order
                // between scans.
                if (directories == null || directories.length == 0) return;
                java.util.Arrays.sort(directories,
                        java.util.Comparator.comparing(java.io.File::getName));
                int inspect = Math.min(8, directories.length);
                // Each scan looks at up to eight directories and stops once eight hosts are open.
                // For example, with 20 directories and cursor 5, it looks at indices 5 through 12.
                for (int offset = 0; offset < inspect && open.size() < 8; offset++) {
                    File directory = directories[
                            Math.floorMod(cursor++, directories.length)];
                    String key = directory.getAbsolutePath();
                    if (open.containsKey(key)
                            || Files.isSymbolicLink(directory.toPath())) {
                        continue;
                    }
                    String mark = settled.get(key);
                    if (mark != null) {
                        // The fingerprint begins with the assignment id, which is needed to find
                        // the pad file and the checkpoint.
                        String assignment = mark.substring(0, mark.indexOf(':'));
                        String checkpoint = LocalMarkerContinuity.checkpoint(
                                LocalMarkerContinuity.binding(cloud,
                                        directory.getName()),
                                assignment);
                        // Skips a settled directory whose files are unchanged and whose checkpoint
                        // is empty or sealed; otherwise the mark is forgotten and the session is
                        // reopened.
                        if (mark.equals(LocalMarkerHead.fingerprint(directory,
                                assignment))
                                && (checkpoint.isEmpty()
                                || LocalMarkerContinuity.sealed(app, checkpoint))) {
                            continue;
                        }
                        settled.remove(key);
                    }
                    try {
                        // Directory names must be match UUIDs; any failure here or below just
                        // skips the directory.
                        UUID.fromString(directory.getName());
                        File file = new File(directory, "anchors-pending.json");
                        // A host is opened only if metadata or its backup exists, is within 8 MiB
                        // and is not a symlink. The checksum and match id are then checked before
                        // the host's own full validation.
                        if ((!file.isFile() && !new File(file + ".bak").isFile())
                                || file.length() > 8 * 1024 * 1024
                                || Files.isSymbolicLink(file.toPath())) continue;
                        byte[] bytes = new android.util.AtomicFile(file).readFully();
                        if (bytes.length > 8 * 1024 * 1024) continue;
                        java.util.Map<String, Object> stored = (java.util.Map<String, Object>) MiniJson.parse(
                                new String(bytes, StandardCharsets.UTF_8));
                        String payload = MarkerPadJournal.string(stored, "payload");
                        if (!MarkerCodec.sha256(payload).equals(stored.get("sha256"))) {
                            continue;
                        }
                        java.util.Map<String, Object> data = (java.util.Map<String, Object>) MiniJson.parse(payload);
                        if (!directory.getName().equals(data.get("matchId"))) continue;
                        // The service UUID is random because a detached host has no hub. The
                        // session id and generation come from the saved metadata.
                        LocalMarkerInvite token = LocalMarkerInvite.create(
                                UUID.randomUUID(), directory.getName(),
                                MarkerPadJournal.string(data, "sessionId"),
                                MarkerPadJournal.number(data, "generation", 1L));
                        // A null hub and listener make a detached host. It closes itself at once
                        // if another host already holds the directory.
                        LocalMarkerHead head = new LocalMarkerHead(
                                app, cloud, null, token, null);
                        open.put(key, head);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Open hosts are closed on the scheduler thread, after any scan already queued, and then
         * the scheduler stops.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            scheduler.execute(() -> {
                for (LocalMarkerHead head : open.values()) head.close();
                open.clear();
            });
            scheduler.shutdown();
        }
    }
}
