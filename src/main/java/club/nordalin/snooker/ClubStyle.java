/*
 * Supplies the club's visual building blocks: typefaces loaded from bundled font assets, bitmaps
 * cropped from bundled artwork, and custom Drawables and Views for backgrounds, logos, titles, tab
 * surfaces and snooker balls. Public static factories build each piece on request. Typefaces and
 * decoded bitmaps are kept in static fields guarded by the class lock, so callers share one
 * instance per process. Drawables that take a Context read its display density once and scale
 * their dp sizes from it. Bitmap loading records each attempt before decoding, so a failed decode
 * is cached as null and callers fall back to plain drawing.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Club-branded fonts, drawables and views. */
public final class ClubStyle {
    /**
     * Gold text colour for the serif title view; CREAM colours the logo's text fallback.
     */
    private static final int GOLD = 0xffeed8b0;
    private static final int CREAM = 0xfff3f0e9;
    /**
     * Solid colour at the text end of the title's rules; the translucent gradient stops in
     * TitleView reuse its RGB, so the rules fade only in alpha.
     */
    private static final int LINE_GOLD = 0xffd2b268;

    /**
     * Lazily created typefaces, each written only inside a synchronized accessor.
     */
    private static Typeface regularFont;
    private static Typeface boldFont;
    private static Typeface serifFont;

    /**
     * Decoded artwork plus a flag saying whether its decode has been tried; the flag makes a
     * failed decode (null bitmap) stick instead of being retried on every call.
     */
    private static Bitmap backgroundBitmap;
    private static boolean backgroundAttempted;
    private static Bitmap logoBitmap;
    private static boolean logoAttempted;

    /**
     * Static utility holder that cannot be instantiated.
     */
    private ClubStyle() {
    }

    /** Regular UI face: bundled URW Gothic Book. */
    public static synchronized Typeface regular(Context context) {
        // Built once under the class lock; later calls return the same Typeface.
        if (regularFont == null) regularFont = uiFont(context, false);
        return regularFont;
    }

    /** Bold UI face: bundled URW Gothic Demi. */
    public static synchronized Typeface bold(Context context) {
        if (boldFont == null) boldFont = uiFont(context, true);
        return boldFont;
    }

    /** Shoot-out title face; same as {@link #bold(Context)}. */
    public static Typeface shootOutTypeface(Context context) {
        return bold(context);
    }

    /** Alias of {@link #regular(Context)}. */
    public static synchronized Typeface numeric(Context context) {
        return regular(context);
    }

    /** Alias of {@link #bold(Context)}. */
    public static synchronized Typeface numericBold(Context context) {
        return bold(context);
    }

    /**
     * Chooses the loading path by API level. Before 29 the asset loads alone, and any failure
     * drops to system sans, bold or plain. From 29 the face is wrapped in a family led by the
     * bundled digit font.
     */
    private static Typeface uiFont(Context context, boolean isBold) {
        String asset = isBold ? "fonts/URWGothic-Demi.otf" : "fonts/URWGothic-Book.otf";
        if (Build.VERSION.SDK_INT < 29) {
            return font(context, asset,
                    isBold ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.SANS_SERIF);
        }

        // From API 29 the digit font leads and the UI face covers the remaining glyphs.
        try {
            // This path has no quiet fallback: an unreadable asset surfaces as
            // IllegalStateException from the first call that builds the face.
            return NumeralFamily29.create(context, asset, isBold);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Bundled Magic Score numeral family could not be loaded", error);
        }
    }

    /** Bundled P052 Roman serif, falling back to the system serif. */
    public static synchronized Typeface serif(Context context) {
        if (serifFont == null) serifFont = font(context, "fonts/P052-Roman.otf", Typeface.SERIF);
        return serifFont;
    }

