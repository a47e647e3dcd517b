/*
 * Keeps a tablet's saved record of one match so that scoring control can move between the two API
 * servers named NL and RU. prepare gets an RSA-signed ticket at epoch zero and checks it. command
 * signs each scoring action and stores it per revision. resume replays missing actions and earlier
 * transfers to the target server, then signs a RESUME at the next epoch. release closes the
 * reservation. Each of these steps saves its signed request before sending it, so a retry resends
 * the same operation, and changes the saved state only after the reply passes field-by-field
 * checks.
 */
package club.nordalin.snooker;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.UUID;

import org.json.JSONObject;

/** Tablet-side persisted state for switching a live match between API servers. */
final class TabletMatchWitness {
    /**
     * Records are read and written by name, and a null read means nothing is saved under that
     * name; Files returns null for a missing file.
     */
    interface Disk { JSONObject read(String name) throws Exception;
        void write(String name, JSONObject value) throws Exception; }
    /**
     * Must sign exactly the bytes given; sign passes a fixed domain prefix followed by the JSON
     * body text.
     */
    interface Sign { String apply(byte[] canonical) throws Exception; }
    /**
     * Delivers one wire object and returns the server's JSON reply; each caller validates that
     * reply itself.
     */
    interface Post { JSONObject send(JSONObject body) throws Exception; }

