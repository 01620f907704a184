/*
 * Declares the callback that post list rows call when a post is tapped.
 */
package tech.quamerel.judourili.ui.post

import tech.quamerel.judourili.model.PostBean

/**
 * 文章列表点击事件回调
 */

interface PostClickListener {
    fun onPostClick(post: PostBean?)
}
