/*
 * Turns match data into PhoneRemoteBoard values for the phone remote: one path copies the official
 * snapshot, and the other combines the snapshot's names, flags and mode with this pad's journal
 * state.
 */
package club.nordalin.snooker;

/** Builds phone remote scoreboards from the official snapshot or from this marker pad's own journal. */
final class MarkerPadBoard {
	private MarkerPadBoard(){}

	static PhoneRemoteBoard official(MarkerView.Snapshot snapshot, int frameTarget, boolean scoreActive){
		// A missing snapshot gives no board.
		if(snapshot==null) return null;
		return new PhoneRemoteBoard(
			snapshot.name(0),snapshot.name(1),
			PhoneRemoteBoard.displayFlag(snapshot.flagsEnabled,snapshot.country(0)),
			PhoneRemoteBoard.displayFlag(snapshot.flagsEnabled,snapshot.country(1)),
			snapshot.points(0),snapshot.points(1),snapshot.frames(0),snapshot.frames(1),
			frameTarget,scoreActive,snapshot.currentPlayer,snapshot.status,snapshot.mode,-1L);
	}

	static PhoneRemoteBoard own(MarkerPadJournal.State state, MarkerView.Snapshot snapshot,
		int frameTarget, boolean scoreActive){ return own(state,snapshot,frameTarget,scoreActive,false); }

	static PhoneRemoteBoard own(MarkerPadJournal.State state, MarkerView.Snapshot snapshot,
		int frameTarget, boolean scoreActive, boolean paused){
		// Returns null unless both the journal state and the snapshot are present.
		if(state==null||snapshot==null) return null;
		boolean match=MarkerPadResult.finished(state,snapshot.mode,frameTarget,scoreActive);
		// Status checks in order: finished, frame interval, paused, frame started, then READY. A
		// finished match takes its points from MarkerPadResult and reports side -1.
		String status=match?"FINISHED":MarkerPadResult.frameInterval(state)?"FRAME_INTERVAL"
			:paused?"PAUSED":state.frameStarted?"IN_PLAY":"READY";
		return new PhoneRemoteBoard(snapshot.name(0),snapshot.name(1),
			PhoneRemoteBoard.displayFlag(snapshot.flagsEnabled,snapshot.country(0)),
			PhoneRemoteBoard.displayFlag(snapshot.flagsEnabled,snapshot.country(1)),
			match?MarkerPadResult.points(state,0):state.points(0),
			match?MarkerPadResult.points(state,1):state.points(1),
			state.frames(0),state.frames(1),
			frameTarget,scoreActive,match?-1:state.side,status,snapshot.mode,-1L);
	}
}
