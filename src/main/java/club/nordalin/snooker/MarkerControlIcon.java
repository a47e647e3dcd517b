/*
 * Draws a scalable marker glyph for one marker kind, fixed at construction, as vector shapes on a
 * stage 28 units high. draw() takes the stage width from aspectRatio(), scales and centres the
 * stage in the bounds, then dispatches on the kind to a private drawing routine. Those routines
 * share one Paint through stroke() and fill(), which reset style, colour and the drawable alpha,
 * so each shape sets the pen before it draws. Callers steer the look with colors(), selected(),
 * liveScore() and motion(); none of these invalidates, so the change appears on the next draw.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/** Marker control glyph: draws bitmap artwork when present, otherwise a vector drawing on a 48×28 stage. */
final class MarkerControlIcon extends Drawable {
  private static final LruCache<String, Bitmap> ART = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) {
      return value.getAllocationByteCount();
    }
  };
  /**
   * Zero-saturation filter, applied to bitmap artwork while the icon is not selected.
   */
  private static final ColorMatrixColorFilter INACTIVE_ART;
  static { ColorMatrix m = new ColorMatrix(); m.setSaturation(0f); INACTIVE_ART = new ColorMatrixColorFilter(m); }
  private final String kind; private final Typeface scoreTypeface;
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Bitmap artwork; private boolean selected;
  /**
   * These defaults hold until colors() is called; alpha mirrors setAlpha() and is reapplied by
   * every stroke() and fill().
   */
  private int foreground = 0xFFEFE7D1, accent = 0xFFAEBBB2, alpha = 255;
  /**
   * Starts negative, so the resting frame is drawn until motion() supplies a progress value.
   */
  private float motion = -1;
  private final Paint artworkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final RectF artworkTarget = new RectF();

  MarkerControlIcon(Context context, String kind) {
    // kind must not be null, because draw() switches on it and a switch on a null String throws
    // NullPointerException.
    this.kind = kind; scoreTypeface = ClubStyle.bold(context); artwork = loadArtwork(context, kind);
    // Round caps and joins apply to every stroked line and path, including the short tick marks.
    pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND);
  }
  /** No bitmap artwork is bundled; every kind falls back to the vector glyph. */
  private static Bitmap loadArtwork(Context context, String kind) {
    return null;
  }
  /** Sets the two numbers shown by the live_score glyph. */
  void liveScore(int left, int right) { liveLeft = Integer.toString(left); liveRight = Integer.toString(right); }
  private String liveLeft = "—", liveRight = "—";

  /// Negative = resting key frame. Values 0..1 animate the glyph.
  void motion(float progress) { motion = progress; }
  void colors(int foreground, int accent) { this.foreground = foreground; this.accent = accent; }
  void selected(boolean value) { selected = value; }
  /** Face glyphs are square; table glyphs use the 48×28 stage. */
  float aspectRatio() {
    // The three face kinds give 1, a 28×28 stage; every other kind, unknown ones included, gives
    // 48/28, so draw() makes the stage 48 units wide.
    return artwork == null
        ? ("LUCK".equals(kind) || "UNLUCK".equals(kind) || "UNDER_PRESSURE".equals(kind) ? 1f : 48f / 28f)
        : (float) artwork.getWidth() / artwork.getHeight();
  }

  @Override public void draw(Canvas canvas) {
    if (artwork != null) {
      Rect bounds = getBounds();
      float scale = Math.min((float) bounds.width() / artwork.getWidth(), (float) bounds.height() / artwork.getHeight());
      float width = artwork.getWidth() * scale, height = artwork.getHeight() * scale;
      artworkTarget.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
          bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
      artworkPaint.setColorFilter(selected ? null : INACTIVE_ART); artworkPaint.setAlpha(selected ? alpha : Math.round(alpha * .56f));
      canvas.drawBitmap(artwork, null, artworkTarget, artworkPaint);
      return;
    }
    // Example: a table glyph in 96×84 bounds has w = 48 and scale = min(96/48, 84/28) = 2, so the
    // stage is drawn 96×56, offset 14 px from the top so it stays centred.
    float w = aspectRatio() * 28f, scale = Math.min(getBounds().width() / w, getBounds().height() / 28f);
    // The checkpoint undoes the translate and scale on return, leaving the caller's canvas matrix
    // unchanged.
    int checkpoint = canvas.save();
    canvas.translate(getBounds().exactCenterX() - w * scale / 2f, getBounds().exactCenterY() - 14f * scale); canvas.scale(scale, scale);
    // Kinds match exactly and by case; an unmatched kind draws nothing, but the canvas is still
    // restored.
    switch (kind) {
      case "safety_good": case "safety_bad": safety(canvas, kind.equals("safety_good")); break;
      case "SNOOKER_MADE": case "SNOOKER_ESCAPE": snooker(canvas, "SNOOKER_ESCAPE".equals(kind)); break;
      case "LONG": longShot(canvas); break;
      case "PLANT": plant(canvas); break;
      case "UNDER_PRESSURE": pressure(canvas); break;
      case "LUCK": case "UNLUCK": fortune(canvas, "LUCK".equals(kind)); break;
      case "REST": rest(canvas); break;
      case "SPLIT": split(canvas); break;
      case "live_score":
        // A framed panel split at x = 24, with each number centred in its half at x = 14 and x =
        // 34, and an accent dot ringed in a dark colour on the top-right corner.
        stroke(foreground, 1.1f); canvas.drawRoundRect(4, 3, 44, 25, 2, 2, pen); line(canvas, 24, 3, 24, 25);
        liveNumber(canvas, liveLeft, 14); liveNumber(canvas, liveRight, 34);
        fill(0xFF070909); canvas.drawCircle(44, 4, 3.5f, pen);
        fill(accent); canvas.drawCircle(44, 4, 1.9f, pen); break;
      case "foul": stroke(accent, 1.7f); line(canvas, 16, 6, 32, 22); line(canvas, 32, 6, 16, 22); break;
      case "FLUKE": fluke(canvas); break;
      case "KICK": kick(canvas); break;
      case "missed_pot": miss(canvas); break;
      default:
    }
    canvas.restoreToCount(checkpoint);
  }

  /**
   * Colour marks the face only when it is selected; otherwise every part uses the foreground
   * colour.
   */
  private void fortune(Canvas c, boolean lucky) {
    stroke(0xFF898D92, 1.05f); c.drawCircle(14, 14, 10.5f, pen);
    int red = selected ? (lucky ? 0xFF77BB91 : 0xFFC7464A) : foreground; fill(red);
    c.drawOval(9f, 9f, 11f, 12f, pen); c.drawOval(17f, 9f, 19f, 12f, pen);
    // Canvas y grows downward: the lucky mouth has ends at y 16 and its control point at 23, so it
    // bends down into a smile, while the unlucky mouth has ends at 20 and its control point at
    // 13.5, a frown.
    stroke(red, 1.25f); Path mouth = new Path(); mouth.moveTo(8.5f, lucky ? 16 : 20);
    mouth.quadTo(14, lucky ? 23 : 13.5f, 19.5f, lucky ? 16 : 20); c.drawPath(mouth, pen);
  }
  private void pressure(Canvas c) {
    Path lemon = new Path(); lemon.moveTo(14, 10); lemon.cubicTo(12, 7, 8, 7, 7, 10);
    lemon.cubicTo(3, 10, 2, 14, 4, 16); lemon.cubicTo(1, 20, 5, 24, 8, 23); lemon.cubicTo(10, 26, 13, 25, 14, 23);
    lemon.cubicTo(16, 25, 20, 25, 21, 23); lemon.cubicTo(25, 23, 27, 19, 24, 16); lemon.cubicTo(26, 12, 23, 9, 20, 10);
    // The same path is filled and then stroked, so the outline sits over the fill; the lobes below
    // reuse that stroke paint.
    lemon.cubicTo(18, 7, 15, 8, 14, 10); lemon.close(); fill(selected ? 0xFFB6A0B8 : 0xFF676D6B); c.drawPath(lemon, pen);
    stroke(selected ? 0xFF5B455E : foreground, .85f); c.drawPath(lemon, pen);
    Path lobes = new Path();
    lobes.moveTo(14, 10); lobes.cubicTo(12, 14, 16, 17, 14, 23);
    lobes.moveTo(7, 11); lobes.cubicTo(10, 10, 11, 13, 9, 15); lobes.cubicTo(7, 17, 5, 14, 5, 17);
    lobes.moveTo(5, 20); lobes.cubicTo(8, 17, 11, 19, 10, 22);
    lobes.moveTo(20, 11); lobes.cubicTo(17, 10, 16, 13, 18, 15); lobes.cubicTo(20, 17, 23, 14, 23, 17);
    lobes.moveTo(22, 20); lobes.cubicTo(19, 17, 17, 20, 18, 22); c.drawPath(lobes, pen);
    stroke(selected ? 0xFFD2BFA2 : foreground, .9f);
    Path calyx = new Path(); calyx.moveTo(8, 6); calyx.cubicTo(5, 4, 10, 3, 8, 1);
    calyx.moveTo(14, 6); calyx.cubicTo(11, 4, 16, 3, 14, .8f);
    calyx.moveTo(20, 6); calyx.cubicTo(17, 4, 22, 3, 20, 1); c.drawPath(calyx, pen);
  }

  private void longShot(Canvas c) {
    table(c);
    float[] cue = MarkerDiagramGeometry.LONG_START, red = MarkerDiagramGeometry.BLUE,
        far = MarkerDiagramGeometry.CORNER, impact = MarkerDiagramGeometry.longContact();
    // The resting frame shows both full routes and both balls at their start points.
    if (motion < 0) { route(c, cue[0], cue[1], impact[0], impact[1]); route(c, red[0], red[1], far[0], far[1]); ball(c, cue, 0); ball(c, red, 5); return; }
    // The cue ball travels during the first 30% of progress, and its route shrinks to the part
    // still ahead of it.
    float[] cueAt = MarkerDiagramGeometry.mix(cue, impact, motion / .30f);
    if (motion < .30f) route(c, cueAt[0], cueAt[1], impact[0], impact[1]);
    if (motion < .68f) {
      // The object ball moves between .30 and .68 and is no longer drawn after that; at motion
      // .49, t = (.49 − .30)/.38 = .5, halfway to the corner.
      float[] redAt = MarkerDiagramGeometry.mix(red, far, (motion - .30f) / .38f);
      route(c, redAt[0], redAt[1], far[0], far[1]); ball(c, redAt, 5);
    }
    // The cue ball is painted last, so it lies over routes and other balls.
    ball(c, cueAt, 0);
  }
  private void snooker(Canvas c, boolean escape) {
    table(c);
    float[] cue = MarkerDiagramGeometry.SNOOKER_CUE, red = MarkerDiagramGeometry.SNOOKER_RED,
        hidden = MarkerDiagramGeometry.SNOOKER_BARRIER, bank = MarkerDiagramGeometry.snookerBank(),
        escaped = MarkerDiagramGeometry.snookerContact();
    if (escape) {
      if (motion < 0) { route(c, cue[0], cue[1], bank[0], bank[1], escaped[0], escaped[1]); ball(c, cue, 0); }
      else {
      // The escape runs in two legs: cue to cushion over 0–.32, then cushion to contact over
      // .32–.66; at .49 the second leg is (.49 − .32)/.34 = .5 done.
      float[] cueAt = motion < .32f ? MarkerDiagramGeometry.mix(cue, bank, motion / .32f)
          : MarkerDiagramGeometry.mix(bank, escaped, (motion - .32f) / .34f);
      if (motion < .32f) route(c, cueAt[0], cueAt[1], bank[0], bank[1], escaped[0], escaped[1]);
      else if (motion < .66f) route(c, cueAt[0], cueAt[1], escaped[0], escaped[1]);
      ball(c, cueAt, 0); }
    } else { route(c, cue[0] + 1.35f, cue[1], hidden[0] - 2.7f, hidden[1]); stroke(foreground, .5f);
      line(c, hidden[0] - 2.7f, hidden[1] - 2.3f, hidden[0] - 2.7f, hidden[1] + 2.3f); ball(c, cue, 0); }
    // In the escape, the red leaves its spot from .66 and reaches the fixed end point at .83, 0.17
    // later.
    float[] redAt = escape && motion >= .66f ? MarkerDiagramGeometry.mix(red, new float[] { 37, 20.8f }, (motion - .66f) / .17f) : red;
    ball(c, redAt, 1); ball(c, hidden, 5);
  }
  private void split(Canvas c) {
    table(c);
    // Resting frames use progress 0, so the rack is laid out as at the start.
    MarkerDiagramGeometry.SplitState state = MarkerDiagramGeometry.splitState(motion < 0 ? 0 : motion);
    if (motion < 0) {
      float[] impact = MarkerDiagramGeometry.splitContact(), pocket = MarkerDiagramGeometry.splitEnd();
      route(c, MarkerDiagramGeometry.SPLIT_START[0], MarkerDiagramGeometry.SPLIT_START[1], impact[0], impact[1], pocket[0], pocket[1]);
      route(c, 24, 14, 24, 4);
    }
    // Balls are painted from index 4 down to 0, so ball 0, drawn in the cue colour, ends up on
    // top; index 1 uses type 5 and the rest use type 1.
    for (int i = 4; i >= 0; i--) if (state.visible[i]) ball(c, state.point(i), i == 0 ? 0 : i == 1 ? 5 : 1);
  }
  private void plant(Canvas c) {
    table(c);
    float[] red = MarkerDiagramGeometry.PLANT_FRONT, pocket = MarkerDiagramGeometry.PLANT_POCKET,
        plant = MarkerDiagramGeometry.plantRear(), cue = MarkerDiagramGeometry.PLANT_START,
        impact = MarkerDiagramGeometry.plantContact();
    // The cue approaches the contact point over 0–.30, and the front ball runs to the pocket over
    // .30–.68, matching the timing of the long shot.
    float[] cueAt = motion < 0 ? cue : MarkerDiagramGeometry.mix(cue, impact, motion / .30f);
    if (motion < 0) route(c, cue[0], cue[1], impact[0], impact[1]);
    else if (motion < .30f) route(c, cueAt[0], cueAt[1], impact[0], impact[1]);
    if (motion < 0 || motion < .68f) {
      float[] redAt = motion < 0 ? red : MarkerDiagramGeometry.mix(red, pocket, (motion - .30f) / .38f);
      route(c, redAt[0], redAt[1], pocket[0], pocket[1]); ball(c, redAt, 1);
    }
    // The rear ball never moves, and it is drawn before the cue ball so the cue stays on top.
    ball(c, plant, 1); ball(c, cueAt, 0);
  }
  private void rest(Canvas c) {
    // The whole rest is turned 24° anticlockwise about the stage centre, and the checkpoint
    // restores that rotation afterwards.
    int checkpoint = c.save(); c.rotate(-24, 24, 14); Path cue = new Path();
    cue.moveTo(6, 13.3f); cue.lineTo(36, 13.65f); cue.lineTo(36, 14.35f); cue.lineTo(6, 14.7f); cue.close();
    fill(selected ? 0xFFB49A6C : foreground); c.drawPath(cue, pen); stroke(selected ? 0xFFDED0A4 : foreground, 1.25f);
    line(c, 34, 10.4f, 40, 17.6f); line(c, 34, 17.6f, 40, 10.4f);
    stroke(selected ? 0xFFAA9568 : foreground, .8f);
    for (float x : new float[] { 34, 40 }) for (float y : new float[] { 10.4f, 17.6f }) c.drawCircle(x, y, .65f, pen);
    c.restoreToCount(checkpoint);
  }
  private void fluke(Canvas c) {
    // Drawn with a ball of radius 8.5 and a cluster of four overlapping circles whose centres are
    // joined by thin lines to a shared point at (34, 8.5).
    ballLarge(c, 22, 16, 1, 8.5f); stroke(selected ? 0xFF7EAA8B : foreground, 1.2f);
    Path arrivalCurve = new Path(); arrivalCurve.moveTo(34, 10); arrivalCurve.quadTo(36, 16, 32, 21); c.drawPath(arrivalCurve, pen);
    fill(selected ? 0xFF74A17D : foreground);
    for (float[] peak : new float[][] { { 31.5f, 6 }, { 36.5f, 6 }, { 31.5f, 11 }, { 36.5f, 11 } }) c.drawCircle(peak[0], peak[1], 3.05f, pen);
    stroke(selected ? 0xFF426D4B : 0xFF070909, .55f);
    line(c, 34, 8.5f, 31.5f, 6); line(c, 34, 8.5f, 36.5f, 6); line(c, 34, 8.5f, 31.5f, 11); line(c, 34, 8.5f, 36.5f, 11);
  }
  private void kick(Canvas c) {
    // Each segment takes its own colour only when selected; otherwise the whole glyph uses the
    // foreground colour.
    stroke(selected ? 0xFFAE8E64 : foreground, 2.5f); line(c, 5, 23, 24, 12);
    stroke(selected ? 0xFFE1D1B4 : foreground, 2.0f); line(c, 24, 12, 27, 10.3f);
    stroke(selected ? 0xFF6B96AA : foreground, 1.6f); line(c, 29, 7.1f, 31, 6.4f);
    ballLarge(c, 37, 15, 0, 7f); stroke(selected ? 0xFFC6B58C : foreground, .8f);
    line(c, 28, 12, 29.5f, 15); line(c, 28, 12, 25.6f, 15.5f); line(c, 28, 12, 29.8f, 10.4f);
    line(c, 25.5f, 6.8f, 24.5f, 5.2f); line(c, 32, 3.4f, 33, 2.4f);
  }
  private void miss(Canvas c) {
    stroke(selected ? 0xFFA2AAA3 : foreground, .9f);
    line(c, 6, 5, 31, 5); line(c, 31, 5, 36, 9); line(c, 40, 13, 43, 18);
    // The dark oval is filled first, and then only a 150° arc starting at 12° is stroked over it
    // as a partial rim.
    line(c, 43, 18, 43, 25); fill(0xFF0B1110); c.drawOval(34, 1, 46, 12, pen);
    stroke(selected ? 0xFF8D968F : foreground, .8f); c.drawArc(34, 1, 46, 12, 12, 150, false, pen);
    stroke(selected ? 0xFFE5DFCA : foreground, 1.05f); Path travel = new Path();
    travel.moveTo(15, 22); travel.lineTo(34, 12); travel.lineTo(29, 24); c.drawPath(travel, pen);
    // ballLarge skips fading for this kind, so the ball stays fully opaque whatever the motion
    // value.
    line(c, 29, 24, 28.8f, 19.9f); line(c, 29, 24, 32.2f, 21.6f); ballLarge(c, 15, 22, 1, 4.3f);
  }
  private void liveNumber(Canvas canvas, String value, float centre) {
    fill(foreground); pen.setTypeface(scoreTypeface); pen.setTextSize(12);
    // The text starts at size 12 and shrinks to fit 16 units; a value 24 units wide drops to 12 ×
    // 16/24 = 8.
    float width = pen.measureText(value); if (width > 16) pen.setTextSize(12f * 16f / width);
    // Measuring all ten digits gives every value the same vertical centre, so the baseline 14 −
    // centreY centres digits on the stage midline whichever ones are shown.
    Rect bounds = new Rect(); pen.getTextBounds("0123456789", 0, 10, bounds);
    canvas.drawText(value, centre - pen.measureText(value) / 2f, 14 - bounds.exactCenterY(), pen);
  }
  private void safety(Canvas canvas, boolean referee) {
    // The referee glyph shifts down half a unit. The other glyph shifts up half a unit and then
    // turns 180° about the stage, mapping (x, y) to (48 − x, 28.5 − y).
    int checkpoint = canvas.save(); canvas.translate(0, referee ? .5f : -.5f);
    if (!referee) { canvas.translate(48, 28); canvas.rotate(180); }
    stroke(foreground, 1.55f); Path whistle = new Path();
    whistle.moveTo(16, 23); whistle.lineTo(16, 12); whistle.lineTo(24, 4); whistle.quadTo(27, 1, 28, 5);
    whistle.lineTo(26, 11); whistle.lineTo(37, 11); whistle.quadTo(40, 11, 39, 14);
    whistle.lineTo(36, 23); whistle.quadTo(35, 25, 32, 25); whistle.lineTo(21, 25); whistle.close();
    canvas.drawPath(whistle, pen); fill(accent); canvas.drawRoundRect(8, 12, 13, 25, 1.5f, 1.5f, pen);
    canvas.restoreToCount(checkpoint);
  }
  private void table(Canvas c) {
    // Frame, bed and bed border; the selected state switches to a brighter palette.
    fill(selected?0xFF323B36:0xFF242827); c.drawRoundRect(1,1,47,27,2.8f,2.8f,pen); fill(selected?0xFF1D3429:0xFF1A1D1D); c.drawRect(4,4,44,24,pen); stroke(selected?0xFF7D96C6:0xFF676E6B,.38f); c.drawRect(4,4,44,24,pen);
    stroke(selected?0xFF87988B:0xFF5A625E,.25f); line(c,12.2562275f,4,12.2562275f,24);
    // The arc centre (12.256, 14) lies on the vertical line, and a 180° sweep from 90° draws the
    // half-circle of radius 3.274 on its left side.
    c.drawArc(8.982206f,10.725979f,15.530249f,17.274021f,90,180,false,pen);
    fill(0xFF050605);
    // Six pockets on the bed corners and the middle of each long side, followed by three spots on
    // the centre line.
    for(float x:new float[]{4,24,44}){c.drawCircle(x,4,1.65f,pen);c.drawCircle(x,24,1.65f,pen);}fill(selected?0xFFB4BDB7:0xFF6B726F);
    c.drawCircle(24,14,.23f,pen);c.drawCircle(34,14,.23f,pen);c.drawCircle(40.3f,14,.23f,pen);
  }
  private void ball(Canvas c, float[] position, int type){ball(c,position[0],position[1],type);}
  private void ball(Canvas c, float x, float y, int type){ballLarge(c,x,y,type, 1.35f);}
  private void ballLarge(Canvas c, float x, float y, int type, float radius){
    // type picks the fill: negative, 0, 7, 5 and 4 each get their own colour, and any other value
    // gets the last one; when not selected, non-negative types switch to a muted set.
    int color=type<0?0xFF59615E:type==0?0xFFF2F1E9:type==7?0xFF101211:type==5?0xFF3483BB:type==4?0xFF946B42:0xFFC74449;
    if(!selected&&type>=0)color=type==0?0xFFB9C0BC:type==7?0xFF303633:0xFF777F7A;
    // Balls fade in over the first 3.5% of progress and out over the last 6.5%; at motion .02,
    // fade = .02/.035 ≈ .57, and at exactly 0 the ball is invisible.
    float fade=motion<0||"missed_pot".equals(kind)?1f:Math.min(1f,Math.min(motion/.035f,(1f-motion)/.065f));
    fill(color); pen.setAlpha(Math.round(alpha*fade)); c.drawCircle(x,y,radius,pen);
    // A small highlight, up and to the left at 18% of the radius, drawn at 34% of the faded alpha;
    // the pen alpha is restored afterwards.
    fill(selected?0x99FFFFFF:0xFFADB5AF); pen.setAlpha(Math.round(alpha*.34f*fade));
    c.drawCircle(x-.25f*radius,y-.28f*radius,radius*.18f,pen); pen.setAlpha(alpha);
  }
  /**
   * p holds x, y pairs; it needs at least one pair and an even length, or the loop reads past the
   * end; the reduced alpha is reset before returning.
   */
  private void route(Canvas c,float... p){stroke(selected?0xFFF1EEE2:foreground,.30f);pen.setAlpha(Math.round(alpha*(selected?.70f:.48f)));Path path=new Path();path.moveTo(p[0],p[1]);for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]);c.drawPath(path,pen);pen.setAlpha(alpha);}
  private void curve(Canvas c,float[]a,float[]k,float[]b){stroke(foreground,.30f);Path path=new Path();path.moveTo(a[0],a[1]);path.quadTo(k[0],k[1],b[0],b[1]);c.drawPath(path,pen);}
  private void line(Canvas c,float a,float b,float x,float y){c.drawLine(a,b,x,y,pen);}
  /**
   * Every shape starts through stroke() or fill(), which reapply the drawable alpha; this undoes
   * any temporary alpha left by earlier steps.
   */
  private void stroke(int color,float width){pen.setStyle(Paint.Style.STROKE);pen.setStrokeWidth(width);pen.setColor(color);pen.setAlpha(alpha);}
  private void fill(int color){pen.setStyle(Paint.Style.FILL);pen.setColor(color);pen.setAlpha(alpha);}
  /**
   * The value takes effect when the next stroke() or fill() runs during the redraw that this
   * triggers.
   */
  @Override public void setAlpha(int value){alpha=value;invalidateSelf();}
  /**
   * The filter goes on the shared pen only, so it tints the vector glyphs.
   */
  @Override public void setColorFilter(ColorFilter filter){pen.setColorFilter(filter);invalidateSelf();}
  /**
   * Stage margins and faded balls leave transparent pixels, so the drawable reports itself as
   * translucent.
   */
  @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
