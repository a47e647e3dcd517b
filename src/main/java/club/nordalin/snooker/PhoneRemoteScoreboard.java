/*
 * Custom View that paints a snooker match board onto a black canvas from the latest
 * PhoneRemoteBoard snapshot. Any of the update() overloads stores that snapshot, rebuilds the flag
 * drawables, feeds the clock helper and rewrites the accessibility sentence, then invalidates.
 * onDraw lays out a status row, a name banner and a score row as fractions of the view height,
 * with a centre column of 28% of the width, and adds a footer showing the result, blue-ball marks
 * or the current break. All drawing shares one Paint and one Rect, so each helper sets typeface,
 * size, colour and style itself before drawing. While a clock is running, onDraw reposts itself
 * every 50 ms.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

final class PhoneRemoteScoreboard extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect ink = new Rect();
    private final PhoneRemoteClock clocks = new PhoneRemoteClock();
    /**
     * Multiplier for every dp and sp size: 1.25 when the smaller screen side is at least 600dp,
     * otherwise 1.
     */
    private final float scale;
    private PhoneRemoteBoard board;
    private boolean connected;
    /**
     * Lazily created ball icons for the break footer, indexed by the counter index drawBreak
     * receives.
     */
    private final Drawable[] breakBalls = new Drawable[7];
    /**
     * Flag drawables for the two sides; null when that side's flag code is empty.
     */
    private final Drawable[] flags = new Drawable[2];

    PhoneRemoteScoreboard(Context context) {
        super(context);
        Configuration configuration = getResources().getConfiguration();
        scale = Math.min(configuration.screenWidthDp, configuration.screenHeightDp) >= 600 ? 1.25f : 1f;
        setTag("phone-remote-scoreboard");
        setSoundEffectsEnabled(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("Match scoreboard unavailable. Waiting for the controlling device.");
    }

    /**
     * Short overloads default to a connected reader and an empty status string.
     */
    void update(PhoneRemoteBoard next) {
        update(next, true);
    }

    void update(PhoneRemoteBoard next, boolean readerConnected) {
        update(next, readerConnected, "");
    }

    void update(PhoneRemoteBoard next, boolean readerConnected, String status) {
        if (board != next) {
            for (int side = 0; side < 2; side++) {
                // Rebuild a flag only when it is missing or its code changed.
                String oldFlag = board == null ? "" : side == 0 ? board.flag1 : board.flag2;
                // A null snapshot counts as empty codes, so both flags become null when the board
                // is cleared.
                String newFlag = next == null ? "" : side == 0 ? next.flag1 : next.flag2;
                if (flags[side] == null || !oldFlag.equals(newFlag)) {
                    flags[side] = newFlag.isEmpty() ? null : new FlatFlagDrawable(getContext(), newFlag);
                }
            }
        }
        // The clock helper gets the new snapshot with the current elapsed-realtime stamp before
        // the field changes, so later age/frame/shot queries in onDraw measure from this update.
        clocks.update(next, SystemClock.elapsedRealtime(), readerConnected, status);
        board = next;
        connected = readerConnected;
        // One accessibility sentence summarising the whole board.
        setContentDescription(next == null
                ? "Match scoreboard unavailable. Waiting for the controlling device."
                : next.p1 + ", " + next.points1 + " points, " + next.frames1
                        + " frames. " + next.p2 + ", " + next.points2 + " points, "
                        + next.frames2 + " frames. " + next.statusLabel() + ".");
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        // Finished matches and frame intervals shrink the upper rows so the completion footer gets
        // more height.
        boolean complete = board != null && ("FINISHED".equals(board.status)
                || "FRAME_INTERVAL".equals(board.status));
        float statusBot = height * (complete ? 0.15f : 0.19f);
        float namesBot = height * (complete ? 0.39f : 0.48f);
        float scoreBot = height * (complete ? 0.68f : 0.76f);
        // Example for width 1000: framesWidth 280, column1Right 360, column2Left 640, so each
        // player column is 360 wide.
        float framesWidth = width * 0.28f;
        float column1Right = (width - framesWidth) / 2f;
        float column2Left = column1Right + framesWidth;

        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height, paint);
        // Without a snapshot only the two placeholder lines are drawn and no redraw is scheduled.
        if (board == null) {
            text(canvas, "MATCH SCOREBOARD", width / 2f, height * 0.40f,
                    width - dp(24f), 14, 0xFFAEBBB2, true);
            text(canvas, "WAITING FOR MATCH", width / 2f, height * 0.75f,
                    width - dp(24f), 11, 0xFF898D92, false);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long age = clocks.age(now);
        boolean clocksVisible = board.showClocks();
        // If any of the three control checks is true, the frame clock is hidden and the footer
        // shows blue-ball marks instead of the break.
        boolean countdown = PhoneRemoteControls.starter(board) || PhoneRemoteControls.blue(board)
                || PhoneRemoteControls.black(board);
        boolean active = "IN_PLAY".equals(board.status);

        // --- status row: colour reinforces text ------------------------------
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, statusBot, paint);
        // In-play and cancelled or abandoned states share one colour, paused and frame interval
        // each have their own, and every other status falls to the last.
        int statusColor = active ? 0xFFC7464A : board.status.startsWith("CANCEL")
                || "ABANDONED".equals(board.status) ? 0xFFC7464A
                : "PAUSED".equals(board.status) ? 0xFFAEBBB2
                : "FRAME_INTERVAL".equals(board.status) ? 0xFFC6B58C : 0xFF77BB91;
        flag(canvas, flags[0], column1Right / 2f, statusBot / 2f, statusBot * 0.62f);
        flag(canvas, flags[1], (column2Left + width) / 2f, statusBot / 2f, statusBot * 0.62f);
        text(canvas, board.statusLabel(), width / 2f, statusBot / 2f,
                framesWidth + dp(24f), 12, statusColor, true);

        boolean overlaid = "PAUSED".equals(board.status);
        // When paused, the banner is drawn into a layer at 82% opacity; otherwise a plain save
        // keeps restoreToCount valid in both cases.
        int banner = overlaid ? canvas.saveLayerAlpha(0, statusBot, width, namesBot,
                (int) (255 * 0.82f)) : canvas.save();
        paint.setColor(0xFF145E42);
        canvas.drawRect(column1Right, statusBot, column2Left, namesBot, paint);
        String nameOne = board.p1.toUpperCase(Locale.ROOT);
        String nameTwo = board.p2.toUpperCase(Locale.ROOT);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(scaledPx(20));
        paint.setTextScaleX(1);
        float maxNameWidth = column1Right - dp(12f);
        float nameWidth = Math.max(paint.measureText(nameOne), paint.measureText(nameTwo));
        // Both names share one size so they stay matched, e.g. limit 150 and widest name 200 give
        // 20 × 0.75 = 15; the max(1) guards against empty names.
        float nameSize = scaledPx(20) * Math.min(1f, maxNameWidth / Math.max(1f, nameWidth));
        float nameY = (statusBot + namesBot) / 2f;
        name(canvas, nameOne, column1Right / 2f, nameY, nameSize);
        name(canvas, nameTwo, (column2Left + width) / 2f, nameY, nameSize);

        // --- frames-of-the-match dashboard ----------------------------------
        if ("SHOOT_OUT".equals(board.mode)) {
            // In shoot-out mode the centre cell shows the remaining frame time, or a dash when the
            // clock is hidden, counting down or expired.
            long remaining = clocks.frame(now);
            frameText(canvas, clocksVisible && !countdown && remaining > 0L
                    ? PhoneRemoteBoard.time(remaining) : "—", width / 2f, nameY,
                    framesWidth - dp(8f), 21, frameTime(remaining, clocksVisible && !countdown));
        } else {
            String max = board.showClocks() ? "(" + board.maxFrames + ")" : "–";
            // Each frame-count cell is 28% of the centre column (78.4 for a 280 column); the
            // middle label gets the rest minus 4dp.
            float column = 0.28f * framesWidth;
            text(canvas, Integer.toString(board.frames1), column1Right + column / 2f, nameY,
                    column - dp(4f), 20, 0xFFEFE7D1, true);
            text(canvas, max, width / 2f, nameY, framesWidth - column * 2 - dp(4f),
                    12, 0xFFEFE7D1, true);
            text(canvas, Integer.toString(board.frames2), column2Left - column / 2f, nameY,
                    column - dp(4f), 20, 0xFFEFE7D1, true);
        }
        paint.setColor(0xFF38423E);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(0.6f)));
        // The half-pixel insets keep the stroke inside the banner bounds.
        canvas.drawRect(0.5f, statusBot + 0.5f, width - 0.5f, namesBot - 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Restoring here composites the paused banner layer before the score area is drawn.
        canvas.restoreToCount(banner);

        // While paused, the score area is drawn at only 8% opacity.
        int scoring = overlaid ? canvas.saveLayerAlpha(0, namesBot, width, height,
                (int) (255 * 0.08f)) : canvas.save();
        float scoreY = (namesBot + scoreBot) / 2f;
        // Points text may use the player column minus 76dp, but never less than 24dp.
        float side = Math.max(dp(24f), column1Right - dp(76f));
        text(canvas, Integer.toString(board.points1), column1Right / 2f, scoreY, side,
                27, 0xFFEFE7D1, true);
        text(canvas, Integer.toString(board.points2), (column2Left + width) / 2f, scoreY, side,
                27, 0xFFEFE7D1, true);
        if ("SHOOT_OUT".equals(board.mode)) {
            text(canvas, "SHOOT-OUT", width / 2f, scoreY, framesWidth - dp(8f),
                    10, 0xFFEFE7D1, true);
        }
        // 900-second snooker shows its frame timer in the score row between the two scores.
        if (clocksVisible && !countdown && "SNOOKER_900".equals(board.mode)) {
            long remaining = clocks.frame(now);
            text(canvas, remaining > 0 ? PhoneRemoteBoard.time(remaining) : "—", width / 2f,
                    scoreY, framesWidth - dp(8f), 17,
                    frameTime(remaining, true), true);
        }
        if (board.showPointer() && !PhoneRemoteControls.starter(board)) {
            long shot = PhoneRemoteControls.visibleShot(board, age);
            // A non-negative result from visibleShot only decides that the shot time is shown; the
            // value drawn comes from the clock helper.
            if (shot >= 0) shot = clocks.shot(now);
            // The pointer sits 8dp from the active player's outer edge, and direction flips the
            // triangle so its tip points inward.
            float highlightCellinterior = board.activePlayer == 0 ? dp(8f) : width - dp(8f);
            float x = highlightCellinterior, pointerSize = dp(3.5f);
            float direction = board.activePlayer == 0 ? 1f : -1f;
            Path pointer = new Path();
            pointer.moveTo(x - direction * pointerSize, scoreY - pointerSize);
            pointer.lineTo(x + direction * pointerSize, scoreY);
            pointer.lineTo(x - direction * pointerSize, scoreY + pointerSize);
            pointer.close();
            paint.setColor(0xFF77BB91);
            canvas.drawPath(pointer, paint);
            if (shot >= 0) {
                int warning = PhoneRemoteBoard.shotWarning(board, shot);
                // Milliseconds are rounded up to whole seconds, e.g. 1500 gives 2 and 1 gives 1,
                // so the count reads 0 only at zero. Warning levels 2, 1 and 0 pick their colours
                // and any other value falls back to grey.
                text(canvas, Long.toString((shot + 999) / 1000),
                        x + direction * dp(17f), scoreY, dp(21f), 12,
                        warning == 2 ? 0xFFC7464A : warning == 1 ? 0xFFE69A3B
                                : warning == 0 ? 0xFF77BB91 : 0xFFAEBBB2, true);
            }
        }

        // --- footer: match result, blue-ball marks or current break ----------
        if (complete) {
            drawCompletion(canvas, width, height);
        } else if (countdown || "BLUE BALL WON".equals(board.details.resultLabel)) {
            for (int player = 0; player < 2; player++) {
                drawBlueResult(canvas, player == 0 ? column1Right / 2f : (column2Left + width) / 2f,
                        height * 0.83f, board.details.blueLastResults[player]);
            }
            if ("BLUE BALL WON".equals(board.details.resultLabel) && board.details.resultWinner >= 0) {
                text(canvas, "BLUE BALL WON", board.details.resultWinner == 0 ? column1Right / 2f
                        : (column2Left + width) / 2f, height * 0.95f, column1Right - dp(12f),
                        10, 0xFF77BB91, true);
            }
        } else if (!overlaid) {
            // The break is hidden while paused.
            drawBreak(canvas, width, scoreBot, height);
        }
        canvas.restoreToCount(scoring);

        // Polling stops once the age passes 4 s, when disconnected, or when neither clock runs, so
        // a stale board is not redrawn forever.
        if (connected && clocksVisible && (board.details.frameClockRunning
                || board.details.shotClockRunning) && age < 4000) {
            // Invalidation still happens only while a clock is running.
            postInvalidateDelayed(50);
        }
    }

    /**
     * Colour tiers for remaining frame time: grey when not counting or at zero, one warning colour
     * at 60 s or less, another up to 5 minutes, and the normal text colour above that.
     */
    private int frameTime(long remainingMillis, boolean counting) {
        if (!counting || remainingMillis <= 0) return 0xFFAEBBB2;
        if (remainingMillis <= 60_000) return 0xFFFF8990;
        return remainingMillis <= 5 * 60_000 ? 0xFFFFCE58 : 0xFFEFE7D1;
    }

    private void frameText(Canvas canvas, String value, float x, float y, float width,
            int sizeSp, int color) {
        // The outline pass relies on text() leaving the paint style alone; the style must go back
        // to FILL for the second pass and for later drawing.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.8f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        text(canvas, value, x, y, width, sizeSp, 0xFF081810, true);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, value, x, y, width, sizeSp, color, true);
    }

    private void flag(Canvas canvas, Drawable flag, float cx, float cy, float height) {
        if (flag == null) return;
        // Flags keep a 4:3 shape, e.g. height 30 gives bounds 40 wide centred on cx, cy.
        float width = height * 4f / 3f, half = height / 2f;
        flag.setBounds(Math.round(cx - width / 2f), Math.round(cy - half),
                Math.round(cx + width / 2f), Math.round(cy + half));
        flag.draw(canvas);
    }

    private void drawBreak(Canvas canvas, float width, float top, float bottom) {
        // Nothing is drawn without break points or an active player.
        if (board.details.breakPoints <= 0 || board.activePlayer < 0) return;
        float left = board.activePlayer == 0 ? dp(8f) : width / 2f + dp(8f);
        // For either player the area spans that player's half of the width minus 8dp on each side.
        float right = width / 2f + left - dp(16f);
        float centreY = (top + bottom) / 2f, usable = right - left;

        String label = "BREAK: " + board.details.breakPoints;
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(scaledPx(12));
        float labelWidth = paint.measureText(label);
        int[] counters = board.details.breakBalls;
        paint.setTextSize(scaledPx(9));
        float ballsWidth = 0;
        int visible = 0;
        // This measurement must match the drawing loop below: 14dp per ball, the count text only
        // when above 1, and 4dp gaps between balls.
        for (int value : counters) {
            if (value <= 0) continue;
            visible++;
            ballsWidth += dp(14f) + (value > 1 ? dp(2f) + paint.measureText(Integer.toString(value)) : 0);
        }
        if (visible > 0) ballsWidth += dp(4f) * (visible - 1);
        float contentWidth = labelWidth + (visible > 0 ? dp(7f) : 0) + ballsWidth;
        // Label and balls shrink together, never grow; player 1's content is right-aligned by
        // starting at right minus its scaled width.
        float scale = Math.min(1f, usable / Math.max(1f, contentWidth));
        float start = board.activePlayer == 0 ? left : right - contentWidth * scale;
        int checkpoint = canvas.save();
        // Translating to the row centre lets the drawing below use y = 0 as the vertical middle.
        canvas.translate(start, centreY);
        canvas.scale(scale, scale);

        // Label and ball counters are scaled together so they fit within the
        // active player's half instead of overflowing it.
        text(canvas, label, labelWidth / 2f, 0, labelWidth, 12, 0xFFC7464A, true);
        float x = labelWidth + (visible > 0 ? dp(7f) : 0);
        // Balls are drawn in the order counterBallOrder gives, and each icon is created once and
        // then reused.
        for (int ball : MatchStatistics.counterBallOrder(counters)) {
            if (breakBalls[ball] == null) {
                breakBalls[ball] = ClubStyle.ballIcon(getContext(), ball + 1, true);
            }
            Drawable drawable = breakBalls[ball];
            float size = dp(14f);
            drawable.setBounds(Math.round(x), Math.round(-size / 2), Math.round(x + size),
                    Math.round(size / 2));
            drawable.draw(canvas);
            x += size;
            if (counters[ball] > 1) {
                // Typeface and size are set again because text() has just changed them.
                paint.setTypeface(ClubStyle.bold(getContext()));
                paint.setTextSize(scaledPx(9));
                float countWidth = paint.measureText(Integer.toString(counters[ball]));
                x += dp(2f);
                text(canvas, Integer.toString(counters[ball]), x + countWidth / 2f, 0, countWidth, 9,
                        0xFFEFE7D1, true);
                x += countWidth;
            }
            x += dp(4f);
        }
        canvas.restoreToCount(checkpoint);
    }

    /**
     * A negative result draws nothing; 1 draws a tick and any other value draws a cross.
     */
    private void drawBlueResult(Canvas canvas, float cx, float cy, int result) {
        if (result < 0) return;
        float offset = dp(4f);
        paint.setColor(result == 1 ? 0xFF77BB91 : 0xFFC7464A);
        paint.setStrokeWidth(dp(1.8f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (result == 1) {
            // A tick drawn from lines rather than a font glyph.
            canvas.drawLine(cx - offset, cy, cx - offset * .25f, cy + offset * .7f, paint);
            canvas.drawLine(cx - offset * .25f, cy + offset * .7f, cx + offset, cy - offset * .7f, paint);
        } else {
            canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, paint);
            canvas.drawLine(cx + offset, cy - offset, cx - offset, cy + offset, paint);
        }
        // The cap goes back to BUTT because the shared Paint also draws rectangle borders and text
        // outlines.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawCompletion(Canvas canvas, float width, float height) {
        // The columns are recomputed from the same 28% split that onDraw uses.
        float column1Right = (width - 0.28f * width) / 2f;
        float column2Left = column1Right + 0.28f * width;
        // The result label is drawn only under the winner's column; a negative winner leaves it
        // out.
        if (board.details.resultWinner >= 0) {
            text(canvas, board.details.resultLabel, board.details.resultWinner == 0 ? column1Right / 2f
                    : (column2Left + width) / 2f, height * 0.72f, column1Right - dp(12f),
                    11, 0xFF77BB91, true);
        }
        for (int side = 0; side < 2; side++) {
            float cx = side == 0 ? column1Right / 2f : (column2Left + width) / 2f;
            if (board.details.blueLastResults[side] >= 0) {
                drawBlueResult(canvas, cx, height * 0.82f, board.details.blueLastResults[side]);
            }
            // A negative highest break means none is shown for that side.
            if (board.details.highestBreaks[side] >= 0) {
                text(canvas, "HIGHEST BREAK: " + board.details.highestBreaks[side], cx,
                        height * 0.94f, column1Right - dp(12f), 10, 0xFFAEBBB2, true);
            }
        }
    }

    /**
     * Size is already in pixels here, unlike text(), and no shrinking is done because the caller
     * has already fitted both names.
     */
    private void name(Canvas canvas, String value, float cx, float cy, float size) {
        paint.setTextScaleX(1);
        paint.setTypeface(ClubStyle.bold(getContext()));
        paint.setTextSize(size);
        paint.setColor(0xFFEFE7D1);
        paint.getTextBounds(value, 0, value.length(), ink);
        // Subtracting the ink centre puts the glyphs' visible middle on cy, not the baseline.
        canvas.drawText(value, cx - paint.measureText(value) / 2f, cy - ink.exactCenterY(), paint);
    }

    private void text(Canvas canvas, String value, float cx, float cy, float availableWidth,
            int preferredSp, int color, boolean bold) {
        // Empty strings return early, which also avoids a zero-width text measurement.
        if (value.isEmpty()) return;
        paint.setTextScaleX(1);
        paint.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
        paint.setTextSize(scaledPx(preferredSp));
        float width = paint.measureText(value);
        // Text that is too wide shrinks in proportion, e.g. 120 px of text in 90 px gives 0.75 of
        // the preferred size.
        if (width > availableWidth) paint.setTextSize(paint.getTextSize() * availableWidth / width);
        paint.setColor(color);
        paint.getTextBounds(value, 0, value.length(), ink);
        canvas.drawText(value, cx - paint.measureText(value) / 2f, cy - ink.exactCenterY(), paint);
    }

    /**
     * Converts to pixels using display density times the tablet scale.
     */
    private float dp(float value) {
        return value * scale * getResources().getDisplayMetrics().density;
    }

    /**
     * Like dp() but uses scaledDensity, so text also follows the user's font-size setting.
     */
    private float scaledPx(float value) {
        return value * scale * getResources().getDisplayMetrics().scaledDensity;
    }
}
