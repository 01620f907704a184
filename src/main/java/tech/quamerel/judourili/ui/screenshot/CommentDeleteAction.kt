/*
 * Confirming the delete alert shows progress and asks the comment view model to delete the comment
 * via CommentDeleteCallback.
 */
package tech.quamerel.judourili.ui.screenshot

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.ui.dialog.AlertViewDialog

class CommentDeleteAction(val activity: ScreenshotActivity, val bean: CommentBean) :
    AlertViewDialog.AlertViewListener {

    override fun onConfirm() {
        // An id of 0 sends nothing.
        if (bean.id != 0L) {
            activity.showProgress(R.string.deleting)
            activity.commentViewModel.deleteComment(bean.id, CommentDeleteCallback(this))
        }
    }
}
