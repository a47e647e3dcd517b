/*
 * Draws one of a fixed set of named line icons, chosen by the name string, into the drawable's
 * bounds. draw fits the largest centred square into the bounds, scales the canvas so that square
 * spans 24 units, and then runs the switch branch that matches the name. Every branch draws with
 * the single shared pen, and branches that change its style, colour, alpha or width set them back
 * before returning. Only the "free" icon reads the ball number and fill colour, which it uses to
 * draw a ball through ClubStyle.ballIcon or as a grey disc behind a ringed socket. Alpha and
 * colour-filter changes go straight to the pen.
 */
package club.nordalin.snooker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Small vanilla-drawable icon set for compact app controls, drawn on a 24-unit grid.
 */
public final class ControlIcon extends Drawable {
  /**
   * Picks the switch branch in draw; any name not listed there falls to the default
   * circle-with-mark drawing, and a null name makes the String switch throw NullPointerException.
   */
  private final String name;
  /**
   * Read only by the "free" icon: values 1 through 7 draw the ClubStyle ball icon, and any other
   * value, including the 0 set by the shorter constructors, draws a plain grey disc instead.
   */
  private final int ballOn;
  /**
   * Colour of the faint disc inside the free-ball socket, painted at 6% of the pen's alpha.
   */
  private final int freeBallFill;
  /**
   * Stroke width is in grid units because the canvas is scaled before drawing, so 1.7 becomes 3.4
   * pixels when the bounds are 48 pixels square.
   */
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Passes ball number 0, so a "free" icon built this way shows the grey disc rather than a
   * coloured ball.
   */
  public ControlIcon(String name, int color) {
    this(name, color, 0);
  }

  /**
   * Supplies the default socket fill colour used when none is given.
   */
  public ControlIcon(String name, int color, int ballOn) {
    this(name, color, ballOn, 0xFF141918);
  }

  public ControlIcon(String name, int color, int ballOn, int freeBallFill) {
    this.name = name;
    this.ballOn = ballOn;
    this.freeBallFill = freeBallFill;
    // The colour passed in becomes the ink for every icon, and freeBall restores it after
    // borrowing the pen for other colours.
    pen.setColor(color);
    pen.setStrokeWidth(1.7f);
    pen.setStrokeCap(Paint.Cap.ROUND);
    pen.setStrokeJoin(Paint.Join.ROUND);
    pen.setStyle(Paint.Style.STROKE);
  }

