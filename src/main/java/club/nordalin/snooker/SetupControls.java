/*
 * Builds the drawables and hand-painted widgets used by the setup screens. Static factories make
 * rounded rectangles, inset them, and wrap them with ProfilePressFeedback.ripple next to an opaque
 * rectangle of the same shape; icon drawables paint fixed vector shapes. The Button and EditText
 * subclasses replace onDraw and place an icon or flag beside their text themselves, shrinking a
 * copied Paint rather than the view's own text size when the group is too wide. Sizes go from dp
 * to pixels through display density, and some also scale by LandscapeMetrics.setupScale. Three
 * views pin scrollTo at the origin because they position their text by hand.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

/**
 * Only static factories and nested view classes; the private constructor blocks instances.
 */
final class SetupControls {
    private SetupControls() {}

    /**
     * No horizontal inset and a 1dp vertical inset; stroke 0 means rectangle adds no outline.
     */
    static Drawable keySurface(Context context) {
        return insetRipple(context, 0xFF252826, 0, 1, 1);
    }

    /**
     * Inset 2dp on every side and outlined with a stroke of at least one pixel.
     */
    static Drawable doneSurface(Context context) {
        return insetRipple(context, 0xFF246B4C, 0xFF557E68, 2, 2);
    }

    static Drawable closeSurface(Context context) {
        return null;
    }

    /**
     * Returns a drawable that paints nothing at all unless selected is true.
     */
    static Drawable choiceUnderline(Context context, boolean selected) {
        return new ChoiceUnderline(context, selected);
    }

    /**
     * The 7dp vertical inset makes the painted tile 14dp shorter than the view, while the
     * horizontal inset is only 1dp.
     */
    static Drawable voiceChoiceSurface(Context context, boolean on) {
        return insetRipple(context, on ? 0xFF292E2B : 0xFF070909,
                0, 1, 7);
    }

    /**
     * Selection changes both fill and outline; there is no horizontal inset and a 2dp vertical
     * one.
     */
    static Drawable optionSurface(Context context, boolean selected) {
        return insetRipple(context,
                selected ? 0xFF202923 : 0xFF070909,
                selected ? 0xFF626F66 : 0xFF38423E, 0, 2);
    }

    /**
     * A plain outlined rectangle with no press feedback.
     */
    static Drawable recentSurface(Context context) {
        return rectangle(context, 0xFF070909, 0xFF464B48, 4);
    }

    static Drawable nameCardSurface(Context context, boolean active) {
        return rectangle(context, 0xFF070909,
                active ? 0xFFEFE7D1 : 0xFF464B48, 4);
    }

    static Drawable resultSurface(Context context) {
        return insetRipple(context, 0xFF0B0E0C, 0xFF38423E, 2, 2);
    }

    /**
     * When inactive the stroke is 0, so no outline is drawn at all. The corner here is 3dp rather
     * than the 4dp used elsewhere.
     */
    static Drawable nameSurface(Context context, boolean active) {
        return rectangle(context, 0xFF070909,
                active ? 0xFFEFE7D1 : 0, 3);
    }

