package com.dorroto.materialslidedatepicker

import java.util.Calendar

/**
 * Callback about the information of the date picked up by the user.
 * The implementing class should have this method.
 */
interface SlideDatePickerDialogCallback {
    /**
     * Called on a positive click with the selected date.
     *
     * @param year Year of the date selected, e.g. 2020
     * @param month Month of the date selected
     * @param day Day of month of the date selected
     * @param calendar Calendar instance of the selected date
     */
    fun onPositiveClick(year: Int, month: Int, day: Int, calendar: Calendar)
}
