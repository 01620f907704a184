/*
 * Opens a ReportReasonDialog for a sentence when a reply carries report reasons and sends the
 * choice to SentenceTagListener. Progress is dismissed on either outcome.
 */
package tech.quamerel.judourili.ui.screenshot

import kotlin.jvm.internal.Ref
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.ReportReasonDialog

class SentenceTagCallback(val activity: ScreenshotActivity, private val handledRef: Ref.BooleanRef, val sentence: SentenceBean) : ApiCallback<Response<String>> {
    override fun onFailure(e: ApiException) {
        activity.dismissProgress()
    }

    override fun onSuccess(any: Response<String>) {
        activity.dismissProgress()
        // The shared BooleanRef is set only once a dialog actually opens, so later replies through
        // the same reference are skipped. An empty reply or a finishing activity leaves it unset
        // for another try.
        if (!handledRef.element) {
            val array = any.data?.toTypedArray()
            if (array?.isNotEmpty() == true && !activity.isFinishing) {
                handledRef.element = true
                val reasonDialog = ReportReasonDialog(activity, array)
                reasonDialog.setListener(SentenceTagListener(this))
                reasonDialog.show()
            }
        }
    }
}
