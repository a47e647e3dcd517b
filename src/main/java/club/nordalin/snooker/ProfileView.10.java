package club.nordalin.snooker;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import org.json.JSONObject;

public final class ProfileView extends LinearLayout {
    public interface Callback {
        default String boundAccountEmail() {
            return "";
        }

        /**
         * By default the name is ignored, and create chooses between createAccount and signIn.
         */
        default void authenticate(String name, String email, String password, boolean create) {
            if (create) {
                createAccount(email, password);
            } else {
                signIn(email, password);
            }
        }

        /**
         * The phone is dropped by default.
         */
        default void authenticate(String name, String email, String password, boolean create, String phone) {
            authenticate(name, email, password, create);
        }

        default void recover(String email, String password) {}

        default void verifyRecovery(AccountServices.RecoveryChallenge challenge, String code, String password) {}

        default void resendRecovery(AccountServices.RecoveryChallenge challenge) {}

        void signOut();

        default void switchAccount() {}

        /**
         * home, welcome and previewFirstLaunch all fall back to back() unless overridden.
         */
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

        default void devices(String phrase) {
            devices();
        }

        default AccountServices.WorkDevices workDevices(String phrase) {
            return null;
        }

        default boolean deviceRevocationAvailable() {
            return false;
        }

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
         * Without an override, every PRO request fails at once with a null result and a sign-in
         * message.
         */
        default void proRequest(String endpoint, String ui, JSONObject body, CloudSync.BenefitsCallback callback) {
            callback.done(null, "Sign in to use PRO.");
        }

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
         * Passes null as the current password.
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
         * The default broadcast height is 2160.
         */
        default int broadcastHeight() {
            return 2160;
        }

        default void broadcastHeight(int height) {}

        default boolean broadcastJsonOutput() {
            return false;
        }

        default void broadcastJsonOutput(boolean enabled) {}

        default String broadcastPointer(String side) {
            return "triangle";
        }

        default void broadcastPointer(String side, String pattern) {}

        default void openWebsite() {}

        default void openLink(String url) {}

        default void supportEmail() {}

        default void keyFeedback() {}

