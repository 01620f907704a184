/*
 * Cancel listener that does nothing, so cancelling only closes the dialog.
 */
package tech.quamerel.judourili.ui.dialog

import android.content.DialogInterface

internal object NoOpCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // Nothing happens on cancel
    }
}
