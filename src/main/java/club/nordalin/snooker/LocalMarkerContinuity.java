/*
 * Checks and recovers per-match marker journals tied to an account binding. binding reads and
 * validates the stored binding for a match, key hashes its initial origin, account and device into
 * a per-owner directory name, and requireDrained refuses to close a match whose journal exists
 * unless it has one finished pad, sealed locally and reported as uploaded. upload signs a body
 * into an envelope and posts it, stores any receipt the server returns, and on a repair request
 * sends back the matching saved receipt with a signed proof, posting at most four times. Seals
 * live in private shared preferences and receipts in atomic files under the no-backup directory.
 */
package club.nordalin.snooker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/** Account-scoped local marker journal checks and remote marker-head recovery. */
final class LocalMarkerContinuity {
  private LocalMarkerContinuity() {}

  /**
   * Joins ticketId, ownerNode, epoch and the session name with dots, e.g. ticket T, node N, epoch
   * 3 and session S give "T.N.3.S"; a null binding yields the empty string and a missing field
   * becomes an IOException.
   */
  static String checkpoint(JSONObject binding, String sessionName) throws IOException {
    try {
      return binding == null
          ? ""
          : binding.getString("ticketId") + "." + binding.getString("ownerNode")
              + "." + binding.getLong("epoch") + "." + sessionName;
    } catch (Exception e) {
      throw new IOException("Could not read the prepared marker session.", e);
    }
  }

  static boolean sealed(android.content.Context context, String checkpoint) {
    return context.getSharedPreferences("marker-witness-v1", android.content.Context.MODE_PRIVATE)
        .getBoolean(checkpoint, false);
  }

  /**
   * commit writes synchronously and reports failure, which becomes an IOException so the caller
   * does not go on with an unsaved seal.
   */
  static void seal(android.content.Context context, String checkpoint) throws IOException {
    if (!context.getSharedPreferences("marker-witness-v1", android.content.Context.MODE_PRIVATE)
        .edit().putBoolean(checkpoint, true).commit())
      throw new IOException("Could not save the marker checkpoint.");
  }

  static void requireDrained(CloudSync sync, String matchId) throws Exception {
    JSONObject binding = binding(sync, matchId);
    // Without a stored binding the journal cannot be located, so closing is refused rather than
    // allowed.
    if (binding == null) throw new IOException("Confirm the prepared match before closing its marker session.");
    checkDirectory(sync.markerApplicationContext(), matchId, binding);
  }

  /**
   * Rebuilds a binding from a remote head instead of local state: the ticket payload must name
   * this match and the head's ticket id, and the initial node must equal the node derived from the
   * initial origin; the initial device id is looked up under that node.
   */
  static void requireDrained(CloudSync sync, String matchId, JSONObject head)
      throws Exception {
    if (head == null || !head.has("ticket"))
      throw new IOException("Missing saved match reservation.");
    JSONObject payload = new JSONObject(new String(
        QuotaIdentity.decode(head.getJSONObject("ticket").getString("payload")),
        java.nio.charset.StandardCharsets.UTF_8));
    if (!matchId.equals(payload.getString("matchId"))
        || !head.getString("ticketId").equals(payload.getString("ticketId")))
      throw new IOException("Saved match reservation differs.");
    String node = head.getString("initialNode");
    String origin = head.getString("initialOrigin");
    if (!node.equals(TrustedOrigins.node(origin))) throw new IOException("Saved marker node differs.");
    JSONObject binding = new JSONObject()
        .put("initialOrigin", origin)
        .put("initialAccountId", head.getString("initialAccountId"))
        .put("initialDeviceId", head.getJSONObject("devices").getString(node))
        .put("ownerNode", head.getString("node"))
        .put("ticketId", head.getString("ticketId"))
        .put("epoch", head.getLong("epoch"));
    checkDirectory(sync.markerApplicationContext(), matchId, binding);
  }

