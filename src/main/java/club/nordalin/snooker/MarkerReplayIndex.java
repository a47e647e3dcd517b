/*
 * Replays referee commands through a MatchEngine and records, for each command sequence, which
 * frame attempt and side the match was in, so marker observations tied to a sequence can be judged
 * later. The constructor seeds sequence 0 from the create command, and append must then receive 1,
 * 2, 3 and so on. append tracks engine undo checkpoints by identity, restores the frame-attempt
 * map on UNDO and marks undone commands. assess and matchesAnchorIdentity compare a stored anchor
 * with a caller's hash and frame ID, and frameAnchors lists the newest surviving anchor per active
 * frame. Any exception in append makes the index permanently invalid.
 */
package club.nordalin.snooker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Current replay-derived state for marker provenance. Its replay engine supplies the frame and side
 * facts used for review anchors.
 */
public final class MarkerReplayIndex {
	public enum Disposition { VALID, NEEDS_REVIEW, EXCLUDED_ATTEMPT, UNKNOWN }

	public static final class FrameAnchor {
		public final int frameNumber;
		public final String frameInstanceId;
		public final String status;
		public final long refereeRevision;
		public final String refereeHash;
		public final UUID commandId;
		public final int side;

		private FrameAnchor(int frameNumber, String frameInstanceId, String status, long refereeRevision,
				Anchor anchor) {
			this.frameNumber = frameNumber;
			this.frameInstanceId = frameInstanceId;
			this.status = status;
			this.refereeRevision = refereeRevision;
			refereeHash = anchor.hash;
			commandId = anchor.command;
			side = anchor.side;
		}
	}

	/**
	 * stateBasis is the command that created the engine checkpoint current after this command, or
	 * createId when none exists, so an undo of that command also makes this anchor suspect.
	 */
	private static final class Anchor {
		final UUID command;
		final UUID stateBasis;
		final String hash;
		final String frame;
		final int frameNumber;
		final int side;

		Anchor(UUID command, UUID stateBasis, String hash, String frame, int frameNumber, int side) {
			this.command = command;
			this.stateBasis = stateBasis;
			this.hash = hash;
			this.frame = frame;
			this.frameNumber = frameNumber;
			this.side = side;
		}
	}

	private static final class Checkpoint {
		final UUID command;
		final Map<Integer, String> attempts;

		/**
		 * The attempts map is copied so that later changes to the live map don't alter the
		 * snapshot an UNDO restores.
		 */
		Checkpoint(UUID command, Map<Integer, String> attempts) {
			this.command = command;
			this.attempts = new LinkedHashMap<>(attempts);
		}
	}

	private final UUID createId;
	private long revision;
	private MatchEngine replay;
	private boolean valid = true;
	/**
	 * Maps frame number to the attempt ID, which is the string form of the command that started
	 * that attempt; the create command seeds the first frame.
	 */
	private final Map<Integer, String> attempts = new LinkedHashMap<>();
	/**
	 * Engine checkpoint objects are matched by reference, not equals; checkpointOrder keeps them
	 * oldest first so UNDO can pop the newest one.
	 */
	private final Map<Object, Checkpoint> checkpoints = new IdentityHashMap<>();
	private final ArrayDeque<Object> checkpointOrder = new ArrayDeque<>();
	private final Map<Long, Anchor> anchors = new HashMap<>();
	/**
	 * Holds every command seen so far with whether it was undone, and also lets append reject a
	 * repeated command ID.
	 */
	private final Map<UUID, Boolean> undone = new HashMap<>();

