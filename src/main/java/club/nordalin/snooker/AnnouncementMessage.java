/*
 * Parses a JSON object into a read-only announcement with a UUID id, bounded title and body, and
 * up to three actions. Each button is checked by allowed before it is kept. If no buttons are
 * given, a single OK action with the dismiss kind is added. Any invalid field throws, so no
 * partial announcement is returned.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnnouncementMessage {
    static final class Action {
        final String label;
        final String kind;
        final String target;

        Action(String label, String kind, String target) {
            this.label = label;
            this.kind = kind;
            this.target = target;
        }
    }

    final String id;
    final String title;
    final String body;
    final List<Action> actions;

    private AnnouncementMessage(String id, String title, String body, List<Action> actions) {
        this.id = id;
        this.title = title;
        this.body = body;
        // Callers get a read-only view; parse builds the backing list locally and does not touch
        // it after construction.
        this.actions = Collections.unmodifiableList(actions);
    }

    static AnnouncementMessage parse(JSONObject json) throws Exception {
        String id = json.getString("id");
        // Called only for its exception: an id that UUID cannot parse throws
        // IllegalArgumentException and aborts parsing.
        UUID.fromString(id);
        String title = json.getString("title"), body = json.getString("body");
        // The title must contain non-blank text and be at most 160 characters; the body may be
        // empty but is capped at 3000.
        if (title.trim().isEmpty() || title.length() > 160 || body.length() > 3000)
            throw new IllegalArgumentException("Announcement text exceeds its bounds");
        List<Action> actions = new ArrayList<>();
        // optJSONArray gives null when the key is absent or is not an array, so both cases fall
        // through to the default action.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            if (buttons.length() > 3) throw new IllegalArgumentException("Too many announcement actions");
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                String label = button.getString("label"), action = button.getString("action");
                // A missing target becomes empty, which is the only target the dismiss kind
                // accepts.
                String target = button.optString("target", "");
                if (label.trim().isEmpty() || label.length() > 40 || !allowed(action, target))
                    throw new IllegalArgumentException("Unsupported announcement action");
                actions.add(new Action(label, action, target));
            }
        }
        // This also applies when buttons is present but is an empty array.
        if (actions.isEmpty()) actions.add(new Action("OK", "dismiss", ""));
        return new AnnouncementMessage(id, title, body, actions);
    }

    /**
     * Returns true only for three kinds. dismiss needs an empty target. internal needs one of six
     * screen names. https needs an https URI with no user info, the default port or 443, and a
     * host from a fixed list of three. For example, the first listed host with port 8443 fails the
     * port check. Any other kind returns false.
     */
    static boolean allowed(String action, String target) {
        if ("dismiss".equals(action)) return target.isEmpty();
        if ("internal".equals(action)) return Arrays.asList("home", "profile", "pro", "players", "history", "settings").contains(target);
        if (!"https".equals(action)) return false;
        try {
            URI uri = new URI(target);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && Arrays.asList("scoreboard.example", "1.scoreboard.example", "2.scoreboard.example").contains(host);
        } catch (Exception error) {
            // A target the URI constructor cannot parse counts as not allowed rather than failing
            // the whole parse.
            return false;
        }
    }
}
