/*
 * Builds and shows a slide date picker for a stored date, and converts date strings from one
 * SimpleDateFormat pattern to another.
 */
package com.evtavia.stars.utils

import android.content.Context

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.evtavia.stars.R
import com.dorroto.materialslidedatepicker.SlideDatePickerDialog
import com.brivania.common.Logger

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateUtil {
    val formatYYYYMMDD = "yyyy/MM/dd"
    val formatYYYY_MM_DD = "yyyy-MM-dd"


    /**
     * The input is read as MM/dd/yyyy, not as either pattern above; e.g. "03/15/1990" preselects
     * 15 March 1990, while empty or unparsable text keeps today.
     */
    fun showDatePicker(context: Context?, supportFragmentManager: FragmentManager, date: String) {
        var calendar : Calendar = Calendar.getInstance()
        if (date.isNotEmpty()) {
            try {
                val format = "MM/dd/yyyy"
                val sdf = SimpleDateFormat(format,Locale.US)
                val dob = sdf.parse(date)
                calendar = Calendar.getInstance()
                calendar.time = dob!!
            } catch (e :Exception) {
                e.printStackTrace()
            }
        }

        // The language saved under "selected_lang" wins; an empty value falls back to the device
        // language.
        val selectedLang = AppData.getString("GLOBAL_PREF", context,
            "selected_lang")
        Logger.d("lang", selectedLang)
        val lang = selectedLang.ifEmpty { Locale.getDefault().language }
        val max_calendar: Calendar = Calendar.getInstance()
        val builder: SlideDatePickerDialog.Builder = SlideDatePickerDialog.Builder()
        // Ending at now keeps future dates out of the picker.
        builder.setEndDate(max_calendar)
        builder.setPreselectedDate(calendar)
        builder.setLocale(Locale(lang))
        // context must be non-null here, or the !! throws.
        builder.setConfirmText(context!!.getString(R.string.ok))
        builder.setCancelText(context.getString(R.string.cancel))
        builder.setThemeColor(ContextCompat.getColor(context, R.color.primary))
        // No listener is set on the builder here, so the picked date is not read by this method.
        val datePicker = builder.build()
        datePicker.show(supportFragmentManager, "TAG")
    }

    /**
     * Parses with from, formats with to, both in Locale.US. E.g. "2020/01/31" from formatYYYYMMDD
     * to formatYYYY_MM_DD gives "2020-01-31"; on failure the input is returned unchanged.
     */
    fun getFormatDate(dob: String, from: String, to: String): String {
        // SimpleDateFormat is lenient by default, so "2020/13/01" from formatYYYYMMDD rolls over
        // to "2021-01-01" instead of failing.
        return try {
            val sdf = SimpleDateFormat(from, Locale.US)
            val newDate = sdf.parse(dob)
            val sdf2 = SimpleDateFormat(to, Locale.US)
            sdf2.format(newDate!!)
        } catch (e: Exception) {
            dob
        }
    }
}
