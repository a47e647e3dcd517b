package club.nordalin.snooker;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final String origin;
    private final LandscapeMetrics metrics;
    private final LinearLayout tabs;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final TextView message;
    private final ArrayList<View> actions = new ArrayList<>();
    private final ArrayList<EditText> secrets = new ArrayList<>();
    private SyncStore.AccountProfile profile;
    private SyncStore.AccountChallenge challenge;
    private AccountServices.RecoveryChallenge recovery;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private EditText newPassword;
    private EditText code;
    private Button submit;
    private Button resend;
    private TextView codeLifetime;
    private TextView formError;
    private TextView passwordRules;
    private LinearLayout accountColumns;
    private LinearLayout balancedPanel;
    private FrameLayout profilePreviewBox;
    private ProOffersView proPanel;
    private ProfileHelpView helpView;
    private AccountKeyboardView accountKeyboard;
    private String codeLifetimePrefix = "";
    private String recoveryPasswordDraft = "";
    private String authOrigin = "";
    private String authEmail = "";
    private boolean passwordChange;
    private boolean passwordEntry;
    private boolean busy;
    private boolean editing;
    private boolean aboutDetail;
    /**
     * Redraws the code actions once a second and reschedules itself only while the view is
     * attached and a challenge or recovery is pending, so the loop stops on its own after detach
     * or once both are cleared.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            updateChallengeActions();
            if (isAttachedToWindow() && (challenge != null || recovery != null)) {
                postDelayed(this, 1000L);
            }
        }
    };

    private View aboutUpdateCheck;
    private TextView aboutUpdateStatus;
    private ProgressBar aboutUpdateProgress;
    private TextView aboutUpdateDetail;

    /** Updates the app-update status row from the updater snapshot. */
    public void updateAppUpdate(AppUpdater.Snapshot state) {
        if (aboutUpdateStatus == null || state == null) return;
        // The label follows the state in order READY, DOWNLOADING, CHECKING, VERIFYING, then the
        // availability of an update. An idle state with nothing available gives an empty label.
        boolean ready = "READY".equals(state.state);
        boolean checking = state.busy();
        boolean partial = state.partialAvailable();
        String label = ready ? "READY TO INSTALL  ›"
                : "DOWNLOADING".equals(state.state) ? "DOWNLOADING · " + state.progress + "%"
                : state.state.equals("CHECKING") ? "CHECKING…"
                : "VERIFYING".equals(state.state) ? "VERIFYING…"
                : !state.available() ? ""
                : "UPDATE AVAILABLE: " + state.release.versionName + "  ›";
        aboutUpdateStatus.setText(label);
        // INVISIBLE rather than GONE keeps the row height fixed when no status is shown.
        aboutUpdateStatus.setVisibility(label.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        aboutUpdateStatus.setTextColor(state.available() ? 0xff77bb91 : 0xffaebbb2);
        animateAboutCheck(checking);
        // Partial or active downloads show the size. Otherwise an error, then an available update,
        // decides the text.
        String size = "DOWNLOADING".equals(state.state) || partial ? state.downloadSizeText()
                : !state.error.isEmpty() ? "Could not check. Tap above to retry."
                : state.available() ? "Your matches and settings are kept."
                : "";
        aboutUpdateDetail.setText(size);
        aboutUpdateDetail.setVisibility(size.isEmpty() ? View.GONE : View.VISIBLE);
        if (aboutUpdateCheck != null) {
            // No new check is started while one is running or while the view is busy.
            aboutUpdateCheck.setEnabled(!checking && !busy);
            aboutUpdateCheck.setContentDescription(label + (size.isEmpty() ? "" : ". " + size));
        }
        if (aboutUpdateProgress != null) {
            aboutUpdateProgress.setVisibility(checking ? View.VISIBLE : View.INVISIBLE);
            // Only a download reports real percentages. Other busy states use the indeterminate
            // style.
            aboutUpdateProgress.setIndeterminate(!"DOWNLOADING".equals(state.state));
            aboutUpdateProgress.setProgress(state.progress);
        }
    }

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
            // Taps are ignored while the view is busy, and feedback plays only for accepted taps.
            if (!busy) {
                callback.choiceFeedback();
                tap.run();
            }
        });
        // Registered in actions, which is cleared when the body is rebuilt.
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
        // Only rows after the first get a top gap, so the list starts flush with its parent.
        if (parent.getChildCount() > 0) p.topMargin = u(5);
        parent.addView(row, p);
    }

    /** Shows the help panel, at least as tall as the visible scroll area. */
    private void showHelp() {
        body.setPadding(0, 0, 0, 0);
        helpView = new ProfileHelpView(getContext(), metrics, callback::previewFeedback);
        // The scroll view can report zero height before its first layout, so 288 units is the
        // minimum and fitHelp runs again after layout.
        body.addView(helpView, new LayoutParams(-1, Math.max(
                u(288), scroll.getHeight())));
        post(this::fitHelp);
    }

    /** Sizes the help or pro panel to the scroll view's inner height. */
    private void fitHelp() {
        // Does nothing until the scroll view has been laid out.
        if (scroll.getHeight() <= 0) return;
        View panel = helpView != null ? helpView
                : aboutDetail && proPanel != null && proPanel.getParent() == body
                ? proPanel : null;
        if (panel == null) return;
        int target = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        LayoutParams p = (LayoutParams) panel.getLayoutParams();
        // Skipping equal heights avoids a new layout request on every call.
        if (p.height == target) return;
        p.height = target;
        panel.setLayoutParams(p);
    }

    private void editPassword() {
        if (!busy && profile.emailCodeAvailable) renderPassword();
    }

    /** Opens the password change form when email codes are available. */
    private void renderPassword() {
        if (busy || profile == null || !profile.emailCodeAvailable) return;
        NavigationMotion.change(body, () -> renderNewPassword(true), false);
    }

    private void renderNewPassword(boolean change) {
        if (busy) return;
        MatchArchiveView.hideInput(this);
        clearSecrets();
        // Marks password entry and clears references to the previous form, so fields from the
        // replaced screen are not read or shown.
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
        addPasswordRules(newPassword);
        addFormError();
        gap(8);
        formActions("CONTINUE", () -> {
            String value = newPassword.getText().toString();
            // Does nothing until NewPasswordPolicy accepts the two entries as matching.
            if (!NewPasswordPolicy.confirmed(value, confirmPassword.getText().toString())) return;
            MatchArchiveView.hideInput(this);
            // A change goes straight to the callback. A reset keeps the draft and reuses a pending
            // recovery challenge, requesting one only when none exists.
            if (passwordChange) {
                setBusy(true);
                callback.changePassword(value);
            } else {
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
        // NEXT on the first field moves to the repeat field instead of closing the keyboard.
        newPassword.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_NEXT) {
                openInput(confirmPassword);
                return true;
            }
            return false;
        });
        confirmPassword.setOnEditorActionListener((v, action, event) -> {
            // DONE submits only while the button is enabled, so the keyboard cannot get round the
            // checks that enable it.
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

    private Button accountGlyphButton(String label, String glyph, int color,
                                      Runnable action) {
        SetupControls.CentredButton centred = new SetupControls.CentredButton(getContext());
        Button button = button(centred, "", false, action);
        centred.icon(glyph);
        centred.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        centred.setTextSize(metrics.content(18));
        centred.setContentDescription(label);
        // The first matching state wins: the negated attribute selects disabled buttons (grey),
        // and the empty state set matches every other case.
        centred.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xff676b70, color}));
        return button;
    }

    public void showChallenge(SyncStore.AccountChallenge value) {
        // A challenge is taken only when its origin matches this view's origin or the origin of
        // the current sign-in; others are dropped without changing the screen.
        if (value == null || (!TrustedOrigins.sameNode(origin, value.origin)
                && !TrustedOrigins.sameNode(authOrigin, value.origin))) return;
        // The same challenge id arriving again means a resend, which switches the text to "A new
        // code has been sent."
        boolean resentCode = challenge != null && challenge.id.equals(value.id);
        clearSecrets();
        MatchArchiveView.hideInput(this);
        challenge = value;
        passwordChange = false;
        passwordEntry = false;
        editing = true;
        busy = false;
        tabs.setVisibility(GONE);
        body.removeAllViews();
        accountColumns = null;
        accountKeyboard = null;
        actions.clear();
        secrets.clear();
        // Fields from the previous form are nulled so later null checks treat them as gone.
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
        TextView title = opticalLabel("PASSWORD_CHANGE".equals(value.purpose)
                ? "CONFIRM NEW PASSWORD" : "CHECK YOUR EMAIL", 20, 0xffefe7d1, true);
        title.setGravity(Gravity.CENTER);
        form.addView(title, new LayoutParams(-1, u(40)));
        // Prefers the address typed for this sign-in, then the profile's address, and only then
        // the masked address from the challenge.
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
        codeLifetimePrefix = "SENT".equals(value.deliveryStatus)
                ? "Enter the six-digit code from your email."
                : "Email was not sent. Tap RESEND to try again.";
        LinearLayout actionsRow = MatchArchiveView.row(getContext());
        actionsRow.setTag("account-code-actions");
        actionsRow.setGravity(Gravity.CENTER);
        actionsRow.addView(button("BACK", false, () -> {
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
        // Removing before posting keeps a single countdown loop when a new or resent challenge
        // replaces the current one.
        removeCallbacks(countdown);
        post(countdown);
        updateChallengeActions();
    }

    /** Sends the six-digit code while the challenge is sent and not expired. */
    private void verifyCurrentCode() {
        // Accepts exactly six ASCII digits, a challenge that has not yet expired and one whose
        // email was marked SENT; any other input returns without calling back.
        if (busy || challenge == null || code == null || !code.getText().toString().matches("[0-9]{6}")
                || challenge.expiresAtMs <= System.currentTimeMillis()
                || !"SENT".equals(challenge.deliveryStatus)) {
            // The error appears only for a wrong digit count, so an expired or unsent challenge is
            // refused without a message here.
            if (code != null && code.length() != 6) showError("Enter all six digits from your email");
            return;
        }
        String value = code.getText().toString();
        MatchArchiveView.hideInput(this);
        // Secret fields are wiped and the view marked busy before the callback, so a second tap or
        // keypad entry is ignored until the result arrives.
        clearSecrets();
        setBusy(true);
        callback.verify(challenge, value);
    }
}
