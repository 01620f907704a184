/*
 * Submits a comment report with the chosen reason title and the comment id, sending "0" when the
 * id is null; cancel does nothing.
 */
package tech.quamerel.judourili.ui.screenshot

import tech.quamerel.judourili.ui.dialog.ReportReasonDialog

class CommentTagListener(private val callback: CommentTagCallback) : ReportReasonDialog.ReportReasonListener {
    override fun onReasonSelected(title: String, index: Int)  {
        callback.activity.submitReport("comment", title, (callback.comment.id ?: 0L).toString())
    }

    override fun onCancel() {
    }
}
