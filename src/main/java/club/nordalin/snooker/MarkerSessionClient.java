/*
 * Runs a snooker marker's device-side session: it joins a match through an invitation (inspect,
 * then claim), opens a locally journaled session, lets the marker draft, correct and retract
 * observations, and keeps that journal in step with the selected server. State changes run one at
 * a time on the single "local" executor. Requests and the fixed-delay poll run on the single
 * "network" executor and hand their results back through runLocal. After each change, emit builds
 * an immutable State and posts it to the Listener on the main looper. Epoch tickets and checks
 * that the session is still the same object drop replies that arrive after the flow they belong to
 * has moved on. Polling does nothing until setActive(true); close stops both executors.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class MarkerSessionClient implements AutoCloseable {
    /**
     * Listener updates, scanner launches and caller completions are posted here, so they all run
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every task queued through runLocal, so fields that are not volatile
     * are read and written from that thread without locks; the thread is a daemon and does not
     * keep the process alive.
     */
    private final ExecutorService local = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "marker-local"); thread.setDaemon(true); return thread; });
    /**
     * A single thread also serializes the network side: the periodic poll, inspect, claim, frame,
     * history and presence requests never overlap and run in the order they were queued.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "marker-network"); thread.setDaemon(true); return thread; });
    private final MarkerLocalState files;
    private final MarkerAccounts auth;
    private final MarkerTransport transport;
    private final Listener listener;
    /**
     * Server name the entry flow and emit work against; the code only accepts "NL" or "RU" when
     * restoring, and it follows whichever server a session or invitation is opened on.
     */
    private String node;
    /**
     * Volatile because the network thread reads these four fields to decide whether a reply still
     * applies.
     */
    private volatile boolean closed;
    private volatile boolean foreground;
    /**
     * Raised when an inspect or claim starts, and on cancel, release and close; a reply whose
     * ticket differs from the current value is ignored.
     */
    private volatile long epoch;
    private volatile Session session;
    private MarkerEntryView.Invitation invitation;
    /**
     * Request body of the invitation in progress: a code, an inviteId with secret, or resume match
     * and assignment ids; null when no invitation is held.
     */
    private org.json.JSONObject access;
    /**
     * Account the pending invitation is saved under; later claims must come from the same
     * principal.
     */
    private MarkerTransport.Credential entryCredential;
    /**
     * Sent as operationId on every claim attempt for one invitation, so retries of the same join
     * carry the same id.
     */
    private UUID claimId;
    /**
     * True once a claim has been sent for the held invitation; blocks new scans, node switches and
     * cancel until it resolves.
     */
    private boolean pendingClaim;
    private String code = "";
    private MarkerEntryView.Stage stage = MarkerEntryView.Stage.ENTRY;
    private String message = "";
    private MarkerDraft draft;
    /**
     * Observation being corrected, with the version it had when editing began; null and 0 mean a
     * new observation is being drafted.
     */
    private UUID editingId;
    private long editingVersion;
    /**
     * Set only by confirmFrame; a correction cannot be committed until it is true.
     */
    private boolean contextConfirmed;
    private boolean online, busy, revoked, review;
    /**
     * Server review status per observation id from the last history pull, keyed only for versions
     * still held locally.
     */
    private final java.util.Map<UUID, String> historyDispositions = new java.util.HashMap<>();

    /**
     * Uses the account authorization built on the application context and lets the other
     * constructor create its own transport.
     */
    public MarkerSessionClient(Context context, Listener listener) {
        this(context, listener, new MarkerAccountAuthorization(context.getApplicationContext()), null);
    }

    /**
     * Accepts an account source and transport from the caller; a null transport is replaced by one
     * built from the account source and the app's version code.
     */
    MarkerSessionClient(Context context, Listener listener, MarkerAccounts authorization,
            MarkerTransport notificationTransport) {
        // Fails at once, because every emit posts to this listener.
        if (listener == null) throw new IllegalArgumentException("Marker listener required."); this.listener = listener;
        Context application = context.getApplicationContext(); auth = authorization;
        files = new MarkerLocalState(application); node = auth.preferredNode();
        final int version;
        // The package manager's version code is handed to the transport; if it cannot be read the
        // client is not built.
        try { version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode; }
        catch (Exception e) { throw new IllegalStateException("App version unavailable."); }
        transport = notificationTransport == null ? new MarkerTransport(auth, version) : notificationTransport;
        // First run after 100 ms, then 1.5 s after each run ends; poll returns at once unless the
        // client is in the foreground with an open session.
        network.scheduleWithFixedDelay(this::poll, 100L, 1_500L, TimeUnit.MILLISECONDS);
    }

    public String preferredNode() { return auth.preferredNode(); }
    public boolean signedIn(String remote) { return auth.signedIn(remote); }
    public String accountLabel(String remote) { return auth.label(remote); }

    /**
     * Repeated values are ignored. Going active redraws and polls at once; going inactive queues
     * an inactive presence report for the open session.
     */
    public void setActive(boolean value) {
        if (closed || foreground == value) return; foreground = value;
        if (value) { runLocal(this::emit); network.execute(this::poll); }
        else leavePresence(session);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which runLocal turns into a user
     * message.
     */
    private interface Work { void run() throws Exception; }

    /**
     * Every public action enters here. If work throws, busy is cleared, a CHECKING or JOINING
     * entry screen without a session drops to ERROR, and the message is shown; after close, or
     * once the executor rejects tasks, the work is silently dropped.
     */
    private void runLocal(Work work) {
        if (closed) return;
        try {
            local.execute(() -> {
                try { work.run(); }
                catch (Exception e) {
                    busy = false; if (session == null && (stage == MarkerEntryView.Stage.CHECKING
                            || stage == MarkerEntryView.Stage.JOINING)) stage = MarkerEntryView.Stage.ERROR;
                    message = safe(e); emit();
                }
            });
        } catch (RejectedExecutionException ignored) { }
    }
    /**
     * Server failures show the server-provided message, I/O errors their own text, and anything
     * else, such as a JSON or argument error, a fixed line that says saved entries are kept.
     */
    private String safe(Exception e) {
        if (e instanceof MarkerTransport.Failure) return UserFacingError.display(e.getMessage());
        return e instanceof IOException ? UserFacingError.message(e)
                : "This marker action could not be completed. Saved entries are kept.";
    }

    /**
     * Restores in priority order: a still-valid open session; an invitation held in memory; the
     * last navigation record; then saved data for each server. The first step that succeeds
     * returns, and the last one just redraws.
     */
    public void resume() { runLocal(() -> {
        if (session != null) {
            // A session whose account is no longer current is closed, and the steps below are
            // tried instead.
            if (auth.locallyCurrent(session.credential)) { emit(); return; }
            releaseSession(); message = "Sign in again to continue. Your observations remain saved.";
        }
        if (access != null) {
            // An inspect or claim is already in flight, so only the screen is refreshed.
            if (busy) { emit(); return; }
            // A held invitation saved under another account is not continued until that account is
            // back.
            if (entryCredential != null && !auth.locallyCurrent(entryCredential)) {
                message = "Sign in to the original marker account to continue. Saved entries are kept.";
                emit(); return;
            }
            if (cachedAccount(node)) {
                if (entryCredential == null) entryCredential = auth.cached(node);
                // A claim already sent is never replaced by a saved session; only a
                // not-yet-claimed invitation may reopen one linked to it.
                if (!pendingClaim && trySavedAccess()) return;
                if (auth.signedIn(node)) {
                    // Takes the live credential, saves the invitation under it, then repeats the
                    // claim with the same claimId or inspects again.
                    entryCredential = auth.current(node); persistPending();
                    if (pendingClaim) claimPending(); else inspectPending(); return;
                }
            }
            emit(); return;
        }
        // The navigation record holds the last server, whether the entry screen was shown, and the
        // selected assignment.
        org.json.JSONObject navigation = files.navigation(); String remote = navigation.optString("node", "");
        if (("NL".equals(remote) || "RU".equals(remote)) && cachedAccount(remote)) {
            MarkerTransport.Credential cached = auth.cached(remote);
            // The record is used only if it belongs to the cached account for that server.
            if (files.belongs(navigation, cached)) {
                node = remote;
                // A saved invitation takes priority over the assignment the navigation record
                // points to.
                if (restorePending(cached, files.read(cached))) return;
                if (MarkerWire.bool(navigation, "entryMode")) {
                    stage = MarkerEntryView.Stage.ENTRY; emit(); return;
                }
                // The saved detail is written back as the account's current record before the
                // session is opened from it.
                org.json.JSONObject saved = files.saved(cached, MarkerWire.id(navigation, "assignmentId"));
                files.write(cached, new org.json.JSONObject().put("detail", saved));
                openSession(cached, saved); message = "Saved marker session · reconnecting"; emit(); return;
            }
        }
        // The preferred server is searched first, then the other, so node "RU" gives {"RU","NL"}
        // and node "NL" gives {"NL","RU"}.
        String[] candidates = {node, "NL".equals(node) ? "RU" : "NL"};
        for (String remoteNode : candidates) {
            if (!cachedAccount(remoteNode)) continue;
            MarkerTransport.Credential cached = auth.cached(remoteNode); org.json.JSONObject local = files.read(cached);
            // For one server, a saved session detail is restored before a saved invitation.
            if (local.has("detail")) { openSession(cached, local.getJSONObject("detail"));
                message = "Saved marker session · reconnecting"; emit(); return; }
            if (restorePending(cached, local)) return;
        }
        emit();
    }); }

    /**
     * Returns false and leaves every field untouched when the record has no pendingAccess.
     * Otherwise it loads the invitation, its claimId and whether a claim was sent, and shows ERROR
     * so the UI offers Retry; an already-sent claim is resent at once.
     */
    private boolean restorePending(MarkerTransport.Credential cached, org.json.JSONObject local) throws Exception {
        if (!local.has("pendingAccess")) return false;
        node = cached.node; entryCredential = cached; access = local.getJSONObject("pendingAccess");
        claimId = MarkerWire.id(local, "claimId"); pendingClaim = local.optBoolean("claimAttempted", false);
        code = access.optString("code", ""); stage = MarkerEntryView.Stage.ERROR;
        message = "An invitation is saved. Retry to check or finish joining.";
        if (pendingClaim) claimPending(); else emit(); return true;
    }

    /**
     * Ignored with no session or while a request is running. The session's latest server detail is
     * archived, the selection cleared, the store closed, and all entry and review state reset.
     */
    public void leaveSession() { runLocal(() -> {
        Session current = session; if (current == null || busy) return;
        files.archive(current.credential, current.wire); files.select(current.credential, null); releaseSession();
        access = null; entryCredential = null; claimId = null; pendingClaim = false;
        invitation = null; code = ""; stage = MarkerEntryView.Stage.ENTRY; revoked = false; review = false;
        message = ""; emit();
    }); }

    /**
     * Refused while a request runs or a claim is unresolved. An open session is archived and
     * closed first, and the scanner is launched on the main thread only if the client is still
     * open by then.
     */
    public void prepareScan(Runnable launchScanner) { runLocal(() -> {
        if (busy || pendingClaim) { message = "Finish checking the saved invitation before scanning another match."; emit(); return; }
        if (session != null) {
            files.archive(session.credential, session.wire); files.select(session.credential, null); releaseSession();
        }
        stage = MarkerEntryView.Stage.ENTRY; invitation = null; message = ""; emit();
        main.post(() -> { if (!closed) launchScanner.run(); });
    }); }

    /**
     * Collects saved sessions for both servers on the local thread; those marked revoked on disk
     * show status REVOKED. A null listener is ignored.
     */
    public void savedSessions(SavedSessionsListener result) { if (result == null) return; runLocal(() -> {
        List<SavedSession> rows = new ArrayList<>(); List<MarkerTransport.Credential> checked = new ArrayList<>();
        String error = "";
        try {
            for (String remote : new String[]{node, "NL".equals(node) ? "RU" : "NL"}) {
                if (!cachedAccount(remote)) continue;
                MarkerTransport.Credential cached = auth.cached(remote); checked.add(cached);
                for (org.json.JSONObject value : files.saved(cached)) {
                    MarkerWire.Detail saved = MarkerWire.detail(value);
                    // Flags the row matching the open session's assignment on the same server.
                    boolean current = session != null && session.detail.assignmentId.equals(saved.assignmentId)
                            && session.credential.node.equals(remote);
                    // The revoked row is built with explicit fields so REVOKED overrides the
                    // snapshot's status.
                    rows.add(files.revoked(cached, saved)
                            ? new SavedSession(saved.node, saved.assignmentId, saved.matchId,
                                    saved.snapshot.name(0), saved.snapshot.name(1), "REVOKED", current)
                            : new SavedSession(saved, current));
                }
            }
        } catch (Exception e) { error = safe(e); }
        // Final copies for the main-thread callback.
        List<SavedSession> output = Collections.unmodifiableList(rows); String failure = error;
        main.post(() -> { if (closed) return;
            // If any account read above is no longer current by the time this runs, an empty list
            // with a sign-in prompt is reported instead.
            for (MarkerTransport.Credential cached : checked) if (!auth.locallyCurrent(cached)) {
                result.changed(Collections.emptyList(), "Sign in again to view saved marker sessions."); return; }
            result.changed(output, failure); });
    }); }

    /**
     * A null assignment or a running request does nothing. Reopening the session already open just
     * redraws; any other saved session must wait until the current one is left, and a sent claim
     * must be retried first.
     */
    public void resumeSession(String remote, UUID assignment) { runLocal(() -> {
        if (assignment == null || busy) return;
        if (session != null) {
            if (session.credential.node.equals(remote) && session.detail.assignmentId.equals(assignment)) emit();
            else throw new IOException("Switch matches before opening another saved session.");
            return;
        }
        if (pendingClaim) throw new IOException("The previous join is awaiting confirmation. Use Retry first.");
        // Throws when no account is cached for that server; runLocal shows the message.
        MarkerTransport.Credential cached = auth.cached(remote);
        org.json.JSONObject saved = files.saved(cached, assignment);
        files.write(cached, new org.json.JSONObject().put("detail", saved));
        // Opening a saved session drops any invitation in progress.
        openSession(cached, saved); access = null; entryCredential = null; claimId = null;
        invitation = null; code = ""; message = "Saved marker session · reconnecting"; emit();
    }); }

    /**
     * Null clears the code; emit then reports whether the text normalizes.
     */
    public void setCode(String value) { runLocal(() -> { code = value == null ? "" : value; emit(); }); }

    /**
     * A resume QR sends its match and assignment ids; a normal invitation sends its id and the
     * secret from secretForRequest. A null invite is ignored.
     */
    public void inspect(MarkerInvite inviteValue) { if (inviteValue == null) return; runLocal(() -> {
        org.json.JSONObject body = inviteValue.isResume() ? new org.json.JSONObject()
                .put("resumeMatchId", inviteValue.matchId)
                .put("resumeAssignmentId", inviteValue.assignmentId)
                : new org.json.JSONObject().put("inviteId", inviteValue.inviteId)
                .put("secret", inviteValue.secretForRequest());
        startInspect(inviteValue.node, body); }); }

    public void selectNode(String remote) { runLocal(() -> {
        // Called before the busy and session checks, so anything it throws for this name is
        // reported even when the switch itself is ignored.
        MarkerInvite.origin(remote);
        if (busy || session != null) return;
        if (pendingClaim) throw new IOException("The previous join is awaiting confirmation. Use Retry first.");
        // Writing an empty object erases the invitation saved under the old account, but only
        // while that account is still current.
        if (entryCredential != null && auth.locallyCurrent(entryCredential)) files.write(entryCredential, new org.json.JSONObject());
        node = remote; access = null; entryCredential = null; claimId = null; invitation = null; code = "";
        stage = MarkerEntryView.Stage.ENTRY;
        message = "Use the same server as the referee: " + remote + ". Your account on the other server is unchanged.";
        emit();
    }); }

    /**
     * The code is normalized before the request is built; a normalization failure is reported
     * through runLocal.
     */
    public void inspectCode(String remote, String value) { runLocal(() -> {
        startInspect(remote, new org.json.JSONObject().put("code", MarkerInvite.normalizeCode(value)));
    }); }

    /**
     * Starts checking an invitation. It first adopts a claim sent in an earlier run and saved on
     * disk, then allows only that same invitation to continue. Otherwise it replaces any open
     * session, tries a session already linked to the invitation, and finally asks for sign-in or
     * sends the inspect request.
     */
    private void startInspect(String remote, org.json.JSONObject body) throws Exception {
        if (busy) return; MarkerInvite.origin(remote);
        // Applies only when nothing is open or pending in memory, such as after a restart.
        if (session == null && !pendingClaim && cachedAccount(remote)) {
            MarkerTransport.Credential cached = auth.cached(remote); org.json.JSONObject local = files.read(cached);
            if (local.has("pendingAccess") && local.optBoolean("claimAttempted", false)) {
                // A join attempt saved on this device must be finished before a new scan.
                node = remote; entryCredential = cached; access = local.getJSONObject("pendingAccess");
                claimId = MarkerWire.id(local, "claimId"); pendingClaim = true;
            }
        }
        if (pendingClaim && access != null) {
            // Resubmitting the same invitation to the same server repeats the claim with its
            // original claimId; any other invitation is rejected.
            if (node.equals(remote) && sameAccess(access, body)) { claimPending(); return; }
            throw new IOException("The previous join is awaiting confirmation. Use Retry before scanning another match.");
        }
        // A new invitation archives and closes the open session before anything else happens.
        if (session != null) {
            files.archive(session.credential, session.wire); files.select(session.credential, null); releaseSession();
        }
        // Each fresh invitation gets a new claimId; claimAttempted stays false until claim() runs.
        node = remote; access = body; invitation = null; claimId = UUID.randomUUID();
        pendingClaim = false; entryCredential = null; code = body.optString("code", "");
        // Reuse a saved session already linked to this invitation.
        if (cachedAccount(node)) {
            entryCredential = auth.cached(node);
            if (trySavedAccess()) return;
            // No linked session was found, so the cached credential is dropped and the live one is
            // used below.
            entryCredential = null;
        }
        // The invitation stays in memory, so resume or retry can continue it after sign-in.
        if (!auth.signedIn(node)) {
            stage = MarkerEntryView.Stage.SIGN_IN;
            message = "Sign in to " + node + " to check this invitation."; emit(); return;
        }
        // The invitation is saved before the request goes out, so a restart can find it again.
        entryCredential = auth.current(node); persistPending(); inspectPending();
    }
    /**
     * All five keys must match as strings; a key missing from both bodies counts as equal, so two
     * code-only bodies match when their codes do.
     */
    private static boolean sameAccess(org.json.JSONObject left, org.json.JSONObject right) {
        return left.optString("code").equals(right.optString("code"))
                && left.optString("inviteId").equals(right.optString("inviteId"))
                && left.optString("secret").equals(right.optString("secret"))
                && left.optString("resumeMatchId").equals(right.optString("resumeMatchId"))
                && left.optString("resumeAssignmentId").equals(right.optString("resumeAssignmentId"));
    }

    /**
     * Returns false when no invitation or account is held, or when nothing saved is linked. A
     * resume body must name a session saved under this account whose match id agrees. On success
     * the session is opened from the saved copy and all invitation fields are cleared.
     */
    private boolean trySavedAccess() throws Exception {
        if (access == null || entryCredential == null) return false;
        org.json.JSONObject saved;
        if (access.has("resumeAssignmentId")) {
            try { saved = files.saved(entryCredential, MarkerWire.id(access, "resumeAssignmentId")); }
            catch (java.io.FileNotFoundException | org.json.JSONException e) {
                throw new IOException("Use the original marker account and device to resume. Saved sessions are kept.");
            }
            // The resume QR's match must agree with the saved session.
            if (!MarkerWire.id(access, "resumeMatchId").equals(MarkerWire.detail(saved).matchId)) {
                throw new IOException("This QR does not match the saved marker session.");
            }
        } else saved = files.linkedInvitation(entryCredential, access);
        if (saved == null) return false;
        files.write(entryCredential, new org.json.JSONObject().put("detail", saved));
        openSession(entryCredential, saved); access = null; entryCredential = null; claimId = null;
        pendingClaim = false; invitation = null; code = ""; message = "Saved marker session · reconnecting";
        emit(); return true;
    }

    /**
     * Same saved scope, server, account and device; null on either side is never the same
     * principal.
     */
    private static boolean samePrincipal(MarkerTransport.Credential one, MarkerTransport.Credential other) {
        return one != null && other != null && one.savedScope.equals(other.savedScope)
                && one.node.equals(other.node) && one.accountId.equals(other.accountId)
                && one.deviceId.equals(other.deviceId);
    }

    /**
     * Any exception from the cache lookup counts as no cached account.
     */
    private boolean cachedAccount(String remote) {
        try { auth.cached(remote); return true; } catch (Exception ignored) { return false; }
    }

    /**
     * Account currency is checked before the call, after a success, and after a failure. Whenever
     * the account has changed, the caller sees an account-change error instead of the response or
     * the transport's own error.
     */
    private org.json.JSONObject request(MarkerTransport.Credential credential, String method, String path,
                                        org.json.JSONObject body) throws Exception {
        if (!auth.stillCurrent(credential)) throw new IOException("The account session changed. Saved entries are kept.");
        try {
            org.json.JSONObject response = transport.request(credential, method, path, body);
            if (!auth.stillCurrent(credential)) throw new IOException("The account session changed. Saved entries are kept.");
            return response;
        } catch (Exception e) {
            if (!auth.stillCurrent(credential)) throw new IOException("The account session changed. Saved entries are kept.");
            throw e;
        }
    }
    /**
     * The in-memory flag is set before the write, so input stays blocked even if saving the status
     * fails.
     */
    private void markRevoked(Session current) throws Exception {
        current.revocationSeen = true; files.revoke(current.credential, current.detail);
    }
    /**
     * Acts only on the revoked-assignment failure code. If persisting fails, a warning is queued,
     * and it shows only if the same session is still open.
     */
    private void rememberRevocation(Session current, Exception e) {
        if (e instanceof MarkerTransport.Failure && "MARKER_ASSIGNMENT_REVOKED".equals(
                        ((MarkerTransport.Failure) e).code)) {
            try { markRevoked(current); }
            catch (Exception storageFailure) {
                runLocal(() -> { if (session == current) { message =
                            "Marker access was revoked. Saving that status failed; input remains disabled.";
                        emit(); } });
            }
        }
    }

    // Server rejections after which the saved invitation is dropped.
    private static boolean finalClaimRejection(Exception error) {
        if (!(error instanceof MarkerTransport.Failure)) return false;
        MarkerTransport.Failure failure = (MarkerTransport.Failure) error;
        // Only these exact status and code pairs end the invitation; any other failure keeps it
        // saved for Retry.
        return (failure.status == 404 && "MARKER_INVITE_NOT_FOUND".equals(failure.code))
                || (failure.status == 410 && "MARKER_INVITE_UNAVAILABLE".equals(failure.code))
                || (failure.status == 409 && ("MARKER_INVITE_CONSUMED".equals(failure.code)
                || "MARKER_ALREADY_ASSIGNED".equals(failure.code)))
                || (failure.status == 403 && "MARKER_ASSIGNMENT_REVOKED".equals(failure.code));
    }

    /**
     * Does nothing unless account, invitation and claimId are all set. The record written holds
     * only the invitation, its claimId and whether a claim was sent.
     */
    private void persistPending() throws Exception {
        if (entryCredential == null || access == null || claimId == null) return;
        files.write(entryCredential, new org.json.JSONObject().put("pendingAccess", access)
                .put("claimId", claimId.toString()).put("claimAttempted", pendingClaim));
    }

    /**
     * A session already linked to the invitation wins. Otherwise the entry screen shows CHECKING
     * and the request is sent with copies of node, body and account taken now, so later field
     * changes cannot alter it.
     */
    private void inspectPending() throws Exception {
        if (trySavedAccess()) return;
        busy = true; stage = MarkerEntryView.Stage.CHECKING; message = ""; emit();
        final long ticket = ++epoch; final String remoteNode = node;
        final org.json.JSONObject accessTuple = access; final MarkerTransport.Credential accessCredential = entryCredential;
        network.execute(() -> { try {
            org.json.JSONObject value = request(accessCredential, "POST", "/v1/marker/inspect", accessTuple);
            // A stale ticket is dropped: cancelInvitation, for example, raises epoch from 5 to 6,
            // so a reply for ticket 5 is ignored.
            runLocal(() -> { if (ticket != epoch) return;
                // The parsed invitation is shown for confirmation only if the account did not
                // change while the request was out.
                if (!auth.stillCurrent(accessCredential)) throw new IOException(
                        "The account session changed. Check the invitation again.");
                invitation = MarkerWire.invitation(value, remoteNode); busy = false;
                stage = MarkerEntryView.Stage.CONFIRM; message = ""; emit(); });
        } catch (Exception e) { runLocal(() -> { if (ticket != epoch) return;
            // Failures land in ERROR with the invitation kept, so Retry can inspect again.
            busy = false; stage = MarkerEntryView.Stage.ERROR; message = safe(e); emit(); }); } });
    }

    /**
     * Needs an inspected invitation whose expiry is still in the future and no session or request.
     * claimAttempted is saved as true before sending, so an interrupted claim is resent after a
     * restart.
     */
    public void claim() { runLocal(() -> {
        if (session != null || busy || invitation == null || access == null
                || invitation.expiresAtMs <= System.currentTimeMillis()) return;
        pendingClaim = true; persistPending(); claimPending();
    }); }

    /**
     * The live account must be the principal the invitation was saved under. The body is a copy of
     * the invitation plus operationId, so the held invitation itself is never changed.
     */
    private void claimPending() throws Exception {
        final String remoteNode = node;
        final MarkerTransport.Credential current = auth.current(remoteNode);
        if (!samePrincipal(entryCredential, current)) throw new IOException(
                "Sign in to the original marker account to confirm its saved invitation.");
        busy = true; stage = MarkerEntryView.Stage.JOINING; message = ""; emit();
        final long ticket = ++epoch; org.json.JSONObject retry = new org.json.JSONObject(access.toString())
                .put("operationId", claimId.toString());
        network.execute(() -> { try {
            org.json.JSONObject value = request(current, "POST", "/v1/marker/claim", retry);
            runLocal(() -> { if (ticket != epoch) return;
                if (!auth.stillCurrent(current)) { busy = false; stage = MarkerEntryView.Stage.ERROR;
                    message = "Sign in to the original marker account to confirm its saved invitation."; emit(); return; }
                // The returned assignment must be on the requested server and, when an invitation
                // was inspected, for the same match.
                MarkerWire.Detail saved = MarkerWire.detail(value); if (!remoteNode.equals(saved.node)
                        || (invitation != null && !invitation.match.matchId.equals(saved.matchId)))
                    throw new IOException("Invitation response does not match the selected match.");
                // Links the invitation to the returned session so a later scan of the same
                // invitation reopens it through trySavedAccess.
                files.linkInvitation(current, access, value);
                files.write(current, new org.json.JSONObject().put("detail", value)); openSession(current, value);
                online = true; busy = false; pendingClaim = false; access = null; claimId = null; invitation = null;
                message = ""; emit(); });
        } catch (Exception e) { runLocal(() -> { if (ticket != epoch) return;
            // A final rejection under an unchanged account erases the saved invitation; every
            // other failure keeps it and its claimId for Retry.
            if (finalClaimRejection(e) && auth.stillCurrent(current)) {
                files.write(current, new org.json.JSONObject());
                pendingClaim = false; access = null; claimId = null; invitation = null;
            }
            busy = false; stage = MarkerEntryView.Stage.ERROR; message = safe(e); emit(); }); } });
    }

    /**
     * Allowed only with no session, no request running and no sent claim. Raising epoch drops any
     * inspect reply still on its way.
     */
    public void cancelInvitation() { runLocal(() -> {
        if (busy || session != null) return;
        if (pendingClaim) { message = "Join awaiting confirmation. Use Retry first."; emit(); return; }
        epoch++; if (entryCredential != null && auth.stillCurrent(entryCredential))
            files.write(entryCredential, new org.json.JSONObject());
        access = null; claimId = null; pendingClaim = false; invitation = null;
        code = ""; stage = MarkerEntryView.Stage.ENTRY; message = ""; emit();
    }); }

    /**
     * Opens a session from a server detail. The origin must match the account's server. A
     * non-ACTIVE status or a saved revocation marks it revoked. The journal store is opened and
     * closed again if archiving or selection fails. Any unsaved draft or correction is restored,
     * then cached frames are loaded and merged with the current frame.
     */
    private void openSession(MarkerTransport.Credential credential, org.json.JSONObject value) throws Exception {
        MarkerWire.Detail detail = MarkerWire.detail(value);
        if (!credential.node.equals(detail.node)) throw new IOException("Saved marker origin differs.");
        boolean locallyRevoked = files.revoked(credential, detail)
                || !"ACTIVE".equals(detail.status);
        if (locallyRevoked) files.revoke(credential, detail);
        MarkerStore opened = new MarkerStore(files.journal(credential, detail.assignmentId).toPath(),
                detail.matchId, detail.assignmentId, detail.generation);
        try {
            files.archive(credential, value); files.select(credential, detail.assignmentId);
        } catch (Exception e) { opened.close(); throw e; }
        session = new Session(credential, opened, detail, value);
        // Recover from the server first when it holds entries this device lacks.
        session.recovering = detail.lastLocalSequence > opened.snapshot().lastLocalSequence();
        node = credential.node;
        // An unsaved draft and correction target survive restarts because the store keeps them.
        draft = opened.draft(); editingId = opened.editingId();
        if (editingId != null) {
            MarkerJournal.Entry current = opened.snapshot().entries().get(editingId);
            // A correction whose target is gone or retracted cannot be edited; the error is
            // reported and the restored draft is left for review.
            if (current == null || current.retracted) {
                throw new IOException("Saved correction needs review.");
            }
            editingVersion = current.version;
        }
        // With no stored draft, a new one starts at the next local sequence in the current frame.
        if (draft == null) draft = freshDraft(detail.context);
        session.revocationSeen = locallyRevoked; revoked = locallyRevoked;
        online = false; busy = false; contextConfirmed = false;
        // A missing or unreadable frame cache is ignored; the list then starts empty.
        try {
            org.json.JSONObject saved = files.frames(credential, detail.assignmentId);
            if (saved.has("frames")) {
                session.frames = MarkerWire.frames(saved, detail);
                session.framesRevision = MarkerWire.number(saved, "refereeRevision", 0L);
            }
        } catch (Exception ignored) { }
        rememberFrame(session, detail);
    }

    // Rebuilds the frame list up to the current frame, ignoring older referee revisions.
    private void rememberFrame(Session current, MarkerWire.Detail detail) {
        // A detail from an older referee revision is ignored; framesRevision starts at -1, so the
        // first detail always applies. Example: cached frames 1, 2, 3 with current frame 2 become
        // 1 (not current) and 2 (current); frame 3 is dropped.
        if (detail.context.refereeRevision < current.framesRevision) return;
        List<MarkerWire.FrameChoice> replacement = new ArrayList<>();
        for (MarkerWire.FrameChoice old : current.frames) {
            if (old.frameNumber < detail.snapshot.frame) replacement.add(
                    new MarkerWire.FrameChoice(old.frameNumber, false, old.context));
        }
        replacement.add(new MarkerWire.FrameChoice(detail.snapshot.frame, true, detail.context));
        current.frames = Collections.unmodifiableList(replacement);
        current.framesRevision = detail.context.refereeRevision;
        // A failed cache write is ignored; the in-memory list is still updated.
        try { files.frames(current.credential, detail.assignmentId,
                MarkerWire.frameCache(detail, replacement)); } catch (Exception ignored) { }
    }
    /**
     * Finds the frame whose instance id matches the draft's context; with no draft or no match the
     * label shows a question mark.
     */
    private String draftFrameLabel(Session current) {
        if (draft != null) for (MarkerWire.FrameChoice choice : current.frames)
            if (choice.context.frameInstanceId.equals(draft.context.frameInstanceId))
                return "FRAME " + choice.frameNumber;
        return "FRAME ?";
    }
    /**
     * Needs an open session; the draft's sequence is one past the journal's last local sequence,
     * for example 8 when the last is 7.
     */
    private MarkerDraft freshDraft(MarkerContext remote) {
        return new MarkerDraft(MarkerWire.sequence(remote, session.store.snapshot().lastLocalSequence() + 1L,
                remote.side));
    }

    /**
     * Editing needs an open session that is not revoked or recovering and whose account is still
     * locally current; otherwise the marker is told to reconnect.
     */
    private void requireEditable() throws Exception {
        if (session == null || session.revocationSeen || revoked || session.recovering
                || !auth.locallyCurrent(session.credential)) throw new IOException(
                "Reconnect to finish checking this marker session. Saved entries are kept.");
    }

    public void updateDraft(MarkerDraft updated) { updateDraft(updated, null); }

    /**
     * The draft's context must stay the same, with one exception: an empty non-correction draft
     * may take a context that differs only in other fields but keeps the assignment, generation
     * and local sequence. Errors are shown here instead of by runLocal, and the completion is
     * posted in every case.
     */
    public void updateDraft(MarkerDraft updated, Runnable completion) { runLocal(() -> {
        try {
            requireEditable();
            if (updated == null || draft == null
                    || (!draft.context.equals(updated.context) && !(draft.isEmpty()
                    && editingId == null && draft.context.assignmentId.equals(updated.context.assignmentId)
                    && draft.context.generation == updated.context.generation
                    && draft.context.localSequence == updated.context.localSequence)
                    )) throw new IllegalArgumentException("Draft context changed.");
            session.store.saveDraft(updated, editingId); draft = updated; emit();
        } catch (Exception e) { busy = false; message = safe(e); emit(); }
        finally { if (completion != null) main.post(completion); }
    }); }

    public void chooseSide(int side) { chooseSide(side, null); }

    // The completion runs on the main thread once the side change has been handled.
    public void chooseSide(int side, Runnable completion) { runLocal(() -> {
        // A side outside 0 or 1, or no draft, is ignored; the local sequence is kept, so only the
        // side changes.
        try {
            requireEditable();
            if (side < 0 || side > 1 || draft == null) return;
            MarkerContext remote = MarkerWire.sequence(draft.context, draft.context.localSequence, side);
            MarkerDraft updated = new MarkerDraft(remote, draft.outcome, draft.creditedBall,
                    draft.intent, draft.flags);
            session.store.saveDraft(updated, editingId); draft = updated; emit();
        } catch (Exception e) { busy = false; message = safe(e); emit(); }
        finally { if (completion != null) main.post(completion); }
    }); }

    /**
     * Commits only if the candidate equals the stored draft field by field; otherwise nothing
     * happens.
     */
    public void commit(MarkerDraft candidate) { runLocal(() -> commitCurrentDraft(candidate)); }

    /**
     * The candidate is stored as the draft before committing, so the input survives if the commit
     * is rejected. The completion always runs on the main thread.
     */
    public void record(MarkerDraft candidate, Runnable completion) { runLocal(() -> {
        try {
            requireEditable();
            if (candidate == null || !candidate.canCommit() || draft == null
                    || !draft.context.equals(candidate.context))
                throw new IOException("The observation changed. Check the player and frame, then try again.");
            session.store.saveDraft(candidate, editingId); draft = candidate;
            commitCurrentDraft(candidate);
        } catch (Exception e) {
            busy = false; message = safe(e); emit();
        } finally { if (completion != null) main.post(completion); }
    }); }

    /**
     * Builds the journal operation from the current draft. A new observation becomes ADD with a
     * random id and expected version 0; a correction becomes REPLACE of editingId at the version
     * read when editing began. After a successful commit, a new draft starts for the session's
     * current context.
     */
    private void commitCurrentDraft(MarkerDraft candidate) throws Exception {
        requireEditable();
        if (candidate == null || !candidate.canCommit() || draft == null
                || !sameDraft(candidate, draft))
            return;
        // A correction can only be saved after its frame has been confirmed.
        if (editingId != null && !contextConfirmed) throw new IOException(
                "Choose and confirm the actual observation frame before saving this correction.");
        long requiredSequence = session.store.snapshot().lastLocalSequence() + 1L;
        // The draft must take the next local sequence: with the journal at 7 only 8 is accepted.
        if (candidate.context.localSequence != requiredSequence) throw new IOException(
                "Draft sequence needs review. Your input was retained.");
        UUID observationId = editingId == null ? UUID.randomUUID() : editingId;
        MarkerOperation.Type type = editingId == null ? MarkerOperation.Type.ADD
                : MarkerOperation.Type.REPLACE;
        MarkerOperation operation = new MarkerOperation(UUID.randomUUID(), type, observationId,
                editingId == null ? 0L : editingVersion, candidate.context, candidate.build(observationId));
        // A rejected commit leaves the draft and correction state unchanged.
        if (!session.store.commitDraft(operation).accepted) throw new IOException(
                "This correction conflicts with a saved entry. Both records are retained.");
        editingId = null; editingVersion = 0L; contextConfirmed = false;
        draft = freshDraft(session.detail.context);
        message = "SAVED"; emit();
    }

    /**
     * Compares context, outcome, intent, credited ball and flags; the flags use equals.
     */
    private static boolean sameDraft(MarkerDraft left, MarkerDraft right) {
        return left.context.equals(right.context) && left.outcome == right.outcome
                && left.intent == right.intent && left.creditedBall == right.creditedBall
                && left.flags.equals(right.flags);
    }

    /**
     * Starts a correction only when no draft holds input and no other correction is open. The new
     * draft keeps the entry's frame context and side but takes the next local sequence, and it
     * must be confirmed with confirmFrame before saving.
     */
    public void edit(UUID id) { runLocal(() -> {
        requireEditable();
        if ((draft != null && !draft.isEmpty()) || editingId != null) return;
        MarkerJournal.Entry current = session.store.snapshot().entries().get(id);
        if (current == null || current.retracted) return;
        MarkerContext remote = MarkerWire.sequence(current.observation.context,
                session.store.snapshot().lastLocalSequence() + 1L, current.observation.context.side);
        MarkerDraft updated = MarkerDraft.from(current.observation, remote);
        session.store.saveDraft(updated, id); editingId = id; editingVersion = current.version;
        contextConfirmed = false;
        draft = updated; message = "Choose the actual frame to confirm this correction.";
        emit();
    }); }

    public void cancelEdit() { runLocal(() -> {
        // Clears the stored draft and correction, then starts a new draft in the current context.
        requireEditable(); session.store.saveDraft(null, null); editingId = null;
        editingVersion = 0L; contextConfirmed = false;
        draft = freshDraft(session.detail.context); message = ""; emit();
    }); }

    /**
     * Blocked while a correction or unsaved input exists. The RETRACT carries the entry's current
     * version and the next local sequence but no observation, and it is submitted to the store
     * directly instead of as a draft.
     */
    public void retract(UUID id) { runLocal(() -> {
        requireEditable();
        if (editingId != null || (draft != null && !draft.isEmpty())) return;
        MarkerJournal.Entry current = session.store.snapshot().entries().get(id);
        if (current == null || current.retracted) return;
        MarkerContext remote = MarkerWire.sequence(current.observation.context,
                session.store.snapshot().lastLocalSequence() + 1L, current.observation.context.side);
        MarkerOperation operation = new MarkerOperation(UUID.randomUUID(), MarkerOperation.Type.RETRACT,
                id, current.version, remote, null);
        if (!session.store.submit(operation).accepted) throw new IOException(
                "Observation changed; original kept.");
        session.store.saveDraft(null, null); contextConfirmed = false;
        draft = freshDraft(session.detail.context);
        message = "OBSERVATION REMOVED · HISTORY KEPT"; emit();
    }); }

    /**
     * Gets the frame list, whether a fetch is still running, whether the list shown is the saved
     * copy, and any error text.
     */
    public interface FramesListener {
        void changed(List<MarkerWire.FrameChoice> frames, boolean loading, boolean cached, String error);
    }
    /**
     * Gets history rows newest first, whether the pull is running, and a status text.
     */
    public interface HistoryListener {
        void changed(List<HistoryRow> rows, boolean loading, String status);
    }
    /**
     * Gets saved sessions across both servers and an error or sign-in text.
     */
    public interface SavedSessionsListener {
        void changed(List<SavedSession> sessions, String status);
    }

    /**
     * The saved list is posted first, marked as loading. The server list is then accepted only if
     * its referee revision is not behind the session's and, at the same revision, its hash
     * matches. Only then is it cached and shown.
     */
    public void frames(FramesListener result) { runLocal(() -> {
        if (session == null) return; Session current = session;
        frameRows(current, result, true, true, "");
        network.execute(() -> { try {
            MarkerTransport.Credential network = networkCredential(current);
            org.json.JSONObject value = request(network, "GET", "/v1/marker/assignments/"
                    + current.detail.assignmentId + "/frames", null);
            List<MarkerWire.FrameChoice> choices = MarkerWire.frames(value, current.detail);
            long revision = MarkerWire.number(value, "refereeRevision", 0L);
            // A reply for a session that has since closed or changed is dropped.
            runLocal(() -> { if (session != current) return;
                try {
                    if (!auth.stillCurrent(network)) throw new IOException(
                            "Sign in again to check this frame list.");
                    if (revision < current.detail.context.refereeRevision) throw new IOException(
                            "Frame list is behind the confirmed match. Refresh again.");
                    if (revision == current.detail.context.refereeRevision
                            && !current.detail.context.refereeHash.equals(MarkerWire.text(
                                    value, "refereeHash", 64)))
                        throw new IOException("Frame list belongs to a different referee history.");
                    files.frames(current.credential, current.detail.assignmentId, value);
                    current.frames = choices; current.framesRevision = revision;
                    frameRows(current, result, false, false, ""); emit();
                } catch (Exception overwriteFailure) {
                    // A rejected list leaves the saved one in place and reports why.
                    frameRows(current, result, false, true, safe(overwriteFailure)); } }); }
        catch (Exception e) { rememberRevocation(current, e);
            runLocal(() -> { if (session == current) { revoked = current.revocationSeen;
                    frameRows(current, result, false, true,
                            safe(e) + " Saved frame contexts remain available.");
                    emit(); } }); } });
    }); }

    /**
     * The list is read now; the main-thread post is skipped if the client closed or the session
     * changed meanwhile.
     */
    private void frameRows(Session current, FramesListener result, boolean loading, boolean cached, String error) {
        List<MarkerWire.FrameChoice> rows = current.frames;
        main.post(() -> { if (!closed && session == current) result.changed(rows, loading, cached, error); });
    }

    /**
     * The caller's expected context and correction id must still match, so a stale screen cannot
     * confirm the wrong draft. The chosen frame is matched by anchor, the last match winning, and
     * its context replaces the draft's while keeping local sequence and side.
     */
    public void confirmFrame(MarkerWire.FrameChoice requested, MarkerContext expected, UUID editing) {
        runLocal(() -> {
            requireEditable();
            if (draft == null || !draft.context.equals(expected) || !Objects.equals(editingId, editing))
                throw new IOException("The observation changed. Choose its frame again.");
            MarkerWire.FrameChoice selected = null;
            for (MarkerWire.FrameChoice candidate : session.frames)
                if (candidate.sameAnchor(requested)) selected = candidate;
            if (selected == null) throw new IOException(
                    "That frame context changed. Refresh the frame list and choose again.");
            MarkerContext frame = MarkerWire.sequence(selected.context, draft.context.localSequence,
                    draft.context.side);
            MarkerDraft confirmed = new MarkerDraft(frame, draft.outcome, draft.creditedBall,
                    draft.intent, draft.flags);
            session.store.saveDraft(confirmed, editingId); draft = confirmed; contextConfirmed = true;
            message = "FRAME " + selected.frameNumber + " CONFIRMED · ORIGINAL HISTORY KEPT";
            emit();
        });
    }

    /**
     * Ignored while a request runs. With a session it forces a poll; with a held invitation it
     * resends under the live account, and a sent claim needs the original principal; otherwise it
     * just redraws.
     */
    public void retry() { runLocal(() -> {
        if (busy) return;
        if (session != null) { message = "RECONNECTING…"; emit(); network.execute(this::poll); }
        else if (access != null) {
            if (!auth.signedIn(node)) { emit(); return; }
            MarkerTransport.Credential current = auth.current(node);
            if (pendingClaim && !samePrincipal(entryCredential, current)) throw new IOException(
                    "Sign in to the original marker account to confirm its saved invitation.");
            // A held invitation restored without a claimId gets one before it is saved and sent.
            entryCredential = current; if (claimId == null) claimId = UUID.randomUUID();
            persistPending();
            if (pendingClaim) claimPending(); else inspectPending();
        } else emit();
    }); }

    /**
     * Pulls the server's review status for every operation. Identity is checked on each page; the
     * assignment is then read again so the result belongs to an unchanged match. Only statuses for
     * versions still held locally are kept.
     */
    public void history(HistoryListener result) { runLocal(() -> {
        if (session == null) return; Session current = session;
        historyDispositions.clear(); historyRows(current, result, true, "");
        network.execute(() -> { try {
            MarkerTransport.Credential network = networkCredential(current);
            org.json.JSONObject value = request(network, "GET", "/v1/marker/assignments/"
                    + current.detail.assignmentId, null);
            MarkerWire.Detail live = MarkerWire.detail(value);
            if (!live.assignmentId.equals(current.detail.assignmentId)
                    || !live.matchId.equals(current.detail.matchId)
                    || live.generation != current.detail.generation)
                throw new IOException("Marker history identity changed.");
            if (!"ACTIVE".equals(live.status)) markRevoked(current);
            // The server's operation count bounds the paging; each page asks for at most 100
            // operations after the cursor.
            long operationCount = live.sequence;
            Map<UUID, String> pulled = new HashMap<>(); Map<UUID, Long> pulledVersions = new HashMap<>();
            long after = 0L;
            while (after < operationCount) {
                // Leaving the foreground, closing, or switching sessions stops the pull between
                // pages.
                if (closed || !foreground || session != current) throw new IOException(
                        "History review paused.");
                org.json.JSONObject page = request(network, "GET", "/v1/marker/assignments/"
                        + live.assignmentId + "/journal?afterSequence=" + after
                        + "&limit=100&throughSequence=" + operationCount, null);
                org.json.JSONObject assignment = page.getJSONObject("assignment");
                if (!live.assignmentId.equals(MarkerWire.id(assignment, "id"))
                        || !live.matchId.equals(MarkerWire.id(assignment, "matchId"))
                        || MarkerWire.number(assignment, "generation", 1L) != live.generation
                        || MarkerWire.number(page, "throughSequence", 0L) != operationCount)
                    throw new IOException("Marker review page belongs to another session.");
                org.json.JSONArray rows = page.getJSONArray("operations");
                // Every page must hold between 1 and 100 operations.
                if (rows.length() < 1 || rows.length() > 100)
                    throw new IOException("Marker review page is incomplete.");
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONObject item = rows.getJSONObject(i);
                    MarkerOperation operation = MarkerWire.operation(item.getJSONObject("operation"));
                    long rowSequence = MarkerWire.number(item, "sequence", 1L);
                    // Rows must run without gaps: after 100 rows the next must carry sequence 101.
                    after++;
                    if (rowSequence != after || !operation.context.assignmentId.equals(live.assignmentId)
                            || !operation.context.matchId.equals(live.matchId)
                            || !operation.sha256().equals(item.getString("requestDigest")))
                        throw new IOException("Marker review history differs.");
                    String status = MarkerWire.text(item.getJSONObject("disposition"), "status", 32);
                    if (!status.matches("VALID|NEEDS_REVIEW|EXCLUDED_ATTEMPT"))
                        throw new IOException("Unknown review status.");
                    long version = MarkerWire.number(item, "version", 1L);
                    // The stored version is one past the expected version, so an ADD expecting 0
                    // yields version 1.
                    if (version != operation.expectedVersion + 1L)
                        throw new IOException("Marker review version differs.");
                    // A later operation on the same observation overwrites the earlier status and
                    // version.
                    pulled.put(operation.observationId, status);
                    pulledVersions.put(operation.observationId, version);
                }
                // The page's continuation cursor must match the rows read so far.
                if (after > operationCount || (after < operationCount
                        && (page.isNull("nextAfterSequence") || MarkerWire.number(
                        page, "nextAfterSequence", 1L) != after))) {
                    throw new IOException("Marker review cursor differs.");
                }
            }
            // Re-read the assignment so the dispositions belong to an unchanged match.
            org.json.JSONObject confirmedValue = request(network, "GET",
                    "/v1/marker/assignments/" + live.assignmentId, null);
            MarkerWire.Detail confirmed = MarkerWire.detail(confirmedValue);
            if (!confirmed.assignmentId.equals(live.assignmentId)
                    || confirmed.sequence != operationCount
                    || confirmed.context.refereeRevision
                    != live.context.refereeRevision
                    || !confirmed.context.refereeHash.equals(live.context.refereeHash)) {
                throw new IOException("Match changed during review. Refresh the observations again.");
            }
            if (!"ACTIVE".equals(confirmed.status)) markRevoked(current);
            runLocal(() -> { if (session == current && auth.stillCurrent(network)) {
                MarkerJournal known = current.store.snapshot(); historyDispositions.clear();
                for (Map.Entry<UUID, String> entry : pulled.entrySet()) {
                    MarkerJournal.Entry local = known.entries().get(entry.getKey());
                    // Only keep a disposition for the version still held locally.
                    if (local != null && local.version == pulledVersions.get(entry.getKey()))
                        historyDispositions.put(entry.getKey(), entry.getValue());
                }
                historyRows(current, result, false, ""); } });
        } catch (Exception e) { rememberRevocation(current, e);
            Exception pullFailure = e;
            runLocal(() -> { if (session == current) { revoked = current.revocationSeen;
                    historyRows(current, result, false, safe(pullFailure)); emit(); } }); } });
    }); }

    /**
     * Numbers entries 1, 2, 3… in store order, then reverses them so the newest is first. A row
     * can be edited only when the session is writable and the entry is not retracted. Entries
     * without a pulled status show NOT CHECKED, and retracted ones show REMOVED.
     */
    private void historyRows(Session current, HistoryListener result, boolean loading, String status) {
        List<HistoryRow> rows = new ArrayList<>(); boolean write = auth.locallyCurrent(current.credential)
                && !current.revocationSeen && !revoked && !current.recovering; long number = 0L;
        for (MarkerJournal.Entry item : current.store.snapshot().entries().values()) {
            MarkerObservation observation = item.observation; number++;
            String disposition = item.retracted ? "REMOVED"
                    : historyDispositions.get(observation.id);
            if (disposition == null) disposition = "NOT CHECKED";
            rows.add(new HistoryRow(observation.id, current.detail.snapshot.name(observation.context.side),
                    observation.outcome.name().replace('_', ' '), disposition,
                    observation.creditedBall, number, item.retracted, write && !item.retracted));
        }
        Collections.reverse(rows); List<HistoryRow> output = Collections.unmodifiableList(rows);
        main.post(() -> { if (!closed) result.changed(output, loading, status); });
    }

    /**
     * Immutable row for the history list; number is the position in the journal, counting from 1.
     */
    public static final class HistoryRow {
        public final UUID id;
        public final String player;
        public final String outcome;
        public final String disposition;
        public final int ball;
        public final long number;
        public final boolean retracted;
        public final boolean editable;

        HistoryRow(UUID id, String player, String outcome, String disposition,
                   int ball, long number, boolean retracted, boolean editable) {
            this.id = id; this.player = player; this.outcome = outcome;
            this.disposition = disposition; this.ball = ball; this.number = number;
            this.retracted = retracted; this.editable = editable;
        }
    }

    /**
     * Runs on the network thread. After revocation it only saves that status. Otherwise it fetches
     * the live assignment, checks identity, recovers missing journal entries, and hands the detail
     * to the local thread. It then reports presence and delivers up to four pending operations,
     * stopping at the first failure.
     */
    private void poll() {
        Session current = session; if (closed || !foreground || current == null) return;
        try {
             if (current.revocationSeen) { files.revoke(current.credential, current.detail); return; }
            MarkerTransport.Credential network = networkCredential(current);
            org.json.JSONObject value = request(network, "GET",
                    "/v1/marker/assignments/" + current.detail.assignmentId, null);
            final MarkerWire.Detail live = MarkerWire.detail(value);
            // Presence is reported only while the server advertises presence version 1.
            current.presenceSupported = value.optInt("presenceVersion") == 1;
            if (!current.detail.assignmentId.equals(live.assignmentId)
                    || !current.detail.matchId.equals(live.matchId)
                    || current.detail.generation != live.generation
                    || !current.credential.node.equals(live.node))
                throw new IOException("Marker assignment changed. Saved entries are kept.");
            if (!"ACTIVE".equals(live.status)) markRevoked(current);
            // Recovery starts when the server holds a higher local sequence than the journal, and
            // continues on later polls until it completes; it runs here before the detail is
            // applied.
            if (!current.revocationSeen && (current.recovering
                    || live.lastLocalSequence > current.store.snapshot().lastLocalSequence())) {
                current.recovering = true; recover(current, live, network);
            }
            // The detail is applied only if the session and account are unchanged. An older
            // referee revision, or a different hash at the same revision, is refused so the last
            // confirmed context is kept.
            runLocal(() -> { if (session != current || !auth.stillCurrent(network)) return;
                if (live.context.refereeRevision < current.detail.context.refereeRevision)
                    throw new IOException(
                            "Marker server history is behind. Keeping the last confirmed context.");
                if (live.context.refereeRevision == current.detail.context.refereeRevision
                        && !live.context.refereeHash.equals(current.detail.context.refereeHash))
                    throw new IOException("Marker match history changed. Saved entries need review.");
                files.write(current.credential, new org.json.JSONObject().put("detail", value));
                // A new referee revision makes pulled review statuses stale, so they are cleared.
                boolean refereeChanged = live.context.refereeRevision != current.detail.context.refereeRevision;
                current.detail = live; current.wire = value; online = true; revoked = current.revocationSeen;
                rememberFrame(current, live);
                if (refereeChanged) historyDispositions.clear();
                // Move to a fresh draft only when no unsaved draft or correction is held.
                if (editingId == null && (draft == null || (draft.isEmpty()
                        && current.store.draft() == null))) {
                    draft = freshDraft(live.context); contextConfirmed = false;
                }
                // Transient notices are cleared once the server has answered; other messages stay.
                if (message.equals("SAVED") || message.startsWith("RECONNECTING")
                        || message.startsWith("Saved marker")) message = "";
                emit(); });
            // A status that turned non-ACTIVE in this poll stops presence and delivery.
            if (current.revocationSeen) return;
            if (current.presenceSupported && foreground && session == current && !closed) {
                sendPresence(current, true);
            }
            // At most four pending operations are delivered per poll.
            int sent = 0;
            for (MarkerOperation operation : current.store.pending(current.credential.savedScope)) {
                if (closed || session != current || !foreground) return;
                // The counter starts at 0, so operations 1 to 4 are sent and the fifth returns
                // until the next poll.
                if (sent++ >= 4) return;
                try {
                    MarkerDelivery previous = lastProblem(current, operation.operationId);
                    // An earlier failure marked non-retryable stops all delivery and flags the
                    // session for review.
                    if (previous != null && !previous.retryable) {
                        runLocal(() -> { if (session != current) return; review = true;
                            message = "A saved entry needs review (" + previous.errorCode
                                    + "). New entries stay on this device."; emit(); });
                        break;
                    }
                    org.json.JSONObject response = request(network, "POST",
                            "/v1/marker/assignments/" + current.detail.assignmentId + "/observations",
                            new org.json.JSONObject(operation.canonicalJson()));
                    // A reply that does not confirm this exact operation is recorded as
                    // non-retryable, so later polls stop at this operation.
                    if (!MarkerWire.exactAck(response, operation)) {
                        if (!auth.stillCurrent(network)) throw new IOException(
                                "The account session changed. Saved entries are kept.");
                        current.store.recordFailure(current.credential.savedScope, operation.operationId,
                                operation.sha256(), "ACK_MISMATCH", false);
                        throw new IOException(
                                "Server confirmation differs. Your original observation is retained.");
                    }
                    if (!auth.stillCurrent(network)) throw new IOException(
                            "The account session changed. Saved entries are kept.");
                    // The store must accept the server's digest, local sequence and sequence as
                    // the receipt for this operation.
                    if (!current.store.acknowledge(current.credential.savedScope, operation.operationId,
                            response.getString("requestDigest"), MarkerWire.number(
                                    response, "localSequence", 1L), MarkerWire.number(response, "sequence", 1L)))
                        throw new IOException("Server confirmation needs review.");
                    // Any status other than VALID flags the session for review while the entry
                    // stays in the journal.
                    boolean needsReview = !"VALID".equals(response.getJSONObject("disposition")
                            .getString("status"));
                    runLocal(() -> { if (session != current) return; if (needsReview) {
                                review = true; message =
                                        "An observation belongs to a changed referee action; it is kept for review.";
                            } emit(); });
                } catch (Exception deliveryFailure) {
                    // An account change is reported in place of the delivery error and nothing is
                    // recorded.
                    if (!auth.stillCurrent(network)) throw new IOException(
                            "Sign in again to synchronize. Your observations remain saved.");
                    String code = deliveryFailure instanceof MarkerTransport.Failure
                            ? ((MarkerTransport.Failure) deliveryFailure).code : "MARKER_NETWORK_ERROR";
                    boolean retryable = retryableDeliveryFailure(deliveryFailure);
                    MarkerDelivery previous = lastProblem(current, operation.operationId);
                    // An earlier non-retryable failure stays on record.
                    if (previous == null || previous.retryable) {
                        current.store.recordFailure(current.credential.savedScope, operation.operationId,
                                operation.sha256(), code, retryable);
                    }
                    throw deliveryFailure;
                }
            }
        } catch (Exception e) { rememberRevocation(current, e);
            runLocal(() -> { if (session != current) return; online = false;
                revoked = current.revocationSeen; message = safe(e); emit(); }); }
    }

    // Network errors, server errors, rate limits, auth failures and some 409 conflicts may be retried.
    private static boolean retryableDeliveryFailure(Exception error) {
        if (!(error instanceof MarkerTransport.Failure)) return true;
        MarkerTransport.Failure failure = (MarkerTransport.Failure) error;
        if (failure.status >= 500 || failure.status == 429 || failure.status == 401) return true;
        return failure.status == 409 && ("MARKER_CONTEXT_CHANGED".equals(failure.code)
                || "MARKER_ANCHOR_NOT_READY".equals(failure.code)
                || "MARKER_HISTORY_UNAVAILABLE".equals(failure.code));
    }

    /**
     * Finds the newest delivery record for the operation; an acknowledged one means there is no
     * problem.
     */
    private MarkerDelivery lastProblem(Session current, UUID operationId) {
        List<MarkerDelivery> deliveries = current.store.deliveries(current.credential.savedScope);
        for (int i = deliveries.size() - 1; i >= 0; i--)
            if (deliveries.get(i).operationId.equals(operationId))
                return deliveries.get(i).acknowledged ? null : deliveries.get(i);
        return null;
    }

    // Replays the server journal into the local store, page by page, in strict sequence order.
    private void recover(Session current, MarkerWire.Detail detail,
                         MarkerTransport.Credential network) throws Exception {
        runLocal(() -> { if (session == current) { message = "RESTORING SAVED OBSERVATIONS…"; emit(); } });
        long sequence = detail.sequence; String scope = current.credential.savedScope; long after = 0L;
        while (after < sequence) {
            // Checked before each page, so closing, leaving the foreground, a session switch or an
            // account change pauses recovery.
            if (closed || !foreground || session != current || !auth.stillCurrent(network))
                throw new IOException("Marker recovery paused. Original data is kept.");
            org.json.JSONObject page = request(network, "GET", "/v1/marker/assignments/"
                    + detail.assignmentId + "/journal?afterSequence=" + after
                    + "&limit=100&throughSequence=" + sequence, null);
            org.json.JSONObject assignment = page.getJSONObject("assignment");
            if (!detail.assignmentId.equals(MarkerWire.id(assignment, "id"))
                    || !detail.matchId.equals(MarkerWire.id(assignment, "matchId"))
                    || MarkerWire.number(assignment, "generation", 1L) != detail.generation
                    || MarkerWire.number(page, "throughSequence", 0L) != sequence)
                throw new IOException("Marker history identity differs. Original data is kept.");
            org.json.JSONArray operations = page.getJSONArray("operations");
            if (operations.length() == 0 || operations.length() > 100)
                throw new IOException("Marker history has an unexpected gap.");
            for (int i = 0; i < operations.length(); i++) {
                org.json.JSONObject item = operations.getJSONObject(i);
                long seq = MarkerWire.number(item, "sequence", 1L);
                MarkerOperation operation = MarkerWire.operation(item.getJSONObject("operation"));
                // Each row must be the next sequence within the total and belong to this
                // assignment, match and generation. Its digest must match, and its version must be
                // one past the expected version.
                if (seq != after + 1L || seq > sequence
                        || !detail.assignmentId.equals(operation.context.assignmentId)
                        || !detail.matchId.equals(operation.context.matchId)
                        || operation.context.generation != detail.generation
                        || !operation.sha256().equals(MarkerWire.text(item, "requestDigest", 64))
                        || MarkerWire.number(item, "version", 1L) != operation.expectedVersion + 1L)
                    throw new IOException("Marker history confirmation differs. Original data is kept.");
                MarkerDelivery prior = lastProblem(current, operation.operationId);
                // An operation with an earlier non-retryable delivery failure needs review before
                // recovery may continue.
                if (prior != null && !prior.retryable) throw new IOException(
                        "A prior marker confirmation mismatch needs review before history recovery.");
                if (!auth.stillCurrent(network)) throw new IOException(
                        "Marker recovery paused. Original data is kept.");
                MarkerJournal.Result result = current.store.submit(operation);
                // The store must accept the operation and reach the version the server holds.
                if (!result.accepted || result.version != operation.expectedVersion + 1L)
                    throw new IOException(
                            "Marker history conflicts with local observations. Both versions are retained.");
                if (!auth.stillCurrent(network)) throw new IOException(
                        "Marker recovery paused. Original data is kept.");
                if (!current.store.acknowledge(scope, operation.operationId, operation.sha256(),
                        operation.context.localSequence, seq)) throw new IOException("Marker history receipt differs.");
                after = seq;
            }
            // While rows remain, the next cursor must equal the last sequence read; on the last
            // page it must be null.
            if (after < sequence && (page.isNull("nextAfterSequence")
                    || MarkerWire.number(page, "nextAfterSequence", 1L) != after))
                throw new IOException("Marker history continuation differs.");
            if (after == sequence && !page.isNull("nextAfterSequence"))
                throw new IOException("Marker history completion differs.");
        }
        // Even a complete replay must bring the journal up to the server's local sequence before
        // editing resumes.
        if (current.store.snapshot().lastLocalSequence() < detail.lastLocalSequence)
            throw new IOException("Marker history has not finished restoring.");
        current.recovering = false;
        // The store's draft and correction are reloaded, since recovery may have changed the
        // journal they were based on.
        runLocal(() -> { if (session != current) return; draft = current.store.draft();
            editingId = current.store.editingId(); if (draft == null) draft = freshDraft(detail.context);
            message = ""; emit(); });
    }

    /**
     * Builds an immutable State from the current fields and posts it to the listener unless the
     * client has closed. With no session it carries the entry screen; with a session it carries
     * the match snapshot and input state.
     */
    private void emit() {
        if (closed) return;
        Session current = session; String label = auth.label(node); boolean identity = auth.signedIn(node);
        MarkerEntryView.State entry = null; MarkerView.Snapshot snapshot = null; MarkerView.MarkerUiState viewUi = null;
        if (current == null) {
            boolean validCode = true;
            try { MarkerInvite.normalizeCode(code); } catch (Exception ignored) { validCode = false; }
            // Without a signed-in account the entry screen always shows SIGN_IN, whatever the
            // stored stage is.
            entry = new MarkerEntryView.State(identity ? stage : MarkerEntryView.Stage.SIGN_IN, identity, label,
                    code, validCode, true, message, invitation, System.currentTimeMillis(),
                    cachedAccount("NL") || cachedAccount("RU"));
        } else {
            snapshot = current.detail.snapshot;
            boolean canWrite = auth.locallyCurrent(current.credential) && !current.revocationSeen
                    && !revoked && !current.recovering;
            MarkerJournal.Entry latest = null;
            // The last non-retracted entry in store order becomes the shortcut shown for editing.
            for (MarkerJournal.Entry item : current.store.snapshot().entries().values()) if (!item.retracted) latest = item;
            MarkerView.LastEntry last = latest == null ? null : new MarkerView.LastEntry(latest.observation.id,
                    snapshot.name(latest.observation.context.side) + " · " + latest.observation.outcome
                            .name().replace('_', ' '), canWrite, canWrite);
            // Precedence: REVOKED, then OFFLINE, then CORRECTION, then FINISHED, else LIVE.
            MarkerView.Connection state = current.revocationSeen || revoked
                    ? MarkerView.Connection.REVOKED : !online || !auth.signedIn(node)
                    ? MarkerView.Connection.OFFLINE
                    : editingId != null ? MarkerView.Connection.CORRECTION
                    : "FINISHED".equals(snapshot.status) ? MarkerView.Connection.FINISHED
                    : MarkerView.Connection.LIVE;
            // Flags a draft whose frame differs from the live frame, until that frame is
            // confirmed.
            boolean changed = draft != null && !draft.context.frameInstanceId
                    .equals(current.detail.context.frameInstanceId);
            // Saving needs a writable session, a committable draft and, for a correction, a
            // confirmed frame.
            viewUi = new MarkerView.MarkerUiState(draft, state, current.store.pending(
                    current.credential.savedScope).size(), message, canWrite, canWrite
                    && draft != null && draft.canCommit() && (editingId == null || contextConfirmed),
                    canWrite, busy, review, editingId, last, draftFrameLabel(current),
                    changed && !contextConfirmed, contextConfirmed);
        }
        State emitted = new State(node, label, identity, message, entry, snapshot, viewUi);
        main.post(() -> { if (!closed) listener.changed(emitted); });
    }

    /**
     * Each report carries the next presence sequence for this session's connection id; the reply
     * must echo the assignment and generation and advertise presence version 1.
     */
    private void sendPresence(Session current, boolean active) throws Exception {
        // Presence is only sent to servers that advertise presence version 1.
        if (current == null || !current.presenceSupported || current.revocationSeen) return;
        org.json.JSONObject response = request(networkCredential(current), "POST",
                "/v1/marker/assignments/" + current.detail.assignmentId + "/presence",
                new org.json.JSONObject().put("connectionId", current.connectionId)
                        .put("generation", current.detail.generation)
                        .put("sequence", current.presenceSequence.incrementAndGet())
                        .put("active", active));
        if (!current.detail.assignmentId.toString().equals(response.getString("assignmentId"))
                || current.detail.generation != response.getLong("generation")
                || response.optInt("presenceVersion") != 1) {
            throw new IOException("Statistics presence confirmation differs.");
        }
    }

    /**
     * Queued on the network thread with errors ignored; skipped once that executor is shut down.
     */
    private void leavePresence(Session current) {
        if (current == null || !current.presenceSupported || network.isShutdown()) return;
        network.execute(() -> { try { sendPresence(current, false); }
            catch (Exception ignored) { } });
    }

    /**
     * The live account for the session's server must be the same principal that opened it, and
     * still current.
     */
    private MarkerTransport.Credential networkCredential(Session current) throws IOException {
        MarkerTransport.Credential network = auth.current(current.credential.node);
        if (!samePrincipal(current.credential, network) || !auth.stillCurrent(network))
            throw new IOException("Sign in to the original marker account to synchronize. Saved notes are kept.");
        return network;
    }

    /**
     * Queues the inactive presence report, then clears the session and raises epoch, so replies
     * for it are dropped. The store is closed and the draft, correction, statuses and online flag
     * are reset.
     */
    private void releaseSession() throws Exception {
        Session current = session; leavePresence(current); session = null; epoch++;
        if (current != null) current.store.close();
        draft = null; editingId = null; editingVersion = 0L; contextConfirmed = false;
        historyDispositions.clear(); online = false;
    }

    @Override public void close() {
        // The presence report is queued before shutdown, which still runs tasks already queued.
        // Setting closed stops runLocal, emit and listener posts.
        if (closed) return; foreground = false; leavePresence(session); closed = true; epoch++; network.shutdown();
        // The store is closed on the local thread after tasks queued before it; then that executor
        // is shut down as well.
        local.execute(() -> { try {
            Session current = session; session = null; if (current != null) current.store.close();
        } catch (Exception ignored) { } });
        local.shutdown();
    }

    /**
     * Per-session state shared by both threads. The flags, detail and wire copy are volatile;
     * connectionId and the presence counter identify this session's presence reports.
     */
    private static final class Session {
        final String connectionId = UUID.randomUUID().toString(); final AtomicLong presenceSequence = new AtomicLong();
        volatile boolean presenceSupported, recovering, revocationSeen;
        final MarkerTransport.Credential credential;
        final MarkerStore store;
        volatile MarkerWire.Detail detail;
        volatile org.json.JSONObject wire;
        /**
         * Written by the local thread; -1 means no referee revision has been applied yet.
         */
        List<MarkerWire.FrameChoice> frames = Collections.emptyList(); long framesRevision = -1L;
        Session(MarkerTransport.Credential credential, MarkerStore store, MarkerWire.Detail detail,
                org.json.JSONObject wire) { this.credential = credential; this.store = store;
            this.detail = detail; this.wire = wire; }
    }
    /**
     * Immutable snapshot for the listener: entry is set only without a session, snapshot and ui
     * only with one.
     */
    public static final class State {
        public final String node, accountLabel, message; public final boolean signedIn;
        public final MarkerEntryView.State entry; public final MarkerView.Snapshot snapshot;
        public final MarkerView.MarkerUiState ui;
        State(String node, String label, boolean signedIn, String message,
              MarkerEntryView.State entry, MarkerView.Snapshot snapshot, MarkerView.MarkerUiState ui) {
            this.node = node; accountLabel = label; this.signedIn = signedIn; this.message = message;
            this.entry = entry; this.snapshot = snapshot; this.ui = ui;
        }
    }

    public static final class SavedSession {
        public final String node, playerOne, playerTwo, status;
        public final UUID assignmentId, matchId;
        public final boolean current;
        /**
         * Shows REVOKED when the detail says so, otherwise the match status from the snapshot.
         */
        SavedSession(MarkerWire.Detail value, boolean currentSession) {
            this(value.node, value.assignmentId, value.matchId, value.snapshot.name(0),
                    value.snapshot.name(1), !"REVOKED".equals(value.status)
                            ? value.snapshot.status : "REVOKED", currentSession);
        }

        SavedSession(String node, UUID assignmentId, UUID matchId, String playerOne,
                     String playerTwo, String status, boolean currentSession) {
            this.assignmentId = assignmentId; this.matchId = matchId; this.node = node;
            this.playerOne = playerOne; this.playerTwo = playerTwo; this.status = status;
            current = currentSession;
        }
    }

    /**
     * Always called on the main thread, and never after close.
     */
    public interface Listener { void changed(State state); }
}
