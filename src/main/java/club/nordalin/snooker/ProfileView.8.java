package club.nordalin.snooker;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final LandscapeMetrics metrics;
    private final TextView message;
    private final LinearLayout tabs;
    private final LinearLayout body;
    private final ArrayList<View> actions = new ArrayList<>();
    private final ArrayList<EditText> secrets = new ArrayList<>();
    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            updateChallengeActions();
            // Reschedules itself once a second only while the view is attached and a sign-in or
            // recovery code is pending; otherwise the loop ends.
            if (isAttachedToWindow() && (challenge != null || recovery != null)) postDelayed(this, 1000);
        }
    };
    private EditText email;
    private EditText name;
    private EditText registrationName;
    private EditText password;
    private EditText code;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button submit;
    private Button resend;
    private TextView formError;
    private TextView passwordRules;
    private TextView identity;
    private TextView headerPlan;
    private TextView accountPlan;
    private TextView accountExpiry;
    private LinearLayout accountEntitlement;
    private AccountEmailLine accountEmailLine;
    private ProgressBar connectingProgress;
    private AccountKeyboardView accountKeyboard;
    private LinearLayout balancedPanel;
    private LinearLayout accountColumns;
    private TextView codeLifetime;
    private String codeLifetimePrefix = "";
    private String recoveryPasswordDraft = "";
    private String authEmail = "";
    private String authDisplayName = "";
    private SyncStore.AccountProfile profile;
    private SyncStore.AccountChallenge challenge;
    private AccountServices.RecoveryChallenge recovery;
    private final String origin;
    private boolean passwordChange;
    private boolean passwordEntry;
    private boolean registration;
    private boolean guestOptions;
    private boolean editing;
    private boolean editingTheme;
    private boolean aboutDetail;
    private boolean busy;
    private int tab;

    /** Shows the code entry for a password reset once a new password has been drafted. */
    public void showRecovery(AccountServices.RecoveryChallenge recovery) {
        if (recovery == null) return;
        challenge = null;
        this.recovery = recovery;
        authOrigin = recovery.origin;
        authEmail = recovery.email;
        busy = false;
        // Verification sends the drafted password with the code, so without a draft the user goes
        // back to the new-password form instead.
        if (recoveryPasswordDraft.isEmpty()) {
            renderNewPassword(false);
            return;
        }
        // Every field reference from the previous form is dropped here, so setBusy, updateSubmit
        // and showError only ever touch views that are on screen.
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
        // updateChallengeActions rewrites this label as codeLifetimePrefix plus a countdown line,
        // replacing the text set above. The prefix must stay the label's first line.
        codeLifetime = instruction;
        codeLifetimePrefix = "If this email has an account, a code will arrive.";

        LinearLayout buttons = MatchArchiveView.row(getContext());
        buttons.setTag("account-code-actions");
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
        // Removing first keeps a single countdown loop; posting again without this would leave two
        // loops ticking.
        removeCallbacks(countdown);
        post(countdown);
        updateChallengeActions();
    }

    private void verifyRecoveryCode() {
        // Repeats the enabled-state checks because the keyboard's done key calls this directly,
        // whatever state the VERIFY button is in.
        if (busy || recovery == null || code == null
                || !code.getText().toString().matches("[0-9]{6}")
                || recovery.expiresAtMs <= System.currentTimeMillis()
                || !NewPasswordPolicy.valid(recoveryPasswordDraft)) return;
        String value = code.getText().toString();
        setBusy(true);
        callback.verifyRecovery(recovery, value, recoveryPasswordDraft);
    }

    public void recoveryComplete() {
        // The address is read before recovery is cleared so the rebuilt sign-in form can be
        // prefilled with it.
        String address = recovery == null ? "" : recovery.email;
        clearSecrets();
        recovery = null;
        challenge = null;
        passwordChange = passwordEntry = editing = registration = false;
        busy = false;
        tabs.setVisibility(VISIBLE);
        // render rebuilds the form, so the email must be set after it, on the new field.
        render();
        if (email != null) email.setText(address);
        showMessage("Password changed.");
    }

    private AccountServices.Device[] recordedDevices;
    private String devicesError = "";
    private Button allDevices;
    private String devicesOrigin;
    private boolean devicesLoading;
    private boolean otherDevicesAvailable;

    public void showDevices(AccountServices.Device[] devices, String origin) {
        // Device lists from a server other than the one last asked are ignored, so a late reply
        // cannot replace the current list.
        if (!TrustedOrigins.sameNode(devicesOrigin, origin)) return;
        // Cloned so later changes to the caller's array do not alter what is shown. A null list is
        // shown as empty.
        recordedDevices = devices == null ? new AccountServices.Device[0] : devices.clone();
        devicesError = "";
        devicesLoading = false;
        renderAboutDevices();
    }

    private void updateChallengeActions() {
        if (passwordEntry) { updateSubmit(); return; }
        if (challenge == null && recovery == null) return;
        long now = System.currentTimeMillis();
        long expiry = recovery == null ? challenge.expiresAtMs : recovery.expiresAtMs;
        long resendAfter = recovery == null ? challenge.resendAfterMs : recovery.resendAfterMs;
        if (codeLifetime != null) {
            // Rounds the remaining time up to whole seconds, so 61,200 ms left shows "1:02" and 1
            // ms left still shows "0:01". Math.max turns a past expiry into 0, which selects the
            // expired text.
            long lifetime = Math.max(0, (expiry - now + 999) / 1000);
            codeLifetime.setText(codeLifetimePrefix + "\n" + (lifetime > 0
                    ? String.format(Locale.UK, "Code expires in %d:%02d", lifetime / 60, lifetime % 60)
                    : "Code expired. Request a new code."));
        }
        // A sign-in challenge is verifiable only once its delivery status is "SENT". A recovery
        // needs the drafted password to pass NewPasswordPolicy.
        boolean ready = code != null && code.getText().toString().matches("[0-9]{6}")
                && (recovery == null ? "SENT".equals(challenge.deliveryStatus)
                : NewPasswordPolicy.valid(recoveryPasswordDraft));
        if (submit != null) submit.setEnabled(!busy && expiry > now && ready);
        if (accountKeyboard != null) accountKeyboard.codeReady(!busy && expiry > now && ready);
        if (resend != null) {
            // Same round-up as the lifetime, so RESEND re-enables only once the wait reaches
            // exactly 0, never while a fraction of a second remains.
            long wait = Math.max(0, (resendAfter - now + 999) / 1000);
            resend.setText(wait > 0 ? "RESEND · " + wait + "s" : "RESEND");
            resend.setEnabled(!busy && wait == 0);
        }
        // Skipped while busy so an in-flight request's connecting state is not overwritten.
        if (expiry <= now && !busy) showError("Code expired. Request a new code.");
    }

    private void submitAuth() {
        if (busy || email == null || password == null) return;
        String value = email.getText().toString().trim();
        String value2 = password.getText().toString();
        if (!AccountServices.validEmail(value)) { email.setError("Enter a valid email address"); email.requestFocus(); return; }
        // Registration must meet the full password policy; sign-in only rejects an empty password.
        if (registration ? !NewPasswordPolicy.valid(value2) : value2.isEmpty()) {
            showError(registration ? "6–256 characters · a letter · a number · a symbol" : "Enter your password");
            password.requestFocus();
            return;
        }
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
        // Values are already copied into locals, so the secret fields can be cleared before the
        // request is sent.
        clearSecrets();
        setBusy(true);
        callback.authenticate(authOrigin, value, value2, registration, null);
    }

    public void restoreAuthEmail(String value) {
        // An address already bound to the account takes precedence over the one supplied. Null
        // becomes empty.
        authEmail = !boundEmail().isEmpty() ? boundEmail() : value == null ? "" : value;
        if (email != null) email.setText(authEmail);
    }

    public void challengeEditing() {
        challenge = null;
        editing = false;
        busy = false;
        tabs.setVisibility(VISIBLE);
        // Leaving code entry stops the countdown.
        removeCallbacks(countdown);
        render();
    }

    private void updateSubmit() {
        if (passwordEntry) {
            refreshPasswordRules(newPassword);
            if (submit != null) submit.setEnabled(!busy && newPassword != null
                    && confirmPassword != null
                    && NewPasswordPolicy.confirmed(newPassword.getText().toString(),
                    confirmPassword.getText().toString()));
            return;
        }
        if (challenge != null || recovery != null) {
            updateChallengeActions();
            return;
        }
        refreshPasswordRules(newPassword != null ? newPassword : password);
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

    static boolean validDisplayName(String value) {
        return DisplayNamePolicy.valid(value);
    }

    private static InputFilter displayNameFilter() {
        // Caps display names at 32 code points, not chars, so emoji and other surrogate pairs
        // count once and are never split. Any insertion containing an ISO control character is
        // dropped whole.
        return (source, start, end, dest, dstart, dend) -> {
            String inserted = source.subSequence(start, end).toString();
            if (inserted.codePoints().anyMatch(Character::isISOControl)) return "";
            // Counts the code points that survive the edit, i.e. those outside the replaced range
            // dstart..dend.
            int kept = dest.toString().codePointCount(0, dstart)
                    + dest.toString().codePointCount(dend, dest.length());
            int allowed = 32 - kept;
            // Returning null accepts the insertion unchanged. Otherwise it is cut to fit: with 30
            // code points kept and "abcd" inserted, allowed is 2 and only "ab" goes in.
            if (inserted.codePointCount(0, inserted.length()) <= allowed) return null;
            return allowed > 0
                    ? inserted.substring(0, inserted.offsetByCodePoints(0, allowed))
                    : "";
        };
    }

    public void serverSwitchStarted(String origin) {
        setBusy(true);
        if (serverPicker != null) serverPicker.setConnectingOrigin(origin);
        if (devicePicker != null) devicePicker.setConnectingOrigin(origin);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        // The pickers show the connecting origin only while busy.
        if (!busy) {
            if (serverPicker != null) serverPicker.setConnectingOrigin(null);
            if (devicePicker != null) devicePicker.setConnectingOrigin(null);
        }
        for (View v : actions) {
            // Views tagged "requires-email" stay disabled unless the profile offers email codes
            // and its account security version is at least 1.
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
        // Names the server being contacted: the pending challenge first, then the recovery, then
        // the sign-in origin while signed out, else this view's origin.
        String connectingOrigin = challenge != null ? challenge.origin
                : recovery != null ? recovery.origin
                : !signedIn() && !authOrigin.isEmpty() ? authOrigin : origin;
        message.setText(busy ? "Connecting to " + serverLabel(connectingOrigin) + "…" : "");
        message.setVisibility(INVISIBLE);
        message.setTextColor(-5325902);
        updateSubmit();
        // Only tab 0 outside the about detail shows the update row and the all-devices button.
        if (tab == 0 && !aboutDetail) {
            updateAppUpdate(callback.updateSnapshot());
            if (allDevices != null) allDevices.setEnabled(!busy && otherDevicesAvailable);
        }
    }

    /**
     * Chooses the field the error is about by keywords. For example, "Passwords do not match" goes
     * to the confirm field when it exists, and any other password error goes to the new or current
     * password.
     */
    public void showError(String value) {
        if (value == null) value = "Account request unavailable";
        String lower = value.toLowerCase(Locale.ROOT);
        EditText target = null;
        if (lower.contains("password")) {
            if (lower.contains("match") && confirmPassword != null) target = confirmPassword;
            else target = newPassword != null ? newPassword : password;
        } else if (lower.contains("code") && code != null) {
            target = code;
        } else if (lower.contains("email") && email != null) {
            target = email;
        }
        // Signed out with no matching field, the password field takes the error.
        if (target == null && !signedIn()) target = password;
        if (target != null) {
            target.setCursorVisible(true);
            if (target.hasFocus()) target.setSelection(target.length());
        }
        // The inline form error wins, then a field error, then the message line if it has space;
        // with no space the text goes through showMessage.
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
        // A message height of 0 marks screens without a message line; showError and showMessage
        // test this height to choose the AppNotice path.
        int space = forms ? u(30) : 0;
        if (parameters.height != space) {
            parameters.height = space;
            message.setLayoutParams(parameters);
        }
        message.setVisibility(INVISIBLE);
    }

    public void showMessage(String value) {
        // With no message line, or on the signed-in tab 1 outside theme editing, text is shown
        // through AppNotice rather than inline.
        if (message.getLayoutParams().height == 0 || signedIn() && tab == 1 && !editingTheme) {
            message.setVisibility(INVISIBLE);
            if (value != null && !value.isEmpty()) AppNotice.show(getContext(), value);
            return;
        }
        message.setVisibility(value == null || value.isEmpty() ? INVISIBLE : VISIBLE);
        message.setText(value == null ? "" : value);
        message.setTextColor(-5325902);
    }

    public void updateProfile(SyncStore.AccountProfile value) {
        profile = value;
        if (identity != null && profile != null) identity.setText(displayName().isEmpty() ? "ADD DISPLAY NAME"
                : displayName().toUpperCase(Locale.ROOT));
        renderPlan();
        // The stored name does not overwrite the field while the user is editing, a request is
        // running or the code keyboard is showing.
        if (name != null && !editing && !busy && accountKeyboard == null) setNameDraft(displayName());
    }

    private void setNameDraft(String value) {
        // The length filter is lifted while the draft is set from code, so a stored name is shown
        // in full, then the original filters are restored.
        InputFilter[] filters = name.getFilters();
        name.setFilters(new InputFilter[0]);
        name.setText(value);
        name.setFilters(filters);
    }

    private void renderHeaderPlan() {
        if (headerPlan == null) return;
        PlanPolicy policy = currentPlan();
        // The header badge is hidden when signed out without guest options, and on paid plans.
        if (!signedIn() && !guestOptions) { headerPlan.setVisibility(GONE); return; }
        headerPlan.setText("TRY PRO!");
        headerPlan.setTextColor(BrandLockupView.planColour(policy));
        headerPlan.setContentDescription(policy.paid ? policy.tier + " active" : "Explore PRO");
        headerPlan.setClickable(!policy.paid);
        headerPlan.setFocusable(!policy.paid);
        headerPlan.setVisibility(policy.paid ? GONE : VISIBLE);
    }

    private void renderPlan() {
        PlanPolicy policy = currentPlan();
        boolean paid = policy.paid;
        renderHeaderPlan();
        if (accountEntitlement != null) accountEntitlement.setVisibility(paid ? VISIBLE : GONE);
        if (accountEmailLine != null) {
            LayoutParams email = (LayoutParams) accountEmailLine.getLayoutParams();
            // On tablets the email line sits closer when the entitlement row is visible.
            int margin = u(metrics.tablet ? (paid ? 6 : 10) : 0);
            if (email.topMargin != margin) {
                email.topMargin = margin;
                accountEmailLine.setLayoutParams(email);
            }
        }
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
            if (paid && profile.proExpiresAtMs > 0) {
                // Formatted in UTC so the expiry day is the same whatever the device time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.UK);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = (paid ? "ACTIVE UNTIL " : "ENDED ") + format.format(new Date(profile.proExpiresAtMs));
            }
            accountExpiry.setText(date);
            accountExpiry.setVisibility(date.isEmpty() ? GONE : VISIBLE);
        }
    }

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

    private boolean active;
    private CloudSync.SyncStatus sync;
    private String detail = "", check = "", checkError = "";
    private ServerPickerView serverPicker;
    private ServerPickerView devicePicker;
    private String authOrigin = "";
}
