/*
 * Wraps a view's click action so that close taps are dropped, timed with elapsedRealtime, which
 * wall-clock changes do not move.
 */
package tech.quamerel.judourili.util

import android.os.SystemClock
import android.view.View

/**
 * Click listeners that drop a tap coming within 500 ms of the last one handled on the same view.
 */
object ViewClickHelper {
    private const val INTERVAL_MS = 500L

    fun setOnClick(view: View?, action: (View) -> Unit) {
        // Each setOnClick call owns its own lastClickTime, captured by that listener; a null view
        // gets nothing set.
        var lastClickTime = 0L
        view?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // With a tap handled at 900 ms, a tap at 1200 is 300 apart and dropped; one at 1400
            // passes.
            if (now - lastClickTime >= INTERVAL_MS) {
                lastClickTime = now
                action(it)
            }
        }
    }
}

/** The same listener as [ViewClickHelper.setOnClick], on the view itself. */
infix fun View.onClick(action: (View) -> Unit) = ViewClickHelper.setOnClick(this, action)
