/*
 * Binds a comment and up to two of its replies into a list row for a multitype adapter. A
 * screenshot mode recolours the row for a dark background. The binder builds one ViewHolder per
 * row and passes it the listener and the screenshot flag. Each bind runs holder.bind and then
 * updateFavourite. Click handlers are wired once in the holder's init and read the mutable comment
 * field, so they act on whichever comment was bound last. Fold state is kept in each bean's
 * status, and the update methods re-read it after every toggle.
 */
package tech.quamerel.judourili.ui.comment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.ctetin.expandabletextviewlibrary.app.StatusType
import tech.quamerel.judourili.util.onClick
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * The listener is nullable, so every callback uses a safe call and silently does nothing without
 * one; screenshot defaults to the normal light styling.
 */
class CommentItemBinder(private val listener: CommentActionListener?, private val screenshot: Boolean = false) : ItemViewBinder<CommentBean, CommentItemBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val rootView = inflater.inflate(R.layout.layout_comment_item, parent, false)
        return ViewHolder(rootView, listener, screenshot)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CommentBean) {
        // The row click is reassigned on every bind so that it captures the current item rather
        // than the item the holder first showed.
        holder.itemView.onClick {
            listener?.onDeleteAction(item)
        }
        // bind must run before updateFavourite, because updateFavourite reads the comment field
        // that bind assigns.
        holder.bind(item)
        holder.updateFavourite()
    }

    class ViewHolder(itemView: View, private val listener: CommentActionListener?, private val screenshot: Boolean) : RecyclerView.ViewHolder(itemView) {

        /**
         * Stays null until the first bind, so clicks before that reach the listener with null
         * values or do nothing.
         */
        private var comment: CommentBean? = null

        private val container = itemView.findViewById<ConstraintLayout>(R.id.cl_comment_container)
        private val topLine = itemView.findViewById<View>(R.id.view_comment_top_line)
        private val favouriteIcon = itemView.findViewById<ImageView>(R.id.iv_comment_favourite)
        private val favouriteCount = itemView.findViewById<TextView>(R.id.tv_comment_favourite)
        private val avatar = itemView.findViewById<ImageView>(R.id.iv_comment_avatar)
        private val nickname = itemView.findViewById<TextView>(R.id.tv_comment_nickname)
        private val time = itemView.findViewById<TextView>(R.id.tv_comment_time)
        private val crownIcon = itemView.findViewById<ImageView>(R.id.iv_comment_crown)
        private val content = itemView.findViewById<ExpandableTextView>(R.id.tv_comment_content)
        private val contentFold = itemView.findViewById<TextView>(R.id.tv_comment_content_fold)
        private val replyContainer = itemView.findViewById<LinearLayout>(R.id.ll_comment_reply)
        private val replyContent1 = itemView.findViewById<ExpandableTextView>(R.id.tv_comment_reply_content_1)
        private val replyContent2 = itemView.findViewById<ExpandableTextView>(R.id.tv_comment_reply_content_2)
        private val replyFold1 = itemView.findViewById<TextView>(R.id.tv_comment_reply_fold_1)
        private val replyFold2 = itemView.findViewById<TextView>(R.id.tv_comment_reply_fold_2)
        private val replyMore = itemView.findViewById<TextView>(R.id.tv_comment_reply_more)

        /**
         * Screenshot colours are applied once here because the flag is fixed for the holder's
         * lifetime; bind and updateFavourite later overwrite some of these views.
         */
        init {
            if (screenshot) {
                avatar.alpha = 0.8f
                container.setBackgroundResource(R.drawable.bg_screenshot_item_selector)
                nickname.setTextColor(Color.parseColor("#EEEEEE"))
                time.setTextColor(Color.parseColor("#7A7A7A"))
                content.setTextColor(Color.parseColor("#EEEEEE"))
                topLine.setBackgroundColor(Color.parseColor("#33FFFFFF"))
                favouriteIcon.setImageResource(R.drawable.ic_comment_favourite_selected)
                favouriteCount.setTextColor(Color.parseColor("#333333"))
                replyContainer.setBackgroundResource(R.drawable.bg_screenshot_comment_reply)
                replyContent1.setTextColor(Color.parseColor("#7A7A7A"))
                replyContent2.setTextColor(Color.parseColor("#7A7A7A"))
            }

            val favouriteLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_comment_favourite)

            avatar.onClick {
                listener?.onUserAction(comment?.user?.uid)
            }

            nickname.onClick {
                listener?.onUserAction(comment?.user?.uid)
            }

            crownIcon.onClick {
                listener?.onBadgeAction()
            }

            replyContainer.onClick {
                listener?.onItemAction(comment)
            }
            // For a SELF link, selfContent is parsed as a user id, and a non-numeric value throws
            // NumberFormatException inside the click handler.
            replyContent1.setLinkClickListener { type, content, selfContent ->
                if (type == LinkType.SELF) {
                    val uid = selfContent.toLong()
                    listener?.onUserAction(uid)
                }
            }
            replyContent2.setLinkClickListener { type, content, selfContent ->
                if (type == LinkType.SELF) {
                    val uid = selfContent.toLong()
                    listener?.onUserAction(uid)
                }
            }

            // Marks the main comment as expanded and redraws it; updateContent then hides this
            // fold button because the status is STATUS_EXPAND.
            contentFold.onClick {
                comment?.status = StatusType.STATUS_EXPAND
                updateContent()
            }
            // Re-runs updateContent after the view's own expand or contract toggle so the fold
            // button follows the bean's status.
            content.setExpandOrContractClickListener {
                updateContent()
            }

            // Only acts when a first reply exists, then expands that reply and redraws it.
            replyFold1.onClick {
                comment?.replies?.let { replies ->
                    if (!replies.isNullOrEmpty()) {
                        replies[0].status = StatusType.STATUS_EXPAND
                        updateReply1()
                    }
                }
            }
            replyContent1.setExpandOrContractClickListener {
                updateReply1()
            }
            // Acts only when at least two replies exist, because index 1 is read.
            replyFold2.onClick {
                comment?.replies?.let { replies ->
                    if (!replies.isNullOrEmpty() && replies.size >= 2) {
                        replies[1].status = StatusType.STATUS_EXPAND
                        updateReply2()
                    }
                }
            }
            replyContent2.setExpandOrContractClickListener {
                updateReply2()
            }
            // The favourite state flips only with a valid session, but the icon refresh and the
            // onReplyAction callback happen either way.
            favouriteLayout.onClick {
                if (UserSessionUtil.isSessionValid()) {
                    comment?.favouriteStateChanged(comment?.isFavourite != true)
                }
                updateFavourite()
                listener?.onReplyAction(comment)
            }
        }

        /**
         * Binds the bean so the expandable view can use its status, then sets the text, falling
         * back to an empty string when there is no comment.
         */
        private fun updateContent() {
            content.bind(comment)
            content.setContent(comment?.content ?: "")
            if (comment?.status == StatusType.STATUS_EXPAND) {
                contentFold.visibility = View.GONE
            } else {
                contentFold.visibility = View.VISIBLE
            }
        }

        /**
         * The text shown comes from the parent comment's reply1ExpandString, not from the reply
         * bean, and the non-null assertion throws if that string is null; bind only calls this
         * after checking it is non-empty.
         */
        private fun updateReply1() {
            val replies = comment?.replies
            if (replies.isNullOrEmpty()) {
                return
            }
            replyContent1.bind(replies[0]!!)
            replyContent1.setContent(comment?.reply1ExpandString!!)
            if (replies[0]?.status == StatusType.STATUS_EXPAND) {
                replyFold1.visibility = View.GONE
            } else {
                replyFold1.visibility = View.VISIBLE
            }
        }
        /**
         * Mirrors updateReply1 for the second reply and returns early unless at least two replies
         * exist.
         */
        private fun updateReply2() {
            val replies = comment?.replies
            if (replies.isNullOrEmpty() || replies.size < 2) {
                return
            }
            replyContent2.bind(replies[1]!!)
            replyContent2.setContent(comment?.reply2ExpandString!!)
            if (replies[1]?.status == StatusType.STATUS_EXPAND) {
                replyFold2.visibility = View.GONE
            } else {
                replyFold2.visibility = View.VISIBLE
            }
        }

        /**
         * Example: in screenshot mode a favourited comment gets the plain icon with #CFD3DC text,
         * which is the unfavourited look of the normal mode.
         */
        fun updateFavourite() {
            // Screenshot mode has a dark background, so the favourite styles are swapped
            if (comment?.isFavourite == true) {
                if (screenshot) {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                    favouriteCount.setTextColor(Color.parseColor("#CFD3DC"))
                } else {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite_selected)
                    favouriteCount.setTextColor(Color.parseColor("#333333"))
                }
            } else {
                if (screenshot) {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite_selected)
                    favouriteCount.setTextColor(Color.parseColor("#333333"))
                } else {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                    favouriteCount.setTextColor(Color.parseColor("#CFD3DC"))
                }
            }
            // A null comment or a null count string leaves the count empty.
            favouriteCount.text = comment?.favouriteCountString ?: ""
        }

        /**
         * The top divider is hidden only for the item flagged firstItem. The costly setup runs
         * only when the item differs from the current one by equals, so rebinding the same bean
         * keeps the avatar request and the expand state. The reply section is refreshed on every
         * call.
         */
        fun bind(item: CommentBean) {
            if (item.firstItem) {
                topLine.visibility = View.GONE
            } else {
                topLine.visibility = View.VISIBLE
            }
            if (comment != item) {
                comment = item
                // Without a network the avatar is not loaded and the view shows the default avatar.
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    // Both transforms are applied in order, centre-crop and then 15dp rounded
                    // corners, so every avatar source has the same shape.
                    var imgRadius = SizeUtils.dp2px(15f)
                    var requestOptions = RequestOptions().transform(
                        CenterCrop(),
                        RoundedCorners(imgRadius)
                    )
                    if (!comment?.user?.avatar.isNullOrEmpty()) {
                        // The thumbnail request shows the rounded default avatar until the remote
                        // thumbnail arrives. The placeholder covers the time before either is
                        // ready, and the error drawable replaces a failed load.
                        val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(comment!!.user!!.avatar, 4)
                        val thumbnailRequest =
                            Glide.with(itemView.context)
                                .load(R.drawable.ic_default_avatar)
                                .apply(requestOptions)
                        Glide.with(itemView.context)
                            .load(thumbnailUrl)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                            .thumbnail(thumbnailRequest)
                            .into(avatar)
                    } else {
                        // With no avatar URL, the default drawable is still loaded through Glide
                        // so it gets the same rounded crop.
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                            .into(avatar)
                    }
                } else {
                    // Clearing first cancels any pending Glide load on this view, so an earlier
                    // request cannot replace the default image later.
                    Glide.with(itemView.context).clear(avatar)
                    avatar.setImageResource(R.drawable.ic_default_avatar)
                }
                nickname.text = comment?.user?.nickname ?: ""
                time.text = comment?.timeString ?: ""
                // The crown icon and the nickname colour are set in both branches because recycled
                // views keep the previous row's state.
                if (comment?.user?.isMember == true) {
                    crownIcon.visibility = View.VISIBLE
                    crownIcon.setImageResource(
                        UserSessionUtil.getMemberBadgeRes(
                            comment?.user?.isYearMember == true
                        )
                    )
                    if (comment?.user?.nicknameColor.isNullOrEmpty()) {
                        nickname.setTextColor(Color.parseColor("#333333"))
                    } else {
                        // A custom nickname colour must be a string that Color.parseColor accepts,
                        // otherwise parseColor throws IllegalArgumentException.
                        nickname.setTextColor(Color.parseColor(comment!!.user!!.nicknameColor!!))
                    }
                } else {
                    crownIcon.visibility = View.GONE
                    nickname.setTextColor(Color.parseColor("#333333"))
                }
                updateContent()
            }
            // Reply visibility is decided on every bind, even for an unchanged item, since the
            // reply list or its strings may have changed.
            val replies = comment?.replies
            if (replies.isNullOrEmpty()) {
                replyContainer.visibility = View.GONE
            } else {
                replyContainer.visibility = View.VISIBLE
                if (comment!!.moreReplyString.isNullOrEmpty()) {
                    replyMore.visibility = View.GONE
                } else {
                    replyMore.visibility = View.VISIBLE
                    replyMore.text = comment!!.moreReplyString!!
                }
                // Each reply line is shown only when its precomputed expand string is non-empty,
                // whatever the number of replies.
                if (comment!!.reply1ExpandString.isNullOrEmpty()) {
                    replyContent1.visibility = View.GONE
                } else {
                    replyContent1.visibility = View.VISIBLE
                    updateReply1()
                }
                if (comment!!.reply2ExpandString.isNullOrEmpty()) {
                    replyContent2.visibility = View.GONE
                } else {
                    replyContent2.visibility = View.VISIBLE
                    updateReply2()
                }
            }
        }
    }
}
