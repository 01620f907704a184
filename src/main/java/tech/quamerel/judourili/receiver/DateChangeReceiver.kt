/*
 * Reacts to the system date-change broadcast while the app is in the foreground. When
 * HomeDateUtil's updateDate() returns true, it posts a DATE_CHANGED_MSG event with auto=true,
 * back-dates the background timestamp and flags a pending tab refresh.
 */
package tech.quamerel.judourili.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.HashMap

import tech.quamerel.judourili.event.MessageEvent

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.util.HomeDateUtil

/**
 * 日期改变监听器
 */
class DateChangeReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null action, which is not equal to ACTION_DATE_CHANGED, so it also
        // returns here.
        if (!intent?.action.equals(Intent.ACTION_DATE_CHANGED)) {
            return
        }

        val app = BaseApplication.instance
        // Date changes while backgrounded are ignored entirely.
        if (app.isBackground) {
            return
        }

        // Nothing below runs unless updateDate() returns true.
        if (HomeDateUtil.getInstance().updateDate()) {
            val params = HashMap<String, String>()
            params["auto"] = "true"
            EventBus.getDefault().post(MessageEvent(MessageType.DATE_CHANGED_MSG, params))
            // Back-date the last trigger time by half an hour (in seconds)
            app.setBackgroundTimestamp(System.currentTimeMillis() / 1000 - 1800)

            GlobalData.getInstanceLazy().isTabRefreshPending = true
        }
    }
}
