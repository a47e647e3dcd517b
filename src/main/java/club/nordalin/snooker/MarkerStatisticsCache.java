/*
 * Keeps each account's statistics source for each match in SharedPreferences under a hashed
 * per-match key, together with a per-device queue of source choices the user has not yet
 * confirmed. acceptPolicy and acceptRemote write server state only when it is not older than what
 * is stored. display merges the stored reply, the live selection, the saved version and view, and
 * any queued choice into the selection to show. choose queues a choice. flushChoices walks the
 * queue and calls flush, which fetches the match, possibly from another node, posts the choice,
 * and then clears or rebases the queue entry. The synchronized methods share the class lock; flush
 * holds that lock only around local reads and writes, and the sending set stops two flushes of one
 * key from running at once.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Account-scoped statistics source cache and queued source choices. */
final class MarkerStatisticsCache {
    /**
     * Preference file for per-match entries: the key plus ".version", ".source", ".view" and
     * ".reply", and the suffixes below.
     */
    private static final String PREFERENCES = "marker-statistics127";
    /**
     * Separate file whose boolean under the per-match key also counts as slot history in display.
     */
    private static final String HISTORY = "marker-owner-history131";
    /**
     * Set to true once a reply has observed slots or marker statistics; nothing in this class
     * clears it.
     */
    private static final String HISTORY_SUFFIX = ".slots";
    /**
     * Holds the referee command id of a reply with no marker data whose assignmentGeneration and
     * journalSequence are both 0. Any other accepted reply removes it.
     */
    private static final String EMPTY_SUFFIX = ".emptyAnchor";
    /**
     * Wall-clock time recorded with the empty anchor and removed together with it.
     */
    private static final String EMPTY_AT_SUFFIX = ".emptyAt";
    /**
     * Projection stamp of the stored reply that local live state has replaced; display uses it to
     * keep preferring live state.
     */
    private static final String SUPERSEDED_SUFFIX = ".superseded";
    /**
     * Keys currently being flushed; guarded by synchronizing on the set itself rather than on the
     * class.
     */
    private static final Set<String> sending = new HashSet<>();
    /**
     * For each credential's queue key, the last match id attempted, used to rotate through the
     * queue. Held in memory only, so rotation starts from the front again after the process
     * restarts.
     */
    private static final Map<String, String> lastFlushed = new ConcurrentHashMap<>();

    static SharedPreferences values(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * SHA-256 of node, account id and match id joined by newlines. Every per-match entry uses this
     * as its prefix, and flushChoices reuses it with "queue" as the match id.
     */
    static String key(MarkerTransport.Credential credential, String matchId) {
        return MarkerCodec.sha256(credential.node + "\n"
                + credential.accountId + "\n" + matchId);
    }

    /**
     * One queue file for each node, account and device. Entries are keyed by the plain match id
     * and hold the intent JSON built by choose.
     */
    static SharedPreferences choices(Context context,
                                     MarkerTransport.Credential credential) {
        return context.getSharedPreferences("marker-source-intents-"
                + MarkerCodec.sha256(credential.node + "\n"
                + credential.accountId + "\n" + credential.deviceId),
                Context.MODE_PRIVATE);
    }

    /**
     * True only for a non-null credential on the preferred node that the authorization still
     * treats as locally current; every write path checks this first.
     */
    static boolean selected(Context context, MarkerTransport.Credential credential) {
        MarkerAccountAuthorization authorization =
                new MarkerAccountAuthorization(context);
        return credential != null && credential.node.equals(authorization.preferredNode())
                && authorization.locallyCurrent(credential);
    }
    /**
     * Checks only that an active network exists, not that it reaches the server.
     */
    static boolean connected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() != null;
    }

