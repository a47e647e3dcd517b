/*
 * Builds the whole account screen in code and rebuilds it as the user moves between pages: a
 * header row with the brand and section tabs, a scrolling body, a thin progress bar and a one-line
 * message. render() clears every page-specific view reference and redraws the body for the current
 * tab, while subpages (PRO offers, theme editor, password and code entry) replace the body without
 * changing tab, and selectTab() or closeSubpage() leaves them. Flags such as busy, editing,
 * challenge, recovery, aboutDetail, editingTheme and guestOptions decide what is drawn and which
 * controls stay enabled. All network, storage and navigation work goes through Callback, and the
 * host reports results back through public methods such as showChallenge, showDevices, setBusy,
 * showError and updateProfile. Two repeating runnables refresh the device list every 15 seconds
 * and the code countdown every second while the view is attached.
 */
package club.nordalin.snooker;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/** Profile screen: account, devices, servers and the custom colour editor. */
public final class ProfileView extends LinearLayout {
	/**
	 * Element names of the custom scoreboard colours; the position in this array is the colour
	 * slot that selectedColor and customColors use. Index 11 is POINTER, the slot for which the
	 * editor shows the pointer-shape action, and the 17 entries set the wrap point when CHOOSE AN
	 * ELEMENT cycles through the slots.
	 */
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
	/**
	 * Host hooks for every account, server, broadcast and feedback action; the view never does
	 * network or storage work itself.
	 */
	private final Callback callback;
	/**
	 * When true, no device list requests or server probes are made, so the screen can be drawn
	 * without side effects.
	 */
	private final boolean previewOnly;
	/**
	 * Server origin the view was built for; it does not change, and a server switch is left to the
	 * host.
	 */
	private final String origin;
	private final LandscapeMetrics metrics;
	private final FrameLayout identityHeading;
	private final LinearLayout tabs;
	private final ScrollView scroll;
	private final LinearLayout body;
	private final TextView message;
	/**
	 * Every control registered here is enabled or disabled together by setBusy; each page rebuild
	 * clears it before adding its own controls.
	 */
	private final ArrayList<View> actions = new ArrayList<>();
	/**
	 * Password fields created by credential(); clearVisibleSecrets empties each of them so typed
	 * passwords do not outlive a page.
	 */
	private final ArrayList<EditText> secrets = new ArrayList<>();
	/**
	 * Saves the visibility of each body child while the in-app keyboard covers the page; an
	 * identity map keys the views by reference, not by equals().
	 */
	private final IdentityHashMap<View, Integer> inputVisibility = new IdentityHashMap<>();
    private ProgressBar connectingProgress;
    private ProgressBar aboutUpdateProgress;
    private ProgressBar accountSyncProgress;
    private LinearLayout balancedPanel;
    private LinearLayout registrationFields;
    private LinearLayout authForm;
    private LinearLayout styleChoices;
    private LinearLayout deviceServers;
    private LinearLayout aboutDevices;
    private LinearLayout colorControls;
    private LinearLayout pointerChoices;
    private LinearLayout accountColumns;
    private LinearLayout accountEntitlement;
	private AccountEmailLine accountEmailLine;
	private AccountKeyboardView accountKeyboard;
    private Button authSignInTab;
    private Button authRegisterTab;
    private Button authMode;
    private Button colorElement;
    private Button accountContact;
    private View devicesBottomRule;
    private View colorCopy;
    private View aboutUpdateCheck;
    private ImageView accountConnection;
    private ImageView pointerStyleAction;
    private TextView identity;
    private TextView connection;
    private TextView ruConnection;
    private TextView nlConnection;
    private TextView formError;
    private TextView passwordRules;
    private TextView connectionDetail;
    private TextView accountExpiry;
    private TextView accountPlan;
    private TextView devicesHeading;
    private TextView accountSyncCaption;
    private TextView codeLifetime;
    private TextView colorValue;
    private TextView demoHeading;
    private TextView headerPlan;
    private TextView largeDemoHeading;
	private BrandLockupView identityBrand;
    private EditText email;
    private EditText password;
    private EditText name;
    private EditText code;
    private EditText confirmPassword;
    private EditText newPassword;
    private EditText registrationName;
    private Button forgotPassword;
    private Button resend;
    private Button submit;
    private Button allDevices;
	private ProfileHelpView helpView;
	private FrameLayout profilePreviewBox;
    private ScoreboardStylePreview largeDemo;
    private ScoreboardStylePreview styleDemo;
    private ScoreboardStylePreview retainedPreview;
    private BroadcastLinkView statisticsOutput;
    private BroadcastLinkView boardOutput;
    private ServerPickerView devicePicker;
    private ServerPickerView serverPicker;
	/**
	 * Current account; null or expired counts as signed out everywhere through signedIn().
	 */
	private SyncStore.AccountProfile profile;
    /**
     * Selected section: 0 profile, 1 API, 2 options, 3 help when signed in; guests in options mode
     * use 2 and 3 for their two tabs.
     */
    private int tab;
    private int selectedColor;
    private int previewScene;
    private int proReturnTab;
	/**
	 * Start time of the current preview scene, shared by the small and the large preview so both
	 * play the same moment.
	 */
	private long previewEpochMs = System.currentTimeMillis();
	/**
	 * Pending email-code challenge; while set, the body shows code entry and the countdown runs.
	 */
	private SyncStore.AccountChallenge challenge;
	/**
	 * Pending password-reset code; mutually exclusive with challenge in showRecovery.
	 */
	private AccountServices.RecoveryChallenge recovery;
	private JSONObject proState;
	private CloudSync.SyncStatus sync;
    /**
     * True while a form or editor owns the body, which also stops updateProfile from overwriting
     * the name draft.
     */
    private boolean editing;
    private boolean registration;
    /**
     * Set while a request is in flight; most handlers check it first and do nothing.
     */
    private boolean busy;
    private boolean active;
    private boolean adjustingColor;
    private boolean guestOptions;
    /**
     * Value of editing before the in-app keyboard opened, restored when it closes.
     */
    private boolean inputWasEditing;
    private boolean passwordEntry;
    private boolean passwordChange;
    private boolean aboutDetail;
    /**
     * Tab and guest mode to return to when the PRO page closes, captured in showPro.
     */
    private boolean proReturnGuestOptions;
    private boolean editingTheme;
    private boolean identitySignedIn;
	private View aboutBrand;
	private ObjectAnimator aboutBrandPulse;
    private TextView aboutUpdateDetail;
    private TextView aboutUpdateStatus;
	private Button aboutUpdateAction;
	private SeekBar[] colorChannels;
    private int[] customColors;
    private int[] resetColors;
    private String demoTheme;
    /**
     * Preset whose colours RESET restores in the theme editor.
     */
    private String customBase = "club";
    private String customPointer = "triangle";
    /**
     * New password typed on the reset page, held until the reset code is verified; clearSecrets
     * wipes it.
     */
    private String recoveryPasswordDraft = "";
    /**
     * Server the sign-in form and password reset talk to, set in auth() and showRecovery().
     */
    private String authOrigin = "";
    private String authEmail = "";
    private String authDisplayName = "";
    private String detail = "";
    private String check = "";
    private String checkError = "";
    /**
     * Last reported NL and RU server states; they survive rebuilds so serverRow can show them
     * again.
     */
    private String nlStatus = "CHECKING";
    private String ruStatus = "CHECKING";
	private Dialog previewDialog;
    private ClubDialog colorCodeDialog;
    private ClubDialog pointerDialog;
	private ProOffersView proPanel;
    private String devicesError = "";
    private String codeLifetimePrefix = "";
	/**
	 * Server whose device list is shown; device results and errors for other origins are dropped.
	 */
	private String devicesOrigin;
	/**
	 * Last device list received; kept across rebuilds so the list shows at once while a refresh
	 * runs.
	 */
	private AccountServices.Device[] recordedDevices;
    private boolean devicesLoading;
    private boolean devicesRequested;
    private boolean otherDevicesAvailable;
	/**
	 * Background device refresh that reposts itself every 15 seconds while attached.
	 */
	final private Runnable devicePulse = new Runnable() {
		@Override
		public void run() {
			// Only requests when the profile tab of a signed-in, focused, idle screen shows the
			// device list and no earlier request is still loading.
			if (isAttachedToWindow() && hasWindowFocus() && signedIn() && tab == 0 && !aboutDetail && aboutDevices != null && !busy && !devicesLoading && !previewOnly) {
				devicesLoading = true;
				callback.devices(devicesOrigin);
			}

			// Reschedules even when the conditions skipped the request, so polling resumes once
			// the screen is back on the profile tab; detaching ends the chain.
			if (isAttachedToWindow()) postDelayed(this, 15000L);
		}
	};
	/**
	 * One-second tick that updates the code lifetime and resend wait while a challenge or reset
	 * code is pending.
	 */
	final private Runnable countdown = new Runnable() {
		@Override
		public void run() {
			updateChallengeActions();
			// Stops rescheduling once both challenge and recovery are cleared or the view is
			// detached.
			if (isAttachedToWindow() && (challenge != null || recovery != null)) postDelayed(this, 1000L);
		}
	};
	/**
	 * Public entry point; always builds a live screen, never a preview.
	 */
	public ProfileView(Context context, String account, SyncStore.AccountProfile value, boolean restored, String text, boolean createAccount, Callback listener) {
		this(context, account, value, restored, text, createAccount, listener, false);
	}
	/**
	 * Stores the inputs, builds the fixed header, scroll body, progress bar and message line once,
	 * then render() fills the body for the first time.
	 */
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
		// A null status text becomes empty so later string checks need no null test.
		detail = text == null ? "" : text;
		metrics = LandscapeMetrics.from(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xff0b1110);
		setPadding(MatchArchiveView.dp(context, 16f), MatchArchiveView.dp(context, 6f), MatchArchiveView.dp(context, 16f), MatchArchiveView.dp(context, 10f));
		// Lets the root take focus in touch mode, so requestFocus() here and after forms pulls
		// focus away from any text field.
		setFocusableInTouchMode(true);
		// The framework does not save or restore this view's own state; the screen is always
		// rebuilt from the constructor inputs.
		setSaveEnabled(false);

		// Keep the account identity inside the header row next to the tabs.
		final LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		identityHeading = new FrameLayout(context);
		// Provisional layout; alignHeaderColumns replaces these parameters on every render.
		header.addView(identityHeading, new LinearLayout.LayoutParams(0, MatchArchiveView.dp(context, metrics.headerHeight),
			1));
		// Fills the brand before the tabs exist; it reads only the profile and tab, not the tab
		// buttons.
		refreshIdentityHeading();

