/*
 * Applies a given typeface to the spanned text, plus an optional pixel text size and color. Any
 * style the old paint had that the new typeface lacks is imitated with fake bold or skew.
 */
package com.renmenia.followchannel;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan 
{
    private final Typeface typeface;
    private int textSize;
    private int textColor;
    public StyledTypefaceSpan(String family, Typeface typeface, int size, int color) 
    {
        super(family);
        this.typeface= typeface;
        textSize=size;
        textColor=color;
    }

    private static void applyStyle(Paint paint, Typeface typeface, int size, int color) 
    {
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? Typeface.NORMAL : old.getStyle();
        // fake holds the old styles the new typeface can't supply; BOLD_ITALIC over an ITALIC
        // typeface leaves BOLD, so bold is faked.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) 
        {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        // A size or color of zero means the paint keeps its current value.
        if (size!=0) paint.setTextSize(size);
        if (color!=0) paint.setColor(color);
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) 
    {
        applyStyle(textPaint, typeface,textSize, textColor);
    }

    @Override
    public void updateMeasureState(TextPaint paint) 
    {
        applyStyle(paint, typeface,textSize,textColor);
    }
}
