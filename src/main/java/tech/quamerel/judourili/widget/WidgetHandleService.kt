/*
 * Carries out one widget interaction per start intent as a short-lived foreground service.
 * onStartCommand reads the handle type. Type 0 re-renders one widget through WidgetRenderer and
 * stops when its callback fires. Type 1 deletes the widget's stored data on an IO thread and stops
 * on completion or error. Type 2 copies a sentence, shows a toast and stops; any other type, or a
 * missing id, size or text, stops at once.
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
import android.widget.Toast
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.StringUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tech.quamerel.judourili.R
import java.lang.ref.WeakReference

/**
 * 挂件处理服务，用于处理用户与挂件之间的交互
 */
class WidgetHandleService : Service() {

    companion object {
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Set once in onCreate on Android O and later; remains null below O, where startForeground is
     * never called.
     */
    private var foregroundNotification: Notification? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                "judou_widget_service", StringUtils.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.enableLights(false)
            notificationManager.createNotificationChannel(notificationChannel)
            foregroundNotification =
                Notification.Builder(baseContext, "judou_widget_service").build()
            // Id 1001 is kept distinct from the 1002 used by HonorWidgetHandleService.
            startForeground(1001, foregroundNotification)
        }
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        super.onDestroy()
    }

    /**
     * 获取当前用户操作的挂件的 Id
     */
    private fun getWidgetId(intent: Intent?): Int? {
        // A missing extra yields 0, which onStartCommand treats as no valid widget id.
        return intent?.getIntExtra("appWidgetId", 0)
    }

    /**
     * 判断当前挂件是否设置成了自动变化
     */
    private fun isRandom(intent: Intent?): Boolean {
        return intent?.getBooleanExtra("appWidgetIsRandom", false) ?: false
    }

    /**
     * 获取当前用户操作的挂件的尺寸
     */
    private fun getSize(intent: Intent?): String? {
        return intent?.getStringExtra("appWidgetSize")
    }

    /**
     * 获取操作类型：#0 刷新挂件；#1 删除挂件；#2 复制句子
     */
    private fun getHandleType(intent: Intent?): Int? {
        // A missing extra yields 0, so an intent without a handle type is taken as a refresh
        // request.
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
        // Example: content "A" with source "B" copies "A（B）"; with an empty source only "A" is
        // copied.
        var cl = if (source.isNullOrEmpty()) {
            "${content ?: ""}"
        } else {
            String.format("%s（%s）", content ?: "", source)
        }
        ClipboardUtils.copyText(cl)
        // Only called from onStartCommand, which runs on the main thread, so the toast can be
        // shown here.
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show()
        stopSelf()
    }

    /**
     * 异步删除桌面小组件
     */
    private fun deleteWidgetAsync(widgetId: Int) {
        // The delete runs on an IO thread and the result is observed on the main thread, where
        // stopSelf is called.
        Observable.create(DeleteWidgetOnSubscribe(widgetId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onComplete() {
                    stopSelf()
                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: Boolean) {

                }

                // A failed delete also stops the service, so an error does not leave it running in
                // the foreground.
                override fun onError(e: Throwable) {
                    stopSelf()
                }
            })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1001, foregroundNotification)
        }
        var type = getHandleType(intent)
        if (type == 0) {
            val widgetId = getWidgetId(intent)
            val size = getSize(intent)
            // A refresh needs both a nonzero widget id and a size tag; otherwise the service stops
            // without rendering.
            if (widgetId == null || widgetId == 0 || size.isNullOrEmpty()) {
                stopSelf()
            } else {
                val isRandom = isRandom(intent)
                // isRandom is false when the extra is absent; the WidgetStopCallback stops this
                // service once rendering completes.
                WidgetRenderer().updateWidget(this, widgetId, size, isRandom, WidgetStopCallback(WeakReference(this)))
            }
        } else if (type == 1) {
            val widgetId = getWidgetId(intent)
            if (widgetId == null || widgetId == 0) {
                stopSelf()
            } else {
                deleteWidgetAsync(widgetId)
            }
        } else if (type == 2) {
            val content = getSentenceContent(intent)
            val source = getSentenceSource(intent)
            // Copying goes ahead if either the content or the source is present.
            if (content.isNullOrEmpty() && source.isNullOrEmpty()) {
                stopSelf()
            } else {
                copySentence(content, source)
            }
        } else {
            stopSelf()
        }
        // START_NOT_STICKY keeps the system from recreating the service after a kill unless new
        // start intents are pending.
        return START_NOT_STICKY
    }
}
