package com.dorroto.materialslidedatepicker;

/**
 * Layout ids for the date picker dialog and its day, month and year rows.
 */
public final class R$layout {
    public static final int dialog_slide_date_picker = 2131558530;
    public static final int view_holder_day = 2131558731;
    public static final int view_holder_month = 2131558732;
    public static final int view_holder_year = 2131558733;
}
