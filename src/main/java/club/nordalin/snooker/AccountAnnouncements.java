/*
 * Polls the account announcement service for a signed-in profile at most once a minute. It shows
 * the first unseen announcement as a non-cancelable dialog and acknowledges it. Each account keeps
 * "seen" and "pending" id sets in shared preferences. Picking any dialog button marks the id seen
 * and pending, and later polls send one pending acknowledgement before fetching again. The request
 * flag, the dialog field and the next timestamp together keep at most one request or dialog
 * active. Host gates all work through ready(), runs non-dismiss actions and plays a sound when a
 * dialog opens.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountAnnouncements {
    interface Host {
        boolean ready();

        void action(String kind, String target);

        void sound();
    }

    private static final long POLL_MS = 60_000L;

    private final Activity activity;
    private final CloudSync cloud;
    private final Host host;
    private final SharedPreferences preferences;
    private ClubDialog dialog;
    /**
     * True while a benefits call is in flight, so poll does not start a second one.
     */
    private boolean request;
    /**
     * Set only during suspend, so the dismiss listener does not schedule the quick 5-second
     * re-poll.
     */
    private boolean closing;
    /**
     * The elapsedRealtime value before which poll does nothing.
     */
    private long next;

    AccountAnnouncements(Activity activity, CloudSync cloud, Host host) {
        this.activity = activity;
        this.cloud = cloud;
        this.host = host;
        preferences = activity.getSharedPreferences("account-announcements", Context.MODE_PRIVATE);
    }

    void poll() {
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the poll schedule.
        long now = SystemClock.elapsedRealtime();
        if (now < next || request || dialog != null || !host.ready()) return;
        SyncStore.Config config = cloud.store.config();
        SyncStore.AccountProfile profile = cloud.presentationProfile(config.origin);
        if (profile == null || !profile.signedIn || profile.isExpired()
                || profile.globalAccountId.isEmpty()) return;
        String account = profile.globalAccountId;
        // next is advanced before the request, so even a failed call waits a full minute before
        // the next try.
        next = now + POLL_MS;
        request = true;
        Set<String> pending = read(account, "pending");
        if (!pending.isEmpty()) {
            // Only one pending acknowledgement is sent per poll: the first in set order. Its
            // callback then fetches, whether the acknowledgement succeeded or not, but only if the
            // session is still current and the host is still ready.
            String id = pending.iterator().next();
            cloud.benefits(config.origin, "POST", "/v1/account/announcements/" + id
                            + "/ack", ackBody(account, id), (body, error) -> {
                        request = false;
                        if (error == null) {
                            // The set is read again rather than reused, since other writes may
                            // have changed it while the call was in flight.
                            Set<String> remaining = read(account, "pending");
                            remaining.remove(id);
                            write(account, "pending", remaining);
                        }
                        if (cloud.store.isCurrent(config) && host.ready()) fetch(config, account);
                    });
            return;
        }
        fetch(config, account);
    }

    private void fetch(SyncStore.Config config, String account) {
        request = true;
        cloud.benefits(config.origin, "GET", "/v1/account/announcements", null,
                (body, error) -> {
                    request = false;
                    // The response is dropped if the session changed, the host is not ready or a
                    // dialog is already up.
                    if (error != null || body == null || !cloud.store.isCurrent(config)
                            || !host.ready() || dialog != null) return;
                    JSONArray items = body.optJSONArray("announcements");
                    if (items == null) return;
                    Set<String> seen = read(account, "seen");
                    // At most the first 20 entries are examined. Entries that fail to parse are
                    // skipped, and the first unseen one is shown, which ends the loop.
                    for (int i = 0; i < Math.min(20, items.length()); i++) {
                        try {
                            AnnouncementMessage message = AnnouncementMessage.parse(
                                    items.getJSONObject(i));
                            if (!seen.contains(message.id)) {
                                show(config, account, message);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    private void show(SyncStore.Config config, String account, AnnouncementMessage message) {
        ClubDialog.Builder builder = new ClubDialog.Builder(activity)
                .setTitle(message.title)
                .setMessage(message.body)
                .setCancelable(false);
        // Buttons are mapped as follows. The last action is always positive. With three actions,
        // the first is neutral. The rest are negative. Examples: one action gives positive; two
        // give negative then positive; three give neutral, negative, positive.
        int count = message.actions.size();
        for (int i = 0; i < count; i++) {
            AnnouncementMessage.Action action = message.actions.get(i);
            DialogInterface.OnClickListener listener = (ignored, which) -> {
                // Seen and pending are both saved before the acknowledgement is sent. The message
                // is then never shown again, and a lost acknowledgement is retried by a later
                // poll.
                Set<String> seen = read(account, "seen");
                Set<String> pending = read(account, "pending");
                seen.add(message.id);
                pending.add(message.id);
                write(account, "seen", seen);
                write(account, "pending", pending);
                cloud.benefits(config.origin, "POST", "/v1/account/announcements/"
                                + message.id + "/ack", ackBody(account, message.id),
                        (body, error) -> {
                            if (error == null) {
                                Set<String> remaining = read(account, "pending");
                                remaining.remove(message.id);
                                write(account, "pending", remaining);
                            }
                        });
                // The action is posted to the decor view, so it runs after the click has finished
                // being handled. It is skipped for "dismiss" or when the session has changed since
                // the dialog opened.
                if (cloud.store.isCurrent(config) && !"dismiss".equals(action.kind)) {
                    activity.getWindow().getDecorView().post(() ->
                            host.action(action.kind, action.target));
                }
            };
            if (i == count - 1) builder.setPositiveButton(action.label, listener);
            else if (i == 0 && count == 3) builder.setNeutralButton(action.label, listener);
            else builder.setNegativeButton(action.label, listener);
        }
        dialog = builder.create();
        // Dismissal frees the slot, and unless suspending, the next poll is allowed after 5 s
        // instead of a minute.
        dialog.setOnDismissListener(ignored -> {
            dialog = null;
            if (!closing) next = SystemClock.elapsedRealtime() + 5_000L;
        });
        dialog.show();
        host.sound();
    }

    void suspend() {
        // closing brackets the dismiss call, so the listener sees it as a suspend and leaves next
        // unchanged.
        closing = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        closing = false;
    }

    private Set<String> read(String account, String name) {
        // A fresh copy is returned, so callers can change it without touching the set held by
        // SharedPreferences.
        return new LinkedHashSet<>(preferences.getStringSet(
                account + ":" + name, Collections.emptySet()));
    }

    private void write(String account, String name, Set<String> values) {
        // apply saves asynchronously, and a copy is stored so later changes by the caller do not
        // leak in.
        preferences.edit().putStringSet(account + ":" + name,
                new LinkedHashSet<>(values)).apply();
    }

    private JSONObject ackBody(String account, String id) {
        JSONObject body = new JSONObject();
        try {
            // nameUUIDFromBytes builds a name-based UUID from account:id, so every retry of the
            // same acknowledgement carries the same operationId. If the put fails, the body goes
            // out empty.
            body.put("operationId", UUID.nameUUIDFromBytes((account + ":" + id)
                    .getBytes(StandardCharsets.UTF_8)).toString());
        } catch (JSONException ignored) {
        }
        return body;
    }
}
