/*
 * Binds one row of the year column by writing the year number into its tv_year text.
 */
package com.dorroto.materialslidedatepicker

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class YearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(year: Int) {
        val yearText = itemView.findViewById<TextView>(R.id.tv_year)
        yearText.text = year.toString()
    }
}
