/*
 * Builds a fixed statistics snapshot from a marker journal. The constructor copies and checks the
 * review and exclusion ID sets, then walks each journal entry once. It skips retracted, excluded
 * and review-flagged entries and tallies the rest into one 13-slot counter array per side. Those
 * counters are frozen into Side objects made of Rate pairs and plain counts, which are read
 * through side(0) or side(1). Nothing changes after construction, so a changed journal or changed
 * ID sets need a new projection.
 */
package club.nordalin.snooker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Deterministic per-side marker aggregates over the active journal entries. */
public final class MarkerProjection {
	public enum Coverage { UNKNOWN, PARTIAL, DECLARED_COMPLETE }

	public static final class Rate {
		public final long successes;
		public final long failures;
		public final long attempts;

		private Rate(long successes, long failures) {
			this.successes = successes;
			this.failures = failures;
			// attempts is derived only from the two counts, so an outcome that lands in neither
			// slot never adds to the denominator.
			attempts = successes + failures;
		}

		/**
		 * Returns null instead of NaN when nothing was attempted; for example, 3 successes and 1
		 * failure give 75.0.
		 */
		public Double percent() {
			return attempts == 0 ? null : successes * 100.0 / attempts;
		}
	}

	public static final class Side {
		public final Rate pot;
		public final Rate safety;
		public final Rate longPot;
		public final Rate restPot;
		public final long observations;
		public final long plants;
		public final long flukes;
		public final long kicks;
		public final long snookersMade;

		/**
		 * Slot layout of the constructor's counter array: 0–1 pot success and failure, 2–3 safety,
		 * 4–5 long pot, 6–7 rest pot, 8 observations, then 9–12 plants, flukes, kicks and snookers
		 * made.
		 */
		private Side(long[] c) {
			pot = new Rate(c[0], c[1]);
			safety = new Rate(c[2], c[3]);
			longPot = new Rate(c[4], c[5]);
			restPot = new Rate(c[6], c[7]);
			observations = c[8];
			plants = c[9];
			flukes = c[10];
			kicks = c[11];
			snookersMade = c[12];
		}
	}

	public final Coverage coverage;
	public final long activeObservations;
	public final long needsReviewCount;
	public final long excludedAttemptCount;
	public final long retractedCount;
	public final Set<UUID> needsReview;
	public final Set<UUID> excludedAttempts;
	private final Side[] sides;

	public MarkerProjection(MarkerJournal journal, Coverage coverage, Set<UUID> needsReview) {
		this(journal, coverage, needsReview, Collections.emptySet());
	}

	public MarkerProjection(MarkerJournal journal, Coverage coverage, Set<UUID> needsReview,
			Set<UUID> excludedAttempts) {
		this.coverage = Objects.requireNonNull(coverage, "coverage");
		Objects.requireNonNull(needsReview, "needsReview");
		Set<UUID> review = new HashSet<>();
		// Copies into a fresh set and rejects null IDs, so the caller's set can change later
		// without affecting this projection.
		for (UUID id : needsReview) review.add(Objects.requireNonNull(id, "review ID"));
		this.needsReview = Collections.unmodifiableSet(review);
		Set<UUID> excluded = new HashSet<>();
		for (UUID id : Objects.requireNonNull(excludedAttempts, "excludedAttempts")) {
			Objects.requireNonNull(id, "excluded ID");
			// An ID may appear in at most one of the two sets; the review set is already complete
			// when this check runs.
			if (review.contains(id)) {
				throw new IllegalArgumentException("One observation cannot have two dispositions");
			}
			excluded.add(id);
		}
		this.excludedAttempts = Collections.unmodifiableSet(excluded);

		long[][] counters = new long[2][13];
		long active = 0;
		long reviewCount = 0;
		long excludedCount = 0;
		long retracted = 0;
		for (Map.Entry<UUID, MarkerJournal.Entry> item : journal.entries().entrySet()) {
			MarkerJournal.Entry entry = item.getValue();
			// Retracted entries are counted but are not active, so they are left out of
			// activeObservations.
			if (entry.retracted) {
				retracted++;
				continue;
			}
			active++;
			// Excluded and review-flagged entries still count as active but add nothing to the
			// side counters; exclusion is checked first.
			if (excluded.contains(item.getKey())) {
				excludedCount++;
				continue;
			}
			if (review.contains(item.getKey())) {
				reviewCount++;
				continue;
			}
			MarkerObservation observation = entry.observation;
			// The side index from the observation's context indexes the array directly, so a value
			// other than 0 or 1 throws ArrayIndexOutOfBoundsException.
			long[] c = counters[observation.context.side];
			c[8]++;
			boolean pot = observation.outcome == MarkerObservation.Outcome.POT;
			boolean miss = observation.outcome == MarkerObservation.Outcome.MISS;
			boolean foul = observation.outcome == MarkerObservation.Outcome.FOUL;
			boolean escape = observation.flags.contains(MarkerObservation.Flag.SNOOKER_ESCAPE);
			// A foul on an attacking shot is a pot failure unless it carries SNOOKER_ESCAPE, so
			// FOUL with ATTACK and SNOOKER_ESCAPE adds to no pot slot; the long and rest tallies
			// below count such a foul regardless of that flag.
			boolean missedAttack = foul && observation.intent == MarkerObservation.Intent.ATTACK;
			if (pot) c[0]++;
			else if (miss || (missedAttack && !escape)) c[1]++;
			if (observation.outcome == MarkerObservation.Outcome.SAFETY_GOOD) c[2]++;
			else if (observation.outcome == MarkerObservation.Outcome.SAFETY_BAD
					|| (foul && observation.intent == MarkerObservation.Intent.SAFETY && !escape)) c[3]++;
			if (observation.flags.contains(MarkerObservation.Flag.LONG)) {
				if (pot) c[4]++;
				else if (miss || missedAttack) c[5]++;
			}
			if (observation.flags.contains(MarkerObservation.Flag.REST)) {
				if (pot) c[6]++;
				else if (miss || missedAttack) c[7]++;
			}
			// Plants count only on a pot, while flukes, kicks and snookers made count for any
			// outcome.
			if (pot && observation.flags.contains(MarkerObservation.Flag.PLANT)) c[9]++;
			if (observation.flags.contains(MarkerObservation.Flag.FLUKE)) c[10]++;
			if (observation.flags.contains(MarkerObservation.Flag.KICK)) c[11]++;
			if (observation.flags.contains(MarkerObservation.Flag.SNOOKER_MADE)) c[12]++;
		}
		sides = new Side[] { new Side(counters[0]), new Side(counters[1]) };
		activeObservations = active;
		needsReviewCount = reviewCount;
		excludedAttemptCount = excludedCount;
		retractedCount = retracted;
	}

	public Side side(int side) {
		if (side != 0 && side != 1) throw new IllegalArgumentException("Invalid side");
		return sides[side];
	}
}
