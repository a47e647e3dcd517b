/*
 * Keeps the marker settings of one open match in step with a statistics server: loading them,
 * creating invitations, choosing the statistics source and view, and revoking a marker assignment.
 * Public methods queue tasks through work() onto one worker thread, so tasks run one at a time and
 * change the private fields in order. After each task, emit() posts an immutable State snapshot to
 * the listener on the main looper. Each change is saved to a pending file with a random
 * operationId before it is sent, checked against the server's reply, then cleared and followed by
 * a reload. open() must succeed before any change is accepted, and close() stops later tasks and
 * callbacks.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Converts main-thread intent into one per-match ordered owner operation. */
public final class MarkerOwnerClient implements AutoCloseable {
  /**
   * Body of a queued task; any exception it throws becomes the user-facing message in work().
   */
  private interface Work { void run() throws Exception; }
  /**
   * Called on the main thread with each new snapshot, and only while the client is not closed.
   */
  public interface Listener { void changed(State state); }

  /**
   * Immutable snapshot built by emit(); the shorter constructors chain to the full one and fill in
   * defaults.
   */
  public static final class State {
    public final String node;
    public final UUID matchId;
    public final boolean busy;
    public final boolean loaded;
    public final String message;
    public final String source;
    public final long sourceVersion;
    public final UUID assignmentId;
    public final long generation;
    public final String assignmentStatus;
    public final String qr;
    public final String code;
    public final long expiresAtMs;
    /** Local authorized history says this person joined; it is not a current cloud record. */
    public final boolean markerJoined;
    public final boolean presenceKnown;
    public final boolean markerConnected;
    /** Comparable only on this device's SystemClock.elapsedRealtime scale. */
    public final long connectedUntilElapsed;
    /** Chosen server-backed statistics view. */
    public final String view;
    public final boolean viewSupported;
    /**
     * Needs all three conditions, so an expired lease reads as disconnected without a new load;
     * e.g. with connectedUntilElapsed 100000 and elapsedRealtime 105000 the result is false.
     */
    public boolean connected() {
      return presenceKnown && markerConnected && SystemClock.elapsedRealtime() < connectedUntilElapsed;
    }

    /**
     * Treats the marker as joined exactly when an assignment id is present.
     */
    State(String node, UUID matchId, boolean busy, boolean loaded, String message,
          String source, long sourceVersion, UUID assignmentId, long generation,
          String assignmentStatus, String qr, String code, long expiresAtMs) {
      this(node, matchId, busy, loaded, message, source, sourceVersion, assignmentId,
              generation, assignmentStatus, qr, code, expiresAtMs, assignmentId != null);
    }

    /**
     * Presence is unknown and disconnected, with no lease.
     */
    State(String node, UUID matchId, boolean busy, boolean loaded, String message,
          String source, long sourceVersion, UUID assignmentId, long generation,
          String assignmentStatus, String qr, String code, long expiresAtMs,
          boolean markerJoined) {
      this(node, matchId, busy, loaded, message, source, sourceVersion, assignmentId,
              generation, assignmentStatus, qr, code, expiresAtMs, markerJoined,
              false, false, 0L);
    }

    /**
     * Derives the view from the source: "MARKER" gives "MARKER", any other value, null included,
     * gives "SOURCE"; views are marked unsupported.
     */
    State(String node, UUID matchId, boolean busy, boolean loaded, String message,
          String source, long sourceVersion, UUID assignmentId, long generation,
          String assignmentStatus, String qr, String code, long expiresAtMs,
          boolean markerJoined, boolean presenceKnown, boolean markerConnected,
          long connectedUntilElapsed) {
      this(node, matchId, busy, loaded, message, source, sourceVersion, assignmentId,
              generation, assignmentStatus, qr, code, expiresAtMs, markerJoined,
              presenceKnown, markerConnected, connectedUntilElapsed,
              !"MARKER".equals(source) ? "SOURCE" : "MARKER", false);
    }