    /**
     * createFromAsset reports a missing or unreadable asset with a RuntimeException, so catching
     * it is how the fallback typeface gets returned.
     */
    private static Typeface font(Context context, String asset, Typeface fallback) {
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Full-bleed club background; a missing bitmap leaves a plain dark fill. */
    public static Drawable backdrop(Context context) {
        // The bitmap may be null; Backdrop then paints only its dark fill and scrim.
        return new Backdrop(background(context));
    }

    /** Club logo view, 64dp tall, with a text fallback when the bitmap is missing. */
    public static View logo(Context context) {
        // A null bitmap makes LogoView measure with a fixed aspect ratio and draw its text mark
        // instead.
        return new LogoView(context, logoBitmap(context));
    }

    /** Single-line uppercase screen title in the bold UI face. */
    public static View title(Context context, String text) {
        // Text size comes from the shared landscape metrics, in sp.
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        OpticalTitle title = new OpticalTitle(context);
        // Uppercasing uses a fixed English locale so the result does not depend on the device
        // language; a null title becomes empty.
        title.setText(text == null ? "" : text.toUpperCase(Locale.ENGLISH));
        title.setTypeface(bold(context));
        title.setTextColor(0xffefe7d1);
        title.setTextSize(metrics.headerText);
        title.setLetterSpacing(0f);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        title.setMaxLines(1);
        // Auto-size shrinks the single line from headerText down to 13 in steps of 1, and unit 2
        // is TypedValue.COMPLEX_UNIT_SP. The framework rejects a maximum that is not larger than
        // the minimum, so headerText must exceed 13.
        title.setAutoSizeTextTypeUniformWithConfiguration(
                13, metrics.headerText, 1, 2);
        // Accessibility headings exist from API 28; older releases skip the flag.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        return title;
    }

    /** Title row with a leading back action; tapping anywhere on the row goes back. */
    public static View navigationHeading(Context context, String title, Runnable back) {
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        // Compares the raw argument case-sensitively, before title() uppercases it, so only these
        // exact uppercase strings get the denser tablet sizing.
        boolean denseTablet = metrics.tablet
                && ("MATCHES".equals(title)
                || "PLAYERS".equals(title)
                || "COMPARE PLAYERS".equals(title));
        int height = MatchArchiveView.dp(context, metrics.headerHeight);
        // Dense tablet rows size the icon from metrics.content(40). Other rows use headerIcon, but
        // never less than 34dp.
        int iconSize = MatchArchiveView.dp(context,
                denseTablet ? metrics.content(40) : Math.max(34, metrics.headerIcon));
        FrameLayout heading = new NavigationHeading(context);

        View label = title(context, title);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        // The label fills the row width but starts past the icon plus a gap, so its text never
        // sits under the back arrow.
        labelParams.leftMargin = iconSize
                + MatchArchiveView.dp(context, denseTablet ? metrics.content(18) : 12f);
        heading.addView(label, labelParams);

        // The casts below require iconAction to return a FrameLayout whose first child is the
        // image; any other shape throws ClassCastException here.
        View backButton = MatchArchiveView.iconAction(context, "Back", "back", back);
        View image = ((FrameLayout) backButton).getChildAt(0);
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) image.getLayoutParams();
        // Resizes the icon image in place so it matches the space reserved by the label's left
        // margin.
        imageParams.width = iconSize;
        imageParams.height = iconSize;
        imageParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        image.setLayoutParams(imageParams);
        // Added after the label, so it becomes child index 1, which
        // NavigationHeading.extendBackTarget relies on. Its width is 56dp or the row height,
        // whichever is larger.
        heading.addView(backButton, new FrameLayout.LayoutParams(
                Math.max(height, MatchArchiveView.dp(context, 56f)), height,
                Gravity.START | Gravity.CENTER_VERTICAL));
        // Taps on the rest of the row also go back, after the shared feedback; back must not be
        // null or the click throws.
        heading.setOnClickListener(view -> {
            MatchArchiveView.feedback(view);
            back.run();
        });
        return heading;
    }

    /** Shaded ball for values 1..7, sized 56dp. */
    public static Drawable ballIcon(Context context, int value, boolean active) {
        // Guards the COLORS lookup in BallIcon, which indexes value - 1.
        if (value < 1 || value > 7) throw new IllegalArgumentException("Ball value must be 1..7");
        return new BallIcon(context, value, active);
    }

    /** Context-free variant sized 56px with a 0.6px edge. */
    static Drawable ballIcon(int value, boolean active) {
        // Without a Context the sizes are raw pixels: a 56px intrinsic size and a 0.6px edge.
        if (value < 1 || value > 7) throw new IllegalArgumentException("Ball value must be 1..7");
        return new BallIcon(null, value, active);
    }

    /** Tab surface with the default accent. */
    public static Drawable tabSurface(Context context, boolean active) {
        // The default accent is the same value used by the one-accent form of bottomTabSurface.
        return tabSurface(context, active, 0xff77bb91);
    }

    public static Drawable tabSurface(Context context, boolean active, int accent) {
        return tabSurface(context, active, accent, 0);
    }

    /** Tab surface whose top rule is shortened by {@code railOffsetDp} on both sides. */
    public static Drawable tabSurface(Context context, boolean active, int accent,
                                      int railOffsetDp) {
        // The visible tab is inset 3dp left and right and 4dp top and bottom; the
        // ProfilePressFeedback wrapper receives the whole inset drawable.
        InsetDrawable inset = new InsetDrawable(new SectionTab(
                context, active, accent, railOffsetDp),
                Math.round(dp(context, 3f)), Math.round(dp(context, 4f)),
                Math.round(dp(context, 3f)), Math.round(dp(context, 4f)));
        return ProfilePressFeedback.tabRipple(inset);
    }

