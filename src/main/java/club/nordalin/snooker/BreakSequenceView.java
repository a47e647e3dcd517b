/*
 * Draws the pots of the current break as a row or small grid of ball icons, with an ellipsis slot
 * first when earlier pots were left out of the sequence. update builds a BreakSequence from the
 * match state, hides the view when it holds no balls, and rebuilds the spoken description and
 * redraws only when the pots, free flags or omitted count change. onDraw tries one to three rows,
 * keeps the layout that gives the largest ball, and centres each row. Unknown-colour pots get a
 * dark disc with a hook-and-dot mark, and free-ball pots get an outline ring.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Arrays;

final class BreakSequenceView extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    /**
     * Icons for ball values 1 to 7, stored at index value minus one; value 0 has no icon and is
     * drawn by hand in onDraw.
     */
    private final Drawable[] balls = new Drawable[7];
    private BreakSequence sequence = BreakSequence.EMPTY;

    BreakSequenceView(Context context) {
        super(context);
        for (int index = 0; index < balls.length; index++) {
            balls[index] = ClubStyle.ballIcon(context, index + 1, true);
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Stays hidden until update receives a state with at least one pot.
        setVisibility(INVISIBLE);
    }

    void update(MatchEngine.State state) {
        BreakSequence next = BreakSequence.from(state);
        // Visibility is set before the equality check, so it follows every state even when the
        // sequence itself is unchanged.
        setVisibility(next.balls.length == 0 ? INVISIBLE : VISIBLE);
        // An unchanged sequence returns early, so the description string is not rebuilt and the
        // view is not redrawn on every state update.
        if (next.omitted == sequence.omitted
                && Arrays.equals(next.balls, sequence.balls)
                && Arrays.equals(next.free, sequence.free)) {
            return;
        }
        sequence = next;
        // Indexed by ball value, so 0 reads as unknown colour and 7 as black; a value outside 0..7
        // would throw here.
        String[] names = {"unknown colour", "red", "yellow", "green", "brown", "blue", "pink", "black"};
        StringBuilder description = new StringBuilder("Current break pots: ");
        // Example: omitted 3 and balls {1, 0} with the second flagged free give "Current break
        // pots: 3 earlier pots, red, free ball unknown colour".
        if (sequence.omitted > 0) description.append(sequence.omitted).append(" earlier pots, ");
        for (int index = 0; index < sequence.balls.length; index++) {
            if (index > 0) description.append(", ");
            if (sequence.free[index]) description.append("free ball ");
            description.append(names[sequence.balls[index]]);
        }
        setContentDescription(description);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int count = sequence.balls.length;
        if (count == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float scale = LandscapeMetrics.from(getContext()).contentScale;
        float gap = 2f * density * scale;
        float maximumSize = 9f * density * scale;
        // When pots were omitted, the ellipsis takes one extra slot ahead of the balls.
        int slots = count + (sequence.omitted > 0 ? 1 : 0);
        float ballSize = 0f;
        int rows = 1;
        // Keeps the row count that yields the largest ball, capped at maximumSize; a tie keeps the
        // smaller row count because only a strictly larger size replaces it. For example, 5 slots
        // in two rows need ceil(5/2) = 3 columns.
        for (int candidate = 1; candidate <= Math.min(3, slots); candidate++) {
            int columns = (int) Math.ceil(slots / (float) candidate);
            // 8dp of width and 2dp of height are held back as margins before sizing.
            float availableWidth = Math.max(0f, getWidth() - 8f * density);
            float availableHeight = Math.max(0f, getHeight() - 2f * density);
            float candidateSize = Math.min(maximumSize, Math.min(
                    (availableWidth - (columns - 1) * gap) / columns,
                    (availableHeight - (candidate - 1) * gap) / candidate));
            if (candidateSize > ballSize) {
                ballSize = candidateSize;
                rows = candidate;
            }
        }
        int columns = (int) Math.ceil(slots / (float) rows);
        // A floor of 1px keeps the drawing going when the view is too small for any positive size.
        ballSize = Math.max(1f, ballSize);
        float totalHeight = rows * ballSize + (rows - 1) * gap;
        float top = (getHeight() - totalHeight) / 2f;
        for (int slot = 0; slot < slots; slot++) {
            int row = slot / columns;
            int column = slot % columns;
            // The last row may be short and is centred on its own count: 5 slots in 3 columns put
            // 3 balls in row 0 and 2 in row 1.
            int visibleInRow = Math.min(columns, slots - row * columns);
            float rowWidth = visibleInRow * ballSize + (visibleInRow - 1) * gap;
            float left = (getWidth() - rowWidth) / 2f + column * (ballSize + gap);
            float y = top + row * (ballSize + gap);
            // When pots were omitted, slot 0 gives ballIndex -1, which selects the ellipsis
            // branch.
            int ballIndex = slot - (sequence.omitted > 0 ? 1 : 0);
            ink.setStyle(Paint.Style.FILL);
            // Style and colour are reset for each slot because the ring and the mark leave the
            // shared paint in other states.
            ink.setColor(0xffaebbb2);
            if (ballIndex < 0) {
                ink.setTypeface(ClubStyle.regular(getContext()));
                ink.setTextSize(ballSize);
                String prefix = "\u2026";
                ink.getTextBounds(prefix, 0, prefix.length(), bounds);
                float centerX = left + ballSize / 2f;
                float centerY = y + ballSize / 2f;
                // Offsetting by the exact centre of the text bounds places the glyph's ink at the
                // slot centre, rather than its baseline.
                canvas.drawText(prefix, centerX - bounds.exactCenterX(), centerY - bounds.exactCenterY(), ink);
                continue;
            }
            int value = sequence.balls[ballIndex];
            if (value > 0) {
                Drawable ball = balls[value - 1];
                ball.setBounds(Math.round(left), Math.round(y), Math.round(left + ballSize), Math.round(y + ballSize));
                ball.draw(canvas);
            } else {
                float radius = ballSize / 2f;
                // The radius is pulled in by the smaller of 0.6dp and 8% of the ball size, and
                // never drops below 1px.
                float stroke = Math.max(1f, radius - Math.min(0.6f * density, 0.08f * ballSize));
                ink.setColor(0xff35413b);
                canvas.drawCircle(left + ballSize / 2f, y + ballSize / 2f, stroke, ink);
                drawFreeBallMark(canvas, left + ballSize / 2f, y + ballSize / 2f, ballSize);
            }
            // The free-ball ring uses the same inset radius as the unknown-colour disc, so both
            // outlines line up.
            if (sequence.free[ballIndex]) {
                ink.setColor(0xffaebbb2);
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(Math.max(0.7f, 0.55f * density));
                float radius = ballSize / 2f;
                float stroke = Math.max(1f, radius - Math.min(0.6f * density, 0.08f * ballSize));
                canvas.drawCircle(left + ballSize / 2f, y + ballSize / 2f,
                        stroke, ink);
                ink.setStyle(Paint.Style.FILL);
            }
        }
    }

    private void drawFreeBallMark(Canvas canvas, float centerX, float centerY, float ballSize) {
        // Translating to the centre and scaling by ballSize lets the path use unit coordinates, so
        // the mark and its 0.095 stroke grow with the ball; restoreToCount undoes both transforms.
        int save = canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(ballSize, ballSize);
        Path mark = new Path();
        mark.moveTo(-0.15f, -0.15f);
        mark.cubicTo(-0.15f, -0.32f, 0.16f, -0.32f, 0.16f, -0.15f);
        mark.cubicTo(0.16f, -0.03f, 0f, -0.025f, 0f, 0.065f);
        ink.setColor(0xffefe7d1);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(0.095f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(mark, ink);
        ink.setStyle(Paint.Style.FILL);
        canvas.drawCircle(0f, 0.23f, 0.055f, ink);
        canvas.restoreToCount(save);
    }
}
