/*
 * Reads an account's marker history from the server and keeps copies for offline reading. page()
 * fetches a listing of up to 50 journals, validates it into Entries, and caches the raw response
 * under the account identity and cursor; open() rebuilds one journal by walking its events in
 * requests of 32, verifies the final sequence and chain hash against the Entry, and writes it as a
 * pad record that savedJournals later reads back. Files sit under a folder named by the SHA-256 of
 * node, scope and account. Each public read checks current() first, and saves check it again after
 * the network wait, so another account's data is neither returned nor stored.
 */
package club.nordalin.snooker;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's marker journals stored on the server, paged 50 at a time. Pages are cached per
 * node, scope and account for offline reading, and each opened journal is saved in the pad record
 * form that MarkerLocalArchive reads.
 */
final class MarkerCloudHistory {
    /** One GET on the marker API; the path is one the transport allows. */
    interface Fetch { JSONObject get(String path) throws Exception; }

    /** One stored journal; key has MarkerLocalArchive's matchId/sessionId/generation form. */
    static final class Entry {
        /**
         * matchId/sessionId/generation, built in page() from two UUIDs and a number, so open() can
         * split it into three parts.
         */
        final String key;
        /**
         * Chain hash the journal must end with at the entry's sequence.
         */
        final String hash;
        final String matchId;
        /**
         * Last event sequence of the journal; open() reads up to and including it.
         */
        final long sequence;
        /**
         * The item JSON exactly as received.
         */
        final JSONObject raw;
        final MarkerPadMetadata metadata;

        private Entry(String key, String hash, String matchId, long sequence, JSONObject raw,
                MarkerPadMetadata metadata) {
            this.key = key;
            this.hash = hash;
            this.matchId = matchId;
            this.sequence = sequence;
            this.raw = raw;
            this.metadata = metadata;
        }
    }

    /** A null nextCursor ends the listing; cached marks a page read from disk while offline. */
    static final class Page {
        /**
         * Read-only view of the entries of one page.
         */
        final List<Entry> items;
        final String nextCursor;
        final boolean cached;

        private Page(List<Entry> items, String nextCursor, boolean cached) {
            this.items = Collections.unmodifiableList(items);
            this.nextCursor = nextCursor;
            this.cached = cached;
        }
    }

    /**
     * An entry paired with the journal that verified against it.
     */
    static final class Record {
        final Entry entry;
        final MarkerPadJournal journal;

        private Record(Entry entry, MarkerPadJournal journal) {
            this.entry = entry;
            this.journal = journal;
        }
    }

    /**
     * Every page must name this node as its originNode.
     */
    private final String node;
    private final Fetch fetch;
    /**
     * Checked before reads and again before anything is saved.
     */
    private final BooleanSupplier current;
    /**
     * Raw page JSON cached under identity plus cursor.
     */
    private final HistoryPageCache pages;
    /**
     * node, scope and account joined by newlines.
     */
    private final String identity;
    /**
     * Layout is journals/<matchId>/<sessionId>-<generation>.pad.
     */
    private final File journals;

    /**
     * The pad's account history: the signed-in account on the preferred node. Throws when no
     * account is signed in, which hides account history.
     */
    MarkerCloudHistory(LocalMarkerPadActivity activity) throws IOException {
        // Chain: authorization, then the credential for its preferred node, then the fields;
        // auth.current can throw the IOException that hides account history.
        this(new MarkerAccountAuthorization(activity), activity);
    }

    private MarkerCloudHistory(MarkerAccountAuthorization auth, LocalMarkerPadActivity activity)
            throws IOException {
        this(auth.current(auth.preferredNode()), auth, activity);
    }

    private MarkerCloudHistory(MarkerTransport.Credential credential,
            MarkerAccountAuthorization auth, LocalMarkerPadActivity activity) {
        // The current check compares the authorization with this same credential.
        this(credential.node, credential.accountId, credential.savedScope, activity.getFilesDir(),
                transport(activity, auth, credential), () -> auth.stillCurrent(credential));
    }

    MarkerCloudHistory(String node, String accountId, String savedScope, File filesDir,
            Fetch fetch, BooleanSupplier current) {
        // Evaluated before anything is stored; whatever it throws stops construction.
        MarkerInvite.origin(node);
        if (!node.equals(TrustedOrigins.node(savedScope)))
            throw new IllegalArgumentException("Account scope differs from marker node.");
        if (accountId == null || accountId.isEmpty() || fetch == null || current == null)
            throw new IllegalArgumentException("Account identity required.");
        this.node = node;
        this.fetch = fetch;
        this.current = current;
        // Newline-separated, so each node, scope and account pair gets its own folder and pages.
        identity = node + "\n" + savedScope + "\n" + accountId;
        // Hashing the identity keeps the raw account id out of the path and gives each identity
        // one folder.
        File root = new File(new File(filesDir, "marker-cloud-history"),
                MarkerCodec.sha256(identity));
        pages = new HistoryPageCache(root);
        journals = new File(root, "journals");
    }

