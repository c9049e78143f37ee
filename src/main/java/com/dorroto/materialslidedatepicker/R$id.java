package com.dorroto.materialslidedatepicker;

/**
 * View ids for the slide date picker's dialog layout; the values are fixed integers and must match
 * the ids used in that layout.
 */
public final class R$id {
    public static final int btn_cancel = 2131362053;
    public static final int btn_confirm = 2131362054;
    public static final int recycler_view_day = 2131362854;
    public static final int recycler_view_month = 2131362855;
    public static final int recycler_view_year = 2131362856;
    public static final int top_container = 2131363106;
    public static final int tv_date = 2131363126;
    public static final int tv_day = 2131363127;
    public static final int tv_month = 2131363129;
    public static final int tv_year = 2131363130;
}
