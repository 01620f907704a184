/*
 * A single shared cancel listener whose onCancel does nothing; BasePopDialog registers it when
 * created.
 */
package tech.quamerel.judourili.ui.dialog

import android.content.DialogInterface

/**
 * Main Feature: 空实现的取消监听接口, 避免每次实例化都new一个
 */
internal object BasePopDialogCancelListener: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
