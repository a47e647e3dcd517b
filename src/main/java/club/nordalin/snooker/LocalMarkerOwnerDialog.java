/*
 * Shows the QR for a LocalMarkerInvite and keeps a status panel in step with a Model, re-rendering
 * every 250 ms while the dialog is showing. render reads connection, claim, countdown, error and
 * sequence values and sets text, visibility and enablement; the click handlers call retry or
 * disconnect and then render again. When the error code is MARKER_ALREADY_ASSIGNED, the button
 * starts a repair flow through a MarkerOwnerClient that checks the match's current assignment and
 * may revoke it after confirmation. The flags repairing, retryPrevious, revokeRequested and closed
 * are shared by render, that flow and dismiss, which tears down the timer, client, confirmation
 * and bitmap.
 */
package club.nordalin.snooker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

/// Head-owned Bluetooth marker invitation. Disconnecting revokes only the marker
/// session; the match, referee invitation, and previously saved observations remain.
final class LocalMarkerOwnerDialog extends Dialog {
	/**
	 * Read on every render, so calls should be cheap; retry and disconnect are the only actions
	 * the dialog asks of it directly.
	 */
	interface Model {
		boolean connected();
		long headSequence();
		long cloudSequence();
		String error();
		String errorCode();
		void retry();
		void disconnect();

		default boolean claimed() { return false; }

		/**
		 * The -1 default hides the expiry line and never counts as expired, since render treats
		 * only 0 as expired and only values of 0 or more as shown.
		 */
		default long remainingSeconds() { return -1; }
	}

	private final Handler tick = new Handler(Looper.getMainLooper());
	private final LocalMarkerInvite invitation;
	private final Model head;
	private final String node;
	private final RemoteInviteLayout shell;
	private final TextView status;
	private final TextView detail;
	private final TextView expiry;
	private final Button disconnect;
	private final ImageView qr;
	/**
	 * Kept so that a second tap cannot stack confirmations, and so that dismiss can close
	 * whichever confirmation is open.
	 */
	private ClubDialog confirmation;
	/**
	 * Client for the repair flow; it is non-null only between reviewPrevious and its resolution or
	 * dismiss, and retryPrevious needs it.
	 */
	private MarkerOwnerClient previous;
	private Bitmap bitmap;
	private boolean closed;
	/**
	 * True while a check, revoke or retry of the previous marker is in flight; it disables the QR,
	 * status tap and button.
	 */
	private boolean repairing;
	/**
	 * Set when the client reported a message, so the button becomes RETRY PREVIOUS and reruns the
	 * last saved action.
	 */
	private boolean retryPrevious;
	/**
	 * Marks that REPLACE was confirmed, so a later report that the other assignment is still
	 * ACTIVE becomes an error instead of a new prompt.
	 */
	private boolean revokeRequested;
	/**
	 * When non-empty, this takes priority over the Model's error in the detail line.
	 */
	private String repairMessage = "";
	/**
	 * Each run re-renders and schedules itself again; it stops once the dialog is closed or
	 * hidden, and onStart restarts it.
	 */
	private final Runnable countdown = new Runnable() {
		@Override public void run() {
			if (closed || !isShowing()) return;
			render();
			tick.postDelayed(this, 250L);
		}
	};

	LocalMarkerOwnerDialog(Context context, LocalMarkerInvite invitation,
		LocalMarkerHead head, String node) {
		// Adapts a LocalMarkerHead into a Model by forwarding every call, including the two that
		// have defaults.
		this(context, invitation, new Model() {
			@Override public boolean connected() { return head.connected(); }
			@Override public long headSequence() { return head.headSequence(); }
			@Override public long cloudSequence() { return head.cloudSequence(); }
			@Override public String error() { return head.error(); }
			@Override public String errorCode() { return head.errorCode(); }
			@Override public void retry() { head.retry(); }
			@Override public void disconnect() { head.disconnect(); }
			@Override public boolean claimed() { return head.claimed(); }
			@Override public long remainingSeconds() { return head.remainingSeconds(); }
		}, node);
	}