	public MarkerReplayIndex(UUID createId, String createHash, String[][] names, MatchEngine.Mode mode,
			MatchEngine.Format format, int frameGoal, int safetyMinutes, int safetyExtensionSeconds,
			long randomSeed, int deciderFrameGoal, int[] interval, boolean legacyCreate) {
		checkIdentity(createId, createHash);
		this.createId = createId;
		// The legacy path uses only the first name of each side.
		replay = legacyCreate
				? MatchCommands.createLegacy(new String[] { names[0][0], names[1][0] }, frameGoal,
						safetyMinutes, safetyExtensionSeconds, randomSeed)
				: MatchCommands.create(names, mode, format, frameGoal, safetyMinutes,
						safetyExtensionSeconds, randomSeed, deciderFrameGoal, interval);
		MatchEngine.State state = replay.getState();
		attempts.put(state.frameNumber, createId.toString());
		// Sequence 0 anchors the create command, which is also its own state basis.
		anchors.put(0L, new Anchor(createId, createId, createHash, createId.toString(), state.frameNumber,
				state.currentPlayer));
		undone.put(createId, false);
	}

	public synchronized void append(long sequence, UUID refereeCommand, String hash, String type,
			Object[] arguments, long timestampMilliseconds) {
		if (!valid) throw new IllegalStateException("Marker replay requires reconstruction.");
		checkIdentity(refereeCommand, hash);
		// Only revision+1 is accepted (revision 5 takes only 6), and no previously seen command
		// ID, createId included, may return.
		if (sequence != revision + 1 || undone.containsKey(refereeCommand)) {
			throw new IllegalArgumentException("Noncontiguous marker replay.");
		}
		MatchEngine.State before = replay.getState();
		Object beforeId = replay.markerReplayCheckpointIdentity();
		Checkpoint origin = checkpoints.get(beforeId);
		try {
			MatchCommands.applyReplayInPlace(replay, type, arguments, timestampMilliseconds);
			Object afterId = replay.markerReplayCheckpointIdentity();
			if ("UNDO".equals(type)) {
				// UNDO must pop the newest tracked checkpoint; the attempts snapshot saved with it
				// is restored and the command that created it is marked undone.
				if (origin == null || checkpointOrder.peekLast() != beforeId) {
					throw new IllegalStateException("Unknown marker checkpoint.");
				}
				attempts.clear();
				attempts.putAll(origin.attempts);
				undone.put(origin.command, true);
				checkpoints.remove(beforeId);
				checkpointOrder.removeLast();
			} else if (afterId != beforeId) {
				if (afterId == null) throw new IllegalStateException("Unexpected marker checkpoint.");
				checkpoints.put(afterId, new Checkpoint(refereeCommand, attempts));
				checkpointOrder.addLast(afterId);
				// Trims the oldest entries so the tracked checkpoints never exceed the count the
				// engine reports.
				while (checkpointOrder.size() > replay.markerReplayCheckpointCount()) {
					checkpoints.remove(checkpointOrder.removeFirst());
				}
			}
			MatchEngine.State after = replay.getState();
			// A new frame number or a new attempt of the same frame starts a new attempt ID; UNDO
			// is skipped because its attempts were already restored above.
			if (!"UNDO".equals(type) && (after.frameNumber != before.frameNumber ||
					after.frameAttempt != before.frameAttempt)) {
				attempts.put(after.frameNumber, refereeCommand.toString());
			}
			String frame = attempts.get(after.frameNumber);
			if (frame == null) throw new IllegalStateException("Unknown frame attempt.");
			Checkpoint basis = checkpoints.get(afterId);
			if (afterId != null && basis == null) throw new IllegalStateException("Unknown marker state basis.");
			anchors.put(sequence, new Anchor(refereeCommand, basis == null ? createId : basis.command, hash,
					frame, after.frameNumber, after.currentPlayer));
			undone.put(refereeCommand, false);
			revision = sequence;
		} catch (RuntimeException e) {
			valid = false;
			throw e;
		}
	}

	public synchronized boolean matchesAnchorIdentity(long sequence, String hash, String frame,
			UUID command) {
		if (!valid) return false;
		Anchor anchor = anchors.get(sequence);
		// A null command skips the command check and matches on hash and frame alone.
		return anchor != null && anchor.hash.equals(hash) && anchor.frame.equals(frame)
				&& (command == null || command.equals(anchor.command));
	}

