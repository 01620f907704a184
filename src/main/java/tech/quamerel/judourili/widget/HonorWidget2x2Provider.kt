/*
 * Handles update broadcasts and the last removal for the HONOR 2x2 widget. Each onUpdate starts
 * HonorWidgetHandleService with a refresh request tagged "sm". It then arms an exact alarm for the
 * next midnight that re-sends ACTION_APPWIDGET_UPDATE, carrying this provider's widget ids, to
 * this provider. AppWidgetProvider routes that broadcast back into onUpdate, so refresh and
 * reschedule repeat daily while ids exist. onDisabled clears the stored 2x2 sentence data.
 */
package tech.quamerel.judourili.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import tech.quamerel.judourili.util.SPUtil
import java.util.Calendar

/**
 * HONOR 小组件（2x2 方形）广播接收
 */
class HonorWidget2x2Provider : AppWidgetProvider() {

    private fun scheduleNextUpdate(context: Context?, appWidgetManager: AppWidgetManager?) {
        val appWidgetIds =
            appWidgetManager?.getAppWidgetIds(ComponentName(context!!, HonorWidget2x2Provider::class.java))

        val intent = Intent(
            context,
            HonorWidget2x2Provider::class.java
        )
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // AppWidgetProvider only dispatches to onUpdate when this ids array is non-null and
        // non-empty, so with no placed widgets the daily chain ends.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        val requestCode = 1000
        // With the same request code and intent, FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent, so only the newest alarm can fire.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags)
        val manager: AlarmManager? = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        manager?.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            nextMidnightMillis(),
            pendingIntent
        )
    }

    private fun nextMidnightMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        // Example: at 15:30:20 the fields become 00:00:00 today, and adding 86,400,000 ms gives
        // 00:00:00 tomorrow; the millisecond field is left unchanged.
        return calendar.timeInMillis + 24 * 3600 * 1000
    }

    private fun startService(context: Context?) {
        val intent = Intent(context, HonorWidgetHandleService::class.java)
        intent.putExtra("appWidgetSize", "sm")
        // Handle type 0 asks the service to refresh; the service stops at once if the size tag
        // "sm" were missing.
        intent.putExtra("appWidgetHandleType", 0)
        intent.action = "sm_update"
        // From Android O a background start needs startForegroundService, which the service
        // answers with startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(intent)
        } else {
            context?.startService(intent)
        }
    }

    override fun onUpdate(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        startService(context)
        scheduleNextUpdate(context, appWidgetManager)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /*
    当小组件的最后一个实例被从桌面删除时
     */
    override fun onDisabled(context: Context?) {
        SPUtil.getInstance().run {
            setHonor2x2SentenceData(null)
        }
        super.onDisabled(context)
    }

}
