/*
 * Renders each CommentBean as one row of a MultiType RecyclerView list and passes taps to an
 * optional CommentActionListener. onCreateViewHolder inflates the row and gives the listener to a
 * ViewHolder, which looks up its child views once and registers their click handlers in its init
 * block. onBindViewHolder then calls bind, which fills the avatar, name, badge and text only when
 * the holder receives a different bean. It then calls updateFavourite, which redraws the favourite
 * icon, colour and count on every bind. The holder's bean field is shared by bind, updateFavourite
 * and the click handlers, so the handlers act on the most recently bound comment.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * With a null listener the rows still render and the favourite toggle still redraws, but no
 * callback is delivered.
 */
class CommentDetailItemBinder(private val listener: CommentActionListener?) :
    ItemViewBinder<CommentBean, CommentDetailItemBinder.ViewHolder>() {
    class ViewHolder(itemView: View, private val listener: CommentActionListener?) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The click handlers are registered before any bean exists and read this field only when
         * tapped; before the first bind they pass null values to the listener.
         */
        private var bean: CommentBean? = null
        private val topLine: View = itemView.findViewById(R.id.view_comment_top_line)
        private val favouriteIcon: ImageView =
            itemView.findViewById(R.id.iv_comment_favourite)
        private val favouriteCount: TextView =
            itemView.findViewById(R.id.tv_comment_favourite)
        private val avatar: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        private val nickname: TextView = itemView.findViewById(R.id.tv_comment_nickname)
        private val time: TextView = itemView.findViewById(R.id.tv_comment_time)
        private val crown: ImageView = itemView.findViewById(R.id.iv_comment_crown)
        private val content: TextView = itemView.findViewById(R.id.tv_comment_content)

        init {
            ViewClickHelper.setOnClick(avatar) {
                listener?.onUserAction(bean?.user?.uid)
            }
            ViewClickHelper.setOnClick(nickname) {
                listener?.onUserAction(bean?.user?.uid)
            }
            ViewClickHelper.setOnClick(crown) {
                listener?.onBadgeAction()
            }
            val favourite = itemView.findViewById<ConstraintLayout>(R.id.cl_comment_favourite)
            ViewClickHelper.setOnClick(favourite) {
                // The state flips only while UserSessionUtil reports a valid session, but the row
                // is redrawn and onReplyAction gets the bean either way. A null isFavourite counts
                // as false here: `!(null == true)` gives true, so the first toggle marks it
                // favourite.
                if (UserSessionUtil.isSessionValid()) {
                    bean?.favouriteStateChanged(!(bean?.isFavourite == true))
                }
                updateFavourite()
                listener?.onReplyAction(bean)
            }
        }

        /**
         * A null isFavourite, or a null bean, takes the run branch and draws the unselected look;
         * the count falls back to an empty string.
         */
        fun updateFavourite() {
            bean?.isFavourite?.also {
                if (it) {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite_selected)
                    favouriteCount.setTextColor(Color.parseColor("#333333"))
                } else {
                    favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                    favouriteCount.setTextColor(Color.parseColor("#CFD3DC"))
                }
            } ?: run {
                favouriteIcon.setImageResource(R.drawable.ic_comment_favourite)
                favouriteCount.setTextColor(Color.parseColor("#CFD3DC"))
            }
            favouriteCount.text = bean?.favouriteCountString ?: ""
        }

        fun bind(commentBean: CommentBean) {
            // This is set on every bind, outside the equality check below, because a recycled
            // holder may still carry the other visibility.
            if (commentBean.firstItem) {
                topLine.visibility = View.GONE
            } else {
                topLine.visibility = View.VISIBLE
            }
            // Binding an equal bean again, for example after a favourite toggle, skips the work
            // below. This avoids starting a new avatar request.
            if (bean != commentBean) {
                bean = commentBean
                // While offline, no avatar request is made and the avatar view shows the default
                // avatar.
                if (NetworkUtils2.isConnected(itemView.context)) {
                    // The corner radius is 15dp converted to pixels for the current display
                    // density, and it is applied after a centre crop.
                    val cornerRadius = SizeUtils.dp2px(15f)
                    val requestOptions =
                        RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                    // A null or empty avatar string makes no network load and shows the default
                    // avatar with the same crop and corners.
                    if (!bean?.user?.avatar.isNullOrEmpty()) {
                        val imageUrl =
                            ImageSaveUtils.getThumbnailUrl(bean?.user?.avatar ?: "", 4)
                        Glide.with(itemView.context)
                            .load(imageUrl)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(
                                R.drawable.ic_default_avatar
                            )
                            .apply(requestOptions)
                            .thumbnail(
                                Glide.with(itemView.context)
                                    .load(R.drawable.ic_default_avatar)
                                    .apply(requestOptions)
                            )
                            .into(avatar)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(requestOptions)
                            .into(avatar)
                    }
                } else {
                    // Clearing first stops a Glide request started for an earlier bean from later
                    // overwriting the default avatar in this recycled view.
                    Glide.with(itemView.context).clear(avatar)
                    avatar.setImageResource(R.drawable.ic_default_avatar)
                }
                nickname.text = bean?.user?.nickname ?: ""
                time.text = bean?.timeString ?: ""
                // Members get the crown and their own nickname colour. Non-members reset both,
                // since the holder may have shown a member before. A non-empty colour must be a
                // string Color.parseColor accepts, such as "#RRGGBB".
                if (bean?.user?.isMember == true) {
                    crown.visibility = View.VISIBLE
                    crown.setImageResource(UserSessionUtil.getMemberBadgeRes(bean?.user?.isYearMember == true))
                    val color = bean?.user?.nicknameColor
                    if (color.isNullOrEmpty()) {
                        nickname.setTextColor(Color.parseColor("#333333"))
                    } else {
                        nickname.setTextColor(Color.parseColor(color))
                    }
                } else {
                    crown.visibility = View.GONE
                    nickname.setTextColor(Color.parseColor("#333333"))
                }
                // A prepared replySpanString wins over the plain content; with neither, the text
                // is cleared.
                bean?.replySpanString?.also {
                    content.text = it
                } ?: run {
                    content.text = bean?.content ?: ""
                }
            }
        }
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: CommentBean
    ) {
        // The handler is registered again on every bind, so it refers to the current item and not
        // the one the holder was first bound with.
        ViewClickHelper.setOnClick(holder.itemView) {
            listener?.onDeleteAction(item)
        }
        holder.bind(item)
        // This runs even when bind skipped an unchanged bean, so the favourite state is always
        // refreshed.
        holder.updateFavourite()
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        return ViewHolder(
            inflater.inflate(
                R.layout.layout_comment_detail_item,
                parent,
                false
            ), listener
        )
    }
}