        /**
         * choiceFeedback and previewFeedback fall back to keyFeedback.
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

    private final LandscapeMetrics metrics;
    private final Callback callback;
    private BrandLockupView identityBrand;
    private ImageView accountConnection;
    private AccountEmailLine accountEmailLine;
    private Button resend;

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
         * Draws the track first, then a thumb only when the list has a child and its content is
         * taller than the visible area; otherwise the rail stays a bare track.
         */
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            pen.setColor(0x6638423e);
            canvas.drawRoundRect(0, 0, width, height, width / 2f, width / 2f, pen);
            if (list.getChildCount() == 0) return;
            int viewport = Math.max(0, list.getHeight() - list.getPaddingTop()
                    - list.getPaddingBottom());
            int content = list.getChildAt(0).getHeight();
            if (viewport <= 0 || content <= viewport) return;
            // The thumb is sized by the visible share of the content, kept at least u(24) and
            // never taller than the rail. For example, with a rail of 200, a viewport of 300 and
            // content of 900, the thumb is about 66.7 tall.
            float thumbHeight = Math.min(height, Math.max(u(24),
                    height * viewport / content));
            float travel = Math.max(0f, height - thumbHeight);
            // The ratio is clamped to 0..1 so overscroll can't push the thumb past either end. In
            // the example above, scrollY 300 of a possible 600 gives ratio 0.5, so the thumb's top
            // is 0.5 × 133.3 ≈ 66.7.
            float ratio = Math.max(0f, Math.min(1f,
                    list.getScrollY() / (float) (content - viewport)));
            float top = travel * ratio;
            pen.setColor(0xffaebbb2);
            canvas.drawRoundRect(0, top, width, top + thumbHeight, width / 2f, width / 2f, pen);
        }
    }

    private final class AccountPresentation extends LinearLayout {
        AccountPresentation(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * On phones, shrinks the gaps around the actions and support rows before the normal
         * measure, so the fixed rows fit the height given. The margins are reset to u(4) on every
         * pass, so an earlier shrink never sticks.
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
                        // Only visible rows without weight count. A height of MATCH_PARENT or
                        // WRAP_CONTENT is negative and counts as 0, so only exact heights and
                        // margins add up.
                        if (child.getVisibility() != GONE && params.weight == 0f) {
                            needed += Math.max(0, params.height) + params.topMargin
                                    + params.bottomMargin;
                        }
                    }
                    int allotted = View.MeasureSpec.getSize(height);
                    // An UNSPECIFIED or zero height gives no limit to fit into, so nothing is
                    // trimmed.
                    int overflow = View.MeasureSpec.getMode(height)
                            == View.MeasureSpec.UNSPECIFIED || allotted <= 0
                            ? 0 : Math.max(0, needed - allotted);
                    // Take the overflow out of the support margins first, then the actions' top margin.
                    int supportShrink = Math.min(overflow, supportParams.topMargin);
                    supportParams.topMargin -= supportShrink;
                    overflow -= supportShrink;
                    supportShrink = Math.min(overflow, supportParams.bottomMargin);
                    supportParams.bottomMargin -= supportShrink;
                    overflow -= supportShrink;
                    // Whatever is left after the support margins comes from the actions' top
                    // margin. With 8-pixel gaps and an overflow of 10, the support top goes to 0,
                    // the support bottom to 6, and the actions margin stays 8.
                    supportShrink = Math.min(overflow, actionParams.topMargin);
                    actionParams.topMargin -= supportShrink;
                }
            }
            super.onMeasure(width, height);
        }
    }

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
            // All minimum sizes are zeroed so the button's size comes only from its layout params.
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            flag = new FlatFlagDrawable(context, server);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The paint is copied from the button on each draw, so typeface and size follow
            // setTextSize.
            ink.set(getPaint());
            ink.setColor(isEnabled() ? 0xffefe7d1 : 0xff6782e0);
            String label = getText().toString();
            float emblem = u(24);
            float height = u(18);
            float gap = u(9);
            // Flag and label are centred together as one unit: u(24) flag, u(9) gap, then the text
            // width.
            float content = emblem + gap + ink.measureText(label);
            float left = (getWidth() - content) / 2f;
            float center = getHeight() / 2f;
            flag.setBounds(Math.round(left), Math.round(center - height / 2f),
                    Math.round(left + emblem), Math.round(center + height / 2f));
            flag.draw(canvas);
            ink.getTextBounds(label, 0, label.length(), bounds);
            // Vertical placement uses the text's ink bounds, so the label is centred on its glyphs
            // rather than its font metrics.
            canvas.drawText(label, left + emblem + gap, center - bounds.exactCenterY(), ink);
        }
    }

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
         * Left padding lines the row up with the account email line: rows with controls align to
         * the connection icon, and other rows align to the address. The inset is clamped to
         * 0..width.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int inset = accountEmailLine == null ? 0 : controls
                    ? accountEmailLine.iconLeft + Math.round(accountConnection.getMeasuredWidth()
                    * 10f / 24f) - u(9) : accountEmailLine.addressLeft;
            inset = Math.min(Math.max(0, inset), width);
            // Padding is only set when it changes, because setPadding requests another layout.
            if (getPaddingLeft() != inset) setPadding(inset, 0, 0, 0);
            // With exactly two children, the first gets 180/312 of the free width, capped at
            // u(180), and the second gets the rest, capped at u(132). With 312 free, that is 180
            // and 132, within the caps.
            if (controls && getChildCount() == 2) {
                int available = Math.max(0, width - inset - u(16));
                int button = Math.min(u(180), Math.round(available
                        * 180f / 312f));
                int cancel = Math.min(u(132), Math.max(0, available - button));
                ((LayoutParams) getChildAt(0).getLayoutParams()).width = button;
                ((LayoutParams) getChildAt(1).getLayoutParams()).width = cancel;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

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

        private int readableWidth(Button button) {
            Paint ink = new Paint(button.getPaint());
            // Widths are measured at the content(9) size in scaled pixels, not at the button's
            // current text size. That keeps the stack decision independent of any shrink the
            // button applies when drawing.
            ink.setTextSize(metrics.content(9) * getResources().getDisplayMetrics().scaledDensity);
            return Math.max(u(64),
                    (int) Math.ceil(ink.measureText(button.getText().toString())) + u(18));
        }

        /**
         * Lays the three buttons in one row from the brand mark's ink start when their readable
         * widths and two gaps fit. Otherwise it uses two rows, with version across the top and
         * website and author sharing the second row.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = u(44);
            int gap = u(8);
            leading = identityBrand == null ? 0 : identityBrand.markInkStart();
            int space = Math.max(0, width - leading);
            int websiteWidth = readableWidth(website);
            int versionWidth = Math.max(u(88), readableWidth(version));
            int authorWidth = readableWidth(author);
            stacked = websiteWidth + versionWidth + authorWidth + gap * 2 > space;
            if (stacked) {
                int half = space / 2;
                this.websiteWidth = half;
                this.versionWidth = space;
                websiteWidth = this.websiteWidth;
                versionWidth = this.versionWidth;
            } else {
                // Half of the spare width goes to website; author takes the remainder. With space
                // 400, widths 100, 88 and 90 and gaps of 8, extra is 106, so website gets 153 and
                // author gets 143.
                int extra = space - websiteWidth - versionWidth - authorWidth - gap * 2;
                this.websiteWidth = websiteWidth + extra / 2;
                this.versionWidth = versionWidth;
                websiteWidth = this.websiteWidth;
            }
            website.measure(MeasureSpec.makeMeasureSpec(websiteWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            version.measure(MeasureSpec.makeMeasureSpec(versionWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            author.measure(MeasureSpec.makeMeasureSpec(Math.max(0, space - websiteWidth
                    - (stacked ? 0 : versionWidth + gap * 2)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, stacked ? height * 2 : height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int height = u(44);
            int gap = u(8);
            // In stacked mode, website and author go on the second row, and version always sits on
            // the first.
            int y = stacked ? height : 0;
            website.layout(leading, y, leading + websiteWidth, y + height);
            int versionLeft = stacked ? leading : leading + websiteWidth + gap;
            version.layout(versionLeft, 0, versionLeft + versionWidth, height);
            int authorLeft = stacked ? leading + websiteWidth : versionLeft + versionWidth + gap;
            author.layout(authorLeft, y, right - left, y + height);
        }
    }

    private final class FooterButton extends InkButton {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Rect caps = new Rect();
        private final Rect textBounds = new Rect();
        private final RectF displayedInk = new RectF();

        FooterButton(Context context) { super(context); }

        @Override public RectF feedbackBounds() {
            return displayedInk.isEmpty() ? null : new RectF(displayedInk);
        }

        /**
         * The baseline comes from the cap height of "H" at the regular content(12) size, so footer
         * buttons share one baseline even when one label is shrunk to fit.
         */
        @Override public int getBaseline() {
            ink.setTypeface(ClubStyle.regular(getContext()));
            ink.setTextSize(metrics.content(12) * getResources().getDisplayMetrics().scaledDensity);
            ink.getTextBounds("H", 0, 1, caps);
            return Math.round(getHeight() * .5f - caps.exactCenterY());
        }

        @Override protected void onDraw(Canvas canvas) {
            String label = getText().toString();
            int baseline = getBaseline();
            ink.set(getPaint());
            ink.setTypeface(getTypeface());
            ink.setColor(getCurrentTextColor());
            Drawable icon = getCompoundDrawables()[0];
            int gap = icon == null ? 0 : icon.getBounds().width() + getCompoundDrawablePadding();
            // Floored at 1 so the shrink ratio below never divides into zero or a negative width.
            float available = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - gap);
            float measured = ink.measureText(label);
            float size = ink.getTextSize();
            if (measured > available) {
                // Scales the text down just enough to fit. For example, a 120-wide label in 90 of
                // space is drawn at 0.75 of its size.
                ink.setTextSize(size * available / measured);
            }
            ink.getTextBounds(label, 0, label.length(), textBounds);
            int align = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            float x = align == Gravity.LEFT ? getPaddingLeft() + gap
                    : align == Gravity.RIGHT ? getWidth() - getPaddingRight() - textBounds.width()
                    : (getWidth() - textBounds.width()) * .5f;
            if (icon != null) {
                ink.getTextBounds("H", 0, 1, caps);
                // With an icon, the baseline is taken from the actual, possibly shrunk, paint, and
                // the icon is centred vertically at the left padding.
                baseline = Math.round(getHeight() * .5f - caps.exactCenterY());
                // The glyph has no color of its own, so it is given the current text color on
                // every draw.
                if (icon instanceof AccountActionGlyph) {
                    ((AccountActionGlyph) icon).ink(getCurrentTextColor());
                }
                int save = canvas.save();
                canvas.translate(getPaddingLeft(),
                        (getHeight() - icon.getBounds().height()) * .5f);
                icon.draw(canvas);
                canvas.restoreToCount(save);
            }
            // Records the drawn text and icon ink box. feedbackBounds reports a copy of it, or
            // null before anything has been drawn.
            displayedInk.set(x, baseline + textBounds.top, x + textBounds.width(),
                    baseline + textBounds.bottom);
            if (icon != null) {
                displayedInk.union(getPaddingLeft(), (getHeight()
                        - icon.getBounds().height()) * .5f, getPaddingLeft()
                        + icon.getBounds().width(), (getHeight()
                        + icon.getBounds().height()) * .5f);
            }
            // Offsetting by textBounds.left makes the glyph ink start exactly at x.
            canvas.drawText(label, x - textBounds.left, baseline, ink);
        }
    }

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

        void ink(int color) { pen.setColor(color); }

        /**
         * Paths are on a 24×24 grid stretched to the bounds. The 1.7 stroke is in grid units and
         * scales with it. exit draws a door with an arrow; otherwise it draws a padlock.
         */
        @Override public void draw(Canvas canvas) {
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (exit) {
                Path path = new Path();
                path.moveTo(11, 3); path.lineTo(4, 3); path.lineTo(4, 21); path.lineTo(11, 21);
                canvas.drawPath(path, pen);
                canvas.drawLine(10, 12, 21, 12, pen);
                path.reset(); path.moveTo(17, 8); path.lineTo(21, 12); path.lineTo(17, 16);
                canvas.drawPath(path, pen);
            } else {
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
         * The 24×32 grid is scaled uniformly by the smaller ratio and centred, so the outline
         * keeps its shape in any bounds. Tablets get a wider body.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            final float glyphWidth = 24f;
            final float glyphHeight = 32f;
            float scale = Math.min(bounds.width() / glyphWidth, bounds.height() / glyphHeight);
            int save = canvas.save();
            canvas.translate(bounds.exactCenterX() - glyphWidth * scale / 2f,
                    bounds.exactCenterY() - glyphHeight * scale / 2f);
            canvas.scale(scale, scale);
            paint.setStrokeWidth(1.4f);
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

    private final class ProfileDevicePickerFrame extends FrameLayout {
        private int leading;

        ProfileDevicePickerFrame(Context context) {
            super(context);
        }

        /**
         * Expects one child at index 0. It is given the full width minus u(10) on each side, and a
         * fixed u(48) height.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = u(48);
            int usableDriver = Math.max(0, width - u(20));
            leading = u(10);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(usableDriver, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View driver = getChildAt(0);
            driver.layout(leading, 0, leading + driver.getMeasuredWidth(), driver.getMeasuredHeight());
        }
    }
}
