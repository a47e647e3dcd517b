/*
 * Builds the marker remote as one vertical panel. The top holds a header with live-score and close
 * buttons, then a player band with the score board, two player-target buttons and a pause button.
 * Below that is a scrolling body of flag toggles, pot, miss, foul and safety inputs, and at the
 * bottom a footer with undo, stats, menu and a tappable connection line. The owner pushes state in
 * through update(), which clears the local busy guard and re-renders enablement; every user action
 * leaves through Callback and never changes journal state here. Strokes, player selection and undo
 * set localBusy and re-render before calling back, so later input is dropped until the next
 * update(). PadButton draws each control itself and, for hold-only buttons, turns a press held
 * long enough into a click.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Marker remote pad with player targets, stroke inputs and flag toggles. */
public final class MarkerPadView extends LinearLayout {
	/**
	 * Receives every action from the pad; stroke gets an unmodifiable copy of the flag selection
	 * taken at submit time, and flagsChanged gets a fresh copy after each toggle.
	 */
	public interface Callback {
		void stroke(MarkerObservation.Outcome outcome, int ball, MarkerObservation.Intent intent, int secondsBeforeShot, int scorer, Set<MarkerObservation.Flag> flags);
		void foul();
		void endFrame();
		void flagsChanged(Set<MarkerObservation.Flag> flags);
		void undo();
		default void checkLiveScore() {}
		void close();
		default void pauseTiming() {}
		default void stats() {}
		void menu();
		void selectPlayer(int player);
		void retry();
	}

	private final Callback callback;
	private final MarkerLayout metrics;
	private final MarkerWorkspaceBoard ownBoard;
	private final LinearLayout workspaceBody;
	private final TextView connection;
	private final PadButton undo;
	private final PadButton stats;
	private final PadButton menu;
	private final PadButton liveToggle;
	private final PadButton close;
	private final PadButton pause;
	/**
	 * Filled by flagRow as each toggle is created and walked by renderFlags to sync selection,
	 * enablement and descriptions with the flags set.
	 */
	private final EnumMap<MarkerObservation.Flag, MarkerFlagButton> flagButtons = new EnumMap<>(MarkerObservation.Flag.class);
	/**
	 * Pot, missed-pot, foul and safety buttons; render enables them together, and button() drops
	 * their clicks while a write is in flight.
	 */
	private final List<View> inputButtons = new ArrayList<>();
	/**
	 * Index 0 is the left target and index 1 the right one; the player band sizes and places both
	 * by hand rather than through layout params.
	 */
	private final PadButton[] playerTargets = new PadButton[2];

	/**
	 * Stays null until the first update(), so every guard and render step checks it before reading
	 * side or undoTarget.
	 */
	private MarkerPadJournal.State own;
	private MarkerView.Snapshot master;
	/**
	 * Current flag selection; update() replaces it wholesale and toggle() edits it between
	 * updates.
	 */
	private final Set<MarkerObservation.Flag> flags = EnumSet.noneOf(MarkerObservation.Flag.class);
	private boolean timerPaused;
	private boolean busy;
	/**
	 * Set just before a command is sent and cleared only in update(), so one action blocks further
	 * input until the owner answers.
	 */
	private boolean localBusy;
	private boolean editable;
	private boolean liveConnected = false;
	/**
	 * While true, hold-only buttons need a timed hold to fire; the close button needs a hold
	 * whatever this is.
	 */
	private boolean touchProtection = true;
	private int maxFrames = 1;
	private boolean bestOf = true;

