/*
 * Keeps marker session state as small JSON files under the app's "marker127" folder, with one
 * subfolder per credential named by a hash of its node, account and device. That subfolder holds
 * session.json, per-assignment descriptors under "assignments", revocation tombstones, frame data,
 * invitation links under "invite-links" and journal paths; navigation.json at the root records the
 * last selection. Every file goes through AtomicFile: readJson caps size and turns a never-written
 * file into an empty object, and writeJson caps size and skips identical rewrites. Writing a
 * session, linking an invitation or listing sessions first archives the descriptors involved, so
 * each assignment stays loadable by id.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONObject;

/** Persists marker session metadata and phone-local selection next to the marker journals. */
final class MarkerLocalState {
    private final File directory;

    MarkerLocalState(Context context) {
        directory = new File(context.getFilesDir(), "marker127");
    }

    /**
     * Only builds the path; creating the credential folder is the one side effect.
     */
    File journal(MarkerTransport.Credential credential, UUID assignmentId) throws IOException {
        return new File(folder(credential), assignmentId + ".marker");
    }

    /**
     * An empty tombstone means never revoked. With a tombstone at generation 3, detail generation
     * 3 is revoked, 4 is a newer grant and not revoked, and 2 throws because the grant predates
     * its revocation.
     */
    synchronized boolean revoked(MarkerTransport.Credential credential, MarkerWire.Detail detail) throws Exception {
        JSONObject tombstone = readJson(new AtomicFile(new File(folder(credential),
                detail.assignmentId + ".revoked.json")), 2048);
        if (tombstone.length() == 0) return false;
        if (!scope(credential).equals(tombstone.getString("scope"))
                || !detail.assignmentId.toString().equals(tombstone.getString("assignmentId"))
                || !detail.matchId.toString().equals(tombstone.getString("matchId")))
            throw new IOException("Saved marker revocation differs. Original data is kept.");
        long revokedGeneration = MarkerWire.number(tombstone, "generation", 1);
        if (revokedGeneration > detail.generation)
            throw new IOException("Saved marker grant is older than its revocation.");
        return revokedGeneration == detail.generation;
    }

    /**
     * Shares the instance lock with revoked and linkInvitation. A tombstone for a newer generation
     * is left as is, so revoking an old grant never lowers it; an equal or lower one is replaced.
     */
    synchronized void revoke(MarkerTransport.Credential credential, MarkerWire.Detail detail) throws Exception {
        AtomicFile file = new AtomicFile(new File(folder(credential), detail.assignmentId + ".revoked.json"));
        JSONObject existing = readJson(file, 2048);
        if (existing.length() > 0) {
            if (!scope(credential).equals(existing.getString("scope"))
                    || !detail.assignmentId.toString().equals(existing.getString("assignmentId"))
                    || !detail.matchId.toString().equals(existing.getString("matchId")))
                throw new IOException("Saved marker revocation differs. Original data is kept.");
            if (MarkerWire.number(existing, "generation", 1) > detail.generation) return;
        }
        writeJson(file, new JSONObject().put("scope", scope(credential))
                .put("assignmentId", detail.assignmentId.toString()).put("matchId", detail.matchId.toString())
                .put("generation", detail.generation));
    }

    JSONObject frames(MarkerTransport.Credential credential, UUID assignmentId) throws Exception {
        return readJson(new AtomicFile(new File(folder(credential), assignmentId + ".frames.json")), 131_072);
    }

    void frames(MarkerTransport.Credential credential, UUID assignmentId, JSONObject frames) throws Exception {
        writeJson(new AtomicFile(new File(folder(credential), assignmentId + ".frames.json")), frames);
    }

    /**
     * Naming the folder by the scope hash keeps credentials that differ in node, account or device
     * in separate folders; it is created on first use.
     */
    private File folder(MarkerTransport.Credential credential) throws IOException {
        String scope = scope(credential);
        File result = new File(directory, scope);
        if (!result.isDirectory() && !result.mkdirs())
            throw new IOException("Could not save marker data.");
        return result;
    }

    JSONObject read(MarkerTransport.Credential credential) throws Exception {
        return readJson(new AtomicFile(new File(folder(credential), "session.json")), 131_072);
    }

