package com.evtavia.stars.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text box of the open chat; the emoticon grid and the style list write into it.
 */
public class EditMessage extends AppCompatEditText {

    public EditMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
