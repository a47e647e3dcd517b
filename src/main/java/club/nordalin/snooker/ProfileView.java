package club.nordalin.snooker;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import org.json.JSONObject;

public final class ProfileView extends LinearLayout {
	private final static String[] COLOR_LABELS = { "NAME BACKGROUND",
		"POINTS BACKGROUND",
		"MATCH BACKGROUND",
		"PLAYER NAMES",
		"FRAME POINTS",
		"MATCH SCORE",
		"STATISTIC TITLE BACKGROUND",
		"STATISTIC TITLE",
		"STATISTIC VALUE BACKGROUND",
		"STATISTIC VALUES",
		"BREAK", "POINTER",
		"TIMER BACKGROUND",
		"TIMER VALUE",
		"COMPARISON HIGHLIGHT",
		"TIMER LABEL",
		"BREAK BACKGROUND"
	};

	private final Callback callback;

	private final boolean previewOnly;

	private final String origin;

	private final LandscapeMetrics metrics;

	private final FrameLayout identityHeading;

	private final LinearLayout tabs;

	private final ScrollView scroll;

	private final LinearLayout body;

	private final TextView message;

	private final ArrayList<View> actions = new ArrayList<>();

	private final ArrayList<EditText> secrets = new ArrayList<>();
	private final IdentityHashMap<View, Integer> inputVisibility = new IdentityHashMap<>();

	private ProgressBar connectingProgress, aboutUpdateProgress, accountSyncProgress;

	private LinearLayout balancedPanel, registrationFields, authForm, styleChoices, deviceServers, aboutDevices, colorControls, pointerChoices, accountColumns, accountEntitlement;

	private AccountEmailLine accountEmailLine;

	private AccountKeyboardView accountKeyboard;

	private Button authSignInTab, authRegisterTab, authMode, colorElement, accountContact;

	private View devicesBottomRule, colorCopy, aboutUpdateCheck;

	private ImageView accountConnection, pointerStyleAction;
	private TextView identity, connection, ruConnection, nlConnection, formError, passwordRules, connectionDetail, accountExpiry, accountPlan, devicesHeading,
		accountSyncCaption, codeLifetime, colorValue, demoHeading, headerPlan, largeDemoHeading;

	private BrandLockupView identityBrand;

	private EditText email, password, name, code, confirmPassword, newPassword, registrationName;

	private Button forgotPassword, resend, submit, allDevices;

	private ProfileHelpView helpView;

	private FrameLayout profilePreviewBox;

	private ScoreboardStylePreview largeDemo, styleDemo, retainedPreview;

	private BroadcastLinkView statisticsOutput, boardOutput;

	private ServerPickerView devicePicker, serverPicker;

	private SyncStore.AccountProfile profile;

	private int tab, selectedColor, previewScene, proReturnTab;

	private long previewEpochMs = System.currentTimeMillis();
	private SyncStore.AccountChallenge challenge;

	private AccountServices.RecoveryChallenge recovery;

	private JSONObject proState;

	private CloudSync.SyncStatus sync;

	private boolean editing, registration, busy, active, adjustingColor, guestOptions, inputWasEditing, passwordEntry, passwordChange, aboutDetail, proReturnGuestOptions, editingTheme, identitySignedIn;

	private View aboutBrand;
	private ObjectAnimator aboutBrandPulse;

	private TextView aboutUpdateDetail, aboutUpdateStatus;

	private Button aboutUpdateAction;

	private SeekBar[] colorChannels;

	private int[] customColors, resetColors;

	private String demoTheme, customBase = "club", customPointer = "triangle",
		recoveryPasswordDraft = "", authOrigin = "", authEmail = "", authDisplayName = "", detail = "", check = "", checkError = "",
		nlStatus = "CHECKING", ruStatus = "CHECKING";

	private Dialog previewDialog;

	private ClubDialog colorCodeDialog, pointerDialog;

	private ProOffersView proPanel;

	private String devicesError = "", codeLifetimePrefix = "";

	private String devicesOrigin;

