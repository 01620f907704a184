/*
 * A single shared cancel listener with an empty onCancel, registered by DailyTipsDialog.
 */
package tech.quamerel.judourili.ui.dialog

import android.content.DialogInterface

/**
 * Main Feature: 空实现的取消监听接口
 */
internal object DailyTipsCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
