/*
 * Checks whether this device may take a requested role (the controlling MASTER device or a remote)
 * and asks the user to confirm a switch when a different role is already held. prepare runs the
 * remote access check for non-MASTER roles and then hands off to prepareRole. prepareRole reads
 * the current role on a background thread, then returns to the UI thread to report ready, report
 * an error, switch directly, or show a confirmation dialog. The busy flag blocks overlapping
 * requests. The generation counter lets late callbacks recognise that they are stale, and close
 * bumps it so nothing reaches the caller after close.
 */
package club.nordalin.snooker;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class WorkRoleChoice {
    private final Activity activity;
    /**
     * Single thread, so role reads run one after another; close stops it with shutdownNow.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "work-role-choice"));
    /**
     * True from the start of a request until its error, ready or cancel path clears it; while
     * true, new prepare calls are ignored without any callback.
     */
    private boolean busy;
    private boolean closed;
    /**
     * Each request takes the next value; a callback whose request number no longer matches is
     * dropped.
     */
    private long generation;
    /**
     * Kept so close can dismiss the dialog without triggering the cancel path.
     */
    private ClubDialog dialog;

    WorkRoleChoice(Activity activity) {
        this.activity = activity;
    }

    boolean busy() {
        return busy;
    }

    void prepare(
            CloudSync sync,
            String role,
            Runnable onReady,
            Consumer<String> onError,
            Runnable onCancel
    ) {
        if (closed || busy) {
            return;
        }
        // MASTER skips the remote access check and goes straight to reading the current role.
        if ("MASTER".equals(role)) {
            prepareRole(sync, role, onReady, onError, onCancel);
            return;
        }
        busy = true;
        long request = ++generation;
        // Snapshot of the local config, compared later to detect that the account changed while
        // work was pending.
        SyncStore.Config config = sync.store.config();
        sync.checkRemoteAccess(role, error -> {
            if (!current(request, sync, config, onError)) {
                return;
            }
            // Must be cleared before prepareRole, which otherwise sees busy and returns at once.
            busy = false;
            if (error != null) {
                onError.accept(error);
            } else {
                prepareRole(sync, role, onReady, onError, onCancel);
            }
        });
    }

    /**
     * Same as choosing MASTER, except that a differing current role is switched directly with no
     * confirmation dialog.
     */
    void prepareConfirmedControl(
            CloudSync sync,
            Runnable onReady,
            Consumer<String> onError,
            Runnable onCancel
    ) {
        prepareRole(
                sync,
                "MASTER",
                onReady,
                onError,
                onCancel,
                true
        );
    }

    private void prepareRole(
            CloudSync sync,
            String role,
            Runnable onReady,
            Consumer<String> onError,
            Runnable onCancel
    ) {
        prepareRole(sync, role, onReady, onError, onCancel, false);
    }

    private void prepareRole(
            CloudSync sync,
            String role,
            Runnable onReady,
            Consumer<String> onError,
            Runnable onCancel,
            boolean resumeConfirmedControl
    ) {
        if (closed || busy) {
            return;
        }
        busy = true;
        long request = ++generation;
        SyncStore.Config config = sync.store.config();
        reader.execute(() -> {
            // An empty current role means none is held and leads straight to onReady.
            String current = "";
            String error = "";
            try {
                // Without a signed account only MASTER can continue, with an empty current role;
                // remote roles fail with this message.
                if (!QuotaAccess.signedAccount(sync.store)) {
                    if ("MASTER".equals(role)) {
                        current = "";
                    } else {
                        throw new Exception("Sign in to the same account as the controlling device before connecting a remote.");
                    }
                } else {
                    current = sync.quotaAccess().currentRole(sync.store);
                }
            } catch (Exception e) {
                // Any failure becomes a message that the UI thread reports through onError.
                error = DirectQuotaClient.message(e);
            }
            String finalCurrent = current;
            String finalError = error;
            activity.runOnUiThread(() -> {
                // From here state changes run on the UI thread.
                if (!current(request, sync, config, onError)) {
                    return;
                }
                if (!finalError.isEmpty()) {
                    busy = false;
                    onError.accept(finalError);
                    return;
                }
                // Example: current "REFEREE" with role "REFEREE", or current "", gives onReady
                // with no dialog.
                if (finalCurrent.isEmpty() || finalCurrent.equals(role)) {
                    busy = false;
                    onReady.run();
                    return;
                }
                if (resumeConfirmedControl) {
                    // Switches away from the old role; a null result means success.
                    sync.prepareRemoteRoleAsync(finalCurrent, next -> {
                        if (!current(request, sync, config, onError)) {
                            return;
                        }
                        busy = false;
                        if (next != null) {
                            onError.accept(next);
                        } else {
                            onReady.run();
                        }
                    });
                    return;
                }
                // Set once a button was pressed, so the dismiss listener does not cancel again.
                boolean[] confirmed = {false};
                dialog = new ClubDialog.Builder(activity)
                        .setTitle("CHANGE DEVICE ROLE?")
                        .setMessage("Use this device as " + label(role) + "?"
                                + ("MASTER".equals(finalCurrent)
                                ? " Any match controlled here will be paused and saved."
                                : " Saved match and marker records stay on this device."))
                        .setNegativeButton("CANCEL", (dialogInterface, which) -> {
                            // Set before the dialog dismisses itself, so the dismiss listener does
                            // not call onCancel a second time.
                            confirmed[0] = true;
                            busy = false;
                            onCancel.run();
                        })
                        .setPositiveButton("SWITCH", (dialogInterface, which) -> {
                            // busy stays true until the asynchronous switch reports back.
                            confirmed[0] = true;
                            sync.prepareRemoteRoleAsync(finalCurrent, next -> {
                                if (!current(request, sync, config, onError)) {
                                    return;
                                }
                                busy = false;
                                if (next != null) {
                                    onError.accept(next);
                                } else {
                                    onReady.run();
                                }
                            });
                        })
                        .create();
                // Also fires on back press or outside touch; only an unconfirmed dismiss counts as
                // cancel.
                dialog.setOnDismissListener(dismissed -> {
                    dialog = null;
                    if (!confirmed[0] && current(request, sync, config, onError)) {
                        busy = false;
                        onCancel.run();
                    }
                });
                dialog.show();
            });
        });
    }

    private boolean current(
            long request,
            CloudSync sync,
            SyncStore.Config config,
            Consumer<String> onError
    ) {
        // Stale results are dropped without clearing busy, because close or the newer request has
        // taken over that flag.
        if (closed || request != generation || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // The account change is reported once here and clears busy, so callers just return.
        if (!sync.store.isSameLocalContext(config)) {
            busy = false;
            onError.accept("Account changed. Open this screen again.");
            return false;
        }
        return true;
    }

    /**
     * Any role other than MASTER or REFEREE, null included, is labelled MARKER REMOTE.
     */
    private static String label(String role) {
        return "MASTER".equals(role)
                ? "the controlling device"
                : "REFEREE".equals(role)
                        ? "REFEREE REMOTE"
                        : "MARKER REMOTE";
    }

    void close() {
        // Together with the generation bump, this makes every pending callback return early.
        closed = true;
        generation++;
        busy = false;
        if (dialog != null) {
            // The listener is removed first so dismissing here does not run onCancel.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        reader.shutdownNow();
    }
}