	LocalMarkerOwnerDialog(Context context, LocalMarkerInvite invitation, Model head,
		String node) {
		super(context);
		this.head = head;
		this.invitation = invitation;
		this.node = node;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		shell = new RemoteInviteLayout(context, "MARKER REMOTE", this::dismiss);
		qr = new ImageView(context);
		qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
		qr.setContentDescription("Scan this QR on the marker phone. Tap to check Bluetooth.");
		qr.setFocusable(true);
		// 512 by 512 pixels from MarkerQrCode, shown at 160 scaled units; FIT_CENTER keeps it
		// square.
		bitmap = Bitmap.createBitmap(MarkerQrCode.markerPixels(invitation, 512), 512, 512,
			Bitmap.Config.ARGB_8888);
		qr.setImageBitmap(bitmap);
		shell.left.addView(qr, new LinearLayout.LayoutParams(shell.u(160f), shell.u(160f)));
		status = shell.label("CONNECTING…", 13, 0xFFAEBBB2, true);
		status.setTag("remote-connection-status");
		shell.left.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(26f)));
		expiry = shell.label("", 10, 0xFFAEBBB2, false);
		expiry.setTag("marker-invite-expiry");
		expiry.setSingleLine(true);
		shell.left.addView(expiry, new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(20f)));

		shell.right.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Fixed offset below the dialog title.
		View offset = new View(context);
		shell.right.addView(offset, new LinearLayout.LayoutParams(1, shell.u(52f)));
		LinearLayout primary = RemoteInviteLayout.column(context);
		primary.setTag("marker-invite-primary");
		primary.setGravity(Gravity.CENTER_VERTICAL);
		shell.right.addView(primary, new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(160f)));
		View title = shell.sectionTitle("phone", "USE A PHONE", 0xFFEFE7D1);
		primary.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(36f)));
		TextView instructions = shell.instructions(
			"Enable Bluetooth on both devices to collect manual statistics for this match.",
			12, 13);
		instructions.setTag("marker-invite-instructions");
		SpannableString instruction = new SpannableString(instructions.getText());
		// The span covers the 9 chars of "Bluetooth" and is applied only if the word is found.
		int blue = instruction.toString().indexOf("Bluetooth");
		if (blue >= 0) {
			instruction.setSpan(new ForegroundColorSpan(0xFF72A8D1), blue, blue + 9,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			instruction.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), blue, blue + 9,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			instructions.setText(instruction);
		}
		instructions.setMaxLines(3);
		LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(52f));
		instructionParams.topMargin = shell.u(6f);
		primary.addView(instructions, instructionParams);
		TextView qrGuide = shell.instructions("Scan this QR in the app. No Internet or Wi-Fi needed.", 12, 13);
		qrGuide.setTag("marker-invite-guide");
		LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(44f));
		guideParams.topMargin = shell.u(8f);
		primary.addView(qrGuide, guideParams);

		LinearLayout statusRow = RemoteInviteLayout.row(context);
		statusRow.setTag("marker-invite-status-row");
		shell.right.addView(statusRow, new LinearLayout.LayoutParams(MATCH_PARENT, shell.u(52f)));

		detail = shell.instructions("", 10, 12);
		detail.setTextColor(0xFFAEBBB2);
		detail.setMaxLines(3);
		statusRow.addView(detail, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

		// Three-way handler: RETRY PREVIOUS reruns the saved action, REPLACE PREVIOUS starts the
		// review, and otherwise a confirmation guards the plain disconnect.
		disconnect = MarkerView.button(context, "DISCONNECT", "close", () -> {
			if (retryPrevious) {
				retryPrevious();
				return;
			}
			if ("MARKER_ALREADY_ASSIGNED".equals(head.errorCode())) {
				reviewPrevious();
				return;
			}
			if (confirmation != null && confirmation.isShowing()) return;
			confirmation = new ClubDialog.Builder(context)
				.setTitle("DISCONNECT MARKER?")
				.setMessage("Saved observations stay on both devices. "
					+ "The referee remote and match are unchanged.")
				.setNegativeButton("CANCEL", null)
				.setPositiveButton("DISCONNECT", (dialog, which) -> {
					head.disconnect();
					render();
				}).create();
			confirmation.show();
		});
		disconnect.setTextSize(shell.scale * 11f);
		disconnect.setTextColor(0xFFC7464A);
		((SetupControls.CentredButton) disconnect).iconColor(0xFFC7464A);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(shell.u(142f), shell.u(44f));
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		buttonParams.leftMargin = shell.u(8f);
		statusRow.addView(disconnect, buttonParams);
		// Tapping the status while connected goes through the same handler as the button, so the
		// same three-way choice applies.
		status.setOnClickListener(view -> {
			if (!head.connected() || repairing) return;
			MatchArchiveView.feedback(view);
			disconnect.performClick();
		});
		// Fades the QR as feedback, then asks the Model to retry; render applies the dimmed alpha
		// again if the invite has expired.
		qr.setOnClickListener(view -> {
			MatchArchiveView.feedback(view);
			qr.animate().cancel();
			qr.setAlpha(0.50f);
			qr.animate().alpha(1f).setDuration(220L).start();
			head.retry();
			render();
		});
		setContentView(shell);
		render();
	}

	void render() {
		boolean connected = head.connected();
		String error = head.error();
		long remaining = head.remainingSeconds();
		// For example, remaining 125 unclaimed shows "EXPIRES IN 02:05", while 0 unclaimed dims
		// the QR to 0.28 and changes its description to a renew prompt.
		boolean expired = !head.claimed() && remaining == 0;
		shell.connectionStatus(status, connected, repairing,
			head.claimed(), !expired, expired, !error.isEmpty());
		expiry.setText(!head.claimed() && remaining >= 0
			? String.format(Locale.ENGLISH, "EXPIRES IN %02d:%02d",
			remaining / 60, remaining % 60) : "");
		qr.setAlpha(expired ? 0.28f : 1f);
		qr.setEnabled(!connected && !repairing);
		qr.setContentDescription(expired
			? "Marker invitation expired. Tap to renew it."
			: "Scan this QR on the marker phone. Tap to check Bluetooth.");
		// This error code alone switches the button to its replace role.
		boolean previousActive = "MARKER_ALREADY_ASSIGNED".equals(head.errorCode());
		disconnect.setText(retryPrevious ? "RETRY PREVIOUS"
			: previousActive ? "REPLACE PREVIOUS" : "DISCONNECT");
		((SetupControls.CentredButton) disconnect).icon(retryPrevious ? "sync" : "close");
		LinearLayout.LayoutParams disconnectParams =
			(LinearLayout.LayoutParams) disconnect.getLayoutParams();
		// The wider 210-unit button fits the longer labels, and layout params are reassigned only
		// when the width changes, so unchanged renders trigger no relayout.
		int width = shell.u(retryPrevious || previousActive ? 210f : 142f);
		if (disconnectParams.width != width) {
			disconnectParams.width = width;
			disconnect.setLayoutParams(disconnectParams);
		}
		status.setClickable(connected && !repairing);
		status.setFocusable(connected);
		status.setBackground(connected
			? ProfilePressFeedback.surface(getContext()) : null);
		status.setContentDescription(connected
			? "Connected. Tap to disconnect marker phone" : status.getText());
		// The button is shown only for the previous-marker cases; a plain disconnect is reached by
		// tapping the connected status.
		disconnect.setVisibility(previousActive || retryPrevious
			? View.VISIBLE : View.GONE);
		disconnect.setEnabled((connected || previousActive || retryPrevious) && !repairing);
		// Priority is repair message, then Model error, then a pending-sync note when the head
		// sequence is ahead of the cloud sequence, else blank; the colour follows only the Model
		// error, even when a repair message is shown.
		detail.setText(!repairMessage.isEmpty()
			? repairMessage : error.isEmpty()
			? (head.headSequence() > head.cloudSequence()
				? "Saved on this device · waiting to synchronize" : "")
			: error);
		detail.setTextColor(error.isEmpty() ? 0xFFAEBBB2 : 0xFFC7464A);
	}

	/**
	 * Ignored while repairing, closed or confirming, and any earlier client is closed first so
	 * only one callback stream updates the flags.
	 */
	private void reviewPrevious() {
		if (repairing || closed || confirmation != null && confirmation.isShowing()) return;
		if (previous != null) previous.close();
		repairing = true;
		revokeRequested = false;
		retryPrevious = false;
		repairMessage = "CHECKING PREVIOUS MARKER…";
		render();
		previous = new MarkerOwnerClient(getContext(), state -> {
			// Busy states are skipped; a callback arriving after dismiss is ignored because closed
			// is set first there.
			if (closed || state.busy) return;
			// A non-empty message ends the check and offers RETRY PREVIOUS.
			if (!state.message.isEmpty()) {
				repairing = false;
				retryPrevious = true;
				repairMessage = state.message;
				render();
				return;
			}
			if (!state.loaded) return;
			retryPrevious = false;
			// An ACTIVE assignment that differs from this invitation's assignment blocks the
			// handoff; an absent, inactive or identical one lets the head retry below.
			if (state.assignmentId != null && "ACTIVE".equals(state.assignmentStatus)
				&& !state.assignmentId.toString().equals(invitation.assignmentId)) {
				if (revokeRequested) {
					repairing = false;
					repairMessage = "The previous marker is still active. Check the connection and retry.";
					render();
					return;
				}
				UUID previousId = state.assignmentId;
				long previousGeneration = state.generation;
				repairing = false;
				repairMessage = "Previous marker session is still active.";
				render();
				confirmation = new ClubDialog.Builder(getContext())
					.setTitle("REPLACE PREVIOUS MARKER?")
					.setMessage("Disconnect the previous marker for this match and use the "
						+ "local Bluetooth session. Its saved observations are kept. "
						+ "Unsynchronized entries on the previous marker must be sent before replacing it.")
					.setNegativeButton("CANCEL", null)
					.setPositiveButton("REPLACE", (dialog, which) -> {
						// Rechecked when the button is pressed, because the dialog may have been
						// dismissed or the client cleared while the confirmation was open.
						if (closed || previous == null
							|| previousId.toString().equals(invitation.assignmentId)
							|| previousGeneration < 1) return;
						repairing = true;
						revokeRequested = true;
						repairMessage = "DISCONNECTING PREVIOUS MARKER…";
						render();
						previous.revoke();
					}).create();
				confirmation.show();
				return;
			}
			// Nothing blocks the handoff any more, so the client is released and the head retries
			// its connection.
			repairing = false;
			repairMessage = "";
			previous.close();
			previous = null;
			head.retry();
			render();
		});
		// The match id is a UUID string, normalised by LocalMarkerInvite.
		previous.open(node, UUID.fromString(invitation.matchId));
	}

	private void retryPrevious() {
		// Needs a live client from reviewPrevious, so it does nothing after dismiss or before any
		// review.
		if (closed || repairing || previous == null) return;
		repairing = true;
		retryPrevious = false;
		revokeRequested = false;
		repairMessage = "RETRYING PREVIOUS SAVED ACTION…";
		render();
		previous.retry();
	}

	@Override protected void onStart() {
		super.onStart();
		shell.size(this);
		render();
		// Removing first keeps repeated starts from running two countdown loops.
		tick.removeCallbacks(countdown);
		tick.postDelayed(countdown, 250L);
	}

	@Override public void dismiss() {
		// Set before cleanup so that countdown and client callbacks return early from this point
		// on.
		closed = true;
		tick.removeCallbacksAndMessages(null);
		retryPrevious = false;
		if (previous != null) {
			previous.close();
			previous = null;
		}
		if (confirmation != null) {
			confirmation.dismiss();
			confirmation = null;
		}
		qr.animate().cancel();
		// The drawable is cleared before recycling so the view never draws a recycled bitmap.
		qr.setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		super.dismiss();
	}
}
