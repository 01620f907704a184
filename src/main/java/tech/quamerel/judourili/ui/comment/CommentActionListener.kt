/*
 * Declares the callbacks a comment row raises for text, item, badge, user, reply and delete taps.
 */
package tech.quamerel.judourili.ui.comment

import tech.quamerel.judourili.model.CommentBean

interface CommentActionListener {
    fun onTextAction(userId: String?)
    fun onItemAction(commentBean: CommentBean?)
    fun onBadgeAction()
    fun onUserAction(userId: Long?)
    fun onReplyAction(comment: CommentBean?)
    fun onDeleteAction(comment: CommentBean?)
}