    /**
     * Returns without writing when the credential is not selected or no longer current. An unknown
     * source throws, and checkedView validates the view. The write is a synchronous commit, and a
     * failed commit throws.
     */
    static synchronized void acceptPolicy(Context context, MarkerTransport.Credential credential,
                             String matchId, JSONObject policy) throws Exception {
        if (!selected(context, credential) || !new MarkerAccountAuthorization(context)
                .stillCurrent(credential)) return;
        String source = policy.getString("source");
        if (!"AUTOMATIC".equals(source) && !"MARKER".equals(source)) {
            throw new IllegalArgumentException("Unknown statistics source.");
        }
        long version = MarkerWire.number(policy, "version", 0);
        String view = MarkerStatisticsSelection.checkedView(
                policy.getJSONObject("view"), source, version);
        SharedPreferences values = values(context);
        String byKey = key(credential, matchId);
        // The version must be strictly newer than the stored one, which defaults to -1 so version
        // 0 is accepted first. With 3 stored, an incoming 3 is ignored and 4 is written.
        if (version <= values.getLong(byKey + ".version", -1)) return;
        if (!values.edit().putLong(byKey + ".version", version)
                .putString(byKey + ".source", source)
                .putString(byKey + ".view", view).commit()) {
            throw new IOException("Could not save the confirmed statistics source.");
        }
    }

    /**
     * Returns true only when the dispatch was stored as the replayable reply. False means nothing
     * was committed, including when markerStatisticsRefresh is present and not null.
     */
    static synchronized boolean acceptRemote(Context context,
                                MarkerTransport.Credential credential,
                                JSONObject dispatch) throws Exception {
        if (!selected(context, credential) || !new MarkerAccountAuthorization(context)
                .stillCurrent(credential) || !dispatch.isNull("markerStatisticsRefresh")) return false;
        String matchId = MarkerWire.id(dispatch, "matchId").toString();
        String commandId = MarkerWire.id(dispatch, "refereeCommandId").toString();
        long revision = MarkerWire.number(dispatch, "revision", 0);
        long occurredAtMillis = MarkerWire.number(dispatch, "refereeOccurredAtMs", 0);
        SyncStore store = CloudSync.get(context).store;
        // The sync store must accept this revision and command as the anchor. It is checked again
        // just before the commit, so a change in between drops the whole write.
        if (!store.statisticsAnchor(matchId, revision, commandId, occurredAtMillis)) return false;
        MarkerStatisticsSelection selection = MarkerStatisticsSelection.parse(
                dispatch, matchId, revision, commandId, occurredAtMillis);
        JSONObject choice = dispatch.getJSONObject("statisticsSelection");
        JSONObject marker = dispatch.optJSONObject("markerStatisticsV2");
        // A selection that is not ready leaves everything stored unchanged.
        if (!choice.getBoolean("ready")) return false;
        SharedPreferences values = values(context);
        String byKey = key(credential, matchId);
        long previous = values.getLong(byKey + ".version", -1);
        // Unlike acceptPolicy, an equal version passes here, so a newer reply at the same source
        // version can still refresh the stored reply.
        if (selection.sourceVersion < previous) return false;
        SharedPreferences.Editor edit = values.edit()
                .putString(byKey + ".source", selection.source)
                .putString(byKey + ".view", selection.view)
                .putLong(byKey + ".version", selection.sourceVersion);
        boolean origin = selection.observedSlots || marker != null;
        if (origin) {
            edit.putBoolean(byKey + HISTORY_SUFFIX, true);
        }
        // The empty anchor is recorded only when there is no origin and no marker data and both
        // assignmentGeneration and journalSequence are present and exactly 0. A missing field
        // counts as non-zero and clears it.
        if (origin || marker != null
                || !choice.has("assignmentGeneration")
                || choice.optLong("assignmentGeneration", -1) != 0
                || !choice.has("journalSequence")
                || choice.optLong("journalSequence", -1) != 0) {
            edit.remove(byKey + EMPTY_SUFFIX).remove(byKey + EMPTY_AT_SUFFIX);
        } else {
            edit.putString(byKey + EMPTY_SUFFIX, commandId)
                    .putLong(byKey + EMPTY_AT_SUFFIX,
                            System.currentTimeMillis());
        }
        // Only replies that can be shown again offline are kept as the stored reply.
        boolean replayable = selection.ready
                && !"UNKNOWN".equals(selection.coverage)
                && (!dispatch.isNull("offlineMarker")
                || marker != null && marker.optBoolean("ready")
                || !selection.extended && selection.marker());
        // If the stored reply is newer by older(), the method returns before commit, so the
        // source, view and version updates in this edit are discarded too.
        if (replayable) {
            String storedJson = values.getString(byKey + ".reply", null);
            if (storedJson != null && older(dispatch, new JSONObject(storedJson))) {
                return false;
            }
            edit.putString(byKey + ".reply", dispatch.toString());
        }
        if (!selected(context, credential) || !store.statisticsAnchor(matchId,
                revision, commandId, occurredAtMillis)) return false;
        // The synchronous commit makes a storage failure visible to the caller as an IOException.
        if (!edit.commit()) throw new IOException("Could not save downloaded statistics.");
        return replayable;
    }

