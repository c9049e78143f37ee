package com.dorroto.materialslidedatepicker

import java.text.DateFormatSymbols
import java.util.Locale

/** Two digits, e.g. 5 gives "05". */
internal fun Int.format2LengthDay(): String = String.format(Locale.US, "%02d", this)

/** The twelve month names of the locale, January first. */
internal fun getMonths(locale: Locale): List<String> = DateFormatSymbols(locale).months.take(12)
