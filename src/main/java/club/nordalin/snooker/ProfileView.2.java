package club.nordalin.snooker;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final String origin;
    private final LandscapeMetrics metrics;
    private final LinearLayout tabs;
    private final LinearLayout body;
    private final FrameLayout identityHeading;
    private SyncStore.AccountProfile profile;
    private int tab;
    private boolean busy;
    private BrandLockupView identityBrand;
    // Signed-in state at the time the identity heading was last rebuilt.
    private boolean identitySignedIn;
    private boolean guestOptions;
    private View aboutBrand;
    private boolean registration;
    private String authOrigin = "";
    private String authEmail = "";
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private EditText name;
    private Button forgotPassword;
    private Button submit;
    private TextView formError;
    private TextView passwordRules;
    private LinearLayout authForm;
    private LinearLayout registrationFields;
    private AccountKeyboardView accountKeyboard;
    private TextView headerPlan;

    private void auth() {
        authOrigin = callback.linkingSecondary() ? origin : "https://203.0.113.1";
        LinearLayout form = MatchArchiveView.column(getContext());
        authForm = form;
        form.setTag("account-auth-form");
        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        formLp.gravity = Gravity.CENTER;
        body.addView(form, formLp);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setTag("auth-shared-credentials");
        // The email prefill takes the last email used in this flow first, then the profile email,
        // then empty.
        email = credential("Email", authEmail.isEmpty() ? profile == null ? "" : profile.email : authEmail, false);
        password = credential("Password", "", true);
        confirmPassword = credential("Repeat password", "", true);
        if (!boundEmail().isEmpty()) {
            // This app installation is already linked to one account: the email
            // is fixed and account creation is not offered.
            registration = false;
            authEmail = boundEmail();
            email.setText(authEmail);
            // Removing the key listener, focus and click handling makes the field read-only while
            // it still shows the linked email.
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
        // On a tablet the email has its own row, with password and repeat side by side below it.
        // Otherwise all three share one row with equal weights.
        if (metrics.tablet) {
            row.addView(field(
                            boundEmail().isEmpty() ? "EMAIL" : "LINKED EMAIL",
                            email),
                    new LinearLayout.LayoutParams(-1, u(68)));
            form.addView(row);
            LinearLayout secretRow = MatchArchiveView.row(getContext());
            secretRow.addView(field("PASSWORD", password), new LinearLayout.LayoutParams(0, u(68), 1));
            // The repeat field is wrapped so that the whole slot can be hidden (GONE) outside
            // registration.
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
        addPasswordRules(password);
        // Both views were first attached to body by their add helpers. Each must be removed before
        // being added to the form, since a view can have only one parent, and inside the form they
        // move with authForm during the mode transition.
        body.removeView(passwordRules);
        form.addView(passwordRules, new LinearLayout.LayoutParams(-1, u(30)));
        addFormError();
        body.removeView(formError);
        LinearLayout.LayoutParams errorLp = new LinearLayout.LayoutParams(-1, u(40));
        errorLp.topMargin = u(8);
        form.addView(formError, errorLp);
        LinearLayout authActions = MatchArchiveView.row(getContext());
        authActions.setTag("auth-submit-row");
        authActions.setGravity(Gravity.CENTER);
        // A reset needs a valid email first. The trimmed value is kept in authEmail for the
        // new-password screen.
        forgotPassword = button("RESET PASSWORD", false, () -> {
            String value = email.getText().toString().trim();
            if (!AccountServices.validEmail(value)) {
                showError("Enter your email address first");
                return;
            }
            authEmail = value;
            NavigationMotion.change(body, () -> renderNewPassword(false), false);
        });
        forgotPassword.setTextColor(-1054767);
        forgotPassword.setBackground(MatchArchiveView.surface(getContext(), -14933215));
        forgotPassword.setForeground(ProfilePressFeedback.fullSurface(getContext()));
        authActions.addView(forgotPassword, new LinearLayout.LayoutParams(u(184), u(46)));
        submit = authSubmitButton(registration ? "CREATE ACCOUNT" : "SIGN IN", this::submitAuth);
        submit.setTag("auth-submit");
        LinearLayout.LayoutParams submitLp = new LinearLayout.LayoutParams(u(184), u(46));
        submitLp.leftMargin = u(24);
        authActions.addView(submit, submitLp);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(-1, u(46));
        actionLp.topMargin = u(8); actionLp.bottomMargin = u(8);
        form.addView(authActions, actionLp);
        email.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        email.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                openInput(password);
                return true;
            }
            return false;
        });
        password.setOnEditorActionListener((v, actionId, event) -> {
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
        // Any edit in the three fields re-evaluates whether submit is enabled.
        email.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        password.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        confirmPassword.addTextChangedListener(MatchArchiveView.watcher(this::updateSubmit));
        // This runs last because it touches the registration fields, the rules, the reset button
        // and the submit button, which must all exist by now.
        refreshAuthMode();
        updateSubmit();
    }

    private void setRegistration(boolean activeRegistration) {
        // Asking for registration while an account is linked hands off to account switching
        // instead of showing the create form.
        if (activeRegistration && !boundEmail().isEmpty()) {
            callback.switchAccount();
            return;
        }
        // Ignored while busy, when the mode is unchanged, or before the auth form exists.
        if (busy || registration == activeRegistration || registrationFields == null) return;
        MatchArchiveView.hideInput(this);
        requestFocus();
        registration = activeRegistration;
        callback.form(activeRegistration);
        updateAuthTabs();
        NavigationMotion.change(authForm, () -> {
            if (formError != null) formError.setVisibility(INVISIBLE);
            // Leaving registration clears the repeat field so a stale value cannot count toward
            // Match or the submit state.
            if (!registration && confirmPassword != null) confirmPassword.setText("");
            refreshAuthMode();
            updateSubmit();
        }, !activeRegistration);
    }

    private void refreshAuthMode() {
        // Nothing to adjust until the auth form has been built.
        if (registrationFields == null) return;
        registrationFields.setVisibility(registration ? VISIBLE : GONE);
        passwordRules.setVisibility(registration ? VISIBLE : INVISIBLE);
        forgotPassword.setVisibility(registration || callback.linkingSecondary()
                ? GONE : VISIBLE);
        LinearLayout.LayoutParams submitParams = (LinearLayout.LayoutParams) submit.getLayoutParams();
        // With the reset button hidden, the submit button drops its left margin and sits alone in
        // the centred row.
        submitParams.leftMargin = registration || callback.linkingSecondary() ? 0
                : u(24);
        submit.setLayoutParams(submitParams);
        updateAuthTabs();
        // The password key is NEXT (on to the repeat field) in registration and DONE (submit)
        // otherwise. This matches the editor-action handling set up in auth().
        int finalAction = registration
                ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        password.setImeOptions(finalAction | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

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

    private void addPasswordRules(EditText target) {
        passwordRules = label("", 11, -5325902, false);
        passwordRules.setTag("password-requirements");
        passwordRules.setGravity(Gravity.CENTER);
        passwordRules.setMaxLines(2);
        body.addView(passwordRules, new LinearLayout.LayoutParams(-1, u(32)));
        target.addTextChangedListener(MatchArchiveView.watcher(() -> refreshPasswordRules(target)));
        refreshPasswordRules(target);
    }

    private void refreshPasswordRules(EditText target) {
        if (passwordRules == null || target == null) return;
        if (target == password && !registration && !boundEmail().isEmpty()) {
            // Signing in to a linked account does not show the new-password rules.
            passwordRules.setText("");
            return;
        }
        String text = target.getText().toString();
        // Labels pair with the ok entries by index, so both arrays must keep the same order.
        String[] labels = {"6–256", "Letter", "Number", "Symbol", "Match"};
        boolean repeated = confirmPassword != null && confirmPassword.length() > 0;
        boolean[] ok = {
                NewPasswordPolicy.length(text),
                NewPasswordPolicy.letter(text),
                NewPasswordPolicy.number(text),
                NewPasswordPolicy.symbol(text),
                !text.isEmpty() && repeated && text.contentEquals(confirmPassword.getText())
        };
        SpannableStringBuilder line = new SpannableStringBuilder();
        // Without a repeat field only the first four rules are shown, so Match is dropped.
        int rules = confirmPassword == null ? 4 : ok.length;
        for (int i = 0; i < rules; i++) {
            if (i > 0) line.append("   ·   ");
            int start = line.length();
            line.append(ok[i] ? "✓ " : "○ ").append(labels[i]);
            // Met rules use one colour. An unmet Match with text already in the repeat field takes
            // the form-error colour; an empty repeat field and the other unmet rules stay muted.
            // For example, password "abc" with repeat "ab" shows Match in the error colour.
            int color = ok[i] ? -8930415 : i == 4 && repeated
                    ? -3717558 : -5325902;
            line.setSpan(new ForegroundColorSpan(color), start, line.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        passwordRules.setText(line);
    }

    private void refreshIdentityHeading() {
        if (identityHeading == null) return;
        // Reuse the heading when it is already built for the same signed-in state. Only the plan
        // label needs refreshing; a change of sign-in state rebuilds everything.
        if (identityBrand != null && identityHeading.getChildCount() > 0
                && identitySignedIn == signedIn()) {
            // aboutBrand is only tracked when signed in on the first tab.
            if (signedIn() && tab == 0) aboutBrand = identityBrand;
            renderHeaderPlan();
            return;
        }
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
        headerPlan.setOnClickListener(view -> {
            // The plan badge does nothing while busy or when the current plan is already paid.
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
     * Returns the child's left edge in this view's coordinates by adding each ancestor's left
     * offset. For example, a child at 10 inside a parent at 30 gives 40. If the child is not
     * inside this view, the sum runs to the top of the hierarchy. Scroll positions are not
     * subtracted.
     */
    private int leftWithinProfile(View child) {
        int offset = 0;
        View current = child;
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
        brand.homeNavigation(() -> {
            if (busy) return;
            callback.choiceFeedback();
            callback.home();
        });
        return brand;
    }

    private void alignHeaderColumns() {
        // The heading's parent is the header box; it is made visible whenever the columns are
        // aligned.
        View headerBox = (View) identityHeading.getParent();
        headerBox.setVisibility(VISIBLE);
        identityHeading.setLayoutParams(new LinearLayout.LayoutParams(0,
                MatchArchiveView.dp(getContext(), metrics.headerHeight),
                metrics.tablet ? 1.2f : 1.1f));
        boolean guest = !signedIn() && guestOptions;
        // Guests get a fixed-width tab box; otherwise the tabs take the remaining weight.
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                guest ? u(172) : 0,
                u(metrics.tablet ? 44 : 36), guest ? 0 : 1);
        tabLp.gravity = Gravity.CENTER_VERTICAL;
        tabLp.leftMargin = MatchArchiveView.dp(getContext(), 12);
        tabs.setLayoutParams(tabLp);
        alignGuestNavigation();
    }

    private void alignGuestNavigation() {
        if (signedIn() || !guestOptions) return;
        LinearLayout.LayoutParams tabLp =
                (LinearLayout.LayoutParams) tabs.getLayoutParams();
        // Already zero: skip setLayoutParams to avoid an extra layout request.
        if (tabLp.rightMargin == 0) return;
        tabLp.rightMargin = 0;
        tabs.setLayoutParams(tabLp);
    }

    private View sectionHeader(String text) {
        LinearLayout header = MatchArchiveView.column(getContext());
        header.setBackgroundColor(-16777216);
        TextView label = opticalLabel(text, 13, -1054767, true);
        label.setGravity(Gravity.CENTER);
        header.addView(label, new LinearLayout.LayoutParams(-1, u(32)));
        return header;
    }

    private void rule(LinearLayout parent, int top, int bottom) {
        View line = new View(getContext());
        line.setBackgroundColor(-13090242);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, MatchArchiveView.dp(getContext(), 1));
        params.topMargin = u(top); params.bottomMargin = u(bottom);
        parent.addView(line, params);
    }

    private void options() {
        LinearLayout container = MatchArchiveView.column(getContext());
        container.setTag("profile-local-settings");
        // Use the host's settings view if it has one, else a button that opens settings.
        View settingsFragment = callback.localSettings();
        LinearLayout.LayoutParams fragmentParams;
        if (settingsFragment != null) {
            fragmentParams = new LinearLayout.LayoutParams(-1, -2);
        } else {
            settingsFragment = button("REFEREE & VIBRATION", false,
                    callback::settings);
            fragmentParams = new LinearLayout.LayoutParams(
                    -1, u(48));
        }
        container.addView(settingsFragment, fragmentParams);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(u(metrics.tablet ? 650 : 560), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = u(metrics.tablet ? 24 : 12);
        body.addView(container, lp);
        // Keep the settings column no wider than the body on every layout pass.
        container.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(body.getWidth(), u(
                    metrics.tablet ? 650 : 560));
            LinearLayout.LayoutParams current =
                    (LinearLayout.LayoutParams) container.getLayoutParams();
            if (width > 0 && current.width != width) {
                current.width = width;
                container.setLayoutParams(current);
            }
        });
    }

    private void fitDisplayName() {
        // Skip until the field has been laid out, since measuring against width 0 is meaningless.
        if (name == null || name.getWidth() <= 0) return;
        // An empty field is sized by its hint, so the placeholder fits too.
        String value = name.length() > 0 ? name.getText().toString() : String.valueOf(name.getHint());
        // Content sizes are in sp and are converted to pixels with the scaled density to match the
        // paint's units.
        float maximum = metrics.content(20) * getResources().getDisplayMetrics().scaledDensity;
        float minimum = metrics.content(12) * getResources().getDisplayMetrics().scaledDensity;
        // Measure with a copy so that trying the maximum size leaves the field's own paint
        // unchanged.
        Paint measure = new Paint(name.getPaint()); measure.setTextSize(maximum);
        float target = measure.measureText(value); float usable = Math.max(1, name.getWidth() - name.getPaddingLeft() - name.getPaddingRight());
        // Text size scales linearly with the space left over. For example, a name measuring 400 px
        // at the maximum size in a 300 px field gets 0.75 of the maximum, clamped to the minimum.
        float size = Math.max(minimum, Math.min(maximum, maximum * usable / Math.max(1f, target)));
        // The 0.1 px tolerance avoids resetting the same size, which would trigger another
        // relayout.
        if (Math.abs(name.getTextSize() - size) > .1f) name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Without the account keyboard, show the start of the name rather than wherever the cursor
        // left it.
        if (accountKeyboard == null) { name.setSelection(0); name.scrollTo(0, 0); }
    }
}
