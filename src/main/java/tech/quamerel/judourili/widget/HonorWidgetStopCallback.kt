/*
 * Stops the HONOR widget service when an update finishes; the weak reference skips a service
 * already collected.
 */
package tech.quamerel.judourili.widget

import java.lang.ref.WeakReference

/**
 * HONOR 小组件更新结果回调
 */
class HonorWidgetStopCallback(private val reference: WeakReference<HonorWidgetHandleService>) : HonorWidgetUpdater.UpdateCallback {

    override fun onFinished() {
        var context = reference.get()
        context?.stopSelf()
    }

}
