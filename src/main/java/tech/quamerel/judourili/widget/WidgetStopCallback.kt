/*
 * Stops WidgetHandleService when rendering completes; if the weakly held service is already gone,
 * nothing happens.
 */
package tech.quamerel.judourili.widget

import java.lang.ref.WeakReference

/**
 * 挂件更新完成后停止服务的回调
 */
class WidgetStopCallback(private val reference: WeakReference<WidgetHandleService>) : WidgetRenderer.WidgetUpdateCallback {

    override fun onComplete() {
        var context = reference.get()
        context?.stopSelf()
    }

}
