/*
 * Adds a press, release and focus highlight to clickable views. prepare walks the view tree to
 * find the deepest visible, enabled, clickable view under a raw screen touch point. install then
 * puts an Ink drawable into that view's foreground, layered over any existing foreground. The
 * factory methods build Ink variants for labels, full boxes, disclosure rows, icons and tabs, plus
 * QuietRipple, a RippleDrawable that draws its content with an Ink on top. Ink finds its host view
 * through the drawable callback chain and sizes its outline from contentBounds or labelBounds.
 * After release it fades out over 120 ms by invalidating itself on each frame.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

final class ProfilePressFeedback {
    /** Lets a view supply its own feedback area instead of the measured content bounds. */
    interface BoundsSource { RectF feedbackBounds(); }
    private ProfilePressFeedback() {}
    /**
     * Returns true once some view in the subtree has taken the feedback, so callers and parent
     * frames stop searching. The visible rect is in the root view's coordinates, so it is shifted
     * by the root view's screen origin to compare with raw coordinates: a rect left 10, top 0
     * under a root at screen (0, 48) becomes left 10, top 48.
     */
    static boolean prepare(View root, float rawX, float rawY) {
        if (root == null || root.getVisibility() != View.VISIBLE || !root.isEnabled()) return false;
        Rect visible = new Rect();
        if (!root.getGlobalVisibleRect(visible)) return false;
        int[] origin = new int[2];
        root.getRootView().getLocationOnScreen(origin);
        visible.offset(origin[0], origin[1]);
        if (!visible.contains((int) rawX, (int) rawY)) return false;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are tested from last to first because later children draw on top, so the
            // topmost child under the point wins.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                if (prepare(group.getChildAt(index), rawX, rawY)) return true;
            }
        }
        // This is reached only when no descendant accepted the point, so a non-clickable container
        // returns false and lets its parent try. Text fields and web views never get the
        // highlight.
        if (!root.isClickable() || root instanceof EditText || root instanceof WebView) return false;
        install(root);
        return true;
    }
    static void install(View view) {
        // Returns early when ink is already present, so repeated prepare calls on the same view do
        // not stack layers; an existing foreground stays as the bottom layer.
        if (hasInk(view.getBackground()) || hasInk(view.getForeground())) return;
        Drawable current = view.getForeground();
        view.setForeground(current == null ? surface(view.getContext())
                : new LayerDrawable(new Drawable[]{current, surface(view.getContext())}));
    }
    static Drawable surface(Context context) { return new Ink(false); }
    /**
     * Outlines the tight glyph box of single-line text instead of the padded content area.
     */
    static Drawable label(Context context) {
        Ink drawable = new Ink(false);
        drawable.labelTarget = true;
        return drawable;
    }
    /**
     * Outlines the whole drawable bounds and never shrinks to content.
     */
    static Drawable fullSurface(Context context) {
        Ink drawable = new Ink(false);
        drawable.fullBox = true;
        return drawable;
    }
    static Drawable disclosure(Context context) { return new Ink(false, true); }
    static Drawable icon(Context context) { return new Ink(false, false, true); }
    static Drawable tab(Context context) { return new Ink(false, false, false, true); }
    /**
     * The ripple is built with a transparent colour, so the visible feedback is the Ink that
     * QuietRipple draws over the content.
     */
    static RippleDrawable ripple(ColorStateList color, Drawable content, Drawable mask) {
        return new QuietRipple(content, mask);
    }
    /**
     * Uses the tab-style Ink, which strokes a rounded outline around the text, and has no mask.
     */
    static RippleDrawable tabRipple(Drawable content) {
        return new QuietRipple(content, null, true);
    }
    /**
     * Recurses through LayerDrawable layers only; unlike contains, it does not look inside
     * InsetDrawable wrappers.
     */
    private static boolean hasInk(Drawable drawable) {
        if (drawable instanceof Ink || drawable instanceof QuietRipple) return true;
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int index = 0; index < layers.getNumberOfLayers(); index++)
                if (hasInk(layers.getDrawable(index))) return true;
        }
        return false;
    }
    /**
     * Matches by identity and unwraps both layer lists and inset wrappers.
     */
    private static boolean contains(Drawable drawable, Drawable target) {
        if (drawable == target) return true;
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int index = 0; index < layers.getNumberOfLayers(); index++)
                if (contains(layers.getDrawable(index), target)) return true;
        }
        if (drawable instanceof InsetDrawable)
            return contains(((InsetDrawable) drawable).getDrawable(), target);
        return false;
    }
    private static View owner(Drawable drawable) {
        // Walk up through wrapping drawables to the hosting view.
        Drawable.Callback callback = drawable.getCallback();
        // Stops after 12 hops, returning null if the chain is longer or ends at something other
        // than a View.
        for (int depth = 0; depth < 12 && callback instanceof Drawable; depth++)
            callback = ((Drawable) callback).getCallback();
        return callback instanceof View ? (View) callback : null;
    }
    /**
     * A ColorDrawable counts as a plate only when its top alpha byte is nonzero (0x80FF0000 >>> 24
     * gives 0x80). Any other non-Ink drawable always counts.
     */
    private static boolean plate(Drawable background) {
        if (background == null || background instanceof Ink) return false;
        if (background instanceof ColorDrawable)
            return (((ColorDrawable) background).getColor() >>> 24) != 0;
        return true;
    }
    /**
     * Custom bounds win. Otherwise the rect comes from the painted glyph extents of a single
     * non-empty line, offset by compound padding, line start and horizontal scroll. For
     * OpticalTitle the glyphs are centred vertically: height 40 with glyph top -20 and bottom 0
     * gives baseline 40/2 - (-10) = 30, so the box spans 10..30.
     */
    private static RectF labelBounds(TextView view) {
        if (view instanceof BoundsSource) {
            RectF custom = ((BoundsSource) view).feedbackBounds();
            if (custom != null) return custom;
        }
        Layout layout = view.getLayout();
        String text = view.getText().toString();
        if (layout == null || layout.getLineCount() != 1 || text.isEmpty()) return contentBounds(view);
        Rect ink = new Rect();
        view.getPaint().getTextBounds(text, 0, text.length(), ink);
        float left = view.getCompoundPaddingLeft() + layout.getLineLeft(0) - view.getScrollX();
        float baseline = view instanceof ClubStyle.OpticalTitle ? view.getHeight() / 2f - ink.exactCenterY()
                : view.getBaseline();
        return new RectF(left + ink.left, baseline + ink.top, left + ink.right, baseline + ink.bottom);
    }
    /**
     * Returns a rect in the view's own coordinates. It starts from the padded box and narrows it
     * by view type. If nothing narrower is found, the padded box is returned.
     */
    static RectF contentBounds(View view) {
        if (view instanceof BoundsSource) {
            RectF custom = ((BoundsSource) view).feedbackBounds();
            if (custom != null) return custom;
        }
        RectF bounds = new RectF(view.getPaddingLeft(), view.getPaddingTop(), view.getWidth() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingBottom());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Drawable[] drawables = text.getCompoundDrawables();
            float compoundWidth = 0f;
            float compoundHeight = 0f;
            // Indices 0 and 2 are the left and right compound drawables; each adds its width plus
            // the drawable padding, and top and bottom drawables are ignored.
            for (int index : new int[]{0, 2}) {
                if (drawables[index] == null) continue;
                compoundWidth += drawables[index].getBounds().width() + text.getCompoundDrawablePadding();
                compoundHeight = Math.max(compoundHeight, drawables[index].getBounds().height());
            }
            Layout layout = text.getLayout();
            float textWidth = 0f;
            if (layout != null) {
                for (int index = 0; index < layout.getLineCount(); index++)
                    textWidth = Math.max(textWidth, layout.getLineRight(index) - layout.getLineLeft(index));
            } else {
                textWidth = text.getPaint().measureText(text.getText().toString());
            }
            // The height is estimated as 1.3 times the text size per line. For example, a text
            // size of 40 px over 2 lines gives 104 px. Both width and height are capped by the
            // padded box.
            float width = Math.min(bounds.width(), textWidth + compoundWidth);
            float height = Math.min(bounds.height(), Math.max(compoundHeight,
                    text.getTextSize() * 1.3f * (layout == null ? 1 : layout.getLineCount())));
            // START and END are resolved to LEFT and RIGHT for the layout direction. Horizontally
            // the default is left; vertically anything other than TOP or BOTTOM is centred.
            int absolute = Gravity.getAbsoluteGravity(text.getGravity(), view.getLayoutDirection());
            float left = (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? bounds.right - width
                    : (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? bounds.centerX() - width / 2f
                    : bounds.left;
            float top = (absolute & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? bounds.top
                    : (absolute & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? bounds.bottom - height
                    : bounds.centerY() - height / 2f;
            bounds.set(left, top, left + width, top + height);
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getDrawable();
            if (drawable != null && !drawable.getBounds().isEmpty()) {
                RectF photograph = new RectF(drawable.getBounds());
                // The image matrix maps drawable bounds to where the scale type places them inside
                // the content area, so padding is added afterwards.
                image.getImageMatrix().mapRect(photograph);
                photograph.offset(image.getPaddingLeft(), image.getPaddingTop());
                if (!photograph.isEmpty()) bounds.set(photograph);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            RectF content = new RectF();
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                // Clickable and non-visible children are left out. Each remaining child's rect is
                // moved into the group's coordinates by its position minus the group's scroll
                // before the union.
                if (child.getVisibility() != View.VISIBLE || child.isClickable()) continue;
                RectF childBounds = contentBounds(child);
                childBounds.offset(child.getLeft() - view.getScrollX(),
                        child.getTop() - view.getScrollY());
                content.union(childBounds);
            }
            if (!content.isEmpty()) bounds.set(content);
        }
        return bounds;
    }
    private static final class Ink extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * Set only for the Ink inside QuietRipple; it changes the inset and bypasses the duplicate
         * check in draw.
         */
        private final boolean inBackground;
        private final boolean disclosure;
        private final boolean iconTarget;
        private final boolean tabTarget;
        private boolean fullBox;
        private boolean labelTarget;
        private boolean pressed;
        private boolean focused;
        private boolean enabled;
        /**
         * Uptime of the last release; 0 means no fade is running.
         */
        private long released;
        private int alpha = 255;
        Ink(boolean inBackground) { this(inBackground, false, false); }
        Ink(boolean inBackground, boolean disclosure) { this(inBackground, disclosure, false); }
        Ink(boolean inBackground, boolean disclosure, boolean iconTarget) {
            this(inBackground, disclosure, iconTarget, false);
        }
        Ink(boolean inBackground, boolean disclosure, boolean iconTarget, boolean tabTarget) {
            this.inBackground = inBackground;
            this.disclosure = disclosure;
            this.iconTarget = iconTarget;
            this.tabTarget = tabTarget;
        }
        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] states) {
            boolean activated = false;
            boolean inputState = false;
            boolean enabledState = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) activated = true;
                if (state == android.R.attr.state_focused) inputState = true;
                if (state == android.R.attr.state_enabled) enabledState = true;
            }
            // The release time is recorded first and then cleared if the view is still pressed or
            // is disabled, so a disabled view never fades. A change to released alone is not
            // reported as a state change.
            if (pressed && !activated) released = SystemClock.uptimeMillis();
            if (activated || !enabledState) released = 0;
            boolean changed = pressed != activated || focused != inputState || enabled != enabledState;
            pressed = activated;
            focused = inputState;
            enabled = enabledState;
            if (changed) invalidateSelf();
            return changed;
        }
        @Override public void draw(Canvas canvas) {
            View host = owner(this);
            // A foreground Ink skips drawing when the host background already holds ink that is
            // not this drawable, so only one highlight shows.
            if (!enabled || alpha == 0 || !inBackground && host != null
                    && hasInk(host.getBackground()) && !contains(host.getBackground(), this)) return;
            // The fade runs linearly over 120 ms; 60 ms after release the strength is 1 - 60/120 =
            // 0.5. The fade takes precedence over the 0.45 focus level.
            float strength;
            if (pressed) strength = 1f;
            else if (released > 0) strength = Math.max(0f, 1f - (SystemClock.uptimeMillis()
                    - released) / 120f);
            else if (focused) strength = .45f;
            else strength = 0f;
            if (strength <= 0f) return;
            float density = host == null ? 1f : host.getResources().getDisplayMetrics().density;
            // Tab mode grows the text content box by 8 dp sideways and 5 dp vertically, then clips
            // it to the bounds inset by 2 dp; nothing is drawn when they don't overlap. The stroke
            // alpha is 58 scaled by strength and alpha, so 29 at strength 0.5.
            if (tabTarget && host instanceof TextView) {
                box.set(contentBounds(host));
                box.inset(-8f * density, -5f * density);
                float line = Math.max(1f, density);
                if (!box.intersect(getBounds().left + 2f * density,
                        getBounds().top + 2f * density + line / 2f + 1f,
                        getBounds().right - 2f * density,
                        getBounds().bottom - 2f * density)) return;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line);
                paint.setColor(0xFFEFE7D1);
                paint.setAlpha(Math.round(58 * strength * alpha / 255f));
                canvas.drawRoundRect(box, 3f * density, 3f * density, paint);
                // Invalidating while fading makes draw run again next frame; it stops once
                // strength reaches 0 and draw returns early.
                if (!pressed && released > 0) invalidateSelf();
                return;
            }
            // Draws a circle around each visible ImageView child whose tag text contains the
            // "statistics-expand:" marker. The radius is half the child's larger side plus 3 dp: a
            // 24 px child at density 2 gives 12 + 6 = 18 px.
            if (disclosure) {
                if (host instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) host;
                    for (int index = 0; index < group.getChildCount(); index++) {
                        View child = group.getChildAt(index);
                        Object identity = child.getTag();
                        if (child.getVisibility() != View.VISIBLE || !(child instanceof ImageView)
                                || identity == null || !identity.toString()
                                .contains("statistics-expand:")) continue;
                        float cx = child.getLeft() + child.getWidth() / 2f;
                        float cy = child.getTop() + child.getHeight() / 2f;
                        float diameter = Math.max(child.getWidth(), child.getHeight()) / 2f
                                + 3f * density;
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Math.max(1f, density));
                        paint.setColor(0xFFEFE7D1);
                        paint.setAlpha(Math.round(110 * strength * alpha / 255f));
                        canvas.drawCircle(cx, cy, diameter, paint);
                    }
                }
                if (!pressed && released > 0) invalidateSelf();
                return;
            }
            box.set(getBounds());
            boolean round = iconTarget || host instanceof ImageView;
            // A QuietRipple background is unwrapped to its content, so plate checks the real
            // background beneath the ripple.
            Drawable hostBackground = host == null ? null : host.getBackground();
            Drawable plateSource = hostBackground instanceof QuietRipple
                    ? ((QuietRipple) hostBackground).face : hostBackground;
            // Shrinking to content happens only without fullBox and with a known host, and then
            // only for round targets or hosts with no visible plate; a plated host keeps the whole
            // bounds.
            if (!fullBox && host != null && (round || !plate(plateSource))) {
                RectF target = labelTarget && host instanceof TextView
                        ? labelBounds((TextView) host) : contentBounds(host);
                if (!target.isEmpty()) {
                    target.offset(getBounds().left, getBounds().top);
                    // Negative insets grow the target: 7 dp on all sides for icons, otherwise 9 dp
                    // sideways and 6 dp vertically.
                    target.inset(-(iconTarget ? 7f : 9f) * density, -(iconTarget ? 7f : 6f) * density);
                    if (round) {
                        float centerX = target.centerX();
                        float centerY = target.centerY();
                        // The radius is clamped so the circle stays inside the bounds. For a 40×30
                        // target centred at (50, 20) in bounds 0..100 × 0..40: min(15, 50, 20) =
                        // 15.
                        float radius = Math.min(Math.min(target.width(), target.height()) / 2f,
                                Math.min(Math.min(centerX - box.left, box.right - centerX),
                                        Math.min(centerY - box.top, box.bottom - centerY)));
                        if (radius > 0f) box.set(centerX - radius, centerY - radius,
                                centerX + radius, centerY + radius);
                    } else if (target.intersect(box)) box.set(target);
                }
            }
            if (round) {
                float side = Math.min(box.width(), box.height());
                float centerX = box.centerX();
                float centerY = box.centerY();
                box.set(centerX - side / 2f, centerY - side / 2f, centerX + side / 2f,
                        centerY + side / 2f);
            }
            float stroke = Math.max(1f, density);
            // The background ink is inset 3 dp and the foreground ink by one stroke width. The
            // corner radius is capped at a quarter of the height: at density 2 with height 20,
            // min(10, 5) = 5.
            float inset = inBackground ? 3f * density : stroke;
            box.inset(inset, inset);
            if (box.isEmpty()) return;
            float radius = round ? Math.min(box.width(), box.height()) / 2f
                    : Math.min(5f * density, box.height() / 4f);
            // The fill and stroke use the same shape; icons use alpha 18 and 110 where other
            // targets use 10 and 62.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFEFE7D1);
            paint.setAlpha(Math.round((iconTarget ? 18 : 10) * strength * alpha / 255f));
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setAlpha(Math.round((iconTarget ? 110 : 62) * strength * alpha / 255f));
            canvas.drawRoundRect(box, radius, radius, paint);
            if (!pressed && released > 0 && strength > 0f) invalidateSelf();
        }
        /**
         * Drops any running fade, so the next frame shows the settled state.
         */
        @Override public void jumpToCurrentState() { released = 0; invalidateSelf(); }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
    /**
     * Overrides draw entirely, so the transparent ripple never renders; the ink's callback is this
     * drawable, which lets owner reach the host view.
     */
    private static final class QuietRipple extends RippleDrawable {
        private final Drawable face;
        private final Ink ink;
        QuietRipple(Drawable content, Drawable mask) {
            this(content, mask, false);
        }
        QuietRipple(Drawable content, Drawable mask, boolean contentTarget) {
            super(ColorStateList.valueOf(Color.TRANSPARENT), content, mask);
            face = content;
            ink = new Ink(true, false, false, contentTarget);
            ink.setCallback(this);
        }
        @Override protected boolean onStateChange(int[] states) {
            boolean changed = super.onStateChange(states);
            // The null check covers any call made before ink is assigned, such as one from the
            // superclass constructor.
            if (ink != null) changed = ink.setState(states) || changed;
            return changed;
        }
        @Override public void draw(Canvas canvas) {
            if (face != null) face.draw(canvas);
            Rect bounds = getBounds();
            // With inset content, the ink is sized to the inner plate's bounds so the outline
            // matches the plate, not the full drawable area.
            if (face instanceof InsetDrawable) {
                Drawable plate = ((InsetDrawable) face).getDrawable();
                if (plate != null) bounds = plate.getBounds();
            }
            ink.setBounds(bounds);
            ink.draw(canvas);
        }
        @Override public void jumpToCurrentState() {
            super.jumpToCurrentState();
            if (ink != null) ink.jumpToCurrentState();
        }
    }
}
