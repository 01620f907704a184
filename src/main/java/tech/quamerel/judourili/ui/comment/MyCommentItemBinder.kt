/*
 * Binds a user's own comment rows in a MultiType list, where each row can be swiped open to show a
 * delete button. The binder inflates the row layout and hands the optional listener to each
 * ViewHolder. The ViewHolder registers its click handlers once and stores the last bound comment
 * in a field, so every click reports whichever comment bind set most recently. bind sets the
 * divider, then loads a rounded avatar through Glide, shows the member crown and nickname colour,
 * and fills in the text and quote views.
 */
package tech.quamerel.judourili.ui.comment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ViewClickHelper

/**
 * The listener may be null, and then every click does nothing.
 */
class MyCommentItemBinder(private val listener: CommentItemListener?) :
    ItemViewBinder<CommentBean, MyCommentItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: CommentBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_my_comment_list_item, parent, false)
        // Each holder keeps the same listener the binder was built with.
        return ViewHolder(view, listener)
    }

    class ViewHolder(itemView: View, private val listener: CommentItemListener?) :
        RecyclerView.ViewHolder(itemView) {
        private val commentLine: View = itemView.findViewById(R.id.view_comment_line)
        private val avatarView: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        private val nicknameView: TextView = itemView.findViewById(R.id.tv_comment_nickname)
        private val timeView: TextView = itemView.findViewById(R.id.tv_comment_time)
        private val containerLayout: ConstraintLayout =
            itemView.findViewById(R.id.cl_comment_container)
        private val crownView: ImageView = itemView.findViewById(R.id.iv_comment_crown)
        private val contentView: TextView = itemView.findViewById(R.id.tv_comment_content)
        private val quoteView: TextView = itemView.findViewById(R.id.tv_comment_quote)
        private val deleteButton: Button = itemView.findViewById(R.id.btn_delete)
        /**
         * Set only by bind and read by the click handlers when a click happens, so clicks before
         * the first bind pass null or a null uid.
         */
        private var comment: CommentBean? = null

        /**
         * These handlers are attached once per holder rather than on every bind, which is why they
         * read the comment field instead of capturing a bean.
         */
        init {
            ViewClickHelper.setOnClick(containerLayout) {
                listener?.onItemClick(comment)
            }
            ViewClickHelper.setOnClick(avatarView) {
                listener?.onUserClick(comment?.user?.uid)
            }
            ViewClickHelper.setOnClick(nicknameView) {
                listener?.onUserClick(comment?.user?.uid)
            }
            ViewClickHelper.setOnClick(crownView) {
                listener?.onCrownClick()
            }
            ViewClickHelper.setOnClick(deleteButton) {
                (itemView as SwipeMenuLayout).quickClose()
                listener?.onDeleteClick(comment)
            }
        }

        fun bind(commentBean: CommentBean) {
            val firstItem = commentBean.firstItem
            // The divider is updated before the early return below, so a change in firstItem still
            // applies when the same bean is bound again.
            if (firstItem) {
                commentLine.visibility = View.GONE
            } else {
                commentLine.visibility = View.VISIBLE
            }
            // Uses equals, so binding an equal bean again skips the avatar reload and leaves the
            // crown, colour and texts as they are.
            if (comment == commentBean) {
                return
            }
            comment = commentBean
            // With no network the avatar is not requested at all, and avatarView is reset to the
            // placeholder so a recycled holder does not keep the previous image.
            if (NetworkUtils2.isAvailable(itemView.context)) {
                // The corner radius is 15dp, converted to pixels for the current screen density.
                val r = SizeUtils.dp2px(15f)

                val requestOptions = RequestOptions().transform(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    RoundedCorners(r)
                )
                val avatarUrl = comment?.user?.avatar
                if (!avatarUrl.isNullOrEmpty()) {
                    // The size argument 4 is passed through unchanged to ImageSaveUtils.
                    val imageUrl = ImageSaveUtils.getThumbnailUrl(avatarUrl, 4)
                    // This request is used as the thumbnail, so the default avatar, with the same
                    // crop and rounding, shows while the real URL loads.
                    val progressDrawable = Glide.with(itemView.context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                    Glide.with(itemView.context)
                        .load(imageUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .thumbnail(progressDrawable)
                        .into(avatarView)
                } else {
                    // A null or empty avatar URL goes straight to the default avatar, with no
                    // network request.
                    Glide.with(itemView.context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(requestOptions)
                        .into(avatarView)
                }
            } else {
                // Clearing cancels any pending request, so a late load cannot overwrite the
                // placeholder set on the next line.
                Glide.with(itemView.context).clear(avatarView)
                avatarView.setImageResource(R.drawable.img_head_placeholder)
            }
            // 是否是VIP
            val isMember = comment?.user?.isMember
            // A null membership flag counts as not a member.
            if (isMember == true) {
                crownView.visibility = View.VISIBLE
                // 设置VIP皇冠照
                val isYearMember = comment?.user?.isYearMember
                // A null year-membership flag is passed as false.
                crownView.setImageResource(
                    UserSessionUtil.getMemberBadgeRes(
                        isYearMember == true
                    )
                )
                val nicknameColor = comment?.user?.nicknameColor
                if (nicknameColor.isNullOrEmpty()) {
                    nicknameView.setTextColor(Color.parseColor("#333333"))
                } else {
                    // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, and a string it
                    // cannot parse throws IllegalArgumentException.
                    nicknameView.setTextColor(Color.parseColor(nicknameColor))
                }
            } else {
                crownView.visibility = View.GONE
                // The colour is reset here so a recycled holder does not keep a member's colour.
                nicknameView.setTextColor(Color.parseColor("#333333"))
            }
            nicknameView.text = comment?.user?.nickname ?: ""
            timeView.text = comment?.timeString ?: ""
            contentView.text = comment?.content ?: ""
            // A non-empty replied-to comment wins. For example, if the reply's content is "ok",
            // the quote shows "ok"; otherwise it falls back to quote, then to an empty string.
            val replyContent = comment?.replyToComment?.content
            if (!replyContent.isNullOrEmpty()) {
                quoteView.text = replyContent
            } else {
                quoteView.text = comment?.quote ?: ""
            }
        }
    }

    /**
     * These are the callbacks the holder fires. Each argument can be null when no comment or user
     * is bound.
     */
    interface CommentItemListener {
        fun onItemClick(comment: CommentBean?)
        fun onDeleteClick(comment: CommentBean?)
        fun onUserClick(uid: Long?)
        fun onCrownClick()
    }
}