    /**
     * Compares revision first, then assignmentGeneration, then journalSequence, with missing
     * fields read as 0. Example: revision 5 against 5, generation 2 against 2, and sequence 7
     * against 9 gives true. Fully equal replies give false, so an equal reply may replace the
     * stored one.
     */
    static boolean older(JSONObject incoming, JSONObject existing) throws Exception {
        if (incoming.getLong("revision") != existing.getLong("revision")) {
            return incoming.getLong("revision") < existing.getLong("revision");
        }
        JSONObject incomingSelection = incoming.getJSONObject("statisticsSelection");
        JSONObject existingSelection = existing.getJSONObject("statisticsSelection");
        long generationA = incomingSelection.optLong("assignmentGeneration", 0);
        long generationB = existingSelection.optLong("assignmentGeneration", 0);
        return generationA < generationB || generationA == generationB
                && incomingSelection.optLong("journalSequence", 0)
                < existingSelection.optLong("journalSequence", 0);
    }

    /**
     * Builds the selection to show. It starts from the stored reply or the live selection, falls
     * back to a waiting AUTOMATIC selection, then applies history, the best-known version and
     * view, and any queued choice.
     */
    static synchronized MarkerStatisticsSelection display(
            Context context, MarkerTransport.Credential credential,
            MatchStatistics.Capture capture, MarkerStatisticsSelection live,
            boolean local, boolean wait) throws Exception {
        String matchId = capture.sourceMatchId;
        String byKey = key(credential, matchId);
        SharedPreferences values = values(context);
        String cached = values.getString(byKey + ".reply", null);
        MarkerStatisticsSelection selection = null;
        if (cached != null) {
            try {
                JSONObject reply = new JSONObject(cached);
                long revision = capture.sourceRevision;
                long commandAt = capture.sourceCommandAtMs;
                String commandId = capture.sourceCommandId;
                // An older stored reply keeps its own anchor only if the observations are unchanged.
                if (live == null && reply.getLong("revision") < revision) {
                    long r = reply.getLong("revision");
                    long at = reply.getLong("refereeOccurredAtMs");
                    String id = reply.getString("refereeCommandId");
                    if (CloudSync.get(context).store.sameMarkerObservations(
                            matchId, r, id, at, revision, commandId, commandAt)) {
                        revision = r; commandAt = at; commandId = id;
                    }
                }
                // Parse errors in the stored reply are swallowed, which leaves selection null so
                // live state or the waiting fallback is used.
                selection = MarkerStatisticsSelection.parse(reply, matchId,
                        revision, commandId, commandAt);
            } catch (Exception ignored) {}
        }
        // Re-reads the stamp from the stored JSON only when parsing succeeded; otherwise it is
        // empty, which disables every superseded check below.
        String storedProjection = selection == null ? ""
                : new JSONObject(cached).getJSONObject("statisticsSelection")
                .getString("projectionStamp");
        String superseded = values.getString(byKey + SUPERSEDED_SUFFIX, "");
        // When live local state is being shown over a stored reply that has a stamp, that stamp is
        // recorded once as superseded; apply writes it asynchronously.
        if (local && live != null && !storedProjection.isEmpty()
                && !storedProjection.equals(superseded)) {
            values.edit().putString(byKey + SUPERSEDED_SUFFIX, storedProjection).apply();
            superseded = storedProjection;
        }
        // Live state wins when requested, when nothing usable is stored, or while the
        // stored reply is the one already marked as superseded.
        if (live != null && (local || selection == null || !selection.ready
                || wait && !storedProjection.isEmpty()
                && storedProjection.equals(superseded))) selection = live;
        // With neither a usable stored reply nor live state, the view is a waiting AUTOMATIC
        // selection at version 0.
        if (selection == null) selection = MarkerStatisticsSelection.waiting("AUTOMATIC", 0, "SOURCE");
        // Slot history holds if the selection has observed slots or either stored history flag is
        // set.
        boolean history = selection.observedSlots
                || values.getBoolean(byKey + HISTORY_SUFFIX, false)
                || context.getSharedPreferences(HISTORY, Context.MODE_PRIVATE)
                .getBoolean(byKey, false);
        // Uses whichever version is higher, the selection's or the saved one, so a choice
        // confirmed by flush is not undone by an older reply.
        long savedVersion = values.getLong(byKey + ".version", 0);
        long version = Math.max(selection.sourceVersion, savedVersion);
        // Once any version above 0 is known, the saved view wins, falling back to the selection's
        // own view. Otherwise a ready selection for which hasCount(6) holds shows AUTO.
        String view = version > 0 ? values.getString(byKey + ".view", selection.view)
                : selection.ready && selection.hasCount(6)
                ? "AUTO" : selection.view;
        // A queued choice shows at once, before the server confirms it.
        String queuedJson = choices(context, credential).getString(matchId, null);
        if (queuedJson != null) {
            JSONObject queued = new JSONObject(queuedJson);
            // A rejected choice is not applied to the view.
            if (!queued.optBoolean("rejected")) view = queued.getString("view");
        }
        return selection.withView(view, version).slots(history);
    }