    /**
     * Unlike insetRipple there is no inset, so the arrow face and the opaque 4dp rectangle both
     * cover the full bounds; seat 0 gives a left-pointing arrow and any other seat a
     * right-pointing one.
     */
    static Drawable breakerSurface(Context context, int seat, boolean opening) {
        return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x24EFE7D1),
                new ArrowFace(context, seat, opening),
                rectangle(context, 0xFFFFFFFF, 0, 4));
    }

    static Drawable rackIcon() {
        return new RackIcon();
    }

    static Drawable coinIcon() {
        return new CoinIcon();
    }

    /**
     * Both InsetDrawables get identical insets and identical 4dp corners, so the coloured surface
     * and the opaque rectangle always have the same shape. For example insetX 2 at density 2.0
     * pulls each side in by 4px.
     */
    private static Drawable insetRipple(
            Context context, int fill, int stroke, int insetX, int insetY) {
        android.graphics.drawable.InsetDrawable surface =
                new android.graphics.drawable.InsetDrawable(
                        rectangle(context, fill, stroke, 4),
                        dp(context, insetX), dp(context, insetY),
                        dp(context, insetX), dp(context, insetY));
        android.graphics.drawable.InsetDrawable mask =
                new android.graphics.drawable.InsetDrawable(
                        rectangle(context, 0xFFFFFFFF, 0, 4),
                        dp(context, insetX), dp(context, insetY),
                        dp(context, insetX), dp(context, insetY));
        return ProfilePressFeedback.ripple(
                ColorStateList.valueOf(0x24EFE7D1), surface, mask);
    }

    /**
     * A stroke colour of 0 skips setStroke entirely, so it means "no outline", not a transparent
     * one. Math.max keeps the outline at least one pixel wide even when density is below 0.5 and
     * dp(1) rounds to 0, for example density 0.4.
     */
    private static GradientDrawable rectangle(
            Context context, int fill, int stroke, int corner) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, corner));
        if (stroke != 0) {
            drawable.setStroke(
                    Math.max(1, dp(context, 1)), stroke);
        }
        return drawable;
    }

    /**
     * Rounds to the nearest whole pixel, so 1.4dp at density 2.75 is 3.85 and becomes 4.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Draws a short centred underline near the bottom of its bounds when selected; the state is
     * fixed at construction.
     */
    private static final class ChoiceUnderline extends Drawable {
        private final boolean selected;
        private final float density;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChoiceUnderline(Context context, boolean selected) {
            this.selected = selected;
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public void draw(Canvas canvas) {
            if (!selected) return;
            // The line is pulled in from each side by the larger of 12dp and 18% of the width: at
            // density 2 and width 200px that is max(24, 36) = 36px, leaving a 128px line.
            float inset = Math.max(density * 12f,
                    getBounds().width() * 0.18f);
            // The line sits 5dp above the bottom edge and is 1.5dp thick with round caps.
            float y = getBounds().bottom - density * 5f;
            pen.setColor(0xFFEFE7D1);
            pen.setStrokeWidth(density * 1.5f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(getBounds().left + inset, y,
                    getBounds().right - inset, y, pen);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            pen.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
            pen.setColorFilter(filter);
            invalidateSelf();
        }
    }

    /**
     * Paints a horizontal arrow pointing left for side 0 and right otherwise, with an extra edge
     * marker when selected.
     */
    private static final class ArrowFace extends Drawable {
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int side;
        final boolean selected;
        final float density;

        ArrowFace(Context context, int side, boolean selected) {
            this.side = side;
            this.selected = selected;
            LandscapeMetrics metrics = LandscapeMetrics.from(context);
            // The unit length is scaled by setupScale only on tablets, so every arrow dimension
            // below grows with it there.
            density = context.getResources().getDisplayMetrics().density
                    * (metrics.tablet ? metrics.setupScale : 1f);
        }

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            float direction = side == 0 ? -1f : 1f;
            // The shaft runs from cx − 9 units to cx + 9 units, an 18-unit line centred on the
            // bounds.
            float half = 9f * density;
            pen.setColor(selected ? 0xFFEFE7D1 : 0xFFAEBBB2);
            pen.setStrokeWidth((selected ? 2.6f : 1.8f) * density);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStyle(Paint.Style.STROKE);
            // When selected, a vertical bar is drawn 4 units in from the edge the arrow points to,
            // spanning the height minus 12 units at top and bottom, in its own colour; the colour
            // is then switched back for the arrow.
            if (selected) {
                float marker = side == 0
                        ? getBounds().left + density * 4f
                        : getBounds().right - density * 4f;
                pen.setColor(0xFF77BB91);
                canvas.drawLine(marker,
                        getBounds().top + density * 12f,
                        marker,
                        getBounds().bottom - density * 12f, pen);
                pen.setColor(0xFFEFE7D1);
            }
            canvas.drawLine(cx - half, cy, cx + half, cy, pen);
            // Each barb runs from the tip back 5 units and 5 units up or down, giving a
            // right-angled head. With direction 1 and d = density, the tip is at cx + 9d and the
            // barbs end at cx + 4d.
            canvas.drawLine(cx + half * direction, cy,
                    cx + half * direction - direction * 5f * density,
                    cy - 5f * density, pen);
            canvas.drawLine(cx + half * direction, cy,
                    cx + half * direction - direction * 5f * density,
                    cy + 5f * density, pen);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            pen.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
            pen.setColorFilter(filter);
            invalidateSelf();
        }
    }

    /**
     * Paints a triangular rack of 15 balls inside an outline, designed in a 32×32 unit box.
     */
    private static final class RackIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path triangle = new Path();

        @Override
        public void draw(Canvas canvas) {
            int saved = canvas.save();
            // The 32-unit box is scaled to the smaller side and centred. For bounds 64×48 the
            // scale is 1.5, so the box is 48 wide and is translated 8px right of the left edge.
            float scale = Math.min(getBounds().width(), getBounds().height()) / 32f;
            canvas.translate(getBounds().exactCenterX() - 16f * scale,
                    getBounds().exactCenterY() - 16f * scale);
            canvas.scale(scale, scale);
            triangle.reset();
            // The outline is close to equilateral: its base is 27.72 units wide and its height is
            // 24 ≈ 27.72 × √3 / 2.
            triangle.moveTo(16f, 2.5f);
            triangle.lineTo(2.14f, 26.5f);
            triangle.lineTo(29.86f, 26.5f);
            triangle.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFFAEBBB2);
            canvas.drawPath(triangle, paint);
            paint.setStyle(Paint.Style.FILL);
            // Row r holds r + 1 balls, 1 + 2 + 3 + 4 + 5 = 15 in total. Balls sit 4.4 units apart,
            // and rows are 3.810512 ≈ 4.4 × √3 / 2 apart, so they pack on a triangular lattice
            // with a 0.4-unit gap between 2-unit-radius balls.
            for (int row = 0; row < 5; row++)
                for (int column = 0; column <= row; column++) {
                    float x = 16f + (column - row * 0.5f) * 4.4f;
                    float y = 9f + row * 3.810512f;
                    paint.setColor(0xFFB92D36);
                    canvas.drawCircle(x, y, 2f, paint);
                    paint.setColor(0xFFDF6D6B);
                    // A small offset dot up and to the left of each ball's centre.
                    canvas.drawCircle(x - 0.45f, y - 0.5f, 0.55f, paint);
                }
            // Restores the translate and scale so later drawing on the canvas is unaffected.
            canvas.restoreToCount(saved);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }

    /**
     * Paints a round coin with two rings and the same 15-ball rack, drawn in unit coordinates
     * around the bounds' centre.
     */
    private static final class CoinIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            int saved = canvas.save();
            // The coin's radius is 44% of the smaller side; after the scale, coordinate 1 equals
            // that radius.
            float radius = Math.min(getBounds().width(), getBounds().height()) * 0.44f;
            canvas.translate(getBounds().exactCenterX(), getBounds().exactCenterY());
            canvas.scale(radius, radius);
            paint.setStyle(Paint.Style.FILL);
            // The gradient runs corner to corner of the unit square around the coin and is rebuilt
            // on every draw; it is cleared straight after, so the rings and balls use plain
            // colours.
            paint.setShader(new android.graphics.LinearGradient(
                    -1f, -1f, 1f, 1f,
                    new int[] {0xFFFFE7A5, 0xFFB4893E, 0xFFF4D68B},
                    null, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(0f, 0f, 1f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.07f);
            paint.setColor(0xFF80612D);
            // Two concentric rings, at 0.78 and 0.91 of the radius, each with its own width and
            // colour.
            canvas.drawCircle(0f, 0f, 0.78f, paint);
            paint.setStrokeWidth(0.05f);
            paint.setColor(0xFFFFEDB2);
            canvas.drawCircle(0f, 0f, 0.91f, paint);
            paint.setStyle(Paint.Style.FILL);
            // Same lattice as RackIcon, scaled down: 0.164545 ≈ 0.19 × √3 / 2. The rows run from y
            // = −0.37 to about 0.29, so the rack sits inside the inner ring.
            for (int row = 0; row < 5; row++)
                for (int column = 0; column <= row; column++) {
                    float x = (column - row * 0.5f) * 0.19f;
                    float y = -0.37f + row * 0.164545f;
                    paint.setColor(0xFFA72531);
                    canvas.drawCircle(x, y, 0.087f, paint);
                    paint.setColor(0xFFEE7A74);
                    canvas.drawCircle(x - 0.022f, y - 0.024f, 0.023f, paint);
                }
            canvas.restoreToCount(saved);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }

    /**
     * A toggle whose onDraw paints an icon, a title and an ON/OFF state itself; super.onDraw is
     * never called, so the Button text is never painted.
     */
    static final class ToggleButton extends Button {
        /**
         * Read once at construction; it drives both the padding and the shared-width fitting in
         * onDraw.
         */
        private final boolean tablet;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private String title = "";
        private String symbol = "";
        private boolean active;

        ToggleButton(Context context) {
            super(context);
            tablet = LandscapeMetrics.from(context).tablet;
            setAllCaps(false);
            setTypeface(ClubStyle.bold(context));
            setIncludeFontPadding(false);
            setPadding(dp(context, tablet ? 12 : 5), 0,
                    dp(context, tablet ? 12 : 5), 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setTextSize(11);
        }

        /**
         * Stores the values that onDraw paints. The text set here repeats title and state, but the
         * view itself does not paint it.
         */
        void present(String title, String symbol, boolean active) {
            this.title = title;
            this.symbol = symbol;
            this.active = active;
            setText(title + "  " + (active ? "ON" : "OFF"));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Works on a copy of the view's Paint, so shrinking it below never changes the view's
            // own text size.
            ink.set(getPaint());
            ink.setTypeface(getTypeface());
            ink.setTextAlign(Paint.Align.LEFT);
            String state = active ? "ON" : "OFF";
            String label = title + "  ";
            // The icon is 1.35 times the text size and the gap 0.38 times; at 30px text that is
            // 40.5px and 11.4px.
            float icon = getTextSize() * 1.35f;
            float gap = getTextSize() * 0.38f;
            float total = ink.measureText(label + state) + icon + gap;
            // The width inside the horizontal padding.
            float average = getWidth() - getPaddingLeft() - getPaddingRight();
            // On tablets the shrink factor is based on the widest label so all toggles share one text size.
            float needed = total;
            if (tablet) {
                needed = Math.max(total,
                        icon + gap + ink.measureText("REFEREE:  OFF"));
            }
            // Text, icon and gap all shrink by the same ratio. Math.max(1f, …) keeps the ratio
            // positive when the padding uses up the whole width. For example needed 300 and space
            // 240 give fit 0.8.
            if (needed > average) {
                float fit = Math.max(1f, average) / needed;
                ink.setTextSize(ink.getTextSize() * fit);
                icon *= fit;
                gap *= fit;
                // Re-measured after scaling; on tablets this can come out below the space, because
                // the ratio was set by the wider sample string.
                total = icon + gap + ink.measureText(label + state);
            }
            // Centres the icon-plus-text group across the full width, padding included.
            float left = (getWidth() - total) * 0.5f;
            float top = getHeight() * 0.5f;
            ControlIcon glyph = new ControlIcon(symbol,
                    active ? 0xFFEFE7D1 : 0xFFAEBBB2);
            // The icon is a square of side icon, centred vertically.
            glyph.setBounds(Math.round(left), Math.round(top - icon * 0.5f),
                    Math.round(left + icon), Math.round(top + icon * 0.5f));
            glyph.draw(canvas);
            ink.getTextBounds(label + state, 0, (label + state).length(),
                    bounds);
            // Moves the baseline so that the middle of the text's ink box lands on the view's
            // middle. With bounds top −20 and bottom 4, y = top + 8.
            float y = top - (bounds.top + bounds.bottom) * 0.5f;
            left += icon + gap;
            ink.setColor(active ? 0xFFEFE7D1 : 0xFFAEBBB2);
            canvas.drawText(label, left, y, ink);
            ink.setColor(active ? 0xFF77BB91 : 0xFF898D92);
            // The state starts at the label's measured advance and has its own colour, so the
            // trailing two spaces in label separate it from the title.
            canvas.drawText(state, left + ink.measureText(label), y, ink);
        }
    }

    /**
     * An EditText that paints its text, or its hint when empty, in upper case and fitted to its
     * width, with an optional country flag on either side.
     */
    static final class NameInput extends EditText {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private FlatFlagDrawable flag;
        private String country = "";
        private boolean flagRight;
        private boolean flagVisible;

        NameInput(Context context) {
            super(context);
        }

        // The text is drawn by hand, so the view itself never scrolls.
        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(0, 0);
        }

        /**
         * A null code counts as empty. The flag drawable is rebuilt only when none exists yet or
         * the code changes; visibility and side update on every call.
         */
        void flag(String code, boolean include, boolean right) {
            String value = code == null ? "" : code;
            if (flag == null || !country.equals(value)) {
                country = value;
                flag = new FlatFlagDrawable(getContext(), value);
            }
            flagVisible = include;
            flagRight = right;
            invalidate();
        }

        /**
         * 28dp scaled by setupScale; unlike ArrowFace, the scale is applied on phones too.
         */
        private float flagWidth() {
            LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
            return dp(getContext(), 28f * metrics.setupScale);
        }

        private float gap() {
            LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
            return dp(getContext(), 8f * metrics.setupScale);
        }

        /**
         * The larger of the two paddings is subtracted from both sides, so the name area stays
         * symmetric, then the flag and gap are removed when the flag is shown; never below 1.
         * Width 400, padding 16/24 and flag plus gap of 72 leave 400 − 48 − 72 = 280.
         */
        float availableNameWidth() {
            return Math.max(1f, getWidth()
                    - Math.max(getPaddingLeft(), getPaddingRight()) * 2
                    - (flagVisible ? flagWidth() + gap() : 0f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // When empty, the hint is shown instead, upper-cased with the root locale and painted
            // in the hint colour.
            String label = (length() == 0 ? String.valueOf(getHint())
                    : getText().toString()).toUpperCase(Locale.ROOT);
            ink.set(getPaint());
            ink.setTypeface(getTypeface());
            ink.setTextAlign(Paint.Align.LEFT);
            ink.setColor(length() == 0 ? getCurrentHintTextColor()
                    : getCurrentTextColor());
            ink.getTextBounds(label, 0, label.length(), bounds);
            float text = bounds.width();
            // One pixel of headroom is kept below the name space.
            float available = Math.max(1f,
                    availableNameWidth() - dp(getContext(), 1f));
            // Each pass scales the size by space ÷ ink width, for example 300 against 240 gives
            // ×0.8. Because ink bounds are whole-pixel and not exactly proportional, up to 8
            // passes are tried until the ink fits.
            for (int fit = 0; fit < 8 && text > available; fit++) {
                ink.setTextSize(Math.max(1f, ink.getTextSize()
                        * available / text));
                ink.getTextBounds(label, 0, label.length(), bounds);
                text = bounds.width();
            }
            float icon = flagWidth();
            float gap = gap();
            float cy = getHeight() * 0.5f;
            // The group's left edge comes from PlayerNameView.groupLeft, given the text ink width,
            // the flag width (0 when hidden) and the gap.
            float left = PlayerNameView.groupLeft(getWidth(),
                    getPaddingLeft(), getPaddingRight(), text,
                    flagVisible ? icon : 0f, gap, 1);
            // With the flag on the left, the text is pushed past the flag and gap. Subtracting
            // bounds.left puts the ink's left edge, not the glyph origin, at that position.
            canvas.drawText(label, left + (flagVisible && !flagRight
                    ? icon + gap : 0f) - bounds.left,
                    cy - (bounds.top + bounds.bottom) * 0.5f, ink);
            if (flagVisible) {
                float x = flagRight ? left + text + gap : left;
                // The flag box is three quarters as tall as it is wide, centred vertically.
                float visibleHeight = icon * 0.75f;
                flag.setBounds(Math.round(x), Math.round(cy - visibleHeight * 0.5f),
                        Math.round(x + icon), Math.round(cy + visibleHeight * 0.5f));
                flag.draw(canvas);
            }
        }
    }

    /**
     * A button that paints a country's flag followed by its code, centred as one group; scale
     * multiplies the text size, flag width and gap.
     */
    static final class ServerChoice extends Button {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private final FlatFlagDrawable flag;
        private final float scale;

        ServerChoice(Context context, String country, float scale) {
            super(context);
            this.scale = scale;
            flag = new FlatFlagDrawable(context, country);
            setText(country);
            setAllCaps(false);
            setTypeface(ClubStyle.bold(context));
            setTextSize(14f * scale);
            setTextColor(0xFFEFE7D1);
            setIncludeFontPadding(false);
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setHapticFeedbackEnabled(false);
        }

        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(0, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ink.set(getPaint());
            // When disabled, a fixed colour replaces the current text colour.
            ink.setColor(isEnabled() ? getCurrentTextColor() : 0xFF676B70);
            String label = getText().toString();
            ink.getTextBounds(label, 0, label.length(), bounds);
            float icon = dp(getContext(), 24f * scale);
            float gap = dp(getContext(), 7f * scale);
            // The group width uses the ink width of the code, so side bearings do not shift the
            // centring.
            float width = icon + gap + bounds.width();
            float left = (getWidth() - width) * 0.5f;
            float cy = getHeight() * 0.5f;
            // A 4:3 flag box, centred vertically at the group's left edge.
            flag.setBounds(Math.round(left),
                    Math.round(cy - icon * 0.75f * 0.5f),
                    Math.round(left + icon),
                    Math.round(cy + icon * 0.75f * 0.5f));
            flag.draw(canvas);
            // Subtracting bounds.exactCenterY() centres the ink vertically on the view.
            canvas.drawText(label, left + icon + gap - bounds.left,
                    cy - bounds.exactCenterY(), ink);
        }
    }

    /**
     * A textless button that runs the given Runnable on click and paints only an outlined play
     * triangle.
     */
    static final class ReadyPlayButton extends Button {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path triangle = new Path();

        ReadyPlayButton(Context context, Runnable run) {
            super(context);
            setText("");
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            // The feedback gets a null second argument and a full-size opaque 4dp rectangle, so
            // there is no visible surface besides the press effect.
            setBackground(ProfilePressFeedback.ripple(
                    ColorStateList.valueOf(0x24EFE7D1), null,
                    SetupControls.rectangle(context, 0xFFFFFFFF, 0, 4)));
            setHapticFeedbackEnabled(false);
            setOnClickListener(view -> run.run());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The triangle spans 78% of the smaller side vertically. Horizontally it runs from
            // −0.34 to +0.48 of that size around the centre, a slight shift right.
            float icon = Math.min(getWidth(), getHeight()) * 0.78f;
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            triangle.reset();
            triangle.moveTo(cx - icon * 0.34f, cy - icon * 0.5f);
            triangle.lineTo(cx + icon * 0.48f, cy);
            triangle.lineTo(cx - icon * 0.34f, cy + icon * 0.5f);
            triangle.close();
            pen.setColor(0xFFAEBBB2);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(dp(getContext(), 2.5f));
            pen.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(triangle, pen);
        }
    }

    /**
     * A single-line button that paints an optional icon and its text as one centred group, and
     * reports the drawn area for press feedback.
     */
    static class CentredButton extends Button
            implements ProfilePressFeedback.BoundsSource {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private String fitSample = "";
        private String icon = "";
        /**
         * Updated on every onDraw to the group's box, and read back by feedbackBounds.
         */
        private final RectF displayedInk = new RectF();
        private int iconColor;

        CentredButton(Context context) {
            super(context);
            setAllCaps(false);
            setTypeface(ClubStyle.bold(context));
            setIncludeFontPadding(false);
            setSingleLine(true);
            setHorizontallyScrolling(false);
            setPadding(dp(context, 8), 0, dp(context, 8), 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
        }

        @Override
        public RectF feedbackBounds() {
            // Returns a copy of the last painted group box, or null while it is empty, for example
            // before the first draw.
            return displayedInk.isEmpty() ? null : new RectF(displayedInk);
        }

        /**
         * When set, the fitting ratio is computed from this sample instead of the button's own
         * text, so buttons given the same sample and width shrink to the same size.
         */
        void fitTogether(String sample) {
            fitSample = sample == null ? "" : sample;
            invalidate();
        }

        /**
         * A null name means no icon. The name "space" is drawn as a bracket; any other name goes
         * to ControlIcon.
         */
        void icon(String name) {
            icon = name == null ? "" : name;
            invalidate();
        }

        /**
         * 0 means "use the current text colour", so a fully transparent colour cannot be chosen
         * here.
         */
        void iconColor(int color) {
            iconColor = color;
            invalidate();
        }

        @Override
        public void scrollTo(int x, int y) {
            super.scrollTo(0, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ink.set(getPaint());
            ink.setTypeface(getTypeface());
            ink.setTextAlign(Paint.Align.LEFT);
            ink.setColor(getCurrentTextColor());
            String text = getText().toString();
            String sample = fitSample.isEmpty() ? text : fitSample;
            // The icon is 1.45 times the text size; the gap of half the text size is added only
            // when both an icon and text exist.
            float symbol = icon.isEmpty() ? 0f : getTextSize() * 1.45f;
            float gap = icon.isEmpty() || text.isEmpty()
                    ? 0f : getTextSize() * 0.5f;
            // At least 1, so the ratio below never divides by zero or turns negative.
            float average = Math.max(1, getWidth() - getPaddingLeft()
                    - getPaddingRight());
            float total = ink.measureText(sample) + symbol + gap;
            // Shrinks text, icon and gap by one ratio when the sample group is wider than the
            // space, for example 320 against 240 gives 0.75.
            if (total > average) {
                float fit = average / total;
                ink.setTextSize(ink.getTextSize() * fit);
                symbol *= fit;
                gap *= fit;
            }
            ink.getTextBounds(text, 0, text.length(), bounds);
            // Centring uses the real text's ink width after any shrink, not the sample's.
            float width = bounds.width() + symbol + gap;
            float left = (getWidth() - width) * 0.5f;
            float centre = getHeight() * 0.5f;
            // The reported box is as tall as the taller of the icon and the text ink.
            float visibleHeight = Math.max(symbol, bounds.height());
            displayedInk.set(left, centre - visibleHeight * 0.5f,
                    left + width, centre + visibleHeight * 0.5f);
            if (symbol > 0f) {
                if ("space".equals(icon)) {
                    // Open-topped bracket standing for the space bar.
                    float spaceWidth = Math.min(
                            average * 0.22f, getTextSize() * 2.2f);
                    float depth = getTextSize() * 0.26f;
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeWidth(Math.max(1,
                            dp(getContext(), 1.4f)));
                    ink.setStrokeCap(Paint.Cap.ROUND);
                    float middle = getWidth() * 0.5f;
                    canvas.drawLine(middle - spaceWidth, centre - depth,
                            middle - spaceWidth, centre + depth, ink);
                    canvas.drawLine(middle - spaceWidth, centre + depth,
                            middle + spaceWidth, centre + depth, ink);
                    canvas.drawLine(middle + spaceWidth, centre + depth,
                            middle + spaceWidth, centre - depth, ink);
                    // Switches back to fill so the text after it is not stroked.
                    ink.setStyle(Paint.Style.FILL);
                } else {
                    ControlIcon glyph = new ControlIcon(icon,
                            iconColor == 0 ? getCurrentTextColor() : iconColor);
                    glyph.setBounds(Math.round(left),
                            Math.round(centre - symbol * 0.5f),
                            Math.round(left + symbol),
                            Math.round(centre + symbol * 0.5f));
                    glyph.draw(canvas);
                }
                // Moves the text start past the icon slot and gap, whichever icon kind was drawn.
                left += symbol + gap;
            }
            // As in the other views, the ink box is aligned to left and centred vertically on the
            // view's middle.
            canvas.drawText(text, left - bounds.left,
                    centre - (bounds.top + bounds.bottom) * 0.5f, ink);
        }
    }
}
