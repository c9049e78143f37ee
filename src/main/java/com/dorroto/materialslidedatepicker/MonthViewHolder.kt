/*
 * Shows one month in a RecyclerView cell: bind takes a 1-based month, so month 1 reads index 0 of
 * the name list getMonths returns for the given locale.
 */
package com.dorroto.materialslidedatepicker

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

internal class MonthViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(month: Int, locale: Locale) {
        val monthText = itemView.findViewById<TextView>(R.id.tv_month)
        val months = getMonths(locale)
        monthText.text = months[month - 1]
    }
}
