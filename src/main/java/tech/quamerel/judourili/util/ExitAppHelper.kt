/*
 * Implements a double-press back gesture with the exiting flag as its only state. The first press
 * shows a toast, sets the flag and schedules a TimerTask that clears the flag after 1000 ms on the
 * timer's thread.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ToastUtils
import java.util.Timer
import java.util.TimerTask
import tech.quamerel.judourili.R

class ExitAppHelper(private val context: Context) {

    private var exitTask: TimerTask? = null
    private var timer: Timer? = null
    private var exiting = false

    // A second press within one second sends the user to the home screen
    fun onBackPressed() {
        if (!exiting) {
            exitTask = object : TimerTask() {
                override fun run() {
                    exiting = false
                }
            }
            ToastUtils.showShort(R.string.exit_app_title)
            exiting = true
            timer = Timer()
            timer!!.schedule(exitTask, 1000)
        } else {
            // NEW_TASK lets the launch work even when the helper holds a non-Activity context; the
            // current activity is not finished here.
            val home = Intent()
            home.action = Intent.ACTION_MAIN
            home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            home.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(home)
        }
    }
}
