/*
 * Samples the `/healthz` endpoint of one or two origins up to three times each and reports on
 * them. The samples run on two daemon worker threads, and each reply is classified into a status.
 * `start` may run once: it validates the origins and arms an 8-second deadline that disconnects
 * every open request. Each worker writes its `Result` into a shared array, and the worker that
 * finishes last stops both executors and hands a `Report` to the consumer, unless `close` was
 * called. The `Report` marks replicas that lag a primary of the same federation as syncing, then
 * recommends the available origin with the lowest median plus half its range.
 */
package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Bounded health sampler for one or two server origins. */
final class ServerHealthProbe implements AutoCloseable {
    /**
     * Outcome for one origin: timed replies out of three, the count of Ready samples, the latency
     * median and spread, and the federation fields taken from the last reply that parsed.
     */
    static final class Result {
        final String origin;
        final String status;
        final int replies;
        final int readySamples;
        final long medianMs;
        final long rangeMs;
        final String federationId;
        final String role;
        final long sequence;
        final boolean autonomous;
        final String peerState;

        /**
         * Leaves `autonomous` false and `peerState` empty.
         */
        Result(String origin, String status, int replies, int readySamples,
               long medianMs, long rangeMs, String federationId, String role,
               long sequence) {
            this(origin, status, replies, readySamples, medianMs, rangeMs,
                federationId, role, sequence, false, "");
        }

        Result(String origin, String status, int replies, int readySamples,
               long medianMs, long rangeMs, String federationId, String role,
               long sequence, boolean autonomous, String peerState) {
            this.origin = origin; this.status = status; this.replies = replies;
            this.readySamples = readySamples; this.medianMs = medianMs;
            this.rangeMs = rangeMs;
            this.federationId = federationId; this.role = role;
            this.sequence = sequence;
            this.autonomous = autonomous; this.peerState = peerState;
        }

        /**
         * Gives for example "Ready · 3/3 · 42 ms", and drops the latency part when no reply was
         * timed.
         */
        String summary() {
            return status + " · " + replies + "/3"
                + (replies > 0 ? " · " + medianMs + " ms" : "");
        }

        /**
         * Needs all three samples Ready and a final status still Ready, so a syncing copy
         * (readySamples 0) is never available.
         */
        boolean available() { return readySamples == 3 && "Ready".equals(status); }

        /**
         * Goes through the shorter constructor, so the copy also loses `autonomous` and
         * `peerState`.
         */
        Result syncing() {
            return new Result(origin, "Syncing", replies, 0, medianMs,
                rangeMs, federationId, role, sequence);
        }
    }

    static final class Report {
        final Result[] results;
        final String recommendedOrigin;

        Report(Result[] results) {
            // Cloned so that replacing entries with syncing copies leaves the caller's array
            // untouched.
            this.results = results.clone();
            // A non-autonomous replica that is behind a primary of the same
            // federation is reported as syncing and cannot be recommended.
            for (int i = 0; i < this.results.length; i++) for (Result source
                : this.results) {
                // Every result is checked against every result, itself included; a result has one
                // role, so the self-check never matches. Example: a replica at sequence 10 and a
                // primary at 12 with the same non-empty federationId turn the replica into
                // Syncing.
                if (!this.results[i].autonomous && "Ready".equals(
                        this.results[i].status) && "replica".equals(
                        this.results[i].role) && "primary".equals(source.role)
                    && !this.results[i].federationId.isEmpty() && this.results[i]
                        .federationId.equals(source.federationId)
                    && source.sequence > this.results[i].sequence) {
                    this.results[i] = this.results[i].syncing();
                }
            }
            // Score is median plus half the range, using integer division: 40 ms with a 30 ms
            // range scores 55 and loses to 50 ms with a 0 ms range. On a tie the earlier origin
            // stays.
            Result best = null;
            for (Result result : this.results) if (result.available()
                && (best == null || result.medianMs + result.rangeMs / 2
                    < best.medianMs + best.rangeMs / 2)) best = result;
            // Empty when no origin is available.
            recommendedOrigin = best == null ? "" : best.origin;
        }
    }

