/*
 * Sends the phone remote's JSON requests to a fixed set of remote-session routes on the
 * credential's server and turns rejections into user-facing messages. Each request checks the
 * route, the body and the credential. It then opens an HttpURLConnection to
 * TrustedOrigins.endpoint(node) plus the path and reads a size-capped response. It rechecks
 * cancellation and the credential before parsing, then either throws Failure or checks
 * remoteVersion and nodeId. A Cancellation can be shared with another thread; it holds at most one
 * pending connection and disconnects it on cancel.
 */
package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Narrow phone-only remote client. It has no access to other server APIs. */
public class PhoneRemoteTransport {
  /**
   * Carries the HTTP status and the server error code. message checks 401 before any code, so a
   * 401 always asks to sign in again. Specific codes come next, then 404 or REMOTE_CLOSED, 429 and
   * 5xx.
   */
  public static final class Failure extends IOException {
    public final int status; public final String code;
    Failure(int status, String code) { super(message(status, code)); this.status = status; this.code = code; }
    private static String message(int s, String code) {
      if (s == 401) return "Sign in again on this server to connect the remote.";
      if ("REMOTE_WAIT_FOR_ACK".equals(code)) return "Waiting for the controlling device. Do not repeat the input.";
      if ("REMOTE_MASTER_OFFLINE".equals(code)) return "The controlling device is disconnected.";
      if ("REMOTE_CONTEXT_CHANGED".equals(code)) return "The match controls changed. Check the controlling device.";
      if (s == 404 || "REMOTE_CLOSED".equals(code)) return "Scan a new referee remote QR code.";
      if (s == 429) return "Please wait before trying again.";
      if (s >= 500) return "The remote connection is unavailable.";
      // When built by request, code has already been limited to upper-case letters, digits and
      // underscores.
      return "Remote input was not accepted (" + code + ").";
    }
  }
  /** Owner-local cancellation handle; a pending read is aborted immediately by disconnect(). */
  public static final class Cancellation {
    private HttpURLConnection connection; private boolean cancelled;
    /**
     * The flag is set before disconnecting. A request not yet bound then fails in bind, and one
     * already bound has its blocking read aborted.
     */
    public synchronized void cancel() { cancelled = true; if (connection != null) connection.disconnect(); }
    public synchronized boolean isCancelled() { return cancelled; }
    /**
     * One handle serves one request at a time, so binding after cancel, or while another
     * connection is held, throws.
     */
    synchronized void bind(HttpURLConnection value) throws IOException {
      if (cancelled) throw new IOException("Remote request cancelled.");
      if (connection != null) throw new IOException("Remote request is already pending.");
      connection = value;
    }
    /**
     * Compared by identity so a finishing request cannot clear a connection bound by a later
     * request.
     */
    synchronized void clear(HttpURLConnection value) { if (connection == value) connection = null; }
  }
  /**
   * Matches lowercase hex only, with a version digit of 1 to 8 and a variant of 8, 9, a or b;
   * upper-case IDs fail the route check.
   */
  private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
  private final MarkerTransport.Authorization authorization;
  private final long versionCode;
  public PhoneRemoteTransport(MarkerTransport.Authorization authorization, long versionCode) {
    if (authorization == null || versionCode <= 0) throw new IllegalArgumentException("Remote authorization required.");
    this.authorization = authorization; this.versionCode = versionCode;
  }
  /**
   * String.matches requires the whole path to match, so extra segments or query strings fail,
   * except on the poll route.
   */
  public static boolean allowed(String method, String path) {
    if (method == null || path == null) return false;
    if ("POST".equals(method))
      return path.matches("/v1/remote/(invites|claim)") || path.matches("/v1/remote/sessions/" + UUID + "/(heartbeat|intents|ack|disconnect|presence|renew)");
    if ("GET".equals(method) && path.matches("/v1/remote/sessions/" + UUID + "/receipts/" + UUID))
      return true;
    // The query must list after before waitMs. For example, "?after=12&waitMs=25000" passes, while
    // "waitMs=30000" fails the bound below.
    if ("GET".equals(method) && path.matches("/v1/remote/sessions/" + UUID + "/poll\\?after=[0-9]{1,16}&waitMs=[0-9]{1,5}")) {
      try {
      long after = Long.parseLong(path.substring(path.indexOf("?after=") + 7, path.indexOf("&waitMs=")));
      int wait = Integer.parseInt(path.substring(path.indexOf("&waitMs=") + 8));
      // Capping the wait at 25000 ms keeps a long poll under the 30-second read timeout set for
      // GET.
      return after <= 9007199254740991L && wait <= 25_000;
      } catch (NumberFormatException ignored) { return false; }
    }
    return false;
  }
  /**
   * Resolves the node's current credential and refuses one that belongs to a different node.
   */
  public JSONObject request(String node, String method, String path, JSONObject body) throws Exception {
    MarkerTransport.Credential credential = authorization.current(node);
    if (credential == null || !node.equals(credential.node)) throw new IOException("Sign in on the invitation server.");
    return request(credential, method, path, body, null);
  }
  public JSONObject request(MarkerTransport.Credential credential, String method,
      String path, JSONObject body) throws Exception {
    return request(credential, method, path, body, null);
  }
  public JSONObject request(MarkerTransport.Credential credential, String method,
      String path, JSONObject body, Cancellation cancellation) throws Exception {
    // GET must carry no body and POST must carry one.
    if (!allowed(method, path) || ("GET".equals(method) && body != null) ||
        ("POST".equals(method) && body == null)) throw new IllegalArgumentException("Invalid remote route.");
    // Currency is checked here before any I/O and again after the response is read.
    if (credential == null || !authorization.stillCurrent(credential))
      throw new IOException("Sign in on the invitation server.");
    byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    // The limit applies to UTF-8 bytes, so multibyte characters count more than once.
    if (payload != null && payload.length > 4096) throw new IOException("Remote input is too large.");
    HttpURLConnection c = (HttpURLConnection) new URL(TrustedOrigins.endpoint(credential.node) + path).openConnection();
    // Redirects are not followed, and any 3xx is rejected below, so the Authorization header stays
    // with the endpoint host.
    c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(4000);
    // GET is only the poll or receipt route, and the poll may wait up to 25 s, so it gets the
    // longer timeout.
    c.setReadTimeout("GET".equals(method) ? 30_000 : 5000);
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("Authorization", credential.authorizationHeader());
    c.setRequestProperty("X-App-Version-Code", Long.toString(versionCode));
    int status;
    InputStream in;
    try {
      // Binding inside the try means finally still clears the handle and disconnects if bind
      // throws.
      if (cancellation != null) cancellation.bind(c);
      if (payload != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        c.setFixedLengthStreamingMode(payload.length); try (OutputStream out = c.getOutputStream()) { out.write(payload); } }
      status = c.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException("Remote redirects are not allowed.");
      in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (in != null) try (InputStream stream = in) {
        byte[] buffer = new byte[4096]; int read;
        while ((read = stream.read(buffer)) != -1) {
          // Checked before each write, so the buffer never exceeds 32 KiB.
          if (bytes.size() + read > 32 * 1024) throw new IOException("Remote response is too large.");
          bytes.write(buffer, 0, read);
        }
      }
      // A cancel during the read either surfaces as an IOException from read or is caught here
      // after the read completes.
      if (cancellation != null && cancellation.isCancelled()) throw new IOException("Remote request cancelled.");
      // A sign-out or account switch during a long poll discards the response rather than
      // returning it.
      if (!authorization.stillCurrent(credential)) throw new IOException("The account session changed. Check the controlling device.");
      JSONObject response;
      // Any non-JSON body, including an empty one, becomes the same invalid-response error.
      try { response = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)); }
      catch (Exception ignored) { throw new IOException("Invalid remote server response."); }
      if (status < 200 || status >= 300) {
        JSONObject error = response.optJSONObject("error");
        String code = error == null ? "REMOTE_REJECTED" : error.optString("code", "REMOTE_REJECTED");
        // A code with lower-case letters or other characters, such as "remote_closed", is replaced
        // by REMOTE_REJECTED.
        throw new Failure(status, code.matches("[A-Z0-9_]{1,64}") ? code : "REMOTE_REJECTED");
      }
      // optInt gives 0 when remoteVersion is missing, so such responses are rejected. nodeId is
      // optional, but when present it must match the credential's node.
      if (response.optInt("remoteVersion") != 1 || (response.has("nodeId") &&
          !credential.node.equals(response.optString("nodeId")))) throw new IOException("Update this server before connecting a phone remote.");
      return response;
    } finally { if (cancellation != null) cancellation.clear(c); c.disconnect(); }
  }
}
