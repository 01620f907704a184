/*
 * Finishes a comment delete started by CommentDeleteAction: progress is dismissed on either
 * outcome, and only success removes the comment from the activity.
 */
package tech.quamerel.judourili.ui.screenshot

import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException

class CommentDeleteCallback(private val alertViewListener: CommentDeleteAction) : ApiCallback<BlankBean> {
    override fun onFailure(e: ApiException) {
        alertViewListener.activity.dismissProgress()
    }

    override fun onSuccess(any: BlankBean) {
        alertViewListener.activity.dismissProgress()
        // Removes the same bean that was passed to the action.
        alertViewListener.activity.removeComment(alertViewListener.bean)
    }
}