    static JSONObject readJson(AtomicFile file, int maxBytes) throws Exception {
        try (InputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int size;
            while ((size = input.read(buffer)) != -1) {
                // Reading stops with an error as soon as the bytes read so far would pass
                // maxBytes, so an oversized file is never held whole in memory.
                if (output.size() + size > maxBytes)
                    throw new IOException("Saved marker metadata is invalid; original retained.");
                output.write(buffer, 0, size);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            // A missing file counts as empty only when neither the base file nor its ".bak" backup
            // exists; otherwise the failure is rethrown so an unreadable record is not mistaken
            // for an absent one.
            File base = file.getBaseFile();
            if (base.exists() || new File(base.getPath() + ".bak").exists()) throw missing;
            return new JSONObject();
        }
    }

    void write(MarkerTransport.Credential credential, JSONObject session) throws Exception {
        // Both the outgoing and incoming details are archived before session.json is replaced, so
        // switching sessions keeps the earlier assignment listed by saved(credential).
        JSONObject old = read(credential);
        if (old.has("detail")) archive(credential, old.getJSONObject("detail"));
        if (session.has("detail")) archive(credential, session.getJSONObject("detail"));
        writeJson(new AtomicFile(new File(folder(credential), "session.json")), session);
    }

    private static String scope(MarkerTransport.Credential credential) {
        // The newline separators keep splits such as "ab","c" and "a","bc" apart, as long as no
        // field contains a newline.
        return MarkerCodec.sha256(credential.node + '\n' + credential.accountId + '\n' + credential.deviceId);
    }

    private File descriptors(MarkerTransport.Credential credential) throws IOException {
        File result = new File(folder(credential), "assignments");
        if (!result.isDirectory() && !result.mkdirs())
            throw new IOException("Could not save marker sessions.");
        return result;
    }

    void archive(MarkerTransport.Credential credential, JSONObject session) throws Exception {
        MarkerWire.Detail detail = MarkerWire.detail(session);
        // Descriptors from another node are refused, so a scope folder only holds its own node's
        // assignments.
        if (!credential.node.equals(detail.node)) throw new IOException("Saved marker origin differs.");
        writeJson(new AtomicFile(new File(descriptors(credential), detail.assignmentId + ".json")), session);
    }

    JSONObject saved(MarkerTransport.Credential credential, UUID assignmentId) throws Exception {
        JSONObject session = readJson(new AtomicFile(new File(descriptors(credential),
                assignmentId + ".json")), 131_072);
        MarkerWire.Detail detail = MarkerWire.detail(session);
        // The descriptor must name the requested assignment and the credential's node, which
        // rejects a file copied under another id.
        if (!assignmentId.equals(detail.assignmentId) || !credential.node.equals(detail.node))
            throw new IOException("Saved marker session differs.");
        return session;
    }

    private AtomicFile invitationFile(MarkerTransport.Credential credential, JSONObject invitation)
            throws Exception {
        String identity;
        // Only two shapes are accepted: exactly one key "code", normalized so equivalent codes
        // share one file, or exactly "inviteId" and "secret", turned into the invite's QR text;
        // any extra key is rejected.
        if (invitation.length() == 1 && invitation.has("code"))
            identity = "code\n" + MarkerInvite.normalizeCode(invitation.getString("code"));
        else if (invitation.length() == 2 && invitation.has("inviteId") && invitation.has("secret"))
            identity = MarkerInvite.create(credential.node, invitation.getString("inviteId"),
                    invitation.getString("secret")).qrText();
        else throw new IOException("Saved marker invitation is invalid.");
        File folder = new File(folder(credential), "invite-links");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Could not save marker invitation.");
        // Hashing the identity keeps the code or secret out of the file name.
        return new AtomicFile(new File(folder, MarkerCodec.sha256(identity) + ".json"));
    }

    synchronized void linkInvitation(MarkerTransport.Credential credential, JSONObject invitation,
            JSONObject source) throws Exception {
        MarkerWire.Detail detail = MarkerWire.detail(source);
        if (!credential.node.equals(detail.node))
            throw new IOException("Marker invitation origin differs.");
        AtomicFile file = invitationFile(credential, invitation);
        JSONObject existing = readJson(file, 2048);
        // An existing link for another assignment, match or generation is kept and the call fails,
        // so an invitation cannot be repointed.
        if (existing.length() > 0 && (!scope(credential).equals(existing.getString("scope"))
                || !detail.assignmentId.equals(MarkerWire.id(existing, "assignmentId"))
                || !detail.matchId.equals(MarkerWire.id(existing, "matchId"))
                || detail.generation != MarkerWire.number(existing, "generation", 1)))
            throw new IOException("The saved invitation identifies another grant. Original entries are kept.");
        // The descriptor is saved before the link, so a link is only written once linkedInvitation
        // has a descriptor to load.
        archive(credential, source);
        writeJson(file, new JSONObject().put("scope", scope(credential))
                .put("assignmentId", detail.assignmentId.toString())
                .put("matchId", detail.matchId.toString()).put("generation", detail.generation));
    }

    JSONObject linkedInvitation(MarkerTransport.Credential credential, JSONObject invitation)
            throws Exception {
        JSONObject link = readJson(invitationFile(credential, invitation), 2048);
        // Returns null when the invitation was never linked; otherwise the linked descriptor must
        // still agree with the link's scope, match and generation.
        if (link.length() == 0) return null;
        JSONObject saved = saved(credential, MarkerWire.id(link, "assignmentId"));
        MarkerWire.Detail detail = MarkerWire.detail(saved);
        if (!scope(credential).equals(link.getString("scope"))
                || !detail.matchId.equals(MarkerWire.id(link, "matchId"))
                || detail.generation != MarkerWire.number(link, "generation", 1))
            throw new IOException("The saved invitation differs. Original entries are kept.");
        return saved;
    }

    /** Returns every saved assignment descriptor for this credential's scope. */
    List<JSONObject> saved(MarkerTransport.Credential credential) throws Exception {
        JSONObject primary = read(credential);
        // Archiving the current session's detail first puts it in the list even if it was never
        // archived before.
        if (primary.has("detail"))
            archive(credential, primary.getJSONObject("detail"));
        File[] descriptors = descriptors(credential).listFiles();
        if (descriptors == null) throw new IOException("Saved marker sessions could not be read.");
        TreeSet<String> names = new TreeSet<>();
        for (File descriptor : descriptors) {
            String name = descriptor.getName();
            // A descriptor present only as its backup still counts: "x.json.bak" becomes "x.json",
            // and the TreeSet collapses it with the base file into one entry.
            if (name.endsWith(".json.bak")) name = name.substring(0, name.length() - 4);
            if (name.matches("[0-9a-f-]{36}\\.json")) names.add(name);
        }
        List<JSONObject> result = new ArrayList<>();
        for (String name : names) result.add(saved(credential, UUID.fromString(name.substring(0, 36))));
        // Entries follow lexical filename order.
        return Collections.unmodifiableList(result);
    }

    JSONObject navigation() throws Exception {
        return readJson(new AtomicFile(new File(directory, "navigation.json")), 2048);
    }

    /**
     * Both scope and node must match; a navigation object without "scope", such as the empty one
     * from a missing file, never belongs.
     */
    boolean belongs(JSONObject navigation, MarkerTransport.Credential credential) throws Exception {
        return navigation.has("scope") && scope(credential).equals(navigation.getString("scope"))
                && credential.node.equals(navigation.getString("node"));
    }

    /**
     * folder ensures the scope folder exists first; a null assignmentId records entry mode with a
     * JSON null id.
     */
    void select(MarkerTransport.Credential credential, UUID assignmentId) throws Exception {
        folder(credential);
        writeJson(new AtomicFile(new File(directory, "navigation.json")), new JSONObject()
                .put("scope", scope(credential)).put("node", credential.node)
                .put("entryMode", assignmentId == null).put("assignmentId",
                        assignmentId == null ? JSONObject.NULL : assignmentId.toString()));
    }

    private static void writeJson(AtomicFile file, JSONObject value) throws Exception {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        // The cap matches the 131072-byte limit of the session, frames and descriptor readers.
        if (bytes.length > 131_072) throw new IOException("Marker session metadata is too large.");
        // Identical content is not rewritten; a current file that is oversized or not valid JSON
        // makes this read throw, so that file is left untouched.
        if (readJson(file, 131_072).toString().equals(value.toString())) return;
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file and keeps the previous version before the
            // failure is rethrown.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }
}
