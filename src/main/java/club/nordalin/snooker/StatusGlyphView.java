/*
 * Draws a centred icon for the glyph given at construction, with a smaller state icon on a dark
 * disc at its lower-right corner. setState redraws only when the state changes; the "check" state
 * also recolours the base icon. The icon size is read from LandscapeMetrics on each draw.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/** One neutral status/utility family; the metaphor is selected by the caller. */
final class StatusGlyphView extends TextView {
    private final String glyph;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String state = "close";

    StatusGlyphView(Context context, String glyph) {
        super(context);
        this.glyph = glyph;
        setFocusable(true);
        setClickable(true);
    }

    void setState(String state) {
        if (!this.state.equals(state)) { this.state = state; invalidate(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        int size = Math.round((metrics.tablet ? metrics.content(24) : metrics.headerIcon)
                * getResources().getDisplayMetrics().density);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        int baseColor = "check".equals(state) ? 0xff77bb91 : getCurrentTextColor();
        ControlIcon icon = new ControlIcon(
                "remote".equals(glyph) ? "referee" : glyph, baseColor);
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(canvas);

        // State indicator in the icon's lower-right corner; it never replaces or moves the base icon.
        float dotSize = size * 0.42f;
        float dotX = left + size * 0.88f;
        float dotY = top + size * 0.84f;
        ink.setColor(0xff0b1110);
        ink.setStyle(Paint.Style.FILL);
        // The dark disc is wider than the badge, with radius 0.67 of dotSize against 0.5, so it
        // rings the badge; for size 48, dotSize is 20.16, the disc radius about 13.5, and the
        // centre sits 42.24 and 40.32 px from the icon's left and top.
        canvas.drawCircle(dotX, dotY, dotSize * 0.67f, ink);
        int stateColor = "check".equals(state)
                ? 0xff77bb91
                : "close".equals(state) ? 0xff676b70 : getCurrentTextColor();
        ControlIcon status = new ControlIcon(state, stateColor);
        status.setBounds(Math.round(dotX - dotSize / 2f),
                Math.round(dotY - dotSize / 2f),
                Math.round(dotX + dotSize / 2f), Math.round(dotY + dotSize / 2f));
        status.draw(canvas);
    }
}
