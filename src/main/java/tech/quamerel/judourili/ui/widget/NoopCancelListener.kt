/*
 * Cancel listener that ignores cancellation; it is passed to the loading HUD's setCancellable.
 */
package tech.quamerel.judourili.ui.widget

import android.content.DialogInterface

internal object NoopCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) = Unit
}
