/*
 * Shows a captioned link row: a tappable caption-and-address block that passes the current URL to
 * an open callback, followed by copy and share icon buttons. setUrl decides whether a link is
 * available. setEnabled combines that flag with the view's own enabled state for all three targets
 * and dims the icons when either is off. Pixel sizes come from the type scale times display
 * density. After each layout the icons' drawing shifts vertically so their centres meet the
 * address line, optionally raised by actionInkRise and optionally measured from the drawn image
 * instead of the icon box.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

final class BroadcastLinkView extends LinearLayout {
    /**
     * Type scale used both for label text sizes and, through pixels, for every dp size in this
     * view.
     */
    private final float scale;
    private final LinearLayout words;
    private final TextView title;
    private final TextView address;
    private final LinkIcon copyIcon;
    private final LinkIcon shareIcon;
    /**
     * True only when the last setUrl got a non-empty value; every click handler and setEnabled
     * check it.
     */
    private boolean available;
    private String linkUrl = "";
    /**
     * Pixel amount by which the icon centre target is lifted above the address centre.
     */
    private int actionInkRise;
    /**
     * When set, onLayout aligns the centre of the drawn image rather than the centre of the icon
     * box.
     */
    private boolean preciseUrlAxis;

    BroadcastLinkView(Context context, String caption, String initialUrl,
            float typeScale, boolean feedback, Runnable copy, Runnable share,
            Consumer<String> open) {
        super(context);
        scale = typeScale;
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        setGravity(Gravity.CENTER_VERTICAL);
        // Example: caption "Live Score" gives the tag broadcast-link-live-score.
        setTag("broadcast-link-" + caption.toLowerCase(Locale.ROOT).replace(' ', '-'));
        words = new LinearLayout(context);
        words.setOrientation(VERTICAL);
        words.setGravity(Gravity.CENTER_VERTICAL);
        title = label(caption, 10, 0xffaebbb2, true);
        words.addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels(15)));
        address = label("", 12, 0xffefe7d1, false);
        address.setTag("broadcast-link-address");
        // Middle ellipsis keeps both the start and the end of a long URL visible.
        address.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        words.addView(address, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels(25)));
        words.setFocusable(true);
        words.setOnClickListener(view -> {
            // The checks run at tap time, so taps do nothing while disabled or before a URL
            // exists; a null open callback only turns off opening.
            if (!isEnabled() || !available || open == null) return;
            if (feedback) MatchArchiveView.feedback(view);
            open.accept(linkUrl);
        });
        // Zero width with weight 1 gives the text block all the width left after the two
        // fixed-width icons.
        addView(words, new LayoutParams(0, pixels(52), 1f));
        copyIcon = icon("copy", "Copy " + caption, feedback, copy);
        shareIcon = icon("share", "Share " + caption, feedback, share);
        addView(copyIcon, new LayoutParams(pixels(48), pixels(52)));
        addView(shareIcon, new LayoutParams(pixels(48), pixels(52)));
        // Runs after all children exist, so the initial availability reaches the text block and
        // both icons.
        setUrl(initialUrl);
    }

    /**
     * Makes every direct child 48 units tall and evens the icon padding to 13 on all sides.
     */
    void useCompactHeight() {
        for (int child = 0; child < getChildCount(); child++) {
            View view = getChildAt(child);
            LayoutParams parameters = (LayoutParams) view.getLayoutParams();
            parameters.height = pixels(48);
            view.setLayoutParams(parameters);
        }
        for (LinkIcon icon : new LinkIcon[] {copyIcon, shareIcon}) {
            icon.setPadding(pixels(13), pixels(13), pixels(13), pixels(13));
        }
    }

    /**
     * Takes dp-like units and converts them with the type scale and density; requestLayout makes
     * onLayout recompute the icon offsets.
     */
    void setActionInkRise(int rawPixels) {
        actionInkRise = pixels(rawPixels);
        requestLayout();
    }

    void alignActionsToUrl() {
        preciseUrlAxis = true;
        requestLayout();
    }

    void setCaptionSize(int rawSp) {
        title.setTextSize(rawSp);
    }

    void setUrl(String value) {
        available = value != null && !value.isEmpty();
        linkUrl = available ? value : "";
        // Without a URL the address shows a placeholder while linkUrl stays empty, so url() and
        // open never receive the placeholder text.
        address.setText(available ? value : "Available after connection");
        address.setContentDescription(address.getText());
        words.setContentDescription("Open " + address.getText());
        // Reapplies the current enabled state so the new availability flag reaches the text block
        // and icons.
        setEnabled(isEnabled());
    }

    String url() {
        return linkUrl;
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Guards any call made before the constructor has assigned words.
        if (words == null) return;
        words.setEnabled(enabled && available);
        words.setClickable(enabled && available);
        for (ImageView icon : new ImageView[] {copyIcon, shareIcon}) {
            if (icon != null) {
                icon.setEnabled(enabled && available);
                // Unavailable icons stay in place at 40% opacity, so the row layout does not
                // change.
                icon.setAlpha(enabled && available ? 1f : 0.4f);
            }
        }
    }

    private LinkIcon icon(String glyph, String description, boolean feedback, Runnable action) {
        LinkIcon icon = new LinkIcon(getContext());
        icon.setImageDrawable(new ControlIcon(glyph, 0xffaebbb2));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(pixels(13), pixels(15), pixels(13), pixels(15));
        icon.setBackground(ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x22edeae3), null, null));
        icon.setContentDescription(description);
        icon.setFocusable(true);
        icon.setOnClickListener(view -> {
            // Same tap-time gating as the text block; action must not be null.
            if (!isEnabled() || !available) return;
            if (feedback) MatchArchiveView.feedback(view);
            action.run();
        });
        return icon;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Shift each icon's drawing so that its centre lines up with the address line.
        float targetCenter = words.getTop() + address.getTop()
                + address.getHeight() / 2f - actionInkRise;
        // Example: words at top 0 and the address at 15 with height 25 give a rise-free target of
        // 27.5, or 25.5 with rise 2; a 52-tall icon at top 0 has ink 26, so it draws 0.5px higher.
        for (LinkIcon icon : new LinkIcon[] {copyIcon, shareIcon}) {
            float ink = icon.getHeight() / 2f;
            // Precise mode maps the drawable bounds through the image matrix to find where the
            // glyph is actually drawn inside the padded box.
            if (preciseUrlAxis && icon.getDrawable() != null) {
                RectF bounds = new RectF(icon.getDrawable().getBounds());
                icon.getImageMatrix().mapRect(bounds);
                ink = icon.getPaddingTop() + bounds.centerY();
            }
            // Stored on the icon and applied in its onDraw as a translation, so the icon's layout
            // position and touch area do not move.
            icon.inkOffset = targetCenter - icon.getTop() - ink;
            icon.invalidate();
        }
    }

    private TextView label(String text, int sp, int color, boolean heading) {
        TextView view = new ClubStyle.OpticalTitle(getContext());
        view.setText(text);
        // Size is given in sp multiplied by the type scale, not converted through pixels.
        view.setTextSize(sp * scale);
        view.setTextColor(color);
        view.setTypeface(heading ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        return view;
    }

    private int pixels(float dp) {
        // Rounds to whole pixels; for example, 48 at scale 1 and density 2.5 gives 120.
        return Math.round(dp * scale * getResources().getDisplayMetrics().density);
    }

    private static final class LinkIcon extends ImageView {
        float inkOffset;

        LinkIcon(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            // save and restoreToCount keep the shift from affecting later drawing on the same
            // canvas.
            canvas.translate(0f, inkOffset);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
