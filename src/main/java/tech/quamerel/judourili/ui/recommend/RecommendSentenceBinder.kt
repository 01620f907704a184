/*
 * Binds recommended-sentence items in a MultiType list. onCreateViewHolder inflates the item
 * layout and gives the optional listener to a ViewHolder, which wires all of its click handlers
 * once, in init. onBindViewHolder calls bind, which stores the current SentenceBean in the holder
 * and fills in the text, the author or reference header, and the counts. The click handlers read
 * that stored sentence at click time, so a recycled holder always acts on the item it last bound.
 * With a valid session, a favourite click toggles the state and rebinds before the listener is
 * told.
 */
package tech.quamerel.judourili.ui.recommend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import me.drakeet.multitype.ItemViewBinder

import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.NumberFormatter
import tech.quamerel.judourili.util.UserSessionUtil

import tech.quamerel.judourili.util.ViewClickHelper

/**
 * binder for recommend sentence item
 */
class RecommendSentenceBinder(private val clickListener: SentenceActionListener?) : ItemViewBinder<SentenceBean, RecommendSentenceBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: SentenceBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself; parent is only used for
        // layout params.
        val view = inflater.inflate(R.layout.layout_recommend_sentence_item, parent, false)
        return ViewHolder(view, clickListener)
    }

    class ViewHolder(itemView: View, clickListener: SentenceActionListener?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null until the first bind. Every handler reads it when clicked and may pass null to the
         * listener.
         */
        private var sentence: SentenceBean? = null

        private val outerContainer: ConstraintLayout = itemView.findViewById(R.id.cl_recommend_sentence_outer_container)
        private val authorAvatar: ImageView = itemView.findViewById(R.id.iv_recommend_author_avatar)
        private val authorName: TextView = itemView.findViewById(R.id.tv_recommend_author_name)
        private val verifiedIcon: ImageView = itemView.findViewById(R.id.iv_recommend_verified)
        private val contentText: TextView = itemView.findViewById(R.id.tv_recommend_content)
        private val copyButton: ImageView = itemView.findViewById(R.id.iv_recommend_copy)
        private val shareButton: ImageView = itemView.findViewById(R.id.iv_recommend_share)
        private val commentIcon: ImageView = itemView.findViewById(R.id.iv_recommend_comment)
        private val commentCountText: TextView = itemView.findViewById(R.id.tv_recommend_comment)
        private val favouriteIcon: ImageView = itemView.findViewById(R.id.iv_recommend_favourite)
        private val favouriteCountText: TextView = itemView.findViewById(R.id.tv_recommend_favourite)

        init {
            // Set once per holder, not per bind. The name's width is capped at the app screen
            // width minus 178dp; for example, a 1080px screen at density 3 gives 1080 - 534 =
            // 546px.
            authorName.setMaxWidth(ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(178f))
            ViewClickHelper.setOnClick(itemView.findViewById(R.id.cl_recommend_sentence_container)) {
                clickListener?.onItemClick(sentence)
            }
            ViewClickHelper.setOnClick(itemView.findViewById(R.id.iv_recommend_more)) {
                clickListener?.onMoreClick(sentence)
            }
            // Author takes precedence over reference. When the sentence has neither, or has not
            // been bound yet, the click does nothing.
            ViewClickHelper.setOnClick(authorAvatar) {
                if (sentence?.author != null) {
                    clickListener?.onAuthorClick(sentence?.author)
                } else if (sentence?.reference != null) {
                    clickListener?.onReferenceClick(sentence?.reference)
                }
            }
            ViewClickHelper.setOnClick(authorName) {
                if (sentence?.author != null) {
                    clickListener?.onAuthorClick(sentence?.author)
                } else if (sentence?.reference != null) {
                    clickListener?.onReferenceClick(sentence?.reference)
                }
            }
            ViewClickHelper.setOnClick(copyButton) {
                clickListener?.onCopyClick(sentence)
            }
            ViewClickHelper.setOnClick(shareButton) {
                clickListener?.onShareClick(sentence)
            }
            ViewClickHelper.setOnClick(commentIcon) {
                clickListener?.onCommentClick(sentence)
            }
            ViewClickHelper.setOnClick(commentCountText) {
                clickListener?.onCommentClick(sentence)
            }
            ViewClickHelper.setOnClick(favouriteIcon) {
                // Only a valid session flips isFavourite and redraws the row at once. The listener
                // is called in every case, so it sees the toggled state or, without a session, the
                // unchanged one.
                if (UserSessionUtil.isSessionValid()) {
                    sentence?.favouriteStateChanged(!(sentence?.isFavourite ?: false))
                    bind(sentence)
                }
                clickListener?.onFavouriteClick(sentence)
            }
            ViewClickHelper.setOnClick(favouriteCountText) {
                if (UserSessionUtil.isSessionValid()) {
                    sentence?.favouriteStateChanged(!(sentence?.isFavourite ?: false))
                    bind(sentence)
                }
                clickListener?.onFavouriteClick(sentence)
            }
        }

        /**
         * Both null and false show the unselected icon.
         */
        private fun updateFavouriteIcon(favourite: Boolean?) {
            if (favourite == true) {
                favouriteIcon.setImageResource(R.drawable.ic_recommend_favourite_selected)
            } else {
                favouriteIcon.setImageResource(R.drawable.ic_recommend_favourite)
            }
        }

        /**
         * Besides the header, this also fills the verified icon, both counts and the favourite
         * icon from the stored sentence, so bind must assign sentence before calling it. When
         * offline it returns after setting the name, and everything else keeps the values from
         * this holder's previous bind.
         */
        private fun bindAuthor(name: String?, cover: String?, verified: Boolean?, corner: Int, placeholderId: Int) {
            authorName.text = name ?: ""
            if (!NetworkUtils2.isNetworkAvailable(itemView.context)) {
                return
            }

            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(corner))
            // A rounded placeholder request, used as the thumbnail while the real avatar loads.
            val defaultRequest = Glide.with(itemView.context).load(R.drawable.img_head_placeholder).apply(options)
            if (cover.isNullOrEmpty()) {
                // show placeholder image if no url string
                Glide.with(itemView.context).load(placeholderId).apply(options).into(authorAvatar)
            } else {
                // For a non-empty cover, the thumbnail URL is loaded. The head placeholder shows
                // while it loads, and placeholderId is shown if the load fails.
                val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(cover, 4)
                Glide.with(itemView.context).load(thumbnailUrl)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(placeholderId).apply(options).thumbnail(defaultRequest)
                    .into(authorAvatar)
            }
            // GONE rather than INVISIBLE, so the icon takes no space when it is not shown.
            if (verified == true) {
                verifiedIcon.visibility = View.VISIBLE
            } else {
                verifiedIcon.visibility = View.GONE
            }
            // A null count counts as 0 and shows nothing. A count of 1 to 9999 is printed as plain
            // digits, so 512 gives "512". A count above 9999, such as 12345, goes through
            // NumberFormatter. Negative counts fall to the plain-digit branch.
            if ((sentence?.favouriteCount ?: 0) == 0) {
                favouriteCountText.text = ""
            } else {
                if ((sentence?.favouriteCount ?: 0) > 9999) {
                    favouriteCountText.text = NumberFormatter.formatCount(sentence?.favouriteCount)
                } else {
                    favouriteCountText.text = String.format("%d", sentence?.favouriteCount ?: 0)
                }
            }
            commentCountText.text = sentence?.commentCountString ?: ""
            updateFavouriteIcon(sentence?.isFavourite == true)
        }

        /**
         * Also called from the favourite handlers to redraw after a toggle. With null, content and
         * padding are cleared, but the header and counts stay as they were, since the let block is
         * skipped.
         */
        fun bind(l1: SentenceBean?) {
            sentence = l1
            if (sentence?.isLast == true) {
                // The bottom padding is reset to 0 in the other branch, so a recycled holder does
                // not keep the last item's 14dp.
                outerContainer.setPadding(0,0,0,SizeUtils.dp2px(14f))
            } else {
                outerContainer.setPadding(0,0,0,0)
            }
            contentText.text = sentence?.content ?: ""
            // Author takes precedence over reference, the same as in the avatar and name click
            // handlers. With neither, the name is cleared and the default avatar is shown.
            sentence?.let {
                if (it.author != null) {
                    // The corner radius is the same for all three cases; only the fallback
                    // drawable differs. The reference case falls back to the head placeholder
                    // instead of the default avatar.
                    bindAuthor(it.author?.name, it.author?.cover, it.author?.isVerified, SizeUtils.dp2px(16f), R.drawable.ic_default_avatar)
                } else if (it.reference != null) {
                    bindAuthor(it.reference?.name, it.reference?.cover, it.reference?.isVerified,  SizeUtils.dp2px(16f), R.drawable.img_head_placeholder)
                } else {
                    bindAuthor(null, null, null, SizeUtils.dp2px(16f), R.drawable.ic_default_avatar)
                }
            }
        }

    }

    /**
     * Every parameter is nullable because the handlers forward the stored sentence, or its author
     * or reference, which may be null.
     */
    interface SentenceActionListener {
        fun onCopyClick(sentence: SentenceBean?)
        fun onMoreClick(sentence: SentenceBean?)
        fun onFavouriteClick(sentence: SentenceBean?)
        fun onCommentClick(sentence: SentenceBean?)
        fun onAuthorClick(author: AuthorBean?)
        fun onShareClick(sentence: SentenceBean?)
        fun onItemClick(sentence: SentenceBean?)
        fun onReferenceClick(reference: ReferenceBean?)
    }
}
