/*
 * Wraps the platform DatePickerDialog with a fixed range of years. It converts between the 1-based
 * month that callers use and the 0-based month the platform uses, in both directions. The chosen
 * date goes back to listener as three decimal strings with no zero padding.
 */
package tech.quamerel.judourili.ui.datepicker

import android.app.DatePickerDialog
import android.content.Context
import java.util.Calendar
import tech.quamerel.judourili.ui.auth.DateSelectListener

/**
 * Date picker dialog titled [title] that opens on year/month/day (month 1-based) and only offers
 * dates from the first day of [minYear] to the last day of [maxYear].
 */
class AlertView(
    private val title: String,
    private val context: Context,
    private val minYear: Int,
    private val maxYear: Int,
    private val year: Int,
    private val month: Int,
    private val day: Int,
    private val listener: DateSelectListener?
) {
    fun show() {
        // Example: passing month 3 opens the dialog on March (index 2); picking 5 March calls back
        // with "3" and "5".
        val dialog = DatePickerDialog(context, { _, y, m, d ->
            listener?.onDateSet(y.toString(), (m + 1).toString(), d.toString())
        }, year, month - 1, day)
        val calendar = Calendar.getInstance()
        calendar.set(minYear, Calendar.JANUARY, 1, 0, 0, 0)
        dialog.datePicker.minDate = calendar.timeInMillis
        calendar.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59)
        dialog.datePicker.maxDate = calendar.timeInMillis
        dialog.setTitle(title)
        dialog.show()
    }
}
