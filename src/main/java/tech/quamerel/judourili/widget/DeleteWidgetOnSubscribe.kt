/*
 * Deletes one widget's stored configuration through the app database helper on the subscribing
 * thread, then emits true and completes; a throw from the delete reaches onError instead.
 */
package tech.quamerel.judourili.widget

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import tech.quamerel.judourili.app.BaseApplication

/**
 * 异步删除指定 Id 的桌面小组件配置
 */
class DeleteWidgetOnSubscribe(private val widgetId: Int) : ObservableOnSubscribe<Boolean> {

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        BaseApplication.instance.appDBHelper.deleteWidgetDataById(widgetId)
        emitter.onNext(true)
        emitter.onComplete()
    }

}
