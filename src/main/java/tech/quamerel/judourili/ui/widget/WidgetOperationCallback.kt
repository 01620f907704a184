package tech.quamerel.judourili.ui.widget

import tech.quamerel.judourili.model.WidgetBean

/**
 * 小部件操作回调
 */
interface WidgetOperationCallback {

    /**
     * 添加小部件
     */
    fun onAddWidget(widget: WidgetBean?)

    /**
     * 编辑小部件
     */
    fun onEditWidget(widget: WidgetBean?)

    /**
     * 删除小部件
     */
    fun onDeleteWidget(widget: WidgetBean?)
}
