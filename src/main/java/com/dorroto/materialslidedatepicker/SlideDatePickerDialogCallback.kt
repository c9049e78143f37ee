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
     * @param day Day of month of the date selected
     * @param month Month of the date selected, 1 for January
     * @param year Year of the date selected, e.g. 2020
     * @param calendar Calendar instance of the selected date
     */
    fun onPositiveClick(day: Int, month: Int, year: Int, calendar: Calendar)
}
