/*
 * Shows a date picker with three RecyclerView columns for day, month and year, bounded above by
 * endDate. The Builder writes settings into one fresh instance before it is shown. onViewCreated
 * clamps the preselected date, styles and wires the buttons, then calls refresh. refresh rebuilds
 * all three columns and the header text from the shared Calendar selected. A tap runs that
 * column's pick lambda, which edits selected in place, and then calls refresh again, because the
 * month range and day count depend on the chosen year and month.
 */
package com.dorroto.materialslidedatepicker

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A dialog with a column each for day, month and year; a tap picks a value. Confirm hands the date
 * to the parent fragment, or else the activity, if it implements [SlideDatePickerDialogCallback].
 */
class SlideDatePickerDialog : DialogFragment() {
    /**
     * Upper bound for every choice; setEndDate stores the caller's Calendar as given, while
     * setPreselectedDate stores a clone.
     */
    private var endDate: Calendar = Calendar.getInstance()
    private var selected: Calendar = Calendar.getInstance()
    private var locale: Locale = Locale.getDefault()
    private var confirmText: String? = null
    private var cancelText: String? = null
    private var themeColor: Int = Color.DKGRAY

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        Dialog(requireContext(), R.style.BaseDialogStyle)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_slide_date_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A preselected date later than the end becomes a copy, so later in-place edits of
        // selected never touch endDate.
        if (selected.after(endDate)) selected = endDate.clone() as Calendar
        view.findViewById<View>(R.id.top_container).setBackgroundColor(themeColor)
        val confirm = view.findViewById<Button>(R.id.btn_confirm)
        val cancel = view.findViewById<Button>(R.id.btn_cancel)
        confirmText?.let { confirm.text = it }
        cancelText?.let { cancel.text = it }
        confirm.setTextColor(themeColor)
        cancel.setTextColor(themeColor)
        cancel.setOnClickListener { dismiss() }
        confirm.setOnClickListener {
            // The parent fragment is tried first, then the activity. If neither implements the
            // callback, confirm only dismisses. MONTH is 0-based, so +1 passes 1 to 12, and the
            // clone keeps the receiver's edits away from selected.
            val callback = (parentFragment ?: activity) as? SlideDatePickerDialogCallback
            callback?.onPositiveClick(selected[Calendar.DAY_OF_MONTH], selected[Calendar.MONTH] + 1,
                selected[Calendar.YEAR], selected.clone() as Calendar)
            dismiss()
        }
        refresh(view)
    }

    private fun refresh(view: View) {
        val year = selected[Calendar.YEAR]
        // In the end year, months stop at the end month; for example, an end month with MONTH 2
        // lists 1 to 3. Other years list all 12 months.
        val lastMonth = if (year == endDate[Calendar.YEAR]) endDate[Calendar.MONTH] + 1 else 12
        // getActualMaximum follows month length and leap years, for example 29 for February in a
        // leap year. In the end month this is cut to the end day, for example 15.
        var lastDay = selected.getActualMaximum(Calendar.DAY_OF_MONTH)
        if (year == endDate[Calendar.YEAR] && selected[Calendar.MONTH] == endDate[Calendar.MONTH]) {
            lastDay = endDate[Calendar.DAY_OF_MONTH]
        }
        view.findViewById<TextView>(R.id.tv_date).text =
            DateFormat.getDateInstance(DateFormat.LONG, locale).format(selected.time)
        // Days only run up to lastDay, so setting DAY_OF_MONTH directly stays inside the month and
        // not past endDate.
        column(view, R.id.recycler_view_day, (1..lastDay).toList(), selected[Calendar.DAY_OF_MONTH],
            R.layout.view_holder_day, { v -> DayViewHolder(v) }, { h, d -> (h as DayViewHolder).bind(d) }) {
            selected[Calendar.DAY_OF_MONTH] = it
        }
        column(view, R.id.recycler_view_month, (1..lastMonth).toList(), selected[Calendar.MONTH] + 1,
            R.layout.view_holder_month, { v -> MonthViewHolder(v) }, { h, m -> (h as MonthViewHolder).bind(m, locale) }) {
            // Rows show months 1 to 12, and Calendar wants 0 to 11, hence it - 1.
            setClamped(year, it - 1)
        }
        val endYear = endDate[Calendar.YEAR]
        // Years run from endYear - 100 to endYear, which is 101 rows.
        column(view, R.id.recycler_view_year, (endYear - 100..endYear).toList(), year,
            R.layout.view_holder_year, { v -> YearViewHolder(v) }, { h, y -> (h as YearViewHolder).bind(y) }) {
            setClamped(it, selected[Calendar.MONTH])
        }
    }

    /** Moves to the given year and month, keeping the day where the month allows it and the end date too. */
    private fun setClamped(year: Int, month: Int) {
        val day = selected[Calendar.DAY_OF_MONTH]
        // Setting day 1 first stops roll-over. Moving from day 31 into February directly would let
        // a lenient Calendar spill into March; instead the day is then capped, for example to 28
        // or 29.
        selected.set(year, month, 1)
        selected[Calendar.DAY_OF_MONTH] = minOf(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH))
        // A month or year move that lands after endDate snaps to a copy of endDate.
        if (selected.after(endDate)) selected = endDate.clone() as Calendar
    }

    private fun column(view: View, id: Int, values: List<Int>, current: Int, layout: Int,
                       holder: (View) -> RecyclerView.ViewHolder, bind: (RecyclerView.ViewHolder, Int) -> Unit,
                       pick: (Int) -> Unit) {
        val list = view.findViewById<RecyclerView>(id)
        // refresh calls column on every tap, so the layout manager is set only once. The adapter,
        // however, is replaced each time with fresh values and current.
        if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

            override fun getItemCount() = values.size

            override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
                bind(h, values[position])
                val on = values[position] == current
                h.itemView.isSelected = on
                // Keeps the RGB of themeColor and sets alpha to 0x55 (85 of 255). For example,
                // DKGRAY 0xFF444444 becomes 0x55444444.
                h.itemView.setBackgroundColor(if (on) (themeColor and 0xFFFFFF) or 0x55000000 else Color.TRANSPARENT)
                h.itemView.setOnClickListener {
                    pick(values[position])
                    // Rebuilding after each pick keeps the other columns in step; a new year can
                    // shorten the month list and the day count.
                    refresh(view)
                }
            }
        }
        // indexOf gives -1 when current is not listed, for example a year older than endYear -
        // 100, so the list scrolls to the top with no row highlighted.
        list.scrollToPosition(maxOf(0, values.indexOf(current)))
    }

    /**
     * Every setter writes into the same dialog instance, and build returns it, so calls after
     * build still change that dialog.
     */
    class Builder {
        private val dialog = SlideDatePickerDialog()

        fun setEndDate(endDate: Calendar) = apply { dialog.endDate = endDate }

        fun setPreselectedDate(date: Calendar) = apply { dialog.selected = date.clone() as Calendar }

        fun setLocale(locale: Locale) = apply { dialog.locale = locale }

        fun setConfirmText(text: String) = apply { dialog.confirmText = text }

        fun setCancelText(text: String) = apply { dialog.cancelText = text }

        fun setThemeColor(color: Int) = apply { dialog.themeColor = color }

        fun build(): SlideDatePickerDialog = dialog
    }
}