  @Override public void draw(Canvas canvas) {
    // The saved count is restored at the end, so the translate and scale below do not leak into
    // the caller's later drawing.
    int saved = canvas.save();
    // For bounds of 100 by 60 at the origin, size is 60 and the centre is (50, 30), so the canvas
    // shifts by (20, 0) and scales by 2.5.
    float size = Math.min(getBounds().width(), getBounds().height());
    float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
    canvas.translate(cx - size / 2f, cy - size / 2f);
    float scale = size / 24f;
    canvas.scale(scale, scale);

    switch (name) {
      case "practice":
        // The mortarboard top is a filled diamond, so the style switches to fill and back to
        // stroke before the cap and tassel are drawn.
        pen.setStyle(Paint.Style.FILL);
        path(canvas, 1.3f, 8.4f, 11.9f, 3.5f, 22.7f, 8.4f, 11.9f, 13.4f, 1.3f, 8.4f);
        pen.setStyle(Paint.Style.STROKE);
        Path cap = new Path(); cap.moveTo(5.6f, 12.4f); cap.lineTo(5.6f, 16.5f);
        cap.quadTo(11.9f, 21.8f, 18.2f, 16.5f); cap.lineTo(18.2f, 12.4f);
        canvas.drawPath(cap, pen); line(canvas, 22, 9, 22, 16.5f);
        break;
      case "home":
        // The first polyline is the roof peak; the second traces the walls and the doorway as one
        // open outline.
        path(canvas, 3, 11, 12, 3, 21, 11); path(canvas, 5, 10, 5, 21, 10, 21, 10, 14, 14, 14, 14, 21, 19, 21, 19, 10);
        break;
      case "controls":
        line(canvas, 3, 6, 8, 6); line(canvas, 14, 6, 21, 6); canvas.drawCircle(11, 6, 3, pen);
        line(canvas, 3, 18, 12, 18); line(canvas, 18, 18, 21, 18); canvas.drawCircle(15, 18, 3, pen);
        break;
      case "players":
      // These names share one drawing with "players".
      case "people":
      case "player-list":
        canvas.drawCircle(7.2f, 7.8f, 3.8f, pen);
        path(canvas, 3.2f, 15, 6.7f, 17.1f, 3.2f, 19.2f, 3.2f, 15);
        path(canvas, 11.2f, 15, 7.7f, 17.1f, 11.2f, 19.2f, 11.2f, 15);
        line(canvas, 6.7f, 17.1f, 7.7f, 17.1f);
        line(canvas, 17.3f, 7, 21.3f, 7); line(canvas, 17.3f, 12, 21.3f, 12); line(canvas, 17.3f, 17, 21.3f, 17);
        break;
      case "profile":
        // The oval runs from y 13 to 29, and only its top half is drawn, so the shoulders end at y
        // 21, where the base line closes them.
        canvas.drawCircle(12, 8, 4, pen); canvas.drawArc(3, 13, 21, 29, 180, 180, false, pen); line(canvas, 3, 21, 21, 21);
        break;
      case "lock":
        canvas.drawRoundRect(5, 10, 19, 21, 1.7f, 1.7f, pen); canvas.drawArc(8, 2, 16, 14, 180, 180, false, pen);
        line(canvas, 8, 8, 8, 10); line(canvas, 16, 8, 16, 10); canvas.drawCircle(12, 14.5f, .75f, pen); line(canvas, 12, 15.3f, 12, 17.5f);
        break;
      case "touch-protection":
        path(canvas, 12, 2, 21, 6, 21, 12, 19, 17, 12, 22, 5, 17, 3, 12, 3, 6, 12, 2);
        // Two partial arcs under the shield outline form the fingerprint ridges above the vertical
        // stroke.
        canvas.drawArc(7, 7, 17, 17, 185, 170, false, pen); canvas.drawArc(9, 9, 15, 17, 190, 170, false, pen);
        line(canvas, 12, 12, 12, 18);
        break;
      case "search":
        canvas.drawCircle(10, 10, 6.5f, pen); line(canvas, 15, 15, 21, 21);
        break;
      case "compare":
        line(canvas, 3, 8, 21, 8); path(canvas, 17, 4, 21, 8, 17, 12); line(canvas, 21, 16, 3, 16); path(canvas, 7, 12, 3, 16, 7, 20);
        break;
      case "delete":
        path(canvas, 5, 7, 6, 21, 18, 21, 19, 7); line(canvas, 3, 6, 21, 6); path(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
        line(canvas, 10, 10, 10, 17); line(canvas, 14, 10, 14, 17);
        break;
      case "restore":
        // Android sweeps arcs clockwise from three o'clock, so starting at -65 and sweeping 290
        // leaves a gap at the upper left, where the arrowhead polyline sits.
        canvas.drawArc(4, 4, 20, 20, -65, 290, false, pen); path(canvas, 3, 4, 3, 10, 9, 10); path(canvas, 12, 8, 12, 12, 16, 12);
        break;
      case "back":
        path(canvas, 11, 5, 4, 12, 11, 19); line(canvas, 4, 12, 21, 12);
        break;
      case "right":
        line(canvas, 3, 12, 21, 12); path(canvas, 14, 5, 21, 12, 14, 19);
        break;
      case "close":
        line(canvas, 4.5f, 4.5f, 19.5f, 19.5f); line(canvas, 19.5f, 4.5f, 4.5f, 19.5f);
        break;
      case "foul":
        // Draws the same cross as "close".
        line(canvas, 4.5f, 4.5f, 19.5f, 19.5f); line(canvas, 19.5f, 4.5f, 4.5f, 19.5f);
        break;
      case "undo":
        path(canvas, 3.5f, 6.5f, 3.5f, 12.5f, 9.5f, 12.5f);
        Path undo = new Path(); undo.moveTo(3.5f, 12.5f); undo.lineTo(5.75f, 10.25f);
        undo.cubicTo(8.15f, 7.75f, 10.75f, 6.5f, 13.45f, 6.5f);
        undo.cubicTo(17.6f, 6.5f, 20.5f, 10.1f, 20.5f, 15f); undo.lineTo(20.5f, 17.5f);
        canvas.drawPath(undo, pen); break;
      case "next":
        path(canvas, 9, 5, 16, 12, 9, 19); break;
      case "check":
        path(canvas, 5, 12, 10, 17, 19, 7); break;
      case "stop":
        canvas.drawRoundRect(6, 6, 18, 18, 1, 1, pen); break;
      case "play":
        path(canvas, 7, 3.5f, 20, 12, 7, 20.5f, 7, 3.5f); break;
      case "pause":
        line(canvas, 8, 3, 8, 21); line(canvas, 16, 3, 16, 21); break;
      case "reset":
        // Same circle and arrowhead as "restore" but without the clock hands.
        canvas.drawArc(4, 4, 20, 20, -65, 290, false, pen); path(canvas, 3, 4, 3, 10, 9, 10); break;
      case "rerack":
        canvas.drawArc(2, 2, 22, 22, -155, 280, false, pen); path(canvas, 3, 3, 2, 8, 7, 8);
        pen.setStyle(Paint.Style.FILL);
        // Row r holds r+1 balls, giving 15 in all; each row is centred on x 12, so row 4 runs from
        // 12 - 2 × 2.6 = 6.8 to 17.2, and rows step down from y 6.7 to 15.9.
        for (int row = 0; row < 5; row++) for (int col = 0; col <= row; col++) {
          canvas.drawCircle(12 + (col - row * .5f) * 2.6f, 6.7f + row * 2.3f, 1.05f, pen);
        }
        pen.setStyle(Paint.Style.STROKE);
        break;
      case "edit-score":
        canvas.drawRoundRect(2.5f, 3, 16.5f, 21, 1.5f, 1.5f, pen);
        line(canvas, 6, 7, 12, 7); line(canvas, 9, 4, 9, 10); line(canvas, 6, 16, 10, 16);
        path(canvas, 13, 16.5f, 19.5f, 10, 22, 12.5f, 15.5f, 19, 12, 20, 13, 16.5f);
        break;
      case "end-match":
        // One Path is reused for three strokes, and reset clears the earlier contour before each
        // new one is built.
        Path flag = new Path(); flag.moveTo(11, 17); flag.lineTo(13, 19); flag.cubicTo(15, 21, 18, 18, 16, 16);
        canvas.drawPath(flag, pen);
        flag.reset(); flag.moveTo(14, 14); flag.lineTo(16.5f, 16.5f); flag.cubicTo(18.5f, 18.5f, 21.5f, 15.5f, 19.5f, 13.5f); flag.lineTo(15.62f, 9.62f);
        flag.cubicTo(14.45f, 8.45f, 12.55f, 8.45f, 11.38f, 9.62f); flag.lineTo(10.5f, 10.5f);
        flag.cubicTo(8.5f, 12.5f, 5.5f, 9.5f, 7.5f, 7.5f); flag.lineTo(10.31f, 4.69f);
        flag.cubicTo(12.2f, 2.8f, 15.2f, 2.6f, 17.37f, 3.82f); flag.lineTo(17.84f, 4.1f);
        flag.quadTo(18.5f, 4.55f, 19.26f, 4.35f); flag.lineTo(21, 4); canvas.drawPath(flag, pen);
        path(canvas, 21, 3, 22, 14, 20, 14);
        flag.reset(); flag.moveTo(3, 3); flag.lineTo(2, 14); flag.lineTo(8.5f, 20.5f); flag.cubicTo(10.5f, 22.5f, 13.5f, 19.5f, 11.5f, 17.5f);
        canvas.drawPath(flag, pen); line(canvas, 3, 4, 11, 4);
        break;
      case "broadcast":
        canvas.drawRoundRect(2, 3, 22, 17, 2, 2, pen);
        line(canvas, 12, 17, 12, 21); line(canvas, 7, 21, 17, 21);
        path(canvas, 9, 7, 15, 10, 9, 13, 9, 7);
        break;
      case "frame":
      // Both names draw the chequered marker.
      case "finish":
        finishMarker(canvas); break;
      case "flag":
        line(canvas, 5, 3, 5, 21); path(canvas, 5, 4, 20, 4, 20, 15, 5, 15); break;
      case "free":
        freeBall(canvas);
        break;
      case "plus":
        line(canvas, 12, 4, 12, 20); line(canvas, 4, 12, 20, 12); break;
      case "warning":
        // The dot below the exclamation stroke is a tiny stroked circle, so with round caps it
        // reads as a filled point.
        path(canvas, 12, 3, 22, 21, 2, 21, 12, 3); line(canvas, 12, 9, 12, 14); canvas.drawCircle(12, 18, .6f, pen);
        break;
      case "offline":
        canvas.drawCircle(12, 12, 8, pen); line(canvas, 6, 18, 18, 6); break;
      case "sync":
        canvas.drawArc(4, 4, 20, 20, -70, 130, false, pen); canvas.drawArc(4, 4, 20, 20, 110, 130, false, pen);
        path(canvas, 20, 4, 20, 10, 15, 10); path(canvas, 4, 20, 4, 14, 9, 14);
        break;
      case "route":
        // Draws the same two opposing arrows as "compare".
        line(canvas, 3, 8, 21, 8); path(canvas, 17, 4, 21, 8, 17, 12); line(canvas, 21, 16, 3, 16); path(canvas, 7, 12, 3, 16, 7, 20);
        break;
      case "coin":
        canvas.drawCircle(12, 12, 9, pen); canvas.drawCircle(12, 12, 6.5f, pen);
        path(canvas, 12, 7.7f, 8.3f, 14.4f, 15.7f, 14.4f, 12, 7.7f);
        break;
      case "reds":
        canvas.drawCircle(8, 15, 4, pen); canvas.drawCircle(17, 15, 4, pen); canvas.drawCircle(12.5f, 7, 4, pen); break;
      case "history":
        canvas.drawArc(4, 4, 20, 20, -70, 300, false, pen); path(canvas, 3, 6, 3, 11, 8, 11); path(canvas, 12, 7, 12, 12, 16, 14);
        break;
      case "journal":
        canvas.drawRoundRect(4, 3, 21, 21, 1.5f, 1.5f, pen);
        line(canvas, 8, 3, 8, 21); line(canvas, 11, 8, 17, 8); line(canvas, 11, 12, 17, 12); line(canvas, 11, 16, 17, 16);
        line(canvas, 2, 7, 5, 7); line(canvas, 2, 17, 5, 17); break;
      case "stats":
        line(canvas, 5, 20, 5, 11); line(canvas, 12, 20, 12, 3); line(canvas, 19, 20, 19, 7); break;
      case "sort-newest":
        line(canvas, 3, 6, 12, 6); line(canvas, 3, 12, 10, 12); line(canvas, 3, 18, 7, 18);
        line(canvas, 18, 4, 18, 20); path(canvas, 14, 16, 18, 20, 22, 16);
        break;
      case "sort-oldest":
        line(canvas, 3, 6, 7, 6); line(canvas, 3, 12, 10, 12); line(canvas, 3, 18, 12, 18);
        line(canvas, 18, 20, 18, 4); path(canvas, 14, 8, 18, 4, 22, 8);
        break;
      case "clock":
        canvas.drawCircle(12, 13, 8, pen); line(canvas, 9, 2, 15, 2); line(canvas, 12, 2, 12, 5); path(canvas, 12, 8, 12, 13, 16, 13);
        break;
      case "sound-off":
        path(canvas, 4, 9, 8, 9, 13, 5, 13, 19, 8, 15, 4, 15, 4, 9);
        line(canvas, 17, 9, 23, 15); line(canvas, 23, 9, 17, 15);
        break;
      case "sound":
      case "voice":
        path(canvas, 4, 9, 8, 9, 13, 5, 13, 19, 8, 15, 4, 15, 4, 9);
        canvas.drawArc(10, 7, 20, 17, -60, 120, false, pen);
        canvas.drawArc(7, 3, 25, 21, -55, 110, false, pen);
        break;
      case "microphone":
        canvas.drawRoundRect(9, 2, 15, 15, 3, 3, pen); canvas.drawArc(5, 7, 19, 19, 0, 180, false, pen);
        line(canvas, 5, 10, 5, 12); line(canvas, 19, 10, 19, 12);
        line(canvas, 12, 19, 12, 22); line(canvas, 8, 22, 16, 22);
        break;
      case "vibration":
        canvas.drawRoundRect(8, 4, 16, 20, 1.5f, 1.5f, pen);
        path(canvas, 4, 7, 2, 10, 4, 13, 2, 16); path(canvas, 20, 7, 22, 10, 20, 13, 22, 16);
        break;
      case "torch":
        path(canvas, 6, 3, 18, 3, 18, 7, 15, 11, 15, 21, 9, 21, 9, 11, 6, 7, 6, 3);
        line(canvas, 6, 7, 18, 7); line(canvas, 12, 13, 12, 16); break;
      case "marker":
        canvas.drawRoundRect(4, 1.5f, 20, 22.5f, 2, 2, pen);
        line(canvas, 9, 4, 15, 4); line(canvas, 8, 16, 8, 12); line(canvas, 12, 16, 12, 8);
        line(canvas, 16, 16, 16, 10); line(canvas, 10, 20, 14, 20);
        break;
      case "referee":
        canvas.drawRoundRect(1.5f, 3, 9.5f, 21, 1.8f, 1.8f, pen);
        line(canvas, 4, 6, 7, 6); canvas.drawCircle(5.5f, 11, 1.2f, pen); line(canvas, 4, 16, 7, 16);
        // The hand is drawn with a thinner stroke, and the saved width is put back before the
        // branch ends.
        float stroke = pen.getStrokeWidth(); pen.setStrokeWidth(1.3f);
        path(canvas, 14, 21, 12.8f, 16.5f, 10.8f, 13, 12, 11.8f, 14.5f, 14, 14.5f, 6);
        canvas.drawArc(14.5f, 4.5f, 17, 7, 180, 180, false, pen); line(canvas, 17, 5.8f, 17, 12);
        canvas.drawArc(17, 3.5f, 19.5f, 6, 180, 180, false, pen); line(canvas, 19.5f, 4.8f, 19.5f, 12);
        canvas.drawArc(19.5f, 6, 22, 8.5f, 180, 180, false, pen); path(canvas, 22, 7.3f, 22, 15, 20, 18, 20, 21, 14, 21);
        pen.setStrokeWidth(stroke);
        break;
      case "bluetooth":
        path(canvas, 11, 2, 18, 8, 6, 18); path(canvas, 6, 6, 18, 16, 11, 22, 11, 2);
        break;
      case "scan":
        path(canvas, 2, 8, 2, 2, 8, 2); path(canvas, 16, 2, 22, 2, 22, 8); path(canvas, 22, 16, 22, 22, 16, 22); path(canvas, 8, 22, 2, 22, 2, 16);
        canvas.drawRect(6, 6, 9, 9, pen); canvas.drawRect(15, 6, 18, 9, pen); canvas.drawRect(6, 15, 9, 18, pen);
        path(canvas, 15, 14, 18, 14, 18, 18, 14, 18);
        break;
      case "remote":
        canvas.drawRoundRect(3.3f, 1.2f, 20.7f, 22.8f, 2, 2, pen);
        float remoteStroke = pen.getStrokeWidth();
        // The key outlines use a thinner stroke than the remote's body, and the old width is
        // restored after the keys are drawn.
        pen.setStrokeWidth(.75f);
        canvas.drawRoundRect(5.2f, 3.2f, 7.9f, 9.1f, .45f, .45f, pen);
        canvas.drawRoundRect(8.9f, 3.2f, 11.6f, 5.6f, .45f, .45f, pen);
        canvas.drawRoundRect(12.6f, 3.2f, 19, 5.6f, .45f, .45f, pen);
        // Columns 1 to 3 of the second key row sit at x 8.9, 12.6 and 16.3, beside the tall key in
        // column 0 that spans the first two rows.
        for (int i = 1; i < 4; i++) canvas.drawRoundRect(5.2f + i * 3.7f, 6.7f, 7.9f + i * 3.7f, 9.1f, .45f, .45f, pen);
        // Rows 2 to 4 put key tops at y 10.2, 13.7 and 17.2, with four columns each.
        for (int row = 2; row < 5; row++) for (int col = 0; col < 4; col++) canvas.drawRoundRect(5.2f + col * 3.7f, 3.2f + row * 3.5f, 7.9f + col * 3.7f, 5.6f + row * 3.5f, .45f, .45f, pen);
        pen.setStrokeWidth(remoteStroke);
        line(canvas, 9.5f, 21, 14.5f, 21);
        break;
      case "copy":
        canvas.drawRoundRect(8, 8, 20, 21, 1, 1, pen); path(canvas, 5, 16, 3, 16, 3, 3, 15, 3, 15, 5); break;
      case "share":
        canvas.drawCircle(5, 12, 2.6f, pen); canvas.drawCircle(19, 5, 2.6f, pen); canvas.drawCircle(19, 19, 2.6f, pen);
        line(canvas, 7.4f, 10.8f, 16.6f, 6.2f); line(canvas, 7.4f, 13.2f, 16.6f, 17.8f); break;
      case "phone":
        canvas.drawRoundRect(6, 2.5f, 18, 21.5f, 2, 2, pen); line(canvas, 9.5f, 5, 14.5f, 5); line(canvas, 10, 18.5f, 14, 18.5f);
        break;
      case "male":
        canvas.drawCircle(9.5f, 14.5f, 6, pen); line(canvas, 13.8f, 10.2f, 21, 3); path(canvas, 14.5f, 3, 21, 3, 21, 9.5f);
        break;
      case "female":
        canvas.drawCircle(12, 8.5f, 6, pen); line(canvas, 12, 14.5f, 12, 22); line(canvas, 8, 18.5f, 16, 18.5f); break;
      case "download":
        line(canvas, 12, 3, 12, 15); path(canvas, 7, 10, 12, 15, 17, 10); path(canvas, 4, 16, 4, 21, 20, 21, 20, 16); break;
      case "help":
        Path book = new Path(); book.moveTo(3, 5); book.quadTo(7.5f, 3, 12, 6); book.quadTo(16.5f, 3, 21, 5); book.lineTo(21, 20); book.quadTo(16.5f, 18, 12, 21); book.quadTo(7.5f, 18, 3, 20); book.close(); canvas.drawPath(book, pen); line(canvas, 12, 6, 12, 21); break;
      case "edit":
        path(canvas, 5, 15, 15, 5, 19, 9, 9, 19, 4, 20, 5, 15); line(canvas, 13, 7, 17, 11); break;
      default:
        // The fallback for any unmatched name: a circle holding a short stroke and a dot.
        canvas.drawCircle(12, 12, 8, pen); line(canvas, 12, 7, 12, 12); canvas.drawCircle(12, 16, .5f, pen);
    }
    canvas.restoreToCount(saved);
  }

  /**
   * Draws a straight segment with the shared pen, whatever its current style and width.
   */
  private void line(Canvas canvas, float a, float b, float c, float d) { canvas.drawLine(a, b, c, d, pen); }

  /**
   * Saves the pen's colour, alpha and width because every step below changes them, and all three
   * are restored at the end.
   */
  private void freeBall(Canvas canvas) {
    int ink = pen.getColor();
    int alpha = pen.getAlpha();
    float stroke = pen.getStrokeWidth();
    pen.setStrokeWidth(1.6f);
    int saved = canvas.save();
    Path socket = new Path();
    socket.addCircle(12, 15, 7.5f, Path.Direction.CW);
    // Clipping out the socket circle keeps the ball behind from showing inside the ring, so it
    // appears to sit behind the socket.
    canvas.clipOutPath(socket);
    if (ballOn >= 1 && ballOn <= 7) {
      Drawable ball = ClubStyle.ballIcon(ballOn, true);
      // A 16-unit square centred on (16, 9), the same centre as the grey disc used in the other
      // case.
      ball.setBounds(8, 1, 24, 17);
      // Matches the ball's transparency to the current pen alpha so the icon fades as one unit.
      ball.setAlpha(alpha);
      ball.draw(canvas);
    } else {
      pen.setStyle(Paint.Style.FILL);
      pen.setColor(0xFFAEBBB2);
      canvas.drawCircle(16, 9, 7.5f, pen);
      pen.setStyle(Paint.Style.STROKE);
      pen.setColor(ink);
    }
    // The clip is removed before the fill and ring are drawn, because both must land inside the
    // socket circle that was excluded.
    canvas.restoreToCount(saved);
    pen.setStyle(Paint.Style.FILL);
    pen.setColor(freeBallFill);
    // The alpha is scaled from the saved value: at 255 the fill gets round(15.3) = 15 and the ring
    // below gets round(183.6) = 184.
    pen.setAlpha(Math.round(alpha * .06f));
    canvas.drawCircle(12, 15, 7.5f, pen);
    pen.setStyle(Paint.Style.STROKE);
    pen.setColor(ink);
    pen.setAlpha(Math.round(alpha * .72f));
    canvas.drawCircle(12, 15, 7.5f, pen);
    pen.setAlpha(alpha);
    pen.setStrokeWidth(stroke);
  }
  /**
   * Reads the values as x,y pairs, moving to the first and drawing lines to the rest; the outline
   * closes only when the last pair repeats the first, as in "play", and the array needs an even
   * length of at least two or the reads throw.
   */
  private void path(Canvas canvas, float... xy) {
    Path path = new Path(); path.moveTo(xy[0], xy[1]);
    for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
    canvas.drawPath(path, pen);
  }

  private void finishMarker(Canvas canvas) {
    int saved = canvas.save();
    float stroke = pen.getStrokeWidth();
    // Works in a local grid: after this translate and scale, the outline's x from 1 to 36 lands at
    // about 2.8 to 21.2, and y from 1 to 32 at about 3.8 to 20.2 on the 24-unit grid.
    canvas.translate(2.2631578f, 3.3157892f);
    canvas.scale(.5263158f, .5263158f);
    pen.setStyle(Paint.Style.FILL);
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 4; col++) {
        // Fills 7 by 8 cells where row plus column is even, giving six squares in a 3 by 4
        // chequerboard.
        if ((row + col) % 2 == 0) canvas.drawRect(5 + col * 7, 3 + row * 8, 12 + col * 7, 11 + row * 8, pen);
      }
    }
    // A width of 3 in the local grid comes to about 1.58 grid units after scaling, close to the
    // normal stroke; the saved width is put back afterwards.
    pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(3);
    canvas.drawRoundRect(1, 1, 36, 32, 4, 4, pen);
    pen.setStrokeWidth(stroke);
    canvas.restoreToCount(saved);
  }

  /**
   * The pen's alpha also sets the free-ball icon's fill, ring and ball transparency, since
   * freeBall reads it each draw.
   */
  @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); invalidateSelf(); }
  /**
   * Reported as translucent because the icons draw only strokes and shapes over a transparent
   * background.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
