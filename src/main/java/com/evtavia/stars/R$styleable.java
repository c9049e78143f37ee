/*
 * Attribute ID arrays for the app's Emojicon and SwipeRevealLayout styleables.
 */
package com.evtavia.stars;

public final class R$styleable {
   public static final int[] Emojicon = new int[]{2130969022, 2130969023, 2130969024};
   public static final int[] SwipeRevealLayout = new int[]{2130968998};
}