  private static void checkDirectory(android.content.Context context, String matchId, JSONObject binding) throws Exception {
    // The directory name is key over the binding's initial origin, account and device with an
    // empty installation key.
    File dir = new File(new File(new File(context.getFilesDir(),
        "marker-head184"), key(binding, "", "", "", "")), matchId);
    // No journal directory means nothing is waiting, so the check passes.
    if (!dir.exists()) return;
    // listFiles returns null on an I/O error, which is treated as unverifiable rather than empty.
    File[] pads = dir.listFiles((file, name) -> name.endsWith(".pad") || name.endsWith(".pad.pending"));
    if (pads == null) throw new IOException("Could not verify saved marker entries.");
    // With no pad, a leftover pending anchors file still blocks closing.
    if (pads.length == 0) {
      if (new File(dir, "anchors-pending.json").exists())
        throw new IOException("The saved marker journal needs review.");
      return;
    }
    // Exactly one finished pad is required; a pending file or several pads means saving is still
    // in progress.
    if (pads.length != 1 || !pads[0].getName().endsWith(".pad"))
      throw new IOException("Finish saving marker entries before closing this match.");
    // The pad id is the file name minus ".pad", e.g. "abc.pad" gives "abc", and it names the seal
    // checkpoint.
    String padId = pads[0].getName().substring(0, pads[0].getName().length() - 4);
    if (!sealed(context, checkpoint(binding, padId)))
      throw new IOException("Waiting for the marker server receipt.");
    // When liveDrained returns null, the pad itself is opened and counts as drained when its cloud
    // sequence equals its snapshot sequence.
    Boolean state = LocalMarkerHead.liveDrained(dir);
    if (state == null) {
      try (MarkerPadStore store = new MarkerPadStore(pads[0].toPath(), UUID.fromString(matchId),
          UUID.fromString(padId), 1L, null)) {
        state = store.cloudSequence() == store.snapshot().sequence();
      }
    }
    // Both false and null count as not drained.
    if (!Boolean.TRUE.equals(state))
      throw new IOException("Waiting for saved marker entries to reach the server.");
  }

  static JSONObject binding(CloudSync sync, String matchId) throws IOException {
    try {
      // Null means the match is not prepared; every failed check, including a malformed initial
      // device UUID or a missing field, is rethrown below under one message. The binding must
      // match this authorized account's match, device and owner node and have a non-empty initial
      // node.
      if (matchId == null || matchId.isEmpty()) return null;
      JSONObject binding = sync.markerContinuity(matchId);
      if (binding == null) return null;
      SyncStore.Config config = sync.store.config();
      if (!config.cachedAccountAuthorized() || !matchId.equals(binding.getString("matchId"))
          || !config.deviceId.equals(binding.getString("ownerDeviceId"))
          || !TrustedOrigins.node(config.origin).equals(binding.getString("ownerNode"))
          || TrustedOrigins.node(binding.getString("initialOrigin")).isEmpty())
        throw new IOException("The prepared marker link changed.");
      UUID.fromString(binding.getString("initialDeviceId"));
      if (binding.getString("initialAccountId").isEmpty())
        throw new IOException("Missing initial marker account.");
      return binding;
    } catch (Exception e) {
      throw new IOException("Confirm the prepared match on its controlling device.", e);
    }
  }

  static String key(JSONObject binding, String accountScope, String accountId,
      String deviceId, String installationKey) throws IOException {
    try {
      // A binding's initial origin, account and device replace the passed values while
      // installationKey is kept; the four parts are newline-joined and hashed, so the name changes
      // when any of them does.
      if (binding != null) {
        accountScope = binding.getString("initialOrigin");
        accountId = binding.getString("initialAccountId");
        deviceId = binding.getString("initialDeviceId");
      }
      return MarkerCodec.sha256(accountScope + "\n" + accountId + "\n" + deviceId
          + "\n" + installationKey);
    } catch (Exception e) {
      throw new IOException("Saved marker owner could not be verified.", e);
    }
  }

