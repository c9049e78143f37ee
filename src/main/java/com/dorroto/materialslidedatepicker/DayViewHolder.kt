/*
 * Holds one RecyclerView day cell and shows the day number in tv_day, formatted through
 * format2LengthDay.
 */
package com.dorroto.materialslidedatepicker

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(day: Int) {
        val dayText = itemView.findViewById<TextView>(R.id.tv_day)
        dayText.text = day.format2LengthDay()
    }
}
