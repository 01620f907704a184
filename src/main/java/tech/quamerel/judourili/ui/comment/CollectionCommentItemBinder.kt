/*
 * Binds CommentBean items to comment rows in a MultiType list, in one of two fixed modes chosen at
 * construction: your own comments with a "more" button, or collected comments with a favourite
 * toggle. Each ViewHolder wires its click handlers once in init, and they read the holder's
 * current comment field when clicked, so they act on whichever item was bound last.
 * onBindViewHolder resets the whole-row click for each item and then calls bind, which skips
 * reloading the avatar and text when the item equals the one already shown. In collection mode the
 * favourite view is redrawn on every bind and after every favourite click.
 */
package tech.quamerel.judourili.ui.comment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * 收藏评论列表项绑定器
 * 支持收藏列表和我的评论两种模式
 */
class CollectionCommentItemBinder(
    private val isSelfComment: Boolean,
    private val listener: CommentActionListener?
) : ItemViewBinder<CommentBean, CollectionCommentItemBinder.ViewHolder>() {

    /**
     * The parameters are nullable because the holder forwards its own comment field, which is null
     * until the first bind.
     */
    interface CommentActionListener {
        fun onItemClick(comment: CommentBean?)
        fun onUserClick(uid: Long?)
        fun onCrownClick()
        fun onFavouriteClick(comment: CommentBean?)
        fun onMoreClick(comment: CommentBean?)
    }

    /**
     * The mode and the listener go to each holder, so the mode-specific views and handlers are set
     * once per created view, not on every bind.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_collection_comment_list_item, parent, false)
        return ViewHolder(itemView, isSelfComment, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CommentBean) {
        // Set again on each bind because the lambda captures this item; the other handlers read
        // the holder's comment field instead.
        ViewClickHelper.setOnClick(holder.itemView) { listener?.onItemClick(item) }
        holder.bind(item)
    }

    class ViewHolder(
        itemView: View,
        private val isSelfComment: Boolean,
        private val listener: CommentActionListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatarView: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        private val nicknameView: TextView = itemView.findViewById(R.id.tv_comment_nickname)
        private val timeView: TextView = itemView.findViewById(R.id.tv_comment_time)
        private val crownView: ImageView = itemView.findViewById(R.id.iv_comment_crown)
        private val contentView: TextView = itemView.findViewById(R.id.tv_comment_content)
        private val moreView: ImageView = itemView.findViewById(R.id.iv_comment_more)
        private val favouriteLayout: ConstraintLayout = itemView.findViewById(R.id.cl_comment_favourite)
        private val favouriteIcon: ImageView = itemView.findViewById(R.id.iv_comment_favourite)
        private val favouriteCountView: TextView = itemView.findViewById(R.id.tv_comment_favourite)

        /**
         * Holds the item from the last bind; bind compares against it, and the click handlers read
         * it when they fire.
         */
        private var comment: CommentBean? = null

        init {
            if (isSelfComment) {
                // 我的评论模式：显示更多按钮，隐藏点赞
                moreView.visibility = View.VISIBLE
                favouriteLayout.visibility = View.GONE
                ViewClickHelper.setOnClick(moreView) { listener?.onMoreClick(comment) }
            } else {
                // 收藏列表模式：显示点赞，隐藏更多按钮
                moreView.visibility = View.GONE
                favouriteLayout.visibility = View.VISIBLE
                // The toggle changes state only when the session is valid, but the redraw and the
                // listener call run either way, so with no valid session the icon is redrawn
                // unchanged and onFavouriteClick is still called.
                ViewClickHelper.setOnClick(favouriteLayout) {
                    if (UserSessionUtil.isSessionValid()) {
                        // A null isFavourite counts as not favourite, so the call passes true.
                        comment?.favouriteStateChanged(comment?.isFavourite != true)
                    }
                    updateFavourite()
                    listener?.onFavouriteClick(comment)
                }
            }

            ViewClickHelper.setOnClick(avatarView) { listener?.onUserClick(comment?.user?.uid) }
            ViewClickHelper.setOnClick(nicknameView) { listener?.onUserClick(comment?.user?.uid) }
            ViewClickHelper.setOnClick(crownView) { listener?.onCrownClick() }
        }

        fun bind(item: CommentBean) {
            // `!=` calls equals(), so when equals() reports the same item, the avatar, text and
            // badge are left as they are and only the favourite state is refreshed.
            if (this.comment != item) {
                this.comment = item
                // With no network, only the local default avatar is loaded.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    // 15dp is converted to pixels; the image is centre-cropped first so the
                    // rounded corners apply to the final cropped bounds.
                    val radius = SizeUtils.dp2px(15f)
                    val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(radius))
                    val avatar = comment?.user?.avatar
                    if (!avatar.isNullOrEmpty()) {
                        val url = ImageSaveUtils.getThumbnailUrl(avatar, 4)
                        // The default avatar, with the same crop and rounding, shows as a
                        // thumbnail until the full image arrives; the error drawable is the same
                        // avatar, so a failed load ends on it too.
                        val thumbnail = Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(options)
                        Glide.with(itemView.context)
                            .load(url)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(options)
                            .thumbnail(thumbnail)
                            .into(avatarView)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(options)
                            .into(avatarView)
                    }
                } else {
                    val radius = SizeUtils.dp2px(15f)
                    val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(radius))
                    Glide.with(itemView.context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(options)
                        .into(avatarView)
                }
                // Null fields become empty strings, so a recycled row never keeps the previous
                // item's text.
                nicknameView.text = comment?.user?.nickname ?: ""
                timeView.text = comment?.timeString ?: ""
                if (comment?.user?.isMember == true) {
                    crownView.visibility = View.VISIBLE
                    crownView.setImageResource(UserSessionUtil.getMemberBadgeRes(comment?.user?.isYearMember == true))
                    // Members without a nickname colour get the same #333333 as non-members; a
                    // string that Color.parseColor can't parse throws IllegalArgumentException.
                    if (comment?.user?.nicknameColor.isNullOrEmpty()) {
                        nicknameView.setTextColor(Color.parseColor("#333333"))
                    } else {
                        nicknameView.setTextColor(Color.parseColor(comment!!.user!!.nicknameColor!!))
                    }
                } else {
                    crownView.visibility = View.GONE
                    nicknameView.setTextColor(Color.parseColor("#333333"))
                }
                contentView.text = comment?.content ?: ""
            }
            // 收藏列表模式下更新点赞状态
            if (!isSelfComment) {
                // This runs outside the equality check, so a favourite change on an otherwise
                // equal item still shows after a rebind.
                updateFavourite()
            }
        }

        /**
         * A null isFavourite is drawn the same as false: the unselected icon with #CFD3DC text.
         * Only true gives the selected icon and #333333.
         */
        private fun updateFavourite() {
            if (comment?.isFavourite != null) {
                if (comment?.isFavourite == true) {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite_selected)
                    favouriteCountView.setTextColor(Color.parseColor("#333333"))
                } else {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                    favouriteCountView.setTextColor(Color.parseColor("#CFD3DC"))
                }
            } else {
                favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                favouriteCountView.setTextColor(Color.parseColor("#CFD3DC"))
            }
            // The count text is re-read on every call, so a null count string clears the old text.
            favouriteCountView.text = comment?.favouriteCountString ?: ""
        }
    }
}
