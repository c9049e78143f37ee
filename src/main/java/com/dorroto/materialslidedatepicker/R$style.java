package com.dorroto.materialslidedatepicker;

/**
 * Style id for the base style of the date picker dialog.
 */
public final class R$style {
    public static final int BaseDialogStyle = 2131951859;
}
