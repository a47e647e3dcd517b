/*
 * Keeps an account-history transfer alive as a foreground service with a progress notification.
 * Each start posts a one-second loop on the main thread. The loop stops the service once a factory
 * reset is pending, the sync object is missing or no transfer is running, and it pauses the
 * transfer and stops after 1,200,000 ms counted from onCreate. While running, it keeps a partial
 * wake lock and rewrites the notification only when the detail text changes. The notification's
 * Pause action and the system's foreground timeout both pause the transfer and stop the service.
 */
package club.nordalin.snooker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

/** Foreground service that keeps the account history transfer running for a bounded time. */
public final class HistoryDownloadService extends Service {
    /**
     * SOURCE is both the notification id and the request code for both pending intents.
     */
    private static final int SOURCE = 281, HOUR_MS = 1_200_000, MIN_MS = 60_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private long started;
    private String prior = "";
    private int latestStartId;
    private final Runnable maintain = new Runnable() {
        @Override public void run() {
            CloudSync sync = CloudSync.peek();
            if (FactoryResetActivity.isPending(HistoryDownloadService.this)
                    || sync == null || !sync.historyTransferActive()) {
                // Stopping with the latest start id leaves the service running if a newer start
                // has arrived since.
                stopSelfResult(latestStartId);
                return;
            }
            if (SystemClock.elapsedRealtime() - started >= HOUR_MS) {
                sync.pauseHistoryTransfer();
                stopSelfResult(latestStartId);
                return;
            }
            // The lock is taken with a 60,000 ms timeout. Because it is not reference counted, it
            // is simply taken again on the first tick after it lapses, and it expires by itself
            // once the loop ends.
            if (!wakeLock.isHeld()) wakeLock.acquire(MIN_MS);
            String detail = sync.historyTransferDetail();
            // Posting only changed text avoids reissuing the notification every second.
            if (!detail.equals(prior)) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(SOURCE,
                    notification(detail));
                prior = detail;
            }
            handler.postDelayed(this, 1_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Set once per service instance, so further start commands do not extend the time limit.
        started = SystemClock.elapsedRealtime();
        NotificationManager center = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        center.createNotificationChannel(new NotificationChannel("account-history",
            "Account history downloads", NotificationManager.IMPORTANCE_LOW));
        startForeground(SOURCE, notification("Saving your account history on this device."));
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Snooker:HistoryDownload");
        wakeLock.setReferenceCounted(false);
    }

    private Notification notification(String detail) {
        PendingIntent open = PendingIntent.getActivity(this, SOURCE,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getService(this, SOURCE,
            new Intent(this, HistoryDownloadService.class).setAction("PAUSE"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "account-history")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("CUEROOM.EXAMPLE \u00b7 History").setContentText(detail)
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                "Pause", pause).build())
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        startForeground(SOURCE, notification("Saving your account history on this device."));
        // Removing the pending tick first keeps a single loop running however many starts arrive.
        handler.removeCallbacks(maintain);
        if (intent != null && "PAUSE".equals(intent.getAction())) {
            CloudSync sync = CloudSync.peek();
            if (sync != null) sync.pauseHistoryTransfer();
            stopSelfResult(startId);
        } else {
            handler.post(maintain);
        }
        // Not sticky: if the process dies, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int fgsType) {
        CloudSync sync = CloudSync.peek();
        if (sync != null) sync.pauseHistoryTransfer();
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        handler.removeCallbacks(maintain);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
