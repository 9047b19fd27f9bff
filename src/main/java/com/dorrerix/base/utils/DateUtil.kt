/*
 * Formats epoch milliseconds as text and shows a date picker preset to a given time. The picked
 * date is either passed on as the raw year, zero-based month and day, or turned back into
 * milliseconds.
 */
package com.dorrerix.base.utils

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import com.dorrerix.base.BaseColor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Long.toDateStr(pattern: String): String {
    val sdf = SimpleDateFormat(pattern)
    return sdf.format(Date(this))
}

fun showDatePickerDialog(
    context: Context,
    time: Long,
    listener: (DatePicker, Int, Int, Int) -> Unit
) {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

    val dialog = DatePickerDialog(
        context, { view, year, month, dayOfMonth ->
            listener.invoke(view, year, month, dayOfMonth)
        }, year, month, dayOfMonth
    )

    dialog.show()

    // getButton returns the buttons only after show() has created them, so the colours are set
    // afterwards.
    dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(BaseColor.colorAccent)
    dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(BaseColor.colorAccent)
}

fun showDatePickerDialogForTime(context: Context, time: Long, timeSelect: (time: Long) -> Unit) {
    showDatePickerDialog(context, time) { view, year, month, dayOfMonth ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        timeSelect(calendar.timeInMillis)
    }
}
