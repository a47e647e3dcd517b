package club.nordalin.snooker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileView extends LinearLayout {
	private final LandscapeMetrics metrics;
	private final Callback callback;
	private final ScrollView scroll;
	private final LinearLayout body;
	private final LinearLayout tabs;
	private final FrameLayout identityHeading;
	private final ArrayList<View> actions = new ArrayList<>();
	private final boolean previewOnly;
	private int tab;
	private boolean editing;
	private SyncStore.AccountProfile profile;
	private JSONObject proState;
	private String devicesOrigin;
	private AccountServices.Device[] recordedDevices;
	private boolean devicesLoading;
	private boolean devicesRequested;
	private boolean otherDevicesAvailable;
	private String devicesError = "";
	private BrandLockupView identityBrand;
	private TextView headerPlan;
	private ServerPickerView devicePicker;
	private Button allDevices;
	private boolean busy;
	private String checkError = "";
	private String check = "";
	private LinearLayout balancedPanel;
	private ProfileHelpView helpView;
	private ProOffersView proPanel;
	private boolean aboutDetail;
	private int proReturnTab;
	private boolean proReturnGuestOptions;
	private boolean guestOptions;
	private View aboutBrand;
	private TextView accountSyncCaption;
	private ProgressBar accountSyncProgress;
	private ObjectAnimator aboutBrandPulse;
	private LinearLayout deviceServers;
	private View devicesBottomRule;
	private LinearLayout aboutDevices;
	private TextView devicesHeading;

	private Button deviceSignOutIcon(Runnable action) {
		SetupControls.CentredButton button = new SetupControls.CentredButton(
				getContext());
		Button text = button(button, "", false, action);
		button.icon("close");
		text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
		text.setTextSize(metrics.content(18));
		// Grey when disabled, red when enabled.
		text.setTextColor(new ColorStateList(new int[][] {
				{ -android.R.attr.state_enabled }, new int[0] }, new int[] {
				0xFF676B70, 0xFFC7464A }));
		text.setPadding(0, 0, 0, 0);
		text.setBackground(ProfilePressFeedback.surface(getContext()));
		return text;
	}

	private Button accountTextAction(String title, boolean leadingGlyph,
			int color, Runnable action) {
		Button button = button(new FooterButton(getContext()), title,
				false, action);
		button.setBackground(null);
		button.setForeground(ProfilePressFeedback.surface(getContext()));
		button.setTypeface(ClubStyle.bold(getContext()));
		button.setTextColor(new ColorStateList(new int[][] {
				{ -android.R.attr.state_enabled }, new int[0] }, new int[] {
				0xFF676B70, color }));
		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		int hitPadding = u(9);
		button.setPadding(hitPadding, 0, hitPadding, 0);
		Drawable icon = new AccountActionGlyph(leadingGlyph);
		icon.setBounds(0, 0, u(18), u(18));
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(u(8));
		return button;
	}

	private PlanPolicy currentPlan() {
		return PlanPolicy.forProfile(profile);
	}

	private boolean proActive() {
		return currentPlan().fullFeatures;
	}

	private void updateDevicesRule(ScrollView content) {
		if (devicesBottomRule == null || aboutDevices == null)
			return;
		// The rule shows only once the scroll view is laid out and the list fills it to within 2
		// units, which marks that the list may scroll.
		int required = aboutDevices.getHeight()
				+ content.getPaddingTop() + content.getPaddingBottom();
		devicesBottomRule.setVisibility(content.getHeight() > 0
				&& required >= content.getHeight() - u(2)
				? View.VISIBLE : View.INVISIBLE);
	}

	// Lines the device list up with the leading edge of the visible server card.
	private void alignDeviceActions() {
		if (devicePicker == null || aboutDevices == null
				|| devicePicker.getWidth() == 0)
			return;
		if (!(aboutDevices.getParent() instanceof ScrollView))
			return;
		ScrollView content = (ScrollView) aboutDevices.getParent();
		// Padding is the card's edge minus half the 31-unit icon column, so the icon's centre sits
		// on the card's leading edge, with at least 8 dp. Example: card at 100, content at 20,
		// half icon 15 gives 65.
		int cardLeft = leftWithinProfile((View) devicePicker.getParent())
				+ MatchArchiveView.dp(getContext(), 8) + devicePicker.visibleCardLeading(0);
		int desired = Math.max(MatchArchiveView.dp(getContext(), 8), cardLeft
				- leftWithinProfile(content) - u(31) / 2);
		// Padding is set only when it changes, so calling this from layout does not keep
		// triggering new layouts.
		if (content.getPaddingLeft() != desired)
			content.setPadding(desired, content.getPaddingTop(),
					content.getPaddingRight(), content.getPaddingBottom());
	}

	private void refreshAccountFromIdentity() {
		// Ignored while busy, like the other account actions.
		if (busy)
			return;
		callback.choiceFeedback();
		callback.refresh();
	}

	private void showPro() {
		showPro(false);
	}

	private void showPro(boolean redeemFirst) {
		// Remembers where the user came from, so closing the PRO subpage can restore that tab and
		// guest-options state.
		proReturnTab = tab;
		proReturnGuestOptions = guestOptions;
		clearSecrets();
		MatchArchiveView.hideInput(this);
		helpView = null;
		aboutDetail = true;
		editing = false;
		releasePreview();
		balancedPanel = null;
		body.removeAllViews();
		body.setPadding(0, 0, 0, 0);
		body.setGravity(Gravity.CENTER_VERTICAL);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		actions.clear();
		identityBrand = null;
		headerPlan = null;
		identityHeading.removeAllViews();
		tabs.setVisibility(GONE);
		identityHeading.setLayoutParams(new LinearLayout.LayoutParams(0,
				MatchArchiveView.dp(getContext(), metrics.headerHeight), 1));
		((View) identityHeading.getParent()).setVisibility(GONE);
		// Captured once per panel; the callbacks below keep this value even if sign-in changes
		// while the panel is open.
		boolean guest = !signedIn();
		proPanel = new ProOffersView(getContext(), new ProOffersView.Callback() {
			@Override
			public void back() {
				closeSubpage();
			}

			@Override
			public void buy(String plan) {
				// "individual" goes to the contact page. Any other plan must be m1, m3, m6 or y1,
				// with an optional "plus_" prefix, or nothing opens.
				if ("individual".equals(plan)) {
					callback.openLink("https://pro-portal.example/pro#contact");
				} else if (plan != null && plan.matches(
						"(?:plus_)?(?:m1|m3|m6|y1)")) {
					callback.openLink("https://pro-portal.example/pro?plan="
							+ Uri.encode(plan));
				}
			}

			// Guests are sent to the sign-in tab before a trial or code.
			@Override
			public void trial() {
				if (guest) {
					guestOptions = false;
					NavigationMotion.change(ProfileView.this, () ->
							selectTab(0), true);
				} else {
					confirmTrial();
				}
			}

			@Override
			public void redeem() {
				if (guest) {
					guestOptions = false;
					NavigationMotion.change(ProfileView.this, () ->
							selectTab(0), true);
				} else {
					enterProCode();
				}
			}

			@Override
			public void feedback() {
				callback.previewFeedback();
			}
		}, guest);
		// At least 1 px high, because the scroll view still reports height 0 before its first
		// layout.
		body.addView(proPanel, new LinearLayout.LayoutParams(-1, Math.max(1,
				scroll.getHeight() - scroll.getPaddingTop()
						- scroll.getPaddingBottom())));
		post(this::fitHelp);
		// Guests never load PRO state, so proState stays null for them.
		if (!guest)
			loadPro(redeemFirst);
	}

	private void loadPro(boolean redeemFirst) {
		ProOffersView panel = proPanel;
		// Cleared first so confirmTrial does nothing until this request answers.
		proState = null;
		callback.proRequest("GET", "/v1/account/pro", null,
				(state, status) -> {
					// Drops the reply if the panel was replaced or the subpage closed while the
					// request was in flight, so an old answer never fills a newer panel.
					if (panel != proPanel || !aboutDetail)
						return;
					proState = state;
					panel.state(state, status);
				});
	}

	private void confirmTrial() {
		// No dialog unless the PRO state has loaded and marks the trial as eligible.
		if (proState == null)
			return;
		JSONObject trial = proState.optJSONObject("trial");
		if (trial == null || !trial.optBoolean("eligible"))
			return;
		// The trial end is computed from the server's clock when it sent one, falling back to the
		// device clock, then one calendar month later in UTC. From 31.01 this gives the last day
		// of February, since plusMonths clamps to the month's length.
		String expiresOn = Instant.ofEpochMilli(proState.optLong(
				"serverTimeMs", System.currentTimeMillis()))
				.atZone(ZoneOffset.UTC).plusMonths(1)
				.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		new ClubDialog.Builder(getContext())
				.setTitle("TRY FREE")
				.setMessage("Activate your one-time TRIAL until "
						+ expiresOn + "?\n\nOne month of PRO tools, with ads and watermarked shares. Limits: 16 players / 150 matches.\n\nOne free trial per account. No card details, payment or automatic renewal.")
				.setNegativeButton("CANCEL", null)
				.setPositiveButton("ACTIVATE", (dialog, which) ->
						mutatePro("/v1/account/pro/trial", null))
				.create().show();
	}

	private void enterProCode() {
		// A one-element array lets the key callback reach the dialog that is built after it.
		AlertDialog[] dialog = new AlertDialog[1];
		AccountKeyboardView input = new AccountKeyboardView(getContext(),
				"PRO code", "", AccountKeyboardView.Kind.TEXT, code -> {
					// A blank or all-space code leaves the dialog open and sends nothing.
					if (code.trim().isEmpty())
						return;
					dialog[0].dismiss();
					mutatePro("/v1/account/pro/redeem", code.trim());
				}, callback::keyFeedback);
		dialog[0] = new ClubDialog.Builder(getContext())
				.setTitle("ACTIVATE PRO CODE").setView(input)
				.setNegativeButton("CANCEL", null).create();
		dialog[0].show();
	}

	private void mutatePro(String path, String code) {
		JSONObject body = new JSONObject();
		try {
			// Each call gets a fresh operation id, so two taps send two distinct operations.
			body.put("operationId", UUID.randomUUID().toString());
			if (code != null)
				body.put("code", code);
		} catch (JSONException impossible) {
			return;
		}
		ProOffersView panel = proPanel;
		if (panel == null)
			return;
		panel.busy();
		callback.proRequest("POST", path, body, (state, status) -> {
			// Only the panel identity is checked here, so a result still lands after the subpage
			// closes as long as no other panel has replaced it.
			if (panel != proPanel)
				return;
			proState = state;
			panel.state(state, status);
			// A null status is treated as success; only then is the notice shown.
			if (status == null)
				AppNotice.success(getContext(),
						"Plan activated. Your account is being updated.");
		});
	}

	public void accountSync(CloudSync.SyncStatus status) {
		if (accountSyncCaption == null || accountSyncProgress == null)
			return;
		boolean loading = status != null && status.historyLoading;
		String detail = status == null ? "" : status.historyDetail;
		String warning = AccountConnectionState.profileWarning(check,
				checkError);
		// A connection warning replaces the sync caption; while syncing, the detail is appended to
		// the loading text.
		String message = warning.isEmpty() ? (loading
				? "Syncing your account data…"
						+ (detail.isEmpty() ? "" : " " + detail)
				: detail) : warning;
		accountSyncCaption.setText(message);
		accountSyncCaption.setContentDescription(warning.isEmpty()
				? message : message + " " + checkError
						+ (detail.isEmpty() ? "" : " " + detail));
		accountSyncProgress.setVisibility(loading
				? View.VISIBLE : View.INVISIBLE);
	}

	private void requestAboutUpdate() {
		if (busy)
			return;
		callback.choiceFeedback();
		callback.openUpdate();
	}

	private void stopAboutPulse() {
		if (aboutBrandPulse != null) {
			aboutBrandPulse.cancel();
			aboutBrandPulse = null;
		}
		if (aboutBrand != null)
			aboutBrand.setAlpha(1f);
	}

	private void animateAboutCheck(boolean checking) {
		if (!checking) {
			stopAboutPulse();
			return;
		}
		// Never starts a second pulse over a running one.
		if (aboutBrand == null || aboutBrandPulse != null)
			return;
		// With system animations off, the logo stays at full alpha instead of pulsing.
		if (!ValueAnimator.areAnimatorsEnabled())
			return;
		aboutBrandPulse = ObjectAnimator.ofFloat(aboutBrand, "alpha",
				1f, 0.58f, 1f);
		aboutBrandPulse.setDuration(700);
		// Repeats until stopAboutPulse cancels it and resets alpha to 1.
		aboutBrandPulse.setRepeatCount(ObjectAnimator.INFINITE);
		aboutBrandPulse.start();
	}

	private void refreshDeviceSelection() {
		if (deviceServers == null)
			return;
		for (int i = 0; i < deviceServers.getChildCount(); i++) {
			View child = deviceServers.getChildAt(i);
			if (!(child instanceof Button))
				continue;
			// Selection is compared by node, not by exact origin string.
			boolean selected = TrustedOrigins.sameNode(devicesOrigin, String.valueOf(child.getTag()));
			child.setSelected(selected);
			child.setBackground(thinChoice(selected, TrustedOrigins.sameNode(String.valueOf(child.getTag()), "https://203.0.113.10")));
			((TextView) child).setTextColor(selected
					? 0xFFEFE7D1 : 0xFFAEBBB2);
		}
	}

	private void refreshDevices() {
		if (busy)
			return;
		devicesRequested = true;
		devicesLoading = true;
		devicesError = "";
		refreshDeviceSelection();
		renderAboutDevices();
		// Preview mode never contacts a server; loading ends at once so the empty state shows.
		if (!previewOnly)
			callback.devices(devicesOrigin);
		else
			devicesLoading = false;
	}

	private void renderAboutDevices() {
		if (aboutDevices == null)
			return;
		aboutDevices.removeAllViews();
		long currentTime = System.currentTimeMillis();
		if (devicesHeading != null) {
			devicesHeading.setText(devicesLoading
					? "UPDATING…" : "DEVICES");
			devicesHeading.setEnabled(!busy && !devicesLoading);
		}
		if (allDevices != null)
			allDevices.setContentDescription("Sign out other devices on "
					+ serverLabel(devicesOrigin) + ". Keep this device signed in.");
		// With nothing to list, sign-out-all is hidden and disabled, and the row shows loading,
		// the error or an empty message.
		if (recordedDevices == null || recordedDevices.length == 0) {
			TextView state = label(devicesLoading ? "Loading devices…"
					: (!devicesError.isEmpty() ? devicesError
							: "No devices to show"), 12, 0xFFAEBBB2, false);
			state.setMaxLines(3);
			state.setGravity(Gravity.CENTER);
			aboutDevices.addView(state, new LinearLayout.LayoutParams(-1,
					u(72)));
			otherDevicesAvailable = false;
			if (allDevices != null) {
				allDevices.setEnabled(false);
				allDevices.setVisibility(GONE);
			}
			return;
		}
		// Sorted on a copy so recordedDevices keeps the order it was given in.
		AccountServices.Device[] sorted = recordedDevices.clone();
		Arrays.sort(sorted, (left, right) -> {
			int rank = Integer.compare(DevicePresentation.rank(left.current,
					left.activeSessions, left.lastSeenAtMs, currentTime),
					DevicePresentation.rank(right.current,
							right.activeSessions, right.lastSeenAtMs,
							currentTime));
			// Equal ranks put the most recently seen device first.
			return rank == 0 ? Long.compare(right.lastSeenAtMs,
					left.lastSeenAtMs) : rank;
		});
		boolean found = false;
		for (AccountServices.Device device : sorted) {
			String name = DevicePresentation.name(device.name);
			// The current device also takes the tablet glyph when this screen is laid out as a
			// tablet.
			boolean tablet = isTabletName(name)
					|| (device.current && metrics.tablet);
			LinearLayout row = MatchArchiveView.row(getContext());
			row.setBaselineAligned(false);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView icon = new ImageView(getContext());
			icon.setImageDrawable(new DeviceGlyph(tablet));
			icon.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
					u(31), u(44));
			iconLayout.rightMargin = u(12);
			row.addView(icon, iconLayout);
			LinearLayout text = MatchArchiveView.column(getContext());
			String status = DevicePresentation.status(device.current,
					device.activeSessions, device.lastSeenAtMs, currentTime);
			TextView title = opticalLabel(name, 12, 0xFFEFE7D1, true);
			fit(title, 10, 12);
			title.setMaxLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setTag("profile-device-name");
			title.setContentDescription(name);
			TextView state = opticalLabel(status, 9,
					device.current || status.equals("ONLINE")
							? 0xFF77BB91 : 0xFFAEBBB2, false);
			state.setSingleLine(true);
			text.addView(new AccountIdentityRow(getContext(), title, state,
					u(10)), new LinearLayout.LayoutParams(-1,
					u(24)));
			String lastContact = DevicePresentation.lastContact(device.workRole,
					device.lastSeenAtMs);
			if (!lastContact.isEmpty()) {
				TextView date = label(lastContact, 9, 0xFFAEBBB2, false);
				fit(date, 8, 9);
				date.setSingleLine(true);
				date.setEllipsize(TextUtils.TruncateAt.END);
				date.setTag("profile-device-last-contact");
				date.setContentDescription(lastContact);
				date.setTooltipText(lastContact);
				text.addView(date, new LinearLayout.LayoutParams(-1,
						u(16)));
			}
			row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
			row.setContentDescription(name + ". " + status
					+ (lastContact.isEmpty() ? "" : ". "
							+ lastContact));
			// Only other devices with active sessions count; the sign-out button also needs
			// revocation to be available for this server.
			if (!device.current && device.activeSessions > 0) {
				found = true;
				if (callback.deviceRevocationAvailable(devicesOrigin)) {
					// The origin is fixed now, so a later server switch cannot send this revoke to
					// another server.
					String origin = devicesOrigin;
					Button sign = deviceSignOutIcon(() ->
							callback.revokeDevice(origin, device.id));
					sign.setTag("profile-device-sign-out");
					sign.setContentDescription("Sign out " + name + " on "
							+ serverLabel(origin));
					sign.setTooltipText(sign.getContentDescription());
					// The touch target is at least 48 dp square, whatever the unit scale.
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
							Math.max(MatchArchiveView.dp(getContext(), 48), u(48)),
							Math.max(MatchArchiveView.dp(getContext(), 48), u(48)));
					layout.leftMargin = u(12);
					row.addView(sign, layout);
				}
			}
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					-1, -2);
			layout.topMargin = u(5);
			layout.bottomMargin = u(5);
			aboutDevices.addView(row, layout);
		}
		// Sign-out-all needs at least one such device and revocation on the current server.
		otherDevicesAvailable = found && callback.deviceRevocationAvailable(
				devicesOrigin);
		if (allDevices != null) {
			allDevices.setEnabled(!busy && !devicesLoading
					&& otherDevicesAvailable);
			allDevices.setVisibility(
					otherDevicesAvailable ? VISIBLE : GONE);
		}
		// After a failed refresh the saved list stays on screen, marked as offline.
		if (!devicesError.isEmpty()) {
			TextView stale = label("Offline · saved device list",
					11, 0xFFAEBBB2, false);
			aboutDevices.addView(stale, new LinearLayout.LayoutParams(-1,
					u(30)));
		}
	}

	public void showDevicesError(String error) {
		showDevicesError(devicesOrigin, error);
	}

	public void showDevicesError(String origin, String error) {
		// Errors for a server other than the one shown are ignored.
		if (!TrustedOrigins.sameNode(devicesOrigin, origin))
			return;
		devicesLoading = false;
		// A message containing "sign in", in any case, becomes a sign-in prompt for that server;
		// any other or null error gets the retry text.
		devicesError = error != null && error.toLowerCase(Locale.ROOT)
				.contains("sign in")
				? "Sign in to " + serverLabel(origin)
						+ " to view its devices."
				: "Device list unavailable. Tap DEVICES to retry.";
		renderAboutDevices();
	}

}
