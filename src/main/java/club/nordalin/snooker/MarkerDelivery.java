package club.nordalin.snooker;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable receipt for one operation sent to one origin: an exact ACK, a mismatch or a failure.
 * errorCode is null when there is no error.
 */
public final class MarkerDelivery {
    public final String origin;
    public final UUID operationId;
    public final String operationSha256;
    public final long localSequence;
    public final long serverSequence;
    public final boolean acknowledged;
    public final String errorCode;
    public final boolean retryable;

    public MarkerDelivery(String origin, UUID operationId, String operationSha256,
                          long localSequence, long serverSequence, boolean acknowledged,
                          String errorCode, boolean retryable) {
        this.origin = origin;
        this.operationId = operationId;
        this.operationSha256 = operationSha256;
        this.localSequence = localSequence;
        this.serverSequence = serverSequence;
        this.acknowledged = acknowledged;
        this.errorCode = errorCode;
        this.retryable = retryable;
    }

    /** True when every field is equal. */
    public boolean same(MarkerDelivery other) {
        return other != null && Objects.equals(origin, other.origin)
                && Objects.equals(operationId, other.operationId)
                && Objects.equals(operationSha256, other.operationSha256)
                && localSequence == other.localSequence && serverSequence == other.serverSequence
                && acknowledged == other.acknowledged && Objects.equals(errorCode, other.errorCode)
                && retryable == other.retryable;
    }
}