	public synchronized Disposition assess(long sequence, String hash, String frame,
			UUID linkedCommand) {
		if (!valid) return Disposition.UNKNOWN;
		Anchor anchor = anchors.get(sequence);
		if (anchor == null) return Disposition.UNKNOWN;
		// Checks run in order: a hash or frame mismatch, then a frame attempt no longer active
		// (for example after an undo reverted it), then a linked command that differs or was
		// undone, then an undone anchor command or state basis.
		if (!anchor.hash.equals(hash) || !anchor.frame.equals(frame)) return Disposition.NEEDS_REVIEW;
		if (!attempts.containsValue(frame)) return Disposition.EXCLUDED_ATTEMPT;
		if (linkedCommand != null && (!linkedCommand.equals(anchor.command) ||
				Boolean.TRUE.equals(undone.get(linkedCommand)))) {
			return Disposition.NEEDS_REVIEW;
		}
		return Boolean.TRUE.equals(undone.get(anchor.command)) ||
				Boolean.TRUE.equals(undone.get(anchor.stateBasis)) ? Disposition.NEEDS_REVIEW : Disposition.VALID;
	}

	public synchronized long revision() {
		return revision;
	}

	public synchronized String frameInstanceId() {
		if (!valid) throw new IllegalStateException("Invalid marker replay.");
		return attempts.get(replay.getState().frameNumber);
	}

	public synchronized MatchEngine.State state() {
		if (!valid) throw new IllegalStateException("Invalid marker replay.");
		return replay.getState();
	}

	public synchronized Map<Integer, String> activeAttempts() {
		if (!valid) throw new IllegalStateException("Invalid marker replay.");
		return Collections.unmodifiableMap(new LinkedHashMap<>(attempts));
	}

	public synchronized List<FrameAnchor> frameAnchors() {
		if (!valid) throw new IllegalStateException("Invalid marker replay.");
		// Refuses to build a catalog of more than 128 active frame attempts.
		if (attempts.size() > 128) throw new IllegalStateException("Frame catalog too large.");
		Map<Integer, Long> latest = new HashMap<>();
		for (Map.Entry<Long, Anchor> item : anchors.entrySet()) {
			Anchor anchor = item.getValue();
			// Skips anchors whose attempt is no longer active or whose command or state basis was
			// undone, and keeps the highest remaining sequence per frame number.
			if (!anchor.frame.equals(attempts.get(anchor.frameNumber)) ||
					Boolean.TRUE.equals(undone.get(anchor.command)) ||
					Boolean.TRUE.equals(undone.get(anchor.stateBasis))) continue;
			Long current = latest.get(anchor.frameNumber);
			if (current == null || item.getKey() > current) latest.put(anchor.frameNumber, item.getKey());
		}
		int currentFrame = replay.getState().frameNumber;
		List<FrameAnchor> result = new ArrayList<>();
		// TreeMap gives ascending frame numbers; each active frame needs a surviving anchor or the
		// call throws, and only the engine's current frame is marked CURRENT.
		for (Map.Entry<Integer, String> frame : new TreeMap<>(attempts).entrySet()) {
			Long sequence = latest.get(frame.getKey());
			if (sequence == null) throw new IllegalStateException("Frame has no valid reference.");
			result.add(new FrameAnchor(frame.getKey(), frame.getValue(),
					frame.getKey() == currentFrame ? "CURRENT" : "COMPLETED", sequence,
					anchors.get(sequence)));
		}
		if (!attempts.containsKey(currentFrame)) throw new IllegalStateException("Current frame is missing.");
		return Collections.unmodifiableList(result);
	}

	private static void checkIdentity(UUID command, String hash) {
		// The hash must be exactly 64 lowercase hexadecimal characters; uppercase is rejected.
		if (command == null || hash == null || !hash.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("Invalid marker history identity.");
		}
	}
}
