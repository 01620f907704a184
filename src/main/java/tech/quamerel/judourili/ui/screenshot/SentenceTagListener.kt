/*
 * Submits a sentence report with the chosen reason title and the sentence uuid; cancelling the
 * dialog sends nothing.
 */
package tech.quamerel.judourili.ui.screenshot

import tech.quamerel.judourili.ui.dialog.ReportReasonDialog

class SentenceTagListener(private val callback: SentenceTagCallback) : ReportReasonDialog.ReportReasonListener {
    override fun onReasonSelected(title: String, index: Int)  {
        callback.activity.submitReport("sentence", title, callback.sentence.uuid)
    }

    override fun onCancel() {
    }
}
