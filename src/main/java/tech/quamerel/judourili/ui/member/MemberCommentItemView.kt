/*
 * A ConstraintLayout that inflates a comment row into itself and fills its avatar, nickname and
 * comment from a MemberCommentBean. Glide loads the avatar with center crop and 12dp rounded
 * corners, but only when the network check passes. Otherwise the avatar view keeps whatever it
 * showed before. The nickname and content are always set, and null values are shown as empty text.
 */
package tech.quamerel.judourili.ui.member

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MemberCommentBean
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ImageSaveUtils

class MemberCommentItemView: ConstraintLayout {

    private var avatarView: ImageView
    private var nicknameView: TextView
    private var commentView: TextView

    /**
     * This is the only constructor, so the view can be created in code but not from XML; all three
     * view fields are assigned here.
     */
    constructor(context: Context): super(context, null, 0) {
        val view = inflate(context, R.layout.layout_member_comment_item, this)
        avatarView = view.findViewById(R.id.iv_member_comment_avatar)
        nicknameView = view.findViewById(R.id.tv_member_comment_nickname)
        commentView = view.findViewById(R.id.tv_member_comment_comment)
    }

    fun setCommentBean(commentBean: MemberCommentBean) {
        if (NetworkUtils2.isNetworkAvailable(this.context)) {
            // For example, on a screen with density 3 this gives a 36px corner radius.
            val radius = SizeUtils.dp2px(12f)
            val multi  = RoundedCorners(radius)
            val options = RequestOptions()
                .transform(CenterCrop(), multi) as RequestOptions
            if (!commentBean.avatarUrl.isNullOrEmpty()) {
                val url = ImageSaveUtils.getThumbnailUrl( commentBean.avatarUrl, 5)
                // Default avatar shown while the remote avatar loads
                val thumbRequestBuilder: RequestBuilder<Drawable> = Glide.with(context).load(R.drawable.ic_default_avatar).apply(options)
                // The placeholder shows before loading starts, the default-avatar thumbnail
                // request shows until the full image arrives, and the default avatar is also shown
                // if loading fails.
                Glide.with(context).load(url).placeholder(R.drawable.img_head_placeholder).error(
                    R.drawable.ic_default_avatar).apply(options).thumbnail(thumbRequestBuilder).into(avatarView)
            } else {
                // A null or empty URL shows the default avatar with the same crop and corners.
                Glide.with(context).load(R.drawable.ic_default_avatar).apply(options).into(avatarView)
            }
        }
        nicknameView.text = commentBean.nickname?:""
        commentView.text = commentBean.content?:""
    }
}
