/*
 * Loads marker statistics for one captured match and delivers each resulting selection to a
 * listener on the main thread. A serial worker reads local pad files, cloud-saved journals and a
 * legacy store, picks one continuous journal, and has MarkerStatisticsCache build the displayed
 * selection. Preference changes and file events trigger reloads, while a network callback and a
 * 15-second repeating timer drive a policy check on a shared network executor. A remote statistics
 * fetch is tried only from the first load, and close() stops the timers, observers, listeners and
 * worker.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class MarkerStatisticsRead implements AutoCloseable {
  /**
   * Delay before the first policy check after construction, and between later checks.
   */
  private static final long POLICY_CHECK_MS = 15_000L;
  /**
   * Shared by every instance; its single thread runs policy checks, remote fetches and choice
   * flushes one at a time across all readers, and the daemon flag keeps it from holding the
   * process open.
   */
  private static final ExecutorService network = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "marker-statistics-recovery");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Both callbacks are only invoked from publish, on the main thread.
   */
  interface Listener {
    void changed(MarkerStatisticsSelection selection);
    default void rejected() {}
  }
  /**
   * Access-ordered map capped at 128 entries, so the least recently used attempt is dropped first;
   * it maps key/revision/command to the elapsedRealtime of the last remote fetch and is guarded by
   * locking on itself.
   */
  private static final Map<String, Long> lastAttempt =
      new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
          return size() > 128;
        }
      };

  private final Context app;
  private final MarkerAccountAuthorization auth;
  private final MarkerTransport.Credential credential;
  private final MatchStatistics.Capture capture;
  private final Listener listener;
  /**
   * Prefix for this match's rows in the statistics preferences, compared against changed rows in
   * changed().
   */
  private final String key;
  /**
   * Per-instance serial worker; load, readLocal, checkOpenMatchPolicy and the choice bookkeeping
   * all run here, so the selection fields below are only touched from this thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "saved-marker-statistics");
    thread.setDaemon(true);
    return thread;
  });
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<FileObserver> watchers = new ArrayList<>();
  /**
   * Posted through notifyFiles, so it runs after a 120 ms quiet period and rereads files.
   */
  private final Runnable refreshLocal = () -> submit(() -> load(true));
  /**
   * One listener is registered on both the values and the choices preferences and is routed by row
   * name.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener change =
      (row, changed) -> changed(changed);
  /**
   * Set while a policy request is in flight so a network callback and the timer cannot start
   * overlapping checks.
   */
  private final AtomicBoolean checkingPolicy = new AtomicBoolean();
  private final Runnable checkPolicy = () -> submit(this::checkOpenMatchPolicy);
  private ConnectivityManager.NetworkCallback reconnect;
  /**
   * Volatile because it is read from the main, worker, network and file-observer threads.
   */
  private volatile boolean closed;
  /**
   * Written only on the worker thread; local is the last read from disk, current the last built
   * display.
   */
  private MarkerStatisticsSelection local, current;
  private boolean localWriter, hadShots;

  MarkerStatisticsRead(Context base, MatchStatistics.Capture captured, Listener changed)
      throws Exception {
    capture = captured;
    listener = changed;
    app = base.getApplicationContext();
    auth = new MarkerAccountAuthorization(app);
    // Fixed for this reader's lifetime; later work compares it with auth.stillCurrent and drops
    // out once the account changes.
    credential = auth.cached(auth.preferredNode());
    key = MarkerStatisticsCache.key(credential, capture.sourceMatchId);
    MarkerStatisticsCache.values(app).registerOnSharedPreferenceChangeListener(change);
    MarkerStatisticsCache.choices(app, credential).registerOnSharedPreferenceChangeListener(change);
    ConnectivityManager connectivity = (ConnectivityManager)
        app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      reconnect = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          // Goes through the main handler and then submit, so the check still lands on the worker.
          if (!closed) main.post(checkPolicy);
        }
      };
      // If registration fails, reconnect stays null and close() skips unregistering.
      try {
        connectivity.registerDefaultNetworkCallback(reconnect);
      } catch (RuntimeException ignored) {
        reconnect = null;
      }
    }
    // The first load reads files; a remote fetch is only tried when no pending local journal
    // exists and the built selection is not ready.
    submit(() -> {
      load(true);
      if (!closed && !localWriter && (current == null || !current.ready)) fetchMissing();
    });
    main.postDelayed(checkPolicy, POLICY_CHECK_MS);
  }

  /**
   * Reads current here on the worker, before handing off, because that field is worker-owned.
   * Cancelling the pending timer and rescheduling in the finally block keep a single timer pending
   * while checks run.
   */
  private void checkOpenMatchPolicy() {
    if (closed || !checkingPolicy.compareAndSet(false, true)) {
      return;
    }
    main.removeCallbacks(checkPolicy);
    final boolean observed = current != null && current.observedSlots;
    network.execute(() -> {
      try {
        if (closed || !MarkerStatisticsCache.connected(app) ||
            !auth.stillCurrent(credential)) {
          return;
        }
        // Pending choices are flushed even when no slots were observed; only the policy request
        // needs observed slots.
        MarkerStatisticsCache.flushChoices(app, credential);
        if (closed || !observed) {
          return;
        }
        int versionCode = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), 0).versionCode;
        JSONObject sync = new MarkerTransport(auth, versionCode).request(
            credential, "GET",
            "/v1/marker/history?view=statistics-policy&match=" + capture.sourceMatchId,
            null);
        // The response is ignored unless it has history version 1 and names this credential's node
        // and this match.
        if (closed || sync.getInt("historyVersion") != 1 ||
            !credential.node.equals(sync.getString("originNode")) ||
            !capture.sourceMatchId.equals(sync.getString("matchId"))) {
          return;
        }
        JSONObject policy = sync.optJSONObject("statisticsPolicy");
        if (policy != null) {
          MarkerStatisticsCache.acceptPolicy(
              app, credential, capture.sourceMatchId, policy);
        }
      } catch (Exception ignored) {
      } finally {
        checkingPolicy.set(false);
        if (!closed) main.postDelayed(checkPolicy, POLICY_CHECK_MS);
      }
    });
  }

  /**
   * Drops work once closed, and also when shutdownNow has made the executor reject tasks.
   */
  private void submit(Runnable work) {
    if (closed) return;
    try {
      worker.execute(work);
    } catch (RejectedExecutionException ignored) {
    }
  }

  /**
   * A null row or the archive row leads to a debounced full file reread; other rows under this
   * key, or the match id itself, only rebuild the display from the last local read.
   */
  private void changed(String row) {
    if (row == null || row.equals(key + ".archive")) {
      notifyFiles();
    } else if (row.startsWith(key + ".") || row.equals(capture.sourceMatchId)) {
      submit(() -> load(false));
    }
  }

  /**
   * Removing before posting collapses a burst of events into one reread 120 ms after the last.
   */
  private void notifyFiles() {
    if (closed) return;
    main.removeCallbacks(refreshLocal);
    main.postDelayed(refreshLocal, 120L);
  }

  /**
   * Directories that do not exist are not watched. The closed check under the lock keeps a watcher
   * from starting after close() has run unwatch().
   */
  private void watch(File directory, String suffix) {
    if (!directory.isDirectory()) return;
    FileObserver watcher = new FileObserver(directory.getPath(),
        FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
      @Override public void onEvent(int event, String name) {
        if (name != null && name.endsWith(suffix)) notifyFiles();
      }
    };
    synchronized (watchers) {
      if (closed) return;
      watcher.startWatching();
      watchers.add(watcher);
    }
  }

  private void unwatch() {
    synchronized (watchers) {
      for (FileObserver watcher : watchers) watcher.stopWatching();
      watchers.clear();
    }
  }

  /**
   * With readFiles false the previous local, localWriter and hadShots are reused. If building the
   * display throws, the last good selection is republished.
   */
  private void load(boolean readFiles) {
    if (closed) return;
    if (!MarkerStatisticsCache.selected(app, credential)) {
      publish(MarkerStatisticsSelection.unchecked());
      return;
    }
    if (readFiles) {
      try {
        readLocal();
      } catch (Exception ignored) {
      }
    }
    try {
      current = MarkerStatisticsCache.display(
          app, credential, capture, local, localWriter, hadShots);
      publish(current);
    } catch (Exception ignored) {
      if (current != null) publish(current);
    }
  }

  /**
   * The account setting is checked again at delivery, and a pending rejection is consumed once via
   * takeRejection before rejected() is called.
   */
  private void publish(MarkerStatisticsSelection next) {
    main.post(() -> {
      if (closed) return;
      // A disabled account should not leave an old local read on screen.
      listener.changed(!MarkerStatisticsCache.selected(app, credential) ?
          MarkerStatisticsSelection.unchecked() : next);
      try {
        if (MarkerStatisticsCache.takeRejection(app, credential, capture.sourceMatchId)) {
          listener.rejected();
        }
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Each read registers watchers for the directories it scans, so earlier ones are removed first
   * to avoid duplicates.
   */
  private void readLocal() throws Exception {
    unwatch();
    String matchId = capture.sourceMatchId;
    // Treat every folder/name from Android storage as untrusted input. A bad
    // local file is ignored; it must not break the referee screen.
    UUID.fromString(matchId);
    List<MarkerPadJournal> retained = new ArrayList<>();
    List<MarkerPadJournal> cloud = new ArrayList<>();
    List<MarkerPadJournal> pending = new ArrayList<>();
    File phone = new File(app.getFilesDir(), "marker-local/phone");
    watch(phone, ".pad");
    // Saved keys have the shape match/assignment/generation; a key with assignment A and
    // generation 3 reads the file A-3.pad from the phone directory.
    for (String row : MarkerPadAccess.readableSavedKeys(app)) {
      if (!row.startsWith(matchId + "/")) continue;
      String[] parts = row.split("/");
      if (parts.length != 3) continue;
      try {
        UUID.fromString(parts[1]);
        long generation = Long.parseLong(parts[2]);
        MarkerLocalArchive.SavedPad pad = MarkerLocalArchive.statisticsPad(
            new File(phone, parts[1] + "-" + generation + ".pad").toPath(),
            matchId, parts[1], generation);
        retained.add(pad.journal);
        if (pad.pendingStatistics()) pending.add(pad.journal);
      } catch (Exception ignored) {
      }
    }
    // A set, so the bound directory is not scanned twice when it equals the unbound one.
    Set<File> directories = new HashSet<>();
    directories.add(LocalMarkerContinuity.directory(app, credential, null, matchId));
    try {
      directories.add(LocalMarkerContinuity.directory(
          app, credential, LocalMarkerContinuity.binding(CloudSync.get(app), matchId),
          matchId));
    } catch (Exception ignored) {
    }
    for (File directory : directories) {
      watch(directory, ".pad");
      File[] files = directory.listFiles((folder, name) -> name.endsWith(".pad"));
      if (files == null) continue;
      for (File file : files) {
        try {
          // The name minus its four-character ".pad" suffix must parse as a UUID; these pads are
          // read with generation 0.
          String assignment = UUID.fromString(
              file.getName().substring(0, file.getName().length() - 4)).toString();
          MarkerLocalArchive.SavedPad pad = MarkerLocalArchive.statisticsPad(
              file.toPath(), matchId, assignment, 0L);
          retained.add(pad.journal);
          if (pad.pendingStatistics()) pending.add(pad.journal);
        } catch (Exception ignored) {
        }
      }
    }
    // The fetch function always throws, so only history already saved on disk is read.
    MarkerCloudHistory history = new MarkerCloudHistory(
        credential.node, credential.accountId, credential.savedScope,
        app.getFilesDir(), ignored -> {
          throw new IOException("Only saved history is used here.");
        }, () -> MarkerStatisticsCache.selected(app, credential));
    try {
      cloud.addAll(history.savedJournals(matchId));
    } catch (Exception ignored) {
    }
    List<MarkerPadJournal> journals = new ArrayList<>(retained);
    journals.addAll(cloud);
    // Null when there are no journals or two of them disagree.
    MarkerPadJournal archived = continuous(journals);
    if (archived == null) {
      // The legacy store is consulted only when no journal was found; conflicting journals leave
      // local null.
      local = journals.isEmpty() ? legacySaved(matchId) : null;
      localWriter = false;
      hadShots = false;
      return;
    }
    local = MarkerStatisticsSelection.fromJournal(archived,
        archived.baseline.openingVerified ||
        CloudSync.get(app).store.statisticsOpening(archived.baseline.anchor));
    // Uses equals, so localWriter is true when the chosen journal is one flagged with pending
    // statistics.
    localWriter = pending.contains(archived);
    hadShots = false;
    for (MarkerPadJournal.Event event : archived.events()) {
      if (event.kind == MarkerPadJournal.Kind.SHOT) {
        hadShots = true;
        break;
      }
    }
  }

  /**
   * Returns null when the legacy directory is missing or when a second saved assignment for this
   * match follows an accepted one. Entries from a later referee revision, from a frame outside the
   * bundle, or from the same revision with another hash or command are marked partial.
   */
  private MarkerStatisticsSelection legacySaved(String matchId) throws Exception {
    MarkerLocalState state = new MarkerLocalState(app);
    File root = new File(new File(app.getFilesDir(), "marker127"),
        MarkerCodec.sha256(credential.node + "\n" + credential.accountId + "\n" +
            credential.deviceId));
    if (!new File(root, "assignments").isDirectory()) return null;
    MarkerStatisticsSelection result = null;
    for (JSONObject object : state.saved(credential)) {
      MarkerWire.Detail detail = MarkerWire.detail(object);
      if (!matchId.equals(detail.matchId.toString())) continue;
      if (result != null) return null;
      File journalFile = state.journal(credential, detail.assignmentId);
      if (!journalFile.isFile()) continue;
      JSONObject bundle = state.frames(credential, detail.assignmentId);
      // Bundles without a refereeRevision default to -1 and are skipped.
      if (bundle.optLong("refereeRevision", -1L) != capture.sourceRevision) continue;
      Set<String> frameIds = new HashSet<>();
      for (MarkerWire.FrameChoice choice : MarkerWire.frames(bundle, detail)) {
        frameIds.add(choice.context.frameInstanceId);
      }
      MarkerJournal journal = MarkerStore.readSaved(
          journalFile.toPath(), detail.matchId, detail.assignmentId, detail.generation);
      Set<UUID> partialEntries = new HashSet<>();
      for (MarkerJournal.Entry entry : journal.entries().values()) {
        MarkerContext context = entry.observation.context;
        if (context.refereeRevision > capture.sourceRevision ||
            !frameIds.contains(context.frameInstanceId) ||
            (context.refereeRevision == capture.sourceRevision &&
                (!context.refereeHash.equals(bundle.getString("refereeHash")) ||
                    context.commandId != null &&
                        !context.commandId.toString().equals(capture.sourceCommandId)))) {
          // Entries that do not match the captured referee state are marked partial.
          partialEntries.add(entry.observation.id);
        }
      }
      result = MarkerStatisticsSelection.fromObservedJournal(new MarkerProjection(
          journal, MarkerProjection.Coverage.PARTIAL, partialEntries));
      // Legacy journal writes end in ".marker", so the root is watched for that suffix.
      watch(root, ".marker");
    }
    return result;
  }

  /**
   * Each journal is compared with the current winner: baselines must match and hashes must agree
   * at the shorter sequence, else null. For sequences 5 and 8 agreeing at hashAt(5), the 8 wins;
   * at equal length an opening-verified baseline wins. An empty list gives null.
   */
  static MarkerPadJournal continuous(List<MarkerPadJournal> journals) {
    MarkerPadJournal current = null;
    for (MarkerPadJournal next : journals) {
      if (current == null) {
        current = next;
        continue;
      }
      long shared = Math.min(current.sequence(), next.sequence());
      if (!current.baseline.canonical().equals(next.baseline.canonical()) ||
          !current.hashAt(shared).equals(next.hashAt(shared))) {
        return null;
      }
      if (next.sequence() > current.sequence() ||
          next.sequence() == current.sequence() &&
              next.baseline.openingVerified && !current.baseline.openingVerified) {
        current = next;
      }
    }
    return current;
  }

  /**
   * Skips the request when the same command anchor got an empty answer under 15 minutes ago; age
   * must be non-negative so a clock set backwards does not suppress it. A key already tried within
   * the last 60 seconds is also skipped, using the monotonic clock.
   */
  private void fetchMissing() {
    if (!auth.stillCurrent(credential) || !MarkerStatisticsCache.connected(app)) return;
    SharedPreferences values = MarkerStatisticsCache.values(app);
    long age = System.currentTimeMillis() - values.getLong(key + ".emptyAt", 0L);
    if (capture.sourceCommandId.equals(values.getString(key + ".emptyAnchor", null)) &&
        age >= 0L && age < 15L * 60L * 1000L) return;
    String attemptKey = key + '/' + capture.sourceRevision + '/' + capture.sourceCommandId;
    synchronized (lastAttempt) {
      long now = SystemClock.elapsedRealtime();
      Long previous = lastAttempt.get(attemptKey);
      if (previous != null && now - previous < 60_000L) return;
      lastAttempt.put(attemptKey, now);
    }
    // This method is called from the same serial worker that changes selection,
    // so the request is queued on the network executor instead.
    network.execute(() -> {
      try {
        if (closed || !auth.stillCurrent(credential)) return;
        int versionCode = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), 0).versionCode;
        JSONObject remote = new MarkerTransport(auth, versionCode).request(
            credential, "GET",
            "/v1/marker/matches/" + capture.sourceMatchId + "/statistics", null);
        // A response naming another match is discarded.
        if (capture.sourceMatchId.equals(remote.optString("matchId"))) {
          MarkerStatisticsCache.acceptRemote(app, credential, remote);
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * The choice is stored against the current source version, or 0 with no selection, then the
   * display is rebuilt; after the network flush, whether it succeeds or fails, it is rebuilt
   * again.
   */
  void choose(String sessionId) {
    submit(() -> {
      try {
        long version = current == null ? 0L : current.sourceVersion;
        MarkerStatisticsCache.choose(
            app, credential, capture.sourceMatchId, sessionId, version);
        load(false);
        network.execute(() -> {
          try {
            MarkerStatisticsCache.flushChoices(app, credential);
          } catch (Exception ignored) {
          } finally {
            submit(() -> load(false));
          }
        });
      } catch (Exception ignored) {
        load(false);
      }
    });
  }

  /**
   * Setting closed first makes queued tasks, posted runnables and in-flight network work return
   * early. The network executor is shared by all instances, so only this reader's worker is shut
   * down.
   */
  @Override public void close() {
    closed = true;
    main.removeCallbacks(refreshLocal);
    main.removeCallbacks(checkPolicy);
    MarkerStatisticsCache.values(app).unregisterOnSharedPreferenceChangeListener(change);
    MarkerStatisticsCache.choices(app, credential)
        .unregisterOnSharedPreferenceChangeListener(change);
    unwatch();
    worker.shutdownNow();
    if (reconnect != null) {
      try {
        ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
            .unregisterNetworkCallback(reconnect);
      } catch (RuntimeException ignored) {
      }
    }
  }
}
