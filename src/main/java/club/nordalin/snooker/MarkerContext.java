package club.nordalin.snooker;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable anchor of a marker entry: the assignment, its local sequence and side, and the
 * referee frame, revision and hash it refers to. commandId may be null.
 */
public final class MarkerContext {
    public final UUID matchId;
    public final UUID assignmentId;
    public final long generation;
    public final long localSequence;
    public final int side;
    public final String frameInstanceId;
    public final long refereeRevision;
    public final String refereeHash;
    public final UUID commandId;

    public MarkerContext(UUID matchId, UUID assignmentId, long generation, long localSequence,
                         int side, String frameInstanceId, long refereeRevision,
                         String refereeHash, UUID commandId) {
        this.matchId = matchId;
        this.assignmentId = assignmentId;
        this.generation = generation;
        this.localSequence = localSequence;
        this.side = side;
        this.frameInstanceId = frameInstanceId;
        this.refereeRevision = refereeRevision;
        this.refereeHash = refereeHash;
        this.commandId = commandId;
    }

    /**
     * The keys MarkerWire.context reads, in constructor order, with commandId always present (null
     * when absent). Key order is fixed because this text is hashed.
     */
    public String canonicalJson() {
        return "{\"matchId\":" + MarkerCodec.quote(matchId.toString())
                + ",\"assignmentId\":" + MarkerCodec.quote(assignmentId.toString())
                + ",\"generation\":" + generation + ",\"localSequence\":" + localSequence
                + ",\"side\":" + side + ",\"frameInstanceId\":" + MarkerCodec.quote(frameInstanceId)
                + ",\"refereeRevision\":" + refereeRevision
                + ",\"refereeHash\":" + MarkerCodec.quote(refereeHash)
                + ",\"commandId\":" + (commandId == null ? "null" : MarkerCodec.quote(commandId.toString()))
                + "}";
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof MarkerContext)) return false;
        MarkerContext that = (MarkerContext) other;
        return Objects.equals(matchId, that.matchId) && Objects.equals(assignmentId, that.assignmentId)
                && generation == that.generation && localSequence == that.localSequence
                && side == that.side && Objects.equals(frameInstanceId, that.frameInstanceId)
                && refereeRevision == that.refereeRevision && Objects.equals(refereeHash, that.refereeHash)
                && Objects.equals(commandId, that.commandId);
    }

    @Override public int hashCode() {
        return Objects.hash(matchId, assignmentId, generation, localSequence, side, frameInstanceId,
                refereeRevision, refereeHash, commandId);
    }
}
