/*
 * Serves HONOR widget requests as a short-lived foreground service. onStartCommand reads the
 * handle type from the start intent. Type 0 refreshes the widgets of the given size through
 * HonorWidgetUpdater and stops when the update callback fires. Type 2 copies a sentence to the
 * clipboard and stops. Any other type, or missing size or text, stops at once.
 */
package tech.quamerel.judourili.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import java.lang.ref.WeakReference

/**
 * HONOR 小组件处理服务
 */
class HonorWidgetHandleService : Service() {

    companion object {
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Built once in onCreate on Android O and later and reused by every startForeground call; it
     * stays null below O, where it is never used.
     */
    private var foregroundNotification: Notification? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                "judou_honor_widget_service", StringUtils.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.enableLights(false)
            notificationManager.createNotificationChannel(notificationChannel)
            foregroundNotification =
                Notification.Builder(baseContext, "judou_honor_widget_service").build()
            // Id 1002 differs from the 1001 used by WidgetHandleService, so the two services keep
            // separate foreground notifications.
            startForeground(1002, foregroundNotification)
        }
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        super.onDestroy()
    }

    /**
     * 获取当前用户操作的挂件的尺寸
     */
    private fun getSize(intent: Intent?): String? {
        return intent?.getStringExtra("appWidgetSize")
    }

    /**
     * 获取操作类型： #0 刷新挂件； #2 复制句子
     */
    private fun getHandleType(intent: Intent?): Int? {
        // A missing extra yields 0, so an intent without a handle type is treated as a refresh.
        return intent?.getIntExtra("appWidgetHandleType", 0)
    }

    /**
     * 获取句子正文内容
     */
    private fun getSentenceContent(intent: Intent?): String? {
        return intent?.getStringExtra("appWidgetSentenceContent")
    }

    /**
     * 获取句子来源出处
     */
    private fun getSentenceSource(intent: Intent?): String? {
        return intent?.getStringExtra("appWidgetSentenceSource")
    }

    /**
     * 复制句子
     */
    private fun copySentence(content: String?, source: String?) {
        // Example: content "A" with source "B" gives "A（B）"; an empty source gives just "A", and
        // null content with source "B" gives "（B）".
        var cl = if (source.isNullOrEmpty()) {
            "${content ?: ""}"
        } else {
            String.format("%s（%s）", content ?: "", source)
        }
        ClipboardUtils.copyText(cl)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeated on every start because each startForegroundService call needs its own
            // startForeground, while onCreate runs only once per instance.
            startForeground(1002, foregroundNotification)
        }
        var type = getHandleType(intent)
        if (type == 0) {
            val size = getSize(intent)
            if (size.isNullOrEmpty()) {
                stopSelf()
            } else {
                HonorWidgetUpdater().run {
                    // The callback holds the service weakly and calls stopSelf when the update
                    // finishes, so this branch stops only then.
                    refresh(this@HonorWidgetHandleService, size, HonorWidgetStopCallback(WeakReference(this@HonorWidgetHandleService)))
                }
            }
        } else if (type == 2) {
            val content = getSentenceContent(intent)
            val source = getSentenceSource(intent)
            if (content.isNullOrEmpty() && source.isNullOrEmpty()) {
                stopSelf()
            } else {
                copySentence(content, source)
            }
        } else {
            stopSelf()
        }
        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY
    }
}