    State(String node, UUID matchId, boolean busy, boolean loaded, String message,
          String source, long sourceVersion, UUID assignmentId, long generation,
          String assignmentStatus, String qr, String code, long expiresAtMs,
          boolean markerJoined, boolean presenceKnown, boolean markerConnected,
          long connectedUntilElapsed, String view, boolean viewSupported) {
      this.node = node;
      this.matchId = matchId;
      this.busy = busy;
      this.loaded = loaded;
      this.message = message;
      this.source = source;
      this.sourceVersion = sourceVersion;
      this.assignmentId = assignmentId;
      this.generation = generation;
      this.assignmentStatus = assignmentStatus;
      this.qr = qr;
      this.code = code;
      this.expiresAtMs = expiresAtMs;
      this.markerJoined = markerJoined;
      this.presenceKnown = presenceKnown;
      this.markerConnected = markerConnected;
      this.connectedUntilElapsed = connectedUntilElapsed;
      this.view = view;
      this.viewSupported = viewSupported;
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread runs every task in submission order, which is what lets the unsynchronized fields
   * below be changed without locks; being a daemon, it does not hold the JVM open.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "marker-owner");
    t.setDaemon(true);
    return t;
  });
  private final Context app;
  private final MarkerAccountAuthorization auth;
  private final MarkerTransport transport;
  private final Listener listener;

  /**
   * Volatile because close() sets it on the caller's thread while the worker and the posted
   * callbacks read it.
   */
  private volatile boolean closed;
  private boolean busy;
  private boolean loaded;
  private boolean markerJoined;
  private boolean presenceKnown;
  private boolean markerConnected;
  private long connectedUntilElapsed;
  /**
   * Credential under which the join history and connection claim were last read; emit() shows them
   * only while it is still current.
   */
  private MarkerTransport.Credential joinedCredential;
  // Earliest wall-clock time for the next automatic invitation renewal.
  private long nextRenewElapsed;
  private UUID matchId;
  private String node;
  /**
   * The initial values match what open() resets them to.
   */
  private String source = "AUTOMATIC";
  private long sourceVersion;
  private String view = "SOURCE";
  private boolean viewSupported;
  private UUID assignmentId;
  private long generation;
  private String assignmentStatus = "";
  private String qr = "";
  private String code = "";
  private long expiresAt;
  private String message = "";

  /**
   * Builds the authorization helper and transport from the application context; a failure to read
   * the package version code becomes an IllegalStateException.
   */
  public MarkerOwnerClient(Context context, Listener listener) {
    app = context.getApplicationContext();
    this.listener = listener;
    auth = new MarkerAccountAuthorization(app);
    int version;
    try {
      version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    } catch (Exception e) { throw new IllegalStateException("App version unavailable."); }
    transport = new MarkerTransport(auth, version);
  }

  /**
   * closed is checked both when queuing and when the task starts, so tasks queued before close()
   * do nothing; busy is set and emitted before the task and cleared in finally, so it ends false
   * even when the task throws.
   */
  private void work(Work task) {
    if (closed) return;
    worker.execute(() -> {
      if (closed) return;
      busy = true;
      emit();
      try {
        task.run();
        message = "";
      } catch (Exception e) {
        // Drop the connection claim when the account changed or the server refused access.
        if (joinedCredential == null || !auth.stillCurrent(joinedCredential)
                || e instanceof MarkerTransport.Failure
                && (((MarkerTransport.Failure) e).status == 401
                || ((MarkerTransport.Failure) e).status == 403
                || ((MarkerTransport.Failure) e).status == 404
                || ((MarkerTransport.Failure) e).status == 410)) {
          markerConnected = false;
          connectedUntilElapsed = 0L;
        }
        // A server Failure shows its own message, other IOExceptions go through UserFacingError,
        // and anything else, such as an IllegalArgumentException or a JSON error, shows the fixed
        // text.
        message = e instanceof MarkerTransport.Failure
                ? UserFacingError.display(e.getMessage())
                : e instanceof IOException ? UserFacingError.message(e)
                : "Marker settings could not be refreshed. Your match is unchanged.";
      } finally {
        busy = false;
        emit();
      }
    });
  }

  /** Switches to the selected match and clears the previous match's state. */
  public void open(String requestedNode, UUID id) {
    MarkerInvite.origin(requestedNode);
    // Runs on the caller's thread, so a missing id throws at once instead of becoming a worker
    // message.
    if (id == null) throw new IllegalArgumentException("Match required.");
    work(() -> {
      // All per-match state is reset inside the task so that tasks still queued for the previous
      // match run before the switch.
      node = requestedNode;
      matchId = id;
      loaded = false;
      source = "AUTOMATIC";
      sourceVersion = 0L;
      view = "SOURCE";
      viewSupported = false;
      assignmentId = null;
      assignmentStatus = "";
      qr = "";
      code = "";
      expiresAt = 0L;
      markerJoined = false;
      presenceKnown = false;
      markerConnected = false;
      connectedUntilElapsed = 0L;
      // Cleared first, so if the cached lookup throws, no credential is kept and markerJoined
      // stays false.
      joinedCredential = null;
      // Show this account's locally recorded join history until the server answers.
      try {
        joinedCredential = auth.cached(requestedNode);
        markerJoined = app.getSharedPreferences("marker-owner-history131", Context.MODE_PRIVATE)
                .getBoolean(joinedKey(joinedCredential), false);
      } catch (IOException ignored) {}
      // Emitting before load() lets the listener show the cleared state and local history while
      // the request runs.
      emit();
      load();
    });
  }

  /**
   * Hashes node, account and the currently open match, so join history is kept per account and
   * match.
   */
  private String joinedKey(MarkerTransport.Credential credential) {
    return MarkerCodec.sha256(credential.node + "\n" + credential.accountId + "\n" + matchId);
  }

  public void refresh() { work(this::load); }

  private void load() throws Exception { load(false); }

  /**
   * Fetches the match, confirms the account and match id, follows at most one statistics-node
   * redirect, then updates source, view, assignment, invitation, join history and presence. Fields
   * are assigned step by step, so a throw part way leaves the earlier ones updated, and loaded is
   * set only at the end.
   */
  private void load(boolean redirected) throws Exception {
    // Nothing is loaded before open() has set a match.
    if (matchId == null) return;
    MarkerTransport.Credential credential = auth.current(node);
    JSONObject response = transport.request(credential, "GET",
            "/v1/marker/matches/" + matchId, null);
    if (!auth.stillCurrent(credential)) throw new IOException(
            "Account changed. Refresh statistics settings with your account.");
    if (!MarkerWire.id(response, "matchId").equals(matchId))
      throw new IOException("Marker settings belong to another match.");
    // A null or missing statisticsNode keeps the current node; an empty string is also treated as
    // no redirect by the next check.
    String effectiveNode = response.isNull("statisticsNode") ? node
            : response.optString("statisticsNode", node);
    if (!effectiveNode.isEmpty() && !effectiveNode.equals(node)) {
      // Follow one redirect to the node that owns the statistics; a second one is an error.
      if (redirected) throw new IOException("Statistics servers disagree on the assignment. Saved settings are kept.");
      MarkerInvite.origin(effectiveNode);
      // Obtains a credential for the new node before node is reassigned, so a throw here leaves
      // node unchanged.
      auth.current(effectiveNode);
      node = effectiveNode;
      // The recursive call passes true, so a second redirect throws instead of looping.
      load(true);
      return;
    }
    // The remaining lease from the server's clock is capped and mapped onto elapsedRealtime.
    boolean presenceVersioned = response.optInt("presenceVersion") == 1;
    // The connected flag counts only when presenceVersion is exactly 1.
    boolean reportedConnected = presenceVersioned && response.optBoolean("connected", false);
    long localNow = SystemClock.elapsedRealtime();
    // Example: leaseUntilMs 50000 and serverTimeMs 41000 give 9000 ms; a difference of 20000 is
    // capped to 12000, and a negative one, or both fields missing, gives 0.
    long remainingMs = Math.max(0L, Math.min(12000L,
            response.optLong("leaseUntilMs", 0L) - response.optLong("serverTimeMs", 0L)));

    JSONObject source = response.getJSONObject("statisticsSource");
    String selected = MarkerWire.text(source, "source", 16);
    // matches() needs the whole string to equal one of the two values.
    if (!selected.matches("AUTOMATIC|MARKER"))
      throw new IOException("Unknown statistics source.");
    long selectedVersion = MarkerWire.number(source, "version", 0L);
    JSONObject selectedView = response.optJSONObject("statisticsView");
    // The checked display view is stored in view, and views count as supported only when the
    // response has a statisticsView object.
    String selectedDisplayView = MarkerStatisticsSelection.checkedView(
            selectedView, selected, selectedVersion);
    this.source = selected;
    sourceVersion = selectedVersion;
    this.view = selectedDisplayView;
    this.viewSupported = selectedView != null;

    JSONObject assignment = response.optJSONObject("assignment");
    // With no assignment, the id, generation and status are cleared, so revoke() later has nothing
    // to send.
    if (assignment == null) {
      assignmentId = null;
      generation = 0;
      assignmentStatus = "";
    } else {
      // The assignment must name this match and the current, possibly redirected, node.
      if (!MarkerWire.id(assignment, "matchId").equals(matchId)
              || !node.equals(MarkerWire.text(assignment, "node", 2)))
        throw new IOException("Marker assignment differs.");
      assignmentId = MarkerWire.id(assignment, "id");
      generation = MarkerWire.number(assignment, "generation", 1);
      assignmentStatus = MarkerWire.text(assignment, "status", 16);
    }
    JSONObject pendingInvite = response.optJSONObject("invite");
    boolean inviteConsumed = false;
    if (pendingInvite != null) {
      if (!matchId.equals(MarkerWire.id(pendingInvite, "matchId"))
              || !node.equals(MarkerWire.text(pendingInvite, "node", 2)))
        throw new IOException("Marker invitation differs.");
      // A consumed invitation counts as a join even before an assignment appears.
      inviteConsumed = MarkerWire.bool(pendingInvite, "consumed");
    }
    joinedCredential = credential;
    // Once a marker has joined, remember it locally for this account and match.
    boolean alreadyJoined = app.getSharedPreferences("marker-owner-history131", Context.MODE_PRIVATE)
            .getBoolean(joinedKey(credential), false);
    // Join history is sticky: once recorded for this account and match, it stays true even if the
    // server stops reporting it.
    markerJoined = alreadyJoined || assignmentId != null || inviteConsumed
            || response.optBoolean("markerJoined", false);
    // Writes only on the first join; commit() is synchronous, and if it fails the load throws, so
    // loaded is not set.
    if (markerJoined && !alreadyJoined && !app.getSharedPreferences("marker-owner-history131", Context.MODE_PRIVATE)
            .edit().putBoolean(joinedKey(credential), true).commit())
      throw new IOException("Could not save statistics availability. Refresh to retry.");
    presenceKnown = presenceVersioned;
    // A connection is only believed while the assignment is ACTIVE.
    markerConnected = reportedConnected && "ACTIVE".equals(assignmentStatus);
    if (!markerConnected) connectedUntilElapsed = 0L;
    else connectedUntilElapsed = localNow + remainingMs;
    // An active assignment means the invitation was used, so its QR, code and expiry are hidden.
    if ("ACTIVE".equals(assignmentStatus)) {
      qr = "";
      code = "";
      expiresAt = 0;
    }
    loaded = true;
  }

  /**
   * Creates a fresh same-match invitation after the previous one has expired,
   * at most once every ten seconds and only while no assignment is active.
   */
  public void renewExpiredInvitation() {
    // Compared with the wall clock because expiresAt is a server millisecond timestamp; e.g.
    // expiresAt 1000, now 1500 and nextRenewElapsed 0 renew, and the next renewal waits until
    // 11500.
    long now = System.currentTimeMillis();
    if (closed || busy || !loaded || "ACTIVE".equals(assignmentStatus)
            || expiresAt <= 0 || now < expiresAt || now < nextRenewElapsed) return;
    // Set before queuing, so calls within ten seconds do nothing even if the invitation request
    // fails.
    nextRenewElapsed = now + 10_000L;
    createInvite();
  }

  public void createInvite() {
    work(() -> {
      requireOpen();
      // The body carries only the match id; mutate() adds the operationId.
      mutate("/v1/marker/invites", new JSONObject().put("matchId", matchId.toString()));
    });
  }

  public void chooseSource(String selected) {
    work(() -> {
      requireOpen();
      // Checked inside the task, so an unknown value is reported through message rather than
      // thrown to the caller.
      if (!"AUTOMATIC".equals(selected) && !"MARKER".equals(selected))
        throw new IllegalArgumentException("Unknown source.");
      // Sends the last loaded version; sendPending() requires the reply to carry that version plus
      // one.
      mutate("/v1/marker/matches/" + matchId + "/source", new JSONObject()
              .put("source", selected)
              .put("expectedVersion", sourceVersion));
    });
  }

  public void chooseView(String requestedView) {
    work(() -> {
      requireOpen();
      mutate("/v1/marker/matches/" + matchId + "/source",
              viewRequest(requestedView, viewSupported, sourceVersion));
    });
  }

  /**
   * AUTO and SOURCE map to source AUTOMATIC and MARKER maps to MARKER; view is sent only when
   * supported. E.g. ("AUTO", true, 4) gives source AUTOMATIC, expectedVersion 4, view AUTO, while
   * ("AUTO", false, 4) throws.
   */
  static JSONObject viewRequest(String requestedView, boolean supported, long expectedVersion)
          throws Exception {
    if (requestedView == null || !requestedView.matches("AUTO|SOURCE|MARKER"))
      throw new IllegalArgumentException("Unknown statistics view.");
    if ("AUTO".equals(requestedView) && !supported)
      throw new IOException("Combined statistics are not available on this server yet.");
    JSONObject request = new JSONObject()
            .put("source", !"MARKER".equals(requestedView) ? "AUTOMATIC" : "MARKER")
            .put("expectedVersion", expectedVersion);
    if (supported) request.put("view", requestedView);
    return request;
  }

  /**
   * Applies only when a view was requested: the reply must carry a statisticsView whose checked
   * view equals the requested one.
   */
  static void validateViewAcknowledgement(JSONObject request, JSONObject response)
          throws Exception {
    if (request.has("view") && (response.optJSONObject("statisticsView") == null
            || !request.getString("view").equals(MarkerStatisticsSelection.checkedView(
            response.getJSONObject("statisticsView"), response.getString("source"),
            MarkerWire.number(response, "version", 1))))) {
      throw new IOException("Statistics view confirmation differs.");
    }
  }

  public void revoke() {
    work(() -> {
      requireOpen();
      // Without an assignment the task ends with no request and counts as a success.
      if (assignmentId == null) return;
      mutate("/v1/marker/assignments/" + assignmentId + "/revoke",
              new JSONObject().put("expectedGeneration", generation));
    });
  }

  /**
   * Resends any saved action with its original operationId; before a first load it only loads.
   */
  public void retry() {
    work(() -> {
      if (!loaded) { load(); return; }
      requireOpen();
      MarkerTransport.Credential credential = auth.current(node);
      JSONObject pending = readPending(credential);
      if (pending == null) {
        // Nothing is waiting for confirmation; reload the server's current state.
        load();
        return;
      }
      sendPending(credential, pending);
    });
  }

  /** Retries only a saved statistics-source action, otherwise reloads the server's choice. */
  public void retrySource() {
    work(() -> {
      if (!loaded) { load(); return; }
      requireOpen();
      MarkerTransport.Credential credential = auth.current(node);
      JSONObject pending = readPending(credential);
      // Only a saved source action is resent here; any other saved action stays on disk and the
      // state is reloaded.
      if (pending == null || !("/v1/marker/matches/" + matchId + "/source")
              .equals(pending.optString("path"))) {
        load();
        return;
      }
      sendPending(credential, pending);
    });
  }

  private void requireOpen() throws IOException {
    if (matchId == null || node == null || !loaded)
      throw new IOException("Refresh the match's statistics settings before changing them.");
  }

  /**
   * If an action is already saved, the new request must have the same path and the same body apart
   * from operationId, and then the saved one is resent unchanged; any other request is refused
   * until Retry. Otherwise a fresh operationId is added and the action is saved before sending, so
   * a failed send can be retried.
   */
  private void mutate(String path, JSONObject body) throws Exception {
    MarkerTransport.Credential credential = auth.current(node);
    JSONObject pending = readPending(credential);
    if (pending != null) {
      // Copies through toString so removing operationId leaves the saved object intact for
      // sending.
      JSONObject withoutOperation = new JSONObject(pending.getJSONObject("body").toString());
      withoutOperation.remove("operationId");
      if (!path.equals(pending.getString("path")) || !sameBody(withoutOperation, body)) {
        throw new IOException("The previous statistics action is awaiting confirmation. Use Retry first.");
      }
    } else {
      body.put("operationId", UUID.randomUUID().toString());
      pending = new JSONObject()
              .put("node", node)
              .put("matchId", matchId.toString())
              .put("path", path)
              .put("body", body);
      writePending(credential, pending);
    }
    sendPending(credential, pending);
  }

  /**
   * Equal when both have the same number of keys and each key of first has an Objects.equals value
   * in second.
   */
  private static boolean sameBody(JSONObject first, JSONObject second) {
    if (first.length() != second.length()) return false;
    Iterator<String> keys = first.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (!Objects.equals(first.opt(key), second.opt(key))) return false;
    }
    return true;
  }

  private void sendPending(MarkerTransport.Credential credential, JSONObject pending) throws Exception {
    // The saved action must name the currently open node and match.
    if (!node.equals(pending.getString("node"))
            || !matchId.equals(MarkerWire.id(pending, "matchId"))) {
      throw new IOException("Saved statistics action needs review.");
    }
    String path = pending.getString("path");
    JSONObject body = pending.getJSONObject("body");
    JSONObject response;
    try {
      response = transport.request(credential, "POST", path, body);
    } catch (MarkerTransport.Failure failure) {
      if (!auth.stillCurrent(credential))
        throw new IOException("Account changed. Statistics confirmation is retained for retry.");
      // The server rejected this saved action, so it is dropped.
      if (failure.status == 400 || failure.status == 403 || failure.status == 404
              || failure.status == 409 || failure.status == 410)
        writePending(credential, null);
      throw failure;
    }
    if (!auth.stillCurrent(credential))
      throw new IOException("Account changed. Statistics confirmation is retained for retry.");
    if (path.equals("/v1/marker/invites")) {
      JSONObject invite = response.getJSONObject("invite");
      // The QR must parse, name the current node, and carry the same invitation id as the reply;
      // expiresAt later drives renewExpiredInvitation().
      MarkerInvite parsed = MarkerInvite.parse(invite.getString("qr"));
      if (!matchId.equals(MarkerWire.id(invite, "matchId"))
              || !node.equals(parsed.node) || !parsed.inviteId.equals(MarkerWire.id(invite, "id").toString()))
        throw new IOException("Unexpected marker invitation.");
      qr = parsed.qrText();
      code = MarkerInvite.normalizeCode(invite.getString("code"));
      expiresAt = MarkerWire.number(invite, "expiresAtMs", 1);
    } else if (path.endsWith("/source")) {
      // The reply must confirm the sent source at the next version, e.g. expectedVersion 4 must
      // come back as version 5.
      if (!matchId.equals(MarkerWire.id(response, "matchId"))
              || !body.getString("source").equals(response.getString("source"))
              || MarkerWire.number(response, "version", 1)
              != MarkerWire.number(body, "expectedVersion", 0) + 1) {
        throw new IOException("Statistics source confirmation differs.");
      }
      validateViewAcknowledgement(body, response);
    } else if (path.endsWith("/revoke")) {
      JSONObject assignment = response.getJSONObject("assignment");
      // Reads the assignment id from the path between the route prefix and "/revoke".
      UUID confirmed = UUID.fromString(path.substring(("/v1/marker/assignments/").length(),
              path.length() - "/revoke".length()));
      if (!confirmed.equals(MarkerWire.id(assignment, "id"))
              || !matchId.equals(MarkerWire.id(assignment, "matchId"))
              || !node.equals(MarkerWire.text(assignment, "node", 2))
              || MarkerWire.number(assignment, "generation", 1)
              != MarkerWire.number(body, "expectedGeneration", 1)
              || !"REVOKED".equals(assignment.getString("status"))) {
        throw new IOException("Marker removal confirmation differs.");
      }
      // A confirmed revocation drops the connection claim at once, before the reload.
      markerConnected = false;
      connectedUntilElapsed = 0L;
    } else throw new IOException("Unexpected statistics route.");
    if (!auth.stillCurrent(credential))
      throw new IOException("Account changed. Statistics confirmation is retained for retry.");
    // The saved action is cleared before reloading, so a failing reload only reports a message and
    // does not resend.
    writePending(credential, null);
    load();
  }

  /**
   * The directory is keyed by a hash of node, account and device, and the file by match id, so at
   * most one saved action exists per account, device and match.
   */
  private AtomicFile pendingFile(MarkerTransport.Credential credential) throws IOException {
    String key = MarkerCodec.sha256(credential.node + "\n" + credential.accountId + "\n"
            + credential.deviceId);
    File directory = new File(app.getFilesDir(), "marker-owner127/" + key);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not save statistics controls.");
    return new AtomicFile(new File(directory, matchId + ".json"));
  }

  private JSONObject readPending(MarkerTransport.Credential credential) throws Exception {
    // Reads at most 32 KiB; an empty object, which writePending(null) writes, means nothing is
    // pending.
    JSONObject root = MarkerLocalState.readJson(pendingFile(credential), 32 * 1024);
    return root.length() == 0 ? null : root;
  }

  /**
   * AtomicFile replaces the file only on finishWrite; failWrite discards a partial write and the
   * error is rethrown.
   */
  private void writePending(MarkerTransport.Credential credential, JSONObject pending) throws Exception {
    AtomicFile file = pendingFile(credential);
    FileOutputStream out = null;
    try {
      out = file.startWrite();
      out.write((pending == null ? "{}" : pending.toString()).getBytes(StandardCharsets.UTF_8));
      file.finishWrite(out);
    } catch (Exception e) {
      if (out != null) file.failWrite(out);
      throw e;
    }
  }

  private void emit() {
    // Nothing is emitted before open() has set both node and match.
    if (closed || node == null || matchId == null) return;
    // The join flag needs the credential to be locally current, and the connection flag needs
    // stillCurrent.
    boolean joined = markerJoined && auth.locallyCurrent(joinedCredential);
    boolean connected = markerConnected && auth.stillCurrent(joinedCredential);
    State state = new State(node, matchId, busy, loaded, message, source, sourceVersion,
            assignmentId, generation, assignmentStatus, qr, code, expiresAt, joined,
            presenceKnown, connected, connectedUntilElapsed,
            view, viewSupported);
    // closed is checked again on the main thread, so no callback runs after close() even if it was
    // already posted.
    main.post(() -> { if (!closed) listener.changed(state); });
  }

  @Override
  public void close() {
    closed = true;
    // Queued tasks still run, but each returns at once because closed is set; a task already
    // running finishes.
    worker.shutdown();
  }
}
