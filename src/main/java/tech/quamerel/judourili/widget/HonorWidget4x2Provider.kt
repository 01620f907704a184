/*
 * Handles update broadcasts and the last removal for the HONOR 4x2 widget. Each onUpdate starts
 * HonorWidgetHandleService with a refresh request tagged "md". It then arms an exact alarm for the
 * next midnight that re-sends ACTION_APPWIDGET_UPDATE, carrying this provider's widget ids, back
 * to this provider. AppWidgetProvider turns that broadcast into another onUpdate, so refresh and
 * reschedule repeat daily while ids exist. onDisabled clears the stored 4x2 sentence data.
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
 * HONOR 小组件（4x2 长方形卡片）广播接收
 */
class HonorWidget4x2Provider : AppWidgetProvider() {

    private fun scheduleNextUpdate(context: Context?, appWidgetManager: AppWidgetManager?) {
        val appWidgetIds =
            appWidgetManager?.getAppWidgetIds(ComponentName(context!!, HonorWidget4x2Provider::class.java))

        val intent = Intent(
            context,
            HonorWidget4x2Provider::class.java
        )
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // AppWidgetProvider only calls onUpdate when this ids array is non-null and non-empty, so
        // once no widget is placed the chain stops.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        val requestCode = 2000
        // Re-scheduling with the same request code and intent cancels the earlier PendingIntent,
        // so only the latest alarm remains able to fire.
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
        // Example: at 09:05:40 the fields become 00:00:00 today, and adding 86,400,000 ms yields
        // 00:00:00 tomorrow; milliseconds stay as they were.
        return calendar.timeInMillis + 24 * 3600 * 1000
    }

    private fun startService(context: Context?) {
        val intent = Intent(context, HonorWidgetHandleService::class.java)
        intent.putExtra("appWidgetSize", "md")
        // Handle type 0 requests a refresh; the service stops without work if the size tag "md"
        // were empty.
        intent.putExtra("appWidgetHandleType", 0)
        intent.action = "md_update"
        // On Android O and later the service must be started in the foreground, and it calls
        // startForeground in onStartCommand.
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
            setHonor4x2SentenceData(null)
        }
        super.onDisabled(context)
    }

}