    /**
     * Removes a rejected queued choice and returns true, so a caller sees each rejection once. It
     * returns false when the credential is not selected or the queued choice is not rejected.
     */
    static synchronized boolean takeRejection(Context context,
                                              MarkerTransport.Credential credential,
                                              String matchId) throws Exception {
        if (!selected(context, credential)) return false;
        SharedPreferences choices = choices(context, credential);
        String queuedJson = choices.getString(matchId, null);
        if (queuedJson == null || !new JSONObject(queuedJson).optBoolean("rejected")) return false;
        return choices.edit().remove(matchId).commit();
    }

    /**
     * Requires the selected credential. UUID.fromString throws on a malformed match id before
     * anything is queued. Each call gets a new operationId and replaces any earlier entry for the
     * match, including a rejected one.
     */
    static synchronized void choose(Context context,
                                    MarkerTransport.Credential credential,
                                    String matchId, String choice,
                                    long expected) throws Exception {
        if (!selected(context, credential)) throw new IOException("Sign in to the original account.");
        UUID.fromString(matchId);
        JSONObject intent = MarkerOwnerClient.viewRequest(choice, true,
                Math.max(0, expected)).put("operationId", UUID.randomUUID().toString());
        // versionKnown is false when no version is stored yet; flush then takes the server's
        // current version as the expected one before posting.
        intent.put("versionKnown", values(context).contains(
                key(credential, matchId) + ".version"));
        if (!choices(context, credential).edit().putString(matchId, intent.toString()).commit()) {
            throw new IOException("Could not save the statistics source.");
        }
    }

