/*
 * Shows the home screen's account identity in one custom row holding the connection glyph, the
 * email or sign-in label, and a hidden OFFLINE label. A TRY PRO! plan label is also created here,
 * but it is handed to the caller through brandPlan rather than added to this layout. update
 * decides whether the profile counts as signed in for the given origin and sync status, then sets
 * the glyph, texts, visibility and accessibility descriptions. The align methods move the icon and
 * email by pixel offsets; alignIdentityWith derives those offsets from another view's centre.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AccountStatusView extends LinearLayout {
    private final TextView status;
    private final ImageView connection;
    private final IdentityEmailLabel email;
    private final HomeIdentityRow identityRow;
    /**
     * Runs on taps of either this view or the identity row.
     */
    private final Runnable open;

    public AccountStatusView(Context context, Runnable open) {
        this(context, open, null);
    }
    public AccountStatusView(Context context, Runnable profile,
                             Runnable legacyRefresh) {
        super(context);
        open = profile;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
        setPadding(0, 0, 0, 0);
        // The text sizes and dp values below are scaled through LandscapeMetrics.content.
        LandscapeMetrics metrics = LandscapeMetrics.from(context);

        status = new ClubStyle.OpticalTitle(context);
        status.setTextSize(metrics.content(12));
        status.setTypeface(ClubStyle.bold(context));
        status.setIncludeFontPadding(false);
        status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        status.setPadding(MatchArchiveView.dp(context, 9f), 0,
                MatchArchiveView.dp(context, 9f), 0);
        status.setSingleLine(true);
        status.setHorizontallyScrolling(false);
        // Shrinks the plan label from content(12) down to content(9) sp, in 1 sp steps, to keep it
        // on one line.
        status.setAutoSizeTextTypeUniformWithConfiguration(
                metrics.content(9), metrics.content(12),
                1, TypedValue.COMPLEX_UNIT_SP);
        status.setTag("home-brand-plan");
        // Stays hidden until update decides whether to show it.
        status.setVisibility(INVISIBLE);

        connection = new ImageView(context);
        connection.setImageDrawable(
                new AccountConnectionGlyph(false));
        connection.setScaleType(ImageView.ScaleType.FIT_CENTER);
        connection.setTag("home-account-connection");

        email = new IdentityEmailLabel(
                context, metrics.content(metrics.tablet ? 22 : 18));
        email.setTag("home-account-email");
        email.setFocusable(false); email.setClickable(false);
        email.setLongClickable(false);
        // The email starts at dp(content(68)) and the icon is centred at dp(content(36)) until an
        // align call moves them.
        identityRow = new HomeIdentityRow(context, email, connection,
                MatchArchiveView.dp(context, metrics.content(68)),
                MatchArchiveView.dp(context, metrics.content(36)));
        identityRow.setFocusable(true);
        identityRow.setForeground(ProfilePressFeedback.surface(context));
        identityRow.setOnClickListener(v -> open.run());
        // Both listeners run the same callback; the row intercepts all touches, so its children
        // never handle clicks.
        setOnClickListener(v -> open.run());
        LinearLayout.LayoutParams identity = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                MatchArchiveView.dp(context, metrics.content(40)));
        addView(identityRow, identity);
    }

    View brandPlan() { return status; }

    void alignPlanBaseline() {
        // For guests, OpticalBaseline aligns the plan label to the email label; when signed in,
        // any earlier vertical shift is reset to 0.
        if (identityRow.guest) {
            OpticalBaseline.align(status, email);
        } else status.setTranslationY(0f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Realigns after every layout pass so the plan label follows the email label's final
        // position.
        alignPlanBaseline();
    }

    boolean signedIn() { return !identityRow.guest; }

    void alignEmailTo(int emailLeft) {
        // Keeps the current icon centre and moves only the email.
        identityRow.alignTo(emailLeft, identityRow.iconCentre);
    }

    void alignIdentityTo(int emailLeft, int iconCentre) {
        identityRow.alignTo(emailLeft, iconCentre);
    }

    boolean alignIdentityWith(ViewGroup owner, View brand) {
        // There is nothing to align for guests or before both views have a width; returns false
        // without changing the row.
        if (identityRow.guest || identityRow.getWidth() == 0
                || brand.getWidth() == 0) return false;
        Rect brandBounds = new Rect(0, 0, brand.getWidth(), brand.getHeight());
        Rect rowBounds = new Rect(
                0, 0, identityRow.getWidth(), identityRow.getHeight());
        owner.offsetDescendantRectToMyCoords(brand, brandBounds);
        owner.offsetDescendantRectToMyCoords(identityRow, rowBounds);
        // Maps both views into owner coordinates so the brand's horizontal centre can be expressed
        // relative to the row. Example: a brand centre at x 240 and a row left of 200 give
        // iconCentre 40; with a 32 px glyph and a scaled gap of 12 px, the email starts at 40 + 16
        // + 12 = 68.
        int iconCentre = Math.round(brandBounds.exactCenterX() - rowBounds.left);
        int emailLeft = iconCentre + connection.getMeasuredWidth() / 2
                + MatchArchiveView.dp(getContext(),
                        LandscapeMetrics.from(getContext()).content(12));
        // Returns whether the row actually moved, since alignTo skips unchanged values.
        return identityRow.alignTo(emailLeft, iconCentre);
    }

    public void updateRemote(boolean remoteActivity, Runnable ignored) {
    }

    public void update(SyncStore.AccountProfile profile, String origin,
                       String connectionState) {
        update(profile, origin, connectionState, null);
    }

    public void update(SyncStore.AccountProfile profile, String origin,
                       String connectionState, CloudSync.SyncStatus sync) {
        // Counts as signed in only when the profile is for this origin, is signed in and
        // unexpired, and any sync status agrees; origin must not be null because equals is called
        // on it.
        boolean signedIn = profile != null
                && origin.equals(profile.origin)
                && profile.signedIn
                && !profile.isExpired()
                && (sync == null || sync.signedIn);
        String syncState = sync == null ? null : sync.state;
        boolean online = AccountPresencePresentation.online(
                signedIn, connectionState, syncState);
        boolean busy = AccountConnectionState.busy(
                signedIn, connectionState, syncState,
                sync != null && sync.historyLoading);
        identityRow.guest(!signedIn);
        AccountConnectionGlyph.bind(connection, online, busy);
        connection.setContentDescription(
                busy ? "Account syncing. Loading account history."
                : online ? "Account online"
                : "Account offline");

        if (signedIn) {
            // Paid plans hide the plan label and make it unclickable; free plans show TRY PRO! as
            // a tappable, focusable control.
            PlanPolicy plan = PlanPolicy.forProfile(profile);
            boolean paid = plan.paid;
            email.identity(profile.email);
            status.setText(paid ? "" : "TRY PRO!");
            status.setTextColor(0xFF77BB91);
            status.setContentDescription(paid ? null : "Explore PRO"); status.setClickable(!paid);
            status.setFocusable(!paid); status.setVisibility(
                    paid ? INVISIBLE : VISIBLE);
            identityRow.setContentDescription("Profile, "
                    + profile.email + ", "
                    + (online ? "online" : "offline")
                    + ", " + (paid ? plan.tier + " active" : "FREE"));
        } else {
            status.setText("TRY PRO!");
            status.setTextColor(0xFF77BB91);
            status.setContentDescription(
                    "Explore PRO. Sign in to activate.");
            status.setVisibility(VISIBLE);
            status.setClickable(true); status.setFocusable(true);
            email.identity("SIGN IN / CREATE ACCOUNT");
            identityRow.setContentDescription(
                    "Sign in or create an account.");
        }
    }
    static String connectionLabel(CloudSync.SyncStatus sync) {
        String state = sync == null ? null : sync.state;
        boolean history = sync != null && sync.historyLoading;
        // Builds the label from the sync state and history loading alone, passing null as the
        // first argument.
        return AccountConnectionState.label(
                null, state, history);
    }

    /**
     * Lays out its three children by hand from two offsets in row pixels: iconCentre for the glyph
     * and emailLeft for the text.
     */
    private static final class HomeIdentityRow extends ViewGroup {
        private final IdentityEmailLabel email;
        private final View connection;
        private final TextView offline;
        private boolean guest;
        private int emailLeft;
        private int iconCentre;

        HomeIdentityRow(Context context, IdentityEmailLabel email,
                View connection, int emailLeft, int iconCentre) {
            super(context);
            this.email = email;
            this.connection = connection;
            this.emailLeft = emailLeft;
            this.iconCentre = iconCentre;
            addView(connection);
            addView(email);
            offline = new ClubStyle.OpticalTitle(context);
            offline.setText("OFFLINE");
            offline.setTextColor(0xFF898D92);
            offline.setTextSize(LandscapeMetrics.from(context).content(9));
            offline.setTypeface(ClubStyle.regular(context));
            offline.setGravity(Gravity.CENTER);
            offline.setIncludeFontPadding(false);
            offline.setSingleLine(true);
            offline.setTag("home-account-offline");
            offline.setVisibility(GONE); addView(offline);
        }

        void guest(boolean guest) {
            // Records whether guest mode flipped, so a relayout is requested even when the height
            // is already right.
            boolean geometryChanged = this.guest != guest;
            this.guest = guest;
            email.compact(guest);
            connection.setVisibility(guest ? GONE : VISIBLE);
            offline.setVisibility(GONE);
            email.setGravity(
                    Gravity.CENTER_VERTICAL | (guest
                            ? Gravity.CENTER_HORIZONTAL : Gravity.START));
            // Needs layout params, so the row must already be attached to its parent, as the outer
            // constructor does before update can run.
            ViewGroup.LayoutParams lp = getLayoutParams();
            int height = MatchArchiveView.dp(getContext(), LandscapeMetrics.from(
                    getContext()).content(40));
            if (lp.height != height) {
                // setLayoutParams already requests a layout, so requestLayout is only called when
                // the height is unchanged but the mode flipped.
                lp.height = height; setLayoutParams(lp);
            } else if (geometryChanged) requestLayout();
        }

        private int textLeft(int width) {
            // Guests start at 0, so the centred label spans the row. Otherwise the start is
            // emailLeft minus the label's feedback inset, clamped between 0 and the width.
            // Example: emailLeft 100, inset 8 and width 300 give 92.
            return Math.min(width, guest ? 0 : Math.max(
                    0, emailLeft - email.feedbackInset()));
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Children never receive touches; the row's own click listener handles every tap.
            return true;
        }

        boolean alignTo(int left, int iconCentre) {
            // Negative lefts are clamped to 0; returns false and skips requestLayout when nothing
            // changes.
            int clamped = Math.max(0, left);
            if (clamped == emailLeft && iconCentre == this.iconCentre) return false;
            emailLeft = clamped; this.iconCentre = iconCentre; requestLayout(); return true;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            int left = textLeft(width);
            // The glyph is a square no taller than the row and at most dp(content(32)).
            int iconSize = Math.min(height, MatchArchiveView.dp(getContext(),
                    LandscapeMetrics.from(getContext()).content(32)));
            connection.measure(
                    MeasureSpec.makeMeasureSpec(
                            iconSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            iconSize, MeasureSpec.EXACTLY));
            email.measure(MeasureSpec.makeMeasureSpec(Math.max(
                            0, width - left), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // OFFLINE is measured with zero height, so it takes no space of its own.
            offline.measure(MeasureSpec.makeMeasureSpec(Math.max(
                            0, width - left), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) {
            int size = connection.getMeasuredWidth();
            int height = connection.getMeasuredHeight();
            // The icon is centred on iconCentre but never starts left of 0, and is centred
            // vertically on the email's height.
            int iconLeft = Math.max(0, iconCentre - size / 2);
            int iconTop = (email.getMeasuredHeight() - height) / 2;
            connection.layout(iconLeft, iconTop,
                    iconLeft + size, iconTop + height);
            int start = textLeft(right - left);
            int emailHeight = email.getMeasuredHeight();
            email.layout(start, 0, right - left, emailHeight);
            // Laid out below the email, in whatever height the row has left.
            offline.layout(start, emailHeight,
                    right - left, bottom - top);
        }
    }
}