	private AccountServices.Device[] recordedDevices;

	private boolean devicesLoading, devicesRequested, otherDevicesAvailable;

	/**
	 * Polls the device list every 15 seconds for as long as the view is attached. A request goes
	 * out only for a signed-in, focused, non-preview profile tab whose device section is built.
	 * After detach the loop ends and is not restarted here.
	 */
	final private Runnable devicePulse = new Runnable() {
		@Override
		public void run() {
			if (isAttachedToWindow() && hasWindowFocus() && signedIn() && tab == 0 && !aboutDetail && aboutDevices != null && !busy && !devicesLoading && !previewOnly) {
				// Set before the callback so later pulses skip while a request is still
				// outstanding.
				devicesLoading = true;
				callback.devices(devicesOrigin);
			}

			// Reschedules even when no request was sent, so polling resumes once the conditions
			// hold again.
			if (isAttachedToWindow()) postDelayed(this, 15000L);
		}
	};

	/**
	 * Ticks once a second to refresh the challenge or recovery actions. It stops by itself when
	 * both are cleared or the view detaches; selectTab also removes it.
	 */
	final private Runnable countdown = new Runnable() {
		@Override
		public void run() {
			updateChallengeActions();
			if (isAttachedToWindow() && (challenge != null || recovery != null)) postDelayed(this, 1000L);
		}
	};

	public ProfileView(Context context, String account, SyncStore.AccountProfile value, boolean restored, String text, boolean createAccount, Callback listener) {
		this(context, account, value, restored, text, createAccount, listener, false);
	}