	public MarkerPadView(Context context, Callback callback) {
		super(context);
		this.callback = Objects.requireNonNull(callback);
		metrics = new MarkerLayout(context);
		setClipChildren(false);
		setClipToPadding(false);
		setTag("marker-pad");
		setOrientation(VERTICAL);
		setBackgroundColor(0xFF0B1110);
		setPadding(dp(12), dp(4), dp(12), dp(4));
		// The view does not restore its own saved state; what it shows always comes from the last
		// update().
		setSaveEnabled(false);

		FrameLayout header = new FrameLayout(context);
		header.setTag("marker-pad-header");
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
		TextView title = label("MARKER REMOTE", 16, 0xFFEFE7D1);
		title.setTag("marker-pad-title");
		FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The 48dp side margins keep the title clear of the 44dp live-score and close buttons that
		// sit at each edge of the header.
		titleLp.leftMargin = dp(48);
		titleLp.rightMargin = dp(48);
		header.addView(title, titleLp);
		liveToggle = button("", "live_score", 0xFFAEBBB2, callback::checkLiveScore);
		liveToggle.flat = true;
		liveToggle.illustrated = true;
		liveToggle.setTooltipText("Check live score");
		liveToggle.setTag("marker-pad-live-toggle");
		header.addView(liveToggle, new FrameLayout.LayoutParams(dp(44), LayoutParams.MATCH_PARENT, Gravity.LEFT));
		close = button("", "close", 0xFFC7464A, callback::close);
		// Close is hold-only, and onTouchEvent applies the hold to it even with touch protection
		// off, using the longer 1300 ms duration.
		close.holdOnly = true;
		close.flat = true;
		close.setTag("marker-pad-close");
		close.setContentDescription("Hold to close marker. The saved record stays on this device.");
		header.addView(close, new FrameLayout.LayoutParams(dp(44), LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		ownBoard = new MarkerWorkspaceBoard(context);
		ownBoard.setTag("marker-pad-own-score");
		FrameLayout playerBand = new FrameLayout(context) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				super.onMeasure(widthSpec, heightSpec);
				// Each player target is measured at 36% of the band width and 44dp tall; for
				// example, a 400px band gives 144px targets.
				int playerWidth = Math.round(getMeasuredWidth() * 0.36f);
				for (PadButton target : playerTargets) {
					target.measure(
							MeasureSpec.makeMeasureSpec(playerWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(dp(44), MeasureSpec.EXACTLY));
				}
			}

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				int width = getWidth();
				int buttonTop = dp(18);
				int playerWidth = Math.round(width * 0.36f);
				// Left target flush with the left edge, right target flush with the right edge,
				// both 18dp from the top, which leaves the centre for the board and the pause
				// button at 65dp.
				playerTargets[0].layout(0, buttonTop, playerWidth, buttonTop + dp(44));
				playerTargets[1].layout(width - playerWidth, buttonTop, width, buttonTop + dp(44));
			}
		};
		playerBand.addView(ownBoard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pause = button("", "pause", 0xFFAEBBB2, callback::pauseTiming);
		pause.flat = true;
		pause.setTag("marker-pad-pause");
		pause.setContentDescription("Pause marker timers");
		FrameLayout.LayoutParams pauseLp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		pauseLp.topMargin = dp(65);
		playerBand.addView(pause, pauseLp);
		for (int player = 0; player < playerTargets.length; player++) {
			int selectedPlayer = player;
			playerTargets[player] = button("", "", 0xFFEFE7D1, () -> {
				// Tapping the player already at the table does nothing; command() checks canEdit
				// again and marks the pad busy before the callback.
				if (canEdit() && own.side != selectedPlayer)
					command(() -> callback.selectPlayer(selectedPlayer));
			});
			playerTargets[player].holdOnly = true;
			playerTargets[player].flat = true;
			playerTargets[player].setTag("marker-pad-player:" + player);
			// The 1x1 params are placeholders only; the overridden onMeasure and onLayout above
			// set the real size and position.
			playerBand.addView(playerTargets[player], new FrameLayout.LayoutParams(1, 1));
		}
		addView(playerBand, new LayoutParams(LayoutParams.MATCH_PARENT, dp(118)));

		ScrollView workspaceScroll = MarkerLayout.scroll(context);
		workspaceScroll.setTag("marker-pad-scroll");
		workspaceScroll.setClipChildren(false);
		workspaceScroll.setVerticalScrollBarEnabled(false);
		workspaceBody = column();
		workspaceBody.setTag("marker-pad-controls");
		workspaceBody.setGravity(Gravity.TOP);
		workspaceScroll.addView(workspaceBody, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 gives the scroll all the vertical space left after the header,
		// band, divider, footer and connection line.
		LayoutParams workspaceLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
		workspaceLp.topMargin = dp(4);
		workspaceLp.bottomMargin = dp(4);
		addView(workspaceScroll, workspaceLp);

		section(workspaceBody, "EXTRA");
		flagRow(workspaceBody, 48, false,
				MarkerObservation.Flag.LUCK, MarkerObservation.Flag.UNDER_PRESSURE,
				MarkerObservation.Flag.UNLUCK);
		breathing(workspaceBody);

		LinearLayout inputDock = column();
		inputDock.setTag("marker-pad-input-dock");
		workspaceBody.addView(inputDock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		section(inputDock, "SHOT");
		flagRow(inputDock, 48, false,
				MarkerObservation.Flag.SNOOKER_MADE, MarkerObservation.Flag.SNOOKER_ESCAPE);
		LinearLayout balls = row();
		balls.setTag("marker-pad-balls");
		addRow(inputDock, balls, 52, 4);
		// Seven pot buttons for balls 1 to 7 with equal weight, so each takes a seventh of the
		// row.
		for (int ball = 1; ball <= 7; ball++) cell(balls, pot(ball), 1f, 52, 0);

		LinearLayout shotStatuses = row();
		shotStatuses.setTag("marker-pad-misses");
		addRow(inputDock, shotStatuses, 48, 4);
		action(shotStatuses, "MISSED POT", "missed_pot", 0xFFC7464A, MarkerObservation.Outcome.MISS);
		// Foul calls back directly, without a flag snapshot and without the localBusy step that
		// submit and command take.
		PadButton fouls = button("FOUL", "foul", 0xFFC7464A, () -> { if (canEdit()) callback.foul(); });
		fouls.illustrated = true;
		fouls.flat = true;
		fouls.actionFace = true;
		fouls.holdOnly = true;
		fouls.setTag("marker-pad-foul");
		cell(shotStatuses, fouls, 1f, 48, 8);
		// Listed with the inputs so it shares their enablement in render and the busy guard in
		// button().
		inputButtons.add(fouls);

		LinearLayout safety = new SafetyRow(context);
		safety.setTag("marker-pad-safety");
		addRow(inputDock, safety, 48, 4);
		// Good safety goes left of the heading and bad safety right; onDraw fills bad safety's
		// hold progress from the right edge.
		safetyAction(safety, "safety_good", 0xFF77BB91, MarkerObservation.Outcome.SAFETY_GOOD);
		TextView safetyLabel = new SafetyHeading(context);
		safetyLabel.setTag("marker-pad-safety-title");
		cell(safety, safetyLabel, 1f, 48, 0);
		safetyAction(safety, "safety_bad", 0xFFC7464A, MarkerObservation.Outcome.SAFETY_BAD);

		breathing(workspaceBody);
		section(workspaceBody, "CONDITIONS");
		flagRow(workspaceBody, 48, false,
				MarkerObservation.Flag.LONG, MarkerObservation.Flag.SPLIT,
				MarkerObservation.Flag.PLANT);
		flagRow(workspaceBody, 48, false,
				MarkerObservation.Flag.REST, MarkerObservation.Flag.FLUKE,
				MarkerObservation.Flag.KICK);

		View divider = new View(context);
		divider.setTag("marker-pad-footer-rule");
		divider.setBackgroundColor(0xFF38423E);
		LayoutParams dividerLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
		dividerLp.topMargin = dp(4);
		dividerLp.bottomMargin = 0;
		addView(divider, dividerLp);
		LinearLayout footer = row();
		footer.setTag("marker-pad-footer");
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
		// Undo checks canChangeJournal, not canEdit, so it still works once the match is finished
		// or while timing is paused, but only when the journal offers an undo target.
		undo = button("UNDO", "undo", 0xFFEFE7D1, () -> {
			if (canChangeJournal() && own.undoTarget != null) {
				localBusy = true;
				render();
				callback.undo();
			}
		});
		undo.holdOnly = true;
		undo.flat = true;
		undo.setTag("marker-pad-undo");
		cell(footer, undo, 1f, 44, 6);
		// Stats and menu run their callbacks unguarded; button() still drops their clicks while
		// busy.
		stats = button("STATS", "stats", 0xFFEFE7D1, callback::stats);
		stats.flat = true;
		stats.setTag("marker-pad-stats");
		cell(footer, stats, 1f, 44, 6);
		menu = button("MENU", "controls", 0xFFEFE7D1, callback::menu);
		menu.flat = true;
		menu.setTag("marker-pad-menu");
		cell(footer, menu, 1f, 44, 6);

		connection = new TextView(context);
		connection.setTypeface(ClubStyle.bold(context));
		connection.setTextSize(metrics.content(12));
		connection.setGravity(Gravity.CENTER);
		connection.setText("CONNECTING…");
		connection.setTextColor(0xFFAEBBB2);
		connection.setTag("marker-pad-connection");
		connection.setSingleLine(false);
		connection.setMaxLines(2);
		connection.setMinHeight(dp(44));
		connection.setPadding(dp(4), dp(4), dp(4), dp(4));
		connection.setBackground(ProfilePressFeedback.surface(context));
		connection.setOnClickListener(view -> { feedback(view); callback.retry(); });
		connection.setContentDescription("Connection status. Tap to retry.");
		LayoutParams connectionLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		connectionLp.topMargin = 0;
		addView(connection, connectionLp);
		// At this first render own and master are null, so inputs, flags, player targets, undo and
		// menu start disabled until update() arrives.
		render();
	}

	public void update(MarkerPadJournal.State ownState, MarkerView.Snapshot masterState,
	                   int maximumFrames, boolean scoreBestOf, Set<MarkerObservation.Flag> requiredFlags, boolean strokeEnabled,
	                   boolean writeBusy, String connectionStatus, boolean alert) {
		own = ownState;
		master = masterState;
		// Zero or negative frame counts are treated as a single frame.
		maxFrames = Math.max(1, maximumFrames);
		bestOf = scoreBestOf;
		editable = strokeEnabled;
		busy = writeBusy;
		// Clearing the local guard here ends the wait started by command, submit or undo.
		localBusy = false;
		flags.clear();
		// A null set leaves the selection empty rather than keeping earlier flags.
		if (requiredFlags != null) flags.addAll(requiredFlags);
		// A null or blank status shows as CONNECTED.
		connection.setText(connectionStatus == null || connectionStatus.trim().isEmpty()
				? "CONNECTED" : connectionStatus);
		// Alert wins with red; otherwise green when the live link was last reported up. The colour
		// is set only here, so setLiveConnected changes it on the next update.
		connection.setTextColor(alert ? 0xFFC7464A : liveConnected ? 0xFF77BB91 : 0xFFAEBBB2);
		render();
	}

	public void setLiveConnected(boolean connected) {
		liveConnected = connected;
		// Only the live toggle is redrawn; its icon colour reads liveConnected at draw time.
		liveToggle.invalidate();
	}

	public void setTimerPaused(boolean paused) {
		timerPaused = paused;
		// Swaps the icon to play while paused. render() is not called here, so alpha and
		// enablement that depend on timerPaused follow on the next render.
		pause.icon = paused ? "play" : "pause";
		pause.setContentDescription(paused ? "Resume marker timers" : "Pause marker timers");
		pause.invalidate();
	}

	public void setTouchProtection(boolean enabled) {
		touchProtection = enabled;
		// Dropping any running hold stops a pending timed click from firing under the old mode;
		// this covers inputs, player targets and undo, not close.
		for (View button : inputButtons)
			if (button instanceof PadButton) ((PadButton) button).clearHold();
		for (PadButton button : playerTargets) button.clearHold();
		undo.clearHold();
	}

	/**
	 * Statistics need only a loaded journal and no write in flight, not edit rights.
	 */
	private boolean canOpenStatistics() { return own != null && !busy && !localBusy; }

	private boolean canChangeJournal() {
		return own != null && master != null && editable && !busy && !localBusy;
	}

	/**
	 * Finished is decided by MarkerPadResult from the journal, match mode, frame limit and best-of
	 * setting.
	 */
	private boolean finished() { return master != null && MarkerPadResult.finished(own, master.mode, maxFrames, bestOf); }
	/**
	 * Edits additionally need an unfinished match and running timers.
	 */
	private boolean canEdit() { return canChangeJournal() && !finished() && !timerPaused; }

	/**
	 * Rendering before action.run means that if the callback calls update() synchronously, that
	 * update's render is the last one and is not overwritten by a stale busy render.
	 */
	private void command(Runnable action) {
		if (!canEdit()) return;
		localBusy = true;
		render();
		action.run();
	}

	private void submit(MarkerObservation.Outcome outcome, int ball,
	                    MarkerObservation.Intent intent, int seconds, int scorer) {
		if (!canEdit()) return;
		// flags is an EnumSet, so copyOf works even when it is empty; the copy keeps the
		// callback's set stable when toggle or update later change the live set.
		Set<MarkerObservation.Flag> snapshot = Collections.unmodifiableSet(EnumSet.copyOf(flags));
		localBusy = true;
		render();
		callback.stroke(outcome, ball, intent, seconds, scorer, snapshot);
	}

	private void toggle(MarkerObservation.Flag flag) {
		if (!canEdit()) return;
		// remove returning true means the flag was on and is now off. Otherwise LUCK and UNLUCK
		// exclude each other: with {LUCK} selected, tapping UNLUCK leaves {UNLUCK}.
		if (!flags.remove(flag)) {
			if (flag == MarkerObservation.Flag.LUCK) flags.remove(MarkerObservation.Flag.UNLUCK);
			if (flag == MarkerObservation.Flag.UNLUCK) flags.remove(MarkerObservation.Flag.LUCK);
			flags.add(flag);
		}
		renderFlags();
		// Flag changes are reported at once and do not set localBusy, so flags can be toggled
		// while a stroke is being prepared.
		callback.flagsChanged(Collections.unmodifiableSet(EnumSet.copyOf(flags)));
	}

	private void render() {
		// This enabled state ignores busy and localBusy; clicks made while busy are dropped in
		// button() instead.
		boolean enabled = own != null && master != null && editable && !finished() && !timerPaused;
		// Dims the controls body while timing is paused, on top of the disabled state.
		workspaceBody.setAlpha(timerPaused ? .45f : 1f);
		ownBoard.update(MarkerPadBoard.own(own, master, maxFrames, bestOf, timerPaused), own);
		for (int i = 0; i < playerTargets.length; i++) {
			playerTargets[i].setEnabled(enabled);
			// Uses the master's player names when known, otherwise "player 1" or "player 2".
			playerTargets[i].setContentDescription("Select "
					+ (master == null ? "player " + (i + 1) : master.name(i)) + " to play next");
		}
		// Pause does not depend on timerPaused, so it stays usable to resume timing.
		pause.setEnabled(own != null && editable && !busy && !localBusy && !finished());
		liveToggle.setEnabled(master != null);
		liveToggle.caption = "";
		liveToggle.setContentDescription((liveConnected ? "Check live score" : "Check last known score")
				+ (master != null ? ": " + master.points(0) + " – " + master.points(1) : ""));
		liveToggle.setTooltipText(liveToggle.getContentDescription());
		liveToggle.invalidate();
		for (View button : inputButtons) button.setEnabled(enabled);
		// Undo's enabled look ignores busy; button() drops its click while busy.
		undo.setEnabled(own != null && editable && own.undoTarget != null);
		stats.setEnabled(canOpenStatistics());
		menu.setEnabled(own != null);
		renderFlags();
	}

	private void renderFlags() {
		for (Map.Entry<MarkerObservation.Flag, MarkerFlagButton> entry : flagButtons.entrySet()) {
			MarkerFlagButton button = entry.getValue();
			boolean checked = flags.contains(entry.getKey());
			// Flag buttons use the same conditions as the inputs in render, so they also stay
			// enabled while busy.
			button.setEnabled(own != null && master != null && editable && !finished() && !timerPaused);
			if (button.isSelected() != checked) button.setSelected(checked);
			button.setContentDescription(MarkerPresentation.flagLabel(entry.getKey()) + (checked ? ", selected" : ""));
		}
	}

	private PadButton pot(int ball) {
		// A pot is credited to the player at the table (own.side) with intent OTHER and zero
		// seconds before the shot.
		PadButton button = button("", "", 0xFFEFE7D1, () -> { if (canEdit()) submit(MarkerObservation.Outcome.POT, ball, MarkerObservation.Intent.OTHER, 0, own.side); });
		button.ball = ball;
		button.holdOnly = true;
		button.flat = true;
		button.setTag("marker-pad-pot:" + ball);
		button.setContentDescription("Pot " + MarkerPresentation.ballName(ball).toLowerCase(Locale.ROOT));
		inputButtons.add(button);
		return button;
	}

	private void action(LinearLayout layout, String caption, String icon, int color, MarkerObservation.Outcome outcome) {
		// Missed pot is credited to the other player, 1 - own.side; with side 0 the scorer is 1.
		// This assumes side is 0 or 1.
		PadButton button = button(caption, icon, color, () -> { if (canEdit()) submit(outcome, 0, MarkerObservation.Intent.OTHER, 0, 1 - own.side); });
		button.illustrated = true;
		button.flat = true;
		button.actionFace = true;
		button.holdOnly = true;
		button.setTag("marker-pad-outcome:" + outcome);
		cell(layout, button, 1f, 48, 8);
		inputButtons.add(button);
	}

	private void safetyAction(LinearLayout layout, String style, int color, MarkerObservation.Outcome outcome) {
		// Safety outcomes, like missed pot, are credited to the player not at the table.
		PadButton button = button("", style, color, () -> { if (canEdit()) submit(outcome, 0, MarkerObservation.Intent.OTHER, 0, 1 - own.side); });
		button.illustrated = true;
		button.holdOnly = true;
		button.flat = true;
		button.setTag("marker-pad-outcome:" + outcome);
		button.setContentDescription(outcome == MarkerObservation.Outcome.SAFETY_GOOD
				? "Record successful safety" : "Record unsuccessful safety");
		button.setTooltipText(button.getContentDescription());
		cell(layout, button, 1f, 48, 0);
		inputButtons.add(button);
	}

	/**
	 * Every row in this view passes large as false, so the toggles are never stacked here.
	 */
	private void flagRow(LinearLayout parent, int height, boolean large, MarkerObservation.Flag... available) {
		LinearLayout row = row();
		addRow(parent, row, height, 4);
		for (int index = 0; index < available.length; index++) {
			MarkerObservation.Flag flag = available[index];
			// Three flags get shorter or two-line captions; the newline splits SNOOKER from MADE
			// or ESCAPE inside the button.
			String label = flag == MarkerObservation.Flag.UNDER_PRESSURE ? "PRESSURE"
					: flag == MarkerObservation.Flag.SNOOKER_MADE ? "SNOOKER\nMADE"
					: flag == MarkerObservation.Flag.SNOOKER_ESCAPE ? "SNOOKER\nESCAPE"
					: MarkerPresentation.flagLabel(flag);
			MarkerFlagButton button = new MarkerFlagButton(getContext(), flag, label);
			button.setStacked(large);
			button.setTag("marker-pad-flag:" + flag);
			button.setTooltipText(MarkerPresentation.flagHelp(flag));
			button.setOnClickListener(view -> {
				if (!canEdit()) return;
				button.flash();
				// Feedback is given for the state the flag is about to take: becoming selected
				// when it is not yet in the set.
				MarkerFeedback.toggle(view, !flags.contains(flag));
				toggle(flag);
			});
			// Click sounds are off because MarkerFeedback supplies the feedback.
			button.setSoundEffectsEnabled(false);
			flagButtons.put(flag, button);
			cell(row, button, 1f, height, 8);
		}
	}

	private void section(LinearLayout parent, String title) {
		TextView divider = label(title, 13, 0xFFAEBBB2);
		divider.setTag("marker-pad-section:" + title);
		divider.setBackgroundColor(0xFF000000);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(20));
		// The first child of a parent gets no top margin, so a section heading sits flush at the
		// top of its column.
		lp.topMargin = parent.getChildCount() == 0 ? 0 : dp(4);
		parent.addView(divider, lp);
	}

	/**
	 * Horizontal row centred vertically that holds the two safety buttons and the heading.
	 */
	private final class SafetyRow extends LinearLayout {
		SafetyRow(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBaselineAligned(false);
		}
	}

	/**
	 * Single-line bold SAFETY heading between the two safety buttons.
	 */
	private final class SafetyHeading extends TextView {
		SafetyHeading(Context context) {
			super(context);
			setText("SAFETY");
			setTypeface(ClubStyle.bold(context));
			setTextColor(0xFFEFE7D1);
			setTextSize(metrics.content(14));
			setGravity(Gravity.CENTER);
			setIncludeFontPadding(false);
			setSingleLine(true);
			setTranslationY(0f);
		}
	}

	private PadButton button(String caption, String icon, int color, Runnable action) {
		PadButton button = new PadButton(getContext(), caption, icon, color);
		button.setOnClickListener(view -> {
			// While a write is in flight this drops clicks on inputs, undo, stats, menu and player
			// targets; live score, close and pause still respond.
			if ((busy || localBusy) && (inputButtons.contains(button) || button == undo
					|| button == stats
					|| button == menu
					|| button == playerTargets[0] || button == playerTargets[1])) return;
			button.flash();
			// Hold-only buttons always get level 3 because that test comes first. The other levels
			// apply only to plain-tap buttons; stats, for example, gets 0.
			int haptic = button.holdOnly ? 3
					: "undo".equals(icon) ? 2
					: button.ball > 0 || icon.startsWith("safety_") || "missed_pot".equals(icon)
							? 1 : 0;
			MarkerFeedback.action(view, haptic);
			action.run();
		});
		return button;
	}

	private final class PadButton extends View {
		String caption;
		String icon;
		final int iconColor;
		int ball;
		boolean illustrated;
		boolean leading;
		boolean multiline;
		boolean actionFace;
		boolean flat;
		boolean holdOnly;
		MarkerControlIcon picture;
		Drawable sphere;
		long flashUntil;
		/**
		 * -1 means no hold is running; otherwise this is the uptime at which the hold began.
		 */
		long holdStart = -1L;
		long pressStart = -1L;
		boolean holdFired;
		final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Rect ink = new Rect();
		/**
		 * Runs on each animation frame during a hold. It gives up if the hold ended or the button
		 * was disabled, cancels on lost focus or detach, and clicks once the hold duration has
		 * passed.
		 */
		private final Runnable held = new Runnable() {
			public void run() {
				if (holdStart < 0 || !isEnabled()) return;
				if (!hasWindowFocus() || !isAttachedToWindow()) { clearHold(); return; }
				if (SystemClock.uptimeMillis() - holdStart >= holdDuration()) {
					holdFired = true;
					// The hold is cleared before performClick so drawing and later frames see no
					// hold in progress.
					holdStart = -1L;
					setPressed(false);
					performClick();
				} else {
					postInvalidateOnAnimation();
					postOnAnimation(this);
				}
			}
		};

		PadButton(Context context, String caption, String icon, int iconColor) {
			super(context);
			this.caption = caption;
			this.icon = icon;
			this.iconColor = iconColor;
			setClickable(true);
			setFocusable(true);
			setSoundEffectsEnabled(false);
			setContentDescription(caption);
			setBackground(null);
		}

		void flash() {
			// The flash lasts 240 ms; onDraw fades its tint against this deadline.
			flashUntil = SystemClock.uptimeMillis() + 240L;
			invalidate();
		}

		/**
		 * Close needs 1300 ms held; every other hold-only button needs 650 ms.
		 */
		private long holdDuration() { return "close".equals(icon) ? 1_300L : 650L; }

		private void clearHold() {
			holdStart = -1L;
			holdFired = false;
			setPressed(false);
			removeCallbacks(held);
			invalidate();
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			if (!isEnabled()) {
				// A disabled button drops any running hold and does not consume the event.
				if (holdStart >= 0 || isPressed()) clearHold();
				return false;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				pressStart = SystemClock.uptimeMillis();
				// Every press start records pressStart and gives level-6 feedback, whether or not
				// a hold follows.
				MarkerFeedback.action(this, 6);
			}
			// Hold mode applies to hold-only buttons while touch protection is on, and to close
			// always; otherwise the platform tap handling below is used.
			if (holdOnly && (touchProtection || "close".equals(icon))) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN -> {
						holdStart = SystemClock.uptimeMillis();
						holdFired = false;
						setPressed(true);
						post(held);
					}
					case MotionEvent.ACTION_MOVE -> {
						// Dragging outside the button's bounds cancels the hold.
						if (event.getX() < 0 || event.getY() < 0
								|| event.getX() > getWidth() || event.getY() > getHeight())
							clearHold();
					}
					// Lifting early, cancelling or adding a second finger cancels; in hold mode a
					// click comes only from the held runnable.
					case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
							MotionEvent.ACTION_POINTER_DOWN -> clearHold();
				}
				// Consuming every event keeps the base class from firing a click on release.
				return true;
			}
			return super.onTouchEvent(event);
		}

		@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			// Losing window focus, such as when a dialog opens, cancels the hold so it cannot
			// complete unseen.
			if (!hasWindowFocus) clearHold();
		}