		tabs = MatchArchiveView.row(context);
		tabs.setGravity(Gravity.CENTER);
		tabs.setBaselineAligned(false);
		header.addView(tabs, new LinearLayout.LayoutParams(-2, MatchArchiveView.dp(context, metrics.headerHeight)));
		final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
			-1, MatchArchiveView.dp(context, metrics.headerHeight));
		// Spacing below the header, scaled by the content metrics through u().
		headerParams.bottomMargin = u(6);
		addView(header, headerParams);

		scroll = new ScrollView(context);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setScrollbarFadingEnabled(false);
		// Allows overscroll feedback only when the body is taller than the viewport.
		scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
		body = MatchArchiveView.column(context);
		body.setPadding(0, 0, 0, u(4));
		scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
		addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		// Any change of the scroll view's bounds resizes the help or PRO panel to the new inner
		// height.
		scroll.addOnLayoutChangeListener((scrollView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitHelp());

		connectingProgress = new ProgressBar(context, null,
			android.R.attr.progressBarStyleHorizontal);
		connectingProgress.setIndeterminate(true);
		connectingProgress.setIndeterminateTintList(ColorStateList.valueOf(0xff77bb91));
		// INVISIBLE keeps its 3 dp slot, so toggling it while busy does not move the content
		// below.
		connectingProgress.setVisibility(INVISIBLE);
		addView(connectingProgress, new LinearLayout.LayoutParams(-1,
			MatchArchiveView.dp(context, 3f)));

		message = label("", 12, 0xffaebbb2, false);
		message.setMaxLines(2);
		message.setGravity(Gravity.CENTER_VERTICAL);
		message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		message.setVisibility(INVISIBLE);
		// Starts with 30u height; messageSpace(false) in render collapses it to zero, which later
		// decides whether errors use this line or a notice.
		addView(message, new LinearLayout.LayoutParams(-1, u(30)));

		// The first render needs the tabs and the message line created above.
		render();
		requestFocus();
	}
	/**
	 * True when no request, form, subpage or code entry is in progress.
	 */
	public boolean noticeReady() {
		return !busy && !editing && !aboutDetail && challenge == null && recovery == null;
	}
	/**
	 * An expired profile is treated exactly like no profile.
	 */
	private boolean signedIn() {
		return profile != null && profile.signedIn && !profile.isExpired();
	}
	public int selectedTab() {
		return tab;
	}
	/**
	 * Each "x != null && x.hasFocus()" pair binds tighter than ||, so any focused field, the help
	 * search, a form or a pending challenge counts as editing.
	 */
	public boolean isEditing() {
		return helpView != null && helpView.editingSearch() || editing
			|| challenge != null || email != null && email.hasFocus()
			|| password != null && password.hasFocus()
			|| newPassword != null && newPassword.hasFocus()
			|| confirmPassword != null && confirmPassword.hasFocus()
			|| registrationName != null && registrationName.hasFocus();
	}
	/**
	 * Checks the three dialogs this view can own; a dialog counts only if it is showing and its
	 * window currently has focus.
	 */
	public boolean hasFeedbackFocus() {
		Dialog[] dialogs = {
			previewDialog,
			colorCodeDialog,
			pointerDialog
		};

		for (Dialog dialog : dialogs) {
			if (dialog != null && dialog.isShowing() && dialog.getWindow() != null && dialog.getWindow().getDecorView().hasWindowFocus()) {
				return true;
			}
		}
		// With no focused dialog, the help page decides.
		return helpView != null && helpView.hasFeedbackFocus();
	}
	/**
	 * Leaves every subpage and rebuilds the body for the chosen section; ignored while busy.
	 */
	public void selectTab(int value) {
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
		// Clamps out-of-range input, so selectTab(7) shows tab 3 and selectTab(-1) shows tab 0;
		// guestOptions is left as it is.
		tab = Math.max(0, Math.min(3, value));
		tabs.setVisibility(VISIBLE);
		render();
	}
	/**
	 * Going through tab 0 first makes closing PRO return to the profile tab, since showPro records
	 * the tab in force.
	 */
	public void openPro() {
		if (busy) return;

		selectTab(0);
		showPro(true);
	}
	/**
	 * Only for signed-out users; the flag must be set before selectTab so render draws the guest
	 * OPTIONS and ? tabs.
	 */
	public void openGuestOptions() {
		if (busy || signedIn()) return;

		guestOptions = true;
		selectTab(2);
	}
	public boolean guestOptionsOpen() {
		return guestOptions && !signedIn();
	}
	/**
	 * The PRO panel is the body's child only while the PRO page is shown.
	 */
	public boolean proOpen() {
		return aboutDetail && proPanel != null && proPanel.getParent() == body;
	}
	/**
	 * A non-empty result means this installation is linked to an account, which locks the email
	 * field and replaces CREATE ACCOUNT with SWITCH ACCOUNT.
	 */
	private String boundEmail() {
		final String value = callback.boundAccountEmail();
		return value == null ? "" : value.trim();
	}
	/**
	 * Back handling in order: the help page's own history, the theme editor, then the PRO or
	 * detail page; returns false when none of them was open.
	 */
	public boolean closeSubpage() {
		if (busy) return false;
		// Help navigation consumes back before anything else on this screen.
		if (helpView != null && helpView.backWithinHelp()) return true;
		// Closing the editor discards the draft colours and rebuilds the API tab.
		if (editingTheme) {
			NavigationMotion.change(body, () -> selectTab(1), true);
			return true;
		}
		// Nothing left to close, so the caller gets false.
		if (!aboutDetail) return false;

		NavigationMotion.change(this, () -> {
			final int value;
			// From the PRO page, restore the guest mode and tab recorded by showPro; any other
			// detail page returns to tab 0.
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
	 * Rebuilds the body for the current state; every refresh method null-checks its views, so
	 * clearing the references here makes them no-ops until the new page recreates them.
	 */
	private void render() {
		// Stops the brand pulse and parks the preview before its parent is removed.
		stopAboutPulse();
		releasePreview();
		helpView = null;
		profilePreviewBox = null;
		demoHeading = null;
		styleChoices = null;
		statisticsOutput = boardOutput = null;
		balancedPanel = null;
		accountEmailLine = null;
		// Empties password fields while they are still registered in secrets, before the list is
		// cleared below.
		clearSecrets();
		body.removeAllViews();
		body.setPadding(0, 0, 0, u(4));
		actions.clear();
		secrets.clear();
		accountKeyboard = null;
		// Chained assignment nulls all seven field references in one statement.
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
		// Signed-in pages start at the top; the sign-in form is centred in the viewport.
		body.setGravity(signedIn() ? Gravity.TOP : Gravity.CENTER_VERTICAL);
		// Collapses the message line to zero height, so showMessage and showError fall back to
		// notices unless a page restores the space.
		messageSpace(false);
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
		formError = passwordRules = null;
		accountColumns = null;
		refreshIdentityHeading();

		// Signed-in users get four sections; guests get the two auth tabs, which renderTabs may
		// replace with guest option tabs.
		final String[] sections = signedIn() ? new String[] {
			"PROFILE", "API", "OPTIONS", "?"
		} : new String[] {
			"SIGN IN", "CREATE ACCOUNT"
		};
		tabs.setVisibility(VISIBLE);
		alignHeaderColumns();
		renderTabs(sections);
		// Guests in options mode see help on tab 3 and options otherwise; other guests get the
		// auth form; signed-in users get profile, API, options for 2, and help for 3.
		if (!signedIn() && guestOptions) {
			if (tab == 3) showHelp();
			else options();
		} else if (!signedIn()) auth();
		else if (tab == 0) account();
		else if (tab == 1) broadcast();
		else if (tab != 2) showHelp();
		else options();
		// Each rebuild starts at the top, then repaints connection state and reapplies busy to the
		// newly registered controls.
		scroll.scrollTo(0, 0);
		renderConnection();
		setBusy(busy);
	}
	/**
	 * Draws the header tabs for the current mode; guest and auth tabs are always recreated,
	 * signed-in tabs only when their count changes.
	 */
	private void renderTabs(String[] sections) {
		if (!signedIn()) {
			tabs.removeAllViews();
			authRegisterTab = authSignInTab = null;
			// Guest options mode shows OPTIONS and ? targeting tabs 2 and 3, with fixed widths of
			// 104u and 56u.
			if (guestOptions) {
				for (int index = 0; index < 2; index++) {
					final int target = 2 + index;
					final Button button = sectionButton(
						index == 0 ? "OPTIONS" : "?", () -> {
						if (tab != target) {
							final int current = tab;
							// Moving to a lower index animates backwards, for example ? to
							// OPTIONS.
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

			// While linking a secondary server the tabs are hidden and only sign-in is possible.
			if (callback.linkingSecondary()) {
				registration = false;
				tabs.setVisibility(GONE);
				return;
			}

			// A linked installation cannot register, so registration is forced off and the second
			// tab becomes SWITCH ACCOUNT.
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

		// Signed-in tabs are kept across renders when the count matches; new buttons add
		// themselves to actions inside sectionButton.
		if (tabs.getChildCount() != sections.length) {
			tabs.removeAllViews();
			for (int index = 0; index < sections.length; index++) {
				final int target = index;
				final Button button = sectionButton(sections[index], () -> {
					final int current = tab;
					if (target != current) {
						// Updating tab before the animation moves the highlight at once; selectTab
						// then rebuilds the body for that tab.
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
				// The "?" tab has a fixed 48 dp width; the other three share the rest equally.
				final LinearLayout.LayoutParams params = index == 3 ? new LinearLayout.LayoutParams(
					MatchArchiveView.dp(getContext(), 48f), -1) : new LinearLayout.LayoutParams(0, -1, 1);
				if (index > 0) params.leftMargin = u(4);
				tabs.addView(button, params);
			}
		} else for (int index = 0; index < tabs.getChildCount(); index++) {
			// render cleared actions, so reused tab buttons must be registered again to follow
			// setBusy.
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
	/**
	 * Builds a sign-in or create tab; for a linked installation the create tab asks the host to
	 * switch account instead.
	 */
	private Button authTab(String title, boolean create) {
		final Button button = sectionButton(title, () -> {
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
	/**
	 * Marks the create tab selected when registration is on and the sign-in tab otherwise.
	 */
	private void updateAuthTabs() {
		if (authSignInTab == null || authRegisterTab == null) return;
		final Button[] buttons = {
			authSignInTab, authRegisterTab
		};
		for (int index = 0; index < buttons.length; index++) {
			// index == 1 is the create tab, so it is selected exactly when registration is true.
			final boolean selected = registration == (index == 1);
			buttons[index].setSelected(selected);
			buttons[index].setBackground(ClubStyle.tabSurface(getContext(), selected));
			buttons[index].setTextColor(selected ? 0xffefe7d1 : 0xffaebbb2);
		}
	}
    /**
     * Builds the sign-in and registration form; the repeat-password column, rules line and reset
     * button are shown or hidden later by refreshAuthMode.
     */
    private void auth() {
        // Linking a secondary server authenticates against this view's origin; otherwise the form
        // always uses the fixed origin written here.
        authOrigin = callback.linkingSecondary() ? origin : "https://203.0.113.1";
        LinearLayout form = MatchArchiveView.column(getContext());
        authForm = form;
        form.setTag("account-auth-form");
        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        formLp.gravity = Gravity.CENTER;
        body.addView(form, formLp);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setTag("auth-shared-credentials");
        // Prefill order: the last email typed in this session, then the profile email, else empty.
        email = credential("Email", authEmail.isEmpty() ? profile == null ? "" : profile.email : authEmail, false);
        password = credential("Password", "", true);
        confirmPassword = credential("Repeat password", "", true);
        if (!boundEmail().isEmpty()) {
            // This app installation is already linked to one account: the email
            // is fixed and account creation is not offered.
            registration = false;
            authEmail = boundEmail();
            email.setText(authEmail);
            // Removing the key listener makes the linked email read-only while keeping its text
            // styled and visible.
            email.setKeyListener(null);
            email.setFocusable(false);
            email.setOnClickListener(null);
            email.setClickable(false);
            email.setCursorVisible(false);
            email.setContentDescription("Account linked to this app: " + authEmail
                    + ". Enter its password. Use Switch Account to review resetting the app.");
            email.setTextColor(-5325902);
            email.setTypeface(ClubStyle.bold(getContext()));
            int glyph = u(18);
            ControlIcon lock = new ControlIcon("lock", -5325902);
            lock.setBounds(0, 0, glyph, glyph);
            email.setCompoundDrawables(null, null, lock, null);
            email.setCompoundDrawablePadding(u(12));
            email.setTag("linked-account-email");
        }
        // Tablets put email on its own row and the two passwords on a second row; phones place all
        // three side by side.
        if (metrics.tablet) {
            row.addView(field(
                            boundEmail().isEmpty() ? "EMAIL" : "LINKED EMAIL",
                            email),
                    new LinearLayout.LayoutParams(-1, u(68)));
            form.addView(row);
            LinearLayout secretRow = MatchArchiveView.row(getContext());
            secretRow.addView(field("PASSWORD", password), new LinearLayout.LayoutParams(0, u(68), 1));
            // The repeat field sits in its own column so refreshAuthMode can hide it for sign-in
            // without touching the password field.
            registrationFields = MatchArchiveView.column(getContext());
            registrationFields.addView(field("REPEAT PASSWORD", confirmPassword), new LinearLayout.LayoutParams(-1, u(68)));
            LinearLayout.LayoutParams repeatLp = new LinearLayout.LayoutParams(0, u(68), 1);
            repeatLp.leftMargin = u(20);
            secretRow.addView(registrationFields, repeatLp);
            LinearLayout.LayoutParams secretLp = new LinearLayout.LayoutParams(-1, u(68));
            secretLp.topMargin = u(10);
            form.addView(secretRow, secretLp);
        } else {
            row.addView(field(
                            boundEmail().isEmpty() ? "EMAIL" : "LINKED EMAIL",
                            email),
                    new LinearLayout.LayoutParams(0, u(68), 1));
            LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(0, u(68), 1);
            pwLp.leftMargin = u(20);
            row.addView(field("PASSWORD", password), pwLp);
            registrationFields = MatchArchiveView.column(getContext());
            registrationFields.addView(field("REPEAT PASSWORD", confirmPassword), new LinearLayout.LayoutParams(-1, u(68)));
            LinearLayout.LayoutParams repeatLp = new LinearLayout.LayoutParams(0, u(68), 1);
            repeatLp.leftMargin = u(20);
            row.addView(registrationFields, repeatLp);
            form.addView(row);
        }
        registrationFields.setTag("auth-registration-details");
        // addPasswordRules attaches its label to body; it is moved into the form here so it sits
        // under the fields.
        addPasswordRules(password);
        body.removeView(passwordRules);
        form.addView(passwordRules, new LinearLayout.LayoutParams(-1, u(30)));
        // Same move for the error label created by addFormError.
        addFormError();
        body.removeView(formError);
        LinearLayout.LayoutParams errorLp = new LinearLayout.LayoutParams(-1, u(40));
        errorLp.topMargin = u(8);
        form.addView(formError, errorLp);
        LinearLayout authActions = MatchArchiveView.row(getContext());
        authActions.setTag("auth-submit-row");
        authActions.setGravity(Gravity.CENTER);
        // Password reset needs a valid email first, since the recovery request goes to that
        // address.
        forgotPassword = button("RESET PASSWORD", false, () -> {
            String value = email.getText().toString().trim();
            if (!AccountServices.validEmail(value)) {
                showError("Enter your email address first");
                return;
            }
            authEmail = value;
            // Stores the email so the later recovery request and code page use it.
            NavigationMotion.change(body, () -> renderNewPassword(false), false);
        });
        forgotPassword.setTextColor(-1054767);
        forgotPassword.setBackground(MatchArchiveView.surface(getContext(), -14933215));
        forgotPassword.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        authActions.addView(forgotPassword, new LinearLayout.LayoutParams(u(184), u(46)));
        // Label follows the current mode; updateSubmit rewrites it when the mode or linking state
        // changes.
        submit = authSubmitButton(registration ? "CREATE ACCOUNT" : "SIGN IN", this::submitAuth);
        submit.setTag("auth-submit");
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(u(184), u(46));
        submitLp.leftMargin = u(24);
        authActions.addView(submit, submitLp);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(-1, u(46));
        actionLp.topMargin = u(8); actionLp.bottomMargin = u(8);
        form.addView(authActions, actionLp);
        // Next on the email keyboard moves to the password field.
        email.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        email.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                openInput(password);
                return true;
            }
            return false;
        });
        password.setOnEditorActionListener((v, actionId, event) -> {
            // In registration Next moves to the repeat field; Done submits from either mode.
            if (registration && actionId == EditorInfo.IME_ACTION_NEXT) {
                openInput(confirmPassword);
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitAuth();
                return true;
            }
            return false;
        });
        confirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitAuth();
                return true;
            }
            return false;
        });
        // Each keystroke re-evaluates whether the submit button may be pressed.
        email.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        password.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        confirmPassword.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        // Applies the mode to the freshly built fields, then sets the initial submit state.
        refreshAuthMode();
        updateSubmit();
    }
    /**
     * Switches between sign-in and registration with an animation; a linked installation asks to
     * switch account instead.
     */
    private void setRegistration(boolean activeRegistration) {
        if (activeRegistration && !boundEmail().isEmpty()) {
            callback.switchAccount();
            return;
        }
        // Ignored while busy, when the mode is unchanged, or before the form exists.
        if (busy || registration == activeRegistration || registrationFields == null) return;
        MatchArchiveView.hideInput(this);
        requestFocus();
        registration = activeRegistration;
        // Tells the host which form is showing before the animated swap.
        callback.form(activeRegistration);
        updateAuthTabs();
        NavigationMotion.change(authForm, () -> {
            if (formError != null) formError.setVisibility(INVISIBLE);
            // Leaving registration empties the repeat field so an old value cannot later count as
            // confirmation.
            if (!registration && confirmPassword != null) confirmPassword.setText("");
            refreshAuthMode();
            updateSubmit();
        }, !activeRegistration);
    }
    /**
     * Shows or hides the registration-only parts and sets the password keyboard action to match.
     */
    private void refreshAuthMode() {
        // Nothing to adjust until the auth form has been built.
        if (registrationFields == null) return;
        registrationFields.setVisibility(registration ? VISIBLE : GONE);
        // INVISIBLE keeps the rules line's height in sign-in mode, so the layout does not jump
        // when switching.
        passwordRules.setVisibility(registration ? VISIBLE : INVISIBLE);
        forgotPassword.setVisibility(registration || callback.linkingSecondary()
                ? GONE : VISIBLE);
        LinearLayout.LayoutParams submitParams = (LinearLayout.LayoutParams) submit.getLayoutParams();
        // With the reset button hidden, the submit button loses its left margin and centres alone.
        submitParams.leftMargin = registration || callback.linkingSecondary() ? 0
                : u(24);
        submit.setLayoutParams(submitParams);
        updateAuthTabs();
        // Registration needs Next to reach the repeat field; sign-in finishes on the password
        // field with Done.
        int finalAction = registration
                ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        password.setImeOptions(finalAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }
    /**
     * Adds an error label that reserves its 40u height even while hidden, so errors appear without
     * moving the form.
     */
    private void addFormError() {
        formError = label("", 12, -3717558, false);
        formError.setTag("account-form-error");
        formError.setGravity(Gravity.CENTER);
        formError.setMaxLines(2);
        formError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        formError.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, u(40));
        params.topMargin = u(8);
        body.addView(formError, params);
    }
    /**
     * Adds the live password rules line and updates it on every change to the target field.
     */
    private void addPasswordRules(EditText target) {
        passwordRules = label("", 11, -5325902, false);
        passwordRules.setTag("password-requirements");
        passwordRules.setGravity(Gravity.CENTER);
        passwordRules.setMaxLines(2);
        body.addView(passwordRules, new LinearLayout.LayoutParams(-1, u(32)));
        target.addTextChangedListener(MatchArchiveView.watcher(() -> refreshPasswordRules(target)));
        refreshPasswordRules(target);
    }
    /**
     * Rebuilds the rules line with each rule marked as met or not and coloured accordingly.
     */
    private void refreshPasswordRules(EditText target) {
        if (passwordRules == null || target == null) return;
        // The rules apply only to new passwords, so a linked sign-in shows none.
        if (target == password && !registration && !boundEmail().isEmpty()) {
            // Signing in to a linked account does not show the new-password rules.
            passwordRules.setText("");
            return;
        }
        String text = target.getText().toString();
        // Labels line up with the ok array; the last rule compares with the repeat field.
        String[] labels = {"6–256", "Letter", "Number", "Symbol", "Match"};
        // The Match rule counts as attempted only after something is typed in the repeat field.
        boolean repeated = confirmPassword != null && confirmPassword.length() > 0;
        boolean[] ok = {
                NewPasswordPolicy.length(text),
                NewPasswordPolicy.letter(text),
                NewPasswordPolicy.number(text),
                NewPasswordPolicy.symbol(text),
                !text.isEmpty() && repeated && text.contentEquals(confirmPassword.getText())
        };
        SpannableStringBuilder line = new SpannableStringBuilder();
        // Without a repeat field the Match rule is left out and only the first four are shown.
        int rules = confirmPassword == null ? 4 : ok.length;
        for (int i = 0; i < rules; i++) {
            if (i > 0) line.append("   ·   ");
            int start = line.length();
            line.append(ok[i] ? "✓ " : "○ ").append(labels[i]);
            // Met rules take the success colour; a failed Match after the repeat field is typed
            // takes the error colour, for example "abc" against "ab"; other unmet rules stay
            // neutral.
            int color = ok[i] ? -8930415 : i == 4 && repeated
                    ? -3717558 : -5325902;
            line.setSpan(new ForegroundColorSpan(color), start, line.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        passwordRules.setText(line);
    }
    /**
     * Builds the brand and TRY PRO! label in the header, reusing the existing brand when the
     * signed-in state has not changed.
     */
    private void refreshIdentityHeading() {
        if (identityHeading == null) return;
        // Reuse path: only the pulse target and the plan label need refreshing.
        if (identityBrand != null && identityHeading.getChildCount() > 0
                && identitySignedIn == signedIn()) {
            // The update-check pulse targets the header brand only on the signed-in profile tab.
            if (signedIn() && tab == 0) aboutBrand = identityBrand;
            renderHeaderPlan();
            return;
        }
        // Signed-in state changed, so the brand and plan label are rebuilt from scratch.
        identityHeading.removeAllViews();
        identitySignedIn = signedIn();
        identityBrand = homeBrand(BrandLockupView.accountTextSize(getContext()));
        identityBrand.setCentered(false);
        identityBrand.accountLeading();
        identityBrand.useExternalPlanBadge();
        identityBrand.setTag("account-brand-home");
        if (signedIn() && tab == 0) aboutBrand = identityBrand;
        headerPlan = null;
        LinearLayout identityRow = MatchArchiveView.row(getContext());
        identityRow.setTag("account-brand-row");
        identityRow.setBaselineAligned(false);
        identityRow.addView(identityBrand,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Header link to the PRO offers; renderHeaderPlan hides it for paid plans and signed-out
        // users outside guest options.
        headerPlan = opticalLabel("TRY PRO!", 12, -8930415, true);
        headerPlan.setTag("account-buy-pro");
        headerPlan.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        headerPlan.setPadding(u(7), 0, u(7), 0);
        headerPlan.setSingleLine(true);
        fit(headerPlan, 9, 12);
        headerPlan.setFocusable(true);
        headerPlan.setForeground(ProfilePressFeedback.label(getContext()));
        headerPlan.setContentDescription("Explore PRO");
        renderHeaderPlan();
        // Ignored while busy or when the plan is already paid.
        headerPlan.setOnClickListener(view -> {
            if (busy || currentPlan().paid) return;
            callback.choiceFeedback();
            NavigationMotion.change(this, () -> showPro(true), false);
        });
        renderHeaderPlan();
        LinearLayout.LayoutParams plan = new LinearLayout.LayoutParams(
                u(68), u(44));
        identityRow.addView(headerPlan, plan);
        identityHeading.addView(identityRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * Sums getLeft() up the parent chain to this view, ignoring scroll and translation; for
     * example a child at 10 inside a row at 20 inside body at 16 gives 46.
     */
    private int leftWithinProfile(View child) {
        int offset = 0;
        View current = child;
        // Stops at this view, or at the top of the hierarchy when the child is not inside it.
        while (current != null && current != this) {
            offset += current.getLeft();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return offset;
    }
    // Brand lockup that navigates home when tapped, unless the view is busy.
    private BrandLockupView homeBrand(int textSize) {
        BrandLockupView brand = new BrandLockupView(
                getContext(), textSize, metrics.tablet);
        brand.setContentDescription("SNOOKER.NETWORK. Home");
        // Home navigation from the brand is ignored while busy.
        brand.homeNavigation(() -> {
            if (busy) return;
            callback.choiceFeedback();
            callback.home();
        });
        return brand;
    }
    /**
     * Gives the brand column weight 1.2 on tablets and 1.1 on phones and sizes the tab box beside
     * it.
     */
    private void alignHeaderColumns() {
        View headerBox = (View) identityHeading.getParent();
        headerBox.setVisibility(VISIBLE);
        identityHeading.setLayoutParams(new LinearLayout.LayoutParams(0,
                MatchArchiveView.dp(getContext(), metrics.headerHeight),
                metrics.tablet ? 1.2f : 1.1f));
        // Guest option tabs have fixed widths, so their box must not stretch.
        boolean guest = !signedIn() && guestOptions;
        // Guests get a fixed-width tab box; otherwise the tabs take the remaining weight.
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                guest ? u(172) : 0,
                u(metrics.tablet ? 44 : 36), guest ? 0 : 1);
        // Tab box height is 44u on tablets and 36u on phones, centred in the taller header.
        tabLp.gravity = Gravity.CENTER_VERTICAL;
        tabLp.leftMargin = MatchArchiveView.dp(getContext(), 12);
        tabs.setLayoutParams(tabLp);
        // Called on every render, so a guest layout never keeps a right margin.
        alignGuestNavigation();
    }
    /**
     * Zeroes the right margin of the guest tab box; also called from onMeasure.
     */
    private void alignGuestNavigation() {
        if (signedIn() || !guestOptions) return;
        LinearLayout.LayoutParams tabLp =
                (LinearLayout.LayoutParams) tabs.getLayoutParams();
        // Returning when the margin is already zero avoids a setLayoutParams, and a new layout
        // request, on every measure pass.
        if (tabLp.rightMargin == 0) return;
        tabLp.rightMargin = 0;
        tabs.setLayoutParams(tabLp);
    }
    /**
     * Black strip with a centred bold title, 32u tall.
     */
    private View sectionHeader(String text) {
        LinearLayout header = MatchArchiveView.column(getContext());
        header.setBackgroundColor(-16777216);
        TextView label = opticalLabel(text, 13, -1054767, true);
        label.setGravity(Gravity.CENTER);
        header.addView(label, new LinearLayout.LayoutParams(-1, u(32)));
        return header;
    }
    /**
     * Adds a 1 dp divider with top and bottom margins in u units.
     */
    private void rule(LinearLayout parent, int top, int bottom) {
        View line = new View(getContext());
        line.setBackgroundColor(-13090242);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, MatchArchiveView.dp(getContext(), 1));
        params.topMargin = u(top); params.bottomMargin = u(bottom);
        parent.addView(line, params);
    }
    /**
     * Options page: the host's settings view when it supplies one, else a single button that opens
     * settings.
     */
    private void options() {
        LinearLayout container = MatchArchiveView.column(getContext());
        container.setTag("profile-local-settings");
        // Use the host's settings view if it has one, else a button that opens settings.
        View settingsFragment = callback.localSettings();
        LinearLayout.LayoutParams fragmentParams;
        // The host view wraps its own height; the fallback button is fixed at 48u.
        if (settingsFragment != null) {
            fragmentParams = new LinearLayout.LayoutParams(-1, -2);
        } else {
            settingsFragment = button("REFEREE & VIBRATION", false,
                    callback::settings);
            fragmentParams = new LinearLayout.LayoutParams(
                    -1, u(48));
        }
        container.addView(settingsFragment, fragmentParams);
        // Preferred width 650u on tablets and 560u on phones; the listener below may narrow it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(u(metrics.tablet ? 650 : 560), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = u(metrics.tablet ? 24 : 12);
        body.addView(container, lp);
        // Keep the settings column no wider than the body on every layout pass.
        container.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Clamps to the body width; with a 500 px body and a larger preferred width, the
            // column becomes 500 px.
            int width = Math.min(body.getWidth(), u(
                    metrics.tablet ? 650 : 560));
            LinearLayout.LayoutParams current =
                    (LinearLayout.LayoutParams) container.getLayoutParams();
            // Only changing params when the width differs keeps the listener from triggering
            // layout again forever.
            if (width > 0 && current.width != width) {
                current.width = width;
                container.setLayoutParams(current);
            }
        });
    }
    /**
     * Scales the display-name text so the whole name fits the field, between 12 and 20 content sp.
     */
    private void fitDisplayName() {
        if (name == null || name.getWidth() <= 0) return;
        // An empty field is sized by its hint instead.
        String value = name.length() > 0 ? name.getText().toString() : String.valueOf(name.getHint());
        // Bounds are converted from content sp to pixels with the scaled density, the unit
        // setTextSize(PX) expects.
        float maximum = metrics.content(20) * getResources().getDisplayMetrics().scaledDensity;
        float minimum = metrics.content(12) * getResources().getDisplayMetrics().scaledDensity;
        Paint measure = new Paint(name.getPaint()); measure.setTextSize(maximum);
        float target = measure.measureText(value); float usable = Math.max(1, name.getWidth() - name.getPaddingLeft() - name.getPaddingRight());
        // Size scales linearly with the room left: at 40 px max, text measuring 400 px in a 300 px
        // field gives 30 px; results are clamped to the min and max.
        float size = Math.max(minimum, Math.min(maximum, maximum * usable / Math.max(1f, target)));
        // Skips changes below 0.1 px, so repeated calls do not relayout for rounding noise.
        if (Math.abs(name.getTextSize() - size) > .1f) name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Without the in-app keyboard, the start of the name stays visible.
        if (accountKeyboard == null) { name.setSelection(0); name.scrollTo(0, 0); }
    }
    /**
     * API page: style switch with demo caption, live preview, the API toggles and server picker,
     * and output resolution and link cards.
     */
    private void broadcast() {
        // A stored style the plan no longer allows falls back to the default club style.
        String savedTheme = profile != null
                && currentPlan().allowsStyle(profile.overlayTheme)
                ? profile.overlayTheme : "club";
        demoTheme = savedTheme;

        gap(metrics.tablet ? 24 : 16);
        rule(body, 0, metrics.tablet ? 14 : 10);
        // Tags the divider just added, which is the body's last child.
        body.getChildAt(body.getChildCount() - 1).setTag("profile-api-preview-divider");

        LinearLayout estimateSwitch = MatchArchiveView.row(getContext());
        styleChoices = estimateSwitch;
        estimateSwitch.setTag("profile-scoreboard-styles");
        estimateSwitch.setGravity(Gravity.CENTER);
        estimateSwitch.setBaselineAligned(false);
        // Whether the theme already carries custom colours; decides the CUSTOM button's
        // accessibility text.
        boolean hasCustom = OverlayTheme.parse(demoTheme).hasCustom();
        Button club = button("DEFAULT", false,
                () -> selectTheme(estimateSwitch, "club"));
        club.setTag("club");
        estimateSwitch.addView(club, new LayoutParams(
                u(88), u(metrics.tablet ? 32 : 28)));
        Button wsc = button("WSC", false,
                () -> selectTheme(estimateSwitch, "wsc"));
        wsc.setTag("wsc");
        LayoutParams scoreParams = new LayoutParams(u(88),
                u(metrics.tablet ? 32 : 28));
        scoreParams.leftMargin = u(8);
        estimateSwitch.addView(wsc, scoreParams);
        // Equal-weight spacers on both sides keep the demo caption centred between the style
        // buttons.
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                0, 1, 1f));
        demoHeading = opticalLabel(demoCaption(), 13, -5325902, true);
        demoHeading.setGravity(Gravity.CENTER);
        demoHeading.setTag("scoreboard-demo-page");
        fit(demoHeading, 10, 13);
        LayoutParams demoParams = new LayoutParams(u(240), u(metrics.tablet ? 32 : 28));
        demoParams.leftMargin = demoParams.rightMargin = u(4);
        estimateSwitch.addView(demoHeading, demoParams);
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                0, 1, 1f));
        estimateSwitch.addView(new View(getContext()), new LayoutParams(
                u(96), 1));
        // Selects an existing custom style first; a second tap (or no custom style yet) opens the editor
        Button custom = button("CUSTOM", false, () -> {
            // The first tap on an existing custom style selects it; once selected, or when none
            // exists, the tap opens the editor.
            if (OverlayTheme.parse(demoTheme).hasCustom()
                    && !"custom".equals(
                            OverlayTheme.parse(demoTheme).selected())) {
                selectTheme(estimateSwitch, "custom");
            } else {
                editTheme();
            }
        });
        custom.setTag("custom");
        custom.setContentDescription(hasCustom ? "Custom scoreboard style. Select, then tap to edit"
                : "Create custom scoreboard style");
        custom.setPadding(0, 0, 0, 0);
        estimateSwitch.addView(custom, new LayoutParams(
                u(88), u(metrics.tablet ? 32 : 28)));

        body.addView(estimateSwitch,
                new LayoutParams(-1, u(metrics.tablet ? 36 : 28)));
        // Marks the selected style before the preview is created.
        styleSelection(estimateSwitch);
        updateDemoHeadings();

        // Starts at 104u; fitProfilePanels then gives it all the height the other rows leave.
        profilePreviewBox = new FrameLayout(getContext());
        profilePreviewBox.setTag("profile-scoreboard-preview");
        // Parks any preview still attached so obtainPreview can reuse it instead of building a new
        // one.
        releasePreview();
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(-1, false);
        configurePreview(styleDemo);
        profilePreviewBox.setPadding(0, u(metrics.tablet ? 4 : 2), 0,
                u(metrics.tablet ? 4 : 2));
        profilePreviewBox.addView(styleDemo,
                new FrameLayout.LayoutParams(-1, -1));
        body.addView(profilePreviewBox,
                new LayoutParams(-1, u(104)));
        rule(body, metrics.tablet ? 6 : 0, metrics.tablet ? 8 : 2);
        body.getChildAt(body.getChildCount() - 1).setTag("profile-api-divider");

        // Two equal columns, 162u tall: toggles and server picker on the left, outputs and links
        // on the right.
        LinearLayout outputs = MatchArchiveView.row(getContext());
        outputs.setTag("profile-api-settings");
        outputs.setBaselineAligned(false);
        outputs.setGravity(Gravity.TOP);
        LinearLayout server = MatchArchiveView.column(getContext());
        LinearLayout links = MatchArchiveView.column(getContext());
        outputs.addView(server,
                new LayoutParams(0, u(162), 1f));
        LayoutParams rightParams = new LayoutParams(0,
                u(162), 1f);
        rightParams.leftMargin = u(24);
        outputs.addView(links, rightParams);
        body.addView(outputs, new LayoutParams(-1,
                u(162)));

        LinearLayout toggles = MatchArchiveView.column(getContext());
        toggles.setTag("profile-api-toggles");
        // API toggle; changes are passed to the host with feedback, unless busy.
        SettingToggleView apiToggle = new SettingToggleView(getContext(), "API",
                "broadcast", callback.broadcastEnabled(), metrics.contentScale);
        apiToggle.setOnCheckedChangeListener((toggle, checked) -> {
            if (!busy) {
                callback.choiceFeedback();
                callback.broadcastEnabled(checked);
            }
        });
        actions.add(apiToggle);
        toggles.addView(apiToggle, new LayoutParams(-1, u(48)));
        AutoApiSwitchView apiSwitch = new AutoApiSwitchView(getContext(),
                callback::autoApiSwitchEnabled, callback::autoApiSwitchEnabled,
                metrics.contentScale, callback::choiceFeedback);
        actions.add(apiSwitch);
        toggles.addView(apiSwitch, new LayoutParams(-1, u(48)));
        server.addView(toggles, new LayoutParams(-1,
                u(96)));

        // Server changes clear passwords and hide the keyboard before the host switches.
        serverPicker = new ServerPickerView(getContext(), origin,
                metrics.contentScale, value -> {
                    if (!busy) {
                        clearSecrets();
                        MatchArchiveView.hideInput(this);
                        callback.server(value);
                    }
                }, callback::choiceFeedback);
        // In preview mode the picker does not probe servers.
        serverPicker.setProbeEnabled(!previewOnly);
        serverPicker.setRefreshAction(() -> {
            if (!busy) {
                // Shows CHECKING for the current server at once while the host refreshes.
                serverPicker.setConnectionState(origin, "CHECKING");
                callback.refresh();
            }
        });
        serverPicker.placeRefreshBetween();
        actions.add(serverPicker);
        LayoutParams serverParams = new LayoutParams(-1, u(48));
        serverParams.topMargin = u(12);
        server.addView(serverPicker, serverParams);

        LinearLayout broadcastJsonRow = MatchArchiveView.row(getContext());
        broadcastJsonRow.setTag("profile-api-resolution");
        broadcastJsonRow.setGravity(Gravity.CENTER_VERTICAL);
        // One-element and fixed arrays let the lambdas below reach buttons created after them.
        Button[] resolutionButtons = new Button[3];
        Button[] jsonButton = new Button[1];
        // Parallel to the labels; a height of 0 stands for RAW.
        int[] resolutions = new int[] { 1080, 2160, 0 };
        String[] resolutionLabels = new String[] { "1080p", "4K", "RAW" };
        // JSON output replaces the resolution choice, so only one of them shows as selected
        Runnable refreshResolutionSelection = () -> {
            // JSON counts only on plans with raw output; when on, no resolution button is marked.
            boolean json = currentPlan().raw && callback.broadcastJsonOutput();
            for (int i = 0; i < resolutionButtons.length; i++) {
                if (resolutionButtons[i] == null) continue;
                // Free plans always report 1080 from outputHeight, so 1080p shows selected
                // whatever height is stored.
                boolean selected = !json && outputHeight() == resolutions[i];
                resolutionButtons[i].setSelected(selected);
                resolutionButtons[i].setBackground(linkResolutionSurface(selected, i == 2));
                resolutionButtons[i].setTextColor(selected ? -1054767 : -9999504);
            }
            if (jsonButton[0] != null) {
                jsonButton[0].setSelected(json);
                jsonButton[0].setBackground(linkResolutionSurface(json, true));
                jsonButton[0].setTextColor(json ? -1054767 : -9999504);
            }
        };
        LinearLayout resolutionButtons2 = MatchArchiveView.row(getContext());
        resolutionButtons2.setGravity(Gravity.CENTER_VERTICAL);
        broadcastJsonRow.addView(resolutionButtons2, new LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f));
        for (int i = 0; i < resolutionButtons.length; i++) {
            final int index = i;
            resolutionButtons[i] = button(resolutionLabels[i], false, () -> {
                // Only 1080p is open to every plan; 4K and RAW show a notice instead when the plan
                // lacks raw output.
                if (resolutions[index] != 1080
                        && !currentPlan().raw) {
                    AppNotice.show(getContext(), resolutions[index]
                            == 2160
                            ? "4K output is available with PRO."
                            : "RAW output is available with PRO.");
                    return;
                }
                // Picking a resolution switches JSON output off, then stores the height and
                // refreshes the links.
                callback.broadcastJsonOutput(false);
                callback.broadcastHeight(resolutions[index]);
                refreshResolutionSelection.run();
                refreshOutputLinks();
            });
            resolutionButtons[i].setTag("profile-api-quality:" + resolutionLabels[i]);
            resolutionButtons[i].setTextSize(metrics.content(11));
            resolutionButtons[i].setContentDescription(index == 0
                    ? "1080p output, 1920 by 1080"
                    : index == 1 ? "4K output, 3840 by 2160"
                    : "RAW output for your broadcast composition");
            LayoutParams resolutionParams = new LayoutParams(
                    0, u(32), 1f);
            if (i > 0) resolutionParams.leftMargin = u(6);
            resolutionButtons2.addView(resolutionButtons[i], resolutionParams);
        }
        jsonButton[0] = button("JSON", false, () -> {
            if (!currentPlan().raw) {
                AppNotice.show(getContext(), "JSON output is available with PRO.");
                return;
            }
            // Flips the stored JSON flag, then redraws the selection and links.
            callback.broadcastJsonOutput(
                    !callback.broadcastJsonOutput());
            refreshResolutionSelection.run();
            refreshOutputLinks();
        });
        jsonButton[0].setTag("profile-api-json");
        jsonButton[0].setTextSize(metrics.content(11));
        jsonButton[0].setContentDescription("Structured match data, JSON output");
        LayoutParams jsonParams = new LayoutParams(u(66),
                u(32));
        jsonParams.leftMargin = u(6);
        broadcastJsonRow.addView(jsonButton[0], jsonParams);
        refreshResolutionSelection.run();
        LayoutParams outputParams = new LayoutParams(-1,
                u(32));
        outputParams.gravity = Gravity.START;
        outputParams.topMargin = u(8);
        outputParams.bottomMargin = u(18);
        links.addView(broadcastJsonRow, outputParams);
        // Link cards for the scoreboard and the statistics page, each with copy, share and open
        // actions.
        boardOutput = addOutputLink(links, "MATCH SCOREBOARD",
                scoreboardLink(), callback::copyOverlay, callback::shareOverlay);
        statisticsOutput = addOutputLink(links, "STATISTICS / REVIEW PLAYERS",
                callback.statisticLink(), callback::copyStatisticLink,
                callback::shareStatisticLink);
        // Sizes the preview box now that all other rows exist.
        fitProfilePanels();
    }
    /**
     * Plans without raw output are fixed to 1080, whatever height the host stores.
     */
    private int outputHeight() {
        return currentPlan().raw
                ? callback.broadcastHeight() : 1080;
    }
    private Drawable linkResolutionSurface(
            boolean selected, boolean raw) {
        return ClubStyle.sideTabSurface(getContext(), selected, raw, -8930415);
    }
    /**
     * Link card registered in actions so it follows busy.
     */
    private BroadcastLinkView addOutputLink(LinearLayout panel, String label,
            String link, Runnable copy, Runnable share) {
        BroadcastLinkView card = new BroadcastLinkView(getContext(),
                label, link, metrics.contentScale, true, copy, share,
                callback::openLink);
        actions.add(card);
        card.setCaptionSize(metrics.content(11));
        card.setActionInkRise(2);
        panel.addView(card, new LayoutParams(-1, u(52)));
        return card;
    }
    /**
     * Refreshes both link cards from the host; safe to call when the API page is not shown, since
     * the cards are then null.
     */
    void refreshOutputLinks() {
        if (boardOutput != null) boardOutput.setUrl(scoreboardLink());
        if (statisticsOutput != null) {
            statisticsOutput.setUrl(callback.statisticLink());
        }
    }
    /**
     * Adds a caption showing the current demo scene to the given parent.
     */
    private TextView addDemoHeading(LinearLayout parent) {
        TextView heading = opticalLabel(demoCaption(), 11, -5325902, true);
        heading.setGravity(Gravity.CENTER);
        heading.setTag("scoreboard-demo-page");
        heading.setContentDescription("Scoreboard demo, page "
                + (previewScene + 1) + " of 12");
        parent.addView(heading, new LayoutParams(-1, u(22)));
        return heading;
    }
    /**
     * Scenes are stored from 0 but shown from 1, so scene 4 reads "5 / 12" followed by its label.
     */
    private String demoCaption() {
        return "SCOREBOARD DEMO · " + (previewScene + 1) + " / 12  ·  "
                + ScoreboardStylePreview.sceneLabel(previewScene);
    }
    /**
     * Updates the small and the full-screen captions, whichever exist.
     */
    private void updateDemoHeadings() {
        TextView[] headings = new TextView[] {
                demoHeading, largeDemoHeading
        };
        for (TextView heading : headings) {
            if (heading == null) continue;
            heading.setText(demoCaption());
            heading.setContentDescription("Scoreboard demo, page "
                    + (previewScene + 1) + " of 12");
        }
    }
    /**
     * Called when the host has saved preferences; it stores the profile and either closes the
     * theme editor or refreshes the API page in place.
     */
    public void preferencesSaved(SyncStore.AccountProfile saved) {
        updateProfile(saved);
        // An open editor is closed by rebuilding the API tab, which reads the saved style.
        if (editingTheme) {
            NavigationMotion.change(body, () -> selectTab(1), true);
            return;
        }
        // The in-place refresh applies the plan's allowance to the saved style, as broadcast()
        // does.
        if (tab == 1 && styleDemo != null && saved != null) {
            demoTheme = currentPlan().allowsStyle(saved.overlayTheme)
                    ? saved.overlayTheme : "club";
            styleDemo.theme(demoTheme);
            if (styleChoices != null) styleSelection(styleChoices);
            refreshOutputLinks();
        }
    }
    private Drawable compactChoice(boolean selected, boolean tint) {
        return ClubStyle.sideTabSurface(getContext(), selected, tint, -8930415);
    }
    /**
     * Same tab surface, inset 8u top and bottom so it draws thinner than its touch area.
     */
    private Drawable thinChoice(boolean selected, boolean tint) {
        return new InsetDrawable(ClubStyle.sideTabSurface(getContext(), selected, tint, -8930415),
                0, u(8), 0, u(8));
    }
    /**
     * Measures, lets the panels adjust their heights, and measures again if that requested layout,
     * so the new heights apply in this pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        alignGuestNavigation();
        fitProfilePanels();
        // A second pass is needed only when an adjustment changed layout params.
        if (isLayoutRequested()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    /**
     * After layout, aligns the email line with the laid-out brand and places the plan label.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Brand positions are known only after layout, so the email line aligns here.
        if (accountEmailLine != null) accountEmailLine.alignToLaidOutBrand();
        if (headerPlan != null) {
            // On the sign-in page the plan label shares the sign-in tab's optical baseline;
            // elsewhere its vertical shift is reset.
            if (!signedIn() && !guestOptions && authSignInTab != null) {
                OpticalBaseline.align(headerPlan, authSignInTab);
            } else {
                headerPlan.setTranslationY(0f);
            }
        }
        alignDeviceActions();
    }
    // Stretches the account columns, the preview box and the balanced panel to fill the visible scroll area
    private void fitProfilePanels() {
        // Inner scroll height; outside the API tab the body's 4u bottom padding is taken off.
        int viewport = scroll.getMeasuredHeight() - scroll.getPaddingTop()
                - scroll.getPaddingBottom()
                - (tab == 1 ? 0 : u(4));
        // Nothing to size before the scroll view has been measured.
        if (viewport <= 0) return;
        if (accountColumns != null && accountColumns.getWidth() > 0) {
            // Measures the second column at its own width with no height limit, giving its natural
            // height.
            View deviceColumn = accountColumns.getChildAt(1);
            deviceColumn.measure(
                    MeasureSpec.makeMeasureSpec(deviceColumn.getWidth(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams columnParams =
                    (LayoutParams) accountColumns.getLayoutParams();
            // Columns are at least 216u tall; on tablets a third of the spare height goes above
            // them, so 600 px viewport and 300 px columns give a 100 px top margin.
            int targetHeight = Math.max(u(216),
                    deviceColumn.getMeasuredHeight());
            int targetTopMargin = metrics.tablet
                    ? Math.max(0, (viewport - targetHeight) / 3) : 0;
            // Only changed values are written, to avoid a layout loop.
            if (columnParams.height != targetHeight
                    || columnParams.topMargin != targetTopMargin) {
                columnParams.height = targetHeight;
                columnParams.topMargin = targetTopMargin;
                accountColumns.setLayoutParams(columnParams);
            }
        }
        if (profilePreviewBox != null) {
            LayoutParams previewParams =
                    (LayoutParams) profilePreviewBox.getLayoutParams();
            // Starts from body padding and the box's own margins, then adds every other visible
            // child.
            int otherHeight = body.getPaddingTop() + body.getPaddingBottom()
                    + previewParams.topMargin + previewParams.bottomMargin;
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                if (child == profilePreviewBox || child.getVisibility() == GONE) continue;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // Fixed heights count as given; wrap or match children use their measured height.
                int measured = Math.max(0, params.height >= 0
                        ? params.height : child.getMeasuredHeight());
                otherHeight += measured + params.topMargin + params.bottomMargin;
            }
            // The preview takes what is left, at least 1 px: a 500 px viewport with 380 px of
            // other rows gives 120 px.
            int previewHeight = Math.max(1, viewport - otherHeight);
            if (previewParams.height != previewHeight) {
                previewParams.height = previewHeight;
                profilePreviewBox.setLayoutParams(previewParams);
            }
        }
        if (balancedPanel != null) {
            LayoutParams panelParams =
                    (LayoutParams) balancedPanel.getLayoutParams();
            // The profile columns fill the viewport, but never drop below 280u.
            int panelHeight = Math.max(u(280), viewport);
            if (panelParams.height != panelHeight) {
                panelParams.height = panelHeight;
                balancedPanel.setLayoutParams(panelParams);
            }
        }
    }
    private String scoreboardLink() {
        String link = callback.scoreboardLink();
        return link == null ? "" : link;
    }
    /**
     * Applies a style choice to the preview and saves it, or shows which plan unlocks it.
     */
    private void selectTheme(LinearLayout estimateSwitch, String id) {
        // Ids starting with "custom" name PRO; the others name PLUS or PRO.
        if (!currentPlan().allowsStyle(id)) {
            AppNotice.show(getContext(),
                    id.startsWith("custom")
                    ? "Custom broadcast style is available with PRO."
                    : "Broadcast styles are available with PLUS or PRO.");
            return;
        }
        // Records the selection in the encoded theme string, then updates the preview, its pointer
        // and the buttons.
        demoTheme = OverlayTheme.parse(demoTheme).withSelection(id);
        styleDemo.theme(demoTheme);
        styleDemo.pointer(callback.broadcastPointer(demoTheme));
        styleSelection(estimateSwitch);
        // Saves the theme through preferences with null as the first argument.
        callback.preferences(null, demoTheme);
    }
    /**
     * Restyles each style button for the current theme and plan; spacers and the caption are
     * skipped because they are not Buttons.
     */
    private void styleSelection(LinearLayout estimateSwitch) {
        OverlayTheme theme = OverlayTheme.parse(demoTheme);
        String selected = theme.selected();
        for (int i = 0; i < estimateSwitch.getChildCount(); i++) {
            View child = estimateSwitch.getChildAt(i);
            if (!(child instanceof Button)) continue;
            boolean custom = "custom".equals(child.getTag());
            boolean active = selected.equals(child.getTag());
            // CUSTOM with no custom colours yet offers creation rather than selection.
            boolean create = custom && !theme.hasCustom();
            boolean allowed = currentPlan().allowsStyle(
                    String.valueOf(child.getTag()));
            // Locked styles stay tappable but are drawn at 40% opacity.
            child.setAlpha(allowed ? 1f : 0.40f);
            child.setSelected(active);
            child.setBackground(compactChoice(active, custom));
            Button choice = (Button) child;
            choice.setTypeface(active ? ClubStyle.bold(getContext())
                    : ClubStyle.regular(getContext()));
            choice.setTextColor(active ? -1054767 : -5325902);
            // CUSTOM shows an edit icon when active, a plus icon when nothing exists yet, and no
            // icon otherwise.
            if (custom) {
                ControlIcon edit = new ControlIcon(
                        active ? "edit-score" : "plus",
                        active ? -1054767 : -5325902);
                edit.setBounds(0, 0, u(14),
                        u(14));
                choice.setCompoundDrawables(null, null,
                        active || create ? edit : null, null);
                choice.setCompoundDrawablePadding(u(5));
            }
            // A lock icon replaces any other icon on a locked button.
            if (!allowed) {
                ControlIcon lock = new ControlIcon("lock", -5325902);
                lock.setBounds(0, 0, u(12),
                        u(12));
                choice.setCompoundDrawables(null, null, lock, null);
                choice.setCompoundDrawablePadding(u(5));
            } else if (!custom) {
                choice.setCompoundDrawables(null, null, null, null);
            }
            // For a locked WSC this reads "WSC, locked. Available with PLUS or PRO."; for an
            // allowed, unselected one "WSC, not selected".
            child.setContentDescription((create ? "Create custom scoreboard style"
                    : custom ? "Custom scoreboard style. Select, then tap to edit"
                    : String.valueOf(choice.getText()))
                    + (!allowed
                    ? (custom ? ", locked. Available with PRO."
                    : ", locked. Available with PLUS or PRO.")
                    : active ? ", selected" : ", not selected"));
        }
    }
    /**
     * Detaches the live preview and parks it in retainedPreview, so one preview instance survives
     * page rebuilds.
     */
    private void releasePreview() {
        if (styleDemo == null) return;
        if (styleDemo.getParent() instanceof ViewGroup) {
            ((ViewGroup) styleDemo.getParent()).removeView(styleDemo);
        }
        retainedPreview = styleDemo;
        styleDemo = null;
    }
    /**
     * Returns the parked preview if there is one, else builds a new one.
     */
    private ScoreboardStylePreview obtainPreview() {
        if (retainedPreview != null) {
            ScoreboardStylePreview preview = retainedPreview;
            retainedPreview = null;
            return preview;
        }
        // Tapping an element in the preview picks its colour slot, but only inside the theme
        // editor.
        return new ScoreboardStylePreview(getContext(), selection -> {
            if (!editingTheme) return;
            selectedColor = selection;
            callback.choiceFeedback();
            refreshColorEditor();
        }, this::openLargePreview);
    }
    /**
     * Shared setup for any preview: the editor's draft pointer while editing, the stored pointer
     * otherwise, and the shared scene.
     */
    private void configurePreview(ScoreboardStylePreview preview) {
        preview.pointer(editingTheme ? customPointer
                : callback.broadcastPointer(demoTheme));
        // Scene and start time are shared so every preview plays in step.
        preview.scene(previewScene, previewEpochMs);
        preview.sceneListener(this::selectPreviewScene);
    }
    /**
     * A swipe in any preview moves all previews and captions to the new scene with a fresh start
     * time.
     */
    private void selectPreviewScene(int scene) {
        previewScene = scene;
        previewEpochMs = System.currentTimeMillis();
        callback.previewFeedback();
        updateDemoHeadings();
        if (styleDemo != null) styleDemo.scene(scene, previewEpochMs);
        if (largeDemo != null) largeDemo.scene(scene, previewEpochMs);
    }
    /**
     * Spinner adapter in the screen's colours: bold centred text for the selected value, padded
     * regular rows in the dropdown.
     */
    private ArrayAdapter<String> presentationAdapter(String[] values) {
        return new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, values) {
            @Override public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getDropDownView(position, convertView, parent);
                row.setTextColor(0xffefe7d1);
                row.setTextSize(metrics.content(12));
                row.setTypeface(ClubStyle.regular(getContext()));
                row.setBackgroundColor(0xff0b1110);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(u(18), u(14), u(18), u(14));
                return row;
            }
            @Override public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView value = (TextView) super.getView(position, convertView, parent);
                value.setTextColor(0xffefe7d1);
                value.setTextSize(metrics.content(12));
                value.setTypeface(ClubStyle.bold(getContext()));
                value.setGravity(Gravity.CENTER);
                value.setSingleLine(true);
                value.setPadding(u(12), 0, u(12), 0);
                return value;
            }
        };
    }
    /**
     * Opens a full-screen scoreboard preview; ignored while busy or while one is open.
     */
    private void openLargePreview() {
        if (busy || previewDialog != null) return;
        callback.choiceFeedback();
        Dialog dialog = new Dialog(getContext());
        // Window feature 1 is Window.FEATURE_NO_TITLE, removing the dialog's title bar.
        dialog.requestWindowFeature(1);
        LinearLayout page = MatchArchiveView.column(getContext());
        page.setPadding(u(16), u(8), u(16), u(12));
        page.setBackgroundColor(0xff0b1110);
        FrameLayout header = new FrameLayout(getContext());
        largeDemoHeading = opticalLabel(demoCaption(), 17, 0xffefe7d1, true);
        largeDemoHeading.setTag("scoreboard-demo-page");
        largeDemoHeading.setGravity(Gravity.CENTER);
        header.addView(largeDemoHeading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Close button in the header, given the close icon in its own colour.
        View previewClose = MatchArchiveView.iconAction(getContext(),
                "Close scoreboard preview", "close", dialog::dismiss);
        ((ImageView) ((FrameLayout) previewClose).getChildAt(0))
                .setImageDrawable(new ControlIcon("close", 0xffc7464a));
        header.addView(previewClose, new FrameLayout.LayoutParams(u(48), u(48),
                Gravity.CENTER_VERTICAL | Gravity.END));
        page.addView(header, new LinearLayout.LayoutParams(-1, u(48)));
        LinearLayout options = MatchArchiveView.row(getContext());
        options.setGravity(Gravity.CENTER);
        // Array holder so the lambda can flip the hidden state.
        boolean[] controlsHidden = {false};
        Runnable toggleControls = () -> {
            callback.choiceFeedback();
            controlsHidden[0] = !controlsHidden[0];
            header.setVisibility(controlsHidden[0] ? View.INVISIBLE : View.VISIBLE);
            options.setVisibility(controlsHidden[0] ? View.INVISIBLE : View.VISIBLE);
        };
        // No selection listener: tapping the large preview toggles the header and hint instead of
        // picking a colour.
        ScoreboardStylePreview preview = new ScoreboardStylePreview(getContext(), null, toggleControls);
        largeDemo = preview;
        largeDemo.theme(demoTheme);
        largeDemo.selection(-1, false);
        configurePreview(largeDemo);
        page.addView(largeDemo, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView hint = label("Swipe to explore \u00b7 Tap to hide controls", 11, 0xffaebbb2, false);
        hint.setGravity(Gravity.CENTER);
        options.addView(hint, new LinearLayout.LayoutParams(-1, u(48)));
        page.addView(options, new LinearLayout.LayoutParams(-1, u(48)));
        dialog.setContentView(page);
        NavigationMotion.window(dialog.getWindow());
        // Dismissal frees the large preview and its caption so the next open starts fresh.
        dialog.setOnDismissListener(closed -> {
            largeDemo = null;
            largeDemoHeading = null;
            preview.release();
            previewDialog = null;
        });
        previewDialog = dialog;
        dialog.show();
        // Window setup after show(), when the window and decor exist: transparent background,
        // hidden system bars, full size.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            dialog.getWindow().setLayout(-1, -1);
        }
    }
    private void addThemePreview(int height) {
        addThemePreview(body, height);
    }
    /**
     * Puts a preview in the target with the editor's selection and the shared scene.
     */
    private void addThemePreview(LinearLayout target, int height) {
        releasePreview();
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(selectedColor, editingTheme);
        configurePreview(styleDemo);
        target.addView(styleDemo, new LinearLayout.LayoutParams(-1, u(height)));
    }
    /**
     * Opens the custom style editor when the plan has full features, else a notice.
     */
    private void editTheme() {
        if (!proActive()) {
            AppNotice.show(getContext(), "Custom broadcast style is available with PRO.");
            return;
        }
        if (!busy) NavigationMotion.change(body, this::renderThemeEditor, false);
    }
    /**
     * Replaces the API page with the colour editor; it checks the plan again since it runs after
     * an animation.
     */
    private void renderThemeEditor() {
        if (!proActive()) {
            AppNotice.show(getContext(), "Custom broadcast style is available with PRO.");
            return;
        }
        if (busy) return;
        editing = true;
        editingTheme = true;
        // Normalises the stored pointer into a shape the editor knows.
        customPointer = ScoreboardPointer.normalize(callback.broadcastPointer(demoTheme));
        OverlayTheme theme = OverlayTheme.parse(demoTheme);
        // An existing custom style keeps its base preset; otherwise the selected preset, WSC or
        // club, becomes the base.
        customBase = "custom".equals(theme.selected()) ? theme.basePreset()
                : "wsc".equals(theme.selected()) ? "wsc" : "club";
        // RESET restores these base colours.
        resetColors = OverlayTheme.parse(customBase).colors();
        // Draft colours start from the existing custom colours or from the selected preset.
        customColors = "custom".equals(theme.selected()) ? theme.customColors() : theme.colors();
        // No element is selected at first, so sliders, copy and swatches stay inactive.
        selectedColor = -1;
        colorChannels = null;
        colorValue = null;
        // Parks the API page's preview so the editor reuses the same instance.
        releasePreview();
        body.removeAllViews();
        actions.clear();
        connectionDetail = null;
        connection = null;
        profilePreviewBox = null;
        accountColumns = null;
        balancedPanel = null;
        // The draft is encoded as a custom theme straight away so the preview shows the editor's
        // colours.
        demoTheme = OverlayTheme.encode("custom", customColors, customBase);
        demoHeading = addDemoHeading(body);
        profilePreviewBox = new FrameLayout(getContext());
        profilePreviewBox.setTag("profile-scoreboard-preview");
        styleDemo = obtainPreview();
        styleDemo.theme(demoTheme);
        styleDemo.selection(selectedColor, true);
        configurePreview(styleDemo);
        profilePreviewBox.addView(styleDemo, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams preview = new LinearLayout.LayoutParams(
                -1, u(metrics.tablet ? 156 : 88));
        preview.topMargin = u(6);
        body.addView(profilePreviewBox, preview);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setTag("selected-colour-heading");
        row.setGravity(Gravity.CENTER);
        colorElement = button("CHOOSE AN ELEMENT", false, () -> {
            // Cycles through the slots and wraps: from none (-1) to 0, and from 16 back to 0.
            selectedColor = (selectedColor + 1) % COLOR_LABELS.length;
            refreshColorEditor();
        });
        colorElement.setBackground(MatchArchiveView.surface(getContext(), 0xff141918, 0xff38423e));
        ControlIcon swapIcon = new ControlIcon("route", 0xffaebbb2);
        swapIcon.setBounds(0, 0, u(18), u(18));
        colorElement.setCompoundDrawables(swapIcon, null, null, null);
        colorElement.setCompoundDrawablePadding(u(10));
        colorElement.setTooltipText("Tap to choose the next element \u00b7 Hold to enter its colour code");
        colorElement.setContentDescription("Choose an element. Tap to cycle all scoreboard elements; hold to enter its colour code.");
        // Hold to type a code, allowed only once an element is selected.
        colorElement.setOnLongClickListener(ignored -> {
            if (selectedColor < 0) return false;
            callback.choiceFeedback();
            enterColorCode();
            return true;
        });
        View reset = MatchArchiveView.iconAction(getContext(), "Reset style to original preset",
                "reset", () -> {
                    // A clone keeps later edits from changing the reset colours.
                    customColors = resetColors.clone();
                    customPointer = "triangle";
                    selectedColor = -1;
                    refreshColorEditor();
                });
        reset.setTag("reset-scoreboard-style");
        actions.add(reset);
        row.addView(reset, new LinearLayout.LayoutParams(u(36), u(36)));
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, u(36), 1);
        titleParams.leftMargin = u(8);
        titleParams.rightMargin = u(8);
        row.addView(colorElement, titleParams);
        // Copies the selected colour as #RRGGBB; the mask drops alpha, so 0xff175a43 copies as
        // "#175A43".
        colorCopy = MatchArchiveView.iconAction(getContext(), "Copy selected colour code",
                "copy", () -> {
                    if (selectedColor < 0) return;
                    ((android.content.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(android.content.ClipData.newPlainText(
                                    "Scoreboard colour",
                                    String.format(Locale.ROOT, "#%06X",
                                            customColors[selectedColor] & 0xffffff)));
                    AppNotice.show(getContext(), "Colour code copied");
                });
        row.addView(colorCopy, new LinearLayout.LayoutParams(u(36), u(36)));
        LinearLayout.LayoutParams selection = new LinearLayout.LayoutParams(-1, u(36));
        selection.topMargin = u(2);
        selection.bottomMargin = u(metrics.tablet ? 18 : 12);
        body.addView(row, selection);
        pointerStyleAction = new ImageView(getContext());
        pointerStyleAction.setTag("striker-pointer-shape");
        pointerStyleAction.setContentDescription("Choose pointer shape");
        pointerStyleAction.setPadding(u(7), u(7),
                u(7), u(7));
        pointerStyleAction.setForeground(ProfilePressFeedback.surface(getContext()));
        pointerStyleAction.setBackground(MatchArchiveView.surface(getContext(),
                0xff141918, 0xff38423e));
        pointerStyleAction.setOnClickListener(ignored -> {
            if (busy) return;
            callback.choiceFeedback();
            showPointerChoices();
        });
        // Inserted before the last child, placing the pointer action to the left of copy.
        row.addView(pointerStyleAction, row.getChildCount() - 1,
                new LinearLayout.LayoutParams(u(36), u(36)));
        actions.add(pointerStyleAction);
        colorControls = MatchArchiveView.row(getContext());
        colorControls.setBaselineAligned(false);
        LinearLayout palette = MatchArchiveView.column(getContext());
        // Sixteen fixed swatches laid out in two rows of eight.
        int[] colors = {0xff060908, 0xff202826, 0xff47544e, 0xffaeb8b2, 0xffefe7d1,
                0xffffffff, 0xffd2b268, 0xffac8744, 0xff175a43, 0xff77bb91,
                0xff3b6f8f, 0xff9fc1d7, 0xff803441, 0xffc96c77, 0xff685d83, 0xffb9aacb};
        for (int row1 = 0; row1 < 2; row1++) {
            LinearLayout line = MatchArchiveView.row(getContext());
            for (int item = 0; item < 8; item++) {
                final int color = colors[row1 * 8 + item];
                // A swatch sets the selected slot's colour; it does nothing with no element
                // selected.
                Button swatch = button("", false, () -> {
                    if (selectedColor < 0) return;
                    customColors[selectedColor] = color;
                    refreshColorEditor();
                });
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color);
                shape.setCornerRadius(u(2));
                shape.setStroke(MatchArchiveView.dp(getContext(), 1), 0xff38423e);
                swatch.setBackground(new android.graphics.drawable.InsetDrawable(
                        shape, u(3), u(3),
                        u(3), u(3)));
                swatch.setContentDescription(String.format(Locale.ROOT,
                        "Colour #%06X", color & 0xffffff));
                line.addView(swatch, new LinearLayout.LayoutParams(0, u(32), 1));
            }
            palette.addView(line, new LinearLayout.LayoutParams(-1, u(32)));
        }
        colorControls.addView(palette, new LinearLayout.LayoutParams(0, u(64), 1));
        LinearLayout columns = MatchArchiveView.row(getContext());
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, u(64), 1);
        left.leftMargin = u(16); colorControls.addView(columns, left);
        // One slider per channel, 0 to 255, filled by refreshColorEditor.
        colorChannels = new SeekBar[3];
        String[] labels = {"R", "G", "B"};
        String[] names = {"Red", "Green", "Blue"};
        int[] accent = {0xffec6470, 0xff77bb91, 0xff6aade4};
        for (int aux = 0; aux < 3; aux++) {
            LinearLayout group = MatchArchiveView.column(getContext());
            TextView channel = label(labels[aux], 10, accent[aux], true);
            channel.setGravity(Gravity.CENTER);
            group.addView(channel, new LinearLayout.LayoutParams(-1, u(16)));
            final int channelIndex = aux;
            SeekBar slider = new SeekBar(getContext());
            slider.setMax(255);
            slider.setContentDescription(names[aux] + " colour channel");
            slider.setProgressTintList(android.content.res.ColorStateList.valueOf(
                    0xffaebbb2));
            slider.setThumbTintList(android.content.res.ColorStateList.valueOf(
                    0xffefe7d1));
            colorChannels[aux] = slider;
            actions.add(slider);
            group.addView(slider, new LinearLayout.LayoutParams(-1, u(48)));
            columns.addView(group, new LinearLayout.LayoutParams(0, u(64), 1));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar ignored, int value, boolean user) {
                    // Ignores programmatic changes while refreshColorEditor sets positions, and
                    // ignores input with no slot selected.
                    if (adjustingColor || !user || selectedColor < 0) return;
                    // Replace only this channel's byte: red is the highest, blue the lowest.
                    int shift = (2 - channelIndex) * 8;
                    // Green (shift 8) at 0x40 on 0xff112233 clears 0x22 and gives 0xff114033;
                    // alpha is kept.
                    customColors[selectedColor] = value << shift
                            | (customColors[selectedColor] & ~(0xff << shift));
                    refreshColorPreview();
                }

                @Override public void onStartTrackingTouch(SeekBar ignored) { }
                @Override public void onStopTrackingTouch(SeekBar ignored) {
                    callback.choiceFeedback();
                }
            });
        }
        body.addView(colorControls, new LinearLayout.LayoutParams(-1, u(64)));
        LinearLayout save = MatchArchiveView.row(getContext());
        save.setGravity(Gravity.CENTER);
        save.setTag("scoreboard-editor-actions");
        // Cancel discards the draft by rebuilding the API tab from saved preferences.
        Button cancel = editorAction("CANCEL", "close", 0xffc7464a,
                () -> NavigationMotion.change(body, () -> selectTab(1), true));
        save.addView(cancel, new LinearLayout.LayoutParams(u(136), u(40)));
        // Saves the pointer first, then the theme, both keyed by the new encoded theme.
        Button accept = editorAction("SAVE STYLE", "check", 0xff77bb91, () -> {
                    String encoded = OverlayTheme.encode("custom", customColors, customBase);
                    callback.broadcastPointer(encoded, customPointer);
                    callback.preferences(null, encoded);
                });
        LinearLayout.LayoutParams ok = new LinearLayout.LayoutParams(u(136), u(40));
        ok.leftMargin = u(12);
        save.addView(accept, ok);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, u(40));
        saveParams.topMargin = u(metrics.tablet ? 30 : 18);
        body.addView(save, saveParams);
        // Fills controls from the draft, then sizes panels.
        refreshColorEditor(); fitProfilePanels();
        scroll.scrollTo(0, 0);
    }
    /**
     * Opens the pointer shape picker; only one at a time.
     */
    private void showPointerChoices() {
        if (pointerDialog != null) return;
        pointerChoices = MatchArchiveView.row(getContext());
        pointerChoices.setTag("striker-pointer-choices");
        pointerChoices.setGravity(Gravity.CENTER);
        for (String shape : ScoreboardPointer.OPTIONS) {
            LinearLayout item = MatchArchiveView.column(getContext());
            item.setGravity(Gravity.CENTER);
            item.setTag(shape);
            item.setContentDescription("Pointer: " + shape);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(new StrikerPointerDrawable(shape, 0xffefe7d1));
            item.addView(icon, new LinearLayout.LayoutParams(
                    u(28), u(28)));
            TextView name = opticalLabel(shape.toUpperCase(Locale.ROOT), 9, 0xffaebbb2, false);
            name.setGravity(Gravity.CENTER);
            item.addView(name, new LinearLayout.LayoutParams(-1, u(24)));
            item.setBackground(MatchArchiveView.surface(getContext(), 0xff141918,
                    customPointer.equals(shape) ? 0xff77bb91 : 0xff38423e));
            item.setForeground(ProfilePressFeedback.surface(getContext()));
            // Picking a shape stores it, restyles the editor and closes the dialog.
            item.setOnClickListener(ignored -> {
                callback.choiceFeedback();
                customPointer = shape;
                refreshColorEditor();
                pointerDialog.dismiss();
            });
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(
                    u(70), u(70));
            choiceParams.leftMargin = choiceParams.rightMargin = u(4);
            pointerChoices.addView(item, choiceParams);
        }
        pointerDialog = new ClubDialog.Builder(getContext())
                .setTitle("POINTER")
                .setView(pointerChoices)
                .setNegativeButton("CANCEL", (ignored, which) -> { })
                .create();
        // Dismissal by any path clears the references so the picker can open again.
        pointerDialog.setOnDismissListener(ignored -> {
            pointerDialog = null;
            pointerChoices = null;
        });
        pointerDialog.show();
    }
    /**
     * Editor button with a leading icon in the given colour.
     */
    private Button editorAction(String text, String icon, int color, Runnable action) {
        Button value = button(text, false, action);
        value.setBackground(MatchArchiveView.surface(getContext(), 0xff141918, 0xff38423e));
        ControlIcon glyph = new ControlIcon(icon, color);
        glyph.setBounds(0, 0, u(18), u(18));
        value.setCompoundDrawables(glyph, null, null, null);
        value.setCompoundDrawablePadding(u(8));
        return value;
    }
    /**
     * Dialog for typing the selected slot's colour as hex.
     */
    private void enterColorCode() {
        int index = selectedColor;
        // Needs a selected slot and no dialog already open.
        if (index < 0 || colorCodeDialog != null) return;
        EditText input = credential("#RRGGBB",
                String.format(Locale.ROOT, "#%06X", customColors[index] & 0xffffff), false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Seven characters leave room for "#" plus six digits.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
        input.setSelectAllOnFocus(true);
        input.setOnClickListener(ignored -> {
            input.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
        LinearLayout content = MatchArchiveView.column(getContext());
        content.addView(input, new LinearLayout.LayoutParams(-1, u(48)));
        TextView hint = label("Use six hexadecimal characters, for example #175A43",
                11, 0xffaebbb2, false);
        hint.setGravity(Gravity.CENTER);
        hint.setMaxLines(2);
        content.addView(hint, new LinearLayout.LayoutParams(-1, u(42)));
        ClubDialog dialog = new ClubDialog.Builder(getContext())
                .setTitle(COLOR_LABELS[index])
                .setView(content)
                .setNegativeButton("CANCEL", (ignored, which) -> { })
                .setPositiveButton("APPLY", (ignored, which) -> { })
                .create();
        colorCodeDialog = dialog;
        dialog.setOnDismissListener(ignored -> colorCodeDialog = null);
        dialog.show();
        // Replacing the positive button's listener after show() keeps the dialog open on bad
        // input; it closes only through dismiss() below.
        Button apply = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        apply.setOnClickListener(ignored -> {
            String value = input.getText().toString().trim();
            // Accepts six hex digits with an optional "#", such as "175a43" or "#175A43"; anything
            // else shows the error hint.
            if (!value.matches("#?[0-9a-fA-F]{6}")) {
                hint.setText("Enter a six-digit colour code, such as #175A43");
                hint.setTextColor(0xffc7464a);
                return;
            }
            callback.choiceFeedback();
            // Forces full alpha: "175a43" becomes 0xff175a43.
            customColors[index] = 0xff000000 | Integer.parseInt(value.replace("#", ""), 16);
            refreshColorEditor();
            MatchArchiveView.hideInput(input);
            dialog.dismiss();
        });
        input.requestFocus();
        input.selectAll();
        // Asks for the keyboard 120 ms later, after the dialog window can take input, and only if
        // still attached.
        input.postDelayed(() -> {
            if (input.isAttachedToWindow())
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }
    /**
     * Syncs every editor control with the draft and the selected slot, then refreshes the preview.
     */
    private void refreshColorEditor() {
        // Nothing to sync before renderThemeEditor has created the draft and sliders.
        if(customColors == null || colorChannels == null) return;
        if(pointerStyleAction != null) {
            // The pointer shape action appears only for slot 11, POINTER.
            pointerStyleAction.setVisibility(selectedColor == 11 ? VISIBLE : GONE);
            pointerStyleAction.setImageDrawable(new StrikerPointerDrawable(customPointer, 0xffefe7d1));
        }
        if(pointerChoices != null) {
            pointerChoices.setVisibility(selectedColor == 11 ? VISIBLE : GONE);
            for(int i = 0; i < pointerChoices.getChildCount(); i++) {
                View item = pointerChoices.getChildAt(i);
                item.setBackground(MatchArchiveView.surface(getContext(), 0xff141918,
                    customPointer.equals(item.getTag()) ? 0xff77bb91 : 0xff38423e));
            }
        }
        // With no slot selected, copy, sliders and swatches are dimmed to 35% and disabled.
        boolean selected = selectedColor >= 0;
        if(colorCopy != null) {
            colorCopy.setEnabled(selected && !busy);
            colorCopy.setAlpha(selected ? 1f : 0.35f);
        }
        colorControls.setAlpha(selected ? 1f : 0.35f);
        for(SeekBar channel : colorChannels) channel.setEnabled(selected && !busy);
        if(selected) {
            // Suppresses the slider listener while positions are set from the colour.
            adjustingColor = true;
            // Extracts each byte: 0xff114033 gives R 17, G 64, B 51.
            for(int i = 0; i < 3; i++) colorChannels[i].setProgress((customColors[selectedColor] >> ((2 - i) * 8)) & 0xff);
            adjustingColor = false;
        }
        refreshColorPreview();
    }
    /**
     * Re-encodes the draft, pushes it to the preview and relabels the element button.
     */
    private void refreshColorPreview() {
        if(customColors == null) return;
        // With POINTER selected, scenes 5 to 8 jump back to scene 0 with a fresh start time.
        if(selectedColor == 11 && (previewScene == 5 || previewScene == 6 || previewScene == 7 || previewScene == 8)) {
            previewScene = 0;
            previewEpochMs = System.currentTimeMillis();
            updateDemoHeadings();
            if(styleDemo != null) styleDemo.scene(previewScene, previewEpochMs);
        }
        // The preview always shows the current draft as a custom theme.
        demoTheme = OverlayTheme.encode("custom", customColors, customBase);
        if(styleDemo != null) {
            styleDemo.theme(demoTheme);
            styleDemo.pointer(customPointer);
            styleDemo.selection(selectedColor, true);
        }
        // Label shows the element and its code, for example "MATCH SCORE (#175A43)".
        if(colorElement != null) {
            colorElement.setText(selectedColor < 0 ? "CHOOSE AN ELEMENT" :
                COLOR_LABELS[selectedColor] + String.format(Locale.ROOT, " (#%06X)",
                    customColors[selectedColor] & 0xffffff));
            colorElement.setTextColor(selectedColor < 0 ? 0xffaebbb2 : 0xffefe7d1);
        }
    }
    /**
     * Row with the two fixed server buttons, plus their status labels and REFRESH when status is
     * requested.
     */
    private void serverRow(boolean status) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = label("SERVER", 11, 0xffaebbb2, true);
        row.addView(label, new LayoutParams(u(80), u(42)));
        // Fixed node origins for the NL and RU buttons, in that order.
        String[] servers = {"https://203.0.113.10", "https://203.0.113.20"};
        for(int i = 0; i < 2; i++) {
            String value = servers[i];
            Button server = new ServerButton(getContext(), i == 0 ? "NL" : "RU");
            actions.add(server);
            server.setOnClickListener(view -> {
                if(busy) return;
                MatchArchiveView.feedback(view);
                clearSecrets();
                MatchArchiveView.hideInput(ProfileView.this);
                callback.server(value);
            });
            // The button for the current server's node is drawn as selected.
            server.setBackground(ClubStyle.tabSurface(getContext(),
                TrustedOrigins.sameNode(origin, value)));
            LayoutParams button = new LayoutParams(u(94), u(48));
            button.rightMargin = u(6);
            row.addView(server, button);
            if(status) {
                TextView remote = label(i == 0 ? nlStatus : ruStatus, 10, 0xffaebbb2, false);
                remote.setGravity(Gravity.CENTER);
                fit(remote, 8, 10);
                LayoutParams slot = new LayoutParams(u(96), u(42));
                slot.rightMargin = u(8);
                row.addView(remote, slot);
                if(i == 0) nlConnection = remote; else ruConnection = remote;
            }
        }
        row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
        if(status) {
            row.addView(button("REFRESH", false, callback::refresh), new LayoutParams(u(110), u(42)));
        }
        body.addView(row, new LayoutParams(-1, u(42)));
    }
    /**
     * Stores and shows both server states; null reads as CHECKING.
     */
    public void updateServerStatus(String nl, String ru) {
        nlStatus = nl == null ? "CHECKING" : nl;
        ruStatus = ru == null ? "CHECKING" : ru;
        TextView[] labels = {nlConnection, ruConnection};
        String[] values = {nlStatus, ruStatus};
        for(int i = 0; i < 2; i++) {
            if(labels[i] == null) continue;
            labels[i].setText(values[i]);
            labels[i].setTextColor("ONLINE".equals(values[i]) ? 0xff77bb91 :
                "NEEDS ATTENTION".equals(values[i]) ? 0xffc7464a : 0xffaebbb2);
        }
    }
    /**
     * Profile page: identity, plan and actions on the left, server picker and device list on the
     * right.
     */
    private void account() {
        LinearLayout columns = MatchArchiveView.row(getContext());
        columns.setBaselineAligned(false);
        columns.setGravity(Gravity.TOP);
        // Registered as the balanced panel so fitProfilePanels stretches it to the viewport.
        balancedPanel = columns;
        LinearLayout details = MatchArchiveView.column(getContext());
        details.setGravity(Gravity.CENTER_HORIZONTAL);
        details.setTag("about-information");
        AccountPresentation content = new AccountPresentation(getContext());
        content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        content.setTag("about-presentation");
        details.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Weighted spacers above and below centre the identity block vertically.
        View topGravity = new View(getContext());
        topGravity.setTag("account-top-space");
        content.addView(topGravity, new LayoutParams(1, 0, 1));
        accountConnection = new ImageView(getContext());
        accountConnection.setImageDrawable(new AccountConnectionGlyph(false));
        accountConnection.setContentDescription("Account offline");
        accountConnection.setTag("profile-account-glyph");
        IdentityEmailLabel email = new IdentityEmailLabel(getContext(), metrics.content(metrics.tablet ? 22 : 18));
        email.identity(profile.email);
        email.setTag("account-email");
        AccountEmailLine line = new AccountEmailLine(getContext(), accountConnection, email);
        accountEmailLine = line;
        line.setTag("account-secondary-identity");
        content.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT,
            u(metrics.tablet ? 48 : 36)));
        accountConnection.setFocusable(true);
        accountConnection.setForeground(ProfilePressFeedback.icon(getContext()));
        // Tapping the glyph or the email asks the host to refresh the account.
        accountConnection.setOnClickListener(view -> refreshAccountFromIdentity());
        actions.add(accountConnection);
        email.setFocusable(true);
        email.setForeground(ProfilePressFeedback.surface(getContext()));
        email.setContentDescription(profile.email + ". Tap to synchronize this account.");
        email.setOnClickListener(view -> refreshAccountFromIdentity());
        actions.add(email);
        // Kept GONE at 1x1 but still updated by renderConnection, so its text and description stay
        // current.
        connection = opticalLabel("OFFLINE", 10, 0xffaebbb2, false);
        connection.setVisibility(GONE);
        content.addView(connection, new LayoutParams(1, 1));
        LinearLayout entitlement = MatchArchiveView.row(getContext());
        accountEntitlement = entitlement;
        entitlement.setGravity(Gravity.CENTER);
        entitlement.setBaselineAligned(false);
        entitlement.setTag("account-plan-row");
        accountPlan = opticalLabel("PRO", 13, 0xffc6b58c, true);
        accountPlan.setGravity(Gravity.CENTER);
        accountPlan.setPadding(u(9), 0, u(9), 0);
        accountPlan.setForeground(ProfilePressFeedback.surface(getContext()));
        accountPlan.setOnClickListener(view -> {
            if(busy) return;
            callback.choiceFeedback();
            NavigationMotion.change(body, this::showPro, false);
        });
        entitlement.addView(accountPlan, new LayoutParams(LayoutParams.WRAP_CONTENT, u(metrics.tablet ? 28 : 24)));
        accountExpiry = opticalLabel("", 10, 0xffaebbb2, false);
        accountExpiry.setTag("account-pro-expiry");
        accountExpiry.setGravity(Gravity.CENTER);
        fit(accountExpiry, 8, 10);
        LayoutParams expiryLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
            u(metrics.tablet ? 28 : 24));
        expiryLayout.leftMargin = u(12);
        entitlement.addView(accountExpiry, expiryLayout);
        LayoutParams entitlementLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
            u(metrics.tablet ? 28 : 24));
        entitlementLayout.topMargin = u(2);
        // Sets plan text and entitlement visibility before the row is added.
        renderPlan();
        LinearLayout tertiary = new AccountDetailRow(true);
        tertiary.setTag("account-actions");
        LayoutParams actionsLayout = new LayoutParams(LayoutParams.MATCH_PARENT, u(40));
        actionsLayout.topMargin = u(metrics.tablet ? 12 : 4);
        Button password = accountTextAction("CHANGE PASSWORD", false, 0xffefe7d1, this::editPassword);
        // setBusy enables this action only with email codes available and account security version
        // 1 or higher.
        password.setTag("requires-email");
        tertiary.addView(password, new LayoutParams(u(180), u(40)));
        Button signOut = accountTextAction("SIGN OUT", true, 0xffc7464a, callback::signOut);
        LayoutParams signOutLayout = new LayoutParams(u(132), u(40));
        signOutLayout.leftMargin = u(16);
        tertiary.addView(signOut, signOutLayout);
        content.addView(tertiary, actionsLayout);
        // Sync caption; tapping repeats its text in a notice.
        accountSyncCaption = label("", 11, 0xffaebbb2, false);
        accountSyncCaption.setTag("account-sync-progress-text");
        accountSyncCaption.setGravity(Gravity.CENTER);
        accountSyncCaption.setSingleLine(false);
        accountSyncCaption.setMaxLines(2);
        accountSyncCaption.setEllipsize(null);
        accountSyncCaption.setLineSpacing(u(3), 1);
        accountSyncCaption.setOnClickListener(view -> {
            CharSequence message = accountSyncCaption.getText();
            if(message != null && message.length() > 0) AppNotice.show(getContext(), message.toString());
        });
        content.addView(accountSyncCaption, new LayoutParams(LayoutParams.MATCH_PARENT, u(36)));
        accountSyncProgress = new ProgressBar(getContext(), null,
            android.R.attr.progressBarStyleHorizontal);
        accountSyncProgress.setIndeterminate(true);
        accountSyncProgress.setIndeterminateTintList(ColorStateList.valueOf(0xff77bb91));
        accountSyncProgress.setVisibility(View.INVISIBLE);
        content.addView(accountSyncProgress, new LayoutParams(LayoutParams.MATCH_PARENT, u(2)));
        View bottomGravity = new View(getContext());
        bottomGravity.setTag("account-bottom-space");
        content.addView(bottomGravity, new LayoutParams(1, 0, 1));
        // Added after the bottom spacer, so the plan row stays at the foot of the block.
        content.addView(entitlement, entitlementLayout);
        // On the secondary server without a plan that allows it, the contact button becomes a
        // switch back to server 1.
        boolean contactServer1 = ServerAccessPolicy.secondary(origin)
            && !PlanPolicy.forProfile(profile).secondaryServer;
        Button contact = button(contactServer1 ? "USE SERVER 1" : "CONTACT US", false,
            contactServer1 ? () -> callback.server("https://203.0.113.1") : callback::supportEmail);
        accountContact = contact;
        if(contactServer1) {
            contact.setTooltipText("SERVER 2 is available with PRO.");
            contact.setContentDescription(
                "Use SERVER 1 for new work. Saved SERVER 2 matches and connections are kept.");
        }
        contact.setTag("profile-contact-us");
        LayoutParams contactLayout = new LayoutParams(u(194), u(40));
        contactLayout.topMargin = u(metrics.tablet ? 12 : 4);
        contactLayout.bottomMargin = u(metrics.tablet ? 16 : 4);
        content.addView(contact, contactLayout);
        String versionName = "";
        // Reads the installed version name; on lookup failure the label keeps an empty version.
        try {
            versionName = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException ignoredVersion) {}
        Button version = accountFooterButton("VERSION: " + versionName, this::requestAboutUpdate, Gravity.CENTER);
        version.setTag("about-version");
        version.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        version.setTypeface(ClubStyle.bold(getContext()));
        version.setContentDescription("Version " + versionName + ". Updates and What's new");
        // Replaces the listener from button(); requestAboutUpdate checks busy and gives feedback
        // itself.
        version.setOnClickListener(view -> requestAboutUpdate());
        Button website = accountFooterButton("https://website.example", callback::openWebsite,
            Gravity.CENTER_VERTICAL | Gravity.START);
        Button support = accountFooterButton("© 2026 Jordan Sample", callback::supportEmail,
            Gravity.CENTER_VERTICAL | Gravity.END);
        AccountFooter footer = new AccountFooter(getContext(), website, version, support);
        footer.setTag("about-footer");
        details.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        // Divider under the footer.
        rule(details, 0, 0);
        columns.addView(details, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        LinearLayout devices = MatchArchiveView.column(getContext());
        devices.setTag("about-devices-panel");
        LayoutParams deviceLayout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        deviceLayout.leftMargin = u(24);
        columns.addView(devices, deviceLayout);
        devicePicker = new ServerPickerView(getContext(), origin, metrics.contentScale, value -> {
            if(busy) return;
            // Picking the current server only reloads its devices; another server starts a switch.
            if(TrustedOrigins.sameNode(origin, value)) {
                refreshDevices();
                return;
            }
            devicePicker.setConnectingOrigin(value);
            clearSecrets();
            MatchArchiveView.hideInput(this);
            callback.server(value);
        }, callback::choiceFeedback);
        devicePicker.setTag("profile-device-servers");
        devicePicker.setCompactStatus(true);
        devicePicker.setProbeEnabled(!previewOnly);
        actions.add(devicePicker);
        devicesHeading = opticalLabel("DEVICES", 13, 0xffaebbb2, true);
        devicesHeading.setTag("devices-refresh");
        devicesHeading.setGravity(Gravity.CENTER);
        fit(devicesHeading, 10, 13);
        devicesHeading.setFocusable(true);
        devicesHeading.setForeground(ProfilePressFeedback.surface(getContext()));
        devicesHeading.setContentDescription("Refresh devices, check both servers and reconnect this account");
        devicesHeading.setTooltipText("Refresh devices and reconnect");
        // Tapping DEVICES re-probes servers, asks the host to refresh devices and requests the
        // list; ignored while busy or loading.
        devicesHeading.setOnClickListener(view -> {
            if(busy || devicesLoading) return;
            callback.choiceFeedback();
            devicePicker.refresh();
            callback.refreshDevices();
            refreshDevices();
        });
        // Places the DEVICES heading inside the picker at the given width.
        devicePicker.placeActionBetween(devicesHeading, 104);
        ProfileDevicePickerFrame pickerFrame = new ProfileDevicePickerFrame(getContext());
        pickerFrame.setTag("profile-device-picker-frame");
        pickerFrame.addView(devicePicker, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            u(48), Gravity.CENTER));
        LayoutParams pickerLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
            u(48));
        pickerLayout.rightMargin = 0;
        pickerLayout.leftMargin = 0;
        pickerLayout.bottomMargin = u(metrics.tablet ? 8 : 4);
        devices.addView(pickerFrame, pickerLayout);
        aboutDevices = MatchArchiveView.column(getContext());
        // The list scrolls on its own with the system bar hidden; a thin custom rail is drawn
        // instead.
        ScrollView deviceScroll = new ScrollView(getContext());
        deviceScroll.setTag("about-devices-list");
        deviceScroll.setFillViewport(false);
        deviceScroll.setVerticalScrollBarEnabled(false);
        deviceScroll.setPadding(MatchArchiveView.dp(getContext(), 8f), u(4),
            MatchArchiveView.dp(getContext(), 8f) + u(8), 0);
        deviceScroll.addView(aboutDevices, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        FrameLayout deviceViewport = new FrameLayout(getContext());
        deviceViewport.addView(deviceScroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));
        DeviceScrollRail deviceRail = new DeviceScrollRail(getContext(), deviceScroll);
        deviceRail.setTag("profile-devices-scroll-rail");
        FrameLayout.LayoutParams railLayout = new FrameLayout.LayoutParams(MatchArchiveView.dp(getContext(), 2f),
            LayoutParams.MATCH_PARENT, Gravity.END);
        railLayout.rightMargin = MatchArchiveView.dp(getContext(), 2f);
        deviceViewport.addView(deviceRail, railLayout);
        // The rail redraws on scroll and on any layout change of the list or its content.
        deviceScroll.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> deviceRail.invalidate());
        deviceScroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> deviceRail.invalidate());
        aboutDevices.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> deviceRail.invalidate());
        devices.addView(deviceViewport, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Signs out every other device on the server whose list is shown.
        allDevices = deviceSignOutAction("SIGN OUT OTHER DEVICES",
            () -> callback.revokeOtherDevices(devicesOrigin));
        allDevices.setGravity(Gravity.CENTER);
        LayoutParams allDevicesLayout = new LayoutParams(u(240), u(44));
        allDevicesLayout.gravity = Gravity.CENTER_HORIZONTAL;
        allDevicesLayout.topMargin = u(6);
        devices.addView(allDevices, allDevicesLayout);
        // Bottom divider, shown only when the list fills its viewport.
        rule(devices, 0, 0);
        devicesBottomRule = devices.getChildAt(devices.getChildCount() - 1);
        devicesBottomRule.setVisibility(View.INVISIBLE);
        deviceScroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updateDevicesRule(deviceScroll));
        aboutDevices.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updateDevicesRule(deviceScroll));
        // Starts at 280u; fitProfilePanels adjusts it.
        body.addView(columns, new LayoutParams(-1, u(280)));
        renderAboutDevices();
        updateAppUpdate(callback.updateSnapshot());
        fitProfilePanels();
        // First refresh runs after attachment and is skipped if the user has left the profile tab
        // meanwhile.
        if(!previewOnly) post(() -> { if(isAttachedToWindow() && tab == 0 && !aboutDetail) refreshDevices(); });
    }
    /**
     * Compact footer link with its text sized between 9 and 10 content sp.
     */
    private Button accountFooterButton(String text, Runnable action, int gravity) {
        Button button = button(new FooterButton(getContext()), text, false, action);
        button.setAllCaps(false);
        button.setBackground(null);
        button.setTextColor(0xffaebbb2);
        button.setPadding(u(9), 0, u(9), 0);
        button.setGravity(gravity);
        button.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(9),
            metrics.content(10), 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        button.setForeground(ProfilePressFeedback.surface(getContext()));
        return button;
    }
    /**
     * Red text action with the glyph removed.
     */
    private Button deviceSignOutAction(String text, Runnable action) {
        Button button = accountTextAction(text, true, 0xffc7464a, action);
        button.setCompoundDrawables(null, null, null, null);
        button.setCompoundDrawablePadding(0);
        return button;
    }
    /**
     * Centres the device picker with a 10u inset on each side and a fixed 48u height.
     */
    private final class ProfileDevicePickerFrame extends FrameLayout {
        private int leading;
        ProfileDevicePickerFrame(Context context) { super(context); }
        /**
         * The picker gets the parent width minus 20u; a 400 px parent with 20u equal to 20 px
         * leaves 380 px.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int height = u(48);
            int available = Math.max(0, parentWidth - u(20));
            leading = u(10);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(parentWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
        }
        /**
         * Places the picker at the inset computed during measure.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View picker = getChildAt(0);
            picker.layout(leading, 0, leading + picker.getMeasuredWidth(), picker.getMeasuredHeight());
        }
    }
	/**
	 * Close-icon button for signing out one device; disabled state draws grey.
	 */
	private Button deviceSignOutIcon(Runnable action) {
		SetupControls.CentredButton button = new SetupControls.CentredButton(
				getContext());
		Button text = button(button, "", false, action);
		button.icon("close");
		text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
		text.setTextSize(metrics.content(18));
		text.setTextColor(new ColorStateList(new int[][] {
				{ -android.R.attr.state_enabled }, new int[0] }, new int[] {
				0xFF676B70, 0xFFC7464A }));
		text.setPadding(0, 0, 0, 0);
		text.setBackground(ProfilePressFeedback.surface(getContext()));
		return text;
	}
	/**
	 * Borderless account action with a leading sign-out or lock glyph and a grey disabled colour.
	 */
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
		// true draws the exit arrow, false the padlock.
		Drawable icon = new AccountActionGlyph(leadingGlyph);
		icon.setBounds(0, 0, u(18), u(18));
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(u(8));
		return button;
	}
	/**
	 * Plan rules derived from the current profile.
	 */
	private PlanPolicy currentPlan() {
		return PlanPolicy.forProfile(profile);
	}
	/**
	 * Custom styles and other full features need this.
	 */
	private boolean proActive() {
		return currentPlan().fullFeatures;
	}
	/**
	 * Shows the bottom divider once the device list fills its scroll area.
	 */
	private void updateDevicesRule(ScrollView content) {
		if (devicesBottomRule == null || aboutDevices == null)
			return;
		// Content height plus padding, compared with the viewport less 2u, so a near-full list
		// already shows the rule.
		int required = aboutDevices.getHeight()
				+ content.getPaddingTop() + content.getPaddingBottom();
		devicesBottomRule.setVisibility(content.getHeight() > 0
				&& required >= content.getHeight() - u(2)
				? View.VISIBLE : View.INVISIBLE);
	}
	// Lines the device list up with the leading edge of the visible server card.
	private void alignDeviceActions() {
		// Aligns the device list with the picker's visible card; waits until the picker has a
		// width.
		if (devicePicker == null || aboutDevices == null
				|| devicePicker.getWidth() == 0)
			return;
		if (!(aboutDevices.getParent() instanceof ScrollView))
			return;
		ScrollView content = (ScrollView) aboutDevices.getParent();
		// Card's left edge within this view: frame position, an 8 dp inset and the card's own
		// leading offset.
		int cardLeft = leftWithinProfile((View) devicePicker.getParent())
				+ MatchArchiveView.dp(getContext(), 8) + devicePicker.visibleCardLeading(0);
		// Padding puts the 31u device icon's centre on that edge, and never drops below 8 dp.
		int desired = Math.max(MatchArchiveView.dp(getContext(), 8), cardLeft
				- leftWithinProfile(content) - u(31) / 2);
		// Only changes padding when it differs, since this runs on every layout.
		if (content.getPaddingLeft() != desired)
			content.setPadding(desired, content.getPaddingTop(),
					content.getPaddingRight(), content.getPaddingBottom());
	}
	/**
	 * Asks the host for an account refresh, with feedback; ignored while busy.
	 */
	private void refreshAccountFromIdentity() {
		if (busy)
			return;
		callback.choiceFeedback();
		callback.refresh();
	}
	private void showPro() {
		showPro(false);
	}
	/**
	 * Shows the PRO offers page full screen with the header hidden; guests get the offers without
	 * loading account state.
	 */
	private void showPro(boolean redeemFirst) {
		// Remembers where to return in closeSubpage.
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
		// Header views are dropped; the next render rebuilds them through refreshIdentityHeading.
		identityBrand = null;
		headerPlan = null;
		identityHeading.removeAllViews();
		tabs.setVisibility(GONE);
		identityHeading.setLayoutParams(new LinearLayout.LayoutParams(0,
				MatchArchiveView.dp(getContext(), metrics.headerHeight), 1));
		((View) identityHeading.getParent()).setVisibility(GONE);
		// Guest status is fixed when the page opens; the callbacks below use this captured value.
		boolean guest = !signedIn();
		proPanel = new ProOffersView(getContext(), new ProOffersView.Callback() {
			@Override
			public void back() {
				closeSubpage();
			}

			@Override
			public void buy(String plan) {
				// "individual" opens the contact link; ids such as "m1" or "plus_m3" open the plan
				// link with the id encoded; other ids do nothing.
				if ("individual".equals(plan)) {
					callback.openLink("https://subscriptions.example/pro#contact");
				} else if (plan != null && plan.matches(
						"(?:plus_)?(?:m1|m3|m6|y1)")) {
					callback.openLink("https://subscriptions.example/pro?plan="
							+ Uri.encode(plan));
				}
			}

			// Guests are sent to the sign-in tab before a trial or code.
			@Override
			public void trial() {
				// A guest is sent to sign in, leaving guest mode; a signed-in user gets the trial
				// confirmation.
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
		// Sized to the scroll's inner height now; the posted fitHelp corrects it after layout.
		body.addView(proPanel, new LinearLayout.LayoutParams(-1, Math.max(1,
				scroll.getHeight() - scroll.getPaddingTop()
						- scroll.getPaddingBottom())));
		post(this::fitHelp);
		// Only signed-in users load account PRO state.
		if (!guest)
			loadPro(redeemFirst);
	}
	/**
	 * Loads the account's PRO state into the panel.
	 */
	private void loadPro(boolean redeemFirst) {
		ProOffersView panel = proPanel;
		proState = null;
		callback.proRequest("GET", "/v1/account/pro", null,
				(state, status) -> {
					// Drops the reply if the panel was replaced or the page closed meanwhile.
					if (panel != proPanel || !aboutDetail)
						return;
					proState = state;
					panel.state(state, status);
				});
	}
	/**
	 * Confirms a one-month trial; needs the loaded state to mark the trial eligible.
	 */
	private void confirmTrial() {
		if (proState == null)
			return;
		JSONObject trial = proState.optJSONObject("trial");
		if (trial == null || !trial.optBoolean("eligible"))
			return;
		// End date is server time (device time if missing) plus one calendar month in UTC;
		// plusMonths falls back to the last valid day of a shorter month.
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
	/**
	 * Prompts for a PRO code with the in-app keyboard and redeems it.
	 */
	private void enterProCode() {
		// Array holder so the keyboard callback can dismiss the dialog created after it.
		AlertDialog[] dialog = new AlertDialog[1];
		AccountKeyboardView input = new AccountKeyboardView(getContext(),
				"PRO code", "", AccountKeyboardView.Kind.TEXT, code -> {
					// Blank codes are ignored and the dialog stays open.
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
	/**
	 * Posts a PRO change with a fresh random operation id and an optional code.
	 */
	private void mutatePro(String path, String code) {
		JSONObject body = new JSONObject();
		try {
			body.put("operationId", UUID.randomUUID().toString());
			if (code != null)
				body.put("code", code);
		} catch (JSONException impossible) {
			// Without a body nothing is sent.
			return;
		}
		ProOffersView panel = proPanel;
		if (panel == null)
			return;
		// Shows the panel as busy until the reply.
		panel.busy();
		callback.proRequest("POST", path, body, (state, status) -> {
			if (panel != proPanel)
				return;
			proState = state;
			panel.state(state, status);
			// A null status means success, confirmed with a notice.
			if (status == null)
				AppNotice.success(getContext(),
						"Plan activated. Your account is being updated.");
		});
	}
	/**
	 * Fills the profile sync caption and progress bar; does nothing when the profile page is not
	 * shown.
	 */
	public void accountSync(CloudSync.SyncStatus status) {
		if (accountSyncCaption == null || accountSyncProgress == null)
			return;
		boolean loading = status != null && status.historyLoading;
		String detail = status == null ? "" : status.historyDetail;
		// An account warning, when there is one, replaces the sync text.
		String warning = AccountConnectionState.profileWarning(check,
				checkError);
		// While loading with detail "X": "Syncing your account data… X"; when idle, the detail
		// alone.
		String message = warning.isEmpty() ? (loading
				? "Syncing your account data…"
						+ (detail.isEmpty() ? "" : " " + detail)
				: detail) : warning;
		accountSyncCaption.setText(message);
		// Spoken text adds the error and detail when a warning shows.
		accountSyncCaption.setContentDescription(warning.isEmpty()
				? message : message + " " + checkError
						+ (detail.isEmpty() ? "" : " " + detail));
		accountSyncProgress.setVisibility(loading
				? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * Asks the host to open the update screen, with feedback; ignored while busy.
	 */
	private void requestAboutUpdate() {
		if (busy)
			return;
		callback.choiceFeedback();
		callback.openUpdate();
	}
	/**
	 * Cancels the brand pulse and restores full opacity.
	 */
	private void stopAboutPulse() {
		if (aboutBrandPulse != null) {
			aboutBrandPulse.cancel();
			aboutBrandPulse = null;
		}
		// Runs even without a pulse so a brand left mid-fade is reset.
		if (aboutBrand != null)
			aboutBrand.setAlpha(1f);
	}
	/**
	 * Pulses the brand while an update check runs and stops it otherwise.
	 */
	private void animateAboutCheck(boolean checking) {
		if (!checking) {
			stopAboutPulse();
			return;
		}
		// Needs a brand to animate and no pulse already running.
		if (aboutBrand == null || aboutBrandPulse != null)
			return;
		// Skips the pulse when animations are turned off in system settings.
		if (!ValueAnimator.areAnimatorsEnabled())
			return;
		// Fades to 58% and back every 700 ms until cancelled.
		aboutBrandPulse = ObjectAnimator.ofFloat(aboutBrand, "alpha",
				1f, 0.58f, 1f);
		aboutBrandPulse.setDuration(700);
		aboutBrandPulse.setRepeatCount(ObjectAnimator.INFINITE);
		aboutBrandPulse.start();
	}
	/**
	 * Marks the server button matching devicesOrigin, using the thin surface with a tint for the
	 * first fixed node.
	 */
	private void refreshDeviceSelection() {
		if (deviceServers == null)
			return;
		for (int i = 0; i < deviceServers.getChildCount(); i++) {
			View child = deviceServers.getChildAt(i);
			if (!(child instanceof Button))
				continue;
			boolean selected = TrustedOrigins.sameNode(devicesOrigin, String.valueOf(child.getTag()));
			child.setSelected(selected);
			child.setBackground(thinChoice(selected, TrustedOrigins.sameNode(String.valueOf(child.getTag()), "https://203.0.113.10")));
			((TextView) child).setTextColor(selected
					? 0xFFEFE7D1 : 0xFFAEBBB2);
		}
	}
	/**
	 * Marks the list loading, redraws it and requests the devices of the shown server; ignored
	 * while busy.
	 */
	private void refreshDevices() {
		if (busy)
			return;
		devicesRequested = true;
		devicesLoading = true;
		devicesError = "";
		refreshDeviceSelection();
		renderAboutDevices();
		// In preview mode no request is made, so loading ends at once.
		if (!previewOnly)
			callback.devices(devicesOrigin);
		else
			devicesLoading = false;
	}
	/**
	 * Redraws the device list from recordedDevices and the loading and error state.
	 */
	private void renderAboutDevices() {
		if (aboutDevices == null)
			return;
		aboutDevices.removeAllViews();
		// One timestamp for the whole pass, so every row's rank and status use the same moment.
		long currentTime = System.currentTimeMillis();
		if (devicesHeading != null) {
			// The heading reads UPDATING… and is disabled while a request runs.
			devicesHeading.setText(devicesLoading
					? "UPDATING…" : "DEVICES");
			devicesHeading.setEnabled(!busy && !devicesLoading);
		}
		if (allDevices != null)
			allDevices.setContentDescription("Sign out other devices on "
					+ serverLabel(devicesOrigin) + ". Keep this device signed in.");
		// With no devices, one message: loading first, then the error, else "No devices to show";
		// the sign-out-all action is hidden.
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
		// Sorts a copy so the stored order stays as received.
		AccountServices.Device[] sorted = recordedDevices.clone();
		// Orders by presentation rank, and equal ranks by most recent contact first.
		Arrays.sort(sorted, (left, right) -> {
			int rank = Integer.compare(DevicePresentation.rank(left.current,
					left.activeSessions, left.lastSeenAtMs, currentTime),
					DevicePresentation.rank(right.current,
							right.activeSessions, right.lastSeenAtMs,
							currentTime));
			return rank == 0 ? Long.compare(right.lastSeenAtMs,
					left.lastSeenAtMs) : rank;
		});
		// Becomes true once another device with an active session is shown.
		boolean found = false;
		for (AccountServices.Device device : sorted) {
			String name = DevicePresentation.name(device.name);
			// Tablet glyph when the name looks like a tablet, or for this device on a tablet.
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
			// Second line appears only when there is a last-contact text.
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
			// Per-device sign-out only for other devices with active sessions, and only where the
			// server allows revocation.
			if (!device.current && device.activeSessions > 0) {
				found = true;
				if (callback.deviceRevocationAvailable(devicesOrigin)) {
					// Captures the origin now so a later server switch does not redirect this
					// button.
					String origin = devicesOrigin;
					Button sign = deviceSignOutIcon(() ->
							callback.revokeDevice(origin, device.id));
					sign.setTag("profile-device-sign-out");
					sign.setContentDescription("Sign out " + name + " on "
							+ serverLabel(origin));
					sign.setTooltipText(sign.getContentDescription());
					// Touch target at least 48 dp, or 48u if larger.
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
		// The sign-out-all action shows only when some other device is active and revocation is
		// allowed.
		otherDevicesAvailable = found && callback.deviceRevocationAvailable(
				devicesOrigin);
		if (allDevices != null) {
			allDevices.setEnabled(!busy && !devicesLoading
					&& otherDevicesAvailable);
			allDevices.setVisibility(
					otherDevicesAvailable ? VISIBLE : GONE);
		}
		// A failed refresh keeps the saved list and adds a note under it.
		if (!devicesError.isEmpty()) {
			TextView stale = label("Offline · saved device list",
					11, 0xFFAEBBB2, false);
			aboutDevices.addView(stale, new LinearLayout.LayoutParams(-1,
					u(30)));
		}
	}
	/**
	 * Error for the server whose devices are shown.
	 */
	public void showDevicesError(String error) {
		showDevicesError(devicesOrigin, error);
	}
	/**
	 * Ignores errors from other servers.
	 */
	public void showDevicesError(String origin, String error) {
		if (!TrustedOrigins.sameNode(devicesOrigin, origin))
			return;
		devicesLoading = false;
		// Errors mentioning "sign in" ask the user to sign in to that server, for example "Sign in
		// to SERVER 1 to view its devices."; others offer a retry.
		devicesError = error != null && error.toLowerCase(Locale.ROOT)
				.contains("sign in")
				? "Sign in to " + serverLabel(origin)
						+ " to view its devices."
				: "Device list unavailable. Tap DEVICES to retry.";
		renderAboutDevices();
	}
    /** Updates the app-update status row from the updater snapshot. */
    public void updateAppUpdate(AppUpdater.Snapshot state) {
        // Does nothing outside the profile page or without a snapshot.
        if (aboutUpdateStatus == null || state == null) return;
        boolean ready = "READY".equals(state.state);
        boolean checking = state.busy();
        boolean partial = state.partialAvailable();
        // First match wins: READY, DOWNLOADING with percent, CHECKING, VERIFYING, nothing when no
        // update exists, else the available version.
        String label = ready ? "READY TO INSTALL  ›"
                : "DOWNLOADING".equals(state.state) ? "DOWNLOADING · " + state.progress + "%"
                : state.state.equals("CHECKING") ? "CHECKING…"
                : "VERIFYING".equals(state.state) ? "VERIFYING…"
                : !state.available() ? ""
                : "UPDATE AVAILABLE: " + state.release.versionName + "  ›";
        aboutUpdateStatus.setText(label);
        aboutUpdateStatus.setVisibility(label.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Available updates use the success colour.
        aboutUpdateStatus.setTextColor(state.available() ? 0xff77bb91 : 0xffaebbb2);
        animateAboutCheck(checking);
        // Detail is the download size while downloading or partial, then a retry hint after an
        // error, then a reassurance when available.
        String size = "DOWNLOADING".equals(state.state) || partial ? state.downloadSizeText()
                : !state.error.isEmpty() ? "Could not check. Tap above to retry."
                : state.available() ? "Your matches and settings are kept."
                : "";
        aboutUpdateDetail.setText(size);
        aboutUpdateDetail.setVisibility(size.isEmpty() ? View.GONE : View.VISIBLE);
        if (aboutUpdateCheck != null) {
            aboutUpdateCheck.setEnabled(!checking && !busy);
            aboutUpdateCheck.setContentDescription(label + (size.isEmpty() ? "" : ". " + size));
        }
        // Bar is indeterminate except while downloading, when it shows the percent.
        if (aboutUpdateProgress != null) {
            aboutUpdateProgress.setVisibility(checking ? View.VISIBLE : View.INVISIBLE);
            aboutUpdateProgress.setIndeterminate(!"DOWNLOADING".equals(state.state));
            aboutUpdateProgress.setProgress(state.progress);
        }
    }
    /**
     * Tappable row with icon, title and subtitle; ignored while busy.
     */
    private void aboutAction(LinearLayout parent, String title, String subtitle,
                             String icon, Runnable tap) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(u(10), 0, u(10), 0);
        row.setBackground(ClubStyle.tabSurface(getContext(), false));
        row.setContentDescription(title + ". " + subtitle);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(v -> {
            if (!busy) {
                callback.choiceFeedback();
                tap.run();
            }
        });
        actions.add(row);
        ImageView glyph = new ImageView(getContext());
        glyph.setImageDrawable(new ControlIcon(icon, 0xffaebbb2));
        glyph.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(glyph, new LayoutParams(u(24), u(24)));
        LinearLayout text = MatchArchiveView.column(getContext());
        TextView label = label(title, 12, 0xffefe7d1, true);
        fit(label, 10, 12);
        text.addView(label, new LayoutParams(-1, u(26)));
        TextView info = label(subtitle, 10, 0xffaebbb2, false);
        fit(info, 8, 10);
        text.addView(info, new LayoutParams(-1, u(20)));
        LayoutParams textP = new LayoutParams(0, -2, 1);
        textP.leftMargin = u(12);
        row.addView(text, textP);
        LayoutParams p = new LayoutParams(-1, u(56));
        // Rows after the first get a 5u gap.
        if (parent.getChildCount() > 0) p.topMargin = u(5);
        parent.addView(row, p);
    }
    /** Shows the help panel, at least as tall as the visible scroll area. */
    private void showHelp() {
        body.setPadding(0, 0, 0, 0);
        helpView = new ProfileHelpView(getContext(), metrics, callback::previewFeedback);
        // At least 288u, or the scroll height when larger; fitHelp corrects it after layout.
        body.addView(helpView, new LayoutParams(-1, Math.max(
                u(288), scroll.getHeight())));
        post(this::fitHelp);
    }
    /** Sizes the help or pro panel to the scroll view's inner height. */
    private void fitHelp() {
        if (scroll.getHeight() <= 0) return;
        // Sizes the help page when shown, else the PRO panel while it is the body's child.
        View panel = helpView != null ? helpView
                : aboutDetail && proPanel != null && proPanel.getParent() == body
                ? proPanel : null;
        if (panel == null) return;
        // Inner height excludes the scroll's padding.
        int target = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        LayoutParams p = (LayoutParams) panel.getLayoutParams();
        // Unchanged heights return early, since this runs from a layout listener.
        if (p.height == target) return;
        p.height = target;
        panel.setLayoutParams(p);
    }
    /**
     * Opens the change form only when not busy and email codes are available.
     */
    private void editPassword() {
        if (!busy && profile.emailCodeAvailable) renderPassword();
    }
    /** Opens the password change form when email codes are available. */
    private void renderPassword() {
        // Checks again, since this can run from other paths.
        if (busy || profile == null || !profile.emailCodeAvailable) return;
        NavigationMotion.change(body, () -> renderNewPassword(true), false);
    }
    /**
     * New-password form; change is true for a signed-in change and false for a reset.
     */
    private void renderNewPassword(boolean change) {
        if (busy) return;
        MatchArchiveView.hideInput(this);
        clearSecrets();
        // These flags route updateSubmit and updateChallengeActions to the password rules.
        passwordEntry = true;
        passwordChange = change;
        editing = true;
        body.removeAllViews();
        actions.clear();
        secrets.clear();
        balancedPanel = null;
        accountColumns = null;
        profilePreviewBox = null;
        accountKeyboard = null;
        code = null;
        password = null;
        email = null;
        formError = null;
        passwordRules = null;
        // Tabs are hidden; CANCEL returns to tab 0.
        tabs.setVisibility(GONE);
        body.setGravity(Gravity.CENTER_VERTICAL);
        messageSpace(false);
        TextView title = opticalLabel(change ? "CHANGE PASSWORD" : "RESET PASSWORD",
                20, 0xffefe7d1, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title, new LayoutParams(-1, u(32)));
        gap(4);
        gap(6);
        newPassword = credential("New password", "", true);
        confirmPassword = credential("Repeat new password", "", true);
        LinearLayout fields = MatchArchiveView.row(getContext());
        fields.addView(field("NEW PASSWORD", newPassword), new LayoutParams(0, u(72), 1));
        LayoutParams repeatP = new LayoutParams(0, u(72), 1);
        repeatP.leftMargin = u(24);
        fields.addView(field("REPEAT PASSWORD", confirmPassword), repeatP);
        body.addView(fields);
        // The rules follow the new password, and Match compares it with the repeat field.
        addPasswordRules(newPassword);
        addFormError();
        gap(8);
        // Continues only with a valid, confirmed password.
        formActions("CONTINUE", () -> {
            String value = newPassword.getText().toString();
            if (!NewPasswordPolicy.confirmed(value, confirmPassword.getText().toString())) return;
            MatchArchiveView.hideInput(this);
            // A change goes straight to the host; a reset keeps the draft for code verification.
            if (passwordChange) {
                setBusy(true);
                callback.changePassword(value);
            } else {
                // With a reset code already pending, show the code page; otherwise ask the host to
                // send one.
                recoveryPasswordDraft = value;
                if (recovery != null) showRecovery(recovery);
                else {
                    setBusy(true);
                    callback.recover(authOrigin, authEmail);
                }
            }
        });
        newPassword.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        confirmPassword.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        newPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        newPassword.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_NEXT) {
                openInput(confirmPassword);
                return true;
            }
            return false;
        });
        confirmPassword.setOnEditorActionListener((v, action, event) -> {
            // Done acts only when CONTINUE is enabled.
            if (action == EditorInfo.IME_ACTION_DONE && submit.isEnabled()) {
                submit.performClick();
                return true;
            }
            return false;
        });
        requestFocus();
        scroll.scrollTo(0, 0);
        updateSubmit();
    }
    /**
     * CANCEL returns to tab 0; the primary button becomes submit, so updateSubmit controls it.
     */
    private void formActions(String primary, Runnable submission) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setTag("account-form-actions");
        row.setGravity(Gravity.CENTER);
        row.addView(accountGlyphButton("CANCEL", "close", 0xffc7464a, () ->
                        NavigationMotion.change(this, () -> selectTab(0), true)),
                new LayoutParams(u(184), u(48)));
        LayoutParams end = new LayoutParams(u(184), u(48));
        end.leftMargin = u(24);
        submit = accountGlyphButton(primary, "check", 0xff77bb91, submission);
        row.addView(submit, end);
        body.addView(row);
    }
    /**
     * Centred icon button with the label as its spoken description.
     */
    private Button accountGlyphButton(String label, String glyph, int color,
                                      Runnable action) {
        SetupControls.CentredButton centred = new SetupControls.CentredButton(getContext());
        Button button = button(centred, "", false, action);
        centred.icon(glyph);
        centred.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        centred.setTextSize(metrics.content(18));
        centred.setContentDescription(label);
        centred.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xff676b70, color}));
        return button;
    }
    /**
     * Shows code entry for a challenge from this view's server or the auth server; others are
     * ignored.
     */
    public void showChallenge(SyncStore.AccountChallenge value) {
        if (value == null || (!TrustedOrigins.sameNode(origin, value.origin)
                && !TrustedOrigins.sameNode(authOrigin, value.origin))) return;
        // Same id as the current challenge means the code was resent.
        boolean resentCode = challenge != null && challenge.id.equals(value.id);
        clearSecrets();
        MatchArchiveView.hideInput(this);
        challenge = value;
        passwordChange = false;
        passwordEntry = false;
        editing = true;
        // Clears busy directly, since the request that produced the challenge has ended.
        busy = false;
        tabs.setVisibility(GONE);
        body.removeAllViews();
        accountColumns = null;
        accountKeyboard = null;
        actions.clear();
        secrets.clear();
        // These fields leave the page, so updateSubmit and showError stop using them.
        email = confirmPassword = newPassword = password = null;
        message.setText("");
        message.setVisibility(INVISIBLE);
        refreshIdentityHeading();
        messageSpace(false);
        body.setGravity(Gravity.CENTER_VERTICAL);
        gap(metrics.tablet ? 8 : 4);

        LinearLayout columns = MatchArchiveView.row(getContext());
        columns.setTag("account-code-columns");
        columns.setGravity(Gravity.BOTTOM);
        columns.setBaselineAligned(false);
        LinearLayout form = MatchArchiveView.column(getContext());
        form.setGravity(Gravity.CENTER);
        form.setPadding(0, 0, 0, u(4) + MatchArchiveView.dp(getContext(), 1));
        // A password change confirmation gets its own title; any other purpose asks the user to
        // check email.
        TextView title = opticalLabel("PASSWORD_CHANGE".equals(value.purpose)
                ? "CONFIRM NEW PASSWORD" : "CHECK YOUR EMAIL", 20, 0xffefe7d1, true);
        title.setGravity(Gravity.CENTER);
        form.addView(title, new LayoutParams(-1, u(40)));
        // Address shown: the typed email, then the profile email, else the masked address from the
        // server.
        String address = !authEmail.isEmpty() ? authEmail
                : profile != null ? profile.email : value.maskedEmail;
        IdentityEmailLabel emailLabel = new IdentityEmailLabel(getContext(),
                metrics.content(metrics.tablet ? 20 : 16));
        emailLabel.identity(address);
        emailLabel.setTag("challenge-email");
        emailLabel.setGravity(Gravity.CENTER);
        emailLabel.setMaxLines(3);
        emailLabel.setEllipsize(null);
        form.addView(emailLabel, new LayoutParams(-1, u(54)));
        // A failed delivery shows in the error colour and points to RESEND.
        TextView detail = label("SENT".equals(value.deliveryStatus)
                        ? (resentCode ? "A new code has been sent.\n"
                                       : "Enter the six-digit code below.\n")
                                + "The code is valid for 10 minutes."
                        : "Email was not sent. Tap RESEND to try again.",
                13, "SENT".equals(value.deliveryStatus) ? 0xffaebbb2 : 0xffc7464a, false);
        detail.setGravity(Gravity.CENTER);
        detail.setMaxLines(3);
        detail.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(detail, new LayoutParams(-1, u(66)));
        detail.setLineSpacing(u(8), 1f);
        codeLifetime = detail;
        // Countdown text prefix, placed before the remaining time each tick.
        codeLifetimePrefix = "SENT".equals(value.deliveryStatus)
                ? "Enter the six-digit code from your email."
                : "Email was not sent. Tap RESEND to try again.";
        LinearLayout actionsRow = MatchArchiveView.row(getContext());
        actionsRow.setTag("account-code-actions");
        actionsRow.setGravity(Gravity.CENTER);
        actionsRow.addView(button("BACK", false, () -> {
            // BACK asks the host to reopen the form that produced the challenge.
            if (challenge != null) { setBusy(true); callback.editChallenge(challenge); }
        }), new LayoutParams(0, u(48), 1));
        resend = button("RESEND", false, () -> {
            if (challenge != null) { setBusy(true); callback.resend(challenge); }
        });
        LayoutParams resendP = new LayoutParams(0, u(48), 1);
        resendP.leftMargin = u(8);
        actionsRow.addView(resend, resendP);
        submit = authSubmitButton("VERIFY", this::verifyCurrentCode);
        LayoutParams submitP = new LayoutParams(0, u(48), 1);
        submitP.leftMargin = u(8);
        actionsRow.addView(submit, submitP);
        LayoutParams row = new LayoutParams(-1, u(48));
        row.topMargin = u(metrics.tablet ? 20 : 10);
        form.addView(actionsRow, row);
        columns.addView(form, new LayoutParams(0, -2, 1.15f));

        // Finishing the keypad copies its input into code and verifies it.
        accountKeyboard = new AccountKeyboardView(getContext(), "6-digit code", "",
                AccountKeyboardView.Kind.CODE, input -> {
            if (code != null) code.setText(input);
            verifyCurrentCode();
        }, callback::keyFeedback);
        accountKeyboard.setTag("account-code-numpad");
        code = accountKeyboard.editor();
        code.addTextChangedListener(MatchArchiveView.watcher(this::updateChallengeActions));
        LayoutParams keypadP = new LayoutParams(0, -2, 1);
        keypadP.leftMargin = u(24);
        columns.addView(accountKeyboard, keypadP);
        body.addView(columns, new LayoutParams(-1, -2));
        addFormError();
        code.requestFocus();
        // Restarts the one-second countdown.
        removeCallbacks(countdown);
        post(countdown);
        updateChallengeActions();
    }
    /** Sends the six-digit code while the challenge is sent and not expired. */
    private void verifyCurrentCode() {
        if (busy || challenge == null || code == null || !code.getText().toString().matches("[0-9]{6}")
                || challenge.expiresAtMs <= System.currentTimeMillis()
                || !"SENT".equals(challenge.deliveryStatus)) {
            // Only a wrong length gets an error; an expired or unsent code just returns.
            if (code != null && code.length() != 6) showError("Enter all six digits from your email");
            return;
        }
        String value = code.getText().toString();
        MatchArchiveView.hideInput(this);
        clearSecrets();
        setBusy(true);
        callback.verify(challenge, value);
    }
    /** Shows the code entry for a password reset once a new password has been drafted. */
    public void showRecovery(AccountServices.RecoveryChallenge recovery) {
        if (recovery == null) return;
        challenge = null;
        this.recovery = recovery;
        authOrigin = recovery.origin;
        authEmail = recovery.email;
        busy = false;
        // Without a drafted password, ask for one first.
        if (recoveryPasswordDraft.isEmpty()) {
            renderNewPassword(false);
            return;
        }
        // Clears fields but keeps the draft, which the code check needs.
        clearVisibleSecrets();
        passwordEntry = false;
        passwordChange = false;
        editing = true;
        tabs.setVisibility(GONE);
        body.removeAllViews();
        accountKeyboard = null;
        actions.clear();
        secrets.clear();
        confirmPassword = null;
        newPassword = null;
        password = null;
        email = null;
        formError = null;
        passwordRules = null;
        balancedPanel = null;
        accountColumns = null;
        messageSpace(false);
        message.setText("");
        message.setVisibility(INVISIBLE);
        body.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout columns = MatchArchiveView.row(getContext());
        columns.setTag("account-code-columns");
        columns.setGravity(Gravity.BOTTOM);
        columns.setBaselineAligned(false);
        LinearLayout left = MatchArchiveView.column(getContext());
        left.setGravity(Gravity.TOP);
        left.setPadding(0, u(4), 0, u(4) + MatchArchiveView.dp(getContext(), 1.0f));
        TextView label = opticalLabel("RESET PASSWORD", 20, -1054767, true);
        label.setGravity(Gravity.CENTER);
        left.addView(label, new LayoutParams(-1, u(48)));
        IdentityEmailLabel address = new IdentityEmailLabel(getContext(), metrics.content(metrics.tablet ? 20 : 16));
        address.identity(recovery.email);
        address.setGravity(Gravity.CENTER);
        address.setTag("recovery-email");
        left.addView(address, new LayoutParams(-1, u(54)));
        TextView instruction = label("If this email has an account, a code will arrive.\nEnter all six digits to confirm your new password.", 13, -5325902, false);
        instruction.setGravity(Gravity.CENTER);
        instruction.setMaxLines(3);
        left.addView(instruction, new LayoutParams(-1, 0, 1));
        instruction.setLineSpacing(u(8), 1);
        codeLifetime = instruction;
        codeLifetimePrefix = "If this email has an account, a code will arrive.";

        LinearLayout buttons = MatchArchiveView.row(getContext());
        buttons.setTag("account-code-actions");
        // BACK returns to the new-password form.
        buttons.addView(button("BACK", false, () -> renderNewPassword(false)), new LayoutParams(0, u(48), 1));
        resend = button("RESEND", false, () -> {
            if (this.recovery != null) {
                setBusy(true);
                callback.resendRecovery(this.recovery);
            }
        });
        LayoutParams resendParams = new LayoutParams(0, u(48), 1);
        resendParams.leftMargin = u(8);
        buttons.addView(resend, resendParams);
        submit = authSubmitButton("VERIFY", this::verifyRecoveryCode);
        LayoutParams verifyParams = new LayoutParams(0, u(48), 1);
        verifyParams.leftMargin = u(8);
        buttons.addView(submit, verifyParams);
        LayoutParams actionsParams = new LayoutParams(-1, u(48));
        actionsParams.topMargin = u(12);
        left.addView(buttons, actionsParams);
        columns.addView(left, new LayoutParams(0, -1, 1.15f));

        // Finishing the keypad verifies; the editor already holds the digits.
        accountKeyboard = new AccountKeyboardView(getContext(), "6-digit code", "", AccountKeyboardView.Kind.CODE, unused -> verifyRecoveryCode(),
                callback::keyFeedback);
        accountKeyboard.setTag("account-code-numpad");
        code = accountKeyboard.editor();
        code.addTextChangedListener(MatchArchiveView.watcher(this::updateChallengeActions));
        LayoutParams keyboardParams = new LayoutParams(0, -2, 1);
        keyboardParams.leftMargin = u(24);
        columns.addView(accountKeyboard, keyboardParams);
        body.addView(columns, new LayoutParams(-1, -2));
        addFormError();
        code.requestFocus();
        removeCallbacks(countdown);
        post(countdown);
        updateChallengeActions();
    }
    /**
     * Sends the reset code with the draft; needs six digits, an unexpired code and a valid draft.
     */
    private void verifyRecoveryCode() {
        if (busy || recovery == null || code == null
                || !code.getText().toString().matches("[0-9]{6}")
                || recovery.expiresAtMs <= System.currentTimeMillis()
                || !NewPasswordPolicy.valid(recoveryPasswordDraft)) return;
        String value = code.getText().toString();
        setBusy(true);
        callback.verifyRecovery(recovery, value, recoveryPasswordDraft);
    }
    /**
     * Ends a reset: clears state, shows sign-in with the email and confirms the change.
     */
    public void recoveryComplete() {
        String address = recovery == null ? "" : recovery.email;
        clearSecrets();
        recovery = null;
        challenge = null;
        passwordChange = passwordEntry = editing = registration = false;
        busy = false;
        tabs.setVisibility(VISIBLE);
        render();
        // The email is filled after render, which builds a fresh field.
        if (email != null) email.setText(address);
        showMessage("Password changed.");
    }
    /**
     * Stores devices for the shown server and redraws the list; other servers are ignored.
     */
    public void showDevices(AccountServices.Device[] devices, String origin) {
        if (!TrustedOrigins.sameNode(devicesOrigin, origin)) return;
        // A null list counts as empty; a copy is kept.
        recordedDevices = devices == null ? new AccountServices.Device[0] : devices.clone();
        devicesError = "";
        devicesLoading = false;
        renderAboutDevices();
    }
    /**
     * Updates the lifetime text and the submit, keypad and resend states for a pending code.
     */
    private void updateChallengeActions() {
        // On a password form, only the password checks apply.
        if (passwordEntry) { updateSubmit(); return; }
        if (challenge == null && recovery == null) return;
        long now = System.currentTimeMillis();
        // Uses the reset code when there is one, else the challenge.
        long expiry = recovery == null ? challenge.expiresAtMs : recovery.expiresAtMs;
        long resendAfter = recovery == null ? challenge.resendAfterMs : recovery.resendAfterMs;
        if (codeLifetime != null) {
            // Rounds remaining seconds up: 59,500 ms left reads "Code expires in 1:00".
            long lifetime = Math.max(0, (expiry - now + 999) / 1000);
            codeLifetime.setText(codeLifetimePrefix + "\n" + (lifetime > 0
                    ? String.format(Locale.UK, "Code expires in %d:%02d", lifetime / 60, lifetime % 60)
                    : "Code expired. Request a new code."));
        }
        // Ready needs six digits, plus a sent challenge or a valid reset draft.
        boolean ready = code != null && code.getText().toString().matches("[0-9]{6}")
                && (recovery == null ? "SENT".equals(challenge.deliveryStatus)
                : NewPasswordPolicy.valid(recoveryPasswordDraft));
        if (submit != null) submit.setEnabled(!busy && expiry > now && ready);
        if (accountKeyboard != null) accountKeyboard.codeReady(!busy && expiry > now && ready);
        if (resend != null) {
            // Wait is rounded up the same way; RESEND shows "RESEND · 12s" until zero.
            long wait = Math.max(0, (resendAfter - now + 999) / 1000);
            resend.setText(wait > 0 ? "RESEND · " + wait + "s" : "RESEND");
            resend.setEnabled(!busy && wait == 0);
        }
        // Shows the expiry error on every tick once expired and idle.
        if (expiry <= now && !busy) showError("Code expired. Request a new code.");
    }
    /**
     * Validates the sign-in or registration form, then hands it to the host.
     */
    private void submitAuth() {
        if (busy || email == null || password == null) return;
        String value = email.getText().toString().trim();
        String value2 = password.getText().toString();
        // Email is checked first; a bad address marks the field.
        if (!AccountServices.validEmail(value)) { email.setError("Enter a valid email address"); email.requestFocus(); return; }
        // Registration needs a password meeting the policy; sign-in only a non-empty one.
        if (registration ? !NewPasswordPolicy.valid(value2) : value2.isEmpty()) {
            showError(registration ? "6–256 characters · a letter · a number · a symbol" : "Enter your password");
            password.requestFocus();
            return;
        }
        // Registration also needs an identical repeat.
        if (registration && (confirmPassword == null || !value2.equals(confirmPassword.getText().toString()))) {
            if (confirmPassword != null) {
                confirmPassword.setError("Passwords do not match");
                confirmPassword.requestFocus();
            }
            return;
        }
        authEmail = value;
        authDisplayName = null;
        MatchArchiveView.hideInput(this);
        clearSecrets();
        setBusy(true);
        // Sends the form's server and fields with null for the last argument.
        callback.authenticate(authOrigin, value, value2, registration, null);
    }
    /**
     * A linked account's email always wins over the given value.
     */
    public void restoreAuthEmail(String value) {
        authEmail = !boundEmail().isEmpty() ? boundEmail() : value == null ? "" : value;
        if (email != null) email.setText(authEmail);
    }
    /**
     * Leaves code entry and rebuilds the form for editing.
     */
    public void challengeEditing() {
        challenge = null;
        editing = false;
        busy = false;
        tabs.setVisibility(VISIBLE);
        removeCallbacks(countdown);
        render();
    }
    /**
     * Refreshes the rules and submit state of whichever form is showing.
     */
    private void updateSubmit() {
        // Password forms need a confirmed new password.
        if (passwordEntry) {
            refreshPasswordRules(newPassword);
            if (submit != null) submit.setEnabled(!busy && newPassword != null
                    && confirmPassword != null
                    && NewPasswordPolicy.confirmed(newPassword.getText().toString(),
                    confirmPassword.getText().toString()));
            return;
        }
        // Code entry has its own rules.
        if (challenge != null || recovery != null) {
            updateChallengeActions();
            return;
        }
        // Rules follow the new password if present, else the sign-in password.
        refreshPasswordRules(newPassword != null ? newPassword : password);
        // Sign-in or registration: label and validity.
        if (submit != null && !editing) {
            submit.setText(callback.linkingSecondary() ? "LINK SERVER 2"
                    : registration ? "CREATE ACCOUNT" : "SIGN IN");
            submit.setEnabled(!busy && email != null && password != null
                    && AccountServices.validEmail(email.getText().toString().trim())
                    && (registration ? confirmPassword != null
                    && NewPasswordPolicy.confirmed(password.getText().toString(),
                    confirmPassword.getText().toString()) : password.length() > 0));
        }
    }
    /**
     * Display-name rules live in DisplayNamePolicy.
     */
    static boolean validDisplayName(String value) {
        return DisplayNamePolicy.valid(value);
    }
    /**
     * Input filter that drops control characters and caps names at 32 code points.
     */
    private static InputFilter displayNameFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            String inserted = source.subSequence(start, end).toString();
            // Any control character rejects the whole insertion.
            if (inserted.codePoints().anyMatch(Character::isISOControl)) return "";
            // Counts kept text outside the replaced range in code points, so surrogate pairs count
            // once.
            int kept = dest.toString().codePointCount(0, dstart)
                    + dest.toString().codePointCount(dend, dest.length());
            int allowed = 32 - kept;
            // null accepts the input unchanged when it fits.
            if (inserted.codePointCount(0, inserted.length()) <= allowed) return null;
            // Otherwise keeps what fits: 30 kept and 5 pasted keeps the first 2.
            return allowed > 0
                    ? inserted.substring(0, inserted.offsetByCodePoints(0, allowed))
                    : "";
        };
    }
    /**
     * Marks a server switch busy and shows the target as connecting in both pickers.
     */
    public void serverSwitchStarted(String origin) {
        setBusy(true);
        if (serverPicker != null) serverPicker.setConnectingOrigin(origin);
        if (devicePicker != null) devicePicker.setConnectingOrigin(origin);
    }
    /**
     * Sets busy and enables or disables every registered control, field and keypad to match.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        // Clears the connecting markers when work ends.
        if (!busy) {
            if (serverPicker != null) serverPicker.setConnectingOrigin(null);
            if (devicePicker != null) devicePicker.setConnectingOrigin(null);
        }
        for (View v : actions) {
            // Controls tagged requires-email also need email codes and security version 1 or
            // higher.
            v.setEnabled(!busy && (!"requires-email".equals(v.getTag())
                    || profile != null && profile.emailCodeAvailable
                    && profile.accountSecurityVersion >= 1));
        }
        for (EditText e : secrets) e.setEnabled(!busy);
        if (email != null) email.setEnabled(!busy);
        if (name != null) name.setEnabled(!busy);
        if (accountKeyboard != null) accountKeyboard.setEnabled(!busy);
        if (registrationName != null) registrationName.setEnabled(!busy);
        if (connectingProgress != null) connectingProgress.setVisibility(busy ? VISIBLE : INVISIBLE);
        // Server named in the message: challenge, then reset, then the auth server for guests,
        // else this view's origin.
        String connectingOrigin = challenge != null ? challenge.origin
                : recovery != null ? recovery.origin
                : !signedIn() && !authOrigin.isEmpty() ? authOrigin : origin;
        message.setText(busy ? "Connecting to " + serverLabel(connectingOrigin) + "…" : "");
        message.setVisibility(INVISIBLE);
        message.setTextColor(-5325902);
        // Refreshes submit and code states for the new busy value.
        updateSubmit();
        // The profile page also refreshes update controls and the sign-out-all action.
        if (tab == 0 && !aboutDetail) {
            updateAppUpdate(callback.updateSnapshot());
            if (allDevices != null) allDevices.setEnabled(!busy && otherDevicesAvailable);
        }
    }
    /**
     * Shows an error next to the most fitting field, in the form error label, or as a message or
     * notice.
     */
    public void showError(String value) {
        if (value == null) value = "Account request unavailable";
        String lower = value.toLowerCase(Locale.ROOT);
        EditText target = null;
        // Keywords choose the field: "Passwords do not match" goes to the repeat field, other
        // password errors to the new or sign-in password.
        if (lower.contains("password")) {
            if (lower.contains("match") && confirmPassword != null) target = confirmPassword;
            else target = newPassword != null ? newPassword : password;
        } else if (lower.contains("code") && code != null) {
            target = code;
        } else if (lower.contains("email") && email != null) {
            target = email;
        }
        // Guests fall back to the password field.
        if (target == null && !signedIn()) target = password;
        if (target != null) {
            target.setCursorVisible(true);
            if (target.hasFocus()) target.setSelection(target.length());
        }
        // The form label is preferred, then the field's own error, then the message line if it has
        // height, else a notice.
        if (formError != null) {
            formError.setText(value);
            formError.setVisibility(VISIBLE);
        } else if (target != null) {
            target.setError(value);
        } else if (message.getLayoutParams().height != 0) {
            message.setVisibility(VISIBLE);
            message.setText(value);
            message.setTextColor(-3717558);
            return;
        } else {
            showMessage(value);
            return;
        }
        message.setVisibility(INVISIBLE);
    }
    private void messageSpace(boolean forms) {
        LayoutParams parameters = (LayoutParams) message.getLayoutParams();
        int space = forms ? u(30) : 0;
        if (parameters.height != space) {
            parameters.height = space;
            message.setLayoutParams(parameters);
        }
        message.setVisibility(INVISIBLE);
    }
    /**
     * Shows a message in the message line, or as a notice when the line is collapsed or the API
     * page is showing.
     */
    public void showMessage(String value) {
        // With no room or on the API page, non-empty messages become notices.
        if (message.getLayoutParams().height == 0 || signedIn() && tab == 1 && !editingTheme) {
            message.setVisibility(INVISIBLE);
            if (value != null && !value.isEmpty()) AppNotice.show(getContext(), value);
            return;
        }
        message.setVisibility(value == null || value.isEmpty() ? INVISIBLE : VISIBLE);
        message.setText(value == null ? "" : value);
        message.setTextColor(-5325902);
    }
    /**
     * Stores the profile and refreshes name, plan and the name draft.
     */
    public void updateProfile(SyncStore.AccountProfile value) {
        profile = value;
        if (identity != null && profile != null) identity.setText(displayName().isEmpty() ? "ADD DISPLAY NAME"
                : displayName().toUpperCase(Locale.ROOT));
        renderPlan();
        // The draft is updated only when no edit or request is in progress.
        if (name != null && !editing && !busy && accountKeyboard == null) setNameDraft(displayName());
    }
    /**
     * Removes filters while setting, so a stored name is not cut by them, then restores them.
     */
    private void setNameDraft(String value) {
        InputFilter[] filters = name.getFilters();
        name.setFilters(new InputFilter[0]);
        name.setText(value);
        name.setFilters(filters);
    }
    /**
     * Shows TRY PRO! in the header for unpaid plans and hides it for paid ones.
     */
    private void renderHeaderPlan() {
        if (headerPlan == null) return;
        PlanPolicy policy = currentPlan();
        // Hidden on the plain sign-in screen.
        if (!signedIn() && !guestOptions) { headerPlan.setVisibility(GONE); return; }
        headerPlan.setText("TRY PRO!");
        headerPlan.setTextColor(BrandLockupView.planColour(policy));
        headerPlan.setContentDescription(policy.paid ? policy.tier + " active" : "Explore PRO");
        headerPlan.setClickable(!policy.paid);
        headerPlan.setFocusable(!policy.paid);
        headerPlan.setVisibility(policy.paid ? GONE : VISIBLE);
    }
    /**
     * Updates the plan row, header label, email margin and expiry.
     */
    private void renderPlan() {
        PlanPolicy policy = currentPlan();
        boolean paid = policy.paid;
        renderHeaderPlan();
        // The plan row shows only for paid plans.
        if (accountEntitlement != null) accountEntitlement.setVisibility(paid ? VISIBLE : GONE);
        if (accountEmailLine != null) {
            LayoutParams email = (LayoutParams) accountEmailLine.getLayoutParams();
            // Tablets use a 6u email margin for paid plans and 10u otherwise; phones use none.
            int margin = u(metrics.tablet ? (paid ? 6 : 10) : 0);
            if (email.topMargin != margin) {
                email.topMargin = margin;
                accountEmailLine.setLayoutParams(email);
            }
        }
        // The rest needs the profile page and a profile.
        if (accountPlan == null || profile == null) return;
        accountPlan.setText(paid ? policy.tier : "TRY PRO!");
        accountPlan.setTextColor("PLUS".equals(policy.tier) ? -8472428
                : "INDIVIDUAL".equals(policy.tier) ? -4798512 : paid ? -3754612 : -8930415);
        accountPlan.setClickable(true);
        accountPlan.setFocusable(true);
        accountPlan.setContentDescription(paid
                ? policy.tier + " active. Compare plans" : "Explore plans");
        if (accountExpiry != null) {
            String date = "";
            // Expiry is shown in UTC as dd.MM.yyyy when the plan has an end time.
            if (paid && profile.proExpiresAtMs > 0) {
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = (paid ? "ACTIVE UNTIL " : "ENDED ") + format.format(new Date(profile.proExpiresAtMs));
            }
            accountExpiry.setText(date);
            accountExpiry.setVisibility(date.isEmpty() ? GONE : VISIBLE);
        }
    }
    /**
     * Stores the whole connection snapshot and repaints; null texts become empty.
     */
    void updateLiveConnection(boolean active, String connection, CloudSync.SyncStatus sync,
                              String accountCheck, String accountCheckError) {
        this.active = active;
        detail = connection == null ? "" : connection;
        this.sync = sync;
        check = accountCheck == null ? "" : accountCheck;
        checkError = accountCheckError == null ? "" : accountCheckError;
        renderConnection();
    }
    public void updateConnection(boolean active, String detail) {
        this.active = active;
        this.detail = detail == null ? "" : detail;
        renderConnection();
    }
    public void updateSync(CloudSync.SyncStatus status) {
        sync = status;
        renderConnection();
    }
    public void updateAccountCheck(String summary, String error) {
        check = summary == null ? "" : summary;
        checkError = error == null ? "" : error;
        renderConnection();
    }
    /**
     * Repaints sync, server pickers, the account glyph and connection text from the stored state.
     */
    private void renderConnection() {
        accountSync(sync);
        // Both pickers show the same state for the synced server, or this view's origin before any
        // sync.
        if (serverPicker != null || devicePicker != null) {
            String connectionState = AccountConnectionState.connectionState(check,
                    sync == null ? null : sync.state);
            String selectedOrigin = sync == null ? origin : sync.origin;
            if (serverPicker != null) {
                serverPicker.setConnectionState(selectedOrigin, connectionState);
            }
            if (devicePicker != null) {
                devicePicker.setConnectionState(selectedOrigin, connectionState);
            }
        }
        String known = AccountConnectionState.label(check,
                sync == null ? null : sync.state,
                sync != null && sync.historyLoading);
        String accountLabel = AccountConnectionState.profileStatus(check,
                sync == null ? null : sync.state,
                sync != null && sync.historyLoading);
        // Online and loading decide the glyph and colours.
        boolean online = AccountPresencePresentation.online(signedIn(), check,
                sync == null ? null : sync.state);
        boolean loading = AccountConnectionState.busy(signedIn(), check,
                sync == null ? null : sync.state,
                sync != null && sync.historyLoading);
        if (accountConnection != null) {
            AccountConnectionGlyph.bind(accountConnection, online, loading);
            accountConnection.setContentDescription(loading
                    ? "Account syncing. Loading account history."
                    : online ? "Account online"
                    : "Account " + accountLabel.toLowerCase(Locale.ROOT));
        }
        // The rest needs the profile page's connection label.
        if (connection == null) return;
        connection.setText(accountLabel);
        connection.setTextColor(online || loading ? 0xFF77BB91 : ApiStatusPresentation.colour(AccountConnectionState.connectionState(
                check, sync == null ? null : sync.state)));
        connection.setContentDescription(serverLabel(origin) + " · " + known);
        if (connectionDetail != null) {
            // Detail order: offline, then checking, then pending changes, then history loading,
            // then needs attention; otherwise empty, or a note when another server is selected.
            String detail = active ? "" : "Another server is selected on this device";
            if (known.startsWith("OFFLINE")) {
                detail = "Retrying automatically";
            } else if ("CHECKING".equals(check)) {
                detail = "Checking your connection…";
            } else if (sync != null) {
                // One pending change reads "1 change waiting to sync", three read "3 changes".
                int pending = sync.pendingActions + sync.pendingPreferences;
                if (pending > 0) {
                    detail = pending + " change" + (pending == 1 ? "" : "s") + " waiting to sync";
                } else if (sync.historyLoading) {
                    detail = "Updating your match history";
                } else if ("NEEDS ATTENTION".equals(known)) {
                    detail = checkError.isEmpty() ? "Open API to check your connection" : checkError;
                }
            }
            connectionDetail.setText(detail);
            connectionDetail.setContentDescription(detail + (checkError.isEmpty() ? "" : " " + checkError));
        }
    }
    /**
     * Trimmed display name, or empty when missing or equal to the email ignoring case.
     */
    private String displayName() {
        if (profile == null) return "";
        String value = profile.displayName == null ? "" : profile.displayName.trim();
        return value.isEmpty() || value.equalsIgnoreCase(profile.email) ? "" : value;
    }
    /**
     * Empties password fields and the keypad but keeps the reset draft.
     */
    private void clearVisibleSecrets() {
        for (EditText secret : secrets) secret.setText("");
        if (accountKeyboard != null) accountKeyboard.clear();
    }
    /**
     * Also drops the reset draft.
     */
    public void clearSecrets() {
        recoveryPasswordDraft = "";
        clearVisibleSecrets();
    }
    /**
     * Restarts device polling after 15 s and resumes any countdown.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removes first so repeated attaches never stack two chains.
        removeCallbacks(devicePulse);
        postDelayed(devicePulse, 15_000);
        if (challenge != null || recovery != null) {
            removeCallbacks(countdown);
            post(countdown);
        }
    }
    /**
     * Stops timers, closes dialogs, frees both previews and clears passwords before detaching.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(devicePulse);
        stopAboutPulse();
        if (previewDialog != null) previewDialog.dismiss();
        if (colorCodeDialog != null) colorCodeDialog.dismiss();
        if (pointerDialog != null) pointerDialog.dismiss();
        // Parks the live preview, then frees it too.
        releasePreview();
        if (retainedPreview != null) {
            retainedPreview.release();
            retainedPreview = null;
        }
        removeCallbacks(countdown);
        clearSecrets();
        super.onDetachedFromWindow();
    }
    private LinearLayout panel() {
        LinearLayout box = MatchArchiveView.column(getContext());
        box.setPadding(u(14), u(10), u(14), u(10));
        box.setBackground(MatchArchiveView.surface(getContext(), 0xFF141918));
        return box;
    }
    /**
     * Text with content scaling, no font padding and vertical centring.
     */
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = MatchArchiveView.text(getContext(), text, metrics.content(size), color, bold);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
    /**
     * Optical title variant with the same styling.
     */
    private TextView opticalLabel(String text, int size, int color, boolean bold) {
        ClubStyle.OpticalTitle view = new ClubStyle.OpticalTitle(getContext());
        view.setText(text);
        view.setTextSize(metrics.content(size));
        view.setTextColor(color);
        view.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }
    /**
     * Single line that shrinks between the given content sizes.
     */
    private void fit(TextView view, int minimum, int maximum) {
        view.setSingleLine(true);
        view.setHorizontallyScrolling(false);
        view.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.content(minimum), metrics.content(maximum), 1, TypedValue.COMPLEX_UNIT_SP);
    }
    /**
     * Submit button giving haptic-only feedback instead of the click sound; ignored while busy.
     */
    private Button authSubmitButton(String label, Runnable action) {
        Button button = button(label, true, action);
        button.setSoundEffectsEnabled(false);
        // Replaces the listener from button(), keeping the busy check.
        button.setOnClickListener(ignored -> {
            if (busy) return;
            InterfaceSoundEvent.run("HAPTIC_ONLY",
                    callback::choiceFeedback);
            action.run();
        });
        return button;
    }
    /**
     * Standard button on an InkButton.
     */
    private Button button(String label, boolean accent, Runnable action) {
        return button(new InkButton(getContext()), label, accent, action);
    }
    /**
     * Styles any button, adds busy-aware click feedback and registers it in actions.
     */
    private Button button(Button button, String label, boolean accent, Runnable action) {
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(accent ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        // Disabled text is grey.
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xFF676B70, 0xFFEFE7D1}));
        button.setGravity(Gravity.CENTER);
        button.setTextSize(metrics.content(12));
        button.setEllipsize(null);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.content(9), metrics.content(12), 1, TypedValue.COMPLEX_UNIT_SP);
        button.setPadding(u(10), 0, u(10), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Disabled, focused and default fills; accent buttons use a stronger fill.
        StateListDrawable fill = new StateListDrawable();
        fill.addState(new int[] {-android.R.attr.state_enabled},
                MatchArchiveView.surface(getContext(), 0xFF141918));
        fill.addState(new int[] {android.R.attr.state_focused},
                MatchArchiveView.surface(getContext(), accent ? 0xFF246B4C : 0xFF223A30));
        fill.addState(new int[0],
                MatchArchiveView.surface(getContext(), accent ? 0xFF246B4C : 0xFF1C2321));
        button.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EDEAE3), fill, null));
        button.setOnClickListener(ignored -> {
            if (!busy) {
                callback.choiceFeedback();
                action.run();
            }
        });
        // Registered so setBusy controls it.
        actions.add(button);
        return button;
    }
    /**
     * Tab button with busy-aware clicks, registered in actions.
     */
    private Button sectionButton(String label, Runnable action) {
        Button button = new InkButton(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(u(10), 0, u(10), 0);
        button.setOnClickListener(ignored -> {
            if (!busy) {
                callback.choiceFeedback();
                action.run();
            }
        });
        actions.add(button);
        return button;
    }
    /**
     * Bold caption over a 44u field.
     */
    private LinearLayout field(String hint, EditText edit) {
        LinearLayout row = MatchArchiveView.column(getContext());
        TextView label = opticalLabel(hint, 13, 0xFFAEBBB2, true);
        label.setGravity(Gravity.CENTER);
        fit(label, 11, 13);
        row.addView(label, new LayoutParams(-1, u(24)));
        row.addView(edit, new LayoutParams(-1, u(44)));
        return row;
    }
    /**
     * Single-line input with the screen's styling; password fields are also registered as secrets.
     */
    private EditText credential(String hint, String value, boolean password) {
        final EditText edit = new CredentialInputView(getContext());
        edit.setText(value);
        edit.setHint(hint);
        edit.setContentDescription(hint);
        edit.setTextColor(0xFFEFE7D1);
        edit.setHintTextColor(0xFF898D92);
        edit.setSingleLine(true);
        edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        edit.setTextSize(metrics.content(16));
        edit.setPadding(u(12), 0, u(12), 0);
        edit.setIncludeFontPadding(false);
        edit.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        edit.setTypeface(ClubStyle.regular(getContext()));
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING |
                EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_ACTION_DONE);
        // Caps input at 512 characters for passwords and 254 otherwise.
        edit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(password ? 512 : 254)});
        // Neither saved nor frozen, so the text is not kept in view state.
        edit.setSaveEnabled(false);
        edit.setFreezesText(false);
        // Excluded from autofill.
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused},
                MatchArchiveView.surface(getContext(), 0xFF070909, 0xFFAEBBB2));
        background.addState(new int[0],
                MatchArchiveView.surface(getContext(), 0xFF070909, 0xFF38423E));
        edit.setBackground(background);
        edit.setShowSoftInputOnFocus(true);
        edit.setCursorVisible(true);
        // Custom cursor only from API 29, where the text cursor drawable can be set.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xFFEFE7D1);
            cursor.setSize(u(2), Math.round(edit.getTextSize()));
            edit.setTextCursorDrawable(cursor);
        }
        // Hint hides while focused, and focusing with no selection puts the cursor at the end.
        edit.setOnFocusChangeListener((view, focused) -> {
            edit.setCursorVisible(focused);
            edit.setHint(focused ? "" : hint);
            if (focused && edit.getSelectionStart() < 0) edit.setSelection(edit.length());
        });
        edit.setOnClickListener(ignored -> openInput(edit));
        if (password) secrets.add(edit);
        return edit;
    }
    private void openInput(EditText input) {
        // A linked email cannot be edited.
        if (input == email && !boundEmail().isEmpty()) return;
        // Ignored while busy or while the in-app keyboard is already open.
        if (busy || accountKeyboard != null) return;
        callback.choiceFeedback();
        // Name and code use the in-app keyboard; other fields use the system keyboard.
        if (input == name || input == code) {
            MatchArchiveView.hideInput(this);
            inputWasEditing = editing;
            editing = true;
            AccountKeyboardView.Kind kind = input == code ? AccountKeyboardView.Kind.CODE
                    : input == email ? AccountKeyboardView.Kind.EMAIL
                    : secrets.contains(input) ? AccountKeyboardView.Kind.PASSWORD
                    : AccountKeyboardView.Kind.TEXT;
            // Saves every body child's visibility before hiding it.
            inputVisibility.clear();
            // Hide the panel while the keyboard is open; a pending challenge keeps its first two rows for the code.
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                inputVisibility.put(child, child.getVisibility());
                // Code entry for a challenge keeps the first two children visible; everything else
                // hides.
                if (input != code || challenge == null || i > 1) child.setVisibility(View.GONE);
            }
            accountKeyboard = new AccountKeyboardView(getContext(),
                    input == name ? "Display name" : String.valueOf(input.getContentDescription()),
                    input.getText().toString(), kind,
                    value -> {
                // Only the first finish does anything, guarding against a second call.
                AccountKeyboardView keyboard = accountKeyboard;
                if (keyboard == null) return;
                accountKeyboard = null;
                // Unchanged names are not rewritten or saved.
                boolean nameUnchanged = input == name && value.equals(displayName());
                if (!nameUnchanged) input.setText(value);
                input.setSelection(input.length());
                keyboard.clear();
                body.removeView(keyboard);
                // Restores saved visibility for children still in the body.
                for (Map.Entry<View, Integer> state : inputVisibility.entrySet()) {
                    if (state.getKey().getParent() == body) {
                        state.getKey().setVisibility(state.getValue());
                    }
                }
                inputVisibility.clear();
                editing = inputWasEditing;
                requestFocus();
                scroll.scrollTo(0, 0);
                updateSubmit();
                // New names are validated; invalid ones revert and show an error, valid ones
                // update the heading and are saved.
                if (input == name && !nameUnchanged) {
                    String nextName = name.getText().toString().trim();
                    if (!validDisplayName(nextName)) {
                        setNameDraft(displayName());
                        showError("Enter a display name · up to 32 characters");
                    } else if (!nextName.equals(displayName())) {
                        if (identity != null) identity.setText(nextName.toUpperCase(Locale.ROOT));
                        callback.saveName(nextName);
                    }
                }
            }, callback::keyFeedback);
            // The keyboard's editor gets the name field's filters, limiting input the same way.
            if (input == name) accountKeyboard.editor().setFilters(name.getFilters());
            body.addView(accountKeyboard, new LayoutParams(-1, -2));
            accountKeyboard.editor().requestFocus();
            scroll.scrollTo(0, 0);
            return;
        }
        // System keyboard path: focus now, then ask for the keyboard once focus settles.
        input.setShowSoftInputOnFocus(true);
        input.requestFocus();
        input.setCursorVisible(true);
        if (input.getSelectionStart() < 0) input.setSelection(input.length());
        input.post(() -> {
            if (input.isAttachedToWindow() && input.hasFocus()) {
                input.setCursorVisible(true);
                InputMethodManager manager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
    /**
     * Closes the in-app keyboard; returns false during challenge or reset code entry.
     */
    public boolean closeInput() {
        if (accountKeyboard == null || challenge != null
                || recovery != null && !passwordEntry) return false;
        accountKeyboard.finish();
        return true;
    }
    private void gap(int height) {
        body.addView(new View(getContext()), new LayoutParams(1, u(height)));
    }
    /**
     * Scales by content scale, then converts to pixels.
     */
    private int u(int value) {
        return MatchArchiveView.dp(getContext(), metrics.content(value));
    }
    /**
     * NL is SERVER 1, RU is SERVER 2, anything else API.
     */
    public static String serverLabel(String origin) {
        String node = TrustedOrigins.node(origin);
        return "NL".equals(node) ? "SERVER 1" : "RU".equals(node) ? "SERVER 2" : "API";
    }
    /**
     * Only restores the email for guests outside preview mode.
     */
    public void explainSignIn(String message, String email, String emailStatus) {
        if (!signedIn() && !previewOnly) restoreAuthEmail(email);
    }
    /**
     * "SM-T510", "Galaxy Tab S8" and "MY TABLET" all count as tablets.
     */
    private static boolean isTabletName(String value) {
        String uppercase = value == null ? "" : value.toUpperCase(Locale.ROOT);
        return uppercase.contains("TABLET") || uppercase.contains("TAB ")
                || uppercase.startsWith("SM-X") || uppercase.startsWith("SM-T");
    }
    /** Lays out the email glyph and address so they line up with the identity brand's mark and title. */
    private final class AccountEmailLine extends ViewGroup {
        /**
         * Connection glyph placed under the brand's mark.
         */
        private final ImageView glyph;
        private final IdentityEmailLabel address;
        private int iconLeft;
        private int addressLeft;
        private int brandOffset;

        AccountEmailLine(Context context, ImageView glyph, IdentityEmailLabel address) {
            super(context);
            this.glyph = glyph;
            this.address = address;
            setClipChildren(false);
            addView(glyph);
            addView(address);
        }

        /**
         * Places the glyph under the brand mark and the address at the brand title.
         */
        private void measureAxes(int width, int glyph) {
            // Glyph art is on a 24-unit grid with its centre at 10, so a 24 px glyph under a mark
            // centred at 30 starts at 20.
            int brandIcon = identityBrand == null
                    ? Math.round(glyph * 10f / 24f)
                    : brandOffset + identityBrand.markCentre();
            iconLeft = brandIcon - Math.round(glyph * 10f / 24f);
            int brandDivider = identityBrand == null
                    ? iconLeft + glyph + u(8)
                    : brandOffset + identityBrand.titleInkStart() - 1;
            // Address start is held between 0 and the full width.
            addressLeft = Math.min(width, Math.max(0,
                    brandDivider - address.feedbackInset()));
        }

        /**
         * Repeats the alignment after layout, requesting layout only if positions moved.
         */
        void alignToLaidOutBrand() {
            if (identityBrand == null || getWidth() == 0) return;
            int oldIconLeft = iconLeft;
            int oldAddressLeft = addressLeft;
            brandOffset = leftWithinProfile(identityBrand) - leftWithinProfile(this);
            measureAxes(getWidth(), glyph.getMeasuredWidth());
            if (iconLeft != oldIconLeft || addressLeft != oldAddressLeft) requestLayout();
        }

        /**
         * Glyph is up to 34u square; the address gets the rest of the width.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            int icon = Math.min(u(34), height);
            measureAxes(width, icon);
            int addressWidth = Math.max(0, width - addressLeft);
            glyph.measure(MeasureSpec.makeMeasureSpec(icon, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(icon, MeasureSpec.EXACTLY));
            address.measure(MeasureSpec.makeMeasureSpec(addressWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        /**
         * Glyph is centred vertically; the address fills the row height.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int icon = glyph.getMeasuredWidth();
            int layoutHeight = bottom - top;
            int iconTop = (layoutHeight - icon) / 2;
            glyph.layout(iconLeft, iconTop, iconLeft + icon, iconTop + icon);
            address.layout(addressLeft, 0, right - left, layoutHeight);
        }
    }
    /**
     * Host hooks; defaults let hosts implement only what they need.
     */
    public interface Callback {
        /**
         * Empty means no linked account.
         */
        default String boundAccountEmail() {
            return "";
        }

        /**
         * The default ignores the first argument and picks createAccount or signIn by create.
         */
        default void authenticate(String name, String email, String password, boolean create) {
            if (create) {
                createAccount(email, password);
            } else {
                signIn(email, password);
            }
        }

        /**
         * The five-argument form drops its last argument.
         */
        default void authenticate(String name, String email, String password, boolean create, String phone) {
            authenticate(name, email, password, create);
        }

        default void recover(String email, String password) {}

        default void verifyRecovery(AccountServices.RecoveryChallenge challenge, String code, String password) {}

        default void resendRecovery(AccountServices.RecoveryChallenge challenge) {}

        void signOut();

        default void switchAccount() {}

        default void home() {
            back();
        }

        default void welcome() {
            back();
        }

        default void previewFirstLaunch() {
            welcome();
        }

        default View localSettings() {
            return null;
        }

        default void devices() {}

        /**
         * The default ignores the origin argument.
         */
        default void devices(String phrase) {
            devices();
        }

        default AccountServices.WorkDevices workDevices(String phrase) {
            return null;
        }

        default boolean deviceRevocationAvailable() {
            return false;
        }

        /**
         * The default ignores its argument.
         */
        default boolean deviceRevocationAvailable(String deviceId) {
            return deviceRevocationAvailable();
        }

        default void revokeDevice(String deviceId) {}

        default void revokeDevice(String phrase, String deviceId) {
            revokeDevice(deviceId);
        }

        default void revokeOtherDevices() {}

        default void revokeOtherDevices(String phrase) {
            revokeOtherDevices();
        }

        /**
         * The default answers every PRO request with a sign-in message and no state.
         */
        default void proRequest(String endpoint, String ui, JSONObject body, CloudSync.BenefitsCallback callback) {
            callback.done(null, "Sign in to use PRO.");
        }

        /**
         * Defaults to a full refresh.
         */
        default void refreshDevices() {
            refresh();
        }

        default void refresh() {}

        default boolean broadcastEnabled() {
            return false;
        }

        default void broadcastEnabled(boolean value) {}

        default boolean autoApiSwitchEnabled() {
            return false;
        }

        default void autoApiSwitchEnabled(boolean value) {}

        default void checkUpdates() {}

        /**
         * Opening updates defaults to a check.
         */
        default void openUpdate() {
            checkUpdates();
        }

        default AppUpdater.Snapshot updateSnapshot() {
            return null;
        }

        default void downloadUpdate() {}

        default void installUpdate() {}

        default void changePassword(String current, String replacement) {}

        /**
         * The one-argument change passes null for the current password.
         */
        default void changePassword(String replacement) {
            changePassword(null, replacement);
        }

        default void saveName(String displayName) {}

        default void preferences(Boolean shareAnonymously, String currentPassword) {}

        default void verify(SyncStore.AccountChallenge challenge, String code) {}

        default void resend(SyncStore.AccountChallenge challenge) {}

        default void editChallenge(SyncStore.AccountChallenge challenge) {}

        void server(String selected);

        void form(boolean show);

        default boolean linkingSecondary() {
            return false;
        }

        void settings();

        default void shareOverlay() {}

        void copyOverlay();

        default String scoreboardLink() {
            return "";
        }

        default String statisticLink() {
            return "";
        }

        default void copyStatisticLink() {}

        default void shareStatisticLink() {}

        /**
         * Default stored height.
         */
        default int broadcastHeight() {
            return 2160;
        }

        default void broadcastHeight(int height) {}

        default boolean broadcastJsonOutput() {
            return false;
        }

        default void broadcastJsonOutput(boolean enabled) {}

        /**
         * Default pointer shape.
         */
        default String broadcastPointer(String side) {
            return "triangle";
        }

        default void broadcastPointer(String side, String pattern) {}

        default void openWebsite() {}

        default void openLink(String url) {}

        default void supportEmail() {}

        default void keyFeedback() {}

        /**
         * Feedback chain: preview to choice to key.
         */
        default void choiceFeedback() {
            keyFeedback();
        }

        default void previewFeedback() {
            choiceFeedback();
        }

        void back();

        void createAccount(String email, String password);

        void signIn(String email, String password);
    }
    /**
     * Thin scroll indicator drawn next to the device list.
     */
    private final class DeviceScrollRail extends View {
        private final ScrollView list;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        DeviceScrollRail(Context context, ScrollView list) {
            super(context);
            this.list = list;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
        }

        /**
         * Draws the track always, and a thumb only when content overflows.
         */
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            pen.setColor(0x6638423e);
            canvas.drawRoundRect(0, 0, width, height, width / 2f, width / 2f, pen);
            if (list.getChildCount() == 0) return;
            // Viewport is the list's inner height.
            int viewport = Math.max(0, list.getHeight() - list.getPaddingTop()
                    - list.getPaddingBottom());
            int content = list.getChildAt(0).getHeight();
            if (viewport <= 0 || content <= viewport) return;
            // Thumb is proportional with a 24u minimum: 200 px rail, 200 viewport and 800 content
            // give 50 px.
            float thumbHeight = Math.min(height, Math.max(u(24),
                    height * viewport / content));
            float travel = Math.max(0f, height - thumbHeight);
            // Scroll fraction: 300 of 600 scrollable pixels puts a 50 px thumb's top at 75.
            float ratio = Math.max(0f, Math.min(1f,
                    list.getScrollY() / (float) (content - viewport)));
            float top = travel * ratio;
            pen.setColor(0xffaebbb2);
            canvas.drawRoundRect(0, top, width, top + thumbHeight, width / 2f, width / 2f, pen);
        }
    }
    /**
     * Profile column that trims margins on phones so its content fits.
     */
    private final class AccountPresentation extends LinearLayout {
        AccountPresentation(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * Phones first reset the action and contact margins to 4u.
         */
        @Override protected void onMeasure(int width, int height) {
            if (!metrics.tablet) {
                View actions = findViewWithTag("account-actions");
                View support = findViewWithTag("profile-contact-us");
                if (actions != null && support != null) {
                    LayoutParams actionParams = (LayoutParams) actions.getLayoutParams();
                    LayoutParams supportParams = (LayoutParams) support.getLayoutParams();
                    int gap = u(4);
                    supportParams.topMargin = gap;
                    supportParams.bottomMargin = gap;
                    actionParams.topMargin = gap;
                    int needed = getPaddingTop() + getPaddingBottom();
                    for (int index = 0; index < getChildCount(); index++) {
                        View child = getChildAt(index);
                        LayoutParams params = (LayoutParams) child.getLayoutParams();
                        // Sums fixed-height children and their margins; weighted spacers are
                        // skipped.
                        if (child.getVisibility() != GONE && params.weight == 0f) {
                            needed += Math.max(0, params.height) + params.topMargin
                                    + params.bottomMargin;
                        }
                    }
                    // Overflow is zero for unbounded height.
                    int allotted = View.MeasureSpec.getSize(height);
                    int overflow = View.MeasureSpec.getMode(height)
                            == View.MeasureSpec.UNSPECIFIED || allotted <= 0
                            ? 0 : Math.max(0, needed - allotted);
                    // Take the overflow out of the support margins first, then the actions' top margin.
                    int supportShrink = Math.min(overflow, supportParams.topMargin);
                    // An overflow of 6 px with 4 px margins removes 4 from the contact top and 2
                    // from its bottom.
                    supportParams.topMargin -= supportShrink;
                    overflow -= supportShrink;
                    supportShrink = Math.min(overflow, supportParams.bottomMargin);
                    supportParams.bottomMargin -= supportShrink;
                    overflow -= supportShrink;
                    supportShrink = Math.min(overflow, actionParams.topMargin);
                    actionParams.topMargin -= supportShrink;
                }
            }
            super.onMeasure(width, height);
        }
    }
    /**
     * Server button drawing a flag beside its label.
     */
    private final class ServerButton extends Button {
        final FlatFlagDrawable flag;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect bounds = new Rect();

        ServerButton(Context context, String server) {
            super(context);
            setText(server);
            setContentDescription(server + " server");
            setTypeface(ClubStyle.bold(context));
            setTextSize(metrics.content(13));
            setTextColor(0xffefe7d1);
            setGravity(Gravity.CENTER);
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            flag = new FlatFlagDrawable(context, server);
        }

        /**
         * Draws the flag and label centred as one group.
         */
        @Override protected void onDraw(Canvas canvas) {
            ink.set(getPaint());
            ink.setColor(isEnabled() ? 0xffefe7d1 : 0xff6782e0);
            String label = getText().toString();
            float emblem = u(24);
            float height = u(18);
            float gap = u(9);
            float content = emblem + gap + ink.measureText(label);
            // Flag 24u, gap 9u, then text; the group is centred.
            float left = (getWidth() - content) / 2f;
            float center = getHeight() / 2f;
            flag.setBounds(Math.round(left), Math.round(center - height / 2f),
                    Math.round(left + emblem), Math.round(center + height / 2f));
            flag.draw(canvas);
            ink.getTextBounds(label, 0, label.length(), bounds);
            canvas.drawText(label, left + emblem + gap, center - bounds.exactCenterY(), ink);
        }
    }
    /**
     * Row whose left inset follows the email line.
     */
    private final class AccountDetailRow extends LinearLayout {
        private final boolean controls;

        AccountDetailRow(boolean controls) {
            super(ProfileView.this.getContext());
            this.controls = controls;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
        }

        /**
         * Inset is under the glyph for controls, else at the address.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Control rows line up with the glyph's centre less the buttons' 9u padding.
            int inset = accountEmailLine == null ? 0 : controls
                    ? accountEmailLine.iconLeft + Math.round(accountConnection.getMeasuredWidth()
                    * 10f / 24f) - u(9) : accountEmailLine.addressLeft;
            inset = Math.min(Math.max(0, inset), width);
            if (getPaddingLeft() != inset) setPadding(inset, 0, 0, 0);
            // Two controls share the width in a 180:132 split, capped at 180u and 132u.
            if (controls && getChildCount() == 2) {
                int available = Math.max(0, width - inset - u(16));
                // 312u available gives 180u and 132u.
                int button = Math.min(u(180), Math.round(available
                        * 180f / 312f));
                int cancel = Math.min(u(132), Math.max(0, available - button));
                ((LayoutParams) getChildAt(0).getLayoutParams()).width = button;
                ((LayoutParams) getChildAt(1).getLayoutParams()).width = cancel;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }
    /**
     * Footer with website, version and author links.
     */
    private final class AccountFooter extends ViewGroup {
        private final Button website;
        private final Button version;
        private final Button author;
        private int leading;
        private int websiteWidth;
        private int versionWidth;
        private boolean stacked;

        AccountFooter(Context context, Button website, Button version, Button author) {
            super(context);
            this.website = website;
            this.version = version;
            this.author = author;
            addView(website);
            addView(version);
            addView(author);
        }

        /**
         * Text width at 9 content sp plus 18u, at least 64u.
         */
        private int readableWidth(Button button) {
            Paint ink = new Paint(button.getPaint());
            ink.setTextSize(metrics.content(9) * getResources().getDisplayMetrics().scaledDensity);
            return Math.max(u(64),
                    (int) Math.ceil(ink.measureText(button.getText().toString())) + u(18));
        }

        /**
         * Lays the three in one row when they fit, else version on top with website and author
         * below.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = u(44);
            int gap = u(8);
            // Starts at the brand mark's edge.
            leading = identityBrand == null ? 0 : identityBrand.markInkStart();
            int space = Math.max(0, width - leading);
            int websiteWidth = readableWidth(website);
            int versionWidth = Math.max(u(88), readableWidth(version));
            int authorWidth = readableWidth(author);
            // Stacks when the widths and two gaps exceed the space.
            stacked = websiteWidth + versionWidth + authorWidth + gap * 2 > space;
            // Stacked: website gets half, version the full width.
            if (stacked) {
                int half = space / 2;
                this.websiteWidth = half;
                this.versionWidth = space;
                websiteWidth = this.websiteWidth;
                versionWidth = this.versionWidth;
            } else {
                // Side by side: half the spare width goes to the website.
                int extra = space - websiteWidth - versionWidth - authorWidth - gap * 2;
                this.websiteWidth = websiteWidth + extra / 2;
                this.versionWidth = versionWidth;
                websiteWidth = this.websiteWidth;
            }
            website.measure(MeasureSpec.makeMeasureSpec(websiteWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            version.measure(MeasureSpec.makeMeasureSpec(versionWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Author takes what is left.
            author.measure(MeasureSpec.makeMeasureSpec(Math.max(0, space - websiteWidth
                    - (stacked ? 0 : versionWidth + gap * 2)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, stacked ? height * 2 : height);
        }

        /**
         * Places the buttons to match the measured mode.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int height = u(44);
            int gap = u(8);
            // Stacked rows put website and author on the second row.
            int y = stacked ? height : 0;
            website.layout(leading, y, leading + websiteWidth, y + height);
            int versionLeft = stacked ? leading : leading + websiteWidth + gap;
            version.layout(versionLeft, 0, versionLeft + versionWidth, height);
            int authorLeft = stacked ? leading + websiteWidth : versionLeft + versionWidth + gap;
            author.layout(authorLeft, y, right - left, y + height);
        }
    }
    /**
     * Button drawing its own text so it can shrink and report its ink bounds.
     */
    private final class FooterButton extends InkButton {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Rect caps = new Rect();
        private final Rect textBounds = new Rect();
        private final RectF displayedInk = new RectF();

        FooterButton(Context context) { super(context); }

        /**
         * Feedback follows drawn ink, or null before the first draw.
         */
        @Override public RectF feedbackBounds() {
            return displayedInk.isEmpty() ? null : new RectF(displayedInk);
        }

        /**
         * Baseline centres a capital H vertically.
         */
        @Override public int getBaseline() {
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.setTextSize(metrics.content(12) * getResources().getDisplayMetrics().scaledDensity);
            ink.getTextBounds("H", 0, 1, caps);
            return Math.round(getHeight() * .5f - caps.exactCenterY());
        }

        /**
         * Draws the icon and label, scaling text to fit.
         */
        @Override protected void onDraw(Canvas canvas) {
            String label = getText().toString();
            int baseline = getBaseline();
            ink.set(getPaint());
            ink.setTypeface(getTypeface());
            ink.setColor(getCurrentTextColor());
            Drawable icon = getCompoundDrawables()[0];
            // Leaves room for the icon and its padding.
            int gap = icon == null ? 0 : icon.getBounds().width() + getCompoundDrawablePadding();
            float available = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - gap);
            float measured = ink.measureText(label);
            float size = ink.getTextSize();
            // Shrinks text in proportion when too wide.
            if (measured > available) {
                ink.setTextSize(size * available / measured);
            }
            ink.getTextBounds(label, 0, label.length(), textBounds);
            // START and END reduce to LEFT and RIGHT under the mask.
            int align = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            float x = align == Gravity.LEFT ? getPaddingLeft() + gap
                    : align == Gravity.RIGHT ? getWidth() - getPaddingRight() - textBounds.width()
                    : (getWidth() - textBounds.width()) * .5f;
            // With an icon, the glyph is drawn at the left padding in the text colour.
            if (icon != null) {
                ink.getTextBounds("H", 0, 1, caps);
                baseline = Math.round(getHeight() * .5f - caps.exactCenterY());
                if (icon instanceof AccountActionGlyph) {
                    ((AccountActionGlyph) icon).ink(getCurrentTextColor());
                }
                int save = canvas.save();
                canvas.translate(getPaddingLeft(),
                        (getHeight() - icon.getBounds().height()) * .5f);
                icon.draw(canvas);
                canvas.restoreToCount(save);
            }
            // Records ink bounds, including the icon, for feedback.
            displayedInk.set(x, baseline + textBounds.top, x + textBounds.width(),
                    baseline + textBounds.bottom);
            if (icon != null) {
                displayedInk.union(getPaddingLeft(), (getHeight()
                        - icon.getBounds().height()) * .5f, getPaddingLeft()
                        + icon.getBounds().width(), (getHeight()
                        + icon.getBounds().height()) * .5f);
            }
            canvas.drawText(label, x - textBounds.left, baseline, ink);
        }
    }
    /**
     * Exit arrow or padlock drawn on a 24-unit grid.
     */
    private static final class AccountActionGlyph extends Drawable {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean exit;

        AccountActionGlyph(boolean exit) {
            this.exit = exit;
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.7f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Sets the stroke colour before drawing.
         */
        void ink(int color) { pen.setColor(color); }

        /**
         * Scales the grid to the bounds.
         */
        @Override public void draw(Canvas canvas) {
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // Exit: bracket and arrow.
            if (exit) {
                Path path = new Path();
                path.moveTo(11, 3); path.lineTo(4, 3); path.lineTo(4, 21); path.lineTo(11, 21);
                canvas.drawPath(path, pen);
                canvas.drawLine(10, 12, 21, 12, pen);
                path.reset(); path.moveTo(17, 8); path.lineTo(21, 12); path.lineTo(17, 16);
                canvas.drawPath(path, pen);
            } else {
                // Padlock: body, shackle and keyhole.
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, pen);
                canvas.drawArc(8, 3, 16, 14, 180, 180, false, pen);
                canvas.drawLine(8, 8.5f, 8, 10, pen);
                canvas.drawLine(16, 8.5f, 16, 10, pen);
                canvas.drawCircle(12, 14.5f, .8f, pen);
                canvas.drawLine(12, 15.5f, 12, 17, pen);
            }
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); invalidateSelf(); }

        @Override public void setColorFilter(ColorFilter filter) {
            pen.setColorFilter(filter); invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    /**
     * Phone or tablet outline on a 24 by 32 grid.
     */
    private static final class DeviceGlyph extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean tablet;

        DeviceGlyph(boolean tablet) {
            this.tablet = tablet;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xffaebbb2);
        }

        /**
         * Scales uniformly and centres.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            final float glyphWidth = 24f;
            final float glyphHeight = 32f;
            // The smaller ratio keeps the shape's proportions.
            float scale = Math.min(bounds.width() / glyphWidth, bounds.height() / glyphHeight);
            int save = canvas.save();
            canvas.translate(bounds.exactCenterX() - glyphWidth * scale / 2f,
                    bounds.exactCenterY() - glyphHeight * scale / 2f);
            canvas.scale(scale, scale);
            paint.setStrokeWidth(1.4f);
            // Tablets are drawn wider.
            float left = tablet ? 1.5f : 4.5f;
            float right = tablet ? 22.5f : 19.5f;
            canvas.drawRoundRect(left, 2, right, 30, 2, 2, paint);
            canvas.drawLine(9.5f, 5, 14.5f, 5, paint);
            canvas.drawLine(10.5f, 27, 13.5f, 27, paint);
            canvas.restoreToCount(save);
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
    }
}
