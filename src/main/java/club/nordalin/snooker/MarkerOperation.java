/*
 * Describes one versioned change to an observation: adding it, replacing it, or retracting it. The
 * constructor rejects version numbers and payloads that do not fit the operation type.
 * canonicalJson fixes the field order and a schema version, and sha256 hashes that text, so equal
 * operations produce equal digests.
 */
package club.nordalin.snooker;

import java.util.Objects;
import java.util.UUID;

public final class MarkerOperation {
    public enum Type { ADD, REPLACE, RETRACT }

    public final UUID operationId;
    public final Type type;
    public final UUID observationId;
    public final MarkerContext context;
    public final long expectedVersion;
    public final MarkerObservation observation;

    public MarkerOperation(UUID operationId, Type type, UUID observationId, long expectedVersion,
                           MarkerContext context, MarkerObservation observation) {
        this.operationId = Objects.requireNonNull(operationId, "operationId");
        this.type = Objects.requireNonNull(type, "type");
        this.observationId = Objects.requireNonNull(observationId, "observationId");
        this.context = Objects.requireNonNull(context, "context");
        // ADD must expect version 0, while REPLACE and RETRACT must expect a positive version. All
        // values are capped at 2^53−1, the largest integer a double holds exactly.
        if ((type == Type.ADD ? expectedVersion != 0L : expectedVersion <= 0L)
                || expectedVersion > 9007199254740991L) {
            throw new IllegalArgumentException("Invalid expectedVersion");
        }
        // A retraction carries only the observation id. An add or replace must carry an
        // observation whose id and context match the operation's own.
        if (type == Type.RETRACT) {
            if (observation != null) throw new IllegalArgumentException("Retraction has no observation payload");
        } else if (observation == null || !observationId.equals(observation.id) || !context.equals(observation.context)) {
            throw new IllegalArgumentException("Observation/context mismatch");
        }
        this.expectedVersion = expectedVersion;
        this.observation = observation;
    }

    public String canonicalJson() {
        // A retraction's missing observation is written as a JSON null literal, so the key is
        // always present.
        return "{\"schemaVersion\":1,\"operationId\":" + MarkerCodec.quote(operationId.toString())
                + ",\"type\":" + MarkerCodec.quote(type.name())
                + ",\"observationId\":" + MarkerCodec.quote(observationId.toString())
                + ",\"expectedVersion\":" + expectedVersion
                + ",\"context\":" + context.canonicalJson()
                + ",\"observation\":" + (observation == null ? "null" : observation.canonicalJson()) + "}";
    }

    /**
     * The hash covers the whole canonical text, schema version included.
     */
    public String sha256() { return MarkerCodec.sha256(canonicalJson()); }
}
