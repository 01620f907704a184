/*
 * Renders the header row of a comment detail list, showing one CommentBean's author avatar,
 * nickname, member badge, time, content and favourite state. The binder creates a ViewHolder that
 * looks up its views and sets their click handlers once. On each bind it passes the bean to bind()
 * and then refreshFavourite(). bind() stores the bean and skips every view update when the
 * incoming bean equals the stored one, while refreshFavourite() always redraws from the stored
 * bean. Clicks go to the optional CommentActionListener, and with a null listener they do nothing.
 */
package tech.quamerel.judourili.ui.comment

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.util.onClick

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.UserSessionUtil

class CommentDetailHeaderBinder(
    private val mListener: CommentActionListener?): ItemViewBinder<CommentBean, CommentDetailHeaderBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: CommentBean) {
        // The row handler is replaced on every bind so that a tap on the row reports the current
        // item to onDeleteAction.
        holder.itemView.onClick {
            mListener?.onDeleteAction(item)
        }
        holder.bind(item)
        // This must run after bind because it reads the bean that bind stores. It runs even when
        // bind skipped its updates, so the favourite state is redrawn on every bind.
        holder.refreshFavourite()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_comment_detail_header, parent, false)
        return ViewHolder(root, mListener)
    }

    class ViewHolder(itemView: View, private val listener: CommentActionListener?): RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(bean: CommentBean) {
            // The check uses equals, so binding an equal bean again leaves the avatar, nickname,
            // time and content as they are.
            if (mCommentBean != bean) {
                mCommentBean = bean
                // 加载头像
                if (NetworkUtils2.isNetworkAvailable(itemView.context)) {
                    val radius: Int = SizeUtils.dp2px(15f)
                    val options = RequestOptions().transforms(CenterCrop(), RoundedCorners(radius))

                    if (!mCommentBean?.user?.avatar.isNullOrEmpty()) {
                        val url =
                            ImageSaveUtils.getThumbnailUrl(mCommentBean!!.user!!.avatar, 4)
                        // The default avatar, with the same crop and rounding, is loaded as a
                        // thumbnail request and shows until the remote image arrives. The error
                        // drawable is the same image.
                        val placeholder = Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar)
                            .apply(options)
                        Glide.with(itemView.context)
                            .load(url)
                            .placeholder(R.drawable.img_head_placeholder)
                            .error(R.drawable.ic_default_avatar)
                            .apply(options)
                            .thumbnail(placeholder)
                            .into(mAvatarImageView)
                    } else {
                        Glide.with(itemView.context)
                            .load(R.drawable.ic_default_avatar).apply(options).into(mAvatarImageView)
                    }
                }
                mNicknameTextView.text = mCommentBean?.user?.nickname ?: ""
                mTimeTextView.text = mCommentBean?.timeString ?: ""
                // Only an explicit true counts, so a null user or a null flag takes the non-member
                // branch.
                if (mCommentBean?.user?.isMember == true) {
                    mCrownImageView.visibility = View.VISIBLE
                    mCrownImageView.setImageResource(UserSessionUtil.getMemberBadgeRes(mCommentBean?.user?.isYearMember ?: false))
                    // A non-empty nicknameColor goes straight to Color.parseColor, so it must be
                    // in a form that method accepts, such as "#RRGGBB". Null or empty falls back
                    // to the same default color that non-members get.
                    if (mCommentBean?.user?.nicknameColor.isNullOrEmpty()) {
                        mNicknameTextView.setTextColor(Color.parseColor("#333333"))
                    } else {
                        mNicknameTextView.setTextColor(Color.parseColor(mCommentBean?.user?.nicknameColor!!))
                    }
                } else {
                    mCrownImageView.visibility = View.GONE
                    mNicknameTextView.setTextColor(Color.parseColor("#333333"))
                }
                mContentTextView.text = mCommentBean?.content ?: ""
            }
        }

        @SuppressLint("SetTextI18n")
        fun refreshFavourite() {
            // Before the first bind, mCommentBean is null, so this shows the unselected icon and
            // an empty count.
            if (mCommentBean?.isFavourite == true) {
                mFavouriteImageView.setImageResource(R.drawable.ic_comment_favourite_selected)
                mFavouriteTextView.setTextColor(Color.parseColor("#333333"))
            } else {
                mFavouriteImageView.setImageResource(R.drawable.ic_comment_favourite)
                mFavouriteTextView.setTextColor(Color.parseColor("#CFD3DC"))
            }
            mFavouriteTextView.text = mCommentBean?.favouriteCountString ?: ""
        }

        private val mFavouriteClickLayout: ConstraintLayout = itemView.findViewById(R.id.cl_comment_favourite)
        private val mFavouriteImageView: ImageView = itemView.findViewById(R.id.iv_comment_favourite)
        private val mFavouriteTextView: TextView = itemView.findViewById(R.id.tv_comment_favourite)
        private val mAvatarImageView: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        private val mNicknameTextView: TextView = itemView.findViewById(R.id.tv_comment_nickname)
        private val mTimeTextView: TextView = itemView.findViewById(R.id.tv_comment_time)
        private val mCrownImageView: ImageView = itemView.findViewById(R.id.iv_comment_crown)
        private val mContentTextView: TextView = itemView.findViewById(R.id.tv_comment_content)
        private val mSourceTextView: TextView = itemView.findViewById(R.id.tv_comment_source)
        /**
         * This is null until the first bind. The click handlers read it when tapped, so they
         * always act on the most recently bound bean.
         */
        private var mCommentBean: CommentBean? = null

        /**
         * This block has to stay below the view properties, because Kotlin runs initializers in
         * textual order and the views would not be assigned yet.
         */
        init {
            mAvatarImageView.onClick {
                listener?.onUserAction(mCommentBean?.user?.uid)
            }
            mNicknameTextView.onClick {
                listener?.onUserAction(mCommentBean?.user?.uid)
            }

            mCrownImageView.onClick {
                listener?.onBadgeAction()
            }

            mFavouriteClickLayout.onClick {
                // The state toggles only with a valid session. The redraw and onReplyAction run
                // either way, so without a session the icon redraws unchanged and the listener is
                // still notified.
                if (UserSessionUtil.isSessionValid()) {
                    mCommentBean?.favouriteStateChanged(mCommentBean?.isFavourite != true)
                }
                refreshFavourite()
                listener?.onReplyAction(mCommentBean)
            }

            mSourceTextView.onClick {
                listener?.onTextAction(mCommentBean?.schemeUrl)
            }
        }
    }
}
