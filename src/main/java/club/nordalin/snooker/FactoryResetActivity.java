/*
 * Runs a wipe of local app data on a worker thread behind a full-screen status screen, then
 * relaunches MainActivity in a cleared task. Callers use start to launch it with a fresh random
 * nonce, or redirectIfPending to send any activity here while AppDataReset reports an unfinished
 * reset. The run state (running, cleared, failure) is static and volatile, so a recreated or
 * re-delivered instance sees a reset already in progress instead of starting another. When the
 * worker finishes it reports to whichever instance is stored in visible. The worker checks that it
 * runs in the package's ":reset" process, stops the app's other processes, clears internal and
 * external data through AppDataReset and cancels notifications.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FactoryResetActivity extends Activity {
    /**
     * Intent extra key for the confirmation token. start supplies a random UUID and
     * redirectIfPending supplies none, so a resumed reset has to get its token from
     * AppDataReset.pendingNonce.
     */
    private static final String NONCE = "confirmed_reset_nonce";
    /**
     * The most recently created instance that has not been destroyed. The worker renders its
     * result here, so an activity recreated mid-run still shows the outcome.
     */
    private static volatile FactoryResetActivity visible;
    /**
     * True from the moment beginReset claims the run until the worker's finally block. It is
     * shared by all instances.
     */
    private static volatile boolean running;
    private static volatile boolean cleared;
    /**
     * User-facing error text, or null. openFreshApp also uses it after a successful clear, when
     * cleared is already true.
     */
    private static volatile String failure;

    private TextView status;
    private ProgressBar progress;
    private Button retry;
    private String nonce;

    public static boolean isPending(Context context) {
        // A pending marker in the app's private data directory, as AppDataReset reads it, means an
        // earlier reset did not finish.
        return AppDataReset.pending(new File(context.getApplicationInfo().dataDir));
    }

    /**
     * Returns false, without throwing, when the launch itself fails with a RuntimeException.
     */
    public static boolean start(Activity origin) {
        try {
            origin.startActivity(new Intent(origin, FactoryResetActivity.class)
                    .putExtra(NONCE, UUID.randomUUID().toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true whenever a reset is pending, even if the launch fails. In that case the
     * caller's content is replaced by a blocking message, so the caller should stop its own setup
     * either way.
     */
    public static boolean redirectIfPending(Activity activity) {
        if (!isPending(activity)) return false;
        try {
            activity.startActivity(new Intent(activity, FactoryResetActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            activity.finish();
        } catch (RuntimeException ignored) {
            TextView blocker = new TextView(activity);
            blocker.setText("Local reset is incomplete. Close and reopen the app to retry.");
            blocker.setGravity(Gravity.CENTER);
            blocker.setTextColor(0xffefe7d1);
            blocker.setBackgroundColor(0xff0b1110);
            activity.setContentView(blocker);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visible = this;
        nonce = getIntent().getStringExtra(NONCE);
        // An instance created during a run keeps the worker's outcome fields. They are reset only
        // when no worker is active.
        if (!running) {
            cleared = false;
            failure = null;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The screen stays on for the length of the reset.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(0xff0b1110);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(36), dp(24), dp(36), dp(24));
        root.setBackgroundColor(0xff0b1110);

        LandscapeMetrics metrics = LandscapeMetrics.from(this);
        BrandLockupView brand = new BrandLockupView(this, metrics.tablet ? 40 : 32, metrics.tablet);
        brand.stackedHero();
        brand.setTag("reset-complete-brand");
        // The brand height is the smaller of a fixed dp size and 48% of the screen height. For
        // example, a phone at density 2 with 720 px height gets min(380, 346) = 346 px.
        root.addView(brand, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.min(dp(metrics.tablet ? 300 : 190),
                Math.round(getResources().getDisplayMetrics().heightPixels * 0.48f))));

        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(0xffaebbb2);
        status.setTextSize(17);
        status.setPadding(0, dp(22), 0, dp(22));
        root.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        root.addView(progress, new LinearLayout.LayoutParams(dp(300), dp(4)));

        retry = new Button(this);
        retry.setText("RETRY");
        LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(dp(200), dp(52));
        retryLayout.topMargin = dp(24);
        root.addView(retry, retryLayout);
        // The same button retries after a failed wipe and relaunches the app after a failed
        // launch.
        retry.setOnClickListener(view -> {
            if (cleared) openFreshApp();
            else beginReset();
        });

        setContentView(root);
        render();
        // Idle with no outcome starts the reset, and cleared opens the app. For a running reset or
        // a failure it does nothing, because the worker or the user acts next. Posting defers the
        // action until after onCreate returns.
        Runnable action = !running && failure == null && !cleared ? this::beginReset
                : cleared ? this::openFreshApp : null;
        if (action != null) root.post(action);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one, so only clear visible when it still
        // points here.
        if (visible == this) visible = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent restarts the reset with its nonce only while idle. During a run it is
        // ignored apart from setIntent.
        if (!running) {
            nonce = intent.getStringExtra(NONCE);
            cleared = false;
            failure = null;
            beginReset();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the worker runs, so the screen cannot be left mid-wipe.
        if (!running) finishAndRemoveTask();
    }

    /**
     * The whole UI is derived from the static fields, so any instance can redraw the current
     * state. For example, cleared with a failure message shows the message and an OPEN APP button
     * and hides the progress bar.
     */
    private void render() {
        status.setText(cleared ? "Local data cleared. Opening the app…"
                : failure != null ? failure : "Resetting local data…");
        progress.setVisibility(!running && (failure != null || cleared) ? View.GONE : View.VISIBLE);
        retry.setVisibility(failure != null ? View.VISIBLE : View.GONE);
        retry.setText(cleared ? "OPEN APP" : "RETRY");
    }

    private void beginReset() {
        // Checking and setting running under the class lock makes the claim atomic across
        // instances, so double taps or two instances start only one worker.
        synchronized (FactoryResetActivity.class) {
            if (running) return;
            running = true;
            failure = null;
        }
        render();
        new Thread(() -> {
            try {
                File data = new File(getApplicationInfo().dataDir);
                String packageName = getPackageName();
                // The process check comes first, so nothing is stopped or deleted from the wrong
                // process.
                validateResetProcess();
                // An existing pending marker's nonce replaces the intent's one, so a resumed reset
                // continues with the token already on disk.
                if (AppDataReset.pending(data)) {
                    nonce = AppDataReset.pendingNonce(data, packageName);
                }
                if (nonce == null) {
                    throw new IOException(
                            "Reset was not confirmed. Close this screen and try again from Options.");
                }
                // A null result skips the wipe but still ends as cleared. A non-null result
                // becomes the nonce for the rest of the run.
                String effectiveNonce = AppDataReset.begin(data, packageName, nonce);
                if (effectiveNonce != null) {
                    nonce = effectiveNonce;
                    // The service and the app's other processes are stopped before any files are
                    // deleted.
                    stopService(new Intent(this, MatchSessionService.class));
                    stopOtherAppProcesses();
                    List<File> externalRoots = new ArrayList<>();
                    // Each volume's files and cache directories have their package directory as
                    // parent, so the same parent may be added twice. Null entries for unavailable
                    // volumes are skipped.
                    for (File directory : getExternalFilesDirs(null)) {
                        if (directory != null) externalRoots.add(directory.getParentFile());
                    }
                    for (File directory : getExternalCacheDirs()) {
                        if (directory != null) externalRoots.add(directory.getParentFile());
                    }
                    // verifyQuiescent is handed over as a check that throws if any other process
                    // of the app is alive again.
                    AppDataReset.clear(data, packageName, nonce, externalRoots, this::verifyQuiescent);
                    NotificationManager manager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) manager.cancelAll();
                }
                cleared = true;
            } catch (Exception notCleared) {
                failure = "Reset could not finish. Your server account is unchanged. Tap RETRY to finish clearing local data.";
            } finally {
                // running is cleared before rendering, so render hides the progress bar. If no
                // instance is visible, the outcome waits in the static fields for the next
                // onCreate.
                running = false;
                FactoryResetActivity activity = visible;
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        activity.render();
                        if (cleared)
                            activity.openFreshApp();
                    });
            }
        }, "local-app-reset").start();
    }

    /**
     * Finds this pid in the running-process list and requires the same uid and the exact name
     * package + ":reset". A missing own entry also fails.
     */
    private void validateResetProcess() throws IOException {
        boolean resetProcess = false;
        for (ActivityManager.RunningAppProcessInfo process : processes()) {
            if (process.pid == Process.myPid()) {
                resetProcess = process.uid == Process.myUid()
                        && (getPackageName() + ":reset").equals(process.processName);
            }
        }
        if (!resetProcess) {
            throw new IOException("Reset must run separately from the app.");
        }
    }

    private java.util.List<ActivityManager.RunningAppProcessInfo> processes()
            throws IOException {
        ActivityManager activity =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningAppProcessInfo> found =
                activity == null ? null : activity.getRunningAppProcesses();
        // A null service or list throws instead of being read as "no processes", so the checks
        // that use it fail rather than pass.
        if (found == null) {
            throw new IOException("Unable to confirm the app has stopped.");
        }
        return found;
    }

    /**
     * Skips other uids and the current process. Same-uid processes named after the package, or
     * package:suffix, are ours. Any other same-uid name throws.
     */
    private boolean ours(ActivityManager.RunningAppProcessInfo process) throws IOException {
        if (process.uid != Process.myUid() || process.pid == Process.myPid()) {
            return false;
        }
        if (getPackageName().equals(process.processName)
                || process.processName.startsWith(getPackageName() + ":")) {
            return true;
        }
        throw new IOException("Another application shares this process identity.");
    }

    private boolean alive(int pid) throws IOException {
        try {
            // Signal 0 only probes whether the pid exists. ESRCH means it is gone, and any other
            // errno, such as a permission error, throws.
            Os.kill(pid, 0);
            return true;
        } catch (ErrnoException gone) {
            if (gone.errno == OsConstants.ESRCH) return false;
            throw new IOException("Unable to verify process exit.", gone);
        }
    }

    /**
     * Kills each live process of ours, then polls every 150 ms for up to 10 s. It returns once two
     * polls in a row find neither a killed pid nor any newly listed process of ours alive.
     */
    private void stopOtherAppProcesses() throws IOException {
        // Pids killed here are tracked until they have exited.
        java.util.Map<Integer, String> otherPids = new java.util.HashMap<>();
        for (ActivityManager.RunningAppProcessInfo process : processes()) {
            if (ours(process) && alive(process.pid)) {
                // Re-read the process list to confirm the pid still belongs to the same process.
                boolean same = false;
                for (ActivityManager.RunningAppProcessInfo current : processes()) {
                    if (current.pid == process.pid && current.uid == Process.myUid()
                            && process.processName.equals(current.processName)) {
                        same = true;
                    }
                }
                if (!same) {
                    throw new IOException("Process identity changed before reset.");
                }
                // Each pid is recorded before it is killed, so later polls keep checking it even
                // after it leaves the process list.
                otherPids.put(process.pid, process.processName);
                Process.killProcess(process.pid);
            }
        }
        long deadline = SystemClock.elapsedRealtime() + 10_000L;
        int quiet = 0;
        while (SystemClock.elapsedRealtime() < deadline) {
            boolean allGone = true;
            for (Integer pid : otherPids.keySet()) {
                if (alive(pid)) allGone = false;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes()) {
                if (ours(process) && alive(process.pid)) allGone = false;
            }
            // A live process resets the count, so a process that restarts between polls needs two
            // more quiet polls. If the first two polls are quiet, the method returns after about
            // 150 ms.
            quiet = allGone ? quiet + 1 : 0;
            if (quiet >= 2) return;
            SystemClock.sleep(150L);
        }
        throw new IOException("The app did not stop in time.");
    }

    private void verifyQuiescent() throws IOException {
        for (ActivityManager.RunningAppProcessInfo process : processes()) {
            if (ours(process) && alive(process.pid)) {
                throw new IOException("The app restarted before reset completed.");
            }
        }
    }

    private void openFreshApp() {
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finishAndRemoveTask();
        } catch (RuntimeException ignored) {
            // cleared stays true here, so render shows this text with an OPEN APP button and the
            // button calls this method again.
            failure = "Local data cleared. Tap OPEN APP, or reopen the app from your home screen.";
            render();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels at the screen density. For example, 36 dp at density 2.75 gives 99
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
