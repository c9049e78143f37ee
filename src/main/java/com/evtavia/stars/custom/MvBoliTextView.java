/*
 * Gives a text view the font asset fonts/MVBOLI.TTF; the two-argument constructor reaches the
 * loading one with defStyle 0.
 */
package com.evtavia.stars.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MvBoliTextView extends AppCompatTextView
{
    private Typeface mTypeface;

    public MvBoliTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MvBoliTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (mTypeface == null)
        {
            mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MVBOLI.TTF");
        }
        // The typeface is set after super returns, so it replaces any font that the style or
        // attributes chose.
        this.setTypeface(mTypeface);
    }
}
