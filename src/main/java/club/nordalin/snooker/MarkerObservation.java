/*
 * Holds one immutable marker observation of a shot: its id, context, outcome, intent, credited
 * ball and flags. The constructor checks the non-null fields, runs validate on the combination of
 * values, and only then stores a read-only copy of the flags. canonicalJson writes the fields in a
 * fixed order with the flag names sorted, so observations with equal values serialize identically.
 */
package club.nordalin.snooker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class MarkerObservation {
    public final UUID id;
    public final MarkerContext context;
    public final Outcome outcome;
    public final Intent intent;
    public final int creditedBall;
    public final Set<Flag> flags;

    public MarkerObservation(UUID id, MarkerContext context, Outcome outcome, Intent intent,
                             int creditedBall, Set<Flag> flags) {
        this.id = Objects.requireNonNull(id, "id");
        this.context = Objects.requireNonNull(context, "context");
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        this.intent = Objects.requireNonNull(intent, "intent");
        // Validation runs before any field that depends on it is assigned, so an invalid
        // combination never produces an instance.
        validate(outcome, intent, creditedBall, flags);
        this.creditedBall = creditedBall;
        this.flags = copyFlags(flags);
    }

    /**
     * The EnumSet copy cuts the link to the caller's set, and the unmodifiable wrapper keeps the
     * public field read-only.
     */
    static Set<Flag> copyFlags(Set<Flag> input) {
        Objects.requireNonNull(input, "flags");
        EnumSet<Flag> copy = EnumSet.noneOf(Flag.class);
        copy.addAll(input);
        return Collections.unmodifiableSet(copy);
    }

    static void validate(Outcome outcome, Intent intent, int creditedBall, Set<Flag> flags) {
        if (outcome == null || intent == null) throw new IllegalArgumentException("Result required");
        // A pot must credit a ball from 1 to 7, and every other outcome must credit 0; for
        // example, MISS with ball 3 is rejected.
        if (outcome == Outcome.POT ? creditedBall < 1 || creditedBall > 7 : creditedBall != 0) {
            throw new IllegalArgumentException("Invalid credited ball");
        }
        // Only fouls may record ATTACK or SAFETY intent; every other outcome must use OTHER.
        if (outcome != Outcome.FOUL && intent != Intent.OTHER) throw new IllegalArgumentException("Intent belongs to foul");
        Objects.requireNonNull(flags, "flags");
        // LUCK and UNLUCK are mutually exclusive. The null check on each element runs after this
        // test.
        if (flags.contains(Flag.LUCK) && flags.contains(Flag.UNLUCK)) throw new IllegalArgumentException("Luck and unluck conflict");
        for (Flag flag : flags) Objects.requireNonNull(flag, "flag");
    }

    public String canonicalJson() {
        // A TreeSet sorts the names alphabetically, so {UNLUCK, KICK} always serializes as
        // ["KICK","UNLUCK"] whatever order the set iterates in.
        TreeSet<String> names = new TreeSet<>();
        for (Flag flag : flags) names.add(flag.name());
        StringBuilder f = new StringBuilder("[");
        for (String name : names) { if (f.length() > 1) f.append(','); f.append(MarkerCodec.quote(name)); }
        f.append(']');
        return "{\"id\":" + MarkerCodec.quote(id.toString()) + ",\"context\":" + context.canonicalJson()
                + ",\"outcome\":" + MarkerCodec.quote(outcome.name())
                + ",\"intent\":" + MarkerCodec.quote(intent.name())
                + ",\"creditedBall\":" + creditedBall + ",\"flags\":" + f + "}";
    }

    public enum Outcome { POT, MISS, SAFETY_GOOD, SAFETY_BAD, FOUL }
    public enum Intent { ATTACK, SAFETY, OTHER }
    public enum Flag {
        LONG, REST, SPLIT, PLANT, FLUKE, KICK, UNDER_PRESSURE, LUCK, UNLUCK,
        SNOOKER_MADE, SNOOKER_ESCAPE
    }
}