    /**
     * Two threads, so two origins are sampled in parallel; daemon threads don't keep the JVM
     * alive.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "server-health");
        thread.setDaemon(true); return thread;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "server-health-deadline");
        thread.setDaemon(true); return thread;
    });
    /**
     * Shared by the workers, the deadline task and `close`; `disconnect` locks it while iterating,
     * as synchronized sets require.
     */
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<>());
    /**
     * Both flags are written on other threads (`close`, the deadline) and polled by the workers,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean expired;
    private boolean started;

    synchronized void start(Consumer<Report> consumer) {
        start(ServerAccessPolicy.probeOrigins(), consumer);
    }

    synchronized void start(String[] origins, Consumer<Report> consumer) {
        // `started` is set before validation, so a call that throws still uses up the single
        // start.
        if (started) throw new IllegalStateException("Already started");
        started = true;
        if (origins.length < 1 || origins.length > 2) {
            throw new IllegalArgumentException("One or two origins required");
        }
        for (String origin : origins) validate(origin);
        Result[] results = new Result[origins.length];
        AtomicInteger remaining = new AtomicInteger();
        // After 8 s, `expired` stops further attempts and `disconnect` aborts requests in flight;
        // each `sample` still returns a `Result`, so the report is still delivered.
        timer.schedule(() -> { expired = true; disconnect(); }, 8, TimeUnit.SECONDS);
        for (int i = 0; i < origins.length; i++) {
            final int index = i;
            workers.execute(() -> {
                Result result = sample(origins[index]);
                synchronized (results) { results[index] = result; }
                // Only the worker whose increment reaches the origin count builds the `Report`, so
                // the consumer runs at most once, on a worker thread.
                if (remaining.incrementAndGet() == origins.length) {
                    timer.shutdownNow(); workers.shutdown();
                    if (!cancelled) consumer.accept(new Report(results));
                }
            });
        }
    }

    static void validate(String origin) {
        try {
            URI uri = new URI(origin);
            String host = uri.getHost(); boolean loopback = "127.0.0.1".equals(host)
                || "localhost".equals(host) || "10.0.2.2".equals(host);
            if (!("https".equals(uri.getScheme()) || loopback && "http".equals(uri.getScheme()))
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
                throw new IllegalArgumentException("Invalid health origin");
            }
        } catch (URISyntaxException failure) {
            throw new IllegalArgumentException("Invalid health origin");
        }
    }

    private Result sample(String origin) {
        try {
        // A non-empty `TrustedOrigins` node selects that node's endpoint; otherwise the
        // `CloudSync` endpoint is used.
        String endpoint = TrustedOrigins.node(origin).isEmpty()
            ? CloudSync.endpoint(origin) : TrustedOrigins.endpoint(TrustedOrigins.node(origin));
        List<Long> samples = new ArrayList<>();
        String status = "Unavailable"; int ready = 0;
        String id = ""; String role = ""; String peerState = "";
        boolean autonomous = false;
        long sequence = -1;
        // `status` holds the outcome of the last attempt, so a failure on the third try leaves
        // Unavailable even after two Ready replies.
        for (int i = 0; i < 3 && !cancelled && !expired; i++) {
            long start = System.nanoTime(); HttpURLConnection connection = null;
            try {
                URL url = new URL(endpoint + "/healthz");
                connection = (HttpURLConnection)url.openConnection();
                // Registered before any I/O so the deadline or `close` can abort it.
                connections.add(connection);
                connection.setConnectTimeout(1500); connection.setReadTimeout(1500);
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("GET");
                // Checked once more before `getResponseCode`, which performs the actual request.
                if (cancelled || expired) break;
                // Redirects are not followed, so a 3xx, like any non-200, counts as a failed
                // attempt.
                if (connection.getResponseCode() != 200) throw new IOException("Health unavailable");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[2048]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The body is capped at 32768 bytes before each write, and reading also
                        // stops on cancel or expiry.
                        if (cancelled || expired || body.size() + read > 32768)
                            throw new IOException("Health response bounded");
                        body.write(buffer, 0, read);
                    }
                }
                JSONObject data = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                status = classify(data);
                // Latency is recorded only after the body parsed and was classified, and it
                // includes both steps.
                samples.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                id = data.optString("federationId", ""); role = data.optString("federationRole", "");
                sequence = data.optLong("federationConfirmedSequence", -1);
                autonomous = autonomousReady(data);
                peerState = autonomous ? data.optString("federationPeerState", "") : "";
                if ("Ready".equals(status)) ready++;
            } catch (Exception failure) { status = "Unavailable"; }
            finally { if (connection != null) { connections.remove(connection); connection.disconnect(); } }
        }
        // Sorted for the median and range. With two samples [30, 50] the median index 2/2=1 gives
        // 50, and the range is 20.
        Collections.sort(samples);
        // Example: a failed attempt followed by two Ready ones gives ready=2 and a last status of
        // Ready, which becomes Intermittent.
        if ("Ready".equals(status) && ready < 3) status = "Intermittent";
        return new Result(origin, status, samples.size(), ready, samples.isEmpty() ? 0 : samples.get(samples.size() / 2),
            samples.isEmpty() ? 0 : samples.get(samples.size() - 1) - samples.get(0), id, role, sequence,
            autonomous, peerState);
        } catch (Throwable impossible) {
            // Throws the original throwable itself; the return type only lets the call site write
            // `throw`.
            throw rethrowUnchecked(impossible);
        }
    }

    /**
     * The checks run in order: staging gives Preparing, then basic health gives Unavailable, then
     * protocol gives Incompatible, then federation state. A replica on an older federation version
     * is Connecting when its last contact is missing, is later than server time, or is over 15 s
     * old: server 100000 and contact 80000 differ by 20000.
     */
    static String classify(JSONObject data) {
        if (data.optBoolean("federationStaging", false)) return "Preparing";
        if (!data.optBoolean("ok") || !"ready".equals(data.optString("storage"))
            || !"ready".equals(data.optString("engine"))) return "Unavailable";
        if (data.optInt("controllerProtocolVersion") != 2
            || data.optInt("accountProfileVersion") < 1
            || !data.optBoolean("redStrokeCommands")
            || !data.optBoolean("workflow094")) return "Incompatible";
        // `autonomousReady` requires version exactly 2, so a version above 2 always reports
        // Connecting.
        if (data.optInt("federationVersion") >= 2) return autonomousReady(data)
            ? "Ready" : "Connecting";
        if ("replica".equals(data.optString("federationRole"))) {
            long serverTime = data.optLong("serverTimeMs");
            long lastContact = data.optLong("federationLastContactMs");
            if (lastContact <= 0 || serverTime < lastContact
                || serverTime - lastContact > 15_000) return "Connecting";
        }
        return "Ready";
    }

    /**
     * Also fills `Result.autonomous`, which decides whether `peerState` is kept and whether
     * `Report` may downgrade the result.
     */
    static boolean autonomousReady(JSONObject data) {
        return data.optInt("federationVersion") == 2
            && data.optBoolean("autonomousWrites")
            && data.optBoolean("localReady")
            && !data.optBoolean("federationStaging");
    }

    private void disconnect() {
        synchronized (connections) { for (HttpURLConnection connection : connections) connection.disconnect(); }
    }
    /**
     * Setting `cancelled` first ends the sample loops and prevents delivery of the report.
     */
    @Override public void close() { cancelled = true; disconnect(); workers.shutdownNow(); timer.shutdownNow(); }

    /** Rethrows any throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to an erased type parameter is unchecked and has no runtime effect.
        throw (T) thrown;
    }
}
