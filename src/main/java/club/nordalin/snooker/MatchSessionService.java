/*
 * Keeps a local marker session alive as a foreground service with a low-importance ongoing
 * notification that reopens MainActivity. Each start command re-posts the notification and
 * restarts a once-a-second maintain loop on the main thread. The loop calls
 * LocalMarkerSessionHost.maintainSession and stops the service when a factory reset is pending or
 * LocalMarkerSessionHost.needsService turns false. onCreate reports serviceStarted to the host
 * before any tick is posted, and onDestroy ends the session after the last tick has been removed.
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

/** Foreground service that keeps the local marker session running while the main device is away from it. */
public final class MatchSessionService extends Service {
    /** SOURCE is both the notification id and the PendingIntent request code. */
    private static final int SOURCE = 282;
    /**
     * Main-looper handler, so maintain ticks run on the main thread one after another and never
     * overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start id of the most recent onStartCommand, which maintain hands to stopSelfResult.
     */
    private int latestStartId;
    /**
     * Ticks each second. It re-checks the session and stops on a pending reset or once the session
     * no longer needs the service.
     */
    private final Runnable maintain = new Runnable() {
        @Override public void run() {
            LocalMarkerSessionHost.maintainSession();
            if (FactoryResetActivity.isPending(MatchSessionService.this)
                    || !LocalMarkerSessionHost.needsService()) {
                // Stopping with the latest start id keeps the service alive if a newer start
                // command has arrived.
                stopSelfResult(latestStartId);
                return;
            }
            // Reschedules itself one second later; the loop ends only by the return above or by
            // removeCallbacks.
            handler.postDelayed(this, 1_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager center = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // For an existing id this only updates the channel's name, so repeating it on every create
        // is allowed.
        center.createNotificationChannel(new NotificationChannel("local-marker",
            "Local marker", NotificationManager.IMPORTANCE_LOW));
        // Goes foreground at once in onCreate, before the first start command is handled.
        startForeground(SOURCE, notification());
        LocalMarkerSessionHost.serviceStarted();
    }

    private Notification notification() {
        // Request code SOURCE with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // recent Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent open = PendingIntent.getActivity(this, SOURCE,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and alert-once, so the notification re-posted on every start command stays in
        // place and does not sound again.
        return new Notification.Builder(this, "local-marker")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("CUEROOM.EXAMPLE \u00b7 Marker")
            .setContentText("The local marker stays connected to this match.")
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        // Repeated on each start so the foreground notification is current for this command.
        startForeground(SOURCE, notification());
        // Removing the pending tick first ensures only one maintain loop runs.
        handler.removeCallbacks(maintain);
        handler.post(maintain);
        // A killed service is not restarted; the session is started again from its screen.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Removed before endSession so no tick can touch the session after it has ended.
        handler.removeCallbacks(maintain);
        LocalMarkerSessionHost.endSession();
        super.onDestroy();
    }
}