    /** Selector surface with a vertical marker on its left or right edge and a white ripple. */
    public static Drawable sideTabSurface(Context context, boolean active, boolean rightMarker,
                                          int accent) {
        InsetDrawable inset = new InsetDrawable(new SideTab(
                context, active, rightMarker, accent),
                Math.round(dp(context, 3f)), Math.round(dp(context, 4f)),
                Math.round(dp(context, 3f)), Math.round(dp(context, 4f)));
        // Press feedback is a translucent white ripple over the inset tab, with null passed as the
        // mask argument.
        return ProfilePressFeedback.ripple(android.content.res.ColorStateList.valueOf(0x20ffffff),
                inset, null);
    }

    /** Bottom tab surface with the default accent. */
    public static Drawable bottomTabSurface(Context context, boolean active) {
        return bottomTabSurface(context, active, 0xff77bb91);
    }

    /** Black tab with a bottom rule that is thicker and accent-coloured when active. */
    public static Drawable bottomTabSurface(Context context, boolean active, int accent) {
        // Density is read once and captured by the anonymous drawable below.
        final float dp = context.getResources().getDisplayMetrics().density;
        Drawable rail = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int alpha = 255;

            @Override public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(Color.BLACK);
                // Alpha is reapplied after each setColor, because setColor replaces the paint's
                // alpha with the colour's own.
                paint.setAlpha(alpha);
                canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                        3f * dp, 3f * dp, paint);
                paint.setColor(active ? accent : 0xff38423e);
                paint.setAlpha(alpha);
                // The rule's inset is capped at a quarter of the width. At density 2 on a 40px
                // tab, inset = min(16, 10) = 10, leaving a 20px rule that is 4px tall when active
                // and 2px otherwise.
                float inset = Math.min(8f * dp, bounds.width() * 0.25f);
                float height = (active ? 2f : 1f) * dp;
                canvas.drawRoundRect(bounds.left + inset, bounds.bottom - height,
                        bounds.right - inset, bounds.bottom, height / 2f, height / 2f, paint);
            }

            @Override public void setAlpha(int value) {
                alpha = value;
                invalidateSelf();
            }

            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
                invalidateSelf();
            }

            @Override public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
        // Adds 3dp on every side around the rail before the ripple wrapper is applied.
        InsetDrawable inset = new InsetDrawable(rail, Math.round(3f * dp), Math.round(3f * dp),
                Math.round(3f * dp), Math.round(3f * dp));
        return ProfilePressFeedback.ripple(android.content.res.ColorStateList.valueOf(0x20ffffff),
                inset, null);
    }

    /** Rule along the top edge; thicker and accent-coloured when selected. */
    public static Drawable topSelectionLine(Context context, boolean active, int accent) {
        final float dp = context.getResources().getDisplayMetrics().density;
        // Draws only the rule, with no background, so it can sit over another surface. It uses the
        // same quarter-width cap and 2dp/1dp thickness as bottomTabSurface, anchored to the top
        // edge.
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int alpha = 255;

            @Override public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(active ? accent : 0xff38423e);
                paint.setAlpha(alpha);
                float inset = Math.min(8f * dp, bounds.width() * 0.25f);
                float height = (active ? 2f : 1f) * dp;
                canvas.drawRoundRect(bounds.left + inset, bounds.top,
                        bounds.right - inset, bounds.top + height,
                        height / 2f, height / 2f, paint);
            }

            @Override public void setAlpha(int value) {
                alpha = value;
                invalidateSelf();
            }

            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
                invalidateSelf();
            }

            @Override public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    private static synchronized Bitmap background(Context context) {
        // The flag is set before decoding, so a null result is cached and the asset is not
        // reopened on later calls.
        if (!backgroundAttempted) {
            backgroundAttempted = true;
            // Crops the band between reference rows 320 and 1980 and decodes at half resolution.
            // For a 1920x1080 asset, the crop scales to (0, 160, 1920, 990) and sample size 2
            // yields a 960x415 bitmap.
            backgroundBitmap = region(context, "brand/club_background.png", 3840, 2160,
                    new Rect(0, 320, 3840, 1980), 2);
        }
        return backgroundBitmap;
    }

    private static synchronized Bitmap logoBitmap(Context context) {
        if (!logoAttempted) {
            logoAttempted = true;
            // The crop is given in a 1920x720 frame and decoded at full resolution; for an asset
            // of exactly that size it is 1570x446.
            logoBitmap = region(context, "brand/logo_horizontal.png", 1920, 720,
                    new Rect(175, 137, 1745, 583), 1);
        }
        return logoBitmap;
    }

    /** Decodes {@code source}, given in a sourceWidth x sourceHeight reference frame, from an asset. */
    private static Bitmap region(Context context, String asset, int sourceWidth, int sourceHeight,
                                 Rect source, int sampleSize) {
        // Any IO or runtime failure, including a missing asset, yields null rather than an
        // exception, and callers handle null with fallbacks.
        try (InputStream input = context.getAssets().open(asset)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
            if (decoder == null) return null;
            try {
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                // Scales each edge from the reference frame to the asset's real size, then clamps
                // so rounding cannot reach outside the image.
                Rect crop = new Rect(
                        Math.max(0, Math.round(source.left * width / (float) sourceWidth)),
                        Math.max(0, Math.round(source.top * height / (float) sourceHeight)),
                        Math.min(width, Math.round(source.right * width / (float) sourceWidth)),
                        Math.min(height, Math.round(source.bottom * height / (float) sourceHeight)));
                // An empty crop, such as edges rounding together on a tiny asset, returns null
                // without decoding.
                if (crop.isEmpty()) return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = sampleSize;
                // Asks for no density scaling, so only inSampleSize reduces the decoded size.
                options.inScaled = false;
                return decoder.decodeRegion(crop, options);
            } finally {
                // Frees the decoder whether decodeRegion succeeds or throws; the returned bitmap
                // is separate from it.
                decoder.recycle();
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Float conversion for local drawing; callers round where they need whole pixels.
     */
    private static float dp(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** Digit font first, then the UI face, then system sans; kept behind API 29 so older releases never link these classes. */
    @androidx.annotation.RequiresApi(29)
    private static final class NumeralFamily29 {
        /**
         * Font.Builder reads the assets and throws IOException when one cannot be read; uiFont
         * turns that into IllegalStateException.
         */
        static Typeface create(Context context, String fallbackAsset, boolean isBold) throws IOException {
            int weight = isBold ? 700 : 400;
            String primary = isBold ? "fonts/MagicScoreDigits-Bold.otf"
                    : "fonts/MagicScoreDigits-Regular.otf";
            android.graphics.fonts.Font primaryFont = new android.graphics.fonts.Font.Builder(
                    context.getAssets(), primary).setWeight(weight).build();
            android.graphics.fonts.Font fallbackFont = new android.graphics.fonts.Font.Builder(
                    context.getAssets(), fallbackAsset).setWeight(weight).build();
            android.graphics.fonts.FontFamily primaryFamily = new android.graphics.fonts.FontFamily.Builder(
                    primaryFont).build();
            android.graphics.fonts.FontFamily fallbackFamily = new android.graphics.fonts.FontFamily.Builder(
                    fallbackFont).build();
            // Glyph lookup tries the digit font first, then the UI face, then system sans-serif.
            // The explicit style selects the upright face at the weight given to both families.
            return new Typeface.CustomFallbackBuilder(primaryFamily)
                    .addCustomFallback(fallbackFamily)
                    .setSystemFallback("sans-serif")
                    .setStyle(new android.graphics.fonts.FontStyle(
                            weight, android.graphics.fonts.FontStyle.FONT_SLANT_UPRIGHT))
                    .build();
        }
    }

    /** Centre-cropped club background under a translucent black scrim. */
    private static final class Backdrop extends Drawable {
        /**
         * May be null when the artwork failed to load; each use checks for it.
         */
        private final Bitmap bitmap;
        private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint scrim = new Paint();
        private final RectF destination = new RectF();
        private int alpha = 255;

        Backdrop(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Translucent black laid over the artwork to darken it.
            scrim.setColor(0xa6000000);
        }

        /**
         * Centre-crop: the larger scale factor makes the image cover the bounds and overflow on
         * one axis. With 1080x2400 bounds and a 1920x830 bitmap, scale = max(0.5625, 2.89) = 2.89.
         * That gives about 5552x2400, centred, so roughly 2236px hangs off each side and draw
         * clips it.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            if (bitmap == null) return;
            float scale = Math.max(bounds.width() / (float) bitmap.getWidth(),
                    bounds.height() / (float) bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            destination.set(bounds.exactCenterX() - width / 2f,
                    bounds.exactCenterY() - height / 2f,
                    bounds.exactCenterX() + width / 2f,
                    bounds.exactCenterY() + height / 2f);
        }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty() || alpha == 0) return;
            // An offscreen layer is created only when fading, and it applies alpha to the fill,
            // image and scrim together rather than to each separately.
            int saved = alpha == 255 ? canvas.save() : canvas.saveLayerAlpha(
                    bounds.left, bounds.top, bounds.right, bounds.bottom, alpha);
            // The destination rectangle can extend past the bounds, so clipping keeps the cropped
            // overflow from drawing outside.
            canvas.clipRect(bounds);
            // Solid base so the drawable still paints when the PNG is absent or corrupt.
            canvas.drawColor(0xff0d0d0d);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, destination, image);
            // The scrim covers the full bounds, darkening the base fill and the image alike.
            canvas.drawRect(bounds, scrim);
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int value) {
            // Clamped to 0..255 so the layer alpha stays in range.
            alpha = Math.max(0, Math.min(255, value));
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            // Only the image paint is filtered; the dark fill and the scrim ignore the colour
            // filter.
            image.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Measured bitmap logo; a text mark is drawn when the bitmap is missing. */
    private static final class LogoView extends View {
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();

        /**
         * The text paint is prepared here but used only when bitmap is null.
         */
        LogoView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            paint.setTypeface(bold(context));
            paint.setColor(CREAM);
            paint.setTextAlign(Paint.Align.CENTER);
            setContentDescription("Northgate Billiard Hall");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Wants 64dp of content height and a width from the bitmap's aspect ratio, or 3.54 without
         * one. At density 2, a 1570x446 bitmap gives 128px height and round(128 x 3.52) = 451px
         * width, plus padding, before resolveSize applies the parent's limits.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = Math.round(dp(getContext(), 64f));
            float ratio = bitmap == null ? 3.54f : bitmap.getWidth() / (float) bitmap.getHeight();
            int width = getPaddingLeft() + getPaddingRight() + Math.round(height * ratio);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }

        @Override protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float width = getWidth() - left - getPaddingRight();
            float height = getHeight() - top - getPaddingBottom();
            if (width <= 0 || height <= 0) return;
            float centerX = left + width / 2f;
            float centerY = top + height / 2f;
            if (bitmap == null) {
                // The fallback text starts at the smaller of 20dp and 42% of the content height,
                // then shrinks in proportion if its measured width would overflow.
                paint.setTextSize(Math.min(dp(getContext(), 20f), height * 0.42f));
                float measured = paint.measureText("NORTHGATE BILLIARD HALL");
                if (measured > width) paint.setTextSize(paint.getTextSize() * width / measured);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Subtracting the average of ascent and descent puts the centre of the glyph box
                // on centerY.
                canvas.drawText("NORTHGATE BILLIARD HALL", centerX,
                        centerY - (metrics.ascent + metrics.descent) / 2f, paint);
                return;
            }
            // Fit-inside scaling, the smaller factor, keeps the whole logo visible and centred,
            // leaving spare space on one axis.
            float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
            float drawnWidth = bitmap.getWidth() * scale;
            float drawnHeight = bitmap.getHeight() * scale;
            destination.set(centerX - drawnWidth / 2f, centerY - drawnHeight / 2f,
                    centerX + drawnWidth / 2f, centerY + drawnHeight / 2f);
            canvas.drawBitmap(bitmap, null, destination, paint);
        }
    }

    /**
     * Single-line titles are centred vertically on their ink bounds rather than the font
     * metrics; multi-line text draws normally.
     */
    static final class OpticalTitle extends TextView {
        /**
         * Reusable rect for glyph ink bounds, measured relative to the baseline, so its top is
         * negative.
         */
        private final Rect ink = new Rect();

        OpticalTitle(Context context) {
            super(context);
        }

        @Override protected void onDraw(@NonNull Canvas canvas) {
            CharSequence text = getText();
            String value = text == null ? "" : text.toString();
            // Only a laid-out single line is shifted; without a layout, or with several lines, the
            // default drawing stands.
            if (!value.isEmpty() && getLayout() != null && getLayout().getLineCount() == 1) {
                getPaint().getTextBounds(value, 0, value.length(), ink);
                int save = canvas.save();
                // Moves the ink centre onto the view's middle. With height 60, baseline 44 and ink
                // from -30 to 0 (centre -15), the shift is 30 - 44 + 15 = 1px down.
                canvas.translate(0f, getHeight() / 2f - getBaseline() - ink.exactCenterY());
                super.onDraw(canvas);
                canvas.restoreToCount(save);
                return;
            }
            super.onDraw(canvas);
        }
    }

    /** Heading row that widens the back button's touch area through a TouchDelegate on an ancestor. */
    private static final class NavigationHeading extends FrameLayout {
        /**
         * The host's earlier delegate, this row's delegate and the host they were set on, so
         * detaching can undo only what this row changed.
         */
        private TouchDelegate previous;
        private TouchDelegate delegate;
        private View delegateHost;

        NavigationHeading(Context context) {
            super(context);
            setTag("navigation-heading");
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Posted so the back button has its measured size and position before its bounds are
            // read.
            post(this::extendBackTarget);
        }

        private void extendBackTarget() {
            // Stops if the view was detached before the post ran, if the back button is not yet a
            // child, or if there is no ViewGroup parent.
            if (!isAttachedToWindow() || getChildCount() < 2
                    || !(getParent() instanceof ViewGroup)) return;
            ViewGroup scroll = (ViewGroup) getParent();
            // Uses the grandparent when it is a ViewGroup, else the parent, as the host that
            // receives the wider touch area.
            if (scroll.getParent() instanceof ViewGroup) scroll = (ViewGroup) scroll.getParent();
            // Index 1 is the back button because navigationHeading adds the label first.
            View action = getChildAt(1);
            Rect bounds = new Rect(0, 0, action.getWidth(), action.getHeight());
            // Converts the button's local rect into host coordinates.
            scroll.offsetDescendantRectToMyCoords(action, bounds);
            int horizontal = MatchArchiveView.dp(getContext(), 12f);
            // Grows the target 12dp left, right and up and 8dp down, clamped to the host's size. A
            // view holds one TouchDelegate, so this replaces any earlier one until detach.
            bounds.left = Math.max(0, bounds.left - horizontal);
            bounds.top = Math.max(0, bounds.top - horizontal);
            bounds.right = Math.min(scroll.getWidth(), bounds.right + horizontal);
            bounds.bottom = Math.min(scroll.getHeight(),
                    bounds.bottom + MatchArchiveView.dp(getContext(), 8f));
            delegateHost = scroll;
            previous = scroll.getTouchDelegate();
            delegate = new TouchDelegate(bounds, action);
            scroll.setTouchDelegate(delegate);
        }

        @Override protected void onDetachedFromWindow() {
            // Restores the previous delegate only if this row's delegate is still installed, so a
            // delegate set later elsewhere is left alone.
            if (delegateHost != null && delegateHost.getTouchDelegate() == delegate) {
                delegateHost.setTouchDelegate(previous);
            }
            delegateHost = null;
            delegate = null;
            previous = null;
            super.onDetachedFromWindow();
        }
    }

    /** Gradient-shaded ball with an edge stroke, a soft highlight and a small reflection. */
    private static final class BallIcon extends Drawable {
        /**
         * Base colour for each ball value, indexed by value - 1.
         */
        private static final int[] COLORS = new int[]{
                0xffca1830, 0xffedc329, 0xff14884e, 0xff885034,
                0xff196cad, 0xffd578a3, 0xff171d22};

        private final int value;
        private final boolean active;
        private final int size;
        private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint reflection = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF shine = new RectF();
        private final RectF reflectionBounds = new RectF();
        /**
         * Geometry computed in onBoundsChange and reused by draw.
         */
        private float cx;
        private float cy;
        private float radius;
        private int alpha = 255;

        BallIcon(Context context, int value, boolean active) {
            this.value = value;
            this.active = active;
            // With a Context the sizes are dp-scaled; without one the same numbers are used as
            // pixels.
            size = context == null ? 56 : Math.round(dp(context, 56f));
            edge.setStyle(Paint.Style.STROKE);
            // The stroke width must be set before setBounds, because onBoundsChange subtracts it
            // from the radius.
            edge.setStrokeWidth(context == null ? 0.6f : dp(context, 0.6f));
            // Gives the icon its intrinsic bounds up front, which runs onBoundsChange and builds
            // the shaders, so it can draw even if the host never sets bounds.
            setBounds(0, 0, size, size);
        }

        @Override protected void onBoundsChange(Rect bounds) {
            cx = bounds.exactCenterX();
            cy = bounds.exactCenterY();
            // The radius leaves room for the stroke, so a 56px icon gets 28 - 0.6 = 27.4.
            // Zero-sized bounds stop here with no shaders built, and draw then skips.
            radius = Math.max(0, Math.min(bounds.width(), bounds.height()) / 2f - edge.getStrokeWidth());
            if (radius == 0) return;
            int base = COLORS[value - 1];
            // The light centre sits up and left of the ball's centre, and the 1.68r radius carries
            // the gradient past the far edge to the darkest stop. Value 7 gets a stronger white
            // tint in its lightest stop.
            body.setShader(new RadialGradient(cx - radius * 0.30f, cy - radius * 0.43f,
                    radius * 1.68f,
                    new int[]{mix(base, Color.WHITE, value == 7 ? 0.28f : 0.19f), base,
                            mix(base, Color.BLACK, 0.26f), mix(base, Color.BLACK, 0.56f)},
                    new float[]{0f, 0.40f, 0.73f, 1f}, Shader.TileMode.CLAMP));
            // Diagonal edge gradient, brightest at the top-left; value 7 uses its own stops.
            edge.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                    value == 7 ? new int[]{0x929daea4, 0x486b7b74, 0x7292a49b}
                            : new int[]{0x52ffffff, 0x0affffff, 0x0cffffff},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            float px = cx - radius * 0.22f;
            float py = cy - radius * 0.54f;
            // Soft highlight centred at (px, py); with r = 27.4 that is about 6.0px left of and
            // 14.8px above the centre.
            RadialGradient specular = new RadialGradient(px, py, radius * 0.70f,
                    new int[]{0x40ffffff, 0x15ffffff, 0x00ffffff},
                    new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP);
            Matrix shineShape = new Matrix();
            // Squashes the circular gradient to 56% height about its centre, making an ellipse.
            // The shine oval is sized to that same ellipse, with half-height 0.70r x 0.56.
            shineShape.setScale(1f, 0.56f, px, py);
            specular.setLocalMatrix(shineShape);
            highlight.setShader(specular);
            float shineHalfHeight = radius * 0.70f * 0.56f;
            shine.set(px - radius * 0.70f, py - shineHalfHeight,
                    px + radius * 0.70f, py + shineHalfHeight);
            // A smaller, brighter reflection just above the highlight centre, squashed to 28%
            // height, with bounds computed to match below.
            RadialGradient reflected = new RadialGradient(px, py - radius * 0.025f,
                    radius * 0.32f,
                    new int[]{0x78ffffff, 0x2cffffff, 0x00ffffff},
                    new float[]{0f, 0.38f, 1f}, Shader.TileMode.CLAMP);
            Matrix reflectedShape = new Matrix();
            reflectedShape.setScale(1f, 0.28f, px, py - radius * 0.025f);
            reflected.setLocalMatrix(reflectedShape);
            reflection.setShader(reflected);
            float reflectionY = py - radius * 0.025f;
            float reflectionHalfHeight = radius * 0.32f * 0.28f;
            reflectionBounds.set(px - radius * 0.32f, reflectionY - reflectionHalfHeight,
                    px + radius * 0.32f, reflectionY + reflectionHalfHeight);
        }

        @Override public void draw(@NonNull Canvas canvas) {
            if (radius <= 0 || alpha == 0) return;
            Rect bounds = getBounds();
            // Inactive balls draw at 82% of the current alpha, so 255 becomes 209.
            int effective = active ? alpha : Math.round(alpha * 0.82f);
            // One layer holds all four shapes, so the fade is applied once to the composited ball
            // rather than to each translucent highlight separately.
            int saved = canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    effective);
            canvas.drawCircle(cx, cy, radius, body);
            canvas.drawCircle(cx, cy, radius, edge);
            canvas.drawOval(shine, highlight);
            canvas.drawOval(reflectionBounds, reflection);
            canvas.restoreToCount(saved);
        }

        /**
         * Intrinsic size is the fixed 56, dp-scaled or raw; if the host sets other bounds, the
         * ball's geometry follows them.
         */
        @Override public int getIntrinsicWidth() {
            return size;
        }

        @Override public int getIntrinsicHeight() {
            return size;
        }

        @Override public void setAlpha(int value) {
            // Clamped to 0..255 before being used as the layer alpha.
            alpha = Math.max(0, Math.min(255, value));
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            body.setColorFilter(colorFilter);
            edge.setColorFilter(colorFilter);
            reflection.setColorFilter(colorFilter);
            highlight.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        /**
         * Per-channel linear blend toward second by amount. A channel of 100 mixed 0.19 toward
         * white gives round(100 x 0.81 + 255 x 0.19) = 129. The result is opaque whatever the
         * inputs' alpha.
         */
        private static int mix(int first, int second, float amount) {
            return Color.rgb(
                    Math.round(Color.red(first) * (1f - amount) + Color.red(second) * amount),
                    Math.round(Color.green(first) * (1f - amount) + Color.green(second) * amount),
                    Math.round(Color.blue(first) * (1f - amount) + Color.blue(second) * amount));
        }
    }

    /** Black rounded tab with a short rule along its top edge. */
    private static final class SectionTab extends Drawable {
        private final boolean active;
        private final float dp;
        private final int accent;
        /**
         * Extra shortening of the top rule on each side, in pixels; negative offsets become 0.
         */
        private final float railOffset;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        SectionTab(Context context, boolean active, int accent, int railOffsetDp) {
            dp = context.getResources().getDisplayMetrics().density;
            this.active = active;
            this.accent = accent;
            railOffset = Math.max(0, railOffsetDp) * dp;
        }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(Color.BLACK);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    3f * dp, 3f * dp, paint);
            paint.setColor(active ? accent : 0xff38423e);
            paint.setAlpha(alpha);
            // width here is the rule's inset from each side: at most 8dp or a quarter of the tab
            // width.
            float width = Math.min(8f * dp, bounds.width() * 0.25f);
            float height = (active ? 2f : 1f) * dp;
            // Caps the offset so the rule keeps at least its own thickness in length. At density 2
            // on a 100px active tab, the inset is 16, height 4 and the cap (100 - 32 - 4) / 2 =
            // 32. A 20dp (40px) offset therefore becomes 32, and the rule is a 4px round dot.
            float maximumOffset = Math.max(0f, (bounds.width() - width * 2f - height) / 2f);
            float offset = Math.min(railOffset, maximumOffset);
            canvas.drawRoundRect(bounds.left + width + offset, bounds.top,
                    bounds.right - width - offset, bounds.top + height,
                    height / 2f, height / 2f, paint);
        }

        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Black rounded tab with a vertical rule on its left or right edge. */
    private static final class SideTab extends Drawable {
        private final boolean right;
        private final boolean active;
        private final float dp;
        private final int accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        SideTab(Context context, boolean active, boolean right, int accent) {
            dp = context.getResources().getDisplayMetrics().density;
            this.active = active;
            this.right = right;
            this.accent = accent;
        }

        @Override public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(Color.BLACK);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    3f * dp, 3f * dp, paint);

            // The selected marker is thicker and uses the accent colour; the other stays neutral.
            paint.setColor(active ? accent : 0xff38423e);
            paint.setAlpha(alpha);
            // Marker thickness is 2dp when active and 1dp otherwise. It is inset from top and
            // bottom by the smaller of 6dp and a quarter of the height.
            float width = (active ? 2f : 1f) * dp;
            float inset = Math.min(6f * dp, bounds.height() * 0.25f);
            // right places the marker flush with bounds.right; otherwise it sits flush with
            // bounds.left.
            float left = right ? bounds.right - width : bounds.left;
            float rightEdge = right ? bounds.right : bounds.left + width;
            canvas.drawRoundRect(left, bounds.top + inset, rightEdge, bounds.bottom - inset,
                    width / 2f, width / 2f, paint);
        }

        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }

        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Serif title view with responsive title sizing and gold rules on both sides. */
    private static final class TitleView extends View {
        private final String title;
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        TitleView(Context context, String title) {
            super(context);
            this.title = title;
            // Scans for any character in the Cyrillic and Cyrillic Supplement blocks; title must
            // be non-null or length() throws.
            boolean cyrillic = false;
            for (int index = 0; index < title.length(); index++) {
                char value = title.charAt(index);
                if (value >= '\u0400' && value <= '\u052f') cyrillic = true;
            }
            // Titles containing Cyrillic use the system serif.
            text.setTypeface(cyrillic ? Typeface.SERIF : serif(context));
            text.setColor(GOLD);
            text.setTextAlign(Paint.Align.CENTER);
            // Hairline rule width of 0.7dp.
            line.setStrokeWidth(dp(context, 0.7f));
            setContentDescription(title);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * The desired width measures the title at 32dp and adds 96dp for the side rules, and the
         * height is 54dp plus padding. onDraw replaces the text size set here.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            text.setTextSize(dp(getContext(), 32f));
            int width = getPaddingLeft() + getPaddingRight()
                    + Math.round(text.measureText(title) + dp(getContext(), 96f));
            int height = getPaddingTop() + getPaddingBottom() + Math.round(dp(getContext(), 54f));
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }

        @Override protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float width = getWidth() - left - getPaddingRight();
            float height = getHeight() - top - getPaddingBottom();
            if (width <= 0 || height <= 0 || title.isEmpty()) return;
            // Gap and rule length are capped at 3.5% and 8% of the width. The rule length only
            // reserves room, because the drawn rules run from the edges to the text. With 400px
            // width at density 2: gap 14, rule 32, text room 400 - 92 = 308.
            float gap = Math.min(dp(getContext(), 14f), width * 0.035f);
            float lineLength = Math.min(dp(getContext(), 32f), width * 0.08f);
            float maximumText = Math.max(1f, width - (lineLength + gap) * 2f);
            // Starts at the smaller of 34dp and 73% of the height. It shrinks in proportion when
            // wider than the room, then again if the line height still exceeds the height.
            text.setTextSize(Math.min(dp(getContext(), 34f), height * 0.73f));
            float measured = text.measureText(title);
            if (measured > maximumText) text.setTextSize(text.getTextSize() * maximumText / measured);
            Paint.FontMetrics metrics = text.getFontMetrics();
            if (metrics.descent - metrics.ascent > height) {
                text.setTextSize(text.getTextSize() * height / (metrics.descent - metrics.ascent));
                metrics = text.getFontMetrics();
            }
            float centerX = left + width / 2f;
            float centerY = top + height / 2f;
            float halfText = text.measureText(title) / 2f;
            float leadingEnd = centerX - halfText - gap;
            float trailingStart = centerX + halfText + gap;
            // Rules are drawn only when there is space left of the text. Each fades from
            // transparent at the outer edge to solid next to the text.
            if (leadingEnd > left) {
                line.setShader(new LinearGradient(left, centerY, leadingEnd, centerY,
                        new int[]{0x00d2b268, 0x90d2b268, LINE_GOLD}, null, Shader.TileMode.CLAMP));
                canvas.drawLine(left, centerY, leadingEnd, centerY, line);
                line.setShader(new LinearGradient(trailingStart, centerY, left + width, centerY,
                        new int[]{LINE_GOLD, 0x90d2b268, 0x00d2b268}, null, Shader.TileMode.CLAMP));
                canvas.drawLine(trailingStart, centerY, left + width, centerY, line);
            }
            // Same centring as the logo fallback: the middle of the glyph box lands on centerY.
            canvas.drawText(title, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, text);
        }
    }
}