  /**
   * Without a binding the credential's saved scope, account and device name the directory; with
   * one, it resolves to the same path checkDirectory uses.
   */
  static File directory(android.content.Context context,
      MarkerTransport.Credential credential, JSONObject binding, String matchId) throws IOException {
    return new File(new File(new File(context.getFilesDir(), "marker-head184"),
        key(binding, credential.savedScope, credential.accountId,
            credential.deviceId, "")), matchId);
  }

  static File[] directories(android.content.Context context, CloudSync sync,
      MarkerTransport.Credential credential, File[] registered) throws IOException {
    // The bound match's directory is added when it exists and is not listed; with no binding the
    // registered array is returned unchanged, possibly null.
    String matchId = sync.store.currentId();
    JSONObject binding = binding(sync, matchId);
    if (binding == null) return registered;
    File binding184 = directory(context, credential, binding, matchId);
    ArrayList<File> dirs = new ArrayList<>();
    if (registered != null) dirs.addAll(Arrays.asList(registered));
    if (binding184.isDirectory() && !dirs.contains(binding184)) dirs.add(binding184);
    return dirs.toArray(new File[0]);
  }

  static JSONObject envelope(CloudSync sync, JSONObject binding, String bodyJson) throws Exception {
    String ownerNode = binding.getString("ownerNode");
    String ticketId = binding.getString("ticketId");
    long epoch = binding.getLong("epoch");
    // The signature covers a fixed label, the binding's federation, account, installation key,
    // ticket, match, owner node and epoch, and the body's hash, so the body is bound without being
    // signed twice; it travels as is beside node, ticket and epoch.
    String canonical = club.nordalin.snooker.MiniJson.write(Arrays.asList(
        "snooker-marker-head-continuity-v1", binding.getString("federationId"),
        binding.getString("accountId"), binding.getString("installationKey"),
        ticketId, binding.getString("matchId"), ownerNode, epoch,
        MarkerCodec.sha256(bodyJson)));
    return new JSONObject().put("body", bodyJson).put("node", ownerNode)
        .put("ticketId", ticketId).put("epoch", epoch).put("signature",
            sync.signMarkerContinuity(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }

  private static File receiptFile(android.content.Context context, JSONObject binding,
      String sessionId, long sequence, String hash, boolean checkpoint) throws Exception {
    // Session and ticket ids must parse as UUIDs, the hash must be 64 lowercase hex characters and
    // the sequence 0 to 8192, so each path part is a UUID, number or hex.
    UUID.fromString(sessionId);
    UUID.fromString(binding.getString("ticketId"));
    if (sequence < 0 || sequence > 8_192 || !hash.matches("[a-f0-9]{64}"))
      throw new IOException("Invalid marker recovery point.");
    File dir = new File(new File(new File(context.getNoBackupFilesDir(),
        "marker-witness-receipts"), binding.getString("ticketId")), sessionId);
    // The second isDirectory covers the directory being created by someone else between the first
    // check and mkdirs.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
      throw new IOException("Could not save marker receipts.");
    // Named start-hash, ending ".seal" for checkpoint receipts and ".events" otherwise.
    return new File(dir, sequence + "-" + hash + (checkpoint ? ".seal" : ".events"));
  }

  private static JSONObject readReceipt(File file) throws Exception {
    // AtomicFile can leave only a .bak copy after an interrupted write and readFully falls back to
    // it, so either file counts as present.
    if (!file.exists() && !new File(file + ".bak").exists()) return null;
    if (file.length() > 524_288L)
      throw new IOException("Marker recovery receipt is too large.");
    byte[] bytes = new android.util.AtomicFile(file).readFully();
    // Checked again after reading because the earlier length is 0 when only the backup exists.
    if (bytes.length > 524_288)
      throw new IOException("Marker recovery receipt is too large.");
    return new JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
  }

  private static void storeReceipt(android.content.Context context, JSONObject binding,
      String sessionId, JSONObject receipt) throws Exception {
    // A response without a portable receipt stores nothing.
    if (receipt == null) return;
    if (!receipt.getString("from").equals(binding.getString("ownerNode")))
      throw new IOException("Unexpected marker receipt node.");
    File file = receiptFile(context, binding, sessionId, receipt.getLong("start"),
        receipt.getString("hash"), receipt.getBoolean("seal"));
    JSONObject existing = readReceipt(file);
    // A receipt already saved for this point is kept: a matching mac makes the call a no-op, and a
    // different mac is reported without overwriting it.
    if (existing != null) {
      if (!existing.getString("mac").equals(receipt.getString("mac")))
        throw new IOException("Marker receipts differ. Both journals are kept.");
      return;
    }
    android.util.AtomicFile atomic = new android.util.AtomicFile(file);
    FileOutputStream out = atomic.startWrite();
    try {
      out.write(receipt.toString().getBytes(StandardCharsets.UTF_8));
      atomic.finishWrite(out);
    } catch (Exception e) {
      // failWrite discards the partial write so a later read never sees half a receipt.
      atomic.failWrite(out);
      throw e;
    }
  }

  /** Posts a marker-head continuation; when the server asks for repair, proves the matching saved receipt and retries. */
  static JSONObject upload(android.content.Context context, CloudSync sync, MarkerTransport transport,
      MarkerTransport.Credential credential, JSONObject binding, String matchId, String sessionId,
      String bodyJson, String idempotency) throws Exception {
    String prefix = "/v1/marker/matches/" + matchId;
    JSONObject envelope = envelope(sync, binding, bodyJson);
    // Each round returns on success or performs one recovery and reposts the same envelope with
    // the same idempotency key; after four repair answers it stops, with entries still saved
    // locally.
    for (int i = 0; i < 4; i++) {
      JSONObject response = transport.request(credential, "POST",
          prefix + "/head-continuation", envelope, idempotency);
      JSONObject repair = response.optJSONObject("repair");
      if (repair == null) {
        JSONObject newReceipt = response.optJSONObject("portable");
        storeReceipt(context, binding, sessionId, newReceipt);
        return response;
      }
      // A repair must name this session and match before any receipt is read.
      if (!sessionId.equals(response.getString("sessionId"))
          || !matchId.equals(response.getString("matchId")))
        throw new IOException("The marker recovery point belongs to another match.");
      long sequence = repair.getLong("sequence");
      String hash = repair.getString("hash");
      boolean checkpoint = repair.getBoolean("checkpoint");
      JSONObject receipt = readReceipt(receiptFile(context, binding, sessionId,
          sequence, hash, checkpoint));
      // Without an events receipt, a seal receipt at the same start and hash is accepted only when
      // its end lies beyond the requested sequence.
      if (receipt == null && !checkpoint) {
        receipt = readReceipt(receiptFile(context, binding, sessionId, sequence, hash, true));
        if (receipt != null && receipt.getLong("end") <= sequence) receipt = null;
      }
      // The receipt must be addressed to this credential's node.
      if (receipt == null || !credential.node.equals(receipt.getString("to")))
        throw new IOException("Waiting for the matching marker checkpoint. Entries are saved.");
      // The proof carries the session and the hash of the receipt's payload, and is signed like
      // the upload itself.
      String proofBody = new JSONObject()
          .put("sessionId", sessionId)
          .put("receiptHash", MarkerCodec.sha256(receipt.getString("payload")))
          .toString();
      JSONObject payload = new JSONObject()
          .put("proof", envelope(sync, binding, proofBody)).put("receipt", receipt);
      // A missing recovered flag counts as failure, so recovery must be confirmed explicitly.
      if (!transport.request(credential, "POST", prefix + "/head-recovery", payload)
          .optBoolean("recovered"))
        throw new IOException("The marker server has not confirmed recovery.");
    }
    throw new IOException("Marker recovery is continuing. Entries are saved.");
  }
}
