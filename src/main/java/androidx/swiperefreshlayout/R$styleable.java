/*
 * Attribute ID array for SwipeRefreshLayout and the index of its spinner background color
 * attribute.
 */
package androidx.swiperefreshlayout;

public final class R$styleable {
   public static final int[] SwipeRefreshLayout = new int[]{2130969676};
   public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
}
