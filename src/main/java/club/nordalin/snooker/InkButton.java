/*
 * Draws a button's label and one compound icon itself, as a single centred group, shrinking the
 * text to fit. It remembers the group's rectangle so feedbackBounds can report it. A top drawable
 * puts the icon above the text; otherwise the left drawable, or failing that the right one, sits
 * before the text on one row. Only onDraw fills the rectangle, so the feedback bounds are null
 * until the first draw.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.Button;

/** A button that draws its icon and text centred and reports the drawn ink as its feedback bounds. */
class InkButton extends Button implements ProfilePressFeedback.BoundsSource {
    private final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect bounds=new Rect();
    private final RectF displayedInk=new RectF();

    InkButton(Context context) {
        super(context);
        setIncludeFontPadding(false);
        setSingleLine(true);
        setHorizontallyScrolling(false);
    }

    /**
     * Returns a copy so callers cannot change the stored rectangle.
     */
    @Override public RectF feedbackBounds(){return displayedInk.isEmpty()?null:new RectF(displayedInk);}

    /**
     * Replaces all default drawing; super is never called, so the bottom drawable and Button's own
     * text never appear.
     */
    @Override protected void onDraw(Canvas canvas) {
        // Applies the transformation method, so the measured and drawn text match what the button
        // would otherwise show.
        CharSequence source=getTransformationMethod()==null?getText():getTransformationMethod().getTransformation(getText(), this);
        String text=source==null?"":source.toString();
        // Works on a copy of the paint, so shrinking never changes the view's own text size; each
        // draw starts again from that size.
        ink.set(getPaint()); ink.setColor(getCurrentTextColor()); ink.setTypeface(getTypeface());
        Drawable icon=getCompoundDrawables()[1]!=null?getCompoundDrawables()[1]:(getCompoundDrawables()[0]!=null?getCompoundDrawables()[0]:getCompoundDrawables()[2]);
        // The gap between icon and text is kept only when both are present.
        boolean stacked=getCompoundDrawables()[1]!=null; float icodiameter=icon==null?0:icon.getBounds().width(), icon_height_value=icon==null?0:icon.getBounds().height(); float padding=icon==null||text.isEmpty()?0:getCompoundDrawablePadding();
        float contentwidth=Math.max(1,getWidth()-getPaddingLeft()-getPaddingRight()), contentheight=Math.max(1,getHeight()-getPaddingTop()-getPaddingBottom()); float availWidth=Math.max(1, contentwidth-(stacked?0:icodiameter+padding)), availHeight=Math.max(1, contentheight-(stacked?icon_height_value+padding:0));
        // Shrink the text a few times until it fits the space left beside or below the icon.
        for(int pass=0;pass<3;pass++) { ink.getTextBounds(text,0,text.length(),bounds); float scale=Math.min(1,Math.min(availWidth/Math.max(1,bounds.width()), availHeight/Math.max(1,bounds.height()))); if(scale>=.999f) break; ink.setTextSize(ink.getTextSize()*scale); }
        // When stacked, the group takes the wider of icon and text and sums the heights plus the
        // gap; on one row it sums the widths and takes the taller height.
        ink.getTextBounds(text,0,text.length(),bounds); float groupWidth=stacked?Math.max(icodiameter,bounds.width()):icodiameter+padding+bounds.width(), groupHeightvalue=stacked?icon_height_value+padding+bounds.height():Math.max(icon_height_value,bounds.height());
        float iconLeftValue=getPaddingLeft()+(contentwidth-groupWidth)/2f, iconTopValue=getPaddingTop()+(contentheight-groupHeightvalue)/2f;
        displayedInk.set(iconLeftValue,iconTopValue,iconLeftValue+groupWidth,iconTopValue+groupHeightvalue);
        // Translates so the icon's bounds land at the computed corner, then restores the canvas.
        if(icon!=null) { float iconLeft=stacked?iconLeftValue+(groupWidth-icodiameter)/2f:iconLeftValue, iconTop=stacked?iconTopValue:iconTopValue+(groupHeightvalue-icon_height_value)/2f; int state=canvas.save(); canvas.translate(iconLeft-icon.getBounds().left, iconTop-icon.getBounds().top); icon.draw(canvas); canvas.restoreToCount(state); }
        float textLeft=stacked?iconLeftValue+(groupWidth-bounds.width())/2f:iconLeftValue+(icon==null?0:icodiameter+padding), textTop=stacked?iconTopValue+(icon==null?0:icon_height_value+padding):iconTopValue+(groupHeightvalue-bounds.height())/2f;
        // Subtracting the bounds offsets places the glyph box, not the baseline origin, at
        // textLeft and textTop.
        canvas.drawText(text,textLeft-bounds.left,textTop-bounds.top,ink);
    }
}