	ProfileView(Context context, String account, SyncStore.AccountProfile value, boolean restored, String text, boolean createAccount,
		Callback listener, boolean preview) {
		super(context);

		previewOnly = preview;

		callback = listener;
		origin = account;
		devicesOrigin = account;
		profile = value;
		active = restored;
		registration = createAccount;
		detail = text == null ? "" : text;
		metrics = LandscapeMetrics.from(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xff0b1110);
		setPadding(MatchArchiveView.dp(context, 16f), MatchArchiveView.dp(context, 6f), MatchArchiveView.dp(context, 16f), MatchArchiveView.dp(context, 10f));
		setFocusableInTouchMode(true);
		// Nothing is restored from saved instance state; the page is rebuilt from the constructor
		// arguments.
		setSaveEnabled(false);

		// Keep the account identity inside the header row next to the tabs.
		final LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		identityHeading = new FrameLayout(context);
		// Weight 1 gives the identity heading whatever width the wrap-content tabs leave.
		header.addView(identityHeading, new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, metrics.headerHeight),
			1));
		refreshIdentityHeading();

		tabs = MatchArchiveView.row(context);
		tabs.setGravity(Gravity.CENTER);
		tabs.setBaselineAligned(false);
		header.addView(tabs, new LinearLayout.LayoutParams(-2, MatchArchiveView.dp(context, metrics.headerHeight)));
		final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
			-1, MatchArchiveView.dp(context, metrics.headerHeight));
		headerParams.bottomMargin = u(6);
		addView(header, headerParams);

		scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
		body = MatchArchiveView.column(context);
		body.setPadding(0, 0, 0, u(4));
		scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
		addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		// The help page is refitted whenever the scroll area changes size.
		scroll.addOnLayoutChangeListener((scrollView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitHelp());

		connectingProgress = new ProgressBar(context, null,
			android.R.attr.progressBarStyleHorizontal);
		connectingProgress.setIndeterminate(true);
		connectingProgress.setIndeterminateTintList(ColorStateList.valueOf(0xff77bb91));
		// INVISIBLE rather than GONE keeps its 3dp of height reserved, so showing it does not
		// shift the layout.
		connectingProgress.setVisibility(INVISIBLE);
		addView(connectingProgress, new LinearLayout.LayoutParams(-1,
			MatchArchiveView.dp(context, 3f)));

		message = label("", 12, 0xffaebbb2, false);
		message.setMaxLines(2);
		message.setGravity(Gravity.CENTER_VERTICAL);
		message.setAccessibilityLiveRegion(LIVE_REGION_POLITE);
		// Also invisible rather than gone, keeping its 30-unit row so messages appear without
		// moving the content.
		message.setVisibility(INVISIBLE);
		addView(message, new LinearLayout.LayoutParams(-1, u(30)));

		render();
		// Focusable in touch mode, so the container itself can take focus when opened.
		requestFocus();
	}

	public boolean noticeReady() {
		// Notices wait until no request, edit, about page, challenge or recovery is in progress.
		return !busy && !editing && !aboutDetail && challenge == null && recovery == null;
	}

	private boolean signedIn() {
		// An expired profile is treated as signed out everywhere.
		return profile != null && profile.signedIn && !profile.isExpired();
	}

	public int selectedTab() {
		return tab;
	}

	/**
	 * Also true while a sign-in challenge is pending, even when no field has focus.
	 */
	public boolean isEditing() {
		return helpView != null && helpView.editingSearch() || editing
			|| challenge != null || email != null && email.hasFocus()
			|| password != null && password.hasFocus()
			|| newPassword != null && newPassword.hasFocus()
			|| confirmPassword != null && confirmPassword.hasFocus()
			|| registrationName != null && registrationName.hasFocus();
	}

	public boolean hasFeedbackFocus() {
		Dialog[] dialogs = {
			previewDialog,
			colorCodeDialog,
			pointerDialog
		};

		for (Dialog dialog : dialogs) {
			// True only when one of the dialogs is showing and its window holds focus.
			if (dialog != null && dialog.isShowing() && dialog.getWindow() != null && dialog.getWindow().getDecorView().hasWindowFocus()) {
				return true;
			}
		}
		return helpView != null && helpView.hasFeedbackFocus();
	}

	public void selectTab(int value) {
		// Ignored while busy so an in-flight request keeps its page and challenge state.
		if (busy) return;

		clearSecrets();
		MatchArchiveView.hideInput(this);
		challenge = null;
		recovery = null;
		passwordChange = false;
		passwordEntry = false;
		removeCallbacks(countdown);
		editing = false;
		aboutDetail = false;
		editingTheme = false;
		// Out-of-range values are clamped, for example 7 becomes 3 and -1 becomes 0.
		tab = Math.max(0, Math.min(3, value));
		tabs.setVisibility(VISIBLE);
		render();
	}

	public void openPro() {
		if (busy) return;

		// selectTab clears aboutDetail and rebuilds, so showPro must come after it.
		selectTab(0);
		showPro(true);
	}

	public void openGuestOptions() {
		if (busy || signedIn()) return;

		// Must be set before selectTab so that render builds the guest options instead of the
		// sign-in form.
		guestOptions = true;
		selectTab(2);
	}

	public boolean guestOptionsOpen() {
		return guestOptions && !signedIn();
	}

	public boolean proOpen() {
		return aboutDetail && proPanel != null && proPanel.getParent() == body;
	}

	private String boundEmail() {
		final String value = callback.boundAccountEmail();
		// A null bound email is read as an empty string, meaning no bound account.
		return value == null ? "" : value.trim();
	}

	/**
	 * Returns false when there is no subpage to close, leaving back handling to the caller. Help
	 * navigation and theme editing take precedence over the about pages.
	 */
	public boolean closeSubpage() {
		if (busy) return false;
		if (helpView != null && helpView.backWithinHelp()) return true;
		if (editingTheme) {
			NavigationMotion.change(body, () -> selectTab(1), true);
			return true;
		}
		if (!aboutDetail) return false;

		// When the Pro panel is showing, back returns to the tab and guest mode saved on entry.
		// Any other about page returns to tab 0.
		NavigationMotion.change(this, () -> {
			final int value;
			if (proPanel != null && proPanel.getParent() == body) {
				guestOptions = proReturnGuestOptions;
				value = proReturnTab;
			} else {
				value = 0;
			}
			selectTab(value);
		}, true);
		return true;
	}

	/**
	 * Rebuilds the whole page. Every view reference from the previous page is nulled first, so
	 * code that runs later must null-check the fields for the current tab.
	 */
	private void render() {
		stopAboutPulse();
		releasePreview();
		helpView = null;
		profilePreviewBox = null;
		demoHeading = null;
		styleChoices = null;
		statisticsOutput = boardOutput = null;
		balancedPanel = null;
		accountEmailLine = null;
		clearSecrets();
		body.removeAllViews();
		body.setPadding(0, 0, 0, u(4));
		actions.clear();
		secrets.clear();
		accountKeyboard = null;
		registrationName = name = code = confirmPassword = newPassword = password = email =
			null;
		resend = submit = null;
		authForm = registrationFields = null;
		forgotPassword = authMode = null;
		ruConnection = nlConnection = accountExpiry = accountPlan = identity = connectionDetail = connection = null;
		devicePicker = serverPicker = null;
		deviceServers = aboutDevices = null;
		devicesBottomRule = null;
		devicesHeading = null;
		aboutUpdateDetail = aboutUpdateStatus = null;
		aboutUpdateAction = null;
		aboutUpdateCheck = aboutBrand = null;
		aboutUpdateProgress = null;
		colorElement = null;
		colorCopy = null;
		accountConnection = null;
		accountEntitlement = null;
		accountContact = null;
		message.setText("");
		message.setVisibility(INVISIBLE);
		body.setGravity(signedIn() ? Gravity.TOP : Gravity.CENTER_VERTICAL);
		messageSpace(false);
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
		formError = passwordRules = null;
		accountColumns = null;
		refreshIdentityHeading();

		final String[] sections = signedIn() ? new String[] {
			"PROFILE", "API", "OPTIONS", "?"
		} : new String[] {
			"SIGN IN", "CREATE ACCOUNT"
		};
		tabs.setVisibility(VISIBLE);
		alignHeaderColumns();
		renderTabs(sections);
		// Guest options reuse tab numbers 2 and 3, so a signed-out user can reach options and help
		// without an account.
		if (!signedIn() && guestOptions) {
			if (tab == 3) showHelp();
			else options();
		} else if (!signedIn()) auth();
		else if (tab == 0) account();
		else if (tab == 1) broadcast();
		else if (tab != 2) showHelp();
		else options();
		scroll.scrollTo(0, 0);
		renderConnection();
		// Reapplies the busy state to the freshly built actions.
		setBusy(busy);
	}

	private void renderTabs(String[] sections) {
		if (!signedIn()) {
			tabs.removeAllViews();
			authRegisterTab = authSignInTab = null;
			if (guestOptions) {
				for (int index = 0; index < 2; index++) {
					// The two guest buttons map to tabs 2 (options) and 3 (help).
					final int target = 2 + index;
					final Button button = sectionButton(
						index == 0 ? "OPTIONS" : "?", () -> {
						if (tab != target) {
							final int current = tab;
							NavigationMotion.change(body, () -> selectTab(target), target < current);
						}
					});
					button.setTypeface(ClubStyle.bold(getContext()));
					button.setTextSize(metrics.content(15));
					button.setBackground(ClubStyle.tabSurface(getContext(), tab == target));
					button.setForeground(ProfilePressFeedback.tab(getContext()));
					button.setTextColor(tab == target ? 0xffefe7d1 : 0xffaebbb2);
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						u(index == 0 ? 104 : 56), -1);
					if (index > 0) params.leftMargin = u(12);
					tabs.addView(button, params);
				}
				return;
			}

			// While a secondary device is linking, only sign-in is offered: the tabs are hidden
			// and registration is forced off.
			if (callback.linkingSecondary()) {
				registration = false;
				tabs.setVisibility(GONE);
				return;
			}

			// With an account already bound, the second tab switches account instead of creating
			// one, so registration mode is never entered.
			final boolean linkedAccount = !boundEmail().isEmpty();
			if (linkedAccount) registration = false;

			authSignInTab = authTab("SIGN IN", false);
			authRegisterTab = authTab(
				linkedAccount ? "SWITCH ACCOUNT" : "CREATE ACCOUNT", true);
			tabs.addView(authSignInTab, new LinearLayout.LayoutParams(0, -1, 1));
			final LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(0, -1, 1);
			registerParams.leftMargin = u(8);
			tabs.addView(authRegisterTab, registerParams);
			updateAuthTabs();
			return;
		}

		// Signed-in tabs are rebuilt only when the count changes, for example coming from the two
		// sign-in tabs. Otherwise the existing buttons are kept and re-registered in actions,
		// which render has just cleared.
		if (tabs.getChildCount() != sections.length) {
			tabs.removeAllViews();
			for (int index = 0; index < sections.length; index++) {
				final int target = index;
				final Button button = sectionButton(sections[index], () -> {
					final int current = tab;
					if (target != current) {
						// Moves the highlight at once, before the animated selectTab rebuilds the
						// page.
						tab = target;
						updateTabSelection();
						NavigationMotion.change(body, () -> selectTab(target), target < current);
					}
				});
				button.setForeground(ProfilePressFeedback.tab(getContext()));
				button.setTypeface(ClubStyle.bold(getContext()));
				button.setTextSize(metrics.tablet ? metrics.content(18) : metrics.headerText - 2);
				button.setPadding(u(4), 0, u(4), 0);
				button.setSingleLine(true);
				button.setHorizontallyScrolling(false);
				button.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(12),
					metrics.tablet ? metrics.content(18) : metrics.headerText - 2, 1,
					TypedValue.COMPLEX_UNIT_SP);
				// The fourth tab, "?", has a fixed 48dp width. The other three share the remaining
				// width equally.
				final LinearLayout.LayoutParams params = index == 3 ? new LinearLayout.LayoutParams(
					MatchArchiveView.dp(getContext(), 48f), -1) : new LinearLayout.LayoutParams(0, -1, 1);
				if (index > 0) params.leftMargin = u(4);
				tabs.addView(button, params);
			}
		} else for (int index = 0; index < tabs.getChildCount(); index++) {
			actions.add(tabs.getChildAt(index));
		}
		updateTabSelection();
	}

	private void updateTabSelection() {
		for (int index = 0; index < tabs.getChildCount(); index++) {
			final Button button = (Button) tabs.getChildAt(index);
			final boolean selected = tab == index;
			button.setBackground(ClubStyle.tabSurface(getContext(), selected));
			button.setTextColor(selected ? 0xffefe7d1 : 0xffaebbb2);
			button.setSelected(selected);
		}
	}

	private Button authTab(String title, boolean create) {
		final Button button = sectionButton(title, () -> {
			// On a bound account this hands off to switchAccount rather than showing the
			// registration form.
			if (create && !boundEmail().isEmpty()) callback.switchAccount();
			else setRegistration(create);
		});
		button.setTypeface(ClubStyle.bold(getContext()));
		button.setTextSize(metrics.content(metrics.tablet ? 16 : 13));
		button.setSingleLine(true);
		button.setHorizontallyScrolling(false);
		button.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(10),
			metrics.content(metrics.tablet ? 16 : 13), 1, TypedValue.COMPLEX_UNIT_SP);
		button.setForeground(ProfilePressFeedback.tab(getContext()));
		return button;
	}

	private void updateAuthTabs() {
		if (authSignInTab == null || authRegisterTab == null) return;
		final Button[] buttons = {
			authSignInTab, authRegisterTab
		};
		for (int index = 0; index < buttons.length; index++) {
			// Index 1 is the create or switch tab and is highlighted only in registration mode.
			final boolean selected = registration == (index == 1);
			buttons[index].setSelected(selected);
			buttons[index].setBackground(ClubStyle.tabSurface(getContext(), selected));
			buttons[index].setTextColor(selected ? 0xffefe7d1 : 0xffaebbb2);
		}
	}

}
