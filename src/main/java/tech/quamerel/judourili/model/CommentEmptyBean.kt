/*
 * Marks the empty state of a comment list and records whether loading failed.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class CommentEmptyBean {
    //加载评论列表是否失败
    var failed = false
}
