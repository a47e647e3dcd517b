/*
 * Keeps one process-wide host, used only on the main looper, that owns a direct local hub, an
 * optional marker head with its invite, and the decision whether a foreground MatchSessionService
 * must keep them alive. A UI registers with attach and detach; ensureHub and openMarker create the
 * hub and marker only when the current match can be scored on an authorized account. maintain
 * tears everything down once the account scope, role generation or match no longer fits the
 * snapshot taken at creation. The static flags are shared with the service through serviceStarted,
 * endSession and needsService, and every entry point except needsService throws off the main
 * looper.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Objects;

/** Main-thread owner of the local marker hub, the marker session and the foreground service request. */
final class LocalMarkerSessionHost {
    /**
     * Replaced by get when a different CloudSync object is passed.
     */
    private static LocalMarkerSessionHost instance;
    private static boolean serviceRunning;
    /**
     * Volatile because needsService reads it without the main-looper check; only updateRequired
     * writes it.
     */
    private static volatile boolean sessionRequired;

    private final Context app;
    private final CloudSync cloud;
    private Runnable listener;
    private DirectLocalHub hub;
    private LocalMarkerHead marker;
    private LocalMarkerInvite invitation;
    /**
     * Scope captured when the hub is created and compared by maintain; empty while there is no
     * hub.
     */
    private String controller = "";
    /**
     * Match id the current marker was opened for; maintain closes the marker once the store's
     * current id differs.
     */
    private String match = "";
    private boolean foreground;
    /**
     * Cleared by endSession and set again by serviceStarted, openMarker and the marker's retry
     * callback.
     */
    private boolean serviceAllowed = true;
    /**
     * Stops repeated startForegroundService calls until serviceStarted or endSession clears it or
     * the start throws.
     */
    private boolean serviceRequested;
    /**
     * Snapshot of cloud.workRoleGeneration taken with the hub; any later change makes maintain
     * close the session.
     */
    private long roleGeneration;

    private LocalMarkerSessionHost(Context context, CloudSync cloudSync) {
        app = context.getApplicationContext();
        cloud = cloudSync;
    }

    static LocalMarkerSessionHost get(Context context, CloudSync cloud) {
        checkMain();
        if (instance != null && instance.cloud != cloud) {
            // The old listener is dropped first so the changed() callback inside close does not
            // reach the previous UI.
            instance.listener = null;
            instance.close();
            instance = null;
        }
        if (instance == null) instance = new LocalMarkerSessionHost(context, cloud);
        return instance;
    }

    static void maintainSession() {
        checkMain();
        if (instance != null) instance.maintain();
    }

    static boolean needsService() {
        return sessionRequired;
    }

    static void serviceStarted() {
        checkMain();
        serviceRunning = true;
        if (instance != null) {
            instance.serviceAllowed = true;
            instance.serviceRequested = false;
            instance.updateRequired();
        }
    }

    static void endSession() {
        checkMain();
        // maintain runs before the foreground check so that a stale scope closes everything
        // regardless of UI state.
        serviceRunning = false;
        if (instance != null) {
            instance.serviceRequested = false;
            instance.serviceAllowed = false;
            instance.maintain();
            if (!instance.foreground) {
                // Without a visible marker UI, a stopped service shuts the session down.
                instance.close();
            } else if (instance.hub != null) {
                // With the UI still shown, the hub stays active.
                instance.hub.setActive(true);
            }
            instance.updateRequired();
        }
    }

