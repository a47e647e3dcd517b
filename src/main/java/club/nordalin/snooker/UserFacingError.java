/*
 * Turns backend error codes, HTTP statuses and thrown exceptions into short texts fit to show the
 * user, falling back to fixed generic messages. backend looks a code up in CODES and otherwise
 * picks a text by status. message first walks an exception's cause chain for network failures,
 * then maps its message through CODES, or sends it to display only if it is one of the LOCAL
 * texts. display maps a code or screens free text for links, addresses and internal-looking
 * detail. CODES and LOCAL are private, filled once by the static block and only read after that.
 */
package club.nordalin.snooker;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class UserFacingError {
    /**
     * Fixed fallback texts: message returns TIMEOUT, UNREACHABLE and SECURE for network causes,
     * GENERIC comes from message and display, and backend returns RESPONSE for statuses it doesn't
     * single out.
     */
    static final String GENERIC = "The request could not be completed. Please try again.";
    static final String TIMEOUT = "The connection timed out. Check your internet connection and try again.";
    static final String UNREACHABLE = "Could not reach the server. Check your internet connection and try again.";
    static final String SECURE = "A secure connection could not be established. Check the device date and connection, then try again.";
    static final String RESPONSE = "The server response could not be verified. Please try again. Saved matches are kept.";

    private static final Pattern URL = Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s<>]+|\\bwww\\.[^\\s<>]+");
    private static final Pattern IPV4 = Pattern.compile("(?<![\\w])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![\\w])");
    /**
     * Groups may be empty, so any text containing "::", such as Class::method, matches, as does a
     * colon-ended run like 12:30:45: with three colon-terminated groups.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)(?:[0-9a-f]{0,4}:){3,}[0-9a-f:.%]*|[0-9a-f]{0,4}::[0-9a-f:.%]*");
    // Text that looks like database, stack trace, markup, file path or constant-style internals.
    private static final Pattern INTERNAL = Pattern.compile(
            "(?is)\\b(?:" +
            "sql(?:ite(?:exception)?|state|exception)?|postgres(?:ql)?|mysql|psql|jdbc|errno|" +
            "econnrefused|ehostunreach|enetunreach|" +
            "java\\.[\\w.]+|android\\.[\\w.]+|org\\.json|[a-z0-9_.]*(?:Exception|Error):" +
            ")\\b|" +
            "\\b(?:SELECT\\b.{0,300}\\bFROM|INSERT\\s+INTO|UPDATE\\s+\\S+\\s+SET|DELETE\\s+FROM|DROP\\s+TABLE|" +
            "ALTER\\s+TABLE|CREATE\\s+TABLE|syntax error|no such (?:table|column)|constraint failed|" +
            "duplicate key|stack trace|failed to connect|failed to resolve|connect failed|after \\d+\\s*ms)\\b|" +
            "(?:^|\\n)\\s*(?:at [\\w.$]+\\(|Caused by:)|" +
            "<[/!?]?[a-z][^>]*>|" +
            "(?:[a-z]:[\\\\/]|(?:^|\\s)/(?:opt|var|data|storage|home|usr|tmp)/)|" +
            "\\b[A-Z][A-Z0-9]*_[A-Z0-9_]{2,}\\b"
    );

    /**
     * Maps exact, case-sensitive codes to user text; backend, message and display all consult it
     * first, so a known code is returned without any screening.
     */
    private static final Map<String, String> CODES = new HashMap<>();
    /**
     * Exact sentences that message may pass on to display; any other exception message becomes
     * GENERIC.
     */
    private static final Set<String> LOCAL = new HashSet<>();
    static {
        // One text can back several codes, as the three activation codes below show.
        CODES.put("MATCH_CONTROL_IN_USE", "This match is controlled on another device. Continue here to transfer control.");
        CODES.put("DEVICE_ROLE_IN_USE", "Release this device's current role before changing it.");
        // Remote-role texts come from RemoteAccessPolicy.required, the same values LOCAL receives,
        // and both REFEREE codes share one text.
        CODES.put("MARKER_REQUIRES_PRO", RemoteAccessPolicy.required("MARKER"));
        CODES.put("REFEREE_REQUIRES_PRO", RemoteAccessPolicy.required("REFEREE"));
        CODES.put("REFEREE_REQUIRES_PLUS", RemoteAccessPolicy.required("REFEREE"));
        CODES.put("SAVED_MATCH_LIMIT_REACHED", "Your saved-match allowance is full. Existing history is kept. Choose a larger plan to add more matches.");
        CODES.put("BROADCAST_STYLE_REQUIRES_PLUS", "Broadcast styles are available with PLUS or PRO.");
        CODES.put("CUSTOM_STYLE_REQUIRES_PRO", "Custom broadcast styles are available with PRO.");
        CODES.put("DEVICE_LIMIT_REACHED", "All simultaneous match places are in use. Finish or release another match to continue.");
        CODES.put("PLAYER_LIMIT_REACHED", "Your player allowance is full. Existing players and history are kept.");
        // Keyed by its own text, so an exception whose message is exactly this sentence comes back
        // unchanged from message or display without being screened.
        CODES.put("Player allowance reached. Choose an active player or open TRY PRO for more places. All saved players and history are kept.",
                "Player allowance reached. Choose an active player or open TRY PRO for more places. All saved players and history are kept.");
        CODES.put("MATCH_ADMISSION_REQUIRED", "Connect to reserve this match before starting it.");
        CODES.put("MATCH_ADMISSION_SUPERSEDED", "Match control or selection changed. Reopen the match to continue here.");
        CODES.put("MATCH_LIMIT_REACHED", "The account's active-match limit is reached. Finish or release an unused match first.");
        CODES.put("ACTIVATION_UNAVAILABLE", "New-device activation is temporarily unavailable. Saved matches and existing scoring are kept.");
        CODES.put("ACTIVATION_EXPIRED", "Connect once to activate this device before starting new work. Update both devices before connecting a remote.");
        CODES.put("DEVICE_ACTIVATION_REQUIRED", "Connect once to activate this device before starting new work. Update both devices before connecting a remote.");
        CODES.put("MASTER_ACTIVATION_REQUIRED", "Connect once to activate this device before starting new work. Update both devices before connecting a remote.");
        CODES.put("INSTALLATION_IDENTITY_CHANGED", "This sign-in belongs to an older installation. Sign in again; saved matches are kept.");
        CODES.put("ACCOUNT_REQUIRED", "Sign in to use account matches and remotes. Guest matches remain local.");
        CODES.put("CODE_REJECTED", "That email code is incorrect.");
        CODES.put("PASSWORD_REJECTED", "Current password is incorrect.");
        CODES.put("CHALLENGE_EXPIRED", "This code expired or reached its attempt limit. Request another code.");
        CODES.put("SECURITY_CHANGED", "Account security changed. Sign in with the current password.");
        CODES.put("CONTROL_CHANGED", "This match is controlled on another device. Your saved actions are kept.");
        CODES.put("FEDERATION_CONFLICT", "Cloud histories differ. All saved actions are kept; review is required.");

        CODES.put("GUEST_HISTORY_CONFLICT", "This local match differs from saved account history. Both histories are kept; review is required.");

        // GUEST uses PlanPolicy.guest() and each other plan PlanPolicy.of with zeros; the "Match
        // locked. " variant is added separately because lookups need the exact string.
        for (String plan : new String[]{"GUEST", "FREE", "PLUS", "TRIAL", "PRO"}) {
            PlanPolicy policy = "GUEST".equals(plan) ? PlanPolicy.guest() : PlanPolicy.of(plan, 0L, 0L);
            LOCAL.add(policy.playerLimitMessage());
            LOCAL.add(policy.matchLimitMessage());
            LOCAL.add("Match locked. " + policy.playerLimitMessage());
            LOCAL.add(policy.lockedPlayerMessage());
            LOCAL.add(policy.lockedMatchMessage());
        }
        // Some entries repeat texts already added or used as CODES values; the set keeps one copy
        // of each.
        Collections.addAll(LOCAL,
                "Connect to reserve this match before starting it.",
                "A previous match setup is waiting to be saved. Retry that setup first.",
                "The device role changed. Try again.",
                "The selected match changed. Try again.",
                "The device role is changing. Your match is saved.",
                "Connect once to refresh this device after the plan change.",
                "Broadcast styles are available with PLUS or PRO.",
                "Custom broadcast styles are available with PRO.",
                "Sign in to use Referee / Marker remotes.",
                "Referee Remote requires PLUS; Marker Remote requires PRO.",
                RemoteAccessPolicy.signIn("REFEREE"),
                RemoteAccessPolicy.signIn("MARKER"),
                RemoteAccessPolicy.required("REFEREE"),
                RemoteAccessPolicy.required("MARKER"),
                "Broadcast styles are available with PRO.",
                "4K and RAW output are available with PRO.",
                "All simultaneous match places are in use. Finish or release another match to continue.",
                "Player allowance reached. Choose an active player or open TRY PRO for more places. All saved players and history are kept.",
                "This remote is not activated for the controlling account.",
                "Referee Remote and Marker Remote require PRO.",
                "Referee Remote and Marker Remote require PRO on the controlling account.",
                "Referee Remote and Marker Remote require PRO on this account.",
                "This remote is not activated for the controlling account with PRO.",
                "Pause or finish the current match on this device before using it as a remote.",
                "Update both devices to connect this remote.",
                "Sign in to the same account as the controlling device before connecting a remote.",
                "Account activation changed.",
                "Account changed during activation.",
                "Account changed during activation. Sign in to the same account to release this reservation.",
                "Account changed during sign in.",
                "Account changed while connecting. Sign in to the controlling account and retry.",
                "Account changed while preserving saved match uploads.",
                "Activate this device for its selected role.",
                "Activation reply belongs to another device.",
                "Activation reply is not valid for this account.",
                "Bluetooth activation could not be sent. Retry the connection.",
                "Connect once to activate this device.",
                "Connect once to activate this working device.",
                "Connect once to renew this device before starting new work.",
                "Connect once to verify this device after signing in.",
                "Controlling device identity could not be verified.",
                "Could not preserve saved match uploads for this update.",
                "Could not retire this device activation.",
                "Could not save device activation.",
                "Could not save the marker activation. Reconnect before entering data.",
                "Could not save the match activation.",
                "Could not save the release confirmation.",
                "Could not save this device's activation time.",
                "Could not save this device's sign-in verification.",
                "Could not save this match selection.",
                "Device activation signature was rejected.",
                "Device history is not available on this API yet.",
                "Device history pagination did not advance.",
                "Device history repeated an entry.",
                "Device identity differs from activation.",
                "Device session closure could not be confirmed. Refresh devices.",
                "Email delivery is not configured on this API yet.",
                "Enter the six-digit email code.",
                "Invalid activation authority.",
                "Invalid controlling-device challenge.",
                "Invalid device activation.",
                "Invalid device key.",
                "Invalid device role.",
                "Invalid recovery expiry.",
                "Invalid remote challenge.",
                "Marker Remote requires PRO on the controlling account.",
                "Marker Remote requires PRO.",
                "Password recovery is not available on this API yet.",
                "Release confirmation could not be verified.",
                "Release this device's current role before changing it.",
                "Remote device identity could not be verified.",
                "Renew the controlling device and remote activations.",
                "Saved marker activation scope differs.",
                "Saved marker admission belongs to another session.",
                "Saved recovery belongs to another account.",
                "Saved recovery signature is invalid.",
                "Sign in before connecting a remote or activating an account device.",
                "Sign in before connecting a remote.",
                "Sign in to the same account as the controlling device.",
                "Start password recovery again.",
                "The controlling device challenge is invalid.",
                "The remote activation belongs to another controlling device.",
                "The saved activation belongs to another account or device.",
                "The saved device release could not be verified.",
                "The saved match activation belongs to another account.",
                "The saved release belongs to another account or device.",
                "This device's role changed while connecting. Retry the connection.",
                "This recovery belongs to another saved account.",
                "This recovery is no longer current. Start again.",
                "This remote is not activated for the controlling account.",
                "Unexpected device history origin.",
                "Unexpected device metadata.",
                "Unexpected password recovery result.",
                "Unexpected recovery challenge.",
                "Unexpected recovery response.",
                "Unsupported device activation.",
                "Update this API to manage device sessions.",
                "Update this API to recover and sign in on this device.",
                "Use Sign out for this device.");
    }
    /**
     * No instances; every member is static.
     */
    private UserFacingError() {}

    /**
     * A known code wins whatever the status; otherwise 401, 403 and 429 get their own texts, any
     * status of 500 or more gets the server-unavailable text, and anything else, including other
     * 4xx and statuses under 400, gets RESPONSE. For example an unknown code with 404 gives
     * RESPONSE, with 503 the unavailable text. A null code finds nothing in the HashMap and falls
     * through the same way.
     */
    static String backend(String code, int status) {
        String mapped = CODES.get(code);
        if (mapped != null) {
            return mapped;
        }
        if (status == 401) {
            return "Your session was rejected. Sign in again.";
        }
        if (status == 403) {
            return "This request is not allowed for the current account or device.";
        }
        if (status == 429) {
            return "Too many requests. Wait a moment and try again.";
        }
        return status >= 500
                ? "The server is temporarily unavailable. Please try again later. Saved matches are kept."
                : RESPONSE;
    }

    /**
     * The first network type found in the chain decides; otherwise only the top exception's own
     * message is used, never a cause's. For example an IOException wrapping a
     * SocketTimeoutException gives TIMEOUT, while one whose message is a raw SQL error gives
     * GENERIC because that text is not in LOCAL.
     */
    static String message(Throwable error) {
        // Walk the cause chain (bounded, cycle-safe) looking for network failures.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set ends the walk at a throwable seen before, so a looping chain stops, and
        // the size check allows at most eight throwables; a null error skips the loop.
        for (Throwable cause = error; cause != null && seen.size() < 8 && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return TIMEOUT;
            }
            if (cause instanceof UnknownHostException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException) {
                return UNREACHABLE;
            }
            if (cause instanceof SSLException) {
                return SECURE;
            }
            // Checked after the more specific types; any other socket failure is also reported as
            // unreachable.
            if (cause instanceof SocketException) {
                return UNREACHABLE;
            }
        }
        // A non-null error with no network cause goes on to the message checks below.
        if (error == null) {
            return GENERIC;
        }

        // A null message is not a key in CODES, so it goes on to the LOCAL check.
        String raw = error.getMessage();
        String mapped = CODES.get(raw);
        if (mapped != null) {
            return mapped;
        }
        // Even a listed sentence still passes through display's screening; anything unlisted
        // becomes GENERIC rather than showing raw exception text.
        return LOCAL.contains(raw) ? display(raw) : GENERIC;
    }

    static String display(String value) {
        if (value == null || value.trim().isEmpty()) {
            return GENERIC;
        }
        String mapped = CODES.get(value);
        if (mapped != null) {
            return mapped;
        }

        // Only plain https links to the service's own hosts may appear; any other link hides the message.
        Matcher matcher = URL.matcher(value);
        // cleaned holds the text with each allowed link swapped for the words "public link", so
        // allowed hosts and paths are kept out of the IPV4, IPV6 and INTERNAL checks.
        StringBuffer cleaned = new StringBuffer();
        while (matcher.find()) {
            boolean allowed = false;
            try {
                URI uri = new URI(matcher.group());
                String host = uri.getHost();
                allowed = "https".equalsIgnoreCase(uri.getScheme())
                        && uri.getUserInfo() == null
                        && uri.getPort() == -1
                        && host != null
                        && (host.equalsIgnoreCase("score-service.example")
                        || host.equalsIgnoreCase("1.score-service.example")
                        || host.equalsIgnoreCase("2.score-service.example")
                        || host.equalsIgnoreCase("www.score-service.example"));
            } catch (Exception ignored) {
            }
            // One refused link hides the whole message; nothing is partly redacted.
            if (!allowed) {
                return GENERIC;
            }
            // The replacement has no $ or backslash, so appendReplacement copies it literally.
            matcher.appendReplacement(cleaned, "public link");
        }
        // With no matches at all, cleaned becomes the whole value.
        matcher.appendTail(cleaned);
        String text = cleaned.toString();
        String compact = text.trim();
        // Text over 4096 characters, or text that starts like a JSON object or an array of objects
        // after trimming, is treated as a raw payload; the pattern checks then run on the
        // link-free copy.
        if (text.length() > 4096 || compact.startsWith("{") || compact.startsWith("[{")
                || IPV4.matcher(text).find() || IPV6.matcher(text).find()
                || INTERNAL.matcher(text).find()) {
            return GENERIC;
        }
        // Returns the original string, allowed links as written, not the replaced copy.
        return value;
    }
}
