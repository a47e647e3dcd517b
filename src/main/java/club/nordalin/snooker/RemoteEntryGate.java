/*
 * Sends the user back to MainActivity when a screen's remote feature is not available.
 * redirectIfDenied asks CloudSync for a denial message for the required feature. If there is a
 * message, or the check throws, it restarts MainActivity with that message as an extra and
 * finishes the calling activity. take reads that extra once and then strips it from the intent.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Intent;

final class RemoteEntryGate {
    static final String EXTRA_MESSAGE = "remote-access-message-251";

    private RemoteEntryGate() {}

    static boolean redirectIfDenied(Activity activity, String requiredFeature) {
        // A finishing activity counts as redirected, so the caller stops its setup.
        if (activity.isFinishing()) return true;
        String message;
        try {
            CloudSync cloud = CloudSync.get(activity);
            message = cloud.remoteAccessMessage(cloud.store.config(), requiredFeature);
        } catch (Exception error) {
            message = "Remote access could not be checked. Open your profile and try again.";
        }
        // A null message means access is allowed, and the caller carries on.
        if (message == null) return false;
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_MESSAGE, message));
        activity.finish();
        return true;
    }

    static String take(Intent intent) {
        if (intent == null) return "";
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        // Removing the extra means a re-delivered intent does not show the message again.
        intent.removeExtra(EXTRA_MESSAGE);
        return message == null ? "" : message;
    }
}