    private static Fetch transport(LocalMarkerPadActivity activity,
            MarkerAccountAuthorization auth, MarkerTransport.Credential credential) {
        // The app's versionCode goes to the transport.
        int version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) { throw new IllegalStateException("App version unavailable."); }
        MarkerTransport transport = new MarkerTransport(auth, version);
        // Every fetch is a GET with no body under this credential.
        return path -> transport.request(credential, "GET", path, null);
    }

    /** False once the account behind this history is no longer the current one. */
    boolean current() {
        return current.getAsBoolean();
    }

    /**
     * Null or "" reads the first page. When the server cannot be reached, the page saved for the
     * same cursor is returned with cached set; without one the network error is thrown.
     */
    Page page(String cursor) throws Exception {
        // Example: null gives "" and the path ends at limit=50; cursor "abc" appends &cursor=abc,
        // and the cache key is identity, newline, "abc".
        String start = cursor == null ? "" : cursor;
        requireCurrent();
        JSONObject response;
        try {
            response = fetch.get("/v1/marker/history?limit=50"
                    + (start.isEmpty() ? "" : "&cursor=" + start));
        } catch (SocketException | SocketTimeoutException | UnknownHostException offline) {
            // Only these three exception types fall back to the cache; any other failure
            // propagates.
            String saved = pages.read(identity + "\n" + start, 0);
            // With no saved page, or if the account changed meanwhile, the original network error
            // is rethrown.
            if (saved == null || !current()) throw offline;
            return page(new JSONObject(saved), true);
        }
        // Parsed before it is saved, so an invalid page is never cached.
        Page page = page(response, false);
        // Checked again after the network wait, so a page of a previous account is never saved.
        requireCurrent();
        pages.save(identity + "\n" + start, 0, response.toString());
        return page;
    }

    private Page page(JSONObject response, boolean cached) throws Exception {
        // Only version 1 pages from this node are accepted, cached ones included.
        if (response.getInt("historyVersion") != 1
                || !node.equals(response.getString("originNode")))
            throw new IOException("Unexpected Marker history origin.");
        JSONArray items = response.getJSONArray("items");
        // The request asks for 50, so more is treated as an invalid page.
        if (items.length() > 50) throw new IOException("Unexpected Marker history page size.");
        String next = response.isNull("nextCursor") ? null : response.getString("nextCursor");
        // The cursor goes back into the next path, so it must pass the transport's route check.
        if (next != null && !next.matches("[A-Za-z0-9_-]{1,4096}"))
            throw new IOException("Invalid Marker continuation.");
        List<Entry> entries = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject raw = items.getJSONObject(index);
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) MiniJson.parse(raw.toString());
            String matchId = MarkerPadJournal.uuid(MarkerPadWire.text(item, "matchId")).toString();
            String sessionId = MarkerPadJournal.uuid(MarkerPadWire.text(item, "sessionId")).toString();
            long generation = MarkerPadJournal.number(item, "generation", 1);
            MarkerView.Snapshot snapshot = MarkerPadWire.snapshot(MarkerPadWire.object(item, "snapshot"));
            // The snapshot must belong to the same match as the item.
            if (!matchId.equals(snapshot.matchId.toString()))
                throw new IOException("Saved preview scope differs.");
            entries.add(new Entry(matchId + "/" + sessionId + "/" + generation,
                    MarkerPadWire.hash(item, "hash"), matchId, MarkerPadWire.sequence(item, "sequence"),
                    raw, new MarkerPadMetadata(snapshot,
                            MarkerPadJournal.integer(item, "maxFrames", 1, 999),
                            MarkerPadWire.bool(item, "bestOf"))));
        }
        return new Page(entries, next, cached);
    }

    /**
     * Reads the journal up to the entry's sequence, 32 events a request, checks it against the
     * entry's hash and saves it. A saved copy at the same sequence and hash is used without a
     * request.
     */
    Record open(Entry entry) throws Exception {
        requireCurrent();
        // ids[0] is the match, ids[1] the session, ids[2] the generation.
        String[] ids = entry.key.split("/");
        long generation = Long.parseLong(ids[2]);
        Path file = new File(new File(journals, ids[0]), ids[1] + "-" + generation + ".pad").toPath();
        try {
            MarkerPadJournal saved = MarkerLocalArchive.readPad(file, ids[0], ids[1], generation);
            // The saved copy is used only when both sequence and hash equal the entry's.
            if (saved.sequence() == entry.sequence && saved.chainHash().equals(entry.hash))
                return new Record(entry, saved);
        } catch (Exception ignored) {
            // A missing or unreadable copy is read again from the server.
        }
        MarkerPadJournal journal = null;
        do {
            // First request starts after 0; later ones after the last appended event. Example: for
            // sequence 70, with full pages of 32, the requests start after 0, 32 and 64.
            long after = journal == null ? 0 : journal.sequence();
            JSONObject response = fetch.get("/v1/marker/history/" + ids[1] + "?afterSequence="
                    + after + "&throughSequence=" + entry.sequence + "&limit=32");
            @SuppressWarnings("unchecked")
            Map<String, Object> part = (Map<String, Object>) MiniJson.parse(response.toString());
            // Each part must name the same match, session and generation as the entry.
            if (!ids[0].equals(MarkerPadWire.text(part, "matchId"))
                    || !ids[1].equals(MarkerPadWire.text(part, "sessionId"))
                    || generation != MarkerPadWire.number(part, "generation"))
                throw new IOException("Saved marker scope differs.");
            MarkerPadJournal.Baseline baseline =
                    MarkerPadStore.parseBaseline(MarkerPadWire.object(part, "baseline"));
            // The first part's baseline starts the journal; every later part must carry the same
            // canonical baseline.
            if (journal == null) journal = new MarkerPadJournal(baseline);
            else if (!journal.baseline.canonical().equals(baseline.canonical()))
                throw new IOException("Saved marker baseline differs.");
            List<MarkerPadJournal.Event> events = MarkerPadWire.events(part);
            // Every request below the entry's sequence must bring at least one event, so the
            // walk cannot loop.
            if (journal.sequence() < entry.sequence && events.isEmpty())
                throw new IOException("Marker history pagination did not advance.");
            // append returning false ends the whole open with an error.
            for (MarkerPadJournal.Event event : events)
                if (!journal.append(event)) throw new IOException("Duplicate marker entry.");
        } while (journal.sequence() < entry.sequence);
        // A walk that overshoots the sequence fails here just as a hash mismatch does.
        if (journal.sequence() != entry.sequence || !journal.chainHash().equals(entry.hash))
            throw new IOException("Saved marker history could not be verified.");
        requireCurrent();
        save(file, entry, ids, generation, journal);
        return new Record(entry, journal);
    }

    /** The journals of one match saved by open(); unreadable files are skipped. */
    Collection<MarkerPadJournal> savedJournals(String matchId) throws IOException {
        requireCurrent();
        // matchId goes through MarkerPadJournal.uuid before it becomes a folder name; whatever
        // that throws ends the call.
        MarkerPadJournal.uuid(matchId);
        List<MarkerPadJournal> result = new ArrayList<>();
        File[] files = new File(journals, matchId).listFiles((folder, name) -> name.endsWith(".pad"));
        // listFiles gives null when the match folder does not exist, which yields an empty result.
        if (files == null) return result;
        for (File file : files) {
            try {
                // File names are "<sessionId>-<generation>.pad"; a session id holds four hyphens.
                String name = file.getName().substring(0, file.getName().length() - 4);
                int split = name.lastIndexOf('-');
                String sessionId = MarkerPadJournal.uuid(name.substring(0, split)).toString();
                result.add(MarkerLocalArchive.readPad(file.toPath(), matchId, sessionId,
                        Long.parseLong(name.substring(split + 1))));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Writes the pad record form: the JSON body followed by its 32-byte digest, with head and
     * cloud receipts at the stored sequence. The move replaces the old copy atomically.
     */
    private static void save(Path path, Entry entry, String[] ids, long generation,
            MarkerPadJournal journal) throws IOException {
        List<Object> events = new ArrayList<>();
        // Events are written in their canonical form.
        for (MarkerPadJournal.Event event : journal.events()) events.add(MarkerPadWire.json(event.canonical()));
        byte[] body = MiniJson.write(MarkerPadJournal.map(
                "schemaVersion", 1, "matchId", ids[0], "sessionId", ids[1], "generation", generation,
                "baseline", MarkerPadWire.json(journal.baseline.canonical()), "events", events,
                "headSequence", entry.sequence, "cloudSequence", entry.sequence))
                .getBytes(StandardCharsets.UTF_8);
        Path absolute = path.toAbsolutePath().normalize();
        // The temporary file is "<name>.pad.pending" in the same folder, so the move stays within
        // one directory.
        Path temporary = absolute.resolveSibling(absolute.getFileName() + ".pending");
        Files.createDirectories(absolute.getParent());
        if (Files.isSymbolicLink(absolute) || Files.isSymbolicLink(temporary))
            throw new IOException("Saved marker history cannot be a symlink.");
        // Body followed by a 32-byte digest; the Buffer cast makes flip resolve to the Buffer
        // method on every runtime.
        ByteBuffer output = ByteBuffer.allocate(body.length + 32);
        ((Buffer) output.put(body).put(MarkerCodec.digest(body))).flip();
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            while (output.hasRemaining()) channel.write(output);
            // Data and metadata reach the disk before the move replaces the old copy.
            channel.force(true);
        }
        Files.move(temporary, absolute, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private void requireCurrent() throws IOException {
        // Raised whenever the account behind this history is no longer the current one.
        if (!current()) throw new IOException("Sign in to the original marker account. Saved entries are kept.");
    }
}
