/*
 * Turns a MatchEngine.State into labels, colours and views for match lists and cards. The static
 * helpers derive status, mode, format, team names, dates, short ids and flag emoji. ScoreStrip
 * lays out two PlayerNameView names around a FrameTotals drawing; on each measure pass it sizes
 * the centre column from the row width and gives both names the smaller of their preferred text
 * sizes. setContentScale, setLibraryStyle and setHomeStyle adjust a strip after construction.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared text, colours and views for presenting matches. */
public final class MatchPresentation {
    private MatchPresentation() {
    }

    /**
     * Checked in priority order: a finished match beats a finished frame, which beats any pause,
     * timer review or clock recovery; otherwise the frame decides between IN PLAY and READY.
     */
    public static String status(MatchEngine.State state) {
        if (state.matchComplete) {
            return "FINISHED";
        }
        if (state.frameComplete) {
            return "INTERVAL";
        }
        if (state.paused || state.timerReviewRequired || state.clockRecoveryRequired) {
            return "PAUSED";
        }
        return state.frameStarted ? "IN PLAY" : "READY";
    }

    public static String statusCaption(MatchEngine.State state) {
        String status = status(state);
        return "READY".equals(status) ? "READY!" : status;
    }

    public static int statusColor(MatchEngine.State state) {
        // A canceled match is coloured as CANCELED, which falls to the default grey, as PAUSED
        // does.
        return statusColor(canceled(state) ? "CANCELED" : status(state));
    }

    public static int statusColor(String status) {
        switch (status) {
            case "IN PLAY":
                return 0xffc7464a;
            case "READY":
            case "FINISHED":
                return 0xff77bb91;
            case "INTERVAL":
                return 0xffc6b58c;
            default:
                return 0xffaebbb2;
        }
    }

    public static String mode(MatchEngine.State state) {
        return state.mode == MatchEngine.Mode.SHOOT_OUT ? "SHOOT-OUT"
                : state.mode == MatchEngine.Mode.SNOOKER_900 ? "SNOOKER 900" : "SNOOKER";
    }

    public static String format(MatchEngine.State state) {
        // For example, bestOf 6 reads "TOTAL 6" in TOTAL format and "BEST OF 6" otherwise.
        return (state.format == MatchEngine.Format.TOTAL ? "TOTAL " : "BEST OF ") + state.bestOf;
    }

    public static String team(MatchEngine.State state, int side) {
        // Members are joined only for doubles with a non-null team on that side; otherwise the
        // single player name is used.
        return state.doubles && state.teams != null && state.teams[side] != null
                ? String.join(" / ", state.teams[side]) : state.players[side];
    }

