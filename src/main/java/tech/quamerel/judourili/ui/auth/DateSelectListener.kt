/*
 * All three values arrive as strings, and any of them may be null.
 */
package tech.quamerel.judourili.ui.auth

/**
 * Receives the date picked in ui.datepicker.AlertView; month is 1-based.
 */
interface DateSelectListener {
    fun onDateSet(year: String?, month: String?, day: String?)
}
