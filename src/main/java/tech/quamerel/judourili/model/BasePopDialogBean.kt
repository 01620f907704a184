/*
 * Describes one option row of a popup dialog: its text, its styling, and optional sub-options with
 * event tags.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.SizeUtils

@Keep
class BasePopDialogBean {
    companion object {
        const val BASE_POP_DIALOG_ITEM_NORMAL=0
        const val BASE_POP_DIALOG_ITEM_HIGHLIGHT=1
    }

    var title="" // 标题
    var index=0 // 选项下标
    var type=0 // 普通类型：BASE_POP_DIALOG_ITEM_NORMAL、高强显示类型：BASE_POP_DIALOG_ITEM_HIGHLIGHT
    var fontSize=14f // 字号
    var clickTitles: List<String>?=null // 子选项数组，可为空
    var clickEvents: List<String>?=null // 触发事件标记 
    /**
     * Already in pixels, converted from 10dp when each instance is created.
     */
    var marginTop=SizeUtils.dp2px(10f) // 当前项的上边距
    var alignmentCenter=false // 当前项文字是否居中显示，默认不居中
}