    private static void checkMain() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Local marker lifetime belongs to the main looper.");
    }

    /**
     * Any change to origin, account, device, account session or connection epoch yields a
     * different scope, which maintain treats as a reason to close.
     */
    private String controllerScope() {
        SyncStore.Config c = cloud.store.config();
        return PhoneRemoteBinding.controllerScope(
                c.origin, c.accountId, c.deviceId, c.accountSession, c.connectionEpoch);
    }

    void attach(Runnable changed) {
        checkMain();
        listener = changed;
        foreground = true;
        maintain();
        if (hub != null) hub.setActive(true);
        // Notifies the new listener once right away; with the UI in front this may also request
        // the service.
        changed();
    }

    void detach(Runnable expected) {
        checkMain();
        // Only the listener that attached may detach, so a late detach from a replaced screen is
        // ignored.
        if (listener != expected) return;
        listener = null;
        // The session survives without UI only when the service is allowed, running or already
        // requested, and the marker reports that it keeps the session alive.
        boolean service = serviceAllowed && (serviceRunning || serviceRequested)
                && marker != null && marker.keepsSessionAlive();
        foreground = false;
        // With no marker the hub is kept but set inactive, since service is then false.
        if (marker != null && !service) {
            close();
        } else if (hub != null) {
            // The hub stays active only while a running or requested service keeps the marker alive.
            hub.setActive(service);
        }
    }

    DirectLocalHub ensureHub() {
        checkMain();
        maintain();
        String currentMatch = cloud.store.currentId();
        // The store must have a current match that this authorized account can score before any
        // hub is created.
        if (currentMatch == null || !cloud.store.config().cachedAccountAuthorized()
                || !cloud.store.canScore(currentMatch)) {
            throw new IllegalStateException("Open the match on its controlling account.");
        }
        // Scope and role generation are captured together with the hub so that maintain can
        // compare all of them later.
        if (hub == null) {
            hub = new DirectLocalHub(app);
            controller = controllerScope();
            roleGeneration = cloud.workRoleGeneration();
        }
        hub.setActive(foreground || marker != null);
        return hub;
    }

    LocalMarkerHead openMarker() throws IOException {
        DirectLocalHub active = ensureHub();
        String currentMatch = cloud.store.currentId();
        if (marker == null) {
            // The invite token belongs to this method until the marker is built; if construction
            // throws it is closed here and the error is rethrown.
            LocalMarkerInvite token = LocalMarkerHead.invitation(app, cloud, active, currentMatch);
            try {
                marker = new LocalMarkerHead(app, cloud, active, token, new LocalMarkerHead.Listener() {
                    @Override public void changed(boolean visible, long filling, long ready, String status) {
                        LocalMarkerSessionHost.this.changed();
                    }

                    @Override public void retrying() {
                        maintain();
                        if (marker != null) {
                            // A retry re-enables the service even after endSession had cleared
                            // serviceAllowed.
                            serviceAllowed = true;
                            updateRequired();
                            // A failed start has already closed the marker inside requestService,
                            // so the exception is not passed back into the marker's callback.
                            try { requestService(); } catch (RuntimeException ignored) { }
                        }
                    }
                });
                invitation = token;
                match = currentMatch;
            } catch (IOException | RuntimeException error) {
                token.close();
                throw error;
            }
            // A newly opened marker and its hub start out active.
            marker.setActive(true);
            active.setActive(true);
        }
        serviceAllowed = true;
        updateRequired();
        // May throw after closing the new marker when the foreground service cannot be started.
        requestService();
        return marker;
    }

    void maintain() {
        checkMain();
        if (hub == null) return;
        SyncStore.Config config = cloud.store.config();
        String currentMatch = cloud.store.currentId();
        // Losing authorization, changing controller scope or a new role generation closes hub and
        // marker together.
        if (!config.cachedAccountAuthorized()
                || !controller.equals(controllerScope()) || roleGeneration != cloud.workRoleGeneration()) {
            close();
            return;
        }
        // A marker for a match that is no longer current or scorable is closed; without a visible
        // UI the hub goes as well.
        if (marker != null && (!Objects.equals(match, currentMatch) || !cloud.store.canScore(match))) {
            closeMarker();
            if (!foreground) {
                close();
                return;
            }
        }
        if (marker != null) marker.refresh();
        updateRequired();
        // A background marker that no longer keeps the session alive ends the whole session.
        if (marker != null && !marker.keepsSessionAlive() && !foreground) close();
    }

    DirectLocalHub hub() { return hub; }
    LocalMarkerHead marker() { return marker; }
    LocalMarkerInvite invitation() { return invitation; }

    void closeMarker() {
        checkMain();
        LocalMarkerHead old = marker;
        // Cleared before old.close so listener callbacks triggered during close see no marker.
        marker = null;
        if (old != null) old.close();
        if (invitation != null) {
            invitation.close();
            invitation = null;
        }
        match = "";
        updateRequired();
        changed();
    }

    void close() {
        checkMain();
        closeMarker();
        DirectLocalHub old = hub;
        // Cleared before old.close for the same reason, so a re-entrant ensureHub or maintain does
        // not use a closing hub.
        hub = null;
        controller = "";
        if (old != null) old.close();
        changed();
    }

    private void updateRequired() {
        sessionRequired = serviceAllowed && marker != null && marker.keepsSessionAlive();
    }

    private void requestService() {
        // At most one start is outstanding, and only when a live marker needs it.
        if (!sessionRequired || serviceRunning || serviceRequested) return;
        serviceRequested = true;
        try {
            app.startForegroundService(new Intent(app, MatchSessionService.class));
        } catch (RuntimeException failure) {
            serviceRequested = false;
            // A marker whose service cannot be started is closed.
            closeMarker();
            throw failure;
        }
    }

    private void changed() {
        updateRequired();
        // From this path the service is started only while a UI is in front.
        if (foreground && serviceAllowed) requestService();
        Runnable next = listener;
        if (next != null) next.run();
    }
}