    /**
     * The three identifiers are put into every signed request and compared against the ticket body
     * and each scoring receipt.
     */
    private final Disk disk; private final String federation, account, match;
    TabletMatchWitness(Disk disk, String federation, String account, String match) {
        this.disk = disk;
        this.federation = federation; this.account = account; this.match = match;
    }
    /**
     * Turns a failed check into an IOException so that the calling step stops before it writes any
     * state.
     */
    static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }
    /**
     * Maps each server to its peer, so other("NL") is "RU"; any other name throws.
     */
    static String other(String node) throws IOException {
        if ("NL".equals(node)) return "RU";
        if ("RU".equals(node)) return "NL";
        throw new IOException("Unknown API server");
    }
    /**
     * Accepts only exactly 64 lowercase hex characters, so an uppercase or shorter value throws.
     */
    static String head(JSONObject proof) throws Exception {
        String value = proof.getString("historyHead");
        require(value.matches("[a-f0-9]{64}"), "Invalid match history identity");
        return value;
    }
    JSONObject state() throws Exception { return disk.read("state"); }
    /**
     * Each record holds the signed command that moves the match to that revision; for example,
     * "command-8" advances revision 7 to 8.
     */
    JSONObject commandAt(long revision) throws Exception { return disk.read("command-" + revision); }
    /**
     * Rebuilds the exact JSON body that was signed from the wire's encoded payload.
     */
    JSONObject payload(JSONObject wire) throws Exception {
        return new JSONObject(new String(QuotaIdentity.decode(wire.getString("payload")), StandardCharsets.UTF_8));
    }
    private JSONObject base(String action, String operation) throws Exception {
        return new JSONObject().put("v", 1).put("action", action).put("federationId", federation)
                .put("accountId", account).put("matchId", match).put("operationId", operation);
    }
    /**
     * The payload carries the body bytes and the signature covers the prefix plus the same body
     * text, so a server can rebuild the signed bytes from the payload; prepare passes a null
     * ticket because none exists yet.
     */
    private JSONObject sign(JSONObject body, JSONObject ticket, Sign signer) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        JSONObject wire = new JSONObject().put("payload", QuotaIdentity.encode(bytes))
                .put("signature", signer.apply(("snooker-roaming-control-v1\n" + body).getBytes(StandardCharsets.UTF_8)));
        if (ticket != null) wire.put("ticket", ticket);
        return wire;
    }
    /**
     * Callers pass the saved epoch, except resume, which passes one more than the saved epoch.
     */
    private JSONObject common(JSONObject s, String action, String operation, String origin,
                              long epoch) throws Exception {
        // Binds the operation to the saved ticket, generation, revision and history head.
        return base(action, operation).put("origin", origin).put("ticketId", s.getString("ticketId"))
                .put("epoch", epoch).put("generation", s.getLong("generation"))
                .put("revision", s.getLong("revision")).put("historyHead", head(s));
    }

    /**
     * Runs in two phases: the first call builds and saves a signed PREPARE. That call and any
     * later call then send the saved prepare until a verified ticket is stored, so a crash or lost
     * reply resends identical bytes.
     */
    void prepare(JSONObject status, JSONObject matchState, JSONObject admission, String publicJwk,
                 PublicKey publicKey, Sign signer, Post post) throws Exception {
        JSONObject s = state();
        // A state marked unreserved is discarded and rebuilt with a new operation id.
        if (s == null || s.optBoolean("unreserved")) {
            // Copies status through its text form so the edits below do not change the caller's
            // object.
            s = new JSONObject(status.toString());
            JSONObject controller = matchState.getJSONObject("controller");
            String origin = s.getString("node");
            require(controller.getBoolean("canControl") && s.getJSONObject("devices")
                    .getString(origin).equals(controller.getString("deviceId")),
                    "This tablet must already control the match");
            // The operation id also becomes the ticketId that the server must echo as both
            // ticketId and operationId.
            String operation = UUID.randomUUID().toString();
            s.put("prepare", sign(base("PREPARE", operation).put("publicKey", publicJwk)
                            .put("devices", s.getJSONObject("devices"))
                            .put("generation", controller.getLong("generation"))
                            .put("revision", matchState.getLong("revision"))
                            .put("historyHead", head(matchState)).put("admission", admission),
                    null, signer)).put("ticketId", operation).put("publicKey", publicJwk);
            // Saved before the first send so the same signed prepare is reused on every retry.
            disk.write("state", s);
        }
        // A stored ticket or a closed reservation means there is nothing left to prepare.
        if (s.has("ticket") || s.optBoolean("closed")) return;
        JSONObject wire = s.getJSONObject("prepare");
        JSONObject request = payload(wire);
        JSONObject response = post.send(wire);
        String origin = s.getString("node");
        // The reply must be at epoch zero and echo the revision, history head and generation that
        // were signed.
        require(s.getString("ticketId").equals(response.getString("ticketId"))
                && response.getLong("epoch") == 0
                && request.getLong("revision") == response.getLong("revision")
                && head(request).equals(head(response))
                && request.getLong("generation") == response.getLong("generation"),
                "The prepared match does not match this tablet");
        JSONObject ticket = response.getJSONObject("ticket");
        byte[] bytes = QuotaIdentity.decode(ticket.getString("payload"));
        // The ticket is checked with RSA over its own domain prefix followed by the decoded
        // payload bytes.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update("snooker-dual-origin-match-v1\n".getBytes(StandardCharsets.UTF_8));
        verifier.update(bytes);
        require(verifier.verify(QuotaIdentity.decode(ticket.getString("signature"))),
                "Invalid match permit signature");
        JSONObject ticketBody = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject devices = s.getJSONObject("devices");
        // Every identity in the ticket body must equal this tablet's request and the server reply,
        // including the device assigned to each server.
        require("snooker-roaming-v1".equals(ticketBody.getString("protocol"))
                && account.equals(ticketBody.getString("accountId"))
                && federation.equals(ticketBody.getString("federationId"))
                && match.equals(ticketBody.getString("matchId"))
                && publicJwk.equals(ticketBody.getString("publicKey"))
                && origin.equals(ticketBody.getString("initialOrigin"))
                && origin.equals(response.getString("origin"))
                && "NL".equals(response.getString("nodeId"))
                && s.getString("ticketId").equals(ticketBody.getString("ticketId"))
                && s.getString("ticketId").equals(response.getString("operationId"))
                && ticketBody.getLong("generation") == response.getLong("generation")
                && head(response).equals(ticketBody.getString("initialHistoryHead"))
                && ticketBody.getLong("initialRevision") == response.getLong("revision")
                && ticketBody.getLong("expiresAtMs") == response.getLong("expiresAtMs")
                && devices.getString("NL").equals(ticketBody.getJSONObject("devices").getString("NL"))
                && devices.getString("RU").equals(ticketBody.getJSONObject("devices").getString("RU")),
                "The match permit belongs to another controller");
        // Persist the verified epoch-zero ticket together with the server position.
        s.put("ticket", ticket).put("epoch", 0).put("revision", response.getLong("revision"))
                .put("historyHead", head(response)).put("generation", response.getLong("generation"))
                .put("expiresAtMs", response.getLong("expiresAtMs"))
                .put("issuedAtMs", ticketBody.getLong("issuedAtMs"));
        // Resume only negotiates actions after this base position.
        s.put("baseRevision", response.getLong("revision")).put("baseHead", head(response));
        // Dropping prepare after the ticket is saved makes later calls return at the early exit.
        s.remove("prepare"); disk.write("state", s);
    }
    /** Marks the signed prepare as not reserved when the origin returns that same prepare. */
    void unreserved(JSONObject proof) throws Exception {
        JSONObject s = state();
        // Only the exact prepare payload this tablet saved can be marked unreserved, and only
        // while no ticket exists.
        if (s == null || s.has("ticket") || !s.has("prepare")
                || !s.getJSONObject("prepare").getString("payload").equals(proof.getString("payload")))
            throw new IOException("The prepared match changed.");
        // Clearing prepare and setting unreserved makes the next prepare call build a new request
        // with a fresh operation id.
        s.remove("prepare"); s.put("unreserved", true); disk.write("state", s);
    }

    /**
     * Passes only if the reply comes from origin and its controller can control with the device id
     * listed for origin in the given devices map.
     */
    private void checkController(JSONObject wire, JSONObject state, String origin) throws Exception {
        JSONObject c = state.getJSONObject("controller");
        require(origin.equals(state.getString("nodeId")) && c.getBoolean("canControl")
                        && c.getString("deviceId").equals(wire.getJSONObject("devices").getString(origin)),
                "Match control was not confirmed on this device");
    }

    /**
     * Commands and heartbeats are allowed only on the server that holds control, with a ticket and
     * no pending transfer, release or close.
     */
    private void owner(JSONObject s, String origin) throws Exception {
        require(s != null && s.has("ticket") && origin.equals(s.getString("node"))
                && !s.has("transfer") && !s.has("release") && !s.optBoolean("closed"),
                "Finish switching this match on the selected API server");
    }

    JSONObject command(String origin, JSONObject action, long createdAtMs, Sign signer, Post post) throws Exception {
        JSONObject s = state(); owner(s, origin);
        // With baseRevision 7, the action is stored under "command-8".
        long revision = action.getLong("baseRevision") + 1;
        String operation = action.getString("commandId");
        // An existing record at this revision means a retry, and the saved wire is resent
        // unchanged.
        JSONObject wire = commandAt(revision); boolean created = wire == null;
        if (created) {
            // A new command is signed only when the saved revision is exactly one below, for
            // example saved 7 for revision 8.
            require(s.getLong("revision") == revision - 1, "The saved match revision must be synchronized first");
            // Commit times never go backwards from the last commit or the ticket issue time.
            long commitAtMs = Math.max(createdAtMs, s.optLong("lastCommitAtMs", s.getLong("issuedAtMs")));
            // With createdAtMs 1000 and the last commit at 1200, commitAtMs becomes 1200. The body
            // is signed at the saved epoch with the ticket attached and written before sending.
            wire = sign(common(s, "COMMAND", operation, origin, s.getLong("epoch"))
                            .put("command", action).put("commitAtMs", commitAtMs),
                    s.getJSONObject("ticket"), signer);
            disk.write("command-" + revision, wire);
        } else {
            // A retry must carry the same commandId and the identical action JSON as the stored
            // one.
            JSONObject old = payload(wire);
            require(old.getString("operationId").equals(operation)
                    && old.getJSONObject("command").toString().equals(action.toString()),
                    "Different action already recorded at this revision");
        }
        return acceptCommand(s, wire, post.send(wire));
    }

    /**
     * expected is the signed revision plus one. The server may already be further ahead, but the
     * receipt must be for exactly expected.
     */
    JSONObject acceptCommand(JSONObject state, JSONObject wire, JSONObject response) throws Exception {
        JSONObject request = payload(wire); long expected = request.getLong("revision") + 1;
        JSONObject receipt = response.getJSONObject("receipt");
        require(response.getLong("revision") >= expected && match.equals(receipt.getString("matchId"))
                && receipt.getLong("revision") == expected
                && response.getString("operationId").equals(request.getString("operationId"))
                && state.getString("ticketId").equals(response.getString("ticketId")),
                "Invalid scoring acknowledgement");
        String head = head(receipt);
        // When the server sits exactly at the acknowledged revision, its head must equal the
        // receipt's head.
        if (response.getLong("revision") == expected)
            require(head.equals(head(response)), "Different history at the acknowledged score");
        // With saved revision 4 and a request at 4, expected is 5 and the state advances to 5. A
        // saved 5 (a retry) only checks the head, and a saved revision further ahead is left
        // alone.
        if (state.getLong("revision") == expected - 1) {
            require(head(state).equals(head(request)), "Match history has changed");
            // The history head from the receipt becomes the saved head.
            state.put("revision", expected).put("historyHead", head)
                    .put("lastCommitAtMs", request.getLong("commitAtMs"));
            disk.write("state", state);
        } else if (state.getLong("revision") == expected) {
            require(head.equals(head(state)), "Unexpected score history");
        }
        return receipt;
    }

    /**
     * Each heartbeat uses a fresh operation id, saves nothing and returns the reply unchecked.
     */
    JSONObject heartbeat(String origin, JSONObject proof, long createdAtMs, Sign signer, Post post) throws Exception {
        JSONObject s = state(); owner(s, origin);
        return post.send(sign(common(s, "HEARTBEAT", UUID.randomUUID().toString(), origin, s.getLong("epoch"))
                .put("heartbeat", proof).put("sentAtMs", createdAtMs), s.getJSONObject("ticket"), signer));
    }

    /**
     * Does not require ownership, so it can query either server with the saved ticket and epoch.
     */
    JSONObject status(String origin, Sign signer, Post post) throws Exception {
        JSONObject s = state(); String operation = UUID.randomUUID().toString();
        JSONObject wire = sign(common(s, "STATUS", operation, origin, s.getLong("epoch")),
                s.getJSONObject("ticket"), signer);
        JSONObject response = post.send(wire);
        // The reply must echo the operation, come from origin and carry the saved ticket and
        // generation.
        require(operation.equals(response.getString("operationId")) && origin.equals(response.getString("nodeId"))
                && s.getString("ticketId").equals(response.getString("ticketId"))
                && s.getLong("generation") == response.getLong("generation"),
                "The other server returned a different match permit");
        return response;
    }

    /**
     * Moves control to origin, given the revision, head and epoch that origin currently reports.
     */
    void resume(String origin, long revision, String head, long epoch, Sign signer, Post post) throws Exception {
        JSONObject s = state(); String other = s.getString("node");
        // Already on origin: only check that no switch is still waiting.
        if (other.equals(origin)) { require(!s.has("transfer"), "A switch is waiting for confirmation"); return; }
        // origin must be the peer of the current node and must hold at least the position the
        // ticket was issued at.
        require(other(origin).equals(other) && revision >= s.getLong("baseRevision"),
                "The other server needs the prepared match history");
        // A saved transfer is resent as is, without replaying anything.
        JSONObject wire = s.optJSONObject("transfer");
        if (wire == null) {
            // If the server is one revision ahead of the saved state, resending the stored command
            // must return the reported head, and acceptCommand then advances the saved state.
            if (revision > s.getLong("revision")) {
                require(revision == s.getLong("revision") + 1, "The other server has unfamiliar actions");
                JSONObject action = commandAt(revision);
                require(action != null, "No signed action at the other server's revision");
                JSONObject acknowledged = post.send(action);
                require(head(acknowledged).equals(head), "The API histories differ");
                acceptCommand(s, action, acknowledged);
            }
            // Loops while origin is behind the tablet's revision, a saved command exists past
            // origin's revision, or origin's epoch is behind.
            while (revision < s.getLong("revision") || commandAt(revision + 1) != null
                    || epoch < s.getLong("epoch")) {
                JSONObject next = commandAt(revision + 1);
                JSONObject nextProof = next == null ? null : payload(next);
                if (epoch < s.getLong("epoch")) {
                    // Replay the earlier transfer this tablet signed before any later action.
                    JSONObject transfer = disk.read("move-" + (epoch + 1));
                    require(transfer != null, "The tablet needs the earlier server transfer");
                    JSONObject transferProof = payload(transfer);
                    // A transfer signed at or before origin's revision is applied first; otherwise
                    // the commands before it are replayed first.
                    if (transferProof.getLong("revision") <= revision) {
                        if (transferProof.getLong("revision") == revision)
                            require(head(transferProof).equals(head), "The transfer history differs");
                        JSONObject transferred = post.send(transfer);
                        require(transferred.getLong("epoch") >= epoch + 1
                                && transferProof.getString("operationId")
                                .equals(transferred.getString("operationId"))
                                && s.getString("ticketId").equals(transferred.getString("ticketId")),
                                "The earlier server transfer is unconfirmed");
                        // origin now counts as one epoch further on, so the loop moves on to the
                        // next transfer or command.
                        epoch++;
                        continue;
                    }
                }
                // The next command must have been signed at origin's current epoch, revision and
                // head; for example, origin at revision 5, epoch 0 needs command-6 signed at
                // revision 5, epoch 0.
                require(nextProof != null && nextProof.getLong("epoch") == epoch
                        && nextProof.getLong("revision") == revision
                        && head(nextProof).equals(head), "The API histories differ");
                // The receipt's head becomes origin's head for the next step.
                head = head(acceptCommand(s, next, post.send(next))); revision++;
            }
            // After the loop, origin must sit exactly at the tablet's saved revision and head.
            require(revision == s.getLong("revision") && head.equals(head(s)),
                    "The synchronized score does not match this tablet");
            // Math.addExact throws rather than wrapping the epoch, and from names the server that
            // currently holds control.
            wire = sign(common(s, "RESUME", UUID.randomUUID().toString(), origin,
                    Math.addExact(s.getLong("epoch"), 1L)).put("from", other), s.getJSONObject("ticket"), signer);
            // The pending transfer makes owner refuse commands until the switch is confirmed.
            s.put("transfer", wire); disk.write("state", s);
        }
        // A pending transfer for the other server blocks a switch to this origin.
        JSONObject request = payload(wire); require(origin.equals(request.getString("origin")), "Finish the pending switch first");
        // Persist before delivery so a lost response can be retried with the same operation.
        disk.write("move-" + request.getLong("epoch"), wire);
        JSONObject response = post.send(wire);
        // The server must confirm the same operation, ticket, origin, epoch, generation, revision
        // and head that were signed.
        require(request.getString("operationId").equals(response.getString("operationId"))
                && s.getString("ticketId").equals(response.getString("ticketId"))
                && origin.equals(response.getString("origin"))
                && request.getLong("epoch") == response.getLong("epoch")
                && request.getLong("generation") == response.getLong("generation")
                && request.getLong("revision") == response.getLong("revision")
                && head(request).equals(head(response)),
                "The other server did not confirm the same match");
        // The saved state supplies the devices map and the reply supplies nodeId and controller,
        // so the reply must name this tablet's device for origin.
        checkController(s, response, origin);
        // Control now belongs to origin at the confirmed epoch.
        s.put("epoch", response.getLong("epoch")).put("node", origin); s.remove("transfer"); disk.write("state", s);
    }

    /**
     * Closes the reservation, either signed with the ticket or, when expired is true, as an
     * unsigned close.
     */
    void release(String origin, boolean expired, Sign signer, Post post) throws Exception {
        JSONObject s = state(); if (s == null || s.optBoolean("closed")) return;
        // Refuses while a switch is pending or a saved command lies past the saved revision; with
        // no saved revision, optLong gives -1 and "command-0" is checked.
        require(!s.has("transfer") && commandAt(s.optLong("revision", -1) + 1) == null,
                "Synchronize the saved actions before closing this match reservation");
        JSONObject wire = s.optJSONObject("release");
        if (wire == null) {
            String operation = UUID.randomUUID().toString();
            // The expired form is unsigned and carries only the match and operation ids; otherwise
            // a signed RELEASE at the saved epoch is built.
            wire = expired ? new JSONObject().put("v", 1).put("action", "CLOSE_EXPIRED")
                    .put("matchId", match).put("operationId", operation)
                    : sign(common(s, "RELEASE", operation, origin, s.getLong("epoch")),
                    s.getJSONObject("ticket"), signer);
            // Saved before sending so a retry reuses the same operation id.
            s.put("release", wire); disk.write("state", s);
        }
        // The unsigned form has no payload, so its fields are read directly.
        JSONObject request = wire.has("payload") ? payload(wire) : wire;
        JSONObject response = post.send(wire);
        require(response.getBoolean("closed") && request.getString("operationId")
                        .equals(response.getString("operationId"))
                        && s.getString("ticketId").equals(response.getString("ticketId")),
                "The match reservation is still being closed");
        // closed makes later release and prepare calls return early.
        s.put("closed", true); s.remove("release"); disk.write("state", s);
    }

    static final class Files implements Disk {
        /**
         * Caps each record at 512 KiB on both read and write.
         */
        private static final int MAX = 512 * 1024;
        /**
         * One static lock serializes every read and write across all instances in the process.
         */
        private static final Object IO = new Object();
        private final File directory;
        Files(File base, String federation, String account, String match) throws Exception {
            // Both ids must be non-empty, and UUID.fromString throws if the match id is not a
            // UUID.
            if (federation == null || federation.isEmpty() || account == null || account.isEmpty())
                throw new IOException("Missing account identity");
            UUID.fromString(match);
            // The directory name is the hex SHA-256 of the three ids joined by newlines, so each
            // match gets its own directory.
            String hash = QuotaIdentity.hex(MessageDigest.getInstance("SHA-256").digest(
                    (federation + "\n" + account + "\n" + match).getBytes(StandardCharsets.UTF_8)));
            directory = new File(new File(base, "head-match-witness-v1"), hash);
        }
        @Override public JSONObject read(String name) throws Exception {
            synchronized (IO) {
            AtomicFile file = new AtomicFile(new File(directory, name));
            try (FileInputStream input = file.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int len; while ((len = input.read(chunk)) != -1) {
                    // Checked before each append, so a file over the cap fails without buffering
                    // all of it.
                    if (out.size() + len > MAX) throw new IOException("Saved match proof is too large");
                    out.write(chunk, 0, len);
                }
                return new JSONObject(out.toString("UTF-8"));
            } catch (FileNotFoundException missing) {
                // A missing file reads as null; a file that exists but cannot be opened is an error.
                if (new File(directory, name).exists()) throw missing;
                return null;
            }
            }
        }
        @Override public void write(String name, JSONObject value) throws Exception {
            synchronized (IO) {
            // isDirectory is checked again because mkdirs returns false when the directory already
            // exists.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                throw new IOException("Could not save match control");
            // Bytes are synced before finishWrite commits the file; any exception calls failWrite
            // and rethrows, leaving the previous file in place.
            AtomicFile file = new AtomicFile(new File(directory, name)); FileOutputStream out =
                    file.startWrite(); try {
                byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX) throw new IOException("Match proof is too large");
                out.write(bytes); out.getFD().sync(); file.finishWrite(out);
            } catch (Exception e) { file.failWrite(out); throw e; }
            }
        }
    }
}
