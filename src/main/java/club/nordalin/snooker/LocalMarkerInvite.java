/*
 * Holds a pairing secret plus match, assignment and generation for a Bluetooth marker handoff, and
 * converts it to and from two text forms. Both create and parse first build a LocalRefereeInvite
 * carrying service, session and key, then wrap it with validated ids; if wrapping fails, that
 * capability is closed before the error escapes. qrText and webText share one field string, and
 * parse accepts what they produce, read from the query or from the fragment. close releases the
 * held capability, and each local key array read here is zeroed after use.
 */
package club.nordalin.snooker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/// Pairing capability for a match-specific Bluetooth marker handoff.
public final class LocalMarkerInvite implements AutoCloseable {
	private final LocalRefereeInvite capability;
	public final UUID serviceUuid;
	public final String sessionId;
	public final String matchId;
	public final String assignmentId;
	public final long generation;

	private LocalMarkerInvite(
		LocalRefereeInvite capability,
		String matchId,
		String assignmentId,
		long generation
	) {
		// Ids are stored as the string form of what LocalRefereeInvite.uuid returns, so emitted
		// text uses that form rather than the caller's spelling.
		this.matchId = LocalRefereeInvite.uuid(matchId).toString();
		this.assignmentId = LocalRefereeInvite.uuid(assignmentId).toString();
		// Only 1 through 9_007_199_254_740_991 is accepted; zero, negatives and larger values
		// throw, which parse turns into its single generic error.
		if (generation < 1 || generation > 9_007_199_254_740_991L) throw invalid();
		this.generation = generation;
		this.capability = capability;
		serviceUuid = capability.serviceUuid;
		sessionId = capability.sessionId;
	}

	public static LocalMarkerInvite create(
		UUID serviceUuid,
		String matchId,
		String assignmentId,
		long generation
	) {
		LocalRefereeInvite capability = LocalRefereeInvite.create(serviceUuid);
		try {
			return new LocalMarkerInvite(capability, matchId, assignmentId, generation);
		} catch (RuntimeException error) {
			// The capability already exists here, so it is closed when the id or generation checks
			// fail, and the original exception is then rethrown unchanged.
			capability.close();
			throw error;
		}
	}

	/// Accepts the web link (fields in the fragment) or the app QR form (fields in the query).
	public static LocalMarkerInvite parse(String value) {
		// Null, text longer than 1024 chars, or text with leading or trailing whitespace is
		// rejected before any URI parsing.
		if (value == null || value.length() > 1024 || !value.equals(value.trim())) {
			throw invalid();
		}
		try {
			URI uri = new URI(value);
			// Exactly one shape must match: the https form needs a fragment and no query, and the
			// custom-scheme form needs the reverse.
			boolean web = "https".equals(uri.getScheme())
				&& "scoreboard.example".equals(uri.getRawAuthority())
				&& "/marker/local".equals(uri.getRawPath())
				&& uri.getRawQuery() == null
				&& uri.getRawFragment() != null;
			boolean qrPayload = "snookernetwork".equals(uri.getScheme())
				&& "marker".equals(uri.getRawAuthority())
				&& "/local".equals(uri.getRawPath())
				&& uri.getRawFragment() == null
				&& uri.getRawQuery() != null;
			if (!web && !qrPayload) throw invalid();
			Map<String, String> fields = new LinkedHashMap<>();
			String payload = web ? uri.getRawFragment() : uri.getRawQuery();
			// The -1 limit keeps empty pieces, so "a=&b=1" gives a an empty value, while a
			// trailing & yields an empty pair that fails the two-part check; "a=b=c" splits into
			// three parts and is rejected, as is any repeated name.
			for (String pair : payload.split("&", -1)) {
				String[] entry = pair.split("=", -1);
				if (entry.length != 2 || fields.put(entry[0], entry[1]) != null) {
					throw invalid();
				}
			}
			// Eight names are expected, the same ones fields() writes: v, transport, service,
			// session, secret, match, assignment and generation.
			if (fields.size() != 8 || !"1".equals(fields.get("v"))
				|| !"ble".equals(fields.get("transport"))) {
				throw invalid();
			}
			String encodedSecret = fields.get("secret");
			String encodedGeneration = fields.get("generation");
			// 43 url-safe chars carry 258 bits, enough for 32 bytes; the generation pattern allows
			// at most 16 digits with no leading zero, so Long.parseLong cannot overflow and the
			// constructor's range check rejects the rest.
			if (encodedSecret == null || !encodedSecret.matches("[A-Za-z0-9_-]{43}")
				|| encodedGeneration == null
				|| !encodedGeneration.matches("[1-9][0-9]{0,15}")) {
				throw invalid();
			}
			byte[] secret = Base64.getUrlDecoder().decode(encodedSecret);
			try {
				LocalRefereeInvite capability = null;
				try {
					// Re-encoding must reproduce the input exactly, which rejects strings whose
					// last char sets bits beyond the 256 that are used.
					if (secret.length != 32 || !Base64.getUrlEncoder()
						.withoutPadding().encodeToString(secret).equals(encodedSecret)) {
						throw invalid();
					}
					capability = new LocalRefereeInvite(
						LocalRefereeInvite.uuid(fields.get("service")),
						fields.get("session"),
						secret
					);
					return new LocalMarkerInvite(
						capability,
						fields.get("match"),
						fields.get("assignment"),
						Long.parseLong(encodedGeneration)
					);
				} catch (RuntimeException error) {
					// Any failure in this block, including the constructor's range errors, becomes
					// the generic error after a partly built capability is closed.
					if (capability != null) capability.close();
					throw invalid();
				}
			} finally {
				// Runs on success and on every failure path alike.
				Arrays.fill(secret, (byte) 0);
			}
		} catch (URISyntaxException error) {
			throw invalid();
		}
	}

	/**
	 * Returns a new LocalRefereeInvite built from the same service, session and key, separate from
	 * the one that close releases.
	 */
	LocalRefereeInvite pairing() {
		byte[] key = capability.key();
		try {
			return new LocalRefereeInvite(serviceUuid, sessionId, key);
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	String domain() {
		return "scoreboard.example/marker/ble/v1/" + matchId + "/" + assignmentId
			+ "/" + generation + "/";
	}

	/**
	 * Names appear in the order parse expects; the key is written as base64url without padding, 43
	 * chars for 32 bytes.
	 */
	private String fields() {
		byte[] key = capability.key();
		try {
			return "v=1&transport=ble&service=" + serviceUuid + "&session=" + sessionId
				+ "&secret=" + java.util.Base64.getUrlEncoder().withoutPadding()
					.encodeToString(key)
				+ "&match=" + matchId + "&assignment=" + assignmentId
				+ "&generation=" + generation;
		} finally {
			Arrays.fill(key, (byte) 0);
		}
	}

	/**
	 * Leaves out the secret so that logging an invite does not print it.
	 */
	@Override
	public String toString() { return "LocalMarkerInvite(BLE, credential hidden)"; }

	public String qrText() { return "snookernetwork://marker/local?" + fields(); }

	public String webText() { return "https://scoreboard.example/marker/local#" + fields(); }

	@Override
	public void close() { capability.close(); }

	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("Scan a local marker invitation.");
	}
}
