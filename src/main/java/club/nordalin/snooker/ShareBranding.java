/*
 * Produces the bitmap that is shared. When the cached account's plan allows it, the source is
 * returned untouched. Otherwise the source is copied and a faint mark and "SNOOKER.NETWORK"
 * wordmark are painted over it, in one or two horizontal bands. Text is first measured at a
 * reference size of 100 and then scaled linearly to fit the image width and height. A very wide
 * image gets the mark beside the text; other shapes get the mark stacked above the text.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

final class ShareBranding {
  private ShareBranding() {}

  /**
   * Returns true only when sync exists, the cached account is authorized, its profile is found and
   * its plan has no watermark. Any other case, including an exception, returns false, so the image
   * is branded.
   */
  static boolean unbranded() {
    CloudSync sync = CloudSync.peek();
    if (sync == null) return false;
    try {
      SyncStore.Config config = sync.store.config();
      if (!config.cachedAccountAuthorized()) return false;
      SyncStore.AccountProfile account = sync.store.accountProfile(config.origin);
      return account != null && !PlanPolicy.forProfile(account).watermark;
    } catch (Exception ignored) {
      return false;
    }
  }

  static Bitmap prepare(Context context, Bitmap source) {
    return prepare(context, source, unbranded());
  }

  static Bitmap prepare(Context context, Bitmap source, boolean unbranded) {
    // The same source object comes back here, while the branded path returns a new ARGB_8888
    // bitmap.
    if (unbranded) return source;
    int width = source.getWidth();
    int height = source.getHeight();
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    canvas.drawBitmap(source, 0, 0, null);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // For example, a 1000x300 image (height under 38% of the width) takes the side-by-side layout.
    boolean allowLandscapeWordmark = height < width * 0.38f;
    // Tall images get the watermark twice.
    int bands = allowLandscapeWordmark || height <= width * 1.15f ? 1 : 2;
    paint.setTextSize(100);
    paint.setTypeface(ClubStyle.bold(context));
    float lockupWidth = paint.measureText("SNOOKER");
    paint.setTypeface(ClubStyle.regular(context));
    float networkWidth = paint.measureText(".NETWORK");
    Rect box = new Rect();
    Rect small = new Rect();
    paint.setTypeface(ClubStyle.bold(context));
    paint.getTextBounds("SNOOKER", 0, "SNOOKER".length(), box);
    paint.setTypeface(ClubStyle.regular(context));
    paint.getTextBounds(".NETWORK", 0, ".NETWORK".length(), small);
    float textHeightAtReference = Math.max(box.bottom, small.bottom) - Math.min(box.top, small.top);
    float textTarget;
    float desiredWidth;
    if (allowLandscapeWordmark) {
      // Multiplying by the reference size 100 makes size = textTarget / desiredWidth the font size
      // at which the wordmark fills 84% (or 72%) of the width. For example, width 1000 and a
      // stacked desiredWidth of 500 give 144. In the side-by-side layout, 2.43 text heights equal
      // the mark's horizontal advance plus the gap (2.153 × 0.756 + 0.8).
      textTarget = width * 100 * 0.84f;
      desiredWidth = lockupWidth + networkWidth + textHeightAtReference * 2.43f;
    } else {
      textTarget = width * 100 * 0.72f;
      desiredWidth = lockupWidth + networkWidth;
    }
    float size = textTarget / desiredWidth;
    float factor = allowLandscapeWordmark ? 1.45f : 3.05f;
    // Each band may use 48% of the height divided among the bands. For the stacked layout, factor
    // 3.05 is mark 1.25 plus gap 0.8 plus text 1.0 text heights; for side by side, 1.45 is the
    // mark height.
    float available = height * 0.48f / bands;
    if (textHeightAtReference * size / 100 * factor > available) {
      size = available * 100 / (textHeightAtReference * factor);
    }
    paint.setTextSize(size);
    paint.setTypeface(ClubStyle.bold(context));
    lockupWidth = paint.measureText("SNOOKER");
    paint.getTextBounds("SNOOKER", 0, "SNOOKER".length(), box);
    paint.setTypeface(ClubStyle.regular(context));
    networkWidth = paint.measureText(".NETWORK");
    paint.getTextBounds(".NETWORK", 0, ".NETWORK".length(), small);
    // Midpoint of the combined glyph bounds relative to the baseline, so baseline = centre -
    // visual puts the text's visual centre on the wanted line.
    float visual = (Math.min(box.top, small.top) + Math.max(box.bottom, small.bottom)) / 2f;
    float textHeight = Math.max(box.bottom, small.bottom) - Math.min(box.top, small.top);
    float mark = textHeight * (allowLandscapeWordmark ? 1.45f : 1.25f);
    float gap = textHeight * 0.8f;
    float markDiameter = mark / 0.6734716f;
    MagicMarkDrawable drawable = new MagicMarkDrawable();
    // Alpha 66 of 255 and zero saturation make the mark faint and grey.
    drawable.setAlpha(66);
    ColorMatrix monochrome = new ColorMatrix();
    monochrome.setSaturation(0f);
    drawable.setColorFilter(new ColorMatrixColorFilter(monochrome));
    drawable.setBounds(0, 0, Math.round(markDiameter), Math.round(markDiameter));
    for (int band = 0; band < bands; band++) {
      // Two bands are centred at one third and two thirds of the height.
      float centre = bands == 1 ? height * 0.5f : height * (band == 0 ? 0.33f : 0.67f);
      float top, baseline, left, markLeft;
      if (allowLandscapeWordmark) {
        left = width - (markDiameter * 0.756f + gap + lockupWidth + networkWidth);
        left /= 2f;
        top = centre - mark / 2f;
        baseline = centre - visual;
        markLeft = left - markDiameter * 0.122f;
        left += markDiameter * 0.756f + gap;
      } else {
        float unit = mark + gap + textHeight;
        top = centre - unit / 2f;
        baseline = top + mark + gap + textHeight / 2f - visual;
        left = (width - lockupWidth - networkWidth) / 2f;
        markLeft = (width - markDiameter) / 2f;
      }
      // Save and restore keep the translation from shifting the text drawn afterwards.
      int saved = canvas.save();
      canvas.translate(markLeft, top - markDiameter * 0.12399998f);
      drawable.draw(canvas);
      canvas.restoreToCount(saved);
      // A thin dark outline is drawn first, then a translucent light fill of the same text at the
      // same place.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(0.6f, size * 0.018f));
      paint.setColor(0x20000000);
      paint.setTypeface(ClubStyle.bold(context));
      canvas.drawText("SNOOKER", left, baseline, paint);
      paint.setTypeface(ClubStyle.regular(context));
      // Starting at left + lockupWidth makes the two words abut, using widths measured at the
      // final size.
      canvas.drawText(".NETWORK", left + lockupWidth, baseline, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0x36E7E7E7);
      paint.setTypeface(ClubStyle.bold(context));
      canvas.drawText("SNOOKER", left, baseline, paint);
      paint.setTypeface(ClubStyle.regular(context));
      canvas.drawText(".NETWORK", left + lockupWidth, baseline, paint);
    }
    return image;
  }
}
