/*
 * Holds an immutable marker observation under edit; each change builds a new MarkerDraft through
 * the constructor, which validates it again. A new draft starts with no outcome, no credited ball,
 * intent OTHER and no flags. outcome sets the result, and build turns a draft that has one into a
 * MarkerObservation. The from methods reopen a saved observation, either in its own context or in
 * a correction context for the same match, assignment and generation.
 */
package club.nordalin.snooker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable draft of a marker observation; every change returns a new instance.
 */
public final class MarkerDraft {
    public final MarkerContext context;
    public final MarkerObservation.Outcome outcome;
    public final MarkerObservation.Intent intent;
    /**
     * Stays 0 while outcome is null.
     */
    public final int creditedBall;
    /**
     * May hold flags before any outcome is chosen, but never LUCK and UNLUCK together.
     */
    public final Set<MarkerObservation.Flag> flags;

    public MarkerDraft(MarkerContext context) {
        this(context, null, 0, MarkerObservation.Intent.OTHER,
                Collections.<MarkerObservation.Flag>emptySet());
    }

    MarkerDraft(MarkerContext context, MarkerObservation.Outcome outcome,
                int creditedBall, MarkerObservation.Intent intent,
                Set<MarkerObservation.Flag> flags) {
        this.context = Objects.requireNonNull(context, "context");
        this.outcome = outcome;
        this.intent = Objects.requireNonNull(intent, "intent");
        this.creditedBall = creditedBall;
        this.flags = MarkerObservation.copyFlags(flags);
        // A complete draft is checked by MarkerObservation.validate. An incomplete one must stay
        // at ball 0 and intent OTHER, without both luck flags.
        if (outcome != null) {
            MarkerObservation.validate(outcome, intent, creditedBall, flags);
        } else if (creditedBall != 0 || intent != MarkerObservation.Intent.OTHER
                || (flags.contains(MarkerObservation.Flag.LUCK)
                && flags.contains(MarkerObservation.Flag.UNLUCK))) {
            throw new IllegalArgumentException("Invalid incomplete draft");
        }
    }

    public MarkerDraft toggle(MarkerObservation.Flag flag) {
        Objects.requireNonNull(flag, "flag");
        EnumSet<MarkerObservation.Flag> next =
                EnumSet.noneOf(MarkerObservation.Flag.class);
        next.addAll(flags);
        // Removing a present flag turns it off. Otherwise it is added, and LUCK and UNLUCK replace
        // each other: toggling UNLUCK on {LUCK} gives {UNLUCK}.
        if (!next.remove(flag)) {
            next.add(flag);
            if (flag == MarkerObservation.Flag.LUCK) {
                next.remove(MarkerObservation.Flag.UNLUCK);
            }
            if (flag == MarkerObservation.Flag.UNLUCK) {
                next.remove(MarkerObservation.Flag.LUCK);
            }
        }
        return new MarkerDraft(context, outcome, creditedBall, intent, next);
    }

    public MarkerDraft outcome(MarkerObservation.Outcome result,
                               int ball, MarkerObservation.Intent shotIntent) {
        // Current flags carry over, so the new outcome must be valid with them or the constructor
        // throws.
        return new MarkerDraft(context, Objects.requireNonNull(result, "result"),
                ball, shotIntent, flags);
    }

    public boolean canCommit() {
        return outcome != null;
    }

    public boolean isEmpty() {
        // Flags alone make a draft non-empty even though canCommit is false.
        return outcome == null && flags.isEmpty();
    }

    public MarkerObservation build(UUID observationId) {
        if (!canCommit()) {
            throw new IllegalStateException("Choose result");
        }
        return new MarkerObservation(observationId, context, outcome, intent,
                creditedBall, flags);
    }

    public static MarkerDraft from(MarkerObservation observation) {
        return new MarkerDraft(observation.context, observation.outcome,
                observation.creditedBall, observation.intent, observation.flags);
    }

    public static MarkerDraft from(MarkerObservation observation,
                                   MarkerContext correctionContext) {
        Objects.requireNonNull(correctionContext, "correctionContext");
        MarkerContext source = observation.context;
        // A correction may change the context only within the same match, assignment and
        // generation; otherwise it throws.
        if (!source.matchId.equals(correctionContext.matchId)
                || !source.assignmentId.equals(correctionContext.assignmentId)
                || source.generation != correctionContext.generation) {
            throw new IllegalArgumentException("Correction assignment mismatch");
        }
        return new MarkerDraft(correctionContext, observation.outcome,
                observation.creditedBall, observation.intent, observation.flags);
    }
}
