/*
 * Runs the phone side of a snooker marker session. An invitation parsed from the intent data opens
 * an entry page with a preview score; once the user accepts, a marker pad sends observations
 * through LocalMarkerPadClient. A home page lists locally saved archives and paged account
 * history, and stats and log pages can sit over any of these. showPage picks one page from the
 * fields log, stats, home, pad and entry, in that priority, and render refreshes the pages from
 * each client State. Edits pass through the editable or canChangeJournal guards and, for dialogs,
 * a journal-sequence check. Background history work runs on two executors, and their results are
 * applied on the UI thread only while the same home page, generation and history source are still
 * current.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocalMarkerPadActivity extends Activity {
  /**
   * Created per invitation in open and closed there before being replaced; null on the home-only
   * launch or when the invitation data fails to parse.
   */
  private LocalMarkerPadClient client;
  private MarkerPadView pad;
  private FrameLayout host;
  /**
   * entry is the invitation page rebuilt by buildEntry; home holds the MarkerHomeView while the
   * history page exists and is reset to null by open.
   */
  private LinearLayout entry, home;
  private PhoneRemoteScoreboard preview;
  private TextView previewLabel, entryStatus;
  private Button retry, collect;
  private ClubDialog dialog;
  private MarkerMatchLogView log;
  private MarkerStatsView stats;
  /**
   * Last State delivered to render. It is null until the first render and is cleared again
   * whenever open starts a new session.
   */
  private LocalMarkerPadClient.State state;
  /**
   * View currently placed in host; showPage compares against it so an unchanged page is not
   * replaced or animated again.
   */
  private View shown;
  /**
   * accepted is persisted per invitation key in the "marker-local-ui" preferences; foreground is
   * true between onResume and onPause; permission records that a Bluetooth prompt was already
   * allowed once, so later automatic connects stop prompting.
   */
  private boolean accepted, foreground, permission, homeVisible;
  /**
   * role_prepared is set only by the WorkRoleChoice success callback and is reset on every resume
   * and open; role_blocked stops automatic reconnects until an explicit retry; role_closing stops
   * both connecting and journal changes once closing begins.
   */
  private boolean role_prepared, role_blocked, role_closing;
  /**
   * Key of the local archive shown in stats or log; onResume returns to home when that key is no
   * longer in the readable set.
   */
  private String opened_saved_key = "";
  private WorkRoleChoice role_choice;
  private MarkerCloudHistory cloud;
  private ExecutorService cloud_worker;
  /**
   * cloud_busy allows one account-history fetch or open at a time; cloud_more mirrors whether the
   * last page returned a next cursor.
   */
  private boolean cloud_busy, cloud_more;
  /**
   * Account entries in arrival order. In the home directory's index space they follow all local
   * rows, so their positions start at the local count.
   */
  private final List<MarkerCloudHistory.Entry> cloud_rows =
      new ArrayList<>();
  /**
   * Keys already listed. The set is seeded in showHome with local saved keys and the current match
   * key, so cloud entries that duplicate them are skipped.
   */
  private final Set<String> cloud_keys = new HashSet<>();
  /**
   * cloud_cursor is "" before the first page and null after the last; opened_cloud_key marks that
   * a cloud record is being viewed.
   */
  private String cloud_cursor = "", opened_cloud_key = "";

  /**
   * True only for a home-only launch before any pad exists, so after open installs a pad, onResume
   * goes through RemoteEntryGate instead of the sign-in check.
   */
  private boolean historyEntry() {
    return getIntent() != null
        && getIntent().getBooleanExtra("marker-home", false)
        && pad == null;
  }

  /**
   * Returns false only when the signed-account check succeeds. Any exception from the check is
   * treated like a missing sign-in, which sends the user to MainActivity with a message and
   * finishes this activity.
   */
  private boolean denyHistory() {
    try {
      if (QuotaAccess.signedAccount(CloudSync.get(this).store)) {
        return false;
      }
    } catch (Exception ignored) {}
    startActivity(
        new Intent(this, MainActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(
                "remote-access-message-251",
                "Sign in to view saved marker matches."));
    finish();
    return true;
  }

  /**
   * Requests the account history page after cloud_cursor on cloud_worker, then merges it on the UI
   * thread. append is passed through to the home view so a "more" request extends the list instead
   * of resetting it.
   */
  private void fetchCloud(
      MarkerHomeView target,
      List<String> local,
      boolean append) {
    MarkerCloudHistory source = cloud;
    // Only one request at a time, and only for the home view that asked; a replaced home view gets
    // nothing.
    if (source == null || cloud_busy || home != target) {
      return;
    }
    // The cursor is captured before going to the worker, so the result is compared against the
    // position actually requested.
    String start = cloud_cursor;
    cloud_busy = true;
    target.cloudNotice("Loading saved marker matches…", true, cloud_more);
    // Created lazily and shared with openCloud, so page fetches and record opens run one after
    // another on one thread.
    if (cloud_worker == null) {
      cloud_worker = Executors.newSingleThreadExecutor(
          work -> new Thread(work, "marker-account-history"));
    }
    cloud_worker.execute(
        () -> {
          MarkerCloudHistory.Page page;
          // The failure text is cleared only when page succeeds, so a null page always arrives
          // with a message.
          String message = "Could not load account marker history. Saved "
              + "matches on this phone are kept.";
          try {
            page = source.page(start);
            message = null;
          } catch (Exception unavailable) {
            page = null;
          }
          MarkerCloudHistory.Page loaded = page;
          String failure = message;
          runOnUiThread(
              () -> {
                // Drops the result when the activity is ending, the home view was replaced or
                // hidden, or the history source changed or went stale. cloud_busy then stays set
                // until showHome resets it.
                if (isDestroyed()
                    || isFinishing()
                    || home != target
                    || !homeVisible
                    || cloud != source
                    || !source.current()) {
                  return;
                }
                cloud_busy = false;
                if (loaded == null) {
                  target.cloudNotice(failure, false, cloud_more);
                  return;
                }
                // A next cursor equal to the one just requested means no progress; paging stops
                // with cloud_more left as it was and the "more" action hidden. For example, start
                // "" returning nextCursor "" shows this notice and merges nothing.
                if (loaded.nextCursor != null
                    && loaded.nextCursor.equals(start)) {
                  target.cloudNotice(
                      "Saved marker history could not be verified. Existing "
                          + "records are kept.", false, false);
                  return;
                }
                // Set.add returns false for a key already seen, so duplicates across pages or with
                // local archives are not listed twice.
                for (MarkerCloudHistory.Entry item : loaded.items) {
                  if (cloud_keys.add(item.key)) {
                    cloud_rows.add(item);
                  }
                }
                // A null next cursor marks the last page and turns off cloud_more.
                cloud_cursor = loaded.nextCursor;
                cloud_more = loaded.nextCursor != null;
                target.cloudNotice(
                    loaded.cached ? "OFFLINE · SAVED ACCOUNT HISTORY" : "",
                    false,
                    cloud_more);
                // Total rows = local keys + merged cloud rows; for example 3 local and 4 cloud
                // give 7.
                target.directory(
                    local.size() + cloud_rows.size(), true, append);
              });
        });
  }

  /**
   * Loads one account record on cloud_worker and opens it in a stats page whose log action stacks
   * a match log page over it. It uses the same single-request and staleness guards as fetchCloud,
   * and failures surface as a notice.
   */
  private void openCloud(
      MarkerHomeView target,
      MarkerCloudHistory.Entry item) {
    MarkerCloudHistory source = cloud;
    if (source == null || cloud_busy || home != target) {
      return;
    }
    cloud_busy = true;
    target.cloudNotice("Loading saved observations…", true, cloud_more);
    if (cloud_worker == null) {
      cloud_worker = Executors.newSingleThreadExecutor(
          work -> new Thread(work, "marker-account-history"));
    }
    cloud_worker.execute(
        () -> {
          MarkerCloudHistory.Record record;
          String message = null;
          try {
            record = source.open(item);
          } catch (Exception unavailable) {
            record = null;
            // The exception message is turned into user-facing text for the notice shown on the UI
            // thread.
            message = UserFacingError.display(unavailable.getMessage());
          }
          MarkerCloudHistory.Record loaded = record;
          String failure = message;
          runOnUiThread(
              () -> {
                if (isDestroyed()
                    || isFinishing()
                    || home != target
                    || !homeVisible
                    || cloud != source
                    || !source.current()) {
                  return;
                }
                cloud_busy = false;
                // Clears the loading notice before either the failure or the success path runs.
                target.cloudNotice("", false, cloud_more);
                if (loaded == null) {
                  AppNotice.show(this, failure);
                  return;
                }
                // Clearing the saved key stops onResume's local-archive check from applying;
                // setting the cloud key lets onResume return home if the history source is gone.
                opened_saved_key = "";
                opened_cloud_key = item.key;
                MarkerPadMetadata saved = loaded.entry.metadata;
                stats =
                    new MarkerStatsView(
                        this,
                        new MarkerPadStatistics(loaded.journal),
                        loaded.journal.state(),
                        saved.snapshot,
                        saved.maxFrames,
                        saved.bestOf,
                        () -> {
                          stats = null;
                          showPage();
                        });
                // Restored records carry no live timing source, unlike showStats, which passes
                // client::timing.
                stats.restoredTimingUnavailable();
                stats.log(
                    () -> {
                      log =
                          new MarkerMatchLogView(
                              this,
                              loaded.journal,
                              saved.snapshot,
                              saved.maxFrames,
                              saved.bestOf,
                              () -> {
                                log = null;
                                showPage();
                              });
                      showPage();
                    });
                showPage();
              });
        });
  }

  /**
   * Incrementing the generation makes running page tasks stop at their next check and their UI
   * posts drop; clearing the queue removes the one waiting task.
   */
  private void cancelHome() {
    home_generation++;
    if (home_worker != null) {
      home_worker.getQueue().clear();
    }
  }

  private String local_key = "";
  private TextView live_label;
  private PhoneRemoteScoreboard live_preview;
  /**
   * volatile because the page worker thread reads it while the UI thread increments it.
   */
  private volatile int home_generation;
  /**
   * One thread with a one-slot queue and discard-oldest policy, so at most one page load runs and
   * one waits.
   */
  private ThreadPoolExecutor home_worker;

  /**
   * Builds the base context from a configuration with the English locale, so this activity's
   * resources and formatting do not follow the device locale.
   */
  @Override
  protected void attachBaseContext(Context base) {
    Configuration configuration = new Configuration();
    configuration.setLocale(Locale.ENGLISH);
    super.attachBaseContext(base.createConfigurationContext(configuration));
  }

  /**
   * Order matters: a pending factory reset redirects first, then access is checked (signed account
   * for a home-only launch, the MARKER entry gate otherwise), and only then are the window, host
   * and session set up.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    if (FactoryResetActivity.redirectIfPending(this)) {
      return;
    }
    if (historyEntry() ? denyHistory() : RemoteEntryGate.redirectIfDenied(this, "MARKER")) {
      return;
    }
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow()
        .addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    NavigationMotion.immersive(getWindow());
    getWindow().setStatusBarColor(0xff0b1110);
    getWindow().setNavigationBarColor(0xff0b1110);
    host = new FrameLayout(this);
    host.setBackgroundColor(0xff0b1110);
    host.setTag("local-marker-host");
    setContentView(host);
    // Padding is the larger of the display-cutout safe inset (API 28+) and the system-bar inset
    // (API 30+) on each side. For example, a cutout top of 80 px with a status bar of 63 px gives
    // top padding 80; below API 28 all sides stay 0.
    host.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          int left = 0, top = 0, right = 0, bottom = 0;
          if (Build.VERSION.SDK_INT >= 28
              && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            left = cutout.getSafeInsetLeft();
            top = cutout.getSafeInsetTop();
            right = cutout.getSafeInsetRight();
            bottom = cutout.getSafeInsetBottom();
          }
          if (Build.VERSION.SDK_INT >= 30) {
            Insets bars =
                insets.getInsets(WindowInsets.Type.systemBars());
            left = Math.max(left, bars.left);
            top = Math.max(top, bars.top);
            right = Math.max(right, bars.right);
            bottom = Math.max(bottom, bars.bottom);
          }
          view.setPadding(left, top, right, bottom);
          // The insets are returned unconsumed, so child views still receive them.
          return insets;
        });
    host.requestApplyInsets();
    // Must exist before open, because open may call connect, which prepares the role through it.
    role_choice = new WorkRoleChoice(this);
    open(getIntent());
  }

  /**
   * Starts a session from an intent. It first cancels history loads, closes any previous client
   * and resets per-session state. A "marker-home" intent shows only the home page. Otherwise the
   * invitation is parsed; invalid data leaves the entry page with an error, collect disabled and
   * retry hidden.
   */
  private void open(Intent intent) {
    cancelHome();
    if (client != null) {
      client.close();
      client = null;
    }
    state = null;
    stats = null;
    log = null;
    accepted = false;
    homeVisible = false;
    home = null;
    permission = false;
    role_prepared = false;
    role_blocked = false;
    local_key = "";
    if (intent != null && intent.getBooleanExtra("marker-home", false)) {
      pad = null;
      showHome();
      return;
    }
    LocalMarkerInvite value;
    try {
      value = LocalMarkerInvite.parse(intent == null ? null : intent.getDataString());
    } catch (IllegalArgumentException invalid) {
      buildEntry();
      showPage();
      entryStatus.setText("Open the marker QR on the controlling device and scan it again.");
      entryStatus.setTextColor(0xffc7464a);
      collect.setEnabled(false);
      retry.setVisibility(View.GONE);
      return;
    }
    // Per-invitation key; for example assignmentId "a1" and generation 3 give "a1/3". A rescanned
    // invitation that was already accepted therefore skips the entry page.
    local_key = value.assignmentId + "/" + value.generation;
    accepted =
        getSharedPreferences("marker-local-ui", MODE_PRIVATE).getBoolean(local_key, false);
    // Selection, flags and strokes reach the client only when editable; undo uses canChangeJournal
    // instead, so it still works after the match is finished.
    pad =
        new MarkerPadView(
            this,
            new MarkerPadView.Callback() {
              @Override
              public void close() {
                requestClose();
              }

              @Override
              public void retry() {
                connect(true);
              }

              @Override
              public void selectPlayer(int value) {
                if (editable()) {
                  client.select(value);
                }
              }

              @Override
              public void flagsChanged(Set<MarkerObservation.Flag> value) {
                if (editable()) {
                  client.flags(value);
                }
              }

              @Override
              public void stroke(
                  MarkerObservation.Outcome outcome,
                  int ball,
                  MarkerObservation.Intent intent,
                  int value,
                  int nextShot,
                  Set<MarkerObservation.Flag> flags) {
                if (editable()) {
                  client.stroke(outcome, ball, intent, value, nextShot, flags);
                }
              }

              @Override
              public void endFrame() {
                finishFrame();
              }

              @Override
              public void menu() {
                showMenu();
              }

              @Override
              public void undo() {
                if (canChangeJournal()) {
                  client.undo();
                }
              }

              @Override
              public void checkLiveScore() {
                showLiveScore();
              }

              @Override
              public void foul() {
                showFoul();
              }

              @Override
              public void pauseTiming() {
                togglePause();
              }

              @Override
              public void stats() {
                showStats();
              }
            });
    // Touch protection defaults to on when the preference was never saved; the menu toggle writes
    // the same key.
    pad.setTouchProtection(
        getPreferences(MODE_PRIVATE).getBoolean("markerTouchProtection", true));
    buildEntry();
    showPage();
    // The client is created after pad and entry exist, because render updates both. It connects
    // here only while foregrounded; otherwise onResume connects.
    client = new LocalMarkerPadClient(this, value, this::render);
    if (foreground) {
      connect(false);
    }
  }

  /**
   * Rebuilds the invitation page and reassigns previewLabel, preview, entryStatus, retry and
   * collect, so render always updates the page currently in use.
   */
  private void buildEntry() {
    entry = new LinearLayout(this);
    entry.setOrientation(LinearLayout.VERTICAL);
    entry.setPadding(dp(16), dp(8), dp(16), dp(12));
    entry.setBackgroundColor(0xff0b1110);
    entry.setTag("local-marker-invitation");
    TextView title = label("MARKER REMOTE", 20, 0xffefe7d1, true);
    entry.addView(title, new LinearLayout.LayoutParams(-1, dp(50)));
    ScrollView content_scroll = MarkerLayout.scroll(this);
    content_scroll.setFillViewport(true);
    entry.addView(
        content_scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    LinearLayout content = column();
    content.setGravity(Gravity.CENTER_VERTICAL);
    content.setPadding(0, dp(8), 0, dp(8));
    content_scroll.addView(
        content, new android.widget.FrameLayout.LayoutParams(
            -1, -2));
    TextView legacy = label("COLLECT DATA FOR THIS MATCH", 23, 0xffefe7d1, true);
    legacy.setTag("local-marker-collect-title");
    legacy.setSingleLine(true);
    legacy.setMaxLines(1);
    legacy.setHorizontallyScrolling(false);
    legacy.setEllipsize(null);
    // Auto-sizes between 12 and 23 sp in 1 sp steps so the title stays on its single line.
    legacy.setAutoSizeTextTypeUniformWithConfiguration(
        12, 23, 1, TypedValue.COMPLEX_UNIT_SP);
    legacy.setPadding(dp(4), 0, dp(4), 0);
    content.addView(
        legacy, new LinearLayout.LayoutParams(-1, dp(40)));
    previewLabel = label("", 12, 0xffaebbb2, true);
    LinearLayout.LayoutParams preview_caption =
        new LinearLayout.LayoutParams(-1, dp(24));
    preview_caption.topMargin = dp(18);
    content.addView(previewLabel, preview_caption);
    preview = new PhoneRemoteScoreboard(this);
    preview.setTag("local-marker-invitation-score");
    LinearLayout.LayoutParams score = new LinearLayout.LayoutParams(-1, dp(96));
    score.topMargin = dp(4);
    score.bottomMargin = dp(22);
    content.addView(preview, score);
    TextView note =
        label(
            "Your observations are saved on this phone. The live match score "
                + "stays under the referee's control.",
            14,
            0xffaebbb2,
            false);
    note.setSingleLine(false);
    note.setPadding(dp(10), 0, dp(10), 0);
    content.addView(note, new LinearLayout.LayoutParams(-1, -2));
    entryStatus = label("CONNECTING…", 13, 0xffaebbb2, false);
    entryStatus.setSingleLine(false);
    entryStatus.setMaxLines(4);
    entryStatus.setTag("local-marker-entry-status");
    LinearLayout.LayoutParams status =
        new LinearLayout.LayoutParams(-1, -2);
    status.topMargin = dp(24);
    status.bottomMargin = dp(10);
    content.addView(entryStatus, status);
    retry = markerButton("CONNECT", "sync", () -> connect(true));
    retry.setTag("local-marker-connect");
    content.addView(retry, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout entry_actions = MarkerView.line(this);
    LinearLayout.LayoutParams entry_actions_layout =
        new LinearLayout.LayoutParams(-1, dp(52));
    entry_actions_layout.topMargin = dp(16);
    entry.addView(entry_actions, entry_actions_layout);
    Button cancel =
        markerButton("CANCEL", "close", this::requestClose);
    ((SetupControls.CentredButton) cancel).iconColor(0xffc7464a);
    cancel.setTag("local-marker-cancel");
    entry_actions.addView(
        cancel, new LinearLayout.LayoutParams(0, -1, 1f));
    collect = markerButton("COLLECT DATA", "check", this::accept);
    ((SetupControls.CentredButton) collect).iconColor(0xff77bb91);
    collect.setTag("local-marker-collect");
    // Stays disabled until render sees a journal and master with no save in progress.
    collect.setEnabled(false);
    LinearLayout.LayoutParams collect_layout =
        new LinearLayout.LayoutParams(0, -1, 1f);
    collect_layout.leftMargin = dp(8);
    entry_actions.addView(collect, collect_layout);
  }

  /**
   * Picks the page by priority: log, then stats, then home when visible, then the pad once
   * accepted, and the entry page otherwise. The final argument to replace is true only for the pad
   * or home.
   */
  private void showPage() {
    LinearLayout next;
    if (log != null) {
      next = log;
    } else if (stats != null) {
      next = stats;
    } else if (homeVisible && home != null) {
      next = home;
    } else if (accepted && pad != null) {
      next = pad;
    } else {
      next = entry;
    }
    if (shown == next) {
      return;
    }
    View previous = shown;
    shown = next;
    NavigationMotion.replace(host, previous, next,
        () -> true, next == pad || next == home);
  }

  /**
   * Flips the client's pause state. It does nothing when no timing snapshot exists or timing has
   * ended. A successful change re-renders from client.state(), so the pad's pause indicator
   * follows.
   */
  private void togglePause() {
    if (!canChangeJournal()) {
      return;
    }
    MarkerPadTiming.Snapshot timing = client.timing();
    if (timing == null || timing.ended) {
      return;
    }
    client.pauseTiming(!timing.paused, error -> {
      if (error != null) {
        AppNotice.show(this, UserFacingError.display(error));
      } else {
        render(client.state());
      }
    });
  }

  /**
   * Needs a readable state with journal and master and no save in progress, and runs once per
   * session. render is called after showPage so the new pad shows the current state immediately.
   */
  private void accept() {
    if (state == null || !state.readable || state.journal == null
        || state.master == null || state.busy || accepted) {
      return;
    }
    accepted = true;
    getSharedPreferences("marker-local-ui", MODE_PRIVATE)
        .edit().putBoolean(local_key, true).apply();
    showPage();
    render(state);
  }

  /**
   * Receives every client State as the callback passed to the client, and is also called directly.
   * It does nothing once the activity is ending.
   */
  private void render(LocalMarkerPadClient.State value) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    state = value;
    // Entry-page widgets are updated only while the invitation is not yet accepted.
    if (!accepted && preview != null && value.master != null) {
      previewLabel.setText(value.connected ? "LIVE SCORE" : "LAST KNOWN SCORE");
      preview.update(
          MarkerPadBoard.official(value.master, value.maxFrames, value.bestOf),
          value.connected);
    }
    updateLiveScore();
    if (!accepted && entryStatus != null) {
      entryStatus.setText(value.message);
      // Red for an error, green when connected, grey otherwise; retry is hidden only when
      // connected without an error.
      entryStatus.setTextColor(
          value.error ? 0xffc7464a : value.connected ? 0xff77bb91 : 0xffaebbb2);
      collect.setEnabled(
          value.journal != null && value.master != null && !value.busy);
      retry.setVisibility(
          value.connected && !value.error ? View.GONE : View.VISIBLE);
    }
    if (pad != null) {
      pad.setLiveConnected(value.connected);
      MarkerPadTiming.Snapshot timing =
          client == null ? null : client.timing();
      pad.setTimerPaused(timing != null && timing.paused);
      // The pad is editable only when accepted, a journal exists and the state is writable.
      pad.update(
          value.journal == null ? null : value.journal.state(),
          value.master,
          value.maxFrames,
          value.bestOf,
          value.flags,
          accepted && value.journal != null && value.writable,
          value.busy,
          value.message,
          value.error);
    }
    // Home shows the live session row only when no stats or log page covers it.
    if (homeVisible
        && home instanceof MarkerHomeView
        && stats == null
        && log == null) {
      ((MarkerHomeView) home).current(value);
    }
    showPage();
  }

  /**
   * Two stages: first the MARKER work role is prepared asynchronously, and the success callback
   * calls connect again with the same explicit flag; then Bluetooth readiness turns the client on
   * or off. It returns early while closing, without a client, in the background, while blocked or
   * while a prepare is in progress.
   */
  private void connect(boolean explicit) {
    if (role_closing || client == null || !foreground) {
      return;
    }
    // An explicit user retry lifts a block left by an earlier role failure.
    if (explicit) {
      role_blocked = false;
    }
    if (role_blocked) {
      return;
    }
    if (!role_prepared) {
      if (role_choice == null || role_choice.busy()) {
        return;
      }
      try {
        role_choice.prepare(
            CloudSync.get(this),
            "MARKER",
            () -> {
              role_prepared = true;
              connect(explicit);
            },
            reason -> {
              role_blocked = true;
              client.setActive(false);
              entryStatus.setText(reason);
              entryStatus.setTextColor(0xffc7464a);
              if (accepted && pad != null) {
                pad.update(
                    state == null || state.journal == null
                        ? null
                        : state.journal.state(),
                    state == null ? null : state.master,
                    state == null ? 0 : state.maxFrames,
                    state != null && state.bestOf,
                    state == null
                        ? EnumSet.noneOf(MarkerObservation.Flag.class)
                        : state.flags,
                    false,
                    false,
                    reason,
                    true);
              }
            },
            this::finish);
      } catch (Exception unavailable) {
        // A prepare that throws blocks the same way, with the exception turned into a quota
        // message.
        role_blocked = true;
        entryStatus.setText(DirectQuotaClient.message(unavailable));
        entryStatus.setTextColor(0xffc7464a);
      }
      return;
    }
    // The Bluetooth prompt is allowed on explicit connects and on the first automatic one only,
    // because permission stays true afterwards.
    boolean request = explicit || !permission;
    permission = true;
    boolean ready = RefereeBluetoothAccess.ready(this, false, request);
    client.setActive(ready);
    // A ready explicit connect also asks the client to retry; an automatic one only activates it.
    if (ready && explicit) {
      client.retry();
    } else if (!ready && state != null) {
      String reason = RefereeBluetoothAccess.unavailableMessage(this);
      entryStatus.setText(reason);
      entryStatus.setTextColor(0xffc7464a);
      if (accepted) {
        pad.update(
            state.journal == null ? null : state.journal.state(),
            state.master,
            state.maxFrames,
            state.bestOf,
            state.flags,
            accepted,
            state.busy,
            reason,
            true);
      }
    }
  }

  /**
   * All guards for any journal change: not closing, role prepared, accepted, and a writable,
   * non-busy state with journal and master, while the activity is not finishing.
   */
  private boolean canChangeJournal() {
    return !role_closing
        && role_prepared
        && accepted
        && client != null
        && state != null
        && state.writable
        && state.journal != null
        && state.master != null
        && !state.busy
        && !isFinishing();
  }

  /**
   * Delegates the finished test to MarkerPadResult using the journal state, game mode and frame
   * limits; false while any part is missing.
   */
  private boolean finished() {
    return state != null
        && state.master != null
        && state.journal != null
        && MarkerPadResult.finished(
            state.journal.state(), state.master.mode, state.maxFrames, state.bestOf);
  }

  /**
   * Scoring actions also need the match to be unfinished; undo uses only canChangeJournal.
   */
  private boolean editable() {
    return canChangeJournal() && !finished();
  }

  /**
   * Opens the marker menu. EDIT SCORE, RE-RACK and END FRAME are enabled only when editable; END
   * MATCH also needs the client to support it. The dialog != null guard keeps one dialog at a
   * time.
   */
  private void showMenu() {
    if (!accepted || state == null || state.journal == null || dialog != null
        || isFinishing()) {
      return;
    }
    LinearLayout content = column();
    String[] labels = {"EDIT SCORE", "RE-RACK", "END FRAME"};
    String[] icons = {"edit", "rerack", "finish"};
    for (int item = 0; item < labels.length; item++) {
      int value = item;
      // Index 0 edits the score, 1 re-racks and anything else ends the frame. dialog is read at
      // click time, when it is this menu.
      Button source =
          menuButton(labels[item], icons[item], () -> afterMenu(dialog, () -> {
            if (value == 0) {
              editScore();
            } else if (value == 1) {
              rerack();
            } else {
              finishFrame();
            }
          }));
      source.setEnabled(editable());
      content.addView(source, new LinearLayout.LayoutParams(-1, dp(50)));
    }
    View divider = new View(this);
    divider.setBackgroundColor(0xff38423e);
    LinearLayout.LayoutParams rule =
        new LinearLayout.LayoutParams(-1, dp(1));
    rule.topMargin = dp(12);
    rule.bottomMargin = dp(12);
    content.addView(divider, rule);
    Button end_match = menuButton(
        "END MATCH", "end-match", () -> afterMenu(dialog, this::finishMatch));
    // Disabled when there is no client, the client does not support ending the match, or the state
    // is not editable.
    end_match.setEnabled(client != null
        && client.endMatchSupported()
        && editable());
    end_match.setTooltipText(
        "Finish this marker record. Requires an updated controlling device.");
    content.addView(end_match, new LinearLayout.LayoutParams(-1, dp(50)));
    View match_divider = new View(this);
    match_divider.setBackgroundColor(0xff38423e);
    LinearLayout.LayoutParams match_rule = new LinearLayout.LayoutParams(-1, dp(1));
    match_rule.topMargin = dp(12);
    match_rule.bottomMargin = dp(8);
    content.addView(match_divider, match_rule);
    SettingToggleView touch =
        new SettingToggleView(this,
            "TOUCH PROTECTION", "touch-protection",
            getPreferences(MODE_PRIVATE)
                .getBoolean("markerTouchProtection", true), 1f);
    alignMenuSetting(touch);
    touch.setTag("marker-menu-touch-protection");
    touch.setContentDescription(
        "Touch protection. Hold scoring buttons to confirm when on; tap once when off.");
    touch.setOnCheckedChangeListener(
        (button, enabled) -> {
          MarkerFeedback.toggle(button, enabled);
          getPreferences(MODE_PRIVATE).edit()
              .putBoolean("markerTouchProtection", enabled).apply();
          // The pad picks up the new setting at once, as well as on the next session through the
          // saved preference.
          pad.setTouchProtection(enabled);
        });
    content.addView(touch, new LinearLayout.LayoutParams(-1, dp(48)));
    SettingToggleView vibration =
        new SettingToggleView(this,
            "MARKER VIBRATION", "vibration", MarkerFeedback.enabled(this), 1f);
    alignMenuSetting(vibration);
    vibration.setTag("marker-menu-vibration");
    vibration.setOnCheckedChangeListener(
        (button, enabled) -> {
          if (!enabled) {
            // Feedback runs before the preference is saved off.
            MarkerFeedback.toggle(button, false);
          }
          getPreferences(MODE_PRIVATE).edit().putBoolean("vibration", enabled).apply();
          // Turning vibration on saves first and then plays the toggle feedback.
          if (enabled) {
            MarkerFeedback.toggle(button, true);
          }
        });
    content.addView(vibration, new LinearLayout.LayoutParams(-1, dp(48)));
    // Clears the dialog field first, so this dialog's dismiss listener finds no match and leaves
    // the live-score fields alone; leaveDialog then opens home.
    Button history = menuButton("MARKER HOME", "home", () -> {
      ClubDialog current = dialog;
      dialog = null;
      NavigationMotion.leaveDialog(current, this::showHome);
    });
    history.setTag("marker-menu-home");
    history.setBackground(
        ProfilePressFeedback.ripple(
            ColorStateList.valueOf(0x22efe7d1), new ColorDrawable(0), null));
    LinearLayout.LayoutParams home_rule =
        new LinearLayout.LayoutParams(-1, dp(50));
    home_rule.topMargin = dp(14);
    content.addView(history, home_rule);
    show(new ClubDialog.Builder(this)
        .setTitle("MARKER MENU")
        .setView(content)
        .create());
  }

  /**
   * Runs a menu action only while that menu is still the current dialog. The field is cleared
   * first so the action's dialog != null guard passes. If the action opened a new dialog, the menu
   * hands off to it; otherwise the menu is dismissed.
   */
  private void afterMenu(DialogInterface previous, Runnable action) {
    if (!(previous instanceof ClubDialog)
        || dialog != previous) {
      return;
    }
    dialog = null;
    action.run();
    if (dialog != null && dialog != previous) {
      NavigationMotion.handoff((ClubDialog) previous, dialog);
    } else {
      previous.dismiss();
    }
  }

  /**
   * Shows the referee's score in a dialog. Storing live_label and live_preview in fields lets
   * render refresh it through updateLiveScore while it is open; show's dismiss listener clears
   * them.
   */
  private void showLiveScore() {
    if (!accepted
        || state == null
        || state.master == null
        || dialog != null
        || isFinishing()) {
      return;
    }
    LinearLayout content = column();
    live_label = label("", 12, 0xffaebbb2, true);
    live_label.setTag("marker-live-status");
    content.addView(live_label, new LinearLayout.LayoutParams(-1, dp(28)));
    live_preview = new PhoneRemoteScoreboard(this);
    live_preview.setTag("marker-live-score");
    content.addView(
        live_preview, new LinearLayout.LayoutParams(-1, dp(132)));
    TextView hint =
        label("The referee controls this score.", 13, 0xffaebbb2, false);
    hint.setPadding(0, dp(12), 0, dp(6));
    content.addView(hint);
    updateLiveScore();
    show(new ClubDialog.Builder(this)
        .setTitle("LIVE SCORE")
        .setView(content)
        .create());
  }

  /**
   * Does nothing unless the live-score dialog is open and a master state exists.
   */
  private void updateLiveScore() {
    if (live_preview == null || state == null || state.master == null) {
      return;
    }
    live_label.setText(state.connected ? "LIVE SCORE" : "LAST KNOWN SCORE · OFFLINE");
    live_label.setTextColor(state.connected ? 0xff77bb91 : 0xffaebbb2);
    live_preview.update(
        MarkerPadBoard.official(state.master, state.maxFrames, state.bestOf),
        state.connected);
  }

  /**
   * Records a foul by the side at the table. The journal sequence is captured so a save after any
   * new entry is refused. Penalty index 0 means 4 points; intent index 2 matches none of the two
   * buttons, so no intent is selected at first; the next shot defaults to the opponent, 1 - side.
   */
  private void showFoul() {
    if (!editable() || dialog != null) {
      return;
    }
    long sequence = state.journal.sequence();
    // One-element arrays act as mutable holders the button lambdas can write to.
    int[] penalty = {0};
    int[] shot = {2};
    int[] next =
        {1 - state.journal.state().side};
    Set<MarkerObservation.Flag> flags =
        EnumSet.noneOf(MarkerObservation.Flag.class);
    // A copy of the current flags, so the pad's set is not shared with this dialog.
    flags.addAll(state.flags);
    LinearLayout content = column();
    options(content, new String[] {"4", "5", "6", "7"}, penalty, "marker-foul-penalty");
    section(content, "ATTEMPTING");
    options(content, new String[] {"POT", "SAFE"}, shot, "marker-foul-intent");
    section(content, "NEXT SHOT BY");
    choices(content, next, "marker-foul-next");
    TextView error = label("", 12, 0xffc7464a, false);
    error.setSingleLine(false);
    error.setTag("marker-foul-error");
    LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(-1, -2);
        rule.topMargin = dp(8);
    content.addView(error, rule);
    ClubDialog foul_dialog = new ClubDialog.Builder(this)
        .setTitle("FOUL BY " + state.master.name(state.journal.state().side))
        .setView(content)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Save foul", null)
        .create();
    show(foul_dialog);
    foul_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
      MarkerFeedback.action(view, 0);
      if (!same(sequence, error)) return;
      // 0 maps to ATTACK and 1 to SAFETY; any other value, including -1 after deselecting or the
      // initial 2, maps to OTHER. The penalty index is offset by 4, so index 2 records 6 points.
      MarkerObservation.Intent intent = shot[0] == 0 ? MarkerObservation.Intent.ATTACK
          : shot[0] == 1 ? MarkerObservation.Intent.SAFETY : MarkerObservation.Intent.OTHER;
      client.stroke(MarkerObservation
          .Outcome.FOUL, 0, intent, penalty[0] + 4, next[0], flags);
      foul_dialog.dismiss();
    });
  }

  /**
   * Builds a row of exclusive option buttons writing the chosen index into selected[0]. Only the
   * intent row allows deselection: tapping the selected button sets -1. That row also uses
   * fixed-width buttons with wider spacing, while the others share the width equally.
   */
  private void options(LinearLayout parent, String[] values, int[] selected, String prefix) {
    LinearLayout row = MarkerView.line(this);
        row.setGravity(Gravity.CENTER);
    Button[] buttons = new Button[values.length];
    boolean optional = prefix.equals("marker-foul-intent");
    Runnable apply = () -> {
      for (int index = 0; index < buttons.length; index++) {
        boolean value = selected[0] == index;
        buttons[index].setSelected(value);
        buttons[index].setTextColor(value ? 0xffefe7d1 : 0xffaebbb2);
        buttons[index].setBackground(
            new MarkerGroupSurface(
                this, value, index, buttons.length));
      }
    };
    for (int item = 0; item < values.length; item++) {
      int value = item;
      Button source = markerButton(values[item], "", () -> {
        // For example, with POT selected (0), tapping POT again gives -1, and tapping SAFE gives
        // 1.
        selected[0] = optional && selected[0] == value ? -1 : value;
        apply.run();
      });
      buttons[item] = source;
      source.setTag(prefix + ":" + item);
      source.setSingleLine(true);
      source.setMaxLines(1);
      source.setHorizontallyScrolling(false);
      source.setEllipsize(null);
      source.setAutoSizeTextTypeUniformWithConfiguration(
          12, prefix.equals("marker-foul-penalty") ? 23 : 15, 1,
          TypedValue.COMPLEX_UNIT_SP);
      LinearLayout.LayoutParams layout = optional
          ? new LinearLayout.LayoutParams(dp(88), dp(44))
          : new LinearLayout.LayoutParams(0, dp(56), 1f);
      if (item > 0) {
        layout.leftMargin = dp(optional ? 12 : 6);
      }
      row.addView(source, layout);
    }
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    apply.run();
  }

  /**
   * Adds a bold section caption, tagged with its text, between dialog rows.
   */
  private void section(LinearLayout parent, String text) {
    TextView value = label(text, 13, 0xffaebbb2, true);
    value.setTag("marker-dialog-section:" + text);
    value.setPadding(0, dp(18), 0, dp(12));
    parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Opens stats for the live session, with live timing from the client and a link to the match
   * log. It does nothing while a save is in progress or a dialog is open.
   */
  private void showStats() {
    if (!accepted
        || state == null
        || state.journal == null
        || state.master == null
        || state.busy
        || dialog != null
        || isFinishing()) {
      return;
    }
    stats = new MarkerStatsView(
        this,
        new MarkerPadStatistics(state.journal),
        state.journal.state(),
        state.master,
        state.maxFrames,
        state.bestOf,
        () -> {
          stats = null;
          showPage();
        });
    stats.timing(client::timing);
    stats.log(this::showLog);
    showPage();
  }

  /**
   * Stacks the match log for the live journal; closing it clears log and falls back through
   * showPage.
   */
  private void showLog() {
    if (state == null || state.journal == null || state.master == null) {
      return;
    }
    log =
        new MarkerMatchLogView(
            this,
            state.journal,
            state.master,
            state.maxFrames,
            state.bestOf,
            () -> {
              log = null;
              showPage();
            });
    showPage();
  }

  /**
   * Rebuilds the home page. Local rows are the sorted readable saved keys, minus the live match's
   * key. Account history paging is reset and a new history source is created; if that fails, cloud
   * stays null and no fetch runs. The last constructor argument tells the view whether a live
   * session with journal and master exists.
   */
  private void showHome() {
    cancelHome();
    opened_saved_key = "";
    homeVisible = true;
    stats = null;
    log = null;
    Set<String> saved =
        new HashSet<>(MarkerPadAccess.readableSavedKeys(this));
    String current = "";
    if (state != null && state.master != null) {
      // For example, matchId "m" and local_key "a1/3" give "m/a1/3", the same shape as the saved
      // keys it is compared against.
      current = state.master.matchId.toString() + "/" + local_key;
    }
    List<String> directory = new ArrayList<>();
    for (String item : saved) {
      if (!item.equals(current)) {
        directory.add(item);
      }
    }
    // Sorting gives a stable order, so page windows address the same keys across loads.
    Collections.sort(directory);
    cloud_rows.clear();
    cloud_keys.clear();
    cloud_keys.addAll(saved);
    if (!current.isEmpty()) {
      cloud_keys.add(current);
    }
    cloud_cursor = "";
    cloud_more = false;
    cloud_busy = false;
    opened_cloud_key = "";
    try {
      cloud = new MarkerCloudHistory(this);
    } catch (Exception unavailable) {
      cloud = null;
    }
    MarkerCloudHistory source = cloud;
    MarkerHomeView value = new MarkerHomeView(
        this,
        new MarkerHomeView.Callback() {
          @Override
          public void back() {
            cancelHome();
            if (pad == null) {
              finish();
              return;
            }
            homeVisible = false;
            showPage();
          }

          @Override
          public void resume() {
            cancelHome();
            homeVisible = false;
            showPage();
          }

          @Override
          public void log() {
            showLog();
          }

          @Override
          public void retry() {
            connect(true);
          }

          @Override
          public void stats() {
            showStats();
          }

          @Override
          public void scan() {
            startActivity(
                new Intent(LocalMarkerPadActivity.this, InvitationScannerActivity.class));
          }

          @Override
          public void loadPage(
              MarkerHomeView owner,
              int first,
              int count) {
            if (home != owner) {
              return;
            }
            loadHistoryPage(owner, saved, directory, first, count);
          }

          @Override
          public void more() {
            if (home instanceof MarkerHomeView) {
              fetchCloud((MarkerHomeView) home, directory, true);
            }
          }
        },
        state != null && state.journal != null && state.master != null);
    home = value;
    value.current(state);
    showPage();
    // The count starts with local rows only; fetchCloud raises it as account pages arrive.
    value.directory(directory.size());
    if (source != null) {
      fetchCloud(value, directory, false);
    }
  }

  /**
   * Loads a window of up to 5 directory rows. Indexes below local.size() are archive keys read
   * from disk; the rest index into a snapshot of cloud_rows. For example, with 3 local and 4 cloud
   * rows, first 2 and count 3 read local key 2 and show cloud rows 0 and 1.
   */
  private void loadHistoryPage(
      MarkerHomeView target,
      Set<String> allowed,
      List<String> local,
      int first,
      int count) {
    // Taking a new generation before anything else makes any earlier page task give up.
    int request = ++home_generation;
    if (count == 0) {
      target.loaded();
      return;
    }
    List<MarkerLocalArchive> rows = new ArrayList<>();
    List<MarkerCloudHistory.Entry> remote =
        new ArrayList<>(cloud_rows);
    MarkerCloudHistory source = cloud;
    // The window must lie inside local plus cloud rows; a count above 5 or negative bounds throws.
    if (first < 0 || count < 0 || count > 5 || first + count > local.size()
        + remote.size()) {
      throw new IllegalArgumentException("Invalid marker page window");
    }
    if (home_worker == null) {
      // One worker; only the newest waiting page is kept.
      home_worker =
          new ThreadPoolExecutor(
              1,
              1,
              0L,
              TimeUnit.MILLISECONDS,
              new ArrayBlockingQueue<>(1),
              work ->
                  new Thread(
                      work, "marker-history-page"),
              new ThreadPoolExecutor.DiscardOldestPolicy());
    }
    home_worker.execute(
        () -> {
          // The task also stops when the readable saved keys changed since home was built, so rows
          // from another account are not read.
          if (request != home_generation
              || !allowed.equals(
                  MarkerPadAccess.readableSavedKeys(this))) {
            return;
          }
          int unreadable = 0;
          List<MarkerCloudHistory.Entry> cloud_page =
              new ArrayList<>();
          for (int index = first;
              index < first + count;
              index++) {
            if (request != home_generation
                || Thread.currentThread().isInterrupted()) {
              return;
            }
            if (index >= local.size()) {
              cloud_page.add(
                  remote.get(index - local.size()));
              continue;
            }
            try {
              rows.add(
                  MarkerLocalArchive.read(
                      new File(getFilesDir(), "marker-local/phone").toPath(),
                      local.get(index)));
            } catch (Exception ignored) {
              unreadable++;
            }
          }
          int unreadable_count = unreadable;
          runOnUiThread(
              () -> {
                // The same staleness checks run again on the UI thread, because the state may
                // change while files are read.
                if (isDestroyed()
                    || isFinishing()
                    || !homeVisible
                    || home != target
                    || request != home_generation
                    || !allowed.equals(
                        MarkerPadAccess.readableSavedKeys(this))) {
                  return;
                }
                for (MarkerLocalArchive row : rows) {
                  target.saved(
                      row.journal,
                      row.metadata,
                      row.head,
                      row.cloud,
                      () -> openSaved(row));
                }
                // Cloud rows are shown only while the same history source is still current.
                if (source != null
                    && source == cloud
                    && source.current()) {
                  for (MarkerCloudHistory.Entry row
                      : cloud_page) {
                    target.cloud(
                        row,
                        () -> openCloud(target, row));
                  }
                }
                if (unreadable_count > 0) {
                  target.unreadable(unreadable_count);
                }
                target.loaded();
              });
        });
  }

  /**
   * Opens a local archive in stats, with a log link but no live timing. The readable-key check is
   * repeated at click time, because the account may have changed since the row was listed.
   */
  private void openSaved(MarkerLocalArchive archive) {
    if (!MarkerPadAccess.readableSavedKeys(this).contains(archive.key)) {
      AppNotice.show(this, "Sign in to the original marker account.");
      return;
    }
    opened_saved_key = archive.key;
    MarkerPadMetadata metadata = archive.metadata;
    stats =
        new MarkerStatsView(
            this,
            new MarkerPadStatistics(archive.journal),
            archive.journal.state(),
            metadata.snapshot,
            metadata.maxFrames,
            metadata.bestOf,
            () -> {
              stats = null;
              showPage();
            });
    stats.log(
        () -> {
          log =
              new MarkerMatchLogView(
                  this,
                  archive.journal,
                  metadata.snapshot,
                  metadata.maxFrames,
                  metadata.bestOf,
                  () -> {
                    log = null;
                    showPage();
                  });
          showPage();
        });
    showPage();
  }

  /**
   * Confirms the end of the frame, or of the match when the mode is not "SNOOKER". The winner
   * defaults to the higher scorer, and a tie leaves it unset so the user must choose; for example
   * 45–45 shows "Choose the frame winner." The next starter is always the player who did not start
   * this frame.
   */
  private void finishFrame() {
    if (!editable() || dialog != null) {
      return;
    }
    long sequence = state.journal.sequence();
    MarkerPadJournal.State recorded = state.journal.state();
    int[] winner = {
      recorded.points(0) == recorded.points(1)
          ? -1
          : recorded.points(0) > recorded.points(1) ? 0 : 1
    };
    int[] starter = {
      1 - recorded.frameStarter
    };
    LinearLayout content = column();
    boolean match = !"SNOOKER".equals(state.master.mode);
    LinearLayout value = MarkerView.line(this);
    View[] winner_surfaces = new View[2];
    Runnable selected = () -> {
      for (int player = 0;
          player < 2;
          player++) {
        winner_surfaces[player].setSelected(
            winner[0] == player);
        winner_surfaces[player].setAlpha(
            winner[0] == player ? 1f : 0.65f);
        winner_surfaces[player].setForeground(
            ClubStyle.topSelectionLine(
                this,
                winner[0] == player,
                0xff77bb91));
      }
    };
    // Each side gets a tappable panel with name and points; tapping selects that side as winner
    // and dims the other to 0.65 alpha.
    for (int side = 0; side < 2; side++) {
      int player = side;
      LinearLayout surface = column();
      surface.setBackgroundColor(0xff070909);
      PlayerNameView name = new PlayerNameView(this, state.master.name(player),
              state.master.country(player), 18, state.master.flagsEnabled);
      name.setCentreNameOnPanel(true);
      surface.addView(name, new LinearLayout.LayoutParams(-1, dp(40)));
      ScoreNumberView points =
          new ScoreNumberView(this, 0xffefe7d1);
      points.setTextSizing(0.82f, 48f);
      points.setValue(recorded.points(player));
      surface.addView(points, new LinearLayout.LayoutParams(-1, dp(65)));
      winner_surfaces[player] = surface;
      surface.setOnClickListener(view -> {
        MarkerFeedback.action(view, 0);
        winner[0] = player;
        selected.run();
      });
      surface.setContentDescription("Winner " + state.master.name(player)
          + ", " + recorded.points(player) + " points");
      LinearLayout.LayoutParams player_layout = new LinearLayout
          .LayoutParams(0, -2, 1f);
      if (side > 0) {
        player_layout.leftMargin = dp(8);
      }
      value.addView(surface, player_layout);
    }
    content.addView(value);
    selected.run();
    TextView error = label("", 12, 0xffc7464a, false);
    content.addView(error);
    ClubDialog frame_dialog = new ClubDialog.Builder(this)
            .setTitle(match ? "END MATCH" : "END FRAME")
            .setView(content)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm", null)
            .create();
    show(frame_dialog);
    // The dialog is dismissed only after a successful save in this listener, so sequence and
    // winner errors stay visible in the open dialog.
    frame_dialog
        .getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(
            view -> {
              MarkerFeedback.action(view, 0);
              if (!same(sequence, error)) {
                return;
              }
              if (winner[0] < 0) {
                error.setText("Choose the frame winner.");
                return;
              }
              client.action(
                  MarkerPadJournal.Kind.END_FRAME,
                  MarkerPadJournal.map(
                      "winner", winner[0], "nextStarter", starter[0]));
              frame_dialog.dismiss();
            });
  }

  /**
   * Confirms ending the whole match with the scores as entered; the action carries an empty map.
   * The stale-record check runs before the confirmation feedback.
   */
  private void finishMatch() {
    if (!editable() || dialog != null) {
      return;
    }
    long sequence = state.journal.sequence();
    LinearLayout content = column();
    content.addView(
        label(
            "Finish this marker record with the scores already entered. All "
                + "collected observations remain saved.",
            14,
            0xffaebbb2,
            false));
    TextView error = label("", 12, 0xffc7464a, false);
    content.addView(error);
    ClubDialog match_dialog = new ClubDialog.Builder(this)
        .setTitle("END MATCH")
        .setView(content)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("End match", null)
        .create();
    show(match_dialog);
    match_dialog
        .getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          if (!same(sequence, error)) {
            return;
          }
          MarkerFeedback.action(view, 3);
          client.action(MarkerPadJournal.Kind.END_MATCH, MarkerPadJournal.map());
          match_dialog.dismiss();
        });
  }

  /**
   * Restarts the current frame. The starter is captured when the dialog opens, keeping the frame's
   * current starter.
   */
  private void rerack() {
    if (!editable() || dialog != null) {
      return;
    }
    long sequence = state.journal.sequence();
        int starter = state.journal.state().frameStarter;
        LinearLayout content = column();
    TextView error = label("", 12, 0xffc7464a, false);
    content.addView(error);
    ClubDialog rerack = new ClubDialog.Builder(this)
        .setTitle("RE-RACK")
        .setMessage("Restart the current frame from zero?")
        .setView(content)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Confirm", null)
        .create();
    show(rerack);
    rerack.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
      MarkerFeedback.action(view, 0);
      if (!same(sequence, error)) {
        return;
      }
      client.action(
          MarkerPadJournal.Kind.RERACK,
          MarkerPadJournal.map("starter", starter));
      rerack.dismiss();
    });
  }

  /**
   * Shorthand without a change callback.
   */
  private void choices(LinearLayout parent, int[] selected, String prefix) {
    choices(parent, selected, prefix, null);
  }

  /**
   * Builds a two-button selector labelled with the players' names that writes 0 or 1 into
   * selected[0] and then runs changed when given.
   */
  private void choices(
      LinearLayout parent,
      int[] selected,
      String prefix,
      Runnable changed) {
    LinearLayout line = MarkerView.line(this);
        Button[] values = new Button[2];
    Runnable apply = () -> {
      for (int index = 0; index < 2; index++) {
        values[index].setSelected(selected[0] == index);
        values[index].setTextColor(
            selected[0] == index ? 0xffefe7d1 : 0xffaebbb2);
        values[index].setBackgroundColor(0xff070909);
        values[index].setForeground(
            ClubStyle.topSelectionLine(
                this, selected[0] == index, 0xff77bb91));
      }
    };
    for (int side = 0; side < 2; side++) {
      int value = side;
      values[side] = markerButton(state.master.name(side), "", () -> {
        selected[0] = value;
        apply.run();
        if (changed != null) {
          changed.run();
        }
      });
      values[side].setTag(prefix + ":" + side);
      values[side].setSingleLine(true);
      values[side].setMaxLines(1);
      values[side].setHorizontallyScrolling(false);
      values[side].setEllipsize(null);
      values[side].setAutoSizeTextTypeUniformWithConfiguration(
          9, 16, 1, TypedValue.COMPLEX_UNIT_SP);
      LinearLayout.LayoutParams layout =
          new LinearLayout.LayoutParams(0, dp(52), 1f);
      if (side > 0) {
        layout.leftMargin = dp(6);
      }
      line.addView(values[side], layout);
    }
    parent.addView(line);
    apply.run();
  }

  /**
   * Edits both frame scores. The dialog is held in a one-element array because the view's
   * callbacks are built before the dialog exists. Save calls edit.submit, which passes the points
   * back; values above 99,999 are rejected with a message.
   */
  private void editScore() {
    if (!editable() || dialog != null) {
      return;
    }
    long sequence = state.journal.sequence();
    ClubDialog[] value = new ClubDialog[1];
    TextView error = label("", 12, 0xffc7464a, false);
    LinearLayout content = column();
    EditScoreView edit =
        new EditScoreView(
            this,
            new String[] {state.master.name(0), state.master.name(1)},
            new String[] {state.master.country(0), state.master.country(1)},
            new int[] {
              state.journal.state().points(0),
              state.journal.state().points(1)
            },
            state.master.flagsEnabled,
            points -> {
              if (!same(sequence, error)) return;
              if (points[0] > 99999 || points[1] > 99999) {
                error.setText("Enter 0–99,999");
                return;
              }
              client.action(
                  MarkerPadJournal.Kind.EDIT_SCORE,
                  MarkerPadJournal.map("points", points));
              value[0].dismiss();
            },
            () -> value[0].dismiss(),
            () -> MarkerFeedback.action(content, 0));
    content.addView(edit);
    content.addView(error);
    value[0] = new ClubDialog.Builder(this)
            .setTitle("EDIT SCORE")
            .setView(content)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create();
    show(value[0]);
    value[0]
        .getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> edit.submit());
  }

  /**
   * Refuses when the state is no longer editable or the journal advanced since the dialog opened.
   * For example, a dialog opened at sequence 12 refuses once a stroke makes it 13.
   */
  private boolean same(long sequence, TextView error) {
    if (!editable() || state.journal.sequence() != sequence) {
      error.setText("The marker record changed. Close this window and try again.");
      return false;
    }
    return true;
  }

  /**
   * The dismiss listener clears the fields only if this dialog is still current, so a handoff to a
   * newer dialog is not undone.
   */
  private void show(ClubDialog current) {
    dialog = current;
    current.setOnDismissListener(
        closed -> {
          if (dialog == current) {
            dialog = null;
            live_preview = null;
            live_label = null;
          }
        });
    current.show();
  }

  /**
   * Before acceptance, closing is immediate. Otherwise the confirmation reports entries not yet
   * acknowledged: journal sequence minus head sequence, floored at 0. For example, 15 and 12 give
   * "3 entries are".
   */
  private void requestClose() {
    if (dialog != null) {
      return;
    }
    if (!accepted) {
      closeRole();
      return;
    }
    long pending =
        state == null || state.journal == null
            ? 0
            : Math.max(0, state.journal.sequence() - state.headSequence);
    String message =
        state != null && state.busy
            ? "Saving the current entry. Closing keeps your marker history on "
                + "this phone."
            : "Your marker history stays saved on this phone.";
    if (pending > 0) {
      message +=
          " " + pending + " " + (pending == 1 ? "entry is" : "entries are")
              + " still waiting for the controlling device. Reopen this marker "
              + "session to send them.";
    }
    show(new ClubDialog.Builder(this)
        .setTitle("CLOSE MARKER?")
        .setMessage(message)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Close", (target, choice) -> closeRole())
        .create());
  }

  /**
   * Runs at most once while closing. Timing is paused first when it is known, or a save is in
   * progress, and the state is writable. If pausing fails, role_closing is reset so the user can
   * try again.
   */
  private void closeRole() {
    if (role_closing) {
      return;
    }
    role_closing = true;
    MarkerPadTiming.Snapshot timing =
        client == null ? null : client.timing();
    if (timing != null
        && (timing.known || state != null && state.busy)
        && state != null
        && state.writable) {
      client.pauseTiming(true, error -> {
        if (error != null) {
          role_closing = false;
          AppNotice.show(this, UserFacingError.display(error));
        } else {
          releaseRole();
        }
      });
      return;
    }
    releaseRole();
  }

  /**
   * Stops the client and releases the MARKER role asynchronously. Success, or an activity already
   * finishing, ends here; otherwise a notice appears whose OK also finishes, so each completed
   * path ends the activity.
   */
  private void releaseRole() {
    if (client != null) {
      client.setActive(false);
    }
    try {
      CloudSync.get(this).releaseWorkRoleAsync("MARKER",
          error -> {
            if (error == null || isFinishing()) {
              finish();
            } else {
              closeNotice(error);
            }
          });
    } catch (Exception unavailable) {
      closeNotice(DirectQuotaClient.message(unavailable));
    }
  }

  private void closeNotice(String error) {
    new ClubDialog.Builder(this)
        .setTitle("REMOTE CLOSED")
        .setMessage(UserFacingError.display(error))
        .setPositiveButton("OK", (target, choice) -> finish())
        .create()
        .show();
  }

  /**
   * Back unwinds the page stack: log, then stats, then the pad or entry page asks to close, home
   * over a pad returns to the pad, and home alone finishes.
   */
  @Override
  public void onBackPressed() {
    if (log != null) {
      log = null;
    } else if (stats != null) {
      stats = null;
    } else if (!homeVisible) {
      requestClose();
      return;
    } else if (pad != null) {
      homeVisible = false;
    } else {
      finish();
      return;
    }
    showPage();
  }

  /**
   * A rescan of the same data only retries the connection; unparsable data is ignored. The parsed
   * invite is closed at once, because open parses the intent again. Before acceptance the switch
   * is immediate; afterwards it needs confirmation.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (RemoteEntryGate.redirectIfDenied(this, "MARKER")) {
      return;
    }
    String current = getIntent() == null ? null : getIntent().getDataString();
    if (Objects.equals(current, intent.getDataString())) {
      connect(true);
      return;
    }
    LocalMarkerInvite value;
    try {
      value = LocalMarkerInvite.parse(intent.getDataString());
    } catch (IllegalArgumentException invalid) {
      return;
    }
    value.close();
    if (dialog != null) {
      return;
    }
    if (!accepted) {
      setIntent(intent);
      open(intent);
      return;
    }
    show(new ClubDialog.Builder(this)
        .setTitle("OPEN ANOTHER MARKER SESSION?")
        .setMessage(
            "This marker history stays saved on this phone. Entries not yet "
                + "received by the controlling device can be sent when you "
                + "reopen it.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton(
            "Open",
            (target, choice) -> {
              setIntent(intent);
              open(intent);
            })
        .create());
  }

  /**
   * Re-checks access, then returns home when the account source went stale or a cloud record is
   * shown without a source. The role flags are reset so connect prepares the role again after each
   * resume. A local archive that is no longer readable also sends the user home.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (historyEntry() ? denyHistory() : RemoteEntryGate.redirectIfDenied(this, "MARKER")) {
      return;
    }
    if ((homeVisible && cloud != null && !cloud.current())
        || (!opened_cloud_key.isEmpty() && cloud == null)) {
      stats = null;
      log = null;
      showHome();
    }
    foreground = true;
    role_prepared = false;
    role_blocked = false;
    if (!opened_saved_key.isEmpty()
        && !MarkerPadAccess.readableSavedKeys(this).contains(opened_saved_key)) {
      stats = null;
      log = null;
      showHome();
    }
    NavigationMotion.immersive(getWindow());
    connect(false);
  }

  /**
   * The client is deactivated whenever the activity leaves the foreground; onResume reactivates it
   * through connect.
   */
  @Override
  protected void onPause() {
    foreground = false;
    if (client != null) {
      client.setActive(false);
    }
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) {
      NavigationMotion.immersive(getWindow());
    }
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
    super.onRequestPermissionsResult(request, permissions, result);
    // A result for request 1751 re-runs the automatic connect to check readiness again.
    if (request == 1751) {
      connect(false);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The same re-check for a returned activity result with request 1751.
    if (request == 1751) {
      connect(false);
    }
  }

  /**
   * Bumps the generation and interrupts both workers; the page loop checks for interruption
   * between rows.
   */
  @Override
  protected void onDestroy() {
    cancelHome();
    if (cloud_worker != null) {
      cloud_worker.shutdownNow();
      cloud_worker = null;
    }
    if (home_worker != null) {
      home_worker.shutdownNow();
      home_worker = null;
    }
    if (role_choice != null) {
      role_choice.close();
    }
    if (dialog != null) {
      dialog.dismiss();
    }
    if (client != null) {
      client.close();
    }
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Keys from external input devices are consumed, except back and the volume keys.
    if (event.getDevice() != null && event.getDevice().isExternal()) {
      int code = event.getKeyCode();
      if (code != KeyEvent.KEYCODE_BACK
          && code != KeyEvent.KEYCODE_VOLUME_UP
          && code != KeyEvent.KEYCODE_VOLUME_DOWN) {
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Menu row button: touch-down plays feedback kind 6 and the click plays kind 0 before the
   * action. The touch listener returns false, so normal click handling still runs. Disabled text
   * and icon are grey; "end-match" uses the red tint.
   */
  private Button menuButton(
      String text,
      String icon,
      Runnable action) {
    Button value =
        new MenuColumnButton(this, text, icon);
    value.setBackground(MarkerView.surface(this, false));
    value.setOnTouchListener(
        (view, event) -> {
          if (view.isEnabled()
              && event.getActionMasked()
                  == MotionEvent.ACTION_DOWN) {
            MarkerFeedback.action(view, 6);
          }
          return false;
        });
    value.setOnClickListener(
        view -> {
          MarkerFeedback.action(view, 0);
          action.run();
        });
    value.setTag(
        "marker-menu-action:" + icon);
    value.setContentDescription(text);
    value.setTextSize(13);
    int tint =
        "end-match".equals(icon)
            ? 0xffc7464a
            : 0xffefe7d1;
    value.setTextColor(
        new ColorStateList(
            new int[][] {
              new int[] { -android.R.attr.state_enabled },
              new int[0]
            },
            new int[] { 0xff676b70, tint }));
    ((SetupControls.CentredButton) value).iconColor(tint);
    return value;
  }

  /**
   * Expects child 0 to be the icon and child 1 the label, both with LinearLayout params; any other
   * layout fails the cast.
   */
  private void alignMenuSetting(SettingToggleView toggle) {
    toggle.setPadding(dp(18), 0, 0, 0);
    View icon = toggle.getChildAt(0);
    LinearLayout.LayoutParams icon_layout =
        (LinearLayout.LayoutParams) icon.getLayoutParams();
    icon_layout.width = dp(22);
    icon_layout.height = dp(22);
    icon.setLayoutParams(icon_layout);
    View label = toggle.getChildAt(1);
    LinearLayout.LayoutParams label_layout =
        (LinearLayout.LayoutParams) label.getLayoutParams();
    label_layout.leftMargin = dp(12);
    label.setLayoutParams(label_layout);
  }

  /**
   * MarkerView.button gets a no-op action because the click listener set here replaces it with
   * feedback followed by the real action.
   */
  private Button markerButton(String text, String icon, Runnable action) {
    Button value = MarkerView.button(this, text, icon, () -> {});
    value.setSoundEffectsEnabled(false);
    value.setOnTouchListener(
        (view, event) -> {
          if (view.isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            MarkerFeedback.action(view, 6);
          }
          return false;
        });
    value.setOnClickListener(
        view -> {
          MarkerFeedback.action(view, 0);
          action.run();
        });
    return value;
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  /**
   * Centred title-style text view with font padding removed, so fixed-height rows centre the
   * glyphs.
   */
  private TextView label(String text, int size, int color, boolean strong) {
    TextView value = new ClubStyle.OpticalTitle(this);
    value.setText(text);
    value.setTextSize(size);
    value.setTypeface(
        strong ? ClubStyle.bold(this) : ClubStyle.regular(this));
    value.setTextColor(color);
    value.setGravity(Gravity.CENTER);
    value.setIncludeFontPadding(false);
    return value;
  }

  /**
   * Converts dp to whole pixels through the shared helper.
   */
  private int dp(float value) {
    return MatchArchiveView.dp(this, value);
  }

  /**
   * Draws a menu row with the icon at 18–40 dp and the text starting at a 52 dp anchor, and
   * records the drawn area as the feedback bounds.
   */
  private final class MenuColumnButton extends SetupControls.CentredButton {
    private final String symbol;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect ink = new Rect();
    private final RectF feedback = new RectF();

    MenuColumnButton(Context context, String text, String symbol) {
      super(context);
      this.symbol = symbol;
      setText(text);
      setSoundEffectsEnabled(false);
    }

    @Override
    public RectF feedbackBounds() {
      // Returns a copy, so callers cannot change the rectangle onDraw keeps updating.
      return new RectF(feedback);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      paint.set(getPaint());
      paint.setColor(getCurrentTextColor());
      paint.setTypeface(getTypeface());
      float anchor = LocalMarkerPadActivity.this.dp(52);
      float width = Math.max(1f, getWidth() - anchor - LocalMarkerPadActivity.this.dp(12));
      String label = getText().toString();
      float asking = paint.measureText(label);
      // Text wider than the space is scaled down in proportion; for example, 250 px of text in 200
      // px at size 40 becomes size 32.
      if (asking > width) {
        paint.setTextSize(paint.getTextSize() * width / asking);
      }
      paint.getTextBounds(label, 0, label.length(), ink);
      float center = getHeight() / 2f;
      Drawable value = new ControlIcon(
          symbol, isEnabled() ? getCurrentTextColor() : 0xff676b70);
      value.setBounds(
          LocalMarkerPadActivity.this.dp(18),
          Math.round(center - LocalMarkerPadActivity.this.dp(11)),
          LocalMarkerPadActivity.this.dp(40),
          Math.round(center + LocalMarkerPadActivity.this.dp(11)));
      value.draw(canvas);
      // Subtracting ink.left puts the first glyph's ink exactly on the anchor, and offsetting by
      // exactCenterY centres the ink vertically.
      canvas.drawText(label, anchor - ink.left, center - ink.exactCenterY(), paint);
      // Covers the icon and the text, and is as tall as the larger of the 22 dp icon and the text
      // ink.
      feedback.set(LocalMarkerPadActivity.this.dp(18),
          Math.min(center - LocalMarkerPadActivity.this.dp(11), center - ink.height() / 2f),
          anchor + ink.width(),
          Math.max(center + LocalMarkerPadActivity.this.dp(11), center + ink.height() / 2f));
    }
  }
}