    public static String date(long timestampMs) {
        // A new formatter is made on each call, with English month names and the default time
        // zone.
        return new SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.ENGLISH).format(new Date(timestampMs));
    }

    public static boolean canceled(MatchEngine.State state) {
        // A complete match that is not a draw and has no winner index counts as canceled.
        return state.matchComplete && !state.matchDraw && state.matchWinner < 0;
    }

    /** Short visual label for a match; never a substitute for the full match id. */
    public static String matchId(String matchId) {
        if (matchId == null || matchId.isEmpty()) {
            return "";
        }
        // Example: "ab12-cd34-ef56-7890" loses its hyphens and keeps its first 12 characters,
        // uppercased, giving "#AB12CD34EF56"; shorter tokens are kept whole.
        String token = matchId.replace("-", "");
        return "#" + token.substring(0, Math.min(12, token.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Converts an ISO country code into flag emoji text. England, Scotland and Wales use the black
     * flag followed by a tag sequence; other GB- subdivisions fall back to the GB flag, and ordinary
     * codes become regional-indicator pairs.
     */
    public static String flag(String code) {
        if (code == null || code.isEmpty()) return "";
        String tagged = "GB-ENG".equals(code) ? "gbeng" : "GB-SCT".equals(code) ? "gbsct"
                : "GB-WLS".equals(code) ? "gbwls" : null;
        if (tagged != null) {
            StringBuilder result = new StringBuilder().appendCodePoint(0x1F3F4);
            // Each lowercase letter is moved into the tag-character block by adding 0xE0000, and
            // 0xE007F closes the sequence.
            for (char tag : tagged.toCharArray()) result.appendCodePoint(tag + 0xE0000);
            return result.appendCodePoint(0xE007F).toString();
        }
        if (code.startsWith("GB-")) code = "GB";
        // Only exactly two uppercase letters pass; lowercase or longer codes give an empty string.
        if (!code.matches("[A-Z]{2}")) return "";
        // Each letter becomes a regional indicator by its offset from 'A', so "FR" gives 0x1F1EB
        // followed by 0x1F1F7.
        return new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
    }

    public static String country(MatchEngine.State state, int side) {
        // Gives an empty string when the array is missing or too short; an element that is present
        // is returned as it is, null included.
        return state.playerCountries != null && state.playerCountries.length > side
                ? state.playerCountries[side] : "";
    }

    /** Width of the centre score column for a row of the given width. */
    static int scoreCentreWidth(Context context, int availableWidth, float contentScale) {
        float density = context.getResources().getDisplayMetrics().density;
        float preferred = 116f * contentScale * density;
        float minimum = 88f * contentScale * density;
        // The column takes 17% of the row, held between 88 and 116 dp times contentScale. At
        // density 2 and scale 1 the bounds are 176 and 232 px, so a 1000 px row gives 176 and a
        // 1200 px row gives 204.
        return Math.round(Math.max(minimum, Math.min(preferred, availableWidth * 0.17f)));
    }

    /** Width of the centre score column for a home card row. */
    static int homeScoreCentreWidth(Context context, int availableWidth, float contentScale) {
        float density = context.getResources().getDisplayMetrics().density;
        float preferred = 132f * contentScale * density;
        float minimum = 104f * contentScale * density;
        // Same rule for home cards, with a 20% share and bounds of 104 and 132 dp.
        return Math.round(Math.max(minimum, Math.min(preferred, availableWidth * 0.20f)));
    }

    public static TextView playerName(Context context, String text, String country, int textSp) {
        // The flag slot is requested only when a country code is given.
        return playerName(context, text, country, textSp,
                country != null && !country.isEmpty());
    }

    public static TextView playerName(Context context, String text, String country, int textSp,
                                      boolean showFlag) {
        PlayerNameView view = new PlayerNameView(context, text, country, textSp,
                PlayerHistory.showFlags(context));
        // Keep the flag slot width fixed so names line up across rows.
        view.setFixedFlagSlot(true);
        return view;
    }

    /**
     * Paints the left total, the divider and the right total straight onto its canvas, fitting
     * each into its own slot.
     */
    private static final class FrameTotals extends View {
        private final String left;
        private final String middle;
        private final String right;
        /**
         * Base size in sp: the totals use font plus numberAddition, the divider font minus 2.
         */
        private final int font;
        private final boolean separator;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Rect ink = new Rect();
        /**
         * Set by ScoreStrip.setContentScale; scales every text size and the width of the middle
         * slot.
         */
        private float contentScale = 1f;
        /**
         * 5 by default, lowered to 3 by setHomeStyle.
         */
        private int numberAddition = 5;

        FrameTotals(Context context, String left, String middle, String right, int font,
                    boolean separator) {
            super(context);
            this.left = left;
            this.middle = middle;
            this.right = right;
            this.font = font;
            this.separator = separator;
            setBackgroundColor(0xff145e42);
            paint.setColor(0xffefe7d1);
            paint.setTypeface(ClubStyle.numericBold(context));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFontFeatureSettings("tnum");
            // The enclosing row carries the accessibility description for this drawing.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            // The middle slot is 16 dp (scaled) for a colon or dash and 34 dp for bracketed
            // best-of text, but never over 38% of the view; the rest is split evenly between the
            // two totals.
            float maximumMiddle = Math.min(getWidth() * 0.38f,
                    MatchArchiveView.dp(getContext(), separator ? 16 * contentScale : 34 * contentScale));
            float sideWidth = (getWidth() - maximumMiddle) / 2f;
            float centreY = getHeight() * 0.50f;
            float maximumHeight = getHeight() * 0.66f;
            paint.setTypeface(ClubStyle.numericBold(getContext()));
            paint.setColor(0xffefe7d1);
            // Both totals use the smaller fitted size, so a two-digit score does not look bigger
            // than a one-digit score on the other side.
            float totalSize = Math.min(fitted(left, sideWidth - 4f, font + numberAddition, maximumHeight),
                    fitted(right, sideWidth - 4f, font + numberAddition, maximumHeight));
            draw(canvas, left, sideWidth / 2f, totalSize, centreY, true);
            draw(canvas, right, getWidth() - sideWidth / 2f, totalSize, centreY, true);

            paint.setTypeface(ClubStyle.numericBold(getContext()));
            paint.setColor(0xffc1ccc5);
            // The divider stays at 60% of the totals size when it is a colon or dash, 64% when it
            // is bracketed text, unless it must shrink further to fit its slot.
            float middleSize = Math.min(totalSize * (separator ? 0.60f : 0.64f),
                    fitted(middle, maximumMiddle - 2f, font - 2, maximumHeight));
            draw(canvas, middle, getWidth() / 2f, middleSize, centreY, !separator);
        }

        private float fitted(String text, float maximumWidth, int size, float maximumHeight) {
            // Starts from the sp size times contentScale and scaledDensity, then shrinks by the
            // tighter of the width and height ratios, stopping once the text fits within 0.1% or
            // after three passes. For example, text 120 px wide in a 90 px slot is scaled by 0.75
            // and measured again.
            paint.setTextSize(size * contentScale * getResources().getDisplayMetrics().scaledDensity);
            for (int attempt = 0; attempt < 3; attempt++) {
                // Height is fitted against the full digit run so every total shares one size.
                paint.getTextBounds("0123456789", 0, 10, ink);
                float horizontal = maximumWidth / Math.max(1f, paint.measureText(text));
                float vertical = maximumHeight / Math.max(1, ink.height());
                float scale = Math.min(1f, Math.min(horizontal, vertical));
                if (scale >= 0.999f) {
                    break;
                }
                paint.setTextSize(paint.getTextSize() * scale);
            }
            return paint.getTextSize();
        }

        private void draw(android.graphics.Canvas canvas, String text, float centreX, float size,
                          float centreY, boolean capsHeight) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), ink);
            // Horizontal centring uses the text's own ink bounds, so a narrow glyph still sits in
            // the middle of its slot.
            float x = centreX - ink.exactCenterX();
            if (capsHeight) {
                // The vertical centre then comes from the whole digit run, so strings with
                // different glyphs share one baseline.
                paint.getTextBounds("0123456789", 0, 10, ink);
            }
            canvas.drawText(text, x, centreY - ink.exactCenterY(), paint);
        }
    }

    /** Score row: two player names around the frame totals. */
    public static final class ScoreStrip extends LinearLayout {
        private final int baseHeightDp;
        private final PlayerNameView leftName;
        private final PlayerNameView rightName;
        private final FrameTotals totals;
        private boolean libraryStyle;
        private boolean homeStyle;

        public ScoreStrip(Context context, MatchEngine.State state, boolean live, int height,
                          int textSp) {
            this(context, state, live, height, textSp, false);
        }

        public ScoreStrip(Context context, MatchEngine.State state, boolean live, int height,
                          int textSp, boolean centerProfileNames) {
            this(context, state, live, height, textSp, centerProfileNames, false);
        }

        public ScoreStrip(Context context, MatchEngine.State state, boolean live, int height,
                          int textSp, boolean centerProfileNames, boolean homeCard) {
            super(context);
            // The row height is capped at 40 dp before content scaling.
            baseHeightDp = Math.min(height, 40);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBaselineAligned(false);
            setBackgroundColor(0);

            // Doubles sides show joined team names without a flag; singles sides go through
            // playerName, which always returns a PlayerNameView, so the cast holds.
            leftName = state.doubles
                    ? new PlayerNameView(context, team(state, 0), "", textSp, false) : (PlayerNameView)
                    playerName(context, team(state, 0), country(state, 0), textSp,
                            state.playerFlagsEnabled);
            leftName.setFlagOnRight(true);
            leftName.setBackgroundColor(0xff070909);
            addView(leftName, new LayoutParams(0, MatchArchiveView.dp(context, baseHeightDp), 1f));

            // The divider is an en dash for a finished match, a colon for a live one, and
            // otherwise the best-of count in brackets, such as "(7)"; only the bracketed form is
            // drawn as full-height text.
            String divider = state.matchComplete ? "–" : live ? ":" : "(" + state.bestOf + ")";
            totals = new FrameTotals(context, String.valueOf(state.framesWon[0]), divider,
                    String.valueOf(state.framesWon[1]), textSp, live || state.matchComplete);
            // onMeasure replaces this 96 dp width with the computed centre width.
            addView(totals, new LayoutParams(MatchArchiveView.dp(context, 96),
                    MatchArchiveView.dp(context, baseHeightDp)));

            rightName = state.doubles
                    ? new PlayerNameView(context, team(state, 1), "", textSp, false) : (PlayerNameView)
                    playerName(context, team(state, 1), country(state, 1), textSp,
                            state.playerFlagsEnabled);
            rightName.setFlagOnRight(false);
            rightName.setBackgroundColor(0xff070909);
            addView(rightName, new LayoutParams(0, MatchArchiveView.dp(context, baseHeightDp), 1f));

            leftName.setFlagWidthDp(24f);
            rightName.setFlagWidthDp(24f);
            leftName.setCentreNameOnPanel(true);
            rightName.setCentreNameOnPanel(true);
            leftName.setFlagAtPanelEdge(true);
            rightName.setFlagAtPanelEdge(true);
            // Only singles names are held to one line.
            if (!state.doubles) {
                leftName.setMaxLines(1);
                rightName.setMaxLines(1);
            }
            applyNameInsets(1f);

            // Spoken text reads like "A, 3 to 2, B, BEST OF 7"; the format part is left out once
            // the match is complete.
            setContentDescription(team(state, 0) + ", "
                    + state.framesWon[0] + " to " + state.framesWon[1] + ", "
                    + team(state, 1) + (state.matchComplete ? "" : ", " + format(state)));
        }

        /** A long-clickable strip takes every touch itself so its children cannot consume it. */
        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            return isLongClickable() || super.onInterceptTouchEvent(ev);
        }

        void setContentScale(float scale) {
            // Clamped to 1 to 1.5, then applied to both names, the totals drawing, every child's
            // height and the name insets.
            scale = Math.max(1f, Math.min(1.5f, scale));
            leftName.setContentScale(scale);
            rightName.setContentScale(scale);
            totals.contentScale = scale;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.height = MatchArchiveView.dp(getContext(), baseHeightDp * scale);
                if (child == totals) params.width = MatchArchiveView.dp(getContext(), 96f * scale);
                child.setLayoutParams(params);
                child.invalidate();
            }
            applyNameInsets(scale);
        }

        /**
         * Outer edges get 8 dp, the edges facing the totals 12 dp (8 in home style), and 3 dp top
         * and bottom, all multiplied by scale.
         */
        private void applyNameInsets(float scale) {
            // Home style uses a narrower centre-facing inset.
            int edge = MatchArchiveView.dp(getContext(), 8f * scale);
            int centre = MatchArchiveView.dp(getContext(), (homeStyle ? 8f : 12f) * scale);
            int vertical = MatchArchiveView.dp(getContext(), 3f * scale);
            leftName.setPadding(edge, vertical, centre, vertical);
            // Mirror the centre edge: the card's right boundary is symmetrical to its left.
            rightName.setPadding(centre, vertical, edge, vertical);
        }

        void setLibraryStyle() {
            // Read only by onMeasure, which widens the centre column on tablets.
            libraryStyle = true;
            requestLayout();
        }

        void setHomeStyle() {
            // Meant to be called after construction: it reapplies the insets at the current scale
            // and lowers the totals' size addition from 5 to 3.
            homeStyle = true;
            leftName.setFixedFlagSlot(true);
            rightName.setFixedFlagSlot(true);
            leftName.setFlagWidthDp(24f);
            rightName.setFlagWidthDp(24f);
            applyNameInsets(totals.contentScale);
            totals.numberAddition = 3;
            totals.invalidate();
            requestLayout();
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams totalsParams = (LayoutParams) totals.getLayoutParams();
            int preferredTotals = homeStyle ? homeScoreCentreWidth(getContext(), width, totals.contentScale)
                    : scoreCentreWidth(getContext(), width, totals.contentScale);
            // On tablets the library row widens the centre column, up to a third of the row.
            if (libraryStyle && LandscapeMetrics.from(getContext()).tablet) {
                preferredTotals = Math.min(width / 3, Math.round(preferredTotals * 1.18f));
            }
            // Set before super.onMeasure so the two weighted name columns share whatever width is
            // left. On a tablet library row, 200 px becomes 236 px, unless a third of the row is
            // smaller.
            totalsParams.width = preferredTotals;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Once measured, both names take the smaller of their preferred sizes so the pair
            // shows at one size.
            float paired = Math.min(leftName.preferredTextSize(), rightName.preferredTextSize());
            leftName.setPairTextSize(paired);
            rightName.setPairTextSize(paired);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Repeats the pairing after layout, once the children have their final bounds.
            float paired = Math.min(leftName.preferredTextSize(), rightName.preferredTextSize());
            leftName.setPairTextSize(paired);
            rightName.setPairTextSize(paired);
        }
    }
}
