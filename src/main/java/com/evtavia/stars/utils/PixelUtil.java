/*
 * Converts density-independent pixels to screen pixels using the display's density factor.
 */
package com.evtavia.stars.utils;

import android.content.Context;

public class PixelUtil {
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
