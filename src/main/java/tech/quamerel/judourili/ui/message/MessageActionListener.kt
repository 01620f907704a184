/*
 * Callbacks a message row raises; the message and user arguments may be null, and onRefresh takes
 * no argument at all.
 */
package tech.quamerel.judourili.ui.message

import tech.quamerel.judourili.model.MessageBean
import tech.quamerel.judourili.model.UserBean

/**
 * Taps on a message row: the sender, the row itself (marks it read), the quoted content and the
 * member badge.
 */
interface MessageActionListener {
    fun onMessageRead(message: MessageBean?)
    fun onMessageClick(message: MessageBean?)
    fun onUserClick(user: UserBean?)
    fun onRefresh()
}