		@Override protected void onDetachedFromWindow() {
			clearHold();
			super.onDetachedFromWindow();
		}

		/**
		 * Reported to accessibility services as a Button, since the view draws its own face.
		 */
		@Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }

		@Override protected void drawableStateChanged() {
			super.drawableStateChanged();
			invalidate();
		}

		/**
		 * Draws one of five faces: ball buttons, decorative player targets with no ball, icon or
		 * caption, multi-line captions, illustrated icons with text, or a plain symbol and
		 * caption.
		 */
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float width = getWidth();
			float height = getHeight();
			int foreground = isEnabled() ? 0xFFEFE7D1 : 0xFF676B70;
			if (!flat) {
				pen.setStyle(Paint.Style.FILL);
				pen.setColor(illustrated ? 0xFF070909 : 0xFF141918);
				canvas.drawRoundRect(0, 0, width, height, dp(4), dp(4), pen);
				pen.setStyle(Paint.Style.STROKE);
				pen.setStrokeWidth(dp(1));
				pen.setColor(0xFF38423E);
				canvas.drawRoundRect(.5f, .5f, width - .5f, height - .5f, dp(4), dp(4), pen);
				pen.setStyle(Paint.Style.FILL);
			}
			long now = SystemClock.uptimeMillis();
			boolean confirming = now < flashUntil;
			boolean decorative = ball == 0 && icon.isEmpty() && caption.isEmpty();
			if (confirming) postInvalidateOnAnimation();
			boolean hasOutcome = "safety_good".equals(icon) || "safety_bad".equals(icon)
					|| "foul".equals(icon) || "missed_pot".equals(icon);
			boolean rightCommit = "safety_bad".equals(icon) || "foul".equals(icon);
			// Pressed tint for non-outcome buttons and a fading flash. Flash alpha goes from 65 to
			// 0 over 240 ms; with 120 ms left it is round(32.5) = 33.
			if (ball == 0 && !decorative && ((isPressed() && !hasOutcome) || confirming)) {
				pen.setColor(iconColor);
				pen.setAlpha(isPressed() ? 55 : Math.round(65f * (flashUntil - now) / 240f));
				canvas.drawRoundRect(dp(2), dp(2), width - dp(2), height - dp(2),
						dp(3), dp(3), pen);
				pen.setAlpha(255);
			}
			// Fraction of the hold done, capped at 1; 325 ms into a 650 ms hold gives 0.5.
			float holdProgress = holdStart < 0 ? 0f
					: Math.min(1f, (float) (now - holdStart) / holdDuration());
			if (ball > 0) {
				if (sphere == null) sphere = ClubStyle.ballIcon(getContext(), ball, true);
				float flash = confirming ? Math.max(0f, (flashUntil - now) / 240f) : 0f;
				// Without touch protection the press grows over 110 ms; with it the growth follows
				// the hold, so progress 0.5 gives 0.12 + 0.88 × 0.5 = 0.56.
				float pointer = Math.min(1f, Math.max(0f, (now - pressStart) / 110f));
				if (touchProtection) {
					pointer = Math.min(1f, .12f + .88f * holdProgress);
				}
				// Ease-out of the pointer value: 0.5 gives 1 - 0.25 = 0.75, so the ball grows to
				// 36 + 52 × 0.75 = 75dp and rises 22.5dp above centre.
				float emphasis = isPressed() ? 1f - (1f - pointer) * (1f - pointer) : flash * flash;
				float diameter = dp(36) + dp(52) * emphasis;
				float centre = height / 2f - dp(30) * emphasis;
				if (isPressed()) postInvalidateOnAnimation();
				// Raises the growing ball above its neighbours; the rows have clipping off so it
				// can spill outside its cell.
				setTranslationZ(emphasis > 0f ? dp(8) : 0f);
				sphere.setAlpha(isEnabled() ? 255 : 65);
				sphere.setBounds(Math.round((width - diameter) / 2f),
						Math.round(centre - diameter / 2f),
						Math.round((width + diameter) / 2f),
						Math.round(centre + diameter / 2f));
				sphere.draw(canvas);
				if (isPressed()) {
					pen.setColor(0xFFEFE7D1);
					pen.setStyle(Paint.Style.STROKE);
					pen.setStrokeWidth(dp(1));
					float half = diameter / 2f;
					// Ring starts at the top (-90°) and sweeps clockwise in step with the hold, a
					// full circle when the hold completes.
					canvas.drawArc(width / 2f - half - dp(2), centre - half - dp(2),
							width / 2f + half + dp(2), centre + half + dp(2),
							-90f, holdProgress * 360f, false, pen);
					pen.setStyle(Paint.Style.FILL);
				}
				return;
			}
			if (decorative) {
				if (isPressed() || confirming) {
					pen.setColor(0xFF77BB91);
					pen.setAlpha(isPressed() ? 200 : Math.round(200f * (flashUntil - now) / 240f));
					// For player targets, an underline grows from the centre with the hold and
					// shows full width during the flash.
					float length = (width - dp(16)) * (isPressed() ? holdProgress : 1f);
					canvas.drawRect((width - length) / 2f, height - dp(2),
							(width + length) / 2f, height, pen);
					pen.setAlpha(255);
				}
				return;
			}
			if (actionFace) {
				pen.setColor(0xFF38423E);
				pen.setStrokeWidth(Math.max(1, dp(0.6f)));
				canvas.drawLine(dp(8), height - dp(2), width - dp(8), height - dp(2), pen);
			}
			if (holdStart >= 0) {
				if (hasOutcome) {
					pen.setColor(iconColor);
					pen.setAlpha(62);
					// Outcome buttons fill with a light tint as the hold runs; bad safety and foul
					// fill from the right, the others from the left.
					float fillEdge = dp(2) + (width - dp(4)) * holdProgress;
					int clip = canvas.save();
					canvas.clipRect(rightCommit ? width - fillEdge : dp(2), dp(2),
							rightCommit ? width - dp(2) : fillEdge, height - dp(2));
					canvas.drawRoundRect(dp(2), dp(2), width - dp(2), height - dp(2), dp(3), dp(3), pen);
					canvas.restoreToCount(clip);
					pen.setAlpha(255);
				}
				pen.setColor(hasOutcome ? iconColor : 0xFF77BB91);
				// Progress bar along the bottom edge, taking the same direction as the fill above.
				float sequenceEdge = dp(4) + (width - dp(8)) * holdProgress;
				canvas.drawRect(rightCommit ? width - sequenceEdge : dp(4), height - dp(3),
						rightCommit ? width - dp(4) : sequenceEdge, height - dp(1), pen);
			}
			if (multiline) {
				String[] lines = caption.split("\n");
				pen.setTypeface(ClubStyle.bold(getContext()));
				pen.setColor(isEnabled() ? 0xFFAEBBB2 : 0xFF676B70);
				pen.setTextSize(sp(9));
				float lineHeight = dp(12);
				// Centres the block of lines vertically; with two lines at 12dp spacing the first
				// sits 6dp above centre.
				float top = height / 2f - lineHeight * (lines.length - 1) / 2f;
				for (int line = 0; line < lines.length; line++) {
					String text = lines[line];
					pen.getTextBounds(text, 0, text.length(), ink);
					canvas.drawText(text, (width - pen.measureText(text)) / 2f,
							top + line * lineHeight - ink.exactCenterY(), pen);
				}
				return;
			}
			if (illustrated) {
				boolean text = !caption.isEmpty();
				if (picture == null) picture = new MarkerControlIcon(getContext(), icon);
				float baseSize = dp(text ? 36 : 48);
				float illustrationWidth = Math.min(baseSize, width - dp(8));
				// The height is a fixed fraction of the width, except for missed pot, which keeps
				// the picture's own aspect ratio.
				float illustrationHeight = illustrationWidth * .5833333f;
				if ("missed_pot".equals(icon)) {
					float fitted = Math.min(dp(36), Math.max(1, height - dp(10)));
					illustrationWidth = Math.min(fitted * picture.aspectRatio(),
							Math.max(1, width - dp(8)));
					illustrationHeight = illustrationWidth / picture.aspectRatio();
				}
				float gap = text ? dp(9) : 0f;
				float available = Math.max(1, width - dp(8) * 2 - illustrationWidth - gap);
				pen.setTypeface(ClubStyle.bold(getContext()));
				pen.setTextSize(sp(14));
				float needed = pen.measureText(caption);
				// Shrinks the text in proportion to fit: if 100px is needed but 80px is available,
				// 14sp becomes 11.2sp.
				if (needed > available) pen.setTextSize(pen.getTextSize() * available / needed);
				float textWidth = pen.measureText(caption);
				float left = (width - illustrationWidth - gap - textWidth) / 2f;
				// Missed pot puts its picture after the caption; every other illustrated button
				// puts it before.
				float iconLeft = "missed_pot".equals(icon) ? left + textWidth + gap : left;
				if (!"missed_pot".equals(icon)) left += illustrationWidth + gap;
				picture.selected("missed_pot".equals(icon) && isEnabled());
				picture.motion("missed_pot".equals(icon) && isPressed() && pressStart >= 0
						? Math.min(.999f, (float) (now - pressStart) / holdDuration()) : -1f);
				if ("missed_pot".equals(icon) && isPressed()) postInvalidateOnAnimation();
				// The live-score icon shows the master's current points for both players.
				if ("live_score".equals(icon) && master != null)
					picture.liveScore(master.points(0), master.points(1));
				picture.colors(foreground, isEnabled()
						? "live_score".equals(icon) ? liveConnected ? 0xFF77BB91
						: 0xFF898D92 : iconColor : 0xFF676B70);
				picture.setAlpha(isEnabled() ? 255 : 90);
				picture.setBounds(Math.round(iconLeft), Math.round((height - illustrationHeight) / 2f),
						Math.round(iconLeft + illustrationWidth),
						Math.round((height + illustrationHeight) / 2f));
				picture.draw(canvas);
				pen.setColor(foreground);
				pen.getTextBounds(caption, 0, caption.length(), ink);
				canvas.drawText(caption, left, height / 2f - ink.exactCenterY(), pen);
				return;
			}
			// Symbol size is 24dp alone or 19dp beside a caption, but never more than 60% of the
			// height; with no icon it is zero.
			float symbolSize = icon.isEmpty() ? 0f
					: Math.min(dp(caption.isEmpty() ? 24 : 19), height * .6f);
			float gap = symbolSize > 0f && !caption.isEmpty() ? dp(6) : 0f;
			float maxWidth = Math.max(1, width - dp(12) - symbolSize - gap);
			pen.setTypeface(ClubStyle.bold(getContext()));
			// Captions over 16 characters start at 11sp instead of 12sp, capped at 32% of the
			// height, then shrink further if still too wide.
			pen.setTextSize(Math.min(sp(caption.length() > 16 ? 11 : 12), height * .32f));
			float measured = pen.measureText(caption);
			if (measured > maxWidth) pen.setTextSize(pen.getTextSize() * maxWidth / measured);
			float textWidth = pen.measureText(caption);
			float iconLeft = leading ? dp(2) : (width - textWidth - symbolSize - gap) / 2f;
			if (symbolSize > 0f) {
				// The symbol is created on each draw with the colour for the current enabled
				// state.
				Drawable symbol = new ControlIcon(icon, isEnabled() ? iconColor : 0xFF676B70);
				symbol.setBounds(Math.round(iconLeft), Math.round((height - symbolSize) / 2f),
						Math.round(iconLeft + symbolSize),
						Math.round((height + symbolSize) / 2f));
				symbol.draw(canvas);
			}
			pen.setColor(foreground);
			pen.getTextBounds(caption, 0, caption.length(), ink);
			canvas.drawText(caption, iconLeft + symbolSize + gap,
					height / 2f - ink.exactCenterY(), pen);
		}
	}

	private TextView label(String value, int sp, int color) {
		TextView view = new ClubStyle.OpticalTitle(getContext());
		view.setText(value);
		view.setTypeface(ClubStyle.bold(getContext()));
		view.setTextSize(metrics.content(sp));
		view.setTextColor(color);
		view.setSingleLine();
		view.setIncludeFontPadding(false);
		view.setGravity(Gravity.CENTER);
		// Auto-sizing lets the text shrink down to 8 units in steps of 1 so long titles stay on
		// one line.
		view.setAutoSizeTextTypeUniformWithConfiguration(
				metrics.content(8), metrics.content(sp), 1, TypedValue.COMPLEX_UNIT_SP);
		return view;
	}

	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBaselineAligned(false);
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		return layout;
	}
	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(VERTICAL);
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		return layout;
	}

	private void breathing(LinearLayout parent) {
		View gap = new View(getContext());
		gap.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		parent.addView(gap, new LayoutParams(LayoutParams.MATCH_PARENT, dp(10)));
	}

	private void addRow(LinearLayout parent, LinearLayout row, int height, int topMargin) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(height));
		lp.topMargin = dp(topMargin);
		parent.addView(row, lp);
	}

	private void cell(LinearLayout row, View child, float weight, int height, int margin) {
		LayoutParams lp = new LayoutParams(0, dp(height), weight);
		// Only cells after the first get the left margin, so rows start flush with their edge.
		if (row.getChildCount() > 0) lp.leftMargin = dp(margin);
		row.addView(child, lp);
	}

	private int dp(float value) {
		// Scales by both the layout factor and screen density; with scale 1 and density 2, dp(44)
		// is 88px.
		return Math.round(value * metrics.scale * getResources().getDisplayMetrics().density);
	}

	private float sp(float value) {
		// Like dp but using scaledDensity, so text follows the user's font scale, and it is not
		// rounded.
		return value * metrics.scale * getResources().getDisplayMetrics().scaledDensity;
	}

	private static void feedback(View view) {
		// Plain level-0 feedback, used by the connection line before it asks for a retry.
		MarkerFeedback.action(view, 0);
	}
}
