package club.nordalin.snooker;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

public final class ProfileView extends LinearLayout {
    private final Callback callback;
    private final boolean previewOnly;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final String origin;
    private SyncStore.AccountProfile profile;
    private SyncStore.AccountChallenge challenge;
    private AccountServices.RecoveryChallenge recovery;
    private CloudSync.SyncStatus sync;
    private boolean active;
    private boolean busy;
    private boolean passwordEntry;
    private String recoveryPasswordDraft = "";
    private EditText name, email, code;
    private boolean editing;
    private boolean inputWasEditing;
    private TextView identity;
    private BrandLockupView identityBrand;
    private TextView connection;
    private TextView connectionDetail;
    private ImageView accountConnection;
    private ServerPickerView serverPicker;

    private ServerPickerView devicePicker;
    private AccountKeyboardView accountKeyboard;
    private Dialog previewDialog;
    private ClubDialog colorCodeDialog;
    private ClubDialog pointerDialog;
    private ScoreboardStylePreview retainedPreview;
    private String checkError = "";
    private String check = "";
    private final LandscapeMetrics metrics;

    /**
     * Both pickers get the same origin and state. When sync is null the view's own origin is used.
     */
    private void renderConnection() {
        accountSync(sync);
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
        if (connection == null) return;
        connection.setText(accountLabel);
        // Green while online or syncing; otherwise the colour follows the connection state.
        connection.setTextColor(online || loading ? 0xFF77BB91 : ApiStatusPresentation.colour(AccountConnectionState.connectionState(
                check, sync == null ? null : sync.state)));
        connection.setContentDescription(serverLabel(origin) + " · " + known);
        if (connectionDetail != null) {
            // Detail priority: offline, then checking, then pending changes, then history loading,
            // then needs attention. If none applies, an inactive server shows the other-server
            // note and an active one shows an empty line.
            String detail = active ? "" : "Another server is selected on this device";
            if (known.startsWith("OFFLINE")) {
                detail = "Retrying automatically";
            } else if ("CHECKING".equals(check)) {
                detail = "Checking your connection…";
            } else if (sync != null) {
                // Actions and preferences count together: 1 gives "1 change waiting to sync", 3
                // gives "3 changes waiting to sync".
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
     * Returns empty for no profile, a blank name, or a name equal to the email ignoring case, so
     * an address is never shown as a name.
     */
    private String displayName() {
        if (profile == null) return "";
        String value = profile.displayName == null ? "" : profile.displayName.trim();
        return value.isEmpty() || value.equalsIgnoreCase(profile.email) ? "" : value;
    }

    private void clearVisibleSecrets() {
        for (EditText secret : secrets) secret.setText("");
        if (accountKeyboard != null) accountKeyboard.clear();
    }

    /**
     * Also drops the recovery password draft, which clearVisibleSecrets leaves alone.
     */
    public void clearSecrets() {
        recoveryPasswordDraft = "";
        clearVisibleSecrets();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a repeated attach from queuing the runnable twice.
        removeCallbacks(devicePulse);
        postDelayed(devicePulse, 15_000);
        // The countdown restarts only when a challenge or recovery is still pending.
        if (challenge != null || recovery != null) {
            removeCallbacks(countdown);
            post(countdown);
        }
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(devicePulse);
        stopAboutPulse();
        if (previewDialog != null) previewDialog.dismiss();
        if (colorCodeDialog != null) colorCodeDialog.dismiss();
        if (pointerDialog != null) pointerDialog.dismiss();
        releasePreview();
        if (retainedPreview != null) {
            retainedPreview.release();
            retainedPreview = null;
        }
        removeCallbacks(countdown);
        // Secrets are wiped on every detach, together with dialogs, previews and the countdown.
        clearSecrets();
        super.onDetachedFromWindow();
    }

    private final ArrayList<View> actions = new ArrayList<>();
    private final ArrayList<EditText> secrets = new ArrayList<>();
    private final IdentityHashMap<View, Integer> inputVisibility = new IdentityHashMap<>();
    /**
     * Reposts itself every second while attached and a challenge or recovery exists, and stops
     * once neither is true.
     */
    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            updateChallengeActions();
            if (isAttachedToWindow() && (challenge != null || recovery != null)) postDelayed(this, 1000);
        }
    };

    private LinearLayout panel() {
        LinearLayout box = MatchArchiveView.column(getContext());
        box.setPadding(u(14), u(10), u(14), u(10));
        box.setBackground(MatchArchiveView.surface(getContext(), 0xFF141918));
        return box;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = MatchArchiveView.text(getContext(), text, metrics.content(size), color, bold);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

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

    private void fit(TextView view, int minimum, int maximum) {
        view.setSingleLine(true);
        view.setHorizontallyScrolling(false);
        view.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.content(minimum), metrics.content(maximum), 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Replaces the listener set by button(): the click gives haptic-only feedback instead of
     * choiceFeedback, and clicks are ignored while busy.
     */
    private Button authSubmitButton(String label, Runnable action) {
        Button button = button(label, true, action);
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(ignored -> {
            if (busy) return;
            InterfaceSoundEvent.run("HAPTIC_ONLY",
                    callback::choiceFeedback);
            action.run();
        });
        return button;
    }

    private Button button(String label, boolean accent, Runnable action) {
        return button(new InkButton(getContext()), label, accent, action);
    }

    private Button button(Button button, String label, boolean accent, Runnable action) {
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(accent ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        // The disabled state comes first because the first matching state set wins; an empty set
        // matches everything.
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
        // Same ordering rule: disabled beats focused, and focused beats the default fill.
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
        // Every button goes into actions.
        actions.add(button);
        return button;
    }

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

    private LinearLayout field(String hint, EditText edit) {
        LinearLayout row = MatchArchiveView.column(getContext());
        TextView label = opticalLabel(hint, 13, 0xFFAEBBB2, true);
        label.setGravity(Gravity.CENTER);
        fit(label, 11, 13);
        row.addView(label, new LayoutParams(-1, u(24)));
        row.addView(edit, new LayoutParams(-1, u(44)));
        return row;
    }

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
        // Input is capped at 512 characters for passwords and 254 otherwise.
        edit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(password ? 512 : 254)});
        // Text is neither saved nor frozen nor offered to autofill, so typed credentials are not
        // restored after recreation.
        edit.setSaveEnabled(false);
        edit.setFreezesText(false);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused},
                MatchArchiveView.surface(getContext(), 0xFF070909, 0xFFAEBBB2));
        background.addState(new int[0],
                MatchArchiveView.surface(getContext(), 0xFF070909, 0xFF38423E));
        edit.setBackground(background);
        edit.setShowSoftInputOnFocus(true);
        edit.setCursorVisible(true);
        // setTextCursorDrawable exists only from API 29; older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xFFEFE7D1);
            cursor.setSize(u(2), Math.round(edit.getTextSize()));
            edit.setTextCursorDrawable(cursor);
        }
        edit.setOnFocusChangeListener((view, focused) -> {
            edit.setCursorVisible(focused);
            // The hint is hidden while focused. With no selection, the cursor goes to the end.
            edit.setHint(focused ? "" : hint);
            if (focused && edit.getSelectionStart() < 0) edit.setSelection(edit.length());
        });
        edit.setOnClickListener(ignored -> openInput(edit));
        // Password fields are tracked so clearSecrets can blank them.
        if (password) secrets.add(edit);
        return edit;
    }



    /**
     * Name and code open the in-panel AccountKeyboardView; any other field falls through to the
     * system soft keyboard below. Once boundEmail() is non-empty the email field ignores taps, and
     * nothing opens while busy or while a keyboard is already showing.
     */
    private void openInput(EditText input) {
        if (input == email && !boundEmail().isEmpty()) return;
        if (busy || accountKeyboard != null) return;
        callback.choiceFeedback();
        if (input == name || input == code) {
            MatchArchiveView.hideInput(this);
            inputWasEditing = editing;
            editing = true;
            AccountKeyboardView.Kind kind = input == code ? AccountKeyboardView.Kind.CODE
                    : input == email ? AccountKeyboardView.Kind.EMAIL
                    : secrets.contains(input) ? AccountKeyboardView.Kind.PASSWORD
                    : AccountKeyboardView.Kind.TEXT;
            // Each child's visibility is recorded before hiding, so closing restores what was
            // shown, not simply VISIBLE. Keys compare by identity, so views that are equal by
            // equals() stay separate.
            inputVisibility.clear();
            // Hide the panel while the keyboard is open; a pending challenge keeps its first two rows for the code.
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                inputVisibility.put(child, child.getVisibility());
                if (input != code || challenge == null || i > 1) child.setVisibility(View.GONE);
            }
            accountKeyboard = new AccountKeyboardView(getContext(),
                    input == name ? "Display name" : String.valueOf(input.getContentDescription()),
                    input.getText().toString(), kind,
                    value -> {
                // Reading and nulling accountKeyboard first makes a second completion of the same
                // keyboard a no-op.
                AccountKeyboardView keyboard = accountKeyboard;
                if (keyboard == null) return;
                accountKeyboard = null;
                // An unchanged name is not written back, so the field keeps its text and no save
                // is triggered.
                boolean nameUnchanged = input == name && value.equals(displayName());
                if (!nameUnchanged) input.setText(value);
                input.setSelection(input.length());
                keyboard.clear();
                body.removeView(keyboard);
                for (Map.Entry<View, Integer> state : inputVisibility.entrySet()) {
                    // Only views still inside body get their old visibility back; anything removed
                    // while the keyboard was open is left alone.
                    if (state.getKey().getParent() == body) {
                        state.getKey().setVisibility(state.getValue());
                    }
                }
                inputVisibility.clear();
                editing = inputWasEditing;
                requestFocus();
                scroll.scrollTo(0, 0);
                updateSubmit();
                // An invalid name reverts the draft to the saved name and shows the limit. A
                // valid, different name updates the uppercase header at once and is passed to
                // saveName.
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
            // The keyboard editor takes the name field's filters, so its length limit matches the
            // field it fills.
            if (input == name) accountKeyboard.editor().setFilters(name.getFilters());
            body.addView(accountKeyboard, new LayoutParams(-1, -2));
            accountKeyboard.editor().requestFocus();
            scroll.scrollTo(0, 0);
            return;
        }
        input.setShowSoftInputOnFocus(true);
        input.requestFocus();
        input.setCursorVisible(true);
        if (input.getSelectionStart() < 0) input.setSelection(input.length());
        // Showing the IME is posted so it runs after focus settles. It is skipped if the field
        // lost focus or was detached meanwhile.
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
     * Returns false while a challenge is pending or a recovery is in progress without password
     * entry, so the keyboard cannot be dismissed there. Returns true only when it asked the
     * keyboard to finish.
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
     * Scales by the landscape metrics, then converts dp to pixels.
     */
    private int u(int value) {
        return MatchArchiveView.dp(getContext(), metrics.content(value));
    }

    public static String serverLabel(String origin) {
        String node = TrustedOrigins.node(origin);
        // "NL" maps to SERVER 1 and "RU" to SERVER 2; any other node gives API.
        return "NL".equals(node) ? "SERVER 1" : "RU".equals(node) ? "SERVER 2" : "API";
    }

    public void explainSignIn(String message, String email, String emailStatus) {
        // Restores the email only when signed out and not in preview mode.
        if (!signedIn() && !previewOnly) restoreAuthEmail(email);
    }

    /**
     * Case-insensitive; null is false. "MY TAB 7" matches on "TAB " with its space, while "TABLE"
     * does not match.
     */
    private static boolean isTabletName(String value) {
        String uppercase = value == null ? "" : value.toUpperCase(Locale.ROOT);
        return uppercase.contains("TABLET") || uppercase.contains("TAB ")
                || uppercase.startsWith("SM-X") || uppercase.startsWith("SM-T");
    }

    /** Lays out the email glyph and address so they line up with the identity brand's mark and title. */
    private final class AccountEmailLine extends ViewGroup {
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
         * The glyph's centre sits at 10/24 of its width: for a 48 px glyph that is 20 px. With no
         * brand, brandIcon equals that offset, so iconLeft is 0.
         */
        private void measureAxes(int width, int glyph) {
            int brandIcon = identityBrand == null
                    ? Math.round(glyph * 10f / 24f)
                    : brandOffset + identityBrand.markCentre();
            iconLeft = brandIcon - Math.round(glyph * 10f / 24f);
            int brandDivider = identityBrand == null
                    ? iconLeft + glyph + u(8)
                    : brandOffset + identityBrand.titleInkStart() - 1;
            // Address start is the brand divider minus the label's feedback inset, clamped to
            // 0..width.
            addressLeft = Math.min(width, Math.max(0,
                    brandDivider - address.feedbackInset()));
        }

        /**
         * This needs a laid-out width and a brand to measure against. Layout is requested only
         * when an axis moved, which stops a layout that keeps triggering itself.
         */
        void alignToLaidOutBrand() {
            if (identityBrand == null || getWidth() == 0) return;
            int oldIconLeft = iconLeft;
            int oldAddressLeft = addressLeft;
            brandOffset = leftWithinProfile(identityBrand) - leftWithinProfile(this);
            measureAxes(getWidth(), glyph.getMeasuredWidth());
            if (iconLeft != oldIconLeft || addressLeft != oldAddressLeft) requestLayout();
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // The glyph is square, at most u(34) and never taller than the row. The address takes
            // the width right of addressLeft at full height.
            int icon = Math.min(u(34), height);
            measureAxes(width, icon);
            int addressWidth = Math.max(0, width - addressLeft);
            glyph.measure(MeasureSpec.makeMeasureSpec(icon, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(icon, MeasureSpec.EXACTLY));
            address.measure(MeasureSpec.makeMeasureSpec(addressWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int icon = glyph.getMeasuredWidth();
            int layoutHeight = bottom - top;
            // Centres the glyph vertically; the address spans the full height up to the right
            // edge.
            int iconTop = (layoutHeight - icon) / 2;
            glyph.layout(iconLeft, iconTop, iconLeft + icon, iconTop + icon);
            address.layout(addressLeft, 0, right - left, layoutHeight);
        }
    }

}
