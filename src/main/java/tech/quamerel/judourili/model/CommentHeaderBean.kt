/*
 * Section header for the comment list. It is marked hot by default.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class CommentHeaderBean {
    //是否是热门评论
    var isHot = true
}
