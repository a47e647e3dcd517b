/*
 * Draws the marker's scoreboard by hand on a black canvas: a status row with the two player flags,
 * a turn arrow and the status label, then a centre score box with names and frame counts, then
 * each player's points and the marker's own break as ball icons. update() stores the latest
 * PhoneRemoteBoard and journal state, rebuilds the flag drawables when a flag code changes, and
 * refreshes the spoken description before invalidating. onDraw reads only those stored fields, so
 * update must run before anything but the waiting message appears. All drawing shares one Paint,
 * and each helper sets its own typeface, size and colour before use.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

/** Marker-local scoreboard with the marker's own break. */
final class MarkerWorkspaceBoard extends View {
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect ink = new Rect();
  private final MarkerLayout metrics;
  /**
   * Ball icons are created on first use in drawBreak and kept; index 0 holds ball value 1.
   */
  private final Drawable[] balls = new Drawable[7];
  /**
   * Slot 0 belongs to player one and slot 1 to player two; null means no flag code, and flag()
   * then draws nothing.
   */
  private final Drawable[] flags = new Drawable[2];
  private PhoneRemoteBoard board;
  private MarkerPadJournal.State own;
  /**
   * When true, onDraw stops after the frame score row, so points, the break and the paused shade
   * are hidden.
   */
  private boolean statistics;

