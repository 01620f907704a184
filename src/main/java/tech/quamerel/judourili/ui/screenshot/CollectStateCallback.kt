/*
 * Shows the collect result in whatever dialog the shared reference holds; failures are ignored.
 */
package tech.quamerel.judourili.ui.screenshot

import kotlin.jvm.internal.Ref
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.ActionSheetDialog

class CollectStateCallback(private val dialogRef: Ref.ObjectRef<ActionSheetDialog?>) : ApiCallback<CollectResultBean> {
    override fun onFailure(e: ApiException) {
    }

    override fun onSuccess(any: CollectResultBean) {
        // A null isCollected counts as not collected, and an empty reference skips the update.
        dialogRef.element?.setCollected(any.isCollected == true)
    }
}