    /**
     * Not synchronized as a whole; it reads the queue, sends at most four choices per call, and
     * takes the class lock only to mark a rejection.
     */
    static void flushChoices(Context context,
                             MarkerTransport.Credential credential)
            throws Exception {
        if (!selected(context, credential) || !connected(context)) return;
        SharedPreferences choices = choices(context, credential);
        Map<String, ?> all = choices.getAll();
        if (all.isEmpty()) return;
        List<String> ordered = new ArrayList<>();
        // Non-string entries and rejected choices are skipped; malformed JSON in an entry throws
        // out of the whole flush.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String && !new JSONObject((String) value)
                    .optBoolean("rejected")) ordered.add(entry.getKey());
        }
        // Sorting by match id gives a stable order for the rotation below.
        Collections.sort(ordered);
        // Rotate through the queue, starting after the last match flushed.
        String queueKey = key(credential, "queue");
        String last = lastFlushed.get(queueKey);
        int start = 0;
        // Starts at the first id after the last one attempted. With ids [a,b,c,d,e,f] and last c,
        // start is 3 and d, e, f, a are sent. If last sorts after every id, start equals the size
        // and the modulo wraps to 0.
        if (last != null) while (start < ordered.size()
                && ordered.get(start).compareTo(last) <= 0) start++;
        for (int offset = 0; offset < Math.min(4, ordered.size()); offset++) {
            String matchId = ordered.get((start + offset) % ordered.size());
            Object raw = all.get(matchId);
            if (!(raw instanceof String)) continue;
            // Recorded before the attempt, so a match that keeps failing does not hold back the
            // others on the next call.
            lastFlushed.put(queueKey, matchId);
            try { flush(context, credential, choices, matchId, (String) raw); }
            catch (MarkerTransport.Failure failure) {
                // Authentication, rate-limit and server errors stop this flush and leave every
                // choice queued.
                if (failure.status == 401 || failure.status == 429 || failure.status >= 500) throw failure;
                // These two conflicts leave the choice queued for a later attempt and move on to
                // the next match.
                if (failure.status == 409 && ("MARKER_SOURCE_CHANGED".equals(failure.code)
                        || "MARKER_ORIGIN_REQUIRED".equals(failure.code))) {
                    continue;
                }
                // Any status other than 400, 403, 404, 409 or 410 is rethrown; those five fall
                // through and mark the choice rejected.
                if (failure.status != 400 && failure.status != 403
                        && failure.status != 404 && failure.status != 409
                        && failure.status != 410) {
                    throw failure;
                }
                // Mark the same operation as rejected so it is not sent again.
                synchronized (MarkerStatisticsCache.class) {
                    if (!selected(context, credential)) return;
                    String currentJson = choices.getString(matchId, null);
                    if (currentJson != null) {
                        JSONObject current = new JSONObject(currentJson);
                        String operation = new JSONObject((String) raw).getString("operationId");
                        // Marks the entry only if it still carries the operationId that was sent,
                        // so a newer choice made during the request is not marked.
                        if (current.getString("operationId").equals(operation)
                                && !choices.edit().putString(matchId,
                                current.put("rejected", true).toString()).commit()) {
                            throw new IOException("Could not save the statistics source response.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one queued choice and reconciles local state with the server. It returns early without
     * changes when the same key is already being flushed, the credential changed, or the queue
     * entry changed since it was read.
     */
    private static void flush(Context context,
                              MarkerTransport.Credential credential,
                              SharedPreferences choices, String matchId,
                              String initialQueuedJson) throws Exception {
        String byKey = key(credential, matchId);
        // add returns false when another thread is flushing this key.
        synchronized (sending) { if (!sending.add(byKey)) return; }
        try {
            String queuedJson = initialQueuedJson;
            MarkerAccountAuthorization authorization =
                    new MarkerAccountAuthorization(context);
            if (!selected(context, credential) || !authorization.stillCurrent(credential)
                    || !queuedJson.equals(choices.getString(matchId, null))) {
                return;
            }
            MarkerTransport.Credential effective = credential;
            MarkerTransport transport = new MarkerTransport(authorization,
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionCode);
            String path = "/v1/marker/matches/" + UUID.fromString(matchId);
            // The reply must name the same match, or the flush fails before anything is written.
            JSONObject match = transport.request(effective, "GET", path, null);
            if (!matchId.equals(MarkerWire.id(match, "matchId").toString())) {
                throw new IOException("Source match differs.");
            }
            // A null statisticsNode means statistics are on the credential's own node.
            String node = match.isNull("statisticsNode")
                    ? effective.node : match.getString("statisticsNode");
            if (!effective.node.equals(node)) {
                // Switch to the statistics node only for the same global account and federation.
                effective = authorization.current(node);
                SyncStore store = CloudSync.get(context).store;
                SyncStore.AccountProfile original = store.accountProfile(credential.savedScope);
                SyncStore.AccountProfile next = store.accountProfile(effective.savedScope);
                // If either profile is missing, or the global account or federation ids are empty
                // or differ, the flush stops and the choice stays queued.
                if (original == null || next == null
                        || original.globalAccountId == null
                        || original.globalAccountId.isEmpty()
                        || !original.globalAccountId.equals(next.globalAccountId)
                        || original.federationId == null
                        || original.federationId.isEmpty()
                        || !original.federationId.equals(next.federationId)) return;
                // The match is fetched again from the statistics node; a different id, or a
                // different non-null statisticsNode, stops the flush.
                match = transport.request(effective, "GET", path, null);
                if (!matchId.equals(MarkerWire.id(match, "matchId").toString())
                        || (!match.isNull("statisticsNode")
                        && !node.equals(match.getString("statisticsNode")))) return;
            }
            JSONObject queued = new JSONObject(queuedJson);
            JSONObject source = match.getJSONObject("statisticsSource");
            long current = MarkerWire.number(source, "version", 0);
            long expected = MarkerWire.number(queued, "expectedVersion", 0);
            String sourceName = source.getString("source");
            String view = MarkerStatisticsSelection.checkedView(
                    match.getJSONObject("statisticsView"), sourceName, current);
            // Records the server's current policy locally first, under the original credential;
            // acceptPolicy ignores it unless the version is newer.
            acceptPolicy(context, credential, matchId, new JSONObject()
                    .put("source", sourceName).put("version", current)
                    .put("view", match.getJSONObject("statisticsView")));
            if (!queued.optBoolean("versionKnown", true)) {
                // Save the discovered version as the expected one before sending.
                synchronized (MarkerStatisticsCache.class) {
                    // Another choice replaced the entry while the request ran, so it is left for a
                    // later flush.
                    if (!queuedJson.equals(choices.getString(matchId, null))) return;
                    queued.put("expectedVersion", current).put("versionKnown", true);
                    queuedJson = queued.toString();
                    if (!choices.edit().putString(matchId, queuedJson).commit()) {
                        throw new IOException("Could not prepare statistics confirmation.");
                    }
                }
                expected = current;
            }
            // The versionKnown flag is kept locally and not sent.
            queued.remove("versionKnown");
            // The choice is posted only when the server is at the expected version. If the server
            // is behind, it returns. If the server is ahead, nothing is posted, and the block
            // below saves the server state and removes the stale choice.
            if (current == expected) {
                if (!selected(context, credential) || !authorization.stillCurrent(credential)
                        || !queuedJson.equals(choices.getString(matchId, null))) return;
                JSONObject result = transport.request(effective, "POST",
                        path + "/source", queued);
                // The server must echo the match and source and report exactly expected + 1; for
                // example, expected 4 must come back as 5.
                if (!matchId.equals(MarkerWire.id(result, "matchId").toString())
                        || !queued.getString("source").equals(result.getString("source"))
                        || MarkerWire.number(result, "version", 1) != expected + 1) {
                    throw new IOException("Source confirmation differs.");
                }
                MarkerOwnerClient.validateViewAcknowledgement(queued, result);
                current = result.getLong("version");
                sourceName = result.getString("source");
                view = queued.getString("view");
            } else if (current < expected) return;
            synchronized (MarkerStatisticsCache.class) {
                // Both the original and the effective credential must still be current before
                // anything is written.
                if (!selected(context, credential) || !authorization.stillCurrent(credential)
                        || !authorization.stillCurrent(effective)) return;
                SharedPreferences values = values(context);
                // The server state is written only when it is not older than the stored version,
                // which defaults to 0.
                if (current >= values.getLong(byKey + ".version", 0)
                        && !values.edit().putLong(byKey + ".version", current)
                        .putString(byKey + ".source", sourceName)
                        .putString(byKey + ".view", view).commit()) {
                    throw new IOException("Could not save source confirmation.");
                }
                String latest = choices.getString(matchId, null);
                // Remove the choice only if it is still the one sent; a newer choice
                // expecting the old version is moved onto the confirmed version.
                if (queuedJson.equals(latest)) {
                    if (!choices.edit().remove(matchId).commit()) {
                        throw new IOException("Could not confirm source choice.");
                    }
                } else if (latest != null && current == expected + 1
                        && view.equals(queued.getString("view"))) {
                    JSONObject next = new JSONObject(latest);
                    // Example: a choice sent at 4 and confirmed as 5, with the next choice
                    // expecting 4, gets 5. A next choice expecting anything else is left
                    // unchanged.
                    if (next.getLong("expectedVersion") != expected) return;
                    if (!choices.edit().putString(matchId,
                            next.put("expectedVersion", current).toString()).commit()) {
                        throw new IOException("Could not save the next source choice.");
                    }
                }
            }
        } finally { synchronized (sending) { sending.remove(byKey); } }
    }

}