  MarkerWorkspaceBoard(Context context) {
    super(context);
    metrics = new MarkerLayout(context);
    setSoundEffectsEnabled(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  void setStatistics(boolean statistics) {
    this.statistics = statistics;
    invalidate();
  }

  void update(PhoneRemoteBoard board, MarkerPadJournal.State own) {
    // A flag is rebuilt only when its code differs from the stored board's code, or when its slot
    // is null, so repeated updates with the same flags reuse the drawables. A null board counts as
    // empty codes.
    for (int index = 0; index < 2; index++) {
      String flag = board == null ? "" : (index == 0 ? board.flag1 : board.flag2);
      String old = this.board == null ? "" : (index == 0 ? this.board.flag1 : this.board.flag2);
      if (flags[index] == null || !flag.equals(old)) {
        flags[index] = flag.isEmpty() ? null : new FlatFlagDrawable(getContext(), flag);
      }
    }
    this.board = board;
    this.own = own;
    // The at-table clause follows a looser rule than the drawn arrow, which also depends on
    // statistics and PhoneRemoteControls.starter.
    setContentDescription(board == null
        ? "Waiting for marker score"
        : board.p1 + ", " + board.points1 + " points. "
            + board.p2 + ", " + board.points2 + " points. Marker break "
            + (own == null ? 0 : own.breakPoints)
            + (board != null && board.activePlayer >= 0
              && (board.showPointer() || "FRAME_INTERVAL".equals(board.status))
              ? ". At table: " + (board.activePlayer == 0 ? board.p1 : board.p2) : ""));
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    float scoreTop = dp(20);
    float scoreBottom = dp(56);
    float scoreWidth = width * 0.28f;
    float playerWidth = (width - scoreWidth) / 2f;
    canvas.drawColor(0xFF000000);
    if (board == null) {
      text(canvas, "WAITING FOR MATCH", width / 2f, height / 2f, width - dp(20),
          13, 0xFFAEBBB2, true);
      return;
    }
    // Picks the status label colour: one colour for in-play, any CANCEL-prefixed status and
    // abandoned, others for paused and frame interval, and a default for every other status.
    int status = "IN_PLAY".equals(board.status)
        || board.status.startsWith("CANCEL")
        || "ABANDONED".equals(board.status)
        ? 0xFFC7464A : "PAUSED".equals(board.status)
        ? 0xFFAEBBB2 : "FRAME_INTERVAL".equals(board.status)
        ? 0xFFC6B58C : 0xFF77BB91;
    flag(canvas, flags[0], playerWidth / 2f, scoreTop / 2f, dp(12));
    flag(canvas, flags[1], playerWidth + scoreWidth + playerWidth / 2f, scoreTop / 2f, dp(12));
    // The arrow shows during a frame interval whenever a player is active; otherwise it needs
    // showPointer, and then either statistics mode or a board that PhoneRemoteControls.starter
    // rejects.
    if (board.activePlayer >= 0
        && (board.showPointer() && (statistics || !PhoneRemoteControls.starter(board))
        || "FRAME_INTERVAL".equals(board.status))) {
      drawTurnByFlag(canvas, width, playerWidth, scoreWidth, scoreTop / 2f);
    }
    text(canvas, board.statusLabel(), width / 2f, scoreTop / 2f, scoreWidth + dp(12), 11,
        status, true);
    // Clears any shader left on the shared pen so the score box is filled with a plain colour.
    pen.setShader(null);
    pen.setColor(0xFF145E42);
    canvas.drawRoundRect(new RectF(playerWidth, scoreTop, playerWidth + scoreWidth, scoreBottom),
        dp(4), dp(4), pen);
    String left = board.p1.toUpperCase(Locale.ROOT);
    String right = board.p2.toUpperCase(Locale.ROOT);
    pen.setTypeface(ClubStyle.bold(getContext()));
    pen.setTextSize(sp(20));
    // Both names share one size taken from the wider name, so they shrink together. Example: if
    // the wider name measures 150 px at sp(20) and the name slot is 100 px, both are drawn at two
    // thirds of sp(20).
    float nameSize = sp(20) * Math.min(1f,
        (playerWidth - dp(12)) / Math.max(1f, Math.max(pen.measureText(left), pen.measureText(right))));
    float scoreY = (scoreBottom + scoreTop) / 2f;
    name(canvas, left, playerWidth / 2f, scoreY, nameSize);
    name(canvas, right, playerWidth + scoreWidth + playerWidth / 2f, scoreY, nameSize);
    if ("SHOOT_OUT".equals(board.mode)) {
      text(canvas, board.showClocks() && board.remainingMillis > 0 ? board.frameClock() : "\u2014",
          width / 2f, scoreY, scoreWidth - dp(8), 21, 0xFFAEBBB2, true);
    } else {
      // Each frame count gets 27% of the score box at either edge, and the text between them gets
      // what remains minus 4dp.
      float slot = scoreWidth * 0.27f;
      String extent = board.showClocks() ? "(" + board.maxFrames + ")" : "\u2013";
      score(canvas, Integer.toString(board.frames1), playerWidth + slot / 2f, scoreY, slot - dp(4), 20);
      text(canvas, extent, width / 2f, scoreY, scoreWidth - 2f * slot - dp(4),
          12, 0xFFEFE7D1, true);
      score(canvas, Integer.toString(board.frames2),
          playerWidth + scoreWidth - slot / 2f, scoreY, slot - dp(4), 20);
    }
    if (statistics) return;
    float pointY = dp(86);
    text(canvas, Integer.toString(board.points1), playerWidth / 2f, pointY, playerWidth - dp(30),
        25, 0xFFEFE7D1, true);
    text(canvas, Integer.toString(board.points2),
        playerWidth + scoreWidth + playerWidth / 2f, pointY, playerWidth - dp(30),
        25, 0xFFEFE7D1, true);
    if ("SHOOT_OUT".equals(board.mode)) {
      text(canvas, "SHOOT-OUT", width / 2f, pointY, scoreWidth - dp(8), 10, 0xFFEFE7D1, true);
    }
    if (board.showClocks() && "SNOOKER_900".equals(board.mode)) {
      text(canvas, board.remainingMillis > 0 ? board.frameClock() : "\u2014", width / 2f, pointY,
          scoreWidth - dp(8), 17, 0xFFAEBBB2, true);
    }
    drawBreak(canvas, width, dp(109));
    // Drawn last so the translucent shade covers everything from the score box down, while the
    // status row above scoreTop stays clear.
    if ("PAUSED".equals(board.status)) {
      pen.setColor(0x88000000);
      canvas.drawRect(0, scoreTop, width, height, pen);
    }
  }

  private void drawTurnByFlag(Canvas canvas, float width, float playerWidth, float scoreWidth, float y) {
    int side = board.activePlayer;
    float flagCenter = side == 0 ? playerWidth / 2f : playerWidth + scoreWidth + playerWidth / 2f;
    // The arrow sits on the outer side of the flag and points towards the centre.
    float direction = side == 0 ? 1f : -1f;
    // With no flag the arrow sits at the flag centre; with a flag it moves 15dp outward. The
    // triangle is 6dp tall, and its tip is 3dp past x towards the centre.
    float verticalClearance = dp(flags[side] == null ? 0 : 15);
    float x = flagCenter - direction * verticalClearance;
    float length = dp(3);
    Path arrow = new Path();
    arrow.moveTo(x - direction * length, y - length);
    arrow.lineTo(x + direction * length, y);
    arrow.lineTo(x - direction * length, y + length);
    arrow.close();
    pen.setColor(0xFF77BB91);
    canvas.drawPath(arrow, pen);
  }

  private void flag(Canvas canvas, Drawable drawable, float cx, float cy, float height) {
    if (drawable == null) return;
    // Flags keep a 4:3 shape; the 12dp height used by onDraw gives a 16dp width.
    float width = height * 4f / 3f;
    drawable.setBounds(Math.round(cx - width / 2f), Math.round(cy - height / 2f),
        Math.round(cx + width / 2f), Math.round(cy + height / 2f));
    drawable.draw(canvas);
  }

  private void drawBreak(Canvas canvas, float width, float top) {
    if (own == null || own.breakPoints <= 0) return;
    int[] counts = new int[7];
    // Counts how often each colour value 1 to 7 was potted in the break; other values are ignored.
    for (int ball : own.breakBalls) if (ball >= 1 && ball <= 7) counts[ball - 1]++;
    String label = "BREAK: " + own.breakPoints;
    pen.setTypeface(ClubStyle.bold(getContext()));
    pen.setTextSize(sp(12));
    // The width is measured at the same sizes the drawing loop uses, the label at 12sp and the
    // counters at 9sp, so the measured width matches the drawn width.
    float labelWidth = pen.measureText(label), gap = dp(10), ballSize = dp(14), ballGap = dp(5);
    pen.setTextSize(sp(9));
    float contentWidth = labelWidth;
    boolean first = true;
    for (int ball = 0; ball < 7; ball++) {
      if (counts[ball] <= 0) continue;
      contentWidth += (first ? gap : ballGap) + ballSize
          + (counts[ball] > 1 ? dp(2) + pen.measureText(Integer.toString(counts[ball])) : 0f);
      first = false;
    }
    // Shrinks the whole break row, never enlarges it, to fit half the board minus 16dp. Example: a
    // 200 px row with 150 px of room is drawn at 0.75. The row is left-aligned for side 0 and
    // right-aligned otherwise.
    float scale = Math.min(1f, (width / 2f - dp(16)) / contentWidth);
    float scaledLeft = own.side == 0 ? dp(8) : width - dp(8) - contentWidth * scale;
    int count = canvas.save();
    // After this translate, y = 0 is the row's vertical centre, so the label and balls are centred
    // on it.
    canvas.translate(scaledLeft, top);
    canvas.scale(scale, scale);
    text(canvas, label, labelWidth / 2f, 0, labelWidth, 12, 0xFFC7464A, true);
    float x = labelWidth;
    first = true;
    // Walks the ball indices in the order returned by MatchStatistics.counterBallOrder. A count is
    // drawn only when a ball was potted more than once.
    for (int ball : MatchStatistics.counterBallOrder(counts)) {
      x += first ? gap : ballGap;
      if (balls[ball] == null) balls[ball] = ClubStyle.ballIcon(getContext(), ball + 1, true);
      balls[ball].setBounds(Math.round(x), Math.round(-ballSize / 2f),
          Math.round(x + ballSize), Math.round(ballSize / 2f));
      balls[ball].draw(canvas);
      x += ballSize;
      if (counts[ball] > 1) {
        pen.setTypeface(ClubStyle.bold(getContext()));
        pen.setTextSize(sp(9));
        String counter = Integer.toString(counts[ball]);
        float counterWidth = pen.measureText(counter);
        x += dp(2);
        text(canvas, counter, x + counterWidth / 2f, 0, counterWidth, 9, 0xFFEFE7D1, true);
        x += counterWidth;
      }
      first = false;
    }
    // Restores the canvas state saved before the translate and scale, so later drawing is neither
    // offset nor scaled.
    canvas.restoreToCount(count);
  }

  private void name(Canvas canvas, String value, float cx, float cy, float size) {
    pen.setTypeface(ClubStyle.bold(getContext()));
    pen.setTextSize(size);
    pen.setColor(0xFFEFE7D1);
    pen.getTextBounds(value, 0, value.length(), ink);
    // Centres the glyph ink, not the baseline, on cy, using the bounds of this exact string.
    canvas.drawText(value, cx - pen.measureText(value) / 2f, cy - ink.exactCenterY(), pen);
  }

  private void score(Canvas canvas, String value, float cx, float cy, float maximumWidth, int maximumSp) {
    pen.setTypeface(ClubStyle.bold(getContext()));
    pen.setTextSize(sp(maximumSp));
    float measured = pen.measureText(value);
    if (measured > maximumWidth) pen.setTextSize(pen.getTextSize() * maximumWidth / measured);
    pen.setColor(0xFFEFE7D1);
    // Bounds of all ten digits set a common vertical position, so every score sits at the same
    // height whatever digits it contains.
    pen.getTextBounds("0123456789", 0, 10, ink);
    canvas.drawText(value, cx - pen.measureText(value) / 2f, cy - ink.exactCenterY(), pen);
  }

  private void text(Canvas canvas, String value, float cx, float cy, float width, int maximumSp,
      int color, boolean bold) {
    pen.setTypeface(bold ? ClubStyle.bold(getContext()) : ClubStyle.regular(getContext()));
    pen.setTextSize(sp(maximumSp));
    float measured = pen.measureText(value);
    // Shrinks the text in proportion so it fits the width; the max guards against a zero
    // measurement.
    if (measured > width) pen.setTextSize(pen.getTextSize() * width / Math.max(1f, measured));
    pen.setColor(color);
    pen.getTextBounds(value, 0, value.length(), ink);
    canvas.drawText(value, cx - pen.measureText(value) / 2f, cy - ink.exactCenterY(), pen);
  }

  private float dp(float value) {
    // Multiplies by the layout's own scale on top of screen density, so the whole board grows or
    // shrinks with MarkerLayout.
    return value * metrics.scale * getResources().getDisplayMetrics().density;
  }

  private float sp(float value) {
    return value * metrics.scale * getResources().getDisplayMetrics().scaledDensity;
  }
}
