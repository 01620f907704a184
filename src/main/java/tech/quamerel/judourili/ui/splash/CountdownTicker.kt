/*
 * Counts down on the main thread. start() ticks at once. Each tick reports the whole seconds left,
 * subtracts one interval and posts the next run. Once the remaining time is zero or less, that run
 * calls onFinish instead. cancel() drops all pending posts.
 */
package tech.quamerel.judourili.ui.splash

import android.os.Handler
import android.os.Looper

open class CountdownTicker(private var remainingMillis: Long, private val intervalMillis: Long) {

    private val handler = Handler(Looper.getMainLooper())

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (this@CountdownTicker.remainingMillis <= 0) {
                this@CountdownTicker.onFinish()
            } else {
                this@CountdownTicker.tick()
            }
        }
    }

    fun start() {
        tick()
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
    }

    open fun onTick(second: Int) { throw NullPointerException() }

    open fun onFinish() { throw NullPointerException() }

    private fun tick() {
        // The seconds are read before the subtraction, so 3000 ms with a 1000 ms interval reports
        // 3, 2 and 1, and then finishes.
        val second = (remainingMillis / 1000).toInt()
        remainingMillis -= intervalMillis
        onTick(second)
        handler.postDelayed(tickRunnable, intervalMillis)
    }
}
