/*
 * Answers JSON over the JDK HttpServer on the loopback address, with four daemon worker threads.
 * exchange serves files under /updates/ directly and strips an /RU prefix to pick the node. It
 * reads a body of at most 4 MiB and hands the method, path, query and bearer token to route under
 * the server's lock. route answers the open routes first and requires a session for the rest. A
 * Refusal becomes its status and error code, and any other failure becomes a 400 INVALID_REQUEST.
 * All accounts, sessions, challenges and recoveries live in maps guarded by that lock, and the
 * public test helpers are synchronized on it too.
 */
package club.nordalin.snooker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own API server, which can't be had: a small working replacement on
 * 127.0.0.1 for runs and tests. Accounts, sessions and saved matches live in this process's
 * memory. It does the real work on what the app sends (password hashes, bearer tokens bound at
 * sign-in, commands replayed with the project's MatchEngine into receipts), answers every account
 * as FREE and unpaid, and never signs an activation grant. Start it with main(port [updateFolder]);
 * tests start it in-process on a free port. The routes and their fields are listed in README.
 * Email is not sent: recovery and sign-in codes are printed on standard output.
 */
public final class StandInApiServer implements AutoCloseable {
    /** A refusal sent as {"error":{"code":…}} with its status. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;
        /** Sent as error.current: the saved state a conflicting request did not expect. */
        final JSONObject current;

        Refusal(int status, String code) {
            this(status, code, null);
        }

        Refusal(int status, String code, JSONObject current) {
            super(code);
            this.status = status;
            this.code = code;
            this.current = current;
        }
    }

    /** An account, or with a null email the holder of one legacy paired device. */
    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        byte[] salt;
        byte[] hash;
        long passwordChangedAtMs;
        String plan = "FREE";
        long proExpiresAtMs;
        String displayName = "";
        String overlayTheme = "club";
        boolean flagsEnabled;
        String refereeVoice = "";
        long preferencesRevision;
        long playerPreferencesRevision;
        final Map<String, JSONObject> players = new LinkedHashMap<>();
        final Map<String, JSONObject> library = new LinkedHashMap<>();
        final List<JSONObject> practice = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, Match> matches = new LinkedHashMap<>();
        /** Raised by every change to the saved matches; the match list names itself by it. */
        long changes;
        /** Notices of automatic switches to this server, by event id. */
        final Map<String, JSONObject> switchNotices = new LinkedHashMap<>();
        /** With email sign-in on, a device not yet trusted signs in with a code sent to the email. */
        boolean emailSignIn;
        /** The SHA-256 of the trusted-device tokens that once entered such a code. */
        final Set<String> trustedDevices = new HashSet<>();
        /** Announcements by id, as added by announce, and the ids the account acknowledged. */
        final Map<String, JSONObject> announcements = new LinkedHashMap<>();
        final Set<String> acknowledged = new HashSet<>();
        /** Archives of other systems as added by archive: {archive, sha256} each. */
        final List<JSONObject> archives = new ArrayList<>();

        Account(String email) {
            this.email = email;
        }
    }

    private static final class Recovery {
        final String id = UUID.randomUUID().toString();
        final Account account;
        final String installationId;
        final String code;
        final String deviceToken;
        final String deviceName;
        final long expiresAtMs = System.currentTimeMillis() + 15 * 60_000L;

        Recovery(Account account, String installationId, String code, String deviceToken, String deviceName) {
            this.account = account;
            this.installationId = installationId;
            this.code = code;
            this.deviceToken = deviceToken;
            this.deviceName = deviceName;
        }
    }

    /** A sign-in held for a code sent to the account's email: the request, less its password. */
    private static final class SignInChallenge {
        final String id = UUID.randomUUID().toString();
        final Account account;
        final JSONObject request;
        String code;
        long expiresAtMs;
        long resendAfterMs;

        SignInChallenge(Account account, JSONObject request) {
            this.account = account;
            this.request = request;
            fresh();
        }

        /** A new code, valid for ten minutes; another may be asked for after 30 seconds. */
        void fresh() {
            code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
            expiresAtMs = System.currentTimeMillis() + 10 * 60_000L;
            resendAfterMs = System.currentTimeMillis() + 30_000L;
            System.out.println("Sign-in code for " + account.email + ": " + code);
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("challenge", new JSONObject().put("id", id).put("purpose", "LOGIN")
                    .put("maskedEmail", account.email.charAt(0) + "***" + account.email.substring(account.email.indexOf('@')))
                    .put("expiresAtMs", expiresAtMs).put("resendAfterMs", resendAfterMs).put("deliveryStatus", "SENT"));
        }
    }

    private static final class Device {
        final String name;
        final long createdAtMs = System.currentTimeMillis();
        long lastSeenAtMs = createdAtMs;

        Device(String name) {
            this.name = name;
        }
    }

    private static final class Session {
        final Account account;
        final String deviceId;
        final long expiresAtMs;

        Session(Account account, String deviceId, long expiresAtMs) {
            this.account = account;
            this.deviceId = deviceId;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** One saved match: the history items as the app sent them and their parsed commands. */
    private static final class Match {
        final List<JSONObject> items = new ArrayList<>();
        final List<SyncStore.Command> commands = new ArrayList<>();
        final Map<String, JSONObject> receipts = new HashMap<>();
        String controllerDeviceId;
        long controllerGeneration = 1L;
        /** The engine's state after the last item, and that item's time. */
        JSONObject state;
        long lastEventMs;
        /** For a saved guest match, the digest of the import request. */
        String importDigest = "";
    }

    private static final long SESSION_MS = 30L * 24 * 60 * 60 * 1000;
    private static final String FEDERATION = "standin";
    /** The receipt state: the fields CommandReceiptVerifier and AccountHistoryJson compare. */
    private static final String[] STATE_FIELDS = {
            "players", "scores", "framesWon", "highestBreak", "handicap", "playerFlagsEnabled",
            "playerCountries", "bestOf", "redsAtStart", "startingPlayer", "frameNumber", "breaker",
            "currentPlayer", "currentBreak", "redsRemaining", "nextColor", "frameWinner", "matchWinner",
            "phase", "frameComplete", "matchComplete", "matchEndedEarly", "matchEndReason", "paused",
            "mode", "format", "teams", "doubles", "matchDraw", "rulesVersion", "correctionCount",
            "frameAttempt", "rerackCount", "frameStarted", "frameTimeExpired", "shotClockRunning",
            "shotClockPaused", "shotInProgress", "ballInHand", "timerReviewRequired",
            "clockRecoveryRequired", "timedShots", "recordedStrokes", "potCount", "foulCount",
            "pointsScored", "foulPointsReceived", "visits", "breaks30", "breaks50", "breaks100",
            "estimatedTimedShots", "penaltyCount", "penaltyPointsReceived", "potCountByBall",
            "shotTimeMillis", "tableTimeMillis", "observedNormalShotTimeMillis", "observedNormalShots",
            "qualifyingBreakCount", "qualifyingBreakPoints", "refereeDecisionsVersion",
            "frameDecisionPending", "frameDecisionBallPotted", "frameDecisionReason",
            "refereeShotAlertsVersion", "scoringStatisticsAvailable", "timingAvailable",
            "breakStatisticsAvailable", "missSequence", "missWarningAt", "missOffender",
            "lastWasMissReplacement", "shotLimitMillis", "shotElapsedMillis", "shotDeadlineFrameMillis"};

    private final HttpServer server;
    private final File updates;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> pairingCodes = new HashSet<>();
    private final Map<String, Recovery> recoveries = new HashMap<>();
    private final Map<String, SignInChallenge> challenges = new HashMap<>();
    /** The node the request being answered was sent for, named in the replies' origins. */
    private String node = "NL";

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving. */
    public StandInApiServer(int port) throws IOException {
        this(port, null);
    }

    /** As above, serving GET /updates/NAME from the files of updates when it is given. */
    public StandInApiServer(int port, File updates) throws IOException {
        this.updates = updates;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-api");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StandInApiServer server = new StandInApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("Stand-in API server on " + server.origin());
        System.out.println("Connection code for a legacy device: " + server.pairingCode());
        Thread.currentThread().join();
    }

    /** The origin the app is pointed at, e.g. http://127.0.0.1:8080. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    /** For tests: every account is FREE unless a test sets another plan here. */
    public synchronized void setPlan(String email, String plan, long proExpiresAtMs) {
        Account account = accounts.get(SyncStore.normalizeAccountEmail(email));
        if (account == null || !PlanPolicy.valid(plan)) throw new IllegalArgumentException("Unknown account or plan.");
        account.plan = plan;
        account.proExpiresAtMs = proExpiresAtMs;
    }

    /** For tests: turns email sign-in on or off for an account (off for every new account). */
    public synchronized void setEmailSignIn(String email, boolean enabled) {
        account(email).emailSignIn = enabled;
    }

    /** For tests: the code of the open sign-in challenge of email, or null. */
    public synchronized String signInCode(String email) {
        for (SignInChallenge challenge : challenges.values()) {
            if (challenge.account.email.equals(SyncStore.normalizeAccountEmail(email))) return challenge.code;
        }
        return null;
    }

    /** Creates an account; registration uses it and a test may call it directly. */
    public synchronized void createAccount(String email, String password) throws Exception {
        String normalized = SyncStore.normalizeAccountEmail(email);
        if (accounts.containsKey(normalized)) throw new Refusal(409, "ACCOUNT_EXISTS");
        if (!NewPasswordPolicy.valid(password)) throw new Refusal(400, "PASSWORD_REJECTED");
        Account account = new Account(normalized);
        setPassword(account, password);
        accounts.put(normalized, account);
    }

    /** A one-time code that pairs a device without an account (legacy connection). */
    public synchronized String pairingCode() {
        String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        pairingCodes.add(code.toString());
        return code.toString();
    }

    /** Adds an announcement ({id, title, body, buttons?}) for an account, listed until acknowledged. */
    public synchronized void announce(String email, JSONObject announcement) throws Exception {
        account(email).announcements.put(announcement.getString("id"), announcement);
    }

    /** Adds an archive of another system to an account, listed with the SHA-256 of its canonical form. */
    public synchronized void archive(String email, JSONObject archive) throws Exception {
        account(email).archives.add(new JSONObject().put("archive", archive)
                .put("sha256", ExternalArchiveJson.digest(ExternalArchiveJson.canonical(archive))));
    }

    private Account account(String email) {
        Account account = accounts.get(SyncStore.normalizeAccountEmail(email));
        if (account == null) throw new IllegalArgumentException("Unknown account.");
        return account;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        // CloudSync.endpoint keeps /RU in the path of the RU node's requests; the others are NL's.
        String requestNode = path.startsWith("/RU/") ? "RU" : "NL";
        if ("RU".equals(requestNode)) path = path.substring(3);
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/updates/")) {
            update(exchange, path.substring("/updates/".length()));
            return;
        }
        int status = 200;
        JSONObject reply;
        try {
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject body = body(exchange.getRequestBody());
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                node = requestNode;
                reply = route(method, path, query == null ? "" : query, body,
                        bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.code);
            try {
                reply.getJSONObject("error").putOpt("current", refusal.current);
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        } catch (Exception invalid) {
            status = 400;
            reply = error("INVALID_REQUEST");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject body(InputStream input) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = input.read(chunk)) != -1; ) {
            if (raw.size() + read > 4 * 1024 * 1024) throw new Refusal(413, "REQUEST_TOO_LARGE");
            raw.write(chunk, 0, read);
        }
        return raw.size() == 0 ? null : new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
    }

    private JSONObject route(String method, String path, String query, JSONObject body, String bearer)
            throws Exception {
        String[] part = path.split("/");
        if ("GET".equals(method) && "/healthz".equals(path)) return health();
        if ("POST".equals(method) && "/v1/account/register".equals(path)) {
            createAccount(body.getString("email"), body.getString("password"));
            return signIn(body);
        }
        if ("POST".equals(method) && "/v1/account/sign-in".equals(path)) return signIn(body);
        if ("POST".equals(method) && "/v1/devices/pair".equals(path)) return pair(body);
        if ("POST".equals(method) && path.startsWith("/v1/account/recovery/")) {
            return recovery(path.substring("/v1/account/recovery/".length()), body);
        }
        if ("POST".equals(method) && path.startsWith("/v1/account/challenges/")) {
            return challenge(path.substring("/v1/account/challenges/".length()), body);
        }
        Session session = session(bearer);
        Account account = session.account;
        if ("GET".equals(method) && "/v1/account/profile".equals(path)) return profileReply(session);
        if ("POST".equals(method) && "/v1/account/sign-out".equals(path)) {
            sessions.remove(hash(bearer));
            return new JSONObject().put("revoked", true);
        }
        if ("POST".equals(method) && "/v1/account/password".equals(path)) {
            // The profile form asks only for the new password: the bearer proves the signed-in device.
            if (!body.isNull("currentPassword")) checkPassword(account, body.getString("currentPassword"));
            if (!NewPasswordPolicy.valid(body.getString("newPassword"))) throw new Refusal(400, "PASSWORD_REJECTED");
            setPassword(account, body.getString("newPassword"));
            return profileReply(session);
        }
        if ("GET".equals(method) && "/v1/account/players".equals(path)) {
            return new JSONObject().put("revision", account.playerPreferencesRevision)
                    .put("players", new JSONArray(account.players.values())).put("capacity", capacity(account));
        }
        if ("POST".equals(method) && "/v1/account/preferences".equals(path)) return preference(session, body);
        if ("GET".equals(method) && "/v1/account/library".equals(path)) {
            return new JSONObject().put("entries", new JSONArray(account.library.values()));
        }
        if ("POST".equals(method) && "/v1/account/library".equals(path)) return visibility(account, body);
        if ("GET".equals(method) && "/v1/matches".equals(path)) return matches(account, query);
        if ("POST".equals(method) && "/v1/account/guest-imports".equals(path)) return guestImport(account, body);
        if ("GET".equals(method) && "/v1/account/archives".equals(path)) {
            return new JSONObject().put("ownerGlobalId", account.id).put("archives", new JSONArray(account.archives));
        }
        if ("POST".equals(method) && "/v1/account/api-switch-notices".equals(path)) {
            account.switchNotices.putIfAbsent(body.getString("eventId"), body);
            return new JSONObject().put("eventId", body.getString("eventId")).put("accepted", true);
        }
        if (part.length == 5 && "matches".equals(part[2])) {
            if ("POST".equals(method) && "commands".equals(part[4])) return command(session, part[3], body);
            if ("GET".equals(method) && "history".equals(part[4])) return history(account, part[3], query);
            if ("POST".equals(method) && "publish".equals(part[4])) return publish(session, part[3]);
            if ("POST".equals(method) && "control".equals(part[4])) return control(session, part[3]);
        }
        if ("GET".equals(method) && "/v1/account/pro".equals(path)) {
            return new JSONObject().put("plan", account.plan).put("proExpiresAtMs", account.proExpiresAtMs)
                    .put("trial", new JSONObject().put("eligible", false))
                    .put("serverTimeMs", System.currentTimeMillis());
        }
        // No payments exist here: trials and codes are refused.
        if ("POST".equals(method) && path.startsWith("/v1/account/pro/")) throw new Refusal(403, "PRO_UNAVAILABLE");
        if ("POST".equals(method) && QuotaAccess.ROUTE.equals(path)) return workDevice(account, body);
        if (path.startsWith("/v1/marker/")) throw roleRefusal(account, QuotaAccess.MARKER, "DEVICE_ACTIVATION_REQUIRED");
        if (path.startsWith("/v1/remote/")) throw roleRefusal(account, QuotaAccess.REFEREE, "DEVICE_ACTIVATION_REQUIRED");
        if ("/v1/account/practice".equals(path)) return practice(account, method, body, query);
        if ("GET".equals(method) && "/v1/account/devices".equals(path)) return devices(session);
        if ("POST".equals(method) && "/v1/account/devices/revoke".equals(path)) return revoke(session, body);
        if ("GET".equals(method) && "/v1/account/announcements".equals(path)) {
            JSONArray open = new JSONArray();
            for (JSONObject announcement : account.announcements.values()) {
                if (!account.acknowledged.contains(announcement.getString("id"))) open.put(announcement);
            }
            return new JSONObject().put("announcements", open);
        }
        if ("POST".equals(method) && part.length == 6 && "announcements".equals(part[3]) && "ack".equals(part[5])) {
            if (!account.announcements.containsKey(part[4])) throw new Refusal(404, "ANNOUNCEMENT_NOT_FOUND");
            account.acknowledged.add(part[4]);
            return new JSONObject().put("acknowledged", true);
        }
        throw new Refusal(404, "NOT_FOUND");
    }

    /** The fields ServerHealthProbe and AccountServices read. */
    private static JSONObject health() throws Exception {
        return new JSONObject().put("ok", true).put("storage", "ready").put("engine", "ready")
                .put("controllerProtocolVersion", 2).put("accountProfileVersion", 1)
                .put("redStrokeCommands", true).put("workflow094", true)
                .put("federationId", FEDERATION).put("federationRole", "primary")
                .put("accountRecoveryVersion", 1).put("accountRecoverySessionVersion", 1)
                .put("emailCodeAvailable", true).put("accountDevicesVersion", 1)
                .put("serverTimeMs", System.currentTimeMillis());
    }

    /**
     * Checks the password and binds the device-made bearer token to the account and device. With
     * email sign-in on, a device whose trusted-device token is not yet trusted gets a challenge
     * instead, and the code (printed here) opens the session.
     */
    private JSONObject signIn(JSONObject body) throws Exception {
        Account account = accounts.get(SyncStore.normalizeAccountEmail(body.getString("email")));
        if (account == null) throw new Refusal(403, "PASSWORD_REJECTED");
        checkPassword(account, body.getString("password"));
        if (account.emailSignIn && !account.trustedDevices.contains(hash(body.optString("trustedDeviceToken", "")))) {
            JSONObject request = new JSONObject(body.toString());
            request.remove("password");
            challenges.values().removeIf(open -> open.account == account);
            SignInChallenge challenge = new SignInChallenge(account, request);
            challenges.put(challenge.id, challenge);
            return challenge.json();
        }
        return profileReply(bind(account, body.getString("deviceToken"), body.optString("deviceId", ""),
                body.optString("deviceName", "Device")));
    }

    /**
     * A sign-in held for an emailed code: resend sends a new code under the same id; verify with
     * the right code trusts the device's trusted-device token and opens the held session.
     */
    private JSONObject challenge(String step, JSONObject body) throws Exception {
        SignInChallenge challenge = challenges.get(body.getString("challengeId"));
        if (challenge == null || challenge.expiresAtMs <= System.currentTimeMillis()
                || !challenge.request.getString("installationId").equals(body.getString("installationId"))) {
            throw new Refusal(403, "CHALLENGE_EXPIRED");
        }
        if ("resend".equals(step)) {
            challenge.fresh();
            return challenge.json();
        }
        if (!"verify".equals(step)) throw new Refusal(404, "NOT_FOUND");
        if (!challenge.code.equals(body.getString("code"))) throw new Refusal(403, "CODE_REJECTED");
        challenges.remove(challenge.id);
        String trusted = body.optString("trustedDeviceToken", "");
        if (!trusted.isEmpty()) challenge.account.trustedDevices.add(hash(trusted));
        JSONObject request = challenge.request;
        return profileReply(bind(challenge.account, request.getString("deviceToken"),
                request.optString("deviceId", ""), request.optString("deviceName", "Device")));
    }

    private static void checkPassword(Account account, String password) throws Exception {
        if (!MessageDigest.isEqual(account.hash, passwordHash(password, account.salt))) {
            throw new Refusal(403, "PASSWORD_REJECTED");
        }
    }

    /** Binds a device-made token to the account; a device the account knows keeps its id. */
    private Session bind(Account account, String token, String deviceId, String deviceName) throws Exception {
        if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Refusal(400, "INVALID_REQUEST");
        if (deviceId.isEmpty() || !account.devices.containsKey(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            account.devices.put(deviceId, new Device(deviceName));
        }
        Session session = new Session(account, deviceId, System.currentTimeMillis() + SESSION_MS);
        sessions.put(hash(token), session);
        return session;
    }

    /** Legacy connection: a one-time code pairs a device token without an account. */
    private JSONObject pair(JSONObject body) throws Exception {
        if (!pairingCodes.remove(SyncStore.normalizeConnectionCode(body.getString("code")))) {
            throw new Refusal(403, "CODE_REJECTED");
        }
        Session session = bind(new Account(null), body.getString("deviceToken"), "",
                body.optString("deviceName", "Device"));
        return new JSONObject().put("deviceId", session.deviceId);
    }

    /** Password recovery as AccountServices sends it; the code goes to standard output. */
    private JSONObject recovery(String step, JSONObject body) throws Exception {
        Recovery recovery;
        if ("start".equals(step)) {
            Account account = accounts.get(SyncStore.normalizeAccountEmail(body.getString("email")));
            if (account == null) throw new Refusal(404, "ACCOUNT_NOT_FOUND");
            recoveries.values().removeIf(open -> open.account == account);
            recovery = new Recovery(account, body.getString("installationId"),
                    String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000)),
                    body.optString("deviceToken", ""), body.optString("deviceName", "Device"));
            recoveries.put(recovery.id, recovery);
            System.out.println("Recovery code for " + account.email + ": " + recovery.code);
        } else {
            recovery = recoveries.get(body.getString("challengeId"));
            if (recovery == null || recovery.expiresAtMs <= System.currentTimeMillis()
                    || !recovery.installationId.equals(body.getString("installationId"))) {
                throw new Refusal(403, "CHALLENGE_EXPIRED");
            }
        }
        if ("start".equals(step) || "resend".equals(step)) {
            String email = recovery.account.email;
            return new JSONObject().put("challenge", new JSONObject().put("id", recovery.id)
                    .put("origin", TrustedOrigins.origin(node)).put("purpose", "PASSWORD_RECOVERY")
                    .put("deliveryStatus", "REQUESTED")
                    .put("maskedEmail", email.charAt(0) + "***" + email.substring(email.indexOf('@')))
                    .put("expiresAtMs", recovery.expiresAtMs).put("resendAfterMs", 0));
        }
        if (!"verify".equals(step)) throw new Refusal(404, "NOT_FOUND");
        if (!recovery.code.equals(body.getString("code"))) throw new Refusal(403, "CODE_REJECTED");
        if (!NewPasswordPolicy.valid(body.getString("newPassword"))) throw new Refusal(400, "PASSWORD_REJECTED");
        setPassword(recovery.account, body.getString("newPassword"));
        recoveries.remove(recovery.id);
        JSONObject reply = new JSONObject().put("passwordReset", true);
        // With a device token the recovering device is signed in with it.
        if (!recovery.deviceToken.isEmpty()) {
            bind(recovery.account, recovery.deviceToken, "", recovery.deviceName);
            reply.put("accountId", recovery.account.id).put("email", recovery.account.email);
        }
        return reply;
    }

    private Session session(String bearer) throws Exception {
        Session session = sessions.get(hash(bearer));
        if (session == null || session.expiresAtMs <= System.currentTimeMillis()) {
            throw new Refusal(401, "SESSION_REJECTED");
        }
        session.account.devices.get(session.deviceId).lastSeenAtMs = System.currentTimeMillis();
        return session;
    }

    /** The account with SyncStore.AccountProfile's fields, and the access policy AccountAccess reads. */
    private JSONObject profileReply(Session session) throws Exception {
        Account account = session.account;
        if (account.email == null) throw new Refusal(403, "ACCOUNT_REQUIRED");
        JSONObject profile = new JSONObject().put("accountId", account.id).put("email", account.email)
                .put("displayName", account.displayName).put("plan", account.plan)
                .put("proExpiresAtMs", account.proExpiresAtMs)
                .put("fullFeatures", PlanPolicy.of(account.plan, account.proExpiresAtMs,
                        System.currentTimeMillis()).fullFeatures)
                .put("federationId", FEDERATION).put("globalAccountId", account.id)
                .put("overlayUrl", TrustedOrigins.publicOrigin(node) + "/overlay/account/" + hash(account.id).substring(0, 43)).put("publicApiUrl", "").put("eventsUrl", "")
                .put("expiresAtMs", session.expiresAtMs).put("emailVerified", false)
                .put("emailSignInEnabled", account.emailSignIn).put("passwordChangedAtMs", account.passwordChangedAtMs)
                .put("overlayTheme", account.overlayTheme).put("refereeVoice", account.refereeVoice)
                .put("flagsEnabled", account.flagsEnabled).put("preferencesRevision", account.preferencesRevision)
                .put("playerPreferencesRevision", account.playerPreferencesRevision)
                .put("accountSecurityVersion", 1).put("emailCodeAvailable", true);
        JSONObject access = new JSONObject().put("version", 1).put("accountBlocked", false)
                .put("minimumVersionCode", 0).put("blockedFeatures", new JSONArray());
        return new JSONObject().put("account", profile).put("access", access).put("deviceId", session.deviceId);
    }

    /**
     * One queued preference (SyncStore.PreferenceMutation): a player change answers with the
     * player, an account change with the account. The expected revision must be the saved one.
     */
    private JSONObject preference(Session session, JSONObject body) throws Exception {
        Account account = session.account;
        long expected = body.getLong("expectedRevision");
        if (!body.has("playerName")) {
            if (!body.optBoolean("bootstrap") && expected != account.preferencesRevision) {
                throw new Refusal(409, "PREFERENCE_CONFLICT");
            }
            // A device's baseline does not replace preferences the account already has.
            if (body.optBoolean("bootstrap") && account.preferencesRevision > 0) return profileReply(session);
            String theme = body.optString("overlayTheme", account.overlayTheme);
            if (!PlanPolicy.of(account.plan, account.proExpiresAtMs, System.currentTimeMillis()).allowsStyle(theme)) {
                throw new Refusal(403, "BROADCAST_STYLE_REQUIRES_PLUS");
            }
            account.overlayTheme = theme;
            account.flagsEnabled = body.optBoolean("flagsEnabled", account.flagsEnabled);
            account.displayName = body.optString("displayName", account.displayName);
            account.refereeVoice = body.optString("refereeVoice", account.refereeVoice);
            account.preferencesRevision++;
            return profileReply(session);
        }
        String name = body.getString("playerName");
        String key = PlayerStats.key(name);
        JSONObject saved = account.players.get(key);
        if (!body.optBoolean("bootstrap") && expected != (saved == null ? 0 : saved.getLong("revision"))) {
            throw new Refusal(409, "PREFERENCE_CONFLICT");
        }
        boolean deleted = body.optBoolean("playerDeleted", saved != null && saved.getBoolean("deleted"));
        if (saved == null && !deleted) {
            int active = 0;
            for (JSONObject player : account.players.values()) if (!player.getBoolean("deleted")) active++;
            int limit = PlanPolicy.of(account.plan, account.proExpiresAtMs, System.currentTimeMillis()).maxPlayers;
            if (limit >= 0 && active >= limit) throw new Refusal(403, "PLAYER_LIMIT_REACHED");
        }
        String displayName = body.optString("playerDisplayName", saved == null ? name : saved.getString("displayName"));
        TreeSet<String> aliases = new TreeSet<>();
        aliases.add(name);
        aliases.add(displayName);
        JSONArray known = saved == null ? new JSONArray() : saved.getJSONArray("aliases");
        for (int i = 0; i < known.length(); i++) aliases.add(known.getString(i));
        JSONArray sent = body.optJSONArray("playerAliases");
        for (int i = 0; sent != null && i < sent.length(); i++) aliases.add(sent.getString(i));
        boolean registry = body.has("playerDisplayName") || body.has("playerDeleted");
        JSONObject player = new JSONObject().put("name", saved == null ? name : saved.getString("name"))
                .put("countryCode", deleted ? "" : body.optString("countryCode", ""))
                .put("revision", ++account.playerPreferencesRevision).put("displayName", displayName)
                .put("aliases", new JSONArray(aliases)).put("deleted", deleted)
                .put("registryVersion", registry ? 1 : saved == null ? 0 : saved.getInt("registryVersion"))
                .put("mergedInto", "");
        account.players.put(key, player);
        return new JSONObject().put("player", player);
    }

    /**
     * The places of the plan's player allowance: the active players with the earliest revisions,
     * up to the plan's limit.
     */
    private static JSONObject capacity(Account account) throws Exception {
        PlanPolicy plan = PlanPolicy.of(account.plan, account.proExpiresAtMs, System.currentTimeMillis());
        List<JSONObject> active = new ArrayList<>();
        for (JSONObject player : account.players.values()) if (!player.getBoolean("deleted")) active.add(player);
        active.sort((a, b) -> Long.compare(a.optLong("revision"), b.optLong("revision")));
        JSONArray held = new JSONArray();
        for (JSONObject player : active) {
            if (plan.maxPlayers < 0 || held.length() < plan.maxPlayers) held.put(PlayerStats.key(player.getString("name")));
        }
        return new JSONObject().put("plan", plan.tier).put("used", held.length()).put("players", held);
    }

    /**
     * Library visibility of one match: the request must name the heads saved now; the new state
     * gets one head, the SHA-256 of the operation id.
     */
    private static JSONObject visibility(Account account, JSONObject body) throws Exception {
        String key = body.getString("kind") + "/" + body.getString("id");
        JSONObject current = account.library.get(key);
        TreeSet<String> expected = new TreeSet<>();
        JSONArray heads = body.getJSONArray("expectedHeads");
        for (int i = 0; i < heads.length(); i++) expected.add(heads.getString(i));
        TreeSet<String> saved = new TreeSet<>();
        JSONArray savedHeads = current == null ? new JSONArray() : current.getJSONArray("heads");
        for (int i = 0; i < savedHeads.length(); i++) saved.add(savedHeads.getString(i));
        if (!expected.equals(saved)) {
            throw new Refusal(409, "LIBRARY_CONFLICT", current);
        }
        JSONObject entry = new JSONObject().put("kind", body.getString("kind")).put("id", body.getString("id"))
                .put("removed", body.getBoolean("removed"))
                .put("heads", new JSONArray().put(hash(body.getString("operationId"))))
                .put("concurrent", false);
        account.library.put(key, entry);
        return new JSONObject().put("request", entry).put("result", entry);
    }

    /**
     * The account's matches, 50 a page from skip=N, each with its latest state for a summary card.
     * total and latest (the change count) name the list, so a changed list is read afresh.
     */
    private JSONObject matches(Account account, String query) throws Exception {
        List<Map.Entry<String, Match>> all = new ArrayList<>(account.matches.entrySet());
        int skip = query.matches("skip=[0-9]{1,9}") ? Math.min(all.size(), Integer.parseInt(query.substring(5))) : 0;
        int end = Math.min(all.size(), skip + 50);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Match> entry : all.subList(skip, end)) {
            Match match = entry.getValue();
            list.put(new JSONObject().put("id", entry.getKey()).put("revision", match.commands.size() - 1)
                    .put("controllerDeviceId", match.controllerDeviceId)
                    .put("controllerGeneration", match.controllerGeneration)
                    .put("lastEventMs", match.lastEventMs).put("state", match.state)
                    .put("matchOverlayUrl", matchLink(entry.getKey())));
        }
        return new JSONObject().put("total", all.size()).put("latest", Long.toString(account.changes))
                .put("matches", list).put("nextSkip", end < all.size() ? end : JSONObject.NULL);
    }

    /**
     * A guest match of the device saved as sent: every item is replayed with the engine, and the
     * match has no controller until a device takes control. The receipt carries the
     * GuestHistoryDigest of the request and the head of the saved history; the same request again
     * gets the same receipt, another history for the id is a conflict.
     */
    private static JSONObject guestImport(Account account, JSONObject body) throws Exception {
        String matchId = body.getString("matchId");
        UUID.fromString(matchId);
        String digest = GuestHistoryDigest.digest(body);
        Match match = account.matches.get(matchId);
        if (match != null && !digest.equals(match.importDigest)) throw new Refusal(409, "GUEST_HISTORY_CONFLICT");
        if (match == null) {
            JSONArray items = body.getJSONArray("items");
            Match saved = new Match();
            MatchEngine engine;
            try {
                for (int i = 0; i < items.length(); i++) {
                    saved.items.add(items.getJSONObject(i));
                    saved.commands.add(AccountHistoryJson.command(matchId, i, items.getJSONObject(i)));
                }
                if (saved.commands.size() - 1 != body.getLong("localRevision")) throw new IOException("Incomplete.");
                engine = AccountHistory.replay(matchId, saved.commands, body.getLong("localRevision"));
            } catch (Exception invalid) {
                throw new Refusal(400, "INVALID_COMMAND");
            }
            saved.controllerDeviceId = "unclaimed";
            saved.importDigest = digest;
            saved.lastEventMs = saved.commands.get(saved.commands.size() - 1).occurredAtMs;
            saved.state = state(engine, saved.lastEventMs);
            account.matches.put(matchId, saved);
            account.changes++;
            match = saved;
        }
        return new JSONObject().put("matchId", matchId).put("importDigest", digest)
                .put("historyHead", GuestHistoryDigest.digest(new JSONObject().put("items", new JSONArray(match.items))));
    }

    /** One page of a saved match's history items, from after=N (the first item is 0). */
    private static JSONObject history(Account account, String matchId, String query) throws Exception {
        Match match = account.matches.get(matchId);
        if (match == null) throw new Refusal(404, "MATCH_NOT_FOUND");
        int after = query.matches("after=[0-9]{1,9}") ? Integer.parseInt(query.substring(6)) : 0;
        int end = Math.min(match.items.size(), after + 200);
        JSONArray items = new JSONArray();
        for (int i = after; i < end; i++) items.put(match.items.get(i));
        return new JSONObject().put("matchId", matchId).put("revision", match.commands.size() - 1)
                .put("controllerDeviceId", match.controllerDeviceId)
                .put("controllerGeneration", match.controllerGeneration)
                .put("items", items).put("nextAfter", end < match.items.size() ? end : JSONObject.NULL);
    }

    /** Marks the match the device broadcasts; only its controller may. */
    private static JSONObject publish(Session session, String matchId) throws Exception {
        Match match = session.account.matches.get(matchId);
        if (match == null) throw new Refusal(404, "MATCH_NOT_FOUND");
        if (!session.deviceId.equals(match.controllerDeviceId)) {
            throw new Refusal(409, "MATCH_CONTROL_IN_USE", controller(match));
        }
        return new JSONObject().put("published", true).put("matchId", matchId);
    }

    /** The match's controller, sent as error.current when another device controls it. */
    private static JSONObject controller(Match match) throws Exception {
        return new JSONObject().put("controllerDeviceId", match.controllerDeviceId)
                .put("controllerGeneration", match.controllerGeneration);
    }

    /** The public scoreboard link of one match, under the node's public origin. */
    private String matchLink(String matchId) throws Exception {
        return TrustedOrigins.publicOrigin(node) + "/overlay/" + hash("match:" + matchId).substring(0, 43);
    }

    /** Moves control of a saved match of the account to the requesting device. */
    private static JSONObject control(Session session, String matchId) throws Exception {
        Match match = session.account.matches.get(matchId);
        if (match == null) throw new Refusal(404, "MATCH_NOT_FOUND");
        match.controllerDeviceId = session.deviceId;
        match.controllerGeneration++;
        session.account.changes++;
        return new JSONObject().put("controllerDeviceId", match.controllerDeviceId)
                .put("controllerGeneration", match.controllerGeneration)
                .put("revision", match.commands.size() - 1);
    }

    /**
     * Work devices: nothing is ever activated, so a release has nothing to undo and every
     * activation or reservation is refused. No grant is signed here.
     */
    private static JSONObject workDevice(Account account, JSONObject body) throws Exception {
        if ("release".equals(body.optString("action"))) {
            return new JSONObject().put("operationId", body.getString("operationId"));
        }
        throw roleRefusal(account, body.optString("role"), "MASTER_ACTIVATION_REQUIRED");
    }

    /** The plan's code while the account's plan lacks the role, else the activation no grant here gives. */
    private static Refusal roleRefusal(Account account, String role, String activation) {
        PlanPolicy plan = PlanPolicy.of(account.plan, account.proExpiresAtMs, System.currentTimeMillis());
        if (QuotaAccess.REFEREE.equals(role) && !plan.referee) return new Refusal(403, "REFEREE_REQUIRES_PLUS");
        if (QuotaAccess.MARKER.equals(role) && !plan.marker) return new Refusal(403, "MARKER_REQUIRES_PRO");
        return new Refusal(403, activation);
    }

    /** Practice records as PracticeBackup sends and reads them; the plan must include practice. */
    private static JSONObject practice(Account account, String method, JSONObject body, String query)
            throws Exception {
        if (PlanPolicy.of(account.plan, account.proExpiresAtMs, System.currentTimeMillis()).builtInPracticeCount <= 0) {
            throw new Refusal(403, "PRACTICE_UNAVAILABLE");
        }
        JSONObject reply = new JSONObject().put("practiceVersion", 1);
        if ("POST".equals(method)) {
            JSONArray records = body.getJSONArray("records");
            JSONArray acknowledged = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                boolean known = false;
                for (JSONObject saved : account.practice) known |= saved.getString("id").equals(record.getString("id"));
                if (!known) account.practice.add(record);
                acknowledged.put(record.getString("id"));
            }
            return reply.put("acknowledged", acknowledged);
        }
        if (!query.matches("after=[0-9]{1,16}&limit=100")) throw new Refusal(400, "INVALID_REQUEST");
        int after = (int) Math.min(account.practice.size(), Long.parseLong(query.substring(6, query.indexOf('&'))));
        int end = Math.min(account.practice.size(), after + 100);
        return reply.put("records", new JSONArray(account.practice.subList(after, end)))
                .put("nextAfter", end).put("hasMore", end < account.practice.size());
    }

    private JSONObject devices(Session session) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Device> entry : session.account.devices.entrySet()) {
            Device device = entry.getValue();
            list.put(new JSONObject().put("id", entry.getKey()).put("name", device.name)
                    .put("createdAtMs", device.createdAtMs).put("lastSeenAtMs", device.lastSeenAtMs)
                    .put("current", entry.getKey().equals(session.deviceId)).put("activeSessions", 1));
        }
        return new JSONObject().put("accountDevicesVersion", 1).put("deviceRevocationVersion", 1)
                .put("scope", "origin").put("origin", TrustedOrigins.origin(node))
                .put("devices", list).put("nextAfter", JSONObject.NULL);
    }

    /** Closes the sessions of one other device, or of all other devices. */
    private JSONObject revoke(Session session, JSONObject body) throws Exception {
        String deviceId = body.optString("deviceId", "");
        boolean others = body.optBoolean("otherDevices");
        sessions.values().removeIf(open -> open.account == session.account
                && !open.deviceId.equals(session.deviceId) && (others || open.deviceId.equals(deviceId)));
        if (!others) session.account.devices.remove(deviceId);
        return new JSONObject().put("deviceRevocationVersion", 1).put("scope", "origin")
                .put("origin", TrustedOrigins.origin(node)).put("revoked", true);
    }

    /** GET /updates/NAME from the update folder, with a Range of bytes=N- for a resumed download. */
    private void update(HttpExchange exchange, String name) throws IOException {
        File file = updates == null || !name.matches("[A-Za-z0-9._-]+") ? null : new File(updates, name);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = range != null && range.matches("bytes=[0-9]{1,9}-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (start > bytes.length) start = bytes.length;
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, bytes.length - start == 0 ? -1 : bytes.length - start);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes, start, bytes.length - start); }
    }

    /**
     * Applies one uploaded command to the saved match and answers with its receipt. The item is
     * read as AccountHistoryJson reads history, and the whole history is replayed with the engine.
     * A repeated command gets its first receipt again; one on a stale revision is refused.
     */
    private JSONObject command(Session session, String matchId, JSONObject item) throws Exception {
        UUID.fromString(matchId);
        Match match = session.account.matches.get(matchId);
        String commandId = item.getString("commandId");
        if (match != null && match.receipts.containsKey(commandId)) return match.receipts.get(commandId);
        if (match != null && !session.deviceId.equals(match.controllerDeviceId)) {
            throw new Refusal(409, "MATCH_CONTROL_IN_USE", controller(match));
        }
        long revision = match == null ? 0 : match.commands.size();
        boolean create = !item.has("baseRevision");
        if (create != (revision == 0) || !create && item.getLong("baseRevision") != revision - 1) {
            throw new Refusal(409, "CONTROL_CHANGED", match == null ? null : controller(match));
        }
        SyncStore.Command command;
        MatchEngine engine;
        List<SyncStore.Command> commands = new ArrayList<>(match == null ? List.of() : match.commands);
        try {
            command = AccountHistoryJson.command(matchId, revision, item);
            commands.add(command);
            engine = AccountHistory.replay(matchId, commands, revision);
        } catch (Exception invalid) {
            throw new Refusal(400, "INVALID_COMMAND");
        }
        if (match == null) {
            match = new Match();
            match.controllerDeviceId = session.deviceId;
            session.account.matches.put(matchId, match);
        }
        match.items.add(item);
        match.commands.add(command);
        match.state = state(engine, command.occurredAtMs);
        match.lastEventMs = command.occurredAtMs;
        session.account.changes++;
        JSONObject receipt = new JSONObject().put("matchId", matchId).put("revision", revision)
                .put("commandId", commandId).put("state", match.state)
                .put("overlayUrl", "").put("publicApiUrl", "").put("eventsUrl", "")
                .put("matchOverlayUrl", matchLink(matchId));
        match.receipts.put(commandId, receipt);
        return receipt;
    }

    /** The engine's state at the command's time, field by field. */
    private static JSONObject state(MatchEngine engine, long at) throws Exception {
        engine.useClock(() -> at);
        MatchEngine.State state = engine.getState();
        JSONObject json = new JSONObject();
        for (String field : STATE_FIELDS) {
            json.put(field, json(MatchEngine.State.class.getField(field).get(state)));
        }
        return json.put("clockAtMs", at).put("elapsedMatchMillis", engine.elapsedMatchMillis())
                .put("elapsedFrameMillis", engine.elapsedFrameMillis())
                .put("remaining", engine.remainingPoints());
    }

    private static Object json(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                array.put(json(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        return value;
    }

    private static void setPassword(Account account, String password) throws Exception {
        account.salt = new byte[16];
        new SecureRandom().nextBytes(account.salt);
        account.hash = passwordHash(password, account.salt);
        account.passwordChangedAtMs = System.currentTimeMillis();
    }

    private static byte[] passwordHash(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).getEncoded();
    }

    /** Tokens are kept only as their SHA-256. */
    private static String hash(String token) throws Exception {
        return UpdateTransport.hex(MessageDigest.getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.UTF_8)));
    }
}
