/*
 * Shows one identity string on a single line at the largest text size, between a maximum and a
 * minimum, that fits the width. If even the minimum is too wide, the middle is cut out and
 * replaced with an ellipsis. onMeasure computes both the size and the shortened display string.
 * onDraw and feedbackBounds place that string with the same arithmetic, so the reported feedback
 * rectangle matches the drawn glyphs. identity and compact only store their input and request a
 * new layout.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class IdentityEmailLabel extends TextView implements ProfilePressFeedback.BoundsSource {
    private final float maximumPixels, minimumPixels;
    private final TextPaint ink=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds=new Rect();
    private String address="", display="";
    private boolean compact;

    IdentityEmailLabel(Context context,int maximumSp,int minimumSp){
        super(context); float scale=getResources().getDisplayMetrics().scaledDensity;
        // The minimum is capped at the maximum: asked for 9 and 11 sp, both become 9 sp.
        maximumPixels=maximumSp*scale; minimumPixels=Math.min(maximumSp,minimumSp)*scale;
        setTypeface(ClubStyle.bold(context)); setTextColor(-1054767); setIncludeFontPadding(false); setGravity(Gravity.START|Gravity.CENTER_VERTICAL); setSingleLine(true); setHorizontallyScrolling(false); setEllipsize(null);
        int inset=feedbackInset(); setPadding(inset,0,inset,0);
    }

    IdentityEmailLabel(Context context,int maximumSp){this(context,maximumSp,11);}

    int feedbackInset(){return Math.round(9f*getResources().getDisplayMetrics().density);}
    @Override public RectF feedbackBounds(){
        ink.set(getPaint()); ink.getTextBounds(display,0,display.length(),bounds);
        // Starts one pixel inside the padding and shifts right by any negative left bearing, the
        // same way onDraw does.
        float left=getPaddingLeft()+1-Math.min(0,bounds.left),demand=ink.measureText(display);
        if((getGravity()&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.CENTER_HORIZONTAL) left=getPaddingLeft()+(getWidth()-getPaddingLeft()-getPaddingRight()-demand)/2f;
        // Centres the glyph box itself vertically, not the font's line height.
        float top=getPaddingTop()+(getHeight()-getPaddingTop()-getPaddingBottom())/2f-bounds.exactCenterY();
        return new RectF(left+bounds.left,top+bounds.top,left+bounds.right,top+bounds.bottom);
    }

    /**
     * Null becomes empty and repeated values are ignored; a real change must go back through
     * onMeasure, because the fit depends on the string.
     */
    void identity(String value){String resolved=value==null?"":value; if(address.equals(resolved))return; address=resolved; setText(resolved); setContentDescription(resolved); setTooltipText(resolved); requestLayout();}
    void compact(boolean enabled){if(compact!=enabled){compact=enabled;requestLayout();}}
    /**
     * Keeps the view unscrolled, since onDraw positions text as if there were no scroll offset.
     */
    @Override public void scrollTo(int x,int y){super.scrollTo(0,0);}

    @Override protected void onMeasure(int widthSpec,int heightSpec){
        // Two pixels are held back for the one-pixel inset on each side.
        int available=Math.max(1,View.MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight()-2);
        float size=maximumPixels*(compact?0.72f:1f);
        ink.set(getPaint()); ink.setTextSize(size); float width=Math.max(1f,ink.measureText(address));
        // The first guess scales in proportion and is then clamped to the range: 48px text
        // measuring 600px in 400px of room becomes 32px.
        size=Math.max(minimumPixels,Math.min(size,size*available/width));
        setTextSize(TypedValue.COMPLEX_UNIT_PX,size); ink.set(getPaint());
        // Then trims half a pixel at a time until the text fits or the minimum is reached.
        while(size>minimumPixels&&ink.measureText(address)>available){size=Math.max(minimumPixels,size-.5f);setTextSize(TypedValue.COMPLEX_UNIT_PX,size);ink.set(getPaint());}
        // Whatever still overflows at this size is shortened in the middle; setText keeps the full
        // address for accessibility and the tooltip.
        display=TextUtils.ellipsize(address,ink,available,TextUtils.TruncateAt.MIDDLE).toString();
        super.onMeasure(widthSpec,heightSpec);
    }

    /**
     * Does not call super, so only the fitted display string is drawn, in the text color of the
     * current state.
     */
    @Override protected void onDraw(Canvas canvas){
        ink.set(getPaint()); ink.setColor(getCurrentTextColor()); ink.getTextBounds(display,0,display.length(),bounds);
        float x=getPaddingLeft()+1-Math.min(0,bounds.left);
        if((getGravity()&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.CENTER_HORIZONTAL) x=getPaddingLeft()+(getWidth()-getPaddingLeft()-getPaddingRight()-ink.measureText(display))/2f;
        float y=getPaddingTop()+(getHeight()-getPaddingTop()-getPaddingBottom())/2f-bounds.exactCenterY();
        canvas.drawText(display,x,y,ink);
    }
}
