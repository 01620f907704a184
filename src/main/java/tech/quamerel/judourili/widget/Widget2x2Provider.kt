/*
 * Passes the 2x2 widget's delete, receive and update broadcasts to WidgetUtil with the size tag
 * "sm", each before the base-class handling.
 */
package tech.quamerel.judourili.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import tech.quamerel.judourili.util.WidgetUtil

/**
 * 方形（2x2尺寸）小组件广播接收器
 */
class Widget2x2Provider : AppWidgetProvider() {

    /*
    当小组件被从桌面删除了某个放置实例时
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        WidgetUtil.handleDeleted(context, appWidgetIds, "sm")
        super.onDeleted(context, appWidgetIds)
    }

    /*
    当小组件发生了任何点击、交互等
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        WidgetUtil.handleReceive(context, intent, "sm")
        // The base class dispatches update and delete broadcasts on to onUpdate and onDeleted, so
        // those run after handleReceive has seen the same intent.
        super.onReceive(context, intent)
    }

    /*
    当小组件需要更新
     */
    override fun onUpdate(
        context: Context?, appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        WidgetUtil.handleUpdate(context, appWidgetIds, "sm")
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

}
