/*
 * Downloads Marker match statistics and history journals for the signed-in account into local
 * caches, in bounded passes. refresh checks the session and idleness, builds a credential and an
 * idle check that also needs the config and credential to stay current, and pages through cloud
 * history. It groups entries by the match ids in versions, and fetches statistics for groups whose
 * journals changed or whose fingerprint went stale. It then runs refreshLegacy over a separate
 * legacy-statistics view. Both scans keep cursors and per-match fingerprints in SharedPreferences
 * named after a hash of scope and account, so a non-forced pass resumes where the last stopped,
 * and check runs between network steps and writes so a pause throws instead of committing.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarkerStatisticsHistory {
    /**
     * Polled repeatedly during a pass; once it returns false, the next check throws "Marker
     * download paused."
     */
    interface Idle { boolean available(); }
    /**
     * Called once up front on a forced pass; on a non-forced pass, at most once per scan, just
     * before the first real download.
     */
    interface Progress { void downloading() throws IOException; }

    /**
     * Non-forced passes read at most this many pages from each scan and save the cursor to resume;
     * forced passes follow cursors to the end.
     */
    private static final int PAGES_PER_PASS = 2;
    /**
     * Two minutes (120,000 ms): the minimum gap between non-forced index scans for the same scope.
     */
    private static final long INDEX_INTERVAL = 2L * 60L * 1000L;
    /**
     * Thirty minutes (1,800,000 ms): how long a saved per-match fingerprint counts as fresh.
     */
    private static final long POLICY_INTERVAL = 30L * 60L * 1000L;

    /**
     * Scope fingerprint of the last scan; together with nextIndex it throttles repeat scans.
     */
    private String lastScope = "";
    /**
     * Deadline on the elapsedRealtime clock, which does not move when the wall clock is changed.
     */
    private long nextIndex;

    void refresh(
            Context c,
            SyncStore store,
            SyncStore.Config config,
            long wait,
            Map<String, Long> versions,
            Idle idle,
            boolean force,
            Progress progress
    ) throws Exception {
        if (!config.accountSession) return;
        // When busy, a forced call goes through check so the caller gets the pause as an
        // exception; a non-forced call just returns.
        if (!idle.available()) {
            if (force) check(idle);
            return;
        }
        MarkerAccountAuthorization authorizations =
                new MarkerAccountAuthorization(store);
        MarkerTransport.Credential credential = authorizations.current(
                TrustedOrigins.node(config.origin)
        );
        // Also fails once the config is no longer current or the credential is replaced, so a
        // sign-out or switch mid-download stops further work.
        Idle currentIdle = () -> store.isCurrent(config)
                && authorizations.stillCurrent(credential)
                && idle.available();
        check(currentIdle);
        // Flushing pending choices is best effort and must not block the download.
        try {
            MarkerStatisticsCache.flushChoices(c, credential);
        } catch (Exception ignored) {
        }
        // Separates throttling and all saved progress per scope and account pair.
        String scopeFingerprint = MarkerCodec.sha256(
                credential.savedScope + "\n" + credential.accountId
        );
        long now = SystemClock.elapsedRealtime();
        if (!force
                && scopeFingerprint.equals(lastScope)
                && now < nextIndex) return;
        // The deadline is set before any network work, so even a failed scan waits INDEX_INTERVAL
        // before a non-forced retry.
        lastScope = scopeFingerprint;
        nextIndex = now + INDEX_INTERVAL;
        if (versions.isEmpty()) return;
        if (force) progress.downloading();
        MarkerTransport transport = new MarkerTransport(authorizations, wait);
        // The fetcher re-checks currentIdle before every GET, and the last argument lets the
        // history reader test it as well.
        MarkerCloudHistory history = new MarkerCloudHistory(
                credential.node,
                credential.accountId,
                credential.savedScope,
                c.getFilesDir(),
                path -> {
                    check(currentIdle);
                    return transport.request(credential, "GET", path, null);
                },
                currentIdle::available
        );
        SharedPreferences state = c.getSharedPreferences(
                "marker-download-" + scopeFingerprint,
                Context.MODE_PRIVATE
        );
        Map<String, List<MarkerCloudHistory.Entry>> groups =
                new LinkedHashMap<>();
        // A forced pass restarts from the first page; otherwise it resumes from the saved cursor.
        String indexCursor = force ? null
                : state.getString("scanCursor", null);
        // Detects a server looping its cursors, e.g. A then B then A again throws.
        Set<String> seen = new HashSet<>();
        if (indexCursor != null) seen.add(indexCursor);
        int pages = 0;
        do {
            check(currentIdle);
            MarkerCloudHistory.Page scanned = history.page(indexCursor);
            // A cached page means the server was not reached; the cursor is left unsaved so the
            // next pass retries from the same point.
            if (scanned.cached) {
                if (force) throw new IOException(
                        "Marker history is offline."
                );
                return;
            }
            for (MarkerCloudHistory.Entry entry : scanned.items) {
                // Only matches known locally with a positive sequence are grouped.
                if (!versions.containsKey(entry.matchId)
                        || entry.sequence <= 0) continue;
                groups.computeIfAbsent(
                        entry.matchId,
                        id -> new ArrayList<>()
                ).add(entry);
            }
            indexCursor = scanned.nextCursor;
            if (indexCursor != null && !seen.add(indexCursor)) {
                throw new IOException(
                        "Marker history pagination did not advance."
                );
            }
            pages++;
        } while (indexCursor != null && (force || pages < PAGES_PER_PASS));
        boolean showProgress = force;
        boolean missing = false;
        for (Map.Entry<String, List<MarkerCloudHistory.Entry>> group
                : groups.entrySet()) {
            check(currentIdle);
            String id = group.getKey();
            if (store.isRemoved(id)) continue;
            // Builds "/key/hash" per entry and hashes it, so any added, removed or changed journal
            // changes the result.
            StringBuilder journalBuilder = new StringBuilder();
            for (MarkerCloudHistory.Entry entry : group.getValue()) {
                journalBuilder.append('/').append(entry.key)
                        .append('/').append(entry.hash);
                JSONObject policy = entry.raw.optJSONObject(
                        "statisticsPolicy"
                );
                if (policy != null) {
                    MarkerStatisticsCache.acceptPolicy(
                            c,
                            credential,
                            id,
                            policy
                    );
                }
            }
            String journals = MarkerCodec.sha256(journalBuilder.toString());
            // Combines the local version with the journals, e.g. version 7 gives "7/<journals
            // hash>", so a local edit also forces a refetch.
            String fingerprint = String.valueOf(versions.get(id))
                    + "/" + journals;
            long time = System.currentTimeMillis();
            boolean archiveChanged = !journals.equals(
                    state.getString(id + ".journals", "")
            );
            // Skipped only when the journals are already archived and the fingerprint was saved
            // under thirty minutes ago.
            if (!archiveChanged && fresh(
                    fingerprint,
                    state.getString(id, ""),
                    time,
                    state.getLong(id + ".time", 0L)
            )) continue;
            if (!showProgress) {
                progress.downloading();
                showProgress = true;
            }
            try {
                try {
                    JSONObject result = transport.request(
                            credential,
                            "GET",
                            "/v1/marker/matches/" + id + "/statistics",
                            null
                    );
                    check(currentIdle);
                    // Rejects a response that belongs to another match.
                    if (!id.equals(result.optString("matchId"))) {
                        throw new IOException("Unexpected Marker match.");
                    }
                    try {
                        MarkerStatisticsSelection.checkedSource(result, id);
                        MarkerStatisticsCache.acceptRemote(c, credential, result);
                    } catch (JSONException
                             | IllegalArgumentException pending) {
                        // Unusable statistics are skipped; the journals are still archived.
                    }
                } catch (MarkerTransport.Failure failed) {
                    // Statistics not available yet; the journals are still archived.
                    if (failed.status != 404
                            && failed.status != 409
                            && failed.status != 425) throw failed;
                }
                // Journals are opened and recorded only when they changed, first in the statistics
                // cache and then in the scan state.
                if (archiveChanged) {
                    for (MarkerCloudHistory.Entry entry : group.getValue()) {
                        check(currentIdle);
                        history.open(entry);
                    }
                    check(currentIdle);
                    MarkerStatisticsCache.values(c).edit().putString(
                            MarkerStatisticsCache.key(
                                    credential,
                                    id
                            ) + ".archive",
                            journals
                    ).apply();
                    state.edit().putString(id + ".journals", journals)
                            .apply();
                }
                // The fingerprint is written last, so an interruption before this point refetches
                // the match on the next pass.
                check(currentIdle);
                state.edit().putString(id, fingerprint)
                        .putLong(id + ".time", time)
                        .apply();
            } catch (MarkerTransport.Failure failed) {
                // Unauthorized, rate-limited and server errors abort the whole refresh; other
                // statuses mark this match missing and move on.
                if (failed.status == 401
                        || failed.status == 429
                        || failed.status >= 500) throw failed;
                missing = true;
            } catch (SocketException
                     | SocketTimeoutException
                     | UnknownHostException offline) {
                // Connectivity loss aborts the pass instead of counting as missing; these catches
                // must stay ahead of the general Exception handler.
                throw offline;
            } catch (Exception failed) {
                missing = true;
            }
        }
        check(currentIdle);
        // Saved only after every group is processed; it is null once the scan reached the end, so
        // the next non-forced pass starts over.
        state.edit().putString("scanCursor", indexCursor).apply();
        // Calling refreshLegacy first keeps the || from short-circuiting, so the legacy scan runs
        // even when matches are already missing.
        missing = refreshLegacy(
                c,
                store,
                credential,
                transport,
                state,
                versions,
                currentIdle,
                force,
                progress
        ) || missing;
        // Only forced passes report leftover gaps; non-forced passes retry them later.
        if (missing && force) {
            throw new IOException(
                "Some Marker observations are still pending."
            );
        }
    }

    /**
     * Pages the legacy view 50 entries at a time in ascending match id order and stores statistics
     * for known matches, returning true if any could not be stored.
     */
    private boolean refreshLegacy(
            Context c,
            SyncStore store,
            MarkerTransport.Credential credential,
            MarkerTransport transport,
            SharedPreferences state,
            Map<String, Long> versions,
            Idle idle,
            boolean force,
            Progress progress
    ) throws Exception {
        String cursor = force ? null
                : state.getString("legacyCursor", null);
        boolean showProgress = force;
        boolean missing = false;
        int pages = 0;
        while (true) {
            check(idle);
            // The page limit here must match the size check on the items array below.
            String path = "/v1/marker/history?view=legacy-statistics"
                    + "&limit=50"
                    + (cursor == null ? "" : "&after=" + cursor);
            JSONObject result;
            try {
                result = transport.request(
                        credential,
                        "GET",
                        path,
                        null
                );
            } catch (MarkerTransport.Failure failed) {
                // The legacy view is not offered by this node.
                if (failed.status == 400
                        || failed.status == 404) return false;
                throw failed;
            }
            // Rejects pages from another history version or another node than the credential's.
            if (result.getInt("historyVersion") != 1
                    || !credential.node.equals(
                    result.getString("originNode")
            )) {
                throw new IOException(
                        "Unexpected Marker history origin."
                );
            }
            JSONArray entries = result.getJSONArray("items");
            if (entries.length() > 50) throw new IOException(
                    "Unexpected Marker history page size."
            );
            for (int index = 0; index < entries.length(); index++) {
                check(idle);
                JSONObject entry = entries.getJSONObject(index);
                String id = entry.getString("matchId");
                String hash = entry.getString("stamp");
                // Each id must be in canonical UUID form, strictly greater than the previous id,
                // and carry a 64-character lowercase hex stamp; since && binds tighter, the middle
                // check only applies when cursor is set.
                if (!UUID.fromString(id).toString().equals(id)
                        || cursor != null
                        && cursor.compareTo(id) >= 0
                        || !hash.matches("[0-9a-f]{64}")) {
                    throw new IOException(
                            "Invalid Marker history identity."
                    );
                }
                // The cursor advances on every validated entry, including those skipped below.
                cursor = id;
                Long version = versions.get(id);
                if (version == null || store.isRemoved(id)) continue;
                String stateKey = "legacy." + id;
                // Changes when either the server stamp or the local version changes.
                String fingerprint = hash + "/" + version;
                long time = System.currentTimeMillis();
                if (fresh(
                        fingerprint,
                        state.getString(stateKey, ""),
                        time,
                        state.getLong(stateKey + ".time", 0L)
                )) continue;
                if (!showProgress) {
                    progress.downloading();
                    showProgress = true;
                }
                try {
                    JSONObject statistics = transport.request(
                            credential,
                            "GET",
                            "/v1/marker/matches/" + id
                                    + "/statistics?facts=legacy",
                            null
                    );
                    check(idle);
                    // Saved only if the id matches, offlineMarker is present and the cache
                    // accepted it; otherwise the match counts as missing.
                    if (id.equals(
                            statistics.optString("matchId")
                    )
                            && statistics.optJSONObject(
                            "offlineMarker"
                    ) != null
                            && MarkerStatisticsCache.acceptRemote(
                            c,
                            credential,
                            statistics
                    )) {
                        check(idle);
                        state.edit()
                                .putString(stateKey, fingerprint)
                                .putLong(stateKey + ".time", time)
                                .apply();
                    } else {
                        missing = true;
                    }
                } catch (MarkerTransport.Failure failed) {
                    // Same split as the main scan: fatal statuses abort, others mark missing.
                    if (failed.status == 401
                            || failed.status == 429
                            || failed.status >= 500) throw failed;
                    missing = true;
                }
            }
            String next = result.isNull("nextAfter") ? null
                    : result.getString("nextAfter");
            // A continuation must equal the last id on a non-empty page; a page ending in id X
            // must return nextAfter X.
            if (next != null && (entries.length() == 0
                    || !next.equals(cursor))) {
                throw new IOException("Invalid Marker continuation.");
            }
            cursor = next;
            if (cursor == null) break;
            // A non-forced pass stops after PAGES_PER_PASS pages and keeps the cursor to resume.
            if (!force && ++pages >= PAGES_PER_PASS) break;
        }
        check(idle);
        // Null after reaching the end, so the next non-forced scan restarts from the first page.
        state.edit().putString("legacyCursor", cursor).apply();
        return missing;
    }

    private static void check(Idle idle) throws IOException {
        if (!idle.available()) {
            throw new IOException("Marker download paused.");
        }
    }

    /**
     * True only for the same fingerprint saved at a positive time, no later than now, and under
     * thirty minutes ago; e.g. saved 1,000,000 stays fresh until now reaches 2,800,000, and a wall
     * clock set back before saved counts as stale.
     */
    static boolean fresh(
            String fingerprint,
            String savedFingerprint,
            long now,
            long saved
    ) {
        return fingerprint.equals(savedFingerprint)
                && saved > 0
                && now >= saved
                && now - saved < POLICY_INTERVAL;
    }
}
