/*
 * Turns a reply of report reasons into a ReportReasonDialog for the comment and routes the choice
 * to CommentTagListener. The shared BooleanRef lets only one dialog open.
 */
package tech.quamerel.judourili.ui.screenshot

import kotlin.jvm.internal.Ref
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog

class CommentTagCallback(val activity: ScreenshotActivity, private val handledRef: Ref.BooleanRef, val comment: CommentBean) : ApiCallback<Response<String>> {
    override fun onFailure(e: ApiException) {
        activity.dismissProgress()
    }

    override fun onSuccess(any: Response<String>) {
        activity.dismissProgress()
        if (!handledRef.element) {
            val array = any.data?.toTypedArray()
            // Empty or null data, or a finishing activity, leaves the flag unset so a later reply
            // can still open the dialog.
            if (array?.isNotEmpty() == true && !activity.isFinishing) {
                handledRef.element = true
                val reasonDialog = ReportReasonDialog(activity, array)
                reasonDialog.setListener(CommentTagListener(this))
                reasonDialog.show()
            }
        }
    }
}
